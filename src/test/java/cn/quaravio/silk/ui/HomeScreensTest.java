package cn.quaravio.silk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.TestKeyStore;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.fragment.MainFragment;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.view.NiceSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home screen (lock list, local unlock, the me tab) and the lock pages of Main2Activity. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest extends ScreenTest {
    static final String FRONT_DOOR = "12AB34CD56EF7890";
    static final String BACK_DOOR = "22AB34CD56EF7891";

    /** Signed in with a lock that was opened once; the home screen as the login screen opens it. */
    private MainActivity openHome() {
        signIn();
        server.bindLock(FRONT_DOOR, userId, "前门");
        server.recordUnlock(FRONT_DOOR, userId, 1, 0);
        MainActivity screen = open(MainActivity.class, new Intent());
        waitFor(() -> "前门".equals(text(screen, R.id.nice_spinner)));
        return screen;
    }

    @Test
    public void homeShowsTheLockAndOpensItOverBluetooth() {
        MainActivity screen = openHome();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.normal_ly).getVisibility());
        assertEquals(MOBILE, text(screen, R.id.record_user_name));
        assertTrue(screen.findViewById(R.id.local_lock).isEnabled());

        click(screen, R.id.local_lock);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Intent service = lastService(BluetoothService.class);
        assertEquals(2, service.getIntExtra("cn.quaravio.silk.service.extra.BOND_MODE", -1));
        screen.sendBroadcast(new Intent("cn.quaravio.silk.SYSTEM_LOCAL_OPEN_LOCK_STATUS").putExtra("code", 0));
        idle(100);
        assertEquals("开锁成功", ((TextView) dialog.findViewById(R.id.local_opt_remark)).getText().toString());
    }

    @Test
    public void localUnlockTimesOutWhenTheLockDoesNotAnswer() {
        MainActivity screen = openHome();
        click(screen, R.id.local_lock);
        Dialog dialog = ShadowDialog.getLatestDialog();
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
            KeyInfo phoneKey = new KeyInfo();
            phoneKey.setUserId(Long.parseLong(userId));
            phoneKey.setSn("A1B2C3D4");
            KeyInfoStore.save(phoneKey);
            PrefUtils.putString("phone_device_id", "dev1");
            new CryptoHelper().generateKey("dev1" + userId);
            server.bindLock(FRONT_DOOR, userId, "前门");
            MainActivity screen = open(MainActivity.class, new Intent());
            waitFor(() -> "前门".equals(text(screen, R.id.nice_spinner)));
            MainFragment home = (MainFragment) screen.getSupportFragmentManager().getFragments().get(0);

            click(screen, R.id.mode_switch_ly);
            PopupWindow modes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            modes.getContentView().findViewById(R.id.deployable_mode_ly).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
            Dialog pad = ShadowDialog.getLatestDialog();
            for (char digit : "123456".toCharArray()) {
                home.onNumberClick(String.valueOf(digit));
            }
            // The password box reports its length when it is drawn.
            pad.findViewById(R.id.lock_pwd_input).draw(new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)));
            waitFor(() -> call("/lock/list", "sessionId", sessionId).optJSONArray("data").optJSONObject(0).optInt("lockMode") == 1);
        } finally {
            TestKeyStore.uninstall();
        }
    }

    @Test
    public void meTabShowsTheAccountFromTheServer() {
        MainActivity screen = openHome();
        click(screen, R.id.tab_me);
        idle(100);
        waitFor(() -> MOBILE.equals(text(screen, R.id.account_name)));
        assertEquals("138****0001", text(screen, R.id.account_mobile));
    }

    @Test
    public void manageLocksShowsAPageForEachLock() {
        MainActivity home = openHome();
        server.bindLock(BACK_DOOR, userId, "后门");
        NiceSpinner spinner = home.findViewById(R.id.nice_spinner);
        spinner.showPopup();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.manage_lock_opt).performClick();

        Main2Activity screen = open(Main2Activity.class, lastStarted(home));
        ViewPager pages = screen.findViewById(R.id.lock_viewpager);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        assertEquals("前门", text(screen, R.id.durian_title_text));
        pages.setCurrentItem(1);
        assertEquals("后门", text(screen, R.id.durian_title_text));
    }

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
