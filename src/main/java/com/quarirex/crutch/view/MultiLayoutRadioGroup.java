/*
 * Keeps one checked RadioButton across the group's whole subtree. When a child is added, track
 * walks it and hooks every RadioButton it finds to mButtonListener. A button that turns checked
 * unchecks the previous one through uncheckCurrent and becomes mCheckedId, which
 * getCheckedRadioButtonId and this group's listener report. mProtect stops that unchecking from
 * coming back into the listener.
 */
package com.quarirex.crutch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup whose RadioButtons may also sit inside child layouts: checking any one of them,
 * nested or not, unchecks the others. RadioGroup itself keeps its direct RadioButtons exclusive;
 * this class does the same across the nested ones and reports to its own listener.
 */
public class MultiLayoutRadioGroup extends RadioGroup {
	private int mCheckedId = View.NO_ID;
	private boolean mProtect;
	private OnCheckedChangeListener mListener;

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MultiLayoutRadioGroup group, int checkedId);
	}

	public MultiLayoutRadioGroup(Context context) {
		this(context, null);
	}

	public MultiLayoutRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				// Tracking happens when a direct child is added, so a button put into a nested
				// layout later is not followed.
				track(child);
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void check(int id) {
		if (id == mCheckedId) {
			return;
		}
		// An id of NO_ID, or one whose view isn't a RadioButton, clears the choice. For a
		// RadioButton, checking it lets mButtonListener do the rest.
		View view = id == View.NO_ID ? null : findViewById(id);
		if (view instanceof RadioButton) {
			((RadioButton) view).setChecked(true);
		} else {
			uncheckCurrent();
			setCheckedId(View.NO_ID);
		}
	}

	@Override
	public int getCheckedRadioButtonId() {
		return mCheckedId;
	}

	/** Follows every RadioButton in view's tree, this group's own ones too. */
	private void track(View view) {
		if (view instanceof RadioButton) {
			RadioButton button = (RadioButton) view;
			if (button.getId() == View.NO_ID) {
				// The choice is stored and looked up by id, so a button without one gets a
				// generated id.
				button.setId(View.generateViewId());
			}
			button.setOnCheckedChangeListener(mButtonListener);
			if (button.isChecked()) {
				// Checked in the layout: taken as the group's choice.
				mCheckedId = button.getId();
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				track(group.getChildAt(i));
			}
		}
	}

	private final CompoundButton.OnCheckedChangeListener mButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// Unchecks, the changes uncheckCurrent causes and a re-check of the current button are
			// ignored, so each real change is reported once.
			if (!isChecked || mProtect || button.getId() == mCheckedId) {
				return;
			}
			uncheckCurrent();
			setCheckedId(button.getId());
		}
	};

	private void uncheckCurrent() {
		if (mCheckedId == View.NO_ID) {
			return;
		}
		View current = findViewById(mCheckedId);
		mProtect = true;
		// For a direct child, RadioGroup.check(NO_ID) clears both the button and RadioGroup's own
		// checked id; a nested button is only unchecked. findViewById searches the whole subtree,
		// so both kinds are found.
		if (current != null && current.getParent() == this) {
			// RadioGroup's own bookkeeping goes with its direct buttons.
			super.check(View.NO_ID);
		} else if (current instanceof RadioButton) {
			((RadioButton) current).setChecked(false);
		}
		mProtect = false;
	}

	private void setCheckedId(int id) {
		mCheckedId = id;
		if (mListener != null) {
			mListener.onCheckedChanged(this, id);
		}
	}
}
