package com.quarirex.crutch.pushmsg;

/**
 * Told which button of a push popup was pressed.
 */
public interface PushViewEventListener {
	/** postion: 0 for the first button (log in again, or OK), 1 for exit. */
	void onListener(int postion);
}
