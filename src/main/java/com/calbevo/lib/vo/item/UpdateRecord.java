/*
 * Holds one feed update with its text, its source applications, its recipients, forwards,
 * comments, commands, extracted URLs and attachment, and derives display values from them lazily.
 * The preview getters for topic, body, status, picture, media and reference type compute their
 * value on the first call, from the explicit text fields first and then from the attachment's
 * extensions. Each caches the result in a field, so once a value is non-null, later changes to the
 * attachment or text no longer affect it. List members are created on their first add, and most of
 * them have paired methods that encode to and decode from a JSON array string. Static helpers
 * merge two records that share a key and rebuild a record from the reference-post JSON written by
 * toReferencePostJSON.
 */
package com.calbevo.lib.vo.item;

import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.Constant;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.enumerations.NetworkStream;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.BaseRecord;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.AudioExtension;
import com.calbevo.lib.vo.item.ext.GeoExtension;
import com.calbevo.lib.vo.item.ext.LinkExtension;
import com.calbevo.lib.vo.item.ext.PictureExtension;
import com.calbevo.lib.vo.item.ext.VideoExtension;
import com.calbevo.lib.vo.user.Forwarded;
import com.calbevo.lib.vo.user.InReplyTo;
import com.calbevo.lib.vo.user.UpdateUser;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many numeric fields start at -1 so that an unset count or timestamp can be told apart from zero.
 * List fields stay null until their first add, so their getters can return null instead of an
 * empty list.
 */
public class UpdateRecord extends BaseRecord implements Serializable {
    
	private static final long serialVersionUID = 9140284633325277746L;

	/**
	 * Each tab id is a single bit (1, 2, 4 and 16), so tab_id can hold several tabs at once and
	 * isTabSet can test them with a mask.
	 */
	static public final int TAB_ID_DEFAULT = 0x01 << 0;
	static public final int TAB_ID_INTERESTING = 0x01 << 1;
	static public final int TAB_ID_CONTACTS = 0x01 << 2;
	static public final int TAB_ID_RECOMENDED = 0x01 << 4;
	
	/**
	 * Values for content_type; a record starts as CONTENT_TYPE_PUBLIC unless the constructor or
	 * setContentType supplies another string.
	 */
	static public final String CONTENT_TYPE_AD = "ad";
	static public final String CONTENT_TYPE_PUBLIC = "public";
	
	//COMMAND_SHARING
	protected final static String REFERENCE_TYPE_POST = "post";
	//COMMAND_EXTERNAL_LINK_SHARING
	protected final static String REFERENCE_TYPE_LINK = "link";
	/**
	 * Values for referenceType: setReferenceType() chooses post or link from the record's
	 * commands, and a decoded reference-post JSON can carry any string.
	 */
	protected final static String REFERENCE_TYPE_USER = "user";
	
	/**
	 * Stored in mediaType by setPreviewMedia(), according to which kind of extension supplied the
	 * media URL.
	 */
	static public final String MEDIA_TYPE_LINK = "link";
	static public final String MEDIA_TYPE_VIDEO = "video";
	static public final String MEDIA_TYPE_AUDIO = "audio";
	
	
    protected String content_type = CONTENT_TYPE_PUBLIC;

    /**
     * Stream id kept as a decimal string; getNetworkStreamObject parses it and caches the lookup
     * in the two fields below.
     */
    protected String network_stream = null;
    /**
     * Set after the first lookup and never cleared, so a stream set after getNetworkStreamObject
     * has run is not resolved again.
     */
    private boolean hasCheckedStream = false;
    private NetworkStream mNetworkStreamObject = null;
    /**
     * -1 means no modification time is known; getDateModified then returns a Date one millisecond
     * before the epoch.
     */
    private long modified = -1;

    private InReplyTo inReplyTo = null;
    private int forwarded_count = -1;
    /**
     * Derived by setSrcUser and changed by the mark and setIsNew methods; isNew() returns its
     * negation.
     */
    private boolean read;
    private UpdateUser srcUser;
    private String thread_id;
    /**
     * Null until the first non-null source is added; duplicates are kept.
     */
    private List<SourceApplication> sourceApplicatons = null;
    
    // Each bit corresponds to a tab type
    private int tab_id = TAB_ID_DEFAULT;
    private int score = -1;
    /**
     * -1 until setLikeCount runs, which clamps any value below zero to 0.
     */
    private int like_count = -1;
    private String key;
    /**
     * photoInfo caches the preview picture. forcedPhotoInfo holds a fallback that
     * setPreviewPicture() takes from a check-in place or from the source user's banner.
     */
    private AttachmentExtension.PhotoInfo photoInfo = null;
    private AttachmentExtension.PhotoInfo forcedPhotoInfo = null;
    /**
     * Cached by getReferenceType once non-null; stays null while no matching command exists.
     */
    private String referenceType = null;
    /**
     * mediaUrl is both the cache and the trigger for setPreviewMedia(): while it is null,
     * getPreviewMedia tries again and may also fill mediaType and mediaTitle.
     */
    private String mediaUrl = null;
    private String mediaType = null;
    private String mediaTitle = null;
    private String topic = null;
    private String summary = null;
    private String summary_html = null;
    private String body = null;
    private String body_html = null;
    private Attachment attachment = null;
    /**
     * Package-private so code in the same package can reach the lists directly; the add methods
     * create them on first use.
     */
    List<UpdateUser> toUsers = null;
    List<UpdateUser> withUsers = null;
    List<Forwarded> forwardeds;
    List<String> commands;
    List<ExtractUrl> extracted_urls;
    List<Comment> comments;
    /**
     * -1 means the comment count is unknown, as distinct from zero comments.
     */
    int comment_count = -1;
    private List<UpdateUser> likes;

    /**
     * Category bits are combined with bitwise OR into the categories mask; CATEGORY_UNKNOWN is
     * zero and carries no bits.
     */
    public static final int CATEGORY_UNKNOWN                = 0x00000000; 
    public static final int CATEGORY_BUSINESS_FINANCE       = 0x00000001;
    public static final int CATEGORY_DISASTER_ACCIDENT      = 0x00000002;
    public static final int CATEGORY_EDUCATION              = 0x00000004;
    public static final int CATEGORY_ENTERTAINMENT_CULTURE  = 0x00000008;
    public static final int CATEGORY_ENVIRONMENT            = 0x00000010;
    public static final int CATEGORY_HEALTH_MEDICAL_PHARMA  = 0x00000020;
    public static final int CATEGORY_HOSPITALITY_RECREATION = 0x00000040;
    public static final int CATEGORY_HUMAN_INTEREST         = 0x00000080;
    public static final int CATEGORY_LABOR                  = 0x00000100;
    public static final int CATEGORY_LAW_CRIME              = 0x00000200;
    public static final int CATEGORY_POLITICS               = 0x00000400;
    public static final int CATEGORY_RELIGION_BELIEF        = 0x00000800;
    public static final int CATEGORY_SOCIAL_ISSUES          = 0x00001000;
    public static final int CATEGORY_SPORTS                 = 0x00002000;
    public static final int CATEGORY_TECHNOLOGY_INTERNET    = 0x00004000;
    public static final int CATEGORY_WEATHER                = 0x00008000;
    public static final int CATEGORY_WAR_CONFLICT           = 0x00010000;
    public static final int CATEGORY_OTHER                  = 0x00020000;

