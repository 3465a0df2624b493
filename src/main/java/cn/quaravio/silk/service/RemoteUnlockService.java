/*
 * Runs as a background service while remote unlock tasks are stored for the current user. It polls
 * the store every 2 seconds on a Timer and routes all work through one Handler keyed by integer
 * message codes. Each poll either dispatches the task at a shared cursor, which submits it or asks
 * the server for its status, or checks one stored task for a local timeout while a reply is still
 * pending. Server replies, timeouts and broadcasts come back as handler messages that remove
 * finished tasks, move the cursor, post or cancel notifications, and start or stop sound and
 * vibration. When the store is empty, finishTask stops the timer and the service, and onDestroy
 * resets prefs and broadcasts a lock status update.
 */
package cn.quaravio.silk.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.db.RemoteMessageStore;
import cn.quaravio.silk.ui.NotiListActivity;
import cn.quaravio.silk.ui.RemoteTaskActivity;
import cn.quaravio.silk.utils.DateUtils2;
import cn.quaravio.silk.utils.FileUtils;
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

public class RemoteUnlockService extends Service {

    /**
     * pollTask and pollTimer are set together and nulled together; onStartCommand starts a new
     * timer only when both are null, and finishTask nulls both.
     */
    private Timer pollTimer;
    private TaskPollTask pollTask = null;
    private Handler messageHandler = null;
    private AsyncHttpClient httpClient;
    /**
     * Snapshot of the store, replaced on every poll tick. Handler cases index into it with
     * taskIndex, so after a removal it can hold more entries than the store until the next tick.
     */
    private ArrayList<RemoteMessage> remoteMessages;
    /**
     * Cursor into remoteMessages. Removals decrement it, so it can reach -1. Each reader clamps it
     * back to 0 before use, and every increment wraps to 0 at the store count.
     */
    private int taskIndex;
    private NotificationManager notificationManager;
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Gate between poll ticks and server replies. The poller clears it before sending 24633. Only
     * a status reply (4165, 4166), reconnect (20482) or finishTask sets it again.
     */
    private boolean canProcessTask = true;
    /**
     * Read once in onCreate and sent as sid with both server requests.
     */
    private String sessionId;
    private String userUniqueId;
    private final String tag = RemoteUnlockService.class.getSimpleName();
    private Context context;
    private UnlockEventReceiver unlockEventReceiver;
    /**
     * Tids whose notification has already been posted, so 24633 posts each one once. An entry
     * leaves when its task is removed or its notification is no longer active.
     */
    private ArrayList<String> handledTids;
    private final int modeSilent = 0;
    private final int modeVibrate = 1;
    private final int modeNormal = 2;
    private int taskState = 0;
    /**
     * Set by startVibration and cleared only by stopVibration, so applying the ringer mode again
     * does not restart the pattern.
     */
    private boolean vibrating = false;
    /**
     * Becomes true on the first status reply that leaves tasks in the store, so ringer effects and
     * the ready pref are applied once per service instance.
     */
    private boolean uiReady = false;

