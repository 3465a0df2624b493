/*
 * Drives the profile screens through Robolectric against the local lock cloud server that
 * ScreenTest starts. Each test signs in, seeds server state with call, and opens a screen with the
 * intent its caller would use. It then clicks views and feeds answers back with receiveResult.
 * Server answers arrive on the main looper, so every check on data that comes from the server goes
 * through waitFor rather than a plain assertion. Screens started for a result are read from the
 * shadow's record of started activities, and each getNext call takes one entry out of that record.
 */
package cn.quaravio.silk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.UserInfo;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.PrefUtils;

import com.loopj.android.http.AsyncHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


/** The account page, personal settings, the name editor and the picture changer. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends ScreenTest {

    @Test
    public void accountShowsNicknameOpensSettingsAndLogsOut() {
        signIn();
        // The nickname is set on the server before the screen opens, so the label can only show 小明
        // if the account screen fetched it.
        call("/user/nickname", "sessionId", sessionId, "nickname", "小明");
        AccountActivity screen = open(AccountActivity.class, new Intent());
        waitFor(() -> text(screen, R.id.account_mobile).equals("小明"));
        click(screen, R.id.btn_person_set);
        assertEquals(PersonSettingActivity.class.getName(), screenOf(lastStarted(screen)));

        click(screen, R.id.exit);
        // Logout asks for confirmation in a dialog, and the latest dialog is the one the exit
        // click just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_exit).performClick();
        assertEquals("cn.quaravio.silk.ui.LoginActivity", screenOf(lastStarted(screen)));
        // The login flag is cleared locally at once, but the server-side logout finishes later.
        // That is why the next line polls /user/info with the old session until its code turns to
        // 1001.
        assertFalse(PrefUtils.getBoolean("is_user_login"));
        waitFor(() -> "1001".equals(call("/user/info", "sessionId", sessionId).optString("code")));
    }

    @Test
    public void personSettingShowsServerInfoAndTakesEditedName() {
        signIn();
        call("/user/nickname", "sessionId", sessionId, "nickname", "小明");
        // An empty UserInfo is passed, so the name and mobile shown must come from the server, not
        // from the extra.
        PersonSettingActivity screen = open(PersonSettingActivity.class, new Intent().putExtra("userInfo", new UserInfo()));
        waitFor(() -> text(screen, R.id.person_name).equals("小明"));
        assertEquals(MOBILE, text(screen, R.id.person_mobile));

        click(screen, R.id.set_person_name_rl);
        ShadowActivity.IntentForResult editor = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ModifyNameActivity.class.getName(), screenOf(editor.intent));
        // The editor must be started for a result with request code 24580. The answer below is
        // routed back by that same intent, and the screen must copy displayName into its name
        // label before receiveResult returns.
        assertEquals(24580, editor.requestCode);
        shadowOf(screen).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("displayName", "大明"));
        assertEquals("大明", text(screen, R.id.person_name));
    }

    @Test
    public void modifyNameSendsNewNickname() {
        signIn();
        ModifyNameActivity screen = open(ModifyNameActivity.class, new Intent()
                .putExtra("userName", "小明").putExtra("modifyType", 24580).putExtra("keyId", ""));
        // An empty name must leave the confirm button disabled, and typing a non-empty name is
        // what enables it.
        type(screen, R.id.modify_name, "");
        assertFalse(screen.findViewById(R.id.btn_confirm_modify_name).isEnabled());
        type(screen, R.id.modify_name, "大明");
        click(screen, R.id.btn_confirm_modify_name);

        // The screen finishes only after the server has taken the nickname, and the result intent
        // then carries the new name back to the caller.
        waitFor(screen::isFinishing);
        assertEquals("大明", shadowOf(screen).getResultIntent().getStringExtra("displayName"));
        assertEquals("大明", call("/user/info", "sessionId", sessionId).optString("nickname"));
    }

    /**
     * Opens the picture screen with OptType 1 and empty lockSn and userName extras, the same way
     * for both picture tests.
     */
    private static ModifyPictureActivity openModifyPicture() {
        return open(ModifyPictureActivity.class, new Intent().putExtra("OptType", 1)
                .putExtra("filePath", "res://cn.quaravio.silk/2130903080").putExtra("lockSn", "").putExtra("userName", ""));
    }

    @Test
    public void modifyPictureCropsTheCameraPhoto() {
        signIn();
        // Storage and camera access are granted before the click, so the capture intent can be
        // started without a permission request in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ModifyPictureActivity screen = openModifyPicture();
        // Robolectric's package manager resolves no intent unless told to, so a camera activity is
        // registered for ACTION_IMAGE_CAPTURE.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(screen, R.id.camera_ly);
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cn.quaravio.silk.fileprovider", photo.getAuthority());

        // The camera answers with null data, as it does after writing to EXTRA_OUTPUT. The screen
        // must then start the crop on the very URI it handed out, which the last assertion
        // compares.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());
    }

    @Test
    public void modifyPictureUploadsCroppedAlbumPictureAsAvatar() {
        signIn();
        // The upload goes through the shared static client, and this test never passes through the
        // home screen, so it puts a new client there itself.
        BaseActivity.httpClient = new AsyncHttpClient();   // the home screen's client
        ModifyPictureActivity screen = openModifyPicture();
        cropAlbumPicture(screen);

        // The upload stores the returned URL in user_net_avatar. It counts only once it points
        // under the server's /files/ path, and the server must also record that URL as the
        // portrait.
        waitFor(() -> PrefUtils.getString("user_net_avatar").startsWith(server.url() + "/files/"));
        String avatar = PrefUtils.getString("user_net_avatar");
        waitFor(() -> avatar.equals(call("/user/info", "sessionId", sessionId).optString("portrait")));
        // Back must be consumed by the screen and leave the avatar URL in the result, under
        // mImageUrl, for the caller.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(avatar, shadowOf(screen).getResultIntent().getStringExtra("mImageUrl"));
    }
}
