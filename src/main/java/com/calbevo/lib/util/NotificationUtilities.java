package com.calbevo.lib.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.calbevo.lib.R;

/**
 * @brief Helpful utility for creating dialogs
 *
 */
public class NotificationUtilities {

    /**
     * Factory consructor dialog
     *
     * @param context The context
     * @param message the message
     * @param listener the listener
     * @return the dialog
     */
    public static Dialog createOkDialog(final Context context, int message, final DialogInterface.OnClickListener listener) {
        // message is a string resource id. It is resolved here so every overload ends in the
        // CharSequence version.
        return createOkDialog(context, context.getString(message), listener);
    }

    /**
     * Factory consturor for dialog
     *
     * @param context The context
     * @param message the message
     * @param listener the listener
     * @return the dialog
     */
    public static Dialog createOkDialog(final Context context, final CharSequence message, final DialogInterface.OnClickListener listener) {
        // The button label defaults to the platform's localized OK string.
        return createOkDialog(context, message, context.getString(android.R.string.ok), listener);
    }

    /**
     * Ok dialog factory constuctor
     *
     * @param context The context
     * @param message the message
     * @param label the label
     * @param listener the listener
     * @return the dialog
     */
    public static Dialog createOkDialog(final Context context, final CharSequence message, final String label, final DialogInterface.OnClickListener listener) {

    	// A null listener is replaced by one that only dismisses, so the single button always
    	// closes the dialog.
    	DialogInterface.OnClickListener clickListener = listener;
    	if ( null == clickListener ) clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {  dialog.dismiss(); }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, and below also not closed by outside touches. The back key and taps
        // outside do nothing, so the only way out is the button and its listener.
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(label, clickListener);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Factory constructor for dialog
     *
     * @param context The context
     * @param message the message
     * @param listener the listener
     * @return the dialog
     */
    public static Dialog createAlertDialog(final Context context, final CharSequence message, final DialogInterface.OnClickListener listener) {

    	// Defaults to the platform's localized OK and Cancel labels.
    	return createAlertDialog(context,
    							 message,
    							 context.getString(android.R.string.ok),
    							 context.getString(android.R.string.cancel), listener);
    }

    /**
     * Factory constructor for dialogs
     *
     * @param context
     * @param message the message
     * @param positive positive label
     * @param negative negative label
     * @param listener the click listener
     * @return the dialog
     */
    public static Dialog createAlertDialog(final Context context,
    									   final CharSequence message,
    									   final CharSequence positive,
    									   final CharSequence negative,
    									   final DialogInterface.OnClickListener listener) { 

    	// One listener serves both buttons. Callers tell them apart by the id argument,
    	// DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
    	DialogInterface.OnClickListener clickListener = listener;

    	if ( null == clickListener ) clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {  dialog.dismiss(); }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Unlike the OK dialog, this one can be cancelled with the back key, which calls neither
        // button's listener.
        builder.setMessage(message).setCancelable(true);
        builder.setPositiveButton(positive, clickListener);
        builder.setNegativeButton(negative, clickListener);
        
        return builder.create();
    }

    /**
     * Factory method for 3 button dialog
     *
     * @param context the context
     * @param message the message
     * @param positive first labbel
     * @param negative second label
     * @param neutral third label
     * @param listener the listener
     * @return the dialog
     */
    public static Dialog createAlertDialog(final Context context,
    									   final CharSequence message,
    									   final CharSequence positive,
    									   final CharSequence negative,
    									   final CharSequence neutral,
    									   final DialogInterface.OnClickListener listener) { 

    	// Argument order is positive, negative, neutral. The single listener sees BUTTON_POSITIVE,
    	// BUTTON_NEGATIVE or BUTTON_NEUTRAL to tell them apart.
    	DialogInterface.OnClickListener clickListener = listener;

    	if ( null == clickListener ) clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {  dialog.dismiss(); }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(true);
        builder.setPositiveButton(positive, clickListener);
        builder.setNeutralButton(neutral, clickListener);
        builder.setNegativeButton(negative, clickListener);
        
        return builder.create();
    }
    
    /**
     * Create a radio dialog
     * 
     * @param context The context
     * @param title the title
     * @param choices the choices
     * @param selected the option selected
     * @param listener the events listener
     * @return the dialog, or null when there are no choices
     */
    public static Dialog createRadioDialog(Context context, 
                                           String title,
                                           CharSequence[] choices, 
                                           int selected,
                                           DialogInterface.OnClickListener listener) {
        
        // Stays null for a null or empty choices array, so callers must check the result before
        // showing it.
        AlertDialog dialog = null;
        
        if ( null != choices && 0 != choices.length ) {
            DialogInterface.OnClickListener clickListener = listener;
           
            // For a single-choice list the listener receives the tapped item's index, not a button
            // id. The dialog stays open after a tap, and this default ignores it.
            if ( null == clickListener ) clickListener = new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int selected ) {
                    
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // A null or empty title leaves the dialog without a title.
            if ( null != title && !TextUtils.isEmpty(title)) builder.setTitle(title);
            // selected is the index checked when the dialog opens; -1 checks no item.
            builder.setSingleChoiceItems(choices, selected, clickListener);
            
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
        }
        
        return dialog;
    }
    
    /**
     * Create a list choice dialog
     * 
     * @param context The context
     * @param choices the choices array id
     * @param listener the event listener
     * @return the dialog
     */
    public static Dialog createListChoiceDialog(Context context, 
                                                int choices,
                                                DialogInterface.OnClickListener listener) {
        // This overload passes no title, so the list is shown untitled.
        return createListChoiceDialog(context, null, context.getResources().getStringArray(choices), listener);
    }

    /**
     * Create and return a dialog
     *
     * @param context The context
     * @param title int title id
     * @param choices the choices
     * @param listener the click listener
     * @return the dialog
     */
    public static Dialog createListChoiceDialog(Context context,
    		                                    int title,
                                                int choices,
                                                DialogInterface.OnClickListener listener) {
        return createListChoiceDialog(context, context.getString(title), context.getResources().getStringArray(choices), listener);
    }
    
    /**
     * Create a list choice dialog
     * 
     * @param context The context
     * @param title the title
     * @param choices the choices
     * @param listener the event listener
     * @return the dialog, or null when there are no choices
     */
    public static Dialog createListChoiceDialog(Context context, 
                                                String title,
                                                CharSequence[] choices, 
                                                DialogInterface.OnClickListener listener) {
        
        // Stays null for a null or empty choices array, so callers must check the result before
        // showing it.
        AlertDialog dialog = null;
        
        if ( null != choices && 0 != choices.length ) {

            DialogInterface.OnClickListener clickListener = listener;
           
            // The listener receives the tapped item's index. A plain item list closes itself after
            // a tap, so the default has nothing left to do.
            if ( null == clickListener ) clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selection) {
                    
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if ( null != title && !TextUtils.isEmpty(title)) builder.setTitle(title);
            builder.setItems(choices, clickListener);
            
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
        }
        
        return dialog;
    }
    
    /**
     * Titled update prompt listing the given choices; the listener receives the chosen item's
     * index.
     */
    public static Dialog createVersionDialog(final Context context, 
                                             boolean force,  
                                             CharSequence[] choices,
                                             DialogInterface.OnClickListener listener) {
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);

    	builder.setTitle(context.getString(R.string.version_update_message));
        builder.setItems(choices, listener);
        
        builder.setCancelable(!force);	// when forced, user must make decision on update
        
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Order matters. setCanceledOnTouchOutside(true) also turns cancelable back on, so
        // setCancelable(!force) must come after it to keep the back key and outside taps from
        // closing a forced dialog.
        dialog.setCancelable(!force);
                        
        return dialog;
    }
    
    /**
     * Factory constructor that offers the user to send feedback
     * 
     * @param context
     * @return
     */
    public static Dialog sendErrorFeedback(Context context) {
    	return sendErrorFeedback(context, null);
    }
    public static Dialog sendErrorFeedback(final Context context, 
    		                               DialogInterface.OnClickListener listener) {
    	
    	DialogInterface.OnClickListener clickListener = listener;
    	
    	if ( null == clickListener ) {
    	 
    		clickListener = new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if ( DialogInterface.BUTTON_POSITIVE != id ) return;
	            
	            	Intent intent = new Intent(context, SendFeedbackActivity.class);
	            	// With CLEAR_TOP, if the feedback screen is already in the task, the screens
	            	// above it are closed instead of stacking a second copy.
	            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	context.startActivity(intent); 
	            }
	        };  		
    	}
    	    	
        // Cancelable like other two-button dialogs, so the back key closes it without calling the
        // listener.
        return createAlertDialog(context, 
        						 context.getString(R.string.send_feedback_error_message), 
        						 context.getString(android.R.string.yes), 
        						 context.getString(R.string.button_label_dismiss), 
        						 clickListener);
    }
}
