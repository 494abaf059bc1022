/*
 * Turns a JSON array of menu items into list rows, each with a title and an icon. The constructor
 * precomputes one image URL per item into mStrings, and the array's indexes match row positions.
 * getView then inflates or reuses a row, fills the title, and sets either a fixed offer icon or a
 * drawable from ImageLoader. The ImageLoader callback finds rows by the URL stored in each icon's
 * tag and retags them after updating. The listView passed in must be the list this adapter feeds,
 * because the callback searches it by tag.
 */
package com.calnelix.android.boydDroid.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelix.android.boydDroid.BoydDroidApplication;
import com.calnelix.android.boydDroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Adapter extends AbstactListAdapter {
	private LayoutInflater mInflater;
	private ListView listView;
	private String[] mStrings;
	ImageLoader mLoader = null;
	private JSONArray nav;
	
	private static final String TAG = "Adapter";

    public Adapter(Context context, JSONArray nav, ListView listView) {
		super(context);
		this.listView = listView;
		mInflater = LayoutInflater.from(context);
		mLoader = new ImageLoader(this);
		this.nav = nav;
		this.getImages(nav, "smallImage");
	}
	
	/**
	 * Builds one URL per item and returns it, also storing it in mStrings. Items with an offerCode
	 * get null. Other items get staticBase plus item[type], for example base "B/" and smallImage
	 * "a.png" give "B/a.png". If item[type+"Url"] exists, it replaces the whole value. When
	 * getString throws for an item, that slot keeps its default null and the loop goes on to the
	 * next item.
	 */
	protected String[] getImages(JSONArray nav, String type) {
        BoydDroidApplication app = (BoydDroidApplication) context.getApplicationContext();
		String val;

		String staticBase = app.getProperty().getStaticBase();
		mStrings = new String[nav.length()];
		for(int i=0;i<nav.length();i++) {
			try {
				JSONObject item = nav.getJSONObject(i);
	
				// is this a normal menu item or special
				if(item.opt("offerCode") != null) {
					// if offers, we currently don't have an image
					mStrings[i] = null;
				} else {
					val = staticBase + item.getString(type);
					// if there is a URL associated with the images, then we want to switch from https to http
					// also, we want to handle the special case of a blank space replacement with HTML coding.
					// note: should this be in markup instead?
			
					// if there is an HTTPS value in the URL we change it to HTTP
					if(item.optString(type+"Url", null) != null) { 
						val = item.getString(type+"Url").replace("https://", "http://").replace(" ", "%20");
					}
	
					mStrings[i] = val;
				}
				
			} catch (JSONException je) {
			}
		}
		return mStrings;
	}

    @Override
    public int getCount() {
        // One row per array entry, so mStrings (same length) can be indexed by position.
        return nav.length();
    }

    @Override
    public Object getItem(int position) {
        // The position itself serves as both item and id, because rows are read straight from nav
        // by index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when there is no recycled view. The ViewHolder kept in the
        // tag saves repeated findViewById calls on reused rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.content_list_item, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
            
        

        try {
            JSONObject item = nav.getJSONObject(position);
            
            // Here offer rows are recognised by having a "name" key. The icon tag is set to an
            // Integer position rather than a URL, so an image callback looking up a URL string
            // will not match this view.
            if(item.opt("name") != null) { // offers
            	holder.text.setText(item.getString("name"));
            	holder.icon.setImageResource(R.drawable.bircle_cms_offer);
            	holder.icon.setTag(position);
            } else {
            	holder.text.setText(item.getString("title"));
    			ImageView imageView = holder.icon;
    			// Tagging the icon with its URL lets the callback find it later. A recycled view
    			// gets a new tag here, so a load for its old URL no longer reaches it.
    			imageView.setTag(mStrings[position]);
    			Drawable cachedImage = ImageLoader.loadDrawable(mStrings[position], position, new ImageLoader.ImageCallback() {
    				public void imageLoaded(Drawable imageDrawable, String imageUrl, int position) {
                        ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
                        // findViewWithTag returns one match at a time. Retagging each updated view
                        // to url+position (for example "B/a.png" and 3 give "B/a.png3") removes it
                        // from later matches, so the loop ends once every view showing that URL
                        // has been set.
                        while(imageViewByTag != null) {
				            imageViewByTag.setImageDrawable(imageDrawable);
				            imageViewByTag.setTag(imageUrl+position);
                            imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
                        }
			        }
	            });
	            imageView.setImageDrawable(cachedImage);
            }
		} catch (Exception e) {
			// Any failure while filling the row, such as a missing "title", leaves the text
			// "exception" in the row instead of letting the error escape.
			holder.text.setText("exception");
		}
        
     

        return convertView;
    }

    static class ViewHolder {
        TextView text;
        ImageView icon;
    }
    
    /**
     * Scroll hooks required by the base class are left empty here.
     */
    public void scrollIdle(AbsListView view) {
	}

	public void setScrollStatus(boolean scroll) {
	}
}
