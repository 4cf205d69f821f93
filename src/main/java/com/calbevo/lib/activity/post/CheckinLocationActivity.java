/*
 * Shows a searchable list of nearby check-in places and hands the chosen one to
 * PostUpdateActivity, either by starting it or as this activity's result. The list view calls the
 * ops listener on load and refresh, and process clears the stored check-in rows and shows the
 * empty table. It then gets the device location and starts a CheckinPlacesTask with the last
 * search text. That task's callback bulk-inserts the returned places through the content provider,
 * requeries, swaps the new cursor into the adapter and stops the refresh indicator. When
 * geotagging is enabled for a result call, a reverse-geocoded address row is added too, and
 * adapter and indicator updates are posted through the handler h.
 */
package com.calbevo.lib.activity.post;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.ForegroundNetworkActivity;
import com.calbevo.lib.activity.async.CheckinPlacesTask;
import com.calbevo.lib.activity.contacts.detail.SSMatrixItemListView;
import com.calbevo.lib.exception.CalbeVoException;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.MyLocation;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.item.ext.GeoExtension;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.web.request.Response;

import java.io.IOException;
import java.lang.ref.Reference;
import java.util.List;
import java.util.Locale;

public class CheckinLocationActivity extends ForegroundNetworkActivity{
	/**
	 * Boolean extra; when true, both back navigation and a row tap return RESULT_OK to the caller
	 * instead of starting PostUpdateActivity.
	 */
	public static final String KEY_ACTIVITY_FOR_RESULT = "activity.for.result"; 
	/**
	 * Boolean extra; UpdateGeoLocation runs only when this flag and KEY_ACTIVITY_FOR_RESULT are
	 * both true.
	 */
	public static final String KEY_ENABLE_GEO_LOCATION = "activity.enable.geo.location"; 
	public static final String TAG = CheckinLocationActivity.class.getSimpleName();
	private static final boolean verbose_log = false;
	public static Drawable grey = null;
	public static Drawable transparent = null;
	/**
	 * Used as both the name and the full name of the reverse-geocoded place row.
	 */
	public static String Geotagged_name = "Geotagged";
	/** tag for analytics tracking */
	protected String mAnalyticsTracker_tag = null;
	/** cursor adapter backing the list */
	protected SimpleCursorAdapter adapter;	
	
	/**
	 * Assigned on the UpdateGeoLocation background thread each time the geocoder returns an
	 * address.
	 */
	protected GeoExtension.Place current = null;
	protected GeoExtension.Place hide_location = null;
	/** custom list view to handle refreshing data */
	protected SSMatrixItemListView mListView;

	/** a handler to faciliate disparate processing threads */
	private Handler h = new Handler();
	private EditText search_box = null; 
	/**
	 * Search text handed to each new CheckinPlacesTask; it starts as the box's initial text and is
	 * replaced when Enter is pressed.
	 */
	private String last_query = null;
	private Boolean isForResult = false;
	private Boolean enableGeo = false;
	/**
	 * True after a restore from saved state, so the first load redisplays stored rows instead of
	 * fetching the location and querying places; load clears it afterwards.
	 */
	private boolean fromSaveState = false;
	/**
	 * The current places query; a new one starts only when none exists or the previous one has
	 * finished, and onStop cancels it.
	 */
	private CheckinPlacesTask query_task = null;

	private BackGestureListener mBackGestureListener = null;
	
