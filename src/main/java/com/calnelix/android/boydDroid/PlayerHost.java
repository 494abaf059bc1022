/*
 * Shows the player's host at the current property: picture, name, messages, and call and email
 * buttons, or an error view when there is no host. onCreate and onPropertyChange both request host
 * info for the current code. Each then opens casino selection, shows a progress dialog, or calls
 * doLayout. Every time the dialog is shown, onPrepareDialog starts a ProgressThread. The thread
 * checks isLoadingHost every 100 ms and posts one message to handler, which closes the dialog and
 * runs doLayout on the UI thread. onDestroy stops the thread and clears queued messages.
 */
package com.calnelix.android.boydDroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.calnelix.android.boydDroid.util.BoydDroidActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerHost extends BoydDroidActivity {

	public static final String TAG = "PlayerHost";
	protected String propCode = null;	
	
	Button button;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BoydDroidApplication app = (BoydDroidApplication)getApplication();
			
		setContentView(R.layout.player_host);
		super.setPropertyName();
		setHeroName(R.string.page_host);
		// The load is requested before the null check below, so it is issued with whatever code
		// the application holds, null included.
		app.getPlayer().loadHostInfo(app.getPropertyCode());
		
		propCode = app.getPropertyCode();
		
		if (propCode == null) {
	
			Intent myIntent = new Intent();
			myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.CasinoSelection");
			startActivityForResult(myIntent, CasinoSelection.SWITCH_CASINO);
			
		} else {			
			// While the host info is still loading, doLayout is left to handler, which runs it
			// once the thread sees the load finish.
			if (app.getPlayer().isLoadingHost()) {
				//display dialog
				showDialog(PROGRESS_DIALOG);
			} else {
				doLayout();
			}
		}		
	}
	
	public void doLayout() {
		
		BoydDroidApplication app = (BoydDroidApplication)getApplication();
		
        // The content view is set again, so every view starts fresh from the layout, and
        // visibilities, WebView pages and listeners from an earlier pass are replaced.
        setContentView(R.layout.player_host);
		super.setPropertyName();
		setHeroName(R.string.page_host);
		
		// A null host leads to the else branch, which hides has_host and shows the error view.
		JSONObject host = app.getPlayer().getHost(app.getPropertyCode());
		
		try {
		    
		    View hasHost = findViewById(R.id.has_host);
		    View error = findViewById(R.id.error);
		    
    	    if (host != null) {
    	        
    	        hasHost.setVisibility(View.VISIBLE);
                error.setVisibility(View.GONE);
    	        
    	        WebView pic = (WebView)findViewById(R.id.host_picture);
                TextView hn = (TextView)findViewById(R.id.host_name);
                WebView messages = (WebView)findViewById(R.id.messages);

                // getString throws JSONException when the image key is absent; the outer catch
                // then stops the method with the screen only partly filled.
                String hostUrl = "http://static.casino-group.example/rewards/"+host.getString("image");
                 
                // The device-dpi viewport draws the 150x180 image in device pixels instead of
                // scaling it to the screen density.
                String html = "<html><head><style>html,body{margin:0;padding:0;}</style><meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" /></head><body>";
                // The URL is HTML-encoded, so quotes or ampersands in the image name cannot end
                // the src attribute early.
                html += "<img width=\"150\" height=\"180\" src=\"" + TextUtils.htmlEncode(hostUrl) + "\"/>";
                html += "</body></html>";

                pic.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                hn.setText(host.getString("first_name") + " " + host.getString("last_name"));        
                    
                // The messages section is skipped when there are no messages. Otherwise the
                // messages are appended without escaping, so they render as HTML markup inside the
                // page.
                if (app.getPlayer().getHostMessages(app.getPropertyCode()) != null) {
                    String mhtml = "<html><head><meta name=\"viewport\" content=\"user-scalable=no\" />";
                    mhtml += "<script type=\"text/javascript\" src=\"file:///android_asset/jquery-1.3.2.js\"></script>";
                    mhtml += "<script type=\"text/javascript\" src=\"file:///android_asset/content_detail.js\"></script>";
                    mhtml += "<style>";
                    mhtml += "body{font-family:Arial;font-size:16px;padding:0;margin:0px;}";
                    mhtml += "h4{font-family:Arial;font-size:16px;font-style:italic;font-weight:normal;margin-bottom:5px;}";
                    mhtml += "</style></head><body>";  
                    mhtml += "<h3>Messages From My Host</h3>";  
                    mhtml += app.getPlayer().getHostMessages(app.getPropertyCode());
                    mhtml += "</body></html>"; 
                    messages.loadDataWithBaseURL(null, mhtml, "text/html", "utf-8", null);
                }
                
    	        Button call = (Button)findViewById(R.id.button_call_host);
        		call.setOnClickListener(new View.OnClickListener() {            

        		    @Override
        			public void onClick(View v) {
        		        // Both click handlers read the host from the application at click time
        		        // instead of keeping the host object from this pass, so they act on
        		        // whatever host is current then.
        		        BoydDroidApplication app = (BoydDroidApplication)getApplication();        		            

    		            try {
    		                Intent intent = new Intent(
        	                        android.content.Intent.ACTION_CALL, Uri.parse(
        	                                "tel:"+app.getPlayer().getHost(app.getPropertyCode()).getString("phone").replace("-", "")));
                            // NEW_TASK starts the dialer as its own task; ACTION_CALL places the
                            // call directly and does not just open the dial pad.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	                startActivity(intent);
    		            } catch (JSONException e) {
    		                e.printStackTrace();
    		                Log.e(TAG, "phone error");
    		            }
        		    }
        		});		            	   
                
        		Button email = (Button)findViewById(R.id.button_email_host);
        		email.setOnClickListener(new View.OnClickListener() {            
        		
        		    @Override
        			public void onClick(View v) {
        		        BoydDroidApplication app = (BoydDroidApplication)getApplication();        		            
        		        
        		        try {
        		            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);           
        		            // EXTRA_EMAIL expects an array of addresses, so the single host
        		            // address is wrapped in a one-element array.
        		            String[] tos = {app.getPlayer().getHost(app.getPropertyCode()).getString("email")};
        		            emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
        		            // The message/rfc822 type limits the chooser to apps that handle email
        		            // messages.
        		            emailIntent.setType("message/rfc822");                
        		            startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "email error");
                        }
        		    }
        		});            
    	    } else {
    	       // No host for this property: the detail views stay hidden, and the error view is
    	       // shown.
    	       hasHost.setVisibility(View.GONE);
               error.setVisibility(View.VISIBLE);    	       
    	    }
		} catch (JSONException e1) {
		    // A JSON failure ends the layout at the failing field, so views filled before it stay
		    // set and later ones keep their layout defaults.
		    e1.printStackTrace();
		}
	}
	
    @Override
	protected void onResume(){
    	super.onResume();
    	BoydDroidApplication app = (BoydDroidApplication)getApplication();    	
    	if (this.propCode != app.getPropertyCode()) {
    		onPropertyChange();
    	}
	}    
    
    @Override
    protected void onPropertyChange() {   	
    	
    	BoydDroidApplication app = (BoydDroidApplication)getApplication();
    	// This repeats the onCreate flow for the new code but keeps the current content view, so
    	// the old host's views must be hidden while loading.
    	app.getPlayer().loadHostInfo(app.getPropertyCode());
		propCode = app.getPropertyCode();
		
		if (propCode == null) {
	
			Intent myIntent = new Intent();
			myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.CasinoSelection");
			startActivityForResult(myIntent, CasinoSelection.SWITCH_CASINO);
			
		} else {			
			if (app.getPlayer().isLoadingHost()) {
				//display dialog
				View hasHost = findViewById(R.id.has_host);
		          // Both views are hidden so that neither the previous host's details nor the
		          // error view shows behind the spinner until doLayout runs.
		          hasHost.setVisibility(View.GONE);
		          View error = findViewById(R.id.error);
		          error.setVisibility(View.GONE);
		          		showDialog(PROGRESS_DIALOG);            
			} else {
				doLayout();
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

    /**
     * The dialog is built once per id, but the thread is started in onPrepareDialog, so each
     * showDialog, including one after every property change, gets a fresh polling thread.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(PlayerHost.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading...");        
            // onPrepareDialog, which runs on every show, starts the polling thread
            return progressDialog;
        default:
            return null;
        }
    }
    
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch(id) {
        case PROGRESS_DIALOG:
            progressThread = new ProgressThread(handler);
            progressThread.start();            
        // The PROGRESS_DIALOG case falls through into the empty default, which does nothing.
        default:
        }
    }    
       
	
	/********************************/
    // Handler & ProgressThread
    /********************************/
    // Receives the thread's message once loading is done, closes the dialog and builds the layout
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");
            // Any message from the thread carries 1000, so this branch runs for each message it
            // sends.
            if (total >= 100)
            {                   
                dismissDialog(PROGRESS_DIALOG);
                doLayout();
                progressThread.setState(ProgressThread.STATE_DONE);
            }
        }
    };
    
    ProgressDialog progressDialog;
    ProgressThread progressThread;
    static final int PROGRESS_DIALOG = 0;
    /** Nested class that polls until the host info has finished loading */
    private class ProgressThread extends Thread {
        Handler mHandler;
        // Class constants defining state of the thread
        final static int STATE_DONE = 0;
        final static int STATE_RUNNING = 1;  
        int mState;
        int total;
        ProgressThread(Handler h) {
            mHandler = h;
        }
        // Checks every 100 ms whether loading is done and then
        // sends a message to the Handler, which updates the UI.
        public void run() {
            mState = STATE_RUNNING;   
            total = 0;
            BoydDroidApplication app = (BoydDroidApplication)getApplication();
            while (mState == STATE_RUNNING) {
                // The method Thread.sleep throws an InterruptedException if Thread.interrupt() 
                // were to be issued while thread is sleeping; the exception must be caught.
                try {
                    // Control speed of update (but precision of delay not guaranteed)
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e("ERROR", "Thread Interrupted");
                }
                // mState is checked again after the sleep so that a stop from onDestroy during the
                // sleep prevents the message.
                if (mState == STATE_RUNNING && !app.getPlayer().isLoadingHost()) {
                    mState = STATE_DONE;
                    // 1000 clears the handler's threshold of 100, and STATE_DONE ends the loop
                    // after this pass.
                    total = 1000;
                    Message msg = mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("total", total);
                    msg.setData(b);
                    mHandler.sendMessage(msg);                    
                }
                total++;
            }
        }
        /* sets the current state for the thread,
         * used to stop the thread */
        public void setState(int state) {
            mState = state;
        }
    }   
}
