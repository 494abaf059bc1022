/*
 * Shows one casino property's hero image, name and description in one of two modes. Started with a
 * chooseLocation extra, it offers a button that makes the shown property the selected one and
 * reports the outcome as the activity result; otherwise it offers a contact button that opens a
 * web page. The property comes from getPropCodeForIntent and its text from the application's
 * properties JSON.
 */
package com.calnelix.android.boydDroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelix.android.boydDroid.util.BoydDroidActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CasinoInformation extends BoydDroidActivity {
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		BoydDroidApplication app = (BoydDroidApplication)getApplication();
		
		// requestWindowFeature must come before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.casino_information);
		
		ImageView hero = (ImageView)findViewById(R.id.hero);
		
		final String propCode = this.getPropCodeForIntent();
		// With no code from either source only the bare layout is shown.
		if (propCode != null) {
		
			String uri = "drawable/hero_" + propCode.toLowerCase();
	        int imageResource = getResources().getIdentifier(uri, null, getPackageName());
	        hero.setImageResource(imageResource);
	        
	        // casino description
	        try {
				// A code missing from the properties object, or a property without name or blurb,
				// throws JSONException; it is printed and the remaining text and button setup is
				// skipped.
				JSONObject prop = app.getProperties().getProperties().getJSONObject(propCode);
			
				TextView txt = (TextView)findViewById(R.id.property_name);
				txt.setText(prop.getString("name"));
				
				txt = (TextView)findViewById(R.id.property_description);
				txt.setText(prop.getString("blurb"));
				
		        Button buttonContact = (Button)findViewById(R.id.button_contact_us);
		        Button buttonChoose = (Button)findViewById(R.id.button_choose_location);
		        if (getIntent().hasExtra("chooseLocation")) {
					buttonContact.setVisibility(View.GONE);
					
					buttonChoose.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			            	BoydDroidApplication app = (BoydDroidApplication)getApplication();
			            	
			            	// RESULT_FIRST_USER tells the caller the selection changed;
			            	// RESULT_CANCELED means this property was already selected.
			            	if (app.setProperty(getPropCodeForIntent())) {
			            		setResult(RESULT_FIRST_USER);
				            } else {
				            	setResult(RESULT_CANCELED);
				            }
			            	finish();
			            }
			         });
				} else {
					buttonChoose.setVisibility(View.GONE);
					
				    buttonContact.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.contact.example/mobile-app-contact-us"));
				    		startActivity(myIntent);
				        }
				    });
				}
				
		    } catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The intent's propCode extra wins over the application's current code: with current A and
	 * extra B it returns B, with no extra it returns A, and with neither it returns null.
	 */
	public String getPropCodeForIntent() {
		String propCode = null;
		BoydDroidApplication app = (BoydDroidApplication)getApplication();
		if (app.getPropertyCode() != null) propCode = app.getPropertyCode();
		
		if (getIntent().hasExtra("propCode")) {
			propCode = getIntent().getStringExtra("propCode");
		}
		
		return propCode;
	}
}
