/*
 * Builds a contact-invite screen from the device's email contacts. On create it reads the device
 * email rows, merges rows that share an address into a private invite table, and shows that table
 * in a filterable list. Typing in the email field filters the list by name or address. The send
 * button invites the typed address, a row tap invites that contact, and the invite-all button
 * invites every row currently in the list; each path hands InviteRecipient objects to
 * SendInviteTask. The CACHED_INDEX_* fields carry column positions between the query methods, the
 * merge step and the row binder, so each cursor's indices must be set before its rows are read.
 */
package com.calbevo.lib.activity.invite;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevo.lib.R;
import com.calbevo.lib.activity.async.SendInviteTask;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.HashMap;
import java.util.Map;

public class InviteContactsListActivity extends TrackedActivity implements TextWatcher
{
	public final static String TAG=InviteContactsListActivity.class.getSimpleName();
	
	/**
	 * Bundle keys for saved instance state; only KEY_INVITE_TYPE is read back, in onCreate and
	 * onRestoreInstanceState.
	 */
	private final static String KEY_ADD_AND="com.calbevo.lib.activity.invite.addandtowhere";
	private final static String KEY_FROM_COLUMNS="com.calbevo.lib.activity.invite.froms";
	private final static String KEY_TO_COLUMNS="com.calbevo.lib.activity.invite.tos";
	private final static String KEY_INVITE_TYPE="com.calbevo.lib.activity.invite.type";
	private final static String KEY_ORDER_BY="com.calbevo.lib.activity.invite.order_by";
	private final static String KEY_URI="com.calbevo.lib.activity.invite.uri";
	private final static String KEY_FILTER="com.calbevo.lib.activity.invite.filter";
	
	/**
	 * Holds the same string as KEY_INVITE_TYPE, so an intent extra put under this name is the one
	 * onCreate reads as the invite type.
	 */
	public final static String KEY_LIST_TYPE="com.calbevo.lib.activity.invite.type";
	
	// State
	protected Button mInviteAllButton=null;
	/**
	 * Selection for the device email query in getContacts, built in init for the Contacts type.
	 */
	protected String where=null;
	/**
	 * Built in init and written to saved state; getContacts sorts by its own fixed order instead.
	 */
	protected String order_by=null;
	protected Type type=Type.Contacts;
	
	/**
	 * Loaded once and kept for the process, so later instances reuse the same drawable.
	 */
	public static Drawable transparent=null;

	protected Uri db_uri=null;		// source
	protected Uri db_store_uri=null;// temp private table
	protected ListView mListView;
	protected View mEmptyView=null;
	protected ImageView mManualSendButton=null;
	/**
	 * Static so the click listeners can reach it through the class; init reassigns it to the field
	 * in the current layout.
	 */
	public static EditText mManualEmailView=null;
	
	/**
	 * Source columns for the list adapter, paired by position with the view ids in to: data1 and
	 * data8 both feed R.id.photo, data6 the name and data7 the email view.
	 */
	protected static String[] columns=null;
	protected final static String[] emailColumns=new String[] { Email.DATA,
																Email.TYPE
															};
	
	protected SimpleCursorAdapter mGenericAdapter=null;		// handles generic contact table cursor
	protected Cursor mFilterCursor=null;
	
	/**
	 * Target view ids for the adapter; R.id.photo appears twice, so two columns are bound to the
	 * same image view in turn.
	 */
	static final int[] contacts_to=new int[] { R.id.photo, 
		  									   R.id.name, 
		  									   R.id.email, 
		  									   R.id.photo
											 };

	/**
	 * Columns read from the private invite table; setupColumnIndex looks up positions by these
	 * names.
	 */
	String storeProjection[]={"_id",
							  "data6",
							  "obj_id",
							  "data1",
							  "data7",
							  "data8"
							};

	/**
	 * Sorts invite-table rows by the data6 column with locale-aware collation, for both the full
	 * list and filtered results.
	 */
	String storeSortOrder="data6 COLLATE LOCALIZED ASC";
	
	/**
	 * Positions in the device email cursor, set by setupEmailColumnIndex; despite its name,
	 * CACHED_INDEX_PHOTO holds the contact id column.
	 */
	int CACHED_INDEX_PHOTO=-1;
	int CACHED_INDEX_DISPLAY=-1;
	int CACHED_INDEX_EMAIL=-1;
	
