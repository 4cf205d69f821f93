/*
 * Builds one UpdateUser from an account element whose fields are single-letter child tags, then
 * notifies the parent handler. Plain fields are copied from the buffered text as each child
 * closes. An x child is handed to an extension sub-parser, and its result supplies the user's
 * display picture and possibly the display name. While that sub-parser is active, this handler's
 * own tag handling is skipped until the sub-parser calls subParserComplete.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.vo.item.ext.AttachmentExtension;
import com.calbevo.lib.vo.item.ext.PictureExtension;
import com.calbevo.lib.vo.user.UpdateUser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_NetworkProfileAccountParser extends US_BaseHandler
{
	private static final String TAG = SS_NetworkProfileAccountParser.class.getSimpleName();

	private static String KEY_ID = "i";
	private static String KEY_UID = "z";
	private static String KEY_NET = "n";
	private static String KEY_USERNAME = "U";
	private static String KEY_NAME = "d";
	private static String KEY_PROTECTED = "p";
	private static String KEY_VERIFIED = "v";
	private static String KEY_GROUP_ID = "g";
	private static String KEY_EXTENTION = "x";

	UpdateUser user;
	
	private String rootTag = "account";

	/**
	 * Every constructor ends in reset, which creates a fresh UpdateUser, so getUserRecord never
	 * returns null.
	 */
	protected SS_NetworkProfileAccountParser(US_BaseHandler parent)
	{
		this.parentHandler = parent;

		reset();
	}

	protected SS_NetworkProfileAccountParser(US_BaseHandler parent, String rootTag)
	{
		this(parent);
		// The root tag defaults to account. Callers pass the element name they matched, so
		// completion fires when that element closes instead.
		this.rootTag = rootTag;
	}

	public void startDocument() throws SAXException 
	{
		super.startDocument();
	}

	public void reset()
	{
		this.user = new UpdateUser();
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts)throws SAXException
	{
		super.startElement(uri, name, qName, atts);

		if (this.currentSubParser == null)
		{
			if (name.equals(KEY_EXTENTION)) 
			{
				// The helper receives the opening x event just below, so the first start it sees
				// is its own root element.
				this.currentSubParser = new US_UpdateItemExtensionParserHelper(this, name);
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
			try
			{
				if (name.equals(KEY_UID)) 
				{
					this.user.setUid(this.buffer);
				}
				else if (name.equals(KEY_ID)) 
				{
					this.user.setSSUid(this.buffer);
				}
				else if (name.equals(KEY_NET)) 
				{
					try
					{
						// The parsed int is narrowed to a byte, so values wrap: 300 becomes 44.
						// Non-numeric text leaves the network unset.
						this.user.setNetwork((byte) Integer.parseInt(this.buffer));
					}
					catch(Exception e){}
				}
				else if (name.equals(KEY_USERNAME)) 
				{
					this.user.setUsername(this.buffer);
				}
				else if (name.equals(KEY_NAME)) 
				{
					this.user.setDisplayName(this.buffer);
				}
				else if (name.equals(KEY_GROUP_ID)) 
				{
					this.user.setGroupId(this.buffer);
				}
				else if(name.equals(KEY_PROTECTED))
				{
					try
					{
						// Only the exact value 1 sets the flag. The value 0, any other number or
						// non-numeric text leaves it as UpdateUser starts.
						if(Integer.parseInt(this.buffer) == 1)
							this.user.setProtected(true);
					}
					catch(Exception e){}
				}
				else if(name.equals(KEY_VERIFIED))
				{
					try
					{
						if(Integer.parseInt(this.buffer) == 1)
							this.user.setVerified(true);
					}
					catch(Exception e){}
				}
				else if (name.equals(this.rootTag)) 
				{
					if(this.parentHandler != null)
						this.parentHandler.subParserComplete();
				}

				// The buffer is cleared after every closing tag, so the next element starts from
				// an empty buffer.
				this.buffer = "";
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	protected void subParserComplete()
	{
		if(this.currentSubParser instanceof US_UpdateItemExtensionParserHelper)
		{
			AttachmentExtension ext = ((US_UpdateItemExtensionParserHelper)this.currentSubParser).getExtension();

			if(ext != null)
			{
				String image = null;
				// The picture is chosen in this order: the extension's image URI, else a picture
				// extension's large URL, else its medium URL. For example, a picture with no URI,
				// an empty large URL and a set medium URL yields the medium URL.
				if(TextUtils.isEmpty(ext.getImageUri()) == false)
					image = ext.getImageUri();
				else if(ext != null && ext instanceof PictureExtension) 
				{
					if(((PictureExtension)ext).large_url != null && TextUtils.isEmpty(((PictureExtension)ext).large_url.url) == false)
						image = ((PictureExtension)ext).large_url.url;
					else if(((PictureExtension)ext).medium_url != null && TextUtils.isEmpty(((PictureExtension)ext).medium_url.url) == false)
						image = ((PictureExtension)ext).medium_url.url;
				}

				// A non-empty picture title replaces any display name read earlier. A d tag that
				// closes later would replace it in turn.
				if(ext != null && ext instanceof PictureExtension && TextUtils.isEmpty(((PictureExtension)ext).title) == false)
					this.user.setDisplayName(((PictureExtension)ext).title);

				if(!TextUtils.isEmpty(image))
					this.user.setDisplayPicUrl(image);
			}
		}

		// Cleared for every kind of sub-parser, so the next child element is routed by this parser
		// again.
		this.currentSubParser = null;
	}

	public UpdateUser getUserRecord()
	{
		return this.user;
	}
}
