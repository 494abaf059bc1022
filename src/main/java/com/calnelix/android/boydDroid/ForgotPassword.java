/*
 * Resets a forgotten password in two steps on one screen: the username, birth date and last name
 * are checked, then the same values plus a new password are sent to update it. The
 * updatePasswordMode flag selects which background task the submit button starts and which message
 * the progress dialog shows. After a successful check, the identity fields are hidden, not
 * cleared, so the update task still reads their text. The birth date is held in mYear, mMonth and
 * mDay, which the date picker sets.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.Calendar;

public class ForgotPassword extends Activity {

	// Dialog ID
    static final int PROGRESS_DIALOG = 0;
    /**
     * Dialog ids used by showDialog, onCreateDialog and onPrepareDialog. The two values must stay
     * distinct.
     */
    private static final int DATE_DIALOG_ID = 44;
    
	// Progress dialog
	ProgressDialog progressDialog;

	// Save the last name for date picking
	private EditText lastName;

	// Date Picker
	private int mYear;
	private int mMonth;
	private int mDay;
	private EditText birthDate;
	
	// Whether we are updating the password
	private boolean updatePasswordMode = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgot_password);
		
		// Set up birth-date selection
		lastName = (EditText)findViewById(R.id.login_last_name_entry);
		OnEditorActionListener lastNameListener = new OnEditorActionListener() {
		    public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_NULL ||
		        	actionId == EditorInfo.IME_ACTION_NEXT) {
		            showDialog(DATE_DIALOG_ID);
		        }
		        // Enter or Next on the last name opens the date picker. Returning true marks every
		        // action as handled.
		        return true;
		    }
		};
		lastName.setOnEditorActionListener(lastNameListener);
		
		birthDate = (EditText)findViewById(R.id.login_dob_entry);
		birthDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });
		// The picker also opens when the field gains focus, so moving into it by keyboard shows
		// the dialog without a tap.
		birthDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					showDialog(DATE_DIALOG_ID);
			}
		});

        // get the current date
        final Calendar c = Calendar.getInstance();
        // The default date is 21 years before today, on the same month and day, and is sent as-is
        // if the user never picks one.
        mYear = c.get(Calendar.YEAR) - 21;
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

		// Cancel just closes out the activity
		Button cancelButton = (Button)findViewById(R.id.button_cancel);
		// finish is called without setResult, so the caller gets the default canceled result.
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { finish(); }
		});

		// Submit has different behavior depending on where we are
		Button submitButton = (Button)findViewById(R.id.button_submit);
		submitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// While the flag is false, the identity check runs. After a successful check sets
				// it to true, the same button sends the new password.
				if (updatePasswordMode)
					new updatePasswordTask().execute();
				else
					new forgotPasswordTask().execute();
			}
		});
		
		Button contactButton = (Button)findViewById(R.id.button_contact_us);
		contactButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.players-club.example/mobile-app-contact-us"));
				startActivity(myIntent);	
			}
		});

	}

	private void updateDisplay() {
        final Calendar cal = Calendar.getInstance();
        // %tB gives the full month name in the default locale, %te the day without a leading zero
        // and %tY the four-digit year. For example, mMonth 0 and mDay 9 give "January 9, "
        // followed by the year.
        cal.set(mYear, mMonth, mDay);
        birthDate.setText(
            String.format("%1$tB %1$te, %1$tY", cal.getTime())
        );
	}
	
	// Update dialog
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case PROGRESS_DIALOG:
        	// The message is chosen from the flag each time the dialog is shown, before the task
        	// can change it.
        	if (updatePasswordMode)
        		((ProgressDialog)dialog).setMessage("Updating Password");
        	else
        		((ProgressDialog)dialog).setMessage("Checking Credentials");
            break;
        default:
        }
    }
	
	// Create dialogs
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case PROGRESS_DIALOG:
        	// Managed dialogs are created once per id and reused, so both tasks share this
        	// spinner.
        	progressDialog = new ProgressDialog(ForgotPassword.this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	return progressDialog;
        case DATE_DIALOG_ID:
        	// The initial date is used only on first creation. Later showings reuse the dialog
        	// with its last selection.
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
                // The chosen date is stored; monthOfYear is zero-based like mMonth.
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDisplay();
            }
        };
    
	private class forgotPasswordTask extends AsyncTask<Void, Void, Integer> {
		
        // Show progress dialog
        protected void onPreExecute() {
            showDialog(PROGRESS_DIALOG);
        }
		
        // Check credentials in the background
		protected Integer doInBackground(Void... none) {
			Integer result;
			BoydDroidApplication app = (BoydDroidApplication)getApplication();
			// The date is sent as year-(month+1)-day without padding. For example, mMonth 11 and
			// mDay 3 give the year followed by "-12-3".
			result = app.getPlayer().checkForgot(
				((TextView) findViewById(R.id.login_username_entry)).getText().toString(),
				mYear + "-" + (mMonth + 1) + "-" + mDay,
				((TextView) findViewById(R.id.login_last_name_entry)).getText().toString()
			);
			return result;
		}

		// Update based on results
		protected void onPostExecute(Integer result) {
			dismissDialog(PROGRESS_DIALOG);
			BoydDroidApplication app = (BoydDroidApplication)getApplication();
			// A result of 1 means the username, birth date and last name matched. Any other value
			// shows the invalid_credentials toast and leaves every field editable.
			if (result == 1) {
				// Change the UI to enter new password
				findViewById(R.id.login_username_label).setVisibility(View.GONE);
				findViewById(R.id.login_username_entry).setVisibility(View.GONE);
				findViewById(R.id.login_dob_label).setVisibility(View.GONE);
				birthDate.setVisibility(View.GONE);
				
				findViewById(R.id.login_last_name_label).setVisibility(View.GONE);
				findViewById(R.id.login_last_name_entry).setVisibility(View.GONE);
				findViewById(R.id.button_contact_us).setVisibility(View.GONE);
				
				((TextView) findViewById(R.id.password_help_description)).setText(R.string.password_help_new);
				
				findViewById(R.id.login_password_entry).setVisibility(View.VISIBLE);
				// The shown code never resets the flag, so every later submit runs
				// updatePasswordTask.
				updatePasswordMode = true;
			} else {
				 Toast.makeText(app, R.string.invalid_credentials, Toast.LENGTH_LONG).show();
			}
		} 
	}
	
	private class updatePasswordTask extends AsyncTask<Void, Void, Integer> {
		
        // Show progress dialog
        protected void onPreExecute() {
            showDialog(PROGRESS_DIALOG);
        }
		
        // Update the password in the background
		protected Integer doInBackground(Void... none) {
			Integer result;
			BoydDroidApplication app = (BoydDroidApplication)getApplication();
			// The hidden username, birth date and last name are sent again together with the new
			// password.
			result = app.getPlayer().updatePassword(
				((TextView) findViewById(R.id.login_username_entry)).getText().toString(),
				mYear + "-" + (mMonth + 1) + "-" + mDay,
				((TextView) findViewById(R.id.login_last_name_entry)).getText().toString(),
				((TextView) findViewById(R.id.login_password_entry)).getText().toString()
			);
			return result;
		}

		// Update based on results
		protected void onPostExecute(Integer result) {
			dismissDialog(PROGRESS_DIALOG);
			BoydDroidApplication app = (BoydDroidApplication)getApplication();
			// On success the activity shows a toast and closes. On failure it shows
			// invalid_password and stays in update mode so the password can be retried.
			if (result == 1) {
				Toast.makeText(app, R.string.password_updated, Toast.LENGTH_LONG).show();
				finish();
			} else {
				 Toast.makeText(app, R.string.invalid_password, Toast.LENGTH_LONG).show();
			}
		} 
	}
}
