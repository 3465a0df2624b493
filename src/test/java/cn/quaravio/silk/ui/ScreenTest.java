/*
 * Shared base of the screen tests. Before each test it starts a LockCloudServer and points ApiUrls
 * at its URL; after each test it waits for outstanding requests, then stops the server. Subclasses
 * call signIn to create the account and write the preferences a login leaves. They use call to
 * read or change server state directly over HTTP, and drive screens with open, click, type and
 * text. Screen requests are answered on the main looper, so checks on server-driven state go
 * through waitFor. waitFor advances that looper in steps until the condition holds or ten seconds
 * pass.
 */
package cn.quaravio.silk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import cn.quaravio.silk.Loopers;
import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.db.database.DBHelper;
import cn.quaravio.silk.server.LockCloudServer;
import cn.quaravio.silk.utils.DeviceUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.PrefUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The older screens against the lock cloud stand-in: a signed-in account, screens opened as their callers open them. */
abstract class ScreenTest {
    static final String MOBILE = "13800000001";
    LockCloudServer server;
    String userId;
    String sessionId;

    @Before
    public void startServer() throws Exception {
        DBHelper.closeDB();   // the shared connection may still point at an earlier test's database
        server = LockCloudServer.start(0);
        ApiUrls.setServerUrl(server.url());
    }

    @After
    public void stopServer() {
        Loopers.awaitRequests();
        server.stop();
    }

    /** Signs the account in as the login screen leaves it. */
    void signIn() {
        // server.signIn returns the user id at index 0 and the session id at index 1, and both are
        // kept for later calls.
        String[] account = server.signIn(MOBILE);
        userId = account[0];
        sessionId = account[1];
        PrefUtils.putString("user_unique_id", userId);
        PrefUtils.putString("user_session_id", sessionId);
        PrefUtils.putString("user_current_mobile", MOBILE);
        PrefUtils.putBoolean("is_user_login", true);
        // The device id is stored as well, because the remote tests build their signing-key alias
        // from it.
        PrefUtils.putString("phone_device_id", DeviceUtils.getDeviceId());
    }

    /** Asks the server as the app does ("k1", "v1", ...); the answer's JSON. */
    JSONObject call(String path, String... params) {
        // Parameters come in name, value pairs: the first pair opens the query with ? and later
        // pairs join with &, and only values are URL-encoded. For (a, 1, b, x y) the query is
        // ?a=1&b=x+y. An odd count throws ArrayIndexOutOfBoundsException on the last name.
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path + query).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops when read returns -1 at the end of the stream. With a non-empty
                // buffer, read never returns 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return new JSONObject(body.toString("UTF-8"));
            }
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so the test fails at the call. This includes
            // an HTTP error status, for which getInputStream throws, and a body that is not JSON.
            throw new AssertionError(e);
        }
    }

    /** The account's password on the server, as the app sends it. */
    void setPassword(String password) {
        call("/user/password/set", "sessionId", sessionId, "password", FileUtils.encode(password));
    }

    /** A code that is not the one the server sent. */
    static String wrongCode(String sent) {
        // Any code other than the sent one will do: 000000 is used unless it was the sent code,
        // and then 111111 is used.
        return sent.equals("000000") ? "111111" : "000000";
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The intent's component is set to the screen. setup then runs create, start, resume and
        // makes the activity visible before the activity is returned.
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Picks a picture in the album on the picture screen and crops it, as the system's apps answer. */
    static void cropAlbumPicture(ModifyPictureActivity screen) {
        click(screen, R.id.photo_album_ly);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The content resolver is given a one-row cursor with _id 7 for the picked URI, so the
        // screen's query on that URI finds a row.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList("_id"));
        cursor.setResults(new Object[][]{{7}});
        shadowOf(screen.getContentResolver()).setCursor(picked, cursor);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop must write to EXTRA_OUTPUT, so a few bytes are written at that path to give the
        // screen a file once the crop result arrives.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    /** The screen the activity started last, or null. */
    static Intent lastStarted(Activity activity) {
        // The returned intent is removed from the shadow's record, so a second call does not
        // return it again.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String screenOf(Intent intent) {
        // A null intent gives null, so an assertion can expect no started screen without a
        // NullPointerException.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Runs the main thread (with its clock) until done: the server's answers arrive there. */
    static void waitFor(BooleanSupplier done) {
        // The deadline is wall-clock time. The condition is checked before each round, so one that
        // already holds returns without idling; otherwise each round moves the looper 20 ms and
        // sleeps 10 ms, and after 10 seconds the assertion fails with timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    static void idle(long millis) {
        // idleFor moves the main looper's clock ahead and runs every task due within that span,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            // The short real sleep gives request threads time to post their answers to the looper.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
