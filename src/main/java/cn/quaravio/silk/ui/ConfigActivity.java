/*
 * Runs a settings page with a quick-open switch and a logout flow. Flipping the switch stores its
 * state per user, posts it to the server and, one second later through messageHandler, starts or
 * stops BluetoothService. If Bluetooth is off, a non-cancelable dialog offers to turn it on, and
 * the outcome either starts the service or turns the switch off. The exit row opens a confirm
 * dialog that clears the login state, stops the services and push, sends a logout request and
 * opens the login screen. Both dialogs are held in popupDialog.
 */
package cn.quaravio.silk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.ApiResponse;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.service.RemoteUnlockService;
import cn.quaravio.silk.utils.AppInfo;
import cn.quaravio.silk.utils.LayoutUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.view.ToggleButton;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ConfigActivity extends BaseActivity implements View.OnClickListener, ToggleButton.OnToggleChangedListener {

    /**
     * Created in onCreate on the main thread, so its messages run there. It carries the delayed
     * start and stop requests and the logout message 4131.
     */
    private Handler messageHandler;
    /**
     * Captured once in onCreate, so the logout request still carries the old id after confirm_exit
     * clears the stored one.
     */
    private String sessionId;
    private LinearLayout showExitLayout;
    private TextView cancelButton, confirmButton, cancelExitText, confirmExitText;
    private RelativeLayout exitLayout;
    private ToggleButton localToggle;
    private LinearLayout bleLayout;
    private LinearLayout contentLayout;
    private TextView openBleButton, cancelOpenButton;
    /**
     * One client serves both the logout GET and the quick unlock POST, and each request passes
     * this activity as its context.
     */
    private AsyncHttpClient uploadHttpClient;
    /**
     * Set by presentDialog for the exit dialog. showLocalKeyDialog and bindMessageHandler clear it
     * so that the next exit dialog is built afresh.
     */
    private View dialogContentView;
    private Dialog popupDialog;
    private String userUniqueId;
    /**
     * Dialog kinds: dialogTypeBond makes showLocalKeyDialog non-cancelable and shows only its
     * Bluetooth layout, while dialogTypeExit is what the exit row passes to presentDialog.
     */
    private final int dialogTypeExit = 4;
    /**
     * Message codes for messageHandler. Each toggle change removes the opposite code before
     * queuing its own, so only the last state set within the delay reaches BluetoothService.
     */
    private final int msgStartService = 0;
    private final int msgStopService = 1;
    private boolean quickOpenFlag = false;
    private final int dialogTypeBond = 2;
    private final String logTag = ConfigActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        setLoadingState(findViewById(R.id.common_back), true);
        setTitleText(R.string.config_activity_title);
        bindBackButton();
        userUniqueId = PrefUtils.getString("user_unique_id");
        exitLayout = (RelativeLayout) findViewById(R.id.exit);
        exitLayout.setOnClickListener(this);
        localToggle = (ToggleButton) findViewById(R.id.btn_local_on_off);
        // Stored per user under userUniqueId + "quickOpen". The listener is attached only after
        // this restore, so restoring cannot start, stop or upload anything.
        if (PrefUtils.getBoolean(userUniqueId + "quickOpen")) {
            localToggle.toggleOn();
        } else {
            localToggle.toggleOff();
        }
        localToggle.setOnToggleChanged(this);
        sessionId = PrefUtils.getString("user_session_id");
        uploadHttpClient = new AsyncHttpClient();
        messageHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case msgStartService:
                        // With Bluetooth off, the service is not started; the non-cancelable
                        // enable dialog appears, unless the page is closing, and its outcome
                        // decides. "silk_app_adv_model_bond" becomes 0 on start and -1 on stop.
                        if (LayoutUtils.isBluetoothEnabled()) {
                            BluetoothService.startWithMode(TApplication.getInstance(), 0);
                            PrefUtils.putInt("silk_app_adv_model_bond", 0);
                        } else if (!isFinishing()) {
                            showLocalKeyDialog(dialogTypeBond);
                        }
                        Log.i(logTag, "请求開服务");
                        break;
                    case msgStopService:
                        Log.i(logTag, "请求关服务");
                        PrefUtils.putInt("silk_app_adv_model_bond", -1);
                        BluetoothService.stop(TApplication.getInstance());
                        break;
                    // Posted by uploadUserLogout on failure and on any success that has a body.
                    case 4131:
                        //处理注销动作
                        TApplication.getInstance().finishAllActivities();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void handleCommonMessage(Message message) {

    }


    @Override
    public void onClick(View view) {
        int nResID = view.getId();
        switch (nResID) {
            case R.id.exit:
                // Shows the logout confirmation; both of its buttons dismiss it through
                // bindMessageHandler.
                presentDialog(dialogTypeExit, null);
                break;
            //手机蓝牙开启
            case R.id.cancel_open:
                onStoragePermissionGranted();
                localToggle.toggleOff();
                onToggleChanged(localToggle, false);   // toggleOff sets the switch without telling the listener
                break;
            case R.id.open_ble:
                // The result comes back to onActivityResult under request code 28673, which either
                // starts the service or turns the switch off.
                onStoragePermissionGranted();
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 28673);
                break;
            case R.id.cancel_exit:
                bindMessageHandler();
                break;
            // The service and the stored login are cleared before the request goes out, and the
            // request uses the sessionId field captured in onCreate. finishAllActivities runs here
            // and again when message 4131 arrives.
            case R.id.confirm_exit:
                bindMessageHandler();
                BluetoothService.stop(this);
                PrefUtils.putBoolean("is_user_login", false);
                PrefUtils.putString("user_session_id", "");
                PrefUtils.putString("user_unique_id", "");
                JPushInterface.stopPush(TApplication.getInstance().getApplicationContext());
                //上传凭证退出登录
                String logOut = "cn.quaravio.silk.USER_LOGIN_OUT";
                // Both response callbacks compare this action string, and only this value posts
                // message 4131.
                uploadUserLogout(logOut, ApiUrls.LOGOUT_URL);
                PrefUtils.putBoolean("remote_unlock_task_close", true);
                Intent intent = new Intent(this, RemoteUnlockService.class);
                stopService(intent);
                TApplication.getInstance().finishAllActivities();
                ToastUtils.startLogin(this);
                break;
            default:
                break;
        }

    }

    /**
     * Dismisses popupDialog and drops dialogContentView with it, so presentDialog builds both again.
     * presentDialog relies on popupDialog existing whenever dialogContentView does.
     */
    private void bindMessageHandler() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
            popupDialog = null;
            dialogContentView = null;
        }
    }

    /**
     * Builds the exit dialog once and reuses it while dialogContentView survives. The window is
     * full width and centred, the content is sized to the screen width, and both exit buttons are
     * wired to onClick before the exit layout is made visible.
     */
    private void presentDialog(int nResID, final ApiResponse response) {
        if (dialogContentView == null) {
            dialogContentView = LayoutInflater.from(this).inflate(R.layout.update_info_dialog, null);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int specMode = ViewGroup.LayoutParams.MATCH_PARENT;
            int specHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            popupDialog = new Dialog(this, R.style.popup_dialog);
            Window window = popupDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = specMode;
            layoutParams.height = specHeight;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(layoutParams);
            popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popupDialog.setContentView(dialogContentView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (dialogContentView != null) {
            showExitLayout = (LinearLayout) dialogContentView.findViewById(R.id.show_exit);
            cancelExitText = (TextView) dialogContentView.findViewById(R.id.cancel_exit);
            cancelExitText.setOnClickListener(this);
            confirmExitText = (TextView) dialogContentView.findViewById(R.id.confirm_exit);
            confirmExitText.setOnClickListener(this);

        }
        showExitLayout.setVisibility(View.VISIBLE);

        popupDialog.show();
    }


    /**
     * Sends a GET with the session id, mobile type 0 and a Base64 form of buildVersionInfo; for
     * example, a version code of 12 sends the Base64 text of {"versionCode":12}. A success with no
     * body posts nothing.
     */
    private void uploadUserLogout(final String action, String uploadUrl) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("sessionId", sessionId);
        requestParams.put("mobileType", 0);
        String str = buildVersionInfo();
        String encoded = Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
        requestParams.put("data", encoded);
        // The response text is not used; only the action decides whether 4131 is sent.
        uploadHttpClient.get(this, uploadUrl, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String responseStr = new String(responseBody);
                    if ("cn.quaravio.silk.USER_LOGIN_OUT".equals(action)) {
                        messageHandler.sendEmptyMessage(4131);
                    }
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {
                if ("cn.quaravio.silk.USER_LOGIN_OUT".equals(action)) {
                    messageHandler.sendEmptyMessage(4131);
                }
            }
        });
    }


    /**
     * Returns a JSON object that holds only versionCode, or an empty string if building it throws.
     * uploadUserLogout then encodes that empty string as the data value.
     */
    private String buildVersionInfo() {
        String date = "";
        try {
            JSONObject json = new JSONObject();
            json.put("versionCode", AppInfo.getVersionCode(this));
            date = json.toString();
        } catch (Exception e) {

        }
        return date;
    }

    @Override
    public void onToggleChanged(View v, boolean on) {
        if (on) {
            messageHandler.removeMessages(msgStopService);
            messageHandler.sendEmptyMessageDelayed(msgStartService, 1000);
        } else {
            messageHandler.removeMessages(msgStartService);
            messageHandler.sendEmptyMessageDelayed(msgStopService, 1000);
        }
        PrefUtils.putBoolean(userUniqueId + "quickOpen", on);
        uploadQuickUnlock(on);
    }

    /**
     * A response with a body is parsed on success and a failure is ignored. The local preference
     * has already been written either way.
     */
    private void uploadQuickUnlock(boolean on) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("sessionId", sessionId);
        requestParams.put("quickUnlock", on);
        uploadHttpClient.post(this, ApiUrls.QUICK_UNLOCK_URL, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    ResponseParser.parse(new String(responseBody));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {

            }
        });
    }

    /**
     * Dismisses popupDialog but, unlike bindMessageHandler, keeps dialogContentView;
     * showLocalKeyDialog clears that field itself after calling this.
     */
    private void onStoragePermissionGranted() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
            popupDialog = null;
        }
    }

    /**
     * Replaces any open dialog with the local key dialog. With dialogTypeBond, back and outside
     * touches cannot dismiss it, and only the Bluetooth layout with cancel_open and open_ble is
     * shown, so the user must choose. Other types show the content layout and can be cancelled.
     */
    private void showLocalKeyDialog(int nResID) {
        onStoragePermissionGranted();
        // popupDialog is replaced below, so presentDialog must build the exit dialog again.
        dialogContentView = null;
        View view = LayoutInflater.from(this).inflate(R.layout.local_key_dialog, null);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int specMode = ViewGroup.LayoutParams.MATCH_PARENT;
        int specHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        popupDialog = new Dialog(this, R.style.popup_dialog);
        Window window = popupDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = specMode;
        layoutParams.height = specHeight;
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.CENTER);

        if (nResID == dialogTypeBond) {
            popupDialog.setCancelable(false);
            popupDialog.setCanceledOnTouchOutside(false);
        } else {
            popupDialog.setCancelable(true);
            popupDialog.setCanceledOnTouchOutside(true);
        }
        // requestWindowFeature has to run before setContentView, as Dialog requires.
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(view, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));


        contentLayout = (LinearLayout) view.findViewById(R.id.view_2);
        bleLayout = (LinearLayout) view.findViewById(R.id.open_ble_ly);
        cancelButton = (TextView) view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        confirmButton = (TextView) view.findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);
        cancelOpenButton = (TextView) view.findViewById(R.id.cancel_open);
        cancelOpenButton.setOnClickListener(this);
        openBleButton = (TextView) view.findViewById(R.id.open_ble);
        openBleButton.setOnClickListener(this);
        // Only one of the two layouts is visible, matching the cancelable choice made above.
        if (nResID == dialogTypeBond) {
            contentLayout.setVisibility(View.GONE);
            bleLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            bleLayout.setVisibility(View.GONE);
        }
        popupDialog.show();
    }

    /**
     * Handles only the Bluetooth enable request. Approval starts the service at once, skipping the
     * one second delay, and sets the mode preference to 0. A refusal or back press turns the
     * switch off and goes through onToggleChanged, so the stop is queued and the off state is
     * stored and uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 28673:
                if (resultCode == Activity.RESULT_OK) {
                    BluetoothService.startWithMode(ConfigActivity.this, 0);
                    PrefUtils.putInt("silk_app_adv_model_bond", 0);
                } else {
                    localToggle.toggleOff();
                    onToggleChanged(localToggle, false);
                }
                break;
            default:
                break;
        }
    }
}
