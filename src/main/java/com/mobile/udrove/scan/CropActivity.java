/*
 * Runs a one-file photo flow. onCreate picks the target path, then either launches the camera app
 * through takePicture or shows an existing file at once. showImage decodes a scaled copy into the
 * bitmap field; Rotate replaces that bitmap and Save writes it back over the same path. imagePath
 * is shared by every step and survives recreation through onSaveInstanceState.
 */
package com.mobile.udrove.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.mobile.udrove.u.R;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The photo screen. Extra "TAKEPIC" = "TAKEPIC" (or none) takes a new photo through the device's
 * camera app into "IMAGEPATH" (a new file of the picture folder when none is given); "EDITPIC"
 * opens the photo at "IMAGEPATH". The photo is shown with Rotate and Save; Save writes it as JPEG
 * and returns RESULT_OK with its path under "filename". Cancelling returns RESULT_CANCELED (0).
 */
public class CropActivity extends Activity implements View.OnClickListener {

	private static final int TAKE_PICTURE_REQUEST = 1;
	private static final int MAX_SIDE = 1280;

	String imagePath;
	Bitmap bitmap;
	ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropactivity);
		image = (ImageView) findViewById(R.id.ImageView_image);
		findViewById(R.id.rotateimage).setOnClickListener(this);
		findViewById(R.id.saveimage).setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		if (savedInstanceState != null) {
			// Recreated, e.g. while the camera app was in front: keep the same file.
			imagePath = savedInstanceState.getString("IMAGEPATH");
			// A non-empty file means the photo was already written, so it is shown; otherwise the
			// screen waits for onActivityResult to show it.
			if (new File(imagePath).length() > 0)
				showImage();
			return;
		}
		if (extras != null)
			imagePath = extras.getString("IMAGEPATH");
		if (imagePath == null)
			imagePath = AppUtil.getfilepathforpic(this, "").getAbsolutePath();

		if (extras != null && "EDITPIC".equals(extras.getString("TAKEPIC")))
			showImage();
		else
			takePicture();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this, the recreated screen would not know which file the camera is writing to.
		outState.putString("IMAGEPATH", imagePath);
	}

	private void takePicture() {
		// The photo goes to the app's own storage, which the camera app cannot reach: it writes
		// through InternalStorageContentProvider, which serves Constants.mFileTemp.
		File file = new File(imagePath);
		Constants.mFileTemp = file;
		try {
			// Parent folders and an empty file are created first so the target exists before the
			// camera writes; a failure here is only printed and the camera is still started.
			file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera gets a content URI made from the provider's base URI and the file name
		// instead of a file path, and the write grant lets it open that URI.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.withAppendedPath(InternalStorageContentProvider.CONTENT_URI, file.getName()));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, TAKE_PICTURE_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != TAKE_PICTURE_REQUEST)
			return;
		if (resultCode == RESULT_OK) {
			showImage();
		} else {
			// Any result other than RESULT_OK, including the user backing out of the camera, ends
			// the screen as cancelled with no result data.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Shows the photo, scaled down so its longer side is at most MAX_SIDE pixels.
	 */
	private void showImage() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// Example: for a 4000x3000 photo, 4000/1 and 4000/2=2000 are above 1280, then 4000/4=1000
		// is not, so sample is 4 and the bitmap is about 1000x750.
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE)
			sample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		// A missing or undecodable file gives a null bitmap and cancels the screen.
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		image.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rotateimage:
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// Each press turns the shown bitmap a quarter turn and replaces it, so four presses
			// restore the original orientation; the file is not touched until Save.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			image.setImageBitmap(bitmap);
			break;
		case R.id.saveimage:
			try {
				FileOutputStream out = new FileOutputStream(imagePath);
				// Writes the scaled and rotated bitmap over imagePath at JPEG quality 90, so the
				// saved file replaces the full-size photo.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			Intent result = new Intent();
			result.putExtra("filename", imagePath);
			setResult(RESULT_OK, result);
			finish();
			break;
		}
	}
}
