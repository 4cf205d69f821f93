/*
 * Builds the invite screen from the stored user profile, using saved state or, failing that, the
 * launching intent's extras to decide whether this is the post-registration (new-user) flow.
 * Outside that flow it fills banners with the total award count, the remaining ad-free days and
 * invite progress, and offers an upgrade banner when billing is supported. Inside it, it shows
 * follow and share checkboxes, and the Done button sends the chosen updates and then calls
 * finish(), which returns to the main activity. setupInviteOptions() must run before the Twitter,
 * Facebook and email button blocks, because they read the flags it sets. setup() repeats it on
 * every resume.
 */
package com.calbevo.lib.activity.invite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.billing.BillingManageActivity;
import com.calbevo.lib.facebook.CalbeVoFacebook;
import com.calbevo.lib.facebook.SessionEvents;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.user.UserProfile;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Class InviteManageActivity.
 */
public class InviteManageActivity extends SocialScopeFragmentActivity
{
	/** The Constant TAG. */
	public static final String TAG = InviteManageActivity.class.getSimpleName();
	
	/** The activity. */
	final Activity activity 			= this; 
	
	/** The application instance. */
	private CalbeVoApplication ss             = null;
	
	/** The m list view. */
	protected ListView 			mListView 				= null;
	
	/** The m invite options. */
	protected List<String> 		mInviteOptions			= null;
	
	/** The m adapter. */
	protected InviteArrayAdapter	mAdapter				= null;
	
	/** The m inflator. */
	protected LayoutInflater      mInflator               = null;
	
	/** The m done button. */
	protected Button		  		mDoneButton				= null;
	
	/** The m back. */
	protected View 			  	mBack					= null;
	
	/** The handler. */
	Handler		 					handler					= new Handler();
	
	/** The m back gesture listener. */
	private BackGestureListener 	mBackGestureListener 	= null;
	
	/** The m is new user flow. */
	protected boolean 	          mIsNewUserFlow			= false;

	/** The m follow option. */
	protected CheckBox			  mFollowOption			= null;
	
	/** The m share option. */
	protected CheckBox			  mShareOption			= null;
	
	/** The m share text. */
	protected TextView			  mShareText		 	= null;
	
	/** The m twitter option. */
	protected boolean			  mTwitterOption		= false;
	
	/** The m facebook option. */
	protected boolean			  mFacebookOption		= false;
	
	/** The m email option. */
	protected boolean			  mEmailOption			= false;
	
	/** The award count or remaining ad-free days shown in the banners. */
	protected String              awardDays  = "0";
	
	/** Should share with social network. */
	public static final String KEY_SHOULD_SHARE         = "com.calbevo.lib.activity.invite.InviteManageActivity.should_share";

	/** Key for newcomer flag. */
	public static final String KEY_AFTER_REGISTRATION   = "com.calbevo.lib.activity.invite.InviteManageActivity.after_registration";
	/** Key for share message. */
	public static final String KEY_SHARE_TEXT			= "com.calbevo.lib.activity.invite.InviteManageActivity.share_text";
	
	/** Key for social networking flag. */
	public static final String KEY_SHOULD_LIKE			= "com.calbevo.lib.activity.invite.InviteManageActivity.should_like";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The cast requires the application class to be CalbeVoApplication; ss is needed later
		// for areAdsEnabled().
		ss = (CalbeVoApplication)getApplicationContext();
		
		if (savedInstanceState == null) 
		{
			// With no saved state, the intent extras are read instead, so the same KEY_* names
			// serve both a fresh launch and a restored instance.
			savedInstanceState = getIntent().getExtras();
		}
		
		// Both checkboxes default to checked, and only the new-user branch below can change that.
		boolean should_share = true, should_like = true;
		CharSequence share_text = null;
		UserProfile profile = SocialScopePreferences.getInstance().getUserProfile();
		
		// The default share prompt has [USERNAME] replaced by the profile's username; without a
		// profile it stays null unless KEY_SHARE_TEXT supplies one.
		if( profile != null )
		{
			share_text = TextUtils.replace(getResources().getString(R.string.dialog_share_prompt_text),
			        new String[]{"[USERNAME]"},
			        new String[]{profile.getUsername()});
		}
		
