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
 * Guest preferences JSON. It is cached in "BoydPrefsFile" and fetched from the API at most once
 * per TIME_BETWEEN_UPDATES.
 */
public class BoydPreferences extends BoydDroidAPI {

	private static final String TAG = "BoydPreferences";
	public static final String PREFERENCES_UPDATED_PREF = "preferencesUpdated";
	
	// Contains all the data from the preferences service end-point.
	private JSONObject preferencesData = null;
	// When the preferences data was last updated.
	private long preferencesDataUpdated = 0;

	// A handle to the application, used to access other services like the player and shared preferences.
	private Context app;
	
	// The time between updates for the preferences.
	private static final int TIME_BETWEEN_UPDATES = 60000;
	
	// Indicates whether the preferences data is being loaded.
	private boolean preferencesLoading = false;
	
	// The ctor take the app, which can be used to access commonly needed services inside this service.
	public BoydPreferences(Context _app) {
		this.app = _app;
		SharedPreferences pref = this.app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
		// The stored time lets the one-minute throttle carry over across restarts.
		this.preferencesDataUpdated = pref.getLong(PREFERENCES_UPDATED_PREF, 0);
		this.loadPreferencesData(false);
	}
	
	// Load the preferences data either from shared preferences or via the API service.
	public void loadPreferencesData(boolean force) {
		if(this.preferencesData == null) {
			// The stored copy is read only while nothing is held in memory.
			this.preferencesData = this.getStoredJSONObject("preferencesData", null, this.app);
		}
		
		Time now = new Time();
		now.setToNow();
		// A download starts when nothing is cached, when forced, or when more than 60000 ms have
		// passed. For example, a request at 10:00:00 allows the next one after 10:01:00.
		if(this.preferencesData == null || force || now.toMillis(false) > this.preferencesDataUpdated + TIME_BETWEEN_UPDATES) {
			// The time is stamped before the request, so calls within the minute never start
			// parallel downloads, even if this one fails.
			this.preferencesDataUpdated = now.toMillis(false);
			// doInBackground ignores the argument.
			new DownloadJSONTask().execute("ok");
		}
	}
	
	// Encapsulate the loading of data in an async task so the disk i/o is off the ui thread and doesn't block the ui task.
	private class DownloadJSONTask extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {
        	preferencesLoading = true;
        }

        protected Boolean doInBackground(String... params) {
			try {
				Thread.sleep(200);
				TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);

			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("deviceId", tm.getDeviceId()));
			    nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));
			    try {
					UrlEncodedFormEntity et = new UrlEncodedFormEntity(nameValuePairs);
					String result = postHttp("https://api.example/app/data.php?action=guestPreferences", et);
					try {
						// The data is replaced only after the response parses. A parse failure
						// keeps the earlier data and stored copy.
						preferencesData = new JSONObject(result);

		                // Store the values back to the shared preferences so that even when not connected
		                // to the network, we have values to work with.
	                 	SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
	                 	SharedPreferences.Editor editor = settings.edit(); 
	                 	editor.putString("preferencesData", result);
	                
	                 	// Update the fact that the preferences have been updated.
	                 	Time now = new Time();
	            		now.setToNow();
	                 	// Only a successful download persists a new time, and it records the
	                 	// completion time.
	                 	editor.putLong(PREFERENCES_UPDATED_PREF, now.toMillis(false));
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
        	preferencesLoading = false;
        }
    }
	
	public JSONObject getPreferencesData() {
		return this.preferencesData;
	}
	
	// Returns the preferences as a JSONArray
	public JSONArray getPreferencesJSONArray() {
		JSONArray ary;
		try {
			JSONObject p = this.preferencesData.getJSONObject("preferences");
			// The values of "preferences" are returned in the order given by names().
			ary = p.toJSONArray(p.names());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return ary;
	}
		
	// Return a specific entry as a JSONObject
	public JSONObject getJSONObject(String name) {
		JSONObject result;
		try {
			// Returns null when the key is absent or does not hold an object.
			result = this.preferencesData.getJSONObject(name);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}
	
	/**
	 * True only from onPreExecute until onPostExecute.
	 */
	public boolean isLoadingPreferences() {
		return this.preferencesLoading;
	}
}
