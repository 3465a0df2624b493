/*
 * Runs RemoteUnlockService against a LockCloudServer with a signed-in account and one bound lock,
 * and checks how it handles remote-unlock messages stored in RemoteMessageStore. An answer stored
 * with remote event 1 is submitted to the server, after which the store is empty, the close flag
 * is set and the service stops itself. Among messages with event 0, one the server does not know
 * is dropped. A pending one is kept and notified while the app is in the background, until the
 * server closes it. A time-out broadcast naming the lock drops that lock's tasks. Each test waits
 * through waitFor, because the service works off the test's thread.
 */
package cn.quaravio.silk.service;

import static cn.quaravio.silk.service.SilkPushTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import cn.quaravio.silk.Loopers;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.db.database.DBHelper;
import cn.quaravio.silk.db.RemoteMessageStore;
import cn.quaravio.silk.server.LockCloudServer;
import cn.quaravio.silk.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.Map;

/** RemoteUnlockService submits stored remote-unlock answers and ends tasks on the server's word. */
@RunWith(RobolectricTestRunner.class)
public class RemoteUnlockServiceTest {
    private LockCloudServer server;
    private String userId;

    @Before
    public void setUp() throws Exception {
        DBHelper.closeDB();   // the shared connection may still point at an earlier test's database
        server = LockCloudServer.start(0);
        ApiUrls.setServerUrl(server.url());
        // The account's first field is the user id and the second the session id; both go into
        // prefs, where the service reads them.
        String[] account = server.signIn("13800000002");
        userId = account[0];
        PrefUtils.putString("user_unique_id", userId);
        PrefUtils.putString("user_session_id", account[1]);
        server.bindLock("A1B2C3D4E5F6", userId, "前门");
        // Every media source reports a 1000 ms duration with no preparation delay, so any sound
        // the service plays can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Outstanding requests are awaited before the server stops, so none is left to fail
        // against a closed server.
        Loopers.awaitRequests();
        server.stop();
    }

    @Test
    public void submitsStoredAnswerAndEndsTask() {
        String tid = server.requestRemoteUnlock("A1B2C3D4E5F6", "A1B2C3D4E5F6");
        // Remote event 1, unlike the 0 the other tests use, is the case this test expects to be
        // submitted.
        RemoteMessage answer = task(tid, 1);
        answer.setDealer("0102030405060708");
        answer.setSignData("c2ln");
        answer.setRemoteData("eyJ0aWQiOiIxMDAxIiwicmVzdWx0IjowfQ==");   // {"tid":"1001","result":0}
        RemoteMessageStore.saveMessage(answer);

        Service service = Robolectric.buildService(RemoteUnlockService.class).create().startCommand(0, 1).get();

        // The service stopping itself marks the end of its work; only then is the server's record
        // of the deal read.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        Map<String, String> deal = server.remoteTaskDeal(tid);
        assertEquals("0102030405060708", deal.get("keyId"));
        assertEquals("c2ln", deal.get("sign"));
        // The result must match the result field carried in the stored remote data.
        assertEquals("0", deal.get("result"));
        assertEquals(0, RemoteMessageStore.getMessageCount(userId));
        assertTrue(PrefUtils.getBoolean("remote_unlock_task_close"));
    }

    @Test
    public void keepsPendingTaskAndDropsEndedOnes() {
        String pending = server.requestRemoteUnlock("A1B2C3D4E5F6", "A1B2C3D4E5F6");
        RemoteMessageStore.saveMessage(task("9999", 0));   // unknown to the server: timed out there
        RemoteMessageStore.saveMessage(task(pending, 0));
        // The app is in the background, so the pending task is notified.
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // IMPORTANCE_CACHED makes the app's only listed process count as background, which is the
        // condition for notifying the pending task.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        Service service = Robolectric.buildService(RemoteUnlockService.class).create().startCommand(0, 1).get();

        waitFor(() -> RemoteMessageStore.getMessageCount(userId) == 1);
        // Gives the service more time to run after the unknown task is dropped, so the notice has
        // been posted before it is checked.
        SilkPushTest.idle(2500);
        assertEquals(pending, RemoteMessageStore.getMessages(userId).get(0).getTid());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice id is the pending task's tid parsed as an int.
        assertNotNull(shadowOf(notifications).getNotification(Integer.parseInt(pending)));
        // Once the server closes the task, the service's next check drops it, leaves nothing
        // pending and stops itself.
        server.closeRemoteTask(pending, "0");   // the lock reports it opened
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(0, RemoteMessageStore.getMessageCount(userId));
    }

    @Test
    public void dropsALocksTasksWhenTheyTimeOut() {
        String pending = server.requestRemoteUnlock("A1B2C3D4E5F6", "A1B2C3D4E5F6");
        RemoteMessageStore.saveMessage(task(pending, 0));
        Service service = Robolectric.buildService(RemoteUnlockService.class).create().startCommand(0, 1).get();

        // The broadcast names the lock, and every task of that lock is expected to go, even though
        // the server still holds it as pending.
        service.sendBroadcast(new Intent("cn.quaravio.silk.SYSTEM_CHECK_REMOTE_TASK_IS_TIME_OUT").putExtra("lockSn", "A1B2C3D4E5F6"));
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(0, RemoteMessageStore.getMessageCount(userId));
    }

    /**
     * Builds a type 2 message for the bound lock, with the lock as its own caller, stamped now for
     * the signed-in user.
     */
    private RemoteMessage task(String tid, int event) {
        RemoteMessage message = new RemoteMessage();
        message.setType(2);
        message.setTid(tid);
        message.setLockSn("A1B2C3D4E5F6");
        message.setCaller("A1B2C3D4E5F6");
        message.setUserId(userId);
        message.setTimestampe(System.currentTimeMillis());
        message.setRemoteEvent(event);
        return message;
    }
}
