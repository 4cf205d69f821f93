/*
 * Shows one private-message thread and lets the user reply to it or start a new conversation.
 * onCreate reads the intent extras (fingerprint, title, photos and, for a new message, a network
 * id and user ids gathered into an UpdateStatus) and fills the header. It then calls setup, which
 * queries the private-message store for rows matching the fingerprint and binds them through a
 * cursor adapter with two row layouts, and setupReplySection, which wires up the reply box. The
 * reply listener either comments on the newest message from the other party or posts the prepared
 * UpdateStatus. isPosting blocks a second submit until the post callback clears it, and the static
 * StringBuffer is reused both for the query selection and for the outgoing text.
 */
package com.calbevo.lib.activity.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeActivity;
import com.calbevo.lib.activity.widget.ReplyCommentArea;
import com.calbevo.lib.enumerations.ContentType;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.item.SourceApplication;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.vo.post.UpdateStatusUser;
import com.calbevo.lib.web.request.Response;

public class ThreadViewActivity extends SocialScopeActivity {
    public static final String TAG = ThreadViewActivity.class.getSimpleName();
    private static final boolean verbose_log = false;
    
    /**
     * Keys for the intent extras read in onCreate; a caller opens an existing thread with the
     * fingerprint, an optional title and an optional array of photo URLs.
     */
    public static final String KEY_FINGER_PRINT = "com.socialscope.private.fingerprint";
    public static final String KEY_THREAD = "com.socialscope.private.thread";
    public static final String KEY_GROUP_TITLE = "com.socialscope.private.group_title";
    public static final String KEY_GROUP_PHOTOS = "com.socialscope.private.group_photos";
    
    /**
     * Extras for composing a new message: a boolean flag, an int network id and string arrays of
     * recipient and sender ids.
     */
    public static final String KEY_NEW_MESSAGE = "con.calbevo.private.new";
    public static final String KEY_NEW_NETWORK = "con.calbevo.private.network";
    public static final String KEY_NEW_TO_USER = "con.calbevo.private.to";
    public static final String KEY_NEW_FROM_USER = "con.calbevo.private.from";

    /**
     * Shared by all instances and cleared with setLength(0) before each use; it holds the query
     * selection in setup and later the text being posted.
     */
    private static StringBuffer sb = new StringBuffer();
    
    private String fingerprint = null;
    private String title = null;
    private String[] photos = null;
    /**
     * Loaded from resources by the first onCreate that has extras and kept for every later
     * instance, since the null checks skip reloading.
     */
    public static Drawable grey = null;
    public static Drawable transparent = null;
    private LayoutInflater inflator = null;

    protected ListView mListView;
    protected SimpleCursorAdapter adapter;
    protected ReplyCommentArea comment_holder = null;
    /**
     * Set after a post is dispatched and cleared in the post callback, so another tap on the post
     * button while a request is in flight does nothing.
     */
    protected Boolean isPosting = Boolean.FALSE;
    /**
     * True when the intent asked for a new message; it picks the hint text, the empty-text error
     * and which posting call is used.
     */
    protected Boolean isNewPost = false;
    /**
     * Built only for a new message; it holds the direct type, the recipients and the senders, and
     * receives its text when the user posts.
     */
    protected UpdateStatus newStatus = null;
    protected Handler h = new Handler();

