package com.calnelix.android.boydDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuestTest extends AppTestBase {

	@Test
	public void launcherShowsGuestHome() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		BoydDroid home = Robolectric.buildActivity(BoydDroid.class, launch).setup().get();
		settle();
		assertTrue(texts(home).containsAll(java.util.Arrays.asList("Login", "Stay", "Play", "Dine", "Entertain", "Locate", "Today")));
		// no property chosen yet: the banner is hidden
		assertEquals(View.GONE, home.findViewById(R.id.property_name).getVisibility());
	}
}
