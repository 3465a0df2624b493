/*
 * Drives a lock's temporary-password screens: making a one-time password behind the management
 * password, showing and copying it, showing it again from the history, clearing that history, and
 * refusing a wrong management password. openTempPasswords signs in, binds LOCK_SN to the account
 * on the server and reaches the lock's screen from home; makeTempPassword and openHistory build on
 * it. verifyManagePassword answers each management-password request with the pad result the
 * calling screen waits for. The stored passwords are checked through TempPwdDao, which keeps each
 * with its middle four digits masked.
 */
package cn.quaravio.silk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.TempPwdInfo;
import cn.quaravio.silk.db.dao.TempPwdDao;
import cn.quaravio.silk.manage.TOTPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Temporary passwords: made from the management password, shown, shared, looked up again later. */
@RunWith(RobolectricTestRunner.class)
public class TempPasswordScreensTest extends ScreenTest {
    static final String LOCK_SN = "12AB34CD56EF7890";
    /**
     * The management password given to the pad; wrongPassword shows it feeding the seed of the
     * temporary code, so another password gives another code.
     */
    static final String MANAGE_PWD = "123456";

    /** Home, then the lock's temporary passwords screen. */
    private LockTempPassCodeActivity openTempPasswords() {
        signIn();
        server.bindLock(LOCK_SN, userId, "前门");
        MainActivity home = open(MainActivity.class, new Intent());
        // Home loads its lock list over the network; the spinner showing the bound name 前门 marks
        // it loaded before the temp-password entry is clicked.
        waitFor(() -> "前门".equals(text(home, R.id.nice_spinner)));
        click(home, R.id.ly_lock_temp_passcode);
        return open(LockTempPassCodeActivity.class, lastStarted(home));
    }

    /** The management password pad, opened as the caller opens it: returns at six digits, or closed with fewer. */
    private static void verifyManagePassword(Activity screen, String password) {
        // The pad is opened from a copy of the intent the caller started, and its result goes back
        // to the caller through receiveResult, the round trip startActivityForResult would make.
        Intent verify = lastStarted(screen);
        assertEquals(LockSuperPwdActivity.class.getName(), screenOf(verify));
        LockSuperPwdActivity pad = open(LockSuperPwdActivity.class, new Intent(verify));
        // Digits go in one at a time through onNumberClick, as the pad's keys send them.
        for (char digit : password.toCharArray()) {
            pad.onNumberClick(String.valueOf(digit));
        }
        View input = pad.findViewById(R.id.lock_pwd_input);
        // Drawing the input once onto a throwaway bitmap of its own size runs its onDraw before
        // the finish is checked.
        input.draw(new Canvas(Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888)));
        // Six digits are expected to finish the pad on their own; with fewer, none included, the
        // close button is pressed, so both paths end in a finishing pad with a result to hand
        // back.
        if (password.length() < 6) {
            click(pad, R.id.close_ly);
        }
        assertTrue(pad.isFinishing());
        shadowOf(screen).receiveResult(verify, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
    }

    /** Makes a one-time password valid for 4 hours; the result screen that shows it. */
    private CreateTempPwdResultActivity makeTempPassword(LockTempPassCodeActivity screen) {
        click(screen, R.id.btn_create_temp_code);
        verifyManagePassword(screen, MANAGE_PWD);
        LockCreateTempPassCodeActivity create = open(LockCreateTempPassCodeActivity.class, lastStarted(screen));
        click(create, R.id.tv_limit);
        ListView limits = create.findViewById(R.id.lv_limit);
        // Picks position 2, the third row of the limit list, through a row view built from its
        // adapter; the screen then shows 4小时.
        limits.performItemClick(limits.getAdapter().getView(2, null, limits), 2, 2);
        assertEquals("4小时", text(create, R.id.tv_limit));
        // One-time use, which the result screen shows as 仅可使用一次.
        click(create, R.id.cb_pwd_one_time);
        click(create, R.id.btn_generate_temp_pwd);
        // Generating finishes the create screen and starts the result screen, which is opened from
        // that intent.
        assertTrue(create.isFinishing());
        return open(CreateTempPwdResultActivity.class, lastStarted(create));
    }

