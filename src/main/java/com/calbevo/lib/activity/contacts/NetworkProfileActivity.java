/*
 * Shows one contact's social-network profile as a header above a ViewPager of tab fragments (info,
 * updates and, for some networks or profiles, photos), with a TabHost kept in step with the pager.
 * onCreate builds the contact from the launch URI or the intent extras. It may then start
 * UnifiedContactCheck, which searches the local store for the same person on other networks and
 * sets up the action-bar filter button. InfoFragment fetches the full NetworkProfile in InfoTask
 * and renders the friendship, action, stats, about and contact sections, then reports back through
 * LocalSpinnerCallback. That callback redraws the header, updates the info tab's arguments and may
 * add a photo tab. Background tasks register in a shared waiting list, so the header spinner runs
 * until the last one finishes.
 */
package com.calbevo.lib.activity.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.async.CreateFriendShipTask;
import com.calbevo.lib.activity.async.CreateMuteTask;
import com.calbevo.lib.activity.async.DestroyFriendShipTask;
import com.calbevo.lib.activity.async.SendInviteTask;
import com.calbevo.lib.activity.async.TwitterCreateBlockTask;
import com.calbevo.lib.activity.async.TwitterDestroyBlockTask;
import com.calbevo.lib.activity.async.TwitterReportSpamTask;
import com.calbevo.lib.activity.contacts.detail.TwitterUserFavoritesActivity;
import com.calbevo.lib.activity.contacts.detail.fragments.UserAlbumsFragment;
import com.calbevo.lib.activity.contacts.detail.fragments.WhatNewFragment;
import com.calbevo.lib.activity.detail.DetailViewActivity;
import com.calbevo.lib.activity.detail.PhotoImageFullScreen;
import com.calbevo.lib.activity.detail.ThreadViewActivity;
import com.calbevo.lib.activity.invite.InviteRecipient;
import com.calbevo.lib.activity.invite.SendInviteCallbackImpl;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.activity.widget.ContactHeader;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.DateAgoStringCalculator;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSAdContainer;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.SpinnerCallback;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.MuteVO;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.vo.item.AttachmentProperty;
import com.calbevo.lib.vo.item.ext.GeoExtension;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.vo.user.NetworkProfile;
import com.calbevo.lib.vo.user.UpdateUser;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Handles tab changes and gestures itself. The TabHost, pager and adapter are created only when a
 * contact was resolved in onCreate, so code that touches them assumes that path was taken.
 */
