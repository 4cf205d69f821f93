/*
 * Shows one photo with its poster's header, a like count and the photo's comments, starting from a
 * PictureExtension passed in the launching intent or from a Notification whose cursor is used to
 * fetch the record. onCreate reads the extras, builds the header and photo, and calls showDetail,
 * which starts at most one detail fetch at a time, guarded by mPhotoDetailTask_lock.
 * showdetail_callback then fills in the user, source, photo (if still missing), likes and
 * comments, and clears the task field. The waiting_for list drives the header spinner around the
 * fetch. Comments and the fetched record are saved across recreation and redrawn in
 * onRestoreInstanceState.
 */
package com.calbevo.lib.activity.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.activity.async.PhotoDetailTask;
import com.calbevo.lib.activity.async.ShowDetailTask;
import com.calbevo.lib.activity.contacts.NetworkProfileActivity;
import com.calbevo.lib.activity.detail.photo.PhotoViewInterface;
import com.calbevo.lib.activity.widget.ReplyCommentArea;
import com.calbevo.lib.activity.widget.UserHeader;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.vo.item.Notification;
import com.calbevo.lib.vo.item.SourceApplication;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.PictureExtension;
import com.calbevo.lib.vo.user.UpdateUser;
import com.calbevo.lib.web.request.Response;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PhotoDetailViewActivity extends SocialScopeFragmentActivity implements
		PhotoViewInterface {

	private static final String TAG = PhotoDetailViewActivity.class
			.getSimpleName();

	private static final boolean verbose_log = false;

	/**
	 * Static, so it is shared by every instance; the first onCreate that finds it null loads it.
	 */
	public static Drawable transparent = null;
	
	/**
	 * Keys under which onSaveInstanceState stores the comment list and the fetched record.
	 */
	private static final String STATE_PHOTO_COMMENTS = "com.calbevo.lib.activity.detail.photo.comments";
	private static final String STATE_PHOTO_RECORD = "com.calbevo.lib.activity.detail.photo.record";

	/**
	 * Comes from the intent extra, or else from the first PictureExtension in the fetched record;
	 * its identifier is both the fetch cursor and the target of posted comments.
	 */
	private PictureExtension photo = null;
	private Notification notification = null;
	/**
	 * Set from the fetched record's first source application when still null; supplies the account
	 * uid and network for profile links and comment posts.
	 */
	private SourceApplication source = null;
	private ArrayList<UpdateRecord.Comment> comments = null;
	private UpdateUser user = null;

	protected ReplyCommentArea comment_holder = null;
	private Handler handler = null;
	protected UserHeader header = null;
	/**
	 * Pending requests, locked on itself; the header spinner stops only once this list is empty.
	 */
	private List<Object> waiting_for = null;
	private StringBuffer buffer = null;

	/**
	 * Non-null while a detail fetch is running; set in showDetail, cleared by the callback and
	 * cancelled in onDestroy, always under mPhotoDetailTask_lock.
	 */
	private PhotoDetailTask mPhotoDetailTask = null;
	private final Object mPhotoDetailTask_lock = new Object();

	/**
	 * Last fetched record; setupLikes and the per-comment like controls read it.
	 */
	private UpdateRecord mPhotoRecord = null;

	private BackGestureListener mBackGestureListener = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		enable_analytics = true;
		super.onCreate(savedInstanceState);
		// Created before setupDetailHeader and showDetail run, because both post to the handler or
		// use waiting_for.
		this.handler = new Handler();
		this.comments = null;
		this.waiting_for = new ArrayList<Object>();
		this.buffer = new StringBuffer();

		setContentView(R.layout.detail_view);

		// The overlay is optional in the layout; without it no back gesture is registered.
		final GestureOverlayView gestureLayer = (GestureOverlayView) findViewById(R.id.gesture_overlay);
		if (gestureLayer != null) {
			mBackGestureListener = new BackGestureListener(this, gestureLayer);
			gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
		}

		// Any of these extras may be absent, leaving the matching field null.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			photo = (PictureExtension) extras
					.getSerializable("com.calbevo.lib.activity.detail.photo.attachment");
			user = (UpdateUser) extras
					.getSerializable("com.calbevo.lib.activity.detail.photo.user_info");
			notification = (Notification) extras
					.getSerializable("com.calbevo.lib.activity.detail.photo.notification");
		}
		// The header is built even with no user yet; its click handler checks user only when it is
		// tapped.
		setupDetailHeader();
		if (photo != null) {
			setupPhoto();
			// Only Facebook photos get the reply area.
			if (photo.network == NetworkType.facebook) {
				setupComment();
			}
			// On recreation the fetch is skipped here, because onRestoreInstanceState redraws
			// saved comments or fetches when none were saved.
			if (savedInstanceState == null) {
				showDetail();
			}
		} else if (notification != null) {
			showDetail();
		}

		if (PhotoDetailViewActivity.transparent == null) {
			PhotoDetailViewActivity.transparent = getResources().getDrawable(
					R.drawable.transparent_box);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels a fetch still in flight, under the same lock that showDetail and the callback
		// use for this field.
		synchronized (this.mPhotoDetailTask_lock) {
			if (this.mPhotoDetailTask != null) {
				this.mPhotoDetailTask.cancel(false);
			}
		}
		super.onDestroy();
	}

	/**
	 * Records a pending object and posts a spinner start to the UI thread, using obj.toString() as
	 * the spinner's label.
	 */
	protected void addWaiting_For(final Object obj) {
		if (obj != null) {
			synchronized (waiting_for) {
				waiting_for.add(obj);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (header != null) {
							header.startSpinner(obj.toString());
						}
					}
				});
			}
		}
	}

	/**
	 * The spinner ends only when the last pending object leaves the list; with two pending,
	 * removing one keeps it spinning.
	 */
	protected void removeWaiting_For(final Object obj) {
		if (obj != null) {
			synchronized (this.waiting_for) {
				this.waiting_for.remove(obj);
				if (waiting_for.isEmpty()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (header != null) {
								header.endSpinner(obj.toString());
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Also called again from the fetch callback when the user only became known from the fetched
	 * record.
	 */
	protected void setupDetailHeader() {
		this.header = (UserHeader) findViewById(R.id.header);
		this.header.setShowChevron(false);
		this.header
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// Profile
						if (user != null) {
							final ContactRecord rec = new ContactRecord();
							// Twitter is the fallback network; when a source is known, its uid and
							// network replace it.
							rec._network = NetworkType.twitter;
							rec.fullname = user.getDisplayName();
							rec.username = user.getUsername();
							rec.uid = user.getUid();
							rec.user_type = user.getType();
							rec.profileimage = user.getDisplayPicUrl();

							// A failure while reading the source is ignored, so the profile still
							// opens with the fallback network.
							try {
								if (source != null) {
									rec.source_account = source.getUid();
									rec._network = source.getNetwork();
								}
							} catch (final Exception e) {

							}
							final Intent intent = new Intent(
									PhotoDetailViewActivity.this,
									NetworkProfileActivity.class);
							// CLEAR_TOP makes Android close any activities above an existing
							// NetworkProfileActivity in the task instead of stacking another one.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra(
									"com.scope.network.profile.contact", rec);
							startActivity(intent);
						}
					}

				});
		if (this.user != null) {

			final TextView name = (TextView) findViewById(R.id.sender_name);
			// A missing name makes toUpperCase throw, and the field is then hidden instead.
			try {
				name.setText(user.getName().toUpperCase());
				name.setVisibility(View.VISIBLE);
			} catch (final Exception e) {
				name.setText("");
				name.setVisibility(View.GONE);
			}
			
			if (this.user.getUsername() != null && !TextUtils.isEmpty(this.user.getUsername()))
			{
				// The network type for the user's network gives the prefix placed before the
				// username.
				final NetworkType net = SocialScopePreferences.getInstance()
						.getNetwork(user.getNetwork());
	
				final TextView username = (TextView) findViewById(R.id.username);
	
				username.setText(net.getUsername_prefix() + user.getUsername());
			}
			// This local URLImageView shadows the photo field.
			final URLImageView photo = (URLImageView) findViewById(R.id.contact_photo);
			final String picUrl = this.user.getDisplayPicUrl();
			// An empty picture URL resets the image, so a picture from an earlier header setup is
			// not left showing.
			if (!TextUtils.isEmpty(picUrl)) {
				String built_url = (String) Utilities.buildProfileImageDownloadUri(
						this.user.getNetwork(), picUrl,
						Utilities.ResizeType.profile);
				UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
			} else {
				photo.resetImage();
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		if (bundle != null) {
			// Both values go into the bundle as Serializable and are cast back in
			// onRestoreInstanceState.
			bundle.putSerializable(STATE_PHOTO_COMMENTS, comments);
			bundle.putSerializable(STATE_PHOTO_RECORD, this.mPhotoRecord);
		}
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			comments = (ArrayList<UpdateRecord.Comment>) savedInstanceState
					.getSerializable(STATE_PHOTO_COMMENTS);
			mPhotoRecord = (UpdateRecord) savedInstanceState
					.getSerializable(STATE_PHOTO_RECORD);
			// Saved comments are drawn directly; with none saved, a fetch starts instead, and
			// showDetail does nothing if one is already running.
			if (comments != null && !comments.isEmpty()) {
				setupComments();
			} else {
				showDetail();
			}
			// Likes can be redrawn only when the record itself was saved.
			if (mPhotoRecord != null) {
				setupLikes();
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void setupPhoto() {
		final View view = findViewById(R.id.photo_attachment);
		setupAttachmentExtensionPhoto(view, photo);
	}

	protected void showDetail() {
		// The photo identifier takes precedence over the notification cursor; the request always
		// asks for "comments" and passes an empty additional table.
		if (this.notification != null || this.photo != null) {
			Hashtable<String, Object> additional = new Hashtable<String, Object>();
			final List<String> includes = new ArrayList<String>();
			includes.add("comments");
			String cursor = null;
			if (this.photo != null)
				cursor = this.photo.identifier;
			else if (this.notification != null)
				cursor = this.notification.getCursor();
			// Nothing starts when the cursor is empty or when a task is already running.
			if (!TextUtils.isEmpty(cursor)) {
				synchronized (this.mPhotoDetailTask_lock) {
					if (this.mPhotoDetailTask == null) {
						this.mPhotoDetailTask = UpdateFunctionsUtilities
								.showPhotoDetail(this, cursor, includes,
										additional, showdetail_callback);
						// The callback object itself is the waiting token, and the callback
						// removes it when it finishes.
						addWaiting_For(showdetail_callback);
					}
				}
			}
		}
	}

	/**
	 * Builds a count plus a label chosen by the originator's network; for example 1234 likes on
	 * Facebook become "1,234 " plus the likes label, grouped by the default locale's NumberFormat.
	 */
	protected void setupLikes() {
		final TextView likes_view = (TextView) findViewById(R.id.detail_likes);
		if (this.mPhotoRecord != null && likes_view != null) {
			final StringBuffer sb = new StringBuffer();
			if (this.mPhotoRecord.getLikeCount() > 0) {
				sb.append(NumberFormat.getInstance().format(
						this.mPhotoRecord.getLikeCount()));
				sb.append(" ");
				switch (this.mPhotoRecord.getOriginator().getNetwork()) {
				case NetworkType.twitter:
				case NetworkType.tumblr:
					sb.append(getString(R.string.lbl_profile_stats_favorites));
					break;
				case NetworkType.facebook:
				case NetworkType.instagram:
					sb.append(getString(R.string.lbl_profile_stats_likes));
					break;
				// For other networks the view is hidden and no text is set.
				default:
					likes_view.setVisibility(View.GONE);
					return;
				}
				likes_view.setText(sb.toString());
				likes_view.setVisibility(View.VISIBLE);
			} else {
				likes_view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes the reply area visible with a count, an empty hint and clickListener handling its post
	 * button.
	 */
	protected void setupComment() {
		this.comment_holder = (ReplyCommentArea) findViewById(R.id.reply_to);

		if (this.comment_holder != null) {
			this.comment_holder.setShowCount(true);
			this.comment_holder.setCommentHint("");
			this.comment_holder.setOnClickListener(clickListener);
			this.comment_holder.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The whole list is rebuilt on the UI thread; clearing the container first keeps repeated
	 * calls, such as after a like toggle, from duplicating rows.
	 */
	protected void setupComments() {
		final LinearLayout comment_views = (LinearLayout) findViewById(R.id.detail_comments);
		if (comment_views != null) {
			final LinearLayout comment_container = (LinearLayout) findViewById(R.id.comments_container);
			handler.post(new Runnable() {
				@Override
				public void run() {
					comment_container.removeAllViews();
					if (comments != null && !comments.isEmpty()) {
						comment_views.setVisibility(View.VISIBLE);
						// The inflater is created once and kept in the field for later rebuilds.
						if (inflator == null)
							inflator = LayoutInflater
									.from(PhotoDetailViewActivity.this);
						UpdateRecord.Comment cmt;
					    // Reused for every row and cleared with setLength(0) before each count.
					    StringBuffer likeSB = new StringBuffer();

						for (int i = 0; i < comments.size(); i++) {
							cmt = comments.get(i);
							final View comment_row_view = inflator.inflate(
									R.layout.comment_row_view, null);
							final OnCommentUserClickListener cmt_user = new OnCommentUserClickListener(
									cmt);
							URLImageView photo = (URLImageView) comment_row_view
									.findViewById(R.id.contact_photo);
							if (cmt.from != null
									&& !TextUtils.isEmpty(cmt.from
											.getDisplayPicUrl())) {
								String built_url = (String) Utilities.buildProfileImageDownloadUri(
										cmt.from.getNetwork(),
										cmt.from.getDisplayPicUrl(),
										Utilities.ResizeType.profile);
								UrlImageViewHelper
										.setUrlDrawable(photo, built_url, 1);
								// The avatar is clickable only when a picture was loaded; the name
								// below is always clickable.
								photo.setOnClickListener(cmt_user);
							} else {
								photo.resetImage();
							}
							TextView date = (TextView) comment_row_view
									.findViewById(R.id.created_date);
							long time = cmt.created;
							date.setText(Constant.dateAgo
									.getDateAgoDescription(time));
							TextView name = (TextView) comment_row_view
									.findViewById(R.id.name);
							name.setText(cmt.from != null ? cmt.from.getDisplayName() : "");
							name.setOnClickListener(cmt_user);
							TextView text = (TextView) comment_row_view
									.findViewById(R.id.text);
							text.setText(cmt.text);

							// Only the last row shows the bottom divider.
							if (i == comments.size() - 1) {
								ImageView line = (ImageView) comment_row_view
										.findViewById(R.id.row_divider_bottom);
								line.setVisibility(View.VISIBLE);
							}
							// Like controls appear only for comments that support liking, and only
							// once the record has loaded, because the label depends on the
							// record's source user network.
							if (cmt.supports(CommandType.LIKING)
									&& mPhotoRecord != null) {
							    TextView likeAction = (TextView) comment_row_view.findViewById(R.id.like_action);
		                        final OnCommentLikeActionClickListener cmt_action_listener = new OnCommentLikeActionClickListener(cmt);
		                        likeAction.setOnClickListener(cmt_action_listener);
		                        if (cmt.isLiked())
		                          likeAction.setText(R.string.lbl_action_unlike);
		                        else
		                          likeAction.setText(R.string.lbl_action_like);
		                        
							    likeAction.setVisibility(View.VISIBLE);
							    
							    if (cmt.like_count > 0) {
							        TextView likeCount = (TextView) comment_row_view.findViewById(R.id.like_count);
		                            likeSB.setLength(0);
		                            likeSB.append(NumberFormat.getInstance().format(cmt.like_count));
		                            likeSB.append(" ");
		                            // Unlike setupLikes, any network other than Twitter or Tumblr
		                            // falls back to the likes label instead of hiding it.
		                            switch (mPhotoRecord.getSrcUser().getNetwork()) {
		                            case NetworkType.twitter:
		                            case NetworkType.tumblr:
		                                likeSB.append(getString(R.string.lbl_profile_stats_favorites));
		                                break;
		                            default:
		                              likeSB.append(getString(R.string.lbl_profile_stats_likes));
		                            }
		                            likeCount.setText(likeSB.toString());
		                            likeCount.setVisibility(View.VISIBLE);
							    }
						    }
							comment_container.addView(comment_row_view);
						}
					} else {
						comment_views.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Reacts only to the post button's id. Non-empty text is posted against the photo with the
	 * known source; success finishes the activity and failure shows the error message. Empty text
	 * shows an error dialog whose OK also finishes.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			if (v.getId() == R.id.post_update_button) {
				final TextView comment = (TextView) findViewById(R.id.comment_content);
				if (!TextUtils.isEmpty(comment.getText())) {
					final UpdateFunctionsUtilities.UpdateFunctionsCallback callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
						public void execute(final Boolean success,
								final Response.SocialScopeError error) {
							if (Constant.DEBUG_MODE) {
								Log.d(TAG, "onPostExecute forward failed");
							}
							if (!success) {
								final Dialog d = NotificationUtilities
										.createOkDialog(
												PhotoDetailViewActivity.this,
												error.getMessage(), null);
								d.show();
							} else {
								finish();
							}
						}
					};
					try {
						// The comment text is copied into the reused buffer before posting.
						buffer.setLength(0);
						buffer.append(comment.getText());
						UpdateFunctionsUtilities.postComment(
								PhotoDetailViewActivity.this, photo.identifier,
								source,
								buffer.toString(), null, callback);
					} catch (final Exception ie) {
						// Exceptions thrown while starting the post are only logged, with no
						// dialog.
						Log.e(TAG, "Comment", ie);
					}
				} else {
					final Dialog d = NotificationUtilities.createOkDialog(
							PhotoDetailViewActivity.this,
							R.string.error_opening_view,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									finish();
								}
							});
					d.show();
				}
			}
		}
	};

	LayoutInflater inflator = null;

	/**
	 * On error, shows a dialog whose dismissal closes the activity only when there is no photo to
	 * show, as when it was opened from a notification. A result is used only if the record has a
	 * non-empty key.
	 */
	ShowDetailTask.ShowDetailCallback showdetail_callback = new ShowDetailTask.ShowDetailCallback() {

		@Override
		public void execute(final UpdateRecord record,
				final Response.SocialScopeError error) {
			boolean setup_header = false;
			try {
				if (Constant.DEBUG_MODE) {
					Log.d(TAG, "onPostExecute favorite failed");
				}
				if (error != null) {
					if (Constant.DEBUG_MODE) {
						Log.d(TAG, "Problem retrieving message detail: "
								+ error.getMessage());
					}
					final Dialog d = NotificationUtilities.createOkDialog(
							PhotoDetailViewActivity.this, error.getMessage(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									if (dialog != null) {
										dialog.dismiss();
									}
									if (photo == null) {
										PhotoDetailViewActivity.this.finish();
									}
								}
							});
					d.show();
				} else if (record != null
						&& !TextUtils.isEmpty(record.getKey())) {
					// The header is rebuilt later only if the user was unknown before this fetch
					// and a photo is now available.
					if (PhotoDetailViewActivity.this.user == null) {
						setup_header = true;
					}

					mPhotoRecord = record;

					// The user is always replaced by the record's source user, even when one came
					// from the intent.
					PhotoDetailViewActivity.this.user = record.getSrcUser();
					if (PhotoDetailViewActivity.this.source == null
							&& !record.getSourceApplication().isEmpty()) {
						PhotoDetailViewActivity.this.source = record
								.getSourceApplication().get(0);
					}

					// The photo is searched for only when none came from the intent; the first
					// PictureExtension wins and the loop stops there.
					if ((PhotoDetailViewActivity.this.photo == null)
							&& record.getAttachment().getExtenstions() != null
							&& !record.getAttachment().getExtenstions()
									.isEmpty()) {
						for (final AttachmentExtension extensionWrapper : record
								.getAttachment().getExtenstions()) {
							if (extensionWrapper instanceof PictureExtension) {
								PhotoDetailViewActivity.this.photo = (PictureExtension) extensionWrapper;
								setupPhoto();
								if (PhotoDetailViewActivity.this.photo.network == NetworkType.facebook) {
									setupComment();
								}
								break;
							}
						}
					}
					if (setup_header && PhotoDetailViewActivity.this.photo != null) {
						setupDetailHeader();
					}
					setupLikes();

					// Comments are replaced only when the fetched list is non-empty; the cast
					// expects an ArrayList.
					if (record.getComments() != null
							&& !record.getComments().isEmpty()) {
						comments = (ArrayList<UpdateRecord.Comment>) record.getComments();
						setupComments();
					}
				}
			} catch (final Exception e) {
				// Handling errors are logged, and the cleanup below still runs.
				Log.e(TAG, "Problem handling message detail", e);
			}
			// Cleanup runs on every path: the spinner token is removed and the task field cleared,
			// so a later showDetail can start a new fetch.
			removeWaiting_For(showdetail_callback);
			synchronized (mPhotoDetailTask_lock) {
				mPhotoDetailTask = null;
			}
		}
	};

	/**
	 * Shows the picture, title and description of one extension inside the given view, and returns
	 * true on every path.
	 */
	private boolean setupAttachmentExtensionPhoto(final View view,
			final PictureExtension data) {
		boolean result = true;
		if (data == null) {
			return true;
		}
		result = true;
		view.setVisibility(View.VISIBLE);
		final TextView title = (TextView) view.findViewById(R.id.title);
		TextView description = null;
		// The description view is looked up in the whole activity, not in the passed view, and
		// only when there is text to show.
		if (!TextUtils.isEmpty(data.description)) {
			description = (TextView) findViewById(R.id.attachment_description);
		}

		final URLImageView pic = (URLImageView) view.findViewById(R.id.image);
		String image_url = null;
		// The large URL is preferred over the medium one; with neither, the image is reset.
		if (data != null && data.large_url != null
				&& !TextUtils.isEmpty(data.large_url.url))
			image_url = data.large_url.url;
		else if (data != null && data.medium_url != null
				&& !TextUtils.isEmpty(data.medium_url.url))
			image_url = data.medium_url.url;

		if (!TextUtils.isEmpty(image_url)) {
			final String built_url = (String) Utilities.buildImageDownloadUri(image_url,
					Utilities.ResizeType.stream);
			UrlImageViewHelper.setUrlDrawable(pic, built_url);
		} else {
			pic.resetImage();
		}
		if (title != null && data != null && !TextUtils.isEmpty(data.title)) {
			title.setText(data.title.trim());
			title.setVisibility(View.VISIBLE);
		}
		if (description != null && !TextUtils.isEmpty(data.description)) {
			description.setText(data.description);
			description.setVisibility(View.VISIBLE);
		}

		return result;
	}

	/**
	 * Opens the profile of a comment's author. The comment's own network is used unless a source
	 * is known, which replaces it with the source's network and account uid.
	 */
	private class OnCommentUserClickListener implements View.OnClickListener {
		private UpdateRecord.Comment comment = null;

		public OnCommentUserClickListener(final UpdateRecord.Comment _comment) {
			this.comment = _comment;
		}

		@Override
		public void onClick(final View v) {
			if (comment != null && comment.from != null) {
				final ContactRecord rec = new ContactRecord();
				rec._network = comment.network;
				rec.fullname = comment.from.getDisplayName();
				rec.username = comment.from.getUsername();
				rec.uid = comment.from.getUid();
				rec.profileimage = comment.from.getDisplayPicUrl();

				try {
					if (source != null) {
						rec.source_account = source.getUid();
						rec._network = source.getNetwork();
					}
				} catch (final Exception e) {

				}
				final Intent intent = new Intent(PhotoDetailViewActivity.this,
						NetworkProfileActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.scope.network.profile.contact", rec);
				startActivity(intent);
			}
		}
	}

	   /**
	    * Toggles a comment's like at once: the local state and count change before the request,
	    * which gets a null callback, and then all comments are redrawn. For example, a liked
	    * comment with count 3 sends an unlike and shows 2.
	    */
	   private class OnCommentLikeActionClickListener implements View.OnClickListener 
	   {
	        private UpdateRecord.Comment comment;
	        private TextView tv;
	        
	        public OnCommentLikeActionClickListener(final UpdateRecord.Comment _comment) {
	          this.comment = _comment;
	          this.tv = null;
	        }

	        @Override
	        public void onClick(final View v) {
	          if (this.comment != null) 
	          {
	            if (this.comment.isLiked()) 
	            {
	              UpdateFunctionsUtilities.unLikeComment(PhotoDetailViewActivity.this, comment, null);
	              this.comment.setLiked(false);
	              this.comment.like_count--;
	            }
	            else
	            {
                  UpdateFunctionsUtilities.likeComment(PhotoDetailViewActivity.this, comment, null);
	              this.comment.setLiked(true);
	              this.comment.like_count++;
	            }
	            
	            setupComments();

	          }
	        }
	   }
	
}
