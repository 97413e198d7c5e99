/*
 * Lets the user view and change three settings of the selected vehicle device: an on/off
 * alert-lock switch, a six-option setting and a nine-option setting, with the server keys and the
 * visible layout chosen by the device model (1107 or any other). The first states come from the
 * launching intent and are drawn by refreshCheckBoxes. A click on a control, after a confirm
 * dialog when a six-option or alert-lock box is switched on, stores a new state string and calls
 * sendCommand. The command reply (request id 3) carries a command ID, which starts a spinner, a
 * 3-second Timer and a GetResponse poll (request id 2) that runs at most three times. When the
 * device answers or polling gives up, the timer is cancelled, the spinner is dismissed and
 * GetDeviceSetInfo (request id 55) reloads the states for refreshCheckBoxes; every reply passes
 * through onResponse, which dispatches on the request id.
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.yunyeliankong.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import common.ApiRequest;
import common.SessionStore;

/**
 * Listens for all of its own ApiRequest replies, so the integer id passed to each ApiRequest
 * constructor is the only thing onResponse uses to tell them apart.
 */
public class CarKEY extends BaseActivity implements ApiRequest.ResponseListener {
	TextView titleText, hintText;
	CheckBox alertLockBox, keyWayBox1, keyWayBox2, keyWayBox3, keyWayBox4, keyWayBox5, keyWayBox6;
	CheckBox keyNumBox1, keyNumBox2, keyNumBox3, keyNumBox4, keyNumBox5, keyNumBox6, keyNumBox7, keyNumBox8, keyNumBox9;
	RelativeLayout wayLayout;
	LinearLayout keyLayout;
	/**
	 * Stays 0 when the login type is 0 and no device in the list matches the selected ID; only the
	 * value 1107 is tested, so 0 behaves like every other non-1107 model.
	 */
	private int model;
	private ProgressDialog progressDialog;
	/**
	 * alertLockState is "1" when on. keyWayState is a dash-joined flag string with six parts for
	 * the way boxes or nine for the key-number boxes, and refreshCheckBoxes calls equals on both,
	 * so neither may be null.
	 */
	private String alertLockState, keyWayState, sjState;
	/**
	 * One-shot 3-second guard for the command in flight; a new command cancels the old one before
	 * scheduling its own.
	 */
	Timer timer;
	/**
	 * commandId is parsed from the SendCommandByAPP reply and sent with every GetResponse poll;
	 * retryCount counts the polls made for that command.
	 */
	private int commandId, retryCount;

