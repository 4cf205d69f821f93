/*
 * Shows a list of people to invite: device contacts from ContactsContract, or friends of a network
 * account fetched from the server and cached in the InviteContactPersons provider. onCreate reads
 * the list Type from the intent and adds one CursorLoadFragment. The fragment builds the columns,
 * filter, sort and URI for that Type, loads them with a CursorLoader, and gives the list view a
 * LocalMatrixListener. On load or refresh the listener clears the cached rows, pages through the
 * FRIENDS request with iterator tokens while inserting rows, then posts loadCursor so the fragment
 * swaps a fresh cursor into the adapter. Tapping a row starts a SendInviteTask for that person.
 */
package com.calbevo.lib.activity.invite;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.async.SendInviteTask;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.lib.activity.list.PullToRefreshListView;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.fragments.PullToRefreshListFragment;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.io.IOException;
import java.lang.ref.Reference;
import java.util.List;
import java.util.Vector;

/**
 * The nested classes are static or live inside the fragment, so the activity itself only sets up
 * the layout and the single fragment in android.R.id.content.
 */
public class InviteListActivity extends SocialScopeFragmentActivity {
    public static final String TAG = InviteListActivity.class.getSimpleName();
    /**
     * The extra must hold the exact name of a Type constant such as "Twitter", because onCreate
     * passes it straight to Type.valueOf.
     */
    public static final String KEY_LIST_TYPE = "com.calbevo.lib.activity.invite.type";
    /**
     * Static, so the first onCreate loads it and every later instance in the same process reuses
     * it.
     */
    public static Drawable transparent = null;
    private static final boolean fromServer = true;
    /**
     * Matched by position with the three network columns in CursorLoadFragment: data8 goes to the
     * photo, data6 to the name and data7 to the username.
     */
    static final int[] networks_to = new int[] { R.id.photo, R.id.name, R.id.username };
    /**
     * Matched by position with PHOTO_ID and DISPLAY_NAME for the device contacts list.
     */
    static final int[] contacts_to = new int[] { R.id.photo, R.id.name };
    protected CursorLoadFragment fragment = null;
    private StringBuffer buffer = new StringBuffer();

    public enum Type {
        Facebook, Twitter, Contacts
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while
        // SocialScopeFragmentActivity.onCreate runs.
        enable_analytics = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty_content_view);

