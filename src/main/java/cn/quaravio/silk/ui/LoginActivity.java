/*
 * Signs a user in by phone number with either an SMS code or a password, and shows one of two
 * input panels for whichever mode is active. Text watchers enable the login button only while the
 * inputs pass their checks. Clicks send form requests through an AsyncHttpClient whose callbacks
 * post Message codes to LoginHandler, which does all follow-up UI work on the main thread. After a
 * successful login by a returning user on Lollipop or later, it creates or reuses an EC key tied
 * to the device ID plus the user ID, uploads the signed public key and stores the returned
 * certificate before moving on. Layout changes of more than 200 px toggle between the logo view
 * and a compact title view to follow the soft keyboard.
 */
package cn.quaravio.silk.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.timer.CodeCountDownTimer;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.DeviceUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PhoneValidator;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.view.SlowScrollView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yiang.phoneareacode.AreaCodePicker;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 帐号登录页面
 */
@SuppressWarnings("ALL")
public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, View.OnLayoutChangeListener, View.OnTouchListener {

    /**
     * The handler also reads this tag through activity.TAG when it logs the certificate.
     */
    private final String TAG = LoginActivity.class.getSimpleName();
    private EditText mobileEdit, pwdEdit, codeEdit;
    private RelativeLayout inputCodeLayout, inputPwdLayout, userProtocolLayout, clearLayout;
    private RelativeLayout loginMainLayout;
    private LinearLayout logoLayout;
    private Button loginButton;
    private TextView forgetPwdLink, loginWayTitle, loginWayText, countryCodeText, getCodeButton, getCodeSecondButton, logoWordText, userAgreementText, privacyPolicyText;
    private ImageView showPwdIcon, logoIcon;
    private View loginLine;
    /**
     * inputMobile holds the trimmed number taken at login time and is saved again by goToNextPage.
     * uniqueId is read from preferences after a successful login and, joined to deviceId, names
     * the EC key. sessionId comes from the login response and is sent with the device key upload.
     */
    private String inputMobile, uniqueId, registrationId, deviceId, sessionId, deviceModel, deviceManufacturer, savedMobile;
    /**
     * pwdVisible mirrors the password field's current transformation. isNewUser is set from
     * whether the login response has a "new" key. trustZone records which device-key path ran and
     * is persisted under "local_safe_trust_zone".
     */
    private boolean pwdVisible, isNewUser, trustZone;
    /**
     * Set by onStoragePermissionGranted, either from preferences or a default, and replaced by the
     * picker result in onActivityResult. login and requestSmsCode read its code, so it must be set
     * before either can run.
     */
    private com.yiang.phoneareacode.AreaCodeModel areaCode;
    /**
     * Starts true to match the code panel that bindMessageHandler makes visible. switchLoginWay
     * keeps this flag and the visible panel in step.
     */
    private boolean codeLoginMode = true;
    /**
     * Written by onFocusChange. togglePwdVisible uses it to decide whether to move the cursor back
     * to the end of the password.
     */
    private boolean passwordFocused;

    /**
     * Created on the first SMS request and then restarted for each later one. stopCodeCountdown
     * and onDestroy cancel it.
     */
    private CodeCountDownTimer codeTimer;
    /**
     * Both are filled by prepareDeviceKeys. If publicKey stays null, uploadDeviceKey skips the
     * upload.
     */
    private byte[] signature, publicKey;
    private CryptoHelper cryptoHelper;
    /**
     * The latest new and old bottom edges of the scroll view, recorded on every layout change.
     */
    private int bottom, oldBottom;
    private long lastLayoutTime = 0;
    private boolean layoutPending = false;
    private SlowScrollView scrollView;


    /**
     * Order matters: the layout must be inflated before bindMessageHandler looks up views, and
     * those view fields must exist before onPhonePermissionGranted writes the saved number and
     * area code into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        setLoadingState(null, false);

        bindMessageHandler();

        onPhonePermissionGranted();
    }

    /**
     * Looks up the views and attaches this activity as the click, touch, focus and layout
     * listener. Every view field used elsewhere is null until this runs.
     */
    private void bindMessageHandler() {
        KeyboardUtils.hideKeyboard(this);
        scrollView = (SlowScrollView) findViewById(R.id.scrollview);
        scrollView.setOnTouchListener(this);
        // Keyboard show and hide are inferred from changes to this view's bottom edge in
        // onLayoutChange.
        scrollView.addOnLayoutChangeListener(this);

        inputPwdLayout = (RelativeLayout) findViewById(R.id.input_pwd_ly);
        loginMainLayout = (RelativeLayout) findViewById(R.id.login_main);
        logoLayout = (LinearLayout) findViewById(R.id.logo_ly);
        inputCodeLayout = (RelativeLayout) findViewById(R.id.input_code_ly);
        userProtocolLayout = (RelativeLayout) findViewById(R.id.user_protocol);
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        // 短信验证码登录区域
        inputCodeLayout.setVisibility(View.VISIBLE);
        inputPwdLayout.setVisibility(View.GONE);
        mobileEdit = (EditText) findViewById(R.id.edit_mobile);
        pwdEdit = (EditText) findViewById(R.id.user_pwd_edit);
        // Input first passes the 20-character length limit, then pwdFilter, in array order.
        pwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), pwdFilter});
        codeEdit = (EditText) findViewById(R.id.code_input);
        codeEdit.setOnTouchListener(this);
        loginWayText = (TextView) findViewById(R.id.login_way);
        forgetPwdLink = (TextView) findViewById(R.id.forget_pwd_link);
        loginLine = findViewById(R.id.login_line_1);
        loginWayTitle = (TextView) findViewById(R.id.login_way_title);
        // Stays hidden until a touch on an input or a keyboard-sized layout change shows it.
        loginWayTitle.setVisibility(View.GONE);
        countryCodeText = (TextView) findViewById(R.id.tv_country_code);
        countryCodeText.setOnClickListener(this);
        getCodeButton = (TextView) findViewById(R.id.get_code_btn);
        getCodeSecondButton = (TextView) findViewById(R.id.get_code_btn_s);
        getCodeButton.setOnClickListener(this);

        userAgreementText = (TextView) findViewById(R.id.user_protocol_2);
        userAgreementText.setOnClickListener(this);
        privacyPolicyText = (TextView) findViewById(R.id.user_protocol_4);
        privacyPolicyText.setOnClickListener(this);
        // 密码登录区域
        showPwdIcon = (ImageView) findViewById(R.id.show_pwd);
        logoIcon = (ImageView) findViewById(R.id.login_logo_icon);
        clearLayout = (RelativeLayout) findViewById(R.id.btn_clear);
        logoWordText = (TextView) findViewById(R.id.logo_word_tx_2);

        // Hidden until there is text. onPhonePermissionGranted shows it when it restores a saved
        // number.
        clearLayout.setVisibility(View.GONE);
        clearLayout.setOnClickListener(this);

        showPwdIcon.setOnClickListener(this);
        forgetPwdLink.setOnClickListener(this);
        loginWayText.setOnClickListener(this);
        pwdEdit.setOnTouchListener(this);

        mobileEdit.setOnTouchListener(this);

        logoIcon.setOnClickListener(this);
        // The watchers are registered here, before onPhonePermissionGranted calls setText on the
        // mobile field, so a restored number goes through the same validation as typed input.
        mobileEdit.addTextChangedListener(mobileWatcher);
        pwdEdit.addTextChangedListener(pwdWatcher);
        pwdEdit.setOnFocusChangeListener(this);
        codeEdit.addTextChangedListener(codeWatcher);
    }

    /**
     * Collects device details, makes sure a push registration ID is cached, sets the area code,
     * restores the last used number and creates the HTTP client.
     */
    private void onPhonePermissionGranted() {
        if (null == cryptoHelper) {
            cryptoHelper = new CryptoHelper();
        }
        // 取得此设备相关信息
        deviceModel = DeviceUtils.getDeviceModel();
        // Spaces are removed because the two values are later joined into one producer name; for
        // example manufacturer "Acme Co" and model "X 1" give "AcmeCoX1".
        deviceModel = deviceModel.replace(" ", "");
        deviceManufacturer = DeviceUtils.getManufacturer();
        deviceManufacturer = deviceManufacturer.replace(" ", "");
        deviceId = DeviceUtils.getDeviceId();
        PrefUtils.putString("phone_device_id", deviceId);
        // The registration ID is fetched again only when the cached value is empty.
        registrationId = PrefUtils.getString("jpush_register_id");
        if ("".equals(registrationId)) {
            onBluetoothPermissionGranted();
        }
        onStoragePermissionGranted();
        // 手机号码输入框初始化
        PrefUtils.getBoolean("is_user_login");
        savedMobile = PrefUtils.getString("user_current_mobile");
        if (null != savedMobile && !savedMobile.equals("")) {
            // setText fires mobileWatcher, which colours the number and sets the get-code and
            // login buttons. The cursor is then placed at the end of the restored text.
            mobileEdit.setText(savedMobile);
            mobileEdit.setSelection(savedMobile.length());
            clearLayout.setVisibility(View.VISIBLE);
        }
        // Every request method in this class uses this client, and onDestroy cancels its requests
        // for this activity.
        httpClient = new AsyncHttpClient();
        if (null == cryptoHelper) {
            cryptoHelper = new CryptoHelper();
        }

    }

    /**
     * Uses the saved area code and writes its name and dialling code into the label, for example
     * "Name   (+86)". With no saved value it falls back to China/86, and the label is left as the
     * layout set it.
     */
    private void onStoragePermissionGranted() {
        // 初始化默认地区
        com.yiang.phoneareacode.AreaCodeModel localAreaCode = PrefUtils.getAreaCode();
        if (null != localAreaCode) {
            areaCode = localAreaCode;
            countryCodeText.setText(areaCode.getName() + "   (+" + areaCode.getCode() + ")");
        } else {
            areaCode = new com.yiang.phoneareacode.AreaCodeModel("中国", "86");
        }
    }

    /**
     * Empty: this screen's messages are handled by LoginHandler instead.
     */
    @Override
    protected void handleCommonMessage(Message message) {
    }

    /**
     * If READ_PHONE_STATE is not granted it only asks for it, with request code 4355, and leaves
     * registrationId unchanged. Otherwise it reads the push registration ID from JPushInterface,
     * caches it, and reads deviceId again.
     */
    private void onBluetoothPermissionGranted() {
        if (!hasPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE})) {
            askPermissions(4355, new String[]{
                    Manifest.permission.READ_PHONE_STATE
            });
        } else {
            String id = JPushInterface.getRegistrationID(TApplication.getInstance().getApplicationContext());
            Log.i(TAG, "注册ID:" + id);
            PrefUtils.putString("jpush_register_id", id);
            registrationId = id;
            // 取得此设备相关信息
            deviceId = DeviceUtils.getDeviceId();
        }
    }

    /**
     * onTouch 事件
     * 隐藏logo，显示登录标题
     */
    private void showNextDialogTask() {
        // Runs when an input field is touched. Unlike buildVersionInfo it leaves the agreement row
        // visible.
        logoWordText.setVisibility(View.GONE);
        logoLayout.setVisibility(View.GONE);
        loginWayTitle.setVisibility(View.VISIBLE);
        Log.i(TAG, "Touch 后的ScrollView ：" + scrollView.getHeight());
    }

    /**
     * 添加登录标题
     */
    private void buildVersionInfo() {

        // Used when the keyboard appears. The agreement row is made INVISIBLE rather than GONE, so
        // it keeps its space in the layout.
        loginWayTitle.setVisibility(View.VISIBLE);

        logoWordText.setVisibility(View.GONE);
        logoLayout.setVisibility(View.GONE);
        userProtocolLayout.setVisibility(View.INVISIBLE);
    }

    private void showLogoAfterKeyboard() {

        // Reverses buildVersionInfo. It runs when the keyboard closes, when the scroll view is
        // dragged, and after a login is submitted.
        userProtocolLayout.setVisibility(View.VISIBLE);

        loginWayTitle.setVisibility(View.GONE);

        logoWordText.setVisibility(View.VISIBLE);
        logoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // A drop of more than 200 px in the bottom edge counts as the keyboard opening; for
        // example oldBottom 1800 and bottom 1000 differ by 800, so the compact title view is
        // shown. A rise of more than 200 px counts as closing. The zero checks skip layouts where
        // either edge is 0.
        this.bottom = bottom;
        this.oldBottom = oldBottom;
        long now = System.currentTimeMillis();
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > 200)) {
            Log.i(TAG, "键盘出现oldBottom：" + oldBottom + " bottom：" + bottom);
            buildVersionInfo();
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > 200)) {
            Log.i(TAG, "键盘消失oldBottom：" + oldBottom + " bottom：" + bottom);
            showLogoAfterKeyboard();
        }
        lastLayoutTime = now;
    }

    /**
     * Touch 事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 输入事件
        switch (v.getId()) {
            // Dragging the list hides the keyboard and restores the logo. Returning false still
            // lets the scroll view scroll.
            case R.id.scrollview:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        KeyboardUtils.hideKeyboard(this);
                        showLogoAfterKeyboard();
                        return false;
                }
                return false;
            // The clear button is shown only while the number field has text; INVISIBLE keeps its
            // space in the layout.
            case R.id.edit_mobile:
                showNextDialogTask();
                if (mobileEdit.getText().toString().length() != 0) clearLayout.setVisibility(View.VISIBLE);
                else clearLayout.setVisibility(View.INVISIBLE);
                // Each case returns false so the EditText still handles the touch and takes focus
                // normally.
                return false;
            case R.id.code_input:
                showNextDialogTask();
                return false;
            case R.id.user_pwd_edit:
                showNextDialogTask();
                return false;
            default:
                return false;
        }
    }

    /**
     * 监听resume
     */
    @Override
    protected void onResume() {
        // The check runs on every resume, so the request comes back if the permission is still
        // missing. It happens before super.onResume.
        if (!hasPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE})) {
            askPermissions(4359, new String[]{
                    Manifest.permission.ACCESS_NETWORK_STATE
            });
        }
        super.onResume();
    }


    // 帐号密码登录 - 密码过滤
    private InputFilter pwdFilter = new InputFilter() {
        // Drops the whole insertion if any character in it is a surrogate, which covers characters
        // such as emoji outside the basic plane. Returning null keeps the input as typed.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.getType((source.charAt(i))) == Character.SURROGATE) {
                    return "";
                }
            }
            // Only input that is exactly one space or one newline is dropped. Pasting "ab cd" is
            // accepted, because the source is not a lone space.
            if (source.toString().equals(" ") || source.toString().contentEquals("\n")) {
                return "";
            }
            return null;
        }
    };
    // 监听密码是否合法
    private TextWatcher pwdWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Needs six or more password characters and any text in the number field. Whether the
            // number itself is valid is checked by mobileWatcher.
            if (pwdEdit.getText().toString().length() >= 6 && mobileEdit.getText().toString().length() > 0) {
                enableLoginButton();
            } else {
                disableLoginButton();
            }
        }
    };
    // 短信验证码登录 - 验证码为6位时才可登录
    TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The code must be exactly six characters; five or seven leaves the button disabled.
            if (s.length() == 6 && mobileEdit.getText().toString().length() > 0) {
                enableLoginButton();
            } else {
                disableLoginButton();
            }
        }
    };
    // 监听手机号是否合法
    TextWatcher mobileWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void afterTextChanged(Editable s) {
            // For a valid number this sets normal text colour, enables the get-code button and
            // re-runs the current mode's button rule. For an invalid number it disables both
            // buttons and shows the number in red.
            if (PhoneValidator.isValidMobile(s.toString())) {
                mobileEdit.setTextColor(getResources().getColor(R.color.color_333333));
                getCodeButton.setTextColor(getResources().getColor(R.color.color_177CFF));
                getCodeButton.setEnabled(true);
                // These checks repeat the code and password watchers' rules, so entering the
                // number last still enables the button.
                if (codeLoginMode) {
                    if (codeEdit.getText().toString().length() >= 6 && mobileEdit.getText().toString().length() > 0) {
                        enableLoginButton();
                    } else {
                        disableLoginButton();
                    }
                } else {
                    if (pwdEdit.getText().toString().length() >= 6 && mobileEdit.getText().toString().length() > 0) {
                        enableLoginButton();
                    } else {
                        disableLoginButton();
                    }
                }
                if (s.toString().length() != 0) clearLayout.setVisibility(View.VISIBLE);
                else clearLayout.setVisibility(View.INVISIBLE);
            } else {
                disableLoginButton();
                getCodeButton.setEnabled(false);
                getCodeButton.setTextColor(getResources().getColor(R.color.color_B7B7B7));
                mobileEdit.setTextColor(getResources().getColor(R.color.color_f95757));
            }
        }
    };
    /**
     * Button widget 点击事件
     */
    @Override
    public void onClick(View v) {
        // Handles clicks for every view that bindMessageHandler registered with this activity.
        switch (v.getId()) {
            case R.id.btn_login:
                // When offline, the user gets a toast and nothing is sent or saved.
                if (!NetworkUtils.isNetworkAvailable()) {
                    ToastUtils.showToast(getString(R.string.net_status));
                    return;
                }
                KeyboardUtils.hideKeyboard(this);
                login(codeLoginMode);
                // The number and area code are saved right after the request is sent, before any
                // response arrives.
                PrefUtils.putString("user_current_mobile", mobileEdit.getText().toString());
                PrefUtils.saveAreaCode(areaCode);
                break;
            case R.id.get_code_btn:// 获取验证码
                if (!NetworkUtils.isNetworkAvailable()) {
                    ToastUtils.showToast(getString(R.string.net_status));
                    return;
                }
                KeyboardUtils.hideKeyboard(this);
                // No code is requested for an invalid number. After a request, focus moves to the
                // code field with the cursor at its end.
                if (PhoneValidator.isValidMobile(mobileEdit.getText().toString())) {
                    requestSmsCode();
                    codeEdit.setFocusableInTouchMode(true);
                    codeEdit.requestFocus();
                    codeEdit.setFocusable(true);
                    codeEdit.setSelection(codeEdit.length());
                }
                break;
            case R.id.user_protocol_2:
                ToastUtils.openUrl(this, "http://www.app-vendor.example/eula.html", 250);
                break;
            case R.id.user_protocol_4:
                ToastUtils.openUrl(this, "http://www.app-vendor.example/privacy.html", 250);
                break;
            // Focus returns to the number field, and the login button is disabled here as well as
            // by the watcher.
            case R.id.btn_clear:// 清除手机号码输入框
                mobileEdit.requestFocus();
                mobileEdit.setText("");
                disableLoginButton();
                break;
            case R.id.show_pwd:// 切换明文--暗文
                // Flips the current visibility state.
                togglePwdVisible(!pwdVisible);
                break;
            case R.id.login_way:// 切换登录方式
                // Switches to the mode that is not active now.
                switchLoginWay(!codeLoginMode);
                break;
            case R.id.tv_country_code:// 显示国家地区
                // The chosen area comes back through onActivityResult with result code 4368.
                AreaCodePicker.with(this)
                        .setTitle(getString(R.string.select_country))
                        .setStickHeaderColor("#B8B8B8")
                        .setTitleBgColor("#EDEDED")
                        .setTitleTextColor("#454545")
                        .open();
                break;
            case R.id.forget_pwd_link:// 忘记密码
                if (PhoneValidator.isValidMobile(mobileEdit.getText().toString())) {
                    // The dialog opens only for a valid number; otherwise a toast is shown.
                    showDefaultDialog(24629, null);
                } else ToastUtils.showToast("手机号码无效");
                break;
            default:
                break;
        }
    }

    // 设置登录按钮状态
    private void enableLoginButton() {
        // The enabled flag and the background drawable are always changed together, so the
        // button's look matches its state.
        loginButton.setEnabled(true);
        loginButton.setBackground(getResources().getDrawable(R.drawable.blue_color_button_widget));
    }

    private void disableLoginButton() {
        loginButton.setEnabled(false);
        loginButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
    }

    /**
     * 用户登录
     *
     * @param way 登录方式，true为短信验证码登录，false为密码登录
     */
    private void login(boolean way) {
        // Kept in a field because goToNextPage saves it once the response comes back.
        inputMobile = mobileEdit.getText().toString().trim();
        // The code branch checks that both fields are non-empty and shows a format toast if either
        // is empty. The password branch sends with no local check; its button is only enabled by
        // the watchers once the password has six or more characters.
        if (way) {
            String code = codeEdit.getText().toString().trim();
            // Post Form: mobile  countryCode  type code registrationId deviceId deviceType(0为Android)
            if (!"".equals(inputMobile) && inputMobile != null && inputMobile.length() > 0 && !"".equals(code) && code != null) {
                RequestParams params = new RequestParams();
                params.put("mobile", inputMobile);
                params.put("countryCode", areaCode.getCode());
                // Both the code and the password pass through FileUtils.encode before sending. The
                // type field is "2" for code login and "1" for password login.
                params.put("code", FileUtils.encode(code));
                params.put("type", "2");
                params.put("registrationId", registrationId);
                params.put("deviceId", deviceId);
                params.put("deviceType", 0);
                // The result comes back as message 4099 on success or 4100 on failure, and both
                // handler cases dismiss the wait popup.
                postLoginRequest(ApiUrls.USER_LOGIN, params, "cn.quaravio.silk.USER_LOGIN");
                showWaitPopup(loginButton, 24613);
            } else {
                ToastUtils.showToast(getResources().getString(R.string.login_format_error));
            }
        } else {
            // Post Form 参数: type  mobile  password  deviceType  registrationId deviceId  countryCode
            RequestParams params = new RequestParams();
            params.put("type", "1");
            params.put("mobile", inputMobile);
            params.put("countryCode", areaCode.getCode());
            params.put("password", FileUtils.encode(pwdEdit.getText().toString()));
            params.put("registrationId", registrationId);
            params.put("deviceId", deviceId);
            params.put("deviceType", 0);
            postLoginRequest(ApiUrls.USER_LOGIN, params, "cn.quaravio.silk.USER_LOGIN");
            showWaitPopup(loginButton, 24613);
        }
        // Disabled so the form can't be submitted twice. The handler enables it again in both the
        // 4099 and 4100 cases.
        loginButton.setEnabled(false);
        showLogoAfterKeyboard();
    }

    /**
     * 登录方式切换
     *
     * @param way true为短信验证码登录，false为密码登录
     */
    private void switchLoginWay(boolean way) {
        // Swaps the visible panel and updates the title to the active mode and the switch link to
        // the other mode. It then applies that mode's button rule; in this method the code rule is
        // six or more characters.
        if (way) {
            inputCodeLayout.setVisibility(View.VISIBLE);
            inputPwdLayout.setVisibility(View.GONE);
            codeLoginMode = true;
            loginWayTitle.setText(R.string.login_ui_way_title_code);
            loginWayText.setText(getResources().getString(R.string.login_ui_way_title_pwd));

            forgetPwdLink.setVisibility(View.GONE);
            loginLine.setVisibility(View.GONE);
            if (codeEdit.getText().toString().length() >= 6 && mobileEdit.getText().toString().length() > 0) {
                enableLoginButton();
            } else {
                disableLoginButton();
            }

            // Focus moves to the new field only when a number has already been entered.
            if (mobileEdit.getText().toString().length() > 0)
                codeEdit.requestFocus();
        } else {
            inputCodeLayout.setVisibility(View.GONE);
            inputPwdLayout.setVisibility(View.VISIBLE);
            codeLoginMode = false;
            forgetPwdLink.setVisibility(View.VISIBLE);
            loginLine.setVisibility(View.VISIBLE);
            loginWayTitle.setText(R.string.login_ui_way_title_pwd);
            loginWayText.setText(getResources().getString(R.string.login_ui_way_title_code));
            if (pwdEdit.getText().toString().length() >= 6 && mobileEdit.getText().toString().length() > 0) {
                enableLoginButton();
            } else {
                disableLoginButton();
            }
            if (mobileEdit.getText().toString().length() > 0)
                pwdEdit.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes queued handler messages, cancels this activity's HTTP requests and stops the
        // countdown, so no callback reaches a destroyed screen.
        super.onDestroy();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (httpClient != null) httpClient.cancelRequests(this, true);
        if (codeTimer != null) codeTimer.cancel();
    }


    /**
     * 切换输入框文本可见性
     *
     * @param visible true为可见, false为不可见
     */
    private void togglePwdVisible(boolean visible) {
        // The length is read before the transformation changes. If the field has focus and text,
        // the cursor is then put back at the end.
        int pwdLen = pwdEdit.getText().toString().length();
        if (visible) {
            pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPwdIcon.setImageResource(R.mipmap.open_eye_icon);
            pwdVisible = true;
        } else {
            pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPwdIcon.setImageResource(R.mipmap.close_eye_icon);
            pwdVisible = false;
        }
        if (passwordFocused && pwdLen != 0) {
            pwdEdit.setSelection(pwdLen);
        }
    }

    /**
     * 停止验证码倒计时
     */
    private void stopCodeCountdown() {
        // Does nothing if no countdown was ever started. Otherwise it runs the timer's finish
        // handling, cancels it, and restores the get-code button's text, colour and 15dp size
        // while hiding the second button.
        if (null != codeTimer) {
            codeTimer.onFinish();
            codeTimer.cancel();
            getCodeButton.setEnabled(true);
            getCodeSecondButton.setVisibility(View.GONE);
            getCodeButton.setText(R.string.login_get_code);
            getCodeButton.setVisibility(View.VISIBLE);
            getCodeButton.setTextColor(getResources().getColor(R.color.color_177CFF));
            getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        }
    }

    /**
     * 准备设备密钥 - sign(设备ID+公钥)
     */
    private void prepareDeviceKeys() {
        // The key is named by deviceId plus uniqueId and is generated only if no EC key exists
        // under that name. The signed data is the deviceId bytes followed by the public key; for
        // example a 3-byte ID and a 65-byte key make a 68-byte buffer with the key at offset 3.
        byte[] deviceIdBytes = deviceId.getBytes();
        if (!cryptoHelper.containsKey(deviceId + uniqueId, "EC")) {
            cryptoHelper.generateKey(deviceId + uniqueId);
        }
        publicKey = cryptoHelper.getPublicKey(deviceId + uniqueId);
        if (null != publicKey) {
            byte[] signData = new byte[deviceIdBytes.length + publicKey.length];
            System.arraycopy(deviceIdBytes, 0, signData, 0, deviceIdBytes.length);
            System.arraycopy(publicKey, 0, signData, deviceIdBytes.length, publicKey.length);
            signature = cryptoHelper.sign(deviceId + uniqueId, signData);
        }
    }

    /**
     * Sends the device key only when both a public key and a signature exist. Otherwise it marks
     * trustZone false and moves on at once.
     */
    private void uploadDeviceKey() {
        prepareDeviceKeys();
        if (null != publicKey && null != signature) {
            RequestParams params = new RequestParams();
            params.put("sessionId", sessionId);
            params.put("deviceId", deviceId);
            params.put("deviceType", "0");//0表示Android
            // NO_WRAP keeps the Base64 values on a single line inside the form field.
            params.put("publicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP));
            params.put("sign", Base64.encodeToString(signature, Base64.NO_WRAP));

            PrefUtils.putString("phone_device_name", deviceManufacturer + deviceModel);
            params.put("producer", deviceManufacturer + deviceModel);
            params.put("algorithmType", 1);//算法类型 1是椭圆曲线算法
            // The flag is saved as true before the server replies and is not reset if the upload
            // fails.
            trustZone = true;
            PrefUtils.putBoolean("local_safe_trust_zone", trustZone);
            httpClient.post(LoginActivity.this, ApiUrls.UPLOAD_DEVICE_KEY, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    // Both outcomes come back through the handler: success as 4126 and failure as
                    // 4128. Either one ends in goToNextPage.
                    HashMap<String, String> retMap = ResponseParser.parseDeviceKeyResponse(new String(responseBody));
                    Message msg = new Message();
                    msg.what = 4126;
                    msg.obj = retMap;
                    handler.sendMessage(msg);
                }

                @Override
                public void onFailure(int statusCode,
                                      Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    handler.sendEmptyMessage(4128);
                }
            });
        } else {
            trustZone = false;
            PrefUtils.putBoolean("local_safe_trust_zone", trustZone);
            goToNextPage();
        }
    }

    /**
     * A new user is stored as not logged in and sent to the new-user page, and this activity stays
     * open. A returning user's session is saved, the user is marked logged in, MainActivity starts
     * and this activity finishes.
     */
    private void goToNextPage() {

        if (isNewUser) {
            PrefUtils.putBoolean("is_user_login", false);
            PrefUtils.putString("user_current_mobile", inputMobile);
            PrefUtils.saveAreaCode(areaCode);
            ToastUtils.openNewUserPage((Context) this, inputMobile, uniqueId);
        } else {
            PrefUtils.putString("user_session_id", sessionId);
            PrefUtils.putBoolean("is_user_login", true);
            PrefUtils.putString("user_current_mobile", inputMobile);
            PrefUtils.saveAreaCode(areaCode);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * 发送短信验证码
     */
    private void requestSmsCode() {
        // The button is disabled at once. The countdown runs for 60 s in 1 s ticks and is given
        // both buttons to update.
        getCodeButton.setEnabled(false);
        if (null == codeTimer) {
            codeTimer = new CodeCountDownTimer(60000L, 1000L, getCodeButton, getCodeSecondButton);
        }
        codeTimer.start();
        // Post Form参数: mobile  countryCode
        RequestParams params = new RequestParams();
        params.put("mobile", mobileEdit.getText().toString().trim());
        params.put("countryCode", areaCode.getCode());
        // The result comes back as message 4097 on success or 4098 on failure.
        postRequest(ApiUrls.SEND_SMS_CODE, params, "cn.quaravio.silk.SEND_SMS_CODE");
    }


    /**
     * Sends the request as a GET. Only the SMS action is acted on; any other action string is
     * ignored in both callbacks.
     */
    private void postRequest(String url, RequestParams params, final String action) {
        httpClient.get(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The body is decoded with the platform default charset before parsing.
                String result = new String(bytes);
                if ("cn.quaravio.silk.SEND_SMS_CODE".equals(action)) {// 发送短信验证码结果
                    HashMap<String, String> retMap = ResponseParser.parseSmsCodeResponse(result);
                    Message msg = new Message();
                    msg.what = 4097;
                    msg.obj = retMap;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if ("cn.quaravio.silk.SEND_SMS_CODE".equals(action)) {
                    handler.sendEmptyMessage(4098);
                }
            }
        });
    }

    /**
     * POSTs the form and turns the parsed login result into message 4099, or message 4100 on
     * failure, so the UI work happens in handleMessage.
     */
    private void postLoginRequest(String url, RequestParams params, final String action) {
        httpClient.post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String result = new String(bytes);
                if ("cn.quaravio.silk.USER_LOGIN".equals(action)) {//用户登录结果
                    HashMap<String, String> ret = ResponseParser.parseLoginResponse(result);
                    Message msg = new Message();
                    msg.what = 4099;
                    msg.obj = ret;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if ("cn.quaravio.silk.USER_LOGIN".equals(action)) {
                    handler.sendEmptyMessage(4100);
                }
            }
        });
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.user_pwd_edit:
                // Only the password field registers this listener.
                passwordFocused = hasFocus;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked. Any result with code 4368 and data replaces the area code
        // and updates its label.
        if (4368 == resultCode && null != data) {
            areaCode = (com.yiang.phoneareacode.AreaCodeModel) data.getParcelableExtra("AreaCodeModel");
            countryCodeText.setText(areaCode.getName() + "   (+" + areaCode.getCode() + ")");
        }
    }

    /**
     * Created when the field is initialised, so it exists before onCreate. It reaches the activity
     * only through a weak reference.
     */
    private Handler handler = new LoginHandler(this);

    /**
     * Being static and holding only a WeakReference, the handler does not keep a finished activity
     * reachable while messages are still queued.
     */
    private static class LoginHandler extends Handler {
        private final WeakReference<LoginActivity> activityRef;

        public LoginHandler(LoginActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity activity = activityRef.get();
            super.handleMessage(msg);
            // Messages that arrive after the activity has been collected are dropped.
            if (null == activity) {
                return;
            }
            switch (msg.what) {

                // A failed SMS request resets the countdown so the user can ask for a code again
                // right away.
                case 4098:
                    ToastUtils.showToast(activity.getResources().getString(R.string.login_send_code_fail));
                    activity.stopCodeCountdown();
                    break;
                case 4097: {
                    HashMap<String, String> retMap = (HashMap<String, String>) msg.obj;
                    // The server code "0" means success; any other code shows the server's msg
                    // text.
                    if ("0".equals(retMap.get("code"))) {
                        ToastUtils.showToast(activity.getResources().getString(R.string.login_send_code_success));
                    } else {
                        ToastUtils.showToast(retMap.get("msg"));
                    }
                    break;
                }
                // A failed key upload still moves on to the next page.
                case 4128:
                    activity.goToNextPage();
                    break;
                case 4126: {
                    HashMap<String, String> retMap = (HashMap<String, String>) msg.obj;
                    // The uid is Base64-decoded and converted to text, then saved as the
                    // certificate serial under a key ending in uniqueId. A KeyInfo record with
                    // status 0 and type 2 is stored too. Long.parseLong throws if the stored user
                    // ID is not numeric.
                    if ("0".equals(retMap.get("code"))) {
                        String b64Cert = retMap.get("cert");
                        String b64Uid = retMap.get("uid");
                        byte[] uid = Base64.decode(b64Uid, Base64.NO_WRAP);
                        String uidStr = FileUtils.bytesToString(uid);
                        PrefUtils.putString("phone_unlock_cert_id_" + activity.uniqueId, uidStr);// 保存证书sn
                        KeyInfo info = new KeyInfo();
                        info.setUserId(Long.parseLong(PrefUtils.getString("user_unique_id")));
                        info.setSn(uidStr);
                        info.setKeyCert(b64Cert);
                        if (TApplication.getInstance().debugMode)
                            Log.i(activity.TAG, "证书：" + b64Cert);
                        info.setStatus(0);
                        info.setType(2);
                        info.setProducer(activity.deviceManufacturer + activity.deviceModel);
                        KeyInfoStore.save(info);
                        activity.goToNextPage();
                    } else {
                        activity.goToNextPage();
                    }
                    break;
                }
                // Enables the button again, shows the failure dialog, and posts 24615 after 1500
                // ms to close the wait popup a second time.
                case 4100:
                    activity.loginButton.setEnabled(true);
                    activity.dismissWaitPopup();
                    activity.showDefaultDialog(24621, null);
                    activity.handler.sendEmptyMessageDelayed(24615, 1500);
                    break;
                case 24615:
                    activity.dismissWaitPopup();
                    break;
                // Only the presence of the "new" key is checked, not its value. quickUnlock counts
                // as on only when it is "1", in any letter case. Below Lollipop no key is made and
                // trust is stored as false; new users also skip the key upload.
                case 4099: {
                    activity.dismissWaitPopup();
                    activity.loginButton.setEnabled(true);
                    HashMap<String, String> retMap = (HashMap<String, String>) msg.obj;
                    String code = retMap.get("code");
                    if ("0".equals(code)) {
                        activity.isNewUser = retMap.containsKey("new");
                        activity.sessionId = retMap.get("sessionId");
                        activity.stopCodeCountdown();
                        activity.uniqueId = PrefUtils.getString("user_unique_id");

                        if (retMap.containsKey("quickUnlock")) {
                            String quickOpen = retMap.get("quickUnlock");
                            if (quickOpen.equalsIgnoreCase("1")) {
                                PrefUtils.putBoolean(activity.uniqueId + "quickOpen", true);
                            } else {
                                PrefUtils.putBoolean(activity.uniqueId + "quickOpen", false);
                            }
                        }
                        activity.cryptoHelper.containsKey(activity.deviceId + activity.uniqueId, "EC");

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            PrefUtils.putBoolean("local_safe_trust_zone", false);
                            activity.goToNextPage();
                        } else {
                            if (activity.isNewUser) {
                                activity.goToNextPage();
                            } else {
                                activity.uploadDeviceKey();
                            }
                        }
                    } else {
                        // Server codes "1016" and "1033" open dialogs with a title and a body
                        // string. "1020" and "1006" show the same toast. Any other code shows the
                        // server's msg.
                        if (code.equals("1025")){
                            activity.showDefaultDialog(24621,
                                    new String[]{activity.getResources().getString(R.string.login_unregister_error_content)});
                        }
                        else if (code.equals("1016")) {
                            activity.showDefaultDialog(24628, new String[]{
                                    activity.getResources().getString(R.string.login_pwd_error_ip_lock_1_hours_title),
                                    activity.getResources().getString(R.string.login_pwd_error_ip_lock_1_hours)
                            });
                        } else if (code.equals("1033")) {
                            activity.showDefaultDialog(24627, new String[]{
                                    activity.getResources().getString(R.string.login_pwd_error_ip_lock_forever_title),
                                    activity.getResources().getString(R.string.login_pwd_error_ip_lock_forever)
                            });
                        } else if ("1020".equals(code)) {
                            ToastUtils.showToast(activity.getResources().getString(R.string.login_code_error));
                        } else if ("1006".equals(code)) {
                            ToastUtils.showToast(activity.getResources().getString(R.string.login_code_error));
                        } else {
                            ToastUtils.showToast(retMap.get("msg"));
                        }
                    }
                    break;
                }
                // Finishes the activity when this message arrives.
                case 24641:
                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    }
}
