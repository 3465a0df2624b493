/*
 * Lets a signed-in user replace their stored mobile number with a new one that is confirmed by an
 * SMS code. onCreate reads the "pwd" extra and the current number and session id from PrefUtils,
 * wires the views, and builds a Handler that turns network replies into toasts and preference
 * updates. Typing an 11-character number drives mobileWatcher, which enables the get-code button.
 * Tapping that button goes through onClick to bindMessageHandler, which starts a 60-second
 * CodeCountDownTimer and sends a GET to SEND_SMS_CODE via updateLockStatus. A 6-character code
 * then enables confirm, which POSTs to MODIFY_MOBILE through sendPostRequest; both request
 * callbacks hand their parsed HashMap to the Handler as a Message, and areaCodeModel, set by
 * onPhonePermissionGranted or onActivityResult, supplies countryCode to both requests.
 */
package cn.quaravio.silk.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.timer.CodeCountDownTimer;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.PhoneValidator;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yiang.phoneareacode.AreaCodeModel;
import com.yiang.phoneareacode.AreaCodePicker;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class ModifyMobileActivity extends BaseActivity implements View.OnClickListener {

    private EditText mobileInput;
    private EditText codeInput;
    private Button confirmButton;
    private TextView getCodeButton;
    private TextView getCodeHintButton;
    /**
     * Receives what-values 4097 and 4098 from the SMS request and 4114 and 4115 from the modify
     * request; it is created at the end of onCreate, and requests only start from clicks after
     * that.
     */
    private Handler handler;

    private AsyncHttpClient httpClient;

    private TextView countryCodeView;
    /**
     * Null until the first code request; once set, mobileWatcher takes a different path at 11
     * characters, and onDestroy cancels it.
     */
    private CodeCountDownTimer countDownTimer;
    /**
     * Supplies countryCode to both requests and is saved with PrefUtils.saveAreaCode only after a
     * successful change.
     */
    private AreaCodeModel areaCodeModel;
    private String currentMobile;
    /**
     * Captured when confirm is tapped, so the handler stores the number that was actually sent
     * rather than whatever the field holds when the reply arrives.
     */
    private String newMobile;
    /**
     * Taken from the "pwd" intent extra and passed through FileUtils.encode in the modify request.
     */
    private String password;
    private String sessionId;
    private ImageView clearButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_mobile);
        password = getIntent().getStringExtra("pwd");

        currentMobile = PrefUtils.getString("user_current_mobile");
        sessionId = PrefUtils.getString("user_session_id");

        setTitleText(R.string.modify_mobile);
        bindBackButton();
        setLoadingState(findViewById(R.id.common_back), true);

        mobileInput = (EditText) findViewById(R.id.edit_mobile);
        mobileInput.setHint(R.string.modify_input_new_mobile_2);
        codeInput = (EditText) findViewById(R.id.code_input);
        getCodeButton = (TextView) findViewById(R.id.get_code_btn);
        getCodeHintButton = (TextView) findViewById(R.id.get_code_btn_2);

        getCodeButton.setOnClickListener(this);
        countryCodeView = (TextView) findViewById(R.id.tv_country_code);
        countryCodeView.setOnClickListener(this);
        confirmButton = (Button) findViewById(R.id.btn_confirm_modify);
        confirmButton.setOnClickListener(this);
        // Only codeWatcher enables confirm, once the code has 6 characters and the trimmed mobile
        // has 11.
        confirmButton.setEnabled(false);

        mobileInput.addTextChangedListener(mobileWatcher);
        codeInput.addTextChangedListener(codeWatcher);

        clearButton = (ImageView) findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(this);
        // Restores the last saved area code, or falls back to a default model without changing the
        // label.
        onPhonePermissionGranted();

        httpClient = new AsyncHttpClient();

        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                HashMap<String, String> hashMap;
                switch (msg.what) {
                    case 4097://发送成功验证码
                        hashMap = (HashMap<String, String>) msg.obj;
                        String code = hashMap.get("code");
                        // The server's "code" field is compared as a string: "0" means the SMS was
                        // sent, and any other value shows the server's "msg" text.
                        if ("0".equals(code)) {
                            ToastUtils.show(getResources().getString(R.string.login_send_code_success));

                        } else {
                            ToastUtils.show(hashMap.get("msg"));
                        }
                        break;
                    case 4098:
                        ToastUtils.show(getResources().getString(R.string.login_send_code_fail));
                        break;

                    case 4114:
                        hashMap = (HashMap<String, String>) msg.obj;
                        String codeStatus = hashMap.get("code");
                        // On "0" the new number and chosen area code are saved locally before
                        // finishing, so later screens read the new values. 1020 and 1006 show the
                        // same code-error toast, and 1021 clears the code field and opens dialog
                        // 24621. Any other code shows nothing and leaves the screen open.
                        if ("0".equals(codeStatus)) {
                            ToastUtils.show("手机号码已修改");
                            PrefUtils.putString("user_current_mobile", newMobile);
                            PrefUtils.saveAreaCode(areaCodeModel);
                            finish();
                        } else if ("1020".equals(codeStatus)) {
                            ToastUtils.show(getString(R.string.login_code_error));
                            return;
                        } else if ("1006".equals(codeStatus)) {
                            ToastUtils.show(getString(R.string.login_code_error));
                        } else if ("1021".equals(codeStatus)) {
                            String[] strings = {"该手机号码已注册"};
                            codeInput.setText("");
                            showDefaultDialog(24621, strings);
                        }
                        break;
                    case 4115:
                        ToastUtils.show(getString(R.string.person_setting_modify_fail));
                        break;
                }
            }
        };


    }

    private void onPhonePermissionGranted() {
        // When nothing is saved, a model with code "86" is built, and countryCodeView keeps its
        // layout text.
        AreaCodeModel saved = PrefUtils.getAreaCode();
        if (saved != null) {
            areaCodeModel = saved;
            // Label format is name, three spaces, then "(+code)", e.g. "   (+86)" after the name.
            countryCodeView.setText(areaCodeModel.getName() + "   (+" + areaCodeModel.getCode() + ")");
        } else {
            areaCodeModel = new AreaCodeModel("中国", "86");
        }
    }

    TextWatcher mobileWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void afterTextChanged(Editable editable) {
            // Checks run only at exactly 11 characters of raw, untrimmed text. Once countDownTimer
            // exists, after any code request, the same-number and validity checks are skipped and
            // the button is enabled here only when no countdown is running.
            if (editable.length() == 11) {
                if(countDownTimer!=null)
                {
                    getCodeButton.setEnabled(!countDownTimer.counting);
                    getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                    getCodeButton.setVisibility(View.VISIBLE);
                }
                else {
                    // The trimmed text is compared with the stored current number; a match turns
                    // the text red and shows a toast without enabling the get-code button.
                    String phoneString = editable.toString().trim();
                    if (phoneString.equals(currentMobile)) {
                        ToastUtils.show("新手机号不能与原手机号码一致");
                        mobileInput.setTextColor(getResources().getColor(R.color.color_D0021B));
                    } else {
                        // Validity is checked on the untrimmed field text by PhoneValidator; only
                        // a valid number enables and restyles the button.
                        final boolean status = PhoneValidator.isValidMobile(mobileInput.getText().toString());
                        if (status) {
                            getCodeButton.setEnabled(true);
                            getCodeButton.setText(R.string.login_get_code);
                            getCodeButton.setTextColor(getResources().getColor(R.color.color_177CFF));
                            getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                        } else {
                            getCodeButton.setEnabled(false);
                            mobileInput.setTextColor(getResources().getColor(R.color.color_D0021B));
                            ToastUtils.show("手机号码无效");
                        }
                    }
                }
            } else {
                // Any length other than 11 resets the screen: the clear icon shows only for
                // non-empty text, the red error colour is removed, and both get-code and confirm
                // are disabled. For example, deleting one digit of an 11-digit number disables
                // confirm even with a code typed, and confirm stays off until the code field
                // changes again.
                if (editable.length() != 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                mobileInput.setTextColor(getResources().getColor(R.color.color_333333));
                if ((countDownTimer != null) && countDownTimer.counting) {
                    getCodeButton.setTextColor(getResources().getColor(R.color.color_B7B7B7));
                } else {
                    getCodeButton.setTextColor(getResources().getColor(R.color.color_B7B7B7));
                }
                getCodeButton.setVisibility(View.VISIBLE);
                getCodeButton.setEnabled(false);
                confirmButton.setEnabled(false);
            }
        }
    };

    TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Both lengths must match: a code of "123456" with an 11-character trimmed mobile
            // enables confirm, and any other pair disables it.
            if (editable.length() == 6 && (mobileInput.getText().toString().trim().length() == 11)) {
                confirmButton.setEnabled(true);
                confirmButton.setBackground(getResources().getDrawable(R.drawable.blue_color_button_widget));
            } else {
                confirmButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
                confirmButton.setEnabled(false);
            }

        }
    };

    @Override
    protected void onResume() {
        checkMobileNetworkStatus();
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Stops the countdown started by bindMessageHandler, if a code was ever requested.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void handleCommonMessage(Message msg) {
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.get_code_btn:
                KeyboardUtils.hideSoftInput(this);

                // The number is validated again at click time, so an invalid number sends no
                // request and only turns red.
                boolean status = PhoneValidator.isValidMobile(mobileInput.getText().toString());
                if (status) {
                    bindMessageHandler();
                    // Moves focus to the code field with the cursor at the end of any existing
                    // text.
                    codeInput.setFocusableInTouchMode(true);
                    codeInput.requestFocus();
                    codeInput.setFocusable(true);
                    codeInput.setSelection(codeInput.length());
                } else {
                    mobileInput.setTextColor(getResources().getColor(R.color.color_D0021B));
                }
                break;
            case R.id.tv_country_code:
                // onActivityResult accepts a picked area only when resultCode is 4368 and the
                // "AreaCodeModel" extra is present.
                AreaCodePicker.with(this).open();
                break;
            case R.id.btn_confirm_modify:
                // Stored in the field so the handler can save this exact value on success.
                newMobile = mobileInput.getText().toString().trim();
                String code = codeInput.getText().toString().trim();
                RequestParams params = new RequestParams();
                params.put("sessionId", sessionId);
                // The password and code go through FileUtils.encode; the mobile number and
                // countryCode are sent as they are.
                params.put("password", FileUtils.encode(password));
                params.put("mobile", newMobile);
                params.put("code", FileUtils.encode(code));
                params.put("countryCode", areaCodeModel.getCode());
                // The action string makes sendPostRequest route the reply to message 4114 or 4115.
                sendPostRequest(ApiUrls.MODIFY_MOBILE, params, "cn.quaravio.silk.USER_MODIFY_MOBILE");
                break;
            case R.id.btn_clear:
                mobileInput.setText("");
                break;
        }
    }

    /**
     * Sends a GET to the full URL. For the SMS action it posts 4097 with the parsed body on
     * success, or 4098 on failure; any other action produces no message.
     */
    private void updateLockStatus(String url, final String action) {
        httpClient.get(this, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // new String(byte[]) decodes the body with the platform default charset before
                // ResponseParser.parse.
                String temp = new String(responseBody);
                if ("cn.quaravio.silk.SEND_SMS_CODE".equals(action)) {
                    HashMap<String, String> hashMap = ResponseParser.parse(temp);
                    Message msgLock = new Message();
                    msgLock.what = 4097;
                    msgLock.obj = hashMap;
                    handler.sendMessage(msgLock);
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if ("cn.quaravio.silk.SEND_SMS_CODE".equals(action))
                    handler.sendEmptyMessage(4098);
            }
        });
    }


    /**
     * POSTs the params. For the modify action it posts 4114 with the parsed body on success, or
     * 4115 on failure; other actions produce no message.
     */
    private void sendPostRequest(String url, RequestParams params, final String action) {
        httpClient.post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String temp = new String(responseBody);
                if ("cn.quaravio.silk.USER_MODIFY_MOBILE".equals(action)) {
                    HashMap<String, String> hashMap = ResponseParser.parse(temp);
                    Message msgLock = new Message();
                    msgLock.what = 4114;
                    msgLock.obj = hashMap;
                    handler.sendMessage(msgLock);
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if ("cn.quaravio.silk.USER_MODIFY_MOBILE".equals(action))
                    handler.sendEmptyMessage(4115);
            }
        });
    }

    /**
     * Disables the button and starts a countdown of 60,000 ms with 1,000 ms ticks (60 ticks) that
     * is handed both code views. The countdown starts before the request is sent, whatever the
     * request's result.
     */
    public void bindMessageHandler() {
        getCodeButton.setEnabled(false);
        countDownTimer = new CodeCountDownTimer(
                60 * 1000, 1000, getCodeButton, getCodeHintButton);
        countDownTimer.start();
        // The query is built by plain concatenation, e.g. mobile 13800000000 and code 86 give
        // SEND_SMS_CODE + "?mobile=13800000000&countryCode=86".
        updateLockStatus(ApiUrls.SEND_SMS_CODE + "?mobile=" + mobileInput.getText().toString().trim() + "&countryCode=" + areaCodeModel.getCode(), "cn.quaravio.silk.SEND_SMS_CODE");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is ignored; only resultCode decides, and the label is rebuilt in the same
        // format as onPhonePermissionGranted.
        if (resultCode == 4368) { // 地区code
            if (data != null) {
                areaCodeModel = data.getParcelableExtra("AreaCodeModel");
                countryCodeView.setText(areaCodeModel.getName() + "   (+" + areaCodeModel.getCode() + ")");
            }
        }
    }
}
