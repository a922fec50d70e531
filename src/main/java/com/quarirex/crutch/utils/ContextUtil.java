/*
 * Static helpers that read the phone's network state, identity and model, this app's version and
 * the package inside an APK file. They also register receivers limited to this app's broadcasts.
 */
package com.quarirex.crutch.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about the phone, the app and its network.
 */
public class ContextUtil {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both count as disconnected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Registers a receiver for the app's own broadcasts that other apps can't send to: not exported
	 * from API 33, before that behind the app's signature permission (see the manifest).
	 */
	public static Intent registerPrivateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// TIRAMISU is API 33; the flag form of registerReceiver is used only from there on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		// The receiver accepts only broadcasts from senders holding the permission named after
		// this package, "<package>.permission.PRIVATE_BROADCAST".
		return context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.PRIVATE_BROADCAST", null);
	}

	/** The number in the text, or 0 when it is not one. */
	public static int toInt(String value) {
		try {
			// trim allows surrounding spaces, so " 42 " gives 42, while "4.2", null and
			// "3000000000" (beyond int) all give 0.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** The package information of the APK file at the path, or null when it is not one. */
	public static PackageInfo getApkInfo(Context context, String apkPath) {
		if (apkPath == null) {
			return null;
		}
		// Parses the file without installing it; a file that is not a package yields null.
		return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
	}

	/** True when the file at the path is an APK of this app. */
	public static boolean verifyApkAvailability(Context context, String apkPath) {
		PackageInfo info = getApkInfo(context, apkPath);
		// Matches on the package name alone.
		return info != null && context.getPackageName().equals(info.packageName);
	}

	public static String getDeviceVersionName() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModle() {
		return Build.MODEL;
	}

	/**
	 * An identifier of this phone. The IMEI itself is closed to apps on current Android, so the
	 * phone's Android id stands for it.
	 */
	public static String getIMEI(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null Android id becomes "", so callers always get a string.
		return id == null ? "" : id;
	}

	/** The last part of the package name, e.g. "crutch". */
	public static String getAppPackageLastName(Context context) {
		String name = context.getPackageName();
		// lastIndexOf gives -1 when there is no dot, so a name without one is returned whole.
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
