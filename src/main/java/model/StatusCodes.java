/*
 * A plain holder for one tracking reply, with public fields and no logic; the reader fills the
 * fields and the screen reads them directly.
 */
package model;

/** One GetTracking reply as DeviceTracking reads and shows it. */
public class StatusCodes {

	public int deviceId;
	public String deviceName;
	public String positionTime;
	public double lat;
	public double lng;
	public double originLat;
	public double originLng;
	/**
	 * Kept as text, while StatusIconResolver takes an int course, so it has to be parsed first.
	 */
	public String course;
	public double speed;
	public boolean stopped;
	public String phone;
	public String gsm;
	public String sn;
	public String weather;
	public String carNum;
	public String iccid;
	public int gpsType;
	public int statusCode;
	public String statusNote;

	/** The switch states as display texts. */
	public String accState;
	public String zdState;
	public String fuelState;
	public String scfState;
	public String zdsfState;

	/** Durations in minutes; null when the reply has none. */
	public String idleTime;
	public String stopTime;
	public String offlineTime;
}
