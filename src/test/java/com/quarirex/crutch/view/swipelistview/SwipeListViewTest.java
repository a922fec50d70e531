package com.quarirex.crutch.view.swipelistview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quarirex.crutch.R;
import com.quarirex.crutch.adapter.CommonAdapter;
import com.quarirex.crutch.adapter.ViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeListViewTest {
	private final List<String> clicks = new ArrayList<String>();

	@Test
	public void swipeRevealsTheBackViewAndCloseOpenedItemsClosesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwipeListView list = new SwipeListView(activity);
		list.setAdapter(new CommonAdapter<String>(activity, Arrays.asList("a", "b"), R.layout.item_device_list) {
			@Override
			public void convert(ViewHolder holder, final String item) {
				holder.setTextView(R.id.relation_tv, item);
				holder.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clicks.add(item);
					}
				});
			}
		});
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		list.setOffsetLeft(list.getWidth() - 90);
		View row = list.getChildAt(0);
		View front = row.findViewById(R.id.id_front);
		View back = row.findViewById(R.id.id_back);
		float y = row.getTop() + row.getHeight() / 2f;
		assertEquals(View.INVISIBLE, back.getVisibility());

		// A tap on the front still reaches the row's own view.
		touch(list, 0, MotionEvent.ACTION_DOWN, 100, y);
		touch(list, 0, MotionEvent.ACTION_UP, 100, y);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("a"), clicks);

		// A drag to the left opens the row: 90 px of the back view show.
		touch(list, 0, MotionEvent.ACTION_DOWN, 250, y);
		touch(list, 10, MotionEvent.ACTION_MOVE, 220, y);
		touch(list, 20, MotionEvent.ACTION_MOVE, 180, y);
		assertEquals(-70f, front.getTranslationX(), 0.5f);
		touch(list, 30, MotionEvent.ACTION_MOVE, 150, y);
		touch(list, 40, MotionEvent.ACTION_UP, 150, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(-90f, front.getTranslationX(), 0.5f);
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(1, clicks.size());

		list.closeOpenedItems();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0f, front.getTranslationX(), 0.5f);
		assertEquals(View.INVISIBLE, back.getVisibility());
	}

	private static long sDownTime;

	private static void touch(View view, long after, int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			sDownTime = SystemClock.uptimeMillis();
		}
		MotionEvent event = MotionEvent.obtain(sDownTime, sDownTime + after, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
