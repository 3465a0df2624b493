/*
 * Shows one pending remote-unlock task and sends the user's answer to the server. newInstance puts
 * the RemoteMessage in the arguments. onCreateView reads it and loads the session id, user id,
 * device id and phone key serial from preferences and KeyInfoStore. Agree opens
 * LockSuperPwdActivity, and onActivityResult sends the request with the returned password; refuse
 * opens a confirm dialog whose confirm button sends it with an empty password. sendUnlockRequest
 * builds the JSON, signs it when agreeing, saves the message locally, then issues a GET whose
 * reply posts 4134 or 4135 to a Handler that removes the task or marks it with state 1.
 */
package cn.quaravio.silk.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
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
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.db.RemoteMessageStore;
import cn.quaravio.silk.ui.LockSuperPwdActivity;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.DateUtils2;
import cn.quaravio.silk.utils.DeviceUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class CurrentRemoteTaskFragment extends Fragment implements View.OnClickListener {

    private final String TAG = CurrentRemoteTaskFragment.class.getSimpleName();

    private LinearLayout agreeButton;
    private LinearLayout disagreeButton;
    private TextView callerNameText;
    private ImageView avatarView;                   // 用户头像
    /**
     * Read from the arguments in onCreateView; sendUnlockRequest later overwrites its caller,
     * event, data and sign fields before saving it.
     */
    public RemoteMessage remoteMessage;
    private Handler handler;
    private AsyncHttpClient httpClient;

    private CryptoHelper cryptoHelper;

    public String taskId;
    /**
     * Filled from preferences in onCreateView and sent with every request, so the user must be
     * logged in before this screen opens.
     */
    private String userUniqueId;
    private String sessionId;
    /**
     * Formatted serial of the phone key; it stays null when KeyInfoStore has no phone key for the
     * user, and is then used as both keyId and dealer.
     */
    private String keyId;
    /**
     * Starts as the preference value and is replaced by DeviceUtils.getDeviceId() once
     * READ_PHONE_STATE is granted, either at view creation or in onRequestPermissionsResult;
     * deviceId + userUniqueId is the first argument to cryptoHelper.sign.
     */
    private String deviceId;

    /**
     * Set by the two answer buttons and read back in onClick and onActivityResult;
     * onActivityResult has a parameter of the same name, hence this.resultCode there.
     */
    private int resultCode = 0;                     // 0 同意 1 拒绝

    private final int TYPE_DISAGREE = 1;
    private final int TYPE_AGREE = 0;
    private final int REQUEST_CODE_UNLOCK = 500;    // 超级密码验证界面回调请求码
    private Dialog hintDialog;
    private LinearLayout hintLayout;
    private TextView titleText;
    private TextView contentText;
    private TextView cancelButton;
    private TextView confirmButton;
    private ImageView waitIndexView;
    private AnimationDrawable waitAnimation;
    /**
     * These three hold the last signature and encoded payload only while sendUnlockRequest copies
     * them into remoteMessage.
     */
    private byte[] signBytes;
    private String signData;
    private String requestData;
    private String callerDisplayName;
    /**
     * Copy of the caller taken before sendUnlockRequest replaces the message's caller with keyId.
     */
    private String lockCaller;
    private NotificationManager notificationManager;

    /**
     * Passing the message through the arguments Bundle needs RemoteMessage to be Serializable and
     * lets the framework recreate the fragment with the same task.
     */
    public static CurrentRemoteTaskFragment newInstance(RemoteMessage remoteMessage) {
        Bundle args = new Bundle();
        args.putSerializable("bundl_remote_task", remoteMessage);
        CurrentRemoteTaskFragment fragment = new CurrentRemoteTaskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CurrentRemoteTaskFragment() {
        // Uses the application instance because getActivity() is still null while the constructor
        // runs.
        notificationManager = (NotificationManager) TApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_current_remote_task, container, false);
        callerNameText = (TextView) view.findViewById(R.id.remote_caller_name);
        agreeButton = (LinearLayout) view.findViewById(R.id.btn_remote_agree);
        disagreeButton = (LinearLayout) view.findViewById(R.id.btn_remote_disagree);
        avatarView = (ImageView) view.findViewById(R.id.remote_avatar);
        waitIndexView = (ImageView) view.findViewById(R.id.waite_index);
        agreeButton.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);

        // Arguments must be present; a fragment made without newInstance has none and fails here.
        remoteMessage = (RemoteMessage) getArguments().getSerializable("bundl_remote_task");
        httpClient = new AsyncHttpClient();
        taskId = remoteMessage.getTid();
        lockCaller = remoteMessage.getCaller();
        httpClient = new AsyncHttpClient();
        cryptoHelper = new CryptoHelper();
        userUniqueId = PrefUtils.getString("user_unique_id");
        sessionId = PrefUtils.getString("user_session_id");
        deviceId = PrefUtils.getString("phone_device_id");

        // Example: a display name that is null, empty or the literal text "null" shows the caller
        // instead.
        if (remoteMessage.getDisplayName() != null && !remoteMessage.getDisplayName().equals("") && !remoteMessage.getDisplayName().equals("null")) {
            callerDisplayName = remoteMessage.getDisplayName();
        } else {
            callerDisplayName = remoteMessage.getCaller();
        }
        callerNameText.setText(callerDisplayName);

        // Without the permission, the preference device id is kept until the user answers the
        // request made with code 4355.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermission(4355, Manifest.permission.READ_PHONE_STATE);

        } else {
            deviceId = DeviceUtils.getDeviceId();
        }

        KeyInfo keyInfo = KeyInfoStore.getPhoneKey(userUniqueId);     // 获取手机钥匙信息
        if (keyInfo != null) {
            keyId = FileUtils.formatSn(keyInfo.getSn());
        } else {
            // The fragment still opens without a phone key; only a toast is shown.
            ToastUtils.show("请先绑定手机");
        }

        // Created on the main thread in onCreateView, so messages posted from the HTTP callbacks
        // are handled on that thread, where store updates and broadcasts run.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    // 提交成功的回调
                    case 4134:
                        // Cancels the notification whose id equals the numeric task id; a tid that
                        // is not a decimal int throws NumberFormatException here.
                        int notifyId = Integer.parseInt(taskId);
                        notificationManager.cancel(notifyId);                                               // 清除通知

                        // The stored task is removed before the broadcast and the refresh, so the
                        // refresh runs after it is gone.
                        RemoteMessageStore.removeTask(userUniqueId, taskId);

                        Intent intent1 = new Intent("cn.quaravio.silk.SYSTEM_REMMOTE_UNLOCK_ONLY_ONE_TASK_NEED_STOP_SOUND");  // 铃声停止
                        // getActivity() is null if the fragment was detached before the reply
                        // arrived; the broadcast is then skipped but the store update has already
                        // happened.
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(intent1);
                        }
                        TApplication.getInstance().refreshRemoteTask();
                        break;
                    // 提交失败的回调
                    case 4135:
                        ToastUtils.show("提交失败...");
                        // On failure, or a reply whose code is not "0", the task stays stored,
                        // with state 1, instead of being removed.
                        RemoteMessageStore.updateTaskState(taskId, userUniqueId, 1);

                        break;
                }
            }
        };

        // 等待动画播放
        startWaitAnimation();
        return view;
    }

    // 等待动画
    private void startWaitAnimation() {
        // Setting the background and reading it back yields the AnimationDrawable attached to this
        // view; the cast needs the resource to be an animation list.
        waitIndexView.setBackgroundResource(R.drawable.text_waite_remote_task);
        waitAnimation = (AnimationDrawable) waitIndexView.getBackground();
        waitAnimation.start();
    }

    @Override
    public void onClick(View view) {
        // One listener serves the two answer buttons and the two dialog buttons that
        // showHintDialog wires up.
        switch (view.getId()) {
            case R.id.cancel_opt:
                dismissDialog();
                break;
            case R.id.confirm_opt:
                dismissDialog();
                // Only the refuse path sends from here, with an empty password that
                // buildRequestJson leaves out; the agree path sends from onActivityResult.
                if (NetworkUtils.isAvailable()) {
                    if (resultCode == TYPE_DISAGREE) {
                        sendUnlockRequest(resultCode, "");
                    }
                } else {
                    ToastUtils.show("网络连接异常，请稍后重试");
                }

                break;
            case R.id.btn_remote_disagree:
                // Both answers first broadcast that the task's special effect should stop, before
                // any dialog or password screen opens.
                sendCancelBroadcast();
                resultCode = TYPE_DISAGREE;
                showHintDialog(TYPE_DISAGREE);
                break;
            case R.id.btn_remote_agree:
                sendCancelBroadcast();
                // Disabled so a double tap does not open two password screens; onActivityResult
                // enables it again whatever comes back.
                agreeButton.setEnabled(false);
                resultCode = TYPE_AGREE;
                Intent intent = new Intent(getActivity(), LockSuperPwdActivity.class);
                intent.putExtra("uiType", 24653);
                startActivityForResult(intent, REQUEST_CODE_UNLOCK);

                break;
        }
    }

    // 请求权限
    public void requestPermission(int requestCode, String... permission) {
        // The fragment's own requestPermissions routes the answer to onRequestPermissionsResult
        // below rather than to the activity.
        requestPermissions(permission, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 4355:
                // 同意授权
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    deviceId = DeviceUtils.getDeviceId();
                }
                break;
        }
    }

    // 发送开锁请求
    private void sendUnlockRequest(int result, String superPassword) {
        // The request carries sid, taskId and keyId as plain values, plus the Base64 JSON as data
        // and, for agree, its signature.
        RequestParams params = new RequestParams();
        params.put("sid", sessionId);
        params.put("taskId", remoteMessage.getTid());
        params.put("keyId", keyId);

        // The JSON reads the original caller kept in lockCaller, because remoteMessage.setCaller(keyId)
        // below changes the message.
        String data = buildRequestJson(result, superPassword);
        // 点击同意的时候需要签名
        if (result == 0) {
            // Only an agree answer is signed, over the same bytes of data that are encoded as the
            // data parameter below.
            signBytes = cryptoHelper.sign(deviceId + userUniqueId, data.getBytes());
            // URL_SAFE | NO_WRAP gives one line with '-' and '_' in place of '+' and '/', so the
            // value fits a query string.
            params.put("sign", Base64.encodeToString(signBytes, Base64.URL_SAFE | Base64.NO_WRAP));
            signData = Base64.encodeToString(signBytes, Base64.URL_SAFE | Base64.NO_WRAP);
            remoteMessage.setSignData(signData);

        }
        params.put("data", Base64.encodeToString(data.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        requestData = Base64.encodeToString(data.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        // From here on the saved message lists the phone key as caller, event 2 and the encoded
        // request.
        remoteMessage.setCaller(keyId);
        remoteMessage.setRemoteEvent(2);
        remoteMessage.setRemoteData(requestData);

        // Saved before the call is made, so a local record exists whether the server call succeeds
        // or fails.
        RemoteMessageStore.saveMessage(remoteMessage);

        // 发送远程开锁请求
        httpClient.get(getActivity(), ApiUrls.URL_REMOTE_UNLOCK, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                HashMap<String, String> remoteUnlockResultMap = ResponseParser.parseRemoteUnlockResult(result);
                // 处理远程开锁请求的返回信息
                Message msg = new Message();
                // Only a code of exactly "0" counts as success; a missing code or any other value
                // takes the same 4135 path as a transport failure.
                msg.what = "0".equals(remoteUnlockResultMap.get("code")) ? 4134 : 4135;
                msg.obj = remoteUnlockResultMap;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures carry no object; the 4135 branch reads none.
                handler.sendEmptyMessage(4135);
            }
        });
    }

    // 组装请求报文
    private String buildRequestJson(int code, String passWord) {
        // Starts empty and stays empty if building the JSON throws.
        String data = "";
        try {
            JSONObject json = new JSONObject();
            // 手机钥匙 SN
            json.put("dealer", keyId);
            // 任务id
            json.put("tid", remoteMessage.getTid());
            // 挑战码
            json.put("rand", remoteMessage.getRand());
            // 钥匙编号
            json.put("caller", lockCaller);
            json.put("code", remoteMessage.getCode());
            // 超级密码
            if (passWord != null && !"".equals(passWord)) {
                json.put("pwd", passWord);
            }
            // 处理结果
            json.put("result", code);

            // getCaller() still returns the lock caller here, because setCaller(keyId) runs after
            // this method returns.
            Log.i(TAG, "开锁任务处理时间：" + DateUtils2.formatTime(System.currentTimeMillis())
                    + "  处理门锁编号：" + remoteMessage.getCaller() + "  处理任务ID:" + remoteMessage.getTid());
            data = json.toString();
        } catch (Exception e) {
            // no op
        }
        return data;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-enabled first so the agree button works again even when the password screen returns
        // no data.
        agreeButton.setEnabled(true);
        // Nothing is sent when the password screen finishes without a result Intent; the request
        // code alone selects this path.
        if (data != null) {
            if (requestCode == REQUEST_CODE_UNLOCK) {
                String superPassword = data.getStringExtra("mdPwd");
                sendUnlockRequest(this.resultCode, superPassword);
            }
        }
    }

    private void sendCancelBroadcast() {
        Intent intent = new Intent("cn.quaravio.silk.SYSTEM_CANCEL_REMOTE_TASK_SPECIAL_EFFECT");
        // getActivity() must be non-null; this is only reached from clicks on the fragment's own
        // views.
        getActivity().sendBroadcast(intent);
    }

    private void dismissDialog() {
        // Clearing the field makes the next showHintDialog build a fresh dialog.
        if (hintDialog != null && hintDialog.isShowing()) {
            hintDialog.dismiss();
            hintDialog = null;
        }
    }

    // 远程开锁权限提示框
    private void showHintDialog(int code) {

        // Any open dialog is closed first, so repeated taps on refuse do not stack dialogs.
        dismissDialog();

        Context dialogContext = getActivity();
        LayoutInflater inflater = LayoutInflater.from(dialogContext);
        View layout = inflater.inflate(R.layout.remote_hint_dialog, null);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The pixel width is used for the content view so the dialog spans the screen width,
        // matching MATCH_PARENT on the window.
        int surfaceViewWidth = metrics.widthPixels;
        int surfaceViewHeight =  metrics.heightPixels;

        hintDialog = new Dialog(dialogContext, R.style.popup_dialog);
        Window window = hintDialog.getWindow();
        WindowManager.LayoutParams lp =  window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;     //  遮罩层宽度：与屏幕同宽
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;    //  遮罩层高度：随内容自适应
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        // Back and outside touches are ignored, so the dialog closes through its two buttons, a
        // new showHintDialog or onDestroyView.
        hintDialog.setCancelable(false);
        hintDialog.setCanceledOnTouchOutside(false);
        // This has to come before setContentView, which is why it precedes that call.
        hintDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        hintDialog.setContentView(layout, new ViewGroup.LayoutParams(surfaceViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (layout != null) {
            hintLayout = (LinearLayout) layout.findViewById(R.id.remote_task_ly);
            titleText = (TextView) layout.findViewById(R.id.remote_task_title);
            contentText = (TextView) layout.findViewById(R.id.remote_task_content);
            cancelButton = (TextView) layout.findViewById(R.id.cancel_opt);
            confirmButton = (TextView) layout.findViewById(R.id.confirm_opt);
            cancelButton.setOnClickListener(this);
            confirmButton.setOnClickListener(this);
        }

        // The only caller in this class passes TYPE_DISAGREE, so the else branch is the one shown.
        if (code == TYPE_AGREE) {
            titleText.setText("同意开启门锁？");
            confirmButton.setText("立即开锁");
            contentText.setText(callerDisplayName);
        } else {
            titleText.setText("拒绝开启门锁？");
            confirmButton.setText("拒绝开锁");
            contentText.setText(callerDisplayName);
        }
        hintDialog.show();
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog and stops the frame animation before the views go away.
        dismissDialog();
        if (waitAnimation != null) {
            waitAnimation.stop();
        }
        super.onDestroyView();
    }
}
