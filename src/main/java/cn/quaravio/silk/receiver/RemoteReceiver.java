/*
 * Handles JPush custom messages: each payload is parsed into a RemoteMessage and routed by its
 * numeric type code. Depending on the type, the message is queued for RemoteUnlockService, sent as
 * an in-app broadcast limited to this package, or posted as a system notification. Notifications
 * are posted only when this app is not in the foreground, except for type 2, which notifies while
 * the screen is off. The type checks run as three independent if-chains, so a single message can
 * cause more than one action.
 */
package cn.quaravio.silk.receiver;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.db.RemoteMessageStore;
import cn.quaravio.silk.service.RemoteUnlockService;
import cn.quaravio.silk.ui.MainActivity;
import cn.quaravio.silk.ui.NotiListActivity;
import cn.quaravio.silk.ui.RemoteTaskActivity;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.DateUtils2;

import java.util.ArrayList;

public class RemoteReceiver extends BroadcastReceiver {
	/**
	 * Holds the application context captured in the constructor. Every broadcast, service start
	 * and notification uses it instead of the context passed to onReceive.
	 */
	private Context context;
	private final String logTag = RemoteReceiver.class.getSimpleName();
	private ArrayList<RemoteMessage> pendingMessages = new ArrayList<>();
	/**
	 * Read from preferences once, when the receiver is constructed. The type 72 check compares
	 * against this cached value, while the type 2 duplicate check rereads the preference.
	 */
	private String uniqueId;
	private NotificationManager notificationManager;
	KeyguardManager keyguardManager;
	PowerManager powerManager;

