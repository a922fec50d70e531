// Stand-in for the Baidu map SDK's PoiResult: the places found, NO_ERROR when there is at least one,
// else RESULT_NOT_FOUND (with an empty list).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub has no paging, unlike Baidu's PoiResult, which also reports getTotalPageNum and
 * getCurrentPageNum.
 */
public class PoiResult extends SearchResult {

	final List<PoiInfo> allPoi = new ArrayList<PoiInfo>();

	public List<PoiInfo> getAllPoi() {
		return allPoi;
	}
}
