/*
 * Holds one user's profile: identity and contact fields, invite and award counters, ad-award and
 * pro expiry times, linked network accounts and streams, and an hour-to-category schedule.
 * Accounts and streams live in two mutable lists that the add, remove, lookup and filter methods
 * all share. The static getJsonObject and getUserProfile methods turn the profile into a
 * JSONObject and back using short keys such as "fname" and "eaddr", so the two must keep the same
 * key names. writeXML emits only the name, phone and email fields. getProfilePhoto walks the
 * accounts in a fixed network order to pick a photo.
 */
package com.calbevo.lib.vo.user;

import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.enumerations.NetworkStream;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.interfaces.XmlGenerator;
import com.calbevo.lib.vo.BaseRecord;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class UserProfile extends BaseRecord implements XmlGenerator, Serializable {

    public static final String TAG = UserProfile.class.getSimpleName();

	private static final long serialVersionUID = 1L;
			
	public static enum MatchType { name, username };
    public static enum SubscriptionPeriod { month, year };

    //network ids in photo precedence order (used in getProfilePhoto())
    private static final int[] photo_check = { 
    	NetworkType.facebook, NetworkType.twitter, NetworkType.foursq, NetworkType.instagram, NetworkType.tumblr };

    protected int available_invites = 0;
    protected String sync_token = null;

    protected String ss_uid;
    protected String first_name;
    protected String last_name;
    protected String phone_number;
    protected String username;
    protected String pw_token;
    protected String email_address;
    protected String picture;
    protected String uid;

	/**
	 * The getters return these live lists and the setters store the caller's list, so outside
	 * changes show up here. The add methods re-create a list if a setter left it null.
	 */
	protected List<NetworkAccount> accounts = new ArrayList<NetworkAccount>();
	protected List<NetworkStreamInstance> streams = new ArrayList<NetworkStreamInstance>();
    /**
     * Expiry times are epoch milliseconds; zero means none was ever set, and the validity checks
     * treat it as expired.
     */
    protected long ads_award_expiration = 0, pro_expiration = 0;
    protected SubscriptionPeriod pro_subscription_period;
    protected int unawarded_invite_count = 0, total_award_count = 0;
    protected int award_threshold = 0, award_reward = 0;

    protected Theme theme;
    /**
     * Maps an hour of day (0 to 23) to a category filter value. The lookups treat each value as
     * applying from its hour until the next mapped hour. Being a TreeMap, its keys are kept
     * sorted, so getJsonObject writes them in hour order.
     */
    protected TreeMap<Integer, Integer> timeCategories = new TreeMap<Integer, Integer>();

	public UserProfile() {
        super(200);
	}

    public void setAvailableInvites(int count) { available_invites = count; }

    public int getAvailableInvites() { return available_invites; }

    public void setProfileSyncToken(String token) { sync_token = token; }

    public String getProfileSyncToken() { return sync_token; }

    public Theme getTheme() { return theme; }
	
	public void setUnawardedInviteCount(int count) { unawarded_invite_count = count; }
	
	public int getUnawardedInviteCount() { return unawarded_invite_count; }
	
	public void setTotalAwardCount(int count) { total_award_count = count; }
	
	public int getTotalAwardCount() { return total_award_count; }
	
	public void setAwardThreshold(int count) { award_threshold = count; }
	
	public int getAwardThreshold() { return award_threshold; }
	
	public void setAwardReward(int count) { award_reward = count; }
	
	public int getAwardReward() { return award_reward; }
	
	public boolean isAdsAwardValid() {
		// The award counts as active up to and including its expiry millisecond, e.g. an expiry
		// equal to the current time still returns true.
		return (ads_award_expiration > 0 && ads_award_expiration >= System.currentTimeMillis());
	}

    public boolean isProValid() {
        return (pro_expiration > 0 && pro_expiration >= System.currentTimeMillis());
    }

	public void setAdsAwardExpiration(long expiresTsInMillis) {
		ads_award_expiration = expiresTsInMillis;
	}
	
	public long getAdsAwardExpiration() { return ads_award_expiration; }

    public void setProExpiration(long expiresTsInMillis) { pro_expiration = expiresTsInMillis; }

    public long getProExpiration() { return pro_expiration; }

    public void setProSubscriptionPeriod(SubscriptionPeriod p) {
        pro_subscription_period = p;
    }

    public SubscriptionPeriod getProSubscriptionPeriod() { return pro_subscription_period; }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

	public List<NetworkStreamInstance> getStreams() { return streams; }
	
	public void setStreams(List<NetworkStreamInstance> streams) { this.streams = streams; }
	
	public void addStream(NetworkStreamInstance stream) {
		if (stream != null) {
			if (streams == null) { streams = new ArrayList<NetworkStreamInstance>(); }
			streams.add(stream);
		}
	}

	/**
	 * Removes only the first stream whose id and value both match. TextUtils.equals treats two
	 * null values as equal. Removing inside the for-each is followed at once by return, so
	 * iteration never continues after the list changes. A streamId of zero or less always returns
	 * null.
	 */
	public NetworkStreamInstance removeStream(int streamId, String value) {
		if (streams != null && streamId > 0) {
			for (NetworkStreamInstance a : streams) {
				if (a.getStreamId() == streamId && TextUtils.equals(a.getValue(), value)) {
					streams.remove(a);
					return a;
				}
			}
		}
		return null;
	}

    // Hour before the given one, wrapping from midnight to 23
    private int getPreviousHour(int hour) {
        return (hour == 0) ? 23 : (hour - 1);
    }

    /**
     * Same lookup as getTimeCategory, using the device's current hour from Calendar.
     */
    public int getNowTimeCategory() {
        int categoryFilter = 0;

        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (timeCategories.containsKey(currentHour)) {
            categoryFilter = timeCategories.get(currentHour);
        }
        else {
            int prev = getPreviousHour(currentHour);
            // Walks backward one hour at a time until it finds a mapped hour or comes all the way
            // round to the start. For example, with entries at 6 and 18 and a current hour of 3,
            // it checks 2, 1, 0, 23, 22 and so on down to 18, and uses 18's value. With an empty
            // map the loop stops after 23 steps and the result stays 0.
            while (prev != currentHour && !timeCategories.containsKey(prev)) {
                prev = getPreviousHour(prev);
            }
            if (timeCategories.containsKey(prev)) {
                categoryFilter = timeCategories.get(prev);
            }
        }
        return categoryFilter;
    }

    /**
     * Returns the value for the given hour, or else the value for the nearest earlier mapped hour,
     * wrapping past midnight. It returns 0 when no hour is mapped.
     */
    public int getTimeCategory(int currentHour) {
        int categoryFilter = 0;

        if (timeCategories.containsKey(currentHour)) {
            categoryFilter = timeCategories.get(currentHour);
        }
        else {
            int prev = getPreviousHour(currentHour);
            while (prev != currentHour && !timeCategories.containsKey(prev)) {
                prev = getPreviousHour(prev);
            }
            if (timeCategories.containsKey(prev)) {
                categoryFilter = timeCategories.get(prev);
            }
        }
        return categoryFilter;
    }

    /**
     * Adds to the existing map rather than replacing it. Both keys and values must parse as
     * decimal integers. Any entry that fails parsing or getString is skipped without notice, so a
     * partly bad object still loads its good entries.
     */
    public void setTimeCategories(JSONObject fromJson) {
        Iterator keyIterator = fromJson.keys();
        while (keyIterator.hasNext()) {
            String key = (String) keyIterator.next();
            try {
                timeCategories.put(Integer.parseInt(key), Integer.parseInt(fromJson.getString(key)));
            }
            catch (Exception e) {
                // Do nothing.
            }
        }

    }

    /**
     * The category string is converted by UpdateRecord.getCategoriesFilter, and an existing entry
     * for the same hour is overwritten.
     */
    public void addTimeCategory(int hour, String categories) {
        int categoryFilter = UpdateRecord.getCategoriesFilter(categories);
        timeCategories.put(hour, categoryFilter);
    }

	public List<NetworkAccount> getAccounts() { return accounts; }
	
	public void setAccounts(List<NetworkAccount> accounts) { this.accounts = accounts; }
	
	public void addAccount(NetworkAccount act) {
		if (act != null) {
			if (accounts == null) { accounts = new ArrayList<NetworkAccount>(); }
			accounts.add(act);
		}
	}

	/**
	 * Matches the network byte and an exact user id, removing and returning only the first match.
	 * A null or empty uid returns null without searching.
	 */
	public NetworkAccount removeAccount(byte net, String uid) {
		if (accounts != null && !TextUtils.isEmpty(uid)) {
			for (NetworkAccount a : accounts) {
				if (a.getNetwork() == net && a.getUserId().equals(uid)) {
					accounts.remove(a);
					return a;
				}	
			}
		}
		return null;
	}

	public boolean isMe(String text) { return isMe(text, MatchType.username); }
	
	/**
	 * Only the username case is compared: it returns true on the first account whose username
	 * equals the text. With any other match type the loop finds nothing and false is returned.
	 * Null accounts, a null type or empty text also give false.
	 */
	public boolean isMe(String text, MatchType type) {
		boolean r = false;
		if (accounts != null && type != null && !TextUtils.isEmpty(text)) {
			for (NetworkAccount a : accounts) {
				switch (type) {
				case username:
					if (TextUtils.equals(a.getUsername(), text)) return true;
				}
			}
		}
		return r;
	}

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String lastName) {
        this.last_name = lastName;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String firstName) {
        this.first_name = firstName;
    }

    /**
     * Joins the non-empty parts with one space only when both are present. For example, first
     * "Ann" and last "" give "Ann". If both are empty, the result is an empty string, not null.
     */
    public String getFullname() {
    	StringBuffer sb = new StringBuffer();
    	if (!TextUtils.isEmpty(first_name)) { sb.append(first_name); }
    	if (!TextUtils.isEmpty(last_name)) { 
    		if (!TextUtils.isEmpty(sb)) sb.append(" ");
    		sb.append(last_name); 
    	}
    	return sb.toString();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPW_token() {
        return pw_token;
    }

    public void setPW_token(String pw_token) {
        this.pw_token = pw_token;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getEmail_address() {
        return email_address;
    }

    public void setEmail_address(String emailAddress) {
        this.email_address = emailAddress;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phoneNumber) {
        this.phone_number = phoneNumber;
    }

	public void setUid(String uid) { this.uid = uid; }
	
	public String getUid() { return uid; }	

	public void setSS_Uid(String uid) { this.ss_uid = uid; }
	
	public String getSS_Uid() { return ss_uid; }
	
	public String getProfilePhotoUrl() {
		AttachmentExtension.PhotoInfo pi = getProfilePhoto();
		return (pi != null ? pi.url : null);
	}
	
	/**
	 * Checks networks in photo_check order, and within each network the accounts in list order. It
	 * returns the photo of the first account with a non-empty photo URL, so a twitter photo is
	 * used only when no facebook account has one. It returns null if none qualifies.
	 */
	public AttachmentExtension.PhotoInfo getProfilePhoto() {
		List<NetworkAccount> acts;
		for (int net : photo_check) {
			if ((acts = getAccounts((byte)net)) != null && !acts.isEmpty()) {
				for (NetworkAccount act : acts) {
					if (!TextUtils.isEmpty(act.getPhotoUrl())) {
						return act.getPhoto();
					}
				}
			}
		}
		return null;
	}

    /**
     * A network id of -1 returns every account. The result is always a new list, possibly empty
     * but never null, so removing from it does not change the profile.
     */
    public List<NetworkAccount> getAccounts(byte network_id) {
    	List<NetworkAccount> acts = new ArrayList<NetworkAccount>();
    	if (accounts != null) {
    		for (NetworkAccount act : accounts) {
    			if (network_id != -1 && act.getNetwork() != network_id) continue;
    			acts.add(act);
    		}
    	}
        return acts;
    }

    /**
     * Matches on equals against each account's string identifier and returns the first match, or
     * null.
     */
    public NetworkAccount getAccount(String stringIdentifier) {
    	if (accounts != null) {
    		for (NetworkAccount act : accounts) {
    			if (stringIdentifier.equals(act.getStringIdentifier()))
    				return act;
    		}
    	}
    	return null;
    }

    /**
     * Matches when the given uid ends with the account's user id. For example, a uid of "abc123"
     * matches an account whose user id is "123". The first such account in the network's list
     * wins.
     */
    public NetworkAccount getAccount(byte id, String uid) {
    	List<NetworkAccount> acts = getAccounts(id);
    	if (acts != null && !TextUtils.isEmpty(uid)) {
    		for (NetworkAccount a : acts) {
    			if (uid.endsWith(a.getUserId()))
    				return a;
    		}
    	}
    	return null;
    }
    
    /**
     * Filters by the network that owns each stream's NetworkStream, with -1 meaning all. Streams
     * whose NetworkStream is null are left out of a filtered result. This overload and the short
     * one below differ only by parameter type, so a caller must cast an int argument such as -1 to
     * byte or short to choose one.
     */
    public List<NetworkStreamInstance> getStreams(byte network_id) {
    	List<NetworkStreamInstance> acts = new ArrayList<NetworkStreamInstance>();
    	if (streams != null) {
    		for (NetworkStreamInstance act : streams) {
    			if (network_id == -1) {
    				acts.add(act);
    			}
    			else {
	    			NetworkStream stream = act.getNetworkStream();
					if (stream != null && stream.getNetworkId() == network_id) {
	    				acts.add(act);
	    			}
    			}
    		}
    	}
        return acts;
    }
    
    /**
     * Same as the byte overload, but filters on the NetworkStream type instead of its network id.
     */
    public List<NetworkStreamInstance> getStreams(short stream_type) {
    	List<NetworkStreamInstance> acts = new ArrayList<NetworkStreamInstance>();
    	if (streams != null) {
    		for (NetworkStreamInstance act : streams) {
    			if (stream_type == -1) {
    				acts.add(act);
    			}
    			else {
	    			NetworkStream stream = act.getNetworkStream();
					if (stream != null && stream.getType() == stream_type) {
	    				acts.add(act);
	    			}
    			}
    		}
    	}
        return acts;
    }

    public NetworkStreamInstance getStream(String stringIdentifier) {
    	if (streams != null) {
    		for (NetworkStreamInstance act : streams) {
    			if (stringIdentifier.equals(act.getStringIdentifier()))
    				return act;
    		}
    	}
    	return null;
    }

    /**
     * Returns the first stream whose id matches and whose value is equal by TextUtils.equals,
     * where null equals null. It returns null when nothing matches.
     */
    public NetworkStreamInstance getStream(int streamId, String value) {
        NetworkStreamInstance act = null;
        for (NetworkStreamInstance stream : this.streams) {
            if (stream.getStreamId() == streamId && TextUtils.equals(stream.getValue(), value)) {
                act = stream;
                break;
            }
        }
        return act;
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("UID:" + uid + " user:" + first_name);
		return sb.toString();
	}

	@Override
	public void writeXML(XmlSerializer serializer) {
		if (serializer == null) 
			throw new NullPointerException("Null XmlSerializer object");
		try {
			if (first_name != null) {
				serializer.startTag("", "first_name");
				serializer.text(first_name);
				serializer.endTag("", "first_name");
			}
			if (last_name != null) {
				serializer.startTag("", "last_name");
				serializer.text(last_name);
				serializer.endTag("", "last_name");
			}
			if (phone_number != null) {
				serializer.startTag("", "phone_number");
				serializer.text(phone_number);
				serializer.endTag("", "phone_number");
			}
			if (email_address != null) {
				serializer.startTag("", "email");
				serializer.text(email_address);
				serializer.endTag("", "email");
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public JSONObject getJsonObject() throws JSONException {
		return getJsonObject(this);
	}
	
	/**
	 * In the org.json library, put with a null value leaves the key out, so unset string fields
	 * are simply absent. getUserProfile reads them back through isNull checks. Numeric fields are
	 * always written, zero included.
	 */
	public static JSONObject getJsonObject(UserProfile user) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("ss_uid", user.ss_uid);
		obj.put("uid", user.uid);
		obj.put("lname", user.last_name);
		obj.put("fname", user.first_name);
		obj.put("uname", user.username);
		obj.put("pwtoken", user.pw_token);
		obj.put("photo", user.picture);
		obj.put("pnum", user.phone_number);
		obj.put("eaddr", user.email_address);
		obj.put("token", user.sync_token);
		obj.put("invites", user.available_invites);
		obj.put("award_expiration", user.ads_award_expiration);
        obj.put("pro_expiration", user.pro_expiration);
        // Stored as the enum constant's name, because getUserProfile reads it back with
        // SubscriptionPeriod.valueOf.
        if (user.pro_subscription_period != null) {
            obj.put("pro_subscription_period", user.pro_subscription_period.toString());
        }
        obj.put("unawarded_count", user.unawarded_invite_count);
        obj.put("total_award", user.total_award_count);
		obj.put("award_threshold", user.award_threshold);
        obj.put("award_reward", user.award_reward);
        if (!user.timeCategories.isEmpty()) {
            JSONObject catObject = new JSONObject();
            Set<Integer> keys = user.timeCategories.keySet();
            for (Integer key : keys) {
                String keyStr = String.valueOf(key);
                // Values are written as strings; setTimeCategories reads them with getString and
                // parseInt, so both sides agree on this form.
                String value = String.valueOf(user.timeCategories.get(key));
                catObject.put(keyStr, value);
            }
            obj.put("categories", catObject);
        }
		if (user.accounts != null && !user.accounts.isEmpty()) {
			JSONArray list = new JSONArray();
			JSONObject act_obj;
			for (NetworkAccount act : user.accounts) {
				act_obj = act.getJsonObject();
				list.put(act_obj);
			}
			obj.put("accounts", list);
		}
		if (user.streams != null && !user.streams.isEmpty()) {
			JSONArray list = new JSONArray();
			JSONObject act_obj;
			for (NetworkStreamInstance act : user.streams) {
				act_obj = act.getJsonObject();
				list.put(act_obj);
			}
			obj.put("streams", list);
		}
		return obj;
	}
	
	/**
	 * Returns null for a null object. Otherwise each field is set only when its key is present and
	 * not JSON null, so the other fields keep their defaults. An unknown subscription period name
	 * makes valueOf throw IllegalArgumentException, which is not caught here.
	 */
	public static UserProfile getUserProfile(JSONObject obj) throws JSONException {
		UserProfile p = null;
		if (obj != null) {
			p = new UserProfile();
			if (!obj.isNull("ss_uid")) p.setSS_Uid(obj.getString("ss_uid"));			
			if (!obj.isNull("uid")) p.setUid(obj.getString("uid"));
			if (!obj.isNull("lname")) p.setLast_name(obj.getString("lname"));
			if (!obj.isNull("fname")) p.setFirst_name(obj.getString("fname"));
			if (!obj.isNull("uname")) p.setUsername(obj.getString("uname"));
			if (!obj.isNull("pwtoken")) p.setPW_token(obj.getString("pwtoken"));
			if (!obj.isNull("photo")) p.setPicture(obj.getString("photo"));
			if (!obj.isNull("pnum")) p.setPhone_number(obj.getString("pnum"));
			if (!obj.isNull("eaddr")) p.setEmail_address(obj.getString("eaddr"));
			if (!obj.isNull("invites")) p.setAvailableInvites(obj.getInt("invites"));
			if (!obj.isNull("token")) p.setProfileSyncToken(obj.getString("token"));
			if (!obj.isNull("award_expiration")) p.setAdsAwardExpiration(obj.getLong("award_expiration"));
            if (!obj.isNull("pro_expiration")) p.setProExpiration(obj.getLong("pro_expiration"));
            if (!obj.isNull("pro_subscription_period")) p.setProSubscriptionPeriod(SubscriptionPeriod.valueOf(obj.getString("pro_subscription_period")));
            if (!obj.isNull("unawarded_count")) p.setUnawardedInviteCount(obj.getInt("unawarded_count"));
            if (!obj.isNull("total_award")) p.setTotalAwardCount(obj.getInt("total_award"));
			if (!obj.isNull("award_threshold")) p.setAwardThreshold(obj.getInt("award_threshold"));
            if (!obj.isNull("award_reward")) p.setAwardReward(obj.getInt("award_reward"));
            if (!obj.isNull("categories")) p.setTimeCategories(obj.getJSONObject("categories"));
			if (!obj.isNull("accounts")) {
				JSONArray list = obj.getJSONArray("accounts");
				if (list != null) { 
					NetworkAccount act; 
					for (int i = 0; i < list.length(); i++) {
						try {
							// A bad account entry is logged and skipped, so one broken entry does
							// not stop the rest from loading. The same holds for streams below.
							if ((act = NetworkAccount.getNetworkAccount(list.getJSONObject(i))) != null)
								p.accounts.add(act);
						}
						catch (Exception ie) { Log.e(TAG, "NetworkAccount", ie); }
					}
				}
			}
			if (!obj.isNull("streams")) {
				JSONArray list = obj.getJSONArray("streams");
				if (list != null) { 
					NetworkStreamInstance act; 
					for (int i = 0; i < list.length(); i++) {
						try {
							if ((act = NetworkStreamInstance.getNetworkStreamInstance(list.getJSONObject(i))) != null)
								p.streams.add(act);
						}
						catch (Exception ie) { Log.e(TAG, "NetworkStreamInstance", ie); }
					}
				}
			}
		}
		return p;
	}

}
