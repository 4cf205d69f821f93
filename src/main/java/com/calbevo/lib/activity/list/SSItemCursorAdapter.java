/*
 * Renders a list of social-network items from a database cursor, choosing a row layout per item
 * and filling each row's views column by column through a custom view binder. The constructor
 * picks one of two column-to-view mappings based on the layout, and the cached column indexes are
 * re-read after every cursor change so the adapter and the binder can read neighbouring columns
 * directly. getView and newView store the current row's type in mCurrentPositionItemType, and the
 * nested binder reads it while sizing attachment images. The binder holds the context and adapter
 * only through weak references and caches parsed HTML summaries by item mid.
 */
package com.calbevo.lib.activity.list;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.NetworkStream;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.store.DataStoreDefinition.Items;
import com.calbevo.lib.util.HtmlUtils;
import com.calbevo.lib.util.Utilities;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Locale;

public class SSItemCursorAdapter extends SSHeaderListCursorAdapter {

	private static final boolean verbose_log = false;

	/**
	 * These are static, so the first SSItemViewBinder constructed loads them from application
	 * resources, and every adapter created afterwards shares the same objects.
	 */
	private static Drawable transparent = null;
	private static Drawable grey = null;
	private static String facebook_wall_post = null;

	/**
	 * Not final, because appendTagIdent rewrites it to tell log output from several adapters
	 * apart.
	 */
	private String TAG = SSItemCursorAdapter.class.getSimpleName();
	/**
	 * Layout inflated for any row that newView does not give a type-specific layout, and for every
	 * row in the photo and video layouts.
	 */
	private int mDefaultLayout = 0;
	/**
	 * Cleared only when the adapter is built with list_video_layout.
	 */
	private boolean hide_big_image = true;
	/**
	 * True for the photo and video layouts. It leaves the adapter with one view type, skips
	 * per-type inflation, and leaves the attch1 column indexes uncached.
	 */
	private boolean special_layout = false;
	private LayoutInflater inflator = null;

	/**
	 * When this equals "mentions", the created-date view shows the modified column instead of
	 * created.
	 */
	private String mTable = null;
	
	
	/**
	 * Columns a query should select so that the indexes cached in updateCachedColumnIndexes
	 * resolve to real columns instead of -1.
	 */
	public static final String[] projection_standard = new String[] {
		"_id",
		"mid",
		"src_user",
		"from_name",
		"from_username",
		"from_type",
		"network",
		"type",
		"is_new",
		"is_favorite",
		"topic_text",
		"stream_text",
		"profile_pic_url",
		"to_name",
		"with_names",
		"forwarded_pic_url",
		"forwarded_name",
		"filter_type",
		"attch1_img",
		"attch1_img_height",
		"attch1_img_width",
		"notify_url",
		"notify_id",
		"notify_cursor",
		"notify_type",
		
		"loc_info",
		"created",
		"attch_img_big",
		"attch_img_big_height",
		"attch_img_big_width",
		"like_count",
		"comment_count",
		"fwd_count",
		"modified",
		"attachment",
		"network_type"
	};
	
	/**
	 * Refers to the same array as projection_standard, so both layout families query identical
	 * columns.
	 */
	public static final String[] projection_filter = projection_standard;

	
	/**
	 * Paired by position with to_standard. Some columns repeat because one column feeds several
	 * views. For example, forwarded_pic_url drives the forwarded-by photo, the footer divider and
	 * the count padding. The binder dispatches on column index, and then on view id within that
	 * column.
	 */
	private static final String[] from_standard = {
		"from_name",
	    "from_username",
		"topic_text",
		"stream_text",
		"profile_pic_url",
		"forwarded_pic_url",
		"forwarded_pic_url",
		"forwarded_pic_url",
		"forwarded_name",
		"attch1_img",
		"filter_type",
		"filter_type",
		"loc_info",
		"created",
		"with_names",
		"attch1_img",
		"like_count",
		"like_count",
		"comment_count",
		"comment_count",
		"fwd_count",
		"fwd_count"
	};

