/*
 * Hosts a lock's settings screens as lazily created fragments in one container, and reacts to
 * Bluetooth replies that change the lock data, its time zone and a result dialog. Each fragment
 * listener records the requested LockSetOpt, the animation flags and any new LockInfo or TimeXone
 * in shared fields, then posts message 0. The handler then calls showFragment, which hides every
 * existing fragment and shows or adds the one for currentOpt. onManageMessage parses each reply
 * with CommandBuilder, saves results through the stores, re-shows the current screen without
 * animation and calls showResultDialog for codes that need feedback. The fields lockInfo,
 * timeXone, currentOpt and resultCode are shared by the listeners, the handler, the reply cases
 * and the dialog buttons, so each one sees whatever the latest event stored.
 */
package cn.quaravio.silk.pui;

import android.animation.Animator;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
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
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.TimeXone;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.fragment.PAuthSafeDistanceFragment;
import cn.quaravio.silk.fragment.PLockHardwareFragment;
import cn.quaravio.silk.fragment.PLockOpenStyleFragment;
import cn.quaravio.silk.fragment.PLockSafeFragment;
import cn.quaravio.silk.fragment.PLockSetListFragment;
import cn.quaravio.silk.fragment.PLockSuperPwdFragment;
import cn.quaravio.silk.fragment.PLockVersionFragment;
import cn.quaravio.silk.fragment.POpenLockConfigFragment;
import cn.quaravio.silk.fragment.PSoundFragment;
import cn.quaravio.silk.fragment.PTimeXoneSetFragment;
import cn.quaravio.silk.fragment.PTimeZoneFragment;
import cn.quaravio.silk.frame.BaseManageActivity;
import cn.quaravio.silk.db.LockInfoStore;
import cn.quaravio.silk.db.LockUserStore;
import cn.quaravio.silk.db.TimeXoneStore;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.BluetoothStateUtil;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.StatusBarTinter;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;

import static cn.quaravio.silk.enums.LockSetOpt.BACK_TO_MAIN;
import static cn.quaravio.silk.enums.LockSetOpt.LOCK_AUTH_SAFE_DISTANCE;
import static cn.quaravio.silk.enums.LockSetOpt.LOCK_SET_ABOUT_US;
import static cn.quaravio.silk.enums.LockSetOpt.LOCK_SET_CURRENT_TIME_ZONE;
import static cn.quaravio.silk.enums.LockSetOpt.LOCK_SET_LIST;
import static cn.quaravio.silk.enums.LockSetOpt.LOCK_SET_LOCK_CONFIG;
import static cn.quaravio.silk.enums.LockSetOpt.LOCK_SET_LOCK_STYLE;
import static cn.quaravio.silk.enums.LockSetOpt.LOCK_SET_MANAGE_PWD;
import static cn.quaravio.silk.enums.LockSetOpt.LOCK_SET_PWD_AND_SAFE;
import static cn.quaravio.silk.enums.LockSetOpt.LOCK_SET_SOUND_AND_SHOW;
import static cn.quaravio.silk.enums.LockSetOpt.LOCK_SET_TIME_ZONE;
import static cn.quaravio.silk.enums.LockSetOpt.LOCK_SET_VERSION_NOTE;

/**
 * Back navigation follows a fixed parent map in navigateBack, and BACK_TO_MAIN finishes the
 * activity instead of showing a fragment.
 */
public class PLockConfigActivity extends BaseManageActivity  implements View.OnClickListener {
    private final String tag = PLockConfigActivity.class.getSimpleName();
    private final int baseCode = 0;
    /**
     * Used as the message code 200, not as a time; the success animation and the time-set retry
     * button both post it to move from the current time zone screen to the time zone screen.
     */
    private final int messageDelay = 200;

    /**
     * Read from the intent extra "LockInfo" in onCreate and dereferenced at once by
     * refreshLockTimeout, so the extra must be present; it is later replaced by fragment callbacks
     * and by parsed Bluetooth replies.
     */
    private LockInfo lockInfo;
    /**
     * Screen being shown or about to be shown; showFragment, navigateBack and the message 200
     * branch all key on it.
     */
    private LockSetOpt currentOpt;
    /**
     * Last code parsed from a reply, or the mapped value 109, 189, 105 or 3253. The 109/189 and
     * 114 dialog branches and their playResultAnimation calls read this field rather than the
     * argument, which works because the callers assign it before calling.
     */
    private int resultCode;
    private TextView exitView;
    private View blankView;

    private TextView lockNameView;

    private LinearLayout normalUserOptLayout;
    private LinearLayout errorUserOptLayout;
    private TextView authErrorText;
    private TextView authErrorDetailText;
    private TextView resetOptView;
    private TextView cancelOptView;
    private TextView resetManageView;
    private TextView cancelManageView;
    private View lineView;
    private View line1View;

    /**
     * Created at the end of refreshLockTimeout, after the first showFragment; all listeners and
     * dialog buttons post to it.
     */
    private Handler messageHandler;
    /**
     * Built on first use by showResultDialog and reused; startCountdown drops it together with
     * dialogView only when it is showing.
     */
    private Dialog dialog;
    private View dialogView;
    private ImageView bleErrorIcon;
    private ImageView bleIconAlt;

