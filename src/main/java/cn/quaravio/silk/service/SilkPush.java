/*
 * Runs as a background service that queues lock-authorisation tasks, uploads them over HTTP and
 * reacts to session and connectivity changes. Start commands and HTTP callbacks are turned into
 * messages on one Handler, which routes each message code to queueing, syncing, remote-task
 * download, a lock-status broadcast or login-conflict handling. Tasks are persisted through
 * LockTaskSender first, then drained one at a time from the in-memory pendingTasks list, reloaded
 * from storage after every successful upload. The syncing flag is shared by these paths so that
 * only one drain loop runs at a time. A broadcast receiver turns session-check requests into a
 * server check and network changes into a new sync.
 */
package cn.quaravio.silk.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.LockNetTask;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.db.LockTaskSender;
import cn.quaravio.silk.db.RemoteMessageStore;
import cn.quaravio.silk.ui.ExitActivity;
import cn.quaravio.silk.ui.LoginActivity;
import cn.quaravio.silk.utils.DateUtils2;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service only: onBind returns null, so clients talk to it through start intents and
 * broadcasts.
 */
public class SilkPush extends Service {

    /**
     * Taken from the application instance in the constructor, because the service's own base
     * context is not attached until after construction.
     */
    private Context appContext;
    private AsyncHttpClient httpClient;
    private Handler handler;
    private String userUniqueId;
    private Timer syncTimer;
    private PollTask pollTask;

    private NotificationManager notificationManager;
    private final String tag = SilkPush.class.getSimpleName();

    private final long longInterval = 30 * 60 * 1000;
    private final long pollPeriod = 5 * 1000;

    /**
     * In-memory copy of the stored task queue; it is rebuilt from storage on each syncMessageId
     * message and shrunk on upload failure.
     */
    private ArrayList<LockNetTask> pendingTasks;
    private SessionReceiver sessionReceiver;
    private boolean needsRefresh = true;

    /**
     * Handler message code that reloads pendingTasks from storage and submits the first task.
     */
    private final int syncMessageId = 291;

    /**
     * Set to true by whichever path starts a sync and cleared only when submitNextTask finds the
     * list empty, so a second trigger during a running loop does nothing.
     */
    private boolean syncing = false;

