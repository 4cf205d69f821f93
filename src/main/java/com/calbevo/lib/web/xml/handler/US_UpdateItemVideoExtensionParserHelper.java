/*
 * Builds one VideoExtension from a video element's children as SAX end events arrive: each child's
 * local name selects the field that receives the inherited buffer text, and the two timestamp
 * children are parsed as longs. reset creates the object, so each new video needs a reset before
 * its elements arrive. When the root tag closes, the parent's subParserComplete is called, and
 * getVideo then returns the filled object.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.item.ext.VideoExtension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UpdateItemVideoExtensionParserHelper extends US_BaseHandler {
	
	//network mapping
		private static String KEY_NET = "n";

		//Video
		private static String KEY_VID = "i";
		private static String KEY_CAPTION_HTML = "h";
		private static String KEY_CAPTION = "c";
		private static String KEY_CTS = "C";
		private static String KEY_UTS = "u";
		private static String KEY_3GPP_LINK = "G";
		private static String KEY_H264_LINK = "H";
		private static String KEY_FLASH_LINK = "f";
		
		//internal variables
		VideoExtension video;
		/**
		 * The root tag is checked last in endElement, so a root passed to the two-argument
		 * constructor must differ from every child key, or its end tag would fill a field instead
		 * of notifying the parent.
		 */
		private String rootTag = "v";
		
	    protected US_UpdateItemVideoExtensionParserHelper(US_BaseHandler parentHandler){
			reset(parentHandler);
		}
		
		protected US_UpdateItemVideoExtensionParserHelper(US_BaseHandler parentHandler, String root){
			this(parentHandler);
			rootTag = root;
		}
		
		@Override
		public void startDocument() throws SAXException
		{
			super.startDocument();
		}

		public void reset(US_BaseHandler parentHandler){
			this.parentHandler = parentHandler;
			// A fresh object on each reset keeps values from an earlier video out of the next one.
			video = new VideoExtension();
		}


		@Override
		public void startElement(String uri, String name, String qName,
				Attributes atts) throws SAXException {
			super.startElement(uri, name, qName, atts);
			
			if(currentSubParser == null){
				if(currentSubParser != null){
					currentSubParser.startElement(uri, name, qName, atts);
				}
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) {
			super.endElement(uri, name, qName);
			
			try{
				if(name.equals(KEY_VID))
					video.video_id = buffer;
				else if(name.equals(KEY_3GPP_LINK))
					video.v_bb = buffer;
				else if(name.equals(KEY_H264_LINK))
					video.v_h264 = buffer;
				else if(name.equals(KEY_CAPTION_HTML))
					video.caption_html = buffer;
				else if(name.equals(KEY_CAPTION))
					video.caption = buffer;
				else if(name.equals(KEY_FLASH_LINK))
					video.v_flash = buffer;
				else if(name.equals(KEY_CTS)){
					// Empty text is skipped and non-numeric text such as "abc" makes parseLong
					// throw into the inner catch, so in both cases created keeps its prior value.
					if(buffer != null && !"".equals(buffer))
						try{
							video.created = Long.parseLong(buffer);
						}
						catch (Exception e) { }
				}else if(name.equals(KEY_UTS)){
					if(buffer != null && !"".equals(buffer))
						try{
							video.updated = Long.parseLong(buffer);
						}
						catch (Exception e) { }
				}
				else if(name.equals(rootTag) && parentHandler != null){
					parentHandler.subParserComplete();
				}
				
				// Cleared after every end tag that reaches this point, the root included, so text
				// from one child does not carry into the next.
				buffer="";
			}
			catch(Exception e){}
		}
		
		@Override
		protected void subParserComplete(){
			super.subParserComplete();
		}
		
		public VideoExtension getVideo() {
			return video;
		}
		
}
