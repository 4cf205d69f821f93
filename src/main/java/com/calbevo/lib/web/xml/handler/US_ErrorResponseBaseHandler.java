/*
 * Records a response's error while parsing. After the base handler's endElement runs, and only
 * when no sub parser is active, an ended error element sets the flag, a code element parses the
 * trimmed buffer into errorCode, and a message element keeps the buffer as errorMsg. startDocument
 * clears all three, so a reused handler starts unflagged.
 */
package com.calbevo.lib.web.xml.handler;

import org.xml.sax.SAXException;

/**
 * Base of the response handlers: recognises the error element
 * &lt;error&gt;&lt;code&gt;112&lt;/code&gt;&lt;message&gt;text&lt;/message&gt;&lt;/error&gt;
 * while no sub parser is active.
 */
public class US_ErrorResponseBaseHandler extends US_BaseHandler {

	private static final String KEY_ERROR = "error";
	private static final String KEY_CODE = "code";
	private static final String KEY_MESSAGE = "message";

	private boolean error = false;
	private int errorCode = 0;
	private String errorMsg = null;

	public US_ErrorResponseBaseHandler() {
		super();
	}

	protected US_ErrorResponseBaseHandler(US_BaseHandler handler) {
		super(handler);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		error = false;
		errorCode = 0;
		errorMsg = null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		if (currentSubParser != null)
			return;
		if (KEY_ERROR.equals(localName)) {
			error = true;
		} else if (KEY_CODE.equals(localName)) {
			try {
				// Text that is not an integer gives -1: " 112 " yields 112 but "abc" yields -1,
				// and a null buffer becomes "null" and also yields -1.
				errorCode = Integer.parseInt(String.valueOf(buffer).trim());
			} catch (NumberFormatException e) {
				errorCode = -1;
			}
		} else if (KEY_MESSAGE.equals(localName)) {
			errorMsg = buffer;
		}
	}

	public boolean isError() {
		return error;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