    @Test
    public void temporaryPasswordIsMadeAndShared() {
        CreateTempPwdResultActivity result = makeTempPassword(openTempPasswords());
        String shown = text(result, R.id.tv_lock_temp_pwd);
        // Shown as two groups of four digits split by two spaces, for example 1234  5678.
        assertTrue(shown, shown.matches("\\d{4}  \\d{4}"));
        assertEquals("4小时", text(result, R.id.tv_lock_temp_pwd_limit));
        assertEquals("仅可使用一次", text(result, R.id.tv_temp_pwd_type));

        TempPwdInfo stored = TempPwdDao.query(userId, LOCK_SN).get(0);
        // With the spaces removed the code has eight digits; for 12345678 the stored copy is
        // 12****78, keeping the first two and the last two.
        String code = shown.replace("  ", "");
        assertEquals(code.substring(0, 2) + "****" + code.substring(6), stored.getTempPwd());
        // The code's second digit is the stored randomB: for 12345678 that is 2.
        assertEquals(String.valueOf(stored.getRandomB()), code.substring(1, 2));

        click(result, R.id.btn_copy);
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text holds the code as shown, spacing included.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(shown));
    }

    /**
     * Closing the pad with no digits gives the create screen no management password, so generating
     * does nothing: the screen stays open and no row is stored for the lock.
     */
    @Test
    public void padClosedEmptyMakesNoPassword() {
        LockTempPassCodeActivity screen = openTempPasswords();
        click(screen, R.id.btn_create_temp_code);
        verifyManagePassword(screen, "");
        LockCreateTempPassCodeActivity create = open(LockCreateTempPassCodeActivity.class, lastStarted(screen));
        click(create, R.id.btn_generate_temp_pwd);
        assertFalse(create.isFinishing());
        assertEquals(0, TempPwdDao.query(userId, LOCK_SN).size());
    }

    /** The history screen with the password made before. */
    private LockTempPassCodeHistoryActivity openHistory(LockTempPassCodeActivity screen) {
        click(screen, R.id.btn_temp_code_history);
        LockTempPassCodeHistoryActivity history = open(LockTempPassCodeHistoryActivity.class, lastStarted(screen));
        ListView list = history.findViewById(R.id.temp_code_history_list);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the row's show button asks for the management password; each caller answers
        // that request with verifyManagePassword.
        list.getAdapter().getView(0, null, list).findViewById(R.id.temp_pwd_show).performClick();
        return history;
    }

    @Test
    public void historyShowsThePasswordAgainForTheManagePassword() {
        LockTempPassCodeActivity screen = openTempPasswords();
        String code = text(makeTempPassword(screen), R.id.tv_lock_temp_pwd).replace("  ", "");
        LockTempPassCodeHistoryActivity history = openHistory(screen);
        verifyManagePassword(history, MANAGE_PWD);
        ListView list = history.findViewById(R.id.temp_code_history_list);
        // After the right management password the row shows the full eight-digit code, equal to
        // the one made with its spaces removed.
        assertEquals(code, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.temp_pwd_code)).getText().toString());

        // Clearing the history takes this lock's passwords, not another lock's.
        TempPwdInfo otherLocks = TempPwdDao.query(userId, LOCK_SN).get(0);
        // The stored row, given another lock sn and inserted again, makes a second row under
        // OTHER0LOCK01; after the clear that lock must still have it.
        otherLocks.setLockSn("OTHER0LOCK01");
        TempPwdDao.insert(otherLocks);
        click(history, R.id.show_opt);
        // The confirm button of the dialog that show_opt opens carries out the clear.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.tv_null_content).getVisibility());
        assertEquals(0, TempPwdDao.query(userId, LOCK_SN).size());
        assertEquals(1, TempPwdDao.query(userId, "OTHER0LOCK01").size());
    }

    /** A password other than the right one whose code differs in the digits the screen compares (about 1 in 100 would not). */
    private static String wrongPassword(TempPwdInfo info) {
        // Counts up from 654321 and returns the first guess whose code differs from the stored
        // masked code in its first two or last two digits, the only ones the stored copy keeps;
        // the loop has no upper bound.
        TOTPManager totp = TOTPManager.getInstance();
        for (int guess = 654321; ; guess++) {
            // Builds the code as the lock screen would for that guess: a seed from LOCK_SN and the
            // guess, a code at the stored counter, then the temporary password from randomB,
            // duration and extend.
            String code = totp.generateTempPwd(TOTPManager.generateCode(totp.generateSeed(LOCK_SN, "" + guess), info.getCounter()),
                    info.getRandomB(), info.getDuration(), info.getExtend());
            if (!(code.substring(0, 2) + code.substring(6)).equals(info.getTempPwd().substring(0, 2) + info.getTempPwd().substring(6))) {
                return "" + guess;
            }
        }
    }

    @Test
    public void wrongManagePasswordAsksAgain() {
        LockTempPassCodeActivity screen = openTempPasswords();
        makeTempPassword(screen);
        LockTempPassCodeHistoryActivity history = openHistory(screen);
        verifyManagePassword(history, wrongPassword(TempPwdDao.query(userId, LOCK_SN).get(0)));
        // A wrong management password raises a 管理密码错误 dialog; confirming it must start the pad
        // again from the history screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("管理密码错误", ((TextView) dialog.findViewById(R.id.warning_title)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(LockSuperPwdActivity.class.getName(), screenOf(lastStarted(history)));
    }
}
