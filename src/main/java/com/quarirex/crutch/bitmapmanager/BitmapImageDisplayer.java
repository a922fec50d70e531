package com.quarirex.crutch.bitmapmanager;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the loaded bitmap as it is; a positive duration fades it in over that many milliseconds.
 */
public class BitmapImageDisplayer implements BitmapDisplayer {

	private final int durationMillis;

	public BitmapImageDisplayer(int durationMillis) {
		this.durationMillis = durationMillis;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageBitmap(bitmap);
		if (durationMillis > 0 && imageAware.getWrappedView() != null) {
			imageAware.getWrappedView().setAlpha(0f);
			imageAware.getWrappedView().animate().alpha(1f).setDuration(durationMillis);
		}
	}
}
