/*
 * A Spinner whose entries are each paired with a click listener, run when that entry is selected.
 */
package com.hl.sketchtalk.components;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.hl.sketchtalk.HandwritingActivity;

import java.util.ArrayList;
import java.util.Vector;

public class STSpinner extends Spinner {
	private ArrayAdapter<String> mAdapter;
	private ArrayList<String> mItems;
	private HandwritingActivity mActivity;
	private Vector<OnClickListener> mOnClickListeners;
	public STSpinner(HandwritingActivity activity){
		super(activity);
		mActivity = activity;
		mItems = new ArrayList<String>();
		mAdapter = new ArrayAdapter<String>(
				mActivity, android.R.layout.simple_spinner_item, mItems);
		setAdapter(mAdapter);
		mOnClickListeners = new Vector<OnClickListener>();
		setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The selected position indexes the listener list, which stays in step with the
				// items because addItem appends to both. A null listener is skipped, and a
				// listener is called with a null view.
				OnClickListener onclick = mOnClickListeners.get(arg2);
				if(onclick != null)
					onclick.onClick(null);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	public void addItem(String str, OnClickListener onClick){
		mItems.add(str);
		// A new adapter is built over the same item list on each add, so the spinner shows the new
		// entry.
		mAdapter = new ArrayAdapter<String>(
				mActivity, android.R.layout.simple_spinner_item, mItems);
		setAdapter(mAdapter);
		mOnClickListeners.add(onClick);
	}
	public void addItem(int strResId, OnClickListener onClick){
		// Resolves the string resource and then adds it like a plain string.
		String str = mActivity.getString(strResId);
		addItem(str, onClick);
	}
}
