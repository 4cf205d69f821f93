/*
 * Shows one update's comment thread in a popup card and lets the user post a comment or like or
 * unlike individual comments. On creation it starts a single detail fetch that asks for the
 * comments and, when the reply text is missing, the in-reply-to post; its callback swaps the
 * fetched record into mRecord and rebuilds the in-reply-to header and the comment rows. The
 * toolbar setup reveals the reply box for comment commands, prefills Twitter reply text and
 * restores text saved before the box existed. A successful post flips the parent card back.
 */
package com.calbevo.lib.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.calbevo.lib.activity.widget.ReplyCommentArea;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.image.urlimage.URLImageView;
import com.calbevo.lib.image.urlimage.UrlImageViewHelper;
import com.calbevo.lib.interfaces.CardFlipInterface;
import com.calbevo.lib.store.DataStoreDefinition;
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

public class CommentsFragment extends SpinnerFragment {
	private static String TAG = CommentsFragment.class.getSimpleName();
	
	protected Uri mContentURI = DataStoreDefinition.Items.CONTENT_URI;
	
	protected UpdateRecord mRecord = null;
	
	/**
	 * At most one detail fetch is in flight; this field is set and cleared only while holding
	 * mShowDetailTask_lock, in showDetail and in its callback.
	 */
	private ShowDetailTask mShowDetailTask = null;
	private final Object mShowDetailTask_lock = new Object();
	
	protected ReplyCommentArea comment_holder = null;
	/**
	 * Holds text passed to setEnteredText before comment_holder exists; setupToolBar copies it
	 * into the reply box and then clears it.
	 */
	protected String mStoredComment = null;

