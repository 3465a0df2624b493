/*
 * Verifies the current mobile number with an SMS code. One button requests a code and starts a
 * 60-second resend countdown. The confirm button, enabled once six or more characters are typed,
 * posts the encoded code to the verify endpoint when the user is logged in, or to the login
 * endpoint otherwise. GET and POST helpers map each action string to a response parser and a
 * Message code, and uiHandler turns those codes into toasts, result screens and button state on
 * the main thread. The country code sent comes from a saved area code, defaulting to 86.
 */
package cn.quaravio.silk.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.timer.CodeCountDownTimer;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class ConfirmMobileActivity extends BaseActivity implements View.OnClickListener {

    private Button confirmButton;
    /**
     * 这个页面显示的手机号
     */
    private TextView mobileText;
    /**
     * Read from preferences and shown in mobileText; verify and login send this field, while the
     * SMS request reads the shown text.
     */
    private String mobile;
    /**
     * 发送验证码的按钮
     */
    private TextView getCodeButton;
    /**
     * Handed to CodeCountDownTimer together with getCodeButton.
     */
    private TextView getCodeAltButton;

    /**
     * 验证码输入
     */
    private EditText codeInput;
    private String sessionId;
    private AsyncHttpClient confirmHttpClient;
    /**
     * Trimmed input captured on confirm; the requests read the input field again themselves.
     */
    private String code;
    /**
     * Cancelled and cleared in onDestroy so its ticks stop touching the buttons after the screen
     * is gone.
     */
    private CodeCountDownTimer codeTimer;
    /**
     * Picks the confirm path: verify when true, login when false.
     */
    private boolean isLoggedIn;
    /**
     * Sent only with the login request.
     */
    private String deviceId, registrationId;
    private TextView countryCodeText;
    /**
     * Non-null once bindMessageHandler has run; it supplies countryCode for every request.
     */
    private com.yiang.phoneareacode.AreaCodeModel areaCode;
    private Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: countryCodeText is looked up before bindMessageHandler writes to it, and
        // confirm starts disabled until the watcher sees six characters.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_mobile);
        setLoadingState(findViewById(R.id.common_back), true);
        mobile = PrefUtils.getString("user_current_mobile");
        deviceId = PrefUtils.getString("phone_device_id");
        registrationId = PrefUtils.getString("jpush_register_id");
        isLoggedIn = PrefUtils.getBoolean("is_user_login");
        mobileText = (TextView) findViewById(R.id.edit_mobile);
        mobileText.setText(mobile);
        bindBackButton();
        setTitleText(R.string.forget_pwd_title);
        sessionId = PrefUtils.getString("user_session_id");
        codeInput = (EditText) findViewById(R.id.code_input);
        getCodeButton = (TextView) findViewById(R.id.get_code_btn);
        getCodeButton.setTextColor(getResources().getColor(R.color.color_177CFF));
        getCodeAltButton = (TextView) findViewById(R.id.get_code_btn_2);
        getCodeButton.setOnClickListener(this);
        countryCodeText = (TextView) findViewById(R.id.tv_country_code);
        bindMessageHandler();
        confirmButton = (Button) findViewById(R.id.btn_confirm_modify);
        confirmButton.setOnClickListener(this);
        confirmButton.setEnabled(false);
        codeInput.addTextChangedListener(codeWatcher);
        confirmHttpClient = new AsyncHttpClient();

        uiHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    // SMS-send result: code "0" shows a success toast, and any other code shows
                    // the server's "msg" text.
                    case 4097:
                        HashMap<String, String> sendCodeResult = (HashMap<String, String>) msg.obj;
                        String code = sendCodeResult.get("code");
                        String msgInfo = sendCodeResult.get("msg");
                        if ("0".equals(code)) {
                            ToastUtils.showToast("发送成功");
                        } else {
                            ToastUtils.showToast(msgInfo);
                        }
                        break;
                    // SMS request failed at transport level; the resend countdown is not
                    // cancelled, so the button stays locked until it ends.
                    case 4098:
                        ToastUtils.showToast("失败..");
                        break;
                    // Login request failed; confirm is re-enabled so the user can retry.
                    case 4100:
                        ToastUtils.showToast("请求失败..");
                        confirmButton.setEnabled(true);
                        break;

                    // Verify result: "0" shows result 24609 and closes the screen; "1020" and
                    // "1006" both show login_code_error; any other code shows nothing. In every
                    // case confirm is re-enabled.
                    case 4149:
                        HashMap<String, String> verifyResult = (HashMap<String, String>) msg.obj;
                        String verifyResultCode = verifyResult.get("code");

                        if ("0".equals(verifyResultCode)) {
                            ToastUtils.showResult(ConfirmMobileActivity.this, 24609, 0);
                            ConfirmMobileActivity.this.finish();
                        } else if ("1020".equals(verifyResultCode)) {

                            ToastUtils.showToast(getResources().getString(R.string.login_code_error));
                        } else if ("1006".equals(verifyResultCode)) {
                            ToastUtils.showToast(getResources().getString(R.string.login_code_error));
                        }
                        confirmButton.setEnabled(true);
                        break;
                    // Have-lock check: "0" shows result 24609, anything else shows the have-locks
                    // dialog, and the screen closes either way.
                    case 4156:
                        HashMap<String, String> haveLockResult = (HashMap<String, String>) msg.obj;
                        if ("0".equals(haveLockResult.get("code"))) {
                            ToastUtils.showResult(ConfirmMobileActivity.this, 24609, 0);
                        } else {
                            ToastUtils.showHaveLocksDialog(ConfirmMobileActivity.this);
                        }
                        ConfirmMobileActivity.this.finish();
                        break;
                    case 4157:
                        ToastUtils.showToast("请求失败..");
                        confirmButton.setEnabled(true);
                        break;

                    // Login result: on "0" a "haveLocks" value of the string "true" shows the
                    // have-locks dialog, otherwise result 24609, then the screen closes; on
                    // failure the server "msg" is shown.
                    case 4099:
                        HashMap<String, String> loginResult = (HashMap<String, String>) msg.obj;
                        String loginResultCode = loginResult.get("code");
                        String loginMsgInfo = loginResult.get("msg");
                        if ("0".equals(loginResultCode)) {
                            //是否有锁
                            String haveLocks = loginResult.get("haveLocks");
                            if ("true".equals(haveLocks)) {
                                ToastUtils.showHaveLocksDialog(ConfirmMobileActivity.this);
                            } else {
                                ToastUtils.showResult(ConfirmMobileActivity.this, 24609, 0);
                            }
                            ConfirmMobileActivity.this.finish();
                        } else {
                            ToastUtils.showToast(loginMsgInfo);
                        }
                        confirmButton.setEnabled(true);
                        break;
                    // Verify request failed; confirm is re-enabled.
                    case 4150:
                        ToastUtils.showToast("失败..");
                        confirmButton.setEnabled(true);
                        break;

                }
            }
        };
    }

    /**
     * Loads the saved area code and labels it, e.g. name N with code 86 reads "N   (+86)". When
     * nothing is saved, the label keeps its layout text and the code falls back to 86.
     */
    private void bindMessageHandler() {
        com.yiang.phoneareacode.AreaCodeModel sa = PrefUtils.getSavedAreaCode();
        if (sa != null) {
            areaCode = sa;
            countryCodeText.setText(areaCode.getName() + "   " + "(" + "+" + areaCode.getCode()
                    + ")");
        } else {
            areaCode = new com.yiang.phoneareacode.AreaCodeModel("中国", "86");
        }

    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        checkMobileNetworkStatus();
    }

    @Override
    protected void onDestroy() {
        if (codeTimer != null) {
            codeTimer.cancel();
            codeTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_code_btn:
                // Starts the resend countdown and sends the SMS request.
                onPhonePermissionGranted();
                break;
            case R.id.btn_confirm_modify:
                // The request runs asynchronously, so confirm is disabled to block repeat submits
                // until a response handler re-enables it.
                onStoragePermissionGranted();
                confirmButton.setEnabled(false);


                break;
        }
    }

    /**
     * The code button is disabled first; the timer gets a 60000 ms total and a 1000 ms interval,
     * which is 60 one-second steps, plus both code views.
     */
    private void onPhonePermissionGranted() {
        getCodeButton.setEnabled(false);

        codeTimer = new CodeCountDownTimer(60000L,
                1000L, getCodeButton, getCodeAltButton);
        codeTimer.start();

        RequestParams params = new RequestParams();
        // The number is taken from the shown text and trimmed, so surrounding spaces are not sent.
        params.put("mobile", mobileText.getText().toString().trim());
        params.put("countryCode", areaCode.getCode());
        sendRequest(ApiUrls.SEND_SMS_CODE_URL, params,
                "cn.quaravio.silk.SEND_SMS_CODE");
    }

    /**
     * The code is passed through FileUtils.encodeCode before sending. The login branch also sends
     * the device id, the registration id and deviceType 0.
     */
    private void onStoragePermissionGranted() {
        code = codeInput.getText().toString().trim();
        if (isLoggedIn) {
            RequestParams params = new RequestParams();
            params.put("mobile", mobile);
            params.put("code", FileUtils.encodeCode(codeInput.getText().toString().trim()));
            params.put("countryCode", areaCode.getCode());
            sendPostRequest(ApiUrls.SEND_VERIFY_CODE_URL, params,
                    "cn.quaravio.silk.SEND_VERIFY_CODE");
        } else {
            RequestParams params = new RequestParams();
            params.put("mobile", mobile);
            params.put("registrationId", registrationId);
            params.put("deviceId", deviceId);
            params.put("deviceType", 0);
            params.put("code", FileUtils.encodeCode(codeInput.getText().toString().trim()));
            params.put("countryCode", areaCode.getCode());
            sendPostRequest(ApiUrls.USER_LOGIN_URL, params,
                    "cn.quaravio.silk.USER_LOGIN");
        }

    }

    /**
     * GET helper: SEND_SMS_CODE maps to 4097 on success and 4098 on failure, and
     * RESET_PWD_VERIFY_HAVE_LOCK maps to 4156 and 4157. Other actions post nothing.
     */
    private void sendRequest(String url, RequestParams params, final String action) {
        confirmHttpClient.get(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers,
                          byte[] bytes) {
                String resp = new String(bytes);
                if ("cn.quaravio.silk.SEND_SMS_CODE".equals(action)) {
                    HashMap<String, String> data = ResponseParser.parseMap(resp);
                    Message msgData = new Message();
                    msgData.what = 4097;
                    msgData.obj = data;
                    uiHandler.sendMessage(msgData);
                } else if ("cn.quaravio.silk.RESET_PWD_VERIFY_HAVE_LOCK".equals(action)) {
                    HashMap<String, String> data = ResponseParser.parseMap(resp);
                    Message msgData = new Message();
                    msgData.what = 4156;
                    msgData.obj = data;
                    uiHandler.sendMessage(msgData);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers,
                          byte[] bytes, Throwable throwable) {
                if (action.equals("cn.quaravio.silk.SEND_SMS_CODE")) {
                    uiHandler.sendEmptyMessage(4098);
                } else if ("cn.quaravio.silk.RESET_PWD_VERIFY_HAVE_LOCK".equals(action)) {
                    uiHandler.sendEmptyMessage(4157);
                }
            }
        });
    }

    /**
     * POST helper: USER_LOGIN is parsed with parseLoginMap into 4099, or 4100 on failure;
     * SEND_VERIFY_CODE is parsed with parseMap into 4149, or 4150 on failure.
     */
    private void sendPostRequest(String url, RequestParams params, final String action) {
        confirmHttpClient.post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers,
                          byte[] bytes) {
                String resp = new String(bytes);
                if (action == "cn.quaravio.silk.USER_LOGIN") {
                    HashMap<String, String> data = ResponseParser.parseLoginMap(resp);
                    Message msgData = new Message();
                    msgData.what = 4099;
                    msgData.obj = data;
                    uiHandler.sendMessage(msgData);
                } else if ("cn.quaravio.silk.SEND_VERIFY_CODE".equals(action)) {
                    HashMap<String, String> data = ResponseParser.parseMap(resp);
                    Message msgData = new Message();
                    msgData.what = 4149;
                    msgData.obj = data;
                    uiHandler.sendMessage(msgData);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers,
                          byte[] bytes, Throwable throwable) {
                if (action == "cn.quaravio.silk.SEND_VERIFY_CODE") {
                    uiHandler.sendEmptyMessage(4150);
                } else if ("cn.quaravio.silk.USER_LOGIN".equals(action)) {
                    uiHandler.sendEmptyMessage(4100);
                }
            }
        });
    }

    /**
     * Enables confirm at six or more characters and disables it below that: typing a fifth
     * character keeps the light style, and the sixth switches to the blue style. Deleting back to
     * five disables it again.
     */
    TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() >= 6) {
                confirmButton.setEnabled(true);
                confirmButton.setBackground(getResources()
                        .getDrawable(R.drawable.blue_color_button_widget));
            } else {
                confirmButton.setBackground(getResources()
                        .getDrawable(R.drawable.light_blue_color_button_widget));
                confirmButton.setEnabled(false);
            }
        }
    };
}
