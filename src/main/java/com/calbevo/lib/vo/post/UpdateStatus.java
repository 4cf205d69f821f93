/*
 * Holds one outgoing status update: its message and type, a reference to another post, sender and
 * recipient users, a location, attached photos and short URLs, plus an id, a status code and
 * timestamps. Callers fill it through setters and add methods, which skip duplicate users and
 * incomplete photos or URLs. Paired AsJson and FromJson methods turn the user lists, photos,
 * location and reference post into JSON text and rebuild them from it, so the object can be kept
 * as flat string fields. writeXML emits the update as a fixed sequence of XML elements and
 * delegates users, place, photos and URLs to their own writeXML methods.
 */
package com.calbevo.lib.vo.post;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.interfaces.XmlGenerator;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.ShortUrl;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.GeoExtension;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Post status update information.
 */
public class UpdateStatus implements Serializable, XmlGenerator
{
    /**
     * Post type
     *
     */
    public static enum Type
    {
        forward,

        /**
         * Reply type update status
         */
        reply,

        /**
         * Direct type update status
         */
        direct,

        /**
         * Photo type update status
         */
        photo,

        /**
         * Normal status type update status
         */
        status,
        
        /**
         * Link type update status
         */
        link,
        /**
         * check-in type update status
         */
        checkin
        
    };

    private static final long serialVersionUID = -1507269735117820707L;

    /**
     * Base value for generated notification IDs
     */
    private static int base_id = 1234298792;

    /**
     * Stays -1 until setId is called; getNotificationId hashes this value, so an unset id still
     * yields a fixed notification ID.
     */
    protected int id = -1;

    protected int notif_id = -1;

    protected String message = null;

    protected String error = null;

    protected String reference = null;

    protected String default_text = null;
    
    protected String pre_req = null;
    
    
    /**
     * Null when unset; getTypeAsString then returns null and writeXML leaves the type element out.
     */
    protected Type type = null;

    protected GeoExtension.Place place = null;

    protected boolean is_locked = false;

    protected long created = 0;

    protected long updated = 0;
    
    protected int status = 0;

    /**
     * Sender list; addFromUser keeps it free of duplicates by UpdateStatusUser.equals, but
     * setSendFromJson appends without that check.
     */
    private List<UpdateStatusUser> from_users = new ArrayList<UpdateStatusUser>();

    /**
     * Recipient list with the same rules: addAccount skips duplicates and setToFromJson appends
     * without checking.
     */
    private List<UpdateStatusUser> to_users = new ArrayList<UpdateStatusUser>();
    
    private String photo_uri = null;

    /**
     * Only addPhoto filters out entries that lack a bucket or an id; setPhotoAttachFromJson can
     * add such entries, and writeXML skips them again.
     */
    private List<UploadPhoto> photos_attached = new ArrayList<UpdateStatus.UploadPhoto>();

    /**
     * Short URLs attached to the update
     */
    private List<ShortUrl> short_urls = new ArrayList<ShortUrl>();
    
    /**
     * Reference Post
     */
    private UpdateRecord referencePost = null; 
    
    public void setId(int _id)
    {
        this.id = _id;
    }

    public int getId()
    {
        return id;
    }
    
    /**
     * Computed on each call from the current id. For example, id 1 gives base_id plus
     * "1".hashCode(), so 1234298792 + 49 = 1234298841.
     */
    public int getNotificationId()
    {
        return generateNotificationId(String.valueOf(id));
    }
    
    public void setStatus(int _status)
    {
        this.status = _status;
    }

    public int getStatus()
    {
        return status;
    }    
   
    public String getMessage()
    {
        return message;
    }

    public void setMessage(String msg)
    {
        message = msg;
    }

    public void setReferencePost(UpdateRecord post)
    {
    	referencePost = post;
    }

    public UpdateRecord getReferencePost()
    {
        return referencePost;
    }

