/*
 * Builds the lock-screen menu of four icons: manage streams, settings, drafts and feedback. Each
 * icon is a MainMenuFragment.HomeIconInfo that createHomeIcon fills with an intent by type,
 * optionally a HomeIconNotificationStrategy, and an inflated view from buildView.
 * createSettingIcons places the views into TableRows of the table's column count. The icon list
 * and the saved badge state are static, so they are shared by every instance: badge state is
 * written in onSaveInstanceState and read back while icons are created. A click starts the icon's
 * intent when it names a component and marks its strategy as handled.
 */
package com.calbevo.lib.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calbevo.lib.R;
import com.calbevo.lib.activity.TabViewInterface;
import com.calbevo.lib.activity.account.AccountManageActivity;
import com.calbevo.lib.activity.account.LockStreamManageActivity;
import com.calbevo.lib.activity.contacts.ContactsListActivity;
import com.calbevo.lib.activity.contacts.ViewContactActivity;
import com.calbevo.lib.activity.popular.PopularActivity;
import com.calbevo.lib.activity.post.DraftManagementActivity;
import com.calbevo.lib.activity.settings.LockSettingsActivity;
import com.calbevo.lib.activity.widget.HomeTableLayout;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SendFeedbackActivity;
import com.calbevo.lib.vo.NetworkStreamInstance;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LockScreenMenuFragment extends Fragment 
{
	/**
	 * Bundle key for the ArrayList<Integer> of icon ids whose badge was showing.
	 */
	public static final String KEY_NOTIFICATION_STATE = "com.calbevo.lib.menu.notify_icon_state";
	private static String TAG = LockScreenMenuFragment.class.getSimpleName();

	/**
	 * Returns the shared static list itself, which createSettingIcons refills.
	 */
	public List<MainMenuFragment.HomeIconInfo> getScreenIcons() {
		return nav_filters;
	}

	/**
	 * Static, so every instance shares one list, cleared at each createSettingIcons.
	 */
	private static List<MainMenuFragment.HomeIconInfo> nav_filters = new ArrayList<MainMenuFragment.HomeIconInfo>();
	private Handler mHandler = new Handler();
	/**
	 * Per-instance counter for row ids; the first row gets 202 + 100 = 302, the next 303, and so
	 * on.
	 */
	private int current = 202;
	protected String mAccountsSyncToken = null;
	/**
	 * Static; once it is non-null, createHomeIcon no longer reads the list from a saved bundle.
	 */
	private static ArrayList<Integer> notify_saved_state = null;


	//analytics path
	private static String analytics_path = null;

	///////////////LIFECYCLE METHODS/////////////////
	/**
	 * Initializes this class
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//analytics default definitions
		analytics_path = TAG.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.lock_home_screen_layout, null);
		createSettingIcons(savedInstanceState, root);
		return root;
	}

	protected void createSettingIcons(Bundle savedInstanceState, View root) {
		if (root != null) {
			// Defaults to one column when the table is a plain TableLayout.
			int columns = 1;
			TextView header = (TextView) root.findViewById(R.id.home_setting_title);
			TableLayout table = (TableLayout) root.findViewById(R.id.home_setting);
			if (table != null) {
				if (table instanceof HomeTableLayout) {
					columns = ((HomeTableLayout)table).getColumnCount();
				}
				if (header != null) header.setText(R.string.home_setting_title_text);

				List<MainMenuFragment.HomeIconInfo> setting_icons = nav_filters;
				// Cleared first so recreating the view does not add the icons twice.
				setting_icons.clear();
				
				//the manage streams                                  
				String manageAccountsString  = getString(R.string.home_lock_manage_streams);
				// Passing -1 as the icon means no drawable, because buildView sets one only for
				// positive ids.
				MainMenuFragment.HomeIconInfo icon = createHomeIcon(manageAccountsString, TabViewInterface.MANAGE_STREAMS, -1, savedInstanceState, columns);
				if(icon!=null) setting_icons.add(icon);
				
				//the settings
				icon = createHomeIcon(getString(R.string.home_setting_title), TabViewInterface.SETTING, -1, savedInstanceState, columns);
				if(icon!=null) setting_icons.add(icon);
				
				//the drafts                                    
				icon = createHomeIcon(getString(R.string.home_draft_title), TabViewInterface.DRAFTS, -1, savedInstanceState, columns);
				if(icon!=null) setting_icons.add(icon);

				//send feedback                                  
				icon = createHomeIcon(getString(R.string.home_feedback_title), TabViewInterface.FEEDBACK, -1, savedInstanceState, columns);
				if(icon!=null) setting_icons.add(icon);
				
				//building the row of columns as required
				TableRow current_row = null;
				MainMenuFragment.HomeIconInfo setting_icon = null;
				// Rows close when full or at the last icon: with 4 icons and 3 columns, icons 0-2
				// fill the first row, added at count 3, and icon 3 starts a row added because it
				// is last; with 1 column each icon gets its own row.
				for(int i=0;i<setting_icons.size();i++) {
					setting_icon = setting_icons.get(i);
					if(current_row==null) {
						current_row = new TableRow(getActivity());
						current_row.setId(current++ + 100);
						current_row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
					}
					// Each icon view is freshly inflated by buildView, so it has no parent yet and
					// can be added here.
					current_row.addView(setting_icon.icon_view);
					if((current_row.getChildCount()%columns)==0||(i==setting_icons.size()-1)) {
						table.addView(current_row);
						current_row = null;
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//create saved state of notifications
		notify_saved_state = new ArrayList<Integer>();
		for(MainMenuFragment.HomeIconInfo info : getScreenIcons()) {
			if(info.display_notify) {						
				// createHomeIcon later checks restored values against the icon's type with
				// contains(type).
				notify_saved_state.add(info.getId());
			}
		}
		outState.putIntegerArrayList(KEY_NOTIFICATION_STATE, notify_saved_state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	//////////////////////////////////////////////////

	private MainMenuFragment.HomeIconInfo createHomeIcon(String label, int type, int icon, Bundle savedInstanceState, int columns) {
		// Overload without a stream; a STREAM type passed through it yields null.
		return createHomeIcon(label, type, icon, savedInstanceState, columns, null);
	}
	private MainMenuFragment.HomeIconInfo createHomeIcon(String label, int type, int icon, Bundle savedInstanceState, int columns, NetworkStreamInstance stream) {
		MainMenuFragment.HomeIconInfo info = new MainMenuFragment.HomeIconInfo(type, icon, label);

		//look for state info if any
		if(savedInstanceState!=null) {
			// The bundle is read only when no list is held yet, so an earlier save in the same
			// process wins over the bundle.
			if(notify_saved_state==null) {
				//check to see if we have any
				notify_saved_state = savedInstanceState.getIntegerArrayList(KEY_NOTIFICATION_STATE);
				if(notify_saved_state==null) {
					notify_saved_state = new ArrayList<Integer>();
				}
			}
			//now collect saved state info
			if(notify_saved_state.contains(type)) {
				// Restored badge state is set before buildView, which uses display_notify for the
				// initial visibility.
				info.display_notify = true;
			}
		}

		//build it first then build the view
		switch(type) {
		case TabViewInterface.ACTIVITY:
			info.intent = new Intent();
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type",type);
			info.intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.general.toString());
			info.intent.putExtra("com.calbevo.notification.context", String.valueOf(type));

			HomeIconNotificationStrategy n_ms = new HomeIconNotificationStrategy(getActivity(), mHandler, info);
			info.setNotificationStrategy(n_ms);

			break;
		case TabViewInterface.NOTIFICATION:
			info.intent = new Intent();
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type",type);
			info.intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.general.toString());
			info.intent.putExtra("com.calbevo.notification.context", String.valueOf(type));

			HomeIconNotificationStrategy in_ms = new HomeIconNotificationStrategy(getActivity(), mHandler, info);
			info.setNotificationStrategy(in_ms);

			break;
		case TabViewInterface.MESSAGE:
			info.intent = new Intent();
			info.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type",type);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", true);
			info.intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.general.toString());
			info.intent.putExtra("com.calbevo.notification.context", String.valueOf(type));

			HomeIconNotificationStrategy o_ms = new HomeIconNotificationStrategy(getActivity(), mHandler, info);
			info.setNotificationStrategy(o_ms);

			break;
		case TabViewInterface.PEOPLE:
			// Setting the class gives the intent a component, which is what lets the click
			// listener start it.
			info.intent = new Intent().setClass(getActivity(), ContactsListActivity.class);
			info.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath", analytics_path+"/"+label);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.header.icon", R.drawable.ic_actionbar_friends);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", true);
			break;
		case TabViewInterface.POPULAR:
			info.intent = new Intent().setClass(getActivity(), PopularActivity.class);
			info.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath", analytics_path+"/"+label);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.header.icon", R.drawable.ic_actionbar_popular);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", true);
			break;
		case TabViewInterface.MY_PROFILE:
			info.intent = new Intent().setClass(getActivity(), ViewContactActivity.class);
			info.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath", analytics_path+"/"+label);
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", true);
			info.intent.putExtra("com.scope.view.profile.my_profile", true);
			break;
		case TabViewInterface.MANAGE_STREAMS:
			// Menu entries start their activity with CLEAR_TOP and have last-enabled turned off on
			// the info.
			info.intent = new Intent(getActivity(), LockStreamManageActivity.class);
			info.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			info.setLastEnabled(false);
			break;
		case TabViewInterface.SETTING:
			info.intent = new Intent(getActivity(), LockSettingsActivity.class);
			info.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			info.setLastEnabled(false);
			break;
		case TabViewInterface.DRAFTS:
			info.intent = new Intent(getActivity(), DraftManagementActivity.class);
			info.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			info.setLastEnabled(false);
			break;
		case TabViewInterface.FEEDBACK:
			info.intent = new Intent(getActivity(), SendFeedbackActivity.class);
			info.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			info.setLastEnabled(false);
			break;
		case TabViewInterface.NETWORK:
		case TabViewInterface.MANAGE_NETWORKS:
			info.intent = new Intent(getActivity(), AccountManageActivity.class);
			info.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			info.setLastEnabled(false);
			break;
		case TabViewInterface.PHOTOS:
		case TabViewInterface.VIDEOS:
		case TabViewInterface.CHECKIN:
		case TabViewInterface.APPS:
			info.intent = new Intent();
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type",type);
			//ads use their own notification type
			if(type!=TabViewInterface.APPS) {
				info.intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.general.toString());
			} else {
				info.intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.app_ad.toString());
			}
			info.intent.putExtra("com.calbevo.notification.context", String.valueOf(type));

			HomeIconNotificationStrategy a_ms = new HomeIconNotificationStrategy(getActivity(), mHandler, info);
			info.setNotificationStrategy(a_ms);

			break;
		case TabViewInterface.STREAM:
			// Stream icons use the hash of the stream identifier as id, the upper-cased stream
			// name as label, feed type 15, and the stream's network type as the notification
			// context.
			if(stream!=null&&stream.getNetworkStream()!=null) {
				//setup the where clause here and change the label
				String act_ident = stream.getStringIdentifier();
				String stream_name = stream.getNetworkStream().getName();

				//get a tab title for this
				String upper_label = stream_name.toUpperCase(Locale.ENGLISH);
				info.setId(act_ident.hashCode());
				info.setLabel(upper_label);
				Intent stream_intent = new Intent();
				stream_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				stream_intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", upper_label);
				stream_intent.putExtra("com.calbevo.lib.activity.selected.feed.type",15);
				stream_intent.putExtra("com.calbevo.lib.activity.selected.feed.id",act_ident);
				stream_intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.stream.toString());
				stream_intent.putExtra("com.calbevo.notification.context", stream.getNetworkStream().getNetworkType());
				info.setIntent(stream_intent);

				HomeIconNotificationStrategy stream_ms = new HomeIconNotificationStrategy(getActivity(), mHandler, info);
				info.setNotificationStrategy(stream_ms);

				break;
			}
			//without a stream no icon is created
			return null;
		// These intents have no component, so a click starts nothing for them and no strategy is
		// attached.
		case TabViewInterface.MAGIC:
			info.intent = new Intent();
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type",type);
			break;
		case TabViewInterface.REAL_FRIENDS:
			info.intent = new Intent();
			info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type",type);
			break;
		default:
			break;
		}

		// The view is built after the switch so a label changed for streams and the restored badge
		// state are both used.
		buildView(info, columns);
		return info;
	}	

	private LayoutInflater inflator = null;

	private View buildView(MainMenuFragment.HomeIconInfo info, int columns) {
		// The inflater is created on first use from the activity and reused for later icons.
		if(inflator==null) {
			inflator = LayoutInflater.from(getActivity());
		}
		View convertView;
		// More than one column selects the grid variant of the icon layout.
		if(columns>1) {
			convertView = inflator.inflate(R.layout.home_screen_icon_grid, null);
		} else {
			convertView = inflator.inflate(R.layout.home_screen_icon, null);
		}
		info.setView(convertView);

		TextView label = (TextView)convertView.findViewById(R.id.tab_indicator_text);


		// An empty label is hidden with INVISIBLE, so it still takes up its space.
		if(TextUtils.isEmpty(info.getLabel())) {
			label.setVisibility(View.INVISIBLE);
		} else {
			label.setText(info.getLabel());

			// The drawable is placed left of the text, and only when the id is positive.
			if(info.getIconImage()>0) {
				label.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(info.getIconImage()),null,null,null);
			}
			label.setVisibility(View.VISIBLE);
		}

		View notif = convertView.findViewById(R.id.tab_indicator_notification);
		if(notif!=null&&info.display_notify) {
			notif.setVisibility(View.VISIBLE);
		} else {
			notif.setVisibility(View.INVISIBLE);
		}
		// The listener keeps the activity only through a weak reference.
		convertView.setOnClickListener(new IconClickListener(getActivity(), info));

		return convertView;
	}

	protected void clearHighlights() {
		for(MainMenuFragment.HomeIconInfo line : getScreenIcons()) {
			View line_icon = line.getIconView();
		}
	}

	/**
	 * Starts the icon's intent on click and flags its strategy; the context is held weakly so the
	 * listener does not keep the activity alive.
	 */
	private class IconClickListener implements View.OnClickListener {

		protected MainMenuFragment.HomeIconInfo info = null;
		protected Reference<Context> context;

		public IconClickListener(Context _context, MainMenuFragment.HomeIconInfo _info) {
			info = _info;
			context = new WeakReference<Context>(_context);
		}
		@Override
		public void onClick(View v) {
			try {
				//if we have an info intent
				if(info!=null&&info.intent!=null) {
					// Intents without a component, the feed-type icons, are not started here; only
					// their strategy is flagged.
					if(info.intent.getComponent()!=null) {
						context.get().startActivity(info.intent);
					}
					// Unbind notification image if we have a strategy for one
					if(info.strategy!=null) {
						// Called whenever the icon has a strategy, whether or not an activity was
						// started.
						info.strategy.setHandleAction(true);
					}
				}
			}catch (Exception ie) {
				// Failures, including a context that has already been collected, are logged and
				// not rethrown.
				Log.e(TAG,"onclick",ie);
			}
		}
	}
}
