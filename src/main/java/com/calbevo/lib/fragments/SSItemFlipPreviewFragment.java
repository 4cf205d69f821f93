/*
 * Shows one update record as a full-screen preview card: preview image, topic, HTML summary,
 * sender photo and name, link buttons, a media play icon and an action toolbar built from the
 * record's command list. onCreateView binds these views from mRecord, attaches two gesture
 * listeners and builds the toolbar. onLoaded later resizes the image to screen width and reruns
 * setupMedia, because the play icon needs a loaded image. Clicks and gestures go through the
 * parent fragment when it implements CardFlipInterface or LockScreenInterface, so launches can
 * dismiss the lock screen first. Likes change mRecord at once, call the update utilities, and on
 * success write the record to mContentURI and notify observers.
 */
package com.calbevo.lib.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.image.urlimage.SpinnerURLImageView;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.interfaces.CardFlipInterface;
import com.calbevo.lib.interfaces.LockScreenInterface;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.store.DataStoreProvider;
import com.calbevo.lib.util.HtmlUtils;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.ViglinkLinkify;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.LinkExtension;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

public class SSItemFlipPreviewFragment extends Fragment implements SpinnerURLImageView.ImageLoadListener {
	/**
	 * Log tag for every message here; it holds BaseSSItemPagerFragment's simple name, so logs
	 * appear under that class name.
	 */
	private static String TAG = BaseSSItemPagerFragment.class.getSimpleName();
		
	/**
	 * Record being shown. While it is null, onCreateView binds no content, setupToolBar returns
	 * early and the click handlers do nothing. Only the one-argument constructor sets it, so a
	 * fragment recreated through the no-argument constructor shows an empty card.
	 */
	protected UpdateRecord mRecord = null;
	/**
	 * Content URI that favorite_like_callback writes the changed record to and then notifies
	 * observers on.
	 */
	protected Uri mContentURI = DataStoreDefinition.Items.CONTENT_URI;
	/**
	 * Gesture listener on main_content; the next field is a second instance placed on the root
	 * view, so taps outside the content are handled too.
	 */
	protected ItemGestureListener mItemListener = null;
	protected ItemGestureListener mEmptySpaceListener = null;
	/**
	 * Created when the fragment is constructed; onLoaded uses it to defer setupMedia to a later
	 * message.
	 */
	private Handler mHandler = new Handler();
	
	protected View mRootView = null;
	protected SpinnerURLImageView mMainPreviewImageView = null;
	protected URLImageView mProfileImageView = null;
	protected View mPreviewOverlay = null;
	/**
	 * Attachment link found in onCreateView. setupReferenceUrl compares against it, so it must be
	 * set before setupReferenceUrl runs; onDestroyView resets it so the next view recomputes it.
	 */
	protected String mWebButtonUrl = null;
	
