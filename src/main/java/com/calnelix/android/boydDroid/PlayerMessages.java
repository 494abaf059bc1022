/*
 * Shows the player's messages as a generated HTML page in a WebView, held behind a spinner while
 * the application still reports that messages are loading. onCreate either lays out at once or
 * shows PROGRESS_DIALOG. Creating that dialog starts a ProgressThread, which checks the player's
 * loading flag every 100 ms and posts one message to handler. handler then dismisses the dialog
 * and calls doLayout on the UI thread. doLayout assembles the page from the property's detail
 * content and the player's info, tier and message markup, then wires link clicks and a JavaScript
 * bridge named book that start other screens.
 */
package com.calnelix.android.boydDroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;

import com.calnelix.android.boydDroid.util.BoydDroidActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerMessages extends BoydDroidActivity {
    static final int PROGRESS_DIALOG = 0;
	private static final String TAG = "PlayerMessages"; 
    private ListView mList;
    private WebView wv;
    private String propCode = null;

    Button button;
    ProgressThread progressThread;
    ProgressDialog progressDialog;

    // Define the Handler that receives messages from the thread and shows the layout once loading is done
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// Bundle.getInt gives 0 for a missing key, so only the completion message, which
        	// carries 1000, passes the >= 100 test below.
        	int total = msg.getData().getInt("total");

        	// Dismiss the progress dialog once the thread reports that loading has finished
    		if (total >= 100){
    			dismissDialog(PROGRESS_DIALOG);
    			doLayout();
    			// The thread has already set itself to done before sending, so this repeat leaves
    			// the loop stopped whatever the timing.
    			progressThread.setState(ProgressThread.STATE_DONE);
    		}
        }
    };

    /** Nested class that polls until the messages have been loaded */
		private class ProgressThread extends Thread {
    	 // Set static constants for the thread's state
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
        /**
         * mState is the only stop signal: the loop runs while it equals STATE_RUNNING, and
         * setState from the UI thread ends it at the next check.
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
               // An interrupt is only logged and the loop goes on; interrupting does not end the
               // thread, only mState does.
               Log.e("ERROR", "Thread Interrupted");
           	}

           	// if the data is been loaded in the application set status to done
           	// and send a message to the main thread
           	if (mState == STATE_RUNNING && !app.getPlayer().isLoadingMessages()){
           		mState = STATE_DONE;
           		// Any value of 100 or more satisfies the handler's test, so 1000 always closes the
           		// dialog.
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
        setContentView(R.layout.player_messages);
        super.setPropertyName();
        super.setHeroName(R.string.page_messages);

        // Application Object
        BoydDroidApplication app = (BoydDroidApplication) this.getApplication();

        propCode = app.getPropertyCode();

        // verify that the data has been loaded
        // but dont load it again
        if(app.getPlayer().isLoadingMessages()){
    		showDialog(PROGRESS_DIALOG);
        }else{
        	doLayout();
        }
    }

    /**
     * Reached on the UI thread only once loading has finished, from onCreate or from handler. It
     * rebuilds the whole page and rebinds the WebView's clients and bridge on every call.
     */
    public void doLayout(){

    	BoydDroidApplication app = (BoydDroidApplication) this.getApplication();
    	JSONObject detailContent = app.getProperties().getDetailContent();

    	wv = (WebView)findViewById(R.id.messages);

    	JSONObject info = app.getPlayer().getInfo();
    	String mhtml =
        "<html><head>" +
        "<meta name=\"viewport\" content=\"user-scalable=no\" />";
    	mhtml += "<script type=\"text/javascript\" src=\"file:///android_asset/jquery-1.3.2.js\"></script>";
    	mhtml += "<script type=\"text/javascript\" src=\"file:///android_asset/content_detail.js\"></script>";
    	// optString yields an empty string when the key is absent, so a missing style block just
    	// drops out of the head.
    	mhtml += detailContent.optString("styles");
    	mhtml += detailContent.optString("stylesMessages");
    	mhtml += "<style>";
    	// The lower-cased tier name picks the card's background asset: a tier named Gold loads
    	// card_gold_reflection.png from the assets.
    	mhtml += "div.cardHead{background-image:url(file:///android_asset/card_"+app.getPlayer().getTierName().toLowerCase()+"_reflection.png)}";
    	mhtml += "</style></head><body>";
    	// If first_name or last_name is missing, getString throws before the concatenation is
    	// assigned, so the whole card header is left out and the page still builds.
    	try{
    	mhtml += "<div class=\"cardHead  "+app.getPlayer().getTierName().toLowerCase()+"\"><span class=\"n\">"+info.getString("first_name")+" "+info.getString("last_name")+"</span><span class=\"t\">"+app.getPlayer().getTierName()+"</span></div>";
    	}catch(JSONException e){e.printStackTrace();}
      
        // The messages are inserted as raw HTML, so their markup and any book calls in it reach
        // the page unchanged.
        mhtml += app.getPlayer().getMessages();
        mhtml += "</body></html>";


    	WebSettings settings = wv.getSettings();
    	settings.setJavaScriptEnabled(true);

    	wv.clearCache(true);

    	wv.setWebChromeClient(new WebChromeClient());

    	final class MyWebViewClient extends WebViewClient {
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			BoydDroidApplication app = (BoydDroidApplication) getApplication();
    			TelephonyManager tm = (TelephonyManager)app.getSystemService(TELEPHONY_SERVICE); 

    			// Only a logged-in player's links under this prefix get the extra parameters;
    			// every other URL, null included, takes the else branch as it is.
    			if (app.getPlayer().isLoggedIn() && url != null && url.startsWith("https://www.players-portal.example/")){

    				String uri;    				
    				// Picks the query separator: a URL that already has ? gets
    				// &deviceId=…&cookie=… appended, and one without gets ?deviceId=…&cookie=….
    				if(url.contains("?"))uri = url + "&";
    				else uri = url + "?";    				
    				uri += "deviceId="+tm.getDeviceId()+"&cookie="+app.getPlayer().getCookie();

    				// the session stays in the app's own web view, out of a browser's history
    				Intent myIntent = new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetailURL").putExtra("url", uri);
    				startActivity(myIntent);
    			} else {
    				// another page opens in a web view of its own, which has no bridge to the app
    				startActivity(new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetailURL").putExtra("url", url));
    			}

    			// every link leaves this page
    			return true;
    		}
    	}
    	wv.setWebViewClient(new MyWebViewClient());

    	// Its public methods become callable from the page's script as book.<method>(…) once the
    	// instance is registered below.
    	final class CallbackHandler {
    		public void Info(String string) {
    			Log.i("Callback Handle", string);
    		}
    		public void doDetailPage(int id, String url) {
    			BoydDroidApplication app = (BoydDroidApplication) getApplication();

    			// An id with a detail item opens ContentDetail with that item as a JSON string.
    			// Otherwise a non-empty url opens in whatever app handles ACTION_VIEW, and a null
    			// or empty one does nothing.
    			JSONObject jobj = app.getProperty().getDetailItem(id);
    			if(jobj == null){
    				if(url != null && ! url.equals("")){
    					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    					startActivity(myIntent);
    				}					
    			}else{
    				Intent myIntent = new Intent();
        			myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentDetail");
        			myIntent.putExtra("json_object",jobj.toString());
    					startActivity(myIntent);
    			}
    		}
    		public void doOffersPage(){
    			Intent myIntent = new Intent();
    			myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentTabs");
    			myIntent.putExtra("type", BoydDroidApplication.OFFERS);
    			startActivity(myIntent);
    		}
    		public void doHostPage(){
    			Intent myIntent = new Intent();
    			myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.PlayerHost");
    			startActivity(myIntent);
    		}
    		public void doRateApp(){
    			// The store link comes from the app_store_link string resource.
    			Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.app_store_link)));
    			startActivity(myIntent);
    		}
    	}
    	// The bridge is added before the page is loaded so that the page's scripts can reach book
    	// from their first run.
    	wv.addJavascriptInterface(new CallbackHandler(), "book");
    	wv.loadDataWithBaseURL(null, mhtml, "text/html", "utf-8", null);
    }

    /**
     * A property change refreshes only the property name header; the page keeps its content until
     * doLayout runs again.
     */
    protected void onPropertyChange(){
    	super.setPropertyName();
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
     * showDialog calls this only the first time PROGRESS_DIALOG is shown on an activity instance,
     * so one ProgressThread is started per managed dialog. Polling runs only while the spinner is
     * up.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
       switch(id) {
       case PROGRESS_DIALOG:
          progressDialog = new ProgressDialog(PlayerMessages.this);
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
