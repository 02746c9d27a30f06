/*
 * Shows one image full screen with no title bar, then closes on the close icon or back. onCreate
 * uses the local "imageuri" extra when present, otherwise loads the remote "podimagename" through
 * ImageLoader, and otherwise shows a toast. DownloadImageTask and calculateInSampleSize download
 * an image to a cache file and decode it downsampled to fit the view. Both close paths set
 * uDroveApplication.fromBackButton before finishing.
 */
package com.mobile.udrove.u;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.cache.ImageLoader;
import com.mobile.udrove.customview.ScaleImageView;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.model.ImageData;
import com.mobile.udrove.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PreviewImageActivity extends uDroveParentActivity {

	ScaleImageView image;

	ImageView closeImage;
	uDroveDataBaseAdapter dbAdapter;
	ImageData imageData;
	String podImageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.previewimage);

		// Created but not opened here; it is only passed to AppUtil.setImagetoView.
		dbAdapter = new uDroveDataBaseAdapter(PreviewImageActivity.this);
		
		PreviewImageActivity.onclickListener click = new onclickListener();
		image = (ScaleImageView) findViewById(R.id.previewImageView);
		closeImage = (ImageView) findViewById(R.id.close_img);
		closeImage.setOnClickListener(click);
		ImageLoader imageLoader;

		imageLoader = new ImageLoader(getApplicationContext());

		if (getIntent() != null && getIntent().getExtras() != null) {

			podImageName = getIntent().getExtras().getString("podimagename");

			// A local image path takes precedence over the remote image name.
			if (getIntent().getExtras().getString("imageuri") != null) {
				
				AppUtil.setImagetoView(getIntent().getExtras().getString("imageuri"), image, dbAdapter);
				
			} else if (podImageName != null) {
				
				imageLoader.DisplayImage(podImageName, image, 0.0F);
				
			} else {
				Toast.makeText(PreviewImageActivity.this,
						"Image not available", Toast.LENGTH_LONG).show();
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Unlike the other screens, back here finishes the activity instead of being
			// swallowed.
			uDroveApplication.fromBackButton = true;
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	protected class onclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			uDroveApplication.fromBackButton = true;
			finish();
		}
	}

	/**
	 * The progress dialog shows on the UI thread before work starts. The download and decoding run
	 * in the background, and the result is set on the view after the dialog is dismissed.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(PreviewImageActivity.this);
			dialog.setMessage("Loading Image...");
			dialog.show();

		}

		@Override
		protected Bitmap doInBackground(String... urls) {

			Bitmap bmp = null;
			InputStream in = null;
			// 1 KB buffer for copying the stream to the file.
			byte[] tempStorage = new byte[1024];
			FileOutputStream fileOut = null;
			try {
				// The file name is fixed, so each download overwrites the previous one.
				File f = new File(AppUtil.getCacheDirectory(image.getContext()), "temp.jpg");

				fileOut = new FileOutputStream(f);
				in = new URL(urls[0]).openStream();
				while (true) {
					int bLength = in.read(tempStorage);
					if (bLength == -1)
						break;
					fileOut.write(tempStorage, 0, bLength);
				}
				fileOut.flush();
				fileOut.close();
				in.close();

				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only outWidth and outHeight and allocates no pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.getPath(), options);

				// Calculate inSampleSize
				options.inSampleSize = calculateInSampleSize(options, 400, 400);

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;

				// The second decode loads pixels at the reduced sample size.
				bmp = BitmapFactory.decodeFile(f.getPath(), options);

				ByteArrayOutputStream outStreamthumb = new ByteArrayOutputStream();
				int quality = 75;
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, outStreamthumb);

				if (bmp != null)
					bmp = Bitmap.createScaledBitmap(bmp, image.getWidth(),
							image.getHeight(), true);

			} catch (Exception e) {
				// After a failure the method returns whatever bmp held, which is null if the
				// failure came before decoding.
				e.printStackTrace();
				if (in != null) {
					try {
						in.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// A null result leaves the view unchanged, but the dialog is dismissed either way.
			if (result != null)
				image.setImageBitmap(result);
			dialog.cancel();
		}

	}

	/**
	 * Example with 1600x1200 and 400x400 requested: the halves are 800x600, so the size goes to 2,
	 * and then 800/2=400 is not above 400. It returns 2, decoding at 800x600.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		// An image within both limits decodes at full size, with a sample size of 1.
		if (height > reqHeight || width > reqWidth) {

			int halfHeight = height / 2;
			int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2
			// and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

}
