/*
 * Covers the password and mobile screens: checking and changing the password, moving to a new
 * mobile, and recovering the password by SMS code or by opening a bound lock. Each test signs in
 * and prepares the server (a password, a lock, SMS codes), types into the screen and clicks. It
 * then checks the next screen's intent, the preferences or the server. The SMS tests read the code
 * the server sent and first enter wrongCode's mismatching value, so the error toast is seen before
 * the right code goes through.
 */
package cn.quaravio.silk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Password check and change, a new mobile, the forgotten password (by SMS code or by opening a lock). */
@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest extends ScreenTest {

    @Test
    public void verifyPwdCountsWrongTriesThenOpensMobileChange() {
        signIn();
        // The server holds abc123, so abc124 is one wrong try, leaving four chances.
        setPassword("abc123");
        VerifyPwdActivity screen = open(VerifyPwdActivity.class, new Intent());
        type(screen, R.id.user_pwd_edit, "abc124");
        click(screen, R.id.set_pwd_finish);
        waitFor(() -> text(screen, R.id.remind_tx).equals("密码错误，您还有4次机会"));

        type(screen, R.id.user_pwd_edit, "abc123");
        click(screen, R.id.set_pwd_finish);
        waitFor(screen::isFinishing);
        Intent next = lastStarted(screen);
        assertEquals(ModifyMobileActivity.class.getName(), screenOf(next));
        // The checked password is passed on to the mobile-change screen as pwd.
        assertEquals("abc123", next.getStringExtra("pwd"));
    }

    @Test
    public void modifyMobileNeedsTheRightCode() {
        signIn();
        ModifyMobileActivity screen = open(ModifyMobileActivity.class, new Intent().putExtra("pwd", "abc123"));
        type(screen, R.id.edit_mobile, "13900000002");
        click(screen, R.id.get_code_btn);
        // The code is read only once the server has recorded an SMS for the new number.
        waitFor(() -> server.sentSmsCode("13900000002") != null);
        String code = server.sentSmsCode("13900000002");

        type(screen, R.id.code_input, wrongCode(code));
        click(screen, R.id.btn_confirm_modify);
        waitFor(() -> screen.getString(R.string.login_code_error).equals(ShadowToast.getTextOfLatestToast()));

        type(screen, R.id.code_input, code);
        click(screen, R.id.btn_confirm_modify);
        waitFor(screen::isFinishing);
        // The new mobile must reach both the local preference and the server's user info.
        assertEquals("13900000002", PrefUtils.getString("user_current_mobile"));
        assertEquals("13900000002", call("/user/info", "sessionId", sessionId).optString("mobile"));
    }

    @Test
    public void resetPwdChecksOldPasswordThenSetsNewOne() {
        signIn();
        setPassword("abc123");
        // With UIType 24579 the screen first asks for the current password, as the steps below
        // show, and only then for a new one.
        ResetPwdActivity screen = open(ResetPwdActivity.class, new Intent().putExtra("UIType", 24579).putExtra("currentTime", 0L));
        type(screen, R.id.user_pwd_edit, "abc124");
        click(screen, R.id.set_pwd_finish);
        waitFor(() -> text(screen, R.id.remind_tx).equals("密码错误，您还有4次机会"));

        type(screen, R.id.user_pwd_edit, "abc123");
        click(screen, R.id.set_pwd_finish);
        waitFor(() -> text(screen, R.id.remind_tx).equals(screen.getString(R.string.reset_pwd_input_new_tag)));
        type(screen, R.id.user_pwd_edit, "xyz789");
        click(screen, R.id.set_pwd_finish);
        waitFor(screen::isFinishing);
        // The server must accept the new password, sent encoded the same way FileUtils.encode
        // does.
        assertEquals("0", call("/user/password/verify", "sessionId", sessionId, "password", FileUtils.encode("xyz789")).optString("code"));
    }

    @Test
    public void confirmMobileByCodeLeadsToNewPassword() {
        signIn();
        ConfirmMobileActivity screen = open(ConfirmMobileActivity.class, new Intent());
        assertEquals(MOBILE, text(screen, R.id.edit_mobile));
        click(screen, R.id.get_code_btn);
        waitFor(() -> server.sentSmsCode(MOBILE) != null);
        String code = server.sentSmsCode(MOBILE);

        type(screen, R.id.code_input, wrongCode(code));
        click(screen, R.id.btn_confirm_modify);
        waitFor(() -> screen.getString(R.string.login_code_error).equals(ShadowToast.getTextOfLatestToast()));

        type(screen, R.id.code_input, code);
        click(screen, R.id.btn_confirm_modify);
        waitFor(screen::isFinishing);
        Intent next = lastStarted(screen);
        assertEquals(ResetPwdActivity.class.getName(), screenOf(next));
        // After the code check, the reset screen is opened with UIType 24609.
        assertEquals(24609, next.getIntExtra("UIType", 0));
    }

    @Test
    public void confirmLockWaitsForAnUnlockByTheAccount() throws Exception {
        signIn();
        server.bindLock("A1B2C3D4E5F6", userId, "前门");
        ConfirmLockActivity screen = open(ConfirmLockActivity.class, new Intent());
        click(screen, R.id.verify_start);
        // The start button turns disabled as soon as the check starts.
        assertFalse(screen.findViewById(R.id.verify_start).isEnabled());
        // About 300 ms of idling, so the screen's time request completes before the unlock is
        // recorded.
        for (int i = 0; i < 15; i++) {
            idle(20);   // the server's time arrives
        }
        server.recordUnlock("A1B2C3D4E5F6", userId, 2, 0);   // the user opens the lock with the phone

        waitFor(screen::isFinishing);   // checked every 5 s of the 120 s countdown
        Intent next = lastStarted(screen);
        assertEquals(ResetPwdActivity.class.getName(), screenOf(next));
        assertEquals(24609, next.getIntExtra("UIType", 0));
        // The screen passes a nonzero currentTime to the reset screen.
        assertTrue(next.getLongExtra("currentTime", 0) > 0);
    }

    @Test
    public void modifyResultShowsPasswordChangedAndLinksDeleteHelp() {
        // keyStatus 4153 shows the password-changed layout and title.
        ModifyResultActivity screen = open(ModifyResultActivity.class, new Intent().putExtra("keyStatus", 4153));
        assertEquals(screen.getString(R.string.modify_pwd_title), text(screen, R.id.durian_title_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.modify_pwd_ly).getVisibility());
        click(screen, R.id.btn_web_delete_key);
        // The help link starts CommWebActivity for a result, with the delete-key page URL and
        // webType 24600.
        ShadowActivity.IntentForResult web = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CommWebActivity.class.getName(), screenOf(web.intent));
        assertEquals(ApiUrls.WEB_DELETE_KEY, web.intent.getStringExtra("url"));
        assertEquals(24600, web.intent.getIntExtra("webType", 0));
    }
}
