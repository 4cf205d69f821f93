/*
 * Fixed set of endpoint constants, each pairing a path or absolute URL with an optional rootNode
 * string. Because the constructor is private, only the constants declared here exist. toString
 * yields the path, and equals compares by identity or by that string.
 */
package com.calbevo.lib.web.request;

import com.calbevo.lib.web.ConnectionManager;

public class RequestURI {
	/**
	 * Only XML is defined.
	 */
	public static enum POST_TYPE {
		XML;
	}
	
	// for URL parameters
	public static final String REQUEST_ARG_USER_ID = "u";
	/**
	 * Query-parameter names, sent as short keys.
	 */
	public static final String REQUEST_ARG_USERNAME = "un";
	public static final String REQUEST_ARG_NETWORK = "n";
	public static final String REQUEST_ARG_ORIGINAL_URL = "url";
	public static final String REQUEST_ARG_REDIRECT = "redirect";
	public static final String REQUEST_ARG_TYPE = "type";

    /**
     * Relative path with no rootNode; most entries below follow this form.
     */
    public static final RequestURI SIGNIN = new RequestURI("/signIn", null);
    /**
     * Absolute URL fixed at class initialization from getBaseHTTPUrl, so it always uses http and
     * the domain value read at that moment.
     */
    public static final RequestURI GETIP = new RequestURI(ConnectionManager.getBaseHTTPUrl()+"/getip", null);
	public static final RequestURI FB_SIGNIN = new RequestURI("/fb_signin", null);
	public static final RequestURI SYNC_PROFILE = new RequestURI("/syncprofile", null);
	public static final RequestURI ADD_SUBSCRIPTION = new RequestURI("/addsubscription", null);
	/**
	 * Second argument is the rootNode returned by getRootNode.
	 */
	public static final RequestURI POKE = new RequestURI("/poke", "poke");
	public static final RequestURI STREAM_POKE = new RequestURI("/stream/poke", null);
	public static final RequestURI STREAM_UPDATES = new RequestURI("/stream/updates", null);
	public static final RequestURI STREAM_SUBSCRIBE = new RequestURI("/stream/subscribe", null);
	public static final RequestURI STREAM_UNSUBSCRIBE = new RequestURI("/stream/unsubscribe", null);
	public static final RequestURI CHECK_INVITE_CODE = new RequestURI("/invitecode", null);
	public static final RequestURI INVITE_CODE_DISABLED = new RequestURI("/isInviteDisabled", null);
	/**
	 * "create" is also the rootNode of CREATE_NETWORK_ACCOUNT, so rootNode values are not unique.
	 */
	public static final RequestURI CREATE_SS_ACCOUNT = new RequestURI("/create", "create");

    public static final RequestURI SEND_INVITES = new RequestURI("/sendinvite", "invite");
    public static final RequestURI CREATE_NETWORK_ACCOUNT = new RequestURI("/network/create", "create");
    public static final RequestURI UPDATE_NETWORK_ACCOUNT = new RequestURI("/network/update", "update");
    public static final RequestURI REMOVE_NETWORK_ACCOUNT = new RequestURI("/network/remove", null);
    public static final RequestURI LIKES = new RequestURI("/social/likes", null);
    public static final RequestURI LIKE = new RequestURI("/social/like", null);
    public static final RequestURI UNLIKE = new RequestURI("/social/unlike", null);
	public static final RequestURI CREATE_FAVORITE = new RequestURI("/social/favorite", null);
	public static final RequestURI DESTROY_FAVORITE = new RequestURI("/social/unfavorite", null);
    public static final RequestURI DELETE_UPDATE = new RequestURI("/social/delete", null);
    public static final RequestURI NETWORK_USER_INFO = new RequestURI("/social/info", null);
    
