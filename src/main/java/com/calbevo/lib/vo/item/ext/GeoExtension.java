/*
 * Holds a geographic attachment (coordinates, a display string and an optional nested Place) and
 * converts it to and from a compact JSON object. It also builds two Google Maps URLs from the
 * coordinates. Serialization builds on AttachmentExtension: the shared base fields are written or
 * read first, then the geo keys, then the place nested under "place" through Place's own
 * getJsonObject and getPlace. Place carries venue details and a command list whose entries are
 * upper-cased on insert so supports() can compare them with CommandType values. In JSON that list
 * is stored as a single string holding a JSON array.
 */
package com.calbevo.lib.vo.item.ext;

import android.net.Uri;
import android.text.TextUtils;

import com.calbevo.lib.Constant;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.interfaces.XmlGenerator;
import com.calbevo.lib.vo.Address;
import com.calbevo.lib.vo.item.AttachmentProperty;
import com.calbevo.lib.vo.user.DisplayUserInterface;
import com.calbevo.lib.vo.user.UpdateUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Geo VO
 *
 */
public class GeoExtension extends AttachmentExtension implements Serializable {
	private static final long serialVersionUID = -4925764733884528218L;
	
	public String latitude;	//Latitude
	public String longitude;//Longitude
	public String display;
	
	public Place place;

	/**
	 * Sets the attachment type to geo for every instance, including those built by
	 * getGeoExtension.
	 */
	public GeoExtension(){
		this.attach_type = AttachmentType.geo;
	}
	
	@Override
	public JSONObject getJsonObject() throws JSONException {
		return getJsonObject(this);
	}
	
	/**
	 * Starts from the base class's JSON so the shared attachment fields are included, and falls
	 * back to a fresh object if that returns null. Null or empty strings are left out entirely
	 * rather than written as empty values, so a reader treats them as absent.
	 */
	public static JSONObject getJsonObject(GeoExtension geo) throws JSONException{
		JSONObject jObj = AttachmentExtension.getJsonObject(geo);
		if(jObj==null)
			jObj = new JSONObject();
		
		if(!TextUtils.isEmpty(geo.latitude))
			jObj.put("lat", geo.latitude);
		if(!TextUtils.isEmpty(geo.longitude))
			jObj.put("long", geo.longitude);
		if(!TextUtils.isEmpty(geo.display))
			jObj.put("display", geo.display);
		if(geo.place!=null)
			jObj.put("place", geo.place.getJsonObject());
		
		return jObj;
	}
	
	/**
	 * Returns null for null input. The base fields are copied onto the new instance before the geo
	 * keys. isNull is true for both missing keys and JSON null, so absent keys leave the fields
	 * null.
	 */
	public static GeoExtension getGeoExtension(JSONObject jObj) throws JSONException{
		GeoExtension geo = null;
		if(jObj==null)
			return geo;
		
		geo = new GeoExtension();
		AttachmentExtension.getAttachmentExtension(jObj, geo);
		
		if(!jObj.isNull("lat"))
			geo.latitude = jObj.getString("lat");
		if(!jObj.isNull("long"))
			geo.longitude = jObj.getString("long");
		if(!jObj.isNull("display"))
			geo.display = jObj.getString("display");
		if(!jObj.isNull("place"))
			geo.place = Place.getPlace(jObj.getJSONObject("place"));
		
		return geo;
	}
	
	/**
	 * Appends the coordinates exactly as stored, without encoding, after the markers separator. If
	 * map_width were 300, map_height 200 and the coordinates "40.7" and "-74.0", the URL would
	 * contain size=300x200 and end with markers=|40.7,-74.0. Zoom 16 and scale 2 are fixed.
	 */
	final public String getMapURL(){
		StringBuilder dirs = new StringBuilder();
		
		int width = Constant.map_width;
		int height = Constant.map_height;
		
		dirs.append("http://maps.googleapis.com/maps/api/staticmap?size=");
		dirs.append(width).append('x').append(height);
		dirs.append("&sensor=false&type=roadmap&zoom=16&scale=2&markers=|");
		dirs.append(latitude).append(',').append(longitude);
		
		return dirs.toString();
	}
	
