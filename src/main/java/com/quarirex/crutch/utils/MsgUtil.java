/*
 * Finds the name of an alert category by its type id in a WearnSetsInfo, and keeps the first info
 * it is given in the static categoryInfo.
 */
package com.quarirex.crutch.utils;

import com.quarirex.crutch.entity.WearnSetsInfo;

/**
 * Names of alert categories.
 */
public class MsgUtil {

	/** The categories once fetched from the server; null until then. */
	public static WearnSetsInfo categoryInfo;

	/**
	 * The name of the category msgType in info, or "" when info doesn't have it. The first info
	 * given is kept in categoryInfo, so it is fetched only once.
	 */
	public static String getMsgCategoryName(int msgType, WearnSetsInfo info) {
		if (info == null) {
			return "";
		}
		if (categoryInfo == null) {
			categoryInfo = info;
		}
		// Searches the info passed in, not categoryInfo; the first set with a matching typeId and
		// a non-null name wins.
		for (WearnSetsInfo.WearnSet set : info.data) {
			if (set.typeId == msgType && set.typeName != null) {
				return set.typeName;
			}
		}
		return "";
	}
}
