/*
 * Wraps the support-library SearchView so a caller can hand an ArrayAdapter and an item-click
 * listener straight to its query box, which is an AutoCompleteTextView. Both constructors call
 * initialize only after the superclass has built its layout, so the box already exists when it is
 * looked up, and the two setters depend on that lookup having succeeded.
 */
package com.calnelin.checker;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

/**
 * Action-bar search view whose query box shows the given adapter as its dropdown.
 */
public class ArrayAdapterSearchView extends SearchView {

	private AutoCompleteTextView mSearchAutoComplete;

	public ArrayAdapterSearchView(Context context) {
		super(context);
		initialize();
	}

	public ArrayAdapterSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		// The lookup works only because the superclass constructor has already inflated the search
		// layout; if it found nothing, both setters below would fail on a null field.
		mSearchAutoComplete = (AutoCompleteTextView) findViewById(android.support.v7.appcompat.R.id.search_src_text);
		// A threshold of 1 lets the dropdown filter and show after a single typed character
		// instead of the widget's default of two.
		mSearchAutoComplete.setThreshold(1);
	}

	public void setAdapter(ArrayAdapter<?> adapter) {
		mSearchAutoComplete.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mSearchAutoComplete.setOnItemClickListener(listener);
	}
}
