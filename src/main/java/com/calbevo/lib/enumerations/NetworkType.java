/*
 * Describes one social network as a serializable value object: its numeric id (one of the byte
 * constants), display text, auth type, account limit, and lists of supported stream names,
 * capabilities and stream objects. Instances are filled through the add and set methods, or from
 * JSON through getNetworkType and setNetworkType. getJsonObject writes them back under the same
 * short keys, so the reader and the writer must change together. Feature checks in
 * supportTabFeedType combine the per-instance lists with three static id lists built once in the
 * static block. Icons are picked by id, with a generic activity drawable as the fallback, and
 * sorting compares names.
 */
package com.calbevo.lib.enumerations;

import android.text.TextUtils;

import com.calbevo.lib.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkType implements Serializable, Comparable {
	private static final long serialVersionUID = -1318228500805256225L;
	
	/**
	 * These values are what id holds; the icon switches match on them, and JSON stores them under
	 * "id".
	 */
	public final static byte twitter = 0;
	public final static byte facebook = 1;
	public final static byte flickr = 2;
	public final static byte socialscope = 3;
	public final static byte foursq = 4;
	public final static byte linkedin = 5;
	public final static byte tumblr = 6;
	public final static byte instagram = 7;
	public final static byte appia = 8;
	public final static byte reddit = 9;
	
	/**
	 * Starts as 0, the twitter value, until setId or parsed JSON replaces it.
	 */
	private byte id = twitter;
	private String name;
	private String description;
	private String icon;
	/**
	 * Both stay -1 until set, and are then written to JSON as -1.
	 */
	private int auth_type = -1;
	private int number_accounts_supported = -1;
	
	private List<String> supportedStream = null;
	private List<String> supportedNotificationStream = null;
	private List<String> supportedPrivateStream = null;
	private List<String> supportedSearchStream = null;
	private List<String> supportedType = null;
	private List<String> capabilities = null;
		
	private List<NetworkStream> supportedNetworkStreams = null;
	
	/**
	 * Lists of ids widened to int; the static block fills them before any instance can query them.
	 */
	private static List<Integer> SUPPORT_LOCATION = new ArrayList<Integer>();
	private static List<Integer> SUPPORT_VIDEOS;
	private static List<Integer> SUPPORT_APPS;
	
    /**
     *  capabilities.
     */
    public static final String SUPPORTS_USERNAMES = "supportsUsernames";
    public static final String SUPPORTS_UPDATING_STATUS = "supportsUpdatingStatus";
    public static final String SUPPORTS_LISTS = "supportsLists";
    public static final String SUPPORTS_MESSAGE_DELETE = "supportsDeletingMessages";
    public static final String SUPPORTS_SENDING_PUBLIC_MESSAGE = "supportsSendingPublicMessages";
    public static final String SUPPORTS_SENDING_PRIVATE_MESSAGE = "supportsSendingPrivateMessages";
    public static final String SUPPORTS_PHOTO_POST = "supportsPhotoPost";
    public static final String SUPPORTS_CHECKING_VENUE = "supportsCheckingInVenue";

	static{
		// The cast to int matters: the lists hold Integer, and supportTabFeedType looks up (int)
		// id, because a boxed Byte would never equal an Integer.
		SUPPORT_LOCATION.add((int) NetworkType.foursq);
		SUPPORT_LOCATION.add((int) NetworkType.twitter);
		SUPPORT_LOCATION.add((int) NetworkType.facebook);
		SUPPORT_LOCATION.add((int) NetworkType.instagram);
		
		SUPPORT_VIDEOS = new ArrayList<Integer>();
		SUPPORT_VIDEOS.add((int) NetworkType.twitter);
		SUPPORT_VIDEOS.add((int) NetworkType.facebook);
		SUPPORT_VIDEOS.add((int) NetworkType.tumblr);
		
		SUPPORT_APPS = new ArrayList<Integer>();
		SUPPORT_APPS.add((int) NetworkType.appia);
	}
	
	/**
	 * Every list is created here, so the add methods and setNetworkType's clear() calls need no
	 * null checks.
	 */
	public NetworkType(){
		supportedStream = new ArrayList<String>();
		supportedNotificationStream = new ArrayList<String>();
		supportedPrivateStream = new ArrayList<String>();
		supportedSearchStream = new ArrayList<String>();
		supportedType = new ArrayList<String>();
		capabilities = new ArrayList<String>();
		supportedNetworkStreams = new ArrayList<NetworkStream>();
	}
	
	public byte getId() {
		return id;
	}
	public void setId(byte id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String desc) {
		this.description = desc;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}	
	public int getAuth_type() {
		return auth_type;
	}
	public void setAuth_type(int authTye) {
		this.auth_type = authTye;
	}	
	/**
	 * A null AuthType leaves the current value unchanged.
	 */
	public void setAuth_type(AuthType authType) {
		if(authType != null)
			auth_type = authType.getId();
	}
	public int getNumberAccountsSupported() {
		return number_accounts_supported;
	}
	
	public void setNumberAccountsSupported(int supportNetworks) {
		this.number_accounts_supported = supportNetworks;
	}

	/**
	 * Returns the live list, so changes made by a caller change this object too.
	 */
	public List<String> getSupportedStreamList() {
		return supportedStream;
	}

	/**
	 * Null is ignored, but duplicates are kept, here and in the other add methods for string
	 * lists.
	 */
	public void addSupportedStream(String type) {
		if(type != null)
			this.supportedStream.add(type);
	}

	public List<String> getSupportedNotificationStreamList() {
		return supportedNotificationStream;
	}

	public void addSupportedNotificationStream(String type) {
		if(type != null)
			this.supportedNotificationStream.add(type);
	}

	public List<String> getSupportedPrivateStreamList() {
		return supportedPrivateStream;
	}

	public void addSupportedPrivateStream(String type) {
		if(type != null)
			this.supportedPrivateStream.add(type);
	}

	public List<String> getSupportedTypeList() {
		return supportedType;
	}

	public void addSupportedType(String type) {
		if(type != null)
			this.supportedType.add(type);
	}

	public List<String> getSupportedCapabilities() {
		return capabilities;
	}

	public void addSupportedCapability( String type) {
		if(type != null)
			this.capabilities.add(type);
	}
	
	/**
	 * Checks if this network type supports a given capability.
	 * @param func Capability to check.
	 * @return Whether this network supports the capability.
	 */
	public boolean supportsCapability(String func) {
		// A null capability gives false instead of throwing.
		return func != null && capabilities != null ? capabilities
				.contains(func) : false;
    }
	
	/**
	 * Only twitter gets "@"; every other network gets an empty prefix.
	 */
	public String getUsername_prefix(){
		String prefix="";
		if(getId() == NetworkType.twitter)
			prefix = "@";
		
		return prefix;
	}
	
	// type is a bit mask of feed kinds; the first matching bit decides
	public boolean supportTabFeedType(int type){

		boolean isSupported = false;
		// Zero or a negative mask counts as supported, whatever the network.
		if(type <= 0){
			isSupported = true;
		}else{
			// Bits are tested in the order 1, 32, 2, 4, 8, 16, 64, so type 3 is decided by bit 1
			// alone, and type 128 matches no branch and returns false.
			if( (type & 1) == 1){
				if(id != NetworkType.socialscope && id != NetworkType.appia)
					isSupported = true;
			}else if( (type & 32) == 32){	
				// The private and notification bits depend on this instance's lists, so a type
				// parsed without "spStrm" or "snStrm" reports false for them.
				if(getSupportedPrivateStreamList() != null && !getSupportedPrivateStreamList().isEmpty())
					isSupported = true;		
			}else if( (type & 2) == 2){
				if(getSupportedNotificationStreamList() != null && !getSupportedNotificationStreamList().isEmpty())
					isSupported = true;
			}else if( (type & 4) == 4){	
				if(id != NetworkType.socialscope && id != NetworkType.appia)
					isSupported = true;		
			}else if( (type & 8) == 8){	
				// The video, location and app bits depend only on the static id lists, e.g. tumblr
				// passes bit 8 but fails bit 16.
				if(SUPPORT_VIDEOS != null && SUPPORT_VIDEOS.contains((int) id))
					isSupported = true;
			}else if( (type & 16) == 16){	
				if(SUPPORT_LOCATION != null &&  SUPPORT_LOCATION.contains((int) id))
					isSupported = true;
			}else if((type & 64) == 64){
				if(SUPPORT_APPS != null &&  SUPPORT_APPS.contains((int) id))
					isSupported = true;
			}
		}
		return isSupported;
	}
	
	public boolean isSearchSupported(){
		// Search counts as supported as soon as at least one search stream name has been added or
		// parsed.
		return supportedSearchStream.size() > 0;
	}

	public List<String> getSupportedSearchStreamList() {
		return supportedSearchStream;
	}

	public void addSupportedSearchStream(String type) {
		if(type != null)
			this.supportedSearchStream.add(type);
	}
	
	public static int generateNotificationId(byte net, String uid)
	{
		// The byte is widened to int and added to the hash, and the sum wraps on overflow; net 1
		// with a hash of 100 gives 101, the same as net 0 with a hash of 101.
		return net + uid.hashCode();
	}

	public List<NetworkStream> getSupportedNetworkStreamList() {
		return supportedNetworkStreams;
	}

	public void addSupportedNetworkStream(NetworkStream stream) {
		// Streams are compared by getId, so a later stream with an id already present is dropped
		// and the first one is kept.
		for(NetworkStream s : supportedNetworkStreams){
			if(s.getId() == stream.getId())
				return;
		}
			
		this.supportedNetworkStreams.add(stream);
	}
	
	public JSONObject getJsonObject() throws JSONException{
		// Serializes this instance through the general overload below.
		return getJsonObject(this);
	}
	
	public JSONObject getJsonObject(NetworkType type) throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put("id", type.id);
		obj.put("name", type.name);
		obj.put("description", type.description);
		obj.put("icon", type.icon);
		obj.put("auth_type", type.auth_type);
		obj.put("count", type.number_accounts_supported);
		// Empty lists are left out of the JSON, and the keys are short codes rather than field
		// names, which setNetworkType reads back.
		if(type.supportedStream != null && !type.supportedStream.isEmpty()){
			JSONArray list = new JSONArray();
			for(String cmd : type.supportedStream){
					list.put(cmd);
			}
			obj.put("sStrm", list);
		}	
		if(type.supportedNotificationStream != null && !type.supportedNotificationStream.isEmpty()){
			JSONArray list = new JSONArray();
			for(String cmd : type.supportedNotificationStream){
					list.put(cmd);
			}
			obj.put("snStrm", list);
		}
		if(type.supportedPrivateStream != null && !type.supportedPrivateStream.isEmpty()){
			JSONArray list = new JSONArray();
			for(String cmd : type.supportedPrivateStream){
					list.put(cmd);
			}
			obj.put("spStrm", list);
		}
		if(type.supportedSearchStream != null && !type.supportedSearchStream.isEmpty()){
			JSONArray list = new JSONArray();
			for(String cmd : type.supportedSearchStream){
					list.put(cmd);
			}
			obj.put("ssStrm", list);
		}
		if(type.supportedType != null && !type.supportedType.isEmpty()){
			JSONArray list = new JSONArray();
			for(String cmd : type.supportedType){
					list.put(cmd);
			}
			obj.put("sType", list);
		}
		if(type.capabilities != null && !type.capabilities.isEmpty()){
			JSONArray list = new JSONArray();
			for(String cmd : type.capabilities){
					list.put(cmd);
			}
			obj.put("capbs", list);
		}
		if(type.supportedNetworkStreams != null && !type.supportedNetworkStreams.isEmpty()){
			JSONArray list = new JSONArray();
			for(NetworkStream s : type.supportedNetworkStreams){
				// Each nested stream is serialized by its own getJsonObject, which may throw
				// JSONException and abort the whole object.
				list.put(s.getJsonObject());
			}
			obj.put("snetStrm", list);
		}
		
		return obj;
	}
	
	public int getHomeScreenIcon(){
		// Ids without a case here, such as flickr, socialscope, linkedin and appia, keep the
		// generic activity icon.
		int drawable = R.drawable.ic_home_screen_activity;
		switch(id){
			case NetworkType.twitter:
				drawable = R.drawable.ic_home_screen_twitter;
				break;
			case NetworkType.facebook:
				drawable =  R.drawable.ic_home_screen_facebook;
				break;
			case NetworkType.foursq:
				drawable =  R.drawable.ic_home_screen_foursquare;
				break;
			case NetworkType.reddit:
				drawable =  R.drawable.ic_home_screen_reddit;
				break;
			case NetworkType.tumblr:
				drawable =  R.drawable.ic_home_screen_tumblr;
				break;
			case NetworkType.instagram:
				drawable =  R.drawable.ic_home_screen_instagram;
				break;
		}
		
		return drawable;
	}
	
	public int getStreamScreenIcon(){
		// Uses the same id-to-network mapping as getHomeScreenIcon, with stream-screen drawables.
		int drawable = R.drawable.ic_stream_screen_activity;
		switch(id){
			case NetworkType.twitter:
				drawable = R.drawable.ic_stream_screen_twitter;
				break;
			case NetworkType.facebook:
				drawable =  R.drawable.ic_stream_screen_facebook;
				break;
			case NetworkType.foursq:
				drawable =  R.drawable.ic_stream_screen_foursquare;
				break;
			case NetworkType.reddit:
				drawable =  R.drawable.ic_stream_screen_reddit;
				break;
			case NetworkType.tumblr:
				drawable =  R.drawable.ic_stream_screen_tumblr;
				break;
			case NetworkType.instagram:
				drawable =  R.drawable.ic_stream_screen_instagram;
				break;
		}
		
		return drawable;
	}
	
	public static NetworkType getNetworkType(String content) throws JSONException {
		// Null or empty text returns null, while malformed JSON throws JSONException.
		if(TextUtils.isEmpty(content))
			return null;
		
		return getNetworkType(new JSONObject(content));
	}
	
	public static NetworkType getNetworkType(JSONObject obj) throws JSONException {
		if(obj == null)
			return null;
		
		// Parses into a fresh instance, so any key missing from the JSON keeps the constructor's
		// default value.
		NetworkType net = new NetworkType();
		return net.setNetworkType(obj);
	}
	
	
	/**
	 * Unlike the static version, this does not check for empty text, so empty content reaches the
	 * JSONObject parser.
	 */
	public NetworkType setNetworkType(String content) throws JSONException {
		return setNetworkType(new JSONObject(content));
	}
	
	public NetworkType setNetworkType(JSONObject obj) throws JSONException {
		if(obj != null){
			// A key that is absent or JSON null leaves the field as it was; the int is cast to
			// byte, which keeps only the low 8 bits, so 257 becomes 1.
			if(!obj.isNull("id"))
				id = (byte) obj.getInt("id");
			if(!obj.isNull("name"))
				name = obj.getString("name");
			if(!obj.isNull("description"))
				description = obj.getString("description");
			if(!obj.isNull("icon"))
				icon = obj.getString("icon");
			if(!obj.isNull("auth_type"))
				auth_type = obj.getInt("auth_type");
			if(!obj.isNull("count"))
				number_accounts_supported = obj.getInt("count");

			if(!obj.isNull("sStrm")){
				// A present array replaces the list instead of appending to it, and null elements
				// inside it are skipped.
				supportedStream.clear();
				JSONArray list = obj.getJSONArray("sStrm");
				for (int i = 0; i < list.length(); i++) {
					if(!list.isNull(i)){
						supportedStream.add(list.getString(i));
					}
				}
			}	
			if(!obj.isNull("snStrm")){
				supportedNotificationStream.clear();
				JSONArray list = obj.getJSONArray("snStrm");
				for (int i = 0; i < list.length(); i++) {
					if(!list.isNull(i)){
						supportedNotificationStream.add(list.getString(i));
					}
				}
			}
			if(!obj.isNull("spStrm")){
				supportedPrivateStream.clear();
				JSONArray list = obj.getJSONArray("spStrm");
				for (int i = 0; i < list.length(); i++) {
					if(!list.isNull(i)){
						supportedPrivateStream.add(list.getString(i));
					}
				}
			}
			if(!obj.isNull("ssStrm")){
				supportedSearchStream.clear();
				JSONArray list = obj.getJSONArray("ssStrm");
				for (int i = 0; i < list.length(); i++) {
					if(!list.isNull(i))
						supportedSearchStream.add(list.getString(i));
				}
			}
			if(!obj.isNull("sType")){
				supportedType.clear();
				JSONArray list = obj.getJSONArray("sType");
				for (int i = 0; i < list.length(); i++) {
					if(!list.isNull(i))
						supportedType.add(list.getString(i));
				}
			}
			if(!obj.isNull("capbs")){
				capabilities.clear();
				JSONArray list = obj.getJSONArray("capbs");
				for (int i = 0; i < list.length(); i++) {
					if(!list.isNull(i))
						capabilities.add(list.getString(i));
				}
			}
			if(!obj.isNull("snetStrm")){
				supportedNetworkStreams.clear();
				JSONArray list = obj.getJSONArray("snetStrm");
				for (int i = 0; i < list.length(); i++) {
					if(!list.isNull(i)){
						// An element that fails to parse is dropped silently and the loop goes on;
						// this path does not remove duplicate ids the way
						// addSupportedNetworkStream does.
						try {
							supportedNetworkStreams.add(NetworkStream.getNetworkStream(list.getJSONObject(i)));
						} catch (Exception e) {
							// Do Nothing
						}
					}
				}
			}
		}
		// Returns this, so getNetworkType can hand back the filled instance in one expression.
		return this;
	}
	
	@Override
	public int compareTo(Object another_network) throws ClassCastException {
	    // Anything that is not a NetworkType is rejected with a ClassCastException before the cast
	    // below.
	    if (!(another_network instanceof NetworkType))
	      throw new ClassCastException("A NetworkType object expected.");
	    
	    // Orders networks by name, using String.compareTo, which is case-sensitive.
	    return this.name.compareTo(((NetworkType)another_network).name);
	}
}
