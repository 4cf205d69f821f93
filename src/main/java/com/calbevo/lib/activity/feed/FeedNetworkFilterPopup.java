/*
 * Builds a popup of filter icons under an anchor view: an "all" icon first, then one icon per
 * account of every saved network type that supports the feed type derived from the tab index. The
 * constructor stores its arguments, sets a background and outside touch, then calls setup, which
 * inflates items, fills the inner layout and sizes the popup. Each icon's SelectionListener
 * reports its account, or null for "all", to the ChangeListener and then dismisses the popup.
 */
package com.calbevo.lib.activity.feed;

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

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedNetworkFilterPopup extends PopupWindow {

  private static int jojo_w = 55;
  private static int jojo_h = 55; 

  /**
   * Fallbacks: width when there is no anchor, and per-item height when the dimension resource is
   * zero or negative.
   */
  private static final int default_width = 55;
  private static final int default_height = 55;

  /**
   * Held weakly, yet get() is dereferenced without a null check here and in setup, so the popup
   * must be built while the context is alive.
   */
  protected Reference<Context> context = null;
  protected int tab_type = -1;
  protected View anchor = null;  //앵커 뷰 : PopupWindow 가 부착될 앵커
  protected ChangeListener listener = null;
  
  public FeedNetworkFilterPopup(Context _context, View _anchor, int _tab_type, ChangeListener _listener) {
    super(_context); 
    context = new WeakReference<Context>(_context); 
    anchor = _anchor;
    tab_type = _tab_type;
    listener = _listener;

    // Constant.transparent_drawable is preferred; if it is null, the transparent color resource is
    // used instead.
    Drawable bg = Constant.transparent_drawable;
    if (bg == null) {
      bg = context.get().getResources().getDrawable(android.R.color.transparent);
    }
    setBackgroundDrawable(bg);
    setOutsideTouchable(true);
    setup();
  }
  
  protected void setup() {
    LayoutInflater inflater = (LayoutInflater)context.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    LinearLayout content_view = (LinearLayout)inflater.inflate(R.layout.feed_network_filter, null, false); 
    if (content_view == null)
      return;

    LinearLayout f = (LinearLayout)content_view.findViewById(R.id.scrollViewLinearLayout56);
    if (f == null)
      return; 
    
    // The popup width matches the anchor's; an anchor that has not been laid out yet reports 0.
    int w = default_width;
    if (anchor != null)
      w = anchor.getWidth();
    
    int max_h = 0;
    // Available height is the screen minus the anchor and the tab drawer, e.g. 1920 - 100 - 150 =
    // 1670 px.
    int screen_height = context.get().getResources().getDisplayMetrics().heightPixels;
    int measure_height = context.get().getResources().getDimensionPixelSize(R.dimen.popup_filter_icon_height);
    if (anchor != null)
      screen_height = screen_height - anchor.getHeight();
    screen_height = screen_height - context.get().getResources().getDimensionPixelSize(R.dimen.tab_drawer_height);
    if (measure_height <= 0)
      measure_height = default_height;
    
    int feedtype = -1;
    
    // 탭 인덱스를 피드 타입으로 변환
    switch(tab_type) {
     case 0: 
       feedtype = 1;
       break;
     case 1: 
       feedtype = 2;
       break;
     case 2: 
       feedtype = 32;
       break;
     case 5: 
       feedtype = 4;
       break;
     case 6:
       feedtype = 8;
       break;
     case 7: 
       feedtype = 16;
       break;
    } 
    
    List<ImageView> views = new ArrayList<ImageView>();
    
    // The "all" icon carries a null account.
    ImageView v = (ImageView)inflater.inflate(R.layout.feed_network_filter_item, null, false);
    if (v != null) { 
      v.setImageResource(R.drawable.ic_actionbar_filter_active_all);    
      v.setOnClickListener(new SelectionListener(this, null, listener));
      views.add(v);
    }
    
    if (feedtype >= 0) {
      if (SocialScopePreferences.getInstance().getNetworks() != null ) {
        List<NetworkType> networkTypes = SocialScopePreferences.getInstance().getNetworks();
        // Sorting by NetworkType's natural order fixes the order of the icons.
        Collections.sort(networkTypes);
        for (NetworkType type : networkTypes) {
          if (type == null) continue;
          if (type.supportTabFeedType(feedtype) == false)
            continue;
          
          if (SocialScopePreferences.getInstance().getUserProfile() != null) {
            // One icon is added per account of the type, so a type with no accounts adds nothing.
            List<NetworkAccount> acts = SocialScopePreferences.getInstance().getUserProfile().getAccounts(type.getId());
            if (acts != null) {
              for (NetworkAccount act : acts) {
                v = (ImageView)inflater.inflate(R.layout.feed_network_filter_item, null, false);
                if (v != null) {
                  v.setImageResource(act.getNavigationIconResource());    
                  v.setOnClickListener(new SelectionListener(this, act, listener));
                  views.add(v);
                }
              }
            }
          }
        }
      }    
    }
    
    // Reached only if inflating the first "all" icon returned null; inflation is retried once.
    if (views.isEmpty()) {
      v = (ImageView)inflater.inflate(R.layout.feed_network_filter_item, null, false);
      if (v != null) { 
        v.setImageResource(R.drawable.ic_actionbar_filter_active_all);    
        v.setOnClickListener(new SelectionListener(this, null, listener));
        views.add(v);
      }      
    }
    
    // Each item adds one icon height, e.g. 5 items × 48 px = 240 px; a total above the available
    // height is capped at it.
    for (int i = 0; i < views.size(); i++) {
      v = views.get(i);
      if (v == null) continue;
      f.addView(v);
      max_h += measure_height;
    }

    if (max_h > screen_height) {
      max_h = screen_height;
    } 
    
    setContentView(content_view);
    setWidth(w);
    setHeight(max_h);
    
    // Only the local list is cleared; the icons stay attached to the layout.
    views.clear();
  }
  
  private static class SelectionListener implements View.OnClickListener {
    
    private PopupWindow popup = null;
    private ChangeListener listener = null;
    private NetworkAccount account = null;
    
    public SelectionListener(PopupWindow _popup, NetworkAccount _act, ChangeListener _listener) {
      popup = _popup;
      listener  = _listener;
      account = _act;
    } 

    @Override
    public void onClick(View v) { 

      // A null account means "all networks".
      if (listener != null) { 
        listener.selected(account);
      }
      
      if (popup != null) {
        // Any exception from dismiss is swallowed, so a click never throws out of the handler.
        try { popup.dismiss(); } catch(Exception e) { } 
      } 
    } 
  }

  
  
  /**
   * Called once per click, before the popup is dismissed, with the chosen account or null.
   */
  public interface ChangeListener {
    public void selected(NetworkAccount act);
  }


}
