/*
 * Holds one postal address as seven nullable strings and converts it to and from a flat
 * JSONObject. getJsonObject writes a key only for a field that is neither null nor empty.
 * getAddress reads back only keys that are present and not JSON null. A round trip therefore keeps
 * non-empty values and turns empty strings into null. clone and the setters give callers copies
 * and field-level edits, and no field is validated.
 */
package com.calbevo.lib.vo;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable value object for a postal address. The JSON form uses short keys (addr, addr2,
 * cstr, city, state, zip, cntry), and getJsonObject and getAddress must agree on them.
 */
public class Address implements Serializable{

	private static final long serialVersionUID = -5296239133771987793L;

	private String address = null;
	private String address2 = null;
	private String cross_street = null;
	private String city = null;
	private String state = null;
	private String zip = null;
	private String country = null;
	
	public Address(){
	}
	
	/**
	 * cross_street is not a parameter of either constructor; it is set only through
	 * setCross_street, clone or getAddress.
	 */
	public Address( String address_,  String address2_, String city_, String state_, String zip_, String country_ ){
		address = address_;
		address2 = address2_;
		city = city_;
		state = state_;
		zip = zip_;
		country = country_;
	}
	
	/**
	 * Leaves address2 and country null.
	 */
	public Address( String address_,  String city_, String state_, String zip_ ){
		this(address_, null, city_, state_, zip_, null);
	}

	/**
	 * The constructor has no cross_street argument, so it is copied separately here; every field
	 * is an immutable String, so the copy shares no mutable state with the original.
	 */
	public Address clone(){
		Address copy = new Address(address, address2, city, state, zip, country );
		copy.cross_street = cross_street;
		return copy;
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getCross_street() {
		return cross_street;
	}

	public void setCross_street(String cross_street) {
		this.cross_street = cross_street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public JSONObject getJsonObject() throws JSONException{
		return getJsonObject( this );
	}

	/**
	 * addr must not be null, since its fields are read directly. Example: city "" and zip "10001"
	 * give {"zip":"10001"} with no city key.
	 */
	public static JSONObject getJsonObject( final Address addr ) throws JSONException{
		JSONObject obj = new JSONObject();
		if ( !TextUtils.isEmpty( addr.address ) ){
			obj.put( "addr", addr.address );
		}
		if ( !TextUtils.isEmpty( addr.address2 ) ){
			obj.put( "addr2", addr.address2 );
		}
		if ( !TextUtils.isEmpty( addr.cross_street ) ){
			obj.put( "cstr", addr.cross_street );
		}
		if ( !TextUtils.isEmpty( addr.city ) ){
			obj.put( "city", addr.city );
		}
		if ( !TextUtils.isEmpty( addr.state ) ){
			obj.put( "state", addr.state );
		}
		if ( !TextUtils.isEmpty( addr.zip ) ){
			obj.put( "zip", addr.zip );
		}
		if ( !TextUtils.isEmpty( addr.country ) ){
			obj.put( "cntry", addr.country );
		}
		return obj;
	}
	


	/**
	 * Returns null for a null obj; otherwise each field whose key is missing or JSON null stays
	 * null in the result.
	 */
	public static Address getAddress( final JSONObject obj ) throws JSONException {
		Address result = null;
		
		if ( obj != null ){
			result = new Address();
			if (!obj.isNull("addr")){
				result.address = obj.getString( "addr" );
			}
			if (!obj.isNull("addr2")){
				result.address2 = obj.getString( "addr2" );
			}
			if (!obj.isNull("cstr")){
				result.cross_street = obj.getString( "cstr" );
			}
			if (!obj.isNull("city")){
				result.city = obj.getString( "city" );
			}
			if (!obj.isNull("state")){
				result.state = obj.getString( "state" );
			}
			if (!obj.isNull("zip")){
				result.zip = obj.getString( "zip" );
			}
			if (!obj.isNull("cntry")){
				result.country = obj.getString( "cntry" );
			}
		}
		
		return result;
	}
	
}
