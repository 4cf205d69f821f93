/*
 * Runs the periodic background refresh, called a poke, and its message link with clients. Commands
 * arrive as numbered Messages through the bound Messenger, and a repeating AlarmManager alarm
 * fires PokeAlarmReceiver; both paths reach execute(), which applies timing checks and starts an
 * ExecuteTask. ExecuteTask loads preferences and credentials, then starts a StreamPokeTask for
 * each user stream and an optional AppiaPokeTask, recording each pending key in the static
 * filterIds map and each task in asyncTasksRef. Each task removes its key in a finally block, and
 * the one that leaves filterIds empty while setup_poke_filters is false broadcasts
 * INTENT_ACTION_POKE_FINISH. Its receiver calls handlePokeFinish, which saves state and sends
 * END_POKE to the registered client Messengers; most shared state is static and guarded by
 * separate lock objects.
 */
package com.calbevo.lib.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.async.updates.PostUpdateTask;
import com.calbevo.lib.enumerations.NetworkStream;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.store.DataStoreProvider;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.ApplicationAdExtension;
import com.calbevo.lib.vo.profile.AccountProfile;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;
import com.calbevo.lib.web.request.Response.SocialScopeError;
import com.calbevo.lib.web.xml.handler.NetworkGetUpdatesResponseHandler;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Bound service whose only binding is mMessenger, so clients talk to it purely through Messages.
 * The static context field points at the most recently created instance, which lets the static
 * alarm receiver and the weakly-held tasks reach it.
 */
public class PokeService extends Service {
    
    /*************************
     * inner classes
     *************************/

    protected static class ManualContactSyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Values captured on the calling thread for use in doInBackground; extras is the
         * START_CONTACT_SYNC bundle and contact_sync_token is the service's in-memory token, used
         * as the fallback when no token is stored in preferences.
         */
        Context context = null;
        Bundle extras = null;
        String contact_sync_token = null;
        SocialScopePreferences preference = null;
        public ManualContactSyncTask(Context _context, Bundle _extras, SocialScopePreferences _preference, String _contact_sync_token) {
            context = _context;
            extras = _extras;
            preference = _preference;
            contact_sync_token = _contact_sync_token;
        }

