/*
 * Walks through the lock screens by clicking from the home screen into each page and reopening the
 * intent that click started, so each screen gets the extras the app itself passes. follow and
 * followItem check the target class before opening it. Server state such as bound locks, a
 * friend's account, unlock records and lock firmware is set before the walk. Results are checked
 * through server calls, toasts, preferences and files the screens write. The key store is
 * uninstalled after every test, including tests that never installed it.
 */
package cn.quaravio.silk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.TestKeyStore;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.PrefUtils;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Lock information, its users and their keys, unlock records, adding the phone as a key, the update screen, the scanner. */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest extends ScreenTest {
    static final String LOCK_SN = "12AB34CD56EF7890";
    /**
     * The friend's mobile signs in as a second account, which is then bound to the same lock.
     */
    static final String FRIEND = "13800000002";

    @After
    public void removeKeyStore() {
        // openBondGuide installs the key store, and this removes it after each test so it does not
        // carry over.
        TestKeyStore.uninstall();
    }

    /** The home screen with the account's lock (shared by a friend), as the login screen opens it. */
    private MainActivity openHome() {
        signIn();
        // The lock is bound to the signed-in account under the name the spinner wait below looks
        // for.
        server.bindLock(LOCK_SN, userId, "前门");
        MainActivity home = open(MainActivity.class, new Intent());
        waitFor(() -> "前门".equals(text(home, R.id.nice_spinner)));
        return home;
    }

    /** The screen the activity started after a click on the view, opened with that intent. */
    private static <T extends Activity> T follow(Activity from, int id, Class<T> screen) {
        click(from, id);
        Intent intent = lastStarted(from);
        assertEquals(screen.getName(), screenOf(intent));
        return open(screen, intent);
    }

    private static <T extends Activity> T followItem(Activity from, ListView list, int position, Class<T> screen) {
        // The row view is built through the adapter so the item listener gets a real row; position
        // and id are passed as the same value.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = lastStarted(from);
        assertEquals(screen.getName(), screenOf(intent));
        return open(screen, intent);
    }

    @Test
    public void lockInfoShowsTheLockAndRemovesItFromHome() {
        LockInfoActivity screen = follow(openHome(), R.id.normal_lock_status, LockInfoActivity.class);
        assertEquals("前门", text(screen, R.id.lock_name));
        assertEquals(LOCK_SN, text(screen, R.id.lockSnTx));
        assertEquals("1.0.0", text(screen, R.id.new_version));
        // With the firmware current, remote care is still set.
        click(screen, R.id.btn_net_on_off);
        // The remote-unlock toast shows that the switch request completed.
        waitFor(() -> "开启远程开锁".equals(ShadowToast.getTextOfLatestToast()));

        click(screen, R.id.btn_remove_lock);
        // Confirming removal finishes the screen and writes the lock SN into removeLock.txt.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(FileUtils.readFileContent(screen, "removeLock.txt").contains(LOCK_SN));
    }

    @Test
    public void lockInfoOffersTheLocksNewFirmwareAndRemoteCare() {
        MainActivity home = openHome();
        // Publishes firmware 1.2.0 over the current 1.0.0 with release notes, which the update
        // dialog must show field by field.
        server.publishLockVersion(LOCK_SN, "1.0.0", "1.2.0", "开锁更快");
        LockInfoActivity screen = follow(home, R.id.normal_lock_status, LockInfoActivity.class);
        waitFor(() -> "发现新版本".equals(text(screen, R.id.new_version)));
        click(screen, R.id.new_lock_version);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("1.0.0", text(update, R.id.current_lock_version));
        assertEquals("1.2.0", text(update, R.id.new_lock_version));
        assertEquals("开锁更快", text(update, R.id.update_lock_content));

        click(screen, R.id.btn_net_on_off);   // its row is hidden, as the first commit has it
        waitFor(() -> "开启远程开锁".equals(ShadowToast.getTextOfLatestToast()));
        // The server's careRemote being 1 proves the switch reached the server, not only the
        // toast.
        assertEquals(1, call("/lock/info", "sessionId", sessionId, "lockId", LOCK_SN).optInt("careRemote"));
    }

    /** Home, the lock's users, the friend's keys. */
    private UserDetailActivity openFriendsKeys() {
        MainActivity home = openHome();
        // The friend signs in and is bound to the same lock with no name, so the lock has two
        // users.
        server.bindLock(LOCK_SN, server.signIn(FRIEND)[0], null);
        KeyInfo phoneKey = new KeyInfo();
        phoneKey.setUserId(Long.parseLong(userId));
        phoneKey.setSn("A1B2C3D4");
        // A local key record for the account is saved before the user list opens.
        KeyInfoStore.save(phoneKey);

        UserListActivity users = follow(home, R.id.user_list_ly, UserListActivity.class);
        ListView userList = users.findViewById(R.id.user_list);
        // The users load asynchronously; position 1 is the friend, as the name checks in the tests
        // confirm.
        waitFor(() -> userList.getAdapter() != null && userList.getAdapter().getCount() == 2);
        UserDetailActivity detail = followItem(users, userList, 1, UserDetailActivity.class);
        ListView keyList = detail.findViewById(R.id.user_key_list);
        // The friend's key list must hold two entries before the tests go on.
        waitFor(() -> keyList.getAdapter().getCount() == 2);
        return detail;
    }

    @Test
    public void usersAndKeysOfTheLockComeFromTheServer() {
        UserDetailActivity detail = openFriendsKeys();
        assertEquals("前门", text(detail, R.id.lock_name));
        assertEquals("用户名：" + FRIEND, text(detail, R.id.user_name));
        assertEquals(FRIEND, text(detail, R.id.remark_name));   // no display name: the user's name
        // The friend's key is not this phone's, so the screen offers only the key, not the editing.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.show_opt).getVisibility());
    }

    @Test
    public void singleKeyIsDisabledThenTheOrderIsCancelled() {
        UserDetailActivity detail = openFriendsKeys();
        ListView keyList = detail.findViewById(R.id.user_key_list);
        // Opens the key at position 1 of the friend's key list.
        SingleKeyActivity screen = followItem(detail, keyList, 1, SingleKeyActivity.class);
        assertEquals(FRIEND, text(screen, R.id.user_key_name));
        assertEquals("禁用", text(screen, R.id.btn_key_opt));

        click(screen, R.id.btn_key_opt);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Intent verify = lastStarted(screen);
        assertEquals(LockSuperPwdActivity.class.getName(), screenOf(verify));
        // Stands in for the super-password screen returning RESULT_OK with a password, which lets
        // the disable go ahead and shows the waiting status.
        shadowOf(screen).receiveResult(verify, Activity.RESULT_OK, new Intent().putExtra("mdPwd", "123456"));
        assertEquals("(等待门锁禁用中)", text(screen, R.id.key_status));

        click(screen, R.id.btn_key_opt_cancel);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // After the cancel is confirmed, the disable button returns and the cancel button is
        // hidden.
        waitFor(() -> screen.findViewById(R.id.btn_key_opt).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_key_opt_cancel).getVisibility());
    }

    @Test
    public void keyUserIsRenamed() {
        UserDetailActivity detail = openFriendsKeys();
        ModifyKeyActivity screen = follow(detail, R.id.show_opt, ModifyKeyActivity.class);
        click(screen, R.id.ly_key_name);
        Intent rename = lastStarted(screen);
        assertEquals("cn.quaravio.silk.ui.ModifyNameActivity", screenOf(rename));
        // The rename screen's result carries the new display name back, and the name field shows
        // it at once.
        shadowOf(screen).receiveResult(rename, Activity.RESULT_OK, new Intent().putExtra("displayName", "Ann"));
        assertEquals("Ann", text(screen, R.id.user_name));

        click(screen, R.id.person_set_finish);
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // The screen hands the new name back to its caller in the name extra of its result.
        assertEquals("Ann", shadowOf(screen).getResultIntent().getStringExtra("name"));
        JSONArray keys = call("/lock/keys", "sessionId", sessionId, "lockId", LOCK_SN).optJSONArray("data");
        for (int i = 0; i < keys.length(); i++) {   // the friend's key is renamed, the account's own is not
            JSONObject key = keys.optJSONObject(i);
            // isNull guards the read, so a key with no display name compares as null rather than
            // as an empty string; only the friend's keys must read Ann.
            assertEquals(userId.equals(key.optString("userId")) ? null : "Ann", key.isNull("displayName") ? null : key.optString("displayName"));
        }
    }

    @Test
    public void unlockRecordsArePagedFromTheServer() {
        MainActivity home = openHome();
        // Three records are made after home opens, so the record screen loads all three from the
        // server.
        for (int i = 0; i < 3; i++) {
            server.recordUnlock(LOCK_SN, userId, 1, 0);
        }
        UnlockRecordActivity screen = follow(home, R.id.more_record, UnlockRecordActivity.class);
        PullToRefreshListView list = screen.findViewById(R.id.lv_unlock_record);
        waitFor(() -> list.getRefreshableView().getAdapter().getCount() == 3);
        // The records are also cached in a file named from the user id and lock SN.
        assertTrue(FileUtils.readFile(screen, userId + LOCK_SN + "_record.txt").contains(userId));

        // A short first page means there is nothing more to pull up.
        idle(1100);
        screen.onPullUpToRefresh(list);
        // The pull-up is refused with a toast instead of another request.
        assertEquals("暂无更多", ShadowToast.getTextOfLatestToast());
    }

    /** Home without locks, the lock kinds, the guide for an S lock. */
    private BondGuideActivity openBondGuide() {
        // Signed in with no lock bound, home shows its blank layout, from which the add-key entry
        // starts the lock-kind screen.
        signIn();
        TestKeyStore.install();
        MainActivity home = open(MainActivity.class, new Intent());
        waitFor(() -> home.findViewById(R.id.blank_ly).getVisibility() == View.VISIBLE);
        SelectLockActivity select = follow(home, R.id.add_auth_key, SelectLockActivity.class);
        BondGuideActivity guide = follow(select, R.id.lock_type_s_ly, BondGuideActivity.class);
        // Choosing the S lock kind also finishes the selection screen.
        assertTrue(select.isFinishing());
        return guide;
    }

    @Test
    public void phoneBecomesAKeyOfTheLock() {
        // The trust-zone preference and an enabled adapter let the guide go on; the refusal test
        // sets neither.
        PrefUtils.putBoolean("local_safe_trust_zone", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BondGuideActivity guide = openBondGuide();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.roll_view_pager).getVisibility());

        BondMobileActivity screen = follow(guide, R.id.start_btn, BondMobileActivity.class);
        // The bond screen saves a key for the user before pairing ends: status -1, with its SN
        // stored as the phone's certificate id.
        waitFor(() -> KeyInfoStore.findByUserId(userId) != null);
        KeyInfo key = KeyInfoStore.findByUserId(userId);
        assertEquals(-1, key.getStatus());
        assertEquals(key.getSn(), PrefUtils.getString("phone_unlock_cert_id_" + userId));

        screen.sendBroadcast(new Intent("cn.quaravio.silk.BOND_MOBILE_CONNECT"));
        // The connect and complete broadcasts play the lock's side; complete carries the lock SN
        // and turns the key's status to 0.
        screen.sendBroadcast(new Intent("cn.quaravio.silk.BOND_MOBILE_COMPLETE").putExtra("lockSn", LOCK_SN));
        idle(100);
        assertEquals("手机钥匙添加成功", text(screen, R.id.blue_info));
        assertEquals(0, KeyInfoStore.findByUserId(userId).getStatus());
    }

    @Test
    public void bondGuideRefusesAPhoneWithoutASafeKeyStore() {
        // Without the trust-zone preference, the start button is refused with a toast and the
        // guide finishes.
        BondGuideActivity guide = openBondGuide();
        click(guide, R.id.start_btn);
        assertEquals("该手机不支持此功能", ShadowToast.getTextOfLatestToast());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void updateScreenCountsDownAndKeepsTheBackKey() {
        // Both update extras set to true put the screen in lock-update mode with its countdown.
        UpdateLockActivity screen = open(UpdateLockActivity.class, new Intent().putExtra("LockUpd", true).putExtra("UpdFlag", true));
        assertEquals("门锁更新中", text(screen, R.id.update_title));
        // The countdown text moving off 02:00 shows that the timer runs.
        waitFor(() -> !"02:00".equals(text(screen, R.id.tv_countdown)));
        // The back key is consumed (true) so it does not close the screen; only the close button
        // finishes it.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        click(screen, R.id.close_btn);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scannerOpensWithItsBarcodeView() {
        AnyOrientationCaptureActivity screen = open(AnyOrientationCaptureActivity.class, new Intent());
        // The scanner layout must hold the library's barcode view under its own id.
        assertNotNull(screen.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
        assertTrue(screen.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);
    }
}
