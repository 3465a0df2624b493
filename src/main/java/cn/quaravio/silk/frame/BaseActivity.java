/*
 * Shared base for the app's activities. It routes background results into one static main-looper
 * handler, shows one reusable warning dialog and one waiting popup, and tints the status bar. The
 * activity whose simple class name is MainActivity also listens for several broadcasts. onCreate
 * and onResume rebind the handler's single callback, so the activity that most recently came up
 * receives every message in handleCommonMessage. Broadcast branches and HTTP callbacks either post
 * message codes to that handler or open the dialog. The dialog, popup, HTTP client and handler are
 * static, so every activity shares them. Remote key results that arrive while a dialog is showing
 * are queued through CommandSender and replayed one at a time by showNextDialogTask.
 */
package cn.quaravio.silk.frame;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.ApiResponse;
import cn.quaravio.silk.bean.DialogTask;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.db.CommandSender;
import cn.quaravio.silk.utils.AppInfo;
import cn.quaravio.silk.utils.DialogTaskUtils;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.StatusBarTinter;
import cn.quaravio.silk.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Activity 基类，提供公共的对话框、等待窗体、状态栏以及广播处理。
 *
 * PopupWindow是一个能够悬浮于当前Activity之上的一个容器，它是依附于Activity的显示组件。
 */
public abstract class BaseActivity extends FragmentActivity {
    /**
     * 消息处理
     */
    protected static MessageHandler handler = new MessageHandler(
            Looper.getMainLooper());
    /**
     * 等待窗体
     */
    public static PopupWindow popupWindow;
    /**
     * 对话框
     */
    public static Dialog dialog;
    /**
     * 服务器返回对象
     */
    private ApiResponse serverResponse;

    /**
     * 使用第三方http请求工具
     */
    public static AsyncHttpClient httpClient;

    /**
     * 广播Action Filter
     */
    public IntentFilter mBroadcastFilter;

    /**
     * Created lazily in setLoadingState, and only on the branch that tints with white; after that
     * the same instance is reused for this activity.
     */
    private StatusBarTinter statusBarTint;
    /**
     * Passed with ACTION_REQUEST_ENABLE from the open-Bluetooth dialog, so a subclass can
     * recognise that request's result in onActivityResult.
     */
    protected final int BLUETOOTH_REQUEST_CODE = 28673;
    /**
     * 登录成功之后返回的用户ID
     */
    private String userUniqueId;

    /**
     * 本地缓存的Dialog Tasks
     */
    private ArrayList<DialogTask> dialogTasks;

    // 当前显示的Dialog Task ID
    private int currentTaskId = -1;

