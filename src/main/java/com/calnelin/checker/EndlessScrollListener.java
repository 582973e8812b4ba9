package com.calnelin.checker;

import android.widget.AbsListView;

public class EndlessScrollListener implements AbsListView.OnScrollListener {

    // The minimum amount of items to have below your current scroll position 
    // before loading more.
    private int visibleThreshold = 20;
    /**
     * Must be reset with the list, otherwise a shorter new list never passes totalItemCount >
     * previousTotal and loading stays true.
     */
    public int previousTotal = 0;
    public boolean loading = true;
    private OnNeedMore listener;
    
    public EndlessScrollListener() {
    	
    }
    
    public EndlessScrollListener(OnNeedMore listener) {
    	this.listener = listener;
    }
    
    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	
        // A load is seen as finished only once the item count grows past the last known total.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        // With 50 items, 10 visible and threshold 20, this fires once firstVisibleItem reaches 20.
        if (!loading && (totalItemCount - visibleItemCount)<=(firstVisibleItem + visibleThreshold)) {
            // Near the end of the list: ask the listener, if there is one, for more items.
            if (listener != null) {
                listener.loadMore();
            }
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    public interface OnNeedMore {
    	void loadMore();
    }
}