	// 循环查询是否有回复
	private Handler pollResponseHandler = new Handler() {
		// Builds a GetResponse request with id 2 for the current commandId and the session time
		// zone, so the reply lands in the id 2 branch of onResponse. Posting to this Handler,
		// either at once or after 3000 ms, is how polls are started and repeated.
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				ApiRequest apiRequest = new ApiRequest(CarKEY.this, 2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", SessionStore.getInstance(CarKEY.this).getTimeZone());
				apiRequest.setListener(CarKEY.this);
				apiRequest.executePoll(params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		};
	};
	private Handler dismissProgressHandler = new Handler() {
		// Nulling the field matters: the timer task checks progressDialog != null to decide
		// whether the device is still unanswered, so a dismissed dialog left in the field would
		// trigger a false toast.
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		};
	};
	private Handler showProgressHandler = new Handler() {
		// The spinner is non-cancelable, so the user can only leave it through a device reply, the
		// end of polling or the 3-second timer.
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(CarKEY.this);
				progressDialog.setMessage(getResources().getString(R.string.waiting_data));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		};
	};
	// 重新加载数据，包括设置内容
	private Handler refreshHandler = new Handler() {
		// Runs requestDeviceSetInfo from the message queue, so the reload starts after the current
		// onResponse call has returned.
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				requestDeviceSetInfo();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		};
	};

	// 请求设置信息
	private void requestDeviceSetInfo() {
		// Request id 55 routes the reply to the settings branch of onResponse, which rewrites the
		// state fields and redraws the boxes.
		ApiRequest apiRequest = new ApiRequest(this, 55, null, "GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", SessionStore.getInstance(this).getSelectedDeviceId());
		apiRequest.setListener(this);
		apiRequest.execute(params);
	}

	// 发送指令
	private void sendCommand(String type, String param, int reqType) {
		// Request id 3 sends the reply to the command branch of onResponse. SN is always empty and
		// Model always 0, while Paramter carries the state string, for example "0-1-0-0-0-0".
		ApiRequest apiRequest = new ApiRequest(this, 3, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", SessionStore.getInstance(this).getSelectedDeviceId());
		params.put("CommandType", type);
		params.put("Model", 0);
		params.put("Paramter", param);
		apiRequest.setListener(this);
		apiRequest.execute(params);
	}

	@Override
	public void onResponse(String apiName, int id, String data) {
		// Maps codes -1 to -5 to their toasts, and shows the un_active toast for any other text
		// too; every outcome then reloads the settings.
		if (id == 1) {
			if (data.equals("-1")) {
				Toast.makeText(CarKEY.this, R.string.device_is_offline, 3000).show();
			} else if (data.equals("-2")) {
				Toast.makeText(CarKEY.this, R.string.device_is_expired, 3000).show();
			} else if (data.equals("-3")) {
				Toast.makeText(CarKEY.this, R.string.device_not_bound, 3000).show();
			} else if (data.equals("-4")) {
				Toast.makeText(CarKEY.this, R.string.waiting_for_active, 3000).show();
			} else if (data.equals("-5")) {
				Toast.makeText(CarKEY.this, R.string.un_active, 3000).show();
			} else {
				Toast.makeText(CarKEY.this, R.string.un_active, 3000).show();
			}
			requestDeviceSetInfo();
		} else if (id == 2) {
			try {
				JSONObject json = new JSONObject(data);
				int state = json.getInt("state");
				if (state == 0) {
					// 查询到数据
					int isResponse = json.getInt("isResponse");
					if (isResponse == 0) {
						// 未回复
						if (retryCount < 3) {
							retryCount++;
							Toast.makeText(CarKEY.this, R.string.device_not_responsed, 3000).show();
							pollResponseHandler.sendEmptyMessageDelayed(0, 3000);
						} else {
							// Giving up reloads the settings, so boxes that were toggled locally
							// return to the device's stored values.
							Toast.makeText(CarKEY.this, R.string.command_has_expired, 3000).show();
							// 长时间未回复，重新加载设置
							requestDeviceSetInfo();
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							dismissProgressHandler.sendEmptyMessage(0);
						}
					} else {
						// The device answered, so the timeout is cancelled before the spinner is
						// closed, and the settings are reloaded to show the applied value.
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						// 加载新数据
						refreshHandler.sendEmptyMessage(0);
						// A responseMsg of "1" offers the OTA command through showOtaConfirm, "0"
						// shows the version-is-new toast, and any other text is shown as it
						// arrived.
						if (json.has("responseMsg")) {
							if (json.getString("responseMsg").equals("1")) {
								showOtaConfirm();
							} else if (json.getString("responseMsg").equals("0")) {
								Toast.makeText(CarKEY.this, R.string.version_is_new, 3000).show();
							} else {
								Toast.makeText(CarKEY.this, json.getString("responseMsg"), 3000).show();
							}
						}
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(CarKEY.this, R.string.device_is_exipred, 3000).show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(CarKEY.this, R.string.server_error, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 3) {
			// Codes -1 to -5 show a toast and reload the settings, which undoes the box the user
			// just toggled.
			if (data.equals("-1")) {
				Toast.makeText(CarKEY.this, R.string.device_is_offline, 3000).show();
				requestDeviceSetInfo();
			} else if (data.equals("-2")) {
				Toast.makeText(CarKEY.this, R.string.device_is_expired, 3000).show();
				requestDeviceSetInfo();
			} else if (data.equals("-3")) {
				Toast.makeText(CarKEY.this, R.string.device_not_bound, 3000).show();
				requestDeviceSetInfo();
			} else if (data.equals("-4")) {
				Toast.makeText(CarKEY.this, R.string.waiting_for_active, 3000).show();
				requestDeviceSetInfo();
			} else if (data.equals("-5")) {
				Toast.makeText(CarKEY.this, R.string.un_active, 3000).show();
				requestDeviceSetInfo();
			} else if (data.equals("-6")) {
				// Code -6 shows only an OK dialog; the settings are not reloaded, so the toggled
				// box keeps its local state until the next reload.
				AlertDialog.Builder builder = new AlertDialog.Builder(CarKEY.this);
				builder.setMessage(R.string.LINGYONGSHEBEI).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				builder.create();
				builder.show();
			} else {
				// Any other reply is taken as the new command ID: the spinner appears, any earlier
				// timer is replaced, and polling starts.
				showProgressHandler.sendEmptyMessage(0);
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				timer = new Timer();
				// After 3000 ms, a spinner that is still showing means no answer has closed it
				// yet, so the task shows the un_active toast and dismisses the spinner; polling
				// keeps running on its own schedule.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						// The TimerTask runs on a thread with no Looper, and Toast needs one, so
						// the check runs on the UI thread.
						runOnUiThread(new Runnable() { public void run() {
						if (progressDialog != null) {
							Toast.makeText(CarKEY.this, R.string.un_active, 3000).show();
							dismissProgressHandler.sendEmptyMessage(0);
						}
						}});
						timer = null;

					}
				}, 3000);
				// Resets the poll count for this command and polls at once. parseInt throws if
				// data is neither a known error code nor digits.
				retryCount = 1;
				commandId = Integer.parseInt(data);
				pollResponseHandler.sendEmptyMessage(0);
			}
		} else if (id == 55) {
			try {
				JSONObject json = new JSONObject(data);
				int state = json.getInt("state");
				if (state == 0) {
					// 查询到数据
					if (model == 1107) {
						// Missing or empty keys leave the previous value in place, so a partial
						// reply never clears a state that was already known.
						if (json.has("CABALERTLOCK") && json.getString("CABALERTLOCK").length() > 0) {
							alertLockState = json.getString("CABALERTLOCK");
						}
						if (json.has("CABKEYN") && json.getString("CABKEYN").length() > 0) {
							keyWayState = json.getString("CABKEYN");
						}
						if (json.has("CABSJ") && json.getString("CABSJ").length() > 0) {
							sjState = json.getString("CABSJ");
						}
					} else {
						if (json.has("CABWAY") && json.getString("CABWAY").length() > 0) {
							alertLockState = json.getString("CABWAY");
						}
						if (json.has("CABWAYN") && json.getString("CABWAYN").length() > 0) {
							keyWayState = json.getString("CABWAYN");
						}
						if (json.has("CABSJ") && json.getString("CABSJ").length() > 0) {
							sjState = json.getString("CABSJ");
						}
					}
					// Redraws only when state is 0; any other state leaves the boxes as they are.
					refreshCheckBoxes();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void refreshCheckBoxes() {
		// With the lock on, model 1107 shows the nine-box key layout and other models show the
		// six-box way layout; with it off, both layouts are hidden.
		if (alertLockState.equals("1")) {
			if (model == 1107) {
				keyLayout.setVisibility(View.VISIBLE);
				wayLayout.setVisibility(View.GONE);
			} else {
				wayLayout.setVisibility(View.VISIBLE);
				keyLayout.setVisibility(View.GONE);
			}
		} else {
			wayLayout.setVisibility(View.GONE);
			keyLayout.setVisibility(View.GONE);
		}
		alertLockBox.setChecked(alertLockState.equals("1") ? true : false);
		// Each box is checked only on an exact string match. For example, "0-0-1-0-0-0" checks
		// keyWayBox3 alone, "0-0-0-0-0-0" checks none, and any nine-part string checks no way box.
		keyWayBox1.setChecked(keyWayState.equals("1-0-0-0-0-0") ? true : false);
		keyWayBox2.setChecked(keyWayState.equals("0-1-0-0-0-0") ? true : false);
		keyWayBox3.setChecked(keyWayState.equals("0-0-1-0-0-0") ? true : false);
		keyWayBox4.setChecked(keyWayState.equals("0-0-0-1-0-0") ? true : false);
		keyWayBox5.setChecked(keyWayState.equals("0-0-0-0-1-0") ? true : false);
		keyWayBox6.setChecked(keyWayState.equals("0-0-0-0-0-1") ? true : false);
		// These nine-part patterns never match a six-part string, so on a given model only the
		// boxes of one group can be checked.
		keyNumBox1.setChecked(keyWayState.equals("1-0-0-0-0-0-0-0-0") ? true : false);
		keyNumBox2.setChecked(keyWayState.equals("0-1-0-0-0-0-0-0-0") ? true : false);
		keyNumBox3.setChecked(keyWayState.equals("0-0-1-0-0-0-0-0-0") ? true : false);
		keyNumBox4.setChecked(keyWayState.equals("0-0-0-1-0-0-0-0-0") ? true : false);
		keyNumBox5.setChecked(keyWayState.equals("0-0-0-0-1-0-0-0-0") ? true : false);
		keyNumBox6.setChecked(keyWayState.equals("0-0-0-0-0-1-0-0-0") ? true : false);
		keyNumBox7.setChecked(keyWayState.equals("0-0-0-0-0-0-1-0-0") ? true : false);
		keyNumBox8.setChecked(keyWayState.equals("0-0-0-0-0-0-0-1-0") ? true : false);
		keyNumBox9.setChecked(keyWayState.equals("0-0-0-0-0-0-0-0-1") ? true : false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView, so these two
		// calls cannot swap places.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.car_key_layout);
		hintText = (TextView) findViewById(R.id.hint_text);
		titleText = (TextView) findViewById(R.id.title_text);
		// 获取车辆型号
		if (SessionStore.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject deviceJson = Application.getDeviceList().getJSONObject(i);
					if (SessionStore.getInstance(this).getSelectedDeviceId() == deviceJson.getInt("id")) {
						model = deviceJson.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = SessionStore.getInstance(this).getSelectedDeviceModel();
		}
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		// These extras must be present: sjState is dereferenced at once, and the other two are
		// dereferenced by refreshCheckBoxes at the end of onCreate.
		Intent intent = getIntent();
		alertLockState = intent.getStringExtra("CABWAY");
		keyWayState = intent.getStringExtra("CABWAYN");
		sjState = intent.getStringExtra("CABSJ");
		if (sjState.equals("1")) {
			findViewById(R.id.version_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.version_layout).setVisibility(View.GONE);
		}
		keyLayout = (LinearLayout) findViewById(R.id.key_layout);
		keyNumBox1 = (CheckBox) findViewById(R.id.keynum_box1);
		keyNumBox2 = (CheckBox) findViewById(R.id.keynum_box2);
		keyNumBox3 = (CheckBox) findViewById(R.id.keynum_box3);
		keyNumBox4 = (CheckBox) findViewById(R.id.keynum_box4);
		keyNumBox5 = (CheckBox) findViewById(R.id.keynum_box5);
		keyNumBox6 = (CheckBox) findViewById(R.id.keynum_box6);
		keyNumBox7 = (CheckBox) findViewById(R.id.keynum_box7);
		keyNumBox8 = (CheckBox) findViewById(R.id.keynum_box8);
		keyNumBox9 = (CheckBox) findViewById(R.id.keynum_box9);
		alertLockBox = (CheckBox) findViewById(R.id.alertlock_box);
		// For model 1107 under login type 1, the hint is shown and the alert-lock and nine
		// key-number boxes are disabled; the six way boxes are not touched here.
		if (model == 1107) {
			titleText.setText(R.string.car_card_command);
			if (SessionStore.getInstance(this).getLoginType() == 1) {
				hintText.setVisibility(View.VISIBLE);
				alertLockBox.setEnabled(false);
				keyNumBox1.setEnabled(false);
				keyNumBox2.setEnabled(false);
				keyNumBox3.setEnabled(false);
				keyNumBox4.setEnabled(false);
				keyNumBox5.setEnabled(false);
				keyNumBox6.setEnabled(false);
				keyNumBox7.setEnabled(false);
				keyNumBox8.setEnabled(false);
				keyNumBox9.setEnabled(false);
			} else {
				hintText.setVisibility(View.GONE);
				alertLockBox.setEnabled(true);
				keyNumBox1.setEnabled(true);
				keyNumBox2.setEnabled(true);
				keyNumBox3.setEnabled(true);
				keyNumBox4.setEnabled(true);
				keyNumBox5.setEnabled(true);
				keyNumBox6.setEnabled(true);
				keyNumBox7.setEnabled(true);
				keyNumBox8.setEnabled(true);
				keyNumBox9.setEnabled(true);
			}
		} else {
			hintText.setVisibility(View.GONE);
			titleText.setText(R.string.card_command);
		}
		wayLayout = (RelativeLayout) findViewById(R.id.way_layout);
		keyWayBox1 = (CheckBox) findViewById(R.id.keyway_box1);
		keyWayBox2 = (CheckBox) findViewById(R.id.keyway_box2);
		keyWayBox3 = (CheckBox) findViewById(R.id.keyway_box3);
		keyWayBox4 = (CheckBox) findViewById(R.id.keyway_box4);
		keyWayBox5 = (CheckBox) findViewById(R.id.keyway_box5);
		keyWayBox6 = (CheckBox) findViewById(R.id.keyway_box6);
		// The click has already toggled the box. Turning the lock on asks for confirmation with a
		// model-specific message, while turning it off sends "0" at once.
		alertLockBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (alertLockBox.isChecked()) {
					String msg;
					if (model == 1107) {
						msg = getResources().getString(R.string.lock_alert_desc);
					} else {
						msg = getResources().getString(R.string.remote_boot_alert);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(CarKEY.this);
					builder.setMessage(msg).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling reloads the settings from the server, which unchecks the
							// box the click had checked.
							requestDeviceSetInfo();
							dialog.dismiss();
						}

					}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The state is set before sending, so the value sent matches what the
							// next refresh expects.
							alertLockState = "1";
							if (model == 1107) {
								sendCommand("CABALERTLOCK", alertLockState, 1);
							} else {
								sendCommand("CABWAY", alertLockState, 1);
							}
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else {
					alertLockState = "0";
					// Model 1107 uses the CABALERTLOCK command and other models use CABWAY,
					// matching the keys read in the id 55 branch.
					if (model == 1107) {
						sendCommand("CABALERTLOCK", alertLockState, 1);
					} else {
						sendCommand("CABWAY", alertLockState, 1);
					}
				}
			}
		});
		// Checking the first way box asks for confirmation and then sends "1-0-0-0-0-0". The other
		// five boxes follow the same pattern, each with its own message and its flag in its own
		// position.
		keyWayBox1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (keyWayBox1.isChecked()) {
					String msg = getResources().getString(R.string.remote_boot_activ_alert) + getResources().getString(R.string.engine_discharge_alert);
					AlertDialog.Builder builder = new AlertDialog.Builder(CarKEY.this);
					builder.setMessage(msg).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestDeviceSetInfo();
							dialog.dismiss();
						}

					}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							keyWayState = "1-0-0-0-0-0";
							sendCommand("CABWAYN", keyWayState, 1);
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else {
					// Unchecking any way box sends all six flags as 0, with no confirmation, so at
					// most one flag is ever 1.
					keyWayState = "0-0-0-0-0-0";
					sendCommand("CABWAYN", keyWayState, 1);
				}
			}
		});
		// Second way box: on confirm it sends "0-1-0-0-0-0"; on cancel it reloads the settings.
		keyWayBox2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (keyWayBox2.isChecked()) {
					String msg = getResources().getString(R.string.remote_boot_activ_alert) + getResources().getString(R.string.remote_boot_discharge_alert);
					AlertDialog.Builder builder = new AlertDialog.Builder(CarKEY.this);
					builder.setMessage(msg).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestDeviceSetInfo();
							dialog.dismiss();
						}

					}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							keyWayState = "0-1-0-0-0-0";
							sendCommand("CABWAYN", keyWayState, 1);
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else {
					keyWayState = "0-0-0-0-0-0";
					sendCommand("CABWAYN", keyWayState, 1);
				}
			}
		});
		// Third way box: on confirm it sends "0-0-1-0-0-0".
		keyWayBox3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (keyWayBox3.isChecked()) {
					String msg = getResources().getString(R.string.remote_boot_activ_alert) + getResources().getString(R.string.horn_alert);
					AlertDialog.Builder builder = new AlertDialog.Builder(CarKEY.this);
					builder.setMessage(msg).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestDeviceSetInfo();
							dialog.dismiss();
						}

					}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							keyWayState = "0-0-1-0-0-0";
							sendCommand("CABWAYN", keyWayState, 1);
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else {
					keyWayState = "0-0-0-0-0-0";
					sendCommand("CABWAYN", keyWayState, 1);
				}
			}
		});
		// Fourth way box: on confirm it sends "0-0-0-1-0-0".
		keyWayBox4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (keyWayBox4.isChecked()) {
					String msg = getResources().getString(R.string.remote_boot_activ_alert) + getResources().getString(R.string.car_open_alert);
					AlertDialog.Builder builder = new AlertDialog.Builder(CarKEY.this);
					builder.setMessage(msg).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestDeviceSetInfo();
							dialog.dismiss();
						}

					}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							keyWayState = "0-0-0-1-0-0";
							sendCommand("CABWAYN", keyWayState, 1);
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else {
					keyWayState = "0-0-0-0-0-0";
					sendCommand("CABWAYN", keyWayState, 1);
				}
			}
		});
		// Fifth way box: on confirm it sends "0-0-0-0-1-0".
		keyWayBox5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (keyWayBox5.isChecked()) {
					String msg = getResources().getString(R.string.remote_boot_activ_alert) + getResources().getString(R.string.unlock_alert);
					AlertDialog.Builder builder = new AlertDialog.Builder(CarKEY.this);
					builder.setMessage(msg).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestDeviceSetInfo();
							dialog.dismiss();
						}

					}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							keyWayState = "0-0-0-0-1-0";
							sendCommand("CABWAYN", keyWayState, 1);
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else {
					keyWayState = "0-0-0-0-0-0";
					sendCommand("CABWAYN", keyWayState, 1);
				}
			}
		});
		// Sixth way box: on confirm it sends "0-0-0-0-0-1".
		keyWayBox6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (keyWayBox6.isChecked()) {
					String msg = getResources().getString(R.string.remote_boot_activ_alert) + getResources().getString(R.string.lock_alert);
					AlertDialog.Builder builder = new AlertDialog.Builder(CarKEY.this);
					builder.setMessage(msg).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestDeviceSetInfo();
							dialog.dismiss();
						}

					}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							keyWayState = "0-0-0-0-0-1";
							sendCommand("CABWAYN", keyWayState, 1);
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else {
					keyWayState = "0-0-0-0-0-0";
					sendCommand("CABWAYN", keyWayState, 1);
				}
			}
		});
		// A key-number click forces its box back to checked, so clicking the selected box does not
		// clear it. It then sends the nine-part string with no confirmation; the other eight boxes
		// clear only when a later refresh runs.
		keyNumBox1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyNumBox1.setChecked(true);
				keyWayState = "1-0-0-0-0-0-0-0-0";
				sendCommand("CABKEYN", keyWayState, 3);
			}
		});
		// Second key number, sent as "0-1-0-0-0-0-0-0-0"; boxes three to nine repeat this with the
		// 1 moved one place right each time.
		keyNumBox2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyNumBox2.setChecked(true);
				keyWayState = "0-1-0-0-0-0-0-0-0";
				sendCommand("CABKEYN", keyWayState, 3);
			}
		});
		keyNumBox3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyNumBox3.setChecked(true);
				keyWayState = "0-0-1-0-0-0-0-0-0";
				sendCommand("CABKEYN", keyWayState, 3);
			}
		});
		keyNumBox4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyNumBox4.setChecked(true);
				keyWayState = "0-0-0-1-0-0-0-0-0";
				sendCommand("CABKEYN", keyWayState, 3);
			}
		});
		keyNumBox5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyNumBox5.setChecked(true);
				keyWayState = "0-0-0-0-1-0-0-0-0";
				sendCommand("CABKEYN", keyWayState, 3);
			}
		});
		keyNumBox6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyNumBox6.setChecked(true);
				keyWayState = "0-0-0-0-0-1-0-0-0";
				sendCommand("CABKEYN", keyWayState, 3);
			}
		});
		keyNumBox7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyNumBox7.setChecked(true);
				keyWayState = "0-0-0-0-0-0-1-0-0";
				sendCommand("CABKEYN", keyWayState, 3);
			}
		});
		keyNumBox8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyNumBox8.setChecked(true);
				keyWayState = "0-0-0-0-0-0-0-1-0";
				sendCommand("CABKEYN", keyWayState, 3);
			}
		});
		keyNumBox9.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				keyNumBox9.setChecked(true);
				keyWayState = "0-0-0-0-0-0-0-0-1";
				sendCommand("CABKEYN", keyWayState, 3);
			}
		});
		// Sends CABVER with an empty parameter; its polled responseMsg decides whether
		// showOtaConfirm appears.
		findViewById(R.id.version_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendCommand("CABVER", "", 3);
			}
		});
		// Draws the intent-supplied states before any server reply, which is why those extras must
		// be non-null.
		refreshCheckBoxes();
	}

	/**
	 * Confirming sends CABOTA with an empty parameter, which goes through the same command,
	 * spinner and poll cycle; cancelling only closes the dialog.
	 */
	protected void showOtaConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(CarKEY.this);
		builder.setMessage(R.string.ota_tip).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendCommand("CABOTA", "", 1);
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

}
