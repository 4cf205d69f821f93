package com.calbevo.lib.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The change log shown once after the app is updated to a new version.
 * 
 * R.raw.changelog holds the notes of the latest versions, R.raw.oldchangelog the older ones, both
 * plain text: a line "$ 4.2.0" starts a version's notes, "* text" is one change, any other
 * non-empty line a paragraph, and a line starting with '#' is a comment.
 */
public class ChangeLog {
	
	private static final String TAG = ChangeLog.class.getSimpleName();
	private static final String PREFERENCES = "com.calbevo.lib.dialog.changelog";
	private static final String KEY_LAST_VERSION = "last_version_shown";

	private Context context;
	private String lastVersion;
	private String thisVersion;

	/**
	 * Reads the version whose change log was last shown. On a new install there is nothing new to
	 * tell, so the current version counts as shown.
	 *
	 * @param context the activity the dialogs belong to
	 */
	public ChangeLog(Context context) {
		this.context = context;
		
		try {
			thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			thisVersion = "";
		}
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		lastVersion = preferences.getString(KEY_LAST_VERSION, "");
		if (TextUtils.isEmpty(lastVersion)) {
			lastVersion = thisVersion;
			setShown();
		}
	}
	
	/**
	 * @return true when the app was updated since the change log was last shown
	 */
	public boolean showDialog() {
		return !thisVersion.equals(lastVersion);
	}
	
	/**
	 * @return the notes of the versions newer than the one last shown, as HTML ("" when none)
	 */
	public String getLog() {
		return readLog(R.raw.changelog, lastVersion);
	}
	
	/**
	 * The dialog with the new versions' notes; showing it marks this version as shown. Its full
	 * log button shows every version's notes before the listener is called.
	 *
	 * @param listener called when the user closes the change log
	 * @return the dialog
	 */
	public Dialog getLogDialog(final DialogInterface.OnClickListener listener) {
		setShown();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.changelog_title);
		builder.setMessage(Html.fromHtml(getLog()));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.changelog_ok_button, listener);
		builder.setNeutralButton(R.string.changelog_full_title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getFullLogDialog(listener).show();
			}
		});
		return builder.create();
	}
	
	private Dialog getFullLogDialog(DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.changelog_full_title);
		builder.setMessage(Html.fromHtml(readLog(R.raw.changelog, null) + readLog(R.raw.oldchangelog, null)));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.changelog_ok_button, listener);
		return builder.create();
	}
	
	private void setShown() {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_LAST_VERSION, thisVersion);
		editor.commit();
	}
	
	/**
	 * Reads a change log file into HTML.
	 *
	 * @param resId the raw resource
	 * @param sinceVersion only the versions newer than this one; null or "" for all
	 */
	private String readLog(int resId, String sinceVersion) {
		StringBuilder sb = new StringBuilder();
		boolean include = true;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("$")) {
					String version = line.substring(1).trim();
					include = TextUtils.isEmpty(sinceVersion) || compareVersions(version, sinceVersion) > 0;
					if (include) {
						if (sb.length() > 0) {
							sb.append("<br/>");
						}
						sb.append("<b>").append(TextUtils.htmlEncode(version)).append("</b><br/>");
					}
				} else if (include && line.startsWith("*")) {
					sb.append("&#8226; ").append(TextUtils.htmlEncode(line.substring(1).trim())).append("<br/>");
				} else if (include) {
					sb.append(TextUtils.htmlEncode(line)).append("<br/>");
				}
			}
			if (sb.length() > 0) {
				sb.append("<br/>");
			}
		} catch (IOException e) {
			Log.e(TAG, "could not read the change log", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignore) {
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Compares dotted versions part by part ("4.10.0" is newer than "4.9.2").
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? parse(pa[i]) : 0;
			int vb = i < pb.length ? parse(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}
	
	private static int parse(String part) {
		try {
			return Integer.parseInt(part.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
