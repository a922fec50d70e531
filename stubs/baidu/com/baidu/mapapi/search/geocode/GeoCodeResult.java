// Stand-in for the Baidu map SDK's GeoCodeResult (the stand-in GeoCoder makes none: no caller
// geocodes an address).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Empty in this stub, unlike Baidu's GeoCodeResult, which gives the found location and address.
 */
public class GeoCodeResult extends SearchResult {
}
