/*
 * Lets the player edit contact details, address and opt-ins through preferences backed by the
 * BoydAccountPrefsFile shared preferences file. onCreate copies the player's info into that file,
 * then starts listening for changes and loads the layout. Each change refreshes the summaries,
 * sets the result and calls prepareForUpdate on the player. onDestroy calls updatePlayerAccount,
 * stops listening, and then registers with C2DM or unregisters from it, depending on the
 * notifications opt-in and the push_id_on_server flag.
 */
package com.calnelix.android.boydDroid;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.telephony.PhoneNumberUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Edits contact details and notification opt-ins. Any change sets result PREFS_UPDATE so
 * PlayerAccount reloads on return.
 */
public class PlayerAccountEdit extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	static final int PROGRESS_DIALOG = 0;
	private static final String TAG = "PlayerPreferences";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    BoydDroidApplication app = (BoydDroidApplication)getApplication();
	    // Create an object with account information
	    JSONObject info = app.getPlayer().getInfo();
	    
	    getPreferenceManager().setSharedPreferencesName("BoydAccountPrefsFile");
	    SharedPreferences settings = getPreferenceManager().getSharedPreferences();
	    SharedPreferences.Editor editor = settings.edit();
	    
		editor.putString("email", info.optString("email",""));
		// Opt-ins are stored as booleans. Only a status of exactly "Y" gives true, and a missing
		// status defaults to "N", so it gives false.
		editor.putBoolean("email_opt_in", info.optString("email_status","N").equals("Y"));
		// The info field mobile_text is stored under the key mobile_phone, and phone_number under
		// phone. updateSummaries formats both as phone numbers.
		editor.putString("mobile_phone", info.optString("mobile_text", ""));
		editor.putBoolean("mobile_phone_opt_in", info.optString("mobile_text_status", "N").equals("Y"));
		editor.putString("phone", info.optString("phone_number",""));
		
		editor.putString("address_1", info.optString("address_1",""));
		editor.putString("address_2", info.optString("address_2",""));
		editor.putString("city", info.optString("city",""));
		editor.putString("state", info.optString("state",""));
		editor.putString("zip", info.optString("zip",""));
	    
		// The values are committed before the listener is registered, so seeding the file does not
		// fire onSharedPreferenceChanged or set a result.
		editor.commit();
	    
	    settings.registerOnSharedPreferenceChangeListener(this);
	    
	    // The layout is loaded after the values are written, so the preferences show the player's
	    // current data.
	    addPreferencesFromResource(R.xml.player_account_edit);
	    updateSummaries();
	}
	
	public void updateSummaries() {
		SharedPreferences settings = getPreferenceManager().getSharedPreferences();
		
		//Loop through all the settings and update their summary fields 
		Map<String,?> keys = settings.getAll();
		for(Map.Entry<String,?> entry : keys.entrySet()){
			Preference pref = findPreference(entry.getKey());
			// Skip anything that's not a text based setting
			if(pref != null && !(pref instanceof CheckBoxPreference) && !(pref instanceof RingtonePreference)) {
				pref.setSummary(settings.getString(entry.getKey(),""));
			}
		}
		
		// The two phone summaries set in the loop are then overwritten with PhoneNumberUtils
		// formatting of the same stored strings.
		Preference mobile_phone = findPreference("mobile_phone");
		if(mobile_phone != null) {
			mobile_phone.setSummary(PhoneNumberUtils.formatNumber(settings.getString("mobile_phone", "")));
		}
		
		Preference phone = findPreference("phone");
		if(phone != null) {
			phone.setSummary(PhoneNumberUtils.formatNumber(settings.getString("phone", "")));
		}
		
		// The summary is built from five keys. With address_2 empty it is address_1, a newline,
		// city, a comma and space, state, a space, and zip. A non-empty address_2 adds its own
		// line after address_1.
		Preference address = findPreference("address_preference");
		if(address != null) {
			StringBuilder summary = new StringBuilder();
			summary.append(settings.getString("address_1",""));
			summary.append("\n");
			if(!settings.getString("address_2","").equals("")) {
				summary.append(settings.getString("address_2",""));
				summary.append("\n");
			}
			summary.append(settings.getString("city",""));
			summary.append(", ");
			summary.append(settings.getString("state",""));
			summary.append(" ");
			summary.append(settings.getString("zip",""));
			address.setSummary(summary.toString());
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummaries();		
		// Set the flag to update on close
		setResult(PlayerAccount.PREFS_UPDATE);
		BoydDroidApplication app = (BoydDroidApplication) getApplication();
		app.getPlayer().prepareForUpdate();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    BoydDroidApplication app = (BoydDroidApplication)getApplication();
	    // This runs on every close, whether or not any preference changed.
	    app.getPlayer().updatePlayerAccount();
	    SharedPreferences settings = getPreferenceManager().getSharedPreferences();
	    settings.unregisterOnSharedPreferenceChangeListener(this);
	    
	    // Registration happens when notifications are opted in (true when the key is unset) and
	    // push_id_on_server is missing or false.
	    if(settings.getBoolean("notifications_opt_in", true) && !(settings.contains("push_id_on_server") && settings.getBoolean("push_id_on_server", false))) {
			// Register for C2DM
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			// sets the app name in the intent
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", "push-sender@mail.example");
			startService(registrationIntent);
		}
		else if (!settings.getBoolean("notifications_opt_in", true) && settings.getBoolean("push_id_on_server", true)) {
			// Notifications opted out but the push id may still be on the server, clear it and unregister
			((BoydDroidApplication) getApplication()).getPlayer().updatePushID(null);
			// This branch is reached when notifications are opted out and push_id_on_server is
			// true or unset. When notifications are opted in and the id is already on the server,
			// neither branch runs.
			Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			startService(unregIntent);
		}
	}
}
