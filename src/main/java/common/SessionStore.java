/*
 * Wraps one SharedPreferences file named "session" in typed getters and setters for the login, the
 * chosen device, the server address and what the screens last showed. getInstance makes a new
 * object on every call, but all of them read the same application-context preferences, so a value
 * written through one is seen by all. Writes use apply, which updates memory at once and writes to
 * disk in the background. Many methods are alternative names that forward to one key, and the last
 * group of getters returns fixed defaults with no key behind them.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login session and the app's remembered choices, kept in SharedPreferences.
 * Where the screens call one value by several names, each name leads to the one stored value.
 */
public class SessionStore {

	/** Sent as LoginAPP with the login and logout requests. */
	public static final String LOGIN_APP = "Android";

	/**
	 * Values are kept under this file name; renaming it would leave the earlier values behind in
	 * the old file.
	 */
	private static final String PREFS = "session";

	/**
	 * These are the stored key names; renaming one loses the value already saved under it.
	 */
	private static final String DEVICE_ID = "DeviceID";
	private static final String DEVICE_NAME = "DeviceName";
	private static final String DEVICE_MODEL = "DeviceModel";
	private static final String DEVICE_SN = "DeviceSN";
	private static final String LOGIN_TYPE = "LoginType";
	private static final String DEVICE_FLAG = "DeviceFlag";
	private static final String LOGGED_IN = "LoggedIn";
	private static final String AUTO_LOGIN = "LoginAuto";
	private static final String PASSWORD = "Password";
	private static final String LOGIN_NAME = "LoginName";
	private static final String USER_NAME = "UserName";
	private static final String USER_ID = "UserID";
	private static final String SELECTED_USER_ID = "SelectedUserID";
	private static final String TIME_ZONE = "TimeZone";
	private static final String PHONE = "PhoneNumber";
	private static final String LAST_TIME = "LastTime";
	private static final String ANNOUNCEMENT_TIME = "AnnouncementTime";
	private static final String PENDING_ACTION = "PendingAction";
	private static final String VOICE = "Voice";
	private static final String SERVER_HOST = "ServerHost";
	private static final String SERVER_URL = "ServerUrl";
	private static final String REMEMBER_PASSWORD = "RememberPassword";
	private static final String AGREEMENT_PENDING = "AgreementPending";
	private static final String STARTUP_STATE = "StartupState";
	private static final String SMS_MODE = "SmsMode";
	private static final String SEND_COMMAND = "SendCommand";
	private static final String CMD = "Cmd";
	private static final String KEY_2018 = "Key2018";
	private static final String FK_URL = "FkUrl";
	private static final String HAS_FK_URL = "HasFkUrl";
	private static final String NEW_201710 = "New201710";
	private static final String NEW_201803 = "New201803";
	private static final String PHONE_BOUND = "PhoneBound";

	private final SharedPreferences prefs;

	private SessionStore(Context context) {
		// The application context keeps this object from holding on to an activity.
		prefs = context.getApplicationContext().getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
	}

	public static SessionStore getInstance(Context context) {
		// Not cached here; Android returns the same SharedPreferences instance for the same name
		// within a process, so every new store sees one shared state.
		return new SessionStore(context);
	}

	private void putInt(String key, int value) {
		// apply changes the in-memory values before it returns, so a getter called right after
		// sees the new value.
		prefs.edit().putInt(key, value).apply();
	}

	private void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/**
	 * Public, unlike the other put methods, so a caller can write a boolean under any key.
	 */
	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	// the chosen device

	public void setDeviceId(int id) {
		putInt(DEVICE_ID, id);
	}

	public void setSelectedDeviceId(int id) {
		setDeviceId(id);
	}

	public int getDeviceId() {
		// 0 until a device has been chosen.
		return prefs.getInt(DEVICE_ID, 0);
	}

	public int getSelectedDeviceId() {
		return getDeviceId();
	}

	public void setDeviceName(String name) {
		putString(DEVICE_NAME, name);
	}

