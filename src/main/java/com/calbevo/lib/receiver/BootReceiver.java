package com.calbevo.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;

/**
 * Starts the main activity for any broadcast received, except a package-replaced one for another
 * package.
 */
public class BootReceiver extends BroadcastReceiver {

	public static final String TAG = BootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		CalbeVoApplication application = ((CalbeVoApplication) context.getApplicationContext());
		
		Log.d(TAG, "Received intent: " + intent.getAction() );
	
		
		/**
		 * In the case of a package-replaced intent, the data string must
		 * contain the application's package name
		 */
		if (!(intent.getAction().equals("android.intent.action.PACKAGE_REPLACED") && (!intent.getDataString().contains("com.calbevo")))) {

			/**
			 * Launch the main activity of the application.
			 */
			
			Intent mainIntent = new Intent(context, Constant.MAIN_ACTIVITY_CLASS);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TOP
			// drops any activities above an existing main activity.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


			application.startActivity(mainIntent);
		}
	}
}
