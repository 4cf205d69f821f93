/*
 * Holds a quote attachment (the quoted text and title in plain and HTML forms, the quote's own
 * URL, a link URL and a network code) and converts it to and from JSON after AttachmentExtension's
 * shared fields. Strings are written only when non-empty and read only when present, under short
 * keys such as qurl, tle_h and txt_h.
 */
package com.calbevo.lib.vo.item.ext;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quote VO
 *
 */
public class QuoteExtension extends AttachmentExtension implements Serializable {
	
	private static final long serialVersionUID = -8081786435302840032L;
	
	public byte network = -1;
	public String quote_url;
	public String text;
	public String text_html;
	public String url;
	public String title=null;
	public String title_html=null;

	public QuoteExtension(){
		this.attach_type = AttachmentType.quote;
	}
	
	@Override
	public JSONObject getJsonObject() throws JSONException {
		return getJsonObject(this);
	}
	
	public static JSONObject getJsonObject(QuoteExtension quote) throws JSONException{
		JSONObject jObj = AttachmentExtension.getJsonObject(quote);
		if(jObj==null)
			jObj = new JSONObject();
		
		// net is always written because getQuoteExtension reads it with getInt, which throws
		// JSONException if the key is missing.
		jObj.put("net",quote.network);
		if (!TextUtils.isEmpty(quote.title))
			jObj.put("title",quote.title);
		if (!TextUtils.isEmpty(quote.title_html))
			jObj.put("tle_h",quote.title_html);
		if(!TextUtils.isEmpty(quote.quote_url))
			jObj.put("qurl",quote.quote_url);
		if(!TextUtils.isEmpty(quote.text))
			jObj.put("text", quote.text);
		if(!TextUtils.isEmpty(quote.text_html))
			jObj.put("txt_h", quote.text_html);
		if(!TextUtils.isEmpty(quote.url))
			jObj.put("url", quote.url);
		
		return jObj;
	}
	
	/**
	 * Returns null for null input. Otherwise the base fields are copied onto the new instance
	 * before the quote keys.
	 */
	public static QuoteExtension getQuoteExtension(JSONObject jObj) throws JSONException{
		QuoteExtension quote = null;
		if(jObj==null)
			return quote;
		
		quote = new QuoteExtension();
		AttachmentExtension.getAttachmentExtension(jObj, quote);
		// The int is narrowed to a byte, so a value such as 200 would be stored as -56, while the
		// unset marker -1 round-trips unchanged.
		quote.network = (byte) jObj.getInt("net");
		if (!jObj.isNull("title"))
			quote.title = jObj.getString("title");
		if (!jObj.isNull("tle_h"))
			quote.title_html = jObj.getString("tle_h");
		if(!jObj.isNull("qurl"))
			quote.quote_url = jObj.getString("qurl");
		if(!jObj.isNull("text"))
			quote.text = jObj.getString("text");
		if(!jObj.isNull("txt_h"))
			quote.text_html = jObj.getString("txt_h");
		if(!jObj.isNull("url"))
			quote.url = jObj.getString("url");
		
		return quote;
	}
}
