/*
 * Shows one tracked device on a Baidu map. It polls the server for the device's latest position
 * and state, draws a marker with a text summary, measures and optionally draws a line to the
 * phone's own location, and lets permitted users send remote commands, share a tracking link and
 * open related screens. A background thread ticks a main-thread Handler once a second, and every
 * few ticks fetchTracking sends a request. Its reply arrives in onResponse, which fills
 * trackingData and posts updateMapHandler to redraw the marker, summary, camera, line and
 * distance. The shared fields needsRecenter, needsZoomFit, mapFocusMode and autoPromptEnabled
 * decide how each redraw moves the map and whether the status panels refresh. Remote commands run
 * as a send-then-poll exchange keyed by commandId, and onResume and onPause start and stop both
 * the polling thread and the location client.
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.gps.util.Application;
import com.fw.gps.xinmai.yunyeliankong.service.Alert;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import model.StatusCodes;

import org.json.JSONException;
import org.json.JSONObject;

import common.ApiRequest;
import common.GeoUtils;
import common.SessionStore;
import common.ShareLinkDialog;
import common.StatusIconResolver;

/**
 * Each request in this screen registers the activity itself as its listener, so every server reply
 * arrives in onResponse, told apart by its type code.
 */
public class DeviceTracking extends BaseActivity implements ApiRequest.ResponseListener {

	/**
	 * Device whose tracking is requested and to which commands are sent. It is reloaded from
	 * SessionStore in onCreate and again on every onResume, so a device switched elsewhere takes
	 * effect when this screen comes back.
	 */
	private int deviceId = 0;// 车辆Id

	/**
	 * Device id captured at the moment the detail request is built; fetchDeviceDetail is its only
	 * writer.
	 */
	private int detailDeviceId = 0;


	private MapView mapView = null;// 百度地图试图对象
	/**
	 * Ticks between tracking fetches. The countdown restarts at this value after each fetch, and
	 * the refresh thread ticks once per second, so the default gives one fetch every third tick.
	 */
	private int refreshInterval = 3;
	/**
	 * Ticks left before the next fetch. Setting it to 1 and posting one tick, as onResume and the
	 * refresh button do, makes that very tick fetch at once.
	 */
	private int refreshCountdown = 3;

	private BaiduMap baiduMap;
	/**
	 * Phone's own position from the location listener; null until the first fix.
	 */
	private LatLng myLatLng;
	/**
	 * Device position from the last successful tracking reply, set in updateMapHandler.
	 */
	private LatLng deviceLatLng;
	/**
	 * Filled from the reply's olat/olng values when the navigation button is tapped.
	 */
	private LatLng originLatLng;

	/**
	 * Parsed result of the last tracking reply whose state was 0. A fresh object replaces it for
	 * each such reply, and updateMapHandler reads it.
	 */
	private StatusCodes trackingData;
	LocationClient locationClient;
	public DeviceLocationListener locationListener = new DeviceLocationListener();
	/**
	 * Line currently drawn between device and phone, kept so drawRouteLine can remove it before
	 * drawing the next one.
	 */
	Overlay routeOverlay;
	/**
	 * Disabled in onCreate and enabled by the first successful tracking reply, so it can't be
	 * toggled before the device position is known.
	 */
	CheckBox followCheckBox;
	CheckBox lbsCheckBox;
	/**
	 * Asks the next redraw in mode 0 to fit both positions in view; cleared once that fit is done.
	 */
	boolean needsZoomFit = false;
	/**
	 * One-shot request to move the camera on the next redraw. onCreate and onResume set it, and
	 * updateMapHandler clears it after every redraw.
	 */
	boolean needsRecenter = false;
	/**
	 * Background loop started in onResume that posts a tick each second. onPause interrupts it,
	 * and the InterruptedException from sleep ends the loop.
	 */
	private Thread refreshThread = null;
	/**
	 * Camera policy applied on each redraw. 2 recenters on the device when a recenter is pending,
	 * 0 fits device and phone together, and 1, set by the my-location button, leaves the camera
	 * where the user put it.
	 */
	private int mapFocusMode = 2;
	/**
	 * While true, replies refresh the status panels and may raise announcement dialogs.
	 * refreshStatusViews turns it off for accounts without permission, so the refusal dialog
	 * appears once until its OK is pressed.
	 */
	boolean autoPromptEnabled = true;
	private ImageView deviceMarkerView;
	private RelativeLayout menuPanel;
	private ImageButton messageButton;
	private LinearLayout statusPanelA;
	private LinearLayout statusPanelB;
	private LinearLayout statusPanelC;
	private LinearLayout statusPanelD;
	private LinearLayout statusPanelE;
	private LinearLayout statusPanelF;
	private ImageView statusIconA;
	private ImageView statusIconB;
	private ImageView statusIconC;
	private ImageView statusIconD;
	private ImageView statusIconE;
	private ImageView statusIconF;
	private TextView statusTextA;
	private TextView statusTextB;
	private TextView statusTextC;
	private TextView statusTextD;
	private TextView scfTextA;
	private TextView scfTextB;
	private RelativeLayout xsdyPanel;
	private RelativeLayout ykqPanel;
	private TextView xsdyText;
	private TextView ykqText;

	/**
	 * Whether the user left the info panel open; a successful tracking reply re-shows the panel
	 * only when this is true.
	 */
	boolean panelExpanded = true;

	private TextView summaryView;
	private TextView titleView;
	private TextView countdownText;
	/**
	 * Coordinates of the last address lookup. A new lookup is sent only when the device position
	 * differs from these, or after a forced refresh has cleared them.
	 */
	private Double lastGeocodeLat;
	private Double lastGeocodeLng;
	private TextView announcementView;
	private TextView warnNumText;
	private TextView lbsLabel;
	/**
	 * True between onResume and onPause. A location callback that arrives while this is false
	 * stops the location client instead of updating the map.
	 */
	private boolean resumed;
	/**
	 * Formats the time stored as the last message-read time, which fetchHome sends as LastTime.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");

	private Handler refreshHandler;

	private ProgressDialog loadingDialog;
	/**
	 * When true, the next GetTracking request is built with true as its third argument instead of
	 * false. It starts true for the first load and is set again by the refresh button.
	 */
	private boolean needsFetchTracking = true;
	/**
	 * Forces the next reverseGeocode call to discard the cached coordinates and reset the title.
	 * It is true for the first fetch and again after the refresh button.
	 */
	private boolean needsReverseGeocode = true;

	/**
	 * Keeps a single choice across two RadioGroups: checking a button in one group clears the
	 * other.
	 */
	class RadioGroupLinker implements RadioGroup.OnCheckedChangeListener {
		RadioGroup firstGroup;
		RadioGroup secondGroup;
		/**
		 * Guards against re-entry. clearCheck on the other group fires this same listener, and
		 * without the flag that nested call would clear the group the user just picked.
		 */
		boolean updating;

		public RadioGroupLinker(RadioGroup firstGroup, RadioGroup secondGroup) {
			this.firstGroup = firstGroup;
			this.secondGroup = secondGroup;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (!updating) {
				updating = true;
				// The group that fired keeps its choice; only the opposite group is cleared.
				if (group == firstGroup) {
					secondGroup.clearCheck();
				} else {
					firstGroup.clearCheck();
				}
				updating = false;
			}
		}
	}

	/**
	 * Id returned by SendCommandByAPP. GetResponse polls send it to ask whether the device has
	 * answered.
	 */
	private int commandId;
	String xsdyState;
	String ykqState;
	Button expandButton;
	private LinearLayout infoPanel;
	String xcState;
	Timer commandTimer;
	/**
	 * Number of GetResponse polls already repeated for the current command; reset to 0 whenever a
	 * new command id arrives.
	 */
	private int commandRetryCount;
	private Handler dismissDialogHandler;
	private Handler refetchTrackingHandler;
	private Handler getResponseHandler;
	private Handler updateMapHandler;
	/**
	 * Idle-time text for the summary, or the marker "0", which means the idle line is left out.
	 */
	String stopDuration;
	/**
	 * Offline-duration text appended to the summary. It is reset to empty on every redraw, so it
	 * only appears while the device reports status 3.
	 */
	String offlineDuration;// 离线
	/**
	 * Keeps the session-expiry dialog to one showing per screen instance, even though polling
	 * keeps receiving state 3001.
	 */
	Boolean expiredShown = false;
	String description;
	String phoneCall3;
	String phoneCall2;
	String phoneCall1;
	String carNumber;
	/**
	 * glLbs value from the device-detail reply; "1" checks the LBS toggle in updateLbsToggle.
	 */
	String glLbsState;

	Button locateDeviceButton;
	Button locateMyButton;

	Dialog shareDialog;
	/**
	 * Link from the last SaveShareURL reply, cleared before each new request.
	 */
	String shareUrl;
	/**
	 * Multi-line device summary rebuilt by each redraw and shown by refreshStatusViews.
	 */
	String summaryText;

