/*
 * Serves as the base activity for the app's screens. It builds the options menu from which screen
 * is showing, whether the player is logged in and whether a property is selected, and launches the
 * chosen screens by class name. It also reacts to the results of casino selection and player
 * login. In onCreate it records the application's property code, and onResume compares it with the
 * current one to call onPropertyChange, which subclasses may override. The remaining helpers fill
 * banner and hero views only when the current layout contains them.
 */
package com.calnelix.android.boydDroid.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calnelix.android.boydDroid.BoydDroidApplication;
import com.calnelix.android.boydDroid.CasinoSelection;
import com.calnelix.android.boydDroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BoydDroidActivity extends Activity {

	private static final String TAG = "BoydDroidActivity";

	// Menu constants
	private static final int MENU_HOME = 100;
	private static final int MENU_SWITCH_CASINO = 101;
	private static final int MENU_ABOUT = 102;
	private static final int MENU_LOGIN = 103;
	private static final int MENU_LOGOUT = 104;
	private static final int MENU_CASINO_INFORMATION = 105;
	private static final int MENU_RATE_APP = 106;

	/**
	 * Property code as it stood when this activity was created; onResume compares it with the
	 * application's current code.
	 */
	private String propCode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BoydDroidApplication app = (BoydDroidApplication)this.getApplication();
		this.propCode = app.getPropertyCode();
	}

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      BoydDroidApplication app = (BoydDroidApplication) this.getApplication();
      Intent intent = getIntent();
      // Checks the class of the component that launched this screen: the BoydDroid home screen
      // gets Rate App instead of Home, and every other screen gets Home.
      if (! intent.getComponent().getClassName().equals("com.calnelix.android.boydDroid.BoydDroid")) {
    	  menu.add(Menu.NONE, MENU_HOME, Menu.NONE, R.string.menu_home).setIcon(R.drawable.menu_icon_home);
      } else {
          menu.add(Menu.NONE, MENU_RATE_APP, Menu.NONE, R.string.menu_rate_app).setIcon(R.drawable.menu_icon_rate_app);
      }
      // Exactly one of Login or Logout appears, chosen from the player's state at the moment the
      // menu is built.
      if (app.getPlayer().isLoggedIn()) {
          menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, R.string.menu_logout).setIcon(R.drawable.menu_icon_logout);
      } else {
          menu.add(Menu.NONE, MENU_LOGIN, Menu.NONE, R.string.menu_login).setIcon(R.drawable.menu_icon_login);
      }
      // Casino Information is offered only when a property is selected, since that screen depends
      // on a current property.
      if (app.getPropertyCode() != null) {
    	  menu.add(Menu.NONE, MENU_CASINO_INFORMATION, Menu.NONE, R.string.menu_casino_information).setIcon(R.drawable.menu_icon_casino_info);
      }
      menu.add(Menu.NONE, MENU_SWITCH_CASINO, Menu.NONE, R.string.menu_switch_casino).setIcon(R.drawable.menu_icon_switch_casino);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      switch (item.getItemId()) {
         case MENU_HOME:
        	 // Singular way to return to the home screen.
             intent = new Intent();
        	 // FLAG_ACTIVITY_CLEAR_TOP means that if BoydDroid is already in the task, the
        	 // activities above it are closed instead of a second copy being stacked.
        	 startActivity(intent
        			 .setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.BoydDroid")
        			 .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        	 return true;
         // Request code SWITCH_CASINO sends the selection result to the SWITCH_CASINO branch of
         // onActivityResult, which also takes the selections that subclasses start.
         case MENU_SWITCH_CASINO:
             // Launch the casino selection activity.
             startActivityForResult(new Intent().setClassName("com.calnelix.android.boydDroid",
            		 "com.calnelix.android.boydDroid.CasinoSelection"), CasinoSelection.SWITCH_CASINO);
             return true;
         case MENU_RATE_APP:
             // Launch the android play store for boydDroid.
             startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.app_store_link))));
             // Unlike Home and Switch Casino, this case breaks instead of returning, so control
             // still reaches super.onOptionsItemSelected at the end.
             break;
         case MENU_ABOUT:
       	 return true;
         case MENU_LOGIN:
            // Launch the player login activity.
            startActivityForResult(new Intent()
                     .setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.PlayerLogin"), 0);
            break;
         case MENU_LOGOUT:
            // Log out the player.
            BoydDroidApplication app = (BoydDroidApplication) this.getApplication();
            // The logout runs before the home screen is restarted, so the rebuilt menu offers
            // Login instead of Logout.
            app.getPlayer().logout();

            // Refresh the activity
            startActivity(new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.BoydDroid")
         			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

            // If the player is set to receive notifications, unregister now that
			// they're logged out.
            SharedPreferences settings = app.getSharedPreferences(
					"BoydAccountPrefsFile", MODE_PRIVATE);
			// Defaults to true, so a player who never saved this setting is treated as opted in
			// and the unregister request is still sent.
			boolean hasNotifications = settings.getBoolean(
					"notifications_opt_in", true);

			if (hasNotifications) {
				Intent intent2 = new Intent("com.google.android.c2dm.intent.UNREGISTER");
				// The PendingIntent is attached under the "app" extra of the unregister request
				// sent to the messaging service.
				intent2.putExtra("app", 
						PendingIntent.getBroadcast(this, 0, new Intent(), 0));
				startService(intent2);
			}
            
            break;
         case MENU_CASINO_INFORMATION:
            // Launch the casino information activity.
            startActivity(new Intent()
           	  	.setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.CasinoInformation"));
            break;
         default:
      }
      return super.onOptionsItemSelected(item);

   }   
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   switch (requestCode) {
	   case CasinoSelection.SWITCH_CASINO:
		   // After a casino selection ends with any result other than CASINO_CHANGED, a screen
		   // other than BoydDroid closes itself if no property is selected.
		   if(resultCode != CasinoSelection.CASINO_CHANGED && ! getIntent().getComponent().getClassName().equals("com.calnelix.android.boydDroid.BoydDroid")) {
			   BoydDroidApplication app = (BoydDroidApplication)this.getApplication();
			   if(app.getPropertyCode() == null) {
				   this.finish();
			   }
			   
		   }
		   break;
	   // Handles the login result for request code 0: 1 returns to home, and 2 returns to home and
	   // then opens PlayerPreferences on top of it; any other code does nothing.
	   case 0:
		   if(resultCode == 1) {
			   startActivity(new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.BoydDroid")
					   .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		   } else if(resultCode == 2) {
			   startActivity(new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.BoydDroid")
					   .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			   startActivity(new Intent().setClassName("com.calnelix.android.boydDroid",
					   "com.calnelix.android.boydDroid.PlayerPreferences"));
		   }
		   break;
	   default:
	       // do nothing
	   }
	   
   }

	// Called whenever the activity resumes.
	@Override
	protected void onResume(){
		super.onResume();
		// On resume, check if the property has changed.  If so, fire an onPropertyChange event.
		BoydDroidApplication app = (BoydDroidApplication) this.getApplication();
		if(this.propCode != app.getPropertyCode()) {
			this.onPropertyChange();
		}
	}      

	// Called when the property changes during the application on resume.
	protected void onPropertyChange() {
		// Reusing the launching intent keeps its extras, such as hideHero, when the screen is
		// restarted for the new property.
		Intent intent = getIntent();
        finish();
        startActivity(intent);
	}

	// Sets the property name in the page banner to the currently selected property.
	public void setPropertyName() {
		BoydDroidApplication app = (BoydDroidApplication) this.getApplication();
		TextView propname = (TextView)this.findViewById(R.id.property_name);
		if(propname != null) {
			// The hideHero extra hides the banner even when a property is selected; both that case
			// and having no property lead to GONE.
			if(app.getPropertyCode() != null && ! getIntent().hasExtra("hideHero")) {
				try{
					// Looks up the selected code in the properties object. For example, short_name
					// "Main", city "Town" and state "NV" give "Main - Town, NV". On a
					// JSONException the view keeps its previous text and visibility.
					JSONObject prop = app.getProperties().getProperties().getJSONObject(app.getPropertyCode());
					propname.setText(prop.getString("short_name") + " - " + prop.getString("city") + ", " + prop.getString("state"));
					propname.setVisibility(View.VISIBLE);
				} catch (JSONException e){
		   			e.printStackTrace();
		   		}
			} else {
				propname.setVisibility(View.GONE);
			}

		}
	}

	// Sets the hero name to the passed in page and wires the casino hero button in the upper right.
	public void setHeroName(int pageName) {
		BoydDroidApplication application = (BoydDroidApplication) this.getApplication();
		TextView pn = (TextView)this.findViewById(R.id.page_hero_name);
		if(pn != null) {
			// pageName is passed to setText(int), so it must be a string resource id, not raw
			// text.
			pn.setText(pageName);
		}
		ImageButton heroButton = (ImageButton)this.findViewById(R.id.page_hero_button);
		if(heroButton != null) {
			// A click opens the casino information screen, and a long press opens casino
			// selection.
			heroButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent().setClassName("com.calnelix.android.boydDroid",
					"com.calnelix.android.boydDroid.CasinoInformation"));
				}
			});
			heroButton.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// Launch the casino selection activity.
	            	startActivityForResult(new Intent().setClassName("com.calnelix.android.boydDroid",
	            		 	"com.calnelix.android.boydDroid.CasinoSelection"), CasinoSelection.SWITCH_CASINO);
					// Returning true consumes the long press, so the click listener does not also
					// fire.
					return true;
				}
				
			});
		}
	}

	// Loads an xlargeHero from a jpg hosted on the static server.
	public boolean setXLargeHero() {
		WebView wv = (WebView)this.findViewById(R.id.xlargeHero);
		if(wv != null) {
			BoydDroidApplication app = (BoydDroidApplication) this.getApplication();
	    	// Builds an HTML page whose only content is a 500px-tall div, with the hero image as
	    	// its centred background on black.
	    	String mhtml = "<html><head><meta name=\"viewport\" content=\"user-scalable=no\" />";
	    	mhtml += "<style>";
	    	mhtml += "html, body{background-color: black; margin:0; padding:0;}";
	    	if(app.getPropertyCode() != null) {
	    		// The property code is lowercased to form the image file name, so code "ABC" loads
	    		// abc.jpg.
	    		mhtml += "div.xlargeHero{background: black url(http://static.example/global/app/ipad_hero/" + app.getPropertyCode().toLowerCase() + ".jpg) center top no-repeat;height:500px;width:100%;}";
	    	} else {
	    		// When no property is selected, a generic hero image is loaded instead.
	    		mhtml += "div.xlargeHero{background: black url(http://static.example/global/app/lifestyle_hero_ipad.jpg) center top no-repeat;height:500px;width:100%;}";
	    	}
	    	mhtml += "</style></head><body>";
	    	mhtml += "<div class=\"xlargeHero\"></div>";
	    	mhtml += "</body></html>";
	    	wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	    	// With a null base URL the page is loaded as inline data, and the image comes from the
	    	// absolute URL in the CSS.
	    	wv.loadDataWithBaseURL(null, mhtml, "text/html", "utf-8", null);
	    	return true;
		}
		// Returns false when the layout has no xlargeHero view, so callers can tell whether the
		// large hero was shown.
		return false;
	}
}
