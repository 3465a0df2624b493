/*
 * Runs one remote-unlock request for a single lock, driven by a one-second poll timer whose ticks
 * all land in one main-thread Handler. Each tick does one of several things. While no cloud task
 * matches the lock, it fetches the task list and counts down the wait display. When a matching
 * task arrives, it plays a sound and opens a full-screen six-digit password dialog. Once six
 * digits are typed, it submits a signed result. After the dialog has opened, it queries the task
 * state until a close reason comes back. HTTP callbacks and timer tasks only post message codes,
 * and updateView applies all on-screen state changes. currentState decides whether back or cancel
 * shows a warning or closes the screen. A final outcome is either shown here, followed by a
 * countdown that closes the screen, or sent as a broadcast before closing.
 */
package cn.quaravio.silk.ui;

import android.animation.Animator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.db.RemoteMessageStore;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.view.NumberKeyboardView;
import cn.quaravio.silk.view.PasswordInputView;

import com.airbnb.lottie.LottieAnimationView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Listens to its own buttons and the warning dialog through onClick, and to the custom number
 * keyboard through onNumberClick and onDeleteClick, which both feed editInput.
 */
public class RemoteOptActivity extends BaseActivity implements View.OnClickListener,NumberKeyboardView.OnNumberClickListener {
    private final String tag = RemoteOptActivity.class.getSimpleName();
    private TextView statusText,hintText,lockNameText,waitText,optButton,restartButton,cancelExitText,confirmExitText,tipText;
    private TextView  dialogLockName,inputRemark,waitResultText;
    private ImageView backImage;
    private LottieAnimationView resultAnimation,dialogAnimation;

    private RemoteDealReceiver dealReceiver;
    private Handler handler;

    /**
     * Of these strings only inputPassword starts as "" and the rest start null. inputPassword
     * mirrors the dialog's text and is read by every poll tick. signData and encryptedData keep
     * the last Base64 values built in submitRemoteOpt.
     */
    private String deviceId,sessionId,uniqueId,lockSn,localUniqueId,dealerId,signData,encryptedData,inputPassword = "";
    /**
     * pollMsg and countdownMsg are the codes posted by the two TimerTasks. The HTTP callbacks post
     * literal codes instead: 4172 and 4173 for the task list, 4165 for task state and 4134 for the
     * submit reply, plus 8 for the delayed close.
     */
    private final int pollMsg = 100;
    private final int countdownMsg = 150;
    private byte[] signBytes;

    /**
     * Read once when the activity is constructed and compared with handlerMobile to decide whether
     * the person who handled the request is the current user.
     */
    private String currentMobile = PrefUtils.getString("user_current_mobile");
    private String handlerMobile = "",handlerName = "";
    /**
     * Set true when a state reply carries code 4111. For closeReason 0, 106 and 3 it then decides
     * whether the result is shown here or broadcast.
     */
    private boolean ownerNotified;
    private LockInfo lockInfo;
    private KeyInfo keyInfo;
    private RemoteMessage remoteMessage;
    private Timer pollTimer,countdownTimer;
    private PollTask pollTask;
    private CountdownTask countdownTask;
    private CryptoHelper signer;
    /**
     * Ticks left before the success screen closes itself. resetState puts it back to 10.
     */
    private int countdownSeconds = 10;
    /**
     * Set one above the 90-second display so the first unresponsive tick shows 90. For example, 91
     * is decremented to 90 and shown as "01:30".
     */
    private int waitSeconds = 91;
    /**
     * requesting stops a second submission while one is pending and stays true until resetState.
     * timedOut is set when the submit reply arrives and blocks further task-list fetches.
     * needPassword makes the password dialog open only once per polling run.
     */
    private boolean requesting = false,finished = false,timedOut = false,needPassword = true;
    private AsyncHttpClient httpClient;
    private Dialog warnDialog,inputDialog;
    private View warnView;
    private LinearLayout exitLayout;
    private PasswordInputView passwordInput;
    private NumberKeyboardView keyboard;
    private RelativeLayout cancelLayout;
    private TextView finishButton;

    /**
     * Screen states passed to updateView. currentState itself is only ever assigned stateIdle,
     * stateConfirmExit or stateOwnerDealing, and those three values are what showWarnDialog
     * branches on.
     */
    private final int stateIdle = 0;
    private final int stateInputDone = 5;
    private final int stateDealing = 1;
    private final int stateSuccess = 2;
    private final int stateTimeout = 3;
    private final int stateFailed = 4;
    private final int stateWrongPwd = 6;
    private final int stateUnresponsive = 7;
    private final int stateConfirmExit = 8;
    private final int stateOwnerDealing = 9;

    private int currentState = stateIdle;

