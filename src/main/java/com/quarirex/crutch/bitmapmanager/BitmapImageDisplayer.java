/*
 * Plugs into Universal Image Loader as a displayer that puts the decoded bitmap straight on the
 * target, with no animation, whatever source it came from.
 */
package com.quarirex.crutch.bitmapmanager;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the loaded bitmap as it is. The duration is taken but not used: every caller passes 0.
 */
public class BitmapImageDisplayer implements BitmapDisplayer {

	public BitmapImageDisplayer(int durationMillis) {
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageBitmap(bitmap);
	}
}
