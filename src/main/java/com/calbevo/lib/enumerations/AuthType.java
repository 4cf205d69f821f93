/*
 * Holds a fixed set of authentication kinds, with lookups by byte id or by name. Both lookups
 * return null when nothing matches.
 */
package com.calbevo.lib.enumerations;

public class AuthType {
    public static AuthType BASIC = new AuthType((byte)1,"BASIC");
	
	private byte id = 0;
    private String name = null;
	
	protected AuthType(byte _id, String _name){
	    this.id = _id;
	    this.name = _name;
	}

	public byte getId(){
		return id;
	}

    public String getName() {
        return name;
    }


    public static AuthType fromId(byte id) {
        AuthType auth_type = null;
        // Only id 1 maps to BASIC; every other id returns null.
        if (id == AuthType.BASIC.getId()) {
            auth_type = AuthType.BASIC;
        }
        return auth_type;
    }

    public static AuthType fromName(String name) {
        AuthType auth_type = null;
        if (name != null) {
            // Case-insensitive, so "basic" and "Basic" both give BASIC; a null name or any other
            // name gives null.
            if(AuthType.BASIC.name.equalsIgnoreCase(name)) {
                auth_type = AuthType.BASIC;
            }
        }
        return auth_type;
    }

}
