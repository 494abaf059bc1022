/*
 * Dialog offering to book online and/or by phone, built entirely from the argument bundle given to
 * newInstance. The keys it reads are dialogUrl, dialogButtonTitle, dialogPhone, dialogPhoneNote,
 * dialogPhoneExt and dialogOfferCode. onCreateView decides which buttons and message to show. Each
 * button closes the dialog and then starts an intent built from those same arguments.
 */
package com.calnelix.android.boydDroid.util;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calnelix.android.boydDroid.R;

public class BookingDialogFragment extends DialogFragment {

	int mNum;
	protected static final String TAG = "Booking Dialog";

    /**
     * The bundle is stored as fragment arguments, so it is still available when the fragment is
     * recreated and read again in onCreateView.
     */
    static BookingDialogFragment newInstance(Bundle b) {
      BookingDialogFragment f = new BookingDialogFragment();

      f.setArguments(b);

      return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    /**
     * Builds the dialog offering to book online and/or by phone.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	View dialog = inflater.inflate(R.layout.online_or_phone_dialog, container, false);

        // do we want to show book online
        Button online = (Button) dialog.findViewById(R.id.button_online);        
        // The online button is shown only for a non-empty dialogUrl. Its label is
        // dialogButtonTitle when non-empty, otherwise "Book Online".
        if(this.getArguments().getString("dialogUrl") != null && !this.getArguments().getString("dialogUrl").equals("")) {
        	online.setVisibility(View.VISIBLE);
        	if(this.getArguments().getString("dialogButtonTitle") != null && !this.getArguments().getString("dialogButtonTitle").equals("")) {
            	online.setText(this.getArguments().getString("dialogButtonTitle"));
        	} else {
        		online.setText("Book Online");
        	}
        } else {
        	online.setVisibility(View.GONE);
        }

        Button call = (Button) dialog.findViewById(R.id.button_call);
        // The call button is always shown. If dialogPhone is absent, the label becomes "Call:
        // null".
        call.setText("Call: " + this.getArguments().getString("dialogPhone"));
        
    	TextView message = (TextView) dialog.findViewById(R.id.text);
    	// The message is chosen in priority order: a non-empty note, then a non-empty extension,
    	// then any non-null offer code (even an empty one), and otherwise blank.
    	if(this.getArguments().getString("dialogPhoneNote") != null && !this.getArguments().getString("dialogPhoneNote").equals("")) {
    		message.setText(this.getArguments().getString("dialogPhoneNote"));
    	} else {
    		if(this.getArguments().getString("dialogPhoneExt") != null && !this.getArguments().getString("dialogPhoneExt").equals("")) {
    			message.setText("Dial extension: " + this.getArguments().getString("dialogPhoneExt"));
    		} else {
    			if(this.getArguments().getString("dialogOfferCode") != null) {
    				message.setText("Mention Offer Code: " + this.getArguments().getString("dialogOfferCode"));
    			} else {
    				message.setText("");
    			}
    		}
    	}

    	online.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	dismiss(); // close the dialog
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString("dialogUrl")));
	            startActivity(intent);
			}
        });

    	call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	dismiss(); // close the dialog
				// Hyphens are stripped, so "555-123-4567" becomes "tel:5551234567". ACTION_CALL
				// places the call directly and needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+getArguments().getString("dialogPhone").replace("-", "")));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);
			}
        });
        

      return dialog;
    }
  
}