	public RemoteReceiver() {
		this.context = TApplication.getInstance().getApplicationContext();
		this.uniqueId = PrefUtils.getString("user_unique_id");
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Only the JPush custom-message text is read. If it is null or empty, all handling is
		// skipped.
		String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		RemoteMessage remote;
		// 接收推送传过来的json

		if (!TextUtils.isEmpty(message)) {
			remote = ResponseParser.parseRemoteMessage(message, this.context);
			// Type codes are checked in three separate chains, so one message can match more than
			// one. For example, type 51 sends VERIFY_LOCK_ACTION here and then UPDATE_LOCK_STATUS
			// below. Type 14 sends UPDATE_LOCK_STATUS and then either a notification or
			// WARNING_SHOW_ACTION.
			if (remote.getType() == 2) {
				// 屏幕关闭时弹出Notification
				if (!powerManager.isScreenOn()) {
					remote.setTitle("远程开锁呼叫中...");
					remote.setContent("门锁:" + getCallerDisplayName(remote) + "请求开锁。");
					postNotification(remote);
				}
				Log.i(logTag, "极光远程开锁推送： 门锁编号：" + remote.getLockSn() + "  任务ID："
						+ remote.getTid() + "  任务产生时间："
						+ DateUtils2.formatTime(remote.getTimestampe())
						+ "  推送接收时间："
						+ DateUtils2.formatTime(System.currentTimeMillis()));
				// This preference is reset to false for every type 2 push, before the duplicate
				// check below.
				PrefUtils.putBoolean("remote_unlock_task_close", false);
				// 添加到待处理队列，然后启动处理的service
				if (RemoteMessageStore.getMessage(remote.getLockSn(), PrefUtils.getString("user_unique_id")) == null) {
					RemoteMessageStore.addMessage(remote);
					// 打开开锁service
					Intent intentService = new Intent(
							this.context,
							RemoteUnlockService.class);
					this.context.startService(intentService);
				}
			} else if (remote.getType() == 13) {
				//第三方app上  弹出Notification
				if (isOtherAppOnTop(this.context)) {
					postNotification(remote);
				}
			} else if (remote.getType() == 11) {
				//第三方app上  弹出Notification
				if (isOtherAppOnTop(this.context)) {
					postNotification(remote);
				}
			} else if (remote.getType() == 72) {
				//进行判断 如果是本人的操作不进行 通知 在第三方完成操作 那么就弹出通知信息
				if (remote.getUserId().equalsIgnoreCase(uniqueId)) {
					//通知界面 开始更新锁的状态
					Intent registerintent = new Intent("cn.quaravio.silk.UPDATE_LOCK_STATUS");
					// setPackage limits delivery of this broadcast to receivers inside this app's
					// own package.
					registerintent.setPackage(this.context.getPackageName());
					registerintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.context.sendBroadcast(registerintent);
				} else {
					if (isOtherAppOnTop(this.context)) {
						postNotification(remote);
					}
				}
			} else if (remote.getType() == 84 ||
					remote.getType() == 85 ||
					remote.getType() == 99 ||
					remote.getType() == 100) {
				Intent registerintent = new Intent("cn.quaravio.silk.SYSTEM_REMOTE_MANAGE_KEY_RESULT");
				registerintent.setPackage(this.context.getPackageName());
				registerintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle remoteExtras = new Bundle();
				// The whole parsed message is attached as a Serializable extra under the key
				// "remote".
				remoteExtras.putSerializable("remote", remote);
				registerintent.putExtras(remoteExtras);
				this.context.sendBroadcast(registerintent);
			} else if (remote.getType() == 113) {
				Intent registerintent = new Intent("cn.quaravio.silk.SYSTEM_REMOTE_GET_USER_OPT_RESULT_2");
				registerintent.setPackage(this.context.getPackageName());
				registerintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// 直接发送命令的结果
				Bundle remoteExtras = new Bundle();
				remoteExtras.putSerializable("remote", remote);
				registerintent.putExtras(remoteExtras);
				this.context.sendBroadcast(registerintent);
			} else if (remote.getType() == 51) {

				Intent areanomberintent = new Intent(
						"cn.quaravio.silk.VERIFY_LOCK_ACTION");
				areanomberintent.setPackage(this.context.getPackageName());
				areanomberintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// 直接发送命令的结果
				Bundle remoteExtras = new Bundle();
				remoteExtras.putSerializable("remote", remote);
				areanomberintent.putExtras(remoteExtras);
				this.context.sendBroadcast(areanomberintent);
			}
			// This chain runs whatever the first chain did. Every listed type ends with an
			// UPDATE_LOCK_STATUS broadcast. Type 68 adds a notification and a close broadcast only
			// when its result is 0 or 1.
			if (remote.getType() == 68 || remote.getType() == 64 || remote.getType() == 65
					|| remote.getType() == 51 || remote.getType() == 17 || remote.getType() == 54
					|| remote.getType() == 53 || remote.getType() == 14 || remote.getType() == 25
					|| remote.getType() == 32 || remote.getType() == 24) {
				if (remote.getType() == 68) {
					if (remote.getResult() == 0 || remote.getResult() == 1) {
						if (isOtherAppOnTop(this.context)) {
							postNotification(remote);
						}
						// 发送广播 活动的锁关闭
						Intent lockCloseIntent = new Intent("SYSTEM_LOCK_CLOSE_TEST");
						lockCloseIntent.setPackage(this.context.getPackageName());
						// The close broadcast carries the lock serial and the message content as
						// string extras.
						lockCloseIntent.putExtra("lock", remote.getLockSn());
						lockCloseIntent.putExtra("content", remote.getContent());
						this.context.sendBroadcast(lockCloseIntent);
					}
				}
				if (remote.getType() == 32 || remote.getType() == 24) {
					if (isOtherAppOnTop(this.context)) {
						postNotification(remote);
					}
				}
				// 发送这个广播  更新锁的activity 的状态
				Intent registerintent = new Intent("cn.quaravio.silk.UPDATE_LOCK_STATUS");
				registerintent.setPackage(this.context.getPackageName());
				registerintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.context.sendBroadcast(registerintent);
			}
			// For these types, the message becomes a system notification when the app is in the
			// background. When it is in the foreground, the message is handed to the app through
			// WARNING_SHOW_ACTION.
			if (remote.getType() == 17 || remote.getType() == 7 || remote.getType() == 53
					|| remote.getType() == 54 || remote.getType() == 16 || remote.getType() == 14) {
				if (isOtherAppOnTop(this.context)) {
					//通知画面不在本身  不考虑处理 直接通知
					postNotification(remote);
				} else {
					Intent registerintent = new Intent("cn.quaravio.silk.WARNING_SHOW_ACTION");
					registerintent.setPackage(this.context.getPackageName());
					Bundle remoteExtras = new Bundle();
					remoteExtras.putSerializable("remote", remote);
					registerintent.putExtras(remoteExtras);
					registerintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.context.sendBroadcast(registerintent);
				}
			} else if (remote.getType() == 71) {
				// Type 71 only triggers a session check and attaches no payload.
				Intent registerintent = new Intent("cn.quaravio.silk.SYSTEM_CHECK_SESSION_IS_ACTIVE");
				registerintent.setPackage(this.context.getPackageName());
				this.context.sendBroadcast(registerintent);
			}
		}
	}