    public static final RequestURI IMAGE_MANIPULATOR = new RequestURI("/img_m", null);
    /**
     * Shares rootNode "updates" with UPDATE_STATUS.
     */
    public static final RequestURI USER_UPDATES = new RequestURI("/social/userupdates", "updates");
    public static final RequestURI USER_ALBUMS = new RequestURI("/social/useralbums", "albums");
    public static final RequestURI ALBUM_PHOTOS = new RequestURI("/social/photos", null);
    public static final RequestURI CONTACTS = new RequestURI("/contacts", null);
    public static final RequestURI CONTACTS_SYNC = new RequestURI("/contacts/sync", null);
    public static final RequestURI FRIENDS = new RequestURI("/social/friends", null);
    public static final RequestURI CREATE_FRIENDSHIP = new RequestURI("/social/friends/create", null);
    public static final RequestURI DESTROY_FRIENDSHIP = new RequestURI("/social/friends/destroy", null);
    public static final RequestURI CREATE_BLOCK = new RequestURI("/social/friends/create_block", null);
    public static final RequestURI DESTROY_BLOCK = new RequestURI("/social/friends/destroy_block", null);
    
    public static final RequestURI SEARCH = new RequestURI("/search", "searches");
    public static final RequestURI UPDATE_STATUS = new RequestURI("/social/updatestatus", "updates");
    public static final RequestURI PRIVATE_MESSAGE = new RequestURI("/social/privatemessage", "private");
    public static final RequestURI POST_PHOTO = new RequestURI("/social/postphoto", "photos");
    public static final RequestURI PHOTO_DETAIL = new RequestURI("/social/photos/detail", null);

    public static final RequestURI SHOW_PLACE_TIPS = new RequestURI("/social/checkin/tips", null);
    public static final RequestURI SHOW_DETAIL = new RequestURI("/social/detail", null);
    public static final RequestURI GET_COMMENTS = new RequestURI("/social/comments", null);
    public static final RequestURI ADD_COMMENT = new RequestURI("/social/comment/add", null);
    public static final RequestURI REPOST = new RequestURI("/social/repost", null);
    public static final RequestURI SHORT_URL = new RequestURI("/social/shortUrl", null);
    

    /**
     * Twitter-specific paths, unlike the "/social" entries.
     */
    public static final RequestURI TWITTER_USER_FAVORITES = new RequestURI("/twitter/favorites", "favorites");
	public static final RequestURI TWITTER_USER_REPLIES = new RequestURI("/twitter/replies", "replies");

    public static final RequestURI CHECKIN_PLACES = new RequestURI("/social/checkin/places", null);
    public static final RequestURI ADD_CHECKIN = new RequestURI("/social/checkin/add", "checkins");
    
    public static final RequestURI NEARME_PLACES = new RequestURI("/nearme/places", "places");
    public static final RequestURI APP_OPEN = new RequestURI("/metrics/openapp", null);
    
    public static final RequestURI TWITTER_REPORT_SPAM = new RequestURI("/twitter/spam", null);
    public static final RequestURI TWITTER_TRENDS = new RequestURI("/twitter/trends", null);

    public static final RequestURI POPULAR_PHOTOS = new RequestURI("/social/photos/popular", null);
    
    public static final RequestURI GET_MUTES = new RequestURI("/stream/mutes", null);
    public static final RequestURI ADD_MUTE = new RequestURI("/stream/mute", null);
    public static final RequestURI REMOVE_MUTE = new RequestURI("/stream/unmute", null);


    /**
     * Absolute URL on the separate ads domain, fixed when the class initializes.
     */
    public static final RequestURI APPIA_GET_ADS = new RequestURI("http://" + com.calbevo.lib.Constant.ads_domain + "/getAds", null);


    // Private:
	private String value;
	/**
	 * Null for every constant built with a null second argument.
	 */
	private String rootNode;

	/**
	 * Stores both arguments as given, without validation.
	 */
	private RequestURI(String _value, String _root) {
		value = _value;
		rootNode = _root;
	}

	/**
	 * May return null; check before use.
	 */
	public String getRootNode() {
		return rootNode;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Overloads, rather than overrides, equals(Object). It is true for the same instance or an
	 * equal string, and a null argument throws NullPointerException at in.toString().
	 */
	public boolean equals(RequestURI in) {
		if (this == in) {
			return true;
		}

		return this.toString().equals(in.toString());
	}
}
