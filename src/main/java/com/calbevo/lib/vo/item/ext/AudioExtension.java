/*
 * Adds audio details (title, descriptions, artist, album, captions, song and page URLs) to the
 * base attachment data and converts them to and from JSON with short keys. Serialisation lets
 * AttachmentExtension write its keys first and then appends only the non-empty audio strings.
 * Parsing fills the base fields into the new instance and then reads each audio key that is
 * present and not null.
 */
package com.calbevo.lib.vo.item.ext;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Class which has specific to the categories of the audio
 * 
 *
 */
public class AudioExtension extends AttachmentExtension implements Serializable {
  private static final long serialVersionUID = 3331289240243946758L;
  public String title = null;
  public String description = null;
  public String description_html = null;
  public String artist = null;
  public String album = null;
  public String caption = null;
  public String caption_html = null;
  public String song_url = null;
  /**
   * Hides the inherited url field: code typed as AttachmentExtension, including getUrl and the
   * base serialiser, sees the base field, while code typed as AudioExtension sees this one.
   */
  public String url = null;

  public AudioExtension() {
    super();
    this.attach_type = AttachmentType.audio;
  }

  /**
   * JSONObject for a AudioExtension object
   * 
   * @return
   * @throws JSONException
   */
  public JSONObject getJsonObject() throws JSONException {
    return AudioExtension.getJsonObject(this);
  }

  /**
   * JSONObject for an AudioExtension object
   * 
   * @param audio
   *          AudioExtension
   * @return
   * @throws JSONException
   */
  public static JSONObject getJsonObject(AudioExtension audio) throws JSONException {
    JSONObject obj = AttachmentExtension.getJsonObject(audio);
    if (obj == null) {
      obj = new JSONObject();
    }

    // Empty or null strings are skipped, so they come back as null after parsing.
    if (!TextUtils.isEmpty(audio.title))
      obj.put("title", audio.title);
    if (!TextUtils.isEmpty(audio.description))
      obj.put("desc", audio.description);
    if (!TextUtils.isEmpty(audio.description_html))
      obj.put("desc_h", audio.description_html);
    if (!TextUtils.isEmpty(audio.artist))
      obj.put("artst", audio.artist);
    if (!TextUtils.isEmpty(audio.album))
      obj.put("album", audio.album);
    if (!TextUtils.isEmpty(audio.caption))
      obj.put("cap", audio.caption);
    if (!TextUtils.isEmpty(audio.caption_html))
      obj.put("caph", audio.caption_html);
    if (!TextUtils.isEmpty(audio.song_url))
      obj.put("surl", audio.song_url);
    // Uses the same key as the base url, so when this field is non-empty it replaces whatever the
    // base serialiser wrote under url.
    if (!TextUtils.isEmpty(audio.url))
      obj.put("url", audio.url);

    return obj;
  }

  /**
   * Get a AudioExtension Object from a valid JONObject
   * 
   * @param obj
   *          JSONObject
   * @return AudioExtension
   * @throws JSONException
   */
  public static AudioExtension getAudioExtension(JSONObject obj) throws JSONException {
    AudioExtension audio = null;

    if (obj != null) {
      audio = new AudioExtension();
      // Sets the base url field from the url key; the read further down sets this class's own url
      // from the same key, so both hold the same value after parsing.
      AttachmentExtension.getAttachmentExtension(obj, audio);

      if (!obj.isNull("title"))
        audio.title = obj.getString("title");
      if (!obj.isNull("desc"))
        audio.description = obj.getString("desc");
      if (!obj.isNull("desc_h"))
        audio.description_html = obj.getString("desc_h");
      if (!obj.isNull("artst"))
        audio.artist = obj.getString("artst");
      if (!obj.isNull("album"))
        audio.album = obj.getString("album");
      if (!obj.isNull("cap"))
        audio.caption = obj.getString("cap");
      if (!obj.isNull("caph"))
        audio.caption_html = obj.getString("caph");
      if (!obj.isNull("surl"))
        audio.song_url = obj.getString("surl");
      if (!obj.isNull("url"))
        audio.url = obj.getString("url");
    }
    return audio;
  }

}
