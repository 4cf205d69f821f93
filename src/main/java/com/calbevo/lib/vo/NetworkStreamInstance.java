/*
 * Identifies one configured stream by its stream id and an optional value string, and converts it
 * to and from JSON under the keys stream_id and value. The matching NetworkStream definition is
 * not kept; it is looked up by id in the SocialScopePreferences singleton on each call. compareTo
 * sorts by that definition's name, while equals and hashCode use the id and value.
 */
package com.calbevo.lib.vo;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.NetworkStream;
import com.calbevo.lib.util.SocialScopePreferences;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStreamInstance implements Serializable, Comparable {

	private static final long serialVersionUID = -188311048996008419L;

	private int mStreamId;
	
	private String mValue = null;
	
	private NetworkStream mStream = null;
	
	public NetworkStreamInstance(){
		
	}
	
	/**
	 * create a stream with id and value
	 */
	public NetworkStreamInstance( int streamId, String value ){
		mStreamId = streamId;
		mValue = value;
		mStream = null;
	}


	/**
	 * Copies only the id and value, which are all that equals and hashCode look at.
	 */
	public NetworkStreamInstance clone(){
		NetworkStreamInstance copy = new NetworkStreamInstance( mStreamId, mValue );
		return copy;
	}


	public NetworkStream getNetworkStream(){
		return SocialScopePreferences.getInstance().getNetworkStream( mStreamId );
	}
	
	public int getStreamId() {
		return mStreamId;
	}

	public void setStreamId(int id) {
		this.mStreamId = id;
	}

	public void setValue(String value) {
		this.mValue = value;
	}

	public String getValue() {
		return mValue;
	}

	public String getStringIdentifier(){
		// Stream 3 with value "abc" gives "stream_3abc"; a null value gives "stream_3null".
		return (new StringBuilder()).append("stream_").append( mStreamId ).append( mValue ).toString();
	}

	
	public JSONObject getJsonObject() throws JSONException{
		return getJsonObject( this );
	}

	public static JSONObject getJsonObject( NetworkStreamInstance act ) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("stream_id", act.mStreamId );
		// A null value removes the key, and getNetworkStreamInstance then reads it back as null.
		obj.put("value", act.mValue );

		return obj;
	}
	
	
	/**
	 * Null input gives null; a missing stream_id leaves the id at 0.
	 */
	public static NetworkStreamInstance getNetworkStreamInstance( final JSONObject obj ) throws JSONException {
		NetworkStreamInstance act = null;
		
		if ( obj == null ){
			act = null;
		}else{
			act = new NetworkStreamInstance();
			if (!obj.isNull("stream_id")){
				act.setStreamId( obj.getInt( "stream_id" ) );
			}
			if (!obj.isNull("value")){
				act.setValue( obj.getString( "value" ) ) ;
			}
		}
		
		return act;
	};

	
	@Override
	public boolean equals( Object obj ) {
		boolean isEqual = false;
		// do a lazy comparison here
		if ( obj instanceof NetworkStreamInstance ){
			isEqual = this.mStreamId == ((NetworkStreamInstance)obj).getStreamId() &&
					TextUtils.equals(mValue, ((NetworkStreamInstance)obj).getValue());
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		return 31 * mStreamId + ( mValue == null ? 0 : mValue.hashCode() );
	}

	@Override
	public int compareTo(Object anotherNetwork) throws ClassCastException {
		  if (!(anotherNetwork instanceof NetworkStreamInstance)){
			  throw new ClassCastException("A NetworkStreamInstance object expected.");
		  }
		  int comparison = 0;
		  // When both streams resolve, they are ordered by stream name, and when neither resolves,
		  // they compare as equal. When only one resolves, the unresolved one sorts first, so an
		  // unresolved this against a resolved other gives -1.
		  if ( this.getNetworkStream() != null && ((NetworkStreamInstance) anotherNetwork).getNetworkStream() != null ){
			  comparison = this.getNetworkStream().getName().compareTo(((NetworkStreamInstance) anotherNetwork).getNetworkStream().getName());
		  }else if ( this.getNetworkStream() == ((NetworkStreamInstance) anotherNetwork).getNetworkStream() ){
			  comparison = 0;
		  }else{
			  comparison = (this.getNetworkStream() == null)?-1:+1;
		  }
		  return comparison;
	}

}