	/**
	 * Map link centred on the coordinates. The place name is added as q only when a place with a
	 * non-empty name exists, and it is appended URL-encoded.
	 */
	final public String getMapTarget(){
		StringBuilder dirs = new StringBuilder();
		
		dirs.append("http://maps.google.com/maps?sll=");
		dirs.append(latitude).append(',').append(longitude);
		
		if(this.place!=null && !TextUtils.isEmpty(this.place.name))
			dirs.append("&q=").append(Uri.encode(this.place.name));
		
		return dirs.toString();
	}
	
	
	
	
	public  static class Place implements Serializable, XmlGenerator{
		private static final long serialVersionUID = 6198561256903488823L;
		
		/**
		 * Network code, -1 when unset. getPlace narrows the JSON int to a byte, so 200 would come
		 * back as -56.
		 */
		public byte network = -1;
		public String latitude;	//Latitude
		public String longitude;//Longitude
		
		
		public String id;
		public String venue_id;
		public PhotoInfo photo;
		public String image;
		public String name;
		public String full_name;
		public String description;
		public String bounding_box;
		public Address address;
		// Yelp props
		public int hereNowCount=0;
		public List<DisplayUserInterface> hereNow;
		public String distance_from_me;
		//FourSquare props
		public int checkinCount;
		public int userCount;
		public List tags;
		public UpdateUser mayor;
		public int tipCount = 0;
		public List<AttachmentProperty> properties;
		public List tips;
		public List todos;
		public List specials;
		public boolean beenHere;
		/**
		 * Package-private. It holds upper-cased entries when filled through addCommand, but
		 * setCommands stores a caller's list unchanged.
		 */
		List<String> commands;
		
		//Utility
		public void addProperty(AttachmentProperty property){
			// Ignores null and creates the list lazily. Duplicate keys are kept, and
			// getPropertyValue returns the first one added.
			if(property==null)
				return;
			if(properties==null)
				properties = new ArrayList<AttachmentProperty>();
			properties.add(property);
		}
		
		/**
		 * Matches keys case-insensitively and the first hit wins. Returns null when there are no
		 * properties, the key is empty, or nothing matches.
		 */
		public String getPropertyValue(String key){
			if(properties==null || TextUtils.isEmpty(key))
				return null;
			
			for(AttachmentProperty p:properties){
				if(p.key.equalsIgnoreCase(key)){
					return p.text;
				}
			}
			
			return null;
		}
		
		public String getImage(){
			if(image!=null)
				return image;
			
			return null;
		}
	
		public static final String PROPERTY_STARTED_ON = "started_on";
		public static final String PROPERTY_FINISH_ON = "finish_on";
		
