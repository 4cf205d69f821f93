/*
 * Builds a NetworkProfile from a profile element. Simple child tags are copied from buffered text
 * as they close. Compound children are each handed to a dedicated sub-parser: properties, a status
 * item, accounts, a place, mutual friends and followers, employments, educations, mayorships and
 * friendship status. A finished sub-parser calls subParserComplete, which moves its result into
 * the profile by sub-parser type and releases it. When the root tag closes, a missing photo is
 * borrowed from the first account and the parent, if any, is notified.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.vo.item.AttachmentProperty;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.item.ext.GeoExtension;
import com.calbevo.lib.vo.user.NetworkProfile;
import com.calbevo.lib.vo.user.UpdateUser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_NetworkUserInfoParser extends US_ErrorResponseBaseHandler
{
	private static String KEY_ID = "i";
	private static String KEY_PROFILE_TYPE = "t";
	private static String KEY_SUPPORTED_DATA = "s";
	private static String KEY_NAME = "n";
	private static String KEY_USERNAME = "U";
	private static String KEY_IMAGE = "pic";
	private static String KEY_DESCRIPTION = "d";
	private static String KEY_DESCRIPTION_HTML = "D";
	private static String KEY_LOCATION = "l";
	private static String KEY_TIMEZONE = "z";
	private static String KEY_GENDER = "g";
	private static String KEY_BIRTHDAY = "b";
	private static String KEY_ACCOUNT = "a";
	private static String KEY_PROPERTY = "Y";
	private static String KEY_EMPLOYMENTS = "y";
	private static String KEY_EDUCATIONS = "Z";
	private static String KEY_MAYORSHIPS = "m";
	private static String KEY_ITEM = "X";
	private static String KEY_MUTUALS_FRIENDS = "M";
	private static String KEY_MUTUALS_FOLLOWERS = "w";
	private static String KEY_FRIENDSHIP_STATUS = "f";
	private static String KEY_PLACE = "c";

	private NetworkProfile profile;

	private String rootTag = "profile";

	private String KEY_SHORT_TAG = "P";

	public SS_NetworkUserInfoParser()
	{
		reset();
	}

	/**
	 * this() runs reset first, so the profile exists before the parent and root tag are set.
	 */
	public SS_NetworkUserInfoParser(US_BaseHandler parent, String rootTag)
	{
		this();

		this.parentHandler = parent;
		this.rootTag = rootTag;
	}

	protected void subParserComplete()
	{
		// Each branch copies the finished sub-parser's result into the profile. Null results are
		// dropped.
		if(currentSubParser instanceof SS_NetworkProfileAccountParser)
		{
			UpdateUser resp = ((SS_NetworkProfileAccountParser)currentSubParser).getUserRecord();
			if(resp != null)
				this.profile.addAccount(resp);
		}
		else if(currentSubParser instanceof US_UpdateItemPropertyParserHelper)
		{
			AttachmentProperty resp = ((US_UpdateItemPropertyParserHelper)currentSubParser).getProperty();
			if(resp != null)
				this.profile.addProperty(resp);
		}
		else if(currentSubParser instanceof US_UpdateItemParserHelper)
		{
			UpdateRecord resp = ((US_UpdateItemParserHelper)currentSubParser).getUpdateRecord();
			if(resp != null)
				this.profile.setStatus(resp);
		}
		else if(currentSubParser instanceof US_PlaceParserHelper)
		{
			GeoExtension.Place place = ((US_PlaceParserHelper)currentSubParser).getPlace();
			if(place != null)
				this.profile.setPlace(place);
		}
		else if(currentSubParser instanceof SS_UpdateItemUserMutualsParser)
		{
			// One mutuals parser type serves both lists, so the element name it was created with
			// picks the target: M fills mutual friends and w fills mutual followers.
			String node = ((SS_UpdateItemUserMutualsParser)currentSubParser).getRootNode();
			if(!TextUtils.isEmpty(node) && node.equals(KEY_MUTUALS_FRIENDS))
				this.profile.mutuals_friends = ((SS_UpdateItemUserMutualsParser)currentSubParser).getUsers();
			else if(!TextUtils.isEmpty(node) && node.equals(KEY_MUTUALS_FOLLOWERS))
				this.profile.mutuals_followers = ((SS_UpdateItemUserMutualsParser)currentSubParser).getUsers();
		}
		else if(currentSubParser instanceof SS_PlacesParser)
		{
			// The places parser's tag picks the list in the same way: y for employments, Z for
			// educations, m for mayorships. Each assignment replaces the whole list, so a repeated
			// element keeps only the last one's places.
			String node = ((SS_PlacesParser)currentSubParser).KEY_TAG;
			if(!TextUtils.isEmpty(node) && node.equals(KEY_EMPLOYMENTS))
				this.profile.employments = ((SS_PlacesParser)currentSubParser).getPlaces();
			else if(!TextUtils.isEmpty(node) && node.equals(KEY_EDUCATIONS))
				this.profile.educations = ((SS_PlacesParser)currentSubParser).getPlaces();
			else if(!TextUtils.isEmpty(node) && node.equals(KEY_MAYORSHIPS))
				this.profile.mayorships = ((SS_PlacesParser)currentSubParser).getPlaces();
		}
		else if(currentSubParser instanceof SS_FriendShipStatusParser)
		{
			NetworkProfile.FriendshipStatus resp = ((SS_FriendShipStatusParser)currentSubParser).getStatus();
			if(resp != null)
				this.profile.addFriendShip(resp);
		}
		
		this.currentSubParser = null;
	}

	public void startDocument() throws SAXException 
	{
		super.startDocument();
	}

	public void reset()
	{
		this.profile = new NetworkProfile();
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts)throws SAXException
	{
		super.startElement(uri, name, qName, atts);

		if (this.currentSubParser == null)
		{
			// Only the first matching branch creates a helper. Unmatched names leave
			// currentSubParser null and are treated as simple fields on close.
			if (name.equals(KEY_PROPERTY)) 
			{
				this.currentSubParser = new US_UpdateItemPropertyParserHelper(this, name);
			}
			else if (name.equals(KEY_ITEM)) 
			{
				this.currentSubParser = new US_UpdateItemParserHelper(this, name);
				((US_UpdateItemParserHelper)this.currentSubParser).reset(true);
			}
			else if(name.equals(KEY_ACCOUNT))
			{
				this.currentSubParser = new SS_NetworkProfileAccountParser(this, name);
			}
			else if(name.equals(KEY_PLACE))
			{
				this.currentSubParser = new US_PlaceParserHelper(this, name);
			}
			else if(name.equals(KEY_MUTUALS_FRIENDS) || name.equals(KEY_MUTUALS_FOLLOWERS))
			{
				this.currentSubParser = new SS_UpdateItemUserMutualsParser(this, name);
			}
			else if(name.equals(KEY_EMPLOYMENTS) || name.equals(KEY_EDUCATIONS) || name.equals(KEY_MAYORSHIPS))
			{
				this.currentSubParser = new SS_PlacesParser(this, name);
			}
			else if(name.equals(KEY_FRIENDSHIP_STATUS))
			{
				this.currentSubParser = new SS_FriendShipStatusParser(this, name);
			}
			
			// The opening event is forwarded so the helper sees the element that started it.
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

			// For simple fields, each setter receives the text buffered for the element just
			// closed.
			if (name.equals(KEY_ID)) 
			{
				this.profile.setId(this.buffer);
			}
			else if (name.equals(KEY_USERNAME)) 
			{
				this.profile.setUsername(this.buffer);
			}
			else if (name.equals(KEY_NAME)) 
			{
				this.profile.setName(this.buffer);
			}
			else if (name.equals(KEY_IMAGE)) 
			{
				this.profile.setPhoto(this.buffer);
			}
			else if(name.equals(KEY_LOCATION))
			{
				this.profile.setLocation(this.buffer);
			}
			else if(name.equals(KEY_DESCRIPTION))
			{
				this.profile.setDescription(this.buffer);
			}
			else if(name.equals(KEY_DESCRIPTION_HTML))
			{
				this.profile.setDescriptionHtml(this.buffer);
			}
			else if(name.equals(KEY_GENDER))
			{
				this.profile.setGender(this.buffer);
			}
			else if(name.equals(KEY_BIRTHDAY))
			{
				this.profile.setBirthday(this.buffer);
			}
			else if(name.equals(KEY_TIMEZONE))
			{
				this.profile.setTimezone(this.buffer);
			}
			else if(name.equals(KEY_PROFILE_TYPE))
			{
				try
				{
					// Unparseable text falls back to type 1. For example, "x" gives 1 while "3"
					// gives 3.
					this.profile.setProfileType(Integer.parseInt(this.buffer));
				}
				catch(Exception e)
				{
					this.profile.setProfileType(1);
				}
			}
			else if(name.equals(KEY_SUPPORTED_DATA))
			{
				try
				{
					// Uses the same fallback to 1 as the profile type.
					this.profile.setSupportedData(Integer.parseInt(this.buffer));
				}
				catch(Exception e)
				{
					this.profile.setSupportedData(1);
				}
			}
			else if (name.equals(this.rootTag))
			{
				// Photo fallback: if no pic was given and at least one account was parsed, the
				// first account's username and display picture are copied, overwriting any
				// username read from U. With accounts [A, B], A's picture is used even if B also
				// has one.
				if(this.profile != null && TextUtils.isEmpty(profile.getPhoto()))
				{
					if(this.profile.getAccounts() != null && this.profile.getAccounts().isEmpty() == false)
					{
						this.profile.setUsername(((UpdateUser)this.profile.getAccounts().get(0)).getUsername());
						this.profile.setPhoto(((UpdateUser)this.profile.getAccounts().get(0)).getDisplayPicUrl());
					}
				}
				
				// The parent is notified last, so it reads a profile that already includes the
				// fallback.
				if (this.parentHandler != null)
					this.parentHandler.subParserComplete();
			}
		}
	}

	public NetworkProfile getUserInfo()
	{
		return this.profile;
	}
}
