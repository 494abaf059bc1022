/*
 * End-to-end tests of the screens a guest uses without logging in, run against the stub server's
 * property data. Most tests first choose a property through the application and wait for its data.
 * They then start screens with intents and check what the views show, which intents they start,
 * and how they react to data that arrives after a screen was left. Helpers render list rows fresh
 * from adapters and read menus, spinners and tab indicators as plain strings, so assertions
 * compare lists of texts.
 */
package com.calnelix.android.boydDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.calnelix.android.boydDroid.util.BoydDroidUtils;
import com.calnelix.android.boydDroid.util.MyViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GuestTest extends AppTestBase {

	/** Loads the properties as the first start does and chooses one. */
	static void choose(String code) {
		// A property can be chosen only once the properties list exists; the second wait lets that
		// property's own data finish loading before the test starts screens.
		waitFor(() -> app().getProperties().getPropertiesData() != null);
		app().setProperty(code);
		waitFor(() -> !app().getProperty().isLoadingData());
	}

	static int heroOf(Activity a, int id) {
		// Gives the resource id the image's drawable was created from, so a hero can be compared
		// with an R.drawable constant.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// Each row is rendered with no view to recycle, and its visible texts are joined by " | ",
		// so a Locate Me row reads "name | city, state | 0.4 miles".
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
		return out;
	}

	static List<String> menu(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		// The menu is built directly through onCreateOptionsMenu, so titles come back in the order
		// the screen adds them.
		a.onCreateOptionsMenu(menu);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) out.add(menu.getItem(i).getTitle().toString());
		return out;
	}

	@Test
	public void launcherShowsGuestHome() {
		// The launch intent comes from the manifest, so this checks which activity the launcher
		// opens.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		BoydDroid home = Robolectric.buildActivity(BoydDroid.class, launch).setup().get();
		settle();
		assertTrue(texts(home).containsAll(Arrays.asList("Login", "Stay", "Play", "Dine", "Entertain", "Locate", "Today")));
		// no property chosen yet: the banner is hidden
		assertEquals(View.GONE, home.findViewById(R.id.property_name).getVisibility());
	}

	@Test
	public void startRestoresTheChosenProperty() {
		choose("DD");
		// Running onCreate again stands for a fresh start, which must read the saved choice back.
		app().onCreate(); // the next start of the app
		assertEquals("DD", app().getPropertyCode());
		BoydDroid home = start(BoydDroid.class);
		assertEquals("Desert Dunes - Las Vegas, NV", text(home, R.id.property_name));
		assertEquals(R.drawable.hero_dd, heroOf(home, R.id.hero));
	}

	@Test
	public void switchCasinoListsRegionsAndChoosesAProperty() {
		// left while the properties load: not laid out once they are there
		ActivityController<CasinoSelection> left;
		// While the server's monitor is held the properties cannot arrive, so this first screen is
		// destroyed before its data comes.
		synchronized (server) {
			left = Robolectric.buildActivity(CasinoSelection.class).setup();
			settle(); // the player looks at the spinner for a moment
			left.pause().stop().destroy();
		}
		// opened while the properties still load
		CasinoSelection selection = Robolectric.buildActivity(CasinoSelection.class).setup().get();
		// The second screen opens after the lock is released but before the data arrives, so its
		// loading dialog is the latest one.
		Dialog loading = ShadowDialog.getLatestDialog();
		ListView list = (ListView) selection.findViewById(R.id.main_list);
		assertTrue(loading.isShowing());
		waitFor(() -> list.getAdapter() != null);
		assertFalse(loading.isShowing());
		assertEquals(Arrays.asList("Central Valley", "Silver Canyon Casino Hotel", "Golden Cove Casino", "Downtown", "Desert Dunes Casino",
				"Midwest", "Tupelo River Casino"), rows(list));

		shadowOf(list).performItemClick(0); // a heading
		assertFalse(selection.isFinishing());
		// Position 2 is the second property under the first heading; choosing it finishes the
		// screen with CASINO_CHANGED and sets that property's code.
		shadowOf(list).performItemClick(2);
		assertTrue(selection.isFinishing());
		assertEquals(CasinoSelection.CASINO_CHANGED, shadowOf(selection).getResultCode());
		assertEquals("GC", app().getPropertyCode());

		BoydDroid home = start(BoydDroid.class);
		// Menu item 101 starts the selection screen for a result.
		shadowOf(home).clickMenuItem(101);
		assertEquals(CasinoSelection.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// a long press on a page's hero button asks for a casino too
		LocateMe locate = start(LocateMe.class);
		locate.findViewById(R.id.page_hero_button).performLongClick();
		assertEquals(CasinoSelection.class.getName(), shadowOf(locate).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Checked only now, after other screens ran, so any late layout of the destroyed screen
		// has had time to happen.
		assertNull(((ListView) left.get().findViewById(R.id.main_list)).getAdapter());

		// a first start whose download fails has no properties, and asking again downloads them
		app().getSharedPreferences("BoydPrefsFile", 0).edit().clear().commit();
		System.setProperty("boyd.api", "http://127.0.0.1:1"); // nothing listens there
		com.calnelix.android.boydDroid.util.BoydProperties first = new com.calnelix.android.boydDroid.util.BoydProperties(app());
		// The 1.5 s wait lets the failed attempt happen before the address is restored. The object
		// must then get the data on its own, as nothing here asks again.
		long failed = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > failed);
		System.setProperty("boyd.api", server.url());
		assertFalse(first.hasPropertiesData());
		waitFor(() -> first.hasPropertiesData());
		assertTrue(first.getProperties().has("SC"));
	}

	@Test
	public void casinoInformationShowsThePropertyAndContactUs() {
		choose("SC");
		BoydDroid home = start(BoydDroid.class);
		// Menu item 105 opens the information screen; its intent is started here so the screen is
		// built under the test's control.
		shadowOf(home).clickMenuItem(105);
		CasinoInformation info = start(CasinoInformation.class, shadowOf(home).getNextStartedActivity());
		assertEquals("Silver Canyon Casino Hotel", text(info, R.id.property_name));
		assertTrue(text(info, R.id.property_description).startsWith("Silver Canyon has 400 rooms"));
		assertEquals(R.drawable.hero_sc, heroOf(info, R.id.hero));
		// When opened for the property already chosen, the screen has no choose-location button.
		assertEquals(View.GONE, info.findViewById(R.id.button_choose_location).getVisibility());
		info.findViewById(R.id.button_contact_us).performClick();
		// Contact Us hands off with an ACTION_VIEW intent rather than opening a screen of the app.
		assertEquals(Intent.ACTION_VIEW, shadowOf(info).getNextStartedActivity().getAction());
	}

	@Test
	public void locateMeSortsByDistanceAndChoosesALocation() {
		waitFor(() -> app().getProperties().getPropertiesData() != null);
		LocateMe unknown = start(LocateMe.class);
		assertTrue(rows((ListView) unknown.findViewById(R.id.main_list)).get(0).startsWith("Silver Canyon Casino Hotel | Henderson, NV"));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.16);
		here.setLongitude(-114.57); // Laughlin
		// The fix must be in place before the screen starts, since the rows are read right after
		// start.
		shadowOf((LocationManager) app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		LocateMe locate = start(LocateMe.class);
		ListView list = (ListView) locate.findViewById(R.id.main_list);
		List<String> rows = rows(list);
		// Rows are sorted nearest first. The nearest property is under a mile away, which "%.1f
		// miles" prints as one digit after "0.".
		assertTrue(rows.get(0), rows.get(0).matches("Golden Cove Casino \\| Laughlin, NV \\| 0\\.\\d miles"));
		assertTrue(rows.get(3), rows.get(3).startsWith("Tupelo River Casino"));

		shadowOf(list).performItemClick(0);
		// Clicking a row opens the information screen for a result with the row's property code;
		// it does not choose the property yet.
		Intent open = shadowOf(locate).getNextStartedActivityForResult().intent;
		assertEquals("GC", open.getStringExtra("propCode"));
		CasinoInformation info = start(CasinoInformation.class, open);
		info.findViewById(R.id.button_choose_location).performClick();
		assertTrue(info.isFinishing());
		assertEquals("GC", app().getPropertyCode());
		// Feeding the information screen's result back makes Locate Me finish too, so the player
		// returns past both screens.
		shadowOf(locate).receiveResult(open, shadowOf(info).getResultCode(), null);
		assertTrue(locate.isFinishing());

		// a screen that is gone no longer listens to the GPS
		List<android.location.LocationListener> listening = shadowOf((LocationManager) app().getSystemService(LocationManager.class)).getLocationUpdateListeners();
		int before = listening.size();
		// A full create-to-destroy cycle must leave the count of location listeners where it was.
		Robolectric.buildActivity(LocateMe.class).setup().pause().stop().destroy();
		assertEquals(before, listening.size());
	}

	static ContentTabs tabs(int type) {
		// The "type" extra picks the section; 52 is what the Stay button sends, as checked below.
		return start(ContentTabs.class, new Intent(app(), ContentTabs.class).putExtra("type", type));
	}

	static List<String> tabTitles(ContentTabs tabs) {
		List<String> out = new ArrayList<String>();
		// Each spec's indicator view is read for its texts, giving tab titles in the order the
		// tabs were added.
		for (TabHost.TabSpec spec : tabSpecs(tabs)) out.addAll(texts(shadowOf(spec).getIndicatorAsView()));
		return out;
	}

	@Test
	public void contentTabsFollowThePropertysSections() {
		choose("SC");
		BoydDroid home = start(BoydDroid.class);
		home.findViewById(R.id.button_stay).performClick();
		Intent stay = shadowOf(home).getNextStartedActivity();
		assertEquals(52, stay.getIntExtra("type", 0));
		ContentTabs tabs = start(ContentTabs.class, stay);
		assertEquals(Arrays.asList("Info", "My Offers"), tabTitles(tabs));
		// Tab sets depend on both type and property; type 53 shares no tab with the others.
		assertEquals(Arrays.asList("Info", "My Offers", "Slot Search"), tabTitles(tabs(54)));
		assertEquals(Arrays.asList("Info", "My Offers", "Bars/Lounges"), tabTitles(tabs(51)));
		assertEquals(Arrays.asList("Headliners", "Lounge Acts", "Things To Do"), tabTitles(tabs(53)));

		// the first tab's list, as the tab host starts it
		Intent info = shadowOf(tabSpecs(tabs(54)).get(0)).getContentAsIntent();
		ContentList list = start(ContentList.class, info);
		ListView rows = (ListView) list.findViewById(R.id.main_list);
		assertEquals(Arrays.asList("Slots", "Table Games"), rows(rows));
		View row = rows.getAdapter().getView(0, null, rows);
		// The icon loads on a background thread, so the test polls until the callback sets it. The
		// loader must also have written the cache file named from the icon's URL.
		waitFor(() -> ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
		assertTrue(new java.io.File(BoydDroidUtils.getCacheFileName(app().getProperty().getStaticBase() + "icon_slots.png")).exists());

		// at a property with fewer sections, Play still has Slot Search
		choose("DD");
		assertEquals(Arrays.asList("Info", "Slot Search"), tabTitles(tabs(54)));

		// The list screen opened for SC is still in hand; clicking its second row opens the detail
		// screen with that row's JSON.
		shadowOf(rows).performItemClick(1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(ContentDetail.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getStringExtra("json_object").contains("Table Games"));

		// a screen left while another property loads is not laid out once the data is there
		ContentTabs left = leftWhileLoading(() -> app().setProperty("SC"), new Intent(app(), ContentTabs.class).putExtra("type", 52),
				ContentTabs.class, () -> !app().getProperty().isLoadingData());
		// One tab spec means the newly chosen property's tabs were never added to the destroyed
		// screen.
		assertEquals(1, tabSpecs(left).size());
	}

	/** Calls a method of the page's `book` object, as the page's links do: on the bridge's own thread. */
	static void book(android.webkit.WebView page, String method, Object... args) throws Exception {
		// "book" is the name under which the detail page registers its bridge object.
		Object book = shadowOf(page).getJavascriptInterface("book");
		Throwable[] failed = new Throwable[1];
		// Methods are called on another thread and joined, since page links call the bridge off
		// the main thread. Work the bridge posts then runs when the main looper is idled.
		Thread bridge = new Thread(() -> {
			for (java.lang.reflect.Method m : book.getClass().getMethods()) {
				if (m.getName().equals(method)) {
					try {
						// setAccessible lets reflection call public methods of a class that is not
						// itself public, such as an anonymous one.
						m.setAccessible(true);
						m.invoke(book, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						// The method's own exception is kept and rethrown on the test thread,
						// where JUnit sees it.
						failed[0] = e.getCause();
					} catch (IllegalAccessException e) {
						failed[0] = e;
					}
				}
			}
		});
		bridge.start();
		bridge.join();
		if (failed[0] != null) throw new AssertionError(failed[0]);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static Intent item(int id) {
		// The detail screen takes the item as JSON text in "json_object"; item ids come from the
		// chosen property's data.
		return new Intent(app(), ContentDetail.class).putExtra("json_object", app().getProperty().getDetailItem(id).toString());
	}

	@Test
	public void contentDetailShowsTheItemAndItsBookingLinks() throws Exception {
		choose("SC");
		ContentDetail detail = start(ContentDetail.class, item(101));
		android.webkit.WebView page = detail.getWebView();
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1>Deluxe Rooms</h1>") && html.contains("Spacious rooms with a view"));

		// Arguments go by position, as the page passes them. With a URL, a phone number and an
		// extension, the dialog lists the extension line, Book Online and Call, in that order.
		book(page, "doBook", "https://reservations.example/book?room=1", null, "RES1", "800-555-0101", "12", null, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(Arrays.asList("Dial extension: 12", "Book Online", "Call: 800-555-0101"), texts(dialog.getWindow().getDecorView()));
		dialog.findViewById(R.id.button_call).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dashes of the number are dropped in the tel: URI.
		assertEquals("tel:8005550101", call.getDataString());
		dialog.dismiss();

		// Empty strings count as absent. With no URL and an empty extension, only the offer code
		// line and the Call button show.
		book(page, "doBook", null, "FP20", "", "800-555-0102", "", null, null);
		assertEquals(Arrays.asList("Mention Offer Code: FP20", "Call: 800-555-0102"), texts(dialog.getWindow().getDecorView()));
		dialog.dismiss();

		// With only a URL given, that URL opens directly.
		book(page, "doBook", "https://reservations.example/book", null, null, null, null, null, null);
		assertEquals("https://reservations.example/book", shadowOf(detail).getNextStartedActivity().getDataString());

		book(page, "doDetailPage", 401, "");
		assertTrue(shadowOf(detail).getNextStartedActivity().getStringExtra("json_object").contains("Canyon Lounge"));

		book(page, "doContentDetailURL", "https://tickets.example/desert-band");
		Intent url = shadowOf(detail).getNextStartedActivity();
		assertEquals(ContentDetailURL.class.getName(), url.getComponent().getClassName());
		ContentDetailURL web = start(ContentDetailURL.class, url);
		assertEquals("https://tickets.example/desert-band", shadowOf((android.webkit.WebView) web.findViewById(R.id.wv1)).getLastLoadedUrl());

		// a booking page, and any page a link leads to, open in a web view without the bridge
		book(page, "doBooking", "{\"url\": \"https://reservations.example/book\"}");
		assertEquals("https://reservations.example/book", shadowOf(detail).getNextStartedActivity().getStringExtra("url"));
		// Returning true keeps the page from following the link. The link opens in
		// ContentDetailURL instead, and nothing loads in the page itself.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://tickets.example/"));
		assertEquals(ContentDetailURL.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void todayListsThePropertysItemsOfTheDay() {
		choose("SC");
		BoydDroid home = start(BoydDroid.class);
		home.findViewById(R.id.button_today).performClick();
		TodayAt today = start(TodayAt.class, shadowOf(home).getNextStartedActivity());
		// The date shows the full weekday, full month name, unpadded day and four-digit year of
		// the current day.
		assertEquals(String.format("%1$tA, %1$tB %1$te, %1$tY", java.util.Calendar.getInstance()), text(today, R.id.date));
		assertEquals(Arrays.asList("The Desert Band", "Canyon Steakhouse", "Deluxe Rooms"), rows((ListView) today.findViewById(R.id.main_list)));

		choose("GC");
		start(TodayAt.class);
		// A property with nothing for today gets a toast instead of rows.
		assertEquals("Sorry, Nothing Found", ShadowToast.getTextOfLatestToast());
	}

	static List<String> items(Spinner s) {
		List<String> out = new ArrayList<String>();
		// Spinner items are compared by toString, the labels the spinner shows.
		for (int i = 0; i < s.getAdapter().getCount(); i++) out.add(s.getAdapter().getItem(i).toString());
		return out;
	}

	static void pick(Spinner s, String value) {
		// The value is found by its label; settle lets the selection's listener refill the
		// dependent spinners.
		s.setSelection(items(s).indexOf(value));
		settle();
	}

	@Test
	public void slotSearchFindsGamesAndTheirLocations() {
		choose("SC");
		// a screen left while the slot data loads is not laid out once the data is there
		SlotSearch left = leftWhileLoading(() -> {}, new Intent(app(), SlotSearch.class), SlotSearch.class,
				() -> !app().getProperty().isLoadingSlotSearch());
		assertNull(((Spinner) left.findViewById(R.id.spinner_denom)).getAdapter());

		// Tab 2 of Play at SC is Slot Search, so this starts the screen with the intent the tab
		// host would use.
		SlotSearch search = start(SlotSearch.class, shadowOf(tabSpecs(tabs(54)).get(2)).getContentAsIntent());
		Spinner denom = (Spinner) search.findViewById(R.id.spinner_denom);
		Spinner type = (Spinner) search.findViewById(R.id.spinner_type);
		Spinner game = (Spinner) search.findViewById(R.id.spinner_game);
		assertEquals(Arrays.asList("5¢", "25¢", "$1"), items(denom));
		assertEquals(Arrays.asList("Reel Slots", "Video Poker", "Video Slots"), items(type));

		pick(denom, "$1");
		pick(type, "Reel Slots");
		// No game matches this pair, so the game spinner holds a single "No match" item and is
		// disabled, and Show Locations only shows a toast.
		assertEquals(Arrays.asList("No match"), items(game));
		assertFalse(game.isEnabled());
		search.findViewById(R.id.button_show_locations).performClick();
		assertEquals("Please Select A Game", ShadowToast.getTextOfLatestToast());

		pick(denom, "25¢");
		// Changing the denomination alone refills the games for the new pair.
		assertEquals(Arrays.asList("Diamond Rush", "Lucky Sevens"), items(game));
		assertTrue(game.isEnabled());
		pick(game, "Lucky Sevens");
		search.findViewById(R.id.button_show_locations).performClick();
		SlotSearchLocations where = start(SlotSearchLocations.class, shadowOf(search).getNextStartedActivity());
		assertEquals("Lucky Sevens", text(where, R.id.game));
		// The map page is loaded as data and must refer to the property's map image.
		assertTrue(shadowOf((android.webkit.WebView) where.findViewById(R.id.webmap)).getLastLoadDataWithBaseURL().data.contains("/static/map_sc.png"));
		MyViewFlipper locations = (MyViewFlipper) where.findViewById(R.id.locations);
		// The flipper has one child per location of the game and flips on its own. The first
		// child's background is checked against a fixed color.
		assertEquals(2, locations.getChildCount());
		assertEquals(Arrays.asList("Section 12", "Zone: A"), texts(locations.getChildAt(0)));
		assertEquals("Zone: F", ((android.widget.TextView) locations.getChildAt(1).findViewById(R.id.zone)).getText().toString());
		assertEquals(0xff652d92, ((ColorDrawable) locations.getChildAt(0).getBackground()).getColor());
		assertTrue(locations.isFlipping());
	}

	@Test
	public void optionsMenuFollowsScreenAndState() {
		BoydDroid home = start(BoydDroid.class);
		// Before any property is chosen, the home menu has no Home or Casino Information item.
		assertEquals(Arrays.asList("Rate App", "Login", "Switch Casino"), menu(home));
		shadowOf(home).clickMenuItem(106);
		// Item 106 opens a market: URI for the app's package.
		assertEquals("market://details?id=com.calnelix.android.boydDroid", shadowOf(home).getNextStartedActivity().getDataString());
		shadowOf(home).clickMenuItem(103);
		// Item 103 starts the login screen for a result.
		assertEquals(PlayerLogin.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

		choose("SC");
		LocateMe locate = start(LocateMe.class);
		assertEquals(Arrays.asList("Home", "Login", "Casino Information", "Switch Casino"), menu(locate));
		// Item 100 goes back to the home screen.
		shadowOf(locate).clickMenuItem(100);
		assertEquals(BoydDroid.class.getName(), shadowOf(locate).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPropertyChosenElsewhereRelaunchesOrClosesScreens() {
		choose("SC");
		org.robolectric.android.controller.ActivityController<CasinoInformation> general =
				Robolectric.buildActivity(CasinoInformation.class).setup();
		org.robolectric.android.controller.ActivityController<ContentDetail> property =
				Robolectric.buildActivity(ContentDetail.class, item(101)).setup();
		// Both screens are paused while another property is chosen, as when the choice is made on
		// a different screen.
		general.pause();
		property.pause();
		app().setProperty("DD");
		general.resume();
		property.resume();
		assertTrue(general.get().isFinishing());
		// A screen not tied to one property finishes and starts itself again for the new choice.
		assertEquals(CasinoInformation.class.getName(), shadowOf(general.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(property.get().isFinishing());
		// A screen showing one item of the old property only finishes and starts nothing.
		assertNull(shadowOf(property.get()).getNextStartedActivity());
	}
}
