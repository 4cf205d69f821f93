/*
 * Parses one network account element into a NetworkAccount, filling it field by field on SAX end
 * events from the inherited buffer text. The account object exists only after the root tag opens.
 * startElement also builds a PhotoInfo from the photo tag's width and height attributes, and
 * endElement completes it with the URL and attaches it. When the network number closes,
 * chooseNetworkTabIcon picks tab icons using per-network counts that survive reset, so one
 * instance reused for several accounts can tell a second twitter account from the first. On the
 * root's end tag the parent's subParserComplete is called.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.item.ext.AttachmentExtension;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class US_UserAccountParser extends US_BaseHandler {
	public static final String TAG = "US_NetworkTypeParserHelper";
	
	//key mapping
	//User
	private static String KEY_UID = "i", KEY_SS_UID = "ss_uid", KEY_USERNAME = "u";
	private static String KEY_NETWORK = "n", KEY_VERIFIED = "v";
	private static String KEY_PHOTO = "p";
	
	//Account
	private static String KEY_AUTH_TOKEN = "K";
	
	
	public NetworkAccount account = null;
	//internal variables
	protected AttachmentExtension.PhotoInfo pic = null;
	private String rootTag = "account";
	
	public US_UserAccountParser(US_BaseHandler parentHandler){
		reset(parentHandler);
	}
	
	public US_UserAccountParser(){
		this(null);
	}
	
	public US_UserAccountParser(US_BaseHandler parentHandler, String root){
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
		
		// Only the account is cleared; network_counts and rootTag survive, which lets the icon
		// choice see accounts parsed earlier by the same instance.
		account = null;
	}


	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		
		if(currentSubParser == null){
			if(name.equalsIgnoreCase(rootTag))
				account = new NetworkAccount();
			else if(name.equalsIgnoreCase(KEY_PHOTO)){
			    pic = new AttachmentExtension.PhotoInfo();
                
                // A missing or empty attribute is skipped and a non-numeric one is caught, so
                // width and height stay as PhotoInfo left them.
                if (!TextUtils.isEmpty(atts.getValue("w"))){
                    try{
                        pic.width = Integer.parseInt(atts.getValue("w"));
                    }
                    catch(Exception e){
                        
                    }
                }
                if (!TextUtils.isEmpty(atts.getValue("h"))){
                    try{
                        pic.height = Integer.parseInt(atts.getValue("h"));
                    }
                    catch(Exception e){
                        
                    }
                }
			}
			
			if(currentSubParser != null){
				currentSubParser.startElement(uri, name, qName, atts);
			}
		}
	}
	
	/**
	 * Keyed by the network byte as a decimal string, so network 3 is stored under "3"; it counts
	 * how many accounts of each network this instance has seen.
	 */
	private Hashtable<String, Integer> network_counts =new Hashtable<String, Integer>();
	private void chooseNetworkTabIcon(byte network){
		String networkKey = String.valueOf(network);
		Integer count = network_counts.get(networkKey);
		if(count==null){
			count = new Integer(1);
		}else{
			count = count.intValue()+1;
		}
		network_counts.put(networkKey, count);

		// Example: the first twitter account makes count 1 and gets the plain icons, while the
		// second and any later one make count 2 or more and get the TWITTER2 pair. Networks not
		// listed here leave both icon URLs as they were.
		if(network == NetworkType.twitter){
			if(count.intValue()>1){
				//there is a 2nd twitter account:
				account.setAccountTabIconUrl(NetworkAccount.TAB_ICON_TWITTER2);
				account.setAccountTabHandleIcontUrl(NetworkAccount.TAB_HANDLE_ICON_TWITTER2);
			}else{
				account.setAccountTabIconUrl(NetworkAccount.TAB_ICON_TWITTER);
				account.setAccountTabHandleIcontUrl(NetworkAccount.TAB_HANDLE_ICON_TWITTER);
			}
		
		}else if(network == NetworkType.facebook){
			account.setAccountTabIconUrl(NetworkAccount.TAB_ICON_FACEBOOK);
			account.setAccountTabHandleIcontUrl(NetworkAccount.TAB_HANDLE_ICON_FACEBOOK);
		
		}else if(network == NetworkType.flickr){
			account.setAccountTabIconUrl(NetworkAccount.TAB_ICON_FLICKR);
			account.setAccountTabHandleIcontUrl(NetworkAccount.TAB_HANDLE_ICON_FLICKR);
		
		}else if(network == NetworkType.foursq){
			account.setAccountTabIconUrl(NetworkAccount.TAB_ICON_FOURSQUARE);
			account.setAccountTabHandleIcontUrl(NetworkAccount.TAB_HANDLE_ICON_FOURSQUARE);

		}else if(network == NetworkType.socialscope){
			account.setAccountTabIconUrl(NetworkAccount.TAB_ICON_SOCIALSCOPE);
			account.setAccountTabHandleIcontUrl(NetworkAccount.TAB_HANDLE_ICON_SOCIALSCOPE);
		
		}else if(network == NetworkType.tumblr){
			account.setAccountTabIconUrl(NetworkAccount.TAB_ICON_TUMBLR);
			account.setAccountTabHandleIcontUrl(NetworkAccount.TAB_HANDLE_ICON_TUMBLR);
			
	    }else if(network == NetworkType.instagram){
	        account.setAccountTabIconUrl(NetworkAccount.TAB_ICON_INSTAGRAM);
	        account.setAccountTabHandleIcontUrl(NetworkAccount.TAB_HANDLE_ICON_INSTAGRAM);
	        
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		super.endElement(uri, name, qName);
		
		//account related fields		
		if(currentSubParser == null){
			// Any exception, such as a field tag arriving before the root has created the account,
			// is swallowed here, and that also skips the buffer reset.
			try{
				if(name.equalsIgnoreCase(KEY_NETWORK)){
					try{
						// The number is narrowed to a byte, so 300 becomes 44. Unparsable text is
						// caught here and leaves the network unchanged, but the icon step below
						// still runs on whatever value the account holds.
						account.setNetwork((byte)Integer.parseInt(buffer));
					}catch(Exception e){}
					
					try{
						chooseNetworkTabIcon(account.getNetwork());
					}catch(Exception e){}
				}else if(name.equals(KEY_USERNAME))
					account.setUsername(buffer);
				else if(name.equals(KEY_UID))
					account.setUserId(buffer);
				else if(name.equals(KEY_SS_UID))
					account.setSSUid(buffer);
				else if(name.equals(KEY_AUTH_TOKEN))
					account.setAuthToken(buffer);
				else if(name.equals(KEY_VERIFIED)){
				}else if(name.equals(KEY_PHOTO)){
					pic.url = buffer;
					this.account.setPhoto(pic);
				} else if(name.equals(rootTag)){
					if(parentHandler != null)
						parentHandler.subParserComplete();
					return;
				}
				
				buffer="";
			}
			catch(Exception e){}
		}
	}


	
}