    /**
     * Null when no reference post is set; otherwise the post's own reference-post JSON text.
     */
    public String getReferencePostAsJSON()
    {
        String content = null;
        if (referencePost != null)
        {
            content = referencePost.toReferencePostJSON();
        }
        return content;
    }

    /**
     * Null or empty input leaves the current reference post in place, while input that fails to
     * parse clears it to null.
     */
    public void setReferencePostFromJSON(String _content)
    {
        if (!TextUtils.isEmpty(_content))
        {
            try
            {
                JSONObject obj = new JSONObject(_content);
                referencePost = UpdateRecord.fromReferencePostJSON(obj);
            }
            catch (JSONException e)
            {
                referencePost = null;
            }
        }
    }
    
    public String getError()
    {
        return error;
    }

    public void setError(String _error)
    {
        error = _error;
    }

    /**
     * Get to users i.e. users the message needs to be sent to.
     * @return the to_users
     */
    public List<UpdateStatusUser> getAccounts()
    {
        return to_users;
    }

    /**
     * contains relies on UpdateStatusUser.equals, so a user with the same network and user id as
     * an existing entry is not added a second time.
     */
    public void addAccount(UpdateStatusUser act)
    {
    	if (!to_users.contains(act))
        {
            to_users.add(act);
        }
    }

    /**
     * Get from users.
     * @return
     */
    public List<UpdateStatusUser> getFromUsers()
    {
        return from_users;
    }

    /**
     * Add from user.
     * @param act
     */
    public void addFromUser(UpdateStatusUser act)
    {
        if (!from_users.contains(act))
        {
            from_users.add(act);
        }
    }

    public String getPhotoUri()
    {
        return photo_uri;
    }

    public void setPhotoUri(String uri)
    {
        photo_uri = uri;
    }

    public List<UploadPhoto> getPhotos()
    {
        return photos_attached;
    }
    
    /**
     * Null photos and photos with an empty bucket or id are dropped without notice.
     */
    public void addPhoto(UploadPhoto photo)
    {
    	if ((photo != null) && !TextUtils.isEmpty(photo.bucket) && !TextUtils.isEmpty(photo.id))
    	{
    		photos_attached.add( photo );
    	}
    }
    
    public List<ShortUrl> getShortUrls()
    {
        return short_urls;
    }
    
    /**
     * Accepts a URL only when both its original and short forms are non-empty; any other URL is
     * dropped.
     */
    public void addShortUrl(ShortUrl url)
    {
        if ((url != null) && !TextUtils.isEmpty(url.getOriginalUrl()) && !TextUtils.isEmpty(url.getShortUrl()))
        {
            short_urls.add( url );
        }
    }
    
    /**
     * Set reference
     * @param ref
     */
    public void setReference(String ref)
    {
    	reference = ref;
    }

    /**
     * Get reference
     * @return
     */
    public String getReference()
    {
    	return reference;
    }
    
    public void setType(Type _type)
    {
    	type = _type;
    }

    public Type getType()
    {
    	return type;
    }

    /**
     * The enum constant's name, for example "reply", or null when no type is set.
     */
    public String getTypeAsString()
    {
    	return type!=null?type.toString():null;
    }

    public void setFunctionLock( boolean state )
    {
        is_locked = state;
    }
    
    public boolean isFunctionLocked()
    {
        return is_locked ;
    }

    public void setDefaultText(String text)
    {
        default_text = text;
    }

    public String getDefaultText()
    {
        return default_text;
    }
    
    public void setPreRequisit(String _prereq)
    {
    	pre_req = _prereq;
    }
    
    public String getPreRequisit()
    {
    	return pre_req;
    }
    
    public void setLocation(GeoExtension.Place p)
    {
        this.place = p;
    }
    
    public GeoExtension.Place getLocation()
    {
        return place;
    }

    public void setCreated(long _date)
    {
        created = _date;
    }
    
    public long getCreated()
    {
        return created;
    }

