/*
 * Builds a popup of filter icons. An "all" entry comes first, then one icon for each configured
 * network where the user has an account, the shown profile has a sub-contact on that network, and
 * the account supports that contact's data for the current tab. Clicking an icon passes the chosen
 * ContactRecord to the ChangeListener, or null for "all", and dismisses the popup. The constructor
 * stores the anchor and tab, sets a transparent background, allows outside touches, and then calls
 * setup. setup inflates the icons and sizes the window from the anchor width and one icon height
 * per entry, capped to the screen space left.
 */
package com.calbevo.lib.activity.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.contacts.ContactRecord;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileNetworkFilterPopup extends PopupWindow {

    /**
     * Held weakly; setup reads it through get() during construction, while the caller's Context is
     * alive.
     */
    protected Reference<Context> context = null;
    /**
     * Tab index that setup maps to a feed type: 0 to 1, 1 to 2, 2 to 4; any other value leaves
     * only the "all" icon.
     */
    protected int tab_type = -1;
    protected View anchor = null;
   
    /**
     * Fallback sizes in pixels: the width when there is no anchor, and the height per icon when
     * the dimension resolves to zero or less.
     */
    private static final int default_height = 55;
    private static final int default_width = 55;
    private static int mMeasuredWidth = default_width;
    private static int mMeasuredHeight = default_height;
    
    protected ProfileNetworkFilterPopup.ChangeListener listener=null;

    public ProfileNetworkFilterPopup(Context _context, View _anchor, int _tab_type,ArrayList<ContactRecord> subContacts,ChangeListener _listener) {
        super(_context);
        this.context = new WeakReference<Context>(_context);
        this.anchor = _anchor;
        this.tab_type = _tab_type;
        this.listener=_listener;
        
		// Uses the shared transparent drawable when one exists, otherwise loads Android's
		// transparent color.
		Drawable bg = Constant.transparent_drawable;
		if (bg == null) {
			bg = context.get().getResources().getDrawable(android.R.color.transparent);
		}
		setBackgroundDrawable(bg);
        
        setOutsideTouchable(true);
        
        setup(subContacts);
    }
    
   
    /**
     * Receives the sub-contact picked in the popup, or null when the "all" icon is clicked.
     */
    public static interface ChangeListener{
    	public void selected(ContactRecord contact);
    	
    }

   
    /**
     * The window gets content and a size only when both the root layout and its
     * scrollViewLinearLayout56 child are found.
     */
    protected void setup(ArrayList<ContactRecord> subContacts) {

        LayoutInflater inflater = ((LayoutInflater) this.context.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.feed_network_filter, null, false);
        
        if (root != null) {
        	LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.scrollViewLinearLayout56);
        	if (linearLayout != null) {
	            int width = anchor != null ? anchor.getWidth() : default_width;
	            int height = 0;
	
	            // Calculate popup size
	            {
	            	// Space left for icons is the screen height minus the anchor height minus the
	            	// tab drawer height; for example, 1920 - 100 - 150 = 1670 pixels.
	            	int available_height = context.get().getResources().getDisplayMetrics().heightPixels;
	            	int measure_height = context.get().getResources().getDimensionPixelSize(R.dimen.popup_filter_icon_height);
	            	
	
	            	if (anchor != null) available_height -= anchor.getHeight();
	            	available_height -= context.get().getResources().getDimensionPixelSize(R.dimen.tab_drawer_height);
	
	            	if (measure_height <= 0) measure_height = default_height;
	            	
	            	int feedtype = -1;
	                switch (tab_type)
	                {
	                    case 0:
	                    	feedtype = 1;
	                        break;
	                
	                    case 1:
	                    	feedtype = 2;
	                        break;
	                        
	                    case 2:
	                	    feedtype = 4;
	                        break;

	                    default:
	                        break;
	                }
	                
	                List<ImageView> views = new ArrayList<ImageView>();
	                
	                // The "all" icon goes first and carries a null contact.
	                ImageView imview = (ImageView) inflater.inflate(R.layout.feed_network_filter_item, null, false);
		            if (imview != null) {
		            	imview.setImageResource(R.drawable.ic_actionbar_filter_active_all);
		    			imview.setOnClickListener(new SelectionListener(this,null,listener));
		    			views.add(imview);
		            }
		            
	                // Per-network icons are built only for tabs 0 to 2, where feedtype is set.
	                if (feedtype >= 0) {
	                	if (SocialScopePreferences.getInstance().getNetworks() != null) {
	    	                List<NetworkType> networkTypes = SocialScopePreferences.getInstance().getNetworks();
	    	                // Sorted in place, so icons follow NetworkType's natural order.
	    	                Collections.sort(networkTypes);
	    			
        	                for (NetworkType type : networkTypes) {
        	                	
		                		if (type != null) {
	        	        			if (SocialScopePreferences.getInstance().getUserProfile() != null) {
		        		        		List<NetworkAccount> acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(type.getId());
	        		        			if (acts != null && !acts.isEmpty()) {
		        		        				// Only the user's first account on this network
		        		        				// decides support and provides the icon.
		        		        				NetworkAccount myAccount = acts.get(0);
		        		        				
		        		        				ContactRecord contactAccount=null;
		        		        				// The first sub-contact on the same network is the
		        		        				// one this icon selects.
		        		        				for(ContactRecord rec:subContacts){
		        		        					if(rec._network==type.getId()){
		        		        						contactAccount=rec;
		        		        						break;
		        		        					}
	        		        					}		        		        					
	        		        					
		        		        				if(contactAccount!=null){		        		        		
			        		        				// The icon is added only if that account supports
			        		        				// this tab's feed type for the contact's uid.
			        		        				if (myAccount.isDataSupported(feedtype, contactAccount.uid)) {
				        		        				imview = (ImageView) inflater.inflate(R.layout.feed_network_filter_item, null, false);
				        		        				if (imview != null) {
				        		        					imview.setImageResource(myAccount.getNavigationIconResource());
				        		        					imview.setOnClickListener(new SelectionListener(this,contactAccount,listener));
					        		        				views.add(imview);
				        		        				}
			        		        				}
		        		        				}
	        		        			}
	        	        			}
		                		}
        	        		}
	                	}
	                }

	                // Covers the case where nothing was added above, so the popup still shows an
	                // "all" entry.
	                if (views.isEmpty()) {
	            		imview = (ImageView) inflater.inflate(R.layout.feed_network_filter_item, null, false);
	                    if (imview != null) {
	                    	imview.setImageResource(R.drawable.ic_actionbar_filter_active_all);
	            			imview.setOnClickListener(new SelectionListener(this,null,listener));
	            			views.add(imview);
	                    }
		            }
	                
		            
	            	// Height grows by one icon height per added view; three icons at 55 pixels
	            	// give 165, which is then capped to the available height.
	            	for (int i = 0; i < views.size(); i++) {
	            		imview = views.get(i);

	            		if (imview != null) {
	                        linearLayout.addView(imview);                
	                        height += measure_height;
	            		}
	            	}
	            	
	            	if (height > available_height) {
	            		height = available_height;
	            	}
	            	 
	            	setContentView(root);
	            	setWidth(width);
	            	setHeight(height);

	                // The list only gathered the icons; clearing it leaves them attached to
	                // linearLayout.
	                views.clear();
	            }
	        }
        }
    }
    
    /**
     * Static nested class, so each instance holds only the popup, the selected contact and the
     * listener, with no reference to an outer instance.
     */
    private static class SelectionListener implements View.OnClickListener {
    	private PopupWindow popup = null;
    	private ProfileNetworkFilterPopup.ChangeListener listener=null;
    	private ContactRecord account=null;
    	public SelectionListener(PopupWindow _popup,ContactRecord _act,ProfileNetworkFilterPopup.ChangeListener _listener) {
    		popup = _popup;
    		listener = _listener;
    		account = _act;
    	}
		

    	@Override
	    public void onClick(View v) {
	    	if (listener != null) {
	    		listener.selected(account);
	    	}
	        	
	    	// now dismiss the popup
	    	if (popup != null) {
	    		try {
	    			popup.dismiss();
	    		} catch (Exception e) {
	    			// minor failure, let's safeguard it
	    		}
	    	}
	    }
    }

}
