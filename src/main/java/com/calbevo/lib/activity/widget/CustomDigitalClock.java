/*
 * init stacks two white TextViews with black shadows, time over date, centred, and fills them
 * once. updateTime formats the current Calendar using the platform's 24-hour setting; in 12-hour
 * mode "h:mm aa" gives text like "1:05 PM". The date shows weekday, month name and day.
 * mTimeReceiver calls updateTime on each broadcast it gets, and mAttached makes sure it is
 * registered once per attach and unregistered only if registered.
 */
package com.calbevo.lib.activity.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbevo.lib.R;

import java.util.Calendar;

/**
 * The lock screen's clock: the time over the date, kept current while the view is attached.
 * The time's size is R.dimen.lock_clock_time_size, the date's R.integer.lock_clock_date_size (sp).
 */
public class CustomDigitalClock extends LinearLayout {

	protected TextView mTimeView = null;
	protected TextView mDateView = null;
	/**
	 * True only while mTimeReceiver is registered. Unregistering a receiver that was never
	 * registered throws, so detach checks this first.
	 */
	protected boolean mAttached = false;

	/**
	 * Minute ticks and changes of the time or the time zone.
	 */
	protected final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};

	public CustomDigitalClock(Context context) {
		super(context);
		init(context);
	}

	public CustomDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void init(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		mTimeView = new TextView(context);
		mTimeView.setTextColor(Color.WHITE);
		mTimeView.setShadowLayer(2.0f, 0.0f, 1.0f, Color.BLACK);
		// getDimension already returns pixels, so the size is set as PX to avoid scaling it twice.
		mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lock_clock_time_size));
		addView(mTimeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mDateView = new TextView(context);
		mDateView.setTextColor(Color.WHITE);
		mDateView.setShadowLayer(2.0f, 0.0f, 1.0f, Color.BLACK);
		// This resource is a plain number, so it is read as sp.
		mDateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.lock_clock_date_size));
		addView(mDateView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		updateTime();
	}

	public void updateTime() {
		Calendar now = Calendar.getInstance();
		String timeFormat = DateFormat.is24HourFormat(getContext()) ? "kk:mm" : "h:mm aa";
		mTimeView.setText(DateFormat.format(timeFormat, now));
		mDateView.setText(DateFormat.format("EEEE, MMMM d", now));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mAttached) {
			mAttached = true;
			IntentFilter filter = new IntentFilter();
			// TIME_TICK arrives every minute; the other two actions cover manual clock and time
			// zone changes.
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			getContext().registerReceiver(mTimeReceiver, filter);
		}
		// Refreshes on every attach, since no ticks are received while the view is detached.
		updateTime();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAttached) {
			mAttached = false;
			getContext().unregisterReceiver(mTimeReceiver);
		}
	}
}
