package com.calbevo.lib.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calbevo.lib.CustomHeaderImpl;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.NotificationStrategy;
import com.calbevo.lib.activity.TabViewInterface;
import com.calbevo.lib.activity.account.AccountManageActivity;
import com.calbevo.lib.activity.account.StreamManageActivity;
import com.calbevo.lib.activity.contacts.ContactsListActivity;
import com.calbevo.lib.activity.contacts.ViewContactActivity;
import com.calbevo.lib.activity.popular.PopularActivity;
import com.calbevo.lib.activity.settings.SettingsActivity;
import com.calbevo.lib.activity.widget.HomeTableLayout;
import com.calbevo.lib.enumerations.NetworkStream;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SendFeedbackActivity;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.NetworkStreamInstance;
import com.calbevo.lib.vo.user.UserProfile;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fragment containing icon views for activities and filters
 * 
 */
public class MainMenuFragment extends Fragment{
    private static String TAG = MainMenuFragment.class.getSimpleName(); 
    
    public static final String KEY_NOTIFICATION_STATE = "com.calbevo.lib.menu.notify_icon_state";
    
    /**
     * Static, so the list is shared by every instance of this fragment and outlives view
     * recreation. getScreenIcons hands out this same list.
     */
    private static List<HomeIconInfo> nav_filters = new ArrayList<HomeIconInfo>();
    /**
     * Static copy of the ids whose notification marker was showing. It is loaded from a bundle
     * only while it is null, and replaced on every save.
     */
    private static ArrayList<Integer> notify_saved_state = null;
    private static String analytics_path = null;
    /**
     * Created with no looper argument, so it posts to the thread that built the fragment. The
     * notification strategies receive it.
     */
    private Handler mHandler = new Handler();
    private TableLayout mAccountsTable=null;
    private TableLayout mStreamsTable=null;
    private TableLayout mFiltersTable=null;
    
    //since a table layout is just full of dummy row and column layouts,
    //we need to keep track of which rows are which so that we dont
    //blow away anyone's view
    private TreeMap<Integer, TableRow> mFiltersViews=null;
    /**
     * Sorted by stream name, which fixes the left-to-right, top-to-bottom order of stream icons.
     */
    private TreeMap<String,HomeIconInfo> mAccountsViews=null;
    private List<TableRow>mAccountsRows=null;
    private TreeMap<String, HomeIconInfo> mStreamsViews=null;
    /**
     * Index-aligned with the stream rows added to mStreamsTable; updateStreamIcons reuses them by
     * position.
     */
    private List<TableRow>mStreamsRows=null;
    
    /**
     * Counter for generated TableRow ids. Each new row takes current + 100 and then increments it.
     */
    private int current = 202;
    protected String mAccountsSyncToken=null;
    
    /**
     * Interface that is implemented by the parent activity for handling selected events
     */
    public interface MainMenuItemListener{
         
    	/**
    	 * Called when an item is selected
    	 * @param itemId id of the selected item
    	 * @param itemIdentifier Extra string about the item
    	 */
        public void onMainMenuItemSelected(int itemId, String itemIdentifier);
    }

    /**
     * Listener for handling passing information to 
     * external intent activities
     *
     */
    private class IconClickListener implements View.OnClickListener {
    	protected HomeIconInfo info=null;
	    protected Reference<Context> context;
	    
	    public IconClickListener(Context _context, HomeIconInfo _info) {
	        info = _info;
	        // A weak reference keeps the click listener from holding the activity alive.
	        context = new WeakReference<Context>(_context);
	    }
	   
	    @Override
	    public void onClick(final View v) {
	        try {
	            if (info != null && info.intent != null){
	            	// Filter intents are built with no target component, which is how local
	            	// selections are told apart from activity launches.
	            	if (info.intent.getComponent()==null){
	            		//this is a local intent filter
	            		int itemId=info.intent.getIntExtra("com.calbevo.lib.activity.selected.feed.type", -1);
	            		String itemIdentifier=info.intent.getStringExtra("com.calbevo.lib.activity.selected.feed.id");
	            		// The choice is remembered only when the preference allows it and the icon
	            		// permits it. Settings, feedback, stream and account management icons opt
	            		// out.
	            		if (SocialScopePreferences.getInstance().getBoolean("com.socialscope.homescreen.previous.enabled", SocialScopePreferences.PREFERENCE_REMEMBER_LAST_STREAM_DEFAULT)
	            				&& info.last_enabled){
	            			SocialScopePreferences.getInstance().setInt("com.socialscope.homescreen.previous",itemId );
	            			SocialScopePreferences.getInstance().setString("com.socialscope.homescreen.previous_context", itemIdentifier);
	            		}
	            		mItemListener.onMainMenuItemSelected(itemId,itemIdentifier);
	            		clearHighlights();
	            	}else{
	            		//this is an external intent!
	            		context.get().startActivity(info.intent);
	            	}
	                // The strategy is told the action was handled after either kind of selection.
	                if (info.strategy != null){
	                    info.strategy.setHandleAction(true);
	                } 
	            }
	        } catch (Exception ie) {
	            Log.e(TAG, "onclick", ie);
	        }
	    }
	}

