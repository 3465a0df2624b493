/*
 * Covers the settings, forced-logout, about, help, web and notice screens against the local
 * server. Tests that need an account call signIn first; the about, help and web tests run without
 * one. Bluetooth state is set on the shadow of the default adapter before ConfigActivity opens.
 * The quick-open switch is checked both in the per-user preference and in the server's quickUnlock
 * record, which updates later and so is polled. The notice test pages through the list with the
 * touch gestures built by pullUp. It ends by checking, through call, that leaving the screen
 * marked every notice read.
 */
package cn.quaravio.silk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.AppInfo;
import cn.quaravio.silk.utils.PrefUtils;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings (quick open, logout), the forced-logout screen, about us, help, web pages, notices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends ScreenTest {

    @Test
    public void configTurnsQuickOpenOnAndLogsOut() {
        signIn();
        // With the adapter enabled, switching quick open on must set the preference at once and
        // start BluetoothService, with no Bluetooth dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConfigActivity screen = open(ConfigActivity.class, new Intent());
        // Services started so far are cleared, so the next started service read below is the one
        // the switch started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();   // the app's own start of SilkPush
        click(screen, R.id.btn_local_on_off);
        // The preference key is the user id followed by quickOpen. The idle gives the looper a
        // second before the started service is read.
        assertTrue(PrefUtils.getBoolean(userId + "quickOpen"));
        idle(1000);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), service.getComponent().getClassName());
        // The server learns of the switch asynchronously, so its record is polled.
        waitFor(() -> server.quickUnlock(MOBILE));

        click(screen, R.id.exit);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_exit).performClick();
        assertEquals("cn.quaravio.silk.ui.LoginActivity", screenOf(lastStarted(screen)));
        // This logout empties the stored session id, and the server then answers the old session
        // with code 1001.
        assertEquals("", PrefUtils.getString("user_session_id"));
        waitFor(() -> "1001".equals(call("/user/info", "sessionId", sessionId).optString("code")));
    }

    @Test
    public void quickOpenTurnsBackOffWhenBluetoothIsNotTurnedOn() {
        signIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConfigActivity screen = open(ConfigActivity.class, new Intent());
        click(screen, R.id.exit);
        // The exit dialog is opened and cancelled before the switch is used. The test's last step
        // checks that exit still brings up its confirm button after the Bluetooth dialogs.
        ShadowDialog.getLatestDialog().cancel();   // the exit dialog closed with back
        click(screen, R.id.btn_local_on_off);
        // With Bluetooth off, the switch first reports quick open to the server and, after a
        // second of looper time, shows a dialog. Cancelling it turns the preference off and,
        // later, the server record too.
        waitFor(() -> server.quickUnlock(MOBILE));
        idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_open).performClick();
        assertFalse(PrefUtils.getBoolean(userId + "quickOpen"));
        waitFor(() -> !server.quickUnlock(MOBILE));

        click(screen, R.id.btn_local_on_off);
        waitFor(() -> server.quickUnlock(MOBILE));
        idle(1000);
        // The second time, the dialog's open button asks the system to enable Bluetooth. A
        // cancelled answer turns quick open back off as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.open_ble).performClick();
        Intent enable = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(screen).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertFalse(PrefUtils.getBoolean(userId + "quickOpen"));
        waitFor(() -> !server.quickUnlock(MOBILE));

        click(screen, R.id.exit);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_exit).isShown());
    }

    @Test
    public void exitEndsSessionAndOffersLogin() {
        signIn();
        // The forced-logout screen ends the session as soon as it opens: the flag is cleared and
        // the server stops taking the old session, with no click needed.
        ExitActivity screen = open(ExitActivity.class, new Intent().putExtra("content", "您的账号已在其他设备上登录"));
        assertEquals("您的账号已在其他设备上登录", text(screen, R.id.textView2));
        assertFalse(PrefUtils.getBoolean("is_user_login"));
        waitFor(() -> "1001".equals(call("/user/info", "sessionId", sessionId).optString("code")));
        click(screen, R.id.goLogin);
        assertEquals("cn.quaravio.silk.ui.LoginActivity", screenOf(lastStarted(screen)));
    }

    @Test
    public void aboutUsShowsTheAppsVersionAndFindsItCurrent() {
        // Version code 1 is published with name 1.0.0. The screen shows SmartLock V1.0.0, and the
        // check must show the no-newer layout with the new-version layout gone.
        server.publishVersion(1, "1.0.0");
        AboutUsActivity screen = open(AboutUsActivity.class, new Intent());
        assertEquals("SmartLock V1.0.0", text(screen, R.id.version_name));
        click(screen, R.id.check_update);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> dialog.findViewById(R.id.no_newest_ly).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.new_version_ly).getVisibility());
    }

    @Test
    public void aboutUsFindsNewVersion() {
        // The published code is one above the app's own, so the check must offer 9.9.9.
        server.publishVersion(AppInfo.getVersionCode(RuntimeEnvironment.getApplication()) + 1, "9.9.9");
        AboutUsActivity screen = open(AboutUsActivity.class, new Intent());
        click(screen, R.id.check_update);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The checking layout shows at once, before the server answers.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.check_ly).getVisibility());
        waitFor(() -> dialog.findViewById(R.id.new_version_ly).getVisibility() == View.VISIBLE);
        assertEquals("9.9.9", ((TextView) dialog.findViewById(R.id.newVersionName)).getText().toString());
    }

    @Test
    public void helpCenterOpensManualPage() {
        HelpCenterActivity screen = open(HelpCenterActivity.class, new Intent());
        click(screen, R.id.line_t7);
        // Each manual row opens CommWebActivity for a result, with the page in the url extra.
        ShadowActivity.IntentForResult web = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CommWebActivity.class.getName(), screenOf(web.intent));
        assertEquals("http://www.manuals.example/t7-manual.html", web.intent.getStringExtra("url"));
    }

    @Test
    public void commWebLoadsGivenPageWithTitleOfItsType() {
        CommWebActivity screen = open(CommWebActivity.class, new Intent()
                .putExtra("url", ApiUrls.SUPPORT_PAGE).putExtra("webType", 24587));
        // With webType 24587, the title must be the legal-notice string, while the page loaded is
        // the URL that was passed.
        assertEquals(screen.getString(R.string.android_web_legal_notice), text(screen, R.id.durian_title_text));
        WebView webView = screen.findViewById(R.id.content_webView);
        assertEquals(ApiUrls.SUPPORT_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void notiListPagesNoticesAndMarksThemRead() {
        signIn();
        // 25 notices are added, more than one page of 20. A second pull then brings the remaining
        // 5, and a third finds nothing more.
        for (int i = 1; i <= 25; i++) {
            server.addNotice(userId, "A1B2C3D4E5F6", "开锁通知" + i, "前门已打开");
        }
        NotiListActivity screen = open(NotiListActivity.class, new Intent());
        PullToRefreshListView pull = screen.findViewById(R.id.list_noti);
        ListView list = pull.getRefreshableView();
        idle(700);   // the screen starts its refresh
        waitFor(() -> list.getAdapter().getCount() == 20);
        View row = list.getAdapter().getView(0, null, list);
        // Rows run newest first, so notice 25, the last one added, is row 0. A notice from today
        // shows 今天 as its time.
        assertEquals("开锁通知25", ((TextView) row.findViewById(R.id.noti_type)).getText().toString());
        assertEquals("今天", ((TextView) row.findViewById(R.id.notic_tt)).getText().toString());

        // A second of looper time passes between gestures, so each one starts after the previous
        // load is done.
        idle(1000);
        pullUp(pull, list);
        waitFor(() -> list.getAdapter().getCount() == 25);
        idle(1000);
        pullUp(pull, list);
        // With all 25 loaded, a further pull must toast 暂无更多 instead of adding rows.
        assertEquals("暂无更多", ShadowToast.getTextOfLatestToast());

        screen.onBackPressed();
        waitFor(() -> {
            // Leaving the screen must mark the notices read on the server. pageSize 30 fetches all
            // 25 in one answer, and the poll ends only when no notice has isRead false.
            JSONArray notices = call("/notice/list", "sessionId", sessionId, "pageSize", "30").optJSONArray("data");
            for (int i = 0; i < notices.length(); i++) {
                if (!notices.optJSONObject(i).optBoolean("isRead")) {
                    return false;
                }
            }
            return true;
        });
    }

    /** A finger scrolls the list to its end, drags it up and lets go. */
    private static void pullUp(View view, ListView list) {
        // The list is first moved to its last row, so the drag pulls from the end of the list.
        list.setSelection(list.getCount() - 1);
        idle(100);
        // One down and three moves, 10 ms apart at x 100, go from 90% to 10% of the view's height,
        // then an up comes at 50 ms. For a 1000-pixel view the finger goes 900, 800, 300, 100. All
        // events share one down time, as a single gesture needs.
        long time = SystemClock.uptimeMillis();
        int h = view.getHeight();
        float[] ys = {h * 0.9f, h * 0.8f, h * 0.3f, h * 0.1f};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, 100, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, h * 0.1f, 0));
    }
}
