/*
 * Runs the login screen of a tracking app. It collects server, name and password, checks the user
 * agreement, and sends a LoginByAndroid request whose reply comes back to onResponse. A device
 * account in that reply is handled at once. A user account triggers a second GetDeviceList
 * request, whose reply also lands in onResponse and is told apart by the request type, 0 or 1.
 * Results go into the shared SessionStore singleton before the next screen starts: Main,
 * SMSActivity, BindPhonesafe or BindPhoneAct. When the typed host differs from the stored one, a
 * worker thread first probes the fixed service URL, using three main-thread Handlers for progress
 * and error feedback.
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.yunyeliankong.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import common.ApiRequest;
import common.SessionStore;

/**
 * Acts as the listener for every ApiRequest it creates, so one onResponse handles both the login
 * reply (type 0) and the device list reply (type 1). The login button also routes to this class's
 * onClick.
 */
public class Login extends TabActivity implements View.OnClickListener,
		ApiRequest.ResponseListener {

	/**
	 * 功 能: 显示服务器地址
	 */
	private EditText serverInput;

	/**
	 * 功 能: 显示用户名
	 */
	private EditText userInput;

	/**
	 * 功 能: 显示密码
	 */
	private EditText passwordInput;

	/**
	 * Its state is copied into SessionStore as the remember-password setting on each agreed login
	 * attempt. When that setting is on, onCreate restores the saved name and password into the
	 * fields.
	 */
	private CheckBox rememberPassCheck;

	/**
	 * 功 能: 同意条款
	 */
	private CheckBox agreeCheck;

	/**
	 * 功 能: 显示密码
	 */
	private CheckBox showPasswordCheck;

	/**
	 * 功 能: 语言
	 */
	private Spinner languageSpinner;

	/**
	 * 功 能: 登录
	 */
	private Button loginButton;

	/**
	 * 功 能: 进度
	 */
	private ProgressDialog progressDialog;

	/**
	 * Opens the Forgot screen when tapped; the listener is set in onCreate.
	 */
	TextView forgotPasswordView;

	/**
	 * Copied from a login reply only when the reply has a loginType key, otherwise it keeps the
	 * value from an earlier reply. 0 and 2 select the user-account branch; any other value selects
	 * the device-account branch.
	 */
	int loginType;
	/**
	 * Also kept from an earlier reply when the key is absent. The string "0" sends the user to the
	 * binding dialog instead of the next screen.
	 */
	String isBind;
	/**
	 * Overwritten from the agreement checkbox in onClick, so the dialogs that set it only matter
	 * through the checkbox they tick or through finishing the activity.
	 */
	Boolean agreed = false;

	/**
	 * Filled by loadVersionName at the end of onCreate and read by the update check in onResponse,
	 * which splits it on dots.
	 */
	String versionName;

	/**
	 * Started on a new Thread from onClick so that the network probe in requestServerLogin stays
	 * off the main thread.
	 */
	private Runnable loginRunnable = new Runnable() {
		public void run() {
			requestServerLogin();
		}

	};

	/**
	 * Confirming starts BindPhoneAct with the given ID and TypeID extras and finishes this screen.
	 * Cancelling only closes the dialog and leaves the user on the login form.
	 */
	private void showBindDialog(final int deviceId, final int typeId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
		builder.setMessage(R.string.bind_account_dtxt);
		builder.setTitle(R.string.bind_account_title);
		builder.setPositiveButton(R.string.action_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Login.this,
								BindPhoneAct.class);
						intent.putExtra("ID", deviceId);
						intent.putExtra("TypeID", typeId);
						startActivity(intent);
						finish();
					}
				});

		builder.setNegativeButton(R.string.action_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();

	}

	@Override
	public void onResponse(String url, int type, String body) {
		// The body must parse and must contain an int state. Any JSONException from here on,
		// including a missing required key deeper in, is caught at the end, so the reply is
		// dropped with only a stack trace and no screen change.
		try {

			JSONObject obj = new JSONObject(body);
			int state = obj.getInt("state");

			if (obj.has("loginType")) {
				loginType = obj.getInt("loginType");
			}
			if (obj.has("isBind")) {
				isBind = obj.getString("isBind");
			}

			// Type 0 is the LoginByAndroid reply: state 0 is success, state 1 means the account
			// needs phone verification, and any other state shows a failure toast.
			if (type == 0) {

				if (state == 0) {

					// Stores the name and password exactly as they stand in the input fields;
					// these stored values are what the automatic login in onCreate resends.
					SessionStore.getInstance(this).setLoginType(loginType);
					SessionStore.getInstance(this).setLoginName(userInput.getText().toString());
					SessionStore.getInstance(this)
							.setLoginPassword(passwordInput.getText().toString());
					SessionStore.getInstance(this).setLoggedIn(true);

					// Any loginType other than 0 or 2 is handled as a device login: the reply
					// carries a deviceInfo object, user IDs are reset to 0 below, and no device
					// list is fetched.
					if (loginType != 0 && loginType != 2) {

						JSONObject data = new JSONObject(
								obj.getString("deviceInfo"));

						int id = data.getInt("deviceID");

						SessionStore.getInstance(Login.this).setSelectedDeviceId(id);

						SessionStore
								.getInstance(this)
								.setUserName(userInput.getText()
										.toString());

						if (data.has("new201710"))
							SessionStore.getInstance(this).setNew201710(data.getInt("new201710"));
						else
							SessionStore.getInstance(this).setNew201710(0);

						if (data.has("cmd"))
							SessionStore.getInstance(this).setCmd(data.getString("cmd"));
						else
							SessionStore.getInstance(this).setCmd("0");

						if (data.has("key2018"))
							SessionStore.getInstance(this)
									.setKey2018(data.getString("key2018"));
						else
							SessionStore.getInstance(this).setKey2018("");

						if (data.has("fkurl")) {
							SessionStore.getInstance(this)
									.setFkUrl(data.getString("fkurl"));
							SessionStore.getInstance(this).setHasFkUrl(true);
						} else
							SessionStore.getInstance(this).setHasFkUrl(false);

						if (data.has("deviceName"))
							SessionStore.getInstance(this).setSelectedDeviceName(
									data.getString("deviceName"));
						if (data.has("model"))
							SessionStore.getInstance(this).setDeviceModel(data.getInt("model"));
						if (data.has("new201710"))
							SessionStore.getInstance(this).setNew201710(data.getInt("new201710"));
						else
							SessionStore.getInstance(this).setNew201710(0);
						if (data.has("key2018"))
							SessionStore.getInstance(this)
									.setKey2018(data.getString("key2018"));
						else
							SessionStore.getInstance(this).setKey2018("");

						if (data.has("fkurl")) {
							SessionStore.getInstance(this)
									.setFkUrl(data.getString("fkurl"));
							SessionStore.getInstance(this).setHasFkUrl(true);
						} else
							SessionStore.getInstance(this).setHasFkUrl(false);

						if (data.has("voice"))
							SessionStore.getInstance(this).setVoice(data.getInt("voice"));

						if (data.has("sn"))
							SessionStore.getInstance(this).setDeviceSn(data.getString("sn"));

						if (data.has("sendCommand"))
							SessionStore.getInstance(this).setSendCommand(
									data.getString("sendCommand"));

						// Zero user IDs mark a session with no user account behind it. The user
						// branch below compares the stored user ID to decide whether to clear the
						// selected device.
						SessionStore.getInstance(this).setUserId(0);
						SessionStore.getInstance(this).setSelectedUserId(0);

						if (data.has("timeZone"))
							SessionStore.getInstance(this).setTimeZone(data.getString("timeZone"));

						// The update prompt is considered only when the reply has a version and a
						// non-empty appUrl; otherwise control goes straight to the bind and phone
						// checks.
						if (data.has("version")
								&& data.has("appUrl")
								&& data.getString("appUrl").length() > 0) {

							// Compares major, minor and patch numerically in that order. For
							// example, current "1.2.9" against "1.10.0" counts as older because 2
							// < 10, while "2.0.0" against "1.9.9" stops at the major part and is
							// not older. Both strings need at least three numeric parts for this
							// test to be evaluated.
							String currentVersion[] = versionName.split("\\.");
							String latestVersion[] = data.getString("version").split("\\.");
							if (Integer.parseInt(currentVersion[0]) < Integer
									.parseInt(latestVersion[0])
									|| (Integer.parseInt(currentVersion[0]) == Integer
											.parseInt(latestVersion[0]) && Integer
											.parseInt(currentVersion[1]) < Integer
											.parseInt(latestVersion[1]))
									|| (Integer.parseInt(currentVersion[0]) == Integer
											.parseInt(latestVersion[0])
											&& Integer.parseInt(currentVersion[1]) == Integer
													.parseInt(latestVersion[1]) && Integer
											.parseInt(currentVersion[2]) < Integer
											.parseInt(latestVersion[2]))) {

								final Uri appurl = Uri.parse(data
										.getString("appUrl"));
								// Read with getInt, so this path requires phoneCount in the reply;
								// without it control ends in the JSONException handler before any
								// dialog shows.
								final int phoneCount = data.getInt("phoneCount");
								final int deviceID = data.getInt("deviceID");

								SessionStore.getInstance(Login.this).setPhoneBound(true);
								AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
								builder.setMessage(R.string.new_ver_found_info);
								// The positive button means "later" and continues with the same
								// bind and phone-count logic as when no update is needed. The
								// negative button opens appUrl in a viewer and leaves this screen
								// open.
								builder.setPositiveButton(
										R.string.new_ver_found_action_later,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if ("0".equals(isBind)) {

													SessionStore.getInstance(Login.this)
															.putBoolean("LoginAuto",
																	false);

													showBindDialog(deviceID, 1);

												} else {
													// With automatic login on (getAutoLogin() == 1) both
													// phone prompts are skipped and the user goes to
													// Main. Otherwise a count of 0 or less opens
													// SMSActivity without finishing this screen, 1 to 9
													// asks whether to register a phone, and 10 or more
													// goes to Main. For example, phoneCount 3 with
													// auto-login off shows the register prompt.
													if (phoneCount <= 0
															&& SessionStore
																	.getInstance(Login.this).getAutoLogin() == 0) {
														SessionStore.getInstance(
																Login.this)
																.setPhoneBound(false);

														Intent intent = new Intent();
														intent.setClass(
																Login.this,
																SMSActivity.class);
														startActivity(intent);
													} else if (phoneCount < 10
															&& SessionStore
																	.getInstance(Login.this).getAutoLogin() == 0) {
														SessionStore.getInstance(
																Login.this)
																.setPhoneBound(true);
														AlertDialog.Builder builder = new AlertDialog.Builder(
																Login.this);

														builder.setMessage(R.string.noregister_tip_dec);

														// btn2 continues to Main and closes the login
														// screen; btn1 opens SMSActivity and keeps this
														// screen underneath.
														builder.setPositiveButton(
																R.string.noregister_tip_btn2,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		Intent intent = new Intent();
																		intent.setClass(
																				Login.this,
																				Main.class);
																		startActivity(intent);
																		finish();
																	}
																});

														builder.setNegativeButton(
																R.string.noregister_tip_btn1,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		Intent intent = new Intent();
																		intent.setClass(
																				Login.this,
																				SMSActivity.class);
																		startActivity(intent);
																	}
																});
														AlertDialog noRegisterDialog = builder
																.create();
														noRegisterDialog.show();

													} else {
														SessionStore.getInstance(
																Login.this)
																.setPhoneBound(true);
														Intent intent = new Intent();
														intent.setClass(
																Login.this,
																Main.class);
														startActivity(intent);
														finish();
													}

												}
											}
										});
								builder.setNegativeButton(
										R.string.new_ver_found_action_update,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent(
														Intent.ACTION_VIEW,
														appurl);
												startActivity(intent);
											}
										});
								builder.create().show();

							} else {

								// Same decision as the "later" button above, reached when the
								// running version is not older.
								if ("0".equals(isBind)) {

									SessionStore.getInstance(Login.this).putBoolean("LoginAuto",
											false);

									showBindDialog(data.getInt("deviceID"), 1);

								} else {

									// Without a phoneCount key no phone check is made and the user
									// goes straight to Main.
									if (data.has("phoneCount")) {
										int phoneCount = data.getInt("phoneCount");
										if (phoneCount <= 0
												&& SessionStore
														.getInstance(Login.this).getAutoLogin() == 0) {
											SessionStore.getInstance(Login.this).setPhoneBound(
													false);
											Intent intent = new Intent();
											intent.setClass(Login.this,
													SMSActivity.class);
											startActivity(intent);
										} else if (phoneCount < 10
												&& SessionStore
														.getInstance(Login.this).getAutoLogin() == 0) {
											SessionStore.getInstance(Login.this).setPhoneBound(
													true);
											AlertDialog.Builder builder = new AlertDialog.Builder(
													Login.this);

											builder.setMessage(R.string.noregister_tip_dec);

											builder.setPositiveButton(
													R.string.noregister_tip_btn2,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent intent = new Intent();
															intent.setClass(
																	Login.this,
																	Main.class);
															startActivity(intent);
															finish();
														}
													});

											builder.setNegativeButton(
													R.string.noregister_tip_btn1,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent intent = new Intent();
															intent.setClass(
																	Login.this,
																	SMSActivity.class);
															startActivity(intent);
														}
													});
											AlertDialog dialog = builder
													.create();
											dialog.show();
										} else {

											SessionStore.getInstance(Login.this).setPhoneBound(
													true);
											Intent intent = new Intent();
											intent.setClass(Login.this,
													Main.class);
											startActivity(intent);
											finish();
										}
									} else {
										Intent intent = new Intent();
										intent.setClass(Login.this, Main.class);
										startActivity(intent);
										finish();
									}
								}
							}
						} else {

							// Same bind and phone-count decision, used when the reply carries no
							// update information.
							if ("0".equals(isBind)) {

								SessionStore.getInstance(Login.this).putBoolean("LoginAuto", false);

								showBindDialog(data.getInt("deviceID"), 1);

							} else {

								if (data.has("phoneCount")) {
									int phoneCount = data.getInt("phoneCount");
									if (phoneCount <= 0
											&& SessionStore.getInstance(Login.this).getAutoLogin() == 0) {
										SessionStore.getInstance(Login.this).setPhoneBound(false);
										Intent intent = new Intent();
										intent.setClass(Login.this,
												SMSActivity.class);
										startActivity(intent);
									} else if (phoneCount < 10
											&& SessionStore.getInstance(Login.this).getAutoLogin() == 0) {
										SessionStore.getInstance(Login.this).setPhoneBound(true);
										AlertDialog.Builder builder = new AlertDialog.Builder(
												Login.this);

										builder.setMessage(R.string.noregister_tip_dec);

										builder.setPositiveButton(
												R.string.noregister_tip_btn2,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														Intent intent = new Intent();
														intent.setClass(
																Login.this,
																Main.class);
														startActivity(intent);
														finish();
													}
												});

										builder.setNegativeButton(
												R.string.noregister_tip_btn1,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														Intent intent = new Intent();
														intent.setClass(
																Login.this,
																SMSActivity.class);
														startActivity(intent);
													}
												});
										AlertDialog dialog = builder.create();
										dialog.show();
									} else {

										SessionStore.getInstance(Login.this).setPhoneBound(true);
										Intent intent = new Intent();
										intent.setClass(Login.this, Main.class);
										startActivity(intent);
										finish();
									}
								} else {
									Intent intent = new Intent();
									intent.setClass(Login.this, Main.class);
									startActivity(intent);
									finish();
								}
							}

						}

					} else {
						// In the user-account branch (loginType 0 or 2) the reply carries
						// userInfo, and the device to show is chosen later from the GetDeviceList
						// reply.
						JSONObject data = new JSONObject(
								obj.getString("userInfo"));
						int id = data.getInt("userID");

						// When a different user logs in, the selected device is cleared so the
						// device-list handler does not restore a device of the earlier account.
						// The same user keeps their selection.
						if (SessionStore.getInstance(this).getUserId() != id) {
							SessionStore.getInstance(Login.this).setSelectedDeviceId(0);
							SessionStore.getInstance(Login.this).setSelectedDeviceName(null);
						}

						SessionStore.getInstance(Login.this).setUserId(id);
						SessionStore.getInstance(Login.this).setSelectedUserId(id);

						if (data.has("new201710"))
							SessionStore.getInstance(this).setNew201710(data.getInt("new201710"));
						else
							SessionStore.getInstance(this).setNew201710(0);

						if (data.has("userName"))
							SessionStore
									.getInstance(this)
									.setUserName(data.getString("userName"));

						if (data.has("cmd"))
							SessionStore.getInstance(this).setCmd(data.getString("cmd"));
						else
							SessionStore.getInstance(this).setCmd("0");

						if (data.has("new201803"))
							SessionStore.getInstance(this)
									.setNew201803(data.getInt("new201803"));
						else
							SessionStore.getInstance(this).setNew201803(0);
						if (data.has("key2018"))
							SessionStore.getInstance(this)
									.setKey2018(data.getString("key2018"));
						else
							SessionStore.getInstance(this).setKey2018("");

						// Read with getString without a has check, so userInfo must contain
						// timeZone for this branch to continue.
						SessionStore.getInstance(this).setTimeZone(data.getString("timeZone"));

						if (data.has("fkurl")) {
							SessionStore.getInstance(this)
									.setFkUrl(data.getString("fkurl"));
							SessionStore.getInstance(this).setHasFkUrl(true);
						} else
							SessionStore.getInstance(this).setHasFkUrl(false);

						// Unlike the device branch, "later" here sends the same GetDeviceList
						// request as the no-update paths, and its reply returns to onResponse as
						// type 1.
						if (data.has("version")
								&& data.has("appUrl")
								&& data.getString("appUrl").length() > 0) {

							String currentVersion[] = versionName.split("\\.");
							String latestVersion[] = data.getString("version").split("\\.");
							if (Integer.parseInt(currentVersion[0]) < Integer
									.parseInt(latestVersion[0])
									|| (Integer.parseInt(currentVersion[0]) == Integer
											.parseInt(latestVersion[0]) && Integer
											.parseInt(currentVersion[1]) < Integer
											.parseInt(latestVersion[1]))
									|| (Integer.parseInt(currentVersion[0]) == Integer
											.parseInt(latestVersion[0])
											&& Integer.parseInt(currentVersion[1]) == Integer
													.parseInt(latestVersion[1]) && Integer
											.parseInt(currentVersion[2]) < Integer
											.parseInt(latestVersion[2]))) {

								final Uri appurl = Uri.parse(data
										.getString("appUrl"));

								AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
								builder.setMessage(R.string.new_ver_found_info);
								builder.setPositiveButton(
										R.string.new_ver_found_action_later,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// Type 1 marks this as a device list request, so its
												// reply takes the second top-level branch of
												// onResponse.
												ApiRequest req = new ApiRequest(
														Login.this,
														1,
														(String) getResources()
																.getText(R.string.loading_str),
														"GetDeviceList");

												final HashMap<String, Object> params = new HashMap<String, Object>();
												params.put("ID",
														SessionStore
																.getInstance(Login.this)
																.getUserId());
												params.put("PageNo", 1);
												// PageNo 1 with PageCount 10000 and IsAll true asks
												// for the whole list in one page. Language is the
												// current locale's language code, such as "en" or
												// "zh".
												params.put("PageCount", 10000);
												params.put("TypeID", 0);
												params.put("IsAll", true);
												params.put("Language",
														getResources()
																.getConfiguration().locale
																.getLanguage());

												req.setResponseListener(Login.this);
												req.request(params);

												dialog.dismiss();
											}
										});
								builder.setNegativeButton(
										R.string.new_ver_found_action_update,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent(
														Intent.ACTION_VIEW,
														appurl);
												startActivity(intent);
											}
										});
								builder.create().show();

							} else {

								final ApiRequest req = new ApiRequest(this,
										1,
										(String) getResources().getText(
												R.string.loading_str),
										"GetDeviceList");

								final HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("ID", SessionStore.getInstance(this).getUserId());
								params.put("PageNo", 1);
								params.put("PageCount", 10000);
								params.put("TypeID", 0);
								params.put("IsAll", true);
								params.put("Language", getResources()
										.getConfiguration().locale.getLanguage());

								req.setResponseListener(Login.this);
								req.request(params);

							}

						} else {

							ApiRequest req = new ApiRequest(this,
									1,
									(String) getResources().getText(
											R.string.loading_str),
									"GetDeviceList");

							final HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("ID", SessionStore.getInstance(this).getUserId());
							params.put("PageNo", 1);
							params.put("PageCount", 10000);
							params.put("TypeID", 0);
							params.put("IsAll", true);
							params.put("Language", getResources().getConfiguration().locale.getLanguage());

							req.setResponseListener(this);
							req.request(params);

						}

					}

				} else if (state == 1) {

					// State 1 opens BindPhonesafe with id, loginType and phone from the reply. All
					// three are read with getString, so a missing one ends in the JSONException
					// handler. This screen is not finished, so going back returns here.
					Intent intent = new Intent();
					intent.putExtra("id", obj.getString("id"));
					intent.putExtra("loginType", obj.getString("loginType"));
					intent.putExtra("phonecall", obj.getString("phone"));
					if (obj.has("key2018"))
						SessionStore.getInstance(this).setKey2018(obj.getString("key2018"));
					else
						SessionStore.getInstance(this).setKey2018("");

					intent.setClass(this, BindPhonesafe.class);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.login_fail,
							3000).show();
				}

			} else {

				// Type 1 is the GetDeviceList reply. State 0 installs the list in the Application
				// object and picks the device to remember.
				if (state == 0) {
					Application app = (Application) getApplication();

					// Both the parsed arr array and the raw body are handed to the Application;
					// the loops below read the list back through the static getDeviceList.
					app.setDeviceList(obj.getJSONArray("arr"), body);

					// The old selection is saved and then reset to 0, so the check after the loop
					// can tell whether that device is still listed. Example: a stored ID 57 found
					// in arr keeps device 57; if 57 is gone, the first entry is selected; an empty
					// arr leaves the ID at 0.
					int selectedDeviceId = SessionStore.getInstance(Login.this).getSelectedDeviceId();

					SessionStore.getInstance(Login.this).setSelectedDeviceId(0);

					for (int i = 0; i < Application.getDeviceList().length(); i++) {
						JSONObject device = Application.getDeviceList()
								.getJSONObject(i);
						if (selectedDeviceId == device.getInt("id")) {

							SessionStore.getInstance(Login.this).setSelectedDeviceId(device.getInt("id"));
							SessionStore.getInstance(Login.this).setSelectedDeviceName(device.getString("name"));
							SessionStore.getInstance(Login.this).setSendCommand(device.getString("sendCommand"));
							SessionStore.getInstance(Login.this).setDeviceModel(device.getInt("model"));
							SessionStore.getInstance(Login.this).setDeviceSn(device.getString("sn"));
							String[] arr = {};
							// A status containing a dash is split on it and only the leading
							// number is parsed; a plain status is read directly as an int.
							if (device.getString("status").indexOf("-") >= 0) {
								arr = (device.getString("status")).split("-");
								deviceStatus = Integer.parseInt(arr[0]);
							} else {
								deviceStatus = device.getInt("status");
							}

							if (deviceStatus == 1 || deviceStatus == 2 || deviceStatus == 3) {
								SessionStore.getInstance(Login.this).setDeviceStatus("1");
							} else {
								SessionStore.getInstance(Login.this).setDeviceStatus("1");
							}
							// The first matching id ends the search.
							break;
						}
					}

					// Falls back to the first device only when the previously selected one was not
					// found.
					if (SessionStore.getInstance(Login.this).getSelectedDeviceId() == 0) {
						if (Application.getDeviceList().length() > 0) {

							JSONObject device = Application.getDeviceList()
									.getJSONObject(0);
							SessionStore.getInstance(Login.this).setSelectedDeviceId(device.getInt("id"));
							SessionStore.getInstance(Login.this).setSelectedDeviceName(device.getString("name"));
							SessionStore.getInstance(Login.this).setSendCommand(device.getString("sendCommand"));
							SessionStore.getInstance(Login.this).setDeviceModel(device.getInt("model"));
							SessionStore.getInstance(Login.this).setDeviceSn(device.getString("sn"));
							String[] arr = {};
							if (device.getString("status").indexOf("-") >= 0) {
								arr = (device.getString("status")).split("-");
								deviceStatus = Integer.parseInt(arr[0]);
							} else {
								deviceStatus = device.getInt("status");
							}

							if (deviceStatus == 1 || deviceStatus == 2 || deviceStatus == 3) {
								SessionStore.getInstance(Login.this).setDeviceStatus("1");
							} else {
								SessionStore.getInstance(Login.this).setDeviceStatus("1");
							}

						}
					}
					// Main is opened even when the list is empty and no device is selected.
					Intent intent = new Intent();
					intent.setClass(Login.this, Main.class);
					startActivity(intent);
					finish();

				} else if (state == 2002) {
					Toast.makeText(this, R.string.login_failtime,
							3000).show();
				} else {
					Toast.makeText(this, R.string.login_ispwd,
							3000).show();
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads this package's versionName from the PackageManager. On any failure versionName stays
	 * null.
	 */
	public void loadVersionName() {

		try {

			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = info.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 功 能: 确认退出
	 **/

	protected void showExitDialog() {
		// Confirming clears the logged-in flag first and then calls Application.exit; cancelling
		// only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
		builder.setMessage(R.string.alert_for_signout);
		builder.setTitle(R.string.alert);
		builder.setPositiveButton(R.string.action_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SessionStore.getInstance(Login.this).setLoggedIn(false);
						Application.getInstance().exit();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 功 能: 登陆服务器
	 */
	public void requestServerLogin() {

		// Runs on the worker thread started from onClick, so the progress dialog is requested
		// through progressHandler instead of being created here.
		progressHandler.sendEmptyMessage(0);

		try {

			// Connecting to the fixed service URL serves as a reachability probe: the stream is
			// opened and closed without being read. Any IOException takes the catch path, and no
			// login request is sent.
			URL url = new URL("http://app.tracker.example/service.asmx");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			BufferedReader input = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String serverPath = "http://app.tracker.example/service.asmx";
			Log.i("ServerPath", serverPath);
			input.close();
			conn.disconnect();

			Calendar calendar = Calendar.getInstance();
			// ZONE_OFFSET plus DST_OFFSET gives the current offset in milliseconds, divided by
			// 60000 into minutes. For UTC+8 this is 28800000 / 60000 = 480, hour = 8, and GMT
			// becomes "8:00". For UTC+5:30 it is 330, hour = 5, and 330 - 300 = 30 gives "5:30".
			int localGMT = (calendar.get(Calendar.ZONE_OFFSET) + calendar
					.get(Calendar.DST_OFFSET)) / 60000; // 所在时区的GMT
			int hour = localGMT / 60;

			// Stored once the probe succeeds, so a later onClick whose typed host matches
			// getServerHost skips this thread and logs in directly.
			SessionStore.getInstance(this).setServerHost("app.tracker.example");

			SessionStore.getInstance(this).setServerUrl(serverPath);
			// The probe's dialog is dismissed before the login request starts, since ApiRequest is
			// given its own loading text.
			dismissHandler.sendEmptyMessage(0);

			String name = userInput.getText().toString().trim();
			String pass = passwordInput.getText().toString().trim();

			// Type 0 routes the reply to the login branch of onResponse.
			ApiRequest req = new ApiRequest(this, 0,
					(String) getResources().getText(R.string.loading_login),
					"LoginByAndroid");

			final HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Name", name);
			params.put("Pass", pass);
			params.put("AppID", SessionStore.getInstance(this).getAppId());
			params.put("ChannelType", SessionStore.getInstance(this).getChannelType());
			params.put("GMT", hour + ":"
					+ String.format("%02d", localGMT - hour * 60));
			params.put("LoginAPP", SessionStore.LOGIN_APP);

			req.setResponseListener(Login.this);
			req.request(params);

		} catch (IOException e) {
			// Both UI actions go through main-thread Handlers because this method runs on the
			// worker thread.
			dismissHandler.sendEmptyMessage(0);
			toastHandler.sendEmptyMessage(0);
			e.printStackTrace();
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when the Google Maps package is not
	 * installed, which turns the result false.
	 */
	public boolean hasGoogleMaps() {
		PackageManager pm = getPackageManager();
		boolean hasGoogleMaps = true;
		try {
			pm.getApplicationInfo("com.google.android.apps.maps", 0);
		} catch (PackageManager.NameNotFoundException e) {
			hasGoogleMaps = false;
		}
		return hasGoogleMaps;
	}

	/**
	 * 功 能: 登录
	 * 
	 * @param v
	 */
	public void onClick(View v) {

		// With map type 1 the app needs Google Maps, so login is refused with a hint when it is
		// missing.
		if (SessionStore.getInstance(this).getMapType() == 1
				&& !hasGoogleMaps()) {
			Toast.makeText(this, R.string.installgoogle_hint, 3000).show();
			return;
		}

		// The checkbox is the source of truth: agreed is overwritten from it on every click.
		agreed = agreeCheck.isChecked();
		if (agreed) {
			SessionStore.getInstance(this).setRememberPassword(rememberPassCheck.isChecked());

			String server = serverInput.getText().toString().trim()
					.replace("http", "").replace(":", "").replace("/", "");
			String name = userInput.getText().toString().trim();
			String pass = passwordInput.getText().toString().trim();

			// Each empty field shows its own hint and stops, checked in the order server, name,
			// password.
			if (server == null || server.length() == 0) {
				Toast.makeText(Login.this, R.string.hint_login_error_server,
						3000).show();
				return;
			}

			if (name == null || name.length() == 0) {
				Toast.makeText(Login.this, R.string.hint_login_error_name,
						3000).show();
				return;
			}

			if (pass == null || pass.length() == 0) {
				Toast.makeText(Login.this, R.string.hint_login_error_pass,
						3000).show();
				return;
			}

			// A host equal to the one stored by an earlier successful probe logs in straight away
			// on the main thread. Any other host runs loginRunnable, which probes and stores the
			// fixed host whatever was typed.
			if (server.equals(SessionStore.getInstance(this).getServerHost())) {

				Calendar calendar = Calendar.getInstance();
				int localGMT = (calendar.get(Calendar.ZONE_OFFSET) + calendar
						.get(Calendar.DST_OFFSET)) / 60000; // 所在时区的GMT
				int hour = localGMT / 60;

				ApiRequest req = new ApiRequest(this, 0,
						(String) getResources().getText(R.string.loading_login),
						"LoginByAndroid");

				final HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("Name", name);
				params.put("Pass", pass);
				params.put("AppID", SessionStore.getInstance(this).getAppId());
				params.put("ChannelType", SessionStore.getInstance(this).getChannelType());
				params.put("GMT", hour + ":"
						+ String.format("%02d", localGMT - hour * 60));
				params.put("LoginAPP", SessionStore.LOGIN_APP);
				req.setResponseListener(Login.this);
				req.request(params);

			} else {
				new Thread(loginRunnable).start();
			}

		} else {

			// Without agreement, the declaration is shown as HTML with clickable links in a dialog
			// that Back cannot dismiss. Agreeing ticks the checkbox but does not log in, so login
			// must be pressed again; disagreeing closes this screen.
			TextView messageText = new TextView(this);
			messageText.setPadding(20, 20, 20, 20);
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
			messageText.setText(Html.fromHtml(getResources().getString(
					R.string.declare_content)));

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.declare_title);
			dialog.setView(messageText);
			dialog.setPositiveButton(R.string.declare_agree,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							agreed = true;
							agreeCheck.setChecked(true);
						}
					});
			dialog.setNegativeButton(R.string.declare_disagree,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							agreed = false;
							finish();
						}
					});
			AlertDialog userDialog = dialog.create();
			userDialog.setCancelable(false);
			userDialog.show();
		}

	}

	/**
	 * 功 能: 进入
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must come before setContentView, since the platform rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_login);

		// 注册
		Application.getInstance().addActivity(this);

		// 显示logo
		ImageView logo = ((ImageView) findViewById(R.id.login_logo));

		// 显示服务器地址
		serverInput = (EditText) findViewById(R.id.serverEditText);

		// 显示用户名
		userInput = (EditText) findViewById(R.id.userEditText);

		// 显示密码
		passwordInput = (EditText) findViewById(R.id.passwordEditText);

		languageSpinner = (Spinner) findViewById(R.id.languageSpinner);

		showPasswordCheck = (CheckBox) findViewById(R.id.showPassword);
		showPasswordCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean flag) {

						// Checked shows the password in plain text; unchecked masks it again.
						if (flag) {
							passwordInput
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {
							passwordInput
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						}

					}
				});

		// Create the Adapter
		String[] languages = { getResources().getString(R.string.english),
				getResources().getString(R.string.chinese) };
		ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this,
				R.layout.spinner, languages);
		// Data is populated into the adapter view
		languageSpinner.setAdapter(adapter);

		// A stored map type above 0 selects the entry at mapType - 1, so map type 2 selects the
		// second entry. Otherwise a Chinese locale selects index 1 and any other locale index 0.
		if (SessionStore.getInstance(this).getMapType() > 0
				&& languageSpinner.getCount() > 1)
			languageSpinner.setSelection(SessionStore.getInstance(this)
					.getMapType() - 1);
		else {
			if (getResources().getConfiguration().locale.getLanguage()
					.indexOf("zh") > -1) {
				languageSpinner.setSelection(1);
			} else {
				languageSpinner.setSelection(0);
			}
		}
		languageSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {

					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});

		// 同意协议
		agreeCheck = (CheckBox) findViewById(R.id.agreecheck);
		// agreed is still false when a new instance is created, so the box starts unticked.
		agreeCheck.setChecked(agreed);

		SessionStore.getInstance(this).setStartupState(
				0);
		TextView tip = (TextView) findViewById(R.id.tip);
		Locale language = Locale.getDefault();
		// The tip text and the demo entry appear only for a Chinese default locale; otherwise both
		// are hidden.
		if (language.toString().toLowerCase().contains("zh")) {
			tip.setMovementMethod(LinkMovementMethod.getInstance());
			tip.setText(Html.fromHtml(getResources().getString(
					R.string.login_tip)));
		} else {
			tip.setVisibility(View.GONE);
			findViewById(R.id.demo).setVisibility(View.GONE);
		}
		
		findViewById(R.id.demo)
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Fills a fixed name and password and triggers the login button's onClick,
				// agreement check included. loginButton is assigned further down in onCreate,
				// which has finished by the time this listener can run.
				userInput.setText("体验账号");
				passwordInput.setText("987654321");
				loginButton.performClick();
				
			}
		});

		if (Locale.getDefault().toString().toLowerCase().contains("zh")) {

			// Agreeing clears the pending flag in SessionStore, so the dialog does not return on
			// the next start. The agreement checkbox is left as it was, and onClick still reads
			// that box. Disagreeing closes the screen.
			if (SessionStore.getInstance(this).isAgreementPending()) {
				TextView messageText = new TextView(this);
				messageText.setPadding(20, 20, 20, 20);
				messageText.setMovementMethod(LinkMovementMethod.getInstance());
				messageText.setText(Html.fromHtml(getResources().getString(
						R.string.declare_content)));

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.declare_title);
				dialog.setView(messageText);
				dialog.setPositiveButton(R.string.declare_agree,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								agreed = true;
								SessionStore.getInstance(Login.this).setAgreementPending(false);
							}
						});
				dialog.setNegativeButton(R.string.declare_disagree,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								agreed = false;
								finish();
							}
						});
				AlertDialog userDialog = dialog.create();
				userDialog.setCancelable(false);
				userDialog.show();
			}
		}

		// 记住密码
		rememberPassCheck = (CheckBox) findViewById(R.id.rememberpasscheck);
		rememberPassCheck.setChecked(SessionStore.getInstance(this).isRememberPassword());

		forgotPasswordView = ((TextView) findViewById(R.id.forgotpass));
		forgotPasswordView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(Login.this, Forgot.class);
				startActivity(intent);
			}
		});

		// 登录
		loginButton = (Button) findViewById(R.id.loginbutton);
		loginButton.setOnClickListener(this);

		// The server field always starts with the same fixed host that requestServerLogin stores.
		serverInput.setText("app.tracker.example");

		if (SessionStore.getInstance(this).isRememberPassword()) {
			userInput.setText(SessionStore.getInstance(this).getLoginName());
			passwordInput.setText(SessionStore.getInstance(this).getLoginPassword());
		}

		// 判断是否自动登录
		if (SessionStore.getInstance(this).getAutoLogin() == 1) {

			// Automatic login resends the stored name and password directly, skipping the
			// agreement check, field validation and server probe of onClick. Its reply arrives in
			// onResponse like a manual login.
			Calendar calendar = Calendar.getInstance();
			int localGMT = (calendar.get(Calendar.ZONE_OFFSET) + calendar
					.get(Calendar.DST_OFFSET)) / 60000; // 所在时区的GMT
			int hour = localGMT / 60;

			ApiRequest req = new ApiRequest(this, 0,
					(String) getResources().getText(R.string.loading_login),
					"LoginByAndroid");

			final HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Name", SessionStore.getInstance(this).getLoginName());
			params.put("Pass", SessionStore.getInstance(this).getLoginPassword());
			params.put("AppID", SessionStore.getInstance(this).getAppId());
			params.put("ChannelType", SessionStore.getInstance(this).getChannelType());
			params.put("GMT", hour + ":"
					+ String.format("%02d", localGMT - hour * 60));
			params.put("LoginAPP", SessionStore.LOGIN_APP);
			req.setResponseListener(Login.this);
			req.request(params);

		}

		// Runs after any auto-login request has been issued; onResponse reads versionName only
		// when a reply with update information is handled.
		loadVersionName();
	}

	/**
	 * 功 能: 离开
	 */
	@Override
	protected void onDestroy() {
		// Removes this activity from the Application's list that onCreate added it to.
		super.onDestroy();
		// 注销
		Application.getInstance().removeActivity(this);
	}

	/**
	 * 功 能: 用于自动退出系统
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a Back press opens the exit dialog, so holding the key does not
		// stack dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showExitDialog();
		}

		// Every Back event, repeats included, is reported as handled, so the default behaviour
		// never closes the screen; other keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * 功 能: 进度
	 */
	private Handler progressHandler = new Handler() {
		// These Handlers are created while the activity is constructed on the main thread, so
		// their messages are handled there even when sent from the worker thread.
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// A new ProgressDialog is created on every message and replaces the field, so
				// dismissHandler only closes the most recent one.
				progressDialog = new ProgressDialog(Login.this);
				progressDialog
						.setMessage(getResources().getString(R.string.loading_str));
				progressDialog.setCancelable(false); // 设置是否可以通过点击Back键取消
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 功 能: 取消进度
	 */
	private Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Covers a dismiss message that arrives before any progress dialog was created.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 功 能: 提示框
	 */
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Shown when the server probe in requestServerLogin fails with an IOException.
				Toast.makeText(Login.this, R.string.hint_login_error_commit,
						3000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Holds the status last parsed in the device-list branch of onResponse and keeps that value
	 * between replies.
	 */
	int deviceStatus = 0;

}
