/*
 * Builds and gates a non-cancelable prompt asking the user to follow the app's account. showDialog
 * is the gate callers check first, getDialog builds a fresh dialog and keeps it in a shared field,
 * and each button records the user's answer through UpdateFunctionsUtilities before passing the
 * click on to an optional listener. Subclasses change the gate through checkHistory and the
 * content through getDialog.
 */
package com.calbevo.lib.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calbevo.lib.R;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;

public class SSLikeFollowDialog  {
	
	private static final String TAG = "LikeFollowDialog";
	private static final boolean verbose_log = true;
	
	protected final Context context;
	
	protected AlertDialog dialog = null;
		
	public SSLikeFollowDialog(Context context) {
		this.context = context;
	}

	/**
	 * True only when no dialog is currently on screen and the stored history allows asking; the
	 * isShowing check stops a second copy from being stacked over a visible one.
	 */
	public boolean showDialog() {
		return (dialog==null || !dialog.isShowing()) && checkHistory();
	}
	
	/**
	 * Subclasses override this to use a different history rule while reusing the showDialog gate.
	 */
	protected boolean checkHistory() {
		return UpdateFunctionsUtilities.shouldShowLikeFollowAppRequest(context);
	}
	
	public AlertDialog getDialog() {
		return getDialog(null);
	}
	
	public AlertDialog getDialog(final DialogInterface.OnClickListener listener) {
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(R.string.lbl_dialog_follow_prompt_text))
			   .setCancelable(false);
		builder.setNegativeButton(context.getResources().getString(R.string.lnl_no_thanks), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				UpdateFunctionsUtilities.likeFollowAppAccount(context, false);
				dialog.dismiss();
				if (listener != null) listener.onClick(dialog, id);
			}
		});
		builder.setPositiveButton(context.getResources().getString(R.string.button_follow_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				UpdateFunctionsUtilities.likeFollowAppAccount(context, true);
				if (listener != null) listener.onClick(dialog, id);
			}
		});
		// Replaces any dialog built earlier, so showDialog's on-screen check always looks at the
		// most recently built dialog.
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
    }
}
