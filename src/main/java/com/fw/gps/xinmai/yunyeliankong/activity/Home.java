/*
 * Home screen for one tracked device: it polls the server for the device's state, shows it, and
 * sends remote commands. onResume starts a background thread that posts to refreshHandler every
 * five seconds. On the main thread that handler sends the GetHome and GetDeviceStatus requests.
 * onResponse sorts each reply by its request code, stores the values in string fields, and
 * refreshView paints them. A command goes through a confirmation dialog and SendCommandByAPP; the
 * returned command id drives GetResponse polling through commandResponseHandler until the device
 * answers or the retries run out. refreshEnabled, retryCount, commandId, lastTime and the field
 * values are shared between these paths.
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.yunyeliankong.R;
import com.fw.gps.xinmai.yunyeliankong.service.Alert;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import common.ApiRequest;
import common.SessionStore;

/**
 * <p>
 * 首页
 * </p>
 */
@TargetApi(value = Build.VERSION_CODES.M)
public class Home extends BaseActivity implements ApiRequest.ResponseListener, GestureDetector.OnGestureListener {
    /**
     * Badge for the unread alarm count; showUnreadCount is the only method that sets its
     * visibility and text.
     */
    TextView unreadCountView;
    LinearLayout warnLayout;
    LinearLayout settingLayout;
    /**
     * Cleared when refreshView finds the user not authorized and opens its dialog, so later
     * GetHome replies do not repaint or open more dialogs; the dialog's yes button sets it back to
     * true.
     */
    boolean refreshEnabled = true;

    /**
     * onTouchEvent feeds every touch into this detector, and the detector reports flings back to
     * onFling.
     */
    private GestureDetector gestureDetector = null;//定义手势检测器实例
    /**
     * Holds the swipeable pages; onFling moves between them with slide animations.
     */
    private ViewFlipper viewFlipper = null;//定义ViewFlipper实例

    /**
     * A new thread is made on every onResume and interrupted in onPause, so the polling loop runs
     * only while the activity is in the foreground.
     */
    private Thread refreshThread = null;

    /**
     * These four layouts act as command buttons; their click listeners in onCreate call
     * sendCommand with a fixed command type.
     */
    private LinearLayout fortifyLayout;
    private LinearLayout disarmLayout;
    private LinearLayout sfLayout;
    private LinearLayout cfLayout;
    TextView deviceNameView;

    private ImageButton deviceButton;
    private ImageView deviceImage;
    private ImageView lockImage;

    TextView voltageView;
    TextView warnText;
    private TextView fortifyView;
    private TextView disarmView;
    private TextView sfView;
    private TextView sfStateView;
    private TextView ignitionView;
    private TextView ignitionStateView;

    TextView accView;
    TextView statusView;
    TextView statusTextView;
    TextView powerView;
    TextView antiTheftView;
    TextView runTimeView;
    TextView positionTypeView;


    /**
     * Stamps lastTime when the user opens the message list, as four-digit year, month and day
     * split by slashes, then 24-hour time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");


    /**
     * Raw "num" string from the GetWarnUnreadNum reply; it stays null until the first successful
     * reply and keeps its old value when "num" is absent.
     */
    String unreadCount;
    /**
     * Set to 3 when a command is confirmed; the refresh loop counts it down once per cycle, and
     * both of the loop's paths wait five seconds.
     */
    private int pendingCount = 0;


    /**
     * Created on the main thread as a field initializer, so handleMessage runs on the UI thread
     * even though refreshThread posts the messages.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // GetHome goes out first, then the status request; the replies may arrive in
                // either order because each goes to its own branch of onResponse.
                loadHome();
                // Request code 0 sends the device status reply to its branch of onResponse, which
                // shows the warning bar and logs out when the session has ended.
                ApiRequest request = new ApiRequest(Home.this, 0, null, "GetDeviceStatus");
                // The device id, time zone and alarm filter all come from SessionStore at each
                // tick, so a device switch takes effect on the next poll.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("DeviceID", SessionStore.getInstance(Home.this).getDeviceId());
                params.put("TimeZones", SessionStore.getInstance(Home.this).getTimeZone());
                params.put("FilterWarn", SessionStore.getInstance(Home.this).getFilterWarn());
                // The language code of the current locale is sent so the server can return
                // localized text.
                params.put("Language", getResources().getConfiguration().locale.getLanguage());
                request.setResponseListener(Home.this);
                request.send(params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    /**
     * <p>
     * 获取设备的状态信息
     * </p>
     */
    private void loadHome() {
        // Request code 3 sends the reply to the GetHome branch of onResponse, which stores the
        // fields, asks for the unread count and repaints.
        ApiRequest request = new ApiRequest(this, 3, null, "GetHome");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", SessionStore.getInstance(this).getDeviceId());
        params.put("TimeZones", SessionStore.getInstance(this).getTimeZone());
        params.put("Language", this.getResources().getConfiguration().locale.getLanguage());

        // lastTime is read from SessionStore in onCreate and refreshed when the user opens the
        // message list; it may still be null if nothing was stored.
        params.put("LastTime", lastTime);

        request.setResponseListener(this);
        request.send(params);
    }

    /**
     * <p>
     * 获取未读报警数量
     * </p>
     */
    private void loadUnreadWarnCount() {
        // Request code 6 sends the reply to the branch that stores "num" and calls
        // showUnreadCount. This runs after every GetHome reply.
        ApiRequest request = new ApiRequest(this, 6, null, "GetWarnUnreadNum");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The device id goes under the key "ID" here, not "DeviceID" as in the other requests.
        params.put("ID", SessionStore.getInstance(this).getDeviceId());
        params.put("TypeID", 1);
        request.setResponseListener(this);
        request.send(params);
    }

