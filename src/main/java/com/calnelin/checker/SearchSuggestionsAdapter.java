/*
 * Holds suggestion strings for a dropdown and swaps in a filter that never removes items, so
 * whatever the adapter holds is what the dropdown shows.
 */
package com.calnelin.checker;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

/**
 * Suggestion strings for the search box. The server has already matched them to the query, so
 * the filter shows every item it is given instead of narrowing them by prefix.
 */
public class SearchSuggestionsAdapter extends ArrayAdapter<String> {

	private final Filter showAll = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// Only a count is reported, with no values list; publishResults ignores both and just
			// asks the view to redraw from the adapter's current items.
			results.count = getCount();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			notifyDataSetChanged();
		}
	};

	public SearchSuggestionsAdapter(Context context) {
		super(context, android.R.layout.simple_dropdown_item_1line);
	}

	@Override
	public Filter getFilter() {
		// AutoCompleteTextView asks its adapter for this filter on each keystroke, so returning
		// the shared instance keeps every typed prefix from narrowing the list.
		return showAll;
	}
}
