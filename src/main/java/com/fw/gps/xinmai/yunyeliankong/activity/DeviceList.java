/*
 * Shows the signed-in user's devices in a list with tabs and a search box, and lets the user pick
 * one as the current device. The full device array comes from a GetDeviceList request and is kept
 * in Application. filterDevices copies the entries that match the active tab and search text into
 * devices, which DeviceAdapter renders. Picking a row copies its fields into SessionStore, posts
 * to handler to redraw, and broadcasts the chosen id. Replies arrive in onResponse: tag 6 opens
 * the SIM status page, and any other tag replaces the cached array and triggers a refresh through
 * handler.
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.yunyeliankong.R;
import com.fw.gps.xinmai.yunyeliankong.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import common.ApiRequest;
import common.SessionStore;
import common.DeviceActionDialog;

/**
 * Acts as its own click listener for the five tabs and as the response listener for every
 * ApiRequest it starts, telling the replies apart by tag.
 */
public class DeviceList extends BaseActivity implements OnClickListener, ApiRequest.ResponseListener {
	private ListView listView;
	private DeviceAdapter adapter;
	/**
	 * Holds only the entries that pass the current filter; filterDevices clears and refills it and
	 * then notifies the adapter, whose getCount reads its size.
	 */
	private List<JSONObject> devices;
	private Button allTab, fourthTab, status2Tab, status1Tab, status3Tab;
	private EditText searchBox;
	/**
	 * Index of the active tab (0 all, 1 to 3 the status tabs, 4 the fourth tab); the search
	 * watcher and handler re-run filterDevices with it, so a refresh keeps the current tab.
	 */
	private int selectedTab = 0;
	/**
	 * The counters feed the tab labels and are reset on each filter pass. selectedStatus is
	 * shared: row rendering and every click handler overwrite it with the status of the row they
	 * touch.
	 */
	int selectedDeviceId, totalCount, status1Count, status2Count, status3Count, status4Count, selectedStatus = 0;
	/**
	 * Starts at 0, so the first onResume sees a change whenever the session user id is non-zero.
	 */
	private int lastUserId;

	TextView titleText;

