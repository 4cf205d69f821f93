/*
 * Static helpers that turn user actions on feed updates into background tasks, or into the dialogs
 * and intents that lead to those tasks. The actions are favoriting, liking, commenting,
 * forwarding, sharing, muting, inviting and stream subscription. Most methods build one task from
 * the caller's Context and callback and start it; results come back only through that callback.
 * When an action needs a posting account, the candidates come from the profile held by
 * SocialScopePreferences.getInstance(). If more than one account fits, a list dialog is shown and
 * the task starts from its click handler. Two preference keys record which account ids were
 * already handled, and one lock-guarded static field lets at most one contact-sync task be started
 * until it is finished or cancelled.
 */
package com.calbevo.lib.util.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.calbevo.lib.R;
import com.calbevo.lib.activity.adapters.EmailAutoCompleteAdapter;
import com.calbevo.lib.activity.async.ContactSyncTask;
import com.calbevo.lib.activity.async.CreateFriendShipTask;
import com.calbevo.lib.activity.async.CreateMuteTask;
import com.calbevo.lib.activity.async.DeleteMuteTask;
import com.calbevo.lib.activity.async.DeleteUpdateTask;
import com.calbevo.lib.activity.async.FavoriteTask;
import com.calbevo.lib.activity.async.ForegroundNetworkTask;
import com.calbevo.lib.activity.async.LikeTask;
import com.calbevo.lib.activity.async.MessageReplyTask;
import com.calbevo.lib.activity.async.PhotoDetailTask;
import com.calbevo.lib.activity.async.PhotoS3UploadTask;
import com.calbevo.lib.activity.async.PostMessageTask;
import com.calbevo.lib.activity.async.PrivateMessageTask;
import com.calbevo.lib.activity.async.SendInviteTask;
import com.calbevo.lib.activity.async.ShowDetailTask;
import com.calbevo.lib.activity.async.ShowNotificationDetailTask;
import com.calbevo.lib.activity.async.ShowPlaceTipsTask;
import com.calbevo.lib.activity.async.SubscribeStreamTask;
import com.calbevo.lib.activity.async.SyncProfileTask;
import com.calbevo.lib.activity.async.TrendTopicsTask;
import com.calbevo.lib.activity.async.UnFavoriteTask;
import com.calbevo.lib.activity.async.UnLikeTask;
import com.calbevo.lib.activity.async.UnsubscribeStreamTask;
import com.calbevo.lib.activity.invite.InviteContactsListActivity;
import com.calbevo.lib.activity.invite.InviteListActivity;
import com.calbevo.lib.activity.invite.InviteRecipient;
import com.calbevo.lib.activity.invite.SendInviteCallbackImpl;
import com.calbevo.lib.activity.post.PostUpdateActivity;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.facebook.CalbeVoFacebook;
import com.calbevo.lib.facebook.SessionEvents;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.MuteVO;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.item.Notification;
import com.calbevo.lib.vo.item.SourceApplication;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.PictureExtension;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.vo.user.Forwarded;
import com.calbevo.lib.vo.user.NetworkProfile;
import com.calbevo.lib.vo.user.UpdateUser;
import com.calbevo.lib.vo.user.UserProfile;
import com.calbevo.lib.web.request.Response;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and nested types; the only mutable state is the contact-sync task
 * reference and the attempt counter, both static and shared by every caller in the process.
 */
public class UpdateFunctionsUtilities {
	private static final String TAG = UpdateFunctionsUtilities.class.getSimpleName();
	
	/**
	 * Receives the CommandType the user picked; longPressShare takes one of these as its listener.
	 */
	public interface QuickActionListenerCallback {
		void selected(CommandType type);
	}
	
	/**
	 * Same as the four-argument overload with enableSpinner set to true.
	 */
	public static boolean favoriteUpdate(final Context context, final UpdateRecord record, final UpdateFunctionsCallback callback) {
		return favoriteUpdate(context, record, callback, true);
	}
	
	/**
	 * Twitter records get a third task argument: the preview picture URL when the record has one,
	 * otherwise the originator's large display picture URL. Every other network passes only the
	 * cursor and the permalink. The boolean returned is whatever task.safeRan() reports after the
	 * start attempt, not the result of the network call, which reaches the callback later.
	 */
	public static boolean favoriteUpdate(final Context context, final UpdateRecord record, 
			final UpdateFunctionsCallback callback, final boolean enableSpinner) {
		FavoriteTask task = new FavoriteTask(context, callback, enableSpinner);
		if(record.getOriginator().getNetwork() == NetworkType.twitter) {
			if(record.getPreviewPicture() != null) {
				task.safeExecute(record.getCursor(), record.getPermaLink(), record.getPreviewPicture().url);
			} else {
				task.safeExecute(record.getCursor(), record.getPermaLink(), record.getOriginator().getLargeDisplayPicUrl());
			}
		} else {
			task.safeExecute(record.getCursor(), record.getPermaLink());
		}
		return task.safeRan();
	}
	
	/**
	 * Delegates with enableSpinner set to true.
	 */
	public static boolean unFavoriteUpdate(final Context context, final UpdateRecord record, 
			final UpdateFunctionsCallback callback) {
		return unFavoriteUpdate(context, record, callback, true);
	}
	
	/**
	 * Returns false without starting the task when checkOpenGraphLikeSettingAlert reports that it
	 * took over; otherwise the return value is task.safeRan() after the start attempt.
	 */
	public static boolean unFavoriteUpdate(final Context context, final UpdateRecord record, 
			final UpdateFunctionsCallback callback, final boolean enableSpinner) {
		boolean result = false;
		UnFavoriteTask task = new UnFavoriteTask(context, callback, enableSpinner);
		if(!checkOpenGraphLikeSettingAlert(context, task, record, null)) {
			task.safeExecute(record.getCursor(), record.getPermaLink());
			result = task.safeRan();
		}
		return result;
	}
	
	/**
	 * The numeric group id is sent as its decimal string, followed by the stream name; no result
	 * is returned, so completion is seen only through the callback.
	 */
	public static void unsubscribeStream(final Context context, final int groupId, final String streamName, final UpdateFunctionsCallback callback) {
		UnsubscribeStreamTask task = new UnsubscribeStreamTask(context, callback);
		task.safeExecute(String.valueOf(groupId), streamName);
	}
	
	/**
	 * Mirror of unsubscribeStream, with the same argument order: group id as a string, then the
	 * stream name.
	 */
	public static void subscribeStream(final Context context, final int groupId, final String streamName, final UpdateFunctionsCallback callback) {
		SubscribeStreamTask task = new SubscribeStreamTask(context, callback);
		task.safeExecute(String.valueOf(groupId), streamName);
	}
	
	/**
	 * Photos are liked by their identifier and share_url, which take the place of the cursor and
	 * permalink used for updates; the spinner flag is whatever the two-argument LikeTask
	 * constructor chooses.
	 */
	public static void likePhoto(final Context context, final PictureExtension photo, final UpdateFunctionsCallback callback) {
		LikeTask task = new LikeTask(context, callback);
		if(!checkOpenGraphLikeSettingAlert(context, task, null, photo)) {
			task.safeExecute(photo.identifier, photo.share_url);
		}
	}
	
	/**
	 * Delegates with enableSpinner set to true.
	 */
	public static boolean likeUpdate(final Context context, final UpdateRecord record, 
			final UpdateFunctionsCallback callback) {
		return likeUpdate(context, record, callback, true);
	}
	
	/**
	 * The result is false when the gate stops the like, otherwise task.safeRan() after the start
	 * attempt.
	 */
	public static boolean likeUpdate(final Context context, final UpdateRecord record, 
			final UpdateFunctionsCallback callback, final boolean enableSpinner) {
		boolean result = false;
		LikeTask task = new LikeTask(context, callback, enableSpinner);
		if(!checkOpenGraphLikeSettingAlert(context, task, record, null)) {
			task.safeExecute(record.getCursor(), record.getPermaLink());
			result = task.safeRan();
		}
		return result;
	}
		
