/*
 * Puts a POD image into an ImageView by image name. When the app's cache directory already holds a
 * non-empty file for the name, it is shown at once. Otherwise one of three shared worker threads
 * fetches it, writes it to that file and posts the display back to the main thread. A failed
 * download shows nothing and leaves no file behind, so the next call for the same name tries
 * again.
 */
package com.mobile.udrove.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows uploaded POD images by name: fetched from HTTPConstants.GET_POD_IMAGE on a background
 * thread, kept in a disk cache, and shown scaled on the UI thread.
 */
public class ImageLoader {

	private static final int THUMBNAIL_DP = 42;
	/**
	 * Static, so all loaders share it: at most three downloads run at once and the rest wait in
	 * its queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private Context context;
	/**
	 * Bound to the main looper so show() runs on the UI thread, the only thread allowed to change
	 * views.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		this.context = context;
	}

	/** density 0 shows the image full size, any other value a thumbnail of 42dp times density. */
	public void DisplayImage(final String imageName, final ImageView imageView, float density) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Density 2 gives a square of round(42 × 2) = 84 px; density 0 uses the whole screen size.
		final int width = density == 0 ? dm.widthPixels : Math.round(THUMBNAIL_DP * density);
		final int height = density == 0 ? dm.heightPixels : Math.round(THUMBNAIL_DP * density);
		final File file;
		try {
			// Encoding turns characters such as "/" into "%2F", so every name becomes one file
			// directly in the cache directory, and the same name always maps to the same file.
			file = new File(AppUtil.getCacheDirectory(context), URLEncoder.encode(imageName, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// length() is 0 for a missing file as well as an empty one, so both lead to a download.
		if (file.length() > 0) {
			show(file, imageView, width, height);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (download(HTTPConstants.GET_POD_IMAGE + imageName, file)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							show(file, imageView, width, height);
						}
					});
				}
			}
		});
	}

	private void show(File file, ImageView imageView, int width, int height) {
		Bitmap bmp = AppUtil.decodeScaled(file.getAbsolutePath(), width, height);
		if (bmp != null)
			imageView.setImageBitmap(bmp);
	}

	/** Saves the reply of a GET to file (through a temporary file); false when nothing came. */
	private static boolean download(String url, File file) {
		// The thread id in the name keeps two workers fetching the same image from writing into
		// one file. Because the finished file is renamed into place, the check in DisplayImage
		// never sees a half-written image.
		File temp = new File(file.getPath() + ".part" + Thread.currentThread().getId());
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
			// An empty reply counts as a failure, and so does a rename that does not succeed.
			return temp.length() > 0 && temp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// After a successful rename the temporary file no longer exists; otherwise this
			// removes the partial download.
			temp.delete();
			if (conn != null)
				conn.disconnect();
		}
	}
}
