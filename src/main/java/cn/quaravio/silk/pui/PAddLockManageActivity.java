/*
 * Runs a guided flow that puts a door lock into management mode over Bluetooth. On create it binds
 * the views, builds a two-page pager, checks the adapter and, if Bluetooth is on, asks
 * BluetoothService to connect to the serial taken from the intent. Lock replies arrive in
 * onManageMessage as a message code plus raw bytes. They trigger a lock-info request (3 s timeout,
 * limited resends) and the move to the password page, and the user's password is then checked with
 * a 10 s timeout. A successful result opens the next screen and finishes. Error states and the
 * exit prompt share one reusable dialog built by showErrorDialog. ActivityHandler runs the posted
 * steps, timeouts and exits on the main thread.
 */
package cn.quaravio.silk.pui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.ManageConfigAdapter;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.TimeOutTask;
import cn.quaravio.silk.db.LockInfoStore;
import cn.quaravio.silk.db.LockTaskStore;
import cn.quaravio.silk.enums.GuideOpt;
import cn.quaravio.silk.fragment.ManageConfigPage1Fragment;
import cn.quaravio.silk.fragment.ManageConfigPage2Fragment;
import cn.quaravio.silk.fragment.ManageConfigPage3Fragment;
import cn.quaravio.silk.frame.BaseManageActivity;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.BluetoothStateUtil;
import cn.quaravio.silk.utils.DialogUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.KeyStateUtils;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.view.ViewPagerSlide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PAddLockManageActivity extends BaseManageActivity implements View.OnClickListener {

    private final String TAG = PAddLockManageActivity.class.getSimpleName();
    // -1 验证指令超时
    // -2 获取锁详细信息超时
    public static int retryCount = 3;
    /**
     * Every timeout (-1, -2), connect request (400) and exit (1000) is posted to this handler, so
     * removing its messages cancels them; onDestroy clears the whole queue.
     */
    private Handler handler = new PAddLockManageActivity.ActivityHandler(this);
    private Button startBtn;
    private Button inputBtn;
    private Button bondBtn;
    private View dialogView;
    private Dialog dialog;

    private TextView cancelOpt;
    private TextView continueOpt;
    private ImageView backImage;
    private TextView titleText;
    private ViewPagerSlide pager;
    private ManageConfigAdapter adapter;
    private ImageView addOwnKeyBtn;

    private ManageConfigPage2Fragment page2Fragment;
    private ManageConfigPage3Fragment page3Fragment;
    private List<Fragment> fragments;
    private TextView exitManage;
    private TextView resetOpt;
    private TextView authErrorRemind;
    private TextView resetManage;
    private TextView cancelManage;
    private LinearLayout normalUserOpt;
    private LinearLayout errorUserOpt;
    private ImageView bleErrorIcon;
    private LinearLayout exitManagerOpt;
    private View line;
    private View line1;
    private View line2;
    /**
     * Holds the last code parsed from replies 30, 114 or 115.
     */
    private int retCode = 0;
    private BluetoothAdapter bluetoothAdapter;
    private GuideOpt guideOpt;
    private LockInfo lockInfo;
    private LockInfo savedLockInfo;
    /**
     * Request code for the system Bluetooth-enable screen; onActivityResult matches on it.
     */
    protected final int enableBtRequestCode = 28673;
    private String pendingPwd = "";
    /**
     * Read from preferences in stopCountdown, stamped onto each parsed LockInfo and used as a key
     * for the stored-lock query.
     */
    private String userId = "";
    /**
     * Set from reply 131; when non-empty, replies 18 and 68 persist it and load the stored lock
     * record.
     */
    private String adminLockSn;
    /**
     * Formatted and cut to 12 characters in stopCountdown, then sent as the obj of every connect
     * message (400).
     */
    private String lockSnFromIntent = "";
    /**
     * Starts at 1 and is overwritten only by a keyExit entry in a successful result. It is copied
     * into LockInfo and decides which screen opens after success.
     */
    private int keyExit = 1;
    /**
     * Counts the admin-password error dialogs shown for code 106. The first four offer a retry,
     * and the fifth error shows a final confirm dialog instead.
     */
    private int adminPwdErrorCount = 0;

    /**
     * When page 1 stops showing, posts message 1, which handleGuideStep(1) turns into a pager move
     * to item 1 and a connect request.
     */
    ManageConfigPage1Fragment.LockListener page1Listener = new ManageConfigPage1Fragment.LockListener() {
        @Override
        public void onLockChanged(boolean showing) {
            if (!showing) {
                handler.sendEmptyMessage(1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_padd_lock_manage);
        // startCountdown binds the views and must run first, because stopCountdown uses pager,
        // titleText and addOwnKeyBtn through refreshLockTimeout.
        startCountdown();
        stopCountdown();

    }

    @Override
    protected void onManageMessage(Message msg) {
        // Any reply from the lock cancels the pending password-verify timeout, so an unrelated
        // reply also stops the 10 s timeout dialog.
        handler.removeMessages(-1);
        byte[] value = (byte[]) msg.obj;
        // msg.obj is cast to bytes for every code, even the cases that never read it.
        switch (msg.what) {
            case 18:
                // Lock details arrived: restore the resend budget and cancel the 3 s lock-info
                // timeout.
                retryCount = 3;
                handler.removeMessages(-2);
                Log.i(TAG, "Data: " + FileUtils.bytesToHex(value));
                //解析成lockInfo对象
                lockInfo = CommandBuilder.parseLockInfo(value);
                lockInfo.setKeyExit(keyExit);
                lockInfo.setUserId(userId);
                // Name priority is the stored record first, then a non-empty name from
                // KeyStateUtils, else whatever parseLockInfo produced. savedLockInfo is filled by
                // loadLockInfo's background thread, so it is used only if that query has already
                // finished.
                if (savedLockInfo != null) {
                    lockInfo.setName(savedLockInfo.getName());
                } else {
                    String lockName = KeyStateUtils.getLockName(lockInfo.getLockSn());
                    if (!TextUtils.isEmpty(lockName)) {
                        lockInfo.setName(lockName);
                    }
                }
                // An uninitialised lock first gets command 67 with a password built from a fixed
                // string, and its reply (68) moves to the password page. An initialised lock moves
                // there directly with the same steps.
                if (!lockInfo.isInitSet()) {
                    BluetoothService.sendCommand(PAddLockManageActivity.this, 3, 67,
                            CommandBuilder.buildPassword("123456"));
                } else {
                    if (!TextUtils.isEmpty(adminLockSn)) {
                        saveLockSn(adminLockSn);
                        page3Fragment.showLockName(adminLockSn);
                        loadLockInfo(adminLockSn.toUpperCase());
                    }
                    titleText.setText(R.string.set_manage_pwd);
                    pager.setCurrentItem(2);
                    initMessageHandler();
                }
                break;
            case 30:
                // map.get is unboxed into an int, so the result map must contain RetCode. keyExit
                // is optional and keeps its previous value when absent.
                HashMap<String, Integer> map = CommandBuilder.parseResult(value);
                retCode = map.get("RetCode");
                Log.i(TAG, "返回门锁操作结果：" + retCode);
                dismissCountdownDialog();
                if (retCode == 0) {
                    if (map.containsKey("keyExit")) {
                        keyExit = map.get("keyExit");
                    }
                    // For example, the bond guide, or keyExit 0, opens the key-state screen. Any
                    // other guide with keyExit 1 opens lock management. The activity finishes on
                    // either path.
                    if (guideOpt == GuideOpt.P_GUIDE_BOND_LOCK || keyExit != 1) {
                        Log.d(TAG, "检测该钥匙状态：" + keyExit);
                        ToastUtils.startKeyState(PAddLockManageActivity.this, lockInfo, keyExit);
                    } else {
                        ToastUtils.startLockManage(PAddLockManageActivity.this, lockInfo);
                    }
                    finish();
                } else {
                    showErrorDialog(retCode);
                }
                break;
            // Reply to command 67; it repeats the initialised-lock steps of case 18. Any exception
            // is only printed, which leaves the page unchanged.
            case 68:
                try {
                    if (!TextUtils.isEmpty(adminLockSn)) {
                        saveLockSn(adminLockSn);
                        page3Fragment.showLockName(adminLockSn);
                        loadLockInfo(adminLockSn.toUpperCase());
                    }
                    titleText.setText(R.string.set_manage_pwd);
                    pager.setCurrentItem(2);
                    initMessageHandler();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 114:
                // The reply's own result code selects the error dialog; codes not handled there
                // show nothing.
                retCode = CommandBuilder.parseRetCode(value);
                showErrorDialog(retCode);
                break;
            case 115:
                // Only the code is stored here; showCountdownDialog just makes addOwnKeyBtn
                // visible.
                retCode = CommandBuilder.parseRetCode(value);
                showCountdownDialog();
                break;
            case 131:
                // The lock reported its serial, which is kept for later saving; the lock-info
                // request then spends one resend from retryCount. An empty serial is only logged.
                String lockSn = CommandBuilder.parseLockSn(value);
                if (!TextUtils.isEmpty(lockSn)) {
                    adminLockSn = lockSn;
                    sendLockInfoRequest();
                    --retryCount;
                } else {
                    LogUtils.error("childrenOpt BLE_P_CMD_ENTER_ADMIN_PWD_NOTI lockSn is err！");
                }
                break;
            case 133:
                // Reply 133 is shown through the 3248 dialog, not through showErrorDialog's own
                // 133 case.
                showErrorDialog(3248);
                break;
            // Reply 3250 is accepted and ignored.
            case 3250:
                break;
            case 24663:
                TApplication.getInstance().exitLockManage();
                break;
            case 28688:
                // A Bluetooth state change is passed on to handleDialogCode.
                handleDialogCode(BluetoothStateUtil.parseState(value));
                break;
            default:
                // Any other reply closes an open dialog.
                dismissDialog();
                break;
        }

    }

    /**
     * Runs the database query off the main thread. Its result lands in savedLockInfo only when the
     * query completes, and nothing waits for it.
     */
    private void loadLockInfo(final String lockSn) {
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                //获取之前保存的锁信息
                savedLockInfo = LockInfoStore.queryLockInfo(lockSn, userId, "1");
            }
        };
        new Thread(loadTask).start();
    }

    private void saveLockSn(String lockSn) {
        // Stores the serial in preferences and persists a timeout task for it: a 110000 ms (110 s)
        // timeout tag with the current time as its start.
        PrefUtils.putString("manage_lock_sn", lockSn);
        //最多等待110s
        TimeOutTask task = new TimeOutTask();
        task.setLock_sn(lockSn);
        task.setTime_out_tag(110000L);
        task.setLcd_utime(System.currentTimeMillis());
        LockTaskStore.saveTask(task);
    }

    /**
     * Used on the password page: the close icon becomes visible, which opens the exit prompt, and
     * the back arrow is hidden.
     */
    private void initMessageHandler() {
        addOwnKeyBtn.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);

    }

    /**
     * Reverse of initMessageHandler, applied on the first page: back arrow shown, close icon
     * hidden.
     */
    private void refreshLockTimeout() {
        addOwnKeyBtn.setVisibility(View.GONE);
        backImage.setVisibility(View.VISIBLE);
    }

    /**
     * Only makes addOwnKeyBtn visible; it is called before a result code is judged.
     */
    private void dismissCountdownDialog() {
        addOwnKeyBtn.setVisibility(View.VISIBLE);
    }

    private void showCountdownDialog() {
        addOwnKeyBtn.setVisibility(View.VISIBLE);
    }

    /**
     * State 12 closes any dialog, and state 13 shows the Bluetooth-off dialog; other states are
     * ignored.
     */
    private void handleDialogCode(int errorCode) {
        switch (errorCode) {
            case 12:
                dismissDialog();
                break;
            case 13:
                showErrorDialog(errorCode);
                break;
            default:
                break;
        }
    }

    /**
     * Binds the buttons, title, pager and close icon and registers this activity as their click
     * listener. The close icon gets its drawable but stays hidden until the password page.
     */
    private void startCountdown() {
        setFullScreen(findViewById(R.id.common_back), true);
        startBtn = (Button) findViewById(R.id.start_btn);
        startBtn.setOnClickListener(this);
        inputBtn = (Button) findViewById(R.id.input_btn);
        inputBtn.setOnClickListener(this);
        bondBtn = (Button) findViewById(R.id.bond_btn);
        bondBtn.setOnClickListener(this);
        backImage = (ImageView) findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.durian_title_text);
        pager = (ViewPagerSlide) findViewById(R.id.lock_manage_view_page);
        addOwnKeyBtn = (ImageView) findViewById(R.id.btn_add_own_key);
        Drawable drawable = getResources().getDrawable(R.mipmap.lock_pwd_close_icon);
        addOwnKeyBtn.setImageDrawable(drawable);
        addOwnKeyBtn.setVisibility(View.GONE);
        addOwnKeyBtn.setOnClickListener(this);
    }

    @SuppressLint("HandlerLeak")
    private void stopCountdown() {
        PrefUtils.putString("manage_lock_sn", "");
        userId = PrefUtils.getString("user_unique_id");
        // 滑动guide界面
        fragments = new ArrayList<>();
        if (page2Fragment == null)
            page2Fragment = new ManageConfigPage2Fragment();
        if (page3Fragment == null)
            page3Fragment = new ManageConfigPage3Fragment();
        fragments.add(page2Fragment);
        fragments.add(page3Fragment);
        page2Fragment.setListener(page2Listener);
        page3Fragment.setListener(page3Listener);
        adapter = new ManageConfigAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(adapter);
        lockSnFromIntent = getIntent().getStringExtra("lockSn");
        guideOpt = (GuideOpt) getIntent().getSerializableExtra("GuideOpt");
        // State 104 returns without a dialog and 103 shows the enable prompt. State 102 falls to
        // the default case, which shows nothing.
        showErrorDialog(getBluetoothState());
        // The intent must supply a serial whose formatted form has at least 12 characters,
        // otherwise substring throws.
        lockSnFromIntent = FileUtils.formatLockSn(lockSnFromIntent);
        lockSnFromIntent = lockSnFromIntent.substring(0, 12);
        refreshLockTimeout();
        pager.setCurrentItem(0);
        titleText.setText(R.string.p_add_lock_manage_guide_title_3);
        // Connects at once only when Bluetooth is already on. After the user enables it,
        // onActivityResult posts the same request 2 s later.
        if (getBluetoothState() == 104) {
            Message message = handler.obtainMessage();
            message.obj = lockSnFromIntent;
            message.what = 400;
            //连接蓝牙
            handler.sendMessage(message);
        }
    }

    /**
     * Page 2's start request posts the same connect message as the initial connect.
     */
    ManageConfigPage2Fragment.StartListener page2Listener = new ManageConfigPage2Fragment.StartListener() {
        @Override
        public void onStartRequested() {
            Message msg = handler.obtainMessage();
            msg.obj = lockSnFromIntent;
            msg.what = 400;
            //连接蓝牙
            handler.sendMessage(msg);
        }

    };

    /**
     * Sends command 29 with the verify parameter built from pwd and arms the 10 s timeout (-1).
     * Any reply reaching onManageMessage cancels that timeout.
     */
    private void sendVerifyPassword(String pwd) {
        byte[] param = CommandBuilder.buildVerifyPassword(1, pwd);
        BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(), 3, 29, param);
        handler.sendEmptyMessageDelayed(-1, 10000L);
    }

    /**
     * Static and holding only a weak reference, so queued delayed messages do not keep the
     * activity alive. A message whose activity is gone is dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<PAddLockManageActivity> activityRef;

        public ActivityHandler(PAddLockManageActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PAddLockManageActivity activity = activityRef.get();
            super.handleMessage(msg);
            if (activity != null) {
                // Codes 1 and 2 drive guide steps and 3 carries the password. -1 and -2 are
                // timeouts, 400 connects with the serial in obj, and 1000 leaves management mode
                // and stops the service.
                switch (msg.what) {
                    case 1:
                        activity.handleGuideStep(1);
                        break;
                    case 2:
                        activity.handleGuideStep(3);
                        break;
                    case 3:
                        // 发送验证密码命令
                        activity.sendVerifyPassword((String) msg.obj);
                        break;
                    case -1:
                        activity.showErrorDialog(-1);
                        break;
                    case -2:
                        activity.showErrorDialog(-2);
                        break;
                    case 400:
                        String lockSn = (String) msg.obj;
                        BluetoothService.startWithLock(TApplication.getInstance(), 3, lockSn);
                        break;
                    case 1000:
                        TApplication.getInstance().exitLockManage();
                        BluetoothService.stop(TApplication.getInstance());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Step 1 moves to pager item 1 and connects. Step 2 shows the password page. Step 30 sends a
     * lock-info request and spends one resend.
     */
    private void handleGuideStep(int step) {
        switch (step) {
            case 1:
                pager.setCurrentItem(1);
                Message msg = handler.obtainMessage();
                msg.obj = lockSnFromIntent;
                msg.what = 400;
                //连接蓝牙
                handler.sendMessage(msg);
                break;
            case 2:
                pager.setCurrentItem(2);
                titleText.setText(R.string.set_manage_pwd);
                initMessageHandler();
                break;
            case 30:
                sendLockInfoRequest();
                --retryCount;
                break;
            default:
                break;
        }
    }


    /**
     * Hands the entered password to the handler as message 3, so verification starts from the
     * handler's thread.
     */
    ManageConfigPage3Fragment.PasswordListener page3Listener = new ManageConfigPage3Fragment.PasswordListener() {
        @Override
        public void onPasswordEntered(String pwd) {
            Message message = new Message();
            message.obj = pwd;
            message.what = 3;
            handler.sendMessage(message);
        }

    };

    /**
     * start_btn parses the embedded hex sample into a LockInfo and opens lock management without a
     * device. input_btn sends a verify command with a fixed password but arms no timeout.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_btn:
                String lockBroadcast = "000020060a1e04e207002001800d0000da0b0000c1000f1205138d140000ff05138d140000406401a74a1f02050b53454b455973696c6b6e6574776f726b";
                byte[] sampleLockBroadcast = FileUtils.hexToBytes(lockBroadcast);
                LockInfo lockInfo = CommandBuilder.parseLockInfo(sampleLockBroadcast);
                ToastUtils.startLockManage(PAddLockManageActivity.this, lockInfo);
                break;
            case R.id.input_btn:
                byte[] param = CommandBuilder.buildVerifyPassword(1, "111111");
                BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(), 3, 29, param);
                break;
            case R.id.bond_btn:
                ToastUtils.startBondLock(PAddLockManageActivity.this);
                break;
            case R.id.durian_back_image:
                // Back arrow stops the service before leaving management mode.
                BluetoothService.stop(TApplication.getInstance());
                TApplication.getInstance().exitLockManage();
                break;
            case R.id.btn_add_own_key:
                // The close icon opens the exit prompt (3250).
                showErrorDialog(3250);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the fields only when the dialog is showing, and the next showErrorDialog then
     * inflates a new view. A dialog that exists but is hidden is reused as is.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            dialogView = null;
        }
    }

    private void showErrorDialog(int errorCode) {

        // 0 means success and 104 means Bluetooth is on, so neither has anything to report.
        if (errorCode == 0 || errorCode == 104)
            return;
        // Inflated once per dialog: full width, centred, without title, and it cannot be cancelled
        // by back or by touching outside.
        if (dialogView == null) {
            dialogView = LayoutInflater.from(PAddLockManageActivity.this).inflate(R.layout.item_guide_manager_dialog, null);
            WindowManager wm = PAddLockManageActivity.this.getWindowManager();
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            dialog = new Dialog(PAddLockManageActivity.this, R.style.popup_dialog);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView, new ViewGroup.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Views are looked up again and reset to visible on every call, because a reused view
        // keeps the visibility left by the previous code.
        normalUserOpt = (LinearLayout) dialogView.findViewById(R.id.normal_user_opt);
        exitManagerOpt = (LinearLayout) dialogView.findViewById(R.id.exit_manager_mode);
        errorUserOpt = (LinearLayout) dialogView.findViewById(R.id.error_user_opt);
        bleErrorIcon = (ImageView) dialogView.findViewById(R.id.ble_error_icon);
        authErrorRemind = (TextView) dialogView.findViewById(R.id.auth_error_remind);
        //重置
        resetOpt = (TextView) dialogView.findViewById(R.id.reset_opt);
        resetOpt.setOnClickListener(this);
        resetOpt.setVisibility(View.VISIBLE);
        //取消
        cancelOpt = (TextView) dialogView.findViewById(R.id.cancel_opt);
        cancelOpt.setOnClickListener(this);
        cancelOpt.setVisibility(View.VISIBLE);

        // 重置
        resetManage = (TextView) dialogView.findViewById(R.id.reset_manage);
        resetManage.setVisibility(View.VISIBLE);
        //取消
        cancelManage = (TextView) dialogView.findViewById(R.id.cancel_manage);
        cancelManage.setVisibility(View.VISIBLE);

        //继续操纵
        continueOpt = (TextView) dialogView.findViewById(R.id.continue_opt);
        continueOpt.setVisibility(View.VISIBLE);

        //退出
        exitManage = (TextView) dialogView.findViewById(R.id.exit_manage);
        exitManage.setVisibility(View.VISIBLE);

        line = dialogView.findViewById(R.id.line);
        line1 = dialogView.findViewById(R.id.line1);
        line2 = dialogView.findViewById(R.id.line2);
        line.setVisibility(View.VISIBLE);
        switch (errorCode) {
            // Bluetooth turned off: only a confirm button remains. It sends command 31 and posts
            // the exit (1000) 1 s later.
            case 13:
                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                authErrorRemind.setText(R.string.p_ble_turn_off);
                line1.setVisibility(View.GONE);
                resetManage.setVisibility(View.GONE);
                cancelManage.setText(R.string.window_confirm);
                cancelManage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        handler.sendEmptyMessageDelayed(1000, 1000);
                    }
                });
                break;
            //推出管理模式
            case 3250:
                // Exit prompt: "continue" only closes the dialog. "Exit" sends command 31 and
                // leaves 1 s later, and the message text depends on guideOpt.
                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.GONE);
                bleErrorIcon.setVisibility(View.GONE);
                exitManagerOpt.setVisibility(View.VISIBLE);
                continueOpt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                if (guideOpt == GuideOpt.P_GUIDE_TO_MANAGE) {
                    authErrorRemind.setText(R.string.p_ble_confirm_exit_2);
                } else {
                    authErrorRemind.setText(R.string.p_ble_confirm_exit_3);
                }
                exitManage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        handler.sendEmptyMessageDelayed(1000, 1000);
                    }
                });
                break;
            // 验证密码超时
            case -1:
                // Password check timed out: command 31 is sent as soon as this shows, and confirm
                // only closes the dialog and exits 1 s later.
                LogUtils.debug("Constant.VERTIFY_PWD_TIMEOUT -----");
                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                authErrorRemind.setText(R.string.p_verify_pwd_timeout);
                line1.setVisibility(View.GONE);
                cancelManage.setText(R.string.window_confirm);
                resetManage.setVisibility(View.GONE);
                BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                cancelManage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        handler.sendEmptyMessageDelayed(1000, 1000);
                    }
                });
                break;
            // 获取锁信息超时，重发次数用完前不弹框
            case -2:
                // Example with retryCount at 3: reply 131 sends a request (2 left), two timeouts
                // resend (1, then 0), and the third timeout shows this dialog and restores 3.
                // Before that point each timeout resends and returns without a dialog.
                LogUtils.debug("Constant.GET_LOCK_INFO_TIMEOUT GET_LOCK_RESEND_COUNT -> " + retryCount);
                if (retryCount == 0) {
                    retryCount = 3;
                    normalUserOpt.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.VISIBLE);
                    authErrorRemind.setText(R.string.p_verify_pwd_timeout);
                    line1.setVisibility(View.GONE);
                    cancelManage.setText(R.string.window_confirm);
                    resetManage.setVisibility(View.GONE);
                    BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                    cancelManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                            handler.sendEmptyMessageDelayed(1000, 1000);
                        }
                    });

                } else {
                    sendLockInfoRequest();
                    retryCount--;
                    return;
                }
                break;
            // Bluetooth off at start: the action button opens the system enable request, handled
            // in onActivityResult, and cancel exits after 1 s.
            case 103:
                authErrorRemind.setText(R.string.p_ble_no_open_content);
                normalUserOpt.setVisibility(View.GONE);
                bleErrorIcon.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                resetManage.setText(R.string.p_ble_do_open);
                resetManage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, enableBtRequestCode);
                    }
                });
                cancelManage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        handler.sendEmptyMessageDelayed(1000, 1000);
                    }
                });
                break;
            case 106:
                // With a count of 0 to 3 the user may re-enter the password: reset returns to the
                // password page and clears the field, and the count is incremented. At count 4 the
                // final dialog below is shown instead.
                if (adminPwdErrorCount < 4) {
                    authErrorRemind.setText(R.string.p_ble_admin_pwd_error_content);
                    normalUserOpt.setVisibility(View.GONE);
                    bleErrorIcon.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.VISIBLE);
                    resetManage.setText(R.string.bond_mobile_auth_reset);
                    resetManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                            pager.setCurrentItem(2);
                            page3Fragment.clearPassword();
                        }
                    });
                    cancelManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                            BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                            // Delay 0 makes the exit immediate after command 31.
                            handler.sendEmptyMessageDelayed(1000, 0);
                        }
                    });
                    adminPwdErrorCount++;
                } else {
                    // Replaces the dialog field with DialogUtils' dialog, so the show call at the
                    // end applies to it.
                    dialog = DialogUtils.showConfirmDialog(this, getString(R.string.p_ble_admin_pwd_error_five),
                            "确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissDialog();
                                    BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                                    handler.sendEmptyMessageDelayed(1000, 0);
                                }
                            });
                }
                break;
            // Same layout and actions as case 13.
            case 133:
                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                authErrorRemind.setText(R.string.p_ble_turn_off);
                line1.setVisibility(View.GONE);
                resetManage.setVisibility(View.GONE);
                cancelManage.setText(R.string.window_confirm);
                cancelManage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        handler.sendEmptyMessageDelayed(1000, 1000);
                    }
                });
                break;
            // Used for reply 133: same text and actions as the Bluetooth-off case.
            case 3248:
                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                authErrorRemind.setText(R.string.p_ble_turn_off);
                line1.setVisibility(View.GONE);
                cancelManage.setText(R.string.window_confirm);
                resetManage.setVisibility(View.GONE);
                cancelManage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        handler.sendEmptyMessageDelayed(1000, 1000);
                    }
                });
                break;
            default:
                return;
        }

        // Reached only by cases that break; every other path returns earlier.
        dialog.show();
    }

    private void sendLockInfoRequest() {
        // Command 17 with the ASCII bytes of "1" as payload. It arms the 3 s timeout (-2), and
        // callers decrement retryCount after each send.
        BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(), 3, 17, "1".getBytes());
        handler.sendEmptyMessageDelayed(-2, 3000L);
    }

    /**
     * 获取当前设备的蓝牙信息
     *
     * @return 102为不支持、103为没开启、104为正常
     */
    private int getBluetoothState() {
        // Also stores the adapter in the field. A null adapter means no Bluetooth support.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return 102;
        } else if (!bluetoothAdapter.isEnabled()) {
            return 103;
        } else {
            return 104;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Declining the enable request finishes the activity. Accepting posts the connect request
        // 2 s later.
        if (requestCode == enableBtRequestCode) {
            if (resultCode != Activity.RESULT_OK) {
                finish();
            } else {
                try {
                    Message msg = handler.obtainMessage();
                    msg.obj = lockSnFromIntent;
                    msg.what = 400;
                    //连接蓝牙
                    handler.sendMessageDelayed(msg, 2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 按下返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Stops the service before the default handling, which closes the activity.
            BluetoothService.stop(TApplication.getInstance());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending timeout, connect and exit message so none run after destroy.
        handler.removeCallbacksAndMessages(null);
    }

}
