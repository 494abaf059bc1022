/*
 * Lists the content items of the type named in the "type" extra for the current property. When an
 * "offers" extra is present and the player is logged in, the player's offers come first. If no
 * property is chosen yet, the screen opens CasinoSelection for a result instead of building the
 * list. A row click builds a ContentDetail intent from that row's JSON; a ContentTabs parent may
 * take the intent, and otherwise it is started directly. getFirstItemIntent builds the same intent
 * for row 0.
 */
package com.calnelix.android.boydDroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calnelix.android.boydDroid.util.Adapter;
import com.calnelix.android.boydDroid.util.BoydDroidActivity;
import com.calnelix.android.boydDroid.util.ListAdapterScrollListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the content items of one type for the current property.
 *
 */
public class ContentList extends BoydDroidActivity {
    private static final String TAG = "ContentList";    
    private JSONObject entries;
    private String type;
    private JSONArray nav;
    private Adapter mAdapter;
    private ListView mList;   
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BoydDroidApplication app = (BoydDroidApplication)getApplication();
        
        // No layout or list is built in this branch; the user is first sent to choose a property.
        if (app.getPropertyCode() == null) {
            Intent myIntent = new Intent();
            myIntent.setClassName("com.calnelix.android.boydDroid",
                    "com.calnelix.android.boydDroid.CasinoSelection");
            startActivityForResult(myIntent, CasinoSelection.SWITCH_CASINO);
        } else {
            setContentView(R.layout.content_list);
            type = getIntent().getStringExtra("type");
            if (getIntent().hasExtra("offers") && app.getPlayer().isLoggedIn()) {
                // getIntExtra yields 0 when the extra holds no int.
                nav = app.getPlayer().getOffers(getIntent().getIntExtra("offers", 0));
                try {
                    // The item list for the type is appended after the offers. For example, 2
                    // offers and 3 items give 5 rows, with the offers at positions 0 and 1.
                    JSONArray typeNav = app.getProperty().getNav(type);
                    // A missing list for the type counts as empty, so the offers alone are shown.
                    if (typeNav == null) typeNav = new JSONArray();
                    if (nav == null) {
                        nav = typeNav;
                    } else {
                        for (int i=0; i < typeNav.length(); i++) {
                            nav.put(typeNav.getJSONObject(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                nav = app.getProperty().getNav(type);
            }

            mList = (ListView) findViewById(R.id.main_list);

            mAdapter = new Adapter(this, nav, mList);
            mList.setAdapter(mAdapter);
            mList.setOnScrollListener(new ListAdapterScrollListener(mAdapter));
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try {
                        Intent myIntent = new Intent();
                        myIntent.setClassName("com.calnelix.android.boydDroid",
                                "com.calnelix.android.boydDroid.ContentDetail");
                        myIntent.putExtra("type", type);
                        myIntent.putExtra("json_object", nav.getJSONObject(position).toString());
                        Activity p = getParent();
                        // The intent is started here only when the parent is not ContentTabs or
                        // when setTargetView returns false.
                        if (!(p instanceof ContentTabs) || !((ContentTabs)p).setTargetView(myIntent)) {
                            startActivity(myIntent); 
                        }
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), "Error " + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
    
    @Override
    protected void onPropertyChange() {
    	/*
    	 * Skip the default handling when the parent closed this list.
    	 */
        if (!"true".equals(getIntent().getStringExtra("closed_by_parent"))) {
            super.onPropertyChange();
        } 
    }

    /**
     * Builds the same intent a click on row 0 would. An empty nav makes getJSONObject(0) throw,
     * and null is returned.
     */
    public Intent getFirstItemIntent() {
        Intent myIntent;

        try {
            myIntent = new Intent();
            myIntent.setClassName("com.calnelix.android.boydDroid",
                "com.calnelix.android.boydDroid.ContentDetail");
            myIntent.putExtra("type", type);
            myIntent.putExtra("json_object", nav.getJSONObject(0).toString());
        } catch (JSONException e) {
            e.printStackTrace();
            myIntent = null;
        }
        return myIntent;
    }
}
