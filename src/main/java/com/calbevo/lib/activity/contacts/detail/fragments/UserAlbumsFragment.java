/*
 * Shows the albums of a list of contacts in a list view with pull-to-refresh turned off, backed by
 * an in-memory MatrixCursor. onCreateView builds the cursor and adapter, plus a
 * LocalMatrixListener that it hands to the list view through init. The listener sends one request
 * naming each contact's network and passes the returned albums to processResponse, which appends
 * rows to the cursor on the UI thread. It then posts loadCallback, which swaps the cursor into the
 * adapter. The listener's album list is written to saved state as JSON and, on re-creation,
 * re-added to the cursor without a request. Clicking a row rebuilds an AlbumExtension from its
 * columns and opens AlbumDetailView.
 */
package com.calbevo.lib.activity.contacts.detail.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.contacts.detail.AlbumDetailView;
import com.calbevo.lib.activity.contacts.detail.SSAlbumsCursorAdapter;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.fragments.PullToRefreshListFragment;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.vo.item.ext.AlbumExtension;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that lists the albums of the given contacts.
 *
 */
public class UserAlbumsFragment extends PullToRefreshListFragment {
    private static final String TAG = UserAlbumsFragment.class.getSimpleName();
    
    private static final boolean verbose_log = false;
    
    
    /**
     * Saved-state key for the albums, stored as one JSON array string rather than as a serialized
     * list.
     */
    private static final String KEY_ALBUMS = "com.calbevo.lib.frag.albums.albums";
    /**
     * Key for the serialized ArrayList of ContactRecord, read from the fragment arguments and from
     * saved state, and written back in onSaveInstanceState.
     */
    public static final String KEY_CONTACTS = "com.calbevo.lib.frag.whatsnew.contacts";
    
    protected SSMatrixItemListView mListView = null;
    
    protected ArrayList<ContactRecord> contacts = null;
    /**
     * Holds rows in the album projection; rows are only ever appended, by processResponse on the
     * UI thread, and the activity manages the cursor's lifecycle.
     */
    protected MatrixCursor mCursor = null;
    
    protected SimpleCursorAdapter _adapter = null;
    
    /**
     * Owns the album list that onSaveInstanceState serializes, so it must outlive each load.
     */
    protected LocalMatrixListener refreshListener = null;
    
    
    

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Contacts come from the arguments first; onCreateView replaces them with whatever the
        // saved state holds, null included, when state is restored.
        final Bundle args = getArguments();
        if (args != null) {
            contacts = (ArrayList<ContactRecord>) args.getSerializable(KEY_CONTACTS);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    
  
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.matrix_list_view,null);

        // Set whenever state is restored, even if no albums were saved; with an empty list the
        // listener clears it and queries as usual.
        boolean fromsave = false;
        List<AlbumExtension> albums = null;
        if (savedInstanceState != null) {
            final String albums_str = savedInstanceState.getString(KEY_ALBUMS);
            contacts = (ArrayList<ContactRecord>) savedInstanceState.getSerializable(KEY_CONTACTS);
            // A missing or empty string leaves albums null; a JSON failure part way is swallowed
            // and keeps the albums decoded before it.
            if (!TextUtils.isEmpty(albums_str)) {
                albums = new ArrayList<AlbumExtension>();
                try {
                    final JSONArray list = new JSONArray(albums_str);
                    for (int i=0; i<list.length(); i++) {
                        final JSONObject obj = list.getJSONObject(i);
                        if (obj != null) {
                            albums.add(AlbumExtension.getAlbumExtension(obj));
                        }                     
                    }
                } catch (Exception e) {}
            }
            fromsave = true;
        }

                
        mListView = (SSMatrixItemListView) root.findViewById(android.R.id.list);    
        mListView.disablePullToRefresh = true;
        mListView.setPullToRefreshEnabled(false);
        // The Handler is created here on the UI thread, so every Runnable the listener posts
        // through it runs on that thread.
        refreshListener = new LocalMatrixListener(new Handler(), loadCallback, contacts, fromsave);
        if (albums != null) {
            refreshListener.setAlbums(albums);
        }
        mCursor = new MatrixCursor(DataStoreDefinition.Albums.album_projection);
        getActivity().startManagingCursor(mCursor);        
        _adapter = new SSAlbumsCursorAdapter(getActivity(), mCursor);
        mListView.init(getActivity(),refreshListener, _adapter);            
        
