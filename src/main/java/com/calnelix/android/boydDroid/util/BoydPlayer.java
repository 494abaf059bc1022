package com.calnelix.android.boydDroid.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.calnelix.android.boydDroid.BoydDroidApplication;
import com.calnelix.android.boydDroid.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This packages access to the player web api, storing the information about the player
 * so we know what they are allowed to do.
 * 
 * On creation, load any local player data, and if there is a cookie stored,
 * load the player's offers.
 * Also loads host info, messages, preferences and account updates.
 *
 */
public class BoydPlayer extends BoydDroidAPI {
	/**
	 * These return codes share values with INVALID/VALID and LOGIN/LOGGED_IN (0 and 1).
	 * createAccount returns login's result as its own.
	 */
	private static final int ACCOUNT_UPDATED = 1;
	private static final int INVALID_ACCOUNT = 0;
	private static final String TAG = "BoydPlayer";
	public static final String HAS_HOST_PREF = "HasHost";
	public static final int INVALID = 0;
	public static final int VALID = 1;
	public static final int LOGIN = 0;
	public static final int LOGGED_IN = 1;
	public static final int LOGGED_IN_NEW_ACCOUNT = 2;
	
	@SuppressWarnings("unused")
	private static final int NO_COOKIE = 0;
	private static final int LOGGED_OUT = 0;
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes. Offers, messages and account data share
	 * this interval.
	 */
	private static final int TIME_BETWEEN_UPDATES = 1000 * 60 * 30;  // length of time between updates
	public static final String PLAYER_OFFERS_UPDATED_PREF = "playerOffersUpdated";
	
	private JSONObject playerData = null;
	private String playerCookie = null;
	private JSONObject playerOffers = null;
	private JSONObject playerPreferences = null;
	private Boolean preferencesChanged = false;
	private boolean hostLoading = false;
	private JSONObject hosts = null;
	private JSONObject hostMessages = null;
	private boolean offersLoading = false;
	private boolean messagesLoading = false;
	public String messages = null;
	private long offersUpdated = 0;
	private long messagesUpdated = 0;
	private Context app = null;
	private boolean dataLoading = false;
	private long dataUpdated = 0;
	/**
	 * These names are used both as keys in BoydAccountPrefsFile and as keys in the player info.
	 */
	public String[] updateFields = {"email", "address_1", "address_2", "city", "state", "zip" };
	public String[] updatePhones = {"mobile_phone", "phone" };
	public String[] updateCheckboxes = {"mobile_phone_opt_in", "email_opt_in", "notifications_opt_in" };

	
	private boolean didAddressUpdate = false;		
	private String errorMessage;
	private boolean accountSettingsChanges = false;
	private String playerRegistrationId;
	private JSONObject playerRegistrationInfo;
	
	public BoydPlayer(Context app) {
		super();
		this.app = app;
		// Offers are loaded only when a cookie was stored by an earlier login.
		SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
		playerCookie  = settings.getString("playerCookie", null);
		// The last offers download time is restored, so a restart within 30 minutes does not
		// download offers again unless forced.
		offersUpdated = settings.getLong(PLAYER_OFFERS_UPDATED_PREF, 0);
		if (playerCookie != null) {
			playerData = getStoredJSONObject("playerData",null,app);
			loadOffers(false);
		}
	}
	
	/**
	 * if player data has been loaded, we must be logged in.
	 * @return
	 */
	public Boolean isLoggedIn() {
		// The login state rests on playerData alone. The constructor loads it only when a cookie
		// is stored, and logout clears both.
		if (playerData != null) return true;
		return false;
	}
	
