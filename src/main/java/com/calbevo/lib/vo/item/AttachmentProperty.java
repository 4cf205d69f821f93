package com.calbevo.lib.vo.item;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class stores an additional property (key, text and url) which may be specific to an object.
 */
public class AttachmentProperty implements Serializable {
	
	private static final long serialVersionUID = 2522628724048982948L;
	/** property-key for this attachment property*/
	public String key = null;
	/** a caption for this attachment property */
	public String text = null;
	/** url for this attachment property */
	public String url = null;
	
	public AttachmentProperty() {
	}
	
	/**
	 * Class constructor
	 * @param key the key for the property
	 * @param text the related text for the property
	 * @param url the related url for the property
	 */
	public AttachmentProperty(String key, String text, String url) {
		this.key = key;
		this.text = text;
		this.url = url;
	}
	
	/**
	 * Gets the JSON form of this attachment property
	 * @return the json form of this prop object
	 * @throws JSONException if an error occurs when creating the JSON object
	 */
	public JSONObject getJsonObject() throws JSONException {
		// Keys written here are the same ones getAttachmentProperty reads back.
		return AttachmentProperty.getJsonObject(this);
	}
	
	/**
	 * Gets a JSON object representing the passed property object
	 * @param prop the property to serialize
	 * @return a json object representing the passed property
	 * @throws JSONException if an error occurs when creating the JSON object
	 */
	public static JSONObject getJsonObject(AttachmentProperty prop) throws JSONException {
		JSONObject obj = new JSONObject();
		// Null fields are left out, since JSONObject.put with a null value removes the key.
		obj.put("key", prop.key);
		obj.put("url", prop.url);
		obj.put("text", prop.text);
		return obj;
	}
	
	/**
	 * Returns the property objet contained in the passed json object
	 * @param obj the object to parse
	 * @return an attachment property parsed from the passed object
	 * @throws JSONException if an error occurs when reading the JSON object
	 */
	public static AttachmentProperty getAttachmentProperty(JSONObject obj) throws JSONException {
		AttachmentProperty u = null;
		// A null object gives null; absent or JSON-null keys leave the matching field null.
		if (obj == null) {
			return null;
		}
		
		u = new AttachmentProperty();
		
		if (!obj.isNull("key")) {
			u.key = obj.getString("key");
		}
		
		if (!obj.isNull("url")) {
			u.url = obj.getString("url");
		}
		
		if (!obj.isNull("text")) {
			u.text = obj.getString("text");
		}
		return u;
	}
}