    /**
     * 设置列表
     */
    private PLockSetListFragment listFragment;
    /**
     * One field per settings screen. Each is null until showFragment first adds it to
     * FrameAct_FragmentGroup; after that it is only hidden and shown, never removed, so its state
     * survives navigation.
     */
    private PSoundFragment soundFragment;
    private POpenLockConfigFragment lockConfigFragment;
    private PLockOpenStyleFragment lockStyleFragment;
    private PAuthSafeDistanceFragment safeDistanceFragment;
    private PLockSafeFragment safeFragment;
    private PLockSuperPwdFragment superPwdFragment;
    private PLockHardwareFragment hardwareFragment;
    private PLockVersionFragment versionFragment;

    private PTimeZoneFragment timeZoneFragment;
    /**
     * Handed over by the time zone screen's callback and passed on when the current time zone
     * screen opens; null until that callback runs.
     */
    private ArrayList<TimeXone> timeZoneList;
    /**
     * Working time zone. It is taken from lockInfo at start and from screen callbacks and replies
     * 24 and 28, and it is copied into lockInfo when reply 26 succeeds or message 200 is handled.
     */
    private TimeXone timeXone;
    /**
     * Read from lockInfo only when the time zone fragment is first created; later shows reuse this
     * field, which the retry button of the failed-sync dialog sets to false.
     */
    private boolean wifiEnabled;


    /**
     * Animation flags saved by listeners for the deferred showFragment call on message 0, and
     * reused by reply 28.
     */
    private boolean slideBack;
    private boolean noSlide;