	public void setSelectedDeviceName(String name) {
		setDeviceName(name);
	}

	public String getDeviceName() {
		return prefs.getString(DEVICE_NAME, "");
	}

	public void setDeviceModel(int model) {
		putInt(DEVICE_MODEL, model);
	}

	public int getDeviceModel() {
		return prefs.getInt(DEVICE_MODEL, 0);
	}

	public int getSelectedDeviceModel() {
		return getDeviceModel();
	}

	public int getModel() {
		return getDeviceModel();
	}

	/**
	 * Returns the stored device model; there is no separate role key.
	 */
	public int getRoleCode() {
		return getDeviceModel();
	}

	public void setDeviceSn(String sn) {
		putString(DEVICE_SN, sn);
	}

	public void setSendCommand(String sendCommand) {
		putString(SEND_COMMAND, sendCommand);
	}

	public void setVoice(int voice) {
		putInt(VOICE, voice);
	}

	public void setDeviceVoice(int voice) {
		setVoice(voice);
	}

	/** The authorised-device flag: "1" once a device is chosen. */
	public void setDeviceFlag(String flag) {
		putString(DEVICE_FLAG, flag);
	}

	public void setDeviceStatus(String flag) {
		setDeviceFlag(flag);
	}

	public String getAuthorized() {
		// "0" until setDeviceFlag stores a value; getAccountFlag and getIsMe read this same flag.
		return prefs.getString(DEVICE_FLAG, "0");
	}

	public String getAccountFlag() {
		return getAuthorized();
	}

	public String getIsMe() {
		return getAuthorized();
	}

	// the login

	public void setLoginType(int type) {
		putInt(LOGIN_TYPE, type);
	}

	public int getLoginType() {
		// 0 until set; Main leaves out the device list tab when this is 1.
		return prefs.getInt(LOGIN_TYPE, 0);
	}

	public int getLoginMode() {
		return getLoginType();
	}

	public int getUserType() {
		return getLoginType();
	}

	public void setLoggedIn(boolean loggedIn) {
		putBoolean(LOGGED_IN, loggedIn);
	}

	public void setLoginState(int state) {
		// Any nonzero state counts as logged in, so 2 and -1 both store true.
		setLoggedIn(state != 0);
	}

	public boolean isLoggedIn() {
		return prefs.getBoolean(LOGGED_IN, false);
	}

	public void setAutoLogin(boolean autoLogin) {
		putBoolean(AUTO_LOGIN, autoLogin);
	}

	/** 1 when the app logs in by itself on start, else 0. */
	public int getAutoLogin() {
		// Stored as a boolean and returned as 1 or 0.
		return prefs.getBoolean(AUTO_LOGIN, false) ? 1 : 0;
	}

	public void setLoginName(String name) {
		putString(LOGIN_NAME, name);
	}

	public String getLoginName() {
		return prefs.getString(LOGIN_NAME, "");
	}

	public void setLoginPassword(String password) {
		putString(PASSWORD, password);
	}

	public void setPassword(String password) {
		setLoginPassword(password);
	}

	public String getLoginPassword() {
		return prefs.getString(PASSWORD, "");
	}

	public String getPassword() {
		return getLoginPassword();
	}

	public void setRememberPassword(boolean remember) {
		putBoolean(REMEMBER_PASSWORD, remember);
	}

	public boolean isRememberPassword() {
		return prefs.getBoolean(REMEMBER_PASSWORD, false);
	}

	public void setAgreementPending(boolean pending) {
		putBoolean(AGREEMENT_PENDING, pending);
	}

	public boolean isAgreementPending() {
		// Defaults to true, so on a fresh install the agreement counts as pending until it is set
		// to false.
		return prefs.getBoolean(AGREEMENT_PENDING, true);
	}

	public void setStartupState(int state) {
		putInt(STARTUP_STATE, state);
	}

	public void setUserName(String name) {
		putString(USER_NAME, name);
	}

