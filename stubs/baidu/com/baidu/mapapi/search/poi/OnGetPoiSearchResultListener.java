// Stand-in for the Baidu map SDK's OnGetPoiSearchResultListener (only the place list).
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {

	void onGetPoiResult(PoiResult result);
}