	/**
	 * Default toolbar handler, chosen by view id: comments flips the card, share shares at once,
	 * forward reposts, and either favorite button calls performLike(true), so a tap can also undo
	 * a like.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// onDestroyView nulls mRootView, so a click arriving with no bound view or record is
			// ignored.
			if (mRootView == null || mRecord == null)
				return;
			
			if (v.getId() == R.id.comments_link) {
				// The flip happens only when the parent fragment implements CardFlipInterface;
				// with any other parent the comments button does nothing.
				if(getParentFragment()!=null && getParentFragment() instanceof CardFlipInterface) 
					((CardFlipInterface)getParentFragment()).onCardFlip();
			}
			else if (v.getId() == R.id.toolbar_share)
			{
				try 
				{
					// When the parent manages a lock screen it is dismissed before the share
					// starts; any exception while sharing is logged and dropped.
					if(getParentFragment()!=null && getParentFragment() instanceof LockScreenInterface)
						((LockScreenInterface)getParentFragment()).dismissKeyguard();
					
					UpdateFunctionsUtilities.shareUpdate(getActivity(), mRecord);
				}
				catch (Exception ie) {
					Log.e(TAG, "Share", ie);
				}
			}
			else if (v.getId() == R.id.toolbar_forward)
			{
				// Shows a dialog with the error's message only when the forward fails; the debug
				// log line is written for every result, success or not.
				UpdateFunctionsUtilities.UpdateFunctionsCallback callback = 
						new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
							@Override
							public void execute(
									Boolean success,
									com.calbevo.lib.web.request.Response.SocialScopeError error) {
								if (Constant.DEBUG_MODE)
									Log.d(TAG, "onPostExecute forward failed");
								
								if (!success)
								{
									Dialog d = NotificationUtilities.createOkDialog(getActivity(), 
											error.getMessage(), null);
									d.show();
								}
							}
				};
				
				try 
				{
					// These networks are forwarded through the post editor instead of directly
					if (mRecord.getSrcUser().getNetwork() == NetworkType.instagram ||
							mRecord.getSrcUser().getNetwork() == NetworkType.tumblr ||
							mRecord.getSrcUser().getNetwork() == NetworkType.reddit)
					{
						// The post editor receives the record and the forward post type as extras;
						// under a lock-screen parent it is launched through dismissAndLaunch,
						// otherwise with startActivity.
						Intent intent = new Intent(getActivity(), PostUpdateActivity.class);							
						intent.putExtra("com.ss.post.reference.post", mRecord);
						intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.forward.toString());

						if (getParentFragment()!=null && getParentFragment() instanceof LockScreenInterface) 
							((LockScreenInterface)getParentFragment()).dismissAndLaunch(intent);
						else
							startActivity(intent);
					}
					else 
					{
						// All other networks are forwarded directly by forwardUpdate, which
						// reports back through the callback above.
						if (getParentFragment()!=null && getParentFragment() instanceof LockScreenInterface) 
							((LockScreenInterface)getParentFragment()).dismissKeyguard();	
						
						UpdateFunctionsUtilities.forwardUpdate(getActivity(), mRecord, callback);
					}
				}
				catch (Exception ie) {
					Log.e(TAG, "Forward", ie);
				}
			} else if (v.getId() == R.id.toolbar_unfavorite || v.getId() == R.id.toolbar_favorite) {
				// allowUnlike is true here, so a favorited record becomes unfavorited; the
				// long-press path calls performLike() and can only like.
				performLike(true);
			}
		}
	};
	
	/**
	 * Share handler that setupToolBar uses in place of clickListener for some share commands: it
	 * opens a two-item choice dialog instead of sharing at once.
	 */
	private View.OnClickListener ShareListener = new View.OnClickListener() {
		// Labels are read from the application context when this fragment instance is constructed;
		// their order must match the which indexes checked below.
		private final String[] options = new String[]{
				CalbeVoApplication.getContext().getString(R.string.menu_share_networks),
				CalbeVoApplication.getContext().getString(R.string.menu_share_apps)
		};
		
		@Override
		public void onClick(View v)
		{
			// Only the toolbar_share button reacts; clicks from any other view are ignored.
			if (v.getId() == R.id.toolbar_share)
			{				
				Dialog d = NotificationUtilities.createListChoiceDialog(getActivity(), null, options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the networks entry: it opens the post editor as a forward.
						// Index 1 is the apps entry: it dismisses the keyguard and calls
						// shareUpdate.
						if (which == 0)
						{
							Intent intent = new Intent(getActivity(), PostUpdateActivity.class);							
							intent.putExtra("com.ss.post.reference.post", mRecord);
							intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.forward.toString());

							if (getParentFragment()!=null && getParentFragment() instanceof LockScreenInterface) 
								((LockScreenInterface)getParentFragment()).dismissAndLaunch(intent);
							else
								startActivity(intent);
						} else if (which == 1) {
							try 
							{
								if(getParentFragment()!=null && getParentFragment() instanceof LockScreenInterface)
									((LockScreenInterface)getParentFragment()).dismissKeyguard();
								
								UpdateFunctionsUtilities.shareUpdate(getActivity(), mRecord);
							}
							catch (Exception ie) {
								Log.e(TAG, "Share", ie);
							}
						}
					}
				});
				
