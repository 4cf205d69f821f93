/*
 * Collects PictureExtension objects from a photos element. Each P child is delegated to a
 * picture-extension helper, and every non-null result is appended when that helper reports
 * completion. When photos closes, the parent handler, if any, is notified.
 */
package com.calbevo.lib.web.xml.handler;

import android.util.Log;

import com.calbevo.lib.vo.item.ext.PictureExtension;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_PicturesParser extends US_ErrorResponseBaseHandler
{
	public static final String TAG = SS_PicturesParser.class.getSimpleName();

	private static String KEY_TAG = "photos";

	private static String KEY_PIC_TAG = "P";

	List<PictureExtension> pictures = null;

	public SS_PicturesParser()
	{
		// Passes the inherited parent value back through reset, which also creates the empty list.
		reset(this.parentHandler);
	}

	protected SS_PicturesParser(US_BaseHandler parent)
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
		// A new list is created on each reset, so getPhotos returns an empty list rather than null
		// when no P element appears.
		pictures = new ArrayList<PictureExtension>();
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts)throws SAXException
	{
		super.startElement(uri, name, qName, atts);

		if (this.currentSubParser == null)
		{
			if(name.equals(KEY_PIC_TAG))
			{
				this.currentSubParser = new US_UpdateItemPictureExtensionParserHelper(this, name);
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
				if (name.equals(KEY_TAG)) 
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

	@Override
	protected void subParserComplete() 
	{
		// Pictures are appended in document order. A helper that produced nothing adds no entry.
		if(this.currentSubParser instanceof US_UpdateItemPictureExtensionParserHelper)
			if(((US_UpdateItemPictureExtensionParserHelper)this.currentSubParser).getPicture() != null)
				this.pictures.add(((US_UpdateItemPictureExtensionParserHelper)this.currentSubParser).getPicture());

		this.currentSubParser = null;
	}

	public List<PictureExtension> getPhotos()
	{
		return this.pictures;
	}
}