	/**
	 * Reads the value setUserName stores.
	 */
	public String getDisplayName() {
		return prefs.getString(USER_NAME, "");
	}

	public void setUserId(int id) {
		putInt(USER_ID, id);
	}

	public int getUserId() {
		return prefs.getInt(USER_ID, 0);
	}

	public void setSelectedUserId(int id) {
		putInt(SELECTED_USER_ID, id);
	}

	public void setTimeZone(String timeZone) {
		putString(TIME_ZONE, timeZone);
	}

	public String getTimeZone() {
		return prefs.getString(TIME_ZONE, "");
	}

	public String getTimeZones() {
		return getTimeZone();
	}

	public void setPhoneNumber(String phone) {
		putString(PHONE, phone);
	}

	public void setBindPhone(String phone) {
		setPhoneNumber(phone);
	}

	/**
	 * Returns the number stored by setPhoneNumber or setBindPhone, since both write the same key.
	 */
	public String getPhoneNumber() {
		return prefs.getString(PHONE, "");
	}

	public void setPhoneBound(boolean bound) {
		putBoolean(PHONE_BOUND, bound);
	}

	public void setCmd(String cmd) {
		putString(CMD, cmd);
	}

	public void setKey2018(String key) {
		putString(KEY_2018, key);
	}

	public void setFkUrl(String url) {
		putString(FK_URL, url);
	}

	public void setHasFkUrl(boolean has) {
		putBoolean(HAS_FK_URL, has);
	}

	public void setNew201710(int value) {
		putInt(NEW_201710, value);
	}

	public void setNew201803(int value) {
		putInt(NEW_201803, value);
	}

	public void setSmsMode(int mode) {
		putInt(SMS_MODE, mode);
	}

	// the server

	public void setServerHost(String host) {
		putString(SERVER_HOST, host);
	}

	public String getServerHost() {
		return prefs.getString(SERVER_HOST, "");
	}

	public void setServerUrl(String url) {
		putString(SERVER_URL, url);
	}

	public String getServerUrl() {
		// Empty until set; ApiRequest adds "/" and the method name to this value.
		return prefs.getString(SERVER_URL, "");
	}

	// what the screens last showed

	public void setLastTime(String time) {
		putString(LAST_TIME, time);
	}

	public void setLastMessageTime(String time) {
		setLastTime(time);
	}

	public String getLastTime() {
		return prefs.getString(LAST_TIME, "");
	}

	public String getLastMessageTime() {
		return getLastTime();
	}

	public void setAnnouncementTime(String time) {
		putString(ANNOUNCEMENT_TIME, time);
	}

	public void setLastReadAnnouncement(String time) {
		setAnnouncementTime(time);
	}

	public String getAnnouncementTime() {
		return prefs.getString(ANNOUNCEMENT_TIME, "");
	}

	public String getLastReadAnnouncement() {
		return getAnnouncementTime();
	}

	/** The action Main carries out on the next com.fw.gps.device broadcast. */
	public void setPendingAction(String action) {
		// The value stays until it is overwritten, so every later broadcast repeats the same
		// action.
		putString(PENDING_ACTION, action);
	}

	public void setRefreshTarget(String action) {
		setPendingAction(action);
	}

	public void setTargetAction(String action) {
		setPendingAction(action);
	}

	public void setBroadcastAction(String action) {
		setPendingAction(action);
	}

	public String getPendingAction() {
		// The empty default matches neither action Main checks, so a broadcast with nothing stored
		// changes no tab.
		return prefs.getString(PENDING_ACTION, "");
	}

	// values nothing in the app sets: their defaults

	public int getMapType() {
		// Always 0, whatever has been stored.
		return 0;
	}

	public int getSettingFlag() {
		return 0;
	}

	public int getFilterWarn() {
		return 0;
	}

	public String getAppId() {
		// Always empty; nothing is read from the preferences.
		return "";
	}

	public int getChannelType() {
		return 0;
	}

	public int getCabCall() {
		return 0;
	}
}
