/*
 * Posts, tracks and clears Android status-bar notifications, and keeps per-tab notification
 * filters, stored in a content provider, in step with the user's streams. A single instance, set
 * up by either getInstance overload, holds the context and NotificationManager that every static
 * helper uses. Incoming status objects go through processStatusVO to the two sendNotification
 * overloads. An update batch runs startProcessing, then re-auth posts that record their ids, then
 * finishProcessingUpdates, which starts a background run of updateNotificationFilterStates and
 * cancels re-auth notifications not repeated in the batch. Filter rows are read and completed by
 * setupFilters under filters_lock, and written back through saveFilters or the save and delete
 * tasks.
 */
package com.calbevo.lib.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.account.AccountManageActivity;
import com.calbevo.lib.activity.list.MessageFilter;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.activity.settings.SettingsActivity;
import com.calbevo.lib.enumerations.ContentType;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.store.DataStoreProvider;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.StatusVO;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.vo.user.UserProfile;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SSNotificationManager {
	
    @SuppressWarnings("unused")
	private static final boolean verbose_log = true;
    private static final String TAG = SSNotificationManager.class.getSimpleName();
    
	/**
	 * Eagerly created singleton. Its context and mNotificationManager stay null until a
	 * getInstance overload fills them, and every static sender dereferences them.
	 */
	private static final SSNotificationManager _instance = new SSNotificationManager();
	/**
	 * Fixed id shared by sendVersionNotification and cancelVersionNotification, so a newer version
	 * notice replaces the old one and cancel removes it.
	 */
	private static int version_notification_id = 1234567895;
	private NotificationManager mNotificationManager = null;
	private Context context = null;

	/**
	 * Guards the read-modify-write of the filter list in setupFilters,
	 * updateNotificationFilterStates and markAllRead. Being static, it serializes all threads that
	 * use the one instance.
	 */
	private static final Object filters_lock = new Object();
	

	StringBuffer sb = new StringBuffer();
	/**
	 * Maps a tab identifier to the title given to registerNotification; reset empties it.
	 */
	Hashtable<String, String> titles = new Hashtable<String, String>();
	
	/**
	 * Preference keys read from string resources when the instance first gets a context;
	 * setupNotificationAction looks up the light, vibrate and tone settings through them.
	 */
	private static String vibrate_key; 
	private static String ringtone_key;
	private static String light_key;
	
	
	
	protected SSNotificationManager(){
	}
		
	/**
	 * Initialises only on the first call that finds no context, so later calls with a different
	 * context keep the first one.
	 */
	public static SSNotificationManager getInstance(Context context, boolean initDefualts) {
		if (_instance.context == null) {
			_instance.mNotificationManager = (NotificationManager) context .getSystemService(Context.NOTIFICATION_SERVICE);
			_instance.context = context;
			
			vibrate_key = context.getString(R.string.setting_notification_vibrate_key);
			ringtone_key = context.getString(R.string.setting_notification_tone_key);
			light_key = context.getString(R.string.setting_notification_light_key);
		}
		return _instance;
	}
	
	/**
	 * Cancels a running filter update task, allowing interruption, when the instance is collected.
	 * The finally block keeps the superclass finalizer running even if cancel throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (updateTask != null) {
				updateTask.cancel(true);
			}
		} finally {
			super.finalize();
		}
	}
	

    /**
     * Builds the full filter list from stored rows plus defaults. General filters are keyed by the
     * integer form of their context id, stream filters by network-type string. Missing defaults
     * and filters for new streams are created in memory only; callers such as
     * updateNotificationFilterStates and markAllRead persist them through saveFilters. Any read
     * error returns null instead of a partial list, as does a null context or profile. Titles come
     * from _instance.context, so a getInstance overload must have run first.
     */
    public List<NotificationFilter> setupFilters(Context c, UserProfile profile){
    	if(c == null || profile == null) { return null; }

    	List<NetworkStreamInstance> streams = profile.getStreams();
    	synchronized (filters_lock) {
    		HashMap<Integer, NotificationFilter> typeFilters 	 = new HashMap<Integer, NotificationFilter>();
			HashMap<String, NotificationFilter>  streamFilters 	 = new HashMap<String, NotificationFilter>();
			List<NotificationFilter> allFilters = null;
			
			// read in all the filters
			Cursor cursor = null;
			try{
				cursor = c.getContentResolver().query(DataStoreDefinition.NotificationFilters.CONTENT_URI, null, null, null, null);
				// isBeforeFirst is false for an empty cursor, so no rows leaves both maps empty
				// and the defaults below fill them.
				if(cursor != null && cursor.isBeforeFirst()){
					while(cursor.moveToNext()){
						try{
							NotificationFilter f = DataStoreDefinition.NotificationFilters.getFilter(cursor);
							if(f != null) {
								// Rows loaded from storage are marked as not new, which sets them
								// apart from the defaults built further down.
								f.setIsNew(false);
								
								// General filters need a numeric context id. A non-numeric one
								// throws NumberFormatException, and the catch turns that into a
								// null result for the whole call.
								if(f.getType() != NotificationFilter.Type.stream)
									typeFilters.put(Integer.parseInt(f.getContextId()), f);
								else
									streamFilters.put(f.getContextId(), f);
							}
						}catch(Exception ie){
				            Log.e(TAG, "NotificationFilters\terror: ", ie);
				            // Returning here drops every row read so far; the outer finally still
				            // closes the cursor.
				            return null;
				        }
					}
				}
			}catch(Exception ie){
	            Log.e(TAG, "NotificationFilters", ie);
	            return null;
	        }finally{
	            if(cursor != null) cursor.close();
	        }
			
			// make sure all the required filters are there
			if(!typeFilters.containsKey(0)){
				NotificationFilter f = new NotificationFilter(_instance.context.getString(R.string.notify_public_title));
				f.addContentType(ContentType.type_public.getTypeName());
				f.setType(NotificationFilter.Type.general);
				f.setContextId(String.valueOf(0));
				f.enableGlobalNotify(false);
				typeFilters.put(Integer.parseInt(f.getContextId()), f);
			}
			if(!typeFilters.containsKey(2)){
				NotificationFilter f = new NotificationFilter(_instance.context.getString(R.string.notify_private_title));
				f.addContentType(ContentType.type_private.getTypeName());
				f.setType(NotificationFilter.Type.general);
				f.setContextId(String.valueOf(2));
				f.setIcon(NotificationFilter.NotificationIcon.ICON_MESSAGE);
				typeFilters.put(Integer.parseInt(f.getContextId()), f);
			}
			if(!typeFilters.containsKey(1)){
				NotificationFilter f = new NotificationFilter(_instance.context.getString(R.string.notify_mentioned_title));
				f.addContentType(ContentType.type_mentioned.getTypeName());
				f.setType(NotificationFilter.Type.general);
				f.setContextId(String.valueOf(1));
				f.setIcon(NotificationFilter.NotificationIcon.ICON_NOTIFICATION);
				typeFilters.put(Integer.parseInt(f.getContextId()), f);
			}
			// advanced features
			if(SocialScopePreferences.PREFERENCE_FORCE_SHOW_FILTER_TABS || SocialScopePreferences.getInstance().getBoolean("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES", false)){		
				if(!typeFilters.containsKey(5)){
					NotificationFilter f = new NotificationFilter(_instance.context.getString(R.string.home_photos_title));
					f.addContentType(ContentType.type_public.getTypeName());
					f.setType(NotificationFilter.Type.general);
					f.setContextId(String.valueOf(5));
					f.setAttachmentFilterType(1);
					f.enableGlobalNotify(false);
					typeFilters.put(Integer.parseInt(f.getContextId()), f);
				}
				if(!typeFilters.containsKey(6)){
					NotificationFilter f = new NotificationFilter(_instance.context.getString(R.string.home_videos_title));
					f.addContentType(ContentType.type_public.getTypeName());
					f.setType(NotificationFilter.Type.general);
					f.setContextId(String.valueOf(6));
					f.setAttachmentFilterType(8);
					f.enableGlobalNotify(false);
					typeFilters.put(Integer.parseInt(f.getContextId()), f);
				}
				if(!typeFilters.containsKey(7)){
					NotificationFilter f = new NotificationFilter(_instance.context.getString(R.string.home_checkin_title));
					f.addContentType(ContentType.type_public.getTypeName());
					f.setType(NotificationFilter.Type.general);
					f.setContextId(String.valueOf(7));
					f.setAttachmentFilterType(2);
					f.enableGlobalNotify(false);
					typeFilters.put(Integer.parseInt(f.getContextId()), f);
				}
				// add a tab for the ads
				if(!typeFilters.containsKey(14) && SocialScopePreferences.isAppAdsEnabled(_instance.context)){
					NotificationFilter f = new NotificationFilter(_instance.context.getString(R.string.home_checkin_title));
					f.addContentType(ContentType.type_ad.getTypeName());
					f.setType(NotificationFilter.Type.app_ad);
					f.setContextId(String.valueOf(14));
					f.setAttachmentFilterType(64);
					f.enableGlobalNotify(false);
					typeFilters.put(Integer.parseInt(f.getContextId()), f);
				}
			}
						
			// remove filters of streams that no longer exist
			for(Iterator<Map.Entry<String, NotificationFilter>> iEntry = streamFilters.entrySet().iterator(); iEntry.hasNext();){
				Map.Entry<String, NotificationFilter> entry = iEntry.next();
				
				boolean found = false;
				for(NetworkStreamInstance stream : streams){
					if(stream.getNetworkStream() != null && TextUtils.equals(stream.getNetworkStream().getNetworkType(), entry.getKey())){
						found = true;
						break;
					}
				}
				if(!found){
					new DeleteFiltersTask(c, entry.getValue()).execute();
					iEntry.remove();
					continue;
				}
			}
			
			// add the new streams
			for(NetworkStreamInstance stream : streams){
				if(stream.getNetworkStream() != null 
						&& stream.getNetworkStream().getType() != 4
						&& stream.getNetworkStream().getType() != 5
						&& !streamFilters.containsKey(stream.getNetworkStream().getNetworkType()))
				{
					NotificationFilter f = new NotificationFilter();
					f.setTitle(stream.getNetworkStream().getName());
					f.addContentType(ContentType.type_public.getTypeName());
					f.setType(NotificationFilter.Type.stream);
					// Every stream filter created here gets parent context id 15.
					f.setParentContextId(String.valueOf(15));
					f.setContextId(stream.getNetworkStream().getNetworkType());
					f.enableGlobalNotify(false);
					streamFilters.put(stream.getNetworkStream().getNetworkType(), f);
				}
			}
				
			// reorganize
			allFilters = new ArrayList<NotificationFilter>(streamFilters.size() + typeFilters.size());
			allFilters.addAll(typeFilters.values());
			allFilters.addAll(streamFilters.values());
				
			return allFilters;
		}
	}

        
    /**
     * For each filter, looks up the stored position for its stream or type and compares that
     * timestamp with the filter's last seen one. When it is newer, the count is updated and the
     * filter is flagged new. If the app is in the background and global notify is on, a
     * notification is posted only when a previous timestamp exists, so the first sync of a new
     * filter sets its baseline silently. The timestamp then advances, and the whole list is saved,
     * including defaults just created by setupFilters.
     */
    public void updateNotificationFilterStates(){
    	List<NotificationFilter> existingStreams = setupFilters(this.context, SocialScopePreferences.getInstance().getUserProfile());
		if(existingStreams != null){
			// Every branch below assigns sp, so a value never carries over from the previous
			// filter.
			DataStoreProvider.StreamPosition sp = null;
			synchronized (filters_lock) {
				for(NotificationFilter f : existingStreams){
					if(f.getType() == NotificationFilter.Type.stream){
						sp = DataStoreProvider.getStreamPosition(this.context, (short) 0, f.getContextId());
					}else{
						// Context ids 1 and 2 read type positions and then fill sp with the
						// messages since the filter's last timestamp, which become inbox lines.
						// Other general filters pass their attachment filter value and are not
						// given to getTypeMessages.
						switch(Integer.parseInt(f.getContextId())){
							case 1: // mentions
								sp = DataStoreProvider.getTypePosition(this.context, (short) 4, 0, f.getLastTimestampMillis());
								if(sp != null) { DataStoreProvider.getTypeMessages(this.context, (short) 4, 0, f.getLastTimestampMillis(), sp); }
								break;
							case 2: // private messages
								sp = DataStoreProvider.getTypePosition(this.context, (short) 5, 0, f.getLastTimestampMillis());
								if(sp != null) { DataStoreProvider.getTypeMessages(this.context, (short) 5, 0, f.getLastTimestampMillis(), sp); }
								break;	
							default:
								sp = DataStoreProvider.getTypePosition(this.context, (short) 0, f.getAttachmentFilterType(), f.getLastTimestampMillis());
								break;
						}
					}
					
					// has changes - based on timestamp
					if(sp != null && sp.mTimestamp > f.getLastTimestamp()){
						boolean isbackground = CalbeVoApplication.isBackground();
						
						f.setMessageCount(sp.mCount);
						f.setHasNewGlobalNotify(true);
						 
						// show notification when the content filter is global
						if(isbackground && f.isGlobalNotifyEnabled()) { 
							// A zero last timestamp means the filter was never synced. It is
							// cleared instead of posted, so content that already existed does not
							// raise a notification.
							if(f.getLastTimestamp() > 0){
								f.setMessages(sp.mMessages);
								f.generateNotification();
							}else{
								f.resetHasNew();
								f.setMessageCount(0);
							}
						}
						
						// The timestamp advances for every changed filter, in foreground or
						// background, so the same content is not reported again on the next run.
						f.setLastTimestamp(sp.mTimestamp);
					}
				}
				// save any changes
				if(existingStreams != null && !existingStreams.isEmpty()) { saveFilters(existingStreams); }
			}
		}
    }
    
    
	/**
	 * Finds the network type whose id matches the account's network and formats a title for it;
	 * returns null when none matches.
	 */
	private static String generateTitle(NetworkAccount act, List<NetworkType> _networks){
		for(NetworkType t : _networks){
			if(t.getId() == act.getNetwork())
				return generateTitle(act, t);
		}
		return null;
	}
	private static String generateTitle(NetworkAccount act, NetworkType network){
		StringBuffer sb = new StringBuffer();

		if(!TextUtils.isEmpty(act.getUsername()) && network.supportsCapability("supportsUsernames")) { 
			sb.append(network.getUsername_prefix());
			sb.append(act.getUsername());
		}else{
			sb.append(network.getName());
		}

		return sb.toString();
	}
	

	
	/**
	 * Binds to the application context when none has been set, then looks up the
	 * NotificationManager. Once that is done, later calls return the same instance without further
	 * work.
	 */
	public static SSNotificationManager getInstance(){
		if(_instance.mNotificationManager == null){
			if(_instance.context == null){
				_instance.context = CalbeVoApplication.getContext();
				
				vibrate_key = _instance.context.getString(R.string.setting_notification_vibrate_key);
				ringtone_key = _instance.context.getString(R.string.setting_notification_tone_key);
				light_key = _instance.context.getString(R.string.setting_notification_light_key);
			}
			_instance.mNotificationManager = (NotificationManager) _instance.context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return _instance;
	}
	
	public void processStatusVOs(List<StatusVO> sList){
		if(sList != null && !sList.isEmpty()){
			for(StatusVO st : sList){
				processStatusVO(st);
			}
		}
	}
	
	/**
	 * Dispatches by status code: 1 posts the message alone, 2 opens the status data as a URI, 3
	 * raises a re-auth notification, 4 posts a sticky error notification opening
	 * PostUpdateActivity with the post and notification ids, and 5 opens that activity with only
	 * the post id. Codes 1, 2 and 4 derive the notification id from the status id, so repeats of
	 * one status replace each other. Unknown codes are only logged.
	 */
	public void processStatusVO(StatusVO status){
		if(status == null) { return; }
		
		switch(status.getCode()){
			case 1:
				int id = UpdateStatus.generateNotificationId(status.getId());
				sendNotification(id, -1, null, status.getMsg(), null, false, false);
				break;
			case 2:
				Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(status.getData()));
				id = UpdateStatus.generateNotificationId(status.getId());
				sendNotification(id, -1, null, status.getMsg(), notificationIntent, false, false);
				break;
			case 3:
				addReAuthNotification(status.getNetwork(), status.getId(), status.getMsg());
				break;
			case 4:
				id = UpdateStatus.generateNotificationId(status.getId());
				
				notificationIntent = new Intent(_instance.context, PostUpdateActivity.class);
				// SINGLE_TOP lets an already open PostUpdateActivity receive the intent instead of
				// stacking a new copy.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.putExtra("com.ss.post.id", status.getId());
				notificationIntent.putExtra("com.ss.post.notif.id", id);
				
				// no_clear is true, so auto-cancel is off and tapping the notification leaves it
				// in place.
				sendNotification(id, NotificationFilter.ICON_ERROR_RESOURCE, null, status.getMsg(), notificationIntent, false, true);
				break;
			case 5:
				id = UpdateStatus.generateNotificationId(null);
				
				notificationIntent = new Intent(_instance.context, PostUpdateActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.putExtra("com.ss.post.id", status.getId());
				
				sendNotification(id, -1, null, status.getMsg(), notificationIntent, false, false);
				break;	
			default:
				if(!Constant.DEBUG_MODE){}
				Log.d(TAG, "Status not supported:" + status.toString());
				break;
		}
	}
	
	/*
	 * Each client is responsible for communicating with the notification service via the NotificationManager instance.
	 */
	private static boolean send_action = false;
	/**
	 * Ids of re-auth notifications currently posted. An id here is not posted again until
	 * clearReAuthNotification, clearReAuthNotifications, reset or the cleanup in
	 * finishProcessingUpdates removes it.
	 */
	private static Set<Integer> active_reauth_id = new HashSet<Integer>();
	/**
	 * Ids of re-auth notifications requested during the current batch. startProcessing empties it
	 * and finishProcessingUpdates compares it with active_reauth_id.
	 */
	private static Set<Integer> temp_id = new HashSet<Integer>();
	/**
	 * In NotificationCompat terms this waits 0 ms, vibrates 200 ms, pauses 300 ms and vibrates 200
	 * ms.
	 */
	private static long[] vibratePattern = {0, 200, 300, 200};
	

	
	
	/**
	 * Stores or replaces the title for a tab identifier; reset clears all of them.
	 */
	public void registerNotification(String tabIdent, String title){
		titles.put(tabIdent, title);
	}
	

	/**
	 * The id depends only on network and uid, so one account has at most one re-auth notification.
	 * The id always goes into temp_id so finishProcessingUpdates keeps it, but the notification is
	 * posted only when not already active. It opens AccountManageActivity with the network id and
	 * uid as extras. Unknown networks and empty uids are ignored.
	 */
	private static void addReAuthNotification(byte net, String uid, String message){
		NetworkType network = SocialScopePreferences.getInstance().getNetwork(net);
		if(network == null || TextUtils.isEmpty(uid)) { return; }
		
		int id = NetworkType.generateNotificationId(net, uid);
		if(active_reauth_id == null) { active_reauth_id = new HashSet<Integer>(); }
		if(temp_id == null) { temp_id = new HashSet<Integer>(); }
		temp_id.add(id);
		
		if(!active_reauth_id.contains(id)){
			int icon = NotificationFilter.ICON_ERROR_RESOURCE;
			Intent notificationIntent = new Intent(_instance.context, AccountManageActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("AccountManageActivity.KEY_RE_AUTH_NETWORK", String.valueOf(network.getId()));
			notificationIntent.putExtra("AccountManageActivity.KEY_RE_AUTH_UID", uid);
			
			sendNotification(id, icon, null, message, notificationIntent, false, false);
			active_reauth_id.add(id);
		}
	}
	
	/**
	 * Removes the id from the active set before cancelling, so a later failure of the same account
	 * posts a fresh notification.
	 */
	public void clearReAuthNotification(byte net, String uid){
		NetworkType network = SocialScopePreferences.getInstance().getNetwork(net);
		if(network == null || TextUtils.isEmpty(uid)) { return; }

		int id = NetworkType.generateNotificationId(net, uid);
		if(active_reauth_id != null){
			active_reauth_id.remove(id);
		}

		// clear notification
		clearGlobalNotification(id);
	}
	
	public void cancelVersionNotification() {
		// clear notification
		clearGlobalNotification(version_notification_id);
	}
	
	/**
	 * Builds the message by replacing the "[version]" placeholder in the string resource with the
	 * given version; an empty version posts nothing. CLEAR_TOP brings an existing SettingsActivity
	 * forward and finishes activities above it. The fixed version id makes a later call replace
	 * the earlier notice.
	 */
	public void sendVersionNotification(String available_version) {
		if(TextUtils.isEmpty(available_version)) { return; }
		
		int icon = NotificationFilter.ICON_UPGRADE_RESOURCE;
		CharSequence tickerText = context.getString(R.string.notification_title_upgrade);
		
		Intent notificationIntent = new Intent(context, SettingsActivity.class);
		notificationIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra(CalbeVoApplication.KEY_UPDATE_VERSION, available_version);
		
		CharSequence message = TextUtils.replace(context.getString(R.string.new_version_available), new String[]{ "[version]" }, new String[]{ available_version });
		sendNotification(version_notification_id, icon, tickerText, message, notificationIntent, false, false);
	}
	
	/**
	 * With a filter, the notification opens the main activity with the filter's context id and
	 * type as extras, uses the filter's icon and turns on the light, vibration and tone settings.
	 * Without one it posts the plain message with the default icon. It returns early only when the
	 * message is empty and the filter is null.
	 */
	private static void AddNotification(int notification_id, CharSequence message, NotificationFilter filter){
	    if ( (TextUtils.isEmpty(message)) && (filter == null) ) { return; }

		boolean enable_action = false;
		int icon = -1;
		
		Intent notificationIntent = new Intent(_instance.context, Constant.MAIN_ACTIVITY_CLASS);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		if(filter != null){
			icon = filter.getIconResourceId();
			message = filter.getMessage();
			
			if(!TextUtils.isEmpty(filter.getContextId())){
				notificationIntent.putExtra("com.calbevo.notification.context", filter.getContextId());
			}
			notificationIntent.putExtra("com.calbevo.notification.type", filter.getType());
			enable_action = true;
			sendNotification(notification_id, icon, null, filter, notificationIntent, enable_action, false); 
		}else{
			sendNotification(notification_id, icon, null, message, notificationIntent, enable_action, false);
		}
	}
	
	/**
	 * Applies the light, vibration and tone preferences at most once between resets of
	 * send_action. Within one batch only the first notification that asks for them alerts the
	 * user; later ones appear silently. Light and vibration default to on and the tone to none.
	 * Lights are green, 300 ms on and 1000 ms off.
	 */
	private static void setupNotificationAction(NotificationCompat.Builder nBuilder){
		if(send_action){ return; }
		send_action = true;
		
		if(SocialScopePreferences.getInstance().getBoolean(light_key, true)){
			nBuilder.setLights(Color.GREEN, 300, 1000);
		}
		if(SocialScopePreferences.getInstance().getBoolean(vibrate_key, true)){
			nBuilder.setVibrate(vibratePattern);
		}
		
		String tone = SocialScopePreferences.getInstance().getString(ringtone_key, null);
		if(!TextUtils.isEmpty(tone)){
			nBuilder.setSound(Uri.parse(tone));
		}
	}
	
	
	/**
	 * Builds an inbox style when the filter has messages: one line per message, the sender in bold
	 * followed by a space and the text, titled with the filter's count summary. The title argument
	 * sets only the ticker and falls back to the app name; the content title is always the app
	 * name. Content text, badge number and tap action are set only when an intent is given.
	 */
	private static void sendNotification(int notification_id, int _icon, CharSequence title, NotificationFilter filter, Intent notificationIntent, boolean enable_action, boolean no_clear){
		if(_icon <= 0){
			_icon = NotificationFilter.ICON_DEFAULT_RESOURCE;
		}
		if(TextUtils.isEmpty(title)){
			title = _instance.context.getResources().getString(R.string.app_name);
		}
		
		long when = System.currentTimeMillis();
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(_instance.context);
		nBuilder.setSmallIcon(_icon);
		nBuilder.setTicker(title);
		nBuilder.setWhen(when);
		nBuilder.setAutoCancel(!no_clear);
		
		if(enable_action){
			setupNotificationAction(nBuilder);
		}
		
		// deal with multiple messages
		List<DataStoreProvider.StreamPosition.NotificationMessage> messages = filter.getMessages();
		if(messages != null){
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			Utilities.StyleableSpannableStringBuilder sBuilder = new Utilities.StyleableSpannableStringBuilder();
			for(DataStoreProvider.StreamPosition.NotificationMessage message : messages){
				// The one builder is reused for every message, so it is cleared before each line.
				sBuilder.clear();
				if(message.mSender != null){
					sBuilder.appendBold(message.mSender);
					sBuilder.append(" ");
				}
				if(message.mMessage != null){
					sBuilder.append(message.mMessage);
				}
				inboxStyle.addLine(sBuilder.subSequence(0, sBuilder.length()));
			}
			inboxStyle.setBigContentTitle(filter.getMessage());
			nBuilder.setStyle(inboxStyle);
		}
		
		CharSequence contentTitle = _instance.context.getString(R.string.app_name);
		if(notificationIntent != null){
			// Using the post time as request code makes each PendingIntent distinct, so
			// FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification whose
			// intent differs only in extras.
			PendingIntent contentIntent = PendingIntent.getActivity(_instance.context, (int) when, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			nBuilder.setContentIntent(contentIntent);
			nBuilder.setContentText(filter.getMessage());
			// The badge number is the filter's message count.
			nBuilder.setNumber(filter.getNewMessageCount());
			nBuilder.setContentTitle(contentTitle);
		}

		// Posting under an id already in use replaces the earlier notification with that id.
		_instance.mNotificationManager.notify(notification_id, nBuilder.getNotification());
	}
	/**
	 * Same steps as the filter overload but with a plain message and no inbox style. With no
	 * intent the notification has neither content text nor tap action, and only the ticker carries
	 * the title.
	 */
	private static void sendNotification(int notification_id, int _icon, CharSequence title, CharSequence message, Intent notificationIntent, boolean enable_action, boolean no_clear){
		if(_icon <= 0){
			_icon = NotificationFilter.ICON_DEFAULT_RESOURCE;
		}
		if(TextUtils.isEmpty(title)){
			title = _instance.context.getResources().getString(R.string.app_name);
		}
		
		long when = System.currentTimeMillis();
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(_instance.context);
		nBuilder.setSmallIcon(_icon);
		nBuilder.setTicker(title);
		nBuilder.setWhen(when);
		nBuilder.setAutoCancel(!no_clear);
		
		if(enable_action){
			setupNotificationAction(nBuilder);
		}
		
		CharSequence contentTitle = _instance.context.getString(R.string.app_name);
		if(notificationIntent != null){
			PendingIntent contentIntent = PendingIntent.getActivity(_instance.context, (int) when, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			nBuilder.setContentIntent(contentIntent);
			nBuilder.setContentText(message);
			nBuilder.setContentTitle(contentTitle);
		}

		_instance.mNotificationManager.notify(notification_id, nBuilder.getNotification());
	}
		
	/**
	 * Cancels every notification of the app, forgets active re-auth ids and makes isFirstPoke
	 * re-read on its next call. It also re-arms the alert settings and clears the registered
	 * titles.
	 */
	public void reset(){
		if(mNotificationManager != null) { mNotificationManager.cancelAll(); }
		active_reauth_id.clear();
		
		first_poke = null;
		check_at = 0;
		send_action = false;
		
		titles.clear();
	}
	
	/**
	 * Also re-arms the alert settings, so the next notification with actions can alert again. A
	 * failure cancelling one id is ignored so the rest still get cancelled.
	 */
	public void clearReAuthNotifications(){
		send_action = false;
		if(mNotificationManager != null && active_reauth_id != null && !active_reauth_id.isEmpty()){
			for(Integer id : active_reauth_id){
				try{
					clearGlobalNotification(id);
				}catch(Exception ie){}
			}
			active_reauth_id.clear();
		}
	}
	
	/**
	 * A null filter means all filters. Each with global notify on has its notification cancelled
	 * and, if it was flagged new, its new flag is written back on a background task. A given
	 * filter is cancelled and saved the same way whatever its global notify setting.
	 */
	public void clearGlobalNotification(NotificationFilter filter) {
		if(filter == null){
			List<NotificationFilter> temp = setupFilters(this.context, SocialScopePreferences.getInstance().getUserProfile());
			if(temp != null){
				for(NotificationFilter f : temp){
					if(f.isGlobalNotifyEnabled()){
						mNotificationManager.cancel(f.getNotificationId());
						if(f.hasNewGlobalNotify()){
							f.resetHasNew();
							// "has_global" is the only column name SaveFiltersTask hands to
							// saveFilter, so the update is limited to that column.
							new SaveFiltersTask(this.context, f).execute("has_global");
						}
					}
				}
			}
		}else{
			if(filter != null) {
				mNotificationManager.cancel(filter.getNotificationId());
				if(filter.hasNewGlobalNotify()){
					filter.resetHasNew();
					new SaveFiltersTask(this.context, filter).execute("has_global");
				}
			}
		}
	}
	
	/**
	 * Cancels each filter's notification, zeroes its count and clears its new flag, then writes
	 * all filters back. Timestamps are kept, so content already counted is not reported again. The
	 * save runs outside filters_lock, and a null list reaches saveFilters, which skips it.
	 */
	public void markAllRead() {
		List<NotificationFilter> existingStreams = setupFilters(this.context, SocialScopePreferences.getInstance().getUserProfile());
		if(existingStreams != null){
			synchronized (filters_lock) {
				for(NotificationFilter f : existingStreams){
					if(mNotificationManager != null)
						mNotificationManager.cancel(f.getNotificationId());
					
					f.setMessageCount(0);
					f.resetHasNew();
				}
			}
		}
		
		saveFilters(existingStreams);
	}
	
	/**
	 * Looks up the stored notify_id for a type and context id pair. With several matching rows the
	 * last one read wins; -1 comes back when there is none or the query fails.
	 */
	private int getNotificationId(String type, String context) {
        int nId = -1;
		Cursor cursor = null;
		try{
			cursor = _instance.context.getContentResolver().query(DataStoreDefinition.NotificationFilters.CONTENT_URI, new String[] { "notify_id" }, 
    				"type=? AND context_id=?", 
    						new String[] { type, context }, null);
			if(cursor != null && cursor.isBeforeFirst()){
				while(cursor.moveToNext()){
					try{
						int idx = cursor.getColumnIndex("notify_id");
						nId = cursor.getInt(idx);
					}catch(Exception ie){
			            Log.e(TAG, "NotificationFilters\terror: ", ie);
			        }
				}
			}
		}catch(Exception ie){
            Log.e(TAG, "NotificationFilters", ie);
        }finally{
            if(cursor != null) cursor.close();
        }
		
		return nId;
	}

	public void clearGlobalNotification(int id) {
		if(mNotificationManager != null) { mNotificationManager.cancel(id); }
	}
	/**
	 * Writes straight to the provider, zeroing the count and clearing has_global on every row
	 * matching both type and context id, then notifies observers of the filter URI. Null arguments
	 * do nothing, and filters held in memory are not touched.
	 */
	public void clearFilterNotification(String type, String context) {
    	if(type != null && context != null){
    		ContentValues cv = new ContentValues();
    		cv.put("count", 0);
    		cv.put("has_global", "0");
    		_instance.context.getContentResolver().update(DataStoreDefinition.NotificationFilters.CONTENT_URI, cv, 
    				"type=? AND context_id=?", 
    				new String[] { type, context });
    		_instance.context.getContentResolver().notifyChange(DataStoreDefinition.NotificationFilters.CONTENT_URI, null);
    	}
    }

	private Boolean first_poke = null;
	private long check_at = 0;
	/**
	 * Caches the preference's first-poke flag and re-reads it on the first call or once 120000 ms,
	 * two minutes, have passed since the last read. Example: after a read at 1,000,000 ms, a call
	 * at 1,100,000 returns the cached value and one at 1,120,000 reads again.
	 */
	private boolean isFirstPoke(){
		long min_time = check_at + 120000L;
		Constant.time.setToNow();
		long current = Constant.time.toMillis(true);
		if(first_poke == null || current >= min_time){
			check_at = current;
			Log.w(TAG, "first_poke(" + String.valueOf(SocialScopePreferences.getInstance().isFirstPoke()) + "): " + SocialScopePreferences.getInstance().getLastPokeTime());
			
			if(SocialScopePreferences.getInstance().isFirstPoke()){
				first_poke = true;
			}else{
				first_poke = false;
			}
		}
		return first_poke;
	}
	
	/**
	 * With saving, keeps one saveFilters write at a time. The lock is held only while the flag is
	 * checked or changed, not during the write.
	 */
	private static final Object save_lock = new Object();
	private static boolean saving = false;
	
	/**
	 * Cancels the filter's notification first, then deletes its row by notify_id. Without a
	 * context the row is left in place, and errors are logged rather than thrown.
	 */
	private void deleteFilter(NotificationFilter f){
		if(f == null) { return; }
		
		clearGlobalNotification(f.getNotificationId());
		
		try{
			StringBuffer where = new StringBuffer();
			where.setLength(0);
			where.append("notify_id");
			where.append("=");
			where.append(f.getNotificationId());
			
			if(context != null){
				context.getContentResolver().delete(DataStoreDefinition.NotificationFilters.CONTENT_URI, where.toString(), null);
			}
		}catch(Exception ex){
			Log.e(TAG, "saveFilters columns", ex);
		}
	}
	
	/**
	 * Copies the column names into a list so NotificationFilters can build values for just those
	 * columns, then updates the row matching the filter's notify_id. Nothing is written when no
	 * values result.
	 */
	private void saveFilter(NotificationFilter f, String[] columns){
		if(f == null || columns == null || columns.length < 1) { return; }

		List<String> columns_list = new ArrayList<String>();
		for(String c : columns){
			columns_list.add(c);
		}
		
		try{
			ContentValues cont = DataStoreDefinition.NotificationFilters.getContentValues(f, columns_list);
			if(cont.size() > 0){
				StringBuffer where = new StringBuffer();
				where.setLength(0);
				where.append("notify_id");
				where.append("=");
				where.append(f.getNotificationId());
				
				if(context != null){
					context.getContentResolver().update(DataStoreDefinition.NotificationFilters.CONTENT_URI, cont, where.toString(), null);
				}
			}
		}catch(Exception ex){
			Log.e(TAG, "saveFilters columns", ex);
		}
	}
	
	/**
	 * Writes every filter in one bulkInsert and notifies observers of the filter URI once. A call
	 * made while another save is running returns at once without writing, so this call does not
	 * store its changes. Errors are logged and the flag is still cleared afterwards, as both try
	 * blocks catch them.
	 */
	private void saveFilters(List<NotificationFilter> sFilters){
		synchronized (save_lock) {
			if(saving) { return; }
			saving = true;
		}
		
		if(sFilters != null && !sFilters.isEmpty()){
			try{
				// One ContentValues per filter, in list order.
				ContentValues[] db_values = new ContentValues[sFilters.size()];
				for(int i=0; i < sFilters.size(); i++){
					db_values[i] = DataStoreDefinition.NotificationFilters.getContentValues(sFilters.get(i));
				}

				try{
					context.getContentResolver().bulkInsert(DataStoreDefinition.NotificationFilters.CONTENT_URI, db_values);
					context.getContentResolver().notifyChange(DataStoreDefinition.NotificationFilters.CONTENT_URI, null);
				}catch(Exception ex){
					Log.e(TAG, "new Filters", ex);
				}
			}catch(Exception ie){
				Log.e(TAG, "saveFilters", ie);
			}
		}
		
		synchronized (save_lock) {
			saving = false;
		}
	}
	
	/**
	 * A MessageFilter that adds notification settings: title, count, context ids, tags, icon,
	 * global and tab switches, and the messages for an inbox notification. It is Serializable, so
	 * serialVersionUID must stay fixed for serialized copies to load.
	 */
	public static class NotificationFilter extends MessageFilter implements Serializable {
		private static final long serialVersionUID = -6759795854545676378L;
		
		/**
		 * incr is shared by all filters and grows by interval on each id assignment, so filters
		 * created in the same millisecond with the same hash still get different ids.
		 */
		private static final int interval = 7;
		private static int incr = 10;
		
		private StringBuffer sb = new StringBuffer();
		
		public static final int ICON_MESSAGE_RESOURCE = R.drawable.ic_status_bar_small_message;
		public static final int ICON_NOTIFICATION_RESOURCE = R.drawable.ic_status_bar_small_notification;
		public static final int ICON_DEFAULT_RESOURCE = R.drawable.ic_status_bar_small_scope;
		public static final int ICON_ERROR_RESOURCE = R.drawable.ic_status_bar_small_error;
		public static final int ICON_UPGRADE_RESOURCE = R.drawable.ic_status_bar_small_upgrade;
		
		/**
		 * Stored as integers: toInteger and fromInteger map MESSAGE to 1, NOTIFICATION to 2, ERROR
		 * to 3 and UPGRADE to 4, and anything else to DEFAULT or 0. A round trip therefore returns
		 * the constant it started with.
		 */
		public enum NotificationIcon {
			ICON_DEFAULT, ICON_MESSAGE, ICON_NOTIFICATION, ICON_ERROR, ICON_UPGRADE;

			public static NotificationIcon fromInteger(int x) {
				switch(x) {
				case 1:
					return ICON_MESSAGE;
				case 2:
					return ICON_NOTIFICATION;
				case 3:
					return ICON_ERROR;
				case 4:
					return ICON_UPGRADE;
				}
				return ICON_DEFAULT;
			}
			
			public static int toInteger(NotificationIcon x) {
				switch(x) {
				case ICON_MESSAGE:
					return 1;
				case ICON_NOTIFICATION:
					return 2;
				case ICON_ERROR:
					return 3;
				case ICON_UPGRADE:
					return 4;
				}
				return 0;
			}
		}
		
		/**
		 * -1 means not yet assigned; getNotificationId fills it on first use.
		 */
		protected int notification_id = -1;
		protected String title = null;
		
		protected int message_count = 0;
		
		protected String parent_context_id = null;
		protected String level_context_id = null;
		protected String[] tags = null;
		
		protected boolean tab_notify = true;
		/**
		 * Both switches start on, and isEnabled is true while either one is on.
		 */
		protected boolean global_notify = true;
		
		public enum Type{
			general,
			account,
			app_ad,
			stream
		};
		protected Type type = null;
		
		/**
		 * -1 until setAttachmentFilterType is called. Of the defaults built in setupFilters, only
		 * ids 5, 6, 7 and 14 set it.
		 */
		protected int attach_type = -1;
		
		protected boolean hasGlobal = false;
		
		/**
		 * True for filters built in memory; setupFilters sets it false for rows read from storage.
		 */
		protected boolean isnew = true;
		
		protected boolean modified = false;
		
		protected List<DataStoreProvider.StreamPosition.NotificationMessage> mMessages = null;
		protected NotificationIcon icon = NotificationIcon.ICON_DEFAULT;
		
				
		public NotificationFilter(){ super(); }
		public NotificationFilter(byte network) { super(network); }
		public NotificationFilter(String _title){ super(); title = _title; }
		
		public void setTitle(String _title){ title = _title; }
		public String getTitle(){ return title; }
		
		/**
		 * A null type is ignored, keeping the previous one.
		 */
		public void setType(Type _type) { if(_type != null) { type = _type; } }
		public Type getType() { return type; }
		
		public NotificationIcon getIcon() { return icon; }
		/**
		 * Maps the icon enum to its drawable; ICON_DEFAULT and any unmatched value give the
		 * default drawable.
		 */
		public int getIconResourceId() {
			int iconId = ICON_DEFAULT_RESOURCE;
			switch(icon) {
			case ICON_MESSAGE:
				iconId = ICON_MESSAGE_RESOURCE;
				break;
			case ICON_NOTIFICATION:
				iconId = ICON_NOTIFICATION_RESOURCE;
				break;
			case ICON_ERROR:
				iconId = ICON_ERROR_RESOURCE;
				break;
			case ICON_UPGRADE:
				iconId = ICON_UPGRADE_RESOURCE;
				break;
			}
			return iconId;
		}
		public void setIcon(NotificationIcon _icon) { icon = _icon; }
		
		public void setMessages(List<DataStoreProvider.StreamPosition.NotificationMessage> messages) { mMessages = messages; }
		public List<DataStoreProvider.StreamPosition.NotificationMessage> getMessages() { return mMessages; }

		
		public void setAttachmentFilterType(int type) { attach_type = type; }
		public int getAttachmentFilterType() { return attach_type; }
		
		public void setIsNew(boolean state){ isnew = state; }
		
		public void setHasNewGlobalNotify(boolean state){ hasGlobal = state; }
		public boolean hasNewGlobalNotify() { return hasGlobal; }
		public void resetHasNew(){ hasGlobal = false; }
		
		public boolean isEnabled() {
			return (tab_notify || global_notify);
		}
		
		public void enableTabNotify(boolean state){ tab_notify = state; }
		public boolean isTabNotifyEnabled(){ return tab_notify; }
		
		public void enableGlobalNotify(boolean state){ global_notify = state; }
		public boolean isGlobalNotifyEnabled(){ return global_notify; }

		/**
		 * Assigned once, on first use. incr grows by 7, then -1 plus the hash code plus incr plus
		 * the current time in milliseconds is narrowed to int by the compound assignment and
		 * passed through Math.abs. Example: with incr at 10, the first filter adds 17 and the next
		 * adds 24. Later calls return the stored id, and setNotificationId replaces it.
		 */
		public int getNotificationId(){
			if(notification_id == -1){
				incr+=interval;
				notification_id += hashCode() + incr;
				notification_id += System.currentTimeMillis();
				notification_id = Math.abs(notification_id);
			}
			return notification_id;
		}
		public void setNotificationId(int id){ notification_id = id; }
		
		public void setParentContextId(String id){ parent_context_id = id; }
		public void setContextId(String id){ level_context_id = id; }
		
		/**
		 * Empty tags are ignored. With no array yet, a two-slot array is made with the other slot
		 * empty, so setLevel1Tag("a") gives {"a", ""}.
		 */
		public void setLevel1Tag(String tag){ 
			if(!TextUtils.isEmpty(tag)){
				if(tags == null) { tags = new String[]{ tag, "" }; }
				else { tags[0] = tag; }
			}
		}
		public void setLevel2Tag(String tag){ 
			if(!TextUtils.isEmpty(tag)){
				if(tags == null) { tags = new String[]{ "", tag }; }
				else { tags[1] = tag; }
			}
		}
		public void setTags(String[] _tags){ tags = _tags; }
		
		public String getContextId(){ return level_context_id; }
		public String getParentContextId(){ return parent_context_id; }
		public String getLevel1Tag(){ return (tags != null && tags.length >= 1)? tags[0] : null; }
		public String getLevel2Tag(){ return (tags != null && tags.length >= 2)? tags[1] : null; }
		public String[] getTags(){ return tags; }
		
		/**
		 * Returns null when there are no tags, else a JSON array string such as ["a",""].
		 */
		public String getTagsJSON(){
			if(tags == null || tags.length == 0) { return null; }
			
			JSONArray list = new JSONArray();
			for(String type : tags){
				list.put(type);
			}
			return list.toString();
		}
		/**
		 * Decodes with the platform default charset; null or empty bytes leave the tags unchanged.
		 */
		public void setTagsFromJSON(byte[] content) throws JSONException {
			if(content == null || content.length <= 0) { return; }
			setTagsFromJSON(new String(content));
		}
		
		/**
		 * Replaces the whole tags array with one sized to the JSON array. Malformed JSON throws
		 * while parsing, before tags changes.
		 */
		public void setTagsFromJSON(String content) throws JSONException {
			if(TextUtils.isEmpty(content)) { return; }
			
			JSONArray list = new JSONArray(content);
			tags = new String[list.length()];
			for (int i = 0; i < list.length(); i++) {
				tags[i] = list.getString(i);
			}
		}
		
		/**
		 * Clears count, new flag and messages and marks the filter modified, so hasChanged reports
		 * it.
		 */
		public void reset(){ message_count = 0; hasGlobal = false; modified = true; mMessages = null; }
		public void setModified(boolean modified){; this.modified = modified; }
		public boolean hasChanged(){ return (hasGlobal || modified); }
		
		public int getNewMessageCount() { return message_count; }
		public void setMessageCount(int count) { message_count = count; }
		
		/**
		 * Builds a count summary in the reused buffer, adding "s" for the plural. With title
		 * "Photo", 3 gives "3 New Photos", 1 gives "1 New Photo" and 0 gives "0 New Photos"; a
		 * null title gives null.
		 */
		protected String getMessage(){
			if(title == null) { return null; }
			
			sb.setLength(0);
			
			if(message_count > 1){
				sb.append(message_count);
				sb.append(" New ");
				sb.append(title);
				sb.append("s");
			}else if(message_count == 1){
				sb.append("1 New ");
				sb.append(title);
			}else{
				sb.append("0 New ");
				sb.append(title);
				sb.append("s");
			}
			
			return sb.toString();
		}
		
		/**
		 * Posts only when the filter has a positive count and is flagged new. It uses the filter's
		 * own notification id, so a later call replaces the earlier notification.
		 */
		public void generateNotification(){
			if(!Constant.DEBUG_MODE){}
			Log.d(TAG, "generateNotification: " + String.valueOf(message_count) + "|" + hasGlobal);
			
			if(message_count > 0 && hasGlobal){
				AddNotification(getNotificationId(), null, this);
			}
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((this.contentTypes == null) ? 0 : this.contentTypes.hashCode());
			result = prime * result + ((this.title == null) ? 0 : this.title.hashCode());
			result = prime * result + ((this.level_context_id != null) ? this.level_context_id.hashCode() : 0);
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			NotificationFilter other = (NotificationFilter) obj;
			if (this.contentTypes == null) {
				if (other.contentTypes != null) {
					return false;
				}
			} else if (!(this.contentTypes.containsAll(other.contentTypes) && this.contentTypes.size() == other.contentTypes.size())) {
				return false;
			}
			if (this.networks == null) {
				if (other.networks != null) {
					return false;
				}
			} else if (!(this.networks.containsAll(other.networks) && this.networks.size() == other.networks.size())) {
				return false;
			}
	        if (this.message_count != other.message_count) {
	            return false;
	        } else {
				if (this.title == null) {
					if (other.title != null) {
						return false;
					}
				} else if (!this.title.equals(other.title)) {
					return false;
				}
				if (this.level_context_id == null) {
					if (other.level_context_id != null) {
						return false;
					}
				} else if (!TextUtils.equals(this.level_context_id, other.level_context_id)) {
					return false;
				}
	        }
			
			
			return true;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("{id:").append(notification_id);
			builder.append("}{title:").append(title);
			builder.append("}{parent_context_id:").append(parent_context_id);
			builder.append("}{context_id:").append(level_context_id);
			builder.append("}{level1:").append((tags != null && tags.length >= 1)? tags[0] : null);
			builder.append("}{level2:").append((tags != null && tags.length >= 2)? tags[1] : null);
			builder.append("}");
			
			builder.append("{count:").append(getNewMessageCount());
			builder.append("}{contenttype:").append((getContentTypes() != null && !getContentTypes().isEmpty())? getContentTypes().get(0) : "");
			builder.append("}");
			
			return builder.toString();
		}
	}
	
	/**
	 * Saves chosen columns of one filter off the main thread. The String arguments are column
	 * names passed to saveFilter, after which observers of that filter's URI are notified. The
	 * context is held weakly, so a queued task does not keep it alive.
	 */
	private static class SaveFiltersTask extends AsyncTask<String, Void, Void> {
		protected NotificationFilter filter = null;
		protected String where = null;
		protected Reference<Context> context;
		
		public SaveFiltersTask(Context c, NotificationFilter f){
			filter = f;
			if(c != null) { context = new WeakReference<Context>(c); }
		}
		public SaveFiltersTask(NotificationFilter f){ this(null, f); }
		
		@Override
		protected Void doInBackground(String... args) {
			if(_instance == null || filter == null) { return null; }
			
			if(args != null && args.length > 0){
				_instance.saveFilter(filter, args);
			}
			
			if(filter != null && context != null){
				context.get().getContentResolver().notifyChange(DataStoreDefinition.NotificationFilters.getURI(filter.getNotificationId()), null);
			}
			
			return null;
		}
	}
	/**
	 * Deletes one filter's row off the main thread and notifies that filter's URI. The id is read
	 * before deleteFilter runs, so the notification names the removed row.
	 */
	private static class DeleteFiltersTask extends AsyncTask<Void, Void, Void> {
		protected NotificationFilter filter = null;
		protected String where = null;
		protected Reference<Context> context;
		
		public DeleteFiltersTask(Context c, NotificationFilter f){
			filter = f;
			if(c != null) { context = new WeakReference<Context>(c); }
		}
		public DeleteFiltersTask(NotificationFilter f){ this(null, f); }

		@Override
		protected Void doInBackground(Void... args) {
			int filterId = 0;
			if(_instance == null || filter == null) { return null; }

			filterId = filter.getNotificationId();
			_instance.deleteFilter(filter);
			
			if(filter != null && context != null){
				context.get().getContentResolver().notifyChange(DataStoreDefinition.NotificationFilters.getURI(filterId), null);
			}
			
			return null;
		}
	}
	
	/**
	 * The running filter update task, or null. finishProcessingUpdates starts one only when this
	 * is null, and onPostExecute clears it.
	 */
	private static UpdateNotificationFiltersTask updateTask = null;
	private static List<UpdateRecord> queue = new ArrayList<UpdateRecord>();
	/**
	 * Non-static, so the background run can call updateNotificationFilterStates on the enclosing
	 * manager.
	 */
	private class UpdateNotificationFiltersTask extends AsyncTask<Void, Void, Void> {
		
		public UpdateNotificationFiltersTask(){ }
		
		public final Object notify_lock = new Object();

		@Override
		protected Void doInBackground(Void... args) {
			SSNotificationManager.this.updateNotificationFilterStates();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if(!Constant.DEBUG_MODE){}
			Log.d(TAG, "UpdateNotificationFilter:onPostExecute finish processing");
			// Runs on the main thread after the update; clearing the field lets the next
			// finishProcessingUpdates start a fresh run.
			updateTask = null;
		}
	}
	
	/**
	 * startProcessing() resets the per-batch state when an update batch has begun 
	 */
	public void startProcessing() {
		// Re-arms the light, vibration and tone settings and empties temp_id, so the batch records
		// re-auth ids from scratch.
		send_action = false;
		
		if(temp_id == null) { temp_id = new HashSet<Integer>(); }
		temp_id.clear();
	}
	
	/**
	 * finishProcessingUpdates() updates the notification filters and clears stale re-auth notifications when an update batch has completed
	 */
	public void finishProcessingUpdates() {
		// Lock screen builds skip the filter update. Other builds start one background update
		// unless one is already running, in which case this batch adds no second run.
		if(!Constant.IsLockScreenApp()){
			synchronized(queue){
				try{
					if(updateTask == null){
						updateTask = new UpdateNotificationFiltersTask();
						updateTask.execute();
					}
				}catch(Exception ie){
					Log.e(TAG, "finishProcessingUpdates", ie);
				}
			}
		}
		
		// clear any unused reauth notifications
		if(active_reauth_id != null && !active_reauth_id.isEmpty()){
			if(temp_id == null) { temp_id = new HashSet<Integer>(); }
			if(active_reauth_id.size() != temp_id.size()){
				HashSet<Integer> temp = new HashSet<Integer>(active_reauth_id);
				temp.removeAll(temp_id);
				
				Integer id = null;
				for(Iterator<Integer> iReauth = temp.iterator(); iReauth.hasNext();) {
					id = iReauth.next();

					clearGlobalNotification(id);
					active_reauth_id.remove(id);
				}
			}
			temp_id.clear();
		}
	}
		
}
