/*
 * Guides the user through binding this phone to a lock as a Bluetooth key, as one activity driven
 * by messages. At start it looks up the user's stored key record. If there is no usable record, it
 * creates an EC key pair, signs the device id plus public key, and posts them to a certificate
 * service; replies come back to bondHandler on the main thread. It also starts BluetoothService in
 * mode 1 and listens to broadcasts for advertising start, lock connection, certificate sending,
 * success, failure and disconnection, which switch the screen state and arm or cancel the 30 s
 * connect and 5 s certificate timers. On success it marks the record with status 0, returns the
 * service to mode 0, and fetches lock info, or queues a lock task when offline. The fields
 * keyInfo, certSn and keyCert and the flags advStarted, bonding and bondCompleted are shared by
 * the handler, the receiver and the click and permission callbacks, all of which run on the main
 * thread.
 */
package cn.quaravio.silk.ui;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockNetTask;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.db.LockTaskSender;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.DeviceUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.api.ApiUrls;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class BondMobileActivity extends BaseActivity implements View.OnClickListener {
    private final String logTag = BondMobileActivity.class.getSimpleName(); //设置TAG
    private ImageView backImage;

    private RelativeLayout noFoundLayout; //没有发现附近的手机
    private ImageView scanGif;
    private ImageView scanStillImage;
    private TextView noFoundInfo;

    private LinearLayout foundLayout; //已发现手机的动画和文字
    private ImageView scanLeft;
    private ImageView scanRight;
    private TextView blueInfo;

    private LinearLayout errorLayout;       //显示错误信息
    private TextView errorText;

    private Button openBluetoothBtn;
    private Button doneBtn;
    private Button resetBtn;
    private ImageView linkStateView; //设备链接状态
    private AnimationDrawable scanAnimation; //扫描动画
    private BluetoothAdapter bluetoothAdapter;
    private BondStateReceiver stateReceiver;

    private Dialog localKeyDialog;//本地开锁弹窗
    private Dialog configLockDialog; //门锁配置弹窗
    private ImageView addOwnKeyView; //添加自己的钥匙
    private LinearLayout dialogContentLayout; //弹窗主要部分
    private LinearLayout openBleLayout; //弹窗，打开蓝牙
    private TextView cancelBtnView;
    private TextView confirmBtnView;
    private TextView cancelOpenView;
    private TextView openBleView;

    private AsyncHttpClient certHttpClient;  //网络请求
    private String deviceId;
    private String manufacturer;
    private String model;


    private String userId;
    /**
     * Stored key record for userId, or null until KeyInfoStore finds one or saveKeyInfo creates
     * one. Status -1 means a certificate is held but not yet bound to a lock, and MSG_SAVE_KEY
     * changes it to 0 once binding succeeds.
     */
    private KeyInfo keyInfo;
    private HashMap<String, String> resultMap;
    private String sessionId;
    private String certSn;
    /**
     * Certificate text, taken from a successful server reply (message 4126) or from the stored
     * record (message 4181).
     */
    private String keyCert;

    private CryptoHelper keyCrypto;
    private byte[] publicKey;
    private byte[] signature;
    /**
     * Set once a create-certificate request has been issued, or when an in-memory record with
     * status -1 already exists. handleKeyInfo only moves on to onBondStep when it is true, and
     * onBondStep only issues a create request when it is false.
     */
    private boolean certRequested;

    private Handler bondHandler;
    /**
     * STEP_* values are returned by onStoragePermissionGranted and consumed by onBondStep; MSG_*
     * values are bondHandler message codes.
     */
    private final int STEP_PREPARE = 0;
    private final int STEP_NO_ADAPTER = 1;
    private final int STEP_BLUETOOTH_OFF = 2;
    private final int STEP_NOT_SUPPORTED = 3;
    private final int MSG_STATE_CHANGE = 4;
    private final int MSG_SAVE_KEY = 5;
    private final int MSG_CONNECT_TIMEOUT = 6;
    private final int MSG_CERT_TIMEOUT = 7;
    private final int MSG_FINISH = 8;
    private final int MAX_RETRY = 30;
    /**
     * Connect timeout is 30 000 ms, or 30 s, counted from onCreate. The certificate timeout is 5 s
     * from the send-cert broadcast, and the finish delay is 2 s after either timeout dialog.
     */
    private final int CONNECT_TIMEOUT_MS = 30000;
    private final int CERT_TIMEOUT_MS = 5000;
    private final int FINISH_DELAY_MS = 2000;

    /**
     * Set by the advertising-start broadcast; once true, onBondStep ignores further STEP_PREPARE
     * calls, so the permission and certificate steps are not repeated.
     */
    private boolean advStarted = false;
    /**
     * Set on the completion broadcast. It stops startScanAnimation from restarting the scan screen
     * and stops showNextDialogTask from showing the failure screen. Error codes 190 and 191 clear
     * it again.
     */
    private boolean bondCompleted = false;
    /**
     * True from the lock-connected broadcast until success or the maybe-unlock broadcast. While
     * true, the back image and the back key open the type-200 dialog instead of leaving.
     */
    private boolean bonding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bond_mobile);
        setTitleText(R.string.bond_guide_title);
        setLoadingState(findViewById(R.id.common_back), true);

        // Read before the handler and the lookup run, because both the per-user preference key and
        // KeyInfoStore.findByUserId use it.
        userId = PrefUtils.getString("user_unique_id");

        // Handler created with no looper argument, so it belongs to the main thread that runs
        // onCreate. HTTP callbacks and delayed timers report here, and its cases touch views and
        // shared fields directly.
        bondHandler = new Handler() {
            public void dispatchMessage(android.os.Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    case MSG_SAVE_KEY:
                        //授权完成，更新钥匙状态
                        keyInfo.setStatus(0);
                        // Persisting status 0 makes later visits take the status-0 branch of
                        // handleKeyInfo and go straight to onBondStep.
                        KeyInfoStore.update(keyInfo);
                        break;

                    case MSG_CERT_TIMEOUT:
                        //上传证书超时
                        showConfigLockDialog(2);
                        //发送delay消息退出页面
                        bondHandler.sendEmptyMessageDelayed(MSG_FINISH, FINISH_DELAY_MS);
                        break;

                    case MSG_CONNECT_TIMEOUT:
                        //连接门锁超时
                        showConfigLockDialog(1);
                        //发送delay消息退出页面
                        bondHandler.sendEmptyMessageDelayed(MSG_FINISH, FINISH_DELAY_MS);
                        break;
                    case MSG_FINISH:
                        finish();
                        break;
                    // Certificate reply. Code "0" stores the certificate, decodes the Base64 uid
                    // into certSn, saves it under the per-user preference key, and saves the
                    // record with status -1. Code "4012" issues a get-certificate request instead
                    // of a create one, and that reply comes back through this case again. Any
                    // other code shows the server's msg text.
                    case 4126:
                        //证书申请
                        resultMap = (HashMap<String, String>) msg.obj;
                        String code = resultMap.get("code");
                        if ("0".equals(code)) {
                            keyCert = resultMap.get("cert");
                            certSn = FileUtils.bytesToString(android.util.Base64.decode(resultMap.get("uid"), android.util.Base64.NO_WRAP));
                            PrefUtils.putString("phone_unlock_cert_id_" + userId, certSn);
                            // A null or empty certificate saves nothing and leaves the scan
                            // animation off, although certSn has already been written to
                            // preferences.
                            if (keyCert != null && !keyCert.equals("")) {
                                saveKeyInfo(-1);
                                // The scan animation starts only when Bluetooth is present and
                                // enabled (STEP_PREPARE, 0). With Bluetooth off, the screen stays
                                // as it is until the STATE_ON broadcast restarts it.
                                int nextStep = onStoragePermissionGranted();
                                if (nextStep == 0) {
                                    startScanAnimation();
                                }
                            }
                        } else if ("4012".equals(code)) {
                            //重新获取证书
                            requestCertificate("cn.quaravio.silk.GET_USER_CERT");
                        } else {
                            ToastUtils.show(resultMap.get("msg"));
                        }
                        break;

                    case 4128:
                        //证书申请失败
                        ToastUtils.show("证书申请失败");
                        break;

                    // Posted when a stored record exists and permissions are held. It reuses that
                    // record's certificate and serial instead of asking the network.
                    case 4181:
                        keyCert = keyInfo.getKeyCert();
                        certSn = keyInfo.getSn();
                        PrefUtils.putString("phone_unlock_cert_id_" + userId, certSn);
                        //run scan animation
                        startScanAnimation();
                        break;

                    default:

                        break;
                }

            }
        };
        // initViews must run before bindMessageHandler, because handleKeyInfo may call
        // requestCertificate. That method needs certHttpClient, keyCrypto and sessionId, which
        // initViews sets, and the receiver must be registered before the service starts
        // broadcasting.
        initViews();
        bindMessageHandler();
        // Mode 1 is written to preferences and passed to BluetoothService. onDestroy and the
        // completion broadcast both set it back to 0.
        setAdvertisingMode(1);
        // Removed by the lock-connected broadcast. If it fires first, the handler shows config
        // dialog type 1 and finishes the activity 2 s later.
        bondHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending timeouts and the delayed finish, so none of them fires against a destroyed
        // activity.
        bondHandler.removeCallbacksAndMessages(null);

        //flush status
        setAdvertisingMode(0);
        bondCompleted = false;
        bonding = false;

        unregisterStateReceiver();
        if (scanAnimation != null) {
            scanGif.clearAnimation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the activity returns from being stopped, for example after the Bluetooth settings
        // screen opened from onClick, the record is read again and the same decision path as
        // onCreate runs again.
        keyInfo = KeyInfoStore.findByUserId(userId);
        handleKeyInfo(keyInfo);
    }

    @Override
    protected void handleCommonMessage(android.os.Message msg) {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 28673 is the request code used for ACTION_REQUEST_ENABLE in onClick. -1 is
        // Activity.RESULT_OK, so any other result, such as the user declining, closes the page.
        if (requestCode == 28673 && resultCode != -1) {
            finish();
        }
    }

    private void bindMessageHandler() {
        PrefUtils.putBoolean("manage_bond_test", true);

        // Assigns the field before passing it, so inside handleKeyInfo the parameter and
        // this.keyInfo are the same object.
        keyInfo = KeyInfoStore.findByUserId(userId);
        handleKeyInfo(keyInfo);
    }

    /**
     * Reuses the current record or creates one, then overwrites all fields with the current
     * certificate, serial and device name, and saves it. For example, manufacturer "Acme" and
     * model "X1" give producer "AcmeX1".
     */
    private void saveKeyInfo(int status) {
        if (keyInfo == null) {
            keyInfo = new KeyInfo();
        }
        // Parses the stored user id as a long, which throws NumberFormatException if that
        // preference is not a decimal number.
        keyInfo.setUserId(Long.parseLong(PrefUtils.getString("user_unique_id")));
        keyInfo.setSn(certSn);
        keyInfo.setKeyCert(keyCert);
        keyInfo.setStatus(status);
        keyInfo.setType(2);
        keyInfo.setProducer(manufacturer + model);
        KeyInfoStore.save(keyInfo);
    }

    /**
     * With no record, the device info is read first. If the device id is empty, phone-state
     * permission is requested and the permission chain continues the flow; otherwise a create
     * request is sent. With a status -1 record, only certRequested is set. Either way, onBondStep
     * runs only if a request went out or a certificate is already held. A status-0 record goes
     * straight to onBondStep, and any other status shows the type-200 dialog.
     */
    private void handleKeyInfo(KeyInfo keyInfo) {
        if (keyInfo == null || keyInfo.getStatus() == -1) {
            //不存在有效的keyinfo
            if (this.keyInfo == null) {
                model = DeviceUtils.getModel();
                // Spaces are stripped so the producer name sent to the server and saved in the
                // record has no blanks; for example "Pixel 7" becomes "Pixel7".
                model = model.replace(" ", "");
                deviceId = DeviceUtils.getDeviceId();
                manufacturer = DeviceUtils.getManufacturer();
                manufacturer = manufacturer.replace(" ", "");
                //请求设备信息权限
                if (deviceId == null || deviceId.equals("")) {
                    // Request code 4355 begins the chain handled in onRequestPermissionsResult:
                    // phone state, then coarse location (4356), then Bluetooth (4354), then the
                    // certificate request.
                    askPermissions(4355, new String[]{Manifest.permission.READ_PHONE_STATE});
                } else {
                    // Stays false if no key or signature could be produced, and then onBondStep is
                    // not called.
                    certRequested = requestCertificate("cn.quaravio.silk.CRE_USER_CERT");
                }
            } else {
                certRequested = true;
            }
            int nextStep = onStoragePermissionGranted();
            if (certRequested) {
                onBondStep(nextStep);
            }
        } else {
            int status = keyInfo.getStatus();
            certSn = keyInfo.getSn();
            PrefUtils.putString("phone_unlock_cert_id_" + userId, certSn);
            if (status == 0) {
                int nextStep = onStoragePermissionGranted();
                onBondStep(nextStep);
            } else {
                // A status other than -1 or 0 opens the cancelable type-200 dialog, whose cancel
                // and confirm buttons both finish the activity.
                showLocalKeyDialog(200);
            }
        }
    }

    private void initViews() {
        noFoundLayout = (RelativeLayout) findViewById(R.id.ly_no_found);
        scanGif = (ImageView) findViewById(R.id.scan_gif);
        scanStillImage = (ImageView) findViewById(R.id.scan_gif_2);
        noFoundInfo = (TextView) findViewById(R.id.blue_info_2);

        foundLayout = (LinearLayout) findViewById(R.id.ly_found);
        scanLeft = (ImageView) findViewById(R.id.scan_left);
        scanRight = (ImageView) findViewById(R.id.scan_right);
        blueInfo = (TextView) findViewById(R.id.blue_info);

        openBluetoothBtn = (Button) findViewById(R.id.btn_open_bluetooth);
        openBluetoothBtn.setOnClickListener(this);
        // Hidden at start. The scan-related methods keep it hidden, so its click branch in onClick
        // runs only if something else shows it.
        openBluetoothBtn.setVisibility(View.GONE);

        doneBtn = (Button) findViewById(R.id.btn_done);
        doneBtn.setOnClickListener(this);

        resetBtn = (Button) findViewById(R.id.btn_reset);
        resetBtn.setOnClickListener(this);
        resetBtn.setEnabled(true);

        linkStateView = (ImageView) findViewById(R.id.link_state);

        errorLayout = (LinearLayout) findViewById(R.id.error_show);
        errorText = (TextView) findViewById(R.id.error_show_tx);


        backImage = (ImageView) findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);

        sessionId = PrefUtils.getString("user_session_id");
        userId = PrefUtils.getString("user_unique_id");
        addOwnKeyView = (ImageView) findViewById(R.id.btn_add_own_key);
        addOwnKeyView.setVisibility(View.GONE); //直接不可见

        certHttpClient = new AsyncHttpClient();
        keyCrypto = new CryptoHelper();

        // The null check registers the receiver once. unregisterStateReceiver clears the field, so
        // a later initViews would register it again.
        if (stateReceiver == null) {
            stateReceiver = new BondStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cn.quaravio.silk.BOND_MOBILE_ADV_START");
            intentFilter.addAction("cn.quaravio.silk.BOND_MOBILE_COMPLETE");
            intentFilter.addAction("cn.quaravio.silk.BOND_MOBILE_FAIL");
            intentFilter.addAction("cn.quaravio.silk.BOND_MOBILE_CONNECT");
            intentFilter.addAction("cn.quaravio.silk.ACTION_BOND_MOBILE_SEND_CERT");
            intentFilter.addAction("cn.quaravio.silk.BOND_MOBILE_DISCONNECT");
            intentFilter.addAction("cn.quaravio.silk.MAYBE_UNLOCK_ACTION");
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction("cn.quaravio.silk.system.action.LOCAL_UNLOCK");
            // API 33 and later require an export flag for runtime receivers. With
            // RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered, while protected
            // system broadcasts such as ACTION_STATE_CHANGED still are.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stateReceiver, intentFilter);
            }
        }
    }

    //检查蓝牙状态：0可用，1不支持蓝牙，2蓝牙未开启
    private int onStoragePermissionGranted() {
        // Caches the default adapter in the field on every call. The method returns only
        // STEP_PREPARE, STEP_NO_ADAPTER or STEP_BLUETOOTH_OFF, never STEP_NOT_SUPPORTED.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return STEP_NO_ADAPTER;
        } else if (!bluetoothAdapter.isEnabled()) {
            return STEP_BLUETOOTH_OFF;
        }
        return STEP_PREPARE;
    }

    /**
     * The parameter shadows the model field: it is the advertising mode (1 during binding, 0
     * afterwards), stored in preferences before the service is started with it.
     */
    private void setAdvertisingMode(int model) {
        PrefUtils.putInt("silk_app_adv_model_bond", model);
        BluetoothService.startWithMode(TApplication.getInstance(), model);
    }

    /**
     * For STEP_PREPARE, permissions are checked in order, phone state first and then Bluetooth,
     * and each missing one is requested. When both are held, a stored record is reused through
     * message 4181; otherwise a create request is sent, but only if none has been sent yet.
     */
    public void onBondStep(int nextStep) {
        switch (nextStep) {
            case STEP_NO_ADAPTER:
                showBluetoothUnsupported();
                break;
            case STEP_PREPARE:
                //forbidden multiple request adv
                if (advStarted) {
                    break;
                }
                if (!hasPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE})) {
                    askPermissions(4355, new String[]{Manifest.permission.READ_PHONE_STATE});
                    break;
                } else if (!hasPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH})) {
                    askPermissions(4354, new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH});
                } else {
                    if (keyInfo != null) {
                        bondHandler.sendEmptyMessage(4181);
                    } else if (!certRequested) {
                        certRequested = requestCertificate("cn.quaravio.silk.CRE_USER_CERT");
                    }
                }
                // Reached only when READ_PHONE_STATE is held, because that branch breaks out
                // first. It refreshes the device fields, with spaces removed from model and
                // manufacturer.
                model = DeviceUtils.getModel();
                model = model.replace(" ", "");
                deviceId = DeviceUtils.getDeviceId();
                manufacturer = DeviceUtils.getManufacturer();
                manufacturer = manufacturer.replace(" ", "");
                break;
            case STEP_BLUETOOTH_OFF:
                //蓝牙未开启，弹窗提示打开
                showScanning();
                // Type 24625 shows the dialog's open-Bluetooth section and cannot be cancelled, so
                // the user must either enable Bluetooth or leave.
                showLocalKeyDialog(24625);
                break;
            case STEP_NOT_SUPPORTED:
                showBluetoothUnsupported();
                break;
        }
    }

    /**
     * 已连接门锁，显示连接中的界面
     */
    private void onBluetoothPermissionGranted() {
        // Called when the lock-connected broadcast arrives. Setting bonding makes back navigation
        // ask first. The screen switches to the found layout with the connecting images, and the
        // done and reset buttons are hidden until success or failure.
        bonding = true;
        if (scanAnimation != null) {
            scanGif.clearAnimation();

        }
        foundLayout.setVisibility(View.VISIBLE);
        noFoundLayout.setVisibility(View.GONE);
        bondHandler.sendEmptyMessage(2);
        doneBtn.setEnabled(false);
        resetBtn.setVisibility(View.GONE);
        linkStateView.setImageResource(R.mipmap.match_link_icon);
        scanRight.setImageResource(R.drawable.ble_mobile_loading_3);
        scanLeft.setImageResource(R.drawable.ble_loading_3);
        doneBtn.setVisibility(View.GONE);
        blueInfo.setTextColor(getResources().getColor(R.color.color_333333));
        blueInfo.setText(R.string.bond_mobile_fund_center);
    }

    /**
     * Changes the screen only while a connection is in progress and not yet complete. A disconnect
     * before connecting, or after success, leaves the screen unchanged. The red reset button
     * restarts the scan animation through onClick.
     */
    private void showNextDialogTask() {
        //连接断开或授权失败
        if (!bondCompleted && bonding) {
            foundLayout.setVisibility(View.VISIBLE);
            noFoundLayout.setVisibility(View.GONE);
            linkStateView.setImageResource(R.mipmap.no_match_link);
            bondHandler.sendEmptyMessage(2);
            scanLeft.setImageResource(R.drawable.disconnect_ble_loading);
            scanRight.setImageResource(R.drawable.disconnect_mobile_loading);
            resetBtn.setEnabled(true);
            resetBtn.setVisibility(View.VISIBLE);
            resetBtn.setBackground(getDrawable(R.drawable.red_color_button_widget));
            doneBtn.setVisibility(View.GONE);
            //显示授权失败文案
            blueInfo.setText(R.string.bond_mobile_auth_fail);
            blueInfo.setTextColor(getResources().getColor(R.color.color_F93030));
        }
    }

    /**
     * Success screen. Clearing bonding lets back navigation leave directly, and the enabled done
     * button finishes the activity.
     */
    private void buildVersionInfo() {
        foundLayout.setVisibility(View.VISIBLE);
        noFoundLayout.setVisibility(View.GONE);
        doneBtn.setEnabled(true);
        doneBtn.setVisibility(View.VISIBLE);
        scanLeft.setImageResource(R.drawable.ble_loading_1);
        scanRight.setImageResource(R.drawable.ble_mobile_loading_1);
        //显示授权成功文案
        blueInfo.setText(R.string.bond_mobile_auth_show_success);
        blueInfo.setTextColor(getResources().getColor(R.color.color_157EFB));
        resetBtn.setBackground(getDrawable(R.drawable.blue_color_button_widget));
        linkStateView.setImageResource(R.mipmap.bond_completed);
        bonding = false;
    }

    /**
     * Shows the not-found layout with both scan images visible and the frame animation stopped,
     * and disables the open-Bluetooth button. It is used while Bluetooth is off.
     */
    private void showScanning() {
        openBluetoothBtn.setVisibility(View.GONE);
        foundLayout.setVisibility(View.GONE);
        noFoundLayout.setVisibility(View.VISIBLE);
        scanStillImage.setVisibility(View.VISIBLE);
        scanGif.setVisibility(View.VISIBLE);
        if (scanAnimation != null) {
            scanAnimation.stop();
        }
        openBluetoothBtn.setEnabled(false);
        //显示提示文案
        noFoundInfo.setText(R.string.bond_mobile_funding_center);
        noFoundInfo.setTextColor(getResources().getColor(R.color.color_333333));

    }

    private void showBluetoothUnsupported() {
        foundLayout.setVisibility(View.GONE);
        noFoundLayout.setVisibility(View.VISIBLE);
        noFoundInfo.setText(R.string.bond_mobile_not_support_bluetooth);
        openBluetoothBtn.setEnabled(false);
    }


    //run scan animation
    private void startScanAnimation() {
        if (bondCompleted) {
            return;
        }
        scanStillImage.setVisibility(View.INVISIBLE);
        scanGif.setBackgroundResource(R.drawable.ble_mobile_loading);
        scanAnimation = (AnimationDrawable) scanGif.getBackground();
        scanAnimation.start();
        noFoundLayout.setVisibility(View.VISIBLE);
        foundLayout.setVisibility(View.GONE);
        openBluetoothBtn.setVisibility(View.GONE);
        //显示提示文案
        noFoundInfo.setText(R.string.bond_mobile_funding_center);
        noFoundInfo.setTextColor(getResources().getColor(R.color.color_333333));
        noFoundInfo.setVisibility(View.VISIBLE);
    }

    /**
     * The key alias is deviceId followed by userId, and an EC key is created only if none exists
     * under that alias. The signed data is the device id bytes followed by the public key bytes;
     * for example, a 16-byte id and a 65-byte key give 81 bytes. deviceId must be non-null here.
     */
    private void prepareKeys() {
        byte[] dataParam = deviceId.getBytes();
        if (!keyCrypto.hasKey(deviceId + userId, "EC")) {
            keyCrypto.generateKey(deviceId + userId);
        }
        publicKey = keyCrypto.getPublicKey(deviceId + userId);
        if (publicKey != null) {
            byte[] srcData = new byte[dataParam.length + publicKey.length];
            System.arraycopy(dataParam, 0, srcData, 0, dataParam.length);
            System.arraycopy(publicKey, 0, srcData, dataParam.length, publicKey.length);
            signature = keyCrypto.sign(deviceId + userId, srcData);
        }
    }

    /**
     * Returns false only on the create path when a key or signature could not be produced.
     * Otherwise it returns true once the request is issued, before any reply arrives. Both
     * callbacks report back through bondHandler: a parsed body as message 4126, or an empty message
     * 4128.
     */
    private boolean requestCertificate(String reqType) {
        boolean result = true;
        prepareKeys();
        // Create branch: it sends the public key and signature, both Base64 without line breaks,
        // and also saves the device name to preferences.
        if (reqType.equals("cn.quaravio.silk.CRE_USER_CERT")) { //创建证书
            if (publicKey != null && signature != null) {
                Log.i(logTag, "检测到无本地钥匙，开始请求网络证书");
                RequestParams params = new RequestParams();
                params.put("sessionId", sessionId);
                params.put("deviceId", deviceId);
                params.put("deviceType", "0");
                params.put("publicKey", android.util.Base64.encodeToString(publicKey, Base64.NO_WRAP));
                params.put("sign", Base64.encodeToString(signature, Base64.NO_WRAP));
                // Removes spaces again because the permission callback sets model and manufacturer
                // without removing them.
                manufacturer = manufacturer.replaceAll(" ", "");
                model = model.replaceAll(" ", "");
                PrefUtils.putString("phone_device_name", manufacturer + model);
                params.put("producer", manufacturer + model);
                params.put("algorithmType", 1);
                certHttpClient.post(BondMobileActivity.this, ApiUrls.CREATE_USER_CERT_URL, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                        // ResponseParser turns the body into the map whose code, cert, uid and msg
                        // entries are read by the 4126 case.
                        HashMap<String, String> resultMap = ResponseParser.parseCertResult(new String
                                (responseBody));
                        Message msg = new Message();
                        msg.what = 4126;
                        msg.obj = resultMap;
                        bondHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                        bondHandler.sendEmptyMessage(4128);
                    }
                });
            } else {
                result = false;
            }
        } else {
            // Get branch: it sends only the session and device id. The key prepared above is not
            // part of this request.
            RequestParams params = new RequestParams();
            params.put("sessionId", sessionId);
            params.put("deviceId", deviceId);
            certHttpClient.post(BondMobileActivity.this, ApiUrls.GET_USER_CERT_URL, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                    HashMap<String, String> resultMap = ResponseParser.parseCertResult(new
                            String(responseBody));
                    Message msg = new Message();
                    msg.what = 4126;
                    msg.obj = resultMap;
                    bondHandler.sendMessage(msg);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                    bondHandler.sendEmptyMessage(4128);
                }

            });
        }

        return result;
    }

    /**
     * Posts the lock id from the completion broadcast. The parsed reply is sent to bondHandler as
     * message 4179, and a failure as an empty message 4180.
     */
    private void requestLockInfo(String lockId) {
        RequestParams params = new RequestParams();
        params.put("sessionId", sessionId);
        params.put("lockId", lockId);
        httpClient.post(BondMobileActivity.this, ApiUrls.LOCK_INFO_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                HashMap<String, String> resultMap = ResponseParser.parseLockResult(new
                        String(responseBody));
                Message msg = new Message();
                msg.obj = resultMap;
                msg.what = 4179;
                bondHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                bondHandler.sendEmptyMessage(4180);
            }
        });
    }

    /**
     * Also receives the local-key dialog's buttons, since showLocalKeyDialog sets this activity as
     * their listener. Cancel, confirm and cancel-open each close the dialog and the page.
     * Open-Bluetooth asks the system to enable it, and the result comes back through
     * onActivityResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_open_bluetooth:
                //没有钥匙信息时先请求证书
                if (keyInfo != null) {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingsIntent);
                } else {
                    requestCertificate("cn.quaravio.silk.CRE_USER_CERT");
                }
                break;
            case R.id.btn_done:
                // Disabled first so that a second tap cannot act again while the finish is
                // pending.
                doneBtn.setEnabled(false);
                finish();
                break;
            case R.id.btn_reset:
                startScanAnimation();
                break;
            case R.id.durian_back_image:
                // Mirrors onBackPressed: during a connection, the type-200 dialog asks before
                // leaving.
                if (bonding) {
                    showLocalKeyDialog(200);
                } else {
                    finish();
                }
                break;
            case R.id.confirm_btn:
                dismissLocalKeyDialog();
                finish();
                break;
            case R.id.cancel_open:
                dismissLocalKeyDialog();
                finish();
                break;
            case R.id.open_ble:
                dismissLocalKeyDialog();
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 28673);
                break;
            case R.id.btn_add_own_key:
                ToastUtils.openPage(BondMobileActivity.this, ApiUrls.ADD_OWN_KEY_URL, 24592);
                break;
            case R.id.cancel_btn:
                dismissLocalKeyDialog();
                finish();
                break;

        }

    }

    @Override
    public void onBackPressed() {
        if (bonding) {
            showLocalKeyDialog(200);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Only the first grant result is checked. Code 4355 always goes on to ask coarse location,
     * granted or not, and reloads device info and keys when granted. Code 4356 asks for Bluetooth
     * only when location is granted. Code 4354, when granted, either reuses the stored record or
     * sends a create request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 4355:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    model = DeviceUtils.getModel();
                    deviceId = DeviceUtils.getDeviceId();
                    manufacturer = DeviceUtils.getManufacturer();
                    prepareKeys();
                }
                askPermissions(4356, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                break;
            case 4356:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    askPermissions(4354, new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH});
                }
                break;
            case 4354:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (keyInfo != null) {
                        bondHandler.sendEmptyMessage(4181);
                    } else {
                        requestCertificate("cn.quaravio.silk.CRE_USER_CERT");
                    }
                }
                break;
            default:

                break;
        }
    }

    /**
     * job finished,need unregister it
     */
    private void unregisterStateReceiver() {
        // Clearing the field makes a second call do nothing, which keeps unregisterReceiver from
        // being called twice for the same receiver.
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

    }


    /**
     * Used when the completion broadcast arrives offline. It queues a task holding the user id,
     * lock serial and current time, and LockTaskSender handles delivery later.
     */
    private void reportLockTask(String lockSn) {
        LockNetTask task = new LockNetTask();
        task.setMobileId(PrefUtils.getString("user_unique_id"));
        task.setLockSn(lockSn);
        task.setCtime(System.currentTimeMillis());
        task.setType(8199);
        LockTaskSender.add(task);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, in the same order as
     * bondHandler messages and UI callbacks.
     */
    class BondStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "cn.quaravio.silk.BOND_MOBILE_ADV_START":
                    advStarted = true;
                    break;
                case "cn.quaravio.silk.BOND_MOBILE_COMPLETE":
                    // The certificate timer is cancelled first, so a timeout already pending
                    // cannot show its dialog and finish the page after success.
                    bondHandler.removeMessages(MSG_CERT_TIMEOUT);
                    buildVersionInfo();
                    PrefUtils.putBoolean("user_have_local_key", true);
                    ToastUtils.show("授权成功！");
                    bondCompleted = true;
                    // The status-0 update is queued, so it runs after this onReceive returns and
                    // after keyInfo has been set by the earlier handler steps.
                    bondHandler.sendEmptyMessage(MSG_SAVE_KEY);
                    setAdvertisingMode(0);
                    String sn = intent.getStringExtra("lockSn");
                    if (NetworkUtils.isConnected()) {
                        requestLockInfo(sn);
                    } else {
                        reportLockTask(sn);
                    }
                    break;
                case "cn.quaravio.silk.BOND_MOBILE_FAIL":
                    // If the code extra is missing, the default is 1, which goes to the
                    // unknown-error toast, for example "1 未知错误".
                    int code = intent.getIntExtra("code", 1);
                    onBondError(code);
                    showNextDialogTask();
                    break;
                case "cn.quaravio.silk.BOND_MOBILE_CONNECT":
                    if (bondHandler != null) {
                        bondHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    }
                    onBluetoothPermissionGranted();
                    break;
                case "cn.quaravio.silk.ACTION_BOND_MOBILE_SEND_CERT":
                    // Each send-cert broadcast queues another 5 s timeout. removeMessages on
                    // completion cancels all of them together.
                    bondHandler.sendEmptyMessageDelayed(MSG_CERT_TIMEOUT, CERT_TIMEOUT_MS);
                    break;
                case "cn.quaravio.silk.BOND_MOBILE_DISCONNECT":
                    showNextDialogTask();
                    break;
                case "cn.quaravio.silk.system.action.LOCAL_UNLOCK":
                    String info = intent.getStringExtra("cn.quaravio.silk.LOCAL_UNLOCK_RESULT_INFO");
                    errorLayout.setVisibility(View.VISIBLE);
                    errorText.setText(info);
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // If the state extra is missing, 0 is used, which matches neither handled
                    // state and so is ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    onBluetoothStateChanged(state);
                    break;
                case "cn.quaravio.silk.MAYBE_UNLOCK_ACTION":
                    // Clears bonding so the back key and back image leave without the confirmation
                    // dialog.
                    bonding = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * STATE_ON closes the open-Bluetooth dialog and restarts the scan animation, which does
     * nothing once a bond is complete. STATE_TURNING_OFF shows the non-cancelable dialog.
     * STATE_OFF and STATE_TURNING_ON change nothing here.
     */
    private void onBluetoothStateChanged(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                dismissLocalKeyDialog();
                startScanAnimation();
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                showScanning();
                showLocalKeyDialog(24625);
                bondHandler.sendEmptyMessage(2);
                break;
            default:
                break;
        }
    }

    /**
     * 180 is silent, 190 and 191 clear bondCompleted, and any other code shows a toast such as "42
     * 未知错误". showNextDialogTask then runs for every code.
     */
    private void onBondError(int code) {
        switch (code) {
            case 180:
                break;
            case 190:
                bondCompleted = false;
                break;
            case 191:
                bondCompleted = false;
                break;
            default:
                ToastUtils.show(code + " 未知错误");
                break;
        }
    }

    /**
     * The reference is cleared only when the dialog is showing, so a hidden dialog keeps its
     * reference until the next show call replaces it.
     */
    private void dismissLocalKeyDialog() {
        if (localKeyDialog != null && localKeyDialog.isShowing()) {
            localKeyDialog.dismiss();
            localKeyDialog = null;
        }
    }

    private void dismissConfigLockDialog() {
        if (configLockDialog != null && configLockDialog.isShowing()) {
            configLockDialog.dismiss();
            configLockDialog = null;
        }
    }

    /**
     * Any previous instance is closed and a new one is built each time. Type 1 shows the
     * connect-timeout text and any other type the authorization-timeout text. The handler passes
     * only 1 and 2, so this dialog is always cancelable. Its cancel and reset options are hidden.
     */
    private void showConfigLockDialog(int type) {
        dismissConfigLockDialog();
        LayoutInflater inflater = LayoutInflater.from(this);
        View adDialogView = inflater.inflate(R.layout.item_config_lock_dialog, null);
        //evaluate height
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        configLockDialog = new Dialog(this, R.style.popup_dialog);
        //弹窗载体
        Window window = configLockDialog.getWindow();
        WindowManager.LayoutParams lpParams = window.getAttributes();
        lpParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lpParams);
        window.setGravity(Gravity.CENTER);
        if (type == 24625) {
            configLockDialog.setCancelable(false);
            configLockDialog.setCanceledOnTouchOutside(false);
        } else {
            configLockDialog.setCancelable(true);
            configLockDialog.setCanceledOnTouchOutside(true);
        }
        configLockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Content width is the full display width in pixels read above, and the height wraps the
        // content.
        configLockDialog.setContentView(adDialogView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView cancelOption = (TextView) adDialogView.findViewById(R.id.cancel_opt);
        cancelOption.setVisibility(View.GONE);
        TextView resetOption = (TextView) adDialogView.findViewById(R.id.reset_opt);
        resetOption.setVisibility(View.GONE);
        TextView errorInfo = (TextView) adDialogView.findViewById(R.id.auth_error_remind);
        if (type == 1) {
            errorInfo.setText("连接门锁超时");
        } else {
            errorInfo.setText("授权超时将自动返回首页");
        }
        configLockDialog.show();
    }


    /**
     * Any previous instance is closed and the view is inflated again, so the button and layout
     * fields point at the new view. Type 24625 shows the open-Bluetooth section and cannot be
     * dismissed. Any other type shows the main section and can be cancelled by the back key or an
     * outside touch.
     */
    private void showLocalKeyDialog(int type) {
        dismissLocalKeyDialog();
        LayoutInflater inflater = LayoutInflater.from(this);
        View adDialogView = inflater.inflate(R.layout.local_key_dialog, null);
        //evaluate height
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        localKeyDialog = new Dialog(this, R.style.popup_dialog);
        //弹窗载体
        Window window = localKeyDialog.getWindow();
        WindowManager.LayoutParams lpParams = window.getAttributes();
        lpParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lpParams);
        window.setGravity(Gravity.CENTER);
        if (type == 24625) {
            localKeyDialog.setCancelable(false);
            localKeyDialog.setCanceledOnTouchOutside(false);
        } else {
            localKeyDialog.setCancelable(true);
            localKeyDialog.setCanceledOnTouchOutside(true);
        }
        localKeyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        localKeyDialog.setContentView(adDialogView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialogContentLayout = (LinearLayout) adDialogView.findViewById(R.id.view_2);
        openBleLayout = (LinearLayout) adDialogView.findViewById(R.id.open_ble_ly);

        cancelBtnView = (TextView) adDialogView.findViewById(R.id.cancel_btn);
        cancelBtnView.setOnClickListener(this);
        confirmBtnView = (TextView) adDialogView.findViewById(R.id.confirm_btn);
        confirmBtnView.setOnClickListener(this);
        cancelOpenView = (TextView) adDialogView.findViewById(R.id.cancel_open);
        cancelOpenView.setOnClickListener(this);
        openBleView = (TextView) adDialogView.findViewById(R.id.open_ble);
        openBleView.setOnClickListener(this);

        // Only one of the two sections is visible at a time, which decides which pair of buttons
        // the user can press.
        if (type == 24625) {
            dialogContentLayout.setVisibility(View.GONE);
            openBleLayout.setVisibility(View.VISIBLE);
        } else {
            dialogContentLayout.setVisibility(View.VISIBLE);
            openBleLayout.setVisibility(View.GONE);
        }
        localKeyDialog.show();
    }


}