    /**
     * Maps category labels to bits. Two categories have both an underscore and a space spelling,
     * each mapped to the same bit. Lookup is exact and case-sensitive, so "sports" finds nothing.
     */
    protected static final TreeMap<String, Integer> CategoryIds = new TreeMap<String, Integer>();
    static {
        CategoryIds.put("Business_Finance", CATEGORY_BUSINESS_FINANCE);
        CategoryIds.put("Disaster_Accident", CATEGORY_DISASTER_ACCIDENT);
        CategoryIds.put("Education", CATEGORY_EDUCATION);
        CategoryIds.put("Entertainment_Culter", CATEGORY_ENTERTAINMENT_CULTURE);
        CategoryIds.put("Environment", CATEGORY_ENVIRONMENT);
        CategoryIds.put("Health_Medical_Pharma", CATEGORY_HEALTH_MEDICAL_PHARMA);
        CategoryIds.put("Hospitality_Recreation", CATEGORY_HOSPITALITY_RECREATION);
        CategoryIds.put("Human_Interest", CATEGORY_HUMAN_INTEREST);
        CategoryIds.put("Human Interest", CATEGORY_HUMAN_INTEREST);
        CategoryIds.put("Labor", CATEGORY_LABOR);
        CategoryIds.put("Law_Crime", CATEGORY_LAW_CRIME);
        CategoryIds.put("Politics", CATEGORY_POLITICS);
        CategoryIds.put("Religion_Belief", CATEGORY_RELIGION_BELIEF);
        CategoryIds.put("Social_Issues", CATEGORY_SOCIAL_ISSUES);
        CategoryIds.put("Social Issues", CATEGORY_SOCIAL_ISSUES);
        CategoryIds.put("Sports", CATEGORY_SPORTS);
        CategoryIds.put("Technology_Internet", CATEGORY_TECHNOLOGY_INTERNET);
        CategoryIds.put("Weather", CATEGORY_WEATHER);
        CategoryIds.put("War_Conflict", CATEGORY_WAR_CONFLICT);
        CategoryIds.put("Other", CATEGORY_OTHER);
    }

    /**
     * Opaque paging cursor; it takes part in equals and toString but is not interpreted here.
     */
    String cursor = null;
    /**
     * Bitmask of the CATEGORY_ flags; zero means unknown.
     */
    int categories = 0;

    String reference = null;
    String reference_url = null;
    String preview_topic = null;
    String preview_status = null;
    String preview_body = null;
    Notification notification;

    /**
     * The key's hashCode, kept in step by the constructor and setKey. Two distinct keys can share
     * a value, and setKey(null) leaves the previous value in place.
     */
    public long _internalKey;

