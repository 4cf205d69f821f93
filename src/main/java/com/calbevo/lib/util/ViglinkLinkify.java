package com.calbevo.lib.util;

import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's Linkify. Web addresses found in a text open through getVigLinkURL; e-mail addresses
 * and phone numbers as mailto: and tel: links; a pattern with a scheme gives the app's own links
 * (profile and search). Links already on a text are kept and nothing is linked over them, so the
 * links a pattern added survive the next pass of ViglinkTextView, which linkifies on every
 * setText. Street addresses (Linkify.MAP_ADDRESSES) are not looked for.
 */
public class ViglinkLinkify {

	private static final int TYPE_WEB = 1;
	private static final int TYPE_EMAIL = 2;
	private static final int TYPE_PHONE = 3;
	private static final int TYPE_PATTERN = 4;

	private static final String[] WEB_SCHEMES = new String[] { "http://", "https://", "rtsp://" };

	/**
	 * Links the text's web addresses, e-mail addresses and phone numbers as mask asks (the
	 * Linkify flags). True when a link was added.
	 */
	public static final boolean addLinks(TextView text, int mask) {
		if (mask == 0) {
			return false;
		}
		CharSequence t = text.getText();
		if (t instanceof Spannable) {
			if (addLinks((Spannable) t, mask)) {
				addLinkMovementMethod(text);
				return true;
			}
			return false;
		}
		SpannableString s = SpannableString.valueOf(t);
		if (addLinks(s, mask)) {
			addLinkMovementMethod(text);
			text.setText(s);
			return true;
		}
		return false;
	}

	/**
	 * Links each match of pattern to scheme followed by the match (or what transformFilter makes
	 * of it), skipping matches matchFilter refuses. True when a link was added.
	 */
	public static final boolean addLinks(TextView text, Pattern pattern, String scheme, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
		SpannableString s = SpannableString.valueOf(text.getText());
		ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
		gatherLinks(links, s, pattern, new String[] { scheme == null ? "" : scheme }, matchFilter, transformFilter, TYPE_PATTERN);
		if (!applyLinks(links, s)) {
			return false;
		}
		text.setText(s);
		addLinkMovementMethod(text);
		return true;
	}

	/**
	 * The address an outside link opens. No redirecting service is set up for the app, so the
	 * link keeps its own address; one without a scheme ("www.example.com") gets http://, so that
	 * ACTION_VIEW finds a browser for it. Other schemes (mailto:, tel:, the app's own) are left as
	 * they are, and so is an empty address.
	 */
	public static String getVigLinkURL(final String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		final String link = url.trim();
		final String scheme = Uri.parse(link).getScheme();
		if (link.contains("://") || (scheme != null && scheme.indexOf('.') < 0)) {
			return link;
		}
		return WEB_SCHEMES[0] + link;
	}

	private static final boolean addLinks(Spannable text, int mask) {
		ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
		if ((mask & Linkify.WEB_URLS) != 0) {
			gatherLinks(links, text, Patterns.WEB_URL, WEB_SCHEMES, Linkify.sUrlMatchFilter, null, TYPE_WEB);
		}
		if ((mask & Linkify.EMAIL_ADDRESSES) != 0) {
			gatherLinks(links, text, Patterns.EMAIL_ADDRESS, new String[] { "mailto:" }, null, null, TYPE_EMAIL);
		}
		if ((mask & Linkify.PHONE_NUMBERS) != 0) {
			gatherLinks(links, text, Patterns.PHONE, new String[] { "tel:" }, Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter, TYPE_PHONE);
		}
		return applyLinks(links, text);
	}

	private static final void gatherLinks(ArrayList<LinkSpec> links, Spannable s, Pattern pattern, String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter, int type) {
		Matcher m = pattern.matcher(s);
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			if (matchFilter == null || matchFilter.acceptMatch(s, start, end)) {
				LinkSpec spec = new LinkSpec();
				spec.url = makeUrl(m.group(0), schemes, m, transformFilter);
				spec.start = start;
				spec.end = end;
				spec.type = type;
				links.add(spec);
			}
		}
	}

	/**
	 * A url already starting with one of the schemes (in any case) gets that scheme as written in
	 * schemes; any other gets the first scheme in front.
	 */
	private static final String makeUrl(String url, String[] schemes, Matcher m, Linkify.TransformFilter filter) {
		if (filter != null) {
			url = filter.transformUrl(m, url);
		}
		for (String scheme : schemes) {
			if (scheme.length() > 0 && url.regionMatches(true, 0, scheme, 0, scheme.length())) {
				return scheme + url.substring(scheme.length());
			}
		}
		return schemes[0] + url;
	}

	/**
	 * Drops the links that overlap a link already on the text or an earlier (or, at the same
	 * start, longer) new one, and sets the rest. True when one was set.
	 */
	private static final boolean applyLinks(ArrayList<LinkSpec> links, Spannable text) {
		URLSpan[] old = text.getSpans(0, text.length(), URLSpan.class);
		Collections.sort(links, new Comparator<LinkSpec>() {
			public final int compare(LinkSpec a, LinkSpec b) {
				if (a.start != b.start) {
					return a.start < b.start ? -1 : 1;
				}
				return b.end - a.end;
			}
		});
		boolean added = false;
		int lastEnd = -1;
		for (LinkSpec link : links) {
			if (link.start < lastEnd || overlaps(link, old, text)) {
				continue;
			}
			String url = link.type == TYPE_WEB ? getVigLinkURL(link.url) : link.url;
			text.setSpan(new URLSpan(url), link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			lastEnd = link.end;
			added = true;
		}
		return added;
	}

	private static final boolean overlaps(LinkSpec link, URLSpan[] spans, Spannable text) {
		for (URLSpan span : spans) {
			if (link.start < text.getSpanEnd(span) && text.getSpanStart(span) < link.end) {
				return true;
			}
		}
		return false;
	}

	private static final void addLinkMovementMethod(TextView t) {
		MovementMethod m = t.getMovementMethod();
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			if (t.getLinksClickable()) {
				t.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}
}
