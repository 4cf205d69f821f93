/*
 * Shows a contact's friends or similar list, fetched from the server page by page, in a list view
 * backed by an in-memory MatrixCursor. onCreate takes the contact and list type from the launching
 * Intent and calls setup only when a contact arrived; setup builds the cursor, the adapter with
 * its view binder, and hands the listener ops to the list view. ops.load builds the request
 * arguments and pulls pages through process until no next token is returned or the cursor reaches
 * the row limit. It posts the spinner calls and each new row to the UI thread through a shared
 * Handler. Tapping a row rebuilds a ContactRecord from the cursor and opens
 * NetworkProfileActivity.
 */
package com.calbevo.lib.activity.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.SSAdContainer;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.IOException;
import java.lang.ref.Reference;
import java.util.Iterator;
import java.util.Vector;

public class FriendsListActivity extends TrackedActivity {

	protected SSMatrixItemListView mListView;
	protected SimpleCursorAdapter adapter;
	protected boolean restoredFromBundle = false;
	/**
	 * Contact whose list is shown; set from the Intent extras in onCreate, and load throws while
	 * it is still null.
	 */
	protected ContactRecord contact = null;
	/**
	 * Sent to the server as the optional "type" argument; when empty, that argument is left out of
	 * the request.
	 */
	protected String list_type=null;