        /**
         * Chooses between two sync triggers, and both are skipped on the first poke and when
         * preferences are null. The token path runs when extras carry KEY_CONTACT_SYNC_TOKEN, and
         * the manual path runs when KEY_CONTACT_MANUAL_SYNC is true; the task always returns null.
         */
        @Override
        protected Void doInBackground(Void... args) {
            if (!Constant.DEBUG_MODE) {}
            Log.d(TAG, (preference != null ? "START_CONTACT_SYNC: preference is not null" : "START_CONTACT_SYNC: preference is null"));
            if (!Constant.DEBUG_MODE) {}
            Log.d(TAG, (preference != null ? "START_CONTACT_SYNC: " + preference.isFirstPoke() : "START_CONTACT_SYNC: false"));
            
            if (extras != null && extras.containsKey(PokeService.KEY_CONTACT_SYNC_TOKEN) &&
                    preference != null) {
                // The presence test above uses KEY_CONTACT_SYNC_TOKEN, but the value is read under
                // CalbeVoApplication.KEY_CONTACT_TOKEN; if that second key is absent the token is
                // null and the emptiness check below skips the sync.
                String token = extras.getString(CalbeVoApplication.KEY_CONTACT_TOKEN);
                String stored_token = preference.getString("PREFERENCE_CONTACT_SYNC_TOKEN", contact_sync_token);
                // Sync only for a new token: it must be non-empty, differ from the stored one
                // ignoring case, arrive while no sync is marked in progress, and come after the
                // first poke. Example: token "abc" with stored "ABC" compares equal, so nothing
                // happens.
                if (!TextUtils.isEmpty(token) && !token.equalsIgnoreCase(stored_token) &&
                        !preference.getBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", false) &&
                        !preference.isFirstPoke()) {
                    if (!Constant.DEBUG_MODE) {}
                    Log.d(TAG, "ExeContact:IncomingHandler Start_contact_sync");
                    UpdateFunctionsUtilities.syncContacts(context, preference);
                }
            } else if (extras != null && extras.getBoolean(PokeService.KEY_CONTACT_MANUAL_SYNC, false) &&
                    preference != null && !preference.isFirstPoke()) {
                if (!Constant.DEBUG_MODE) {}
                Log.d(TAG, "ExeContact:IncomingHandler Manual Start_contact_sync");
                UpdateFunctionsUtilities.syncContacts(context, preference);
            }
            return null;
        }
        
    }
    
    /**
     * Runs one SSNotificationManager call off the handler thread: either clearing the
     * notifications for one filter type and context, or, when built with the one-argument
     * constructor, marking every notification read.
     */
    protected static class ClearNotificationFilterTask extends AsyncTask<Void, Void, Void> {
        Context context = null;
        String filter_type;
        String filter_context;
        boolean all = false;
        public ClearNotificationFilterTask(Context _context, String _filter_type, String _filter_context) {
            context = _context;
            filter_type = _filter_type;
            filter_context = _filter_context;
        }
        /**
         * Delegates with null filter values and then sets all, so doInBackground ignores the
         * filter fields entirely.
         */
        public ClearNotificationFilterTask(Context _context) {
            this(_context, null, null);
            all = true;
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Any exception from the notification manager is dropped, so the task completes with
            // null whatever happens.
            try {
                if (all)
                    SSNotificationManager.getInstance().markAllRead();
                else
                    SSNotificationManager.getInstance().clearFilterNotification(filter_type, filter_context);
            } catch (Exception e) {}
            return null;
        }
        
    }

    /**
     * Handler created during field initialisation with the no-argument constructor, so it is bound
     * to the Looper of the thread constructing the service. Every client command is therefore
     * handled in sequence on that one thread.
     */
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle extras=null;

            // msg.what selects a command constant; codes not listed here go to Handler's default
            // handling, which does nothing.
            switch (msg.what)
            {
                // Registration relies on mReceiver, which onCreate builds, so CONFIGURE has to
                // arrive after the service is created.
                case PokeService.CONFIGURE:
                    
                    /** Step 1: Register static broadcast receivers*/
                    registerDefaultListeners();
                    break;
                case PokeService.SETUP_POKE:
                    /** Sets up the repeating poke alarm from the supplied
                     * 	interval and last poke time.
                     */

                    if (!Constant.DEBUG_MODE) {}
                    Log.d(TAG, "Setting up poke timers");
                    // AlarmManager and the PendingIntent are static and built lazily. LOGOUT
                    // builds the same broadcast with the same request code and intent, so a cancel
                    // there matches the alarm set here.
                    if (mgr == null)
                        mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
                    if (pokeIntent == null) {
                        Intent i = new Intent(getApplicationContext(), PokeAlarmReceiver.class);
                        pokeIntent = PendingIntent.getBroadcast(getApplicationContext(), 192837, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    // Cancel first so that a new interval replaces the existing repeating alarm
                    // rather than adding a second one.
                    mgr.cancel(pokeIntent);
                    
                    // Missing keys keep the current field values; interval starts at -1 and
                    // last_poke_time at -1 until a message supplies them.
                    if (msg.getData() != null) {
                        interval = msg.getData().getLong(PokeService.KEY_POKE_INTERVAL, interval);
                        last_poke_time = msg.getData().getLong(PokeService.KEY_LAST_POKE, last_poke_time);
                    }
                    
                    // Only intervals of at least MaxPokeProcessingTime (300000 ms, five minutes)
                    // arm the alarm. Example: interval 600000 and last_poke_time 1000 give a first
                    // fire at wall-clock 1000 ms, already past so it fires at once, then every ten
                    // minutes. A negative start time is clamped to 0.
                    if (interval > 0 && interval >= PokeService.MaxPokeProcessingTime) {
                        if (last_poke_time < 0)
                            last_poke_time = 0l;
                        mgr.setRepeating(AlarmManager.RTC_WAKEUP, last_poke_time, interval, pokeIntent);
                    }
                    else if (interval == -111111111) {
                        mgr.cancel(pokeIntent);
                    }
                    // if we are passing an interval of 0 we don't want to diddle with the timers
                    break;
                
                // Tears down all client links, the notification state, the alarm and running
                // tasks, then clears preferences and ends the whole process with System.exit, so
                // the break below is never reached.
                case PokeService.LOGOUT:
                    
                    if (!Constant.DEBUG_MODE) {}
                    Log.d(TAG, "Logout: I am here 1");
                    // Synchronised on mClients because broadcastMessage iterates and removes under
                    // the same monitor.
                    synchronized (mClients) { PokeService.mClients.clear(); }
                    SSNotificationManager.getInstance().reset();
                    
                    // Cancel all timers that are set
                    if (mgr == null)
                        mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
                    if (pokeIntent == null) {
                        Intent i = new Intent(getApplicationContext(), PokeAlarmReceiver.class);
                        pokeIntent = PendingIntent.getBroadcast(getApplicationContext(), 192837, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    mgr.cancel(pokeIntent);
                    
                    // cancel any threads which might be running also if we are processing just stop it.
                    cancelTasks();
                    stopSelf();
                    
                    SocialScopePreferences.clear();
                    System.exit(0);
                    break;
                // A refresh skips execute's too-soon check, so a poke starts even right after the
                // previous one, subject only to ExecuteTask's processing guard.
                case PokeService.START_POKE:
                    
                    if (!Constant.DEBUG_MODE) {}
                    Log.d(TAG, "Start poke was triggered");
                    execute(function.refresh);
                    break;
                // The more operation also bypasses the too-soon check; ExecuteTask only sets
                // pokeMore for it and starts no stream tasks.
                case PokeService.MORE_POKE:
                    execute(function.more);
                    break;
                // Adds replyTo to mClients, then tells this one client the current state. It gets
                // START_POKE when a poke is running with filters still being set up or keys still
                // pending, and END_POKE otherwise.
                case PokeService.REGISTER_CLIENT:
                    /** We are telling PokeService to send it's information to the supplied messenger
                     * 	This will allow for 2 way
                     * 	communication between PokeService and an activity/service/etc.
                     */
                    if (!Constant.DEBUG_MODE) {}
                    Log.d(TAG, "Register client");
                    synchronized (mClients) { mClients.add(msg.replyTo); }
                    // Locks are taken in the order processing_lock then setup_poke_filters, the
                    // same nesting execute() uses. A processing flag with nothing pending is
                    // treated as a finished poke, so the flag is cleared here.
                    synchronized (processing_lock) {
                        if (processing) {
                            synchronized (setup_poke_filters) {
                                if (setup_poke_filters || !filterIds.isEmpty())
                                    broadcastMessage(PokeService.START_POKE, null, msg.replyTo);
                                else {
                                    PokeService.processing = Boolean.FALSE;
                                    broadcastMessage(PokeService.END_POKE, null, msg.replyTo);
                                }
                            }
                        }
                        else
                            broadcastMessage(PokeService.END_POKE, null, msg.replyTo);
                    }
                    break;
                // ArrayList.remove uses equals, so the client is found by the Messenger it
                // registered with through replyTo.
                case PokeService.UNREGISTER_CLIENT:
                    /**
                     * We are telling PokeService to end the communication channel opened
                     * 	by a registered client. If the client wishes to establish 2 way
                     * 	communication we ask them to re-register 
                     */
                    if (!Constant.DEBUG_MODE) {}
                    Log.d(TAG, "Un-Register client");
                    synchronized (mClients) { mClients.remove(msg.replyTo); }
                    break;
                // The contact check reads preferences, so it runs in a background task; the
                // in-memory token is passed as the fallback for a missing stored token.
                case PokeService.START_CONTACT_SYNC:
                    extras = msg.getData();
                    (new ManualContactSyncTask(getApplicationContext(), extras, SocialScopePreferences.getInstance(), contact_sync_token)).execute();
                    break;
                // KEY_NOTIFICATION_TYPE is required; the context entry may be absent, in which
                // case the filter context is null. The task is given the static service instance
                // as its Context.
                case PokeService.NOTIFICATION_CLEAR_FILTER:
                    extras = msg.getData();
                    if (extras != null && extras.containsKey(PokeService.KEY_NOTIFICATION_TYPE)) {
                        String filter_type = extras.getString(PokeService.KEY_NOTIFICATION_TYPE);
                        String filter_context = extras.getString(PokeService.KEY_NOTIFICATION_CONTEXT);
                        (new ClearNotificationFilterTask(context, filter_type, filter_context)).execute();
                    }
                    break;
                // light and vibrate store booleans while tone stores a string, each under a
                // preference key read from resources. Example: key "vibrate" with value false
                // writes false under setting_notification_vibrate_key.
                case PokeService.NOTIFICATION_UPDATE_SETTTING:
                    extras = msg.getData();
                    if (extras != null) {
                        try {
                            if (extras.containsKey(PokeService.KEY_NOTIFICATION_UPDATE_KEY)) {
                                String setting_key;
                                // valueOf throws for a null or unknown name, and the surrounding
                                // catch drops the exception, so a malformed message changes
                                // nothing.
                                PokeService.notification_update key = PokeService.notification_update.valueOf(extras.getString(PokeService.KEY_NOTIFICATION_UPDATE_KEY));
                                switch (key) {
                                    case light:
                                        setting_key = getString(R.string.setting_notification_light_key);
                                        SocialScopePreferences.getInstance().setBoolean(setting_key, extras.getBoolean(PokeService.KEY_NOTIFICATION_UPDATE_VALUE));
                                        break;
                                    case vibrate:
                                        setting_key = getString(R.string.setting_notification_vibrate_key);
                                        SocialScopePreferences.getInstance().setBoolean(setting_key, extras.getBoolean(PokeService.KEY_NOTIFICATION_UPDATE_VALUE));
                                        break;
                                    case tone:
                                        setting_key = getString(R.string.setting_notification_tone_key);
                                        SocialScopePreferences.getInstance().setString(setting_key, extras.getString(PokeService.KEY_NOTIFICATION_UPDATE_VALUE));
                                        break;
                                }
                            }
                        } catch (Exception e) {}
                    }
                    break;
                    
                // Same task as the filter clear, but the one-argument constructor makes it mark
                // everything read.
                case PokeService.NOTIFICATION_MARKALL_READ:
                    (new ClearNotificationFilterTask(context)).execute();
                    break;
                // PostUpdateTask.isRunning gates the start, so repeated SEND_UPDATE messages do
                // not launch parallel uploads.
                case SEND_UPDATE:
                    if (!PostUpdateTask.isRunning()) {
                        PostUpdateTask task = new PostUpdateTask(context);
                        task.execute();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    
    /**
     * Target of the repeating alarm's PendingIntent. It runs a regular poke, which still passes
     * through execute's too-soon check.
     */
    public static class PokeAlarmReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context _context, Intent intent) {
            if (!Constant.DEBUG_MODE) {}
            Log.d(TAG, "PokeAlarmReceiver - got a notification.");
            try{
                // Without a service instance created in this process there is nothing to run, and
                // the alarm only logs.
                if (PokeService.context != null)
                    PokeService.context.execute(PokeService.function.poke);
                else {
                    if (!Constant.DEBUG_MODE) {}
                    Log.d(TAG, "PokeAlarmReceiver - context is null.");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one stream's request and updates the shared completion state; it holds the service
     * weakly so a pending task does not keep a destroyed service reachable.
     */
    private static class StreamPokeTask extends AsyncTask<NetworkStreamInstance, Void, SocialScopeError> {
        Reference<PokeService> service;
        private int debug_ident = 0;
        public StreamPokeTask(PokeService _context){
            service = new WeakReference<PokeService>(_context);
        }
        @Override
        protected SocialScopeError doInBackground(NetworkStreamInstance... filter) {
            // poke_task_id is a static counter used only to label log lines for this task.
            debug_ident = poke_task_id++;
            String key = null;
            SocialScopeError error = null;
            Response response=null;
            
            try{
                // A cleared reference means the service instance is gone; returning still runs the
                // finally block below.
                if (service == null || service.get() == null) {
                    return null;
                }

                NetworkStream stream = null;
                long lastPoked = System.currentTimeMillis()/1000;
                
                
                // Only the first argument is used; a stream instance without a NetworkStream sends
                // nothing and goes straight to the finally block.
                if(filter != null) {
                    stream = filter[0].getNetworkStream();
                }

                if (stream != null) {
                    // A failing position lookup is ignored and treated as no saved position, which
                    // selects the shorter five-argument request.
                    DataStoreProvider.StreamPosition streamPosition = null;
                    try{
                        streamPosition = DataStoreProvider.getStreamPosition(service.get(), filter[0]);
                    }catch(Exception e){
                        
                    }
                    
                    Arg[] content = null;
                    
                    int argIndex=0;
                    // With a saved position the request resumes from it: since_ts and since_id
                    // come from the position, with an empty id when none is stored. since_uts is
                    // the last poke time converted to seconds, for example 5000000 ms becomes
                    // "5000".
                    if (streamPosition != null){
                        content = new Arg[8];
                        // these arguments take you to the last position
                        argIndex = 0;
                        content[argIndex++] = new Arg("client", "Android");
                        content[argIndex++] = new Arg("count", "90");
                        content[argIndex++] = new Arg("network", String.valueOf(stream.getNetworkId()));
                        content[argIndex++] = new Arg("stream_id", String.valueOf(stream.getId()));
                        content[argIndex++] = new Arg("value", filter[0].getValue());
                        content[argIndex++] = new Arg("since_ts", String.valueOf(streamPosition.mTimestamp));
                        content[argIndex++] = new Arg("since_id", (streamPosition.mId != null ? streamPosition.mId : ""));
                        content[argIndex++] = new Arg("since_uts", String.valueOf(SocialScopePreferences.getInstance().getLastPokeTime()/1000));
                    }
                    else{
                        content = new Arg[5];
                        argIndex=0;
                        content[argIndex++] = new Arg("client", "Android");
                        content[argIndex++] = new Arg("count", "90");
                        content[argIndex++] = new Arg("network", String.valueOf(stream.getNetworkId()));
                        content[argIndex++] = new Arg("stream_id", String.valueOf(stream.getId()));
                        content[argIndex++] = new Arg("value", filter[0].getValue());
                    }
                    
                    // This is the identifier ExecuteTask used when it put this stream into
                    // filterIds, so removing it marks this stream as done.
                    key = filter[0].getStringIdentifier();
                    Request req = null;
                    if (!service.get().debugHardcodedData) {
                        // Cancellation is checked before and after the blocking request, so a
                        // cancelled poke neither sends nor changes the error counters.
                        if (isCancelled()) return null;
                        req = Request.post(service.get(), RequestURI.STREAM_POKE, content, null, null, null, null);
                        response = req.execute(ss.getConnection());
                        error = response.getException();
                        if (error != null)
                            Log.e(REFRESH_DEBUG_TAG, "ExecuteTask-PokeTask error("+key+"):" + error.getMessage());
                        if (isCancelled()) {
                            return null;
                        }
                        // A CONNECTION_PROBLEM error raises timeout_count and total_error_count,
                        // and ExecuteTask reads both at its next start: more than 4 timeouts
                        // resets the connection and more than 10 errors ends the process. Any
                        // other error removes the key and may notify observers, while success
                        // resets both counters to 0.
                        if (error != null) {
                            if (error.getCode() == Response.CONNECTION_PROBLEM) {
                                timeout_count++;
                                total_error_count++;
                            }
                            else {
                                filterIds.remove(key);
                                // Observers are skipped only when other keys are still pending and
                                // the response count is missing or at most 0. Example: with
                                // another stream pending and count 0 nothing is notified, while
                                // the last pending stream always notifies the items, mentions and
                                // private message URIs.
                                if (!filterIds.isEmpty() && (response.getContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT") == null ||
                                        ((Integer) response.getContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT")).intValue() <= 0)) {
                                }
                                else {
                                    if (service != null && service.get() != null) {
                                        service.get().getContentResolver().notifyChange(DataStoreDefinition.Items.CONTENT_URI, null);
                                    }
                                    if (service != null && service.get() != null) {
                                        service.get().getContentResolver().notifyChange(DataStoreDefinition.Mentions.CONTENT_URI, null);
                                    }
                                    if (service != null && service.get() != null) {
                                        service.get().getContentResolver().notifyChange(DataStoreDefinition.PrivateMessage.CONTENT_URI, null);
                                    }
                                }
                            }
                        }
                        else {
                            // A successful request resets both counters, so only consecutive
                            // failures reach the thresholds.
                            timeout_count = 0;
                            total_error_count = 0;
                        }
                    } else {
                        error = new SocialScopeError(-1, "disabled for debug");
                    }
                }

            }catch(CredentialsException e){
                if (!Constant.DEBUG_MODE) {}
                Log.d(REFRESH_DEBUG_TAG, "PokeTask("+key+"):doInBackground - ex " + e.toString());
                error = new SocialScopeError(400, "CredentialsException");
                
            }catch(Exception e){
                Log.e(REFRESH_DEBUG_TAG, "PokeTask("+key+"):doInBackground - ex ", e);
                error = new SocialScopeError(-1, e.getMessage());
            } finally {
                if (!Constant.DEBUG_MODE) {}
                Log.d(REFRESH_DEBUG_TAG, "PokeTask("+debug_ident+"):doInBackground - finally");
                if(key!=null)
                    filterIds.remove(key);
                
                if (!isCancelled()) {
                    // Completion requires setup to be over and no keys left. setup_poke_filters
                    // stays true until ExecuteTask.onPostExecute clears it, so a task that
                    // finishes while ExecuteTask is still starting others does not declare the
                    // end. The last task clears the shared parser handlers and broadcasts
                    // INTENT_ACTION_POKE_FINISH when finishProcessing(null) returns true.
                    synchronized (setup_poke_filters) {
                        if (!setup_poke_filters && filterIds.isEmpty()) {
                            try {
                                if (NetworkGetUpdatesResponseHandler.handlers != null)
                                    NetworkGetUpdatesResponseHandler.handlers.clear();
                            } catch (Exception e) {}
                            if (NetworkGetUpdatesResponseHandler.finishProcessing(null)) {
                                if (!Constant.DEBUG_MODE) {}
                                Log.d(REFRESH_DEBUG_TAG, "PokeTask("+debug_ident+"):finally poke_finish-----------------");
                                if (service != null && service.get() != null) {
                                    service.get().sendBroadcast(new Intent(INTENT_ACTION_POKE_FINISH));
                                }
                            }
                        }
                    }
                    // When no keys remain, the service's last_poke_time is set to
                    // processing_start_time, the moment ExecuteTask claimed the run, and
                    // handlePokeFinish later stores and broadcasts that value.
                    synchronized (COMPLETE_PROCESSING_LOCK) {
                        if(filterIds.isEmpty()){
                            Constant.time.setToNow();
                            service.get().last_poke_time = processing_start_time;
                            
                            if (!Constant.DEBUG_MODE) {}
                            Log.d(REFRESH_DEBUG_TAG, "PokeTask("+debug_ident+"):onPostExecute - finish processing all");
                        }
                        if(filterIds.isEmpty()){}
                    }
                }
            }
            
            if (!Constant.DEBUG_MODE) {}
            Log.d(REFRESH_DEBUG_TAG, "PokeTask("+debug_ident+"):doInBackground - returning");
            return error;
        }

        /**
         * Only logs; completion is handled in doInBackground's finally block, on the background
         * thread.
         */
        protected void onPostExecute(SocialScopeError error){
            if (!Constant.DEBUG_MODE) {}
            Log.d(REFRESH_DEBUG_TAG, "PokeTask("+debug_ident+"):onPostExecute ");
        }
        
    }
    
    /**
     * Follows the same request, error and completion flow as StreamPokeTask, but for one
     * AccountProfile, posting to RequestURI.POKE and keyed by the profile's temp_key.
     */
    private static class PokeTask extends AsyncTask<AccountProfile, Void, SocialScopeError> {
        Reference<PokeService> service;
        private int debug_ident = 0;
        public PokeTask(PokeService _context){
            service = new WeakReference<PokeService>(_context);
        }
        @Override
        protected SocialScopeError doInBackground(AccountProfile... filter) {
            debug_ident = poke_task_id++;
            String key = null;
            SocialScopeError error = null;
            Response response=null;
            
            try{
                if (service == null || service.get() == null) {
                    return null;
                }
                
                if(filter != null){
                    Arg[] content = new Arg[5];
                    int argIndex = 0;
                    content[argIndex++] = new Arg("client", "Android");
                    // The src argument is "more" once a more operation has set pokeMore on the
                    // service, and "poke" otherwise.
                    if (service.get().pokeMore)
                        content[argIndex++] = new Arg("src", "more");
                    else
                        content[argIndex++] = new Arg("src", "poke");
                    content[argIndex++] = new Arg("mct", "90");
                    content[argIndex++] = new Arg("cmd", "0");
                    // The profile itself is passed as the argument value, under its network name.
                    content[argIndex++] = new Arg(filter[0].getNetwork(), filter[0]);
                    
                    // temp_key must be the key this profile was stored under in filterIds, or its
                    // entry is never removed and completion waits on it.
                    key = filter[0].temp_key;
                    
                    Request req = null;
                    if (!service.get().debugHardcodedData) {
                        if (isCancelled()) return null;
                        req = Request.post(service.get(), RequestURI.POKE, content, null, null, null, null);
                        response = req.execute(ss.getConnection());
                        error = response.getException();
                        if (error != null)
                            Log.e(REFRESH_DEBUG_TAG, "ExecuteTask-PokeTask error("+key+"):" + error.getMessage());
                        if (isCancelled()) {
                            return null;
                        }
                        if (error != null) {
                            if (error.getCode() == Response.CONNECTION_PROBLEM) {
                                timeout_count++;
                                total_error_count++;
                            }
                            else {
                                filterIds.remove(key);
                                if (!filterIds.isEmpty() && (response.getContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT") == null ||
                                        ((Integer) response.getContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT")).intValue() <= 0)) {
                                }
                                else {
                                    if (service != null && service.get() != null) {
                                        service.get().getContentResolver().notifyChange(DataStoreDefinition.Items.CONTENT_URI, null);
                                    }
                                    if (service != null && service.get() != null) {
                                        service.get().getContentResolver().notifyChange(DataStoreDefinition.Mentions.CONTENT_URI, null);
                                    }
                                    if (service != null && service.get() != null) {
                                        service.get().getContentResolver().notifyChange(DataStoreDefinition.PrivateMessage.CONTENT_URI, null);
                                    }
                                }
                            }
                        }
                        else {
                            timeout_count = 0;
                            total_error_count = 0;
                        }
                    } else {
                        error = new SocialScopeError(-1, "disabled for debug");
                    }
                }

            }catch(CredentialsException e){
                if (!Constant.DEBUG_MODE) {}
                Log.d(REFRESH_DEBUG_TAG, "PokeTask("+key+"):doInBackground - ex " + e.toString());
                error = new SocialScopeError(400, "CredentialsException");
                
            }catch(Exception e){
                Log.e(REFRESH_DEBUG_TAG, "PokeTask("+key+"):doInBackground - ex ", e);
                error = new SocialScopeError(-1, e.getMessage());
            } finally {
                if (!Constant.DEBUG_MODE) {}
                Log.d(REFRESH_DEBUG_TAG, "PokeTask("+debug_ident+"):doInBackground - finally");
                if(key!=null)
                    filterIds.remove(key);
                
                if (!isCancelled()) {
                    synchronized (setup_poke_filters) {
                        if (!setup_poke_filters && filterIds.isEmpty()) {
                            try {
                                if (NetworkGetUpdatesResponseHandler.handlers != null)
                                    NetworkGetUpdatesResponseHandler.handlers.clear();
                            } catch (Exception e) {}
                            if (NetworkGetUpdatesResponseHandler.finishProcessing(null)) {
                                if (!Constant.DEBUG_MODE) {}
                                Log.d(REFRESH_DEBUG_TAG, "PokeTask("+debug_ident+"):finally poke_finish-----------------");
                                if (service != null && service.get() != null) {
                                    service.get().sendBroadcast(new Intent(INTENT_ACTION_POKE_FINISH));
                                }
                            }
                        }
                    }
                    synchronized (COMPLETE_PROCESSING_LOCK) {
                        if(filterIds.isEmpty()){
                            Constant.time.setToNow();
                            service.get().last_poke_time = processing_start_time;
                            
                            if (!Constant.DEBUG_MODE) {}
                            Log.d(REFRESH_DEBUG_TAG, "PokeTask("+debug_ident+"):onPostExecute - finish processing all");
                        }
                        if(filterIds.isEmpty()){}
                    }
                }
            }
            
            if (!Constant.DEBUG_MODE) {}
            Log.d(REFRESH_DEBUG_TAG, "PokeTask("+debug_ident+"):doInBackground - returning");
            return error;
        }

        protected void onPostExecute(SocialScopeError error){
            if (!Constant.DEBUG_MODE) {}
            Log.d(REFRESH_DEBUG_TAG, "PokeTask("+debug_ident+"):onPostExecute ");
        }
        
    }
    
    /**
     * Fetches the client address from the GETIP endpoint and stores the US-CLIENT-IP response
     * entry in the static mClientIP for AppiaPokeTask. It never touches filterIds, so it has no
     * effect on when a poke completes.
     */
    private static class GetIPTask extends AsyncTask<Void, Void, SocialScopeError> {
        Reference<PokeService> service;
        private int debug_ident = 0;
        public GetIPTask(PokeService _context){
            service = new WeakReference<PokeService>(_context);
        }
        @Override
        protected SocialScopeError doInBackground(Void... params) {
            debug_ident = poke_task_id++;
            SocialScopeError error = null;
            Response response=null;
            
            try{
                if (service == null || service.get() == null) {
                    return null;
                }
               
                Request req = null;
                if (!service.get().debugHardcodedData) {
                    if (isCancelled()) return null;
                    req = Request.get(service.get(), RequestURI.GETIP, null, null, null, null, 2);
                    response = req.executeGeneric(ss.getConnection());
                    error = response.getException();
                    
                    // mClientIP is left unchanged when the entry is missing, so execute() starts
                    // another lookup at its next call.
                    if (response.getContent("US-CLIENT-IP") != null)
                        mClientIP = (String)response.getContent("US-CLIENT-IP");

                } else {
                    error = new SocialScopeError(-1, "disabled for debug");
                }
            }catch(Exception e){
                error = new SocialScopeError(-1, e.getMessage());
            } finally {
                if (!Constant.DEBUG_MODE) {}
                Log.d(REFRESH_DEBUG_TAG, "GetIPTask("+debug_ident+"):doInBackground - finally");
                
            }
            
            if (!Constant.DEBUG_MODE) {}
            Log.d(REFRESH_DEBUG_TAG, "GetIPTask("+debug_ident+"):doInBackground - returning");
            return error;
        }

        protected void onPostExecute(SocialScopeError error){
            if (!Constant.DEBUG_MODE) {}
            Log.d(REFRESH_DEBUG_TAG, "GetIPTask("+debug_ident+"):onPostExecute ");
        }
        
    }
    
    /**
     * Requests app ad campaigns, turns each ad whose package is not installed into an UpdateRecord
     * fed through a stream response handler, and then joins the shared completion logic under
     * AppiaFilterKey.
     */
    private static class AppiaPokeTask extends AsyncTask<Void, Void, SocialScopeError> {
        Reference<PokeService> service;
        private int debug_ident = 0;
        /**
         * Start of the time window that the request covers and the minimum refresh gap is measured
         * from.
         */
        private long intervalStartTime;
        private int requestCount = 0;
        private static int standardRequestCount = 10;
        private static int firstRequestCount = 2;
        /**
         * 270000 ms is four and a half minutes.
         */
        private static long minRefreshInterval = 270000l;
        /**
         * startTime is ExecuteTask's snapshot of last_poke_time. A positive value starts the
         * window there and asks for 10 campaigns; otherwise, for example the initial -1, the
         * window starts 86400000 ms (24 hours) back and asks for 2.
         */
        public AppiaPokeTask(PokeService _context, long startTime){
            service = new WeakReference<PokeService>(_context);
            if (startTime > 0) {
                intervalStartTime = startTime;
                requestCount = standardRequestCount;
            }
            else {
                intervalStartTime = System.currentTimeMillis() - 86400000;
                requestCount = firstRequestCount;
            }
        }
        @Override
        protected SocialScopeError doInBackground(Void... params) {
            debug_ident = poke_task_id++;
            String key = PokeService.AppiaFilterKey;
            SocialScopeError error = null;
            Response response=null;
            
            // The server-reported address is preferred; without either address the task returns
            // early, and its finally block still removes the key.
            String ipAddress = mClientIP;
            if (ipAddress == null)
                ipAddress = Utilities.getLocalIPAddress();
            
            try{
                if (service == null || service.get() == null || ipAddress == null) {
                    return null;
                }
                // Example: a window that started 200000 ms ago is under 270000, so no request is
                // made. The first-run window of 24 hours always passes this check.
                if (System.currentTimeMillis() - intervalStartTime < minRefreshInterval) {
                    return null;
                }
               
                // The nine arguments exactly fill the array; adding one means enlarging it.
                Arg[] content = new Arg[9];
                int argIndex = 0;
                content[argIndex++] = new Arg("id", "YOUR_APPIA_ID");
                content[argIndex++] = new Arg("siteId", "YOUR_APPIA_SITE_ID");
                content[argIndex++] = new Arg("password", "YOUR_APPIA_PASSWORD");
                content[argIndex++] = new Arg("userAgentHeader", ss.getAndroidUserAgent());
                Log.d(REFRESH_DEBUG_TAG, "AppiaPokeTask: " + ss.getAndroidUserAgent());
                content[argIndex++] = new Arg("totalCampaignsRequested", String.valueOf(requestCount));
                content[argIndex++] = new Arg("ipAddress", ipAddress);
                String id = Utilities.getAndroidId();
                // A null or empty device id becomes "", so no argument value is null.
                if (TextUtils.isEmpty(id))
                    id = "";
                content[argIndex++] = new Arg("androidId", id);
                id = Utilities.getDeviceId();
                if (TextUtils.isEmpty(id))
                    id = "";
                content[argIndex++] = new Arg("handsetId", id);
                content[argIndex++] = new Arg("sessionId", Utilities.generateTimeBasedSessionId(21600));
                
                Request req = null;
                if (!service.get().debugHardcodedData) {
                    if (isCancelled()) return null;
                    req = Request.get(service.get(), RequestURI.APPIA_GET_ADS, content, null, null, null, 2);
                    response = req.executeGeneric(ss.getConnection());
                    error = response.getException();
                    
                    // startParser must be paired with finishParser. If starting fails, finish is
                    // called before rethrowing, and otherwise the finally block after the loop
                    // finishes the parser even when an item throws.
                    NetworkGetUpdatesResponseHandler itemResponseHandler = new NetworkGetUpdatesResponseHandler(service.get(), NetworkGetUpdatesResponseHandler.ResponseType.stream);
                    List<ApplicationAdExtension> appAds = (List<ApplicationAdExtension>)response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
                    try {
                        itemResponseHandler.startParser(itemResponseHandler);
                    } catch (Exception e) {
                        itemResponseHandler.finishParser(itemResponseHandler);
                        throw e;
                    }
                    // Ads for packages already installed on the device are skipped.
                    try {
                    for (ApplicationAdExtension appAd : appAds) {
                        // only advertise apps that are not installed yet
                        if (!Utilities.isPackageInstalled(service.get(), appAd.getPackageName())) {
                            UpdateRecord item = appAd.toUpdateRecord(Utilities.randomTimeSince(intervalStartTime));
                            try {
                                // A failing item is logged and skipped, so one bad ad does not
                                // drop the rest.
                                itemResponseHandler.notifyNewItemParsed(item);
                            } catch(Exception e){
                                Log.d(REFRESH_DEBUG_TAG, "AppiaPokeTask: " + e.getMessage());
                            }
                        }
                    }
                    } finally {
                        itemResponseHandler.finishParser(itemResponseHandler);
                    }
                    if (error != null)
                        Log.e(REFRESH_DEBUG_TAG, "ExecuteTask-PokeTask error("+key+"):" + error.getMessage());
                    if (isCancelled()) {
                        return null;
                    }
                    // Same error accounting as StreamPokeTask, so ad failures also count toward
                    // the connection reset and the exit thresholds.
                    if (error != null) {
                        if (error.getCode() == Response.CONNECTION_PROBLEM) {
                            timeout_count++;
                            total_error_count++;
                        }
                        else {
                            filterIds.remove(key);
                            if (!filterIds.isEmpty() && (response.getContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT") == null ||
                                    ((Integer) response.getContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT")).intValue() <= 0)) {
                            }
                            else {
                                if (service != null && service.get() != null) {
                                    service.get().getContentResolver().notifyChange(DataStoreDefinition.Items.CONTENT_URI, null);
                                }
                                if (service != null && service.get() != null) {
                                    service.get().getContentResolver().notifyChange(DataStoreDefinition.Mentions.CONTENT_URI, null);
                                }
                                if (service != null && service.get() != null) {
                                    service.get().getContentResolver().notifyChange(DataStoreDefinition.PrivateMessage.CONTENT_URI, null);
                                }
                            }
                        }
                    }
                    else {
                        timeout_count = 0;
                        total_error_count = 0;
                    }

                } else {
                    error = new SocialScopeError(-1, "disabled for debug");
                }
            }catch(Exception e){
                Log.e(REFRESH_DEBUG_TAG, "AppiaPokeTask("+key+"):doInBackground - ex ", e);
                error = new SocialScopeError(-1, e.getMessage());
            } finally {
                if (!Constant.DEBUG_MODE) {}
                Log.d(REFRESH_DEBUG_TAG, "AppiaPokeTask("+debug_ident+"):doInBackground - finally");
                // The key is fixed, so it is removed here on every path, including the early
                // returns.
                filterIds.remove(key);
                
                if (!isCancelled()) {
                    synchronized (setup_poke_filters) {
                        if (!setup_poke_filters && filterIds.isEmpty()) {
                            try {
                                if (NetworkGetUpdatesResponseHandler.handlers != null)
                                    NetworkGetUpdatesResponseHandler.handlers.clear();
                            } catch (Exception e) {}
                            if (NetworkGetUpdatesResponseHandler.finishProcessing(null)) {
                                if (!Constant.DEBUG_MODE) {}
                                Log.d(REFRESH_DEBUG_TAG, "AppiaPokeTask("+debug_ident+"):finally poke_finish-----------------");
                                if (service != null && service.get() != null) {
                                    service.get().sendBroadcast(new Intent(INTENT_ACTION_POKE_FINISH));
                                }
                            }
                        }
                    }
                    synchronized (COMPLETE_PROCESSING_LOCK) {
                        if(filterIds.isEmpty()){
                            Constant.time.setToNow();
                            service.get().last_poke_time = processing_start_time;
                            
                            if (!Constant.DEBUG_MODE) {}
                            Log.d(REFRESH_DEBUG_TAG, "AppiaPokeTask("+debug_ident+"):onPostExecute - finish processing all");
                        }
                        if(filterIds.isEmpty()){}
                    }
                }
            }
            
            if (!Constant.DEBUG_MODE) {}
            Log.d(REFRESH_DEBUG_TAG, "AppiaPokeTask("+debug_ident+"):doInBackground - returning");
            return error;
        }

        protected void onPostExecute(SocialScopeError error){
            if (!Constant.DEBUG_MODE) {}
            Log.d(REFRESH_DEBUG_TAG, "AppiaPokeTask("+debug_ident+"):onPostExecute ");
        }
        
    }
    
    /**
     * Setup step of a poke, run on a background thread. In order it starts PostUpdateTask when
     * outbox entries are ready, claims the processing flag or gives up, applies the error
     * thresholds, loads preferences and credentials with retries, clears the previous poke's
     * bookkeeping, and for a poke or refresh starts the per-stream tasks. It returns true only
     * when setup ran to the end.
     */
    private class ExecuteTask extends AsyncTask<function, Void, Boolean> {
        @Override
        protected Boolean doInBackground(function... params) {

            long lastPokeTime;
            function op = params[0];
            
            // The cursor is closed whether or not an upload was started.
            Cursor cursor=getContentResolver().query(DataStoreDefinition.UpdateOutbox.CONTENT_URI, null, DataStoreDefinition.UpdateOutbox.WHERE_READY_SEND, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (!PostUpdateTask.isRunning()) {
                    PostUpdateTask task = new PostUpdateTask(context);
                    task.execute();
                }
            }
            if (cursor != null)
                cursor.close();

            // Claims the run under processing_lock. If a run is already active, it is treated as
            // stuck after MaxPokeProcessingTime, forced to finish, and setup continues. Example:
            // start 1000000 and now 1200000 gives 200000 < 300000, so the task returns false; at
            // now 1400000 it forces a finish.
            synchronized (processing_lock) {
                Constant.time.setToNow();
                if (processing == Boolean.TRUE) {
                    if (!Constant.DEBUG_MODE) {}
                    Log.d(REFRESH_DEBUG_TAG, "ExecuteTask already processing");
                    if (Constant.time.toMillis(true) > processing_start_time + PokeService.MaxPokeProcessingTime) {
                        Log.d(REFRESH_DEBUG_TAG, "ExecuteTask is taking too long. Assuming it failed and trying again.");
                        handlePokeFinish("ExecuteTask - forced");
                    }
                    else
                        return false;
                }
                
                // More than 4 connection timeouts resets the connection and restarts the count,
                // for example at 5.
                if (timeout_count > MaxTimeouts) {
                    ss.resetConnection();
                    timeout_count = 0;
                }
                // More than 10 connection errors, for example 11, cancels everything and ends the
                // process through exitService.
                if (total_error_count > MaxTotalErrors) {
                    exitService();
                    return false;
                }

                if (!Constant.DEBUG_MODE) {}
                Log.d(REFRESH_DEBUG_TAG, "ExecuteTask starting processing");
                // Clients hear START_POKE while processing_lock is still held; broadcastMessage
                // takes mClients inside it.
                broadcastMessage(PokeService.START_POKE, null);
                
                // processing_start_time becomes last_poke_time once the last task finishes, and
                // lastPokeTime is the snapshot passed to AppiaPokeTask.
                processing_start_time = Constant.time.toMillis(true);
                lastPokeTime = last_poke_time;
                processing = Boolean.TRUE;
            }
                
                // Up to 12 attempts with a 5-second sleep each, roughly 60 seconds, waiting for
                // stored credentials. Preferences are reloaded on each attempt, so credentials
                // saved in the meantime are picked up. If every attempt fails, the loop ends and
                // setup continues without credentials.
                int tries = PokeService.preference_tries;
                while (tries > 0) {
                    if (isCancelled()) {
                        return false;
                    }
                    
                    // Reads the package-named shared preferences in the mode from
                    // Utilities.getMultiProcessMode(), fills poke defaults, and installs them on
                    // the application before use.
                    SharedPreferences pref = getSharedPreferences(ss.getPackageName(), Utilities.getMultiProcessMode());
                    SocialScopePreferences.setupPokeDefaults(pref, getResources(), ss);
                    
                    // we have a shared preferences so lets set it
                    ss.setSharedPreferences(pref);
                    
                    // lets reset things we need to reset at the start of a poke
                    SocialScopePreferences.getInstance().startPoke();
                    
                    if (isCancelled()) {
                        return false;
                    }
                    // load the stored credentials; retry later while there are none
                    String username = SocialScopePreferences.getInstance().getString("PREFERENCE_username", null);
                    String password = SocialScopePreferences.getInstance().getCredentialsPassword();
                    if (!Constant.DEBUG_MODE) {}
                    try {
                        ss.getConnection().setCredentials(username, password);
                    }catch (Exception e) {}
                    // An exception from setCredentials is ignored; hasCredentials alone decides
                    // whether to retry.
                    if (!ss.getConnection().hasCredentials()) {
                        if (isCancelled()) {
                            return false;
                        }
                        try{ Thread.sleep(5000);}catch(Exception e){}
                        tries--;
                        continue;
                    }
                    // Without poke filters, clients are asked to SYNC_PROFILE_INFO; setup still
                    // goes on.
                    if (SocialScopePreferences.getInstance().getPokeFilters() == null || SocialScopePreferences.getInstance().getPokeFilters().isEmpty()) {
                        broadcastMessage(PokeService.SYNC_PROFILE_INFO, null);
                    }
                    
                    break;
                }
            
            
            // Logs the name of every preference key, not the values.
            Map<String,?> list = SocialScopePreferences.getInstance().getSharedPreferences().getAll();
            for(String key : list.keySet()) {
                Log.d(TAG, "execute_poke remain keys: " + key);
            }
            
            // Reset so that we are not poking pokes we shouldn't be.
            
            filterIds.clear();
            // Clearing filterIds and asyncTasksRef drops keys and tasks left by an earlier poke,
            // which would otherwise hold off completion for this one.
            synchronized (asyncTasksRef_lock) {
                asyncTasksRef.clear();
            }

            SSNotificationManager.getInstance(context, true);
            if (!Constant.DEBUG_MODE) {}
            Log.d(TAG, "ExecuteTask:first_poke(" + SocialScopePreferences.getInstance().isFirstPoke() + ") 1: " + SocialScopePreferences.getInstance().getLastPokeTime());
            
            if (!Constant.DEBUG_MODE) {}
            Log.d(TAG, "ExecuteTask:ExeContact sending finish contact sync broadcast: " + SocialScopePreferences.getInstance().getString("PREFERENCE_CONTACT_SYNC_TOKEN", null));
            
            // The more operation only sets pokeMore. No tasks start, so asyncTasksRef stays empty
            // and onPostExecute finishes the poke at once.
            if (op == function.more) {

                if (!Constant.DEBUG_MODE) {}
                Log.d(TAG, "ExecuteTask Poking more");
                pokeMore = true;

            } else {
                if (!Constant.DEBUG_MODE) {}
                Log.d(TAG, "ExecuteTask Poking");
                
                final StringBuffer limitedPeople = new StringBuffer();

                if (!Constant.DEBUG_MODE) {}
                Log.d(REFRESH_DEBUG_TAG, "ExecuteTask: I am trying to poke: " + (SocialScopePreferences.getInstance().getPokeFilters() == null ? 0 : SocialScopePreferences.getInstance().getPokeFilters().size()));
            
                // Tasks start only for the lock screen app or when poke filters exist; otherwise
                // nothing is registered and onPostExecute finishes immediately.
                if (Constant.IsLockScreenApp() || (SocialScopePreferences.getInstance().getPokeFilters() != null &&
                        SocialScopePreferences.getInstance().getPokeFilters().size() > 0)) {
                    SocialScopePreferences.getInstance().startPoke();

                    broadcastMessage(PokeService.START_POKE, null);
                    SSNotificationManager.getInstance().startProcessing();
                    
                    if (isCancelled()) {
                        return false;                        
                    }
                    // Marks setup in progress so that tasks finishing early do not declare the
                    // poke complete; onPostExecute clears it.
                    synchronized (setup_poke_filters) {
                        setup_poke_filters = Boolean.TRUE;
                    }
                    
                    // The key goes into filterIds before the task starts, so completion waits for
                    // the ad task; registering the task lets cancelTasks reach it.
                    if (SocialScopePreferences.isAppAdsEnabled(context)) {
                        filterIds.put(AppiaFilterKey, new AccountProfile());
                        PokeService.AppiaPokeTask apTask = new AppiaPokeTask(context, lastPokeTime);
                        apTask.execute();
                        synchronized (asyncTasksRef_lock) {
                            asyncTasksRef.put(AppiaFilterKey, apTask);
                        }
                    }
                    
                    UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
                    if (profile != null) {
                        List<NetworkStreamInstance> streams = profile.getStreams();
                        for (NetworkStreamInstance stream : streams) {
                            // the lock screen app skips stream types 4 and 5
                            if (Constant.IsLockScreenApp() && stream.getNetworkStream() != null && (stream.getNetworkStream().getType() == 4 || stream.getNetworkStream().getType() == 5))
                                continue;
                            // The key is inserted before execute, so the task's removal in its
                            // finally block cannot run before the insert.
                            filterIds.put(stream.getStringIdentifier(), new AccountProfile());
                            StreamPokeTask sTask = new StreamPokeTask(context);
                            sTask.execute(stream);
                            synchronized (asyncTasksRef_lock) {
                                asyncTasksRef.put(stream.getStringIdentifier(), sTask);
                            }
                        }
                    }
                }
            }
            
            if (!Constant.DEBUG_MODE) {}
            Log.d(TAG, "ExecuteTask: execute setup finish: " + op);

            return true;
        }
        
        /**
         * Runs on the main thread. After a full setup it clears setup_poke_filters and calls
         * handlePokeFinish only if no child task was registered, as for a more operation or when
         * there are no filters; otherwise the last task's finish broadcast drives completion. It
         * always removes itself from mExecuteTasks.
         */
        protected void onPostExecute(Boolean process){
            if(process){
                synchronized (setup_poke_filters) {
                    setup_poke_filters = Boolean.FALSE;
                }
            }
            boolean handleFinish = false;
            synchronized (asyncTasksRef_lock) {
                // asyncTasksRef is not emptied as tasks finish, only on cancellation or at the
                // next setup, so this is true only when nothing was started.
                if (process && asyncTasksRef != null && asyncTasksRef.isEmpty())
                    handleFinish = true;
            }
            if (handleFinish)
                handlePokeFinish("ExecuteTask");
            synchronized (mExecuteTasks_lock) {
                mExecuteTasks.remove(this);
            }
        }
        
        /**
         * Cancels every child task without interrupting it. The tasks check isCancelled around
         * their request and skip the completion step in their finally block when cancelled.
         */
        @Override
        protected void onCancelled(Boolean result) {
            synchronized (asyncTasksRef_lock) {
                if (asyncTasksRef != null && !asyncTasksRef.isEmpty()) {
                    Iterator<AsyncTask> iTask = asyncTasksRef.values().iterator();
                    while (iTask.hasNext()) {
                        AsyncTask task = iTask.next();
                        task.cancel(false);
                    }
                    asyncTasksRef.clear();
                }
            }
        }
    }
    

    /**
     * mReceiver is static and built only while null, so every later service instance reuses the
     * receiver that holds the first instance.
     */
    private static class PokeServiceBroadcastReceiver extends BroadcastReceiver{
        private PokeService service = null;
        
        public PokeServiceBroadcastReceiver(PokeService _p) {
            service = _p;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if (!Constant.DEBUG_MODE) {}
            Log.d(TAG, "ConnectivityBroadcastReceiver trigger: " + action);
            
            // Connectivity changes start a poke only once trigger_poke_on_connection is set, and
            // only when the intent does not report a lost connection; execute's timing checks
            // still apply.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                if (!service.trigger_poke_on_connection) {
                    String msg = "onReceived() called with " + intent;
                    Log.w(TAG, msg);
                    return;
                } else {
                    if (!Constant.DEBUG_MODE) {}
                    Log.d(TAG, "trigging poke when i have connection");
                    boolean noConnectivity =
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                    
                    if (!Constant.DEBUG_MODE) {}
                    Log.d(TAG, "trigging poke when i have connection: " + noConnectivity);
                    if(!noConnectivity) {

                        service.execute(PokeService.function.poke);
                    }
                }
                
            }
            else if(PokeService.INTENT_ACTION_SYNC_CONTACTS.equals(intent.getAction()))
            {
                // The contact token arrives under CalbeVoApplication.KEY_CONTACT_TOKEN and goes
                // through the same new-token test as the contact sync task.
                Bundle extras = intent.getExtras();

                if (extras != null && extras.containsKey(CalbeVoApplication.KEY_CONTACT_TOKEN) &&
                        SocialScopePreferences.getInstance() != null) {
                    String token = extras.getString(CalbeVoApplication.KEY_CONTACT_TOKEN);
                    service.checkSyncContacts(token);
                    
                 }
                
            }
            else if(PokeService.INTENT_ACTION_CONTACT_SYNC_START.equals(intent.getAction()))
            {
                if (!Constant.DEBUG_MODE) {}
                Log.d(TAG, "PokeServiceBroadcastReceiver sending start contact sync broadcast");
                service.broadcastMessage(PokeService.CONTACT_SYNC_START, null);
                
            }
            else if(PokeService.INTENT_ACTION_CONTACT_SYNC_FINISH.equals(intent.getAction()))
            {
                // The finishing token is kept in memory as the fallback for later stored-token
                // lookups. Clients get a clone of the extras, so their messages do not share the
                // intent's Bundle.
                Bundle extras = intent.getExtras();

                if (extras != null && extras.containsKey(PokeService.KEY_CONTACT_SYNC_TOKEN)) {
                    service.contact_sync_token = extras.getString(PokeService.KEY_CONTACT_SYNC_TOKEN);
                    if (!Constant.DEBUG_MODE) {}
                    Log.d(TAG, "PokeServiceBroadcastReceiver:ExeContact sending finish contact sync broadcast: " + service.contact_sync_token);
                    
                 }
                
                service.broadcastMessage(PokeService.CONTACT_SYNC_FINISH, (extras != null ? (Bundle)extras.clone() : null));
                
            } else if(PokeService.INTENT_ACTION_POKE_FINISH.equals(intent.getAction())) {
                if (!Constant.DEBUG_MODE) {}
                Log.d(TAG, "PokeServiceBroadcastReceiver:poke_finish - triggered checking");
                synchronized (setup_poke_filters) {
                    if (!setup_poke_filters && filterIds.isEmpty()) {
                        if (NetworkGetUpdatesResponseHandler.finishProcessing(null)) {
                            if (!Constant.DEBUG_MODE) {}
                            Log.d(TAG, "PokeServiceBroadcastReceiver:poke_finish - save poke filters");
                            service.handlePokeFinish("INTENT_ACTION_POKE_FINISH");
                        }
                    }
                }
            }
        }
    }
    
    /*************************
     * Constants.
     *************************/
    
    public enum notification_update {
        /**
         * Names must match the strings sent under KEY_NOTIFICATION_UPDATE_KEY, because the handler
         * converts them with valueOf.
         */
        light, vibrate, tone
    }
    
    // The operations the service can execute.
    private enum function{poke, more, refresh};
    
    /**
     * Key shared by filterIds and asyncTasksRef for the ad task, so no stream identifier may equal
     * it.
     */
    protected static final String AppiaFilterKey = "appia_ads_api";
    
    public static String KEY_POKE_INTERVAL = "com.calbevo.lib.pokeservice.interval";
    public static String KEY_SS_PREFERENCE = "com.calbevo.lib.pokeservice.pref";
    
    public static final String POKE_ERROR_KEY = "com.calbevo.lib.service.poke.error_key";
    public static final String POKE_MORE_KEY = "com.calbevo.lib.service.poke.more_key";
    
    public static final String KEY_LAST_POKE = "com.calbevo.lib.pokeservice.lastpoke";
    public static final String KEY_REAL_FRIENDS_CLAUSE = "com.calbevo.lib.pokeservice.realfriends";
    public static final String KEY_ACCOUNT_PROFILES = "com.calbevo.lib.pokeservice.account.profile";
    public static final String KEY_CONTACT_SYNC_TOKEN = "com.calbevo.lib.pokeservice.token";
    public static final String KEY_CONTACT_MANUAL_SYNC = "com.calbevo.lib.pokeservice.manual";
    
    public static final String KEY_NOTIFICATION_TYPE = "com.calbevo.lib.service.notif.filter_type";
    public static final String KEY_NOTIFICATION_CONTEXT = "com.calbevo.lib.service.notif.filter_context";
    public static final String KEY_NOTIFICATION_FILTER_ID = "com.calbevo.lib.service.notif.filter_id";
    public static final String KEY_NOTIFICATION_UPDATE_KEY = "com.calbevo.lib.service.notif.update.key";
    public static final String KEY_NOTIFICATION_UPDATE_VALUE = "com.calbevo.lib.service.notif.update.value";
    
    public static final String REFRESH_DEBUG_TAG = "REFRESH_DEBUG_TAG";
    
    /**
     * SQL condition that selects, for each network, src_user and network_type group, the items
     * with the oldest created value.
     */
    public static final String poke_more_where = "created IN (SELECT min(created) FROM items GROUP BY network, src_user, network_type)";
    private static final String TAG = PokeService.class.getSimpleName();
    
    // The following messages are possible to be sent by the SocialScope PokeService
    public static final int CONFIGURE = 1;
    /**
     * Message codes used in both directions: clients send commands such as SETUP_POKE, and the
     * service sends status codes such as END_POKE, CONTACT_SYNC_FINISH and UPDATE_POKE_ACCOUNTS.
     */
    public static final int SETUP_POKE = 2;
    public static final int LOGOUT = 3;
    public static final int START_POKE = 4;
    public static final int MORE_POKE = 5;
    public static final int END_POKE = 6;
    public static final int REGISTER_CLIENT = 7;
    public static final int UNREGISTER_CLIENT = 8;
    public static final int START_CONTACT_SYNC = 9;
    public static final int CONTACT_SYNC_START = 10;
    public static final int CONTACT_SYNC_FINISH = 11;
    public static final int NOTIFICATION_CLEAR_FILTER = 12;
    public static final int UPDATE_POKE_ACCOUNTS = 13;
    public static final int SYNC_PROFILE_INFO = 14;
    public static final int NOTIFICATION_MARKALL_READ = 15;
    public static final int NOTIFICATION_UPDATE_SETTTING = 16;
    public static final int SEND_UPDATE = 17;
    
    /**
     * Five minutes. It is both the shortest repeating alarm interval and the age after which an
     * active poke is forced to finish.
     */
    private static final long MaxPokeProcessingTime = 300000;
    /**
     * Credential attempts per setup, with 5 seconds between attempts.
     */
    private static final int preference_tries = 12;
    /**
     * The connection resets when the count exceeds this value, and the process exits when total
     * errors exceed MaxTotalErrors.
     */
    private static final int MaxTimeouts = 4;
    private static final int MaxTotalErrors = 10;
    
    /* all the Intent Actions that PokeService registers for with the system*/
    
    public static String INTENT_ACTION_SYNC_CONTACTS = "com.calbevo.lib.service.intent.action.SYNC_CONTACTS";
    public static String INTENT_ACTION_CONTACT_SYNC_START = "com.calbevo.lib.service.intent.action.CONTACT_SYNC_START";
    public static String INTENT_ACTION_CONTACT_SYNC_FINISH = "com.calbevo.lib.service.intent.action.CONTACT_SYNC_FINISH";
    public static String INTENT_ACTION_POKE_FINISH = "com.calbevo.lib.service.intent.action.poke.finish";
    
    private static final boolean verbose_log = true;
    
    // ********************************************************************** 
    // ** End of constants    
    // **********************************************************************     

    private static Boolean processing = Boolean.FALSE;
    /**
     * processing is set by ExecuteTask's claim and cleared by handlePokeFinish, by
     * REGISTER_CLIENT, or by execute's recovery when nothing is pending.
     */
    private static final Object processing_lock = new Object();
    private static volatile long processing_start_time = 0;
    /**
     * True while ExecuteTask is starting tasks; completion checks require it to be false.
     */
    private static Boolean setup_poke_filters = Boolean.FALSE;
    /**
     * Counted across all tasks and reset by any successful request.
     */
    private static volatile int timeout_count = 0;
    private static volatile int total_error_count = 0;
    private boolean pokeMore = false;
    
    private static final Object COMPLETE_PROCESSING_LOCK = new Object();
    
    /**
     * Set in onCreate and used by static receivers and tasks as both the service and its Context.
     */
    private static PokeService context;
    /**
     * The application object, set once per process on first onCreate; it supplies the connection
     * and the shared preferences.
     */
    private static CalbeVoApplication ss = null;
    
    /**
     * Keys of outstanding requests for the current poke. Empty together with setup_poke_filters
     * false means the poke is complete.
     */
    private static Map<String, AccountProfile> filterIds = new HashMap<String, AccountProfile>();
    /**
     * Child tasks of the current poke, kept so cancelTasks and ExecuteTask.onCancelled can stop
     * them.
     */
    private static Map<String, AsyncTask> asyncTasksRef = new HashMap<String, AsyncTask>();
    private static final Object asyncTasksRef_lock = new Object();
    protected Handler h = new Handler();

    /**
     * Registered client Messengers, accessed under their own monitor. broadcastMessage drops a
     * client whose send throws RemoteException.
     */
    private static ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
    /**
     * Static so the alarm built by one instance can be cancelled by a later one.
     */
    private static PendingIntent pokeIntent = null;
    private static AlarmManager mgr = null;
    // interval between pokes
    private long interval = -1;
    
    // last poke time is the last time we were told we last did a poke
    private long last_poke_time = -1;
    
    private static BroadcastReceiver mReceiver = null;
    private static HashSet<ExecuteTask> mExecuteTasks = new HashSet<ExecuteTask>(5);
    private static final Object mExecuteTasks_lock = new Object();
    /**
     * "0" is the value handlePokeFinish compares with to decide whether the first contact sync
     * still has to run.
     */
    private String contact_sync_token = "0";
    // once this is set to true it will poke when there is a valid connection if no connection it will not
    private boolean trigger_poke_on_connection = false;
    /**
     * Built during construction, so its handler is bound to the thread that creates the service.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * volatile because GetIPTask writes it and execute and AppiaPokeTask read it on other threads.
     */
    private static volatile String mClientIP = null;
    private boolean debugHardcodedData = false;
    private static int poke_task_id = 0;
    /**
     * Acquired in onCreate and released in onDestroy.
     */
    private ContentProviderClient mItemsProviderClient = null;
    
    /**
     * Every bind returns the same Messenger binder, so all clients share one command queue.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }
    
    /**
     * Sets up the shared objects but does not register the receiver; that waits for a CONFIGURE
     * message.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
        
        // The service-context flag is set on the application only on the first creation in the
        // process.
        if (ss == null) {
            ss = (CalbeVoApplication)getApplication();
            ss.setIsServiceContext(true);
        }
        
        mItemsProviderClient = context.getContentResolver().acquireContentProviderClient(DataStoreDefinition.Items.CONTENT_URI);
        
        
        // Created only once per process; later instances keep the receiver tied to the first one.
        if(mReceiver == null) {

            mReceiver = new PokeServiceBroadcastReceiver(this);

            
        }
        
        if (!Constant.DEBUG_MODE) {} Log.d(TAG, "onCreate - setting up the information: " + PokeService.class.getCanonicalName()); 
    }
    
    /**
     * Cancels tasks before releasing the provider client and unregistering the receiver; an
     * unregister failure, such as a receiver that was never registered, is ignored.
     */
    @Override
    public void onDestroy() 
    {
        cancelTasks();
        if (mItemsProviderClient != null) {
            mItemsProviderClient.release();
            mItemsProviderClient = null;
        }
        super.onDestroy();     
        unregisterDefaultListeners();
    }
    
    /**
     * Cancels the background tasks started through UpdateFunctionsUtilities, every ExecuteTask,
     * and every child task, all with cancel(false), so running work stops at its next isCancelled
     * check. Both collections are cleared afterward.
     */
    protected void cancelTasks() {
        
        UpdateFunctionsUtilities.cancelTasks();
        
        synchronized (mExecuteTasks_lock) {
            if (!mExecuteTasks.isEmpty()) {
                Iterator<ExecuteTask> iTask = mExecuteTasks.iterator();
                while (iTask.hasNext()) {
                    ExecuteTask eTask = iTask.next();
                    eTask.cancel(false);
                }

                mExecuteTasks.clear();
            }
        }
        
        synchronized (asyncTasksRef_lock) {
            if (asyncTasksRef != null && !asyncTasksRef.isEmpty()) {
                Iterator<AsyncTask> iTask = asyncTasksRef.values().iterator();
                while (iTask.hasNext()) {
                    AsyncTask task = iTask.next();
                    task.cancel(false);
                }
                asyncTasksRef.clear();
            }
        }

    }
    
    /**
     * Listens for the four custom actions only; the connectivity branch of the receiver acts only
     * if that action is delivered to it.
     */
    private void registerDefaultListeners(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_ACTION_SYNC_CONTACTS);
        filter.addAction(INTENT_ACTION_CONTACT_SYNC_START);
        filter.addAction(INTENT_ACTION_CONTACT_SYNC_FINISH);
        filter.addAction(INTENT_ACTION_POKE_FINISH);
        if (mReceiver != null)
            registerReceiver(mReceiver, filter);
    }
    
    /**
     * Swallows the exception thrown when the receiver is not registered.
     */
    private void unregisterDefaultListeners(){
        try{
            if (mReceiver != null)
                unregisterReceiver(mReceiver);
        } catch(Exception e){ /* do nothing */ }
    }
    
    /** Once we do an operation we will want to send messages to the clients it
     * 	will go out and send the following messages.
     */
    private void broadcastMessage(int key, Bundle data){
        // Sends to every registered client.
        broadcastMessage(key, data, null);
    }
    
    /** Once we do an operation we will want to send messages to the clients it
     * 	will go out and send the following messages.
     */
    private void broadcastMessage(int key, Bundle data, Messenger client){
        // All sends run under the mClients monitor. A targeted send goes to one Messenger, and a
        // failed send removes that Messenger by identity.
        synchronized (mClients) {

        if (client != null) {
            try {
                Message msg = Message.obtain(null, key);
                if (data != null)
                    msg.setData(data);
                client.send(msg);
            } catch (RemoteException e) { 
                // Walking from the end lets removal at index i leave the unvisited lower indexes
                // in place.
                int i = mClients.size();
                
                while (--i >= 0) {
                    // remove from clients
                    if(mClients.get(i)== client){
                        mClients.remove(i);
                    }
                }
            }
        }
        else {

            if (!Constant.DEBUG_MODE) {}
            Log.d(REFRESH_DEBUG_TAG, "broadcastMessage("+key+") registered clients: " + mClients.size());
            
            // Same backward walk for the broadcast, so a dead client can be removed mid-loop; each
            // client gets its own Message sharing the same data Bundle.
            int i = mClients.size();
            
            while (--i >= 0) {
                try {
                    
                    Message msg = Message.obtain(null, key);
                    if (data != null)
                        msg.setData(data);
                    mClients.get(i).send(msg);
                } catch (RemoteException e) {
                    // get rid of clients that aren't there anymore
                    mClients.remove(i); 
                }
            }
        }
        }
    }
    
    /**
     * Stops tasks and listeners, then ends the whole process.
     */
    private void exitService() {
        cancelTasks();
        unregisterDefaultListeners();
        System.exit(0);
    }
    
    /**
     * Runs on the caller's thread, which is the handler thread or a receiver. A null op does
     * nothing; otherwise it runs a recovery check and a too-soon check, optionally starts the IP
     * lookup, and launches an ExecuteTask.
     */
    private void execute(function op){
        
        if (!Constant.DEBUG_MODE) {}
        Log.d(TAG, "execute_setup for: " + op);
        
        if(op != null){ // we have a valid op start setup
            
            synchronized (processing_lock) {
                
                // this is a fail-safe to make sure that we always get some how resume.
                if(processing){
                    // Recovery: a processing flag with setup over and no keys pending means the
                    // last poke ended without a finish, so the flag is cleared and the next
                    // ExecuteTask can claim the run.
                    synchronized (setup_poke_filters) {
                        if(!setup_poke_filters && filterIds.isEmpty()){
                            processing = Boolean.FALSE;
                        }
                    }
                }
            }
            
            // don't do this for a manual poke
            if (((op != function.refresh) && (op != function.more)) && last_poke_time > 0) {
                // Applies only to alarm and connectivity pokes, after at least one poke time is
                // known.
                Constant.time.setToNow();
                long current = Constant.time.toMillis(true);
                // A poke is skipped only if it comes before both limits. Example: last 1000000,
                // interval 600000 and current 1100000 is below 1120000 and 1600000, so it is too
                // soon; at 1130000 it runs. With interval -1, schedule_time is already past and it
                // runs.
                long min_time = last_poke_time + (2 * 60 * 1000);// go 2 mins after
                long schedule_time = last_poke_time + interval;
                if ((current < min_time) && (current < schedule_time)){
                    
                    Log.d(TAG, "execute_setup: Too Soon to poke");
                    return;
                }
            }

            // The lookup runs in parallel and is not awaited, so an ad request in this poke may
            // still use the local address.
            if (mClientIP == null) {
                GetIPTask ipTask = new GetIPTask(context);
                ipTask.execute();
            }
            Log.d(TAG, "execute_setup: Starting processing");
            // run the operation here
            synchronized (mExecuteTasks_lock) {
                // Tracked so cancelTasks can stop it; onPostExecute removes it again.
                ExecuteTask eTask = new ExecuteTask();
                mExecuteTasks.add(eTask);
                eTask.execute(op);
            }
        }
    }
    
    /**
     * Refreshes and trims the item snapshots only when the lock screen is supported.
     */
    private void populateSnapshotTables(){
        
        if (SocialScopePreferences.isLockScreenSupported()) {
            DataStoreProvider.populateItemsSnapshots(context);
            DataStoreProvider.cleanupItemsSnapshots(context);
        }
    }
    
    /**
     * Saves account profiles and sends them as UPDATE_POKE_ACCOUNTS. It then notes whether this is
     * the first poke, stores the last poke time and clears processing before sending END_POKE with
     * last_poke_time. Notifications, snapshots and contact sync (on the first poke) follow. A
     * failure while saving is logged and the rest still runs.
     */
    private void handlePokeFinish(String origin) {
        // Runs on the main thread from the finish broadcast or from ExecuteTask.onPostExecute, and
        // on a background thread when ExecuteTask forces a stuck poke to finish.
        try {
            if (SocialScopePreferences.getInstance() != null) {
                SocialScopePreferences.getInstance().saveAccountProfiles();
                ArrayList<AccountProfile> filters = SocialScopePreferences.getInstance().getPokeFilters();
                if (filters != null && !filters.isEmpty()) {
                    Bundle b = new Bundle();
                    b.putSerializable(PokeService.KEY_ACCOUNT_PROFILES, SocialScopePreferences.getInstance().getPokeFilters());
                    broadcastMessage(PokeService.UPDATE_POKE_ACCOUNTS, b);
                }
            }
        } catch (Exception ie) {Log.e(REFRESH_DEBUG_TAG, "handlePokeFinish: error saving preference: ", ie);}
        
        
        // The first-poke state is read before setLastPoke, so the contact check below still sees
        // the value from before this poke's time was stored.
        boolean firstPoke = SocialScopePreferences.getInstance().isFirstPoke();
        SocialScopePreferences.getInstance().setLastPoke(last_poke_time);
        // Cleared before END_POKE is sent, so a client that reacts by starting a new poke is not
        // turned away.
        synchronized (processing_lock) {
            processing = Boolean.FALSE;
        }
        
        // I have finished all operations
        Bundle b = new Bundle();
        b.putLong(KEY_LAST_POKE, last_poke_time);
        broadcastMessage(PokeService.END_POKE, b);
        
        SSNotificationManager.getInstance().finishProcessingUpdates();
        
        if (SocialScopePreferences.getInstance() != null) {
            populateSnapshotTables();
            // The first contact sync runs only when no sync token is stored and the fallback is
            // still "0", and only on the first poke.
            String preferenceContactSyncToken = SocialScopePreferences.getInstance().getString("PREFERENCE_CONTACT_SYNC_TOKEN", contact_sync_token);
            if (TextUtils.equals(preferenceContactSyncToken, "0")) {
                if (firstPoke)
                    UpdateFunctionsUtilities.syncContacts(getApplicationContext(), SocialScopePreferences.getInstance());
            }
        }
    }
    
    /**
     * Same new-token test as the contact sync task: a non-empty token, different from the stored
     * one ignoring case, after the first poke, and no sync in progress. It runs synchronously on
     * the receiver's thread.
     */
    private void checkSyncContacts(String token) {
        String stored_token = SocialScopePreferences.getInstance().getString("PREFERENCE_CONTACT_SYNC_TOKEN", contact_sync_token);
        if (!TextUtils.isEmpty(token) && !token.equalsIgnoreCase(stored_token) &&
                !SocialScopePreferences.getInstance().isFirstPoke() && 
                !SocialScopePreferences.getInstance().getBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", false)) {
            UpdateFunctionsUtilities.syncContacts(getApplicationContext(), SocialScopePreferences.getInstance());
        }
        
    }
}
