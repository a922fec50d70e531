/*
 * Keeps a single app-wide progress dialog and starts picture capture or selection for the caller.
 * showProgress always closes the previous dialog before opening a new one, and closeProgress
 * clears the static reference before dismissing. selectPictureDialog launches the camera or the
 * gallery with a request code that the caller's onActivityResult must match. getPicPathByUri then
 * turns the returned Uri into a file path.
 */
package com.quarirex.crutch.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.quarirex.crutch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The one progress dialog of the app, and choosing a picture from the camera or the album.
 */
public class CommonHelper {

	/** Request code of a camera capture into the given path. */
	public static final int REQUEST_CODE_CAMERA = 18;

	/** Request code of an album pick; the result's data is the picture's Uri. */
	public static final int REQUEST_CODE_ALBUM = 19;

	/**
	 * Static, so it outlives screens and holds the context it was made with until closeProgress
	 * runs.
	 */
	private static ProgressDialog sProgressDialog;

	public static void showProgress(Context context, int resId) {
		showProgress(context, context.getString(resId));
	}

	/** Shows the progress dialog with the message, replacing one still showing. */
	public static void showProgress(Context context, String message) {
		closeProgress();
		sProgressDialog = new ProgressDialog(context);
		sProgressDialog.setMessage(message);
		// Touches outside do not close it, but the back key still can, since a dialog is
		// cancelable by default.
		sProgressDialog.setCanceledOnTouchOutside(false);
		sProgressDialog.show();
	}

	/** Closes the progress dialog; does nothing when none is shown. */
	public static void closeProgress() {
		ProgressDialog dialog = sProgressDialog;
		sProgressDialog = null;
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// Its activity's window is already gone.
			}
		}
	}

	/**
	 * Offers camera or album. The camera writes the picture to outPath and answers with request
	 * code 18; the album answers with request code 19. The result goes to the fragment when one is
	 * given, else to the activity.
	 */
	public static void selectPictureDialog(final Activity activity, final Fragment fragment, final String outPath) {
		String[] items = new String[] { activity.getString(R.string.photograph),
				activity.getString(R.string.from_the_album_to_choose) };
		new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				int requestCode;
				// Item 0 opens the camera; any other item opens the album.
				if (which == 0) {
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outPath)));
					requestCode = REQUEST_CODE_CAMERA;
				} else {
					intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					requestCode = REQUEST_CODE_ALBUM;
				}
				// A given fragment takes precedence, so its onActivityResult gets the result
				// instead of the activity's.
				if (fragment != null) {
					fragment.startActivityForResult(intent, requestCode);
				} else {
					activity.startActivityForResult(intent, requestCode);
				}
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * A readable file path for a picture Uri: the path itself for a file Uri; for a content Uri,
	 * its bytes are copied into the cache. Null when the picture can't be read.
	 */
	public static String getPicPathByUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			// File Uris are used directly, with no copy made.
			return uri.getPath();
		}
		// Named from the clock, so each call makes a new cache file; these files are not removed
		// here.
		File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				// The resolver can return null for a Uri it cannot open; no file has been created
				// at that point.
				return null;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			// The partly written copy is removed so no broken picture is left behind.
			file.delete();
			return null;
		} finally {
			// Both streams are closed on every path, including the successful return; a null one
			// is skipped.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	public static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				// A failure to close is swallowed without logging.
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
