/*
 * Builds the compose screen for a new or draft post: the user types text, may attach a photo from
 * the camera or gallery, may add a place, and ticks which linked accounts receive it. onCreate
 * fills an UpdateStatus from saved state or from arguments and shared-intent extras, or keeps an
 * outbox row id to load. onCreateView then either starts the cursor loader for that row or calls
 * setup directly, and onLoadFinished calls setup once the draft is read. setup settles the
 * initially selected accounts, builds one checkbox row per eligible account, and fills the
 * location, forwarded-post and text areas. The shared selected list and update object are then
 * changed by the row listeners, activity results and menu items until UpdateStatusTask writes the
 * update into the outbox provider, either as a draft or for sending.
 */
package com.calbevo.lib.activity.post;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.account.AccountManageActivity;
import com.calbevo.lib.activity.widget.ScopeAutoCompleteTextView;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.Utilities.ResizeType;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.GeoExtension;
import com.calbevo.lib.vo.item.ext.GeoExtension.Place;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.vo.post.UpdateStatusUser;
import com.calbevo.lib.vo.user.UpdateUser;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Response.SocialScopeError;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the cursor loader callbacks so that a draft can be read from the outbox table without
 * blocking the main thread.
 */
public class PostFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final 	String 		TAG 						 = PostFragment.class.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final 	int 		CAMERA_RESULT 				 = 0;
	public static final 	int 		GALLERY_RESULT 				 = 1;
	public static final 	int 		GEO_RESULT 					 = 2;

	public static final 	int 		ATTACH_TRY_COUNT 			 = 60;

	/**
	 * Keys for fragment arguments; the private keys further down are used only for the
	 * saved-instance bundle written in onSaveInstanceState.
	 */
	public static final 	String 		KEY_URL 					 = "com.ss.post.url";
	public static final 	String 		KEY_TARGET 					 = "com.ss.post.target";
	public static final 	String 		KEY_PREREQ_PARAMETER 		 = "com.ss.post.prereq_parameters";
	public static final 	String 		KEY_MESSAGE 				 = "com.ss.post.message";
	public static final 	String 		KEY_FUNCTION_LOCK 			 = "com.ss.post.function.lock";
	public static final 	String 		KEY_GEO_LOCATION 			 = "com.ss.post.geo";
	public static final 	String 		KEY_REFERENCE_POST 			 = "com.ss.post.reference.post";
	public static final 	String 		KEY_NOTIFICATION_ID 		 = "com.ss.post.notif.id";
	public static final 	String 		KEY_PRE_SELECTED_USER		 = "com.ss.post.pre_selected_user";
	public static final 	String 		KEY_POST_TYPE		         = "com.ss.post.post_type";
	public static final 	String 		KEY_POST_ID		 			 = "com.ss.post.id";
	private static final 	String 		KEY_SELECTED 				 = "com.ss.post.selected";
	private static final 	String 		KEY_UPDATE_STATUS			 = "com.ss.post.update.status";
	private static final 	String 		KEY_PICTURE_STATE			 = "com.ss.post.picture.state";
	private static final 	String 		KEY_URL_STATE				 = "com.ss.post.url.state";
	private static final 	String 		KEY_PHOTO_TEMP_URI			 = "com.ss.post.photo.temp.uri";

	/**
	 * Inserted at the cursor by the contact button on the toolbar.
	 */
	private static final 	String 		ContactTrigger 				 = "@";
	private static final 	String 		HashTrigger 				 = "#";

	/**
	 * Item ids matched in onOptionsItemSelected.
	 */
	protected static final 	int 		MANAGE_DRAFT_MENU_ITEM		 = 66097;
	protected static final 	int 		ADD_PHOTO_CAMERA_MENU_ITEM 	 = 16;
	protected static final 	int 		ADD_PHOTO_GALERY_MENU_ITEM 	 = 32;
	protected static final 	int 		DELETE_PHOTO_MENU_ITEM 		 = 48;
	protected static final 	int 		ADD_LOCATION_MENU_ITEM 		 = 64;
	protected static final 	int 		REMOVE_LOCATION_MENU_ITEM 	 = 80;
	protected static final 	int 		DELETE_POST_MENU_ITEM 		 = 96;
	protected static final 	int 		SAVE_DRAFT_MENU_ITEM 		 = 112;

	private static final 	int 		POSTING_DIALOG 				 = 1;

	/**
	 * Outbox row id of a draft to load. While it is non-empty, onCreateView starts the loader
	 * instead of calling setup, and onResume skips setup.
	 */
	private 		   		String 		saved_update_id 			 = null;

	/**
	 * Because this constant is true, the debug logs in setupPhoto are written even when DEBUG_MODE
	 * is off.
	 */
	private static final 	boolean 	verbose_log 				 = true;

	/**
	 * The post being composed; every setup step reads it, and UpdateStatusTask stores it in the
	 * outbox.
	 */
	private 		 		UpdateStatus			update			             = null;
	/**
	 * Accounts the post goes to, kept in step with the checkbox rows by OnAccountClickedListener
	 * and also changed by setupGeoLocation; it survives recreation through the saved state.
	 */
	private 		 		ArrayList<NetworkAccount> 		selected 		 = new ArrayList<NetworkAccount>();
	private 		 		ScopeAutoCompleteTextView contentView;
	private 		 		TextView 		word_count 					 = null;
	private 		 		WordCountTextWatcher 			word_count_listener = null;

	private 		 		View			geo_location 		 		 = null;
	private 		 		View			forwarded_post 		 		 = null;

	/**
	 * Prerequisite parsed in setupPhoto from the string stored on the update.
	 */
	private 		 		PREREQ_PARAMETER 		parm 				 = null;

	private 		 		ImageView 		attached_photo 			 = null;
	private 		 		LinearLayout actSection 				 = null;

	/**
	 * Only saved and restored here, under KEY_URL_STATE.
	 */
	private 		 		boolean 		shrink_processing 			 = false;
	/**
	 * True once a photo has been requested but no photo URI is set yet. setupPhoto checks it so
	 * the picker is not launched again, and onCreateDialog uses it to choose its text.
	 */
	private 		 		boolean 		attaching_photo 			 = false;

	/**
	 * Passed to the location picker as an extra when add_geo starts it.
	 */
	private 		 		Boolean 		enableGeoTagging 			 = false;
	private 		 		StringBuffer 	buffer 						 = new StringBuffer();

	/**
	 * Rows of accounts on check-in-only networks, whose checkboxes setupGeoLocation enables or
	 * disables as a place is added or removed.
	 */
	private 		 		List<View> 		locationDepend 				 = new ArrayList<View>();

	/**
	 * File URI given to the camera as its output target. It is kept in the saved state so
	 * onActivityResult can still read it after the fragment is recreated.
	 */
	private 		 		Uri 			temp_image_uri 				 = null;

	/**
	 * Cleared whenever the post references another post. The location button and row are then
	 * hidden, and createNetworkOptions lists only status-capable networks.
	 */
	private 		 		boolean 		locationAllowed 			 = true;
	/**
	 * Set for reference posts; setup then ticks every status or check-in account when no earlier
	 * rule chose any accounts.
	 */
	private 		 		boolean 		preselectAll 				 = false;

	/**
	 * The prerequisite string must name one of these exactly. camera and gallery open the matching
	 * picker at start, while link does nothing in setupPhoto.
	 */
	public enum PREREQ_PARAMETER
	{
		gallery,
		camera,
		link
	}

	private Handler mHandler = new Handler();

	/**
	 * Count of account rows last built by createNetworkOptions; when it is zero, onResume runs
	 * setup again, for example after the user comes back from account management.
	 */
	protected 		int num_networks 		 						 = 0;
	/**
	 * False when the caller chose the accounts or a draft is loaded or saved, so the stored post
	 * history neither preselects accounts nor gets overwritten.
	 */
	private	  		boolean save_history 	 						 = true;

	/**
	 * Set when a picker was opened because of the prerequisite; a cancelled result then finishes
	 * the whole activity instead of returning to the editor.
	 */
	private	  		boolean photo_finish_on_fail 					 = false;
	/**
	 * User ids of the accounts to tick in setup; they come from arguments, a loaded draft, or the
	 * preselection rules in setup.
	 */
	private	  		List<String> pre_selected = null;
	/**
	 * Blocks a second send tap while UpdateStatusTask runs; it is reset only when the task reports
	 * an error.
	 */
	private	  		boolean posting = false;

	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        Bundle extras = getArguments();
        if (icicle != null) 
        {
            // Restores what onSaveInstanceState wrote, so a rotated or recreated screen keeps the
            // post, flags and pending camera file.
            update = (UpdateStatus) icicle.getSerializable(KEY_UPDATE_STATUS);
            attaching_photo = icicle.getBoolean(KEY_PICTURE_STATE, false);
            shrink_processing = icicle.getBoolean(KEY_URL_STATE, false);
            temp_image_uri = icicle.getParcelable(KEY_PHOTO_TEMP_URI);

            // A draft that was still loading when the state was saved is loaded again.
            if (update == null)
            {
            	saved_update_id = icicle.getString(KEY_POST_ID);
            }

            // A restored post that references another post keeps location disabled, matching how
            // it was first created.
            if (update != null && update.getReferencePost() != null)
            {
            	locationAllowed = false;
            }

            // The selection is replaced only when one was saved; otherwise the empty list from the
            // field initializer stays.
            if (icicle.getSerializable(KEY_SELECTED) != null)
            {
            	selected = (ArrayList<NetworkAccount>) icicle.getSerializable(KEY_SELECTED);
            }
        } 
        else 
        {

        	// Arguments are read without a null check, so the fragment must be created with
        	// arguments. Without a draft id a new update is built from them; with one, the loader
        	// fills update later.
        	saved_update_id = extras.getString(KEY_POST_ID);
        	if (TextUtils.isEmpty(saved_update_id))
            {
                update = new UpdateStatus();
                // Starts as a plain status. Later extras can change the type in this order: post
                // type, then shared stream, then shared text, each later one overriding the
                // earlier.
                update.setType(UpdateStatus.Type.status);

		        if (extras.containsKey(KEY_REFERENCE_POST))
		        {
		        	// Forwarding another post turns off location and makes setup tick every
		        	// suitable account.
		        	update.setReferencePost((UpdateRecord) extras.getSerializable(KEY_REFERENCE_POST));
		        	locationAllowed = false;
		        	preselectAll = true;
		        }

		        // A location argument is ignored when a reference post is present, because
		        // locationAllowed is already false.
		        if (locationAllowed && extras.containsKey(KEY_GEO_LOCATION))
		        {
		        	update.setLocation((GeoExtension.Place) extras.getSerializable(KEY_GEO_LOCATION));
		        }
		        update.setFunctionLock(extras.getBoolean(KEY_FUNCTION_LOCK, false));
		        update.setDefaultText(extras.getString(KEY_MESSAGE));

		        // Accounts chosen by the caller disable history, so the caller's choice is neither
		        // mixed with history nor stored as the new history.
		        pre_selected = extras.getStringArrayList(KEY_PRE_SELECTED_USER);
		        if (pre_selected != null && !pre_selected.isEmpty())
		        {
		        	save_history = false;
		        }

		        if (extras.containsKey(KEY_TARGET))
		        {
		        	update.setReference(extras.getString(KEY_TARGET));
		        }

		        if (extras.containsKey(KEY_PREREQ_PARAMETER))
		        {
		        	update.setPreRequisit(extras.getString(KEY_PREREQ_PARAMETER));
		        }

		        String ptype = extras.getString(KEY_POST_TYPE);
		        if (!TextUtils.isEmpty(ptype))
		        {
		        	// ptype must be the exact name of a Type constant, or valueOf throws
		        	// IllegalArgumentException.
		        	update.setType(UpdateStatus.Type.valueOf(ptype));
		        }

				// A shared stream makes this a photo post. Shared text alone makes it a link post
				// built as subject and a space, when there is a subject, then the text.
				if (extras.containsKey(Intent.EXTRA_STREAM) && extras.getParcelable(Intent.EXTRA_STREAM) != null)
				{
					Uri photo_uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);

					update.setType(UpdateStatus.Type.photo);

					// The photo URI is set only on the next line, so this call finds it empty and
					// sets attaching_photo to true. setupPhoto later calls attachPhoto again,
					// which sees the URI, clears the flag and shows the preview.
					attachPhoto(null, -1);

					update.setPhotoUri(photo_uri.toString());

					updateNotificationInfo(getString(R.string.post_attachment_success));

					if (!TextUtils.isEmpty(extras.getString(Intent.EXTRA_TEXT)))
					{
						// buffer is a shared field, so it is reset before reuse. Example: subject
						// "News" and text "Read this" give the default text "News Read this".
						buffer.setLength(0);
						if (!TextUtils.isEmpty(extras.getString(Intent.EXTRA_SUBJECT)))
						{
							buffer.append(extras.getString(Intent.EXTRA_SUBJECT));
							buffer.append(" ");
						}
						buffer.append(extras.getString(Intent.EXTRA_TEXT));

						update.setDefaultText(buffer.toString());
					}
					else if (!TextUtils.isEmpty(extras.getString(Intent.EXTRA_TITLE)))
					{
						update.setDefaultText(extras.getString(Intent.EXTRA_TITLE));
					}
				}
				else if (!TextUtils.isEmpty(extras.getString(Intent.EXTRA_TEXT)))
				{
					update.setType(UpdateStatus.Type.link);

					buffer.setLength(0);
					if (!TextUtils.isEmpty(extras.getString(Intent.EXTRA_SUBJECT)))
					{
						buffer.append(extras.getString(Intent.EXTRA_SUBJECT));
						buffer.append(" ");
					}
					buffer.append(extras.getString(Intent.EXTRA_TEXT));

					update.setDefaultText(buffer.toString());
				}
            }
            else
            {
            	// Opening a draft never uses or writes the post history; a positive notification
            	// id in the arguments is cleared from the notification area.
            	save_history = false;
            	int notificationId = extras.getInt(KEY_NOTIFICATION_ID);
            	if (notificationId > 0)
            	{
            		SSNotificationManager.getInstance().clearGlobalNotification(notificationId);
            	}
            }
        }
	}

	/** Inflate the layout for this fragment */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflated without a parent; the fragment manager attaches the returned root.
		View root = inflater.inflate(R.layout.post_update, null);

		setupHeader(root);
		setupUserInfo(root);

		// Tapping the preview image asks whether to remove the photo.
		attached_photo = (ImageView) root.findViewById(R.id.attachment_image);

		if (attached_photo != null)
		{
			attached_photo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					removePhoto();
				}
			});
		}

		geo_location = root.findViewById(R.id.geo_location);
		forwarded_post = root.findViewById(R.id.forward_post);
		actSection = (LinearLayout) root.findViewById(R.id.post_to_networks);
		word_count = (TextView) root.findViewById(R.id.text_count);
		contentView = (ScopeAutoCompleteTextView) root.findViewById(R.id.content);
		// The watcher keeps the counter in step with the editor; createNetworkOptions and the
		// account listeners switch its URL shrinking on and off.
		word_count_listener = new WordCountTextWatcher(contentView, word_count);
		contentView.addTextChangedListener(word_count_listener);

		setupToolbar(root);

		// A draft id means update still has to come from the loader, whose onLoadFinished calls
		// setup; otherwise setup runs now on the update built in onCreate.
		if (!TextUtils.isEmpty(saved_update_id))
		{
			getLoaderManager().initLoader(0, null, this);
		}
		else if (update != null)
		{
			setup();
		}

		return root;
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();

		// Drops the preview bitmap so the view no longer holds the shrunk image.
		if (attached_photo != null)
		{
			attached_photo.setImageBitmap(null);
		}
    }

    @Override
    public void onResume() {
    	super.onResume();

        // Reruns setup when the last build found no accounts, so newly linked accounts appear;
        // drafts are excluded because their setup comes from the loader.
        if (num_networks == 0 && TextUtils.isEmpty(saved_update_id))
        {
            setup();
        }
    }
	/**
	 * Shows the navigation arrow and post icon; tapping the icon behaves like back, including the
	 * save or discard prompt.
	 */
	private void setupHeader(View root) {
		if(root != null){
			View nav_arrow = root.findViewById(R.id.ss_nav_arrow);
			if(nav_arrow != null){
				nav_arrow.setVisibility(View.VISIBLE);
			}
			ImageView nav_icon = (ImageView) root.findViewById(R.id.ss_nav_icon);
			if(nav_icon != null){
				nav_icon.setVisibility(View.VISIBLE);
				nav_icon.setImageResource(R.drawable.ic_actionbar_post);
				nav_icon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}
		}
	}

    /**
     * Shows the signed-in user's picture and upper-cased full name; without a profile the layout
     * defaults stay, and an empty picture URL resets the image.
     */
    private void setupUserInfo(View root)
    {
    	if (root != null)
    	{
		    UserProfile p = SocialScopePreferences.getInstance().getUserProfile();
		    if (p != null)
		    {
			    URLImageView photo = (URLImageView)root.findViewById(R.id.contact_photo);
			    if (photo != null)
			    {
				    String picUrl = p.getPicture();
				    if (!TextUtils.isEmpty(picUrl))
				    {
					    // The picture URL is rewritten to a profile-sized download URL before
					    // loading.
					    String built_url = (String) Utilities.buildImageDownloadUri(picUrl, ResizeType.profile);
					    UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
				    } else {
					    photo.resetImage();
				    }
			    }

			    TextView view = (TextView)root.findViewById(R.id.my_name);
			    if (view != null)
			    {
				    view.setText(p.getFullname().toUpperCase());
			    }
		    }
    	}
    }

	/**
	 * Wires the send, gallery, camera, location and contact buttons. Each photo and location
	 * button toggles: it adds when nothing is set and removes when something is.
	 */
	private void setupToolbar(View root)
	{

		final View post = root.findViewById(R.id.ic_posting_screen_send);
		post.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sending needs at least one selected account and no send already running; the
				// keyboard is hidden before the task starts.
				if (!posting && selected != null && !selected.isEmpty())
				{
					posting = true;
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(post.getWindowToken(), 0);

					new UpdateStatusTask().execute();
				}
			}
		});

		View gallery = root.findViewById(R.id.ic_posting_screen_gallery);
		gallery.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (TextUtils.isEmpty(update.getPhotoUri()))
				{
					triggerAttachPhotoFromGallery();
				}
				else
				{
					removePhoto();
				}
			}
		});

		View camera = root.findViewById(R.id.ic_posting_screen_photo);
		// On devices without a camera the camera button is hidden instead of wired.
		if (camera != null && Constant.has_camera)
		{
			camera.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (TextUtils.isEmpty(update.getPhotoUri()))
					{
						triggerAttachPhotoFromCamera();
					}
					else
					{
						removePhoto();
					}
				}
			});
		}
		else if (camera != null && !Constant.has_camera)
		{
			camera.setVisibility(View.GONE);
		}

		View loc = root.findViewById(R.id.ic_posting_screen_location);
		// The location button exists only when location is allowed; tapping it with a place set
		// clears the place and refreshes the row.
		if (locationAllowed)
		{
			loc.setVisibility(View.VISIBLE);
			loc.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (update.getLocation() != null)
					{
						update.setLocation(null);
						setupGeoLocation();
					}
					else
					{
						// The listener ignores its view argument, so null is passed.
						add_geo.onClick(null);
					}
				}
			});
		}
		else
		{
			loc.setVisibility(View.GONE);
		}

		View cont = root.findViewById(R.id.ic_posting_screen_contact);
		if (cont != null)
		{
			cont.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (contentView != null)
					{
						Editable editable = contentView.getText();
						// Inserts the trigger text at the cursor position, which opens the contact
						// suggestions of the autocomplete view.
						editable.insert(contentView.getSelectionStart(), ContactTrigger, 0, ContactTrigger.length());
					}
				}
			});
		}
	}

	/**
	 * Starts the picker when an intent is given, then sets attaching_photo from whether a photo
	 * URI already exists. With a null intent it only recomputes that flag.
	 */
	private void attachPhoto(Intent i, int code)
	{
		if (i != null)
		{
			startActivityForResult(i, code);
		}

		if (!TextUtils.isEmpty(update.getPhotoUri()))
    	{
    		attaching_photo = false;
    		updateNotificationInfo(getString(R.string.post_attachment_success));
    	}
    	else
    	{
    		attaching_photo = true;
    		updateNotificationInfo(getString(R.string.post_attachment_processing));
    	}
	}

	/**
	 * With a photo attached, asks for confirmation; only the positive button clears the photo and
	 * reverts the type to status. Without a photo, it just refreshes the preview, which hides it.
	 */
	private void removePhoto()
	{
		if (!TextUtils.isEmpty(update.getPhotoUri()))
		{
			Dialog d = NotificationUtilities.createAlertDialog(getActivity(), getString(R.string.lbl_dialog_remove_image), getString(android.R.string.ok), getString(android.R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (dialog != null)
					{
						dialog.dismiss();
					}

					if (id == DialogInterface.BUTTON_POSITIVE)
					{
						update.setPhotoUri(null);

						update.setType(UpdateStatus.Type.status);

						hideNotificationInfo();

						updatePhotoPreview();
					}
				}
			});
			d.show();
		}
		else
		{
			updatePhotoPreview();
		}
	}

	/**
	 * Decodes the attached image at the post_attached_image_size dimension for both width and
	 * height and shows it; without a URI the preview is hidden.
	 */
	private void updatePhotoPreview()
	{
		if (update != null && attached_photo != null)
		{
			if (TextUtils.isEmpty(update.getPhotoUri()))
			{
				attached_photo.setImageDrawable(null);
				attached_photo.setVisibility(View.GONE);
			}
			else
			{
				try
				{
					Uri upload_photo = Uri.parse(update.getPhotoUri());
					Resources resources = attached_photo.getResources();
					int imgSize = resources.getDimensionPixelSize(R.dimen.post_attached_image_size);
					Bitmap shrunkBitmap = Utilities.ShrinkBitmap(attached_photo.getContext(), upload_photo, imgSize, imgSize);
					if (shrunkBitmap != null)
					{
						attached_photo.setImageBitmap(shrunkBitmap);
						attached_photo.setVisibility(View.VISIBLE);
					}
					else
					{
						// A null bitmap goes through the same recovery path as a decoding
						// exception.
						throw new Exception();
					}
				}
				catch (Exception e)
				{
					// On any failure the attachment is dropped: a toast explains, the URI is
					// cleared, the type falls back to status and the preview is hidden.
					Toast.makeText(getActivity(), R.string.err_posting_photo_gone, Toast.LENGTH_SHORT).show();
					update.setPhotoUri(null);
					update.setType(UpdateStatus.Type.status);

					hideNotificationInfo();

					attached_photo.setImageDrawable(null);
					attached_photo.setVisibility(View.GONE);
				}
			}
		}
	}

	private void updateNotificationInfo(String text)
	{
		// TODO: handle photo attachment progress here
	}

	private void hideNotificationInfo()
	{
		// TODO: handle hide photo progress here
	}

	/**
	 * Handles the camera, gallery and location pickers. Any exception thrown while handling a
	 * result is shown as a toast instead of ending the screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (requestCode == CAMERA_RESULT)
				{
					// The camera writes to the URI given in EXTRA_OUTPUT, so the result intent is
					// not read. The media scanner is asked to index the new file, and the URI is
					// cleared so a later camera launch starts fresh.
					if (temp_image_uri != null)
					{
						update.setType(UpdateStatus.Type.photo);
						update.setPhotoUri(temp_image_uri.toString());

						MediaScannerConnection.scanFile(getActivity(), new String[]{temp_image_uri.getPath()}, null, null);

						updateNotificationInfo(getString(R.string.post_attachment_success));

						updatePhotoPreview();
					}

					temp_image_uri = null;
					photo_finish_on_fail = false;
				}
				else if (requestCode == GALLERY_RESULT)
				{
					// The gallery returns the chosen image URI in the result data.
					Uri photo_uri = data.getData();

					if (photo_uri != null)
					{
						update.setType(UpdateStatus.Type.photo);
						update.setPhotoUri(photo_uri.toString());

						updateNotificationInfo(getString(R.string.post_attachment_success));

						updatePhotoPreview();
					}

					photo_finish_on_fail = false;
				}
				else if (requestCode == GEO_RESULT)
				{
					Bundle extras = data.getExtras();
					if (extras != null)
					{
						// The picker returns the chosen place under KEY_GEO_LOCATION;
						// setupGeoLocation then shows it and enables check-in rows.
						Place p = (Place) extras.getSerializable(KEY_GEO_LOCATION);
						if (p != null)
						{
							update.setLocation(p);

							setupGeoLocation();
						}
					}
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				// A cancelled picker that was opened by the prerequisite closes the whole screen,
				// since the post was meant to start with that photo.
				if (photo_finish_on_fail)
				{
					getActivity().finish();
				}
				else
				{
					hideNotificationInfo();
				}
			}
		}
		catch (Exception ie)
		{
			Toast.makeText(getActivity(), ie.getMessage(), Toast.LENGTH_SHORT).show();
			updateNotificationInfo(getString(R.string.post_attachment_fail));
		}
	}

	public void onBackPressed()
	{
		// Asks before leaving when the editor has text, or the update has a reference post, short
		// URLs, a photo or a location; otherwise the activity finishes at once.
		if ((contentView != null && !TextUtils.isEmpty(contentView.getText()) || update != null && (
				update.getReferencePost() != null ||
						!update.getShortUrls().isEmpty() ||
						!TextUtils.isEmpty(update.getPhotoUri()) || update.getLocation() != null
		)))
		{

			Dialog d = NotificationUtilities.createAlertDialog(getActivity(), getString(R.string.lbl_dialog_discard_message),
					getString(R.string.lbl_save), getString(android.R.string.cancel), getString(R.string.lbl_discard), new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int id)
				{
					if (dialog != null)
					{
						dialog.dismiss();
					}

					// Neutral discards and finishes; positive saves a draft, and the activity
					// finishes only when the task succeeds. Any other button just closes the
					// dialog.
					if (id == DialogInterface.BUTTON_NEUTRAL)
					{
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.grow, R.anim.slide_out_bottom);
					}
					else if (id == DialogInterface.BUTTON_POSITIVE)
					{
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);

						UpdateStatusTask draftTask = new UpdateStatusTask(true);
						draftTask.execute();
					}
				}
			});
			d.show();
		}
		else
		{
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.grow, R.anim.slide_out_bottom);
		}
	}

	/**
	 * Settles the initial selection, then builds the account rows and fills the remaining views
	 * from update. It runs once per screen from onCreateView or onLoadFinished, and again from
	 * onResume while no rows exist.
	 */
	private void setup() {

		setupPhoto();


		/*
			pre_selected: user ids (account identifiers) of the
			accounts to be checked on the list of selected accounts
	    */

		if (selected == null || selected.isEmpty())
    	{

			if (pre_selected == null || pre_selected.isEmpty())
			{

				pre_selected = new ArrayList<String>();

				// Check-ins preselect the Foursquare accounts

				List<NetworkAccount> accounts = null;
				if (update.getType() == UpdateStatus.Type.checkin)
				{
					accounts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.foursq);
				}
				// With exactly 2 accounts registered, preselect only one of them:
				// the second one if the first is on network 3, otherwise the first.
				else if (SocialScopePreferences.getInstance().getUserProfile().getAccounts().size() == 2)
				{
					accounts = new ArrayList<NetworkAccount>(1);
					if (SocialScopePreferences.getInstance().getUserProfile().getAccounts().get(0).getNetwork() == NetworkType.socialscope)
					{
						accounts.add(SocialScopePreferences.getInstance().getUserProfile().getAccounts().get(1));
					}
					else
					{
						accounts.add(SocialScopePreferences.getInstance().getUserProfile().getAccounts().get(0));
					}
				}
				else if (preselectAll)
				{
					accounts = new ArrayList<NetworkAccount>(5);
					for (NetworkType net : SocialScopePreferences.getInstance().getNetworks())
					{
						if (net.supportsCapability("supportsUpdatingStatus") || (locationAllowed && net.supportsCapability("supportsCheckingInVenue")))
						{
							for (NetworkAccount iNet : SocialScopePreferences.getInstance().getUserProfile().getAccounts(net.getId()))
							{
								accounts.add(iNet);
							}
						}
					}
				}

				if (accounts != null && !accounts.isEmpty())
				{
					// Logic to automatically mark network which should be marked
                    for (NetworkAccount act : accounts)
                    {
                        pre_selected.add(act.getUserId());
                    }
				}

			}

			// Ids are matched against the profile's accounts in profile order, so ids with no
			// matching account are skipped.
			if (pre_selected != null && !pre_selected.isEmpty())
			{

				for (int i = 0; i < SocialScopePreferences.getInstance().getUserProfile().getAccounts().size(); i++)
				{

					if (pre_selected.contains(SocialScopePreferences.getInstance().getUserProfile().getAccounts().get(i).getUserId()))
					{
						selected.add(SocialScopePreferences.getInstance().getUserProfile().getAccounts().get(i));
					}
				}

			}

			// History is used only when no account was chosen by any rule, history is allowed, and
			// the preference is on (it defaults to true). Photo posts and other posts keep
			// separate histories.
			if ((pre_selected == null || pre_selected.isEmpty()) && save_history && SocialScopePreferences.getInstance().getBoolean("com.socialscope.post.history.enabled", true))
			{
            	String post_history;
                if (update.getType() == UpdateStatus.Type.photo)
                {
                	post_history = SocialScopePreferences.getInstance().getString("com.socialscope.post.photo.history", null);
                }
                else
                {
                	post_history = SocialScopePreferences.getInstance().getString("com.socialscope.post.update.history", null);
                }

                if (!TextUtils.isEmpty(post_history))
                {
                	try
                	{
                		JSONArray list = new JSONArray(post_history);
						for (int i = 0; i < list.length(); i++)
						{
							JSONObject obj = (JSONObject) list.getJSONObject(i);
							if (obj != null)
							{
								NetworkAccount hact = NetworkAccount.getNetworkAccount(obj);
								if (hact != null)
								{
									// Each stored account is looked up again in the current
									// profile, so one that was removed since gives null and is
									// skipped; foursq accounts are never restored.
									hact = SocialScopePreferences.getInstance().getUserProfile().getAccount(hact.getStringIdentifier());
									if (hact != null && hact.getNetwork() != NetworkType.foursq)
									{
										selected.add(hact);
									}
								}
							}
						}
                	}
                	catch (Exception e) {}
                }
			}
        }

		// Rows are built after the selection settles, because each checkbox reads selected; the
		// location row comes after because it works on the locationDepend rows.
		createNetworkOptions();

		setupGeoLocation();

		setupForwardedPost();

		// A draft's message is inserted at the cursor. Default text is inserted only into an empty
		// editor, so a repeated setup call does not insert it twice.
		if (!TextUtils.isEmpty(update.getMessage())){
			Editable editable = contentView.getText();
			editable.insert(contentView.getSelectionStart(), update.getMessage(), 0, update.getMessage().length());
		}
		else if (!TextUtils.isEmpty(update.getDefaultText()) && TextUtils.isEmpty(contentView.getText()))
		{
			Editable editable = contentView.getText();
			editable.insert(contentView.getSelectionStart(), update.getDefaultText(), 0, update.getDefaultText().length());
		}

		// Photo, link and check-in posts get their own hint; other types keep the hint from the
		// layout.
		switch (update.getType())
		{
			case photo:
				contentView.setHint(R.string.post_hint_caption);
				break;
			case link:
			case checkin:
				contentView.setHint(R.string.post_hint_comment);
				break;
		}

		// The counter is shown once the text spans more than one line and is never hidden here.
		if (contentView.getLineCount() > 1 && word_count.getVisibility() != View.VISIBLE)
		{
			word_count.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Acts only when the update carries a prerequisite or a photo. An existing or pending photo is
	 * refreshed; otherwise the prerequisite decides whether the camera or gallery opens right
	 * away.
	 */
	private void setupPhoto()
	{
		if (!TextUtils.isEmpty(update.getPreRequisit()) || !TextUtils.isEmpty(update.getPhotoUri()))
		{
			String preq = update.getPreRequisit();

			if (Constant.DEBUG_MODE || verbose_log)
			{
				Log.d(TAG, TAG + "Getting extras prereq is: " + preq);
			}

			if (attaching_photo || !TextUtils.isEmpty(update.getPhotoUri()))
			{
				attachPhoto(null, -1);

				if (!TextUtils.isEmpty(update.getPhotoUri()))
				{
					updatePhotoPreview();
				}
			}
			else
			{
				// The prerequisite must be the exact name of a PREREQ_PARAMETER constant, or
				// valueOf throws.
				parm = PREREQ_PARAMETER.valueOf(preq);

				if (Constant.DEBUG_MODE || verbose_log)
				{
					Log.d(TAG, TAG + "got param: " + parm);
				}

				switch (parm)
				{
					case camera:
						photo_finish_on_fail = true;
						triggerAttachPhotoFromCamera();
						break;
					case gallery:
						photo_finish_on_fail = true;
						triggerAttachPhotoFromGallery();
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Creates the image directory if it is missing and names the file from the current time, for
	 * example IMG_ followed by the milliseconds and .jpg, then passes its URI to the camera.
	 */
	private void triggerAttachPhotoFromCamera()
	{
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
		File dir = new File(Constant.ss_image_dir);
		dir.mkdirs();
		File file = new File(dir, fileName);
		temp_image_uri = Uri.fromFile(file);

		camera.putExtra(MediaStore.EXTRA_OUTPUT, temp_image_uri);

		attachPhoto(camera, CAMERA_RESULT);
	}

	private void triggerAttachPhotoFromGallery()
	{
		// Lets the user pick any image type from a gallery app.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");

		attachPhoto(photoPickerIntent, GALLERY_RESULT);
	}

	/**
	 * Rebuilds the account rows from scratch and recounts num_networks. The three branches are
	 * tried in order for each network, so a network matching an earlier branch is never tried
	 * against a later one; with a reference post and a photo, for example, status-capable networks
	 * are listed by the second branch.
	 */
	public void createNetworkOptions()
	{

		LayoutInflater inflator = LayoutInflater.from(getActivity());
		View info = null;
		TextView title = null;
		View div = null;

		num_networks = 0;
		actSection.removeAllViews();

		// Set up networks
		for (NetworkType net : SocialScopePreferences.getInstance().getNetworks())
		{
			// Status and check-in posts with location allowed list networks that can post statuses
			// or check in.
			if (locationAllowed && (update.getType() == UpdateStatus.Type.status || update.getType() == UpdateStatus.Type.checkin) && (net.supportsCapability("supportsUpdatingStatus") || net.supportsCapability("supportsCheckingInVenue")))
			{
				List<NetworkAccount> accounts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(net.getId());
				if (accounts != null && !accounts.isEmpty())
				{
					for (NetworkAccount act : accounts)
					{
						info = inflator.inflate(R.layout.post_network_selection, null);

						div = info.findViewById(R.id.top_divider);
						if (num_networks > 0)
						{
							div.setVisibility(View.VISIBLE);
						}

						title = (TextView) info.findViewById(R.id.title);
						title.setText(net.getName().toUpperCase(Locale.ENGLISH));

						CheckBox cbox = (CheckBox) info.findViewById(R.id.check_box);
						// Every row uses the same checkbox id, so saved-state restore is turned
						// off and the checked state comes only from selected.
						cbox.setSaveEnabled(false);
						// The checked state is set before the listener is attached, so it does not
						// fire OnAccountClickedListener and add the account again; twitter URL
						// shrinking is switched on directly for the same reason.
						if (selected.contains(act))
						{
							if (act.getNetwork() == NetworkType.twitter)
							{
								word_count_listener.enableShrinkUrl(true);
							}

							cbox.setChecked(true);
						}
						else
						{
							cbox.setChecked(false);
						}
						cbox.setOnCheckedChangeListener(new OnAccountClickedListener(act));

						info.setOnClickListener(new OnAccountRowClickedListener());

						// A check-in-only account stays disabled until a place is set, unless it
						// is already selected, and its row is tracked for setupGeoLocation.
						if (!net.supportsCapability("supportsUpdatingStatus") && net.supportsCapability("supportsCheckingInVenue"))
						{
							if (update.getLocation() == null && !selected.contains(act))
							{
								cbox.setEnabled(false);
							}

							locationDepend.add(info);
						}

						// A function lock disables every checkbox, so the caller's account choice
						// cannot be changed.
						if (update.isFunctionLocked() && cbox != null)
						{
							cbox.setEnabled(false);
						}

						actSection.addView(info);
						num_networks++;
					}
				}

			}
			else if ((!locationAllowed || update.getType() == UpdateStatus.Type.link) && net.supportsCapability("supportsUpdatingStatus"))
			{
				List<NetworkAccount> accounts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(net.getId());
				if (accounts != null && !accounts.isEmpty())
				{
					for (NetworkAccount act : accounts)
					{
						info = inflator.inflate(R.layout.post_network_selection, null);

						div = info.findViewById(R.id.top_divider);
						if (num_networks > 0)
						{
							div.setVisibility(View.VISIBLE);
						}

						title = (TextView) info.findViewById(R.id.title);
						title.setText(net.getName());

						CheckBox cbox = (CheckBox) info.findViewById(R.id.check_box);
						cbox.setSaveEnabled(false);
						if (selected.contains(act))
						{
							if (act.getNetwork() == NetworkType.twitter)
							{
								word_count_listener.enableShrinkUrl(true);
							}

							cbox.setChecked(true);
						}
						else
						{
							cbox.setChecked(false);
						}
						cbox.setOnCheckedChangeListener(new OnAccountClickedListener(act));

						if (update.isFunctionLocked() && cbox != null)
						{
							cbox.setEnabled(false);
						}

						actSection.addView(info);
						num_networks++;
					}
				}

			}
			else if (update.getType() == UpdateStatus.Type.photo && net.supportsCapability("supportsPhotoPost"))
			{

				List<NetworkAccount> accounts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(net.getId());
				if (accounts != null && !accounts.isEmpty())
				{
					for (NetworkAccount act : accounts)
					{
						info = inflator.inflate(R.layout.post_network_selection, null);

						div = info.findViewById(R.id.top_divider);
						if (num_networks > 0)
						{
							div.setVisibility(View.VISIBLE);
						}

						title = (TextView) info.findViewById(R.id.title);
						title.setText(net.getName());

						CheckBox cbox = (CheckBox) info.findViewById(R.id.check_box);
						cbox.setSaveEnabled(false);
						if (selected.contains(act))
						{
							if (act.getNetwork() == NetworkType.twitter)
							{
								word_count_listener.enableShrinkUrl(true);
							}

							cbox.setChecked(true);
						}
						else
						{
							cbox.setChecked(false);
						}
						cbox.setOnCheckedChangeListener(new OnAccountClickedListener(act));

						if (!net.supportsCapability("supportsUpdatingStatus") && net.supportsCapability("supportsCheckingInVenue"))
						{
							if (update.getLocation() == null && !selected.contains(act))
							{
								cbox.setEnabled(false);
							}

							locationDepend.add(info);
						}

						if (update.isFunctionLocked() && cbox != null)
						{
							cbox.setEnabled(false);
						}

						actSection.addView(info);
						num_networks++;
					}
				}

			}
		}

		// With no eligible account, a single row is shown that opens account management; onResume
		// then rebuilds the rows.
		if (num_networks == 0)
		{
			info = inflator.inflate(R.layout.post_add_networks, null);

			if (info != null)
			{
				info.setOnClickListener(add_networks);
				actSection.addView(info);
			}
		}
	}

	/**
	 * Opens the place picker for GEO_RESULT; the result comes back in onActivityResult.
	 */
	private View.OnClickListener add_geo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), CheckinLocationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("activity.for.result", true);
			intent.putExtra("activity.enable.geo.location", enableGeoTagging);
			startActivityForResult(intent, GEO_RESULT);

			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.shrink);
		}
	};

	/**
	 * Opens account management without waiting for a result; new accounts show up when onResume
	 * runs setup.
	 */
	private View.OnClickListener add_networks = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.shrink);
		}
	};

	/**
	 * Shows the place row when location is allowed and the update is not function-locked, and
	 * keeps the check-in rows in step with whether a place is set.
	 */
	private void setupGeoLocation()
	{
		if (!update.isFunctionLocked() && locationAllowed)
		{
			geo_location.setVisibility(View.VISIBLE);
			geo_location.setOnClickListener(add_geo);

			TextView geo_name = (TextView) geo_location.findViewById(R.id.geo_place_name);
			View add_venue = geo_location.findViewById(R.id.add_venue_view);

			if (update.getLocation() != null)
			{
				geo_name.setVisibility(View.VISIBLE);
				add_venue.setVisibility(View.GONE);

				if (geo_name != null && !TextUtils.isEmpty(update.getLocation().name))
				{
					geo_name.setText(getString(R.string.lbl_post_at) + " " + update.getLocation().name);
				}
				else if (geo_name != null)
				{
					geo_name.setVisibility(View.GONE);
				}

				// With a place set, every check-in row is enabled, and a checked row adds all
				// accounts of its network to selected, skipping accounts already there.
				if (locationDepend != null && !locationDepend.isEmpty())
				{
					for (View v : locationDepend)
					{
						CheckBox cbox = (CheckBox) v.findViewById(R.id.check_box);
						TextView title = (TextView) v.findViewById(R.id.title);
						if (cbox != null)
						{
							if (cbox.isChecked())
							{
								for (NetworkType net : SocialScopePreferences.getInstance().getNetworks())
								{
									// Rows are matched to networks by title, ignoring case, since
									// the first branch of createNetworkOptions upper-cases the
									// titles.
									if (net.getName().equalsIgnoreCase(title.getText().toString()))
									{
										List<NetworkAccount> accounts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(net.getId());
										if (accounts != null && !accounts.isEmpty())
										{
											for (NetworkAccount act : accounts)
											{
												if (!selected.contains(act))
												{
													selected.add(act);
												}
											}
										}
									}
								}
							}

							cbox.setEnabled(true);
						}
					}
				}

			}
			else
			{
				// Without a place the row offers to add a venue, and check-in accounts are
				// disabled and removed from the selection.
				geo_name.setVisibility(View.GONE);
				add_venue.setVisibility(View.VISIBLE);

				if (locationDepend != null && !locationDepend.isEmpty())
				{
					// Matches are collected first and removed afterwards, because removing from
					// selected while iterating it would throw ConcurrentModificationException.
					List<NetworkAccount> actsToRemove = new ArrayList<NetworkAccount>();
					for (View v : locationDepend)
					{
						CheckBox cbox = (CheckBox) v.findViewById(R.id.check_box);
						TextView title = (TextView) v.findViewById(R.id.title);
						if (cbox != null)
						{
							for (NetworkAccount act : selected)
							{
								if (act.getNetworkName().equalsIgnoreCase(title.getText().toString()) && selected.contains(act))
								{
									actsToRemove.add(act);
								}
							}
							cbox.setEnabled(false);
						}
					}

					for (NetworkAccount act : actsToRemove)
					{
						selected.remove(act);
					}
				}

			}
		}
		else
		{
			geo_location.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the post being forwarded, or hides the area. A forward without a reference post is
	 * turned back into a status with a toast.
	 */
	private void setupForwardedPost()
	{
		if (update.getReferencePost() == null)
		{
			if (update.getType() == UpdateStatus.Type.forward)
			{
				Toast.makeText(getActivity(), R.string.err_posting_no_reference_post, Toast.LENGTH_SHORT).show();
				update.setType(UpdateStatus.Type.status);
			}

			forwarded_post.setVisibility(View.GONE);
		}
		else
		{
			forwarded_post.setVisibility(View.VISIBLE);

			UpdateUser referenceUser = null;
			UpdateRecord record = update.getReferencePost();

			// The user shown is the first forwarder when the post was forwarded, otherwise the
			// original sender.
			if (record.getForwardeds() != null && !record.getForwardeds().isEmpty())
			{
				referenceUser = record.getForwardeds().get(0).getUser();
			}
			else
			{
				referenceUser = record.getSrcUser();
			}

			if (referenceUser != null)
			{
				ImageView contactPhoto = (ImageView) forwarded_post.findViewById(R.id.contact_photo);
				TextView contactName = (TextView) forwarded_post.findViewById(R.id.sender_name);
				TextView contactUsername = (TextView) forwarded_post.findViewById(R.id.sender_username);
				TextView postDate = (TextView) forwarded_post.findViewById(R.id.created_date);

				if (!TextUtils.isEmpty(referenceUser.getDisplayPicUrl()))
				{
					String built_url = (String)Utilities.buildProfileImageDownloadUri(referenceUser.getNetwork(), referenceUser.getDisplayPicUrl(), ResizeType.profile);
					UrlImageViewHelper.setUrlDrawable((URLImageView) contactPhoto, built_url, 1);
					contactPhoto.setVisibility(View.VISIBLE);
				}
				else
				{
					((URLImageView) contactPhoto).resetImage();
					contactPhoto.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(referenceUser.getName()))
				{
					contactName.setText(referenceUser.getName());
				}
				else
				{
					contactName.setText("");
				}

				if (!TextUtils.isEmpty(referenceUser.getUsername()))
				{
					contactUsername.setText(referenceUser.getUsername());
				}
				else
				{
					contactUsername.setText("");
				}

				Drawable networkIcon = null;

				// Picks the network icon for the reference user; networks without their own icon
				// get the unknown icon.
				switch (referenceUser.getNetwork())
				{
					case NetworkType.twitter:
						networkIcon = Constant.twitter_icon;
						break;
					case NetworkType.facebook:
						networkIcon = Constant.facebook_icon;
						break;
					case NetworkType.foursq:
						networkIcon = Constant.foursquare_icon;
						break;
					case NetworkType.instagram:
						networkIcon = Constant.instagram_icon;
						break;
					case NetworkType.tumblr:
						networkIcon = Constant.tumblr_icon;
						break;
					default:
						networkIcon = Constant.unknown_icon;
						break;
				}

				// The time icon is drawn to the left of the date and the network icon to the
				// right.
				postDate.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_time), null, networkIcon, null);
				postDate.setText(Constant.dateAgo.getDateAgoDescription(record.getCreatedTs()));
			}
		}
	}

	/**
	 * Keeps selected in step with one account's checkbox and turns twitter URL shrinking on or
	 * off.
	 */
	private class OnAccountClickedListener implements OnCheckedChangeListener
	{

		private NetworkAccount act = null;

		public OnAccountClickedListener(NetworkAccount _act)
		{
			act = _act;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (isChecked)
			{
				if (act.getNetwork() == NetworkType.twitter)
				{
					word_count_listener.enableShrinkUrl(true);
				}

				selected.add(act);
			}
			else
			{
				selected.remove(act);

				if (act.getNetwork() == NetworkType.twitter)
				{
					// Shrinking stays on while any twitter account remains selected. Example: with
					// two twitter accounts ticked, unticking one leaves remaining true.
					boolean remaining = false;
					for (NetworkAccount other : selected)
					{
						if (other.getNetwork() == NetworkType.twitter)
						{
							remaining = true;
						}
					}
					word_count_listener.enableShrinkUrl(remaining);
				}
			}

		}
	}

	/**
	 * Lets a tap anywhere on the row toggle an enabled checkbox, which in turn fires
	 * OnAccountClickedListener.
	 */
	private class OnAccountRowClickedListener implements View.OnClickListener
	{
		public OnAccountRowClickedListener()
		{
		}

		@Override
		public void onClick(View v)
		{
			CheckBox cbox = (CheckBox) v.findViewById(R.id.check_box);
			if (cbox != null && cbox.isEnabled())
			{
				if (cbox.isChecked())
				{
					cbox.setChecked(false);
				}
				else
				{
					cbox.setChecked(true);
				}
			}
		}
	}

	/**
	 * Writes the state that onCreate reads back; the camera URI is written only while a capture is
	 * pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putSerializable(KEY_SELECTED, selected);
		outState.putSerializable(KEY_UPDATE_STATUS, update);
		outState.putBoolean(KEY_URL_STATE, shrink_processing);
		outState.putBoolean(KEY_PICTURE_STATE, attaching_photo);
		outState.putString(KEY_POST_ID, saved_update_id);

		if (temp_image_uri != null)
		{
			outState.putParcelable(KEY_PHOTO_TEMP_URI, temp_image_uri);
		}

		super.onSaveInstanceState(outState);
	}


	/**
	 * Dialog displaying message
	 */

	protected Dialog dialog = null;

	/**
	 * Builds the progress dialog shown while posting; its text says a photo is being attached when
	 * attaching_photo is set and the update has no photos yet. Other ids give null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		String text = null;

		switch (id)
		{
			case POSTING_DIALOG:
			{
				dialog = new ProgressDialog(getActivity());
				if (attaching_photo && (update.getPhotos() == null || update.getPhotos().isEmpty()))
				{
					text = getString(R.string.post_attaching_photo_text);
				}
				else
				{
					text = getString(R.string.lbl_dialog_post_sending);
				}

				((ProgressDialog) dialog).setMessage(text);
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (dialog != null)
						{
							dialog.cancel();
						}

						// Cancelling the dialog removes it and finishes the activity.
						getActivity().removeDialog(POSTING_DIALOG);
						getActivity().finish();
					}
				});
				break;
			}
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	protected void setDialogText(int str_id)
	{
		setDialogText(getString(str_id));
	}

	/**
	 * Updates the message on the UI thread, so it can be called from a background thread; empty
	 * text or a missing progress dialog is ignored.
	 */
	protected void setDialogText(final String text)
	{
		if (!TextUtils.isEmpty(text) && dialog instanceof ProgressDialog)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					((ProgressDialog) dialog).setMessage(text);
				}
			});
		}
	}

	/**
	 * Deletes one outbox row by the update's id. It holds the context weakly so a pending task
	 * does not keep the activity alive; failures are ignored.
	 */
	private static class DeleteUpdateStatusTask extends AsyncTask<UpdateStatus, Void, Void>
	{

		private Reference<Context> context = null;

		public DeleteUpdateStatusTask(Context _context)
		{
			context = new WeakReference<Context>(_context);
		}

		@Override
		protected Void doInBackground(UpdateStatus... params)
		{
			if (context != null && params != null && params.length > 0 && params[0] != null)
			{
				Context localContext = context.get();
				if (localContext != null)
				{
					UpdateStatus update = params[0];

					try
					{
						StringBuffer buffer = new StringBuffer();
						buffer.setLength(0);
						buffer.append("_id");
						buffer.append("=?");

						localContext.getContentResolver().delete(DataStoreDefinition.UpdateOutbox.CONTENT_URI, buffer.toString(), new String[]{String.valueOf(update.getId())});
					}
					catch (Exception e)
					{

					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
		}
	}

	/**
	 * Queries the outbox row whose _id equals saved_update_id, with all columns; without an id
	 * there is no loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		CursorLoader loader = null;

		if (!TextUtils.isEmpty(saved_update_id))
		{
			StringBuffer buffer = new StringBuffer();
			buffer.setLength(0);
			buffer.append("_id");
			buffer.append("=?");

			loader = new CursorLoader(getActivity(), DataStoreDefinition.UpdateOutbox.CONTENT_URI, null, buffer.toString(), new String[]{saved_update_id}, null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		if (cursor != null && cursor.getCount() > 0)
		{
			if (cursor != null && cursor.isBeforeFirst())
			{
				// Reads every row, so the last one that parses becomes update; rows that fail to
				// parse are skipped.
				while (cursor.moveToNext())
				{
					try
					{
						update = DataStoreDefinition.UpdateOutbox.getUpdateStatus(cursor);
					}
					catch (Exception ignore)
					{
					}
				}
			}

			if (cursor != null) cursor.close();

			if (update != null)
			{

				if (update.getReferencePost() != null)
				{
					locationAllowed = false;
				}

				// The draft's accounts become pre_selected through a profile lookup by network and
				// user, so setup ticks only accounts that still exist.
				if (pre_selected == null)
				{
					pre_selected = new ArrayList<String>();
				}

				for (UpdateStatusUser usr : update.getAccounts())
				{
					NetworkAccount act = SocialScopePreferences.getInstance().getUserProfile().getAccount((byte) usr.getNetwork(), usr.getUser());
					if (act != null)
					{
						pre_selected.add(act.getUserId());
					}
				}

				int notif_id = update.getNotificationId();
				if (notif_id > 0)
				{
					SSNotificationManager.getInstance().clearGlobalNotification(notif_id);
				}

				// Setup runs only when the row was read; the row is then deleted, so saving again
				// inserts a fresh row rather than updating this one.
				setup();

				if (!TextUtils.isEmpty(saved_update_id))
				{
					new DeleteUpdateStatusTask(getActivity()).execute(update);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{

	}

	/**
	 * Maps the item ids to their actions; unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		boolean handled = false;
		switch (item.getItemId())
		{
			case ADD_PHOTO_CAMERA_MENU_ITEM:
				triggerAttachPhotoFromCamera();
				handled = true;
				break;

			case ADD_PHOTO_GALERY_MENU_ITEM:
				triggerAttachPhotoFromGallery();
				handled = true;
				break;

			case ADD_LOCATION_MENU_ITEM:
				add_geo.onClick(null);
				handled = true;
				break;

			case MANAGE_DRAFT_MENU_ITEM:
			{
				Intent intent = new Intent(getActivity(), DraftManagementActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				handled = true;
			}
			break;

			case DELETE_POST_MENU_ITEM:
			{
				// The delete runs in the background while the activity finishes without waiting
				// for it.
				new DeleteUpdateStatusTask(getActivity()).execute(update);
				getActivity().finish();
				handled = true;
				break;
			}

			case SAVE_DRAFT_MENU_ITEM:
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);

				// Like the back-button path, this save does not wait. The task finishes the
				// activity itself on success.
				UpdateStatusTask draftTask = new UpdateStatusTask(true);
				draftTask.execute();

				handled = true;
			}
			break;

			case DELETE_PHOTO_MENU_ITEM:
				// Removing the photo from the menu also reverts the type to status.
				update.setPhotoUri(null);
				update.setType(UpdateStatus.Type.status);

				hideNotificationInfo();

				handled = true;
				break;

			case REMOVE_LOCATION_MENU_ITEM:
				update.setLocation(null);
				setupGeoLocation();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared each time before it is shown.
		menu.clear();

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The background Thread to Send messages
	 */
	private class UpdateStatusTask extends AsyncTask<Void, Void, SocialScopeError>
	{

		/**
		 * Whether this run saves a draft, plus the text and accounts captured on the UI thread
		 * before the background work starts.
		 */
		boolean draft = false;
		String message = null;
		List<NetworkAccount> accounts = null;

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread, so the editor text and a copy of selected are taken here;
			// doInBackground then works on this snapshot.
			message = contentView.getText().toString();
			if (selected != null)
			{
				accounts = new ArrayList<NetworkAccount>(selected);
			}
		}

		public UpdateStatusTask()
		{
		}

		public UpdateStatusTask(boolean _draft)
		{
			draft = _draft;
		}

		@Override
		protected SocialScopeError doInBackground(Void... params)
		{
			SocialScopeError error = null;
			try
			{
				// Validation failures are thrown as exceptions whose message becomes the error
				// shown in onPostExecute.
				if (accounts == null || accounts.isEmpty())
				{
					throw new Exception(getString(R.string.err_posting_no_account_selected));
				}

				buffer.setLength(0);
				buffer.append(message);
				update.setMessage(buffer.toString());

				// Drafts skip the blank-text check and never write history; a status needs either
				// text or a location.
				if (draft)
				{
					save_history = false;
				}
				else if (update.getType() == UpdateStatus.Type.status && TextUtils.isEmpty(buffer) && update.getLocation() == null)
				{
					throw new Exception(getString(R.string.error_post_content_blank));
				}

				JSONArray list = null;
				if (save_history) list = new JSONArray();

				// The update's account list is rebuilt on every run, so a retry after an error
				// does not add accounts twice.
				update.getAccounts().clear();
				for (NetworkAccount act : accounts)
				{
					update.addAccount(new UpdateStatusUser(act));

					if (save_history && act.getNetwork() != NetworkType.foursq)
					{
						list.put(act.getJsonObject());
					}
				}

				if (!draft && update.getType() == UpdateStatus.Type.photo && (TextUtils.isEmpty(update.getPhotoUri())))
				{
					throw new Exception(getString(R.string.err_posting_no_photo));
				}

				if (!draft && update.getType() == UpdateStatus.Type.forward && update.getReferencePost() == null)
				{
					throw new Exception(getString(R.string.err_posting_no_reference_post));
				}

				// The new history replaces the stored one for photo posts or other posts; foursq
				// accounts are left out of it.
				if (save_history)
				{
					if (update.getType() == UpdateStatus.Type.photo)
					{
						SocialScopePreferences.getInstance().setString("com.socialscope.post.photo.history", list.toString());
					}
					else
					{
						SocialScopePreferences.getInstance().setString("com.socialscope.post.update.history", list.toString());
					}
				}

				// Status 1 marks a draft and 0 a post to send.
				if (draft)
				{
					update.setStatus(1);
				}
				else
				{
					update.setStatus(0);
				}

				// The prerequisite is cleared so a reopened draft does not launch a picker again,
				// and check-ins are stored as plain status posts.
				update.setPreRequisit(null);
				if (update.getType() == UpdateStatus.Type.checkin)
				{
					update.setType(UpdateStatus.Type.status);
				}

				// The row is inserted, observers of the outbox are notified, and only a real post
				// broadcasts the send action.
				ContentValues values = DataStoreDefinition.UpdateOutbox.getContentValues(update);
				getActivity().getContentResolver().insert(DataStoreDefinition.UpdateOutbox.CONTENT_URI, values);

				getActivity().getContentResolver().notifyChange(DataStoreDefinition.UpdateOutbox.CONTENT_URI, null);
				if (!draft)
				{
					Intent intent = new Intent(CalbeVoApplication.INTENT_ACTION_SEND_UPDATE);
		            getActivity().sendBroadcast(intent);
				}
			}
			catch (Exception e)
			{
				// Any failure, including the validation exceptions above, becomes an error with
				// code -1 and the exception's message.
				error = new SocialScopeError(-1, e.getMessage());
			}

			return error;
		}

		@Override
		protected void onPostExecute(SocialScopeError error)
		{

			// Success finishes the activity; a sent post first shows a short sending toast. On
			// error, posting is cleared so the send button works again, and a dialog shows the
			// message, or a network-connection message when it is empty.
			if (error == null && draft)
			{
				if (getActivity() != null)
				{
					getActivity().finish();
				}
			}
			else if (error == null)
			{
				if (getActivity() != null)
				{
					Toast.makeText(getActivity(), R.string.lbl_dialog_post_sending, Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}
			else
			{
				posting = false;
				Dialog d = NotificationUtilities.createOkDialog(getActivity(), TextUtils.isEmpty(error.getMessage()) ? getString(R.string.error_network_connection) : error.getMessage(), null);
				d.show();
			}
		}
	}
}
