/*
 * Builds a popup month grid of TextViews under the anchor field. mShown holds the first day of the
 * month on show and mSelected the chosen day. Every change to either goes through refresh, which
 * rebuilds all rows and highlights the selected day and every day that some string in mDates
 * starts with. A tap on a day only moves mSelected. The listener is told a date only by the enter
 * button or moveSelection, and a month only by the arrows. showCustomDate is the only call that
 * shows the popup.
 */
package com.quarirex.crutch.view.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarirex.crutch.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A month calendar that drops down under a date field. Days found in dates (strings starting with
 * "yyyy-MM-dd") are marked; a tap selects a day, the enter button hands it to onEnter; the arrows
 * turn the month (onDateChange); chooseLastDay/chooseNextDay move the selection a day and hand it
 * over at once.
 */
public class CalendarDialog extends PopupWindow implements View.OnClickListener {
	private static final int MARKED_COLOR = 0xFFBBDEFB;
	private static final int SELECTED_COLOR = 0xFF1E88E5;

	private final Context mContext;
	private final TextView mAnchor;
	private final List<String> mDates;
	private final OnCalendarListener mListener;
	/**
	 * Locale.US keeps the digits ASCII on any device, so the formatted dates can be compared as
	 * strings.
	 */
	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/** The first day of the month shown. */
	private final Calendar mShown = Calendar.getInstance();
	private final Calendar mSelected = Calendar.getInstance();
	private final TextView mMonthTv;
	private final LinearLayout mDaysLayout;

	public CalendarDialog(Context context, TextView anchor, List<String> dates, OnCalendarListener listener) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_calendar, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mContext = context;
		mAnchor = anchor;
		mDates = dates;
		mListener = listener;
		View view = getContentView();
		mMonthTv = (TextView) view.findViewById(R.id.popupwindow_calendar_month);
		mDaysLayout = (LinearLayout) view.findViewById(R.id.popupwindow_calendar);
		view.findViewById(R.id.popupwindow_calendar_last_month).setOnClickListener(this);
		view.findViewById(R.id.popupwindow_calendar_next_month).setOnClickListener(this);
		view.findViewById(R.id.popupwindow_calendar_bt_enter).setOnClickListener(this);
	}

	/** Shows the calendar at date ("yyyy-MM-dd", today when it isn't one), selected. */
	public void showCustomDate(String date) {
		try {
			// parse reads a leading date and ignores trailing text such as a time. It is lenient,
			// so day 30 of a 29-day month rolls into the next month. Text that doesn't start with
			// a date gives today.
			mSelected.setTime(mFormat.parse(date));
		} catch (ParseException e) {
			mSelected.setTime(Calendar.getInstance().getTime());
		}
		showMonthOf(mSelected);
		showAsDropDown(mAnchor);
	}

	public void chooseLastDay() {
		moveSelection(-1);
	}

	public void chooseNextDay() {
		moveSelection(1);
	}

	private void moveSelection(int days) {
		// Calendar.add carries across month and year ends, and showMonthOf brings the grid to the
		// new day's month.
		mSelected.add(Calendar.DATE, days);
		showMonthOf(mSelected);
		mListener.onEnter(mFormat.format(mSelected.getTime()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.popupwindow_calendar_last_month:
			turnMonth(-1);
			break;
		case R.id.popupwindow_calendar_next_month:
			turnMonth(1);
			break;
		case R.id.popupwindow_calendar_bt_enter:
			mListener.onEnter(mFormat.format(mSelected.getTime()));
			break;
		}
	}

	private void turnMonth(int months) {
		// Only the shown month turns. mSelected stays as it is, and its highlight shows again when
		// its month comes back into view.
		mShown.add(Calendar.MONTH, months);
		refresh();
		// Calendar's MONTH counts from 0, hence the +1 for the listener's 1 to 12.
		mListener.onDateChange(mShown.get(Calendar.YEAR), mShown.get(Calendar.MONTH) + 1);
	}

	private void showMonthOf(Calendar day) {
		mShown.setTime(day.getTime());
		mShown.set(Calendar.DAY_OF_MONTH, 1);
		refresh();
	}

	/** Lays out the shown month: a row of weekday names, then a row per week, Sunday first. */
	private void refresh() {
		mMonthTv.setText(new SimpleDateFormat("yyyy-MM", Locale.US).format(mShown.getTime()));
		mDaysLayout.removeAllViews();
		// The names come from the default locale and sit at 1 (Sunday) to 7 (Saturday), matching
		// the Calendar constants.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		LinearLayout row = addRow();
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
			addCell(row, weekdays[i]);
		}
		// Leading blanks put day 1 under its weekday. A month that starts on a Wednesday gets 3
		// blanks, and a 31-day month then fills 34 cells, that is 5 week rows.
		int blanks = mShown.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = mShown.getActualMaximum(Calendar.DAY_OF_MONTH);
		Calendar day = (Calendar) mShown.clone();
		String selected = mFormat.format(mSelected.getTime());
		for (int cell = 0; cell < blanks + days; cell++) {
			if (cell % 7 == 0) {
				row = addRow();
			}
			if (cell < blanks) {
				addCell(row, "");
				continue;
			}
			day.set(Calendar.DAY_OF_MONTH, cell - blanks + 1);
			// Each cell's listener needs its own copy, because day is reused for the cells that
			// follow.
			final Calendar thisDay = (Calendar) day.clone();
			String date = mFormat.format(day.getTime());
			TextView tv = addCell(row, String.valueOf(cell - blanks + 1));
			// The selected day's colour wins over a mark. Comparing formatted strings ignores the
			// time of day in mSelected.
			if (date.equals(selected)) {
				tv.setBackgroundColor(SELECTED_COLOR);
				tv.setTextColor(Color.WHITE);
			} else if (isMarked(date)) {
				tv.setBackgroundColor(MARKED_COLOR);
			}
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelected.setTime(thisDay.getTime());
					// refresh rebuilds the grid, including this cell. The listener hears nothing
					// until enter is pressed.
					refresh();
				}
			});
		}
		// The last week is filled up so its days keep the width of the others.
		while (row.getChildCount() < 7) {
			addCell(row, "");
		}
	}

	private boolean isMarked(String date) {
		for (String d : mDates) {
			// startsWith lets an entry carry more after the day, such as a time.
			if (d.startsWith(date)) {
				return true;
			}
		}
		return false;
	}

	private LinearLayout addRow() {
		LinearLayout row = new LinearLayout(mContext);
		mDaysLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	private TextView addCell(LinearLayout row, String text) {
		TextView tv = new TextView(mContext);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.BLACK);
		// This is 8 dp in pixels, truncated: at density 2.75 it is 22.
		int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
		tv.setPadding(0, pad, 0, pad);
		// Width 0 with weight 1 shares each row equally among its seven cells.
		row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return tv;
	}
}
