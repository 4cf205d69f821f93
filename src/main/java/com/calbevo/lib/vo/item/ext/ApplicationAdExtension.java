/*
 * Carries an application advertisement (position, campaign, text, thumbnail, price, tracking URL,
 * category, product id, provider) as an attachment extension, serialises it to JSON and turns it
 * into an UpdateRecord. Unset values are marked by sentinels: -1 for the int ids and position,
 * null for strings, 0 for price, Unknown for the provider. getJsonObject leaves those keys out, so
 * getApplicationAd, which only reads present keys, restores the same sentinels. toUpdateRecord
 * builds a record whose attachment carries this extension, beside a source application and source
 * user derived from the ad fields.
 */
package com.calbevo.lib.vo.item.ext;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.vo.item.Attachment;
import com.calbevo.lib.vo.item.SourceApplication;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.user.UpdateUser;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationAdExtension extends AttachmentExtension implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Used as the network stream name of every record made by toUpdateRecord.
   */
  public static final String STREAM_TYPE = "apps";

  public enum AdProvider {
    Appia, Unknown
  }

  protected int mRecommendedPosition = -1;
  protected int mCampaignId = -1;
  protected String mDescription = null;
  protected String mTitle = null;
  protected String mThumbnailURL = null;
  protected double mPrice = 0;
  protected String mPackageName = null;
  protected String mTrackingURL = null;
  protected String mCategory = null;
  protected int mProductId = -1;
  protected AdProvider mAdProvider = AdProvider.Unknown;

  public ApplicationAdExtension() {
    super();
    this.attach_type = AttachmentType.applicationad;
  }

  /**
   * Copies the url, the attachment type and every m-prefixed field from b, sharing the strings and
   * the enum constant by reference.
   */
  public ApplicationAdExtension(ApplicationAdExtension b) {
    super();
    this.url = b.url;
    this.attach_type = b.attach_type;
    mRecommendedPosition = b.mRecommendedPosition;
    mCampaignId = b.mCampaignId;
    mDescription = b.mDescription;
    mTitle = b.mTitle;
    mThumbnailURL = b.mThumbnailURL;
    mPrice = b.mPrice;
    mPackageName = b.mPackageName;
    mTrackingURL = b.mTrackingURL;
    mCategory = b.mCategory;
    mProductId = b.mProductId;
    mAdProvider = b.mAdProvider;
  }

  /**
   * Returns a new instance built by the copy constructor, so it holds exactly the fields that
   * constructor copies.
   */
  public ApplicationAdExtension clone() {
    return new ApplicationAdExtension(this);
  }

  public int getRecommendedPosition() {
    return mRecommendedPosition;
  }

  public int getCampaignId() {
    return mCampaignId;
  }

  public String getDescription() {
    return mDescription;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getThumbnailURL() {
    return mThumbnailURL;
  }

  public double getPrice() {
    return mPrice;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public String getTrackingURL() {
    return mTrackingURL;
  }

  public String getCategory() {
    return mCategory;
  }

  public int getProductId() {
    return mProductId;
  }

  public AdProvider getAdProvider() {
    return mAdProvider;
  }

  public void setRecommendedPosition(int position) {
    mRecommendedPosition = position;
  }

  public void setCampaignId(int campaignId) {
    mCampaignId = campaignId;
  }

  public void setDescription(String description) {
    mDescription = description;
  }

  public void setTitle(String title) {
    mTitle = title;
  }

  public void setThumbnailURL(String thumbnail) {
    mThumbnailURL = thumbnail;
  }

  public void setPrice(double price) {
    mPrice = price;
  }

  public void setPackageName(String packageName) {
    mPackageName = packageName;
  }

  public void setTrackingURL(String trackingURL) {
    mTrackingURL = trackingURL;
  }

  public void setCategory(String category) {
    mCategory = category;
  }

  public void setProductId(int id) {
    mProductId = id;
  }

  public void setAdProvider(AdProvider provider) {
    mAdProvider = provider;
  }

  /**
   * @return
   * @throws org.json.JSONException
   */
  public JSONObject getJsonObject() throws JSONException {
    return ApplicationAdExtension.getJsonObject(this);
  }

  /**
   * JSONObject for an ApplicationAdExtension object
   * 
   * @return
   * @throws org.json.JSONException
   */
  public static JSONObject getJsonObject(ApplicationAdExtension ad) throws JSONException {
    // Starts from the base keys url, image and d_html, then adds only the ad fields that differ
    // from their sentinels.
    JSONObject obj = AttachmentExtension.getJsonObject(ad);
    if (obj == null) {
      obj = new JSONObject();
    }
    if (ad.mRecommendedPosition != -1) {
      obj.put("position", ad.mRecommendedPosition);
    }
    if (ad.mCampaignId != -1) {
      obj.put("campaignid", ad.mCampaignId);
    }
    if (!TextUtils.isEmpty(ad.mDescription)) {
      obj.put("description", ad.mDescription);
    }
    if (!TextUtils.isEmpty(ad.mTitle)) {
      obj.put("title", ad.mTitle);
    }
    if (!TextUtils.isEmpty(ad.mThumbnailURL)) {
      obj.put("thumbnail", ad.mThumbnailURL);
    }
    // Only a positive price is written; a zero or negative price is dropped and reads back as 0.
    if (ad.mPrice > 0) {
      obj.put("price", ad.mPrice);
    }
    if (!TextUtils.isEmpty(ad.mTrackingURL)) {
      obj.put("trackingurl", ad.mTrackingURL);
    }
    if (!TextUtils.isEmpty(ad.mCategory)) {
      obj.put("category", ad.mCategory);
    }
    if (ad.mProductId != -1) {
      obj.put("productid", ad.mProductId);
    }
    if (ad.mAdProvider != AdProvider.Unknown) {
      // The enum name is written, e.g. "Appia", which is the form AdProvider.valueOf expects when
      // parsing.
      obj.put("provider", ad.mAdProvider.toString());
    }
    return obj;
  }

  /**
   * retrive an ApplicationAdExtension object from a valid JONObject
   * 
   * @param obj
   * @return
   * @throws org.json.JSONException
   */
  public static ApplicationAdExtension getApplicationAd(JSONObject obj) throws JSONException {
    ApplicationAdExtension ad = null;
    if (obj != null) {
      ad = new ApplicationAdExtension();
      // Base fields go straight into ad before the ad keys are read.
      AttachmentExtension.getAttachmentExtension(obj, ad);

      if (!obj.isNull("position"))
        ad.mRecommendedPosition = obj.getInt("position");
      if (!obj.isNull("campaignid"))
        ad.mCampaignId = obj.getInt("campaignid");
      if (!obj.isNull("description"))
        ad.mDescription = obj.getString("description");
      if (!obj.isNull("title"))
        ad.mTitle = obj.getString("title");
      if (!obj.isNull("thumbnail"))
        ad.mThumbnailURL = obj.getString("thumbnail");
      if (!obj.isNull("price"))
        ad.mPrice = obj.getDouble("price");
      if (!obj.isNull("trackingurl"))
        ad.mTrackingURL = obj.getString("trackingurl");
      if (!obj.isNull("category"))
        ad.mCategory = obj.getString("category");
      if (!obj.isNull("productid"))
        ad.mProductId = obj.getInt("productid");
      // valueOf throws IllegalArgumentException for a name that isn't an AdProvider constant; that
      // is not a JSONException, so it passes out of this method outside its declared exception.
      if (!obj.isNull("provider"))
        ad.mAdProvider = AdProvider.valueOf(obj.getString("provider"));
    }

    return ad;
  }

  /**
   * Returns null for a null or empty string and for any failure while parsing, because every
   * exception, including a bad provider name, is caught and dropped.
   */
  public static ApplicationAdExtension getApplicationAd(String jsonString) {
    if (!TextUtils.isEmpty(jsonString)) {
      try {
        final JSONObject obj = new JSONObject(jsonString);
        return getApplicationAd(obj);
      } catch (Exception e) {
      }
    }
    return null;
  }

  public UpdateRecord toUpdateRecord(long timestamp) {
    UpdateRecord item = new UpdateRecord(0);
    // The key joins the product and campaign ids, e.g. product 42 and campaign 7 give "ap_42_7";
    // an ad with both unset gives "ap_-1_-1".
    item.setKey("ap_" + this.getProductId() + "_" + this.getCampaignId());
    item.setContentType("ad");
    item.setNetworkStream(STREAM_TYPE);
    item.setCreatedTs(timestamp);
    item.addCommand(CommandType.DIRECT_LAUNCH);
    item.setTopic(getTitle());
    item.setSummary(getDescription());
    item.setBody(getDescription());
    SourceApplication sourceApp = new SourceApplication();

    // Only the Appia provider sets a network; otherwise the source application keeps its default
    // network of 0.
    if (this.getAdProvider() == ApplicationAdExtension.AdProvider.Appia) {
      sourceApp.setNetwork(NetworkType.appia);
    }
    item.addSourceApplication(sourceApp);
    UpdateUser sourceUser = new UpdateUser();
    sourceUser.setDisplayName(this.getCategory());
    // The user shares the source application's network, and its uid is the product id as text,
    // e.g. "42".
    sourceUser.setNetwork(sourceApp.getNetwork());
    sourceUser.setUid(Integer.toString(this.getProductId()));
    sourceUser.setDisplayPicUrl(this.getThumbnailURL());
    item.setSrcUser(sourceUser);
    Attachment attachment = new Attachment();
    // The record's attachment is given this extension itself, not a copy made here.
    attachment.addExtension(this);
    item.setAttachment(attachment);

    return item;
  }
}