    public void setUpdated(long _date)
    {
        updated = _date;
    }
    
    public long getUpdated()
    {
        return updated;
    }
    
    /**
     * Returns null when there is no place, when the place yields no JSON object, or when building
     * that object throws; the exception is only printed.
     */
    public String getLocationAsJson()
    {
        String content = null;
        if (place!=null)
        {
            JSONObject obj;
            try
            {
                obj = place.getJsonObject();
                if (obj != null)
                {
                    content = obj.toString();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return content;
    }
    
    /**
     * Empty input leaves the place unchanged. A parse failure also leaves it unchanged, because
     * the exception is only printed.
     */
    public void setLocationFromJson(String _content)
    {
        if (!TextUtils.isEmpty(_content))
        {
            try
            {
                JSONObject obj = new JSONObject(_content);
                place = GeoExtension.Place.getPlace(obj);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null, not an empty array, for an empty list. A user whose JSON fails to build is
     * skipped, and the remaining users are still written.
     */
    public String getFromAsJson()
    {
        String out = null;
        if ((from_users != null) && (!from_users.isEmpty()))
        {
            JSONArray list = new JSONArray();
            for (UpdateStatusUser usr : from_users)
            {
                try
                {
                    JSONObject act_obj = usr.getJsonObject();
                    list.put( act_obj );
                }
                catch (JSONException e)
                {
                }
            }
            out = list.toString();
        }
        return out;
    }
    
    /**
     * Appends to any users already held, without the duplicate check of addFromUser, so two calls
     * with the same text double the list. Malformed text, or an element that is not an object,
     * throws JSONException after the earlier elements have already been added.
     */
    public void setSendFromJson(String content) throws JSONException
    {
        if (!TextUtils.isEmpty(content))
        {
            if (from_users == null)
            {
                from_users = new ArrayList<UpdateStatusUser>();
            }

            UpdateStatusUser user;
            JSONArray list = new JSONArray(content);
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject obj = list.getJSONObject(i);
                if (obj != null)
                {
                    user = UpdateStatusUser.getUpdateStatusUser(obj);
                    if (user != null)
                    {
                        from_users.add(user);
                    }
                }
            }
        }
    }    

    /**
     * Same shape as getFromAsJson for recipients: each entry is an object with "net" and, when the
     * user id is set, "usr".
     */
    public String getToAsJson()
    {
        String out = null;
        if ((to_users != null) && (!to_users.isEmpty()))
        {
            JSONArray list = new JSONArray();
            for (UpdateStatusUser usr : to_users)
            {
                try
                {
                    JSONObject act_obj = usr.getJsonObject();
                    list.put( act_obj );
                }
                catch (JSONException e)
                {
                }
            }
            out = list.toString();
        }
        return out;
    }
    
    /**
     * Mirror of setSendFromJson for recipients, and it also appends without removing duplicates.
     */
    public void setToFromJson(String content) throws JSONException
    {
        if (!TextUtils.isEmpty(content))
        {
            if (to_users == null)
            {
                to_users = new ArrayList<UpdateStatusUser>();
            }

            UpdateStatusUser user;
            JSONArray list = new JSONArray(content);
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject obj = list.getJSONObject(i);
                if (obj != null)
                {
                    user = UpdateStatusUser.getUpdateStatusUser(obj);
                    if (user != null)
                    {
                        to_users.add(user);
                    }
                }
            }
        }
    }    

    /**
     * Each photo becomes an object with "buc" and "id". An empty list yields null, which
     * setPhotoAttachFromJson treats as nothing to restore.
     */
    public String getPhotoAttachAsJson()
    {
        String out = null;
        if ((photos_attached != null) && (!photos_attached.isEmpty()))
        {
            JSONArray list = new JSONArray();
            for (UploadPhoto photo : photos_attached)
            {
                try
                {
                    JSONObject act_obj = photo.getJsonObject();
                    list.put( act_obj );
                }
                catch (JSONException e)
                {
                }
            }
            out = list.toString();
        }
        return out;
    }
    
    /**
     * Parsed photos are added even when the bucket or id is missing, because this path does not go
     * through addPhoto.
     */
    public void setPhotoAttachFromJson(String content) throws JSONException
    {
        if (!TextUtils.isEmpty(content))
        {
            if (photos_attached == null)
            {
                photos_attached = new ArrayList<UploadPhoto>();
            }

            UploadPhoto photo;
            JSONArray list = new JSONArray(content);
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject obj = list.getJSONObject(i);
                if (obj != null)
                {
                    photo = UploadPhoto.getUploadPhoto(obj);
                    if (photo != null)
                    {
                        photos_attached.add(photo);
                    }
                }
            }
        }
    }

    
    public String getShortUrlsAsJson() 
    {
    	// Short URLs are not serialized to JSON.
    	return null;
    	
        
    }
    
    public void setShortUrlsFromJson(String string) 
    {
    	// Short URLs are not restored from JSON.
    	
    }
    
    /**
     * Writes the children of the reference element. writeXML calls it only when a reference post
     * is set, and it writes nothing unless that post has a reference type.
     */
    protected void writeReferencePostXML(XmlSerializer serializer) throws IOException
    {
        if (getReferencePost().getReferenceType() != null)
        {
            serializer.startTag("", "type");
            serializer.text(getReferencePost().getReferenceType());
            serializer.endTag("", "type");

            
            if(getReferencePost().getOriginator()!=null)
            {
                serializer.startTag("", "net");
                serializer.text(String.valueOf(getReferencePost().getOriginator().getNetwork()));
                serializer.endTag("", "net");
                
            	// A summary holding the post body is added only for twitter and instagram
            	// originators whose body is non-empty.
            	if( (getReferencePost().getOriginator().getNetwork() == NetworkType.twitter 
            			|| getReferencePost().getOriginator().getNetwork() == NetworkType.instagram )
                			&& !TextUtils.isEmpty(getReferencePost().getBody()))
                {
                    serializer.startTag("", "summary");
                    serializer.text(String.valueOf(getReferencePost().getBody()));
                    serializer.endTag("", "summary");
                }
            }
            if (getReferencePost().getOriginator()!=null && getReferencePost().getOriginator().getUid() != null)
            {
                serializer.startTag("", "uid");
                serializer.text(getReferencePost().getOriginator().getUid());
                serializer.endTag("", "uid");
            }
            if (getReferencePost().getOriginator()!=null && getReferencePost().getOriginator().getUsername() != null)
            {
                serializer.startTag("", "username");
                serializer.text(getReferencePost().getOriginator().getUsername());
                serializer.endTag("", "username");
            }

                    

            if (getReferencePost().getKey() != null)
            {
                serializer.startTag("", "id");
                serializer.text(getReferencePost().getKey());
                serializer.endTag("", "id");
            }
            // Unlike the surrounding elements, cursor has no presence check and is always emitted
            // inside the reference block.
            serializer.startTag("", "cursor");
            serializer.text(getReferencePost().getCursor());
            serializer.endTag("", "cursor");

            if (getReferencePost().getReferenceUrl() != null)
            {
                serializer.startTag("", "reference_url");
                serializer.text(getReferencePost().getReferenceUrl());
                serializer.endTag("", "reference_url");
            }

            // preview_pic comes from the post's preview picture when there is one. Otherwise a
            // twitter originator's large display picture is used, and other networks get no
            // preview_pic.
            if (getReferencePost().getPreviewPicture() != null)
            {
                serializer.startTag("", "preview_pic");
                serializer.text(getReferencePost().getPreviewPicture().url);
                serializer.endTag("", "preview_pic");
            }
            else if ((getReferencePost().getOriginator()!=null && getReferencePost().getOriginator().getNetwork() == NetworkType.twitter))
            {
                serializer.startTag("", "preview_pic");
                // use the originator's large display picture as preview
                serializer.text(getReferencePost().getOriginator().getLargeDisplayPicUrl());
                serializer.endTag("", "preview_pic");
            }

            // Media type and title are written only together with the media itself.
            if (getReferencePost().getPreviewMedia() != null)
            {
                serializer.startTag("", "preview_media");
                serializer.text(getReferencePost().getPreviewMedia());
                serializer.endTag("", "preview_media");

                serializer.startTag("", "preview_media_type");
                serializer.text(getReferencePost().getPreviewMediaType());
                serializer.endTag("", "preview_media_type");

                serializer.startTag("", "preview_media_title");
                serializer.text(getReferencePost().getPreviewMediaTitle());
                serializer.endTag("", "preview_media_title");
            }

        }
    	
    }
    
    /**
     * Emits reference, type, message, from, to, place, photos and urls in that order. Any
     * exception, including IOException from the serializer, is rethrown wrapped in a
     * RuntimeException, so output written before the failure stays in the serializer.
     */
    @Override
	public void writeXML(XmlSerializer serializer)
    {
        if (serializer == null)
        {
            throw new NullPointerException( "Null XmlSerializer object" );
        }

        try
        {
        	// reference post
            if (getReferencePost() != null)
            {
                // A reference post produces a structured block. Otherwise a non-empty plain
                // reference string becomes the element's text, and with neither, no reference
                // element appears.
                serializer.startTag("","reference");
                writeReferencePostXML(serializer);
                serializer.endTag("","reference");
            }
            else if( getReference()!= null && !TextUtils.isEmpty(getReference()) )
        	{
        		serializer.startTag("", "reference");
       	  	    serializer.text(getReference());
        		serializer.endTag("", "reference");
        	}
        	
        	// update type
        	if (getType() != null)
        	{
        		serializer.startTag("", "type");
        		serializer.text(getType().toString());
        		serializer.endTag("", "type");
        	}

        	// message
        	if( getMessage()!= null && !TextUtils.isEmpty(getMessage()) )
        	{
     		    serializer.startTag("", "message");
    		    // The message passes through Utilities.encode before it is written, and an empty
    		    // message is omitted.
    		    serializer.text(Utilities.encode(getMessage()));
        		serializer.endTag("", "message");
        	}
        	
            // "from" users
            serializer.startTag("", "from");
            // The from and to elements are emitted every time, even when their lists are empty.
            for (UpdateStatusUser act : from_users)
            {
                act.writeXML(serializer);                    
            }        
	        serializer.endTag("", "from");        	        		
	        
            // "to" users
            serializer.startTag("", "to");
            for (UpdateStatusUser act : to_users)
            {
                act.writeXML(serializer);                    
            }        
	        serializer.endTag("", "to");

	        // Location
	        if( place!=null )
	        {
	            // "place" node
	            serializer.startTag("", "place");
	            place.writeXML(serializer);
		        serializer.endTag("", "place");        	        		
	        }

	        // photos
	        if (photos_attached != null && !photos_attached.isEmpty()) 
	        {
		          // Repeats the bucket and id filter of addPhoto because photos restored from JSON
		          // skip it; if no photo passes, an empty photos element is still written.
		          serializer.startTag("", "photos");
		        	for (UploadPhoto photo : photos_attached)
		        	{
		        		// photo
		        		if ((photo != null) && !TextUtils.isEmpty(photo.bucket) && !TextUtils.isEmpty(photo.id))
		        		{
		        			serializer.startTag("", "photo");
		        			photo.writeXML(serializer);
		        			serializer.endTag("", "photo");
		        		}
		        	} 
		          serializer.endTag("", "photos");
	        }
	        	        
	        // URLs
	        if (short_urls != null && !short_urls.isEmpty()) 
	        {
		          // Each URL needs both forms non-empty, as in addShortUrl; if none qualifies, an
		          // empty urls element is still written.
		          serializer.startTag("", "urls");
		        	for (ShortUrl url : short_urls)
		        	{
		        		// url
		        		if ((url != null) && !TextUtils.isEmpty(url.getOriginalUrl()) && !TextUtils.isEmpty(url.getShortUrl()))
		        		{
		        			serializer.startTag("", "url");
		        			url.writeXML(serializer);
		        			serializer.endTag("", "url");
		        		}
		        	} 
		          serializer.endTag("", "urls");
	        }
    
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }    	
    	
    }

    /**
     * Adds the string's hashCode to base_id, and int addition wraps around on overflow. Null or
     * empty ids return base_id itself, and "-1", for example, hashes to 1444, which gives
     * 1234300236.
     */
    public static int generateNotificationId(String post_id)
    {
        int id = base_id;
        if (!TextUtils.isEmpty(post_id))
        {
            id += post_id.hashCode();
        }
        return id;
    }
    
    @Override
    public String toString()
    {
        // Produces text such as "[id: 5,type: reply,msg: hi]"; a null type or message prints as
        // null.
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        sb.append("id: ");
        sb.append(id);
        sb.append(',');
        sb.append("type: ");
        sb.append(type);
        sb.append(',');
        sb.append("msg: ");
        sb.append(message);
        sb.append(']');
        return sb.toString();
    }
    
    /**
     * Identifies an uploaded photo by bucket and id. Its JSON form uses the keys "buc" and "id",
     * and its XML form is a bucket element and an id element.
     */
    public static class UploadPhoto implements Serializable, XmlGenerator
    {
        /**
         * Generated serial version ID
         */
        private static final long serialVersionUID = -5820738669381930000L;

        public String bucket;
        public String id;
        
        /**
         * Default class constructor
         */
        protected UploadPhoto() {}

        /**
         * Class constructor
         * @param _bucket
         * @param _id
         */
        public UploadPhoto(String _bucket, String _id)
        {
            bucket = _bucket;
            id = _id;
        }
        
        public JSONObject getJsonObject() throws JSONException
        {
            return getJsonObject( this );
        }
        
        /**
         * Writes both fields without emptiness checks, and getUploadPhoto reads them back under
         * the same keys.
         */
        public static JSONObject getJsonObject(UploadPhoto photo) throws JSONException
        {
            JSONObject obj = new JSONObject();
            obj.put( "buc", photo.bucket );
            obj.put( "id", photo.id );        
            return obj;
        }
        
        /**
         * An absent or JSON-null key leaves its field null; the protected no-argument constructor
         * lets this method start from an empty photo.
         */
        public static UploadPhoto getUploadPhoto( JSONObject obj ) throws JSONException
        {
            if (obj == null) return null;
            UploadPhoto photo = new UploadPhoto();
            if ( !obj.isNull("id") )
            {
                photo.id = obj.getString( "id" );
            }
            if (!obj.isNull("buc"))
            {
                photo.bucket = obj.getString( "buc" );
            }
            return photo;
        }
        
        /**
         * Writes only the child elements, so the caller must wrap them in a photo element. Empty
         * fields are omitted, and serializer exceptions are rethrown wrapped in a
         * RuntimeException.
         */
        @Override
    	public void writeXML(XmlSerializer serializer)
        {
            if (serializer == null)
            {
                throw new NullPointerException( "Null XmlSerializer object" );
            }

            try
            {

            	// bucket
	        	if(!TextUtils.isEmpty(bucket))
	        	{
	        		serializer.startTag("", "bucket");
	        		serializer.text(bucket);
	        		serializer.endTag("", "bucket");
	        	}
	        	
            	// id
	        	if(!TextUtils.isEmpty(id))
	        	{
	        		serializer.startTag("", "id");
	        		serializer.text(id);
	        		serializer.endTag("", "id");
	        	}	        	
        	
            }
            catch ( Exception e )
            {
                throw new RuntimeException( e );
            }    
        	
        }
        
    }
}
