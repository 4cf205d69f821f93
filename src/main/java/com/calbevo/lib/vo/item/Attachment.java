package com.calbevo.lib.vo.item;

import android.text.TextUtils;

import com.calbevo.lib.vo.item.ext.AlbumExtension;
import com.calbevo.lib.vo.item.ext.ApplicationAdExtension;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.AudioExtension;
import com.calbevo.lib.vo.item.ext.GeoExtension;
import com.calbevo.lib.vo.item.ext.InquiryExtension;
import com.calbevo.lib.vo.item.ext.LinkExtension;
import com.calbevo.lib.vo.item.ext.PictureExtension;
import com.calbevo.lib.vo.item.ext.QuoteExtension;
import com.calbevo.lib.vo.item.ext.VideoExtension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class stores the attachments which may included shared picture, videos, links ...
 */
public class Attachment implements Serializable {
	private static final long serialVersionUID = -5117834655878008002L;
	/** name of the shared object */
	protected String name = null;
	/** a caption for this attachment */
	protected String caption = null;
	/** a description of this attachment */
	protected String description = null;
	/** url for this attachment */
	protected String url = null;
	/** a list of extensions (Picture, video...) */
	protected List<AttachmentExtension> extensions = null;
	/** a list of additional properties */
	protected List<AttachmentProperty> properties = null;
	
	public Attachment() {
	}
	
	/**
	 * Class constructor
	 * 
	 * @param _name the attachment name
	 * @param _caption the attachment caption
	 * @param _desc the attachment description
	 * @param _url the attached url if any
	 * @param _extens a list of additionnal extensions
	 * @param _props a list of additional properties
	 */
	public Attachment(String _name, String _caption, String _desc, String _url, List<AttachmentExtension> _extens, List<AttachmentProperty> _props) {
		this.name = _name;
		this.caption = _caption;
		this.description = _desc;
		this.url = _url;
		this.extensions = _extens;
		this.properties = _props;
	}
	
	public Attachment(String _name, String _caption, String _desc, String _url) {
		this(_name, _caption, _desc, _url, null, null);
	}

	/**
	 * Returns the caption of this attachment.
	 * @return the caption
	 */
	public String getCaption() {
		return this.caption;
	}

	/**
	 * Sets the caption of this attachment.
	 * @param caption the new caption
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Returns the description of this attachment.
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Sets the description of this attachment.
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the list of extensions linked to this attachment.
	 * @return the extenstions
	 */
	public List<AttachmentExtension> getExtenstions() {
		return this.extensions;
	}

	/**
	 * Adds an extension to this attachment
	 * @param ext the extension to add
	 */
	public void addExtension(AttachmentExtension ext) {
		if (ext != null) {
			if (extensions == null) extensions = new ArrayList<AttachmentExtension>();
			extensions.add(ext);
		}
	}
	
	/**
	 * Sets a list of extension to this attachment.
	 * @param extenstions the extenstions to set
	 */
	public void setExtenstions(List<AttachmentExtension> extenstions) {
		this.extensions = extenstions;
	}

	/**
	 * Returns the name of this object.
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Sets the name of this attachment.
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the list of properties linked to this attachment.
	 * @return the properties
	 */
	public List<AttachmentProperty> getProperties() {
		return properties;
	}
	
	/**
	 * Adds a property to this attachment
	 * @param prop the property to add
	 */
	public void addProperty(AttachmentProperty prop) {
		if (prop != null) {
			if (properties == null) properties = new ArrayList<AttachmentProperty>();
			properties.add(prop);
		}
	}

	/**
	 * Sets the list of properties related to this attachment
	 * @param properties the properties to set
	 */
	public void setProperties(List<AttachmentProperty> properties) {
		this.properties = properties;
	}

	/**
	 * Returns the url of this attachment
	 * @return the url
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * Sets the url of this attachment
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Gets the JSON form of this attachment
	 * @return the JSON form of this attachment
	 * @throws JSONException if an error occurs when creating the JSON object
	 */
	public JSONObject getJsonObject() throws JSONException {
		// The JSON keys written here must match those read back in getAttachment.
		return Attachment.getJsonObject(this);
	}
	
