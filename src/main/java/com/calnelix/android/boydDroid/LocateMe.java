package com.calnelix.android.boydDroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.calnelix.android.boydDroid.util.BoydDroidActivity;
import com.calnelix.android.boydDroid.util.ListAdapterScrollListener;
import com.calnelix.android.boydDroid.util.LocateMeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the properties nearest-first when a GPS fix is known. If property data is not loaded yet,
 * a progress dialog is shown until it is.
 */
public class LocateMe extends BoydDroidActivity {
	ProgressDialog progressDialog;
	ProgressThread progressThread;
	static final int PROGRESS_DIALOG = 0;
	BoydDroidApplication app;
	String propCode;
	Button button;
	protected LocationListener locationListener;
	protected LocationManager locationManager;
	public Location currentLocation;
	public JSONArray props;
	private ListView mList;
	
	public static final String TAG = "LocateMe";

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (BoydDroidApplication) getApplication();
		
        locationManager = (LocationManager) getSystemService(
        		Context.LOCATION_SERVICE);
        
        // Null when the GPS provider has no previous fix. In that case doLayout keeps the
        // properties in their stored order.
        currentLocation = locationManager.getLastKnownLocation(
				LocationManager.GPS_PROVIDER);
        
        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
        	// Updates only replace currentLocation. A list that is already laid out is not
        	// re-sorted.
        	public void onLocationChanged(Location location) {
        		// Called when a new location is found by the GPS provider.
        		makeUseOfNewLocation(location);
        	}

        	public void onStatusChanged(String provider, int status, Bundle extras) {}

        	public void onProviderEnabled(String provider) {}

