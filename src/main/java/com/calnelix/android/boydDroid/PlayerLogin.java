/*
 * Login screen with username and password fields and buttons to log in, cancel, reset a password,
 * create an account or open the contact page. Login runs in loginTask. onPreExecute raises
 * loginTaskRunning and shows the spinner on the UI thread, and doInBackground calls the player's
 * login off the UI thread. onPostExecute closes the spinner, then either sets result 1 and
 * finishes, or shows the player's error message and leaves the screen open. The loginTaskRunning
 * flag is set and cleared only on the UI thread, so the button and the keyboard action cannot
 * start a second login while one is running.
 */
package com.calnelix.android.boydDroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PlayerLogin extends Activity {

	public static final String TAG = "PlayerLogin";
	ProgressDialog progressDialog;
	static final int PROGRESS_DIALOG = 0;
	/**
	 * True from onPreExecute until onPostExecute; both login triggers check it before starting a
	 * task.
	 */
	private Boolean loginTaskRunning = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.player_login);
		
		Button cancelButton = (Button)findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {			

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		EditText password = (EditText)findViewById(R.id.login_password_entry);
		TextView.OnEditorActionListener passwordListener = new TextView.OnEditorActionListener(){
			
			@Override
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
		        //start the login on enter or the "go" action
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO) {
		        	if (!loginTaskRunning){
		        		new loginTask().execute();
		        	}
		        } 
				return true;
			}
		};
		password.setOnEditorActionListener(passwordListener);
		
		Button loginButton = (Button)findViewById(R.id.button_login);
		loginButton.setOnClickListener(new View.OnClickListener() {			

			@Override
			public void onClick(View v) {
				if (!loginTaskRunning) {
					new loginTask().execute();
				}
			}
		});

		Button forgotButton = (Button)findViewById(R.id.button_forgot);
		forgotButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent()
							  .setClassName( 
									  "com.calnelix.android.boydDroid",
									  "com.calnelix.android.boydDroid.ForgotPassword"));
			}
		});			
		
		Button createButton = (Button)findViewById(R.id.button_create);
		createButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Request code 0 is the value onActivityResult matches to forward the
				// account-creation result.
				startActivityForResult(new Intent()
							  .setClassName( 
									  "com.calnelix.android.boydDroid",
									  "com.calnelix.android.boydDroid.CreateAccount"),0);
			}
		});
		
		Button contactButton = (Button)findViewById(R.id.button_contact_us);
		contactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rewards-club.example/mobile-app-contact-us"));
				startActivity(myIntent);
			}
		});				
	}
		
	protected Dialog onCreateDialog(int id) {
        switch(id) {
        case PROGRESS_DIALOG:
        	progressDialog = new ProgressDialog(PlayerLogin.this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setMessage("Checking Login...");
        	return progressDialog;
        default:
        	return null;
        }
    }
	
	/**
	 * Passes the result of the CreateAccount screen on and closes the login screen.
	 * 
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case 0:
			// Results 1 and 2 are passed on to this screen's caller. Any other result, or any
			// other request code, reaches finish without setResult, so the caller gets the default
			// cancelled result.
			if (resultCode == 1) {
				setResult(1);
				break;
			} else if (resultCode == 2) {
				setResult(2);
				break;
			}
		default:
			break;
		}
		finish();
	}

	private class loginTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			loginTaskRunning = true;
			showDialog(PROGRESS_DIALOG);
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			
			BoydDroidApplication app = (BoydDroidApplication)getApplication();
			
			// Returns the player's integer login code; onPostExecute treats only 1 as success.
			return app.getPlayer().login(
					((TextView)findViewById(R.id.login_username_entry)).getText().toString(), //username
					((TextView)findViewById(R.id.login_password_entry)).getText().toString()); //password				
		}
		
		 
		@Override
		protected void onPostExecute(Integer success) {
			
			dismissDialog(PROGRESS_DIALOG);
			BoydDroidApplication app = (BoydDroidApplication)getApplication();
			// The Integer is unboxed here, and any value other than 1 counts as a failed login.
			if (success == 1) {
				Toast.makeText(app, R.string.login_success, Toast.LENGTH_SHORT).show();
				setResult(1);
				finish();
			} else {
				Toast.makeText(app, app.getPlayer().getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
			// The flag is cleared after either outcome, so a failed login can be retried.
			loginTaskRunning = false;
		}
	}
}