	/**
	 * Handles only the post button: an empty comment box shows an error dialog, otherwise the text
	 * is posted for mRecord and the keyboard is hidden.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			StringBuffer buffer = new StringBuffer();
			if(v.getId() == R.id.post_update_button)
			{
				
				TextView comment = (TextView)mRootView.findViewById(R.id.comment_content);
				
				if(!TextUtils.isEmpty(comment.getText()))
				{
					UpdateFunctionsUtilities.UpdateFunctionsCallback callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
			            @Override
			            public void execute(Boolean success , Response.SocialScopeError error) {
			            	if( Constant.DEBUG_MODE ) { Log.d(TAG, "onPostExecute forward failed"); }
			            	// On failure the error message is shown in a dialog. On success a
			            	// Twitter source also sends the poke broadcast. The parent fragment is
			            	// then cast to CardFlipInterface and flipped, so the parent must
			            	// implement that interface.
			            	if( !success ) {
				            	final Dialog d = NotificationUtilities.createOkDialog(CommentsFragment.this.getActivity(), error.getMessage(), null);
								d.show();
			            	} else {
			            		if(mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.twitter)
			            		{
			            			Intent i = new Intent(CalbeVoApplication.INTENT_ACTION_POKE);
				            		CommentsFragment.this.getActivity().sendBroadcast(i);
			            		}
			            		goBack();
			            	}
			            }
			        };
					
					try
					{
						// The text is copied out of the box into a String before the asynchronous
						// post starts.
						buffer.setLength(0);
						buffer.append(comment.getText());
						UpdateFunctionsUtilities.postComment(CommentsFragment.this.getActivity(), mRecord, buffer.toString(), callback);
						((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(comment.getWindowToken(), 0);
				}
				catch(Exception ie)
				{
					// Any exception while posting or hiding the keyboard is only logged; no dialog
					// is shown.
					Log.e(TAG, "Comment", ie);
				}
			}
			else
			{
				final Dialog d = NotificationUtilities.createOkDialog(CommentsFragment.this.getActivity(), R.string.error_comment_empty, null);
				d.show();	
			}
			}
		}
	};

	public CommentsFragment() {
		super(R.layout.comment_list_popup);
	}
	/**
	 * Without a record, as with the no-argument constructor, showDetail and setupToolBar return
	 * without doing anything.
	 */
	public CommentsFragment(UpdateRecord record) {
		super(R.layout.comment_list_popup);
		mRecord = record;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState) ;
			init();
			return mRootView;
	}
	
	/**
	 * Order matters here: the detail fetch starts first, and its result arrives later.
	 * setupToolBar therefore works from the record as passed in, not the fetched one.
	 */
	@Override
	public void init ()
	{
		setupActions();
		showDetail();
		setupToolBar();
	}
	
	/**
	 * Returns null both when the reply box is not built yet and when it is empty, so callers can't
	 * tell these cases apart.
	 */
	public String getEnteredText ()
	{
		return comment_holder != null && comment_holder.getComment().length() > 0 ? comment_holder.getComment().toString() : null;
	}
	
	public void setEnteredText (String text)
	{
		if( comment_holder != null )
		{
			comment_holder.getComment().clear();
			comment_holder.getComment().insert(0,  text);
		}
		else
		{
			mStoredComment = text;
		}
	}
	
	protected void setupActions( ) {
		// NO ADDITIONAL ACTIONS
	}
	
	/**
	 * The fetch always asks for "comments". It adds "inreply" only when the record has an
	 * in-reply-to whose text is empty, and passes that reply's mid when it is known. Example: an
	 * in-reply-to with mid "42" and no text gives includes [comments, inreply] and additional
	 * {inreply=42}.
	 */
	protected void showDetail() {
		if( mRecord != null ) {
    		final Hashtable<String, Object> additional = new Hashtable<String, Object>();
    		final List<String> includes = new ArrayList<String>();
			includes.add( "comments" );
			if( mRecord != null && mRecord.getInReplyTo() != null && TextUtils.isEmpty(mRecord.getInReplyTo().getText()) ) {
				includes.add( "inreply" );
				if( !TextUtils.isEmpty(mRecord.getInReplyTo().getMid()) ) {
					additional.put( "inreply", mRecord.getInReplyTo().getMid() );
				}
			}
    		
    		boolean addwait = false;
    		if( mRecord != null ) {
	    		// If a task is already running, no new one starts and no second wait is
	    		// registered. If the returned task did not run, the field is cleared so a later
	    		// call can try again.
	    		synchronized( mShowDetailTask_lock ) {
		    		if( mShowDetailTask == null ) {
		    			mShowDetailTask = UpdateFunctionsUtilities.showDetail( getActivity(), mRecord, includes, additional, showdetail_callback );
		    			if( mShowDetailTask.safeRan() ) {
		    				addwait = true;
		    			} else {
		    				mShowDetailTask = null;
		    			}
		    		}
	    		}
    		}
    		if( addwait ) {
    			// Registers the callback as a pending wait. The callback removes it again when it
    			// finishes.
    			addWaiting_For( showdetail_callback, showdetail_callback.getClass().getSimpleName() );
    		}
    	}
	}
	
	ShowDetailTask.ShowDetailCallback showdetail_callback = new ShowDetailTask.ShowDetailCallback() {
        @Override
        public void execute( UpdateRecord _record , Response.SocialScopeError error ) {
        	try {
	        	synchronized( mShowDetailTask_lock ) {
	        		// Cleared first so that a later showDetail call can start a new fetch even if
	        		// the rest of this callback throws.
	        		mShowDetailTask = null;
	        	}
	        	
	        	if( Constant.DEBUG_MODE ) { Log.d(TAG, "onPostExecute favorite failed"); }
	        	// An error shows a toast. Otherwise, only a result with a non-empty key replaces
	        	// mRecord.
	        	if( error != null ) {
	        		if( Constant.DEBUG_MODE ) { Log.d(TAG, "Problem retrieving message detail: "+error.getMessage()); }
	        		Toast.makeText(getActivity(), "Error getting details!", Toast.LENGTH_LONG).show();
	        	} else if( _record != null && !TextUtils.isEmpty(_record.getKey()) ) {
	        		try {
	                	// The fetched record can lack the network stream, so it inherits the one
	                	// from the record it replaces.
	                	if( _record.getNetworkStream() == null || TextUtils.isEmpty(_record.getNetworkStream()) ) {
	                		_record.setNetworkStream( mRecord.getNetworkStream() );
	                	}
	        		} catch( Exception exp1 ) {	}
	        		
	            	mRecord = _record;
	            	if( mRecord.getInReplyTo() != null && mRecord.getInReplyTo().getUser() != null ) {
	            		setupInReplyTo();
	            	}
	            	
	            	if ( mRecord.getComments() != null && !mRecord.getComments().isEmpty()) {
	            		setupComments();
	            	}
	            }
        	} catch(Exception ie) {
        		Log.d(TAG, "Error: "+ie);
        	}
        	
    		// Runs after the try/catch, so the pending wait is removed whether the result was
    		// applied, was an error or threw.
    		CommentsFragment.this.removeWaiting_For(this, getClass().getSimpleName());
        }
    };
	
	/**
	 * Setup the Comments
	 */
	@SuppressWarnings("deprecation")
	protected void setupComments () {
		// The rows are built inside a Runnable posted to handler. Each run first removes all
		// existing rows, so calling this again, as the like listener does, rebuilds the list
		// without duplicates.
		if( mRecord != null && getActivity() != null ) {
			final ViewGroup  comment_container = (ViewGroup)mRootView.findViewById(R.id.comments_container);
			if( comment_container != null ) {
				handler.post(new Runnable() {

					public void run() {
						comment_container.removeAllViews();
						
						if( mRecord.getComments() == null || mRecord.getComments().isEmpty()) {
							comment_container.setVisibility(View.GONE);
						} else {
							final LayoutInflater inflator = LayoutInflater.from(getActivity());
							
							UpdateRecord.Comment cmt = null;
							StringBuffer likeSB = new StringBuffer();
							for( int i=0; i < mRecord.getComments().size(); i++ ) {
								cmt = mRecord.getComments().get(i);
								
								final View comment_row_view = inflator.inflate(R.layout.comment_row_view, null);
								// One listener per row opens the author's profile. It is attached
								// to the photo only when a picture URL exists, and to the name
								// only when the author is known.
								OnCommentUserClickListener cmt_user = new OnCommentUserClickListener(cmt);
								URLImageView photo = (URLImageView) comment_row_view.findViewById(R.id.contact_photo);
								if( cmt.from != null && !TextUtils.isEmpty(cmt.from.getDisplayPicUrl()) ) {
									String built_url = (String)Utilities.buildProfileImageDownloadUri(cmt.from.getNetwork(), cmt.from.getDisplayPicUrl(), Utilities.ResizeType.profile);
									UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
									photo.setOnClickListener( cmt_user );
								} else photo.resetImage();
										
								TextView date = (TextView) comment_row_view.findViewById(R.id.created_date);
								long time = cmt.created;
								date.setText(Constant.dateAgo.getDateAgoDescription(time));
								
								TextView name = (TextView)comment_row_view.findViewById(R.id.name);
								TextView username = (TextView)comment_row_view.findViewById(R.id.username);
								
								if( cmt.from != null && !TextUtils.isEmpty(cmt.from.getUsername())) {
									username.setText(cmt.from.getUsername());
								}
								
								if( cmt.from != null ) {
									name.setText(cmt.from.getDisplayName());
									name.setOnClickListener(cmt_user);
								}
								
								TextView text = (TextView) comment_row_view.findViewById(R.id.text);
								text.setText(cmt.text);
								
								// Only the last row shows its bottom divider.
								if( i == mRecord.getComments().size()-1 ) {
									ImageView line = (ImageView)comment_row_view.findViewById(R.id.row_divider_bottom);
									line.setVisibility(View.VISIBLE);
								}
								
								if( cmt.supports( CommandType.LIKING) ) {
									TextView likeAction = (TextView) comment_row_view.findViewById(R.id.like_action );
									OnCommentLikeActionClickListener cmt_action_listener = new OnCommentLikeActionClickListener( cmt );
									likeAction.setOnClickListener( cmt_action_listener );
									
									if (cmt.isLiked()) {
										likeAction.setText( R.string.lbl_action_unlike );
									} else {
										likeAction.setText( R.string.lbl_action_like);
									}
									likeAction.setVisibility(View.VISIBLE);
									
									// The count is formatted for the default locale and followed
									// by a network-specific label. Example: 1234 likes in an
									// English locale gives "1,234 " plus the favorites string when
									// the source user is on Twitter or Tumblr, and the likes
									// string on any other network.
									if( cmt.like_count > 0 ) {
										TextView likeCount = (TextView) comment_row_view.findViewById(R.id.like_count );
										likeSB.setLength(0);
										likeSB.append(NumberFormat.getInstance().format(cmt.like_count));
										likeSB.append(" ");
										switch( mRecord.getSrcUser().getNetwork() ) {
										case NetworkType.twitter :
										case NetworkType.tumblr :
											likeSB.append(getActivity().getString( R.string.lbl_profile_stats_favorites) );
											break;
										
										default:
											likeSB.append(getActivity().getString( R.string.lbl_profile_stats_likes) );
											break;
										}
										
										likeCount.setText(likeSB.toString());
										likeCount.setVisibility(View.VISIBLE);
									}
								}
								
								comment_container.addView(comment_row_view);
							}
							comment_container.setVisibility( View.VISIBLE );
						}
					}
					
				});
				
			}
		}
	}
	
	/**
	 * Opens NetworkProfileActivity for a comment's author, passing a ContactRecord built from the
	 * author fields.
	 */
	private class OnCommentUserClickListener implements View.OnClickListener
	{
		private UpdateRecord.Comment comment = null;
		
		public OnCommentUserClickListener(UpdateRecord.Comment _comment)
		{
			this.comment = _comment;
		}
		
		@Override
		public void onClick(View v) {
			if( comment != null)
			{
				ContactRecord rec = new ContactRecord();
				rec._network = comment.network;
				rec.fullname = comment.from.getDisplayName();
				rec.username = comment.from.getUsername();
				rec.uid = comment.from.getUid();
				rec.profileimage = comment.from.getDisplayPicUrl();
				try {
					// The first source application, when present, overrides the network and
					// supplies source_account. Any exception here is ignored, which leaves the
					// comment's own network in place.
					SourceApplication s = mRecord.getSourceApplication().iterator().next();
					rec.source_account = s.getUid();
					rec._network = s.getNetwork();
				} catch(Exception iee ) { }
				
				Intent intent = new Intent( getActivity(), NetworkProfileActivity.class );
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				intent.putExtra( "com.scope.network.profile.contact" , rec);
            	getActivity().startActivity(intent);
			}
		}
	}
	
	/**
	 * Toggles a like on a comment. The request is sent with a null callback, and the liked flag
	 * and count change locally right away rather than after a reply.
	 */
	private class OnCommentLikeActionClickListener implements View.OnClickListener
	{
		private UpdateRecord.Comment comment = null;
		private TextView tv = null;
		
		public OnCommentLikeActionClickListener(UpdateRecord.Comment _comment)
		{
			this.comment = _comment;
		}
		
		@Override
		public void onClick(View v) {
			if( comment != null)
			{
				if( comment.isLiked() ) {
					UpdateFunctionsUtilities.unLikeComment(getActivity(), comment, null);
					comment.setLiked(false);
					comment.like_count--;
				} else {
					UpdateFunctionsUtilities.likeComment(getActivity(), comment, null);
					comment.setLiked(true);
					comment.like_count++;
				}
				// Rebuilds every comment row so the new label and count appear.
				setupComments();
			}
		}
	}
	
	/**
	 * Fills the in-reply-to header from mRecord. It is called only when the reply and its user are
	 * non-null, and tapping the header opens the reply chain for the current record.
	 */
	private void setupInReplyTo() {
		final View inreply_view = mRootView.findViewById( R.id.detail_in_reply );
		inreply_view.setVisibility(View.VISIBLE);
		
		//action to go to the in-reply-to chain
		inreply_view.setOnClickListener( new View.OnClickListener() {
        	
            public void onClick(View arg0) {
				Intent intent = new Intent( getActivity(), InReplyToChainActivity.class );
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				intent.putExtra( "RECORD", mRecord );
            	getActivity().startActivity(intent);
            }
        });

		final InReplyTo reply = mRecord.getInReplyTo();

		mRootView.findViewById(R.id.detail_in_reply_entry).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.detail_in_reply_to_header).setVisibility(View.VISIBLE);
		
		TextView name;
		TextView username;
		// When the reply has text, the small name and username views are used and the large ones
		// are hidden. With no text, the large ones are used instead.
		if( !TextUtils.isEmpty( reply.getText() ) ) {
			name = (TextView)inreply_view.findViewById(R.id.name);
			username = (TextView)inreply_view.findViewById(R.id.username);
			inreply_view.findViewById(R.id.name_large).setVisibility( View.GONE);
			inreply_view.findViewById(R.id.username_large).setVisibility( View.GONE);
		} else {
			name = (TextView)inreply_view.findViewById(R.id.name_large);
			username = (TextView)inreply_view.findViewById(R.id.username_large);
			inreply_view.findViewById(R.id.name).setVisibility( View.GONE);
			inreply_view.findViewById(R.id.username).setVisibility( View.GONE);
		}
		
		// The username is shown with an "@" prefix only when it is non-empty and a display name
		// exists. Otherwise only the display name is set.
		if(!TextUtils.isEmpty(reply.getUser().getUsername())  && reply.getUser().getDisplayName() != null ) {
			name.setText(reply.getUser().getDisplayName());
			name.setVisibility( View.VISIBLE );
			username.setText("@" + reply.getUser().getUsername());
			username.setVisibility( View.VISIBLE );
		} else {
			name.setText(reply.getUser().getDisplayName());
			name.setVisibility( View.VISIBLE );
		}
		
		URLImageView photo = (URLImageView) inreply_view.findViewById(R.id.contact_photo);
		String image_url = reply.getUser().getDisplayPicUrl();
		if( !TextUtils.isEmpty(image_url) ) {
			String built_url = (String)Utilities.buildProfileImageDownloadUri(reply.getUser().getNetwork(), image_url, Utilities.ResizeType.profile);
			UrlImageViewHelper.setUrlDrawable(photo, built_url, 1);
			photo.setVisibility(View.VISIBLE);
		} else photo.resetImage();
		
		if( !TextUtils.isEmpty( reply.getText() ) ) {
			TextView summary = (TextView) inreply_view.findViewById(R.id.text);
			summary.setText(reply.getText());
		}
		ImageView time_icon = (ImageView)inreply_view.findViewById(R.id.time_icon);
		TextView date = (TextView) inreply_view.findViewById(R.id.created_date);
		// The date and clock icon appear only for a positive creation time.
		if( reply.getCreated( ) > 0 ) {
			date.setText(Constant.dateAgo.getDateAgoDescription(reply.getCreated()));
			time_icon.setVisibility(View.VISIBLE);
		}
	}

	////////  Responder logic
	private void goBack() {
		((CardFlipInterface)getParentFragment()).onCardFlip();
	}
	
	/////// ToolBar Setup Methods
	@SuppressWarnings("deprecation")
	protected void setupToolBar () {
		// Returns when there are no commands, so the reply box is never shown for records without
		// COMMENT or COMMENTING.
		if( mRecord == null || mRecord.getCommands() == null || mRecord.getCommands().isEmpty()) return;
		
		final LinearLayout layout1 = (LinearLayout)mRootView.findViewById(R.id.toolbar);
		StringBuffer buffer = new StringBuffer();
		
		// Open graph like preference; the value read here is not used
		SocialScopePreferences.getInstance().getBoolean( "com.socialscope.post.opengraph.like", true);
		
		for( String cmd : mRecord.getCommands() ) {
			
			CommandType type = CommandType.fromName(cmd);
			View.OnClickListener clickListener = null;
			
			switch( type ) {
			
			case COMMENT :
			case COMMENTING:
					clickListener = this.clickListener;
					break;
			
			default :
				break;
			}
			
			switch( type ) {
				case COMMENTING :
				case COMMENT :
					comment_holder = (ReplyCommentArea)mRootView.findViewById(R.id.reply_to);
		
					// Applies text saved by setEnteredText before the box was found, then drops it
					// so it is applied only once.
					if( comment_holder != null && mStoredComment != null ) {
						comment_holder.getComment().clear();
						comment_holder.getComment().insert(0, mStoredComment);
						mStoredComment = null;
					}
					comment_holder.setShowCount(true);
					// Shrinking is turned on when the record has no source application or its
					// first one is Twitter.
					if( mRecord.getSourceApplication() == null || mRecord.getSourceApplication().isEmpty() || mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.twitter ) {
						comment_holder.enableShrinkProcess(true);
					}
					
					if( mRecord.getSourceApplication() != null && !mRecord.getSourceApplication().isEmpty() && mRecord.getSourceApplication().get(0).getNetwork() == NetworkType.twitter ) {
						// A reply to someone else's tweet is prefixed with the author's handle,
						// using the Twitter username prefix when that network is configured.
						if( !mRecord.getSrcUser().isMe() ) {
							buffer.setLength(0);
							NetworkType net = SocialScopePreferences.getInstance().getNetwork(NetworkType.twitter);
							if( net != null ) buffer.append(net.getUsername_prefix());
							buffer.append(mRecord.getSrcUser().getUsername());
							buffer.append(" ");
							comment_holder.setReplyPreText(buffer.toString());
						}
						
						if( !TextUtils.isEmpty(mRecord.getBody()) ) {
							buffer.setLength(0);
							// Collects each @mention in the body except the author and the current
							// user as reply-all text. Example: body "hi @ann @bob" by ann gives
							// "@bob ". Repeated mentions are kept, so "@bob @bob" gives "@bob @bob
							// ".
							Pattern p = Pattern.compile("@([A-Za-z0-9_-]+)");
							Matcher m = p.matcher(mRecord.getBody());
							String entry = null;
							while(m.find()) {
								entry = m.group(1);
								if( !TextUtils.isEmpty( entry ) && !TextUtils.equals( mRecord.getSrcUser().getUsername(), entry) && !SocialScopePreferences.getInstance().getUserProfile().isMe(entry) ) {
									buffer.append('@');
									buffer.append(entry);
									buffer.append(" ");
								}
							}
							comment_holder.setReplyAllPreText(buffer.toString());
							comment_holder.setShowCount(true);
						}
					} else {
						comment_holder.setCommentHint("");
					}
		
					comment_holder.setOnClickListener(clickListener);
					// The keyboard is requested only when the box is first made visible; later
					// runs leave focus alone.
					if( comment_holder.getVisibility() != View.VISIBLE ) {
						comment_holder.setVisibility(View.VISIBLE);
						TextView comment = comment_holder.getCommentBox();
						comment.requestFocus();
						((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(comment, InputMethodManager.SHOW_IMPLICIT);
					}
					break;
				default: break;
			}
		}
	}
}