	/**
	 * Wires the tabs, the search box and the navigation buttons, attaches the adapter to the still
	 * empty devices list, then draws tab 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_list);

		allTab = (Button) this.findViewById(R.id.carAllTab);
		fourthTab = (Button) this.findViewById(R.id.fourthTab);
		status2Tab = (Button) this.findViewById(R.id.status2Tab);
		status1Tab = (Button) this.findViewById(R.id.status1Tab);
		searchBox = (EditText) this.findViewById(R.id.searchBox);
		titleText = (TextView) this.findViewById(R.id.deviceTitle);
		status3Tab = (Button) this.findViewById(R.id.status3Tab);
		ImageButton addButton = (ImageButton) findViewById(R.id.deviceListAddButton);

		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Re-filters on every edit and keeps the current tab; a blank box means no
				// keyword.
				filterDevices(selectedTab);
			}
		});

		titleText.setText(SessionStore.getInstance(DeviceList.this).getDisplayName());
		findViewById(R.id.backButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Starts the user list on top of this activity without finishing it.
						intent.setClass(DeviceList.this, UserList.class);
						startActivity(intent);
					}
				});
		findViewById(R.id.refreshButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reloads with the progress flag set; the result reaches onResponse and
						// then handler.
						loadDevices(true);
					}
				});
		findViewById(R.id.deviceListMouitorButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(DeviceList.this, Monitoring.class);
						startActivity(intent);
					}
				});
		findViewById(R.id.deviceListUserButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(DeviceList.this, UserList.class);
						startActivity(intent);
					}
				});

		allTab.setOnClickListener(this);
		fourthTab.setOnClickListener(this);
		status2Tab.setOnClickListener(this);
		status1Tab.setOnClickListener(this);
		status3Tab.setOnClickListener(this);

		// Created before the adapter is attached, since getCount reads its size on the first
		// layout.
		devices = new LinkedList<JSONObject>();

		listView = (ListView) this.findViewById(R.id.listview);


		adapter = new DeviceAdapter(DeviceList.this);

		listView.setAdapter(adapter);
		// A transparent hint keeps scrolling from painting a solid cache colour behind the rows.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Copies the tapped entry's fields into SessionStore in order; a missing key
				// throws JSONException part-way, leaving the fields already copied in place.
				try {
					SessionStore.getInstance(DeviceList.this)
							.setDeviceId(devices.get(position).getInt("id"));
					SessionStore.getInstance(DeviceList.this)
							.setDeviceName(devices.get(position).getString("name"));
					SessionStore.getInstance(DeviceList.this)
							.setSendCommand(devices.get(position).getString("sendCommand"));
					SessionStore.getInstance(DeviceList.this)
							.setDeviceModel(devices.get(position).getInt("model"));
					SessionStore.getInstance(DeviceList.this)
							.setDeviceVoice(devices.get(position).getInt("voice"));
					SessionStore.getInstance(DeviceList.this)
							.setDeviceSn(devices.get(position).getString("sn"));

					selectedDeviceId = devices.get(position).getInt("id");
					// status is either a plain integer or text with a dash, and the part before
					// the first dash is the code, so "2-x" gives 2.
					if (devices.get(position).getString("status").indexOf("-") >= 0) {
						String[] status = devices.get(position).getString("status")
								.split("-");
						selectedStatus = Integer.parseInt(status[0]);
					} else {
						selectedStatus = devices.get(position).getInt("status");
					}
					if (selectedStatus == 1 || selectedStatus == 2
							|| selectedStatus == 3) {
						SessionStore.getInstance(DeviceList.this)
								.setDeviceFlag("1");
					} else {
						SessionStore.getInstance(DeviceList.this)
								.setDeviceFlag("1");
					}
					// The redraw re-runs filterDevices so the orange bar moves to the new
					// selection; the broadcast comes after the selectedDeviceId assignment because
					// it sends that field.
					handler.sendEmptyMessage(0);
					sendDeviceBroadcast();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Draws from the cached array if one exists; otherwise filterDevices starts a load without
		// the progress flag.
		this.filterDevices(0);
	}

	/**
	 * Sends the last selected id as the deviceId extra under the action "com.fw.gps.device" and
	 * records that action in SessionStore, so callers set selectedDeviceId first.
	 */
	private void sendDeviceBroadcast() {
		Intent intent = new Intent();
		intent.putExtra("deviceId", selectedDeviceId);
		intent.setAction("com.fw.gps.device");
		SessionStore.getInstance(DeviceList.this).setBroadcastAction(
				"com.fw.gps.device");
		sendBroadcast(intent);
	}

	/**
	 * Renders rows from devices by position; getItem and getItemId return the position itself, so
	 * row data is always read from devices rather than through the adapter.
	 */
	private class DeviceAdapter extends BaseAdapter {
		private Context context;

