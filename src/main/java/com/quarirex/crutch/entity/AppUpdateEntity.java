/*
 * One shared instance holds the fields of the latest update offer; whoever reads the server's
 * answer fills them in place.
 */
package com.quarirex.crutch.entity;

/**
 * The newer app package the server offers.
 */
public class AppUpdateEntity {

	private static AppUpdateEntity sInstance;

	public String flag;
	public String fileName;
	public String verson;
	public String packPath;
	public String versionDesc;

	public static synchronized AppUpdateEntity getInstance() {
		if (sInstance == null) {
			sInstance = new AppUpdateEntity();
		}
		return sInstance;
	}
}
