/*
 * Shared setup for app tests under Robolectric. Each test class gets one stub server, reset before
 * each test, and its address is published in a system property before the app is created. Three
 * shadows make the simulated framework behave as a device does for services, managed dialogs and
 * tab hosts. The helpers wait by idling the main looper in a polling loop, so work that background
 * threads post to the main thread runs before assertions. They read screens by collecting the
 * texts of visible views.
 */
package com.calnelix.android.boydDroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubServer;

/** Starts the stub server for a test class and points the app at it before the app is created. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.LaidOutTabActivity.class, AppTestBase.CreatedDialogsActivity.class, AppTestBase.TargetedContextImpl.class})
public abstract class AppTestBase {
	/**
	 * Robolectric refuses every implicit service intent; the platform refuses them only from
	 * targetSdkVersion 21 on, and this app targets less.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class TargetedContextImpl extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// The platform check runs only for apps that target 21 or later; otherwise implicit
			// service intents pass.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) super.validateServiceIntent(service);
		}
	}

	/**
	 * Robolectric's showDialog prepares a managed dialog only once, before creating it; on a device
	 * the dialog is created first and prepared on every show.
	 */
	@Implements(Activity.class)
	public static class CreatedDialogsActivity extends ShadowActivity {
		@RealObject
		Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Uses the shadow's own dialog map, so a dialog created here is reused by later shows
			// of the same id.
			Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				dialog = ReflectionHelpers.callInstanceMethod(Activity.class, real, "onCreateDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				if (dialog == null) return false;
				// Creating the dialog before onPrepareDialog builds its content, so prepare code
				// can find its views.
				dialog.create();
				dialogs.put(id, dialog);
			}
			ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			// Recorded so the shadow's last-shown-dialog lookups still report this id.
			ReflectionHelpers.setField(this, "lastShownDialogId", id);
			dialog.show();
			return true;
		}
	}

	/**
	 * Robolectric's TabActivity shadow hands out a new TabHost that no layout holds; as on a device,
	 * the activity's tab host is the one of its content view, set up once.
	 */
	@Implements(TabActivity.class)
	public static class LaidOutTabActivity extends ShadowTabActivity {
		@RealObject
		TabActivity real;

		@Implementation
		protected TabHost getTabHost() {
			// The host is taken from the content view the first time it is asked for, so a view
			// with id android.R.id.tabhost must already be set as content.
			if (ReflectionHelpers.getField(real, "mTabHost") == null) {
				TabHost host = real.findViewById(android.R.id.tabhost);
				// Setup with the local activity manager lets the host start activities as tab
				// content.
				host.setup(real.getLocalActivityManager());
				ReflectionHelpers.setField(real, "mTabHost", host);
			}
			return ReflectionHelpers.getField(real, "mTabHost");
		}
	}

	/** The tab specs the tab host was given, in order. */
	protected static List<TabHost.TabSpec> tabSpecs(TabActivity a) {
		// Reads the list that the TabHost shadow records on each addTab.
		return ReflectionHelpers.getField(shadowOf(a.getTabHost()), "tabSpecs");
	}

	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StubServer(new File("stubs"));
		// Port 0 lets the server take any free port; the address it returns is the one the app is
		// pointed at.
		System.setProperty("boyd.api", server.start(0));
	}

	@Before
	public void resetServer() throws Exception {
		server.reset();
		// the device's clock shows the real time, not Robolectric's start near 1970
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("boyd.api");
	}

	protected static BoydDroidApplication app() {
		return (BoydDroidApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main thread's work until the condition holds, while background loads finish. */
	protected static void waitFor(BooleanSupplier condition) {
		// Ten seconds is the most any condition may take. Polling every 20 ms keeps idling the
		// looper, so callbacks posted by background threads run between checks.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets background work that nothing waits for settle. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 600;
		// Uses waitFor with a time-only condition, so the main looper keeps running posted work
		// for the whole 600 ms.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup drives the activity through create, start and resume and makes it visible; settle
		// then lets its background loads land.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/**
	 * Starts a load and opens a screen while the server holds its answers, leaves the screen after a
	 * moment, and returns it once the load is over.
	 */
	protected static <T extends Activity> T leftWhileLoading(Runnable load, Intent intent, Class<T> cls, BooleanSupplier loaded) {
		ActivityController<T> left;
		// While this thread holds the server's monitor the server's answers wait. The screen is
		// built, shown and destroyed before the load can finish, so the load completes on a screen
		// that is gone.
		synchronized (server) {
			load.run();
			left = Robolectric.buildActivity(cls, intent).setup();
			settle(); // the player looks at the spinner for a moment
			left.pause().stop().destroy();
		}
		waitFor(loaded);
		settle();
		return left.get();
	}

	/** Logs the player in as the login screen does, and waits for the offers. */
	protected static void login(String username, String password) {
		// The player's login returns 1 on success; anything else fails the test.
		if (app().getPlayer().login(username, password) != 1) throw new AssertionError("login failed");
		waitFor(() -> !app().getPlayer().isLoadingOffers());
		settle();
	}

	/** The texts of the shown text views below a view, in order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// A view that is not VISIBLE hides its whole subtree, and empty texts are skipped. A
		// layout with a gone banner therefore yields, depth first, only the texts a player could
		// read.
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	protected static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
