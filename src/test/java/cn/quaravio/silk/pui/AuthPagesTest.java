/*
 * Drives the key-adding screens under Robolectric against the ManageLock rule, which each test
 * connects to LOCK_SN once its screen is set up. After a click on a page's view, the test checks
 * the payload of the command the screen sent, and lock.answer feeds back the reply that moves the
 * screen on. Three tests use the LockInfo parsed in setUp. The card test builds its intent as the
 * user's card list would, and the hotspot test parses its own lock data with the Wi-Fi bit set.
 * The helpers find a view inside the page fragment of a given class and click it.
 */
package cn.quaravio.silk.pui;

import static cn.quaravio.silk.pui.AuthScreensTest.LOCK_SN;
import static cn.quaravio.silk.pui.LockUserPagesTest.key;
import static cn.quaravio.silk.pui.LockUserPagesTest.page;
import static cn.quaravio.silk.pui.LockUserScreensTest.user;
import static cn.quaravio.silk.pui.ManageEntryTest.concat;
import static cn.quaravio.silk.pui.ManageEntryTest.lockInfoData;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.fragment.KeyAuthResultFragment;
import cn.quaravio.silk.fragment.PAuthKeyFragment;
import cn.quaravio.silk.fragment.PHotspotListFragment;
import cn.quaravio.silk.fragment.PHotspotSetFragment;
import cn.quaravio.silk.fragment.PSelectAddKeyFragment;
import cn.quaravio.silk.fragment.PSelectCardTypeFragment;
import cn.quaravio.silk.fragment.PSelectUserToAddFragment;
import cn.quaravio.silk.fragment.PUnsupportHuaweiPayTipFragment;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Adding a key from the manage home: the kind, then a user the lock lists; a card for a user; a
 * Huawei Pay card this phone can't hold; the lock joins a Wi-Fi network typed in by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthPagesTest {
    /**
     * A fresh rule for each test; the tests read the commands the screens sent from it and push
     * the lock's replies into it.
     */
    @Rule
    public final ManageLock lock = new ManageLock();
    private LockInfo lockInfo;
    /**
     * Set by fromManageHome or by the card test so that tearDown can stop that screen's page
     * timers; the hotspot test keeps its screen in a local variable instead.
     */
    private PAuthActivity screen;

    @Before
    public void setUp() {
        // Lock data for LOCK_SN is parsed anew for each test, with the same arguments the other
        // screen tests use.
        lockInfo = CommandBuilder.parseLockInfo(lockInfoData(LOCK_SN, true, 90));
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test, including a failed one, so timers a page started do not
        // carry into the next test.
        ManageLock.stopPageTimers(screen);
    }

    @Test
    public void aFingerprintIsAddedForAUserTheLockLists() {
        screen = fromManageHome();
        click(screen, PSelectAddKeyFragment.class, R.id.auth_finger_ly);
        // Picking the fingerprint kind makes the screen ask the lock for its users first: command
        // 0x51 goes out with an empty payload.
        assertArrayEquals(new byte[0], lock.command(0x51));
        // The reply lists two users after a three-byte header whose last byte, 2, matches how many
        // follow, so the list must then hold both rows.
        lock.answer(0x52, concat(new byte[]{0, 0, 2}, concat(user(1, "用户01"), user(2, "用户02"))));
        ListView users = (ListView) view(screen, PSelectUserToAddFragment.class, R.id.p_lock_user_list);
        assertEquals(2, users.getAdapter().getCount());

        // Row 1 is the second user, the one built with 2, and the second byte of the 0x01 payload
        // matches it.
        shadowOf(users).performItemClick(1);
        assertArrayEquals(new byte[]{3, 2}, lock.command(0x01));
        // The answer is a one-key list for that user whose key starts with the pair 4, 2;
        // finishing then sends 0x03 with that same pair.
        lock.answer(0x02, concat(new byte[]{0, 0, 1}, key(4, 2, "0107", "指纹01")));
        click(screen, PSelectUserToAddFragment.class, R.id.add_key_to_user_finish);
        assertArrayEquals(new byte[]{4, 2}, lock.command(0x03));
        // Once 0x03 is sent, the fingerprint page is up with its finger row visible.
        assertEquals(View.VISIBLE, view(screen, PAuthKeyFragment.class, R.id.auth_finger_ly).getVisibility());
    }

    @Test
    public void aCardIsAddedForTheUserWhoseCardsAreShown() {
        LockUser user = new LockUser();
        user.setLockUserId(2);
        user.setUserName("用户02");
        user.setManageOpt(ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS);
        KeyInfo card = new KeyInfo();
        card.setKeyType("3");
        card.setLockUserId(2);
        card.setDisplayName("卡扣钥匙02");
        KeyInfo first = new KeyInfo();
        first.setKeyType("3");
        first.setDisplayName("卡扣钥匙01");
        ArrayList<KeyInfo> cards = new ArrayList<>();
        // The user already has one card named 01, and the new card is proposed as 02.
        cards.add(first);
        // As the user's card list starts it (ToastUtils.startAddKeyWithList), with one card.
        screen = Robolectric.buildActivity(PAuthActivity.class, new Intent().putExtra("LockInfo", lockInfo)
                .putExtra("LockUser", user).putExtra("KeyInfo", card).putExtra("KeyInfos", cards))
                .setup().get();
        lock.connectTo(LOCK_SN);
        // With key type 3 and lock user 2 set on the card, choosing the plain card kind sends 0x03
        // with that same pair.
        click(screen, PSelectCardTypeFragment.class, R.id.rl_card);
        assertArrayEquals(new byte[]{3, 2}, lock.command(0x03));
        // Two replies of two zero bytes each, 0x04 and then 0x06, come before the screen sends
        // 0x05 with a single 0.
        lock.answer(0x04, new byte[2]);
        lock.answer(0x06, new byte[2]);
        assertArrayEquals(new byte[]{0}, lock.command(0x05));
        // The lock reports the new card with an empty name, so the phone has to supply the name.
        lock.answer(0x0A, concat(new byte[2], key(3, 2, "0107", "")));
        // The card is written to the lock under the name the phone gave it, as the list proposed.
        byte[] written = key(3, 2, "0107", "卡扣钥匙02");
        assertArrayEquals(written, lock.command(0x0B));
        // The lock echoes the written key after two zero bytes, and the result page then shows the
        // card-added text.
        lock.answer(0x0C, concat(new byte[2], written));
        assertEquals(screen.getString(R.string.p_add_auth_key_card_result),
                ((TextView) view(screen, KeyAuthResultFragment.class, R.id.auth_result_tx)).getText().toString());
    }

    @Test
    public void aHuaweiPayCardThisPhoneCantHoldLeadsBackToTheCardKinds() {
        screen = fromManageHome();
        click(screen, PSelectAddKeyFragment.class, R.id.auth_card_ly);
        click(screen, PSelectCardTypeFragment.class, R.id.rl_huawei_pay);
        assertTrue(page(screen, PUnsupportHuaweiPayTipFragment.class).isVisible());
        click(screen, PUnsupportHuaweiPayTipFragment.class, R.id.btn_next);
        assertTrue(page(screen, PSelectCardTypeFragment.class).isVisible());
        assertTrue(page(screen, PUnsupportHuaweiPayTipFragment.class).isHidden());
        // The test only opens the tip page and goes back, so no command may reach the lock.
        lock.noCommand();
    }

    @Test
    public void theLockJoinsAWifiNetworkTypedInByHand() {
        byte[] data = lockInfoData(LOCK_SN, true, 90);
        data[12] |= (byte) (1 << 7);                       // Wi-Fi on
        PHotspotActivity screen = Robolectric.buildActivity(PHotspotActivity.class,
                new Intent().putExtra("LockInfo", CommandBuilder.parseLockInfo(data))).setup().get();
        lock.connectTo(LOCK_SN);
        // With Wi-Fi on, the hotspot screen asks the lock for its networks with an empty 0x13 once
        // connected; a reply of three zero bytes lets the list page show its add row.
        assertArrayEquals(new byte[0], lock.command(0x13));
        lock.answer(0x14, new byte[3]);
        click(screen, PHotspotListFragment.class, R.id.add_wifi_ly);
        ((TextView) view(screen, PHotspotSetFragment.class, R.id.wifi_name)).setText("Office");
        ((TextView) view(screen, PHotspotSetFragment.class, R.id.user_wifi_edit)).setText("pw123456");
        click(screen, PHotspotSetFragment.class, R.id.btn_confirm_modify_name);
        // The payload is five bytes followed by the name and password run together. The 6 and 8
        // equal the lengths of "Office" and "pw123456", so changing either text changes those
        // bytes.
        byte[] join = concat(new byte[]{9, 1, 2, 6, 8}, "Officepw123456".getBytes());
        assertArrayEquals(join, lock.command(0x15));
        // The lock echoes the join command after two zero bytes. The screen then keeps the network
        // name under a key built from the lowercased serial and goes back to the list page.
        lock.answer(0x16, concat(new byte[2], join));
        assertEquals("Office", PrefUtils.getString("manage_p_wifi_name" + LOCK_SN.toLowerCase()));
        assertTrue(page(screen, PHotspotListFragment.class).isVisible());
    }

    /** The manage home's "add key" (ToastUtils.toAuthList with no user and no key). */
    private PAuthActivity fromManageHome() {
        // A plain Activity is enough to launch from; the intent that toAuthList starts is taken
        // back with getNextStartedActivity and used to build the auth screen.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ToastUtils.toAuthList(home, lockInfo, null, null, 0);
        screen = Robolectric.buildActivity(PAuthActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        lock.connectTo(LOCK_SN);
        return screen;
    }

    private static View view(FragmentActivity host, Class<? extends Fragment> page, int id) {
        // Looks the id up inside the view of the page of that class, so an id repeated on other
        // pages resolves to the one on the named page.
        return page(host, page).getView().findViewById(id);
    }

    private static void click(FragmentActivity host, Class<? extends Fragment> page, int id) {
        // Each click is followed by ManageLock.idle() before the test checks what was sent.
        view(host, page, id).performClick();
        ManageLock.idle();
    }
}
