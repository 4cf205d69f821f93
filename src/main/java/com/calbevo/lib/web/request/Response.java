package com.calbevo.lib.web.request;

import java.util.Hashtable;

/**
 * This class represents a web response.
 * Depending the {@link com.calbevo.lib.web.request.Response#getCode() response code}, there may be extra content stored in the response.
 * A call to {@link com.calbevo.lib.web.request.Response#getContent(String) getContent} allows you to extract this data.
 */
public final class Response {

	/** Indicates that there was a connection problem. */
	public static final int CONNECTION_PROBLEM = -500;

	/**
	 * Indicates that there was an issue connecting to the server
	 */
	public static final int RESPONSECODE_CONNECTION_FAILED = -1;

	/** HTTP code for successful creation */
	public static final int CREATED = 201;

	/**
	 * Keys for the content map. Each value is stored with setContent and read back with getContent
	 * under the same key.
	 */
	public static final String KEY_RESPONSE_REQUEST_ID = "com.calbevo.lib.web.request.REQUEST_ID";
	public static final String KEY_RESPONSE_PROCESSING_STATE = "com.calbevo.lib.web.request.PROCESSING_STATE";
	public static final String KEY_PAYLOAD = "com.calbevo.lib.web.request.KEY_PAYLOAD";
	public static final String KEY_ALBUMS = "com.calbevo.lib.web.request.KEY_ALBUMS";
	public static final String KEY_PLACES = "com.calbevo.lib.web.request.KEY_PLACES";
	public static final String KEY_PHOTOS = "com.calbevo.lib.web.request.KEY_PHOTOS";
	public static final String KEY_FRIENDSHIP_STATUS = "com.calbevo.lib.web.request.friendship";
	public static final String KEY_TREND_TOPICS = "com.calbevo.lib.web.request.trend_topics";
	public static final String KEY_ATTRIBUTES = "com.calbevo.lib.web.request.attributes";
	public static final String KEY_PREV_TOKEN = "com.calbevo.lib.web.request.KEY_PREV_TOKEN";
	public static final String KEY_NEXT_TOKEN = "com.calbevo.lib.web.request.KEY_NEXT_TOKEN";
	public static final String KEY_RESPONSE_COUNT = "com.calbevo.lib.web.request.KEY_RESPONSE_COUNT";
	public static final String KEY_SUPPORTED_NETWORKS = "com.calbevo.lib.web.request.KEY_SUPPORTED_NETWORKS";
	public static final String KEY_CONTACTS = "com.calbevo.lib.web.request.KEY_USER_CONTACTS";
	public static final String KEY_PROFILE = "com.calbevo.lib.web.request.KEY_USER_PROFILE";
	public static final String KEY_RESPONSE_LOCATION = "com.calbevo.lib.web.request.KEY_LOCATION";
	public static final String KEY_FB_ACCOUNT_STATUS = "com.calbevo.lib.web.request.KEY_FB_ACCOUNT_STATUS";
	public static final String KEY_ERROR = "com.calbevo.lib.web.request.KEY_ERROR";
	public static final String KEY_MUTES = "com.calbevo.lib.web.request.KEY_MUTES";
	public static final String KEY_FB_EMAIL = "com.calbevo.lib.web.request.KEY_FB_EMAIL";
	public static final String KEY_SYNC_TOKEN = "com.calbevo.lib.web.request.KEY_SYNC_TOKEN";
	public static final String KEY_PROFILE_SYNC_TOKEN = "com.calbevo.lib.web.request.KEY_PROFILE_SYNC_TOKEN";
	public static final String KEY_SHORT_URL = "com.calbevo.lib.web.request.KEY_SHORT_URL";
	public static final String KEY_ENABLE_ADVANCED_FEATURES = "com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES";
	public static final String KEY_PHOTO_URL_HASH = "com.calbevo.lib.web.request.KEY_PHOTO_URL_HASH";

	public static final String USER_INFO = "com.calbevo.lib.web.request.USER_INFO";

	/**
	 * Starts as RESPONSECODE_CONNECTION_FAILED, so a Response whose code is never set reads as a
	 * failed connection.
	 */
	public int responseCode = RESPONSECODE_CONNECTION_FAILED;
	public SocialScopeError ex = null;

	public String contentType = null;
	public String charset = null;

	/** Mapped content retrieved from a web response */
	protected Hashtable<String, Object> content = null;

	/** Creates a Response with no content and no error */
	public Response() {

		content = null;
		ex = null;
	}

	/**
	 * 
	 * @return the response code
	 */
	public int getCode() {

		return responseCode;
	}

	/**
	 * 
	 * @param key
	 *            the key the content was stored under
	 * @return content attached to key, or null if there is none
	 */
	public Object getContent(String key) {

		// Returns null both when nothing was ever stored and when the key is absent, so callers
		// cannot tell these cases apart.
		return content != null ? content.get(key) : null;
	}

	/**
	 * 
	 * @param key
	 *            the key to store the content under; ignored if null or empty
	 * @param value
	 *            the content to store; ignored if null
	 */
	public void setContent(String key, Object value) {

		// Hashtable rejects null keys and values with a NullPointerException, so this guard skips
		// them instead. Empty keys are skipped too. Storing under an existing key replaces the
		// earlier value.
		if (key != null && !"".equals(key) && value != null) {

			// The map is created only on the first stored value, which is why getContent must
			// handle a null map.
			if (content == null)
				content = new Hashtable<>();

			content.put(key, value);
		}
	}

	/**
	 * 
	 * @param ex
	 *            the error object of this response
	 */
	public void setException(SocialScopeError ex) {

		this.ex = ex;
	}

	/**
	 * 
	 * @return the error object of this response
	 */
	public SocialScopeError getException() {

		return ex;
	}

	/**
	 * Pairs an error code with an optional message. The message may be null.
	 */
	public static class SocialScopeError {

		public static final int UNAUTHORIZED_VERSION_CODE = 402;

		private int _code;
		private CharSequence _message;

		public SocialScopeError(int code, CharSequence message) {

			_code = code;
			_message = message;
		}

		public int getCode() {

			return _code;
		}

		public CharSequence getMessage() {

			return _message;
		}

		public String getMessageAsString() {

			// Gives null rather than the text "null" when there is no message.
			return _message == null ? null : _message.toString();
		}

		@Override
		public String toString() {

			// Example: code 402 with message "denied" gives "(402) - denied". A null message
			// prints as "(402) - null".
			return "(" + _code + ") - " + _message;
		}
	}
}
