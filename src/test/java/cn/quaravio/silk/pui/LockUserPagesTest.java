/*
 * Walks a lock user's pages on PLockUserActivity against the ManageLock rule. openFirstUser
 * answers the 0x51 user list with records from LockUserScreensTest.user and opens the first row.
 * Each test then clicks through fragments, checks the bytes sent under one code and answers under
 * the code one higher. The helpers view, text and click find pages among the activity's support
 * fragments, so a page must already be attached when it is looked up. click idles the looper after
 * each click so posted work has run.
 */
package cn.quaravio.silk.pui;

import static cn.quaravio.silk.pui.LockUserScreensTest.user;
import static cn.quaravio.silk.pui.ManageEntryTest.concat;
import static cn.quaravio.silk.pui.ManageEntryTest.lockInfoData;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.fragment.KeyAuthResultFragment;
import cn.quaravio.silk.fragment.PEditNameFragment;
import cn.quaravio.silk.fragment.PFingerEditFragment;
import cn.quaravio.silk.fragment.PKeyDetailFragment;
import cn.quaravio.silk.fragment.PKeyListFragment;
import cn.quaravio.silk.fragment.PPwdModifyFragment;
import cn.quaravio.silk.fragment.PPwdSetFragment;
import cn.quaravio.silk.fragment.PSwitchUserFragment;
import cn.quaravio.silk.fragment.PUserDetailFragment;
import cn.quaravio.silk.fragment.PUserListFragment;
import cn.quaravio.silk.fragment.PUserSetFragment;
import cn.quaravio.silk.utils.FileUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;
import java.time.Duration;

/**
 * A lock user's pages: the user's keys come from the lock and are forbidden, moved, renamed and
 * deleted there; the user is renamed and deleted, and gets and loses a password.
 */
@RunWith(RobolectricTestRunner.class)
public class LockUserPagesTest {
    @Rule
    public final ManageLock lock = new ManageLock();
    /**
     * Set by openFirstUser; tearDown passes it to stopPageTimers after each test.
     */
    private PLockUserActivity screen;

    @After
    public void tearDown() {
        ManageLock.stopPageTimers(screen);
    }

    @Test
    public void aUsersFingerprintsComeFromTheLockAndANewOneJoinsThem() {
        openFirstUser(user(1, "用户01"));
        click(PUserDetailFragment.class, R.id.finger_ly);
        assertArrayEquals(new byte[]{3, 1}, lock.command(0x01));
        byte[] forbidden = key(4, 1, "0107", "指纹01");
        // Byte 2 is the state byte that key writes as 0; setting it to 1 makes this the forbidden
        // fingerprint whose row is checked below.
        forbidden[2] = 1;
        // The answer is two leading zero bytes, a count of 1, then the single key record.
        lock.answer(0x02, concat(new byte[]{0, 0, 1}, forbidden));
        ListView keys = (ListView) view(PKeyListFragment.class, R.id.key_list);
        assertEquals("指纹01", ((KeyInfo) keys.getAdapter().getItem(0)).getDisplayName());
        // A forbidden key's row is marked so.
        TextView mark = keys.getAdapter().getView(0, null, keys).findViewById(R.id.key_status);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals("已禁用", mark.getText().toString());

        // A new fingerprint is taken by the auth screen, named after the ones the user has.
        screen.findViewById(R.id.add_user_or_key_icon).performClick();
        Intent auth = shadowOf(screen).getNextStartedActivityForResult().intent;
        KeyInfo added = (KeyInfo) auth.getSerializableExtra("KeyInfo");
        assertEquals(PAuthActivity.class.getName(), auth.getComponent().getClassName());
        // The user already has 指纹01, so the default name offered for the new fingerprint is 指纹02.
        assertEquals("指纹02", added.getDisplayName());
        // The serial 0108 is set by hand on the key before the result is handed back to the
        // screen.
        added.setSn("0108");
        shadowOf(screen).receiveResult(auth, Activity.RESULT_OK, new Intent().putExtra("KeyInfo", added));
        ManageLock.idle();
        assertEquals(2, keys.getAdapter().getCount());
        screen.findViewById(R.id.durian_back_image).performClick();
        // Back on the user's page, the fingerprint count reads 2: the listed one plus the added
        // one.
        assertEquals("2", text(PUserDetailFragment.class, R.id.finger));
    }

