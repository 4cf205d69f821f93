/*
 * Video attachment data that converts to and from a compact JSON object. Serialization starts from
 * whatever the attachment superclass writes and adds short keys for the video. Parsing first lets
 * the shared attachment reader fill the inherited part, then copies each video key that is present
 * and not JSON null.
 */
package com.calbevo.lib.vo.item.ext;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoExtension extends AttachmentExtension implements Serializable
{

	public VideoExtension()
	{
		super();
		attach_type = AttachmentType.video;
	}

	private static final long serialVersionUID = 5659263359311457842L;

	public String video_id;

	public String caption;

	public String caption_html;

	public long created;

	public long updated;

	public String v_bb;
	
	public String v_h264;

	public String v_flash;

	/**
	 * Stays -1 when no "net" key is parsed; it is always written, so -1 is stored as it is.
	 */
	public byte network = -1;
	
	@Override
	public JSONObject getJsonObject() throws JSONException
	{
		return getJsonObject(this);
	}

	public static JSONObject getJsonObject(VideoExtension vid) throws JSONException
	{
		// The superclass result may be null, in which case the video keys go into a fresh object
		// with no attachment fields.
		JSONObject obj = AttachmentExtension.getJsonObject(vid);
		if (obj == null)
		{
			obj = new JSONObject();
		}
		// Network and both timestamps are written unconditionally, while each string field is
		// skipped when null or empty, so parsing the result leaves those fields null.
		obj.put("net", vid.network);
		if (!TextUtils.isEmpty(vid.video_id))
		{
			obj.put("vid", vid.video_id);
		}
		if (!TextUtils.isEmpty(vid.caption))
		{
			obj.put("cap", vid.caption);
		}
		if (!TextUtils.isEmpty(vid.caption_html))
		{
			obj.put("cap_html", vid.caption_html);
		}
	
		obj.put("cts", vid.created);
		obj.put("uts", vid.updated);
		
		if (!TextUtils.isEmpty(vid.v_bb))
		{
			obj.put("v_bb", vid.v_bb);
		}
		if (!TextUtils.isEmpty(vid.v_h264))
		{
			obj.put("v_h264", vid.v_h264);
		}
		if (!TextUtils.isEmpty(vid.v_flash))
		{
			obj.put("v_flash", vid.v_flash);
		}
		
		return obj;

	}

	public static VideoExtension getVideoExtension(JSONObject obj) throws JSONException
	{
		if (obj == null)
			return null;
		VideoExtension vid = new VideoExtension();
		AttachmentExtension.getAttachmentExtension(obj, vid);
		
		if (!obj.isNull("net"))
		{
			// Read as an int and narrowed to a byte, so only values from -128 to 127 come back
			// unchanged.
			vid.network = (byte) obj.getInt("net");
		}
		if (!obj.isNull("vid"))
		{
			vid.video_id = obj.getString("vid");
		}
		if (!obj.isNull("cap"))
		{
			vid.caption = obj.getString("cap");
		}
		if (!obj.isNull("cap_html"))
		{
			vid.caption_html = obj.getString("cap_html");
		}
		
		if (!obj.isNull("cts"))
		{
			vid.created = obj.getLong("cts");
		}
		if (!obj.isNull("uts"))
		{
			vid.updated = obj.getLong("uts");
		}


		if (!obj.isNull("v_bb"))
		{
			vid.v_bb = obj.getString("v_bb");
		}
		if (!obj.isNull("v_h264"))
		{
			vid.v_h264 = obj.getString("v_h264");
		}
		if (!obj.isNull("v_flash"))
		{
			vid.v_flash = obj.getString("v_flash");
		}		
		return vid;
		
	}

}