    @Override
    public void onCreate() {
        // The handler is built here on the thread running onCreate, so every case below runs on
        // that thread. TaskPollTask runs on the Timer's own thread and also reads and writes
        // taskIndex, canProcessTask and remoteMessages, so both hold the handler's lock.
        super.onCreate();
        handledTids = new ArrayList<>();
        context = TApplication.getInstance().getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        httpClient = new AsyncHttpClient();
        // userUniqueId keys every RemoteMessageStore call; onStartCommand reads it again.
        userUniqueId = PrefUtils.getString("user_unique_id");
        sessionId = PrefUtils.getString("user_session_id");
        messageHandler = new Handler() {
            @Override
            public synchronized void dispatchMessage(Message msg) {
                switch (msg.what) {
                    // result of submitting an unlock task
                    case 4134:
                        // Whatever the reply code, the submitted task is removed from the store by
                        // the reply's tid and the cursor steps back. Only codes "0" and "4107"
                        // show a toast.
                        HashMap<String, String> cancelResMap = (HashMap<String, String>) msg.obj;
                        String resCode = cancelResMap.get("code");
                        String resTid = cancelResMap.get("tid");
                        if ("0".equals(resCode)) {
                            ToastUtils.showToast("等待开锁结果..");
                        } else if ("4107".equals(resCode)) {
                            ToastUtils.showToast("请求超时..");
                        }
                        RemoteMessageStore.removeMessage(userUniqueId, resTid);
                        taskIndex--;
                        break;
                    case 4135:
                        ToastUtils.showToast("网络请求错误");
                        break;
                    // a task of the given lock has to be dropped
                    case 24645:
                        // obj holds the lockSn extra sent by UnlockEventReceiver, despite the
                        // variable name. It is passed to removeByLockSn, and the service stops
                        // once the store is empty.
                        String oldTid = (String) msg.obj;
                        RemoteMessageStore.removeByLockSn(userUniqueId, oldTid);
                        if (RemoteMessageStore.getMessageCount(userUniqueId) == 0) {
                            finishTask();
                        }
                        TApplication.getInstance().refreshRemoteTask();
                        break;
                    // the current task timed out locally
                    case 24634:
                        if (TApplication.getInstance().debugMode) {
                            Log.i(tag, "检测到开锁任务本地超时...");
                        }
                        // obj is the RemoteMessage the poller found timed out at the cursor. The
                        // poller did not advance the cursor, so it is stepped back here along with
                        // the removal.
                        RemoteMessage timeoutMsg = (RemoteMessage) msg.obj;
                        if (timeoutMsg != null) {
                            ToastUtils.showToast("门锁" + getLockName(timeoutMsg) + "远程任务处理超时");
                            // The notification id is the tid parsed as an int, matching
                            // showNotification. A tid that is not a decimal int therefore throws
                            // NumberFormatException here.
                            int timeId = Integer.parseInt(timeoutMsg.getTid());
                            notificationManager.cancel(timeId);
                            if (handledTids.contains(timeoutMsg.getTid())) {
                                handledTids.remove(timeoutMsg.getTid());
                            }
                            RemoteMessageStore.removeMessage(userUniqueId, timeoutMsg.getTid());
                            TApplication.getInstance().refreshRemoteTask();
                            // Example: three stored tasks and cursor 2 times out. After removal
                            // tSize is 2 and the cursor is 1. If the cursor was 0 it becomes -1,
                            // which 24633 and the poller reset to 0.
                            taskIndex--;
                            int tSize = RemoteMessageStore.getMessageCount(userUniqueId);
                            if (tSize == 0) {
                                finishTask();
                            } else if (taskIndex >= tSize) {
                                taskIndex = 0;
                            }
                        }
                        break;
                    // task status returned by the server
                    case 4165:
                        HashMap<String, String> tsMap = (HashMap<String, String>) msg.obj;
                        String code = tsMap.get("code");
                        Log.i(tag, "远程开锁任务返回码" + code);
                        // Only these three codes end a task. Any other code leaves the store
                        // unchanged and just reopens the gate below.
                        if ("4113".equals(code) || "4111".equals(code) || "4107".equals(code)) {
                            // The toast takes the lock name from the poll snapshot at the cursor,
                            // while the removal below uses the tid carried in the reply.
                            if (taskIndex != -1) {
                                RemoteMessage remoteMessage = remoteMessages.get(taskIndex);
                                String lockName = getLockName(remoteMessage);
                                // A 4111 or 4107 reply that carries a msg key toasts the userName
                                // entry or the msg text. Every other ending code, or one without
                                // msg, is reported as a timeout.
                                if ("4111".equals(code) && tsMap.containsKey("msg")) {
                                    if (TApplication.getInstance().debugMode) {
                                        Log.i(tag, tsMap.get("userName") + "处理了远程开锁任务");
                                    }
                                    ToastUtils.showToast(tsMap.get("userName") + "处理了远程开锁任务");
                                } else if ("4107".equals(code) && tsMap.containsKey("msg")) {
                                    if (TApplication.getInstance().debugMode) {
                                        Log.i(tag, "远程开锁任务关闭");
                                    }
                                    ToastUtils.showToast(tsMap.get("msg"));
                                } else {
                                    if (TApplication.getInstance().debugMode) {
                                        Log.i(tag, "检测到开锁任务云端超时...");
                                    }
                                    ToastUtils.showToast("门锁" + lockName + "远程任务处理超时");
                                }
                            }
                            String tid = tsMap.get("tid");
                            int cancelTid = Integer.parseInt(tid);
                            Log.i(tag, "云端：任务ID" + cancelTid + "被取消");
                            notificationManager.cancel(cancelTid);
                            RemoteMessageStore.removeMessage(userUniqueId, tid);
                            TApplication.getInstance().refreshRemoteTask();
                            taskIndex--;
                            if (handledTids.contains(tid)) {
                                handledTids.remove(tid);
                            }
                        }
                        // Example: two stored tasks, cursor 1, reply code 4113. The task is
                        // removed, the cursor drops to 0, s2 is 1, and the next tick dispatches
                        // index 0.
                        int s2 = RemoteMessageStore.getMessageCount(userUniqueId);
                        if (s2 == 0) {
                            finishTask();
                        } else {
                            PrefUtils.putBoolean("remote_unlock_task_close", false);
                            // Runs once per service instance. The first reply with tasks still
                            // stored starts the ringer-mode effects and sets the ready pref, which
                            // onDestroy clears.
                            if (!uiReady) {
                                uiReady = true;
                                ToastUtils.onRemoteTaskReady(context);
                                applyRingerMode();
                                PrefUtils.putBoolean("remote_task_ui_is_ready", true);
                            }
                            if (taskIndex >= s2) {
                                taskIndex = 0;
                                canProcessTask = true;
                            }
                            // Reopening the gate lets the next poll tick send 24633 again.
                            canProcessTask = true;
                        }
                        break;
                    // status request failed, move on to the next task
                    case 4166:
                        int remoteSize1 = RemoteMessageStore.getMessageCount(userUniqueId);
                        // A failed status request moves on to the next task. Example: with two
                        // tasks, cursor 1 becomes 2 and wraps to 0.
                        taskIndex++;
                        if (remoteSize1 == 0) {
                            finishTask();
                        } else if (taskIndex >= remoteSize1) {
                            taskIndex = 0;
                        }
                        canProcessTask = true;
                        break;
                    // process the current task
                    case 24633:
                        // Without network nothing is sent and canProcessTask stays false. Until
                        // 20482 reopens it, the poller only checks for local timeouts.
                        if (NetworkUtils.isNetworkAvailable()) {
                            int remoteSize = RemoteMessageStore.getMessageCount(userUniqueId);
                            if (remoteSize == 0) {
                                finishTask();
                            } else if (taskIndex >= remoteSize) {
                                taskIndex = 0;
                            }
                            // A cursor left at -1 by a removal is clamped here before the snapshot
                            // is indexed.
                            if (taskIndex <= -1) {
                                taskIndex = 0;
                            }
                            RemoteMessage m = remoteMessages.get(taskIndex);
                            // remoteEvent 1 submits the unlock data before the status check;
                            // remoteEvent 0 only checks status.
                            if (m.getRemoteEvent() == 1) {
                                Log.i(tag, "提交开锁任务...");
                                submitUnlockTask(m);
                            } else if (m.getRemoteEvent() == 0) {
                                Log.i(tag, "检查远程开锁任务...");
                            }
                            // The notification is posted only while this app is not in the
                            // foreground, and only once per tid unless it is no longer showing
                            // (see removeStaleNotification).
                            final boolean appOnTop = isOtherAppOnTop(context);
                            if (appOnTop) {
                                removeStaleNotification(m.getTid());
                                if (!handledTids.contains(m.getTid())) {
                                    handledTids.add(m.getTid());
                                    showNotification(m);
                                }
                            }
                            // The handler messages this request produces, 4165 or 4166, are what
                            // reopen the gate for the next task.
                            requestTaskStatus(sessionId, m.getTid());
                        }
                        break;
                    // network lost
                    case 20481:
                        // Closing the gate and pausing push keeps tasks in the store while
                        // offline. Sound and vibration stop, but the timer keeps checking local
                        // timeouts.
                        canProcessTask = false;
                        JPushInterface.stopPush(TApplication.getInstance().getApplicationContext());
                        if (vibrator != null) {
                            vibrator.cancel();
                        }
                        stopSound();
                        break;
                    // network recovered
                    case 20482:
                        // Reopening the gate lets the next tick dispatch the task at the cursor
                        // again.
                        JPushInterface.resumePush(TApplication.getInstance().getApplicationContext());
                        canProcessTask = true;
                        break;
                    case 24642:
                        // Stops the service only when no stored task remains; otherwise this
                        // message has no effect.
                        if (RemoteMessageStore.getMessageCount(userUniqueId) == 0) {
                            finishTask();
                        }
                        break;
                    case 24648:
                        if (vibrator != null) {
                            vibrator.cancel();
                        }
                        stopSound();
                        break;
                    default:
                        break;
                }
            }
        };
        // Registered once per instance and unregistered in onDestroy. It listens for the app's own
        // actions plus Wi-Fi, connectivity and ringer-mode changes.
        if (unlockEventReceiver == null) {
            unlockEventReceiver = new UnlockEventReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.quaravio.silk.SYSTEM_REMMOTE_UNLOCK_ONLY_ONE_TASK_NEED_STOP_SOUND");
            filter.addAction("cn.quaravio.silk.SYSTEM_CHECK_REMOTE_TASK_IS_TIME_OUT");
            filter.addAction("cn.quaravio.silk.SYSTEM_IGNORE_REMOTE_TASK_STOP_SOUND_VIBRATOR");
            filter.addAction("cn.quaravio.silk.SYSTEM_CANCEL_REMOTE_TASK_SPECIAL_EFFECT");
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(unlockEventReceiver, filter);
        }
    }

