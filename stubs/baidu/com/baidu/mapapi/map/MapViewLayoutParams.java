/*
 * Stand-in for the Baidu map SDK. Layout params for a view placed on a MapView at a map position.
 * Nothing is rendered, so the params only keep the values they were built with. They extend
 * FrameLayout.LayoutParams (wrap_content) so MapView.addView/updateViewLayout keep them as given.
 */
package com.baidu.mapapi.map;

import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public final class MapViewLayoutParams extends FrameLayout.LayoutParams {

	public enum ELayoutMode {
		mapMode, absoluteMode
	}

	public final LatLng position;
	public final int alignX;
	public final int alignY;
	public final int yOffset;
	public final ELayoutMode layoutMode;

	MapViewLayoutParams(LatLng position, int alignX, int alignY, int yOffset, ELayoutMode layoutMode) {
		// FrameLayout puts such a child at its top left, and position and alignment take no part
		// in layout; the Baidu MapView places the child at the map point.
		super(WRAP_CONTENT, WRAP_CONTENT);
		this.position = position;
		this.alignX = alignX;
		this.alignY = alignY;
		this.yOffset = yOffset;
		this.layoutMode = layoutMode;
	}

	public static final class Builder {
		private LatLng position;
		private int alignX;
		private int alignY;
		private int yOffset;
		private ELayoutMode layoutMode = ELayoutMode.absoluteMode;

		public Builder() {
		}

		public Builder position(LatLng position) {
			this.position = position;
			return this;
		}

		public Builder align(int alignX, int alignY) {
			this.alignX = alignX;
			this.alignY = alignY;
			return this;
		}

		public Builder yOffset(int yOffset) {
			this.yOffset = yOffset;
			return this;
		}

		public Builder layoutMode(ELayoutMode layoutMode) {
			this.layoutMode = layoutMode;
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(position, alignX, alignY, yOffset, layoutMode);
		}
	}
}