	public static final String TAG = FriendsListActivity.class.getSimpleName();
	/**
	 * Bound to the thread that builds the activity, the main thread, so every Runnable posted here
	 * from load or process runs where the cursor, adapter and refresh trigger may be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Created only when the layout has an ad_container view; each lifecycle callback forwards to
	 * it when present.
	 */
	protected SSAdContainer mAdContainer = null;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdContainer != null) {
			mAdContainer.destroy();
			// Cleared so any later callback skips the destroyed container.
			mAdContainer = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mAdContainer != null) mAdContainer.resume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (mAdContainer != null) mAdContainer.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mAdContainer != null) mAdContainer.stop();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mAdContainer != null) mAdContainer.pause();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backswipe_matrix_list_view);
		
		ViewGroup adHolder = (ViewGroup) findViewById(R.id.ad_container);
		if (adHolder != null) {
			if (mAdContainer == null) {
				mAdContainer = new SSAdContainer(this, adHolder);
			}
		}
		
		GestureOverlayView gestureLayer = ((GestureOverlayView) findViewById(R.id.gesture_overlay));
		mBackGestureListener = new BackGestureListener(this, gestureLayer);
		gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
		
		// The extras are read only when no contact is set yet, so a value assigned earlier is
		// kept.
		if (contact == null) {
			// read the contact and list type from the intent extras
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				contact = (ContactRecord) extras.getSerializable(KEY_CONTACT);
				list_type=extras.getString(KEY_LIST_TYPE);
			}
		}

		// Without a contact, setup is skipped and the list view gets no adapter, data source or
		// click handling.
		if (contact != null) {
			setup();
		}

	}
	/**
	 * Extra keys callers use to pass the list type string and the Serializable ContactRecord.
	 */
	public static final String KEY_LIST_TYPE="FriendsListActivity.KEY_LIST_TYPE";
	public static final String KEY_CONTACT = "FriendsListActivity.KEY_CONTACT";
	public static final String KEY_ADD_AND_TO_WHERE = "com.calbevo.lib.activity.contacts.contactslistactivity.addandtowhere";
	
	/**
	 * Pull to refresh is turned off both by the flag and by the setter, which matches ops.refresh
	 * and ops.loadMore doing nothing; rows come only from ops.load.
	 */
	protected void setup() {
		mListView = (SSMatrixItemListView) findViewById(android.R.id.list);
		mListView.disablePullToRefresh = true;
		mListView.setPullToRefreshEnabled(false);
		MatrixCursor cursor = new MatrixCursor(
				DataStoreDefinition.ContactPersons.matrix_projection);
		startManagingCursor(cursor);
		String[] from = new String[] {"name",
				"username", "display_pic" };

		int[] to = new int[] { R.id.name, R.id.description, R.id.contact_photo };
		// Index of the username column, kept so the binder can recognise the description view by
		// column.
		int CACHED_INDEX_DESCRIPTION=cursor.getColumnIndex("username");

		adapter = new SimpleCursorAdapter(this, R.layout.contact_item, cursor,
				from, to, 0);
		// Returns true for the columns it binds itself, the photo and the username, and false for
		// the rest so SimpleCursorAdapter binds name as plain text.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				boolean result = false;
				if (view instanceof URLImageView) {
					final URLImageView photo = ((URLImageView) view);
					final String picUrl = cursor.getString(columnIndex);
					// An empty URL resets the image, so a reused row view does not keep another
					// contact's photo.
					if (!TextUtils.isEmpty(picUrl)) {
						String built_url = (String) Utilities.buildImageDownloadUri(
								picUrl, Utilities.ResizeType.profile);
						UrlImageViewHelper.setUrlDrawable(photo, built_url,
								1);
					} else {
						photo.resetImage();
					}
					result = true;
				}else if(columnIndex==CACHED_INDEX_DESCRIPTION){
					String desc=cursor.getString(columnIndex);
					// An empty username hides the description view, leaving only the name in the
					// row.
					if(!TextUtils.isEmpty(desc)){
						view.setVisibility(View.VISIBLE);
						((TextView)view).setText(desc);
					}else{
						view.setVisibility(View.GONE);
					}
					result=true;
				}
				return result;
			}
		});

		mListView.init(this, ops, adapter);

		// Rebuilds the contact from the clicked row's columns by name; sa_act fills source_account
		// and graph_id fills _cookie.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				try {
					Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
					if(cursor!=null){
						int network = cursor.getColumnIndex("network");
						int sa_uid = cursor.getColumnIndex("sa_act");
						int graph_id = cursor.getColumnIndex("graph_id");
						int uid = cursor.getColumnIndex("uid");
						int name = cursor.getColumnIndex("name");
						int username = cursor.getColumnIndex("username");
						int photo = cursor.getColumnIndex("display_pic");
						ContactRecord contact=new ContactRecord();
						// The network column is read as an int and narrowed to the byte field.
						contact._network=(byte)cursor.getInt(network);
						contact.source_account=cursor.getString(sa_uid);
						contact._cookie=cursor.getString(graph_id);
						contact.uid=cursor.getString(uid);
						contact.fullname=cursor.getString(name);
						contact.username=cursor.getString(username);
						contact.profileimage=cursor.getString(photo);
						Intent intent = new Intent(FriendsListActivity.this,
								NetworkProfileActivity.class);

						// The record travels as a Serializable extra under this key.
						intent.putExtra("com.scope.network.profile.contact",contact);
						FriendsListActivity.this.startActivity(intent);
					}
				} catch (Exception e) {
				}

			}
		});
	}

	private BackGestureListener mBackGestureListener = null;
	/**
	 * Paging goes on only while the cursor holds fewer than this many rows; the count is checked
	 * before each follow-up page.
	 */
	private int limit = 1000;
	
	
	
	public enum list_types
	{
		followers,
		friends,
		whos_here,
		mutual
	}
	
	/**
	 * Comma-separated ContactRecord record keys, built once at class load and sent as the fields
	 * argument when the contact has no _ss_id.
	 */
	private static String fields;
	static {
		StringBuffer sb=new StringBuffer();
		sb.append(ContactRecord.record_keys.id);
		sb.append(",");
		sb.append(ContactRecord.record_keys.uid);
		sb.append(",");
		sb.append(ContactRecord.record_keys.net);
		sb.append(",");
		sb.append(ContactRecord.record_keys.sa);
		sb.append(",");
		sb.append(ContactRecord.record_keys.ac);
		sb.append(",");
		sb.append(ContactRecord.record_keys.nm);
		sb.append(",");
		sb.append(ContactRecord.record_keys.un);
		sb.append(",");
		sb.append(ContactRecord.record_keys.pic);
		sb.append(",");
		sb.append(ContactRecord.record_keys.pic_th);
		fields=sb.toString();		
	}
	/**
	 * Keeps the paging state: active gates each step so setActive(false) stops work between
	 * requests and between rows, and next_token carries the server's paging token from one process
	 * call to the next.
	 */
	private SSMatrixItemListView.MatrixOperationListener ops = new SSMatrixItemListView.MatrixOperationListener() {
		private boolean active = true;
		private Response.SocialScopeError error;
		CalbeVoApplication ss = null;
		private SSMatrixItemListView.MatrixRefreshTrigger trigger = null;
		private String next_token = null;
		private String prev_token = null;

		@Override
		public void setRefreshTrigger(SSMatrixItemListView.MatrixRefreshTrigger _trigger) {
			trigger = _trigger;
		}

		@Override
		public void setActive(boolean _active) {
			active = _active;
		}

		public boolean isActive() {
			return active;
		}

		@Override
		public void refresh(final Reference<Context> context, Cursor cursor)
				throws CredentialsException {
			// do nothing
		}

		@Override
		public void loadMore(final Reference<Context> context, Cursor cursor)
				throws CredentialsException {
			// do nothing
		}

		@Override
		public void load(final Reference<Context> context, Cursor cursor)
				throws CredentialsException {
			// All three checks run before any state changes or requests, failing fast with a
			// NullPointerException.
			if (context == null)
				throw new NullPointerException("Context is null");
			if (cursor == null)
				throw new NullPointerException("Cursor is null");
			if (contact == null)
				throw new NullPointerException(
						"Contact have no account associated with it.");
			if (isActive()) {
				if (trigger != null) {
					// startRefresh touches the view, so it is posted to the UI thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							trigger.startRefresh();
						}
					});
				}
				// active is read again because it can change while the spinner call is being
				// posted.
				if (isActive()) {
					// The application supplies the connection that process uses; context.get() is
					// read here, so the referenced Context must still be held.
					ss = (CalbeVoApplication) context.get()
							.getApplicationContext();
					Arg[] content;
					// Two argument shapes: with an _ss_id, only ss_id is sent, plus type when set,
					// giving 1 or 2 args; otherwise network, source, fields and uid are sent, with
					// empty strings for a missing source or uid, plus type, giving 4 or 5. Each
					// array is sized to hold exactly the args filled in.
					if (!TextUtils.isEmpty(contact._ss_id)) {
						final String value = list_type;
						int i=0;
						content = new Arg[TextUtils.isEmpty(value) ? 1 : 2];
						content[i++] = new Arg("ss_id", contact._ss_id);
						if (!TextUtils.isEmpty(value)) {
							content[i++] = new Arg("type", value);
						}
					} else {
						int i=0;
						content = new Arg[TextUtils.isEmpty(list_type) ? 4 : 5];
						content[i++] = new Arg("network", String.valueOf(contact._network));
						content[i++] = new Arg("source", TextUtils.isEmpty(contact.source_account) ? "" : contact.source_account);
						content[i++] = new Arg("fields", fields);
						content[i++] = new Arg("uid", TextUtils.isEmpty(contact.uid) ? "" : contact.uid);
						if (!TextUtils.isEmpty(list_type)) {
							content[i++] = new Arg("type", String.valueOf(list_type));
						}
					}
					try {
						if (!isActive())return;
						process(content, cursor);
						if (!isActive())return;
						// Follow-up pages send only the iterator token, and next_token is cleared
						// before each request, so a response without a token or with an error ends
						// the loop; tokens A, then B, then none give three requests in all.
						while (!TextUtils.isEmpty(this.next_token)&& cursor.getCount() < limit) {
							if (!isActive())return;
							content = new Arg[1];
							content[0] = new Arg("iterator", next_token);
							this.next_token = null;
							process(content, cursor);
						}
					} catch (Exception ie) {
						Log.e(TAG, "prcess error:", ie);
					}
					if (isActive()) {
						if (trigger != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									trigger.stopRefresh();
								}
							});
						}
					}

				}
			}
		}

		// Runs one FRIENDS GET request with the given args over the connection of ss, which load
		// must have set first. It stores the error and both paging tokens, then turns each
		// returned ContactRecord into a cursor row.
		private void process(final Arg[] content, final Cursor cursor) throws CredentialsException, IOException {
			if (isActive()) {
				Request req = Request.get(FriendsListActivity.this,RequestURI.FRIENDS, content, null, null, null);
				Response response = req.execute(ss.getConnection());
				if (isActive()) {
					// With an error, the tokens keep their cleared values and no rows are added.
					this.error = response.getException();
					if (error == null) {
						this.next_token = (String) response.getContent("com.calbevo.lib.web.request.KEY_NEXT_TOKEN");
						this.prev_token = (String) response.getContent("com.calbevo.lib.web.request.KEY_PREV_TOKEN");
						if (isActive()) {
							if (response.getContent("com.calbevo.lib.web.request.KEY_USER_CONTACTS") != null) {
								Vector<ContactRecord> friends = ((Vector<ContactRecord>) response.getContent("com.calbevo.lib.web.request.KEY_USER_CONTACTS"));
								Log.d(TAG, "friendlist_count: "+ friends.size());
								Iterator<ContactRecord> itr = friends.iterator();
								while (itr.hasNext() && isActive()) {
									ContactRecord rec = itr.next();
									try {
										// A record that converts to null is skipped, and one that
										// throws is only logged, so a bad record does not stop the
										// rest of the page.
										Object[] contentVal = DataStoreDefinition.ContactPersons.getFriendsContentValues(rec);
										if (contentVal != null) {
											// the list reads the cursor on the UI thread: rows join it there, with the notice
											final Object[] row = contentVal;
											handler.post(new Runnable() {
												public void run() {
													((MatrixCursor) cursor).addRow(row);
													adapter.notifyDataSetChanged();
												}
											});
										}
									} catch (Exception e) {
										Log.d(TAG, "contact: "+ rec.fullname + "-" + rec.username+ "--" + e.toString());
									}

								}
							}
						}

					}

				}

			}
		}
	};
}
