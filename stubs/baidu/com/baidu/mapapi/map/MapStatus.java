/*
 * Stand-in for the Baidu map SDK. The map's view state: the centre (target) and the zoom level.
 * A MapStatus built with only some fields set leaves the others as the map has them when it is
 * applied through MapStatusUpdateFactory.newMapStatus.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

	public final LatLng target;
	public final float zoom;

	// Which fields the Builder set; used when the status is applied to a map.
	final boolean targetSet;
	final boolean zoomSet;

	MapStatus(LatLng target, float zoom) {
		this(target, zoom, true, true);
	}

	MapStatus(LatLng target, float zoom, boolean targetSet, boolean zoomSet) {
		this.target = target;
		this.zoom = zoom;
		this.targetSet = targetSet;
		this.zoomSet = zoomSet;
	}

	@Override
	public String toString() {
		return "MapStatus(target=" + target + ", zoom=" + zoom + ")";
	}

	public static final class Builder {
		private LatLng target;
		private float zoom;
		private boolean targetSet;
		private boolean zoomSet;

		public Builder() {
		}

		public Builder target(LatLng target) {
			this.target = target;
			this.targetSet = true;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			this.zoomSet = true;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom, targetSet, zoomSet);
		}
	}
}
