/*
 * Shows one record as a full-screen lock-screen page: a large preview image that slowly pans or
 * zooms, the sender's name and photo, topic or summary text, a clock, and a toolbar of actions
 * built from the record's command list. onCreateView fills the views from the record, or from
 * fixed movie-demo content when a preference is on and a 25% draw succeeds. onResume, onVisible
 * and onSelected then reload the image and call setupLockScreen, which fades the overlay in and
 * arms the image animation. That animation starts only once the image has loaded and
 * mShouldAnimate is set; its end listener either advances the host pager in guarded lock mode or
 * starts another pan. Touches go through a gesture detector that toggles lock state, toggles lock
 * mode or likes the record, and toolbar listeners launch comment, share, forward and like actions,
 * going through the parent's LockScreenInterface when there is one.
 */
package com.calbevo.lib.fragments;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.activity.widget.CustomDigitalClock;
import com.calbevo.lib.activity.widget.LinkConsumingTextView;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.image.urlimage.SpinnerURLImageView;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.interfaces.LockScreenInterface;
import com.calbevo.lib.interfaces.ViewPagerSwipeListener;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.store.DataStoreProvider;
import com.calbevo.lib.util.HtmlUtils;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.web.request.Response;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SSItemLockFragment extends Fragment implements SpinnerURLImageView.ImageLoadListener, ValueAnimator.AnimatorUpdateListener
{
    private static String TAG = SSItemLockFragment.class.getSimpleName();

    /**
     * Preview image address used for records whose content type is "ad" and that carry no preview
     * picture; like every address here, it is passed through Utilities.buildImageDownloadUri with
     * the stream size before loading.
     */
    protected static final String mAppPreviewImage = "http://i.imgur.com/Aqj6M9H.jpg";
    /**
     * Preview image address used, in both onCreateView and resetImageView, for every other record
     * that has no preview picture.
     */
    protected static final String mDefaultPreviewImage = "https://si0.twimg.com/profile_images/421227828/apple-touch-icon.png";

    /**
     * Main image address in movie demo mode, loaded by onCreateView and again by resetImageView
     * whenever mMovieMode is set.
     */
    protected static final String mMovieBannerUrl = "https://fbcdn-sphotos-b-a.akamaihd.net/hphotos-ak-ash4/8468_10151459690871200_606719138_n.jpg";

    /**
     * The record this page shows. Only the one-argument constructor sets it, and Android recreates
     * fragments through the empty constructor, so after recreation it is null. The record-driven
     * parts of onCreateView, resetImageView, setupToolBar and performLike then do nothing.
     */
    protected UpdateRecord mRecord = null;
    /**
     * Content URI that the favorite callback writes the updated record to and then notifies
     * observers on.
     */
    protected Uri mContentURI = DataStoreDefinition.Items.CONTENT_URI;

    /**
     * Touch handler attached to the root view in onCreateView and dropped again in onDestroyView.
     */
    protected ItemGestureListener mItemListener = null;
    /**
     * Handler bound to the looper of the thread that constructs the fragment. Image setup, pager
     * advancement, the training dialog and the fallback image are posted through it, so they run
     * after the current callback has returned.
     */
    private Handler mHandler = new Handler();
    protected View mRootView = null;
    protected SpinnerURLImageView mMainPreviewImageView = null;
    /**
     * Pan or zoom animation of the main image. Its end listener drives auto-advance and restarts,
     * so every place that stops it removes the listeners before calling cancel; otherwise cancel
     * would deliver onAnimationEnd.
     */
    protected AnimatorSet mImageAnimatorSet = null;
    /**
     * Fade set for the clock, texts, user header and toolbar, built by setupLockScreen on a first
     * selection and ended before each rebuild.
     */
    protected AnimatorSet mClockAnimatorSet = null;

    /**
     * Animation kinds. Values 0 to 3 are moves and 4 is zoom in. The random draw only produces 0
     * to 4; ZOOM_OUT is recorded only by the zoom fallback, when a zoom starts away from scale 1.
     */
    protected static final int ANIMATION_CHOICE_MOVE_RIGHT = 0;
    protected static final int ANIMATION_CHOICE_MOVE_LEFT = 1;
    protected static final int ANIMATION_CHOICE_MOVE_DOWN = 2;
    protected static final int ANIMATION_CHOICE_MOVE_UP = 3;
    protected static final int ANIMATION_CHOICE_ZOOM_IN = 4;
    protected static final int ANIMATION_CHOICE_ZOOM_OUT = 5;
    protected static final int ANIMATION_CHOICE_NONE = -1;
    /**
     * Kind of the last image animation, read so that two zooms do not follow each other; reset to
     * NONE whenever the image is reloaded.
     */
    protected int mLastAnimationChoice = ANIMATION_CHOICE_NONE;

    /**
     * One-shot permission for setupLockScreenPreviewImage. onVisible, onSelected and the animation
     * end listener set it, and it is cleared as soon as an animation is scheduled, so repeated
     * setup calls start at most one animation per grant.
     */
    protected boolean mShouldAnimate = false;
    protected boolean mShouldLockAnimate = false;
    protected boolean mShouldReanimate = false;
    /**
     * While true, the end of the image animation in guarded lock mode advances the pager once.
     * onSelected sets it; the advance itself or onDeselected clears it.
     */
    protected boolean mShouldProgress = false;
    protected boolean mCoverMode = false;
    /**
     * Movie demo mode, chosen once in onCreateView. It makes image reloads use the banner and
     * turns off the double-tap lock mode toggle.
     */
    protected boolean mMovieMode = false;
    /**
     * Volatile because handler runnables and animator callbacks read these flags. mIsSelected
     * decides whether setupLockScreenPreviewImage starts a real animation or only sets up media.
     */
    protected volatile boolean mIsSelected = false;
    protected volatile boolean mIsVisible = false;
    /**
     * Forces setupLockScreen into its fade-in path until a lock state change or onDeselected
     * clears it.
     */
    protected boolean mIsFirstSelection = false;
    /**
     * Natural size of the loaded main image, as reported by onLoaded. While either value is 0, the
     * fit scaling is skipped and scaleFactor stays 1.
     */
    protected int mMainImageWidth = 0;
    protected int mMainImageHeight = 0;
    protected CustomDigitalClock mClock = null;
    protected LinkConsumingTextView mTopicView = null;
    protected LinkConsumingTextView mSummaryView = null;
    protected View mGradientOverlay = null;
    protected View mUserContainer = null;
    protected TextView senderNameView = null;
    protected TextView mPositionView = null;
    protected View mToolbar = null;
    protected View mOverflowIndicator = null;
    protected URLImageView mProfileImageView = null;
    /**
     * Weak reference to the training dialog, so the fragment alone does not keep the dialog alive;
     * get() may return null once the dialog has been collected.
     */
    protected Reference<Dialog> mDialogRef = null;

    /**
     * Monitor that makes the check-and-clear of mShouldProgress at animation end atomic, so that
     * one selection advances the pager at most once.
     */
    protected Object mAdvancementLock = new Object();

    /**
     * Page index; in this class it is used only in log messages.
     */
    protected int mPosition = 0;

    public void setPosition(int position) {
        this.mPosition = position;
    }

    /**
     * Writes a debug log entry only when Constant.DEBUG_MODE is set.
     */
    protected void DebugLog(String tag, String message) {
        if (Constant.DEBUG_MODE) {
            Log.d(tag, message);
        }
    }

    /**
     * Required empty constructor.
     */
    public SSItemLockFragment()
    {
    }

    /**
     * Creates a fragment showing the given record.
     */
    public SSItemLockFragment(UpdateRecord record)
    {
        mRecord = record;
    }

    /**
     * Inflates the page and fills it in one of two ways: from mRecord, or with fixed movie demo
     * content when movie mode was drawn. With no record and no movie mode, only the touch handler
     * is set. Both filled paths end in setupLockScreen, so the fade and toolbar state match the
     * new views. The gesture listener is attached to the root last, in every case.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        mRootView = (ViewGroup) inflater.inflate(R.layout.lock_screen_item_layout_right, container, false);
        mClock = (CustomDigitalClock)mRootView.findViewById(R.id.clock);

        // Default movie mode is based on a configuration flag
        // and on a random 25% chance
        Random movieChecker = new Random();
        // Example: with the preference on, a draw of 0.20 gives movie mode and 0.60 does not. With
        // the preference off, && short-circuits and nextDouble is not called at all.
        if (SocialScopePreferences.getInstance().getBoolean("com.socialscope.lockscreen.demo.movie.enabled", false) &&
                movieChecker.nextDouble() <= 0.25) {
            mMovieMode = true;
        }

        if (!mMovieMode && mRecord != null)
        {
            // Preview picture of the record; when it is null, one of the two constant images is
            // used instead.
            AttachmentExtension.PhotoInfo picInfo = mRecord.getForcedPreviewPicture();
            mMainPreviewImageView = (SpinnerURLImageView)mRootView.findViewById(R.id.attachment_img1);
            if (mMainPreviewImageView != null)
            {
                // VISIBLE_WHILE_LOADING keeps the image view shown while it loads. The load
                // listener reports back through onLoaded, which carries the natural size, or
                // through onLoadFailed.
                mMainPreviewImageView.setVisibility(SpinnerURLImageView.VISIBLE_WHILE_LOADING, true);
                mMainPreviewImageView.setOnLoadListener(this);
                if (picInfo != null) {
                    String built_url = (String) Utilities.buildImageDownloadUri(picInfo.url, Utilities.ResizeType.stream);

                    if ( !UrlImageViewHelper.setUrlDrawable(mMainPreviewImageView, built_url))
                    {
                    }
                } else {
                    // Records of content type "ad" that have no picture get the app preview image;
                    // all other records get the default image.
                    if ( TextUtils.equals(mRecord.getContentType(), "ad")) {
                        String built_url = (String) Utilities.buildImageDownloadUri(mAppPreviewImage, Utilities.ResizeType.stream);
                        UrlImageViewHelper.setUrlDrawable(mMainPreviewImageView, built_url);
                    } else {
                        String built_url = (String) Utilities.buildImageDownloadUri(mDefaultPreviewImage, Utilities.ResizeType.stream);
                        if ( !UrlImageViewHelper.setUrlDrawable(mMainPreviewImageView, built_url))
                        {
                        }
                    }
                }
            }

            mUserContainer = mRootView.findViewById(R.id.user_header);

            // Set the image to the url of the sender's profile picture
            String url = Utilities.stripHttps(mRecord.getSrcUser().getDisplayPicUrl());
            mProfileImageView = (URLImageView) mRootView.findViewById(R.id.contact_photo);
            if (mProfileImageView != null) {
                String built_url = (String) Utilities.buildProfileImageDownloadUri(mRecord.getSrcUser().getNetwork(), url, Utilities.ResizeType.profile);

                mProfileImageView.setVisibility(View.VISIBLE);
                if (!UrlImageViewHelper.setUrlDrawable(mProfileImageView, built_url, 1)) {
                }
            }

            // The overlay is made visible whenever sender name, topic or summary text is placed
            // over the image.
            mGradientOverlay = mRootView.findViewById(R.id.gradient_overlay);

            if (!TextUtils.isEmpty(mRecord.getSrcUser().getDisplayName())) {
                senderNameView = (TextView) mRootView.findViewById(R.id.sender_name);
                if (senderNameView != null) {
                    senderNameView.setText(mRecord.getSrcUser().getDisplayName());
                    senderNameView.setVisibility(View.VISIBLE);
                    senderNameView.bringToFront();
                    mGradientOverlay.setVisibility(View.VISIBLE);
                }
            }

            // Topic text is limited to three lines, parsed from HTML into a spannable and
            // truncated. If parsing throws, a fixed error string from resources is shown instead.
            if (!TextUtils.isEmpty(mRecord.getPreviewTopic())) {

                mTopicView = (LinkConsumingTextView) mRootView.findViewById(R.id.topic);
                if (mTopicView != null) {
                    mTopicView.setText(mRecord.getPreviewTopic());
                    mTopicView.setVisibility(View.VISIBLE);
                    mGradientOverlay.setVisibility(View.VISIBLE);
                }
                if (mTopicView != null) {
                    mTopicView.setMaxLines(3);
                    try {
                        mTopicView.setTruncatedText(HtmlUtils.fromHtml(getActivity(), mRecord.getPreviewTopic()), TextView.BufferType.SPANNABLE);
                    } catch (Exception e) {
                        mTopicView.setText(getString(R.string.error_parsing_post_summary));
                    }
                    mTopicView.setVisibility(View.VISIBLE);
                    mTopicView.bringToFront();
                }
            }

            DebugLog("LockItemDebug", "getSummary: " + mRecord.getSummary());
            DebugLog("LockItemDebug", "getSummaryHtml: " + mRecord.getSummaryHtml());
            DebugLog("LockItemDebug", "getBodyHtml: " + mRecord.getBodyHtml());
            DebugLog("LockItemDebug", "getBody: " + mRecord.getBody());
            DebugLog("LockItemDebug", "getDisplayName: " + mRecord.getSrcUser().getDisplayName());
            DebugLog("LockItemDebug", "getDisplayPicUrl: " + Utilities.stripHttps(mRecord.getSrcUser().getDisplayPicUrl()));

            // Status text becomes the summary only when the record has no topic, so each record
            // fills at most one of topic and summary.
            String status_text = mRecord.getPreviewStatus();
            if (!TextUtils.isEmpty(status_text) && TextUtils.isEmpty(mRecord.getPreviewTopic()))
            {
                if (picInfo != null) {
                    mSummaryView = (LinkConsumingTextView) mRootView.findViewById(R.id.summary);
                    mGradientOverlay.setVisibility(View.VISIBLE);
                } else {
                    mSummaryView = (LinkConsumingTextView) mRootView.findViewById(R.id.summary);
                    mGradientOverlay.setVisibility(View.VISIBLE);
                }

                if (mSummaryView != null)
                {
                    // Same three-line HTML rendering as the topic, with the same resource error
                    // text on a parsing exception.
                    mSummaryView.setMaxLines(3);
                    // Limited set of tags only <br/>, <b>, <i>
                    try {
                        mSummaryView.setTruncatedText(HtmlUtils.fromHtml(getActivity(), status_text), TextView.BufferType.SPANNABLE);
                    } catch (Exception e) {
                        mSummaryView.setText(getString(R.string.error_parsing_post_summary));
                    }
                    mSummaryView.setVisibility(View.VISIBLE);
                    mSummaryView.bringToFront();
                }
            }

            if (!TextUtils.isEmpty(mRecord.getSrcUser().getDisplayName())) {
                TextView senderNameView = (TextView) mRootView.findViewById(R.id.sender_name);
                if (senderNameView != null) {
                    senderNameView.setText(mRecord.getSrcUser().getDisplayName());
                    senderNameView.setVisibility(View.VISIBLE);
                    senderNameView.bringToFront();
                }
            }

            // setupLockScreen fades this toolbar view; setupToolBar looks the toolbar up again by
            // id to fill in its buttons.
            mToolbar = mRootView.findViewById(R.id.toolbar);

            // Unless onVisible or onSelected has already set mShouldAnimate, this call only sets
            // the overlay and clock state and the toolbar; the image animation waits for a later
            // grant.
            setupLockScreen();
        }
        // Movie demo mode
        else if (mMovieMode)
        {
            // Fixed demo content: a sender photo, a sender name and four poster image addresses.
            String userPhoto = "https://profile-a-sjc.xx.fbcdn.net/hprofile-frc3/c10.10.160.160/299883_10150321146441200_1596738757_a.jpg";
            String senderName = "Fandango";
            String movie1Photo = "http://images.fandango.com/r90.2/ImageRenderer/200/300/images/no_image_200x300.jpg/136708/images/masterrepository/fandango/136708/wolverine-poster1029fin.jpg";
            String movie2Photo = "http://images.fandango.com/r90.2/ImageRenderer/200/300/images/no_image_200x300.jpg/149909/images/masterrepository/fandango/149909/smurf2-523.jpg";
            String movie3Photo = "http://images.fandango.com/r90.2/ImageRenderer/200/300/images/no_image_200x300.jpg/157968/images/masterrepository/fandango/157968/two_guns41f.jpg";
            String movie4Photo = "http://images.fandango.com/r90.2/ImageRenderer/200/300/images/no_image_200x300.jpg/157860/images/masterrepository/fandango/157860/conjuring327f.jpg";

            // Each poster and its buy-tickets button share one listener. It opens a VIEW intent
            // with a fixed data URI aimed at an explicit component in another package.
            // startActivity is called directly, so that component must be installed on the device.
            View.OnClickListener movie1Listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    Uri dataUri = Uri.parse("fandango://fandango.com/136708?title=The%20Wolverine");
                    i.setData(dataUri);

                    ComponentName target = new
                            ComponentName("com.fandango","com.fandango.activities.NewMovieDetailsListActivity");
                    i.setComponent(target);
                    startActivity(i);
                }
            };

            View.OnClickListener movie2Listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    Uri dataUri = Uri.parse("fandango://fandango.com/149909?title=The%20Smurfs%202");
                    i.setData(dataUri);

                    ComponentName target = new
                            ComponentName("com.fandango","com.fandango.activities.NewMovieDetailsListActivity");
                    i.setComponent(target);
                    startActivity(i);
                }
            };

            View.OnClickListener movie3Listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    Uri dataUri = Uri.parse("fandango://fandango.com/157968?title=2%20Guns");
                    i.setData(dataUri);

                    ComponentName target = new
                            ComponentName("com.fandango","com.fandango.activities.NewMovieDetailsListActivity");
                    i.setComponent(target);
                    startActivity(i);
                }
            };

            View.OnClickListener movie4Listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    Uri dataUri = Uri.parse("fandango://fandango.com/157860?title=The%20Conjuring");
                    i.setData(dataUri);

                    ComponentName target = new
                            ComponentName("com.fandango","com.fandango.activities.NewMovieDetailsListActivity");
                    i.setComponent(target);
                    startActivity(i);
                }
            };

            // In movie mode the main image is the banner, loaded with the same load listener, so
            // onLoaded still triggers the pan animation.
            mMainPreviewImageView = (SpinnerURLImageView)mRootView.findViewById(R.id.attachment_img1);
            if (mMainPreviewImageView != null)
            {
                mMainPreviewImageView.setVisibility(SpinnerURLImageView.VISIBLE_WHILE_LOADING, true);
                mMainPreviewImageView.setOnLoadListener(this);
                if (mMovieBannerUrl != null) {
                    String built_url = (String) Utilities.buildImageDownloadUri(mMovieBannerUrl, Utilities.ResizeType.stream);

                    if (!UrlImageViewHelper.setUrlDrawable(mMainPreviewImageView, built_url)) {
                    }
                } else {
                    String built_url = (String) Utilities.buildImageDownloadUri(mDefaultPreviewImage, Utilities.ResizeType.stream);
                    if (!UrlImageViewHelper.setUrlDrawable(mMainPreviewImageView, built_url)) {
                    }
                }
            }

            mUserContainer = mRootView.findViewById(R.id.user_header);

            // Set the image to the url of the sender's profile picture
            String url = Utilities.stripHttps(userPhoto);
            mProfileImageView = (URLImageView) mRootView.findViewById(R.id.contact_photo);
            if (mProfileImageView != null) {
                // Unlike the record path, the demo profile image is sized with
                // buildImageDownloadUri instead of a network-specific profile URI.
                String built_url = (String) Utilities.buildImageDownloadUri(url, Utilities.ResizeType.profile);

                mProfileImageView.setVisibility(View.VISIBLE);
                if (!UrlImageViewHelper.setUrlDrawable(mProfileImageView, built_url, 1)) {
                }
            }

            mGradientOverlay = mRootView.findViewById(R.id.gradient_overlay);

            if (!TextUtils.isEmpty(senderName)) {
                senderNameView = (TextView) mRootView.findViewById(R.id.sender_name);
                if (senderNameView != null) {
                    senderNameView.setText(senderName);
                    senderNameView.setVisibility(View.VISIBLE);
                    senderNameView.bringToFront();
                    mGradientOverlay.setVisibility(View.VISIBLE);
                }
            }

            // Each of the four poster slots gets its image, becomes visible and opens its title on
            // click. The four buy buttons reuse the same listeners, and the box itself is shown
            // last.
            View movieBoxView = mRootView.findViewById(R.id.movie_box);
            if (movieBoxView != null)
            {
                SpinnerURLImageView imageView = (SpinnerURLImageView)movieBoxView.findViewById(R.id.movie_1);
                UrlImageViewHelper.setUrlDrawable(imageView, movie1Photo);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(movie1Listener);

                imageView = (SpinnerURLImageView)movieBoxView.findViewById(R.id.movie_2);
                UrlImageViewHelper.setUrlDrawable(imageView, movie2Photo);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(movie2Listener);

                imageView = (SpinnerURLImageView)movieBoxView.findViewById(R.id.movie_3);
                UrlImageViewHelper.setUrlDrawable(imageView, movie3Photo);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(movie3Listener);

                imageView = (SpinnerURLImageView)movieBoxView.findViewById(R.id.movie_4);
                UrlImageViewHelper.setUrlDrawable(imageView, movie4Photo);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(movie4Listener);


                View movieButton = movieBoxView.findViewById(R.id.buy_tickets_1);
                movieButton.setOnClickListener(movie1Listener);

                movieButton = movieBoxView.findViewById(R.id.buy_tickets_2);
                movieButton.setOnClickListener(movie2Listener);

                movieButton = movieBoxView.findViewById(R.id.buy_tickets_3);
                movieButton.setOnClickListener(movie3Listener);

                movieButton = movieBoxView.findViewById(R.id.buy_tickets_4);
                movieButton.setOnClickListener(movie4Listener);

                movieBoxView.setVisibility(View.VISIBLE);
            }

            setupLockScreen();
        }

        // Gesture handling is attached in every path, including when neither content branch ran.
        mItemListener = new ItemGestureListener(getActivity());
        mRootView.setOnTouchListener(mItemListener);

        return mRootView;
    }

    /**
     * Tears down in an order that keeps late callbacks harmless. The training dialog is dismissed,
     * the touch listener and drawables are released, and the image animator loses its listeners
     * before cancel, so its end callback cannot advance the pager or restart. Every view field is
     * then nulled; the posted runnables check the image view for null before touching it.
     */
    @Override
    public void onDestroyView()
    {
        DebugLog("CMB", "SSItemLockFragment: onDestroyView");

        if (mDialogRef != null && mDialogRef.get() != null) {
            mDialogRef.get().dismiss();
            mDialogRef = null;
        }

        if (mRootView != null) {
            mRootView.setOnTouchListener(null);
            Utilities.unbindDrawables(mRootView);
            mItemListener = null;
        }
        if (mImageAnimatorSet != null) {
            mImageAnimatorSet.removeAllListeners();
            mImageAnimatorSet.cancel();
            mImageAnimatorSet = null;
        }
        if (mMainPreviewImageView != null) {
            mMainPreviewImageView.setOnLoadListener(null);
            mMainPreviewImageView.removeCallbacks(null);
            mMainPreviewImageView.clearAnimation();
        }

        mRootView = null;
        mMainPreviewImageView = null;
        mImageAnimatorSet = null;
        mClockAnimatorSet = null;
        mClock = null;
        mTopicView = null;
        mSummaryView = null;
        mGradientOverlay = null;
        mUserContainer = null;
        senderNameView = null;
        mToolbar = null;
        mOverflowIndicator = null;
        mProfileImageView = null;

        super.onDestroyView();
    }

    /**
     * Drops the like callback, so any performLike after this point passes null to the update
     * utilities.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        favorite_like_callback = null;

        if (Constant.DEBUG_MODE && mMainPreviewImageView != null) {
            if (mMainPreviewImageView.getCachedBitmap() == null) {
                Log.d("CMB", "In Fragment onDestroy, image bitmap is null");
            } else {
                Log.d("CMB", "In Fragment onDestroy, image bitmap(" + mMainPreviewImageView.getCachedBitmap() + ") with url (" + mMainPreviewImageView.getCachedBitmap() + ") has count: " + mMainPreviewImageView.getCachedBitmap().numUses());
            }
        }
    }

    /**
     * Reloads the main image only when it has neither a URL nor a loaded bitmap.
     */
    protected void resetImageView() {
        resetImageView(false);
    }

    /**
     * Reloads the main image when forced, or when it has neither a URL nor a loaded bitmap. It
     * needs both a record and an image view, so movie mode without a record never reloads here.
     * The source follows the same order as onCreateView: banner in movie mode, else preview
     * picture, else the ad image for "ad" content, else the default. Synchronized on the fragment,
     * so concurrent callers run one at a time.
     */
    protected synchronized void resetImageView(boolean force)
    {
        if (mRecord != null && mMainPreviewImageView != null &&
                (
                        (mMainPreviewImageView.getUrl() == null && !mMainPreviewImageView.isLoaded()) ||
                                force))
        {
            DebugLog(TAG, "Resetting image... (pos: " + mPosition + ")");
            mMainPreviewImageView.setVisibility(SpinnerURLImageView.VISIBLE_WHILE_LOADING, true);
            // Resetting the last choice allows the first animation after a reload to be a zoom.
            mLastAnimationChoice = ANIMATION_CHOICE_NONE;
            if (mMovieMode) {
                String built_url = (String) Utilities.buildImageDownloadUri(mMovieBannerUrl, Utilities.ResizeType.stream);
                UrlImageViewHelper.setUrlDrawable(mMainPreviewImageView, built_url);
            } else {
                AttachmentExtension.PhotoInfo picInfo = mRecord.getForcedPreviewPicture();
                if (picInfo != null) {
                    String built_url = (String) Utilities.buildImageDownloadUri(picInfo.url, Utilities.ResizeType.stream);
                    UrlImageViewHelper.setUrlDrawable(mMainPreviewImageView, built_url);
                } else {
                    if ( TextUtils.equals(mRecord.getContentType(), "ad")) {
                        String built_url = (String) Utilities.buildImageDownloadUri(mAppPreviewImage, Utilities.ResizeType.stream);
                        UrlImageViewHelper.setUrlDrawable(mMainPreviewImageView, built_url);
                    } else {
                        String built_url = (String) Utilities.buildImageDownloadUri(mDefaultPreviewImage, Utilities.ResizeType.stream);
                        UrlImageViewHelper.setUrlDrawable(mMainPreviewImageView, built_url);
                    }
                }
            }
            // postInvalidate may be called from any thread and schedules a redraw of the image
            // view.
            mMainPreviewImageView.postInvalidate();
        }

    }

    /**
     * True only while the training dialog is still referenced and showing. A collected or
     * dismissed dialog counts as not visible, which lets the animation end listener advance the
     * pager.
     */
    protected boolean isTrainingVisible() {
        return mDialogRef != null && mDialogRef.get() != null ? mDialogRef.get().isShowing() : false;
    }

    /**
     * Shows the first-run training dialog over the lock screen. Any earlier dialog is dismissed
     * first, so only one is up. The window is full-screen and translucent with no dim, and touches
     * outside it do not close it. Does nothing when the fragment has no activity.
     */
    protected void displayDialog()
    {
        if (getActivity() == null)
            return;
        if (mDialogRef != null && mDialogRef.get() != null) {
            mDialogRef.get().dismiss();
        }

        final Dialog trainingDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        trainingDialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
		trainingDialog.setContentView(R.layout.dialog_lock_training_first);
		trainingDialog.setCanceledOnTouchOutside(false);

        // Only the confirm button closes the dialog. It stores the training preference as true, so
        // onSelected does not post the dialog again.
        Button confirmButton = (Button)trainingDialog.findViewById(R.id.confirm_button);
		if (confirmButton != null) {
			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    trainingDialog.dismiss();
                    mDialogRef = null;
					SocialScopePreferences.getInstance().setBoolean("com.socialscope.lockscreen.training", true);
				}
			});
		}

        // Kept weakly; onDeselected and onDestroyView dismiss the dialog through this reference.
        mDialogRef = new WeakReference<Dialog>(trainingDialog);

		trainingDialog.show();
    }

    /**
     * On every resume the image is force-reloaded, even if already loaded, and setupLockScreen
     * runs again, with the first-selection fade taken from mIsFirstSelection.
     */
    @Override
    public void onResume() {
        super.onResume();
        DebugLog(TAG, "onResume: pos: " + mPosition);

        resetImageView(true);
        setupLockScreen();
    }

    /**
     * Marks the page visible and grants one animation. setupLockScreen(false) still fades in if
     * mIsFirstSelection is set. The image reload is not forced, so an already-loaded image is
     * kept.
     */
    public void onVisible() {
        mShouldAnimate = true;
        mIsVisible = true;
        resetImageView();
        setupLockScreen(false);
    }

    /**
     * Grants one animation and one auto-advance, and marks the page selected and visible. On the
     * first selection the training dialog is posted rather than shown inline, unless the training
     * preference is already true; posting lets this call finish first.
     */
    public void onSelected(boolean isFirstSelection)
    {
        DebugLog(TAG, "onSelected (pos: " + mPosition +") isFirstSelection: " + isFirstSelection);
        mShouldAnimate = true;
        mShouldProgress = true;
        mIsSelected = true;
        mIsVisible = true;
        if (isFirstSelection) {
            mIsFirstSelection = true;

            if (!SocialScopePreferences.getInstance().getBoolean("com.socialscope.lockscreen.training", false)) {
                mHandler.post(new Runnable () {

                    @Override
                    public void run() {
                        displayDialog();
                    }

                });
            }
        }
        final boolean isFirst = isFirstSelection;

        // On a first selection, setupLockScreen(true) starts the delayed fade: the clock fades out
        // while texts, user header and toolbar fade in.
        resetImageView();
        setupLockScreen(isFirst);
    }

    /**
     * Clears the selection, visibility, first-selection and progress flags, so an end callback
     * that still arrives neither advances nor restarts. It then stops the image animation,
     * removing listeners before cancel, and dismisses the training dialog.
     */
    public void onDeselected() {
        DebugLog(TAG, "onDeselected (pos: " + mPosition + ")");
        mIsFirstSelection = false;
        mShouldProgress = false;
        mIsSelected = false;
        mIsVisible = false;
        if (mImageAnimatorSet != null) {
            mImageAnimatorSet.removeAllListeners();
            mImageAnimatorSet.cancel();
            mImageAnimatorSet = null;
        }

        if (mDialogRef != null && mDialogRef.get() != null) {
            mDialogRef.get().dismiss();
            mDialogRef = null;
        }
    }

    /**
     * Image load callback. It stores the natural size that setupLockScreenPreviewImage needs for
     * its fit scale, then posts the setup so it runs after the loader's callback returns.
     */
    @Override
    public void onLoaded(int width, int height)
    {
        mMainImageWidth = width;
        mMainImageHeight = height;
        DebugLog(TAG, "onLoaded!");
        postSetupLockScreenPreviewImage();
    }

    /**
     * Posts setupLockScreenPreviewImage when an image view exists; the setup itself still requires
     * mShouldAnimate and a loaded image.
     */
    protected void postSetupLockScreenPreviewImage() {
        if (mMainPreviewImageView != null) {
            mHandler.post(new Runnable () {

				@Override
				public void run() {
					setupLockScreenPreviewImage();
				}

            });
        }
    }

    /**
     * Asks the host activity to move the pager on. This happens only in lock mode, while attached,
     * with the user visible hint set, and while the pager is idle. The host activity must
     * implement ViewPagerSwipeListener, otherwise the cast throws ClassCastException. The advance
     * is posted, so it runs after the animator's end callback has returned.
     */
    protected void advancePosition() {
        if (isLockMode() && getActivity() != null && getUserVisibleHint()) {
            final ViewPagerSwipeListener swipeListener = (ViewPagerSwipeListener) getActivity();
            if (swipeListener != null && swipeListener.isIdle()) {
                mHandler.post(new Runnable () {

                    @Override
                    public void run() {
                        swipeListener.advancePosition();
                    }

                });
            }
        }
    }

    /**
     * Load failure callback. Loading a fallback image is posted to the handler, so it runs outside
     * the loader's callback.
     */
    @Override
    public void onLoadFailed() {
        DebugLog(TAG, System.currentTimeMillis() + " Image loading failed for " + mMainPreviewImageView.getUrl());
        if (mMainPreviewImageView != null) {
            mHandler.post(new Runnable () {

				@Override
				public void run() {
					// Load a fallback image instead, unless onDestroyView has dropped the view meanwhile
					if (mMainPreviewImageView == null)
						return;
					String built_url = (String) Utilities.buildImageDownloadUri("http://i.imgur.com/oA3vkWk.jpg", Utilities.ResizeType.stream);
					UrlImageViewHelper.setUrlDrawable(mMainPreviewImageView, built_url);
				}

            });
        }
    }

    // Whether the parent lock screen has lock mode enabled
    protected boolean isLockMode() {
        // With no parent fragment, or a parent that does not implement LockScreenInterface, the
        // answer is false, and the animation end listener then neither advances nor restarts.
        return this.getParentFragment() != null &&
                this.getParentFragment() instanceof LockScreenInterface ?
                ((LockScreenInterface)this.getParentFragment()).isLockModeEnabled() : false;
    }

    // Lock mode state of the parent lock screen, guarded if there is none
    protected LockScreenInterface.LockModeState getLockModeState() {
        // The GUARDED fallback means long presses never like anything when there is no lock screen
        // parent, because onLongPress requires ACTIVE.
        return this.getParentFragment() != null &&
                this.getParentFragment() instanceof LockScreenInterface ?
                ((LockScreenInterface)this.getParentFragment()).getLockModeState() : LockScreenInterface.LockModeState.LOCK_MODE_GUARDED;
    }

    // Set Lock Screen Mode State
    protected void setLockModeStateInternal(LockScreenInterface.LockModeState state) {
        // Writes the state only when it differs, but always clears mIsFirstSelection and reruns
        // setupLockScreen. That ends any pending fade and shows the texts at full alpha with the
        // clock hidden. Nothing happens without a LockScreenInterface parent.
        if (this.getParentFragment() != null && this.getParentFragment() instanceof LockScreenInterface) {
            if (((LockScreenInterface)this.getParentFragment()).getLockModeState() != state) {
                ((LockScreenInterface)this.getParentFragment()).setLockModeState(state);
            }
            mIsFirstSelection = false;

            setupLockScreen();
        }
    }

    // Toggle Lock Screen Mode State
    protected void toggleLockModeState() {
        // ACTIVE becomes GUARDED, and any other state becomes ACTIVE. Afterwards the page leaves
        // its first-selection fade, as in setLockModeStateInternal.
        if (this.getParentFragment() != null && this.getParentFragment() instanceof LockScreenInterface) {
            if (((LockScreenInterface)this.getParentFragment()).getLockModeState() == LockScreenInterface.LockModeState.LOCK_MODE_ACTIVE) {
                ((LockScreenInterface)this.getParentFragment()).setLockModeState(LockScreenInterface.LockModeState.LOCK_MODE_GUARDED);
            } else {
                ((LockScreenInterface)this.getParentFragment()).setLockModeState(LockScreenInterface.LockModeState.LOCK_MODE_ACTIVE);
            }
            mIsFirstSelection = false;
            setupLockScreen();
        }
    }

    // Toggle lock mode on the parent and stop the image animation
    protected void toggleLockMode() {
        // Unlike the two state setters, this stops the image animation even without a lock screen
        // parent. Listeners are removed first, so the cancel does not reach the end listener.
        if (this.getParentFragment() != null && this.getParentFragment() instanceof LockScreenInterface) {
            ((LockScreenInterface)this.getParentFragment()).toggleLockMode();
        }
        mIsFirstSelection = false;
        if (mImageAnimatorSet != null) {
            mImageAnimatorSet.removeAllListeners();
            mImageAnimatorSet.cancel();
            mImageAnimatorSet = null;
        }
    }

    /**
     * Shows the play icon for records whose preview media type is "audio" or "video", but only
     * once the main image has loaded; before that the icon is hidden. Other media types leave the
     * icon untouched.
     */
    protected void setupMedia() {
        if (mRecord != null && mRecord.getPreviewMedia() != null && mRootView != null) {

            final String mediaUrl;
            final String mediaType;

            mediaUrl = mRecord.getPreviewMedia();
            mediaType = mRecord.getPreviewMediaType();

            if (TextUtils.equals(mediaType, "audio") || TextUtils.equals(mediaType, "video")) {
                View playIcon = mRootView.findViewById(R.id.play_icon);
                if (playIcon != null) {
                    if (mMainPreviewImageView != null && mMainPreviewImageView.isLoaded()) {
                        View.OnClickListener playVideo = new View.OnClickListener() {

                            @Override
                            public void onClick(View v)
                            {
                                if (mediaUrl != null && getActivity() != null) {
                                    Uri uri = Uri.parse(mediaUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // Handlers are resolved first; with none, an OK dialog reports
                                    // the media as unsupported. With a lock screen parent the
                                    // intent goes through dismissAndLaunch, so the parent handles
                                    // leaving the lock screen; otherwise the activity starts it.
                                    // Exceptions from the launch are swallowed.
                                    List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                                    if (!matches.isEmpty()) {
                                        try {
                                            if (getParentFragment() != null && getParentFragment() instanceof LockScreenInterface) {
                                                ((LockScreenInterface)getParentFragment()).dismissAndLaunch(intent);
                                            } else {
                                                getActivity().startActivity(intent);
                                            }
                                        } catch ( Exception e ) {

                                        }
                                    } else {
                                        NotificationUtilities.createOkDialog(getActivity(), R.string.err_video_not_supported, null).show();
                                    }
                                }
                            }
                        };
                        playIcon.setVisibility(View.VISIBLE);
                        playIcon.setOnClickListener(playVideo);
                        playIcon.bringToFront();
                    } else {
                        playIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Entry point of the image animation, reached from onLoaded, setupLockScreen and the animation
     * end listener. It proceeds only when attached, with an image view, with mShouldAnimate set
     * and the image loaded. It clears mShouldAnimate before posting, so several calls in a row
     * schedule only one animation.
     */
    protected void setupLockScreenPreviewImage()
    {
        if (getActivity() != null && mMainPreviewImageView != null && mShouldAnimate && mMainPreviewImageView.isLoaded()) {
            mShouldAnimate = false;

            // Posted so the work runs on the handler's thread after the current callback returns.
            // The activity and image view are checked again inside because the fragment may detach
            // or lose its view in between.
            mHandler.post(new Runnable () {

                        @Override
                        public void run() {
                            if (getActivity() == null || getActivity().getWindowManager() == null || mMainPreviewImageView == null) {
                                return;
                            }
                            Display display = getActivity().getWindowManager().getDefaultDisplay();
                            Point screenSize = new Point();
                            display.getSize(screenSize);

                            if (Constant.DEBUG_MODE) {
                                if (screenSize.x < mMainImageWidth) {
                                    Log.d(TAG, "Image Width is greater than screen: " + mMainImageWidth + ", " + screenSize.x);
                                } else if (screenSize.y < mMainImageHeight) {
                                    Log.d(TAG, "Image Height is greater than screen: " + mMainImageHeight + ", " + screenSize.y);
                                } else {
                                    Log.d(TAG, "Image matches screen");
                                }
                            }

                            // Listeners are removed from the previous set before it is replaced,
                            // so a late end event from it cannot cause a second advance or
                            // restart.
                            if (mImageAnimatorSet != null) {
                                mImageAnimatorSet.removeAllListeners();
                            }
                            mImageAnimatorSet = new AnimatorSet();

                            // zoomFactor is the target of a zoom that starts from scale 1.
                            // desiredScaleFactor makes the fit target 10% larger than the screen,
                            // so the scaled image overflows the screen and there is a distance to
                            // pan.
                            float scaleFactor = 1.0f;
                            float zoomFactor = 1.25f;

                            float desiredScaleFactor = 1.1f;

                            float screenSizeX = screenSize.x * desiredScaleFactor;
                            float screenSizeY = screenSize.y * desiredScaleFactor;

                            // The fit scale is the larger of the two axis ratios, so the image
                            // covers the screen at 110% on both axes. Example: on a 1080x1920
                            // screen, a 540x960 image gives 1188/540 = 2.2 and 2112/960 = 2.2, so
                            // scaleFactor is 2.2. A 100x100 image gives 11.88 and 21.12, so
                            // scaleFactor is 21.12.
                            if (mMainImageWidth > 0 && mMainImageHeight > 0) {
                                float scaleX = (screenSizeX/mMainImageWidth);
                                float scaleY = (screenSizeY/mMainImageHeight);

                                scaleFactor = scaleX > scaleY ? scaleX : scaleY;
                                DebugLog(TAG, "Scalefactor: " + scaleFactor + ", scaleX: " + scaleX + ", scaleY: " + scaleY);

                                // Dim images that have to be scaled up a lot
                                if (scaleFactor > 6.0f) {
                                    DebugLog(TAG, "visable!");
                                    mMainPreviewImageView.setAlpha(0.62745f);

                                } else {
                                    DebugLog(TAG, "gone");
                                    mMainPreviewImageView.setAlpha(1.0f);
                                }

                                // The fit scale is applied at once, before any animation, so a
                                // later zoom starts from this scale, not from 1.
                                AnimatorProxy.wrap(mMainPreviewImageView).setScaleX(scaleFactor);
                                AnimatorProxy.wrap(mMainPreviewImageView).setScaleY(scaleFactor);
                            }

                            // Set up media if necessary...
                            if (!mIsSelected) {
                                setupMedia();
                            } else {
                                float animationXDifference;
                                float animationYDifference;

                                // The pan distance on each axis is a quarter of the scaled image's
                                // overflow beyond the screen, divided back by the scale. For
                                // 540x960 on 1080x1920 at 2.2: X = (1188 - 1080)/4/2.2 ≈ 12.3 and
                                // Y = (2112 - 1920)/4/2.2 ≈ 21.8. min caps the image size at the
                                // screen size, so a 2160x3840 image at 0.55 gives X = (594 -
                                // 1080)/4/0.55 ≈ -220.9, a negative distance that reverses the
                                // move direction.
                                animationXDifference = ((Math.min(screenSize.x, mMainImageWidth) * scaleFactor) - screenSize.x) / 4 / scaleFactor;
                                animationYDifference = ((Math.min(screenSize.y, mMainImageHeight) * scaleFactor) - screenSize.y) / 4 / scaleFactor;

                                DebugLog(TAG, "animationXDifference: " + animationXDifference + ", animationYDifference: " + animationYDifference);

                                DebugLog(TAG, "view width: " + mMainPreviewImageView.getWidth() + ", view height: " + mMainPreviewImageView.getHeight());
                                DebugLog(TAG, "Image width: " + mMainImageWidth + ", image height: " + mMainImageHeight);
                                DebugLog(TAG, "screen x:" + screenSize.x + ", screen y: " + screenSize.y);

                                DebugLog(TAG, "scaleFactor: " + scaleFactor);
                                DebugLog(TAG, "BEFORE ANIMATION scaleX is: " + mMainPreviewImageView.getScaleX());

                                // No zoom right after a zoom
                                int animationChoice;
                                // Math.random()*100 lies between 0 and just under 100, and % 5
                                // keeps 0 to 4, so any move or zoom in can be drawn. Example:
                                // 0.437 gives 43.7 % 5 = 3.7, which the cast turns into 3,
                                // MOVE_UP. After a zoom, % 4 limits the draw to the four moves.
                                if (mLastAnimationChoice != ANIMATION_CHOICE_ZOOM_IN && mLastAnimationChoice != ANIMATION_CHOICE_ZOOM_OUT) {
                                    animationChoice = (int)((Math.random() * 100) % (ANIMATION_CHOICE_ZOOM_IN + 1));
                                } else {
                                    animationChoice = (int)((Math.random() * 100) % (ANIMATION_CHOICE_MOVE_UP + 1));
                                }
                                DebugLog(TAG, "animationChoice: " + animationChoice);

                                ObjectAnimator slider = null;

                                float startPosition = 0f;
                                float endPosition = 0f;
                                // Start and end come from the current view state. A move goes out
                                // by the pan distance only when the current translation is 0; when
                                // the view is already shifted, end stays 0 and the move brings it
                                // back to centre. Zoom in goes from scale 1 to 1.25, or back to 1
                                // from any other scale.
                                switch (animationChoice) {
                                    case ANIMATION_CHOICE_MOVE_DOWN:
                                        startPosition = mMainPreviewImageView.getTranslationY();
                                        if (startPosition == 0) {
                                            endPosition = animationYDifference;
                                        }
                                        break;
                                    case ANIMATION_CHOICE_MOVE_UP:
                                        startPosition = mMainPreviewImageView.getTranslationY();
                                        if (startPosition == 0) {
                                            endPosition = -animationYDifference;
                                        }
                                        break;
                                    case ANIMATION_CHOICE_MOVE_LEFT:
                                        startPosition = mMainPreviewImageView.getTranslationX();
                                        if (startPosition == 0) {
                                            endPosition = -animationXDifference;
                                        }
                                        break;
                                    case ANIMATION_CHOICE_MOVE_RIGHT:
                                        startPosition = mMainPreviewImageView.getTranslationX();
                                        if (startPosition == 0) {
                                            endPosition = animationXDifference;
                                        }
                                        break;
                                    case ANIMATION_CHOICE_ZOOM_IN:
                                        startPosition = mMainPreviewImageView.getScaleX();
                                        if (startPosition == 1.0f) {
                                            endPosition = zoomFactor;
                                        } else {
                                            endPosition = 1.0f;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Recorded before the fallback, which may overwrite it with the
                                // kind of zoom actually played.
                                mLastAnimationChoice = animationChoice;
                                switch (animationChoice) {
                                    case ANIMATION_CHOICE_MOVE_RIGHT:
                                    case ANIMATION_CHOICE_MOVE_LEFT:
                                        // No slider is made when start equals end, for example a
                                        // pan distance of 0 from position 0. A zoom-in draw never
                                        // makes one either, so both cases end in the zoom branch
                                        // below.
                                        if (startPosition != endPosition) {
                                            DebugLog(TAG, "DOING translationX FROM " + startPosition + " TO " + endPosition);
                                            slider = ObjectAnimator.ofFloat(mMainPreviewImageView, "translationX", new float[]{startPosition, endPosition});
                                        }
                                        break;
                                    case ANIMATION_CHOICE_MOVE_DOWN:
                                    case ANIMATION_CHOICE_MOVE_UP:
                                        if (startPosition != endPosition) {
                                            DebugLog(TAG, "DOING translationY FROM " + startPosition + " TO " + endPosition);
                                            slider = ObjectAnimator.ofFloat(mMainPreviewImageView, "translationY", new float[]{startPosition, endPosition});
                                        }
                                        break;
                                    case ANIMATION_CHOICE_ZOOM_IN:
                                    default:
                                        break;
                                }

                                // Only the movement animator gets the update listener, which
                                // redraws the root on each frame.
                                if (slider != null) {
                                    mImageAnimatorSet.play(slider);
                                    slider.addUpdateListener(SSItemLockFragment.this);
                                } else {
                                    // Fall back to zooming when no move is possible
                                    if (animationChoice != ANIMATION_CHOICE_ZOOM_IN) {
                                        startPosition = mMainPreviewImageView.getScaleX();
                                        if (startPosition == 1.0f) {
                                            endPosition = zoomFactor;
                                        } else {
                                            endPosition = 1.0f;
                                        }
                                    }
                                    DebugLog(TAG, "ZOOMING FROM: " + startPosition + " TO " + endPosition +" curent zoom is: " + mMainPreviewImageView.getScaleX());
                                    // The fallback zoom starts from the current scale. After a fit
                                    // scale of 2.2 it runs 2.2 to 1.0 and is recorded as ZOOM_OUT;
                                    // from exactly 1 it runs to 1.25 and is recorded as ZOOM_IN.
                                    // Either record blocks a zoom on the next draw.
                                    ObjectAnimator zoomXSlider = ObjectAnimator.ofFloat(mMainPreviewImageView, "scaleX", new float[]{startPosition, endPosition});
                                    ObjectAnimator zoomYSlider = ObjectAnimator.ofFloat(mMainPreviewImageView, "scaleY", new float[]{startPosition, endPosition});
                                    if (startPosition == 1.0f) {
                                        mLastAnimationChoice = ANIMATION_CHOICE_ZOOM_IN;
                                    } else {
                                        mLastAnimationChoice = ANIMATION_CHOICE_ZOOM_OUT;
                                    }
                                    // Both axes play together. Only the X animator carries the
                                    // update listener, since its per-frame root redraw already
                                    // covers the Y change.
                                    mImageAnimatorSet.play(zoomXSlider).with(zoomYSlider);
                                    zoomXSlider.addUpdateListener(SSItemLockFragment.this);
                                }

                                // Every pan or zoom lasts 3.5 seconds, after which the shared end
                                // listener chooses between advancing and another animation.
                                // setupMedia runs after the start, so the selected page also shows
                                // its play icon.
                                mImageAnimatorSet.setDuration(3500);
                                mImageAnimatorSet.addListener(mLockScreenAnimationListener);
                                mImageAnimatorSet.start();
                                DebugLog(TAG, System.currentTimeMillis() + " Animation starting for " + mMainPreviewImageView.getUrl());
                                setupMedia();
                            }
                        }
            });
        } else if (Constant.DEBUG_MODE) {
            if (mMainPreviewImageView == null) {
                Log.d(TAG, "NOT ENTERING setupLockScreenPreviewImage - image is null (" + mPosition +")");
            } else {
                Log.d(TAG, "NOT ENTERING setupLockScreenPreviewImage (mShouldAnimate: " + mShouldAnimate + ", isloaded: " + mMainPreviewImageView.isLoaded() +") pos: (" + mPosition +")");
            }
        }
    }

    /**
     * Per-frame callback from the pan and zoom animators. It schedules a redraw of the whole root
     * so the moving image is repainted.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (mRootView != null) {
            mRootView.postInvalidate();
        }
    }

    /**
     * Lock state change notification; it only raises mShouldLockAnimate.
     */
    public void onLockModeStateChange() {
        mShouldLockAnimate = true;
    }

    // Advances the pager or restarts the image animation when an animation ends
    protected Animator.AnimatorListener mLockScreenAnimationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        // In lock mode and attached: when progress is pending and the parent is GUARDED, the pager
        // advances once. Otherwise, while the page is visible, a new animation is granted and
        // started, giving a continuous run of moves and zooms. An ACTIVE parent therefore keeps
        // the page animating instead of advancing.
        @Override
        public void onAnimationEnd(Animator animation)
        {
            if (isLockMode() && getActivity() != null)
            {
                DebugLog(TAG, System.currentTimeMillis() + " Animation ending for " + mMainPreviewImageView.getUrl() + "pos: (" + mPosition +")");
                if (mShouldProgress && getLockModeState() == LockScreenInterface.LockModeState.LOCK_MODE_GUARDED)
                {
                    // The lock makes the mShouldProgress check and clear atomic against another
                    // end callback. An open training dialog blocks the advance and leaves the flag
                    // set.
                    synchronized (mAdvancementLock) {
                        // Re-check under the lock, it may have been reset meanwhile
                        if (mShouldProgress && !isTrainingVisible()) {
                            mShouldProgress = false;
                            advancePosition();
                        }
                    }
                } else if (mIsVisible) {
                    mShouldAnimate = true;
                    setupLockScreenPreviewImage();
                }
            } else {
                // Outside lock mode, or when detached, nothing advances or restarts; the image
                // alpha is reset to opaque through the handler and the root is redrawn.
                DebugLog(TAG, "SHOULD NEVER EVER BE HERE EVER. LockMode: " + isLockMode() + ", pos: "+ mPosition);
                if (mMainPreviewImageView != null) {

                    mHandler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            mMainPreviewImageView.setAlpha(1.0F);
                        }

                    });
                }
                if (mRootView != null) {
                    mRootView.postInvalidate();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        // Switches the image from its loading visibility mode to plain VISIBLE as soon as the
        // movement starts.
        @Override
        public void onAnimationStart(Animator animation) {
            if (mMainPreviewImageView != null) {
                mMainPreviewImageView.setVisibility(View.VISIBLE);
            }
            if (mRootView != null) {
                mRootView.postInvalidate();
            }
        }

    };

    /**
     * Turns raw touches on the root into lock screen actions through a GestureDetector: a single
     * tap toggles lock state, a double tap toggles lock mode, and a long press likes in ACTIVE
     * state. Long press is re-enabled on every event and disabled by tap-up, fling and double tap,
     * so those gestures do not also fire a like.
     */
    private class ItemGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener
    {
        GestureDetector mDetector;
        Reference<View> view = null;

        public ItemGestureListener(Context context)
        {
            mDetector = new GestureDetector(context, this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Keeps the touched view weakly; the reference is replaced on every event.
            view = new WeakReference<View>(v);

            if (mDetector != null)
            {
                mDetector.setIsLongpressEnabled(true);
                mDetector.onTouchEvent(event);
            }

            // Returning true claims the whole touch sequence for this view, so the detector
            // receives every event that follows ACTION_DOWN.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            // Liking needs the parent in ACTIVE state; with GUARDED or no lock parent the press is
            // ignored. The no-argument performLike used here never removes an existing like.
            if (getLockModeState() == LockScreenInterface.LockModeState.LOCK_MODE_ACTIVE)
            {
                DebugLog(TAG, "onLongPress!");
                performLike();
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Single click lock mode toggle
            toggleLockModeState();

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mDetector != null) {
                mDetector.setIsLongpressEnabled(false);
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mDetector != null)
            {
                mDetector.setIsLongpressEnabled(false);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mDetector != null) {
                mDetector.setIsLongpressEnabled(false);
            }
            // In movie mode a double tap only disables long press and changes nothing else.
            if (!mMovieMode) {
                toggleLockMode();
            }

            return true;
        }

    }

    /**
     * Long-press entry: likes only, and leaves an already favorite record unchanged.
     */
    protected boolean performLike() {
        return performLike(false);
    }

    /**
     * Optimistically flips the record's favorite flag and like count, then starts the request:
     * records supporting CommandType.LIKING use the like calls, others the favorite calls. Without
     * allowUnlike, an already favorite record is left alone and false is returned. If the utility
     * returns false or throws, the flag and count are restored from the snapshot, so a count that
     * went from 4 to 5 returns to 4. On success the toolbar is redrawn at once, before the server
     * answers through favorite_like_callback.
     */
    protected boolean performLike(boolean allowUnlike) {
        boolean actionInitiated = false;

        if (mRecord != null && getActivity() != null) {
            boolean wasFavorite = mRecord.isFavorite();
            int oldLikeCount = mRecord.getLikeCount();
            try {

                if (mRecord.supports(CommandType.LIKING)) {
                    if (mRecord.isFavorite()) {
                        if (allowUnlike) {
                            mRecord.setFavorite(false);
                            mRecord.setLikeCount(mRecord.getLikeCount() - 1);
                            actionInitiated = UpdateFunctionsUtilities.unLikeUpdate(getActivity(), mRecord, favorite_like_callback, false);
                        }
                    } else {
                        mRecord.setFavorite(true);
                        mRecord.setLikeCount(mRecord.getLikeCount() + 1);
                        actionInitiated = UpdateFunctionsUtilities.likeUpdate(getActivity(), mRecord, favorite_like_callback, false);
                    }
                } else {
                    if (mRecord.isFavorite()) {
                        if (allowUnlike) {
                            mRecord.setFavorite(false);
                            mRecord.setLikeCount(mRecord.getLikeCount() - 1);
                            actionInitiated = UpdateFunctionsUtilities.unFavoriteUpdate(getActivity(), mRecord, favorite_like_callback, false);
                        }
                    } else {
                        mRecord.setFavorite(true);
                        mRecord.setLikeCount(mRecord.getLikeCount() + 1);
                        actionInitiated = UpdateFunctionsUtilities.favoriteUpdate(getActivity(), mRecord, favorite_like_callback, false);
                    }
                }
            } catch (Exception ie) {
                Log.e(TAG, "FAVORITE", ie);
            }
            if (!actionInitiated) {
                mRecord.setFavorite(wasFavorite);
                mRecord.setLikeCount(oldLikeCount);
            }

            if (actionInitiated) {
                setupToolBar();
                if (!mRecord.isLiked()) {
                }
            }
        }

        return actionInitiated;
    }

    /**
     * Shared by every like, unlike, favorite and unfavorite request that performLike starts.
     */
    UpdateFunctionsUtilities.UpdateFunctionsCallback favorite_like_callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback()
    {
        @Override
        public void execute(Boolean success, Response.SocialScopeError details) {
            // On success the record is written back to the content provider and observers are
            // notified; a failure undoes the optimistic change. Store exceptions are logged.
            if (success && mRecord != null) {

                try {
                    // Falls back to the application context when the fragment is detached, so the
                    // write still happens after the page has gone.
                    Context context = getActivity() != null ? getActivity() : CalbeVoApplication.getContext();
                    DataStoreProvider.update(context, mContentURI , mRecord);
                    context.getContentResolver().notifyChange(mContentURI, null);
                } catch (Exception e) {
                    Log.e(TAG, "FAVORITE", e);
                }
            } else if (mRecord != null) {
                // The flag is flipped and the count moved toward the new flag. A like that took 4
                // to 5 ends with favorite false and 5 - 1 = 4; an unlike that took 5 to 4 ends
                // with favorite true and 4 + 1 = 5.
                mRecord.setFavorite(!mRecord.isFavorite());
                mRecord.setLikeCount(mRecord.getLikeCount() + (mRecord.isFavorite() ? 1 : -1));
                setupToolBar();
            }
        }

    };

    /**
     * Refreshes the text, clock and toolbar without a first-selection fade, unless
     * mIsFirstSelection is set.
     */
    public void setupLockScreen() {
        setupLockScreen(false);
    }

    /**
     * Arms the image animation first, then sets the overlay. A first selection, whether passed in
     * or remembered in mIsFirstSelection, runs a fade: the clock goes from opaque to transparent
     * while topic, summary, user header and toolbar go from transparent to opaque, over 500 ms
     * after a 1250 ms delay. Any other call shows the texts at full alpha and hides the clock. A
     * pending fade is ended first, which jumps its views to their final values.
     */
    protected void setupLockScreen(boolean isFirstSelection) {
        setupLockScreenPreviewImage();
        if (mIsFirstSelection) {
            isFirstSelection = true;
        }

        if (mClockAnimatorSet != null) {
            mClockAnimatorSet.end();
            mClockAnimatorSet = null;
        }
        if (isFirstSelection) {
            List<Animator> animators = new ArrayList<Animator>();

            if ( mClock != null )
            {
                mClock.setVisibility( View.VISIBLE );
                mClock.setAlpha( 1.0f );
                mClock.bringToFront();
                ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(mClock, "alpha", new float[] { 1.0f, 0.0f });
                animators.add(fadeOutAnimation);
            }

            if (mTopicView != null) {
                mTopicView.setAlpha(0.0f);
                mTopicView.setVisibility(View.VISIBLE);
                ObjectAnimator topicFadeInAnimation = ObjectAnimator.ofFloat(mTopicView, "alpha", new float[] { 0.0f, 1.0f });
                animators.add(topicFadeInAnimation);
            }

            if (mSummaryView != null) {
                mSummaryView.setAlpha(0.0f);
                mSummaryView.setVisibility(View.VISIBLE);
                ObjectAnimator summaryFadeInAnimation = ObjectAnimator.ofFloat(mSummaryView, "alpha", new float[] { 0.0f, 1.0f });
                animators.add(summaryFadeInAnimation);
            }

            if (mUserContainer != null) {
                mUserContainer.setAlpha(0.0f);
                ObjectAnimator userFadeInAnimation = ObjectAnimator.ofFloat(mUserContainer, "alpha", new float[] { 0.0f, 1.0f });
                animators.add(userFadeInAnimation);
            }

            if (mToolbar != null) {
                mToolbar.setAlpha(0.0f);
                mToolbar.setVisibility(View.VISIBLE);

                ObjectAnimator toolbarFadeInAnimation = ObjectAnimator.ofFloat(mToolbar, "alpha", new float[] { 0.0f, 1.0f });
                animators.add(toolbarFadeInAnimation);
            }

            // When none of the views exist, no set is built and mClockAnimatorSet stays null.
            if (!animators.isEmpty())
            {
                mClockAnimatorSet = new AnimatorSet();
                mClockAnimatorSet.playTogether(animators);
                mClockAnimatorSet.setDuration(500);
                mClockAnimatorSet.setStartDelay(1250);
                mClockAnimatorSet.start();
            }
        } else {
            if ( mClock != null )
                mClock.setVisibility( View.INVISIBLE );

            if ( mTopicView != null ) {
                mTopicView.setVisibility(View.VISIBLE);
                mTopicView.setAlpha(1.0f);
            }

            if (mSummaryView != null) {
                mSummaryView.setVisibility(View.VISIBLE);
                mSummaryView.setAlpha(1.0f);
            }

            if (mUserContainer != null) {
                mUserContainer.setVisibility(View.VISIBLE);
                mUserContainer.setAlpha(1.0f);
            }

            if (mToolbar != null) {
                mToolbar.setVisibility(View.VISIBLE);
                mToolbar.setAlpha(1.0f);
            }
        }

        // Set up toolbar
        setupToolBar(isFirstSelection);
    }

    /**
     * Liking is offered when a user profile exists and either the user has an account on the
     * network of the record's first source application, or the open graph like preference (default
     * true) is on and the user has a NetworkType.facebook account. Without a record or a profile
     * the result is false.
     */
    protected boolean canLikeRecord()
    {
        boolean canLike = false;

        if (mRecord != null) {
            boolean hasNetworkAccount = false;
            boolean openGraphLike = false;

            if (SocialScopePreferences.getInstance().getUserProfile() != null)
            {
                if (mRecord.getSourceApplication() != null && !mRecord.getSourceApplication().isEmpty() && !SocialScopePreferences.getInstance().getUserProfile().getAccounts(mRecord.getSourceApplication().get(0).getNetwork()).isEmpty()) {
                    hasNetworkAccount = true;
                }

                openGraphLike = SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true);
                if (SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.facebook).isEmpty()) {
                    openGraphLike = false;
                }
            }

            canLike = (hasNetworkAccount || openGraphLike);
        }

        return canLike;
    }

    /**
     * Refreshes buttons and counts without the first-selection flag, for example after a like has
     * changed them.
     */
    protected void setupToolBar() {
        setupToolBar(false);
    }

    /**
     * Fills the toolbar from the record's command names. Each name maps through
     * CommandType.fromName to a button that is made visible, with its count shown when above 0 and
     * hidden otherwise, and its click listener set. Buttons for commands missing from the list are
     * not touched here. Returns at once without a root view, a record or a non-empty command list.
     */
    protected void setupToolBar(boolean isFirstSelection)
    {
        if (mRootView == null || mRecord == null || mRecord.getCommands() == null || mRecord.getCommands().isEmpty()) {
            return;
        }

        ViewGroup toolbar = (ViewGroup)mRootView.findViewById(R.id.toolbar);
        ImageButton toolbarItem = null;

        boolean showToolbar = false;

        // Read once per refresh; it selects the plus icon variants for the favorite and like
        // buttons.
        boolean openGraphLike = SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true);

        for (String cmd : mRecord.getCommands()) {
            CommandType type = CommandType.fromName(cmd);

            // Defaults to clickListener; some sharing commands switch to ShareListener instead.
            View.OnClickListener onclick = clickListener;

            switch (type) {
                case COMMENT:
                case COMMENTING: {
                    TextView itemCount = (TextView)toolbar.findViewById(R.id.toolbar_comments_count);
                    if (itemCount != null) {
                        if (mRecord.getCommentCount() > 0) {
                            itemCount.setText(String.valueOf(mRecord.getCommentCount()));
                            itemCount.setVisibility(View.VISIBLE);
                        } else {
                            itemCount.setVisibility(View.GONE);
                        }
                    }

                    toolbarItem = (ImageButton) toolbar.findViewById(R.id.comments_link);
                    if (toolbarItem != null) {
                        toolbarItem.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case EXTERNAL_SHARING:
                case REPOSTING:
                case FORWARD: {
                    TextView itemCount = (TextView)toolbar.findViewById(R.id.toolbar_forward_count);
                    if (itemCount != null) {
                        if (mRecord.getForwardedCount() > 0) {
                            itemCount.setText(String.valueOf(mRecord.getForwardedCount()));
                            itemCount.setVisibility(View.VISIBLE);
                        } else {
                            itemCount.setVisibility(View.GONE);
                        }
                    }

                    toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_forward);
                    if (toolbarItem != null) {
                        toolbarItem.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case EXTERNAL_LINK_SHARING:
                    toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_share);
                    toolbarItem.setVisibility(View.VISIBLE);
                    onclick = ShareListener;
                    break;
                case SHARING:
                    toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_share);
                    toolbarItem.setVisibility(View.VISIBLE);

                    // Sharing shows the choice dialog except when the first source application is
                    // NetworkType.facebook without preview media, or is NetworkType.foursq; those
                    // cases go through clickListener, which shares directly. With no source
                    // application the dialog is used.
                    if (mRecord.getSourceApplication() == null || mRecord.getSourceApplication().isEmpty() || !((mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.facebook && TextUtils.isEmpty(mRecord.getPreviewMedia())) || mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.foursq))
                    {
                        onclick = ShareListener;
                    }
                    break;
                case FAVORITE:
                case FAVORITING: {
                    TextView itemCount = (TextView)toolbar.findViewById(R.id.toolbar_favorite_count);
                    if (itemCount != null) {
                        if (mRecord.getLikeCount() > 0) {
                            itemCount.setText(String.valueOf(mRecord.getLikeCount()));
                            itemCount.setVisibility(View.VISIBLE);
                        } else {
                            itemCount.setVisibility(View.GONE);
                        }
                    }

                    // The favorite state picks which of the two paired buttons shows. Favorite
                    // records show the unfavorite button, others the favorite button, each only
                    // when canLikeRecord allows; the other button is hidden. The button that was
                    // found is wired even when hidden.
                    if (mRecord.isFavorite()) {
                        toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_favorite);
                        if (toolbarItem != null) {
                            toolbarItem.setVisibility(View.GONE);
                        }
                        toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_unfavorite);
                        if (toolbarItem != null) {
                            if (canLikeRecord()) {
                                if (openGraphLike) {
                                    toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_plus_active_selector);
                                } else {
                                    toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_active_selector);
                                }
                                toolbarItem.setVisibility(View.VISIBLE);
                            } else {
                                toolbarItem.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_unfavorite);
                        if (toolbarItem != null) {
                            toolbarItem.setVisibility(View.GONE);
                        }
                        toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_favorite);
                        if (toolbarItem != null) {
                            if (canLikeRecord()) {
                                if (openGraphLike) {
                                    toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_plus_selector);
                                } else {
                                    toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_star_selector);
                                }
                                toolbarItem.setVisibility(View.VISIBLE);
                            } else {
                                toolbarItem.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                }
                case LIKING: {
                    TextView itemCount = (TextView)toolbar.findViewById(R.id.toolbar_favorite_count);
                    if (itemCount != null) {
                        if (mRecord.getLikeCount() > 0) {
                            itemCount.setText(String.valueOf(mRecord.getLikeCount()));
                            itemCount.setVisibility(View.VISIBLE);
                        } else {
                            itemCount.setVisibility(View.GONE);
                        }
                    }

                    // Same pairing as for favorites, but keyed on isLiked, with thumb icons when
                    // the first source application is NetworkType.facebook and heart icons
                    // otherwise.
                    if (mRecord.isLiked()) {
                        toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_favorite);
                        if (toolbarItem != null) {
                            toolbarItem.setVisibility(View.GONE);
                        }
                        toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_unfavorite);
                        if (toolbarItem != null) {
                            if (canLikeRecord()) {

                                if (mRecord.getSourceApplication() != null && !mRecord.getSourceApplication().isEmpty() && mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.facebook)
                                {
                                    toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_thumb_active_selector);
                                } else if (openGraphLike) {
                                    toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_plus_active_selector);
                                } else {
                                    toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_active_selector);
                                }
                                toolbarItem.setVisibility(View.VISIBLE);
                            } else {
                                toolbarItem.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_unfavorite);
                        if (toolbarItem != null) {
                            toolbarItem.setVisibility(View.GONE);
                        }
                        toolbarItem = (ImageButton) toolbar.findViewById(R.id.toolbar_favorite);
                        if (toolbarItem != null) {
                            if (canLikeRecord()) {
                                if (mRecord.getSourceApplication() != null && !mRecord.getSourceApplication().isEmpty() && mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.facebook)
                                {
                                    toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_thumb_selector);
                                } else if (openGraphLike) {
                                    toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_plus_selector);
                                } else {
                                    toolbarItem.setImageResource(R.drawable.detail_toolbar_icon_heart_selector);
                                }
                                toolbarItem.setVisibility(View.VISIBLE);
                            } else {
                                toolbarItem.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                }
                case UNKNOWN:
                    if (Constant.DEBUG_MODE) {
                        Log.d(TAG, "Unknown Command type: " + cmd);
                    }
                    break;
                default:
                    break;

            }
            // Resetting toolbarItem to null keeps a command whose button was not found from
            // rewiring the previous command's button.
            if (toolbarItem != null) {
                showToolbar = true;
                toolbarItem.setOnClickListener(onclick);
                toolbarItem = null;
            }
        }

    }

    // Handles the toolbar buttons
    private View.OnClickListener clickListener = new View.OnClickListener() {

        // Handles the comment, share, forward and favorite buttons. Every click first forces the
        // parent to ACTIVE, which stops guarded auto-advance at animation end and clears the
        // first-selection fade. Comments need an SSItemFlipFragment parent. Share dismisses the
        // keyguard through the lock parent before sharing. Favorite and unfavorite call
        // performLike with unliking allowed.
        @Override
        public void onClick(View v) {
            if (mRootView != null && mRecord != null) {
                DebugLog(TAG, "clickListener triggered on view: " + v.getId());
                setLockModeStateInternal(LockScreenInterface.LockModeState.LOCK_MODE_ACTIVE);

                if ( v.getId() == R.id.comments_link ) {
                    if (getParentFragment() != null && getParentFragment() instanceof SSItemFlipFragment) {
                        ((SSItemFlipFragment)getParentFragment()).showCommentsFragment();
                    }

                } else
                if ( v.getId() == R.id.toolbar_share ) {
                    try {
                        if (getParentFragment() != null && getParentFragment() instanceof LockScreenInterface) {
                            ((LockScreenInterface)getParentFragment()).dismissKeyguard();
                        }
                        UpdateFunctionsUtilities.shareUpdate(getActivity(), mRecord);
                    } catch (Exception ie) {
                        Log.e(TAG, "Share", ie);
                    }

                } else
                if ( v.getId() == R.id.toolbar_forward ) {

                    // Forward result callback; on failure an OK dialog shows the error message.
                    UpdateFunctionsUtilities.UpdateFunctionsCallback callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {

                        @Override
                        public void execute(Boolean success, Response.SocialScopeError error) {
                            if (Constant.DEBUG_MODE) {
                                Log.d(TAG, "onPostExecute forward failed");
                            }
                            if (!success) {
                                Dialog d = NotificationUtilities.createOkDialog(getActivity(), error.getMessage(), null);
                                d.show();
                            }
                        }

                    };
                    try
                    {
                        // Senders on NetworkType.instagram, tumblr or reddit forward through the
                        // compose screen, which receives the record and the forward post type.
                        // Other networks dismiss the keyguard and forward directly. Exceptions
                        // from either path are logged.
                        if (mRecord.getSrcUser().getNetwork() == NetworkType.instagram || mRecord.getSrcUser().getNetwork() == NetworkType.tumblr || mRecord.getSrcUser().getNetwork() == NetworkType.reddit)
                        {
                            Intent intent = new Intent(getActivity(), PostUpdateActivity.class);
                            intent.putExtra("com.ss.post.reference.post", mRecord);
                            intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.forward.toString());

                            if ( getParentFragment() != null && getParentFragment() instanceof LockScreenInterface) {
                                ((LockScreenInterface)getParentFragment()).dismissAndLaunch(intent);
                            } else {
                                getActivity().startActivity(intent);
                            }
                        } else {
                            if (getParentFragment() != null && getParentFragment() instanceof LockScreenInterface) {
                                ((LockScreenInterface)getParentFragment()).dismissKeyguard();
                            }
                            UpdateFunctionsUtilities.forwardUpdate(getActivity(), mRecord, callback);
                        }

                    } catch (Exception ie)
                    {
                        Log.e(TAG, "Forward", ie);
                    }

                } else
                if (v.getId() == R.id.toolbar_unfavorite || v.getId() == R.id.toolbar_favorite) {
                    performLike(true);

                }
            }

        }

    };

    /**
     * Offers two choices. The first opens the compose screen as a forward of this record; the
     * second dismisses the keyguard and hands the record to the share utility. Like clickListener,
     * it forces lock state ACTIVE before showing the dialog.
     */
    private View.OnClickListener ShareListener = new View.OnClickListener() {
        // The option labels are read from the application context when the fragment object is
        // created, so that context must already be available at construction.
        private final String[] options = {CalbeVoApplication.getContext().getString(R.string.menu_share_networks),
                        CalbeVoApplication.getContext().getString(R.string.menu_share_apps)};

        @Override
        public void onClick(View v)
        {
            // Reacts only to the share button, which is the one view setupToolBar attaches this
            // listener to.
            if (v.getId() == R.id.toolbar_share)
            {
                setLockModeStateInternal(LockScreenInterface.LockModeState.LOCK_MODE_ACTIVE);

                Dialog d = NotificationUtilities.createListChoiceDialog(getActivity(), null, options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)
                        {
                            Intent intent = new Intent(getActivity(), PostUpdateActivity.class);
                            intent.putExtra("com.ss.post.reference.post", mRecord);
                            intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.forward.toString());

                            if ( getParentFragment() != null && getParentFragment() instanceof LockScreenInterface) {
                                ((LockScreenInterface)getParentFragment()).dismissAndLaunch(intent);
                            } else {
                                getActivity().startActivity(intent);
                            }
                        } else if (which == 1) {
                            try {
                                if (getParentFragment() != null && getParentFragment() instanceof LockScreenInterface) {
                                    ((LockScreenInterface)getParentFragment()).dismissKeyguard();
                                }
                                UpdateFunctionsUtilities.shareUpdate(getActivity(), mRecord);
                            } catch (Exception ie) {
                                Log.e(TAG, "Share", ie);
                            }
                        }
                    }
                });

                d.show();

            }

        }
    };

}