    /**
     * soundId stays 0 when loading the asset fails, and playSound checks for that.
     */
    private volatile SoundPool soundPool;
    private volatile int soundId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_opt);
        setLoadingState(findViewById(R.id.common_back), true);
        setTitleText(R.string.remote_task_title);

        resultAnimation = (LottieAnimationView) findViewById(R.id.animation_view_2);
        statusText = (TextView) findViewById(R.id.remote_task_deal_tx);
        hintText = (TextView)findViewById(R.id.remote_task_tx);
        restartButton = (TextView)findViewById(R.id.remote_task_restart);

        backImage = (ImageView) findViewById(R.id.durian_back_image);
        backImage.setVisibility(View.GONE);

        restartButton.setOnClickListener(this);

        optButton = (TextView)findViewById(R.id.remote_opt_btn);
        optButton.setOnClickListener(this);

        lockNameText = (TextView)findViewById(R.id.remote_lock_name);
        waitText = (TextView)findViewById(R.id.waite_cloud_response_tx);

        Intent intent = getIntent();
        // The screen requires a LockInfo extra under the key "LockInfo". lockSn is taken from it
        // at once and later matched against each task's caller.
        lockInfo = (LockInfo)intent.getSerializableExtra("LockInfo");
        uniqueId = PrefUtils.getString("user_unique_id");
        lockSn = lockInfo.getLockSn();

        sessionId = PrefUtils.getString("user_session_id");
        deviceId = PrefUtils.getString("phone_device_id");

        // The stored key is looked up by the user's unique id. When none is found, dealerId stays
        // null and is still sent as keyId and dealer.
        keyInfo = KeyInfoStore.findByUserId(uniqueId);
        if(keyInfo != null){
            dealerId = FileUtils.formatKeyId(keyInfo.getSn());
        }
        lockNameText.setText(lockInfo.getName());

        signer = new CryptoHelper();
        initSound();

        httpClient = new AsyncHttpClient();
        // Created in onCreate on the main thread, so every case below runs on the UI thread. The
        // Timer threads and HTTP callbacks only post messages here, and super.dispatchMessage is
        // called before the switch.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch(msg.what){
                    // Keeps the first task whose caller equals lockSn, ignoring case. A mismatch
                    // clears remoteMessage, so if nothing matches it ends null. For example, with
                    // tasks [caller X, caller lockSn], index 0 clears it and index 1 sets it and
                    // breaks.
                    case 4172:
                        ArrayList<RemoteMessage> remoteMsgs = (ArrayList<RemoteMessage>) msg.obj;
                        if(remoteMsgs == null || remoteMsgs.size() == 0){
                            Log.i(tag,"未获取到有效门锁");
                        }else{
                            for (int i= 0;i < remoteMsgs.size();i++){
                                remoteMessage = remoteMsgs.get(i);
                                if(remoteMessage.getCaller().equalsIgnoreCase(lockSn)){
                                    Log.i(tag,getResources().getString(R.string.log_remote_opt_lock_sn) + remoteMessage.getLockSn() + getResources().getString(R.string.log_remote_opt_task_id) + remoteMessage.getTid());
                                    break;
                                }else{
                                    remoteMessage = null;
                                }
                            }
                        }
                        break;
                    // The task list fetch failed or could not be parsed. Clearing requesting
                    // leaves the next tick free to try again.
                    case 4173:
                        ToastUtils.show(getResources().getString(R.string.log_remote_opt_get_remote_task_fail));
                        requesting = false;
                        break;
                    // Starting from 10, ticks at 1 s through 9 s show 9 down to 1 seconds, and the
                    // tick at 10 s finds 1 and closes the screen.
                    case countdownMsg:
                        if(countdownSeconds <= 1){
                            unregisterAndFinish();
                        }else{
                            countdownSeconds --;
                            hintText.setText(countdownSeconds + " 秒后返回主页");
                        }
                        break;
                    // Three branches. With six digits typed, a task held and nothing pending, it
                    // submits result 0. With nothing pending, no submit reply yet and no task, it
                    // fetches the task list and advances the wait countdown. Otherwise it opens
                    // the password dialog the first time a task is held with nothing typed, and on
                    // later ticks queries the task state.
                    case pollMsg:
                        if(!"".equals(inputPassword) && inputPassword.length() == 6 && remoteMessage != null && !requesting){
                            updateView(stateDealing);
                            localUniqueId = uniqueId;
                            requesting = true;
                            Log.i(tag,getResources().getString(R.string.log_remote_opt_request_local_sign));
                            // The typed digits go through FileUtils.encodePassword before they are
                            // placed in the JSON as "pwd".
                            submitRemoteOpt(0,FileUtils.encodePassword(inputPassword),remoteMessage);
                        }else if(!requesting && !timedOut && remoteMessage == null){
                            Log.i(tag,getResources().getString(R.string.log_remote_opt_get_cloud_task));
                            onBluetoothPermissionGranted();
                            updateView(stateUnresponsive);
                        }else{
                            if(needPassword && "".equals(inputPassword) && remoteMessage != null){
                                playSound();
                                Log.i(tag,getResources().getString(R.string.log_remote_opt_request_input_pwd));
                                needPassword = false;
                                // While the prompt is open, back or cancel shows the "waiting for
                                // password" warning, and confirming exit there submits result 1.
                                currentState = stateConfirmExit;
                                showInputDialog(lockInfo);
                            }else{
                                Log.i(tag,getResources().getString(R.string.log_remote_opt_check_remote_task_state));
                                // 查询远程开锁任务状态
                                if(remoteMessage != null){
                                    // Once the dialog has been shown, every tick that does not
                                    // submit lands here, so the state is also queried while digits
                                    // are still being typed and after submission. Replies return
                                    // as message 4165.
                                    updateLockStatus(sessionId,remoteMessage.getTid());
                                }
                            }
                        }
                        break;
                    // The submit reply's map is not read. Setting timedOut stops the list-fetch
                    // branch, and stateOwnerDealing makes exit show the "cloud is processing"
                    // warning.
                    case 4134:
                        timedOut = true;
                        currentState = stateOwnerDealing;
                        break;
                    // Only replies whose code is not "0" are acted on. The closeReason block and
                    // the later 4107 and 4111 checks are independent, so one reply can trigger
                    // more than one of them.
                    case 4165:
                        HashMap<String,String> dataMap = (HashMap<String, String>) msg.obj;
                        String code = dataMap.get("code");
                        Log.i(tag,"code :" + code);
                        if(!"0".equals(code)){
                            if(dataMap.containsKey("closeReason")){
                                String closeRes = dataMap.get("closeReason");
                                // Stops both timers and clears the task before any result is
                                // shown, so no later tick can act on the finished task and the
                                // restart button starts from a clean state.
                                resetState();
                                Log.i(tag,"远程开锁处理值：" + closeRes);
                                // For closeReason 0, 106 and 3 the result is shown here unless an
                                // owner handled the request from a different mobile. Example:
                                // "106" with ownerNotified true and handlerMobile not equal to
                                // currentMobile calls sendResultBroadcast(106) and closes the
                                // screen.
                                if("0".equals(closeRes)){
                                    // 是否有主人处理
                                    if(ownerNotified){
                                        // 并且主人是自己
                                        if(currentMobile.equals(handlerMobile)){
                                            updateView(stateSuccess);
                                        }else{
                                            // 发送广播，通知消息中心处理结果
                                            sendResultBroadcast(0);
                                        }
                                    }else{
                                        updateView(stateSuccess);
                                    }
                                }else if("1".equals(closeRes)){
                                    // "1" is always broadcast as a refusal, whether or not an
                                    // owner was recorded.
                                    sendResultBroadcast(1);
                                }else if("106".equals(closeRes)){
                                    if(ownerNotified){
                                        // 并且主人是自己
                                        if(currentMobile.equals(handlerMobile)){
                                            updateView(stateFailed);
                                        }else{
                                            // 发送广播，通知消息中心处理结果
                                            sendResultBroadcast(106);
                                        }
                                    }else{
                                        updateView(stateFailed);
                                    }
                                }else if("2".equals(closeRes)){
                                    // "2" always shows the timeout screen on this device.
                                    updateView(stateTimeout);
                                }else if("3".equals(closeRes)){
                                    // 主人不同意
                                    if(ownerNotified){
                                        // 并且主人是自己
                                        if(currentMobile.equals(handlerMobile)){
                                            updateView(stateTimeout);
                                        }else{
                                            // 发送广播，通知消息中心处理结果
                                            sendResultBroadcast(3);
                                        }
                                    }else{
                                        updateView(stateTimeout);
                                    }
                                }else{
                                    // Any other closeReason, including a missing or non-numeric
                                    // one, shows stateWrongPwd.
                                    updateView(stateWrongPwd);
                                }
                            }
                            // 4107 closes the password dialog and switches the exit warning to the
                            // cloud-processing text.
                            if("4107".equals(code)){
                                buildVersionInfo();
                                currentState = stateOwnerDealing;
                            }
                            // 4111 records who handled the request. If "mobile" is absent,
                            // handlerMobile becomes null, and the later equals checks then take
                            // the broadcast path. A "result" of "1" broadcasts the refusal at once
                            // and closes the screen.
                            if("4111".equals(code)){
                                // 记录处理者信息
                                ownerNotified = true;
                                handlerMobile = dataMap.get("mobile");
                                handlerName = dataMap.get("userName");
                                Log.i(tag,"mobile :" + handlerMobile);
                                Log.i(tag,"处理者：" + handlerName);
                                if(dataMap.containsKey("result")){
                                    String closeRes = dataMap.get("result");
                                    Log.i(tag,"返处理者 处理code:" + closeRes);
                                    if("1".equals(closeRes)){
                                        sendResultBroadcast(1);
                                    }
                                }
                            }
                        }
                        break;
                    // Posted with a 1500 ms delay by the confirm-exit branch of onClick.
                    case 8:
                        unregisterAndFinish();
                        break;
                }

            }
        };
        // Registered once per activity instance and unregistered in onDestroy.
        if(dealReceiver == null){
            dealReceiver = new RemoteDealReceiver();
            IntentFilter dealFilter = new IntentFilter();
            dealFilter.addAction("cn.quaravio.silk.SYSTEM_REMOTE_GET_USER_OPT_RESULT");
            dealFilter.addAction("cn.quaravio.silk.SYSTEM_REMOTE_USER_DEAL");
            registerReceiver(dealReceiver,dealFilter);
        }
        // Both poll fields are still null here, so this call starts the poll timer rather than
        // stopping it.
        onStoragePermissionGranted();
    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    class RemoteDealReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "cn.quaravio.silk.SYSTEM_REMOTE_GET_USER_OPT_RESULT":
                    break;
                case "cn.quaravio.silk.SYSTEM_REMOTE_USER_DEAL":
                    // 用户处理
                    RemoteMessage message = (RemoteMessage) intent.getSerializableExtra("remote");
                    break;
            }

        }
    }

    /**
     * Cancels and nulls both tasks and timers, so onStoragePermissionGranted sees nulls and can
     * start a fresh poll. It also resets both countdowns and clears the task, password, signature
     * and request flags. It runs on every final result, when the wait expires, on confirm-exit and
     * in onDestroy.
     */
    private void resetState(){
        if(pollTask != null){
            pollTask.cancel();
            pollTask = null;
        }
        if(countdownTask != null){
            countdownTask.cancel();
            countdownTask = null;
        }
        if(pollTimer != null){
            pollTimer.cancel();
            pollTimer = null;
        }
        if(countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownSeconds = 10;
        waitSeconds = 91;
        hintText.setVisibility(View.GONE);

        remoteMessage = null;
        requesting = false;
        inputPassword = "";
        finished = timedOut = false;
        signBytes = null;
        signData = "";
    }

    /**
     * Runs on the Timer's background thread and only posts to the main-thread handler, so no view
     * is touched off the UI thread.
     */
    class PollTask extends TimerTask {

        @Override
        public void run() {
            handler.sendEmptyMessage(pollMsg);
        }
    }

    /**
     * Posted once per second by showNextDialogTask after a success, driving the countdownMsg case.
     */
    class CountdownTask extends TimerTask{

        @Override
        public void run() {
            handler.sendEmptyMessage(countdownMsg);
        }
    }

    /**
     * Acts as a toggle. When neither poll field exists, it starts ticking at once and then every
     * 1000 ms and resets the waiting screen and the per-run flags. Otherwise it cancels and nulls
     * the running task and timer.
     */
    private void onStoragePermissionGranted(){
        if(pollTimer == null && pollTask==null){
            pollTimer = new Timer();
            pollTask = new PollTask();
            pollTimer.schedule(pollTask, 0, 1000);
            restartButton.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.remote_task_dealing);
            statusText.setTextColor(getResources().getColor(R.color.color_333333));
            lockNameText.setTextColor(getResources().getColor(R.color.color_157EFB));
            waitText.setTextColor(getResources().getColor(R.color.color_333333));
            waitText.setVisibility(View.VISIBLE);
            resultAnimation.setVisibility(View.GONE);
            ownerNotified = false;
            needPassword = true;
            hintText.setVisibility(View.GONE);
        }else{
            pollTask.cancel();
            pollTask = null;
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Builds a RemoteMessage titled with the lock name whose content is handlerName plus a result
     * phrase. Codes 1 and 3 share the refusal phrase, and codes not listed leave the content
     * empty. The message is broadcast under the action ending in _RESULT_2 before the screen
     * closes.
     */
    private void sendResultBroadcast(int resCode){
        String hint = "";
        switch (resCode){
            case 0:
                hint = handlerName + "远程开锁成功";
                break;
            case 1:
            case 3:
                hint = handlerName + "已拒绝远程开锁请求";
                break;
            case 106:
                hint = handlerName + "远程开锁失败";
                break;
        }
        RemoteMessage remoteMessage = new RemoteMessage();
        remoteMessage.setTitle(lockInfo.getName());
        remoteMessage.setContent(hint);

        Intent intent = new Intent("cn.quaravio.silk.SYSTEM_REMOTE_GET_USER_OPT_RESULT_2");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putSerializable("remote",remoteMessage);
        intent.putExtras(bundle);
        sendBroadcast(intent);
        unregisterAndFinish();
    }

    @Override
    protected void onDestroy() {
        // Stopping both timers first means no new ticks are posted to the handler during teardown.
        resetState();
        if(soundPool != null){
            soundPool.release();
        }

        if(dealReceiver != null){
            unregisterReceiver(dealReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In the idle state, and in any state other than the two warning ones, showWarnDialog
        // closes the screen directly.
        showWarnDialog(currentState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // After a result, resetState has already nulled the poll fields, so this starts a new
            // polling run.
            case R.id.remote_task_restart:
                onStoragePermissionGranted();
                break;
            // In stateConfirmExit the password prompt was open. Leaving then sends result 1 with
            // whatever has been typed and closes after 1500 ms. resetState must follow
            // submitRemoteOpt, since it clears inputPassword and remoteMessage. In any other state,
            // or with no task held, the screen just closes.
            case R.id.confirm_exit:
                // Closing the password dialog before either branch keeps it from staying over the
                // warning's result.
                buildVersionInfo();
                dismissWarnDialog();
                if(currentState == stateConfirmExit && remoteMessage != null){
                    submitRemoteOpt(1,inputPassword,remoteMessage);
                    handler.sendEmptyMessageDelayed(8,1500);
                    ToastUtils.show(getResources().getString(R.string.remote_task_toast));
                    resetState();
                }else{
                    ToastUtils.show(getResources().getString(R.string.remote_task_toast_2));
                    finish();
                }
                break;
            case R.id.cancel_exit:
                dismissWarnDialog();
                break;
            case R.id.cancel_remote_opt:
                showWarnDialog(currentState);
                break;
            // Closes the password dialog and calls the poll toggle only when no poll is running,
            // so a running poll goes on.
            case R.id.remote_opt_finish_btn:
                buildVersionInfo();
                if(pollTimer == null){
                    onStoragePermissionGranted();
                }
                break;
            // In every state this button leaves the screen without submitting anything.
            case R.id.remote_opt_btn:
                unregisterAndFinish();
                break;
        }
    }

    @Override
    public void onNumberClick(String num) {
        editInput(0,num);
    }

    @Override
    public void onDeleteClick() {
        editInput(1,null);
    }

    // 对输入框处理
    private void editInput(int type,String num) {
        Editable editable = passwordInput.getText();
        int start = passwordInput.getSelectionStart();
        if (type == 1) {//删除
            if (!TextUtils.isEmpty(editable)) {
                if (start > 0) {
                    editable.delete(start - 1, start);
                }
            }
        } else {//添加
            editable.insert(start, num);
        }
        inputPassword = editable.toString();
    }

    /**
     * GET with sid and tid. A reply with a non-empty body is parsed into a string map and posted
     * as 4165, so an empty body posts nothing.
     */
    private void updateLockStatus(String sessionId,String taskId){
        RequestParams params = new RequestParams();
        params.put("sid",sessionId);
        params.put("tid",taskId);
        httpClient.get(this, ApiUrls.REMOTE_TASK_STATE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String responseStr = new String(bytes);
                if(responseStr != null && !"".equals(responseStr)){
                    HashMap<String,String> param = ResponseParser.parseResultMap(responseStr);
                    Message pollMsg = new Message();
                    pollMsg.obj = param;
                    pollMsg.what = 4165;
                    handler.sendMessage(pollMsg);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                handler.sendEmptyMessage(4166);
            }
        });
    }

    /**
     * Builds the JSON first, so its "caller" is the task's own caller, and only afterwards
     * overwrites the caller with dealerId in the saved record. Only result 0 is signed:
     * signer.sign receives deviceId+uniqueId and the JSON bytes. Signature and data are sent as
     * single-line URL-safe Base64. The record is saved to RemoteMessageStore before the request is
     * sent.
     */
    private void submitRemoteOpt(final int remoteRes,final String inputPwd,final RemoteMessage remoteMessage){
        RequestParams params = new RequestParams();
        params.put("sid",sessionId);
        params.put("taskId",remoteMessage.getTid());
        params.put("keyId",dealerId);
        String jsonStr = buildOptJson(remoteRes,inputPwd,remoteMessage);

        // 结果为0时附加签名
        if(remoteRes == 0){
            signBytes = signer.sign(deviceId+uniqueId,jsonStr.getBytes());
            params.put("sign",Base64.encodeToString(signBytes,Base64.NO_WRAP | Base64.URL_SAFE));
            signData = Base64.encodeToString(signBytes,Base64.NO_WRAP | Base64.URL_SAFE);
            remoteMessage.setSignData(signData);
        }

        params.put("data",Base64.encodeToString(jsonStr.getBytes(),Base64.NO_WRAP | Base64.URL_SAFE));
        encryptedData = Base64.encodeToString(jsonStr.getBytes(),Base64.NO_WRAP | Base64.URL_SAFE);

        remoteMessage.setCaller(dealerId);
        remoteMessage.setRemoteEvent(2);
        remoteMessage.setRemoteData(encryptedData);
        RemoteMessageStore.save(remoteMessage);
        // Any successful HTTP reply is posted as 4134, whatever its content, which is what marks
        // the submission as answered.
        httpClient.get(this, ApiUrls.REMOTE_TASK_DEAL_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String responseStr = new String(bytes);
                HashMap<String,String> param = ResponseParser.parseResultMap(responseStr);
                Message pollMsg = new Message();
                pollMsg.what = 4134;
                pollMsg.obj = param;
                handler.sendMessage(pollMsg);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                handler.sendEmptyMessage(4135);
            }
        });
    }

    /**
     * Always writes dealer, tid, rand, caller, code and result. "pwd" is added only when inputPwd
     * is non-empty, so exiting with nothing typed sends result 1 without it. If building the JSON
     * throws, the method returns "".
     */
    private String buildOptJson(int remoteRes,String inputPwd, RemoteMessage remoteMessage) {
        String jsonStr = "";
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("dealer", dealerId);
            jsonObject.put("tid", remoteMessage.getTid());
            jsonObject.put("rand", remoteMessage.getRand());
            jsonObject.put("caller", remoteMessage.getCaller());
            jsonObject.put("code", remoteMessage.getCode());
            if(inputPwd != null && !"".equals(inputPwd)){
                jsonObject.put("pwd", inputPwd);
            }
            jsonObject.put("result", remoteRes);
            jsonStr = jsonObject.toString();
        } catch (Exception e) {
        }
        return jsonStr;
    }

    /**
     * POSTs the session id for the task list. A null parse result or an HTTP failure posts 4173.
     * Otherwise the list, even an empty one, is posted as 4172.
     */
    private void onBluetoothPermissionGranted() {
        Log.i(tag,"检测云端是否建立远程开锁任务..");
        RequestParams params = new RequestParams();
        params.put("sid",sessionId);
        httpClient.post(this, ApiUrls.REMOTE_TASK_LIST_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String responseStr = new String(bytes);
                ArrayList<RemoteMessage> remoteMsgs = ResponseParser.parseRemoteMessages(RemoteOptActivity.this,responseStr);
                if(remoteMsgs == null){
                    handler.sendEmptyMessage(4173);
                }else{
                    Message msg = new Message();
                    msg.what = 4172;
                    msg.obj = remoteMsgs;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                handler.sendEmptyMessage(4173);
            }
        });
    }

    /**
     * Applies one view state per call. stateIdle and stateInputDone use dialogAnimation, which is
     * only assigned in showInputDialog.
     */
    private void updateView(int viewType){
        switch (viewType){
            case stateIdle:
                if(dialogAnimation.isAnimating()){
                    dialogAnimation.cancelAnimation();
                }
                dialogAnimation.setAnimation("remote_task_loading.json");
                dialogAnimation.loop(true);
                dialogAnimation.playAnimation();
                statusText.setText(R.string.remote_task_dealing);
                hintText.setVisibility(View.GONE);
                finished = false;
                restartButton.setVisibility(View.GONE);
                optButton.setVisibility(View.VISIBLE);
                optButton.setBackground(getDrawable(R.drawable.bg_round_transparent_stroke_gray_6dp_widget));
                optButton.setText(R.string.remote_task_cancel);
                break;
            case stateDealing:
                resultAnimation.setVisibility(View.VISIBLE);
                waitText.setVisibility(View.GONE);
                statusText.setText(R.string.remote_task_deal_response);
                restartButton.setVisibility(View.GONE);
                break;
            // Plays the success animation once. Its end starts the countdown that closes the
            // screen, so the countdown never starts if the animation does not finish.
            case stateSuccess:
                hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                hintText.setTextColor(getResources().getColor(R.color.color_6c6c6c));
                if(resultAnimation.isAnimating()){
                    resultAnimation.cancelAnimation();
                }
                resultAnimation.setAnimation("remote_task_deal_success.json");
                resultAnimation.loop(false);
                resultAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        showNextDialogTask();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                resultAnimation.playAnimation();
                restartButton.setVisibility(View.GONE);
                waitText.setVisibility(View.GONE);
                statusText.setText(R.string.remote_task_deal_success);
                statusText.setTextColor(getResources().getColor(R.color.color_333333));

                hintText.setVisibility(View.VISIBLE);
                hintText.setText(R.string.remote_task_deal_success_back);
                optButton.setText(R.string.other_setting_finish);
                optButton.setTextColor(getResources().getColor(R.color.color_157EFB));
                optButton.setBackground(getDrawable(R.drawable.bg_round_transparent_stroke_blue_6dp_widget));
                finished = true;
                break;
            // Checking whether the animation is already running keeps repeated calls from
            // restarting the loading animation.
            case stateInputDone:
                if(!dialogAnimation.isAnimating()){
                    dialogAnimation.setAnimation("remote_task_loading.json");
                    dialogAnimation.loop(true);
                    dialogAnimation.playAnimation();
                    statusText.setText(R.string.remote_task_dealing);
                    hintText.setVisibility(View.GONE);
                    finished = false;
                    restartButton.setVisibility(View.GONE);
                    optButton.setVisibility(View.VISIBLE);
                    optButton.setText(R.string.remote_task_cancel);
                }
                break;
            // Shows a static icon in place of an animation and offers restart. By this point the
            // poll has already been stopped by resetState.
            case stateTimeout:
                waitText.setVisibility(View.GONE);
                resultAnimation.setVisibility(View.VISIBLE);
                if(resultAnimation.isAnimating()){
                    resultAnimation.cancelAnimation();
                }
                resultAnimation.setImageDrawable(getResources().getDrawable(R.mipmap.local_open_time_out_icon));
                statusText.setText(R.string.remote_task_deal_time_out);
                lockNameText.setTextColor(getResources().getColor(R.color.color_D0021B));
                hintText.setVisibility(View.GONE);
                hintText.setText(R.string.remote_task_deal_time_out);
                hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                hintText.setTextColor(getResources().getColor(R.color.color_151515));
                finished = true;
                restartButton.setVisibility(View.VISIBLE);
                break;
            case stateFailed:
                if(resultAnimation.isAnimating()){
                    resultAnimation.cancelAnimation();
                }
                resultAnimation.setAnimation("remote_task_deal_failed.json");
                resultAnimation.loop(false);
                resultAnimation.playAnimation();
                statusText.setText(R.string.remote_task_deal_fail);
                hintText.setVisibility(View.VISIBLE);
                hintText.setText(R.string.remote_task_deal_fail_pwd_error);
                lockNameText.setTextColor(getResources().getColor(R.color.color_D0021B));
                hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                hintText.setTextColor(getResources().getColor(R.color.color_151515));
                finished = true;
                restartButton.setVisibility(View.VISIBLE);
                break;
            // Reuses the timeout icon and text, offers restart, and leaves finished unchanged.
            case stateWrongPwd:
                if(resultAnimation.isAnimating()){
                    resultAnimation.cancelAnimation();
                }
                resultAnimation.setImageDrawable(getResources().getDrawable(R.mipmap.local_open_time_out_icon));
                lockNameText.setTextColor(getResources().getColor(R.color.color_D0021B));
                resultAnimation.setVisibility(View.VISIBLE);
                waitText.setVisibility(View.GONE);
                statusText.setText(R.string.remote_task_deal_time_out);
                statusText.setTextColor(getResources().getColor(R.color.color_333333));
                hintText.setVisibility(View.GONE);
                restartButton.setVisibility(View.VISIBLE);
                break;
            // Each tick takes one second off the wait and shows it as minutes and seconds. When
            // the value reaches 0 or below, resetState stops the poll and sets waitSeconds back to
            // 91, and the lock is shown as unresponsive with restart visible.
            case stateUnresponsive:
                if(waitSeconds <= 0){
                    resetState();
                    restartButton.setVisibility(View.VISIBLE);
                    lockNameText.setTextColor(getResources().getColor(R.color.color_D0021B));
                    waitText.setTextColor(getResources().getColor(R.color.color_D0021B));
                    statusText.setText(R.string.remote_task_lock_unresponse);
                    statusText.setVisibility(View.VISIBLE);
                }else{
                    statusText.setText(R.string.remote_task_dealing);
                    statusText.setVisibility(View.VISIBLE);
                    waitSeconds --;
                    // Values 70 to 90 need no padding, for example 75 shows "01:15". 60 to 69 need
                    // a zero, for example 65 shows "01:05". 10 to 59 give, for example, "00:42",
                    // and 0 to 9 give, for example, "00:09".
                    if(waitSeconds >= 70){
                        waitText.setText("01:" +(waitSeconds -60));
                    }else if(waitSeconds >= 60 && waitSeconds < 70){
                        waitText.setText("01:0" +(waitSeconds -60));
                    }else if(waitSeconds < 60 && waitSeconds >= 10){
                        waitText.setText("00:" +(waitSeconds));
                    }else{
                        waitText.setText("00:0" +(waitSeconds));
                    }

                }
                break;
        }
    }

    /**
     * Creates the countdown task and timer when they are missing and schedules ticks every 1000
     * ms, starting 1000 ms from now. Any exception from scheduling is caught and printed.
     */
    private void showNextDialogTask() {
        if (countdownTask == null) {
            countdownTask = new CountdownTask();
        } else {
            countdownTask.cancel();
        }
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        try {
            countdownTimer.scheduleAtFixedRate(countdownTask, 1000, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 关闭密码输入弹框
    private void buildVersionInfo() {
        // Does nothing when no dialog is showing. Otherwise it stops the loading animation,
        // dismisses the dialog and nulls inputDialog, so several callers can use it freely.
        if (inputDialog != null && inputDialog.isShowing()) {
            if(dialogAnimation != null){
                dialogAnimation.cancelAnimation();
            }
            inputDialog.dismiss();
            inputDialog = null;
        }
    }
    // 远程开锁密码输入弹框
    private void showInputDialog(LockInfo lockInfo) {
        // Any earlier dialog is closed first, so only one password dialog exists at a time. The
        // dialog fills the screen and cannot be dismissed by back or by an outside touch.
        buildVersionInfo();
        View contentView = LayoutInflater.from(this).inflate(R.layout.remote_opt_layout, null);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        inputDialog = new Dialog(this, R.style.popup_dialog);
        final Window dialogWindow = inputDialog.getWindow();
        android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;                    // 宽度铺满
        lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;                    // 高度
        dialogWindow.setGravity(Gravity.FILL);                //铺满
        dialogWindow.setAttributes(lp);

        inputDialog.setCancelable(false);
        inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inputDialog.setContentView(contentView, new ViewGroup.LayoutParams(widthPixels, ViewGroup.LayoutParams.MATCH_PARENT));
        inputDialog.setCanceledOnTouchOutside(false);


        if (contentView != null) {
            cancelLayout = (RelativeLayout)contentView.findViewById(R.id.cancel_remote_opt);
            dialogLockName = (TextView) contentView.findViewById(R.id.remote_opt_lock_name);
            passwordInput = (PasswordInputView) contentView.findViewById(R.id.remote_input_ly);
            finishButton = (TextView) contentView.findViewById(R.id.remote_opt_finish_btn);
            inputRemark = (TextView) contentView.findViewById(R.id.remote_input_remark);
            waitResultText = (TextView) contentView.findViewById(R.id.remote_waite_result);

            keyboard = (NumberKeyboardView) contentView.findViewById(R.id.silk_key_board_view);
            dialogAnimation = (LottieAnimationView) contentView.findViewById(R.id.animation_view);
        }

        // Keeping the system keyboard hidden leaves the number keyboard, through editInput, as the
        // only way the text changes.
        KeyboardUtils.hideSystemKeyboard(this,passwordInput);
        dialogAnimation.setVisibility(View.GONE);
        inputRemark.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.VISIBLE);

        cancelLayout.setOnClickListener(this);

        dialogLockName.setText(lockInfo.getName());
        // The length callback switches the dialog from entry to waiting once six digits are
        // present.
        passwordInput.setPasswordChangeCB(passwordListener);

        finishButton.setTextColor(getResources().getColor(R.color.color_D8D8D8));
        finishButton.setOnClickListener(this);
        keyboard.setOnNumberClickListener(this);       //数字键盘点击事件监听器
        inputDialog.show();
    }

    /**
     * Nulling warnView as well makes the next showWarnDialog inflate a fresh dialog.
     */
    private void dismissWarnDialog(){
        if(warnDialog != null && warnDialog.isShowing()){
            warnDialog.dismiss();
            warnDialog = null;
            warnView = null;
        }
    }

    /**
     * The dialog is built lazily once and reused until dismissWarnDialog clears it. Only
     * stateConfirmExit and stateOwnerDealing show it, each with its own text. Any other state,
     * such as idle before a task arrives, closes the screen at once.
     */
    private void showWarnDialog(int state) {
        if(warnView == null){
            warnView = LayoutInflater.from(this).inflate(R.layout.remote_lock_warn_dialog, null);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;
            warnDialog = new Dialog(this, R.style.popup_dialog);
            final Window dialogWindow = warnDialog.getWindow();
            android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();

            lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;                    // 宽度铺满
            lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;                    // 高度
            dialogWindow.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);                //居中
            dialogWindow.setAttributes(lp);

            warnDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            warnDialog.setCancelable(false);
            warnDialog.setCanceledOnTouchOutside(false);
            warnDialog.setContentView(warnView, new ViewGroup.LayoutParams(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));
        }


        // Views and listeners are looked up again on every call, so confirm_exit and cancel_exit
        // always reach onClick.
        if (warnView != null) {
            exitLayout = (LinearLayout) warnView.findViewById(R.id.show_exit);
            cancelExitText = (TextView) warnView.findViewById(R.id.cancel_exit);
            tipText = (TextView) warnView.findViewById(R.id.tex33);
            cancelExitText.setOnClickListener(this);
            confirmExitText = (TextView) warnView.findViewById(R.id.confirm_exit);
            confirmExitText.setOnClickListener(this);
        }
        if(state == stateConfirmExit){
            tipText.setText(R.string.remote_task_waite_input_pwd);
            exitLayout.setVisibility(View.VISIBLE);
            warnDialog.show();
        }else if(state == stateOwnerDealing){
            tipText.setText(R.string.remote_task_cloud_is_deal);
            exitLayout.setVisibility(View.VISIBLE);
            warnDialog.show();
        }else{
            unregisterAndFinish();
        }

    }

    // 对密码输入进行实时检测是否满足六位
    private PasswordInputView.PasswordChangeCallback passwordListener = new PasswordInputView.PasswordChangeCallback() {
        @Override
        public void onLengthChanged(int length) {
            // At six digits, entry is hidden and the waiting animation is shown. currentState
            // moves to stateOwnerDealing so exit now warns that the cloud is processing. The
            // submission itself happens on the next poll tick, which reads inputPassword.
            if(length == 6){
                inputRemark.setVisibility(View.GONE);
                keyboard.setVisibility(View.INVISIBLE);
                passwordInput.setVisibility(View.GONE);
                dialogAnimation.setVisibility(View.VISIBLE);
                waitResultText.setVisibility(View.VISIBLE);
                updateView(stateInputDone);
                currentState = stateOwnerDealing;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the same warning path as onBackPressed before the event is passed to
        // the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            showWarnDialog(currentState);
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * On API 21 and later, the builder allows two streams with media-type attributes. Older
     * devices use the legacy constructor with one system stream. The prompt sound is loaded from
     * assets, and an IOException leaves soundId at 0.
     */
    private void initSound(){
        SoundPool.Builder builder = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new SoundPool.Builder();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setMaxStreams(2);//这里设置同时播放的个数
                AudioAttributes.Builder atb = new AudioAttributes.Builder();
                atb.setLegacyStreamType(AudioManager.STREAM_MUSIC);//设置为多媒体类型
                builder.setAudioAttributes(atb.build());
            }
            soundPool = builder.build();
        }else{
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        }

        try {
            AssetManager assetManager = getAssets();
            AssetFileDescriptor afd = assetManager.openFd("remote_get_task_sound.mp3");
            soundId = soundPool.load(afd, 0);
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays once at full volume on both channels, with priority 0, no loop and normal rate. It
     * does nothing when the pool or the sound is missing.
     */
    private void playSound(){
        if(soundPool!=null && soundId!=0){
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

}
