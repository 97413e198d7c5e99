/*
 * Shows and edits a tracking device's call settings: three phone slots, each holding a number and
 * two on/off flags, plus an LBS switch, a car number and a description. loadDeviceDetail sends a
 * GetDeviceDetail request (type 0) from onCreate and from every onResume. onResponse splits each
 * "number-flag-flag" string into the views and keeps it as a baseline. Text watchers, clear
 * buttons and checkbox clicks call refreshViewState, which rebuilds those strings from the views
 * and enables Save only when they differ from the baseline. saveDevice posts UpdateDevice (type
 * 1), and the on-screen back button offers to save when hasChanges is set. Slot 1's number has no
 * text watcher; its row and clear button open dialogs that lead to BindPhoneChange, or only an
 * info dialog when loginType is "0".
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.yunyeliankong.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import common.ApiRequest;
import common.DeviceActionDialog;
import common.SessionStore;

public class PhoneInfo extends BaseActivity implements
		ApiRequest.ResponseListener {

	/**
	 * Last values loaded from the server for each slot, in "number-flag-flag" form.
	 * refreshViewState compares the rebuilt view strings against them. They stay null until a
	 * response carries the matching key, and while any is null the comparison can never match.
	 */
	String phone1Setting;
	String phone2Setting;
	String phone3Setting;
	/**
	 * Read from the launching intent's "loginType" extra. Several handlers call equals on it, so
	 * the intent must supply it.
	 */
	private String loginType;
	/**
	 * Set only by refreshViewState and read by the back button handler to decide whether to prompt
	 * before leaving.
	 */
	private boolean hasChanges;

	@Override
	public void onResponse(String urlAction, int type, String responseData) {
		try {
			JSONObject json = new JSONObject(responseData);
			int status = json.getInt("state");
			switch (type) {
			case 0: {
				// A state of 0 means the load succeeded. Any other state only shows the getfailed
				// toast.
				if (status == 0) {

					if (json.has("phoneCall1")) {
						try {
							phone1Setting = json.getString("phoneCall1");
							if (phone1Setting == null
									|| phone1Setting.length() == 0) {
								// An empty value is replaced so that the split below still yields
								// three parts: "-1-1" splits into ["", "1", "1"], giving an empty
								// number with both checkboxes ticked.
								phone1Setting = "-1-1";
							}

							// For example, "12345-1-0" becomes ["12345", "1", "0"]: 12345 goes
							// into all three phone-1 text views, the first checkbox is ticked and
							// the second is cleared.
							String[] phoneList1 = phone1Setting.split("-");
							((TextView)findViewById(R.id.phone_1)).setText(phoneList1[0]);
							((TextView)findViewById(R.id.phone1_value_first)).setText(phoneList1[0]);
							((TextView)findViewById(R.id.phone1_value_second)).setText(phoneList1[0]);
							// A non-empty number shows the active clear-button drawable; an empty
							// one shows the normal drawable.
							if(phoneList1[0] != "" && phoneList1[0].length() > 0){
								clearButton1.setBackgroundResource(R.drawable.clear_button);
							}else{
								clearButton1.setBackgroundResource(R.drawable.clear_button_normal);
							}
							// The slot 1 number is also kept in the session store as the bound
							// phone.
							SessionStore.getInstance(PhoneInfo.this)
									.setBindPhone(phoneList1[0]);
							// Only the exact value 1 ticks a box; any other integer clears it. A
							// non-numeric flag throws NumberFormatException, which this catch
							// block does not handle.
							if (Integer.parseInt(phoneList1[1]) == 1) {
								phone1FirstCheck.setChecked(true);
							} else {
								phone1FirstCheck.setChecked(false);
							}

							if (Integer.parseInt(phoneList1[2]) == 1) {
								phone1SecondCheck.setChecked(true);
							} else {
								phone1SecondCheck.setChecked(false);
							}
						}catch(JSONException ex){
							ex.printStackTrace();
						}
					}
					if (json.has("phoneCall2")) {
						try {
							phone2Setting = json
									.getString("phoneCall2");
							if (phone2Setting == null
									|| phone2Setting.length() == 0) {
								phone2Setting = "-1-1";
							}

							// Calling setText on phone_2 fires its text watcher, which calls
							// refreshViewState before the remaining slots are loaded. The call at
							// the end of this branch then settles the final Save state.
							String[] phoneList2 = phone2Setting.split("-");
							((EditText) findViewById(R.id.phone_2))
									.setText(phoneList2[0]);
							((TextView) findViewById(R.id.phone2_value_first))
									.setText(phoneList2[0]);

							if (Integer.parseInt(phoneList2[1]) == 1) {
								phone2FirstCheck.setChecked(true);
							} else {
								phone2FirstCheck.setChecked(false);
							}

							if (Integer.parseInt(phoneList2[2]) == 1) {
								phone2SecondCheck.setChecked(true);
							} else {
								phone2SecondCheck.setChecked(false);
							}

							if(phoneList2[0] != "" && phoneList2[0].length() > 0){
								clearButton2.setBackgroundResource(R.drawable.clear_button);
							}else{
								clearButton2.setBackgroundResource(R.drawable.clear_button_normal);
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}

					if (json.has("phoneCall3")) {
						try {
							phone3Setting = json
									.getString("phoneCall3");
							if (phone3Setting == null
									|| phone3Setting.length() == 0) {
								phone3Setting = "-1-1";
							}
							String[] phoneList3 = phone3Setting.split("-");
							((EditText) findViewById(R.id.phone_3))
									.setText(phoneList3[0]);
							((TextView) findViewById(R.id.phone3_value_first))
									.setText(phoneList3[0]);
							if(phoneList3[0] != "" && phoneList3[0].length() > 0){
								clearButton3.setBackgroundResource(R.drawable.clear_button);
							}else{
								clearButton3.setBackgroundResource(R.drawable.clear_button_normal);
							}
							if (Integer.parseInt(phoneList3[1]) == 1) {
								phone3FirstCheck.setChecked(true);
							} else {
								phone3FirstCheck.setChecked(false);
							}

							if (Integer.parseInt(phoneList3[2]) == 1) {
								phone3SecondCheck.setChecked(true);
							} else {
								phone3SecondCheck.setChecked(false);
							}
						} catch (JSONException ex) {
							ex.printStackTrace();
						}

					}
					// The LBS flag is applied only when its value is non-empty, and only "1" ticks
					// it. It is not part of the change comparison.
					if (json.has("glLbs")) {
						String glLbs = json.getString("glLbs");
						if (glLbs.length() > 0) {
							glLbsCheck.setChecked(Integer.parseInt(json.getString("glLbs")) == 1);
						}
					}

					if (json.has("carNum")) {
						((EditText) findViewById(R.id.car_num)).setText(json
								.getString("carNum"));
					}

					if (json.has("desc")) {
						((EditText) findViewById(R.id.desc)).setText(json
								.getString("desc"));
					}

					// Runs after all three settings are stored, so the comparison uses the fresh
					// baseline and Save starts disabled when nothing differs.
					refreshViewState();
				} else {
					Toast.makeText(this, R.string.getfailed, Toast.LENGTH_LONG)
							.show();
				}

				break;
			}
			default: {
				// Type 6 opens the Web activity on the returned "url" with the helper title. For
				// any other type, the state picks the message: 2003 shows no permission, 2005
				// shows the rebind message and reloads the details, and any other state shows the
				// device-not-exists message.
				if (type == 6) {

					Intent intent = new Intent();
					intent.putExtra("url", json.getString("url"));
					intent.putExtra("title", getResources().getString(R.string.helper));
					intent.setClass(PhoneInfo.this, Web.class);
					startActivity(intent);
				} else if (status == 2003) {
					Toast.makeText(this, R.string.no_permission,
							Toast.LENGTH_LONG).show();
				} else if (status == 2005) {
					Toast.makeText(this, R.string.already_rebind,
							Toast.LENGTH_LONG).show();
					loadDeviceDetail();
				} else {
					Toast.makeText(this, R.string.the_device_not_exists,
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for the selected device's details with its time zone. Passing this as the listener
	 * makes onResponse receive the result with type 0.
	 */
	protected void loadDeviceDetail() {
		ApiRequest loadPhoneInfo = new ApiRequest(this, 0,
				(String) getResources().getText(R.string.uploading), "GetDeviceDetail");
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("DeviceID", SessionStore.getInstance(this).getSelectedDeviceId());
		args.put("TimeZones", SessionStore.getInstance(this).getTimeZone());
		loadPhoneInfo.setResponseListener(this);
		loadPhoneInfo.request(args);
	}

	/**
	 * Validates slots 2 and 3, then sends every field in one UpdateDevice request (type 1), whose
	 * response goes to the default branch of onResponse.
	 */
	protected void saveDevice() {
		String devicePhone2 = ((EditText) findViewById(R.id.phone_2)).getText()
				.toString();
		String devicePhone3 = ((EditText) findViewById(R.id.phone_3)).getText()
				.toString();
		// Each number must be empty or exactly 11 characters long. For example, a 10-character
		// entry in phone_2 fails and only shows the format toast. The length is measured on the
		// untrimmed text, while the trimmed text is what gets sent.
		if ((devicePhone2 == "" || devicePhone2.length() <= 0 || devicePhone2
				.length() == 11)
				&& (devicePhone3 == "" || devicePhone3.length() <= 0 || devicePhone3
				.length() == 11)) {

			ApiRequest saveSetting = new ApiRequest(this, 1,
					(String) getResources().getText(R.string.uploading), "UpdateDevice");
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("DeviceID", SessionStore.getInstance(this).getSelectedDeviceId());
			args.put("Desc", ((EditText) findViewById(R.id.desc)).getText().toString().trim());
			args.put("CarNum", ((EditText) findViewById(R.id.car_num)).getText().toString().trim());
			// Uses the same "number-flag-flag" format that onResponse parses. For example,
			// "12345678901" with only the first box ticked is sent as "12345678901-1-0".
			args.put("PhoneCall3", (((EditText) findViewById(R.id.phone_3)).getText().toString().trim()) + "-"
					+ (phone3FirstCheck.isChecked() ? "1" : "0") + "-" + (phone3SecondCheck.isChecked() ? "1" : "0"));
			args.put("PhoneCall2", (((EditText) findViewById(R.id.phone_2)).getText().toString().trim()) + "-"
					+ (phone2FirstCheck.isChecked() ? "1" : "0") + "-" + (phone2SecondCheck.isChecked() ? "1" : "0"));
			args.put("PhoneCall1", ((TextView) findViewById(R.id.phone_1)).getText().toString().trim() + "-"
					+ (phone1FirstCheck.isChecked() ? "1" : "0") + "-" + (phone1SecondCheck.isChecked() ? "1" : "0"));
			args.put("GlLBS", glLbsCheck.isChecked() ? "1" : "0");
			saveSetting.setResponseListener(this);
			saveSetting.request(args);
		} else {
			Toast.makeText(PhoneInfo.this, R.string.wrong_phone_num_format,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks for confirmation, then opens BindPhoneChange with bundleType "1". Cancel only closes
	 * the dialog.
	 */
	protected void showRebindDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PhoneInfo.this);
		builder.setMessage(R.string.rebind_message);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent();
						intent.putExtra("bundleType", "1");
						intent.setClass(PhoneInfo.this,
                                BindPhoneChange.class);
						startActivity(intent);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog

						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Rebuilds each slot's string exactly as saveDevice does and compares it with the loaded
	 * setting. Save is enabled and hasChanges set as soon as any slot differs. Car number,
	 * description and the LBS box are not compared, so editing only those leaves Save unchanged.
	 * It also recolours each flag label: blue when its box is ticked, grey when it is not.
	 */
	protected void refreshViewState() {
		String phone3Entry = ((EditText) findViewById(R.id.phone_3)).getText().toString().trim() + "-"
				+ (phone3FirstCheck.isChecked() ? "1" : "0") + "-"
				+ (phone3SecondCheck.isChecked() ? "1" : "0");
		String phone2Entry = ((EditText) findViewById(R.id.phone_2)).getText().toString().trim() + "-"
				+ (phone2FirstCheck.isChecked() ? "1" : "0") + "-"
				+ (phone2SecondCheck.isChecked() ? "1" : "0");
		String phone1Entry = ((TextView) findViewById(R.id.phone_1)).getText().toString().trim() + "-"
				+ (phone1FirstCheck.isChecked() ? "1" : "0") + "-"
				+ (phone1SecondCheck.isChecked() ? "1" : "0");

		// String.equals is used, so a null baseline (its key never loaded) counts as a difference.
		if (phone3Entry.equals(phone3Setting)
				&& phone2Entry.equals(phone2Setting)
				&& phone1Entry.equals(phone1Setting)) {
			hasChanges = false;
			findViewById(R.id.save).setBackgroundResource(
					R.drawable.sos_set_save_button_normal);
			findViewById(R.id.save).setEnabled(false);
		} else {
			hasChanges = true;
			findViewById(R.id.save).setBackgroundResource(
					R.drawable.sos_set_save);
			findViewById(R.id.save).setEnabled(true);
		}

		if (phone1FirstCheck.isChecked()) {
			phone1FirstView.setTextColor(Color.rgb(22, 180, 244));
		} else {
			phone1FirstView.setTextColor(Color.rgb(111, 111, 111));
		}
		if (phone1SecondCheck.isChecked()) {
			phone1SecondView.setTextColor(Color.rgb(22, 180, 244));
		} else {
			phone1SecondView.setTextColor(Color.rgb(111, 111, 111));
		}

		if (phone2FirstCheck.isChecked()) {
			phone2FirstView.setTextColor(Color.rgb(22, 180, 244));
		} else {
			phone2FirstView.setTextColor(Color.rgb(111, 111, 111));
		}

		if (phone2SecondCheck.isChecked()) {

			phone2SecondView.setTextColor(Color.rgb(22, 180, 244));
		} else {
			phone2SecondView.setTextColor(Color.rgb(111, 111, 111));
		}

		if (phone3FirstCheck.isChecked()) {
			phone3FirstView.setTextColor(Color.rgb(22, 180, 244));
		} else {
			phone3FirstView.setTextColor(Color.rgb(111, 111, 111));
		}

		if (phone3SecondCheck.isChecked()) {
			phone3SecondView.setTextColor(Color.rgb(22, 180, 244));
		} else {
			phone3SecondView.setTextColor(Color.rgb(111, 111, 111));
		}
	}

	/**
	 * Two flag checkboxes per phone slot, sent as "1" or "0" in the second and third parts of each
	 * slot string.
	 */
	CheckBox glLbsCheck;
	CheckBox phone1FirstCheck;
	CheckBox phone2FirstCheck;
	CheckBox phone3FirstCheck;
	CheckBox phone1SecondCheck;
	CheckBox phone2SecondCheck;
	CheckBox phone3SecondCheck;

	/**
	 * Label beside each flag checkbox, recoloured by refreshViewState to match the checkbox state.
	 */
	TextView phone1FirstView;
	TextView phone1SecondView;
	TextView phone2FirstView;
	TextView phone2SecondView;
	TextView phone3FirstView;
	TextView phone3SecondView;
	/**
	 * Clear buttons for the three slots. Their drawable switches between active and normal
	 * depending on whether the slot has text.
	 */
	ImageButton clearButton1;
	ImageButton clearButton2;
	ImageButton clearButton3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.phone_setting);

		final Intent intent = getIntent();
		loginType = intent.getStringExtra("loginType");

		glLbsCheck = (CheckBox) findViewById(R.id.gl_lbs);

		TextView deviceManagerText = (TextView) findViewById(R.id.header);
		phone1FirstCheck = (CheckBox) findViewById(R.id.phone1_first);
		phone2FirstCheck = (CheckBox) findViewById(R.id.phone2_first);
		phone3FirstCheck = (CheckBox) findViewById(R.id.phone3_first);
		phone1SecondCheck = (CheckBox) findViewById(R.id.phone1_second);
		phone2SecondCheck = (CheckBox) findViewById(R.id.phone2_second);
		phone3SecondCheck = (CheckBox) findViewById(R.id.phone3_second);
		phone1FirstView = (TextView) findViewById(R.id.phone1_first_text);
		phone1SecondView = (TextView) findViewById(R.id.phone1_second_text);
		phone2FirstView = (TextView) findViewById(R.id.phone2_first_text);
		phone2SecondView = (TextView) findViewById(R.id.phone2_second_text);
		phone3FirstView = (TextView) findViewById(R.id.phone3_first_text);
		phone3SecondView = (TextView) findViewById(R.id.phone3_second_text);
		clearButton1 = (ImageButton)findViewById(R.id.clear_phone1);
		clearButton2 = (ImageButton)findViewById(R.id.clear_phone2);
		clearButton3 = (ImageButton)findViewById(R.id.clear_phone3);
		((EditText) findViewById(R.id.phone_2)).setInputType(InputType.TYPE_CLASS_PHONE);
		((EditText) findViewById(R.id.phone_3)).setInputType(InputType.TYPE_CLASS_PHONE);

		findViewById(R.id.phone_2).clearFocus();
		(((EditText) findViewById(R.id.phone_2))).addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the clear button's look in step with whether the field holds text, then
				// re-evaluates the Save state on every edit.
				if(((EditText) findViewById(R.id.phone_2)).getText().toString().trim() != "" &&
						((EditText) findViewById(R.id.phone_2)).getText().toString().trim().length() > 0){
					clearButton2.setBackgroundResource(R.drawable.clear_button);
				}else{
					clearButton2.setBackgroundResource(R.drawable.clear_button_normal);
				}
				refreshViewState();
			}
		});

		findViewById(R.id.phone_3).clearFocus();
		(((EditText) findViewById(R.id.phone_3))).addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(((EditText) findViewById(R.id.phone_3)).getText().toString().trim() != "" &&
						((EditText) findViewById(R.id.phone_3)).getText().toString().trim().length() > 0){
					clearButton3.setBackgroundResource(R.drawable.clear_button);
				}else{
					clearButton3.setBackgroundResource(R.drawable.clear_button_normal);
				}
				refreshViewState();
			}
		});

		clearButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(((EditText) findViewById(R.id.phone_2))).setText("");
				// Clearing the field also fires the text watcher, so the drawable and Save state
				// are updated there as well.
				clearButton2.setBackgroundResource(R.drawable.clear_button_normal);
				refreshViewState();
			}
		});
		clearButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(((EditText) findViewById(R.id.phone_3))).setText("");
				clearButton3.setBackgroundResource(R.drawable.clear_button_normal);
				refreshViewState();
			}
		});

		(phone2FirstCheck).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshViewState();
			}
		});
		(phone3FirstCheck).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshViewState();
			}
		});

		(phone2SecondCheck).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshViewState();
			}
		});
		(phone3SecondCheck).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshViewState();
			}
		});
		// With loginType "0", the slot 1 flags are locked and the labels and header switch to the
		// call_me texts. Tapping the call_me row then shows only an information dialog.
		if (loginType.equals("0")) {
			((TextView) findViewById(R.id.call_me)).setText(R.string.call_me);
			((TextView) findViewById(R.id.first_row_label)).setText(
					R.string.first_row);
			((TextView) findViewById(R.id.second_row_label)).setText(
					R.string.second_row);
			((TextView) findViewById(R.id.header)).setText(R.string.call_me_title);
			((TextView) findViewById(R.id.phone1_remind)).setText(
                    R.string.phone1_remind);
			phone1FirstCheck.setEnabled(false);
			phone1SecondCheck.setEnabled(false);
			findViewById(R.id.call_me_layout).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
                                    PhoneInfo.this);
							builder.setMessage(R.string.call_me_and_ref9)
									.setPositiveButton(
											PhoneInfo.this
													.getString(R.string.ok_known),

											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

													dialog.dismiss();
												}
											});
							builder.create();
							builder.show();
						}
					});
		} else {
			// Otherwise the slot 1 flags are editable and refresh the Save state just like the
			// other slots.
			phone1FirstCheck.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					refreshViewState();
				}
			});
			phone1SecondCheck.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					refreshViewState();
				}
			});

		}

		// The on-screen back button prompts when there are unsaved changes. Choosing Save sends
		// the update but stays on the screen; Cancel discards the changes and closes it. With no
		// changes it closes at once.
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						if (hasChanges) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
                                    PhoneInfo.this);
							builder.setMessage(R.string.car_information_modified);
							builder.setPositiveButton(R.string.save,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											saveDevice();
											dialog.dismiss();
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// User cancelled the dialog

											dialog.dismiss();
											finish();
										}
									});
							builder.create().show();
						} else {
							finish();
						}
					}
				});

		findViewById(R.id.save).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						saveDevice();
					}
				});
		// Disabled until refreshViewState has compared the loaded values against the views.
		findViewById(R.id.save).setEnabled(false);

		// The slot 1 row and its clear button (below) share the same behaviour. With loginType "0"
		// they show an information dialog. Otherwise they open a DeviceActionDialog that shows
		// only its third and fourth buttons.
		findViewById(R.id.bind_phone_1_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (loginType.equals("0")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
                                    PhoneInfo.this);
							builder.setMessage(R.string.call_me_and_ref9)
									.setPositiveButton(
											PhoneInfo.this
													.getString(R.string.ok_known),

											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

													dialog.dismiss();
												}
											});
							builder.create();
							builder.show();
						} else {

							final DeviceActionDialog dialog = new DeviceActionDialog(
									PhoneInfo.this, R.style.Dialog);
							// The dialog is shown before its buttons are adjusted. The third
							// button leads to the rebind confirmation, and the fourth opens
							// BindPhoneChange with bundleType "0".
							dialog.show();
							dialog.firstButton.setVisibility(View.GONE);
							dialog.secondButton.setVisibility(View.GONE);
							dialog.fourthButton.setVisibility(View.VISIBLE);
							dialog.thirdButton.setText(R.string.rebind_phone);
							dialog.fourthButton.setText(R.string.set_password);
							dialog.thirdButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									showRebindDialog();
									dialog.cancel();
								}
							});
							dialog.fourthButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.putExtra("bundleType", "0");
									intent.setClass(PhoneInfo.this,
                                            BindPhoneChange.class);
									startActivity(intent);
									dialog.cancel();
								}
							});
						}
					}
				});
		findViewById(R.id.clear_phone1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (loginType.equals("0")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
                                    PhoneInfo.this);
							builder.setMessage(R.string.call_me_and_ref9)
									.setPositiveButton(
											PhoneInfo.this
													.getString(R.string.ok_known),

											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

													dialog.dismiss();
												}
											});
							builder.create();
							builder.show();
						} else {
							final DeviceActionDialog dialog = new DeviceActionDialog(
									PhoneInfo.this, R.style.Dialog);
							dialog.show();
							dialog.firstButton.setVisibility(View.GONE);
							dialog.secondButton.setVisibility(View.GONE);
							dialog.fourthButton.setVisibility(View.VISIBLE);
							dialog.thirdButton.setText(R.string.rebind_phone);
							dialog.fourthButton.setText(R.string.set_password);
							dialog.thirdButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									showRebindDialog();
									dialog.cancel();
								}
							});
							dialog.fourthButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.putExtra("bundleType", "0");
									intent.setClass(PhoneInfo.this,
                                            BindPhoneChange.class);
									startActivity(intent);
									dialog.cancel();
								}
							});
						}
					}
				});

		// In login mode 0, scans the cached device list for the entry whose id matches the
		// selected device, reads its model and cabCall, and stops at the first match. A
		// JSONException on one entry is printed and the scan moves on. In any other mode, both
		// values come from the session store instead.
		if (SessionStore.getInstance(PhoneInfo.this).getLoginMode() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject thisDevice;
					thisDevice = Application.getDeviceList().getJSONObject(i);
					if (SessionStore.getInstance(PhoneInfo.this).getSelectedDeviceId() == thisDevice
							.getInt("id")) {

						int model = thisDevice.getInt("model");
						int caiCall = thisDevice.getInt("cabCall");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			SessionStore.getInstance(PhoneInfo.this).getDeviceModel();

			SessionStore.getInstance(PhoneInfo.this).getCabCall();

		}

		loadDeviceDetail();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key closes the screen directly, without the unsaved-changes prompt
		// that the on-screen back button shows.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {

		// Reloads the details every time the screen returns to the foreground, so changes made in
		// BindPhoneChange appear here. The reload also replaces the baseline and any unsaved
		// edits.
		loadDeviceDetail();
		super.onResume();
	}
}
