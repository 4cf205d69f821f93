/*
 * Holds a web-link attachment (host, URL, title, text and HTML content, and view and like counts)
 * and maps it to and from JSON after the shared AttachmentExtension fields. String fields are
 * written only when non-empty and read only when present, under short keys such as ctext and
 * chtml.
 */
package com.calbevo.lib.vo.item.ext;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Link VO
 *
 */
public class LinkExtension extends AttachmentExtension implements Serializable{

	private static final long serialVersionUID = 4873775339765253121L;
	
	public String host;
	public String url;
	public String title;
	public String content_text;
	public String content_html;
	public int view_count = 0;
	public int like_count = 0;
	
	public LinkExtension(){
		this.attach_type = AttachmentType.link;
	}
	
	@Override
	public JSONObject getJsonObject() throws JSONException {
		return getJsonObject(this);
	}
	
	public static JSONObject getJsonObject(LinkExtension link) throws JSONException{
		JSONObject jObj = AttachmentExtension.getJsonObject(link);
		if(jObj==null)
			jObj = new JSONObject();
		
		if(!TextUtils.isEmpty(link.host))
			jObj.put("host", link.host);
		if(!TextUtils.isEmpty(link.url))
			jObj.put("url", link.url);
		if(!TextUtils.isEmpty(link.title))
			jObj.put("title", link.title);
		if(!TextUtils.isEmpty(link.content_text))
			jObj.put("ctext", link.content_text);
		if(!TextUtils.isEmpty(link.content_html))
			jObj.put("chtml", link.content_html);
		// The counts are always written, even when zero, because getLinkExtension reads vcnt and
		// lcnt with getInt, which throws JSONException when either key is missing.
		jObj.put("vcnt", link.view_count);
		jObj.put("lcnt", link.like_count);
		
		return jObj;
	}
	
	/**
	 * Returns null for null input. Otherwise the base fields are copied first, then the link keys.
	 */
	public static LinkExtension getLinkExtension(JSONObject jObj) throws JSONException{
		LinkExtension link = null;
		if(jObj==null)
			return link;
		
		link = new LinkExtension();
		AttachmentExtension.getAttachmentExtension(jObj, link);
		
		if(!jObj.isNull("host"))
			link.host = jObj.getString("host");
		if(!jObj.isNull("url"))
			link.url = jObj.getString("url");
		if(!jObj.isNull("title"))
			link.title = jObj.getString("title");
		if(!jObj.isNull("ctext"))
			link.content_text = jObj.getString("ctext");
		if(!jObj.isNull("chtml"))
			link.content_html = jObj.getString("chtml");
		link.view_count = jObj.getInt("vcnt");
		link.like_count = jObj.getInt("lcnt");
		return link;
	}
}
