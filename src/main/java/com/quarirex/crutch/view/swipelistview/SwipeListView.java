/*
 * Moves the front view of a touched row sideways with translationX while the row itself stays put.
 * A down seen in onInterceptTouchEvent records the row and its front in onDown. Later events go to
 * trackSwipe, from onInterceptTouchEvent or from onTouchEvent. trackSwipe waits until the finger
 * has moved past the touch slop more sideways than vertically, then takes the gesture and drags
 * the front within the open limits. On release, the fling velocity picks the nearest rest
 * position, animateTo slides there, and mOpenRow records a row left open. Back views turn visible
 * before any slide and are hidden again once a row has fully closed.
 */
package com.quarirex.crutch.view.swipelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quarirex.crutch.R;

/**
 * A ListView whose rows slide sideways: each row holds a back view under a front view (ids from
 * swipeBackView / swipeFrontView, else id_back / id_front). Dragging a row's front to the left
 * (swipeMode left, the default; right or both as set) uncovers the back view until only
 * swipeOffsetLeft (setOffsetLeft) of the front is left in view; on release the row settles open
 * or closed. One row is open at a time; touching another row, scrolling the list (unless
 * swipeCloseAllItemsWhenMoveList is false) or closeOpenedItems() closes it. Taps that don't move
 * sideways reach the row's own views as usual. A closed row's back view is invisible.
 */
public class SwipeListView extends ListView {
	public static final int SWIPE_MODE_BOTH = 0;
	public static final int SWIPE_MODE_RIGHT = 1;
	public static final int SWIPE_MODE_LEFT = 2;
	public static final int SWIPE_MODE_NONE = 3;

	private int mFrontViewId;
	private int mBackViewId;
	private float mOffsetLeft;
	private float mOffsetRight;
	private long mAnimationTime;
	private int mSwipeMode;
	private boolean mCloseAllItemsWhenMoveList;
	private final int mTouchSlop;

	/** The open row (a child of this list), or null. */
	private View mOpenRow;

