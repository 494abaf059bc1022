/*
 * Shows the casino properties under region headings and reports back whether the user's pick
 * changed the current property. When the application has no properties data yet, onCreate shows a
 * spinner dialog, and creating that dialog starts a polling thread. The thread checks for the data
 * every 100 ms and posts a message once it exists; the handler then dismisses the dialog and
 * builds the list. doLayout flattens headings and property objects into one array, props, which
 * both the adapter and the click listener index by list position.
 */
package com.calnelix.android.boydDroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnelix.android.boydDroid.util.CasinoSelectionAdapter;
import com.calnelix.android.boydDroid.util.ListAdapterScrollListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick a casino property from a list grouped by region.
 *
 */
public class CasinoSelection extends Activity {
    private static final String TAG = "CasinoSelection";    
    private ListView mList;
    public JSONArray props;
    /**
     * Result codes passed to setResult; CASINO_CHANGED is sent only when app.setProperty returns
     * true for the clicked property.
     */
    public static final int CASINO_NOT_CHANGED = 0;
    public static final int CASINO_CHANGED = 1;
    /**
     * Request code that callers pass to startActivityForResult when they open this screen.
     */
    public static final int SWITCH_CASINO = 100;
    static final int PROGRESS_DIALOG = 0;
    ProgressDialog progressDialog;
    ProgressThread progressThread;
    /**
     * The handler is built during construction on the UI thread, so handleMessage runs there and
     * may dismiss the dialog and touch views. It acts only on a "total" of 100 or more; the thread
     * always sends 1000, so every message it sends passes.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");
            if (total >= 100) {
                dismissDialog(PROGRESS_DIALOG);
                doLayout();
                // Stops the polling loop in case it is still running after the list has been
                // built.
                progressThread.setState(ProgressThread.STATE_DONE);
            }
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BoydDroidApplication app = (BoydDroidApplication) getApplication();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.switch_casino);

        // The first showDialog for an id calls onCreateDialog, which starts the polling thread;
        // when the data is already loaded no thread is started.
        if (!app.getProperties().hasPropertiesData()) {
            showDialog(PROGRESS_DIALOG);
        } else {       
            doLayout();
        }
    }
    
    /**
     * Builds props in the fixed region order C, D, M: first the heading string from getRegions for
     * each region, then every property whose "region" equals that code. For example, properties A
     * (D) and B (C) give [heading C, B, heading D, A, heading M]. Properties with any other region
     * code are left out. A JSONException stops the build and leaves props partly filled.
     */
    public void doLayout() {
        BoydDroidApplication app = (BoydDroidApplication) getApplication();
        JSONArray propsIn;
        propsIn = app.getProperties().getPropertiesJSONArray();
        JSONObject reg = app.getProperties().getRegions();
        
        JSONArray regs = new JSONArray();
        regs.put("C");
        regs.put("D");
        regs.put("M");
        props = new JSONArray();
        
        try {
            
            for (int i=0; i<regs.length(); i++) {
                props.put(reg.getString(regs.getString(i)));
                for (int j=0; j<propsIn.length(); j++) {
                    if (propsIn.getJSONObject(j).getString("region").equals(regs.getString(i))) {
                        props.put(propsIn.getJSONObject(j));
                    }
                }    
            }
            
        } catch (JSONException e) {
            
            e.printStackTrace();
        }

        mList = (ListView) findViewById(R.id.main_list);
        CasinoSelectionAdapter mAdapter = new CasinoSelectionAdapter(this, props);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(new ListAdapterScrollListener(mAdapter));
        
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    BoydDroidApplication app = (BoydDroidApplication) getApplication();
                    
                    // A heading row holds a string, so getJSONObject throws for it and the empty
                    // catch leaves the screen open with no result set.
                    if (app.setProperty(props.getJSONObject(position).getString("propCode"))) {
                        setResult(CASINO_CHANGED);
                    } else {
                        setResult(CASINO_NOT_CHANGED);
                    }
                    // finish hands the chosen result code back to the activity that started this
                    // screen for a result.
                    finish();
                } catch (Exception e) {
                }
            }
      });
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
        // onCreateDialog runs only the first time this id is shown, so a later showDialog reuses
        // the dialog and does not start a second thread.
        switch(id) {
        case PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(CasinoSelection.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading...");
            progressThread = new ProgressThread(handler);
            progressThread.start();
            return progressDialog;
        default:
            return null;
        }
    }
    
    private class ProgressThread extends Thread {
        Handler mHandler;

        final static int STATE_DONE = 0;
        final static int STATE_RUNNING = 1;

        ProgressThread(Handler h) {
            mHandler = h;
        }

        public void run() {
            mState = STATE_RUNNING;
            total = 0;
            BoydDroidApplication app = (BoydDroidApplication) getApplication();
            
            while (mState == STATE_RUNNING) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e("ERROR", "Thread Interrupted");
                }
                
                
                // The state is checked again after the sleep, so a stop that arrives during the
                // sleep sends nothing.
                if (mState == STATE_RUNNING && app.getProperties().hasPropertiesData()) {
                    mState = STATE_DONE;
                    // 1000 is far above the handler's threshold of 100, so the message always ends
                    // the wait.
                    total = 1000;
                    
                    Message msg = mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("total", total);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                }

                // The counter grows each pass, but only the value 1000 ever reaches the handler.
                total++;

                
            }
        }

        public void setState(int state) {
            mState = state;
        }
        /**
         * Written by the UI thread through setState and read by the polling loop.
         */
        int mState;
        int total;
    }
}