	/**
	 * Gets the JSON form of the passed {@link Attachment} object
	 * @param attachment the attachment to convert to json
	 * @return a JSON object representing the passed attachment
	 * @throws JSONException if an error occurs when creating the JSON object
	 */
	public static JSONObject getJsonObject(Attachment attachment) throws JSONException {
		JSONObject obj = new JSONObject();
		
		// JSONObject.put with a null value removes the key, so unset fields are left out rather
		// than written as JSON null.
		obj.put("nm", attachment.name);
		obj.put("cap", attachment.caption);
		obj.put("desc", attachment.description);
		obj.put("url", attachment.url);
		
		// in case there are extensions
		if (attachment.extensions != null && !attachment.extensions.isEmpty()) {
			// Extensions whose JSON form is null are dropped. The type goes under "extype" as its
			// toString, which the parser feeds to valueOf, so the two must stay in step.
			JSONArray list = new JSONArray();
			JSONObject ext_obj;
			// walk into the list of extensions
			for (AttachmentExtension ext : attachment.extensions) {
				// fetch the matching json object
				ext_obj = ext.getJsonObject();
				
				if (ext_obj != null) {
					// if the extension is not null, add the type to the object
					if (ext.getAttachmentType() != null) ext_obj.put("extype", ext.getAttachmentType().toString());
					// append the object to the list
					list.put(ext_obj);
				}
			}
			// Only written for a non-empty list, so an empty extension list is not kept in JSON.
			obj.put("exts", list);
		}
		
		//process properties
		if (attachment.properties != null && !attachment.properties.isEmpty()) {
			// Each property is written through its own getJsonObject.
			JSONArray list = new JSONArray();
			JSONObject act_obj;
			//walk into the list of properties
			for (AttachmentProperty prop : attachment.properties) {
				act_obj = prop.getJsonObject();
				list.put(act_obj);
			}
			obj.put("prps", list);
		}
		
		return obj;
	}
	
	/**
	 * Returns the attachment contained in the passed string
	 * @param content a string containing information on an attachment
	 * @return the attachment contained in the passed string
	 * @throws JSONException
	 */
	public static Attachment getAttachment(String content) throws JSONException
	{
		// checking if the content is empty first before creating a new
		// JSONObject object
		return (TextUtils.isEmpty(content)) ? null : getAttachment(new JSONObject(content));
	}
	
	public static Attachment getAttachment(JSONObject obj) throws JSONException {
		Attachment u = null;
		// isNull is true both for a missing key and for an explicit JSON null, so such fields stay
		// null.
		if (obj == null) {
			return null;
		}
		
		u = new Attachment();
		
		if (!obj.isNull("nm")) {
			u.name = obj.getString("nm");
		}
		
		if (!obj.isNull("cap")) {
			u.caption = obj.getString("cap");
		}
		
		if (!obj.isNull("desc")) {
			u.description = obj.getString("desc");
		}
		
		if (!obj.isNull("url")) {
			u.url = obj.getString("url");
		}
		
		// process extensions
		if (!obj.isNull("exts")) {
			JSONArray list = obj.getJSONArray("exts");
			JSONObject ext;
			AttachmentExtension attach_ext;
			AttachmentExtension.AttachmentType type;
			// walk into the json array
			for (int i = 0; i < list.length(); i++) {
				//fetch the next object
				ext = list.getJSONObject(i);
				
				if (ext != null) {
					// select the proper parsing method for each extension
					type = null;
					
					if (!ext.isNull("extype")) {
						// valueOf throws IllegalArgumentException for a type name that is not an
						// AttachmentType constant.
						type = AttachmentExtension.AttachmentType.valueOf(ext.getString("extype"));
					}
					attach_ext = null;
					
					if (type == null) {
						attach_ext = AttachmentExtension.getAttachmentExtension(ext);
					} else switch (type) {
						case picture:
							attach_ext = PictureExtension.getPictureExtension(ext);
							break;
							
						case album:
							attach_ext = AlbumExtension.getAlbumExtension(ext);
							break;
							
						case video:
							attach_ext = VideoExtension.getVideoExtension(ext);
							break;
							
						case geo:
							attach_ext = GeoExtension.getGeoExtension(ext);
							break;
							
						case link:
							attach_ext = LinkExtension.getLinkExtension(ext);
							break;
							
						case inquiry:
							attach_ext = InquiryExtension.getInquiryExtension(ext);
							break;
							
						case quote:
							attach_ext = QuoteExtension.getQuoteExtension(ext);
							break;
							
						case audio:
							attach_ext = AudioExtension.getAudioExtension(ext);
							break;
							
						case applicationad:
							attach_ext = ApplicationAdExtension.getApplicationAd(ext);
							break;
							
						// Types without their own parser are read as a plain AttachmentExtension.
						default:
							attach_ext = AttachmentExtension.getAttachmentExtension(ext);
							break;
					}
					// Extensions whose parser returns null are skipped.
					if (attach_ext != null) {
						u.addExtension(attach_ext);
					}
				}
			}
		}
		
		// processing properties
		if (!obj.isNull("prps")) {
			JSONArray list = obj.getJSONArray("prps");
			for (int i = 0; i < list.length(); i++) {
				JSONObject prop = list.getJSONObject(i);
				if (obj != null) {
					// A null parsed property is dropped by addProperty.
					u.addProperty(AttachmentProperty.getAttachmentProperty(prop));
				}
			}
		}
		return u;
	}
}
