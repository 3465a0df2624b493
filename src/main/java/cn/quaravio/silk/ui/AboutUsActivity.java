/*
 * Shows the about screen, opens its links, offers a call confirmation dialog and runs a manual
 * update check. Tapping check-update sends the version code to the update endpoint and shows a
 * dialog in its checking view. The network callback posts 4149 or 4150 to updateCheckHandler on
 * the main thread. The handler then switches the dialog to the new-version view, or to the
 * up-to-date view and closes it after two 1.5 s delays, or closes it after an error toast. The
 * update and call dialogs share popupDialog, and onStoragePermissionGranted is where the code
 * dismisses and forgets it.
 */
package cn.quaravio.silk.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.bean.ApiResponse;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.AppInfo;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.FileUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {


    private TextView currentVersionText;
    private TextView newVersionNameText;
    private TextView apkSizeText;
    private TextView updateContentText;
    private ImageView cancelUpdateIcon;
    private TextView confirmUpdateText;
    private RelativeLayout checkLayout;
    private RelativeLayout noNewestLayout;
    private RelativeLayout newVersionLayout;
    private View updateDialogView;
    private TextView mobileLink;
    private TextView mediaSinaLink;
    private TextView webCompanyLink;
    private TextView eulaLinkText;
    private TextView privacyLinkText;
    private RelativeLayout checkUpdateLayout;

    private TextView versionNameText;
    private TextView appUpdateView;

    private TextView cancelCallText;
    private TextView confirmCallText;


    /**
     * Created in onCreate on the main thread, so messages sent from network callbacks are handled
     * on the UI thread, where dialogs may be touched.
     */
    private Handler updateCheckHandler;
    private Dialog popupDialog;
    /**
     * States for showUpdateDialog: IDLE shows the checking view, LATEST the up-to-date view, and
     * any other value the new-version view filled from an ApiResponse.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_LATEST = 1;
    private final int STATE_UPDATE = 2;
    private final int STATE_ERROR = 3;
    private RelativeLayout weixinLayout;
    private RelativeLayout weiboLayout;
    private int updateState = STATE_IDLE;
    /**
     * Non-null from the start and replaced by each parsed reply; confirm_update reads its download
     * URL from here.
     */
    private ApiResponse versionInfo = new ApiResponse();
    private String appVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        setTitleText(R.string.account_manage_about_us);
        mobileLink = (TextView) findViewById(R.id.link_mobile);
        mobileLink.setOnClickListener(this);
        mediaSinaLink = (TextView) findViewById(R.id.media_sina);
        mediaSinaLink.setOnClickListener(this);
        webCompanyLink = (TextView) findViewById(R.id.link_web_company);
        webCompanyLink.setOnClickListener(this);
        eulaLinkText = (TextView) findViewById(R.id.link_10);
        eulaLinkText.setOnClickListener(this);
        privacyLinkText = (TextView) findViewById(R.id.link_11);
        privacyLinkText.setOnClickListener(this);

        versionNameText = (TextView) findViewById(R.id.version_name);
        weiboLayout = (RelativeLayout) findViewById(R.id.weibo_ly);
        weiboLayout.setVisibility(View.GONE);
        checkUpdateLayout = (RelativeLayout) findViewById(R.id.check_update);
        weixinLayout= (RelativeLayout) findViewById(R.id.weixin_ly);

        weixinLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        appUpdateView = (TextView) findViewById(R.id.app_update);
        appUpdateView.setVisibility(View.GONE);

        // Asks for CALL_PHONE up front with request code 4358; confirm_call checks again and asks
        // with the same code if the permission is still missing.
        if (!hasPermissions(this, new String[]{Manifest.permission.CALL_PHONE})) {
            askPermissions(4358, new String[]{Manifest.permission.CALL_PHONE});
        }
        httpClient = new com.loopj.android.http.AsyncHttpClient();
        String versionName = AppInfo.getVersionName(AboutUsActivity.this);
        versionNameText.setText("SmartLock V"+versionName);
        updateCheckHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    // Parsed update reply: code 0 with a newer version shows the new-version view
                    // at once. Code 0 without one marks the app up to date and schedules message
                    // 1. Any other code goes the failure route through 4150.
                    case 4149:
                        versionInfo = (ApiResponse) msg.obj;
                        if (versionInfo.getCode() == 0) {
                            if (versionInfo.hasNewVersion()) {
                                updateState = STATE_UPDATE;
                                showUpdateDialog(updateState, versionInfo);
                            } else {
                                updateState = STATE_LATEST;
                                Message message = new Message();
                                message.what = 1;
                                // Keeps the checking view on screen for 1.5 s before message 1
                                // switches to the up-to-date view.
                                updateCheckHandler.sendEmptyMessageDelayed(message.what, 1500);
                            }
                        } else {
                            updateCheckHandler.sendEmptyMessage(4150);
                        }
                        break;
                    case 4150:

                        // Request failure or non-zero reply code: the dialog keeps its checking
                        // view, a toast says the update check failed, and message 3 closes the
                        // dialog 1.5 s later.
                        updateState = STATE_ERROR;
                        Toast.makeText(AboutUsActivity.this, "检查更新失败", Toast.LENGTH_SHORT).show();
                        Message message = new Message();
                        message.what = 3;
                        updateCheckHandler.sendEmptyMessageDelayed(message.what, 1500);
                        break;
                    case 1:
                        // Shows the dialog in whatever state updateState holds now, LATEST when
                        // this was scheduled, then closes it after another 1.5 s.
                        showUpdateDialog(updateState, null);
                        Message dismissMessage = new Message();
                        dismissMessage.what = 3;
                        updateCheckHandler.sendEmptyMessageDelayed(dismissMessage.what, 1500);
                        break;
                    case 3:
                        // Closes whichever dialog popupDialog holds when the delay ends, which can
                        // be the call dialog if that was opened in the meantime.
                        onStoragePermissionGranted();
                        break;

                }

            }
        };

    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        checkMobileNetworkStatus();
    }


    /**
     * Inflates and configures the dialog only when updateDialogView is null, that is on first use
     * or after onStoragePermissionGranted cleared it; otherwise the existing one is reused. Child
     * views are looked up and listeners set on every call. Any state other than STATE_IDLE or
     * STATE_LATEST needs a non-null info.
     */
    private void showUpdateDialog(int state, ApiResponse info) {
        if (updateDialogView == null) {

            updateDialogView = LayoutInflater.from(AboutUsActivity.this).inflate(R.layout.update_app_version_dialog, null);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            popupDialog = new Dialog(AboutUsActivity.this, R.style.popup_dialog);
            Window dialogWindow = popupDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
            // Must run before setContentView; Android throws if a window feature is requested
            // after content is added.
            popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popupDialog.setContentView(updateDialogView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        }
        if (updateDialogView != null) {
            checkLayout = (RelativeLayout) updateDialogView.findViewById(R.id.check_ly);
            noNewestLayout = (RelativeLayout) updateDialogView.findViewById(R.id.no_newest_ly);
            newVersionLayout = (RelativeLayout) updateDialogView.findViewById(R.id.new_version_ly);
            updateContentText = (TextView) updateDialogView.findViewById(R.id.update_content);
            cancelUpdateIcon = (ImageView) updateDialogView.findViewById(R.id.cancel_update);
            cancelUpdateIcon.setOnClickListener(this);
            confirmUpdateText = (TextView) updateDialogView.findViewById(R.id.confirm_update);
            confirmUpdateText.setOnClickListener(this);
            newVersionNameText = (TextView) updateDialogView.findViewById(R.id.newVersionName);
            currentVersionText = (TextView) updateDialogView.findViewById(R.id.current_version);
            apkSizeText = (TextView) updateDialogView.findViewById(R.id.apk_size);
        }
        if (state == STATE_IDLE) {
            checkLayout.setVisibility(View.VISIBLE);
            noNewestLayout.setVisibility(View.GONE);
            newVersionLayout.setVisibility(View.GONE);
        } else if (state == STATE_LATEST) {
            checkLayout.setVisibility(View.GONE);
            noNewestLayout.setVisibility(View.VISIBLE);
            newVersionLayout.setVisibility(View.GONE);
        } else {
            checkLayout.setVisibility(View.GONE);
            noNewestLayout.setVisibility(View.GONE);
            newVersionLayout.setVisibility(View.VISIBLE);
            // info is dereferenced from here on, so callers reaching this branch must pass the
            // parsed reply, as message 4149 does.
            currentVersionText.setText(info.getCurrentVersion());
            newVersionNameText.setText(info.getNewVersionName());
            updateContentText.setText(info.getUpdateContent());
            apkSizeText.setText("安装包大小："+info.getApkSize());
        }
        popupDialog.show();
    }


    /**
     * Handles taps on the screen's own rows and on buttons inside both dialogs, since each dialog
     * registers this activity as its click listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.link_web_company:
                ToastUtils.openLink(this, "http://www.company.example", 0);
                break;
            case R.id.link_mobile:
                // Opens the call confirmation dialog, after closing any dialog already held in
                // popupDialog.
                onBluetoothPermissionGranted();
                break;
            case R.id.confirm_call:
                // Dials the number in the about_us_mobile_link string resource directly with
                // ACTION_CALL, which needs the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.about_us_mobile_link)));
                // Without the permission the dialog stays open and the request is repeated; the
                // call is only placed on a later tap, after the permission is granted.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    askPermissions(4358, new String[]{Manifest.permission.CALL_PHONE});
                    return;
                }
                this.startActivity(intent);
                onStoragePermissionGranted();
                break;
            case R.id.cancel_call:
                onStoragePermissionGranted();
                break;
            case R.id.media_sina:
                FileUtils.handleLink(this, getResources().getString(R.string.about_us_media_sina_weibo_link), 0);
                break;
            case R.id.weixin_ly:
                FileUtils.handleLink(this, getResources().getString(R.string.about_us_weixin_2), 1);
                break;
            case R.id.confirm_update:
                // With no network the tap does nothing; otherwise the download uses the URL from
                // the last parsed reply, and the dialog stays open.
                if (NetworkUtils.isNetworkAvailable()){
                    startApkDownload(versionInfo.getDownloadUrl());
                }

                break;
            case R.id.cancel_update:
                onStoragePermissionGranted();
                break;
            case R.id.check_update:
                // Does nothing without a network. The request is sent before the checking dialog
                // is shown, yet the reply cannot overtake it. The callback only posts to
                // updateCheckHandler, which runs on this same main thread after onClick returns.
                if (NetworkUtils.isNetworkAvailable()){
                    onPhonePermissionGranted();
                    updateState = STATE_IDLE;
                    showUpdateDialog(updateState, null);
                }
                break;
            case R.id.link_10:

                ToastUtils.openLink(this, "http://www.company.example/eula.html", 250);
                break;
            case R.id.link_11:
                ToastUtils.openLink(this, "http://www.company.example/privacy.html", 250);
                break;

        }
    }

    /**
     * Builds the request payload: a JSON object whose only key, versionCode, holds the app's
     * version code. Any exception leaves an empty string, which is still encoded and sent.
     */
    private String bindMessageHandler() {
        String data = "";
        try {
            JSONObject arg = new JSONObject();
            arg.put("versionCode", AppInfo.getVersionCode(AboutUsActivity.this));
            data = arg.toString();
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Sends the update check as a GET to ApiUrls.CHECK_UPDATE with mobileType 0. The version
     * payload goes as Base64 of its default-charset bytes. Replies and failures reach views only
     * as messages to updateCheckHandler.
     */
    private void onPhonePermissionGranted() {
        RequestParams params = new RequestParams();
        params.put("mobileType", 0);
        params.put("data", Base64.encodeToString(bindMessageHandler().getBytes(), Base64.DEFAULT));
        httpClient.get(AboutUsActivity.this, ApiUrls.CHECK_UPDATE, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // A success with a null body posts nothing, so the dialog stays in its checking
                // view until the user cancels it.
                if (bytes !=null){
                    String resultData = new String(bytes);
                    versionInfo = ResponseParser.parseVersionInfo(resultData);
                    // Overwrites the reply's current version with this app's own version name,
                    // which the new-version view displays.
                    versionInfo.setCurrentVersion(AppInfo.getVersionName(AboutUsActivity.this));
                    Message message = new Message();
                    message.what = 4149;
                    message.obj = versionInfo;
                    updateCheckHandler.sendMessage(message);

                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Any transport or HTTP error takes the same path as a non-zero reply code.
                updateCheckHandler.sendEmptyMessage(4150);
            }


        });

    }




    /**
     * Dismisses popupDialog if it exists and clears both it and updateDialogView, so the next
     * showUpdateDialog inflates a fresh dialog instead of reusing a dismissed one.
     */
    private void onStoragePermissionGranted() {
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
            updateDialogView = null;
        }

    }

    /**
     * 显示通话询问
     */
    private void onBluetoothPermissionGranted() {
        // Shows the call confirmation dialog. It closes any current dialog first, because
        // popupDialog is about to be replaced and would otherwise lose its reference while still
        // showing.
        onStoragePermissionGranted();

        View selView = LayoutInflater.from(this).inflate(R.layout.call_phone_view, null);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;
        int mScreenHeight = dm.heightPixels;
        popupDialog = new Dialog(this, R.style.popup_dialog);
        Window dialogWindow = popupDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        // Unlike the update dialog, this one can be closed with back or by tapping outside, and
        // that path leaves popupDialog set.
        popupDialog.setCancelable(true);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(selView, new ViewGroup.LayoutParams(mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        popupDialog.setCanceledOnTouchOutside(true);
        if (selView != null) {
            confirmCallText = (TextView) selView.findViewById(R.id.confirm_call);
            confirmCallText.setOnClickListener(AboutUsActivity.this);
            cancelCallText = (TextView) selView.findViewById(R.id.cancel_call);
            cancelCallText.setOnClickListener(AboutUsActivity.this);
        }
        popupDialog.show();
    }


}
