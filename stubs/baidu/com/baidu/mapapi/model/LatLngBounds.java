/*
 * Stand-in for the Baidu map SDK. The smallest box holding the points given to its Builder.
 * A Builder with no points builds a bounds whose corners and centre are null.
 */
package com.baidu.mapapi.model;

public class LatLngBounds {

	public final LatLng northeast;
	public final LatLng southwest;

	LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	/**
	 * The midpoint of the two corners, or null when no point was included.
	 */
	public LatLng getCenter() {
		if (northeast == null || southwest == null) {
			return null;
		}
		return new LatLng((northeast.latitude + southwest.latitude) / 2,
				(northeast.longitude + southwest.longitude) / 2);
	}

	public static class Builder {
		private boolean empty = true;
		private double north;
		private double south;
		private double east;
		private double west;

		public Builder() {
		}

		public Builder include(LatLng point) {
			if (point == null) {
				return this;
			}
			if (empty) {
				north = south = point.latitude;
				east = west = point.longitude;
				empty = false;
			} else {
				north = Math.max(north, point.latitude);
				south = Math.min(south, point.latitude);
				east = Math.max(east, point.longitude);
				west = Math.min(west, point.longitude);
			}
			return this;
		}

		public LatLngBounds build() {
			if (empty) {
				return new LatLngBounds(null, null);
			}
			return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
		}
	}
}
