/*
 * Pages through cursor rows as fragments of a given BaseSSItemPagerFragment subclass, built by
 * getItem from each row's UpdateRecord. instantiateItem stores a weak reference to each live
 * fragment under its position in a small least-recently-used map, and destroyItem removes it.
 * getCachedItem and getItemPosition read that map; getItemPosition reports POSITION_NONE for
 * untracked fragments, so the pager rebuilds them after a data change. swapCursor replaces the
 * data source but does not call notifyDataSetChanged. All map access is serialised on one static
 * lock.
 */
package com.calbevo.lib.activity.adapters;

import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.calbevo.lib.Constant;
import com.calbevo.lib.fragments.BaseSSItemPagerFragment;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.vo.item.UpdateRecord;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SSItemCursorPagerAdapter<F extends BaseSSItemPagerFragment> extends FragmentStatePagerAdapter {
  private static final String TAG = SSItemCursorPagerAdapter.class.getSimpleName();

  /**
   * Static, so every instance of this adapter contends on the same lock.
   */
  private static final Object mCachedFragments_Lock = new Object();

  private final Class<F> fragmentClass;

  private Cursor cursor;
  private FragmentCacheQueue mFragmentMap;


  public SSItemCursorPagerAdapter(FragmentManager fm, Class<F> fragmentClass, Cursor cursor) {
    super(fm);

    this.fragmentClass = fragmentClass;
    this.cursor = cursor;

    mFragmentMap = new FragmentCacheQueue();
  }

  @Override
  public F instantiateItem(ViewGroup container, int position) {
    if (Constant.DEBUG_MODE) Log.d(TAG, "instantiateItem: " + position);

    // super may return a fragment the manager already holds; putting it again refreshes its place
    // in the access-ordered map.
    F frag = (F) super.instantiateItem(container, position);

    // The weak reference keeps the map from holding a fragment alive after the manager releases
    // it.
    Reference<F> ref = new WeakReference<F>(frag);
    synchronized (mCachedFragments_Lock) {
      mFragmentMap.put(position, ref);
    }
    return frag;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    synchronized (mCachedFragments_Lock) {
      mFragmentMap.remove(position);
    }

    // Child fragments are removed before the superclass removes this page's fragment.
    if (object != null && object instanceof BaseSSItemPagerFragment) {
      ((BaseSSItemPagerFragment) object).removeChildFragments();
    }

    super.destroyItem(container, position, object);
    if (Constant.DEBUG_MODE) Log.d(TAG, "destroyItem: " + position);
  }

  public Reference<F> getCachedItem(int position) {
    synchronized (mCachedFragments_Lock) {
      return mFragmentMap.get(position);
    }
  }

  /**
   * Scans the rows in order for one whose update key equals key and returns its index. It returns
   * -1 for a null key, a missing or empty cursor, or no match, and skips rows whose key cannot be
   * read. Example: with keys a, b, c, the key "b" gives 1, while "z" ends the loop at 3, the
   * count, giving -1.
   */
  public int getNewItemPosition(String key) {
    if (key != null && cursor != null && cursor.getCount() > 0) {
      int savedPos = cursor.getPosition();
      int cursorPos = 0;
      while (cursorPos < cursor.getCount()) {
        cursor.moveToPosition(cursorPos);
        try {
          String cursorKey = DataStoreDefinition.Items.getUpdateKey(cursor);
          if (TextUtils.equals(key, cursorKey)) break;
        } catch (Exception ex) { /* try next */ }
        cursorPos++;
      }

      // Restores the caller's cursor position, since this cursor is shared with getItem and
      // getItemRecord, which also move it.
      cursor.moveToPosition(savedPos);

      return cursorPos < cursor.getCount() ? cursorPos : -1;
    }

    return -1;
  }

  /**
   * Returns null with no cursor; a row whose record cannot be read gets a fragment with no record. fragmentClass needs an
   * accessible no-argument constructor, and a failure there is rethrown unchecked.
   */
  @Override
  public F getItem(int position) {
    F frag = null;
    if (cursor == null) {
      if (Constant.DEBUG_MODE) Log.d(TAG, "getItem cursor is null at position: "+ position);
      return frag;
    }

    cursor.moveToPosition(position);
    try {
      frag = fragmentClass.newInstance();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    try {
      UpdateRecord record = DataStoreDefinition.Items.getUpdateRecord(cursor);
      Log.d(TAG, "getItem: " + record.getKey() + " (" + position + ")");
      frag.setRecord(record);
    } catch (Exception ex) {
      Log.w(TAG, "getItem: record could not be read at position: " + position, ex);
    }

    return frag;
  }

  @Override
  public int getItemPosition(Object item) {
    if (mFragmentMap != null && !mFragmentMap.isEmpty()) {
      synchronized (mCachedFragments_Lock) {
        Iterator<Map.Entry<Integer, Reference>> iter = mFragmentMap.entrySet().iterator();
        for (; iter.hasNext(); ) {
          Map.Entry<Integer, Reference> entry = iter.next();
          Reference<F> value = entry.getValue();
          // Matches by identity; a cleared weak reference yields null and never matches.
          if (value.get() == item) {
            if (Constant.DEBUG_MODE) Log.d(TAG, "getItemPosition: found: " + entry.getKey());
            return entry.getKey();
          }
        }
      }
    }

    if (Constant.DEBUG_MODE) Log.d(TAG, "getItemPosition: returning NONE");
    return POSITION_NONE;
  }

  public UpdateRecord getItemRecord(int position) {
    UpdateRecord record = null;
    if (cursor != null && cursor.getCount() >= position && position >= 0) {
      cursor.moveToPosition(position);
      try {
        record = DataStoreDefinition.Items.getUpdateRecord(cursor);
      } catch (Exception ex)
      {}
    }

    return record;
  }

  @Override
  public int getCount() {
    return cursor == null ? 0 : cursor.getCount();
  }

  public void swapCursor(Cursor c) {
    if (cursor != c) {
      if (Constant.DEBUG_MODE) Log.d(TAG, "SWAPPING CURSOR");
      // Only a swap to null clears the cached references; a non-null swap leaves them in place.
      if (c == null) {

        synchronized (mCachedFragments_Lock) {
          mFragmentMap.clear();
        }

        if (Constant.DEBUG_MODE) {
          Log.d(TAG, "Swapping cursor with null.");
        }
      }

      cursor = c;
    }
  }

  public Cursor getCursor() {
    return cursor;
  }

  /**
   * Access-ordered LinkedHashMap from position to fragment reference: get and put move an entry to
   * the end, so the eldest entry is the least recently used.
   */
  private static class FragmentCacheQueue extends LinkedHashMap<Integer, Reference> {
    private final int mMaxCachedItems = 6;
    private final int mCapacity;

    /**
     * Constructs an empty access-ordered cache with the
     * specified initial capacity, which also bounds its size.
     *
     * @param initialCapacity the initial capacity
     */
    public FragmentCacheQueue(int initialCapacity) {
      super(initialCapacity, 0.75f, true);
      mCapacity = initialCapacity;
    }

    public FragmentCacheQueue() {
      this(6);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, Reference> ignored_eldest) {
      // Runs after each insertion; once the size reaches mCapacity the eldest entry is dropped, so
      // with the default of 6 the map keeps at most five entries.
      return size() >= mCapacity;
    }
  }
}
