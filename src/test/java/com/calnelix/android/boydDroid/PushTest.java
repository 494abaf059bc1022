/*
 * Tests the app's push handling under Robolectric by broadcasting the intents the push service
 * would send and checking four things: the started services, the account SharedPreferences flags,
 * the player's push_ids on the stub server, and the notifications shown. Each test logs in as
 * jsmith first if it needs a server session, and clears started services before the step it
 * checks, so that nextService returns only what that step started.
 */
package com.calnelix.android.boydDroid;

import static com.calnelix.android.boydDroid.PlayerTest.playerHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTestBase {
	/**
	 * The action of the broadcast that carries a registration result; the tests send it with or
	 * without error and unregistered extras.
	 */
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	static SharedPreferences account() {
		// The preferences file that holds the flags these tests read and write; 0 is MODE_PRIVATE.
		return app().getSharedPreferences("BoydAccountPrefsFile", 0);
	}

	/** What the push service sends the app. */
	static void push(String action, String... extras) {
		Intent intent = new Intent(action).addCategory(app().getPackageName());
		// Extras come as alternating key and value, so "registration_id", "reg-1" becomes one
		// extra; an odd count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		app().sendBroadcast(intent);
		settle();
	}

	static String pushIds() {
		// The stub server keeps push_ids as an object keyed by device id; a missing object gives
		// "{}", so a player never registered and one whose ids were all removed compare equal.
		JSONObject ids = server.player("jsmith").optJSONObject("push_ids");
		return ids == null ? "{}" : ids.toString();
	}

	static Intent nextService() {
		// Takes the oldest intent passed to startService off Robolectric's queue, or null when
		// none is left.
		return shadowOf(app()).getNextStartedService();
	}

	@Test
	public void playerHomeRegistersForPush() {
		login("jsmith", "lucky7");
		// Drops the services started during login, so the first one seen is from playerHome.
		shadowOf(app()).clearStartedServices();
		playerHome();
		Intent register = nextService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);
		assertEquals("push.sender@mail.example", register.getStringExtra("sender"));
	}

	@Test
	public void registrationSendsThePushIdToTheServer() {
		login("jsmith", "lucky7");
		// A result carrying an error or unregistered extra must not upload its registration_id, so
		// pushIds is still "{}" after both.
		push(REGISTRATION, "registration_id", "reg-1", "error", "SERVICE_NOT_AVAILABLE");
		push(REGISTRATION, "registration_id", "reg-1", "unregistered", "com.calnelix.android.boydDroid");
		assertEquals("{}", pushIds());

		push(REGISTRATION, "registration_id", "reg-1");
		waitFor(() -> pushIds().contains("reg-1"));
		waitFor(() -> account().getBoolean("push_id_on_server", false));

		// After opting out, a fresh id makes the app remove its id from the server instead of
		// sending it, and store push_id_on_server as false.
		account().edit().putBoolean("notifications_opt_in", false).commit();
		push(REGISTRATION, "registration_id", "reg-2");
		waitFor(() -> pushIds().equals("{}"));
		// The contains check fails on a missing key, so only an explicitly stored false passes.
		waitFor(() -> account().contains("push_id_on_server") && !account().getBoolean("push_id_on_server", true));
	}

	@Test
	public void aPushMessageShowsANotification() {
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		account().edit().putBoolean("notifications_vibrate", false).putString("notifications_ringtone", "content://media/internal/audio/media/7").commit();
		push("com.google.android.c2dm.intent.RECEIVE", "message", "Show tonight");
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), n.sound);
		// A custom ringtone is set on sound, so the DEFAULT_SOUND bit must be clear.
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		// The vibrator shadow reports 0 ms when no vibration was asked for.
		assertEquals(0, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());

		// never set: vibration and the default sound
		account().edit().clear().commit();
		push("com.google.android.c2dm.intent.RECEIVE", "message", "Your free play is waiting");
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// Two pushes but one notification shown: the second replaced the first.
		assertEquals(1, shown.size());
		n = shown.get(0);
		assertEquals("Your free play is waiting", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(BoydDroid.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		// With vibration never set, the notification vibrates for 400 ms.
		assertEquals(400, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
	}

	static void editNotifications(boolean on) {
		ActivityController<PlayerAccountEdit> edit = Robolectric.buildActivity(PlayerAccountEdit.class).setup();
		((CheckBoxPreference) edit.get().findPreference("notifications_opt_in")).setChecked(on);
		// Finishing and then driving pause, stop and destroy runs the code that reacts to the
		// screen being closed.
		edit.get().finish();
		edit.pause().stop().destroy();
		settle();
	}

	@Test
	public void closingTheEditScreenFollowsTheNotificationsSetting() {
		login("jsmith", "lucky7");
		push(REGISTRATION, "registration_id", "reg-1");
		waitFor(() -> pushIds().contains("reg-1"));
		shadowOf(app()).clearStartedServices();

		editNotifications(false);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", nextService().getAction());
		waitFor(() -> pushIds().equals("{}"));
		// The default is true, so this passes only if false was written.
		assertFalse(account().getBoolean("push_id_on_server", true));

		editNotifications(true);
		Intent register = nextService();
		// Fails clearly here rather than with a NullPointerException on the next line.
		assertNotNull(register);
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
	}
}