        return root;
    }
        
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_CONTACTS, contacts);
        
        // Nothing is written for a null or empty list, so a later restore finds no KEY_ALBUMS and
        // the first load then queries the server.
        if (refreshListener != null && refreshListener.getAlbums() != null && !refreshListener.getAlbums().isEmpty()) {
            final JSONArray list = new JSONArray();
            for (final AlbumExtension alb : refreshListener.getAlbums()) {                
                // An album whose JSON cannot be built, or is null, is dropped from the saved array
                // without stopping the others.
                try {
                    JSONObject act_obj = alb.getJsonObject();
                    if (act_obj != null) {
                        list.put(act_obj);                    
                    }
                } catch (Exception e) {}
            } 
            outState.putString(KEY_ALBUMS, list.toString());
        }
    }
    
    
    @Override
    public ListAdapter getListAdapter() {
        return mListView.getAdapter();
    }

    @Override
    public SSMatrixItemListView getRefreshListView() {
        return mListView;
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy(); 
        // The listener is unregistered when the fragment is destroyed; any failure while doing so
        // is ignored.
        if (mListView != null && mListView.getRefreshListener() != null) {
             try {
                 mListView.getRefreshListener().unregister();
             } catch (Exception ie) { }
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mListView != null) {
            try {
                mListView.onDestroyView();
            } catch (Exception e) {}
        }
    }
    
    
    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        try {
            // The adapter's item is its cursor moved to this row, so each field is read by column
            // name; any failure is logged and no activity starts.
            MatrixCursor cursor = (MatrixCursor) parent.getItemAtPosition(position);
            if (cursor != null) {
                final Intent intent = new Intent(getActivity(),AlbumDetailView.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AlbumExtension album = new AlbumExtension();
                album.album_id = cursor.getString(cursor.getColumnIndex("album_id"));
                // The network id is stored as an int column and narrowed back to a byte.
                album.network = (byte) cursor.getInt(cursor.getColumnIndex("network"));
                album.identifier = cursor.getString(cursor.getColumnIndex("ident"));
                album.size = cursor.getInt(cursor.getColumnIndex("size"));
                album.name = cursor.getString(cursor.getColumnIndex("title"));
                // The image column holds a string that PhotoInfo parses back into photo details.
                album.image = AttachmentExtension.PhotoInfo.getPhotoInfo(cursor.getString(
                        cursor.getColumnIndex("image")));
                album.created = cursor.getLong(cursor.getColumnIndex("created"));
                // The extra key is this literal string, so the detail screen must read the album
                // under the same text.
                intent.putExtra("AlbumDetailView.KEY_ALBUM", album);
                startActivity(intent);                  
            }
        } catch (Exception ie) {
            Log.e(TAG, "invite activity onclick", ie);
        }
    }
    
    
    /**
     * callback invoked with the cursor once loading has finished
     *
     */
    public interface LoadingFinishCallback {
        /**
         * Receives the cursor the listener was given, on the UI thread via the listener's Handler.
         */
        void loadCursor(final Cursor mCursor);
        boolean isActive();
    }
    
    
    private LoadingFinishCallback loadCallback = new LoadingFinishCallback() {
        @Override
        public void loadCursor(final Cursor mCursor) {
            // Skips when the fragment is detached or no cursor was passed, since the adapter
            // lookup goes through this fragment's list view.
            if (UserAlbumsFragment.this.getActivity() == null || mCursor == null) {
                return;
            }
            final SimpleCursorAdapter lAdapter = (SimpleCursorAdapter) UserAlbumsFragment.this.mListView.getAdapter();
            if (lAdapter != null) {
                // swapCursor installs the given cursor and returns the old one without closing it.
                lAdapter.swapCursor(mCursor);
            }
        }
        @Override
        public boolean isActive() {
            // Always true; the listener never calls it, and its own checks use its separate active
            // flag.
            return true;
        }
    };
    
   /**
    * Runs a load synchronously on the calling thread and posts UI work through the Handler.
    * processing marks a load in flight, fromSaveState sends the first process call to the restored
    * albums, and a false active flag, set through setActive, cuts every later step short.
    */
   protected class LocalMatrixListener implements SSMatrixItemListView.MatrixOperationListener {
        private boolean processing = false;
        private SSMatrixItemListView.MatrixRefreshTrigger trigger = null;
        private Handler h = null;
        private boolean fromSaveState = false;
        private boolean active = true;
        /**
         * Replaced by every successful response, even with null, and read by onSaveInstanceState.
         */
        List<AlbumExtension> albums = null;
        protected List<ContactRecord> contacts = null;
        
        private LoadingFinishCallback callback;
        
        public LocalMatrixListener(final Handler _h, final LoadingFinishCallback _callback,
                final List<ContactRecord> _contacts, boolean _fromsave) {
            h = _h;
            fromSaveState = _fromsave;
            callback = _callback;
            contacts = _contacts;
        }
        
        
        /**
         * This list is set from restored state or by a successful load. It is what onSaveInstanceState writes back
         * out.
         */
        public void setAlbums(final List<AlbumExtension> _albums) {
            albums = _albums;
        }
        
        public List<AlbumExtension> getAlbums() {
            return albums;
        }
        
        @Override
        public void setRefreshTrigger(final SSMatrixItemListView.MatrixRefreshTrigger _trigger) {
            trigger = _trigger;
        }

        @Override
        public void setActive(boolean _active) {
            active = _active;
        }
        
        public boolean isActive() {
            return active;
        }
        
        /**
         * load and refresh both delegate to process; only load also clears fromSaveState
         * afterwards, and loadMore does nothing here.
         */
        @Override
        public void load(final Reference<Context> context, final Cursor cursor) throws CredentialsException {  
            if (!isActive()) {
                return;
            }
            process(context, cursor);
            if (!isActive()) {
                return;
            }
            fromSaveState = false;
        }
        
        @Override
        public void loadMore(final Reference<Context> context, final Cursor cursor)
                throws CredentialsException {
        }


        @Override
        public void refresh(final Reference<Context> context, final Cursor cursor) throws CredentialsException {     
            if (!isActive()) {
                return;
            }
            process(context, cursor);
            if (!isActive()) {
                return;
            }
        }

        
        @SuppressWarnings("unchecked")
        private void process(final Reference<Context> context, final Cursor cursor) {
            // Both checks throw before any state changes, so a null argument leaves processing and
            // fromSaveState as they were.
            if (context == null)
                throw new NullPointerException("Context is null");
            if (cursor == null)
                throw new NullPointerException("Cursor is null");
            
            if (!isActive()) return;
            
            // While a load is in flight or state was just restored, a non-empty list is re-added
            // to the cursor and the callback posted with no request. processing and the trigger
            // are left untouched. With no albums the code falls through and queries, even if
            // processing was already set.
            if (processing || fromSaveState) {
                if (Constant.DEBUG_MODE) Log.d(TAG, "not querying: " + processing + "|" + fromSaveState);
                fromSaveState = false;
                // set right value, skip the load
                if (albums != null && !albums.isEmpty()) {
                    processResponse(albums);
                    
                    if (callback != null) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.loadCursor(cursor);
                            }
                        });
                    }
                    return;
                }
            }
            
            if (!isActive()) return;

            fromSaveState = false;
            // processing stays true until stopLoading; each early return below skips stopLoading,
            // leaving it set and the refresh indicator started.
            processing = true;     
            if (trigger != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        trigger.startRefresh();
                    }
                });
            }
            
            if (!isActive()) {
                return;
            }
            
            String message = null;
            
            try {
              int index = 0;                
                // Three fixed args plus one slot per contact; a contact whose network is not found
                // adds nothing, so its slot stays null at the end. For example, two contacts with
                // one unmatched give a length-5 array with content[4] null. A null contacts list
                // throws here and takes the catch branch.
                Arg[] content = new Arg[contacts.size() + 3];
                content[index++] = new Arg("client", "Android");
                content[index++] = new Arg("src","init");    
                content[index++] = new Arg("mct","90");
                for (int i=0; i<contacts.size(); i++) {
                    final NetworkType net = SocialScopePreferences.getInstance().getNetwork(
                        contacts.get(i)._network);                    
                    if (net != null) {
                        // Each arg pairs the network's name with the ContactRecord itself as the
                        // value.
                        content[index++] = new Arg(net.getName(), contacts.get(i));
                    }              
                }
                
                if (!isActive()) return;
                final Request req = Request.post(context.get(), RequestURI.USER_ALBUMS,content,null,null,null,null);
                final Response response = req.execute(((CalbeVoApplication) 
                        context.get().getApplicationContext()).getConnection());
                
                if (!isActive()) return;
            
                Response.SocialScopeError error = response.getException();
                // A server error is only logged: albums keep their previous value and no toast is
                // shown, though the callback is still posted.
                if (error != null) {
                    Log.d(TAG, "error: " + error.getCode() + "|" + error.getMessage() );
                } else {         
                    // The response content is cast unchecked; the new list is what a later
                    // onSaveInstanceState writes out.
                    albums = (List<AlbumExtension>) response.getContent("com.calbevo.lib.web.request.KEY_ALBUMS");
                    processResponse(albums);
                }
                
            } catch (Exception e) {
                // Any exception from building, sending or reading the request becomes the generic
                // error text, shown below as a long toast.
                message = context.get().getString(R.string.error_general);
            }
            
            if (!isActive()) return;

            if (!TextUtils.isEmpty(message)) {
                final String message_text = message;
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context.get(), message_text, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }

            if (!isActive()) return;
            
            
            // On the UI thread this runs after the toast and after the row runnables that
            // processResponse queued, so the adapter swap happens once those rows are in.
            if (callback != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.loadCursor(cursor);
                    }
                });
            }
            if (!isActive()) return;
          
            stopLoading();  
        }

        protected void stopLoading() {
            // processing is cleared on the calling thread at once, while stopRefresh is posted to
            // the UI thread.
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
    * Runs on the loader thread. Each row is appended to mCursor with its adapter refresh, and each
    * visibility change, on the UI thread. A null or empty result leaves the list
    * unchanged and visible.
    */
   protected void processResponse(final List<AlbumExtension> albums) {
       // Returns before hiding the list if the fragment is detached or the cursor is not built
       // yet.
       if (mCursor == null || getActivity() == null) {
           return;
       }
       if (albums == null || albums.isEmpty()) {
           return;
       }
       //prefetch the first 150 images
       final int PREFETCH = 150;
       // doPrefetch is never cleared, so the count alone limits prefetching: albums 0 to 149 get
       // their images queued at the profile size, and later ones do not.
       int numPrefetched = 0;
       boolean doPrefetch = true;
       
       Log.d(TAG, "Matric cursor started with: " + mCursor.getCount());
       
       
       // The list is hidden while rows are appended. The runnable that makes it visible again is
       // queued after every row runnable, so the list reappears only once all of them have run.
       getActivity().runOnUiThread(new Runnable(){
           public void run(){
               mListView.setVisibility(android.view.View.GONE);
           }
       }); 
       
       // Rows go after any already in the cursor; nothing in this class removes them, so a second
       // load adds its albums again below the first set.
       for (int i = 0; i<albums.size(); i++) {
           final AlbumExtension album = albums.get(i);
           try {
               if (doPrefetch) {
                   if (numPrefetched < PREFETCH) {
                       UrlImageViewHelper.loadUrlDrawable((String) Utilities.buildImageDownloadUri(album.getImageUri(), 
                               Utilities.ResizeType.profile), 2);
                       numPrefetched++;
                   }
               }
               // A failure building one row is logged and skipped, so the remaining albums are
               // still added.
               // the list reads the cursor on the UI thread: rows join it there, with the notice
               final Object[] row = DataStoreDefinition.Albums.getAlbumContentValues(album);
               getActivity().runOnUiThread(new Runnable(){
                   public void run(){
                       mCursor.addRow(row);
                       _adapter.notifyDataSetChanged();
                   }
               });   
               
           } catch (Exception ie) {
               Log.e(TAG, "MatrixCursor item getContentValues fail", ie);
           }
       } 
       
       getActivity().runOnUiThread(new Runnable(){
           public void run(){
               mListView.setVisibility(android.view.View.VISIBLE);
           }
       }); 
       
       // The count is read on this thread, so it may leave out rows whose runnables are still
       // queued for the UI thread.
       Log.d(TAG, "Matric cursor now has: " + mCursor.getCount());
   }
   
       
}
