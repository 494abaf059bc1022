/*
 * Turns a JSON array that mixes heading values and property objects into list rows, one per
 * element in array order. Objects show their "name" in a plain face on white. Any other element
 * shows as bold text on light gray. The array's order alone decides which properties fall under
 * which heading.
 */
package com.calnelix.android.boydDroid.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.calnelix.android.boydDroid.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the casino selection list: a region name (String) is a heading, a property shows its name.
 */
public class CasinoSelectionAdapter extends AbstactListAdapter {
	private LayoutInflater mInflater;
	private JSONArray props;

    public CasinoSelectionAdapter(Context context, JSONArray props) {
		super(context);
		mInflater = LayoutInflater.from(context);
		this.props = props;
	}

    @Override
    public int getCount() {
        return props.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw element: a JSONObject for a property, the heading value otherwise.
        return props.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.switch_casino_list_item, null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.title);
        // Both branches set face and background because a recycled view keeps what its previous
        // row set; without that a property row could stay bold on gray.
        Object item = props.opt(position);
        if (item instanceof JSONObject) {
        	title.setText(((JSONObject) item).optString("name"));
        	title.setTypeface(Typeface.DEFAULT);
        	convertView.setBackgroundColor(Color.WHITE);
        } else {
        	// region heading
        	title.setText(String.valueOf(item));
        	title.setTypeface(Typeface.DEFAULT_BOLD);
        	convertView.setBackgroundColor(Color.LTGRAY);
        }
        return convertView;
    }

    public void scrollIdle(AbsListView view) {
	}

	public void setScrollStatus(boolean scroll) {
	}
}
