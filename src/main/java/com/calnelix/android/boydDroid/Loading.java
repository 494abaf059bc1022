/*
 * Shows the loading layout as a tab's content and nothing else; it keeps no state and reads no
 * extras.
 */
package com.calnelix.android.boydDroid;

import android.app.Activity;
import android.os.Bundle;

/**
 * Placeholder tab content shown while a property's data loads.
 */
public class Loading extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
	}
}
