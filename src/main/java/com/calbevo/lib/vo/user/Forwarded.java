/*
 * Records a forwarded message's id, a count and a user, with conversion to and from JSON.
 * getJsonObject nests the user's own JSON object under user, and getForwarded rebuilds it through
 * UpdateUser.getUser, so both must agree on the keys mid, count and user.
 */
package com.calbevo.lib.vo.user;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Forwarded implements Serializable{
	
	private static final long serialVersionUID = 1L;
	protected String mid = null;
	protected int count = 0;
	protected UpdateUser user = null;
	
	/**
	 * Shallow copy: the clone shares the same UpdateUser object as this one.
	 */
	public Forwarded clone(){
		Forwarded b = new Forwarded();
		b.mid = this.mid;
		b.user = this.user;
		b.count = this.count;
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
	public int getCount() {
		return count;
	}
	public void setCount(int cnt) {
		this.count = cnt;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when mid, user and count all match; same() counts two nulls as equal and otherwise
		// uses equals.
		return obj instanceof Forwarded && (same(((Forwarded)obj).getMid(), this.mid)) && (same(((Forwarded)obj).getUser(), this.user)) && (((Forwarded)obj).getCount() == this.count);
	}
	
	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
	
	


	/**
	 * Returns json object for this Forwarded object
	 * @throws JSONException 
	 */
	public JSONObject getJsonObject() throws JSONException{
		return getJsonObject(this);
	}
	
	/**
	 * Return the json object representation
	 * @param fwd
	 * @throws JSONException 
	 */
	public static JSONObject getJsonObject(Forwarded fwd) throws JSONException{
		// fwd must be non-null; put drops a null mid, so the key is absent and getForwarded leaves
		// mid null.
		JSONObject obj = new JSONObject();
		obj.put("mid", fwd.mid);
		obj.put("count", fwd.count);
		
		if(fwd.user != null){
			obj.put("user", fwd.user.getJsonObject());
		}
		
		return obj;
	}
	
	/**
	 * Returns a forwarded object for the given json object
	 * @param obj
	 * @throws JSONException 
	 */
	public static Forwarded getForwarded(JSONObject obj) throws JSONException{
		// Missing or null keys keep the defaults, so an empty object gives mid null, count 0 and
		// no user.
		if(obj == null) return null;
		Forwarded fwd = new Forwarded();
		
		if(!obj.isNull("mid")){
			fwd.mid = obj.getString("mid");
		}
		if(!obj.isNull("count")){
			fwd.count = obj.getInt("count");
		}
		if(!obj.isNull("user")){
			fwd.user = UpdateUser.getUser(obj.getJSONObject("user"));
		}
		
		return fwd;
	}
}
