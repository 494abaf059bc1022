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

import com.calnelix.android.boydDroid.util.MyViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GuestTest extends AppTestBase {

	/** Loads the properties as the first start does and chooses one. */
	static void choose(String code) {
		waitFor(() -> app().getProperties().getPropertiesData() != null);
		app().setProperty(code);
		waitFor(() -> !app().getProperty().isLoadingData());
	}

	static int heroOf(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
		return out;
	}

	static List<String> menu(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) out.add(menu.getItem(i).getTitle().toString());
		return out;
	}

	@Test
	public void launcherShowsGuestHome() {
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
		app().onCreate(); // the next start of the app
		assertEquals("DD", app().getPropertyCode());
		BoydDroid home = start(BoydDroid.class);
		assertEquals("Desert Dunes - Las Vegas, NV", text(home, R.id.property_name));
		assertEquals(R.drawable.hero_dd, heroOf(home, R.id.hero));
	}

	@Test
	public void switchCasinoListsRegionsAndChoosesAProperty() {
		// opened while the properties still load
		CasinoSelection selection = Robolectric.buildActivity(CasinoSelection.class).setup().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		ListView list = (ListView) selection.findViewById(R.id.main_list);
		assertTrue(loading.isShowing());
		waitFor(() -> list.getAdapter() != null);
		assertFalse(loading.isShowing());
		assertEquals(Arrays.asList("Central Valley", "Silver Canyon Casino Hotel", "Golden Cove Casino", "Downtown", "Desert Dunes Casino",
				"Midwest", "Tupelo River Casino"), rows(list));

		shadowOf(list).performItemClick(0); // a heading
		assertFalse(selection.isFinishing());
		shadowOf(list).performItemClick(2);
		assertTrue(selection.isFinishing());
		assertEquals(CasinoSelection.CASINO_CHANGED, shadowOf(selection).getResultCode());
		assertEquals("GC", app().getPropertyCode());

		BoydDroid home = start(BoydDroid.class);
		shadowOf(home).clickMenuItem(101);
		assertEquals(CasinoSelection.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// a long press on a page's hero button asks for a casino too
		LocateMe locate = start(LocateMe.class);
		locate.findViewById(R.id.page_hero_button).performLongClick();
		assertEquals(CasinoSelection.class.getName(), shadowOf(locate).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void casinoInformationShowsThePropertyAndContactUs() {
		choose("SC");
		BoydDroid home = start(BoydDroid.class);
		shadowOf(home).clickMenuItem(105);
		CasinoInformation info = start(CasinoInformation.class, shadowOf(home).getNextStartedActivity());
		assertEquals("Silver Canyon Casino Hotel", text(info, R.id.property_name));
		assertTrue(text(info, R.id.property_description).startsWith("Silver Canyon has 400 rooms"));
		assertEquals(R.drawable.hero_sc, heroOf(info, R.id.hero));
		assertEquals(View.GONE, info.findViewById(R.id.button_choose_location).getVisibility());
		info.findViewById(R.id.button_contact_us).performClick();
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
		shadowOf((LocationManager) app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		LocateMe locate = start(LocateMe.class);
		ListView list = (ListView) locate.findViewById(R.id.main_list);
		List<String> rows = rows(list);
		assertTrue(rows.get(0), rows.get(0).matches("Golden Cove Casino \\| Laughlin, NV \\| 0\\.\\d miles"));
		assertTrue(rows.get(3), rows.get(3).startsWith("Tupelo River Casino"));

		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(locate).getNextStartedActivityForResult().intent;
		assertEquals("GC", open.getStringExtra("propCode"));
		CasinoInformation info = start(CasinoInformation.class, open);
		info.findViewById(R.id.button_choose_location).performClick();
		assertTrue(info.isFinishing());
		assertEquals("GC", app().getPropertyCode());
		shadowOf(locate).receiveResult(open, shadowOf(info).getResultCode(), null);
		assertTrue(locate.isFinishing());
	}

	static ContentTabs tabs(int type) {
		return start(ContentTabs.class, new Intent(app(), ContentTabs.class).putExtra("type", type));
	}

	static List<String> tabTitles(ContentTabs tabs) {
		List<String> out = new ArrayList<String>();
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
		assertEquals(Arrays.asList("Info", "My Offers", "Slot Search"), tabTitles(tabs(54)));
		assertEquals(Arrays.asList("Info", "My Offers", "Bars/Lounges"), tabTitles(tabs(51)));
		assertEquals(Arrays.asList("Headliners", "Lounge Acts", "Things To Do"), tabTitles(tabs(53)));

		// the first tab's list, as the tab host starts it
		Intent info = shadowOf(tabSpecs(tabs(54)).get(0)).getContentAsIntent();
		ContentList list = start(ContentList.class, info);
		ListView rows = (ListView) list.findViewById(R.id.main_list);
		assertEquals(Arrays.asList("Slots", "Table Games"), rows(rows));
		View row = rows.getAdapter().getView(0, null, rows);
		waitFor(() -> ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);

		// at a property with fewer sections, Play still has Slot Search
		app().setProperty("DD");
		waitFor(() -> !app().getProperty().isLoadingData());
		assertEquals(Arrays.asList("Info", "Slot Search"), tabTitles(tabs(54)));

		shadowOf(rows).performItemClick(1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(ContentDetail.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getStringExtra("json_object").contains("Table Games"));
	}
}
