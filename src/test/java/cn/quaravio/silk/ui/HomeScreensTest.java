/*
 * Tests MainActivity's home and me tabs and Main2Activity's lock pages under Robolectric, using
 * helpers inherited from ScreenTest such as signIn, open, click, text, waitFor and call, and a
 * server on which locks are bound, unlocks recorded and versions published. Each test sets up
 * server state first, opens the screen, and waits until that data reaches the views before
 * asserting. The Bluetooth test also runs BluetoothService itself. It plays the lock's side of the
 * GATT exchange with framed writes and reads the notify characteristic for the phone's reply.
 * Other tests follow the intent a click started and check its target class and extras.
 */
package cn.quaravio.silk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.quaravio.silk.Loopers;
import cn.quaravio.silk.R;
import cn.quaravio.silk.TestKeyStore;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.UserInfo;
import cn.quaravio.silk.ble.profile.DeviceProfile;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.fragment.MainFragment;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.AppInfo;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.view.NiceSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The home screen (lock list, local unlock, the me tab) and the lock pages of Main2Activity. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest extends ScreenTest {
    /**
     * FRONT_DOOR is the lock every test binds; BACK_DOOR is bound only to give the manage-locks
     * pager a second page.
     */
    static final String FRONT_DOOR = "12AB34CD56EF7890";
    static final String BACK_DOOR = "22AB34CD56EF7891";

    /** Signed in with a lock that was opened once; the home screen as the login screen opens it. */
    private MainActivity openHome() {
        signIn();
        server.bindLock(FRONT_DOOR, userId, "前门");
        // openHome records a single unlock by the account; the lock-page test adds two more to
        // reach three.
        server.recordUnlock(FRONT_DOOR, userId, 1, 0);
        MainActivity screen = open(MainActivity.class, new Intent());
        // The spinner showing the lock's name is the sign that the lock list has loaded from the
        // server.
        waitFor(() -> "前门".equals(text(screen, R.id.nice_spinner)));
        return screen;
    }

    @Test
    public void homeShowsTheLockAndOpensItOverBluetooth() throws InterruptedException {
        MainActivity screen = openHome();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.normal_ly).getVisibility());
        assertEquals(MOBILE, text(screen, R.id.record_user_name));
        assertTrue(screen.findViewById(R.id.local_lock).isEnabled());

        // The test key store is installed for the signing step and removed in the finally block,
        // even when an assertion fails.
        TestKeyStore.install();
        // With Bluetooth LE reported and the adapter enabled, the local-lock click goes on to
        // start BluetoothService; the timeout test sets neither.
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(screen, R.id.local_lock);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The BluetoothService start must carry bond mode 2; the default -1 makes a missing extra
        // fail the check instead of passing as 0.
        Intent start = lastService(BluetoothService.class);
        assertEquals(2, start.getIntExtra("cn.quaravio.silk.service.extra.BOND_MODE", -1));
        // The service is built from the very intent the home screen sent, so it runs in the mode
        // the screen asked for.
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class, start).create();
        try {
            // The lock connects to the phone's GATT server, has its challenge signed (0xC6 -> 0xC7)
            // and reports the unlock (0xCA, result 0).
            service.startCommand(0, 1);
            // The private advertising flag turning true means the GATT server is set up, so
            // gattServer can be read by reflection after this wait.
            waitFor(() -> ReflectionHelpers.getField(service.get(), "advertising"));
            BluetoothGattServer server = ReflectionHelpers.getField(service.get(), "gattServer");
            BluetoothGattService gatt = server.getService(DeviceProfile.SILK_KEY_SERVICE);
            // A device with a fixed address plays the lock that connects and writes to the phone.
            BluetoothDevice lock = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
            shadowOf(server).notifyConnection(lock);
            // The 0xC6 frame carries an 8-byte challenge and is written to CHAR1 as the lock would
            // write it.
            shadowOf(server).notifyOnCharacteristicWriteRequest(lock, 1, gatt.getCharacteristic(DeviceProfile.SILK_KEY_CHAR1),
                    false, false, 0, frame(0xC6, new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
            BluetoothGattCharacteristic notify = gatt.getCharacteristic(DeviceProfile.SILK_KEY_CHAR4);
            // The answer's first 20-byte packet shows for 50 ms, until the next one replaces it.
            for (long end = System.currentTimeMillis() + 5000; notify.getValue() == null || notify.getValue()[0] != (byte) 0xC7; ) {
                assertTrue("no signature", System.currentTimeMillis() < end);
                Thread.sleep(1);
            }
            // This waits until bleComm's timerTask is null, that is until no send is pending, and
            // only then writes the unlock report.
            waitFor(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "bleComm"), "timerTask") == null);
            shadowOf(server).notifyOnCharacteristicWriteRequest(lock, 2, gatt.getCharacteristic(DeviceProfile.SILK_KEY_CHAR1),
                    false, false, 0, frame(0xCA, new byte[]{0, 0}));
            // The dialog's text changes on the main looper, so the looper is run before the text
            // is read.
            idle(100);
            assertEquals("开锁成功", ((TextView) dialog.findViewById(R.id.local_opt_remark)).getText().toString());
        } finally {
            // ManageLock.end runs before destroy and sits in finally, so a failed assertion still
            // shuts the service down.
            cn.quaravio.silk.pui.ManageLock.end(service.get());
            service.destroy();
            TestKeyStore.uninstall();
        }
    }

    /** A BLE frame as the lock sends it: cmd, status 0, length (2, little endian), LCS, DCS, data. */
    private static byte[] frame(int cmd, byte[] data) {
        // The sum is kept in a byte and wraps modulo 256.
        byte sum = 0;
        for (byte b : data) {
            sum += b;
        }
        // For data {1..8}, the sum is 36 and the length is 8, so the header is C6 00 08 00 F8 DC.
        // Each check byte is the negation of its value, so value plus check byte is 0 modulo 256.
        // Only the low length byte is set. copyOf pads the header with zeros to the full size.
        byte[] frame = Arrays.copyOf(new byte[]{(byte) cmd, 0, (byte) data.length, 0, (byte) -data.length, (byte) -sum}, 6 + data.length);
        // The data fills the bytes after the 6-byte header.
        System.arraycopy(data, 0, frame, 6, data.length);
        return frame;
    }

    @Test
    public void localUnlockTimesOutWhenTheLockDoesNotAnswer() {
        MainActivity screen = openHome();
        // No Bluetooth is set up here, so the lock never answers the dialog.
        click(screen, R.id.local_lock);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling 8.1 s runs the dialog's clock past its timeout.
        idle(8100);
        assertEquals("开锁超时", ((TextView) dialog.findViewById(R.id.local_opt_remark)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lock_open_fail_result).getVisibility());
    }

    @Test
    public void awayModeIsSetWithTheManagePassword() {
        TestKeyStore.install();
        try {
            // The phone is a key of the account: its key record and its signing key.
            signIn();
            // A local key record for this user with a key SN, together with a signing key stored
            // under phone_device_id plus the user id, makes the phone count as a key of the
            // account.
            KeyInfo phoneKey = new KeyInfo();
            phoneKey.setUserId(Long.parseLong(userId));
            phoneKey.setSn("A1B2C3D4");
            KeyInfoStore.save(phoneKey);
            new CryptoHelper().generateKey(PrefUtils.getString("phone_device_id") + userId);
            server.bindLock(FRONT_DOOR, userId, "前门");
            MainActivity screen = open(MainActivity.class, new Intent());
            waitFor(() -> "前门".equals(text(screen, R.id.nice_spinner)));
            MainFragment home = (MainFragment) screen.getSupportFragmentManager().getFragments().get(0);

            // Opens the mode popup, picks the deployable mode and confirms, which brings up the
            // password pad dialog.
            click(screen, R.id.mode_switch_ly);
            PopupWindow modes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            modes.getContentView().findViewById(R.id.deployable_mode_ly).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
            Dialog pad = ShadowDialog.getLatestDialog();
            // The digits go straight to the fragment's number handler, the same as taps on the
            // pad.
            for (char digit : "123456".toCharArray()) {
                home.onNumberClick(String.valueOf(digit));
            }
            // The password box reports its length when it is drawn.
            pad.findViewById(R.id.lock_pwd_input).draw(new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));
            // Success is read from the server rather than the screen: the first lock in the
            // account's list must reach lockMode 1.
            waitFor(() -> call("/lock/list", "sessionId", sessionId).optJSONArray("data").optJSONObject(0).optInt("lockMode") == 1);
        } finally {
            TestKeyStore.uninstall();
        }
    }

    @Test
    public void meTabShowsTheAccountFromTheServer() {
        MainActivity screen = openHome();
        PrefUtils.putString("user_current_mobile", "");   // no mobile cached yet, as on a first start
        click(screen, R.id.tab_me);
        idle(100);
        // The account name arriving from the server is the sign that the me tab has loaded; the
        // masked mobile is checked after that.
        waitFor(() -> MOBILE.equals(text(screen, R.id.account_name)));
        assertEquals("138****0001", text(screen, R.id.account_mobile));
    }

    @Test
    public void homeOffersANewVersionOnceItHasCheckedFiveTimesAndDownloadsIt() {
        PrefUtils.putInt("update_app_need_dialog", 5);   // five starts have checked already
        openHome();   // the app is current: nothing is offered
        Loopers.awaitRequests();
        idle(100);
        // Passes when no dialog was ever shown or the last one is hidden.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // A version code one above the installed one makes the next home screen offer an update.
        server.publishVersion(AppInfo.getVersionCode(RuntimeEnvironment.getApplication()) + 1, "9.9.9");
        // A second home screen is opened, so the update check runs again against the new version.
        open(MainActivity.class, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.new_version_ly).getVisibility());
        assertEquals("9.9.9", text(dialog, R.id.newVersionName));
        dialog.findViewById(R.id.confirm_update).performClick();
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download request saved under the downloadId preference must fetch the server's
        // /files/app.apk.
        assertEquals(server.url() + "/files/app.apk",
                shadowOf(shadowOf(downloads).getRequest(PrefUtils.getLong("downloadId", -1))).getUri().toString());
    }

    @Test
    public void meTabOpensTheAccountsPages() {
        MainActivity screen = openHome();
        click(screen, R.id.tab_me);
        idle(100);
        waitFor(() -> MOBILE.equals(text(screen, R.id.account_name)));
        click(screen, R.id.person_set_ly);
        Intent person = lastStarted(screen);
        assertEquals(PersonSettingActivity.class.getName(), screenOf(person));
        // The person-settings screen receives the account as a serializable userInfo extra holding
        // the mobile.
        assertEquals(MOBILE, ((UserInfo) person.getSerializableExtra("userInfo")).getMobile());
        click(screen, R.id.btn_us_notic);
        assertEquals(NotiListActivity.class.getName(), screenOf(lastStarted(screen)));
    }

    @Test
    public void lockPageShowsItsRecordsAndKeys() {
        MainActivity home = openHome();
        server.recordUnlock(FRONT_DOOR, userId, 1, 0);
        server.recordUnlock(FRONT_DOOR, userId, 1, 0);
        ((NiceSpinner) home.findViewById(R.id.nice_spinner)).showPopup();
        // The spinner popup's manage option starts Main2Activity; that started intent is what open
        // replays below.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.manage_lock_opt).performClick();
        Main2Activity screen = open(Main2Activity.class, lastStarted(home));
        // The record list view appears only after the page has loaded, so it is waited for before
        // its adapter is read.
        waitFor(() -> screen.findViewById(R.id.list_pro_show_record) != null);
        // Three records: the page lists two and links to the rest.
        assertEquals(2, ((ListView) screen.findViewById(R.id.list_pro_show_record)).getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.more_record).getVisibility());
        click(screen, R.id.more_record);
        Intent more = lastStarted(screen);
        assertEquals(UnlockRecordActivity.class.getName(), screenOf(more));
        assertEquals(FRONT_DOOR, more.getStringExtra("lockId"));

        click(screen, R.id.lock_user);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.key_list_ly).getVisibility());
        GridView keys = screen.findViewById(R.id.key_grid);
        // The click uses a null view at position 0, the account's own key, whose userId the
        // ModifyKeyActivity extra must carry.
        keys.performItemClick(null, 0, 0);
        Intent key = lastStarted(screen);
        assertEquals(ModifyKeyActivity.class.getName(), screenOf(key));
        assertEquals(Long.parseLong(userId), ((KeyInfo) key.getSerializableExtra("userInfo")).getUserId());
    }

    @Test
    public void manageLocksShowsAPageForEachLock() {
        MainActivity home = openHome();
        // The second lock is bound after home has loaded, so the two pages come from
        // Main2Activity's own request to the server.
        server.bindLock(BACK_DOOR, userId, "后门");
        NiceSpinner spinner = home.findViewById(R.id.nice_spinner);
        spinner.showPopup();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.manage_lock_opt).performClick();

        Main2Activity screen = open(Main2Activity.class, lastStarted(home));
        ViewPager pages = screen.findViewById(R.id.lock_viewpager);
        // Both the adapter and its count are checked, because the adapter is set only once the
        // locks arrive.
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        assertEquals("前门", text(screen, R.id.durian_title_text));
        // Turning the pager must change the title bar to the second lock's name.
        pages.setCurrentItem(1);
        assertEquals("后门", text(screen, R.id.durian_title_text));
    }

    /**
     * Drains every started service from the queue and keeps the last one matching the class. It
     * returns null if none matches, and later reads of the queue find it empty.
     */
    private static Intent lastService(Class<?> service) {
        Intent last = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                last = intent;
            }
        }
        return last;
    }
}
