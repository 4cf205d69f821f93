package com.calbevo.lib.activity.list;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

/**
 * Cursor adapter for the item lists. The list marks it busy while it flings, so rows can skip work
 * such as image downloads; a row view created while animation is on fades in, and the list turns
 * animation off while it only re-lays out rows already shown.
 */
public class SSHeaderListCursorAdapter extends SimpleCursorAdapter {

	private boolean mBusy = false;

	private boolean mShouldAnimate = true;

	public SSHeaderListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	public void setBusy(boolean busy) {
		mBusy = busy;
	}

	public boolean isBusy() {
		return mBusy;
	}

	public void setShouldAnimate(boolean animate) {
		mShouldAnimate = animate;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		if (mShouldAnimate && convertView == null && row != null) {
			row.startAnimation(AnimationUtils.loadAnimation(row.getContext(), android.R.anim.fade_in));
		}
		return row;
	}
}
