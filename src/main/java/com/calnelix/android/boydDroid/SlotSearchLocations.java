package com.calnelix.android.boydDroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calnelix.android.boydDroid.util.BoydDroidActivity;
import com.calnelix.android.boydDroid.util.MyViewFlipper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows where the chosen game sits: one map image plus a flipping list of location views, each
 * coloured by its zone letter. Reads the slotDenom, slotType and slotGame extras sent by
 * SlotSearch.
 */
public class SlotSearchLocations extends BoydDroidActivity {
  static final int PROGRESS_DIALOG    = 1;
  private static final String TAG = "SlotSearchLocations";
  protected BoydDroidApplication app;
  ProgressDialog progressDialog;
  ProgressThread progressThread;

  protected String mapUrl = null;
  protected JSONObject colors = null;
  
  final Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      int total = msg.getData().getInt("total");
      if (total >= 100){
        try{
          //because it is possible the dialog is not showing when the locations are
          //finished refreshing
          dismissDialog(PROGRESS_DIALOG);
        }catch(Exception e){
          //log an error and continue
          Log.d(TAG, "dismiss dialog error");
        }
        // Layout runs even if dismissal failed, so the locations still appear.
        doLayout();
        progressThread.setState(ProgressThread.STATE_DONE);
      }
    }
  };

  /**
   * The locations belong to the property they were loaded for, so a property change closes this
   * screen instead of reloading.
   */
  protected void onPropertyChange(){
    finish();
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (BoydDroidApplication) getApplication();
    setContentView(R.layout.slot_search_locations);
    setPropertyName();
    setHeroName(R.string.slot_locations);
    String slotDenom = getIntent().getStringExtra("slotDenom");
    String slotType = getIntent().getStringExtra("slotType");
    String slotGame = getIntent().getStringExtra("slotGame");
    TextView game = (TextView) findViewById(R.id.game);
    game.setText(slotGame);
    
    // Maps a zone letter to a background colour; N and S share one. A zone missing here makes
    // colors.getString throw in doLayout, and that location is left out.
    colors = new JSONObject();

    try {
      //zone colors
      colors.put("N", "#99cc67");
      colors.put("M", "#cd6667");
      colors.put("L", "#369946");
      colors.put("K", "#346768");
      colors.put("H", "#cc989a");
      colors.put("G", "#986828");
      colors.put("F", "#353895");
      colors.put("E", "#7e68b0");
      colors.put("J", "#9acccd");
      colors.put("P", "#cb2026");
      colors.put("Q", "#cb6827");
      colors.put("R", "#4b69b1");
      colors.put("S", "#99cc67");
      colors.put("C", "#999937");
      colors.put("A", "#652d92");
      colors.put("B", "#ffcc67");
      colors.put("D", "#999965");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // A true result means waiting behind the dialog until isLoadingSlotLocations reads false.
    // False builds the layout straight away.
    if(app.getProperty().loadSlotLocations(slotDenom, slotType, slotGame)){
      showDialog(PROGRESS_DIALOG);
    }else{
      doLayout();
    }
  }

  /**
   * Adds one view per location. Entries missing "psec" or "zone", or with a zone that has no
   * colour, are skipped because addView comes last. The map comes from the first entry that has
   * "map". mapUrl then stays set, so the map loads once per instance.
   */
  public void doLayout() {
    JSONArray slotLocations = app.getProperty().getSlotLocations();

    MyViewFlipper locations = (MyViewFlipper) findViewById(R.id.locations);

    for (int i = 0; i < slotLocations.length(); i++){
      try {
        JSONObject jo = slotLocations.getJSONObject(i);
        if(mapUrl == null && jo.has("map")){
          mapUrl = jo.getString("map");
          WebView map = (WebView) findViewById(R.id.webmap);
          // mapUrl is HTML-escaped because it goes inside a src attribute. The viewport setting
          // asks the WebView not to rescale the page for screen density.
          String html = "<html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" /></head><body><div><center><img src=\""+TextUtils.htmlEncode(mapUrl)+"\"/></center></div></body></html>";
          map.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);  
        }
        View v = getLayoutInflater().inflate(R.layout.slot_search_location_zone, null);
        TextView tv = (TextView) v.findViewById(R.id.location);
        tv.setText(jo.getString("psec"));
        tv = (TextView) v.findViewById(R.id.zone);
        tv.setText("Zone: " + jo.getString("zone"));
        v.setBackgroundColor(Color.parseColor(colors.getString(jo.getString("zone"))));
        locations.addView(v);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // With two or more returned locations the views rotate every 3000 ms (3 s), and a single
    // location stays still. The test counts returned entries, not views actually added.
    if(slotLocations.length() > 1){
      locations.setFlipInterval(3000);
      locations.startFlipping();
    }
  }

  /**
   * Polls isLoadingSlotLocations every 100 ms, sends one message with total 1000 once it reads
   * false, then stops.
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

    // Polls every 100 milliseconds until the slot locations have loaded, then
    // sends a message to the Handler on the main UI thread.

    public void run() {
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

        if(mState == STATE_RUNNING && !app.getProperty().isLoadingSlotLocations()){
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
    Dialog dialog = null;
    switch(id) {
    case PROGRESS_DIALOG:
      progressDialog = new ProgressDialog(this);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);      
      progressDialog.setMessage("Loading...");
      // Create a new thread to handle the updates to the progress bar
      // Pass it a handler so it can access view elements on the UI thread
      progressThread = new ProgressThread(handler);

      // Start the thread
      progressThread.start();
      dialog = progressDialog;
      break;
    default:
      dialog = null;
    break;
    }
    return dialog;
  }
}
