/*
 * Home screen activity whose layout depends on login state. Logged-in players get their tier card,
 * name, and the offers, account and benefits buttons, and the host and messages buttons may appear
 * later; guests get the property hero image and a login button. Both layouts then share the
 * navigation buttons, and opening the screen clears all notifications. Loads are started on the
 * application's player object. HostThread and MessagesThread poll its loading flags every 100 ms
 * and post to handlers on the main thread, which reveal the host or messages button.
 * onPropertyChange repeats the hero, host and messages steps for a newly selected property, and
 * onRestart requests fresh data.
 */
package com.calnelix.android.boydDroid;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelix.android.boydDroid.util.BoydDroidActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BoydDroid extends BoydDroidActivity {
	public static final String TAG = "BoydDroid";
    
	/**
	 * Replaced each time a host load is started; hostHandler calls setState on whatever thread is
	 * stored here when its message arrives.
	 */
	HostThread hostThread;
	MessagesThread messagesThread;
	
	/**
	 * Runs when the activity returns from being stopped and re-requests offers, messages, the
	 * current property, the properties list and account data. The property is refreshed only when
	 * a code is set, because the application creates its property object only in setProperty.
	 * Nothing here waits for the results.
	 */
	public void onRestart() {
		super.onRestart();
		BoydDroidApplication app = (BoydDroidApplication)getApplication();
		
		// load offers
		app.getPlayer().loadOffers(false);
		
		// check for messages
		app.getPlayer().loadMessages(false);
		
		// refresh current property
		if (app.getPropertyCode() != null) app.getProperty().loadPropertyData(false);
		
		// refresh properties list
		app.getProperties().loadPropertiesData(false);
		
		// refresh player data
		app.getPlayer().updateAccount(false);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        BoydDroidApplication app = (BoydDroidApplication)getApplication();
        
        // check for application-level properties
        if (app.getPropertyCode() != null) {
        	// Starts refreshing the selected property before the layout is chosen; without a code
        	// there is no property object to call.
        	app.getProperty().loadPropertyData(false);
        }
        
        // Login state picks the layout: main_player with the player card and player buttons, or
        // main with the hero image and login button.
        if (app.getPlayer().isLoggedIn()) {
        	
        	setContentView(R.layout.main_player);
        	
        	JSONObject info = app.getPlayer().getInfo();
        	
        	String uri;
        	int imageResource;
        	ImageView card = (ImageView)findViewById(R.id.card);
        	// The resource name is built from the tier, so a tier name of Gold gives
        	// drawable/card_home_gold, which getIdentifier resolves in this package and returns 0
        	// when no such drawable exists.
        	uri = "drawable/card_home_" + app.getPlayer().getTierName().toLowerCase();
        	// The card view is optional in the layout, so the lookup happens only when it is
        	// present.
        	if (card != null) {
        		imageResource = getResources().getIdentifier(uri, null, getPackageName());
        		card.setImageResource(imageResource);
        	}
        	
        	TextView pn = (TextView) findViewById(R.id.player_name);
        	// Player info lacking first_name or last_name throws here; the name then stays unset
        	// and the rest of the setup still runs.
        	try {
				pn.setText(info.getString("first_name") + " " + info.getString("last_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        	// bind action to buttons
        	ImageButton offersButton = (ImageButton)findViewById(R.id.button_offers);
        	// Offers open the shared tabs activity with the OFFERS type, the same route the stay,
        	// play, dine and entertain buttons take below.
        	offersButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	startTabsActivity(BoydDroidApplication.OFFERS);
                }
            });
        	
        	ImageButton accountButton = (ImageButton)findViewById(R.id.button_account);
        	accountButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Intent myIntent = new Intent();
                	myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.PlayerAccount");
                	startActivity(myIntent);
                }
            });
        	
        	ImageButton benefitsButton = (ImageButton)findViewById(R.id.button_benefits);
        	benefitsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Intent myIntent = new Intent();
                	myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.PlayerBenefits");
                	startActivity(myIntent);
                }
            });
        	
        	// load offers
        	app.getPlayer().loadOffers(false);
        	
        	// load account
        	app.getPlayer().updateAccount(false);
        	
        	// has host? if so display button
    		if (app.getPlayer().hasHost()) {
    			showHostButton();
    		} else if (app.getPropertyCode() != null) {

    			// With no host yet but a selected property, a host load for that code is started
    			// and HostThread polls until it ends. The handler then shows the button, but only
    			// if a host turned out to exist.
    			app.getPlayer().loadHostInfo(app.getPropertyCode());
            	hostThread = new HostThread(hostHandler);
        		hostThread.start();
    		}
    		
    		// has messages? if so display button
    		if (app.getPlayer().getMessages() == null) {
    			// Null means messages were never loaded, so a load and a poll thread are started.
    			// Loaded messages go straight to showMessagesButton, which still requires
    			// hasMessages.
    			app.getPlayer().loadMessages(false);
    			messagesThread = new MessagesThread(messagesHandler);
        		messagesThread.start();
    		} else {
    			showMessagesButton();
    		}
    		
    		// register C2DM if user wants Notifications
    		SharedPreferences settings = app.getSharedPreferences("BoydAccountPrefsFile", MODE_PRIVATE);
    		// Registration is requested when the opt-in key has never been written, or when the
    		// player opted in and push_id_on_server is absent or false. For example, empty
    		// settings register; opt-in true with push_id_on_server true does not; a stored opt-in
    		// of false never does.
    		if (!settings.contains("notifications_opt_in") ||
    				(settings.getBoolean("notifications_opt_in", false) && 
    						(!settings.contains("push_id_on_server") || !settings.getBoolean("push_id_on_server", false)))) {
    			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        		// C2DM uses the app extra, a PendingIntent, to identify this application, and the
        		// sender extra to name the account allowed to push to it.
        		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
        		registrationIntent.putExtra("sender", "push.sender@mail.example");
        		// The result arrives later as a REGISTRATION broadcast, which C2DMReceiver passes
        		// on to the player.
        		startService(registrationIntent);
    		}
    		
        } else {
	        setContentView(R.layout.main);
	        
	        ImageView hero = (ImageView)findViewById(R.id.hero);
	        // The property hero is set here only when the layout has no xlargeHero view; the large
	        // layout is left to setXLargeHero, which runs after both branches.
	        if (findViewById(R.id.xlargeHero) == null) {
				if (app.getPropertyCode() != null) {
			        // A property code of ABC, for example, gives drawable/hero_abc.
			        String uri = "drawable/hero_" + app.getPropertyCode().toLowerCase();
			        int imageResource = getResources().getIdentifier(uri, null, getPackageName());
			        hero.setImageResource(imageResource);
				}
	        }

	        /* OPTIONS */
	        
	        // LOGIN
	        Button buttonLogin = (Button)findViewById(R.id.button_login);
	        buttonLogin.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Login is started for a result with request code 0; this class defines no
	            	// onActivityResult of its own.
	            	startActivityForResult(new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.PlayerLogin"), 0);
	            }
	        });
        }
        
        // Runs after setContentView in either branch, so it works on whichever layout was
        // inflated; its boolean result is ignored here, unlike in onPropertyChange.
        setXLargeHero();
        
        // STAY
		Button buttonStay = (Button)findViewById(R.id.button_stay);
        // These lookups have no null checks, so both main and main_player must contain
        // button_stay, button_play, button_dine, button_entertain, button_locate and button_today.
        buttonStay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	startTabsActivity(BoydDroidApplication.HOTEL);
            }
        });
        
        // PLAY
        Button buttonPlay = (Button)findViewById(R.id.button_play);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	startTabsActivity(BoydDroidApplication.GAMING);
            }
        });
        
        // DINE
        Button buttonDine = (Button)findViewById(R.id.button_dine);
        buttonDine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	startTabsActivity(BoydDroidApplication.DINING);
            }
        });
        
        // ENTERTAIN
        Button buttonEntertain = (Button)findViewById(R.id.button_entertain);
        buttonEntertain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	startTabsActivity(BoydDroidApplication.ENTERTAIN);
            }
        });
        
        // LOCATE
        Button buttonLocate = (Button)findViewById(R.id.button_locate);
        buttonLocate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent myIntent = new Intent();
            	myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.LocateMe");
            	startActivity(myIntent);
            }
        });
        
        // TODAY
        Button buttonToday = (Button)findViewById(R.id.button_today);
        buttonToday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent myIntent = new Intent();
            	myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.TodayAt");
            	startActivity(myIntent);
            }
        });
        
        super.setPropertyName();
        
        // remove all notifications from the bar
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification from this app is cleared, including the one C2DMReceiver posts with
        // id 1, whose tap leads back to this activity.
        nm.cancelAll();
    }
    
    /**
     * Every content tab opens through here. The int, one of the application's DINING, HOTEL,
     * ENTERTAIN, GAMING or OFFERS values, travels as the type extra, the only extra ContentTabs
     * gets from this class.
     */
    public void startTabsActivity(int type) {
    	Intent myIntent = new Intent();
    	myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.ContentTabs");
    	myIntent.putExtra("type", type);

		startActivity(myIntent);
    }
    
    /**
     * Override of the BoydDroidActivity hook. After refreshing the name it updates either the
     * guest hero or the player's host and messages state; with no property code nothing past
     * setPropertyName runs.
     */
    @Override
    protected void onPropertyChange() {
    	BoydDroidApplication app = (BoydDroidApplication)getApplication();
    	
    	setPropertyName();
    	if (app.getPropertyCode() != null && !app.getPlayer().isLoggedIn()) {
    		// For guests the normal hero image is swapped only when setXLargeHero returns false.
    		if (!setXLargeHero()) {
    			ImageView hero = (ImageView)findViewById(R.id.hero);
    			String uri = "drawable/hero_" + app.getPropertyCode().toLowerCase();
    			int imageResource = getResources().getIdentifier(uri, null, getPackageName());
    			hero.setImageResource(imageResource);
    		}
    	} else if (app.getPropertyCode() != null && app.getPlayer().isLoggedIn()) {
    		setXLargeHero();
    		
    		// has host? if so display button
    		if (app.getPlayer().hasHost()) {
    			showHostButton();
    		} else if (app.getPlayer().getHost(app.getPropertyCode()) == null) {

    			// Unlike onCreate, a load starts only when no host is cached for this property
    			// code, so returning to an already loaded property does not reload it.
    			app.getPlayer().loadHostInfo(app.getPropertyCode());
            	hostThread = new HostThread(hostHandler);
        		hostThread.start();
    		}
    		
    		// has messages? if so display button
    		if (app.getPlayer().getMessages() == null) {
    			app.getPlayer().loadMessages(false);
    			messagesThread = new MessagesThread(messagesHandler);
        		messagesThread.start();
    		} else {
    			showMessagesButton();
    		}
    	}
    }
    
    /* HOST */
    
    private void showHostButton() {
		// Reveals the host button when the player has a host for the current property or hasHost
		// is true. The visibility check binds the listener only on the first reveal, and a layout
		// without button_host is skipped.
		BoydDroidApplication app = (BoydDroidApplication)getApplication();
		
		if (app.getPlayer().getHost(app.getPropertyCode()) != null || app.getPlayer().hasHost()) {
			ImageButton hostButton = (ImageButton)findViewById(R.id.button_host);
			if (hostButton != null && hostButton.getVisibility() != View.VISIBLE) {
				hostButton.setVisibility(View.VISIBLE);
				hostButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	Intent myIntent = new Intent();
		            	myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.PlayerHost");
		            	startActivity(myIntent);
		            }
		        });
			}
		}
	}
    
    /**
     * Handles messages on the main thread, so showHostButton may touch views. HostThread only ever
     * sends total 1000, which clears the 100 threshold; setState then marks as done the thread
     * currently stored in the field.
     */
    final Handler hostHandler = new Handler() {
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");
            if (total >= 100) {
            	showHostButton();
                hostThread.setState(HostThread.STATE_DONE);
            }
        }
    };
  
    /**
     * Polls the player's isLoadingHost flag every 100 ms and posts one message once loading has
     * stopped. It loads nothing itself, so loadHostInfo must already have been called.
     */
    private class HostThread extends Thread {
    	// Handler
        Handler mHandler;
        
        // Current state of the thread.
        int mState;
        
        // Progress value reported to the handler
        int total;

        // State-tracking constants
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
  
        HostThread(Handler h) {
        	mHandler = h;
        }
  
        @Override 
        public void run() {
            // Set at the start of run, so any setState made before the thread starts is
            // overwritten.
            mState = STATE_RUNNING;   
            total = 0;
            BoydDroidApplication app;
            app = (BoydDroidApplication)getApplication();
            
            // poll until the host info has finished loading
            while (mState == STATE_RUNNING) {
                try {
                    // The sleep comes before the first check, so even a load that has already
                    // finished is reported after about 100 ms.
                    Thread.sleep(100);
                    
                } catch (java.lang.InterruptedException e) {
                    // An interrupt is only logged and polling continues.
                    Log.e("ERROR", "Thread Interrupted");
                }
                
                if(!app.getPlayer().isLoadingHost()) {
                	mState = STATE_DONE;
                	// 1000 is far above the handler's 100 threshold, so the first message always
                	// reveals the button; the increment below does not matter because the loop
                	// exits after this pass.
                	total = 1000;
                	Message msg = mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("total", total);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                }
                
                // to keep it simple, just an incrementing value:
                total ++;
            }
        }
        /**
         * Called by the handler on the main thread to end polling.
         */
        public void setState(int state) { mState = state; }
    }
    
    /* MESSAGES */
    
    private void showMessagesButton() {
		// Shows the messages button only when hasMessages is true, binding its listener the first
		// time it becomes visible; a layout without button_messages is skipped.
		BoydDroidApplication app = (BoydDroidApplication)getApplication();
		
		if (app.getPlayer().hasMessages()) {
			View messagesButton = findViewById(R.id.button_messages);
			if (messagesButton != null && messagesButton.getVisibility() != View.VISIBLE) {
				messagesButton.setVisibility(View.VISIBLE);
				messagesButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	Intent myIntent = new Intent();
		            	myIntent.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.PlayerMessages");
		            	startActivity(myIntent);
		            }
		        });
			}
		}
	}
    
    /**
     * Main-thread receiver for MessagesThread, following the same threshold and stop steps as
     * hostHandler.
     */
    final Handler messagesHandler = new Handler() {
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");
            if (total >= 100) {
            	showMessagesButton();
                messagesThread.setState(MessagesThread.STATE_DONE);
            }
        }
    };
  
    /**
     * Same polling scheme as HostThread, but it watches isLoadingMessages and reports to
     * messagesHandler; loadMessages must already have been called.
     */
    private class MessagesThread extends Thread {
    	// Handler
        Handler mHandler;
        
        // Current state of the thread.
        int mState;
        
        // Progress value reported to the handler
        int total;

        // State-tracking constants
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
  
        MessagesThread(Handler h) {
        	mHandler = h;
        }
  
        @Override 
        public void run() {
            mState = STATE_RUNNING;   
            total = 0;
            BoydDroidApplication app;
            app = (BoydDroidApplication)getApplication();
            
            // poll until the messages have finished loading
            while (mState == STATE_RUNNING) {
                try {
                    Thread.sleep(100);
                    
                } catch (java.lang.InterruptedException e) {
                    Log.e("ERROR", "Thread Interrupted");
                }
                
                // Once loading is no longer in progress, this pass reports total 1000 and the loop
                // ends.
                if(!app.getPlayer().isLoadingMessages()) {
                	mState = STATE_DONE;
                	total = 1000;
                	Message msg = mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("total", total);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                }
                
                // to keep it simple, just an incrementing value:
                total ++;
            }
        }
        public void setState(int state) { mState = state; }
    }
}
