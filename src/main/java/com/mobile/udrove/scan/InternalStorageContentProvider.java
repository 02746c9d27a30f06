/*
 * Serves one image file from the app's private uDrove_PICS folder to other apps through a content
 * URI, with read-write access. onCreate creates the folder if needed and builds a fallback file
 * reference. openFile uses the File in Constants.mFileTemp when it is set, and throws
 * FileNotFoundException when the chosen file does not exist. getType maps .jpg and .jpeg endings
 * to image/jpeg; query and insert return null, and update and delete return 0.
 */
package com.mobile.udrove.scan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.mobile.udrove.util.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/*
 * This class exposes the captured document image stored in the app's pictures folder
 */

public class InternalStorageContentProvider extends ContentProvider {
    public InternalStorageContentProvider() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.mobile.udrove.u/");
    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put(".jpg", "image/jpeg");
        MIME_TYPES.put(".jpeg", "image/jpeg");
    }

    File mFile;


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.toString();
        // Compares against the end of the whole URI string and is case-sensitive, so a URI ending
        // in .JPG, or one with a query string after the name, gets null.
        for (String extension : MIME_TYPES.keySet()) {
            if (path.endsWith(extension)) {
                return (MIME_TYPES.get(extension));
            }
        }
        return (null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        try {

            File path = new File(getContext().getFilesDir(), "uDrove_PICS");
            if (!path.exists())
                path.mkdirs();
            // This reference is only a fallback, because openFile replaces mFile whenever
            // Constants.mFileTemp is non-null.
            mFile = new File(path + File.separator + Constants.mFileTemp);
            if (!mFile.exists()) {
                getContext().getContentResolver().notifyChange(CONTENT_URI,
                        null);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // The photo file is named when a picture is taken, after onCreate has run.
        if (Constants.mFileTemp != null) mFile = Constants.mFileTemp;
        if (!mFile.exists()) {
            throw new FileNotFoundException(uri.getPath());
        }
        // Always opens the file read-write; the mode argument is not used.
        return (ParcelFileDescriptor.open(mFile,
                ParcelFileDescriptor.MODE_READ_WRITE));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

}
