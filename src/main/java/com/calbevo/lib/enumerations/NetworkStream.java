/*
 * Models one subscribable content stream: a numeric stream id, the network it belongs to, a type
 * code, display text, account and subscription flags, and an optional sample item. getJsonObject
 * writes these fields to a flat JSON object with fixed keys, and getNetworkStream and
 * setNetworkStream read the same keys back. Serializable lets the whole object go through Java
 * serialization as well. The navigation, home-screen and stream-screen lookups first match the
 * stream id and fall back to the network id; getListIcon uses the stream id alone, and getTabIcon
 * the network id alone.
 */
package com.calbevo.lib.enumerations;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.vo.item.UpdateRecord;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comparable is raw, so compareTo takes Object and checks the runtime type itself.
 */
public class NetworkStream implements Serializable, Comparable {

    /**
     * Java serialization matches this value against the stored form, so streams serialized earlier
     * can be read back only while it stays the same.
     */
    private static final long serialVersionUID = -1368228200805656729L;

    /**
     * Codes stored in mType. They go out under the "type" key as a number and are narrowed to
     * short when read back.
     */
    public static final short TYPE_ACCOUNT_FEED = 1;
    public static final short TYPE_ACCOUNT_GROUP = 2;
    public static final short TYPE_NETWORK_FEED = 3;
    public static final short TYPE_NOTIFICATION = 4;
    public static final short TYPE_MESSAGE = 5;
    public static final short TYPE_SEARCH = 6;
    public static final short TYPE_USER = 7;
    public static final short TYPE_PAGE = 8;

    /**
     * Stream ids share the mId space and are matched against it in the icon lookups. They are not
     * declared in numeric order, and some numbers in the range are unused. A new stream id without
     * icon cases falls back to the network icon, or to null in getListIcon.
     */
    public static final int STREAM_REDDIT_VIDEOS = 12;
    public static final int STREAM_REDDIT_AWW = 13;
    public static final int STREAM_REDDIT_FUNNY = 14;
    public static final int STREAM_REDDIT_WORLD_NEWS = 15;
    public static final int STREAM_REDDIT_PICS = 16;
    public static final int STREAM_REDDIT_GAMING = 17;
    public static final int STREAM_REDDIT_US_POLITICS = 18;
    public static final int STREAM_REDDIT_FRONT_PAGE = 11;
    public static final int STREAM_REDDIT_DEALS = 41;

    public static final int STREAM_LEVIS = 19;
    public static final int STREAM_BUREAU_TRADE = 20;
    public static final int STREAM_SLICKDEALS = 21;
    public static final int STREAM_NFL_MEMES = 22;
    public static final int STREAM_NBA_MEMES = 23;
    public static final int STREAM_MLB_MEMES = 24;
    public static final int STREAM_HOCKEY_MEMES = 25;
    public static final int STREAM_BLEACHER_REPORT = 26;
    public static final int STREAM_UNCRATE = 27;
    public static final int STREAM_THINKGEEK = 28;
    public static final int STREAM_EBAY = 29;
    public static final int STREAM_EBAY_FASHION = 30;
    public static final int STREAM_POR_HOMME = 31;
    public static final int STREAM_BBC_WORLD_NEWS = 33;
    public static final int STREAM_THE_VERGE = 34;
    public static final int STREAM_GROUPON_SF = 38;
    public static final int STREAM_THREADLESS = 37;
    public static final int STREAM_MODCLOTH = 39;
    public static final int STREAM_ANDROID_NEWS = 40;

    /**
     * Holds the stream id. It is matched against the STREAM_ constants in the icon lookups and is
     * the only key compareTo orders by.
     */
    protected int mId;
    /**
     * Holds the network code, narrowed to a byte on read. The icon lookups use it as their
     * fallback when the stream id matches no STREAM_ constant.
     */
    protected byte mNetworkId;
    protected String mName;
    protected short mType;
    protected String mDescription;
    /**
     * When non-empty, this takes the place of the numeric id in getNetworkType.
     */
    protected String mLegacyName;
    protected boolean mIsAccountRequired;
    protected boolean mAutoSubscribe;
    /**
     * Holds an optional sample item. It is written to JSON only when non-null, and a parse failure
     * on read leaves it unchanged.
     */
    protected UpdateRecord mDisplayItem = null;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public byte getNetworkId() {
        return mNetworkId;
    }

    public void setNetworkId(byte id) {
        mNetworkId = id;
    }

    public short getType() {
        return mType;
    }

