/*
 * Hosts the stream updates list fragment in the content view and gives it the stream to show from
 * the intent. On first creation it builds the fragment, sets its header icon and stream instance,
 * then adds it. After recreation it reuses the fragment the manager restored. A new intent
 * replaces the stream instance on that fragment and triggers a refresh of its list.
 */
package com.calbevo.lib.activity.account;

import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.os.Bundle;

import com.calbevo.lib.R;
import com.calbevo.lib.SocialScopeFragmentActivity;
import com.calbevo.lib.listener.BackGestureListener;
import com.calbevo.lib.vo.NetworkStreamInstance;

public class StreamUpdatesActivity extends SocialScopeFragmentActivity {
    private static final String TAG = StreamUpdatesActivity.class.getSimpleName();
    
    public static final String KEY_STREAM_INSTANCE = "com.calbevo.lib.activity.account.stream.instance";
    
    public final static int REFRESH_MENU_ITEM = 16;
    
    public StreamUpdatesFragment list = null;
    private BackGestureListener mBackGestureListener = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        enable_analytics = true;
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.stream_container_view);
        
        // Check For Back Swipe Gesture
        GestureOverlayView gestureLayer = (GestureOverlayView)findViewById(R.id.gesture_overlay);
        
        if ( gestureLayer != null ) {
            mBackGestureListener = new BackGestureListener(this, gestureLayer);
            gestureLayer.addOnGesturePerformedListener(mBackGestureListener);
        }
        
        // The header icon stays -1 when there are no extras. With extras but no icon key, getInt
        // yields 0.
        int header_image = -1;
        
        Bundle extras = getIntent().getExtras();
        
        if ( extras != null ) {
            header_image = extras.getInt("com.calbevo.lib.activity.TabViewInterface.header.icon");
        }
        
        // Only a first creation builds the fragment, and the stream instance is set before the add
        // is committed. On recreation the restored fragment is reused and handleIntent is not
        // called again.
        if ( getSupportFragmentManager().findFragmentById(android.R.id.content) == null ) {
            list = new StreamUpdatesFragment();
            list.setHeaderIcon(header_image);
            handleIntent(getIntent());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
        } else {
            list = (StreamUpdatesFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); 
        
        // The refresh runs only when the fragment and its list view exist. handleIntent runs first
        // so that the refresh loads the new stream. Exceptions from the refresh are swallowed.
        if ( list != null && list.getRefreshListView() != null ) {
            handleIntent(intent);
            if (list.getRefreshListView().getRefreshListener() != null) {
                try{
                    list.getRefreshListView().getRefreshListener().triggerRefresh();
                } catch ( Exception e ) {
                }
            }    
        }
    }
    
    /**
     * Sets the serialized stream instance only when its key is present, and otherwise leaves the
     * fragment's current instance. list must already be non-null when this runs.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        
        if ( extras != null ) {
            
            if ( extras.containsKey(KEY_STREAM_INSTANCE) ){
                list.setNetworkStreamInstance((NetworkStreamInstance)extras.getSerializable(KEY_STREAM_INSTANCE));
            }
        }
    }
    
}
