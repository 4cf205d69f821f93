/*
 * Holds one invite recipient and writes each set field as a child element into a serializer whose
 * enclosing element the caller opens and closes. Fields are written in a fixed order, source, uid,
 * network, name, username, phone, email, and empty ones are left out. Name, username and email are
 * URL-encoded as UTF-8, while source, uid and phone are written as they are.
 */
package com.calbevo.lib.activity.invite;

import android.text.TextUtils;

import com.calbevo.lib.interfaces.XmlGenerator;

import java.net.URLEncoder;

import org.xmlpull.v1.XmlSerializer;

/**
 * The Class InviteRecipient.
 */
public class InviteRecipient implements XmlGenerator
{
	/** The source. */
	public String source = null; 
	
	/** The uid. */
	public String uid = null;
	
	/** The Name. */
	public String name = null;
	
	/** The username. */
	public String username = null;
	
	/** The phone. */
	public String phone = null;
	
	/** The email. */
	public String email = null;
	
	/** The network. */
	public byte network = -1;
	
	/**
	 * Instantiates a new invite recipient.
	 */
	public InviteRecipient()
	{
		
	}
	
	/* (non-Javadoc)
	 * @see com.calbevo.lib.interfaces.XmlGenerator#writeXML(org.xmlpull.v1.XmlSerializer)
	 */
	@Override
	public void writeXML(XmlSerializer serializer)
	{
		
		// A null serializer fails before anything is written.
		if (null ==serializer)
			throw new NullPointerException("Null XmlSerializer object");
		
		try{
		if (! TextUtils.isEmpty(source) )
		{
			serializer.startTag("","source");
			serializer.text(source);
			serializer.endTag("","source");
		}
		if (! TextUtils.isEmpty(uid) )
		{
			serializer.startTag("","uid");
			serializer.text(uid);
			serializer.endTag("","uid");
		}
		// The default network of -1, like any other negative value, leaves the element out.
		if (network >= 0 )
		{
			serializer.startTag("","network");
			serializer.text(String.valueOf(network));
			serializer.endTag("","network");
		}
		if (! TextUtils.isEmpty(name) )
		{
			serializer.startTag("","name");
			// URLEncoder uses form encoding, so "Ann Lee" is written as "Ann+Lee".
			serializer.text(URLEncoder.encode(name,"UTF-8"));
			serializer.endTag("","name");
		}
		if (! TextUtils.isEmpty(username) )
		{
			serializer.startTag("","username");
			serializer.text(URLEncoder.encode(username, "UTF-8"));
			serializer.endTag("","username");
		}
		if (! TextUtils.isEmpty(phone) )
		{
			serializer.startTag("","phone");
			serializer.text(phone);
			serializer.endTag("","phone");
		}
		if (! TextUtils.isEmpty(email) )
		{
			serializer.startTag("","email");
			serializer.text(URLEncoder.encode(email, "UTF-8"));
			serializer.endTag("","email");
		}
		
		} catch ( Exception e)
		{
			// Checked serializer and encoding exceptions are rethrown unchecked; any elements
			// already written stay in the serializer.
			throw new RuntimeException(e);
		}
		
	}
}