    /**
     * The standard layout containers
     * for the individual items on the home screen menu
     *
     */
    public final static class HomeIconInfo {
	    private int id;
	    private String label;
	    private int icon_image;
	    private boolean last_enabled=true;
	    private boolean enabled=true;
	    protected View icon_view;
	    protected boolean display_notify = false;
	    protected Intent intent;
	    protected NotificationStrategy strategy = null;
	    
	    HomeIconInfo(int _id, int _icon_image, String _label) {
	        id = _id;
	        icon_image = _icon_image;
	        label = _label;
	    }
	    
	    /**
	     * Get the integer id of this icon
	     * @return integer
	     */
	    public int getId(){return id;}
	    
	    /**
	     * Set unique id of this icon
	     * @param _id integer
	     */
	    public void setId(int _id){id=_id;}
	    
	    /**
	     * Get the textual label of this icon
	     * @return String
	     */
	    public String getLabel(){return label;}
	    
	    /**
	     * Set the textual label
	     * @param _label String
	     */
	    public void setLabel(String _label){label=_label;}
	    
	    /**
	     * Set the intent that this icon should call when selected
	     * @param _intent Intent
	     */
	    public void setIntent(Intent _intent){intent=_intent;}
	    
	    /**
	     * May selecting this icon be remembered as the last stream?
	     * @return boolean
	     */
	    public boolean getLastEnabled(){return last_enabled;}
	    
	    /**
	     * Set whether selecting this icon may be remembered as the last stream
	     * 
	     * @param lastEnabled
	     */
	    public void setLastEnabled(boolean lastEnabled){last_enabled= lastEnabled;}
	    
	    /**
	     * Get the view for this icon
	     * @return View
	     */
	    public View getIconView() {return icon_view;}
	    
	    /**
	     * The image ID to use as the icon
	     * @return int resource id
	     */
	    public int getIconImage(){return icon_image;}
	    
	    /**
	     * Set the icon image
	     * @param image int resource id
	     */
	    public void setIconImage(int image){icon_image=image;}
	    
	    /**
	     * set the view for this icon
	     * @param _view View
	     */
	    public void setView(View _view){
	        icon_view = _view;
	        // The strategy is cast to HomeIconNotificationStrategy and bound to this icon here.
	        // setNotificationStrategy must therefore run before setView, as createHomeIcon does;
	        // any other NotificationStrategy type would throw ClassCastException.
	        if (strategy != null){
	            ((HomeIconNotificationStrategy)strategy).setIconInfo(this);
	        }
	    }
	    public void setNotificationStrategy(NotificationStrategy _strategy){
	        strategy = _strategy;
	    }
	}

