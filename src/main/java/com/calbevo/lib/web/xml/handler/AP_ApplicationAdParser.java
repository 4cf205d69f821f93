/*
 * Fills one ApplicationAdExtension from the child elements of a single ad element while a parent
 * handler routes SAX events to it. reset binds the parent and starts a fresh ad, endElement copies
 * the text of each known field into that ad, and the closing root tag calls the parent's
 * subParserComplete, after which the parent reads the result with getAd.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.item.ext.ApplicationAdExtension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AP_ApplicationAdParser extends US_BaseHandler {

    /**
     * This is the default root tag; the two-argument constructor can replace it.
     */
    private static String KEY_TAG = "ppdAd";
    private static String KEY_URL = "clickProxyURL";
    private static String KEY_POSITION = "ppdCampaignDisplayOrder";
    private static String KEY_CID = "ppdCampaignId";
    private static String KEY_DESCRIPTION = "productDescription";
    private static String KEY_TITLE = "productName";    
    private static String KEY_THUMBNAIL = "productThumbnail";
    private static String KEY_PRICE = "settledPricePerDownload";
    private static String KEY_PACKAGE = "androidPackageName";
    private static String KEY_TRACKURL = "impressionTrackingURL";
    private static String KEY_PRODUCTID = "productId";
    private static String KEY_CATEGORY = "categoryName";
    
    ApplicationAdExtension mAd;

	private String rootTag;
    
    protected AP_ApplicationAdParser(US_BaseHandler parentHandler) {

        reset(parentHandler);
        rootTag = KEY_TAG;
    }
    
    protected AP_ApplicationAdParser(US_BaseHandler parentHandler, String root) {

        // The one-argument constructor runs first and sets the default root, which is then
        // overwritten with the caller's tag.
        this(parentHandler);
        rootTag = root;        
    }

    @Override
    public void startDocument() throws SAXException {

        super.startDocument();
    }
    
    
    public void reset(US_BaseHandler parentHandler) {
        
        this.parentHandler = parentHandler;
        // A new ad object on every reset keeps values from an earlier ad out of this one.
        mAd = new ApplicationAdExtension();
        mAd.setAdProvider(ApplicationAdExtension.AdProvider.Appia);
    }
    
    
    @Override
    public void startElement(String uri, String name, 
            String qName, Attributes atts) throws SAXException {

        super.startElement(uri, name, qName, atts);

        if (currentSubParser == null) {

            if (currentSubParser == null) {

            	if (currentSubParser != null) {

                    currentSubParser.startElement(uri, name, qName, atts);
                }
            }
        }
    }
    
    
    @Override
    public void endElement( String uri, String name, 
            String qName) {

    	try {
    		
    		// Tags are matched on the local name, and the root tag is tested last, so a root tag
    		// equal to a field name would be taken as that field.
    		if (name.equals(KEY_URL)) {
    			
    			mAd.setUrl(buffer);
    		} else if (name.equals(KEY_POSITION)) {

    			// A value that does not parse, such as "abc" or a null buffer, throws inside this
    			// try and is ignored, so no position is set. A value of "3" sets position 3.
    			try {
    				
    				mAd.setRecommendedPosition(Integer.parseInt(buffer));
    			} catch (Exception e) {}
    			
    		} else if (name.equals(KEY_CID)) {
    			
    			try {
    				
    				mAd.setCampaignId(Integer.parseInt(buffer));
    			} catch (Exception e) {}
    			
    		} else if (name.equals(KEY_DESCRIPTION)) {
    			
    			mAd.setDescription(buffer);
    		} else if (name.equals(KEY_TITLE)) {
    			
    			mAd.setTitle(buffer);
    		} else if (name.equals(KEY_THUMBNAIL)) {

    			mAd.setThumbnailURL(buffer);
    		} else if (name.equals(KEY_PRICE)) {
    			
    			try {
    				
    				// parseDouble on null throws NullPointerException rather than
    				// NumberFormatException, and catching Exception covers both.
    				mAd.setPrice(Double.parseDouble(buffer));
    			} catch (Exception e) {}
    			
    		} else if (name.equals(KEY_PACKAGE)) {
    		
    			mAd.setPackageName(buffer);
    		} else if (name.equals(KEY_TRACKURL)) {
    		
    			mAd.setTrackingURL(buffer);
    		} else if (name.equals(KEY_CATEGORY)) {
    		
    			mAd.setCategory(buffer);
    		} else if (name.equals(KEY_PRODUCTID)) {
            	
    			try {
    				
    				mAd.setProductId(Integer.parseInt(buffer));
    			} catch (Exception e) {}
    			
    		} else if (name.equals(rootTag)) {
    			
    			// Without a parent the ad is still filled, but no handler is told that it is
    			// finished.
    			if (parentHandler != null) {
    				
    				parentHandler.subParserComplete();
    			}
    			
    		}
    		
    		// Clearing the buffer after each end tag means the next end tag does not see this
    		// field's text.
    		buffer = "";
    	} catch(Exception e) {
    		
    		
    	}

	}
    

    /**
     * This is never null after reset, because reset always creates the ad.
     */
    public ApplicationAdExtension getAd() {

        return mAd;
    }
    
    
}