	/**
	 * Must keep the same length and order as from_standard, 22 entries. Entry i binds column
	 * from_standard[i] into view to_standard[i].
	 */
	private static final int[] to_standard = {
		R.id.sender_name,
		R.id.sender_username,
		R.id.topic,
	    R.id.summary,
	    R.id.contact_photo,
	    R.id.forwarded_by_photo,
	    R.id.footer_divider,
	    R.id.count_padding,
	    R.id.forwarded_by_name,
	    R.id.attachment_img1,
	    R.id.play_icon,
	    R.id.mobile_incompatible,
	    R.id.venue_info,
	    R.id.created_date,
	    R.id.with_names,
	    R.id.gif_indicator,
	    R.id.like_count,
	    R.id.like_icon,
	    R.id.comment_count,
	    R.id.comment_icon,
	    R.id.forwarded_count,
	    R.id.forwarded_icon
	};
	/**
	 * Stay at -1 until updateCachedColumnIndexes runs against a cursor, and remain -1 for any
	 * column the cursor lacks. They are package-private so the nested binder can read them through
	 * its adapter reference.
	 */
	int CACHED_INDEX_ATTACH_IMG1 = -1;
	int CACHED_INDEX_ATTACH_IMG1_HEIGHT = -1;
	int CACHED_INDEX_ATTACH_IMG1_WIDTH = -1;
	int CACHED_INDEX_ATTACH_IMG_BIG = -1;
	int CACHED_INDEX_ATTACH_IMG_BIG_HEIGHT = -1;
	int CACHED_INDEX_ATTACH_IMG_BIG_WIDTH = -1;
	int CACHED_INDEX_FROM_NAME = -1;
	int CACHED_INDEX_FROM_USERNAME = -1;
	int CACHED_INDEX_NETWORK = -1;
	int CACHED_INDEX_NETWORK_TYPE = -1;
	int CACHED_INDEX_TOPIC = -1;
	int CACHED_INDEX_STREAM_TEXT = -1;
	int CACHED_INDEX_TO_NAME = -1;
	int CACHED_INDEX_WITH_NAMES = -1;
	int CACHED_INDEX_CREATED_DATE = -1;
	int CACHED_INDEX_MODIFIED_DATE = -1;
	int CACHED_INDEX_FILTER_TYPE = -1;
	int CACHED_INDEX_LOC_INFO = -1;
	int CACHED_INDEX_FORWARDED_USERNAME = -1;
	int CACHED_INDEX_FORWARDED_NAME = -1;
	int CACHED_INDEX_FORWARDED_PIC_URL = -1;
	int CACHED_INDEX_MID = -1;
	int CACHED_INDEX_GIF_INDICATOR = -1;
	int CACHED_INDEX_LIKE_COUNT = -1;
	int CACHED_INDEX_COMMENT_COUNT = -1;
	int CACHED_INDEX_FORWARDED_COUNT = -1;
	
		
	/**
	 * Identical to from_standard except that the attachment entries read attch_img_big, so the
	 * photo and video layouts put the big image into attachment_img1 and test it for the gif
	 * indicator.
	 */
	private static final String[] from_filter = {
		"from_name",
	    "from_username",
		"topic_text",
		"stream_text",
		"profile_pic_url",
		"forwarded_pic_url",
		"forwarded_pic_url",
		"forwarded_pic_url",
		"forwarded_name",
		"attch_img_big",
		"filter_type",
		"filter_type",
		"loc_info",
		"created",
		"with_names",
		"attch_img_big",
		"like_count",
		"like_count",
		"comment_count",
		"comment_count",
		"fwd_count",
		"fwd_count"
	};

	/**
	 * Same view ids in the same order as to_standard. Only the source columns differ between the
	 * two mappings.
	 */
	private static final int[] to_filter = {
		R.id.sender_name,
		R.id.sender_username,
		R.id.topic,
	    R.id.summary,
	    R.id.contact_photo,
	    R.id.forwarded_by_photo,
	    R.id.footer_divider,
	    R.id.count_padding,
	    R.id.forwarded_by_name,	
	    R.id.attachment_img1,
	    R.id.play_icon,
	    R.id.mobile_incompatible,
	    R.id.venue_info,
	    R.id.created_date,
	    R.id.with_names,
	    R.id.gif_indicator,
	    R.id.like_count,
	    R.id.like_icon,
	    R.id.comment_count,
	    R.id.comment_icon,
	    R.id.forwarded_count,
	    R.id.forwarded_icon
	};

	/**
	 * Type of the row currently being built or bound. getView sets it before the parent binds the
	 * row, so the binder sees the right type even when a recycled view skips newView.
	 */
	protected int mCurrentPositionItemType = -1;
	
	/**
	 * Replaces any earlier suffix instead of stacking suffixes, so calling it with "feed" and then
	 * with "search" leaves "SSItemCursorAdapter - search".
	 */
	public void appendTagIdent(String ident) {
		TAG = SSItemCursorAdapter.class.getSimpleName() + " - " + ident;
	}
	
	/**
	 * Uses list_basic_layout, which selects the standard mapping and the six-type per-row layout
	 * choice.
	 */
	public SSItemCursorAdapter(Context context, Cursor c) {
		this(context, c, R.layout.list_basic_layout);
	}
	
	/**
	 * Both branches yield the same column set, because projection_filter refers to
	 * projection_standard.
	 */
	public static String[] getProjectionForLayout(int layout) {
		boolean filter_layout = false;
		if (layout == R.layout.list_photo_layout || layout == R.layout.list_video_layout) {
			filter_layout = true;
		}
		return filter_layout ? projection_filter : projection_standard;
	}
	
	/**
	 * The order of steps matters. The parent stores the mapping first, special_layout is set next,
	 * and then the indexes are cached, because that step reads special_layout. Finally the binder
	 * is installed. With a null cursor the indexes stay -1 until a cursor is supplied.
	 */
	public SSItemCursorAdapter(Context context, Cursor c, int layout) {
		
		// The layout test is written inline here because the super call must be the constructor's
		// first statement, before any field can hold the result.
		super(context, layout, c, layout == R.layout.list_photo_layout || layout == R.layout.list_video_layout ? from_filter : from_standard, 
														layout == R.layout.list_photo_layout || layout == R.layout.list_video_layout ? to_filter : to_standard, 0);
		
		mDefaultLayout = layout;
		if (layout == R.layout.list_photo_layout || layout == R.layout.list_video_layout) {
			special_layout = true;
		}
		
		if (layout == R.layout.list_video_layout) {
			hide_big_image = false;
		}
		
		inflator = LayoutInflater.from(context); 
		
		updateCachedColumnIndexes();

		setViewBinder(new SSItemViewBinder(context, this));

	}