    public void setType(short type) {
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public String getLegacyName() {
        return mLegacyName;
    }

    public void setLegacyName(String name) {
        mLegacyName = name;
    }

    /**
     * Returns the legacy name if it has text, or else the id as a string. For example, id 21 with
     * a null or "" legacy name gives "21". TextUtils.isEmpty treats null and "" alike.
     */
    public String getNetworkType() {
        return !TextUtils.isEmpty(mLegacyName) ? mLegacyName : String.valueOf(mId);
    }

    public boolean isAccountRequired() {
        return mIsAccountRequired;
    }

    public void setIsAccountRequired(boolean isNeeded) {
        mIsAccountRequired = isNeeded;
    }

    public boolean IsAutoSubscribed() {
        return mAutoSubscribe;
    }

    public void setAutoSubscribe(boolean autoSubscribe) {
        mAutoSubscribe = autoSubscribe;
    }

    public UpdateRecord getDisplayItem() {
        return mDisplayItem;
    }

    public void setDisplayItem(UpdateRecord item) {
        mDisplayItem = item;
    }

    /**
     * Serializes this instance through the overload below.
     */
    public JSONObject getJsonObject() throws JSONException {
        return getJsonObject(this);
    }

    /**
     * Serializes the argument rather than this, so any instance can write any other. On Android,
     * JSONObject.put with a null value removes the key, so a null name, description or legacy name
     * is left out. On read, a missing key and an explicit JSON null are both skipped, so they
     * round-trip to the same state.
     */
    public JSONObject getJsonObject(NetworkStream type) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", type.mId);
        obj.put("network", type.mNetworkId);
        obj.put("type", type.mType);
        obj.put("name", type.mName);
        obj.put("description", type.mDescription);
        obj.put("legacy_name", type.mLegacyName);
        obj.put("account_required", type.mIsAccountRequired);
        obj.put("auto_subscribe", type.mAutoSubscribe);
        // The nested value comes from the display item's own reference-post form; setNetworkStream
        // reads it back with the matching fromReferencePostJSON.
        if (type.mDisplayItem != null)
            obj.put("display_item", type.mDisplayItem.toReferencePostJSON());

        return obj;
    }

    /**
     * A null or empty string gives null instead of an exception. Malformed JSON still throws
     * JSONException from the JSONObject constructor.
     */
    public static NetworkStream getNetworkStream(String content) throws JSONException {
        return TextUtils.isEmpty(content) ? null : getNetworkStream(new JSONObject(content));
    }

    /**
     * Starts from a new instance, so each key absent from obj leaves its field at the Java
     * default: 0, null or false.
     */
    public static NetworkStream getNetworkStream(JSONObject obj) throws JSONException {
        if (obj == null) return null;

        NetworkStream type = new NetworkStream();
        return type.setNetworkStream(obj);
    }

    public NetworkStream setNetworkStream(String content) throws JSONException {
        return setNetworkStream(new JSONObject(content));
    }

    /**
     * Overwrites only the fields whose keys are present and not JSON null, and keeps the current
     * value for the rest. On an existing instance this merges the object into it rather than
     * replacing it. A null obj changes nothing and still returns this.
     */
    public NetworkStream setNetworkStream(JSONObject obj) throws JSONException {
        if (obj != null) {
            if (!obj.isNull("id"))
                mId = obj.getInt("id");
            // The cast to short keeps only the low 16 bits, so 70000 becomes 4464 (70000 - 65536).
            if (!obj.isNull("type"))
                mType = (short) obj.getInt("type");
            // The cast to byte keeps only the low 8 bits, so a network value of 200 becomes -56.
            // Network constants must fit in -128..127 to survive the round trip.
            if (!obj.isNull("network"))
                mNetworkId = (byte) obj.getInt("network");
            if (!obj.isNull("name"))
                mName = obj.getString("name");
            if (!obj.isNull("description"))
                mDescription = obj.getString("description");
            if (!obj.isNull("legacy_name"))
                mLegacyName = obj.getString("legacy_name");
            if (!obj.isNull("account_required"))
                mIsAccountRequired = obj.getBoolean("account_required");
            if (!obj.isNull("auto_subscribe"))
                mAutoSubscribe = obj.getBoolean("auto_subscribe");
            // The value is read as a string and parsed again into a JSONObject. Any exception from
            // parsing or from fromReferencePostJSON is swallowed, so a bad display item never
            // fails the whole stream, and mDisplayItem keeps whatever it held before.
            if (!obj.isNull("display_item"))
                try {
                    mDisplayItem = UpdateRecord.fromReferencePostJSON(new JSONObject(obj.getString("display_item")));
                } catch (Exception e) {
                }
        }
        return this;
    }

