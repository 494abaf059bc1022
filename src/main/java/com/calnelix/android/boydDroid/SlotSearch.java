package com.calnelix.android.boydDroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.calnelix.android.boydDroid.util.BoydDroidActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick a slot denomination, type and game from the property's slot search data, then
 * opens SlotSearchLocations with the three picks as string extras. Games are fetched again each
 * time the denomination or type changes.
 */
public class SlotSearch extends BoydDroidActivity {
  static final int PROGRESS_DIALOG    = 0;
  private static final String TAG = "SlotSearch";
  protected BoydDroidApplication app;
  ArrayList<Denom> denomsArray;
  ProgressDialog progressDialog;
  ProgressThread progressThread;
  ProgressDialog gamesProgressDialog;
  GamesProgressThread gamesProgressThread;

  private String slotDenom = null;
  private String slotType = null;
  private String slotGame = null;

  /**
   * Runs on the UI thread. ProgressThread sends only once loading has stopped, and always with
   * total 1000, so this check passes on that single message. The thread has already marked itself
   * done before sending, so setState(STATE_DONE) repeats that.
   */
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
   * Same threshold as handler. The sending GamesProgressThread has already left its loop, so
   * nothing needs stopping here.
   */
  final Handler gamesHandler = new Handler() {
    public void handleMessage(Message msg) {
      int total = msg.getData().getInt("total");
      if (total >= 100){
        doGames();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (BoydDroidApplication) getApplication();
    setContentView(R.layout.slot_search);
    // While slot search data is still loading, showing the dialog starts the polling thread, and
    // its handler calls doLayout. Otherwise the data is ready and layout runs now.
    if(app.getProperty().isLoadingSlotSearch()){
      showDialog(PROGRESS_DIALOG);
    }else{
      doLayout();
    }
  }
  /**
   * Fills the denomination and type spinners. A bad denomination entry is skipped on its own. Any
   * other JSON error leaves the rest of the spinner setup undone, but the locations button below
   * is still wired.
   */
  public void doLayout() {
    Spinner denomSpinner = (Spinner) findViewById(R.id.spinner_denom);
    Spinner typeSpinner = (Spinner) findViewById(R.id.spinner_type);

    JSONObject slotSearch = app.getProperty().getSlotSearch();
    try {
      JSONArray denomNames = slotSearch.getJSONObject("denominations").names();
      denomsArray = new ArrayList<Denom>();
      for(int i = 0; i < denomNames.length(); i++){
        try {
          String denom = denomNames.getString(i);
          denomsArray.add(new Denom(denom, slotSearch.getJSONObject("denominations").getString(denom)));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      // Sorting uses Denom's own ordering, and the adapter wraps this same list, so a spinner
      // position is also an index into denomsArray.
      Collections.sort(denomsArray);

      ArrayAdapter<Denom> dAdapter = new ArrayAdapter<Denom>(this,
              android.R.layout.simple_spinner_item, denomsArray);
        
      dAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      
      denomSpinner.setAdapter(dAdapter);
      // A spinner reports its initial selection once laid out, so both listeners fire without user
      // action. Whichever fires first finds the other field still null and only shows the loading
      // placeholder.
      denomSpinner.setOnItemSelectedListener(new DenomSelectedListener());
      
      // Only the values of "types" are listed. Their keys are dropped, and the values are sorted
      // for display.
      JSONArray ta = slotSearch.getJSONObject("types").toJSONArray(slotSearch.getJSONObject("types").names());
      ArrayList<String> types = new ArrayList<String>(ta.length());
      for (int i = 0;i < ta.length(); i++) types.add(ta.getString(i));
      Collections.sort(types);
      ArrayAdapter<String> tAdapter = new ArrayAdapter<String>(this,
              android.R.layout.simple_spinner_item, types);
      tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      typeSpinner.setAdapter(tAdapter);
      typeSpinner.setOnItemSelectedListener(new TypeSelectedListener());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Button locationsButton = (Button) findViewById(R.id.button_show_locations);
    locationsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // slotGame is only set by GameSelectedListener, which is attached only after games load.
        // It is cleared whenever the denomination or type changes, so a game from an older pair
        // can't be sent.
        if(slotDenom == null || slotType == null || slotGame == null){
            Toast.makeText(getBaseContext(), "Please Select A Game", Toast.LENGTH_SHORT).show();
        }else{
          Intent myIntent = new Intent();
          myIntent.setClassName("com.calnelix.android.boydDroid",
              "com.calnelix.android.boydDroid.SlotSearchLocations");
          myIntent.putExtra("slotDenom", slotDenom);
          myIntent.putExtra("slotType", slotType);
          myIntent.putExtra("slotGame", slotGame);
          
          startActivity(myIntent);

        }
      }});

  }

  public class DenomSelectedListener implements AdapterView.OnItemSelectedListener {
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      // Valid only while the adapter wraps denomsArray unchanged; see the sort in doLayout.
      slotDenom = (denomsArray.get(pos)).name();
      loadGames();
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
  }

  public class TypeSelectedListener implements AdapterView.OnItemSelectedListener {
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      slotType = parent.getItemAtPosition(pos).toString();
      loadGames();
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
  }

  public class GameSelectedListener implements AdapterView.OnItemSelectedListener {
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      // Only records the pick; nothing is reloaded for a game change.
      slotGame = parent.getItemAtPosition(pos).toString();
      
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
  }
  /**
   * Resets the game choice and shows a disabled loading placeholder before fetching, so a game
   * from the previous pair can't be chosen. The listener is removed before the adapter swap so the
   * placeholder is never taken as a game. Each call with both fields set starts a new polling
   * thread, and every such thread calls doGames when loading stops.
   */
  public void loadGames(){
    slotGame = null;
    Spinner gameSpinner = (Spinner) findViewById(R.id.spinner_game);
    ArrayAdapter<CharSequence> gAdapter = ArrayAdapter.createFromResource(
        this, R.array.loading_array, android.R.layout.simple_spinner_item);
    gameSpinner.setOnItemSelectedListener(null);
    gameSpinner.setAdapter(gAdapter);
    gameSpinner.setEnabled(false);
    if(slotDenom != null && slotType != null){
      app.getProperty().loadSlotGames(slotDenom,slotType);
      gamesProgressThread = new GamesProgressThread(gamesHandler);
      gamesProgressThread.start();
    }
  }

  /**
   * Null slot games means no match. This shows the no-match placeholder, disables the spinner and
   * clears slotGame so the locations button refuses. Otherwise it lists the sorted game values,
   * with their keys dropped.
   */
  public void doGames(){
    Spinner gameSpinner = (Spinner) findViewById(R.id.spinner_game);
    try{
      if(app.getProperty().getSlotGames() != null){
        JSONArray ga = app.getProperty().getSlotGames().toJSONArray(app.getProperty().getSlotGames().names());
        ArrayList<String> games = new ArrayList<String>(ga.length());
        for (int i = 0;i < ga.length(); i++) games.add(ga.getString(i));
        Collections.sort(games);
        ArrayAdapter<String> gAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, games);
        gAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gameSpinner.setAdapter(gAdapter);
        gameSpinner.setOnItemSelectedListener(new GameSelectedListener());
        gameSpinner.setEnabled(true);
      }else{
        ArrayAdapter<CharSequence> gAdapter = ArrayAdapter.createFromResource(
    	    this, R.array.no_match_array, android.R.layout.simple_spinner_item);
        gameSpinner.setOnItemSelectedListener(null);
        gameSpinner.setAdapter(gAdapter);
        gameSpinner.setEnabled(false);
        slotGame = null;
      }
    }catch(JSONException e){
      e.printStackTrace();
    }

  }
  /**
   * Polls isLoadingSlotGames every 100 ms and sends exactly one message, with total 1000, when it
   * reads false; the loop then ends. total counts the passes in between, but that count is never
   * sent. An interrupt only logs, and polling goes on.
   */
  private class GamesProgressThread extends Thread {
    // Constants for state of the thread
    static final int STATE_DONE = 0;
    static final int STATE_RUNNING = 1;

    Handler mHandler;
    int mState;
    int total;

    // Constructor with an argument that specifies Handler on main thread
    // to which messages will be sent by this thread.

    GamesProgressThread(Handler h) {
      mHandler = h;
    }

    // Polls every 100 milliseconds until the slot games have loaded, then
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

        if(!app.getProperty().isLoadingSlotGames()){
          // Loading finished, so stop polling
          mState = STATE_DONE;            
          // Set total to 100% so handler will react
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

  // Implements a thread that waits for the slot search data to load
  // and then notifies the UI thread.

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

    // Polls every 100 milliseconds until the slot search data has loaded, then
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

        if(mState == STATE_RUNNING && !app.getProperty().isLoadingSlotSearch()){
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

  /**
   * Builds the loading dialog for PROGRESS_DIALOG and starts the thread whose handler dismisses
   * it. Any other id yields no dialog.
   */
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
