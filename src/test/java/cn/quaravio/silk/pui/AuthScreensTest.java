/*
 * Walks two ways a key is added. In one, the auth screen starts as a user's fingerprint list
 * starts it. In the other, the bind screen starts from startKeyState or from a not-authorised lock
 * page, lists the lock's users, and adds this phone to one of them. Each test builds its screen
 * under Robolectric, connects the ManageLock rule to LOCK_SN, then alternates between asserting
 * the payload the screen sent and feeding the lock's reply. startFingerprint brings the auth
 * screen to the point where only the lock's final 0x0A result is missing, and two tests end it
 * with a success reply and a not-found reply.
 */
package cn.quaravio.silk.pui;

import static cn.quaravio.silk.pui.ManageEntryTest.concat;
import static cn.quaravio.silk.pui.ManageEntryTest.lockInfoData;
import static cn.quaravio.silk.pui.ManageEntryTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.db.LockInfoStore;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.fragment.CurrentLockFragment;
import cn.quaravio.silk.utils.ToastUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Adding a key for a lock user: the lock takes the fingerprint in steps and reports the new key,
 * which goes back to the user's key list; this phone is made a key of a user the lock lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthScreensTest {
    /**
     * AuthPagesTest also uses this serial through a static import.
     */
    static final String LOCK_SN = "A1B2C3D4E5F6";

    @Rule
    public final ManageLock lock = new ManageLock();
    /**
     * Set by startFingerprint so that the two fingerprint tests can read the result from it.
     */
    private PAuthActivity screen;

    /** The user's fingerprint list adds a fingerprint; the lock takes it in three steps. */
    private void startFingerprint() {
        LockInfo lockInfo = CommandBuilder.parseLockInfo(lockInfoData(LOCK_SN, true, 90));
        LockUser user = new LockUser();
        user.setLockUserId(2);
        user.setUserName("用户02");
        user.setManageOpt(ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS);
        KeyInfo key = new KeyInfo();
        key.setKeyType("4");
        key.setLockUserId(2);
        key.setDisplayName("指纹01");
        // As the user's fingerprint list starts it (ToastUtils.startAddKeyWithList).
        screen = Robolectric.buildActivity(PAuthActivity.class, new Intent().putExtra("LockInfo", lockInfo)
                .putExtra("LockUser", user).putExtra("KeyInfo", key).putExtra("KeyInfos", new ArrayList<KeyInfo>()))
                .setup().get();
        // Key type 4 and lock user 2, set above, come back as the two bytes of the 0x03 the screen
        // sends once connected.
        lock.connectTo(lockInfo.getLockSn());
        assertArrayEquals(new byte[]{4, 2}, lock.command(0x03));
        // Two replies of two zero bytes each, 0x04 and then 0x06, come before the screen sends
        // 0x05 with a single 0.
        lock.answer(0x04, new byte[2]);
        lock.answer(0x06, new byte[2]);
        assertArrayEquals(new byte[]{0}, lock.command(0x05));
        // A second 0x06 repeats the 0x05 step; the method stops here, with the screen waiting for
        // the lock's result.
        lock.answer(0x06, new byte[2]);
        assertArrayEquals(new byte[]{0}, lock.command(0x05));
    }

    @Test
    public void thisPhoneBecomesAKeyOfTheUserPickedFromTheLock() {
        LockInfo lockInfo = CommandBuilder.parseLockInfo(lockInfoData(LOCK_SN, true, 90));
        lockInfo.setUserId(ManageLock.USER_ID);
        LockInfoStore.save(lockInfo);                      // one of this user's locks
        Activity guide = Robolectric.buildActivity(Activity.class).setup().get();
        // startKeyState starts the bind screen, and its intent is taken back and built into
        // AuthPhoneActivity.
        ToastUtils.startKeyState(guide, lockInfo, 0);
        AuthPhoneActivity bind = Robolectric.buildActivity(AuthPhoneActivity.class,
                shadowOf(guide).getNextStartedActivity()).setup().get();
        lock.connectTo(LOCK_SN);
        // Once connected, the bind screen asks for the lock's users with an empty 0x51, the same
        // first command as adding a fingerprint from the manage home.
        assertArrayEquals(new byte[0], lock.command(0x51));
        lock.answer(0x52, concat(new byte[]{0, 0, 2}, concat(LockUserScreensTest.user(1, "用户01"), LockUserScreensTest.user(2, "用户02"))));
        ListView users = bind.findViewById(R.id.p_lock_user_list);
        assertEquals(2, users.getAdapter().getCount());

        shadowOf(users).performItemClick(1);
        // Picking the second row sends 0x01 with 2, 2, where the key-adding page sent 3, 2: the
        // first byte differs between the two screens, and the second follows the picked user.
        assertArrayEquals(new byte[]{2, 2}, lock.command(0x01));
        bind.findViewById(R.id.add_key_to_user_finish).performClick();
        ManageLock.idle();
        // Finish sends 0x03 with 1, 2.
        assertArrayEquals(new byte[]{1, 2}, lock.command(0x03));
        // Nobody confirmed on the lock: it reports the phone not found and the screen says so.
        lock.answer(0x0A, new byte[]{(byte) 183, 0});
        assertEquals(bind.getString(R.string.p_add_error_not_found_phone),
                text(ShadowDialog.getLatestDialog(), R.id.auth_error_remind));

        // The lock holds this phone's key now: the screen goes on to managing the lock.
        lock.answer(0x0A, new byte[]{(byte) 181, 0});
        // The screen takes this second 0x0A after the not-found one, with no new 0x03 sent in
        // between, and shows the finished text.
        assertEquals(bind.getString(R.string.auth_phone_finished_result_4),
                ((TextView) bind.findViewById(R.id.auth_result_tx)).getText().toString());
        Intent manage = shadowOf(bind).getNextStartedActivity();
        // It then starts the manage home and finishes itself.
        assertEquals(PMainActivity.class.getName(), manage.getComponent().getClassName());
        assertTrue(bind.isFinishing());
    }

    @Test
    public void addKeyOnANotAuthorisedLockPageAsksThatLockForItsUsers() {
        LockInfo lockInfo = CommandBuilder.parseLockInfo(lockInfoData(LOCK_SN, true, 90));
        lockInfo.setShowType(4);                           // not authorised: the page offers "add key"
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the page at once, so its add_key_ly view is there to click on the
        // next line.
        home.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CurrentLockFragment.newInstance(lockInfo)).commitNow();
        home.findViewById(R.id.add_key_ly).performClick();
        Intent auth = shadowOf(home).getNextStartedActivity();
        // The started intent carries the page's LockInfo, checked here by serial.
        assertEquals(LOCK_SN, ((LockInfo) auth.getSerializableExtra("LockInfo")).getLockSn());
        Robolectric.buildActivity(AuthPhoneActivity.class, auth).setup();
        lock.connectTo(LOCK_SN);
        // Building the bind screen from that intent and connecting gives the same first 0x51 that
        // startKeyState leads to.
        assertArrayEquals(new byte[0], lock.command(0x51));
    }

    @Test
    public void theLockTakesTheFingerprintAndTheKeyGoesBackToTheUser() {
        startFingerprint();
        // A success reply: two zero bytes, then 4, 2 again and the rest of the key; concatenating
        // an empty array adds nothing.
        lock.answer(0x0A, concat(new byte[]{0, 0, 4, 2, 0, 2, 1, 7, 0}, new byte[0]));
        assertEquals(screen.getString(R.string.p_add_auth_key_finger_result),
                ((TextView) screen.findViewById(R.id.auth_result_tx)).getText().toString());
        screen.findViewById(R.id.finish).performClick();
        ManageLock.idle();
        // Finish sends an empty 0x0F before the screen closes with RESULT_OK.
        assertArrayEquals(new byte[0], lock.command(0x0F));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The new key goes back in the result intent under "KeyInfo", with serial "0107", user 2
        // and edit code 0.
        KeyInfo key = (KeyInfo) shadowOf(screen).getResultIntent().getSerializableExtra("KeyInfo");
        assertEquals("0107", key.getSn());
        assertEquals(2, key.getLockUserId());
        assertEquals(0, key.getEditCode());
    }

    @Test
    public void aFingerTheLockDidNotFindIsReported() {
        startFingerprint();
        // As in the bind test, 183 as the first byte of 0x0A is the not-found case.
        lock.answer(0x0A, new byte[]{(byte) 183, 0});
        assertEquals(screen.getString(R.string.p_add_error_not_found_finger),
                text(ShadowDialog.getLatestDialog(), R.id.auth_error_remind));
        assertEquals("添加失败", ShadowToast.getTextOfLatestToast());
        // The screen stays open after the failure dialog and the toast.
        assertTrue(!screen.isFinishing());
    }
}
