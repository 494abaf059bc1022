/*
 * Shows the benefits list for the current property, or opens casino selection first when no
 * property code is set. When the benefits are still loading, onCreate shows a spinner dialog, and
 * creating that dialog starts a ProgressThread. The thread checks the loading flag every 100 ms
 * and posts one message to handler, which closes the dialog and builds the list through doLayout
 * on the UI thread. propCode holds the code seen at creation so that onResume can call
 * onPropertyChange once the application's code differs. onDestroy stops the thread and drops
 * queued messages so that nothing reaches a destroyed screen.
 */
package com.calnelix.android.boydDroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;

import com.calnelix.android.boydDroid.util.BenefitsAdapter;
import com.calnelix.android.boydDroid.util.BoydDroidActivity;
import com.calnelix.android.boydDroid.util.ListAdapterScrollListener;

public class PlayerBenefits extends BoydDroidActivity {

	private static final String TAG = "PlayerBenefits";
	Button button;
	private TabHost mTabHost;
	private ListView mList;
	/**
	 * Filled in onCreate and compared in onResume to detect a property switch made on another
	 * screen.
	 */
	private String propCode = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_benefits);
		super.setPropertyName();
		setHeroName(R.string.page_benefits);
		
		BoydDroidApplication app = (BoydDroidApplication)getApplication();
		
		this.propCode = app.getPropertyCode();
		
		// With no property chosen, no list is built; the selection screen is started with the
		// SWITCH_CASINO request code instead.
		if (this.propCode == null) {
			
			Intent myIntent = new Intent();
			myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.CasinoSelection");
			startActivityForResult(myIntent, CasinoSelection.SWITCH_CASINO);
			
		} else {
			// While benefits are still loading, building the list now would show incomplete data,
			// so the list is built later by handler.
			if (app.getProperty().isLoadingBenefits()) {
				//display dialog
				showDialog(PROGRESS_DIALOG);				
			} else {
				doLayout();
			}
		}		
	}
	
    public void doLayout() {
	
    	BoydDroidApplication app = (BoydDroidApplication)getApplication();
    	
    	mList = (ListView)findViewById(R.id.main_list);
		// The adapter is given the benefits the property holds at this moment; it must run on the
		// UI thread, which is why only onCreate and handler call it.
		BenefitsAdapter mAdapter = new BenefitsAdapter(this, app.getProperty().getPropertyBenefits());
		mList.setAdapter(mAdapter);		
		mList.setOnScrollListener(new ListAdapterScrollListener(mAdapter));
    }
    
    @Override
	protected void onResume(){
    	super.onResume();
    	BoydDroidApplication app = (BoydDroidApplication)getApplication();    	
    	// onPropertyChange runs whenever the captured code and the application's current code are
    	// not the same reference.
    	if (this.propCode != app.getPropertyCode()) {
    		onPropertyChange();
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

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case PROGRESS_DIALOG:
            // The framework calls onCreateDialog only the first time this id is shown, so in this
            // class the polling thread starts on that first show only.
            progressDialog = new ProgressDialog(PlayerBenefits.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading...");
            progressThread = new ProgressThread(handler);
            progressThread.start();            
            return progressDialog;
        default:
            return null;
        }
    }
	
    /********************************/
    // Handler & ProgressThread
    /********************************/    
    // Receives the thread's message once loading is done, closes the dialog and builds the layout
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The thread always sends 1000, so any message it sends passes the >= 100 test.
            int total = msg.getData().getInt("total");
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
    /** Nested class that polls until the benefits have finished loading */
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
            	// mState is checked again after the sleep so that a stop requested during the
            	// sleep sends no message.
            	if (mState == STATE_RUNNING && !app.getProperty().isLoadingBenefits()) {
 
            		mState = STATE_DONE;
            		// 1000 clears the handler's threshold of 100; because mState is now
            		// STATE_DONE, the loop ends after this pass, and the later increment to 1001
            		// is never read.
            		total = 1000;
            		// Send message (with current value of  total as data)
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
