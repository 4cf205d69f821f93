/*
 * Shows the user's mutes as a sectioned list and lets the user remove one. onCreate builds an
 * empty MatrixCursor, a SimpleCursorAdapter over it and a MatrixOperationListener, and hands all
 * three to SSMatrixItemListView.init. The listener's load posts a GET_MUTES request. On success it
 * passes the returned mutes to the UI thread, where they are split into four groups and written
 * into the cursor, each group under a header row with a negative id. Every mute is also kept in
 * mute_objects by id. Tapping a mute row looks it up there, asks for confirmation, deletes it
 * through UpdateFunctionsUtilities and then finishes the activity.
 */
package com.calbevo.lib.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.util.DateAgoStringCalculator;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.MuteVO;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MuteManagerActivity 

	extends TrackedActivity
	
{
	private static final String TAG = MuteManagerActivity.class.getSimpleName();
	private static final boolean verbose_log = false;
	
	/**
	 * Paired by index: "_id" and "name" both bind to R.id.name and "description" to
	 * R.id.description. SimpleCursorAdapter binds in array order, so the name text is what remains
	 * in R.id.name. The "_id" column is also what the adapter reports as the row id in
	 * onItemClick.
	 */
	static final String [] columns = {"_id", "name", "description"};
	static final int [] to = {R.id.name, R.id.name, R.id.description};
	/**
	 * Created empty in onCreate and filled later by processResponse; the activity owns it and
	 * closes it in onDestroy.
	 */
	private MatrixCursor mCursor = null;
	
	/**
	 * Maps a mute id string to its MuteVO so the click listener can find the mute behind a row; a
	 * repeated id replaces the earlier entry.
	 */
	Hashtable <String,MuteVO> mute_objects = new Hashtable <String,MuteVO>();
	EditText search_field = null;
	
	@Override protected void onDestroy(){
		if (mCursor != null){
			mCursor.close();
			mCursor = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set my content view
		setContentView(R.layout.mute_list_view);
	
		// show the navigation arrow
		View nav_arrow = findViewById(R.id.ss_nav_arrow);
		if (nav_arrow != null)
			nav_arrow.setVisibility(View.VISIBLE);
		
		// show the navigation icon
		final ImageView nav_icon = (ImageView) findViewById(R.id.ss_nav_icon);
		if (nav_icon != null){
			nav_icon.setVisibility(View.VISIBLE);
			nav_icon.setImageResource(R.drawable.ic_actionbar_mutes);
			nav_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MuteManagerActivity.this.onBackPressed();
				}
			});
		}
		
		// handle the extras from this intent
		handleIntent(getIntent());
		
		final SSMatrixItemListView.MatrixOperationListener ops = new SSMatrixItemListView.MatrixOperationListener() {
			
			private SSMatrixItemListView.MatrixRefreshTrigger trigger = null;
			// Checked between steps of load, after the request in process, and before each item in
			// processResponse, so setActive(false) stops the work at the next check.
			private boolean active = true;

			@Override
			public void setRefreshTrigger(SSMatrixItemListView.MatrixRefreshTrigger _trigger) {
				this.trigger = _trigger;
			}

			@Override
			public void setActive(boolean _active) {
				this.active = _active;;
			}
			
			public boolean isActive(){
				return this.active;
			}
			
			@Override
			public void load(Reference<Context> context, Cursor cursor) throws CredentialsException {
				if (Constant.DEBUG_MODE){
					Log.d(TAG, "I should be loading data from the server now.");
				}
		
				if (context == null){
					throw new NullPointerException("Context is null");
				}
				
				if (cursor == null){
					throw new NullPointerException("Cursor is null");
				}
				
				// With a trigger set, the list shows its refresh state from startRefresh until
				// process returns; stopRefresh is only called if the listener is still active.
				if (isActive()){
					
					if (trigger != null){
						trigger.startRefresh();
					} 
					
					if (isActive()){
						
						process(context, cursor);
						
						if (trigger != null){
							trigger.stopRefresh();
						} 
					}
				
				}
			}

			@Override public void loadMore(Reference<Context> context, Cursor cursor) throws CredentialsException {}
			@Override public void refresh(Reference<Context> context, Cursor cursor) throws CredentialsException {}
			
			// Runs the request synchronously on the calling thread. An error response is only
			// logged in debug mode and leaves the cursor untouched.
			private void process(Reference<Context> context, Cursor cursor) throws CredentialsException{
			
				Request req = Request.post(
						context.get(), 
						RequestURI.GET_MUTES, 
						null, 
						null, 
						null, 
						null, 
						null
				);
				
				// The request runs synchronously. The application context must be an
				// CalbeVoApplication, or the cast throws.
				Response response = req.execute(((CalbeVoApplication)context.get().getApplicationContext()).getConnection());
				if (isActive()){
					Response.SocialScopeError error = response.getException();
					if (error != null){
						if (Constant.DEBUG_MODE){
							Log.d(TAG, "error: " + error.getCode() + "|" + error.getMessage());
						}
					} else {
						// the list reads the cursor on the UI thread: the rows join it there, before the list's notice
						final List<MuteVO> mutes = (List<MuteVO>)response.getContent("com.calbevo.lib.web.request.KEY_MUTES");
						final Cursor rows = cursor;
						runOnUiThread(new Runnable() { public void run() { processResponse(mutes, rows); } });
					}
				}
			}
			
			/**
			 * Groups the mutes into sections and adds them to the cursor
			 * @param mutes
			 * @param cursor
			 */
			private void processResponse(List<MuteVO> mutes, Cursor cursor){
				// A null or empty list adds nothing, not even section headers.
				if (cursor != null && mutes != null && !mutes.isEmpty()){
					
					if (Constant.DEBUG_MODE){
						Log.d(TAG, "Matrix cursor started with: " + cursor.getCount());
					}
					
					List<MuteVO> users = new ArrayList<MuteVO>();
					List<MuteVO> content = new ArrayList<MuteVO>();
					List<MuteVO> app = new ArrayList<MuteVO>();
					List<MuteVO> other = new ArrayList<MuteVO>();
					
					
					for (int i = 0; i < mutes.size(); i++){
						
						// Returning here leaves the cursor unchanged, although mute_objects
						// already holds the mutes seen so far.
						if (!isActive()){
							return;
						}
						
						MuteVO r = mutes.get(i);
						// A mute with a user_id or username always counts as a user mute, even if
						// content is set. Without either, content wins over source. For example,
						// user_id, username and content all null with source_id "x" goes to app.
						if (r.user_id == null && r.username == null) {
							if (r.content != null){
								content.add(r);
							} else if (r.source != null || r.source_id != null) {
								app.add(r);
							} else {
								other.add(r);
							}
						} else {
							users.add(r);
						}
						
						mute_objects.put(r.id, r);
					}
					
					// Sections are written in a fixed order: users (-5), keywords (-2),
					// applications (-3), others (-4). Their ids below -1 are what isSectionTitle
					// uses to spot headers, and their null description makes the binder hide the
					// description view.
					if (users.size() > 0){
						Object [] header = new Object[] { "-5", getString(R.string.lbl_mute_users), null };
						((MatrixCursor)cursor).addRow(header);
						
						for (Iterator<MuteVO> i = users.iterator(); i.hasNext();){
							// A mute whose row can't be built is logged and skipped; its section
							// header stays.
							try {
								((MatrixCursor)cursor).addRow(getMuteContentValues(i.next()));
							} catch (Exception ie){
								Log.e(TAG, "MatrixCursor mute getMuteContentValues fail", ie);
							}
						}
					}
					
					if (content.size() > 0){
						Object [] header = new Object[] { "-2", getString(R.string.lbl_mute_keywords), null };
						((MatrixCursor)cursor).addRow(header);
						
						for (Iterator<MuteVO> i = content.iterator(); i.hasNext();){
							try {
								((MatrixCursor)cursor).addRow(getMuteContentValues(i.next()));
							} catch (Exception ie){
								Log.e(TAG, "MatrixCursor mute getMuteContentValues fail", ie);
							}
						}
					}
					
					if (app.size() > 0){
						Object [] header = new Object[] { "-3", getString(R.string.lbl_mute_applications), null };
						((MatrixCursor)cursor).addRow(header);
						
						for (Iterator<MuteVO> i = app.iterator(); i.hasNext();){
							try {
								((MatrixCursor)cursor).addRow(getMuteContentValues(i.next()));
							} catch (Exception ie){
								Log.e(TAG, "MatrixCursor mute getMuteContentValues fail", ie);
							}
						}
					}
					
					if (other.size() > 0){
						Object [] header = new Object[] { "-4", getString(R.string.lbl_mute_others), null };
						((MatrixCursor)cursor).addRow(header);
						
						for (Iterator<MuteVO> i = other.iterator(); i.hasNext();){
							try {
								((MatrixCursor)cursor).addRow(getMuteContentValues(i.next()));
							} catch (Exception ie){
								Log.e(TAG, "MatrixCursor mute getMuteContentValues fail", ie);
							}
						}
					}
					
					if (Constant.DEBUG_MODE){
						Log.d(TAG, "Matric cursor now has: " + cursor.getCount());
					}
				}
			}
		};
	
		final SSMatrixItemListView mListView = (SSMatrixItemListView) findViewById(android.R.id.list);
		mListView.disablePullToRefresh = true;
		mListView.setPullToRefreshEnabled(false);
		
		mCursor = new MatrixCursor(columns);
		final SimpleCursorAdapter _adapter = new SimpleCursorAdapter(
			this, 
			R.layout.mute_list_item, 
			mCursor, 
			columns,
			to, 
			0
		){
			
			// Type 0 is a mute row and type 1 a section header, so the list never hands a header
			// view to a mute row or the reverse.
			@Override public int getViewTypeCount(){
				return 2;
			}
			
			// Moves the shared cursor to read column 0 and then moves it back, so any position the
			// adapter is using is kept. An id below -1 (e.g. "-5") marks a header; -1 and above
			// count as mute rows.
			private boolean isSectionTitle(int position){
				boolean title = false;
				if (getCursor() != null && getCount() > 0){
					int prev = getCursor().getPosition();
					
					getCursor().moveToPosition(position);
					int id = getCursor().getInt(0);
					getCursor().moveToPosition(prev);
					
					title = (id < -1);
				}
				return title;
			}
			
			@Override public int getItemViewType(int position){
				int view_type = 0;
				if (isSectionTitle(position)){
					view_type = 1;
				}
				return view_type;
			}
			
			// Header rows always get a freshly inflated mute_section_list_item. Mute rows reuse
			// convertView, and super.getView inflates mute_list_item itself when that is null.
			// Both then bind through the same columns and view binder.
			@Override public View getView(int position, View convertView, ViewGroup parent){
				View view = null;
				if (isSectionTitle(position)){
					view = LayoutInflater.from(MuteManagerActivity.this).inflate(R.layout.mute_section_list_item, null);
				} else {
					view = convertView;
				}
				return super.getView(position, view, parent);
			}
			
		};

		// Binds every TextView from its column and hides it when the text is null or empty. This
		// drops the description line for headers and for mutes with no expiry. Returning false for
		// other views leaves them to the default binding.
		_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

				boolean success = false;
				if (view instanceof TextView){
					String desc = cursor.getString(columnIndex);
					if (!TextUtils.isEmpty(desc)){
						view.setVisibility(View.VISIBLE);
						((TextView)view).setText(desc);
					} else {
						view.setVisibility(View.GONE);
					}
					success = true;
				}
				
				return success;
			}
		});
		
		mListView.init(this, ops, _adapter);
		mListView.setOnItemClickListener(click);
	}
	
	int CACHED_INDEX_TITLE = 1;
	int CACHED_INDEX_DESCRIPTION = 2;
	
	/**
	 * get mute content values
	 * @param mute
	 * @return
	 */
	private Object [] getMuteContentValues(MuteVO mute){
		Object [] cv = null;
		String id = mute.id;
		String display = mute.title;
		CharSequence expires = null;
		if (mute.timeout > 0){
			long interval = mute.expires - mute.system_time; // time stamps are relative to system time
			if (interval > 0){
				expires = TextUtils.replace(getString(R.string.lbl_mute_expires), new String[]{"[TIME]"}, new String[]{DateAgoStringCalculator.getInterval(interval * 1000, true)});
			}
		}
		cv = new Object[]{id, display, expires};
		return cv;
	}
	
	private AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
			if (parent.getScrollY() >= 0){
				
				// The row id is the "_id" column read as a long, turned back into its decimal
				// string to key mute_objects.
				final MuteVO mute = MuteManagerActivity.this.mute_objects.get(String.valueOf(id));
					
				// Header rows have negative ids and id 0 is also excluded, so only positive ids
				// that match a stored mute open the dialog.
				if (mute != null && id > 0){
		
					// Stays null, so the dialog is shown without a title.
					String title = null;
					CharSequence message = null;
					// Any exception while building or showing the dialog is swallowed and no
					// dialog appears.
					try {
						
						message = TextUtils.replace(
							getString(R.string.lbl_confirm_unmute), 
							new String[]{"[NAME]"}, 
							new String[]{mute.title}
						);
						
						new AlertDialog.Builder(MuteManagerActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(
									getString(R.string.lbl_unmute), 
									new DialogInterface.OnClickListener() { 
										@Override
										public void onClick(DialogInterface dialog_interface, int which) {
											
											// The activity finishes whatever the result or error,
											// so the list is not updated in place after an unmute.
											UpdateFunctionsUtilities.deleteMute(MuteManagerActivity.this, mute, new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
												@Override
												public void execute(Boolean value, Response.SocialScopeError exception) {
													MuteManagerActivity.this.finish();
												}
											});
										}
							}).setNegativeButton(
									android.R.string.cancel, 
									null
							).show();
							
					} catch (Exception e){} 
				}
			}
		}
	};
	
	@Override protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {

	}
	
	/**
	 * Also reached from the navigation icon's click listener; it just closes the activity.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
