/*
 * Tests remote unlocking in both directions against the local server. From the phone, the flow
 * goes home, guide, remote screen, then a typed management password. From the lock's side, pending
 * requests are saved as pushed messages would be, then agreed to or refused on the requests
 * screen. ownLock runs before every test: it installs the test key store and generates a signing
 * key under the phone's device id plus the user id, so answers can carry a signature.
 * removeKeyStore undoes the install afterwards. Each test sees what the app sent through the deal
 * the server recorded for a task id, read with remoteTaskDeal.
 */
package cn.quaravio.silk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.TestKeyStore;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.db.RemoteMessageStore;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Remote unlock from the phone (guide, waiting for the lock, the management password) and answering the lock's requests. */
@RunWith(RobolectricTestRunner.class)
public class RemoteUnlockScreensTest extends ScreenTest {
    /**
     * Serial of the lock the signed-in user owns. It is also passed as the caller when a remote
     * unlock is requested.
     */
    static final String LOCK_SN = "12AB34CD56EF7890";

    /** Signed in, the phone bound as a key (its signing key in the key store), owner of a lock. */
    @Before
    public void ownLock() {
        TestKeyStore.install();
        signIn();
        // The key alias is the device id followed by the user id, so signIn must run first for
        // both values to exist.
        new CryptoHelper().generateKey(PrefUtils.getString("phone_device_id") + userId);
        KeyInfo phoneKey = new KeyInfo();
        // KeyInfo takes the user id as a long, so the server's string id is parsed, and a
        // non-numeric id would fail here.
        phoneKey.setUserId(Long.parseLong(userId));
        phoneKey.setSn("A1B2C3D4");
        KeyInfoStore.save(phoneKey);
        // 前门 is the name the home spinner and the remote screen are expected to show for this
        // lock.
        server.bindLock(LOCK_SN, userId, "前门");
    }

    @After
    public void removeKeyStore() {
        TestKeyStore.uninstall();
    }

    /** Home, remote unlock guide, the remote unlock screen; the lock then asks for the remote unlock. */
    private RemoteOptActivity openRemoteUnlock() {
        MainActivity home = open(MainActivity.class, new Intent());
        // Home loads the lock list from the server, so the remote button is pressed only once the
        // spinner shows the lock.
        waitFor(() -> "前门".equals(text(home, R.id.nice_spinner)));
        click(home, R.id.remote_open_ly);
        // Each following screen is opened with the intent the previous one started, which keeps
        // the extras it passed.
        RemoteGuideActivity guide = open(RemoteGuideActivity.class, lastStarted(home));
        assertEquals(getString(R.string.remote_guide_words), text(guide, R.id.guide_text));
        click(guide, R.id.start_btn);
        RemoteOptActivity screen = open(RemoteOptActivity.class, lastStarted(guide));
        assertEquals("前门", text(screen, R.id.remote_lock_name));
        return screen;
    }

