/*
 * Runs two phone-number flows chosen by the intent extra bundleType: "1" unbinds the stored number
 * with a single verification code, and any other value changes it in two steps. In the change flow
 * the oldPhoneStep flag starts true, so codes go to the current number from SessionStore; a
 * successful OldPhoneNumber reply flips the flag, clears the fields and shows the new-number
 * input, after which codes go to the new number and submit sends NewPhoneNumber. Replies come back
 * to onResponse by request code: 0 for get-code, 1 for the old phone, 3 for the new phone and 8
 * for unbind. A 60-second countdown thread posts the remaining seconds to countdownHandler to lock
 * the get-code button.
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.yunyeliankong.R;
import com.fw.gps.xinmai.yunyeliankong.service.Alert;

import java.util.HashMap;

import org.json.JSONObject;

import common.ApiRequest;
import common.SessionStore;

public class BindPhoneChange extends Activity implements View.OnClickListener,ApiRequest.ResponseListener {
    private Button getCodeButton, submitButton;
    private Thread countdownThread = null;
    private EditText newPhoneEdit;
    private EditText checkCodeEdit;
    TextView statusView, currentPhoneView;
    //http请求响应实体
    JSONObject response;
    /**
     * True while the current number is being verified; it is set false only after the server
     * accepts the old-phone code and is never set back.
     */
    Boolean oldPhoneStep = true;

    /**
     * Replaced in onCreate by the intent extra; "1" selects unbind and any other value selects the
     * change flow.
     */
    String bundleType = "0";


    /**
     * Stops the Alert service in this package, calls Application.exit(), then opens Login; it is
     * called only after a successful unbind.
     */
    private void logout() {


        Intent service = new Intent(this, Alert.class);
        service.setPackage(this.getPackageName());
        this.stopService(service);
        Application.getInstance().exit();
        Intent mIntent = new Intent();
        mIntent.setClass(this, Login.class);
        this.startActivity(mIntent);


    }

    //处理Thread线程中的变化，并更新到主xml界面
    private Handler countdownHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Same rule as the countdown: what 0 or -1 restores the button, and any positive what
            // shows that many seconds and disables it.
            switch (msg.what) {
                case -1:
                case 0:
                    getCodeButton.setText(R.string.banding_getcode);
                    getCodeButton.setEnabled(true);
                    break;
                default:
                    getCodeButton.setText(getResources().getString(R.string.banding_afterGet_getcode) + msg.what + "s");
                    getCodeButton.setEnabled(false);
            }
        }
    };

    @Override
    public void onResponse(String requestType, int requestCode, String content) {
        try {
            //获取验证码的响应
            if (requestCode == 0) {
                // Every branch reads the integer "state" from JSON content; a parse failure falls
                // to the catch at the end and shows nothing.
                response = new JSONObject(content);
                int state = response.getInt("state");

                if (state == 1) {

                    if (countdownThread != null) {
                        countdownThread.interrupt();
                    }
                    countdownThread = new Thread(new Runnable() {
                        public void run() {
                            int i = 60;
                            while (i > 0) {
                                try {
                                    i--;
                                    countdownHandler.sendEmptyMessage(i);
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    });
                    countdownThread.start();
                    Toast.makeText(this, R.string.banding_getcode_success, Toast.LENGTH_LONG).show();
                } else if (state == -1) {
                    Toast.makeText(this, R.string.connectTimeOut, Toast.LENGTH_LONG).show();
                } else if (state == -3) {
                    // Unlike a success, -3 here only shows the wait message and starts no
                    // countdown.
                    Toast.makeText(this, R.string.banding_getcode_wait, Toast.LENGTH_LONG).show();
                } else if (state == 0) {
                    Toast.makeText(this, R.string.banding_getcode_fail, Toast.LENGTH_LONG).show();
                } else {
                    // Any unlisted state unlocks the get-code button at once.
                    countdownHandler.sendEmptyMessage(-1);
                }
                //标记老手机确认验证码 
            } else if (requestCode == 1) {
                response = new JSONObject(content);
                int state = response.getInt("state");

                //验证码提交成功
                if (state == 1) {
                    // Moves to the new-number step: the input is cleared and shown, the old number
                    // is hidden, and the code field is emptied so a fresh code must be entered.
                    statusView.setText(getResources().getString(R.string.old_phone_confirm_new_phone));
                    newPhoneEdit.setText("");
                    newPhoneEdit.setVisibility(View.VISIBLE);
                    currentPhoneView.setVisibility(View.GONE);
                    checkCodeEdit.setText("");
                    getCodeButton.setText(R.string.banding_getcode);
                    getCodeButton.setEnabled(true);

                    // The running countdown is stopped and 0 is posted, so the button stays usable
                    // at once for requesting a code to the new number.
                    if (countdownThread != null) {
                        countdownThread.interrupt();
                    }
                    countdownHandler.sendEmptyMessage(0);
                    newPhoneEdit.setHint(getResources().getString(R.string.old_phone_edit_hint));
                    oldPhoneStep = false;
                }
                else if (state == -1) {
                    Toast.makeText(this, R.string.connectTimeOut, Toast.LENGTH_LONG).show();
                }
                else if (state == -2) {
                    Toast.makeText(this, R.string.user_not_exist, Toast.LENGTH_LONG).show();
                }
                //验证码超时
                else if (state == -3) {
                    Toast.makeText(this, R.string.banding_getcode_overtime, Toast.LENGTH_LONG).show();
                } else if (state == -4) {

                    Toast.makeText(this, R.string.checkcode_submit_failed, Toast.LENGTH_LONG).show();
                }
                //提交失败
                else if (state == 0) {
                    Toast.makeText(this, R.string.checkcode_submit_failed, Toast.LENGTH_LONG).show();
                }
                //标记新手机确认手机号码
            } else if (requestCode == 3) {
                response = new JSONObject(content);
                int state = response.getInt("state");

                //验证码提交成功
                if (state == 1) {
                    // The stored number is taken from the field again when the reply arrives,
                    // trimmed like the value that was sent.
                    SessionStore.getInstance(this).setPhoneNumber(newPhoneEdit.getText().toString().trim());
                    Toast.makeText(this, R.string.checkcodereg_success, Toast.LENGTH_LONG).show();
                    finish();
                }
                else if (state == -1) {
                    Toast.makeText(this, R.string.connectTimeOut, Toast.LENGTH_LONG).show();
                }
                //验证码错误
                else if (state == -2) {
                    Toast.makeText(this, R.string.new_check_error, Toast.LENGTH_LONG).show();
                }
                //验证码超时
                else if (state == -3) {
                    Toast.makeText(this, R.string.banding_getcode_overtime, Toast.LENGTH_LONG).show();
                } else if (state == -4) {

                    Toast.makeText(this, R.string.checkcode_submit_failed, Toast.LENGTH_LONG).show();
                }
                //提交失败
                else if (state == 0) {
                    Toast.makeText(this, R.string.checkcode_submit_failed, Toast.LENGTH_LONG).show();
                }

                //账号手机解绑
            } else if (requestCode == 8) {
                response = new JSONObject(content);
                int state = response.getInt("state");

                if (state == 1) {
                    // The stored number is cleared before logout, so the session no longer holds
                    // it.
                    SessionStore.getInstance(this).setPhoneNumber("");
                    Toast.makeText(this, R.string.unbink_phone_success, Toast.LENGTH_LONG).show();
                    logout();
                } else {
                    Toast.makeText(this, R.string.unbind_phone_fail, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            //获取验证码按钮
            case R.id.bangding_btnGetCode:

                // While verifying the old number, the code goes to the displayed current number
                // with no empty check; afterwards the new number must be non-empty first.
                if (oldPhoneStep) {
                    ApiRequest apiRequest = new ApiRequest(this, 0, true, "GetVerificationCode");
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    values.put("PhoneNumber", currentPhoneView.getText().toString().trim());
                    apiRequest.setResponseListener(this);
                    apiRequest.send(values);
                } else {
                    if (TextUtils.isEmpty(newPhoneEdit.getText().toString().trim())) {
                        Toast.makeText(this, getResources().getString(R.string.banding_no_phone), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    ApiRequest apiRequest = new ApiRequest(this, 0, true, "GetVerificationCode");
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    values.put("PhoneNumber", newPhoneEdit.getText().toString().trim());
                    apiRequest.setResponseListener(this);
                    apiRequest.send(values);
                }


                break;
            case R.id.bangding_btnBind:
                // Unbind sends the current number and the entered code with request code 8,
                // without checking either for emptiness.
                if (bundleType.equals("1")) {
                    ApiRequest request = new ApiRequest(this, 8, true, "UnBindUser");
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    values.put("PhoneNumber", currentPhoneView.getText().toString().trim());
                    values.put("checkNumber", checkCodeEdit.getText().toString().trim());
                    request.setResponseListener(this);
                    request.send(values);
                } else {
                    if (oldPhoneStep) {
                        if (TextUtils.isEmpty(checkCodeEdit.getText().toString().trim())) {
                            Toast.makeText(this, getResources().getString(R.string.banding_no_checkcode), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ApiRequest request = new ApiRequest(this, 1, true, "OldPhoneNumber");
                        HashMap<String, Object> values = new HashMap<String, Object>();
                        values.put("PhoneNumber", currentPhoneView.getText().toString().trim());
                        values.put("checkNumber", checkCodeEdit.getText().toString().trim());
                        request.setResponseListener(this);
                        request.send(values);
                    } else {
                        if (TextUtils.isEmpty(newPhoneEdit.getText().toString().trim())) {
                            Toast.makeText(this, getResources().getString(R.string.banding_no_phone), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(checkCodeEdit.getText().toString().trim())) {
                            Toast.makeText(this, getResources().getString(R.string.banding_no_checkcode), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ApiRequest request = new ApiRequest(this, 3, true, "NewPhoneNumber");
                        HashMap<String, Object> values = new HashMap<String, Object>();
                        values.put("OldPhoneNumber", currentPhoneView.getText().toString().trim());
                        // The new-number request also sends the password kept in SessionStore.
                        values.put("passWord", SessionStore.getInstance(this).getPassword());
                        values.put("NewPhoneNumber", newPhoneEdit.getText().toString().trim());
                        values.put("checkNumber", checkCodeEdit.getText().toString().trim());
                        request.setResponseListener(this);
                        request.send(values);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivty_change_phone);
        bundleType = getIntent().getStringExtra("bundleType");
        newPhoneEdit = (EditText) findViewById(R.id.bangding_etPhone);
        statusView = (TextView) findViewById(R.id.change_phone_status_first);
        currentPhoneView = (TextView) findViewById(R.id.change_phone_old_phone_number);
        checkCodeEdit = (EditText) findViewById(R.id.bangding_etCode);
        getCodeButton = (Button) findViewById(R.id.bangding_btnGetCode);
        submitButton = (Button) findViewById(R.id.bangding_btnBind);
        // The displayed current number comes from SessionStore, and the get-code, old-phone and
        // unbind requests all read it from this view.
        currentPhoneView.setText(SessionStore.getInstance(this).getPhoneNumber());
        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // Only the title and the submit label differ between the two modes; the fields and
        // listeners are the same.
        if (bundleType.equals("1")) {
            ((TextView) findViewById(R.id.title)).setText(R.string.unbind_phone);
            submitButton.setText(R.string.exit_alert);
        } else {
            ((TextView) findViewById(R.id.title)).setText(R.string.change_phone);
            submitButton.setText(R.string.confirm_submit);
        }

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the countdown at its next sleep, so it stops posting to the button
        // after the screen is gone.
        if (countdownThread != null) {
            countdownThread.interrupt();
        }
    }
}
