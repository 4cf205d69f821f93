package com.calbevo.lib.activity.post;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.activity.widget.ScopeAutoCompleteTextView;
import com.calbevo.lib.vo.ShortUrl;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the character count of a text field in its count view, and shows the count once the text
 * spans more than one line. With shrinking on, each finished link (followed by white space, or
 * inserted in one piece) of at least SHRINK_MIN_LENGTH characters is sent once to RequestURI.SHORT_URL
 * (GET, argument "url") and replaced in the text by the short link the server returns.
 */
public class WordCountTextWatcher implements TextWatcher {

	private static final String TAG = WordCountTextWatcher.class.getSimpleName();

	/** Shorter links are left as they are. */
	public static final int SHRINK_MIN_LENGTH = 24;

	private static final Pattern LINK = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

	private ScopeAutoCompleteTextView text_view = null;
	private TextView word_count = null;
	private boolean show_count = true;
	private boolean shrink_url = false;
	private boolean inserted = false;

	/** Links already sent to be shrunk, and the short links that replaced them. */
	private Set<String> requested = new HashSet<String>();
	private Set<String> shortened = new HashSet<String>();

	public WordCountTextWatcher(ScopeAutoCompleteTextView _text_view, TextView _word_count) {
		this(_text_view, _word_count, true);
	}

	public WordCountTextWatcher(ScopeAutoCompleteTextView _text_view, TextView _word_count, boolean showCount) {
		text_view = _text_view;
		word_count = _word_count;
		show_count = showCount;
	}

	public void enableShrinkUrl(boolean enable) {
		shrink_url = enable;
		if (enable && text_view != null) {
			shrinkLinks(text_view.getText(), true);
		}
	}

	public void enableShowCount(boolean enable) {
		show_count = enable;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// More than one character at once reaching the end is a paste or a set text: the link at the end is complete.
		inserted = count > 1 && start + count == s.length();
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (show_count && word_count != null) {
			word_count.setText(String.valueOf(s.length()));
			if (text_view != null && text_view.getLineCount() > 1 && word_count.getVisibility() != View.VISIBLE) {
				word_count.setVisibility(View.VISIBLE);
			}
		}

		if (shrink_url) {
			shrinkLinks(s, inserted);
		}
		inserted = false;
	}

	private void shrinkLinks(CharSequence s, boolean whole) {
		if (TextUtils.isEmpty(s) || text_view == null) {
			return;
		}
		Matcher m = LINK.matcher(s);
		while (m.find()) {
			String link = m.group();
			boolean finished = m.end() < s.length() || whole;
			if (finished && link.length() >= SHRINK_MIN_LENGTH && !shortened.contains(link) && !requested.contains(link)) {
				requested.add(link);
				new ShrinkUrlTask(text_view.getContext()).execute(link);
			}
		}
	}

	/**
	 * Puts the short link in place of the first occurrence of the original, if it is still there.
	 */
	private void replaceLink(ShortUrl url) {
		if (url == null || text_view == null || TextUtils.isEmpty(url.getShortUrl()) || TextUtils.isEmpty(url.getOriginalUrl())) {
			return;
		}
		Editable text = text_view.getText();
		int index = text.toString().indexOf(url.getOriginalUrl());
		if (index >= 0 && url.getShortUrl().length() < url.getOriginalUrl().length()) {
			shortened.add(url.getShortUrl());
			text.replace(index, index + url.getOriginalUrl().length(), url.getShortUrl());
		}
	}

	/**
	 * Asks the server for the short form of one link. Failures leave the link as it is.
	 */
	private class ShrinkUrlTask extends AsyncTask<String, Void, ShortUrl> {

		private Reference<Context> context = null;

		public ShrinkUrlTask(Context _context) {
			context = new WeakReference<Context>(_context);
		}

		@Override
		protected ShortUrl doInBackground(String... params) {
			Context cxt = context.get();
			if (cxt == null) {
				return null;
			}
			try {
				Arg[] content = { new Arg("url", params[0]) };
				Request req = Request.get(cxt.getApplicationContext(), RequestURI.SHORT_URL, content, null, null);
				Response res = req.execute(((CalbeVoApplication) cxt.getApplicationContext()).getConnection());
				if (res.getException() == null) {
					ShortUrl url = (ShortUrl) res.getContent("com.calbevo.lib.web.request.KEY_SHORT_URL");
					// The link is replaced as it stands in the text.
					if (url != null) {
						url.setOriginalUrl(params[0]);
					}
					return url;
				} else if (Constant.DEBUG_MODE) {
					Log.d(TAG, "shrink " + params[0] + ": " + res.getException().getMessage());
				}
			} catch (Exception e) {
				Log.e(TAG, "shrink " + params[0], e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ShortUrl url) {
			replaceLink(url);
		}
	}
}
