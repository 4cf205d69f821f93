/*
 * Holds the identity of the application and network an item came from (network code, ids, name,
 * two icon URLs and a source URL) and converts it to and from a flat JSONObject. getJsonObject
 * writes each field under a key named after the field, and getSourceApplication reads the same
 * keys back. Any absent or JSON-null key stays at its default: network 0, strings null. equals and
 * hashCode compare all seven fields and treat two null strings as equal, so instances can serve as
 * set or map keys.
 */
package com.calbevo.lib.vo.item;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceApplication implements Serializable {

  private static final long serialVersionUID = 2938508638934694108L;

  protected byte network;

  protected String id;

  protected String uid;

  protected String name;

  protected String app_icon;

  protected String net_icon;

  protected String sourceUrl;

  public SourceApplication() {}

  public SourceApplication(byte _network) {
    this.network = _network;
  }

  public SourceApplication(byte _network, String _id, String _uid, String _name,
      String _app_icon, String _net_icon, String _url) {
    // Delegates to the one-argument constructor so the network is set the same way in both.
    this(_network);
    this.id = _id;
    this.uid = _uid;
    this.name = _name;
    this.app_icon = _app_icon;
    this.net_icon = _net_icon;
    this.sourceUrl = _url;
  }

  public SourceApplication clone() {
    return null;
  }

  public byte getNetwork() {
    return network;
  }

  public void setNetwork(byte network) {
    this.network = network;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getApplicationIcon() {
    return app_icon;
  }

  public void setApplicationIcon(String icon) {
    this.app_icon = icon;
  }

  public String getNetworkIcon() {
    return net_icon;
  }

  public void setNetworkIcon(String icon) {
    this.net_icon = icon;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getSourceUrl() {
    return sourceUrl;
  }

  public void setSourceUrl(String sourceUrl) {
    this.sourceUrl = sourceUrl;
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    // network is printed as a signed decimal number; a code of 200 read by getSourceApplication
    // appears here as -56 after the byte cast.
    builder.append("{id:").append(this.getId()).append(", net:").append((int) this.getNetwork())
        .append(", uid:").append(this.getUid()).append(", name:").append(this.getName())
        .append(", app_icon:").append(this.getApplicationIcon()).append(", net_icon:")
        .append(this.getNetworkIcon()).append(", url: ").append(this.getSourceUrl()).append("}");
    return builder.toString();

  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SourceApplication))
      return false;
    SourceApplication o = (SourceApplication) obj;
    // Every field takes part, so a mismatch in any one, including null against non-null, makes the
    // objects unequal.
    return network == o.network && same(id, o.id) && same(uid, o.uid) && same(name, o.name)
        && same(app_icon, o.app_icon) && same(net_icon, o.net_icon)
        && same(sourceUrl, o.sourceUrl);
  }

  @Override
  public int hashCode() {
    // Starts from the signed byte value and folds in each string with the multiply-by-31 scheme;
    // with network 1 and all strings null the result is 31^6 = 887503681. It uses the same fields
    // as equals, so equal objects hash alike.
    int h = network;
    h = 31 * h + hash(id);
    h = 31 * h + hash(uid);
    h = 31 * h + hash(name);
    h = 31 * h + hash(app_icon);
    h = 31 * h + hash(net_icon);
    h = 31 * h + hash(sourceUrl);
    return h;
  }

  /**
   * Null-safe comparison: two nulls count as the same, a null and a non-null never do.
   */
  private static boolean same(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  private static int hash(String s) {
    return s == null ? 0 : s.hashCode();
  }

  public JSONObject getJsonObject() throws JSONException {
    return getJsonObject(this);
  }

  public static JSONObject getJsonObject(SourceApplication src) throws JSONException {
    final JSONObject obj = new JSONObject();

    // The byte is stored as a JSON number. A null string field leaves its key out, because
    // JSONObject.put with a null value removes the key.
    obj.put("network", src.network);
    obj.put("id", src.id);
    obj.put("uid", src.uid);
    obj.put("net_icon", src.net_icon);
    obj.put("app_icon", src.app_icon);
    obj.put("name", src.name);
    obj.put("sourceUrl", src.sourceUrl);
    return obj;
  }

  public static SourceApplication getSourceApplication(JSONObject obj) throws JSONException {
    // Stays null when obj is null, so callers get null back rather than an empty instance.
    SourceApplication src = null;
    if (obj != null) {
      src = new SourceApplication();
      if (!obj.isNull("network"))
        src.network = (byte) obj.getInt("network");
      if (!obj.isNull("id"))
        src.id = obj.getString("id");
      if (!obj.isNull("uid"))
        src.uid = obj.getString("uid");
      if (!obj.isNull("net_icon"))
        src.net_icon = obj.getString("net_icon");
      if (!obj.isNull("app_icon"))
        src.app_icon = obj.getString("app_icon");

      if (!obj.isNull("name"))
        src.name = obj.getString("name");
      if (!obj.isNull("sourceUrl"))
        src.sourceUrl = obj.getString("sourceUrl");

    }
    return src;

  }
}
