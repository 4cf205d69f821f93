/*
 * Shows a contact's profile screen. onCreate builds a header record (contact) and a list of
 * per-network sub-contacts from one of three intent sources: the signed-in user's own profile, a
 * serialized NetworkProfile, or an AutoCompleteRecord with either a passed list or a
 * content-provider query by graph_id. That state then feeds the header, a three-tab pager (info,
 * updates, photos) and an action-bar network filter. sub_contacts reaches each tab fragment
 * through its arguments and reaches NetworkFilterListener through its constructor. A right-swipe
 * gesture on the first tab closes the screen, and an optional ad container follows the activity
 * lifecycle.
 */
package com.calbevo.lib.activity.contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.contacts.ProfileNetworkFilterPopup.ChangeListener;
import com.calbevo.lib.activity.contacts.UnifiedContactsMerger.AutoCompleteRecord;
import com.calbevo.lib.activity.contacts.detail.fragments.UserAlbumsFragment;
import com.calbevo.lib.activity.contacts.detail.fragments.WhatNewFragment;
import com.calbevo.lib.activity.detail.PhotoImageFullScreen;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.activity.widget.ContactHeader;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSAdContainer;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.vo.user.NetworkProfile;
import com.calbevo.lib.vo.user.UpdateUser;
import com.calbevo.lib.vo.user.UserProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the TabHost change listener so the pager and tab title colours follow the selected tab,
 * and as the gesture listener for swipe-to-close.
 */
public class ViewContactActivity extends SocialScopeFragmentActivity implements OnTabChangeListener, OnGesturePerformedListener {
	private static final String TAG = ViewContactActivity.class.getSimpleName();
	/**
	 * Intent extra keys. onCreate checks KEY_MY_PROFILE first, then KEY_PROFILE, then falls back
	 * to KEY_CONTACT, so only one loading path runs. KEY_PROFILE and KEY_SUB_CONTACTS are also
	 * reused as InfoFragment argument keys.
	 */
	public static final String KEY_CONTACT = "com.scope.view.profile.contact";
	public static final String KEY_PROFILE = "com.scope.view.profile.profileobject";
	public static final String KEY_SUB_CONTACTS = "com.scope.view.profile.sub.contacts";
	public static final String KEY_SELECTED_TAB = "com.scope.view.profile.selected_tab";
	public static final String KEY_MY_PROFILE = "com.scope.view.profile.my_profile";
	public static final String KEY_GRAPH_ID = "com.scope.view.profile.graph_id";

	/**
	 * These ids double as tab positions because setupTabSection adds the tabs in this order.
	 * onGesturePerformed relies on position 0 being the info tab.
	 */
	private static final int INFO_TAB = 0;
	private static final int MESSAGE_TAB = 1;
	private static final int PHOTO_TAB = 2;
	/**
	 * Static titles are refilled from resources on every onCreate, before setupTabSection uses
	 * them as both tab ids and indicator labels.
	 */
	private static String INFO_TAB_TITLE = null;
	private static String MESSAGE_TAB_TITLE = null;
	private static String PHOTO_TAB_TITLE = null;

	/**
	 * Header record. It stays null when extras are missing or KEY_CONTACT holds nothing, and in
	 * that case setupDetailHeader is skipped.
	 */
	private UnifiedContactsMerger.AutoCompleteRecord contact;
	private NetworkProfile profile;
	// props
	public static Drawable transparent = null;
	/**
	 * One record per network account of the shown person. The contact path may replace this list
	 * object with the deserialized one, and that happens before the list is handed to the tab
	 * arguments and the filter listener.
	 */
	private ArrayList<ContactRecord> sub_contacts = new ArrayList<ContactRecord>();

	private TabHost mTabHost = null;
	private TabWidget tabWidget = null;
	private ScopeTabHostPagerAdapter mTabsAdapter;
	public ViewPager mViewPager;
	/**
	 * -1 means no tab was requested. Otherwise it is a tab index read from KEY_SELECTED_TAB.
	 */
	private int mPreSelectedTab = -1;
	/**
	 * Index of the tab whose title is currently white. onTabChanged greys this tab and whitens the
	 * newly selected one.
	 */
	private int previous_tab = INFO_TAB;
	/**
	 * Exists only when the layout has an ad_container view, which is why every lifecycle method
	 * checks it for null.
	 */
	protected SSAdContainer mAdContainer = null;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Nulled after destroy so that any later lifecycle callback skips the container.
		if (mAdContainer != null) {
			mAdContainer.destroy();
			mAdContainer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mAdContainer != null) {
			mAdContainer.resume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (mAdContainer != null) {
			mAdContainer.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mAdContainer != null) {
			mAdContainer.stop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mAdContainer != null) {
			mAdContainer.pause();
		}
	}

