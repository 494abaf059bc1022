/*
 * Builds one row per property object of a JSON array and reads the owning LocateMe screen's
 * currentLocation each time a row is drawn, never caching it. Each row picks its hero image by
 * resource name from the property code. When a location is known, the row also shows the
 * straight-line distance to the property's coordinates in miles.
 */
package com.calnelix.android.boydDroid.util;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelix.android.boydDroid.LocateMe;
import com.calnelix.android.boydDroid.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the Locate Me list: the property's hero, name, city and state, and its distance from
 * the last known location.
 */
public class LocateMeAdapter extends AbstactListAdapter {
	private static final double METERS_PER_MILE = 1609.344;
	private LayoutInflater mInflater;
	private JSONArray props;
	private LocateMe locateMe;

    public LocateMeAdapter(LocateMe context, JSONArray props) {
		super(context);
		mInflater = LayoutInflater.from(context);
		this.locateMe = context;
		this.props = props;
	}

    @Override
    public int getCount() {
        return props.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the property object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.locate_me_list_item, null);
        }
        JSONObject item = props.optJSONObject(position);
        // For a code "DD" the name is "drawable/hero_dd"; getIdentifier resolves it in this
        // package and gives 0 when no such drawable exists.
        String uri = "drawable/hero_" + item.optString("propCode").toLowerCase();
        ((ImageView) convertView.findViewById(R.id.image)).setImageResource(
        		context.getResources().getIdentifier(uri, null, context.getPackageName()));
        ((TextView) convertView.findViewById(R.id.property_name)).setText(item.optString("name"));
        ((TextView) convertView.findViewById(R.id.address)).setText(item.optString("city") + ", " + item.optString("state"));

        TextView distance = (TextView) convertView.findViewById(R.id.distance);
        Location current = locateMe.currentLocation;
        if (current != null) {
        	Location destination = new Location("network");
        	destination.setLatitude(item.optDouble("latitude"));
        	destination.setLongitude(item.optDouble("longitude"));
        	// Location.distanceTo gives meters, so dividing by 1609.344 and printing one decimal
        	// turns 804.672 m into "0.5 miles".
        	distance.setText(String.format("%.1f miles", current.distanceTo(destination) / METERS_PER_MILE));
        	distance.setVisibility(View.VISIBLE);
        } else {
        	// The row may be a recycled one that showed a distance, so it is hidden explicitly
        	// when no location is known.
        	distance.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void scrollIdle(AbsListView view) {
	}

	public void setScrollStatus(boolean scroll) {
	}
}