    @Override
    public int compareTo(Object anotherNetwork) throws ClassCastException {
        if (!(anotherNetwork instanceof NetworkStream))
            throw new ClassCastException("A NetworkType object expected.");

        // Explicit < and > tests give -1, 0 or 1 without subtracting ids, so the sign stays right
        // even for ids at the ends of the int range. For example, ids 11 and 41 give -1, and two
        // streams with equal ids compare as 0 whatever their other fields are.
        return this.mId < ((NetworkStream) anotherNetwork).getId() ? -1
                : this.mId > ((NetworkStream) anotherNetwork).getId() ? 1 : 0;
    }

    /**
     * Returns a selector drawable loaded through the given Context's resources. The result depends
     * only on the network id.
     */
    public Drawable getTabIcon(Context context) {
        boolean iconSelected = false;
        Drawable drawable = null;
        // This switch has only a default branch, so iconSelected stays false and the network
        // switch below always decides the drawable.
        switch (this.mId) {
            default:
            break;
        }

        if (!iconSelected) {
            // Every branch here assigns a drawable, so the method never returns the initial null.
            switch (this.mNetworkId) {
                case NetworkType.facebook:
                    drawable = context.getResources().getDrawable(R.drawable.drawer_icons_facebook_selector);
                    break;

                case NetworkType.foursq:
                    drawable = context.getResources().getDrawable(R.drawable.drawer_icons_foursquare_selector);
                    break;

                case NetworkType.twitter:
                    drawable = context.getResources().getDrawable(R.drawable.drawer_icons_twitter_selector);
                    break;

                case NetworkType.tumblr:
                    drawable = context.getResources().getDrawable(R.drawable.drawer_icons_tumblr_selector);
                    break;

                case NetworkType.instagram:
                    drawable = context.getResources().getDrawable(R.drawable.drawer_icons_instagram_selector);
                    break;

                // Network ids without their own case reuse the selector of one of the listed cases
                // rather than getting a generic icon.
                default:
                    drawable = context.getResources().getDrawable(R.drawable.drawer_icons_twitter_selector);
                    break;
            }
        }

        return drawable;
    }

    /**
     * Delegates to the static lookup with this stream's network and stream ids. The byte network
     * id widens to int with its sign kept.
     */
    public int getNavigationIconResource() {
        return NetworkStream.getNavigationIconResource(mNetworkId, mId);
    }

    /**
     * Returns a drawable held in a static field of Constant, shared by all callers. Only the
     * stream id is consulted, so there is no network fallback here, unlike the resource lookups.
     */
    public static Drawable getListIcon(int streamId) {

        Drawable icon = null;

        // The first nine cases fall through to one shared icon. Each other listed id has a single
        // case of its own.
        switch (streamId) {
            case STREAM_REDDIT_FRONT_PAGE:
            case STREAM_REDDIT_VIDEOS:
            case STREAM_REDDIT_AWW:
            case STREAM_REDDIT_FUNNY:
            case STREAM_REDDIT_WORLD_NEWS:
            case STREAM_REDDIT_PICS:
            case STREAM_REDDIT_GAMING:
            case STREAM_REDDIT_US_POLITICS:
            case STREAM_REDDIT_DEALS:
                icon = Constant.reddit_icon;
                break;

            case STREAM_ANDROID_NEWS:
                icon = Constant.androidnews_icon;
                break;
            case STREAM_MODCLOTH:
                icon = Constant.modcloth_icon;
                break;
            case STREAM_LEVIS:
                icon = Constant.levis_icon;
                break;
            case STREAM_BUREAU_TRADE:
                icon = Constant.boft_icon;
                break;
            case STREAM_SLICKDEALS:
                icon = Constant.slickdeals_icon;
                break;
            case STREAM_NFL_MEMES:
                icon = Constant.nflmemes_icon;
                break;
            case STREAM_NBA_MEMES:
                icon = Constant.nbamemes_icon;
                break;
            case STREAM_MLB_MEMES:
                icon = Constant.mlbmemes_icon;
                break;
            case STREAM_HOCKEY_MEMES:
                icon = Constant.hockeymemes_icon;
                break;
            case STREAM_EBAY:
                icon = Constant.ebay_icon;
                break;
            case STREAM_EBAY_FASHION:
                icon = Constant.ebayfashion_icon;
                break;
            case STREAM_POR_HOMME:
                icon = Constant.porhomme_icon;
                break;
            case STREAM_BBC_WORLD_NEWS:
                icon = Constant.bbcworldnews_icon;
                break;
            case STREAM_THE_VERGE:
                icon = Constant.theverge_icon;
                break;
            case STREAM_BLEACHER_REPORT:
                icon = Constant.bleacherreport_icon;
                break;
            case STREAM_UNCRATE:
                icon = Constant.uncrate_icon;
                break;
            case STREAM_THINKGEEK:
                icon = Constant.thinkgeek_icon;
                break;
            case STREAM_THREADLESS:
                icon = Constant.threadless_icon;
                break;
            case STREAM_GROUPON_SF:
                icon = Constant.groupon_icon;
                break;

        }

        return icon;
    }