	/**
	 * Only logs before delegating to the parent's content-change handling.
	 */
	@Override
	protected void onContentChanged() {
		Log.d(TAG, "yyyyyyContent CHangeddd");
		super.onContentChanged();
	}
	
	
	/**
	 * Tells the list that a row keeps its id across data changes, using the ids returned by
	 * getItemId.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void setTableName(String tableName) {
		mTable = tableName;
	}
	
	/**
	 * The new cursor may order its columns differently, so the indexes are re-read. As in the
	 * parent, the old cursor is returned to the caller without being closed.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		Cursor c = super.swapCursor(newCursor);
		updateCachedColumnIndexes();
		return c;
	}
	
	/**
	 * The parent closes the previous cursor. The indexes are then refreshed for the new one.
	 */
	@Override
	public void changeCursor(Cursor c) {
		super.changeCursor(c);
		updateCachedColumnIndexes();
	}
	
	
	/**
	 * Replaces the mapping too. The binder still dispatches on the cached indexes, so any new
	 * mapping must use the same column names to bind correctly.
	 */
	public void changeCursorAndColumns(Cursor c, String[] from, int[] to) {
		super.changeCursorAndColumns(c, from, to);
		updateCachedColumnIndexes();
	}

	/**
	 * Returns early on a null cursor, which keeps the previous indexes. Each lookup yields -1 when
	 * the column is absent, and the binder never matches -1 because the parent only passes columns
	 * it found.
	 */
	private void updateCachedColumnIndexes() {
		final Cursor cursor = getCursor();
		if(cursor == null) return;
		// Reset before the lookup so the value always comes from the current cursor rather than an
		// earlier one.
		CACHED_INDEX_ATTACH_IMG_BIG = -1;
		if(CACHED_INDEX_ATTACH_IMG_BIG == -1) {
			CACHED_INDEX_ATTACH_IMG_BIG = cursor.getColumnIndex("attch_img_big");
		}
		CACHED_INDEX_ATTACH_IMG_BIG_HEIGHT = cursor.getColumnIndex("attch_img_big_height");
		CACHED_INDEX_ATTACH_IMG_BIG_WIDTH = cursor.getColumnIndex("attch_img_big_width");
		CACHED_INDEX_FROM_NAME = cursor.getColumnIndex("from_name");
		CACHED_INDEX_FROM_USERNAME = cursor.getColumnIndex("from_username");
		CACHED_INDEX_NETWORK = cursor.getColumnIndex("network");
		CACHED_INDEX_NETWORK_TYPE = cursor.getColumnIndex("network_type");
		CACHED_INDEX_TOPIC = cursor.getColumnIndex("topic_text");
		CACHED_INDEX_STREAM_TEXT = cursor.getColumnIndex("stream_text");
		CACHED_INDEX_TO_NAME = cursor.getColumnIndex("to_name");
		CACHED_INDEX_WITH_NAMES = cursor.getColumnIndex("with_names");
		CACHED_INDEX_CREATED_DATE = cursor.getColumnIndex("created");
		CACHED_INDEX_MODIFIED_DATE = cursor.getColumnIndex("modified");
		CACHED_INDEX_FORWARDED_PIC_URL = cursor.getColumnIndex("forwarded_pic_url");
		CACHED_INDEX_FORWARDED_USERNAME = cursor.getColumnIndex("forwarded_username");
		CACHED_INDEX_FORWARDED_NAME = cursor.getColumnIndex("forwarded_name");		
		CACHED_INDEX_FILTER_TYPE = cursor.getColumnIndex("filter_type");
		CACHED_INDEX_LOC_INFO = cursor.getColumnIndex("loc_info");			
		CACHED_INDEX_MID = cursor.getColumnIndex("mid");			
		CACHED_INDEX_LIKE_COUNT = cursor.getColumnIndex("like_count");			
		CACHED_INDEX_COMMENT_COUNT = cursor.getColumnIndex("comment_count");			
		CACHED_INDEX_FORWARDED_COUNT = cursor.getColumnIndex("fwd_count");			
		// special_layout is fixed at construction, so in the photo and video layouts these three
		// indexes stay -1. The binder then reaches the big-image branch instead of the attch1
		// branch.
		if (!special_layout) {
			CACHED_INDEX_ATTACH_IMG1_HEIGHT = cursor.getColumnIndex("attch1_img_height");
			CACHED_INDEX_ATTACH_IMG1_WIDTH = cursor.getColumnIndex("attch1_img_width");
			CACHED_INDEX_ATTACH_IMG1 = cursor.getColumnIndex("attch1_img");
		}
	}

	/**
	 * Any exception thrown by the parent lookup is swallowed and Long.MIN_VALUE is returned, so
	 * callers must treat that value as "no id".
	 */
	public long getItemId(int position) {
		long id = Long.MIN_VALUE;
		try {
			id = super.getItemId(position);
		} catch(Exception e) {
			
		}
		return id;
	}
	