    /**
     * Orders tasks by ascending type. For types [163, 8199, 161] the result is [161, 163, 8199]:
     * user data, then key data, then the session submit.
     */
    Comparator taskComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareTasks((LockNetTask) o1, (LockNetTask) o2);
        }

        public int compareTasks(LockNetTask task, LockNetTask task1) {
            return task.getType() > task1.getType() ? 1
                    : (task.getType() < task1.getType() ? -1 : 0);
        }
    };

    public SilkPush() {
        appContext = TApplication.getInstance().getApplicationContext();

        notificationManager = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs pollTask every pollPeriod (5 s), with the first run after a 5 s delay, on the
        // Timer's own thread.
        if (syncTimer == null && pollTask == null) {
            pollTask = new PollTask();
            syncTimer = new Timer();
            syncTimer.schedule(pollTask, pollPeriod, pollPeriod);
        }

        // One receiver handles both the app's session-check action and system connectivity
        // changes; onDestroy unregisters it.
        if (sessionReceiver == null) {
            sessionReceiver = new SessionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cn.quaravio.silk.SYSTEM_CHECK_SESSION_IS_ACTIVE");
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(sessionReceiver, intentFilter);
        }

        httpClient = new AsyncHttpClient();
        handler = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                // msg.what is the int extra read in onStartCommand, or a code sent by this class's
                // own HTTP callbacks and receiver. Codes with no case here, such as 0 from a start
                // intent without the extra, are dropped.
                switch (msg.what) {
                    case 161:
                    // 161 and 163 both carry a LockNetTask in the start intent; its type later
                    // picks the upload URL.
                    case 163:
                        LockNetTask task = (LockNetTask) ((Intent) msg.obj)
                                .getSerializableExtra("cn.quaravio.silk.P_USER_AUTH_TAG");
                        if (task != null) {
                            queueLockTask(task);
                            if (TApplication.getInstance().debugMode)
                                Log.i(tag, "收到门锁数据，准备提交");
                        }
                        break;
                    case syncMessageId:
                        // Storage is the source of truth: reloading here picks up tasks saved
                        // while a loop was running and drops those deleted after success.
                        pendingTasks = LockTaskSender.loadTasks(PrefUtils
                                .getString("user_unique_id"));
                        submitNextTask();
                        break;

                    case 24637:

                        Intent broadcast = new Intent("cn.quaravio.silk.UPDATE_LOCK_STATUS");
                        broadcast.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(broadcast);
                        // needsRefresh is set on this path after the status broadcast goes out.
                        needsRefresh = true;
                        break;

                    case 24654:
                        fetchRemoteTasks();
                        break;

                    case 4172: {
                        ArrayList<RemoteMessage> remoteMessages = (ArrayList<RemoteMessage>) msg.obj;
                        if (TApplication.getInstance().debugMode)
                            Log.i(tag, "检查云端是否有任务");
                        // Each message is looked up by lock serial, user id and task id, so one
                        // already stored is skipped and RemoteUnlockService is started only for
                        // new ones. userUniqueId was set by fetchRemoteTasks just before this
                        // message was sent.
                        for (int i = 0; i < remoteMessages.size(); i++) {
                            RemoteMessage remoteMessage = remoteMessages.get(i);
                            Log.i(tag, "2秒中检查到远程任务个数：" + remoteMessages.size());

                            String taskId = remoteMessage.getTid();
                            RemoteMessage reloadRM = RemoteMessageStore.findMessage(
                                    remoteMessage.getLockSn(), userUniqueId, taskId);
                            if (reloadRM == null) {
                                if (TApplication.getInstance().debugMode)
                                    Log.i(tag, "本地拉取远程开锁任务： " + "门锁编号：" +
                                            remoteMessage.getLockSn() + "   任务ID："
                                            + remoteMessage.getTid() + "  任务产生时间："
                                            + DateUtils2.formatTime(remoteMessage.getTimestampe()) + "  拉取任务时间："+DateUtils2.formatTime(System.currentTimeMillis()));
                                // Saved before the service starts, so RemoteUnlockService can find
                                // the message in the store.
                                RemoteMessageStore.saveMessage(remoteMessage);
                                // 启动远程开锁服务

                                Intent intent = new Intent(appContext,RemoteUnlockService.class);
                                appContext.startService(intent);
                            }
                        }
                        break;
                    }

                    case 24658: {
                        handleLoginConflict();
                        break;
                    }
                }
            }
        };

    }

    /**
     * Drains the queue one task at a time. After a successful post the task is deleted from
     * storage and the list reloaded through syncMessageId; after a failure it is removed only from
     * memory, so it stays stored and is retried on the next sync. The loop ends, and syncing
     * clears, when the list is null or empty.
     */
    private void submitNextTask() {
        if (pendingTasks == null || pendingTasks.size() == 0) {
            syncing = false;
            return;
        }
        // Sorted on every step because the list may have just been reloaded from storage.
        sortTasks();

        final LockNetTask task = pendingTasks.get(0);
        String url = "";
        if (task.getType() == 161) {
            url = ApiUrls.USER_AUTH_URL;
            if (TApplication.getInstance().debugMode)
                Log.i(tag, "提交用户数据...");
        } else if (task.getType() == 163) {
            url = ApiUrls.LOCK_AUTH_URL;
            if (TApplication.getInstance().debugMode)
                Log.i(tag, "提交钥匙数据...");
        } else if (task.getType() == 8199) {
            String sessionId = PrefUtils.getString("user_session_id");
            if (sessionId == null || TextUtils.isEmpty(sessionId)) {
                pendingTasks.remove(task);
                submitNextTask();
            } else {
                submitSessionTask(sessionId, task);
            }
            return;
        }

        RequestParams params = new RequestParams();
        params.put("data", task.getData());

        params.put("sign", task.getSign());
        params.put("uid", task.getLockSn());
        // The session id is sent with every upload so the server can tie the lock data to the
        // logged-in user.
        params.put("sid", PrefUtils.getString("user_session_id"));

        httpClient.post(this, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers,
                                    byte[] bytes) {
                String response = new String(bytes);
                // The parsed status is only logged; deletion and the reload follow whatever its
                // value.
                int status = ResponseParser.parseSubmitStatus(response);
                if (TApplication.getInstance().debugMode)
                    Log.i(tag, " 提交结果：" + status);

                LockTaskSender.deleteTask(task.getMobileId(),
                        task.getLockSn(), task.getType());
                handler.sendEmptyMessage(syncMessageId);
            }

            @Override
            public void onFailure(int i, Header[] headers,
                                   byte[] bytes, Throwable throwable) {
                if (TApplication.getInstance().debugMode)
                    Log.i(tag, " 提交结果：" + i);
                pendingTasks.remove(task);
                submitNextTask();
            }
        });
    }

    private void sortTasks() {
        // List.sort is a default method from API 24; older releases fall back to Collections.sort,
        // and both keep equal types in their existing order.
        if (Build.VERSION.SDK_INT >= 24)
            pendingTasks.sort(taskComparator);
        else
            Collections.sort(pendingTasks, taskComparator);
    }

    private void queueLockTask(final LockNetTask task) {
        // Saved before any network check, so a task received offline waits in storage until a
        // later sync.
        LockTaskSender.saveTask(task);
        if (NetworkUtils.isNetworkAvailable() && !syncing) {
            syncing = true;
            handler.sendEmptyMessage(syncMessageId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which this check
        // skips.
        if (intent != null) {
            int message = intent.getIntExtra("cn.quaravio.silk.SYSTEM_P_UPLOAD_P_LOCK_AUTH_INFO", 0);
            Message msg = new Message();
            msg.obj = intent;
            msg.what = message;
            handler.sendMessage(msg);
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling both the Timer and the task stops further runs and ends the timer thread.
        if (syncTimer != null && pollTask != null) {
            syncTimer.cancel();
            pollTask.cancel();
        }

        if (sessionReceiver != null)
            unregisterReceiver(sessionReceiver);
    }

    /**
     * Clears the local user file named after the user id with ".txt", stops JPush, marks the user
     * logged out and stops the Bluetooth and remote-unlock services before telling the user.
     */
    private void handleLoginConflict() {
        // 删除本地数据
        FileUtils.deleteFile(this, PrefUtils
                .getString("user_unique_id") + ".txt");

        // 停止极光推送
        JPushInterface.stopPush(this);
        PrefUtils.putBoolean("is_user_login", false);
        BluetoothService.stop(this);
        stopService(new Intent(this,RemoteUnlockService.class));

        // In the background a notification is shown, since an activity start would appear over
        // another app; in the foreground ExitActivity shows the message at once.
        if (isOtherAppOnTop(appContext)) {
            RemoteMessage remoteMessage = new RemoteMessage();
            remoteMessage.setType(71);
            remoteMessage.setTitle("异地登录冲突");
            remoteMessage.setDigest("您的账号已在其他设备上登录，请确认账号安全。");
            remoteMessage.setContent("您的账号已在其他设备上登录，请确认账号安全。");
            showNotification(remoteMessage);
        } else {
            Intent exit = new Intent(appContext, ExitActivity.class);
            exit.putExtra("content", "您的账号已在其他设备上登录，请确认账号安全。");
            // Required to start an activity from a non-activity context.
            exit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(exit);
        }
    }

    private void showNotification(RemoteMessage remoteMessage) {
        int type = remoteMessage.getType();

        Intent intent = null;
        // Only type 71 gets a target; the login conflict builds exactly that type, so tapping
        // opens LoginActivity.
        if (type == 71) {
            intent = new Intent(appContext, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(appContext, "1")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage.getTitle())
                .setContentText(remoteMessage.getDigest())
                .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent).build();
        // A fixed id means each new notification replaces the one shown before.
        notificationManager.notify(211, notification);
    }

    class PollTask extends TimerTask {

        @Override
        public void run() {
        }
    }

    /**
     * Submits the stored session id with the task's lock serial. The result code is only logged;
     * success and failure then go through the same delete-and-reload or drop-and-continue steps as
     * submitNextTask.
     */
    private void submitSessionTask(String sessionId, final LockNetTask task) {
        RequestParams params = new RequestParams();
        params.put("sessionId", sessionId);
        params.put("lockId", task.getLockSn());

        httpClient.post(this, ApiUrls.MOBILE_SUBMIT_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers,
                                   byte[] bytes) {
                String response = new String(bytes);
                HashMap<String, String> result = ResponseParser
                        .parseResultMap(response);
                Log.i(tag, "获取手机提交结果：" + result.get("code"));
                LockTaskSender.deleteTask(task.getMobileId(),
                        task.getLockSn(), task.getType());
                handler.sendEmptyMessage(syncMessageId);
            }

            @Override
            public void onFailure(int i, Header[] headers,
                                   byte[] bytes, Throwable throwable) {
                pendingTasks.remove(task);
                submitNextTask();
            }
        });
    }

    /**
     * Stores the current user id first so the 4172 handling can match downloaded tasks against it.
     * A parsed list is posted as 4172; a null parse or a failed request sends 4173.
     */
    private void fetchRemoteTasks() {
        userUniqueId = PrefUtils.getString("user_unique_id");
        RequestParams params = new RequestParams();
        params.put("sid", PrefUtils.getString("user_session_id"));
        httpClient.post(this, ApiUrls.REMOTE_TASK_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String response = new String(bytes);
                ArrayList<RemoteMessage> remoteMessages = ResponseParser
                        .parseRemoteMessages(appContext, response);
                if (remoteMessages == null) {
                    handler.sendEmptyMessage(4173);
                } else {
                    Message msg = new Message();
                    msg.what = 4172;
                    msg.obj = remoteMessages;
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
     * Posts the session id and treats any nonzero parsed status as a login from another device,
     * which leads to handleLoginConflict on the handler.
     */
    private void checkSession(String sid) {
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        httpClient.post(this, ApiUrls.REMOTE_TASK_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String response = new String(bytes);
                int status = ResponseParser.parseSessionStatus(response);
                if (status != 0) {
                    handler.sendEmptyMessage(24658);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                handler.sendEmptyMessage(4173);
            }
        });
    }

    public boolean isOtherAppOnTop(Context context) {
        // From API 21 getRunningTasks lists only this app's own tasks, so this process's own state
        // is read instead: another app is on top unless this one is in the foreground.
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        return state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    class SessionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Switching on a String throws NullPointerException if the action is null; both
            // registered actions always set one.
            switch (action) {
                case "cn.quaravio.silk.SYSTEM_CHECK_SESSION_IS_ACTIVE":
                    checkSession(PrefUtils.getString("user_session_id"));
                    break;

                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // A connectivity change starts a sync unless one is already running; queued
                    // tasks stored while offline are picked up by the reload.
                    if (!syncing) {
                        syncing = true;
                        handler.sendEmptyMessage(syncMessageId);
                    }
                    break;
            }
        }
    }
}
