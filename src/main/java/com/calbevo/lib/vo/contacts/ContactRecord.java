package com.calbevo.lib.vo.contacts;

import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.interfaces.XmlGenerator;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.user.UpdateUser;

import java.io.Serializable;

import org.xmlpull.v1.XmlSerializer;

public class ContactRecord implements XmlGenerator, Serializable {
	public static final byte AUTHORITY_LEVEL_FRIENDS_LIST = 115;
	public static final byte AUTHORITY_LEVEL_NONE = 0;
	public static final byte AUTHORITY_LEVEL_PRIVATE_MESSAGED = 30;
	public static final byte AUTHORITY_LEVEL_SEND_PUBLIC_MESSAGE = 20;
	public static final byte AUTHORITY_LEVEL_VIEWED = 10;
	private static final long serialVersionUID = -1350216375916284571L;
	
	/**
	 * The type of user
	 */
	public byte user_type = 1;
	/**
	 * Specified the weight of the closeness between each contact and the user/profile he's associated with.
	 */
	public float weight = 0;
	public int rank = -1;
	
	public int realFriend = 0;
	public byte authority_level = 0;
	
	private static final String key_id = "id";
	private static final String key_src = "src_uid";
	
	private static final String key_ct = "ct";
	private static final String key_user = "user";
	private static final String key_cursor = "cursor";
	private static final String count = "35";
	
	public byte _network;
	public String source_account;
	public String uid;
	public String _cookie;

	public long _internalId;
	int _accountIndex;
	public String _ss_id;
	
	public String groupid;
	
	public String[] _completable;
	/** Full name */
	public String fullname;
	/** Username */
	public String username;
	/** Profile image */
	public String profileimage;
	
	long updatedTimestamp;
	
	public ContactRecord() {
	}
	
	/**
	 * username and fullname are still null here, so _completable starts empty until
	 * populateCompletable runs again.
	 */
	public ContactRecord(byte network, String _uid, String cookie) {
		this._network = network;
		this.uid = _uid;
		this._cookie = cookie;
		populateCompletable();
		updateTimestamp();
	}
	
	/**
	 * Returns a hash code for this object. Equal objects must produce the same 
	 * hash code while unequal objects may produce the same hash code.
	 * 
	 * @return The hash code 
	 */
	@Override
	public int hashCode() {
		// retrieve the hascode of the UID
		return (uid != null) ? uid.hashCode() : 0;
	}

	/**
	 * Returns true iff the specified object has the same value as this object
	 * It is usually necessary to override hashCode whenever this method is
	 * overridden in order to ensure that the general contract for 
	 * java.lang.Object.hashCode() method, which states that equal
	 * objects must have equal hash codes, is not violated
	 * 
	 * @param obj the object to compare this instance with 
	 * @return true iff the specified object is equal to this 
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality is decided by uid alone, whatever the other fields hold.
		boolean result = false;
		
		if (obj instanceof ContactRecord) {
			ContactRecord cr = (ContactRecord) obj;
			result = TextUtils.equals(uid, cr.uid);
		}
		
		return result;
	}
	
	/**
	 * Empty incoming values never overwrite existing ones. _completable and the timestamp are not
	 * refreshed here. A new uid changes this record's equality and hash code.
	 */
	public void updateRecord(UpdateUser user) {
		if (!TextUtils.isEmpty(user.getUsername())) {
			if (!TextUtils.equals(this.username, user.getUsername())) this.username = user.getUsername();
		}
		if (!TextUtils.isEmpty(user.getName())) {
			if (!TextUtils.equals(this.fullname, user.getName())) this.fullname = user.getName();
		}
		if (!TextUtils.isEmpty(user.getUid())) {
			if (!TextUtils.equals(this.uid, user.getUid())) this.uid = user.getUid();
		}
		if (!TextUtils.isEmpty(user.getDisplayPicUrl())) {
			if (!TextUtils.equals(this.profileimage, user.getDisplayPicUrl())) {
				this.profileimage = user.getDisplayPicUrl();
				
				Log.d("ContactRecord", "new User Photo: " + profileimage);
			}
		}
	}
	
	/**
	 * First pass counts non-blank names so the array has no null slots.
	 */
	public void populateCompletable() {
		int count = 0;
		if (username != null && username.trim().length() > 0) count++;
		if (fullname != null && fullname.trim().length() > 0) count++;
		_completable = new String[count];
		count = 0;
		// Network 0 lists username before fullname; every other network puts fullname first, which
		// decides what toString shows.
		if (_network == NetworkType.twitter) {
			if (username != null && username.trim().length() > 0) {
				_completable[count++] = username;
			}
			if (fullname != null && fullname.trim().length() > 0) {
				_completable[count++] = fullname;
			}
		} else {
			if (fullname != null && fullname.trim().length() > 0) {
				_completable[count++] = fullname;
			}
			if (username != null && username.trim().length() > 0) {
				_completable[count++] = username;
			}
		}
	}
	
	public void setRealFriend(boolean isRealFriend) {
		this.realFriend = isRealFriend ? 1 : 0;
	}
	
	public boolean isRealFriend() {
		return realFriend > 0;
	}
	
	@Override
	public String toString() {
		// Returns the first completable name, or null when there is none.
		return (_completable != null && _completable.length > 0) ? _completable[0] : null;
	}
	
	public void updateTimestamp() {
		this.updatedTimestamp = System.currentTimeMillis();
	}
	
	public String[] getCompletable() {
		return _completable;
	}

	public long getUpdatedTimestamp() {
		return updatedTimestamp;
	}
	
	/**
	 * Whenever changing the attributes of the class, we ought to correctly update this method, else we risk getting inconsistent data
	 */
	public long getSize() {
		// Rough byte estimate. Each string counts a fixed 6 plus 2 bytes per char. Example: cookie
		// "abc" and one completable "bob" give 1+6+6+20+(6+6)+4+8 = 57.
		long size = 1; //byte
		
		size += 6;
		
		// _cookie string size
		if (_cookie != null) {
			size += (_cookie.length() * 2);
		}
		
		// account integer
		size += (4 * 5);
		
		// _completable string array
		if (_completable != null) {
			for (int i=0; i < _completable.length; i++) {
				if (_completable[i] != null) {
					size += 6;
					size += (_completable[i].length() * 2);
				}
			}
		}
		
		size += 4; //float 
		// updatedTimeStamp
		size += 8;
		
		return size;
	}
	
	public enum record_keys
	{
		id,
		uid,
		net,
		name, // Full Name
		sa,
		ac,
		nm, // Nickname
		un, // username
		pic,
		rk,
		em,
		ph,
		pic_th;
	}

	public final String getLargerPhoto() {
		return Utilities.getLargerAvatarURL(_network, profileimage);
	}
	
	/**
	 * Writes nothing when uid is empty. The src attribute is always present, empty when there is
	 * no source account. The ct tag always carries the fixed count.
	 */
	public void writeXML(XmlSerializer serializer) {
		if (serializer == null) throw new NullPointerException("Null XmlSerializer object");
		try {
			if (!TextUtils.isEmpty(uid)) {
				serializer.startTag("", key_user);
				serializer.attribute(null, key_src, (TextUtils.isEmpty(source_account)) ? "" : source_account);
				serializer.attribute(null, key_id, uid);
				serializer.startTag("", key_ct);
				serializer.text(count);
				serializer.endTag("", key_ct);
				serializer.endTag("", key_user);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return;
	}
}