    /**
     * Resolves a drawable resource id in two passes. A stream-specific match wins, and otherwise
     * the network decides. For example, streamId 12 hits the shared nine-id group; streamId 35,
     * which no constant uses, falls through to the network switch.
     */
    public static int getNavigationIconResource(int net, int streamId) {
        // -1 marks that no stream-specific icon was found yet. The network switch always replaces
        // it, so callers never receive -1.
        int resourceId = -1;
        switch (streamId) {
            case STREAM_REDDIT_FRONT_PAGE:
            case STREAM_REDDIT_VIDEOS:
            case STREAM_REDDIT_AWW:
            case STREAM_REDDIT_FUNNY:
            case STREAM_REDDIT_WORLD_NEWS:
            case STREAM_REDDIT_PICS:
            case STREAM_REDDIT_GAMING:
            case STREAM_REDDIT_US_POLITICS:
            case STREAM_REDDIT_DEALS:
                resourceId = R.drawable.ic_actionbar_reddit;
                break;

            case STREAM_ANDROID_NEWS:
                resourceId = R.drawable.ic_actionbar_androidnews;
                break;
            case STREAM_MODCLOTH:
                resourceId = R.drawable.ic_actionbar_modcloth;
                break;
            case STREAM_LEVIS:
                resourceId = R.drawable.ic_actionbar_levis;
                break;
            case STREAM_BUREAU_TRADE:
                resourceId = R.drawable.ic_actionbar_boft;
                break;
            case STREAM_SLICKDEALS:
                resourceId = R.drawable.ic_actionbar_slickdeals;
                break;
            case STREAM_NFL_MEMES:
                resourceId = R.drawable.ic_actionbar_nflmemes;
                break;
            case STREAM_NBA_MEMES:
                resourceId = R.drawable.ic_actionbar_nbamemes;
                break;
            case STREAM_MLB_MEMES:
                resourceId = R.drawable.ic_actionbar_mlbmemes;
                break;
            case STREAM_HOCKEY_MEMES:
                resourceId = R.drawable.ic_actionbar_hockeymemes;
                break;
            case STREAM_EBAY:
                resourceId = R.drawable.ic_actionbar_ebay;
                break;
            // Ids 29 and 30 share one drawable in this lookup, while getListIcon gives them
            // separate icons.
            case STREAM_EBAY_FASHION:
                resourceId = R.drawable.ic_actionbar_ebay;
                break;
            case STREAM_POR_HOMME:
                resourceId = R.drawable.ic_actionbar_porhomme;
                break;
            case STREAM_BBC_WORLD_NEWS:
                resourceId = R.drawable.ic_actionbar_bbcworldnews;
                break;
            case STREAM_THE_VERGE:
                resourceId = R.drawable.ic_actionbar_theverge;
                break;
            case STREAM_BLEACHER_REPORT:
                resourceId = R.drawable.ic_actionbar_bleacherreport;
                break;
            case STREAM_UNCRATE:
                resourceId = R.drawable.ic_actionbar_uncrate;
                break;
            case STREAM_THINKGEEK:
                resourceId = R.drawable.ic_actionbar_thinkgeek;
                break;
            case STREAM_THREADLESS:
                resourceId = R.drawable.ic_actionbar_threadless;
                break;
            case STREAM_GROUPON_SF:
                resourceId = R.drawable.ic_actionbar_groupon;
                break;

        }

        // Reached only when the stream id matched no case above. The net argument is an int, so a
        // caller may pass values outside the byte range that mNetworkId can hold.
        if (resourceId == -1) {
            switch (net) {
                case NetworkType.twitter:
                    resourceId = R.drawable.ic_actionbar_twitter;
                    break;

                case NetworkType.facebook:
                    resourceId = R.drawable.ic_actionbar_facebook;
                    break;

                case NetworkType.instagram:
                    resourceId = R.drawable.ic_actionbar_instagram;
                    break;

                case NetworkType.foursq:
                    resourceId = R.drawable.ic_actionbar_foursquare;
                    break;

                case NetworkType.tumblr:
                    resourceId = R.drawable.ic_actionbar_tumblr;
                    break;

                // Any network without its own case, including one handled only in the screen-icon
                // lookups, gets the generic activity icon.
                default:
                    resourceId = R.drawable.ic_actionbar_activity;
                    break;
            }
        }

        return resourceId;
    }