        final Type type;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(KEY_LIST_TYPE)) {
            // Any string that is not a Type constant name makes valueOf throw
            // IllegalArgumentException.
            type = Type.valueOf(extras.getString(KEY_LIST_TYPE));
        } else {
           // With no extra, or no list type key, the device contacts list is shown.
           type = Type.Contacts;
        }

        if (transparent == null) {
            transparent = getResources().getDrawable(R.drawable.transparent_box);
        }

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager brings back the earlier fragment, so a
        // second one is not stacked on top; in that case the fragment field stays null.
        if (fm.findFragmentById(android.R.id.content) == null) {
            fragment = new CursorLoadFragment(type);
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }


    /**
     * Drives the network lists: each load or refresh replaces the cached friend rows for its where
     * clause with fresh server pages, and reports progress through the trigger and the finish
     * callback on the handler.
     */
    private static class LocalMatrixListener implements SSMatrixItemListView.MatrixOperationListener {

        /**
         * loadCursor is always posted to the handler, so it runs on that handler's thread after
         * the cached rows are ready.
         */
        public interface LoadingFinishCallback {
            public void loadCursor();

            public boolean isActive();
        }

        /**
         * Caps the iterator pages. The check comes after each request, so when count reaches 100
         * that request has already run, giving at most 101 follow-up requests after the first one.
         */
        private static final int limit = 100;
        /**
         * Comma-joined list of the nine record keys sent as the "fields" argument of every
         * first-page request; built once when the class loads.
         */
        private static String fields = null;
        static {
            StringBuffer sb = new StringBuffer();
            sb.append(ContactRecord.record_keys.id).append(",");
            sb.append(ContactRecord.record_keys.uid).append(",");
            sb.append(ContactRecord.record_keys.net).append(",");
            sb.append(ContactRecord.record_keys.sa).append(",");
            sb.append(ContactRecord.record_keys.ac).append(",");
            sb.append(ContactRecord.record_keys.nm).append(",");
            sb.append(ContactRecord.record_keys.un).append(",");
            sb.append(ContactRecord.record_keys.pic).append(",");
            sb.append(ContactRecord.record_keys.pic_th);
            fields = sb.toString();
        }

        private Response.SocialScopeError error;
        /**
         * Each stage of process and makeRequest checks this, so setActive(false) stops the work at
         * the next check instead of finishing the whole download.
         */
        private boolean active = true;
        /**
         * True from the start of a fetch until stopLoading; a call that sees it set tries the
         * cached rows first.
         */
        private boolean processing = false;
        private SSMatrixItemListView.MatrixRefreshTrigger trigger = null;
        private Handler h = null;
        /**
         * True when the fragment was restored from saved state, so the first process call reuses
         * cached rows instead of downloading again.
         */
        private boolean fromSaveState = false;
        private LoadingFinishCallback callback;
        private String where = null;
        protected ContactRecord contact = null;
        /**
         * Paging token from the last successful response; null or empty ends the loop in process.
         */
        private String next_token = null;
        private String prev_token = null;
        private CalbeVoApplication ss = null;

        /**
         * The handler carries every UI update (trigger changes, callbacks, dialogs); the fragment
         * passes one created in onCreateView, on the UI thread.
         */
        public LocalMatrixListener(Handler handler, 
                                   LoadingFinishCallback finishCallback, 
                                   ContactRecord contactRecord, 
                                   String whereClause,
                                   boolean fromSave){
            this.h = handler;
            fromSaveState = fromSave;
            this.callback = finishCallback;
            this.where = whereClause;
            this.contact = contactRecord;
        }

        @Override
        public void setRefreshTrigger(SSMatrixItemListView.MatrixRefreshTrigger refreshTrigger) {
            trigger = refreshTrigger;
        }

        @Override
        public void setActive(boolean value) {
            active = value;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void load(Reference<Context> context, Cursor cursor) throws CredentialsException {
            // process also clears the flag, but it returns before that when the listener is
            // inactive; this reset makes sure only the first load can take the saved-state
            // shortcut.
            process(context);
            fromSaveState = false;
        }

        /**
         * Left empty because process already follows every iterator token in one pass.
         */
        @Override
        public void loadMore(Reference<Context> context, Cursor cursor) throws CredentialsException {
        }

        @Override
        public void refresh(Reference<Context> context, Cursor cursor) throws CredentialsException {
            // Same path as load, except that fromSaveState is left as process sets it.
            process(context);
        }

        /**
         * Makes blocking provider and network calls and touches views only through posts to h.
         * Order: optional reuse of cached rows, then start the trigger, delete old rows, first
         * page, iterator pages, then error dialog, callback and stopLoading.
         */
        private void process(final Reference<Context> context) {

            if (context == null) {
                throw new NullPointerException("Context is null");
            }

            if (!isActive())
                return;

            // We don't re-query if we are already processing a query on another thread.
            // We also don't re-query if we are loading from a saved state.
            if (processing || this.fromSaveState) {
                if (Constant.DEBUG_MODE) {
                    Log.d(TAG, "not querying: " + processing + "|" + fromSaveState);
                }
                // Cleared here so that the next load or refresh downloads from the server.
                fromSaveState = false;
                
                if (!isActive())
                    return;
                
                // Counts the rows already cached under the same where clause. If there are any,
                // the fragment is told to show them and the network is skipped; if there are none,
                // control falls through to a full fetch.
                Cursor cursor = context.get().getContentResolver().query(DataStoreDefinition.InviteContactPersons.CONTENT_URI,
                        DataStoreDefinition.InviteContactPersons.projection, where, null, null);
                boolean hasRows = cursor != null && cursor.getCount() > 0;
                if (cursor != null) {
                    cursor.close();
                }
                if (hasRows) {
                    if (this.callback != null) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.loadCursor();
                            }
                        });
                    }
                    return;
                }
            }

            if (!isActive())
                return;
            
            fromSaveState = false;
            // Set before the trigger is posted so that overlapping calls take the cached-rows
            // branch above.
            processing = true;

            // Update trigger with loading flag.
            if (trigger != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        trigger.startRefresh();
                    }
                });
            }

            if (!isActive()) {
                // stopLoading clears processing and posts stopRefresh, undoing the start above;
                // each early return after this point goes through it.
                stopLoading();
                return;
            }
            
            String message = null;
            try {
                // Removes the earlier rows for this where clause first, so the pages inserted
                // below replace the cache instead of adding to it.
                context.get().getContentResolver().delete(DataStoreDefinition.InviteContactPersons.CONTENT_URI, where, null);
                if (!isActive()) {
                    stopLoading();
                    return;
                }

                ss = (CalbeVoApplication) context.get().getApplicationContext();
                // The array is sized 5 only when _cookie is non-empty, so the optional "type"
                // argument fits exactly; onCreateView sets _cookie to "friends" for Type.Twitter.
                Arg[] content = new Arg[TextUtils.isEmpty(contact._cookie) ? 4 : 5];
                int index = 0;
                content[index++] = new Arg("network", String.valueOf(contact._network));
                // A null or empty source account is sent as an empty string rather than left out.
                content[index++] = new Arg("source", TextUtils.isEmpty(contact.source_account) ? "" : contact.source_account);
                content[index++] = new Arg("fields", fields);
                content[index++] = new Arg("uid", TextUtils.isEmpty(contact.uid) ? "" : contact.uid);
                if (!TextUtils.isEmpty(contact._cookie)) {
                    content[index++] = new Arg("type", contact._cookie);
                }
                try {
                    if (!isActive()) {
                        stopLoading();
                        return;
                    }
                    // The first page carries the full argument set; each later page sends only the
                    // iterator token taken from the previous response.
                    this.makeRequest(context, content);
                    if (!isActive()) {
                        stopLoading();
                        return;
                    }

                    int count = 0;
                    // makeRequest resets next_token on every call, so a page that fails or has no
                    // token ends the loop.
                    while (!TextUtils.isEmpty(next_token)) {
                        content = new Arg[1];
                        content[0] = new Arg("iterator", next_token);
                        if (!isActive()) {
                            stopLoading();
                            return;
                        }
                            
                        this.makeRequest(context, content);

                        if (count++ >= limit)
                            break;
                    }

                } catch (Exception ie) {
                    // Request errors are only logged, with no dialog. Control still reaches the
                    // callback below, so rows inserted by earlier pages are shown.
                    Log.e(TAG, "process error:", ie);
                }
            } catch (Exception e) {
                // Reached when the delete or the argument building throws; only this path sets
                // message and so shows the dialog.
                message = context.get().getString(R.string.error_general);
            }

            if (!isActive()) {
                stopLoading();
                return;
            }

            // The dialog is built on the handler thread because it must be shown from the UI
            // thread.
            if (!TextUtils.isEmpty(message)) {
                final String message_text = message;
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Dialog d = NotificationUtilities.createOkDialog(context.get(), message_text, null);
                        d.show();
                    }
                });
            }

            if (!isActive()) {
                stopLoading();
                return;
            }

            // Complete the listener callback.
            if (this.callback != null) {
                // Posted whether or not some pages failed, so the fragment always requeries what
                // is now in the provider.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.loadCursor();
                    }
                });
            }
            this.stopLoading();
        }



        /**
         * Sends one FRIENDS GET, records the paging tokens and bulk-inserts the returned friends.
         * ss must already be set, which process does before its first call.
         */
        private void makeRequest(Reference<Context> context, Arg[] content) throws CredentialsException, IOException {
            if (!isActive())
                return;

            Request req = Request.get(context.get(), RequestURI.FRIENDS, content, null, null, null);
            Response response = req.execute(ss.getConnection());
            if (!isActive())
                return;

            next_token = null;
            // The response's exception decides whether tokens and rows are read at all.
            error = response.getException();
            if (error == null) {
                // Tokens and rows are updated only when the response carries no error; otherwise
                // next_token stays null.
                next_token = (String)response.getContent("com.calbevo.lib.web.request.KEY_NEXT_TOKEN");
                prev_token = (String)response.getContent("com.calbevo.lib.web.request.KEY_PREV_TOKEN");
                if (response.getContent("com.calbevo.lib.web.request.KEY_USER_CONTACTS") != null) {
                    // Unchecked cast: the content under this key must be a Vector of
                    // ContactRecord.
                    Vector<ContactRecord> friends = (Vector<ContactRecord>)response.getContent("com.calbevo.lib.web.request.KEY_USER_CONTACTS");
                    // index advances before the right side runs, so a record whose conversion
                    // throws leaves its slot in values null.
                    ContentValues[] values = new ContentValues[friends.size()];
                    int index = 0; 
                    for (ContactRecord c : friends) {
                        if (!isActive())
                            return;
                        
                        try{
                        // Every received contact is written to the info log with its uid, names
                        // and full toString.
                        Log.i(TAG,"contact["+c.uid+" | "+c.fullname+" | "+c.username+"]: " + c.toString());
                        values[index++] = DataStoreDefinition.InviteContactPersons.getContentValues(c);
                        }catch(Exception e){
                        Log.e(TAG,"contact: "+c.fullname+"-" + c._network + "--" + e.toString()) ;
                        }
                    }
                    if (!isActive())
                        return;
                    
                    try{
                        // An empty page inserts nothing, but its next_token has already been read,
                        // so paging goes on.
                        if(values.length > 0){
                            context.get().getContentResolver().bulkInsert(DataStoreDefinition.InviteContactPersons.CONTENT_URI, values);                        
                        }
                    }catch(Exception e){
                        // A failed insert is only logged; the loop in process still follows
                        // next_token.
                        Log.e(TAG, "bulkInsert error:", e);
                        
                    }
                }
            }
        }

        /**
         * Can be called more than once: each call just clears processing and posts another
         * stopRefresh.
         */
        protected void stopLoading() {
            processing = false;
            if (trigger != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        trigger.stopRefresh();
                    }
                });

            }
        }
    }


    /**
     * Reports only whether a refresh is showing. The trigger methods do nothing, and the one path
     * that sets isRefreshing is a contact sync already running when setList is called.
     */
    private static class ListRefreshListener implements PullToRefreshListView.RefreshListener {
        private boolean isRefreshing = false;
        private boolean isLoadingMore = false;
        PullToRefreshListView mList;
        Handler mHandler;

        /**
         * Only the handler is kept; the context argument is not stored.
         */
        public ListRefreshListener(Handler handler, Context context) {
            mHandler = handler;
        }

        @Override
        public void setList(PullToRefreshListView list) {
            this.mList = list;
            SocialScopePreferences prefs = SocialScopePreferences.getInstance();

            // If a contact sync is already in progress, show the list as refreshing.
            if (prefs.getBoolean("PREFERENCE_CONTACT_SYNC_IN_PROGRESS", false)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The guard keeps a repeated setList from calling refreshStarted a second
                        // time.
                        if (!isRefreshing) {
                            isRefreshing = true;
                            if (mList != null) {
                                mList.refreshStarted(true);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void triggerRefresh() {
        }

        @Override
        public void triggerLoadMore() {
        }

        @Override
        public boolean isRefreshing() {
            return isRefreshing;
        }

        @Override
        public boolean isLoadingMore() {
            return isLoadingMore;
        }

        @Override
        public long getLastRefreshTime() {
            // Zero is returned, so no refresh time is ever recorded.
            return 0;
        }

        @Override
        public void unregister() {
        }

    }


    /**
     * Owns the list: builds the query for its Type, restores it from saved state, loads it through
     * loader 0, and accepts cursors either from the loader or from LocalMatrixListener through
     * loadCallback.
     */
    public static class CursorLoadFragment extends PullToRefreshListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * Saved-state keys; onSaveInstanceState writes each one and onCreateView reads them back,
         * replacing the values set by the constructor.
         */
        private static final String KEY_FROM_COLUMNS = "com.calbevo.lib.activity.invite.froms";
        private static final String KEY_TO_COLUMNS = "com.calbevo.lib.activity.invite.tos";
        private static final String KEY_INVITE_WHERE = "com.calbevo.lib.activity.invite.addandtowhere";
        private static final String KEY_ORDER_BY = "com.calbevo.lib.activity.invite.order_by";
        private static final String KEY_INVITE_TYPE = "com.calbevo.lib.activity.invite.type";
        private static final String KEY_URI = "com.calbevo.lib.activity.invite.uri";
        protected PullToRefreshListView mListView;
        /**
         * columns belongs to this instance and holds the array written by the constructor or by a
         * restore in onCreateView.
         */
        protected String[] columns = null;
        /**
         * Stays null for Type.Contacts, so every contact is loaded; network types use
         * InviteContactPersons.WHERE_FILTER.
         */
        protected String where = null;
        protected String order_by = null;
        protected Type type = Type.Contacts;
        protected Uri db_uri = null;
        /**
         * Each is -1 until setupColumnIndex sees a cursor. For Type.Contacts columns has only two
         * entries, so CACHED_INDEX_USERNAME stays -1 and the binder never takes its username
         * branch.
         */
        int CACHED_INDEX_PHOTO = -1;
        int CACHED_INDEX_DISPLAY = -1;
        int CACHED_INDEX_USERNAME = -1;
        int[] to = null;
        private BackGestureListener mBackGestureListener = null;

        /**
         * Needed because the framework recreates fragments through the no-argument constructor;
         * such an instance gets its query only from the saved bundle in onCreateView.
         */
        public CursorLoadFragment() {

        }

        /**
         * Fills columns, to, db_uri, where and order_by for the Type; these must all be set before
         * onCreateView and the loader use them.
         */
        public CursorLoadFragment(Type _type) {
            this();
            this.type = _type;
            StringBuffer sb = new StringBuffer();
            if (type == Type.Twitter || type == Type.Facebook) {
                to = networks_to;
                // data8, data6 and data7 are bound in that order to the photo, name and username
                // views of networks_to.
                columns = new String[]{"data8", "data6", "data7"};
                db_uri = DataStoreDefinition.InviteContactPersons.CONTENT_URI;
                sb.setLength(0);
                sb.append(DataStoreDefinition.InviteContactPersons.WHERE_FILTER);
                where = sb.toString();


                sb.setLength(0);
                // Produces "LOWER(data6) ASC", a name sort that ignores case.
                sb.append("LOWER(");
                sb.append("data6");
                sb.append(") ASC");
                order_by = sb.toString();
                
            } else if (type == Type.Contacts) {
                // Device contacts bind PHOTO_ID and DISPLAY_NAME, are sorted by
                // LOWER(display_name), and have no where clause.
                columns = new String[] { ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.DISPLAY_NAME, };
                to = contacts_to;
                db_uri = ContactsContract.Contacts.CONTENT_URI;
                sb.setLength(0);
                sb.append("LOWER(");
                sb.append(ContactsContract.Contacts.DISPLAY_NAME);
                sb.append(") ASC");
                order_by = sb.toString();
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            LoaderManager lm = getLoaderManager();
            // Loader id 0 with this fragment as callbacks; after a configuration change the
            // LoaderManager reuses the existing loader and delivers its last cursor.
            lm.initLoader(0, null, this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            boolean fromsave = false;
            // A non-null bundle means a restore, so the saved query replaces whatever the
            // constructor set, and fromsave tells the listener to try cached rows first.
            if (savedInstanceState != null) {
                columns = savedInstanceState.getStringArray(KEY_FROM_COLUMNS);
                to = savedInstanceState.getIntArray(KEY_TO_COLUMNS);
                where = savedInstanceState.getString(KEY_INVITE_WHERE);
                order_by = savedInstanceState.getString(KEY_ORDER_BY);
                type = Type.valueOf(savedInstanceState.getString(KEY_INVITE_TYPE));
                db_uri = Uri.parse(savedInstanceState.getString(KEY_URI));
                fromsave = true;
            }

            View root = inflater.inflate(R.layout.invite_matrix_list_view, null);
            GestureOverlayView gestureLayer = (GestureOverlayView)root.findViewById(R.id.gesture_overlay);
            if (gestureLayer != null) {
                mBackGestureListener = new BackGestureListener(getActivity(), gestureLayer);
                gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
            }

            final ImageView nav_icon = (ImageView)root.findViewById(R.id.ss_nav_icon);

            if (nav_icon != null) {
                nav_icon.setVisibility(View.VISIBLE);
                // The same icon resource is set for every Type.
                nav_icon.setImageResource(R.drawable.ic_actionbar_twitter);
            }

            // The adapter starts with no cursor; one arrives later through onLoadFinished or
            // loadCallback. Flag 0 registers no content observer of its own.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.invite_list_item, null, columns, to, 0);
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // Returning true means the view was bound here; false lets SimpleCursorAdapter
                    // bind the column as plain text, which is what happens to the name.
                    boolean ret = true;
                    if (view instanceof URLImageView) {
                        URLImageView photo = (URLImageView)view;
                        final String picUrl = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(picUrl)) {
                        	// srcNet uses the same network codes as onCreateView: 0 for
                        	// Type.Twitter, and 1 for every other Type.
                        	byte srcNet = 1;
                        if (type == Type.Twitter) {
                                srcNet = 0;
                        }
                        	String built_url = (String) Utilities.buildProfileImageDownloadUri(srcNet, picUrl, Utilities.ResizeType.profile);
                        	
                        	UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
                        	photo.setVisibility(View.VISIBLE);
                        } else {
                            // With no picture URL the image is cleared and hidden but keeps its
                            // space, unlike an empty username, which is removed with GONE.
                            photo.resetImage();
                            photo.setVisibility(View.INVISIBLE);
                        }
                    } else if (columnIndex == CACHED_INDEX_USERNAME) {
                    	String desc = cursor.getString(columnIndex);
                    	if (!TextUtils.isEmpty(desc)) {
                    		view.setVisibility(View.VISIBLE);
                        ((TextView)view).setText(desc);
                    	} else {
                    			view.setVisibility(View.GONE);
                    	}
                    } else {
                        ret = false;
                    }
                    return ret;
                }
            });


            mListView = (PullToRefreshListView)root.findViewById(android.R.id.list);
            // Pull-to-refresh is turned off both through the field and through the setter.
            mListView.disablePullToRefresh = true;
            mListView.setPullToRefreshEnabled(false);
            // Describes whose friends to request; for Type.Contacts no network fields are set.
            ContactRecord contact = new ContactRecord();
            List<NetworkAccount> acts = null;
            if (type == Type.Twitter) {
                acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts((byte) 0);
                contact._network = 0;
                contact._cookie = "friends";
            } else if (type == Type.Facebook) {
                acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts((byte) 1);
                contact._network = 1;
            } 
            
            if (acts != null && !acts.isEmpty()) {
                // Only the first account of the network is used, and its user id serves as both
                // source account and uid; with no account both keep their defaults, and process
                // sends empty strings for them.
                contact.source_account = acts.get(0).getUserId();
                contact.uid = acts.get(0).getUserId();
            }


        ((SSMatrixItemListView)mListView).init(getActivity(), new LocalMatrixListener(new Handler(), loadCallback, contact, where, fromsave), adapter);


            // The list view has been given its LocalMatrixListener and adapter, so loading can
            // begin when the view is attached.
            return root;
        }

        /**
         * Indices are looked up by name from columns; a null cursor leaves the old values in
         * place.
         */
        private void setupColumnIndex(Cursor cursor) {
            //whenever the cursor is refreshed, we need to relook up the columns
            if(cursor != null) {
                CACHED_INDEX_PHOTO = cursor.getColumnIndex(columns[0]);
                CACHED_INDEX_DISPLAY = cursor.getColumnIndex(columns[1]);
                if (columns.length > 2) {
                	CACHED_INDEX_USERNAME = cursor.getColumnIndex(columns[2]);
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // A null or empty where is not saved, and reading the missing key on restore gives
            // null again.
            if (!TextUtils.isEmpty(where)) {
                outState.putString(KEY_INVITE_WHERE, where);
            }

            outState.putStringArray(KEY_FROM_COLUMNS, columns);
            outState.putIntArray(KEY_TO_COLUMNS, to);
            outState.putString(KEY_INVITE_TYPE, type.toString());
            outState.putString(KEY_ORDER_BY, order_by);
            // db_uri must be non-null here; it is set by the Type constructor or by a restore.
            outState.putString(KEY_URI, db_uri.toString());
        }

        @Override
        public ListAdapter getListAdapter() {
            return mListView.getAdapter();
        }

        @Override
        public PullToRefreshListView getRefreshListView() {
            return mListView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Errors from unregistering are ignored so that teardown always finishes.
            if (mListView != null && mListView.getRefreshListener() != null) {
                try {
                    mListView.getRefreshListener().unregister();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (mListView != null) {
                try {
                    mListView.onDestroyView();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // A null projection loads every column, which the ViewBinder needs for the photo and
            // username columns; the query runs on the loader's background thread.
            CursorLoader cl = new CursorLoader(getActivity(), db_uri, null, where, null, order_by);
            return cl;
        }


        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            SimpleCursorAdapter lAdapter = (SimpleCursorAdapter)mListView.getAdapter();
            // Must run before swapCursor so the binder compares against indices of the new cursor,
            // not the previous one.
            setupColumnIndex(data);
            lAdapter.swapCursor(data);
            if (data != null) {
                // Registered after the swap so that changes under db_uri reach this cursor.
                data.setNotificationUri(getActivity().getContentResolver(), db_uri);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (mListView != null){
                SimpleCursorAdapter lAdapter = (SimpleCursorAdapter)mListView.getAdapter();
                if(lAdapter != null){
                    // The adapter lets go of the loader's cursor before the loader closes it.
                    lAdapter.swapCursor(null);
                }
            } 
        }


        @Override
        public void onListItemClick(ListView parent, View view, int position, long id) {
            try {
                // The list returns the adapter's cursor already moved to the tapped row.
                Cursor cursor = (Cursor)mListView.getItemAtPosition(position);
                if (cursor != null) {
                    InviteRecipient recp = null;
                    String name = null;
                    if (type == Type.Twitter || type == Type.Facebook) {
                        recp = new InviteRecipient();

                        // Network rows map data1 to source, data6 to name, data3 to network,
                        // obj_id to uid and data7 to username.
                        recp.source = cursor.getString(cursor.getColumnIndex("data1"));
                        recp.name = cursor.getString(cursor.getColumnIndex("data6"));
                        recp.network = (byte)cursor.getInt(cursor.getColumnIndex("data3"));
                        recp.uid = cursor.getString(cursor.getColumnIndex("obj_id"));
                        recp.username = cursor.getString(cursor.getColumnIndex("data7"));

                        name = recp.name;
                    } else if (type == Type.Contacts) {
                        // Device contacts come from ContactsContract, so the name is read from
                        // DISPLAY_NAME.
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    }

                    // The task gets the recipient as its argument, and the callback gets the
                    // recipient's name for its messages.
                    new SendInviteTask(getActivity(), new SendInviteCallbackImpl(getActivity(), recp, recp.name)).execute(recp);
                }
            } catch (Exception ie) {
                // Any failure while reading the row or starting the task is only logged.
                Log.e(TAG, "invite activity onclick", ie);
            }
        }

        /**
         * A field of the fragment, so it reaches mListView, where and order_by directly;
         * LocalMatrixListener posts it on the handler once cached rows exist.
         */
        private LocalMatrixListener.LoadingFinishCallback loadCallback = new LocalMatrixListener.LoadingFinishCallback() {

            @Override
            public void loadCursor() {
                // Skipped when the fragment is detached, and for Type.Contacts, whose rows come
                // only from the CursorLoader.
                if (getActivity() != null && type != Type.Contacts) {
                    // Queries the provider directly, outside the loader, with the fragment's where
                    // clause and sort order.
                    Cursor cursor = getActivity().getContentResolver().query(DataStoreDefinition.InviteContactPersons.CONTENT_URI,
                            DataStoreDefinition.InviteContactPersons.projection, where, null, order_by);

                    if (cursor != null){
                        cursor.setNotificationUri(getActivity().getContentResolver(), DataStoreDefinition.InviteContactPersons.CONTENT_URI);
                    }
                    
                    SimpleCursorAdapter lAdapter = (SimpleCursorAdapter)CursorLoadFragment.this.mListView.getAdapter();
                   // Column indices must match the new cursor before it reaches the adapter.
                   setupColumnIndex(cursor);
                    lAdapter.swapCursor(cursor);
                    if (cursor != null) {
                        // For network types db_uri is InviteContactPersons.CONTENT_URI, so this
                        // registers the same URI as the call above.
                        cursor.setNotificationUri(getActivity().getContentResolver(), db_uri);
                    }
                }
            }


            @Override
            public boolean isActive() {
                // Always true, so posted loads are never skipped because of this callback.
                return true;
            }

        };



        /**
         * Dialog click listener that sends an invite to one recipient; it keeps its own context
         * because it is static.
         */
        private static class SendInvite implements DialogInterface.OnClickListener {
            private InviteRecipient recipient = null;
            private Context context = null;
            private Type type;

            public SendInvite(Context _context, Type _type, InviteRecipient recp) {
                this.recipient = recp;
                this.context = _context;
                this.type = _type;
            }

            @Override
            public void onClick(DialogInterface arg0, int id) {
                try {
                    // Only the positive button with a non-null recipient sends anything; any
                    // exception from starting the task is swallowed.
                    if (this.recipient != null && id == DialogInterface.BUTTON_POSITIVE) {
                        new SendInviteTask(this.context, new SendInviteCallbackImpl(this.context, this.recipient, this.recipient.name)).execute(this.recipient);
                    }
                } catch (Exception e) {
                    
                }
            }
        }

    }
}
