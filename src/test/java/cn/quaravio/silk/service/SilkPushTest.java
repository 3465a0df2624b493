/*
 * Runs the SilkPush service under Robolectric against a LockCloudServer and checks three of its
 * paths. A queued lock-auth task is uploaded and then dropped from LockTaskSender's queue. A
 * remote unlock request fetched from the server is stored in RemoteMessageStore and handed to
 * RemoteUnlockService. A session check after the same account signs in again clears the login flag
 * and opens ExitActivity. setUp gives each test a fresh server and a signed-in account in the
 * preferences, and tearDown waits for outstanding requests before stopping the server. The service
 * answers asynchronously, so every assertion first polls through waitFor, which pumps the main
 * looper until the condition holds or ten seconds pass.
 */
package cn.quaravio.silk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.quaravio.silk.Loopers;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.LockNetTask;
import cn.quaravio.silk.db.database.DBHelper;
import cn.quaravio.silk.db.LockTaskSender;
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

import java.util.Map;
import java.util.function.BooleanSupplier;

/** SilkPush against the lock cloud stand-in: lock-auth uploads, remote-task fetch, session check. */
@RunWith(RobolectricTestRunner.class)
public class SilkPushTest {
    private LockCloudServer server;
    private String userId;

    @Before
    public void setUp() throws Exception {
        DBHelper.closeDB();   // the shared connection may still point at an earlier test's database
        server = LockCloudServer.start(0);
        // Points the app's API base at this test's server, so every request the service makes in
        // this test reaches it.
        ApiUrls.setServerUrl(server.url());
        // The sign-in result is read as id then session, and both are written to the preferences
        // the app reads, so SilkPush acts as this signed-in account.
        String[] account = server.signIn("13800000001");
        userId = account[0];
        PrefUtils.putString("user_unique_id", userId);
        PrefUtils.putString("user_session_id", account[1]);
        PrefUtils.putBoolean("is_user_login", true);
        // Without this, getNextStartedService in the remote-task test would return the app's own
        // earlier start instead of the RemoteUnlockService start it looks for.
        shadowOf(app()).clearStartedServices();   // the app's own start of SilkPush
    }

    @After
    public void tearDown() {
        // Requests still in flight are awaited before the server stops, so they neither fail
        // against a stopped server nor run into the next test.
        Loopers.awaitRequests();
        server.stop();
    }

    @Test
    public void uploadsQueuedLockAuthAndDropsItOnSuccess() {
        LockNetTask task = new LockNetTask();
        task.setMobileId(userId);
        task.setLockSn("A1B2C3D4E5F6");
        task.setType(161);
        task.setData("ZGF0YQ==");
        task.setSign("c2lnbg==");
        // Command 161 carries the task as a parcelable-style extra; its lock SN, data and mobile
        // id are the values the upload assertions below expect the server to receive.
        start(command(161).putExtra("cn.quaravio.silk.P_USER_AUTH_TAG", task));

        // The queue for this user being empty is the sign that the upload went through; only then
        // is the server's first recorded upload read.
        waitFor(() -> LockTaskSender.loadTasks(userId).isEmpty());
        Map<String, String> upload = server.authUploads().get(0);
        assertEquals("/lock/auth/user", upload.get("path"));
        assertEquals("A1B2C3D4E5F6", upload.get("uid"));
        assertEquals("ZGF0YQ==", upload.get("data"));
        assertEquals(userId, upload.get("userId"));
    }

    @Test
    public void fetchedRemoteTaskIsStoredAndHandedToRemoteUnlockService() {
        server.bindLock("A1B2C3D4E5F6", userId, "前门");
        // The returned task id is what the fetched and stored message must carry.
        String tid = server.requestRemoteUnlock("A1B2C3D4E5F6", "A1B2C3D4E5F6");
        // Command 24654 makes the service fetch remote tasks for the signed-in user.
        start(command(24654));

        waitFor(() -> RemoteMessageStore.getMessageCount(userId) == 1);
        assertEquals(tid, RemoteMessageStore.getMessages(userId).get(0).getTid());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(RemoteUnlockService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void sessionTakenOverElsewhereSignsOut() {
        // Command 0 starts the service first, so it is running when the session-check broadcast is
        // sent.
        start(command(0));
        server.signIn("13800000001");   // the same account logs in on another phone
        app().sendBroadcast(new Intent("cn.quaravio.silk.SYSTEM_CHECK_SESSION_IS_ACTIVE"));

        // The login flag turning false is the poll target; the ExitActivity start is checked only
        // after that.
        waitFor(() -> !PrefUtils.getBoolean("is_user_login"));
        Intent exit = shadowOf(app()).getNextStartedActivity();
        assertEquals("cn.quaravio.silk.ui.ExitActivity", exit.getComponent().getClassName());
    }

    /**
     * Every command intent targets SilkPush and carries its command code under the same extra key.
     */
    private static Intent command(int what) {
        return new Intent(app(), SilkPush.class).putExtra("cn.quaravio.silk.SYSTEM_P_UPLOAD_P_LOCK_AUTH_INFO", what);
    }

    private static void start(Intent intent) {
        // Each call builds a new service instance, runs onCreate and then onStartCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(SilkPush.class, intent).create().startCommand(0, 1);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Checks the condition before idling, so a condition already true returns at once; otherwise
     * it fails with "timed out" once 10000 ms have passed, idling 20 ms between checks.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    /**
     * The do-while runs at least one pass even for 0 ms; each pass runs the main looper's queued
     * tasks, then sleeps 10 ms so background threads can post results, so idle(20) makes about two
     * or three passes. An interrupt fails the test as an AssertionError.
     */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