    /**
     * Follows the same two-pass scheme as the static navigation lookup, reading this instance's id
     * and network id directly. The result is never -1, because every branch of the fallback switch
     * assigns a resource.
     */
    public int getHomeScreenIcon() {
        int resourceId = -1;
        switch (this.mId) {
            case STREAM_REDDIT_FRONT_PAGE:
            case STREAM_REDDIT_VIDEOS:
            case STREAM_REDDIT_AWW:
            case STREAM_REDDIT_FUNNY:
            case STREAM_REDDIT_WORLD_NEWS:
            case STREAM_REDDIT_PICS:
            case STREAM_REDDIT_GAMING:
            case STREAM_REDDIT_US_POLITICS:
            case STREAM_REDDIT_DEALS:
                resourceId = R.drawable.ic_home_screen_reddit;
                break;

            case STREAM_ANDROID_NEWS:
                resourceId = R.drawable.ic_home_screen_androidnews;
                break;
            case STREAM_MODCLOTH:
                resourceId = R.drawable.ic_home_screen_modcloth;
                break;
            case STREAM_LEVIS:
                resourceId = R.drawable.ic_home_screen_levis;
                break;
            case STREAM_BUREAU_TRADE:
                resourceId = R.drawable.ic_home_screen_boft;
                break;
            case STREAM_SLICKDEALS:
                resourceId = R.drawable.ic_home_screen_slickdeals;
                break;
            case STREAM_NFL_MEMES:
                resourceId = R.drawable.ic_home_screen_nflmemes;
                break;
            case STREAM_NBA_MEMES:
                resourceId = R.drawable.ic_home_screen_nbamemes;
                break;
            case STREAM_MLB_MEMES:
                resourceId = R.drawable.ic_home_screen_mlbmemes;
                break;
            case STREAM_HOCKEY_MEMES:
                resourceId = R.drawable.ic_home_screen_hockeymemes;
                break;
            case STREAM_EBAY:
                resourceId = R.drawable.ic_home_screen_ebay;
                break;
            // As in the navigation lookup, ids 29 and 30 map to the same resource.
            case STREAM_EBAY_FASHION:
                resourceId = R.drawable.ic_home_screen_ebay;
                break;
            case STREAM_POR_HOMME:
                resourceId = R.drawable.ic_home_screen_porhomme;
                break;
            case STREAM_BBC_WORLD_NEWS:
                resourceId = R.drawable.ic_home_screen_bbcworldnews;
                break;
            case STREAM_THE_VERGE:
                resourceId = R.drawable.ic_home_screen_theverge;
                break;
            case STREAM_BLEACHER_REPORT:
                resourceId = R.drawable.ic_home_screen_bleacherreport;
                break;
            case STREAM_UNCRATE:
                resourceId = R.drawable.ic_home_screen_uncrate;
                break;
            case STREAM_THINKGEEK:
                resourceId = R.drawable.ic_home_screen_thinkgeek;
                break;
            case STREAM_THREADLESS:
                resourceId = R.drawable.ic_home_screen_threadless;
                break;
            case STREAM_GROUPON_SF:
                resourceId = R.drawable.ic_home_screen_groupon;
                break;

        }

        // This fallback has one more network case than the navigation lookup. That network gets
        // the same resource as the shared stream-id group above, so its streams look alike whether
        // or not their id is listed.
        if (resourceId == -1) {
            switch (this.mNetworkId) {
                case NetworkType.twitter:
                    resourceId = R.drawable.ic_home_screen_twitter;
                    break;

                case NetworkType.facebook:
                    resourceId = R.drawable.ic_home_screen_facebook;
                    break;

                case NetworkType.instagram:
                    resourceId = R.drawable.ic_home_screen_instagram;
                    break;

                case NetworkType.foursq:
                    resourceId = R.drawable.ic_home_screen_foursquare;
                    break;

                case NetworkType.reddit:
                    resourceId = R.drawable.ic_home_screen_reddit;
                    break;

                case NetworkType.tumblr:
                    resourceId = R.drawable.ic_home_screen_tumblr;
                    break;

                default:
                    resourceId = R.drawable.ic_home_screen_activity;
                    break;
            }
        }

        return resourceId;
    }

