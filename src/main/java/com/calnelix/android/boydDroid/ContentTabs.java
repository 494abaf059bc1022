/*
 * Builds a tabbed screen for one section of the selected property (stay, play, entertain, dine or
 * offers), chosen by the "type" extra of the launching intent. onCreate does one of three things:
 * it asks for a property first, it lays out the tabs at once when the property data and player
 * offers are loaded, or it shows a placeholder tab and a progress dialog. Each showing of that
 * dialog starts a ProgressThread, which polls the loading flags every 100 ms and posts to handler;
 * handler then dismisses the dialog and calls doLayout. On API 11 and later, when the layout has a
 * target_fragment pane, setTargetView keeps a detail fragment beside the tabs. The current tab and
 * detail intent go through the saved instance state, and onResume rebuilds when the application's
 * property code no longer matches propCode.
 */
package com.calnelix.android.boydDroid;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.calnelix.android.boydDroid.util.ContentDetailFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentTabs extends TabActivity {
	private static final String TAG = "ContentTabs";
	
	Button button;
	/**
	 * Created once by onCreateDialog and reused by every later showDialog(PROGRESS_DIALOG).
	 */
	ProgressDialog progressDialog;	
	/**
	 * Replaced by a new thread each time the progress dialog is prepared; handler and onDestroy
	 * stop it through setState.
	 */
	ProgressThread progressThread;
	
	/**
	 * Property code the tabs were built for; onResume compares it with the application's code to
	 * detect a switch.
	 */
	private String propCode = null;
	/**
	 * Tab index doLayout selects when the intent has no "tab" extra; taken from the current tab on
	 * a property change and from restored state.
	 */
	private int defaultTab  = 0;
	/**
	 * Incremented by each doLayout and appended to every tab tag, so tags differ between rebuilds:
	 * on the second pass the first gaming tab is "tab_test" + 1 + 2, the string "tab_test12".
	 */
	private int pass        = 0;
	private TabHost mTabHost;

    /**
     * Created with the activity, so its messages run on the main thread. ProgressThread only ever
     * sends a total of 1000, so the check of 100 or more passes on every message it gets.
     */
    final Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		int total = msg.getData().getInt("total");
    		if(total >= 100) {
    			dismissDialog(PROGRESS_DIALOG);
    			doLayout();
    			progressThread.setState(ProgressThread.STATE_DONE);
    		}
    	}
    };
    
    /**
     * Dialog id shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int PROGRESS_DIALOG = 0;
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	BoydDroidApplication app = (BoydDroidApplication)getApplication();
    	// On a change, the tab being shown is remembered so the rebuilt tabs reopen on it; the
    	// tabs are then cleared and the loading dialog started.
    	if(this.propCode != app.getPropertyCode()) {
    		this.propCode = app.getPropertyCode();
    		defaultTab = this.getTabHost().getCurrentTab();
    		onPropertyChange();
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// The tab index and any detail intent are stored so onRestoreInstanceState can reselect
    	// the tab and redisplay the detail pane.
    	savedInstanceState.putInt("tab", this.getTabHost().getCurrentTab());
    	
    	if(this.currentIntent != null) {
    		savedInstanceState.putParcelable("currentIntent", this.currentIntent);
    	}
    	
    	super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	this.getTabHost().setCurrentTab(savedInstanceState.getInt("tab", 0));
    	// Also kept as the fallback for a later doLayout that finds no "tab" extra.
    	defaultTab = savedInstanceState.getInt("tab", 0);
    	
    	if(savedInstanceState.containsKey("currentIntent")) {
    		// Puts the saved detail back in the pane; does nothing on layouts without one.
    		this.setTargetView((Intent) savedInstanceState.getParcelable("currentIntent"));
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        
        BoydDroidApplication app = (BoydDroidApplication)getApplication();    
        this.propCode = app.getPropertyCode();
        
        setContentView(R.layout.content_tabs);
        
        this.setPropertyName();
        this.setHeroName(this.getHeroName(getIntent().getIntExtra("type", 0)));
        this.setXLargeHero();
        
        // Cached for doLayout and onPropertyChange, which add and clear tabs on it.
        mTabHost = getTabHost();
        
        // No property chosen yet: show a placeholder tab and open the selection screen with
        // request code SWITCH_CASINO, which onActivityResult handles.
        if(this.propCode == null) {
		    mTabHost.clearAllTabs();
		    this.setHeroName(this.getHeroName(getIntent().getIntExtra("type", 0)));
		    
        	mTabHost.addTab(
				mTabHost.newTabSpec("tabx")
				.setIndicator(getLayoutInflater().inflate(R.layout.tabindicator, null))
				.setContent(new Intent().setClassName("com.calnelix.android.boydDroid","com.calnelix.android.boydDroid.Loading"))
    		);
        	
    		Intent myIntent = new Intent();
    		myIntent.setClassName("com.calnelix.android.boydDroid","com.calnelix.android.boydDroid.CasinoSelection");
    		this.startActivityForResult(myIntent, CasinoSelection.SWITCH_CASINO);
        } else if(!app.getProperty().isLoadingData() && !app.getPlayer().isLoadingOffers()) {
        	// Data already loaded: the real tabs are built without a dialog.
        	this.doLayout();
        } else {
        	// Loading still in progress: a single placeholder tab runs Loading. showDialog creates
        	// the dialog on first use and then prepares it, which starts the thread that later
        	// calls doLayout.
        	mTabHost.setCurrentTab(0);
        	mTabHost.addTab(
				mTabHost.newTabSpec("tab1")
				.setIndicator(getLayoutInflater().inflate(R.layout.tabindicator, null))
				.setContent(new Intent().setClassName("com.calnelix.android.boydDroid","com.calnelix.android.boydDroid.Loading"))
			);
    		showDialog(PROGRESS_DIALOG);
        }
    }
    
    /**
     * The argument is not read; the "type" extra is read again. The section codes map to page
     * titles, and any other code returns 0.
     */
    private int getHeroName(int currentTab) {
    	int pageName = 0;
    	
		{
			switch (getIntent().getIntExtra("type", 0)) {
			case BoydDroidApplication.HOTEL: // stay
				pageName = R.string.page_stay;
				break;		
			case BoydDroidApplication.GAMING: // play
				pageName = R.string.page_play;
				break;
			case BoydDroidApplication.ENTERTAIN: // entertain
				pageName = R.string.page_entertain;
				break;
			case BoydDroidApplication.DINING: // dine
				pageName = R.string.page_dine;
				break;
			case BoydDroidApplication.OFFERS: // offers
				pageName = R.string.page_offers;
				break;
			}
		}
		
		return pageName;
    }
    
    /**
     * Replaces all tabs with those of the section in the "type" extra. Most tabs are added only
     * when the property's nav has their key; Slot Search and the three offers tabs are always
     * added. A type that matches no case leaves the host with no tabs.
     */
    public void doLayout() {
    	pass++;
    	final BoydDroidApplication app = (BoydDroidApplication)getApplication();    
    	int currentTab = getIntent().getIntExtra("type", 0);
		
	    // Removes the placeholder or the tabs of an earlier pass before the new ones are added.
	    mTabHost.clearAllTabs();
		
		// One indicator view per tab position; each case uses each view for at most one tab.
		View tab1Indicator = getLayoutInflater().inflate(R.layout.tabindicator, null);
		View tab2Indicator = getLayoutInflater().inflate(R.layout.tabindicator, null);
		View tab3Indicator = getLayoutInflater().inflate(R.layout.tabindicator, null);
		
    	{		
    		switch (currentTab) {
    		case BoydDroidApplication.HOTEL: // stay
    			if(app.getProperty().hasNav("hotel")) {
    				((TextView) tab1Indicator.findViewById(R.id.title)).setText("Info");
    				// The tag numbers here (2 for Info, 1 for My Offers) do not follow tab order;
    				// a tab's index comes only from the order of addTab calls.
    				mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 2 + pass).setIndicator(tab1Indicator)
    						.setContent(getContentListIntent("hotel")));
    			}
    			if(app.getProperty().hasNav("wn_hotel")) {
    				((TextView) tab2Indicator.findViewById(R.id.title)).setText("My Offers");
    	        	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 1 + pass).setIndicator(tab2Indicator)
    	    				.setContent(getContentListIntent("wn_hotel", currentTab)));
    			}
    			break;

    		case BoydDroidApplication.GAMING: // play
    			if(app.getProperty().hasNav("gaming")) {
    				((TextView) tab1Indicator.findViewById(R.id.title)).setText("Info");
    		    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 1 + pass).setIndicator(tab1Indicator)
    				    .setContent(getContentListIntent("gaming")));
    			}
    			if(app.getProperty().hasNav("wn_gaming")) {
    				((TextView) tab2Indicator.findViewById(R.id.title)).setText("My Offers");
    		    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 2 + pass).setIndicator(tab2Indicator)
    	    				.setContent(getContentListIntent("wn_gaming", currentTab)));
    			}

		    	((TextView) tab3Indicator.findViewById(R.id.title)).setText("Slot Search");
		    	// Slot Search is not gated by any nav key and is always the last gaming tab.
		    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 3 + pass).setIndicator(tab3Indicator)
    				    .setContent(new Intent(this, SlotSearch.class).putExtra("closed_by_parent", "true")));
    			break;

    		case BoydDroidApplication.ENTERTAIN: // entertain
    			if(app.getProperty().hasNav("headliner")) {
    				((TextView) tab1Indicator.findViewById(R.id.title)).setText("Headliners");
    		    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 1 + pass).setIndicator(tab1Indicator)
    				    .setContent(getContentListIntent("headliner")));
    			}
    			if(app.getProperty().hasNav("lounge")) {
    				((TextView) tab2Indicator.findViewById(R.id.title)).setText("Lounge Acts");
    		    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 2 + pass).setIndicator(tab2Indicator)
    				    .setContent(getContentListIntent("lounge")));
    			}
    			if(app.getProperty().hasNav("things")) {
    				((TextView) tab3Indicator.findViewById(R.id.title)).setText("Things To Do");
    		    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 3 + pass).setIndicator(tab3Indicator)
    				    .setContent(getContentListIntent("things")));
    			}
    			break;

    		case BoydDroidApplication.DINING: // dine
    			if(app.getProperty().hasNav("dining")) {
    				((TextView) tab1Indicator.findViewById(R.id.title)).setText("Info");
    		    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 2 + pass).setIndicator(tab1Indicator)
    				    .setContent(getContentListIntent("dining")));
    			}
    			if(app.getProperty().hasNav("wn_dining")) {
    				((TextView) tab2Indicator.findViewById(R.id.title)).setText("My Offers");
    		    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 1 + pass).setIndicator(tab2Indicator)
    	    				.setContent(getContentListIntent("wn_dining", currentTab)));
    			}
    			if(app.getProperty().hasNav("bars")) {
    				((TextView) tab3Indicator.findViewById(R.id.title)).setText("Bars/Lounges");
    		    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 3 + pass).setIndicator(tab3Indicator)
    				    .setContent(getContentListIntent("bars")));
    			}
    			break;
    			
    		case BoydDroidApplication.OFFERS: // offers
		    	((TextView) tab1Indicator.findViewById(R.id.title)).setText("Stay");
    	    	// Each offers list is given its own section's type code instead of OFFERS.
    	    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 1 + pass).setIndicator(tab1Indicator)
    				    .setContent(getContentListIntent("wn_hotel", BoydDroidApplication.HOTEL)));

		    	((TextView) tab2Indicator.findViewById(R.id.title)).setText("Play");
    	    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 2 + pass).setIndicator(tab2Indicator)
    				    .setContent(getContentListIntent("wn_gaming", BoydDroidApplication.GAMING)));
    	    	
		    	((TextView) tab3Indicator.findViewById(R.id.title)).setText("Dine");
    	    	mTabHost.addTab(mTabHost.newTabSpec("tab_test" + 3 + pass).setIndicator(tab3Indicator)
    				    .setContent(getContentListIntent("wn_dining", BoydDroidApplication.DINING)));
    			break;
    		}
    	}
		
    	// Index 1 is selected first and then index 0, so the first tab is reached through a change
    	// of tab. With fewer than two tabs, TabHost ignores the out-of-range first call.
    	if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 11 && getIntent().getIntExtra("tab", this.defaultTab) == 0) {
			mTabHost.setCurrentTab(1);
			mTabHost.setCurrentTab(0);
		} else {
			// The "tab" extra wins over defaultTab. After onPropertyChange stored 2 there, the
			// rebuilt screen reopens its third tab.
			mTabHost.setCurrentTab(getIntent().getIntExtra("tab", this.defaultTab));
		}
		
		// On tablets, keep the detail pane filled with the current tab's first item.
		if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 11) {
			// Fills the pane with the first item of the current tab's list. On the first pass the
			// listener below is not yet set when the tab is chosen above, so this call covers that
			// selection.
			this.setTargetView(null);
			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabID) {
					setTargetView(null);
				}
			});
		}
    }
    
    /**
     * Every list tab runs ContentList with its nav key as the "type" extra and "closed_by_parent"
     * set to the string "true".
     */
    protected Intent getContentListIntent(String type) {
    	return new Intent(this, ContentList.class)
    		.putExtra("type", type)
    		.putExtra("closed_by_parent", "true");
    }
    
    protected Intent getContentListIntent(String type, int tab) {
    	// The tab argument is a section type code such as HOTEL, not a tab index.
    	return this.getContentListIntent(type).putExtra("offers", tab);
    }

    // Called when the selected property differs from the one this screen was built for.
    protected void onPropertyChange() {
    	// Header and hero are refreshed for the new property, and any detail from the old one is
    	// removed.
    	Log.v(TAG, "onPropertyChange");
    	
    	this.setPropertyName();
    	this.setXLargeHero();
    	
    	this.clearTargetView();
    	
		// Preparing the dialog starts a new ProgressThread, whose message later calls doLayout for
		// the new property.
		this.showDialog(PROGRESS_DIALOG);
		
    	if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 8) {
        	// On API 8 and later the tab being shown is written to the intent so doLayout reopens
        	// it, and the old tabs are removed now. On earlier versions they stay until doLayout
        	// clears them.
        	this.getIntent().putExtra("tab", this.getTabHost().getCurrentTab());
    		mTabHost.setCurrentTab(0);
    		mTabHost.clearAllTabs();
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
    	Dialog dialog;
        // Only PROGRESS_DIALOG is known; any other id yields null.
        switch(id) {
    	case PROGRESS_DIALOG:
    		progressDialog = new ProgressDialog(ContentTabs.this);
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setMessage("Loading...");
    		dialog = progressDialog;
    		break;
    	default:
    		dialog = null;
       }
       return dialog;
    }
    
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Routed to the three-argument form so the thread is started once per showing on every API
		// level, whichever overload the platform calls.
		this.onPrepareDialog(id, dialog, null);
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	switch(id) {
		case PROGRESS_DIALOG:
			// Each showing starts its own poller; the field then points at the newest one.
			progressThread = new ProgressThread(handler);
            progressThread.start();
			break;
		}
    }
    
    /* ************************************************************************************ */
    /* ************************************************************************************ */
    // Utility functions
    /* ************************************************************************************ */
    /* ************************************************************************************ */
    
    // Custom progress threads.
    private class ProgressThread extends Thread {
        Handler mHandler;
        /**
         * STATE_RUNNING while polling; setting STATE_DONE from either thread ends the loop after
         * its current sleep.
         */
        int mState;
        /**
         * Counts polling rounds; only the value 1000 set on completion is ever sent.
         */
        int total;
        
        // Constructor with an argument that specifies Handler on main thread
        // to which messages will be sent by this thread.
        ProgressThread(Handler h) {
            mHandler = h;
        }
        
        // Polls until the property data and the player's offers have finished loading,
        // then notifies the Handler on the main UI thread.
        public void run() {
        	BoydDroidApplication app = (BoydDroidApplication)ContentTabs.this.getApplication();
        			
            // State is set here rather than in the constructor, so run starts in the running
            // state.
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

                // Check whether loading has finished
                if(mState == STATE_RUNNING && !app.getProperty().isLoadingData() && !app.getPlayer().isLoadingOffers()) {
                    // Now we are done
                    mState = STATE_DONE;
                    // Any value of 100 or more makes handler lay out the tabs; 1000 is the only
                    // value sent.
                    total = 1000;

                    // Send message (with current value of total as data) to Handler on UI thread.
                    Message msg = mHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("total", total);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                }

                // Runs after the final send too, but the loop ends because mState is now
                // STATE_DONE.
                total++;
            }
        }
        
        // Set current state of thread (use state=ProgressThread.STATE_DONE to stop thread)
        public void setState(int state) {
            mState = state;
        }
        
        /**
         * Zero means stopped; setState(STATE_DONE) is how the handler and onDestroy end the loop.
         */
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
        
    }
    
    /**
     * Shows "short_name - city, state" from the property's JSON entry; with no property the view
     * is hidden. A missing key prints a stack trace and leaves the text as it was. Layouts without
     * the view are skipped.
     */
    public void setPropertyName() {
    	BoydDroidApplication app = (BoydDroidApplication)getApplication();

    	TextView propname = (TextView) this.findViewById(R.id.property_name);
    	if(propname != null) {
    		if(app.getPropertyCode() != null) {
        		try {
					JSONObject prop = app.getProperties().getProperties().getJSONObject(app.getPropertyCode());
					propname.setText(prop.getString("short_name") + " - " + prop.getString("city") + ", " + prop.getString("state"));
					propname.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		} else {
    			// Hidden while no property is selected; shown again once one is.
    			propname.setVisibility(View.GONE);
    		}
    	}
    }
    
    /**
     * Sets the title from a string resource id. A tap on the hero button opens CasinoInformation,
     * and a long press opens property selection.
     */
    public void setHeroName(int name) {
    	TextView pn = (TextView) this.findViewById(R.id.page_hero_name);
    	if(pn != null) { pn.setText(name); }
    	ImageButton heroButton = (ImageButton) this.findViewById(R.id.page_hero_button);
    	if(heroButton != null) {
    		heroButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					startActivity(
						new Intent()
						.setClassName("com.calnelix.android.boydDroid","com.calnelix.android.boydDroid.CasinoInformation")
					);
					
				}
			});
    		// A long press reopens property selection with request code SWITCH_CASINO. Returning
    		// true consumes it so the click handler does not also run.
    		heroButton.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					startActivityForResult(
						new Intent()
						.setClassName("com.calnelix.android.boydDroid","com.calnelix.android.boydDroid.CasinoSelection"),
					CasinoSelection.SWITCH_CASINO);
					
					return true;
				}
			});
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // A CASINO_CHANGED result needs nothing here: onResume runs next, sees the new property
       // code and rebuilds.
       switch(requestCode) {
          case CasinoSelection.SWITCH_CASINO:
        	  // Any result other than CASINO_CHANGED counts as no new selection.
        	  if(resultCode != CasinoSelection.CASINO_CHANGED) {
        		  // When selection ended without a change and there is still no property, the
        		  // screen closes, unless its intent names BoydDroid as its component.
        		  if(!getIntent().getComponent().getClassName().equals("com.calnelix.android.boydDroid.BoydDroid")) {
            		  BoydDroidApplication app = (BoydDroidApplication)getApplication();    
            		  if(app.getPropertyCode() == null) {
            			  this.finish();
            		  }
        		  }
        	  }
        	  break;
        }
    }
    
    /* ************************************************************************************ */
    /* ************************************************************************************ */
    // Target View (offers etc)
    /* ************************************************************************************ */
    /* ************************************************************************************ */

	private Intent currentIntent = null;
	/**
	 * Counts the detail fragments put in place by setTargetView.
	 */
	private int targetViewCount  = 0;
    
	/**
	 * Shows a detail fragment for the intent in the tablet pane and returns true. A null intent
	 * means the first item of the current tab's ContentList. When there is none, any shown detail
	 * is cleared and false is returned. The intent is changed in place: it gets "hideHero" and is
	 * kept in currentIntent for saving state.
	 */
	public boolean setTargetView(Intent intent) {
		// Only tablet layouts with a detail pane show the target view.
		if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 11 && findViewById(R.id.target_fragment) != null) {
			
			if(intent == null) {
				// The activity running in the selected tab; only ContentList can supply a first
				// item.
				if(this.getCurrentActivity() instanceof ContentList) {
					intent = ((ContentList) this.getCurrentActivity()).getFirstItemIntent();
				}
				
				if(intent == null) { 
					if(this.currentIntent != null) { this.clearTargetView(); }
					return false; 
				}
			}
			
			this.currentIntent = intent;
			intent.putExtra("hideHero", true);
			
			++targetViewCount;
			
			// Replacing, not adding, keeps at most one detail fragment in the pane.
			ContentDetailFragment details = ContentDetailFragment.newInstance(intent);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
	        ft.replace(R.id.target_fragment, details);
	        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	        ft.commit();
	        
	        return true;
		}
		
		return false;
	}
	
	/**
	 * Removes the detail fragment and forgets currentIntent so it is not saved; does nothing on
	 * layouts without the pane.
	 */
	public void clearTargetView() {
		if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 11 && findViewById(R.id.target_fragment) != null) {
		    ContentDetailFragment details =
		        (ContentDetailFragment) getFragmentManager().findFragmentById(R.id.target_fragment);
		    
			if(details != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(details);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
			
			this.currentIntent = null;
		}
	}

	/* ************************************************************************************ */
	public boolean setXLargeHero() {
		WebView wv = (WebView) findViewById(R.id.xlargeHero);
		if(wv != null) {
			BoydDroidApplication app = (BoydDroidApplication)getApplication(); 
			
			// Page showing the property's hero image as a full-width background
			String mhtml  = "<html><head><meta name=\"viewport\" content=\"user-scalable=no\" />";
					   mhtml +=	"<style>";
					   mhtml +=		"html, body{background-color: black; margin:0; padding:0;}";
		
					   if(app.getPropertyCode() != null) {
						   mhtml +=		"div.xlargeHero{background: black url(http://static.resort-assets.example/global/app/ipad_hero/"+ app.getPropertyCode().toLowerCase() +".jpg) center top no-repeat;height:500px;width:100%;}";
					   } else {
						   mhtml +=		"div.xlargeHero{background: black url(http://static.resort-assets.example/global/app/lifestyle_hero_ipad.jpg) center top no-repeat;height:500px;width:100%;}";
					   }
					   mhtml +=	"</style>";
					mhtml +="</head><body>";
					
					mhtml +="<div class=\"xlargeHero\"></div>";
					mhtml +="</body></html>";
					
		    wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			// No base URL is given, so the page's only outside resource is the absolute image
			// address in its style.
			wv.loadDataWithBaseURL(null, mhtml, "text/html", "utf-8", null);
			return true;
		}
		
		return false;
	}
}
