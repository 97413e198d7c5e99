/*
 * Shows and edits a tracked device's alarm settings: nine alarm checkboxes, an alarm interval and
 * an optional daily time window, all kept on the server as one dash-separated string. onCreate
 * finds the device model, wires the views and sends a GetWarnSwitch request. onResponse with
 * request code 0 parses that string into the views and clears the loading flag. User edits go
 * through submitWarnSwitch, which rebuilds the whole string from the current views and the
 * alarmInterval field and sends SetWarnSwitch. A successful save (request code 1) triggers a fresh
 * read, so the screen shows what the server stored; the device model decides how many interval
 * choices appear and whether two rows are hidden.
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.yunyeliankong.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import common.ApiRequest;
import common.SessionStore;

public class AlarmSet2 extends BaseActivity implements OnCheckedChangeListener, ApiRequest.ResponseListener {
	CheckBox warnSwitch0;
	CheckBox warnSwitch1;
	CheckBox warnSwitch2;
	CheckBox warnSwitch3;
	CheckBox warnSwitch4;
	CheckBox warnSwitch5;
	CheckBox warnSwitch6;
	CheckBox warnSwitch7;
	CheckBox warnSwitch8;
	CheckBox timeWindowSwitch;
	TextView intervalText;
	TextView startTimeText;
	TextView endTimeText;
	/**
	 * Value sent in slot 7 of the settings string. It is set from each read and from the interval
	 * buttons; the buttons only ever write 0, 70, 120, 300 or 600, but a read can store any
	 * integer.
	 */
	int alarmInterval;
	/**
	 * Stays true until the first read with state 0, so onCheckedChanged sends nothing while
	 * onResponse is still filling in the checkboxes.
	 */
	boolean loading = true;
	RelativeLayout endTimeLayout;
	RelativeLayout windowRow4;
	RelativeLayout startTimeLayout;
	View windowRow1, windowRow2, windowRow3;
	/**
	 * Starts at the current time and keeps the last picked start time; it also seeds the start
	 * picker's initial hour and minute.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();
	private Date startTime, endTime;
	/**
	 * Stays 0 unless onCreate finds a model. The value 1107 selects the longer interval menu and
	 * hides two rows.
	 */
	private int deviceModel;
	/**
	 * 24-hour, two-digit format, so a pick of 8:05 becomes "08:05", the same shape as the window
	 * times inside the settings string.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	private void requestWarnSwitch() {
		// The second argument is the request code that onResponse switches on; 0 here selects the
		// branch that parses the settings into the views.
		ApiRequest request = new ApiRequest(this, 0, (String) getResources().getText(2131689941), "GetWarnSwitch");
		HashMap<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("DeviceID", SessionStore.getInstance(this).getDeviceId());

		request.setResponseListener(this);
		request.execute(parameter);
	}

	private void submitWarnSwitch() {
		// Request code 1 sends the reply to onResponse's else branch, which re-reads the settings
		// on success.
		ApiRequest request = new ApiRequest(this, 1, (String) getResources().getText(2131689941), "SetWarnSwitch");
		HashMap<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("DeviceID", SessionStore.getInstance(this).getDeviceId());
		// The string sent is ten dash-separated fields: switches 0 to 6 as 1 or 0, then the
		// interval value in slot 7 (not warnSwitch7), then warnSwitch8, then the time-window flag
		// followed by "#start#end". For example, all on, interval 120 and a window from 08:00 to
		// 18:00 gives "1-1-1-1-1-1-1-120-1-1#08:00#18:00". Fields are read back by position, so
		// their order must match onResponse.
		String warnSwitch = (warnSwitch0.isChecked() ? "1" : "0") + "-" + (warnSwitch1.isChecked() ? "1" : "0") + "-" + (warnSwitch2.isChecked() ? "1" : "0") + "-" + (warnSwitch3.isChecked() ? "1" : "0")
				+ "-" + (warnSwitch4.isChecked() ? "1" : "0") + "-" + (warnSwitch5.isChecked() ? "1" : "0") + "-" + (warnSwitch6.isChecked() ? "1" : "0") + "-" + alarmInterval + "-" + (warnSwitch8.isChecked() ? "1" : "0") + "-" + (timeWindowSwitch.isChecked() ? "1" : "0") +
				"#" + startTimeText.getText().toString() + "#" + endTimeText.getText().toString();
		// The whole string is sent on every change, so each submit also resends the current state
		// of every other field.
		parameter.put("WarnSwitch", warnSwitch);
		request.setResponseListener(this);
		request.execute(parameter);
	}

	@Override
	public void onResponse(String url, int requestCode, String body) {
		// Code 0 is the read; any other code is treated as the reply to a save.
		if (requestCode == 0) {
			try {
				JSONObject object = new JSONObject(body);
				// A non-zero state skips parsing and leaves loading unchanged.
				if (object.getInt("state") == 0) {
					try {
						String warnSwitch = object.getString("warnSwitch");
						// An empty or null value falls back to all ten fields on, the window
						// spanning the whole day.
						if (warnSwitch == null || warnSwitch.length() == 0)
							warnSwitch = "1-1-1-1-1-1-1-1-1-1#00:00#23:59";
						// With the fallback string the split yields ten fields, and the last one
						// still holds "1#00:00#23:59" because only '-' is split on.
						String[] fields = warnSwitch.split("-");
						// Each slot is parsed as an integer and only exactly 1 checks its box, so
						// "0" or "2" both leave it unchecked.
						warnSwitch0.setChecked(Integer.parseInt(fields[0]) == 1);
						warnSwitch1.setChecked(Integer.parseInt(fields[1]) == 1);
						warnSwitch2.setChecked(Integer.parseInt(fields[2]) == 1);
						warnSwitch3.setChecked(Integer.parseInt(fields[3]) == 1);
						warnSwitch4.setChecked(Integer.parseInt(fields[4]) == 1);
						warnSwitch5.setChecked(Integer.parseInt(fields[5]) == 1);
						warnSwitch6.setChecked(Integer.parseInt(fields[6]) == 1);
						// warnSwitch7 reads the same slot 7 as the interval, so it is checked only
						// when that slot is exactly 1; a stored 120 leaves it unchecked.
						warnSwitch7.setChecked(Integer.parseInt(fields[7]) == 1);
						warnSwitch8.setChecked(Integer.parseInt(fields[8]) == 1);
						alarmInterval = Integer.parseInt(fields[7]);
						// Picks the interval label shown to the user. 0 and any value not listed
						// share one label, so a stored 45 displays the same as 0.
						switch (alarmInterval) {
						case 0:
							intervalText.setText(2131689724);
							break;
						case 70:
							intervalText.setText(2131689638);
							break;
						case 120:
							intervalText.setText(2131689635);
							break;
						case 300:
							intervalText.setText(2131689636);
							break;
						case 600:
							intervalText.setText(2131689637);
							break;
						default:
							intervalText.setText(2131689724);
							break;
						}

						// Field 9 joins the window flag and both times with '#', e.g.
						// "1#08:00#18:00" splits into ["1", "08:00", "18:00"], where index 0 is
						// the flag.
						String timeWin[] = fields[9].split("#");
						timeWindowSwitch.setChecked(Integer.parseInt(timeWin[0]) == 1);

						if (Integer.parseInt(timeWin[0]) == 1) {// 是否开启时间段
							// The start and end rows and the four other window rows are shown or
							// hidden together, so the times can be edited only while the flag is
							// 1.
							endTimeLayout.setVisibility(View.VISIBLE);
							windowRow4.setVisibility(View.VISIBLE);
							startTimeLayout.setVisibility(View.VISIBLE);
							windowRow1.setVisibility(View.VISIBLE);
							windowRow2.setVisibility(View.VISIBLE);
							windowRow3.setVisibility(View.VISIBLE);
						} else {
							endTimeLayout.setVisibility(View.GONE);
							windowRow4.setVisibility(View.GONE);
							startTimeLayout.setVisibility(View.GONE);
							windowRow1.setVisibility(View.GONE);
							windowRow2.setVisibility(View.GONE);
							windowRow3.setVisibility(View.GONE);
						}
						// The times are kept exactly as received. submitWarnSwitch sends these
						// texts back, so they keep the server's format until a picker replaces
						// one.
						startTimeText.setText(timeWin[1]);
						endTimeText.setText(timeWin[2]);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// After this, every checked-state change sends a save.
					loading = false;
				} else {
					Toast.makeText(this, 2131689890, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				JSONObject object = new JSONObject(body);
				if (object.getInt("state") == 0) {
					// The save succeeded; re-reading below refreshes every view, including
					// intervalText, which the interval buttons never set directly.
					Toast.makeText(this, 2131690187, 3000).show();
					requestWarnSwitch();
				} else {
					Toast.makeText(this, 2131689890, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(2131690258);
		builder.setTitle(2131690039);
		builder.setPositiveButton(2131689769, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The session's logged-in flag is cleared before the application-wide exit call.
				SessionStore.getInstance(AlarmSet2.this).setLoggedIn(false);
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

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!loading)
			submitWarnSwitch();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2131427363);
		// In login mode 0, the shared device list is scanned for the entry whose id equals the
		// session's device id, and its model is used. Otherwise the session supplies the model
		// directly. If no entry matches, deviceModel keeps its default 0. An entry that fails to
		// parse is logged and skipped.
		if (SessionStore.getInstance(AlarmSet2.this).getLoginMode() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				JSONObject object;
				try {
					object = Application.getDeviceList().getJSONObject(i);
					if (SessionStore.getInstance(AlarmSet2.this).getDeviceId() == object.getInt("id")) {
						deviceModel = object.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = SessionStore.getInstance(AlarmSet2.this).getDeviceModel();
		}
		startTimeText = (TextView) findViewById(R.id.startTime);
		endTimeText = (TextView) findViewById(R.id.endTime);
		endTimeLayout = (RelativeLayout) findViewById(R.id.endTimeLayout);
		windowRow4 = (RelativeLayout) findViewById(R.id.endTimeLayout2);
		startTimeLayout = (RelativeLayout) findViewById(R.id.startTimeLayout);
		windowRow1 = findViewById(R.id.row1);
		windowRow2 = findViewById(R.id.row2);
		windowRow3 = findViewById(R.id.row3);
		// The on-screen back view finishes at once, without the exit dialog that the hardware back
		// key opens.
		findViewById(R.id.backv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Opens the AlarmSetRecord screen on top of this one.
		findViewById(R.id.setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AlarmSet2.this, AlarmSetRecord.class);
				startActivity(intent);
			}
		});

		intervalText = (TextView) findViewById(R.id.alarmInterval);
		findViewById(R.id.toUpdateInterval).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Model 1107 gets five choices (70, 120, 300, 600 and 0). Other models get four,
				// without 600.
				if (deviceModel == 1107) {
					final LinearLayout buttons = new LinearLayout(AlarmSet2.this);
					final Button btn1m = new Button(AlarmSet2.this);
					final Button btn2m = new Button(AlarmSet2.this);
					final Button btn5m = new Button(AlarmSet2.this);
					final Button btn10m = new Button(AlarmSet2.this);
					final Button btnClose = new Button(AlarmSet2.this);
					buttons.setOrientation(LinearLayout.VERTICAL);
					btn1m.setText(getResources().getString(2131689638));
					btn2m.setText(getResources().getString(2131689635));
					btn5m.setText(getResources().getString(2131689636));
					btn10m.setText(getResources().getString(2131689637));
					btnClose.setText(getResources().getString(2131689724));
					btn1m.setBackgroundResource(2131492945);
					btn2m.setBackgroundResource(2131492945);
					btn5m.setBackgroundResource(2131492945);
					btn10m.setBackgroundResource(2131492945);
					btnClose.setBackgroundResource(2131492945);
					buttons.setPadding(50, 20, 50, 0);
					buttons.addView(btn1m);
					buttons.addView(btn2m);
					buttons.addView(btn5m);
					buttons.addView(btn10m);
					buttons.addView(btnClose);
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setTitle(getResources().getString(2131690229)).setView(buttons).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// The dialog is created before the button listeners so that each listener can
					// capture it and dismiss it after submitting.
					final AlertDialog dialog = builder.create();
					dialog.show();
					// Each choice writes alarmInterval before submitting, because submitWarnSwitch
					// reads that field; tapping this button sends 70 in slot 7.
					btn1m.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alarmInterval = 70;
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					btn2m.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alarmInterval = 120;
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					btn5m.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alarmInterval = 300;
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					btn10m.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alarmInterval = 600;
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					// The last choice sends 0, which onResponse later labels the same as any
					// unknown value.
					btnClose.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alarmInterval = 0;
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
				} else {
					// Same menu without the 600 choice, used for every model other than 1107.
					final LinearLayout buttons = new LinearLayout(AlarmSet2.this);
					final Button btn1m = new Button(AlarmSet2.this);
					final Button btn2m = new Button(AlarmSet2.this);
					final Button btn5m = new Button(AlarmSet2.this);
					final Button btnClose = new Button(AlarmSet2.this);
					buttons.setOrientation(LinearLayout.VERTICAL);
					btn1m.setText(getResources().getString(2131689638));
					btn2m.setText(getResources().getString(2131689635));
					btn5m.setText(getResources().getString(2131689636));
					btnClose.setText(getResources().getString(2131689724));
					btn1m.setBackgroundResource(2131492945);
					btn2m.setBackgroundResource(2131492945);
					btn5m.setBackgroundResource(2131492945);
					btnClose.setBackgroundResource(2131492945);
					buttons.setPadding(50, 20, 50, 0);
					buttons.addView(btn1m);
					buttons.addView(btn2m);
					buttons.addView(btn5m);
					buttons.addView(btnClose);
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setTitle(getResources().getString(2131690229)).setView(buttons).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
					// Same pattern as the longer menu: set the value, submit, then dismiss.
					btn1m.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alarmInterval = 70;
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					btn2m.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alarmInterval = 120;
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					btn5m.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alarmInterval = 300;
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					btnClose.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alarmInterval = 0;
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
				}
			}
		});
		// All checkboxes are looked up before requestWarnSwitch below, because onResponse writes
		// to them and to the other views found above.
		warnSwitch0 = (CheckBox) findViewById(R.id.warnSwitch0);
		warnSwitch1 = (CheckBox) findViewById(R.id.warnSwitch1);
		warnSwitch2 = (CheckBox) findViewById(R.id.warnSwitch2);
		warnSwitch3 = (CheckBox) findViewById(R.id.warnSwitch3);
		warnSwitch4 = (CheckBox) findViewById(R.id.warnSwitch4);
		warnSwitch5 = (CheckBox) findViewById(R.id.warnSwitch5);
		warnSwitch6 = (CheckBox) findViewById(R.id.warnSwitch6);
		warnSwitch7 = (CheckBox) findViewById(R.id.warnSwitch7);
		warnSwitch8 = (CheckBox) findViewById(R.id.warnSwitch8);
		timeWindowSwitch = (CheckBox) findViewById(R.id.timeWindowSwitch);

		// The first read; until it succeeds, loading stays true.
		requestWarnSwitch();

		// Model 1107 hides these two rows, but the string still carries every slot.
		if (deviceModel == 1107) {
			findViewById(R.id.robRow).setVisibility(View.GONE);
			findViewById(R.id.whiteLine).setVisibility(View.GONE);
		}
		// A click listener runs after the checkbox has already toggled, so isChecked() being false
		// means the user just turned it off. Turning it off asks for confirmation; turning it on
		// submits at once. Cancel puts the check back with setChecked(true), which does not fire
		// this click listener, so nothing is sent.
		warnSwitch0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!warnSwitch0.isChecked()) {
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setMessage(2131689642).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							warnSwitch0.setChecked(true);
							dialog.dismiss();
						}
					}).setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming sends the string with this box now off.
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else
					submitWarnSwitch();
			}
		});
		// Same confirm-on-uncheck pattern as warnSwitch0, for slot 1.
		warnSwitch1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!warnSwitch1.isChecked()) {
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setMessage(2131689642).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							warnSwitch1.setChecked(true);
							dialog.dismiss();
						}
					}).setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else
					submitWarnSwitch();
			}
		});
		// Same confirm-on-uncheck pattern, for slot 2.
		warnSwitch2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!warnSwitch2.isChecked()) {
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setMessage(2131689642).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							warnSwitch2.setChecked(true);
							dialog.dismiss();
						}
					}).setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else
					submitWarnSwitch();
			}
		});
		// Same confirm-on-uncheck pattern, for slot 3.
		warnSwitch3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!warnSwitch3.isChecked()) {
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setMessage(2131689642).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							warnSwitch3.setChecked(true);
							dialog.dismiss();
						}
					}).setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else
					submitWarnSwitch();
			}
		});
		// Same confirm-on-uncheck pattern, for slot 4.
		warnSwitch4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!warnSwitch4.isChecked()) {
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setMessage(2131689642).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							warnSwitch4.setChecked(true);
							dialog.dismiss();
						}
					}).setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else
					submitWarnSwitch();
			}
		});
		// Same confirm-on-uncheck pattern, for slot 5.
		warnSwitch5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!warnSwitch5.isChecked()) {
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setMessage(2131689642).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							warnSwitch5.setChecked(true);
							dialog.dismiss();
						}
					}).setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else
					submitWarnSwitch();
			}
		});
		// Same confirm-on-uncheck pattern, for slot 6.
		warnSwitch6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!warnSwitch6.isChecked()) {
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setMessage(2131689642).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							warnSwitch6.setChecked(true);
							dialog.dismiss();
						}
					}).setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else
					submitWarnSwitch();
			}
		});
		// Same pattern, but submitWarnSwitch does not read this box, since slot 7 carries
		// alarmInterval instead.
		warnSwitch7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!warnSwitch7.isChecked()) {
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setMessage(2131689642).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							warnSwitch7.setChecked(true);
							dialog.dismiss();
						}
					}).setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else
					submitWarnSwitch();
			}
		});
		// Same confirm-on-uncheck pattern, for slot 8.
		warnSwitch8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!warnSwitch8.isChecked()) {
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setMessage(2131689642).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							warnSwitch8.setChecked(true);
							dialog.dismiss();
						}
					}).setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else
					submitWarnSwitch();
			}
		});
		// Same pattern for the window flag. The window rows do not change visibility here; they
		// update only when the save's re-read reaches onResponse.
		timeWindowSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!timeWindowSwitch.isChecked()) {
					Builder builder = new AlertDialog.Builder(AlarmSet2.this);
					builder.setMessage(2131689642).setNegativeButton(getString(2131689680), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							timeWindowSwitch.setChecked(true);
							dialog.dismiss();
						}
					}).setPositiveButton(getString(2131689769), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitWarnSwitch();
							dialog.dismiss();
						}
					});
					builder.create();
					builder.show();
				} else
					submitWarnSwitch();
			}
		});
		// The picker opens at startCalendar's time (the current time until the first pick), not at
		// the displayed text. A pick of 7:30 becomes "07:30" in the text and is sent at once.
		startTimeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(AlarmSet2.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						startCalendar.set(Calendar.HOUR_OF_DAY, hour);
						startCalendar.set(Calendar.MINUTE, minute);
						startTime = startCalendar.getTime();
						startTimeText.setText(timeFormat.format(startTime));
						submitWarnSwitch();
					}
				}, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true).show();
			}
		});
		// Mirrors the start picker, using endCalendar and endTimeText.
		endTimeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(AlarmSet2.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						endCalendar.set(Calendar.HOUR_OF_DAY, hour);
						endCalendar.set(Calendar.MINUTE, minute);
						endTime = endCalendar.getTime();
						endTimeText.setText(timeFormat.format(endTime));
						submitWarnSwitch();
					}
				}, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), true).show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses are consumed, and only the first one (no repeat) opens the exit dialog.
		// Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}
		// Returns true for every back press, including repeats, so default back handling never
		// finishes the activity; leaving goes through the exit dialog or the on-screen back view.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
