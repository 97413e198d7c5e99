/*
 * Lets a user bind a phone number to the device whose id arrives in the launching intent: the user
 * requests an SMS verification code, then enters the code and a new password twice, and sends a
 * bind request. Both server calls go through ApiRequest with this activity as listener, and
 * onResponse tells them apart by request code, 0 for the code request and 1 for the bind. A
 * successful or throttled code request starts a 60-second background countdown that posts each
 * remaining second to countdownHandler, which relabels and locks the get-code button on the main
 * thread. A successful bind saves the password in SessionStore and opens Login, and back presses
 * go through an exit-confirmation dialog.
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.yunyeliankong.R;

import java.util.HashMap;

import org.json.JSONObject;

import common.ApiRequest;
import common.SessionStore;

public class BindPhoneAct extends Activity implements View.OnClickListener,ApiRequest.ResponseListener {
    private Button getCodeButton, bindButton;
    /**
     * Device id read from the intent extra "ID" in onCreate; it stays 0 when the extra is absent
     * and is sent as DeviceID in the bind request.
     */
    private int deviceId;
    private CheckBox passwordCheck, confirmPasswordCheck;
    private EditText phoneEdit, checkCodeEdit, passwordEdit, confirmPasswordEdit;
    /**
     * Holds the latest countdown thread; it is interrupted before a replacement starts and in
     * onDestroy, so an older countdown ends at its next sleep.
     */
    private Thread countdownThread = null;
    //http请求响应实体
    JSONObject response;

    //处理Thread线程中的变化，并更新到主xml界面
    private Handler countdownHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // -1 (an unexpected get-code state) and 0 (countdown finished) both restore the
                // get-code label and re-enable the button.
                case -1:
                case 0:
                    getCodeButton.setText(R.string.banding_getcode);
                    getCodeButton.setEnabled(true);
                    break;
                default:
                    // Any other value is seconds left: what=59 shows the after-get text followed
                    // by "59s" and keeps the button disabled.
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
                response = new JSONObject(content);
                int state = response.getInt("state");

                if (state == 1) {

                    // Interrupting the previous countdown before starting a new one stops two
                    // threads from posting competing numbers to the same button.
                    if (countdownThread != null) {
                        countdownThread.interrupt();
                    }
                    countdownThread = new Thread(new Runnable() {
                        public void run() {
                            // i is decremented before each send, so the messages run 59, 58 … 0 at
                            // one-second intervals and the final 0 re-enables the button; an
                            // interrupt during the sleep leaves the loop without sending 0.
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
                    // -1 only shows the timeout message; the button keeps whatever state it
                    // already had.
                    Toast.makeText(this, R.string.connectTimeOut, Toast.LENGTH_LONG).show();
                } else if (state == -3) {

                    // -3 starts the same 60-second lockout as a success but shows the wait message
                    // instead.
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
                    Toast.makeText(this, R.string.banding_getcode_wait, Toast.LENGTH_LONG).show();


                } else if (state == 0) {
                    Toast.makeText(this, R.string.banding_getcode_fail, Toast.LENGTH_LONG).show();
                } else {
                    // Any unlisted state unlocks the button at once through the handler.
                    countdownHandler.sendEmptyMessage(-1);
                }
                //标记绑定验证码
            } else if (requestCode == 1) {
                response = new JSONObject(content);
                int state = response.getInt("state");

                //绑定成功，保存密码并进入登录页面
                if (state == 1) {
                    // The saved password is read from the field again when the reply arrives,
                    // trimmed the same way as the value that was sent.
                    SessionStore.getInstance(this).setPassword(passwordEdit.getText().toString().trim());
                    Toast.makeText(this, R.string.checkcodereg_success, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, Login.class);
                    startActivity(intent);
                    // Finishing takes this screen off the back stack, so going back from Login
                    // does not return here.
                    BindPhoneAct.this.finish();
                }
                else if (state == -1) {
                    Toast.makeText(this, R.string.connectTimeOut, Toast.LENGTH_LONG).show();
                }
                //验证码错误
                else if (state == -2) {
                    Toast.makeText(this, R.string.checkCode_error, Toast.LENGTH_LONG).show();
                }
                //验证码超时
                else if (state == -3) {
                    Toast.makeText(this, R.string.banding_getcode_overtime, Toast.LENGTH_LONG).show();
                } else if (state == -4) {

                    Toast.makeText(this, R.string.banding_getcode_overreg, Toast.LENGTH_LONG).show();
                }
                //注册失败
                else if (state == 0) {
                    Toast.makeText(this, R.string.checkcodereg_fail, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before quitting the whole app; confirming turns auto-login off in SessionStore and then
     * calls Application.exit(), while cancelling only dismisses the dialog.
     */
    protected void showExitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.exit_confirm);  // 设置问题
        dialog.setTitle(R.string.app_component);  // 设置标题


        dialog.setPositiveButton(R.string.exit_alert,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SessionStore.getInstance(BindPhoneAct.this).setAutoLogin(false);
                        Application.getInstance().exit();
                    }
                });

        dialog.setNegativeButton(R.string.exit_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.create().show(); // 创建对话框并显示
    }

    @Override
    public void onClick(View v) {

        // Both buttons share this listener; every failed check shows a toast and returns before
        // any request is built.
        switch (v.getId()) {

            //获取验证码按钮
            case R.id.bangding_btnGetCode:

                if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                    Toast.makeText(this, getResources().getString(R.string.banding_no_phone), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Request code 0 matches the get-code branch of onResponse.
                ApiRequest apiRequest = new ApiRequest(this, 0, true, "GetVerificationCode");
                HashMap<String, Object> values = new HashMap<String, Object>();
                values.put("PhoneNumber", phoneEdit.getText().toString().trim());
                apiRequest.setResponseListener(this);
                apiRequest.send(values);

                break;
            case R.id.bangding_btnBind:
                if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                    Toast.makeText(this, getResources().getString(R.string.banding_no_phone), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(checkCodeEdit.getText().toString().trim())) {
                    Toast.makeText(this, getResources().getString(R.string.banding_no_checkcode), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both passwords must be 8 to 16 characters after trimming, so 7 or 17 characters
                // give the length error. This check runs before the equality test, so a matching
                // but too-short pair still gets the length message.
                if ((passwordEdit.getText().toString().trim().length() < 8) || (confirmPasswordEdit.getText().toString().trim().length() < 8) || (confirmPasswordEdit.getText().toString().trim().length() > 16) || (passwordEdit.getText().toString().trim().length() > 16)) {
                    Toast.makeText(this, R.string.login_pwdSetError, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only passwords that match after trimming reach the SMS-option dialog.
                if (!TextUtils.equals(passwordEdit.getText().toString().trim(), confirmPasswordEdit.getText().toString().trim())) {
                    Toast.makeText(this, R.string.register_inconformity_password, Toast.LENGTH_LONG).show();
                    return;

                } else {


                    // The dialog's only effect is the SmsSwitch value: the positive button sends
                    // "1" and the negative sends "0", and both otherwise send the same BindUser
                    // request with code 1.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.SmsForLocation);
                    builder.setTitle(R.string.app_component);


                    builder.setPositiveButton(R.string.provide_say, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ApiRequest request = new ApiRequest(BindPhoneAct.this, 1, true, "BindUser");
                            HashMap<String, Object> values = new HashMap<String, Object>();
                            // DeviceID is the intent extra (0 if none was given); LoginName is the
                            // trimmed phone number and checkNumber is the entered code.
                            values.put("DeviceID", deviceId);
                            values.put("Pass", passwordEdit.getText().toString().trim());
                            values.put("TimeZone", SessionStore.getInstance(BindPhoneAct.this).getTimeZone());
                            values.put("SmsSwitch", "1");
                            values.put("LoginName", phoneEdit.getText().toString().trim());
                            values.put("checkNumber", checkCodeEdit.getText().toString().trim());
                            request.setResponseListener(BindPhoneAct.this);
                            request.send(values);

                        }
                    });

                    builder.setNegativeButton(R.string.provide_ignore, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ApiRequest request = new ApiRequest(BindPhoneAct.this, 1, true, "BindUser");
                            HashMap<String, Object> values = new HashMap<String, Object>();
                            values.put("DeviceID", deviceId);
                            values.put("Pass", passwordEdit.getText().toString().trim());
                            values.put("TimeZone", SessionStore.getInstance(BindPhoneAct.this).getTimeZone());
                            values.put("SmsSwitch", "0");
                            values.put("LoginName", phoneEdit.getText().toString().trim());
                            values.put("checkNumber", checkCodeEdit.getText().toString().trim());
                            request.setResponseListener(BindPhoneAct.this);
                            request.send(values);
                        }
                    });

                    builder.create().show();


                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivty_bind_phone);
        phoneEdit = (EditText) findViewById(R.id.bangding_etPhone);
        checkCodeEdit = (EditText) findViewById(R.id.bangding_etCode);
        passwordEdit = (EditText) findViewById(R.id.bangding_newPassword);
        confirmPasswordEdit = (EditText) findViewById(R.id.bangding_newPasswordConfirm);
        findViewById(R.id.myBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BindPhoneAct.this.finish();
            }

        });


        getCodeButton = (Button) findViewById(R.id.bangding_btnGetCode);
        bindButton = (Button) findViewById(R.id.bangding_btnBind);

        getCodeButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);

        deviceId = getIntent().getIntExtra("ID", 0);

        passwordCheck = (CheckBox) findViewById(R.id.chk_login_password_showHide);
        confirmPasswordCheck = (CheckBox) findViewById(R.id.chk_registetPassword_showHiden);


        // Each check box toggles only its own field between plain text and masked characters.
        passwordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if (isCheck) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        confirmPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if (isCheck) {
                    confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first key-down of a back press opens the dialog, so holding the key does not
        // stack dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
        }
        // Returning true for back consumes it, so back never closes the activity directly; other
        // keys go to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the countdown loop at its sleep, so it stops posting to the button
        // once the screen is gone.
        if (countdownThread != null) {
            countdownThread.interrupt();
        }
    }
}