	/**
	 * Types outside the listed set post nothing. The type also picks the activity that opens on
	 * tap: 71 and 68 open MainActivity, 2 opens RemoteTaskActivity, and all others open
	 * NotiListActivity with the lock serial.
	 */
	private void postNotification(RemoteMessage rbm) {
		int type = rbm.getType();
		if (type == 51 || type == 17 || type == 7 || type == 53 || type == 54 || type == 16 || type == 14
				|| type == 71 || type == 11 || type == 2 || type == 13 || type == 68 || type == 24
				|| type == 32 || type == 99 || type == 100 || type == 72) {
			Intent intent = null;
			if (type == 71) {
				intent = new Intent(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if (type == 2) {
				//打开远程开锁界面
				intent = new Intent(context, RemoteTaskActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if (type == 68) {
				// 锁闭合
				intent = new Intent(context, MainActivity.class);
				intent.putExtra("type", rbm.getType());
				intent.putExtra("lockSn", rbm.getLockSn());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent = new Intent(context, NotiListActivity.class);
				intent.putExtra("lockSn", rbm.getLockSn());
			}
			// Request code 0 is used for every type. Intents that differ only in extras therefore
			// resolve to one PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras seen by
			// earlier notifications that target the same activity.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification notification = new NotificationCompat.Builder(context, "1")
					.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(rbm.getTitle()).setContentText(rbm.getDigest())
					.setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH).setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
					.setContentIntent(pendingIntent).build();

			// 是远程开锁相应的通知id
			if (rbm.getType() == 2 && rbm.getTid() != null) {
				// A type 2 message with a task id uses that id as its notification id, so repeated
				// pushes for one task replace the same notification. A task id that is not numeric
				// throws NumberFormatException here.
				notificationManager.notify(Integer.parseInt(rbm.getTid()),
						notification);
			} else {

				// All other notifications get a fresh id, so each stays visible alongside earlier
				// ones.
				notificationManager.notify(nextNotificationId(), notification);
			}
		}
	}

	/**
	 * The field is static, so every receiver instance in the process shares it. It restarts at 2
	 * whenever the process restarts.
	 */
	private static int notificationIdSeed = 2;

	public int nextNotificationId() {
		// The id is returned first and the seed is incremented afterward. For example, seed 2
		// returns 2 and leaves 3. If the counter ever wraps around to 1, that id is passed over
		// and the next value is returned instead.
		int rv = notificationIdSeed++;
		if (rv == 1)
			rv = notificationIdSeed++;// 跳过通知id 1
		return rv;
	}

	/**
	 * 判断当前应用程序处于前台还是后台
	 */
	public boolean isOtherAppOnTop(Context context) {
		// From API 21 getRunningTasks lists only this app's own tasks, so this process's own state
		// is read instead: another app is on top unless this one is in the foreground.
		ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(state);
		// Returns true for any importance other than IMPORTANCE_FOREGROUND, such as visible,
		// service or cached.
		return state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
	/**
	 * A display name that is null, empty, or the literal text "null" counts as absent, and the
	 * caller is then formatted with FileUtils.formatCaller. Otherwise the display name is passed
	 * to FileUtils.shorten with a limit of 4.
	 */
	private String getCallerDisplayName(RemoteMessage remote) {
		remote.getCaller();
		if((remote.getDisplayName() != null && !remote.getDisplayName().equals("")) && !remote.getDisplayName().equals("null")){
			return FileUtils.shorten(remote.getDisplayName(),4);
		}else{
			return FileUtils.formatCaller(remote.getCaller());
		}
    }
}
