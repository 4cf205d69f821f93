/*
 * Shows the cached update items of one network stream and refreshes them from the server. The
 * stream comes from the fragment arguments or saved state under KEY_STREAM_INSTANCE.
 * setNetworkStreamInstance turns its identifier into a where clause, which both the CursorLoader
 * and the LocalMatrixListener use to limit WhatsNewItems rows to this stream. On load or refresh
 * the listener either reuses rows inserted in the last three minutes, or wipes them, posts a
 * STREAM_UPDATES request, bulk-inserts the reply and has loadCallback requery on the UI thread.
 * The header also has a subscribe or unsubscribe button that reflects whether the user's profile
 * holds this stream.
 */
package com.calbevo.lib.activity.account;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.lib.activity.detail.DetailViewActivity;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.fragments.PullToRefreshListFragment;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.util.Arrays;
import java.util.List;

/**
 * Loader callbacks fill the list from WhatsNewItems, newest first, while the list view drives
 * network refreshes through the LocalMatrixListener built in onCreateView.
 */
public class StreamUpdatesFragment extends PullToRefreshListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = StreamUpdatesFragment.class.getSimpleName();

	private static final boolean verbose_log = false;

	/**
	 * Bundle key for both the fragment arguments and the saved instance state; each holds a
	 * serializable NetworkStreamInstance.
	 */
	public static final String KEY_STREAM_INSTANCE = "com.calbevo.lib.frag.stream.stream";

	protected SSMatrixItemListView mListView;

	/**
	 * Selection of the form reference='<where_id>' that limits WhatsNewItems rows to this stream;
	 * it stays null until a stream with a network stream is set.
	 */
	protected String where = null;
	/**
	 * Reference value derived from the stream identifier's hash; process passes it to
	 * getContentValues for every row it inserts.
	 */
	protected String where_id = null;
	
	protected NetworkStreamInstance mStream = null;
	/**
	 * -1 means no icon, and setupHeader then leaves the nav icon alone.
	 */
	protected int header_icon = -1;
	
	private BackGestureListener mBackGestureListener = null;
	
	/**
	 * Application cached in onAttach for its connection; set to null when attached with no
	 * activity.
	 */
	private CalbeVoApplication ss = null;
	
	/**
	 * Kept so subscription callbacks, which complete later, can redraw the header.
	 */
	protected View mRootView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over arguments, so a recreated fragment keeps the stream it
		// last showed. This must run before onCreateView and onActivityCreated, which read where
		// and where_id.
		if(savedInstanceState != null){
			this.mStream = (NetworkStreamInstance)savedInstanceState.getSerializable(KEY_STREAM_INSTANCE);
			setNetworkStreamInstance(mStream);
		}else{
			final Bundle args = getArguments();
			if(args != null){
				this.mStream = (NetworkStreamInstance)args.getSerializable(KEY_STREAM_INSTANCE);
				setNetworkStreamInstance(mStream);
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity != null){
			ss = ((CalbeVoApplication)activity.getApplicationContext());
		}else{
			ss = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mStream != null){
			// Written under the same key onCreate reads back from saved state.
			outState.putSerializable(KEY_STREAM_INSTANCE, mStream);
		}
	}

	public void setHeaderIcon(final int resource) {
		this.header_icon = resource;
	}

	/**
	 * A null stream is ignored and the current one kept. Example: an identifier whose hashCode is
	 * 12345 gives where_id = getWhereReference("12345"), and where becomes reference='<where_id>'.
	 * Calling this after onCreateView does not reach the listener, which copied where and where_id
	 * when it was built.
	 */
	public void setNetworkStreamInstance(final NetworkStreamInstance stream){
		if(stream != null){
			mStream = stream;
			final StringBuffer sb = new StringBuffer();
			if(this.mStream != null && mStream.getNetworkStream() != null){
				sb.append(mStream.getStringIdentifier());

				if(!TextUtils.isEmpty(sb)){
					// The decimal text of the identifier's String hashCode, not the identifier
					// itself, is what becomes the reference.
					where_id = DataStoreDefinition.WhatsNewItems.getWhereReference(String.valueOf(sb.toString().hashCode()));
					sb.setLength(0);
					sb.append("reference");
					sb.append('=');
					sb.append('\'');
					sb.append(where_id);
					sb.append('\'');
					where = sb.toString();
				}
			}
		}
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final LoaderManager lm = getLoaderManager();
		// Loader id 0; onCreateLoader reads where at this point, so the stream must already be
		// set.
		lm.initLoader(0, null, this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.stream_updates_list_view, null);
		mRootView = root;
		// Tells the listener whether the view is being rebuilt from saved state.
		boolean fromsave = false;
		if(savedInstanceState != null ){
			fromsave = true;
		}
		final GestureOverlayView gestureLayer = (GestureOverlayView)root.findViewById(R.id.gesture_overlay_fragment);
		if(gestureLayer != null){
			mBackGestureListener = new BackGestureListener(getActivity(), gestureLayer);
			gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
		}
		setupHeader(root);
		mListView = (SSMatrixItemListView)root.findViewById(android.R.id.list);
		// Pull-to-refresh stays off, and refreshing stays disabled until onLoadFinished delivers
		// the first cursor.
		mListView.disablePullToRefresh = true;
		mListView.setPullToRefreshEnabled(false);
		mListView.setRefreshEnabled(false);
		// The Handler is created here on the UI thread, so everything the listener posts through
		// it, loadCallback included, runs on that thread. where and where_id are copied at this
		// moment.
		mListView.init(getActivity(), new LocalMatrixListener(new Handler(), loadCallback, mStream, where_id, where, fromsave));
		mListView.setVisibility(View.VISIBLE);
		return root;
	}
	
	/**
	 * Runs only with a connection that has credentials. The stream is removed from the stored
	 * profile before the server call, whatever its outcome, and the server is asked only if the
	 * profile actually held the stream; on success the callback redraws the header.
	 */
	public void unsubscribeStream(final int type, final String value){
		if((ss != null) && (ss.getConnection() != null) 
				&& ss.getConnection().hasCredentials() ){
			final UserProfile p = SocialScopePreferences.getInstance().getUserProfile();
			UpdateFunctionsUtilities.UpdateFunctionsCallback callback = null;
			if(p != null){
				final NetworkStreamInstance c = p.removeStream(type, value);
				try{
					SocialScopePreferences.getInstance().updateUserProfile(p);
				}catch(Exception e1){
					// A failed profile save is ignored and the server call still goes ahead.
					;
				}
				if(c != null){
					// execute() counts as success without informing the user, and the two-argument
					// form forwards with inform_user true; only the result decides whether the
					// header is redrawn.
					callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback(){
						@Override
						public void execute() {
							execute(true, null, false);
						}

						@Override
						public void execute(Boolean result,
								Response.SocialScopeError error) {
							execute(result, error, true);
						}

						@Override
						public void execute(Boolean result,
								Response.SocialScopeError error, boolean inform_user) {
							if(result){
								setupHeader(mRootView);
							}
						}
					};
					UpdateFunctionsUtilities.unsubscribeStream(getActivity(), type, value, callback);
				}
			}
		}
	}
	
	/**
	 * Unlike unsubscribeStream, the profile gains the stream only after the server reports
	 * success; then it is saved and the header redrawn.
	 */
	public void subscribeStream(final int type, final String value){
		if((ss.getConnection() != null) && ss.getConnection().hasCredentials() ){
			final UserProfile p = SocialScopePreferences.getInstance().getUserProfile();
			if(p != null){
				UpdateFunctionsUtilities.UpdateFunctionsCallback c = new UpdateFunctionsUtilities.UpdateFunctionsCallback(){
					@Override
					public void execute() {
						execute(true, null, false);
					}

					@Override
					public void execute(Boolean result,
							Response.SocialScopeError error) {
						execute(result, error, true);
					}

					@Override
					public void execute(Boolean result,
							Response.SocialScopeError error, boolean inform_user) {
						if(result){
							// A new instance built from type and value, not mStream itself, is
							// stored in the profile.
							final NetworkStreamInstance ii = new NetworkStreamInstance(type, value);
							p.addStream(ii);
							try{
								SocialScopePreferences.getInstance().updateUserProfile(p);
							}catch(Exception e1){
								;
							}
							setupHeader(mRootView);
						}
					}
				};
				UpdateFunctionsUtilities.subscribeStream(getActivity(), type, value, c);
			}
		}
	}
	
	/**
	 * Can be called any number of times: each call re-reads the profile and replaces the button
	 * text and click listener.
	 */
	private void setupHeader(final View root){
		if(root != null){
			final View nav_arrow = root.findViewById(R.id.ss_nav_arrow);
			if(nav_arrow != null){
				nav_arrow.setVisibility(View.VISIBLE);
			}
			final ImageView nav_icon = (ImageView)root.findViewById(R.id.ss_nav_icon);
			// With header_icon still -1 the nav icon is left hidden or unchanged.
			if((nav_icon != null ) && (header_icon != -1)){
				nav_icon.setVisibility(View.VISIBLE);
				nav_icon.setImageResource(header_icon);
				nav_icon.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}
			
			if(mStream != null){
				//reveal
				final Button subscription = (Button)root.findViewById(R.id.subscription);
				if(subscription != null){
					subscription.setVisibility(View.VISIBLE);
					final UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
					// Subscription state is found by looking up mStream's string identifier in the
					// profile, not its type and value.
					final NetworkStreamInstance master_instance = (profile != null) ? profile.getStream(mStream.getStringIdentifier()) : null;
					final View rootView = root;
					if(master_instance == null){
						subscription.setText(R.string.btn_stream_subscribe);
						subscription.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								subscribeStream(mStream.getStreamId(), mStream.getValue());
								// Redraws at once from the profile: after unsubscribe the local
								// removal has already happened, so the button flips to subscribe;
								// after subscribe it still reads subscribe until the success
								// callback redraws it.
								setupHeader(rootView);
							}
						});
					}else{
						subscription.setText(R.string.btn_stream_unsubscribe);
						subscription.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								unsubscribeStream(mStream.getStreamId(), mStream.getValue());
								setupHeader(rootView);
							}
						});
					}
				}
			}
		}
	}

	public void onBackPressed() {
		getActivity().finish();
		// Calling overridePendingTransition right after finish applies these animations to the
		// exit.
		getActivity().overridePendingTransition(R.anim.grow, R.anim.slide_out_bottom);
	}

	@Override
	public ListAdapter getListAdapter() {
		// Depends on onCreateView having run; mListView is null before that.
		return mListView.getAdapter();
	}

	@Override
	public SSMatrixItemListView getRefreshListView() {
		return mListView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mListView != null && mListView.getRefreshListener() != null){
			try{
				// Failures while unregistering are ignored so destruction completes.
				mListView.getRefreshListener().unregister();
			}catch(Exception e){
				;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(mListView != null){
			try{
				mListView.onDestroyView();
			}catch(Exception e){
				;
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Same selection and newest-first order as loadCallback, so both paths show the same rows.
		return new CursorLoader(getActivity(), DataStoreDefinition.WhatsNewItems.CONTENT_URI, DataStoreDefinition.WhatsNewItems.projection, this.where, null, "created DESC");
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader,final Cursor data) {
		if(mListView != null){
			// The first delivered cursor enables refreshing, which onCreateView turned off.
			mListView.setRefreshEnabled(true);
			final SimpleCursorAdapter lAdapter = ((SimpleCursorAdapter)mListView.getAdapter());
			// swapCursor does not close the previous cursor; the loader manages the cursors it
			// delivers.
			lAdapter.swapCursor(data);
			if(data != null){
				// Watching CONTENT_URI lets the notifyChange calls in process make the loader
				// reload.
				data.setNotificationUri(getActivity().getContentResolver(),DataStoreDefinition.WhatsNewItems.CONTENT_URI);
			}
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		if(mListView != null){
			final SimpleCursorAdapter lAdapter = ((SimpleCursorAdapter)mListView.getAdapter());
			if(lAdapter != null){
				// Drops the cursor the loader is about to release so the adapter stops reading it.
				lAdapter.swapCursor(null);
			}
		}
	}
	
	@Override
	public void onListItemClick(final ListView parent, final View view, final int position, final long id) {
		try{
			// The adapter's item at a position is its cursor moved to that row.
			final Cursor cursor = (Cursor)mListView.getItemAtPosition(position);
			if(cursor != null){
				final UpdateRecord rec = DataStoreDefinition.WhatsNewItems.getUpdateRecord(cursor);
				if(rec != null){
					final Intent intent  = new Intent(getActivity(), DetailViewActivity.class);
					intent.putExtra("com.socialscope.detail.record", rec);
					startActivity(intent);
				}else{
					Log.w(TAG, "Record is null");
				}
			}
		}catch(final Exception ie){
			Log.e(TAG, "invite activity onclick", ie);
		}
	}
	
	/**
	 * Cursor last queried by loadCallback; it is closed when replaced because no loader manages
	 * it.
	 */
	private Cursor mQueriedCursor = null;

	/**
	 * Runs on the UI thread through the listener's Handler and queries directly instead of
	 * restarting the loader; its isActive always reports true.
	 */
	private LocalMatrixListener.LoadingFinishCallback loadCallback = new LocalMatrixListener.LoadingFinishCallback(){
		@Override
		public void loadCursor() {
			if(getActivity() != null){
				final Cursor cursor = getActivity().getContentResolver().query(DataStoreDefinition.WhatsNewItems.CONTENT_URI, DataStoreDefinition.WhatsNewItems.projection, where, null, "created DESC");
				final SimpleCursorAdapter lAdapter = ((SimpleCursorAdapter)mListView.getAdapter());
				lAdapter.swapCursor(cursor);
				// Example: the first call stores cursor A; the next swaps in B and then closes A.
				// If the same cursor came back it is not closed.
				if(mQueriedCursor != null && mQueriedCursor != cursor){
					mQueriedCursor.close();
				}
				mQueriedCursor = cursor;
				if(cursor != null){
					cursor.setNotificationUri(getActivity().getContentResolver(),DataStoreDefinition.WhatsNewItems.CONTENT_URI);
				}
			}		
		}

		@Override
		public boolean isActive() {
			return true;
		}
	};

	/**
	 * Decides on each load or refresh whether to reuse or refetch this stream's rows. It holds
	 * copies of the fragment's stream, where and where_id, and does all UI work through the
	 * Handler.
	 */
	protected static class LocalMatrixListener implements SSMatrixItemListView.MatrixOperationListener{

		public interface LoadingFinishCallback{
			public void loadCursor();
			public boolean isActive();
		}

		/**
		 * 180000 ms, three minutes: rows younger than this count as fresh.
		 */
		protected final static long mMaxStaleMilliseconds = 3 * 60 * 1000;
		private boolean processing = false;
		private SSMatrixItemListView.MatrixRefreshTrigger trigger  = null;
		private Handler h = null;
		private boolean fromSaveState = false;
		private String where = null;
		private String where_id = null;
		/**
		 * Cleared by the list view through setActive; process checks it between steps and returns
		 * as soon as it is false, with no later step run.
		 */
		private boolean active = true;
		protected NetworkStreamInstance mStream = null;
		private LoadingFinishCallback callback;

		public LocalMatrixListener(final Handler _h, final LoadingFinishCallback _callback, final NetworkStreamInstance _stream, final String _where_id,final String _where, final boolean _fromsave){
			this.h = _h;
			this.fromSaveState = _fromsave;
			this.callback = _callback;
			this.where = _where;
			this.where_id = _where_id;
			this.mStream = _stream;
		}

		@Override
		public void setRefreshTrigger(SSMatrixItemListView.MatrixRefreshTrigger _trigger) {
			this.trigger = _trigger;
		}

		@Override
		public void setActive(boolean _active) {
			this.active = _active;
		}

		public boolean isActive(){
			return this.active;
		}
		
		@Override
		public void load(Reference<Context> context, Cursor cursor) throws CredentialsException {
			process(context);
			this.fromSaveState = false;
		}

		@Override
		public void loadMore(Reference<Context> context, Cursor cursor) throws CredentialsException {
			// No paging: a single request fetches up to 90 items.
			return;
		}
		
		@Override
		public void refresh(Reference<Context> context, Cursor cursor) throws CredentialsException {
			process(context);
		}

		private void process(final Reference<Context> context){
			if(context == null){
				throw new NullPointerException("Context is null");
			}
			// Does nothing for an inactive listener or a stream with no network stream.
			if(	(isActive())&&
				(mStream != null) && (mStream.getNetworkStream() != null)){
				if(Constant.DEBUG_MODE){
					Log.d(TAG, "not querying: " + this.processing + "|" + this.fromSaveState);
				}
				this.fromSaveState = false;

				if(isActive()){
					final Cursor c = context.get().getContentResolver().query(DataStoreDefinition.WhatsNewItems.CONTENT_URI, DataStoreDefinition.WhatsNewItems.projection, this.where, null, null);
					if(c != null && c.getCount() > 0){
						final int count = c.getCount();

						boolean useexisting = false;
						try{
							c.moveToFirst();
							// Only the first row's inserted time is checked, and this query has no
							// sort order, so which row that is depends on the provider.
							final int insertedIndex = c.getColumnIndex("inserted");
							if(insertedIndex != -1){
								try{
									final long inserted = c.getLong(insertedIndex);
									final long now = System.currentTimeMillis();
									// Example: inserted 1,000,000 and now 1,150,000 give 1,180,000
									// >= now, so rows are reused; at now 1,200,000 they are stale.
									// A missing column or unreadable value leaves useexisting
									// false and forces a refetch.
									final long inserted_plus = (inserted + mMaxStaleMilliseconds);
									if(inserted_plus >= now){
										useexisting = true;
									}
								}catch(final Exception ee){
									;
								}
							}
							c.close();
						}catch(final Exception e){
							;
						}

						if(useexisting){
							if(this.callback != null){
								// Fresh rows: only requery on the UI thread and return, with no
								// indicator, wipe or request.
								h.post(new Runnable(){
									public void run() {
										callback.loadCursor();
									}
								});
							}
							return;
						}
					}else if(c != null){
						try{
							c.close();
						}catch(final Exception e){
							;
						}
					}

					if(isActive()){
						this.fromSaveState = false;
						this.processing = true;
						if(this.trigger != null){
							// Starts the refresh indicator on the UI thread before the slow work.
							h.post(new Runnable(){
								@Override
								public void run() {
									trigger.startRefresh();
								}
							});
						}

						if(isActive()){
							// wipe
							context.get().getContentResolver().delete(DataStoreDefinition.WhatsNewItems.CONTENT_URI, this.where, null);
							context.get().getContentResolver().notifyChange(DataStoreDefinition.WhatsNewItems.CONTENT_URI, null);
						
							if(isActive()){
								String message = null;
								try{
									// reload

									Arg[] content = new Arg[]{
											new Arg("client", "Android"),
											new Arg("count", "90"),
											new Arg("network", String.valueOf(this.mStream.getNetworkStream().getNetworkId())),
											new Arg("stream_id", String.valueOf(this.mStream.getStreamId())),
											new Arg("value", this.mStream.getValue())
											
									};

									if(!isActive()){
										return;
									}
									
									final Request req = Request.post(context.get(), RequestURI.STREAM_UPDATES, content, null, null, null, null);
									final Response response = req.execute(((CalbeVoApplication)context.get().getApplicationContext()).getConnection());

									if(!isActive()){
										return;
									}									
									
									// A server error is only logged; message stays null so no
									// toast appears, but the requery and stopLoading still follow.
									final Response.SocialScopeError error = response.getException();
									if(error != null){
										Log.d(TAG, "error: " + error.getCode() + "|" + error.getMessage());										
									}else{
										if(response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD") != null){

											@SuppressWarnings("unchecked")
											final List<UpdateRecord> l = (List<UpdateRecord>)response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
											// values is sized to the whole list, but index counts
											// only items that converted. Example: 90 items with 2
											// failing give index 88, and copyOf passes 88 non-null
											// entries.
											final ContentValues[] values = new ContentValues[l.size()];
											int index = 0;
											for(UpdateRecord item : l){
												
												if(!isActive()){
													return;
												}

												try{
													final ContentValues iValue = DataStoreDefinition.WhatsNewItems.getContentValues(item, where_id);
													
													if(iValue.containsKey("attch1_img")){
														final String iImage = iValue.getAsString("attch1_img");
														if( (iImage != null) && (!TextUtils.isEmpty(iImage)) ){
															// Images are prefetched only while fewer than 150
															// are queued, at the resized stream-size URI.
															if((UrlImageViewHelper.numQueuedPrefetches() < 150)){
																final String builtImage = (String) Utilities.buildImageDownloadUri(iImage, Utilities.ResizeType.stream);
																UrlImageViewHelper.loadUrlDrawable(builtImage, 2);
															}
														}
													}
													values[index++] = iValue;
												}catch(final Exception e){
													Log.e(TAG, "whatnew error", e);
												}
												
											}
											
											if(!isActive()){
												return;
											}
											
											try{
												// When the payload is empty nothing is inserted. This
												// stream's rows were already wiped, so the list ends up
												// empty.
												if(index > 0){
													context.get().getContentResolver().bulkInsert(DataStoreDefinition.WhatsNewItems.CONTENT_URI, Arrays.copyOf(values, index));
													context.get().getContentResolver().notifyChange(DataStoreDefinition.WhatsNewItems.CONTENT_URI, null);
												}
											}catch(Exception e){
												// A failed insert, like any exception from the
												// request, leads to a general error toast.
												message = context.get().getString(R.string.error_general);
											}
										}
									}
									// end updates

								}catch(Exception e){
									message = context.get().getString(R.string.error_general);
								}
								
								// Posted in order on the same Handler, so the UI thread shows the
								// toast, then requeries, then stops the indicator.
								if(isActive()){
									if(!TextUtils.isEmpty(message)){
										// notify
										final String message_text = message;
										h.post(new Runnable(){
											@Override
											public void run() {
												final Toast toast = Toast.makeText(context.get(), message_text, Toast.LENGTH_LONG);
												toast.show();
											}
										});
									}
									if(isActive()){
										if(this.callback != null){
											h.post(new Runnable(){
												public void run() {
													callback.loadCursor();
												}
											});
										}
										if(isActive()){
											stopLoading();
										}
									}
								}
							}
						}
					}	
				}
			}
		}

		protected void stopLoading(){
			// processing is cleared at once; the indicator is stopped on the UI thread.
			this.processing = false;
			if(this.trigger != null){
				h.post(new Runnable(){
					@Override
					public void run() {
						trigger.stopRefresh();
					}
				});
			}
		}

	}

}
