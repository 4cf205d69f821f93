/*
 * Abstract, serializable base for message filters. It holds a list of network ids, a list of
 * lowercase content-type strings and a last timestamp in seconds. Both lists can be written out as
 * JSON array strings and read back from JSON given as a String or as bytes, and reading appends to
 * what is already held. Equality and hash depend on the networks list only. generateSqlWhere
 * returns an empty clause unless a subclass overrides it.
 */
package com.calbevo.lib.activity.list;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class MessageFilter implements Serializable
{
	private static final long serialVersionUID = -3249804919952109090L;
	
	protected List<Integer> networks = new ArrayList<Integer>();
	/**
	 * Entries added through addContentType or the JSON readers are lowercased, but a list passed
	 * to setContentTypes is kept exactly as given.
	 */
	protected List<String>  contentTypes = new ArrayList<String>();

	
	@Override
	public int hashCode() 
	{
		// Only networks feed the hash, which keeps it consistent with equals. A null list hashes
		// to 31, and a non-null list hashes to its list hash plus 31.
		return (networks == null ? 0 : networks.hashCode())+31;
	}

	//Default implementation compares the networks only.
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so two different subclasses with equal networks are never equal.
		if (getClass() != obj.getClass())
			return false;
		final MessageFilter other = (MessageFilter) obj;
		
		//compare the list values, not the list instances
		if(networks==null)
		{
			if(other.networks!=null)
				return false;
		}
		else if(!networks.equals(other.networks))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Held in seconds, as getLastTimestampMillis multiplies by 1000. It stays 0 until it is set.
	 */
	protected long last_timestamp = 0;
	
	/**
	 * Creates a filter without any networks.
	 */
	public MessageFilter()
	{
	}
	
	/**
	 * Creates a filter for a single network.
	 */
	public MessageFilter( byte network)
	{
		// The (int) cast sign-extends, so (byte)200 is stored as -56.
		networks.add((int)network);		
	}
	
	public List<Integer> getNetworks() 
	{
		return networks;
	}

	public void setNetworks( List<Integer> _networks) 
	{
		// Keeps the caller's list itself, and null is accepted. After a null, getNetworksJSON
		// returns null and equals and hashCode still work.
		this.networks = _networks;
	}	
	
	public void addNetwork(int network)
	{
		networks.add(network);
	}

	public void addNetwork(byte network) 
	{
		addNetwork((int)network);
	}

	public String getNetworksJSON()
	{
		// Returns null rather than "[]" for a null or empty list.
		if( networks == null || networks.isEmpty())
		{
			return null;
		}
		
		JSONArray list = new JSONArray();
		for(int net:networks)
		{
			list.put(net);
		}
		
		return list.toString();
	}
	
	public void setNetworksFromJSON(byte[] content) throws JSONException
	{		
		if (content == null || content.length <= 0)
		{	
			//no data, nothing to read
			return; 
		}
		// Decoded with the platform default charset.
		setNetworksFromJSON(new String(content));		
	}
	
	public void setNetworksFromJSON(String content) throws JSONException
	{
		if (TextUtils.isEmpty(content) == true)
		{
			//no data, nothing to read
			return; 
		}	
		
		// Parsed values are appended without clearing, so reading "[3,5]" into a filter that holds
		// [1] gives [1,3,5]. A non-integer element makes getInt throw JSONException after the
		// earlier elements are already added.
		JSONArray list = new JSONArray(content);
		
		for(int i=0;i<list.length();i++)
		{
			addNetwork(list.getInt(i));
		}
	}

	public List<String> getContentTypes() 
	{
		return contentTypes;
	}	
	
	public String getContentTypesJSON()
	{
		if( contentTypes == null || contentTypes.isEmpty())
		{
			return null;
		}
		
		JSONArray list = new JSONArray();
		for(String type:contentTypes)
		{
			// Null or empty strings are left out, so a list holding only such entries serializes
			// as "[]", not null.
			if(!TextUtils.isEmpty(type))
				list.put(type);
		}
		
		return list.toString();
	}
	
	public void setContentTypesFromJSON(byte[] content) throws JSONException
	{		
		if (content == null || content.length <= 0)
		{	
			//no data, nothing to read
			return; 
		}
		setContentTypesFromJSON(new String(content));		
	}
	
	public void setContentTypesFromJSON(String content) throws JSONException
	{
		if (TextUtils.isEmpty(content) == true)
		{
			//no data, nothing to read
			return; 
		}	
		
		JSONArray list = new JSONArray(content);
		
		for(int i=0;i<list.length();i++)
		{
			String type = list.getString(i);
			if(!TextUtils.isEmpty(type))
				addContentType(type);
		}	
	}	
	
	public void addContentType(String type)
	{
		if(type!=null)
		{
			// Locale.ENGLISH keeps the lowercasing independent of the device locale, for example
			// the Turkish dotted I.
			contentTypes.add(type.toLowerCase(Locale.ENGLISH));
		}
	}

	public void setContentTypes(List<String> values) 
	{
		// A null list is ignored and the current list is kept.
		if (values != null)		
		{
			this.contentTypes = values;
		}
	}	
	
	public long getLastTimestamp()
	{
		return last_timestamp;
	}
	
	public long getLastTimestampMillis()
	{
		// 1,700 seconds becomes 1,700,000 ms. There is no overflow check.
		return last_timestamp*1000;
	}
	
	public void setLastTimestamp(long timestamp)
	{
		last_timestamp = timestamp;
	}	
	
	/**
	 * Some filters can perform a database query more efficiently than just all relevant messages
	 * @return The SQL where clause, empty by default
	 */
	public String generateSqlWhere()
	{
		// Default
		return "";
	}

}