	private float mDownX;
	private float mDownY;
	private View mDownRow;
	private View mDownFront;
	/**
	 * This is the front's translation at the down, so dragging an open row goes on from where it
	 * stands.
	 */
	private float mStartTranslation;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
		mFrontViewId = a.getResourceId(R.styleable.SwipeListView_swipeFrontView, R.id.id_front);
		mBackViewId = a.getResourceId(R.styleable.SwipeListView_swipeBackView, R.id.id_back);
		mOffsetLeft = a.getDimension(R.styleable.SwipeListView_swipeOffsetLeft, 0);
		mOffsetRight = a.getDimension(R.styleable.SwipeListView_swipeOffsetRight, 0);
		mAnimationTime = a.getInteger(R.styleable.SwipeListView_swipeAnimationTime,
				getResources().getInteger(android.R.integer.config_shortAnimTime));
		mSwipeMode = a.getInt(R.styleable.SwipeListView_swipeMode, SWIPE_MODE_LEFT);
		mCloseAllItemsWhenMoveList = a.getBoolean(R.styleable.SwipeListView_swipeCloseAllItemsWhenMoveList, true);
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				// A row leaving the screen or rebound after a data change comes back closed.
				if (view == mOpenRow) {
					mOpenRow = null;
				}
				View front = view.findViewById(mFrontViewId);
				if (front != null) {
					front.animate().cancel();
					front.setTranslationX(0);
				}
				setBackVisible(view, false);
			}
		});
	}

	/** How much of the front view stays in view when a row is open to the left, in pixels. */
	public void setOffsetLeft(float offsetLeft) {
		mOffsetLeft = offsetLeft;
	}

	/** Closes the open row, if there is one. */
	public void closeOpenedItems() {
		if (mOpenRow != null) {
			animateTo(mOpenRow, 0);
			mOpenRow = null;
		}
	}

	@Override
	protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		// A newly made row starts closed.
		setBackVisible(child, false);
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			onDown(ev);
		} else if (trackSwipe(ev)) {
			return true;
		}
		// The superclass result keeps the list's own scroll interception working for gestures that
		// are not swipes.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A down is seen by onInterceptTouchEvent first; the rest come here once no child, or
		// this list, took the gesture.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN && trackSwipe(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void onDown(MotionEvent ev) {
		mSwiping = false;
		mDownFront = null;
		mDownX = ev.getX();
		mDownY = ev.getY();
		int position = pointToPosition((int) mDownX, (int) mDownY);
		// pointToPosition gives an adapter position, and subtracting the first visible position
		// turns it into a child index.
		mDownRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		if (mOpenRow != null && mOpenRow != mDownRow) {
			// A touch anywhere else, even outside every row, closes the open row before the new
			// gesture.
			closeOpenedItems();
		}
		if (mDownRow == null || mSwipeMode == SWIPE_MODE_NONE) {
			return;
		}
		mDownFront = mDownRow.findViewById(mFrontViewId);
		if (mDownFront != null) {
			mStartTranslation = mDownFront.getTranslationX();
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.clear();
			mVelocityTracker.addMovement(ev);
		}
	}

	/** Follows a drag of the touched row; true while the gesture is a swipe. */
	private boolean trackSwipe(MotionEvent ev) {
		if (mDownFront == null) {
			return false;
		}
		// onDown obtains the tracker whenever it sets mDownFront, so the tracker exists here.
		mVelocityTracker.addMovement(ev);
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!mSwiping) {
				// A swipe starts only when sideways movement passes the slop and exceeds vertical
				// movement. With a 16 px slop, dx 20 and dy 10 start one, while dx 20 and dy 25 do
				// not.
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
					startSwipe(ev);
				} else {
					if (Math.abs(dy) > mTouchSlop) {
						// The list scrolls: no swipe in this gesture.
						if (mCloseAllItemsWhenMoveList) {
							closeOpenedItems();
						}
						// Dropping mDownFront leaves the rest of this gesture to the list.
						mDownFront = null;
					}
					return false;
				}
			}
			// The offset is measured from the down, not from the last event, so the front tracks
			// the finger exactly within its limits.
			mDownFront.setTranslationX(clamp(mStartTranslation + dx));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean swiping = mSwiping;
			if (swiping) {
				float target = mStartTranslation;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					mVelocityTracker.computeCurrentVelocity(1000);
					// Where the row would be after a fling of 0.2 s decides the nearest place.
					target = nearestRest(mDownFront.getTranslationX() + mVelocityTracker.getXVelocity() * 0.2f);
				}
				animateTo(mDownRow, target);
				// A row that settles at 0 counts as closed; any other rest makes it the open row.
				mOpenRow = target == 0 ? null : mDownRow;
			}
			mSwiping = false;
			mDownFront = null;
			// The result is true only when this gesture was a swipe, so its up or cancel doesn't
			// reach the list as a click.
			return swiping;
		}
		return false;
	}

	private void startSwipe(MotionEvent ev) {
		mSwiping = true;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// The list's own tap or press on the row ends here.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		setBackVisible(mDownRow, true);
	}

	private float openLeft() {
		// When open to the left, mOffsetLeft of the front stays in view: on a 1080 px list with a
		// 300 px offset, the front rests at -780. When left swipes are not allowed, the limit is
		// 0.
		return mSwipeMode == SWIPE_MODE_LEFT || mSwipeMode == SWIPE_MODE_BOTH ? -(getWidth() - mOffsetLeft) : 0;
	}

	private float openRight() {
		return mSwipeMode == SWIPE_MODE_RIGHT || mSwipeMode == SWIPE_MODE_BOTH ? getWidth() - mOffsetRight : 0;
	}

	private float clamp(float translation) {
		// In left mode openRight is 0, so in the 1080 / 300 case -900 clamps to -780 and +50
		// clamps to 0.
		return Math.max(openLeft(), Math.min(openRight(), translation));
	}

	private float nearestRest(float translation) {
		float target = 0;
		// A tie keeps the earlier candidate, 0 first. In the 1080 / 300 case a projected -390 lies
		// exactly halfway and closes the row, while -391 opens it.
		if (Math.abs(translation - openLeft()) < Math.abs(translation - target)) {
			target = openLeft();
		}
		if (Math.abs(translation - openRight()) < Math.abs(translation - target)) {
			target = openRight();
		}
		return target;
	}

	private void animateTo(final View row, float translation) {
		View front = row.findViewById(mFrontViewId);
		if (front == null) {
			return;
		}
		// The back stays visible for the whole slide, so it shows while the front moves.
		setBackVisible(row, true);
		front.animate().translationX(translation).setDuration(mAnimationTime)
				.setListener(translation != 0 ? null : new AnimatorListenerAdapter() {
					private boolean mCancelled;

					@Override
					public void onAnimationCancel(Animator animation) {
						mCancelled = true;
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (!mCancelled) {
							setBackVisible(row, false);
						}
					}
				});
	}

	private void setBackVisible(View row, boolean visible) {
		View back = row.findViewById(mBackViewId);
		if (back != null) {
			// INVISIBLE rather than GONE keeps the back view in the layout, so the row's size
			// doesn't change when it hides.
			back.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
