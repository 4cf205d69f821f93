package com.calbevo.lib.vo.user;

import android.text.TextUtils;

import com.calbevo.lib.vo.item.Attachment;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InReplyTo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	protected String mid = null;
	protected String text = null;
	/**
	 * A value of -1 means no creation time was set.
	 */
	protected long created = -1;
	protected UpdateUser user = null;
	protected Attachment attach = null;
	
	/**
	 * Copies only mid and user, sharing the same UpdateUser. Text, created and attachment keep
	 * their defaults in the copy.
	 */
	public InReplyTo clone(){
		InReplyTo b = new InReplyTo();
		b.mid = this.mid;
		b.user = this.user;
		return b;
	}
	
	public UpdateUser getUser() {
		return user;
	}

	public void setUser(UpdateUser user) {
		this.user = user;
	}

	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	
	public String getText(){
		return text;
	}
	
	public void setText(String txt){
		this.text = txt;
	}
	
	public void setCreated(long ts){
		this.created = ts;
	}
	
	/**
	 * Boxed from the primitive field, so this is never null; -1 means unset.
	 */
	public Long getCreated(){
		return this.created;
	}
	
	/**
	 * Set the attachment for the given IRT
	 * @param att
	 */
	public void setAttachment(Attachment att){
		this.attach = att;
	}
	
	/**
	 * Get the attachment for the given IRT object
	 */
	public Attachment getAttachment(){
		return this.attach;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof InReplyTo && (((InReplyTo)obj).getMid() == null ? this.mid == null : ((InReplyTo)obj).getMid().equals(this.mid)) && (((InReplyTo)obj).getUser() == null ? this.user == null : ((InReplyTo)obj).getUser().equals(this.user));
	}
	
	/**
	 * Returns json object for this InReplyTo object
	 * @throws JSONException 
	 */
	public JSONObject getJsonObject() throws JSONException{
		return getJsonObject(this);
	}
	
	/**
	 * Return the json object representation
	 * @param inReplyTo
	 * @throws JSONException 
	 */
	public static JSONObject getJsonObject(InReplyTo inReplyTo) throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put("mid", inReplyTo.mid);
		obj.put("text", inReplyTo.text);
		obj.put("created", inReplyTo.created);
		if(inReplyTo.user != null){
			obj.put("user", inReplyTo.user.getJsonObject());
		}
		if(inReplyTo.attach != null){
			obj.put("attach", inReplyTo.attach.getJsonObject());
		}
		
		return obj;
	}
	
	/**
	 * Returns a inreplyto object for the given string content
	 * @param content
	 * @throws JSONException
	 */
	public static InReplyTo getInReplyTo(String content) throws JSONException{
		// Returns null for null or empty content. Malformed JSON throws JSONException.
		return TextUtils.isEmpty(content) ? null : getInReplyTo(new JSONObject(content));
	}
	
	/**
	 * Returns a InReplyTo object for the given json object
	 * @param obj
	 * @throws JSONException 
	 */
	public static InReplyTo getInReplyTo(JSONObject obj) throws JSONException{
		if(obj == null) return null;
		InReplyTo u = new InReplyTo();
		
		if(!obj.isNull("mid")){
			u.mid = obj.getString("mid");
		}
		if(!obj.isNull("text")){
			u.text = obj.getString("text");
		}
		// A missing or null "created" keeps the -1 default.
		if(!obj.isNull("created")){
			u.created = obj.getLong("created");
		}
		
		if(!obj.isNull("user")){
			u.user = UpdateUser.getUser(obj.getJSONObject("user"));
		}
		
		if(!obj.isNull("attach")){
			u.attach = Attachment.getAttachment(obj.getJSONObject("attach"));
		}
		
		return u;
	}
}
