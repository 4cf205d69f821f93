/*
 * Fills an Address from single-letter child elements: r is address, R is address2, x is cross
 * street, c is city, s is state, z is zip and w is country. Closing its root tag, "a" by default,
 * calls the parent's subParserComplete so the parent can read getAddress. No nested sub-parser is
 * created, so all closing tags are handled directly.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.Address;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_AddressParserHelper extends US_BaseHandler {
	public static final String TAG = US_AddressParserHelper.class
			.getSimpleName();

	private static String KEY_ADDR1 = "r";
	private static String KEY_ADDR2 = "R";
	private static String KEY_CROSS_ST = "x";
	private static String KEY_CITY = "c";
	private static String KEY_STATE = "s";
	private static String KEY_ZIP = "z";
	private static String KEY_COUNTRY = "w";

	private Address address; 
	/**
	 * Closing this tag reports completion; the two-argument constructor can replace it.
	 */
	private String rootTag = "a";

	protected US_AddressParserHelper(US_BaseHandler parentHandler) {
		reset(parentHandler);
	}
	
    protected US_AddressParserHelper(US_BaseHandler parentHandler, String root){
        this(parentHandler);
        // Assigned after the chained constructor, overriding the default "a".
        rootTag = root;
    }

	// Initializes the XmlParser
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void reset(US_BaseHandler parentHandler) {
		this.parentHandler = parentHandler;
		// A fresh Address per reset, so one returned earlier by getAddress is not touched by later
		// parses.
		this.address = new Address();
	}

	// Process the opening element tag
	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {

		super.startElement(uri, name, qName, atts);

		if (currentSubParser == null) {
			if (currentSubParser != null)
				currentSubParser.startElement(uri, name, qName, atts);
		}

	}

	// Process the closing (and opening for empty) tags
	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);

		if (currentSubParser == null) {

			try {
				// Comparisons are case-sensitive, which is what keeps "r" and "R" apart.
				if (name.equals(KEY_ADDR1)) {
					this.address.setAddress(buffer);
				} else if (name.equals(KEY_ADDR2)) {
					this.address.setAddress2(buffer);
				}  else if (name.equals(KEY_CROSS_ST)) {
					this.address.setCross_street(buffer);
				} else if (name.equals(KEY_CITY)) {
					this.address.setCity(buffer);
				} else if (name.equals(KEY_STATE)) {
					this.address.setState(buffer);
				} else if (name.equals(KEY_ZIP)) {
					this.address.setZip(buffer);
				} else if (name.equals(KEY_COUNTRY)) {
					this.address.setCountry(buffer);
				} else if (name.equals(this.rootTag)) {
					// Unlike a field tag, the root tag changes no address field; it only notifies
					// the parent, and buffer is cleared afterwards as usual.
					if (this.parentHandler != null)
						this.parentHandler.subParserComplete();
				}

				// reset main buffer for next parsing
				buffer = "";

			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void subParserComplete() {
		// Defers to the base handler's behaviour.
		super.subParserComplete();
	}

	public Address getAddress() {
		return this.address;
	}

}
