/*
 * Holds an original URL and its shortened form, which can be serialized or written into an XML
 * stream through XmlGenerator.
 */
package com.calbevo.lib.vo;

import android.text.TextUtils;

import com.calbevo.lib.interfaces.XmlGenerator;

import java.io.Serializable;

import org.xmlpull.v1.XmlSerializer;

public class ShortUrl implements Serializable, XmlGenerator {
	private static final long serialVersionUID = -6395545663294991700L;
	private String _short;
	private String _original;

	public ShortUrl() {
	}

	public ShortUrl(String original, String _short) {
		this._original = original;
		this._short = _short;
	}

	public String getShortUrl() {
		return _short;
	}

	public void setShortUrl(String _short) {
		this._short = _short;
	}

	public void setOriginalUrl(String original) {
		this._original = original;
	}

	public String getOriginalUrl() {
		return _original;
	}

	/**
	 * Writes origin and then short as child elements with an empty namespace, inside whatever tag
	 * the caller has open; each one is written only when its value is non-empty, so an object with
	 * neither value writes nothing.
	 */
	public void writeXML(XmlSerializer serializer) {
		if (serializer == null)
			throw new NullPointerException("Null XmlSerializer object");
		try {
			if (!TextUtils.isEmpty(_original)) {
				serializer.startTag("", "origin");
				serializer.text(_original);
				serializer.endTag("", "origin");
			}
			if (!TextUtils.isEmpty(_short)) {
				serializer.startTag("", "short");
				serializer.text(_short);
				serializer.endTag("", "short");
			}
		} catch (Exception e) {
			// Serializer exceptions are rethrown unchecked because writeXML declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}
}
