package com.quarirex.crutch.pushmsg;

/**
 * What a push popup is about.
 */
public enum PushViewType {
	/** The account logged in on another phone: log in again or exit. */
	OFFLINE,
	/** A device was unbound. */
	UNBIND,
	/** The user was made a guardian of a device. */
	SETGUARDIAN,
	/** The user was made the admin of a device. */
	SETADMIN
}