	/**
	 * Voltage string from the dy field; the earlier value is kept when a later reply sends it
	 * empty.
	 */
	String voltage;

	/**
	 * Raw yl value; "1" versus any other value decides which of panels A and B is highlighted.
	 */
	String oilState;

	/**
	 * Raw scf value; it drives the E/F panel pair and is kept when a reply sends it empty.
	 */
	String scfState;

	/**
	 * Sent as LastTime to GetHome. It is loaded from SessionStore in onCreate and set to the
	 * current time whenever the message screen is opened.
	 */
	String lastMessageTime;

	/**
	 * All Handlers are built here with the no-argument Handler constructor, so they post to the
	 * looper of the thread creating the activity, the main thread. That lets the background
	 * refresh thread and the async replies cause view updates on the main thread. Each handler
	 * prints and swallows any exception so one bad reply can't crash the screen.
	 */
	public DeviceTracking() {
		refreshHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					// Each tick lowers the countdown; at zero a fetch is sent and the countdown
					// restarts at refreshInterval. With the default 3 the label reads 2, 1, 3, 2,
					// 1, 3, and a fetch goes out at each 3.
					refreshCountdown--;
					// The countdown label is a string resource with a #n placeholder that is
					// replaced by the ticks remaining after this one.
					if (refreshCountdown <= 0) {
						fetchTracking();
						refreshCountdown = refreshInterval;
					}
					// 刷新倒计时
					countdownText.setText(getResources().getString(
							2131690168).replace("#n",
							String.valueOf(refreshCountdown)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		// Closes the loading dialog if one is open, and drops the reference so a later close finds
		// nothing to dismiss.
		dismissDialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		// Lets a reply handler request a fresh tracking fetch through the main-thread queue; it is
		// used after a command is confirmed.
		refetchTrackingHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					fetchTracking();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		// Sends one GetResponse poll for commandId with the session time zone. It is posted right
		// after a command is accepted, and posted again with a one-second delay while the device
		// has not answered.
		getResponseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					ApiRequest request = new ApiRequest(DeviceTracking.this,
							2, false, "GetResponse");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("CommandID", commandId);
					params.put("TimeZones",
							SessionStore.getInstance(DeviceTracking.this)
									.getTimeZone());
					request.setResponseListener(DeviceTracking.this);
					request.executeAsync(params);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		// Redraws everything that depends on trackingData. It is posted after each parsed tracking
		// reply, so it always runs on the main thread.
		updateMapHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					// The address lookup goes first. It sends a request only when the position
					// changed or a refresh forced it, so an unchanged position costs no extra
					// call.
					reverseGeocode(trackingData.lat, trackingData.lng);
					deviceLatLng = new LatLng(trackingData.lat,
							trackingData.lng);
					// The marker image depends on heading and status. course arrives as text and
					// must parse as an integer; otherwise the exception skips the rest of this
					// redraw.
					Drawable image = DeviceTracking.this.getResources()
							.getDrawable(
									StatusIconResolver.resolveIcon(
											Integer.parseInt(trackingData.course),
											trackingData.statusCode));
					// 地图图标
					MapViewLayoutParams.Builder positionParams = new MapViewLayoutParams.Builder();
					// mapMode layout pins the marker to the geographic position, so it moves with
					// pans and zooms.
					positionParams.position(deviceLatLng);
					positionParams.align(4, 32);
					positionParams.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
					// The marker view is added to the map only once. Later redraws swap its image
					// and move it with updateViewLayout rather than stacking new views.
					if (deviceMarkerView == null) {
						deviceMarkerView = new ImageView(DeviceTracking.this);
						deviceMarkerView.setImageDrawable(image);
						mapView.addView(deviceMarkerView,
								positionParams.build());
					} else {
						deviceMarkerView.setImageDrawable(image);
						mapView.updateViewLayout(deviceMarkerView,
								positionParams.build());
					}
					// 状态文档
					String statusText = "";
					// Status codes 0 to 4 each map to a label followed by the note split off the
					// status field; any other code leaves the label empty.
					switch (trackingData.statusCode) {
					case 0:
						statusText = getResources().getString(2131690038)
								+ " " + trackingData.statusNote;
						break;
					case 1:
						statusText = getResources().getString(2131689974)
								+ " " + trackingData.statusNote;
						break;
					case 2:
						statusText = getResources().getString(2131690245)
								+ " " + trackingData.statusNote;
						break;
					case 3:
						statusText = getResources().getString(2131690060)
								+ " " + trackingData.statusNote;
						break;
					case 4:
						statusText = getResources().getString(2131689658)
								+ " " + trackingData.statusNote;
						break;
					}
					String gpsText = "";
					// Position source shown in the summary; values other than 0, 1, 2, 4 and 5
					// leave it blank.
					switch (trackingData.gpsType) {
					case 0:
						gpsText = "LBS";
						break;
					case 1:
						gpsText = "GPS";
						break;
					case 2:
						gpsText = "WIFI";
						break;
					case 4:
						gpsText = "北斗";
						break;
					case 5:
						gpsText = "GLONASS";
						break;
					}

					// Offline text is built only when status is 3 and an offline time is present;
					// otherwise it stays empty.
					offlineDuration = "";
					if (trackingData.statusCode == 3
							&& trackingData.offlineTime != null
							&& trackingData.offlineTime.length() > 0) {
						// offlineTime is split as minutes. For 1565: day = 1565 / 1440 = 1, hour =
						// (1565 - 1440) / 60 = 2, minute = 125 - 120 = 5. Non-numeric text throws
						// and aborts the redraw.
						int day = Integer.parseInt(trackingData.offlineTime)
								/ (60 * 24);
						int hour = (Integer
								.parseInt(trackingData.offlineTime) - day * 24 * 60)
								/ 60;
						int minute = Integer
								.parseInt(trackingData.offlineTime)
								- day
								* 24
								* 60
								- hour
								* 60;
						// At 60 days or more, one fixed string replaces the breakdown.
						if (day >= 60) {
							offlineDuration = getResources().getString(
									2131690061);
						} else {
							// Days appear only when positive, hours when either hours or days are
							// positive, and minutes always. So 125 minutes gives the hour part 2
							// and the minute part 5, and 5 minutes gives only the minute part.
							offlineDuration = getResources().getString(
									2131690060)
									+ ":"
									+ (day > 0 ? (day + getResources()
											.getString(2131689800))
											: "")
									+ (hour > 0 || day > 0 ? hour
											+ getResources().getString(
													2131689907) : "")
									+ minute
									+ getResources().getString(
											2131689970);
						}
					} else if (trackingData.stopped
							&& trackingData.stopTime != null
							&& trackingData.stopTime.length() > 0) {
						// For a stopped device that is not offline, the offline text stays empty.
						// stopTime must still parse as an integer, or the redraw stops here.
						int day = Integer.parseInt(trackingData.stopTime)
								/ (60 * 24);
						int hour = (Integer
								.parseInt(trackingData.stopTime) - day * 24
								* 60) / 60;
						int minute = Integer
								.parseInt(trackingData.stopTime);
						offlineDuration = "";
					}

					// Idle time uses the same minute split as offline time. A missing or empty
					// value, or exactly "0", yields the marker "0", which drops the idle line from
					// the summary.
					if (trackingData.idleTime != null
							&& trackingData.idleTime.length() > 0) {
						int day = Integer.parseInt(trackingData.idleTime)
								/ (60 * 24);
						int hour = (Integer.parseInt(trackingData.idleTime) - day * 24 * 60) / 60;
						int minute = Integer.parseInt(trackingData.idleTime)
								- day * 24 * 60 - hour * 60;
						if (trackingData.idleTime.equals("0")) {
							stopDuration = "0";
						} else {
							stopDuration = getResources().getString(
									2131690157)
									+ ":"
									+ (day > 0 ? (day + getResources()
											.getString(2131689800)) : "")
									+ (hour > 0 || day > 0 ? hour
											+ getResources().getString(
													2131689907) : "")
									+ minute
									+ getResources().getString(
											2131689970);
						}

					} else {
						stopDuration = "0";
					}

					// The two summary layouts are identical except that this one adds the
					// idle-time line after the position time.
					if (!stopDuration.equals("0")) {
						summaryText = " \n"
								+ getResources().getString(2131689490)
								+ ":"
								+ trackingData.sn
								+ " "
								+ trackingData.carNum
								+ " "
								+ getResources().getString(2131690263)
								+ ":"
								+ trackingData.phone
								+ "\n"
								+ getResources().getString(2131690133)
								+ ":"
								+ gpsText
								+ " "
								+ getResources()
										.getString(2131690045)
								+ ":"
								+ trackingData.weather
								+ " "
								+ getResources().getString(2131690228)
								+ ":"
								+ trackingData.gsm
								+ getResources().getString(2131689668)
								+ ":"
								+ voltage
								+ "V"
								+ "\n"
								+ getResources().getString(2131689836)
								+ ":"
								+ statusText
								+ " "
								+ trackingData.positionTime
								+ "\n"
								+ stopDuration
								+ " \n"
								+ offlineDuration
								+ getResources().getString(2131690239)
								+ ":"
								+ trackingData.speed
								+ "Km/h  "
								+ getResources().getString(2131689784)
								+ ":"
								+ getResources().getString(
										StatusIconResolver
												.resolveTextId(Integer
														.parseInt(trackingData.course)))
								+ "\n"
								+ getResources().getString(2131689691)
								+ ":"
								+ getResources().getString(2131689868)
								+ trackingData.accState
								+ ","
								+ getResources().getString(
										2131690134)
								+ trackingData.zdState
								+ ","
								+ getResources().getString(
										2131690065)
								+ trackingData.fuelState
								+ ","
								+ trackingData.scfState
								+ ","
								+ getResources().getString(2131689661)
								+ trackingData.zdsfState;
					} else {
						// Same summary without the idle line, used when stopDuration is "0".
						summaryText = " \n"
								+ getResources().getString(2131689490)
								+ ":"
								+ trackingData.sn
								+ " "
								+ trackingData.carNum
								+ " "
								+ getResources().getString(2131690263)
								+ ":"
								+ trackingData.phone
								+ "\n"
								+ getResources().getString(2131690133)
								+ ":"
								+ gpsText
								+ " "
								+ getResources()
										.getString(2131690045)
								+ ":"
								+ trackingData.weather
								+ " "
								+ getResources().getString(2131690228)
								+ ":"
								+ trackingData.gsm
								+ getResources().getString(2131689668)
								+ ":"
								+ voltage
								+ "V"
								+ "\n"
								+ getResources().getString(2131689836)
								+ ":"
								+ statusText
								+ " "
								+ trackingData.positionTime
								+ "\n"
								+ offlineDuration
								+ getResources().getString(2131690239)
								+ ":"
								+ trackingData.speed
								+ "Km/h  "
								+ getResources().getString(2131689784)
								+ ":"
								+ getResources().getString(
										StatusIconResolver
												.resolveTextId(Integer
														.parseInt(trackingData.course)))
								+ "\n"
								+ getResources().getString(2131689691)
								+ ":"
								+ getResources().getString(2131689868)
								+ trackingData.accState
								+ ","
								+ getResources().getString(
										2131690134)
								+ trackingData.zdState
								+ ","
								+ getResources().getString(
										2131690065)
								+ trackingData.fuelState
								+ ","
								+ trackingData.scfState
								+ ","
								+ getResources().getString(2131689661)
								+ trackingData.zdsfState;
					}

					// 车辆位置、设备信息
					MapViewLayoutParams.Builder summaryParams = new MapViewLayoutParams.Builder();
					summaryParams.position(deviceLatLng);
					summaryParams.yOffset(-dpToPx(10));
					summaryParams.align(4, 16);
					summaryParams.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

					// Mode 2 recenters on the device only when a recenter is pending, so the user
					// can pan freely between resumes. Mode 0 refits both points when asked, and
					// mode 1 never moves the camera here.
					if (mapFocusMode == 2) {
						// 是否居中
						if (needsRecenter) {
							MapStatus.Builder mapStatusBuilder = new MapStatus.Builder();
							mapStatusBuilder.target(deviceLatLng);
							baiduMap.setMapStatus(MapStatusUpdateFactory
									.newMapStatus(mapStatusBuilder.build()));
						}
					} else if (mapFocusMode == 0) {
						// 是否缩放
						if (needsZoomFit || needsRecenter) {
							needsZoomFit = false;
							fitMapToBounds();
						}
					}
					// Cleared whatever the mode, so a pending recenter is used by at most one
					// redraw.
					needsRecenter = false;
					// The line and the distance are redone on every redraw because the device may
					// have moved.
					drawRouteLine();
					updateDistanceLabel();

					// Status panels are refreshed only while prompting is enabled; while the
					// permission notice is up they stay as they are.
					if (autoPromptEnabled) {
						refreshStatusViews();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
	}

	String unreadWarnNum;
	String announcementTitle;
	String announcementTime;
	String announcementUrl;
	String headerText;

	Boolean warnDialogShown = false;
	Boolean announcementShown = false;

	/**
	 * Asks the server to drop the share link for the current session device. The reply arrives as
	 * type 4, and only a state of 0 shows a confirmation toast.
	 */
	private void clearShareUrl() {
		ApiRequest request = new ApiRequest(DeviceTracking.this,
				4, false, "ClearShareURL");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", SessionStore.getInstance(this).getDeviceId());
		params.put("TypeID", 0);
		request.setResponseListener(DeviceTracking.this);
		request.execute(params);
	}

	/**
	 * Stops the alert service with an explicit intent in this package, lets the Application run
	 * its logout handling, then opens the login screen. This activity is not finished here.
	 */
	private void logout() {
		// 停止报警服务
		Intent intent = new Intent(this, Alert.class);
		intent.setPackage(getPackageName());
		this.stopService(intent);
		Application.getInstance().onLogout();
		// 跳转登录页
		Intent loginIntent = new Intent();
		loginIntent.setClass(this, Login.class);
		this.startActivity(loginIntent);
	}

	/**
	 * Resolves the device position to an address through the server. The reply comes back as type
	 * 1, which onResponse handles in its last branch, turning the text into headerText.
	 */
	private void reverseGeocode(double lat, double lng) {
		// A forced refresh forgets the cached position and restores the header, so a lookup is
		// sent even for the same coordinates.
		if (needsReverseGeocode) {
			lastGeocodeLat = null;
			lastGeocodeLng = null;
			titleView.setText(headerText);
		}
		// Double.equals compares exact values, so any change in the reported coordinates triggers
		// a new lookup.
		if (lastGeocodeLat == null || lastGeocodeLng == null
				|| !lastGeocodeLat.equals(lat) || !lastGeocodeLng.equals(lng)) {
			lastGeocodeLat = lat;
			lastGeocodeLng = lng;
			ApiRequest request = new ApiRequest(this, 1,
					false, "GetAddressByLatlng");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Lat", String.valueOf(lat));
			params.put("Lng", String.valueOf(lng));
			params.put("MapType", "Baidu");
			params.put(
					"Language",
					getResources().getConfiguration().locale.getLanguage());
			request.setResponseListener(this);
			request.execute(params);
		}
		// The force flag is spent after one call, whether or not a request went out.
		needsReverseGeocode = false;
	}

	/**
	 * Shows the device–phone distance. The label is hidden when either position is unknown, or
	 * when the phone has 0 or -1 in either coordinate, which this code treats as having no fix.
	 */
	private void updateDistanceLabel() {
		if (deviceLatLng == null
				|| myLatLng == null
				|| (myLatLng.latitude == 0 || myLatLng.longitude == 0 || myLatLng.latitude == -1 || myLatLng.longitude == -1)) {
			findViewById(2131231205).setVisibility(View.GONE);
			return;
		}

		findViewById(2131231205).setVisibility(View.VISIBLE);
		double distance = GeoUtils.distance(deviceLatLng.latitude,
				deviceLatLng.longitude, myLatLng.latitude, myLatLng.longitude);
		// The distance is shown as metres. Under 1000 it shows whole metres (750.9 → 750m), up to
		// 3,000,000 whole kilometres truncated (2999 → 2km), and beyond that the label is hidden.
		if (distance <= 3000 * 1000) {
			if (distance < 1000) {
				// 1000米以内，只显示米
				((TextView) findViewById(2131231604)).setText(getResources().getString(2131689846) + " "
						+ (int) distance + "m");
				return;
			}
			// 超过1000米，显示公里
			((TextView) findViewById(2131231604)).setText(
					getResources().getString(2131689846) + " " + (int) (distance / 1000) + "km");
			return;
		}
		// 超出3000公里，不显示
		findViewById(2131231205).setVisibility(View.GONE);
	}

	/**
	 * Requests the latest tracking data for deviceId; onResponse handles the reply as type 0. The
	 * third argument carries needsFetchTracking, which is cleared right after, so only the first
	 * fetch after it was set gets true.
	 */
	private void fetchTracking() {
		ApiRequest request = new ApiRequest(DeviceTracking.this,
				0, needsFetchTracking, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones",
				SessionStore.getInstance(this).getTimeZone());
		params.put("MapType", "Baidu");
		params.put("Language",
				getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(this);
		request.execute(params);
		needsFetchTracking = false;
	}

	/**
	 * Moves the camera so every known point among phone and device is in view; when only one is
	 * known, the bounds collapse to that point.
	 */
	private void fitMapToBounds() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (myLatLng != null)
			builder.include(myLatLng);
		if (deviceLatLng != null)
			builder.include(deviceLatLng);
		LatLngBounds bounds = builder.build();
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
	}

	/**
	 * Loads home data, including announcements, and passes LastTime. The type 8 reply may show an
	 * announcement and then asks for the unread warning count.
	 */
	private void fetchHome() {
		ApiRequest request = new ApiRequest(DeviceTracking.this,
				8, null, "GetHome");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", SessionStore.getInstance(this).getDeviceId());
		params.put("TimeZones",
				SessionStore.getInstance(this).getTimeZone());
		params.put("Language",
				getResources().getConfiguration().locale.getLanguage());
		params.put("LastTime", lastMessageTime);
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Loads the device's editable details. The type 7 reply fills carNumber, the three phone
	 * numbers, description and glLbsState, which updateDeviceSettings later sends back.
	 */
	private void fetchDeviceDetail() {
		detailDeviceId = SessionStore.getInstance(this).getDeviceId();
		ApiRequest request = new ApiRequest(this, 7, false,
				"GetDeviceDetail");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", detailDeviceId);
		params.put("TimeZones",
				SessionStore.getInstance(this).getTimeZone());
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Asks for the unread warning count of the session device; the type 11 reply feeds
	 * showUnreadWarnDialog.
	 */
	private void fetchUnreadWarnNum() {
		ApiRequest request = new ApiRequest(DeviceTracking.this,
				11, null, "GetWarnUnreadNum");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", SessionStore.getInstance(this).getDeviceId());
		params.put("TypeID", 1);
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Requests a share link valid for term, the period chosen in the share dialog, with StartTime
	 * and EndTime empty. The type 3 reply opens the system share chooser with the link.
	 */
	private void saveShareUrl(int term) {
		shareUrl = "";
		ApiRequest request = new ApiRequest(this, 3,
				false, "SaveShareURL");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", SessionStore.getInstance(this).getDeviceId());
		params.put("TypeID", 0);
		params.put("StartTime", "");
		params.put("EndTime", "");
		params.put("Term", term);
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Asks for confirmation and, on OK, sends command with param to deviceId. msg is both the
	 * dialog text and the request's third argument, and the reply returns as type 5.
	 */
	private void showCommandDialog(final String param, final String command,
			final String msg) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(msg);
		dialogBuilder.setTitle(2131690039);
		if (command.equals("CABDKYD") || command.equals("CABHFYD")
				|| command.equals("CABKQJB") || command.equals("CABGBJB")
				|| command.equals("CABXSDY") || command.equals("CABYKQ")) {

		}
		dialogBuilder.setPositiveButton(2131689769,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 发送命令
						ApiRequest request = new ApiRequest(
								DeviceTracking.this, 5,
								msg, "SendCommandByAPP");
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("DeviceID", deviceId);
						params.put("Model", SessionStore.getInstance(DeviceTracking.this).getModel());
						// SN is filled with the same numeric id as DeviceID.
						params.put("SN", deviceId);
						params.put("CommandType", command);
						params.put("Paramter", param);
						request.setResponseListener(DeviceTracking.this);
						request.execute(params);
					}
				});
		// Cancel only closes the dialog; nothing is sent.
		dialogBuilder.setNegativeButton(2131689680,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialogBuilder.create().show();
	}

	/**
	 * Builds a full-width share dialog from a layout. It holds two linked radio groups for the
	 * link's lifetime, a confirm button that requests the link, and a button that opens the
	 * clear-link dialog.
	 */
	private void showShareDialog() {
		// Only one share dialog is kept; an open one is cancelled before the field is replaced.
		if (shareDialog != null) {
			// 取消已经存在的弹出
			shareDialog.cancel();
		}
		View view = getLayoutInflater()
				.inflate(2131427405, null);
		shareDialog = new Dialog(this, 2131755707);
		shareDialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		WindowManager.LayoutParams dialogLayoutParams = shareDialog.getWindow()
				.getAttributes();
		// These width and height values take effect when passed to onWindowAttributesChanged just
		// before show.
		dialogLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		final RadioGroup firstGroup = (RadioGroup) view.findViewById(2131231454); // 第一组
		final RadioGroup secondGroup = (RadioGroup) view.findViewById(2131231455); // 第二组
		// One option of the second group is hidden, so it can't be picked.
		view.findViewById(2131231407).setVisibility(View.GONE);
		// The same linker listens to both groups, so a choice in one clears the other.
		RadioGroupLinker linker = new RadioGroupLinker(firstGroup, secondGroup);
		firstGroup.setOnCheckedChangeListener(linker);
		secondGroup.setOnCheckedChangeListener(linker);

		Button cancelButton = (Button) view.findViewById(2131230888); // 取消按钮
		Button okButton = (Button) view.findViewById(2131230889); // 确定按钮
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.cancel();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断选中的时间
				int selectedRadioId = firstGroup.getCheckedRadioButtonId(); // 第一组选中的按钮ID
				// Each first-group button maps to a period value; nothing checked (id -1) gives 0.
				int firstTerm;
				switch (selectedRadioId) {
				case 2131231408:
					firstTerm = 1;
					break;
				case 2131231409:
					firstTerm = 10;
					break;
				case 2131231410:
					firstTerm = 2;
					break;
				case 2131231411:
					firstTerm = 3;
					break;
				case 2131231412:
					firstTerm = 5;
					break;
				default:
					firstTerm = 0;
					break;
				}
				int term = 0;
				// A checked second-group button overrides the first group: 24, 48 or 72, or 0 for
				// the hidden option. Only when nothing is checked there does the first group's
				// value apply; for example, first group at 5 with the second unchecked sends 5.
				selectedRadioId = secondGroup.getCheckedRadioButtonId(); // 第二组选中的按钮ID
				switch (selectedRadioId) {
				case 2131231404:
					term = 24;
					break;
				case 2131231405:
					term = 48;
					break;
				case 2131231406:
					term = 72;
					break;
				case 2131231407:
					break;
				default:
					term = firstTerm;
					break;
				}
				if (term == -1) {
					return;
				}

				// 保存分享信息
				saveShareUrl(term);
				// The dialog closes right after the request is sent; the share chooser opens
				// later, from the reply.
				shareDialog.cancel();
			}
		});

		view.findViewById(2131231694).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the clear-link dialog, whose clear button asks the server to drop the
				// link. The share dialog is cancelled at once either way.
				final ShareLinkDialog shareLinkDialog = new ShareLinkDialog(DeviceTracking.this, 2131689719);
				shareLinkDialog.show();
				shareLinkDialog.clearButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clearShareUrl();
						shareLinkDialog.cancel();
					}
				});
				shareDialog.cancel();
			}
		});

		// Applies the full-width, wrap-height attributes set above.
		shareDialog.onWindowAttributesChanged(dialogLayoutParams);
		shareDialog.setCanceledOnTouchOutside(true);
		shareDialog.show();
	}

	public void onClick(View v) {
	}

	/**
	 * Single callback for every request of this screen, told apart by type. Type 0 is tracking, 5
	 * command send, 2 command result, 7 device detail, 8 home, 11 unread count, 3 share link and 4
	 * clear link. 6, the device update, is ignored, and any other type is treated as the address
	 * text.
	 */
	@Override
	public void onResponse(String method, int type, String response) {
		if (type == 0) {
			try {
				JSONObject responseObject = new JSONObject(response);
				// A non-zero state of 3001 shows the expiry dialog once and logs out on OK; any
				// other failure refreshes the status panels from the existing data.
				int state = responseObject.getInt("state");
				if (state != 0) {
					if (state == 3001) {
						if (!expiredShown) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(2131690092)
									.setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											logout();
										}
									});
							AlertDialog dialog = builder.create();
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
							expiredShown = true;
						}
					} else if (autoPromptEnabled) {
						refreshStatusViews();
					}
				} else {
					// Respects a panel the user collapsed.
					if (panelExpanded)
						infoPanel.setVisibility(View.VISIBLE);
					// A new object replaces the old one, so values are not carried over from the
					// previous tracking reply.
					trackingData = new StatusCodes();
					// The first successful reply enables the follow box.
					followCheckBox.setEnabled(true);
					trackingData.deviceId = SessionStore.getInstance(this)
							.getDeviceId();
					trackingData.deviceName = SessionStore.getInstance(this)
							.getDeviceName();
					trackingData.positionTime = responseObject
							.getString("positionTime");
					trackingData.lng = Double.parseDouble(responseObject
							.getString("lng"));
					trackingData.lat = Double.parseDouble(responseObject
							.getString("lat"));
					// olat/olng are kept separately and used only for originLatLng when
					// navigating.
					trackingData.originLng = Double.parseDouble(responseObject
							.getString("olng"));
					trackingData.originLat = Double.parseDouble(responseObject
							.getString("olat"));
					trackingData.course = responseObject.getString("course");
					trackingData.speed = Double.parseDouble(responseObject
							.getString("speed"));
					// isStop 1 means stopped; any other value means moving.
					trackingData.stopped = responseObject.getInt("isStop") == 1;
					trackingData.phone = responseObject.getString("phone");
					trackingData.gsm = responseObject.getString("gsm");
					trackingData.sn = responseObject.getString("sn");
					trackingData.weather = responseObject.getString("wx");
					trackingData.carNum = responseObject.getString("carNum");

					// Each on/off flag becomes a localized label: "1" selects one string and any
					// other value the other. zd and yl use the same pair of labels.
					if (responseObject.getString("acc").equals("1")) {
						trackingData.accState = String.valueOf(getResources()
								.getString(2131690243));
					} else {
						trackingData.accState = String.valueOf(getResources()
								.getString(2131689879));
					}
					if (responseObject.getString("zd").equals("1")) {
						trackingData.zdState = String.valueOf(getResources()
								.getString(2131689775));
					} else {
						trackingData.zdState = String.valueOf(getResources()
								.getString(2131689844));
					}
					if (responseObject.getString("yl").equals("1")) {
						trackingData.fuelState = String.valueOf(getResources()
								.getString(2131689775));
					} else {
						trackingData.fuelState = String.valueOf(getResources()
								.getString(2131689844));
					}
					if (responseObject.getString("scf").equals("1")) {
						trackingData.scfState = String.valueOf(getResources()
								.getString(2131690220));
					} else {
						trackingData.scfState = String.valueOf(getResources()
								.getString(2131690179));
					}
					if (responseObject.getString("zdsf").equals("1")) {
						trackingData.zdsfState = String.valueOf(getResources()
								.getString(2131690074));
					} else {
						trackingData.zdsfState = String.valueOf(getResources()
								.getString(2131689724));
					}
					// Optional fields. An absent key leaves the screen-level value from earlier
					// replies untouched, and dy and scf are also ignored when empty.
					if (responseObject.has("xhsc")) {
						trackingData.idleTime = responseObject
								.getString("xhsc");
					}
					if (responseObject.has("dy")) {
						if (responseObject.getString("dy").length() > 0)
							voltage = responseObject.getString("dy");
					}

					if (responseObject.has("yl")) {
						oilState = responseObject.getString("yl");
					}

					if (responseObject.has("xc")) {
						xcState = responseObject.getString("xc");
					}

					if (responseObject.has("xsdyd")) {
						xsdyState = responseObject.getString("xsdyd");
					}

					if (responseObject.has("ykqys")) {
						ykqState = responseObject.getString("ykqys");
					}

					if (responseObject.has("scf")) {
						if (responseObject.getString("scf").length() > 0)
							scfState = responseObject.getString("scf");
					}

					// stm and ofl are optional. A missing key throws JSONException, which is
					// swallowed here so parsing continues with the field left null.
					try {
						trackingData.stopTime = responseObject
								.getString("stm");
					} catch (Exception ex) {
					}
					try {
						trackingData.offlineTime = responseObject
								.getString("ofl");
					} catch (Exception ex) {
					}
					trackingData.gpsType = responseObject.getInt("isGPS");
					trackingData.statusNote = "";

					// Status may carry a note after a hyphen. "3-xyz" gives code 3 and note "xyz";
					// "3-" gives code 3 and an empty note because split drops the trailing empty
					// part; a plain number is read as the code.
					if (responseObject.getString("status").indexOf("-") >= 0) {
						String[] statusCodeString = responseObject.getString(
								"status").split("-");
						trackingData.statusCode = Integer
								.parseInt(statusCodeString[0]);

						if (statusCodeString.length > 1) {
							trackingData.statusNote = statusCodeString[1];
						}
					} else {
						trackingData.statusCode = responseObject
								.getInt("status");
					}
					trackingData.iccid = responseObject.getString("iccid");
				}
				// Posted for every parsed reply, failed states included, so the redraw then uses
				// whatever trackingData the last successful reply left.
				updateMapHandler.sendEmptyMessage(0);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else if (type == 5) {
			// For a command send, -1 to -5 are failure codes, each refetching tracking and showing
			// its own toast. Anything else must be the numeric command id, which starts the result
			// polling.
			if (response.equals("-1")) {
				fetchTracking();
				Toast.makeText(DeviceTracking.this, 2131689833, 3000).show();
			} else if (response.equals("-2")) {
				fetchTracking();
				Toast.makeText(DeviceTracking.this, 2131689834, 3000).show();
			} else if (response.equals("-3")) {
				fetchTracking();
				Toast.makeText(DeviceTracking.this, 2131690204, 3000).show();
			} else if (response.equals("-4")) {
				fetchTracking();
				Toast.makeText(DeviceTracking.this, 2131689738, 3000).show();
			} else if (response.equals("-5")) {
				fetchTracking();
				Toast.makeText(DeviceTracking.this, 2131689742, 3000).show();
			} else {
				commandRetryCount = 0;
				commandId = Integer.parseInt(response);
				// 提交成功后获取结果
				getResponseHandler.sendEmptyMessage(0);
			}
		} else if (type == 7) {
			try {
				JSONObject responseObject = new JSONObject(response);
				int state = responseObject.getInt("state");
				if (state == 0) {
					if (responseObject.has("carNum")) {
						carNumber = responseObject.getString("carNum");
					}
					if (responseObject.has("phoneCall1")) {
						phoneCall1 = responseObject.getString("phoneCall1");
					}
					if (responseObject.has("phoneCall2")) {
						phoneCall2 = responseObject.getString("phoneCall2");
					}
					if (responseObject.has("phoneCall3")) {
						phoneCall3 = responseObject.getString("phoneCall3");
					}
					if (responseObject.has("desc")) {
						description = responseObject.getString("desc");
					}
					if (responseObject.has("glLbs")) {
						glLbsState = responseObject.getString("glLbs");
					}
					// The toggle follows the server value after every successful detail reply.
					updateLbsToggle();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type == 2) {
			try {
				JSONObject responseObject = new JSONObject(response);
				int state = responseObject.getInt("state");
				if (state == 0) {
					// isResponse 0 means the device has not answered yet. Up to 3 more polls
					// follow one second apart, so four polls in total run before the timeout toast
					// and the dialog close.
					if (responseObject.getInt("isResponse") == 0) {
						if (commandRetryCount < 3) {
							commandRetryCount++;
							getResponseHandler.sendEmptyMessageDelayed(0, 1000);
						} else {
							Toast.makeText(DeviceTracking.this,
									2131689745, 3000).show();
							if (commandTimer != null) {
								commandTimer.cancel();
								commandTimer.purge();
							}
							dismissDialogHandler.sendEmptyMessage(0);
						}
					} else {
						// Once the device answers: a success toast, a tracking refetch so the
						// panels show the new state, and the loading dialog closed.
						Toast.makeText(DeviceTracking.this,
								2131690205, 3000).show();
						fetchTracking();
						if (commandTimer != null) {
							commandTimer.cancel();
							commandTimer.purge();
						}
						dismissDialogHandler.sendEmptyMessage(0);
						refetchTrackingHandler.sendEmptyMessage(0);
					}
				} else if (state == 2002) {
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					dismissDialogHandler.sendEmptyMessage(0);
					Toast.makeText(DeviceTracking.this,
							2131690030, 3000).show();
				} else {
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					dismissDialogHandler.sendEmptyMessage(0);
					Toast.makeText(DeviceTracking.this,
							2131689890, 3000).show();
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else if (type == 8) {
			try {
				JSONObject responseObject = new JSONObject(response);
				int state = responseObject.getInt("state");
				// Announcement fields keep their earlier values when the reply sends them empty.
				if (state == 0) {
					if (responseObject.has("announcement_time")) {
						if (responseObject.getString("announcement_time")
								.length() > 0)
							announcementTime = responseObject
									.getString("announcement_time");
					}
					if (responseObject.has("announcement_url")) {
						if (responseObject.getString("announcement_url")
								.length() > 0)
							announcementUrl = responseObject
									.getString("announcement_url");
					}
					if (responseObject.has("announcement_title")
							&& responseObject.getString("announcement_title")
									.length() > 0) {
						announcementTitle = responseObject
								.getString("announcement_title");
						// The dialog shows only for an announcement whose time differs from the
						// last one read, while prompting is enabled and no announcement dialog is
						// already up. OK marks it read, opens it in the Web screen and allows the
						// next one.
						if (announcementTitle != null
								&& announcementTitle.length() > 0
								&& !SessionStore.getInstance(this).getLastReadAnnouncement().equals(announcementTime)
								&& autoPromptEnabled && !announcementShown) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setMessage(announcementTitle)
									.setPositiveButton(
											getString(2131689769),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													Intent intent = new Intent();
													intent.putExtra("url",
															announcementUrl);
													intent.putExtra(
															"title",
															getResources()
																	.getString(
																			2131689650));
													intent.setClass(
															DeviceTracking.this,
															Web.class);
													SessionStore.getInstance(DeviceTracking.this).setLastReadAnnouncement(
															announcementTime);
													startActivity(intent);
													announcementShown = false;
												}
											});
							// The dialog can't be cancelled, so OK is the only way out.
							builder.create();
							builder.setCancelable(false);
							builder.show();
							announcementShown = true;
						}
					}
					// The unread count is requested only while its dialog is not showing, so
					// repeated home replies do not stack warning dialogs.
					if (!warnDialogShown)
						fetchUnreadWarnNum();
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else if (type == 11) {
			try {
				JSONObject responseObject = new JSONObject(response);
				int state = responseObject.getInt("state");
				if (state == 0) {
					if (responseObject.has("num")) {
						unreadWarnNum = responseObject.getString("num");
					}
					showUnreadWarnDialog();
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else if (type == 3) {
			try {
				JSONObject responseObject = new JSONObject(response);
				int state = responseObject.getInt("state");
				if (state == 0) {
					// The share text is a string resource with $$ replaced by the device name,
					// followed by the link.
					shareUrl = responseObject.getString("url");
					String shareText = getString(2131690223)
							.replace(
									"$$",
									SessionStore.getInstance(this)
											.getDeviceName());
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareText
							+ shareUrl);
					startActivity(Intent.createChooser(sendIntent,
							getString(2131690222)));
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else if (type == 4) {
			try {
				JSONObject responseObject = new JSONObject(response);
				int state = responseObject.getInt("state");
				if (state == 0) {
					Toast.makeText(this, getString(2131689822), 3000)
							.show();
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else if (type != 6) {
			if (response.length() > 0) {
				if (SessionStore.getInstance(this).getUserType() == 1
						|| SessionStore.getInstance(this).getAccountFlag()
								.equals("1")) {
					headerText = getResources().getString(2131689568) + ":"
							+ response;
				}

				if (autoPromptEnabled) {
					refreshStatusViews();
				}
			}
		}
	}

	/**
	 * For permitted accounts (user type 1 or account flag "1"), pushes the summary, header and
	 * panel highlights to the views. Otherwise it stops prompting and shows a non-cancellable
	 * notice whose OK re-enables prompting and sends a device broadcast after storing a pending
	 * list action.
	 */
	public void refreshStatusViews() {
		if (SessionStore.getInstance(this).getUserType() == 1
				|| SessionStore.getInstance(this).getAccountFlag().equals("1")) {
			summaryView.setText(summaryText);
			titleView.setText(headerText);
			// Each state value highlights one panel of a pair: the highlighted panel gets white
			// text on one background and the other black text on the other. A null or empty value
			// leaves the pair as it was.
			if (oilState != null && oilState.length() > 0) {
				if (oilState.equals("1")) {
					statusPanelA.setBackgroundResource(2131492996);
					statusTextA.setTextColor(Color.rgb(0, 0, 0));
					statusIconA
							.setBackgroundResource(2131492984);
					statusPanelB.setBackgroundResource(2131492971);
					statusTextB.setTextColor(Color.rgb(255, 255, 255));
					statusIconB
							.setBackgroundResource(2131492993);
				} else {
					statusPanelA.setBackgroundResource(2131492971);
					statusTextA.setTextColor(Color.rgb(255, 255, 255));
					statusIconA
							.setBackgroundResource(2131492983);
					statusPanelB.setBackgroundResource(2131492996);
					statusTextB.setTextColor(Color.rgb(0, 0, 0));
					statusIconB
							.setBackgroundResource(2131492994);
				}
			}

			// For scf, "1" highlights panel E and anything else panel F; icon F is set together
			// with panel E, and icon E with panel F.
			if (scfState != null && scfState.length() > 0) {
				if (scfState.equals("1")) {
					statusPanelE.setBackgroundResource(2131492971);
					scfTextA.setTextColor(Color.rgb(255, 255, 255));
					statusIconF
							.setBackgroundResource(2131492987);
					statusPanelF.setBackgroundResource(2131492996);
					scfTextB.setTextColor(Color.rgb(0, 0, 0));
					statusIconE
							.setBackgroundResource(2131492986);
				} else {
					statusPanelE.setBackgroundResource(2131492996);
					scfTextA.setTextColor(Color.rgb(0, 0, 0));
					statusIconF
							.setBackgroundResource(2131492988);
					statusPanelF.setBackgroundResource(2131492971);
					scfTextB.setTextColor(Color.rgb(255, 255, 255));
					statusIconE
							.setBackgroundResource(2131492985);

				}
			}

			if (xcState != null && xcState.length() > 0) {
				if (xcState.equals("1")) {
					statusPanelC.setBackgroundResource(2131492971);
					statusTextC.setTextColor(Color.rgb(255, 255, 255));
					statusIconC
							.setBackgroundResource(2131492991);
					statusPanelD.setBackgroundResource(2131492996);
					statusTextD.setTextColor(Color.rgb(0, 0, 0));
					statusIconD
							.setBackgroundResource(2131492982);
				} else {
					statusPanelC.setBackgroundResource(2131492996);
					statusTextC.setTextColor(Color.rgb(0, 0, 0));
					statusIconC
							.setBackgroundResource(2131492992);
					statusPanelD.setBackgroundResource(2131492971);
					statusTextD.setTextColor(Color.rgb(255, 255, 255));
					statusIconD
							.setBackgroundResource(2131492981);
				}
			}

			// The xsdy and ykq panels stand alone: "0" highlights them and any other value shows
			// them plain.
			if (xsdyState != null && xsdyState.length() > 0) {

				if (xsdyState.equals("0")) {
					xsdyPanel.setBackgroundResource(2131492971);
					xsdyText.setTextColor(Color.rgb(255, 255, 255));

				} else {
					xsdyPanel.setBackgroundResource(2131492996);
					xsdyText.setTextColor(Color.rgb(0, 0, 0));
				}

			}

			if (ykqState != null && ykqState.length() > 0) {

				if (ykqState.equals("0")) {
					ykqPanel.setBackgroundResource(2131492971);
					ykqText.setTextColor(Color.rgb(255, 255, 255));

				} else {
					ykqPanel.setBackgroundResource(2131492996);
					ykqText.setTextColor(Color.rgb(0, 0, 0));
				}

			}
		} else {
			autoPromptEnabled = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTracking.this);
			builder.setMessage(2131689831).setPositiveButton(
					getString(2131689769),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							autoPromptEnabled = true;
							Intent intent = new Intent();
							intent.setAction("com.fw.gps.device");
							SessionStore.getInstance(DeviceTracking.this).setPendingAction(
									"com.fw.gps.list");
							intent.putExtra("deviceId", deviceId);
							sendBroadcast(intent);
						}
					});
			builder.create();
			builder.setCancelable(false);
			builder.show();
		}

	}

	/**
	 * Shows the unread warning count and a non-cancellable prompt when the count is a non-zero
	 * string. For permitted accounts, OK records now as the last message time and opens the
	 * message screen. A missing, empty or "0" count hides the badge and allows the next check.
	 */
	public void showUnreadWarnDialog() {
		if (unreadWarnNum != null && unreadWarnNum.length() > 0
				&& !unreadWarnNum.equals("0")) {
			warnNumText.setText(unreadWarnNum);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(2131689832)
					.setPositiveButton(
							getString(2131689769),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
											|| SessionStore.getInstance(
													DeviceTracking.this)
													.getAccountFlag()
													.equals("1")) {
										lastMessageTime = dateFormat
												.format(new Date());
										SessionStore.getInstance(
												DeviceTracking.this)
												.setLastMessageTime(
														lastMessageTime);
										Intent intent = new Intent();
										intent.setClass(DeviceTracking.this,
												DeviceMessage.class);
										startActivity(intent);
										// Only a permitted account clears the shown flag; for
										// others it stays true, so later home replies no longer
										// ask for the count.
										warnDialogShown = false;
									}
								}
							});
			// Not cancellable, and the shown flag is set right after so the next home reply skips
			// the count request.
			builder.create();
			builder.setCancelable(false);
			builder.show();
			warnDialogShown = true;
		} else {
			warnDialogShown = false;
			warnNumText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Syncs the LBS box and label with glLbsState: "1" checks the box and shows a bold label, and
	 * any other value unchecks it with a normal label. glLbsState must be set before this call.
	 */
	protected void updateLbsToggle() {
		lbsCheckBox.setChecked(glLbsState.equals("1"));
		if (glLbsState.equals("1")) {
			lbsLabel.setText(2131689936);
			lbsLabel.setTypeface(null, Typeface.BOLD);
		} else {
			lbsLabel.setText(2131689935);
			lbsLabel.setTypeface(null, Typeface.NORMAL);
		}
	}

	/**
	 * Converts dp to pixels, rounding to nearest: 10 dp at density 1.5 gives 15.5 → 15, and at
	 * density 2 gives 20.5 → 20.
	 */
	public int dpToPx(float dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Receives phone fixes from the location client, about every 10 seconds as configured in
	 * onCreate.
	 */
	public class DeviceLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			// A null fix is ignored without touching the map.
			if (location == null) {
				return;
			}
			// The my-location layer gets the fix with the reported accuracy radius and a fixed
			// direction of 100.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude()).longitude(location.getLongitude())
					.build();
			baiduMap.setMyLocationData(locData);
			myLatLng = new LatLng(location.getLatitude(), location.getLongitude());

			// While the screen is visible, the line and distance follow the phone; a fix arriving
			// after onPause stops the client instead.
			if (resumed) {
				drawRouteLine();
				updateDistanceLabel();
			} else {
				if (locationClient != null) {
					locationClient.stop();
				}
			}
		}

	}

	/**
	 * Draws a straight line between the device and me only while the follow box is checked and
	 * both positions are known. The previous overlay is removed first so lines do not pile up.
	 */
	public void drawRouteLine() {
		if (followCheckBox.isChecked() && deviceLatLng != null && myLatLng != null) {
			if (routeOverlay != null)
				routeOverlay.remove();
			List<LatLng> points = new ArrayList<LatLng>();
			points.add(deviceLatLng);
			points.add(myLatLng);
			PolylineOptions ooPolyline = new PolylineOptions().points(points)
					.color(Color.rgb(0, 255, 51)).width(5);

			routeOverlay = baiduMap.addOverlay(ooPolyline);
		} else {
			// Unchecking the follow box, or lacking either position, removes the last drawn line
			// without drawing a new one.
			if (routeOverlay != null)
				routeOverlay.remove();
		}
	}

	/**
	 * Saves the device details back to the server with the LBS box's current state. The other
	 * fields are the values from the last detail reply, and onResponse ignores the type 6 reply.
	 */
	protected void updateDeviceSettings() {
		// 更新设备信息
		ApiRequest request = new ApiRequest(DeviceTracking.this,
				6, false, "UpdateDevice");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", SessionStore.getInstance(this).getDeviceId());
		params.put("Desc", description);
		params.put("CarNum", carNumber);
		params.put("PhoneCall3", phoneCall3);
		params.put("PhoneCall2", phoneCall2);
		params.put("PhoneCall1", phoneCall1);
		params.put("GlLBS", lbsCheckBox.isChecked() ? "1" : "0");
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Wires views, map, location client and every button, then sends the first tracking fetch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The map SDK is initialized before setContentView because the layout contains a MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(2131427397);
		// The first redraw recenters on the device.
		needsRecenter = true;

		menuPanel = (RelativeLayout) findViewById(2131231159);
		lastMessageTime = SessionStore.getInstance(this).getLastMessageTime();
		warnNumText = (TextView) findViewById(2131231353);
		announcementView = (TextView) findViewById(2131231135);
		statusPanelA = (LinearLayout) findViewById(2131230757);
		statusPanelE = (LinearLayout) findViewById(2131231204);
		statusPanelF = (LinearLayout) findViewById(2131231212);
		scfTextA = (TextView) findViewById(2131230778);
		scfTextB = (TextView) findViewById(2131230790);
		messageButton = (ImageButton) findViewById(2131230900);
		statusTextA = (TextView) findViewById(2131230781);
		statusIconA = (ImageView) findViewById(2131230742);
		infoPanel = (LinearLayout) findViewById(2131231202);
		statusPanelB = (LinearLayout) findViewById(2131230758);
		statusTextB = (TextView) findViewById(2131230782);
		statusIconB = (ImageView) findViewById(2131230743);
		statusPanelC = (LinearLayout) findViewById(2131230760);
		statusTextC = (TextView) findViewById(2131230787);
		statusIconC = (ImageView) findViewById(2131230745);
		statusPanelD = (LinearLayout) findViewById(2131230759);
		statusTextD = (TextView) findViewById(2131230786);
		statusIconD = (ImageView) findViewById(2131230744);
		statusIconE = (ImageView) findViewById(2131230746);
		statusIconF = (ImageView) findViewById(2131230741);

		xsdyPanel = (RelativeLayout) findViewById(2131230756);
		xsdyText = (TextView) findViewById(2131230780);

		ykqPanel = (RelativeLayout) findViewById(2131230755);
		ykqText = (TextView) findViewById(2131230777);

		// The expand button and a tap on the info panel toggle each other; panelExpanded records
		// the choice for later tracking replies.
		expandButton = (Button) findViewById(2131230938);
		expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandButton.setVisibility(View.GONE);
				infoPanel.setVisibility(View.VISIBLE);
				panelExpanded = true;
			}
		});
		infoPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandButton.setVisibility(View.VISIBLE);
				infoPanel.setVisibility(View.INVISIBLE);
				panelExpanded = false;
			}
		});
		// Opening the announcement marks its time as read, so the automatic dialog won't show it
		// again.
		announcementView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("url", announcementUrl);
				intent.putExtra("title",
						getResources().getString(2131689650));
				intent.setClass(DeviceTracking.this, Web.class);
				SessionStore.getInstance(DeviceTracking.this).setLastReadAnnouncement(
						announcementTime);
				startActivity(intent);
			}
		});

		// Opening messages records now as the last message time, which later home requests send as
		// LastTime.
		messageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {
					lastMessageTime = dateFormat.format(new Date());
					SessionStore.getInstance(DeviceTracking.this)
							.setLastMessageTime(lastMessageTime);
					Intent intent = new Intent();
					intent.setClass(DeviceTracking.this, DeviceMessage.class);
					startActivity(intent);
				}

			}
		});

		lbsLabel = (TextView) findViewById(2131230791);
		summaryView = (TextView) findViewById(2131231621);
		titleView = (TextView) findViewById(2131231585);
		// The initial header is the device name plus a fixed label until an address arrives.
		headerText = SessionStore.getInstance(this).getDeviceName() + ":"
				+ getResources().getString(2131689941);
		titleView.setText(headerText);
		countdownText = (TextView) findViewById(2131231640);

		mapView = (MapView) findViewById(2131230879);
		baiduMap = mapView.getMap();
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);
		// Fixed default view at zoom 5 until the device position is known.
		MapStatus.Builder builder = new MapStatus.Builder();
		LatLng latLng = new LatLng(35.915, 112.4035);
		builder.target(latLng).zoom(5.0f);
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
				.build()));

		deviceId = SessionStore.getInstance(this).getDeviceId();

		try {
			// The privacy agreement is set before the LocationClient is constructed. If
			// construction fails, locationClient stays null, and onResume and onPause skip it.
			LocationClient.setAgreePrivacy(true);
			locationClient = new LocationClient(getApplicationContext());
			locationClient.registerLocationListener(locationListener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			// A fix every 10,000 ms in bd09ll coordinates, the coordinate system the Baidu map
			// uses.
			option.setScanSpan(10000);

			locationClient.setLocOption(option);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		baiduMap.setMyLocationEnabled(true);// 开启我的位置图层

		// Both positions are still null here, so this hides the distance label.
		updateDistanceLabel();

		followCheckBox = (CheckBox) findViewById(2131230934);

		locateDeviceButton = (Button) findViewById(2131230935);
		locateMyButton = (Button) findViewById(2131230936);
		lbsCheckBox = (CheckBox) findViewById(2131230932);

		// Centres on the phone at zoom 15 and switches to mode 1, so later redraws stop moving the
		// camera.
		locateMyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 定位至我的位置
				if ((SessionStore.getInstance(DeviceTracking.this)
						.getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1"))
						&& myLatLng != null) {
					MapStatus.Builder mapStatusBuilder = new MapStatus.Builder();
					mapStatusBuilder.target(myLatLng).zoom(15);
					mapFocusMode = 1;
					baiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(mapStatusBuilder.build()));
				}
			}
		});

		// Any change of the follow box switches to mode 0, then redraws or removes the line and
		// fits both points.
		followCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (SessionStore.getInstance(DeviceTracking.this)
								.getUserType() == 1
								|| SessionStore.getInstance(DeviceTracking.this)
										.getAccountFlag().equals("1")) {

							mapFocusMode = 0;
							if (followCheckBox.isChecked()) {
								drawRouteLine();
								fitMapToBounds();
							} else {
								drawRouteLine();
								fitMapToBounds();
							}
						}
					}
				});
		followCheckBox.setEnabled(false);

		// Checking LBS updates the label at once and asks for confirmation: cancel reverts the box
		// and label, and OK saves. Unchecking saves right away.
		lbsCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lbsCheckBox.isChecked()) {
					lbsLabel.setText(2131689936);
					lbsLabel.setTypeface(null, Typeface.BOLD);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							DeviceTracking.this);
					builder.setMessage(2131689495)
							.setNegativeButton(
									getString(2131689680),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											lbsCheckBox.setChecked(false);
											lbsLabel.setText(2131689935);
											lbsLabel.setTypeface(null, Typeface.NORMAL);
											dialog.dismiss();
										}
									})
							.setPositiveButton(
									getString(2131689769),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											updateDeviceSettings();
										}
									});
					builder.create();
					builder.show();
				} else {
					lbsLabel.setText(2131689935);
					lbsLabel.setTypeface(null, Typeface.NORMAL);
					updateDeviceSettings();
				}
			}
		});

		findViewById(2131230903).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
								|| SessionStore.getInstance(
										DeviceTracking.this).getAccountFlag()
										.equals("1")) {

							Intent intent = new Intent(DeviceTracking.this,
									PanoView.class);
							startActivity(intent);
						}
					}
				});

		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {
			}

			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {
			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {
			}
		});

		// The custom zoom buttons start hidden. Their handlers step the zoom by one, disable the
		// button at the map's limit and re-enable the opposite one.
		findViewById(2131230953).setVisibility(View.INVISIBLE);
		findViewById(2131230954).setVisibility(View.INVISIBLE);
		findViewById(2131230953).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(baiduMap.getMapStatus().zoom + 1));
						// 如果已经达到最大缩放级别
						if (baiduMap.getMapStatus().zoom >= baiduMap.getMaxZoomLevel()) {
							findViewById(2131230953).setEnabled(false);
						}
						findViewById(2131230954).setEnabled(true);
					}
				});
		findViewById(2131230954).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(baiduMap.getMapStatus().zoom - 1));
						if (baiduMap.getMapStatus().zoom <= baiduMap.getMinZoomLevel()) {
							findViewById(2131230954).setEnabled(false);
						}
						findViewById(2131230953).setEnabled(true);
					}
				});

		// Centres on the device at zoom 15 and returns to mode 2.
		locateDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 定位至车辆
				if ((SessionStore.getInstance(DeviceTracking.this)
						.getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1"))
						&& deviceLatLng != null) {
					MapStatus.Builder mapStatusBuilder = new MapStatus.Builder();
					mapStatusBuilder.target(deviceLatLng).zoom(15);
					mapFocusMode = 2;
					baiduMap.setMapStatus(MapStatusUpdateFactory
							.newMapStatus(mapStatusBuilder.build()));
				}
			}
		});

		((CheckBox) findViewById(2131231000))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (SessionStore.getInstance(DeviceTracking.this)
								.getUserType() == 1
								|| SessionStore.getInstance(DeviceTracking.this)
										.getAccountFlag().equals("1")) {
							// 判断是否勾选卫星地图
							if (((CheckBox) findViewById(2131231000))
									.isChecked()) {
								baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);

							} else {
								baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
							}
						}
					}
				});

		((CheckBox) findViewById(2131230998))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (SessionStore.getInstance(DeviceTracking.this)
								.getUserType() == 1
								|| SessionStore.getInstance(DeviceTracking.this)
										.getAccountFlag().equals("1")) {
							// 判断是否勾选路况
							if (((CheckBox) findViewById(2131230998))
									.isChecked()) {
								baiduMap.setTrafficEnabled(true);
							} else {
								baiduMap.setTrafficEnabled(false);
							}
						}
					}
				});
		// Setting flag 1 hides the navigation button.
		if (SessionStore.getInstance(this).getSettingFlag() == 1) {
			findViewById(2131230922).setVisibility(View.GONE);
		}
		// Launches Baidu Maps driving directions from the phone's location to the device's
		// coordinates and name, only when both positions are known. Without the app,
		// ActivityNotFoundException shows a toast.
		findViewById(2131230922)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (SessionStore.getInstance(DeviceTracking.this)
								.getUserType() == 1
								|| SessionStore.getInstance(DeviceTracking.this)
										.getAccountFlag().equals("1")) {
							if (trackingData != null)
								originLatLng = new LatLng(trackingData.originLat,
										trackingData.originLng);
							try {
								if (myLatLng != null && deviceLatLng != null) {
									String loc = deviceLatLng.latitude + ","
											+ deviceLatLng.longitude;
									StringBuilder uri = new StringBuilder(
											"baidumap://map/direction?origin="
													+ "我的位置"
													+ "&destination=name:"
													+ trackingData.deviceName
													+ "|latlng:" + loc)
											.append("&coord_type=bd09&mode=driving");
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(uri.toString()));
									startActivity(intent);
								}
							} catch (ActivityNotFoundException e) {
								Toast.makeText(DeviceTracking.this,
										"要实现人车导航，请先安装百度地图", 3000)
										.show();
								e.printStackTrace();
							}
						}
					}
				});

		// Each status panel sends one command through the confirmation dialog: panels A to F send
		// an empty parameter, and the xsdy and ykq panels send "0".
		statusPanelA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {

					showCommandDialog("", "CABDKYD",
							getResources().getString(2131690067));

				}
			}
		});

		statusPanelE.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {

					showCommandDialog("", "CABSF",
							getResources().getString(2131689688));

				}
			}
		});

		statusPanelF.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {

					showCommandDialog("", "CABCF",
							getResources().getString(2131690320));

				}
			}
		});

		statusPanelB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {

					showCommandDialog("", "CABHFYD",
							getResources().getString(2131690069));

				}
			}
		});

		statusPanelC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {

					showCommandDialog("", "CABKQJB",
							getResources().getString(2131690195));

				}
			}
		});

		statusPanelD.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {

					showCommandDialog("", "CABGBJB",
							getResources().getString(2131690191));

				}

			}
		});

		xsdyPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {

					showCommandDialog("0", "CABXSDY",
							getResources().getString(2131690059));

				}
			}
		});

		ykqPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {

					showCommandDialog("0", "CABYKQ",
							getResources().getString(2131689681));

				}
			}
		});
		// 返回
		findViewById(2131230919).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 分享
		findViewById(2131230726).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {

					showShareDialog();
				}
			}
		});
		// 菜单
		findViewById(2131230724).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {

					menuPanel.setVisibility(View.VISIBLE);
				}
			}
		});

		// 设置
		findViewById(2131230725).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
								|| SessionStore.getInstance(
										DeviceTracking.this).getAccountFlag()
										.equals("1")) {

							Intent intent = new Intent(DeviceTracking.this,
									Setting.class);
							startActivity(intent);
						}
					}
				});

		// 历史
		findViewById(2131230723).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
								|| SessionStore.getInstance(
										DeviceTracking.this).getAccountFlag()
										.equals("1")) {

							Intent intent = new Intent(DeviceTracking.this,
									DeviceHistory.class);
							startActivity(intent);
						}
					}
				});

		menuPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SessionStore.getInstance(DeviceTracking.this).getUserType() == 1
						|| SessionStore.getInstance(DeviceTracking.this)
								.getAccountFlag().equals("1")) {

					menuPanel.setVisibility(View.GONE);
				}
			}
		});

		// Manual refresh. It forces the loading flag and a new address lookup, then posts a tick
		// with countdown 1, so the fetch happens now and the countdown restarts.
		findViewById(2131230943).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						needsFetchTracking = true;
						needsReverseGeocode = true;
						refreshCountdown = 1;
						refreshHandler.sendEmptyMessage(0);
					}
				});

		// The summary starts blank. The first fetch is sent now, and onResume's first tick fetches
		// again.
		summaryText = "";
		summaryView.setText("");
		fetchTracking();
		drawRouteLine();
		fitMapToBounds();
	}

	@Override
	protected void onDestroy() {
		// MapView lifecycle calls follow the activity's: onDestroy here, onPause and onResume
		// below.
		mapView.clearAnimation();
		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * The back key finishes the activity directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Cleared first so location callbacks during shutdown stop the client.
		resumed = false;
		if (refreshThread != null) {
			// Interrupting wakes the sleep and ends the tick loop; onResume creates a new thread.
			refreshThread.interrupt();
		}
		mapView.onPause();
		if (locationClient != null) {
			locationClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
		deviceId = SessionStore.getInstance(this).getDeviceId();
		// Countdown 1 plus the immediate tick makes the first fetch happen at once, and
		// needsRecenter brings the camera back to the device.
		refreshCountdown = 1;
		needsRecenter = true;
		refreshHandler.sendEmptyMessage(0);
		// This thread posts a tick once a second, and the Handler runs each tick on the main
		// thread.
		refreshThread = (new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						refreshHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}));
		refreshThread.start();
		mapView.onResume();
		if (locationClient != null) {
			locationClient.start();
		}
		// Detail and home data are reloaded on every resume, so edits made in other screens show
		// up here.
		fetchDeviceDetail();
		fetchHome();
		super.onResume();
	}

}
