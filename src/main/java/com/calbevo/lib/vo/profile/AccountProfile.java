/*
 * Holds one user's identity on a network, two keyed property tables (strings and integers) and a
 * list of disabled option names. It converts the profile to and from JSON and writes a one-element
 * XML form. getJsonObject turns each table into a nested JSON string, and getAccountProfile parses
 * those strings back through the setJsonFor methods, so both sides must agree on the keys net,
 * uid, nid, uname, lpoke, intprops, strprops and disopt. equals looks only at the network name and
 * user id, not at the tables or options.
 */
package com.calbevo.lib.vo.profile;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.interfaces.XmlGenerator;
import com.calbevo.lib.vo.NetworkAccount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class AccountProfile implements XmlGenerator, Serializable{
	
	private static final long serialVersionUID = 3462523420727979508L;
	private final static String key_user = "user";
	private final static String key_id = "id";
	public enum property_keys {friend,reply,direct,checkins,photo_upload,display_name,fb_page_post,stream,notify,inbox,photos,activity,dboard}; 
	
	protected String user_id = null;
	/**
	 * -1 marks a network id that was never set, as after the no-argument constructor or parsing
	 * JSON without nid.
	 */
	protected byte network_id = -1;
	protected String network = null;
	protected String username = null;
	
	public String temp_key = null;
	
	private long lastPokeTime = 0;
	
	/**
	 * Both tables are Hashtables, which reject null keys and values; the add methods check for
	 * nulls first so callers get null back instead of an exception.
	 */
	private Hashtable<String,Integer> int_props = null;
	private Hashtable<String,String> str_props = null;
	private List<String> diabled_options = new ArrayList<String>();
	
	
	public AccountProfile(){
		int_props = new Hashtable<String, Integer>();
		str_props = new Hashtable<String, String>();
	}
	
	public AccountProfile(NetworkAccount act, NetworkType netType){
		this();
		this.user_id = act.getUserId();
		this.network = netType.getName();
		this.network_id = netType.getId();
		this.username = act.getUsername();
	}
	
	
	
	/**
	 * Hashes only user_id, which equals also requires to match, so equal profiles always hash
	 * alike; the same user id on two networks shares a hash but is unequal.
	 */
	@Override
	public int hashCode() {
		return 217 + (user_id != null ? user_id.hashCode() : 0);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
        if (!(obj instanceof AccountProfile)) return false;
        // Both network name and user id must match, and TextUtils.equals counts two nulls as
        // equal; network "x" with uid "5" equals any other "x"/"5" whatever its username or
        // properties.
        return (!TextUtils.equals(network, ((AccountProfile) obj).network) ? false : TextUtils.equals(user_id, ((AccountProfile) obj).user_id));
	}
	
	public long getLastPokeTime() {
		return lastPokeTime;
	}
	
	public void setLastPokeTime(long lastPokeTime) {
		this.lastPokeTime = lastPokeTime;
	}
	
	public void setNetworkId(byte id){
		this.network_id = id;
	}
	
	public byte getNetworkId(){
		return this.network_id;
	}
	
	public void setNetwork(String name){
		this.network = name;
	}
	
	public String getNetwork(){
		return this.network;
	}
	
	public String getUserId(){
		return this.user_id;
	}
	
	public void setUserId(String _uid){
		this.user_id = _uid;
	}
	
	public String getUsername(){
		return this.username;
	}
	
	public void setUsername(String _user){
		this.username = _user;
	}
	
	/**
	 * No duplicate check, so adding "a" twice stores it twice, and one removeDisabledOption("a")
	 * leaves one copy.
	 */
	public void addDisabledOption(String option){
    	diabled_options.add(option);
    }
	
	/**
	 * Returns false only for a null or empty option; otherwise it removes the first matching
	 * entry, if any, and returns true whether or not one was present.
	 */
	public boolean removeDisabledOption(String option){
		if(option == null || TextUtils.isEmpty(option)) return false;
    	if(diabled_options.contains(option)){
    		diabled_options.remove(option);
    	}
    	return true;
    }
	
	/**
	 * Returns the live list, so a caller's changes alter this profile.
	 */
	public List<String> getDisabledOption(){
    	return diabled_options;
    }
	
    /**
     * Returns the previous value for the key, which is also null for a new key, so a caller cannot
     * tell rejected input from a first insert.
     */
    public String addProperty(String key, String value){
    	if(key==null || TextUtils.isEmpty(key) || value == null){
    		return null;
    	}
    	return str_props.put(key, value);
    }
    public String getString(String key){
    	if(key==null || TextUtils.isEmpty(key)){
    		return null;
    	}
    	return str_props.get(key);
    }
    public String removeString(String key){
    	if(key==null || TextUtils.isEmpty(key)){
    		return null;
    	}
    	return str_props.remove(key);
    }
    
    
    public Integer addProperty(String key, Integer value){
    	if(key==null || TextUtils.isEmpty(key) || value == null){
    		return null;
    	}
    	return int_props.put(key, value);
    }
    public Integer getInteger(String key){
    	if(key==null || TextUtils.isEmpty(key)){
    		return null;
    	}
    	return int_props.get(key);
    }
    public Integer removeInteger(String key){
    	if(key==null || TextUtils.isEmpty(key)){
    		return null;
    	}
    	return int_props.remove(key);
    }
    
    
    /**
     * <user id="user_id"/>
     */
	public void writeXML(XmlSerializer serializer) {
		// A null serializer fails at once; any exception from the serializer is rethrown inside a
		// RuntimeException.
		if (serializer == null) {
			throw new NullPointerException("Null XmlSerializer object");
		}
		try {
			
			serializer.startTag("", key_user);
			serializer.attribute(null, key_id, getUserId());
			serializer.endTag("", key_user);
		} 
		catch (Exception ie) {
			throw new RuntimeException(ie);
		}
	}
    
    
    /**
     * An empty table gives null, not "{}"; getJsonObject then puts null, which org.json treats as
     * removing the key, so strprops is absent from its output.
     */
    public String getJsonForStringProperties() throws JSONException{
    	if(str_props == null || str_props.isEmpty()) return null;
    	JSONObject obj = new JSONObject();
    	String key = null;
    	for(Enumeration<String> e = str_props.keys(); e.hasMoreElements();){
    		key = e.nextElement();
    		obj.put(key, str_props.get(key));
    	}
    	return obj.toString();
    }
    /**
     * Merges into the existing table instead of replacing it; malformed JSON is only printed and
     * leaves the table as it was.
     */
    public void setJsonForStringProperties(String json){
    	if(!TextUtils.isEmpty(json)){
    		try {
				final JSONObject obj = new JSONObject(json);
				final Iterator<String> itr = obj.keys();
				while (itr.hasNext()){
					final String key = itr.next();
					str_props.put(key, obj.getString(key));
				}
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    
    public String getJsonForIntegerProperties() throws JSONException{
    	if(int_props == null || int_props.isEmpty()) return null;
    	JSONObject obj = new JSONObject();
    	String key = null;
    	for(Enumeration<String> e = int_props.keys(); e.hasMoreElements();){
    		key = e.nextElement();
    		obj.put(key, int_props.get(key));
    	}
    	return obj.toString();
    }
    /**
     * Values go through getInt, so a numeric string such as "3" is stored as 3; if a value cannot
     * be read as an int, the error is printed, pairs copied before it stay, and later ones are
     * skipped.
     */
    public void setJsonForIntegerProperties(String json){
    	if(!TextUtils.isEmpty(json)){
    		try {
				final JSONObject obj = new JSONObject(json);
				final Iterator<String> itr = obj.keys();
				while (itr.hasNext()){
					final String key = itr.next();
					int_props.put(key, obj.getInt(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Produces an array string such as ["a","b"], or null when empty, so disopt is left out of
     * getJsonObject's output.
     */
    public String getJsonForDisableOptions() throws JSONException{
    	if(diabled_options == null || diabled_options.isEmpty()) return null;
    	JSONArray list = new JSONArray();
    	for(String op : diabled_options){
    		list.put(op);
    	}
    	return list.toString();
    }
    
    /**
     * Unlike the two table setters, this one lets JSONException propagate; JSON null entries are
     * skipped and the rest are appended to the current list.
     */
    public void setJsonForDisableOptions(String json) throws JSONException{
    	if(!TextUtils.isEmpty(json)){
    		JSONArray	 list = new JSONArray(json);
    		if(list != null){
    			for(int i=0; i< list.length(); i++){
    				if(!list.isNull(i)){
    					addDisabledOption(list.getString(i)); 
    				}
    			}
    		}
    	}
    }
	
    /**
	 * Returns a JSONObject for this object
	 * @throws JSONException 
	 */
	public JSONObject getJsonObject() throws JSONException{
		return getJsonObject(this);
	}
	
	/**
	 * Returns a JSONObject reperesentation of the given profile
	 * @param profile the account profile
	 * @throws JSONException 
	 */
	public static JSONObject getJsonObject(AccountProfile profile) throws JSONException{
		if(profile == null) return null;
		JSONObject obj = new JSONObject();
		obj.put("net", profile.network);
		obj.put("uid", profile.user_id);
		// The byte is widened to int here and narrowed back by the cast in getAccountProfile, so
		// values from -128 to 127, including the unset -1, come back unchanged.
		obj.put("nid", profile.network_id);
		obj.put("uname", profile.username);
		obj.put("lpoke", profile.lastPokeTime);
		
		if(profile.int_props != null){
			obj.put("intprops", profile.getJsonForIntegerProperties());
		}
		if(profile.str_props != null){
			obj.put("strprops", profile.getJsonForStringProperties());
		}
		if(profile.diabled_options != null){
			obj.put("disopt", profile.getJsonForDisableOptions());
		}
		return obj;
	}
	
	/**
	 * Returns a AccountProfile object representedby the given JSONobject
	 * @param obj
	 * @throws JSONException 
	 */
	public static AccountProfile getAccountProfile(JSONObject obj) throws JSONException{
		// Each key is read only when present and non-null, so a missing field keeps the default
		// from the no-argument constructor; for example, an absent nid leaves the network id at
		// -1.
		if(obj == null) return null;
		AccountProfile p = new AccountProfile();
		if(!obj.isNull("net")){
			p.setNetwork(obj.getString("net"));
		}
		if(!obj.isNull("uid")){
			p.setUserId(obj.getString("uid"));
		}
		if(!obj.isNull("nid")){
			p.setNetworkId((byte)obj.getInt("nid"));
		}
		if(!obj.isNull("uname")){
			p.setUsername(obj.getString("uname"));
		}
		if(!obj.isNull("lpoke")){
			p.setLastPokeTime(obj.getLong("lpoke"));
		}
		if(!obj.isNull("intprops")){
			p.setJsonForIntegerProperties(obj.getString("intprops"));
		}
		if(!obj.isNull("strprops")){
			p.setJsonForStringProperties(obj.getString("strprops"));
		}
		if(!obj.isNull("disopt")){
			p.setJsonForDisableOptions(obj.getString("disopt"));
		}
		
		return p;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("{Network: " + getNetwork() + ","+ "user: " + getUserId());
		return sb.toString();
	}
	
	/**
	 * Copies this profile; the property tables are cloned, disabled options are not copied
	 */
	@Override
	public AccountProfile clone() {
		// Strings are shared by reference; Hashtable.clone builds a new table holding the same key
		// and value objects, so later puts on one copy do not show in the other.
		AccountProfile f = new AccountProfile();
		f.network = this.network;
		f.user_id = this.user_id;
		f.network_id = this.network_id;
		f.username = this.username;
		f.lastPokeTime = this.lastPokeTime;
		
		if(int_props != null) f.int_props = (Hashtable<String,Integer>)this.int_props.clone();
		if(str_props != null) f.str_props = (Hashtable<String,String>)this.str_props.clone();
		
		return f;
	}
}