		/**
		 * Produces, for example, [id:42,name: Cafe,fullname: null]; null fields print as null.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("[id:");
			sb.append(id);
			sb.append(",name: ");
			sb.append(name);
			sb.append(",fullname: ");
			sb.append(full_name);
			sb.append(']');
			return sb.toString();
		}

		/**
		 * Writes bare id, name, lat and long elements in that order, each only when non-empty,
		 * with no enclosing element, so the caller must open and close the parent tag around this
		 * call. Serializer exceptions are rethrown wrapped in RuntimeException.
		 */
		@Override
		public void writeXML(XmlSerializer xmlSerializer) {
			if (xmlSerializer == null)
				throw new NullPointerException("Null XmlSerializer object");
			
			try {
				if (!TextUtils.isEmpty(this.id)) {
					xmlSerializer.startTag("", "id");
					xmlSerializer.text(this.id);
					xmlSerializer.endTag("", "id");	
				}
				
				if (!TextUtils.isEmpty(this.name)) {
					xmlSerializer.startTag("", "name");
					xmlSerializer.text(this.name);
					xmlSerializer.endTag("", "name");
				}
				
				if (!TextUtils.isEmpty(this.latitude)) {
					xmlSerializer.startTag("", "lat");
					xmlSerializer.text(this.latitude);
					xmlSerializer.endTag("", "lat");
				}
				
				if (!TextUtils.isEmpty(this.longitude)) {
					xmlSerializer.startTag("", "long");
					xmlSerializer.text(this.longitude);
					xmlSerializer.endTag("", "long");
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
		}
		
		public JSONObject getJsonObject() throws JSONException{
			return getJsonObject(this);
		}
		
		/**
		 * Unlike the geo-level writer, this does not build on a base object. net, hncnt, ccnt,
		 * ucnt and bhere are always written because getPlace reads them with getInt or getBoolean,
		 * which throw JSONException when a key is missing.
		 */
		public static JSONObject getJsonObject(Place place) throws JSONException{
			JSONObject jObj = new JSONObject();
			jObj.put("net", place.network);
			if(!TextUtils.isEmpty(place.latitude))
				jObj.put("lat", place.latitude);
			if(!TextUtils.isEmpty(place.longitude))
				jObj.put("long", place.longitude);
			if(!TextUtils.isEmpty(place.venue_id))
				jObj.put("venue_id", place.venue_id);
			if(!TextUtils.isEmpty(place.id))
				jObj.put("id", place.id);
			if(place.photo!=null)
				jObj.put("photo", place.photo.getJsonObject());
			if(!TextUtils.isEmpty(place.image))
				jObj.put("img", place.image);
			if(!TextUtils.isEmpty(place.name))
				jObj.put("name", place.name);
			if(!TextUtils.isEmpty(place.full_name))
				jObj.put("fname", place.full_name);
			if(!TextUtils.isEmpty(place.description))
				jObj.put("desc", place.description);
			if(!TextUtils.isEmpty(place.bounding_box))
				jObj.put("box", place.bounding_box);
			if(place.address!=null)
				jObj.put("addr", place.address.getJsonObject());
			jObj.put("hncnt",place.hereNowCount);
			if(!TextUtils.isEmpty(place.distance_from_me))
				jObj.put("dfme", place.distance_from_me);
			jObj.put("ccnt", place.checkinCount);
			jObj.put("ucnt", place.userCount);
			
			if(place.mayor!=null)
				jObj.put("mayor", place.mayor.getJsonObject());
			
			// cmds is written as a string containing a JSON array, such as "[\"A\",\"B\"]", not as
			// a nested array. getPlace reads it back with getString.
			if(place.commands!=null && !place.commands.isEmpty())
				jObj.put("cmds", place.getCommandsJSON());
			
			jObj.put("bhere", place.beenHere);
			return jObj;
			
		}
		
		public static Place getPlace(JSONObject jObj) throws JSONException{
			Place place = null;
			if(jObj==null)
				return place;
			
			place = new Place();
			
			// Required key: a missing net throws JSONException before any other field is read.
			place.network = (byte) jObj.getInt("net");
			if(!jObj.isNull("lat"))
				place.latitude = jObj.getString("lat");
			if(!jObj.isNull("long"))
				place.longitude = jObj.getString("long");
			if(!jObj.isNull("id"))
				place.id = jObj.getString("id");
			if(!jObj.isNull("venue_id"))
				place.venue_id = jObj.getString("venue_id");
			if(!jObj.isNull("photo"))
				place.photo = PhotoInfo.getPhotoInfo(jObj.getJSONObject("photo"));
			if(!jObj.isNull("img"))
				place.image = jObj.getString("img");
			if(!jObj.isNull("name"))
				place.name = jObj.getString("name");
			if(!jObj.isNull("fname"))
				place.full_name = jObj.getString("fname");
			if(!jObj.isNull("desc"))
				place.description = jObj.getString("desc");
			if(!jObj.isNull("box"))
				place.bounding_box = jObj.getString("box");
			if(!jObj.isNull("addr"))
				place.address = Address.getAddress(jObj.getJSONObject("addr"));
			place.hereNowCount=jObj.getInt("hncnt");
			if(!jObj.isNull("dfme"))
				place.distance_from_me = jObj.getString("dfme");
			place.checkinCount=jObj.getInt("ccnt");
			place.userCount=jObj.getInt("ucnt");
			
			if(!jObj.isNull("mayor"))
				place.mayor = UpdateUser.getUser(jObj.getJSONObject("mayor"));
			
			if(!jObj.isNull("cmds"))
				place.setCommandsFromJSON(jObj.getString("cmds"));
			
			place.beenHere = jObj.getBoolean("bhere");
			return place;
		}
		
		public List<String> getCommands() {
			return commands;
		}

		/**
		 * Null or empty commands are ignored. Others are upper-cased with the English locale so
		 * the stored form does not depend on the device locale, so "reply" becomes "REPLY".
		 * Duplicates are kept.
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
		 * Exact, case-sensitive match of type.toString() against the stored entries. Returns false
		 * when type or the list is null.
		 */
		public boolean supports(CommandType type){
			if(type==null || commands==null)
				return false;
			return commands.contains(type.toString());
		}
		
		/**
		 * Returns null for a null or empty list, so getJsonObject skips the cmds key.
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
		 * Appends to any existing commands rather than replacing them, skipping empty entries and
		 * upper-casing the rest through addCommand. A string that is not a JSON array throws
		 * JSONException.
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
		
	}
}