	/**
	 * Order matters here. The titles must be set before setupTabSection, and setupTabSection must
	 * run before the tab listener, previous_tab and NetworkFilterListener, whose constructor reads
	 * mTabHost. The preselected tab is applied last so the change listener can move the pager and
	 * recolour the titles.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		INFO_TAB_TITLE = getString(R.string.lbl_info);
		MESSAGE_TAB_TITLE = getString(R.string.lbl_updates);
		PHOTO_TAB_TITLE = getString(R.string.lbl_photos);

		setContentView(R.layout.contact_profile_view);

		// The listener is registered only when the raw gesture library loads, so
		// onGesturePerformed never runs against an unloaded library. Transparent colours keep the
		// drawn stroke invisible over the content.
		mGestureLibrary = GestureLibraries.fromRawResource(this, R.raw.basic_gestures);
		GestureOverlayView gestureLayer = (GestureOverlayView) findViewById(R.id.gesture_overlay);
		if (mGestureLibrary.load()) {
			gestureLayer.setGestureColor(Color.TRANSPARENT);
			gestureLayer.setUncertainGestureColor(Color.TRANSPARENT);
			gestureLayer.setFadeEnabled(false);
			gestureLayer.addOnGesturePerformedListener(this);
		}

		ViewGroup adHolder = (ViewGroup) findViewById(R.id.ad_container);
		if (adHolder != null) {
			if (mAdContainer == null) {
				mAdContainer = new SSAdContainer(this, adHolder);
			}
		}

		ContactHeader contactHeader = (ContactHeader) findViewById(R.id.header);
		contactHeader.setShowChevron(false);
		contactHeader.setUserPhotoSize(getResources().getDimensionPixelSize(R.dimen.user_image_size_large));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// My-profile path: the header comes from the stored UserProfile, and each account
			// except the socialscope network becomes a sub-contact. If no profile is stored,
			// contact is left as an empty record and sub_contacts stays empty.
			if (extras.getBoolean(KEY_MY_PROFILE, false)) {
				contact = new AutoCompleteRecord();
				UserProfile p = SocialScopePreferences.getInstance().getUserProfile();
				if (p != null) {
					contact.name = p.getFullname();
					contact.description = p.getUsername();
					contact.photo = p.getPicture();
					if (p.getAccounts() != null && !p.getAccounts().isEmpty()) {
						for (NetworkAccount act : p.getAccounts()) {
							if (act.getNetwork() != NetworkType.socialscope) {
								ContactRecord c = new ContactRecord();
								c._network = act.getNetwork();
								c.uid = act.getUserId();
								c._ss_id = act.getSSUid();
								c._completable = new String[] { act.getUsername() };
								sub_contacts.add(c);
							}

						}
					}
				}
			} else if (extras.containsKey(KEY_PROFILE) && extras.getSerializable(KEY_PROFILE) != null) {
				// Profile path: the first account supplies the header's network and photo, while
				// the name and description come from the profile itself. Every account is turned
				// into a ContactRecord, but it is kept only if its network is configured in
				// preferences.
				profile = (NetworkProfile) extras.getSerializable(KEY_PROFILE);
				contact = new AutoCompleteRecord();
				if (profile.getAccounts() != null && !profile.getAccounts().isEmpty()) {
					UpdateUser user = (UpdateUser) profile.getAccounts().get(0);
					if (user != null) {
						contact.data_source_network = user.getNetwork();
						contact.description = profile.getDescription();
						contact.name = profile.getName();
						contact.photo = user.getDisplayPicUrl();
					}
					for (Iterator<UpdateUser> i = profile.getAccounts().iterator(); i.hasNext();) {
						UpdateUser user1 = (UpdateUser) i.next();
						ContactRecord cont = new ContactRecord();
						cont._network = user1.getNetwork();
						cont.fullname = user1.getDisplayName();
						cont.profileimage = user1.getDisplayPicUrl();
						cont.uid = user1.getUid();
						cont.username = user1.getUsername();
						cont.user_type = user1.getType();
						// _completable falls back from username to fullname to an empty string.
						// For example, a null username with fullname "Ann" gives {"Ann"}.
						if (!TextUtils.isEmpty(cont.username))
							cont._completable = new String[] { cont.username };
						else if (!TextUtils.isEmpty(cont.fullname)) {
							cont._completable = new String[] { cont.fullname };
						} else {
							cont._completable = new String[] { "" };
						}

						// network required
						if (SocialScopePreferences.getInstance().getNetwork(cont._network) != null) {
							sub_contacts.add(cont);
						}

					}
				}
			} else {
				// Contact path: a passed KEY_SUB_CONTACTS list is used as-is. Otherwise, when the
				// contact has a graph_id, sub-contacts are loaded from ContactPersons rows sharing
				// that graph_id.
				contact = (UnifiedContactsMerger.AutoCompleteRecord) extras.getSerializable(KEY_CONTACT);
				if (extras.containsKey(KEY_SUB_CONTACTS) && extras.getSerializable(KEY_SUB_CONTACTS) != null) {
					sub_contacts = (ArrayList<ContactRecord>) extras.getSerializable(KEY_SUB_CONTACTS);
				} else {
					// query
					if (contact != null && !TextUtils.isEmpty(contact.graph_id)) {
						// The shared buffer is reset and reused to build the selection
						// "graph_id=?". The id is bound through selection arguments rather than
						// concatenated into it.
						buffer.setLength(0);
						buffer.append("graph_id").append("=?");
						Cursor cursor = null;
						try {
							cursor = getContentResolver().query(DataStoreDefinition.ContactPersons.CONTENT_URI,
									DataStoreDefinition.ContactPersons.friends_projection, buffer.toString(),
									new String[] { contact.graph_id }, null);
							if (cursor != null && cursor.isBeforeFirst()) {
								while (cursor.moveToNext()) {
									// A row that fails to convert is logged and skipped, so the
									// remaining rows are still read.
									try {
										ContactRecord cont = DataStoreDefinition.ContactPersons.getContactRecord(cursor);
										// network required
										if (cont != null && SocialScopePreferences.getInstance().getNetwork(cont._network) != null) {
											sub_contacts.add(cont);
										}
									} catch (Exception ie) {
										Log.d(TAG, "oncreate more: ", ie);
									}
								}
							}
						} catch (Exception ie) {
							Log.d(TAG, "Database Query: ", ie);
						} finally {
							// The cursor is closed here whether the query or the row loop throws.
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
			}
		}

		// KEY_SELECTED_TAB must hold an Integer tab index (0 info, 1 updates, 2 photos). It is
		// read only while no tab has been chosen yet.
		if (mPreSelectedTab == -1 && extras != null && extras.getSerializable(KEY_SELECTED_TAB) != null) {
			mPreSelectedTab = (Integer) extras.getSerializable(KEY_SELECTED_TAB);
		}
		if (contact != null) {
			// setup header
			setupDetailHeader();
		}
		// setup tabs
		setupTabSection();

		// mTabHost is assigned in setupTabSection, which runs on every path above.
		mTabHost.setOnTabChangedListener(this);
		// Records the starting tab before any preselection, so that the first onTabChanged greys
		// the correct title.
		previous_tab = mTabHost.getCurrentTab();
		// The listener is built only after setupTabSection, because its constructor reads
		// mTabHost's current tab.
		setFilterButtonOnclickListener(new NetworkFilterListener(contact, sub_contacts, this));
		
		// TabHost calls onTabChanged only when this index differs from the current tab. That call
		// moves the pager and swaps the title colours.
		if (mPreSelectedTab != -1) { 
			// set tab
			mTabHost.setCurrentTab(mPreSelectedTab);
		}
	}
	
	// Add some gesture listeners
	StringBuffer buffer = new StringBuffer();
	/**
	 * Loaded in onCreate; gestures are recognized against it only when that load succeeded.
	 */
	private GestureLibrary mGestureLibrary = null;
	/**
	 * Starts true, so the first right swipe on the first tab closes the screen. Any other
	 * recognized gesture, or a right swipe on another tab, clears it. After that, a right swipe on
	 * the first tab only re-arms the flag and a second one closes the screen.
	 */
	private boolean wasZeroPositionOnce = true;
	
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		try {
			// Only the best prediction is considered, and only when its score exceeds 1.0. Weaker
			// matches leave wasZeroPositionOnce unchanged, and any exception is swallowed.
			ArrayList<Prediction> predictions = mGestureLibrary.recognize(gesture);
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				if (prediction.score > 1.0) {
					// action right name = "right"
					if (TextUtils.equals(prediction.name,"right")) {
						// tab zero position to close the screen
						if (mTabsAdapter.getCurrentPosition() == 0) {
							if (wasZeroPositionOnce) {
								onBackPressed();
							} else {
								wasZeroPositionOnce = true;
							}
						} else {
							wasZeroPositionOnce = false;
						}
					} else {
						wasZeroPositionOnce = false;
					}
				}
			}
		}catch (Exception ie){
			// eat
		}
	}

	/**
	 * Finishes directly. The header tap and the swipe gesture also route through here.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Opens the record's larger photo full screen, with CLEAR_TOP set on the intent. It does
	 * nothing when there is no larger photo.
	 */
	private void showFullSizeImage(ContactRecord rec) {
		String largeImage = rec.getLargerPhoto();
		if (!TextUtils.isEmpty(largeImage)) {
			Intent intent = new Intent(this, PhotoImageFullScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.putExtra("com.calbevo.lib.activity.detail.photo.image", largeImage);
			startActivity(intent);
		}
	}

	/**
	 * Same as the ContactRecord overload, but it uses the header's photo string as it is.
	 */
	private void showFullSizeImage(AutoCompleteRecord rec) {
		String largeImage = rec.photo;
		if (!TextUtils.isEmpty(largeImage)) {
			Intent intent = new Intent(this, PhotoImageFullScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.putExtra("com.calbevo.lib.activity.detail.photo.image", largeImage);
			startActivity(intent);
		}
	}

	/**
	 * Requires contact to be non-null; onCreate checks this before calling. Tapping the user info
	 * area closes the screen.
	 */
	protected void setupDetailHeader() {
		// Set action bar title
		TextView name = (TextView) findViewById(R.id.actionbar_sender_name);
		name.setText(contact.name);

		View user_info = findViewById(R.id.user_info);
		user_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The drawable lives in a static field, so it is loaded once and shared by later
		// instances.
		if (transparent == null) {
			transparent = getResources().getDrawable(R.drawable.transparent_box);
		}

		URLImageView photo = (URLImageView) findViewById(R.id.contact_photo);
		photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With several sub-contacts, the chooser lists only those with a configured
				// network and a profileimage. Options is sized for all of them and trimmed to i
				// entries, and shown stays parallel so that `which` indexes it. For example, 3
				// sub-contacts with 2 images gives a 2-item list. If none qualify, the header
				// photo opens instead.
				if (sub_contacts.size() > 1) {
					String[] Options = new String[sub_contacts.size()];
					final ArrayList<ContactRecord> shown = new ArrayList<ContactRecord>();
					// Create the list
					int i = 0;
					ContactRecord rec;
					Iterator<ContactRecord> iter = sub_contacts.iterator();
					while (iter.hasNext()) {
						rec = iter.next();
						NetworkType net = SocialScopePreferences.getInstance().getNetwork(rec._network);
						if (net != null && !TextUtils.isEmpty(rec.profileimage)) {
							Options[i] = net.getName();
							shown.add(rec);
							i++;
						}
					}
					if (i > 0) {
						Dialog d = NotificationUtilities.createListChoiceDialog(ViewContactActivity.this, getString(R.string.lbl_view_profile_photo),
								Arrays.copyOf(Options, i), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// get item
										ContactRecord rec = shown.get(which);
										showFullSizeImage(rec);
									}
								});
						d.show();
					} else {
						showFullSizeImage(contact);
					}
				} else if (sub_contacts.size() == 1) {
					ContactRecord rec = sub_contacts.get(0);
					showFullSizeImage(rec);
				}
			}
		});

		// The photo URL is built from the header's source network and resized for profile display.
		// Without a photo, the view is reset.
		if (!TextUtils.isEmpty(contact.photo)) {
			String built_url = (String) Utilities.buildProfileImageDownloadUri(contact.data_source_network, contact.photo,
					Utilities.ResizeType.profile);
			UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
		} else {
			photo.resetImage();
		}
	}

	/**
	 * setup() must run before adding tabs, because this TabHost is found by id. The adapter ties
	 * the host to the pager, and the three tabs are added in constant order so their positions
	 * match INFO_TAB, MESSAGE_TAB and PHOTO_TAB.
	 */
	protected void setupTabSection() {
		final Resources res = ViewContactActivity.this.getResources();

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);

		// Create scope key tabs
		mTabsAdapter = new ScopeTabHostPagerAdapter(this, mTabHost, mViewPager);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		tabWidget.setBackgroundResource(R.color.tool_bar_bg_color);

		ScopeTabHostPagerAdapter.ScopeTabScope tabspec;

		// Add Info
		tabspec = createTabView(res, INFO_TAB_TITLE, INFO_TAB, -1, null, null);
		if (tabspec != null) {
			mTabsAdapter.addTab(tabspec);
		}

		// Add Messages
		tabspec = createTabView(res, MESSAGE_TAB_TITLE, MESSAGE_TAB, -1, null, null);
		if (tabspec != null) {
			mTabsAdapter.addTab(tabspec);
		}

		// Add Photos
		tabspec = createTabView(res, PHOTO_TAB_TITLE, PHOTO_TAB, -1, null, null);
		if (tabspec != null) {
			mTabsAdapter.addTab(tabspec);
		}
	}

	/**
	 * Builds a text indicator and the fragment class and arguments for one tab type. The info tab
	 * starts white and the others grey, matching previous_tab's initial value. An unknown type
	 * yields a ScopeTabScope with a null spec and a null class.
	 */
	private ScopeTabHostPagerAdapter.ScopeTabScope createTabView(final Resources res, final String title, int type, int icon,
			String[] networkIds, String[] users) {
		TabSpec spec = null;
		Class<?> _class = null;
		TextView tabView;
		Bundle args = new Bundle();
		switch (type) {
		case INFO_TAB:
			tabView = new TextView(this);
			tabView.setText(title);
			tabView.setTextColor(Color.WHITE);
			tabView.setGravity(Gravity.CENTER);
			tabView.setBackgroundResource(R.drawable.contact_bar_selector);
			spec = mTabHost.newTabSpec(title).setIndicator(tabView);
			_class = InfoFragment.class;
			// InfoFragment reads these two keys in its onCreate. The updates and photos fragments
			// instead receive sub_contacts under the whatsnew key.
			args.putSerializable(KEY_PROFILE, profile);
			args.putSerializable(KEY_SUB_CONTACTS, sub_contacts);
			break;
		case MESSAGE_TAB:
			tabView = new TextView(this);
			tabView.setText(title);
			tabView.setTextColor(Color.GRAY);
			tabView.setGravity(Gravity.CENTER);
			tabView.setBackgroundResource(R.drawable.contact_bar_selector);
			spec = mTabHost.newTabSpec(title).setIndicator(tabView);
			_class = WhatNewFragment.class;
			args.putSerializable("com.calbevo.lib.frag.whatsnew.contacts", sub_contacts);
			break;
		case PHOTO_TAB:
			tabView = new TextView(this);
			tabView.setText(title);
			tabView.setTextColor(Color.GRAY);
			tabView.setGravity(Gravity.CENTER);
			tabView.setBackgroundResource(R.drawable.contact_bar_selector);
			spec = mTabHost.newTabSpec(title).setIndicator(tabView);
			_class = UserAlbumsFragment.class;
			args.putSerializable("com.calbevo.lib.frag.whatsnew.contacts", sub_contacts);
			// user photo list argument pass
			break;
		default:
			break;
		}

		ScopeTabHostPagerAdapter.ScopeTabScope func_spec = new ScopeTabHostPagerAdapter.ScopeTabScope(type, spec, args, _class);
		return func_spec;
	}

	/**
	 * Keeps the pager in step with the TabHost and swaps title colours. For example, moving from
	 * tab 0 to tab 2 greys tab 0, sets previous_tab to 2 and whitens tab 2. Reselecting the same
	 * tab changes no colours.
	 */
	@Override
	public void onTabChanged(String tabId) {
		int position = mTabHost.getCurrentTab();
		if (mViewPager != null) {
			mViewPager.setCurrentItem(position);
		}
		// grey out the previous tab title, highlight the current one
		if (previous_tab != mTabHost.getCurrentTab()) {
			// The instanceof checks skip recolouring when a tab's indicator is not a TextView.
			if (mTabHost.getTabWidget().getChildTabViewAt(previous_tab) instanceof TextView) {
				((TextView) mTabHost.getTabWidget().getChildTabViewAt(previous_tab)).setTextColor(Color.GRAY);
			}
			previous_tab = mTabHost.getCurrentTab();
			if (mTabHost.getTabWidget().getChildTabViewAt(previous_tab) instanceof TextView) {
				((TextView) mTabHost.getTabWidget().getChildTabViewAt(previous_tab)).setTextColor(Color.WHITE);
			}
		}
	}

	// fragments
	public static class InfoFragment extends Fragment {
		private NetworkProfile profile;
		/**
		 * Defaults to an empty list, so the setup methods still run when the arguments lack
		 * sub-contacts.
		 */
		private List<ContactRecord> sub_contacts = new ArrayList<ContactRecord>();
		/**
		 * Reused both while building the message row and later inside its click handler, so each
		 * use resets it first.
		 */
		StringBuffer buffer = new StringBuffer();

		/**
		 * Copies the profile and sub-contacts out of the arguments set by createTabView. A missing
		 * or null entry leaves the defaults in place.
		 */
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Get Arguments
			if (getArguments() != null) {
				Bundle args = getArguments();
				if (args.containsKey(KEY_PROFILE) && args.getSerializable(KEY_PROFILE) != null) {
					profile = (NetworkProfile) args.getSerializable(KEY_PROFILE);
				}
				if (args.containsKey(KEY_SUB_CONTACTS) && args.getSerializable(KEY_SUB_CONTACTS) != null) {
					sub_contacts = (List<ContactRecord>) args.getSerializable(KEY_SUB_CONTACTS);
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			// Sections are appended in order: message, description and last seen; then network
			// accounts; then mutual friends.
			View root = LayoutInflater.from(getActivity()).inflate(R.layout.contact_info_tab, null);
			if (root != null) {
				LinearLayout content = (LinearLayout) root.findViewById(R.id.info_content);

				setupProfileInfo(content);

				setupNetworkAccount(content);

				setupMutualContact(content);

			}
			return root;
		}

		/**
		 * Adds one row per sub-contact whose network is configured in preferences. The surrounding
		 * box is added to content even when no rows qualify. Tapping a row opens
		 * NetworkProfileActivity for that record.
		 */
		private void setupNetworkAccount(LinearLayout content) {
			View container = LayoutInflater.from(getActivity()).inflate(R.layout.contact_network_account_box, null);
			LinearLayout containerBox = (LinearLayout) container.findViewById(R.id.network_account_box);
			ContactRecord r;
			View v;
			for (int i = 0; i < sub_contacts.size(); i++) {
				r = sub_contacts.get(i);
				v = LayoutInflater.from(getActivity()).inflate(R.layout.contact_network_account_section, null);
				NetworkType net = SocialScopePreferences.getInstance().getNetwork(r._network);
				if (net != null) {

					ImageView networkIcon = (ImageView) v.findViewById(R.id.network_icon);
					networkIcon.setImageResource(NetworkAccount.getNavigationIconResource(net.getId()));

					TextView network = (TextView) v.findViewById(R.id.network_name);
					network.setText(net.getName());

					// The row shows the record's toString() as the username, and only when that
					// text is non-empty.
					String username = r.toString();
					if (!TextUtils.isEmpty(username)) {
						TextView name = (TextView) v.findViewById(R.id.network_username);
						name.setText(username);
						name.setVisibility(View.VISIBLE);
					}

					v.setOnClickListener(new ContactOnClickListener(getActivity(), r));

					containerBox.addView(v);
				}
			}
			content.addView(container);
		}

		private void setupProfileInfo(LinearLayout content) {
			if (profile != null) {
				if (sub_contacts.size() > 0) {
					View v = LayoutInflater.from(getActivity()).inflate(R.layout.contact_description_section, null);

					TextView network = (TextView) v.findViewById(R.id.title);
					network.setText("Message contact");

					buffer.setLength(0);
					ContactRecord r;

					boolean hasFacebook = false;
					boolean hasTwitter = false;

					for (int i = 0; i < sub_contacts.size(); i++) {
						r = sub_contacts.get(i);
						if (r != null && r._network == NetworkType.twitter) {
							hasTwitter = true;
						}
					}
					if (hasTwitter) {
						buffer.append("@message");
					}
					if (hasFacebook) {
						if (buffer.length() > 0) {
							buffer.append(" or ");
						}
						buffer.append("write on their wall!");
					}

					if (hasFacebook || hasTwitter) {

						TextView name = (TextView) v.findViewById(R.id.summary);
						name.setText(buffer.toString());

						ImageView chevron = (ImageView) v.findViewById(R.id.row_chevron);
						if (chevron != null) {
							chevron.setVisibility(View.VISIBLE);
						}

						v.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(), PostUpdateActivity.class);
								// try to prevent multiple old activities from
								// opening
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

								// set contact
								ContactRecord r = null;
								// Picks the first twitter sub-contact and prefills "@username ".
								// All of the user's own accounts on that network are preselected
								// as senders. Nothing launches if the user has no accounts there.
								for (int i = 0; i < sub_contacts.size(); i++) {
									r = sub_contacts.get(i);
									if (r != null && r._network == NetworkType.twitter) {
										break;
									} else {
										r = null;
									}
								}
								if (r != null) {
									buffer.setLength(0);
									buffer.append('@').append(r.username).append(" ");
									ArrayList<String> uids = new ArrayList<String>();
									List<NetworkAccount> acts = SocialScopePreferences.getInstance().getUserProfile()
											.getAccounts(r._network);
									if (acts != null && !acts.isEmpty()) {

										for (NetworkAccount act : acts) {
											uids.add(act.getUserId());
										}

										intent.putStringArrayListExtra("com.ss.post.pre_selected_user", uids);

										intent.putExtra("com.ss.post.message", buffer.toString());

										startActivity(intent);
									}
								}
							}
						});
						content.addView(v);
					}
				}
				if (!TextUtils.isEmpty(profile.getDescription())) {
					View descr = LayoutInflater.from(getActivity()).inflate(R.layout.contact_text_padding, null);
					TextView desc = (TextView) descr.findViewById(R.id.summary);
					desc.setText(profile.getDescription());
					content.addView(descr);
				}

				// The last-seen row opens NetworkProfileActivity with a record built from the
				// venue, using _network -1 and the venue id as _ss_id.
				if (profile.getLastSeen() != null) {
					View venue_view = LayoutInflater.from(getActivity()).inflate(R.layout.contact_profile_venue_section, null);

					venue_view.setVisibility(View.VISIBLE);
					venue_view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ContactRecord rec = new ContactRecord();
							rec.fullname = profile.getLastSeen().name;
							rec.username = null;
							rec._ss_id = profile.getLastSeen().id;
							rec._network = -1;
							if (profile.getLastSeen().getImage() != null) {
								rec.profileimage = profile.getLastSeen().getImage();
							}

							Intent intent = new Intent(getActivity(), NetworkProfileActivity.class);
							// try to prevent multiple old activities from
							// opening
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("com.scope.network.profile.contact", rec);
							startActivity(intent);
						}
					});

					View div = venue_view.findViewById(R.id.top_divider);
					if (div != null) {
						div.setVisibility(View.GONE);
					}
					div = venue_view.findViewById(R.id.row_divider);
					if (div != null) {
						div.setVisibility(View.VISIBLE);
					}

					TextView title = (TextView) venue_view.findViewById(R.id.title);
					title.setText("Last Seen");
					title.setVisibility(View.VISIBLE);

					// A missing or non-numeric "checked_in_at" property leaves -1, which hides the
					// time label below.
					long checked_in_at = -1;
					try {
						checked_in_at = Long.parseLong(profile.getPropertyValue("checked_in_at"));
					} catch (Exception e) {
						// eat
					}

					TextView title_time = (TextView) venue_view.findViewById(R.id.created_date);
					if (checked_in_at > 0) {
						String time = "(" + Constant.dateAgo.getDateAgoDescription(checked_in_at) + ")";
						title_time.setText(time);
						title_time.setVisibility(View.VISIBLE);
					} else {
						title_time.setVisibility(View.GONE);
					}

					// The venue label falls back from name to full_name, then to an empty string.
					TextView name = (TextView) venue_view.findViewById(R.id.name);
					if (!TextUtils.isEmpty(profile.getLastSeen().name)) {
						name.setText(profile.getLastSeen().name);
					} else if (!TextUtils.isEmpty(profile.getLastSeen().full_name)) {
						name.setText(profile.getLastSeen().full_name);
					} else if (!TextUtils.isEmpty(profile.getLastSeen().full_name)) {
						name.setText(profile.getLastSeen().full_name);
					} else {
						name.setText("");
					}

					URLImageView photo = (URLImageView) venue_view.findViewById(R.id.contact_photo);

					// set contact photo
					String image_url = profile.getLastSeen().getImage();

					if (!TextUtils.isEmpty(image_url)) {
						String built_url = (String) Utilities.buildImageDownloadUri(image_url, Utilities.ResizeType.profile);
						UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
					} else {
						photo.resetImage();
					}

					// setup address
					StringBuffer address = new StringBuffer();
					// Builds the venue text as one line each for description, address, address2
					// and cross street. Then comes "City,ST", or the state alone when no city is
					// given.
					if (profile.getLastSeen().description != null) {
						address.append(profile.getLastSeen().description).append("\n");
					}
					if (profile.getLastSeen().address != null) {
						if (!TextUtils.isEmpty(profile.getLastSeen().address.getAddress())) {
							address.append(profile.getLastSeen().address.getAddress()).append("\n");
						}
						if (!TextUtils.isEmpty(profile.getLastSeen().address.getAddress2())) {
							address.append(profile.getLastSeen().address.getAddress2()).append("\n");
						}
						if (!TextUtils.isEmpty(profile.getLastSeen().address.getCross_street())) {
							address.append(profile.getLastSeen().address.getCross_street()).append("\n");
						}
						if (!TextUtils.isEmpty(profile.getLastSeen().address.getCity())) {
							address.append(profile.getLastSeen().address.getCity());
							if (!TextUtils.isEmpty(profile.getLastSeen().address.getState())) {
								address.append(",").append(profile.getLastSeen().address.getState());
							}
						} else if (!TextUtils.isEmpty(profile.getLastSeen().address.getState())) {
							address.append(profile.getLastSeen().address.getState());
						}
					}

					// Only a non-empty address is shown. A trailing newline is trimmed first, so
					// "Main St\n" displays as "Main St".
					if (address.length() > 0) {
						TextView summary = (TextView) venue_view.findViewById(R.id.text);

						// remove last return
						if (address.charAt(address.length() - 1) == '\n') {
							address.setLength(address.length() - 1);
						}

						summary.setText(address.toString());
					}

					content.addView(venue_view);
				}
			}
		}

		/**
		 * Splits mutuals_friends by network; members of other networks are ignored. Each non-empty
		 * group adds one row, such as "You share 1 friend" or "You share 3 interests". Both rows
		 * open the same activity with the whole profile.
		 */
		private void setupMutualContact(LinearLayout content) {
			if (profile != null) {
				List<UpdateUser> mutualFriends = profile.mutuals_friends;
				List<UpdateUser> mutualTwitterFriends = new ArrayList<UpdateUser>();
				List<UpdateUser> mutualFacebookFriends = new ArrayList<UpdateUser>();

				for (Iterator<UpdateUser> iter = mutualFriends.iterator(); iter.hasNext();) {
					UpdateUser u = iter.next();
					if (u.getNetwork() == NetworkType.twitter) {
						mutualTwitterFriends.add(u);
					} else if (u.getNetwork() == NetworkType.facebook) {
						mutualFacebookFriends.add(u);
					}
				}

				// add mutual friends facebook
				if (mutualFacebookFriends.size() > 0) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					View view = LayoutInflater.from(getActivity()).inflate(R.layout.contact_shared_friends_section, null);
					ImageView network_icon = (ImageView) view.findViewById(R.id.network_icon);
					if (network_icon != null) {
						network_icon.setImageResource(R.drawable.ic_home_screen_facebook);
						network_icon.setVisibility(View.VISIBLE);
					}

					TextView title = (TextView) view.findViewById(R.id.title);
					TextView desc = (TextView) view.findViewById(R.id.summary);

					ImageView chevron = (ImageView) view.findViewById(R.id.row_chevron);
					if (chevron != null) {
						chevron.setVisibility(View.VISIBLE);
					}

					if (title != null) {
						StringBuffer builder = new StringBuffer().append("You share ").append(mutualFacebookFriends.size()).append(" friend");
						if (mutualFacebookFriends.size() > 1) {
							builder.append('s');
						}
						title.setText(builder.toString());
					}
					if (desc != null) {
						desc.setVisibility(View.GONE);

					}

					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), ViewMutualContactsQuickActivity.class);
							// try to prevent multiple old activities from
							// opening
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("ViewMutualContactsQuickActivity.KEY_CONTACT", profile);
							startActivity(intent);
						}
					});

					content.addView(view, params);
				}

				// add mutual friends twitter
				if (mutualTwitterFriends.size() > 0) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					View view = LayoutInflater.from(getActivity()).inflate(R.layout.contact_shared_friends_section, null);
					ImageView network_icon = (ImageView) view.findViewById(R.id.network_icon);
					if (network_icon != null) {
						network_icon.setImageResource(R.drawable.ic_home_screen_twitter);
						network_icon.setVisibility(View.VISIBLE);
					}

					TextView title = (TextView) view.findViewById(R.id.title);
					TextView desc = (TextView) view.findViewById(R.id.summary);

					ImageView chevron = (ImageView) view.findViewById(R.id.row_chevron);
					if (chevron != null) {
						chevron.setVisibility(View.VISIBLE);
					}

					if (title != null) {
						StringBuffer builder = new StringBuffer().append("You share ").append(mutualTwitterFriends.size()).append(" interest");
						if (mutualTwitterFriends.size() > 1) {
							builder.append('s');
						}
						title.setText(builder.toString());
					}
					if (desc != null) {
						desc.setVisibility(View.GONE);
					}

					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), ViewMutualContactsQuickActivity.class);
							// try to prevent multiple old activities from
							// opening
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("ViewMutualContactsQuickActivity.KEY_CONTACT", profile);
							startActivity(intent);
						}
					});

					content.addView(view, params);
				}

			}
		}

		/**
		 * Holds the context weakly, so a click after that context has been collected does nothing
		 * instead of launching.
		 */
		private static class ContactOnClickListener implements OnClickListener {
			private ContactRecord contact = null;
			private WeakReference<Context> context = null;

			public ContactOnClickListener(Context _context, ContactRecord _contact) {
				this.context = new WeakReference<Context>(_context);
				this.contact = _contact;
			}

			@Override
			public void onClick(View v) {
				if (contact != null && context != null && context.get() != null) {
					Intent intent = new Intent(context.get(), NetworkProfileActivity.class);
					intent.putExtra("com.scope.network.profile.contact", contact);
					intent.putExtra("com.scope.network.profile.unified.display", true);
					context.get().startActivity(intent);
				}
			}
		}
	}
	
	// actionbar filter actions
	private class NetworkFilterListener implements OnClickListener, ChangeListener, OnDismissListener {
		/**
		 * Weak reference to the owning activity; onClick and selected act only while it is still
		 * alive.
		 */
		private WeakReference<ViewContactActivity> context = null;
		private ProfileNetworkFilterPopup popup = null;
		private AutoCompleteRecord mUserRecord = null;
		/**
		 * Tab index captured when the popup is created. selected forwards it as the selected_tab
		 * extra.
		 */
		private int tab_type = -1;
		private ArrayList<ContactRecord> mSubContacts;

		/**
		 * Reads mTabHost, so the listener must be created after setupTabSection. The filter button
		 * is shown with the "all" icon only when the layout has one.
		 */
		public NetworkFilterListener(AutoCompleteRecord userRecord, ArrayList<ContactRecord> sub_contacts,
				ViewContactActivity _context) {
			this.context = new WeakReference<ViewContactActivity>(_context);
			this.mUserRecord = userRecord;
			this.mSubContacts = sub_contacts;
			tab_type = mTabHost.getCurrentTab();
			
			// filter user network accounts
			filter_button = _context.findViewById(R.id.actionbar_filter_button);
			if (filter_button != null) {
				_context.setFilterButtonImageResource(R.drawable.ic_actionbar_filter_active_all);
				_context.setFilterButtonVisibility(View.VISIBLE);
			}
		}

		/**
		 * The popup is created lazily and toggled: a showing popup is dismissed, otherwise it
		 * drops down below the button. Because dismiss and onDismiss null the popup, the next open
		 * captures the then-current tab.
		 */
		@Override
		public void onClick(View v) {
			if (context != null && context.get() != null) {
				if (popup == null) {
					tab_type = mTabHost.getCurrentTab();
					popup = new ProfileNetworkFilterPopup(context.get(), v, tab_type, mSubContacts, this);
					popup.setOnDismissListener(this);
				}

				if (popup.isShowing()) {
					dismiss();
				} else {
					int gravity = Gravity.BOTTOM;
					int dropGravity = gravity | Gravity.LEFT;
					popup.showAsDropDown(v);
				}
			}
		}

		/**
		 * Returns true only when a showing popup was dismissed. It clears popup either way, so the
		 * next click rebuilds it.
		 */
		public boolean dismiss() {
			boolean resp = false;
			if (popup != null && popup.isShowing()) {
				try {
					popup.dismiss();
				} catch (Exception e) {
					// eat
				}
				resp = true;
			}

			popup = null;

			return resp;
		}

		/**
		 * Opens the chosen account's network profile, carrying over the tab index that was current
		 * when the popup was built.
		 */
		@Override
		public void selected(ContactRecord act) {
			if (context != null && context.get() != null && act != null) {

				Intent intent = new Intent(context.get(), NetworkProfileActivity.class);
				// try to prevent multiple old activities from opening
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.scope.network.profile.selected_tab", tab_type);
				intent.putExtra("com.scope.network.profile.contact", act);
				startActivity(intent);

			}
		}

		/**
		 * Also clears popup when it closes without a call to dismiss, so the next click recreates
		 * it.
		 */
		@Override
		public void onDismiss() {
			popup = null;
		}
	}

}