	/**
	 * Positions in the invite-table cursor, set by setupColumnIndex and read by the row binder,
	 * the item click handler and getAllCursorEmails.
	 */
	int CACHED_INDEX_PHOTO_ID=-1;
	int CACHED_INDEX_NAME=-1;
	int CACHED_INDEX_USERNAME=-1;
	int CACHED_INDEX_UID=-1;
	int CACHED_INDEX_PROFILEIMAGE=-1;
	int CACHED_INDEX_SRC_ACCOUNT=-1;
	int to[]=null;
	
    // Gesture
    private BackGestureListener mBackGestureListener=null;
	
	@Override
	public void onCreate(Bundle _icicle)
	{
		super.onCreate(_icicle);
		
		// restore instance state
		if (_icicle!=null)
		{
			// The type was saved by onSaveInstanceState through Type.toString, so valueOf turns it
			// back into the same constant.
			type=Type.valueOf(_icicle.getString(KEY_INVITE_TYPE));
		}
		else
		{
			Bundle extras=getIntent().getExtras();
			
	        if (extras!=null && extras.containsKey(KEY_INVITE_TYPE))
	        {
				type=Type.valueOf(extras.getString(KEY_INVITE_TYPE));
	        }
		}
		
		// Drops a leftover adapter and its filter provider so init builds a fresh one for this
		// instance.
		if (mGenericAdapter!=null)
		{
			mGenericAdapter.setFilterQueryProvider(null);
			mGenericAdapter=null;
		}
		
		init();
	}
	