        	public void onProviderDisabled(String provider) {}
        };
        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
        		0, 0, locationListener);
 
		
		setContentView(R.layout.locate_me);
		
		// Without data, only the header is set here. The polling thread started by the dialog
		// calls doLayout once the data arrives.
		if(! app.getProperties().hasPropertiesData()) {
			setPropertyName();
			setHeroName(R.string.page_locate);
			
			showDialog(PROGRESS_DIALOG);			
		}
		else {
			doLayout();
		}
	}
	
	public void doLayout() {
		
		setPropertyName();
		setHeroName(R.string.page_locate);
		
		BoydDroidApplication app = (BoydDroidApplication)getApplication();
		props = app.getProperties().getPropertiesJSONArray();
		
		// If we have a current location sort the array by distance
		if(currentLocation != null) {
			// Pairs a distance in metres with the property's original index. compareTo sorts
			// ascending, so the nearest comes first. Collections.sort is stable, so equal
			// distances keep their original order.
			class Distance implements Comparable<Distance> {
			    private final float dist;
			    private final int id;
			    public Distance( float dist, int id ) {
			    	this.dist = dist;
			    	this.id = id;
			    }
			    public float distance() { return dist; }
			    public int id() { return id; }
			    public boolean equals( Object o ) {
			        return 
			           o instanceof Distance && 
			           ((Distance)o).dist == dist; 
			        }
			    public int hashCode() { 
			        return id; 
			    }
			    public int compareTo( Distance n ) {
			        return 
			           dist == n.distance() ? 0 : 
			           dist > n.distance() ? 1 : -1;
			        }
			    }			
			
			List<Distance> d = new ArrayList<Distance>();
			JSONObject item = new JSONObject();
			// One Location is reused for every property, with only its latitude and longitude
			// changed.
			Location destination = new Location("network");
			try {
				for (int i = 0; i < props.length(); i++) {
					// A missing or non-numeric latitude or longitude throws here. The whole sort
					// is then abandoned.
					item = props.getJSONObject(i);
					destination.setLatitude(item.getDouble("latitude"));
					destination.setLongitude(item.getDouble("longitude"));
					float dist = currentLocation.distanceTo(destination);
					d.add(new Distance(dist,i));
				}
				Collections.sort(d);
				JSONArray temp = new JSONArray();
				// Rebuilds the array in sorted order. For example, distances 500, 120, 300 at
				// indices 0, 1, 2 give the order 1, 2, 0.
				for(int i=0; i < d.size(); i++) {
					Distance dx = d.get(i);
					temp.put(props.getJSONObject(dx.id()));
				}
				// props is replaced only after a full rebuild, so a JSON failure leaves the
				// unsorted array in place.
				this.props = temp;
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
		
		mList = (ListView) findViewById(R.id.main_list);
		LocateMeAdapter mAdapter = new LocateMeAdapter(this, props);
		mList.setAdapter(mAdapter);
		mList.setOnScrollListener(new ListAdapterScrollListener(mAdapter));
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				try {
	                Intent myIntent = new Intent();
	                myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.CasinoInformation");
	                // position indexes props, which is the same array handed to the adapter, so
	                // sorted order is respected.
	                myIntent.putExtra("propCode", props.getJSONObject(position).getString("propCode"));
	                myIntent.putExtra("chooseLocation", true);
	                // Request code 100 is matched in onActivityResult. RESULT_FIRST_USER closes this
	                // screen too.
	                startActivityForResult(myIntent, 100);	
				} catch(Exception e) {
					Toast.makeText(getBaseContext(), "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	
	@Override
	protected void onPropertyChange() {
		BoydDroidApplication application = (BoydDroidApplication)this.getApplication();
		
		setPropertyName();
	}   
	
	// Define the Handler that receives messages from the thread and lays out the list once data is loaded
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");
			// The thread sends 1000 once data is present, which passes this threshold.
			if (total >= 100){
				dismissDialog(PROGRESS_DIALOG);
				doLayout();
				progressThread.setState(ProgressThread.STATE_DONE);
			}
		}
	};
	
	protected void makeUseOfNewLocation(Location location) {
		this.currentLocation = location;
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the GPS is not kept running for a screen that is gone
		locationManager.removeUpdates(locationListener);
		// a load that is still running must not reach this screen once it is gone: the stopped
		// thread sends nothing more, and a message it already sent is dropped
		if (progressThread != null) progressThread.setState(ProgressThread.STATE_DONE);
		handler.removeCallbacksAndMessages(null);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(LocateMe.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
			// onCreateDialog runs only the first time this dialog id is shown, so the polling
			// thread starts once per activity instance.
			progressThread = new ProgressThread(handler);
			progressThread.start();
			dialog = progressDialog;
			break;
		default:
		}
		return dialog;
	}
	
	/** Nested class that waits for the properties data to be loaded */
	private class ProgressThread extends Thread {
		// Class constants defining state of the thread
		final static int STATE_DONE = 0;
		final static int STATE_RUNNING = 1;

		Handler mHandler;

		// Set the current state of the thread
		public void setState(int state) {
			mState = state;
		}

		// Constructor with an argument that specifies Handler on main thread to which messages will be sent by this thread.
		ProgressThread(Handler h) {
			mHandler = h;
		}

		// Poll until the properties data is available, then notify the Handler on the main UI thread.
		public void run() {
			mState = STATE_RUNNING;   
			total = 0;
			BoydDroidApplication app = (BoydDroidApplication)getApplication();
			// Polls every 100 ms. An interrupt is only logged and the loop keeps going.
			while (mState == STATE_RUNNING) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e("ERROR", "Thread Interrupted");
				}
				if(mState == STATE_RUNNING && app.getProperties().hasPropertiesData()) {
					mState = STATE_DONE;
					// The value is copied into the Bundle before total++, so the handler always
					// receives 1000.
					total = 1000;
					 // Send message (with current value of total as data) to Handler on UI thread.
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("total", total);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}

				total++;
			}
		}

		// Current state of the thread
		int mState;
		// Current index of progress
		int total;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
		case 100: 
			if(resultCode == RESULT_FIRST_USER) {
				finish();
			}
		}
    }
	
}
