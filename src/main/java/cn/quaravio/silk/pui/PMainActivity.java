/*
 * Runs the manager home screen for one lock. It takes the LockInfo passed in the launching intent,
 * saves it with its time zone, and fills the lock name, battery, WiFi and time views from it.
 * Messages handed to onManageMessage update the WiFi icon, the time or the error dialog. uiHandler
 * turns message 100 into a lock command and message 24663 into leaving lock management. One
 * reusable error dialog, set up per integer code in showErrorDialog, serves nearly every prompt.
 * When it is already showing, startup checks queue their prompt as a dialog task, and
 * loadDialogTasks later shows the first queued one.
 */
package cn.quaravio.silk.pui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.DialogTask;
import cn.quaravio.silk.bean.Hotspot;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.TimeOutTask;
import cn.quaravio.silk.bean.TimeXone;
import cn.quaravio.silk.bean.event.ExitEvent;
import cn.quaravio.silk.enums.GuideOpt;
import cn.quaravio.silk.frame.BaseManageActivity;
import cn.quaravio.silk.protocol.CmdAnalysis;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.db.CommandSender;
import cn.quaravio.silk.db.LockInfoStore;
import cn.quaravio.silk.db.LockTaskStore;
import cn.quaravio.silk.db.TimeXoneStore;
import cn.quaravio.silk.utils.BluetoothStateUtil;
import cn.quaravio.silk.utils.DateUtils2;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ScreenUtil;
import cn.quaravio.silk.utils.StatusBarTinter;
import cn.quaravio.silk.utils.ToastUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PMainActivity extends BaseManageActivity implements View.OnClickListener {

    private final String logTag = PMainActivity.class.getSimpleName();
    private CardView userListCard;
    private CardView settingCard;
    private CardView authListCard;
    private CardView wifiCard;
    private TextView exitText;
    private TextView lockNameText;
    /**
     * Created in refreshLockTimeout before the startup checks run, because dialog buttons those
     * checks may show post delayed messages to it; onRestart also posts to it.
     */
    private Handler uiHandler;
    private int taskIndex = -1;
    /**
     * Pending prompts for this lock, reloaded from CommandSender by loadDialogTasks and handed
     * back to it when a shown prompt's task is removed.
     */
    private ArrayList<DialogTask> dialogTasks = new ArrayList<>();
    private TextView lockBatteryText;
    private String userId;
    private String lockSn;
    private LockInfo lockInfo;
    private ImageView lockWifiIcon;
    private TextView lockWifiName;
    private Hotspot hotspot;
    private TextView timeText;
    /**
     * Last status parsed from a code 28, 114 or 115 message.
     */
    private int wifiStatus;
    /**
     * Time zone of the current lock: taken from LockInfo at start, replaced by the parsed reply to
     * message 24, and reread from TimeXoneStore in onRestart; updateTime reads its timestamp.
     */
    private TimeXone timeZone;
    private TextView updFlagText;
    private ImageView batteryIcon;
    private ImageView lowPowerWarningIcon;
    private TextView batteryRemind;
    private RelativeLayout normalPowerLayout;
    private RelativeLayout batteryShowLayout;
    private ImageView unknownPowerIcon;
    /**
     * Separate dialog for the admin-password result, built lazily and discarded by
     * dismissAdminPwdDialog so the next show builds it again.
     */
    private Dialog adminPwdDialog;
    private View adminPwdDialogView;

    /**
     * Shared by every prompt in showErrorDialog; a null errorDialogView means the dialog must be
     * built before use.
     */
    private Dialog errorDialog;
    private View errorDialogView;
    private View lineView;
    private View line1View;
    private LinearLayout initAdminPwd;
    private LinearLayout normalUserOpt;
    private LinearLayout errorUserOpt;
    private LinearLayout exitManagerMode;
    private ImageView bleErrorIcon;
    private TextView authErrorRemind;
    private TextView resetOpt;
    private TextView cancelOpt;
    private TextView resetManage;
    private TextView cancelManage;
    private TextView continueOpt;
    private TextView exitManage;
    private View line2View;
    /**
     * Same value that uiHandler and onRestart use as a literal for the lock command message.
     */
    private final int refreshMessage=100;
    /**
     * Last screen height the battery block was sized for; starting at 0 makes any real height
     * differ from it.
     */
    private int screenSize=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initMessageHandler looks up views, and view lookup must
        // finish before refreshLockTimeout writes into them.
        setContentView(R.layout.activity_pmain);
        // Registered here and unregistered in onDestroy, so ExitEvent posts reach this screen for
        // its whole lifetime.
        EventBus.getDefault().register(this);
        initMessageHandler();
        refreshLockTimeout();
    }

    /**
     * Besides tinting the status bar, binds every view and click listener used later, then sizes
     * the battery block to the screen height and re-sizes it whenever a layout pass reports a new
     * height.
     */
    private void initMessageHandler() {
        StatusBarTinter statusBarTinter = new StatusBarTinter(this);
        int statusvar = R.color.statusvar_0;
        statusBarTinter.setStatusBarColor(ContextCompat.getColor(PMainActivity.this, statusvar));

        batteryShowLayout = (RelativeLayout) findViewById(R.id.battery_show_ly);
        normalPowerLayout = (RelativeLayout) findViewById(R.id.normal_power_rl);

        lockNameText = (TextView) findViewById(R.id.p_lock_name_tx);
        exitText = (TextView) findViewById(R.id.exit);
        userListCard = (CardView) findViewById(R.id.user_list_ly);
        userListCard.setOnClickListener(this);
        lockBatteryText = (TextView) findViewById(R.id.lock_battery_tx);
        authListCard = (CardView) findViewById(R.id.auth_list_ly);
        authListCard.setOnClickListener(this);
        wifiCard = (CardView) findViewById(R.id.wifi_ly);
        wifiCard.setOnClickListener(this);
        settingCard = (CardView) findViewById(R.id.setting_ly);
        settingCard.setOnClickListener(this);
        exitText = (TextView) findViewById(R.id.exit);
        exitText.setOnClickListener(this);
        timeText = (TextView) findViewById(R.id.time_tx);
        lockWifiIcon = (ImageView) findViewById(R.id.lock_wifi_icon);
        unknownPowerIcon = (ImageView) findViewById(R.id.iv_unknown_power);
        lockWifiName = (TextView) findViewById(R.id.lock_wifi_name);
        updFlagText = (TextView) findViewById(R.id.updFlag_ly);
        batteryIcon = (ImageView) findViewById(R.id.battery_icon);
        lowPowerWarningIcon = (ImageView) findViewById(R.id.low_power_warning_icon);
        batteryRemind = (TextView) findViewById(R.id.battery_remind);
        // Sizes once right away so the first layout already uses the adjusted margins.
        int size = ScreenUtil.getScreenHeight(this);
        Log.i(logTag, "适配 -" + size);
        screenSize = size;
        adjustBatteryLayout(screenSize);
        // Global layout callbacks fire on every layout pass; comparing with screenSize limits the
        // work to real height changes, such as after the window is resized.
        batteryShowLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int size = ScreenUtil.getScreenHeight(PMainActivity.this);
                if (size != screenSize){
                    screenSize = size;
                    adjustBatteryLayout(screenSize);
                }
            }
        });
    }

    /**
     * Picks fixed pixel margins by screen height. For 1920 the 1441–2055 band gives 142 top and 72
     * bottom, 2100 falls in 2056–2199 with 260 and 150, and 2400 gets 250 and 150. Heights of 1440
     * or less leave the current layout params untouched.
     */
    private void adjustBatteryLayout(int size) {
        if (size>1440&&size<2056){
            Log.i(logTag, "适配 -" + size);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) batteryShowLayout.getLayoutParams();
            // A view without params gets new wrap-content ones so the margins still apply.
            if (layoutParams==null)
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 142, 0, 72);
            batteryShowLayout.setLayoutParams(layoutParams);
        }else if (size>=2056&&size<2200){
            Log.i(logTag, "适配 -" + size);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) batteryShowLayout.getLayoutParams();
            if (layoutParams==null)
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 260, 0, 150);
            batteryShowLayout.setLayoutParams(layoutParams);
        }
        else if (size>=2200){
            Log.i(logTag, "适配 -" + size);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) batteryShowLayout.getLayoutParams();
            if (layoutParams==null)
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 250, 0, 150);
            batteryShowLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Startup sequence. The launching intent must carry a serializable LockInfo extra, because
     * every later step dereferences it. The user id is read first because it is stamped onto the
     * lock, the command sender and a preference key.
     */
    private void refreshLockTimeout() {
        userId = PrefUtils.getString("user_unique_id");
        lockInfo = (LockInfo) getIntent().getSerializableExtra("LockInfo");
        lockInfo.setUserId(userId);
        hotspot = lockInfo.getHotspot();
        lockSn = lockInfo.getLockSn();
        // Runs before updateTime, which reads the timeZone field set here.
        updateLockTimeZone();
        updateLockTask();
        // 设置操作的userId
        CommandSender.setUserId(userId);
        refreshLockName();
        BluetoothService.scheduleTimeTask(this.getAppContext(), 3, 17);
        // Records this lock as the one under management, both globally and per user; for user id
        // u1 the second key becomes u1user_current_lock_sn.
        PrefUtils.putString("manage_lock_sn", lockSn);
        PrefUtils.putString(userId + "user_current_lock_sn", lockSn);
        // Saves the lock after the user id has been set on it.
        LockInfoStore.saveLockInfo(lockInfo);

        // Handles code 100 by sending a command to the lock and code 24663 by leaving lock
        // management; other codes are ignored. The handler is bound to the thread that runs
        // onCreate.
        uiHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        BluetoothService.sendCommand(PMainActivity.this.getAppContext(), 3, 23, null);
                        break;
                    case 24663:
                        TApplication.getInstance().exitLockManage();
                        break;
                }
            }
        };
        updateUpdFlag();
        updateBattery();
        // The key-state check runs before the admin-password check. If both apply, the 120 or 121
        // prompt shows first and the 107 prompt is queued as a dialog task.
        checkKeyExit();
        checkInitAdminPwd();
        updateWifiIconByEnable();
        updateTime();

    }

    // 设置热点图标
    private void updateWifiIconByEnable() {
        // Serials starting with 32 are treated as models without WiFi. The stored hotspot status
        // is still written into the hotspot, but the icon is then replaced with the not-supported
        // image, the time is hidden and the label is greyed.
        if (lockSn.startsWith("32")) {
            updateHotspotStatus(PrefUtils.getHotspotStatus(0), null);
            timeText.setVisibility(View.INVISIBLE);
            lockWifiName.setTextColor(getResources().getColor(R.color.color_9D9D9D));
            lockWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_wifi_not_support_icon));
        } else {
            timeText.setVisibility(View.VISIBLE);
            lockWifiName.setTextColor(getResources().getColor(R.color.color_333333));
            // With WiFi enabled, the icon follows the hotspot status stored in PrefUtils;
            // otherwise showNormalPowerIcon sets the unopened icon.
            if (lockInfo.isWifiEnable()) {
                updateHotspotStatus(PrefUtils.getHotspotStatus(0), null);
            } else {
                showNormalPowerIcon();

            }

        }
    }

    /**
     * Tags the lock's time zone with its serial and saves it. The timeZone field points at the
     * same object the lock holds.
     */
    private void updateLockTimeZone() {
        timeZone = lockInfo.getTimeZone();
        timeZone.setLockSn(lockInfo.getLockSn());
        TimeXoneStore.saveTimeZone(lockInfo.getLockSn(), timeZone);
    }

    /**
     * Builds a new TimeOutTask for this lock on each call, stamped with the current wall-clock
     * time in milliseconds, and saves it.
     */
    private void updateLockTask() {
        // 更新锁计时任务的时间
        TimeOutTask timeOutTask = new TimeOutTask();
        timeOutTask.setTime_out_tag(110000L);
        timeOutTask.setLock_sn(lockInfo.getLockSn());
        timeOutTask.setLcd_utime(System.currentTimeMillis());
        LockTaskStore.saveTask(timeOutTask);
    }

    private void updateTime() {
        // Formats the stored timestamp of the time zone; timeZone must be set before this runs.
        timeText.setText(DateUtils2.formatTime(timeZone.getTimeStamp()));
    }

    @Override
    protected void onManageMessage(Message message) {
        byte[] receiver;
        // message.obj is cast to byte[] for every code, so a payload of another type would throw
        // before the switch.
        receiver = (byte[]) message.obj;
        switch (message.what) {
            case 28:
                int result = CmdAnalysis.parseStatus(receiver);
                // Stores the parsed status and redraws the WiFi icon from it; for example, a
                // parsed 100 shows the fail icon.
                wifiStatus = result;
                Log.i(logTag, "wifi 返回状态值：" + wifiStatus);
                updateHotspotStatus(wifiStatus, receiver);
                break;
            case 24:
                // 修改锁时区成功的返回
                timeZone = CmdAnalysis.parseTimeZone(lockInfo, receiver);
                TimeXoneStore.updateTimeZone(timeZone);
                updateTime();
                break;
            case 114:
                // 114 and 115 show the dialog for the parsed status; a status of 0 shows nothing
                // because showErrorDialog ignores 0.
                wifiStatus = CmdAnalysis.parseStatus(receiver);
                showErrorDialog(wifiStatus);
                break;
            case 115:
                wifiStatus = CmdAnalysis.parseStatus(receiver);
                showErrorDialog(wifiStatus);
                break;
            case 133:
                // Reuses the 3248 layout, whose confirm button leaves lock management 500 ms after
                // the dialog closes.
                showErrorDialog(3248);
                break;
            case 3250:
                // Here 3250 only refreshes the name, which also closes any open error dialog.
                refreshLockName();
                break;
            case 28688:
                // Parsed Bluetooth state 13 opens its dialog, 12 closes the current one, and any
                // other state is ignored.
                int errorCode = BluetoothStateUtil.parseBleState(receiver);
                handleErrorCode(errorCode);
                break;
            default:
                // Any code not listed closes an open error dialog.
                dismissErrorDialog();
                break;
        }
    }

    private void handleErrorCode(int errorCode) {
        switch (errorCode) {
            case 13:
                showErrorDialog(13);
                break;
            case 12:
                dismissErrorDialog();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the lock from the store when the user returns to this screen; the serial is
        // lowercased for the lookup and for the preference keys below.
        LockInfo lockInfo = LockInfoStore.findLockInfo(lockSn.toLowerCase(), userId, "0");
        if (lockInfo != null) {
            this.lockInfo = lockInfo;
            hotspot = lockInfo.getHotspot();
        } else {
            // With no stored record, WiFi settings saved per serial in preferences are applied to
            // the current LockInfo, but only if a non-empty hotspot name was saved; for serial
            // AB12 the name key is manage_p_wifi_nameab12.
            String hotspotName = PrefUtils.getString("manage_p_wifi_name" + lockSn.toLowerCase());
            String hotspotPwd = PrefUtils.getString("manage_p_wifi_pwd" + lockSn.toLowerCase());
            boolean hotspotStatus = PrefUtils.getBoolean("manage_p_wifi_adv" + lockSn.toLowerCase());
            boolean enableStatus = PrefUtils.getBoolean("manage_p_wifi_enable" + lockSn.toLowerCase());
            if (hotspotName != null && !"".equals(hotspotName)) {
                this.lockInfo.getHotspot().setHotSpotName(hotspotName);
                this.lockInfo.getHotspot().setHotSpotPwd(hotspotPwd);
                this.lockInfo.setSetAp(hotspotStatus);
                this.lockInfo.setWifiEnable(enableStatus);
            }
        }
        // Serials starting with 32 skip the WiFi icon, AP flag, time zone and lock command
        // refresh.
        if (!lockSn.startsWith("32")) {
            if (this.lockInfo.isWifiEnable()) {
                updateHotspotStatus(PrefUtils.getHotspotStatus(0), null);
            } else {
                showNormalPowerIcon();

            }
            // The AP flag comes from the global preference and overrides the value just loaded.
            boolean isSetAp = PrefUtils.getSetAp(false);
            this.lockInfo.setSetAp(isSetAp);

            // Rereads the time zone that the code 24 reply updates and puts it back into LockInfo.
            timeZone = TimeXoneStore.getTimeZone(lockSn);
            this.lockInfo.setTimeZone(timeZone);
            // Message 100 sends a command to the lock through uiHandler.
            uiHandler.sendEmptyMessage(100);
            updateTime();
        }

        // Shows the first queued prompt, if any, for both model groups.
        loadDialogTasks();

    }

    @Override
    public void onClick(View view) {
        // The exit text opens the exit confirmation; the cards open their screens through
        // ToastUtils with the current lockInfo.
        switch (view.getId()) {
            case R.id.exit:
                showErrorDialog(3250);
                break;

            case R.id.user_list_ly:
                // 用户列表
                ToastUtils.toUserList(this, this.lockInfo);
                break;
            // Models without WiFi get the not-supported prompt instead of the settings screen.
            case R.id.wifi_ly:
                // WiFi和时间设置
                if (lockSn.startsWith("32")) {
                    showErrorDialog(119);
                } else {
                    ToastUtils.toWifiSetting(this, this.lockInfo);
                }
                break;
            case R.id.auth_list_ly:
                // 智能授权
                ToastUtils.toAuthList(this, lockInfo, null, null, 0);
                break;
            case R.id.setting_ly:
                // 参数设置
                ToastUtils.toSetting(this, lockInfo);
                break;

        }

    }

    /**
     * Maps the percentage to icon steps of 5, rounding up: 37 falls in 35 < x <= 40 and shows
     * p_ele_40, and 3 shows p_ele_5. Values 0 to 20 add the red low-power warning, and 21 to 100
     * get the normal text. 255 switches to the unknown icon, other values above 100 show the full
     * icon, and negative values match no branch and leave the views as they were.
     */
    private void updateBattery() {
        // The text shows the raw value, so 255 appears as 255% while the icon shows unknown.
        lockBatteryText.setText(lockInfo.getBattery() + "%");
        int batteryStatus = lockInfo.getBattery();
        if (batteryStatus == 0) {
            showLowPowerWarning();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_0));
        } else if (batteryStatus > 0 && batteryStatus <= 5) {
            showLowPowerWarning();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_5));
        } else if (5 < batteryStatus && batteryStatus <= 10) {
            showLowPowerWarning();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_10));
        } else if (10 < batteryStatus && batteryStatus <= 15) {
            showLowPowerWarning();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_15));
        } else if (15 < batteryStatus && batteryStatus <= 20) {
            showLowPowerWarning();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_20));
        } else if (20 < batteryStatus && batteryStatus <= 25) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_25));
        } else if (25 < batteryStatus && batteryStatus <= 30) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_30));
        } else if (30 < batteryStatus && batteryStatus <= 35) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_35));
        } else if (35 < batteryStatus && batteryStatus <= 40) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_40));
        } else if (40 < batteryStatus && batteryStatus <= 45) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_45));
        } else if (45 < batteryStatus && batteryStatus <= 50) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_50));
        } else if (50 < batteryStatus && batteryStatus <= 55) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_55));
        } else if (55 < batteryStatus && batteryStatus <= 60) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_60));
        } else if (60 < batteryStatus && batteryStatus <= 65) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_65));
        } else if (65 < batteryStatus && batteryStatus <= 70) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_70));
        } else if (70 < batteryStatus && batteryStatus <= 75) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_75));
        } else if (75 < batteryStatus && batteryStatus <= 80) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_80));
        } else if (80 < batteryStatus && batteryStatus <= 85) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_85));
        } else if (85 < batteryStatus && batteryStatus <= 90) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_90));
        } else if (90 < batteryStatus && batteryStatus <= 95) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_95));
        } else if (95 < batteryStatus && batteryStatus <= 100) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_100));
        } else if (batteryStatus == 255) {
            hideBatteryUnknown();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_unknown));
        } else if (batteryStatus > 100) {
            showNormalPower();
            batteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_ele_100));
        }
    }

    /**
     * The low range keeps the normal block visible but shows the warning icon and red warning
     * text.
     */
    private void showLowPowerWarning() {
        setPowerLayoutVisible(true);
        lowPowerWarningIcon.setVisibility(View.VISIBLE);
        batteryRemind.setText(R.string.p_main_power_low);
        batteryRemind.setTextColor(getResources().getColor(R.color.color_ff3333));
    }

    /**
     * Hides the warning icon that an earlier showLowPowerWarning call may have shown.
     */
    private void showNormalPower() {
        setPowerLayoutVisible(true);
        normalPowerLayout.setVisibility(View.VISIBLE);
        lowPowerWarningIcon.setVisibility(View.GONE);
        batteryRemind.setText(R.string.p_main_power_normal);
        batteryRemind.setTextColor(getResources().getColor(R.color.color_333333));
    }

    private void hideBatteryUnknown() {
        setPowerLayoutVisible(false);
    }

    /**
     * The two states exclude each other: after any call, exactly one of the normal block and the
     * unknown icon is visible.
     */
    private void setPowerLayoutVisible(boolean isVisible) {
        if (isVisible) {
            normalPowerLayout.setVisibility(View.VISIBLE);
            unknownPowerIcon.setVisibility(View.GONE);
        } else {
            normalPowerLayout.setVisibility(View.GONE);
            unknownPowerIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the update marker when BluetoothStateUtil reports an update for the lock's update
     * flag.
     */
    private void updateUpdFlag() {
        if (BluetoothStateUtil.hasUpdate(lockInfo.getUpdFlag()))
            updFlagText.setVisibility(View.VISIBLE);
        else
            updFlagText.setVisibility(View.GONE);
    }

    /**
     * Sets the WiFi icon from the enable flag; both callers reach it only when WiFi is disabled,
     * so there it shows the unopened icon.
     */
    private void showNormalPowerIcon() {
        if (lockInfo.isWifiEnable())
            lockWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.intrenet_connecting));
        else
            lockWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_intrenet_unopened));
    }

    /**
     * Statuses 0, 1, 100 and 101 each have their own icon, and every other value gets the
     * open-but-unconnected icon. The status is also written into the hotspot, and the hotspot back
     * into lockInfo, so screens opened later with lockInfo see it.
     */
    private void updateHotspotStatus(int hotspotStatus, byte[] result) {
        if (hotspotStatus == 0)
            lockWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.intrenet_connected));
        else if (hotspotStatus == 1)
            lockWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.intrenet_connecting));
        else if (hotspotStatus == 100)
            lockWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_intrenet_fail_icon));
        else if (hotspotStatus == 101)
            lockWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.intrenet_cloud_fail));
        else
            lockWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.intrenet_open_ununited));
        // Without a hotspot only the icon changes.
        if (hotspot != null) {
            hotspot.setStatus(hotspotStatus);
            lockInfo.setHotspot(hotspot);
        }
    }

    private void dismissErrorDialog() {
        // Only a showing dialog is discarded. Clearing both references makes the next
        // showErrorDialog inflate a new view and build a new dialog.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            errorDialog = null;
            errorDialogView = null;
        }
    }

    /**
     * Code 0 does nothing. Otherwise the dialog is built if needed, the shared widgets are looked
     * up and reset to a common state, the switch shapes them for the code, and the dialog is
     * shown. Widgets not reset here, such as exitManagerMode, bleErrorIcon and the button texts,
     * keep what an earlier code set while the view is reused.
     */
    private void showErrorDialog(int errorCode) {
        if (errorCode != 0) {
            if (errorDialogView == null) {
                errorDialogView = LayoutInflater.from(this).inflate(R.layout.p_main_error_dialog, null);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;

                errorDialog = new Dialog(this, R.style.popup_dialog);
                Window wd = errorDialog.getWindow();
                WindowManager.LayoutParams lp = wd.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                wd.setGravity(Gravity.CENTER);
                wd.setAttributes(lp);
                // Neither touching outside nor pressing back cancels it, so only the buttons wired
                // below close it.
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.setCancelable(false);
                // requestWindowFeature has to come before setContentView, or Android throws.
                errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                errorDialog.setContentView(errorDialogView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Lookups repeat on every call because a dismissed dialog is rebuilt from a newly
            // inflated view.
            initAdminPwd = (LinearLayout) errorDialogView.findViewById(R.id.init_admin_pwd);
            initAdminPwd.setVisibility(View.GONE);
            TextView paddingView = (TextView) errorDialogView.findViewById(R.id.padding_view);
            paddingView.setVisibility(View.GONE);

            normalUserOpt = (LinearLayout) errorDialogView.findViewById(R.id.normal_user_opt);
            exitManagerMode = (LinearLayout) errorDialogView.findViewById(R.id.exit_manager_mode);
            bleErrorIcon = (ImageView) errorDialogView.findViewById(R.id.ble_error_icon);
            errorUserOpt = (LinearLayout) errorDialogView.findViewById(R.id.error_user_opt);
            authErrorRemind = (TextView) errorDialogView.findViewById(R.id.auth_error_remind);
            resetOpt = (TextView) errorDialogView.findViewById(R.id.reset_opt);
            resetOpt.setOnClickListener(this);
            resetOpt.setVisibility(View.VISIBLE);
            cancelOpt = (TextView) errorDialogView.findViewById(R.id.cancel_opt);
            cancelOpt.setOnClickListener(this);
            cancelOpt.setVisibility(View.VISIBLE);
            resetManage = (TextView) errorDialogView.findViewById(R.id.reset_manage);
            resetManage.setVisibility(View.VISIBLE);
            cancelManage = (TextView) errorDialogView.findViewById(R.id.cancel_manage);
            cancelManage.setVisibility(View.VISIBLE);
            continueOpt = (TextView) errorDialogView.findViewById(R.id.continue_opt);
            continueOpt.setVisibility(View.VISIBLE);
            exitManage = (TextView) errorDialogView.findViewById(R.id.exit_manage);
            exitManage.setVisibility(View.VISIBLE);

            lineView = errorDialogView.findViewById(R.id.line);
            line1View = errorDialogView.findViewById(R.id.line1);
            line2View = errorDialogView.findViewById(R.id.line2);
            lineView.setVisibility(View.VISIBLE);

            switch (errorCode) {
                // Bluetooth-off prompt with a single confirm button that closes the dialog and
                // posts 24663.
                case 3248:
                    resetErrorState();
                    normalUserOpt.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.VISIBLE);
                    authErrorRemind.setText(R.string.p_ble_turn_off);
                    bleErrorIcon.setVisibility(View.VISIBLE);
                    line1View.setVisibility(View.GONE);
                    exitManagerMode.setVisibility(View.GONE);
                    resetManage.setVisibility(View.GONE);
                    cancelManage.setText(R.string.window_confirm);
                    cancelManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                            // The exit runs 500 ms after the dialog closes rather than inside the
                            // click.
                            uiHandler.sendEmptyMessageDelayed(24663,500);
                        }
                    });
                    break;
                // Keeps both buttons: cancelManage leaves lock management after 500 ms, and
                // resetManage only closes the dialog. cancelManage keeps its current text.
                case 3249:
                    resetErrorState();
                    normalUserOpt.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.VISIBLE);
                    // 蓝牙断开弹窗
                    authErrorRemind.setText(R.string.p_ble_error_disconnect);
                    cancelManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                            uiHandler.sendEmptyMessageDelayed(24663,500);
                        }
                    });
                    resetManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                        }
                    });
                    break;
                case 119:
                    // 从main界面点击WiFi后提示不支持
                    normalUserOpt.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.VISIBLE);
                    authErrorRemind.setText(R.string.p_main_not_support_wifi);
                    bleErrorIcon.setVisibility(View.GONE);
                    line1View.setVisibility(View.GONE);
                    paddingView.setVisibility(View.VISIBLE);
                    resetManage.setVisibility(View.GONE);
                    cancelManage.setText(R.string.window_confirm);
                    cancelManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                        }
                    });
                    break;
                case 13:
                    // Looks the same as 3248, but confirm leaves lock management at once instead
                    // of after a delay. The reset listener is attached while that button stays
                    // hidden.
                    resetErrorState();
                    normalUserOpt.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.VISIBLE);
                    exitManagerMode.setVisibility(View.GONE);
                    bleErrorIcon.setVisibility(View.VISIBLE);
                    authErrorRemind.setText(R.string.p_ble_turn_off);
                    line1View.setVisibility(View.GONE);
                    resetManage.setVisibility(View.GONE);
                    cancelManage.setText(R.string.window_confirm);
                    cancelManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                            TApplication.getInstance().exitLockManage();
                        }
                    });
                    resetManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                            ToastUtils.toGuide(PMainActivity.this, lockSn, GuideOpt.P_GUIDE_TO_MANAGE);
                            finish();
                        }
                    });
                    break;
                // Exit confirmation: continue only closes, and exit sends a command to the lock
                // and leaves lock management 500 ms later.
                case 3250:
                    // 退出管理员模式
                    paddingView.setVisibility(View.VISIBLE);
                    normalUserOpt.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.GONE);
                    bleErrorIcon.setVisibility(View.GONE);
                    exitManagerMode.setVisibility(View.VISIBLE);
                    continueOpt.setVisibility(View.VISIBLE);
                    exitManage.setText(R.string.p_manage_exist_confirm);
                    continueOpt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                        }
                    });
                    authErrorRemind.setText(R.string.p_ble_confirm_exit);
                    exitManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                            BluetoothService.sendCommand(PMainActivity.this.getAppContext(), 3, 31, null);
                            uiHandler.sendEmptyMessageDelayed(24663,500);
                        }
                    });
                    break;
                case 107:
                    // 提醒初始化管理员密码
                    bleErrorIcon.setVisibility(View.GONE);
                    initAdminPwd.setVisibility(View.VISIBLE);
                    normalUserOpt.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.GONE);
                    exitManagerMode.setVisibility(View.VISIBLE);
                    continueOpt.setVisibility(View.VISIBLE);
                    continueOpt.setText(R.string.p_main_init_cancel);
                    exitManage.setText(R.string.p_main_init_confirm);
                    // Runs on each display, so a prompt that was both queued and shown directly is
                    // not shown twice from the queue.
                    CommandSender.removeDialogTask(lockInfo.getLockSn(), 0, 107, dialogTasks);
                    continueOpt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                            loadDialogTasks();
                        }
                    });
                    authErrorRemind.setText(R.string.p_main_init_admin_pwd_content);
                    exitManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                            ToastUtils.toInitAdminPwd(PMainActivity.this, lockInfo.getName());
                        }
                    });
                    break;
                case 118:
                    // 未授权
                    bleErrorIcon.setVisibility(View.GONE);
                    initAdminPwd.setVisibility(View.GONE);
                    normalUserOpt.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.GONE);
                    exitManagerMode.setVisibility(View.VISIBLE);
                    continueOpt.setVisibility(View.VISIBLE);
                    continueOpt.setText(R.string.window_cancel);
                    exitManage.setText(R.string.p_main_auth_current_key);
                    CommandSender.removeDialogTask(lockInfo.getLockSn(), 0, 118, dialogTasks);
                    continueOpt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                            loadDialogTasks();
                        }
                    });
                    authErrorRemind.setText(R.string.p_main_auth_current_key_content);
                    exitManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                            KeyInfo keyInfo = createDefaultKeyInfo();
                            ToastUtils.toAuthList(PMainActivity.this, lockInfo, null, keyInfo, 100);
                        }
                    });
                    break;
                case 120:
                    // 绑手机模式
                    normalUserOpt.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.VISIBLE);
                    authErrorRemind.setText(R.string.p_current_phone_is_forbidden);
                    bleErrorIcon.setVisibility(View.GONE);
                    line1View.setVisibility(View.GONE);
                    paddingView.setVisibility(View.VISIBLE);
                    resetManage.setVisibility(View.GONE);
                    cancelManage.setText(R.string.window_confirm);
                    cancelManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                        }
                    });
                    break;
                case 121:
                    // 当前用户被禁用
                    normalUserOpt.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.VISIBLE);
                    authErrorRemind.setText(R.string.p_current_user_is_forbidden);
                    bleErrorIcon.setVisibility(View.GONE);
                    line1View.setVisibility(View.GONE);
                    paddingView.setVisibility(View.VISIBLE);
                    resetManage.setVisibility(View.GONE);
                    cancelManage.setText(R.string.window_confirm);
                    cancelManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                        }
                    });
                    break;
                default:
                    // Any other non-zero code, including statuses from 114 and 115, gets the
                    // Bluetooth-off layout, whose confirm leaves lock management immediately.
                    normalUserOpt.setVisibility(View.GONE);
                    errorUserOpt.setVisibility(View.VISIBLE);
                    // 超级错误
                    bleErrorIcon.setVisibility(View.VISIBLE);
                    authErrorRemind.setText(R.string.p_ble_turn_off);
                    line1View.setVisibility(View.GONE);
                    resetManage.setVisibility(View.GONE);
                    cancelManage.setText(R.string.window_confirm);
                    cancelManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                            TApplication.getInstance().exitLockManage();
                        }
                    });
                    resetManage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissErrorDialog();
                            ToastUtils.toGuide(PMainActivity.this, lockSn, GuideOpt.P_GUIDE_TO_MANAGE);
                            finish();
                        }
                    });
                    break;
            }
            // Calling this while the dialog is already open reshapes and re-shows the same window.
            errorDialog.show();
        }
    }

    private void loadDialogTasks() {
        // CommandSender returns the list for this lock. When it has entries only the first is
        // shown, and that prompt's cancel path calls back here for the rest.
        dialogTasks = CommandSender.loadDialogTasks(lockInfo.getLockSn(), 0, dialogTasks);
        if (dialogTasks.size() != 0)
            //read task,show task
            showErrorDialog(dialogTasks.get(0).getTaskPerformerCmd());
    }

    private void checkInitAdminPwd() {

        // An uninitialised admin password leads to prompt 107, shown now or queued with fixed
        // labels when another error dialog is already up.
        if (!lockInfo.isInitSet()) {
            if (errorDialog != null && errorDialog.isShowing()) {
                CommandSender.addDialogTask(BluetoothStateUtil.buildDialogTask(userId, lockInfo.getLockSn(), "青稞 E5 pro", 107, 0, "初始化",
                        "初始化密码配置", 0, 0, 0));
            } else {
                showErrorDialog(107);
            }
        }
    }


    private void checkKeyExit() {
        // keyExit 2 leads to prompt 120 and 3 to prompt 121, each queued instead when a dialog is
        // showing; any other value shows nothing.
        if (lockInfo.getKeyExit() == 2) {
            // 绑手机模式
            if (errorDialog != null && errorDialog.isShowing()) {
                CommandSender.addDialogTask(BluetoothStateUtil.buildDialogTask(userId, lockInfo.getLockSn(), "青稞 E5 pro", 120, 0, "绑手机", "绑定本手机", 0, 0, 0));
            } else {
                showErrorDialog(120);
            }
        } else if (lockInfo.getKeyExit() == 3) {

            if (errorDialog != null && errorDialog.isShowing()) {
                //当前用户禁用
                CommandSender.addDialogTask(BluetoothStateUtil.buildDialogTask(userId, lockInfo.getLockSn(), "青稞 E5 pro", 121, 0, "绑手机", "绑定本手机", 0, 0, 0));
            } else {
                showErrorDialog(121);
            }
        }

    }

    private void refreshLockName() {
        // Closes any open error dialog first, then shows the name unless it is null or empty, in
        // which case the previous text stays.
        dismissErrorDialog();
        if (lockInfo != null && !TextUtils.isEmpty(lockInfo.getName()))
            lockNameText.setText(lockInfo.getName());
    }

    /**
     * Empty, so the cases that call it get no extra reset from it.
     */
    private void resetErrorState() {
    }

    /**
     * Delivered on the main thread because it builds and shows a dialog; every ExitEvent shows the
     * password-changed confirmation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSuccessModifyAdminPwd(ExitEvent exitEvent) {
        showAdminPwdDialog(105);
    }

    /**
     * Builds its dialog lazily like showErrorDialog. Only 105 is set up, with a single confirm
     * button that closes it; any other value shows the dialog with the shared setup only.
     */
    private void showAdminPwdDialog(int successModifyAdminPwd) {
        if (adminPwdDialog == null) {
            adminPwdDialogView = LayoutInflater.from(this).inflate(R.layout.item_init_admin_pwd_dialog, null);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            adminPwdDialog = new Dialog(this, R.style.popup_dialog);
            Window wd = adminPwdDialog.getWindow();
            WindowManager.LayoutParams lp = wd.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wd.setGravity(Gravity.CENTER);
            wd.setAttributes(lp);
            adminPwdDialog.setCanceledOnTouchOutside(false);
            adminPwdDialog.setCancelable(false);
            adminPwdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The content width is the full display width in pixels, matching the MATCH_PARENT
            // window width.
            adminPwdDialog.setContentView(adminPwdDialogView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        normalUserOpt = (LinearLayout) adminPwdDialogView.findViewById(R.id.user_enable_or_forbidden_ly);
        LinearLayout userDelLayout = (LinearLayout) adminPwdDialogView.findViewById(R.id.user_del_ly);
        LinearLayout manageExistLayout = (LinearLayout) adminPwdDialogView.findViewById(R.id.manage_exist_ly);

        TextView userOptTitle = (TextView) adminPwdDialogView.findViewById(R.id.user_opt_title);
        userOptTitle.setVisibility(View.GONE);
        TextView userRemind = (TextView) adminPwdDialogView.findViewById(R.id.user_remind);
        TextView submitDel = (TextView) adminPwdDialogView.findViewById(R.id.submit_del);
        TextView cancelDel = (TextView) adminPwdDialogView.findViewById(R.id.cancel_del);

        View line1 = adminPwdDialogView.findViewById(R.id.line1);
        line1.setVisibility(View.VISIBLE);
        View line3 = adminPwdDialogView.findViewById(R.id.line3);
        line3.setVisibility(View.VISIBLE);

        switch (successModifyAdminPwd) {
            case 105:
                normalUserOpt.setVisibility(View.GONE);
                userDelLayout.setVisibility(View.VISIBLE);
                manageExistLayout.setVisibility(View.GONE);
                userOptTitle.setVisibility(View.GONE);
                userRemind.setText(R.string.p_admin_modify_pwd_success);
                line1.setVisibility(View.GONE);
                submitDel.setVisibility(View.GONE);
                cancelDel.setText(R.string.window_confirm);
                cancelDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissAdminPwdDialog();
                    }
                });
                break;
        }
        adminPwdDialog.show();

    }

    private void dismissAdminPwdDialog() {
        if (adminPwdDialog != null && adminPwdDialog.isShowing()) {
            adminPwdDialog.dismiss();
            // Clearing both references makes the next showAdminPwdDialog inflate a new view.
            adminPwdDialog = null;
            adminPwdDialogView = null;
        }
    }

    /**
     * Back never finishes the screen directly; it opens the exit confirmation.
     */
    @Override
    public void onBackPressed() {
        showErrorDialog(3250);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also opens the exit confirmation and then still passes the event on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showErrorDialog(3250);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the bus holds no reference after
        // destruction.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Key passed when authorizing from prompt 118: not forbidden, not timed, not admin, not lost,
     * with lock user id 0 and key type 6.
     */
    private KeyInfo createDefaultKeyInfo() {
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setForbidden(false);
        keyInfo.setTimered(false);
        keyInfo.setAdmin(false);
        keyInfo.setLoss(false);
        keyInfo.setLockUserId(0);
        keyInfo.setKeyType("6");
        return keyInfo;
    }
}
