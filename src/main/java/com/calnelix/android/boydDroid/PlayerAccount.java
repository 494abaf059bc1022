package com.calnelix.android.boydDroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelix.android.boydDroid.util.BoydDroidActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the player's points and contact details. Refresh and edit both reload the account behind a
 * progress dialog.
 */
public class PlayerAccount extends BoydDroidActivity {
	ProgressDialog progressDialog;
	ProgressThread progressThread;
	static final int PROGRESS_DIALOG = 0;
	TextView slotPoints, tablePoints, cardScore, email, mobile, phone, address;
	NumberFormat formatter;
	public static final int PREFS_UPDATE = 500;
	public static final int PREFS_CHANGED = 501;
	private static final String TAG = "PlayerAccount";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.player_account);
		super.setPropertyName();
		
		BoydDroidApplication app = (BoydDroidApplication)getApplication();
		
		setHeroName(R.string.page_account);
		
		// Set card image
		JSONObject info = app.getPlayer().getInfo();
		final ImageView card = (ImageView) findViewById(R.id.card);
		// The tier name picks the card drawable, e.g. tier "Gold" gives "drawable/card_home_gold".
		// getIdentifier returns 0 when no drawable has that name.
		String uri = "drawable/card_home_"+app.getPlayer().getTierName().toLowerCase(); 
		int imageResource = getResources().getIdentifier(uri, null, getPackageName()); 
		card.setImageResource(imageResource); 	
		
		try {
			TextView pn = (TextView) findViewById(R.id.player_name);
			
			// Groups thousands, e.g. 1234567 is shown as "1,234,567".
			formatter = new DecimalFormat("###,###,###");
			
			slotPoints = (TextView) findViewById(R.id.slot_points);
			tablePoints = (TextView) findViewById(R.id.table_points);
			cardScore = (TextView) findViewById(R.id.card_score);
			email = (TextView) findViewById(R.id.email);
			mobile = (TextView) findViewById(R.id.mobile);
			phone = (TextView) findViewById(R.id.phone);
			address = (TextView) findViewById(R.id.address);
			
			updateContent();
			// Set last: a missing name throws only after the views above are looked up and filled.
			pn.setText(info.getString("first_name") + " " + info.getString("last_name"));	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        Button refreshButton = (Button) findViewById(R.id.button_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	BoydDroidApplication app = (BoydDroidApplication)getApplication();
            	app.getPlayer().updateAccount(true);
            	// Showing the dialog makes onPrepareDialog start a thread that waits for the
            	// account update to finish.
            	showDialog(PROGRESS_DIALOG);
            }
        });
        
        Button logoutButton = (Button) findViewById(R.id.button_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	BoydDroidApplication app = (BoydDroidApplication)getApplication();
            	app.getPlayer().logout();
				startActivity(new Intent()
				.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.BoydDroid")
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
        });
        
        Button preferencesButton = (Button) findViewById(R.id.button_preferences);
        preferencesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent();
                myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.PlayerPreferences");
                startActivity(myIntent);
            }
        });
        
        Button editButton = (Button) findViewById(R.id.button_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent();
                myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.PlayerAccountEdit");
                startActivityForResult(myIntent, PREFS_UPDATE);
            }
        });
        
        app.loadPreferences();
	}
	
	private void updateContent() {
		BoydDroidApplication app = (BoydDroidApplication)getApplication();
		// When logged out, nothing is changed and the views keep their previous text.
		Boolean loggedIn = app.getPlayer().isLoggedIn();		
		try {
			if(loggedIn) {
				JSONObject info = app.getPlayer().getInfo();
				slotPoints.setText(formatter.format(info.getInt("point_balance_1")));
				tablePoints.setText(formatter.format(info.getInt("point_balance_2")));
				cardScore.setText(formatter.format(info.getInt("tier_points")));					
				// optString returns "" for a missing key, so a missing or empty value shows "Not
				// on File".
				email.setText(!info.optString("email").equals("") ? info.getString("email") : "Not on File");
				mobile.setText(!info.optString("mobile_text").equals("") ? info.getString("mobile_text") : "Not on File");
				phone.setText(!info.optString("phone_number").equals("") ? info.getString("phone_number") : "Not on File");
				// Lays out address_1, then address_2 on its own line only if non-empty, then
				// "city, state zipcode".
				address.setText(info.getString("address_1") + 
						(!info.optString("address_2").equals("") ? "\n"+info.getString("address_2") : "") +
								"\n" + info.getString("city") + ", " + 
						info.getString("state") + " " + info.getString("zipcode"));
			}
		} catch (JSONException e) {
				e.printStackTrace();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PREFS_UPDATE: 
			// PlayerAccountEdit sets result PREFS_UPDATE whenever one of its preferences
			// changes. Only then is the account reloaded.
			if(resultCode == PREFS_UPDATE) {
				showDialog(PROGRESS_DIALOG);
			}
		}
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a load that is still running must not reach this screen once it is gone: the stopped
        // thread sends nothing more, and a message it already sent is dropped
        if (progressThread != null) progressThread.setState(ProgressThread.STATE_DONE);
        handler.removeCallbacksAndMessages(null);
    }

    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(PlayerAccount.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
			dialog = progressDialog;
			break;
		default:
		}
		return dialog;
	}
    
	/**
	 * Unlike onCreateDialog, this runs on every showDialog, so each refresh gets a new polling
	 * thread.
	 */
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch(id) {
		case PROGRESS_DIALOG:
			progressDialog.setMessage("Loading...");
			progressThread = new ProgressThread(handler);
			progressThread.start();
			break;
		default:
		}
	}	
	
	// Define the Handler that receives messages from the thread and refreshes the account details
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");
			if (total >= 100){
				// The views are refreshed before the dialog is dismissed, so the updated values
				// appear as the spinner closes.
				updateContent();
				dismissDialog(PROGRESS_DIALOG);
				progressThread.setState(ProgressThread.STATE_DONE);
				
				BoydDroidApplication app = (BoydDroidApplication)getApplication();
				// The address-update flag is set by PlayerAccountAddress whenever one of its
				// preferences changes.
				if(app.getPlayer().didAddressUpdate()) {
					Toast.makeText(app, R.string.address_update_message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/** Nested class that waits for the player account to finish loading */
	private class ProgressThread extends Thread {
		// Class constants defining state of the thread
		final static int STATE_DONE = 0;
		final static int STATE_RUNNING = 1;

		Handler mHandler;

		// Set the current state of the thread
		public void setState(int state) {
			mState = state;
		}

		// Constructor with an argument that specifies Handler on main thread to which messages will be sent by this thread.
		ProgressThread(Handler h) {
			mHandler = h;
		}

		// Poll until the account is no longer loading, then notify the Handler on the main UI thread.
		public void run() {
			mState = STATE_RUNNING;   
			total = 0;
			BoydDroidApplication app = (BoydDroidApplication)getApplication();
			while (mState == STATE_RUNNING) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e("ERROR", "Thread Interrupted");
				}
				// If the account is already not loading, this finishes on the first check, after
				// 100 ms.
				if(mState == STATE_RUNNING && !app.getPlayer().isLoadingAccount()) {
					mState = STATE_DONE;
					total = 1000;
					 // Send message (with current value of total as data) to Handler on UI thread.
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("total", total);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}

				total++;
			}
		}

		// Current state of the thread
		int mState;
		// Current index of progress
		int total;
	}
	
	@Override
	protected void onPropertyChange() {
		super.setPropertyName();
	}
}