	/**
	 * With a count of 5, positions 0 through 4 are valid and -1 and 5 are not.
	 */
	public boolean isValidPosition(int selectedPosition) {
		if (selectedPosition >= 0 && selectedPosition < getCount()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The parent's getItem moves the cursor to the position and returns it, or returns null when
	 * there is no cursor. In that case this method returns null as well.
	 */
	public String getItemMid(int selectedPosition) {
		Cursor cursor = (Cursor) super.getItem(selectedPosition);
		String mid = null;
		if (cursor != null) {						
			mid = cursor.getString(CACHED_INDEX_MID);			
		}
		return mid;
	}
	
	/**
	 * Tests filter_type bits in a fixed order: 1 for photo, then 8 for video, then 4. For example,
	 * filter_type 9 yields the photo type because bit 1 wins. Bit 4 rows are the Facebook type
	 * when network is facebook. Otherwise they become the small-photo type when an attachment
	 * narrower than a quarter of list_photo_width exists, and the basic type if not. ListView
	 * recycles views separately for each type returned here.
	 */
	public int getItemViewType(int position) {
		
		Cursor cursor = (Cursor) super.getItem(position);
		if (cursor != null) {			
			int filter_type = cursor.getInt(CACHED_INDEX_FILTER_TYPE);
			// image
			if ((filter_type & 1) == 1) {
				return Items.ITEM_TYPE_PHOTO;
			}
			
			// video
			if ((filter_type & 8) == 8) {
				return Items.ITEM_TYPE_VIDEO;
			}
			
			if ((filter_type & 4) == 4) {
				// facebook
				if (cursor.getInt(CACHED_INDEX_NETWORK) == NetworkType.facebook) {
					return Items.ITEM_TYPE_FACEBOOK;
				} else {
					
					// Both the URL and the width must be present before the small-photo check. A
					// failed read falls through to the basic type.
					if (!cursor.isNull(CACHED_INDEX_ATTACH_IMG1) && !cursor.isNull(CACHED_INDEX_ATTACH_IMG1_WIDTH)) {
						try {
							int height = cursor.getInt(CACHED_INDEX_ATTACH_IMG1_HEIGHT);
							int org_width = cursor.getInt(CACHED_INDEX_ATTACH_IMG1_WIDTH);
							// For example, if list_photo_width were 480, an attachment 100 wide
							// gives the small-photo type and one 120 wide does not.
							if (org_width > -1 && org_width < Constant.list_photo_width / 4) {								
								return Items.ITEM_TYPE_SMALL_PHOTO;								
							}
						} catch (Exception e) {
						}
					}
					
					return Items.ITEM_TYPE_BASIC;
				}
			}	
		 
			return Items.ITEM_TYPE_BASIC;
		} else {
			return Items.ITEM_TYPE_BASIC;
		}
	}
	
	/**
	 * Records the type before the parent binds, because a recycled convertView skips newView and
	 * the binder still needs this row's type.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		mCurrentPositionItemType = getItemViewType(position);
		
		return super.getView(position, convertView, parent);
	}

	/**
	 * Photo rows and every row in the special layouts fall back to mDefaultLayout. Inflating with
	 * attachToRoot false gives the row the parent's layout params without adding it to the list.
	 */
	public View newView(
		Context context, 
		Cursor cursor, 
		ViewGroup parent) {
		
		View newView = null;
		
		// The cursor is already positioned on the row being created, so its position gives the
		// same type that getView computed.
		mCurrentPositionItemType = getItemViewType(cursor.getPosition());
		
		if (!special_layout) {
			
			if (mCurrentPositionItemType == Items.ITEM_TYPE_PHOTO) {
			} else if (mCurrentPositionItemType == Items.ITEM_TYPE_VIDEO) {
				newView = inflator.inflate(R.layout.list_video_layout, parent, false);
			} else if (mCurrentPositionItemType == Items.ITEM_TYPE_FACEBOOK) {
				newView = inflator.inflate(R.layout.list_facebook_layout, parent, false);
			} else if (mCurrentPositionItemType == Items.ITEM_TYPE_SMALL_PHOTO) {
				newView = inflator.inflate(R.layout.list_small_photo_layout, parent, false);
			}
			
		} else if (special_layout) {
			
		}
		
		//if still need to use default 
		if (newView == null) {
			newView = inflator.inflate(mDefaultLayout, parent, false);
		}		
		
		return newView;
	}
	
	/**
	 * One type for the photo and video layouts. Otherwise six slots, so ListView keeps a separate
	 * recycling pool for each row type.
	 */
	@Override
	public int getViewTypeCount() {
		return special_layout ? 1 : 6;
	}
	
	
	
	
    /**
     * Returns true for every column, so the parent's default text or image binding never runs. It
     * dispatches first on view class, so URLImageView columns are handled together, and then on
     * the adapter's cached column indexes.
     */
    private static class SSItemViewBinder implements SimpleCursorAdapter.ViewBinder {
    	
    	private static String TAG = SSItemViewBinder.class.getSimpleName();    	
   
    	/**
    	 * Scratch buffer shared by the count and wall-post branches. Each use resets it with
    	 * setLength(0) first.
    	 */
    	private StringBuffer sb = null;
    	Resources mResources = null;
    	/**
    	 * Parsed HTML summaries keyed by item mid. With access order enabled, iteration runs from
    	 * the least to the most recently read entry.
    	 */
    	LinkedHashMap<String, Spanned> mCachedSpans = null;
    	Reference<Context> mContext;
    	Reference<SSItemCursorAdapter> _adapter;
    	
    	public SSItemViewBinder(Context context, SSItemCursorAdapter adapter) {
    		
    		mContext = new WeakReference<Context>(context);
    		
    		_adapter = new WeakReference<SSItemCursorAdapter>(adapter);
    		
    		// Uses application resources so the loaded drawables and strings do not depend on the
    		// Activity that created the binder.
    		mResources = context.getApplicationContext().getResources();
    		if (transparent == null) {
    			transparent = (Drawable) mResources.getDrawable(R.drawable.transparent_box);
    		}
    		
    		if (grey == null) {
    			grey = (Drawable) mResources.getDrawable(R.drawable.grey_box);
    		}
    		
    		if (facebook_wall_post == null) {
    			facebook_wall_post = mResources.getString(R.string.facebook_wall_post);
    		}

    		mCachedSpans = new LinkedHashMap<String, Spanned>(20, 0.75f, true);

		}

    	/**
    	 * Receives each column and view pair from the mapping arrays. Several views share a
    	 * column, so branches check view ids where the same column feeds different views.
    	 */
    	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    		
    		SSItemCursorAdapter adapter = _adapter.get();
    		
    		// Profile pictures are rewritten into a network-specific download URL sized for
    		// profiles. An empty URL clears the image and removes the view from the layout.
    		if (view instanceof URLImageView && 	(view.getId() == R.id.contact_photo || view.getId() == R.id.forwarded_by_photo)) {
    			    			
    			String url = cursor.getString(columnIndex);    			
    			if (!TextUtils.isEmpty(url)) {
    				
    				int srcNetwork = cursor.getInt(adapter.CACHED_INDEX_NETWORK);
    				
    				// The network column value is narrowed to a byte for the URI builder, so only
    				// values in the byte range pass through unchanged.
    				String built_url = (String) Utilities.buildProfileImageDownloadUri((byte) srcNetwork, url, Utilities.ResizeType.profile);
    				
    				((URLImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
    				UrlImageViewHelper.setUrlDrawable(((URLImageView) view), built_url, 1);
					view.setVisibility(View.VISIBLE);
    			} else {
    				((URLImageView) view).resetImage(true, true);
    				view.setVisibility(View.GONE);
    			}
    			return true;
    		} else if (view instanceof URLImageView) {
    			
    			// Attachment images. The row height is derived from the stored image dimensions
    			// before the image is requested.
    			URLImageView photo = ((URLImageView) view);
    			String url = cursor.getString(columnIndex);    			
    			
    			
    			long filter_type = cursor.getInt(adapter.CACHED_INDEX_FILTER_TYPE);
    			
    			if (!TextUtils.isEmpty(url)) {
    				
    				int layout_height;
    				
    				// video
    				if ((filter_type & 8) == 8) {
						layout_height = Constant.list_video_height;
						int list_video_width = Constant.list_video_width;						
	    			} else {
	    				
	    				layout_height = Constant.list_photo_height;
	    				
	    				int org_height = -1;
	    				int org_width = -1;
	    				int desired_width = Constant.list_photo_width;
	    				
						// The dimension columns are chosen to match whichever attachment column is
						// being bound. Any other column leaves both values at -1.
						if (columnIndex == adapter.CACHED_INDEX_ATTACH_IMG1) {
							org_height = cursor.getInt(adapter.CACHED_INDEX_ATTACH_IMG1_HEIGHT);
							org_width = cursor.getInt(adapter.CACHED_INDEX_ATTACH_IMG1_WIDTH);							
						} else if (columnIndex == adapter.CACHED_INDEX_ATTACH_IMG_BIG) {
							org_height = cursor.getInt(adapter.CACHED_INDEX_ATTACH_IMG_BIG_HEIGHT);
							org_width = cursor.getInt(adapter.CACHED_INDEX_ATTACH_IMG_BIG_WIDTH);							
						}	    					    				
    				
	    				// A height of -1 means the dimensions are unknown, so the default height
	    				// is kept and the image is center-cropped to fill it.
	    				if (org_height > -1) {
	    				
		    				// Small originals are shown at double size only if both sides reach an
		    				// eighth of list_photo_width. With 480, a 100x90 image becomes 200
		    				// wide and round(200 * 0.9) = 180 high, while a 50x50 image is hidden.
		    				if (org_width < Constant.list_photo_width / 4) {		    					
		    					if (org_width >= Constant.list_photo_width / 8 && org_height >= Constant.list_photo_width / 8) {
		    						desired_width = org_width * 2;
		    					} else {
		    						photo.setVisibility(View.GONE);
		    						return true;
		    					}
		    				}
		    				
		    				int desired_height = Math.round(desired_width * ((float) org_height / (float) org_width));
		    				
		    				if (desired_height != Constant.list_photo_height) {
		    					layout_height = desired_height;
		    				}
	    				} else {
	    					photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    				}
	    			}
    				
    				// Facebook rows that are neither photo nor video keep their layout's own
    				// height. All other rows take the computed height.
    				if (photo.getHeight() != layout_height) {
    					if (
						((filter_type & 1) == 1
						|| ((filter_type & 8) == 8)
						|| (adapter.mCurrentPositionItemType != Items.ITEM_TYPE_FACEBOOK))
    					) {
							photo.getLayoutParams().height = layout_height;
    					}
    				}
									
					// While the adapter reports itself busy, the image is cleared instead of
					// downloaded, so nothing is fetched at that time.
					if (adapter != null && adapter.isBusy()) {
						photo.resetImage(true, true);
					} else {
						String built_url = (String) Utilities.buildImageDownloadUri(url, Utilities.ResizeType.stream);
						
						photo.setVisibility(View.VISIBLE);
						UrlImageViewHelper.setUrlDrawable(photo, built_url);
					}

					return true;
					
    			} else {    				
    				// With no URL, bits 0x10 and 0x20 keep the cleared view visible so its space
    				// stays in the row. Otherwise the view is removed.
    				photo.resetImage(true, true);
    				// mobile incompatible
    				if ((filter_type & 0x10) == 16) {
    					photo.setVisibility(View.VISIBLE);
    				} else if ((filter_type & 0x20) == 32) {
    					photo.setVisibility(View.VISIBLE);
    				} else {
    					photo.setVisibility(View.GONE);
    				}
    				
    			}
    			return true;
    			
    		} else if (columnIndex == adapter.CACHED_INDEX_FROM_NAME) {

    			// A null name is shown as an empty string rather than the text "null".
    			String stringValue = cursor.getString(columnIndex);
    			
    			((TextView) view).setText(stringValue == null ? "" : stringValue);
    			return true;
    		} else if (columnIndex == adapter.CACHED_INDEX_FROM_USERNAME) {

    			int net = -1;
    			
    			// A missing or non-numeric network column leaves net at -1, so none of the network
    			// checks below match.
    			try {
    				String network = cursor.getString(adapter.CACHED_INDEX_NETWORK);
    				if (network == null) network = "";    											
    				net = Integer.parseInt(network);
    			} catch (Exception e) {
    				Log.e(TAG, "IconEx:" + e.toString());
    			}
    			
    			String stringValue = cursor.getString(columnIndex);
    			stringValue = stringValue + " ";
    			String sValue = cursor.getString(adapter.CACHED_INDEX_NETWORK_TYPE);				
    			if (sValue != null) {
    				try {
						int streamId = Integer.parseInt(sValue);
    					if (streamId > -1) {
    						stringValue = "";    						
    					}
    				} catch (Exception e) {}
    			}
    			if (net == NetworkType.facebook || net == NetworkType.foursq || net == NetworkType.appia) {
    				stringValue = "";
    			}

				((TextView) view).setText(stringValue);
    			return true;    			
    		} else if (columnIndex == adapter.CACHED_INDEX_LOC_INFO) {
    			
    			String value = cursor.getString(columnIndex);
    			if (!TextUtils.isEmpty(value)) {
    				view.setVisibility(View.VISIBLE);
    				if (view.getId() == R.id.venue_info) {
    					((TextView) view).setText(value);
    				}
    				
    			} else {
    				view.setVisibility(View.GONE);
    			}
    			return true;
    			
    		} else if (columnIndex == adapter.CACHED_INDEX_NETWORK) {
    			// the network icon is set together with the created date
    			return true;
    			
    		} else if (columnIndex == adapter.CACHED_INDEX_TOPIC) {
    			if (view != null) {
        			String stringValue = cursor.getString(columnIndex);
        			if (!TextUtils.isEmpty(stringValue)) {
        				view.setVisibility(View.VISIBLE);
        				((TextView) view).setText(stringValue);    				
        			} else {    				
        				view.setVisibility(View.GONE);    				
        			}
    			}
    			return true;
			} else if (columnIndex == adapter.CACHED_INDEX_STREAM_TEXT) {

				TextView summary = (TextView) view;
    			String txt = cursor.getString(columnIndex);    			
    			if (TextUtils.isEmpty(txt)) {
    				summary.setVisibility(View.GONE);
    			} else {
    				summary.setVisibility(View.VISIBLE);
	    			if (txt == null) txt = "";
	    			
	    			if (sb == null) sb = new StringBuffer();
	    			
    				if (!cursor.isNull(adapter.CACHED_INDEX_TO_NAME)) {
    					int net = -1;
    					String stringValue = cursor.getString(adapter.CACHED_INDEX_NETWORK);	    				
    					if (stringValue != null) {
        					try {
        						net = Integer.parseInt(stringValue);
        					} catch (Exception e) {
        						Log.e(TAG, "Wall post Network Ex:" + e.toString());
        					}
    					} 
    					switch (net) {
    					case NetworkType.facebook: // facebook
        					sb.setLength(0);
        					// The wall-post template from resources has its [NAME] placeholder
        					// replaced by to_name, followed by a space and the post text.
        					sb.append(TextUtils.replace(facebook_wall_post, new String[] {"[NAME]"}, new String[] {cursor.getString(adapter.CACHED_INDEX_TO_NAME)}));
        					sb.append(" ");	    						
        					sb.append(txt);
        					summary.setText(sb.toString());
    						break;
						case NetworkType.tumblr: // tumblr
							try {
								summary.setText(txt);									
							} catch (Exception e) {
								summary.setText(mResources.getString(R.string.error_parsing_post_summary));
							}
							break;
    					default:
    						summary.setText(txt);
    						break;
    					}
    					
    				} else {
    					int net = -1;
    					String stringValue = cursor.getString(adapter.CACHED_INDEX_NETWORK);	    				
    					if (stringValue != null) {
        					try {
        						net = Integer.parseInt(stringValue);
        					} catch (Exception e) {
        					}
    					}
    					// tumblr posts are HTML
    					if (net == NetworkType.tumblr && !TextUtils.isEmpty(txt)) {
    						try {
    							summary.setText(txt);
    							String itemMid = cursor.getString(adapter.CACHED_INDEX_MID);
    							if (mCachedSpans.containsKey(itemMid)) {
	    							summary.setText(mCachedSpans.get(itemMid), TextView.BufferType.SPANNABLE);
    							} else {
    								final Spanned resultSpan = HtmlUtils.fromHtml(mContext.get(), txt);
		    						summary.setText(resultSpan	, TextView.BufferType.SPANNABLE);		    						
		    						mCachedSpans.put(itemMid, resultSpan);
    							}
    						} catch (Exception e) {
    							summary.setText(mResources.getString(R.string.error_parsing_post_summary));
    						}
    					} else {
    						summary.setText(txt);
    					}
    				}
    			}
    			return true;
    			
    		} else if (columnIndex == adapter.CACHED_INDEX_CREATED_DATE) {
    			if (TextUtils.equals(adapter.mTable, "mentions")) {
    				((TextView) view).setText(Constant.dateAgo.getDateAgoDescription(cursor.getLong(adapter.CACHED_INDEX_MODIFIED_DATE)) + "  ");
    			} else {
    				((TextView) view).setText(Constant.dateAgo.getDateAgoDescription(cursor.getLong(columnIndex)) + "  ");
    			}
    			
    			// A network value that is missing or unparsable gives -1, which selects the
    			// unknown icon.
    			int net = -1;
    			
    			try {
    				String network = cursor.getString(adapter.CACHED_INDEX_NETWORK);
    				if (network == null) network = "";    											
    				net = Integer.parseInt(network);
    			} catch (Exception e) {
    				Log.e(TAG, "IconEx:" + e.toString());
    			}
    			
    			Drawable netIcon = null;
				switch (net) {
					case NetworkType.facebook: {
						netIcon = Constant.facebook_icon;
					} break;			
					case NetworkType.instagram: {
						netIcon = Constant.instagram_icon;
					} break;
					case NetworkType.tumblr: {
						netIcon = Constant.tumblr_icon;
					} break;
					// Twitter items use a stream-specific icon from network_type when one exists,
					// and fall back to the generic twitter icon.
					case NetworkType.twitter: {
						
						Drawable streamIcon = null;
	    				String sValue = cursor.getString(adapter.CACHED_INDEX_NETWORK_TYPE);				
	    				if (sValue != null) {
	    					try {
	    						streamIcon = NetworkStream.getListIcon(Integer.parseInt(sValue));
	    					} catch (Exception e) {}	    					
	    				}					
	    				if (streamIcon != null) {					
	    					netIcon = streamIcon;
	    				} else {
	    					netIcon = Constant.twitter_icon;
	    				}
						
					} break;
					case NetworkType.reddit: {
						netIcon = Constant.reddit_icon;
					} break;
					case NetworkType.appia: {
						netIcon = Constant.application_ad_icon;
					} break;
					case NetworkType.foursq: {
						netIcon = Constant.foursquare_icon;
					} break;
					default: {					    				
						netIcon = Constant.unknown_icon;				
					}
    			}
				
				// The time icon goes on the left and the network icon on the right of the date
				// text.
				if (netIcon != null) {
					((TextView) view).setCompoundDrawablesWithIntrinsicBounds(mContext.get().getResources().getDrawable(R.drawable.ic_time), null, netIcon, null);
				}
    			return true;
    		} else if (columnIndex == adapter.CACHED_INDEX_FILTER_TYPE) {
    			long filter_type = cursor.getLong(columnIndex);
    			if (view.getId() == R.id.mobile_incompatible) {
    				if ((filter_type & 0x10L) == 16L) {
    					view.setVisibility(View.VISIBLE);
    				} else {
    					view.setVisibility(View.GONE);
    				}    				
    			} else if (view.getId() == R.id.play_icon) {
    				if ((filter_type & 8L) == 8L || (filter_type & 0x20L) == 32L) {
        				view.setVisibility(View.VISIBLE);
        			} else {
        				view.setVisibility(View.GONE);
        			}
    			}
    			return true;
    		} else if (columnIndex == adapter.CACHED_INDEX_FORWARDED_PIC_URL) {
    			if (view != null) {
	    			if (view.getId() == R.id.footer_divider || view.getId() == R.id.count_padding) {
	    				
	    				if (	TextUtils.isEmpty(cursor.getString(columnIndex)) && 
	    						TextUtils.isEmpty(cursor.getString(adapter.CACHED_INDEX_WITH_NAMES)) &&
	    						cursor.getInt(adapter.CACHED_INDEX_LIKE_COUNT) <= 0 &&
	    						cursor.getInt(adapter.CACHED_INDEX_COMMENT_COUNT) <= 0 &&
	    						cursor.getInt(adapter.CACHED_INDEX_FORWARDED_COUNT) <= 0 
	    								){	    					
	    					view.setVisibility(View.GONE);
	    				} else {
	    					view.setVisibility(View.VISIBLE);    					
	    				}
	    			}
    			} 	
    			return true;
    			
    		} else if (columnIndex == adapter.CACHED_INDEX_FORWARDED_NAME) {
    			String stringValue = cursor.getString(columnIndex);    			
    			if (TextUtils.isEmpty(stringValue)) {
    				view.setVisibility(View.GONE);
    			} else {
    				
    				view.setVisibility(View.VISIBLE);
    				
    				if (stringValue == null) {
    					((TextView) view).setText("");
    				} else {
    					
	    				((TextView) view).setText(new StringBuilder()
	    											.append(mResources.getString(R.string.source_via))
	    											.append(" ")
	    											.append(stringValue)
	    										.toString());
    				}
    			}
    			return true;
    			
    		} else if (columnIndex == adapter.CACHED_INDEX_WITH_NAMES) {

    			String stringValue = cursor.getString(columnIndex);

    			if (TextUtils.isEmpty(stringValue)) {
    				view.setVisibility(View.GONE);
    			} else {    		
    				
    				view.setVisibility(View.VISIBLE);
    				
    				if (stringValue == null) {
    					((TextView) view).setText("");
    				} else {   

	    				((TextView) view).setText(new StringBuilder()
													.append(mResources.getString(R.string.post_with))
									    			.append(" ")
									    			.append(stringValue)
									    		.toString());	    				
	   				}    	    			    					    							
    			}    			
    			return true;
    		} else if (columnIndex == adapter.CACHED_INDEX_LIKE_COUNT) {
    			
    			int likeCount = cursor.getInt(columnIndex);    			
    			if (likeCount <= 0) {
    				view.setVisibility(View.GONE);
    			} else {    	
    				
    				if (view.getId() == R.id.like_count) {
	    				if (sb == null) sb = new StringBuffer();						
						sb.setLength(0);						
	    				sb.append(NumberFormat.getInstance().format(likeCount));
	    				 
						((TextView) view).setText(sb.toString());		
    				} else {
    					
	    				switch (cursor.getInt(adapter.CACHED_INDEX_NETWORK)) {				
						case NetworkType.facebook: {
							((ImageView) view).setImageResource(R.drawable.ic_list_item_thumb);
						} break;			
						case NetworkType.instagram: {
							((ImageView) view).setImageResource(R.drawable.ic_list_item_heart);
						} break;
						case NetworkType.tumblr: {
							((ImageView) view).setImageResource(R.drawable.ic_list_item_heart);
						} break;
						case NetworkType.twitter: {
							((ImageView) view).setImageResource(R.drawable.ic_list_item_heart);	    								    					
						} break;
						case NetworkType.reddit: {
							((ImageView) view).setImageResource(R.drawable.ic_list_item_heart);
						} break;
						case NetworkType.appia: {
							((ImageView) view).setImageResource(R.drawable.ic_list_item_heart);
						} break;
						case NetworkType.foursq: {
							((ImageView) view).setImageResource(R.drawable.ic_list_item_heart);
						} break;
						default: {					    				
							((ImageView) view).setImageResource(R.drawable.ic_list_item_heart);				
						}
		    			}	    				
	    					    							
    				}
    				
					view.setVisibility(View.VISIBLE);									
    			}
    			
    			return true;
    			
    		} else if (columnIndex == adapter.CACHED_INDEX_COMMENT_COUNT) {
    			int commentCount = cursor.getInt(columnIndex);    			
    			if (commentCount <= 0) {
    				view.setVisibility(View.GONE);    			
    			} else {    				
    				
    				if (view.getId() == R.id.comment_count) {
    					if (sb == null) sb = new StringBuffer();						
						sb.setLength(0);						
    					sb.append(NumberFormat.getInstance().format(commentCount));	    				
						((TextView) view).setText(sb.toString());
    				}
    				
					view.setVisibility(View.VISIBLE);
				}    			  			
    			
    			return true;
    		} else if (columnIndex == adapter.CACHED_INDEX_FORWARDED_COUNT) {
    			
    			int forwardedCount = cursor.getInt(columnIndex);    			
    			if (forwardedCount <= 0) {
    				view.setVisibility(View.GONE);
    			} else {    				
    				
    				if (view.getId() == R.id.forwarded_count) {

    					if (sb == null) sb = new StringBuffer();						
    					sb.setLength(0);						
        				sb.append(forwardedCount);	    				
    					((TextView) view).setText(sb.toString());
    				}
    				
    				view.setVisibility(View.VISIBLE);
    			}
    			
    			return true;
    			
    		} else if (columnIndex == adapter.CACHED_INDEX_ATTACH_IMG1 || columnIndex == adapter.CACHED_INDEX_ATTACH_IMG_BIG) {
    			
    			String attachmentUri = cursor.getString(columnIndex);    			
    			if (TextUtils.isEmpty(attachmentUri)) {
    				view.setVisibility(View.GONE);
    			} else {
    				if (view.getId() == R.id.gif_indicator) {
    					
    					if (attachmentUri.toLowerCase(Locale.ENGLISH).endsWith(".gif")) {
    						view.setVisibility(View.VISIBLE);
    					} else {
    						view.setVisibility(View.GONE);
    					}
    				}
    			}
    			
    			return true;
    			
    		}
    		// Any other column is reported as handled, so the parent never binds it.
    		return true;
    	}
    }
}
