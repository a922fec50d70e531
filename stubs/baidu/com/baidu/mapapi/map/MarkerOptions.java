// Stand-in for the Baidu map SDK's MarkerOptions. The icon and anchor are taken but not used (nothing
// is drawn).
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

	private LatLng position;
	private Bundle extraInfo;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions extraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
		return this;
	}

	public MarkerOptions anchor(float anchorX, float anchorY) {
		return this;
	}

	/**
	 * Builds a Marker even when position or icon was never set, whereas Baidu's SDK throws when
	 * such a marker is added.
	 */
	@Override
	Overlay newOverlay() {
		return new Marker(position, extraInfo);
	}
}
