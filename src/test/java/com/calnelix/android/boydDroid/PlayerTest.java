/*
 * Robolectric tests for the logged-in side of the app: login, forgotten password, sign-up, the
 * account, edit and address screens, benefits, host, messages, offers, today and interests. They
 * work against the shared server object. Each test logs in or fills a form, opens activities with
 * start or an ActivityController, and clicks views. It then uses waitFor to let background
 * requests finish before checking toasts, view text or the server's stored player JSON. Screens
 * that return results are chained by hand: the started intent is taken from the shadow, started,
 * and its result code is handed back with receiveResult.
 */
package com.calnelix.android.boydDroid;

import static com.calnelix.android.boydDroid.GuestTest.book;
import static com.calnelix.android.boydDroid.GuestTest.choose;
import static com.calnelix.android.boydDroid.GuestTest.heroOf;
import static com.calnelix.android.boydDroid.GuestTest.rows;
import static com.calnelix.android.boydDroid.GuestTest.tabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends AppTestBase {

	/**
	 * This sets the text directly and sends no key events, so only code that reads getText sees
	 * it.
	 */
	static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * month is 1-based here and is shifted to the picker's 0-based month, so (1982, 11, 20) sets
	 * month index 10. The wait ends once the field's text ends with ", 1982", that is, after the
	 * chosen date has been written back into the field.
	 */
	static void pickDate(android.app.Activity a, int year, int month, int day) {
		a.findViewById(R.id.login_dob_entry).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month - 1, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(a, R.id.login_dob_entry).endsWith(", " + year));
	}

	/**
	 * This returns the server's own "info" object for the player, or null if it is absent. Tests
	 * change it in place to alter what the app reads next, and read it afterwards to see what the
	 * app sent.
	 */
	static JSONObject info(String player) {
		return server.player(player).optJSONObject("info");
	}

	/** The player home as the launcher shows it once logged in. */
	static BoydDroid playerHome() {
		BoydDroid home = start(BoydDroid.class);
		waitFor(() -> home.findViewById(R.id.button_messages).getVisibility() == View.VISIBLE);
		return home;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the buttons' backgrounds with their padding
	public void loginOpensThePlayerHome() {
		// The guest home starts the login screen for a result. The intent is captured and started
		// by hand so that the result can be routed back later.
		BoydDroid guest = start(BoydDroid.class);
		guest.findViewById(R.id.button_login).performClick();
		Intent open = shadowOf(guest).getNextStartedActivityForResult().intent;
		PlayerLogin login = start(PlayerLogin.class, open);
		type(login, R.id.login_username_entry, "jsmith");
		type(login, R.id.login_password_entry, "wrong");
		login.findViewById(R.id.button_login).performClick();
		// A wrong password gives a toast and leaves the player logged out; the same screen is then
		// reused with the right one.
		waitFor(() -> ShadowToast.showedToast("Invalid username or password."));
		assertFalse(app().getPlayer().isLoggedIn());

		type(login, R.id.login_password_entry, "lucky7");
		login.findViewById(R.id.button_login).performClick();
		waitFor(login::isFinishing);
		assertTrue(ShadowToast.showedToast("You are logged in."));
		assertEquals("SC", app().getPropertyCode()); // the player's home property
		// Handing the login's result code back to the guest home makes it start a fresh BoydDroid.
		shadowOf(guest).receiveResult(open, shadowOf(login).getResultCode(), null);
		assertEquals(BoydDroid.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

		BoydDroid home = playerHome();
		assertEquals("John Smith", text(home, R.id.player_name));
		// The card image reflects the player's tier drawable.
		assertEquals(R.drawable.card_home_ruby, heroOf(home, R.id.card));
		waitFor(() -> home.findViewById(R.id.button_host).getVisibility() == View.VISIBLE);
		// each shown button of the image row is laid out whole within the screen
		ViewGroup row = (ViewGroup) home.findViewById(R.id.button_offers).getParent();
		// The test waits for layout to finish so that widths and screen positions are real.
		waitFor(() -> !row.isLayoutRequested());
		int[] at = new int[2];
		for (int i = 0; i < row.getChildCount(); i++) {
			View button = row.getChildAt(i);
			button.getLocationOnScreen(at);
			// GONE buttons are exempt. Every other button must have a width and lie between x=0
			// and the decor view's width.
			assertTrue(button.getVisibility() == View.GONE
					|| button.getWidth() > 0 && at[0] >= 0 && at[0] + button.getWidth() <= home.getWindow().getDecorView().getWidth());
		}
	}

	@Test
	public void forgottenPasswordIsReplaced() throws Exception {
		PlayerLogin login = start(PlayerLogin.class);
		login.findViewById(R.id.button_forgot).performClick();
		ForgotPassword forgot = start(ForgotPassword.class, shadowOf(login).getNextStartedActivity());
		type(forgot, R.id.login_username_entry, "mjones");
		type(forgot, R.id.login_last_name_entry, "Jones");
		pickDate(forgot, 1982, 11, 21); // a day off
		forgot.findViewById(R.id.button_submit).performClick();
		// A birth date that doesn't match makes the request fail with a toast, and the form stays
		// open for another try.
		waitFor(() -> ShadowToast.showedToast("Invalid credentials, please try again."));

		pickDate(forgot, 1982, 11, 20);
		forgot.findViewById(R.id.button_submit).performClick();
		// A matching date reveals the password field, and the third submit sends the new password,
		// which the server then stores and accepts for login.
		waitFor(() -> forgot.findViewById(R.id.login_password_entry).getVisibility() == View.VISIBLE);
		assertEquals("Enter your new password.", text(forgot, R.id.password_help_description));
		type(forgot, R.id.login_password_entry, "newpass1");
		forgot.findViewById(R.id.button_submit).performClick();
		waitFor(forgot::isFinishing);
		assertTrue(ShadowToast.showedToast("Your password has been updated."));
		assertEquals("newpass1", server.player("mjones").getString("password"));
		assertEquals(1, app().getPlayer().login("mjones", "newpass1"));
	}

	@Test
	public void createAccountSignsUpAndOpensInterests() throws Exception {
		BoydDroid guest = start(BoydDroid.class);
		guest.findViewById(R.id.button_login).performClick();
		Intent openLogin = shadowOf(guest).getNextStartedActivityForResult().intent;
		PlayerLogin login = start(PlayerLogin.class, openLogin);
		login.findViewById(R.id.button_create).performClick();
		Intent open = shadowOf(login).getNextStartedActivityForResult().intent;
		CreateAccount create = start(CreateAccount.class, open);
		// Account number 2003 fails with this name and date; the retry with 2002 matches.
		type(create, R.id.login_account_number_entry, "2003");
		type(create, R.id.login_last_name_entry, "Garcia");
		pickDate(create, 1985, 12, 24);
		create.findViewById(R.id.button_submit).performClick();
		waitFor(() -> ShadowToast.showedToast("Invalid credentials, please try again."));

		type(create, R.id.login_account_number_entry, "2002");
		create.findViewById(R.id.button_submit).performClick();
		// A match switches the form to account mode, prefilled with the email and mobile on file.
		waitFor(() -> create.findViewById(R.id.mode_account).getVisibility() == View.VISIBLE);
		assertEquals("ana.garcia@mail.example", text(create, R.id.login_email_entry));
		assertEquals("7025550155", text(create, R.id.login_mobile_entry));
		type(create, R.id.login_username_entry, "agarcia");
		type(create, R.id.login_password_entry, "sunny1");
		type(create, R.id.login_password_confirm_entry, "sunny2");
		create.findViewById(R.id.button_submit).performClick();
		// A mismatched confirmation gives a toast and keeps the screen open.
		waitFor(() -> ShadowToast.showedToast("The passwords do not match."));

		type(create, R.id.login_password_confirm_entry, "sunny1");
		((CheckBox) create.findViewById(R.id.login_email_checkbox)).setChecked(true);
		create.findViewById(R.id.button_submit).performClick();
		waitFor(create::isFinishing);
		// On success the username is stored on the account, the ticked email box arrives as
		// email_status "Y", and the app is logged in.
		assertEquals("agarcia", server.player("2002").getString("username"));
		assertEquals("Y", info("2002").getString("email_status"));
		assertTrue(app().getPlayer().isLoggedIn());

		// the login screen hands the result on; the home reopens with the interests on top
		shadowOf(login).receiveResult(open, shadowOf(create).getResultCode(), null);
		// The login screen finishes as soon as it gets the sign-up result, and passes its own
		// result code on to the guest home.
		assertTrue(login.isFinishing());
		shadowOf(guest).receiveResult(openLogin, shadowOf(login).getResultCode(), null);
		// the last started comes out first
		assertEquals(PlayerPreferences.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
		// Two activities were started by the guest home, the preferences screen and a new home.
		assertEquals(BoydDroid.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountShowsRefreshesAndLogsOut() throws Exception {
		info("jsmith").remove("last_name"); // not on file
		login("jsmith", "lucky7");
		PlayerAccount account = start(PlayerAccount.class);
		// The point values are shown with grouping commas, and the address is shown on two lines.
		assertEquals("12,345", text(account, R.id.slot_points));
		assertEquals("2,500", text(account, R.id.table_points));
		assertEquals("4,321", text(account, R.id.card_score));
		assertEquals("john.smith@mail.example", text(account, R.id.email));
		assertEquals("7025550123", text(account, R.id.mobile));
		assertEquals("Not on File", text(account, R.id.phone));
		assertEquals("12 Desert Rose Lane\nHenderson, NV 89052", text(account, R.id.address));

		// The new balance only shows after a refresh. The refresh shows a progress dialog until
		// the reload ends; 1234567 then reads "1,234,567".
		info("jsmith").put("point_balance_1", 1234567);
		account.findViewById(R.id.button_refresh).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1,234,567", text(account, R.id.slot_points));

		// The cookie is read before logout so the server can be checked afterwards. Logout returns
		// to the home at once, but the server's session ends in the background, hence the waitFor.
		String cookie = app().getPlayer().getCookie();
		account.findViewById(R.id.button_logout).performClick();
		assertEquals(BoydDroid.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app().getPlayer().isLoggedIn());
		waitFor(() -> !server.hasSession(cookie));
	}

	@Test
	public void editAccountSendsChangesWhenClosed() throws Exception {
		info("jsmith").put("email_opt_in", "Y"); // an opt-in the server also reports
		login("jsmith", "lucky7");
		PlayerAccount account = start(PlayerAccount.class);
		account.findViewById(R.id.button_edit).performClick();
		Intent open = shadowOf(account).getNextStartedActivityForResult().intent;
		// The edit screen is built with a controller so it can be finished and destroyed
		// explicitly; the changes are sent only after that close.
		ActivityController<PlayerAccountEdit> edit = Robolectric.buildActivity(PlayerAccountEdit.class, open).setup();
		EditTextPreference email = (EditTextPreference) edit.get().findPreference("email");
		assertEquals("john.smith@mail.example", email.getText());
		email.setText("john@mail.example");
		edit.get().findPreference("phone");
		((EditTextPreference) edit.get().findPreference("phone")).setText("702-555-0188");

		// the address screen, from the edit screen
		Intent addressIntent = edit.get().findPreference("address_preference").getIntent();
		// The address screen runs as its own activity, started from the intent the address
		// preference carries; it is destroyed before the edit screen closes.
		ActivityController<PlayerAccountAddress> address = Robolectric.buildActivity(PlayerAccountAddress.class, addressIntent).setup();
		assertEquals("Henderson", ((EditTextPreference) address.get().findPreference("city")).getText());
		((EditTextPreference) address.get().findPreference("city")).setText("Boulder City");
		address.pause().stop().destroy();

		edit.get().finish();
		edit.pause().stop().destroy();
		// Delivering the edit screen's result to the account screen leads to the send. The dashes
		// in the phone are gone by the time it is stored, and the account screen shows the new
		// values.
		shadowOf(account).receiveResult(open, shadowOf(edit.get()).getResultCode(), null);
		waitFor(() -> ShadowToast.showedToast("Your address has been updated"));
		assertEquals("john@mail.example", info("jsmith").getString("email"));
		assertEquals("7025550188", info("jsmith").getString("phone_number"));
		assertEquals("Boulder City", info("jsmith").getString("city"));
		assertEquals("john@mail.example", text(account, R.id.email));
		assertEquals("7025550188", text(account, R.id.phone));
		assertTrue(text(account, R.id.address).contains("Boulder City, NV"));
	}

	@Test
	public void benefitsListTheTiersBenefits() {
		login("jsmith", "lucky7");
		PlayerBenefits benefits = start(PlayerBenefits.class);
		ListView list = (ListView) benefits.findViewById(R.id.main_list);
		// The adapter is set only once the benefits load.
		waitFor(() -> list.getAdapter() != null);
		// Row 0 is a header with an empty label, followed by the tier's benefits and a trailing
		// notice. The header and row icons both use ruby drawables.
		assertEquals(Arrays.asList("", "Free slot play on your birthday", "10% off at the buffet", "Benefits may change without notice."), rows(list));
		View header = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.header_benefits_ruby, shadowOf(((android.widget.ImageView) header.findViewById(R.id.fullimage)).getDrawable()).getCreatedFromResId());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.icon_bircle_ruby_small, shadowOf(((android.widget.ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void hostPageCallsAndMailsTheHost() {
		login("jsmith", "lucky7");
		BoydDroid home = playerHome();
		// The host button appears only after the host has loaded, so the test waits before
		// clicking it.
		waitFor(() -> home.findViewById(R.id.button_host).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.button_host).performClick();
		PlayerHost host = start(PlayerHost.class, shadowOf(home).getNextStartedActivity());
		// The check covers both a missing view and an empty name, so the wait lasts until the
		// host's details are filled in.
		waitFor(() -> host.findViewById(R.id.host_name) != null && text(host, R.id.host_name).length() > 0);
		assertEquals("Maria Lopez", text(host, R.id.host_name));
		assertTrue(shadowOf((WebView) host.findViewById(R.id.host_picture)).getLastLoadDataWithBaseURL().data.contains("host_h7.png"));
		assertTrue(shadowOf((WebView) host.findViewById(R.id.messages)).getLastLoadDataWithBaseURL().data.contains("Ask me about show tickets."));
		host.findViewById(R.id.button_call_host).performClick();
		assertEquals("tel:7025550147", shadowOf(host).getNextStartedActivity().getDataString());
		host.findViewById(R.id.button_email_host).performClick();
		// Email starts a chooser that wraps an ACTION_SEND, with the host's address first in
		// EXTRA_EMAIL.
		Intent chooser = shadowOf(host).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("maria.lopez@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		choose("GC");
		PlayerHost none = start(PlayerHost.class);
		// At GC this player has no host, so the error view shows and the host section is GONE.
		waitFor(() -> none.findViewById(R.id.error).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.has_host).getVisibility());
	}

	@Test
	public void messagesPageAndItsLinks() throws Exception {
		login("jsmith", "lucky7");
		BoydDroid home = playerHome();
		home.findViewById(R.id.button_messages).performClick();
		PlayerMessages messages = start(PlayerMessages.class, shadowOf(home).getNextStartedActivity());
		WebView page = (WebView) messages.findViewById(R.id.messages);
		// The page's header spans carry the player's name and tier.
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<span class=\"n\">John Smith</span><span class=\"t\">Ruby</span>"));
		assertTrue(html.contains("Welcome back, John!"));
		// Each call made through GuestTest.book starts one activity, which is read back from the
		// shadow before the next call.
		book(page, "doOffersPage");
		assertEquals(55, shadowOf(messages).getNextStartedActivity().getIntExtra("type", 0));
		book(page, "doHostPage");
		assertEquals(PlayerHost.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
		book(page, "doRateApp");
		assertEquals("market://details?id=com.calnelix.android.boydDroid", shadowOf(messages).getNextStartedActivity().getDataString());
		book(page, "doDetailPage", 501, "");
		assertTrue(shadowOf(messages).getNextStartedActivity().getStringExtra("json_object").contains("The Desert Band"));
		// a portal link takes the session to the app's own web view, not to a browser
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.players-portal.example/account"));
		Intent portal = shadowOf(messages).getNextStartedActivity();
		assertEquals(ContentDetailURL.class.getName(), portal.getComponent().getClassName());
		// The portal URL ends with the session cookie as its last query parameter.
		assertTrue(portal.getStringExtra("url").endsWith("&cookie=" + app().getPlayer().getCookie()));

		// left while the messages load: not laid out once they are there
		PlayerMessages left = leftWhileLoading(() -> app().getPlayer().loadMessages(true), new Intent(app(), PlayerMessages.class),
				PlayerMessages.class, () -> !app().getPlayer().isLoadingMessages());
		// A null here means loadDataWithBaseURL was never called on the WebView of the screen that
		// had been left.
		assertNull(shadowOf((WebView) left.findViewById(R.id.messages)).getLastLoadDataWithBaseURL());
	}

	/**
	 * This starts each tab's ContentList from the tab's content intent and collects its row
	 * labels, giving one list per tab in tab order; toString then yields text such as "[[a, b],
	 * [c]]".
	 */
	static String offerLists(ContentTabs offers) {
		List<List<String>> out = new ArrayList<List<String>>();
		for (TabHost.TabSpec spec : tabSpecs(offers)) {
			out.add(rows((ListView) start(ContentList.class, shadowOf(spec).getContentAsIntent()).findViewById(R.id.main_list)));
		}
		return out.toString();
	}

	@Test
	public void offersTabsListThePlayersOffersThenTheSection() {
		login("jsmith", "lucky7");
		BoydDroid home = playerHome();
		home.findViewById(R.id.button_offers).performClick();
		ContentTabs offers = start(ContentTabs.class, shadowOf(home).getNextStartedActivity());
		assertEquals(Arrays.asList("Stay", "Play", "Dine"), GuestTest.tabTitles(offers));
		assertEquals("[[Free Night Stay, Weekday Room Special], [$20 Free Play, Slot Tournament], [Steakhouse Dinner for Two, Buffet Discount]]",
				offerLists(offers));
		// at a property whose data has no offer sections, a tab lists the player's offers there, or nothing
		choose("GC");
		// Here only the third tab lists anything.
		assertEquals("[[], [], [Steakhouse Dinner for Two]]", offerLists(tabs(55)));
		choose("SC");
		// the My Offers tab of Stay, and an offer's page
		ContentList stay = start(ContentList.class, shadowOf(tabSpecs(tabs(52)).get(1)).getContentAsIntent());
		ListView rows = (ListView) stay.findViewById(R.id.main_list);
		View row = rows.getAdapter().getView(0, null, rows);
		// The first row's icon is the CMS offer drawable.
		assertEquals(R.drawable.bircle_cms_offer, shadowOf(((android.widget.ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		shadowOf(rows).performItemClick(0);
		// Clicking row 0 starts ContentDetail. Its page holds the title, the validity line, the
		// description, a doBook call carrying the offer's codes, and the disclaimer.
		ContentDetail offer = start(ContentDetail.class, shadowOf(stay).getNextStartedActivity());
		String html = shadowOf(offer.getWebView()).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1>Free Night Stay</h1><div class=\"valid\">Valid through December 31</div><p>One free night in a deluxe room.</p>"));
		assertTrue(html.contains("window.book.doBook('https://www.rewards-portal.example/resnetf.php?SC,FN100', 'FN100', 'RN100', '', ''"));
		assertTrue(html.contains("<div class=\"disclaimer\">Subject to availability.</div>"));
		// an offer with no disclaimer still gets its whole page
		ContentList dine = start(ContentList.class, shadowOf(tabSpecs(tabs(51)).get(1)).getContentAsIntent());
		shadowOf((ListView) dine.findViewById(R.id.main_list)).performItemClick(0);
		ContentDetail steak = start(ContentDetail.class, shadowOf(dine).getNextStartedActivity());
		assertTrue(shadowOf(steak.getWebView()).getLastLoadDataWithBaseURL().data.contains("<p>Dinner for two at the steakhouse.</p>"));
	}

	@Test
	public void todayPutsTodaysOffersFirst() {
		login("jsmith", "lucky7");
		TodayAt today = start(TodayAt.class);
		// The player's offers come before the ordinary items of today's list.
		assertEquals(Arrays.asList("Free Night Stay", "Steakhouse Dinner for Two", "The Desert Band", "Canyon Steakhouse", "Deluxe Rooms"),
				rows((ListView) today.findViewById(R.id.main_list)));
	}

	/**
	 * This asks the adapter for every child view of every group, with no view to reuse, and takes
	 * each one's checkbox, in group order and then child order.
	 */
	static List<CheckBox> boxes(ExpandableListView list) {
		List<CheckBox> out = new ArrayList<CheckBox>();
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
				out.add((CheckBox) list.getExpandableListAdapter().getChildView(g, c, false, null, list).findViewById(R.id.checkbox));
			}
		}
		return out;
	}

	/**
	 * A box already in the wanted state fails the assertion, so a tick that would change nothing
	 * is caught. A label that matches no box changes nothing and asserts nothing.
	 */
	static void tick(ExpandableListView list, String label, boolean on) {
		for (CheckBox box : boxes(list)) {
			if (box.getText().toString().equals(label)) {
				assertTrue(box.isChecked() != on);
				box.setChecked(on);
			}
		}
	}

	@Test
	public void interestsAreTickedAndSentOnLeaving() throws Exception {
		login("jsmith", "lucky7");
		// left while the interests load: not laid out once they are there
		PlayerPreferences left = leftWhileLoading(() -> {}, new Intent(app(), PlayerPreferences.class), PlayerPreferences.class,
				() -> !app().getPreferences().isLoadingPreferences());
		// A null adapter means the list was never filled for the screen that had been left.
		assertNull(((ExpandableListView) left.findViewById(R.id.main_list)).getExpandableListAdapter());

		PlayerAccount account = start(PlayerAccount.class);
		account.findViewById(R.id.button_preferences).performClick();
		ActivityController<PlayerPreferences> prefs = Robolectric.buildActivity(PlayerPreferences.class, shadowOf(account).getNextStartedActivity()).setup();
		ExpandableListView list = (ExpandableListView) prefs.get().findViewById(R.id.main_list);
		// The interests load in the background, so the adapter is awaited before the groups are
		// read.
		waitFor(() -> list.getExpandableListAdapter() != null);
		assertEquals("Dining", list.getExpandableListAdapter().getGroup(0));
		// expandGroup returns true only when the group was collapsed and is now expanded.
		assertTrue(list.expandGroup(0));
		tick(list, "Spa", true);
		tick(list, "Golf", false);
		prefs.pause().stop();
		// Pausing and stopping is enough to send the ticks, and the stored list then holds steak
		// and spa in that order.
		waitFor(() -> info("jsmith").toString().contains("\"interests\":[\"steak\",\"spa\"]"));
	}

	@Test
	public void aPlayerWithNoInterestsTicksAFirstOne() throws Exception {
		// the previous player on this device had interests
		login("jsmith", "lucky7");
		// The first player's interests include golf. After logout and login as a different player,
		// every box must start unticked, so nothing carries over.
		assertTrue(app().getPlayer().getPreferences().has("golf"));
		app().getPlayer().logout();
		login("mjones", "jackpot");
		ActivityController<PlayerPreferences> prefs = Robolectric.buildActivity(PlayerPreferences.class).setup();
		ExpandableListView list = (ExpandableListView) prefs.get().findViewById(R.id.main_list);
		waitFor(() -> list.getExpandableListAdapter() != null);
		for (CheckBox box : boxes(list)) assertFalse(box.isChecked());
		tick(list, "Comedy", true);
		prefs.pause().stop();
		// The single tick arrives as a one-item list.
		waitFor(() -> info("mjones").optJSONArray("interests").toString().equals("[\"comedy\"]"));

		// unticking the only one sends an empty list
		ActivityController<PlayerPreferences> again = Robolectric.buildActivity(PlayerPreferences.class).setup();
		ExpandableListView boxes = (ExpandableListView) again.get().findViewById(R.id.main_list);
		waitFor(() -> boxes.getExpandableListAdapter() != null);
		tick(boxes, "Comedy", false);
		again.pause().stop();
		// Unticking leaves an empty list that is still sent, rather than no update at all.
		waitFor(() -> info("mjones").optJSONArray("interests").length() == 0);
	}

	@Test
	public void logoutFromTheMenuEndsTheSession() {
		login("jsmith", "lucky7");
		String cookie = app().getPlayer().getCookie();
		BoydDroid home = playerHome();
		// Opting into notifications first means logout must also start the unregister service.
		// Clearing the started services makes the next one read the one logout starts.
		PushTest.account().edit().putBoolean("notifications_opt_in", true).commit();
		shadowOf(app()).clearStartedServices();
		shadowOf(home).clickMenuItem(104);
		assertFalse(app().getPlayer().isLoggedIn());
		// The stored player cookie is removed from BoydPrefsFile.
		assertNull(app().getSharedPreferences("BoydPrefsFile", 0).getString("playerCookie", null));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app()).getNextStartedService().getAction());
		waitFor(() -> !server.hasSession(cookie));
	}

	@Test
	public void comingBackLogsOutAnAccountTheServerNoLongerKnows() throws Exception {
		login("jsmith", "lucky7");
		ActivityController<BoydDroid> home = Robolectric.buildActivity(BoydDroid.class).setup();
		settle();
		home.pause().stop();
		// The server forgets the session while the home is stopped. Clearing the started
		// activities makes the next one read the home that the restart leads to.
		server.reset();
		ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(31)); // the player comes back later
		shadowOf(app()).clearNextStartedActivities();
		home.restart();
		waitFor(() -> !app().getPlayer().isLoggedIn());
		assertTrue(ShadowToast.showedToast("Your session has ended, please log in again."));
		assertEquals(BoydDroid.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
