/*
 * Draws a looping list of strings as a vertical wheel and changes the selection as the finger
 * drags. The height is split into five rows. onDraw paints seven items around mSelected, shifted
 * by mOffset, and makes them smaller and fainter the farther they are from the centre. Each half
 * row that the drag passes moves mSelected by one and takes a row off mOffset, so the text follows
 * the finger.
 */
package com.quarirex.crutch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of texts: the selected one in the middle, its neighbours above and below; dragging up
 * or down turns the wheel (it wraps round), and on release it settles on the nearest item.
 */
public class PickerView extends View {
	/** Items shown at once: the selected one and two on each side. */
	private static final int SHOWN = 5;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint.FontMetrics mFontMetrics = new Paint.FontMetrics();
	private List<String> mData = new ArrayList<String>();
	private int mSelected;
	/** How far the wheel is dragged from the selected item, in pixels. */
	private float mOffset;
	private float mLastY;

	public PickerView(Context context) {
		this(context, null);
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.BLACK);
	}

	public void setData(List<String> data) {
		mData = data;
		// The list is kept as given and must not be null; an empty list draws nothing and ignores
		// touches.
		mSelected = 0;
		mOffset = 0;
		invalidate();
	}

	/** Selects the item equal to item; nothing changes when there is none. */
	public void setSelected(String item) {
		int index = mData.indexOf(item);
		if (index >= 0) {
			mSelected = index;
			mOffset = 0;
			invalidate();
		}
	}

	public String getSelected() {
		return mData.isEmpty() ? null : mData.get(mSelected);
	}

	private float itemHeight() {
		return getHeight() / (float) SHOWN;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = mData.size();
		if (size == 0) {
			return;
		}
		float itemHeight = itemHeight();
		float centerY = getHeight() / 2f;
		// i runs from -3 to 3, one item past each edge, so items slide in and out during a drag.
		for (int i = -SHOWN / 2 - 1; i <= SHOWN / 2 + 1; i++) {
			float y = centerY + i * itemHeight + mOffset;
			// distance is 0 at the centre and 1 at three rows away. With 100 px rows, an item 150
			// px off has 0.5, so its text size is 55 px and its alpha 127.
			float distance = Math.min(Math.abs(y - centerY) / (itemHeight * (SHOWN / 2 + 1)), 1f);
			mPaint.setTextSize(itemHeight * (0.7f - 0.3f * distance));
			mPaint.setAlpha((int) (255 * (1 - distance)));
			// The double modulo keeps the index non-negative: with 10 items, mSelected 1 and i =
			// -3, (-2 % 10 + 10) % 10 = 8.
			String text = mData.get(((mSelected + i) % size + size) % size);
			mPaint.getFontMetrics(mFontMetrics);
			// ascent is negative, so subtracting half of ascent plus descent centres the glyphs on
			// y.
			canvas.drawText(text, getWidth() / 2f, y - (mFontMetrics.ascent + mFontMetrics.descent) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mData.isEmpty()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mOffset += event.getY() - mLastY;
			mLastY = event.getY();
			float itemHeight = itemHeight();
			// Dragging down by half an item brings the item above into the middle, and up the one
			// below.
			while (mOffset > itemHeight / 2) {
				mOffset -= itemHeight;
				mSelected = (mSelected - 1 + mData.size()) % mData.size();
			}
			while (mOffset < -itemHeight / 2) {
				mOffset += itemHeight;
				mSelected = (mSelected + 1) % mData.size();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release only snaps the offset to zero. The half-row steps during the drag have
			// already made the nearest item the selected one.
			mOffset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
