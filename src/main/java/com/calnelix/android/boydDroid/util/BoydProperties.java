package com.calnelix.android.boydDroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties, regions and detail content JSON. It is cached in "BoydPrefsFile" under its own keys,
 * separate from the preferences, and fetched at most once per minute.
 */
public class BoydProperties extends BoydDroidAPI {

	private static final String TAG = "BoydProperties";
	public static final String PROPERTIES_UPDATED_PREF = "propertiesUpdated";
	
	// Contains all the data from the properties service end-point.
	private JSONObject propertiesData = null;
	// When the properties data was last updated.
	private long propertiesDataUpdated = 0;

	// A handle to the application, used to access other services like the player and shared preferences.
	private Context app;
	
	// The time between updates for the properties.
	private static final int TIME_BETWEEN_UPDATES = 60000;
	
	// Indicates whether the properties data has been loaded.
	private boolean hasPropertiesData = false;

	// Indicates whether the properties data is being loaded.
	private boolean propertiesDataLoading = false;
	
	// The ctor take the app, which can be used to access commonly needed services inside this service.
	public BoydProperties(Context _app) {
		this.app = _app;
		SharedPreferences pref = this.app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
		// The stored time lets the one-minute throttle carry over across restarts.
		this.propertiesDataUpdated = pref.getLong(PROPERTIES_UPDATED_PREF, 0);
		this.loadPropertiesData(false);
	}
	
	// Load the properties data either from shared preferences or via the API service.
	public void loadPropertiesData(boolean force) {
		if(this.propertiesData == null) {
			this.propertiesData = this.getStoredJSONObject("propertiesData", null, this.app);
			if(this.propertiesData != null) {
				// True as soon as a stored copy exists, before any download completes.
				this.hasPropertiesData = true;
			}
		}
		
		Time now = new Time();
		now.setToNow();
		// A download starts when nothing is cached, when forced, or when more than 60000 ms have
		// passed since the last request.
		if(this.propertiesData == null || force || now.toMillis(false) > this.propertiesDataUpdated + TIME_BETWEEN_UPDATES) {
			this.propertiesDataUpdated = now.toMillis(false);
			// The flag is set before execute, so hasPropertiesData() sees the download as running
			// at once and does not start another.
			this.propertiesDataLoading = true;
			new DownloadJSONTask().execute("ok");
		}
	}
	
	// Check if the properties data is loaded; if not and no download is running, start one.
	public boolean hasPropertiesData() {
		// Until the flag is set this always returns false. It starts a download only if none is
		// running.
		if(this.hasPropertiesData) {
			return true;
		} else {
			if(! this.propertiesDataLoading) { 
				Log.e(TAG, "Property data not loaded and not downloading");
				Time now = new Time();
				now.setToNow();
				// The stamp stops loadPropertiesData from starting another download within the
				// minute.
				this.propertiesDataUpdated = now.toMillis(false);
				this.propertiesDataLoading = true;
				new DownloadJSONTask().execute("ok");
			}
			return false;
		}
	}
	
	// Encapsulate the loading of data in an async task so the disk i/o is off the ui thread and doesn't block the ui task.
	private class DownloadJSONTask extends AsyncTask<String, Void, Boolean> {

        protected Boolean doInBackground(String... params) {
			try {
				Thread.sleep(200);
				TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);

			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("deviceId", tm.getDeviceId()));
			    nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));
			    try {
					UrlEncodedFormEntity et = new UrlEncodedFormEntity(nameValuePairs);
					String result = postHttp("https://api.example/app/data.php?action=propertiesData", et);
					try {
						// The data is replaced only after the response parses. A parse failure
						// keeps the earlier data and stored copy.
						propertiesData = new JSONObject(result);

		                // Store the values back to the shared preferences so that even when not connected
		                // to the network, we have values to work with.
	                 	SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
	                 	SharedPreferences.Editor editor = settings.edit(); 
	                 	editor.putString("propertiesData", result);
	                
	                 	// Update the fact that the properties have been updated.
	                 	Time now = new Time();
	            		now.setToNow();
	                 	// Only a successful download persists a new time.
	                 	editor.putLong(PROPERTIES_UPDATED_PREF, now.toMillis(false));
	                 	editor.commit();
	                
						return true;
					} catch (JSONException e) {
						Log.e(TAG, "There was a Json parsing based error", e);
						return false;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return false;
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				return false;
			}
        }

        protected void onPostExecute(Boolean result) {
        	propertiesDataLoading = false;
        	// Set only when data is there, stored or downloaded. Without it, hasPropertiesData()
        	// starts another download.
        	hasPropertiesData = propertiesData != null;
        }
    }
	
	public JSONObject getPropertiesData() {
		return this.propertiesData;
	}
	
	// Return the regions as a JSONObject
	public JSONObject getRegions() {
		// Regions, properties and detail content are top-level keys of the same response.
		return this.getJSONObject("regions");
	}
	
	// Return the properties as a JSONObject
	public JSONObject getProperties() {
		return this.getJSONObject("properties");
	}
	
	// Returns the properties as a JSONArray
	public JSONArray getPropertiesJSONArray() {
		JSONArray ary;
		try {
			JSONObject p = this.propertiesData.getJSONObject("properties");
			// The values of "properties" are returned in the order given by names().
			ary = p.toJSONArray(p.names());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return ary;
	}
	
	// Return the detail content json object.
	public JSONObject getDetailContent() {
		return this.getJSONObject("detailContent");
	}
		
	// Return a specific entry as a JSONObject
	public JSONObject getJSONObject(String name) {
		JSONObject result;
		try {
			// Returns null when the key is absent or does not hold an object.
			result = this.propertiesData.getJSONObject(name);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}
}
