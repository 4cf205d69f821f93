/*
 * Holds a profile record for a user, page or place on a network: plain fields, lists of
 * properties, linked accounts and friendship statuses, and two int fields. Callers fill it through
 * setters and add-methods and read it back through getters. The getters hand out the stored lists
 * themselves, which stay null until the first add or set. Properties are key and text pairs looked
 * up by key, ignoring case. The nested FriendshipStatus keeps a list of command names that
 * supports() matches against a CommandType.
 */
package com.calbevo.lib.vo.user;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.vo.BaseRecord;
import com.calbevo.lib.vo.MuteVO;
import com.calbevo.lib.vo.item.AttachmentProperty;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.GeoExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NetworkProfile extends BaseRecord implements java.io.Serializable, DisplayUserInterface{
	private static final long serialVersionUID = 1L;
	public static final String	affiliations	= "affiliations";
	/**
	 * The profile kinds use the distinct bit values 1, 2 and 4, but profile_type is stored as a
	 * plain int and nothing here tests it with a mask.
	 */
	public static final byte PROFILE_USER = 1;
	public static final byte PROFILE_PAGE = 2;
	public static final byte PROFILE_PLACE = 4;

	protected String id; 
	protected String name;
	protected String username;
	protected String description;
	protected String description_html;
	protected String photo;
	protected Theme theme;
	protected String location;
	protected String timezone;
	protected String gender;
	protected String birthday;
	
	protected List<AttachmentProperty> properties;
	protected List<UpdateUser> accounts;
	protected List<FriendshipStatus> friendships;
	public List<UpdateUser> mutuals_followers;
	public List<UpdateUser> mutuals_friends;
	public List<GeoExtension.Place> mayorships;
	public List<GeoExtension.Place> employments;
	public List<GeoExtension.Place> educations;
	protected UpdateRecord status = null;
	private GeoExtension.Place last_seen = null, place = null;
	
	/**
	 * Keys for AttachmentProperty entries, read back with getPropertyValue or
	 * getProperties(String). Matching ignores case, so the capital letter in PROPERTY_LANGUAGE
	 * makes no difference there.
	 */
	public static final String	PROPERTY_FRIENDS_COUNT	= "friends";
	public static final String	PROPERTY_BOOKS	= "books";
	public static final String	PROPERTY_MUSIC	= "music";
	public static final String	PROPERTY_MOVIES	= "movies";
	public static final String	PROPERTY_TV	= "tv";
	public static final String	PROPERTY_ACTIVITIES	= "activities";
	public static final String	PROPERTY_INTERESTS	= "interests";
	public static final String	PROPERTY_QUOTES	= "quotes";
	public static final String	PROPERTY_SCORE	= "score";
	public static final String	PROPERTY_FOUNDED	= "founded";
	public static final String	PROPERTY_FOLLOWERS_COUNT	= "followers";
	public static final String	PROPERTY_FAN_COUNT	= "fans";
	public static final String	PROPERTY_STATUS_COUNT	= "status_count";
	public static final String	PROPERTY_BADGES_COUNT	= "badges";
	public static final String	PROPERTY_FAVORITES_COUNT	= "favorites";
	public static final String  PROPERTY_TIPS_COUNT = "tips";
	public static final String  PROPERTY_TODOS_COUNT = "todos";
	public static final String  PROPERTY_CHECKIN_COUNT = "checkin_count";
	public static final String  PROPERTY_HERE_NOW_COUNT = "herenow_count";
	public static final String  PROPERTY_MUTUAL_FRIENDS_COUNT = "mutual_friends";
	public static final String  PROPERTY_CHECKED_IN_AT = "checked_in_at";
	public static final String PROPERTY_PHONE = "phone";
	public static final String  PROPERTY_EMAIL = "email";
	public static final String  PROPERTY_LANGUAGE = "Language";
	public static final String 	PROPERTY_LINK = "website";
	public static final String 	PROPERTY_MISSION = "mission";
	public static final String  PROPERTY_FACEBOOK_UID = "facebook_uid";
	public static final String  PROPERTY_TWITTER_SCREEN_NAME = "twitter_screen_name";
	public static final String 	PROPERTY_TYPE = "type";  
	/**
	 * Each SUPPORTED_DATA value is a distinct power of two, so several can be ORed into
	 * supported_data and tested one at a time with isDataSupported.
	 */
	public static final int SUPPORTED_DATA_INFO = 1;
	public static final int SUPPORTED_DATA_WHATS_NEW = 2;
	public static final int SUPPORTED_DATA_PHOTOS = 4;
	public static final int SUPPORTED_DATA_WHOS_HERE = 8;
	public static final int SUPPORTED_DATA_FRIENDS = 16;
	public static final int SUPPORTED_DATA_FOLLOWERS = 32;
	public static final int SUPPORTED_DATA_FAVORITES = 64;
	public static final int SUPPORTED_DATA_ACHIEVEMENTS = 128;
	public static final int SUPPORTED_DATA_MAYORSHIPS = 256;
	public static final int SUPPORTED_DATA_SPECIALS = 512;
	
	
	
	/**
	 * Both default to 0, so until setSupportedData is called only a zero flag tests as supported.
	 */
	private int profile_type, supported_data;	

	public static class FriendshipStatus implements java.io.Serializable{
		private static final long serialVersionUID = -4529137703021347433L;
		public static final byte FRIENDS = 1;
		public static final byte NO_FRIENDS = 0;
		public static final byte PENDING = 2;
		public String source_uid=null, source_username=null, user=null;
		/**
		 * -1 marks network and status as not set; the byte constants above give the status values
		 * 1, 0 and 2.
		 */
		public byte network=-1,status=-1;
		public String display=null;
		public boolean isBlocked = false;
		/**
		 * Package-private, and null until addCommand or setCommands supplies a list.
		 */
		List<String> commands;
		public MuteVO mute = null;
		public List<String> getCommands() {
			return commands;
		}
		/**
		 * Null or empty commands are dropped. Others are upper-cased with the English locale, so
		 * rules for other locales, such as the Turkish dotless i, cannot change the stored text.
		 */
		public void addCommand(String command)
		{
			if(!TextUtils.isEmpty(command))	{
				if(commands==null)
					commands = new ArrayList<String>();
				commands.add(command.toUpperCase(Locale.ENGLISH));
			}
		}
		/**
		 * Stores the list as given, without upper-casing, so supports() can miss entries added
		 * here in another case.
		 */
		public void setCommands(List<String> commands)	{
			this.commands = commands;
		}
		/**
		 * Returns false when the type or the command list is null. Otherwise it is an exact,
		 * case-sensitive match of type.toString() against the stored names.
		 */
		public boolean supports(CommandType type)	{
			return type==null || commands==null ? false : commands.contains(type.toString());
		}

	}
	
	public NetworkProfile()	
	{
		super(300);
	}
	public Theme getTheme() {
		return theme;
	}
	public void setTheme(Theme theme) {
		this.theme = theme;
	}
	public List<UpdateUser> getAccounts() {
		return accounts;
	}
	public void setAccounts(List<UpdateUser> accounts) {
		this.accounts = accounts;
	}
	/**
	 * Null accounts are ignored, and the list is created on the first non-null add, so getAccounts
	 * returns null until then; addProperty and addFriendShip follow the same rule.
	 */
	public void addAccount (UpdateUser act)
	{
		if(act!=null)	{
			if(accounts==null)
				accounts = new ArrayList<UpdateUser>();
			accounts.add(act);
		}
	}		
	public String getName() {
		return name;
	}
	public void setName(String _name) {
		name = _name;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public void setId(String uid) {
		this.id = uid;
	}
	public String getId() {
		return id;
	}
	public String getTimezone() {
		return timezone;
	}
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String desc) {
		this.description = desc;
	}
	public String getDescriptionHtml() {
		return description_html;
	}
	public void setDescriptionHtml(String desc) {
		this.description_html = desc;
	}	
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public List<AttachmentProperty> getProperties() {
		return properties;
	}
	public void addProperty(AttachmentProperty prop) {
		if(prop!=null)	{
			if(properties==null)
				properties = new ArrayList<AttachmentProperty>();
			properties.add(prop);
		}
	}
	/**
	 * Scans in insertion order and returns the text of the first property whose key matches
	 * ignoring case; for example, key "FRIENDS" finds a property stored as "friends". It returns
	 * null when the key is empty, no properties exist, or none match.
	 */
	public String getPropertyValue(String key) {
		String s=null;
		if(properties!=null && !TextUtils.isEmpty(key))
			for(AttachmentProperty prop:properties)
				if(prop.key.equalsIgnoreCase(key))
				{
					s = prop.text;
					break;
				}
		return s;
	}
	/**
	 * Unlike getPropertyValue, collects every match into a new list that is never null and is
	 * empty when nothing matches. A null key matches nothing because equalsIgnoreCase(null) is
	 * false.
	 */
	public List<AttachmentProperty> getProperties(String key) {
		List<AttachmentProperty> tmp = new ArrayList<AttachmentProperty>();
		if(properties!=null)
		for(AttachmentProperty prop:properties)
			if(prop.key.equalsIgnoreCase(key))
				tmp.add(prop);
		return tmp;
	}	
	public void setProperties(List<AttachmentProperty> properties) {
		this.properties = properties;
	}
	public List<FriendshipStatus> getFriendshipStatuses() {
		return friendships;
	}
	public void addFriendShip (FriendshipStatus status)
	{
		if(status!=null)	{
			if(friendships==null)
				friendships = new ArrayList<FriendshipStatus>();
			friendships.add(status);
		}
	}
	public void setFriendShips (List<FriendshipStatus> statuses)
	{
		friendships = statuses;
	}
	/**
	 * Returns the name alone, which is null when no name was set.
	 */
	@Override
	public String toString() {
		return name;
	}
	public void setStatus(UpdateRecord _status) {
		this.status = _status;
	}
	public UpdateRecord getStatus() {
		return status;
	}
	public void setProfileType(int profile_type) {
		this.profile_type = profile_type;
	}
	public int getProfileType() {
		return profile_type;
	}
	public void setSupportedData(int supported_data) {
		this.supported_data = supported_data;
	}
	/**
	 * A flag counts only when all of its bits are set. With supported_data 5 (INFO plus PHOTOS),
	 * flag 4 gives 5&4=4, which is true; flag 2 gives 0, which is false; and the combined flag 6
	 * gives 4, not 6, which is false. Flag 0 is always true.
	 */
	public boolean isDataSupported(int supported_data_flag) {
		return (this.supported_data & supported_data_flag) == supported_data_flag;
	}
	public void setPlace(GeoExtension.Place place) {
		this.place = place;
	}
	public GeoExtension.Place getPlace() {
		return place;
	}
	/**
	 * last_seen is kept apart from place, so setting one leaves the other unchanged.
	 */
	public void setLastSeen (GeoExtension.Place place)
	{
		this.last_seen = place;
	}
	public GeoExtension.Place getLastSeen () {
		return this.last_seen;
	}
}
