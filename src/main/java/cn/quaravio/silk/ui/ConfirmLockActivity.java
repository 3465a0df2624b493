/*
 * Runs a timed unlock check: pressing start asks the server for its current time, then a
 * 120-second countdown ticks once per second on a Timer thread. Every 5 seconds, once that time is
 * known, it asks the server whether an unlock has been recorded since. HTTP callbacks and timer
 * ticks become Message codes posted to uiHandler, whose dispatchMessage updates views and state on
 * the main thread. timer, countdownTask, remainingSeconds and lockTime are shared by onClick,
 * CountdownTask and the handler, and are reset together on timeout or when the time lookup fails.
 * A broadcast receiver registered in bindView is unregistered in onDestroy.
 */
package cn.quaravio.silk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码时通过开锁进行身份验证
 */
public class ConfirmLockActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Label showing the remaining seconds, e.g. "119s" after the first tick.
     */
    private TextView timeText;
    /**
     * 倒计时
     */
    private int remainingSeconds = 120;

    /**
     * 剩余进度
     */
    private ProgressBar progressBar;
    /**
     * 开始验证按钮
     */
    private Button startButton;
    /**
     * Shared by every request in sendRequest; it is created at the end of bindView, so sendRequest
     * must not run before bindView.
     */
    private AsyncHttpClient verifyHttpClient;
    /**
     * Set from the parsed key-list response just before message 4118 is posted; the 4118 branch
     * reads it.
     */
    private ArrayList<KeyInfo> keyList;
    private final int pendingCount = 0;
    private String mobile;
    private RemoteMessage remoteMessage;
    private VerifyLockReceiver verifyReceiver;
    private String sessionId;
    /**
     * Receives each key whose status is 0 when message 4118 is handled; it is not cleared between
     * messages.
     */
    private ArrayList<KeyInfo> availableKeys = new ArrayList<>();
    /**
     * Server time from a successful 4161 response; 0 means no time is known, which stops the
     * 5-second unlock checks in the tick branch.
     */
    private long lockTime = 0;
    //控制器
    private Timer timer;
    /**
     * A TimerTask can be scheduled only once, so after it is cancelled a fresh one must be made;
     * onClick creates a new pair only when both timer and task are null.
     */
    private CountdownTask countdownTask;
    /**
     * Created on the main thread in bindView, so messages posted from the Timer thread or HTTP
     * callbacks are handled on the main thread, where views can be touched.
     */
    private Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Session id and mobile are read before bindView; mobile is sent with every unlock
        // request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_lock);
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        setTitleText(R.string.forget_pwd_vertify_unlock_action_title);
        sessionId = PrefUtils.getString("user_session_id");
        mobile = PrefUtils.getString("user_current_mobile");
        bindView();
    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        checkMobileNetworkStatus();
    }

    private void bindView() {
        progressBar = (ProgressBar) findViewById(R.id.progress_time);
        // Starts full at 120 to match remainingSeconds, so the bar loses one step per tick.
        progressBar.setProgress(120);
        timeText = (TextView) findViewById(R.id.time);
        timeText.setText(remainingSeconds + "s");
        timeText.setVisibility(View.VISIBLE);
        startButton = (Button) findViewById(R.id.verify_start);
        startButton.setOnClickListener(this);
        uiHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    // Key-list result. An empty list shows result 24609; otherwise keys with
                    // status 0 are counted. For three keys with statuses 0, 1, 1 the count is 1
                    // and start stays enabled; with none at 0 start is disabled.
                    case 4118:
                        if (keyList.size() == 0) {
                            ToastUtils.showResult(ConfirmLockActivity.this, 24609, lockTime);

                        } else {
                            int enable = 0;
                            for (KeyInfo keyInfo : keyList) {
                                if (keyInfo.getStatus() == 0) {
                                    enable++;
                                    availableKeys.add(keyInfo);
                                }
                            }
                            if (enable == 0) {
                                ToastUtils.showToast("您账户下的钥匙已被管理员禁用");
                                startButton.setEnabled(false);
                            }

                        }
                        break;
                    // Key-list request failed, so verification cannot begin.
                    case 4119:
                        ToastUtils.showToast("未获取钥匙信息");
                        startButton.setEnabled(false);
                        break;
                    // Code "0" means an unlock was confirmed. The countdown is stopped before
                    // finishing so no further ticks post to a finished activity. Any other code
                    // lets the countdown continue and enables start only when none is scheduled.
                    case 24610:
                        HashMap<String, String> result = (HashMap<String, String>) msg.obj;
                        String code = result.get("code");
                        if ("0".equals(code)) {
                            if (timer != null) {
                                timer.cancel();
                                countdownTask.cancel();
                            }
                            timer = null;
                            countdownTask = null;

                            ToastUtils.showResult(ConfirmLockActivity.this, 24609, lockTime);
                            ConfirmLockActivity.this.finish();
                        } else {
                            if ("4109".equals(code)) {

                            }
                            startButton.setEnabled(timer == null);
                        }
                        break;
                    // Transport failure of an unlock request; the countdown keeps running and the
                    // next 5-second check retries.
                    case 24611:
                        ToastUtils.showToast("最近开锁失败，请重试。");
                        break;
                    // Server-time result: on code "0" the "time" string becomes lockTime, which
                    // turns on the periodic checks; otherwise the countdown is reset to idle.
                    case 4161:
                        HashMap<String, String> lockInfo = (HashMap<String, String>) msg.obj;
                        String codeNm = lockInfo.get("code");
                        if ("0".equals(codeNm)) {
                            lockTime = Long.parseLong(lockInfo.get("time"));

                        } else {
                            lockTime = 0;
                            ToastUtils.showToast("验证失败，请重新验证");
                            bindMessageHandler();

                        }

                        break;
                    // Time request failed; the countdown is reset and lockTime zeroed so no checks
                    // are sent.
                    case 4162:
                        ToastUtils.showToast("验证失败，请重新验证");
                        bindMessageHandler();
                        lockTime = 0;
                        break;
                    // One countdown tick. Starting at 120, tick 120 shows "0s" and tick 121 brings
                    // the count to -1, which cancels the timer and restores the idle 120s state
                    // with a restart button.
                    case 0:
                        if (remainingSeconds < 0) {
                            //超时后
                            timer.cancel();
                            countdownTask.cancel();
                            timer = null;
                            countdownTask = null;
                            remainingSeconds = 120;
                            //显示剩余时间
                            timeText.setVisibility(View.VISIBLE);
                            timeText.setText("120s");
                            //开始按钮回复正确状态
                            startButton.setEnabled(true);
                            startButton.setText(R.string.forget_pwd_confirm_restart);
                            startButton.setBackground(getResources()
                                    .getDrawable(R.drawable.btn_round_red_confirm));
                        } else {
                            // 显示剩余时间
                            timeText.setVisibility(View.VISIBLE);
                            timeText.setText(remainingSeconds + "s");
                            //进度条变化
                            progressBar.setProgress(remainingSeconds);
                            //每5s去后台验证一次
                            if (remainingSeconds % 5 == 0 && lockTime != 0) {
                                // Checks go out at 115, 110, … 5 and 0, which is 24 requests in a
                                // full run when lockTime is known from the start; their replies
                                // arrive as 24610.
                                RequestParams params = new RequestParams();
                                params.put("mobile", mobile);
                                params.put("time", lockTime);
                                sendRequest(ApiUrls.UNLOCK_CHECK_URL, params, "cn.quaravio.silk.UNLOCK_ACTION");

                            }

                        }
                        break;
                    // Sends an unlock request carrying only the mobile; it uses the same action,
                    // so its reply is also handled as 24610.
                    case 24616:
                        RequestParams unlockRequestParams = new RequestParams();
                        unlockRequestParams.put("mobile", mobile);
                        sendRequest(ApiUrls.UNLOCK_REQUEST_URL, unlockRequestParams, "cn.quaravio.silk.UNLOCK_ACTION");
                        break;

                }
            }

        };
        // This first pair is created but not scheduled; the first press of start schedules it.
        timer = new Timer();
        countdownTask = new CountdownTask();
        // The null guard keeps the receiver from being registered twice; onDestroy unregisters it.
        if (verifyReceiver == null) {
            verifyReceiver = new VerifyLockReceiver();
            IntentFilter verifyLockFilter = new IntentFilter();
            verifyLockFilter.addAction("cn.quaravio.silk.VERIFY_LOCK_ACTION");
            registerReceiver(verifyReceiver, verifyLockFilter);
        }
        verifyHttpClient = new AsyncHttpClient();
    }

    /**
     * Returns the countdown to its idle 120s state and shows the restart button. It calls cancel
     * on timer and countdownTask directly, so both must be non-null. The progress bar is not
     * refilled here; the next press of start refills it.
     */
    private void bindMessageHandler() {

        //重置倒计时控制器
        timer.cancel();
        countdownTask.cancel();
        timer = null;
        countdownTask = null;
        remainingSeconds = 120;
        //显示剩余时间
        timeText.setVisibility(View.VISIBLE);
        timeText.setText("120s");
        //开始按钮回复正确状态
        startButton.setEnabled(true);
        startButton.setText(R.string.forget_pwd_confirm_restart);
        startButton.setBackground(getResources()
                .getDrawable(R.drawable.btn_round_red_confirm));
    }

    /**
     * Issues a GET, and the action string picks both the response parser and the Message code:
     * MY_KEY gives 4118/4119, UNLOCK_ACTION gives 24610/24611, RESET_PWD_CURRENT_TIME gives
     * 4161/4162. Any other action posts nothing. The body is decoded with the platform default
     * charset.
     */
    private void sendRequest(String url, RequestParams params, final String action) {
        verifyHttpClient.get(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String resp = new String(bytes);
                if ("cn.quaravio.silk.MY_KEY".equals(action)) {

                    keyList = ResponseParser.parseKeyList(resp);
                    uiHandler.sendEmptyMessage(4118);
                } else if ("cn.quaravio.silk.UNLOCK_ACTION".equals(action)) {
                    HashMap<String, String> data = ResponseParser.parseMap(resp);
                    Message msgData = new Message();
                    msgData.obj = data;
                    msgData.what = 24610;
                    uiHandler.sendMessage(msgData);
                } else if ("cn.quaravio.silk.RESET_PWD_CURRENT_TIME".equals(action)) {
                    HashMap<String, String> data = ResponseParser.parseTimeMap(resp);
                    Message msgData = new Message();
                    msgData.obj = data;
                    msgData.what = 4161;
                    uiHandler.sendMessage(msgData);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if ("cn.quaravio.silk.MY_KEY".equals(action)) {
                    uiHandler.sendEmptyMessage(4119);
                } else if ("cn.quaravio.silk.UNLOCK_ACTION".equals(action)) {
                    uiHandler.sendEmptyMessage(24611);

                } else if ("cn.quaravio.silk.RESET_PWD_CURRENT_TIME".equals(action)) {
                    uiHandler.sendEmptyMessage(4162);
                }
            }

        });
    }

    /**
     * The network check comes first, so nothing is changed or scheduled while offline.
     */
    @Override
    public void onClick(View v) {
        // 检查网络
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast("请检查网络");
            return;
        }
        switch (v.getId()) {
            case R.id.verify_start:
                //重新开始
                startButton.setBackground(getResources()
                        .getDrawable(R.drawable.btn_round_faded_red_confirm));
                //更改开始按钮
                progressBar.setProgress(120);
                startButton.setText(R.string.forget_pwd_confirm_wait);
                startButton.setEnabled(false);

                //创建新的控制器
                if (timer == null && countdownTask == null) {
                    timer = new Timer();
                    countdownTask = new CountdownTask();

                }
                //从新开启计时器
                timer.scheduleAtFixedRate(countdownTask, 1000, 1000);

                // The countdown starts before the server time arrives; until 4161 sets lockTime,
                // ticks send no checks.
                sendRequest(ApiUrls.RESET_PWD_CURRENT_TIME_URL, null, "cn.quaravio.silk.RESET_PWD_CURRENT_TIME");
                break;

            default:
                break;
        }

    }

    /**
     * Runs on the Timer's background thread and only decrements the counter and posts message 0;
     * all view changes happen in uiHandler.
     */
    private class CountdownTask extends TimerTask {


        @Override
        public void run() {
            remainingSeconds--;
            uiHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Cancelling the timer stops ticks from posting to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (verifyReceiver != null) {
            unregisterReceiver(verifyReceiver);
        }
    }

    /**
     * Keeps the most recent RemoteMessage carried in the "remote" extra of a verify-lock
     * broadcast.
     */
    class VerifyLockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "cn.quaravio.silk.VERIFY_LOCK_ACTION":
                    remoteMessage = (RemoteMessage) intent.getSerializableExtra("remote");
                    break;
            }
        }
    }
}
