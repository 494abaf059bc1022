package com.calnelix.android.boydDroid;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelix.android.boydDroid.util.Adapter;
import com.calnelix.android.boydDroid.util.BoydDroidActivity;
import com.calnelix.android.boydDroid.util.ContentDetailFragment;
import com.calnelix.android.boydDroid.util.ListAdapterScrollListener;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists today's items for the chosen property, with the logged-in player's offers for today first.
 * Where the layout has a target_fragment pane, a tapped item shows beside the list instead of in a
 * new screen.
 */
public class TodayAt extends BoydDroidActivity {
  public static final String TAG = "TodayAt";
  static final int PROGRESS_DIALOG    = 0;
  BoydDroidApplication app;
  String propCode;
  JSONArray nav;
  Button button;

  ProgressDialog progressDialog;
  ProgressThread progressThread;

  private ListView mList;
  private Adapter mAdapter;
  
  final Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      int total = msg.getData().getInt("total");
      if (total >= 100){
        dismissDialog(PROGRESS_DIALOG);
        doLayout();
        progressThread.setState(ProgressThread.STATE_DONE);
      }
    }
  };

  /**
   * currentIntent is the item shown in the side pane, kept across recreation. targetViewCount
   * counts pane replacements.
   */
  private Intent currentIntent = null;
  private int targetViewCount = 0;

  /**
   * The pane fragment is removed before super saves state, because a fragment commit after that
   * save throws. onRestoreInstanceState, or onRestart when the screen was kept, rebuilds the pane
   * from the saved intent.
   */
  public void onSaveInstanceState(Bundle state) {
    if(currentIntent != null){
      state.putParcelable("currentIntent", currentIntent);
      clearTargetView();
    }
    super.onSaveInstanceState(state);
  }

  /** Back from the background without recreation: onRestoreInstanceState is not called. */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(currentIntent != null){
      setTargetView(currentIntent);
    }
  }

  public void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    if(state.containsKey("currentIntent")){
      setTargetView((Intent)state.getParcelable("currentIntent")); 
    }
  } 

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.today_at);
    app = (BoydDroidApplication) this.getApplication();
    propCode = app.getPropertyCode();
    // Without a property, CasinoSelection is opened for a result with request code SWITCH_CASINO,
    // and no layout is built here.
    if(propCode == null){
      Intent myIntent = new Intent();
      myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.CasinoSelection");
      this.startActivityForResult(myIntent, CasinoSelection.SWITCH_CASINO);
    }else{
      // Waits while either the property data or the offers are loading. The titles are set first
      // so they show behind the dialog.
      if(app.getProperty().isLoadingData() || app.getPlayer().isLoadingOffers()) {
        setPropertyName();
        setHeroName(R.string.page_today);
        setXLargeHero();
        showDialog(PROGRESS_DIALOG);
      }else{
        doLayout();
      }
    }
  }

  public void doLayout(){

    setPropertyName();
    setHeroName(R.string.page_today);
    setXLargeHero();
    
    TextView date = (TextView) findViewById(R.id.date);
    // Full weekday name, full month name, unpadded day of month and four-digit year, in the
    // default locale.
    date.setText(String.format("%1$tA, %1$tB %1$te, %1$tY",  Calendar.getInstance()));

    if(app.getPlayer().isLoggedIn()){
      // Property items are appended after the offers, so offers come first. With no offers, the
      // property list is used alone. A JSON error partway through keeps the items appended so far.
      nav = app.getPlayer().getOffersForToday();
      try{
        JSONArray typeNav = app.getProperty().getToday();
        if(nav == null){
          nav = typeNav;
        }else{
          if(typeNav != null && typeNav.length() > 0){
            for(int i = 0; i < typeNav.length(); i ++){
              nav.put(typeNav.getJSONObject(i));
            }
          }
        }
      }catch(JSONException e){
        e.printStackTrace();
      } 
    }else{
      nav = app.getProperty().getToday();
    }
    // With nothing to show, mList is never set up, which onPropertyChange allows for.
    if(nav == null || nav.length() == 0){
      Toast.makeText(getBaseContext(), "Sorry, Nothing Found", Toast.LENGTH_SHORT).show();
    }else{
      mList = (ListView) findViewById(R.id.main_list);
      mAdapter = new Adapter(this, nav, mList);
      mList.setAdapter(mAdapter);
      mList.setVisibility(View.VISIBLE);
      mList.setOnScrollListener(new ListAdapterScrollListener(mAdapter));
      mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
          try{
            Intent myIntent = new Intent();
            myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetail");
            // The clicked position is used directly as an index into nav.
            myIntent.putExtra("json_object", nav.getJSONObject(position).toString());
            // setTargetView returns true when the side pane took the item; a new screen is started
            // only otherwise.
            if(!setTargetView(myIntent)){
              startActivity(myIntent);
            }
          }catch(Exception e){
            Toast.makeText(getBaseContext(), "Error "+e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        }});
    }
    // A null intent makes the pane, when present, show the first item of nav.
    setTargetView(null);
  }

  /**
   * Clears the pane and hides the old list while new property data loads behind the dialog.
   */
  @Override 
  protected void onPropertyChange(){
    setPropertyName();
    setXLargeHero();
    clearTargetView();
    // the old property's item is not to come back when the screen is restored
    currentIntent = null;
    showDialog(PROGRESS_DIALOG);
    // the list only exists once something was found
    if(mList != null){
      mList.setVisibility(View.GONE);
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
   * Builds the loading dialog; onPrepareDialog starts the polling thread, whose handler dismisses
   * the dialog once loading ends.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch(id) {
    case PROGRESS_DIALOG:
      progressDialog = new ProgressDialog(this);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);      
      progressDialog.setMessage("Loading...");
      dialog = progressDialog;
      break;
    default:
      dialog = null;
    break;
    }
    return dialog;
  }

  /**
   * Runs on every show, also when the dialog is shown again for a property change, so each load
   * gets its own polling thread.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    if (id == PROGRESS_DIALOG) {
      // Create a new thread to handle the updates to the progress bar
      // Pass it a handler so it can access view elements on the UI thread
      progressThread = new ProgressThread(handler);

      // Start the thread
      progressThread.start();
    }
  }

  /**
   * Same polling scheme as the other screens: a single message with total 1000, sent when neither
   * load is running.
   */
  private class ProgressThread extends Thread {
    // Constants for state of the thread
    static final int STATE_DONE = 0;
    static final int STATE_RUNNING = 1;

    // Declare a Handler to send messages to UI thread
    Handler mHandler;

    // Variable to hold current state of this thread
    int mState;

    // Variable to record the progress
    int total;

    // Constructor with an argument that specifies Handler on main thread
    // to which messages will be sent by this thread.

    ProgressThread(Handler h) {
      mHandler = h;
    }

    // Polls every 100 milliseconds until the property data and offers have
    // loaded, then sends a message to the Handler on the main UI thread.

    public void run() {
      BoydDroidApplication app = (BoydDroidApplication) TodayAt.this.getApplication();
      mState = STATE_RUNNING;   
      total = 0;
      while (mState == STATE_RUNNING) {
        // The method Thread.sleep throws an InterruptedException if Thread.interrupt() 
        // were to be issued while thread is sleeping; the exception must be caught.
        try {
          // Control speed of update (but precision of delay not guaranteed)
          Thread.sleep(100);
        } catch (InterruptedException e) {
          Log.e("ERROR", "Thread Interrupted");
        }

        if(mState == STATE_RUNNING && !app.getProperty().isLoadingData() && !app.getPlayer().isLoadingOffers()){
          // Loading finished, so stop polling
          mState = STATE_DONE;            
          // Set total to 100% so handler will dismiss dialog
          total = 1000;             
          // Build message and data and send to Handler
          Message msg = mHandler.obtainMessage();
          Bundle b = new Bundle();
          b.putInt("total", total);
          msg.setData(b);
          mHandler.sendMessage(msg);
        }            
        total++;
      }
    }

    // Set current state of thread (use state=STATE_DONE to stop thread)

    public void setState(int state){
      mState = state;
    }
  } 

  
 /**
  * Shows an item in the side pane and returns true, or returns false so the caller starts
  * ContentDetail itself. Needs API level 11 or later, where fragments exist, and a layout with
  * target_fragment. Build.VERSION.SDK is a string, hence the parse. A null intent means the first
  * item of nav, and false if that can't be read. The intent always gets hideHero.
  */
 public boolean setTargetView(Intent myIntent) {
   if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 11){
     if (findViewById(R.id.target_fragment) != null) {
       if (myIntent == null) {
         if (nav == null) return false;
         myIntent = new Intent();
         myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetail");
         try {
           myIntent.putExtra("json_object", nav.getJSONObject(0).toString());
         }catch(JSONException e){
           e.printStackTrace();
           return false;
         }
       }
       currentIntent = myIntent;
       myIntent.putExtra("hideHero", true);
       targetViewCount++;
       ContentDetailFragment details = ContentDetailFragment.newInstance(myIntent);
     
       // Execute a transaction, replacing any existing fragment
       // with this one inside the frame.
       FragmentTransaction ft = getFragmentManager().beginTransaction();
       // replace swaps out any fragment already in the pane, so repeated taps don't stack
       // fragments.
       ft.replace(R.id.target_fragment, details);
       ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
       ft.commit();
       return true;
     }
   }
   return false;
  }
  
  /**
   * Removes whatever fragment is in the pane, if any, under the same API level and layout checks
   * as setTargetView.
   */
  public void clearTargetView() {
    if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 11){
      if (findViewById(R.id.target_fragment) != null) {
        ContentDetailFragment details = (ContentDetailFragment) getFragmentManager().findFragmentById(R.id.target_fragment);
        if (details != null) {
          FragmentTransaction ft = getFragmentManager().beginTransaction();
          ft.remove(details);
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
          ft.commit();
        }
      }
    }
  }
}
