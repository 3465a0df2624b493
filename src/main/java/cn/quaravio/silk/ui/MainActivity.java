/*
 * Runs the app's home screen: two tab fragments share one frame, a local-unlock dialog sits on
 * top, and a broadcast receiver turns lock results and server notices into dialogs. Tapping the
 * local-unlock button opens the dialog, starts the Bluetooth service in mode 2 and posts an
 * 8-second timeout. A status broadcast then moves the dialog to success or failure. After the
 * success animation, a one-second timer counts down to zero, closes the dialog, and restarts or
 * stops the Bluetooth service based on the stored login, key and quick-open preferences. The main
 * fragment reports lock availability and lock info back, which enables the button and decides
 * whether the service runs.
 */
package cn.quaravio.silk.ui;

import android.animation.Animator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.ApiResponse;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.db.CommandSender;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.fragment.MainFragment;
import cn.quaravio.silk.fragment.MeFragment;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.DeviceUtils;
import cn.quaravio.silk.utils.LayoutUtils;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.StatusBarTinter;

import com.airbnb.lottie.LottieAnimationView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * 首页UI fragment形式
 * <p/>
 */
public class MainActivity extends BaseActivity implements View.OnClickListener{

    private RadioButton mainTab;
    private RadioButton meTab;
    private FrameLayout fragmentGroup;
    /**
     * Key record for the current user, loaded once in onCreate. checkOpenBle reads it, while
     * message 5 loads its own fresh copy.
     */
    private KeyInfo keyInfo;
    private String deviceId;

    private CryptoHelper unlockHelper;

    /**
     * Login flag read once in onCreate. Only checkOpenBle uses it.
     */
    private boolean loggedIn;
    private Button localLockButton;
    private MainFragment mainFragment;
    private MeFragment meFragment;
    private String userUniqueId;
    private int openState = 0;

    /**
     * Latest lock reported by the main fragment. It is null until the first report, and a lock
     * type of 2 keeps checkOpenBle from starting the service.
     */
    private LockInfo lockInfo;

    /**
     * Built during construction on the main thread, so its messages run there. The timer task
     * depends on this, because it touches views only through message 2.
     */
    private Handler uiHandler = new MainPageHandler(this);

    /**
     * Created together with dialogView, and both are set to null when the dialog is dismissed, so
     * the next open inflates a fresh layout.
     */
    private Dialog openDialog;

    private MainPageReceiver pageReceiver;

    private LinearLayout openBleLayout;

    private RelativeLayout localOpenLayout;

    private RelativeLayout openSuccessLayout;

    private RelativeLayout openFailLayout;

    private View dialogView;

    private final String TAG = MainActivity.class.getSimpleName();

    /** Context.RECEIVER_NOT_EXPORTED (API 33) */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

    private ImageView closeDialogView;

    private LottieAnimationView progressAnimation;

    private TextView remarkView;

    private TextView remarkSecondaryView;

    private TextView closeCountView;

    private TextView cancelOpenView;

    private TextView resetOpenView;

    private TextView openBleView;

    /**
     * Replaced with a new instance for each countdown, because a cancelled Timer cannot schedule
     * again and a TimerTask cannot be scheduled twice.
     */
    private Timer countdownTimer = null;

    private LockCountdownTask countdownTask = null;

    /**
     * Decremented on the timer thread and read by message 2 on the main thread. It is reset to 6
     * whenever the countdown is stopped.
     */
    private int remainingSeconds = 6;

