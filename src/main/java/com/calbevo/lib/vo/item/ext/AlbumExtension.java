/*
 * Extends the base attachment data with album details (network code, identifiers, name, size,
 * created and updated timestamps and a list of command strings) and maps them to and from JSON
 * with short keys. getJsonObject first lets AttachmentExtension write url, image and d_html, then
 * adds the album keys. getAlbumExtension mirrors this by filling the base fields into the new
 * instance before it reads the album keys.
 */
package com.calbevo.lib.vo.item.ext;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Class which has album extension related data
 * 
 */
public class AlbumExtension extends AttachmentExtension implements Serializable {
  private static final long serialVersionUID = -6974793854395521517L;
  /**
   * -1 marks a network not yet known; because net is always written, the -1 also survives a JSON
   * round trip.
   */
  public byte network = -1;
  public String identifier;
  public String album_id;
  public String name;
  public int size = 0;
  /**
   * Null until the first command is added or read; it may hold null slots after parsing.
   */
  public String[] commands = null;
  public long created = 0;
  public long updated = 0;

  public AlbumExtension() {
    super();
    this.attach_type = AttachmentType.album;
  }

  /**
   * Ignores null or empty commands. Each call copies the whole array into a new one that is one
   * slot longer, so with [a, b] adding c yields a new array [a, b, c], and n additions cost O(n²)
   * copies.
   */
  public void addCommand(String cmd) {
    if (cmd == null || "".equals(cmd)) {
      return;
    }

    if (commands == null) {
      commands = new String[0];
    }

    // grow the array by one and append the command
    String[] extended = new String[commands.length + 1];
    System.arraycopy(commands, 0, extended, 0, commands.length);
    extended[commands.length] = cmd;
    commands = extended;
  }

  @Override
  public JSONObject getJsonObject() throws JSONException {
    return AlbumExtension.getJsonObject(this);
  }

  /**
   * JSONObject for a albumExtension
   * 
   * @param alb
   *          AlbumExtension
   * @return
   * @throws JSONException
   */
  public static JSONObject getJsonObject(AlbumExtension alb) throws JSONException {
    JSONObject obj = AttachmentExtension.getJsonObject(alb);
    if (obj == null) {
      obj = new JSONObject();
    }

    // Network, size and both timestamps are written even at their defaults, while empty strings
    // are left out.
    obj.put("net", alb.network);
    if (!TextUtils.isEmpty(alb.identifier))
      obj.put("id", alb.identifier);
    if (!TextUtils.isEmpty(alb.album_id))
      obj.put("aid", alb.album_id);
    if (!TextUtils.isEmpty(alb.name))
      obj.put("name", alb.name);

    obj.put("size", alb.size);
    obj.put("cts", alb.created);
    obj.put("uts", alb.updated);

    // cmds is written only when there is at least one command, so parsing that output without a
    // cmds key keeps commands null.
    if (alb.commands != null && alb.commands.length > 0) {
      final JSONArray list = new JSONArray();
      for (String cmd : alb.commands) {
        list.put(cmd);
      }
      if (list.length() > 0) {
        obj.put("cmds", list);
      }
    }

    return obj;
  }

  /**
   * Get a AlbumExtension Object from a valid JONObject
   * 
   * @param obj
   *          JSONObject
   * @return AlbumExtension
   * @throws JSONException
   */
  public static AlbumExtension getAlbumExtension(JSONObject obj) throws JSONException {
    AlbumExtension alb = null;

    if (obj != null) {
      alb = new AlbumExtension();
      // Fills url, image and d_html into alb itself, so base and album fields end up in one
      // instance.
      AttachmentExtension.getAttachmentExtension(obj, alb);

      if (!obj.isNull("net"))
        alb.network = (byte) obj.getInt("net");
      if (!obj.isNull("id"))
        alb.identifier = obj.getString("id");
      if (!obj.isNull("aid"))
        alb.album_id = obj.getString("aid");
      if (!obj.isNull("name"))
        alb.name = obj.getString("name");
      if (!obj.isNull("size"))
        alb.size = obj.getInt("size");
      if (!obj.isNull("cts"))
        alb.created = obj.getLong("cts");
      if (!obj.isNull("uts"))
        alb.updated = obj.getLong("uts");
      if (!obj.isNull("cmds")) {
        final JSONArray list = obj.getJSONArray("cmds");
        // The array takes the JSON array's length; an entry that reads as empty leaves a null slot
        // at its index instead of shrinking the array.
        alb.commands = new String[list.length()];
        for (int i = 0; i < list.length(); i++) {
          String cmd = list.getString(i);
          if (!TextUtils.isEmpty(cmd)) {
            alb.commands[i] = cmd;
          }
        }
      }
    }
    return alb;
  }

}
