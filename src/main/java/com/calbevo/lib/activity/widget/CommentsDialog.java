/*
 * Shows the comments on one update record in a dialog and lets the user like comments, open a
 * commenter's profile, open the reply chain and post a new comment. On creation, init starts one
 * background detail fetch and configures the reply area from the record's commands. The fetch
 * callback writes the returned record to the content provider, replaces mRecord and then rebuilds
 * the in-reply section and the comment rows from it. mShowDetailTask, guarded by its lock, keeps
 * at most one fetch pending. clickListener0 posts the typed comment and dismisses the dialog once
 * the post succeeds.
 */
package com.calbevo.lib.activity.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.async.ShowDetailTask;
import com.calbevo.lib.activity.contacts.NetworkProfileActivity;
import com.calbevo.lib.activity.detail.InReplyToChainActivity;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.store.DataStoreProvider;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.contacts.ContactRecord;
import com.calbevo.lib.vo.item.SourceApplication;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.user.InReplyTo;
import com.calbevo.lib.web.request.Response;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentsDialog extends SpinnerDialog {

	private static String TAG = CommentsDialog.class.getSimpleName();

	/**
	 * Content URI that a fetched record is written to and on which a change is then announced.
	 */
	protected Uri mContentURI = DataStoreDefinition.Items.CONTENT_URI;

	protected UpdateRecord mRecord = null;

	/**
	 * Non-null only while a fetch is pending; showDetail and the callback read and clear it under
	 * mShowDetailTask_lock.
	 */
	private ShowDetailTask mShowDetailTask = null;

	private final Object mShowDetailTask_lock = new Object();

	/**
	 * Assigned only in setupToolBar when the record offers a COMMENT or COMMENTING command;
	 * otherwise it stays null.
	 */
	protected ReplyCommentArea comment_holder = null;

	/**
	 * Callback for the detail fetch. It is registered with addWaiting_For under its own class's
	 * simple name, and removeWaiting_For at the end uses the same object and name, so the two
	 * calls pair up.
	 */
	ShowDetailTask.ShowDetailCallback showdetail_callback = new ShowDetailTask.ShowDetailCallback() {
		@Override
		public void execute(UpdateRecord _record, Response.SocialScopeError error) {
			try {
				synchronized (mShowDetailTask_lock) {
					// Cleared first so that a later showDetail call can start a new fetch.
					mShowDetailTask = null;
				}

				if (Constant.DEBUG_MODE) {
					Log.d(TAG, "onPostExecute favorite failed");
				}

				// The error toast appears only when there is no record at all. With an error and
				// an existing mRecord, control falls into the else branch, which does nothing
				// unless _record has a non-empty key.
				if (error != null && mRecord == null) {
					if (Constant.DEBUG_MODE) {
						Log.d(TAG,
								"Problem retrieving message detail: "
										+ error.getMessage());
					}
					Toast.makeText(mContext, "Error getting details!",
							Toast.LENGTH_LONG).show();
				} else {
					if (_record != null
							&& !TextUtils.isEmpty(_record.getKey())) {
						Toast.makeText(mContext, "Got details!",
								Toast.LENGTH_LONG).show();
						try {
							// Keeps the existing network stream when the fetched record has none,
							// so the stored row does not lose it.
							if (_record.getNetworkStream() == null
									|| TextUtils.isEmpty(_record
											.getNetworkStream())) {
								_record.setNetworkStream(mRecord
										.getNetworkStream());
							}
							// Failures while storing are swallowed, and mRecord is still replaced
							// below.
							DataStoreProvider.update(mContext, mContentURI,
									_record);
							mContext.getContentResolver().notifyChange(
									mContentURI, null);
						} catch (Exception e) {

						}
						mRecord = _record;

						// The in-reply section is built only when the reply has a user, because
						// setupInReplyTo dereferences reply.getUser() without checks.
						if (mRecord.getInReplyTo() != null
								&& mRecord.getInReplyTo().getUser() != null) {
							setupInReplyTo();
						}

						if (mRecord.getComments() != null
								&& !mRecord.getComments().isEmpty()) {
							setupComments();
						}
					}
				}

			} catch (Exception e) {
			}

			// Runs after both branches and after any swallowed exception, so the waiting entry is
			// always removed.
			removeWaiting_For(this, this.getClass().getSimpleName());
		}

	};

	public CommentsDialog(Context context, UpdateRecord record) {
		super(context, R.layout.comment_list_popup);
		this.mRecord = record;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
	}

	@Override
	public void init() {
		// Fetch starts before the toolbar setup; setupToolBar dereferences mRecord without a null
		// check, so the record passed to the constructor must be non-null.
		showDetail();

		setupToolBar();
	}

	protected void showDetail() {
		if (mRecord != null) {

			Hashtable<String, Object> additional = new Hashtable<String, Object>();
			List<String> includes = new ArrayList<String>();

			includes.add("comments");

			// The "inreply" include is requested only when a reply exists but its text is empty,
			// so that text is fetched. If the mid is known it is passed under the same key; for
			// example, a reply with no text but a mid gives includes [comments, inreply] and
			// additional {inreply: mid}.
			if (mRecord != null && mRecord.getInReplyTo() != null
					&& TextUtils.isEmpty(mRecord.getInReplyTo().getText())) {
				includes.add("inreply");

				if (!TextUtils.isEmpty(mRecord.getInReplyTo().getMid())) {
					additional.put("inreply", mRecord.getInReplyTo().getMid());
				}
			}

			boolean addwait = false;
			if (mRecord != null) {
				synchronized (mShowDetailTask_lock) {
					// A new fetch starts only when none is pending.
					if (mShowDetailTask == null) {
						mShowDetailTask = UpdateFunctionsUtilities.showDetail(
								mContext, mRecord, includes, additional,
								showdetail_callback);

						// If the task did not start, the field is reset so that a later call can
						// retry, and no waiting entry is added.
						if (mShowDetailTask.safeRan()) {
							addwait = true;
						} else {
							mShowDetailTask = null;
						}

					}
				}
			}

			// Registration happens outside the lock and only for a task that actually started.
			if (addwait) {
				addWaiting_For(showdetail_callback, showdetail_callback
						.getClass().getSimpleName());
			}

		}
	}

	/**
	 * Rebuilds every comment row from mRecord through a Runnable posted to handler. The container
	 * is cleared first, so repeated calls after a fetch or a like never duplicate rows.
	 */
	protected void setupComments() {
		final LinearLayout comment_views = (LinearLayout) findViewById(R.id.detail_comments);

		if (comment_views != null && mRecord != null) {

			final LinearLayout comment_container = (LinearLayout) findViewById(R.id.comments_container);

			handler.post(new Runnable() {

				@Override
				public void run() {

					comment_container.removeAllViews();

					if (mRecord.getComments() != null
							&& !mRecord.getComments().isEmpty()) {
						LayoutInflater inflator = LayoutInflater
								.from(mContext);
						View comment_row_view = null;

						OnCommentUserClickListener cmt_user = null;
						// One buffer is reused for every row's like label and is reset before each
						// use.
						StringBuffer likeSB = new StringBuffer();

						for (int i = 0; i < mRecord.getComments().size(); i++) {
							final UpdateRecord.Comment cmt = mRecord
									.getComments().get(i);
							comment_row_view = inflator.inflate(
									R.layout.comment_row_view, null);

							cmt_user = new OnCommentUserClickListener(cmt);

							URLImageView photo = (URLImageView) comment_row_view
									.findViewById(R.id.contact_photo);
							// The photo becomes clickable only when the author has a picture URL;
							// otherwise the image is reset.
							if (cmt.from != null
									&& !TextUtils.isEmpty(cmt.from
											.getDisplayPicUrl())) {
								String built_url = (String) Utilities
										.buildProfileImageDownloadUri(
												cmt.from.getNetwork(),
												cmt.from.getDisplayPicUrl(),
												Utilities.ResizeType.profile);
								UrlImageViewHelper.setUrlDrawable(photo,
										built_url, 1);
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
							TextView username = (TextView) comment_row_view
									.findViewById(R.id.username);
							// Username is set only when non-empty, while the name is set whenever
							// the author is known.
							if (cmt.from != null && !TextUtils.isEmpty(cmt.from.getUsername())) {
								username.setText(cmt.from.getUsername());
							}
							if (cmt.from != null) {
								name.setText(cmt.from.getDisplayName());
								name.setOnClickListener(cmt_user);
							}

							TextView text = (TextView) comment_row_view
									.findViewById(R.id.text);
							text.setText(cmt.text);

							// Only the last row shows the bottom divider.
							if (i == (mRecord.getComments().size() - 1)) {
								ImageView line = (ImageView) comment_row_view
										.findViewById(R.id.row_divider_bottom);
								line.setVisibility(View.VISIBLE);

							}

							// Like controls appear only for comments that support LIKING; the
							// label reflects the current liked state.
							if (cmt.supports(CommandType.LIKING)) {
								TextView likeAction = (TextView) comment_row_view
										.findViewById(R.id.like_action);
								OnCommentLikeActionClickListener cmt_action_listener = new OnCommentLikeActionClickListener(
										cmt);
								likeAction
										.setOnClickListener(cmt_action_listener);
								
								if(cmt.isLiked()){
									likeAction.setText(R.string.lbl_action_unlike);
								} else {
									likeAction.setText(R.string.lbl_action_like);
								}
								
								likeAction.setVisibility(View.VISIBLE);

								// The count is shown only when positive. For example, like_count
								// 1234 becomes "1,234 " in an English locale, followed by the
								// network label.
								if (cmt.like_count > 0) {
                                    TextView likeCount = (TextView) comment_row_view
                                            .findViewById(R.id.like_count);
                                    likeSB.setLength(0);
                                    likeSB.append(NumberFormat.getInstance()
                                            .format(cmt.like_count));
                                    likeSB.append(" ");
                                    // The label depends on the network of the record's source
                                    // user, not on the comment: twitter and tumblr use the
                                    // favorites label, and every other network uses likes.
                                    switch (mRecord.getSrcUser().getNetwork()) {
                                        case NetworkType.twitter:
                                        case NetworkType.tumblr: {
                                            likeSB.append(mContext.getString(R.string.lbl_profile_stats_favorites));
                                            break;
                                        }
                                        default: {
                                            likeSB.append(mContext.getString(R.string.lbl_profile_stats_likes));
                                            break;
                                        }
                                    }
                                    likeCount.setText(likeSB.toString());
                                    likeCount.setVisibility(View.VISIBLE);
								}
							}

							comment_container.addView(comment_row_view);

						}
						comment_views.setVisibility(View.VISIBLE);
					} else {
						comment_views.setVisibility(View.GONE);
					}
				}
			});

		}
	}

	/**
	 * Fills the in-reply header from mRecord's reply; tapping it opens InReplyToChainActivity with
	 * the whole record under "RECORD".
	 */
	private void setupInReplyTo() {
		View inreply_view = findViewById(R.id.detail_in_reply);
		inreply_view.setVisibility(View.VISIBLE);
		inreply_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext,
						InReplyToChainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("RECORD", mRecord);
				mContext.startActivity(intent);

			}
		});

		InReplyTo reply = mRecord.getInReplyTo();

		findViewById(R.id.detail_in_reply_entry).setVisibility(View.VISIBLE);
		findViewById(R.id.detail_in_reply_to_header).setVisibility(
				View.VISIBLE);

		TextView name = null;
		TextView username = null;

		// With reply text present, the small name fields are used and the large ones hidden;
		// without text, the large fields take the entry instead.
		if (!TextUtils.isEmpty(reply.getText())) {
			name = (TextView) inreply_view.findViewById(R.id.name);
			username = (TextView) inreply_view.findViewById(R.id.username);

			inreply_view.findViewById(R.id.name_large).setVisibility(View.GONE);
			inreply_view.findViewById(R.id.username_large).setVisibility(View.GONE);
		} else {
			name = (TextView) inreply_view.findViewById(R.id.name_large);
			username = (TextView) inreply_view
					.findViewById(R.id.username_large);

			inreply_view.findViewById(R.id.name).setVisibility(View.GONE);
			inreply_view.findViewById(R.id.username).setVisibility(View.GONE);
		}

		// The "@" username appears only when the username is non-empty and the display name is
		// non-null; otherwise only the name is shown.
		if (!TextUtils.isEmpty(reply.getUser().getUsername())
				&& reply.getUser().getDisplayName() != null) {
			name.setText(reply.getUser().getDisplayName());
			name.setVisibility(View.VISIBLE);

			username.setText("@" + reply.getUser().getUsername());
			username.setVisibility(View.VISIBLE);
		} else {
			name.setText(reply.getUser().getDisplayName());
			name.setVisibility(View.VISIBLE);
		}

		URLImageView photo = (URLImageView) inreply_view
				.findViewById(R.id.contact_photo);
		String image_url = reply.getUser().getDisplayPicUrl();
		if (!TextUtils.isEmpty(image_url)) {
			String built_url = (String) Utilities.buildProfileImageDownloadUri(reply
					.getUser().getNetwork(), image_url, Utilities.ResizeType.profile);
			UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
			photo.setVisibility(View.VISIBLE);
		} else {
			photo.resetImage();
		}

		// The summary is set only when text exists, matching the layout choice above.
		if (!TextUtils.isEmpty(reply.getText())) {
			TextView summary = (TextView) inreply_view
					.findViewById(R.id.text);
			summary.setText(reply.getText());
		}

		ImageView time_icon = (ImageView) inreply_view
				.findViewById(R.id.time_icon);
		TextView date = (TextView) inreply_view
				.findViewById(R.id.created_date);
		// Date and time icon are shown only for a positive creation time.
		if (reply.getCreated() > 0) {
			date.setText(Constant.dateAgo.getDateAgoDescription(
					reply.getCreated()));
			time_icon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles a comment's like state. It sends the like or unlike request with no callback,
	 * changes the local flag and count at once, and then redraws the rows.
	 */
	private class OnCommentLikeActionClickListener implements View.OnClickListener {

		private UpdateRecord.Comment comment = null;
		private TextView tv = null;

		public OnCommentLikeActionClickListener(UpdateRecord.Comment _comment) {
			this.comment = _comment;
		}

		@Override
		public void onClick(View v) {

			if (comment != null) {
                if (comment.isLiked()) {
                    UpdateFunctionsUtilities.unLikeComment(mContext, comment, null);
                    comment.setLiked(false);
                    // The local count moves immediately; for example, a liked comment at 3 drops
                    // to 2 before any server reply.
                    comment.like_count--;
                } else {
                    UpdateFunctionsUtilities.likeComment(mContext, comment, null);
                    comment.setLiked(true);
                    comment.like_count++;
                }

                setupComments();
            }
		}
	}

	/**
	 * Opens the profile screen for a comment's author, built from the comment's user fields.
	 */
	private class OnCommentUserClickListener implements View.OnClickListener {

		private UpdateRecord.Comment comment = null;

		public OnCommentUserClickListener(UpdateRecord.Comment _comment) {
			this.comment = _comment;
		}

		@Override
		public void onClick(View v) {

			if (comment != null) {
				ContactRecord rec = new ContactRecord();
				rec._network = comment.network;
				rec.fullname = comment.from.getDisplayName();
				rec.username = comment.from.getUsername();
				rec.uid = comment.from.getUid();
				rec.profileimage = comment.from.getDisplayPicUrl();

				try {
					// Uses the first source application's uid and network when one exists. Any
					// exception here, such as an empty or null collection, is swallowed and leaves
					// the comment's own network in place.
					SourceApplication s = mRecord.getSourceApplication()
							.iterator().next();
					rec.source_account = s.getUid();
					rec._network = s.getNetwork();
				} catch (Exception e) {
				}

				Intent intent = new Intent(mContext,
						NetworkProfileActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.scope.network.profile.contact", rec);
				mContext.startActivity(intent);

			}
		}
	}

	/**
	 * Configures the reply area only for commands that map to COMMENT or COMMENTING; all other
	 * commands fall to the default branch and are ignored.
	 */
	protected void setupToolBar() {
		if (mRecord.getCommands() != null && !mRecord.getCommands().isEmpty()) {
			LinearLayout layout1 = (LinearLayout) findViewById(R.id.toolbar);
			StringBuffer buffer = new StringBuffer();
			CommandType type = null;

			SocialScopePreferences.getInstance()
					.getBoolean("com.socialscope.post.opengraph.like", true);

			for (String cmd : mRecord.getCommands()) {
				type = CommandType.fromName(cmd);

				View.OnClickListener clickListener = clickListener0;
				switch (type) {
				case COMMENT:
				case COMMENTING:
					comment_holder = (ReplyCommentArea) findViewById(R.id.reply_to);
					comment_holder.setShowCount(true);
					// Shrinking is enabled when there is no source application or the first one is
					// twitter.
					if(mRecord.getSourceApplication() == null || mRecord.getSourceApplication().isEmpty() || mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.twitter){
						comment_holder.enableShrinkProcess(true);
					}

					if (mRecord.getSourceApplication() != null
							&& !mRecord.getSourceApplication().isEmpty()
							&& mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.twitter) {
						// For twitter replies to someone else, the reply text starts with the
						// network's username prefix (if configured), then the author's username
						// and a space.
						if (!mRecord.getSrcUser().isMe()) {
							buffer.setLength(0);
							NetworkType net = SocialScopePreferences
									.getInstance().getNetwork(NetworkType.twitter);
							if (net != null) {
								buffer.append(net.getUsername_prefix());
							}
							buffer.append(mRecord.getSrcUser().getUsername());
							buffer.append(" ");

							comment_holder.setReplyPreText(buffer.toString());
						}

						// Collect the @mentions in the body, skipping the author and the current user.
						if (!TextUtils.isEmpty(mRecord.getBody())) {
							buffer.setLength(0);
							// Captures letters, digits, underscores and hyphens after "@". For
							// example, the body "@alpha hi @beta" written by alpha gives "@beta ".
							Pattern p = Pattern.compile("@([A-Za-z0-9_-]+)");
							Matcher m = p.matcher(mRecord.getBody());
							String entry = null;
							while (m.find()) {
								entry = m.group(1);

								if (!TextUtils.isEmpty(entry)
										&& !TextUtils.equals(mRecord
												.getSrcUser().getUsername(),
												entry)
										&& !SocialScopePreferences.getInstance()
												.getUserProfile().isMe(entry)) {
									buffer.append('@');
									buffer.append(entry);
									buffer.append(" ");
								}
							}
							comment_holder.setReplyAllPreText(buffer.toString());
							comment_holder.setShowCount(true);
						}
					} else {
						// Non-twitter records get an empty hint and no pre-filled reply text.
						comment_holder.setCommentHint("");
					}
					comment_holder.setOnClickListener(clickListener0);

					// The area is shown and focused, and the soft keyboard requested, only when it
					// was not visible yet.
					if (comment_holder.getVisibility() != View.VISIBLE) {
						comment_holder.setVisibility(View.VISIBLE);
						TextView comment = comment_holder.getCommentBox();
						comment.requestFocus();

						InputMethodManager imm = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(comment,
								InputMethodManager.SHOW_IMPLICIT);
					}

					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reacts only to clicks from post_update_button; any other view id does nothing.
	 */
	private View.OnClickListener clickListener0 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			StringBuffer buffer = new StringBuffer();
			if (v.getId() == R.id.post_update_button) {
				TextView comment = (TextView) findViewById(R.id.comment_content);
				// Empty text shows an error dialog instead of posting.
				if (!TextUtils.isEmpty(comment.getText())) {
					UpdateFunctionsUtilities.UpdateFunctionsCallback callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {

						@Override
						public void execute(Boolean success, Response.SocialScopeError error) {
							if (Constant.DEBUG_MODE) {
								Log.d(TAG, "onPostExecute forward failed");
							}

							// On failure the server's error message is shown and the dialog stays
							// open. On success a twitter record triggers the poke broadcast, and
							// the dialog is then dismissed.
							if (!success) {
								Dialog d = NotificationUtilities.createOkDialog(
										mContext, error.getMessage(), null);
								d.show();
							} else {
								if (mRecord.getSourceApplication() != null
										&& !mRecord.getSourceApplication().isEmpty()
										&& mRecord.getSourceApplication().get(0)
										.getNetwork() == NetworkType.twitter) {
									Intent i = new Intent(
											CalbeVoApplication.INTENT_ACTION_POKE);
									mContext.sendBroadcast(i);
								}

								dismiss();
							}
						}
					};

					try {
						buffer.setLength(0);
						buffer.append(comment.getText());

						UpdateFunctionsUtilities.postComment(mContext, mRecord,
								buffer.toString(), callback);

						InputMethodManager imm = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is hidden right after the request is issued, before its
						// callback runs.
						imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
					} catch (Exception ie) {
						Log.e(TAG, "Comment", ie);
					}

				} else {
					Dialog d = NotificationUtilities.createOkDialog(mContext,
							R.string.error_comment_empty, null);
					d.show();
				}

			}
		}
	};

}
