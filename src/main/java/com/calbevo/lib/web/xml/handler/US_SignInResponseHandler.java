package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.vo.user.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX Parser to get the Sign-In response details.
 *
 *
 */
public class US_SignInResponseHandler extends US_ErrorResponseBaseHandler {
    public static final String TAG = US_SignInResponseHandler.class.getSimpleName();
    //XML element keys
    private static final String KEY_ROOT = "signin";
    private static final String KEY_NETWORK_TYPE = "supported_network";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_EN_ADV = "enAdv";
    private static final String KEY_PROFILE_SYNC_TOKEN = "profile_sync_token";
    private static final String KEY_FB_USER = "fb_user";
    /**
     * Private variables for storing the details fetched from the document
     **/
    private boolean enAdvFeatures = false;
    private String profile_sync_token = null;
    private UserProfile profile = null;
    /**
     * Starts empty and gains one entry per closed supported_network element. It is never null.
     */
    private List<NetworkType> supportedNetworks = new ArrayList<>();
    private String mFBEmail = null;
    private US_FBUserSignInParserHelper.AccountStatus mFBAccountStatus;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);

        //if there is no sub-parser to handle this data, see if it should be allotted to one
        if (currentSubParser == null) {
            // Sub-parsers are chosen by case-insensitive names here, but endElement matches value
            // tags case-sensitively.
            if (name.equalsIgnoreCase(KEY_PROFILE)) {    //allot to User profile parser
                currentSubParser = new US_UserProfileParserHelper(this, name);
            }
            else if (name.equalsIgnoreCase(KEY_NETWORK_TYPE)) { //allot to network type parser
                // A new parser per network. Passing the element name as its root makes it notify
                // this handler when that element closes.
                currentSubParser = new US_NetworkTypeParserHelper(this, name);
            }
            else if (name.equalsIgnoreCase(KEY_FB_USER)) {      //allot network details parsing to Facebook user parser
                currentSubParser = new US_FBUserSignInParserHelper(this, name);
            }
            else if (name.equalsIgnoreCase(KEY_ROOT)) {    //start receiving data for sign in
                //do nothing
            }

            //if there is a sub-parser set to handle data, pass the start element call to that parser
            if (currentSubParser != null) {
                currentSubParser.startElement(uri, name, qName, atts);
            }
        }
    }

    @Override
    protected void subParserComplete() {
        if (currentSubParser instanceof US_UserProfileParserHelper) {
            profile = ((US_UserProfileParserHelper) currentSubParser).getProfile();
        }
        else if (currentSubParser instanceof US_NetworkTypeParserHelper) {
            // The network is never null here, because the forwarded root start tag created it.
            supportedNetworks.add(((US_NetworkTypeParserHelper) currentSubParser).getNetwork());
        }
        else if (currentSubParser instanceof US_FBUserSignInParserHelper) {
            mFBEmail = ((US_FBUserSignInParserHelper) currentSubParser).getEmailAddress();
            mFBAccountStatus = ((US_FBUserSignInParserHelper) currentSubParser).getAccountStatus();
        }
        // Results are read from the sub-parser before the base call.
        super.subParserComplete();
    }

    @Override
    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);
        // Values are read only while no sub-parser is active, so an enAdv nested inside profile is
        // not seen here.
        if (currentSubParser == null) {
            if (name.equals(KEY_EN_ADV)) {
                // Only the exact text "1" enables the features. Any other value, including empty,
                // turns them off.
                if (buffer.equals("1")) {
                    enAdvFeatures = true;
                }
                else {
                    enAdvFeatures = false;
                }
            }
            else if (name.equals(KEY_PROFILE_SYNC_TOKEN)) {
                profile_sync_token = buffer;
            }
        }
    }

    /**
     * @return the networkTypes
     */
    public List<NetworkType> getNetworkTypes() {
        return supportedNetworks;
    }

    /**
     * @return the profile
     */
    public UserProfile getProfile() {
        return this.profile;
    }

    /**
     * @return the enAdvFeatures
     */
    public boolean getEnableAdvancedFeatures() {
        return enAdvFeatures;
    }

    /**
     * @return the profile_sync_token
     */
    public String getProfileSyncToken() {
        return this.profile_sync_token;
    }

    public final String getFBEmailAddress() {
        return mFBEmail;
    }

    public final US_FBUserSignInParserHelper.AccountStatus getFBAccountStatus() {
        return mFBAccountStatus;
    }
}
