/*
 * Shows the photos of one album in a grid. The album comes from the launching intent, and an
 * AsyncTask either fetches its photos from the server or replays a list saved before a restart.
 * processPhotos then appends them as rows to a MatrixCursor that backs an SSAlbumsCursorAdapter. A
 * header spinner runs while the task is active and while the adapter reports images loading.
 * Tapping a cell opens PhotoImageFullScreen with the best available image URL. Cursor and photo
 * list are shared with the background thread, and cursor changes are posted to the handler created
 * with the activity.
 */
package com.calbevo.lib.activity.contacts.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.detail.PhotoImageFullScreen;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.item.ext.AlbumExtension;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.PictureExtension;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetailView extends TrackedActivity
{
	private static final String TAG = AlbumDetailView.class.getSimpleName();
	
	/**
	 * Bundle key for the fetched photo list, so a recreated activity can rebuild the grid without
	 * a server call.
	 */
	private static final String STATE_ALBUM_PHOTOS = "STATE_ALBUM_PHOTOS";
	public static final String KEY_ALBUM = "AlbumDetailView.KEY_ALBUM";
	/**
	 * Static, so the drawable is loaded once per process and reused by later instances.
	 */
	public static Drawable transparent = null;
	
	private AlbumExtension album = null;
	/**
	 * Written by the background task and saved in onSaveInstanceState; after a restore it holds
	 * the saved list that is replayed without a server load.
	 */
	private ArrayList<PictureExtension> photos = new ArrayList<PictureExtension>();
	/**
	 * Created in onCreate and closed in onDestroy; rows are only appended inside runnables posted
	 * to the handler.
	 */
	private MatrixCursor cursor = null;
	private SSAlbumsCursorAdapter _adapter = null;
	private Handler handler = new Handler();
	/**
	 * Items the adapter reports as still loading images; access is guarded by synchronizing on the
	 * list itself.
	 */
	private List<Object> waiting_for = new ArrayList<Object>();
	ImageView right_placeholder = null;
	Drawable spinner;
	AlbumPhotosTask mPhotoFetchTask = null;
	
	@Override
	protected void onDestroy()
	{
		// Cancelling makes processPhotos return at its next per-item check, so no further batch of
		// rows is posted.
		if(mPhotoFetchTask != null) mPhotoFetchTask.cancel(true);
		if(cursor!=null) cursor.close();
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_gallery);
		
		// 1. check if we can get the details from the launching intent
		if(album == null){
			Bundle extras = getIntent().getExtras();
			
			if(extras!=null)
			{
				// Stays null if there are no extras or the key is absent, which leads to the error
				// dialog branch below.
				album = (AlbumExtension) extras.getSerializable(KEY_ALBUM);	
			}
		}
		// the fetch task fills this cursor, so it exists before the task starts
		cursor = new MatrixCursor(DataStoreDefinition.Albums.photo_projection);
		if(album != null){
			setupDetailHeader();
			// After a restore the task is started from onRestoreInstanceState instead, so starting
			// it here too would fetch twice.
			if(savedInstanceState == null){
				mPhotoFetchTask = new AlbumPhotosTask();
				// An empty params array makes doInBackground default to a server load.
				mPhotoFetchTask.execute(new Boolean[0]);
			} 
		} else {
			// no album to show: report the error and close
			Dialog d  = NotificationUtilities.createOkDialog(AlbumDetailView.this, R.string.error_opening_view, null);
			d.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					AlbumDetailView.this.finish();
				}
			});
			d.show();
			// finish runs once the dialog is dismissed, so the grid setup below still runs.
		}
		
		if(transparent == null) transparent = getResources().getDrawable(R.drawable.transparent_box);
		GridView grid = (GridView)findViewById(R.id.gridview);
		_adapter = new SSAlbumsCursorAdapter(this, cursor, R.layout.album_gallery_image, SSAlbumsCursorAdapter.photo_list_from, SSAlbumsCursorAdapter.photo_list_to );
		_adapter.setImageLoadNotifier(loadingNotifier);
		grid.setAdapter(_adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				try{
					Cursor cursor = (Cursor)parent.getItemAtPosition(position);
					if(cursor!=null){
					// get the image to display...
						int galleryIdx = -1;
						// Columns are tried in order: large, then medium, then plain image. If
						// none exists, galleryIdx stays -1, getString throws, and the catch below
						// logs it.
						if ( cursor.getColumnIndex("lrg_img") >= 0) 
						{
				            galleryIdx = cursor.getColumnIndex("lrg_img");
				        } 
						else if ( cursor.getColumnIndex("med_img") >= 0) 
						{
				            galleryIdx = cursor.getColumnIndex("med_img");
				        }
						else if ( cursor.getColumnIndex("image") >= 0) 
						{
				            galleryIdx = cursor.getColumnIndex("image");
				        }
						
					
						AttachmentExtension.PhotoInfo info = AttachmentExtension.PhotoInfo.getPhotoInfo(cursor.getString(galleryIdx));
						if(info!=null && !TextUtils.isEmpty(info.url))
						{
							Intent intent = new Intent(AlbumDetailView.this, PhotoImageFullScreen.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("com.calbevo.lib.activity.detail.photo.image", info.url);
							// Only for these two networks is a full picture object rebuilt from
							// the row and passed along; other networks get just the URL.
							if(album.network==NetworkType.facebook || album.network==NetworkType.instagram)
							{
								PictureExtension picObject = new PictureExtension();
								picObject.network = album.network; 
								picObject.identifier = cursor.getString(cursor.getColumnIndex("ident"));
								picObject.picture_id = cursor.getString(cursor.getColumnIndex("photo_id"));
								picObject.source = cursor.getString(cursor.getColumnIndex("source"));
								picObject.description = cursor.getString(cursor.getColumnIndex("desc"));
								picObject.created = cursor.getLong(cursor.getColumnIndex("created"));
								picObject.favorite = cursor.getInt(cursor.getColumnIndex("favorite"))>0;
								picObject.share_url = cursor.getString(cursor.getColumnIndex("share_url"));
								picObject.setCommandsFromJSON(cursor.getString(cursor.getColumnIndex("commands")));
								picObject.like_count = cursor.getInt(cursor.getColumnIndex("like_count"));
								intent.putExtra("com.calbevo.lib.activity.detail.photo.attachment", picObject);
							}
							startActivity(intent);
						}
					}
				} catch(Exception ie){
					// Any failure reading the row, such as a missing column, is only logged and
					// the tap does nothing.
					Log.d(TAG, "onclick", ie);
				}
			}
			
		});
	}
	
	private void startSpinner(){
		if(right_placeholder==null) right_placeholder  = (ImageView)findViewById(R.id.simple_spinner);
		Drawable current = right_placeholder.getDrawable();
		// Stops a frame animation still running on the current drawable before the spinner
		// replaces it.
		if(current instanceof AnimationDrawable){
			AnimationDrawable anim = (AnimationDrawable)current;
			anim.stop();
		}

		if(spinner==null) spinner  = getResources().getDrawable(R.drawable.spinner_black_16); 
		right_placeholder.setImageDrawable(spinner);
		
		// Showing and rotating the view are posted to the handler, so they run after any
		// earlier-posted endSpinner.
		handler.post(new Runnable(){
			public void run()
			{
				right_placeholder.setVisibility(View.VISIBLE);
				right_placeholder.startAnimation(AnimationUtils.loadAnimation(AlbumDetailView.this, R.anim.rotate_indefinitly));
				if(spinner instanceof AnimationDrawable){
					((AnimationDrawable)spinner).stop();
					((AnimationDrawable)spinner).start();
				}
			}
		}); 
	}
	
	private void endSpinner(){
		if(right_placeholder==null) right_placeholder  = (ImageView)findViewById(R.id.simple_spinner);
		Drawable current = right_placeholder.getDrawable();
		if(current instanceof AnimationDrawable){
			AnimationDrawable anim = (AnimationDrawable)current;
			anim.stop();
		}
		
		// Posted like the start, so a start and an end queued in that order leave the spinner
		// hidden.
		handler.post(new Runnable(){
			public void run()
			{
				right_placeholder.clearAnimation();
				right_placeholder.setVisibility(View.INVISIBLE);
				if(spinner instanceof AnimationDrawable){
					((AnimationDrawable)spinner).stop();
				}
			}
		});
	}
	
	/**
	 * Each startloading records the item and posts a spinner start. Each finishLoading removes it
	 * and posts endSpinner only once nothing is left. For example, if A and B start and A
	 * finishes, the spinner stays; when B finishes, the list is empty and it hides.
	 */
	SSAlbumsCursorAdapter.LooadingNotifier loadingNotifier = new SSAlbumsCursorAdapter.LooadingNotifier(){
		public void startloading(Object attachment) {
			if(attachment!=null){
				synchronized(waiting_for){
					waiting_for.add(attachment);
					// start spinner
					handler.post(new Runnable(){
						public void run()
						{
							startSpinner();
						}
					});
				}
			}
		}
		public void finishLoading(Object attachment) {
			if(attachment!=null){
				synchronized(waiting_for){
					// remove(Object) drops a single matching entry, so an item reported twice
					// needs two finishes.
					waiting_for.remove(attachment);
					if(waiting_for.isEmpty()){
						handler.post(new Runnable(){
							public void run()
							{
								endSpinner();
							}
						});
					}
				}
			}
		}
	};
	
	protected void setupDetailHeader() 
	{
		TextView name = (TextView) findViewById(R.id.title);
		// With no album name, the title keeps the visibility set by the layout.
		if(!TextUtils.isEmpty(album.name))
		{
			name.setVisibility(View.VISIBLE);
			name.setText(album.name);
		}
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
		  	  // If the response carried no list, photos is null here; on restore, null is treated
		  	  // like empty and triggers a server fetch.
		  	  savedInstanceState.putSerializable(STATE_ALBUM_PHOTOS, photos);
		}
	  super.onSaveInstanceState(savedInstanceState);
	} 
	
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		
		if (savedInstanceState != null)
		{
		  	  photos = (ArrayList<PictureExtension>)savedInstanceState.getSerializable(STATE_ALBUM_PHOTOS);
		  	  // A null or empty saved list falls through to a full server fetch.
		  	  if(photos!=null && !photos.isEmpty())
		  	  {
				mPhotoFetchTask = new AlbumPhotosTask();
				// false tells doInBackground to skip the network and replay the saved list through
				// processPhotos.
				mPhotoFetchTask.execute(new Boolean[]{false});
			  }
		  	  else
		  	  {
		  		mPhotoFetchTask = new AlbumPhotosTask();
				mPhotoFetchTask.execute(new Boolean[0]);
		  	  }
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Runs on the task's background thread. Cursor rows are appended and the adapter is notified
	 * on the handler's thread.
	 */
	private void processPhotos(List<PictureExtension> pics){
		// Empty input posts nothing, so the adapter is not notified.
		if(pics==null || pics.isEmpty()) return;
		final List<PictureExtension> ready = new ArrayList<PictureExtension>();
		int numPrefetched = 0;
		// Prefetching only happens for more than 28 photos and is capped at 150. For example, with
		// 200 photos the first 150 are prefetched and all 200 are still added.
		boolean doPrefetch = pics.size() > 28;
		for(int i=0; i<pics.size(); i++)
		{
			// Returns before posting, so a task cancelled mid-loop adds none of this batch's rows.
			if(mPhotoFetchTask!=null && mPhotoFetchTask.isCancelled()) return;
			PictureExtension r = pics.get(i);
			try
			{
				if(doPrefetch && numPrefetched<150)
				{
					// If medium_url is null this throws; the catch skips that photo, so it never
					// reaches ready.
					String built_url = (String)Utilities.buildImageDownloadUri(r.medium_url.url, Utilities.ResizeType.gallery);
					UrlImageViewHelper.loadUrlDrawable(built_url, 2);
					numPrefetched++;
				}
				ready.add(r);
			}catch(Exception ie)
			{
				Log.e(TAG, "MatrixCursor item getContentValues fail", ie);
			}
		}
		// All rows are added in one posted runnable followed by a single notify, so the grid
		// updates once per batch.
		handler.post(new Runnable(){
			public void run()
			{
				for(PictureExtension p : ready)
				{
					try
					{
						// A row whose content values fail is skipped while the rest are still
						// added.
						cursor.addRow(DataStoreDefinition.Albums.getPhotoContentValues(p));
					}catch(Exception ie)
					{
						Log.e(TAG, "MatrixCursor item getContentValues fail", ie);
					}
				}
				_adapter.notifyDataSetChanged();
			}
		});
	}
	
	public class AlbumPhotosTask extends AsyncTask<Boolean, Void, Boolean>
	{
		/**
		 * Set on failure; onPostExecute does not read it.
		 */
		private Response.SocialScopeError error;

    	@Override
		protected void onPreExecute()
		{
			handler.post(new Runnable(){
				public void run()
				{
					startSpinner();
				}
			});
		}
    	
    	@Override
    	protected Boolean doInBackground(Boolean... params) 
    	{
    		Boolean result = Boolean.TRUE;
    		try
    		{
	    		CalbeVoApplication ss = (CalbeVoApplication)getApplicationContext();
	    		if(ss == null ) return Boolean.FALSE;
				
				Boolean server_load = Boolean.TRUE;
				
				// Only the first parameter is read; without it the task loads from the server.
				if(params!=null && params.length>0){
					server_load = (Boolean)params[0]; 
				}
				   		
	    		if(server_load){
					if(isCancelled()) return false;
		    		Arg[] content =
		    		{
			    		new Arg("id",album.identifier),
			    		new Arg("limit","300")
		    		};
		    		
		    		Request req = Request.get(AlbumDetailView.this, 
		    				RequestURI.ALBUM_PHOTOS, 
							content, null, null, null);
					
					Response response = req.execute(ss.getConnection());
					error = response.getException();
					if(error!=null)
					{
						result= Boolean.FALSE;
					}
					else
					{
						// Replaces the shared list from the background thread, so
						// onSaveInstanceState saves the latest server result.
						photos = (ArrayList<PictureExtension>)response.getContent("com.calbevo.lib.web.request.KEY_PHOTOS");
						processPhotos(photos);
					}
	    		} 
	    		else 
	    		{
	    			processPhotos(photos);
	    		}
    		}catch(CredentialsException ce)
        	{
    			// Credential failures map to code 400 with a localized message; any other
    			// exception maps to -1 with its message.
    			error = new Response.SocialScopeError(400, getString(R.string.error_400));
    			result = false;    			
        	}
    		catch(Exception e)
    		{
    			error = new Response.SocialScopeError(-1, e.getMessage());
    			result = Boolean.FALSE;
    		}
    		return result;
    	}
    	
    	@Override
        protected void onPostExecute(Boolean success) 
    	{
    		// Reuses onCancelled to hide the spinner after a normal finish, then clears the field
    		// so onDestroy has no finished task to cancel.
    		onCancelled();
    		mPhotoFetchTask = null;
        }
    	
    	@Override
        protected void onCancelled() 
		{
    		handler.post(new Runnable(){
				public void run()
				{
					endSpinner();
				}
			});
        }
	}
}