    /**
     * Order matters here: the activity registers with the application and takes over the shared
     * handler before the receiver is registered, so broadcasts that post messages reach this
     * instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In debug mode each page announces its class name with a toast and a log line, which
        // helps find the concrete subclass behind a screen.
        if (TApplication.getInstance().debugMode) {
            ToastUtils.show("Class: " + getLocalClassName());
            LogUtils.d("当前页面activity-->" + this.getLocalClassName());
        }
        // Adds this instance to the application's activity list; onDestroy removes it again with
        // removeActivity.
        TApplication.getInstance().addMainActivity(this);
        /** 绑定后台任务处理的Handler */
        this.bindMessageHandler();
        // The user id is read once per creation and then used as the owner key when dialog tasks
        // are added or queried, so it reflects whoever was logged in when this activity started.
        userUniqueId = PrefUtils.getString("user_unique_id");
        // This call has an effect only for the activity named MainActivity; every other subclass
        // skips the receiver.
        registerMainReceiver();
    }

    /**
     * 当Home键或者服务执行调用Activity保存本地变量的时候调用
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }


    /**
     * Registers at most once per instance, and only when the simple class name equals MainActivity
     * ignoring case. A non-null mBroadcastFilter marks "registered", and unregisterAndFinish and
     * onDestroy test it before unregistering.
     */
    public void registerMainReceiver() {
        if (this.mBroadcastFilter == null && this.getClass().getSimpleName().equalsIgnoreCase("MainActivity")) {
            this.mBroadcastFilter = new IntentFilter();
            /** 检查升级结果intent*/
            this.mBroadcastFilter.addAction("apk.update.action");
            /** 本地开锁的Intent*/
            this.mBroadcastFilter.addAction("cn.quaravio.silk.system.action.LOCAL_UNLOCK");
            /** APK下载完成*/
            mBroadcastFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            /** 解锁动画*/
            this.mBroadcastFilter.addAction("cn.quaravio.silk.SYSTEM_UNLOCK_ANIMATION");
            /** 远程管理钥匙结果Intent*/
            mBroadcastFilter.addAction("cn.quaravio.silk.SYSTEM_REMOTE_MANAGE_KEY_RESULT");
            // When this session-invalid action arrives, the receiver closes all activities through
            // the application.
            this.mBroadcastFilter.addAction("cn.quaravio.silk.SYSTEM_SESSION_INVALID");
            /** 系统蓝牙状态变化的Intent*/
            this.mBroadcastFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver field is an instance field, so each MainActivity instance registers its
            // own receiver under this filter.
            registerReceiver(receiver, this.mBroadcastFilter);
        }
    }

    /**
     * 设置loading的状态
     */
    protected void setLoadingState(View v, boolean isLoading) {
        // true paints the bar for a loading state; false restores the transparent bar through
        // setTransparentStatusBar.
        if (isLoading) {
            // When BASE_URL equals this one fixed server address, the bar is painted solid
            // not_surance_yellow through setStatusBarColor2; any other base URL falls through to
            // the white tint.
            if (ApiUrls.BASE_URL.equals("http://203.0.113.10:8080/cloud")) {
                setStatusBarColor2(this, ContextCompat.getColor(this, R.color.not_surance_yellow));
            } else {
                // The tinter is built on first use, so activities that never enter the loading
                // state never create one.
                if (statusBarTint == null) {
                    statusBarTint = new StatusBarTinter(this);
                }
                // Tints with white, passing 50 as the tinter's second argument; the same tinter
                // serves every later loading call on this activity.
                statusBarTint.setTint(ContextCompat.getColor(this,
                        R.color.white), 50);
            }

        } else {
            // 改变状态栏的背景颜色
            setTransparentStatusBar();
        }
    }

    /**
     * 检查移动网络网络状态，是否开启
     */
    public void checkMobileNetworkStatus() {
        // The subclass layout must contain mobile_net_status. Otherwise findViewById returns null
        // and the next call throws.
        RelativeLayout mobileNetStatus = (RelativeLayout) findViewById(R.id.mobile_net_status);
        // The banner is hidden when a network is available and shown with a click handler when
        // none is.
        if (NetworkUtils.isNetworkAvailable()) {
            mobileNetStatus.setVisibility(View.GONE);
        } else {
            mobileNetStatus.setVisibility(View.VISIBLE);
            // The click handler is attached only in the offline case, so a banner that was hidden
            // earlier has no listener.
            mobileNetStatus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap opens the system airplane-mode settings screen so the user can turn
                    // networking back on.
                    Intent wirelessSettingsIntent = new Intent(
                            Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    startActivity(wirelessSettingsIntent);
                }
            });
        }
    }

    /**
     * 绑定返回按钮
     */
    public void bindBackButton() {
        // Requires durian_back_image in the current layout; a missing view makes
        // setOnClickListener throw.
        ImageView backImage = (ImageView) findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back through unregisterAndFinish rather than plain finish unregisters
                // MainActivity's receiver before the activity closes.
                BaseActivity.this.unregisterAndFinish();
            }
        });
    }

    /**
     * 绑定公共handler处理
     */
    private void bindMessageHandler() {
        // The handler is static and holds one callback, so each call replaces the previous
        // activity's callback. Whichever activity called last receives every message posted by
        // broadcasts, downloads and HTTP callbacks.
        handler.setCallback(new MessageHandler.PhoneSilkMessageCallback() {

            @Override
            public void handleMessage(Message msg) {
                // Forwards each message to the subclass's abstract handleCommonMessage; this base
                // class handles none itself.
                BaseActivity.this.handleCommonMessage(msg);
            }

        });
    }

    /***
     * 设置抬头
     */
    public void setTitleText(int titleId) {
        // Requires durian_title_text in the layout; titleId is a string resource id, not literal
        // text.
        TextView textTitle = (TextView) findViewById(R.id.durian_title_text);
        textTitle.setText(titleId);
    }

    /**
     * 改变状态栏的背景颜色
     */
    protected void setTransparentStatusBar() {
        // Runs only on API 23 and above; older devices keep their current bar untouched.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // setStatusBarColor takes effect only while the window draws the system bar
            // backgrounds, so this flag is set first.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // LAYOUT_FULLSCREEN lets content extend under the now transparent bar, and
            // LIGHT_STATUS_BAR switches the bar icons to dark so they stay visible on light
            // content.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // A transparent color lets the content underneath show through as the bar's
            // background.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * 改变状态栏的背景颜色
     *
     * @param activity
     * @param statusColor 颜色值
     */
    protected void setStatusBarColor2(Activity activity, int statusColor) {
        // Acts on the given activity's window, which need not be this one.
        Window window = activity.getWindow();
        //取消状态栏透明
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //添加Flag把状态栏设为可绘制模式
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //设置状态栏颜色
        window.setStatusBarColor(statusColor);
        //設置系統狀態欄處於可視狀態
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        //让view不根据系统窗口来调整自己的布局
        ViewGroup mContentView = (ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT);
        // The first child of the content frame is the root view set by setContentView; it is null
        // before any layout has been set.
        View mChildView = mContentView.getChildAt(0);
        if (mChildView != null) {
            // Turning fitsSystemWindows off lets the root draw under the solid bar instead of
            // padding itself by the inset.
            ViewCompat.setFitsSystemWindows(mChildView, false);
            // Insets are dispatched again so the changed fitsSystemWindows setting takes effect
            // without waiting for the next layout pass.
            ViewCompat.requestApplyInsets(mChildView);
        }
    }

    /**
     * onResume rebinds the shared handler so an activity that returns to the foreground takes
     * messages back from whichever activity bound it last.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.bindMessageHandler();
    }


    /**
     * 请求权限
     *
     * @param requestCode
     * @param permissionsList
     */
    public void askPermissions(int requestCode, String... permissionsList) {
        // Results come back through onRequestPermissionsResult with the same requestCode.
        ActivityCompat.requestPermissions(this, permissionsList, requestCode);
    }

    /**
     * 校验约束权限
     *
     * @param context
     * @param permissions
     * @return 是否全部已授权
     */
    public boolean hasPermissions(Context context,
                                  String... permissions) {
        // Returns false at the first permission not granted. An empty list passes the loop and
        // returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Dispatch looks only at requestCode; grantResults is not read here. Any other code does
        // nothing after super.
        switch (requestCode) {
            // Storage, phone and Bluetooth each use their own request code, and subclasses must
            // pass the matching code to askPermissions.
            case 4353: // 存储权限
                onStoragePermissionGranted();
                break;
            case 4354: // 手机Phone权限
                onPhonePermissionGranted();
                break;
            case 4356: // 蓝牙权限
                // The three callbacks are private and empty here, so these cases currently have no
                // effect of their own.
                onBluetoothPermissionGranted();
        }
    }

    /**
     * 获取手机Phone权限之后的回调
     */
    private void onPhonePermissionGranted() {
    }

    /**
     * 获取存储权限之后的回调
     */
    private void onStoragePermissionGranted() {

    }

    /**
     * 获取蓝牙权限之后的回调
     */
    private void onBluetoothPermissionGranted() {

    }

    /**
     * 关闭Activity
     */
    public void unregisterAndFinish() {
        // Unregisters only if registerMainReceiver actually registered. Calling unregisterReceiver
        // for a receiver that is not registered throws IllegalArgumentException.
        if (this.mBroadcastFilter != null && this.getClass().getSimpleName().equalsIgnoreCase("MainActivity")) {
            // 注销Activty上面的广播接收器
            unregisterReceiver(receiver);
            // Clearing the filter stops onDestroy from unregistering the same receiver a second
            // time.
            this.mBroadcastFilter = null;
        }
        // Finishes even for subclasses that never registered a receiver.
        finish();
    }

    /**
     * Called from the confirm button of a 24656 dialog. It marks the shown task finished and
     * reloads the queue, then either shows the next task or closes the dialog.
     */
    private void showNextDialogTask() {
        // 结束当前Task，重新读取本地缓存的提示消息
        CommandSender.finishTask(currentTaskId, dialogTasks);
        // The queue is read fresh from CommandSender for the stored user, passing 2, so tasks
        // added while the dialog was visible are picked up.
        dialogTasks = CommandSender.queryTasks(userUniqueId, 2);
        // A null or empty result both end the chain by closing the dialog.
        if (dialogTasks == null)
            dismissDialog();
        else if (dialogTasks.size() == 0)
            dismissDialog();
        else {
            // The head of the queue is shown next.
            DialogTask currentTask = dialogTasks.get(0); // 从队列中获取第一个Task
            // The shown task's id is remembered so the next confirm can finish it. Before any
            // queued task has been shown, the field still holds -1.
            currentTaskId = currentTask.getTaskId();
            // Reuses type 24656, whose confirm button calls this method again. That loop keeps
            // stepping through the queue until it is empty.
            showDefaultDialog(24656, new String[]{currentTask.getTaskTitle(), currentTask.getTaskContent()}); // 显示下一个Task
        }
    }

    /**
     * 广播接收器
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        // Runs on the main thread for MainActivity only, and branches on the intent's action.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is compared with equals on the constant's side, so an intent with a null
            // action matches no branch.
            String action = intent.getAction();
            // A completed download triggers installation only when its id matches the id stored
            // under downloadId; other apps' or older downloads are ignored.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // -1 is the default for both the extra and the preference.
                long downloadId = PrefUtils.getLong("downloadId", -1L);
                if (downId == downloadId) {
                    installDownloadedApk(context, downId);
                }
            } else if ("cn.quaravio.silk.SYSTEM_SESSION_INVALID".equals(action)) {
                // An invalid session closes every activity kept by the application.
                TApplication.getInstance().finishAllActivities();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The new adapter state travels as msg.obj with code 28688. A missing extra yields
                // 0.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // 获得当前蓝牙开启状态
                Message msg = new Message();
                msg.obj = state;
                msg.what = 28688;
                // The message goes to the static handler, so the activity bound last handles it,
                // which need not be MainActivity.
                BaseActivity.handler.sendMessage(msg);
            } else if ("cn.quaravio.silk.SYSTEM_UNLOCK_ANIMATION".equals(action)) {
                // The unlock state value itself is sent as the message code, so the sender's state
                // values double as handler message codes.
                int state = intent.getIntExtra("cn.quaravio.silk.UNLOCK_STATE", 0);
                BaseActivity.handler.sendEmptyMessage(state);
            } else if ("cn.quaravio.silk.SYSTEM_REMOTE_MANAGE_KEY_RESULT".equals(action)) {
                // Index 0 holds the title and index 1 the content, matching what branch 24656 of
                // showDialog reads.
                String[] remoteTitleAndContent = new String[2];
                // Assumes the intent carries a RemoteMessage under "remote"; a missing extra gives
                // null and the next call throws.
                RemoteMessage remoteMessage = (RemoteMessage) intent.getSerializableExtra("remote");
                // The title defaults to the lock serial. It is replaced by the lock name unless
                // the name is null, empty or the literal text "null"; a name of "null", for
                // example, leaves the serial shown.
                String showLockName = remoteMessage.getLockSn();
                if (remoteMessage.getLockName() != null && !"".equals(remoteMessage.getLockName()) && !"null".equals(remoteMessage.getLockName()))
                    showLockName = remoteMessage.getLockName();
                // 如果弹出框已经显示的话，直接更新队列
                if (dialog != null && dialog.isShowing()) {
                    // 把当前消息加入队列
                    CommandSender.addTask(DialogTaskUtils.createTask(userUniqueId, remoteMessage.getLockSn(), remoteMessage.getLockName(), 0, remoteMessage.getType(),
                            showLockName, remoteMessage.getContent(), 2, 0, 0));
                } else {
                    // With no dialog showing, the message is shown at once without becoming a
                    // queued task, so currentTaskId is not updated for it.
                    remoteTitleAndContent[0] = showLockName;
                    remoteTitleAndContent[1] = remoteMessage.getContent();
                    showDefaultDialog(24656,
                            remoteTitleAndContent);
                }
            }
        }
    };

    /**
     * 安装下载好的APP
     *
     * @param context
     * @param downloadId
     */
    private static void installDownloadedApk(Context context, long downloadId) {
        // Builds a view intent typed as an APK so the system installer handles it.
        Intent install = new Intent(Intent.ACTION_VIEW);
        DownloadManager dManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // DownloadManager returns null for a download that did not finish successfully, which
        // leads to the error log instead of an install.
        Uri downloadFileUri = dManager.getUriForDownloadedFile(downloadId);
        if (downloadFileUri != null) {
            Log.d("DownloadManager", downloadFileUri.toString());
            install.setDataAndType(downloadFileUri,
                    "application/vnd.android.package-archive");
            // NEW_TASK lets the install start from whatever Context the receiver hands in.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The installer gets read access to the content URI of the downloaded file.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
        } else {
            Log.e("DownloadManager", "下载失败");
        }
    }

    /**
     * 开始下载Apk
     *
     * @param url
     */
    public void startApkDownload(String url) {
        // 启动升级
        AppInfo.startDownload(url, BaseActivity.this,
                handler);
    }

    /**
     * 更新锁的状态
     */
    private void updateLockStatus(String virtualLockId, String sessionId) {
        // httpClient is created only in fetchSessionInfo, so this request relies on that method
        // having run earlier in the process.
        RequestParams params = new RequestParams();
        params.put("sessionId", sessionId);
        // 锁的虚拟ID
        params.put("lockId", virtualLockId);
        // Sends the session id and the virtual lock id to CLOSE_KEY_URL as query parameters on a
        // GET request.
        httpClient.get(BaseActivity.this,
                ApiUrls.CLOSE_KEY_URL, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  byte[] bytes) {
                        // The body is decoded with the platform default charset.
                        String result = new String(bytes);
                        // An empty body does nothing. Any non-empty body, whatever it says, counts
                        // as success and broadcasts a lock-status refresh.
                        if (result == null || result.equals("")) {

                        } else {
                            Intent intent = new Intent(
                                    "cn.quaravio.silk.UPDATE_LOCK_STATUS");
                            // The broadcast goes out with the NEW_TASK flag set, as it is built
                            // here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseActivity.this.sendBroadcast(intent);
                        }
                    }

                    // HTTP failures are silent: no message, no broadcast and no dialog.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  byte[] bytes, Throwable throwable) {

                    }
                });
    }

    /**
     * 获取服务器发送过来的软件信息 检测并升级客户端版本
     */
    public void fetchSessionInfo() {
        // The shared client is created once and then kept for every activity, including
        // updateLockStatus.
        if (httpClient == null) {
            httpClient = new AsyncHttpClient();
        }

        RequestParams params = new RequestParams();
        // mobileType 0 is sent with every version check.
        params.put("mobileType", 0);
        // data is the Base64 of a small JSON text. With versionCode 42, for example, the text is
        // {"versionCode":42}. Base64.DEFAULT wraps lines and ends the output with a newline.
        params.put("data",
                Base64.encodeToString(buildVersionInfo().getBytes(),
                        Base64.DEFAULT));
        // The response is handled in the callbacks below, which report back only through the
        // shared handler.
        httpClient.get(this, ApiUrls.CHECK_VERSION_URL,
                params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

                        // The body is decoded with the platform default charset before parsing.
                        String result = new String(responseBody);
                        // 解析消息
                        serverResponse = ResponseParser
                                .parseVersionInfo(result);
                        // Only a response parsed as successful produces a message. A parsed
                        // failure posts nothing at all, unlike an HTTP error.
                        if (serverResponse.isSuccess()) {

                            // 设置当前的客户端的版本
                            serverResponse
                                    .setCurrentVersion(AppInfo.getVersionName(BaseActivity.this));
                            // Code 4149 carries the parsed response, with this build's version
                            // name filled in, as msg.obj.
                            Message msg = new Message();
                            msg.what = 4149;
                            msg.obj = serverResponse;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

                        // Code 4150 reports a transport failure and carries no data.
                        handler.sendEmptyMessage(4150);
                    }
                });
    }

    /**
     * 创建用户版本信息
     *
     * @return 版本信息JSON
     */
    private String buildVersionInfo() {
        // Returns the empty string if building the JSON throws; the exception is swallowed.
        String result = "";
        try {
            JSONObject data = new JSONObject();
            // The version code comes from AppInfo for this app.
            data.put("versionCode", AppInfo.getVersionCode(this));
            result = data.toString();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 默认消除Dialog
     */
    public void dismissDialog() {
        // 如果pop窗口不为空并且已经显示出来
        if (dialog != null && dialog.isShowing()) {
            // 关闭窗口
            dialog.dismiss();
            // Clears the static field right away so a later showDialog starts from null; the
            // dismiss listener also clears it.
            dialog = null;
        }
    }

    /**
     * 显示Dialog
     *
     * @param type
     * @param text
     */
    public void showDefaultDialog(int type, String[] text) {
        // Uses no cancel listener, so cancelling by back or outside touch only closes the dialog.
        showDialog(type, text, null);
    }

    /**
     * 显示Dialog
     *
     * @param type
     * @param text
     * @param onCancelListener
     */
    public void showDialog(int type, String[] text, DialogInterface.OnCancelListener onCancelListener) {
        // Closes any dialog from any activity first, because the dialog field is static and only
        // one dialog is kept at a time.
        dismissDialog();
        // 获取窗口布局
        View parentView = LayoutInflater.from(this).inflate(
                R.layout.warning_dialog, null);

        // The screen metrics supply the width given to the content view below.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // widthPixels becomes the content view width, so the dialog body spans the full screen
        // width.
        int width = dm.widthPixels;// 框体的宽度
        int height = dm.heightPixels;// 框体的高度

        // A fresh Dialog is built on every call and replaces the static field.
        dialog = new Dialog(this,
                R.style.popup_dialog);

        // Runs when a cancelable dialog is closed by back or an outside touch. The open-Bluetooth
        // cancel button also calls it directly.
        dialog.setOnCancelListener(onCancelListener);
        // Dialog delivers onDismiss later, by message, so by then the field may already point to a
        // newer dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The identity check stops an old dialog's late dismiss from clearing a newer
                // dialog that showDialog has just stored.
                if (dialog == d) {
                    dialog = null;
                }
            }
        });

        // The window is set to full width, content-wrapping height and centered before the content
        // is attached.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;// 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;// 高度
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        // The framework requires window features to be requested before setContentView; moving
        // this line below it throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(parentView, new ViewGroup.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT));

        // These three types block both back and outside touches, so only their own buttons can
        // close them.
        if (type == 24625
                || type == 24638
                || type == 24647) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }

        // 获取load_picture对象
        RelativeLayout load_picture_ly = (RelativeLayout) parentView
                .findViewById(R.id.load_picture_ly);
        // 远程钥匙操作结果对象
        LinearLayout remote_key_opt_result_ly = (LinearLayout) parentView
                .findViewById(R.id.remote_key_opt_result_ly);
        // 获取等待对象
        LinearLayout wait_fail = (LinearLayout) parentView
                .findViewById(R.id.wait_fail);
        // ip限制对象
        LinearLayout ip_lock = (LinearLayout) parentView
                .findViewById(R.id.ip_lock);
        // 重置密码对象
        LinearLayout reset_pwd = (LinearLayout) parentView
                .findViewById(R.id.reset_pwd_ly);
        // 告警对象
        LinearLayout warning_ly = (LinearLayout) parentView
                .findViewById(R.id.warning_ly);

        // 更新锁Dialog
        LinearLayout update_lock_ly = (LinearLayout) parentView
                .findViewById(R.id.update_lock_ly);

        // The lock_update_remark_2 text inside the lock update section is chosen by the reminder
        // flag in branch 24622.
        TextView lock_remark_2 = (TextView) parentView
                .findViewById(R.id.lock_update_remark_2);

        // 新版本Dialog
        RelativeLayout new_version_ly = (RelativeLayout) parentView
                .findViewById(R.id.new_version_ly);

        // 打开蓝牙设备对象
        LinearLayout open_ble_ly = (LinearLayout) parentView
                .findViewById(R.id.open_ble_ly);

        // 基本告警对象
        LinearLayout base_warning_remark = (LinearLayout) parentView
                .findViewById(R.id.base_warning_remark);

        // Android 支持链接
        LinearLayout link_android_support = (LinearLayout) parentView
                .findViewById(R.id.link_android_support);
        // 关闭锁对象
        LinearLayout lock_close_ly = (LinearLayout) parentView
                .findViewById(R.id.lock_close_ly);
        TextView lock_close_content = (TextView) parentView
                .findViewById(R.id.lock_close_content);
        TextView lock_test_cancel = (TextView) parentView
                .findViewById(R.id.lock_test_cancel);
        TextView close_lock_ok = (TextView) parentView
                .findViewById(R.id.close_lock_ok);

        // 远程控制钥匙结果Title
        TextView remote_opt_key_title = (TextView) parentView
                .findViewById(R.id.remote_opt_key_title);

        // 远程控制钥匙结果内容
        TextView remote_opt_key_result_content = (TextView) parentView
                .findViewById(R.id.remote_opt_key_result_content);

        // 远程控制钥匙确认按钮
        TextView remote_opt_key_result_confirm = (TextView) parentView
                .findViewById(R.id.remote_opt_key_result_confirm);

        // 显示登录失败的内容
        TextView login_fail_content = (TextView) parentView
                .findViewById(R.id.login_fail_content);
        TextView btn_i_known = (TextView) parentView
                .findViewById(R.id.btn_i_known);
        TextView continue_opt = (TextView) parentView
                .findViewById(R.id.continue_opt);

        // 显示告警的内容
        TextView warning_content = (TextView) parentView
                .findViewById(R.id.warning_content);
        TextView reset_pwd_confirm = (TextView) parentView
                .findViewById(R.id.reset_pwd_confirm);
        TextView ip_title = (TextView) parentView.findViewById(R.id.ip_title);
        TextView ip_content = (TextView) parentView
                .findViewById(R.id.ip_content);
        TextView ip_confirm = (TextView) parentView
                .findViewById(R.id.ip_confirm);

        // 当前版本号
        TextView current_version = (TextView) parentView
                .findViewById(R.id.current_version);
        // 新版本号
        TextView newVersionName = (TextView) parentView
                .findViewById(R.id.newVersionName);
        // 升级提示信息
        TextView update_content = (TextView) parentView
                .findViewById(R.id.update_content);

        // apk 大小
        final TextView apk_size = (TextView) parentView
                .findViewById(R.id.apk_size);
        // 取消更新按钮
        ImageView cancel_update = (ImageView) parentView
                .findViewById(R.id.cancel_update);
        // 确认升级版本按钮
        TextView confirm_update = (TextView) parentView
                .findViewById(R.id.confirm_update);

        // 显示告警的title
        TextView warning_title = (TextView) parentView
                .findViewById(R.id.warning_title);
        // 显示告警的内容
        TextView warning_content_2 = (TextView) parentView
                .findViewById(R.id.tvContent);

        // 锁当前版本

        TextView current_lock_version = (TextView) parentView
                .findViewById(R.id.current_lock_version);

        TextView new_lock_version = (TextView) parentView
                .findViewById(R.id.new_lock_version);

        // 锁升级信息

        TextView update_lock_content = (TextView) parentView
                .findViewById(R.id.update_lock_content);

        // 阅读并确认

        TextView read_confirm = (TextView) parentView
                .findViewById(R.id.read_confirm);

        // 关闭按钮
        ImageView btn_close = (ImageView) parentView
                .findViewById(R.id.btn_close);

        // 登录失败确认按钮
        TextView login_fail = (TextView) parentView
                .findViewById(R.id.login_fail);

        // 取消开启蓝牙设备按钮
        TextView cancel_open = (TextView) parentView
                .findViewById(R.id.cancel_open);

        // 开启蓝牙设备按钮
        TextView open_ble = (TextView) parentView.findViewById(R.id.open_ble);
        /**
         * 设定Content的Layout的显示区域
         */
        if (type == 24617) { // 显示加载图片
            // The loading-picture type reads nothing from text, so callers may pass null.
            base_warning_remark.setVisibility(View.GONE);
            remote_key_opt_result_ly.setVisibility(View.GONE);
            ip_lock.setVisibility(View.GONE);
            reset_pwd.setVisibility(View.GONE);
            load_picture_ly.setVisibility(View.VISIBLE);
            wait_fail.setVisibility(View.GONE);
            lock_close_ly.setVisibility(View.GONE);
            warning_ly.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.GONE);
            open_ble_ly.setVisibility(View.GONE);
        } else if (type == 17 || type == 7
                || type == 53
                || type == 54
                || type == 16
                || type == 14) {
            // 显示警告提示
            remote_key_opt_result_ly.setVisibility(View.GONE);
            base_warning_remark.setVisibility(View.GONE);
            ip_lock.setVisibility(View.GONE);
            lock_close_ly.setVisibility(View.GONE);
            reset_pwd.setVisibility(View.GONE);
            warning_ly.setVisibility(View.VISIBLE);
            // Only the warning section wires btn_close here.
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.this.dismissDialog();
                }
            });
            load_picture_ly.setVisibility(View.GONE);
            wait_fail.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.GONE);
            open_ble_ly.setVisibility(View.GONE);
            // Warning types need at least two entries: the title first and the content second.
            String title = text[0];
            String content = text[1];
            warning_title.setText(title);
            warning_content_2.setText(content);

        } else if (type == 24621) {
            // 显示登录失败的提示
            remote_key_opt_result_ly.setVisibility(View.GONE);
            base_warning_remark.setVisibility(View.GONE);
            ip_lock.setVisibility(View.GONE);
            lock_close_ly.setVisibility(View.GONE);
            reset_pwd.setVisibility(View.GONE);
            load_picture_ly.setVisibility(View.GONE);
            // The login-failure section is the only layout here that tolerates a null text array.
            wait_fail.setVisibility(View.VISIBLE);
            warning_ly.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.GONE);
            open_ble_ly.setVisibility(View.GONE);

            if (text != null) {
                // Only the first entry is shown as the failure message.
                String content = text[0];
                login_fail_content.setText(content);
            }

            login_fail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BaseActivity.this.dismissDialog();
                }

            });
        } else if (type == 24622) {
            // The lock update section needs four entries: current version, new version, details
            // and a reminder flag.
            base_warning_remark.setVisibility(View.GONE);
            remote_key_opt_result_ly.setVisibility(View.GONE);
            ip_lock.setVisibility(View.GONE);
            reset_pwd.setVisibility(View.GONE);
            load_picture_ly.setVisibility(View.GONE);
            wait_fail.setVisibility(View.GONE);
            warning_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.GONE);
            lock_close_ly.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.VISIBLE);
            open_ble_ly.setVisibility(View.GONE);
            // 锁当前版本
            String current_version_num = text[0];
            String new_version_num = text[1];
            String update_content_info = text[2];
            String lock_remind = text[3];
            current_lock_version.setText(current_version_num);
            new_lock_version.setText(new_version_num);
            // The flags "0" and "1" both pick remind_1; any other value, null included, picks
            // remind_2. For example, "2" shows remind_2.
            if ("0".equals(lock_remind)) {
                lock_remark_2.setText(R.string.lock_info_up_remind_1);
            } else if ("1".equals(lock_remind)) {
                lock_remark_2.setText(R.string.lock_info_up_remind_1);
            } else {
                lock_remark_2.setText(R.string.lock_info_up_remind_2);
            }
            update_lock_content.setText(update_content_info);
            read_confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 关闭Popup
                    BaseActivity.this.dismissDialog();
                }
            });
        } else if (type == 24624) {
            // The app update section needs five entries. Index 3 is the download URL and index 4
            // the package size text.
            base_warning_remark.setVisibility(View.GONE);
            remote_key_opt_result_ly.setVisibility(View.GONE);
            ip_lock.setVisibility(View.GONE);
            lock_close_ly.setVisibility(View.GONE);
            reset_pwd.setVisibility(View.GONE);
            load_picture_ly.setVisibility(View.GONE);
            wait_fail.setVisibility(View.GONE);
            warning_ly.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.VISIBLE);
            open_ble_ly.setVisibility(View.GONE);
            // APK当前版本
            String current_version_num = text[0];
            String new_version_num = text[1];
            String update_content_info = text[2];
            // Kept final so the confirm listener can start the download with it.
            final String update_url_2 = text[3];
            String package_size = text[4];

            // The size is shown after a fixed label exactly as passed, without formatting.
            apk_size.setText("安装包大小：" + package_size);
            current_version.setText(current_version_num);
            newVersionName.setText(new_version_num);
            update_content.setText(update_content_info);
            cancel_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the stored counter, defaulting to 0.
                    int count = PrefUtils.getInt(
                            "update_app_need_dialog", 0);
                    int newCount = 0;
                    // A count below 5 is written back unchanged; 5 or more is reset to 0. For
                    // example, 3 stays 3 and 7 becomes 0. This handler never increments it.
                    if (count < 5) {
                        newCount = count;
                    }
                    PrefUtils.putInt(
                            "update_app_need_dialog", newCount);
                    // 关闭Popup
                    BaseActivity.this.dismissDialog();
                }
            });
            confirm_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming resets the counter before the download starts, then the dialog
                    // closes.
                    PrefUtils.putInt("update_app_need_dialog", 0);
                    // 启动下载
                    startApkDownload(update_url_2);
                    // 隐藏框体
                    BaseActivity.this.dismissDialog();
                }
            });

        } else if (type == 24625) {
            // 关闭基本警告
            base_warning_remark.setVisibility(View.GONE);
            remote_key_opt_result_ly.setVisibility(View.GONE);
            lock_close_ly.setVisibility(View.GONE);
            ip_lock.setVisibility(View.GONE);
            reset_pwd.setVisibility(View.GONE);
            load_picture_ly.setVisibility(View.GONE);
            wait_fail.setVisibility(View.GONE);
            warning_ly.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.GONE);
            // This Bluetooth prompt is one of the non-cancelable types, so only its two buttons
            // close it.
            open_ble_ly.setVisibility(View.VISIBLE);

            // 取消按钮
            cancel_open.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // dismissDialog clears the static field first, so onCancel below is passed
                    // that cleared field, which is null.
                    BaseActivity.this.dismissDialog();
                    if (onCancelListener != null) {
                        onCancelListener.onCancel(dialog);
                    }
                }
            });
            // 进行蓝牙设备开启
            open_ble.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BaseActivity.this.dismissDialog();
                    Intent btIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The result arrives in onActivityResult under BLUETOOTH_REQUEST_CODE.
                    startActivityForResult(btIntent, BLUETOOTH_REQUEST_CODE);
                }
            });
        } else if (type == 24627 || type == 24628) {
            base_warning_remark.setVisibility(View.GONE);
            lock_close_ly.setVisibility(View.GONE);
            remote_key_opt_result_ly.setVisibility(View.GONE);
            // Types 24627 and 24628 share the IP section with both a title and content. Its
            // confirm button logs the user out.
            ip_lock.setVisibility(View.VISIBLE);
            reset_pwd.setVisibility(View.GONE);
            load_picture_ly.setVisibility(View.GONE);
            wait_fail.setVisibility(View.GONE);
            warning_ly.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.GONE);
            open_ble_ly.setVisibility(View.GONE);
            // IP Title
            String title = text[0];
            String content = text[1];
            ip_title.setText(title);
            // IP 内容
            ip_content.setText(content);
            // IP 确认
            ip_confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Logout order: close the dialog, clear the login flag and session id, stop
                    // push delivery, close every activity, then clear the remaining user data.
                    BaseActivity.this.dismissDialog();
                    // 设定用户为未登录
                    PrefUtils.putBoolean("is_user_login", false);
                    PrefUtils.putString(
                            "user_session_id", "");
                    // 注销当前的推送
                    JPushInterface.stopPush(TApplication
                            .getInstance().getApplicationContext());
                    TApplication.getInstance()
                            .finishAllActivities();
                    ToastUtils.clearUserData(BaseActivity.this);

                }

            });
        } else if (type == 24629) {
            base_warning_remark.setVisibility(View.GONE);
            lock_close_ly.setVisibility(View.GONE);
            remote_key_opt_result_ly.setVisibility(View.GONE);
            ip_lock.setVisibility(View.GONE);
            // The reset-password section reads nothing from text; its button only closes the
            // dialog.
            reset_pwd.setVisibility(View.VISIBLE);
            load_picture_ly.setVisibility(View.GONE);
            wait_fail.setVisibility(View.GONE);
            warning_ly.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.GONE);
            open_ble_ly.setVisibility(View.GONE);
            // 显示确认按钮
            reset_pwd_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 关闭Popup
                    BaseActivity.this.dismissDialog();
                }
            });

        }

        // This starts a second, separate if-chain. Because the type values differ, at most one
        // branch of either chain runs. A type that matches none, such as 24647, keeps the inflated
        // layout's own visibility.
        if (type == 24632) {
            base_warning_remark.setVisibility(View.GONE);
            lock_close_ly.setVisibility(View.GONE);
            remote_key_opt_result_ly.setVisibility(View.GONE);
            // Reuses the IP section with its title hidden and only text[0] shown. Unlike 24627 and
            // 24628, confirming here just closes the dialog.
            ip_lock.setVisibility(View.VISIBLE);
            reset_pwd.setVisibility(View.GONE);
            load_picture_ly.setVisibility(View.GONE);
            wait_fail.setVisibility(View.GONE);
            warning_ly.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.GONE);
            open_ble_ly.setVisibility(View.GONE);
            // IP Title
            ip_title.setVisibility(View.GONE);
            // IP 内容
            ip_content.setText(text[0]);
            ip_confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BaseActivity.this.dismissDialog();
                }
            });
        } else if (type == 24638) {
            base_warning_remark.setVisibility(View.VISIBLE);
            lock_close_ly.setVisibility(View.GONE);
            remote_key_opt_result_ly.setVisibility(View.GONE);
            ip_lock.setVisibility(View.GONE);
            reset_pwd.setVisibility(View.GONE);
            load_picture_ly.setVisibility(View.GONE);
            wait_fail.setVisibility(View.GONE);
            warning_ly.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.GONE);
            open_ble_ly.setVisibility(View.GONE);
            ip_title.setVisibility(View.GONE);
            btn_i_known.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.this.dismissDialog();
                    // Plain finish leaves any receiver unregistration to onDestroy.
                    BaseActivity.this.finish();
                }
            });
            continue_opt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.this.dismissDialog();
                }
            });

        } else if (type == 24651) { // 即将关闭钥匙

            remote_key_opt_result_ly.setVisibility(View.GONE);
            base_warning_remark.setVisibility(View.GONE);
            // The key-closing section needs the message in text[0] and the virtual lock id in
            // text[1].
            lock_close_ly.setVisibility(View.VISIBLE);
            ip_lock.setVisibility(View.GONE);
            reset_pwd.setVisibility(View.GONE);
            load_picture_ly.setVisibility(View.GONE);
            wait_fail.setVisibility(View.GONE);
            warning_ly.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.GONE);
            open_ble_ly.setVisibility(View.GONE);
            String content = text[0];
            final String virtualLockId = text[1];
            lock_close_content.setText(content);
            lock_test_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling still asks listeners to refresh the lock status.
                    BaseActivity.this.dismissDialog();
                    Intent intent = new Intent(
                            "cn.quaravio.silk.UPDATE_LOCK_STATUS");
                    BaseActivity.this.sendBroadcast(intent);
                }
            });

            close_lock_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 关闭当前窗体
                    BaseActivity.this.dismissDialog();
                    // Closing sends the stored session id to updateLockStatus, which broadcasts a
                    // refresh only if the server answers with a non-empty body.
                    updateLockStatus(virtualLockId,
                            PrefUtils.getString("user_session_id"));
                }
            });
        } else if (type == 24656) { // 远程管理钥匙反馈

            lock_close_ly.setVisibility(View.GONE);
            base_warning_remark.setVisibility(View.GONE);
            // Remote key management result, used both by the receiver and by showNextDialogTask's
            // queue.
            remote_key_opt_result_ly.setVisibility(View.VISIBLE);
            ip_lock.setVisibility(View.GONE);
            reset_pwd.setVisibility(View.GONE);
            load_picture_ly.setVisibility(View.GONE);
            wait_fail.setVisibility(View.GONE);
            warning_ly.setVisibility(View.GONE);
            update_lock_ly.setVisibility(View.GONE);
            new_version_ly.setVisibility(View.GONE);
            open_ble_ly.setVisibility(View.GONE);
            String title = text[0];
            String content = text[1];

            remote_opt_key_title.setText(title);
            remote_opt_key_result_content.setText(content);
            // Content of 14 or more characters is left-aligned; shorter content is centered. For
            // example, a four-character message is centered.
            if (content.length() >= 14) {
                remote_opt_key_result_content.setGravity(Gravity.LEFT);
            } else {
                remote_opt_key_result_content.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            remote_opt_key_result_confirm
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 隐藏当前框子，展示下一个框子
                            BaseActivity.this.showNextDialogTask();
                            Intent intent = new Intent(
                                    "cn.quaravio.silk.UPDATE_LOCK_STATUS");
                            BaseActivity.this.sendBroadcast(intent);
                        }
                    });

        }

        // The dialog appears only after all window and content settings are in place.
        dialog.show();
    }

    /**
     * 关闭等待窗体
     */
    public void dismissWaitPopup() {
        // 如果pop窗口不为空并且已经显示出来
        if (popupWindow != null && popupWindow.isShowing()) {
            // 关闭窗口
            popupWindow.dismiss();
        }
        // The field is cleared even for a popup that was not showing, so showWaitPopup always
        // builds a new popup.
        popupWindow = null;
    }

    /**
     * 显示等待窗口
     */
    public void showWaitPopup(View view, int type) {
        // dismissWaitPopup leaves popupWindow null, so the creation check below always creates a
        // new PopupWindow.
        this.dismissWaitPopup();

        // 获取窗口布局
        View parentView = ((LayoutInflater) view.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.wait_progressbar, null);

        RelativeLayout layout_wait = (RelativeLayout) parentView
                .findViewById(R.id.wait_show);
        // Only type 24613 forces wait_show visible; other types keep the layout's default
        // visibility.
        if (type == 24613) {
            layout_wait.setVisibility(View.VISIBLE);
        }
        // 创建一个PopupWindow
        // 参数1：contentView 指定PopupWindow的内容
        // 参数2：width 指定PopupWindow的width
        // 参数3：height 指定PopupWindow的height
        if (popupWindow == null) {
            popupWindow = new PopupWindow(parentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A focusable popup takes input focus from the activity while it is shown.
        popupWindow.setFocusable(true);
        // 参数1:view 是依附的View
        // 参数2:相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等）
        // 参数3:xOff 相当于屏幕左上角的x坐标的偏移量
        // 参数4:yOff 相当于屏幕左上角的y坐标的偏移量
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, -150);

    }

    // 当Activity关闭时，释放资源
    @Override
    protected void onDestroy() {
        // Removes this instance from the application's list of open activities.
        super.onDestroy();
        TApplication.getInstance().removeActivity(this);
        // 注销掉监听器
        if (this.mBroadcastFilter != null && this.getClass().getSimpleName().equalsIgnoreCase("MainActivity")) {
            // 注销广播接收器
            this.unregisterReceiver(receiver);
        }
        // 清除Handler中的任务
        if (handler != null) {
            // Clears every pending message and callback on the static handler, including ones
            // posted for other activities that are still alive.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * 默认后台任务处理
     *
     * @param msg
     */
    protected abstract void handleCommonMessage(Message msg);

}
