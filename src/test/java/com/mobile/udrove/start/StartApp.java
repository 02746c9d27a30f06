/*
 * Runs the app as far as its first real screen. It publishes the server address, grants the
 * phone-state permission and builds the splash. It then advances the main looper so the splash's
 * delayed hand-off fires, and builds the screen the splash asked for from that same intent. The
 * visible texts are printed, then the screen is measured and drawn at 480 x 800 into a PNG.
 */
package com.mobile.udrove.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.udrove.TestServer;
import com.mobile.udrove.u.uDroveSplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the app's host here. This launcher starts the server stand-in, launches the manifest's
 * launcher activity, lets the splash hand over, prints the screen that is shown with its texts and saves it as
 * target/start-screen.png. Surefire leaves it out of the test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Must run before any app class reads HTTPConstants, which takes the address only once.
		System.out.println("Server stand-in: " + TestServer.url());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity splash = Robolectric.buildActivity(uDroveSplashActivity.class).setup().get();
		// Moves the looper clock three seconds so delayed work the splash posted runs; a longer
		// delay would leave next null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Built from the splash's own intent so the screen gets its extras; visible() attaches the
		// window so it can be drawn.
		Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen shown: " + shown.getClass().getSimpleName());
		View root = shown.getWindow().getDecorView();
		printTexts(root);
		// The exact 480 x 800 measure and layout match the bitmap, so the whole window fits the
		// image.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	private static void printTexts(View v) {
		// An invisible or gone view hides its whole subtree, so nothing below it is printed.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty field prints its hint, marked "(hint)", so empty inputs still appear.
			String text = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() == null ? "" : "(hint) " + t.getHint());
			if (text.length() > 0) System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
