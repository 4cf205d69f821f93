/*
 * Parses a profile element into a UserProfile, setting scalar fields from the inherited buffer on
 * SAX end events and handing nested account and stream elements to two reusable sub-parsers. When
 * an account or stream start tag arrives, the matching helper is reset, made currentSubParser and
 * given that same start event so it creates its object. While a sub-parser is current, this class
 * does none of its own start or end handling. The helper calls subParserComplete when its own root
 * ends, and that method adds the result to the profile. Timeline category text is paired with the
 * hour read from the start tag's attribute.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.vo.user.UserProfile;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UserProfileParserHelper extends US_BaseHandler {
	public static final String TAG = "US_UserProfileParserHelper";

	//Fields
	private static final String KEY_UID = "uid";
	private static final String KEY_SS_UID = "s";
	private static final String KEY_PW_TOKEN = "k";
	private static final String KEY_FIRST_NAME = "f";
	private static final String KEY_LAST_NAME = "l";
	private static final String KEY_USERNAME = "u";
	private static final String KEY_PICTURE = "p";
	private static final String KEY_EMAIL_ADDRESS = "email";
	private static final String KEY_PHONE_NUMBER = "x";
	private static final String KEY_INVITE_AVAILABLE = "i";
	private static final String KEY_UNAWARDED_INVITE_COUNT = "U";
	private static final String KEY_TOTAL_AWARD_COUNT = "L";
	private static final String KEY_AWARD_THRESHOLD = "T";
	private static final String KEY_AWARD_REWARD = "r";
	private static final String KEY_ADS_AWARD_EXPIRATION = "A";
	private static final String KEY_PRO_EXPIRATION = "P";
	private static final String KEY_SYNC_TOKEN = "t";
	
	//Keys
	private static final String KEY_ACCOUNT = "a";
	private static final String KEY_STREAM = "R";
	private static final String KEY_TIMELINE_CATEGORY = "M";
	
	//Attributes
	private static final String ATTRIBUTE_TIMELINE_HOUR = "h";
	
	//sub-helpers
	US_UserAccountParser accountHelper;
	US_UserStreamParser streamHelper;
	
	//internal variables
	private UserProfile profile;
	private String rootTag = "profile";
	private int currentHour = -1;
	
	//Construction methods
	public US_UserProfileParserHelper(US_BaseHandler parentHandler){
	    
	    // Built once with this parser as parent and reused for every account and stream, so
	    // per-instance state such as the account parser's network counts lasts across all accounts
	    // this parser handles.
	    accountHelper = new US_UserAccountParser(this, KEY_ACCOUNT);
	    streamHelper = new US_UserStreamParser(this, KEY_STREAM);
	    
		reset(parentHandler);
	}
	
	public US_UserProfileParserHelper(){
		this(null);
	}
	
	public US_UserProfileParserHelper(US_BaseHandler parentHandler, String root){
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
		
		profile = null;
		// -1 means no hour has been read, and endElement ignores timeline categories while the
		// hour is negative.
		currentHour = -1;
	}


	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		
		if(currentSubParser == null){	
			if(name.equals(rootTag)){
				profile = new UserProfile();
			}else if(name.equals(KEY_ACCOUNT)){
				accountHelper.reset(this);
				this.currentSubParser = accountHelper;
			}else if(name.equals(KEY_STREAM)){
				streamHelper.reset(this);
				this.currentSubParser = streamHelper;
			}else if(name.equals(KEY_PRO_EXPIRATION)){
				// The subscription period comes from the p attribute as an enum constant name. An
				// unknown name makes valueOf throw, which is caught and leaves the period unset.
				if(!TextUtils.isEmpty(atts.getValue(KEY_PICTURE))){
					String subPeriod = atts.getValue(KEY_PICTURE);
					
					try{
						profile.setProSubscriptionPeriod(UserProfile.SubscriptionPeriod.valueOf(subPeriod));
					}catch(Exception e){}
				}
			}else if(name.equals(KEY_TIMELINE_CATEGORY)){
				// An empty or absent h attribute keeps the previous currentHour, so an earlier
				// category's hour carries over; a non-numeric one resets it to -1.
				if(!TextUtils.isEmpty(atts.getValue(ATTRIBUTE_TIMELINE_HOUR))){
					String hourString = atts.getValue(ATTRIBUTE_TIMELINE_HOUR);
					try{
						currentHour = Integer.parseInt(hourString);
					}catch(Exception e){
						currentHour =-1;
					}
				}
			}
						
			// Passes the opening tag to a helper just selected above, because the helper must see
			// its own root tag (a or R) to create its account or stream.
			if(currentSubParser != null){
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		
		//profile related fields		
		if(currentSubParser == null){
			try{
				// A field tag seen before the root has created profile throws here, and the outer
				// catch swallows it without clearing the buffer.
				if(name.equals(KEY_UID))
					profile.setUid(buffer);
				else if(name.equals(KEY_SS_UID))
					profile.setSS_Uid(buffer);
				else if(name.equals(KEY_FIRST_NAME)){
					profile.setFirst_name(Utilities.upperCaseFirstLetters(buffer));
				}
				else if(name.equals(KEY_LAST_NAME)){
					profile.setLast_name(Utilities.upperCaseFirstLetters(buffer));
				}
				else if(name.equals(KEY_USERNAME))
					profile.setUsername(buffer);
				else if(name.equals(KEY_PW_TOKEN))
					profile.setPW_token(buffer);
				else if(name.equals(KEY_PICTURE))
					profile.setPicture(buffer);
				else if(name.equals(KEY_EMAIL_ADDRESS)){
					profile.setEmail_address(buffer);
				}else if(name.equals(KEY_PHONE_NUMBER)){
					profile.setPhone_number(buffer);
				}else if(name.equals(KEY_SYNC_TOKEN))
					profile.setProfileSyncToken(buffer);
				else if(name.equals(KEY_INVITE_AVAILABLE)){
					// Non-numeric counts are caught and leave the previous value in place.
					try{
						profile.setAvailableInvites(Integer.parseInt(buffer));
					}
					catch(Exception e){}
				}else if(name.equals(KEY_UNAWARDED_INVITE_COUNT)){
					try{
						profile.setUnawardedInviteCount(Integer.parseInt(buffer));
					}
					catch(Exception e){}
				}else if(name.equals(KEY_TOTAL_AWARD_COUNT)){
					try{
						profile.setTotalAwardCount(Integer.parseInt(buffer));
					}
					catch(Exception e){}
				}else if(name.equals(KEY_AWARD_THRESHOLD)){
					try{
						profile.setAwardThreshold(Integer.parseInt(buffer));
					}
					catch(Exception e){}
				}else if(name.equals(KEY_AWARD_REWARD)){
					try{
						profile.setAwardReward(Integer.parseInt(buffer));
					}
					catch(Exception e){}
				}else if(name.equals(KEY_ADS_AWARD_EXPIRATION)){
					try{
						// Converts seconds to milliseconds; a bad value stores 0 instead.
						profile.setAdsAwardExpiration(Long.parseLong(buffer) * 1000L);
					}
					catch(Exception e){
						profile.setAdsAwardExpiration(0L);
					}
				}else if(name.equals(KEY_PRO_EXPIRATION)){
					try{
						// Adds one day in seconds before converting, so text 1000 gives (1000 +
						// 86400) * 1000 = 87,400,000 ms. Unparsable text stores 0.
						profile.setProExpiration((Long.parseLong(buffer) + 24 * 60 * 60) * 1000L);
					}
					catch(Exception e){
						profile.setProExpiration(0L);
					}
				}else if(name.equals(KEY_TIMELINE_CATEGORY)){
					// Files the category text under the hour from the matching start tag, so h="9"
					// puts it under 9.
					if(currentHour>=0)
						profile.addTimeCategory(currentHour, buffer);
				}else if(name.equals(rootTag)){
					if(parentHandler != null)
						parentHandler.subParserComplete();
					return;
				}
				
				buffer="";
			}
			catch(Exception e){}
		}
	}
	
	@Override
	protected void subParserComplete(){
	    // Picks the finished helper by its class to tell whether it produced an account or a
	    // stream.
	    if(currentSubParser instanceof US_UserAccountParser){
            profile.addAccount(((US_UserAccountParser)currentSubParser).account);
        }else if(currentSubParser instanceof US_UserStreamParser){
	        profile.addStream(((US_UserStreamParser)currentSubParser).getStream());
	    }
		
	    super.subParserComplete();
	}
	
	public UserProfile getProfile() {
		return profile;
	}

	
}