	LayoutInflater inflater = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When safeOnCreate returns false, no layout, listeners or extras are set up.
		if(super.safeOnCreate(savedInstanceState)){
			setContentView(R.layout.checkin_selection_view);
			GestureOverlayView gestureLayer = (GestureOverlayView)findViewById(R.id.gesture_overlay);
			if (gestureLayer!=null){
				mBackGestureListener = new BackGestureListener(this,gestureLayer);
				gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
			}
			//perform custom page initialization
			setup();

			//obtain additional information to modify view receptively.
			Bundle extras = this.getIntent().getExtras();
			if (extras != null ){
				final String path = extras.getString("com.calbevo.lib.activity.TabViewInterface.analyticspath");
				if (!TextUtils.isEmpty(path)){
					mAnalyticsTracker_tag = path;
				}

				// Keys missing from the extras read as false, so the default is to start
				// PostUpdateActivity and skip geotagging.
				isForResult = extras.getBoolean(KEY_ACTIVITY_FOR_RESULT);
				enableGeo = extras.getBoolean(KEY_ENABLE_GEO_LOCATION);
			}

			// Any non-null saved state counts as a restore, even when it holds nothing about the
			// list.
			if (savedInstanceState != null){
				fromSaveState = true;
			}
		}
	}

	/**
	 * basic hook method for initialization
	 */
	protected void setup(){
		mListView = (SSMatrixItemListView) findViewById(android.R.id.list);
		View nav_arrow = findViewById(R.id.ss_nav_arrow);
		if (nav_arrow != null){
			nav_arrow.setVisibility(View.VISIBLE);
		}

		// handle our generated menu button
		ImageView nav_icon = (ImageView)findViewById(R.id.ss_nav_icon);
		if (nav_icon != null){
			nav_icon.setVisibility(View.VISIBLE);
			nav_icon.setImageResource(R.drawable.ic_actionbar_checkins);
			
			nav_icon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		// Pull-to-refresh is turned off through both the flag and the setter; refreshes come from
		// load and from Enter in the search box.
		mListView.disablePullToRefresh = true;
		mListView.setPullToRefreshEnabled(false);

		search_box = (EditText)findViewById(R.id.search);
		if (search_box != null){
			last_query = search_box.getText().toString();
			search_box.setOnKeyListener(new View.OnKeyListener(){
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event){
					// Only key-down is handled so one Enter press triggers one refresh; returning
					// false leaves the event to normal key handling as well.
					if (event.getAction() == KeyEvent.ACTION_DOWN){
						switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER :{
							last_query = search_box.getText().toString();
							mListView.triggerRefresh();
							InputMethodManager imms = (InputMethodManager)CheckinLocationActivity.this.getSystemService(INPUT_METHOD_SERVICE);
							imms.hideSoftInputFromWindow(search_box.getWindowToken(), 0);
						}
						break;
						}
					}
					return false;
				}
			});

		}
		// These columns pair by position with the view ids below; data10 appears twice so the same
		// count drives both the connections text and the people icon.
		String [] columns = new String[]{"data5",
				"data2",
				"data16",
				"data8",
				"data10",
				"data10"
		};

		int [] from = new int []{R.id.image,
				R.id.name,
				R.id.description,
				R.id.distance,
				R.id.connections,
				R.id.people_icon
		};
		adapter = new SimpleCursorAdapter(this, R.layout.checkin_item,
				null,
				columns,
				from, 0);
		// Returning true means the binder set the view itself; returning false leaves
		// SimpleCursorAdapter's default binding, which is what the name column gets.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean rtnBool = false;

				// Any URLImageView is bound here whatever its column; an empty path resets the
				// image instead of downloading one.
				if(view instanceof URLImageView){
					URLImageView photo = (URLImageView) view;
					String picUrl = cursor.getString(columnIndex);
					if(!TextUtils.isEmpty(picUrl)){
						String built_url = (String) Utilities.buildImageDownloadUri(picUrl,
								Utilities.ResizeType.profile);

						UrlImageViewHelper.setUrlDrawable(photo, built_url);
					} else {
						photo.resetImage();
					}

					rtnBool = true;
				} else if (columnIndex == cursor.getColumnIndex("data16")){
					TextView description = (TextView) view;
					String desc = cursor.getString(columnIndex);
					if(!TextUtils.isEmpty(desc)){
						description.setVisibility(View.VISIBLE);
						description.setText(desc);
					} else {
						description.setVisibility(View.GONE);
					}
					rtnBool = true;
				} else if (columnIndex == cursor.getColumnIndex("data8")){
					TextView distance_view = (TextView) view;
					String desc = cursor.getString(columnIndex);
					if(!TextUtils.isEmpty(desc)){
						// The value is treated as feet: 2640 reaches the 1400 threshold and
						// becomes 2640/5280 = 0.5, shown as "0.5" plus the miles label, while 900
						// is shown as "900" plus the feet label.
						float distance = Integer.parseInt(desc);
						if (distance >= 1400){
							distance = distance/5280;
							desc = String.format("%1$,.1f", distance) + " " +getString(R.string.lbl_distance_miles);
						} else {
							desc = String.format("%1$,.0f", distance) + " " +getString(R.string.lbl_distance_feet);

						}
						distance_view.setVisibility(View.VISIBLE);
						distance_view.setText(desc);
					} else {
						distance_view.setVisibility(View.GONE);
					}
					rtnBool = true;
				} else if (columnIndex == cursor.getColumnIndex("data10")){
					// The people icon only shows or hides on a positive count, while the
					// connections text also displays the count.
					if (view instanceof ImageView){
						String desc = cursor.getString(columnIndex);
						if(!TextUtils.isEmpty(desc) &&(Integer.parseInt(desc) > 0)){
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
					} else {
						TextView people = (TextView) view;
						String desc = cursor.getString(columnIndex);
						if(!TextUtils.isEmpty(desc) &&(Integer.parseInt(desc) > 0)){
							people.setVisibility(View.VISIBLE);
							people.setText(desc);
						} else {
							people.setVisibility(View.GONE);
						}
					}
					rtnBool = true;
				}
				return rtnBool;
			}
		});

		// The list drives ops for load and refresh, and onclick handles row taps.
		mListView.init(this,
				ops,
				adapter);
		mListView.setOnItemClickListener(onclick);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	public void onBackPressed(){
		// Back with a result returns only the check-in post type, with no place attached.
		if (isForResult){
			Intent intent = new Intent(CheckinLocationActivity.this, PostUpdateActivity.class);
			intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.checkin.toString());
			setResult(RESULT_OK, intent);
		}
		finish();
		overridePendingTransition(R.anim.grow, R.anim.slide_out_bottom);
	}

	@Override
	protected void onStop(){
		super.onStop();

		// cancel(true) may interrupt a running query, and any exception from the cancel is
		// ignored.
		try{
			if (query_task != null){
				query_task.cancel(true);
			}
		} catch (Exception e){

		}
	}
	
	/**
	 * active gates each step so work stops once the list marks the listener inactive, processing
	 * blocks overlapping queries until stopLoading clears it, and trigger drives the refresh
	 * indicator.
	 */
	private SSMatrixItemListView.MatrixOperationListener ops = new  SSMatrixItemListView.MatrixOperationListener(){
		private boolean active = true;
		private boolean processing = false;
		private SSMatrixItemListView.MatrixRefreshTrigger trigger = null;
		
		@Override
		public void setRefreshTrigger(SSMatrixItemListView.MatrixRefreshTrigger _trigger){
			trigger = _trigger;
		}

		@Override
		public void setActive(boolean _active){
			active = _active;
		}

		public boolean isActive(){
			return active;
		}

		@Override
		public void load(final Reference<Context> context,
				final Cursor cursor) throws CredentialsException {
			process(context);
			// Clearing the flag here means only the first load after a restore skips the location
			// lookup; later loads and refreshes run the full query.
			fromSaveState = false;
		}

		@Override
		public void loadMore(final Reference<Context> context, final Cursor cursor) throws CredentialsException {
		}

		@Override
		public void refresh(final Reference<Context> context,
				final Cursor cursor) throws CredentialsException {
			process(context);
		}

		private void process(final Reference<Context> context){
			// The context reference is not used beyond this check, because all work goes through
			// the enclosing activity.
			if (context == null) throw new NullPointerException("Context is null");
			if (isActive()){

				// If a query is already running or the screen was restored, the else branch only
				// redisplays the stored rows.
				if (!processing && !fromSaveState){
					if (isActive()){
						processing = true;
						if (trigger != null)
							h.post(new Runnable(){public void run(){trigger.startRefresh();}});

						if (isActive()){

							String message = null;
							try {
								//Clear current Checkin table
								CheckinLocationActivity.this.getContentResolver().delete(DataStoreDefinition.CheckinLocations.CONTENT_URI, DataStoreDefinition.CheckinLocations.WHERE_FILTER, null);

								if (!isActive()) return;
								// Querying right after the delete shows an empty table while the
								// location is looked up; the notification URI ties the cursor to
								// later changes on the table.
								final Cursor cursor = CheckinLocationActivity.this.getContentResolver().query(
										DataStoreDefinition.CheckinLocations.CONTENT_URI,
										DataStoreDefinition.CheckinLocations.projection,
										DataStoreDefinition.CheckinLocations.WHERE_FILTER,
										null,
										DataStoreDefinition.CheckinLocations.ORDER_BY);
								startManagingCursor(cursor);
								if (cursor != null){
									cursor.setNotificationUri(CheckinLocationActivity.this.getContentResolver(), DataStoreDefinition.CheckinLocations.CONTENT_URI);
								}

								if (!isActive()) return;
								if (adapter != null){
									h.post(new Runnable(){public void run(){adapter.swapCursor(cursor);}});
								}

								if (!isActive()) return;
								// The location result is delivered through h, and gotLocation acts
								// only while the listener is still active.
								MyLocation myLocation = new MyLocation(h);
								MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
									@Override
									public void gotLocation(Location location){
										if (isActive()){
											// Without a location the screen closes, and no places
											// query or geotag runs.
											if (location == null){
												finish();
											} else {
												if (Constant.DEBUG_MODE) Log.d(TAG, "Location is not null");
												// A running query is left alone rather than
												// replaced, so a refresh during a query starts
												// nothing new.
												if (query_task==null || query_task.getStatus() == AsyncTask.Status.FINISHED){
													query_task = new CheckinPlacesTask(
															CheckinLocationActivity.this, 
															last_query,
															new PlacesCheckinPlacesTask(null));
													query_task.execute(location);
												}

												// Geotagging runs beside the places query and adds
												// its own row when the geocoder returns an address.
												if (isForResult && enableGeo)
													new UpdateGeoLocation(null).execute(location);
											}
										}
									}
								};
								myLocation.getLocation(CheckinLocationActivity.this, locationResult);
							} catch (CalbeVoException e) {
								Log.e(TAG, "myLocation CalbeVoException", e);
								message = e.getMessage();
							}
							catch (Exception e) {
								Log.e(TAG, "myLocation", e);
								message = getString(R.string.error_general);
							}

							// An CalbeVoException with an empty message shows no dialog and
							// leaves loading running. Any shown dialog closes the screen on OK.
							if (!TextUtils.isEmpty(message)) {
								// Clearing processing before the dialog lets a later refresh query
								// again if the screen is kept.
								stopLoading();
								final String message_text = message;
								h.post(new Runnable() {
									public void run() { Dialog d = NotificationUtilities.createOkDialog(CheckinLocationActivity.this,
											message_text, new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int item) {
											if (dialog != null) {
												dialog.dismiss();
											}
											finish();
										}
									});
									d.show();
									}
								});
							}
						}
					}
				} else {
					if (Constant.DEBUG_MODE) Log.d(TAG, "not querying: " + processing +"|" + fromSaveState);
					if (isActive()){
						final Cursor cursor = CheckinLocationActivity.this.getContentResolver().query(
								DataStoreDefinition.CheckinLocations.CONTENT_URI,
								DataStoreDefinition.CheckinLocations.projection,
								DataStoreDefinition.CheckinLocations.WHERE_FILTER,
								null,
								DataStoreDefinition.CheckinLocations.ORDER_BY);
						startManagingCursor(cursor);
						if (cursor != null){
							cursor.setNotificationUri(CheckinLocationActivity.this.getContentResolver(), DataStoreDefinition.CheckinLocations.CONTENT_URI);
						}

						if (isActive()){
							if (adapter != null){
								h.post(new Runnable(){public void run(){adapter.swapCursor(cursor);}});
							}
						}
					}
				}
			}
		}

		// stopLoading is the only place processing returns to false, on the error path and at the
		// end of the places callback.
		protected void stopLoading(){
			processing = false;
			if (trigger!=null)
				h.post(new Runnable(){public void run(){ trigger.stopRefresh();}});
		}


		/** class for handling the result from the service */
		class PlacesCheckinPlacesTask implements CheckinPlacesTask.CheckInPlacesCallback {

			public PlacesCheckinPlacesTask(Cursor _cursor){

			}

			@Override
			public void execute(final List <GeoExtension.Place> list, final Response.SocialScopeError error){
				//first, update our data in our database
				if (list!=null && !list.isEmpty()){
					int count = 0;
					int i = 0;
					ContentValues [] bulk = new ContentValues[list.size()];

					// A place whose content values cannot be built is logged and left out, and the
					// loop stops early once the listener goes inactive.
					for (GeoExtension.Place p : list){
						if (!isActive()) return;

						try{
							bulk[i++] = DataStoreDefinition.CheckinLocations.getContentValues(p);
						}catch (Exception e){
							Log.e(TAG, "place: " + p.full_name + "-" + p.network+"--"+e.toString());
						}
					}

					if (!isActive()) return;
					
					try{
						if (bulk.length > 0 && getContentResolver()!=null){
							count = getContentResolver().bulkInsert(DataStoreDefinition.CheckinLocations.CONTENT_URI, bulk);
							// Observers are told of the change only when at least one row was
							// inserted, and that notification is posted through h.
							if (count > 0)
								h.post(new Runnable(){
									public void run(){getContentResolver().notifyChange(DataStoreDefinition.CheckinLocations.CONTENT_URI, null);}
								});
						}
					}catch (Exception e){}
				} else {
					// An empty or null list shows the service error message if there is one,
					// otherwise the no-venues toast.
					h.post(new Runnable(){
						public void run(){
							if (error != null){
								Toast.makeText(CheckinLocationActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(CheckinLocationActivity.this, R.string.checkin_no_venues_toast, Toast.LENGTH_LONG).show();
							}
						}
					});
				}

				// The table is requeried in both cases, so the list shows whatever rows are
				// stored, and stopLoading then lets the next refresh query again.
				if (!isActive()) return;
				final Cursor cursor = CheckinLocationActivity.this.getContentResolver().query(
						DataStoreDefinition.CheckinLocations.CONTENT_URI,
						DataStoreDefinition.CheckinLocations.projection,
						DataStoreDefinition.CheckinLocations.WHERE_FILTER,
						null,
						DataStoreDefinition.CheckinLocations.ORDER_BY);
				startManagingCursor(cursor);
				if (cursor != null){
					cursor.setNotificationUri(CheckinLocationActivity.this.getContentResolver(), DataStoreDefinition.CheckinLocations.CONTENT_URI);
				}



				if (isActive()){
					if (adapter != null){
						h.post(new Runnable(){public void run(){adapter.swapCursor(cursor);}});
					}
					//Now dismiss the progress dialog
					stopLoading();
				}
			}
		}


		/** reverse geocodes the location into a geotagged place */
		class UpdateGeoLocation extends AsyncTask<Location, Void, Void> {

			public UpdateGeoLocation(Cursor _cursor){

			}

			@Override
			protected Void doInBackground(Location... filters) {
				// Only the first location passed to execute is used.
				Location loc = filters[0];
				try {
					Geocoder geocoder = new Geocoder(CheckinLocationActivity.this, Locale.ENGLISH);
					// At most one address is requested, in English, and the first line of it
					// becomes the place address.
					List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
					if (addresses == null || addresses.isEmpty()){
						//no results
					} else {
						Address returnedAddress = addresses.get(0);
						// The geotagged place takes its coordinates from the returned address, not
						// from the device location.
						current = new GeoExtension.Place();
						current.full_name = Geotagged_name;
						current.name = Geotagged_name;
						current.address = new com.calbevo.lib.vo.Address();
						current.address.setAddress(returnedAddress.getAddressLine(0));
						current.address.setAddress2(returnedAddress.getAddressLine(1));
						current.latitude = String.valueOf(returnedAddress.getLatitude());
						current.longitude = String.valueOf(returnedAddress.getLongitude());

						try{
							ContentValues value = DataStoreDefinition.CheckinLocations.getContentValues(current);
							// The row is inserted on the background thread, and only the change
							// notification is posted through h.
							if (value!=null && getContentResolver()!=null){
								getContentResolver().insert(DataStoreDefinition.CheckinLocations.CONTENT_URI, value);
								h.post(new Runnable(){
									public void run(){getContentResolver().notifyChange(DataStoreDefinition.CheckinLocations.CONTENT_URI, null);}
								});
							}
						}catch (Exception e){}
					}
				} catch (IOException e) {

				}
				return null;
			}
		}
	}; 

	
	AdapterView.OnItemClickListener onclick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				// With a cursor adapter, the item at a position is the cursor moved to that row.
				Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
				if (cursor != null){
					GeoExtension.Place p = new GeoExtension.Place();
					p.id = cursor.getString(cursor.getColumnIndex("obj_id"));
					// The network value is read as an int and narrowed to a byte.
					p.network = (byte) cursor.getInt(cursor.getColumnIndex("data1"));
					p.name = cursor.getString(cursor.getColumnIndex("data2"));
					p.image = cursor.getString(cursor.getColumnIndex("data5"));
					p.description = cursor.getString(cursor.getColumnIndex("data16"));
					// Latitude comes from data7 and longitude from data6.
					p.latitude = cursor.getString(cursor.getColumnIndex("data7"));
					p.longitude = cursor.getString(cursor.getColumnIndex("data6"));

					Intent intent = new Intent(CheckinLocationActivity.this, PostUpdateActivity.class);
					intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.checkin.toString());
					intent.putExtra("com.ss.post.geo", p);

					
					// Either way the activity finishes, so a tap leaves this screen exactly once.
					if (isForResult){
						setResult(RESULT_OK, intent);
					} else {
						startActivity(intent);
					}
					finish();
				}
			} catch (Exception e){}
		}
	};
}
