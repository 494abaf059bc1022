/*
 * Keeps one property's JSON data and fetches it, along with benefits for the player's tier, slot
 * search data, slot games and slot locations, from a web service on AsyncTask background threads.
 * Each data set has a result field and a loading flag. Callers start a load through a load or
 * isLoading method, poll the isLoading method until it reports done, and then read the matching
 * getter. The main property data is first read through the inherited getStoredJSONObject under the
 * key "propertyData". Its download time is kept in the BoydPrefsFile preferences, so the 30-minute
 * refresh interval carries over to a new instance. getNav, getToday and getDetailItem all walk
 * sections of that data.
 */
package com.calnelix.android.boydDroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;

import com.calnelix.android.boydDroid.BoydDroidApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoydProperty extends BoydDroidAPI {
	private static final String TAG = "BoydProperty";
	public static final String PROPERTY_UPDATED_PREF = "propertyUpdated";
	
	/**
	 * Main property JSON, null until it is read from storage or downloaded; hasNav, getNav and
	 * getStaticBase return false or null while it is null.
	 */
	private JSONObject propertyData = null;
	private String propCode = null;
	private JSONObject propertyBenefits = null;
	/**
	 * Three states: null means no download has started and the next isLoadingBenefits call starts
	 * one, true means the task is running, false means it finished. clearBenefits puts it back to
	 * null.
	 */
	private Boolean benefitsLoading = null;
	private Boolean propertyLoading = false;
	private JSONObject propertySlotSearch;
	/**
	 * Same three-state rule as benefitsLoading, driven by isLoadingSlotSearch and clearSlotSearch.
	 */
	private Boolean slotSearchLoading = null;
	/**
	 * Milliseconds of the last property download start. It is seeded from preferences, so with no
	 * saved value it is 0 and the first loadPropertyData call always downloads.
	 */
	private long propertyDataUpdated = 0;
	private JSONObject propertySlotGames;
	private Boolean slotGamesLoading = false;
	/**
	 * Query values for the slot requests, stored with spaces turned into '+'. loadSlotLocations
	 * compares them with new arguments to skip a repeat request.
	 */
	private String slotDenom;
	private String slotType;
	private JSONArray propertySlotLocations;
	private Boolean slotLocationsLoading = false;
	private String slotGame;
	
	// 30 minutes in milliseconds
	private static final int TIME_BETWEEN_UPDATES  = 1000 * 60 * 30;
	
	/**
	 * The download tasks cast this to BoydDroidApplication to get the property code and player.
	 */
	private Context app;
	
	public BoydProperty(Context app) {
		super();
		
		this.app = app;
		
		// Same preferences file and key that DownloadJSONTask writes after each download.
		SharedPreferences settings = this.app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
		propertyDataUpdated = settings.getLong(PROPERTY_UPDATED_PREF, 0);
			
	}
	
	/**
	 * Downloads when there is no data and none is loading, when forced, or when the interval has
	 * passed. Example: after a download at 10:00, an unforced call at 10:29 with data present does
	 * nothing, while one at 10:31 starts a download.
	 */
	public void loadPropertyData(boolean force) {
		if (propertyData == null) {
			propertyData = getStoredJSONObject("propertyData", null, app);
		}
		
		Time now = new Time();
		now.setToNow();
		
		// Reload when forced, when there is no data yet, or when the update interval has expired.
		if ((!this.propertyLoading && propertyData == null) || force || now.toMillis(false) > (this.propertyDataUpdated + TIME_BETWEEN_UPDATES)) {
			// Stamped before the task starts, so calls made during the download see a fresh time
			// and don't start a second one unless forced.
			this.propertyDataUpdated = now.toMillis(false);
			this.propertyLoading = true;
			new DownloadJSONTask().execute("ok");
		}
	}
	
	/**
	 * The code is read later by DownloadJSONTask's request. Loading is unforced, so it only
	 * fetches when data is missing or stale.
	 */
	public void setPropertyCode(String propCode) {
		this.propCode = propCode;
		this.loadPropertyData(false);
	}
	
	/**
	 * Parses the stream as the new property data. On an IOException or JSONException the trace is
	 * printed, propertyData keeps its old value and false is returned.
	 */
	private boolean loadJSON(InputStream is) {
		boolean loaded;
		
		try {
			byte[] buffer = new byte[is.available()];  
			while (is.read(buffer) != -1);  
			String jsontext = new String(buffer);
			propertyData = new JSONObject(jsontext);
			loaded = true;
		} catch (IOException ie) {
			ie.printStackTrace();
			loaded = false;
		} catch (JSONException je) {
			je.printStackTrace();
			loaded = false;
		}
		
		return loaded;
	}
	
	/**
	 * A missing section makes getJSONObject throw, and that case returns false, the same as a
	 * section without "subNav".
	 */
	public boolean hasNav(String section) {
		boolean result;
		
		if (propertyData == null) {
			result = false;
		} else {
			try {
				result = propertyData.getJSONObject(section).has("subNav");
			} catch (JSONException je) {
				je.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	public JSONArray getNav(String section) {
		JSONArray result;
		
		if (propertyData == null) {
			result = null;
		} else {
			try {
				result = propertyData.getJSONObject(section).has("subNav") ? propertyData.getJSONObject(section).getJSONArray("subNav") : null;
			} catch (JSONException je) {
				je.printStackTrace();
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Collects the subNav entries whose id appears in the top-level "today" array. The output
	 * follows section order, not the order of the ids. Example: with today [7, 3], id 3 in hotel
	 * and id 7 in dining, the dining entry comes first. A missing key anywhere returns null rather
	 * than a partial array.
	 */
	public JSONArray getToday() {
		try {
		JSONArray tid = propertyData.getJSONArray("today");
		List<Integer> tids = new ArrayList<Integer>();
		for (int i = 0; i < tid.length(); i++) {
			tids.add(tid.getInt(i));
		}
		
		JSONArray out = new JSONArray();
		// Same section list as getDetailItem; both must change together for lookups to match.
		String[] sections = {"headliner","lounge", "wn_dining", "wn_hotel", "wn_gaming", "wn_entertain", "gaming", "dining", "bars", "things", "hotel"};
		for (int i = 0; i < sections.length; i++) {
			if (propertyData.getJSONObject(sections[i]).has("subNav")) {
				JSONArray subNav = propertyData.getJSONObject(sections[i]).getJSONArray("subNav");
				if (subNav != null && subNav.length() > 0) {
					for (int j = 0; j < subNav.length(); j++) {
						if (tids.contains(subNav.getJSONObject(j).getInt("id"))) {
							out.put(subNav.getJSONObject(j));
						}
					}
				}
			}
		}
		return out;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getStaticBase() {
		String result;
		
		if (propertyData == null) {
			result = null;
		} else {
			try {
				result = propertyData.getString("staticBase");
			} catch (JSONException je) {
				je.printStackTrace();
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Tests only whether propertyData is null, so a background refresh over existing data reads as
	 * not loading.
	 */
	public Boolean isLoadingData() {
		Boolean result;
		
		if (propertyData == null) {
			result = true;
		} else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * The first call starts the download. The result stays true until the task has stored
	 * propertyBenefits.
	 */
	public boolean isLoadingBenefits() {
		if (benefitsLoading == null) {
			benefitsLoading = true;
			new DownloadBenefitsTask().execute();
		}
		return propertyBenefits == null;
	}
	
	public JSONObject getPropertyBenefits() {
		return propertyBenefits;
	}
	
	public void clearBenefits() {
		this.propertyBenefits = null;
		this.benefitsLoading = null;
	}
	
	/**
	 * Returns the first subNav entry with this id in section order. A JSONException from a missing
	 * section or id ends the search with null.
	 */
	public JSONObject getDetailItem(int objectId) {
		String[] sections = {"headliner","lounge", "wn_dining", "wn_hotel", "wn_gaming", "wn_entertain", "gaming", "dining", "bars", "things", "hotel"};
		try {

			for (int i = 0; i < sections.length; i++) {
				if (propertyData.getJSONObject(sections[i]).has("subNav")) {
					JSONArray subNav = propertyData.getJSONObject(sections[i]).getJSONArray("subNav");

					if (subNav != null && subNav.length() > 0) {
						for (int j = 0; j < subNav.length(); j++) {
							if (subNav.getJSONObject(j).getInt("id") == objectId) {
								return subNav.getJSONObject(j);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same start-once pattern as isLoadingBenefits.
	 */
	public boolean isLoadingSlotSearch() {
		if (slotSearchLoading == null) {
			slotSearchLoading = true;
			new DownloadSlotSearchTask().execute();
		}
		return propertySlotSearch == null;
	}
	
	public JSONObject getSlotSearch() {
		return propertySlotSearch;
	}
	
	public void clearSlotSearch() {
		this.propertySlotSearch = null;
		this.slotSearchLoading = null;
	}
	
	/**
	 * Always starts a new request, with no comparison to earlier arguments. "Video Poker" is sent
	 * as "Video+Poker".
	 */
	public void loadSlotGames(String denom, String type) {
		slotDenom = denom;
		slotType = type.replace(" ", "+");
		slotGamesLoading = true;
		new DownloadSlotGamesTask().execute();
	}
	
	public boolean isLoadingSlotGames() {
		return slotGamesLoading;
	}
	
	public JSONObject getSlotGames() {
		return propertySlotGames;
	}
	
	/**
	 * The null check comes first, so the stored values are only compared once a previous list
	 * exists. Returns true when it starts a download. Clearing the old list first makes
	 * getSlotLocations return null until the new result arrives.
	 */
	public Boolean loadSlotLocations(String denom, String type, String game) {
		
		if (propertySlotLocations == null || !slotDenom.equals(denom) || !slotType.equals(type.replace(" ", "+")) || !slotGame.equals(game.replace(" ", "+"))) {
			slotDenom = denom;
			slotType = type.replace(" ", "+");
			slotGame = game.replace(" ", "+");
			slotLocationsLoading = true;
			propertySlotLocations = null;
			new DownloadSlotLocationsTask().execute();
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isLoadingSlotLocations() {
		return slotLocationsLoading;
	}
	
	public JSONArray getSlotLocations() {
		return propertySlotLocations;
	}
	
	/**
	 * Builds its request from the stored slot fields. A response that isn't a JSON array is logged
	 * and leaves the list null. The flag is cleared on the UI thread either way.
	 */
	private class DownloadSlotLocationsTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... urls) {
			slotLocationsLoading = true;
			
			String result = getHttp("https://www.casino-app.example/app/slot_search.php?action=locationsData&propCode=" + ((BoydDroidApplication)app).getPropertyCode() + "&denom=" + slotDenom + "&type=" + slotType + "&title=" + slotGame);
	    	try {
	    		propertySlotLocations = new JSONArray(result);
	        } catch (JSONException e) {
	            Log.e(TAG, "There was a Json parsing based error", e);
	        }
			
			return true;
		}
		
	     protected void onPostExecute(Boolean b) {         
	         // set the flag false
	    	 slotLocationsLoading = false;
	     }
	}
	
	
	/**
	 * Stores getHttpJson's result directly; the flag is cleared in onPostExecute once the request
	 * returns.
	 */
	private class DownloadSlotGamesTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... urls) {
			slotGamesLoading = true;
			
			propertySlotGames = getHttpJson("https://www.casino-app.example/app/slot_search.php?action=gamesData&propCode=" + ((BoydDroidApplication)app).getPropertyCode() + "&denom=" + slotDenom + "&type=" + slotType);
			
			return true;
		}
		
	     protected void onPostExecute(Boolean b) {         
	         // set the flag false
	    	 slotGamesLoading = false;
	     }
	}
	

	private class DownloadSlotSearchTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... urls) {
			slotSearchLoading = true;
			
			propertySlotSearch = getHttpJson("https://www.casino-app.example/app/slot_search.php?action=slotData&propCode=" + ((BoydDroidApplication)app).getPropertyCode());
			
			return true;
		}
		
	     protected void onPostExecute(Boolean b) {         
	         // set the flag false
	    	 slotSearchLoading = false;
	     }
	}
	
	/**
	 * The request includes the player's tier, so a new tier only gets fresh data after
	 * clearBenefits resets the flag.
	 */
	private class DownloadBenefitsTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... urls) {
			benefitsLoading= true;
			
			propertyBenefits = getHttpJson("https://www.casino-app.example/app/data.php?action=propertyBenefits&propCode=" + ((BoydDroidApplication)app).getPropertyCode() + "&tier=" + ((BoydDroidApplication)app).getPlayer().getTier());
	         
			return true;
		}
		
	     protected void onPostExecute(Boolean b) {         
	         // set the flag false
	    	 benefitsLoading = false;
	     }
	}
	
	/**
	 * Passes the "propertyData" key and context to getHttpJson, the same key loadPropertyData
	 * reads back. The ignored "ok" argument comes from execute. The finish time goes to
	 * preferences for later instances, and propertyLoading is cleared here on the background
	 * thread, not in onPostExecute.
	 */
	private class DownloadJSONTask extends AsyncTask<String, Void, String> {
	     
	     @Override
	     protected String doInBackground(String... urls) {
	         propertyData = getHttpJson("https://www.casino-app.example/app/data.php?action=propertyData&propCode=" + propCode, "propertyData", app);
	          
	         Time now = new Time();
		     now.setToNow();
	         
	         // Remember when the property data was last downloaded.
			 SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
		     SharedPreferences.Editor editor = settings.edit();
			 editor.putLong(PROPERTY_UPDATED_PREF, now.toMillis(false));
			 editor.commit();
			 
	         // set the flag false
	         propertyLoading = false; 
	         return "OK";
	     }
	      
	     protected void onPostExecute(String response) {         
	    	 
	     }
	}
}