    /**
     * Maps the current ringer mode to alarm effects. Silent stops both, vibrate vibrates without
     * sound, and normal plays the looping sound and vibrates. Any other value stops both. The
     * AudioManager is fetched lazily and kept.
     */
    private void applyRingerMode() {
        if (audioManager == null) {
            audioManager = (AudioManager) RemoteUnlockService.this.getSystemService(Context.AUDIO_SERVICE);
        }
        int v = audioManager.getRingerMode();
        switch (v) {
            case AudioManager.RINGER_MODE_SILENT:
                stopSound();
                stopVibration();
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                startVibration();
                stopSound();
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                playAlarmSound();
                startVibration();
                break;
            default:
                stopSound();
                stopVibration();
                break;
        }
    }

    /**
     * Only type 2 messages get a notification. Status 0 opens RemoteTaskActivity with calling
     * text; any other status opens NotiListActivity with timed-out text. The title and content are
     * written into m itself.
     */
    private void showNotification(RemoteMessage m) {
        if (m.getType() == 2) {
            Intent intent;
            if (m.getMessageStatus() == 0) {
                intent = new Intent(context, RemoteTaskActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m.setTitle("远程开锁呼叫中...");
                m.setContent("门锁:" + getLockName(m) + "请求远程开锁。");
            } else {
                intent = new Intent(context, NotiListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m.setTitle("远程开锁通知");
                m.setContent("门锁(" + getLockName(m) + ")的远程开锁请求未处理，呼叫已超时。");
            }
            // Request code 0 is shared, so notifications that target the same activity share one
            // PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification n = new NotificationCompat.Builder(context, "1")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(m.getTitle())
                    .setContentText(m.getContent())
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pIntent)
                    .build();
            // The tid parsed as an int is the notification id, which lets 24634 and 4165 cancel
            // the notification by tid.
            int id = Integer.parseInt(m.getTid());
            notificationManager.notify(id, n);
        }
    }

    public boolean isOtherAppOnTop(Context context) {
        // From API 21 getRunningTasks lists only this app's own tasks, so this process's own state
        // is read instead: another app is on top unless this one is in the foreground.
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        return state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Uses the display name, abbreviated by FileUtils with 4, unless it is null, empty or the
     * literal text "null"; otherwise it formats the caller.
     */
    private String getLockName(RemoteMessage m) {
        String caller = m.getCaller();
        return (m.getDisplayName() != null && !m.getDisplayName().equals("") && !m.getDisplayName().equals("null")) ? FileUtils.abbreviate(m.getDisplayName(), 4) : (FileUtils.formatCaller(m.getCaller()));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void removeStaleNotification(String tid) {
        // Below API 23 getActiveNotifications is unavailable, so nothing is removed here and
        // handledTids keeps the tid until its task is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needRemove = true;
            int id = Integer.parseInt(tid);
            StatusBarNotification[] t = notificationManager.getActiveNotifications();
            for (StatusBarNotification n : t) {
                if (n.getId() == id) {
                    needRemove = false;
                }
            }
            // Example: the notification for tid 12 was swiped away, so no active id 12 is found.
            // Dropping 12 from handledTids lets 24633 post it again.
            if (needRemove) {
                handledTids.remove(tid);
            }
        }
    }

    class UnlockEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The app's own actions are forwarded to the handler as message codes, so their work
            // runs under the handler's lock.
            if (action.equals("cn.quaravio.silk.SYSTEM_REMMOTE_UNLOCK_ONLY_ONE_TASK_NEED_STOP_SOUND")) {
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(24642);
                }
            } else if (action.equals("cn.quaravio.silk.SYSTEM_CHECK_REMOTE_TASK_IS_TIME_OUT")) {
                if (messageHandler != null) {
                    String lockSn = intent.getStringExtra("lockSn");
                    if (lockSn != null && !lockSn.equals("")) {
                        Message message = new Message();
                        message.obj = lockSn;
                        message.what = 24645;
                        messageHandler.sendMessage(message);
                    }
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // A connected and available Wi-Fi or mobile network sends 20482. Any state that is
                // not connected, or connected but unavailable, sends 20481. A connected network of
                // another type sends nothing.
                NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (netInfo != null) {
                    if (NetworkInfo.State.CONNECTED == netInfo
                            .getState() && netInfo.isAvailable()) {
                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI
                                || netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            messageHandler.sendEmptyMessage(20482);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(20481);
                    }
                }
            } else if ("cn.quaravio.silk.SYSTEM_IGNORE_REMOTE_TASK_STOP_SOUND_VIBRATOR".equals(action)) {
                messageHandler.sendEmptyMessage(24648);
            } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                // remoteMessages is null until the first poll tick, so ringer changes before any
                // task is loaded are ignored.
                if (remoteMessages != null && remoteMessages.size() != 0) {
                    applyRingerMode();
                }
            } else if ("cn.quaravio.silk.SYSTEM_CANCEL_REMOTE_TASK_SPECIAL_EFFECT".equals(action)) {
                // Handled directly in the receiver rather than through the handler. Using
                // stopVibration also clears vibrating and drops the Vibrator.
                stopVibration();
                stopSound();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated starts reuse the running timer. The first tick fires at once and then every
        // 2000 ms.
        if (pollTask == null && pollTimer == null) {
            pollTask = new TaskPollTask();
            pollTimer = new Timer();
            pollTimer.scheduleAtFixedRate(pollTask, 0L, 2000L);
        }
        // Re-read on every start so later store calls use the current user.
        userUniqueId = PrefUtils.getString("user_unique_id");
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here.
        return Service.START_STICKY;
    }

    /**
     * Called from both the handler and the timer thread. It marks the task closed, clears the
     * store and cancels and nulls the timer so a later onStartCommand starts a fresh one. It then
     * resets the cursor and gate, and stopSelf leads to onDestroy.
     */
    private void finishTask() {
        if (TApplication.getInstance().debugMode) {
            Log.i(tag, "处理任务结束，数据重置...");
        }
        PrefUtils.putBoolean("remote_unlock_task_close", true);
        RemoteMessageStore.clear(userUniqueId);
        if (pollTask != null) {
            pollTask.cancel();
        }
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        pollTask = null;
        pollTimer = null;
        taskIndex = 0;
        canProcessTask = true;
        stopSelf();
    }

    private class TaskPollTask extends TimerTask {
        @Override
        public void run() {
            synchronized (messageHandler) {
                // Each tick reloads the store into the shared snapshot before deciding what to do.
                remoteMessages = RemoteMessageStore.getMessages(userUniqueId);
                if (remoteMessages.size() == 0) {
                    finishTask();
                } else {
                    // When the gate is open, the task at the cursor is dispatched and the gate
                    // closed. Otherwise a reply is pending, and this tick checks one stored task
                    // for a local timeout.
                    if (canProcessTask) {
                        canProcessTask = false;
                        messageHandler.sendEmptyMessage(24633);
                    } else {
                        // Tasks may have gone from the store since the cursor was set.
                        if (taskIndex < 0 || taskIndex >= remoteMessages.size()) {
                            taskIndex = 0;
                        }
                        RemoteMessage m = null;
                        m = remoteMessages.get(taskIndex);
                        // A timed-out task is left at the cursor for 24634 to remove; otherwise
                        // the cursor advances. Example: with three tasks and none timed out, the
                        // cursor reads 0, 1, 2 on successive ticks, then wraps to 0.
                        if (DateUtils2.isTimedOut(m.getTimestampe())) {
                            if (TApplication.getInstance().debugMode) {
                                Log.i(tag, "执行本地超时处理..");
                            }
                            Message timeoutMsg = new Message();
                            timeoutMsg.what = 24634;
                            timeoutMsg.obj = m;
                            messageHandler.sendMessage(timeoutMsg);

                        } else {
                            taskIndex++;
                            if (TApplication.getInstance().debugMode) {
                                Log.i(tag, "本地检查下一个:" + taskIndex + " tid : " + m.getTid());
                            }
                            int remoteTaskSize = RemoteMessageStore.getMessageCount(userUniqueId);
                            if (remoteTaskSize == 0) {
                                finishTask();
                            } else if (taskIndex >= remoteTaskSize) {
                                taskIndex = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Queries the server for task taskId. A non-empty body is parsed by ResponseParser and sent as
     * 4165, and any failure is sent as 4166. The callbacks reach the service only through
     * messageHandler.
     */
    private void requestTaskStatus(String sid, String taskId) {
        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("tid", taskId);
        httpClient.get(this, ApiUrls.QUERY_REMOTE_TASK_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String content = new String(response);
                if (content != null && !"".equals(content)) {
                    HashMap<String, String> dataMap = ResponseParser.parseResponse(content);
                    Message message = new Message();
                    message.obj = dataMap;
                    message.what = 4165;
                    messageHandler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                messageHandler.sendEmptyMessage(4166);
            }
        });
    }

    /**
     * The player is created lazily and loops until stopSound. stopSound drops the reference, so
     * the next call creates a fresh player instead of restarting a stopped one.
     */
    private void playAlarmSound() {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.app_sound);
        }
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    /**
     * The sign parameter is sent only when the message result is 0. The parsed reply goes to 4134,
     * and a failure goes to 4135.
     */
    private void submitUnlockTask(RemoteMessage message) {
        RequestParams params = new RequestParams();
        params.put("sid", sessionId);
        params.put("taskId", message.getTid());
        params.put("keyId", message.getDealer());
        if (message.getResult() == 0) {
            params.put("sign", message.getSignData());
        }
        params.put("data", message.getRemoteData());
        httpClient.get(this, ApiUrls.SUBMIT_REMOTE_TASK_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resStr = new String(response);
                HashMap<String, String> resMap = ResponseParser.parseResponse(resStr);
                Message message = new Message();
                message.what = 4134;
                message.obj = resMap;
                messageHandler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                messageHandler.sendEmptyMessage(4135);

            }
        });
    }

    private void startVibration() {
        if (vibrator == null) {
            vibrator = (Vibrator) RemoteUnlockService.this.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (!vibrating) {
            // The pattern waits 1500 ms, vibrates 2000 ms, pauses 1500 ms and vibrates 2000 ms,
            // then loops back to index 1 until it is cancelled.
            vibrator.vibrate(new long[]{1500, 2000, 1500, 2000}, 1);
            vibrating = true;
        }
    }

    /**
     * Does nothing when no player exists, so callers may invoke it without checking.
     */
    private void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer = null;
        }
    }

    /**
     * Also drops the Vibrator and clears vibrating, so the next startVibration fetches it again
     * and restarts the pattern.
     */
    private void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
            vibrating = false;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the store and sets both prefs even if finishTask already did. It broadcasts
        // UPDATE_LOCK_STATUS, then releases the receiver, vibration and sound.
        RemoteMessageStore.clear(userUniqueId);
        PrefUtils.putBoolean("remote_task_ui_is_ready", false);
        PrefUtils.putBoolean("remote_unlock_task_close", true);
        uiReady = false;
        Intent intent = new Intent("cn.quaravio.silk.UPDATE_LOCK_STATUS");
        context.sendBroadcast(intent);
        if (unlockEventReceiver != null) {
            unregisterReceiver(unlockEventReceiver);
        }
        stopVibration();
        stopSound();
        if (TApplication.getInstance().debugMode) {
            Log.i(tag, "销毁远程开锁服务..");
        }
        super.onDestroy();
    }
}
