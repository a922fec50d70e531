// Stand-in for the Baidu map SDK's MyLocationData: the phone's own position shown on the map. Only
// the latitude is kept; longitude, accuracy and direction are taken but not used (nothing is drawn).
package com.baidu.mapapi.map;

public class MyLocationData {

	public final double latitude;

	MyLocationData(Builder b) {
		latitude = b.latitude;
	}

	public static class Builder {

		private double latitude;

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			return this;
		}

		public Builder accuracy(float accuracy) {
			return this;
		}

		public Builder direction(float direction) {
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(this);
		}
	}
}
