/*
 * Base class for the activities of a lock management session. In onResume it registers a receiver
 * that turns Bluetooth adapter state changes and app management broadcasts into Messages on a
 * main-looper MessageHandler. Codes 116, 161 and 163 are handled here, and every other message
 * goes to the subclass's onManageMessage. Code 116 opens a countdown dialog whose Timer ticks post
 * back to a second Handler. Exit sends command 31 and later calls exitLockManage; continue
 * refreshes the stored timeout task. A touch more than 40000 ms after lastActionTime also
 * refreshes that task. onDestroy unregisters the receiver and stops the timer.
 */
package cn.quaravio.silk.frame;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.LockNetTask;
import cn.quaravio.silk.bean.TimeOutTask;
import cn.quaravio.silk.db.LockTaskStore;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.service.SilkPush;
import cn.quaravio.silk.utils.BluetoothStateUtil;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.StatusBarTinter;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.view.PopupDialog;

import java.util.Timer;
import java.util.TimerTask;

/**********************************************************
 * 蓝牙超管基类
 **********************************************************/
public abstract class BaseManageActivity extends FragmentActivity {
    private static final String logTag = BaseManageActivity.class.getSimpleName();

    /**
     * Bound to the main looper, so the broadcast messages are handled on the UI thread whichever
     * thread posts them.
     */
    protected MessageHandler messageHandler = new MessageHandler(Looper.getMainLooper());

    /* * * * * * * * * * * * * * * * * 广播接收器 * * * * * * * * * * * * * * */

    // 注册接收者
    private IntentFilter intentFilter = null;
    private StatusBarTinter statusBarTinter;
    /**
     * Starts empty, so messages 161 and 163 go to onManageMessage until refreshLockTimeout has
     * loaded the serial from preferences.
     */
    private String lockSn = "";
    /* 登录超时 */
    private long lastActionTime;
    private long currentTouchTime;
    /* 提醒对话框计时 */
    private PopupDialog dialog;
    private View dialogView;
    private CountdownTask timerTask;
    private Timer timer;
    private TextView timeText;
    /**
     * The local handler's codes: 0xfa for a countdown tick, and that plus 10 for continue.
     */
    private final int tickMessage = 0xfa;
    private final int timeoutMessage = tickMessage + 10;
    /**
     * Reset to 11 by startCountdown, then decremented on the timer thread before each tick is
     * posted.
     */
    private int countdown = 11;
    private Handler handler;

