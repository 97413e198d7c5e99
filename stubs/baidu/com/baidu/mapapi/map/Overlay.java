/*
 * Stand-in for the Baidu map SDK. Something drawn on a BaiduMap; remove() takes it off the map's
 * overlay list, and removing it again does nothing.
 */
package com.baidu.mapapi.map;

public class Overlay {

	private final BaiduMap map;
	private final OverlayOptions options;

	Overlay(BaiduMap map, OverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.removeOverlay(this);
	}

	/**
	 * The options this overlay was added with.
	 */
	public OverlayOptions getOptions() {
		return options;
	}
}