		if (savedInstanceState != null) 
		{
			// The three option keys are read only when KEY_AFTER_REGISTRATION is present and true;
			// otherwise the defaults stand and mIsNewUserFlow stays false.
			if( savedInstanceState.containsKey(KEY_AFTER_REGISTRATION))
			{
				mIsNewUserFlow = savedInstanceState.getBoolean(KEY_AFTER_REGISTRATION, false);
				if( mIsNewUserFlow )
				{
					if( savedInstanceState.containsKey(KEY_SHOULD_SHARE))
					{
						should_share = savedInstanceState.getBoolean(KEY_SHOULD_SHARE, should_share);
					}
					if( savedInstanceState.containsKey(KEY_SHOULD_LIKE))
					{
						should_like = savedInstanceState.getBoolean(KEY_SHOULD_LIKE, should_like);
					}
					if( savedInstanceState.containsKey(KEY_SHARE_TEXT))
					{
						share_text = savedInstanceState.getCharSequence(KEY_SHARE_TEXT, share_text);
					}
				}
			}
		}
		
		mInflator = LayoutInflater.from(this);
		setContentView(R.layout.invite_selection_view);
		
		// Set Gesture Detection layer.
		GestureOverlayView gestureLayer = (GestureOverlayView)findViewById(R.id.gesture_overlay);	        
		// The layout's gesture overlay is optional; back gestures are detected only when it
		// exists.
		if (gestureLayer != null) 
		{
			mBackGestureListener = new BackGestureListener(this,gestureLayer);	
			
			//Add listener
			gestureLayer.addOnGesturePerformedListener(mBackGestureListener);			
		}
		
		// Sets mTwitterOption, mFacebookOption and mEmailOption, which the button sections further
		// down depend on.
		setupInviteOptions();
		
