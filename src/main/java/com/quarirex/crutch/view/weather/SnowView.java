package com.quarirex.crutch.view.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Falling flakes (snow or raindrops): LoadSnowImage gives the picture, SetView the area,
 * addRandomSnow scatters the flakes; each draw moves them down a step, and one that leaves the
 * bottom comes back at the top.
 */
public class SnowView extends View {
	private static final int COUNT = 40;

	private final Random mRandom = new Random();
	private final Paint mPaint = new Paint();
	private final float[] mX = new float[COUNT];
	private final float[] mY = new float[COUNT];
	private final float[] mSpeed = new float[COUNT];
	private Bitmap mSnow;
	private int mHeight;
	private int mWidth;
	private boolean mAdded;

	public SnowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void LoadSnowImage(int resId) {
		mSnow = BitmapFactory.decodeResource(getResources(), resId);
	}

	public void SetView(int height, int width) {
		mHeight = height;
		mWidth = width;
	}

	public void addRandomSnow() {
		for (int i = 0; i < COUNT; i++) {
			mX[i] = mRandom.nextInt(mWidth);
			mY[i] = mRandom.nextInt(mHeight);
			mSpeed[i] = 5 + mRandom.nextInt(10);
		}
		mAdded = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mAdded) {
			return;
		}
		for (int i = 0; i < COUNT; i++) {
			canvas.drawBitmap(mSnow, mX[i], mY[i], mPaint);
			mY[i] += mSpeed[i];
			if (mY[i] > mHeight) {
				mY[i] = -mSnow.getHeight();
				mX[i] = mRandom.nextInt(mWidth);
			}
		}
	}
}
