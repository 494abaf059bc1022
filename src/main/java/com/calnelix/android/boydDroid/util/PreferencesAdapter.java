/*
 * Presents the "preferences" object of the given data as expandable groups. Each group object
 * carries a "name" and an "interests" object that maps interest codes to labels. Children are
 * looked up by position in the order of the interests' names. Each checkbox reads and writes the
 * application's player preferences directly, so ticking a box changes the player at once, with no
 * save step here.
 */
package com.calnelix.android.boydDroid.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calnelix.android.boydDroid.BoydDroidApplication;
import com.calnelix.android.boydDroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interest groups of the guest preferences data, each group's interests ticked when the
 * player has them. Ticking adds or removes the interest from the player's preferences.
 */
public class PreferencesAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mInflater;
	private BoydDroidApplication app;
	private JSONArray groups;

	public PreferencesAdapter(Context context, JSONObject preferencesData) {
		mInflater = LayoutInflater.from(context);
		app = (BoydDroidApplication) context.getApplicationContext();
		// Starts empty so a missing or malformed "preferences" value leaves zero groups instead of
		// a null array.
		groups = new JSONArray();
		try {
			JSONObject p = preferencesData.getJSONObject("preferences");
			// An empty object has no names, so the conversion runs only when there is at least one
			// group; the values become the groups in the order of their keys.
			if (p.length() > 0) groups = p.toJSONArray(p.names());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONObject getInterests(int groupPosition) {
		return groups.optJSONObject(groupPosition).optJSONObject("interests");
	}

	public int getGroupCount() {
		return groups.length();
	}

	public int getChildrenCount(int groupPosition) {
		return getInterests(groupPosition).length();
	}

	public Object getGroup(int groupPosition) {
		return groups.optJSONObject(groupPosition).optString("name");
	}

	public Object getChild(int groupPosition, int childPosition) {
		// The child is the interest code, not its label; getChildView looks the label up with it.
		return getInterests(groupPosition).names().optString(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_expandable_list_item_1, null);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getGroup(groupPosition));
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.player_preferences_item, null);
		}
		final String code = (String) getChild(groupPosition, childPosition);
		CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
		// The old listener is removed before setChecked because a recycled checkbox still carries
		// the listener for another code, which would otherwise add or remove that code while the
		// row is being filled.
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setText(getInterests(groupPosition).optString(code));
		checkbox.setChecked(app.getPlayer().getPreferences().has(code));
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					app.getPlayer().addPreference(code);
				} else {
					app.getPlayer().removePreference(code);
				}
			}
		});
		return convertView;
	}
}