    /** The password pad shows once the lock's request arrives; six digits go to the cloud. */
    private String enterManagePassword(RemoteOptActivity screen) {
        // The request is made only after the remote screen is open. The screen then shows the
        // password pad, identified by its remote_input_ly view.
        String tid = server.requestRemoteUnlock(LOCK_SN, LOCK_SN);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.remote_input_ly) != null);
        // The digits are fed one at a time through onNumberClick, as the pad's buttons would feed
        // them.
        for (char digit : "123456".toCharArray()) {
            screen.onNumberClick(String.valueOf(digit));
        }
        // First the server must hold a deal for the task, and then the screen's status must switch
        // to the remote_task_deal_response text.
        waitFor(() -> server.remoteTaskDeal(tid) != null);
        waitFor(() -> getString(R.string.remote_task_deal_response).equals(text(screen, R.id.remote_task_deal_tx)));
        return tid;
    }

    @Test
    public void ownerOpensTheLockRemotely() {
        RemoteOptActivity screen = openRemoteUnlock();
        String tid = enterManagePassword(screen);
        Map<String, String> deal = server.remoteTaskDeal(tid);
        // An accepted deal has result 0, the password encoded with FileUtils.encodePassword, and a
        // signature made with the key generated in ownLock.
        assertEquals("0", deal.get("result"));
        assertEquals(FileUtils.encodePassword("123456"), deal.get("pwd"));
        assertNotNull(deal.get("sign"));

        // Closing the task with result 0 is what must turn the status to the success text.
        server.closeRemoteTask(tid, "0");
        waitFor(() -> getString(R.string.remote_task_deal_success).equals(text(screen, R.id.remote_task_deal_tx)));
    }

    @Test
    public void wrongManagePasswordIsReported() {
        RemoteOptActivity screen = openRemoteUnlock();
        String tid = enterManagePassword(screen);
        // Closing with result 106 must show the wrong-password text, and in remote_task_tx rather
        // than remote_task_deal_tx.
        server.closeRemoteTask(tid, "106");
        waitFor(() -> getString(R.string.remote_task_deal_fail_pwd_error).equals(text(screen, R.id.remote_task_tx)));
    }

    @Test
    public void lockWithoutRemoteRightsIsNotOfferedForRemoteUnlock() {
        // The friend binds the lock first and names it, and the user binds it afterwards with no
        // name. The user must then see the friend's name, yet be refused remote unlock.
        String friend = server.signIn("13800000002")[0];
        server.bindLock("22AB34CD56EF7891", friend, "朋友家");
        server.bindLock("22AB34CD56EF7891", userId, null);
        // Makes that lock the current one. The preference key is the user id followed by
        // user_current_lock_sn.
        PrefUtils.putString(userId + "user_current_lock_sn", "22AB34CD56EF7891");
        MainActivity home = open(MainActivity.class, new Intent());
        waitFor(() -> "朋友家".equals(text(home, R.id.nice_spinner)));
        click(home, R.id.remote_open_ly);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(getString(R.string.remote_lock_disable), ((TextView) dialog.findViewById(R.id.switch_dialog_title)).getText().toString());
        // The refusal is only a dialog: no screen is started.
        assertNull(lastStarted(home));
    }

    /** As SilkPush keeps the cloud's pending requests, then calls the requests screen. */
    private RemoteTaskActivity openRequests() {
        // Fetches the server's pending tasks, parses them as the app does and stores each one, so
        // the requests screen reads them from the local store.
        for (RemoteMessage message : ResponseParser.parseRemoteMessages(RuntimeEnvironment.getApplication(),
                call("/remote/tasks", "sessionId", sessionId).toString())) {
            RemoteMessageStore.saveMessage(message);
        }
        // This call starts the requests screen from the application context, so the intent is
        // taken from the application's shadow, not from an activity's.
        ToastUtils.onRemoteTaskReady(RuntimeEnvironment.getApplication());
        return open(RemoteTaskActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void lockRequestIsAnsweredWithTheManagePassword() {
        String tid = server.requestRemoteUnlock(LOCK_SN, LOCK_SN);
        RemoteTaskActivity screen = openRequests();
        ViewPager pages = screen.findViewById(R.id.remote_task_viewpager);
        // One pending request gives one page, and that page shows the lock's serial as the caller.
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals(LOCK_SN, text(screen, R.id.remote_caller_name));

        click(screen, R.id.btn_remote_agree);
        // Agreeing first asks for the management password on LockSuperPwdActivity. Its mdPwd
        // result is sent to the cloud unchanged, unlike the phone-side flow, which sends it
        // encoded.
        Intent verify = shadowOf(screen).getNextStartedActivity();
        assertEquals(LockSuperPwdActivity.class.getName(), screenOf(verify));
        shadowOf(screen).receiveResult(verify, Activity.RESULT_OK, new Intent().putExtra("mdPwd", "654321"));
        waitFor(() -> server.remoteTaskDeal(tid) != null);
        assertEquals("654321", server.remoteTaskDeal(tid).get("pwd"));
        // After the answer, the stored message is removed. With none left, the screen finishes and
        // toasts that every request has been handled.
        waitFor(() -> RemoteMessageStore.getMessageCount(userId) == 0);
        waitFor(screen::isFinishing);
        assertEquals("远程开锁请求已全部处理", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockRequestIsRefusedAfterConfirming() {
        String tid = server.requestRemoteUnlock(LOCK_SN, LOCK_SN);
        RemoteTaskActivity screen = openRequests();
        click(screen, R.id.btn_remote_disagree);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("拒绝开启门锁？", ((TextView) confirm.findViewById(R.id.remote_task_title)).getText().toString());
        confirm.findViewById(R.id.confirm_opt).performClick();
        waitFor(() -> server.remoteTaskDeal(tid) != null);
        // A refusal is recorded as result 1, with no signature.
        assertEquals("1", server.remoteTaskDeal(tid).get("result"));
        assertNull(server.remoteTaskDeal(tid).get("sign"));
        waitFor(() -> RemoteMessageStore.getMessageCount(userId) == 0);
        waitFor(screen::isFinishing);
    }

    @Test
    public void refusingARequestTheCloudHasEndedIsReportedAsFailed() {
        String tid = server.requestRemoteUnlock(LOCK_SN, LOCK_SN);
        RemoteTaskActivity screen = openRequests();
        server.closeRemoteTask(tid, "0");   // answered on another phone meanwhile
        // Because the task is closed before the refusal, the refusal fails: the screen toasts
        // 提交失败... and keeps the stored message, so the count stays at 1.
        click(screen, R.id.btn_remote_disagree);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_opt).performClick();
        waitFor(() -> "提交失败...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, RemoteMessageStore.getMessageCount(userId));
    }

    /**
     * Resolves a string resource through the application, so texts can be compared before any
     * screen is open.
     */
    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