		public DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RelativeLayout anchor;
			// Reuses a recycled row when the list offers one, so per-row values are set again on
			// each call.
			if (convertView == null) {
				anchor = (RelativeLayout) LayoutInflater.from(context).inflate(
						R.layout.device_list_item, parent, false);
			} else {
				anchor = (RelativeLayout) convertView;
			}
			try {

				anchor.setBackgroundColor(Color.WHITE);
				LinearLayout statusBar = (LinearLayout) anchor
						.findViewById(R.id.statusBar);
				// The row whose id equals the session device id gets an orange bar, and all other
				// rows get a white one.
				if (devices.get(position).getInt("id") == SessionStore
						.getInstance(DeviceList.this).getDeviceId()) {
					statusBar.setBackgroundColor(Color.rgb(255, 117, 0));
				} else {
					statusBar.setBackgroundColor(Color.WHITE);
				}

				final TextView description = (TextView) anchor
						.findViewById(R.id.description);
				LinearLayout descriptionParent = (LinearLayout) anchor
						.findViewById(R.id.descriptionline);
				TextView simExpire = (TextView) anchor.findViewById(R.id.simExpire);
				TextView phoneCount = (TextView) anchor.findViewById(R.id.phoneCount);
				TextView carNum = (TextView) anchor.findViewById(R.id.carNum);

				carNum.setText(devices.get(position).getString("sn"));
				final ImageView marker = (ImageView) anchor
						.findViewById(R.id.marker);
				Button reportButton = (Button) anchor.findViewById(R.id.reportButton);
				Button statusButton = (Button) anchor.findViewById(R.id.monitoringButton);
				TextView status = (TextView) anchor.findViewById(R.id.status);
				// isWarn arrives as a string and is parsed; a value of 1 later overrides the
				// status text and marker.
				int isWarn = Integer.valueOf(devices.get(position).getString(
						"isWarn"));
				String deviceStatus = "";
				// The text after the dash becomes the fallback label: "6-x" gives code 6 and label
				// "x", which is kept because the switch below has no case 6.
				if (devices.get(position).getString("status").indexOf("-") >= 0) {
					String[] s = devices.get(position).getString("status")
							.split("-");
					selectedStatus = Integer.parseInt(s[0]);
					if (s.length > 1) {
						deviceStatus = s[1];
					}
				} else {
					selectedStatus = devices.get(position).getInt("status");
				}
				// In either branch a missing description throws JSONException, and the catch then
				// skips the rest, so that row gets no click handlers or status text. An empty
				// description hides the line.
				if (!(selectedStatus == 1 || selectedStatus == 2
						|| selectedStatus == 3)
						|| !devices.get(position).has("description")) {
					if (devices.get(position).getString("description").length() <= 0) {
						descriptionParent.setVisibility(View.GONE);
					} else {
						descriptionParent.setVisibility(View.VISIBLE);

						if (devices.get(position).getString("description")
								.length() < 11) {
							description.setText(devices.get(position).getString("description"));
						} else {
							description.setText(devices.get(position).getString("description"));
						}
					}
				} else {
					if (devices.get(position).getString("description").length() <= 0) {
						descriptionParent.setVisibility(View.GONE);
					} else {
						descriptionParent.setVisibility(View.VISIBLE);

						if (devices.get(position).getString("description").length() < 11) {
							description.setText(devices.get(position).getString("description"));
						} else {
							description.setText(devices.get(position).getString("description"));
						}
					}
				}

				// The SIM expiry line shows only when the key exists and is non-empty.
				if (devices.get(position).has("simExpire")
						&& devices.get(position).getString("simExpire")
								.length() > 0) {
					simExpire.setText(devices.get(position).getString("simExpire"));
					simExpire.setVisibility(View.VISIBLE);
				} else {
					simExpire.setVisibility(View.GONE);
				}
				// phoneCount text is written only when the entry has that key.
				if (devices.get(position).has("phoneCount")) {
					phoneCount.setText(devices.get(position).getString("phoneCount"));
				}


				// A row tap runs the same copy, redraw and broadcast as the list's item click.
				anchor.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							SessionStore.getInstance(DeviceList.this).setDeviceId(
									devices.get(position).getInt("id"));
							SessionStore.getInstance(DeviceList.this).setDeviceName(
									devices.get(position).getString("name"));
							SessionStore.getInstance(DeviceList.this).setSendCommand(
									devices.get(position).getString("sendCommand"));
							SessionStore.getInstance(DeviceList.this).setDeviceModel(
									devices.get(position).getInt("model"));
							SessionStore.getInstance(DeviceList.this).setDeviceVoice(
									devices.get(position).getInt("voice"));
							SessionStore.getInstance(DeviceList.this).setDeviceSn(
									devices.get(position).getString("sn"));

							selectedDeviceId = devices.get(position).getInt("id");
							if (devices.get(position).getString("status")
									.indexOf("-") >= 0) {
								String[] s = devices.get(position)
										.getString("status").split("-");
								selectedStatus = Integer.parseInt(s[0]);
							} else {
								selectedStatus = devices.get(position).getInt("status");
							}
							if (selectedStatus == 1 || selectedStatus == 2
									|| selectedStatus == 3) {
								SessionStore.getInstance(DeviceList.this).setDeviceFlag("1");
							} else {
								SessionStore.getInstance(DeviceList.this).setDeviceFlag("1");
							}

							handler.sendEmptyMessage(0);

							sendDeviceBroadcast();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

				// The report button runs the same steps as a row tap.
				reportButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							SessionStore.getInstance(DeviceList.this).setDeviceId(
									devices.get(position).getInt("id"));
							SessionStore.getInstance(DeviceList.this).setDeviceName(
									devices.get(position).getString("name"));
							SessionStore.getInstance(DeviceList.this).setSendCommand(
									devices.get(position).getString("sendCommand"));
							SessionStore.getInstance(DeviceList.this).setDeviceModel(
									devices.get(position).getInt("model"));
							SessionStore.getInstance(DeviceList.this).setDeviceVoice(
									devices.get(position).getInt("voice"));
							SessionStore.getInstance(DeviceList.this).setDeviceSn(
									devices.get(position).getString("sn"));

							selectedDeviceId = devices.get(position).getInt("id");
							if (devices.get(position).getString("status")
									.indexOf("-") >= 0) {
								String[] s = devices.get(position)
										.getString("status").split("-");
								selectedStatus = Integer.parseInt(s[0]);
							} else {
								selectedStatus = devices.get(position).getInt("status");
							}
							if (selectedStatus == 1 || selectedStatus == 2
									|| selectedStatus == 3) {
								SessionStore.getInstance(DeviceList.this).setDeviceFlag("1");
							} else {
								SessionStore.getInstance(DeviceList.this).setDeviceFlag("1");
							}

							handler.sendEmptyMessage(0);

							sendDeviceBroadcast();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				// Opens the action dialog for this row. The dialog is shown first and configured
				// afterwards. Codes 1 to 3 show the SIM, phone and SMS buttons; other codes hide
				// only the phone button and leave the rest as the dialog sets them.
				statusButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							int status;
							String deviceStatus = "";
							if (devices.get(position).getString("status")
									.indexOf("-") >= 0) {
								String[] s = devices.get(position)
										.getString("status").split("-");
								status = Integer.parseInt(s[0]);
								if (s.length > 1) {
									deviceStatus = s[1];
								}
							} else {
								status = devices.get(position).getInt("status");
							}

							// Read once at click time, so the SIM request sends this row's id even
							// if devices is rebuilt before the button is pressed.
							final int deviceId = devices.get(position).getInt("id");
							final DeviceActionDialog actionDialog = new DeviceActionDialog(
									DeviceList.this, R.style.MyDialog);
							actionDialog.show();
							if (status == 1 || status == 2 || status == 3) {
								SessionStore.getInstance(DeviceList.this).setDeviceId(
										devices.get(position).getInt("id"));
								SessionStore.getInstance(DeviceList.this).setDeviceName(
										devices.get(position).getString("name"));
								SessionStore.getInstance(DeviceList.this).setSendCommand(
										devices.get(position).getString("sendCommand"));
								SessionStore.getInstance(DeviceList.this).setDeviceModel(
										devices.get(position).getInt("model"));
								SessionStore.getInstance(DeviceList.this).setDeviceVoice(
										devices.get(position).getInt("voice"));
								SessionStore.getInstance(DeviceList.this).setDeviceSn(
										devices.get(position).getString("sn"));
								actionDialog.simStatusButton.setVisibility(View.VISIBLE);
								actionDialog.phoneInfoButton.setVisibility(View.VISIBLE);
								actionDialog.smsButton.setVisibility(View.VISIBLE);
								SessionStore.getInstance(DeviceList.this).setDeviceFlag("1");
							} else {
								SessionStore.getInstance(DeviceList.this).setDeviceId(
										devices.get(position).getInt("id"));
								SessionStore.getInstance(DeviceList.this).setDeviceName(
										devices.get(position).getString("name"));
								SessionStore.getInstance(DeviceList.this).setSendCommand(
										devices.get(position).getString("sendCommand"));
								SessionStore.getInstance(DeviceList.this).setDeviceModel(
										devices.get(position).getInt("model"));
								SessionStore.getInstance(DeviceList.this).setDeviceVoice(
										devices.get(position).getInt("voice"));
								SessionStore.getInstance(DeviceList.this).setDeviceSn(
										devices.get(position).getString("sn"));
								actionDialog.phoneInfoButton.setVisibility(View.GONE);
								SessionStore.getInstance(DeviceList.this).setDeviceFlag("1");
							}
							// Each dialog button closes the dialog after starting its screen or
							// request.
							actionDialog.deviceInfoButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.putExtra(
											"loginType",
											String.valueOf(SessionStore
													.getInstance(DeviceList.this).getLoginType()));
									// loginType is sent as a string, and isme is "10" here but "1"
									// for phone info.
									intent.putExtra("isme", "10");
									intent.setClass(DeviceList.this, DeviceInfo.class);
									startActivity(intent);
									actionDialog.cancel();
								}
							});
							actionDialog.phoneInfoButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.putExtra(
											"loginType",
											String.valueOf(SessionStore
													.getInstance(DeviceList.this).getLoginType()));
									intent.putExtra("isme", "1");
									intent.setClass(DeviceList.this, PhoneInfo.class);
									startActivity(intent);
									actionDialog.cancel();
								}
							});
							actionDialog.smsButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Stores SMS mode 1 in the session before opening the SMS
									// screen.
									SessionStore.getInstance(DeviceList.this).setSmsMode(1);
									startActivity(new Intent(DeviceList.this,
											SMSActivity.class));
									actionDialog.cancel();
								}
							});
							actionDialog.simStatusButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Tag 6 sends the reply to the web-page branch of onResponse,
									// and the waiting string is passed along with the request.
									ApiRequest request = new ApiRequest(
											DeviceList.this, 6, (String) getResources()
													.getText(R.string.waiting),
											"GetSimStatus");
									HashMap<String, Object> data = new HashMap<String, Object>();
									data.put("DeviceID", deviceId);
									request.setResponseListener(DeviceList.this);
									request.execute(data);
									actionDialog.cancel();
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				// A warning overrides the status with red and the warn text. Otherwise codes 0 to
				// 5 choose the text and marker; any other code keeps the label from the dash
				// split, or an empty one.
				if (isWarn == 1) {
					deviceStatus = getResources().getString(R.string.warn);
					marker.setImageResource(R.drawable.newred);
				} else {
					switch (selectedStatus) {
						case 0:
							deviceStatus = getResources().getString(R.string.noGPSSignal);
							marker.setImageResource(R.drawable.newgreen);
							break;
						case 1:
							deviceStatus = getResources().getString(R.string.status1Item);
							marker.setImageResource(R.drawable.newyellow);
							break;
						case 2:
							deviceStatus = getResources().getString(R.string.status2);
							marker.setImageResource(R.drawable.newbule);
							break;
						case 3:
							deviceStatus = getResources().getString(R.string.status3);
							marker.setImageResource(R.drawable.newgreen);
							break;
						case 4:
							deviceStatus = getResources().getString(R.string.status4);
							marker.setImageResource(R.drawable.newgreen);
							break;

						case 5:
							deviceStatus = getResources().getString(R.string.csqr);
							marker.setImageResource(R.drawable.newgreen);
							break;
					}
				}
				status.setText(deviceStatus);


			} catch (JSONException e) {
				e.printStackTrace();
			}
			return anchor;
		}
	}

	/**
	 * Asks for every device of the session user in one page (PageNo 1, PageCount 10000) with the
	 * UI language; the reply comes back to onResponse with tag 1. showProgress is passed straight
	 * to ApiRequest.
	 */
	private void loadDevices(boolean showProgress) {
		ApiRequest request = new ApiRequest(DeviceList.this, 1, showProgress, "GetDeviceList");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("ID", SessionStore.getInstance(DeviceList.this).getUserId());
		data.put("PageNo", 1);
		data.put("PageCount", 10000);
		data.put("TypeID", 0);
		data.put("IsAll", true);
		data.put(
				"Language",
				DeviceList.this.getResources().getConfiguration().locale
						.getLanguage());
		request.setResponseListener(DeviceList.this);
		request.execute(data);
	}

	/**
	 * Rebuilds devices from the cached array for the given tab and the search text, recounting the
	 * tab totals as it goes. Tab 3 takes every code other than 1 and 2, and the third counter
	 * gathers the same codes. With no keyword and statuses 1, "2-x", 0 and 4: total 4, first 1,
	 * second 1, third 2, and tab 3 lists the last two.
	 */
	private void filterDevices(int filter) {
		devices.clear();
		selectedTab = filter;
		String keyword = null;
		// Blank search text leaves keyword null, and then every device passes the text check.
		if (searchBox.getText().toString().trim().length() > 0) {
			keyword = searchBox.getText().toString().trim().toLowerCase();
		}
		// All tabs are reset to black, then the active one is set to blue.
		this.allTab.setTextColor(Color.rgb(0, 0, 0));
		this.fourthTab.setTextColor(Color.rgb(0, 0, 0));
		this.status2Tab.setTextColor(Color.rgb(0, 0, 0));
		this.status1Tab.setTextColor(Color.rgb(0, 0, 0));
		this.status3Tab.setTextColor(Color.rgb(0, 0, 0));

		switch (selectedTab) {

			case 0:
				this.allTab.setTextColor(Color.rgb(22, 180, 243));
				break;
			case 1:
				this.status1Tab.setTextColor(Color.rgb(22, 180, 243));
				break;
			case 2:
				this.status2Tab.setTextColor(Color.rgb(22, 180, 243));
				break;
			case 3:
				this.status3Tab.setTextColor(Color.rgb(22, 180, 243));
				break;
			case 4:
				this.fourthTab.setTextColor(Color.rgb(22, 180, 243));
				break;
		}

		try {

			int deviceStatus = 0;
			totalCount = 0;
			status1Count = 0;
			status2Count = 0;
			status3Count = 0;
			status4Count = 0;
			// With no cached array yet, the list and counts stay empty and a load starts; its
			// reply comes back here through handler.
			if (Application.getDeviceArray() != null) {
				for (int i = 0; i < Application.getDeviceArray()
						.length(); i++) {
					JSONObject jsonObject = Application.getDeviceArray()
							.getJSONObject(i);
					if (keyword == null) {
						if (jsonObject.getString("status").indexOf("-") >= 0) {
							deviceStatus = Integer.parseInt(jsonObject
									.getString("status").split("-")[0]);
						} else {
							deviceStatus = jsonObject.getInt("status");
						}

						totalCount++;

						if (deviceStatus == 1) {
							status1Count++;
						} else if (deviceStatus == 2) {
							status2Count++;
						} else {
							status3Count++;
						}

						switch (filter) {
							case 0:
								devices.add(jsonObject);
								break;
							case 1:
								if (deviceStatus == 1) {
									devices.add(jsonObject);
								}
								break;
							case 2:
								if (deviceStatus == 2) {
									devices.add(jsonObject);
								}
								break;
							case 3:
								if (deviceStatus != 1 && deviceStatus != 2) {
									devices.add(jsonObject);
								}
								break;
							case 4:
								break;
						}
					} else {
						// The keyword and the fields are compared lowercased. A device without
						// sn, carNum or description throws JSONException and ends the whole loop.
						// The list then holds only the entries added so far.
						if (jsonObject.getString("sn").toLowerCase().contains(keyword)
								|| jsonObject.getString("carNum")
								.toLowerCase().contains(keyword)
								|| jsonObject.getString("description")
								.toLowerCase().contains(keyword)) {
							if (jsonObject.getString("status")
									.indexOf("-") >= 0) {
								deviceStatus = Integer.parseInt(jsonObject
										.getString("status").split("-")[0]);
							} else {
								deviceStatus = jsonObject.getInt("status");
							}

							totalCount++;

							if (deviceStatus == 1) {
								status1Count++;
							} else if (deviceStatus == 2) {
								status2Count++;
							} else {
								status3Count++;
							}

							switch (filter) {
								case 0:
									devices.add(jsonObject);
									break;
								case 1:
									if (deviceStatus == 1) {
										devices.add(jsonObject);
									}
									break;
								case 2:
									if (deviceStatus == 2) {
										devices.add(jsonObject);
									}
									break;
								case 3:
									if (deviceStatus != 1 && deviceStatus != 2) {
										devices.add(jsonObject);
									}
									break;
								case 4:
									break;
							}
						}
					}
				}
			} else {
				this.loadDevices(false);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Labels are written even after a JSONException, showing the counts reached so far.
		allTab.setText(getResources().getText(R.string.all) + "(" + totalCount + ")");
		status1Tab.setText(getResources().getText(R.string.status1) + "(" + status1Count + ")");
		status2Tab.setText(getResources().getText(R.string.status2) + "(" + status2Count + ")");
		status3Tab.setText(getResources().getText(R.string.status3) + "(" + status3Count + ")");
		fourthTab.setText(getResources().getText(R.string.csqr) + "(" + status4Count + ")");

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResponse(String action, int tag, String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (tag == 6) {
				Intent intent = new Intent();
				intent.putExtra("url", jsonObject.getString("url"));
				intent.putExtra("title", getResources().getString(R.string.transferService));
				intent.setClass(DeviceList.this, Web.class);
				startActivity(intent);
			} else {
				// state 0 stores arr in Application together with the raw reply and then redraws
				// through handler; any other state shows the load-failure toast.
				if (jsonObject.getInt("state") == 0) {
					((Application) getApplication()).setDeviceArray(jsonObject.getJSONArray("arr"), response);
					handler.sendEmptyMessage(0);
				} else {
					Toast.makeText(DeviceList.this, R.string.loadFail, Toast.LENGTH_LONG)
							.show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created during construction, so it runs on the main thread. Each message refreshes the title
	 * and re-filters with the current tab, which makes posting a message the way to redraw after
	 * any change. Exceptions are logged, not thrown.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			titleText.setText(SessionStore.getInstance(DeviceList.this).getDisplayName());
			try {
				super.handleMessage(msg);
				filterDevices(selectedTab);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as handled, and back without repeat asks whether to log out. Other keys
		// get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DeviceList.this);
		builder.setMessage(R.string.loginOut);
		builder.setTitle(R.string.tipTitle);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SessionStore.getInstance(DeviceList.this)
								.setLoginState(0);
						SessionStore.getInstance(DeviceList.this)
								.setAutoLogin(false);
						Intent intent = new Intent(DeviceList.this, Alert.class);
						intent.setPackage(getPackageName());
						stopService(intent);
						Application.getInstance().exit();
					}
				});
		builder.setNegativeButton(R.string.no,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		// Tabs map to filter indexes: all 0, status1 1, status2 2, status3 3, fourth 4.
		if (v == allTab) {
			this.filterDevices(0);
		} else if (v == status1Tab) {
			this.filterDevices(1);
		} else if (v == status2Tab) {
			this.filterDevices(2);
		} else if (v == this.status3Tab) {
			this.filterDevices(3);
		} else if (v == this.fourthTab) {
			this.filterDevices(4);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both branches reload without the progress flag. When the user is unchanged the cached
		// list is also redrawn at once; after a user change lastUserId takes the new id and the
		// old cache is not redrawn here.
		if (lastUserId != SessionStore.getInstance(DeviceList.this).getUserId()) {
			lastUserId = SessionStore
					.getInstance(DeviceList.this).getUserId();
			loadDevices(false);
		} else {
			this.loadDevices(false);
			handler.sendEmptyMessage(0);
		}
	}
}
