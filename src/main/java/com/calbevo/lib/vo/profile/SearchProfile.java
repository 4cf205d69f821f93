/*
 * Holds a saved search (query, source account, network id and paging cursor) and writes it as a
 * search XML element. writeXML is its only output: attributes first, then optional q and cursor
 * children, then a fixed ct child.
 */
package com.calbevo.lib.vo.profile;

import android.text.TextUtils;

import com.calbevo.lib.interfaces.XmlGenerator;

import java.io.Serializable;

import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("serial")
public class SearchProfile implements XmlGenerator, Serializable{
	
	/**
	 * Written as the ct element's text on every writeXML call; no setter changes it.
	 */
	private final static String count = "35";
	private final static String key_ct = "ct";
	private final static String key_search = "search";
	private final static String key_net = "network";
	private final static String key_src = "src_uid";
	private final static String key_query = "q";
	private final static String key_cursor = "cursor";
	
	public enum stream_types {search_public, search_home, search_location};
	
	protected long _id;
	protected String source_account = null;
	protected byte network_id = -1;
	protected String query;
	protected String cursor = null;
	
	
	public long getId() {
		return _id;
	}
	public void setId(long id) {
		this._id = id;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public void setSourceAccount(String sourceAccount) {
		this.source_account = sourceAccount;
	}
	public String getSourceAccount() {
		return source_account;
	}
	public byte getNetworkId() {
		return network_id;
	}
	public void setNetworkId(byte network) {
		this.network_id = network;
	}
	public String getCursor() {
		return cursor;
	}
	
	public void writeXML(XmlSerializer serializer) {
		if (serializer == null) {
			throw new NullPointerException("Null XmlSerializer object");
		}
		try {
			
			serializer.startTag("", key_search);
			// src_uid is left out when no source account is set, while network is always written,
			// as -1 when unset.
			if(source_account != null) serializer.attribute(null, key_src, source_account);
			serializer.attribute(null, key_net, String.valueOf(network_id));
			
			// A null query leaves out q, but an empty query still emits an empty q element;
			// cursor, by contrast, is skipped when null or empty.
			if( query != null ){
				serializer.startTag("", key_query);
				serializer.text(query);
				serializer.endTag("", key_query);
			}
		
			if( !TextUtils.isEmpty(cursor)){
				serializer.startTag("", key_cursor);
				serializer.text(cursor);
				serializer.endTag("", key_cursor);
			}
		
			serializer.startTag("", key_ct);
			serializer.text(count);
			serializer.endTag("", key_ct);
			
			serializer.endTag("", key_search);
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
