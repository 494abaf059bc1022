/*
 * Shows the player's address settings from the BoydAccountPrefsFile shared preferences file, with
 * each text preference's summary showing its stored value. onCreate binds that file, registers
 * itself as the change listener, and then loads the layout. Every change refreshes all summaries
 * and marks an address update on the player. onDestroy unregisters the listener.
 */
package com.calnelix.android.boydDroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.Map;

public class PlayerAccountAddress extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	static final int PROGRESS_DIALOG = 0;
	private static final String TAG = "PlayerPreferences";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // This must run before getSharedPreferences and addPreferencesFromResource, so that both
	    // use this named file rather than the default one.
	    getPreferenceManager().setSharedPreferencesName("BoydAccountPrefsFile");
	    SharedPreferences settings = getPreferenceManager().getSharedPreferences();
	    settings.registerOnSharedPreferenceChangeListener(this);
	    
	    addPreferencesFromResource(R.xml.player_account_address);
	    updateSummaries();
	}
	
	public void updateSummaries() {
		SharedPreferences settings = getPreferenceManager().getSharedPreferences();
		
		//Loop through all the settings and update their summary fields 
		Map<String,?> keys = settings.getAll();
		for(Map.Entry<String,?> entry : keys.entrySet()){
			Preference pref = findPreference(entry.getKey());
			// Skip anything that's not a text based setting
			if(pref != null && !(pref instanceof CheckBoxPreference)) {
				pref.setSummary(settings.getString(entry.getKey(),""));
			}
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummaries();
		BoydDroidApplication app = (BoydDroidApplication) getApplication();
		app.getPlayer().markAddressUpdate();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();

	    // Stop listening for preference changes
	    SharedPreferences settings = getPreferenceManager().getSharedPreferences();
	    settings.unregisterOnSharedPreferenceChangeListener(this);
	}
}
