/*
 * Represents a user on one network, with a uid, an optional group id, picture URLs and a set of
 * flags; equality and updates go by network and username. Setting the uid or network reruns
 * checkIfMe, which looks for a matching account in the user profile held by SocialScopePreferences
 * and marks the user as me when one is found. Users convert to a flat JSONObject and back through
 * the static getJsonObject and getUser methods, whose keys match the field names. Several getters
 * turn null into an empty string.
 */
package com.calbevo.lib.vo.user;

import android.text.TextUtils;

import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.BaseRecord;
import com.calbevo.lib.vo.NetworkAccount;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUser extends BaseRecord implements Serializable, DisplayUserInterface{
	private static final long serialVersionUID = 4897015936221088164L;

	/**
	 * -1 means no network has been set.
	 */
	protected byte network = -1;
	protected String uid = null;
	private String group_id = null;
	protected String username;
	protected String displayName;
	protected String displayPicUrl;
	protected String bannerPicUrl;
	protected String ss_uid;
	private Theme theme;
	protected byte type;

	private boolean me = false;
	private boolean isNotify = false;
	private boolean invite = false;
	private boolean is_protected = false;
	private boolean verified = false;
	
	public UpdateUser() {
		super(200);
	}

	/**
	 * A null username becomes "" so that equals and updateValues can call username.equals.
	 * checkIfMe then runs with the given network and uid.
	 */
	public UpdateUser(byte network, String uid, String username) {
		super(200);
		this.network = network;
		this.uid = uid;
		this.username = username;
		if (this.username == null) {
			this.username = "";
		}
		checkIfMe ();
		
	}

	public String getUid() {
		return uid;
	}

	@Override
	public String toString() {
		return "Network:" + network + " user:" + username;
	}
	public boolean isMe()
	{
		return me;
	}
	public boolean isNotify()
	{
		return isNotify;
	}
	public void setIsNotify(boolean isNotify) {
		this.isNotify = isNotify;
	}
	public UpdateUser(byte net) {
		this(net, null, null);
	}
	public String getDisplayName() {
		// Falls back from displayName to username and then to "", so it never returns null,
		// whereas getName returns displayName unchanged.
		return (TextUtils.isEmpty(displayName) ? (TextUtils.isEmpty(username) ? "" : username) : displayName);
	}
	public void setDisplayName(String name) {
		this.displayName = name;
	}
	public void setType(byte type) {
		this.type = type;
	}
	public byte getType() {
		return type;
	}
	public String getSSUid() {
		return ss_uid;
	}
	public void setSSUid(String ss_uid) {
		this.ss_uid = ss_uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
		checkIfMe();
	}
	public byte getNetwork() {
		return network;
	}
	
	public void setNetwork(byte _net) {
		this.network = _net;
		checkIfMe();
	}
	

	public String getUsername() {
		return TextUtils.isEmpty(username) ? "" : username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}


	/**
	 * Copies the two picture URLs and the me flag first, and only then compares network and
	 * username. An update from another network or username throws IllegalArgumentException
	 * carrying the thread name, after those three fields have already been copied.
	 */
	public void updateValues(UpdateUser update) {
		this.displayPicUrl = update.displayPicUrl;
		this.me = update.me;
		this.bannerPicUrl = update.bannerPicUrl;
		if(this.network != update.network || !this.username.equals(update.username)) {
			throw new IllegalArgumentException(Thread.currentThread().getName() + " - Can not change username or network");
		}
	}
	/**
	 * An overload rather than an override of Object.equals, so calls through an Object reference
	 * and collections still use identity. It matches on network and on an exact, case-sensitive
	 * username.
	 */
	public boolean equals(UpdateUser compare) {
		return compare.network == this.network && compare.username.equals(this.username); 
	}

	public String getDisplayPicUrl() {
		return displayPicUrl == null ? "" : displayPicUrl;
	}
	public String getLargeDisplayPicUrl() {
		// A null URL gives "" without calling Utilities; otherwise the network and URL go to
		// Utilities.getLargerAvatarURL.
		return displayPicUrl == null ? "" : Utilities.getLargerAvatarURL(network, displayPicUrl);
	}
	public void setDisplayPicUrl(String picUrl) {
		this.displayPicUrl = picUrl;
	}

	public String getBannerPicUrl() {
		return bannerPicUrl == null ? "" : bannerPicUrl;
	}

	public void setBannerPicUrl(String bannerPicUrl) {
		this.bannerPicUrl = bannerPicUrl;
	}
	/**
	 * Any exception thrown by the lookup is swallowed and leaves me unchanged. A found account
	 * sets me to true and nothing here resets it, so changing uid or network after a match keeps
	 * me true.
	 */
	protected void checkIfMe () 
	{
		try
		{
			NetworkAccount act = SocialScopePreferences.getInstance().getUserProfile().getAccount(getNetwork(), getUid());
			if(act!=null)
				me = true;
		}	catch(Exception x) {}
	}
	public String getName() {
		return displayName;
	}
	public void setInvite(boolean invite) {
		this.invite = invite;
	}
	public boolean isProtected() {
		return is_protected;
	}
	public void setProtected(boolean is_protected) {
		this.is_protected = is_protected;
	}
	public boolean isVerified() {
		return verified;
	}
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	public boolean isInvite() {
		return invite;
	}
	public void setGroupId (String group_id)
	{
		this.group_id = group_id;
	}
	/**
	 * Uses the uid when the group id is null or empty; for example, uid "42" with no group id
	 * gives "42".
	 */
	public String getGroupId() {
		return TextUtils.isEmpty(group_id) ? uid : group_id;
	}
	
	public JSONObject getJsonObject ()
		throws JSONException
	{
		return getJsonObject(this);
	}
	/**
	 * Writes each field under its own name. org.json's put removes a key whose value is null, so
	 * unset strings are left out rather than written as JSON null, and getUser's isNull checks
	 * treat both cases alike.
	 */
	public static JSONObject getJsonObject (UpdateUser user)
			throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("ss_uid", user.ss_uid);
		obj.put("uid", user.uid);
		obj.put("group_id", user.group_id);
		obj.put("network", user.network);
		obj.put("displayPicUrl", user.displayPicUrl);
		obj.put("bannerPicUrl", user.bannerPicUrl);
		obj.put("username", user.username);
		obj.put("displayName", user.displayName);
		obj.put("type", user.type);
		obj.put("me", user.me);
		obj.put("isNotify", user.isNotify);
		obj.put("invite", user.invite);
		obj.put("is_protected", user.is_protected);
		obj.put("verified", user.verified);
		
		return obj;		
	}

	public static UpdateUser getUser (String content)
			throws JSONException
	{
		// Null or empty text returns null, and malformed text throws JSONException from the
		// JSONObject constructor.
		if(TextUtils.isEmpty(content))
			return null;
		JSONObject obj = new JSONObject(content);
		return getUser (obj);
	}
	public static UpdateUser getUser (JSONObject obj) throws JSONException
	{
		if(obj==null) return null;
		// The no-arg constructor leaves username null and network -1 and does not run checkIfMe;
		// only setUid and setNetwork below trigger it.
		UpdateUser u = new UpdateUser();
		if(!obj.isNull("ss_uid"))
			u.setSSUid(obj.getString("ss_uid"));
		if(!obj.isNull("uid"))
			u.setUid(obj.getString("uid"));
		// Runs after setUid, so checkIfMe sees the stored network only on this second call; the
		// first call saw -1.
		if(!obj.isNull("network"))
			u.setNetwork((byte)obj.getInt("network"));
		if(!obj.isNull("displayPicUrl"))
			u.setDisplayPicUrl(obj.getString("displayPicUrl"));
		if(!obj.isNull("bannerPicUrl"))
			u.setBannerPicUrl(obj.getString("bannerPicUrl"));
		if(!obj.isNull("username"))
			u.setUsername(obj.getString("username"));
		if(!obj.isNull("displayName"))
			u.setDisplayName(obj.getString("displayName"));
		if(!obj.isNull("type"))
			u.setType((byte)obj.getInt("type"));
		// Written straight to the field after any checkIfMe result, so a stored me value overrides
		// the account lookup.
		if(!obj.isNull("me"))
			u.me = obj.getBoolean("me");
		if(!obj.isNull("isNotify"))
			u.setIsNotify(obj.getBoolean("isNotify"));
		if(!obj.isNull("invite"))
			u.setInvite(obj.getBoolean("invite"));
		if(!obj.isNull("is_protected"))
			u.setProtected(obj.getBoolean("is_protected"));
		if(!obj.isNull("verified"))
			u.setVerified(obj.getBoolean("verified"));
		if(!obj.isNull("group_id"))
			u.setGroupId(obj.getString("group_id"));
		return u;		
	}
}
