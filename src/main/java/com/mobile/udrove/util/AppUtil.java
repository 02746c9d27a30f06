/*
 * Shared helpers for the app's screens: checks for null text, a countdown of the stored driving
 * hours, network and navigation shortcuts, and photo handling. Photos follow one path.
 * getfilepathforpic picks a file in the album and records the album folder in
 * Constants.ALBUM_PATH. setImagetoView or setImagetoView1 decode that file through decodeScaled to
 * fit the screen or a thumbnail, and showAndStore puts the file's full bytes in the gallery table.
 * deleteDirectory removes the album recorded by the latest getfilepathforpic call, so it does
 * nothing until one has run in this process.
 */
package com.mobile.udrove.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.udrove.db.uDroveDataBaseAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {

	public static String GCM_REGISTRATIONID = "";

	/** "" for null or "null", else the value. */
	public static String checkIsNull(String value) {
		// Only the exact lowercase text "null" is blanked; "NULL" or " null" pass through
		// unchanged.
		return (value == null || value.equals("null")) ? "" : value;
	}

	/** true for null, "" or "null". */
	public static boolean stringIsNull(String value) {
		return value == null || value.length() == 0 || value.equals("null");
	}

	/** A space and the device zone's short name, e.g. " EST", appended to "MM-dd-yyyy HH:mm". */
	public static String getTimeZoneString() {
		TimeZone tz = TimeZone.getDefault();
		// inDaylightTime picks the summer or winter short name for the current instant, so the
		// suffix can change with the season for the same zone.
		return " " + tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT, Locale.US);
	}

	/**
	 * Available driving time of the last stored HOS summary, less the time since it was fetched
	 * while the driver is driving. Shown in tv and returned as "HH:MM".
	 */
	public static String getUpdatedAvailableDriveTime(Activity activity, TextView tv) throws JSONException {
		uDroveDataBaseAdapter dbAdapter = new uDroveDataBaseAdapter(activity);
		double hours = 0;
		String summary = null;
		String fetchedAt = null;
		int dutyStatus;
		// The adapter is opened before the try so the finally closes only what was opened; both
		// reads sit inside it so a failing query still closes the store.
		dbAdapter.open();
		try {
			Cursor cur = dbAdapter.getHosInfo();
			if (cur != null) {
				if (cur.moveToFirst()) {
					// Column 0 holds the JSON summary and column 1 the fetch time; only the first
					// row is read.
					summary = cur.getString(0);
					fetchedAt = cur.getString(1);
				}
				cur.close();
			}
			dutyStatus = dbAdapter.getCurrentDutyStatus();
		} finally {
			dbAdapter.close();
		}
		if (summary != null) {
			// Parsed after the store is closed; a summary without available_drive_time throws
			// JSONException to the caller.
			hours = new JSONObject(summary).getDouble("available_drive_time");
			// Only duty status 1 counts down; a fetch time shorter than the 19 characters of
			// "MM-dd-yyyy HH:mm:ss" leaves the stored hours as they are.
			if (dutyStatus == 1 && fetchedAt != null && fetchedAt.length() >= 19) {
				try {
					// Parsed in the device's default zone and locale; anything after the seconds,
					// such as a zone suffix from getTimeZoneString, is cut off first.
					Date fetched = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").parse(fetchedAt.substring(0, 19));
					// Example: 5.0 stored hours fetched 90 minutes ago gives 5.0 - 5400000 /
					// 3600000 = 3.5, shown as "03:30"; an older fetch can push this below zero,
					// which timeHoursMinutesString shows as "00:00".
					hours -= (System.currentTimeMillis() - fetched.getTime()) / 3600000.0;
				} catch (ParseException e) {
					// An unparsable time leaves the stored hours uncorrected instead of failing.
					e.printStackTrace();
				}
			}
		}
		// With no stored summary the result is "00:00".
		String text = timeHoursMinutesString(hours);
		tv.setText(text);
		return text;
	}

	/** Decimal hours as "HH:MM", e.g. 2.5 gives "02:30"; never negative. */
	public static String timeHoursMinutesString(double hours) {
		// Rounds to whole minutes before splitting, so 1.999 hours gives 119.94, rounded to 120,
		// and "02:00" instead of "01:59"; more than 99 hours simply prints more digits.
		long minutes = Math.max(0, Math.round(hours * 60));
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no connection.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that is still connecting does not count.
		return info != null && info.isConnected();
	}

	public static void navigateToHomeScreen(Activity activity) {
		Intent intent = new Intent();
		intent.setClassName(activity, "com.mobile.udrove.u.uDroveHomeActivity");
		// Closes any screens above an existing home screen in the task instead of stacking another
		// on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/** Starts the named screen; the caller stays open. */
	public static void navigateToScreen(Activity activity, String className) {
		Intent intent = new Intent();
		intent.setClassName(activity, className);
		activity.startActivity(intent);
	}

	/** A new file in the app's photo album (Constants.ALBUM_PATH); "" gives a timestamped .jpg name. */
	public static File getfilepathforpic(Context context, String name) {
		// getExternalFilesDir returns null when shared storage is unavailable, so the album falls
		// back to internal app storage.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null)
			dir = context.getFilesDir();
		// Recorded in shared state because deleteDirectory reads it later.
		Constants.ALBUM_PATH = new File(dir, Constants.PHOTO_ALBUM);
		Constants.ALBUM_PATH.mkdirs();
		// null is treated like ""; the millisecond stamp keeps apart names made in the same
		// second, but two calls in the same millisecond get the same name.
		if (name == null || name.length() == 0)
			name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
		// Only the path is built; the file itself is not created.
		return new File(Constants.ALBUM_PATH, name);
	}

	public static File getCacheDirectory(Context context) {
		File dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
		return dir;
	}

	/** Removes the photo album and its files. */
	public static void deleteDirectory() {
		if (Constants.ALBUM_PATH == null)
			return;
		// File.delete fails on a non-empty folder, so the files go first; sub-folders are not
		// descended into, and a failed delete leaves the folder in place.
		File[] files = Constants.ALBUM_PATH.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		Constants.ALBUM_PATH.delete();
	}

	public static void setImagetoView(String uri, ImageView image, uDroveDataBaseAdapter dbAdapter) {
		DisplayMetrics dm = image.getContext().getResources().getDisplayMetrics();
		// Bounded by the screen's full pixel size, so a large photo is still subsampled when
		// decoded.
		showAndStore(uri, image, dbAdapter, dm.widthPixels, dm.heightPixels);
	}

	public static void setImagetoView1(String uri, ImageView image, uDroveDataBaseAdapter dbAdapter) {
		setImagetoView(uri, image, dbAdapter);
	}

	/** Thumbnail of w x h dp. */
	public static void setImagetoView1(String uri, ImageView image, uDroveDataBaseAdapter dbAdapter, int w, int h,
			float density) {
		// dp become pixels: 100 x 80 dp at density 2.0 gives a 200 x 160 pixel bound.
		showAndStore(uri, image, dbAdapter, Math.round(w * density), Math.round(h * density));
	}

	/** Shows the photo at uri scaled to fit width x height, and stores its bytes under uri. */
	private static void showAndStore(String uri, ImageView image, uDroveDataBaseAdapter dbAdapter, int width,
			int height) {
		Bitmap bmp = decodeScaled(uri, width, height);
		// A file that cannot be decoded leaves both the view and the gallery untouched.
		if (bmp == null)
			return;
		image.setImageBitmap(bmp);
		try {
			// The gallery gets the file's original bytes, not the scaled bitmap, and uri is read
			// as a plain file path.
			byte[] bytes = readFile(new File(uri));
			dbAdapter.open();
			dbAdapter.insertImageToGallery(uri, bytes);
			dbAdapter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Decodes the image file subsampled and scaled to fit width x height; null if unreadable. */
	public static Bitmap decodeScaled(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This bounds-only pass reads the size without allocating pixels.
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int sample = 1;
		// Doubles the sample while both halved sides still cover the target. Example: a 4000 x
		// 3000 photo for 480 x 800 stops at 2, since 4000/4 = 1000 ≥ 480 but 3000/4 = 750 < 800.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height)
			sample *= 2;
		// Fresh options so that inJustDecodeBounds is off for the real decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		if (bmp == null)
			return null;
		// Continuing the example: the photo decodes at 2000 x 1500, scale = min(480/2000,
		// 800/1500) = 0.24, giving 480 x 360; a bitmap already within bounds is never enlarged.
		float scale = Math.min((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
		if (scale < 1) {
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
					Math.max(1, Math.round(bmp.getHeight() * scale)), true);
			// createScaledBitmap can return the same object, which must not be recycled.
			if (scaled != bmp)
				bmp.recycle();
			bmp = scaled;
		}
		return bmp;
	}

	private static byte[] readFile(File file) throws IOException {
		// Sized from the file length up front; the reads loop because one read may return fewer
		// bytes than asked.
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int off = 0;
			while (off < bytes.length) {
				int n = in.read(bytes, off, bytes.length - off);
				if (n < 0)
					break;
				off += n;
			}
		} finally {
			in.close();
		}
		return bytes;
	}
}
