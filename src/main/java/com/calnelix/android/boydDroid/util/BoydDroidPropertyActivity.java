package com.calnelix.android.boydDroid.util;

/**
 * For property-specific screens, a property switch finishes the screen instead of relaunching it.
 */
public class BoydDroidPropertyActivity extends BoydDroidActivity {

	// Called when the property changes
	@Override
	protected void onPropertyChange() {
		// If this is a property specific page, no point in changing the activity.
		// Finish instead and return to previous activity.
		this.finish();
	}
}