		if( mIsNewUserFlow )
		{
			mFollowOption = (CheckBox)findViewById(R.id.follow_checkbox);
			if( mFollowOption != null )
			{
				mFollowOption.setChecked(should_like);
				// Each new-user checkbox is shown together with its banner and starts from the
				// restored or default value.
				findViewById(R.id.first_run_options_banner_follow).setVisibility(View.VISIBLE);
				mFollowOption.setVisibility(View.VISIBLE);
			}
			
			mShareText = (TextView)findViewById(R.id.share_text);
			if( mShareText != null )
			{
				mShareText.setText(share_text);
				mShareText.setVisibility(View.VISIBLE);
			}
			
			mShareOption = (CheckBox)findViewById(R.id.share_checkbox);
			if( mShareOption != null )
			{
				mShareOption.setChecked(should_share);
				findViewById(R.id.first_run_options_banner_share).setVisibility(View.VISIBLE);
				mShareOption.setVisibility(View.VISIBLE);
				if( mShareText != null )
				{
					// The share text's enabled state follows the share checkbox, both at start and
					// on every later toggle.
					mShareText.setEnabled(should_share);
				}
				mShareOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{
					/* (non-Javadoc)
					 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
					 */
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					{
						if( mShareText != null )
						{
							mShareText.setEnabled(isChecked);
						}
					}
				});
			}
		}
		
		TextView description = (TextView)findViewById(R.id.award_explanation);
		// The explanation is filled only for a positive threshold; for example, threshold 5 and
		// reward 7 turn "[AWARD_THRESHOLD]" into "5" and "[AWARD_REWARD]" into "7". Otherwise the
		// layout's own text is kept.
		if( description != null && profile != null && profile.getAwardThreshold() > 0)
		{
			description.setText(TextUtils.replace(getString(R.string.ad_award_explanation),
			        new String[]{"[AWARD_THRESHOLD]", "[AWARD_REWARD]"},
			        new String[]{String.valueOf(profile.getAwardThreshold()), String.valueOf(profile.getAwardReward())}));
		}
		
		View banner_space = findViewById(R.id.total_award_banner_space);
		// None of the award banners are shown in the new-user flow, so awardDays stays "0" there.
		if( banner_space != null && !mIsNewUserFlow)
		{
			// Set Total invites label.
			TextView label = (TextView)banner_space.findViewById(R.id.total_award_label);
			if( label != null )
			{
				label.setText(R.string.ad_total_awards);
			}
			
			// Set total award count.
			TextView value = (TextView)banner_space.findViewById(R.id.total_award_value);
			// awardDays first holds the total award count for display, then is reused below for
			// the remaining ad-free days, and that later value is the one shown in the progress
			// section.
			awardDays = "0";
			if (profile != null)
			{
				awardDays = String.valueOf(profile.getTotalAwardCount());
			}
			if( value != null )
			{
				value.setText(awardDays);
				banner_space.setVisibility(View.VISIBLE);
			}
			label = (TextView)banner_space.findViewById(R.id.award_label);
			
			if( label != null )
			{
			}

			// Compute remaining ad-free days.
			value = (TextView)banner_space.findViewById(R.id.award_value);
			awardDays = "0";
			// While ads are enabled, the remaining ad-free days are reported as 0 and the
			// profile's expiration is ignored.
			if( ss.areAdsEnabled() == false )
			{
				if( profile != null )
				{
					Date adfreeExpiry = new Date(profile.getAdsAwardExpiration());
					Date today = new Date();
					// Hours, minutes and seconds are cleared on both dates so their difference is
					// close to whole days. An expiry three days ahead gives 259,200,000 ms /
					// 86,400,000 = 3, and an expiry already past comes out negative and is clamped
					// to 0 by Math.max.
					adfreeExpiry.setHours(0); adfreeExpiry.setMinutes(0); adfreeExpiry.setSeconds(0);
					today.setHours(0); today.setMinutes(0); today.setSeconds(0);
					
					awardDays = String.valueOf(Math.max(0, (adfreeExpiry.getTime() - today.getTime())/(1000*60*60*24)));
				}
			}
			else
			{
				awardDays = "0";
			}
		}
		
		banner_space = findViewById(R.id.bonus_explain_banner_space);
		// The bonus explanation banner is static and only needs to be made visible.
		if( banner_space != null && !mIsNewUserFlow)
		{
			banner_space.setVisibility(View.VISIBLE);
		}
		
		banner_space = findViewById(R.id.invite_status_banner_space);
		if( banner_space != null && !mIsNewUserFlow)
		{
			ProgressBar progress = (ProgressBar)findViewById(R.id.award_progress);
			// Progress is filled only when the profile has a positive threshold, which also keeps
			// the divisions below from dividing by zero.
			if( progress != null && profile != null && profile.getAwardThreshold() > 0)
			{
				// The bar's maximum is fixed at 25, whatever the threshold.
				progress.setMax(25);
				
				int total_invites = 0;
				// Progress counts unawarded invites plus awards converted back to invites by
				// integer division. For example, 2 unawarded, 10 awards and threshold 5 give 2 +
				// 10/5 = 4; a sum of zero or less leaves 0.
				if( (profile.getUnawardedInviteCount() + profile.getTotalAwardCount()/profile.getAwardThreshold()) > 0)
				{
					total_invites = profile.getUnawardedInviteCount() + profile.getTotalAwardCount()/profile.getAwardThreshold();
				}
				
				progress.setProgress(total_invites);
				banner_space.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				
				TextView progress_text = (TextView)findViewById(R.id.progress_text);
				if( progress_text != null )
				{
					// Threshold 5 with 3 unawarded invites gives 2 and the plural text. Any value
					// of 1 or less, including 0 or a negative value, uses the singular text.
					int num_needed = profile.getAwardThreshold() - profile.getUnawardedInviteCount();
					if( num_needed > 1 )
					{
						progress_text.setText(TextUtils.replace(getString(R.string.award_goal_label_plural),
						        new String[]{"[NUM_NEEDED]"}, new String[]{String.valueOf(num_needed)}));
					}
					else
					{
						progress_text.setText(getString(R.string.award_goal_label_singular));
					}
				}

				TextView total_invited_text = (TextView)findViewById(R.id.total_invited_text);
				if( total_invited_text != null )
				{
					total_invited_text.setText(TextUtils.replace(getString(R.string.total_invited_label),
					        new String[]{"[NUM_NEEDED]"}, new String[]{String.valueOf(total_invites)}));
				}

				TextView remaining_add_free_text = (TextView)findViewById(R.id.remaining_add_free_text);
				if( remaining_add_free_text != null )
				{
					// At this point awardDays holds the remaining ad-free days computed above, not
					// the total award count.
					remaining_add_free_text.setText(TextUtils.replace(getString(R.string.days_remaining_label),
					        new String[]{"[NUM_NEEDED]"}, new String[]{String.valueOf(awardDays)}));
				}
			}
			else
			{
				progress.setVisibility(View.GONE);
			}
		}
		
		// The Twitter button appears only when "twitter" is in the invite_options array, and it
		// opens InviteListActivity with the Twitter type extra.
		if( mTwitterOption )
		{
			View view = findViewById(R.id.twitter_button);
			if( view != null )
	        {
				view.setVisibility(View.VISIBLE);
				
	        	final View.OnClickListener itemClickListener = new View.OnClickListener() 
	        	{
					
					@Override
					public void onClick(View v) 
					{
						Intent i = new Intent( InviteManageActivity.this, InviteListActivity.class );
						i.putExtra( "com.calbevo.lib.activity.invite.type", InviteListActivity.Type.Twitter.toString() );
						
						if( i != null)
						{
							startActivity( i );
						}
					}
				};
				
			    view.setOnClickListener( itemClickListener );
	        }
		}
		
		if( mFacebookOption )
		{
			View view = findViewById(R.id.facebook_button);
			if( view != null )
	        {
				view.setVisibility(View.VISIBLE);
				
	        	final View.OnClickListener itemClickListener = new View.OnClickListener() 
	        	{
					
					@Override
					public void onClick(View v) 
					{
						InviteManageActivity.this.runOnUiThread( new Runnable() 
						{
							@Override
							public void run()
							{
								// With no valid session, authorization starts with
								// FBLoginDialogListener reporting the outcome; inviteDialog is
								// then called right away in either case, without waiting for that
								// outcome.
								if( !CalbeVoFacebook.getInstance().getFBInstance().isSessionValid() )
								{
									CalbeVoFacebook.getInstance().getFBInstance().authorize(
											InviteManageActivity.this, 
											CalbeVoFacebook.getInstance().getPermissionsList(), 
											new FBLoginDialogListener());
								}
								
								CalbeVoFacebook.getInstance().inviteDialog( InviteManageActivity.this );
							} 
						});					
					}
				};
				
				view.setOnClickListener( itemClickListener );
	        }
		}
		
		// The email button opens the contacts list activity, tagged with the Contacts type.
		if( mEmailOption )
		{
			View view = findViewById(R.id.email_button);
			if( view != null )
	        {
				view.setVisibility(View.VISIBLE);
				
	        	final View.OnClickListener itemClickListener = new View.OnClickListener() 
	        	{
					
					@Override
					public void onClick(View v) 
					{
						Intent i = new Intent( InviteManageActivity.this, InviteContactsListActivity.class );						
						i.putExtra( "com.calbevo.lib.activity.invite.type", InviteListActivity.Type.Contacts.toString() );
						
						if( i != null)
						{
							startActivity( i );
						}
					}
				};
				
				view.setOnClickListener( itemClickListener );
	        }
		}
		
		banner_space = findViewById(R.id.pro_upgrade_banner);
		// The upgrade banner is shown only outside the new-user flow and only when billing is
		// supported. Its button opens BillingManageActivity with FLAG_ACTIVITY_CLEAR_TOP.
		if( banner_space != null && !mIsNewUserFlow && SocialScopePreferences.isBillingSupported() == true )
		{
			banner_space.setVisibility(View.VISIBLE);
			
			View view = findViewById(R.id.go_pro);
			if( view != null )
			{
				final View.OnClickListener itemClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
	        			Intent i = new Intent(InviteManageActivity.this, BillingManageActivity.class);
	        			i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
	
						if (i != null)
						{	
							startActivity(i);
						}
					}
				};
				
	            view.setOnClickListener(itemClickListener);
			}
		}
		
		// Title bar button flags.
		int title_buttons = HEADER_MENTIONED_NOTIFICAITON 
							| HEADER_PRIVATE_NOTIFICAITON;
	
		if( !mIsNewUserFlow )
		{
			// The navigation flag is added only outside the new-user flow.
			title_buttons |= HEADER_NAVIGATION;
		}		
		
		// The fields must be assigned before setupDoneButton() and setupBack(), because those
		// methods only act on non-null views.
		mDoneButton = (Button)findViewById( R.id.edit_button );
		mBack = ( View )findViewById(R.id.ss_nav_arrow);
		setupDoneButton();
		setupBack();
		
		Bundle title_extras = new Bundle();
		// The superclass builds the header from the flag set and an empty extras bundle.
		setupCustomHeader( title_buttons, title_extras );
		
		// setup() runs here and again in onResume(), so at startup the invite options are rebuilt
		// more than once.
		setup();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// These keys are the ones onCreate reads, so a restored instance follows the same path as
		// the first launch. The option keys are saved only when their views exist, and empty share
		// text is skipped so that the default prompt is rebuilt.
		outState.putBoolean(KEY_AFTER_REGISTRATION, mIsNewUserFlow);
		if( mShareOption != null )
		{
			outState.putBoolean(KEY_SHOULD_SHARE, mShareOption.isChecked());
		}
		if( mFollowOption != null )
		{
			outState.putBoolean(KEY_SHOULD_LIKE, mFollowOption.isChecked());
		}
		if( mShareText != null && !TextUtils.isEmpty(mShareText.getText()) )
		{
			outState.putCharSequence(KEY_SHARE_TEXT, mShareText.getText());
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Each run rebuilds the list from the resource and only ever sets the flags to true, so
		// repeating it gives the same result.
		setup();
	}
	
	/**
	 * Setup Done button.
	 */
	protected void setupDoneButton()
	{	
		if( mDoneButton != null )
		{
			// Only the new-user flow shows the button, labelled with btn_titlebar_edit_off and
			// wired to doneButtonClickListener; everywhere else it is removed from the layout.
			if( mIsNewUserFlow)
			{
				mDoneButton.setText( R.string.btn_titlebar_edit_off );
				mDoneButton.setVisibility(View.VISIBLE);
				mDoneButton.setOnClickListener( doneButtonClickListener );
			}
			else
			{
				mDoneButton.setVisibility(View.GONE);
			}
		}
	}
	
	protected void setupBack()
	{
		if( mBack != null )
		{
			// The nav arrow is the reverse of the Done button: hidden in the new-user flow and
			// visible otherwise.
			if( mIsNewUserFlow )
			{
				mBack.setVisibility(View.GONE);
			}
			else
			{
				mBack.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Invite Options.
	 */
	protected void setupInviteOptions()
	{
		// Every entry of invite_options is kept in order, including unrecognised ones. Matching
		// ignores case, so "Twitter" also sets mTwitterOption.
		final List<String> options = new ArrayList<String>();
		
		final String[] option_array = getResources().getStringArray( R.array.invite_options );
		
		for( String option : option_array )
		{
			if( option.equalsIgnoreCase( "twitter" ) )
			{
				mTwitterOption = true;
			}
			else if( option.equalsIgnoreCase( "facebook" ) )
			{
				mFacebookOption = true;
			}
			else if( option.equalsIgnoreCase( "email" ) )
			{
				mEmailOption = true;
			}
			
			options.add(option);
		}
		mInviteOptions = options;
	}

    /**
     * Returns to the main activity when leaving the post-registration flow.
     */
    @Override
    public void finish()
    {
    	// Every finish() call in the new-user flow, including Done and cancel, first brings the
    	// main activity to the front with FLAG_ACTIVITY_CLEAR_TOP.
    	if( mIsNewUserFlow )
    	{
    		Intent i = new Intent(this, Constant.MAIN_ACTIVITY_CLASS);
    		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
    		startActivity(i);
    	}
    	super.finish();
    }
	
	/** Listener to handle button clicks. */
	final View.OnClickListener doneButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			/** Done button sends the selected updates and closes the activity. */
			if( mDoneButton != null && mIsNewUserFlow )
			{
				// The follow and share requests are independent. Each is sent only when its
				// checkbox exists and is checked, and the share request carries the displayed
				// text, or null when there is no text view.
				if( mFollowOption != null && mFollowOption.isChecked() )
				{
					// Send follow status update.
					UpdateFunctionsUtilities.likeFollowAppAccount(InviteManageActivity.this, true);
				}
				if(mShareOption != null && mShareOption.isChecked() )
				{
					// Send share status update.
					if( mShareText != null )
					{
						UpdateFunctionsUtilities.postShareAppRequest(InviteManageActivity.this, true, mShareText.getText());
					}
					else
					{
						UpdateFunctionsUtilities.postShareAppRequest(InviteManageActivity.this, true, null);
					}
				}
				
				// This goes through the overridden finish(), so the main activity is started next.
				finish();
			}
		}
	};
	
	/** Listener that closes the activity on cancel. */
	DialogInterface.OnCancelListener onCancellistener = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Cancelling goes through finish(), so the new-user redirect applies here too.
			finish();
		}
	};
	
	/**
	 * Setup data.
	 */
	protected void setup()
	{
		setupInviteOptions();
	}
	
	 /**
     * No dialogs are managed by this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        // No dialog id is handled, so every id yields null.
        switch (id) 
        {
        	default:
        		dialog = null;
        		break;
        }
        return dialog;
    }
    
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
 	}

	
	/**
	 * Renders one invite option string per row. It depends on mInflator, which onCreate assigns.
	 */
	protected class InviteArrayAdapter extends ArrayAdapter<String>
	{
		protected List<String>	mListOptions	= null;
		
		public InviteArrayAdapter( final Context context, int resource, List<String> options )
		{
			super(context, resource, options );
			mListOptions = options;
		}
		
		/**
		 * Gets the view.
		 *
		 * @param position the position
		 * @param convertView the convert view
		 * @param parent the parent
		 * @return the view
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        if (convertView == null) 
	        {
	            // A recycled row is reused as it is; the listener, icon and label below are reset
	            // on every call so that the row shows the current option.
	            convertView = mInflator.inflate( R.layout.list_invite_layout, null);
	        }
	        
	        if( mListOptions != null )
			{
				final String option = mListOptions.get( position );
				
				if( option != null )
				{
		        	final View.OnClickListener itemClickListener = new View.OnClickListener() 
		        	{
						
						@Override
						public void onClick(View v) 
						{
							// The Facebook branch leaves i null, so only the Twitter and email
							// cases reach startActivity.
							Intent i = null;
							
							if( option.equalsIgnoreCase( "twitter" ) )
							{
								i = new Intent( InviteManageActivity.this, InviteListActivity.class );
								i.putExtra( "com.calbevo.lib.activity.invite.type", InviteListActivity.Type.Twitter.toString() );
							}
							else if( option.equalsIgnoreCase( "facebook" ) )
							{
								InviteManageActivity.this.runOnUiThread( new Runnable() 
								{
									@Override
									public void run()
									{
										if( !CalbeVoFacebook.getInstance().getFBInstance().isSessionValid() )
										{
											CalbeVoFacebook.getInstance().getFBInstance().authorize(
													InviteManageActivity.this, 
													CalbeVoFacebook.getInstance().getPermissionsList(), 
													new FBLoginDialogListener());
										}
										
										CalbeVoFacebook.getInstance().inviteDialog( InviteManageActivity.this );
									} 
								});								
							}
							else if( option.equalsIgnoreCase( "email" ) )
							{
								i = new Intent( InviteManageActivity.this, InviteContactsListActivity.class );			
								i.putExtra( "com.calbevo.lib.activity.invite.type", InviteListActivity.Type.Contacts.toString() );				
							}
							
							if( i != null)
							{
								startActivity( i );
							}
						}
					};
					// Clicks are taken on the row's mainlayout child rather than on the whole row
					// view.
					convertView.findViewById(R.id.mainlayout).setOnClickListener( itemClickListener );
					
					final ImageView icon = (ImageView)(convertView.findViewById(R.id.icon));
					if( option.equalsIgnoreCase( "twitter" ) )
					{	
						icon.setImageResource(R.drawable.ic_home_screen_twitter);
					}
					else if( option.equalsIgnoreCase( "facebook" ) )
					{	
						icon.setImageResource(R.drawable.ic_home_screen_facebook);
					}
					else if( option.equalsIgnoreCase( "email" ) )
					{	
						icon.setImageResource(R.drawable.ic_home_screen_messages);				
					} 
			
					
					final TextView tView = (TextView) (convertView.findViewById(R.id.name));
					// The label is the option upper-cased with the English locale, so "email"
					// always becomes "EMAIL" whatever the device locale.
					tView.setText(option.toUpperCase(Locale.ENGLISH));
				}
	        }
	        
	        return convertView;
	    }
	}
	
	 /**
	  * Forwards each authorization result to SessionEvents. Success calls onLoginSuccess, while
	  * both error types and a cancel call onLoginError, with cancel using the fixed message
	  * "Action Canceled".
	  */
	 private static final class FBLoginDialogListener implements Facebook.DialogListener 
	    {
	        @Override
	        public void onComplete(Bundle values) 
	        {
	            Log.d("LB", "Login Success. onComplete");
	            SessionEvents.onLoginSuccess();
	        }

	        @Override
	        public void onFacebookError(FacebookError error) 
	        {
	            Log.d("LB", "onFacebookError: "
	                    + error.getMessage());
	            SessionEvents.onLoginError(error.getMessage());
	        }

	        @Override
	        public void onError(DialogError error) 
	        {
	            Log.d("LB", "onError: "
	                    + error.getMessage());
	            SessionEvents.onLoginError(error.getMessage());
	        }

	        @Override
	        public void onCancel() 
	        {
	            Log.d("LB", "onCancel");
	            SessionEvents.onLoginError("Action Canceled");
	        }
	    }
}
