/*
 * Abstract base for list adapters that keeps the creating context for subclasses, starts with busy
 * false, and requires scroll-idle and scroll-status hooks.
 */
package com.calnelix.android.boydDroid.util;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public abstract class AbstactListAdapter extends BaseAdapter {

	protected boolean busy = false;
	protected Context context;
	
	public abstract void scrollIdle(AbsListView view);
	public abstract void setScrollStatus(boolean scroll);

    public AbstactListAdapter(Context context) {
		super();
		this.context = context;
	}

}
