/*
 * Defines four fixed content kinds (ids 1 to 4), each with a type name. Lookup works only by name,
 * and toString returns that name, so fromTypeName(type_ad.toString()) gives back type_ad.
 */
package com.calbevo.lib.enumerations;

import android.text.TextUtils;

public class ContentType {

    public static ContentType type_public = new ContentType((byte)1,"public");
    public static ContentType type_private = new ContentType((byte)2,"private");
    public static ContentType type_mentioned = new ContentType((byte)3,"mentioned");
    public static ContentType type_ad = new ContentType((byte)4,"ad");
	
	private byte id;
    private String type;
	
	protected ContentType(byte _id,String type){
	    this.id = _id;
	    this.type = type;
	}

	public byte getId(){
		return id;
	}

    public String getTypeName(){
        return type;
    }

    /**
     * Compares without regard to case, so "Public" gives type_public. The id is not used in
     * matching.
     */
    public static ContentType fromTypeName(String type){
        if(!TextUtils.isEmpty(type)){
            if(type.equalsIgnoreCase(ContentType.type_public.getTypeName())) {
                return ContentType.type_public;
            }
            if(type.equalsIgnoreCase(ContentType.type_private.getTypeName())) {
                return ContentType.type_private;
            }
            if(type.equalsIgnoreCase(ContentType.type_mentioned.getTypeName())) {
                return ContentType.type_mentioned;
            }
            if(type.equalsIgnoreCase(ContentType.type_ad.getTypeName())) {
                return ContentType.type_ad;
            }
        }
        // Returned for a null or empty name and for any name not among the four, so callers must
        // check for null.
        return null;
    }

    public String toString(){
        return getTypeName();
    }

}
