/*
 * Relays scroll state to an adapter. Any moving state sets its scroll status true; coming to rest
 * sets it false before calling scrollIdle with the list, so the adapter already counts as idle
 * there.
 */
package com.calnelix.android.boydDroid.util;

import android.widget.AbsListView;

/**
 * Tells a list's adapter when scrolling starts and when the list comes to rest.
 */
public class ListAdapterScrollListener implements AbsListView.OnScrollListener {

	private AbstactListAdapter adapter;

	public ListAdapterScrollListener(AbstactListAdapter adapter) {
		this.adapter = adapter;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			adapter.setScrollStatus(false);
			adapter.scrollIdle(view);
		} else {
			adapter.setScrollStatus(true);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
