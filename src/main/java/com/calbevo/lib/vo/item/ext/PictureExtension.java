/*
 * Holds a picture attachment (identifiers, descriptions, two PhotoInfo size variants, a timestamp,
 * an optional album, like and favourite state, and a command list) and converts it to and from
 * JSON after the shared AttachmentExtension fields. Nested values go through PhotoInfo's and
 * AlbumExtension's own converters under m_url, l_url and alb. Commands are upper-cased on insert
 * so supports() can compare them with CommandType values. In JSON they travel under "commands" as
 * a single string holding a JSON array.
 */
package com.calbevo.lib.vo.item.ext;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.CommandType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picture VO
 *
 */
public class PictureExtension extends AttachmentExtension implements Serializable {
	
	private static final long serialVersionUID = 3638049640933332246L;
	
	 /**
	  * Network code, -1 when unset. It is read back through a byte cast, so an int outside
	  * -128..127 wraps, and 200 would become -56.
	  */
	 public byte network = -1;
	 public String source;
	 public String identifier=null;
	 public String picture_id=null;
	 public String description=null;
	 public String description_html=null;
	 public String title=null;
	 public PhotoInfo large_url; 
	 public PhotoInfo medium_url;
	 public long created=0;
	 public AlbumExtension album=null;
	 public int like_count=0;
	 public boolean favorite=false;
	 /**
	  * Package-private. setCommands stores a caller's list without upper-casing it.
	  */
	 List<String> commands=null;
	 public String share_url=null;
	
	public PictureExtension(){
		this.attach_type = AttachmentType.picture;
	}
	
	@Override
	public JSONObject getJsonObject() throws JSONException {
		return getJsonObject(this);
	}
	
	public static JSONObject getJsonObject(PictureExtension pic) throws JSONException{
		JSONObject jObj = AttachmentExtension.getJsonObject(pic);
		if(jObj==null)
			jObj = new JSONObject();
		
		jObj.put("net",pic.network);
		if(!TextUtils.isEmpty(pic.identifier))
			jObj.put("id",pic.identifier);
		if(!TextUtils.isEmpty(pic.picture_id))
			jObj.put("pid",pic.picture_id);
		if(!TextUtils.isEmpty(pic.description))
			jObj.put("desc", pic.description);
		if(!TextUtils.isEmpty(pic.description_html))
			jObj.put("desc_html", pic.description_html);
		if(!TextUtils.isEmpty(pic.title))
			jObj.put("title", pic.title);
		
		if(pic.medium_url!=null)
			jObj.put("m_url", pic.medium_url.getJsonObject());
		if(pic.large_url!=null)
			jObj.put("l_url", pic.large_url.getJsonObject());
		
		if(!TextUtils.isEmpty(pic.source))
			jObj.put("src", pic.source);
		jObj.put("ts",pic.created);
		
	if(pic.album!=null)
			jObj.put("alb", AlbumExtension.getJsonObject(pic.album));
		
		jObj.put("like_count", pic.like_count);
		jObj.put("favorite", pic.favorite);
		// For a non-null but empty list getCommandsJSON returns null, and org.json's put with a
		// null value removes the key instead of writing it, so no commands entry appears.
		if(pic.commands!=null)
			jObj.put("commands", pic.getCommandsJSON());
		
		if(!TextUtils.isEmpty(pic.share_url))
			jObj.put("share_url",pic.share_url);
		return jObj;
	}
	
