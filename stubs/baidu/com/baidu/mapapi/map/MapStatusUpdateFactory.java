/*
 * Stand-in for the Baidu map SDK. Makes the status changes DeviceTracking applies to the map.
 * There is no screen to measure, so newLatLngBounds moves the centre to the middle of the bounds
 * and keeps the zoom level.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {

	private MapStatusUpdateFactory() {
	}

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate(status.target, status.targetSet, status.zoom, status.zoomSet);
	}

	/**
	 * Centres on the middle of the bounds. Bounds built from no points change nothing.
	 */
	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
		LatLng centre = bounds == null ? null : bounds.getCenter();
		return new MapStatusUpdate(centre, centre != null, 0, false);
	}

	public static MapStatusUpdate zoomTo(float zoom) {
		return new MapStatusUpdate(null, false, zoom, true);
	}
}
