package com.calbevo.lib.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbevo.lib.R;

/**
 * Shown by the lock screen in place of the pager while there is no snapshot or it holds no item.
 */
public class SSEmptyLockFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.lock_screen_empty_layout, container, false);
	}
}
