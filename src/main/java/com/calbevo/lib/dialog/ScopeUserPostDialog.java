/*
 * Reuses the like/follow prompt's gating and dialog field to ask the user to share a post about
 * the app. The text box is pre-filled from the stored user profile, and the share choice is
 * recorded together with whatever text the user leaves in the box.
 */
package com.calbevo.lib.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.calbevo.lib.R;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.user.UserProfile;

public class ScopeUserPostDialog extends SSLikeFollowDialog {
	
	private static final String TAG = "ScopeUserPostDialog";
	private static final boolean verbose_log = true;
	
	public ScopeUserPostDialog(Context context) {
		super(context);
	}

	/**
	 * Swaps in the share-request history rule, so the inherited showDialog decides from that rule
	 * instead of the follow rule.
	 */
	protected boolean checkHistory() {
		return UpdateFunctionsUtilities.shouldShowShareAppRequest(context);
	}
	
	public AlertDialog getDialog() {
		return getDialog(null);
	}
	
	public AlertDialog getDialog(final DialogInterface.OnClickListener listener) {
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		UserProfile userProfile = SocialScopePreferences.getInstance().getUserProfile();
		View promptsView = LayoutInflater.from(context).inflate(R.layout.dialog_app_user_prompt, null);
        final EditText input = (EditText)promptsView.findViewById(R.id.text);
        // The prompt is pre-filled only when the view exists, a profile is stored and it has a
        // non-empty username; otherwise the box starts with the layout's own text.
        if (input != null && userProfile != null && !TextUtils.isEmpty(userProfile.getUsername())) {
        	// The [USERNAME] placeholder in the prompt string is replaced by the username, so a
        	// username of "ana" puts "ana" into the text.
        	input.setText(TextUtils.replace(context.getResources().getString(R.string.dialog_share_prompt_text), new String[] {"[USERNAME]"}, new String[] {userProfile.getUsername()}));
        }
        
        builder.setTitle(R.string.lbl_dialog_share_prompt);
        builder.setView(promptsView);
        builder.setCancelable(false);
        
        builder.setNegativeButton(context.getResources().getString(R.string.lnl_no_thanks), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// A decline is recorded with no text, since nothing is shared.
				UpdateFunctionsUtilities.postShareAppRequest(context, false, null);
				dialog.dismiss();
				if (listener != null) listener.onClick(dialog, id);
			}
		});
        
		builder.setPositiveButton(context.getResources().getString(R.string.dialog_scope_user_button_label_share), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The text is read when the button is clicked, so any edits the user made to the
				// pre-filled prompt are what gets recorded.
				UpdateFunctionsUtilities.postShareAppRequest(context, true, input.getText());
				if (listener != null) listener.onClick(dialog, id);
			}
		});
				
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);		
		return dialog;
    }
}
