/*
 * Shows a list of trending topic names and opens a search for the one tapped. onCreateView builds
 * an empty MatrixCursor behind a SimpleCursorAdapter, plus a LocalMatrixOperationListener that
 * fills it. load and refresh both run process, which fetches the topics from the server only when
 * its list is empty, turns each topic into a row and posts every cursor change to a Handler on the
 * UI thread, where loadCallback re-binds the adapter. The topic list is kept in the saved instance
 * state, so a recreated fragment rebuilds its rows from that list without a new request.
 */
package com.calbevo.lib.activity.popular;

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
import android.widget.TextView;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.SearchActivity;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.fragments.PullToRefreshListFragment;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.vo.item.AttachmentProperty;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.util.ArrayList;

public class TopicsFragment extends PullToRefreshListFragment {


    private static final String TAG = TopicsFragment.class.getSimpleName();
    /**
     * Bundle key for the topic list, read in onCreateView and written in onSaveInstanceState.
     */
    private static final String KEY_TOPICS = "com.calbevo.lib.frag.topics";
    /**
     * Paired by position with the array below, so the "name" column binds to the R.id.name view in
     * each row.
     */
    private static final String[] columns = new String[]{"name"};
    private static final int[] to = new int[]{R.id.name};
    private static final boolean verbose_log = false;
    /**
     * Index of "name" in the cursor projection, looked up once so the view binder compares an int
     * for each row.
     */
    protected int CACHED_INDEX_NAME;
    protected SimpleCursorAdapter adapter;
    protected SSMatrixItemListView mListView;
    protected LocalMatrixOperationListener ops = null;
    /**
     * Receives every cursor update that the listener posts, on the handler's thread. It does
     * nothing once the fragment has no activity or the list view has no adapter yet.
     */
    private LocalMatrixOperationListener.LoadingFinishCallback loadCallback = new LocalMatrixOperationListener.LoadingFinishCallback() {
        @Override
        public void loadCursor(Cursor cursor) {
            if (getActivity() != null) {
                SimpleCursorAdapter lAdapter = (SimpleCursorAdapter) getListAdapter();
                if (lAdapter != null) {
                    lAdapter.swapCursor(cursor);
                    // the same cursor is not swapped: its new rows still need the notice
                    lAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public boolean isActive() {
            // Always reports active; process checks the listener's own flag, not this one.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.matrix_list_view, null);

        ArrayList<AttachmentProperty> topics = new ArrayList<AttachmentProperty>();

        // Topics saved before recreation seed the listener, so process finds a non-empty list and
        // replays it instead of requesting it again.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable(KEY_TOPICS) != null) {
                topics = (ArrayList) savedInstanceState.getSerializable(KEY_TOPICS);
            }
        }

        mListView = (SSMatrixItemListView) root.findViewById(android.R.id.list);
        mListView.disablePullToRefresh = true;
        mListView.setPullToRefreshEnabled(false);

        // The Handler binds to the thread running onCreateView, the UI thread, so all work that
        // process posts runs there in posting order.
        ops = new LocalMatrixOperationListener(new Handler(),
                loadCallback, topics);

        // Starts empty; rows arrive only through the posts that process makes.
        MatrixCursor cursor = new MatrixCursor(DataStoreDefinition.AttachmentProperties.projection);

        getActivity().startManagingCursor(cursor);

        // If the projection had no "name" column this would be -1, no column would match in the
        // binder, and the adapter's default binding would apply.
        CACHED_INDEX_NAME = cursor.getColumnIndex("name");

        adapter = new SimpleCursorAdapter(getActivity(), R.layout.trending_item, cursor, columns, to, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning true marks the view as bound; returning false for other columns leaves
                // them to the default text binding. A null or empty name hides the view rather
                // than showing a blank line.
                if (columnIndex == CACHED_INDEX_NAME) {
                    String name = cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(name)) {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(name);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });

        mListView.init(getActivity(), ops, adapter);

        return root;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // An empty list is still stored after refresh clears it, so the next process run on
            // the restored fragment fetches again.
            if (ops != null && ops.getTopics() != null) {
                outState.putSerializable(KEY_TOPICS, ops.getTopics());
            }
        }
    }

    public ListAdapter getListAdapter() {
        return mListView.getAdapter();
    }

    @Override
    public SSMatrixItemListView getRefreshListView() {
        return mListView;
    }

    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy has already run; any exception from unregistering is dropped so teardown
        // finishes.
        if (mListView != null && mListView.getRefreshListener() != null) {
            try {
                mListView.getRefreshListener().unregister();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {

        // A negative scrollY means the list is dragged past its top, so taps are ignored then, and
        // also after the fragment is detached.
        if (parent.getScrollY() < 0 || getActivity() == null) {
            return;
        }

        MatrixCursor cursor;

        try {
            // SimpleCursorAdapter returns its cursor moved to the tapped row, so reading "name"
            // gives that row's topic. A cursor of another type fails the cast and is logged by the
            // catch below.
            cursor = (MatrixCursor) parent.getItemAtPosition(position);
            if (cursor != null) {
                int idx = cursor.getColumnIndex("name");
                String topic = cursor.getString(idx);
                if (!TextUtils.isEmpty(topic)) {
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("com.calbevo.lib.activity.search.query", topic);
                    getActivity().startActivity(intent);
                }
            }
        } catch (Exception ie) {
            Log.e(TAG, "Could not open detail view - " + ie.toString());
            return;
        }

    }

    /**
     * Loads topics into a MatrixCursor off the UI thread and hands each change to the UI thread
     * through the handler.
     */
    private static class LocalMatrixOperationListener implements SSMatrixItemListView.MatrixOperationListener {

        private ArrayList<AttachmentProperty> topics = null;
        private SSMatrixItemListView.MatrixRefreshTrigger trigger = null;
        private LoadingFinishCallback callback = null;
        /**
         * Cleared through setActive. process checks it between steps and stops posting new work,
         * though posts already queued still run.
         */
        private boolean active = true;

        private Handler handler;

        public LocalMatrixOperationListener(Handler _handler, LoadingFinishCallback _callback, ArrayList<AttachmentProperty> _trends) {
            topics = _trends;
            handler = _handler;
            callback = _callback;
            if (topics == null) {
                topics = new ArrayList<AttachmentProperty>();
            }
        }

        @Override
        public void setActive(boolean _active) {
            active = _active;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void setRefreshTrigger(SSMatrixItemListView.MatrixRefreshTrigger _trigger) {
            trigger = _trigger;
        }

        public ArrayList<AttachmentProperty> getTopics() {
            return topics;
        }

        /**
         * Reuses the given cursor and the current topic list, so rows from a saved list are
         * replayed without a request.
         */
        public void load(Reference<Context> context, Cursor cursor) throws CredentialsException {
            process(context, cursor);
        }

        @Override
        public void loadMore(Reference<Context> context, Cursor cursor) throws CredentialsException {

        }

        public void refresh(Reference<Context> context, Cursor cursor) throws CredentialsException {
            // Ignores the cursor passed in and starts from a new empty one; clearing topics forces
            // a fresh request. The new cursor reaches the adapter through the first loadCursor
            // post in process.
            cursor = new MatrixCursor(DataStoreDefinition.AttachmentProperties.projection);
            topics.clear();
            process(context, cursor);
        }

        private void process(final Reference<Context> context, final Cursor cursor) {
            Response.SocialScopeError error = null;
            Request req;
            Response response;

            if (Constant.DEBUG_MODE) {
                Log.d(TAG, "I should be loading data from the server now.");
            }

            if (context == null) {
                throw new NullPointerException("Context is null");
            }

            if (cursor == null) {
                throw new NullPointerException("Cursor is null");
            }

            // startRefresh is posted before the active check, so the indicator appears even when
            // the run stops at once. stopRefresh at the end is posted only if the listener is
            // still active.
            if (trigger != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        trigger.startRefresh();
                    }
                });
            }

            if (!isActive()) {
                return;
            }

            // Posting the cursor before the request binds it straight away, which shows an empty
            // list after refresh.
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.loadCursor(cursor);
                    }
                });
            }

            if (!isActive()) {
                return;
            }

            try {
                // The request runs only when no topics are held; otherwise the held list is turned
                // into rows as it is.
                if (topics == null || topics.isEmpty()) {
                    req = Request.get(context.get(),
                            RequestURI.TWITTER_TRENDS,
                            null, null, null, null);

                    response = req.execute(((CalbeVoApplication) context.get()
                            .getApplicationContext()).getConnection());

                    if (!isActive()) {
                        return;
                    }

                    error = response.getException();
                    if (error == null) {
                        topics = (ArrayList<AttachmentProperty>) response.getContent("com.calbevo.lib.web.request.trend_topics");
                    }
                }
            } catch (CredentialsException e) {
                // A credential failure becomes error 400 with the localized message, and any other
                // exception becomes -1 with its own message. Either way the toast below is shown
                // instead of rows.
                error = new Response.SocialScopeError(400,
                        context.get().getString(R.string.error_400));

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                error = new Response.SocialScopeError(-1, e.getMessage());
            }

            if (error == null) {
                int i, size;
                if (Constant.DEBUG_MODE) {
                    Log.d(TAG, "Metric cursor started with: " + cursor.getCount());
                }
                // Each row is posted on its own, so the list grows row by row. For example, 10
                // topics make 10 posts, each adding one row and re-binding, followed by the one
                // final loadCursor below.
                for (i = 0, size = topics.size(); i < size; i++) {

                    if (!isActive()) {
                        return;
                    }

                    AttachmentProperty r = topics.get(i);

                    try {
                        // the list reads the cursor on the UI thread: rows join it there, with the notice
                        final Object[] row = DataStoreDefinition.AttachmentProperties.getContentObjectValues(r);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((MatrixCursor) cursor).addRow(row);
                                if (callback != null) {
                                    callback.loadCursor(cursor);
                                }
                            }
                        });
                    } catch (Exception ie) {
                        // A topic that cannot be turned into a row is logged and skipped; the
                        // remaining topics are still added.
                        Log.e(TAG, "MatrixCursor item getContentObjectValues fail", ie);
                    }
                }

                if (Constant.DEBUG_MODE) {
                    Log.d(TAG, "Matric cursor now has: " + cursor.getCount());
                }
            } else if (isActive()) {
                // The context reference may already be cleared; no toast is shown then.
                final Context ctx = context.get();
                if (ctx != null) {
                    // Falls back to the general error text when the error carries no message.
                    final String message = !TextUtils.isEmpty(error.getMessage()) ? error.getMessageAsString() : ctx.getString(R.string.error_general);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            if (isActive()) {
                if (callback != null) {
                    // Because the handler runs posts in order, this final loadCursor and the
                    // stopRefresh below run after every queued addRow.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.loadCursor(cursor);
                        }
                    });
                }
            } else {
                return;
            }

            if (isActive() && trigger != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        trigger.stopRefresh();
                    }
                });
            }
        }

        /**
         * Implemented by the fragment. loadCursor is always invoked through the handler, never on
         * the thread that runs process.
         */
        public interface LoadingFinishCallback {
            void loadCursor(Cursor cursor);

            boolean isActive();
        }
    }
}