    /**
     * <p>
     * 显示设备未读报警数量
     * </p>
     */
    public void showUnreadCount() {
        // Null, empty or "0" hides the badge. INVISIBLE keeps the badge's layout space, so nothing
        // around it shifts. A value such as "5" shows the badge with that text.
        if (unreadCount != null && unreadCount.length() > 0 && !unreadCount.equals("0")) {
            unreadCountView.setVisibility(View.VISIBLE);
            unreadCountView.setText(unreadCount);
        } else {
            unreadCountView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * <p>
     * 发送设备指令
     * </p>
     *
     * @param message 指令讯息
     * @param code    指令代码
     * @param param   指令参数
     */
    private void sendCommand(String param, String code, String message) {
        // Arguments come in the order parameter, command type, prompt text. Nothing is sent until
        // the user confirms the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.SYS_prompt);

        builder.setPositiveButton(R.string.SYS_yes,
                new android.content.DialogInterface.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    public void onClick(DialogInterface dialog, int which) {
                        // Gives the refresh loop three counted cycles after the command is
                        // confirmed.
                        pendingCount = 3;
                        // Request code 5 sends the reply to the branch that either reports an
                        // error code or starts GetResponse polling with the returned id.
                        ApiRequest request = new ApiRequest(Home.this, 5, message, "SendCommandByAPP");
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("DeviceID", SessionStore.getInstance(Home.this).getDeviceId());
                        params.put("Model", SessionStore.getInstance(Home.this).getDeviceModel());
                        // The SN field is filled with the device id as well.
                        params.put("SN", SessionStore.getInstance(Home.this).getDeviceId());
                        params.put("CommandType", code);
                        // The key is sent exactly as spelled here; changing the spelling changes
                        // the request the server receives.
                        params.put("Paramter", param);
                        request.setResponseListener(Home.this);
                        request.send(params);
                    }
                });

        builder.setNegativeButton(R.string.SYS_no,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Dismissing with the no button sends nothing, and the polling state is left as it was.
        builder.create().show();
    }

    // 指令响应处理
    private Handler commandResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                // Request code 4 sends the reply to the polling branch of onResponse. The request
                // goes out through sendSilently rather than send, unlike every other request here.
                ApiRequest request = new ApiRequest(Home.this, 4, false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();
                // commandId must be set before the first message is posted; the request code 5
                // branch assigns it just before posting.
                params.put("CommandID", commandId);
                params.put("TimeZones", SessionStore.getInstance(Home.this).getTimeZone());
                request.setResponseListener(Home.this);
                request.sendSilently(params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * dismissHandler sets this back to null after dismissing it, so a second dismiss message does
     * nothing.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Every branch that ends command polling cancels and purges this timer when it is not null.
     */
    Timer commandTimer;

    /**
     * Used to close the progress dialog through a message on the main thread, in every branch that
     * ends command polling.
     */
    private Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                // The null check plus the reset keep repeated dismiss messages harmless.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Posted after a command succeeds so the home data reloads once the device has answered.
     */
    private Handler refreshAfterCommandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                loadHome();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Reset to 0 each time a new command id arrives; it counts the unanswered GetResponse replies
     * that led to another poll.
     */
    private int retryCount;
    /**
     * Id parsed from the SendCommandByAPP reply; each GetResponse poll sends it as CommandID.
     */
    private int commandId;

    /**
     * <p>
     * 请求成功后的响应处理
     * </p>
     *
     * @param uri         请求uri
     * @param requestCode 请求代码
     * @param data        响应信息
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onResponse(String uri, int requestCode, String data) {
        // A JSONException thrown anywhere below is caught at the end of this method, which drops
        // the rest of that reply's handling.
        try {
            // Request codes decide which branch parses the reply. Code 0 is GetDeviceStatus, code 3
            // is GetHome, code 4 is GetResponse polling, code 5 is SendCommandByAPP and code 6 is
            // GetWarnUnreadNum. The code passed to ApiRequest and the branch here must stay in step.
            if (requestCode == 0) {
                // 设备状态
                JSONObject jsonObject = null;
                // "status" is either a plain code or a code and a place name joined by a dash.
                int status;
                jsonObject = new JSONObject(data);
                int state = jsonObject.getInt("state");

                if (state == 0) {
                    String poiName = "";
                    // Example: "1-Parking" splits into status 1 and poiName "Parking". "3-" splits
                    // into one part only, because split drops trailing empty strings, so poiName
                    // stays "". A plain "2" goes to getInt and gives status 2 with an empty
                    // poiName.
                    if (jsonObject.getString("status").indexOf("-") >= 0) {
                        String[] parts = jsonObject.getString("status").split("-");
                        status = Integer.parseInt(parts[0]);
                        if (parts.length > 1) {
                            poiName = parts[1];
                        }
                    } else {
                        status = jsonObject.getInt("status");
                    }
                    String statusString;
                    // Codes 0 to 4 each choose a localized label followed by a space and the place
                    // name; for example, 1 with "Parking" gives the online label plus " Parking".
                    switch (status) {
                        case 0:
                            statusString = getResources().getString(R.string.SYS_offline) + " " + poiName;
                            break;
                        case 1:
                            statusString = getResources().getString(R.string.SYS_online) + " " + poiName;
                            break;
                        case 2:
                            statusString = getResources().getString(R.string.SYS_engine_off) + " " + poiName;
                            break;
                        case 3:
                            statusString = getResources().getString(R.string.SYS_wake_up) + " " + poiName;
                            break;
                        case 4:
                            statusString = getResources().getString(2131689658) + " " + poiName;
                            break;
                    }

                    // When "yinshen" is present, any value other than "0" sets hidden; when the
                    // key is absent, hidden keeps its current value.
                    if (jsonObject.has("yinshen")) {
                        hidden = !jsonObject.getString("yinshen").equals("0");
                    }

                    // getString throws when "warnTxt" is missing, and the outer catch then skips
                    // the warning bar update for this reply.
                    if (jsonObject.getString("warnTxt") != null
                            && jsonObject.getString("warnTxt").length() > 0) {
                        warnLayout.setVisibility(View.VISIBLE);
                        // The bar shows the alarm time and text separated by a space; warnText's
                        // click listener opens DeviceMessage.
                        warnText.setText(jsonObject.getString("warnTime") + " " + jsonObject.getString("warnTxt"));
                    } else {
                        warnLayout.setVisibility(View.GONE);
                    }
                } else if (state == 3001) {
                    logout();
                }
            } else if (requestCode == 3) {
                JSONObject jsonObject = null;

                jsonObject = new JSONObject(data);
                int state = jsonObject.getInt("state");

                // The unread count request is sent before the state check, so the badge is
                // refreshed even when GetHome reports a non-zero state.
                loadUnreadWarnCount();
                if (state == 0) {
                    // Each field is overwritten only when its key is present and non-empty, so a
                    // partial reply keeps the last known values for everything it leaves out.
                    if (jsonObject.has("deviceName") && jsonObject.getString("deviceName").length() > 0) {
                        deviceName = jsonObject.getString("deviceName");
                    }
                    if (jsonObject.has("dy") && jsonObject.getString("dy").length() > 0) {
                        voltage = jsonObject.getString("dy");
                    }
                    if (jsonObject.has("gsm") && jsonObject.getString("gsm").length() > 0) {
                        gsmSignal = jsonObject.getString("gsm");
                    }
                    if (jsonObject.has("isGPS") && jsonObject.getString("isGPS").length() > 0) {
                        positionType = jsonObject.getString("isGPS");
                    }
                    if (jsonObject.has("wx") && jsonObject.getString("wx").length() > 0) {
                        weather = jsonObject.getString("wx");
                    }
                    if (jsonObject.has("announcement_time") && jsonObject.getString("announcement_time").length() > 0) {
                        announcementTime = jsonObject.getString("announcement_time");
                    }
                    if (jsonObject.has("announcement_url") && jsonObject.getString("announcement_url").length() > 0) {
                        announcementUrl = jsonObject.getString("announcement_url");
                    }
                    // Short titles are repeated with four spaces between copies until they reach
                    // 12 characters, at most twice. "News" (4) becomes "News    News" (12) and
                    // stops. "Hi" (2) becomes "Hi    Hi" (8), and then that doubled text repeats
                    // again, giving 20 characters.
                    if (jsonObject.has("announcement_title") && jsonObject.getString("announcement_title").length() > 0) {
                        announcementTitle = jsonObject.getString("announcement_title");
                        if (announcementTitle.length() < 12) {
                            announcementTitle += ("    " + announcementTitle);
                            if (announcementTitle.length() < 12) {
                                announcementTitle += ("    " + announcementTitle);
                            }
                        }
                    }
                    if (jsonObject.has("stm") && jsonObject.getString("stm").length() > 0) {
                        // "stm" is a count of minutes as a string; refreshView splits it into
                        // days, hours and minutes.
                        runMinutes = jsonObject.getString("stm");
                    }
                    if (jsonObject.has("acc") && jsonObject.getString("acc").length() > 0) {
                        accState = jsonObject.getString("acc");
                    }
                    if (jsonObject.has("status") && jsonObject.getString("status").length() > 0) {
                        statusCode = jsonObject.getString("status");
                    }
                    if (jsonObject.has("yd") && jsonObject.getString("yd").length() > 0) {
                        powerState = jsonObject.getString("yd");
                    }
                    if (jsonObject.has("zdsf") && jsonObject.getString("zdsf").length() > 0) {
                        antiTheftState = jsonObject.getString("zdsf");
                    }
                    if (jsonObject.has("yl") && jsonObject.getString("yl").length() > 0) {
                        ignitionState = jsonObject.getString("yl");
                    }
                    if (jsonObject.has("xc") && jsonObject.getString("xc").length() > 0) {
                        seatState = jsonObject.getString("xc");
                    }
                    if (jsonObject.has("scf") && jsonObject.getString("scf").length() > 0) {
                        lockState = jsonObject.getString("scf");
                    }
                }

                // A failed state still repaints from the values stored earlier, as long as
                // refreshing is enabled.
                if (refreshEnabled) {
                    // 刷新界面
                    refreshView();
                }
            } else if (requestCode == 2) {
                // 切换隐身状态
                if (data.equals("1")) {
                    hidden = !hidden;
                }
            } else if (requestCode == 4) {
                // 接受设备响应信息
                JSONObject jsonDetailObject = null;
                // state starts at 0 so it has a value even when parsing fails before getInt.
                int state = 0;

                try {
                    jsonDetailObject = new JSONObject(data);
                    state = jsonDetailObject.getInt("state");

                    if (state == 0) {
                        // isResponse 0 means the device has not answered yet. The first
                        // GetResponse poll is followed by at most three more, each one posted one
                        // second after the last reply. After that the command is reported as
                        // timed out.
                        if (jsonDetailObject.getInt("isResponse") == 0) {
                            // Trace: the first poll gets no answer and retryCount goes 0 to 1,
                            // then 1 to 2, then 2 to 3, each time with another poll one second
                            // later. The next unanswered reply finds 3 and reports the timeout.
                            if (retryCount < 3) {
                                retryCount++;

                                commandResponseHandler.sendEmptyMessageDelayed(0, 1000);

                            } else {
                                // On timeout the timer stops and the progress dialog closes; the
                                // refresh loop keeps running as before.
                                Toast.makeText(this, R.string.ERR_get_response_timeout, 3000).show();
                                if (commandTimer != null) {
                                    commandTimer.cancel();
                                    commandTimer.purge();
                                }
                                dismissHandler.sendEmptyMessage(0);
                            }
                        } else {
                            // On success GetHome is sent directly and again through
                            // refreshAfterCommandHandler, so two reloads go out.
                            Toast.makeText(this, R.string.SUCC_command_send, 3000).show();
                            loadHome();
                            if (commandTimer != null) {
                                commandTimer.cancel();
                                commandTimer.purge();
                            }
                            dismissHandler.sendEmptyMessage(0);
                            refreshAfterCommandHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // 错误
                        if (state == 2002) {
                            if (commandTimer != null) {
                                commandTimer.cancel();
                                commandTimer.purge();
                            }
                            dismissHandler.sendEmptyMessage(0);
                            Toast.makeText(this, 2131690030, 3000).show();
                        } else {
                            if (commandTimer != null) {
                                commandTimer.cancel();
                                commandTimer.purge();
                            }
                            dismissHandler.sendEmptyMessage(0);
                            Toast.makeText(this, R.string.ERR_command_error, 3000).show();
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            } else if (requestCode == 1) {
                // 发送指令
                if (data.equals("-1")) {
                    Toast.makeText(this, R.string.WARN_device_offline, 3000).show();
                } else if (data.equals("-2")) {
                    Toast.makeText(this, R.string.WARN_device_not_exist, 3000).show();
                } else if (data.equals("-3")) {
                    Toast.makeText(this, R.string.WARN_parameter_error, 3000).show();
                } else if (data.equals("-4")) {
                    Toast.makeText(this, R.string.WARN_command_exist, 3000).show();
                } else if (data.equals("-5")) {
                    Toast.makeText(this, R.string.WARN_command_send_error, 3000).show();
                } else {
                    if (toggleButton.getText().toString().equals(getString(R.string.HOME_update_shut))) {
                        toggleButton.setBackgroundResource(2131165496);
                        toggleText.setText(R.string.HOME_update_shown);
                    } else {
                        toggleButton.setBackgroundResource(2131165456);
                        toggleText.setText(R.string.HOME_update_shut);
                    }
                }
            }
            // 指令处理响应
            else if (requestCode == 5) {
                // 发送指令
                if (data.equals("-1")) {
                    loadHome();
                    Toast.makeText(this, R.string.WARN_device_offline, 3000).show();
                } else if (data.equals("-2")) {
                    loadHome();
                    Toast.makeText(this, R.string.WARN_device_not_exist, 3000).show();
                } else if (data.equals("-3")) {
                    loadHome();
                    Toast.makeText(this, R.string.ERR_command_lock_car, 3000).show();
                } else if (data.equals("-4")) {
                    loadHome();
                    Toast.makeText(this, R.string.WARN_command_exist, 3000).show();
                } else if (data.equals("-5")) {
                    loadHome();
                    Toast.makeText(this, R.string.WARN_command_send_error, 3000).show();
                } else {
                    // Any other reply is taken as the numeric command id. For example "42" gives
                    // commandId 42 and retryCount 0, and the first poll goes out at once.
                    retryCount = 0;
                    commandId = Integer.parseInt(data);
                    commandResponseHandler.sendEmptyMessage(0);
                }
            } else if (requestCode == 6) {
                JSONObject jsonObject = null;

                // Replies with a non-zero state leave both the badge and unreadCount unchanged.
                jsonObject = new JSONObject(data);
                int state = jsonObject.getInt("state");

                if (state == 0) {
                    // Without a "num" key, the previous count is shown again.
                    if (jsonObject.has("num")) {
                        unreadCount = jsonObject.getString("num");
                    }

                    // 显示未读报警信息数量
                    showUnreadCount();
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * <p>
     * 注销
     * </p>
     */
    private void logout() {
        // The Alert service is stopped before the application exits, and the Login screen is
        // started last, after Application.exit.
        Intent intent = new Intent(this, Alert.class);
        intent.setPackage(getPackageName());
        stopService(intent);
        Application.getInstance().exit();
        Intent loginIntent = new Intent();
        loginIntent.setClass(this, Login.class);
        startActivity(loginIntent);
    }

    private TextView gsmView;
    private LinearLayout cutOilLayout;
    private TextView toggleText;
    private Button toggleButton;
    private LinearLayout restoreOilLayout;
    TextView announcementView;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult gets it back as its requestCode.
     */
    private int permissionRequestCode = 1;


    /**
     * <p>
     * 启动时操作
     * </p>
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView; called after it, Android
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.home);
        // The one-argument constructor takes this activity as the gesture listener, so the
        // OnGestureListener methods below receive the callbacks.
        gestureDetector = new GestureDetector(this); //创建手势检测器
        viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);  //创建ViewFlipper容器

        //创建2个视图层
        LinearLayout layout1 = (LinearLayout) this.getLayoutInflater().inflate(R.layout.home_layout1, null);
        LinearLayout layout2 = (LinearLayout) this.getLayoutInflater().inflate(R.layout.home_layout2, null);

        // Views are looked up in the activity layout set by setContentView.
        deviceNameView = (TextView) findViewById(R.id.deviceNameView);  //设备名
        statusTextView = (TextView) findViewById(R.id.statusTextView);  //状态（使用2）
        gsmView = (TextView) findViewById(R.id.gsmView);

        warnLayout = (LinearLayout) findViewById(R.id.warn_layout);
        // The warning bar starts hidden and appears only when the device status reply has warning
        // text.
        warnLayout.setVisibility(View.GONE);

        warnText = (TextView) findViewById(R.id.warnText);
        announcementView = (TextView) findViewById(R.id.gonggao);

        // 设备图标
        deviceImage = (ImageView) findViewById(R.id.imageViewOne);
        ImageView imageViewTwo = (ImageView) findViewById(2131231171);

        lockImage = (ImageView) findViewById(R.id.lock_image);
        voltageView = (TextView) findViewById(R.id.voltageView);  //电压
        // 显示设备定位类型
        runTimeView = (TextView) findViewById(R.id.runTimeView);  //运行时间
        TextView infoTextView = (TextView) findViewById(2131230795);
        positionTypeView = (TextView) findViewById(R.id.positionTypeView);  //定位信息
        accView = (TextView) findViewById(R.id.accView);    //ACC
        statusView = (TextView) findViewById(R.id.statusView);  //设备在线状态（使用1）
        powerView = (TextView) findViewById(R.id.powerView);  //断电
        antiTheftView = (TextView) findViewById(R.id.antiTheftView);  //设防
        unreadCountView = (TextView) findViewById(R.id.unread_count);  //报警信息中数

        settingLayout = (LinearLayout) findViewById(R.id.settingLayout);

        // lastTime is loaded before the first loadHome call, so that first GetHome request already
        // carries the stored value.
        lastTime = SessionStore.getInstance(this).getLastTime();

        deviceButton = (ImageButton) this.findViewById(R.id.deviceButton);

        // 断油电
        cutOilLayout = (LinearLayout) findViewById(R.id.cutoil_layout);
        ignitionView = (TextView) findViewById(R.id.ignitionView);
        ImageView ignitionImage = (ImageView) findViewById(R.id.ignition_image);

        // 恢复油电
        restoreOilLayout = (LinearLayout) findViewById(R.id.restoreoil_layout);
        ignitionStateView = (TextView) findViewById(R.id.ignition_stateView);
        ImageView ignitionStateImage = (ImageView) findViewById(R.id.ignition_state_image);

        // 设防
        fortifyLayout = (LinearLayout) findViewById(R.id.fortify_layout);
        fortifyView = (TextView) findViewById(R.id.fortifyView);
        ImageView fortifyImage = (ImageView) findViewById(R.id.fortify_image);

        // 撒防
        disarmLayout = (LinearLayout) findViewById(R.id.disarm_layout);
        disarmView = (TextView) findViewById(R.id.disarmView);
        ImageView disarmImage = (ImageView) findViewById(R.id.disarm_image);

        // 锁车
        sfLayout = (LinearLayout) findViewById(R.id.sf_layout);
        sfView = (TextView) findViewById(R.id.sfView);
        ImageView sfImage = (ImageView) findViewById(R.id.sf_image);

        // 解锁
        cfLayout = (LinearLayout) findViewById(R.id.cf_layout);
        sfStateView = (TextView) findViewById(R.id.sf_stateView);
        ImageView sfStateImage = (ImageView) findViewById(R.id.sf_state_image);

        // Placeholder texts (theft off, power on, wake-up state, ACC closed, zero run time, GPS,
        // 0V) show until the first GetHome reply fills in real values.
        antiTheftView.setText(getResources().getString(R.string.HOME_theft_alarmed) + '\n' + getResources().getString(R.string.HOME_theft_alarming_false));
        powerView.setText(getResources().getString(R.string.HOME_power_set_off) + '\n' + getResources().getString(R.string.HOME_power_off_false));
        statusView.setText(getResources().getString(R.string.HOME_device_state) + '\n' + getResources().getString(R.string.SYS_wake_up));
        accView.setText(getResources().getString(R.string.HOME_acc) + '\n' + getResources().getString(R.string.HOME_acc_close));
        runTimeView.setText("0");
        positionTypeView.setText("GPS");
        voltageView.setText("0V");
        // The first GetHome goes out here; onResume then starts the loop, which sends another one
        // at once when a device id is set.
        loadHome();

        // 设备按钮点击处理
        deviceButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onClick(View v) {
                if ((SessionStore.getInstance(Home.this).getLoginType() == 1) || (SessionStore.getInstance(Home.this).getAuthorized().equals("1"))) {
                    lastTime = dateFormat
                            .format(new Date());

                    SessionStore.getInstance(Home.this).setLastTime(lastTime);

                    Intent intent = new Intent();
                    intent.setClass(Home.this, DeviceMessage.class);
                    startActivity(intent);
                }
            }
        });

        // 公告点击处理
        announcementView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url", announcementUrl);
                intent.putExtra("title",
                        getResources().getString(R.string.HOME_announcement));
                intent.setClass(Home.this, Web.class);
                SessionStore.getInstance(Home.this).setAnnouncementTime(announcementTime);
                startActivity(intent);
            }
        });

        // 设备状态图标点击处理
        deviceImage.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onClick(View v) {
                if ((SessionStore.getInstance(Home.this).getLoginType() == 1) || (SessionStore.getInstance(Home.this).getAuthorized().equals("1"))) {
                    lastTime = dateFormat
                            .format(new Date());

                    SessionStore.getInstance(Home.this).setLastTime(lastTime);

                    Intent intent = new Intent();
                    intent.setClass(Home.this, DeviceMessage.class);
                    startActivity(intent);
                }
            }
        });

        // 断油电响应
        cutOilLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                if ((SessionStore.getInstance(Home.this).getLoginType() == 1) || (SessionStore.getInstance(Home.this).getAuthorized().equals("1"))) {
                    // The prompt text is the HOME_cut_oil string, and refreshView also shows that
                    // string in ignitionView when ignitionState is "1".
                    sendCommand("", "CABDKYD", getResources().getString(R.string.HOME_cut_oil));
                }
            }
        });

        // 恢复油电响应
        restoreOilLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SessionStore.getInstance(Home.this).getLoginType() == 1) || (SessionStore.getInstance(Home.this).getAuthorized().equals("1"))) {
                    sendCommand("", "CABHFYD", getResources().getString(R.string.HOME_cut_oil_true));
                }
            }
        });

        // 设防响应
        fortifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SessionStore.getInstance(Home.this).getLoginType() == 1) || (SessionStore.getInstance(Home.this).getAuthorized().equals("1"))) {
                    sendCommand("", "CABKQJB", getResources().getString(R.string.HOME_theft_true));
                }
            }
        });

        // 撒防响应
        disarmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SessionStore.getInstance(Home.this).getLoginType() == 1) || (SessionStore.getInstance(Home.this).getAuthorized().equals("1"))) {
                    sendCommand("", "CABGBJB", getResources().getString(R.string.HOME_theft_false));
                }
            }
        });

        // 锁车响应
        sfLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SessionStore.getInstance(Home.this).getLoginType() == 1) || (SessionStore.getInstance(Home.this).getAuthorized().equals("1"))) {
                    sendCommand("", "CABSF", getResources().getString(R.string.HOME_lock));
                }
            }
        });

        // 撒车响应
        cfLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SessionStore.getInstance(Home.this).getLoginType() == 1) || (SessionStore.getInstance(Home.this).getAuthorized().equals("1"))) {
                    sendCommand("", "CABCF", getResources().getString(R.string.HOME_open_lock));
                }
            }
        });

        // 报警点击处理
        warnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SessionStore.getInstance(Home.this).getLoginType() == 1) || (SessionStore.getInstance(Home.this).getAuthorized().equals("1"))) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, DeviceMessage.class);
                    startActivity(intent);
                }
            }
        });

        // Settings opens only under the same login-type or authorization check as the other
        // actions.
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SessionStore.getInstance(Home.this).getLoginType() == 1) || (SessionStore.getInstance(Home.this).getAuthorized().equals("1"))) {

                    Intent intent = new Intent();
                    intent.setClass(Home.this, Setting.class);
                    startActivity(intent);
                }
            }
        });

        // Permissions are requested last, after all views and listeners are set up.
        checkAndRequestPermissions();
    }

    /**
     * <p>
     * 向上传递触摸事件给手势检测器
     * </p>
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On the down event this returns what onDown returns (true), so the rest of the gesture
        // keeps coming here and the detector can report a fling.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press opens the exit dialog, and auto-repeats are ignored. Back is
        // always reported as handled, so it never closes the activity directly; other keys get
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 弹出退出对话框
            showExitDialog();
        }
        // Back is consumed on every press, including auto-repeats; all other keys go to the
        // default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    // 显示退出对话框
    @SuppressWarnings("deprecation")
    @Override
    protected void showExitDialog() {
        // Confirming clears the stored login state and auto-login, stops the Alert service and
        // exits the application. Unlike logout, it does not open the Login screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.SYS_exit_conform);
        builder.setTitle(R.string.SYS_prompt);

        builder.setPositiveButton(R.string.SYS_yes,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SessionStore.getInstance(Home.this).setLoginState(0);
                        SessionStore.getInstance(Home.this).setAutoLogin(false);
                        Intent intent = new Intent(Home.this, Alert.class);
                        intent.setPackage(getPackageName());
                        stopService(intent);
                        Application.getInstance().exit();
                    }
                });

        builder.setNegativeButton(R.string.SYS_no,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    @Override
    protected void onPause() {
        // Interrupting the thread makes its sleep throw InterruptedException, which ends the loop.
        // If the interrupt arrives between sleeps, the flag stays set and the next sleep throws at
        // once.
        super.onPause();
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each pass posts a refresh only when a device id greater than zero is set, then sleeps
        // five seconds. Posting through refreshHandler moves the network work onto the main
        // thread.
        refreshThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        if (SessionStore.getInstance(Home.this).getDeviceId() > 0) {
                            refreshHandler.sendEmptyMessage(0);
                        }

                        // While pendingCount is positive, each pass lowers it by one before its
                        // five-second sleep; the refresh rate is the same on either path.
                        if (pendingCount > 0) {
                            pendingCount--;
                            Thread.sleep(5000);
                            continue;
                        }

                        Thread.sleep(5000);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });
        refreshThread.start();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on down tells the detector the gesture is being tracked, which it needs
        // before it can deliver onFling.
        return true;
    }

    /**
     * 手势结束
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps, scrolls, long presses and show-press events are not handled; only flings change
        // the page.
        return false;
    }

    /**
     * 触屏并拖动
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * 用户按下触摸屏，快速移动后松开
     *
     * @param e1
     * @param e2
     * @param velocityX X轴上的移动速度，像素/秒
     * @param velocityY Y轴上的移动速度，像素/秒
     * @return
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only horizontal travel of more than 100 pixels counts, and speed is ignored. For
        // example, a swipe from x 400 to x 250 travels 150, so the next page shows; a swipe from
        // 250 to 400 gives -150 and shows the previous page.
        if (e1.getX() - e2.getX() > 100) //当手指从右向左滑时
        {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));    //向ViewFlipper添加下一个显示视图组件
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));     //添加切换动画效果
            viewFlipper.showNext();       //调用showNext()切换到下一个视图组件
            return true;
        } else if (e1.getX() - e2.getX() < -100)    //当手指从左向右滑时
        {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
            viewFlipper.showPrevious(); //调用showPrevious()切换到上一个视图组件
            return true;
        }
        // Swipes of 100 pixels or less in either direction are not consumed.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    // 定位信息处理
    String positionType;
    // 天气信息
    String weather;
    // 获取设备名
    String deviceName;
    // 最后查看消息时间
    String lastTime;
    // 电压
    String voltage;
    // gsm信号
    String gsmSignal;

    /**
     * Minutes of running time, kept as the raw "stm" string from GetHome.
     */
    String runMinutes;

    // 公告信息
    String announcementTitle;
    /**
     * Compared with the time saved in SessionStore when the announcement was opened, to decide
     * whether to show it again.
     */
    String announcementTime;
    String announcementUrl;

    // 是否隐身
    private boolean hidden;

    // 信息刷新
    public void refreshView() {
        // The same authorization check as the click handlers decides between painting the values
        // and showing the not-authorized dialog.
        if ((SessionStore.getInstance(Home.this).getLoginType() == 1) || (SessionStore.getInstance(Home.this).getAuthorized().equals("1"))) {
            deviceNameView.setText(deviceName);  //设备名
            if (voltage != null) {    //电压
                voltageView.setText(voltage + " V");
            }
            // The announcement is hidden when there is no title or its time matches the saved one.
            // Text and visibility are set only when the title differs from the current trimmed
            // text, so an identical title that is already hidden stays hidden.
            if (announcementTitle == null || announcementTitle.length() <= 0 || SessionStore.getInstance(this).getAnnouncementTime().equals(announcementTime)) {  //公告
                announcementView.setVisibility(View.GONE);
            } else if (!announcementView.getText().toString().trim().equals(announcementTitle)) {
                announcementView.setText(announcementTitle);
                announcementView.setVisibility(View.VISIBLE);
            }
            if (gsmSignal != null && gsmSignal.length() > 0) {  //GSM信号
                gsmView.setText(gsmSignal);
            }
            if (positionType != null && positionType.length() > 0) {   //定位信息
                // Codes 1 and 3 and any unknown code all show GPS; the weather string follows on a
                // second line, and shows as "null" if no weather arrived.
                switch (Integer.valueOf(positionType)) {
                    case 0:
                        positionTypeView.setText("LBS\n" + weather);
                        break;
                    case 1:
                        positionTypeView.setText("GPS\n" + weather);
                        break;
                    case 2:
                        positionTypeView.setText("WIFI\n" + weather);
                        break;
                    case 3:
                        positionTypeView.setText("GPS\n" + weather);
                        break;
                    case 4:
                        positionTypeView.setText("北斗\n" + weather);
                        break;
                    case 5:
                        positionTypeView.setText("GLONASS\n" + weather);
                        break;
                    default:
                        positionTypeView.setText("GPS\n" + weather);
                }
            }
            if (runMinutes != null && runMinutes.length() > 0) {  //启动时间
                // Example: 1500 minutes gives 1 day, (1500 - 1440) / 60 = 1 hour and 0 minutes.
                // 125 gives 2 hours and 5 minutes with no days. Hours are shown whenever days are,
                // even at 0; minutes are always shown.
                int days = Integer.parseInt(runMinutes) / 1440;
                int hours = (Integer.parseInt(runMinutes) - (days * 24 * 60)) / 60;
                int minutes = Integer.parseInt(runMinutes) - (days * 24 * 60) - (hours * 60);
                runTimeView.setText(((days > 0) ? days + getResources().getString(R.string.HOME_day) : "") + (((hours > 0) || (days > 0)) ? hours + getResources().getString(R.string.HOME_hour) : "")
                        + minutes + getResources().getString(R.string.HOME_minute));
            }
            if (accState != null && accState.length() > 0) { //ACC状态
                // Only "1" counts as ACC open; any other non-empty value shows it closed.
                if (accState.equals("1")) {
                    accView.setText(getResources().getString(R.string.HOME_acc) + '\n' + getResources().getString(R.string.HOME_acc_open));
                } else {
                    accView.setText(getResources().getString(R.string.HOME_acc) + '\n' + getResources().getString(R.string.HOME_acc_close));
                }
            }
            // Only codes 0 to 3 change the text; any other code leaves the previous status. Code 1
            // uses SYS_online_true here, while the device status branch uses SYS_online.
            if (statusCode != null && statusCode.length() > 0) {  //设备状态（2）
                if (statusCode.equals("0")) {
                    statusView.setText(getResources().getString(R.string.HOME_device_state) + '\n' + getResources().getString(R.string.SYS_offline));
                    statusTextView.setText(getResources().getString(R.string.SYS_offline));
                } else if (statusCode.equals("1")) {
                    statusView.setText(getResources().getString(R.string.HOME_device_state) + '\n' + getResources().getString(R.string.SYS_online_true));
                    statusTextView.setText(getResources().getString(R.string.SYS_online_true));
                } else if (statusCode.equals("2")) {
                    statusView.setText(getResources().getString(R.string.HOME_device_state) + '\n' + getResources().getString(R.string.SYS_engine_off));
                    statusTextView.setText(getResources().getString(R.string.SYS_engine_off));
                } else if (statusCode.equals("3")) {
                    statusView.setText(getResources().getString(R.string.HOME_device_state) + '\n' + getResources().getString(R.string.SYS_wake_up));
                    statusTextView.setText(getResources().getString(R.string.SYS_wake_up));
                }
            }
            if (powerState != null && powerState.length() > 0) {  //断电
                // "1" shows power cut; any other non-empty value shows power on.
                if (powerState.equals("1")) {
                    powerView.setText(getResources().getString(R.string.HOME_power_set_off) + '\n' + getResources().getString(R.string.HOME_power_off_true));
                } else {
                    powerView.setText(getResources().getString(R.string.HOME_power_set_off) + '\n' + getResources().getString(R.string.HOME_power_off_false));
                }
            }
            if (antiTheftState != null && antiTheftState.length() > 0) {   //设防
                // "1" shows the theft alarm as armed; anything else shows it off.
                if (antiTheftState.equals("1")) {
                    antiTheftView.setText(getResources().getString(R.string.HOME_theft_alarmed) + '\n' + getResources().getString(R.string.HOME_theft_alarming_true));
                } else {
                    antiTheftView.setText(getResources().getString(R.string.HOME_theft_alarmed) + '\n' + getResources().getString(R.string.HOME_theft_alarming_false));
                }
            }
            if (ignitionState != null && ignitionState.length() > 0) {   //点火 , 断油电
                // "1" sets ignitionView to the cut-oil label and ignition_stateView to the
                // HOME_cut_oil_false string; any other non-empty value shows the startup label
                // with the HOME_cut_oil_true string.
                if (ignitionState.equals("1")) {
                    ignitionView.setText(getResources().getString(R.string.HOME_cut_oil));
                    ignitionStateView.setText(getResources().getString(R.string.HOME_cut_oil_false));
                } else {
                    ignitionView.setText(getResources().getString(R.string.HOME_startup));
                    ignitionStateView.setText(getResources().getString(R.string.HOME_cut_oil_true));
                }
            }
            if (seatState != null && seatState.length() > 0) {     //座椅状态
                // The seat state decides the labels of the fortify and disarm buttons: "1" gives
                // one pair of texts and any other value the other pair.
                if (seatState.equals("1")) {
                    fortifyView.setText(getResources().getString(2131690194));
                    disarmView.setText(getResources().getString(R.string.HOME_theft_false));
                } else {
                    fortifyView.setText(getResources().getString(R.string.HOME_theft_true));
                    disarmView.setText(getResources().getString(2131690192));
                }
            }
            if (lockState != null && lockState.length() > 0) {   //锁车状态
                // The lock image and both lock labels switch together, so the icon and text always
                // show the same state.
                if (lockState.equals("1")) {
                    lockImage.setBackgroundResource(R.mipmap.lock_on);
                    sfView.setText(getResources().getString(R.string.HOME_locked));
                    sfStateView.setText(getResources().getString(R.string.HOME_open_lock));
                } else {
                    lockImage.setBackgroundResource(R.mipmap.lock_off);
                    sfView.setText(getResources().getString(R.string.HOME_lock));
                    sfStateView.setText(getResources().getString(2131690321));
                }
            }
        } else {
            // Refreshing stays off until the user presses yes, so later GetHome replies do not
            // stack dialogs. Because the dialog cannot be cancelled, yes is the only way out.
            refreshEnabled = false;
            //弹出对话框

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.WARN_not_auth_device)   //设置内容

                    .setPositiveButton(getString(R.string.SYS_yes), new android.content.DialogInterface.OnClickListener() {   //确定按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing yes turns refreshing back on, sets the refresh target in
                            // SessionStore, and broadcasts the action "com.fw.gps.device" with the
                            // current device id.
                            refreshEnabled = true;
                            //更新设备信息
                            Intent intent = new Intent();
                            intent.setAction("com.fw.gps.device");
                            SessionStore.getInstance(Home.this).setRefreshTarget("com.fw.gps.list");
                            intent.putExtra("deviceId", SessionStore.getInstance(Home.this).getDeviceId());
                            sendBroadcast(intent);
                        }
                    });

            // 构建提醒对话框
            builder.create();

            builder.setCancelable(false);  //不可取消

            //显示对话框
            builder.show();
        }
    }

    // ACC状态
    String accState;
    // 设备状态
    String statusCode;
    // 电源状态
    String powerState;
    // 设防状态
    String antiTheftState;
    // 点火状态
    String ignitionState;
    // 座椅状态
    String seatState;
    // 锁车状态
    String lockState;

    private void checkAndRequestPermissions() {
        // Runtime permissions exist only from Android M on; on older versions the install-time
        // grants apply and nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // If even one of the six permissions is missing, all six are requested in one call, and
        // the system prompts only for those not yet granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.VIBRATE}, permissionRequestCode);
        }
    }

    /**
     * The platform calls this after the request made in checkAndRequestPermissions; grantResults
     * has one entry for each requested permission, in the same order.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 1) {
            int grantResult = grantResults[0];
        }
    }

    /**
     * <p>
     * 始终视为已获得焦点的TextView。
     * </p>
     */
    public class AutoScrollTextView extends TextView {

        /**
         * Reporting focus at all times lets TextView features that need focus, such as marquee
         * scrolling, run without the view really holding focus.
         */
        @Override
        public boolean isFocused() {
            return true;
        }

        /**
         * Declared as an inner, non-static class, so it can only be created through a Home
         * instance; the constructor takes no arguments and passes null as the Context.
         */
        protected AutoScrollTextView() {
            super(null);
        }


    }


}
