/*
 * Shows the player's preferences in an expandable list built by PreferencesAdapter, with the same
 * spinner-and-poller wait as the messages screen. onCreate asks the application to load
 * preferences, and a false answer shows PROGRESS_DIALOG. Creating that dialog starts a
 * ProgressThread that polls isLoadingPreferences every 100 ms and posts one message, and handler
 * then dismisses the dialog and calls doLayout. Each onStop sends the player's preferences with
 * updatePreferences.
 */
package com.calnelix.android.boydDroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.calnelix.android.boydDroid.util.BoydDroidActivity;
import com.calnelix.android.boydDroid.util.PreferencesAdapter;

public class PlayerPreferences extends BoydDroidActivity {
    static final int PROGRESS_DIALOG = 0;
	private static final String TAG = "PlayerPreferences"; 
    private ExpandableListView mList;
    private String propCode = null;

    Button button;
    ProgressThread progressThread;
    ProgressDialog progressDialog;

    // Define the Handler that receives messages from the thread and shows the layout once loading is done
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// Bundle.getInt gives 0 for a missing key, so only the completion message, which
        	// carries 1000, passes the >= 100 test.
        	int total = msg.getData().getInt("total");

        	// Dismiss the progress dialog once the thread reports that loading has finished
    		if (total >= 100){
    			dismissDialog(PROGRESS_DIALOG);
    			doLayout();
    			progressThread.setState(ProgressThread.STATE_DONE);
    		}
        }
    };

    /** Nested class that polls until the preferences have been loaded */
		private class ProgressThread extends Thread {
    	 // Set static constants for the thread's state
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
        /**
         * Written by setState from the UI thread and read by the loop, so it is how polling stops:
         * STATE_DONE ends run at the next check.
         */
        int mState;
        int total;
        Handler mHandler;
        // Constructor with an argument that specifies Handler on main thread
        // to which messages will be sent by this thread.
        ProgressThread(Handler h) { mHandler = h; }
        // Override the run() method that will be invoked automatically when
        // the thread is started. The thread checks the loading state every 100 ms
        // and sends a message to the Handler on the main UI thread when loading is done.
        public void run() {
           mState = STATE_RUNNING;
           total = 0;
           BoydDroidApplication app = (BoydDroidApplication) getApplication();
           while (mState == STATE_RUNNING) {
           // The method Thread.sleep throws an InterruptedException if Thread.interrupt()
           // were to be issued while thread is sleeping; the exception must be caught.
           try {
               Thread.sleep(100);
           	} catch (InterruptedException e) {
               // The interrupt is only logged and polling continues; only mState ends the loop.
               Log.e("ERROR", "Thread Interrupted");
           	}

           	// if the data is been loaded in the application set status to done
           	// and send a message to the main thread
           	if (mState == STATE_RUNNING && !app.getPreferences().isLoadingPreferences()){
           		mState = STATE_DONE;
           		// Any value of 100 or more satisfies the handler, so this message always closes
           		// the dialog.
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
        public void setState(int state) {
           mState = state;
        }
     }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_preferences);
        super.setPropertyName();
        super.setHeroName(R.string.page_preferences);

        // Application Object
        BoydDroidApplication app = (BoydDroidApplication) this.getApplication();

        // verify that the data has been loaded
        // but dont load it again
        if(!app.loadPreferences()){
    		showDialog(PROGRESS_DIALOG);
        }else{
        	doLayout();
        }
    }
    
    /**
     * Called on the UI thread once preferences are ready. It sets a new adapter each time, so the
     * list reflects getPreferencesData at that moment.
     */
    public void doLayout(){
    	BoydDroidApplication app = (BoydDroidApplication) this.getApplication();
        mList = (ExpandableListView) findViewById(R.id.main_list);
        
        PreferencesAdapter mAdapter = new PreferencesAdapter(this,app.getPreferences().getPreferencesData());
        mList.setAdapter(mAdapter);
    }

    protected void onResume(){
    	super.onResume();
    	BoydDroidApplication app = (BoydDroidApplication) this.getApplication();
    	if(this.propCode != app.getPropertyCode()){
    		this.onPropertyChange();
    	}
	}
    
    /**
     * Does nothing here, so the property check in onResume has no visible effect on this screen.
     */
    protected void onPropertyChange(){
    	
	}

    /**
     * onStop runs each time the screen leaves view, so updatePreferences is called then and not
     * only when the activity finishes.
     */
    protected void onStop() {
		super.onStop();		

		BoydDroidApplication app = (BoydDroidApplication) this.getApplication();
		app.getPlayer().updatePreferences();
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
     * Invoked only the first time showDialog asks for PROGRESS_DIALOG on this activity, so the
     * poller starts once; a later showDialog reuses the same dialog without a new thread.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
       switch(id) {
       case PROGRESS_DIALOG:
          progressDialog = new ProgressDialog(PlayerPreferences.this);
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.setMessage("Loading...");
          progressThread = new ProgressThread(handler);
          progressThread.start();
          dialog = progressDialog;
          break;
       default:
          dialog = null;
       }
       return dialog;
    }
}
