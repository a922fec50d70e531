// Stand-in for the Baidu map SDK's MapView: a plain FrameLayout, usable from layouts, that holds
// one BaiduMap (overlays, info window, map status). It draws no map tiles; a shown info window is
// its only child.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** No zoom controls are drawn. */
	public void showZoomControls(boolean show) {
	}

	/**
	 * Empty in this stub, while the SDK's MapView runs its map rendering through these lifecycle
	 * calls.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