    private BackGestureListener mBackGestureListener = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.private_message_thread_view);
        
        inflator = LayoutInflater.from(this);
        
        // The back gesture listener is attached only when the layout includes the overlay view.
        final GestureOverlayView gestureLayer = (GestureOverlayView) findViewById(R.id.gesture_overlay);
        if (gestureLayer != null) {
            mBackGestureListener = new BackGestureListener(this, gestureLayer);
            gestureLayer.addOnGesturePerformedListener(mBackGestureListener);                    
        }
        
        /* Get the fingerprint associated with the selected stream text */
        Bundle bnd = getIntent().getExtras();
        // Everything below, including the list and the reply box, is set up only when extras
        // exist; without them mListView and comment_holder stay null, which onAttachedToWindow and
        // onBackPressed check for.
        if (bnd != null) {
            this.fingerprint = bnd.getString(KEY_FINGER_PRINT);
            this.title = bnd.getString(KEY_GROUP_TITLE);
            this.photos = bnd.getStringArray(KEY_GROUP_PHOTOS);
            this.isNewPost = bnd.getBoolean(KEY_NEW_MESSAGE, false);
            
            if (this.isNewPost) {
                // Get the new network id if any
                final int net = bnd.getInt(KEY_NEW_NETWORK, -1);
                this.newStatus = new UpdateStatus();
                this.newStatus.setType(UpdateStatus.Type.direct);
                
                // Get the to users if any
                String[] users = bnd.getStringArray(KEY_NEW_TO_USER);
                // Each recipient id becomes an account on the new status; a null or empty array
                // adds none, and the sender array below works the same way.
                if (users != null && users.length > 0) {
                    for (String user_id : users) {
                        UpdateStatusUser user = new UpdateStatusUser(net, user_id);
                        this.newStatus.addAccount(user);
                    }                        
                }
                
                // Get the from users if any
                users = bnd.getStringArray(KEY_NEW_FROM_USER);
                if (users != null && users.length > 0) {
                    for (String user_id : users) {
                        UpdateStatusUser user = new UpdateStatusUser(net, user_id);
                        this.newStatus.addFromUser(user);
                    }                        
                }
            }

            if (transparent == null) {
                transparent = this.getResources().getDrawable(R.drawable.transparent_box);
            }
            if (grey == null){
                grey = this.getResources().getDrawable(R.drawable.grey_box);
            }
            
            // Show the navigation icon if there is one
            final ImageView nav_icon = (ImageView) findViewById(R.id.ss_nav_icon);
            if (nav_icon != null) {
                nav_icon.setVisibility(View.VISIBLE);
                nav_icon.setOnClickListener(new View.OnClickListener() {                  
                    @Override
                    public void onClick(View v) {
                        ThreadViewActivity.this.onBackPressed();
                    }
                });
            }
            
            // Show the group title if there is one
            if (!TextUtils.isEmpty(this.title)) {
                final TextView view = (TextView) findViewById(R.id.sender_name);
                view.setText(this.title);
                view.setVisibility(View.VISIBLE);
            }

            URLImageView img = null;
            // Load the profile pic if there is one
            final URLImageView singlephoto = (URLImageView) findViewById(R.id.contact_photo);
            // With more than one photo URL the single photo is hidden and the four-slot group
            // layout shown; for example, three URLs load slots 1 to 3 and reset slot 4.
            if (this.photos != null && this.photos.length > 1) {
                singlephoto.resetImage();
                singlephoto.setVisibility(View.GONE);
                View multiphoto = findViewById(R.id.multi_contact_photo);
                multiphoto.setVisibility(View.VISIBLE);

                String picUrl = photos[0];
                img = (URLImageView) findViewById(R.id.contact_photo_1);
                // An empty URL resets the slot instead of loading one, so no earlier image stays
                // in place.
                if (!TextUtils.isEmpty(picUrl)) {
                    String built_url = (String) Utilities.buildImageDownloadUri(picUrl, Utilities.ResizeType.profile);
                    UrlImageViewHelper.setUrlDrawable(img, built_url, 1);
                } else {
                    img.resetImage();
                }

                img = (URLImageView) findViewById(R.id.contact_photo_2);
                if (photos.length >= 2 && !TextUtils.isEmpty(photos[1])) {
                    String built_url = (String) Utilities.buildImageDownloadUri(photos[1], Utilities.ResizeType.profile);
                    UrlImageViewHelper.setUrlDrawable(img, built_url, 1);
                } else {
                    img.resetImage();
                }

                img = (URLImageView) findViewById(R.id.contact_photo_3);
                if (photos.length >= 3 && !TextUtils.isEmpty(photos[2])) {
                    String built_url = (String) Utilities.buildImageDownloadUri(photos[2], Utilities.ResizeType.profile);
                    UrlImageViewHelper.setUrlDrawable(img, built_url, 1);
                } else {
                    img.resetImage();
                }

                img = (URLImageView) findViewById(R.id.contact_photo_4);
                if (photos.length >= 4 && !TextUtils.isEmpty(photos[3])) {
                    String built_url = (String) Utilities.buildImageDownloadUri(photos[3], Utilities.ResizeType.profile);
                    UrlImageViewHelper.setUrlDrawable(img, built_url, 1);
                } else {
                    img.resetImage();
                }
            } else if (this.photos != null && this.photos.length == 1) {
                String picUrl = photos[0];
                if (!TextUtils.isEmpty(picUrl)) {
                    String built_url = (String) Utilities.buildImageDownloadUri(picUrl, Utilities.ResizeType.profile);
                    UrlImageViewHelper.setUrlDrawable(singlephoto, built_url, 1);
                } else {
                    singlephoto.resetImage();
                }
            }
            // setup builds the adapter that the reply listener later walks to find the message
            // being answered.
            setup();
            setupReplySection();
        }
    }

    protected void setup() {
        // Set the data adapter
        mListView = (ListView) findViewById(R.id.private_message_thread_view);
        mListView.setDividerHeight(0);
        
        // Builds the selection "fingerprint=?" so the fingerprint is passed as a bound argument
        // rather than joined into the text.
        sb.setLength(0);
        sb.append("fingerprint")
        .append('=').append('?');
        
        // Query for the data
        final Cursor cursor = getContentResolver().query(
                DataStoreDefinition.PrivateMessage.CONTENT_URI, DataStoreDefinition.PrivateMessage.detail_projection, sb.toString(), 
                new String[] { String.valueOf(this.fingerprint) }, "created ASC");
        // Registering the notification URI lets changes to the private-message store requery this
        // cursor, and startManagingCursor ties its lifetime to the activity.
        cursor.setNotificationUri(getContentResolver(), DataStoreDefinition.PrivateMessage.CONTENT_URI);
        startManagingCursor(cursor);
        
        sb.setLength(0);
        // Paired by position with the view ids below: photo1 to contact_image, created to
        // created_date, stream_text to snippet, attch1_img to attachment_image and network to
        // network_icon.
        final String[] columns = new String[] { 
                "photo1", 
                "created",
                "stream_text",
                "attch1_img", 
                "network"};

        
        final int[] to = new int[] { 
                        R.id.contact_image, 
                        R.id.created_date, 
                        R.id.snippet,
                        R.id.attachment_image,
                        R.id.network_icon};
        
        // Cache column indexes.
        final int CACHED_INDEX_IS_ME = cursor.getColumnIndex("is_me");
        final int CACHED_INDEX_CREATED_DATE = cursor
                .getColumnIndex("created");
        final int CACHED_INDEX_ATTACH_IMAGE = cursor
                .getColumnIndex("attch1_img");
        final int CACHED_INDEX_NETWORK = cursor.getColumnIndex("network");
        
        adapter = new SimpleCursorAdapter(this, R.layout.private_message_thread_item, cursor, columns, to) {          

            @Override
            public int getItemViewType(final int position) {
                /*
                 * Messages sent by the current user use their own layout
                 */
                Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
                // Returns 1 only when is_me is exactly 1; a missing row or any other value gives
                // type 0, the layout for the other party.
                if (cursor == null || cursor.getInt(CACHED_INDEX_IS_ME) != 1) {
                    return 0;
                } else {
                    return 1;
                }
            }
            
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // A view is inflated here only when there is none to recycle; because two view
                // types are reported, the list passes back a recycled view of the same type, and
                // super.getView then binds the row into it.
                if (convertView == null) {
                    if (getItemViewType(position) == 1) {
                        convertView = inflator.inflate(R.layout.private_message_thread_me_item, null);
                    } else {
                        convertView = inflator.inflate(R.layout.private_message_thread_item, null);
                    }
                }
                return super.getView(position, convertView, parent);
            }

            @Override
            public int getViewTypeCount() {
                // Must match the values getItemViewType returns, 0 and 1.
                return 2;
            }
        };
        
        adapter.isEnabled(Integer.MIN_VALUE);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(final View view, final Cursor cursor,
                    final int columnIndex) {
                // Returning true tells SimpleCursorAdapter the view is already filled; false lets
                // it apply its default binding for that column.
                boolean retVal = true;
                
                if (columnIndex == CACHED_INDEX_CREATED_DATE) {
                    // Show the formatted created date
                    ((TextView) view).setText(Constant.getDetailViewCreatedTime(cursor.getLong(columnIndex)));
                } else if (columnIndex == CACHED_INDEX_ATTACH_IMAGE) {
                    final URLImageView photo = (URLImageView) view;
                    String picUrl = cursor.getString(columnIndex);
                    // An empty attachment URL makes the view INVISIBLE, which keeps its space in
                    // the row, and resets it so a recycled row shows no image from another
                    // message.
                    if (!TextUtils.isEmpty(picUrl)) {
                        String built_url = (String) Utilities.buildImageDownloadUri(picUrl, Utilities.ResizeType.stream);
                        UrlImageViewHelper.setUrlDrawable(photo, built_url);
                        photo.setVisibility(View.VISIBLE);
                    } else {
                        photo.resetImage();
                        photo.setVisibility(View.INVISIBLE);
                    }
                } else if (columnIndex == CACHED_INDEX_NETWORK) {
                    // A null or non-numeric value makes parseInt throw; the exception is logged
                    // and network stays -1, so the unknown icon is used.
                    int network = -1;
                    
                    try {
                        network = Integer.parseInt(cursor.getString(columnIndex));
                    } catch (Exception ex) {
                        Log.e(TAG, "IconEx:" + ex.toString());
                    }
                    // Network type
                    switch (network) {
                    case NetworkType.facebook:
                        ((ImageView) view).setImageDrawable(Constant.facebook_icon);
                        break;
                    case NetworkType.twitter:
                        ((ImageView) view).setImageDrawable(Constant.twitter_icon);
                        break;
                    case NetworkType.instagram:
                        ((ImageView) view).setImageDrawable(Constant.instagram_icon);
                        break;
                    case NetworkType.tumblr:
                        ((ImageView) view).setImageDrawable(Constant.tumblr_icon);
                        break;
                    case NetworkType.foursq:
                        ((ImageView) view).setImageDrawable(Constant.foursquare_icon);
                        break;
                    default:
                        ((ImageView) view).setImageDrawable(Constant.unknown_icon);
                        break;
                    }
                } else if (view instanceof URLImageView && ThreadViewActivity.this.photos != null
                        && ThreadViewActivity.this.photos.length > 1) {
                    final URLImageView photo = (URLImageView) view;
                    String picUrl = cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(picUrl)) {
                        String built_url = (String) Utilities.buildImageDownloadUri(picUrl, Utilities.ResizeType.profile);
                        UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
                        photo.setVisibility(View.VISIBLE);
                    } else {
                        photo.resetImage();
                        photo.setVisibility(View.INVISIBLE);
                    }
                } else {
                    retVal = false;
                }

                return retVal;
            }
        });
        mListView.setAdapter(adapter);
        mListView.setTextFilterEnabled(true);
    }
    
    private void setupReplySection() {
        comment_holder = (ReplyCommentArea) findViewById(R.id.reply_to);
        comment_holder.setShowCount(true);
        comment_holder.setVisibility(View.VISIBLE);
        // The listener acts only on clicks whose view id is the post button, as checked in
        // ReplyOnClickListener.
        comment_holder.setOnClickListener(new ReplyOnClickListener());
        
        if (this.isNewPost) {
            comment_holder.setCommentHint(R.string.private_message_new_hint);
        } else {
            comment_holder.setCommentHint(R.string.private_message_reply_hint);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // With unsent text the user confirms first; only the positive button finishes, and cancel
        // just dismisses the dialog. When comment_holder is null, as after an intent without
        // extras, back finishes at once.
        if (this.comment_holder != null && !TextUtils.isEmpty(this.comment_holder.getCommentWithoutPreFix())) {
            // Ask users if they would like to discard the current reply or not
            Dialog d = NotificationUtilities.createAlertDialog(
                            this, 
                            getString(R.string.lbl_dialog_discard_message), 
                            getString(android.R.string.ok), 
                            getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    if ( id == DialogInterface.BUTTON_POSITIVE) {
                                        ThreadViewActivity.this.finish();
                                    }
                                }});
            
            d.show();
        } else {
            // No pending reply
            finish();
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onAttachedToWindow()
     */
    @Override
    public void onAttachedToWindow() {
        // mListView is null when onCreate had no extras. Selecting the last position shows the
        // newest message, because rows are sorted by created ascending.
        if (mListView != null) {
            // Scroll to the bottom so the latest message will be displayed
            mListView.setSelection(mListView.getAdapter().getCount() - 1);
        }
        super.onAttachedToWindow();
    };
    
    /**
     * Handles the post button by checking the text, then either replying within the thread or
     * sending the new message, with the result reported through one callback.
     */
    private class ReplyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.post_update_button) {
                // Empty text shows an error dialog instead, worded for a new message or a reply
                // according to isNewPost.
                if (!TextUtils.isEmpty(ThreadViewActivity.this.comment_holder.getComment())) {
 
                    // Runs when the post completes: it clears isPosting, shows the error's message
                    // on failure, and on success broadcasts the poke intent so the feed refreshes,
                    // then closes the thread.
                    UpdateFunctionsUtilities.UpdateFunctionsCallback cb = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
                      @Override
                      public void execute(Boolean status, Response.SocialScopeError error) {
                          if (Constant.DEBUG_MODE) {
                              Log.d(TAG, "onPostExecute forward failed");
                          }
                          synchronized (isPosting) {
                              isPosting = false;
                          }
                          if (!status) {
                              // Show the error
                              Dialog d = NotificationUtilities.createOkDialog(
                                      ThreadViewActivity.this, 
                                      error.getMessage(), null);
                              d.show();
                          } else {
                              // Broadcast the success so the feed will be refreshed
                              Intent i = new Intent(CalbeVoApplication.INTENT_ACTION_POKE);
                              ThreadViewActivity.this.sendBroadcast(i);
                              ThreadViewActivity.this.finish();
                          }
                      }
                    };

                    synchronized (isPosting) {
                        // When a post is already in flight the tap is ignored with no message.
                        if (!isPosting) {
                          try {
                              sb.setLength(0);
                              // The comment text is copied into the shared buffer, which both
                              // posting paths read with toString.
                              sb.append(ThreadViewActivity.this.comment_holder.getComment());

                              Cursor cursor = null;
                              int cursorIdx = -1;
                              int fromIdx = -1;
                              if (!ThreadViewActivity.this.isNewPost) {
                                  // Walks back from the newest row and stops at the first row not
                                  // sent by the current user (is_me 0). If every row is the user's
                                  // own, the loop ends on the oldest row, and cursor stays null
                                  // only when the list is empty.
                                  for (int i = ThreadViewActivity.this.adapter.getCount() - 1; i >= 0; i--) {
                                      cursor = (Cursor) mListView.getItemAtPosition(i);
                                      int isMeIdx = cursor.getColumnIndex("is_me");
                                      if (cursor.getInt(isMeIdx) == 0) {
                                          break;
                                      }
                                  }
                                  if (cursor != null) {
                                      // The found row's cursor and src_user columns identify the
                                      // message and sender the reply is attached to; the text is
                                      // sent with the private content type.
                                      cursorIdx = cursor.getColumnIndex("cursor");
                                      fromIdx = cursor.getColumnIndex("src_user");
                                      SourceApplication src = new SourceApplication();
                                      src.setUid(cursor.getString(fromIdx));
                                      
                                      UpdateFunctionsUtilities.postComment(ThreadViewActivity.this,
                                              cursor.getString(cursorIdx), src, sb.toString(), 
                                              ContentType.type_private.toString(), cb);
                                      // Set only after the post call has been made, so the error
                                      // dialogs leave the user free to try again.
                                      isPosting = true;
                                  } else {
                                      Dialog d = NotificationUtilities.createOkDialog(
                                              ThreadViewActivity.this, 
                                              R.string.error_general, null);
                                      d.show();                                  
                                  }
                              } else {
                                  // New post
                                  if (ThreadViewActivity.this.newStatus == null) {
                                      Dialog d = NotificationUtilities.createOkDialog(
                                              ThreadViewActivity.this, 
                                              R.string.error_general, null);
                                      d.show();
                                  } else {
                                      // The prepared status receives the typed text and is sent as
                                      // a private message through the same callback.
                                      ThreadViewActivity.this.newStatus.setMessage(sb.toString());
                                      UpdateFunctionsUtilities.postPrivateMessage(ThreadViewActivity.this, 
                                              ThreadViewActivity.this.newStatus, cb);
                                      isPosting = true;                                          
                                  }
                              }
                          } catch(Exception ie) {
                                  // Any exception is logged and ends the click; isPosting keeps
                                  // its value, so a failure before it was set still lets the user
                                  // post again.
                                  Log.e(TAG, "Comment", ie);
                                  return;
                              }                        
                        }
                    }
                } else {
                    Dialog d = NotificationUtilities.createOkDialog(
                            ThreadViewActivity.this, 
                            ThreadViewActivity.this.isNewPost ? R.string.error_message_empty 
                                    : R.string.error_comment_empty, null);
                    d.show();                    
                }
            }
        }
    }
}