    /**
     * Twelve-hour time with minutes and an AM/PM marker, for example 15:05 formats as "3:05PM" in
     * an English locale; the shared formatter uses the default locale.
     */
    static public final String pattern = "h:mma";
    static public SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern);

    /**
     * Passes the value straight to BaseRecord and leaves every other field at its default;
     * fromReferencePostJSON builds its records this way with 0.
     */
    public UpdateRecord(final int unknown) {
        super(unknown);
        categories = CATEGORY_UNKNOWN;
    }

    /**
     * Same as the full constructor with favorited false.
     */
    public UpdateRecord(final String key, final SourceApplication src, final String content_type, final Date created_d, final UpdateUser srcUser) {
        this(key, src, content_type, created_d, srcUser, false);
    }
    
    /**
     * key and created_d must be non-null, because key.hashCode() and created_d.getTime() are
     * called on them. A null src or content_type is ignored, and a null favorited counts as false.
     */
    public UpdateRecord(final String key, final SourceApplication src, final String content_type, final Date created_d, final UpdateUser srcUser, Boolean favorited) {
        super(0);

        this.key = key;
        this._internalKey = key.hashCode();
        this.addSourceApplication(src);
        if (content_type != null) {
            this.content_type = content_type;
        }
        // created is inherited and holds milliseconds since the epoch.
        this.created = created_d.getTime();
        this.setFavorite(favorited);
        // Must come after the fields above; setSrcUser also sets the read flag, so a record whose
        // source user is the current user starts as read.
        this.setSrcUser(srcUser);
        this.categories = CATEGORY_UNKNOWN;
    }
    
    /**
     * Replaces the whole mask; to add a tab, pass the current value OR the new bit.
     */
    public void setTabId(int id) {
        this.tab_id = id;
    }
    
    /**
     * Returns the tab bitmask, not the content type string.
     */
    public int getType() {
        return this.tab_id;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return this.score;
    }
    
    /**
     * The lookup runs only once. The string is parsed as an int, and ids below zero are skipped.
     * For example "3" asks SocialScopePreferences for stream 3, while "-1", "abc" or a null string
     * give null. A null result is cached as well, so the lookup is not retried.
     */
    public NetworkStream getNetworkStreamObject() {
        if (!hasCheckedStream) {
            NetworkStream nStream;

            try {
                // Cleared first so that an exception from parsing or from the preferences lookup
                // leaves the cached value null.
                mNetworkStreamObject = null;
                if (network_stream != null) {
                    nStream = null;
                    
                    final int streamId = Integer.parseInt(network_stream);
                    if (streamId > -1) {
                        nStream = SocialScopePreferences.getInstance().getNetworkStream(streamId);
                        if (nStream != null) {
                            mNetworkStreamObject = nStream;
                        }
                    }
                }
            } catch (Exception e) {
                // Unparsable or unknown stream: no stream object
                mNetworkStreamObject = null;
            }
    
            // Set whether or not the lookup succeeded, which is what stops later calls from
            // retrying.
            hasCheckedStream = true;
        }
        return mNetworkStreamObject;
    }
    
    /**
     * With no resolvable stream the answer is true; otherwise it follows the stream's
     * isAccountRequired flag.
     */
    public boolean supportsUsers() {
    	NetworkStream streamObject = getNetworkStreamObject();
    	if (streamObject != null) {
    		return streamObject.isAccountRequired();
    	}
    	return true;
    }
    
    /**
     * True only when every bit of tab is set. With tab_id equal to DEFAULT|INTERESTING (3),
     * isTabSet(2) is true and isTabSet(4) is false; isTabSet(0) is always true.
     */
    public boolean isTabSet(int tab) {
        return (tab_id & tab) == tab;
    }
    
    /**
     * A source matches only when both its network byte and its uid equal the arguments; a null
     * list gives false.
     */
    public boolean fromApplicationSource(byte network, String applicationId) {
        if (sourceApplicatons != null) {
            for (SourceApplication source : sourceApplicatons) {
                if (source.getNetwork() == network && source.getUid().equals(applicationId)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public void addSourceApplication(SourceApplication source) {
        if (source != null) {
            if (sourceApplicatons == null) {
                sourceApplicatons = new ArrayList<SourceApplication>();
            }
            sourceApplicatons.add(source);
        }
    }

    /**
     * Returns the live list, or null if nothing was ever added.
     */
    public List<SourceApplication> getSourceApplication() {
        return sourceApplicatons;
    }
    
    /**
     * Returns null for a missing or empty list; sources whose JSON object is null are left out of
     * the array.
     */
    public String getSourceApplicationJSON() throws JSONException {
        String result = null;
        if (sourceApplicatons != null && !sourceApplicatons.isEmpty()) {
            JSONArray list = new JSONArray();
            for(SourceApplication source : sourceApplicatons) {
                JSONObject act_obj = source.getJsonObject();
                if(act_obj != null) {
                    list.put(act_obj);
                }
            }
            result = list.toString();
        }
        return result;
    }
    
    /**
     * Appends to the existing list rather than replacing it, so calling it twice doubles the
     * entries. A null or empty string does nothing, and an element that is not an object makes
     * getJSONObject throw.
     */
    public void setSourceApplicationFromJSON(String content) throws JSONException {
        if (!TextUtils.isEmpty(content)) {
            JSONArray list = new JSONArray(content);
            for(int i = 0; i<list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                if(obj != null) {
                    addSourceApplication(SourceApplication.getSourceApplication(obj));
                }
            }
        }
    }

    public UpdateUser getSrcUser() {
        return srcUser;
    }

    public String getKey() {
        return key;
    }
    
    /**
     * A null key is stored but does not update _internalKey.
     */
    public void setKey(String key) {
        this.key = key;
        if (this.key != null) {
            this._internalKey = key.hashCode();
        }
        
    }
    public void setCursor(String _cursor) {
        this.cursor = _cursor;
    }

    public String getCursor() {
        return this.cursor;
    }
    
    public void setThreadId(String thread_id) {
        this.thread_id = thread_id;
    }

    public String getThreadId() {
        return this.thread_id;
    }
    
    public String getContentType() {
        return this.content_type;
    }

    public void setContentType(final String type) {
        this.content_type = type;
    }
    
    /**
     * Stream id as a string; resolved through SocialScopePreferences in getNetworkStreamObject().
     * @param stream
     */
    public void setNetworkStream(final String stream) {
        this.network_stream = stream;
    }
    
    public String getNetworkStream() {
        return this.network_stream;
    }

    /**
     * Joins the network bytes of all sources in list order with commas, for example networks 3 and
     * 7 give "3,7". Returns null when there is no list, and "" when the list exists but is empty.
     */
    public String getNetworkString() {
        StringBuffer sb = new StringBuffer();
        if(getSourceApplication() != null) {
            for(SourceApplication src : getSourceApplication()) {
                if(sb.length() != 0) sb.append(",");
                sb.append(src.getNetwork());
            }
            return sb.toString();
        }
        return null;
    }

    public Date getDateTimestamp() {
        return new Date(created);
    }

    /**
     * With the default modified value of -1 this is one millisecond before the epoch.
     */
    public Date getDateModified() {
        return new Date(modified);
    }

    /**
     * Overwrites the read flag every time it runs, so calling it after markRead makes a record
     * from another user new again.
     */
    public void setSrcUser(UpdateUser srcUser) {
        this.srcUser = srcUser;
        if(srcUser != null && srcUser.isMe()) {
            this.read = true;
        } else {
            this.read = false;
        }
    }

    public InReplyTo getInReplyTo() {
        return inReplyTo;
    }

    public void setInReplyTo(InReplyTo inReply) {
        this.inReplyTo = inReply;
    }

    public Boolean isFavorite() {
        return (this.favorite? Boolean.TRUE : Boolean.FALSE);
    }
    /**
     * One flag backs both the favorite and the liked accessors.
     */
    private boolean favorite;

    /**
     * A null argument clears the flag.
     */
    public void setFavorite(Boolean favorited) {
        this.favorite = (favorited == null ? false : favorited.booleanValue());
    }
    
    // Liked shares the favorite flag.
    public Boolean isLiked() {
        return (this.favorite? Boolean.TRUE : Boolean.FALSE);
    }
    public void setLiked(Boolean favorited) {
        this.favorite = (favorited == null ? false : favorited.booleanValue());
    }

    /**
     * Returns the user of the first forward if there is one, else the source user; the result can
     * be null.
     */
    public UpdateUser getOriginator(){
        if(forwardeds != null && !forwardeds.isEmpty()) {
            return forwardeds.get(0).getUser();
        }

        return getSrcUser();
    }
    
    /**
     * Runs getPreviewPicture first, because forcedPhotoInfo is only filled as a side effect of
     * computing the preview picture.
     */
    public AttachmentExtension.PhotoInfo getForcedPreviewPicture() {
        AttachmentExtension.PhotoInfo pExt = getPreviewPicture();
        if (pExt == null) {
            pExt = forcedPhotoInfo;
        }
        
        return pExt;
    }
    
    /**
     * While no picture is found, the computation runs again on every call.
     */
    public AttachmentExtension.PhotoInfo getPreviewPicture() {
        if (this.photoInfo == null) {
            this.setPreviewPicture();
        }
        return this.photoInfo;
    }

    /**
     * Computed on demand and cached once non-null; a record with no topic anywhere recomputes on
     * each call.
     */
    public String getPreviewTopic() {
        if (this.preview_topic == null) {
            this.setPreviewTopic();
        }
        return this.preview_topic;
    }

    /**
     * Cached once non-null; setPreviewBody() may store null, in which case the next call tries
     * again.
     */
    public String getPreviewBody() {
        if (this.preview_body == null) {
            this.setPreviewBody();
        }
        return this.preview_body;
    }

    /**
     * Same caching as getPreviewBody, with the summary fields taking priority over the body.
     */
    public String getPreviewStatus() {
        if (this.preview_status == null) {
            this.setPreviewStatus();
        }
        return this.preview_status;
    }

    /**
     * Besides the URL, the first successful computation also stores mediaType and mediaTitle, so
     * read those after calling this.
     */
    public String getPreviewMedia() {
        if (this.mediaUrl == null) {
            setPreviewMedia();
        }
        return this.mediaUrl;
    }
    
    /**
     * A non-null URL stops the lazy computation, so type and title stay as they were set.
     */
    public void setPreviewMedia(String url) {
        this.mediaUrl = url;
    }
    
    public String getPreviewMediaType() {
    	return this.mediaType;
    }
    
    public String getPreviewMediaTitle() {
    	return this.mediaTitle;
    }
    
    public void setPreviewMediaType(String type) {
    	this.mediaType = type;
    }
    
    public void setPreviewMediaTitle(String title) {
    	this.mediaTitle = title;
    }

    /**
     * An explicit preview stops setPreviewPicture() from running but leaves forcedPhotoInfo as it
     * is.
     */
    public void setPreviewPicture(AttachmentExtension.PhotoInfo preview) {
        this.photoInfo = preview;
    }
    
    public Object getCookie(int id) {
        return null;
    }

    private void setPreviewTopic(final String filterContent) {
        this.preview_topic = filterContent;
    }

    public int getCategories() {
        return categories;
    }

    /**
     * Replaces the whole mask with the given bits.
     */
    public void setCategories(int categoryField) {
        categories = (categoryField);
    }

    /**
     * Splits on commas, absorbing whitespace on either side of each comma, and ORs together the
     * bits of the labels it knows. "Sports, Weather ,Foo" gives 0x2000|0x8000 = 0xA000. Whitespace
     * at the very start or end of the string is not removed, so " Sports" does not match, and an
     * empty string gives 0.
     */
    public static int getCategoriesFilter(final String categoriesString) {
        int categoryFilter = 0;
        List<String> categoryList = Arrays.asList(TextUtils.split(categoriesString, "\\s*,\\s*"));
        if (categoryList != null) {
            for (final String category : categoryList) {
                if (CategoryIds.containsKey(category)) {
                    categoryFilter |= CategoryIds.get(category);
                }
            }
        }
        return categoryFilter;
    }

    
    /**
     * Replaces the mask; it does not merge with the existing categories.
     */
    public void setCategories(final String categoriesString) {
        categories = getCategoriesFilter(categoriesString);
    }

    public long getCreatedTs() {
        return created;
    }

    public void setCreatedTs(long created_ts) {
        this.created = created_ts;
    }

    public long getModifiedTs() {
        return modified;
    }

    public void setModifiedTs(long modefied_ts) {
        this.modified = modefied_ts;
    }

    /**
     * true marks the record unread; false or null marks it read.
     */
    public void setIsNew(Boolean isNew_) {
        this.read = (isNew_ == null || !isNew_.booleanValue());
    }
    
    public void markAsNew() {
        this.read = false;
    }
    
    public void markRead() {
        this.read = true;
    }

    public boolean isNew() {
        return !this.read;
    }
    
    /**
     * Returns null for a missing or empty list; otherwise each user's JSON object is placed in the
     * array in list order.
     */
    public String getToUsersJSON() throws JSONException {
        String result = null;
        if (toUsers != null && !toUsers.isEmpty()) {
            JSONArray list = new JSONArray();
            for(UpdateUser user : toUsers) {
                JSONObject act_obj = user.getJsonObject();
                list.put(act_obj);
            }
            result = list.toString();
        }
        return result;
    }
    
    public String getWithUsersJSON() throws JSONException {
        String result = null;
        if (withUsers != null && !withUsers.isEmpty()) {
            JSONArray list = new JSONArray();
            for(UpdateUser user : withUsers) {
                JSONObject act_obj = user.getJsonObject();
                list.put(act_obj);
            }
            result = list.toString();
        }
        return result;
    }
    
    /**
     * Appends decoded users to any already present, through addToUser, which drops null users.
     */
    public void setToUsersFromJSON(String content) throws JSONException {
        if (!TextUtils.isEmpty(content)) {
            JSONArray list = new JSONArray(content);
            for(int i = 0; i<list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                if(obj != null) {
                    addToUser(UpdateUser.getUser(obj));
                }
            }
        }
    }
    
    /**
     * Appends, like setToUsersFromJSON, so decoding into a record that already has users adds to
     * them.
     */
    public void setWithUsersFromJSON(String content) throws JSONException {
        if (!TextUtils.isEmpty(content)) {
            JSONArray list = new JSONArray(content);
            for(int i = 0; i<list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                if(obj != null) {
                    addWithUser(UpdateUser.getUser(obj));
                }
            }
        }
    }
    
    public List<Forwarded> getForwardeds() {
        return this.forwardeds;
    }
    
    /**
     * Keeps the caller's list object itself, so later changes to that list show up here.
     */
    public void setForwardeds(List<Forwarded> forwardeds) {
        this.forwardeds = forwardeds;
    }
    
    /**
     * Creates the list on first use; no null check is done on the argument.
     */
    public void addForwarded(Forwarded forwarded) {
        if (this.forwardeds == null) {
            this.forwardeds = new ArrayList<Forwarded>();
        }
        this.forwardeds.add(forwarded);
    }
    
    /**
     * Returns null for a missing or empty list; getOriginator reads position 0 of this list, so
     * order matters.
     */
    public String getForwardedsJSON() throws JSONException {
        String result = null;
        if (forwardeds != null && !forwardeds.isEmpty()) {
            JSONArray list = new JSONArray();
            for(Forwarded fwd : forwardeds) {
                JSONObject act_obj = fwd.getJsonObject();
                list.put(act_obj);
            }
            result = list.toString();
        }
        return result;
    }

    /**
     * An empty or null string does nothing; otherwise the array is parsed and appended.
     */
    public void setForwardsFromJSON(String content) throws JSONException {
        if(!TextUtils.isEmpty(content)) {
            JSONArray list = new JSONArray(content);
            setForwardsFromJSON(list);
        }
    }

    /**
     * Appends each decoded forward in array order; a null array does nothing.
     */
    public void setForwardsFromJSON(JSONArray list) throws JSONException {
        if(list != null) {
            for(int i = 0; i<list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                if(obj != null) {
                    addForwarded(Forwarded.getForwarded(obj));
                }
            }
        }
    }
    
    public List<String> getCommands() {
        return this.commands;
    }
    
    /**
     * Empty strings are ignored. Commands are stored upper-cased using English rules, so "sharing"
     * becomes "SHARING" whatever the device locale, and supports() compares exact strings against
     * that stored form.
     */
    public void addCommand(String command) {
        if (!TextUtils.isEmpty(command)) {
            if (this.commands == null) {
                this.commands = new ArrayList<String>();
            }
            this.commands.add(command.toUpperCase(Locale.ENGLISH));
        }
    }
    
    /**
     * Stored through the string overload, so it is upper-cased as well.
     */
    public void addCommand(CommandType command) {
        if (command != null) {
            addCommand(command.toString());
        }
    }
    
    /**
     * Stores the list as given, without upper-casing, so entries in another case will not match in
     * supports().
     */
    public void setCommands(List<String> commands) {
        this.commands = commands;
    }
    
    /**
     * Encodes the commands as a JSON array of strings; returns null for a missing or empty list.
     */
    public String getCommandsJSON() {
        String result = null;
        if (this.commands != null && !this.commands.isEmpty()) {
            JSONArray list = new JSONArray();
            for (String cmd : this.commands) {
                list.put(cmd);
            }
            result = list.toString();
        }
        return result;
    }
    
    /**
     * Each entry goes through addCommand, so empty entries are skipped, the rest are upper-cased,
     * and they are appended to any existing commands.
     */
    public void setCommandsFromJSON(String content) throws JSONException {
        if (!TextUtils.isEmpty(content)) {
            JSONArray list = new JSONArray(content);
            for (int i = 0; i<list.length(); i++) {
                String cmd = list.getString(i);
                if (!TextUtils.isEmpty(cmd)) {
                    addCommand(cmd);
                }
            }
        }
    }
    
    public List<ExtractUrl> getExtractedUrls() {
        return this.extracted_urls;
    }
    
    /**
     * Requires both url and link to be non-empty; display may be null.
     */
    public void addExtractedUrl(ExtractUrl url) {
        if (url != null && !TextUtils.isEmpty(url.url)  && !TextUtils.isEmpty(url.link) ) {
            if (this.extracted_urls == null) {
                this.extracted_urls = new ArrayList<ExtractUrl>();
            }
            this.extracted_urls.add(url);
        }
    }
    
    /**
     * Stores the list as given, bypassing the url and link checks that addExtractedUrl applies.
     */
    public void setExtactedUrls(List<ExtractUrl> extracted_urls) {
        this.extracted_urls = extracted_urls;
    }
    
    public String getExtractedUrlsJSON() throws JSONException {
        String result = null;
        if(extracted_urls != null && !extracted_urls.isEmpty()) {
            JSONArray list = new JSONArray();
            for(ExtractUrl url : extracted_urls) {
                JSONObject act_obj = url.getJsonObject();
                list.put(act_obj);
            }
            result = list.toString();
        }
        return result;
    }
    
    /**
     * Appends decoded entries; entries missing url or link are dropped by addExtractedUrl.
     */
    public void setExtractedUrlsFromJSON(String content) throws JSONException {
        if(!TextUtils.isEmpty(content)) {
            JSONArray list = new JSONArray(content);
            for(int i = 0; i<list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                if(obj != null) {
                    addExtractedUrl(ExtractUrl.getExtractedUrl(obj));
                }
            }
        }
    }
    
    /**
     * Exact, case-sensitive match of the command's string form against the stored list; false when
     * either is null.
     */
    public boolean supports(CommandType command) {
        if (command != null && commands != null) {
            return commands.contains(command.toString());
        }
        return false;
    }
    
    /**
     * Null comments are ignored; the list is created on the first real add.
     */
    public void addComment(Comment comment) {
        if (comment != null) {
            if (this.comments == null) {
                this.comments = new ArrayList<Comment>();
            }
            this.comments.add(comment);
        }
    }
    
    public List<Comment> getComments() {
        return this.comments;
    }
    
    /**
     * Returns null for a missing or empty list; each comment is written with
     * Comment.getJsonObject.
     */
    public String getCommentsJSON() throws JSONException {
        String result = null;
        if (comments != null && !comments.isEmpty()) {
            JSONArray list = new JSONArray();
            for(Comment cmt : comments) {
                JSONObject act_obj = cmt.getJsonObject();
                list.put(act_obj);
            }
            result = list.toString();
        }
        return result;
    }

    /**
     * Appends decoded comments in array order; an empty string does nothing.
     */
    public void setCommentsFromJSON(String content) throws JSONException {
        if(!TextUtils.isEmpty(content)) {
            JSONArray list = new JSONArray(content);
            for(int i = 0; i<list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                if(obj != null) {
                    addComment(Comment.getComment(obj));
                }
            }
        }
    }
    public void setNotification(Notification notif) {
        this.notification = notif;
    }
    public Notification getNotification() {
        return this.notification;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
    
    public void setSummary(final String summary) {
        this.summary = summary;
    }
    
    public String getSummary() {
        return summary;
    }
    
    public void setSummaryHtml(final String summary_html) {
        this.summary_html = summary_html;
    }
    
    public String getSummaryHtml() {
        return summary_html;
    }
    
    public void setBody(final String body) {
        this.body = body;
    }
    
    public String getBody() {
        return body;
    }

    public void setBodyHtml(final String body_html) {
        this.body_html = body_html;
    }

    public String getBodyHtml() {
        return body_html;
    }
    
    public void setCommentCount(int comment_count) {
        this.comment_count = comment_count;
    }
    
    public int getCommentCount() {
        return comment_count;
    }

    public void setAttachment(Attachment attach) {
        this.attachment = attach;
    }

    public Attachment getAttachment() {
        return this.attachment;
    }
    
    public void setReference(String reference) {
        this.reference = reference;
    }
    
    public String getReference() {
        return this.reference;
    }
    
    /**
     * Derived from the commands on first use and cached once non-null, so the commands should be
     * in place before the first call.
     */
    public String getReferenceType() {
        if (this.referenceType == null) {
            setReferenceType();
        }
        return this.referenceType;
    }
    public void setReferenceUrl(String reference) {
        this.reference_url = reference;
    }
    
    public String getReferenceUrl() {
        return this.reference_url;
    }
    
    public String getPermaLink() {
        UpdateUser postUser = getOriginator();
        
        if(postUser == null) {
            return null;
        } else {
            // The network byte is widened to int to match the int NetworkType case constants.
            switch((int)getOriginator().getNetwork()) {
                case NetworkType.tumblr: return "http://" + postUser.getUid() + ".tumblr.com/post/"+ this.getKey();
                case NetworkType.instagram: return getReferenceUrl();
                case NetworkType.twitter: return "http://twitter.com/" + postUser.getUsername() + "/statuses/" + this.getKey();
            }
        }
        return getReferenceUrl();
    }
    
    /**
     * Null users are ignored; duplicates are kept.
     */
    public void addToUser(UpdateUser toUser) {
        if (toUser != null) {
            if (this.toUsers == null) {
                this.toUsers = new ArrayList<UpdateUser>();
            }
            this.toUsers.add(toUser);
        }
    }
    
    public void addWithUser(UpdateUser withUser) {
        if (withUser != null) {
            if (this.withUsers == null) {
                this.withUsers = new ArrayList<UpdateUser>();
            }
            this.withUsers.add(withUser);
        }
    }
    public List<UpdateUser> getToUsers() {
        return this.toUsers;
    }
    
    public List<UpdateUser> getWithUsers() {
        return this.withUsers;
    }
    
    /**
     * One comment on an update, with public fields and a JSON round trip through getJsonObject and
     * getComment. Its favorite and liked accessors share a single flag, as in the outer class.
     */
    public static class Comment implements Serializable {
		private static final long serialVersionUID = 982517861877672574L;
		public String id = null;
        /**
         * -1 means no network is known and created -1 means no time is known; like_count starts at
         * 0.
         */
        public byte network = -1;
        public String text = null;
        public UpdateUser from = null;
        public long created = -1;
        public int like_count = 0;
        public boolean favorite = false;
        
        
        /**
         * Package-private; the accessors below create the list on the first non-empty add.
         */
        List<String> commands = null;
        public String cursor = null;
        
        public Boolean isFavorite() {
            return (this.favorite? Boolean.TRUE : Boolean.FALSE);
        }

        public void setFavorite(Boolean favorited) {
            this.favorite = (favorited == null ? false : favorited.booleanValue());
        }
        
        // Liked shares the favorite flag.
        public Boolean isLiked() {
            return (this.favorite? Boolean.TRUE : Boolean.FALSE);
        }
        public void setLiked(Boolean favorited) {
            this.favorite = (favorited == null ? false : favorited.booleanValue());
        }

        public List<String> getCommands() {
            return this.commands;
        }
        
        public final String getCursor() {
            return this.cursor;
        }

        public void setCursor(String cursor) {
            this.cursor = cursor;
        }

        /**
         * Upper-cases with English rules so supports() can compare exact strings, as in the outer
         * class.
         */
        public void addCommand(String command) {
            if (!TextUtils.isEmpty(command)) {
                if (this.commands == null) {
                    this.commands = new ArrayList<String>();
                }
                this.commands.add(command.toUpperCase(Locale.ENGLISH));
            }
        }
        
        public void setCommands(List<String> commands) {
            this.commands = commands;
        }
        
        /**
         * Returns null for a missing or empty list, otherwise a JSON array string.
         */
        public String getCommandsJSON() {
            String result = null;
            if (this.commands != null && !this.commands.isEmpty()) {
                JSONArray list = new JSONArray();
                for (String cmd : this.commands) {
                    list.put(cmd);
                }
                result = list.toString();
            }
            return result;
        }
        
        /**
         * Appends upper-cased, non-empty entries from the JSON array string.
         */
        public void setCommandsFromJSON(String content) throws JSONException {
            if (!TextUtils.isEmpty(content)) {
                JSONArray list = new JSONArray(content);
                for (int i = 0; i<list.length(); i++) {
                    String cmd = list.getString(i);
                    if (!TextUtils.isEmpty(cmd)) {
                        addCommand(cmd);
                    }
                }
            }
        }
        
        /**
         * Exact string match, false when either side is null.
         */
        public boolean supports(CommandType command) {
            if (command != null && commands != null) {
                return commands.contains(command.toString());
            }
            return false;
        }
        
        public JSONObject getJsonObject() throws JSONException {
            return getJsonObject(this);
        }
        
        /**
         * Commands are written as a JSON array string nested inside a string value, which
         * getComment parses back with setCommandsFromJSON. With org.json, putting a null value
         * removes the key, so null id, text and cursor are simply left out.
         */
        public static JSONObject getJsonObject(Comment cmt) throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("id", cmt.id);
            obj.put("network", cmt.network);
            obj.put("text", cmt.text);
            obj.put("created", cmt.created);
            obj.put("like_count", cmt.like_count);
            obj.put("favorite", cmt.favorite);
            if(cmt.from != null) {
                obj.put("from", cmt.from.getJsonObject());
            }
            if (cmt.commands != null) {
                obj.put("commands", cmt.getCommandsJSON());
            }
            obj.put("cursor", cmt.cursor);
            return obj;
        }
        
        /**
         * Returns null for a null object. Keys that are missing or JSON null leave the field
         * defaults in place. The network is read as an int and narrowed to a byte.
         */
        public static Comment getComment(JSONObject obj) throws JSONException {
            Comment cmt = null;
            if(obj == null) {
                cmt = null;
            } else {
                cmt = new Comment();
                if(!obj.isNull("id")) cmt.id = obj.getString("id");
                if(!obj.isNull("text")) cmt.text = obj.getString("text");
                if(!obj.isNull("network")) cmt.network = (byte)obj.getInt("network");
                if(!obj.isNull("created")) cmt.created = obj.getLong("created");
                if(!obj.isNull("from")) cmt.from = UpdateUser.getUser(obj.getJSONObject("from"));
                if(!obj.isNull("like_count")) cmt.like_count = obj.getInt("like_count");
                if(!obj.isNull("favorite")) cmt.favorite = obj.getBoolean("favorite");
                // Decoding goes through setCommandsFromJSON, so stored commands come back
                // upper-cased.
                if(!obj.isNull("commands")) cmt.setCommandsFromJSON(obj.getString("commands"));
                if(!obj.isNull("cursor")) cmt.cursor = obj.getString("cursor");
            }
            return cmt;
        }
    }
    
    /**
     * One URL found in the post text: display is the shown text, and url and link are the two URL
     * forms that addExtractedUrl requires.
     */
    public static class ExtractUrl implements Serializable {
		private static final long serialVersionUID = -4730246852759208881L;
		public String display = null;
        public String url = null;
        public String link = null;
        public JSONObject getJsonObject() throws JSONException {
            return getJsonObject(this);
        }
        
        /**
         * Null fields are left out of the object, since org.json drops keys put with null.
         */
        public static JSONObject getJsonObject(ExtractUrl extracted_urls) throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("display", extracted_urls.display);
            obj.put("url", extracted_urls.url);
            obj.put("link", extracted_urls.link);
            return obj;
        }
        /**
         * Returns null for a null object; absent keys leave the fields null.
         */
        public static ExtractUrl getExtractedUrl(JSONObject obj)  throws JSONException {
            ExtractUrl extracted_url = null;
            if(obj == null) {
                extracted_url = null;
            } else {
                extracted_url = new ExtractUrl();
                if(!obj.isNull("display")) extracted_url.display = obj.getString("display");
                if(!obj.isNull("url")) extracted_url.url = obj.getString("url");
                if(!obj.isNull("link")) extracted_url.link = obj.getString("link");
            }
            return extracted_url;
        }
    }
    
    /**
     * Returns the other record when one side is null and throws when the keys differ; two null
     * keys count as equal. Otherwise newRec is returned with only the creation time copied from
     * the existing record. Existing created 1000 and new created 2000 give newRec with created
     * 1000.
     */
    public static UpdateRecord mergeUpdateRecord(final UpdateRecord existingRec, final UpdateRecord newRec) throws Exception {
        if ( existingRec == null ) return newRec; 
        if (newRec == null ) {
            return existingRec;
        }
        
        if (!TextUtils.equals(existingRec.getKey(), newRec.getKey())) {
            throw new Exception("Key are not the same.");
        }
        // Keep the creation time of the existing record.
        newRec.created = existingRec.created;

        return newRec;
    }
    
    @Override
    public String toString() {
        // Debug text; the sources are printed through List.toString, and an absent list shows as
        // empty.
        return "[Key:"+ getKey() +"][contentype::"+ getContentType() +"][cursor:" + getCursor() + "][created:" + getCreatedTs() + "][sources:" + (getSourceApplication() == null? "" : getSourceApplication().toString()) + "][sum: " + getSummary()+"]";
    }
    
    
    
    public void setForwardedCount(final int forwardedCount) {
        this.forwarded_count = forwardedCount;
    }
    public int getForwardedCount(){
        return this.forwarded_count;
    }
    
    /**
     * Negative input becomes 0, for example -5 is stored as 0, so the unset value -1 can only
     * appear before the first call.
     */
    public void setLikeCount(final int like_count) {
        this.like_count = Math.max(like_count, 0);
    }
    public int getLikeCount(){
        return this.like_count;
    }
    /**
     * Null users are ignored; the list is created on the first real add.
     */
    public void addUserLike(final UpdateUser user) {
        if(user != null) {
            if(likes == null) {
                likes = new ArrayList<UpdateUser>();
            }
            likes.add(user);
        }
    }
    public void setUserLikes(List<UpdateUser> likes) {
        this.likes = likes;
    }
    public List<UpdateUser> getUserLikes() {
        return this.likes;
    }
    
    /**
     * Equality covers only the listed fields: key, stream, created and modified times, like and
     * comment counts, tab mask, cursor, summary and body. Sources, users, comments, commands and
     * the favorite flag do not take part. Null strings compare equal to each other through
     * TextUtils.equals.
     */
    @Override
    public boolean equals(Object object) {
        if(object != null && object instanceof UpdateRecord) {
            UpdateRecord item = (UpdateRecord)object;
            if(TextUtils.equals(getKey(), item.getKey()) &&
                TextUtils.equals(getNetworkStream(), item.getNetworkStream())  &&
                getCreatedTs() == item.getCreatedTs() &&
                getModifiedTs() == item.getModifiedTs() &&
                getLikeCount() == item.getLikeCount() &&
                getCommentCount() == item.getCommentCount() &&
                getType() == item.getType() &&
                TextUtils.equals(getCursor(), item.getCursor()) &&
                TextUtils.equals(getSummary(), item.getSummary()) &&
                TextUtils.equals(getBody(), item.getBody())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a small JSON object for display: body, formatted created time and the names of the
     * sources. Strings are passed through Utilities.json_escape before being put. A JSONException
     * is logged and whatever was built so far is returned.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("body", this.getBody() == null ? "" : Utilities.json_escape(this.getBody()));
            // The timestamp is first turned into display text by
            // Constant.getDetailViewCreatedTime.
            json.put("created", Utilities.json_escape(Constant.getDetailViewCreatedTime(this.getCreatedTs())));

            if (this.getSourceApplication() != null) {
                JSONArray srcs = new JSONArray();
                for(SourceApplication src : this.getSourceApplication()) {
                    JSONObject jsrc = new JSONObject();
                    jsrc.put("app_name", src.getName() == null ? "" : Utilities.json_escape(src.getName()));
                    srcs.put(jsrc);
                }
                json.put("src", srcs);
            }
        } catch(JSONException e) {
            Log.e("UpdateRecord", "Json Error: " + e.getMessage());
        }

        return json.toString();
    }

    
    /**
     * Writes the fields that fromReferencePostJSON reads back. Calling the preview getters here
     * runs their lazy computations and caches the results on this record. Errors are logged and
     * the partial object is returned.
     */
    public String toReferencePostJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", this.getKey());
            json.put("created", this.getCreatedTs());
            if (this.getSrcUser() != null) {
                json.put("source_user", getSrcUser().getJsonObject());
                // The body is written under "summary" only for twitter and instagram sources, and
                // fromReferencePostJSON restores it into the body.
                if ((getSrcUser().getNetwork() == NetworkType.twitter || getSrcUser().getNetwork() == NetworkType.instagram) && getBody() != null) {
                    json.put("summary", this.getBody());
                }
            }
            if (this.getForwardeds() != null && !this.getForwardeds().isEmpty()) {
                // Forwards are stored as a JSON array string inside a string value, not as a
                // nested array.
                json.put("forwardeds", this.getForwardedsJSON());
            }
            if(this.getPreviewPicture() != null) {
                json.put("preview_pic", getPreviewPicture().getJsonObject());
            }
            if (this.getPreviewMedia() != null) {
                json.put("preview_media", this.getPreviewMedia());
                // Read straight from the fields, which getPreviewMedia above has just filled when
                // it derived the URL.
                json.put("preview_media_type", this.mediaType);
                json.put("preview_media_title", this.mediaTitle);
            }
            if (this.getCursor() != null) {
                json.put("cursor", this.getCursor());
            }
            if (this.getReferenceUrl() != null) {
                json.put("reference_url", this.getReferenceUrl());
            }
            if (this.getReferenceType() != null) {
                json.put("reference_type", this.getReferenceType());
            }
            
        } catch(JSONException e) {
            Log.e("UpdateRecord", "RP Json Error: " + e.getMessage());
        }

        return json.toString();
    }
    
    
    /**
     * Returns null for null input. Missing keys keep the defaults of UpdateRecord(0). setSrcUser
     * also sets the read flag from the user, and reference_type is stored directly, so
     * getReferenceType will not derive it from the commands.
     */
    public static UpdateRecord fromReferencePostJSON(JSONObject json) throws JSONException {
        UpdateRecord rec = json == null? null: new UpdateRecord(0);

        if (rec!= null) {
            if (!json.isNull("key")) {
                // Also updates _internalKey through setKey.
                rec.setKey(json.getString("key"));
            }
            if (!json.isNull("created")) {
                rec.setCreatedTs(json.getLong("created"));
            }
            if (!json.isNull("source_user")) {
                rec.setSrcUser(UpdateUser.getUser(json.getJSONObject("source_user")));
            }
            if (!json.isNull("forwardeds")) {
                rec.setForwardsFromJSON(json.getString("forwardeds"));
            }
            if (!json.isNull("preview_pic")) {
                rec.setPreviewPicture(AttachmentExtension.PhotoInfo.getPhotoInfo(json.getJSONObject("preview_pic")));
            }
            if (!json.isNull("preview_media")) {
                rec.setPreviewMedia(json.getString("preview_media"));
            }
            if (!json.isNull("preview_media_type")) {
                rec.setPreviewMediaType(json.getString("preview_media_type"));
            }
            if (!json.isNull("preview_media_title")) {
                rec.setPreviewMediaTitle(json.getString("preview_media_title"));
            }
            if (!json.isNull("cursor")) {
                rec.setCursor(json.getString("cursor"));
            }
            if (!json.isNull("reference_url")) {
                rec.setReferenceUrl(json.getString("reference_url"));
            }
            if (!json.isNull("reference_type")) {
                rec.setReferenceType(json.getString("reference_type"));
            }
            if (!json.isNull("summary")) {
                rec.setBody(json.getString("summary"));
            }
        }
        return rec;
    }
    

    /**
     * We need to be able to late bind the content strings if they are not already being carried by the object.
     */
    private void setPreviewTopic() {
        // Precedence: the explicit topic, then the attachment name, then the first non-empty title
        // from an audio or link extension in list order. If nothing is found preview_topic stays
        // null and the next getter call searches again.
        String topic = null;
        if (!TextUtils.isEmpty(this.topic)) {
            topic = this.topic;
            setPreviewTopic(topic);
        } else if (this.attachment != null && !TextUtils.isEmpty(this.attachment.getName())) {
            topic = this.attachment.getName();
            setPreviewTopic(topic);
        } else {
            if (this.attachment != null && this.attachment.getExtenstions() != null) {
                for(AttachmentExtension ext: this.attachment.getExtenstions()) {
                    if (ext instanceof AudioExtension) {
                        
                        // The empty check keeps the first title found; later extensions cannot
                        // replace it, although the loop goes on to the end.
                        if (TextUtils.isEmpty(topic) && !TextUtils.isEmpty(((AudioExtension)ext).title)) {
                            topic = ((AudioExtension)ext).title;
                        }
                    } else if (ext instanceof LinkExtension) {
                        if (TextUtils.isEmpty(topic) && !TextUtils.isEmpty(((LinkExtension)ext).title)) {
                            topic = ((LinkExtension)ext).title;
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(topic)) {
                setPreviewTopic(topic);
            }
        }
    }
    
    /**
     * We need to be able to late bind the content strings if they are not already being carried by the object.
     */
    private void setPreviewBody(final String body) {
        this.preview_body = body;
    }
    /**
     * We need to be able to late bind the content strings if they are not already being carried by the object.
     */
    private void setPreviewBody() {
        // Precedence: body_html, then body, then the attachment's description or caption, then the
        // first extension with text. Picture uses description_html before description, audio uses
        // description before caption, video uses caption before caption_html, and link uses
        // content_html before content_text. With an empty body_html and a body of "Hi", the result
        // is "Hi".
        CharSequence body = null;

        if (!TextUtils.isEmpty(getBodyHtml()) && TextUtils.isEmpty(body)) {
            body = getBodyHtml();
        }
        if (!TextUtils.isEmpty(getBody()) && TextUtils.isEmpty(body)) {
            body = getBody();
        }
        
        if (TextUtils.isEmpty(body)) {
            // Any exception while reading the attachment ends the search and keeps whatever text
            // was found before it.
            try {
                if (this.attachment != null) {

                    if (TextUtils.isEmpty(body) && (!TextUtils.isEmpty(this.attachment.getDescription()) || !TextUtils.isEmpty(this.attachment.getCaption()))) {
                        if (!TextUtils.isEmpty(this.attachment.getDescription())) {
                            body =this.attachment.getDescription();
                        } else {
                            body = this.attachment.getCaption();
                        }
                    }
                    
                    if (this.attachment.getExtenstions() != null) {
                        for(AttachmentExtension ext: this.attachment.getExtenstions()) {
                            if (ext instanceof PictureExtension) {
                                if (TextUtils.isEmpty(body) && (!TextUtils.isEmpty(((PictureExtension)ext).description) || !TextUtils.isEmpty(((PictureExtension)ext).description_html))) {
                                    if (!TextUtils.isEmpty(((PictureExtension)ext).description_html)) {
                                        body = ((PictureExtension)ext).description_html;
                                    } else {
                                        body = ((PictureExtension)ext).description;
                                    }
                                }
                            } else if (ext instanceof AudioExtension) {
                                if (TextUtils.isEmpty(body) && (!TextUtils.isEmpty(((AudioExtension)ext).description) || !TextUtils.isEmpty(((AudioExtension)ext).caption))) {
                                    if (!TextUtils.isEmpty(((AudioExtension)ext).description)) {
                                        body = ((AudioExtension)ext).description;
                                    } else {
                                        body = ((AudioExtension)ext).caption;
                                    }
                                }
                            } else if (ext instanceof VideoExtension) {
                                if (TextUtils.isEmpty(body) && (!TextUtils.isEmpty(((VideoExtension)ext).caption_html) || !TextUtils.isEmpty(((VideoExtension)ext).caption))) {
                                    if (!TextUtils.isEmpty(((VideoExtension)ext).caption)) {
                                        body = ((VideoExtension)ext).caption;
                                    } else if (!TextUtils.isEmpty(((VideoExtension)ext).caption_html)) {
                                        body = ((VideoExtension)ext).caption_html;
                                    }
                                }
                            } else if (ext instanceof LinkExtension) {
                                if (TextUtils.isEmpty(body) && (!TextUtils.isEmpty(((LinkExtension)ext).content_html) || !TextUtils.isEmpty(((LinkExtension)ext).content_text))) {
                                    if (!TextUtils.isEmpty(((LinkExtension)ext).content_html)) {
                                        body = ((LinkExtension)ext).content_html;
                                    } else {
                                        body = ((LinkExtension)ext).content_text;
                                    }
                                }
                            }
                            // Stops at the first extension that supplied text, so later extensions
                            // are not examined.
                            if (!TextUtils.isEmpty(body)) {
                                break;
                            }
                        }
                    }
                } 
            } catch(Exception e) {
            }
        }
        
        // The CharSequence is stored as a String; null stays null, which makes getPreviewBody
        // retry on its next call.
        if (body != null) {
            setPreviewBody(body.toString());
        } else {
            setPreviewBody(null);
        }
    }
    
    /**
     * We need to be able to late bind the content strings if they are not already being carried by the object.
     */
    private void setPreviewStatus(final String status) {
        this.preview_status = status;
    }
    /**
     * We need to be able to late bind the content strings if they are not already being carried by the object.
     */
    private void setPreviewStatus() {
        // Same search as setPreviewBody(), except summary_html and then summary are tried before
        // the body fields. With a summary of "S" and a body of "B", the result is "S".
        String status = null;

        if (!TextUtils.isEmpty(getSummaryHtml()) && TextUtils.isEmpty(status)) {
            status = getSummaryHtml();
        }

        if (!TextUtils.isEmpty(getSummary()) && TextUtils.isEmpty(status)) {
            status = getSummary();
        }
        if (!TextUtils.isEmpty(getBodyHtml()) && TextUtils.isEmpty(status)) {
            status = getBodyHtml();
        }
        if (!TextUtils.isEmpty(getBody()) && TextUtils.isEmpty(status)) {
            status = getBody();
        }
        
        if (TextUtils.isEmpty(status)) {
            try {
                if (this.attachment != null) {

                    if (TextUtils.isEmpty(status) && (!TextUtils.isEmpty(this.attachment.getDescription()) || !TextUtils.isEmpty(this.attachment.getCaption()))) {
                        if (!TextUtils.isEmpty(this.attachment.getDescription())) {
                            status =this.attachment.getDescription();
                        } else {
                            status = this.attachment.getCaption();
                        }
                    }
                    
                    if (this.attachment.getExtenstions() != null) {
                        for(AttachmentExtension ext: this.attachment.getExtenstions()) {
                            if (ext instanceof PictureExtension) {
                                if (TextUtils.isEmpty(status) && (!TextUtils.isEmpty(((PictureExtension)ext).description) || !TextUtils.isEmpty(((PictureExtension)ext).description_html))) {
                                    if (!TextUtils.isEmpty(((PictureExtension)ext).description_html)) {
                                        status = ((PictureExtension)ext).description_html;
                                    } else {
                                        status = ((PictureExtension)ext).description;
                                    }
                                }
                            } else if (ext instanceof AudioExtension) {
                                if (TextUtils.isEmpty(status) && (!TextUtils.isEmpty(((AudioExtension)ext).description) || !TextUtils.isEmpty(((AudioExtension)ext).caption))) {
                                    if (!TextUtils.isEmpty(((AudioExtension)ext).description)) {
                                        status = ((AudioExtension)ext).description;
                                    } else {
                                        status = ((AudioExtension)ext).caption;
                                    }
                                }
                            } else if (ext instanceof VideoExtension) {
                                if (TextUtils.isEmpty(status) && (!TextUtils.isEmpty(((VideoExtension)ext).caption_html) || !TextUtils.isEmpty(((VideoExtension)ext).caption))) {
                                    if (!TextUtils.isEmpty(((VideoExtension)ext).caption)) {
                                        status = ((VideoExtension)ext).caption;
                                    } else if (!TextUtils.isEmpty(((VideoExtension)ext).caption_html)) {
                                        status = ((VideoExtension)ext).caption_html;
                                    }
                                }
                            } else if (ext instanceof LinkExtension) {
                                if (TextUtils.isEmpty(status) && (!TextUtils.isEmpty(((LinkExtension)ext).content_html) || !TextUtils.isEmpty(((LinkExtension)ext).content_text))) {
                                    if (!TextUtils.isEmpty(((LinkExtension)ext).content_html)) {
                                        status = ((LinkExtension)ext).content_html;
                                    } else {
                                        status = ((LinkExtension)ext).content_text;
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(status)) {
                                break;
                            }
                        }
                    }
                } 
            } catch(Exception e) {
            }
        }
        
        // Stores null when nothing was found, so getPreviewStatus tries again next time.
        setPreviewStatus(status);
    }

    /**
     * Picks the preview picture lazily from the attachment extensions; falls back to the
     * user's banner picture when no picture and no check-in photo are found.
     */
    private void setPreviewPicture() {
        // Walks the extensions in order and keeps the first one that yields an image, returning
        // immediately. A check-in extension reached earlier sets forcedPhotoInfo and the walk
        // continues; one that comes after a picture is never reached.
        if (this.attachment != null && this.attachment.getExtenstions() != null) {
            AttachmentExtension.PhotoInfo bImage = null;
            for(AttachmentExtension ext: this.attachment.getExtenstions()) {
                bImage = null;
                if (ext instanceof PictureExtension) {
                    PictureExtension p = ((PictureExtension)ext); 
                    // Picture extensions prefer the large URL, then the medium, then the plain
                    // image.
                    if (p.large_url != null && !TextUtils.isEmpty(p.large_url.url)) {
                        bImage = p.large_url;
                    } else if (p.medium_url != null && !TextUtils.isEmpty(p.medium_url.url)) {
                        bImage = p.medium_url;
                    } else if (p.image != null && !TextUtils.isEmpty(ext.image.url)){
                        bImage = p.image;
                    }
                } else if (ext instanceof VideoExtension) {
                    if (ext.image != null && !TextUtils.isEmpty(ext.image.url)){
                        bImage = ext.image;
                    }
                } else if (ext instanceof AudioExtension) {
                    AudioExtension audio = (AudioExtension) ext;
                    if (audio.image != null && !TextUtils.isEmpty(audio.image.url)) {
                        bImage = audio.image;
                    }
                } else if (ext.image != null && !TextUtils.isEmpty(ext.image.url) && !(ext instanceof GeoExtension)){
                    bImage = ext.image;
                } else if (ext instanceof GeoExtension) {
                    GeoExtension g = (GeoExtension) ext;
                    if (g.place != null && g.place.photo != null) {
                        // Fallback image from the check-in place.
                        forcedPhotoInfo = g.place.photo;
                    }
                }
                
                if (bImage != null) {
                    setPreviewPicture(bImage);
                    return;
                }
            }
        } 
        
        // Reached only when no image was found. The banner fills forcedPhotoInfo and not
        // photoInfo, so getPreviewPicture still returns null and only getForcedPreviewPicture
        // shows the banner.
        if (forcedPhotoInfo == null && getSrcUser() != null && !TextUtils.isEmpty(getSrcUser().getBannerPicUrl())) {
            AttachmentExtension.PhotoInfo pe = new AttachmentExtension.PhotoInfo();
            pe.url = getSrcUser().getBannerPicUrl();
            forcedPhotoInfo = pe;
        }
    }

    /**
     * Sharing, reposting or external sharing give "post"; external link sharing gives "link"; with
     * none of these the field stays null.
     */
    private void setReferenceType() {
        if (supports(CommandType.SHARING)||supports(CommandType.REPOSTING)||supports(CommandType.EXTERNAL_SHARING)) {
            this.referenceType = REFERENCE_TYPE_POST;
        } else if (supports(CommandType.EXTERNAL_LINK_SHARING)) {
            this.referenceType = REFERENCE_TYPE_LINK;
        }
    }
    private void setReferenceType(String referenceType) {
        this.referenceType = referenceType;
    }

    /**
     * We need to be able to late bind the content strings if they are not already being carried by the object.
     */
    private void setPreviewMedia() {
        // The title starts as the attachment name and can be replaced by the extension that
        // supplies the URL. The walk stops at the first extension that gives a non-empty URL, and
        // nothing is stored if none does.
        if (this.attachment != null && this.attachment.getExtenstions() != null) {
            String url = null;
            String type = null;
            String title = this.attachment.getName();
            for (AttachmentExtension ext: this.attachment.getExtenstions()) {
                if (ext instanceof VideoExtension) {
                    VideoExtension data = (VideoExtension)ext;
                    
                    // Get the URL and substitute bb for h264 then flash if needed
                    if(data.getUrl() != null && data.getUrl().length() > 0) {
                        url = data.getUrl();
                    } else if (data.v_bb != null && data.v_bb.length() > 0) {
                        url = data.v_bb;
                    } else if (data.v_h264 != null && data.v_h264.length() > 0) {
                        url = data.v_h264;
                    } else if (data.v_flash != null && data.v_flash.length() > 0) {
                        url = data.v_flash;
                    }
                    
                    // The caption replaces the title even when this video's URL is then dropped,
                    // so a later link without a title keeps the caption.
                    if (!TextUtils.isEmpty(data.caption)) {
                        title = data.caption;
                    }
                    
                    // URLs containing "facebook.com/video" are discarded, so the search moves on
                    // to the next extension.
                    if (url == null || TextUtils.indexOf(url, "facebook.com/video") > -1) {
                        url = null;
                    } else {
                        type = MEDIA_TYPE_VIDEO;
                    }
                    
                } else if (ext instanceof AudioExtension) {
                    AudioExtension audio = (AudioExtension)ext;
                    if (!TextUtils.isEmpty(audio.song_url)) {
                        url = audio.song_url;
                        // The audio title replaces the current title even when it is empty.
                        title = audio.title;
                        type = MEDIA_TYPE_AUDIO;
                    }
                } else if (ext instanceof LinkExtension) {
                    LinkExtension data = (LinkExtension) ext;
                     if (!TextUtils.isEmpty(data.getUrl())) {
                         url = data.getUrl();
                         type = MEDIA_TYPE_LINK;
                         if (!TextUtils.isEmpty(data.title)) {
                             title = data.title;
                         }
                     }
                }
          
                if (!TextUtils.isEmpty(url)) {
                    break;
                }
            }
            // Nothing is stored when no extension provided a media url
            if (!TextUtils.isEmpty(url)) {
                this.mediaUrl = url;
                this.mediaType = type;
                this.mediaTitle = title;
            }
        }
    }
    
    public static UpdateRecord clone(final UpdateRecord source) {
        return null;
    }
    
    /**
     * Uses the topic when it is non-empty, otherwise the summary, which may be null.
     */
    public String getSubject() {
        return TextUtils.isEmpty(this.topic) ? this.summary : this.topic;
    }
}