	/**
	 * Comments have no permalink, so null goes in the second slot and only the comment cursor
	 * identifies the target.
	 */
	public static void likeComment(final Context context, final UpdateRecord.Comment comment, 
			final UpdateFunctionsCallback callback) {
		LikeTask task = new LikeTask(context, callback);
		task.safeExecute(comment.getCursor(), null);
	}
	
	/**
	 * Counterpart of likeComment: passes the comment cursor with a null permalink to UnLikeTask.
	 */
	public static void unLikeComment(final Context context, final UpdateRecord.Comment comment, 
			final UpdateFunctionsCallback callback) {
		UnLikeTask task = new UnLikeTask(context, callback);
		task.safeExecute(comment.getCursor(), null);
	}
	
		
	/**
	 * Callers run their own task only when this returns false. As written it returns false for
	 * every input and reads none of its arguments, so every like, unlike and unfavorite proceeds.
	 */
	public static boolean checkOpenGraphLikeSettingAlert(final Context context, final ForegroundNetworkTask<String, Void, Boolean> task, 
			final UpdateRecord record, final PictureExtension photo) {
		return false;
	}
	
	/**
	 * Delegates with enableSpinner set to true.
	 */
	public static boolean unLikeUpdate(final Context context, final UpdateRecord record, 
			final UpdateFunctionsCallback callback) {
		return unLikeUpdate(context, record, callback, true);
	}
	
	/**
	 * Returns false when the gate stops the unlike; otherwise task.safeRan() after the start
	 * attempt.
	 */
	public static boolean unLikeUpdate(final Context context, final UpdateRecord record, 
			final UpdateFunctionsCallback callback, final boolean enableSpinner) {
		boolean result = false;
		UnLikeTask task = new UnLikeTask(context, callback, enableSpinner);
		if(!checkOpenGraphLikeSettingAlert(context, task, record, null)) {
			task.safeExecute(record.getCursor(), record.getPermaLink());
			result = task.safeRan();
		}
		return result;
	}
	
	/**
	 * Unlikes a photo by identifier and share_url, after the same gate used for updates.
	 */
	public static void unLikePhoto(final Context context, final PictureExtension photo, final UpdateFunctionsCallback callback) {
		UnLikeTask task = new UnLikeTask(context, callback);
		if(!checkOpenGraphLikeSettingAlert(context, task, null, photo)) {
			task.safeExecute(photo.identifier, photo.share_url);
		}
	}
	