	public JSONObject getInfo() {
		if (playerData != null) {
			try {
				return playerData.getJSONObject("info");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public int login(String username, String password) {
		TelephonyManager tm = (TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE);
		// this call should be made on a separate thread.   Probably a download task.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("login", "true"));
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("deviceId",tm.getDeviceId()));
		nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));
		nameValuePairs.add(new BasicNameValuePair("version","2"));
		try {
			errorMessage = null;
			UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
			String result = postHttp("https://www.player-rewards.example/app/login.php",et);
			try {
				JSONObject json = new JSONObject(result);
				// optBoolean is true only for boolean true or the string "true". Any other value
				// falls to the else branch.
				if (json.optBoolean("success")) { // we have valid login stuff
					playerData = json;
					playerCookie = playerData.getString("cookie");
					SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("playerData", result);
					editor.putString("playerCookie",playerCookie);
					editor.commit();
					// The home property from the reply is applied only when no property has been
					// chosen yet. This assumes app is the BoydDroidApplication.
					if (((BoydDroidApplication) app).getPropertyCode() == null) {
						((BoydDroidApplication) app).setProperty(getInfo().getString("home_property"));
					}
					// Forced, so a new login never shows offers left over from an earlier session.
					loadOffers(true);
					return LOGGED_IN;
				} else {
					// Only a reply whose "success" is the string "error" sets a message. Other
					// failures leave errorMessage null, since it was reset above.
					if (json.optString("success").equals("error")) {
						errorMessage = json.optString("message","Invalid Account");
					}
				}
			} catch (JSONException e) {
				Log.e(TAG,"There was a Json parsing based error",e);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return INVALID_ACCOUNT;
	}

	/**
	 * Update Player Data
	 */
	public boolean updateAccount(boolean forceUpdate) {
		if (playerData == null) return false;
		Time now = new Time();
		now.setToNow();
		if ((!dataLoading &&  playerData == null) 
				|| forceUpdate 
				|| now.toMillis(false) > dataUpdated + TIME_BETWEEN_UPDATES) {
			dataLoading = true;
			// The timestamp is set before the download runs, so failures are also throttled for
			// TIME_BETWEEN_UPDATES.
			dataUpdated = now.toMillis(false);
			new DownloadAccountTask().execute();
		}
		return true;
	}
	
	public boolean isLoadingAccount() {
		if (isLoggedIn() == false) return false;
		return dataLoading;
	}
	
	public int logout() {
		// The task receives the cookie as an argument before the next lines clear the field, so
		// the server still gets the session being ended even though local state is wiped right
		// away.
		new LogoutTask().execute(playerCookie);
		playerData = null;
		playerCookie = null;
		playerOffers  = null;
		playerPreferences = null;
		hosts = null;
		hostMessages = null;
		messages = null;
		messagesUpdated  = 0;
		messagesLoading = false;
		offersUpdated = 0;
		SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
    	editor.remove("playerData");
    	editor.remove("playerCookie");
    	if (settings.contains(HAS_HOST_PREF)) editor.remove(HAS_HOST_PREF);
    	if (settings.contains("playerOffers")) editor.remove("playerOffers");
    	if (settings.contains(PLAYER_OFFERS_UPDATED_PREF)) editor.remove(PLAYER_OFFERS_UPDATED_PREF);
		editor.commit();
		
		// clean up preferences file
		settings = app.getSharedPreferences("BoydAccountPrefsFile", Context.MODE_PRIVATE);
		editor = settings.edit();
		// remember these values
		Boolean notificationsOptIn = settings.getBoolean("notifications_opt_in", false); // default to off
		Boolean notificationsVibrate = settings.getBoolean("notifications_vibrate", false); // default to off
		String notificationsRingtone = settings.getString("notifications_ringtone",""); // default to none
		editor.clear();
		editor.putBoolean("notifications_opt_in", notificationsOptIn);
		editor.putBoolean("notifications_vibrate", notificationsVibrate);
		editor.putString("notifications_ringtone", notificationsRingtone);
		editor.commit();
		
		return LOGIN;
	}

	/**
	 * return the name of the players tier
	 * @return  the name
	 */
	public String getTierName() {
		String[] tiers = app.getResources().getStringArray(R.array.tier_levels);
		int tier = getTier();
		// getTier returns 0 on a JSON error, so the first tier name is the fallback. A level at or
		// beyond the array length throws.
		return tiers[tier];
	}
	/**
	 * return the numeric value of the players tier, 0 on error
	 * @return tier
	 */
	public int getTier() {
		try {
			return getInfo().getInt("card_level_seq");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * kick off the async task to load the offers
	 * the offers task is not run if an update is in progress
	 * the offers are updated when forced, when missing or when stale
	 * @return
	 */
	public boolean loadOffers(boolean forceUpdate) {
		if (!isLoggedIn()) return false;
		if (playerOffers == null) {
			playerOffers = getStoredJSONObject("playerOffers",null,app);
		}
		Time now = new Time();
		now.setToNow();
		if ((!offersLoading &&  playerOffers == null) 
			|| forceUpdate 
			|| (!offersLoading &&  now.toMillis(false) > offersUpdated + TIME_BETWEEN_UPDATES)) {
			offersLoading = true;
			// The timestamp is taken when the download starts, so a failed download still waits
			// out the full interval unless forced. forceUpdate skips the offersLoading check, so a
			// forced call can start a download while another is running.
			offersUpdated = now.toMillis(false);
			new DownloadOffersTask().execute();
		}
		return true;
	}
	
	/**
	 * return offers for the current property and the type specified.
	 * @param offerType
	 * @return
	 */
	public JSONArray getOffers (int offerType) {
		if (playerOffers == null|| playerOffers.length() == 0) return null;
		// Any offerType other than DINING, HOTEL or GAMING leaves the list empty, so nothing matches
		// and null is returned.
		try {
			List<String> ls = new ArrayList<String>();
			switch (offerType) {
			case BoydDroidApplication.DINING: ls.add("r");
					 ls.add("f");
					 break;
			case BoydDroidApplication.HOTEL: ls.add("h"); 
					 break;
			case BoydDroidApplication.GAMING: ls.add("c"); 
					 ls.add("e");
					 ls.add("t"); 
					 ls.add("m");
					 ls.add("x");
					 break;
			default:
			}
			// Offer property keys are matched against the upper-case form of the current property
			// code.
			String propCode = ((BoydDroidApplication) app).getPropertyCode().toUpperCase();

			// names() is non-null here only because the length check above returned early for an
			// empty object.
			JSONArray offers = playerOffers.toJSONArray(playerOffers.names());
			JSONArray out = new JSONArray();
			for (int i = 0; i < offers.length(); i++) {
				if (ls.contains(offers.getJSONObject(i).getString("type"))) {
					// An offer belongs to the current property only when its "properties" object
					// maps the upper-case property code to the same code. A missing key gives ""
					// from optString and never matches.
					if (offers.getJSONObject(i).getJSONObject("properties").optString(propCode).equals(propCode)) {
						out.put(offers.getJSONObject(i));
					}
				}
			}
			// An empty result is returned as null, not as an empty array.
			if (out.length() == 0) return null;
			return out;
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * return offers available today.   Note that this will return ALL
	 * offers types for the property.
	 * @return
	 */
	public JSONArray getOffersForToday() {
		if (playerOffers == null|| playerOffers.length() == 0) return null;
		Calendar cal = Calendar.getInstance();
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		
		try {
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so validDays must hold seven
			// booleans, Sunday first. For example, Wednesday is 4 and reads index 3.
			int dayOfWeek = dow -1;
			String propCode = ((BoydDroidApplication) app).getPropertyCode().toUpperCase();
			JSONArray offers = playerOffers.toJSONArray(playerOffers.names());
			JSONArray out = new JSONArray();
			for (int i = 0; i < offers.length(); i++) {
				if (offers.getJSONObject(i).getJSONObject("properties").optString(propCode).equals(propCode)) {
					if (offers.getJSONObject(i).getJSONArray("validDays").getBoolean(dayOfWeek)) out.put(offers.getJSONObject(i));
				}
			}
			if (out.length() == 0) return null;
			return out;
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return null;
		
	}
	/**
	 * return true while a logged in player has no offers loaded yet.
	 * @return
	 */
	public boolean isLoadingOffers() {
		if (isLoggedIn() == false) return false;
		// This reports loading only while no offers object exists at all, whether it came from
		// memory, from storage or from a download.
		return playerOffers == null;
	}
	
	/**
	 * return the cookie identifier associated with this player session.
	 * @return
	 */
	public String getCookie() {
		return playerCookie;
	}

	
	
	public Integer checkForgot(String lookup, String dob, String lastName) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("forgot", "true"));
		nameValuePairs.add(new BasicNameValuePair("lookup", lookup));
		nameValuePairs.add(new BasicNameValuePair("dob", dob));
		nameValuePairs.add(new BasicNameValuePair("last_name", lastName));
		try {
			UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
			String result = postHttp("https://www.player-rewards.example/app/register.php",et);
			try {
				JSONObject json = new JSONObject(result);
				if (json.optBoolean("success")) { // 	we have a valid account
					return VALID;
				}
			} catch (JSONException e) {
				Log.e(TAG,"There was a Json parsing based error",e);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return INVALID;
		
	}
	
	public Integer updatePassword(String lookup, String dob, String lastName, String password) {


		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("forgot", "true"));
		nameValuePairs.add(new BasicNameValuePair("lookup", lookup));
		nameValuePairs.add(new BasicNameValuePair("dob", dob));
		nameValuePairs.add(new BasicNameValuePair("last_name", lastName));
		// Same endpoint and fields as checkForgot. Only the added new_password distinguishes a
		// reset from a check.
		nameValuePairs.add(new BasicNameValuePair("new_password", password));
		try {
			UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
			String result = postHttp("https://www.player-rewards.example/app/register.php",et);
			try {
				JSONObject json = new JSONObject(result);
				if (json.optBoolean("success")) { // 	password was updated
					return VALID;
				}
			} catch (JSONException e) {
				Log.e(TAG,"There was a Json parsing based error",e);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return INVALID;
		
	}

	public Integer checkAccount (String account_number, String dob, String lastName) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("account_number", account_number));
		nameValuePairs.add(new BasicNameValuePair("dob", dob));
		nameValuePairs.add(new BasicNameValuePair("last_name", lastName));
		try {
			UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
			String result = postHttp("https://www.player-rewards.example/app/register.php",et);
			try {
				JSONObject json = new JSONObject(result);
				if (json.optBoolean("success")) { // 	we have a valid account
					// These values are kept for createAccount, which reads them and so needs this
					// call to have succeeded first.
					playerRegistrationInfo = json.getJSONObject("info");
					playerRegistrationId = json.getString("registrationId");
					return VALID;
				}
			} catch (JSONException e) {
				Log.e(TAG,"There was a Json parsing based error",e);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return INVALID;
	}
	
	/**
	 * Get the registration info that was returned when checking for 
	 * account information during the process of creating an account.
	 * @return
	 */
	public JSONObject getRegistrationInfo() {
		return playerRegistrationInfo;
	}
	
	/**
	 * Create a new account using the registration id and data from
	 * an account registration call on another thread.   On success
	 * the new account is logged in.
	 * 
	 * NOTE:  Assumes that registration has already been posted!
	 * 
	 * 
	 * @param email
	 * @param mobilePhoneNumber
	 * @param username
	 * @param password
	 * @param passwordVerify
	 * @param emailOptIn
	 * @param mobileOptIn
	 * @return
	 */
	public Integer createAccount(String email, String mobilePhoneNumber,
								String username,
								String password,
								String passwordVerify,
								boolean emailOptIn,
								boolean mobileOptIn) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
	
		try {
			nameValuePairs.add(new BasicNameValuePair("register", "true"));
			nameValuePairs.add(new BasicNameValuePair("registration_id", playerRegistrationId));
			nameValuePairs.add(new BasicNameValuePair("account_number", playerRegistrationInfo.getString("accountNumber")));
			nameValuePairs.add(new BasicNameValuePair("dob", playerRegistrationInfo.getString("dob")));
			nameValuePairs.add(new BasicNameValuePair("last_name", playerRegistrationInfo.getString("lastName")));
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("password2", passwordVerify));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("email_opt_in", emailOptIn ? "Y" : "N"));
			nameValuePairs.add(new BasicNameValuePair("mobile_phone", mobilePhoneNumber));
			nameValuePairs.add(new BasicNameValuePair("mobile_phone_opt_in", mobileOptIn ? "Y" : "N"));
			nameValuePairs.add(new BasicNameValuePair("version", "2"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
		
		try {
			UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
			String result = postHttp("https://www.player-rewards.example/app/register.php",et);
			try {
				JSONObject json = new JSONObject(result);

				if (json.optBoolean("success")) { // 	account was created
					String loginValue = username;
					// When the username equals this literal, the login uses the username returned
					// by the server instead.
					if (username.equals("IWANNAGOTOBED")) loginValue = json.getString("username");
					// The new account is logged in with the same password, so the result is
					// LOGGED_IN (1) or INVALID_ACCOUNT (0).
					return login(loginValue,password);
				} else {
						// getString throws when "message" is absent. The exception is only logged,
						// and errorMessage keeps its previous value.
						errorMessage = json.getString("message");
				}
				
			} catch (JSONException e) {
				Log.e(TAG,"There was a Json parsing based error",e);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return INVALID;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean hasHost() {
		SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
		return settings.getBoolean(HAS_HOST_PREF,false);
	}
	
	/**
	 * check to see if the hostInfo is required, and load it if it is needed.
	 * @param propCode
	 */
	public void loadHostInfo(String propCode) {
		if (hostLoading == true) return;    // already loading.
		// Host data is cached per property code. Once a property has an entry it is not downloaded
		// again until logout clears hosts.
		if (hosts == null  || ! hosts.has(propCode)) {
			hostLoading = true;
			new DownloadHostTask().execute(propCode);
		}
	}

	public boolean isLoadingHost() {
		return hostLoading;
	}
	
	public JSONObject getHost(String propCode) {
		if (hosts == null) return null;
		JSONObject host = null;
		try {
			// getJSONObject throws when the property has no entry, so null here means no host.
			host = hosts.getJSONObject(propCode);
		} catch (JSONException e) {
			// no host for this property
		}	
		return host;
	}
	
	public String getHostMessages(String propCode) {
		if (hostMessages == null ) return null;
		try {
			return hostMessages.getString(propCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * some error processing doesn't leave any hosts, so we use an error
	 * flag to not try any more to find a host.
	 * @return
	 */
	public String getHostError() {
		// Reads an "error" entry from the same hosts object that holds entries keyed by property
		// code.
		try {
			return hosts.getString("error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getMessages() {
		return messages;
	}
	public boolean hasMessages() {
		if (messages != null) return true;
		return false;
	}
	public void loadMessages(boolean forceUpdate) {
		Time now = new Time();
		now.setToNow();
		// Forced or not, a download is never started while one is running.
		if ( (forceUpdate || now.toMillis(false) > messagesUpdated + TIME_BETWEEN_UPDATES) 
			&& ! messagesLoading) {
			messagesUpdated = now.toMillis(false);
			messagesLoading = true;
			new DownloadMessagesTask().execute();
		}
		
	}

	public boolean isLoadingMessages() {
		return messagesLoading;
	}

	/**
	 * return the list of preferences for this user.  They are stored as a JSONObject of Key/Value pairs
	 * from the value in the key
	 * @return
	 */
	public JSONObject getPreferences() {
		if (playerPreferences == null) {  // build from the interests in the player data
			try {
				// The interests array becomes an object whose keys equal its values, for example
				// ["golf","spa"] gives {"golf":"golf","spa":"spa"}. addPreference and
				// removePreference keep that shape. An empty interests array makes toJSONObject
				// return null, so it starts as an empty object instead.
				playerPreferences = playerData.getJSONObject("info").getJSONArray("interests").toJSONObject(playerData.getJSONObject("info").getJSONArray("interests"));
				if (playerPreferences == null) playerPreferences = new JSONObject();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return playerPreferences;
	}
	
	/**
	 * add a preference.   store this data locally for later update
	 * @param pref   code for a preference value
	 */
	public void addPreference(String pref) {
		if (playerPreferences == null) {
			getPreferences();
		}
		// preferencesChanged is set only when the set actually changes, so updatePreferences sends
		// nothing for no-op calls.
		if (!playerPreferences.has(pref)) {
			try {
				playerPreferences.put(pref, pref);
				preferencesChanged = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * remove a preference from the list of items we use for this player
	 * @param pref code for removed value
	 */
	public void removePreference(String pref) {
		if (playerPreferences == null) {
			getPreferences();
		}
		if (playerPreferences.has(pref)) {
			playerPreferences.remove(pref);
			preferencesChanged = true;
		}
	}
	
	/**
	 * post changed preferences to the server
	 */
	public void updatePreferences() {
		// preferencesChanged is cleared in onPostExecute whatever the result, so a failed post is
		// not retried automatically.
		if (preferencesChanged) {
			new UpdatePreferencesTask().execute();
		}
	}
	/**
	 * note that account details are about to change
	 * we use this in case we have set data in the preferences
	 * by the settings activity (or any other activity that needs to 
	 * call this).
	 */
	public void prepareForUpdate() {
		accountSettingsChanges = true;				
	}
	/**
	 * post account setting changes to the server if prepareForUpdate was called
	 * since the last update.
	 */
	public void updatePlayerAccount() {
		if (accountSettingsChanges) {
			// The flag is cleared before the task runs. dataLoading is set here on the calling
			// thread so isLoadingAccount reports true at once.
			accountSettingsChanges = false;
			dataLoading  = true;
			new UpdateAccountTask().execute();
		}
	}
	
	/**
	 * mark that an address update was done.  this is a one-time-set
	 * flag when we check to see if the address has been set, we clear
	 * it and return the value.  See didAddressUpdate.
	 */
	public void markAddressUpdate() {
		didAddressUpdate = true;
	}
	
	/**
	 * did this player account get an update to the address, set by the markAddressUpdate
	 * 
	 * @return true if the address update flag is set.   clear the flag 
	 */
	public Boolean didAddressUpdate() {
		// Read-and-clear: a second call without a new markAddressUpdate returns false.
		boolean current = didAddressUpdate;
		didAddressUpdate = false;
		return current;
	}
	
	/**
	 * send the push id to the server, or clear it there ("0") when there is
	 * no push id or notifications are turned off.
	 * 
	 * @param pushID
	 */
	public void updatePushID(String pushID) {
		SharedPreferences settings = app.getSharedPreferences("BoydAccountPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// On first use the opt-in defaults to true and is saved. After that the stored choice
		// decides.
		if (! settings.contains("notifications_opt_in")) {
	    	editor.putBoolean("notifications_opt_in", true);
	    	editor.commit();
		}
		if (pushID != null && settings.getBoolean("notifications_opt_in", false)) {
			new UpdatePushIDTask().execute(pushID);
		}else {   // clear the push id
			// "0" tells the server to drop the push id for this device.
			new UpdatePushIDTask().execute("0");
		}
	}
	
	// Download Offer task
	// this can always be activated while the app is running, though we will throttle redundant
	// calls, and not call this unless we thing the offers may have changed.
	
	private class DownloadOffersTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... urls) {
			TelephonyManager tm =(TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("cookie", playerCookie));
			nameValuePairs.add(new BasicNameValuePair("deviceId",tm.getDeviceId()));
			nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));
			try {
				UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
				String result = postHttp("https://www.player-rewards.example/app/offers.php",et);
				try {
					JSONObject json = new JSONObject(result);
					// opt returns null when "offers" is absent. If it is present but not an
					// object, getJSONObject throws and the catch below applies. The save time is
					// written too, so the 30-minute throttle holds across restarts.
					if (json.opt("offers") != null) {
						playerOffers = json.getJSONObject("offers");
						SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("playerOffers", playerOffers.toString());
						Time now = new Time();
						now.setToNow();
						editor.putLong(PLAYER_OFFERS_UPDATED_PREF, now.toMillis(false));
						editor.commit();
						return true;
					} else {
						// A reply with no offers removes the stored copy but leaves the in-memory
						// playerOffers as it was.
						SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.remove("playerOffers");
						editor.commit();
					
						Log.e(TAG,"No offers");
						
					}
				} catch (JSONException e) {
					Log.e(TAG,"There was a Json parsing based error - DonloadOffersTask",e);
					// On a parse error playerOffers becomes an empty object rather than null.
					// isLoadingOffers then reports false, and getOffers and getOffersForToday
					// return null.
					playerOffers = new JSONObject();
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// This runs on the UI thread whatever the result, so a failed download never leaves
			// offersLoading stuck.
			offersLoading = false;
		}

	}
	

	
// Download host task
	private class DownloadHostTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... propCode) {
			hostLoading = true;
			TelephonyManager tm =(TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("host", propCode[0]));
			nameValuePairs.add(new BasicNameValuePair("cookie", playerCookie));
			nameValuePairs.add(new BasicNameValuePair("deviceId",tm.getDeviceId()));
			nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));
			try {
				UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
				String result = postHttp("https://www.player-rewards.example/app/login.php",et);
				try {
					JSONObject json = new JSONObject(result);
					if (json.optBoolean("success",false)) {
						// Only the first entry of the reply's "hosts" object is kept for the
						// property.
						JSONArray jsonhost = json.getJSONObject("hosts").toJSONArray(json.getJSONObject("hosts").names());
						if (hosts == null) hosts = new JSONObject();
						if (hostMessages == null) hostMessages = new JSONObject();
						hosts.put(propCode[0], jsonhost.getJSONObject(0));
						hostMessages.put(propCode[0],json.getString("messages"));
						SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(HAS_HOST_PREF, true);
						editor.commit();
					}
					// true is returned even when "success" is false. Nothing is cached then, so
					// the next loadHostInfo call tries again.
					return true;
				} catch (JSONException e) {
					Log.e(TAG,"There was a Json parsing based error",e);
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			hostLoading = false;
		}

	}
	
	private class DownloadMessagesTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... urls) {
			messagesLoading = true;
			TelephonyManager tm =(TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("messages", "true"));
			nameValuePairs.add(new BasicNameValuePair("cookie", playerCookie));
			nameValuePairs.add(new BasicNameValuePair("deviceId",tm.getDeviceId()));
			nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));
			try {
				UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
				String result = postHttp("https://www.player-rewards.example/app/login.php",et);
				try {
					JSONObject json = new JSONObject(result);
					// optString with a null fallback avoids an exception when "messages" is
					// absent, and any earlier messages are kept.
					if (json.optString("messages", null) != null) { //opt returns null instead of throwing exception
						messages = json.getString("messages");
					}
					return true;
				} catch (JSONException e) {
					Log.e(TAG,"There was a Json parsing based error - DownloadMessagesTask",e);
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			messagesLoading = false;
		}

	}
	
	
	/**
	 * tell the server that this player session has ended.
	 */
	private class LogoutTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... input) {
			String cookie = input[0];
			TelephonyManager tm =(TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("cookie", cookie));
			nameValuePairs.add(new BasicNameValuePair("deviceId",tm.getDeviceId()));
			nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));
			nameValuePairs.add(new BasicNameValuePair("version","2"));
			nameValuePairs.add(new BasicNameValuePair("logout","1"));
			try {
				UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
				String result = postHttp("https://www.player-rewards.example/app/login.php",et);
				try {
					JSONObject json = new JSONObject(result);
					// Logout state is already cleared locally before this task finishes, so its
					// result changes nothing.
					if (json.has("status")) return 1;
					if (json.optBoolean("invalid",false)) {
						errorMessage = json.optString("message", null);
						return INVALID;
					}
				} catch (JSONException e) {
					Log.e(TAG,"There was a Json parsing based error - logouttask",e);
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return INVALID;
		}

		@Override
		protected void onPostExecute(Integer i) {
			if (i == 1) {
			}
		}

	}


	private class DownloadAccountTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... urls) {
			// Without a cookie the result is INVALID_ACCOUNT, which makes onPostExecute log the
			// player out.
			if (playerCookie == null) return INVALID_ACCOUNT;
			TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("update", "true"));
			nameValuePairs.add(new BasicNameValuePair("cookie", playerCookie));
			nameValuePairs.add(new BasicNameValuePair("deviceId",tm.getDeviceId()));
			nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));
			nameValuePairs.add(new BasicNameValuePair("version","2"));
			try {
				UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
				String result = postHttp("https://www.player-rewards.example/app/login.php",et);
				try {
					JSONObject json = new JSONObject(result);
					if (json.optBoolean("success")) {
						playerData = json;
						SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("playerData", result);
						editor.commit();
						return ACCOUNT_UPDATED;
					} else {
						if (json.optBoolean("invalid", false)) {
							Log.e(TAG,"Invalid Account");
							errorMessage = json.optString("message", null);
						} else {
							Log.e(TAG,"bad account response");						
						}
					}
				} catch (JSONException e) {
					Log.e(TAG,"There was a Json parsing based error - DownloadAccountTask",e);
					// An unparseable reply is treated like a successful update, so onPostExecute
					// leaves the player logged in; only a readable non-success reply or a missing
					// cookie logs them out.
					return ACCOUNT_UPDATED;
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return INVALID_ACCOUNT;
		}

		@Override
		protected void onPostExecute(Integer i) {
			dataLoading = false;
			// The player is logged out and the main activity is started again.
			// FLAG_ACTIVITY_NEW_TASK is needed because app is not an Activity context, and
			// FLAG_ACTIVITY_CLEAR_TOP drops any screens above an existing instance.
			if (i == INVALID_ACCOUNT) {  // invalid account, so return to login and clear account data
				if (errorMessage != null) Toast.makeText(app, errorMessage, Toast.LENGTH_LONG).show();
				((BoydDroidApplication) app).getPlayer().logout();
				Intent intent = new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.BoydDroid");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(intent);
			}
		}

	}
	
// ======= update account and settings routines

	/** 
	 * send our account settings to the server.
	 * only do this if we think that we have changed some thing.   This task will
	 * run in the background.
	 */
	private class UpdateAccountTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... urls) {
			dataLoading = true;
			TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

			try {
				SharedPreferences settings = app.getSharedPreferences("BoydAccountPrefsFile", Context.MODE_PRIVATE);
				
				// this JSONObject will hold the values sent to the server to update
				JSONObject accountUpdates = new JSONObject();
				
		        boolean foundChange = false;
		        
		        // these are updateable string fields
		        for(String key : updateFields) {
		        	// String fields are always sent in full, but a change is detected only for
		        	// keys that the server info contains.
		        	accountUpdates.put(key, settings.getString(key, ""));
		        	if (getInfo().has(key)) {
			        	if (!settings.getString(key,"").equals(getInfo().getString(key))) foundChange = true;
		        	}
		        }
		        
		        // these are updateable phone fields
		        for(String key : updatePhones) {
		        	// extractNetworkPortion keeps only dialable characters. The server info holds
		        	// these numbers under other names: mobile_phone is compared with mobile_text
		        	// and phone with phone_number.
		        	accountUpdates.put(key,  PhoneNumberUtils.extractNetworkPortion(settings.getString(key, "")));  // keep only the dialable characters
		        	if (!settings.getString(key,"").equals(PhoneNumberUtils.extractNetworkPortion(getInfo().getString(key.equals("mobile_phone")?"mobile_text":key.equals("phone")?"phone_number":key)) )) foundChange = true;
		        }

		        // these are updateable checkbox fields
		        for(String key : updateCheckboxes) {
		        	// Checkboxes are sent as "Y" or "N", the same encoding createAccount uses for
		        	// its opt-ins.
		        	accountUpdates.put(key,  settings.getBoolean(key, false) ? "Y" : "N");
		        	if (getInfo().has(key)) {
			        	if (!accountUpdates.getString(key).equals(getInfo().getString(key))) foundChange = true;
		        	}
		        }
		        
		    	// Returning INVALID_ACCOUNT here does not log the player out, because this task's
		    	// onPostExecute only clears dataLoading.
		    	if (foundChange == false) {  // bail if no changes found
		    		return INVALID_ACCOUNT;
		    	}
		        nameValuePairs.add(new BasicNameValuePair("updateAccount", accountUpdates.toString()));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			nameValuePairs.add(new BasicNameValuePair("cookie", playerCookie));
			nameValuePairs.add(new BasicNameValuePair("deviceId", tm.getDeviceId()));
			nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));
			nameValuePairs.add(new BasicNameValuePair("version", "2"));
			try {
				UrlEncodedFormEntity et = new UrlEncodedFormEntity(nameValuePairs);
				String result = postHttp("https://www.player-rewards.example/app/login.php",et);
				try {
					JSONObject json = new JSONObject(result);
					if (json.optBoolean("success")) {
						// The reply replaces playerData and its stored copy, the same as a login
						// or account download.
						playerData = json;
						SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("playerData", result);
						editor.commit();
						return ACCOUNT_UPDATED;
					}
					if (json.optBoolean("invalid", false)) {
						Log.e(TAG,"Invalid Account");
						errorMessage = json.optString("message", null);
						return INVALID_ACCOUNT;
					}
				} catch (JSONException e) {
					Log.e(TAG,"There was a Json parsing based error - update account task",e);
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return INVALID_ACCOUNT;
		}

		@Override
		protected void onPostExecute(Integer i) {
			dataLoading = false;
		}

	}

	
	/** 
	 * send the player's interests to the server.
	 * only do this if we think that we have changed some thing.   This task will
	 * run in the background.
	 */
	private class UpdatePreferencesTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... urls) {
			TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			try {
				// Interests are sent as a JSON array of the preference values, which equal their
				// keys; with none left, an empty array.
				JSONArray names = playerPreferences.names();
				nameValuePairs.add(new BasicNameValuePair("updateInterests", names == null ? "[]" : playerPreferences.toJSONArray(names).toString()));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			nameValuePairs.add(new BasicNameValuePair("cookie", playerCookie));
			nameValuePairs.add(new BasicNameValuePair("deviceId",tm.getDeviceId()));
			nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));
			nameValuePairs.add(new BasicNameValuePair("version","2"));
			try {
				UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
				String result = postHttp("https://www.player-rewards.example/app/login.php",et);
				try {
					JSONObject json = new JSONObject(result);
					if (json.optBoolean("success")) {
						playerData = json;						
						SharedPreferences settings = app.getSharedPreferences("BoydPrefsFile", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("playerData", result);
						editor.commit();
						return ACCOUNT_UPDATED;
					} else {
						if (json.optBoolean("invalid", false)) {
							Log.e(TAG,"Invalid Account");
							errorMessage = json.optString("message", null);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG,"There was a Json parsing based error - update preferences task",e);
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return INVALID_ACCOUNT;
		}

		@Override
		protected void onPostExecute(Integer i) {
			preferencesChanged = false;
			// Every non-success outcome ends the session here, including a parse error or a
			// missing "success" flag.
			if (i == INVALID_ACCOUNT) {  // invalid account, so return to login and clear account data
				if (errorMessage != null) Toast.makeText(app, errorMessage, Toast.LENGTH_LONG).show();
				((BoydDroidApplication) app).getPlayer().logout();
				Intent intent = new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.BoydDroid");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(intent);
			}
		}
	}

	/** 
	 * send new push settings data to the server.
	 * only do this if we think that we have changed our settings or initiated a new PushID
	 * failure here is ignored (or logged.   Another attempt will be needed later).
	 * Successful updates set the push_id_on_server preference, failures clear it.
	 */
	private class UpdatePushIDTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... pushIDs) {
			String pid = pushIDs[0];
			TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

			nameValuePairs.add(new BasicNameValuePair("cookie", playerCookie));
			nameValuePairs.add(new BasicNameValuePair("deviceId",tm.getDeviceId()));
			nameValuePairs.add(new BasicNameValuePair("deviceType", "Android"));
			nameValuePairs.add(new BasicNameValuePair("version","2"));
	        nameValuePairs.add(new BasicNameValuePair("updatePushId", pid));
	        
			try {
				UrlEncodedFormEntity et= new UrlEncodedFormEntity(nameValuePairs);
				String result = postHttp("https://www.player-rewards.example/app/login.php",et);
				try {
					JSONObject json = new JSONObject(result);
					if (json.optBoolean("success")) {
						// Clearing the id returns 0 even on success, so push_id_on_server is true
						// only while a real id is registered.
						if (pid.equals("0")) return 0;
						return 1;
					} else {
						if (json.optBoolean("invalid", false)) {
							errorMessage = json.optString("message", null);
							return INVALID_ACCOUNT;
						}
					}
				} catch (JSONException e) {
					Log.e(TAG,"There was a Json parsing based error - update pushid task",e);
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return INVALID_ACCOUNT;
		}

		@Override
		protected void onPostExecute(Integer i) {
			SharedPreferences settings = app.getSharedPreferences("BoydAccountPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Any result other than 1 clears the flag, whether it is a cleared id, a failure or an
			// invalid account.
			if (i == 1) {  // set the flag that says that we updated successfully
				editor.putBoolean("push_id_on_server", true);
			} else {  // turn off the success flag so we can try again later
				editor.putBoolean("push_id_on_server",false);
			}
			editor.commit();
		}
	}

}
