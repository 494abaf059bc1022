/*
 * Walks a user through registering in two stages: first an account number, birth date and last
 * name are checked, then email, mobile number, username and password are sent to create the login.
 * The mode field records the stage. The submit button and the password-confirm keyboard action
 * read it to pick which background task to start. Each task shows the shared progress dialog, then
 * calls the player object from the application off the UI thread. It then dismisses the dialog and
 * either advances the screen or shows a toast. The birth date lives in mYear, mMonth and mDay,
 * which the date picker sets and the credential check reads.
 */
package com.calnelix.android.boydDroid;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccount extends Activity {
	// Dialog ID
    static final int PROGRESS_DIALOG = 0;
    /**
     * Dialog ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them, so the
     * two values must stay distinct.
     */
    private static final int DATE_DIALOG_ID = 44;

	// Stages
	private static final int MODE_CREDENTIALS = 0;
	private static final int MODE_ACCOUNT     = 1;
	/**
	 * The submit handler has no branch for MODE_INTERESTS, so submitting in that stage starts no
	 * task.
	 */
	private static final int MODE_INTERESTS   = 2;
	// Current stage
	private int mode = MODE_CREDENTIALS;

	// Progress dialog
	ProgressDialog progressDialog;

	// Save the last name for date picking
	private EditText lastName;

	// Date Picker
	private int mYear;
	/**
	 * mMonth is zero-based as in Calendar, so it is increased by one when the date is formatted
	 * for checkAccount.
	 */
	private int mMonth;
	private int mDay;
	private EditText birthDate;
	
	// Confirm password
	private EditText passwordConfirm;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_account);
		
		// Set up birth-date selection
		birthDate = (EditText)findViewById(R.id.login_dob_entry);
		// Tapping the birth-date field opens the picker, and the chosen date is written into the
		// field by updateDisplay.
		birthDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });
		
		// Leaving the last name field opens the DatePicker
		lastName = (EditText)findViewById(R.id.login_last_name_entry);
		OnEditorActionListener lastNameListener = new OnEditorActionListener() {
		    public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_NULL ||
		        	actionId == EditorInfo.IME_ACTION_NEXT) {
		            showDialog(DATE_DIALOG_ID);
		        }
		        // Returning true marks every editor action as handled, not only the two that open
		        // the picker.
		        return true;
		    }
		};
		lastName.setOnEditorActionListener(lastNameListener);

		// If we submit on the password confirm screen, do the right thing
		passwordConfirm = (EditText)findViewById(R.id.login_password_confirm_entry);
		OnEditorActionListener passwordConfirmListener = new OnEditorActionListener() {
		    public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_NULL ||
		        	actionId == EditorInfo.IME_ACTION_NEXT ||
		        	actionId == EditorInfo.IME_ACTION_DONE) {
		        	// Only the account stage submits from the keyboard here. In the credentials
		        	// stage the action is consumed and nothing starts.
		        	if (mode == MODE_ACCOUNT)
						new updateAccountTask().execute();
		        }
		        return true;
		    }
		};
		passwordConfirm.setOnEditorActionListener(passwordConfirmListener);
		
        // get the current date
        final Calendar c = Calendar.getInstance();
        // The picker opens 21 years before today, on the same month and day. Until the user picks
        // a date, this default is what checkAccount receives.
        mYear = c.get(Calendar.YEAR) - 21;
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

		// Cancel just closes out the activity
		Button cancelButton = (Button)findViewById(R.id.button_cancel);
		// finish is called without setResult, so the caller gets the default canceled result
		// rather than the 2 set on success.
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { finish(); }
		});

		// Submit has different behavior depending on where we are
		Button submitButton = (Button)findViewById(R.id.button_submit);
		submitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The task is chosen by the current stage. The credentials task moves mode to
				// MODE_ACCOUNT on success, so the next press creates the account.
				if (mode == MODE_CREDENTIALS)
					new checkCredentialsTask().execute();
				else if (mode == MODE_ACCOUNT)
					new updateAccountTask().execute();
			}
		});
		
		Button contactButton = (Button)findViewById(R.id.button_contact_us);
		contactButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The contact page is opened by whatever activity handles ACTION_VIEW, typically a
				// browser. The button is hidden once the credentials pass.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.players-club.example/mobile-app-contact-us"));
				startActivity(myIntent);	
			}
		});

	}

	private void updateDisplay() {
        final Calendar cal = Calendar.getInstance();
        // %tB gives the full month name in the default locale, %te the day without a leading zero
        // and %tY the four-digit year. For example, mMonth 11 and mDay 5 give "December 5, "
        // followed by the year.
        cal.set(mYear, mMonth, mDay);
        birthDate.setText(
            String.format("%1$tB %1$te, %1$tY", cal.getTime())
        );
	}
	
	// Update dialog text
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs on every showDialog, so the message follows the mode at that moment.
        // onPreExecute shows the dialog before onPostExecute changes mode, so the credential check
        // shows "Checking Credentials".
        switch(id) {
        case PROGRESS_DIALOG:
        	if (mode == MODE_CREDENTIALS)
        		((ProgressDialog)dialog).setMessage("Checking Credentials");
        	else if (mode == MODE_ACCOUNT)
        		((ProgressDialog)dialog).setMessage("Creating Account");
            break;
        default:
        }
    }
	
	// Create dialogs
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case PROGRESS_DIALOG:
        	// Managed dialogs are created once per id and reused, so this spinner is shared by
        	// both tasks, and progressDialog keeps a reference to it.
        	progressDialog = new ProgressDialog(CreateAccount.this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	return progressDialog;
        case DATE_DIALOG_ID:
        	// The picker starts at the stored date only when first created. Later showings reuse
        	// the same dialog, which keeps its own last selection.
        	return new DatePickerDialog(this,
                    mDateSetListener,
                    mYear, mMonth, mDay);
        default:
        	return null;
        }
    }
	
    // Date picker management
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                // The chosen date replaces the stored one; monthOfYear is zero-based like mMonth.
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDisplay();
            }
        };
    
	/**
	 * Verifies the first-stage fields. A result of 1 moves the screen to account entry. Any other
	 * value shows the invalid_credentials toast and leaves the user in the credentials stage.
	 */
	private class checkCredentialsTask extends AsyncTask<Void, Void, Integer> {
		
        // Show progress dialog
        protected void onPreExecute() {
            showDialog(PROGRESS_DIALOG);
        }
		
        // Check credentials in the background
		protected Integer doInBackground(Void... none) {
			Integer result;
			BoydDroidApplication app = (BoydDroidApplication)getApplication();
			// The birth date is sent as year-(month+1)-day without zero padding. For example,
			// mMonth 0 and mDay 7 give the year followed by "-1-7".
			result = app.getPlayer().checkAccount(
				((TextView) findViewById(R.id.login_account_number_entry)).getText().toString(),
				mYear + "-" + (mMonth + 1) + "-" + mDay,
				((TextView) findViewById(R.id.login_last_name_entry)).getText().toString()
			);
			return result;
		}

		// Update based on results
		protected void onPostExecute(Integer result) {
			dismissDialog(PROGRESS_DIALOG);
			BoydDroidApplication app = (BoydDroidApplication)getApplication();
			if (result == 1) {
				// Change the UI to enter account info
				findViewById(R.id.mode_credentials).setVisibility(View.GONE);
				findViewById(R.id.mode_account).setVisibility(View.VISIBLE);
				// Hide the contact us button
				findViewById(R.id.button_contact_us).setVisibility(View.GONE);
				// Prepopulate some fields
				JSONObject regInfo = app.getPlayer().getRegistrationInfo();
				// Email is set before mobile, so if the email key is missing, the JSONException
				// skips both fields. The stage still advances to MODE_ACCOUNT.
				try {
					((TextView) findViewById(R.id.login_email_entry)).setText(regInfo.getString("email"));
					((TextView) findViewById(R.id.login_mobile_entry)).setText(regInfo.getString("mobileText"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// We're now in account creation mode
				mode = MODE_ACCOUNT;
			} else {
				 Toast.makeText(app, R.string.invalid_credentials, Toast.LENGTH_LONG).show();
			}
		} 
	}
	
	/**
	 * Creates the login from the second-stage fields. It sends both the password and its
	 * confirmation plus the two checkbox states, and a result of 1 means success.
	 */
	private class updateAccountTask extends AsyncTask<Void, Void, Integer> {
		
        // Show progress dialog
        protected void onPreExecute() {
            showDialog(PROGRESS_DIALOG);
        }
		
        // Create the account in the background
		protected Integer doInBackground(Void... none) {
			Integer result;
			BoydDroidApplication app = (BoydDroidApplication)getApplication();
			result = app.getPlayer().createAccount(
				((TextView) findViewById(R.id.login_email_entry)).getText().toString(),
				((TextView) findViewById(R.id.login_mobile_entry)).getText().toString(),
				((TextView) findViewById(R.id.login_username_entry)).getText().toString(),
				((TextView) findViewById(R.id.login_password_entry)).getText().toString(),
				((TextView) findViewById(R.id.login_password_confirm_entry)).getText().toString(),
				((CheckBox) findViewById(R.id.login_email_checkbox)).isChecked(),
				((CheckBox) findViewById(R.id.login_mobile_checkbox)).isChecked()
			);
        	return result;
		}

		// Update based on results
		protected void onPostExecute(Integer result) {
			dismissDialog(PROGRESS_DIALOG);
            BoydDroidApplication app = (BoydDroidApplication)getApplication();
			if (result == 1) {
	        	Toast.makeText(app, R.string.login_success, Toast.LENGTH_LONG).show();
				// Result code 2 tells the calling activity that the account was created, and
				// finish then returns to it.
				CreateAccount.this.setResult(2);
				CreateAccount.this.finish();
			} else {
	        	// On failure the user stays on the account screen, and the message comes from the
	        	// player object rather than a fixed string.
	        	Toast.makeText(app, app.getPlayer().getErrorMessage(), Toast.LENGTH_LONG).show();
			}
		} 
	}
}
