/*
 * Collects image URLs from an img_response document into a table keyed by each img element's type
 * attribute. The type is captured when an img element opens, and the element's buffered text is
 * stored under it when that element closes. When img_response closes, the parent handler is
 * notified. Tag names are matched ignoring case.
 */
package com.calbevo.lib.web.xml.handler;

import android.util.Log;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_ImageManipulatorParser extends US_ErrorResponseBaseHandler
{
	public static final String TAG = SS_ImageManipulatorParser.class.getSimpleName();

	private static String KEY_TAG = "img_response";
	private static String KEY_IMG = "img";
	private static String ATTRIBUTE_TYPE = "type";

	private static String KEY_ORIGINAL = "original";

	private static String ATTRIBUTE_TYPE_REQUESTED = "requested";
	private static String ATTRIBUTE_TYPE_SMALL = "profile_small";
	private static String ATTRIBUTE_TYPE_SQUARE = "profile_square";
	private static String ATTRIBUTE_TYPE_LARGE = "profile_large";

	String original_url = null;
	String url_type = null;
	Hashtable<String, String> urls = null;

	/**
	 * Passes the inherited parent value back through reset, so the URL state starts cleared and
	 * the parent link stays as it was.
	 */
	public SS_ImageManipulatorParser()
	{
		reset(this.parentHandler);
	}

	protected SS_ImageManipulatorParser(US_BaseHandler parent)
	{
		reset(parent);
	}

	public void startDocument() throws SAXException 
	{
		super.startDocument();
	}

	public void reset(US_BaseHandler parent)
	{
		this.parentHandler = parent;
		this.original_url = null;
		this.urls = null;
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts)throws SAXException
	{
		super.startElement(uri, name, qName, atts);

		if (this.currentSubParser == null)
		{
			if (name.equalsIgnoreCase(KEY_IMG))
			{
				// getValue returns null when the attribute is absent, so an img element without a
				// type is skipped on close instead of reusing the previous element's type.
				this.url_type = atts.getValue(ATTRIBUTE_TYPE);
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
				if (name.equalsIgnoreCase(KEY_IMG)) 
				{
					// The table is created lazily, so getUrls returns null until at least one img
					// element has closed.
					if (this.urls == null) this.urls = new Hashtable<String, String>();

					// A repeated type overwrites the earlier URL. Any exception raised here is
					// logged by the catch below instead of stopping the parse.
					if (this.url_type != null)
						this.urls.put(this.url_type, this.buffer);
				}
				else if (name.equalsIgnoreCase(KEY_TAG)) 
				{
					if(this.parentHandler != null)
						this.parentHandler.subParserComplete();
				}

				this.buffer = "";
			}
			catch(Exception e)
			{
				Log.e(TAG, "Extension Error:", e);
			}
		}
	}

	protected void subParserComplete()
	{
		this.currentSubParser = null;
	}

	public Hashtable<String, String> getUrls()
	{
		return this.urls;
	}
}