				d.show();
			}			
		}		
	};
	
	/**
	 * Leaves mRecord null; the view then has no content or toolbar but still gets its gesture
	 * listeners.
	 */
	public SSItemFlipPreviewFragment() {
	}
	
	public SSItemFlipPreviewFragment(UpdateRecord record) {
		this.mRecord = record;
	}
	
	/**
	 * Writes a debug log line only when Constant.DEBUG_MODE is on.
	 */
	protected void DebugLog(String tag, String msg) 
	{
		if (Constant.DEBUG_MODE)
			Log.d(tag, msg);		
	}
	
	/**
	 * Binds views in a fixed order: image, topic, summary, profile photo, sender name, attachment
	 * button, media, reference link. The listeners and toolbar are set up even when mRecord is
	 * null. Each looked-up view except the toolbar is null-checked, so layouts may leave out those
	 * views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mRootView = (ViewGroup) inflater.inflate(R.layout.fullscreen_item_layout_top, container, false);
		
		if (mRecord != null)
		{
			mPreviewOverlay = mRootView.findViewById(R.id.gradient_overlay);
			// A null preview picture hides the image, so onLoaded never runs and the play icon
			// stays hidden.
			AttachmentExtension.PhotoInfo picInfo = mRecord.getForcedPreviewPicture();
			
			mMainPreviewImageView = (SpinnerURLImageView)mRootView.findViewById(R.id.attachment_img1);
			
			if (mMainPreviewImageView != null)
			{
				if(picInfo != null) 
				{						
					// The image URL is built with the stream resize type. The load listener is
					// registered before the request starts, and setUrlDrawable's return value does
					// not change anything here.
					String built_url = (String) Utilities.buildImageDownloadUri(picInfo.url, 
							Utilities.ResizeType.stream);
					
					mMainPreviewImageView.setVisibility(View.VISIBLE);
					mMainPreviewImageView.setOnLoadListener(this);
					
					if (!UrlImageViewHelper.setUrlDrawable(mMainPreviewImageView, built_url))
					{
					}					
				} else {
					mMainPreviewImageView.setVisibility(View.GONE);
				}
			}
			
			if(!TextUtils.isEmpty(mRecord.getPreviewTopic()))
			{
				TextView topicView = (TextView)mRootView.findViewById(R.id.topic);
				
				if (topicView != null)
				{
					topicView.setText(mRecord.getPreviewTopic());
					topicView.setVisibility(View.VISIBLE);
				}
			}
			
			String status_text = mRecord.getPreviewStatus();
			
	    	DebugLog(TAG, "Setting summary: " + status_text);
	    	
			// The summary is parsed as HTML into a spannable. If parsing throws, a fixed error
			// string is shown instead so the card still renders.
			if(!TextUtils.isEmpty(status_text)) 
			{
				TextView summaryView = (TextView)mRootView.findViewById(R.id.summary);
				
				if (summaryView != null)
				{
					try 
					{
						summaryView.setText(HtmlUtils.fromHtml(getActivity(), status_text), TextView.BufferType.SPANNABLE);
					} catch (Exception e) {
						summaryView.setText(getString(R.string.error_parsing_post_summary)); 
					}
					
					summaryView.setVisibility(View.VISIBLE);
				}
			}				
						
			// The display picture URL has https stripped, then gets a network-specific
			// profile-size URI before loading.
			String url = Utilities.stripHttps(mRecord.getSrcUser().getDisplayPicUrl());
			
			mProfileImageView = (URLImageView)mRootView.findViewById(R.id.contact_photo);
			
			if (mProfileImageView != null)
			{
				String built_url = (String) Utilities.buildProfileImageDownloadUri(mRecord.getSrcUser().getNetwork(), url, 
						Utilities.ResizeType.profile); 
				mProfileImageView.setVisibility(View.VISIBLE);
				if (!UrlImageViewHelper.setUrlDrawable(mProfileImageView, built_url, 1))
				{
				}
			}
			
			if(!TextUtils.isEmpty(mRecord.getSrcUser().getDisplayName())) 
			{
				TextView senderNameView = (TextView)mRootView.findViewById(R.id.sender_name);
				
				if (senderNameView != null)
				{
					senderNameView.setText(mRecord.getSrcUser().getDisplayName());
					senderNameView.setVisibility(View.VISIBLE);
					// Raises the name above overlapping siblings in its parent so the photo or
					// overlay does not cover it.
					senderNameView.bringToFront();
				}
			}
			
			if (mRecord.getAttachment() != null)
			{
				Button href = (Button)mRootView.findViewById(R.id.attachment_href);
			
				if (href != null)
				{					
					// The attachment's own URL wins; extensions are scanned only when it is empty.
					// Each LinkExtension overwrites the previous one, so with link extensions a
					// then b the button opens b.
					if (!TextUtils.isEmpty(mRecord.getAttachment().getUrl()))
						mWebButtonUrl = mRecord.getAttachment().getUrl();
					
					if (TextUtils.isEmpty(mWebButtonUrl) && mRecord.getAttachment().getExtenstions() != null) {
						for(AttachmentExtension ext : mRecord.getAttachment().getExtenstions()) {
							if (ext instanceof LinkExtension)
								mWebButtonUrl = ext.getUrl();
						}
					}
					
					// The button is wired and shown only when some URL was found; otherwise it
					// keeps the layout's default visibility.
					if (!TextUtils.isEmpty(mWebButtonUrl)) {
						href.setOnClickListener(new View.OnClickListener() {
					    	    @Override
					    	    public void onClick(View v) {  
					    	    	try 
					    	    	{	
					    	    		// Opens the link helper's rewritten form of the URL. Under
					    	    		// a lock-screen parent it goes through dismissAndLaunch,
					    	    		// and any launch or parse exception is logged with the
					    	    		// URL.
					    	    		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					    	    			    Uri.parse(ViglinkLinkify.getVigLinkURL(mWebButtonUrl)));
										if (getParentFragment()!=null && getParentFragment() instanceof LockScreenInterface)
											((LockScreenInterface)getParentFragment()).dismissAndLaunch(browserIntent);
										else
											startActivity(browserIntent);
					    	    	} catch (Exception e) {
					    	    		Log.e(TAG, mWebButtonUrl, e);
					    	    	}
					    	    }
					    	});
						
						href.setVisibility(View.VISIBLE);
					}
				}
			}
			
			// setupReferenceUrl must run after the attachment block because it reads mWebButtonUrl
			// and may hide attachment_href. setupMedia here usually finds the image not yet
			// loaded; onLoaded calls it again.
			setupMedia();
			setupReferenceUrl();
		}

		// Created even without a record, so taps still toggle lock mode, and a long press reaches
		// performLike, which returns at once when there is no record.
		mItemListener = new ItemGestureListener(getActivity());
		mEmptySpaceListener = new ItemGestureListener(getActivity());
		
		View mainContent = mRootView.findViewById(R.id.main_content);
		
		if (mainContent != null)
			mainContent.setOnTouchListener(mItemListener);

		// onTouch returns true except for ScrollView, so the root listener gets touches that inner
		// views leave unconsumed.
		mRootView.setOnTouchListener(mEmptySpaceListener);
		
		// Runs last so the toolbar reflects the record after all content is bound.
		setupToolBar();
		
		return mRootView;
	}
	
    @Override
    public void onDestroyView()
    {
    	// Clears the root touch listener, unbinds drawables in the tree and drops both gesture
    	// listeners.
    	if (mRootView != null) 
    	{
    		mRootView.setOnTouchListener(null);
    		Utilities.unbindDrawables(mRootView);
    		mItemListener = null;
    		mEmptySpaceListener = null;
    	}    		
    	if (mMainPreviewImageView != null)
    	{
    		// Detaching the load listener stops onLoaded from resizing views of a destroyed
    		// hierarchy.
    		mMainPreviewImageView.setOnLoadListener(null);
    		mMainPreviewImageView.removeCallbacks(null);
    	}
    	if (mProfileImageView != null)
    	{
    		mProfileImageView.removeCallbacks(null);
    	}
    	// Drops every view reference so the fragment does not keep the old hierarchy, and resets
    	// the link so the next onCreateView computes it afresh.
    	mPreviewOverlay = null;
    	mRootView = null;
    	mMainPreviewImageView = null;
    	mProfileImageView = null;
    	mWebButtonUrl = null;
    	
        super.onDestroyView();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    /**
     * onSelected, onVisible and onDeselected do nothing here; subclasses can override them.
     */
    public void onSelected() {
    	
    }
    
    public void onVisible() {
    	
    }
    
    public void onDeselected() {
    	
    }
    
    /**
     * Scales the image to the display width while keeping its aspect ratio. Example: a
     * 1080-pixel-wide display and a 600x400 image give new_height = round(1080 * 400/600) = 720.
     */
    @Override 
    public void onLoaded(int width, int height) {
    	DisplayMetrics m = getActivity().getResources().getDisplayMetrics();
    	int display_width = m.widthPixels;
    	int display_height = m.heightPixels;
    	    	    	
    	int new_width = display_width;
    	int new_height = Math.round(new_width*((float)height/(float)width));
    	   	
    	// Layout params are edited in place, and each only when it differs from the view's current
    	// size.
    	if (mMainPreviewImageView.getWidth() != new_width)
    		mMainPreviewImageView.getLayoutParams().width = new_width;
    	
    	if (mMainPreviewImageView.getHeight() != new_height)
    		mMainPreviewImageView.getLayoutParams().height = new_height;
    	
    	// The gradient overlay takes the same size as the image and only becomes visible once an
    	// image has loaded.
    	if (mPreviewOverlay != null)
    	{
    		mPreviewOverlay.getLayoutParams().height = new_height;
    		mPreviewOverlay.getLayoutParams().width = new_width;    		
    		mPreviewOverlay.setVisibility(View.VISIBLE);
    	}
    	
    	// setupMedia checks isLoaded(), so it is posted to run after this callback returns instead
    	// of running inline.
    	mHandler.post(new Runnable() {
			@Override
			public void run() {		
    			setupMedia();
			}			
		});
    }
	
    /**
     * A failed load leaves the views unchanged, and the play icon stays hidden because setupMedia
     * is not rerun.
     */
    @Override 
    public void onLoadFailed() {
    	
    }
    
    /**
     * False when the parent fragment does not implement LockScreenInterface.
     */
    protected boolean isLockMode()
    {
    	if (getParentFragment()!=null && getParentFragment() instanceof LockScreenInterface) 
			return ((LockScreenInterface)getParentFragment()).isLockModeEnabled();
    	else
    		return false;
    }
    
	/**
	 * True only with a user profile and either an account on the network of the record's first
	 * source application, or a facebook account with the opengraph like preference on (default
	 * true). Example: no account on the record's network, a facebook account, preference unset
	 * gives true. No profile or no record gives false.
	 */
	protected boolean canLikeRecord()
	{
		if (mRecord != null)
		{
			boolean perform_callback = false;
			
			if (SocialScopePreferences.getInstance().getUserProfile() != null) {
				boolean has_network_account = (mRecord.getSourceApplication() != null) && !mRecord.getSourceApplication().isEmpty() && !SocialScopePreferences.getInstance().
					    getUserProfile().getAccounts(mRecord.getSourceApplication().get(0).getNetwork()).isEmpty();
				
				perform_callback = has_network_account;

				boolean has_og_account = SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true);
				if (SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.facebook).isEmpty())
					has_og_account = false;

				perform_callback = perform_callback || has_og_account;
			}
			
			return perform_callback;
		}
		
		return false;
	}

	/**
	 * Applies only to audio or video media. The play icon and the image click are set up only once
	 * the image has loaded; before that the icon is hidden.
	 */
	protected void setupMedia()
	{
		if (mRecord != null && mRecord.getPreviewMedia() != null && mRootView != null) {
			// The URL and type are captured when setup runs; the click listener uses these copies,
			// not later record values.
			final String mediaUrl = mRecord.getPreviewMedia();
			final String mediaType = mRecord.getPreviewMediaType();
			
			if (TextUtils.equals(mediaType, "audio") || TextUtils.equals(mediaType, "video")) {
				View playIcon = mRootView.findViewById(R.id.play_icon);
				
				if (playIcon != null)
				{
					if (mMainPreviewImageView != null && mMainPreviewImageView.isLoaded())
					{
						View.OnClickListener playVideo = new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								if (mediaUrl != null && getActivity() != null) 
								{
									Uri uri = Uri.parse(mediaUrl);
							    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							    	
							    	List<ResolveInfo> matches = getActivity().getPackageManager()
							    				.queryIntentActivities(intent, 0);
							    	
									// The media is launched only if some activity can handle its
									// URI; otherwise a not-supported dialog is shown. Exceptions
									// from the launch are logged.
									if(!matches.isEmpty()){
							    		try 
							    		{		
											if(getParentFragment()!=null && getParentFragment() instanceof LockScreenInterface) 
												((LockScreenInterface)getParentFragment()).dismissAndLaunch(intent);
							    			else
							    				startActivity(intent);
							    		} catch (Exception e) {
							    			Log.e(TAG, "Media launch", e);
							    		}							 
							    	} else {
							    		NotificationUtilities.createOkDialog(getActivity(), R.string.err_video_not_supported, null).show();
							    	}
								}
							}
							
						};
						
						playIcon.setVisibility(View.VISIBLE);
						// The click listener goes on the image itself, not on the play icon.
						mRootView.findViewById(R.id.attachment_img1).setOnClickListener(playVideo);
					} else {
						playIcon.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Needs a non-empty reference URL and a bound view; it must run after mWebButtonUrl is set.
	 */
	protected void setupReferenceUrl()
	{
		if (mRootView == null || mRecord == null || TextUtils.isEmpty(mRecord.getReferenceUrl()))
			return;
		
		Button full_view = (Button)mRootView.findViewById(R.id.original_post);
		boolean disable = false;
		
		// The original post button is hidden when it points to the same page as the attachment link,
		// treating hosts that differ only by a "www." prefix as equal
		if (mWebButtonUrl != null)
		{
			if (TextUtils.equals(mRecord.getReferenceUrl(), mWebButtonUrl))
				disable = true;
			else {
				Uri btn_uri = Uri.parse(mRecord.getReferenceUrl());
				Uri web_btn_uri = Uri.parse(mWebButtonUrl);
				boolean host_cmp = false;
				
				if (!TextUtils.equals(btn_uri.getHost(),web_btn_uri.getHost()) && btn_uri.getHost() != null && web_btn_uri.getHost() != null)
				{
					if (btn_uri.getHost().startsWith("www.") && !web_btn_uri.getHost().startsWith("www."))
					{
						if (TextUtils.equals(btn_uri.getHost(), "www." + web_btn_uri.getHost()))
							host_cmp = true;
					} else if (web_btn_uri.getHost().startsWith("www.") && !btn_uri.getHost().startsWith("www.")) {
						if (TextUtils.equals(web_btn_uri.getHost(), "www." + btn_uri.getHost()))
							host_cmp = true;
					}
					
					if (host_cmp && TextUtils.equals(btn_uri.getPath(), web_btn_uri.getPath()) && TextUtils.equals(btn_uri.getQuery(), web_btn_uri.getQuery()))
						disable = true;
				}
			}			
		}
				
		// Shown only when the button exists, it is not a repeat of the attachment link and the
		// originator is not on instagram. Showing it hides attachment_href, so at most one of the
		// two link buttons is visible.
		if (full_view != null && !disable && mRecord.getOriginator().getNetwork() != NetworkType.instagram)
		{
			full_view.setOnClickListener(new View.OnClickListener() {
	    	    @Override
	    	    public void onClick(View v) {
	    	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                			Uri.parse(ViglinkLinkify.getVigLinkURL(mRecord.getReferenceUrl())));
					if (getParentFragment()!=null && getParentFragment() instanceof LockScreenInterface)
						((LockScreenInterface)getParentFragment()).dismissAndLaunch(browserIntent);
					else
						startActivity(browserIntent);
	    	    	    	    	    	
	    	    }
	    	});
			
			full_view.setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.attachment_href).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Turns each command string into toolbar buttons and their listeners. It also runs again after
	 * a like, so it sets the favorite and unfavorite buttons' visibility both ways each time.
	 * Counts appear only when above zero.
	 */
	protected void setupToolBar() 
	{
		if (mRootView == null || mRecord == null || mRecord.getCommands() == null || mRecord.getCommands().isEmpty()) 
			return;
		
		ViewGroup toolbar = (ViewGroup)mRootView.findViewById(R.id.toolbar);
		ImageButton btn = null;
		TextView txt = null;
		boolean showToolbar = false;
		boolean use_og_collection = SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.opengraph.like", true);
		
		for(String cmd : mRecord.getCommands()) 
		{
			// Each command starts with clickListener as its handler; share cases may switch it to
			// ShareListener.
			CommandType type = CommandType.fromName(cmd);
			View.OnClickListener onclick = clickListener;

			switch(type) 
			{
				case COMMENT:
				case COMMENTING:
					txt = (TextView)toolbar.findViewById(R.id.toolbar_comments_count);
					 
					if (txt != null) 
					{
						if (mRecord.getCommentCount() > 0)
						{
							txt.setText(String.valueOf(mRecord.getCommentCount()));
							txt.setVisibility(View.VISIBLE);
						}
						else
							txt.setVisibility(View.GONE);
					}
					
					btn = (ImageButton)toolbar.findViewById(R.id.comments_link);
					
					if (btn != null)
						btn.setVisibility(View.VISIBLE);
		
					break;
					
				case FORWARD:
				case EXTERNAL_SHARING:
				case REPOSTING:
					txt = (TextView)toolbar.findViewById(R.id.toolbar_forward_count);
					
					if (txt != null)
					{
						if (mRecord.getForwardedCount() > 0)
						{
							txt.setText(String.valueOf(mRecord.getForwardedCount()));
							txt.setVisibility(View.VISIBLE);
						}
						else
							txt.setVisibility(View.GONE);
					}
					
					btn = (ImageButton)toolbar.findViewById(R.id.toolbar_forward);
					
					if (btn != null)
						btn.setVisibility(View.VISIBLE);
		
					break;
					
				// Link sharing always uses the choice dialog.
				case EXTERNAL_LINK_SHARING:
					btn = (ImageButton)toolbar.findViewById(R.id.toolbar_share);
					btn.setVisibility(View.VISIBLE);
					onclick = ShareListener;
					
					break;
					
				case SHARING:
		
					btn = (ImageButton)toolbar.findViewById(R.id.toolbar_share);
					btn.setVisibility(View.VISIBLE);
					
					// A facebook record without preview media, or a foursq record, keeps
					// clickListener and shares at once. Any other network gets the choice dialog.
					// Reads the first source application without checking that the list is
					// non-empty.
					if ((mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.facebook && TextUtils.isEmpty(mRecord.getPreviewMedia())) ||
							mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.foursq) {}
					else
						onclick = ShareListener;
						
					break;
					
				case FAVORITING:
				case FAVORITE:
					txt = (TextView)toolbar.findViewById(R.id.toolbar_favorite_count);
					
					if (txt != null)
					{
						if (mRecord.getLikeCount() > 0)
						{
							txt.setText(String.valueOf(mRecord.getLikeCount()));
							txt.setVisibility(View.VISIBLE);
						}
						else
							txt.setVisibility(View.GONE);
					}
					
					// isFavorite decides which button of the pair is shown, and the other is
					// hidden. When canLikeRecord is false the chosen button is hidden too.
					if (mRecord.isFavorite())
					{
						btn = (ImageButton)toolbar.findViewById(R.id.toolbar_favorite);
						
						if (btn != null)
							btn.setVisibility(View.GONE);
						
						btn = (ImageButton)toolbar.findViewById(R.id.toolbar_unfavorite);
			
						if (btn != null)
						{
							if (!canLikeRecord())
							{
								btn.setVisibility(View.GONE);
							} else {
								if (use_og_collection)
								{
									btn.setImageResource(R.drawable.ic_detail_toolbar_star_active);
								} else {
									btn.setImageResource(R.drawable.ic_detail_toolbar_star_active);
								}																	
								
								btn.setVisibility(View.VISIBLE);
								onclick = clickListener;
							}
						}
					} else {
						btn = (ImageButton)toolbar.findViewById(R.id.toolbar_unfavorite);
						
						if (btn != null)
							btn.setVisibility(View.GONE);
						
						btn = (ImageButton)toolbar.findViewById(R.id.toolbar_favorite);
			
						if (btn != null)
						{
							if (!canLikeRecord())
							{
								btn.setVisibility(View.GONE);
							} else {
								if (use_og_collection)
								{
									btn.setImageResource(R.drawable.ic_detail_toolbar_star_default);
								} else {
									btn.setImageResource(R.drawable.ic_detail_toolbar_star_default);
								}															
								
								btn.setVisibility(View.VISIBLE);
								onclick = clickListener;
							}
						}
					}
					
					break;			
				case LIKING:
					txt = (TextView)toolbar.findViewById(R.id.toolbar_favorite_count);
					
					if (txt != null)
					{
						if (mRecord.getLikeCount() > 0)
						{
							txt.setText(String.valueOf(mRecord.getLikeCount()));
							txt.setVisibility(View.VISIBLE);
						}
						else
							txt.setVisibility(View.GONE);
					}
					
					// Same pair logic as favoriting but keyed on isLiked. A facebook first source
					// application gets thumb icons; every other network gets heart icons.
					if (mRecord.isLiked())
					{
						btn = (ImageButton)toolbar.findViewById(R.id.toolbar_favorite);
						
						if (btn != null)
							btn.setVisibility(View.GONE);
						
						btn = (ImageButton)toolbar.findViewById(R.id.toolbar_unfavorite);
			
						if (btn != null)
						{
							if (!canLikeRecord())
							{
								btn.setVisibility(View.GONE);
							} else {
								if (mRecord.getSourceApplication() != null && !mRecord.getSourceApplication().isEmpty() && mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.facebook)
								{
									btn.setImageResource(R.drawable.ic_detail_toolbar_thumb_active);
								} else {
									if (use_og_collection)
									{
										btn.setImageResource(R.drawable.ic_detail_toolbar_heart_active);
									} else {
										btn.setImageResource(R.drawable.ic_detail_toolbar_heart_active);
									}									
								}																	
								
								btn.setVisibility(View.VISIBLE);
								onclick = clickListener;
							}
						}
					} else {
						btn = (ImageButton)toolbar.findViewById(R.id.toolbar_unfavorite);
						
						if (btn != null)
							btn.setVisibility(View.GONE);
						
						btn = (ImageButton)toolbar.findViewById(R.id.toolbar_favorite);
			
						if (btn != null)
						{
							if (!canLikeRecord())
							{
								btn.setVisibility(View.GONE);
							} else {
								if (mRecord.getSourceApplication() != null && !mRecord.getSourceApplication().isEmpty() && mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.facebook)
								{
									btn.setImageResource(R.drawable.ic_detail_toolbar_thumb_default);
								} else {
									if (use_og_collection)
									{
										btn.setImageResource(R.drawable.ic_detail_toolbar_heart_default);
									} else {
										btn.setImageResource(R.drawable.ic_detail_toolbar_heart_default);
									}																		
								}															
								
								btn.setVisibility(View.VISIBLE);
								onclick = clickListener;
							}
						}
					}
					
					break;			
				case UNKNOWN:
					if(Constant.DEBUG_MODE) Log.d(TAG, "Unknown Command type: "+cmd);
					break;
			}
		
			// Each button found for a command gets its listener and marks the toolbar visible. btn
			// is cleared so the next command cannot rewire it.
			if (btn != null)
			{
				showToolbar = true;				
				btn.setOnClickListener(onclick);
				btn = null;
			}
		}
		
		if (showToolbar)
			toolbar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Long-press path: it can only like, never unlike.
	 */
	protected boolean performLike() {
		return performLike(false);
	}
	
	/**
	 * On success the changed record is written to mContentURI and observers are notified; database
	 * errors are logged. On failure nothing is done, so the change performLike already made stays
	 * on mRecord.
	 */
	UpdateFunctionsUtilities.UpdateFunctionsCallback favorite_like_callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
		 @Override
	        public void execute(Boolean success, Response.SocialScopeError error) {
				if (success && mRecord != null)
				{
					try {					
						DataStoreProvider.update(getActivity(), mContentURI, mRecord);
						getActivity().getContentResolver().notifyChange(mContentURI, null);
					} catch (Exception e){
						Log.e(TAG, "Favorite update", e);
					}
				}
	        }
	};
		
	/**
	 * Records that support LIKING use the like or unlike calls; the rest use favorite or
	 * unfavorite. Both branches check isFavorite(). Example: favorited, count 5, allowUnlike true
	 * gives unfavorited, count 4, then unLikeUpdate. With allowUnlike false a favorited record is
	 * left as is. Every path returns false.
	 */
	protected boolean performLike(boolean allowUnlike)
	{
		if (mRecord != null)
		{
			boolean toast = false;
			try 
			{		
				if (mRecord.supports(CommandType.LIKING))
				{
					if (mRecord.isFavorite())
					{
						if (allowUnlike)
						{
							mRecord.setFavorite(false);
							mRecord.setLikeCount(mRecord.getLikeCount()-1);
							toast = UpdateFunctionsUtilities.unLikeUpdate(getActivity(), mRecord, favorite_like_callback, false);
						}
					} else {
						mRecord.setFavorite(true);
						mRecord.setLikeCount(mRecord.getLikeCount()+1);
						toast = UpdateFunctionsUtilities.likeUpdate(getActivity(), mRecord, favorite_like_callback, false);
					}
				} else {
					if (mRecord.isFavorite())
					{
						if (allowUnlike)
						{
							mRecord.setFavorite(false);
							mRecord.setLikeCount(mRecord.getLikeCount()-1);
							toast = UpdateFunctionsUtilities.unFavoriteUpdate(getActivity(), mRecord, favorite_like_callback, false);
						}
					} else {
						mRecord.setFavorite(true);
						mRecord.setLikeCount(mRecord.getLikeCount()+1);
						toast = UpdateFunctionsUtilities.favoriteUpdate(getActivity(), mRecord, favorite_like_callback, false);
					}
				}
			} catch (Exception ie)  {
				Log.e(TAG, "FAVORITE", ie);
			}
	    	
			// The utility's return value decides whether the toolbar is rebuilt and a toast shown.
			// The toast text comes from isLiked(), not isFavorite().
			if (toast) 
			{
				setupToolBar();
						
				// Toasts only while an activity is attached and not finishing.
				if (getActivity() != null && !getActivity().isFinishing()) {
			        	if (!mRecord.isLiked())
			        		Toast.makeText(getActivity(), "Unliking...", Toast.LENGTH_LONG).show();
			        	else
			        		Toast.makeText(getActivity(), "Liking...", Toast.LENGTH_LONG).show();
				}			
			}
			
			return false;
		}
		
		return false;
	}
	
    /**
     * Combines a touch listener with gesture callbacks, and each instance feeds its own
     * GestureDetector from onTouch. Single-tap-confirmed and double tap toggle the parent's lock
     * mode, and a long press calls performLike.
     */
    private class ItemGestureListener
    		extends GestureDetector.SimpleOnGestureListener
    		implements View.OnTouchListener
    {
    	/**
    	 * Holds the most recently touched view weakly so the listener does not keep it alive.
    	 */
    	Reference<View> view = null;
	    GestureDetector mDetector;
	    
	    public ItemGestureListener(Context context)
	    {
	    	mDetector = new GestureDetector(context, this);
	    }
	    
	    @Override
	    public boolean onTouch(View v, MotionEvent event) 
	    {    		
	    	view = new WeakReference<View>(v);
	    	
	        if (mDetector != null)
	        {
	        	// Long press is re-enabled on every event before the detector sees it; tap-up,
	        	// fling and double tap turn it off until the next event.
	        	mDetector.setIsLongpressEnabled(true);
	        	mDetector.onTouchEvent(event);
	        }
	        
	        // Let scroll views keep handling their own scrolling
	        if (v instanceof ScrollView)
	        	return false;
	        
	        return true;
	    }
	    
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e)
	    {
	    	if (mDetector != null)
	        	mDetector.setIsLongpressEnabled(false);
			
			// Casts the parent to LockScreenInterface without the instanceof check the click
			// handlers use, so the parent must implement it.
			if(getActivity() != null) {
				((LockScreenInterface)getParentFragment()).toggleLockMode();
			}
					
			return true;    	
	    }
	    
	    @Override
	    public boolean onSingleTapUp(MotionEvent e)
	    {
	    	if (mDetector != null)
	        	mDetector.setIsLongpressEnabled(false);
			
	    	return true; 
	    }
	    
	    @Override
	    public void onLongPress(MotionEvent e)
	    {
			if(getActivity() != null) {
				performLike();
			}
	    }
	    
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY)
	    {	    	
	    	if (mDetector != null)
	        	mDetector.setIsLongpressEnabled(false);
			
			return true;   
	    }
	    
	    /**
	     * Returning true from onDown lets the detector keep delivering the rest of the gesture's
	     * callbacks.
	     */
	    @Override
	    public boolean onDown(MotionEvent e)
	    {
	        return true;
	    }
	    
	    @Override
	    public boolean onDoubleTap(MotionEvent e)
	    {
	    	if (mDetector != null)
	        	mDetector.setIsLongpressEnabled(false);
			
			if(getActivity() != null) {
				((LockScreenInterface)getParentFragment()).toggleLockMode();
			}
					
			return true;    
	    }
    }
}
