/*
 * Gives one lazily made, shared instance whose only operation deletes a single file by its path.
 */
package com.quarirex.crutch.utils;

import java.io.File;

/**
 * File operations.
 */
public class FileUtils {

	private static FileUtils sInstance;

	private FileUtils() {
	}

	public static synchronized FileUtils getInstance() {
		if (sInstance == null) {
			sInstance = new FileUtils();
		}
		return sInstance;
	}

	/** Deletes the file; true only when a file was deleted. */
	public boolean delFile(String path) {
		if (path == null) {
			return false;
		}
		// File.delete returns false when nothing exists at the path or it can't be removed, and it
		// doesn't throw.
		return new File(path).delete();
	}
}
