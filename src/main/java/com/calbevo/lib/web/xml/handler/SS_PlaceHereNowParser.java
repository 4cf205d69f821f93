/*
 * Parses the users present at a place, plus next and previous paging iterators. Each u child is
 * parsed as an UpdateUser and each p child as a NetworkProfile, and both go into one
 * DisplayUserInterface list in document order. A single helper is cached in parser and reused
 * across consecutive children of the same kind, being reset before each one; switching kinds
 * replaces it. When the root element (O by default) closes, the parent handler is notified.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.user.DisplayUserInterface;
import com.calbevo.lib.vo.user.NetworkProfile;
import com.calbevo.lib.vo.user.UpdateUser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_PlaceHereNowParser extends US_ErrorResponseBaseHandler
{
	private static String KEY_USER = "u";
	private static String KEY_PROFILE = "p";
	private static String KEY_NEXT_ITERATOR = "next_iterator";
	private static String KEY_PREV_ITERATOR = "prev_iterator";
	
	List<DisplayUserInterface> users;

	String next_iterator;
	String prev_iterator;
	
	private String rootTag = "O";

	/**
	 * Holds the last helper created, of either kind. It is reused while the next child is of the
	 * same kind.
	 */
	US_BaseHandler parser;
	
	public SS_PlaceHereNowParser()
	{
		reset();
	}

	public SS_PlaceHereNowParser(String root)
	{
		this();
		this.rootTag = root;
	}

	public SS_PlaceHereNowParser(US_BaseHandler parent)
	{
		this();

		this.parentHandler = parent;
	}

	/**
	 * this(parent) runs this(), which resets, and then the root tag is set last.
	 */
	public SS_PlaceHereNowParser(US_BaseHandler parent, String root)
	{
		this(parent);
		this.rootTag = root;
	}

	protected void subParserComplete()
	{
		if(currentSubParser instanceof US_UpdateItemUserParserHelper)
		{
			UpdateUser resp = ((US_UpdateItemUserParserHelper)currentSubParser).getUserRecord();
			
			if(resp != null && resp instanceof UpdateUser)
				this.users.add((UpdateUser)resp);
		}
		else if(currentSubParser instanceof SS_NetworkUserInfoParser)
		{
			NetworkProfile resp = ((SS_NetworkUserInfoParser)currentSubParser).getUserInfo();
			
			if(resp != null && resp instanceof NetworkProfile)
				this.users.add((NetworkProfile)resp);
		}
		
		this.currentSubParser = null;
	}

	public void startDocument() throws SAXException 
	{
		super.startDocument();
	}

	public void reset()
	{
		// Also resets a cached helper, so no partly parsed child survives a reset of this parser.
		if(this.parser != null)
			this.parser.reset();

		this.users = new ArrayList<DisplayUserInterface>();
		this.next_iterator = null;
		this.prev_iterator = null;
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts)throws SAXException
	{
		super.startElement(uri, name, qName, atts);

		if (this.currentSubParser == null)
		{
			if(name.equals(KEY_USER))
			{
				// The first u, or a u after a p, builds a new user helper. Consecutive u elements
				// share one.
				if(!(this.parser instanceof US_UpdateItemUserParserHelper))
					this.parser = new US_UpdateItemUserParserHelper(this, name);
				
				// Resetting before each reuse starts the helper on a clean record for the next
				// child.
				this.parser.reset();
				this.currentSubParser = this.parser;
			}
			else if(name.equals(KEY_PROFILE))
			{
				// The profile parser is given p as its root tag, so it calls back into
				// subParserComplete when p closes.
				if(!(this.parser instanceof SS_NetworkUserInfoParser))
					this.parser = new SS_NetworkUserInfoParser(this, name);
				
				// SS_NetworkUserInfoParser.reset creates a new NetworkProfile, so the profile
				// already added to users is not overwritten by the next p.
				this.parser.reset();
				this.currentSubParser = this.parser;
			}
			
			if (this.currentSubParser != null)
				this.currentSubParser.startElement(uri, name, qName, atts);
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) 
	{
		super.endElement(uri, name, qName);

		if(this.currentSubParser == null)
		{
			if (name.equals(KEY_NEXT_ITERATOR)) 
			{
				// Iterators are stored as raw text. A missing element leaves the value null, as
				// set by reset.
				this.next_iterator = this.buffer;
			}
			else if (name.equals(KEY_PREV_ITERATOR)) 
			{
				this.prev_iterator = this.buffer;
			}
			else if (name.equals(this.rootTag)) 
			{
				if (this.parentHandler != null)
					this.parentHandler.subParserComplete();
			}
			
			this.buffer = "";
		}
	}

	public List<DisplayUserInterface> getUsers()
	{
		return this.users;
	}

	public String getNextIterator()
	{
		return this.next_iterator;
	}

	public String getPrevIterator()
	{
		return this.prev_iterator;
	}
}
