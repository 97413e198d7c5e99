/*
 * Stand-in for the Baidu map SDK. One change to a map's status, made by MapStatusUpdateFactory
 * and applied by BaiduMap.setMapStatus.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

	private final LatLng target;
	private final boolean hasTarget;
	private final float zoom;
	private final boolean hasZoom;

	MapStatusUpdate(LatLng target, boolean hasTarget, float zoom, boolean hasZoom) {
		this.target = target;
		this.hasTarget = hasTarget;
		this.zoom = zoom;
		this.hasZoom = hasZoom;
	}

	/**
	 * The status after this update; fields the update does not set are kept from current.
	 */
	MapStatus applyTo(MapStatus current) {
		return new MapStatus(hasTarget ? target : current.target,
				hasZoom ? zoom : current.zoom);
	}
}
