/*
 * Shows one key passed in the intent and lets the user enable or disable it, or revoke an enable
 * or disable that is still pending at the lock. onCreate binds the views first, then
 * onPhonePermissionGranted loads session and intent data, and onStoragePermissionGranted renders
 * the key according to its operatingStatus. The buttons open a warning dialog built by
 * showWarningDialog. Its confirm button either starts LockSuperPwdActivity for a result or posts a
 * revoke request whose response returns through handler. Both paths change keyInfo locally and
 * redraw the screen without reloading it.
 */
package cn.quaravio.silk.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

/**
 * 单个钥匙信息页面
 */
public class SingleKeyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Received as a Serializable extra; the activity changes its operating status and operator
     * locally after each operation.
     */
    private KeyInfo keyInfo;
    private String sessionId;
    private String lockId;
    private Dialog warningDialog;
    private TextView warningTitle;
    private TextView warningContent, warningContent2;
    private LinearLayout normalLayout;
    private LinearLayout errorLayout;
    // 钥匙名称
    private TextView userKeyName;
    // 手机型号
    private TextView mobileModel;
    // 钥匙id
    private TextView snText;
    // 钥匙状态
    private TextView statusText;
    // 钥匙操作
    private TextView optButton;
    // 撤销钥匙操作
    private TextView cancelButton;
    // 钥匙操作cancel
    private TextView cancelWarnButton;
    // 异常对话框的取消
    private TextView optCancelText;
    // 钥匙操作confirm
    private TextView confirmButton;

    private ImageView keyIcon;
    private ImageView signIcon;
    /**
     * Created in onPhonePermissionGranted; onDestroy cancels requests through it, so it must exist
     * by the time the activity is destroyed.
     */
    private AsyncHttpClient httpClient;
    //super password request code
    private final int requestCode = 0x00FA;
    /**
     * Carries the revoke response back from the HTTP callback: 4172 holds the parsed response map
     * and 4173 signals a failed request. Both cases re-enable cancelButton, which the confirm
     * handler disabled before posting.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 4172:
                    // 撤销操作的返回结果
                    HashMap<String, String> map = (HashMap<String, String>) msg.obj;
                    String code = map.get("code");
                    cancelButton.setEnabled(true);
                    // A code of "0" resets the key to idle (operatingStatus 0) and redraws the
                    // screen. Any other code opens the dialog in its no-permission form.
                    if (code.equals("0")) {
                        keyInfo.setOperatingStatus(0);
                        onStoragePermissionGranted();
                    } else {
                        showWarningDialog(buildVersionInfo(), false);
                    }
                    break;
                case 4173:
                    ToastUtils.showNetworkError();
                    cancelButton.setEnabled(true);
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Current user's id from preferences; onClick compares it with the key's operatorId to decide
     * whether a revoke is allowed.
     */
    private String operatorId;
    private String localKeySn;
    /**
     * Looked up by the same user id; when the shown key is this user's own phone key, the opt
     * button is disabled.
     */
    private KeyInfo currentUserKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_key);
        // Must run before onPhonePermissionGranted, which writes to snText and then renders
        // through the views bound here.
        bindMessageHandler();
        onPhonePermissionGranted();
    }

    @Override
    protected void onDestroy() {
        // Cancels in-flight requests tagged with this activity and drops queued messages, so that
        // no response updates views after destruction.
        httpClient.cancelRequests(this, true);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void bindMessageHandler() {
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        signIcon = findViewById(R.id.iv_sign);
        userKeyName = findViewById(R.id.user_key_name);
        mobileModel = findViewById(R.id.user_mobile_model);
        // 隐藏手机型号
        mobileModel.setVisibility(View.GONE);
        statusText = findViewById(R.id.key_status);
        snText = findViewById(R.id.user_key_sn);
        keyIcon = findViewById(R.id.user_key_iv);
        optButton = findViewById(R.id.btn_key_opt);
        optButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.btn_key_opt_cancel);
        cancelButton.setOnClickListener(this);
    }

    private void onPhonePermissionGranted() {
        httpClient = new AsyncHttpClient();
        operatorId = PrefUtils.getString("user_unique_id");
        currentUserKey = KeyInfoStore.getKeyByUserId(PrefUtils.getString("user_unique_id"));
        keyInfo = (KeyInfo) getIntent().getSerializableExtra("KeyInfo");
        lockId = getIntent().getStringExtra("lockId");
        // The intent extra named "handler" supplies localKeySn, which is forwarded unchanged to
        // LockSuperPwdActivity.
        localKeySn = getIntent().getStringExtra("handler");
        snText.setText(keyInfo.getSn());
        sessionId = PrefUtils.getString("user_session_id");
        onStoragePermissionGranted();

    }

    private void onStoragePermissionGranted() {
        // The sign icon shows only for a phone key whose type is 6.
        if (keyInfo.getKeyType().equals("手机") && keyInfo.getType() == 6) {
            signIcon.setVisibility(View.VISIBLE);
        } else {
            signIcon.setVisibility(View.GONE);
        }
        if (keyInfo.getKeyType().equals("手机")) {
            // 钥匙名称设置为用户名称
            userKeyName.setText(keyInfo.getUser_name());
            // 手机型号
            mobileModel.setText("(" + keyInfo.getDisplayName() + ")");
            mobileModel.setVisibility(View.GONE);
        } else {
            mobileModel.setVisibility(View.GONE);
            userKeyName.setText(keyInfo.getDisplayName());
        }
        //屏蔽自己的手机管理
        if (keyInfo.getKeyType().equals("手机") && currentUserKey != null && keyInfo.getSn().equalsIgnoreCase(FileUtils.convertSn(currentUserKey.getSn()))) {
            optButton.setEnabled(false);
        } else {
            optButton.setEnabled(true);
        }
        // Status 0 is idle: the opt button offers the opposite of the current state, so a key with
        // status 1 (disabled) offers "启用" and any other status offers "禁用".
        if (keyInfo.getOperatingStatus() == 0) {
            optButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            if (keyInfo.getStatus() == 1) {
                // 当前状态为禁用状态
                optButton.setText("启用");
                statusText.setText("(已禁用)");
                statusText.setVisibility(View.VISIBLE);
            } else {
                optButton.setText("禁用");
                statusText.setVisibility(View.GONE);
            }
        } else if (keyInfo.getOperatingStatus() == 1) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("(等待门锁启用中)");
            optButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(R.string.single_key_cancel_start);
        } else {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("(等待门锁禁用中)");
            optButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(R.string.single_key_cancel_forbidden);
        }

        // 判断该钥匙是什么钥匙
        if (keyInfo.getKeyType().equals("手机")) {
            // Title and icon follow the keyType string, and card keys pick their icon by type: 7,
            // 6, or anything else.
            setTitleText(R.string.user_mobile_key);
            keyIcon.setImageResource(R.mipmap.user_mobile_key);
        } else if (keyInfo.getKeyType().equals("卡扣钥匙")) {
            if (keyInfo.getType() == 7) {
                keyIcon.setImageResource(R.mipmap.user_ic_card_icon);
            } else if (keyInfo.getType() == 6) {
                keyIcon.setImageResource(R.mipmap.huaweipay_logo);
            } else {
                keyIcon.setImageResource(R.mipmap.user_card_key);
            }
            setTitleText(R.string.user_card_key);
        } else {
            setTitleText(R.string.user_ble_key);
            keyIcon.setImageResource(R.mipmap.user_ble_key);
        }
    }

    @Override
    protected void handleCommonMessage(Message msg) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_key_opt:
                // The opt button always opens the permitted form of the dialog.
                showWarningDialog(buildVersionInfo(), true);
                break;
            case R.id.btn_key_opt_cancel:
                // Only the user who submitted the pending operation may revoke it. For example,
                // operatorId "15" and key operator 15 give "15" on both sides, so the permitted
                // dialog opens; any other user gets the error form.
                String optId = "" + keyInfo.getOperatorId();
                if (operatorId.equalsIgnoreCase(optId)) {
                    showWarningDialog(buildVersionInfo(), true);
                } else {
                    showWarningDialog(buildVersionInfo(), false);
                }
                break;
            // Dismisses the dialog first. An idle key then goes to LockSuperPwdActivity, and a
            // pending one gets a revoke request.
            case R.id.btn_confirm:
                showNextDialogTask();
                if (keyInfo.getOperatingStatus() == 0) {
                    // 1-启用，0-禁用
                    Intent intent = new Intent(SingleKeyActivity.this, LockSuperPwdActivity.class);
                    intent.putExtra("lockId", lockId);
                    intent.putExtra("uiType", 24652);
                    intent.putExtra("localKeySn",localKeySn);
                    intent.putExtra("keyId", keyInfo.getSn());
                    // type 1 is sent when the key is currently disabled (status 1), so the request
                    // is to enable it; otherwise type 0 asks to disable it.
                    if (keyInfo.getStatus() == 1) {
                        intent.putExtra("type", 1);
                    } else {
                        intent.putExtra("type", 0);
                    }
                    startActivityForResult(intent, requestCode);
                } else {
                    // cancelButton stays disabled until handler receives either the success or the
                    // failure message.
                    cancelButton.setEnabled(false);
                    onBluetoothPermissionGranted();
                }
                break;
            case R.id.btn_cancel:
                showNextDialogTask();
                break;
            case R.id.opt_cancel:
                showNextDialogTask();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning without result data leaves the screen as it was.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 250:
                int result = data.getIntExtra("result", 0);
                // Result 0 on a disabled key marks a pending enable (operatingStatus 1); every
                // other combination marks a pending disable (2). The current user becomes the
                // operator in both cases, so the cancel button later opens the permitted dialog.
                if (result == 0 && this.keyInfo.getStatus() == 1) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("(等待门锁启用中)");
                    optButton.setVisibility(View.GONE);
                    this.keyInfo.setOperatingStatus(1);
                    this.keyInfo.setOperatorId(Integer.parseInt(operatorId));
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(R.string.single_key_cancel_start);
                }else{
                    statusText.setText("(等待门锁禁用中)");
                    statusText.setVisibility(View.VISIBLE);
                    optButton.setVisibility(View.GONE);
                    this.keyInfo.setOperatorId(Integer.parseInt(operatorId));
                    this.keyInfo.setOperatingStatus(2);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(R.string.single_key_cancel_forbidden);
                }
                break;
        }
    }

    /**
     * 提交撤销钥匙操作的请求
     */
    private void onBluetoothPermissionGranted() {
        // The request names the session, the lock and the key by its sn.
        RequestParams params = new RequestParams();
        params.put("sessionId", sessionId);
        params.put("lockId", lockId);
        params.put("keyId", keyInfo.getSn());
        httpClient.post(this, ApiUrls.CANCEL_KEY_OPERATION, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          byte[] response) {
                // The response bytes are decoded with the platform default charset, and the parsed
                // map is handed to handler instead of updating views here.
                String resultJson = new String(response);
                HashMap<String, String> map = ResponseParser.parseToMap(resultJson);
                Message msg = new Message();
                msg.what = 4172;
                msg.obj = map;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                          Throwable error) {
                // Any failure, whatever the status code, ends as 4173, which shows the
                // network-error toast.
                handler
                        .sendEmptyMessage(4173);
            }
        });
    }

    /**
     * Dismisses and clears warningDialog only while it is showing. Every dialog button calls it,
     * and so does showWarningDialog before building a new dialog.
     */
    private void showNextDialogTask() {
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
            warningDialog = null;
        }
    }

    /**
     * Maps the numeric type to a localized label: 1 or 2 give the mobile-key label, and 3, 7 and 6
     * each have their own. Any other type yields "", so the dialog text appears without a label.
     */
    private String buildVersionInfo() {
        String keyType = "";
        if (keyInfo.getType() == 2 || keyInfo.getType() == 1) {
            keyType = getString(R.string.user_mobile_key);
        } else if (keyInfo.getType() == 3) {
            keyType = getString(R.string.user_mobile_kakou);
        } else if (keyInfo.getType() == 7) {
            keyType = getString(R.string.user_mobile_ic_card);
        } else if (keyInfo.getType() == 6) {
            keyType = getString(R.string.e_select_card_type_huawei_pay);
        }
        LogUtils.debug("getKeyType type -> " + keyType);
        return keyType;
    }

    /**
     * 对于两种状态的操作显示两种不同对话框界面
     *
     * @param keyType       钥匙类型名称
     * @param isPermission  当前用户是否可以进行该操作
     */
    private void showWarningDialog(String keyType, boolean isPermission) {
        // 先dismiss该对话框
        showNextDialogTask();
        // Each call inflates a new view and overwrites the dialog view fields, so the click
        // listeners always belong to the dialog currently showing.
        View view = LayoutInflater.from(SingleKeyActivity.this).inflate(R.layout.show_key_opt_warning_dialog, null);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The window is stretched to full width, and the content is laid out with the screen width
        // in pixels from the display metrics.
        warningDialog = new Dialog(this, R.style.popup_dialog);
        Window window = warningDialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(windowParams);
        warningDialog.setCancelable(true);
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        warningDialog.setContentView(view, new ViewGroup.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        warningDialog.setCanceledOnTouchOutside(true);
        if (view != null) {
            warningTitle = (TextView) view.findViewById(R.id.warning_title);
            warningContent = (TextView) view.findViewById(R.id.warning_content);
            warningContent2 = (TextView) view.findViewById(R.id.warning_content_2);
            // 正常对话框
            normalLayout = (LinearLayout) view.findViewById(R.id.opt_normal_ly);
            // 异常对话框
            errorLayout = (LinearLayout) view.findViewById(R.id.opt_error_ly);
            cancelWarnButton = (TextView) view.findViewById(R.id.btn_cancel);
            cancelWarnButton.setOnClickListener(this);
            optCancelText = (TextView) view.findViewById(R.id.opt_cancel);
            optCancelText.setOnClickListener(this);
            confirmButton = (TextView) view.findViewById(R.id.btn_confirm);
            confirmButton.setOnClickListener(this);
        }
        // In the permitted form, an idle key gets "确定" with enable or disable wording chosen by
        // status, and a pending key gets "立即撤销" with wording for revoking the pending operation.
        if (isPermission) {
            // 正常情况
            warningTitle.setVisibility(View.VISIBLE);

            // 表明是第一次操作，设备可以进行操作
            if (keyInfo.getOperatingStatus() == 0) {
                confirmButton.setText("确定");
                normalLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                // 注意：1-enable 启用，0-禁用
                if (keyInfo.getStatus() == 1) {
                    // Status 1 means the key is disabled, so this dialog confirms enabling it; the
                    // label keyType appears at both ends of the message.
                    warningTitle.setText("启用" + keyType);
                    warningContent.setText(keyType + getResources().getString(R.string.user_single_key_enable_content) + keyType + "? ");
                    warningContent2.setVisibility(View.VISIBLE);
                } else {
                    warningTitle.setText("禁用" + keyType);
                    warningContent.setText(keyType + getResources().getString(R.string.user_single_key_forbidden_content) + keyType + "? ");
                    warningContent2.setVisibility(View.VISIBLE);
                }
            } else {
                confirmButton.setText("立即撤销");
                errorLayout.setVisibility(View.GONE);
                normalLayout.setVisibility(View.VISIBLE);
                warningContent2.setVisibility(View.GONE);
                // operatingStatus 1 is a pending enable, whose revoke returns the key to disabled;
                // any other pending value is a pending disable, whose revoke returns it to
                // enabled.
                if (keyInfo.getOperatingStatus() == 1) {
                    warningTitle.setText("撤销启用");
                    warningContent.setText("撤销后，该" + keyType + "将立即恢复为禁用状态，是否撤销启用？");
                } else {
                    warningTitle.setText("撤销禁用");
                    warningContent.setText("撤销后，该" + keyType + "将立即恢复为启用状态，是否撤销禁用？");
                }
            }
        } else {
            // 异常情况
            warningContent2.setVisibility(View.GONE);
            // The error form hides the title and the normal buttons and leaves only the error
            // layout's cancel, whose click just dismisses the dialog.
            warningTitle.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
            String forbiddenStatus = "";
            // The message names the pending operation: 1 gives "启用" and any other value gives
            // "禁用".
            if (keyInfo.getOperatingStatus() == 1) {
                forbiddenStatus = "启用";
            } else {
                forbiddenStatus = "禁用";
            }
            warningContent.setText("此次" + forbiddenStatus + "操作由其他用户提交，您无权进行撤销。");
        }
        warningDialog.show();
    }

}
