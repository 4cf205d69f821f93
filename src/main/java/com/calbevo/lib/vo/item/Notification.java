package com.calbevo.lib.vo.item;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a notification object holding the url to fetch,
 * an identifier, a pagination cursor and the type of notification
 */
public class Notification implements Serializable {
	private static final long serialVersionUID = 5828081450693589893L;
	
	/** represents the url to be fetched to retrieve new notifications */
	protected String url;
	/** the identifier linked to this notification */
	protected String id;
	/** a cursor used for pagination purposes */
	protected String cursor;
	/** represents the type of notifications */
	protected NotifyType type;
	
	public Notification() {
	}
	
	public Notification(String _url) {
		this.url = _url;
	}
	
	public Notification(String _url, String id, NotifyType _type) {
		this(_url, id, null, _type);
	}
	
	/**
	 * The cursor is only set through this constructor or setCursor.
	 */
	public Notification(String _url, String id, String cursor, NotifyType _type) {
		this.url = _url;
		this.id = id;
		this.type = _type;
		this.cursor = cursor;
	}
	
	@Override
	public Notification clone() {
		Notification b = new Notification(url, id, cursor, type);
		return b;
	}
	
	/**
	 * Returns the url of this notifcation object
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Sets the url of this notification object
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Gets the identifier linked to this notify object
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Sets the identifier linked to this notify object
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Returns the type of this notification object
	 * @return the notifiy type
	 */
	public NotifyType getType() {
		return type;
	}
	
	/**
	 * Returns the cursor associated with this notification object
	 * @return the related cursor
	 */
	public String getCursor() {
		return cursor;
	}
	
	/**
	 * Sets the cursor linked to this notification object
	 * @param cursor the cursor to set
	 */
	public void setCursor(String cursor) {
		this.cursor = cursor;
	}
	/**
	 * Sets the notify type associated with this object
	 * @param type the type to set
	 */
	public void setType(NotifyType type) {
		this.type = type;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two notifications are equal when their urls match; id, cursor and type are not compared.
		return (obj instanceof Notification) ? TextUtils.equals(((Notification) obj).getUrl(), url) : false;
	}
	
	/**
	 * Gets the JSON form of this notification
	 * @return the JSON form of this notification
	 * @throws JSONException if an error occurs when creating the JSON object
	 */
	public JSONObject getJsonObject() throws JSONException {
		return Notification.getJsonObject(this);
	}
	
	/**
	 * Gets the JSON form of the passed {@link Notification} object
	 * @param notif the notification to convert to json
	 * @return a JSON object representing the passed notification
	 * @throws JSONException if an error occurs when creating the JSON object
	 */
	public static JSONObject getJsonObject(Notification notif) throws JSONException {
		JSONObject obj = new JSONObject();
		// Null id, url or cursor are left out, since JSONObject.put with a null value removes the
		// key. A null type is skipped explicitly.
		obj.put("id", notif.id);
		obj.put("url", notif.url);
		obj.put("cursor", notif.cursor);
		if (notif.type != null) {
			// Stored by name so fromName can map it back.
			obj.put("type", notif.type.toString());
		}
		return obj;
	}
	
	/**
	 * Returns the notification contained in the passed string
	 * @param content a string containing information on a notification
	 * @return the notification contained in the passed string
	 * @throws JSONException
	 */
	public static Notification getNotification(String content) throws JSONException
	{
		// Null or empty content gives null; malformed text throws JSONException.
		return (TextUtils.isEmpty(content)) ? null : getNotification(new JSONObject(content));
	}
	
	/**
	 * Fields that are absent or JSON null stay null. An unrecognised type string becomes unknown
	 * rather than failing.
	 */
	public static Notification getNotification(JSONObject obj) throws JSONException {
		Notification u = null;
		if (obj == null) {
			return null;
		}
		u = new Notification();
		if (!obj.isNull("id")) {
			u.id = obj.getString("id");
		}
		if (!obj.isNull("url")) {
			u.url = obj.getString("url");
		}
		if (!obj.isNull("cursor")) {
			u.cursor = obj.getString("cursor");
		}
		if (!obj.isNull("type")) {
			u.type = NotifyType.fromName(obj.getString("type"));
		}
		return u;
	}
	
	/**
	 * This enum lists the types of notification
	 */
	public enum NotifyType {
		/** a photo or album */
		photo,
		/** a post on the wall */
		wall_post,
		/** a post exists */
		posts,
		/** a profile update */
		profile,
		/** unknown or un-handeled type */
		unknown;
		
		/**
		 * Returns the corresponding type linked to the passed string
		 * @param name a string representing the requested type
		 * @return the corresponding type 
		 */
		public static NotifyType fromName(String name)
		{
			// Matching ignores case. Null or unmatched names give unknown, so this never returns
			// null.
			if (name != null)
			{
				if (name.equalsIgnoreCase(photo.toString())) return photo;
				if (name.equalsIgnoreCase(wall_post.toString())) return wall_post;
				if (name.equalsIgnoreCase(posts.toString())) return posts;
				if (name.equalsIgnoreCase(profile.toString())) return profile;
			}
			return unknown;
		};
	}
}
