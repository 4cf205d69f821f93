/*
 * Binds cursor rows about albums or photos to item views. Column indexes are looked up by name and
 * cached, refreshed whenever the cursor is changed or swapped, and lazily on first bind. The inner
 * ViewBinder chooses its formatting by comparing the bound column index with those cached values.
 * Image views get a resized download URL through UrlImageViewHelper, and the binder keeps a
 * LooadingNotifier supplied by the host.
 */
package com.calbevo.lib.activity.contacts.detail;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.util.Utilities;

public class SSAlbumsCursorAdapter extends SimpleCursorAdapter{
	
	/**
	 * Default album mapping: cover image, title, creation date and photo count, matched by
	 * position to album_list_to.
	 */
	public static final String[] album_list_from = 
	{ 
		"disp_img",
		"title",
		"created",
		"size"
	}; 
	
	public static final int[] album_list_to = 
	{
		R.id.image,
		R.id.title,
		R.id.created_date,
		R.id.size 
	};
	
	/**
	 * Photo grid mapping: only the image and the like count are bound.
	 */
	public static final String[] photo_list_from = 
	{ 
		"disp_img",
		"like_count"
	}; 
	
	public static final int[] photo_list_to = 
	{
		R.id.image,
		R.id.like_indicator
	};
	
	/**
	 * An index is -1 when the cursor lacks that column, and 0 before the first refresh.
	 */
	int CACHED_INDEX_DISPLAY_IMAGE, CACHED_INDEX_TITLE, CACHED_INDEX_CREATED_DATE, CACHED_INDEX_SIZE, CACHED_INDEX_LIKE_COUNT;

	public static Drawable transparent = null;
	/**
	 * Shared static buffer, cleared before each use when formatting the size column.
	 */
	private static StringBuffer sb = new StringBuffer();
	private static String SUFFIX_PHOTO = "photo";
	private static String SUFFIX_PHOTOS = "photos";
	SSAlbumViewBinder binder = null;
	
	public SSAlbumsCursorAdapter(Context context, Cursor c) 
	{
		this(context, c, R.layout.contact_album_item);
	}
	
	public SSAlbumsCursorAdapter(Context context, Cursor c, int resource) 
	{
		this(context, c, resource, album_list_from, album_list_to);
	}
	
	public SSAlbumsCursorAdapter(Context context, Cursor c, int resource, String[] from, int[] to) 
	{
		// Flags 0 registers no content observer, so row changes reach the view only through
		// notifyDataSetChanged.
		super(context, resource, c, from, to, 0);
		
    	binder = new SSAlbumViewBinder(context); 
		setViewBinder(binder);
	}
	
	/**
	 * Any exception from the superclass is swallowed and -1 is returned instead.
	 */
	@Override public long getItemId(int position) 
	{
		long l = -1;
		try
		{
			l = super.getItemId(position);
		}
		catch(Exception ie){}
		return l;
	}
	
	
	public void setImageLoadNotifier(LooadingNotifier _notifier){
		binder.setImageLoadNotifier(_notifier);
	}
	
	@Override
	public void changeCursor(Cursor c)
	{
		super.changeCursor(c);
		updateCachedColumnIndexes();
	}
	
	@Override
	public Cursor swapCursor(Cursor c)
	{
		Cursor old = super.swapCursor(c);
		updateCachedColumnIndexes();
		return old;
	}
	   
	@Override
	 public void changeCursorAndColumns(Cursor c, String[] from, int[] to) 
	 {
	      super.changeCursorAndColumns(c, from, to);
	      updateCachedColumnIndexes();
	 }
	
	private void updateCachedColumnIndexes()
	{
		Cursor cursor = getCursor();
		if(cursor != null)
		{
			CACHED_INDEX_DISPLAY_IMAGE = cursor.getColumnIndex("disp_img");
			CACHED_INDEX_TITLE = cursor.getColumnIndex("title");
			CACHED_INDEX_CREATED_DATE = cursor.getColumnIndex("created");
			CACHED_INDEX_SIZE = cursor.getColumnIndex("size");
			CACHED_INDEX_LIKE_COUNT = cursor.getColumnIndex("like_count");
		}
	}
	
	private class SSAlbumViewBinder implements ViewBinder
	{
		Context mContext;
		Resources resources = null;
		protected LooadingNotifier notifier;
		
		public SSAlbumViewBinder(Context context)
		{
			mContext = context;
			resources = mContext.getApplicationContext().getResources();
    		
    		if(transparent == null) transparent = resources.getDrawable(R.drawable.transparent_box);
		}
		
		public void setImageLoadNotifier(LooadingNotifier _notifier){
			notifier = _notifier;
		}
		
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
		{
			boolean result = true;
			
			// A title index of 0 is read as a cache that was never filled; a cursor without a
			// title column caches -1 and skips this.
			if(CACHED_INDEX_TITLE == 0){
				updateCachedColumnIndexes();
			}

			// Image views are checked before any index comparison, so every column mapped to an
			// image view is handled here.
			if(view instanceof URLImageView)
			{
				URLImageView photo = (URLImageView)view;
				if (photo != null)
				{
					String picUrl = cursor.getString(columnIndex);
					// Loads only into R.id.image with a non-empty URL; otherwise the image is
					// reset so a recycled view shows no previous picture.
					if(!TextUtils.isEmpty(picUrl) && view.getId() == R.id.image)
					{
						String built_url = (String)Utilities.buildImageDownloadUri(picUrl, Utilities.ResizeType.gallery);
						
						UrlImageViewHelper.setUrlDrawable(photo, built_url);
					}
					else
					{
						photo.resetImage();
					}
				}
			}
			else if(columnIndex == CACHED_INDEX_TITLE)
			{
				String stringVal = cursor.getString(columnIndex);
				TextView view1 = (TextView)view;
				if(stringVal == null)
				{
					stringVal = "";
				}
				view1.setText(stringVal);
			}
			else if(columnIndex == CACHED_INDEX_CREATED_DATE)
			{
				((TextView)view).setText(Constant.getDetailViewCreatedDate(1000L*cursor.getLong(columnIndex)));
			}
			else if(columnIndex == CACHED_INDEX_SIZE)
			{
				sb.setLength(0);
				// For example, 1 gives "1 photo", 5 gives "5 photos" and 0 gives "0 photo".
				int cnt = cursor.getInt(columnIndex);
				sb.append(cnt).append(" ");
				if(cnt>1) sb.append(SUFFIX_PHOTOS);
				else sb.append(SUFFIX_PHOTO);
				
				((TextView)view).setText(sb.toString());
			}
			else if(columnIndex == CACHED_INDEX_LIKE_COUNT)
			{
				int likeCount = cursor.getInt(columnIndex);
				// Zero or negative counts hide the view; for example, 3 shows "3" followed by the
				// likes label.
				if(likeCount <=0)
				{
					view.setVisibility(View.GONE);
					((TextView)view).setText(null);
				}
				else
				{
					String string = resources.getString(R.string.lbl_profile_stats_likes);
					((TextView)view).setText(String.valueOf(likeCount) + " " + string);
					view.setVisibility(View.VISIBLE);
				}
			}
			else 
			{
				// Returning false lets SimpleCursorAdapter bind this column with its default
				// handling.
				result = false;
			}
			return result;
		}
	}
	
	/**
	 * Callbacks a host implements to hear when an item's image starts and finishes loading.
	 */
	public interface LooadingNotifier {
		public void startloading(Object attachment);
		public void finishLoading(Object attachment);
	}
}