    /* 广播接收者 */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Message msg = new Message();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The integer state extra defaults to 0 when absent, and the parsed result
                    // travels as msg.obj under code 28688.
                    msg.obj = BluetoothStateUtil.parseState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0));
                    msg.what = 28688;
                    break;
                case "cn.quaravio.silk.SYSTEM_P_MANAGE_CMD_OPT":
                    msg.obj = intent.getByteArrayExtra("cn.quaravio.silk.P_MANAGE_DATA");
                    // The command code is taken from the intent and becomes msg.what, defaulting
                    // to 0; the raw bytes go in obj.
                    msg.what = intent.getIntExtra("cn.quaravio.silk.P_MANAGE_CMD", 0);
                    break;
            }
            if (TApplication.getInstance().debugMode) {
                Log.i(logTag, "基站接收到指令：0x" + Integer.toHexString(msg.what) + " --  数据开始分发");
            }
            messageHandler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TApplication.getInstance().debugMode) {
            ToastUtils.show("Class: " + this.getLocalClassName());
            LogUtils.log("当前页面activity-->" + this.getLocalClassName());
        }
        TApplication.getInstance().addActivity(this);
        initMessageHandler();
        // Created in onCreate on the main thread, so ticks posted from the Timer thread run on the
        // UI thread, where timeText may be changed.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case 24663:
                        //退出超管
                        TApplication.getInstance().exitLockManage();
                        break;
                    case tickMessage:
                        // Example: the count goes 10, 9 ... 0 across the shown ticks, and the tick
                        // after that sees -1. It stops the timer and closes the dialog without
                        // exiting the session.
                        if (countdown < 0) {
                            //倒计时结束，关闭对话框
                            stopCountdown();
                            dismissCountdownDialog();
                        } else {
                            //显示倒计时
                            String warningHtml = getResources().getString(R.string.p_manage_exist_warning) + " <font color='#F95757'>" + countdown
                                    + "</font>" + " s " + getResources().getString(R.string.p_manage_exist_warning_2);
                            // The number is wrapped in a red font tag, and Html.fromHtml renders
                            // it inside the two warning strings.
                            timeText.setText(Html.fromHtml(warningHtml));
                        }
                        break;
                    //继续管理，刷新超时
                    case timeoutMessage:
                        refreshLockTimeout();
                        break;
                }
            }
        };
    }

    /**
     * Neither super nor anything else is called, so the framework saves no view or fragment state
     * for this activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存实例状态
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStatusReceiver();
    }

    /**
     * 注册状态接收器
     */
    public void registerStatusReceiver() {
        // intentFilter also serves as the registered flag: it stays non-null until onDestroy, so
        // repeated onResume calls register the receiver only once.
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("cn.quaravio.silk.SYSTEM_P_MANAGE_CMD_OPT");
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Only the app itself and the system may send to it, as in MainActivity.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Below API 33, only senders holding the permission named after the package can
                // reach the receiver.
                registerReceiver(receiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
            if (TApplication.getInstance().debugMode) {
                Log.i(logTag, getLocalClassName() + "  onResume 广播器注册");
            }
        }
    }

    /**
     * 初始化消息处理器
     */
    private void initMessageHandler() {
        messageHandler.setCallback(new MessageHandler.MessageCallback() {
            @Override
            public void onMessage(Message msg) {
                // The countdown dialog opens on code 116 whether or not lockSn is set.
                if (msg.what == 116) {
                    showCountdownDialog();
                } else if (msg.what == 161 && !TextUtils.isEmpty(lockSn)) {
                    // Codes 161 and 163 take the same path. The raw bytes, the code and lockSn are
                    // built into a LockNetTask and passed to the SilkPush service, with the code
                    // also put under the upload extra.
                    byte[] data = (byte[]) msg.obj;
                    Intent intent = new Intent(BaseManageActivity.this, SilkPush.class);
                    LockNetTask lockNetTask = CommandBuilder.buildLockNetTask(data, 161, lockSn);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("cn.quaravio.silk.P_USER_AUTH_TAG", lockNetTask);
                    intent.putExtras(bundle);
                    intent.putExtra("cn.quaravio.silk.SYSTEM_P_UPLOAD_P_LOCK_AUTH_INFO", 161);
                    startService(intent);
                } else if (msg.what == 163 && !TextUtils.isEmpty(lockSn)) {
                    // Same as 161 except for the code passed to the builder and to the extra.
                    byte[] data = (byte[]) msg.obj;
                    Intent intent = new Intent(BaseManageActivity.this, SilkPush.class);
                    LockNetTask lockNetTask = CommandBuilder.buildLockNetTask(data, 163, lockSn);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("cn.quaravio.silk.P_USER_AUTH_TAG", lockNetTask);
                    intent.putExtras(bundle);
                    intent.putExtra("cn.quaravio.silk.SYSTEM_P_UPLOAD_P_LOCK_AUTH_INFO", 163);
                    startService(intent);
                } else {
                    /* 处理请求指令 */
                    onManageMessage(msg);
                }
            }
        });
    }

    /**
     * 获取应用上下文
     */
    public Context getAppContext() {
        return TApplication.getInstance().getApplicationContext();
    }

    /**
     * 设置状态栏颜色
     *
     * @param activity
     * @param color
     */
    protected void setStatusBarColor3(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.getDecorView().setSystemUiVisibility(0);
        // The content root's first child is the activity's own layout; it is told not to fit
        // system windows, so it draws under the colored status bar.
        View childView = ((ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT)).getChildAt(0);
        if (childView != null) {
            ViewCompat.setFitsSystemWindows(childView, false);
            ViewCompat.requestApplyInsets(childView);
        }
    }

    /**
     * 不同的屏幕风格，状态栏颜色不一样
     *
     * @param toolbar
     */
    protected void setFullScreen(View toolbar, boolean showToolbar) {
        if (showToolbar) {
            // When the server URL equals one fixed address, the status bar is painted yellow
            // directly. Otherwise a tinter is created once and reused with white.
            if (ApiUrls.SERVER_URL.equals("http://203.0.113.10:8080/cloud")) {
                setStatusBarColor3(this, ContextCompat.getColor(this, R.color.not_surance_yellow));
            } else {
                if (statusBarTinter == null) {
                    statusBarTinter = new StatusBarTinter(this);
                }
                statusBarTinter.setTintColor(ContextCompat.getColor(this, R.color.white), 50);
            }
        } else {
            applyDefaultStatusBar();
        }
    }

    /**
     * 设置状态栏为默认样式
     */
    protected void applyDefaultStatusBar() {
        Window window = getWindow();
        // Below API level 23 this changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentTouchTime = System.currentTimeMillis();
                // Example: after a refresh at 100000 ms, a touch at 130000 (gap 30000) does
                // nothing, and one at 145000 (gap 45000) refreshes.
                if (currentTouchTime - lastActionTime > 40000) {
                    refreshLockTimeout();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 刷新超时任务
     */
    private void refreshLockTimeout() {
        // The serial is reloaded on each refresh, which is also what enables the 161 and 163 paths
        // in the message callback.
        lockSn = PrefUtils.getString("manage_lock_sn");
        TimeOutTask task = LockTaskStore.getTimeOutTask(lockSn);
        if (task != null) {
            Log.i(logTag, "检测到触摸动作...");
            // Rewrites the stored task with the fixed tag 110000L, the serial and the current
            // time.
            task.setTime_out_tag(110000L);
            task.setLock_sn(lockSn);
            task.setLcd_utime(System.currentTimeMillis());
            LockTaskStore.saveTimeOutTask(task);
            // Moves only when a task is stored for this serial; without one, every touch past the
            // gap tries again. After the continue button, this is the time of that button's own
            // touch.
            lastActionTime = currentTouchTime;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered only while intentFilter is non-null, so this matches
        // registerStatusReceiver.
        if (intentFilter != null) {
            unregisterReceiver(receiver);
            intentFilter = null;
            if (TApplication.getInstance().debugMode) {
                Log.i(logTag, getLocalClassName() + "  onStop 广播器注销");
            }
        }
        // The timer is stopped before pending ticks are removed, so no new tick can be posted
        // after the queue is cleared.
        stopCountdown();
        handler.removeMessages(tickMessage);
        TApplication.getInstance().removeActivity(this);
    }

    /**
     * 接收到管理员指令
     *
     * @param msg
     */
    protected abstract void onManageMessage(Message msg);

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    *                               定时器
    * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * 关闭超时提示对话框
     */
    private void dismissCountdownDialog() {
        try {
            // The catch also covers a dismiss that the window no longer accepts; both fields are
            // cleared, so the next showCountdownDialog builds a fresh dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
                dialogView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示超时提示对话框
     */
    private void showCountdownDialog() {
        // While dialogView survives, the dialog is reused; dismissCountdownDialog nulls it, and
        // the next call builds a fresh one.
        if (dialogView == null) {
            dialogView = LayoutInflater.from(this).inflate(R.layout.base_p_manage_dialog, null);
            /* 获取屏幕尺寸 */
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            dialog = new PopupDialog(this, R.style.popup_dialog);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        timeText = (TextView) dialogView.findViewById(R.id.text_time);
        TextView btnExit = (TextView) dialogView.findViewById(R.id.btn_exit);
        TextView btnContinue = (TextView) dialogView.findViewById(R.id.btn_continue);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCountdown();
                // Sends command 31 right away; exitLockManage runs 500 ms later through the local
                // handler, after the dialog has closed.
                BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                handler.sendEmptyMessageDelayed(24663, 500);
                dismissCountdownDialog();
            }
        });
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCountdown();
                handler.sendEmptyMessage(timeoutMessage);
                dismissCountdownDialog();
            }
        });
        // startCountdown stops any running timer first, so a second 116 while counting restarts
        // the count at 11 instead of running two timers.
        dialog.show();
        startCountdown();
    }

    private void startCountdown() {
        stopCountdown();
        countdown = 11;
        timer = new Timer();
        timerTask = new CountdownTask();
        // The first tick comes after 1 ms, so 10 shows almost at once, and each later tick follows
        // after 1000 ms.
        timer.schedule(timerTask, 1, 1000);
    }

    private void stopCountdown() {
        if (timer == null) {
            return;
        }
        timerTask.cancel();
        timer.cancel();
        timer = null;
        timerTask = null;
    }

    /**
     * 定时TimerTask任务
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread; only the message is handed to the main-thread
            // handler, which reads the count there.
            countdown--;
            handler.sendEmptyMessage(tickMessage);
        }
    }
}
