package com.calbevo.lib.vo.item.ext;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Base class for all the attachment extension.
 * 
 *
 */
public class AttachmentExtension implements Serializable {
  /**
   * Base of all attachment extensions. Subclasses add their keys to the object from
   * getJsonObject(ext) and read through getAttachmentExtension(obj, this), so url, image and
   * d_html are reserved keys.
   */
  private static final long serialVersionUID = 8056221647952074648L;

  public enum AttachmentType {
    album, audio, geo, inquiry, link, picture, quote, video, general, applicationad
  }

  /**
   * PhotoInfo
   * 
   *
   */
  public static class PhotoInfo implements Serializable {
    /**
     * Image reference. A width or height of -1 means unknown.
     */
    private static final long serialVersionUID = -3316884186724165606L;
    public int width = -1;
    public int height = -1;
    public String url = null;

    public PhotoInfo() {
    }

    public PhotoInfo(String _url, int _width, int _height) {
      super();
      this.url = _url;
      this.width = _width;
      this.height = _height;
    }

    public String getObjectAsJson() throws JSONException {
      JSONObject obj = getJsonObject();
      return (obj != null) ? obj.toString() : null;
    }

    public JSONObject getJsonObject() throws JSONException {
      return PhotoInfo.getJsonObject(this);
    }

    /**
     * Json object for a photo info object
     * 
     * @param photo
     * @return
     * @throws JSONException
     */
    public static JSONObject getJsonObject(PhotoInfo photo) throws JSONException {
      JSONObject obj = new JSONObject();
      // h and w are always written, even at -1. url is written only when non-empty.
      obj.put("h", photo.height);
      obj.put("w", photo.width);
      if (!TextUtils.isEmpty(photo.url)) {
        obj.put("url", photo.url);
      }
      return obj;
    }

    /**
     * Class method to retrieve a PhotoInfo object
     * 
     * @param json
     * @return
     * @throws JSONException
     */
    public static PhotoInfo getPhotoInfo(String json) throws JSONException {
      PhotoInfo photo = null;
      // A null or empty string gives null. Malformed JSON throws JSONException.
      if (!TextUtils.isEmpty(json)) {
        JSONObject obj = new JSONObject(json);
        photo = PhotoInfo.getPhotoInfo(obj);
      }
      return photo;
    }

    /**
     * retrieve PhotoInfo object from a Validated JSONObject
     * 
     * @param obj
     * @return
     * @throws JSONException
     */
    public static PhotoInfo getPhotoInfo(JSONObject obj) throws JSONException {
      PhotoInfo photo = null;
      if (obj != null) {
        photo = new PhotoInfo();
        if (!obj.isNull("h"))
          photo.height = obj.getInt("h");
        if (!obj.isNull("w"))
          photo.width = obj.getInt("w");
        if (!obj.isNull("url"))
          photo.url = obj.getString("url");
      }
      return photo;
    }

    @Override
    public String toString() {
      // Returns only the URL, which may be null.
      return url;
    }
  }

  public String url = null;
  public PhotoInfo image = null;
  public String display_html = null;
  /**
   * Subclass constructors overwrite this. It is never written to JSON, so the type follows from
   * which reader parses the object.
   */
  protected AttachmentType attach_type = AttachmentType.general;

  public AttachmentExtension() {
  }

  public AttachmentExtension(String _url, PhotoInfo _image) {
    super();
    this.url = _url;
    this.image = _image;
  }

  public PhotoInfo getImage() {
    return image;
  }

  public void setImage(PhotoInfo image) {
    this.image = image;
  }

  public String getImageUri() {
    return image != null ? image.url : null;
  }

  public String getUrl() {
    return url;
  }

  public String getDisplayHtml() {
    return display_html;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public AttachmentType getAttachmentType() {
    return this.attach_type;
  }

  /**
   * JSONObject for a AttachmentExtension object
   * 
   * @return
   * @throws JSONException
   */
  public JSONObject getJsonObject() throws JSONException {
    return AttachmentExtension.getJsonObject(this);
  }

  /**
   * JSONObject for a attachmentextension
   * 
   * @param ext
   *          AttachmentExtension
   * @return
   * @throws JSONException
   */
  public static JSONObject getJsonObject(AttachmentExtension ext) throws JSONException {
    // The result is never null. Empty strings and a null image are left out.
    JSONObject obj = new JSONObject();
    if (!TextUtils.isEmpty(ext.url))
      obj.put("url", ext.url);
    if (ext.image != null)
      obj.put("image", ext.image.getJsonObject());
    if (!TextUtils.isEmpty(ext.display_html))
      obj.put("d_html", ext.display_html);

    return obj;
  }

  /**
   * Get a AttachmentExtension Object from a valid JONObject
   * 
   * @param obj
   *          JSONObject
   * @return AttachmentExtension
   * @throws JSONException
   */
  public static AttachmentExtension getAttachmentExtension(JSONObject obj) throws JSONException {
    return AttachmentExtension.getAttachmentExtension(obj, null);
  }

  /**
   * Get a AttachmentExtension Object from a valid JONObject
   * 
   * @param obj
   *          JSONObject
   * @param ext
   *          AttachmentExtension
   * @return AttachmentExtension
   * @throws JSONException
   */
  public static AttachmentExtension getAttachmentExtension(JSONObject obj, AttachmentExtension ext)
      throws JSONException {
    // When ext is given, its fields are filled and
    // that same instance is returned. A null obj returns null and leaves ext untouched.
    AttachmentExtension extension = null;

    if (obj != null) {
      extension = (ext != null) ? ext : new AttachmentExtension();

      if (!obj.isNull("url"))
        extension.url = obj.getString("url");
      if (!obj.isNull("image"))
        extension.image = PhotoInfo.getPhotoInfo(obj.getJSONObject("image"));
      if (!obj.isNull("d_html"))
        extension.display_html = obj.getString("d_html");

    }
    return extension;
  }
}
