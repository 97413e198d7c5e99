/*
 * Maps a course in degrees to one of eight compass sectors and uses the sector to pick a direction
 * string or, for a moving device, a marker pointing that way. Every other status gets a fixed
 * marker that ignores the course.
 */
package common;

import com.fw.gps.xinmai.yunyeliankong.R;

/** Picks the compass text and the map marker for a device's course and status. */
public class StatusIconResolver {

	/**
	 * Clockwise from north, in the same sector order as MOVING_ICONS; the two arrays must keep
	 * matching order.
	 */
	private static final int[] DIRECTION_TEXTS = { R.string.direction_n,
			R.string.direction_ne, R.string.direction_e, R.string.direction_se,
			R.string.direction_s, R.string.direction_sw, R.string.direction_w,
			R.string.direction_nw };

	private static final int[] MOVING_ICONS = { R.drawable.marker_moving_n,
			R.drawable.marker_moving_ne, R.drawable.marker_moving_e,
			R.drawable.marker_moving_se, R.drawable.marker_moving_s,
			R.drawable.marker_moving_sw, R.drawable.marker_moving_w,
			R.drawable.marker_moving_nw };

	/** One of eight sectors of 45 degrees, north centred on 0. */
	static int sector(int course) {
		// Brings any int into 0 to 359, negatives too: -90 gives (-90 % 360 + 360) % 360 = 270.
		int degrees = ((course % 360) + 360) % 360;
		// Adding 22 centres each sector on its direction: 22 gives 44 / 45 = 0 (north), 23 gives
		// 1, 270 gives 292 / 45 = 6 (west), and 338 gives 360 / 45 = 8, which % 8 wraps back to 0.
		return ((degrees + 22) / 45) % 8;
	}

	/** The string id of the compass direction of a course in degrees. */
	public static int resolveTextId(int course) {
		return DIRECTION_TEXTS[sector(course)];
	}

	/**
	 * The marker drawable for a status (0 to 4 as the tracking screen names them); status 1
	 * moves, so its marker points along the course.
	 */
	public static int resolveIcon(int course, int status) {
		switch (status) {
		case 1:
			return MOVING_ICONS[sector(course)];
		case 2:
			return R.drawable.marker_status2;
		case 3:
			return R.drawable.marker_status3;
		case 4:
			return R.drawable.marker_status4;
		// Any status other than 1 to 4, negatives included, gets the status 0 marker.
		default:
			return R.drawable.marker_status0;
		}
	}
}