	/**
	 * Returns null for null input. Every key is optional here, net included, so a minimal object
	 * yields a picture with network -1, created 0 and favorite false. The base fields are copied
	 * first.
	 */
	public static PictureExtension getPictureExtension(JSONObject jObj) throws JSONException{
		PictureExtension pic = null;
		if(jObj==null)
			return pic;
		
		pic = new PictureExtension();
		AttachmentExtension.getAttachmentExtension(jObj, pic);
		if(!jObj.isNull("net"))
			pic.network = (byte) jObj.getInt("net");
		if(!jObj.isNull("id"))
			pic.identifier = jObj.getString("id");
		if(!jObj.isNull("pid"))
			pic.picture_id = jObj.getString("pid");
		if(!jObj.isNull("desc"))
			pic.description = jObj.getString("desc");
		if(!jObj.isNull("desc_html"))
			pic.description_html = jObj.getString("desc_html");
		if(!jObj.isNull("title"))
			pic.title = jObj.getString("title");
		
		if(!jObj.isNull("m_url"))
			pic.medium_url = PhotoInfo.getPhotoInfo(jObj.getJSONObject("m_url"));
		if(!jObj.isNull("l_url"))
			pic.large_url = PhotoInfo.getPhotoInfo(jObj.getJSONObject("l_url"));

		if(!jObj.isNull("src"))
			pic.source = jObj.getString("src");
		if(!jObj.isNull("ts"))
			pic.created = jObj.getLong("ts");
	if(!jObj.isNull("alb"))
			pic.album = AlbumExtension.getAlbumExtension(jObj.getJSONObject("alb"));
		if(!jObj.isNull("like_count"))
			pic.like_count = jObj.getInt("like_count");
		if(!jObj.isNull("favorite"))
			pic.favorite = jObj.getBoolean("favorite");
		if(!jObj.isNull("commands"))
			pic.setCommandsFromJSON(jObj.getString("commands"));
		
		if(!jObj.isNull("share_url"))
			pic.share_url = jObj.getString("share_url");
		return pic;
	}
	
	
	public Boolean isFavorite() {
		return favorite?Boolean.TRUE:Boolean.FALSE;
	}

	/**
	 * A null argument clears the flag rather than leaving it unchanged.
	 */
	public void setFavorite(Boolean isFavorite) {
		this.favorite = (isFavorite==null)?false:isFavorite.booleanValue();
	}

	public Boolean isLiked() {
		return favorite?Boolean.TRUE:Boolean.FALSE;
	}

	public void setLiked(Boolean isLiked) {
		this.favorite = (isLiked==null)?false:isLiked.booleanValue();
	}
	
	public List<String> getCommands() {
		return commands;
	}

	/**
	 * Ignores null or empty input and upper-cases the rest with the English locale, so "share" is
	 * stored as "SHARE" regardless of device locale. Duplicates are kept.
	 */
	public void addCommand(String command) {
		if(!TextUtils.isEmpty(command)){
			if(commands==null)
				commands = new ArrayList<String>();
			commands.add(command.toUpperCase(Locale.ENGLISH));
		}
	}
	
	public void setCommands(List<String> commands) {
		this.commands = commands;
	}
	
	/**
	 * Returns null for a null or empty list. Otherwise it returns the entries as JSON array text,
	 * which getJsonObject stores as a string.
	 */
	public String getCommandsJSON(){
		if(commands!=null && !commands.isEmpty()){
			JSONArray list = new JSONArray();
			for(String cmd:commands){
				list.put(cmd);
			}
			return list.toString();
		} 
		return null;
	}
	
	/**
	 * Appends rather than replaces, so reading into an object that already has commands merges the
	 * two lists. Empty entries are skipped.
	 */
	public void setCommandsFromJSON(String json) throws JSONException{
		if(!TextUtils.isEmpty(json)){
			JSONArray list = new JSONArray(json);
			for(int i=0;i<list.length();i++){
				String cmd = list.getString(i);
				if(!TextUtils.isEmpty(cmd)){
					addCommand(cmd);
				}
			}
		}
	}
	
	/**
	 * Case-sensitive exact match of type.toString() against the stored entries. Returns false if
	 * either the type or the list is null.
	 */
	public boolean supports(CommandType type){
		if(type==null || commands==null)
			return false;
		return commands.contains(type.toString());
	}
}