    protected MainMenuItemListener mItemListener = null;

    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // This yields "mainmenufragment", so a People icon's analytics path reads
        // "mainmenufragment/" followed by its label.
        analytics_path = TAG.toLowerCase(Locale.ENGLISH);
    }
    /**
	 * Android Lifecycle: Attach to parent activity
	 * to maintain a strict callback
	 * 
	 * @param activity The parent activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// Attaching fails fast if the host does not implement the listener, since onClick
			// calls it directly.
			mItemListener=(MainMenuItemListener) activity;
		}catch (ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement MainMenuItemListener");
		}	
	}
    /**
     * Android Lifecycle :
     * First time the fragment creates its view,
     * we build the layout of icons based on the 
     * account/streams available.
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
        // The view is inflated with no parent, so the root's layout params are not taken from the
        // container.
        View root = inflater.inflate(R.layout.home_screen_layout,null);
        nav_filters.clear();
        // Tables are built in this order, so filter rows take the lowest generated ids, then
        // stream rows, then setting rows.
        this.createFilterIcons(savedInstanceState, root);
        this.createStreamIcons(savedInstanceState, root);
        this.createSettingIcons(savedInstanceState, root);
        return root;
	}

    /**
     * Generate a list of filter icons for the home screen.
     * This is built from well-known icons in the class, not from streams.
     * @param savedInstanceState bundle
     * @param root the master view
     */
    protected void createFilterIcons(final Bundle savedInstanceState, View root) {
        if (root != null){
            int columns = 1;
            TextView header = (TextView) root.findViewById(R.id.home_filter_title);
            this.mFiltersTable = (TableLayout) root.findViewById(R.id.home_filters);
            // Created once per instance, so later builds add to the same id-to-row map.
            if (mFiltersViews==null){
                mFiltersViews=new TreeMap<Integer, TableRow>();
            }
            if (mFiltersTable!=null){
            	if (mFiltersTable instanceof HomeTableLayout){
            		columns=((HomeTableLayout)mFiltersTable).getColumnCount();
            	}
            	if (header != null){
	                header.setText(R.string.home_filter_title_text);
	            }
            	
            	List<HomeIconInfo>filter_icons=new ArrayList<MainMenuFragment.HomeIconInfo>();
            	filter_icons.clear();
            	/* ICON 1 - All Activity */
                HomeIconInfo info = null;
                info = createHomeIcon(this.getString(R.string.home_activity_title),
	                    TabViewInterface.ACTIVITY, R.drawable.ic_home_screen_activity, savedInstanceState, columns);
	                if (info != null){
	                	filter_icons.add( info);
	                    nav_filters.add(info);
	                }
                
	            /* ICON - Smart streams */
	            if (SocialScopePreferences.isIntelligenceEnabled()){
	               /*
	                * Add the monocle item
	                */
		            info = createHomeIcon(this.getString(R.string.home_magic_title),
		                    TabViewInterface.MAGIC, R.drawable.ic_home_screen_monocle, savedInstanceState, columns);
		            if (info != null){
		            	filter_icons.add( info); 
	                    nav_filters.add(info);
	                }
	                
		            /* ICON - Real Friends */
		            info = createHomeIcon(this.getString(R.string.home_realfriends_title),
		                    TabViewInterface.REAL_FRIENDS, R.drawable.ic_home_screen_realfriends, savedInstanceState, columns);
		            if (info != null){
		            	filter_icons.add( info); 
	                    nav_filters.add(info);
	                }
	            }
	                
	            /* ICON 2 - Photos */
	            if (SocialScopePreferences.PREFERENCE_FORCE_SHOW_FILTER_TABS
	            		|| SocialScopePreferences.getInstance().
	            				getBoolean("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES", false)){
		            info = createHomeIcon(this.getString(R.string.home_photos_title),
		                    TabViewInterface.PHOTOS, R.drawable.ic_home_screen_photos, savedInstanceState, columns);
		            if (info != null){
		            	filter_icons.add( info); 
	                    nav_filters.add(info);
	                }
	            
	                /* ICON 3 - Videos */
		            info = createHomeIcon(this.getString(R.string.home_videos_title),
		                TabViewInterface.VIDEOS, R.drawable.ic_home_screen_videos, savedInstanceState, columns);
		            if (info != null){
		            	filter_icons.add( info); 
	                    nav_filters.add(info);
	                }
		            		           
		            /* ICON 4 - Checkins */
		            info = createHomeIcon(this.getString(R.string.home_checkin_title),
		                TabViewInterface.CHECKIN,R.drawable.ic_home_screen_checkins, savedInstanceState, columns);
		            if (info != null){
		            	filter_icons.add( info); 
	                    nav_filters.add(info);
	                }
		            
		            if (SocialScopePreferences.isAppAdsEnabled(getActivity())){
		                /* ICON: App Promotions */
		                info = createHomeIcon(this.getString(R.string.home_apps_title),
		                    TabViewInterface.APPS, R.drawable.ic_home_screen_apps, savedInstanceState, columns);
		                if (info != null){
		                	filter_icons.add(info); 
	                        nav_filters.add(info);
	                    }
		            }
	            }
		            
	            /* ICON - Notifications */
	            info = createHomeIcon(this.getString(R.string.home_notification_title),
	                    TabViewInterface.NOTIFICATION, R.drawable.ic_home_screen_notifications, savedInstanceState, columns);
	            if (info != null){
	            	filter_icons.add(info); 
                    nav_filters.add(info);
                }
	            
	            /* ICON - Messages */
                info = createHomeIcon(this.getString(R.string.home_message_title),
                        TabViewInterface.MESSAGE, R.drawable.ic_home_screen_messages, savedInstanceState, columns);
                if (info != null){
                	filter_icons.add(info); 
                    nav_filters.add(info);
                }
                
                
                if (SocialScopePreferences.getInstance().
	            		getBoolean("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES", false)){
                	//FIXME: enable other filters
                }
                
                /*
                 * Lay out the filter icons in rows
                 */
                TableRow row=null;
                for (int i=0; i<filter_icons.size();i++ ){
                	HomeIconInfo icon=filter_icons.get(i);
                	if (row==null){
                		row=new TableRow(getActivity());
                		// Row ids start at 302 (202 + 100) and rise by one for each row this
                		// instance creates, across all three tables.
                		row.setId(current++ + 100);
                		row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT , TableRow.LayoutParams.WRAP_CONTENT));
                	}
                	row.addView(icon.icon_view);
                	// Maps each icon id to the row that holds it; checkForAppStreamToggle uses
                	// this to find the apps row.
                	mFiltersViews.put(icon.id, row);
                	// A row is flushed when it fills or at the last icon. For 5 icons in 2
                	// columns, that gives rows of 2, 2 and 1. A column count of 0 would throw
                	// ArithmeticException here.
                	if (row.getChildCount() % columns == 0 || i==(filter_icons.size()-1)){
                		mFiltersTable.addView(row);
                		row=null;
                	}
                }
            }
        }
    }
    /**
     * Adds or removes the app stream filter icon
     * depending on whether app ads are enabled
     * @param savedInstanceState
     */
    protected void checkForAppStreamToggle(Bundle savedInstanceState){
    	if (this.mFiltersViews!=null && this.mFiltersTable!=null){
	    	if (!SocialScopePreferences.isAppAdsEnabled(getActivity())){
	    		//remove tab
	    		if (mFiltersViews.containsKey(TabViewInterface.APPS)){
	    			// The map holds the whole row for an icon id, so only the apps view is taken
	    			// out of it; the row itself goes once it is empty.
	    			TableRow row=mFiltersViews.get(TabViewInterface.APPS);
	    			Iterator<HomeIconInfo> iIcon=nav_filters.iterator();
	    			while (iIcon.hasNext()){
	    				HomeIconInfo icon=iIcon.next();
	    				if (icon.id==TabViewInterface.APPS && icon.icon_view!=null && icon.icon_view.getParent()==row){
	    					row.removeView(icon.icon_view);
	    					iIcon.remove();
	    				}
	    			}
	    			if (row.getChildCount()==0){
	    				mFiltersTable.removeView(row);
	    			}
	    			mFiltersViews.remove(TabViewInterface.APPS);
	    		}
	    	}else{
	    		//should show tab
	    		if (!mFiltersViews.containsKey(TabViewInterface.APPS)){
	    			 HomeIconInfo info=null;
	    			 info = createHomeIcon(this.getString(R.string.home_apps_title),
		                    TabViewInterface.APPS, R.drawable.ic_home_screen_apps, savedInstanceState, 1);
			            if (info != null){
			                 TableRow row=new TableRow(getActivity());
		                     row.setId(current++ + 100);
		                     row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT , TableRow.LayoutParams.WRAP_CONTENT));
		                     row.addView(info.icon_view);
		                     mFiltersViews.put(info.id, row);
		                     if (SocialScopePreferences.isIntelligenceEnabled()){
		                    	 // With one icon per row, index 4 places the apps row after All
		                    	 // Activity, Photos, Videos and Checkins. The two smart-stream
		                    	 // icons shift that position to 6.
		                    	 mFiltersTable.addView(row, Math.min(6, mFiltersTable.getChildCount()));
		                     }else{
		                    	 mFiltersTable.addView(row, Math.min(4, mFiltersTable.getChildCount()));
		                     }
			            }
	    		}
	    	}
    	}
    }
    
    /**
     * Build any stream icons for the user's account list
     * 
     * @param savedInstanceState
     * @param root
     */
    protected void createStreamIcons(Bundle savedInstanceState, View root){
    	if (root!=null){
	    	TextView header = (TextView) root.findViewById(R.id.home_streams_title);
	    	// The stream table is looked up on every build; a different table drops the rows and
	    	// icons held for the old one.
	    	TableLayout streamsTable=(TableLayout)root.findViewById(R.id.home_streams);
	    	if (streamsTable!=this.mStreamsTable){
	    		this.mStreamsTable=streamsTable;
	    		mStreamsViews=null;
	    		mStreamsRows=null;
	    	}
	        if (header != null){
	            header.setText(R.string.home_streams_title_text);
	        }
	    	this.updateStreamIcons(savedInstanceState);
    	}
    }
    /**
     * Updates the stream list input
     * by checking the current set of icons
     * against the latest set of streams
     * 
     * If there are additional streams, then they
     * will be added to the list.
     * If there are removed streams, they will
     * be removed from the list.
     * The rows are then rebuilt, reusing the
     * existing rows where possible.
     *
     * @param savedInstanceState
     */
    protected void updateStreamIcons(Bundle savedInstanceState){
	    if (this.mStreamsTable!=null){
	    	int columns=1;
	    	if (mStreamsTable instanceof HomeTableLayout){
	    		columns=((HomeTableLayout)mStreamsTable).getColumnCount();
	    	}
	    	if (mStreamsViews==null){
	    		mStreamsViews=new TreeMap<String, HomeIconInfo>();
	    	}
	    	if (mStreamsRows==null){
	    		mStreamsRows=new ArrayList<TableRow>();
	    	}
	    	/* Build a map of the current set of streams on the profile */
	    	UserProfile profile=SocialScopePreferences.getInstance().getUserProfile();
	    	if (profile!=null){
	    		List<NetworkStreamInstance>networkStreams=profile.getStreams();
	    		HashMap<String,NetworkStreamInstance>networkStreamMap=new HashMap<String, NetworkStreamInstance>(networkStreams.size());
	    		Iterator<NetworkStreamInstance>streamIterator=networkStreams.iterator();
	    		while (streamIterator.hasNext()){
	    			NetworkStreamInstance act=streamIterator.next();
	    			// This filter must stay in step with the one used when adding icons below, or
	    			// an icon would be created and then pruned in the same pass.
	    			if (act.getNetworkStream()!=null
	    					&& act.getNetworkStream().getType()!=NetworkStream.TYPE_MESSAGE
	    					&& act.getNetworkStream().getType()!=NetworkStream.TYPE_NOTIFICATION){
	    				networkStreamMap.put(act.getNetworkStream().getName(), act);
	    			}
	    		}
	    		HomeIconInfo info=null;
	    		if (profile.getStreams()!=null){
		    		/* Add icons for streams that are not in the list yet */
		    		streamIterator=networkStreams.iterator();
		    		while (streamIterator.hasNext()){
		    			NetworkStreamInstance act=streamIterator.next();
		    			if (act.getNetworkStream()!=null
		    					&& act.getNetworkStream().getName()!=null
		    					&& act.getNetworkStream().getType()!=NetworkStream.TYPE_MESSAGE
		    					&& act.getNetworkStream().getType()!=NetworkStream.TYPE_NOTIFICATION		    			
		    					&& !mStreamsViews.containsKey(act.getNetworkStream().getName())){
		    				info=createHomeIcon(act.getNetworkStream().getName().toUpperCase(Locale.ENGLISH),
		                        TabViewInterface.STREAM, act.getNetworkStream().getHomeScreenIcon(), savedInstanceState, columns, act);
	                        if (info != null){
	                        	mStreamsViews.put(act.getNetworkStream().getName(), info);
	                            nav_filters.add(info);
	                        }
		    			}
		    		}
	    		}
		    	String manageAccountsString=this.getString(R.string.home_manage_streams);
		    	// The prefix puts this key after every stream name that compares lower than "ZZZZ"
		    	// in the TreeMap's natural String order, so the manage icon normally lands in the
		    	// last grid cell.
		    	String manageAccountsKey="ZZZZ" + manageAccountsString; //so goes at end of list
		    	info=createHomeIcon(manageAccountsString,
		                TabViewInterface.MANAGE_STREAMS, R.drawable.ic_home_screen_add, savedInstanceState, columns);
		    	// A new manage icon is built on every call and replaces the entry under the same
		    	// key; the layout pass then sees a different view at that cell and swaps it in.
		    	nav_filters.add(info);
		    	HomeIconInfo oldManage=mStreamsViews.put(manageAccountsKey, info);
		    	if (oldManage!=null){
		    		nav_filters.remove(oldManage);
		    	}
                // The empty stream registered under the manage key keeps the pruning pass below
                // from dropping the manage icon, which has no real stream behind it.
                networkStreamMap.put(manageAccountsKey, new NetworkStreamInstance() );
		    	/*
		    	 * Build Rows
		    	 * We may be changing the layout
		    	 */
		    	Iterator<Map.Entry<String, HomeIconInfo>> iEntry=mStreamsViews.entrySet().iterator();
		    	TableRow row=null;
		    	int iRow=0;
		    	int iColumn=0;
		    	boolean isNewRow=false;
		    	while (iEntry.hasNext()){
		    		Map.Entry<String,HomeIconInfo> entry=iEntry.next();
		    		HomeIconInfo iAccount=entry.getValue();
		    		String networkName=entry.getKey();
		    		// Any icon whose stream name is no longer on the profile is dropped from both
		    		// the map and nav_filters; Iterator.remove is the only way to do that without
		    		// breaking the TreeMap iteration.
		    		if (!networkStreamMap.containsKey(networkName)){
		    			nav_filters.remove(iAccount);
		    			iEntry.remove();
		    			continue;
		    		}
		    		if (row==null){
		    			// Existing rows are reused by index. Once iRow passes the end of
		    			// mStreamsRows, every later row is new too, so isNewRow never needs
		    			// resetting.
		    			if (mStreamsRows.size()>iRow){
		    				row=mStreamsRows.get(iRow);
		    			}else{
		    				isNewRow=true;
		    				row=new TableRow(getActivity());
		    				row.setId(current++ + 100);
		    				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    				mStreamsRows.add(row);
		    			}
		    		}
		    		// If the row has no child at this column yet, append; otherwise replace only
		    		// when a different view sits there, so unchanged icons are not re-added.
		    		if (((iColumn+1)>row.getChildCount())){
		    			// A view can have only one parent, so it must be detached from its old row
		    			// before it is inserted, or addView throws IllegalStateException.
		    			if (iAccount.icon_view.getParent()!=null){
			    			((TableRow)iAccount.icon_view.getParent()).removeView(iAccount.icon_view);
			    		}
		    			row.addView(iAccount.icon_view,iColumn);
		    		}else if (row.getChildAt(iColumn)!=iAccount.icon_view){
		    			//element is different, remove and reinsert
		    			if (iAccount.icon_view.getParent()!=null){
			    			((TableRow)iAccount.icon_view.getParent()).removeView(iAccount.icon_view);
			    		}
		    			row.removeViewAt(iColumn);
		    			row.addView(iAccount.icon_view,iColumn);
		    		}
		    		// A row is complete after its last column. With 3 columns, that happens after
		    		// iColumn 2; the next icon then starts a fresh row at column 0.
		    		if (((iColumn+1)%columns)==0){
		    			if (isNewRow){
		    				mStreamsTable.addView(row);
		    			}
		    			row=null;
		    			iColumn=0;
		    			iRow++;
		    		}else{
		    			iColumn++;
		    		}
		    	}
		    	/*
		    	 * We need to clear out any old stream rows
		    	 * that no longer have data
		    	 */
		    	if (row!=null){
		    		//check for stale fields; removing shifts the next one into iColumn
		    		while (iColumn<columns){
		    			if (row.getChildCount()>iColumn){
		    				row.removeViewAt(iColumn);
		    			}else{
		    				break;
		    			}
		    		}
		    		if (isNewRow){
		    			mStreamsTable.addView(row);
		    		}
		    		iRow++;
		    	}
		    	// Rows past the last one filled are surplus after streams were removed. They are
		    	// taken out of both the tracking list and the table, so the list stays
		    	// index-aligned with the table.
		    	while (iRow<mStreamsRows.size()){
		    		TableRow staleRow=mStreamsRows.remove(iRow);
		    		mStreamsTable.removeView(staleRow);
		    	}
	    	}
	    }
    }
    /**
     * Generate the list of setting icons for the home screen
     * @param savedInstanceState bundle
     * @param root the master view
     */
    protected void createSettingIcons(Bundle savedInstanceState, View root) {
        if (root != null){
            int columns = 1;
            TextView header = (TextView) root.findViewById(R.id.home_setting_title);
            TableLayout table = (TableLayout) root.findViewById(R.id.home_setting);
            if (table != null) {
            	if (table instanceof HomeTableLayout){
            		columns=((HomeTableLayout)table).getColumnCount();
            	}
            	if (header != null){
	                header.setText(R.string.home_setting_title_text);
            	}
            	List<HomeIconInfo>setting_icons=new ArrayList<MainMenuFragment.HomeIconInfo>();
            	setting_icons.clear();
            	HomeIconInfo info=null;
            	/* ICON 1- People */
                info = createHomeIcon(this.getString(R.string.home_people_title),
                    TabViewInterface.PEOPLE, R.drawable.ic_home_screen_friends, savedInstanceState, columns);
                if (info != null){
                	setting_icons.add( info);
                    nav_filters.add(info);
                }
                // Popular is shown only when a profile exists and at least one of the account
                // lists for type 0 or type 7 is not empty.
                if (SocialScopePreferences.getInstance().getUserProfile()!=null
                		&& !(SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.twitter).isEmpty()
                		&&  SocialScopePreferences.getInstance().getUserProfile().getAccounts(NetworkType.instagram).isEmpty())){ 
                	 /* ICON Popular */
	                info = createHomeIcon(this.getString(R.string.home_popular_title),
	                    TabViewInterface.POPULAR, R.drawable.ic_home_screen_popular, savedInstanceState, columns);
	                if (info != null) {
	                	setting_icons.add( info);
	                    nav_filters.add(info);
	                }
                }
                /* ICON - My profile */
                info = createHomeIcon(this.getString(R.string.home_my_profile_title),
	                    TabViewInterface.MY_PROFILE, R.drawable.ic_home_screen_myprofile, savedInstanceState, columns);
                if (info != null){
                	setting_icons.add(info);
                    nav_filters.add(info);
                }
                
                /* ICON - Settings */
                info = createHomeIcon(this.getString(R.string.home_setting_title),
                    TabViewInterface.SETTING, R.drawable.ic_home_screen_settings, savedInstanceState, columns);
                // Settings and Feedback are not added to nav_filters, so they appear neither in
                // getScreenIcons nor in the saved notification state.
                if (info != null){
                	setting_icons.add( info);
                }
            
                /* ICON - Feedback */
                info = createHomeIcon(this.getString(R.string.home_feedback_title),
                    TabViewInterface.FEEDBACK, R.drawable.ic_home_screen_feedback, savedInstanceState, columns);
                if (info != null) {
                	setting_icons.add(info);
                }
                /*
                 * Add settings to table
                 */
                TableRow row=null;
                for (int i=0; i<setting_icons.size();i++ ){
                	HomeIconInfo icon=setting_icons.get(i);
                	if (row==null){
                		row=new TableRow(getActivity());
                		row.setId(current++ + 100);
                		row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT));
                	}
                	row.addView(icon.icon_view);
                	if (row.getChildCount() % columns == 0 || i==(setting_icons.size()-1)){
                		table.addView(row);
                		row=null;
                	}
                }
                
            }
        }
    }
    /**
     * Get the list of icons on the filter menu
     * @return list
     */
    public List<HomeIconInfo>getScreenIcons(){
    	return nav_filters;
    }

    /**
     * Save the current state of the notification icons
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        notify_saved_state = new ArrayList<Integer>();
        // This local name shadows the static field but points to the same list.
        List<HomeIconInfo>nav_filters=getScreenIcons();
        for (HomeIconInfo info: nav_filters){
            if (info.display_notify){
           	 notify_saved_state.add(info.id);
            }
        }
        // The ids are kept both in the static list and in the bundle, so either source can restore
        // them.
        outState.putIntegerArrayList(KEY_NOTIFICATION_STATE, notify_saved_state);
    }
    /**
     * When this view resumes,
     * we should refresh the streams in
     * case we came from the stream management screen
     * and update the icons accordingly.
     */
    @Override
    public void onResume() {
        super.onResume();
        View root=this.getView();
        View invite=root.findViewById(R.id.invite_friend);
	    if (invite!=null){
	    	CustomHeaderImpl.InviteFriendListener click=new CustomHeaderImpl.InviteFriendListener(this.getActivity());
	    	invite.setOnClickListener(click);
	    	View v=root.findViewById(R.id.invite_friend_text);
	    	if (v!=null){
	    		v.setOnClickListener(click);
	    	}
	    	invite.setVisibility(View.VISIBLE);
	    }
        // A null bundle means icons built on resume never consult the saved notification state.
        this.updateStreamIcons(null);
        // Re-checked on every resume, so toggling app ads elsewhere adds or removes the apps row
        // here.
        this.checkForAppStreamToggle(null);
    }
    
    /**
     * Create the intent for the specific item button.
     * This may be an external activity or it may be
     * service calls..
     * 
     * @param label Label to attach to the button
     * @param type feed type of the button
     * @param icon integer resource id to the icon to use for this button
     * @param bundle bundle for configuration
     * @param columns 
     */
    private HomeIconInfo createHomeIcon(String label ,int type, int icon, Bundle bundle, int columns){
    	NetworkStreamInstance stream=null;
    	 return createHomeIcon( label, type, icon, bundle, columns, stream);
    	
    }
    
    /**
     * Create a container for activities
     * and generate an intent
     * createHomeIcon
     * 
     * @param label String, label for the menu
     * @param type feed type of the icon
     * @param icon Id of an image on the imageview
     * @param bundle optional state
     * @param columns Total number of columns for the parent layout
     * @param stream Network stream to use with this generator
     * 
     * @return HomeIconInfo, or null for a stream icon without a stream
     */
	private HomeIconInfo createHomeIcon(String label,int type, int icon, Bundle bundle, int columns, NetworkStreamInstance stream){
        HomeIconInfo info = new HomeIconInfo(type, icon, label);
        
        if (bundle != null){
            // The bundle is read only on the first icon built after the static list was cleared.
            // Every later icon reuses the same list.
            if (notify_saved_state == null){
                notify_saved_state = bundle.getIntegerArrayList(KEY_NOTIFICATION_STATE);
                if (notify_saved_state == null){
                    notify_saved_state = new ArrayList<Integer>();
                }
            }
            // Only icons whose id appears in the saved list get the notification marker
            // restored.
            int savedId = (type==TabViewInterface.STREAM && stream!=null && stream.getNetworkStream()!=null)
                    ? stream.getStringIdentifier().hashCode() : type;
            if (notify_saved_state.contains(savedId)){
                info.display_notify = true;
            }
        }
        String.valueOf(type);
        switch(type){
        	case TabViewInterface.PHOTOS:
        	case TabViewInterface.VIDEOS:
        	case TabViewInterface.CHECKIN:
        	case TabViewInterface.APPS:
        		{
		        	int selected_tab = type;
		        	// No component is set, so a click is routed back through the item listener
		        	// rather than started as an activity.
		        	info.intent=new Intent();
				    info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
				    info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type", selected_tab);
				    String context = String.valueOf(selected_tab);
				    // Only the app promotions filter, type 14, reports app_ad notifications;
				    // photos, videos and checkins use general.
				    if (selected_tab != TabViewInterface.APPS){
				        info.intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.general.toString());
				    } else {
				    	info.intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.app_ad.toString());
				    }
				    info.intent.putExtra("com.calbevo.notification.context", context);
				    HomeIconNotificationStrategy strategy=new HomeIconNotificationStrategy(this.getActivity(),mHandler,info);
				    info.setNotificationStrategy(strategy);
				    break;
        		}
        	case TabViewInterface.SETTING:
        		 // CLEAR_TOP reuses an existing settings activity in the task rather than stacking
        		 // another one.
        		 info.intent = new Intent(getActivity(), SettingsActivity.class);
	    		 info.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 info.setLastEnabled(false);
				 break;
        	case TabViewInterface.MANAGE_STREAMS:
            	info.intent = new Intent(getActivity(), StreamManageActivity.class);
	    		info.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				info.setLastEnabled(false);
        		break;
        	case TabViewInterface.MAGIC:
        	{
        		info.intent=new Intent();
			    info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			    info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type", type);
				break;
        	}
        	case TabViewInterface.REAL_FRIENDS:
	        {
	        		info.intent=new Intent();
				    info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
				    info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type", type);
				    break;
	        	}
        	case TabViewInterface.MY_PROFILE:
        	{
		    		info.intent = new Intent().setClass(getActivity(),
						ViewContactActivity.class);
			    	info.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
					info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath",analytics_path + "/" + label);
					info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", true);
				    info.intent.putExtra("com.scope.view.profile.my_profile", true);
				break; 
        	}case TabViewInterface.PEOPLE:
        		info.intent = new Intent().setClass(getActivity(),
        				ContactsListActivity.class);
        		info.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
				info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath",analytics_path + "/" + label);
				info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.header.icon", R.drawable.ic_actionbar_friends);
				info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", true);
				break;
        	case TabViewInterface.POPULAR:
	    		info.intent = new Intent().setClass(getActivity(),
					PopularActivity.class);
	    		info.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
				info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analyticspath",analytics_path + "/" + label);
				info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.header.icon", R.drawable.ic_actionbar_popular);
				info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", true);
				break;
        	case TabViewInterface.FEEDBACK:
	    		info.intent = new Intent(getActivity(), SendFeedbackActivity.class);
	    		info.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				info.setLastEnabled(false);
        		break;
        	case TabViewInterface.ACTIVITY:
        	{
			    info.intent=new Intent();
			    info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			    info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type", 0);
			    info.intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.general.toString());
			    info.intent.putExtra("com.calbevo.notification.context",String.valueOf(0));
			    HomeIconNotificationStrategy strategy=new HomeIconNotificationStrategy(this.getActivity(),mHandler,info);
			    info.setNotificationStrategy(strategy);
		        break;
			}
        	case TabViewInterface.NOTIFICATION:
			{
			    info.intent=new Intent();
			    info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
			    info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type", type);
			    info.intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.general.toString());
			    info.intent.putExtra("com.calbevo.notification.context",String.valueOf(type));
			    HomeIconNotificationStrategy strategy=new HomeIconNotificationStrategy(this.getActivity(),mHandler,info);
			    info.setNotificationStrategy(strategy);
			    break;
			}
        	case TabViewInterface.MESSAGE:
			{
	            info.intent=new Intent();
	            info.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", label);
	            info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type", type);
	            info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.analytic.enabled", true);
	            info.intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.general.toString());
	            info.intent.putExtra("com.calbevo.notification.context",String.valueOf(type));
			    HomeIconNotificationStrategy strategy=new HomeIconNotificationStrategy(this.getActivity(),mHandler,info);
			    info.setNotificationStrategy(strategy);
			    break;
			}
        	// Java matches cases regardless of their position, so types 3, 13 and 15 below default
        	// are still handled by their own branches.
        	default:
        		//ignore
        	break;
        	case TabViewInterface.NETWORK:
        	case TabViewInterface.MANAGE_NETWORKS:
        		info.intent = new Intent(getActivity(), AccountManageActivity.class);
	    		info.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				info.setLastEnabled(false);
				break;
        	case TabViewInterface.STREAM:
	    		// A stream icon needs a stream. Without one the method returns null and builds no
	    		// view, so callers must check for null.
	    		if (stream!=null && stream.getNetworkStream()!=null){
	    			String act_ident = stream.getStringIdentifier();
	    			String s1 = stream.getNetworkStream().getName().toUpperCase(Locale.ENGLISH);
	    			// The id becomes the hash of the stream identifier, so each stream icon gets
	    			// its own id rather than the shared type 15. For example, "a" would hash to
	    			// 97.
	    			info.setId(act_ident.hashCode());
	    			info.setLabel(s1);
	    			info.intent=new Intent();
	    			info.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    info.intent.putExtra("com.calbevo.lib.activity.TabViewInterface.extra.label", s1);
				    info.intent.putExtra("com.calbevo.lib.activity.selected.feed.type", 15);
				    info.intent.putExtra("com.calbevo.lib.activity.selected.feed.id", act_ident);
				   
				    info.intent.putExtra("com.calbevo.notification.type", SSNotificationManager.NotificationFilter.Type.stream.toString());
				    info.intent.putExtra("com.calbevo.notification.context",stream.getNetworkStream().getNetworkType());
				    HomeIconNotificationStrategy strategy=new HomeIconNotificationStrategy(this.getActivity(),mHandler,info);
				    info.setNotificationStrategy(strategy);
				    break;
	    		}else{
	    			return null;
	    		}
        }
        if (info != null){
            buildView(info,columns); // sets the info.icon_view
        }
        return info;
    }
    private LayoutInflater inflator=null;
    
    private View buildView(HomeIconInfo info, int columns){
        if (this.inflator==null){
        	this.inflator=LayoutInflater.from(this.getActivity());
        }
    	View convertView=null;
        // More than one column selects the grid icon layout; otherwise the list layout is used.
        if (columns>1){
        	convertView=inflator.inflate(R.layout.home_screen_icon_grid,null );
        }else{
        	convertView=inflator.inflate(R.layout.home_screen_icon,null);
        }
        info.setView(convertView);
        TextView label = (TextView) convertView.findViewById(R.id.tab_indicator_text);
        if (TextUtils.isEmpty(info.getLabel())) {
            label.setVisibility(View.INVISIBLE);
        } else {
            label.setText(info.getLabel());
            // A resource id of 0 or less is treated as no icon, so only the label is shown.
            if (info.getIconImage() > 0){
                label.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(info.getIconImage()), null, null, null);
            }
            label.setVisibility(View.VISIBLE);
        }
        View notif = convertView.findViewById(R.id.tab_indicator_notification);
        if (notif != null && info.display_notify){
            notif.setVisibility(View.VISIBLE);
        } else {
        	notif.setVisibility(View.INVISIBLE);
        }
        convertView.setOnClickListener(new IconClickListener(this.getActivity(), info));
        return convertView;

    }
    protected void clearHighlights() {
        /**
         * TODO: set all other icons to false
         */
        for (HomeIconInfo line:nav_filters){
             line.getIconView();
        }
    }
}
