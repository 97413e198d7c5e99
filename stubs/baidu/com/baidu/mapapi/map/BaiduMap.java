/*
 * Stand-in for the Baidu map SDK. The real BaiduMap draws the map with native code; this one
 * only keeps the state DeviceTracking sets (status, zoom limits, map type, traffic, my-location
 * layer, overlays) so it can be read back. setMapStatus tells the status-change listener.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChangeStart(MapStatus status, int reason);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	// A new map has no centre yet and this zoom, inside the default limits below.
	private MapStatus mapStatus = new MapStatus(null, 12f);
	private float maxZoomLevel = 21f;
	private float minZoomLevel = 4f;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private MyLocationData locationData;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private OnMapStatusChangeListener statusChangeListener;

	BaiduMap() {
	}

	/**
	 * Applies the update at once; the zoom is kept within the zoom limits. The listener, if any,
	 * gets onMapStatusChange and then onMapStatusChangeFinish with the new status.
	 */
	public void setMapStatus(MapStatusUpdate update) {
		if (update == null) {
			return;
		}
		MapStatus next = update.applyTo(mapStatus);
		mapStatus = new MapStatus(next.target, clampZoom(next.zoom));
		if (statusChangeListener != null) {
			statusChangeListener.onMapStatusChange(mapStatus);
			statusChangeListener.onMapStatusChangeFinish(mapStatus);
		}
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	/**
	 * Sets the zoom limits and pulls the current zoom inside them.
	 */
	public void setMaxAndMinZoomLevel(float max, float min) {
		maxZoomLevel = max;
		minZoomLevel = min;
		mapStatus = new MapStatus(mapStatus.target, clampZoom(mapStatus.zoom));
	}

	public float getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public float getMinZoomLevel() {
		return minZoomLevel;
	}

	private float clampZoom(float zoom) {
		return Math.max(minZoomLevel, Math.min(maxZoomLevel, zoom));
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	public MyLocationData getLocationData() {
		return locationData;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = new Overlay(this, options);
		overlays.add(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
	}

	/**
	 * The overlays currently on the map, oldest first.
	 */
	public List<Overlay> getOverlays() {
		return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}
}
