/*
 * Runs the app the way a user would: the launcher activity starts, the casino picker is opened and
 * its result handed back, and a second BoydDroid is built from the same launch intent. The output
 * and picture come from that second instance. Only this second home's texts and picture are taken.
 */
package com.calnelix.android.boydDroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): creates the app through its manifest against the stub server, shows
 * the launcher activity, chooses a casino as a user would, prints what the home screen shows and
 * saves a picture of it in target/start.png. -Dproperty=CODE picks the casino (default SC).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		// The launcher entry from the manifest; both BoydDroid builds use it.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		BoydDroid home = Robolectric.buildActivity(BoydDroid.class, launch).setup().get();
		// Waits until the property list has arrived before printing the launcher texts.
		waitFor(() -> app().getProperties().getProperties() != null);
		System.out.println("launcher: " + texts(home));

		// Switch Casino from the menu, then the property's row
		shadowOf(home).clickMenuItem(101);
		// The picker is built from the intent it was started with, so it gets the same extras.
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		CasinoSelection selection = Robolectric.buildActivity(CasinoSelection.class, pick).setup().get();
		String code = System.getProperty("property", "SC");
		ListView list = (ListView) selection.findViewById(R.id.main_list);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows whose entry is not a JSON object are skipped; if no code matches, nothing is
			// clicked.
			if (selection.props.opt(i) instanceof org.json.JSONObject && code.equals(selection.props.getJSONObject(i).getString("propCode"))) {
				shadowOf(list).performItemClick(i);
			}
		}
		// Only the result code is returned; no data intent is passed.
		shadowOf(home).receiveResult(pick, shadowOf(selection).getResultCode(), null);
		home = Robolectric.buildActivity(BoydDroid.class, launch).setup().get();
		settle();

		System.out.println("home: " + texts(home));
		View root = home.getWindow().getDecorView();
		// Sized from the laid-out decor view; with NATIVE graphics the draw gives real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Makes sure target exists; mkdirs returning false because it already exists is ignored.
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start.png");
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen saved to target/start.png");
	}
}