	/**
	 * Called only from onCreate. It wires the views, then for the Contacts type rebuilds the
	 * invite table from device contacts and shows it. The text watcher is added last, so no filter
	 * runs before the adapter exists.
	 */
	public void init()
	{
		setContentView(R.layout.invite_contacts_list_view);
				
		GestureOverlayView gestures=(GestureOverlayView)findViewById(R.id.gesture_overlay);
        mBackGestureListener=new BackGestureListener(this, gestures);
        gestures.addOnGesturePerformedListener(mBackGestureListener);

		if (transparent==null)
		{
			transparent=getResources().getDrawable(R.drawable.transparent_box);
		}
		
		mManualEmailView=(EditText)this.findViewById(R.id.manual_email);
		
		mListView=(ListView)findViewById(android.R.id.list);
		if (mEmptyView==null)
		{
			mEmptyView=findViewById(android.R.id.empty);
		}

		// Listeners are attached only while the field is still null, so each view gets one
		// listener per activity instance.
		if (mInviteAllButton==null)
		{
			mInviteAllButton=(Button)this.findViewById(R.id.invite_all_button);
			mInviteAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _v)
				{
					mManualEmailView.getText();
					// Reads the adapter's current cursor, so after a filter only the rows the list
					// shows are invited; a null result means the list was empty and nothing is
					// sent.
					InviteRecipient[] recps=getAllCursorEmails();
					
					if (recps!=null && recps.length > 0)
					{
						Log.d(TAG, "Inviting "+recps.length+" emails");
						
						new SendInviteTask(InviteContactsListActivity.this,
											null)
									.safeExecute(recps);
					}
				}});
		}

		ImageView nav_back_icon=(ImageView)this.findViewById(R.id.ss_nav_icon);
		if (nav_back_icon!=null)
		{
			nav_back_icon.setVisibility(View.VISIBLE);
			nav_back_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _v)
				{
					InviteContactsListActivity.this.onBackPressed();
				}
			});
		}
		
		if (mManualSendButton==null)
		{
			mManualSendButton=(ImageView)this.findViewById(R.id.manual_send_button);
			mManualSendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _v)
				{
					try
					{
						// Hiding the keyboard is best-effort; any failure is ignored so the send
						// still goes ahead.
						InputMethodManager imm=(InputMethodManager)InviteContactsListActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(InviteContactsListActivity.mManualEmailView.getWindowToken(), 0);
					}
					catch (Exception ee) {}
					
					CharSequence email_addr=(CharSequence) mManualEmailView.getText();
					// Sends only when the text is non-empty and passes Utilities.isValidEmail; the
					// send gets a callback built with the typed address.
					if (!TextUtils.isEmpty(email_addr) && Utilities.isValidEmail(email_addr.toString()))
		        	{
						// send invite
						InviteRecipient recp=new InviteRecipient();
						recp.email=email_addr.toString();
						new SendInviteTask(InviteContactsListActivity.this,
								new SendInviteCallbackImpl(InviteContactsListActivity.this, recp, recp.email)).safeExecute(recp);
						// Clearing the field fires onTextChanged with empty text, which filters
						// with "%%" and so brings back every row.
						mManualEmailView.setText(null);
		        	}
		        	else
		        	{
		        		CharSequence error_message=null;
		        		// Picks one message: empty input fills [name] with "email", otherwise
		        		// invalid input fills [email] with the typed text; no dialog shows if
		        		// neither applies.
		        		if (TextUtils.isEmpty(email_addr))
		        		{
		        			error_message=TextUtils.replace(getString(R.string.error_missing_create_content),
		        													   new String[] { "[name]" },
		        													   new String[] { "email" });
		        		}
		        		else if (!Utilities.isValidEmail(email_addr.toString()))
		        		{
		        			error_message=TextUtils.replace(getString(R.string.error_invalid_invite_email),
					    	   										new String[] { "[email]" },
					    	   										new CharSequence[] { email_addr });
		        		}
		        		
		        		if (!TextUtils.isEmpty(error_message))
		        		{
			        		Dialog dialog=NotificationUtilities.createOkDialog(InviteContactsListActivity.this, 
			        				error_message.toString(),
			        				new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (dialog!=null) {
												dialog.dismiss();
											}
										}
			        				});
			        		dialog.show();	
		        		}
					}
				}});
		}
		
		if (mEmptyView!=null)
		{
			mListView.setEmptyView(mEmptyView);
		}

		// The private table that populateGenericTable fills and all list and filter queries read.
		db_store_uri=DataStoreDefinition.InviteContactPersons.CONTENT_URI;
		
		StringBuffer where_buff=new StringBuffer();
		// Only the Contacts type sets columns, to, db_uri and where and fills the list; other
		// types leave them unset here.
		if (type==Type.Contacts)
		{
        	columns=new String[] { Email.DATA,
				        		   "data6",
				        		   "data7",
				        		   "data8"
				        		 };
			
			to=contacts_to;
			db_uri=Email.CONTENT_URI;

			where_buff.setLength(0);
			// Keeps only email rows that have both a display name and an address in data1.
			where_buff.append(Contacts.DISPLAY_NAME);
			where_buff.append(" IS NOT NULL");
			where_buff.append(" AND ");
			where_buff.append(Contacts.Data.DATA1);
			where_buff.append(" IS NOT NULL ");
			where=where_buff.toString();

			where_buff.setLength(0);
			where_buff.append("LOWER(");
			where_buff.append(Contacts.DISPLAY_NAME);
			where_buff.append(")");
			where_buff.append(" ASC");
			order_by=where_buff.toString();
			
			// Runs synchronously on the calling thread: query, merge, store, then bind the list.
			populateAllEmails();
		}		

		mManualEmailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    	mManualEmailView.setHint(R.string.lbl_enter_email);
		mManualEmailView.addTextChangedListener(this);
	}
	
	/**
	 * Needs mGenericAdapter to be set; between onPause and onResume it is null. Returns null on an
	 * empty cursor, otherwise one recipient per row with the address from obj_id and the name from
	 * data6.
	 */
	public InviteRecipient[] getAllCursorEmails()
	{
		InviteRecipient[] recps=null;
		
		// The shared adapter cursor is walked from the first row and then moved back, so the
		// list's own position is left as it was.
		Cursor cursor=mGenericAdapter.getCursor();
		int iOldPos=cursor.getPosition();
		
		int iCount=cursor.getCount();
		
		if (iCount>0)
		{
			cursor.moveToFirst();

			recps=new InviteRecipient[iCount];
			
			// add to result
			int iRecip=0;
			while (!cursor.isAfterLast())
			{
				InviteRecipient recp=new InviteRecipient();
				recp.email=cursor.getString(CACHED_INDEX_UID);
				recp.name=cursor.getString(CACHED_INDEX_NAME);
				recps[iRecip++]=recp;

				// move to next
				cursor.moveToNext();
			}
			
			// replace old position
			cursor.moveToPosition(iOldPos);
		}
		
		return recps;
	}
	
	/**
	 * Each keystroke goes through the adapter's filter, which calls the FilterQueryProvider set in
	 * populateContactList and swaps in its cursor.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if (mGenericAdapter!=null)
		{
			mGenericAdapter.getFilter().filter(s);
			
			// reapply the adapter
			mListView.setAdapter(mGenericAdapter);
		}
	}	
	
	@Override
	public void afterTextChanged(Editable s)
	{
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
	}

	/**
	 * Replaces the invite table's contents with one row per distinct address from the email
	 * cursor. Reads columns through the CACHED_INDEX_* values, so setupEmailColumnIndex must run
	 * first. If deleting the old rows fails, it returns before inserting, leaving the table as it
	 * was.
	 */
	private void populateGenericTable(Cursor _emailCursor)
	{
		int iCount=_emailCursor.getCount();
		if (iCount<=0)
		{
			Log.d(TAG, "No email contacts found!");
		}
		else
		{
			// At most 10000 source rows are read; with 12000 rows the loop stops after 10000.
			if (iCount>10000)
			{
				iCount=10000;
			}

			try
			{
				// first delete the old generic table
				this.getContentResolver().delete(db_store_uri,
															null,
															null);
			}
			catch (Exception ee)
			{
				Log.d(TAG, "Error deleting old generic data! "+ee.getMessage());
				return;
			}
			
			String email=null;
			String name=null;
			String photo=null;

			// build the content values and populate from scratch
			ContactRecord cRecord=null;
			// Keyed by email address, so each address yields one stored row.
			HashMap<String, ContactRecord> uniqueContacts=new HashMap<String, ContactRecord>(iCount);
			
			_emailCursor.moveToFirst();
			
			int iValue=0;
			while (!_emailCursor.isAfterLast() && iValue<iCount)
			{
				cRecord=new ContactRecord();
				
				// read the contact info
				name=_emailCursor.getString(CACHED_INDEX_DISPLAY);
				email=_emailCursor.getString(CACHED_INDEX_EMAIL);
				cRecord.fullname=name;
				cRecord.uid=email;
				cRecord.username=email;
				photo=_emailCursor.getString(CACHED_INDEX_PHOTO_ID);
				cRecord.profileimage=photo;
				// source_account takes the contact id, because CACHED_INDEX_PHOTO points at
				// Email.CONTACT_ID.
				cRecord.source_account=_emailCursor.getString(CACHED_INDEX_PHOTO);
				Log.d(TAG, "Found email: "+cRecord.uid+" - "+cRecord.fullname);
				
				// The first row for an address is kept. A later duplicate only donates its photo
				// and contact id when the kept row has no photo id; e.g. a@x seen first with no
				// photo and again with photo id 42 keeps the first name but gets profileimage
				// "42".
				if (uniqueContacts.containsKey(cRecord.uid))
				{
					ContactRecord existingRecord=uniqueContacts.get(cRecord.uid);
					
					// replace with photo...
					if (TextUtils.isEmpty(existingRecord.profileimage) &&
						!TextUtils.isEmpty(cRecord.profileimage))
					{
						existingRecord.profileimage=cRecord.profileimage;
						existingRecord.source_account=cRecord.source_account;
						Log.d(TAG, "Replacing photo for "+existingRecord.uid+" with "+cRecord.profileimage);
					}
				}
				else
				{
					uniqueContacts.put(cRecord.uid, cRecord);
				}
				
				
				// move to next
				_emailCursor.moveToNext();
				iValue++;
			}
			
			// Sized to the number of distinct addresses, not to the rows read.
			ContentValues[] values=new ContentValues[uniqueContacts.size()];
			
			iValue=0;
			for (Map.Entry<String, ContactRecord> entry : uniqueContacts.entrySet())
			{
				try
				{
					Log.d(TAG, "Set row "+iValue+" to "+entry.getKey());
					values[iValue++]=DataStoreDefinition.InviteContactPersons.getContentValues(entry.getValue());
				}
				catch (Exception ie)
				{
					Log.e(TAG, "contact: "+ie.toString());
				}
			}
			
			try
			{
				// Skips the bulk insert when nothing was collected; insert failures are ignored.
				if (values.length>0)
				{
					this.getContentResolver().bulkInsert(db_store_uri,
																		values);
				}
			}
			catch (Exception ie) {}

			uniqueContacts.clear();
		}
	}
	
	/**
	 * Order matters: indices are set before populateGenericTable reads rows, and the device cursor
	 * is closed before the list is built from the invite table.
	 */
	private void populateAllEmails()
	{
		// run the query
		Cursor cur=getContacts();

		// populate the column indices
		setupEmailColumnIndex(cur);
		
		// Assumes getContacts returned a cursor; this and the close below call methods on it
		// without a null check.
		populateGenericTable(cur);

		cur.close();

		populateContactList();
	}
	
	/**
	 * Binds the whole invite table to the list, sets the filter and click handling, and stores the
	 * adapter in mGenericAdapter. onResume calls it again after onPause has dropped the adapter,
	 * reading the stored table without re-reading device contacts.
	 */
	private void populateContactList()
	{
		// run the query
		Cursor cur=getUniqueContacts();
		
		SimpleCursorAdapter adapter=new SimpleCursorAdapter(
				this,
				R.layout.invite_contacts_list_item,
				cur,
				columns,
				to
			);
		
		// The binder and click handler read through these indices, so they are set from this
		// cursor before any row is drawn.
		setupColumnIndex(cur);
		
		// here we have to check whether or not we have a photo URL
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			// Returning false leaves SimpleCursorAdapter's default text binding in place, which is
			// what the name column gets.
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean result=false;
								
				if (view instanceof ImageView)
				{
					ImageView photo=(ImageView)view;
					String url=cursor.getString(columnIndex);
			    	// The data8 column is bound after data1 to the same image view, so an empty
			    	// data8 replaces the data1 image with the default contact picture; a non-empty
			    	// one leaves it.
			    	if (columnIndex==CACHED_INDEX_PROFILEIMAGE)
			    	{
			    		if (TextUtils.isEmpty(url))
			    		{
			    			photo.setImageResource(R.drawable.ic_contact_picture);
			    		}
			    	}
			    	else if (!TextUtils.isEmpty(url))
					{
						// The value is parsed as a contact id; e.g. "17" becomes the contact's
						// photo directory URI under Contacts.CONTENT_URI with /17/photo appended.
						// A non-numeric value throws NumberFormatException.
						Uri uri=ContentUris.withAppendedId(Contacts.CONTENT_URI,
														   Long.parseLong(url));
						Uri photoUri = Uri.withAppendedPath(uri, Contacts.Photo.CONTENT_DIRECTORY);
	
						photo.setImageURI(photoUri);
					}
					else
					{
						// set default
						photo.setImageResource(android.R.drawable.picture_frame);
					}
			    	
			    	// did we handle this...
			    	result=true;
				}
				else if (columnIndex==CACHED_INDEX_USERNAME)
				{
					// The data7 text view is hidden when empty so rows without it take no space.
					CharSequence name=cursor.getString(columnIndex);
					
					if (!TextUtils.isEmpty(name))
					{
						view.setVisibility(View.VISIBLE);
						((TextView)view).setText(name);
					}
					else
					{
						view.setVisibility(View.GONE);
					}
					
					result=true;
				}
				
				return result;
			}
		});
		
		mGenericAdapter=adapter;
		
		mGenericAdapter.setFilterQueryProvider(new FilterQueryProvider()
		{
			/**
			 * Queries the invite table for names or emails matching the constraint.
			 *
			 * @param constraint the constraint with which the query must be filtered
			 * @return a Cursor representing the results of the new query
			 */
			@Override
			public Cursor runQuery(CharSequence _constraint)
			{
				// Name (data6) may match anywhere, address (obj_id) only as a prefix: "jo" finds
				// "Mary Jones" and "john@x" but not "mjo@x".
				StringBuilder where=new StringBuilder();
				where.append("data6");
				where.append(" LIKE ? OR ");
				where.append("obj_id");
				where.append(" LIKE ?");
				
				Cursor newCursor=getContentResolver().query(
						  db_store_uri,
						  storeProjection,
						  where.toString(),
						  new String[] { "%"+_constraint+"%", _constraint+"%" },
						  storeSortOrder);
				
				if (mFilterCursor!=null)
				{
					// no need to close, the adapter closes it when swapped
				}

				// Kept so onPause can close the latest filter cursor.
				mFilterCursor=newCursor;
				return newCursor;
			}
		});
		
		mListView.setAdapter(mGenericAdapter);

    	// Taps send an invite with a callback; any exception, including a null recipient when the
    	// type is not Contacts, is logged rather than thrown.
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
   						try
   						{
   							// invite with details
   							Cursor cur=(Cursor) mListView.getItemAtPosition(position);

   							if (cur!=null)
   							{
   								InviteRecipient recp=null;

   	   							if (type==Type.Contacts)
	   							{
	   								recp=new InviteRecipient();
	   								recp.email=cur.getString(CACHED_INDEX_UID);
	   								recp.name=cur.getString(CACHED_INDEX_NAME);
	   							}
	   							
	   							new SendInviteTask(InviteContactsListActivity.this,
	   											   new SendInviteCallbackImpl(InviteContactsListActivity.this, recp, recp.name))
	   										.execute(recp);
   							}
   						}
   						catch (Exception ie)
   						{
   							Log.e(TAG, "invite activity onclick", ie);
   						} 					
			}}
		);
	}

	/**
	 * Returns the first home-type address of the contact, else its first address of any type, or
	 * null when it has none.
	 */
	protected String getEmailFromContact(String _contactId)
	{
		String firstEmail=null;
		String homeEmail=null;
		
		Cursor emailCursor=getContentResolver()
									.query(Email.CONTENT_URI,
											emailColumns,
											Email.CONTACT_ID + " = ?",
											new String[] { _contactId }, null);
		while (emailCursor.moveToNext())
		{
			String email=emailCursor.getString(
					emailCursor.getColumnIndex(Email.DATA));
			
			int type=emailCursor.getInt(
					emailCursor.getColumnIndex(Email.TYPE));
	
			if (firstEmail==null)
			{
				firstEmail=email;
			}
			
	        // Stops at the first home address, so later rows are never read.
	        if (type==Email.TYPE_HOME)
	        {
	        	homeEmail=email;
	        	break;
	        }
	    }
		
		emailCursor.close();
		
		// fall back to the first email if there is no home email
		if (TextUtils.isEmpty(homeEmail))
    	{
    		homeEmail=firstEmail;
    	}
		
		return homeEmail;
	}
	
	/**
	 * Gets the column indexes and stores them.
	 *
	 * @param cursor the cursor with columns to take indexes for
	 */
	private void setupEmailColumnIndex(Cursor cursor) {
    	// getColumnIndex gives -1 for a column absent from the projection; a null cursor leaves
    	// the old values untouched.
    	if (cursor != null)
    	{
    		CACHED_INDEX_PHOTO=cursor.getColumnIndex(Email.CONTACT_ID);
    		CACHED_INDEX_DISPLAY=cursor.getColumnIndex(Email.DISPLAY_NAME);
    		CACHED_INDEX_EMAIL=cursor.getColumnIndex(Email.DATA);
    		CACHED_INDEX_PHOTO_ID=cursor.getColumnIndex(Email.PHOTO_ID);
	    }
	}
	
	/**
	 * Gets the column indexes and stores them.
	 *
	 * @param cursor the cursor with columns to take indexes for
	 */
	private void setupColumnIndex(Cursor cursor) {
    	// Indices into the invite-table cursor; data8 is treated as the profile image, data6 the
    	// name, obj_id the address and data7 the username.
    	if (cursor != null)
    	{
    		CACHED_INDEX_PROFILEIMAGE=cursor.getColumnIndex("data8");
    		CACHED_INDEX_NAME=cursor.getColumnIndex("data6");
    		CACHED_INDEX_UID=cursor.getColumnIndex("obj_id");
    		CACHED_INDEX_SRC_ACCOUNT=cursor.getColumnIndex("data1");
    		CACHED_INDEX_USERNAME=cursor.getColumnIndex("data7");
	    }
	}
	
    /**
     * Does a query for the user's email contacts
     * 
     * @return a cursor with contact information
     */
    private Cursor getContacts()
    {
    	// Run query
    	Uri uri=db_uri;
    	
        // The projection must include CONTACT_ID, DISPLAY_NAME, DATA and PHOTO_ID, the four
        // columns setupEmailColumnIndex looks up.
        String[] projection = new String[] {
                Email._ID,
                Email.CONTACT_ID,
                Email.DISPLAY_NAME,
                Email.DATA,
                Email.IS_PRIMARY,
                Email.IN_VISIBLE_GROUP,
                Email.PHOTO_ID
           };

    	String sortOrder=Email.DISPLAY_NAME+" COLLATE LOCALIZED ASC";
    	
        return getContentResolver()
        		 .query(uri,
        				projection,
        				where,
        				null,
        				sortOrder);
    }
    
    /**
     * Reads every row of the invite table with the same projection and order the filter uses, so
     * indices from this cursor match filtered cursors too.
     */
    private Cursor getUniqueContacts()
    {
    	// Run query
    	Uri uri=db_store_uri;
    	
        String[] projection=storeProjection;

        String selection=null;
        String[] selectionArgs=null;
        
        String sortOrder=storeSortOrder;
        
        return getContentResolver()
        		 .query(uri,
        				projection,
        				selection,
        				selectionArgs,
        				sortOrder);
    }
    
	@Override
	public void onSaveInstanceState(Bundle _outState)
	{
		if (!TextUtils.isEmpty(where))
		{
			_outState.putString(KEY_ADD_AND, where);
		}
		
		_outState.putStringArray(KEY_FROM_COLUMNS, columns);
		_outState.putIntArray(KEY_TO_COLUMNS, to);
		// Only the type is restored later; the other values are written but not read back.
		_outState.putString(KEY_INVITE_TYPE, type.toString());
		_outState.putString(KEY_ORDER_BY, order_by);
		_outState.putString(KEY_URI, db_uri.toString());
		_outState.putString(KEY_FILTER, mManualEmailView.getText().toString());
				
		super.onSaveInstanceState(_outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle _savedInstanceState)
	{
    	super.onRestoreInstanceState(_savedInstanceState);

    	// restore our state
        if (_savedInstanceState!=null)
        {
			type=Type.valueOf(_savedInstanceState.getString(KEY_INVITE_TYPE));
        }
	}
	
	/**
	 * Releases the list's cursor: changeCursor(null) closes the adapter's current cursor, and the
	 * adapter is dropped so onResume knows to rebuild it. The last filter cursor is closed as
	 * well.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (mGenericAdapter!=null)
		{
			mGenericAdapter.notifyDataSetInvalidated();
			mGenericAdapter.changeCursor(null);
			mListView.setAdapter(null);

			mGenericAdapter=null;
		}
		
		// close filter list
		if (mFilterCursor!=null)
		{
			mFilterCursor.close();
			mFilterCursor=null;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Rebuilds the list after a pause; on the first resume after onCreate the adapter already
		// exists, so nothing is rebuilt.
		if (mGenericAdapter==null)
		{
			populateContactList();
		}
		
		// Reapplies any text left in the field so the rebuilt list shows the same filtered rows as
		// before.
		if (mManualEmailView!=null &&
			mManualEmailView.getText().length()>0)
		{
			onTextChanged(mManualEmailView.getText().toString(), 0, 0, 0);
		}
	}

	/**
	 * Only Contacts selects a data source in init.
	 */
	public static enum Type
	{
		Facebook,
		Twitter,
		Contacts,
		Email;
	}
	
	/**
	 * Dialog button listener that sends an invite for its recipient, with a callback, only when
	 * the positive button is pressed; exceptions from the send are swallowed.
	 */
	private static class SendInvite 
								 implements DialogInterface.OnClickListener
	{
		private InviteRecipient recipient=null;
		private Context context=null;
		private Type type;
		
		public SendInvite(Context _context,
						  Type _type,
						  InviteRecipient _recp)
		{
			recipient=_recp;
			context=_context;
			type=_type;
		}
		
		@Override
		public void onClick(DialogInterface arg0, int arg1)
		{
			try
			{
				if (recipient!=null &&
					arg1==DialogInterface.BUTTON_POSITIVE)
				{
					new SendInviteTask(context, new SendInviteCallbackImpl(context, recipient, recipient.name))
										.execute(recipient);
				}
			}
			catch (Exception ie)
			{
			}
		}
	}
}
