/*
 * Describes a user's account on one social network: a byte network code, SocialScope and network
 * user ids, a display name, auth data, an optional photo and tab icon URLs. The icon methods
 * switch on the network code to choose drawable resources and fall back to a default for unknown
 * codes. getJsonObject and getNetworkAccount write and read the same JSON keys, so a saved account
 * can be restored. equals and hashCode use network and uid, compareTo orders by network_name, and
 * getNetworkType resolves the code through the SocialScopePreferences singleton.
 */
package com.calbevo.lib.vo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAccount implements Serializable, Comparable {
	
	public enum UserType{
		user, 
		page
	}

	private static final long serialVersionUID = -188731048956608218L;

	// -1 means no network
	private byte network = -1;
	
	//display name, note that network is not a part of this
	private String network_name = null;
	
	// this is the ID  of the user account in SocialScope network
	private String ss_uid = null;

	/**
	 * the network's user identifier of this account 
	 * it does not have to be the display name and case sensitive
	 */
	private String uid = null;
	
	/**
	 * user display name for the network account
	 */
	private String username = null;
	
	/**
	 * Kind of credential held in auth_token; it is copied and serialized but not interpreted here.
	 */
	private String auth_type = null;
	
	private String auth_token = null;
	
	/**
	 * Profile picture, if any; serialized as the nested "pic" object.
	 */
	private AttachmentExtension.PhotoInfo photo = null;
	
	public NetworkAccount(){
	}
	
	/**
	 * Only network, ids and username are stored here. Auth type, token and the remaining fields
	 * stay at their defaults until their setters run.
	 */
	public NetworkAccount( byte _network, String _ss_uid, String _uid, String _username, String auth_type ){
		network = _network;
		username = _username;
		uid = _uid;
		ss_uid = _ss_uid;
	}
	
	public NetworkAccount( byte _network, String _uid, String _username ){
		this( _network, null, _uid, _username, null );
	}
	

	/**
	 * auth_type is set again after construction because the constructor does not store it. photo
	 * is shared by reference rather than duplicated, so edits to that PhotoInfo show in both
	 * accounts.
	 */
	public NetworkAccount clone(){
		NetworkAccount copy = new NetworkAccount(network, ss_uid, uid, username, auth_type );
		copy.auth_type = auth_type;
		copy.auth_token = auth_token;
		copy.network_name = network_name;
		copy.photo = photo;
		copy.auth_required = auth_required;
		copy.account_tab_icon_url = account_tab_icon_url;
		copy.account_tab_handle_icon_url = account_tab_handle_icon_url;
		return copy;
	}


	/**
	 * Not stored: each call looks the byte code up in the SocialScopePreferences singleton, so the
	 * result follows whatever that registry holds.
	 */
	public NetworkType getNetworkType(){
		return SocialScopePreferences.getInstance().getNetwork( network );
	}
	
	public byte getNetwork() {
		return network;
	}

	public void setNetwork(byte network) {
		this.network = network;
	}
	
	public void setNetworkName( String name ){
		this.network_name = name;
	}
	
	public String getNetworkName( ){
		return network_name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setUserId( String _id ) {
		this.uid = _id;
	}

	public String getUserId() {
		return this.uid;
	}
	/**
	 * @param _id the ss_uid to set
	 */
	public void setSSUid(String _id) {
		this.ss_uid = _id;
	}

	/**
	 * @return the ss_uid
	 */
	public String getSSUid() {
		return ss_uid;
	}
	
	public void setAuthType( String type ){
		this.auth_type = type;
	}
	
	public String getAuthType(){
		return this.auth_type;
	}
	
	public void setAuthToken( String token ){
		this.auth_token = token;
	}
	
	public String getAuthToken(){
		return this.auth_token;
	}

	public void setPhoto( AttachmentExtension.PhotoInfo pic ){
		photo = pic;
	}
	
	public AttachmentExtension.PhotoInfo getPhoto(){
		return photo;
	}
	
	public String getPhotoUrl(){
		return (photo==null)? null : photo.url;
	}

	@Override
	public String toString(){
		return username;
	}

	/**
	 * Concatenates the code and uid as text: network 1 with uid "42" gives "142", and a null uid
	 * gives "1null".
	 */
	public String getStringIdentifier(){
		return (new StringBuilder()).append( network ).append( uid ).toString();
	}

	/**
	 * Codes without a case here, reddit included, fall through to the twitter selector.
	 */
	public Drawable getAccountTabIcon( Context context ){
		Drawable tabIcon = null;
		switch(network){
			case NetworkType.facebook:
				tabIcon = context.getResources().getDrawable(R.drawable.drawer_icons_facebook_selector);
				break;
			case NetworkType.twitter:
				tabIcon = context.getResources().getDrawable(R.drawable.drawer_icons_twitter_selector);
				break;
			case NetworkType.foursq:
				tabIcon = context.getResources().getDrawable(R.drawable.drawer_icons_foursquare_selector);
				break;
			case NetworkType.instagram:
				tabIcon = context.getResources().getDrawable(R.drawable.drawer_icons_instagram_selector);
				break;
			case NetworkType.tumblr:
				tabIcon = context.getResources().getDrawable(R.drawable.drawer_icons_tumblr_selector);
				break;
			default:
				tabIcon = context.getResources().getDrawable(R.drawable.drawer_icons_twitter_selector);
				break;
		}
		return tabIcon;
	}

	public 	int getNavigationIconResource(){
		return getNavigationIconResource(network);
	}

	/**
	 * Static so that callers holding only a network id, such as stream options, can use the same
	 * mapping. Every branch assigns a resource id: unknown codes get the activity icon, and reddit
	 * uses its home-screen icon.
	 */
	public static 	int getNavigationIconResource(int net){
		int icon = 0;
		switch(net){
			case NetworkType.facebook:
				icon = R.drawable.ic_actionbar_filter_active_facebook;
				break;
			case NetworkType.twitter:
				icon = R.drawable.ic_actionbar_filter_active_twitter;
				break;
			case NetworkType.foursq:
				icon = R.drawable.ic_actionbar_filter_active_foursquare;
				break;
			case NetworkType.instagram:
				icon = R.drawable.ic_actionbar_filter_active_instagram;
				break;
			case NetworkType.tumblr:
				icon = R.drawable.ic_actionbar_filter_active_tumblr;
				break;
			case NetworkType.reddit:
				icon = R.drawable.ic_home_screen_reddit;
				break;
			default:
				icon = R.drawable.ic_actionbar_activity;
				break;
		}
		return icon;
	}

	/**
	 * Same mapping shape as the navigation icons but with home-screen drawables; unknown codes get
	 * the home-screen activity icon.
	 */
	public int getHomeScreenIcon(){
		int icon = 0;
		switch(network){
			case NetworkType.facebook:
				icon = R.drawable.ic_home_screen_facebook;
				break;
			case NetworkType.twitter:
				icon = R.drawable.ic_home_screen_twitter;
				break;
			case NetworkType.foursq:
				icon = R.drawable.ic_home_screen_foursquare;
				break;
			case NetworkType.instagram:
				icon = R.drawable.ic_home_screen_instagram;
				break;
			case NetworkType.tumblr:
				icon = R.drawable.ic_home_screen_tumblr;
				break;
			case NetworkType.reddit:
				icon = R.drawable.ic_home_screen_reddit;
				break;
			default:
				icon = R.drawable.ic_home_screen_activity;
				break;
		}
		return icon;
	}

	public Drawable getNavigationIcon( final Context context ){
		Drawable icon  = null;

		int icon_r = getNavigationIconResource();
		// Only a positive resource id is loaded; otherwise the method returns null without asking
		// Resources for the drawable.
		if (icon_r > 0){
			icon = context.getResources().getDrawable(icon_r);
		}

		return icon;
	}

	/**
	 *  url to the resource for representing this network in tab view
	 */
	private String account_tab_icon_url;
	
	/**
	 * url to the resource for representing the handle of user account for this network in tab view
	 */
	private String account_tab_handle_icon_url;
	
	public void setAccountTabIconUrl( final String url ){
		account_tab_icon_url = url;
	}
	
	public void setAccountTabHandleIcontUrl( final String url ){
		account_tab_handle_icon_url = url;
	}

	/**
	 * true if the authentication has problem
	 */
	boolean auth_required = false;
	
	public void setAuthRequired( final boolean auth ){
		auth_required = auth;
	}

	public boolean isAuthRequired(){
		return auth_required;
	}
	
	public static String TAB_ICON_TWITTER = "http://assets.example/resources/android/tab_icon_twitter1.png";
	public static String TAB_ICON_TWITTER2 = "http://assets.example/resources/android/tab_icon_twitter2.png";
	public static String TAB_ICON_FACEBOOK = "http://assets.example/resources/android/tab_icon_facebook.png";
	public static String TAB_ICON_SOCIALSCOPE = "http://assets.example/resources/android/tab_icon_socialscope.png";
	public static String TAB_ICON_FOURSQUARE = "http://assets.example/resources/android/tab_icon_foursquare.png";
	public static String TAB_ICON_TUMBLR = "http://assets.example/resources/android/tab_icon_tumblr.png";
	public static String TAB_ICON_FLICKR = "http://assets.example/resources/android/tab_icon_flickr.png";
	public static String TAB_ICON_INSTAGRAM = "http://assets.example/resources/android/tab_icon_instagram.png";
	
	public static String TAB_HANDLE_ICON_TWITTER = "http://assets.example/resources/android/tab_handle_icon_twitter1.png";
	public static String TAB_HANDLE_ICON_TWITTER2 = "http://assets.example/resources/android/tab_handle_icon_twitter2.png";
	public static String TAB_HANDLE_ICON_FACEBOOK = "http://assets.example/resources/android/tab_handle_icon_facebook.png";
	public static String TAB_HANDLE_ICON_SOCIALSCOPE = "http://assets.example/resources/android/tab_handle_icon_socialscope.png";
	public static String TAB_HANDLE_ICON_FOURSQUARE = "http://assets.example/resources/android/tab_handle_icon_foursquare.png";
	public static String TAB_HANDLE_ICON_TUMBLR = "http://assets.example/resources/android/tab_handle_icon_tumblr.png";
	public static String TAB_HANDLE_ICON_FLICKR = "http://assets.example/resources/android/tab_handle_icon_flickr.png";
	public static String TAB_HANDLE_ICON_INSTAGRAM = "http://assets.example/resources/android/tab_handle_icon_instagram.png";
	
	
	public JSONObject getJsonObject() throws JSONException{
		return getJsonObject( this );
	}

	/**
	 * act must not be null. network is written as an int. Null string fields are passed to put,
	 * which removes the key, so the reader's isNull checks leave those fields null. The photo is
	 * written under "pic" as a nested object only when present.
	 */
	public static JSONObject getJsonObject( NetworkAccount act ) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("network", act.network );
		obj.put("network_name", act.network_name );
		obj.put("ss_uid", act.ss_uid );
		obj.put("uid", act.uid );
		obj.put("username", act.username );
		obj.put("auth_type", act.auth_type );
		obj.put("auth_token", act.auth_token );
		obj.put("account_tab_icon_url", act.account_tab_icon_url );
		obj.put("account_tab_handle_icon_url", act.account_tab_handle_icon_url );
		obj.put("auth_required", act.auth_required );
		if ( act.photo != null ){
			obj.put("pic", act.photo.getJsonObject() );
		}

		return obj;
	}
	
	/**
	 * Null input gives null. Each absent or JSON-null key leaves its field at the default (network
	 * -1, auth_required false). network is narrowed to a byte, so a stored 300 would be read back
	 * as 44.
	 */
	public static NetworkAccount getNetworkAccount( final JSONObject obj ) throws JSONException {
		NetworkAccount act = null;
		
		if ( obj == null ){
			act = null;
		}else{
			act = new NetworkAccount();
			if (!obj.isNull("network")){
				act.setNetwork( (byte)obj.getInt( "network" ) );
			}
			if (!obj.isNull("network_name")){
				act.setNetworkName( obj.getString( "network_name" ) ) ;
			}
			if (!obj.isNull("ss_uid")){
				act.setSSUid( obj.getString( "ss_uid" ) );
			}
			if (!obj.isNull("uid")){
				act.setUserId( obj.getString( "uid" ) );
			}
			if (!obj.isNull("username")){
				act.setUsername( obj.getString( "username" ) );
			}
			if (!obj.isNull("auth_type")){
				act.setAuthType( obj.getString( "auth_type" ) );
			}
			if (!obj.isNull("auth_token")){
				act.setAuthToken( obj.getString( "auth_token" ) );
			}
			if (!obj.isNull("account_tab_icon_url")){
				act.setAccountTabIconUrl(obj.getString( "account_tab_icon_url" ));
			}
			if (!obj.isNull("account_tab_handle_icon_url")){
				act.setAccountTabHandleIcontUrl(obj.getString( "account_tab_handle_icon_url" ));
			}
			if (!obj.isNull("auth_required")){
				act.setAuthRequired(obj.getBoolean( "auth_required" ));
			}
			if (!obj.isNull("pic")){
				act.setPhoto(AttachmentExtension.PhotoInfo.getPhotoInfo( obj.getJSONObject( "pic" ) ));
			}
			
		}
		
		return act;
	};

	
	/**
	 * Only dataType 1, 2 or 4 can be supported; any other value gives false. Twitter and tumblr
	 * accept 1 and 2. Facebook and instagram accept all three. Foursquare accepts 1 and 2, and 4
	 * only when _uid matches this account's uid (uid "7" with _uid "7" gives true, "8" gives
	 * false). Network codes without a case, such as reddit or -1, give false.
	 */
	public boolean isDataSupported( int dataType, String _uid ){
		boolean supported = false;
		if ( dataType == 4 || dataType == 1  || dataType == 2 ){
			switch( network ){
				case NetworkType.twitter: // twitter
				case NetworkType.tumblr: // tumblr
					if ( dataType != 4 ){
						supported = true;
					}
					break;
				case NetworkType.facebook: // facebook
				case NetworkType.instagram: // instagram
					supported = true;
					break;
				case NetworkType.foursq: // foursquare
					if ( dataType == 4 ){
						if ( this.uid != null && this.uid.equals(_uid) ){
							supported = true;
						}
					}else{
						supported = true;
					}
					break;
			}
		}
		return supported;
	}



	@Override
	public boolean equals( Object obj ) {
		boolean isEqual = false;
		// do a lazy comparison here
		if ( obj instanceof NetworkAccount ){
			// Only network and uid are compared; two accounts without a uid count as the same.
			isEqual = (this.network == ((NetworkAccount)obj).getNetwork()) && TextUtils.equals(this.uid, ((NetworkAccount)obj).getUserId() );
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals and hashes a null uid to 0, so equal accounts hash alike:
		// network 1 with no uid gives 31.
		return 31 * network + ( uid == null ? 0 : uid.hashCode() );
	}

	@Override
	public int compareTo(Object anotherNetwork) throws ClassCastException {
		  if (!(anotherNetwork instanceof NetworkAccount)){
			  throw new ClassCastException("A NetworkAccount object expected.");
		  }
		  // Orders by network_name only, so two accounts with the same network_name compare as 0
		  // even when their uids differ. A non-NetworkAccount argument throws ClassCastException.
		  return this.network_name.compareTo(((NetworkAccount) anotherNetwork).network_name);
	}

}
