/*
 * Feeds RemoteReceiver push intents whose JSON message is built by push() and checks what the
 * receiver leaves behind. A type 2 remote-unlock call is stored in RemoteMessageStore, clears
 * remote_unlock_task_close, starts RemoteUnlockService and posts a notice on a channel that
 * exists. A second call from the same lock stores and starts nothing. A type 71 message ends in a
 * session-check broadcast and stores nothing. setUp fixes the user id and clears earlier service
 * starts, so each test sees only what its receiver started.
 */
package cn.quaravio.silk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.db.database.DBHelper;
import cn.quaravio.silk.db.RemoteMessageStore;
import cn.quaravio.silk.service.RemoteUnlockService;
import cn.quaravio.silk.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** RemoteReceiver dispatches the push client's messages by type. */
@RunWith(RobolectricTestRunner.class)
public class RemoteReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        DBHelper.closeDB();   // the shared connection may still point at an earlier test's database
        app = RuntimeEnvironment.getApplication();
        PrefUtils.putString("user_unique_id", "10001");
        // Set to true first, so that the later assertFalse shows the receiver itself cleared the
        // flag.
        PrefUtils.putBoolean("remote_unlock_task_close", true);
        shadowOf(app).clearStartedServices();   // the app's own start of SilkPush
    }

    @Test
    public void remoteUnlockCallIsStoredOnceAndStartsRemoteUnlockService() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);   // the screen is off: the call shows a notice
        String call = "{\"type\":2,\"tid\":\"1001\",\"lockSn\":\"A1B2C3D4E5F6\",\"caller\":\"A1B2C3D4E5F6\","
                + "\"userId\":\"10001\",\"timestampe\":1700000000000}";
        new RemoteReceiver().onReceive(app, push(call));

        // The call carries the serial in upper case, but the stored message is expected to be
        // found under the lower-cased serial and the user id.
        assertEquals("1001", RemoteMessageStore.getMessage("a1b2c3d4e5f6", "10001").getTid());
        assertFalse(PrefUtils.getBoolean("remote_unlock_task_close"));
        assertEquals(RemoteUnlockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is looked up under id 1001, the same number as the call's tid.
        String channel = shadowOf(notices).getNotification(1001).getChannelId();
        assertNotNull("the app's channel " + channel, notices.getNotificationChannel(channel));

        // A second call from the same lock while one is queued starts nothing new.
        new RemoteReceiver().onReceive(app, push(call.replace("1001", "1002")));
        assertEquals(1, RemoteMessageStore.getMessageCount("10001"));
        // The start from the first call was already taken at the earlier assertion, so null here
        // means the second call started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loginConflictAsksForSessionCheck() {
        new RemoteReceiver().onReceive(app, push("{\"type\":71,\"title\":\"t\",\"digest\":\"d\"}"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked, since earlier ones may also be in the list.
        assertEquals("cn.quaravio.silk.SYSTEM_CHECK_SESSION_IS_ACTIVE", sent.get(sent.size() - 1).getAction());
        assertEquals(0, RemoteMessageStore.getMessageCount("10001"));
    }

    private static Intent push(String message) {
        return new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra(JPushInterface.EXTRA_MESSAGE, message);
    }
}
