/*
 * Holds a question, answer and URL attachment and converts it to and from JSON on top of
 * AttachmentExtension's shared fields, omitting empty strings on write and leaving missing keys
 * null on read.
 */
package com.calbevo.lib.vo.item.ext;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inquiry VO
 *
 */
public class InquiryExtension extends AttachmentExtension implements Serializable {
	
	private static final long serialVersionUID = 7674376550333586225L;
	
	public String question = null;
	public String answer = null;
	public String url = null;
	
	/**
	 * Marks every instance, including those built by getInquiryExtension, as an inquiry
	 * attachment.
	 */
	public InquiryExtension(){
		this.attach_type = AttachmentType.inquiry;
	}
	
	@Override
	public JSONObject getJsonObject() throws JSONException {
		return getJsonObject(this);
	}
	
	public static JSONObject getJsonObject(InquiryExtension inq) throws JSONException{
		JSONObject jObj = AttachmentExtension.getJsonObject(inq);
		if(jObj==null)
			jObj = new JSONObject();
		
		if(!TextUtils.isEmpty(inq.question))
			jObj.put("quest", inq.question);
		if(!TextUtils.isEmpty(inq.answer))
			jObj.put("ans", inq.answer);
		if (!TextUtils.isEmpty(inq.url))
			jObj.put("url", inq.url);
		return jObj;
	}
	
	/**
	 * Returns null for null input. Base fields are copied before the quest, ans and url keys, each
	 * of which is optional.
	 */
	public static InquiryExtension getInquiryExtension(JSONObject jObj) throws JSONException{
		InquiryExtension inq = null;
		if(jObj==null)
			return inq;
		
		inq = new InquiryExtension();
		AttachmentExtension.getAttachmentExtension(jObj, inq);
		
		if(!jObj.isNull("quest"))
			inq.question = jObj.getString("quest");
		if(!jObj.isNull("ans"))
			inq.answer = jObj.getString("ans");
		if (!jObj.isNull("url"))
			inq.url = jObj.getString("url");
		return inq;
	}
}
