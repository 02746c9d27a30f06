/*
 * Drives the sign-in screens under Robolectric: helpers build the splash or sign-in activity, type
 * credentials and click, and the tests then poll the main looper for the started activity, dialog
 * message or toast. The paths covered are a first start that goes to sign-in and, once the driver
 * is in the database, to home; the validation and wrong-password dialogs; and offline sign-in,
 * which succeeds only with stored details.
 */
package com.mobile.udrove.u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.mobile.udrove.TestServer;
import com.mobile.udrove.db.uDroveDataBaseAdapter;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start (splash), signing in online and offline, and its error paths, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@BeforeClass
	public static void server() {
		// Called only for its effect before any test runs; its return value is ignored.
		TestServer.url();
	}

	/** Idles the main looper until the supplier gives a non-null value, or fails after 10 s. */
	static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		// The deadline is checked only after a null result, so a condition that is already met
		// returns at once; the 20 ms sleep lets background threads advance between looper idles,
		// which gives about 500 polls in the 10 s.
		long deadline = System.currentTimeMillis() + 10000;
		T value;
		while ((value = condition.get()) == null) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return value;
	}

	static String splashHandsOverTo() {
		// The permission is granted before the splash is built, and 3 s of looper time is then run
		// so that delayed hand-over work executes; if nothing was started, getNextStartedActivity
		// gives null and getComponent throws.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity splash = Robolectric.buildActivity(uDroveSplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	static uDroveSignInActivity signIn(String user, String password) {
		uDroveSignInActivity activity = Robolectric.buildActivity(uDroveSignInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.edtvu_userId)).setText(user);
		((EditText) activity.findViewById(R.id.edtvu_userPin)).setText(password);
		activity.findViewById(R.id.signInButton).performClick();
		return activity;
	}

	static String dialogMessage() throws InterruptedException {
		return waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so without this check a busy spinner shown while
			// signing in would be read as the answer.
			return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
		});
	}

	@Test
	public void firstStartShowsSignInThenSigningInOpensHomeAndLaterStartsGoHome() throws Exception {
		assertEquals(uDroveSignInActivity.class.getName(), splashHandsOverTo());

		final uDroveSignInActivity activity = signIn("demo", "demo123");
		Intent home = waitFor(() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(uDroveHomeActivity.class.getName(), home.getComponent().getClassName());
		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(activity).open();
		assertTrue(db.checkDriverExists("demo"));
		db.close();

		assertEquals(uDroveHomeActivity.class.getName(), splashHandsOverTo());
	}

	@Test
	public void emptyFieldsAndWrongPasswordShowTheirMessages() throws Exception {
		signIn("", " ");
		String message = dialogMessage();
		assertTrue(message, message.contains("User ID is required.") && message.contains("Password is required."));

		// Without the reset, the latest dialog would still be the validation one, and
		// dialogMessage would return it at once.
		ShadowAlertDialog.reset();
		uDroveSignInActivity activity = signIn("demo", "wrong");
		assertEquals("Invalid User name or Password", dialogMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void offlineSignInUsesTheStoredDetails() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		uDroveSignInActivity activity = signIn("demo", "demo123");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection to the server not available"));

		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(context).open();
		db.insertDriverDetails("demo", "demo123", "", "[]", "false", "false");
		db.close();
		// Once details matching the typed ones are stored, the offline sign-in opens home during
		// the click itself, so no waitFor is needed.
		activity = signIn("demo", "demo123");
		assertEquals(uDroveHomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
