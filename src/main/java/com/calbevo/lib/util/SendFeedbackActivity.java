package com.calbevo.lib.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.calbevo.lib.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;

/**
 * Collects the app's log and the device's details, and opens an e-mail to the feedback address
 * holding both. Has no screen of its own: it finishes once the e-mail is handed on.
 */
public class SendFeedbackActivity extends Activity {

	public static final String TAG = SendFeedbackActivity.class.getSimpleName();
	
	/** Where the feedback goes. */
	private static final String FEEDBACK_ADDRESS = "feedback@appsite.example";
	
	/** The last lines of the log that are sent. */
	private static final int MAX_LOG_LINES = 500;
	
	private ProgressDialog mProgressDialog = null;
	private CollectLogTask mCollectLogTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.acquiring_log_progress_dialog_message));
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mCollectLogTask != null) {
					mCollectLogTask.cancel(true);
				}
				finish();
			}
		});
		mProgressDialog.show();
		
		mCollectLogTask = new CollectLogTask();
		mCollectLogTask.execute();
	}
	
	@Override
	public void onDestroy() {
		if (mCollectLogTask != null) {
			mCollectLogTask.cancel(true);
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * The device's details, in R.string.device_info_fmt.
	 */
	private String getDeviceInfo() {
		String versionName = "";
		int versionCode = 0;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return getString(R.string.device_info_fmt, versionName, versionCode, Build.VERSION.RELEASE,
				Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL);
	}
	
	/**
	 * Opens the e-mail app with the feedback, then closes this activity.
	 *
	 * @param log the app's log, or null when it could not be read
	 */
	private void sendFeedback(String log) {
		StringBuilder body = new StringBuilder();
		body.append(getDeviceInfo());
		if (log != null) {
			body.append("\n\n");
			body.append(log);
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { FEEDBACK_ADDRESS });
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());
		
		try {
			startActivity(Intent.createChooser(intent, getString(R.string.menu_send_feedback)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no e-mail app", e);
		}
		finish();
	}
	
	/**
	 * Reads this process's lines of the device log, off the main thread.
	 */
	private class CollectLogTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			LinkedList<String> lines = new LinkedList<String>();
			String pid = "(" + String.format("%5d", Process.myPid()) + ")";
			try {
				java.lang.Process logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
				BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.contains(pid) || line.contains("(" + Process.myPid() + ")")) {
						lines.add(line);
						if (lines.size() > MAX_LOG_LINES) {
							lines.removeFirst();
						}
					}
				}
				reader.close();
			} catch (Exception e) {
				Log.e(TAG, "could not read the log", e);
				return null;
			}
			StringBuilder log = new StringBuilder();
			for (String line : lines) {
				log.append(line).append('\n');
			}
			return log.toString();
		}

		@Override
		protected void onPostExecute(String log) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (log == null) {
				Toast.makeText(SendFeedbackActivity.this, R.string.failed_to_get_log_message, Toast.LENGTH_LONG).show();
			}
			sendFeedback(log);
		}
	}
}