public class NetworkProfileActivity extends SocialScopeFragmentActivity
implements TabHost.OnTabChangeListener,GestureOverlayView.OnGesturePerformedListener
{
	/**
	 * Log tag for the private-message flow; InfoTask and UnifiedContactCheck declare their own
	 * TAG, which shadows this one inside them.
	 */
	private static final String TAG = NetworkProfileActivity.class.getSimpleName();
	
	/**
	 * Key for a serialized ContactRecord, shared by launch extras, saved state, fragment arguments
	 * and the intents that open other contacts' profiles.
	 */
	public static final String KEY_CONTACT = "com.scope.network.profile.contact";

	/**
	 * Extra holding the tab index to select once the profile has loaded; NetworkFilterListener
	 * fills it with the tab that was showing when another network profile was picked.
	 */
	public static final String KEY_SELECTED_TAB = "com.scope.network.profile.selected_tab"; 
	
	/**
	 * Key for a serialized NetworkProfile, used in launch extras, saved state and the info tab's
	 * arguments.
	 */
	private static final String KEY_PROFILE = "com.scope.network.profile.profile";

	/**
	 * Boolean extra; false skips the unified-contact lookup for user_type 1 contacts, and a
	 * missing value counts as true.
	 */
	public static final String KEY_SHOW_UNIFIED = "com.scope.network.profile.unified.display";
	
	/**
	 * Tab type ids run from 0 to 6. Only INFO_TAB, WHATSNEW_TAB and PHOTO_TAB have cases in
	 * createTabView, and getSocialTabSpec matches these ids against ScopeTabScope ids.
	 */
	public static final int INFO_TAB = 0;
	
	public static final int WHATSNEW_TAB = INFO_TAB + 1;
	
	public static final int PHOTO_TAB = WHATSNEW_TAB + 1;
	
	public static final int REPLIES_TAB = PHOTO_TAB + 1;
	
	public static final int FRIENDS_TAB = REPLIES_TAB + 1;
	
	public static final int TWITTER_LIST_TAB = FRIENDS_TAB + 1;
	
	public static final int WHOS_HERE = TWITTER_LIST_TAB + 1;
	
	/**
	 * Localized tab titles, reassigned on every onCreate. They also serve as TabHost tags, so
	 * InfoOnClickListener can switch to the updates tab by passing WHATSNEW_TAB_TITLE as a tag.
	 */
	protected static String INFO_TAB_TITLE;
	
	protected static String WHATSNEW_TAB_TITLE;
	
	protected static String PHOTO_TAB_TITLE;
	
	/**
	 * Loaded on the first setupDetailHeader call and then cached statically for every later
	 * instance.
	 */
	protected static Drawable transparent = null;
	
	/**
	 * Selector used as the info tab's indicator background, loaded once and shared by every
	 * instance.
	 */
	private static Drawable contact_bar_selector = null;
	
	/**
	 * Index of the tab whose indicator is painted white; onTabChanged turns it gray and whitens
	 * the new tab.
	 */
	private int previous_tab = INFO_TAB;
	
	/**
	 * Comes from the launch extras or from InfoFragment through updateProfile; it is also handed
	 * to ViewContactActivity when the unified entry is picked in the filter popup.
	 */
	private NetworkProfile mNetworkProfile = null;
	
	private ScopeTabHostPagerAdapter mTabsAdapter;
	
	public ViewPager mViewPager;
	
	private TabHost mTabHost = null;
	
	private TabWidget mTabWidget = null;
	
	/**
	 * Tab to select after the profile has loaded, -1 for none; infoRunnable applies it.
	 */
	private int mPreSelectedTab = -1;
	
	/**
	 * Main-thread handler created with the activity; spinner updates and the error dialog are
	 * posted through it.
	 */
	private Handler handler = new Handler();
	
	private ContactRecord mContact;
	
	private ContactHeader mContactHeader = null;
	
	/**
	 * Objects currently loading. The header spinner starts on each add and stops only when the
	 * list empties. It is locked on its own monitor because tasks call in from their callbacks.
	 */
	private List<Object> waiting_for = new ArrayList<Object>();
	
	/**
	 * Running unified lookup or null. It is set in onCreate and cleared by the task's
	 * onPostExecute, both under mUnifiedContactCheckTask_lock, so onDestroy can cancel it.
	 */
	private UnifiedContactCheck mUnifiedContactCheckTask = null;
	
	private final Object mUnifiedContactCheckTask_lock = new Object();
	
	/**
	 * Gestures read from a raw resource; the overlay listens only if they load.
	 */
	private GestureLibrary mGestureLibrary = null;
	
	/**
	 * Two-step exit state. True means a right swipe on tab 0 closes the screen. Any other
	 * recognized gesture, or a right swipe on another tab, sets it to false, after which a right
	 * swipe on tab 0 only re-arms it.
	 */
	private boolean wasZeroPositionOnce = true;
	
	/**
	 * Null when the layout has no ad holder; every lifecycle hook checks for that before
	 * forwarding.
	 */
	protected SSAdContainer mAdContainer = null;
	
	@Override
	public void onDestroy()
	{
		// Cancels without interrupting. The task checks isCancelled between queries, and once it
		// is cancelled its onPostExecute does not run.
		synchronized(mUnifiedContactCheckTask_lock)
		{
			if (null != mUnifiedContactCheckTask) mUnifiedContactCheckTask.cancel(false);
		}
		if (null != mAdContainer)
		{
			  mAdContainer.destroy();
			  mAdContainer = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Each lifecycle hook calls the superclass first and then forwards to the ad container, if
		// one was created.
		if (null != mAdContainer) mAdContainer.resume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if (null != mAdContainer) mAdContainer.start();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if (null != mAdContainer) mAdContainer.stop();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (null != mAdContainer) mAdContainer.pause();
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		// Titles must be set before setupTabSection, which uses them both as indicator labels and
		// as tab tags.
		INFO_TAB_TITLE = getString(R.string.lbl_info);
		
		WHATSNEW_TAB_TITLE = getString(R.string.lbl_updates);
		
		PHOTO_TAB_TITLE = getString(R.string.lbl_photos);
		
		setContentView(R.layout.contact_profile_view);
		
		// setup gestures
		this.mGestureLibrary = GestureLibraries.fromRawResource(this, R.raw.basic_gestures);
		
		GestureOverlayView gestureLayer = (GestureOverlayView) this.findViewById(R.id.gesture_overlay);
		
		// load returns false when the raw gestures cannot be read. In that case no listener is
		// attached and swipes are not handled.
		if (this.mGestureLibrary.load())
		{
			// Strokes are drawn transparent and without fading, so the overlay stays invisible
			// while it still recognizes gestures.
			gestureLayer.setGestureColor(Color.TRANSPARENT);
			
			gestureLayer.setUncertainGestureColor(Color.TRANSPARENT);
			
			gestureLayer.setFadeEnabled(false);
			
			gestureLayer.addOnGesturePerformedListener(this);
		}
		
		// create the ad container if the layout has a holder for it
		ViewGroup adHolder = (ViewGroup)this.findViewById(R.id.ad_container);
		// Created at most once. A layout without ad_container gets no ads, and every lifecycle
		// forward is then skipped.
		if ((null != adHolder) && (null == mAdContainer))
		{
			mAdContainer = new SSAdContainer(this,adHolder);
		}
		
		// setup the contact header
		this.mContactHeader = (ContactHeader) this.findViewById(R.id.header);
		this.mContactHeader.setShowChevron(false);
		this.mContactHeader.setUserPhotoSize(this.getResources().getDimensionPixelSize(R.dimen.user_image_size_large));
		
		// see if there is anything in the intent URI
		Uri data = this.getIntent().getData();
		// A data URI takes priority over extras. The contact is built from its query parameters,
		// and uid falls back to username when it is missing or empty.
		if (null != data)
		{
			this.mContact = new ContactRecord();
			this.mContact.fullname = data.getQueryParameter("name");
			this.mContact.username = data.getQueryParameter("username");
			this.mContact.uid = data.getQueryParameter("uid");
			if (TextUtils.isEmpty(this.mContact.uid)) this.mContact.uid = this.mContact.username;
			this.mContact.profileimage = data.getQueryParameter("photo");
			this.mContact.source_account = data.getQueryParameter("src_account");
			String net_id = data.getQueryParameter("network");
			try
			{
				// network is first parsed as a numeric id. parseInt throws on null or on a name,
				// and the catch then maps twitter, facebook and foursquare. Any other value leaves
				// _network at the record's default. Example: network=facebook throws
				// NumberFormatException and yields NetworkType.facebook.
				this.mContact._network = (byte)Integer.parseInt(net_id);
			}
			catch (Exception ie)
			{
				if ("twitter".equals(data.getQueryParameter("network")))
				{
					this.mContact._network = NetworkType.twitter;
				}
				else if ("facebook".equals(data.getQueryParameter("network")))
				{
					this.mContact._network = NetworkType.facebook;
				}
				else if ("foursquare".equals(data.getQueryParameter("network")))
				{
					this.mContact._network = NetworkType.foursq;
				}
			}
		}
		// look through the extras
		Bundle extras = this.getIntent().getExtras();
		// Extras supply the contact only when the URI did not.
		if ((null == this.mContact) && (null != extras) && (null != extras.getSerializable(KEY_CONTACT)))
		{
			this.mContact = (ContactRecord) extras.getSerializable(KEY_CONTACT);
		}
		
		// A profile passed in here reaches InfoFragment through the info tab's arguments, which
		// lets it skip its own fetch.
		if ((null == this.mNetworkProfile) && (null != extras) && (null != extras.getSerializable(KEY_PROFILE)))
		{
			this.mNetworkProfile = (NetworkProfile) extras.getSerializable(KEY_PROFILE);
		}
		
		// Read through getSerializable and cast to Integer, so the extra must hold an int value.
		if ((this.mPreSelectedTab == -1) && (null != extras) && (null != extras.getSerializable(KEY_SELECTED_TAB)))
		{
			this.mPreSelectedTab = (Integer) extras.getSerializable(KEY_SELECTED_TAB);
		}
		
		if (null != this.mContact)
		{
			// Only user_type 1 contacts get the unified lookup, and only when KEY_SHOW_UNIFIED is
			// absent or true.
			if (this.mContact.user_type == 1)
			{
				if ((null == extras) || extras.getBoolean(KEY_SHOW_UNIFIED, true))
				{
					synchronized (this.mUnifiedContactCheckTask_lock)
					{
						// Starts at most one lookup. The lock pairs with the cancel in onDestroy
						// and with the task clearing this field when it finishes.
						if (null == this.mUnifiedContactCheckTask)
						{
							// query to look for the unified graph id
							this.mUnifiedContactCheckTask = new UnifiedContactCheck(this, this.mContactHeader, new LocalSpinnerCallback());
							
							this.mUnifiedContactCheckTask.execute(this.mContact);
						}
					}
				}
			}
			
			// setup the detail header
			this.setupDetailHeader();
			
			// view pager
			this.setupTabSection();
			
			// TabHost keeps a single change listener, so this replaces any listener set while the
			// tabs were built; onTabChanged then keeps the pager in step itself.
			this.mTabHost.setOnTabChangedListener(this);
		}
		else
		{
			// error, nothing to view
			
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Dialog d = NotificationUtilities.createOkDialog(NetworkProfileActivity.this, R.string.error_opening_view, null);
					
					d.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// Cancelling a dialog also dismisses it, so back and outside taps
							// close the screen too and leave nothing empty on display.
							NetworkProfileActivity.this.finish();
						}
					});
					
					d.show();
				}
			});
			
			// The dialog shows on a later pass of the message loop; finish runs once it is dismissed.
		}
		
	}
	
	/**
	 * Stores the contact and profile under the same keys used for launch extras.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		
		if (null != this.mContact) bundle.putSerializable(KEY_CONTACT, this.mContact);
		
		if (null != this.mNetworkProfile) bundle.putSerializable(KEY_PROFILE, this.mNetworkProfile);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Back finishes the activity directly. The gesture handler and the header tap reuse this path.
	 */
	@Override
	public void onBackPressed()
	{
		// nuke the detail view and go back
		this.finish();
	}
	
	/**
	 * Lets InfoFragment find the friendship views through the activity's view tree; null until
	 * setupTabSection has run.
	 */
	public TabHost getTabHost()
	{
		return this.mTabHost;
	}
	
	/**
	 * Implements the two-step exit described at wasZeroPositionOnce. Only the first prediction,
	 * which recognize ranks highest, is used, and only when its score is above 1.0. Trace: on tab
	 * 2 a right swipe sets the flag to false; back on tab 0 the next right swipe sets it to true
	 * without leaving; one more right swipe closes the screen. Exceptions, such as a missing
	 * adapter when no contact was found, are swallowed.
	 */
	@Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
    {
		try
		{
	        ArrayList<Prediction> predictions = this.mGestureLibrary.recognize(gesture);
	        
	        if (predictions.size() > 0)
	        {
	        	Prediction prediction = predictions.get(0);
	        	
	        	if (prediction.score > 1.0)
	        	{
	        		if (TextUtils.equals(prediction.name, "right"))
	        		{
	        			if (this.mTabsAdapter.getCurrentPosition() == 0)
	        			{
	        				if (this.wasZeroPositionOnce)
	        				{
	        					this.onBackPressed();
	        				}
	        				else
	        				{
	        					this.wasZeroPositionOnce = true;
	        				}
	        			}
	        			else
	        			{
		        			this.wasZeroPositionOnce = false;
	        			}
	        		}
	        		else
	        		{
	        			this.wasZeroPositionOnce = false;
	        		}
	        	}
	        }
		}
		catch (Exception e)
		{
			// just don't up-hold gestures
		}
    }
	
	/**
	 * Fills the header's name, photo and username from mContact. It runs from onCreate and again
	 * from updateProfile after blank fields have been backfilled, so it must be safe to repeat.
	 * Each call replaces the click listeners rather than adding new ones.
	 */
	protected void setupDetailHeader()
	{
		TextView name = (TextView) this.findViewById(R.id.actionbar_sender_name);
		name.setText(this.mContact.fullname);

		if (transparent == null)
		{
			transparent = this.getResources().getDrawable(R.drawable.transparent_box);
		}
		
		URLImageView photo = (URLImageView) this.findViewById(R.id.contact_photo);
		
		photo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A photo tap opens the larger image full screen when the contact has one;
				// CLEAR_TOP reuses a viewer already in the task.
				String largeImage = mContact.getLargerPhoto();
				if (!TextUtils.isEmpty(largeImage))
				{
					Intent intent = new Intent(NetworkProfileActivity.this, PhotoImageFullScreen.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("com.calbevo.lib.activity.detail.photo.image", largeImage);
					NetworkProfileActivity.this.startActivity(intent);
				}
			}
		});
		
		String picUrl = this.mContact.profileimage;
		if (!TextUtils.isEmpty(picUrl))
		{
			// The raw URL is rebuilt for the contact's network and the profile size before
			// loading. An empty URL resets the view, so a repeat call does not leave a stale image
			// behind.
			String built_url = (String) Utilities.buildProfileImageDownloadUri(this.mContact._network, picUrl, Utilities.ResizeType.profile);
			UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
		}
		else
		{
			photo.resetImage();
		}
		
		// The username is shown only when it is set and the contact's network resolves in the
		// preferences; otherwise the view keeps its layout visibility.
		if (!TextUtils.isEmpty(this.mContact.username))
		{
			TextView username = (TextView) this.findViewById(R.id.actionbar_username);
			NetworkType net = SocialScopePreferences.getInstance().getNetwork(this.mContact._network);
			if (null != net)
			{
				username.setText(this.mContact.username + " ");
				username.setVisibility(View.VISIBLE);
			}		
		}
		
		View user_info = this.findViewById(R.id.user_info);
		// Tapping the name area acts like back.
		user_info.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NetworkProfileActivity.this.onBackPressed();
			}
		});
	}
	
	/**
	 * Creates the TabHost, pager and adapter and adds tabs in order: info, updates, and then
	 * photos for Facebook and Instagram contacts. Contacts on other networks can get a photo tab
	 * later through updateProfile once the profile says photos are supported.
	 */
	protected void setupTabSection()
	{
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		// setup has to run before any tab is added when the TabHost is found by id rather than
		// hosted by a TabActivity.
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);

		// The adapter gets its own LocalSpinnerCallback and passes it to each InfoFragment it
		// hands out.
		mTabsAdapter = new LocalTabHostPagerAdapter(this, mTabHost, mViewPager, new LocalSpinnerCallback());

		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		mTabWidget.setBackgroundResource(R.color.tool_bar_bg_color);
		
		ScopeTabHostPagerAdapter.ScopeTabScope tabspec = createTabView(INFO_TAB_TITLE, INFO_TAB, -1, null, null);
		if(tabspec != null)
		{
			mTabsAdapter.addTab(tabspec);
		}

		tabspec = createTabView(WHATSNEW_TAB_TITLE, WHATSNEW_TAB, -1, null, null);
		if(tabspec != null)
		{
			mTabsAdapter.addTab(tabspec);
		}
		
		if (this.mContact._network == NetworkType.facebook || this.mContact._network == NetworkType.instagram)
		{
			tabspec = createTabView(PHOTO_TAB_TITLE, PHOTO_TAB, -1, null, null);
			if(tabspec != null)
			{
				mTabsAdapter.addTab(tabspec);
			}
		}
	}
	
	/**
	 * Records a loading object and posts startSpinner to the main thread, keyed by the object's
	 * toString; null is ignored. Adding the same object twice takes two removals before the
	 * spinner stops, because List.remove drops one occurrence at a time.
	 */
	protected void addWaiting_For(final Object obj)
	{
		if (null != obj)
		{
			synchronized(this.waiting_for)
			{
				this.waiting_for.add(obj);

				this.handler.post(new Runnable()
				{
					public void run()
					{
						if (null != NetworkProfileActivity.this.mContactHeader)
						{
							NetworkProfileActivity.this.mContactHeader.startSpinner(obj.toString());
						}
					}
				});
			}
		}
	}

	/**
	 * Drops one occurrence of obj and, once the list is empty, posts endSpinner keyed by that
	 * object. Example: A and B are added; removing A changes nothing, and removing B empties the
	 * list and ends the spinner under B's key. Removing an unknown object while the list is empty
	 * still posts endSpinner.
	 */
	protected void removeWaiting_For(final Object obj)
	{
		if (!(null == obj))
		{
			synchronized (this.waiting_for)
			{
				this.waiting_for.remove(obj);
				
				if (this.waiting_for.isEmpty())
				{
					this.handler.post(new Runnable()
					{
						public void run()
						{
							if (null != NetworkProfileActivity.this.mContactHeader)
							{
								NetworkProfileActivity.this.mContactHeader.endSpinner(obj.toString());
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Builds the indicator view, fragment class and fragment arguments for one tab type, with the
	 * title doubling as the tab tag. For a type other than the three handled cases, spec and class
	 * stay null, but a config object is still returned.
	 */
	private ScopeTabHostPagerAdapter.ScopeTabScope createTabView(final String title, final int type, final int icon, final String[] networkIds, final String users[]) 
	{
		Class<?> _class = null;

		Bundle args = new Bundle();
		
		TabHost.TabSpec spec = null;
		
		switch(type)
		{
		case INFO_TAB:
			{
				// The info tab starts white because it is the one selected first; the others start
				// gray, and onTabChanged swaps the colors.
				TextView tabView = new TextView(this);
				tabView.setText(title);
				tabView.setTextColor(Color.WHITE);
				tabView.setGravity(Gravity.CENTER);
				
				if(contact_bar_selector == null)
				{
					contact_bar_selector = getResources().getDrawable(R.drawable.contact_bar_selector);
				}
				tabView.setBackgroundDrawable(contact_bar_selector);

				spec = mTabHost.newTabSpec(title).setIndicator(tabView);

				_class = InfoFragment.class;

				// The info tab gets the contact and profile directly. The profile may still be
				// null here; updateProfile writes it into these arguments later.
				args.putSerializable(KEY_CONTACT, this.mContact);
				args.putSerializable(KEY_PROFILE, this.mNetworkProfile);
			}
			break;
			
		case WHATSNEW_TAB:
			{
				TextView tabView = new TextView(this);
				tabView.setText(title);
				tabView.setTextColor(Color.GRAY);
				tabView.setGravity(Gravity.CENTER);
				tabView.setBackgroundResource(R.drawable.contact_bar_selector);

				spec = mTabHost.newTabSpec(title).setIndicator(tabView);

				_class = WhatNewFragment.class;

				// The updates and photo tabs each get a one-element contact list under the same
				// argument key.
				ArrayList<ContactRecord> contacts = new ArrayList<ContactRecord>();
				contacts.add(this.mContact);
				
				args.putSerializable("com.calbevo.lib.frag.whatsnew.contacts", contacts);
			}
			break;
			
		case PHOTO_TAB:
			{
				TextView tabView = new TextView(this);
				tabView.setText(title);
				tabView.setTextColor(Color.GRAY);
				tabView.setGravity(Gravity.CENTER);
				tabView.setBackgroundResource(R.drawable.contact_bar_selector);

				spec = mTabHost.newTabSpec(title).setIndicator(tabView);

				_class = UserAlbumsFragment.class;
				
				ArrayList<ContactRecord> contacts = new ArrayList<ContactRecord>();
				contacts.add(this.mContact);

				args.putSerializable("com.calbevo.lib.frag.whatsnew.contacts", contacts);
			}
			break;
		}

		ScopeTabHostPagerAdapter.ScopeTabScope config = new ScopeTabHostPagerAdapter.ScopeTabScope(type, spec, args, _class);

		return config;
	}

	/**
	 * Moves the pager to the tab the user picked and repaints the indicators, turning the previous
	 * one gray and the current one white. Indicators that are not TextViews are left alone.
	 * Example: with previous_tab 0, tapping tab 1 turns tab 0 gray and tab 1 white, and
	 * previous_tab becomes 1.
	 */
	@Override
	public void onTabChanged(String tabId)
	{
		int position = this.mTabHost.getCurrentTab();
		
		if(mViewPager != null)
			mViewPager.setCurrentItem(position);
		
		if( this.previous_tab != this.mTabHost.getCurrentTab() ) 
		{
			if (this.mTabHost.getTabWidget().getChildTabViewAt(this.previous_tab) instanceof TextView) 
			{
				((TextView)this.mTabHost.getTabWidget().getChildTabViewAt(this.previous_tab)).setTextColor(Color.GRAY);
			}
			this.previous_tab = this.mTabHost.getCurrentTab();
			if (this.mTabHost.getTabWidget().getChildTabViewAt(this.previous_tab) instanceof TextView) 
			{
				((TextView)this.mTabHost.getTabWidget().getChildTabViewAt(this.previous_tab)).setTextColor(Color.WHITE);
			}
		}
	}
	
	/**
	 * Contract that fragments and listeners use to reach the activity: profile delivery, spinner
	 * bookkeeping and tab switching. LocalSpinnerCallback implements it.
	 */
	protected static interface LocalCallbackHandler extends SpinnerCallback
	{
		public void updateProfile(NetworkProfile profile);
		
		public void addWaiting(Object obj);
		
		public void removeWaiting(Object obj);
		
		public void setCurrentTabById(int id);
		
		public void setCurrentTabByTag(String tag);
	}

	
	/* ---------- THE TABS FRAGMENTS --------- */

	public static class InfoFragment extends Fragment
	{
		/**
		 * Counts InfoTasks that have entered doInBackground across all InfoFragment instances,
		 * guarded by mInfo_lock. A finishing task posts the rebuild only when the count is zero or
		 * below.
		 */
		private static int mInfoExeCount = 0;
		private static final Object mInfo_lock = new Object();

		/**
		 * Menu ids are shifted past Menu.FIRST, which is 1, so they are 16 and 32.
		 */
		protected static final int CHECKIN_MENU_ITEM = Menu.FIRST << 4;
		protected static final int FAVORITES_MENU_ITEM = Menu.FIRST << 5;
		
		/**
		 * Contact shown by this tab. InfoTask updates it from the profile's first account, and the
		 * rebuild fills its blank name, username and photo.
		 */
		private ContactRecord contact;

		/**
		 * Null until it arrives through arguments or saved state or is fetched by InfoTask. Most
		 * setup methods read it without a null check, so setupInfoSection must only run once a
		 * profile is present.
		 */
		private NetworkProfile profile = null;

		/**
		 * Container that every section appends to; infoRunnable clears it before each rebuild.
		 */
		private LinearLayout info;
		
		private ViewGroup mParentGroup = null;
		
		// receives profile updates, spinner and tab requests
		private LocalCallbackHandler callback = null;
		
		/**
		 * Bound to the thread that constructs the fragment; InfoTask posts infoRunnable through
		 * it.
		 */
		private Handler handler = new Handler();
		
		/**
		 * Scratch buffer reset with setLength(0) before each use, shared by setupActions and the
		 * private-message click.
		 */
		private StringBuffer buffer = new StringBuffer();
		
		private LayoutInflater inflator = null;
		
		/**
		 * Wrap-content layout params for appended rows, created by the first setupInfoSection.
		 */
		private LinearLayout.LayoutParams params = null;
		
		/**
		 * The current fetch. onCreate sets it, the task clears it on completion, and onDestroy
		 * cancels it.
		 */
		private InfoTask mInfoTask = null;
		private final Object mInfoTask_lock = new Object();
		
		/**
		 * Set by setupFriendship when any friendship status supports COMMENTING. setupActions
		 * reads it to allow Facebook wall posts, so the friendship setup must run first.
		 */
		protected boolean mCanFriendComment = false;
		
		/**
		 * Weak handle to the about-section WebView so onDestroyView can destroy it without the
		 * fragment holding on to the view.
		 */
		private WeakReference<WebView> mWebView = null;
		
		private View followerView = null;
		private View followingView = null;
		private View statusView = null;
		private View favoriteView = null;
		private View profileStats = null;
		
		/**
		 * Restores the contact and profile, saved state first and arguments second. If there is a
		 * contact but no profile, it starts one InfoTask on a copy of the contact whose
		 * source_account is the user's first account on that network. With no such account nothing
		 * is fetched and the tab stays empty.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// Enables onCreateOptionsMenu, which adds the favorites item for Twitter contacts.
			this.setHasOptionsMenu(true);
			
			// check the parameters
			Bundle args = this.getArguments();
			if ((null != args) || (null != savedInstanceState))
			{
				if (null != savedInstanceState) this.contact = (ContactRecord) savedInstanceState.getSerializable(KEY_CONTACT);
				
				if (null != savedInstanceState) this.profile = (NetworkProfile) savedInstanceState.getSerializable(KEY_PROFILE);
				
				if ((null == this.contact) && (null != args)) this.contact = (ContactRecord) args.getSerializable(KEY_CONTACT);

				if ((null == this.profile) && (null != args)) this.profile = (NetworkProfile) args.getSerializable(KEY_PROFILE);
			}


			if ((null != this.contact) && (this.profile == null))
			{
				List<NetworkAccount> acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(this.contact._network);
				
				if ((null != acts) && (!acts.isEmpty()))
				{
					// The loop ends after its first pass, so only the first account is used.
					for (NetworkAccount act: acts)
					{
						ContactRecord rec = new ContactRecord();
						rec._network = this.contact._network;
						rec.uid = this.contact.uid;
						rec._ss_id = this.contact._ss_id;
						rec.username = this.contact.username;
						rec.user_type = this.contact.user_type;
						rec.source_account = act.getUserId();
						
						synchronized (InfoFragment.this.mInfoTask_lock)
						{
							this.mInfoTask = new InfoTask();
							
							this.mInfoTask.execute(rec);
						}
						
						break;
					}
				}
			}
		}
		
		/**
		 * Cancels with interruption so the network call can be cut short; the task's onCancelled
		 * then balances the shared counter and releases the spinner.
		 */
		@Override
		public void onDestroy()
		{
			synchronized (InfoFragment.this.mInfoTask_lock)
			{
				if (null != this.mInfoTask)
				{
					this.mInfoTask.cancel(true);
				}
			}
			
			super.onDestroy();
		}
		
		/**
		 * Destroys the remembered WebView, if it is still reachable, as the view hierarchy goes
		 * away.
		 */
		@Override
		public void onDestroyView()
		{
			if ((null != this.mWebView) && (null != this.mWebView.get()))
			{
				this.mWebView.get().destroy();
			}
			
			super.onDestroyView();
		}
		
		/**
		 * Inflates the tab without attaching it to the container. When the profile is already
		 * known, the sections are built right away; otherwise infoRunnable builds them after the
		 * fetch.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View root = inflater.inflate(R.layout.contact_info_tab, null);
			
			this.mParentGroup = container;
			
			this.info = (LinearLayout) root.findViewById(R.id.info_content);
			
			if (this.profile != null)
			{
				if (this.inflator == null)
				{
					this.inflator = LayoutInflater.from( this.getActivity());
				}
				
				// Blank contact fields are filled from the profile only when the photo is missing;
				// a contact that has a photo keeps its name and username as given.
				if (TextUtils.isEmpty(this.contact.profileimage))
				{
					this.contact.username = TextUtils.isEmpty(this.contact.username) ? this.profile.getUsername() : this.contact.username;
					this.contact.fullname = TextUtils.isEmpty(this.contact.fullname) ? this.profile.getName() : this.contact.fullname;
					this.contact.profileimage = TextUtils.isEmpty(this.contact.profileimage) ? this.profile.getPhoto() : this.contact.profileimage;
				}
				
				this.setupInfoSection();
			}
			
			return root;
		}
		
		/**
		 * Set by LocalTabHostPagerAdapter.getItem. It may stay null, and each use checks for that.
		 */
		public void setCallback(LocalCallbackHandler _callback)
		{
			this.callback = _callback;
		}
		
		/**
		 * Convenience overloads that default to the venue layout and to showing the name and image
		 * and enabling click-through.
		 */
		private View placeInfo(final GeoExtension.Place place, LinearLayout.LayoutParams params, String title_text)
		{
			return this.placeInfo(place, R.layout.contact_profile_venue_section, params, title_text, true, true, true);
		}
		
		private View placeInfo(final GeoExtension.Place place, int layout, LinearLayout.LayoutParams params, String title_text)
		{
			return this.placeInfo(place, layout, params, title_text, true, true, true);
		}
		
		private View placeInfo(final GeoExtension.Place place, LinearLayout.LayoutParams params, String title_text, boolean placeTitle, boolean displayImage, boolean onClick)
		{
			return this.placeInfo(place, R.layout.contact_profile_venue_section, params, title_text, placeTitle, displayImage, onClick);
		}
		
		/**
		 * Inflates a place row, fills it, appends it to info and returns it, or returns null when
		 * place is null. With onClick set and a non-empty place id, a tap opens another profile
		 * screen for the place with network -1 and the id as _ss_id; otherwise the chevron is
		 * hidden. The name falls back from name to full_name to empty.
		 */
		private View placeInfo(final GeoExtension.Place place, int layout, LinearLayout.LayoutParams params, String title_text, boolean placeTitle, boolean displayImage, boolean onClick)
		{
	        View venue_view = null;
	        if (null != place)
	        {
	        	venue_view = LayoutInflater.from( this.getActivity()).inflate(layout, null);
	        	venue_view.setVisibility(View.VISIBLE);
	        	if ((onClick) && (!TextUtils.isEmpty(place.id)))
	        	{
	        		venue_view.setOnClickListener(new OnClickListener()
	        		{
						@Override
						public void onClick(View v)
						{
							ContactRecord rec = new ContactRecord();
							rec.fullname = place.name;
							rec.username = null;
							rec._ss_id = place.id;
							rec._network = -1;
							if (null != place.getImage()) rec.profileimage = place.getImage(); 
							
			        		Intent intent = new Intent(InfoFragment.this.getActivity(), NetworkProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra(NetworkProfileActivity.KEY_CONTACT, rec);
							InfoFragment.this.startActivity(intent);
						}
	        		});
	        	}
	        	else
	        	{
	        		ImageView chev = (ImageView) venue_view.findViewById(R.id.row_chevron);
	        		if (null != chev) chev.setVisibility(View.GONE);
	        	}
	        	
	        	TextView title = (TextView) venue_view.findViewById(R.id.title);
	        	if (!TextUtils.isEmpty(title_text))
	        	{
	        		title.setText(title_text);
	        		title.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
	        		title.setVisibility(View.GONE);
	        	}
	        	
	        	TextView name = (TextView) venue_view.findViewById(R.id.name);
	        	if (placeTitle)
	        	{
	        		if (!TextUtils.isEmpty(place.name))
	        		{
	        			name.setText(place.name);
	        		}
	        		else if (!TextUtils.isEmpty(place.full_name))
	        		{
	        			name.setText(place.full_name);
	        		}
	        		else if(!TextUtils.isEmpty(place.full_name))
	            	{
	            		name.setText(place.full_name);
	            	}
	        		else
	        		{
	        			name.setText("");
	        		}
	        	}
	        	else
	        	{
	        		name.setVisibility(View.GONE);
	        	}
            
	        	URLImageView photo = (URLImageView)venue_view.findViewById(R.id.contact_photo);
	        	if (null != photo)
	        	{
	        		String picUrl = place.getImage();
	        		if ((displayImage) && (!TextUtils.isEmpty(picUrl)))
	        		{
			            String built_url = (String) Utilities.buildImageDownloadUri(picUrl, Utilities.ResizeType.profile);
			            UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
	        			photo.setVisibility(View.VISIBLE);
	        		}
            		else
	            	{
	            		photo.resetImage();
	            		photo.setVisibility(View.GONE);
	            	}
	        	}
	        	
	        	// The text joins description, the two address lines and the cross street, one per
	        	// line, then adds "City, State" or the state alone. Example: address "1 Main St",
	        	// city "Springfield", state "IL" gives "1 Main St\nSpringfield, IL". When there is
	        	// no city or state, the text ends in a newline, which is trimmed.
	        	StringBuffer address = new StringBuffer();
	        	
	        	if (!TextUtils.isEmpty(place.description))
	        	{
	        		address.append(place.description);
		        	address.append("\n");
	        	}
	    		if (null != place.address)
	    		{
		        	if (!TextUtils.isEmpty(place.address.getAddress()))
		        	{
		        		address.append(place.address.getAddress());
		        		address.append("\n");
		        	}
		        	if (!TextUtils.isEmpty(place.address.getAddress2()))
		        	{
		        		address.append(place.address.getAddress2());
		        		address.append("\n");
		        	}
		        	if (!TextUtils.isEmpty(place.address.getCross_street()))
		        	{
		        		address.append(place.address.getCross_street());
		        		address.append("\n");
		        	}
		        	if (!TextUtils.isEmpty(place.address.getCity()))
		        	{
		        		address.append(place.address.getCity());
		        		if (!TextUtils.isEmpty(place.address.getState()))
		        		{
		        			address.append(", ");
		        			address.append(place.address.getState());
		        		}
		        	}
		        	else if (!TextUtils.isEmpty(place.address.getState()))
		        	{
		        		address.append(place.address.getState());
		        	}
	    		}
	    		
	    		if (address.length() > 0)
	    		{
		        	TextView summary = (TextView) venue_view.findViewById(R.id.text);
		        	if (address.charAt(address.length() - 1) == '\n') address.setLength(address.length() - 1);
		        	summary.setText(address.toString());
	        		summary.setVisibility(View.VISIBLE);
	    		}
	            
	            
		        // The row is appended even when no address text was built.
		        this.info.addView(venue_view);
	        }
			
	        return venue_view;
		}
		
		/**
		 * True when any friendship status is FRIENDS; false when there is no profile or no
		 * statuses.
		 */
		private boolean isFriend()
		{
			if ((null != this.profile) && (null != this.profile.getFriendshipStatuses()) && (!this.profile.getFriendshipStatuses().isEmpty()))
			{
				for (NetworkProfile.FriendshipStatus stat : this.profile.getFriendshipStatuses())
				{
					if (stat.status == NetworkProfile.FriendshipStatus.FRIENDS)
					{
						return true;
					}
				}
			}
			
			return false;
		}
		
		/**
		 * Sets up the friendship button, more-options icon and description text, looked up through
		 * the activity's TabHost. Every status reuses the same views, so with several statuses the
		 * last one decides what is shown, while mCanFriendComment turns on if any status supports
		 * COMMENTING.
		 */
		private void setupFriendship()
		{
			if ((null != this.contact) && (null != this.profile) && (null != this.profile.getFriendshipStatuses()) && (!this.profile.getFriendshipStatuses().isEmpty()))
			{
				NetworkProfileActivity activity = (NetworkProfileActivity) this.getActivity();
				if (null != activity)
				{
					TabHost root = activity.getTabHost();
					if (null != root)
					{
						View friendship = root.findViewById(R.id.friendship_block);
						
						for (NetworkProfile.FriendshipStatus stat : this.profile.getFriendshipStatuses())
						{
							Button status = (Button) root.findViewById(R.id.friendship);
							
							if (stat.supports(CommandType.FOLLOWING))
							{
								status.setVisibility(View.VISIBLE);
								
							}
							else
							{
								status.setVisibility(View.GONE);
							}
							
							// facebook friendships get no click handler on the button
							if (this.contact._network != NetworkType.facebook) status.setOnClickListener(new FriendshipClickListener(stat, root));
							
							// Facebook uses friend wording and other networks use follow wording;
							// PENDING reads the same everywhere, and other states keep the current
							// label.
							switch(stat.status)
							{
							case NetworkProfile.FriendshipStatus.NO_FRIENDS:
								if (this.contact._network == NetworkType.facebook)
								{
									status.setText(this.getString(R.string.btn_profile_friend));
								}
								else
								{
									status.setText(this.getString(R.string.btn_profile_follow));
								}
								break;

							case NetworkProfile.FriendshipStatus.FRIENDS:
								if (this.contact._network == NetworkType.facebook)
								{
									status.setText(this.getString(R.string.btn_profile_unfriend));
								}
								else
								{
									status.setText(this.getString(R.string.btn_profile_unfollow));
								}
								break;

							case NetworkProfile.FriendshipStatus.PENDING:
								status.setText(this.getString(R.string.btn_profile_pending));
								break;

							default:
								break;
							}
							
							ImageView more = (ImageView) root.findViewById(R.id.more_options);
	
							// The more icon appears only when there are commands beyond the follow
							// button: at least two commands if FOLLOWING is supported, otherwise
							// at least one. Example: [FOLLOWING, MUTING] has size 2 and shows the
							// icon, while [FOLLOWING] alone hides it.
							if ((null != status) && (null != stat.getCommands()) && ((!stat.supports(CommandType.FOLLOWING) && stat.getCommands().size() > 0) || (stat.supports(CommandType.FOLLOWING) && stat.getCommands().size() > 1)))
							{
								more.setVisibility(View.VISIBLE);
								more.setOnClickListener(new FriendshipMoreClickListener(friendship, stat));
							}
							else
							{
								more.setVisibility(View.GONE);
							}
							
							if (stat.supports(CommandType.COMMENTING)) this.mCanFriendComment = true;
							
							this.setFriendshipDescriptionText(root, stat);
						}
					}
				}
			}
		}
		
		private void setupMoreButton()
		{
			if (null == this.contact)
			{
				
			}
		}
		
		/**
		 * Writes the status's display text and mute state into description2 and hides the view
		 * when there is nothing to say. The mute and unmute callbacks call it again so the line
		 * reflects the change.
		 */
		private void setFriendshipDescriptionText(View friendview, NetworkProfile.FriendshipStatus stat)
		{
			TextView desc = (TextView) friendview.findViewById(R.id.description2);
			
			if (null != desc)
			{
				StringBuffer buf = new StringBuffer();
				
				if (null != stat.mute)
				{
					if (!TextUtils.isEmpty(stat.display))
					{
						buf.append(stat.display);
						buf.append("\n");
					}
					
					buf.append("Muted");
					
					// A timeout above zero marks a timed mute. The remainder expires minus
					// system_time is multiplied by 1000, so both values are in seconds. Example:
					// expires 5000 and system_time 1400 give 3600 seconds, passed as 3,600,000 ms.
					// A remainder of zero or less shows just "Muted".
					if (stat.mute.timeout > 0)
					{
						long interval = (stat.mute.expires - stat.mute.system_time);
						if (interval > 0)
						{
							buf.append(" (expires in ");
							buf.append(DateAgoStringCalculator.getInterval(1000 * interval, false));
							buf.append(')');
						}
					}
				}
				else if (!TextUtils.isEmpty(stat.display))
				{
					buf.append(stat.display);
				}
				
				if (buf.length() > 0)
				{
					desc.setText(buf.toString());
					desc.setVisibility(View.VISIBLE);
				}
				else
				{
					desc.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * Builds up to three stat cells: a post-style count, friends or following, and either the
		 * Foursquare score or followers, falling back to mutual friends. Dividers appear only
		 * between visible cells. Counts are parsed as int and shown with commas; a value that does
		 * not parse, such as "1,234" or "3000000000", which is beyond int range, shows 0.
		 */
		private void setupStats()
		{
			if (this.contact != null)
			{
				this.profileStats = this.inflator.inflate(R.layout.contact_profile_stats, null);
				
				View stat1 = this.profileStats.findViewById(R.id.stat_1);
				View stat2 = this.profileStats.findViewById(R.id.stat_2);
				View stat3 = this.profileStats.findViewById(R.id.stat_3);
				
				View statsContainer = this.profileStats.findViewById(R.id.stats_container);
				
				String value = this.profile.getPropertyValue("status_count");
	        	// Tumblr contacts never get the first cell; the label for the others depends on
	        	// the network.
	        	if ((!TextUtils.isEmpty(value)) && (this.contact._network != NetworkType.tumblr))
	        	{
	        		TextView title = (TextView) this.profileStats.findViewById(R.id.stat_1_name);
	            	TextView desc = (TextView) this.profileStats.findViewById(R.id.stat_1_count);
	            	
	            	String title_info;
	            	
	            	if (this.contact._network == NetworkType.twitter)
	            	{
	            		title_info = getString(R.string.lbl_profile_stats_tweets);
	            		
	            	}
	            	else if (this.contact._network == NetworkType.instagram)
	            	{
	            		title_info = getString(R.string.lbl_profile_stats_photos);
	            	}
	            	else if (this.contact._network == NetworkType.foursq)
	            	{
	            		title_info = getString(R.string.lbl_profile_stats_checkins);
	            	}
	            	else
	            	{
	            		title_info = getString(R.string.lbl_profile_stats_posts);
	            		
	            	}
            		
            		title.setText(title_info);
	    			title.setText(title_info);
	    			try
	        		{
		    			desc.setText(Utilities.addCommaToNumbers(Integer.parseInt(value)));
	        		}
	        		catch (Exception ie)
	        		{
	        			desc.setText("0");
	        		}
	            	stat1.setVisibility(View.VISIBLE);
	            	statsContainer.setVisibility(View.VISIBLE);

					InfoOnClickListener.InfoType clickType;
					// A Foursquare contact who is not a friend gets a toast; for everyone else,
					// tapping the count jumps to the updates tab.
					if ((this.contact._network == NetworkType.foursq) && (!this.isFriend()))
					{
						clickType = InfoOnClickListener.InfoType.not_friends;
					}
					else 
					{
						clickType = InfoOnClickListener.InfoType.status;
					}
					InfoOnClickListener listener = new InfoOnClickListener(this.getActivity(), clickType);
	
					listener.setCallback(this.callback);
					
					stat1.setOnClickListener(listener);
	        	}
				
	        	value = this.profile.getPropertyValue("friends");
	        	if (!TextUtils.isEmpty(value))
	        	{
	        		TextView title = (TextView) this.profileStats.findViewById(R.id.stat_2_name);
	            	TextView desc = (TextView) this.profileStats.findViewById(R.id.stat_2_count);
	            	String title_info;
	            	if ((this.contact._network == NetworkType.twitter) || (this.contact._network == NetworkType.tumblr) || (this.contact._network == NetworkType.instagram))
	            	{
	            		title_info = getString(R.string.lbl_profile_stats_following);
	            	}
	            	else
	            	{
	            		title_info = getString(R.string.lbl_profile_stats_friends);
	            	}
	            	
	            	title.setText(title_info);
	    			try
	        		{
		    			desc.setText(Utilities.addCommaToNumbers(Integer.parseInt(value)));
	        		}
	        		catch (Exception ie)
	        		{
	        			desc.setText("0");
	        		}
	    			
	    			// The first divider appears only when a cell sits to its left.
	    			if (stat1.getVisibility() == View.VISIBLE)
	    			{
	    				this.profileStats.findViewById(R.id.stat_divider_1).setVisibility(View.VISIBLE);
	    			}
	    			
	            	stat2.setVisibility(View.VISIBLE);
	            	InfoOnClickListener listener = new InfoOnClickListener(this.getActivity(), InfoOnClickListener.InfoType.following, this.contact);
	    
	    			listener.setCallback(this.callback);
	            	
	            	stat2.setOnClickListener(listener);
	            	statsContainer.setVisibility(View.VISIBLE);
	        	}
	        	
	        	// Foursquare shows the score in the third cell with no click handler; other
	        	// networks try followers first and then mutual friends.
	        	if (this.contact._network == NetworkType.foursq)
	        	{
	        		value = this.profile.getPropertyValue("score");
	        		if (!TextUtils.isEmpty(value))
			    	{
			    		TextView title = (TextView) this.profileStats.findViewById(R.id.stat_3_name);
			        	TextView desc = (TextView) this.profileStats.findViewById(R.id.stat_3_count);
			        	String title_info;
			        	title_info = getString(R.string.lbl_profile_stats_score);
			        	
			        	title.setText(title_info);
	        			try
		        		{
			    			desc.setText(Utilities.addCommaToNumbers(Integer.parseInt(value)));
		        		}
		        		catch (Exception ie)
		        		{
		        			desc.setText("0");
		        		}
			        	
	        			if (stat1.getVisibility() == View.VISIBLE || stat2.getVisibility() == View.VISIBLE)
		    			{
	        				this.profileStats.findViewById(R.id.stat_divider_2).setVisibility(View.VISIBLE);
		    			}
	        			
			        	stat3.setVisibility(View.VISIBLE);
			        	statsContainer.setVisibility(View.VISIBLE);
			    	}
	        	}
	        	else
	        	{
	        		value = this.profile.getPropertyValue("followers");
	            	if (!TextUtils.isEmpty(value))
	            	{
	            		TextView title = (TextView) this.profileStats.findViewById(R.id.stat_3_name);
	                	TextView desc = (TextView) this.profileStats.findViewById(R.id.stat_3_count);
	                	String title_info;
	                	title_info = getString(R.string.lbl_profile_stats_followers);
	                	
	                	title.setText(title_info);
	        			try
		        		{
			    			desc.setText(Utilities.addCommaToNumbers(Integer.parseInt(value)));
		        		}
		        		catch (Exception ie)
		        		{
		        			desc.setText("0");
		        		}
	        			
	        			if (stat1.getVisibility() == View.VISIBLE || stat2.getVisibility() == View.VISIBLE)
		    			{
	        				this.profileStats.findViewById(R.id.stat_divider_2).setVisibility(View.VISIBLE);
		    			}
	        			
	                	stat3.setVisibility(View.VISIBLE);
	                	statsContainer.setVisibility(View.VISIBLE);
	            		
	                	InfoOnClickListener listener = new InfoOnClickListener(this.getActivity(), InfoOnClickListener.InfoType.followers, this.contact);
	        
	        			listener.setCallback(this.callback);
	                	
	                	stat3.setOnClickListener(listener);
	            	}
	            	else
	            	{
	            		value = this.profile.getPropertyValue("mutual_friends");
		            	if (!TextUtils.isEmpty(value))
		            	{
		            		TextView title = (TextView) this.profileStats.findViewById(R.id.stat_3_name);
		                	TextView desc = (TextView) this.profileStats.findViewById(R.id.stat_3_count);
		                	String title_info;
		                	
		                	title_info = getString(R.string.lbl_profile_stats_mutual_friends);
		                	
		                	
		                	title.setText(title_info);
		        			try
			        		{
				    			desc.setText(Utilities.addCommaToNumbers(Integer.parseInt(value)));
			        		}
			        		catch (Exception ie)
			        		{
			        			desc.setText("0");
			        		}
		        			
		        			if (stat1.getVisibility() == View.VISIBLE || stat2.getVisibility() == View.VISIBLE)
			    			{
		        				this.profileStats.findViewById(R.id.stat_divider_2).setVisibility(View.VISIBLE);
			    			}

		                	stat3.setVisibility(View.VISIBLE);
		                	statsContainer.setVisibility(View.VISIBLE);
		            		
		                	InfoOnClickListener listener = new InfoOnClickListener(this.getActivity(), InfoOnClickListener.InfoType.mutual_friends, this.contact);
		        
		        			listener.setCallback(this.callback);
		                	
		                	stat3.setOnClickListener(listener);
		            	}
	            	}
	        	}
	        	
	        	
	        	// The stats block is appended even when no cell was made visible.
	        	this.info.addView(this.profileStats);
			}
		}
		
		/**
		 * Collects the description, website and location into one about section, inflated by
		 * whichever field turns up first; nothing is added when all three are empty. An HTML
		 * description takes precedence and renders in a WebView, while a plain one goes through
		 * Html.fromHtml.
		 */
		private void setupAbout()
		{
			View view = null;
			
			boolean found = false;
			
			if ((this.contact != null) && (this.profile != null))
			{
				View desc;
				
				if ((!TextUtils.isEmpty(this.profile.getDescription())) || (!TextUtils.isEmpty(this.profile.getDescriptionHtml())))
	        	{
	        		if (!found)
	        		{
	        			view = inflator.inflate(R.layout.contact_profile_about_section, null);
	        			found = true;
	        		}
	        		
	        		if (!TextUtils.isEmpty(this.profile.getDescriptionHtml()))
	        		{
	        			desc = view.findViewById(R.id.about_html);
		        		((WebView) desc).loadDataWithBaseURL("fake://not/needed", this.profile.getDescriptionHtml(), "text/html", "utf-8", "");
		        		// Only the first WebView is remembered; later rebuilds keep the earlier
		        		// reference.
		        		if (null == this.mWebView) this.mWebView = new WeakReference<WebView>((WebView) desc);
		        		desc.setVisibility(View.VISIBLE);
	        		}
	        		else
	        		{
	        			desc = view.findViewById(R.id.about_text);
		        		((TextView) desc).setText(Html.fromHtml(this.profile.getDescription()));
	        			desc.setVisibility(View.VISIBLE);
	        		}
	        	}
				
				String url = this.profile.getPropertyValue("website");
	        	if (!TextUtils.isEmpty(url))
	        	{
	        		if (!found)
	        		{
	        			view = inflator.inflate(R.layout.contact_profile_about_section, null);
	        			found = true;
	        		}
	        		
	        		TextView urlView = (TextView) view.findViewById(R.id.url);
					urlView.setText(url);
					urlView.setVisibility(View.VISIBLE);
				}
				
				if (!TextUtils.isEmpty(this.profile.getLocation()))
	        	{
	        		if (!found)
	        		{
	        			view = inflator.inflate(R.layout.contact_profile_about_section, null);
	        			found = true;
	        		}
	        		
	        		view.findViewById(R.id.detail_venue).setVisibility(View.VISIBLE);
	        		
	        		desc = view.findViewById(R.id.location);
	        		((TextView) desc).setText(this.profile.getLocation());
	        	}
                
				if (found)
				{
					this.info.addView(view);
				}
			}
		}
		
		/**
		 * Adds a birthday row when the profile has one.
		 */
		private void setupPersonalInfo()
		{
			if (!TextUtils.isEmpty(this.profile.getBirthday()))
			{
				View info = this.inflator.inflate(R.layout.contact_description_section, null);
				TextView title;
				TextView desc;
				title = (TextView) info.findViewById(R.id.title);
				title.setText(R.string.network_profile_birthday);
				desc = (TextView) info.findViewById(R.id.summary);
				desc.setText(this.profile.getBirthday());
				this.info.addView(info);
			}
		}
		
		/**
		 * Only the first employment is shown, without image or click-through; setupEducation works
		 * the same way for schools.
		 */
		private void setupExperience()
		{
			if ((null != this.profile.employments) && (!this.profile.employments.isEmpty()))
			{
				String title = getString(R.string.network_profile_employment);
				
				for (GeoExtension.Place p : this.profile.employments)
				{
					placeInfo(p, R.layout.contact_employ_edu_section, this.params, title, true, false, false);
					
					break;
				}
			}
		}
		
		private void setupEducation()
		{
			if ((null != this.profile.educations) && (!this.profile.educations.isEmpty()))
			{
				String title = getString(R.string.network_profile_education);
				
				for (GeoExtension.Place p : this.profile.educations)
				{
					placeInfo(p, R.layout.contact_employ_edu_section, this.params, title, true, false, false);
					
					break;
				}
			}
		}
		
		/**
		 * Adds an affiliations header with its summary and divider hidden, then one row per
		 * affiliation. Every row except the last hides its divider. Example: with three
		 * affiliations, rows 0 and 1 hide it and row 2 keeps it.
		 */
		private void setupNetwork()
		{
			List<AttachmentProperty> affiliations = this.profile.getProperties("affiliations");
			if ((null != affiliations) && (!affiliations.isEmpty()))
			{
				View view = inflator.inflate(R.layout.contact_description_section, null);
				
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView desc = (TextView) view.findViewById(R.id.summary);
				
				title.setText(R.string.contact_facebook_affiliations);
				desc.setVisibility(View.GONE);
				view.findViewById(R.id.row_divider).setVisibility(View.GONE);
				this.info.addView(view, this.params);
				
				int total = affiliations.size();
				
				int i = 0;
				
				for (AttachmentProperty prop : affiliations)
				{
					view = inflator.inflate(R.layout.contact_description_section, null);
					title = (TextView) view.findViewById(R.id.title);
					desc = (TextView) view.findViewById(R.id.summary);
					
					title.setVisibility(View.GONE);
					desc.setText(prop.text);
					this.info.addView(view, this.params);
					
					if (i < total - 1)
					{
						view.findViewById(R.id.row_divider).setVisibility(View.GONE);
					}
					
					i++;
				}
			}
		}
		
		/**
		 * Adds one titled row for each non-empty property, in this order: activities, interests,
		 * music, tv, movies, books, quotes.
		 */
		private void setupInterests()
		{
			View view;
			
			String value = this.profile.getPropertyValue("activities");
			if (!TextUtils.isEmpty(value))
        	{
				view = inflator.inflate(R.layout.contact_description_section, null);
				TextView title, desc;
				title = (TextView) view.findViewById(R.id.title);
				desc = (TextView) view.findViewById(R.id.summary);
				title.setText(R.string.contact_facebook_activities);
				desc.setText(value);
				this.info.addView(view, this.params);
        	}
			
			value = this.profile.getPropertyValue("interests");
			if (!TextUtils.isEmpty(value))
        	{
				view = inflator.inflate(R.layout.contact_description_section, null);
				TextView title, desc;
				title = (TextView) view.findViewById(R.id.title);
				desc = (TextView) view.findViewById(R.id.summary);
				title.setText(R.string.contact_facebook_interests);
				desc.setText(value);
				this.info.addView(view, this.params);
        	}
			
			value = this.profile.getPropertyValue("music");
			if (!TextUtils.isEmpty(value))
        	{
				view = inflator.inflate(R.layout.contact_description_section, null);
				TextView title, desc;
				title = (TextView) view.findViewById(R.id.title);
				desc = (TextView) view.findViewById(R.id.summary);
				title.setText(R.string.contact_facebook_music);
				desc.setText(value);
				this.info.addView(view, this.params);
        	}
			
			value = this.profile.getPropertyValue("tv");
			if (!TextUtils.isEmpty(value))
        	{
				view = inflator.inflate(R.layout.contact_description_section, null);
				TextView title, desc;
				title = (TextView) view.findViewById(R.id.title);
				desc = (TextView) view.findViewById(R.id.summary);
				title.setText(R.string.contact_facebook_tv);
				desc.setText(value);
				this.info.addView(view, this.params);
        	}
			
			value = this.profile.getPropertyValue("movies");
			if (!TextUtils.isEmpty(value))
        	{
				view = inflator.inflate(R.layout.contact_description_section, null);
				TextView title, desc;
				title = (TextView) view.findViewById(R.id.title);
				desc = (TextView) view.findViewById(R.id.summary);
				title.setText(R.string.contact_facebook_movies);
				desc.setText(value);
				this.info.addView(view, this.params);
        	}
			
			value = this.profile.getPropertyValue("books");
			if (!TextUtils.isEmpty(value))
        	{
				view = inflator.inflate(R.layout.contact_description_section, null);
				TextView title, desc;
				title = (TextView) view.findViewById(R.id.title);
				desc = (TextView) view.findViewById(R.id.summary);
				title.setText(R.string.contact_facebook_books);
				desc.setText(value);
				this.info.addView(view, this.params);
        	}
			
			value = this.profile.getPropertyValue("quotes");
			if (!TextUtils.isEmpty(value))
        	{
				view = inflator.inflate(R.layout.contact_description_section, null);
				TextView title, desc;
				title = (TextView) view.findViewById(R.id.title);
				desc = (TextView) view.findViewById(R.id.summary);
				title.setText(R.string.contact_facebook_quotes);
				desc.setText(value);
				this.info.addView(view, this.params);
        	}
		}
		
		/**
		 * Adds the public-message and private-message actions that the contact's network supports,
		 * sharing one actions view; the divider between them appears only when both are present.
		 */
		private void setupActions()
		{
			View actionsView = null;
			
			if (this.contact != null)
	        {
	            
				getString(R.string.profile_contact_title);
	            
				NetworkType network = SocialScopePreferences.getInstance().getNetwork(this.contact._network); 
				
				// Facebook public posts also need mCanFriendComment, which setupFriendship sets
				// earlier in setupInfoSection.
				if ((null != network) && (network.supportsCapability("supportsSendingPublicMessages")) && ((network.getId() != NetworkType.facebook) || this.mCanFriendComment))
				{
					actionsView = this.inflator.inflate(R.layout.contact_profile_actions_section, null);
					
					TextView title = (TextView) actionsView.findViewById(R.id.action_1);
					title.setVisibility(View.VISIBLE);
					
					// pretext is what the composer opens with: "@username " for Twitter, the
					// contact uid sent as the post target for Facebook, and empty otherwise.
					this.buffer.setLength(0); // empty the buffer
					
					if (this.contact._network == NetworkType.twitter) 
					{
						this.buffer.append(this.getString(R.string.lbl_at_reply));
						title.setText(this.buffer.toString());
						this.buffer.setLength(0);
						this.buffer.append('@');
						this.buffer.append(this.contact.username);
						this.buffer.append(" ");
					}
					else if (this.contact._network == NetworkType.facebook)
					{
						this.buffer.append(this.getString(R.string.lbl_write_on_wall));
						title.setText(this.buffer.toString());
						this.buffer.setLength(0);
						this.buffer.append(this.contact.uid);
					}
					else
					{
						this.buffer.append(this.getString(R.string.lbl_public_message));
						title.setText(this.buffer.toString());
						this.buffer.setLength(0);
					}
					
					final String pretext = this.buffer.toString();
					
					title.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Preselects every account the user has on this network and locks the
							// composer's function; with no accounts the tap does nothing.
							Intent intent = new Intent(InfoFragment.this.getActivity(), PostUpdateActivity.class);
							
							ArrayList<String> uids = new ArrayList<String>();

							List<NetworkAccount> acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(InfoFragment.this.contact._network);

							if (null != acts && !acts.isEmpty())
							{
								for (NetworkAccount act : acts)
								{
									uids.add(act.getUserId());
								}

								intent.putStringArrayListExtra("com.ss.post.pre_selected_user", uids);
								intent.putExtra("com.ss.post.function.lock", true);
								
								if (InfoFragment.this.contact._network == NetworkType.facebook)
								{
									intent.putExtra("com.ss.post.target", pretext);
								}
								else
								{
									intent.putExtra("com.ss.post.message", pretext);
								}
								
								InfoFragment.this.startActivity(intent);
							}
						}
					});
				}
				
				if ((null != network) && (network.supportsCapability("supportsSendingPrivateMessages")))
				{
					try
					{
						if (null == actionsView)
						{
							actionsView = this.inflator.inflate(R.layout.contact_profile_actions_section, null);
						}
						else
						{
							actionsView.findViewById(R.id.profile_btn_divider).setVisibility(View.VISIBLE);
						}
						TextView title = (TextView) actionsView.findViewById(R.id.action_2);
						title.setVisibility(View.VISIBLE);
						
						if (this.contact._network == NetworkType.twitter) 
						{
							title.setText(this.getString(R.string.lbl_profile_direct_message));
						}
						else if (this.contact._network == NetworkType.facebook)
						{
							title.setText(this.getString(R.string.lbl_profile_private_message));
						}
						else
						{
							title.setText(this.getString(R.string.lbl_profile_private_message));
						}
						
						// The recipient id prefers _ss_id, then uid, then username.
						final String[] to_users = new String[1];
						if (!TextUtils.isEmpty(this.contact._ss_id))
						{
							to_users[0] = this.contact._ss_id;
						}
						else if (!TextUtils.isEmpty(this.contact.uid))
						{
							to_users[0] = this.contact.uid;
						}
						else
						{
							to_users[0] = this.contact.username;
						}
						
						// The sender is the contact's source account. Without one, a single
						// account on the network is used; with zero or several accounts
						// from_users[0] stays null and the tap asks the user to choose.
						final String[] from_users = new String[1];
						if (!TextUtils.isEmpty(this.contact.source_account))
						{
							from_users[0] = this.contact.source_account;
						}
						else
						{
							List<NetworkAccount> acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(network.getId());
							
							if ((null != acts) && (acts.size() == 1))
							{
								if (!TextUtils.isEmpty(acts.get(0).getSSUid()))
								{
									from_users[0] = acts.get(0).getSSUid();
								}
								else if (!TextUtils.isEmpty(acts.get(0).getUserId()))
								{
									from_users[0] = acts.get(0).getUserId();
								}
								else
								{
									from_users[0] = acts.get(0).getUsername();
								}
							}
						}
						title.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Shared by both paths: it is called directly with which set to -1
								// when the sender is known, or by the account chooser with the
								// picked index.
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										if (null != dialog)
										{
											dialog.dismiss();
										}
										
										try
										{
											// The TreeSet sorts and removes duplicate ids, so the
											// comma-joined list and its MD5 fingerprint are the
											// same whatever order the participants arrive in.
											// Example: to "b" and from "a" give "a,b".
											Set<String> hashset = new TreeSet<String>();
											for (String id : to_users) hashset.add(id);
											
											String[] src_usrs = from_users;
											
											// The sender picked from the list is taken from a
											// fresh read of the account list at index which,
											// preferring the SS uid, then the user id, then the
											// username.
											if ((null == src_usrs) || (src_usrs.length < 1) || (TextUtils.isEmpty(src_usrs[0])))
											{
												src_usrs = new String[1];
												List<NetworkAccount> acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(InfoFragment.this.contact._network);
												
												if ((null != acts) && (!acts.isEmpty()))
												{
													if (!TextUtils.isEmpty(acts.get(which).getSSUid()))
													{
														src_usrs[0] = acts.get(which).getSSUid();
													}
													else if (!TextUtils.isEmpty(acts.get(which).getUserId()))
													{
														src_usrs[0] = acts.get(which).getUserId();
													}
													else
													{
														src_usrs[0] = acts.get(which).getUsername();
													}
												}
											}
											
											for (String id : src_usrs) hashset.add(id);
											
											InfoFragment.this.buffer.setLength(0); // empty the buffer
											for (String id : hashset)
											{
												if (InfoFragment.this.buffer.length() != 0) InfoFragment.this.buffer.append(",");
												InfoFragment.this.buffer.append(id);
											}
											
											String fingerprint = Utilities.md5Encode(InfoFragment.this.buffer.toString());
											
											Intent intent = new Intent(InfoFragment.this.getActivity(), ThreadViewActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.putExtra("con.calbevo.private.new", true);
											intent.putExtra("con.calbevo.private.from", src_usrs);
											intent.putExtra("con.calbevo.private.to", to_users);
											intent.putExtra("con.calbevo.private.network", (int)InfoFragment.this.contact._network);
											intent.putExtra("com.socialscope.private.fingerprint", fingerprint);
											intent.putExtra("com.socialscope.private.group_title", !TextUtils.isEmpty(InfoFragment.this.contact.fullname) ? InfoFragment.this.contact.fullname : InfoFragment.this.contact.username);
											intent.putExtra("com.socialscope.private.group_photos", new String[] {InfoFragment.this.contact.profileimage});
											
											InfoFragment.this.startActivity(intent);
										}
										catch (Exception ie)
										{
											Log.e(TAG, "Private Message", ie);
										}
									}
								};
								
								if ((null != from_users) && (from_users.length >= 1) && (!TextUtils.isEmpty(from_users[0])))
								{
									listener.onClick(null, -1);
								}
								else
								{
									NetworkType network = SocialScopePreferences.getInstance().getNetwork(InfoFragment.this.contact._network);
									
									List<NetworkAccount> acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(network.getId());
									
									// Each account is labeled with its username on networks that
									// support usernames, otherwise with the network name.
									String[] options = new String[acts.size()];
									
									if ((null != acts) && (!acts.isEmpty()))
									{
										for (int i = 0; i < acts.size(); i++)
										{
											if (network.supportsCapability("supportsUsernames"))
											{
												options[i] = acts.get(i).getUsername();
											}
											else
											{
												options[i] = network.getName();
											}
										}
									}
									
									NotificationUtilities.createListChoiceDialog(InfoFragment.this.getActivity(), InfoFragment.this.getActivity().getString(R.string.lbl_dialog_select_an_account), options, listener).show();
								}
							}
						});
					}
					catch (Exception e)
					{

					}
				}
				
				if (null != actionsView)
				{
					this.info.addView(actionsView);
				}
			}
		}
		
		/**
		 * Adds rows for phone, email, the address (a placeInfo row without title, image or
		 * click-through), a venue's mayor card, and links to the person's Twitter and Facebook
		 * profiles. Tapping a link opens another profile screen in a new task with no source
		 * account.
		 */
		private void setupContact()
		{
			if (this.contact != null)
	        {
				getString(R.string.profile_contact_title);
				
				SocialScopePreferences.getInstance().getNetwork(this.contact._network); 
				
				View view;
				TextView title, desc;
				
				String value = this.profile.getPropertyValue("phone");
				
				if (!TextUtils.isEmpty(value))
				{
					view = this.inflator.inflate(R.layout.contact_description_section, null);
					
					title = (TextView) view.findViewById(R.id.title);
					desc = (TextView) view.findViewById(R.id.summary);
					
					title.setText("PHONE");
					
					desc.setText(value);
					
					this.info.addView(view, this.params);
				}
				
				value = this.profile.getPropertyValue("email");
				if (!TextUtils.isEmpty(value))
				{
					view = this.inflator.inflate(R.layout.contact_description_section, null);
					
					title = (TextView) view.findViewById(R.id.title);
					desc = (TextView) view.findViewById(R.id.summary);
					
					title.setText("Email");
					
					desc.setText(value);
					
					this.info.addView(view, this.params);
				}
				
				final GeoExtension.Place place = this.profile.getPlace();
				if (null != place)
				{
					// The divider is forced visible on the address row.
					view = this.placeInfo(place, this.params, "Address", false, false, false);
					if (null != view)
					{
						View div = view.findViewById(R.id.row_divider);
						if (null != div) div.setVisibility(View.VISIBLE);
					}
					
					if (null != place.mayor)
					{
						view = this.inflator.inflate(R.layout.venue_profile_mayor, null);
						if (null != view)
						{
							TextView name = (TextView) view.findViewById(R.id.name);
							name.setText(place.mayor.getDisplayName());
							
							TextView username = (TextView) view.findViewById(R.id.username);
							username.setText(place.mayor.getUsername());

							URLImageView photo = (URLImageView) view.findViewById(R.id.photo);
							
							String picUrl = place.mayor.getDisplayPicUrl();
							
							if (!TextUtils.isEmpty(picUrl))
							{
								String built_url = (String) Utilities.buildProfileImageDownloadUri(place.mayor.getNetwork(), picUrl, Utilities.ResizeType.profile);
								UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
							}
							else
							{
								photo.resetImage();
							}
							// The mayor card opens the mayor's profile, reusing this contact's
							// source account.
							view.findViewById(R.id.mayor_card).setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									ContactRecord rec = new ContactRecord();
									
									rec._network = place.mayor.getNetwork();
									rec.fullname = place.mayor.getDisplayName();
									rec.username = place.mayor.getUsername();
									rec.uid = place.mayor.getUid();
									rec.profileimage = place.mayor.getDisplayPicUrl();
									rec.source_account = InfoFragment.this.contact.source_account;
									rec._network = place.mayor.getNetwork();
									
									Intent intent = new Intent(InfoFragment.this.getActivity(), NetworkProfileActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra(NetworkProfileActivity.KEY_CONTACT, rec);
									InfoFragment.this.startActivity(intent);
								}
							});
							this.info.addView(view, this.params);
						}
					}
				}
				
				value = this.profile.getPropertyValue("twitter_screen_name");
				if (!TextUtils.isEmpty(value))
				{
					view = this.inflator.inflate(R.layout.contact_description_section, null);
					
					title = (TextView) view.findViewById(R.id.title);
					desc = (TextView) view.findViewById(R.id.summary);
					
					title.setText("Twitter");
					
					desc.setText(value);
					
					final String tUsername = value;
					
					view.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The Twitter screen name is passed as the uid.
							ContactRecord rec = new ContactRecord();
							rec._network = NetworkType.twitter;
							rec.uid = tUsername;
							rec.source_account = null;
							
							Intent intent = new Intent(InfoFragment.this.getActivity(), NetworkProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra(NetworkProfileActivity.KEY_CONTACT, rec);
							InfoFragment.this.startActivity(intent);
						}
					});
					
					this.info.addView(view, this.params);
				}
				
				value = this.profile.getPropertyValue("facebook_uid");
				if (!TextUtils.isEmpty(value))
				{
					view = this.inflator.inflate(R.layout.contact_description_section, null);
					
					title = (TextView) view.findViewById(R.id.title);
					desc = (TextView) view.findViewById(R.id.summary);
					
					title.setText("Facebook");
					
					desc.setText("Open Profile");
					
					final String fUid = value;
					
					view.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							ContactRecord rec = new ContactRecord();
							rec._network = NetworkType.facebook;
							rec.uid = fUid;
							rec.source_account = null;
							
							Intent intent = new Intent(InfoFragment.this.getActivity(), NetworkProfileActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra(NetworkProfileActivity.KEY_CONTACT, rec);
							InfoFragment.this.startActivity(intent);
						}
					});
					
					this.info.addView(view, this.params);
				}
	        	
	        }
		}
		
		private void setupInCommmon()
		{
		}
		
		/**
		 * Builds every section in a fixed order. Friendship must come before actions because
		 * actions read mCanFriendComment. The inflater and shared layout params are created on
		 * first use.
		 */
		private void setupInfoSection()
		{
			if (this.inflator == null)
			{
				this.inflator = LayoutInflater.from( this.getActivity());
			}
			
			if (this.params == null)
			{
				this.params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			
			// Friendship first, if applicable
			this.setupFriendship();
			
			this.setupMoreButton();
			
			this.setupActions();
			
			this.setupStats();
			
			this.setupAbout();
			
			this.setupContact();
			
			this.setupInCommmon();
			
			this.setupExperience();
			
			this.setupEducation();
			
			this.setupPersonalInfo();
			
			this.setupInterests();
		}
		
		/**
		 * Favorites reuses InfoOnClickListener with a null view to open the contact's Twitter
		 * favorites; the check-in item opens the composer for a check-in at the profile's place.
		 */
		@Override
	    public boolean onOptionsItemSelected(MenuItem item)
		{
	        boolean handled = false;
	        
	        switch(item.getItemId())
	        {
	        case CHECKIN_MENU_ITEM:
	        	Intent intent = new Intent(this.getActivity(), PostUpdateActivity.class);
    			intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.checkin.toString());
				intent.putExtra("com.ss.post.geo", this.profile.getPlace());
		        this.startActivity(intent);
	        	handled = true;
	        	break;
	        	
	        case FAVORITES_MENU_ITEM:
	        	new InfoOnClickListener(this.getActivity(), InfoOnClickListener.InfoType.favorite, this.contact).onClick(null);
	        	handled = true;
	        	break;
	        	
	        default:
	            handled = super.onOptionsItemSelected(item);
	        }
	        
			return handled;
	    }
		
		/**
		 * The favorites item is added only for Twitter contacts.
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
			super.onCreateOptionsMenu(menu, inflater);
			
			if ((null != this.profile) && (null != this.profile.getPlace()) && (this.profile.getPlace().supports(CommandType.CHECKIN)))
			{
			}
			
			if ((null != this.contact) && (this.contact._network == NetworkType.twitter))
			{
				menu.add(0, FAVORITES_MENU_ITEM, 0, R.string.lbl_profile_stats_favorites);
			}
		}
		
		/**
		 * Main-thread rebuild after a fetch. It clears info, backfills blank contact fields,
		 * rebuilds the sections, passes the profile up through the callback and applies any
		 * preselected tab. It does nothing while profile is null, for example after a failed
		 * fetch.
		 */
		private Runnable infoRunnable = new Runnable()
		{
			public void run()
			{
				if (InfoFragment.this.profile != null)
				{
					InfoFragment.this.info.removeAllViews();

					if (InfoFragment.this.inflator == null && InfoFragment.this.getActivity() != null)
					{
						InfoFragment.this.inflator = LayoutInflater.from(InfoFragment.this.getActivity());
					}

					if (TextUtils.isEmpty(InfoFragment.this.contact.profileimage))
					{
						InfoFragment.this.contact.username = TextUtils.isEmpty(InfoFragment.this.contact.username) ? InfoFragment.this.profile.getUsername() : InfoFragment.this.contact.username;
						InfoFragment.this.contact.fullname = TextUtils.isEmpty(InfoFragment.this.contact.fullname) ? InfoFragment.this.profile.getName() : InfoFragment.this.contact.fullname;
						InfoFragment.this.contact.profileimage = TextUtils.isEmpty(InfoFragment.this.contact.profileimage) ? InfoFragment.this.profile.getPhoto() : InfoFragment.this.contact.profileimage;
					}

					InfoFragment.this.setupInfoSection();

					if (null != InfoFragment.this.callback)
					{
						InfoFragment.this.callback.updateProfile(InfoFragment.this.profile);
					}

					NetworkProfileActivity activity = (NetworkProfileActivity) InfoFragment.this.getActivity();
					if ((null != activity) && (activity.mPreSelectedTab != -1))
					{
						// The tab switch waits until the profile is shown, so a screen reopened
						// from the filter popup lands on the same tab.
						activity.mTabHost.setCurrentTab(activity.mPreSelectedTab);
					}
				}
			}
		};
		
		/**
		 * Follows or unfollows: a FRIENDS status runs DestroyFriendShipTask and any other status
		 * runs CreateFriendShipTask. The shared callback copies the returned status and display
		 * text into the held status and relabels the button found under the held view. A null
		 * result shows the error's message, or a general error when there is none.
		 */
		private class FriendshipClickListener implements View.OnClickListener
		{			
			private NetworkProfile.FriendshipStatus status = null;
			private View view = null;
			
			public FriendshipClickListener(NetworkProfile.FriendshipStatus _status, View _view)
			{
				this.status = _status;
				this.view = _view;
			}
			
			CreateFriendShipTask.FriendshipCallback callback = new CreateFriendShipTask.FriendshipCallback()
			{
				public void execute(NetworkProfile.FriendshipStatus friendship, Response.SocialScopeError error)
				{
					if (null != friendship)
					{
						FriendshipClickListener.this.status.status = friendship.status;
						
						FriendshipClickListener.this.status.display = friendship.display;
						
						Button button = (Button) view.findViewById(R.id.friendship);
						
						switch(FriendshipClickListener.this.status.status)
						{
						case NetworkProfile.FriendshipStatus.NO_FRIENDS:
							button.setText("Follow");
							break;
							
						case NetworkProfile.FriendshipStatus.FRIENDS:
							button.setText("Unfollow");
							break;
							
						case NetworkProfile.FriendshipStatus.PENDING:
							button.setText("Pending");
							break;
							
						default:
							break;
						}
					}
					else 
					{
						Dialog d = NotificationUtilities.createOkDialog(InfoFragment.this.getActivity(), (null != error ? error.getMessage() : InfoFragment.this.getString(R.string.error_general)), null);
						d.show();
					}
				}
			}; 

			@Override
			public void onClick(View v)
			{
				if (null != this.status)
				{
					if (this.status.status == NetworkProfile.FriendshipStatus.FRIENDS)
					{
						DestroyFriendShipTask task = new DestroyFriendShipTask(InfoFragment.this.getActivity(), this.callback);
						
						task.safeExecute(this.status);
					}
					else
					{
						CreateFriendShipTask task = new CreateFriendShipTask(InfoFragment.this.getActivity(), this.callback);
						
						task.safeExecute(this.status);
					}
				}
			}
			
		}
		
		/**
		 * Offers the extra commands for a friendship status in a list dialog and runs the chosen
		 * one. choices is rebuilt on each click in step with the labels, so the dialog index maps
		 * straight to a command.
		 */
		private class FriendshipMoreClickListener implements View.OnClickListener
		{
			/**
			 * Fixed menu order: block, mute, report spam, invite.
			 */
			private final CommandType[] support_commands = {CommandType.BLOCKING, CommandType.MUTING, CommandType.REPORT_SPAM, CommandType.INVITING};
			
			private NetworkProfile.FriendshipStatus status = null;
			
			protected CommandType[] choices = null;
			
			protected View friendship = null;
			
			public FriendshipMoreClickListener(View friendship, NetworkProfile.FriendshipStatus _status)
			{
				this.status = _status;
				
				this.friendship = friendship;
			}
			
			private DialogInterface.OnClickListener selectionListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					
					CommandType type = FriendshipMoreClickListener.this.choices[which];
					
					switch(type)
					{
					case BLOCKING:
						// Blocking toggles on the current isBlocked flag; on success the flag
						// flips, so the next menu shows the opposite label.
						if (FriendshipMoreClickListener.this.status.isBlocked)
						{
							new TwitterDestroyBlockTask(InfoFragment.this.getActivity(), new UpdateFunctionsUtilities.UpdateFunctionsCallback()
							{
								@Override
								public void execute(Boolean success, Response.SocialScopeError error)
								{
									if (success)
									{
										FriendshipMoreClickListener.this.status.isBlocked = false;
									}
									else
									{
										Dialog d = NotificationUtilities.createOkDialog(InfoFragment.this.getActivity(), ((null != error) ? error.getMessage() : InfoFragment.this.getString(R.string.error_general)), null);
										
										d.show();
									}
								}
							}).execute(FriendshipMoreClickListener.this.status);
						}
						else
						{
							new TwitterCreateBlockTask(InfoFragment.this.getActivity(), new UpdateFunctionsUtilities.UpdateFunctionsCallback()
							{
								@Override
								public void execute(Boolean success, Response.SocialScopeError error)
								{
									if (success)
									{
										FriendshipMoreClickListener.this.status.isBlocked = true;
									}
									else
									{
										Dialog d = NotificationUtilities.createOkDialog(InfoFragment.this.getActivity(), ((null != error) ? error.getMessage() : InfoFragment.this.getString(R.string.error_general)), null);
										
										d.show();
									}
								}
							}).execute(FriendshipMoreClickListener.this.status);
						}
						break;
						
					case MUTING:
						
						// Muting uses the profile's first account, and with no accounts nothing
						// happens; unmuting deletes the stored mute. Both refresh the description
						// line when they succeed.
						if (FriendshipMoreClickListener.this.status.mute == null)
						{
							if ((null != InfoFragment.this.profile.getAccounts()) && (InfoFragment.this.profile.getAccounts().size() > 0))
							{
								UpdateFunctionsUtilities.createMute(InfoFragment.this.getActivity(), (UpdateUser) InfoFragment.this.profile.getAccounts().get(0), new CreateMuteTask.CreateMuteCallback()
								{
									public void execute(Boolean success, ArrayList<MuteVO> mutes, Response.SocialScopeError error)
									{
										if (success && (null != mutes) && (mutes.size() > 0))
										{
											FriendshipMoreClickListener.this.status.mute = mutes.get(0);
											InfoFragment.this.setFriendshipDescriptionText(friendship, FriendshipMoreClickListener.this.status);
										}
										else
										{
											Dialog d = NotificationUtilities.createOkDialog(InfoFragment.this.getActivity(), ((null != error) ? error.getMessage() : InfoFragment.this.getString(R.string.error_general)), null);
											
											d.show();
										}
									}
								});
							}
						}
						else
						{
							UpdateFunctionsUtilities.deleteMute(InfoFragment.this.getActivity(), FriendshipMoreClickListener.this.status.mute, new UpdateFunctionsUtilities.UpdateFunctionsCallback()
							{
								@Override
								public void execute(Boolean success, Response.SocialScopeError error)
								{
									if (success)
									{
										FriendshipMoreClickListener.this.status.mute = null;
										InfoFragment.this.setFriendshipDescriptionText(friendship, FriendshipMoreClickListener.this.status);
									}
									else
									{
										Dialog d = NotificationUtilities.createOkDialog(InfoFragment.this.getActivity(), ((null != error) ? error.getMessage() : InfoFragment.this.getString(R.string.error_general)), null);
										
										d.show();
									}
								}
							});
						}
						
						break;
						
					// Report spam only shows a dialog on error; success is silent.
					case REPORT_SPAM:
						new TwitterReportSpamTask(InfoFragment.this.getActivity(), new UpdateFunctionsUtilities.UpdateFunctionsCallback()
						{
							@Override
							public void execute(Boolean success, Response.SocialScopeError error)
							{
								if (null != error)
								{
									Dialog d = NotificationUtilities.createOkDialog(InfoFragment.this.getActivity(), error.getMessage(), null);
									
									d.show();
								}
							}
						}).execute(FriendshipMoreClickListener.this.status);
						break;
						
					// The invite name falls back from the contact's full name to the profile name,
					// then from the contact's username to the profile username. It replaces [NAME]
					// in the confirmation text, and only the positive button sends the invite.
					case INVITING:
						
						String name;
						if (TextUtils.isEmpty(InfoFragment.this.contact.fullname))
						{
							name = InfoFragment.this.profile.getName();
						}
						else
						{
							name = InfoFragment.this.contact.fullname;
						}
						
						if (TextUtils.isEmpty(name))
						{
							if (TextUtils.isEmpty(InfoFragment.this.contact.username))
							{
								name = InfoFragment.this.profile.getUsername();
							}
							else
							{
								name = InfoFragment.this.contact.username;
							}
						}
						
						CharSequence message = TextUtils.replace(InfoFragment.this.getString(R.string.invite_send_confirm), new String[] {"[NAME]"}, new String[] {name});
						
						Dialog d = NotificationUtilities.createAlertDialog(InfoFragment.this.getActivity(), message, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int id)
							{
								if (id == Dialog.BUTTON_POSITIVE)
								{
									InviteRecipient recp = new InviteRecipient();
									recp.source = FriendshipMoreClickListener.this.status.source_uid;
									recp.name = TextUtils.isEmpty(InfoFragment.this.contact.fullname) ? InfoFragment.this.profile.getName() : InfoFragment.this.contact.fullname;
									// A negative status network means none was given, so the
									// contact's network is used.
									recp.network = (FriendshipMoreClickListener.this.status.network < 0) ? InfoFragment.this.contact._network : FriendshipMoreClickListener.this.status.network;
									recp.username = TextUtils.isEmpty(InfoFragment.this.contact.username) ? InfoFragment.this.profile.getUsername() : InfoFragment.this.contact.username;
									recp.uid = InfoFragment.this.contact.uid;
									
									String name = recp.name;
									
									if (null != recp)
									{
										new SendInviteTask(InfoFragment.this.getActivity(), new SendInviteCallbackImpl(InfoFragment.this.getActivity(), recp, name)).safeExecute(recp);
									}
								}
							}
						});
						
						d.show();
						break;
					}
				}
			};

			/**
			 * Lists a command when the status supports it; INVITING is also listed when the
			 * network supports public messages. No dialog opens when nothing qualifies or the
			 * fragment is detached.
			 */
			@Override
			public void onClick(View v)
			{
				if ((null != this.status) && (null != this.status.getCommands()) && (!this.status.getCommands().isEmpty()) && (null != InfoFragment.this.getActivity()))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(InfoFragment.this.getActivity());
					
					List<CommandType> types = new ArrayList<CommandType>();
					
					boolean enable_inviting = false;
					
					NetworkType network = SocialScopePreferences.getInstance().getNetwork((this.status.network < 0) ? InfoFragment.this.contact._network : this.status.network); 
					
					if ((null != network) && (network.supportsCapability("supportsSendingPublicMessages")))
					{
						enable_inviting = true;
					}
					
					for (CommandType type : this.support_commands)
					{
						if ( ((type == CommandType.INVITING) && enable_inviting) || (this.status.supports(type)))
						{
							if ((type == CommandType.BLOCKING) || (type == CommandType.MUTING) || (type == CommandType.REPORT_SPAM) || (type == CommandType.INVITING))
							{
								types.add(type);
							}
						}
					}
					
					if (!types.isEmpty())
					{
						this.choices = new CommandType[types.size()];
						
						String[] options = new String[types.size()];
						
						for (int i = 0; i < types.size(); i++)
						{
							CommandType type = types.get(i);
							switch(type)
							{
							case BLOCKING:
								if (this.status.isBlocked)
								{
									options[i] = InfoFragment.this.getString(R.string.profile_more_unblock);
								}
								else
								{
									options[i] = InfoFragment.this.getString(R.string.profile_more_block);
								}
								
								this.choices[i] = type;
								break;
								
							case MUTING:
								if (this.status.mute != null)
								{
									options[i] = InfoFragment.this.getString(R.string.profile_more_unmute);
								}
								else
								{
									options[i] = InfoFragment.this.getString(R.string.profile_more_mute);
								}
								
								this.choices[i] = type;
								break;
								
							case REPORT_SPAM:
								options[i] = InfoFragment.this.getString(R.string.profile_more_report_spam);
								this.choices[i] = type;
								break;
								
							case INVITING:
								options[i] = InfoFragment.this.getString(R.string.profile_more_send_invite);
								this.choices[i] = type;
								break;
								
							default:
								break;
							}
						}
						
						builder.setItems(options, this.selectionListener);
						
						Dialog dialog = builder.create();
						
						dialog.setCanceledOnTouchOutside(true);
						
						dialog.show();
					}
				}
			}
		}
		
		/**
		 * Click handler for the stat cells and the favorites menu, dispatched on InfoType, with
		 * the context held weakly. contact is a ContactRecord for the list and favorites types and
		 * must be a NetworkProfile for tips, which casts it back.
		 */
		private static class InfoOnClickListener implements View.OnClickListener
		{
			public enum InfoType {status, following, followers, favorite, tips, mutual_friends, not_friends};
			
			private Reference<Context> context = null;
			
			private InfoType type = null;
			
			private Object contact = null;
			
			private LocalCallbackHandler callback = null;
			
			public InfoOnClickListener(Context _context, InfoType _type, ContactRecord _contact)
			{
				this.context = new WeakReference<Context>(_context);
				this.type = _type;
				this.contact = _contact;
			}
			
			public InfoOnClickListener(Context _context, InfoType _type, NetworkProfile _contact)
			{
				this.context = new WeakReference<Context>(_context);
				this.type = _type;
				this.contact = _contact;
			}
			
			/**
			 * Used where no contact is needed, as for the status and not_friends types.
			 */
			public InfoOnClickListener(Context _context, InfoType _type)
			{
				this(_context, _type, (ContactRecord) null);
			}
			
			public void setCallback(LocalCallbackHandler _callback)
			{
				this.callback = _callback;
			}
			
			@Override
			public void onClick(View v)
			{
				if (this.type == InfoType.followers)
				{
					Intent intent = new Intent(this.context.get(), FriendsListActivity.class);
					intent.putExtra("FriendsListActivity.KEY_CONTACT", (ContactRecord) this.contact);
					intent.putExtra("FriendsListActivity.KEY_LIST_TYPE", FriendsListActivity.list_types.followers.toString());
					this.context.get().startActivity(intent);
				}
				else if (this.type == InfoType.following)
				{
					Intent intent = new Intent(this.context.get(), FriendsListActivity.class);
					intent.putExtra("FriendsListActivity.KEY_CONTACT", (ContactRecord) this.contact);
					intent.putExtra("FriendsListActivity.KEY_LIST_TYPE", FriendsListActivity.list_types.friends.toString());
					this.context.get().startActivity(intent);
				}
				else if (this.type == InfoType.mutual_friends)
				{
					Intent intent = new Intent(this.context.get(), FriendsListActivity.class);
					intent.putExtra("FriendsListActivity.KEY_CONTACT", (ContactRecord) this.contact);
					intent.putExtra("FriendsListActivity.KEY_LIST_TYPE", FriendsListActivity.list_types.mutual.toString());
					this.context.get().startActivity(intent);
				}
				else if (this.type == InfoType.favorite)
				{
					Intent intent = new Intent(this.context.get(), TwitterUserFavoritesActivity.class);
					intent.putExtra("TwitterUserFavoritesActivity.KEY_CONTACT", (ContactRecord) this.contact);
					this.context.get().startActivity(intent);
				}
				else if (this.type == InfoType.status)
				{
					try
					{
						// Switches to the updates tab by tag, which is its title; errors are
						// ignored.
						if (null != this.callback) this.callback.setCurrentTabByTag(WHATSNEW_TAB_TITLE);
					}
					catch (Exception ie)
					{
						
					}
				}
				else if (this.type == InfoType.tips)
				{
					Intent intent = new Intent(this.context.get(), DetailViewActivity.class);
					intent.putExtra("com.socialscope.detail.placeid", ((NetworkProfile) this.contact).getId());
					this.context.get().startActivity(intent);
				}
				else if (this.type == InfoType.not_friends)
				{
					Toast.makeText(this.context.get(), R.string.lbl_action_not_friends, Toast.LENGTH_SHORT).show();
				}
			}
			
		}

		/**
		 * Fetches the contact's NetworkProfile off the main thread and stores it in the fragment;
		 * the UI is rebuilt by infoRunnable, which onPostExecute posts. While it runs, it sits in
		 * the activity's waiting list so the header spinner shows.
		 */
		private class InfoTask extends AsyncTask<ContactRecord, Void, Boolean>
		{
			private static final String TAG = "LoginTask";

			private Response.SocialScopeError error;

			@Override
			protected void onPreExecute()
			{
				if (InfoFragment.this.callback != null)
				{
					InfoFragment.this.callback.addWaiting(this);
				}
			}

			@Override
			protected Boolean doInBackground( ContactRecord... params)
			{
				try
				{
					CalbeVoApplication ss = (CalbeVoApplication) InfoFragment.this.getActivity().getApplication();

					synchronized (mInfo_lock)
					{
						mInfoExeCount++;
					}
					
					ContactRecord _contact = params[0];
					
					if (this.isCancelled())
					{
						return false;
					}
					
					Arg[] content;

					// Request arguments: the _ss_id alone when known; otherwise network, user and
					// user_type from the fragment's contact, plus source when the passed copy has
					// a source account. Example: with no _ss_id and source "123", four arguments
					// are sent.
					if (!TextUtils.isEmpty(_contact._ss_id))
					{
						content = new Arg[] { new Arg("ss_id", _contact._ss_id) };
					}
					else
					{
						content = new Arg[TextUtils.isEmpty(_contact.source_account)  ? 3 : 4];
						
						content[0] = new Arg("network", String.valueOf(InfoFragment.this.contact._network));
						content[1] = new Arg("user", InfoFragment.this.contact.uid);
						content[2] = new Arg("user_type", String.valueOf(InfoFragment.this.contact.user_type));
						
						if (!TextUtils.isEmpty(_contact.source_account))
						{
							content[3] = new Arg("source", _contact.source_account);
						}
					}
					
					// Cancellation is checked between steps so that a destroyed fragment's task
					// stops before it writes to the fragment.
					if (this.isCancelled())
					{
						return false;
					}
					
					Request req = Request.get(InfoFragment.this.getActivity(), RequestURI.NETWORK_USER_INFO, content, null, null, null);
					Response response = req.execute(ss.getConnection());

					this.error = response.getException();

					if (this.error != null)
					{
						return false;
					}

					NetworkProfile p = (NetworkProfile) response.getContent("com.calbevo.lib.web.request.USER_INFO");

					if (this.isCancelled())
					{
						return false;
					}
					
					// Assigned on the worker thread; the main thread reads it in infoRunnable,
					// which is posted only after the task finishes.
					InfoFragment.this.profile = p;

					// The profile's first account updates the contact record, so a profile with no
					// accounts ends in the generic error path.
					UpdateUser profileUser = (UpdateUser) InfoFragment.this.profile.getAccounts().get(0);

					InfoFragment.this.contact.updateRecord(profileUser);
					
					if (this.isCancelled())
					{
						return false;
					}

					// Each friendship status is stamped with the uid of the profile's first
					// account.
					if (InfoFragment.this.profile != null && InfoFragment.this.profile.getFriendshipStatuses() != null)
					{
						for (NetworkProfile.FriendshipStatus stat : InfoFragment.this.profile.getFriendshipStatuses())
						{
							stat.user = ((UpdateUser) InfoFragment.this.profile.getAccounts().get(0)).getUid();
						}
					}
					else 
					{
						if (this.isCancelled())
						{
							return false;
						}
						
						p = (NetworkProfile) response.getContent("com.calbevo.lib.web.request.USER_INFO");

						if ((null != p) && (null != InfoFragment.this.profile) && (null != p.getFriendshipStatuses()))
						{
							for (NetworkProfile.FriendshipStatus stat : p.getFriendshipStatuses())
							{
								stat.user = ((UpdateUser) p.getAccounts().get(0)).getUid();

								InfoFragment.this.profile.addFriendShip(stat);
							}
						}
					}
				}
				catch (CredentialsException ce)
				{
					// A credentials failure becomes a 400 error with a localized message; any
					// other exception becomes error -1 carrying its message.
					this.error = new Response.SocialScopeError(400, InfoFragment.this.getActivity().getString(R.string.error_400));
					return false;
				}
				catch (Exception e)
				{
					Log.d(TAG, "Exception", e);
					
					this.error = new Response.SocialScopeError(-1, e.getMessage());
					
					return false;
				}

				return true;
			}

			/**
			 * Decrements the shared count and, success or not, posts the rebuild when no InfoTask
			 * is left and the fragment is still attached; infoRunnable itself skips the rebuild
			 * when there is no profile. It then releases the spinner and clears mInfoTask.
			 */
			@Override
			protected void onPostExecute(Boolean success)
			{
				synchronized (mInfo_lock)
				{
					mInfoExeCount--;
				}
				
				if ((mInfoExeCount <= 0) && (InfoFragment.this.getActivity() != null))
				{
					InfoFragment.this.handler.post(InfoFragment.this.infoRunnable);
				}
				
				if (InfoFragment.this.callback != null)
				{
					InfoFragment.this.callback.removeWaiting(this);
				}
				
				synchronized (InfoFragment.this.mInfoTask_lock)
				{
					InfoFragment.this.mInfoTask = null;
				}
			}
			
			/**
			 * Balances the counter and the spinner when the task is cancelled; no rebuild is
			 * posted.
			 */
			@Override
			protected void onCancelled()
			{
				synchronized (mInfo_lock)
				{
					mInfoExeCount--;
				}
				
				if (InfoFragment.this.callback != null)
				{
					InfoFragment.this.callback.removeWaiting(this);
				}
			}
		}
	}
	
	/**
	 * Drives the action-bar filter button once a unified contact with several network profiles is
	 * found. The button toggles a ProfileNetworkFilterPopup listing the sub-contacts. A pick
	 * either reopens this screen for another network profile or opens ViewContactActivity for the
	 * unified record. The activity is held weakly.
	 */
	private class NetworkFilterListener implements View.OnClickListener, ProfileNetworkFilterPopup.ChangeListener, PopupWindow.OnDismissListener
	{
		
		private WeakReference<NetworkProfileActivity> context = null;
		
		private ProfileNetworkFilterPopup popup = null;
		
		private UnifiedContactsMerger.AutoCompleteRecord mUserRecord = null;
		private ArrayList<ContactRecord> mSubContacts;
		
		private int tab_type = -1;
		
		public NetworkFilterListener(UnifiedContactsMerger.AutoCompleteRecord userRecord, ArrayList<ContactRecord> sub_contacts, NetworkProfileActivity _context)
		{
			this.context = new WeakReference<NetworkProfileActivity>(_context);
			this.mUserRecord = userRecord;
			this.mSubContacts = sub_contacts;
			// The tab is captured here and again whenever the popup is built, so the next screen
			// opens on the same tab.
			this.tab_type = NetworkProfileActivity.this.mTabHost.getCurrentTab();
			
			NetworkProfileActivity.this.filter_button = _context.findViewById(R.id.actionbar_filter_button);
			
			if (NetworkProfileActivity.this.filter_button != null)
			{
				_context.setFilterButtonImageResource(NetworkAccount.getNavigationIconResource(NetworkProfileActivity.this.mContact._network));
				_context.setFilterButtonVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onClick(View v)
		{
			if ((null != this.context) && (null != this.context.get()))
			{
				// The popup is built on demand and dropped on dismiss, so each opening reflects
				// the current tab.
				if (null == this.popup)
				{
					this.tab_type = NetworkProfileActivity.this.mTabHost.getCurrentTab();
					this.popup = new ProfileNetworkFilterPopup(this.context.get(), v, this.tab_type, this.mSubContacts, this);
					this.popup.setOnDismissListener(this);
				}
				
				if (this.popup.isShowing())
				{
					this.dismiss();
				}
				else
				{
					int gravity = Gravity.BOTTOM;
					
					this.popup.showAsDropDown(v);
				}
			}
		}
		
		/**
		 * Closes the popup if it is showing and returns whether it was; the reference is cleared
		 * either way, and errors from dismiss are ignored.
		 */
		public boolean dismiss()
		{
			boolean resp = false;

			if ((null != this.popup) && (this.popup.isShowing()))
			{
				try
				{
					this.popup.dismiss();
				}
				catch (Exception e)
				{
				}
				resp = true;
			}
			this.popup = null;
			
			return resp;
		}
		
		/**
		 * A pick with a different uid reopens this activity for it with CLEAR_TOP, no animation
		 * and the current tab; the same uid does nothing. A null pick stands for the unified entry
		 * and opens ViewContactActivity with the record, the sub-contacts and the profile.
		 */
		@Override
		public void selected(ContactRecord act)
		{
			if ((null != this.context) && (null != this.context.get()))
			{
				if (null != act)
				{
					if ((NetworkProfileActivity.this.mContact == null) || (!NetworkProfileActivity.this.mContact.uid.equals(act.uid)))
					{
						Intent intent = new Intent(this.context.get(), NetworkProfileActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra(NetworkProfileActivity.KEY_SELECTED_TAB, this.tab_type);
						intent.putExtra(KEY_CONTACT, act);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						NetworkProfileActivity.this.startActivity(intent);
						NetworkProfileActivity.this.overridePendingTransition(0, 0);
					}
				}
				else if (this.mUserRecord != null)
				{
					Intent intent = new Intent(this.context.get(), ViewContactActivity.class);
					intent.putExtra("com.scope.view.profile.contact", this.mUserRecord);
					intent.putExtra("com.scope.view.profile.sub.contacts", this.mSubContacts);
					intent.putExtra("com.scope.view.profile.profileobject", NetworkProfileActivity.this.mNetworkProfile);
					intent.putExtra("com.scope.view.profile.selected_tab", this.tab_type);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					NetworkProfileActivity.this.startActivity(intent);
				}
			}
		}
		
		/**
		 * Clears the popup so the next click rebuilds it.
		 */
		@Override
		public void onDismiss()
		{
			this.popup = null;
		}
	}
	
	/**
	 * Checks the local store for a unified contact that includes this contact and collects that
	 * person's profiles on other networks. Failing that, it checks whether the contact is one of
	 * the user's own accounts. onPostExecute uses the result to set up the filter button. A
	 * cleared context reference ends the lookup with false.
	 */
	private class UnifiedContactCheck extends AsyncTask<ContactRecord, Void, Boolean> 
	{
		private final String TAG = UnifiedContactCheck.class.getSimpleName();
		
		protected ContactHeader u = null;
		protected Reference<Context> context = null;
		protected LocalSpinnerCallback spinner = null;
		
		protected ArrayList<ContactRecord> sub_contacts = new ArrayList<ContactRecord>();
		
		protected UnifiedContactsMerger.AutoCompleteRecord userRecord = null;
		
		public UnifiedContactCheck(Context _context, ContactHeader _u, LocalSpinnerCallback _spinner)
		{
			this.u = _u;
			this.spinner = _spinner;
			this.context = new WeakReference<Context>(_context);
		}
		
		@Override
		protected void onPreExecute()
		{
			if (null != this.spinner)
			{
				this.spinner.addWaiting(this);
			}
		}
		
		@Override
		protected Boolean doInBackground(ContactRecord...params)
		{
			if ((null != params) && (params.length > 0))
			{
				if (null == this.context)
				{
					return false;
				}
				
				Context localContext = this.context.get();
				
				if (null == localContext)
				{
					return false;
				}
				
				ContactRecord _contact = params[0];
				
				if ((null != _contact) && ((!TextUtils.isEmpty(_contact.uid) || (!TextUtils.isEmpty(_contact.username)))))
				{
					String graph_id = null;
					
					StringBuffer buffer = new StringBuffer();
					
					// first check to see if the user is already associated with a unified contact
					try
					{
						if (this.isCancelled()) return false;
						
						buffer.setLength(0);
						// Matches on uid unless it is empty or equal to the username, in which
						// case it matches on username; network is always included. Single quotes
						// are doubled to keep the SQL literal closed. Example: uid o'neil on
						// network 1 gives uid='o''neil' AND network=1.
						if (!TextUtils.isEmpty(_contact.uid) && (!TextUtils.equals(_contact.uid,_contact.username)))
						{
							buffer.append("uid");
							buffer.append("='");
							buffer.append(_contact.uid.replace("'", "''"));
						}
						else
						{
							buffer.append("username");
							buffer.append("='");
							buffer.append(_contact.username.replace("'", "''"));
						}
						buffer.append('\'');
						
						buffer.append(" AND ");
						
						buffer.append("network");
						buffer.append('=');
						buffer.append(_contact._network);
						
						Cursor cursor = null;
						try
						{
							cursor = localContext.getContentResolver().query(DataStoreDefinition.ContactPersons.CONTENT_URI, DataStoreDefinition.ContactPersons.friends_projection, buffer.toString(), null, null);
	
							// The first matching row whose network is known supplies the graph id
							// from its cookie.
							if ((null != cursor) && (cursor.isBeforeFirst()))
							{
								while (cursor.moveToNext())
								{
									try
									{
										ContactRecord cont = DataStoreDefinition.ContactPersons.getContactRecord(cursor);
										
										if (null != cont)
										{
											NetworkType net = SocialScopePreferences.getInstance().getNetwork(cont._network);
											if (null != net)
											{
												graph_id = cont._cookie;
												break;
											}
										}
									}
									catch (Exception ie)
									{
										Log.d(TAG, "oncreate more: ", ie);
									}
								}
							}
						}
						catch (Exception ie)
						{
							Log.d(TAG, "Database Query: ", ie);
						}
						finally
						{
							if (cursor != null)
							{
								cursor.close();
							}
						}
					}
					catch (Exception e)
					{
						
					}
					
					if (this.isCancelled()) return false;
					
					if (!TextUtils.isEmpty(graph_id))
					{
						buffer.setLength(0);
						buffer.append("graph_id");
						buffer.append("='");
						buffer.append(graph_id.replace("'", "''"));
						buffer.append('\'');
						
						Cursor cursor = null;
						UnifiedContactsMerger.AutoCompleteRecord record = null;
						try
						{
							// When several unified rows share the graph id, the last one read
							// wins.
							cursor = localContext.getContentResolver().query(DataStoreDefinition.UnifiedContacts.CONTENT_URI, null, buffer.toString(), null, null);
	
							if ((null != cursor) && (cursor.isBeforeFirst()))
							{
								while (cursor.moveToNext())
								{
									try
									{
										record = DataStoreDefinition.UnifiedContacts.getAutoCompleteRecord(cursor);
									}
									catch (Exception ie)
									{
										Log.d(TAG, "oncreate more: ", ie);
									}
								}
							}
						}
						catch (Exception ie)
						{
							Log.d(TAG, "Database Query: ", ie);
						}
						finally
						{
							if (cursor != null)
							{
								cursor.close();
							}
						}
						
						if (this.isCancelled()) return false;
						
						// Every contact row on that graph with a known network becomes a
						// sub-contact. The method returns true even if none match.
						if (null != record)
						{
							this.userRecord = record;
							// second, check for associated contacts
							buffer.setLength(0);
							buffer.append("graph_id");
							buffer.append("='");
							buffer.append(record.graph_id);
							buffer.append('\'');
							
							cursor = null;
							try
							{
								cursor = NetworkProfileActivity.this.getContentResolver().query(DataStoreDefinition.ContactPersons.CONTENT_URI, DataStoreDefinition.ContactPersons.friends_projection, buffer.toString(), null, null);
	
								if ((null != cursor) && (cursor.isBeforeFirst()))
								{
									while (cursor.moveToNext())
									{
										try
										{
											ContactRecord cont = DataStoreDefinition.ContactPersons.getContactRecord(cursor);
											
											if (null != cont)
											{
												NetworkType net = SocialScopePreferences.getInstance().getNetwork(cont._network);
												if (null != net)
												{
													this.sub_contacts.add(cont);
												}
											}
										}
										catch (Exception ie)
										{
											Log.d(TAG, "oncreate more: ", ie);
										}
									}
								}
							}
							catch (Exception ie)
							{
								Log.d(TAG, "Database Query: ", ie);
							}
							finally
							{
								if (cursor != null)
								{
									cursor.close();
								}
							}
							
							return true;
						}
					}
					else
					{
						// With no graph id, a uid that matches one of the user's own accounts
						// builds the record from the user profile and turns every account outside
						// the socialscope network type into a sub-contact.
						boolean isme = false;
						
						if (this.isCancelled()) return false;
						
						if (!TextUtils.isEmpty(_contact.uid))
						{
							NetworkAccount myAct = SocialScopePreferences.getInstance().getUserProfile().getAccount(_contact._network, _contact.uid);
							
							if (null != myAct)
							{
								isme = true;
								
								this.userRecord = new UnifiedContactsMerger.AutoCompleteRecord();
								UserProfile p = SocialScopePreferences.getInstance().getUserProfile();
								if (null != p)
								{
									this.userRecord.name = p.getFullname();
									this.userRecord.description = p.getUsername();
									this.userRecord.photo = p.getPicture();
									
									if ((null != p.getAccounts()) && (!p.getAccounts().isEmpty()))
									{
										for (NetworkAccount act : p.getAccounts())
										{
											if (act.getNetwork() != NetworkType.socialscope)
											{
												ContactRecord c = new ContactRecord();
												c._network = act.getNetwork();
												c.uid = act.getUserId();
												c._ss_id = act.getSSUid();
												c._completable = new String[]{act.getUsername()};
												
												this.sub_contacts.add(c);
											}
										}
									}
								}
							}
						}
						
						if (this.isCancelled()) return false;
						
						if (isme)
						{
							return true;
						}
					}
				}
			}
			
			return false;
		}
		
		/**
		 * With more than one sub-contact, the filter button gets a NetworkFilterListener.
		 * Otherwise, or when nothing was found, the button shows the contact's network icon but is
		 * disabled. onCancelled is reused to release the spinner, and then the task field is
		 * cleared under the lock.
		 */
		@Override
		protected void onPostExecute(final Boolean foundRecord)
		{
			if (foundRecord)
			{
				if (this.sub_contacts.size() > 1)
				{
					NetworkProfileActivity.this.setFilterButtonOnclickListener(new NetworkFilterListener(this.userRecord, this.sub_contacts, NetworkProfileActivity.this));
				}
				else
				{
					NetworkProfileActivity.this.filter_button = NetworkProfileActivity.this.findViewById(R.id.actionbar_filter_button);
					if (null != NetworkProfileActivity.this.filter_button) NetworkProfileActivity.this.filter_button.setEnabled(false);
					NetworkProfileActivity.this.setFilterButtonImageResource(NetworkAccount.getNavigationIconResource(NetworkProfileActivity.this.mContact._network));
					NetworkProfileActivity.this.setFilterButtonVisibility(View.VISIBLE);
				}
			}
			else if (NetworkProfileActivity.this.mContact != null)
			{
				NetworkProfileActivity.this.filter_button = NetworkProfileActivity.this.findViewById(R.id.actionbar_filter_button);
				if (null != NetworkProfileActivity.this.filter_button) NetworkProfileActivity.this.filter_button.setEnabled(false);
				NetworkProfileActivity.this.setFilterButtonImageResource(NetworkAccount.getNavigationIconResource(NetworkProfileActivity.this.mContact._network));
				NetworkProfileActivity.this.setFilterButtonVisibility(View.VISIBLE);
			}
			
			this.onCancelled();
			
			synchronized(NetworkProfileActivity.this.mUnifiedContactCheckTask_lock)
			{
				NetworkProfileActivity.this.mUnifiedContactCheckTask = null;
			}
			
			return;
		}
		
		@Override
		protected void onCancelled()
		{
			if (null != this.spinner)
			{
				this.spinner.removeWaiting(this);
			}
		}
	}
	
	/**
	 * Activity-side implementation of LocalCallbackHandler; finishLoading, startLoading and the
	 * waiting calls all feed the shared waiting list.
	 */
	private class LocalSpinnerCallback implements LocalCallbackHandler
	{
		@Override
		public void finishLoading(Object view, String url)
		{
			NetworkProfileActivity.this.removeWaiting_For(view);
		}

		@Override
		public void addWaiting(Object obj)
		{
			NetworkProfileActivity.this.addWaiting_For(obj);
		}

		@Override
		public void removeWaiting(Object obj)
		{
			NetworkProfileActivity.this.removeWaiting_For(obj);
		}

		/**
		 * Stores the fetched profile, backfills blank contact fields when the photo is missing,
		 * and redraws the header. It writes the profile into the info tab's arguments so a
		 * recreated InfoFragment starts with it. It adds a photo tab when the profile supports
		 * photos and none exists yet. Null is ignored.
		 */
		@Override
		public void updateProfile(NetworkProfile _profile)
		{
			if (null != _profile)
			{
				NetworkProfileActivity.this.mNetworkProfile = _profile;
				
				if (TextUtils.isEmpty(NetworkProfileActivity.this.mContact.profileimage))
				{
					NetworkProfileActivity.this.mContact.username = TextUtils.isEmpty(NetworkProfileActivity.this.mContact.username) ? NetworkProfileActivity.this.mNetworkProfile.getUsername() : NetworkProfileActivity.this.mContact.username;
					NetworkProfileActivity.this.mContact.fullname = TextUtils.isEmpty(NetworkProfileActivity.this.mContact.fullname) ? NetworkProfileActivity.this.mNetworkProfile.getName() : NetworkProfileActivity.this.mContact.fullname;
					NetworkProfileActivity.this.mContact.profileimage = TextUtils.isEmpty(NetworkProfileActivity.this.mContact.profileimage) ? NetworkProfileActivity.this.mNetworkProfile.getPhoto() : NetworkProfileActivity.this.mContact.profileimage;
				}
				
				NetworkProfileActivity.this.setupDetailHeader();
				
				ScopeTabHostPagerAdapter.ScopeTabScope tabspec = ((LocalTabHostPagerAdapter)NetworkProfileActivity.this.mTabsAdapter).getSocialTabSpec(INFO_TAB);
				
				if(null != tabspec)
				{
					tabspec.getArguments().putSerializable(KEY_PROFILE, NetworkProfileActivity.this.mNetworkProfile);
				}
				
				if(((LocalTabHostPagerAdapter)NetworkProfileActivity.this.mTabsAdapter).getSocialTabSpec(PHOTO_TAB) == null && NetworkProfileActivity.this.mNetworkProfile.isDataSupported(NetworkProfile.SUPPORTED_DATA_PHOTOS))
				{
					tabspec = createTabView(PHOTO_TAB_TITLE, PHOTO_TAB, -1, null, null);
					if(tabspec != null)
					{
						mTabsAdapter.addTab(tabspec);
					}
				}
			}
		}

		/**
		 * Ignores ids outside the range of current tabs.
		 */
		@Override
		public void setCurrentTabById(int id)
		{
			if ((id >= 0) && (id < NetworkProfileActivity.this.mTabHost.getTabWidget().getChildCount()) && (null != NetworkProfileActivity.this.mTabHost))
			{
				NetworkProfileActivity.this.mTabHost.setCurrentTab(id);
			}
		}

		@Override
		public void startLoading(Object obj, String url)
		{
			this.addWaiting(obj);
		}

		/**
		 * The tag is a tab title; empty tags are ignored.
		 */
		@Override
		public void setCurrentTabByTag(String tag)
		{
			if ((!TextUtils.isEmpty(tag)) && (null != NetworkProfileActivity.this.mTabHost))
			{
				NetworkProfileActivity.this.mTabHost.setCurrentTabByTag(tag);
			}
		}
	}
	
	/**
	 * Pager adapter that gives every InfoFragment it returns the activity callback and can look up
	 * tab configs by type id.
	 */
	public static class LocalTabHostPagerAdapter extends ScopeTabHostPagerAdapter
	{
		private LocalSpinnerCallback callback = null;

		public LocalTabHostPagerAdapter(FragmentActivity _context, TabHost tabHost, ViewPager pager,
				LocalSpinnerCallback _callback)
		{
			super(_context, tabHost, pager);

			this.callback = _callback;
		}

		/**
		 * The callback is set each time the pager asks for a fragment, including ones restored by
		 * the fragment manager.
		 */
		@Override
		public Fragment getItem(int position)
		{
			Fragment frag = super.getItem(position);

			if ((this.callback != null) && (frag instanceof InfoFragment))
			{
				((InfoFragment) frag).setCallback(this.callback);
			}

			return frag;
		}
		
		/**
		 * Linear search of the adapter's tabs by type id. The last match wins, and null comes back
		 * for a negative id or when nothing matches.
		 */
		public ScopeTabHostPagerAdapter.ScopeTabScope getSocialTabSpec(int id)
		{
			ScopeTabHostPagerAdapter.ScopeTabScope spec = null;
			
			if((id >= 0) && (mTabs != null))
			{
				for(ScopeTabHostPagerAdapter.ScopeTabScope tag : mTabs)
				{
					if(tag.getId() == id)
						spec = tag;
				}
			}
			
			return spec;
		}
	}
}
