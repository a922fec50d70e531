package com.quarirex.crutch.view.calendar;

/**
 * What the calendar tells its owner.
 */
public interface OnCalendarListener {
	/** The calendar now shows month (1-12) of year. */
	void onDateChange(int year, int month);

	/** A day is chosen, as "yyyy-MM-dd". */
	void onEnter(String date);
}
