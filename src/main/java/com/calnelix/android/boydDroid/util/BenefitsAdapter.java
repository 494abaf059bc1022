/*
 * Shows the player's tier benefits as one list: a header image row, one row per benefit title with
 * a tier icon, and a footer text row. The constructor looks up tier-specific drawables by name and
 * reads the "benefits" array and "footer" string from the JSON passed in. getView reuses a single
 * layout for all three row kinds and switches which child views are visible. Because views are
 * recycled, each branch resets the visibility of every child view it depends on.
 */
package com.calnelix.android.boydDroid.util;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelix.android.boydDroid.BoydDroidApplication;
import com.calnelix.android.boydDroid.PlayerBenefits;
import com.calnelix.android.boydDroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BenefitsAdapter extends AbstactListAdapter {
	private LayoutInflater mInflater;
	private JSONArray benefits = new JSONArray();
	private String footer = null;
	private int headerResource;
	BoydDroidApplication app;

    public BenefitsAdapter(PlayerBenefits context, JSONObject benefits) {
		super(context);
		mInflater = LayoutInflater.from(context);
		app = (BoydDroidApplication) context.getApplication();

        // Resource names come from the lowercased tier name, so tier "Gold" gives
        // "drawable/icon_bircle_gold_small". getIdentifier returns 0 when no such drawable exists.
        String uri = "drawable/icon_bircle_" + app.getPlayer().getTierName().toLowerCase() + "_small"; 
        cardResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
		uri = "drawable/header_benefits_" + app.getPlayer().getTierName().toLowerCase(); 
		headerResource = context.getResources().getIdentifier(uri, null, context.getPackageName());

		// If "benefits" is missing, the field keeps its empty initial array, giving 2 rows, and
		// "footer" is not read either. If only "footer" is missing, footer stays null.
		try {
			this.benefits = benefits.getJSONArray("benefits");
			this.footer = benefits.getString("footer");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private int cardResource;

    @Override
    public int getCount() {
        // Two extra rows for header and footer. With 3 benefits there are 5 rows: 0 is the header,
        // 1 to 3 are benefits and 4 is the footer.
        return benefits.length()+2;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.player_benefits_item, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.fullimage = (ImageView) convertView.findViewById(R.id.fullimage);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The background is reset to white first, because a recycled view may still carry the grey
        // from an odd position.
        convertView.setBackgroundColor(Color.WHITE);
        // alternating background of light grey
        if((position % 2 == 1)) {
        	convertView.setBackgroundColor(Color.parseColor("#F4F4F4"));
        }

        // handle different layout by type
        if(position == 0) { 
        	// this is the header
        	holder.text.setVisibility(View.GONE);
        	holder.icon.setVisibility(View.GONE);
			holder.fullimage.setImageResource(headerResource);
			holder.fullimage.setVisibility(View.VISIBLE);
		} else if (position == benefits.length()+1) {
        	// footer
			holder.fullimage.setVisibility(View.GONE);
        	holder.text.setText(footer);
        	holder.icon.setVisibility(View.GONE);
        	holder.text.setVisibility(View.VISIBLE);
        } else {
        	try {
	            // position-1 maps the row to its benefit index, since row 0 is the header. Any
	            // failure sets the text to "exception" and leaves the visibility of the views
	            // unchanged.
	            JSONObject item = benefits.getJSONObject(position-1);
	            holder.text.setText(item.getString("title"));
				holder.icon.setImageResource(cardResource);
				holder.icon.setVisibility(View.VISIBLE);
	        	holder.text.setVisibility(View.VISIBLE);
	        	holder.fullimage.setVisibility(View.GONE);
			} catch (Exception e) {
				holder.text.setText("exception");
			}
        }
        return convertView;
    }

    static class ViewHolder {
        TextView text;
        ImageView icon;
		ImageView fullimage;
    }
    
    public void scrollIdle(AbsListView view) {
	}

	public void setScrollStatus(boolean scroll) {
	}
}
