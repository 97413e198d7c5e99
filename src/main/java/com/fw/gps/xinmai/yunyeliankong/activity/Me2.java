/*
 * Implements the "me" screen of the tracking app: it shows account, SIM and vehicle details and
 * opens sub-screens for alarms, passwords, phone numbers, messages, version, help, SIM status and
 * device settings. Every network call goes through ApiRequest with this activity as listener, and
 * onResponse branches on the what code each request method passes in. The device detail reply
 * fills the cached desc, phone, SIM and car fields that updateViews shows and requestUpdateDevice
 * sends back. While the activity is resumed, a background thread posts to statusHandler every ten
 * seconds, and the handler sends a GetDeviceStatus request on the thread that created it. Logging
 * out stops the Alert service, exits through Application and opens Login.
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.yunyeliankong.service.Alert;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import common.ApiRequest;
import common.SessionStore;

@TargetApi(Build.VERSION_CODES.M)
public class Me2 extends BaseActivity implements ApiRequest.ResponseListener {
	LinearLayout deviceInfoLayout, userInfoLayout, messageLayout, alarmLayout;
	LinearLayout dialLayout, logoutLayout, helpLayout, checkUpdateLayout, versionLayout;
	private LinearLayout deviceSetLayout;
	private LinearLayout dialogLayout;
	/**
	 * Created fresh in each onResume and interrupted in onPause; null until the first onResume.
	 */
	private Thread refreshThread = null;
	private TextView dialText, accountNameText, phoneCountText, simValidDateText, simFreeStatusText, trialAccountView,
			ownerText,carNumText;
	/**
	 * desc, the three phone fields, glLbs and carNum are filled only from a GetDeviceDetail reply
	 * (what 3) that contains the key; until then they stay null and are sent as null by
	 * requestUpdateDevice.
	 */
	String desc;
	String phoneCall3;
	String phoneCall2;
	String phoneCall1;
	String glLbs;
	String carNum;
	/**
	 * Passed to requestPermissions; onRequestPermissionsResult receives it back but does not check
	 * it.
	 */
	private int permissionRequestCode = 1;

	private TextView deviceNameText, helpText;
	String appVersion;
	/**
	 * Read once in onCreate; only the value 1107 shows the device-settings row.
	 */
	private int roleCode;
	private String serviceUrl;

	String phoneCount;
	String simCardValidDate;
	/**
	 * Starts as "0" so updateViews can compare it with "1" before any detail reply has arrived.
	 */
	private String isSimFree = "0";

	/**
	 * Defaults for the three values handed to CarKEY; a GetDeviceSetInfo reply replaces each one
	 * only when its key is present and non-empty.
	 */
	String cabAlertLock = "0";
	String cabKeyN = "0-0-0-0-0-0-0-0-0";
	String cabSj = "0";

	// 定时刷新设备状态
	private Handler statusHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// Runs on the thread whose Looper the handler was bound to when the activity was
			// built, so the refresh thread only posts empty messages and the request is built
			// here; the message content is ignored. The reply arrives in onResponse as what 0.
			try {
				super.handleMessage(msg);
				ApiRequest request = new ApiRequest(Me2.this, 0, null, "GetDeviceStatus");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("DeviceID", SessionStore.getInstance(Me2.this).getDeviceId());
				map.put("TimeZones", SessionStore.getInstance(Me2.this).getTimeZones());
				map.put("FilterWarn", SessionStore.getInstance(Me2.this).getFilterWarn());
				map.put("Language", getResources().getConfiguration().locale.getLanguage());
				request.setResponseListener(Me2.this);
				request.send(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns the build brand, which the version check sends under the PhoneModel key.
	 */
	public static String getPhoneBrand() {
		return Build.BRAND;
	}

	/**
	 * Asks for the device's settings; the reply (what 55) opens CarKEY with the values it carries.
	 */
	private void requestDeviceSetInfo() {
		ApiRequest request = new ApiRequest(this, 55, null, "GetDeviceSetInfo");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", SessionStore.getInstance(this).getDeviceId());
		request.setResponseListener(this);
		request.send(map);
	}

	/**
	 * Stops the Alert service before Application.exit, then starts Login, so the user lands on the
	 * login screen instead of leaving the app.
	 */
	private void logout() {// 关闭报警
		Intent intent = new Intent(this, Alert.class);
		intent.setPackage(getPackageName());
		stopService(intent);
		Application.getInstance().exit();

		Intent loginIntent = new Intent();
		loginIntent.setClass(this, Login.class);
		startActivity(loginIntent);
	}

	/**
	 * Permissions are granted at install time before API 23, so there is nothing to ask for there.
	 */
	private void checkAndRequestPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		// If any one of the six permissions is missing, all six are requested in a single call;
		// when all are granted, no prompt appears.
		if ((checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				|| (checkSelfPermission(
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				|| (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
				|| (checkSelfPermission(
						android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
				|| (checkSelfPermission(
						android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				|| (checkSelfPermission(
						android.Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[] {
					android.Manifest.permission.ACCESS_FINE_LOCATION,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.READ_PHONE_STATE,
					android.Manifest.permission.CALL_PHONE,
					android.Manifest.permission.ACCESS_COARSE_LOCATION,
					android.Manifest.permission.VIBRATE 
			}, permissionRequestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (grantResults.length == 1) {
			int grantResult = grantResults[0];
		}
	}

	/**
	 * Each branch handles one what value, and these are the numbers the request methods in this
	 * class pass to ApiRequest: 0 status, 1 exit, 2 password reset, 3 device detail, 6 SIM status,
	 * 10 version, 16 update device, 55 device settings. A JSONException from any branch is printed
	 * and otherwise ignored.
	 */
	@Override
	public void onResponse(String tag, int what, String response) {
		try {
			if (what == 0) {
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");
				if (state == 0) {
					int status = 0;
					String voltage = "";
					// The status is either a plain number or "code-voltage". For example, "2-12.5"
					// gives status 2 and voltage "12.5"; "2-" splits to one element, so the
					// voltage stays ""; a value with no dash is read directly with getInt.
					if (json.getString("status").indexOf("-") >= 0) {
						String[] infos = json.getString("status").split("-");
						status = Integer.parseInt(infos[0]);
						if (infos.length > 1) {
							voltage = infos[1];
						}
					} else {
						status = json.getInt("status");
					}

					switch (status) {
					case 0:
						new StringBuilder().append(getResources().getString(2131690038)).append(" ").append(voltage);
						break;
					case 1:
						new StringBuilder().append(getResources().getString(2131689974)).append(" ").append(voltage);
						break;
					case 2:
						new StringBuilder().append(getResources().getString(2131690245)).append(" ").append(voltage);
						break;
					case 3:
						new StringBuilder().append(getResources().getString(2131690060)).append(" ").append(voltage);
						break;
					case 4:
						new StringBuilder().append(getResources().getString(2131689658)).append(" ").append(voltage);
						break;
					default:
						break;
					}

				} else if (state == 3001) {
					// State 3001 clears the stored login state and then runs the full logout path.
					SessionStore.getInstance(this).setLoginState(0);
					logout();
				}
			} else if (what == 2) {
				// The password reset reply is the bare string "1"; only then does the activity
				// close, and any other reply leaves the screen open.
				if (response.equals("1")) {
					finish();
				}
			} else if (what == 3) {
				// Each field is overwritten only when its key is present, so a reply that omits a
				// key keeps the earlier value; updateViews then redraws from the cached fields.
				JSONObject json = new JSONObject(response);
				if (json.getInt("state") == 0) {
					if (json.has("desc")) {
						desc = json.getString("desc");
					}
					if (json.has("phoneCall3")) {
						phoneCall3 = json.getString("phoneCall3");
					}
					if (json.has("phoneCall2")) {
						phoneCall2 = json.getString("phoneCall2");
					}
					if (json.has("phoneCall1")) {
						phoneCall1 = json.getString("phoneCall1");
					}
					if (json.has("glLbs")) {
						glLbs = json.getString("glLbs");
					}
					if (json.has("phoneCount")) {
						phoneCount = json.getString("phoneCount");
					}
					if (json.has("simCardValiddate")) {
						simCardValidDate = json.getString("simCardValiddate");
					}
					if (json.has("isSimFree")) {
						isSimFree = json.getString("isSimFree");
					}
					if (json.has("carNum")) {
						carNum = json.getString("carNum");
					}
					updateViews();
				} else {
					Toast.makeText(Me2.this, 2131689890, Toast.LENGTH_LONG).show();
				}
			} else if (what == 16) {// 更新设备信息

				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");
				// Three outcomes each get their own toast; only state 2005 also re-fetches the
				// detail, which redraws the screen with the stored values.
				if (state == 2003) {
					Toast.makeText(Me2.this, 2131689692, Toast.LENGTH_LONG).show();
				} else if (state == 2005) {
					Toast.makeText(Me2.this, 2131690187, Toast.LENGTH_LONG).show();
					requestDeviceDetail();
				} else {
					Toast.makeText(Me2.this, 2131690188, Toast.LENGTH_LONG).show();
				}

			} else if (what == 6) {// 获取SIM卡状态页面

				JSONObject json = new JSONObject(response);
				Intent intent = new Intent();
				intent.putExtra("url", json.getString("url"));
				intent.putExtra("title", getResources().getString(2131690283));
				intent.setClass(Me2.this, Web.class);
				startActivity(intent);

			} else if (what == 10) {// 获取apk版本信息
				JSONObject json = null;
				json = new JSONObject(response);
				// isUpdate 0 means there is no update. Otherwise a non-empty updateURL is opened
				// with ACTION_VIEW, and a missing or empty URL falls back to the same no-update
				// toast.
				if (json.getInt("isUpdate") == 0) {
					Toast.makeText(this, 2131690024, 3000).show();
				} else if (json.has("updateURL") && json.getString("updateURL").length() > 0) {
					String downloadUrl = json.getString("updateURL");
					Uri uri = Uri.parse(downloadUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					Toast.makeText(this, 2131690024, 3000).show();
				}
			} else if (what == 1) {// 退出
				// Logs out on any exit reply; the response body is not read.
				SessionStore.getInstance(this).setLoginState(0);
				logout();
			} else if (what == 55) {// 获取设备设置信息

				JSONObject json = new JSONObject(response);
				// A non-zero state does nothing and opens no screen.
				if (json.getInt("state") == 0) {
					if (json.has("CABALERTLOCK")) {
						if (json.getString("CABALERTLOCK").length() > 0) {
							cabAlertLock = json.getString("CABALERTLOCK");
						}
					}
					if (json.has("CABKEYN")) {
						if (json.getString("CABKEYN").length() > 0) {
							cabKeyN = json.getString("CABKEYN");
						}
					}
					if (json.has("CABSJ")) {
						if (json.getString("CABSJ").length() > 0) {
							cabSj = json.getString("CABSJ");
						}
					}
					// Passes the settings under the keys CABWAY, CABWAYN and CABSJ, which differ
					// from the JSON keys they were read from.
					Intent intent = new Intent();
					intent.putExtra("CABWAY", cabAlertLock);
					intent.putExtra("CABWAYN", cabKeyN);
					intent.putExtra("CABSJ", cabSj);
					intent.setClass(this, CarKEY.class);
					startActivity(intent);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void showExitDialog() {
		// Unlike logout, confirming here also turns off auto-login and does not open Login, so the
		// app simply exits.
		AlertDialog.Builder builder = new AlertDialog.Builder(Me2.this);
		builder.setMessage(2131690258).setTitle(2131690039);
		builder.setPositiveButton(2131689769, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SessionStore.getInstance(Me2.this).setLoginState(0);
				SessionStore.getInstance(Me2.this).setAutoLogin(false);
				Intent intent = new Intent(Me2.this, Alert.class);
				intent.setPackage(getPackageName());
				stopService(intent);
				Application.getInstance().exit();
			}
		});

		builder.setNegativeButton(2131689680, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Sends the user ID when the login type is 0 and the device ID for any other type, together
	 * with the type itself, so the server knows which kind of ID it got; the reply arrives as what
	 * 1.
	 */
	protected void requestExit() {
		ApiRequest request = new ApiRequest(this, 1, null, "ExitAndroid");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ChannelType", SessionStore.getInstance(this).getChannelType());
		map.put("AppID", SessionStore.getInstance(this).getAppId());
		map.put("LoginAPP", SessionStore.LOGIN_APP);
		if (SessionStore.getInstance(this).getLoginType() == 0) {
			map.put("ID", SessionStore.getInstance(this).getUserId());
		} else {
			map.put("ID", SessionStore.getInstance(this).getDeviceId());
		}
		map.put("TypeID", SessionStore.getInstance(this).getLoginType());
		request.setResponseListener(this);
		request.send(map);

	}

	/**
	 * Sends the whole cached device record back, with the changed carNum, so the untouched fields
	 * keep their last fetched values; the reply arrives as what 16.
	 */
	protected void requestUpdateDevice() {
		ApiRequest request = new ApiRequest(this, 16,
				(String) getResources().getText(2131689941), "UpdateDevice");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", SessionStore.getInstance(this).getDeviceId());
		map.put("Desc", desc);
		map.put("CarNum", carNum);
		map.put("PhoneCall3", phoneCall3);
		map.put("PhoneCall2", phoneCall2);
		map.put("PhoneCall1", phoneCall1);
		map.put("GlLBS", glLbs);
		request.setResponseListener(this);
		request.send(map);
	}

	/**
	 * Called from onResume, onPause and the detail reply; it reads the cached fields and the
	 * session, so it shows old or null values until a detail reply arrives.
	 */
	public void updateViews() {
		accountNameText.setText(SessionStore.getInstance(this).getDisplayName());
		simValidDateText.setText(simCardValidDate);
		phoneCountText.setText(phoneCount);

		// Only the exact string "1" selects the first text; any other value, including the default
		// "0", selects the second.
		if (isSimFree.equals("1")) {
			simFreeStatusText.setText(2131689887);
		} else {
			simFreeStatusText.setText(2131690230);
		}
		// Login type 1 shows the rows for the car number, owner, password and phone info and hides
		// the device-name rows; every other type does the reverse. onCreate applies the same split
		// once before any data arrives.
		if (SessionStore.getInstance(Me2.this).getLoginType() == 1) {
			findViewById(2131231249).setVisibility(View.VISIBLE);
			findViewById(2131231284).setVisibility(View.VISIBLE);
			findViewById(2131231362).setVisibility(View.VISIBLE);
			findViewById(2131231270).setVisibility(View.GONE);
			findViewById(2131231278).setVisibility(View.VISIBLE);
			carNumText.setText(carNum);
			ownerText.setText(SessionStore.getInstance(this).getDisplayName());
			findViewById(2131231273).setVisibility(View.GONE);
		} else {
			deviceNameText.setText(SessionStore.getInstance(this).getDeviceName());
			findViewById(2131231278).setVisibility(View.GONE);
			findViewById(2131231273).setVisibility(View.VISIBLE);
			findViewById(2131231362).setVisibility(View.GONE);
			findViewById(2131231270).setVisibility(View.VISIBLE);
			findViewById(2131231249).setVisibility(View.GONE);
			findViewById(2131231284).setVisibility(View.GONE);
		}
	}

	/**
	 * The reply (what 3) fills the cached fields and calls updateViews; it is sent from onCreate,
	 * onResume and onPause, and again after a successful device update.
	 */
	protected void requestDeviceDetail() {
		ApiRequest request = new ApiRequest(this, 3,
				(String) getResources().getText(2131689941), "GetDeviceDetail");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", SessionStore.getInstance(this).getDeviceId());
		map.put("TimeZones", SessionStore.getInstance(this).getTimeZones());
		request.setResponseListener(this);
		request.send(map);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2131427422);

		// The role code is read once here; changing the role needs the activity to be recreated
		// before the settings row updates.
		roleCode = SessionStore.getInstance(this).getRoleCode();

		serviceUrl = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";

		simValidDateText = (TextView) findViewById(2131231513);
		phoneCountText = (TextView) findViewById(2131231451);
		deviceSetLayout = (LinearLayout) findViewById(2131231282);

		simFreeStatusText = (TextView) findViewById(2131231512);
		accountNameText = (TextView) findViewById(2131231038);
		accountNameText.setText(SessionStore.getInstance(this).getDisplayName());

		if (roleCode != 1107) {
			findViewById(2131231282).setVisibility(View.GONE);
		} else {
			findViewById(2131231282).setVisibility(View.VISIBLE);
		}
		alarmLayout = (LinearLayout) findViewById(2131231291);
		alarmLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login type 1 users, or sessions where isMe is "1", open the alarm settings
				// directly; everyone else gets a dialog instead.
				if (SessionStore.getInstance(Me2.this).getLoginType() == 1
						|| SessionStore.getInstance(Me2.this).getIsMe().equals("1")) {
					Intent intent = new Intent();
					intent.setClass(Me2.this, AlarmSet2.class);
					startActivity(intent);
				} else {
					// 显示 AlertDialog
					AlertDialog.Builder builder = new AlertDialog.Builder(Me2.this);
					builder.setMessage(2131689831)
							.setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The target action is stored in the session before the
									// broadcast is sent, and the broadcast carries the current
									// device ID.
									Intent intent = new Intent();
									intent.setAction("com.fw.gps.device");
									SessionStore.getInstance(Me2.this).setTargetAction("com.fw.gps.list");
									intent.putExtra("deviceId",
											SessionStore.getInstance(Me2.this).getDeviceId());
									sendBroadcast(intent);
								}
							});
					builder.create();
					builder.show();
				}
			}
		});
		// The click sends only a request; CarKEY opens later, from onResponse, and only if the
		// reply has state 0.
		deviceSetLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestDeviceSetInfo();
			}
		});

		// 体验账号重置密码
		trialAccountView = (TextView) findViewById(2131231594);
		trialAccountView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Me2.this);
				dialogLayout = new LinearLayout(Me2.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				dialogLayout.setPadding(50, 20, 50, 0);

				TextView txt = new TextView(Me2.this);
				txt.setText(2131689813);

				dialogLayout.addView(txt);

				builder.setTitle(2131689804).setView(dialogLayout);
				builder.setPositiveButton(2131689805, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A login name equal to the fixed trial name only gets a toast; otherwise
						// login types 0 and 2 reset the user password by UserID, and any other
						// type resets the device password by DeviceID.
						if (SessionStore.getInstance(Me2.this).getLoginName().equals("体验账号")) {
							Toast.makeText(Me2.this, 2131690129, 3000).show();
						} else if (SessionStore.getInstance(Me2.this).getLoginType() == 0
								|| SessionStore.getInstance(Me2.this).getLoginType() == 2) {
							// Both reset requests use what code 2, so both replies end up in the
							// same branch of onResponse.
							ApiRequest request = new ApiRequest(Me2.this, 2, true,
									"UpdateUserPass");

							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("UserID",
									SessionStore.getInstance(Me2.this).getUserId());
							map.put("OldPass", SessionStore.getInstance(Me2.this).getPassword());
							map.put("NewPass", "YOUR_RESET_PASSWORD");
							request.setResponseListener(Me2.this);
							request.send(map);
						} else {
							ApiRequest request = new ApiRequest(Me2.this, 2, true,
									"UpdateDevicePass");
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("DeviceID",
									SessionStore.getInstance(Me2.this).getDeviceId());
							map.put("OldPass", SessionStore.getInstance(Me2.this).getPassword());
							map.put("NewPass", "YOUR_RESET_PASSWORD");
							request.setResponseListener(Me2.this);
							request.send(map);
						}
					}
				});

				builder.setNegativeButton(2131689680, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		carNumText = (TextView)findViewById(2131230771);
		ownerText = (TextView)findViewById(2131230772);
		deviceNameText = (TextView)
				findViewById(2131231577);
		// Runs before any detail reply, so carNum is still null here; updateViews fills it in
		// later.
		if (SessionStore.getInstance(this).getLoginType() == 1) {
			findViewById(2131231278).setVisibility(View.VISIBLE);
			findViewById(2131231273).setVisibility(View.GONE);
			findViewById(2131231249).setVisibility(View.VISIBLE);
			findViewById(2131231284).setVisibility(View.VISIBLE);
			findViewById(2131231362).setVisibility(View.VISIBLE);
			findViewById(2131231270).setVisibility(View.GONE);
			carNumText.setText(carNum);
			ownerText.setText(SessionStore.getInstance(this).getDisplayName());
		} else {
			deviceNameText.setText(SessionStore.getInstance(this).getDeviceName());
			findViewById(2131231278).setVisibility(View.GONE);
			findViewById(2131231273).setVisibility(View.VISIBLE);
			findViewById(2131231362).setVisibility(View.GONE);
			findViewById(2131231270).setVisibility(View.VISIBLE);
			findViewById(2131231249).setVisibility(View.GONE);
			findViewById(2131231284).setVisibility(View.GONE);
		}

		findViewById(2131231249).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("title", "1");
				intent.setClass(Me2.this, Password.class);
				startActivity(intent);
			}
		});

		findViewById(2131231274).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				LinearLayout ll = new LinearLayout(Me2.this);
				ll.setOrientation(LinearLayout.VERTICAL);

				// The local EditText shadows the carNum field, so the field is always reached
				// through Me2.this.carNum.
				final EditText carNum = new EditText(Me2.this);
				carNum.setFocusable(true);
				carNum.setInputType(InputType.TYPE_CLASS_TEXT);
				carNum.setText(Me2.this.carNum);
				ll.addView(carNum);
				AlertDialog.Builder diag = new AlertDialog.Builder(Me2.this);
				diag.setTitle(getResources().getString(2131689703)).setView(ll)
						.setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Stores the typed text, even if empty, before sending, because
								// requestUpdateDevice reads the field rather than the dialog.
								Me2.this.carNum = carNum.getText().toString();
								requestUpdateDevice();
							}
						});

				diag.create();
				diag.show();
			}
		});

		findViewById(2131231284).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("loginType",
						String.valueOf(SessionStore.getInstance(Me2.this).getLoginType()));
				intent.putExtra("isme", "1");
				intent.setClass(Me2.this, PhoneInfo.class);
				startActivity(intent);
			}
		});
		findViewById(2131230858).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Me2.this, SMSActivity.class);
				startActivity(intent);
			}
		});
		findViewById(2131231255).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("title", "0");
				intent.setClass(Me2.this, Password.class);
				startActivity(intent);
			}
		});

		// The reply (what 6) carries a URL that onResponse opens in Web.
		findViewById(2131231514).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ApiRequest request = new ApiRequest(Me2.this, 6,
						(String) getResources().getText(2131689941), "GetSimStatus");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("DeviceID", SessionStore.getInstance(Me2.this).getDeviceId());
				request.setResponseListener(Me2.this);
				request.send(map);
			}
		});

		// Overwrites the device name set just above for non-type-1 logins with the login name;
		// updateViews later sets it back to the device name.
		deviceNameText.setText(SessionStore.getInstance(this).getLoginName());
		helpText = (TextView) findViewById(2131230784);
		// The movement method makes links in the HTML help string respond to taps.
		helpText.setMovementMethod(LinkMovementMethod.getInstance());
		helpText.setText(Html.fromHtml(getResources().getString(2131690139)));
		userInfoLayout = (LinearLayout) findViewById(2131231279);
		userInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Me2.this, UserInfo.class);
				startActivity(intent);
			}
		});

		messageLayout = (LinearLayout) findViewById(2131231250);
		messageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Me2.this, MESsage.class);
				startActivity(intent);
			}
		});

		deviceInfoLayout = (LinearLayout) findViewById(2131231248);
		deviceInfoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("loginType",
						String.valueOf(SessionStore.getInstance(Me2.this).getLoginType()));
				// DeviceInfo gets isme "1" only when the session flag is "1"; any other value is
				// passed as "10".
				if (SessionStore.getInstance(Me2.this).getIsMe().equals("1")) {
					intent.putExtra("isme", "1");
				} else {
					intent.putExtra("isme", "10");
				}
				intent.setClass(Me2.this, DeviceInfo.class);
				startActivity(intent);
			}
		});
		versionLayout = (LinearLayout) findViewById(2131231289);
		// The two fixed login names show the password-reset entry and hide the version row; other
		// accounts keep the version row and hide the reset entry.
		if (SessionStore.getInstance(this).getLoginName().equals("体验账号")
				|| SessionStore.getInstance(this).getLoginName().equals("demo2023")) {
			trialAccountView.setVisibility(View.VISIBLE);
			versionLayout.setVisibility(View.GONE);
		} else {
			trialAccountView.setVisibility(View.GONE);
		}
		versionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Me2.this, Version.class);
				startActivity(intent); 
			}
		});

		helpLayout = (LinearLayout) findViewById(2131231290);
		helpLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putExtra("url", serviceUrl);
				intent.putExtra("title", getResources().getString(2131689778));
				intent.setClass(Me2.this, Web.class);
				startActivity(intent);
			}
		});

		dialLayout = (LinearLayout) findViewById(2131231241);
		dialLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The dialog text itself is the tap target; tapping it opens the dialer with a
				// fixed number and does not place the call.
				final AlertDialog.Builder builder = new AlertDialog.Builder(Me2.this);
				dialogLayout = new LinearLayout(Me2.this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				dialogLayout.setPadding(50, 20, 50, 0);

				dialText = new TextView(Me2.this);
				dialText.setText(2131689781);

				dialogLayout.addView(dialText);

				builder.setTitle(2131690039).setView(dialogLayout);

				builder.setPositiveButton(2131689769, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// ACTION_DIAL needs no CALL_PHONE permission. The catch keeps a device
							// with no dialer app from crashing.
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:" + "5550100"));
							startActivity(intent);
						}
						catch (Exception x) {
							x.printStackTrace(); 
						}
					}
				});

				builder.create().show();
			}
		});

		logoutLayout = (LinearLayout) findViewById(2131231283);
		logoutLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming here does not log out at once: it sends ExitAndroid, and the logout
				// runs when the reply arrives as what 1.
				AlertDialog.Builder builder = new AlertDialog.Builder(Me2.this);
				builder.setMessage(2131690259).setTitle(2131690039);
				builder.setPositiveButton(2131689769, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestExit();
					}
				});
				builder.setNegativeButton(2131689680, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();

			}
		});
		checkUpdateLayout = (LinearLayout) findViewById(2131231243);
		checkUpdateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// If the lookup fails, appVersion keeps its earlier value, which is null on
					// the first attempt.
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					appVersion = packageInfo.versionName;
				} catch (Exception e) {
					e.printStackTrace();
				}
				ApiRequest request = new ApiRequest(Me2.this, 10, null, "GetAPPVersion");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("PhoneModel", getPhoneBrand());
				map.put("LoginAPP", "android");
				map.put("DeviceID", SessionStore.getInstance(Me2.this).getDeviceId());
				map.put("APPVersion", appVersion);
				request.setResponseListener(Me2.this);
				request.send(map);
			}
		});

		// Only starts the permission prompt; the detail request that follows does not wait for the
		// user's answer.
		checkAndRequestPermissions();

		requestDeviceDetail();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back opens the exit dialog, so holding the key shows it once.
		// Back is reported as handled, so the default back behaviour never runs; other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Fetches and redraws even while pausing, then stops the refresh loop.
		super.onPause();
		requestDeviceDetail();
		updateViews();
		// The interrupt ends the loop either during its sleep or at the next sleep, because the
		// interrupt flag stays set until sleep throws.
		if (refreshThread != null) {
			refreshThread.interrupt();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestDeviceDetail();
		updateViews();

		// 每10秒请求一次设备状态，直到线程被中断
		refreshThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Leaving the loop through the InterruptedException is the only way out; a device
				// ID of 0 or less skips that tick but keeps the loop running.
				try {
					while (true) {
						if (SessionStore.getInstance(Me2.this).getDeviceId() > 0) {
							statusHandler.sendEmptyMessage(0);
						}
						// With a ten-second sleep after each check, a resumed screen sends about
						// six status requests a minute while a device is selected.
						Thread.sleep(10000L);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

		});
		refreshThread.start();
	}
}