    private LottieAnimationView animationView;
    /**
     * Holds the one listener attached by playResultAnimation, so the next call can detach it
     * before adding another.
     */
    private Animator.AnimatorListener resultAnimListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plock_config);

        lockInfo = (LockInfo) getIntent().getSerializableExtra("LockInfo");
        // initMessageHandler must run before refreshLockTimeout, because stopCountdown inside the
        // latter writes into lockNameView, which the former looks up.
        initMessageHandler();
        refreshLockTimeout();
    }


    /**
     * Despite its name, this tints the status bar and wires up the exit button and the lock name
     * view; it creates no handler.
     */
    private void initMessageHandler() {


        StatusBarTinter bar = new StatusBarTinter(this);
        int color = ContextCompat.getColor(this, R.color.statusvar_0);
        bar.setColor(color);
        exitView = (TextView) findViewById(R.id.exit);
        // A tap on exit reaches onClick, which opens the 3250 exit confirmation dialog.
        exitView.setOnClickListener(this);
        lockNameView=(TextView)findViewById(R.id.p_lock_name_tx);

    }

    /**
     * Sets up the first screen: it resets currentOpt to the list and shows the lock name. It
     * dismisses any dialog, records the lock's access point flag under "manage_wifi_ap" and takes
     * the time zone from lockInfo. It then shows the list with the forward slide, builds the
     * handler and finally sends a Bluetooth command.
     */
    private void refreshLockTimeout() {
        currentOpt = LockSetOpt.LOCK_SET_LIST;
        stopCountdown();
        PrefUtils.putBoolean("manage_wifi_ap", lockInfo.isSetAp());
        timeXone = lockInfo.getTimeZone();
        showFragment(currentOpt, false, false);
        messageHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    //刷新时间区时
                    case messageDelay:
                        if (currentOpt == LockSetOpt.LOCK_SET_CURRENT_TIME_ZONE) {
                            startCountdown();
                            currentOpt = LockSetOpt.LOCK_SET_TIME_ZONE;
                            lockInfo.setTimeZone(timeXone);
                            showFragment(currentOpt, true, false);
                        } else if (currentOpt == LockSetOpt.LOCK_SET_TIME_ZONE) {
                            startCountdown();
                            currentOpt = LockSetOpt.LOCK_SET_TIME_ZONE;
                            lockInfo.setTimeZone(timeXone);
                            showFragment(currentOpt, false, true);
                        }
                        break;
                    // 退出锁管理
                    case 24663:
                        TApplication.getInstance().exitLockManage();
                        break;
                    // Posted by every fragment listener; shows currentOpt with the flags that
                    // listener stored.
                    case 0:
                        showFragment(currentOpt, slideBack, noSlide);
                        break;
                    default:
                        break;
                }
            }
        };
        dismissCountdownDialog();
    }

    /**
     * Despite its name, this only sends a command through BluetoothService with the values 3 and
     * 23 and no payload, using the application context; it touches no dialog.
     */
    private void dismissCountdownDialog() {
        BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(), 3, 23, null);
    }

    /**
     * Runs two transactions: hideFragments commits one that hides every created fragment, then a
     * second shows or adds the target. For BACK_TO_MAIN the activity finishes right after the
     * hide. Both use commitAllowingStateLoss, so a call after the state is saved still commits,
     * but the change can be lost if the activity is later restored.
     */
    private void showFragment(LockSetOpt opt, boolean isSlideBack, boolean noSlide) {
        hideFragments(isSlideBack, noSlide);
        if (opt == BACK_TO_MAIN) {
            finish();
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // 动画
        if (!noSlide) {
            transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
        }
        if (isSlideBack) {
            transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out, R.anim.slide_right_in, R.anim.slide_left_out);
        }
        // Each branch creates its fragment once, attaches its listener and adds it; later visits
        // show it and push in the current lockInfo, so changes made on other screens or by replies
        // appear.
        if (opt == LOCK_SET_LIST) { // 设置主界面
            if (listFragment == null) {
                listFragment = PLockSetListFragment.newInstance(lockInfo);
                listFragment.setListener(listListener);
                transaction.add(R.id.FrameAct_FragmentGroup, listFragment);
            } else {
                transaction.show(listFragment);
                listFragment.setLockInfo(lockInfo);
            }
        } else if (opt == LOCK_SET_TIME_ZONE) { // 时区切换
            // wifiEnabled is read from lockInfo only here; the else branch passes the field as it
            // now stands.
            if (timeZoneFragment == null) {
                wifiEnabled = lockInfo.isWifiEnable();
                timeZoneFragment = PTimeZoneFragment.newInstance(wifiEnabled, timeXone);
                timeZoneFragment.setListener(timeZoneListener);
                transaction.add(R.id.FrameAct_FragmentGroup, timeZoneFragment);
            } else {
                transaction.show(timeZoneFragment);
                timeZoneFragment.updateSettings(wifiEnabled, timeXone);
            }
        } else if (opt == LOCK_SET_SOUND_AND_SHOW) { // 声音设置/信息展示
            if (soundFragment == null) {
                soundFragment = PSoundFragment.newInstance(lockInfo);
                soundFragment.setListener(soundListener);
                transaction.add(R.id.FrameAct_FragmentGroup, soundFragment);
            } else {
                transaction.show(soundFragment);
                soundFragment.setLockInfo(lockInfo);
            }

        } else if (opt == LOCK_SET_LOCK_CONFIG) { // 锁配置
            if (lockConfigFragment == null) {
                lockConfigFragment = POpenLockConfigFragment.newInstance(lockInfo);
                lockConfigFragment.setListener(lockConfigListener);
                transaction.add(R.id.FrameAct_FragmentGroup, lockConfigFragment);
            } else {
                transaction.show(lockConfigFragment);
                lockConfigFragment.setLockInfo(lockInfo);
            }

        } else if (opt == LOCK_SET_LOCK_STYLE) { // 开锁方式 确定
            if (lockStyleFragment == null) {
                lockStyleFragment = PLockOpenStyleFragment.newInstance(lockInfo);
                lockStyleFragment.setListener(lockStyleListener);
                transaction.add(R.id.FrameAct_FragmentGroup, lockStyleFragment);
            } else {
                transaction.show(lockStyleFragment);
                lockStyleFragment.setLockInfo(lockInfo);
            }
        } else if (opt == LOCK_AUTH_SAFE_DISTANCE) { // 安全验证距离
            if (safeDistanceFragment == null) {
                safeDistanceFragment = PAuthSafeDistanceFragment.newInstance(lockInfo);
                safeDistanceFragment.setListener(safeDistanceListener);
                transaction.add(R.id.FrameAct_FragmentGroup, safeDistanceFragment);
            } else {
                transaction.show(safeDistanceFragment);
                safeDistanceFragment.setLockInfo(lockInfo);
            }
        } else if (opt == LOCK_SET_PWD_AND_SAFE) { // 密码和安全
            if (safeFragment == null) {
                safeFragment = PLockSafeFragment.newInstance(lockInfo);
                safeFragment.setListener(safeListener);
                transaction.add(R.id.FrameAct_FragmentGroup, safeFragment);
            } else {
                transaction.show(safeFragment);
                safeFragment.setLockInfo(lockInfo);
            }

        } else if (opt == LOCK_SET_MANAGE_PWD) {  // 总密码
            // The master password screen takes no LockInfo; returning to it calls restart instead.
            if (superPwdFragment == null) {
                superPwdFragment = PLockSuperPwdFragment.newInstance(false);
                superPwdFragment.setListener(superPwdListener);
                transaction.add(R.id.FrameAct_FragmentGroup, superPwdFragment);
            } else {
                transaction.show(superPwdFragment);
                superPwdFragment.restart();
            }
        } else if (opt == LOCK_SET_ABOUT_US) { // 硬件信息
            if (hardwareFragment == null) {
                hardwareFragment = PLockHardwareFragment.newInstance(lockInfo);
                hardwareFragment.setListener(hardwareListener);
                transaction.add(R.id.FrameAct_FragmentGroup, hardwareFragment);
            } else {
                transaction.show(hardwareFragment);
                hardwareFragment.setLockInfo(lockInfo);
            }

        } else if (opt == LOCK_SET_VERSION_NOTE) { // 版本信息
            if (versionFragment == null) {
                versionFragment = PLockVersionFragment.newInstance(lockInfo);
                versionFragment.setListener(versionListener);
                transaction.add(R.id.FrameAct_FragmentGroup, versionFragment);
            } else {
                transaction.show(versionFragment);
                versionFragment.setLockInfo(lockInfo);
            }
        } else if (opt == LOCK_SET_CURRENT_TIME_ZONE) { // 设置时区
            // Built from timeZoneList as left by the time zone screen's callback, plus wifiEnabled
            // and the working timeXone.
            if (timeXoneSetFragment == null) {
                timeXoneSetFragment = PTimeXoneSetFragment.newInstance(lockInfo, timeZoneList, wifiEnabled, timeXone);
                timeXoneSetFragment.setListener(timeXoneSetListener);
                transaction.add(R.id.FrameAct_FragmentGroup, timeXoneSetFragment);
            } else {
                transaction.show(timeXoneSetFragment);
                timeXoneSetFragment.updateZones(timeZoneList, timeXone, wifiEnabled);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Listeners that pass a LockInfo replace the activity's copy before the switch. All of them
     * store the flags and currentOpt and post message 0, so showFragment runs from the handler
     * after the callback returns rather than inside it.
     */
    POpenLockConfigFragment.OnLockConfigListener lockConfigListener = new POpenLockConfigFragment.OnLockConfigListener() {
        @Override
        public void onConfigOpt(LockInfo lockInfo, LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.lockInfo = lockInfo;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            messageHandler.sendEmptyMessage(0);
        }
    };

    PLockOpenStyleFragment.StyleOptionListener lockStyleListener = new PLockOpenStyleFragment.StyleOptionListener() {
        @Override
        public void onStyleOptionSelected(LockInfo lockInfo, LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.lockInfo = lockInfo;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            messageHandler.sendEmptyMessage(0);
        }
    };

    PAuthSafeDistanceFragment.SettingListener safeDistanceListener = new PAuthSafeDistanceFragment.SettingListener() {
        @Override
        public void onSettingRequested(LockInfo lockInfo, LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.lockInfo = lockInfo;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            messageHandler.sendEmptyMessage(0);
        }
    };

    /**
     * The list, hardware and master password listeners carry no LockInfo, so the current lockInfo
     * stays.
     */
    PLockSetListFragment.SetListListener listListener = new PLockSetListFragment.SetListListener() {
        @Override
        public void onSetItemSelected(LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            messageHandler.sendEmptyMessage(0);
        }
    };
    PSoundFragment.SoundListener soundListener = new PSoundFragment.SoundListener() {
        @Override
        public void onSettingChanged(LockInfo lockInfo, LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.lockInfo = lockInfo;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            messageHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Stores the zone list and the selected zone for the current time zone screen to use when it
     * opens.
     */
    PTimeZoneFragment.OnTimeZoneActionListener timeZoneListener = new PTimeZoneFragment.OnTimeZoneActionListener() {

        @Override
        public void onTimeSettingAction(TimeXone timeXone, ArrayList<TimeXone> timeZones, LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            PLockConfigActivity.this.timeZoneList = timeZones;
            PLockConfigActivity.this.timeXone = timeXone;
            messageHandler.sendEmptyMessage(0);
        }
    };
    private PTimeXoneSetFragment timeXoneSetFragment;
    PTimeXoneSetFragment.OnTimeXoneActionListener timeXoneSetListener = new PTimeXoneSetFragment.OnTimeXoneActionListener() {
        @Override
        public void onTimeZoneAction(TimeXone timeXone, LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            PLockConfigActivity.this.timeXone = timeXone;
            messageHandler.sendEmptyMessage(0);
        }

        @Override
        public void onAutoTimeZoneSaved(TimeXone timeXone, boolean isSlideBack, boolean noSlide) {
            // Stores the zone and flags but posts nothing and leaves currentOpt unchanged; if
            // reply 28 then arrives while the current time zone screen is shown, onManageMessage
            // re-shows it with these flags.
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.timeXone = timeXone;

        }

        @Override
        public void onTimeZoneSaved(TimeXone timeXone, LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            // Unlike the auto variant, this one also sets currentOpt and navigates at once.
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            PLockConfigActivity.this.timeXone = timeXone;
            messageHandler.sendEmptyMessage(0);
        }
    };
    PLockSafeFragment.SafeOptionListener safeListener = new PLockSafeFragment.SafeOptionListener() {
        @Override
        public void onSafeOptionSelected(LockInfo lockInfo, LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.lockInfo = lockInfo;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            messageHandler.sendEmptyMessage(0);
        }
    };
    PLockHardwareFragment.HardwareOptionListener hardwareListener = new PLockHardwareFragment.HardwareOptionListener() {
        @Override
        public void onOptionSelected(LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            messageHandler.sendEmptyMessage(0);
        }
    };

    PLockSuperPwdFragment.OnLockSetListener superPwdListener = new PLockSuperPwdFragment.OnLockSetListener() {
        @Override
        public void onLockSetOpt(LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            messageHandler.sendEmptyMessage(0);
        }
    };
    PLockVersionFragment.OnVersionActionListener versionListener = new PLockVersionFragment.OnVersionActionListener() {
        @Override
        public void onVersionOpt(LockInfo lockInfo, LockSetOpt lockSetOpt, boolean isSlideBack, boolean noSlide) {
            PLockConfigActivity.this.slideBack = isSlideBack;
            PLockConfigActivity.this.noSlide = noSlide;
            PLockConfigActivity.this.lockInfo = lockInfo;
            PLockConfigActivity.this.currentOpt = lockSetOpt;
            messageHandler.sendEmptyMessage(0);
        }
    };


    /**
     * Hides each fragment created so far in one transaction; null fields are skipped, so on the
     * first call the transaction is empty.
     */
    private void hideFragments(boolean isSlideBack, boolean noSlide) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (listFragment != null) {
            transaction.hide(listFragment);
        }
        if (soundFragment != null) {
            transaction.hide(soundFragment);
        }
        if (lockConfigFragment != null) {
            transaction.hide(lockConfigFragment);
        }
        if (lockStyleFragment != null) {
            transaction.hide(lockStyleFragment);
        }
        if (safeDistanceFragment != null) {
            transaction.hide(safeDistanceFragment);
        }
        if (safeFragment != null) {
            transaction.hide(safeFragment);
        }
        if (superPwdFragment != null) {
            transaction.hide(superPwdFragment);
        }
        if (hardwareFragment != null) {
            transaction.hide(hardwareFragment);
        }
        if (versionFragment != null) {
            transaction.hide(versionFragment);
        }
        if (timeZoneFragment != null) {
            transaction.hide(timeZoneFragment);
        }

        if (timeXoneSetFragment != null) {
            transaction.hide(timeXoneSetFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /*
* 接收蓝牙消息
* */
    @Override
    protected void onManageMessage(Message msg) {
        // msg.obj is cast to byte[] before the switch for every code, so any message routed here
        // must carry a byte array or null.
        byte[] data = (byte[]) msg.obj;
        switch (msg.what) {
            // Merges the reply into lockInfo, saves it, refreshes the current screen in place and
            // shows the dialog for the code; with no break, the 156 block below then runs on the
            // same bytes.
            case 22: {
                resultCode = CommandBuilder.parseCode(data);
                Log.i(tag, "响应结果：" + resultCode);
                lockInfo = CommandBuilder.parseLockInfo(lockInfo, data);
                LockInfoStore.save(lockInfo);
                showFragment(currentOpt, false, true);
                showResultDialog(resultCode);
            }
            // 不加 break，继续执行 156 的处理
            case 156: {
                // A zero code saves lockInfo again; any other code reloads the stored copy keyed
                // by the lock serial and its submit type as a string. Either way the screen is
                // refreshed in place.
                resultCode = CommandBuilder.parseCode(data);
                Log.i(tag, "响应结果：" + resultCode);
                if (resultCode == 0) {
                    LockInfoStore.save(lockInfo);
                } else {
                    lockInfo = LockInfoStore.load(lockInfo.getLockSn(), "" + lockInfo.getSubmitType());
                }
                showFragment(currentOpt, false, true);
                break;
            }
            // 时区信息
            case 24:
                // Updates and saves the working zone without touching the screen.
                timeXone = CommandBuilder.parseTimeXone(lockInfo, data);
                TimeXoneStore.save(timeXone);
                break;
            case 26: {
                // Zero adopts the working zone into lockInfo and saves it; otherwise timeXone
                // reverts to the zone lockInfo holds. Zero shows no dialog, because
                // showResultDialog returns early for it.
                resultCode = CommandBuilder.parseCode(data);
                if (resultCode == 0) {
                    lockInfo.setTimeZone(timeXone);
                    TimeXoneStore.save(timeXone);
                } else {
                    timeXone = lockInfo.getTimeZone();
                }
                showResultDialog(resultCode);
                break;
            }
            case 28: {
                // The raw code is stored in preferences before being mapped: 0 becomes 109 and
                // anything else 189, so a code of 7 becomes 189. Only on the current time zone
                // screen is that screen re-shown with the stored flags and the dialog opened;
                // elsewhere the screen refreshes in place without a dialog.
                resultCode = CommandBuilder.parseCode(data);
                storeCode(resultCode);
                timeXone = CommandBuilder.parseTimeXone(lockInfo, data);
                TimeXoneStore.save(timeXone);
                if (resultCode == 0) {
                    resultCode = 109;
                } else {
                    resultCode = 189;
                }
                if (currentOpt == LockSetOpt.LOCK_SET_CURRENT_TIME_ZONE) {
                    showFragment(currentOpt, slideBack, noSlide);
                    showResultDialog(resultCode);
                } else {
                    showFragment(currentOpt, false, true);
                }
                break;
            }
            // 修改描述
            case 36: {
                // The code is only logged; the parsed description is applied and saved whatever
                // the code is.
                resultCode = CommandBuilder.parseCode(data);
                Log.i(tag, "返回结果：" + resultCode);
                lockInfo.setDescript(CommandBuilder.parseDescript(data));
                showFragment(currentOpt, false, true);
                LockInfoStore.save(lockInfo);
                break;
            }
            case 42:
                break;
            // 删除用户数据
            case 46: {
                // Success deletes the stored users of this lock and maps the code to 3253, which
                // shows the success dialog; a failure code goes to the dialog as it is. Either way
                // a Bluetooth command with the values 3 and 95 follows.
                resultCode = CommandBuilder.parseCode(data);
                if (resultCode == 0) {
                    resultCode = 3253;
                    LockUserStore.deleteUsers(lockInfo.getLockSn());
                }
                showFragment(currentOpt, false, true);
                showResultDialog(resultCode);
                showCountdownDialog();
                break;
            }
            case 68: {
                // Success moves to the password and safety screen without animation and maps the
                // code to 105 for the confirmation dialog; failure leaves the screen as it is and
                // shows the raw code.
                resultCode = CommandBuilder.parseCode(data);
                Log.i(tag, "0x92 --  错误值：" + resultCode);
                if (resultCode == 0) {
                    currentOpt = LOCK_SET_PWD_AND_SAFE;
                    showFragment(currentOpt, false, true);
                    resultCode = 105;
                }
                showResultDialog(resultCode);
                break;
            }
            case 114: {
                // Passes the parsed code straight on, so 0 and the other suppressed codes show
                // nothing; only 114 has its own dialog branch, and other values get the default
                // layout.
                resultCode = CommandBuilder.parseCode(data);
                showResultDialog(resultCode);
                break;
            }
            case 115: {
                resultCode = CommandBuilder.parseCode(data);
                showResultDialog(resultCode);
                break;
            }
            case 131:
                showFragment(currentOpt, false, true);
                break;
            // Opens the 3248 dialog, whose single confirm button leaves lock management.
            case 133:
                showResultDialog(3248);
                break;
            case 3250:
                // Refreshes the lock name and dismisses any open dialog.
                stopCountdown();
                break;
            // 各种蓝牙错误回调
            case 28688: {
                // The status parsed from the bytes goes to handleResult, which either dismisses
                // the dialog or shows the Bluetooth off dialog.
                int bleStatus = BluetoothStateUtil.parseStatus(data);
                handleResult(bleStatus);
                break;
            }
            default:
                // Any code not listed above just dismisses an open dialog.
                startCountdown();
                break;
        }

    }

    private void storeCode(int resultCode) {
        PrefUtils.saveCode(resultCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                showResultDialog(3250);
                break;
            case R.id.cancel_opt:
                startCountdown();
                break;
            default:
                break;
        }
    }

    /**
     * Despite its name, this only sends a Bluetooth command with the values 3 and 95; it opens no
     * dialog.
     */
    private void showCountdownDialog() {
        BluetoothService.sendCommand(getAppContext(), 3, 95, null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Despite its name, this dismisses the result dialog if it is showing and drops both the
     * dialog and its view, so the next showResultDialog call builds them again. A dialog closed by
     * a touch outside or by back is no longer showing, so both references stay and it is reused.
     */
    private void startCountdown() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            dialogView = null;
        }
    }

    /**
     * Codes 0, 184, 185, 186 and 224 return without a dialog. For other codes the dialog is built
     * if needed and every view is looked up again and reset to a default state. The branch for the
     * code then adjusts the views and the dialog is shown.
     */
    private void showResultDialog(int resultCode) {
        if (resultCode == 0 || resultCode == 184
                || resultCode == 185 || resultCode == 186
                || resultCode == 224) {
            return;
        }

        // The window spans the width and wraps its height; the content view is also sized to the
        // screen width in pixels, read from the display metrics.
        if (dialogView == null) {
            dialogView = LayoutInflater.from(this).inflate(R.layout.item_config_lock_dialog, null);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            dialog = new Dialog(this, R.style.popup_dialog);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The lookups and resets run on every call because the view may be reused and earlier
        // branches hid parts of it; without them a later dialog could keep buttons hidden.
        normalUserOptLayout = (LinearLayout) dialogView.findViewById(R.id.normal_user_opt);
        errorUserOptLayout = (LinearLayout) dialogView.findViewById(R.id.error_user_opt);

        authErrorText = (TextView) dialogView.findViewById(R.id.auth_error_remind);
        authErrorDetailText = (TextView) dialogView.findViewById(R.id.auth_error_remind_2);
        authErrorDetailText.setVisibility(View.GONE);
        resetOptView = (TextView) dialogView.findViewById(R.id.reset_opt);
        bleErrorIcon = (ImageView) dialogView.findViewById(R.id.ble_error_icon);
        resetOptView.setOnClickListener(this);
        resetOptView.setVisibility(View.VISIBLE);
        cancelOptView = (TextView) dialogView.findViewById(R.id.cancel_opt);
        cancelOptView.setOnClickListener(this);
        cancelOptView.setVisibility(View.VISIBLE);
        lineView = dialogView.findViewById(R.id.line);
        lineView.setVisibility(View.VISIBLE);


        resetManageView = (TextView) dialogView.findViewById(R.id.reset_manage);
        resetManageView.setVisibility(View.VISIBLE);
        cancelManageView = (TextView) dialogView.findViewById(R.id.cancel_manage);
        line1View = dialogView.findViewById(R.id.line1);
        blankView = dialogView.findViewById(R.id.view);
        blankView.setVisibility(View.VISIBLE);
        cancelManageView.setVisibility(View.VISIBLE);
        animationView = (LottieAnimationView) dialogView.findViewById(R.id.animation_view_2);
        animationView.setVisibility(View.GONE);

        // Looks up the same id as bleErrorIcon, so both fields refer to the same view and hiding
        // either one hides the icon.
        bleIconAlt = (ImageView) dialogView.findViewById(R.id.ble_error_icon);
        bleIconAlt.setVisibility(View.VISIBLE);
        switch (resultCode) {
            // Confirm dismisses the dialog, sends a Bluetooth command with the values 3 and 31,
            // and posts message 24663 one second later, whose handler leaves lock management;
            // cancel only dismisses.
            case 3250: // 确认退出
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                bleErrorIcon.setVisibility(View.GONE);
                cancelManageView.setText(R.string.window_cancel);
                resetManageView.setText(R.string.p_manage_exist_confirm);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCountdown();
                    }
                });
                authErrorText.setText(R.string.p_ble_confirm_exit);
                resetManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCountdown();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        messageHandler.sendEmptyMessageDelayed(24663, 1000);
                    }
                });
                break;
            // Reached from handleResult for status 13; the single confirm button dismisses the
            // dialog and leaves lock management.
            case 13:
                clearDialogOptions();
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                authErrorText.setText(R.string.p_ble_turn_off);
                line1View.setVisibility(View.GONE);
                resetManageView.setVisibility(View.GONE);
                cancelManageView.setText(R.string.window_confirm);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCountdown();
                        TApplication.getInstance().exitLockManage();
                    }
                });
                break;
            case 3248:
                clearDialogOptions();
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                bleErrorIcon.setVisibility(View.VISIBLE);
                line1View.setVisibility(View.GONE);
                cancelManageView.setText(R.string.window_confirm);
                resetManageView.setVisibility(View.GONE);
                authErrorText.setText(R.string.p_ble_turn_off);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCountdown();
                        TApplication.getInstance().exitLockManage();
                    }
                });
                break;
            case 3253: // 删除用户数据成功
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                line1View.setVisibility(View.GONE);
                cancelManageView.setText(R.string.window_confirm);
                bleIconAlt.setVisibility(View.GONE);
                authErrorText.setText(R.string.p_lock_del_user_data_success);
                ((LinearLayout.LayoutParams) authErrorText.getLayoutParams()).setMargins(40, 32, 40, 0);
                resetManageView.setVisibility(View.GONE);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCountdown();
                    }
                });
                break;
            case 3249: {
                // Shows the disconnect message; the remaining button dismisses the dialog and
                // leaves lock management.
                clearDialogOptions();
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                authErrorText.setText(R.string.p_ble_error_disconnect);
                resetManageView.setVisibility(View.GONE);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCountdown();
                        TApplication.getInstance().exitLockManage();
                    }
                });
                break;
            }
            case 105: {
                // Follows a successful reply 68; only the confirm button in the normal layout
                // stays, and its click reaches onClick, which dismisses the dialog.
                normalUserOptLayout.setVisibility(View.VISIBLE);
                errorUserOptLayout.setVisibility(View.GONE);
                bleIconAlt.setVisibility(View.GONE);
                line1View.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
                authErrorText.setText(R.string.p_admin_modify_pwd_success);
                resetOptView.setVisibility(View.GONE);
                cancelOptView.setText(R.string.other_setting_confirm);
                break;
            }
            case 114: {
                // No buttons remain; the success animation plays, and when it ends its listener
                // posts message 200.
                blankView.setVisibility(View.INVISIBLE);
                normalUserOptLayout.setVisibility(View.GONE);
                bleErrorIcon.setVisibility(View.GONE);
                bleIconAlt.setVisibility(View.GONE);
                animationView.setVisibility(View.VISIBLE);
                line1View.setVisibility(View.VISIBLE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                cancelManageView.setText(R.string.window_cancel);
                errorUserOptLayout.setVisibility(View.GONE);
                authErrorText.setText(R.string.p_time_manual_adjust_success);
                cancelManageView.setVisibility(View.GONE);
                resetManageView.setVisibility(View.GONE);
                playResultAnimation(this.resultCode);
                break;
            }
            case 189:
            case 109: {
                // Success (109) hides the buttons and relies on the animation end to post message
                // 200. Failure (189) shows the detail text with cancel and a button that clears
                // wifiEnabled and posts 200 at once, which leads back to the time zone screen.
                normalUserOptLayout.setVisibility(View.GONE);
                bleErrorIcon.setVisibility(View.GONE);
                bleIconAlt.setVisibility(View.GONE);
                animationView.setVisibility(View.VISIBLE);
                line1View.setVisibility(View.VISIBLE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                cancelManageView.setText(R.string.window_cancel);
                if (this.resultCode == 109) { //自动同步成功
                    blankView.setVisibility(View.INVISIBLE);
                    errorUserOptLayout.setVisibility(View.GONE);
                    authErrorText.setText(R.string.p_time_auto_adjust_success);
                    cancelManageView.setVisibility(View.GONE);
                    resetManageView.setVisibility(View.GONE);
                } else {
                    resetManageView.setText(R.string.p_time_do_set);
                    authErrorDetailText.setVisibility(View.VISIBLE);
                    authErrorText.setText(R.string.p_time_auto_adjust_fail);
                    authErrorDetailText.setText(R.string.p_time_auto_adjust_fail_2);
                    cancelManageView.setVisibility(View.VISIBLE);
                    resetManageView.setVisibility(View.VISIBLE);
                }
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCountdown();
                    }
                });
                resetManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCountdown();
                        // If the time zone fragment already exists, its updateSettings call on the
                        // next show receives false.
                        wifiEnabled = false;
                        messageHandler.sendEmptyMessage(messageDelay);

                    }
                });
                playResultAnimation(this.resultCode);
                break;
            }
            case 226: { // User pwd conflict
                // Only the message changes; the layout keeps the defaults set above.
                authErrorText.setText(R.string.p_add_error_user_pwd_conflict);
                break;
            }
            default:
                break;
        }
        dialog.show();
    }

    private void playResultAnimation(int resultCode) {
        // Detaches the previous listener before cancelling a running animation, so the cancel of
        // the old run cannot post message 200.
        if (resultAnimListener != null) {
            animationView.removeAnimatorListener(resultAnimListener);
            resultAnimListener = null;
        }
        if (animationView.isAnimating()) {
            animationView.cancelAnimation();
        }
        // Only 109 and 114 load the success asset and attach a listener that posts message 200
        // when the animation ends; any other code plays the failure asset with no listener.
        if (resultCode == 109 || resultCode == 114) { // 自动和手动点击完成
            animationView.setAnimation("remote_task_deal_success.json");
            animationView.loop(false);
            animationView.playAnimation();
            animationView.addAnimatorListener(resultAnimListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    messageHandler.sendEmptyMessage(messageDelay);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            animationView.setAnimation("remote_task_deal_failed.json");
            animationView.loop(false);
            animationView.playAnimation();
        }
    }

    private void stopCountdown() {
        // lockNameView must already be looked up, and lockInfo must not be null, or this throws.
        lockNameView.setText(lockInfo.getName());
        startCountdown();
    }

    private void clearDialogOptions() {


    }

    private void handleResult(int bleStatus) {
        // Status 12 dismisses any open dialog and 13 shows the Bluetooth off dialog; other
        // statuses are ignored.
        switch (bleStatus) {
            case 12:
                startCountdown();
                break;
            case 13:
                showResultDialog(13);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; navigateBack decides, and only from the list
        // does it lead to finish.
        navigateBack();
    }

    private void navigateBack() {
        // Maps each screen to its parent: for example, the safe distance screen goes to the open
        // style screen, then to the lock config screen, then to the list. From the list currentOpt
        // becomes BACK_TO_MAIN, which makes showFragment finish the activity. A value not listed
        // keeps currentOpt and is shown again, and the reverse slide is always used.
        if (currentOpt == LockSetOpt.LOCK_SET_LIST) {
            currentOpt = LockSetOpt.BACK_TO_MAIN; // 退出
        } else if (currentOpt == LockSetOpt.LOCK_SET_TIME_ZONE) { // 区时设置
            currentOpt = LockSetOpt.LOCK_SET_LIST;
        } else if (currentOpt == LOCK_SET_CURRENT_TIME_ZONE) {
            currentOpt = LOCK_SET_TIME_ZONE;
        } else if (currentOpt == LOCK_SET_SOUND_AND_SHOW) { // 声音设置/信息展示
            currentOpt = LockSetOpt.LOCK_SET_LIST;
        } else if (currentOpt == LOCK_SET_LOCK_CONFIG) {
            currentOpt = LockSetOpt.LOCK_SET_LIST;
        } else if (currentOpt == LockSetOpt.LOCK_SET_LOCK_STYLE) { // 开锁方式
            currentOpt = LOCK_SET_LOCK_CONFIG;
        } else if (currentOpt == LOCK_AUTH_SAFE_DISTANCE) {
            currentOpt = LOCK_SET_LOCK_STYLE;
        } else if (currentOpt == LOCK_SET_PWD_AND_SAFE) {
            currentOpt = LockSetOpt.LOCK_SET_LIST;
        } else if (currentOpt == LockSetOpt.LOCK_SET_MANAGE_PWD) {
            currentOpt = LOCK_SET_PWD_AND_SAFE;
        } else if (currentOpt == LockSetOpt.LOCK_SET_ABOUT_US) {
            currentOpt = LOCK_SET_LIST;
        } else if (currentOpt == LOCK_SET_VERSION_NOTE) {
            currentOpt = LockSetOpt.LOCK_SET_ABOUT_US;
        }
        showFragment(currentOpt, true, false);

    }
}