    @Test
    public void aCardIsForbiddenThenDeletedOnTheLock() {
        openCard();
        click(PKeyDetailFragment.class, R.id.key_opt);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_opt).performClick();
        byte[] forbidden = key(3, 1, "0107", "门卡01");
        forbidden[2] = 1;
        // The forbid request is the whole key record with its state byte set to 1.
        assertArrayEquals(forbidden, lock.command(0x0B));
        // The lock's answer echoes the record after two zero bytes, and the detail page then shows
        // the status mark.
        lock.answer(0x0C, concat(new byte[2], forbidden));
        assertEquals(View.VISIBLE, view(PKeyDetailFragment.class, R.id.key_status).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // one sync after the last change
        assertArrayEquals(new byte[0], lock.command(0x0F));

        click(PKeyDetailFragment.class, R.id.key_det);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_del).performClick();
        // The delete request holds type, user id, serial length and serial bytes, without the
        // state byte or the name.
        assertArrayEquals(new byte[]{3, 1, 2, 1, 7}, lock.command(0x0D));
        lock.answer(0x0E, new byte[2]);
        ManageLock.idle();
        assertEquals(0, ((ListView) view(PKeyListFragment.class, R.id.key_list)).getAdapter().getCount());
        // After the delete, the screen again sends 0x0F with an empty payload.
        assertArrayEquals(new byte[0], lock.command(0x0F));
    }

    @Test
    public void aCardMovesToAnotherUser() {
        openCard();
        click(PKeyDetailFragment.class, R.id.user_switch_ly);
        ManageLock.idle();
        // Row 1 is the second user, 用户02, so the moved card's user id becomes 2.
        shadowOf((ListView) view(PSwitchUserFragment.class, R.id.p_lock_user_list)).performItemClick(1);
        screen.findViewById(R.id.add_key_to_user_finish).performClick();
        byte[] moved = key(3, 2, "0107", "门卡01");
        assertArrayEquals(moved, lock.command(0x0B));
        lock.answer(0x0C, concat(new byte[2], moved));
        assertEquals("用户02", text(PKeyDetailFragment.class, R.id.key_user));
    }

    @Test
    public void aUserIsRenamedOnTheLock() {
        openFirstUser(user(1, "用户01"), user(2, "用户02"));
        openUserPage(R.id.user_set_ly);
        click(PUserSetFragment.class, R.id.user_edit_name_ly);
        ((TextView) view(PEditNameFragment.class, R.id.modify_name)).setText("王五");
        click(PEditNameFragment.class, R.id.btn_confirm_modify_name);
        // The rename request is the full user record carrying the new name, with its length byte
        // taken from the name's GBK bytes.
        assertArrayEquals(user(1, "王五"), lock.command(0x55));
        lock.answer(0x56, new byte[2]);
        assertEquals("王五", text(PUserSetFragment.class, R.id.user_name));
        // The successful change is followed by an empty 0x0F request.
        assertArrayEquals(new byte[0], lock.command(0x0F));
    }

    @Test
    public void aUserIsDeletedFromTheLocksList() {
        openFirstUser(user(1, "用户01"), user(2, "用户02"));
        openUserPage(R.id.user_set_ly);
        click(PUserSetFragment.class, R.id.user_det);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_del).performClick();
        // The delete request is just the user id.
        assertArrayEquals(new byte[]{1}, lock.command(0x57));
        lock.answer(0x58, new byte[2]);
        ListView users = (ListView) view(PUserListFragment.class, R.id.user_list_ly);
        // Of the two users, one row is left and the list stays visible.
        assertEquals(1, users.getAdapter().getCount());
        assertEquals(View.VISIBLE, view(PUserListFragment.class, R.id.user_list_ly).getVisibility());
    }

    @Test
    public void aUserGetsAPasswordOnTheLock() {
        openFirstUser(user(1, "用户01"));
        openUserPage(R.id.pwd_ly);
        PPwdSetFragment pwd = page(PPwdSetFragment.class);
        ManageEntryTest.type(pwd, "135790");
        ManageEntryTest.type(pwd, "135790");
        // The password goes as its ASCII digits after two leading bytes, and only once both
        // entries match.
        assertArrayEquals(concat(new byte[]{1, 0}, "135790".getBytes()), lock.command(0x91));
        lock.answer(0x92, new byte[2]);
        assertEquals(screen.getString(R.string.p_add_auth_key_pwd_result), text(KeyAuthResultFragment.class, R.id.auth_result_tx));
        assertArrayEquals(new byte[0], lock.command(0x5F));
        click(KeyAuthResultFragment.class, R.id.finish);
        assertEquals("已设置", text(PUserDetailFragment.class, R.id.pwd_set_ly));
    }

    @Test
    public void aUsersPasswordIsDeletedOnTheLock() {
        byte[] withPassword = user(1, "用户01");
        // Sets bit 3 of the flags byte, which user writes as 4, making it 12; the page then reads
        // this user as having a password.
        withPassword[2] |= 1 << 3;
        openFirstUser(withPassword);
        openUserPage(R.id.pwd_ly);
        click(PPwdModifyFragment.class, R.id.pwd_del);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_del).performClick();
        assertArrayEquals(new byte[]{1, 0}, lock.command(0x93));
        lock.answer(0x94, new byte[2]);
        assertEquals("未设置", text(PUserDetailFragment.class, R.id.pwd_set_ly));
        assertArrayEquals(new byte[0], lock.command(0x5F));
    }

    @Test
    public void aFingerprintIsRenamedOnTheLock() {
        openFirstUser(user(1, "用户01"));
        click(PUserDetailFragment.class, R.id.finger_ly);
        // The list request is taken off the rule without checking its payload.
        lock.command(0x01);
        lock.answer(0x02, concat(new byte[]{0, 0, 2}, concat(key(4, 1, "0107", "指纹01"), key(4, 1, "0108", "指纹02"))));
        shadowOf((ListView) view(PKeyListFragment.class, R.id.key_list)).performItemClick(0);
        ManageLock.idle();
        TextView name = (TextView) view(PFingerEditFragment.class, R.id.modify_name);
        // The other fingerprint's name: the page says so and the lock hears nothing.
        name.setText("指纹02");
        screen.findViewById(R.id.add_key_to_user_finish).performClick();
        // The duplicate name sends nothing to the lock.
        lock.noCommand();

        name.setText("食指");
        screen.findViewById(R.id.add_key_to_user_finish).performClick();
        byte[] renamed = key(4, 1, "0107", "食指");
        assertArrayEquals(renamed, lock.command(0x0B));
        lock.answer(0x0C, concat(new byte[2], renamed));
        ListView keys = (ListView) view(PKeyListFragment.class, R.id.key_list);
        assertEquals("食指", ((KeyInfo) keys.getAdapter().getItem(0)).getDisplayName());
    }

    /** The user list from the lock, then the first user's page. */
    private void openFirstUser(byte[]... users) {
        // The serial comes from AuthScreensTest.LOCK_SN; the rule is then connected to the serial
        // the parsed LockInfo reports.
        LockInfo lockInfo = CommandBuilder.parseLockInfo(lockInfoData(AuthScreensTest.LOCK_SN, true, 90));
        screen = Robolectric.buildActivity(PLockUserActivity.class, new Intent().putExtra("LockInfo", lockInfo)).setup().get();
        lock.connectTo(lockInfo.getLockSn());
        lock.command(0x51);
        // Two zero bytes, then the user count cast to a byte (128 users would become -128); each
        // record is appended in the order given.
        byte[] list = {0, 0, (byte) users.length};
        for (byte[] user : users) {
            list = concat(list, user);
        }
        lock.answer(0x52, list);
        // Row 0 is clicked, so the first record passed in is the user whose page opens.
        shadowOf((ListView) screen.findViewById(R.id.user_list_ly)).performItemClick(0);
        ManageLock.idle();
    }

    /** A row of the user's page: the page asks the lock for all the user's keys on the way. */
    private void openUserPage(int row) {
        click(PUserDetailFragment.class, row);
        // Every row of the user's page sends this same 0x01 request; its first byte is 0 here,
        // where the fingerprint list sends 3 and the card list 1.
        assertArrayEquals(new byte[]{0, 1}, lock.command(0x01));
    }

    /** The first of two users' card 0107 from the lock, opened. */
    private void openCard() {
        openFirstUser(user(1, "用户01"), user(2, "用户02"));
        click(PUserDetailFragment.class, R.id.card_ly);
        assertArrayEquals(new byte[]{1, 1}, lock.command(0x01));
        lock.answer(0x02, concat(new byte[]{0, 0, 1}, key(3, 1, "0107", "门卡01")));
        shadowOf((ListView) view(PKeyListFragment.class, R.id.key_list)).performItemClick(0);
        ManageLock.idle();
    }

    /** A key as the lock keeps it (enabled), see CommandBuilder. */
    static byte[] key(int type, int userId, String sn, String name) {
        // The name is encoded in GBK, so each Chinese character takes two bytes: 门卡01 is 6 bytes
        // and its length byte is 6.
        byte[] n = name.getBytes(Charset.forName("GBK"));
        byte[] id = FileUtils.hexToBytes(sn);
        // The layout is type, user id, state 0, serial length, serial bytes, name length, name
        // bytes.
        return concat(concat(new byte[]{(byte) type, (byte) userId, 0, (byte) id.length}, id),
                concat(new byte[]{(byte) n.length}, n));
    }

    private <T extends Fragment> T page(Class<T> page) {
        return page(screen, page);
    }

    /**
     * Returns the first attached support fragment of the class; if none is attached, it throws an
     * AssertionError naming the class, so the test fails at the lookup.
     */
    static <T extends Fragment> T page(FragmentActivity host, Class<T> page) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return page.cast(f);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    private View view(Class<? extends Fragment> page, int id) {
        // Searches inside the page's own view, so the same view id on another page is not found; a
        // page with no view yet fails here with a NullPointerException.
        return page(page).getView().findViewById(id);
    }

    private String text(Class<? extends Fragment> page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    private void click(Class<? extends Fragment> page, int id) {
        view(page, id).performClick();
        // Idling after the click lets posted work and page changes finish before the next lookup.
        ManageLock.idle();
    }
}
