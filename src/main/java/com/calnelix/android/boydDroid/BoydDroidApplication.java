/*
 * Holds the state every activity shares: one player, the properties list, the selected property
 * code and its property object, and lazily created preferences. On start it restores the last
 * selected code from BoydPrefsFile. setProperty is the only way the code and property object
 * change, and it keeps the stored code in step with them.
 */
package com.calnelix.android.boydDroid;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calnelix.android.boydDroid.util.BoydPlayer;
import com.calnelix.android.boydDroid.util.BoydPreferences;
import com.calnelix.android.boydDroid.util.BoydProperties;
import com.calnelix.android.boydDroid.util.BoydProperty;

public class BoydDroidApplication extends Application {
	public static final String TAG = "BoydDroidApplication";
	public static final boolean DEBUG = false;
	
	/**
	 * Content types passed as the type extra to ContentTabs through BoydDroid.startTabsActivity.
	 */
	public static final int DINING = 51;
	public static final int HOTEL = 52;
	public static final int ENTERTAIN = 53;
	public static final int GAMING = 54;
	public static final int OFFERS = 55;
	
	private BoydPlayer player = null;
	private BoydProperty prop = null;
	private BoydProperties props = null;
	private String propCode = null;
	private BoydPreferences preferences = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		props = new BoydProperties(this);
		player = new BoydPlayer(this);
		
		// restore the last selected property
		SharedPreferences settings = getSharedPreferences("BoydPrefsFile", MODE_PRIVATE);
		String pc = settings.getString("propCode", null);
		// The stored code equals pc here, so setProperty writes no preference but still builds the
		// property object.
		if (pc != null) setProperty(pc);
	}
	
	@Override
	public void onTerminate() {  
	}
	
	@Override
	public void onLowMemory() {
	}
	
	public BoydPlayer getPlayer() {
		return player;
	}
	
	public BoydProperty getProperty() {
		return prop;
	}
	
	public BoydProperties getProperties() {
		return props;
	}
	
	public BoydPreferences getPreferences() {
		return preferences;
	}

	/**
	 * Returns true only when the code differs from the current one, and null matches only null.
	 * For example, with current A and input B, the stored propCode becomes B, the cached
	 * propertyData is cleared, a new BoydProperty is made and true is returned; calling again with
	 * B returns false and changes nothing.
	 */
	public boolean setProperty(String in) {
		boolean changed = false;
		if (!TextUtils.equals(propCode, in)) {
			SharedPreferences settings = getSharedPreferences("BoydPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			// a different stored property invalidates the cached property data
			if (!TextUtils.equals(settings.getString("propCode", null), in)) {
				editor.putString("propCode", in);
				editor.putString("propertyData", null);
			}
			
			editor.commit();
			
			propCode = in;
			prop = new BoydProperty(this);
			prop.setPropertyCode(in);
			
			changed = true;
		}
		return changed;
	}
	
	public String getPropertyCode() {
		return propCode;
	}
	
	/**
	 * Returns false on the first call, which creates the preferences, and true after that;
	 * getPreferences returns null until this has run.
	 */
	public boolean loadPreferences() {
		boolean loaded = true;
		if (preferences == null) {
			preferences = new BoydPreferences(this);
			loaded = false;
		}
		return loaded;
	}
}
