/*
 * Exercises the lock's settings screen page by page under Robolectric. open() starts it the way
 * the manage home does, connects the ManageLock rule and consumes the 0x17 time request, so each
 * test begins with the screen waiting on the lock. Tests that need the time then answer 0x18 with
 * LOCK_TIME. The helpers act on the first fragment that is not hidden, and each click is followed
 * by ManageLock.idle(). Each test pairs the command a control sends with the reply fed back, then
 * checks what the page shows or what LockInfoStore, LockUserStore or TimeXoneStore keeps.
 */
package cn.quaravio.silk.pui;

import static cn.quaravio.silk.pui.ManageEntryTest.lockInfoData;
import static cn.quaravio.silk.pui.ManageEntryTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.db.LockInfoStore;
import cn.quaravio.silk.db.LockUserStore;
import cn.quaravio.silk.db.TimeXoneStore;
import cn.quaravio.silk.fragment.PLockOpenStyleFragment;
import cn.quaravio.silk.fragment.PLockSafeFragment;
import cn.quaravio.silk.fragment.PTimeZoneFragment;
import cn.quaravio.silk.utils.DateUtils2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The pages of the lock's settings screen, opened from the manage home: each sends its command to
 * the lock and shows or keeps the lock's answer. (The sound page: LockSettingScreensTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class LockConfigPagesTest {
    /**
     * The same serial as AuthScreensTest.LOCK_SN, declared again here.
     */
    static final String LOCK_SN = "A1B2C3D4E5F6";
    /** The lock's time: zone 20 (GMT+8), 2024-05-20 08:30:30, month and day from 0. */
    static final byte[] LOCK_TIME = {0, 0, 20, (byte) 0xE8, 7, 4, 19, 8, 30, 30};

    @Rule
    public final ManageLock lock = new ManageLock();
    /**
     * Set by open(); page(), shown(), click() and label() all read through it, so they need open()
     * to run first.
     */
    private PLockConfigActivity screen;

    @Test
    public void theListOpensAPageAndA32LockGoesStraightToTheOpenStyles() {
        // A serial starting with 32 changes the list: there is no time row, and the settings row
        // is labelled as the open-style page.
        open(lockInfoData("32B2C3D4E5F6", true, 90));
        assertEquals(View.GONE, shown(R.id.time_ly).getVisibility());
        assertEquals(screen.getString(R.string.p_lock_open_lock_style), ((TextView) shown(R.id.lock_set_ly)).getText().toString());
        click(R.id.config_ly);
        assertTrue(page() instanceof PLockOpenStyleFragment);
        // Each back from a page returns to the list; the third back, from the list itself,
        // finishes the screen.
        click(R.id.durian_back_image);
        click(R.id.safe_ly);
        assertTrue(page() instanceof PLockSafeFragment);
        click(R.id.durian_back_image);
        click(R.id.durian_back_image);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDatePickedIsSetOnTheLock() {
        open(lockInfoData(LOCK_SN, true, 90));
        // With LOCK_TIME as the 0x18 reply, the time page shows zone 20 as GMT+08:00, and month 4
        // and day 19, counted from 0, as 05 and 20.
        lock.answer(0x18, LOCK_TIME);
        click(R.id.time_ly);
        assertEquals("GMT+08:00 北京", label(R.id.time_zone));
        assertEquals("2024年05月20日", label(R.id.day_content));
        assertEquals("08:30", label(R.id.time_content));

        click(R.id.day_ly);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months run from 0, as the lock's do, so 5, 1 is June 1st.
        picker.updateDate(2024, 5, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ManageLock.idle();
        // Worked: zone 20, then year 0xE8 + 7 * 256 = 2024 low byte first, month 5 and day 0 (June
        // 1st counted from 0), then 08:30:30 kept from the lock. This is LOCK_TIME without its two
        // leading bytes, with the date changed.
        assertArrayEquals(new byte[]{20, (byte) 0xE8, 7, 5, 0, 8, 30, 30}, lock.command(0x19));
        assertEquals("2024年06月01日", label(R.id.day_content));
        lock.answer(0x1A, new byte[]{0, 0});
        // After the lock's two-zero reply, the store keeps the new time for this serial;
        // DateUtils2.toTimeStamp is called here with the month counted from 1.
        assertEquals(DateUtils2.toTimeStamp(2024, 6, 1, 8, 30, 30), TimeXoneStore.getTimeZone(LOCK_SN).getTimeStamp());
    }

    @Test
    public void aLockOnWifiTakesTheZonePickedAndSetsItsTimeFromTheNetwork() {
        byte[] data = lockInfoData(LOCK_SN, true, 90);
        data[12] |= (byte) (1 << 7);                       // Wi-Fi on: the lock sets its own time
        open(data);
        lock.answer(0x18, LOCK_TIME);
        click(R.id.time_ly);
        // With Wi-Fi on, the day row is disabled, so only the zone can be changed here.
        assertFalse(shown(R.id.day_ly).isEnabled());
        click(R.id.select_zone_ly);
        // Picks row 21 of the zone list; check_version on this page confirms the choice.
        shadowOf((ListView) shown(R.id.listview)).performItemClick(21);
        click(R.id.check_version);
        // Only the zone index goes out, as one byte.
        assertArrayEquals(new byte[]{21}, lock.command(0x1B));
        // The reply leads with two zero bytes, then zone 21 and the lock's new time, one hour on
        // at 09:30.
        lock.answer(0x1C, new byte[]{0, 0, 21, (byte) 0xE8, 7, 4, 19, 9, 30, 30});
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.p_time_auto_adjust_success), text(done, R.id.auth_error_remind));
        // The tick plays, then the time page shows the lock's new zone and time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(page() instanceof PTimeZoneFragment);
        assertEquals("GMT+09:00 东京", label(R.id.time_zone));
        assertEquals("09:30", label(R.id.time_content));
    }

    @Test
    public void whenTheLockCannotReachTheNetworkItsTimeZoneIsSetByHand() {
        byte[] data = lockInfoData(LOCK_SN, true, 90);
        data[12] |= (byte) (1 << 7);
        open(data);
        lock.answer(0x18, LOCK_TIME);
        click(R.id.time_ly);
        click(R.id.select_zone_ly);
        shadowOf((ListView) shown(R.id.listview)).performItemClick(21);
        click(R.id.check_version);
        assertArrayEquals(new byte[]{21}, lock.command(0x1B));
        byte[] offline = LOCK_TIME.clone();
        offline[0] = 100;                                    // could not connect; the lock's time unchanged
        lock.answer(0x1C, offline);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.p_time_auto_adjust_fail), text(failed, R.id.auth_error_remind));
        // reset_manage on the failure dialog turns the day row back on, so the date and time can
        // be set by hand.
        failed.findViewById(R.id.reset_manage).performClick();
        ManageLock.idle();
        assertTrue(shown(R.id.day_ly).isEnabled());

        click(R.id.select_zone_ly);
        shadowOf((ListView) shown(R.id.listview)).performItemClick(21);
        click(R.id.check_version);
        // Set by hand, the zone goes out with 0x19 instead of 0x1B: zone 21, followed by
        // LOCK_TIME's date and time unchanged.
        assertArrayEquals(new byte[]{21, (byte) 0xE8, 7, 4, 19, 8, 30, 30}, lock.command(0x19));
        // The label shows the new zone although no reply to 0x19 has been fed.
        assertEquals("GMT+09:00 东京", label(R.id.time_zone));
    }

    @Test
    public void eachSwitchIsSetOnTheLockAndTheLocksAnswerIsKept() {
        open(lockInfoData(LOCK_SN, true, 90));
        click(R.id.safe_ly);
        click(R.id.btn_thief_pry_on_off);
        // Each switch sends 0x15 with two bytes ending in 1. The 0x16 reply repeats them after two
        // zero bytes, and after it LockInfoStore holds the flag on for this serial and "0".
        assertArrayEquals(new byte[]{15, 1}, lock.command(0x15));
        lock.answer(0x16, new byte[]{0, 0, 15, 1});
        assertTrue(LockInfoStore.load(LOCK_SN, "0").isThiefPry());
        click(R.id.durian_back_image);

        click(R.id.config_ly);
        click(R.id.btn_open_remote_on_off);
        assertArrayEquals(new byte[]{6, 1}, lock.command(0x15));
        lock.answer(0x16, new byte[]{0, 0, 6, 1});
        assertTrue(LockInfoStore.load(LOCK_SN, "0").isOpenRemote());

        // With phone unlock on, the open styles page shows the distance row, and the page opens from it.
        click(R.id.set_lock_style);
        click(R.id.ble_distance_ly);
        // The distance page starts with the far choice marked; picking near sends 10, 1, and once
        // that is answered, near is marked and stored.
        assertEquals(View.VISIBLE, shown(R.id.selected_far_icon).getVisibility());
        click(R.id.near_ly);
        assertArrayEquals(new byte[]{10, 1}, lock.command(0x15));
        lock.answer(0x16, new byte[]{0, 0, 10, 1});
        assertTrue(LockInfoStore.load(LOCK_SN, "0").isAuthSafeDistance());
        assertEquals(View.VISIBLE, shown(R.id.selected_near_icon).getVisibility());
    }

    @Test
    public void anOpenStyleIsTurnedOffOnTheLockButNotTheLastOne() {
        byte[] data = lockInfoData(LOCK_SN, true, 90);
        data[13] = 1 | 1 << 2;                              // password and finger on, card and phone off
        open(data);
        click(R.id.config_ly);
        click(R.id.set_lock_style);
        click(R.id.btn_open_finger_on_off);
        // The finger switch sends 0x9B with a single 1.
        assertArrayEquals(new byte[]{1}, lock.command(0x9B));
        // The lock refuses: the page goes back to what the lock has.
        lock.answer(0x9C, new byte[]{1, 0});
        // After the refusal the password switch stays enabled, since finger is still on alongside
        // it.
        assertTrue(shown(R.id.btn_open_pwd_on_off).isEnabled());

        click(R.id.btn_open_finger_on_off);                 // on again after the refusal: this turns it off
        assertArrayEquals(new byte[]{1}, lock.command(0x9B));
        lock.answer(0x9C, new byte[]{0, 0});
        assertFalse(LockInfoStore.load(LOCK_SN, "0").isFingerEnable());
        // With finger off, password is the only style left on, so its switch is disabled.
        assertFalse(shown(R.id.btn_open_pwd_on_off).isEnabled());
    }

    @Test
    public void theManagePasswordIsChangedOnTheLock() {
        open(lockInfoData(LOCK_SN, true, 90));
        click(R.id.safe_ly);
        click(R.id.set_manage_pwd);
        // ManageEntryTest.type enters six digits on the page shown; two entries are needed, a new
        // one and its repeat.
        ManageEntryTest.type(page(), "246810");
        ManageEntryTest.type(page(), "246811");
        // The two entries differ: the page says so and starts over, the lock hears nothing.
        assertEquals(screen.getString(R.string.p_user_del_pwd_error_2), text(ShadowDialog.getLatestDialog(), R.id.user_remind));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_del).performClick();
        lock.noCommand();

        ManageEntryTest.type(page(), "246810");
        ManageEntryTest.type(page(), "246810");
        // Matching entries go out under 0x43 as the ASCII bytes of the digits.
        assertArrayEquals("246810".getBytes(), lock.command(0x43));
        lock.answer(0x44, new byte[]{0, 0});
        // The two-zero 0x44 reply brings back the safe page with a success dialog.
        assertTrue(page() instanceof PLockSafeFragment);
        assertEquals(screen.getString(R.string.p_admin_modify_pwd_success), text(ShadowDialog.getLatestDialog(), R.id.auth_error_remind));
    }

    @Test
    public void theLocksUserDataIsCleared() {
        LockUser user = new LockUser();
        user.setLockUserId(2);
        user.setLockSn(LOCK_SN);
        // One user is stored for this serial before clearing, so the empty check afterwards shows
        // that the store was cleared.
        LockUserStore.saveUser(user);
        assertEquals(1, LockUserStore.getUsers(null, LOCK_SN, 0).size());
        open(lockInfoData(LOCK_SN, true, 90));
        click(R.id.about_ly);
        assertEquals(LOCK_SN, label(R.id.lock_sn));
        click(R.id.btn_del_user_ly);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.submit_del).performClick();
        // Confirming sends 0x2D with no payload.
        assertArrayEquals(new byte[0], lock.command(0x2D));
        assertTrue(confirm.isShowing());                     // loading until the lock answers
        lock.answer(0x2E, new byte[]{0, 0});
        assertFalse(confirm.isShowing());
        assertTrue(LockUserStore.getUsers(null, LOCK_SN, 0).isEmpty());
        assertEquals(screen.getString(R.string.p_lock_del_user_data_success), text(ShadowDialog.getLatestDialog(), R.id.auth_error_remind));
        // After the success dialog, the screen also sends 0x5F, empty.
        assertArrayEquals(new byte[0], lock.command(0x5F));
    }

    @Test
    public void theLockIsResetToFactorySettingsAndFiveQuickTapsSyncIt() {
        open(lockInfoData(LOCK_SN, true, 90));
        click(R.id.about_ly);
        click(R.id.btn_recover_hardware_ly);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_del).performClick();
        // Confirming the reset sends 0x2B and only a toast follows; no reply is fed.
        assertArrayEquals(new byte[0], lock.command(0x2B));
        assertEquals("指令已发送，请等待门锁执行", ShadowToast.getTextOfLatestToast());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));  // the phone has been up a while
        // Four quick taps on check_version send nothing; the fifth sends 0x29 and hides the white
        // shade.
        for (int i = 0; i < 4; i++) {
            click(R.id.check_version);
        }
        lock.noCommand();
        click(R.id.check_version);
        assertArrayEquals(new byte[0], lock.command(0x29));
        assertEquals(View.INVISIBLE, shown(R.id.white_shade).getVisibility());
    }

    @Test
    public void theVersionNoteComesFromTheLockAndTheLockIsUpdated() {
        byte[] data = lockInfoData(LOCK_SN, true, 90);
        data[30] = 1;                                        // a newer firmware is waiting
        open(data);
        click(R.id.about_ly);
        click(R.id.checked_version);
        // Opening the version row asks the lock for the note with 0x23.
        assertArrayEquals(new byte[0], lock.command(0x23));
        // The reply's first two bytes are skipped. The Java literal holds a backslash followed by
        // r, which the page shows as a line break, so "V1.27", then "fix" on the next line.
        lock.answer(0x24, "\0\0V1.27\\rfix".getBytes());
        assertEquals("V1.27\nfix", label(R.id.version_note));

        click(R.id.update_version);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_exit).performClick();
        // Confirming the update sends 0x25, and the toast follows.
        assertArrayEquals(new byte[0], lock.command(0x25));
        assertEquals("门锁开始升级，请勿操作门锁", ShadowToast.getTextOfLatestToast());
    }

    /** The settings screen as the manage home opens it, on a lock in manage mode; it asks the lock's time. */
    private void open(byte[] data) {
        // The manage home is built and idled first, so that its setting row starts the screen with
        // the intent it builds.
        PMainActivity home = Robolectric.buildActivity(PMainActivity.class,
                new Intent().putExtra("LockInfo", CommandBuilder.parseLockInfo(data))).setup().get();
        ManageLock.idle();
        home.findViewById(R.id.setting_ly).performClick();
        // The settings screen is built from the intent the home started, so it carries the home's
        // LockInfo.
        screen = Robolectric.buildActivity(PLockConfigActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The data is parsed again only for its serial; once connected, the screen's empty 0x17 is
        // the first command checked.
        lock.connectTo(CommandBuilder.parseLockInfo(data).getLockSn());
        assertArrayEquals(new byte[0], lock.command(0x17));
    }

    /** The page shown. */
    private Fragment page() {
        // Returns the first fragment, in the manager's list order, that is not hidden.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f;
            }
        }
        // Fails the test when every fragment is hidden or none has been added.
        throw new AssertionError("no page shown");
    }

    private View shown(int id) {
        // Looks the id up inside the shown page only, so an id that exists only on a hidden page
        // is not found.
        return page().getView().findViewById(id);
    }

    private void click(int id) {
        shown(id).performClick();
        ManageLock.idle();
    }

    private String label(int id) {
        // Reads the text of a TextView on the shown page.
        return ((TextView) shown(id)).getText().toString();
    }
}