    private TextView newNoticeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come right after setContentView, because it looks up views in that layout and adds
        // the first fragment.
        bindMessageHandler();
        userUniqueId = PrefUtils.getString("user_unique_id");
        // Registers the receiver at most once for this instance; onDestroy unregisters it.
        if (pageReceiver == null) {
            pageReceiver = new MainPageReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.quaravio.silk.SYSTEM_LOCAL_OPEN_LOCK_STATUS");
            filter.addAction("SYSTEM_LOCK_CLOSE_TEST");
            filter.addAction("cn.quaravio.silk.SYSTEM_WAIT_USER_DEAL_REMOTE_UNLOCK_TASK");
            filter.addAction("cn.quaravio.silk.SYSTEM_REMOTE_GET_USER_OPT_RESULT_2");
            filter.addAction("cn.quaravio.silk.WARNING_SHOW_ACTION");
            // RECEIVER_NOT_EXPORTED exists only from API 33. Older releases require the app's own
            // signature permission of the sender.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(pageReceiver, filter, FLAG_RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(pageReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }
        // The user id is handed to CommandSender before the session fetch starts.
        CommandSender.setUserId(userUniqueId);
        if (NetworkUtils.isConnected()) {
            fetchSessionInfo();
        }
        // The id is read a second time, after the session fetch. This second value keys the
        // key-info lookup and the preference keys below.
        userUniqueId = PrefUtils.getString("user_unique_id");
        keyInfo = KeyInfoStore.getKeyInfo(userUniqueId);
        deviceId = DeviceUtils.getDeviceId();
        unlockHelper = new CryptoHelper();
        PrefUtils.remove("");
        // Each launch resets the bond-model value to 0 and the bond-test flag to false.
        PrefUtils.putInt("silk_app_adv_model_bond",0);
        PrefUtils.putBoolean("manage_bond_test",false);
        // The certificate id is stored only when a key exists, under a key ending in the user id.
        if (null != keyInfo) {
            PrefUtils.putString("phone_unlock_cert_id_" + userUniqueId, keyInfo.getSn());
        }
        loggedIn = PrefUtils.getBoolean("is_user_login");
        String lockSn = getIntent().getStringExtra("lockSn");
        // Only a non-empty extra replaces the stored current lock; a missing or empty one leaves
        // the previous value. The preference key is the user id followed directly by the fixed
        // suffix.
        if (lockSn != null && !TextUtils.isEmpty(lockSn)) {
            PrefUtils.putString(userUniqueId + "user_current_lock_sn", lockSn);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * 处理应用更新检测消息
     */
    @Override
    protected void handleCommonMessage(Message msg) {
        // Only what-code 4149 is handled; every other message is ignored here.
        switch (msg.what) {
            case 4149:
                // The update dialog is held back until this counter reaches 5. Example: the first
                // five checks raise it from 0 to 5, and the sixth check shows the dialog when there
                // is a new version. Nothing here lowers the counter, so every later check does too.
                if ( PrefUtils.getInt("update_app_need_dialog", 0) >= 5) {       //获取sp中存放的更新监测次数
                    // For this what-code, msg.obj must be an ApiResponse, or the cast throws.
                    ApiResponse updateInfoVo = (ApiResponse) msg.obj;
                    if (updateInfoVo.hasNewVersion()) {
                        // In the order the 24624 dialog reads them: versions, notes, address, size.
                        String[] args = {updateInfoVo.getCurrentVersion(), updateInfoVo.getNewVersionName(), updateInfoVo.getUpdateContent(), updateInfoVo.getDownloadUrl(), updateInfoVo.getApkSize()};
                        showDefaultDialog(24624, args);
                    }

                } else {
                    PrefUtils.putInt("update_app_need_dialog", PrefUtils.getInt("update_app_need_dialog", 0) + 1);  //每检测一次sp中存放的更新监测次数+1
                }
                break;
        }
    }

    /**
     * 初始化界面控件并显示首页tab
     */
    private void bindMessageHandler() {
        new StatusBarTinter(this).tint(ContextCompat.getColor(this, R.color.statusvar_0));
        newNoticeView = (TextView)findViewById(R.id.newNotic);
        mainTab = (RadioButton) findViewById(R.id.tab_main);
        mainTab.setOnClickListener(this);
        meTab = (RadioButton) findViewById(R.id.tab_me);
        meTab.setOnClickListener(this);

        fragmentGroup = (FrameLayout) findViewById(R.id.FrameAct_FragmentGroup);
        localLockButton = (Button) findViewById(R.id.local_lock);
        localLockButton.setOnClickListener(this);
        localLockButton.setEnabled(false);
        showFragment(mainTab.getId());
    }


    /**
     * 替换不同tab对应的Fragment
     *
     * @param type 选中tab的id
     */
    @SuppressWarnings("ResourceType")
    private void showFragment(int type) {
        // On first selection a tab's fragment is added; afterwards it is only shown again, so each
        // instance and its state survive tab switches. Hiding the other tab is done by
        // onPhonePermissionGranted.
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        switch (type) {
            case R.id.tab_main:
                if (mainFragment == null) {
                    mainFragment = MainFragment.newInstance("", "");
                    transaction.add(R.id.FrameAct_FragmentGroup, mainFragment);
                    // The listener is set before the transaction commits, so availability reports
                    // from the fragment reach this activity.
                    mainFragment.setLockStateListener(mainListener);
                } else {
                    transaction.show(mainFragment);
                }
                break;

            case R.id.tab_me:
                if (meFragment == null) {
                    meFragment = MeFragment.newInstance("", "");
                    meFragment.setNoticeListener(meListener);
                    transaction.add(R.id.FrameAct_FragmentGroup, meFragment);
                } else {
                    transaction.show(meFragment);
                    meFragment.refreshUserInfo();  //显示我的界面的时候刷新用户信息
                }
                break;
        }
        // Committing this way does not throw if the activity state is already saved, but the
        // change can be lost when the state is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Hides both tab fragments in one transaction. onClick calls this before showFragment so that
     * only the chosen tab stays visible. The null checks cover a tab that has never been opened.
     */
    private void onPhonePermissionGranted() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (meFragment != null) {
            transaction.hide(meFragment);
        }
        if (mainFragment != null) {
            transaction.hide(mainFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_main:
                onPhonePermissionGranted();
                showFragment(R.id.tab_main);
                break;
            case R.id.tab_me:
                onPhonePermissionGranted();
                showFragment(R.id.tab_me);
                break;
            case R.id.local_lock:
                // Opens the dialog in state 0, which also starts a new unlock attempt.
                showLocalOpenDialog(0);
                break;
            case R.id.open_ble:
                Intent bluetoothIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                startActivityForResult(bluetoothIntent, 0x7001);
                // 请求开启蓝牙后同样关闭弹框
            case R.id.cancel_open:
                onStoragePermissionGranted();
                break;
            case R.id.local_open_reset:
                // Retries from state 0 and reuses the dialog view if it still exists.
                showLocalOpenDialog(0);
                break;
            case R.id.close_dialog:
                // Dismisses the dialog first; message 5 then stops the countdown and resets the
                // Bluetooth service, and its own dismiss finds nothing showing.
                onStoragePermissionGranted();
                uiHandler.sendEmptyMessage(5);
                break;
        }
    }

    /**
     * Acts only when the dialog is showing. A dialog that is not showing keeps its references, so
     * it gets reused. progressAnimation here is the view from the last open.
     */
    private void onStoragePermissionGranted() {
        if (openDialog != null && openDialog.isShowing()) {
            openDialog.dismiss();
            openDialog = null;
            dialogView = null;
            if (progressAnimation.isAnimating()) {
                progressAnimation.cancelAnimation();
            }
        }
    }

    private void showLocalOpenDialog(int state) {
        // Cancels a pending close or timeout left from an earlier attempt, so neither can end this
        // new one.
        uiHandler.removeMessages(5);
        uiHandler.removeMessages(4);
        // The dialog and its window are built once per dialog lifetime, sized to the full screen
        // width with height wrapping the content.
        if (dialogView == null) {
            dialogView = LayoutInflater.from(this).inflate(R.layout.local_open_dialog, null);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels - 0;
            int height = dm.heightPixels - 0;
            openDialog = new Dialog(this, R.style.popup_dialog);
            Window window = openDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            openDialog.setCanceledOnTouchOutside(true);
            openDialog.setCancelable(false);
            openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            openDialog.setContentView(dialogView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The views are looked up again on every call, because dialogView may have just been
        // inflated anew.
        openBleLayout = ((LinearLayout)(dialogView.findViewById(R.id.open_ble_ly)));
        openSuccessLayout = ((RelativeLayout)(dialogView.findViewById(R.id.lock_open_success_result)));

        openFailLayout = ((RelativeLayout)(dialogView.findViewById(R.id.lock_open_fail_result)));

        localOpenLayout = (RelativeLayout)dialogView.findViewById(R.id.local_open_ly);

        cancelOpenView = ((TextView) dialogView.findViewById(R.id.cancel_open));

        resetOpenView = ((TextView) dialogView.findViewById(R.id.local_open_reset));

        closeCountView = ((TextView) dialogView.findViewById(R.id.close_count));

        openBleView = ((TextView) dialogView.findViewById(R.id.open_ble));

        remarkView = (TextView) dialogView.findViewById(R.id.local_opt_remark);

        remarkSecondaryView = (TextView) dialogView.findViewById(R.id.local_opt_remark_2);

        closeDialogView = (ImageView) dialogView.findViewById(R.id.close_dialog);
        closeDialogView.setOnClickListener(this);

        progressAnimation = (LottieAnimationView)dialogView.findViewById(R.id.progress_bar);
        cancelOpenView.setOnClickListener(this);
        resetOpenView.setOnClickListener(this);
        openBleView.setOnClickListener(this);
        // On a tablet the local-open layout is shown; otherwise the layout with the Bluetooth
        // button is shown.
        if (LayoutUtils.isTablet()) {
            localOpenLayout.setVisibility(View.VISIBLE);
            openBleLayout.setVisibility(View.GONE);

        } else {
            openBleLayout.setVisibility(View.VISIBLE);
            localOpenLayout.setVisibility(View.GONE);
        }
        // Shown before the status update, because updateOpenStatus ignores every state while the
        // dialog is not showing.
        openDialog.show();
        updateOpenStatus(state);
    }

    /**
     * Handles states 0 (start), 2 (success), 3 (failure) and 4 (timeout); any other value does
     * nothing.
     */
    private void updateOpenStatus(int state) {
        if (openDialog != null && openDialog.isShowing()) {
            switch (state) {
                case 0: //开始本地开锁
                    openFailLayout.setVisibility(View.GONE);
                    openSuccessLayout.setVisibility(View.GONE);
                    remarkView.setText("\u7b49\u5f85\u95e8\u9501\u5f00\u542f\u4e2d...");
                    remarkSecondaryView.setVisibility(View.VISIBLE);
                    if (progressAnimation.isAnimating()) {
                        progressAnimation.cancelAnimation();
                    }
                    progressAnimation.setAnimation("remote_task_loading.json");
                    progressAnimation.loop(true);
                    progressAnimation.playAnimation();
                    // Starts the service in mode 2. If no success broadcast arrives within 8000
                    // ms, message 4 stops the service and switches the dialog to state 4.
                    BluetoothService.startWithMode(this, 2);
                    uiHandler.sendEmptyMessageDelayed(4, 8000);      //本地开启门锁需要进行超时判断
                    break;
                case 2:
                    // Removes the pending timeout so it cannot overwrite the success display.
                    uiHandler.removeMessages(4);
                    openFailLayout.setVisibility(View.GONE);
                    openSuccessLayout.setVisibility(View.VISIBLE);
                    remarkSecondaryView.setVisibility(View.GONE);
                    if (progressAnimation.isAnimating()) {
                        progressAnimation.cancelAnimation();
                    }
                    progressAnimation.setAnimation("remote_task_deal_success.json");
                    progressAnimation.loop(false);
                    progressAnimation.playAnimation();
                    remarkView.setText("\u5f00\u9501\u6210\u529f");
                    // The listener removes itself on end or cancel. This keeps repeated successes
                    // from stacking listeners and starts the countdown once per finished
                    // animation.
                    progressAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressAnimation.removeAnimatorListener(this);
                            showNextDialogTask();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            progressAnimation.removeAnimatorListener(this);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    break;
                case 3: //失败显示
                    openFailLayout.setVisibility(View.VISIBLE);
                    remarkSecondaryView.setVisibility(View.GONE);
                    openSuccessLayout.setVisibility(View.GONE);
                    if (progressAnimation.isAnimating()) {
                        progressAnimation.cancelAnimation();
                    }
                    progressAnimation.setAnimation("remote_task_deal_failed.json");
                    progressAnimation.loop(false);
                    progressAnimation.playAnimation();
                    remarkView.setText("\u5f00\u9501\u5931\u8d25");
                    break;
                case 4:
                    remarkSecondaryView.setVisibility(View.GONE);
                    openFailLayout.setVisibility(View.VISIBLE);
                    openSuccessLayout.setVisibility(View.GONE);
                    if (progressAnimation.isAnimating()) {
                        progressAnimation.cancelAnimation();
                    }
                    // The timeout state shows a static image instead of an animation.
                    progressAnimation.setImageDrawable(getResources().getDrawable(R.mipmap.local_open_time_out_icon));
                    remarkView.setText("\u5f00\u9501\u8d85\u65f6");
                    break;
            }
        }
    }

    /**
     * Stops the countdown and resets it to 6 seconds. Both objects are nulled so
     * showNextDialogTask builds new ones. With nothing running, only the counter is reset.
     */
    private void onBluetoothPermissionGranted() {
        remainingSeconds = 6;
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Starts the auto-close countdown. The task first runs at once and then every second, taking
     * the count 6→5→4→3→2→1→0. Labels 5 to 1 are shown, and on the tick that reaches 0, about five
     * seconds after start, message 2 sends message 5 to close the dialog.
     */
    private void showNextDialogTask() {

        onBluetoothPermissionGranted();

        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        if (countdownTask == null) {
            countdownTask = new LockCountdownTask();
        }
        countdownTimer.schedule(countdownTask, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer and dismisses the dialog before the receiver is unregistered and the
        // activity ends.
        onBluetoothPermissionGranted();
        onStoragePermissionGranted();
        if (pageReceiver != null) {
            unregisterReceiver(pageReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Resumes the push service with the application context on each return to the foreground.
        JPushInterface.resumePush(TApplication.getInstance( ).getApplicationContext());    //设置推送为联通状态
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG,"return mainUI");
        // Refreshes the user info when the screen comes back into view, but only if the "me" tab
        // has been opened.
        if(meFragment != null) {
            meFragment.refreshUserInfo();
        }
    }

    /**
     * 蓝牙开启广播
     */
    private void checkOpenBle(boolean isOpen) {
        LogUtils.debug("checkOpenBleAdv-----------");
        // The service is stopped unless all of these hold: a key exists, the user is logged in,
        // the key status is not -1, quick-open is on for this user, and the lock is available. If
        // they all hold, mode 0 starts only when no lock info is known or its type is not 2; type
        // 2 leaves the service as it is.
        if (keyInfo == null || !loggedIn || keyInfo.getStatus() == -1 || !PrefUtils.getBoolean(userUniqueId + "quickOpen") || !isOpen) {
            BluetoothService.stop(TApplication.getInstance());
        } else {
            if( lockInfo == null || lockInfo.getLockType() != 2) {
                BluetoothService.startWithMode(TApplication.getInstance(),0);
            }
        }
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when showFragment
     * hands it over. It mirrors the fragment's notice state onto the tab badge.
     */
    MeFragment.NoticeListener meListener = new MeFragment.NoticeListener() {
        @Override
        public void onNoticeStateChanged(boolean newNotice) {
            if ( newNotice ) {
                newNoticeView.setVisibility(View.VISIBLE);
            }
            else{
                newNoticeView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Set on the main fragment when that fragment is first added. Availability changes toggle the
     * unlock button and decide whether the Bluetooth service runs.
     */
    MainFragment.LockStateListener mainListener = new MainFragment.LockStateListener() {
        @Override
        public void onLockAvailabilityChanged(boolean isAvailable) {
            if (isAvailable) {
                localLockButton.setEnabled(true);
                localLockButton.setBackground(getDrawable(R.mipmap.local_open_opt_icon));
            } else {
                localLockButton.setBackground(getDrawable(R.mipmap.disable_local_open_opt_icon));
                localLockButton.setEnabled(false);
            }
            checkOpenBle(isAvailable);
        }

        @Override
        public void onNoticeChanged(boolean needShowNotice) {
            // Keeps the tab badge and the "me" fragment's own notice mark in step, if that
            // fragment exists.
            if (needShowNotice) {
                newNoticeView.setVisibility(View.VISIBLE);
                if (meFragment != null) {
                    meFragment.setNewNoticeVisible(needShowNotice);
                }
            } else {
                newNoticeView.setVisibility(View.GONE);
                if (meFragment != null) {
                    meFragment.setNewNoticeVisible(needShowNotice);
                }
            }
        }

        @Override
        public void onLockInfoChanged(LockInfo newLockInfo) {
            // Stored only; checkOpenBle reads it on the next availability change.
            lockInfo = newLockInfo;
        }
    };


    /**
     * An inner class, so it updates the dialog and calls the activity's dialog helpers directly.
     * Only the five actions registered in onCreate reach it.
     */
    class MainPageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "cn.quaravio.silk.SYSTEM_LOCAL_OPEN_LOCK_STATUS":
                    // A missing code extra reads as 0 and is therefore treated like code 0.
                    int code = intent.getIntExtra("code", 0);
                    LogUtils.debug("MainPageBroadCastReceiver SYSTEM_LOCAL_OPEN_LOCK_STATUS code--> " + code);
                    if ( code == 0 ) {
                        updateOpenStatus(2);
                    }
                    else  if (code == 1)  {
                        updateOpenStatus(3);
                    }
                    else if ( code == 24659 || code == 24660){
                       uiHandler.removeMessages(5);
                        uiHandler.removeMessages(4);
                    }
                    break;

                case "SYSTEM_LOCK_CLOSE_TEST":
                    String content = intent.getStringExtra("content");
                    String macAddress = intent.getStringExtra("lock");
                    // Passed to the 24651 dialog in the order content, then lock.
                    String[] lockCloseArgs = {content, macAddress};
                    showDefaultDialog(24651, lockCloseArgs);
                    break;
                case "cn.quaravio.silk.WARNING_SHOW_ACTION":
                    // dismissDialog is called before the new dialog is shown. Its type comes from
                    // the message itself, not from a fixed code.
                    dismissDialog();
                    // The remote extra must be a RemoteMessage, or the cast throws.
                    RemoteMessage remoteMsg = (RemoteMessage) intent.getSerializableExtra("remote");
                    String[] warningArgs = {remoteMsg.getTitle(), remoteMsg.getContent()};
                    showDefaultDialog(remoteMsg.getType(), warningArgs);
                    break;
                case "cn.quaravio.silk.SYSTEM_REMOTE_GET_USER_OPT_RESULT_2":
                    RemoteMessage userOptResultMsg = (RemoteMessage) intent.getSerializableExtra("remote");
                    String[] userOptResultArgs = {userOptResultMsg.getTitle(), userOptResultMsg.getContent()};
                    // Same title and content arguments, but always shown with the fixed code
                    // 24656.
                    showDefaultDialog(24656, userOptResultArgs);
                    break;
            }
        }
    }

    /**
     * Runs on the Timer's own thread, so it only decrements the counter and leaves all view work
     * to message 2.
     */
    class LockCountdownTask extends TimerTask {
        @Override
        public void run() {
            remainingSeconds--;
            uiHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Static and holding the activity weakly, so delayed messages such as the 8-second timeout do
     * not keep a finished activity alive. Once the activity is collected, messages are dropped.
     */
    private static class MainPageHandler extends Handler {

        private final WeakReference<MainActivity> activityRef;

        public MainPageHandler(MainActivity cActivity) {
            activityRef = new WeakReference<>(cActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            super.handleMessage(msg);
            if (activity != null) {
                switch (msg.what) {
                    // Reads login, key and quick-open from preferences again rather than from the
                    // activity fields, so changes made since onCreate are used. The condition
                    // matches checkOpenBle without the availability and lock-type checks.
                    case 5:
                        activity.onBluetoothPermissionGranted();      //停止倒计时
                        activity.onStoragePermissionGranted();        //关闭显示框界面
                        String userUniqueId = PrefUtils.getString("user_unique_id");         //用户标识
                        KeyInfo keyInfo = KeyInfoStore.getKeyInfo(userUniqueId);
                        boolean loggedIn = PrefUtils.getBoolean("is_user_login");
                        if ( keyInfo == null || !loggedIn || keyInfo.getStatus() == -1 || !PrefUtils.getBoolean(userUniqueId +"quickOpen") ) {
                            BluetoothService.stop(activity);
                        }
                        else {
                            BluetoothService.startWithLock(activity, 0, "");
                        }
                        break;

                    case 6:
                        LogUtils.debug("mHandler--Constant.BLUETOOTH_SERVER_RESET-----------");
                        // Restarts the service in mode 0 with no checks.
                        BluetoothService.startWithMode(activity,0);      //开启广播或者扫描
                        break;

                    case 2:
                        // Below 1 the countdown stops, and the close is sent only if the dialog is
                        // still showing. Otherwise the label shows the count with a space on each
                        // side.
                        if (activity.remainingSeconds < 1) {
                            activity.onBluetoothPermissionGranted();
                            if (activity.openDialog != null && activity.openDialog.isShowing()) {
                                sendEmptyMessage(5);
                            }
                        } else {
                            activity.closeCountView.setText(" " + activity.remainingSeconds + " ");
                        }
                        break;

                    case 4:
                        // The timeout takes effect only while the dialog is showing; a dismissed
                        // dialog leaves the service running.
                        if (activity.openDialog != null && activity.openDialog.isShowing()) {
                            BluetoothService.stop(activity);
                            activity.updateOpenStatus(4);
                        }
                        break;
                }
            }
        }
    }



}
