/*
 * Robolectric tests run with the xlarge qualifier. They check that the wide layout shows the
 * chosen property's hero image, and that list screens show a picked item in a side-pane fragment
 * instead of starting a detail activity. The static helpers read the last HTML given to a WebView
 * through its shadow, so every assertion works on page text. The tests share the app's selected
 * property with the other tests through app() and choose. Each test therefore sets the property
 * before opening a screen. Where the property changes mid-test, the screens are paused first and
 * resumed after, so resume is where they meet the new property.
 */
package com.calnelix.android.boydDroid;

import static com.calnelix.android.boydDroid.GuestTest.book;
import static com.calnelix.android.boydDroid.GuestTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;

import com.calnelix.android.boydDroid.util.ContentDetailFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifier makes every test inflate the layouts that hold the R.id.xlargeHero WebView and the
 * R.id.target_fragment pane, which the helpers below cast without checks.
 */
@Config(qualifiers = "xlarge")
public class LargeScreenTest extends AppTestBase {

	/**
	 * This throws if nothing has been loaded yet, because getLastLoadDataWithBaseURL then returns
	 * null and .data is read straight off it.
	 */
	static String hero(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.xlargeHero)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The pane is looked up by container id, so this is null when no fragment has been attached
	 * there, as after a property with nothing for today.
	 */
	static ContentDetailFragment pane(Activity a) {
		return (ContentDetailFragment) a.getFragmentManager().findFragmentById(R.id.target_fragment);
	}

	/** The page in the side pane; empty while the pane's fragment has no view yet. */
	static String paneHtml(Activity a) {
		// Each call to pane(a) looks the fragment up afresh, so the result follows the fragment
		// manager's current state rather than an earlier instance.
		WebView page = pane(a) == null ? null : pane(a).getWebView();
		return page == null ? "" : shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void largeHeroShowsTheChosenProperty() {
		// With no property chosen yet, the launcher shows the generic image. Once SC is chosen,
		// the launcher, a tabs screen and TodayAt must all switch to its hero.
		assertTrue(hero(start(BoydDroid.class)).contains("lifestyle_hero_ipad.jpg"));
		choose("SC");
		assertTrue(hero(start(BoydDroid.class)).contains("ipad_hero/sc.jpg"));
		assertTrue(hero(GuestTest.tabs(52)).contains("ipad_hero/sc.jpg"));
		assertTrue(hero(start(TodayAt.class)).contains("ipad_hero/sc.jpg"));
	}

	@Test
	public void todayShowsItsItemsInTheSidePane() throws Exception {
		choose("SC");
		// setup() runs create, start and resume, so the pane is in place before settle lets the
		// background work finish.
		ActivityController<TodayAt> controller = Robolectric.buildActivity(TodayAt.class).setup();
		settle();
		TodayAt today = controller.get();
		// The first item of today's list fills the pane without any click.
		assertTrue(paneHtml(today).contains("<h1>The Desert Band</h1>") && paneHtml(today).contains("Live in the showroom"));

		// Idling the main looper runs the work posted by the click. No activity may start, because
		// on this layout the picked row replaces the pane's content.
		shadowOf((ListView) today.findViewById(R.id.main_list)).performItemClick(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(paneHtml(today).contains("<h1>Canyon Steakhouse</h1>"));
		assertNull(shadowOf(today).getNextStartedActivity());

		WebView page = pane(today).getWebView();
		book(page, "doBook", "https://reservations.example/book", null, "", "800-555-0101", "", null, null);
		// The dialog tagged "dialog" lists one entry per booking option that was passed, here an
		// online link and a phone number.
		DialogFragment booking = (DialogFragment) today.getFragmentManager().findFragmentByTag("dialog");
		assertEquals(Arrays.asList("Book Online", "Call: 800-555-0101"), texts(booking.getDialog().getWindow().getDecorView()));
		booking.dismiss();
		// a logged-in player's session goes to the app's own host only
		login("jsmith", "lucky7");
		// Once a player is logged in, the same call starts an activity whose data is the booking
		// URL, without showing the dialog.
		book(page, "doBook", "https://reservations.example/book", null, null, null, null, null, null);
		assertEquals("https://reservations.example/book", shadowOf(today).getNextStartedActivity().getDataString());
		// a booking page opens in a web view of its own
		book(page, "doBooking", "{\"url\": \"https://reservations.example/book\"}");
		assertEquals("https://reservations.example/book", shadowOf(today).getNextStartedActivity().getStringExtra("url"));
		book(page, "doDetailPage", 401, "");
		assertTrue(shadowOf(today).getNextStartedActivity().getStringExtra("json_object").contains("Canyon Lounge"));

		// the pane's item comes back when the activity is recreated
		controller.recreate();
		// After recreate(), the old activity is gone, so the pane is read again through
		// controller.get().
		settle();
		assertTrue(paneHtml(controller.get()).contains("<h1>Canyon Steakhouse</h1>"));
		// and when the app comes back from the background
		controller.pause().saveInstanceState(new Bundle()).stop();
		controller.restart().resume();
		settle();
		assertTrue(paneHtml(controller.get()).contains("<h1>Canyon Steakhouse</h1>"));

		// another property clears the pane, which then shows that property's first item
		controller.pause();
		app().setProperty("DD");
		controller.resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// waitFor is used because the new property's data arrives in the background before its
		// first item can reach the pane.
		waitFor(() -> paneHtml(controller.get()).contains("<h1>Downtown Slots</h1>"));
	}

	@Test
	public void anEmptyPaneFollowsAPropertyChange() {
		choose("SC");
		// Today opened while a property loads whose data lists nothing for today
		ActivityController<TodayAt> today;
		// Building the activity inside a block synchronized on server means setup finishes before
		// any work locked on the same object can run.
		synchronized (server) {
			app().setProperty("GC");
			today = Robolectric.buildActivity(TodayAt.class).setup();
		}
		waitFor(() -> ShadowToast.showedToast("Sorry, Nothing Found"));
		// A property with nothing for today leaves no fragment at all, so pane() returns null
		// rather than an empty page.
		assertNull(pane(today.get()));
		// and another screen with a pane
		ActivityController<ContentTabs> offers = Robolectric.buildActivity(ContentTabs.class, new Intent(app(), ContentTabs.class).putExtra("type", 55)).setup();
		settle();
		assertNull(pane(offers.get()));

		// Both screens are paused over the switch back to SC and resumed after it. Each must then
		// rebuild: today fills its pane again, and the tabs screen dismisses its progress dialog.
		today.pause();
		offers.pause();
		app().setProperty("SC");
		today.resume();
		offers.resume();
		waitFor(() -> paneHtml(today.get()).contains("<h1>The Desert Band</h1>"));
		waitFor(() -> !offers.get().progressDialog.isShowing()); // dismissed once the tabs are rebuilt
	}
}
