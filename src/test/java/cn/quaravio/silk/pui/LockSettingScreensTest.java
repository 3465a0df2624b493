/*
 * Drives two lock setting screens against a lock simulated by the ManageLock rule. Each test
 * builds the screen from a LockInfo parsed from lockInfoData bytes and connects the rule to
 * LOCK_SN. It then checks the bytes the screen sends under one command code and feeds back the
 * lock's answer under the next code. The sound test checks what LockInfoStore keeps after a
 * refusal and after a success. The Wi-Fi test checks the network list, the join request, and what
 * PrefUtils keeps under keys built from the lowercased serial.
 */
package cn.quaravio.silk.pui;

import static cn.quaravio.silk.pui.ManageEntryTest.concat;
import static cn.quaravio.silk.pui.ManageEntryTest.lockInfoData;
import static cn.quaravio.silk.pui.ManageEntryTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.db.LockInfoStore;
import cn.quaravio.silk.utils.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The lock's settings: a switch is set on the lock and the lock's answer is kept; the lock joins
 * a Wi-Fi network it found.
 */
@RunWith(RobolectricTestRunner.class)
public class LockSettingScreensTest {
    /**
     * Twelve hex digits, which give the six bytes lockInfoData copies into the details;
     * lowercased, it is also the suffix of the Wi-Fi preference keys.
     */
    static final String LOCK_SN = "A1B2C3D4E5F6";

    @Rule
    public final ManageLock lock = new ManageLock();

    @Test
    public void aSwitchIsSetOnTheLockAndTheLocksAnswerIsKept() {
        LockInfo lockInfo = CommandBuilder.parseLockInfo(lockInfoData(LOCK_SN, true, 90));
        assertTrue(lockInfo.isOpenSound());
        PLockConfigActivity screen = Robolectric.buildActivity(PLockConfigActivity.class,
                new Intent().putExtra("LockInfo", lockInfo)).setup().get();
        // Once connected, the screen's first request is 0x17 with an empty payload.
        lock.connectTo(LOCK_SN);
        assertArrayEquals(new byte[0], lock.command(0x17));
        screen.findViewById(R.id.sound_ly).performClick();
        ManageLock.idle();

        screen.findViewById(R.id.btn_open_lock_sound_on_off).performClick();
        assertArrayEquals(new byte[]{4, 0}, lock.command(0x15));
        // The lock refuses and reports the sound still on: the screen says so and keeps it on.
        lock.answer(0x16, new byte[]{1, 0, 4, 1});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The stored lock, loaded under the serial and "0", still has the sound on after the
        // refusal.
        assertTrue(LockInfoStore.load(LOCK_SN, "0").isOpenSound());

        screen.findViewById(R.id.btn_open_lock_sound_on_off).performClick();
        assertArrayEquals(new byte[]{4, 0}, lock.command(0x15));
        lock.answer(0x16, new byte[]{0, 0, 4, 0});
        assertFalse(LockInfoStore.load(LOCK_SN, "0").isOpenSound());
    }

    @Test
    public void theLockJoinsAWifiNetworkItFound() {
        byte[] data = lockInfoData(LOCK_SN, true, 90);
        // Sets the top bit of byte 12; lockInfoData has already set bits 0 and 1 there, so with an
        // initialized lock that byte becomes 0x83.
        data[12] |= (byte) (1 << 7);                       // Wi-Fi on
        LockInfo lockInfo = CommandBuilder.parseLockInfo(data);
        PHotspotActivity screen = Robolectric.buildActivity(PHotspotActivity.class,
                new Intent().putExtra("LockInfo", lockInfo)).setup().get();
        lock.connectTo(LOCK_SN);
        assertArrayEquals(new byte[0], lock.command(0x13));
        // The answer carries two networks, named "Home" and "Cafe", which the list shows as two
        // rows.
        lock.answer(0x14, concat(new byte[]{0, 0, 2, -40, 2, 4}, concat("Home".getBytes(),
                concat(new byte[]{-70, 0, 4}, "Cafe".getBytes()))));
        ListView list = screen.findViewById(R.id.list_ly);
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_wifi_edit)).setText("secret12");
        dialog.findViewById(R.id.confirm_btn).performClick();
        // The join request ends with the chosen network's name followed directly by the typed
        // password.
        byte[] join = concat(new byte[]{9, 1, 2, 4, 8}, "Homesecret12".getBytes());
        assertArrayEquals(join, lock.command(0x15));
        // The lock could not join (a wrong password, say): the screen tells so, nothing is kept.
        lock.answer(0x16, concat(new byte[]{100, 0}, join));
        assertEquals(screen.getString(R.string.p_wifi_connect_fail), text(ShadowDialog.getLatestDialog(), R.id.auth_error_remind));
        // An empty string shows that no network name was stored for this lock after the failed
        // join.
        assertEquals("", PrefUtils.getString("manage_p_wifi_name" + LOCK_SN.toLowerCase()));

        lock.answer(0x16, concat(new byte[]{0, 0}, join));
        assertEquals("Home", PrefUtils.getString("manage_p_wifi_name" + LOCK_SN.toLowerCase()));
        assertEquals("secret12", PrefUtils.getString("manage_p_wifi_pwd" + LOCK_SN.toLowerCase()));
    }
}
