/*
 * Tests the way into lock management. It covers the guide activity opened through
 * ToastUtils.openManageLock, the manage home built from a parsed LockInfo, and the screen that
 * sets a new lock's manage password. Each test compares the bytes a screen sends to the ManageLock
 * rule under a command code with expected arrays, and answers under the next code. Dialogs are
 * read through ShadowDialog and started activities through Robolectric shadows. Shared static
 * helpers build lock-details bytes, join arrays, type digits on the number keyboard and read
 * dialog text; the other test classes import several of them.
 */
package cn.quaravio.silk.pui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.event.ExitEvent;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.enums.GuideOpt;
import cn.quaravio.silk.fragment.ManageConfigPage2Fragment;
import cn.quaravio.silk.fragment.ManageConfigPage3Fragment;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.view.NumberKeyboardView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Entering lock management: the guide connects to the lock, gets its serial and details and
 * checks the manage password; the manage home shows the lock; a new lock gets its password.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageEntryTest {
    /**
     * Twelve hex digits, which give the six bytes that lockInfoData copies in and that the 0x83
     * answer carries.
     */
    static final String LOCK_SN = "A1B2C3D4E5F6";

    @Rule
    public final ManageLock lock = new ManageLock();

    @Test
    public void guideChecksTheManagePasswordWithTheLockThenOpensManageHome() {
        Activity lockPage = Robolectric.buildActivity(Activity.class).setup().get();
        // The guide is started from a plain activity, and the intent it records is used to build
        // the guide.
        ToastUtils.openManageLock(lockPage, LOCK_SN, GuideOpt.P_GUIDE_TO_MANAGE);
        PAddLockManageActivity guide = Robolectric.buildActivity(PAddLockManageActivity.class,
                shadowOf(lockPage).getNextStartedActivity()).setup().get();
        ManageLock.idle();
        lock.connect();

        // The serial arrives after two zero bytes; the guide then asks for details under 0x11 with
        // the payload "1".
        lock.answer(0x83, concat(new byte[2], FileUtils.hexToBytes(LOCK_SN)));
        assertArrayEquals("1".getBytes(), lock.command(0x11));
        lock.answer(0x12, lockInfoData(LOCK_SN, true, 80));
        // Once the details are read, the guide's title asks for the manage password.
        assertEquals(guide.getString(R.string.set_manage_pwd),
                ((TextView) guide.findViewById(R.id.durian_title_text)).getText().toString());

        ManageConfigPage3Fragment page3 = page3(guide);
        type(page3, "654321");
        // The password goes as ASCII digits after one leading byte.
        assertArrayEquals(concat(new byte[]{1}, "654321".getBytes()), lock.command(0x1D));
        // A wrong password: the lock says so, the screen asks again and opens nothing.
        lock.answer(0x1E, 1, new byte[]{1, 0});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(guide.getString(R.string.p_ble_admin_pwd_error_content), text(dialog, R.id.auth_error_remind));
        dialog.findViewById(R.id.reset_manage).performClick();
        // No activity is started after the wrong password.
        assertNull(shadowOf(guide).getNextStartedActivity());

        type(page3, "123456");
        assertArrayEquals(concat(new byte[]{1}, "123456".getBytes()), lock.command(0x1D));
        lock.answer(0x1E, new byte[]{0, 0, 1});
        Intent home = shadowOf(guide).getNextStartedActivity();
        assertEquals(PMainActivity.class.getName(), home.getComponent().getClassName());
        LockInfo lockInfo = (LockInfo) home.getSerializableExtra("LockInfo");
        assertEquals(LOCK_SN, lockInfo.getLockSn());
        // The LockInfo passed on carries the battery value 80 given in the details.
        assertEquals(80, lockInfo.getBattery());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void guideWaitsForTheLockUntilBluetoothIsTurnedOn() {
        // Bluetooth is turned off on the shadow adapter before the guide starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity lockPage = Robolectric.buildActivity(Activity.class).setup().get();
        ToastUtils.openManageLock(lockPage, LOCK_SN, GuideOpt.P_GUIDE_TO_MANAGE);
        PAddLockManageActivity guide = Robolectric.buildActivity(PAddLockManageActivity.class,
                shadowOf(lockPage).getNextStartedActivity()).setup().get();
        ManageLock.idle();
        View waiting = page(guide, ManageConfigPage2Fragment.class).getView();
        assertEquals("等待门锁连接中", ((TextView) waiting.findViewById(R.id.bind_remind_tx)).getText().toString());
        // The start button stays disabled while the guide waits for the lock.
        assertFalse(waiting.findViewById(R.id.start_btn).isEnabled());

        // Bluetooth is off: the guide asks to turn it on and connects 2 s after it is on.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(guide.getString(R.string.p_ble_no_open_content), text(dialog, R.id.auth_error_remind));
        dialog.findViewById(R.id.reset_manage).performClick();
        Intent enable = shadowOf(guide).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // No service is started while Bluetooth is still off.
        assertNull(shadowOf(lock.app).getNextStartedService());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(guide).receiveResult(enable, Activity.RESULT_OK, null);
        // Runs the main looper two seconds ahead, so the delayed connect has happened before
        // connect() below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        lock.connect();
    }

    @Test
    public void manageHomeShowsTheLocksStateAndLeavesManageModeOnExit() {
        // A battery of 15 makes the home show 15% and the low-power note.
        LockInfo lockInfo = CommandBuilder.parseLockInfo(lockInfoData("32B2C3D4E5F6", true, 15));
        lockInfo.setName("前门");
        PMainActivity home = Robolectric.buildActivity(PMainActivity.class,
                new Intent().putExtra("LockInfo", lockInfo)).setup().get();
        ManageLock.idle();
        assertEquals("前门", ((TextView) home.findViewById(R.id.p_lock_name_tx)).getText().toString());
        assertEquals("15%", ((TextView) home.findViewById(R.id.lock_battery_tx)).getText().toString());
        assertEquals(home.getString(R.string.p_main_power_low), ((TextView) home.findViewById(R.id.battery_remind)).getText().toString());
        // The exit and the four cards say what they are.
        assertEquals(home.getString(R.string.p_manage_exit), ((TextView) home.findViewById(R.id.exit)).getText().toString());
        for (int card : new int[]{R.id.user_list_ly, R.id.auth_list_ly, R.id.wifi_ly, R.id.setting_ly}) {
            // Each card's first child must be a TextView with some text.
            assertTrue(((TextView) ((ViewGroup) home.findViewById(card)).getChildAt(0)).length() > 0);
        }

        // This lock has no Wi-Fi: the Wi-Fi card says so instead of opening the Wi-Fi screen.
        home.findViewById(R.id.wifi_ly).performClick();
        assertEquals(home.getString(R.string.p_main_not_support_wifi), text(ShadowDialog.getLatestDialog(), R.id.auth_error_remind));
        assertNull(shadowOf(home).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_manage).performClick();

        home.findViewById(R.id.exit).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.p_ble_confirm_exit), text(exit, R.id.auth_error_remind));
        // The rule is connected only now, so 0x1F is the first command checked.
        lock.connectTo(lockInfo.getLockSn());
        exit.findViewById(R.id.exit_manage).performClick();
        assertArrayEquals(new byte[0], lock.command(0x1F));
    }

    @Test
    public void aNewLockGetsItsManagePasswordTypedTwice() {
        Events events = new Events();
        // Registered so the ExitEvent posted on success is counted.
        EventBus.getDefault().register(events);
        PInitAdminPwdActivity init = Robolectric.buildActivity(PInitAdminPwdActivity.class,
                new Intent().putExtra("lockName", "前门")).setup().get();
        lock.connectTo(LOCK_SN);
        TextView title = init.findViewById(R.id.set_pwd_title);
        assertEquals(init.getString(R.string.p_lock_input_super_pwd), title.getText().toString());

        type(init, "135790");
        type(init, "135791");
        // The two entries differ: the screen says so and starts over, the lock hears nothing.
        assertEquals(init.getString(R.string.p_user_del_pwd_error), text(ShadowDialog.getLatestDialog(), R.id.user_remind));
        // The mismatched entries send nothing to the lock.
        lock.noCommand();

        type(init, "135790");
        type(init, "135790");
        // The new password goes alone, as its ASCII digits, under 0x43.
        assertArrayEquals("135790".getBytes(), lock.command(0x43));
        lock.answer(0x44, new byte[]{0, 0});
        assertTrue(init.isFinishing());
        // Exactly one ExitEvent reached the subscriber.
        assertEquals(1, events.exits.size());
        EventBus.getDefault().unregister(events);
    }

    /**
     * Collects each ExitEvent EventBus delivers while the object is registered.
     */
    public static class Events {
        final List<ExitEvent> exits = new ArrayList<>();

        @Subscribe
        public void onExit(ExitEvent event) {
            exits.add(event);
        }
    }

    /** Digits on the number keyboard, then the next frame draws the password field. */
    static void type(Object keyboardListener, String digits) {
        // Each char is sent as a one-character string; the argument must be a
        // NumberKeyboardView.OnNumberClickListener, or the cast throws.
        for (char c : digits.toCharArray()) {
            ((NumberKeyboardView.OnNumberClickListener) keyboardListener).onNumberClick(String.valueOf(c));
        }
        // An activity is searched from its decor view; anything else is cast to Fragment and
        // searched from its view.
        View root = keyboardListener instanceof Activity ? ((Activity) keyboardListener).getWindow().getDecorView()
                : ((Fragment) keyboardListener).getView();
        // Draws the password field once into an 8 by 8 bitmap, then idles the looper so work
        // posted by the typing runs.
        root.findViewById(R.id.lock_pwd_input).draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        ManageLock.idle();
    }

    static String text(Dialog dialog, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // dialog has no view with that id.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static ManageConfigPage3Fragment page3(PAddLockManageActivity guide) {
        return page(guide, ManageConfigPage3Fragment.class);
    }

    private static <T extends Fragment> T page(PAddLockManageActivity guide, Class<T> type) {
        // Returns the first attached support fragment of the type; if none is attached, it throws
        // an AssertionError.
        for (Fragment f : guide.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Lock details (0x12) as the lock sends them, see CommandBuilder.parseLockInfo. */
    static byte[] lockInfoData(String lockSn, boolean initialized, int battery) {
        // 46 bytes, all zero except the fields set below.
        byte[] data = new byte[46];
        data[2] = 30;                     // 2024-05-20 08:30:30, month and day from 0
        data[3] = 30;
        data[4] = 8;
        data[5] = 19;
        data[6] = 4;
        // The year is written as two bytes, low byte first: 2024 & 0xff is 232 and 2024 >> 8 is 7.
        data[7] = (byte) (2024 & 0xff);
        data[8] = (byte) (2024 >> 8);
        data[9] = 8;
        // Bit 0 is the initialized flag and bit 1 is always set, so an initialized lock gives 3
        // and an uninitialized one gives 2.
        data[12] = (byte) ((initialized ? 1 : 0) | 1 << 1);
        data[22] = 1;
        data[23] = 26;
        // The serial must yield at least six bytes, which are copied to indexes 24 through 29.
        System.arraycopy(FileUtils.hexToBytes(lockSn), 0, data, 24, 6);
        // The battery is one byte, so values above 127 become negative when cast.
        data[38] = (byte) battery;
        return data;
    }

    static byte[] concat(byte[] a, byte[] b) {
        // Builds a new array holding a's bytes then b's, leaving both inputs unchanged; for
        // example, {0, 0} and {1} give {0, 0, 1}.
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