    /**
     * Mirrors getHomeScreenIcon case for case, with stream-screen drawables in place of
     * home-screen ones. A new stream id or network must be added to both to keep the two screens
     * consistent.
     */
    public int getStreamScreenIcon() {
        int resourceId = -1;

        switch (this.mId) {
            case STREAM_REDDIT_FRONT_PAGE:
            case STREAM_REDDIT_VIDEOS:
            case STREAM_REDDIT_AWW:
            case STREAM_REDDIT_FUNNY:
            case STREAM_REDDIT_WORLD_NEWS:
            case STREAM_REDDIT_PICS:
            case STREAM_REDDIT_GAMING:
            case STREAM_REDDIT_US_POLITICS:
            case STREAM_REDDIT_DEALS:
                resourceId = R.drawable.ic_stream_screen_reddit;
                break;

            case STREAM_ANDROID_NEWS:
                resourceId = R.drawable.ic_stream_screen_androidnews;
                break;
            case STREAM_MODCLOTH:
                resourceId = R.drawable.ic_stream_screen_modcloth;
                break;
            case STREAM_LEVIS:
                resourceId = R.drawable.ic_stream_screen_levis;
                break;
            case STREAM_BUREAU_TRADE:
                resourceId = R.drawable.ic_stream_screen_boft;
                break;
            case STREAM_SLICKDEALS:
                resourceId = R.drawable.ic_stream_screen_slickdeals;
                break;
            case STREAM_NFL_MEMES:
                resourceId = R.drawable.ic_stream_screen_nflmemes;
                break;
            case STREAM_NBA_MEMES:
                resourceId = R.drawable.ic_stream_screen_nbamemes;
                break;
            case STREAM_MLB_MEMES:
                resourceId = R.drawable.ic_stream_screen_mlbmemes;
                break;
            case STREAM_HOCKEY_MEMES:
                resourceId = R.drawable.ic_stream_screen_hockeymemes;
                break;
            case STREAM_EBAY:
                resourceId = R.drawable.ic_stream_screen_ebay;
                break;
            case STREAM_EBAY_FASHION:
                resourceId = R.drawable.ic_stream_screen_ebay;
                break;
            case STREAM_POR_HOMME:
                resourceId = R.drawable.ic_stream_screen_porhomme;
                break;
            case STREAM_BBC_WORLD_NEWS:
                resourceId = R.drawable.ic_stream_screen_bbcworldnews;
                break;
            case STREAM_THE_VERGE:
                resourceId = R.drawable.ic_stream_screen_theverge;
                break;
            case STREAM_BLEACHER_REPORT:
                resourceId = R.drawable.ic_stream_screen_bleacherreport;
                break;
            case STREAM_UNCRATE:
                resourceId = R.drawable.ic_stream_screen_uncrate;
                break;
            case STREAM_THINKGEEK:
                resourceId = R.drawable.ic_stream_screen_thinkgeek;
                break;
            case STREAM_THREADLESS:
                resourceId = R.drawable.ic_stream_screen_threadless;
                break;
            case STREAM_GROUPON_SF:
                resourceId = R.drawable.ic_stream_screen_groupon;
                break;

        }

        // Uses the same six network cases and generic default as the home-screen fallback, so the
        // result is never -1.
        if (resourceId == -1) {
            switch (this.mNetworkId) {
                case NetworkType.twitter:
                    resourceId = R.drawable.ic_stream_screen_twitter;
                    break;

                case NetworkType.facebook:
                    resourceId = R.drawable.ic_stream_screen_facebook;
                    break;

                case NetworkType.instagram:
                    resourceId = R.drawable.ic_stream_screen_instagram;
                    break;

                case NetworkType.foursq:
                    resourceId = R.drawable.ic_stream_screen_foursquare;
                    break;

                case NetworkType.reddit:
                    resourceId = R.drawable.ic_stream_screen_reddit;
                    break;

                case NetworkType.tumblr:
                    resourceId = R.drawable.ic_stream_screen_tumblr;
                    break;

                default:
                    resourceId = R.drawable.ic_stream_screen_activity;
                    break;
            }
        }

        return resourceId;

    }


}
