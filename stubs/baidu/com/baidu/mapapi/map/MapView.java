/*
 * Stand-in for the Baidu map SDK. The real MapView renders map tiles with native code; this one
 * is a plain FrameLayout that holds a BaiduMap and the child views placed on it with
 * MapViewLayoutParams, and remembers the control and lifecycle calls it gets.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap();
	private boolean scaleControlShown = true;
	private boolean zoomControlsShown = true;
	private boolean resumed;
	private boolean destroyed;

	/**
	 * Construction here needs no earlier SDKInitializer.initialize call; the Baidu SDK's MapView
	 * throws when the SDK was not initialised first.
	 */
	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showScaleControl(boolean show) {
		scaleControlShown = show;
	}

	public boolean isScaleControlShown() {
		return scaleControlShown;
	}

	public void showZoomControls(boolean show) {
		zoomControlsShown = show;
	}

	public boolean isZoomControlsShown() {
		return zoomControlsShown;
	}

	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	public void onDestroy() {
		resumed = false;
		destroyed = true;
	}

	public boolean isMapResumed() {
		return resumed;
	}

	public boolean isMapDestroyed() {
		return destroyed;
	}
}