	/**
	 * The stored value under key is a list of account ids, each followed by a comma. Nothing shows
	 * unless the profile has more than one account in total. With an empty stored list, the prompt
	 * shows when any facebook or twitter account exists. Otherwise it shows when some facebook or
	 * twitter account id is not found in the list. Matching is by substring: with stored
	 * "111,222," a twitter account 333 makes this true, but an account 11 counts as already
	 * recorded.
	 */
	protected static boolean shouldShowFBTwitterAction(final String key, final Context context) {
		boolean show = false;
		String last_acts = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
		
		// A null profile or a single account ends the check with false before the preference value
		// is looked at.
		if(SocialScopePreferences.getInstance().getUserProfile() != null && SocialScopePreferences.getInstance().getUserProfile().getAccounts().size() > 1) {
		
			if(!TextUtils.isEmpty(last_acts)) {
				List<NetworkAccount> nacts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.facebook);
				if(!nacts.isEmpty()) {
					for(NetworkAccount act : nacts) {
						if(TextUtils.indexOf(last_acts, act.getUserId()) == -1) {
							show = true;
							break;
						}
					}
				}
				nacts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.twitter);
				// The twitter pass is skipped once a facebook account has already decided the
				// answer.
				if(!show && !nacts.isEmpty()) {
					for(NetworkAccount act : nacts) {
						if(TextUtils.indexOf(last_acts, act.getUserId()) == -1) {
							show = true;
							break;
						}
					}
				}
			}  else {
				if(!SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.facebook).isEmpty() ||
						!SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.twitter).isEmpty()) {
					show = true;
				}
			}
		}
		return show;
	}
	
	/**
	 * Uses the like/follow key, the same one likeFollowAppAccount rewrites.
	 */
	public static boolean shouldShowLikeFollowAppRequest(final Context context) {
		return shouldShowFBTwitterAction("com.calbevo.like_follow.acts_key", context);
	}
	
	/**
	 * Uses the share key, the same one postShareAppRequest appends to.
	 */
	public static boolean shouldShowShareAppRequest(final Context context) {
		return shouldShowFBTwitterAction("com.calbevo.scope_user.acts_key", context);
	}
	
	/**
	 * Collects network-0 then network-1 accounts not yet recorded, with no duplicates, and posts
	 * to them when send is true. This round's ids are added to the stored list, and it is
	 * written even when send is false. Returns true whenever the profile has a username, whether
	 * or not anything was posted.
	 */
	public static boolean postShareAppRequest(final Context context, final boolean send, CharSequence message) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String last_acts = sp.getString("com.calbevo.scope_user.acts_key", "");
		SharedPreferences.Editor editor = sp.edit();
		StringBuffer sb = new StringBuffer();
		UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
		boolean result;
		
		if(profile != null && !TextUtils.isEmpty(profile.getUsername())) {
			// The prompt resource has [USERNAME] replaced by the profile's username; this text is
			// sent only when the caller's message is empty.
			String default_message = TextUtils.replace(context.getResources().getString(R.string.dialog_share_prompt_text), new String[]{"[USERNAME]"}, new String[]{profile.getUsername()}).toString();
			List<NetworkAccount> tmp_to = new ArrayList<NetworkAccount>();
			
			List<NetworkAccount> nacts = profile.getAccounts(NetworkType.twitter);
			
			if(!nacts.isEmpty()) {
				for(NetworkAccount act : nacts) {
					// contains relies on NetworkAccount equality, so an account already picked
					// from the twitter list is not added again from the facebook list.
					if(TextUtils.indexOf(last_acts, act.getUserId()) == -1 && !tmp_to.contains(act)) {
						tmp_to.add(act);
					}
				}
			}
			nacts = profile.getAccounts(NetworkType.facebook);
			if(!nacts.isEmpty()) {
				for(NetworkAccount act : nacts) {
					if(TextUtils.indexOf(last_acts, act.getUserId()) == -1 && !tmp_to.contains(act)) {
						tmp_to.add(act);
					}
				}
			}
			
			final List<NetworkAccount> post_to = tmp_to;
			
			// tmp_to is always a new list, so the null test never fails. An empty list means every
			// account was already recorded, and then nothing is posted and the preference is left
			// as it was.
			if(post_to != null && !post_to.isEmpty()) {
				
				if(send) {
					PostMessageTask task = new PostMessageTask(context, post_to);
		    		// The task is started with plain execute, unlike most tasks here, which go
		    		// through safeExecute.
		    		task.execute(TextUtils.isEmpty(message) ? default_message : message.toString());
				}
				
				// Old value first, then each new id with a trailing comma: stored "111," plus
				// accounts 222 and 333 becomes "111,222,333,".
				sb.append(last_acts);
				for(NetworkAccount act : post_to) {
					sb.append(act.getUserId());
					sb.append(',');
				}
				editor.putString("com.calbevo.scope_user.acts_key", sb.toString());
				editor.commit();
				
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Needs a non-null user profile, which is dereferenced without a check. Unlike
	 * postShareAppRequest, the stored list is rebuilt from every current twitter and then facebook
	 * account id rather than appended to. Ids of removed accounts therefore drop out, and calling
	 * with send false marks all current accounts as handled without contacting anyone.
	 */
	public static void likeFollowAppAccount(final Context context, final boolean send) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	final SharedPreferences.Editor editor = sp.edit();
    	final StringBuffer sb = new StringBuffer();
    	String last_acts = sp.getString("com.calbevo.like_follow.acts_key", "");
    	sb.setLength(0);
    	List<NetworkAccount> nacts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.twitter);
		if(!nacts.isEmpty()) {
			final String app_username = "scopeapp";
			for(NetworkAccount act : nacts) {
				sb.append(act.getUserId());
				sb.append(',');
				
				// A follow is sent only for accounts whose id was not in the previous stored list,
				// so repeated calls do not repeat the request.
				if(send && (TextUtils.indexOf(last_acts, act.getUserId()) == -1)) {
    				// Builds a follow from this account to the "scopeapp" user; the task gets a
    				// null callback and false for its flag, so it runs with no UI feedback.
    				NetworkProfile.FriendshipStatus status = new NetworkProfile.FriendshipStatus();
    				status.network = act.getNetwork();
    				status.source_uid = act.getUserId();
    				status.user = app_username;
		    		new CreateFriendShipTask(context, null, false).execute(status);
				}
			}
		}
		nacts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.facebook);
		if(!nacts.isEmpty()) {
			final String page_name = "socialscope";
			for(NetworkAccount act : nacts) {
				sb.append(act.getUserId());
				sb.append(',');
				
				if(send && (TextUtils.indexOf(last_acts, act.getUserId()) == -1)) {
					
					final LikeTask like = new LikeTask(context, null, false);
					// Likes the "socialscope" page from this facebook account; the arguments are
					// page name, account id, network as a string and the page user type, in that
					// order.
					like.safeExecute(page_name, act.getUserId(), String.valueOf(NetworkType.facebook), NetworkAccount.UserType.page.toString());
				}
			}
		}
		
		// Written and committed whether or not anything was sent.
		editor.putString("com.calbevo.like_follow.acts_key", sb.toString());
		editor.commit();
	}
	
	/**
	 * Returns the started task so the caller can keep a handle on it, for example to cancel it.
	 */
	public static AsyncTask<?, ?, ?> deleteUpdate(final Context context, final UpdateRecord record, final DeleteUpdateTask.DeleteCallback callback) {
		DeleteUpdateTask task = new DeleteUpdateTask(context, callback);
		task.safeExecute(record.getCursor());
		return task;
	}
		
	/**
	 * If the first source application of the record carries a uid, the reply is built straight
	 * from the record. Otherwise an account must be chosen: the accounts of that source's network
	 * when the network is zero or more, else every account on the profile. Several accounts give a
	 * picker dialog, one is used directly, and none only logs, so the callback is never invoked in
	 * that case.
	 */
	public static void postComment(final Context context, final UpdateRecord record, final String body, 
			final UpdateFunctionsCallback callback) {
		
		if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty() 
				&& !TextUtils.isEmpty(record.getSourceApplication().get(0).getUid())) {
			MessageReplyTask task = new MessageReplyTask(context, record, callback);
			task.safeExecute(body);
		} else {
			// we've got to look up the the user account since we don't have it
			
			List<NetworkAccount> acts = null;
			if(record.getSourceApplication() != null && !record.getSourceApplication().isEmpty() && 
					record.getSourceApplication().get(0).getNetwork() >= 0) {
				// A negative network value falls through to the else branch, where all accounts
				// are offered.
				acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(record.getSourceApplication().get(0).getNetwork());
			} else {
				acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts();
			}
			
			if(acts != null && !acts.isEmpty()) {
				if(acts.size() > 1) {
					CharSequence[] choices = new CharSequence[acts.size()];
					NetworkAccount act;
					String name = null;
					for(int i = 0; i < acts.size(); i++) {
						act = acts.get(i);
						// The label is the username when it is non-empty and the network has the
						// "supportsUsernames" capability, else the network's name. Two accounts on
						// one such network without usernames therefore show the same label.
						if(!TextUtils.isEmpty(act.getUsername()) && 
								act.getNetworkType().supportsCapability("supportsUsernames")) {
							name = act.getUsername();
						}else {
							name = act.getNetworkType().getName();
						}
						// choices[i] lines up with acts.get(i), which lets the click handler map
						// the picked position straight back to an account.
						choices[i] = name;
					}
					final List<NetworkAccount> f_acts = acts;
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only this record's cursor and content type travel to the task,
							// together with a SourceApplication built from the chosen account.
							NetworkAccount act = f_acts.get(which);
							SourceApplication from = new SourceApplication();
							from.setNetwork(act.getNetwork());
							from.setUid(act.getUserId());
			            	MessageReplyTask task = new MessageReplyTask(context, record.getCursor(), from, record.getContentType(), callback);
			    			task.safeExecute(body);
						}
			    	};
			    	// The reply starts only when an item is clicked; dismissing the dialog starts
			    	// no task and leaves the callback uncalled.
			    	NotificationUtilities.createListChoiceDialog(context, "Choice Account", choices, listener);
				} else {
					// With exactly one account there is no dialog, and that account becomes the
					// reply's source.
					SourceApplication from = new SourceApplication();
					from.setNetwork(acts.get(0).getNetwork());
					from.setUid(acts.get(0).getUserId());
					MessageReplyTask task = new MessageReplyTask(context, record.getCursor(), from, record.getContentType(), callback);
					task.safeExecute(body);
				}
			} else {
				Log.d(TAG, "Did not find anny accounts");
			}
		}
	}
	
	/**
	 * Same flow as the record overload, keyed on from. A from with a uid replies at once. A null
	 * from offers every account, and a from with an empty uid offers the accounts of its network,
	 * with no check on the network value.
	 */
	public static void postComment(final Context context, final String cursor, final SourceApplication from, final String body,
			final String content_type, final UpdateFunctionsCallback callback) {
		if(from != null && !TextUtils.isEmpty(from.getUid())) {
			MessageReplyTask task = new MessageReplyTask(context, cursor, from, content_type, callback);
			task.safeExecute(body);
		} else {
			// we've got to look up the the user account since we don't have it
			
			List<NetworkAccount> acts = null;
			if(from == null) {
				acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts();
			} else {
				acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(from.getNetwork());
			}
			
			if(acts != null && !acts.isEmpty()) {
				if(acts.size() > 1) {
					CharSequence[] choices = new CharSequence[acts.size()];
					NetworkAccount act;
					String name = null;
					for(int i = 0; i < acts.size(); i++) {
						act = acts.get(i);
						// Same labeling rule as the record overload: the username when supported
						// and present, otherwise the network name.
						if(!TextUtils.isEmpty(act.getUsername()) && 
								act.getNetworkType().supportsCapability("supportsUsernames")) {
							name = act.getUsername();
						}else {
							name = act.getNetworkType().getName();
						}
						choices[i] = name;
					}
					final List<NetworkAccount> f_acts = acts;
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							NetworkAccount act = f_acts.get(which);
							SourceApplication src = new SourceApplication();
							src.setNetwork(act.getNetwork());
							src.setUid(act.getUserId());
			            	MessageReplyTask task = new MessageReplyTask(context, cursor, src, content_type, callback);
			    			task.safeExecute(body);
						}
			    	};
			    	// As in the record overload, the task starts from the click handler; no choice
			    	// means no reply and no callback.
			    	NotificationUtilities.createListChoiceDialog(context, "Choice Account", choices, listener);
				} else {
					SourceApplication src = new SourceApplication();
					src.setNetwork(acts.get(0).getNetwork());
					src.setUid(acts.get(0).getUserId());
					MessageReplyTask task = new MessageReplyTask(context, cursor, src, content_type, callback);
					task.safeExecute(body);
				}
			} else {
				Log.d(TAG, "Did not find anny accounts");
			}
		}
	}
	
	/**
	 * Hands the prepared status to PrivateMessageTask; completion is reported only through the
	 * callback.
	 */
	public static void postPrivateMessage(final Context context, final UpdateStatus status, 
			final UpdateFunctionsCallback callback) {
		PrivateMessageTask task = new PrivateMessageTask(context, callback);
		task.safeExecute(status);
	}
		
	/**
	 * This detail call and the two that follow return their task so the caller can track or cancel
	 * it; results arrive through ShowDetailCallback.
	 */
	public static ShowDetailTask showDetail(final Context context, final UpdateRecord record, 
			final List<String> childTypes, final Hashtable<String, Object> additionalInfo, 
			final ShowDetailTask.ShowDetailCallback callback) {
		ShowDetailTask task = new ShowDetailTask(context, childTypes, additionalInfo, callback);
		task.safeExecute(record);
		return task;
	}
	
	public static ShowNotificationDetailTask showNotificationDetail(final Context context, final Notification notify, 
			final List<String> childTypes, final Hashtable<String, Object> additionalInfo, 
			final ShowDetailTask.ShowDetailCallback callback) {
		ShowNotificationDetailTask task = new ShowNotificationDetailTask(context, childTypes, additionalInfo, callback);
		task.safeExecute(notify);
		return task;
	}
	
	public static ShowPlaceTipsTask showPlaceTips(final Context context, final String placeId, 
			final ShowDetailTask.ShowDetailCallback callback) {
		ShowPlaceTipsTask task = new ShowPlaceTipsTask(context, callback);
		task.safeExecute(placeId);
		return task;
	}
	
	/**
	 * Started with execute rather than safeExecute, unlike the other detail helpers.
	 */
	public static PhotoDetailTask showPhotoDetail(final Context context, final String publicId, 
			final List<String> childTypes, final Hashtable<String, Object> additionalInfo, 
			final ShowDetailTask.ShowDetailCallback callback) {
		PhotoDetailTask task = new PhotoDetailTask(context, childTypes, additionalInfo, callback);
		task.execute(publicId);
		return task;
	}
	
	/**
	 * Three overloads accept a file path, a Uri or a Bitmap and give it unchanged to
	 * PhotoS3UploadTask; only the Uri overload returns the task.
	 */
	public static void uploadPhotoS3(final Context context, final String absoluteFilePath, 
			final PhotoS3UploadTask.PhotoS3UploadCallback callback) {
		PhotoS3UploadTask task = new PhotoS3UploadTask(context, callback);
		task.execute(absoluteFilePath);
	}
	
	public static AsyncTask<?, ?, ?> uploadPhotoS3(final Context context, final Uri data, 
			final PhotoS3UploadTask.PhotoS3UploadCallback callback) {
		PhotoS3UploadTask task = new PhotoS3UploadTask(context, callback);
		task.execute(data);
		return task;
	}
	
	public static void uploadPhotoS3(final Context context, final Bitmap data, 
			final PhotoS3UploadTask.PhotoS3UploadCallback callback) {
		PhotoS3UploadTask task = new PhotoS3UploadTask(context, callback);
		task.execute(data);
	}
		
	/**
	 * Forwards the outcome of the Facebook authorize dialog to SessionEvents; a cancel is reported
	 * as a login error with the message "Action Canceled".
	 */
	private final static class FBLoginDialogListener implements
			Facebook.DialogListener {
		public void onComplete(Bundle values) {
			Log.d("LB", "Login Success. onComplete");
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			Log.d("LB", "onFacebookError: " + error.getMessage());
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			Log.d("LB", "onError: " + error.getMessage());
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			Log.d("LB", "onCancel");
			SessionEvents.onLoginError("Action Canceled");
		}
	}
		
	/**
	 * A null record does nothing. The record's source application list must be non-null and
	 * non-empty, because its first entry is read without a check. The subject name is the first
	 * account on that network's username, when the network supports usernames and it is set, else
	 * the profile's full name. It stays empty when there is no such account.
	 */
	public static void shareUpdate(final Context context, final UpdateRecord record) { 
		
		if(record != null) {
			SourceApplication src = record.getSourceApplication().get(0);
			String name = "";
			List<NetworkAccount> acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(src.getNetwork());
			if(acts != null && !acts.isEmpty()) {
				NetworkAccount act = acts.get(0);
				if(!TextUtils.isEmpty(act.getUsername()) && 
						act.getNetworkType().supportsCapability("supportsUsernames")) {
					name = act.getUsername();
				} else {
					name = SocialScopePreferences.getInstance().getUserProfile().getFullname();
				}
			}
			
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, composeForwardEmailSubject(context, record.getSourceApplication().get(0), name));
			
			AttachmentExtension.PhotoInfo attachPhoto = record.getPreviewPicture();
			
			String body = composeForwardBody(context, record, true);
			if(attachPhoto != null) {
				// The photo URL is built with the stream resize type, the same key the image cache
				// uses. The cached file is copied under a fixed name on external storage:
				// share.gif when the URL ends in .gif, share.jpg otherwise. Each share overwrites
				// the previous file.
				String photoUrl = Utilities.buildImageDownloadUri(attachPhoto.url, Utilities.ResizeType.stream).toString();
				File cachedPhoto = null;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File readableDir = new File(Environment.getExternalStorageDirectory(), "scope_share");
					readableDir.mkdirs();
					String filename = "share.jpg";
					if(photoUrl.toLowerCase(Locale.ENGLISH).endsWith(".gif")) {
						filename = "share.gif";
					}
					cachedPhoto = new File(readableDir, filename);
					// A failed copy, or unmounted storage, leaves the intent as text/plain with
					// only the body.
					if(!UrlImageViewHelper.copyCachedFile(photoUrl, cachedPhoto)) {
						cachedPhoto = null;
					}
				}
				if(cachedPhoto != null) {
					i.setType("image/*");
					Log.d(TAG, "Attaching photo: " + cachedPhoto.getAbsolutePath());
					i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cachedPhoto));
					i.putExtra(Intent.EXTRA_TITLE, body);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			i.putExtra(Intent.EXTRA_TEXT, body);
			try {
				// Wrapped in a chooser so the user picks the target app; if no activity can handle
				// it, a toast is shown instead of a crash.
				context.startActivity(Intent.createChooser(i, "Share"));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
			attempt++;
		}
	}
	
	/**
	 * Builds an ordered map from dialog label to mute target, in this order: the source user, then
	 * each forwarder, then each source application name, then each hashtag and finally "Keyword".
	 * A user is keyed by username, else by name. A repeated label keeps its first position but
	 * takes the later value: a source user and a forwarder both named user1 give one entry whose
	 * value is the forwarder.
	 */
	public static void createMute(final Context context, final UpdateRecord record, final CreateMuteTask.CreateMuteCallback callback) {
		final LinkedHashMap<String, Object> options = new LinkedHashMap<String, Object>();
		if(record.getSrcUser() != null) {
			if(!TextUtils.isEmpty(record.getSrcUser().getUsername())) {
				options.put(record.getSrcUser().getUsername(), record.getSrcUser());
			} else if(!TextUtils.isEmpty(record.getSrcUser().getName())) {
				options.put(record.getSrcUser().getName(), record.getSrcUser());
			}
		}
		if(record.getForwardeds() != null) {
			Iterator<Forwarded> iter = record.getForwardeds().iterator();
			Forwarded f;
			while(iter.hasNext()) {
				f = iter.next();
				if(f.getUser() != null) {
					if(!TextUtils.isEmpty(f.getUser().getUsername())) {
						options.put(f.getUser().getUsername(), f.getUser());
					} else if(!TextUtils.isEmpty(f.getUser().getName())) {
						options.put(f.getUser().getName(), f.getUser());
					}
				}
			}
		}
		if(record.getSourceApplication() != null) {
			Iterator<SourceApplication> iter = record.getSourceApplication().iterator();
			SourceApplication s;
			while(iter.hasNext()) {
				s = iter.next();
				if(!TextUtils.isEmpty(s.getName())) {
					options.put(s.getName(), s);
				}
			}
		}
		// add hashtags parsed from content
		String content = null;
		// Hashtags come from the body, or from the summary when the body is empty; a record with
		// neither adds no hashtag entries.
		if(!TextUtils.isEmpty(record.getBody())) {
			content = record.getBody();
		} else if(!TextUtils.isEmpty(record.getSummary())) {
			content = record.getSummary();
		}
		if(content != null) {
			// scan the message looking for hashtags
			StringBuffer sb = new StringBuffer();
			// Captures letters, digits, underscore and hyphen after '#', so "Go #team-a now!"
			// yields the entry "#team-a", stored with the tag text as both key and value.
			Pattern p = Pattern.compile("#([A-Za-z0-9_-]+)");
			Matcher m = p.matcher(content);
			// if we find a match, get the group 
			while (m.find()) {
				CharSequence entry = m.group(1);
				if(!TextUtils.isEmpty(entry)) {
					sb.setLength(0);
					sb.append('#');
					sb.append(entry);
					sb.toString();
					options.put(sb.toString(), sb.toString());
				}
			}
		}
		// The value "KeywordTextField" is the marker the click handler checks to open free text
		// entry instead of muting a fixed string.
		options.put("Keyword", "KeywordTextField");
		// Labels are copied out in map order, so a dialog position is also a position in the map's
		// key set.
		final String[] optionsArr = new String[options.size()];
		int i = 0;
        Iterator<String> iter = options.keySet().iterator();
        while(iter.hasNext()) {
        	optionsArr[i] = iter.next();
        	i++;
        }
		Dialog d = NotificationUtilities.createListChoiceDialog(context, "Mute:", 
				optionsArr,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int pos) {
						if(dialog != null) {
		            		dialog.dismiss();
		            	}
		            	// Keys are read again at click time in the same order as optionsArr, so
		            	// pos picks the clicked label. The type of the stored value then decides
		            	// which createMute overload runs.
		            	Object[] keys = options.keySet().toArray();
		            	String key = (String) keys[pos];
		            	Object muter = options.get(key);
		            	if(muter instanceof UpdateUser) {
		            		createMute(context, (UpdateUser) muter, callback);
		            	} else if(muter instanceof SourceApplication) {
		            		createMute(context, (SourceApplication) muter, callback);
		            	} else if(muter instanceof String) {
		            		// Any other String value is a hashtag, which is muted as a keyword on
		            		// the record's first source network.
		            		if(muter.equals("KeywordTextField")) {
		            			AlertDialog.Builder builder = new AlertDialog.Builder(context);
		            			builder.setMessage("Enter Keyword");
		            			final EditText input = new EditText(context);
		            			builder.setView(input);
		            			builder.setNeutralButton("Mute", new DialogInterface.OnClickListener() {
		            				public void onClick(DialogInterface dialog, int whichButton) {
		            					CharSequence cs = input.getText().toString().trim();
		            					// Input is trimmed first; fewer than 2 characters, e.g. "
		            					// a ", shows an error dialog and starts no mute.
		            					if(TextUtils.isEmpty(cs) || (cs.length() < 2)) {
		    	            		    	Dialog d = NotificationUtilities.createOkDialog(context, "Keyword must be at least 2 characters.", null);
		    	            		    	d.show();
		            					} else {
		            						dialog.dismiss();
		            						try {
		            							// The network comes from the record's first source
		            							// application. Any exception here, such as from an
		            							// empty source list, is swallowed, so no mute is
		            							// created and nothing is reported.
		            							createMute(context, record.getSourceApplication().get(0).getNetwork(), cs.toString().trim(), 
		            									callback);
		            						} catch(Exception e) {}
		            					}
		            				}
		            			});

		            			builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		            				public void onClick(DialogInterface dialog, int whichButton) {
		            					dialog.cancel();
		            				}
		            			});
		            			
		            			builder.show();
		            		} else {
		            			try {
		                			createMute(context, record.getSourceApplication().get(0).getNetwork(), (String) muter, 
		                					callback);
		                		} catch(Exception e) {}
		                	}
		            	}
		            }
				}
		);
		d.show();
	}
	
	/**
	 * A user with a uid is muted by user_id, with the title set to the username or else the name,
	 * and the title doubles as the display id. Without a uid the username is used instead. A user
	 * with neither creates no mute and never calls the callback.
	 */
	public static void createMute(final Context context, final UpdateUser user, final CreateMuteTask.CreateMuteCallback callback) { 
		MuteVO mute = null;
		if(!TextUtils.isEmpty(user.getUid())) {
			mute = new MuteVO();
			mute.user_id = user.getUid();
			mute.title = user.getUsername();
			if(TextUtils.isEmpty(mute.title)) {
				mute.title = user.getName();
			}
			mute.display_user_id = mute.title;
		}
		if(mute == null && !TextUtils.isEmpty(user.getUsername())) {
			mute = new MuteVO();
			mute.username = user.getUsername();
			mute.title = user.getUsername();
			if(TextUtils.isEmpty(mute.title)) {
				mute.title = user.getName();
			}
		}
		if(mute != null) {
			mute.network_type = user.getNetwork();
		    createMute(context, mute, callback);
		}
	}
	
	/**
	 * A keyword mute stores the text as both content and title; an empty body is ignored and the
	 * callback is not called.
	 */
	public static void createMute(final Context context, final byte network, final String body, final CreateMuteTask.CreateMuteCallback callback) { 
		MuteVO mute = null;
		if(!TextUtils.isEmpty(body)) {
			mute = new MuteVO();
			mute.content = body;
			mute.title = body;
		}
		if(mute != null) {
			mute.network_type = network;
		    createMute(context, mute, callback);
		}
	}
	
	/**
	 * Mutes by application name, which also becomes the title and display source id; a nameless
	 * application is ignored.
	 */
	public static void createMute(final Context context, final SourceApplication application, final CreateMuteTask.CreateMuteCallback callback) { 
		MuteVO mute = null;
		if(mute == null && !TextUtils.isEmpty(application.getName())) {
			mute = new MuteVO();
			mute.source = application.getName();
			mute.title = application.getName();
			mute.display_source_id = mute.title;
		}
		if(mute != null) {
			mute.network_type = application.getNetwork();
		    createMute(context, mute, callback);
		}
	}
	
	/**
	 * Asks for a duration and only then starts CreateMuteTask, so cancelling this list creates no
	 * mute. The picked duration is written into the given MuteVO, which is also changed in place
	 * by the title suffix.
	 */
	private static void createMute(final Context context, MuteVO mute, final CreateMuteTask.CreateMuteCallback callback) {
		final LinkedHashMap<String, Integer> times = new LinkedHashMap<String, Integer>();
		final MuteVO f_mute = mute;
        DialogInterface.OnClickListener src_listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
            	if(dialog != null) {
            		dialog.dismiss();
            	}
            	Object[] keys = times.keySet().toArray();
            	String key = (String) keys[pos];
            	// Timeout is in seconds, with -1 for forever; "2 days" maps to 60*60*48 = 172800.
            	f_mute.timeout = times.get(key);
            	try {
            		NetworkType net = SocialScopePreferences.getInstance().getNetwork(f_mute.network_type);
            		// Adds " on " plus the network's name to the title, e.g. "#news" becomes
            		// "#news on " followed by that name. A failed network lookup leaves the title
            		// unchanged.
            		f_mute.title += " on " + net.getName();
            	} catch(Exception e) {}
            	CreateMuteTask.CreateMuteCallback myCallbackWrapper = new CreateMuteTask.CreateMuteCallback() {
            		@Override
            		public void execute(Boolean success, ArrayList<MuteVO> mute, Response.SocialScopeError error) {
            			// The caller's callback runs first, with any exception it throws
            			// swallowed, including one from a null callback. After that, errors are
            			// shown in a dialog using the error's message, or the generic error string
            			// when the message is null.
            			try {
	            			callback.execute(success, mute, error);
	        			} catch(Exception e) {}
            			if(error != null) {
            				Dialog d = NotificationUtilities.createOkDialog(context, error.getMessage() == null ? context.getResources().getString(R.string.error_general) : error.getMessage(), null);
                			d.show();
            			}
            		}
            		// The two-argument variant follows the same order: caller's callback first,
            		// then an error dialog when error is non-null.
            		@Override
            		public void execute(Boolean success, Response.SocialScopeError error) {
            			try {
	            			callback.execute(success, error);
	        			} catch(Exception e) {}
            			if(error != null) {
            				Dialog d = NotificationUtilities.createOkDialog(context, error.getMessage() == null ? context.getResources().getString(R.string.error_general) : error.getMessage(), null);
                			d.show();
            			}
            		}
        			private void doneMuting() {
        				StringBuffer buf = new StringBuffer("Do you want to tell  ");
        				if(!TextUtils.isEmpty(f_mute.user_id)) {
        					buf.append(f_mute.display_user_id);
			    		} else if(!TextUtils.isEmpty(f_mute.username)) {
			    			buf.append(f_mute.username);
			    		} else if(!TextUtils.isEmpty(f_mute.content)) {
			    			buf.append(f_mute.content);
			    		} else if(!TextUtils.isEmpty(f_mute.source)) {
			    			buf.append(f_mute.source);
			    		} else if(!TextUtils.isEmpty(f_mute.source_id)) {
			    			buf.append(f_mute.display_source_id);
			    		}
        				buf.append(" that they were muted?");
	            		Dialog d = NotificationUtilities.createAlertDialog(context, buf.toString(),
	            				"Yes", "No", 
	            				new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if(which == Dialog.BUTTON_POSITIVE) {
											Intent intent = new Intent(context, PostUpdateActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											StringBuffer buf = new StringBuffer("Muted ");
											
											NetworkType net = SocialScopePreferences.getInstance().getNetwork(f_mute.network_type);
											if(!TextUtils.isEmpty(f_mute.user_id)) {
												buf.append(net.getUsername_prefix());
												buf.append(f_mute.display_user_id);
						            		} else if(!TextUtils.isEmpty(f_mute.username)) {
						            			buf.append(net.getUsername_prefix());
						            			buf.append(f_mute.username);
						            		} else if(!TextUtils.isEmpty(f_mute.content)) {
						            			buf.append(f_mute.content);
						            		} else if(!TextUtils.isEmpty(f_mute.source)) {
						            			buf.append(f_mute.source);
						            		} else if(!TextUtils.isEmpty(f_mute.source_id)) {
						            			buf.append(f_mute.display_source_id);
						            		}
											buf.append(" with @scopeapp: ");
											intent.putExtra("com.ss.post.message", buf.toString());
											context.startActivity(intent);
										}
										if(dialog != null) {
					                		dialog.dismiss();
					                	}
									}
	                			}
	            				);
	            		d.show();
        			}
            	};
            	// The task gets the wrapper, never the caller's callback directly, so errors are
            	// always surfaced to the user.
            	CreateMuteTask task = new CreateMuteTask(context, myCallbackWrapper);
            	task.safeExecute(f_mute);
            }
        };
        // Insertion order here is the order shown in the dialog, and the click handler maps a
        // position back through the same key order.
        times.put("Forever", new Integer(-1));
        times.put("1 hour", new Integer(60 * 60));
        times.put("3 hours", new Integer(60 * 60 * 3));
        times.put("6 hours", new Integer(60 * 60 * 6));
        times.put("1 day", new Integer(60 * 60 * 24));
        times.put("2 days", new Integer(60 * 60 * 48));
        times.put("5 days", new Integer(60 * 60 * 120));
        String[] options = new String[times.size()];
        int i = 0;
        Iterator<String> iter = times.keySet().iterator();
        while(iter.hasNext()) {
        	options[i] = iter.next();
        	i++;
        }
        Dialog d = NotificationUtilities.createListChoiceDialog(context, "Mute For:", options, src_listener);
        d.show();
	}
	
	/**
	 * Passes the MuteVO straight to DeleteMuteTask; no dialog or confirmation is shown first.
	 */
	public static void deleteMute(final Context context, MuteVO mute, final UpdateFunctionsCallback callback) {
        DeleteMuteTask task = new DeleteMuteTask(context, callback);
        task.safeExecute(mute);
	}
	
	/**
	 * Twitter sources first show the forward_twiter_options list, and the chosen index becomes id.
	 * Other networks skip that list and call the listener directly with a null dialog and id -1,
	 * which is why it checks dialog for null. The listener then picks the posting account from the
	 * source network's accounts.
	 */
	public static void forwardUpdate(final Context context, final UpdateRecord record, 
			final UpdateFunctionsCallback callback) { 
		if(record != null) {
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, final int id) {
            		
            		if(dialog != null) {
                		dialog.dismiss();
                	}

            		byte for_network = record.getSourceApplication().get(0).getNetwork();
	            	List<NetworkAccount> tmp_acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(for_network);
	            	final List<NetworkAccount> acts = tmp_acts;
	            	// No account on that network means nothing happens and the callback is not
	            	// called.
	            	if(acts != null && !acts.isEmpty()) {
	            		if(acts.size() > 1) {
			        		DialogInterface.OnClickListener src_listener = new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int pos) {
			                    	if(dialog != null) {
			                    		dialog.dismiss();
			                    	}
			                    	// The option index id chosen in the first dialog is carried
			                    	// into the helper together with the account picked here.
			                    	forwardUpdateHelper(context, record, callback, acts.get(pos), id);
			                    }
			                };
			                CharSequence[] src_choices = new CharSequence[acts.size()];
			                int i = 0;
			                for(NetworkAccount act : acts) {
			                	if(act != null) {
			                		src_choices[i++] = act.getUsername();
			                	}
			                }
			                Dialog d = NotificationUtilities.createListChoiceDialog(context,
								context.getString(R.string.source_choice_title),
								src_choices,
								src_listener
							);
							d.show();
	            		} else {
	            			// With one account the picker is skipped and that account is used
	            			// directly.
	            			forwardUpdateHelper(context, record, callback, acts.get(0), id);
	            		}
	            	}
            	}
        	};
        	SourceApplication src = record.getSourceApplication().get(0);
        	int choice = -1;
            if (src.getNetwork() == NetworkType.twitter) {
            	choice = R.array.forward_twiter_options;
            } 
            if(choice < 0) {
            	listener.onClick(null, -1);
            } else {
            	Dialog d = NotificationUtilities.createListChoiceDialog(context, choice, listener);
                d.show();
            }
		}
	}
	
	public static void sendInvite(final Context context) {
		// Options come from a string array resource and are matched case-insensitively against
		// "twitter", "facebook" and "email"; any other entry does nothing.
		final String[] options = context.getResources().getStringArray(R.array.invite_options);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, final int id) {
            	if(dialog != null) {
            		dialog.dismiss();
            	}
            	
            	String choice = options[id];
            	Intent intent =  null;
            	if(choice.equalsIgnoreCase("twitter")) {
            		intent = new Intent(context, InviteListActivity.class);
            		intent.putExtra("com.calbevo.lib.activity.invite.type", InviteListActivity.Type.Twitter.toString());
            	} else if(choice.equalsIgnoreCase("facebook")) {
            		if(context instanceof Activity) {
	            		Activity activity = (Activity) context;
	            		// Facebook work runs on the UI thread when the context is an Activity.
	            		// inviteDialog is called straight after authorize is started, not from the
	            		// login listener, so it does not wait for login to finish.
	            		activity.runOnUiThread(new Runnable() {
	                    @Override
	            		public void run() {
	                    		if(!CalbeVoFacebook.getInstance().getFBInstance().isSessionValid()) { 
		                        	CalbeVoFacebook.getInstance().getFBInstance().authorize(activity, 
		                        			CalbeVoFacebook.getInstance().getPermissionsList(), 
		                        			new FBLoginDialogListener());
		                    	}
		                    	CalbeVoFacebook.getInstance().inviteDialog(context);
	                    	}
	            		});
            		} else {
            			// Without an Activity there is nothing to authorize against, so the invite
            			// dialog opens directly.
            			CalbeVoFacebook.getInstance().inviteDialog(context);
            		}
            	} else if(choice.equalsIgnoreCase("email")) {
            		intent = new Intent(context, InviteContactsListActivity.class);
            		intent.putExtra("com.calbevo.lib.activity.invite.type", InviteListActivity.Type.Contacts.toString());
            	}
            	// Only the twitter and email choices set an intent; facebook is handled entirely
            	// above.
            	if(intent != null) {
            		context.startActivity(intent);
            	}
            }
        };
        
        Dialog d = NotificationUtilities.createListChoiceDialog(context, 
        			context.getString(R.string.invite_options_title), 
        			options, 
        			listener);
        d.show();
	}
	
	/**
	 * Prompts for an email address, with contact suggestions from EmailAutoCompleteAdapter after
	 * one typed character. On bad input an error dialog is shown, and its OK button reopens this
	 * dialog prefilled with what was typed. A valid address is sent as an InviteRecipient through
	 * SendInviteTask.
	 */
	private static void showInviteEmailDialog(final Context context, CharSequence pretext) {
		final Dialog fConfirmDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.lbl_enter_email);
		final AutoCompleteTextView input = new AutoCompleteTextView(context);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setText(pretext);
		EmailAutoCompleteAdapter adapter = new EmailAutoCompleteAdapter(context, null, false);
		input.setThreshold(1);
		input.setAdapter(adapter);
		builder.setView(input);
		builder.setNeutralButton(R.string.lbl_send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Hides the keyboard before any follow-up dialog; any failure there is ignored
					// so sending still proceeds.
					InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				} catch(Exception e) {}
				CharSequence email = input.getText();
				if(TextUtils.isEmpty(email) || !Utilities.isValidEmail(email.toString())) {
					CharSequence error = null;
					// Empty input fills [name] in the missing-content message with "email".
					// Non-empty but invalid input fills [email] in the invalid-invite message with
					// the text as typed.
					if(TextUtils.isEmpty(email)) {
						error = TextUtils.replace(context.getString(R.string.error_missing_create_content), new String[]{"[name]"}, new String[]{"email"});
					} else if(!Utilities.isValidEmail(email.toString())) {
						error = TextUtils.replace(context.getString(R.string.error_invalid_invite_email), new String[]{"[email]"}, new CharSequence[]{email});
					}
					if(!TextUtils.isEmpty(error)) {
						Dialog d = NotificationUtilities.createOkDialog(
								context, 
								error.toString(), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
		    							if(dialog != null) {
		    								dialog.dismiss();
		    							}
		    							showInviteEmailDialog(context, email);
									}
		    					}
						);
						d.show();
					}
				} else {
					// This dialog is dismissed only on valid input; the error path leaves
					// reopening to the OK handler.
					dialog.dismiss();
					InviteRecipient recp = new InviteRecipient();
	            	recp.email = email.toString();
	            	// The recipient's email is given both inside recp and as the label argument of
	            	// SendInviteCallbackImpl.
	            	SendInviteCallbackImpl callback = new SendInviteCallbackImpl(context, recp, recp.email);
	    	    	SendInviteTask task = new SendInviteTask(context, callback);
	    	    	task.safeExecute(recp);
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		
		// The dialog cannot be dismissed by back or by touching outside; only the buttons close
		// it.
		builder.setCancelable(false);
		
        fConfirmDialog = builder.create();
        fConfirmDialog.show();
	}
	
	public static void longPressShare(final Context context, final UpdateRecord record, final View anchor, final QuickActionListenerCallback listener) {
	}
	
	/**
	 * A null record does nothing, and a null account shows an error dialog. For twitter sources,
	 * option id 0 forwards, 1 retweets and any other id emails. Every other network always
	 * forwards, which covers the id -1 from forwardUpdate.
	 */
	private static void forwardUpdateHelper(final Context context, final UpdateRecord record, final UpdateFunctionsCallback callback, NetworkAccount act, final int id) {
		if(record != null) {
			if(act == null) {
				Dialog d = NotificationUtilities.createOkDialog(context, "A source user is required to forward this post.", null);
	    		d.show();
			} else { 
				int func = 0; // defaults to forwarding
	    		if(record.getSourceApplication().get(0).getNetwork() == NetworkType.twitter) {
	    			func = (id == 0 ? 0 : 
	    						(id == 1 ? 1 : 2));
	    		}
	    		
	    		switch(func) {
    				case 0: {
    					// forward update
    					Intent intent = new Intent(context, PostUpdateActivity.class);
				    	// The whole record is passed as the reference post, with the post type set
				    	// to forward.
				    	intent.putExtra("com.ss.post.reference.post", record);
						intent.putExtra("com.ss.post.post_type", UpdateStatus.Type.forward.toString());
						context.startActivity(intent);
    					break;
    				}
	    			case 1: {
	    				// retweet
	    				Intent intent = new Intent(context, PostUpdateActivity.class);
				    	// Retweet pre-selects only the chosen account's id and prefills the
				    	// message from composeRetweetBody.
				    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	ArrayList<String> uids = new ArrayList<String>();
				    	uids.add(act.getUserId());
						intent.putStringArrayListExtra("com.ss.post.pre_selected_user", uids);
						intent.putExtra("com.ss.post.message", composeRetweetBody(context, record));
						context.startActivity(intent);
	    				break;
	    			}
	    			case 2: {
	    				// email
	    				Intent intent = new Intent(Intent.ACTION_SEND);
	    				String name = "";
	    				// Same labeling rule as postComment: the username when the network
	    				// supports usernames, otherwise the network name, which feeds into the
	    				// subject.
	    				if(!TextUtils.isEmpty(act.getUsername()) && 
	    						act.getNetworkType().supportsCapability("supportsUsernames")) {
	    					name = act.getUsername();
	    				} else {
	    					name = act.getNetworkType().getName();
	    				}
	    				intent.putExtra(Intent.EXTRA_SUBJECT, 
	    						composeForwardEmailSubject(context, record.getSourceApplication().get(0), name));
	    				intent.putExtra(Intent.EXTRA_TEXT, composeForwardBody(context, record, true));
	    				intent.setType("text/plain");
	    				List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, 0);
	    				ResolveInfo best = null;
	    				// No break: when several activities match, the last one whose package ends
	    				// in ".gm" or whose class name contains "gmail" is targeted. With no match
	    				// the intent stays implicit and no chooser is added.
	    				for(ResolveInfo info : matches) {
	    					if(info.activityInfo.packageName.endsWith(".gm") ||
	    					    	info.activityInfo.name.toLowerCase(Locale.ENGLISH).contains("gmail")) {
	    							best = info;
	    					}
	    				}
	    				if(best != null) {
	    				    intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
	    				}
	    				context.startActivity(intent);
	    				break;
	    			}
	    		}
	    	}
		}
	}
	
	/**
	 * Picks a twitter, facebook or generic subject template and replaces "%1" with the display
	 * name. A null src returns null.
	 */
	private static String composeForwardEmailSubject(Context context, SourceApplication src, String display_name) {
		CharSequence subject = null;
		if(src != null) {
			if(src.getNetwork() == NetworkType.twitter) {
				subject = context.getString(R.string.forward_subject_twitter_template);
			} else if(src.getNetwork() == NetworkType.facebook) {
				subject = context.getString(R.string.forward_subject_facebook_template);
			} else {
				subject = context.getString(R.string.forward_subject_template);
			}
			subject = TextUtils.replace(subject, new String[]{"%1"}, new String[]{display_name});
		}
		return subject == null ? null : subject.toString();
	}
	
	/**
	 * Shorthand for the four-argument form with no prefix.
	 */
	private static String composeForwardBody(Context context, UpdateRecord record, boolean full) {
		return composeForwardBody(context, record, full, null);
	}
	
	/**
	 * Builds the prefix resource text, a space, the author and then the text. A twitter author is
	 * written as the network's username prefix plus the username, any other author as the display
	 * name. The body comes next, or the summary when the body is empty. Example: prefix P and
	 * twitter user user1 saying "hi" give "P " + prefix + "user1: hi". Needs a non-null source
	 * user and at least one source application.
	 */
	private static String composeRetweetBody(Context context, UpdateRecord record) {
		StringBuffer sb = new StringBuffer();
    	sb.append(context.getString(R.string.forward_old_twitter_prefix));
    	sb.append(" ");
    	UpdateUser sourceUser = record.getSrcUser();
    	SourceApplication src = record.getSourceApplication().get(0);
    	NetworkType type = SocialScopePreferences.getInstance().getNetwork(src.getNetwork());
    	if(type.getId() == NetworkType.twitter) { // twitter older retweets
    		sb.append(type.getUsername_prefix());
    		sb.append(sourceUser.getUsername());
    	} else {
    		sb.append(sourceUser.getDisplayName());
    	}
    	sb.append(":");
    	sb.append(" ");
    	if(!TextUtils.isEmpty(record.getBody())) {
    		sb.append(record.getBody());
    	} else if(!TextUtils.isEmpty(record.getSummary())) {
    		sb.append(record.getSummary());
    	}
    	return sb.toString();
	}
	
	/**
	 * The first line names the author, the source_via and source_connector strings and the network
	 * name. Below it come the body or summary and then the reference URL, each separated by CRLF.
	 * The author is the first forwarder when the record has forwardeds, else the source user. When
	 * full is set, a blank line, a network-specific link and the signature follow.
	 */
	private static String composeForwardBody(Context context, UpdateRecord record, boolean full, String prefix) {
		StringBuffer sb = new StringBuffer();
		if(!TextUtils.isEmpty(prefix)) {
			sb.append(prefix);
			sb.append(" ");
		}
		UpdateUser sourceUser;
    	if(record.getForwardeds() == null || record.getForwardeds().isEmpty()) {
    		sourceUser = record.getSrcUser();
    	} else {
    		sourceUser = record.getForwardeds().get(0).getUser();
    	}
    	SourceApplication src = record.getSourceApplication().get(0);
    	NetworkType type = SocialScopePreferences.getInstance().getNetwork(src.getNetwork());
    	sb.append(context.getString(R.string.source_via));
    	sb.append(" ");
    	// Twitter authors are written as username prefix plus username; every other network uses
    	// the display name.
    	if(type.getId() == NetworkType.twitter) { 
    		sb.append(type.getUsername_prefix());
    		sb.append(sourceUser.getUsername());
    	} else {
    		sb.append(sourceUser.getDisplayName());
    	}
    	sb.append(" ");
    	sb.append(context.getString(R.string.source_connector));
    	sb.append(" ");
    	sb.append(type.getName());
    	sb.append("\r\n");
    	
    	if(!TextUtils.isEmpty(record.getBody())) {
    		sb.append(record.getBody());
    	} else if(!TextUtils.isEmpty(record.getSummary())) {
    		sb.append(record.getSummary());
    	}
    	
    	if(!TextUtils.isEmpty(record.getReferenceUrl())) {
    		if(!TextUtils.isEmpty(sb))
    			sb.append("\r\n");
    		sb.append(record.getReferenceUrl());
    	}
    	
    	if(full) {
	    	sb.append("\r\n");
	    	sb.append("\r\n");
	    	if(type.getId() == NetworkType.twitter) {
	    		sb.append(TextUtils.replace(context.getString(R.string.forward_twitter_link), 
	    				new String[]{"[username]", "[id]"}, new String[]{sourceUser.getUsername(), src.getId()}));
	    		sb.append("\r\n");
	    		sb.append("\r\n");
	    	} else if(type.getId() == NetworkType.facebook) {
	    		String id = src.getId();
	    		// Facebook links use only the part after the last underscore, so "123_456" gives
	    		// "456". When the split yields no parts, the id is used as is.
	    		String[] arr = TextUtils.split(src.getId(), "_");
	    		if(arr.length > 0) {
	    			id = arr[arr.length - 1];
	    		}
	    		sb.append(TextUtils.replace(context.getString(R.string.forward_facebook_link), 
	    				new String[]{"[uid]", "[id]"}, new String[]{sourceUser.getUid(), id}));
	    		sb.append("\r\n");
	    		sb.append("\r\n");
	    	} else if(type.getId() == NetworkType.tumblr) {
	    		sb.append(TextUtils.replace(context.getString(R.string.forward_tumblr_link), 
	    				new String[]{"[username]", "[id]"}, new String[]{sourceUser.getUsername(), src.getId()}));
	    		sb.append("\r\n");
	    		sb.append("\r\n");
	    	} else if(type.getId() == NetworkType.instagram) {
	    		
	    	}
	    	sb.append(context.getString(R.string.signature));
    	}
		return sb.toString();
	}
	
	/**
	 * Clears the held task without cancelling it, so the next syncContacts call can start a fresh
	 * one.
	 */
	public static void finishContactsSyncTask() {
		synchronized (mContactSyncTask_lock) {
			mContactSyncTask = null;
		}
	}
	
	/**
	 * Cancels with interruption allowed and clears the reference, all under the lock, so a
	 * concurrent syncContacts sees either the old task or null.
	 */
	public static void cancelContactsSyncTask() {
		synchronized (mContactSyncTask_lock) {
			if (mContactSyncTask != null) {
				mContactSyncTask.cancel(true);
				mContactSyncTask = null;
			}
		}
	}
	
	/**
	 * Contact sync is the only task held here, so it is the only one this cancels.
	 */
	public static void cancelTasks() {
		cancelContactsSyncTask();
	}
	
	/**
	 * The single held contact-sync task, or null when none is held. It is read and written only
	 * under mContactSyncTask_lock.
	 */
	private static ContactSyncTask mContactSyncTask = null;
	private static final Object mContactSyncTask_lock = new Object();

	/**
	 * Does nothing while a task is still held; a new one starts only after finishContactsSyncTask
	 * or cancelContactsSyncTask has cleared the field.
	 */
	public static void syncContacts(Context mContex, SocialScopePreferences pref) {
		synchronized (mContactSyncTask_lock) {
			if (mContactSyncTask == null) {
				mContactSyncTask = new ContactSyncTask(mContex, pref);
				mContactSyncTask.execute();
			}
		}
	}
	
	/**
	 * Starts SyncProfileTask with execute; the outcome reaches only the callback.
	 */
	public static void updateProfile(final Context context, final UpdateFunctionsCallback callback) {
		SyncProfileTask task = new SyncProfileTask(context, callback);
		task.execute();
	}
	
	/**
	 * Starts TrendTopicsTask with execute; topics are delivered through TrendTopicCallback.
	 */
	public static void showTrendingTopics(final Context context, final TrendTopicsTask.TrendTopicCallback callback) {
		TrendTopicsTask task = new TrendTopicsTask(context, callback);
		task.execute();
	}

	/**
	 * Incremented by shareUpdate once per non-null record; it is static and updated without
	 * synchronization.
	 */
	static int attempt = 0;
	/**
	 * Every execute variant funnels into the three-argument form, whose body is empty, so
	 * subclasses override that one to react. The two-argument form passes shouldUpdate true. The
	 * no-argument form reports success true, a null error and shouldUpdate false.
	 */
	public static class UpdateFunctionsCallback {
		public void execute(Boolean success, Response.SocialScopeError error) {
			execute(success, error, true);
		}
		public void execute(Boolean success, Response.SocialScopeError error, boolean shouldUpdate) {
			
		}
		
		public void execute() {
			execute(true, null, false);
		}
	}

}
