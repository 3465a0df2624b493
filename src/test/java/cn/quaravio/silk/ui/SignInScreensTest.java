/*
 * Drives the sign-in screens under Robolectric: the start screen's choice between home and login,
 * login by a text-message code, a new account's details with avatar and password, and the
 * password-entry screen. Each test opens screens through the ScreenTest helpers and acts on views
 * by id. One screen's result reaches the next through receiveResult, and the next screen is opened
 * from the intent the previous one started. The two tests that end in a login install TestKeyStore
 * first and uninstall it in finally, so a failed assertion does not leave it in place for other
 * tests.
 */
package cn.quaravio.silk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import cn.quaravio.silk.R;
import cn.quaravio.silk.TestKeyStore;
import cn.quaravio.silk.bean.CurrentLock;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.PrefUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.yiang.phoneareacode.AreaCodeModel;
import com.yiang.phoneareacode.AreaCodePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start screen's routing, login, a new user's details, the password entry. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest extends ScreenTest {

    @Test
    public void coverpageOpensHomeWithCachedLocksElseLogin() {
        // With these granted, the first two openings need no onRequestPermissionsResult call,
        // unlike the third part, which revokes storage and answers the request by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
        signIn();
        // The cached lock list goes in a file named after the user id, in the server's answer
        // shape (code "0", a data array); home is expected to carry lockSn A1B2C3D4E5F6 from it in
        // the currentLock extra.
        FileUtils.writeFile(RuntimeEnvironment.getApplication(), userId + ".txt",
                "{\"code\":\"0\",\"data\":[{\"lockSn\":\"A1B2C3D4E5F6\",\"name\":\"前门\"}]}");
        CoverpageActivity home = open(CoverpageActivity.class, new Intent());
        // The routing is read only after idle(1500), so a start screen that routes after a delay
        // still has its intent recorded.
        idle(1500);
        Intent main = lastStarted(home);
        assertEquals("cn.quaravio.silk.ui.Main2Activity", screenOf(main));
        assertEquals("A1B2C3D4E5F6", ((CurrentLock) main.getSerializableExtra("currentLock")).getLockInfos().get(0).getLockSn());
        assertTrue(home.isFinishing());

        // The lock file is still in place, so the login flag alone decides here: the same start
        // screen must now route to LoginActivity.
        PrefUtils.putBoolean("is_user_login", false);
        CoverpageActivity login = open(CoverpageActivity.class, new Intent());
        idle(1500);
        assertEquals("cn.quaravio.silk.ui.LoginActivity", screenOf(lastStarted(login)));

        // Storage denied when asked: the start screen goes on all the same.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CoverpageActivity denied = open(CoverpageActivity.class, new Intent());
        // The denial is delivered by hand with the screen's own request code; with the flag still
        // false, the screen must still go on to LoginActivity instead of stopping.
        denied.onRequestPermissionsResult(4353, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(1500);
        assertEquals("cn.quaravio.silk.ui.LoginActivity", screenOf(lastStarted(denied)));
    }

    @Test
    public void loginBySmsCodeUploadsPhoneKeyAndOpensHome() {
        TestKeyStore.install();
        try {
            // The account exists before the login, so a correct code must open MainActivity, not
            // the details screen that newUserRegistersDetailsAndGetsPhoneKey reaches with a new
            // mobile.
            String userId = server.signIn(MOBILE)[0];   // an account made earlier
            LoginActivity screen = open(LoginActivity.class, new Intent());
            click(screen, R.id.tv_country_code);
            // The area-code picker is answered by hand with AreaCodePicker.RESULT_CODE and an
            // AreaCodeModel extra; the label then reads name, three spaces, then (+code), as in
            // 中国香港   (+852).
            ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
            shadowOf(screen).receiveResult(picker.intent, AreaCodePicker.RESULT_CODE,
                    new Intent().putExtra("AreaCodeModel", new AreaCodeModel("中国香港", "852")));
            assertEquals("中国香港   (+852)", text(screen, R.id.tv_country_code));

            type(screen, R.id.edit_mobile, MOBILE);
            click(screen, R.id.get_code_btn);
            // The code is sent asynchronously, so the test waits until the server holds one for
            // this mobile before reading it.
            waitFor(() -> server.sentSmsCode(MOBILE) != null);
            String code = server.sentSmsCode(MOBILE);
            // A wrong code comes first: the login must fail with the login_code_error toast, and
            // the same screen is then given the right code.
            type(screen, R.id.code_input, wrongCode(code));
            click(screen, R.id.btn_login);
            waitFor(() -> screen.getString(R.string.login_code_error).equals(ShadowToast.getTextOfLatestToast()));

            type(screen, R.id.code_input, code);
            click(screen, R.id.btn_login);
            // A successful login finishes the screen; the checks below cover the login flag, the
            // area code 852 kept from the picker, a session the server accepts and a stored phone
            // key for the account.
            waitFor(screen::isFinishing);
            assertEquals("cn.quaravio.silk.ui.MainActivity", screenOf(lastStarted(screen)));
            assertTrue(PrefUtils.getBoolean("is_user_login"));
            assertEquals("852", PrefUtils.getAreaCode().getCode());
            // The server answers /user/info with code "0" only for a session it knows, so this
            // proves the saved session is the live one.
            assertEquals("0", call("/user/info", "sessionId", PrefUtils.getString("user_session_id")).optString("code"));
            assertNotNull(KeyInfoStore.getKeyInfo(userId));
        } finally {
            TestKeyStore.uninstall();
        }
    }

    /**
     * A mobile with no account: the code login is expected to start PersonalInfoActivity with the
     * new account id in uniqueId, and the account is finished from that screen.
     */
    @Test
    public void newUserRegistersDetailsAndGetsPhoneKey() {
        TestKeyStore.install();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE);
            LoginActivity login = open(LoginActivity.class, new Intent());
            type(login, R.id.edit_mobile, MOBILE);
            click(login, R.id.get_code_btn);
            waitFor(() -> server.sentSmsCode(MOBILE) != null);
            type(login, R.id.code_input, server.sentSmsCode(MOBILE));
            click(login, R.id.btn_login);
            // The started intent is caught inside waitFor through a one-element array, because a
            // lambda can only change an object held by an effectively final variable.
            Intent[] details = new Intent[1];
            waitFor(() -> (details[0] = lastStarted(login)) != null);
            assertEquals(PersonalInfoActivity.class.getName(), screenOf(details[0]));
            // The new account's id, used at the end to find the phone key stored for it.
            String userId = details[0].getStringExtra("uniqueId");
            PersonalInfoActivity screen = open(PersonalInfoActivity.class, details[0]);

            // Finishing with nothing filled in must be refused with the 请完善个人信息 toast.
            click(screen, R.id.btn_person_set_finish);
            assertEquals("请完善个人信息", ShadowToast.getTextOfLatestToast());

            click(screen, R.id.person_set_avatar);   // the avatar goes up before the details open a session
            ShadowActivity.IntentForResult avatar = shadowOf(screen).getNextStartedActivityForResult();
            BaseActivity.httpClient = new AsyncHttpClient();   // the home screen's client
            ModifyPictureActivity picture = open(ModifyPictureActivity.class, avatar.intent);
            cropAlbumPicture(picture);
            // The upload shows a dialog; its closing is taken as the upload being done.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            // Back on the picture screen sets its result; that code and intent are then handed to
            // the details screen as the answer to its avatar request.
            picture.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(screen).receiveResult(avatar.intent, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());

            type(screen, R.id.person_name, "小明");
            click(screen, R.id.btn_set_pwd);
            ShadowActivity.IntentForResult setPwd = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(SetPwdActivity.class.getName(), screenOf(setPwd.intent));
            // SetPwdActivity itself is not run here; its answer is given by hand in the shape
            // setPwdHandsBackPasswordOfSixOrMore checks: RESULT_OK with pwd.
            shadowOf(screen).receiveResult(setPwd.intent, Activity.RESULT_OK, new Intent().putExtra("pwd", "abc123"));
            click(screen, R.id.btn_person_set_finish);

            // After finishing, the server must know the nickname entered and a portrait under its
            // /files/ path, which shows that the uploaded avatar reached the details.
            waitFor(screen::isFinishing);
            assertEquals("cn.quaravio.silk.ui.MainActivity", screenOf(lastStarted(screen)));
            assertTrue(PrefUtils.getBoolean("is_user_login"));
            assertNotNull(KeyInfoStore.getKeyInfo(userId));
            JSONObject info = call("/user/info", "sessionId", PrefUtils.getString("user_session_id"));
            assertEquals("小明", info.optString("nickname"));
            // The portrait is the assertion message, so a failure shows the address that came
            // back.
            assertTrue(info.optString("portrait"), info.optString("portrait").startsWith(server.url() + "/files/"));
        } finally {
            TestKeyStore.uninstall();
        }
    }

    /**
     * Five characters leave the finish button disabled; six enable it, and a click returns
     * RESULT_OK with the password in pwd and finishes the screen.
     */
    @Test
    public void setPwdHandsBackPasswordOfSixOrMore() {
        SetPwdActivity screen = open(SetPwdActivity.class, new Intent());
        type(screen, R.id.user_pwd_edit, "abc12");
        assertFalse(screen.findViewById(R.id.set_pwd_finish).isEnabled());
        type(screen, R.id.user_pwd_edit, "abc123");
        click(screen, R.id.set_pwd_finish);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("abc123", shadowOf(screen).getResultIntent().getStringExtra("pwd"));
        assertTrue(screen.isFinishing());
    }
}
