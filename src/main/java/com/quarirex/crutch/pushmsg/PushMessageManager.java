/*
 * Shows push notices as non-cancelable alert dialogs, keeping at most one on screen at a time.
 * show closes any earlier dialog before building the new one and remembers it in mDialog, which
 * dismiss later clears. Button presses reach the caller's listener as a position number.
 */
package com.quarirex.crutch.pushmsg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quarirex.crutch.R;

/**
 * Shows one push popup at a time over an activity. OFFLINE offers log in again (position 0) and
 * exit (position 1); every other type, and none, offers OK (position 0).
 */
public class PushMessageManager {

	private static PushMessageManager sInstance;

	/**
	 * Only the latest dialog is held, and it keeps a reference to the activity it was shown over
	 * until dismissed.
	 */
	private AlertDialog mDialog;

	private PushMessageManager() {
	}

	public static synchronized PushMessageManager getInstance() {
		if (sInstance == null) {
			sInstance = new PushMessageManager();
		}
		return sInstance;
	}

	/** Shows the text with the type's buttons, closing a popup still showing. */
	public void show(Activity activity, PushViewType type, String content, final PushViewEventListener listener) {
		dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
				.setMessage(content).setCancelable(false);
		builder.setPositiveButton(type == PushViewType.OFFLINE ? R.string.login_again : R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onListener(0);
					}
				});
		if (type == PushViewType.OFFLINE) {
			builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onListener(1);
				}
			});
		}
		mDialog = builder.show();
	}

	/** Closes the popup; does nothing when none is shown. */
	public void dismiss() {
		AlertDialog dialog = mDialog;
		// Cleared before dismissing, so a failed dismiss still leaves no dialog recorded.
		mDialog = null;
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// Its activity's window is already gone.
			}
		}
	}
}
