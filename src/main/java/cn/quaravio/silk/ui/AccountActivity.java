/*
 * Shows the signed-in account, gates navigation on the profile having loaded, and handles logout
 * through a confirmation dialog. Without a stored session id it goes straight to login. Otherwise
 * it shows any account map passed in the intent, then fetches user info now and on every restart.
 * The fetch goes through updateLockStatus, whose callback posts messages to uiHandler on the main
 * thread. One dialog switches between checking, up-to-date, new-version and exit-confirmation
 * views.
 */
package cn.quaravio.silk.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.UserInfo;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.bean.ApiResponse;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.service.RemoteUnlockService;
import cn.quaravio.silk.utils.AppInfo;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ImageUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.FileUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 账号管理
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout exitLayout;
    private TextView cancelExitText;
    private TextView confirmExitText;

    private final String TAG = AccountActivity.class.getSimpleName();
    private SimpleDraweeView avatarView;
    private RelativeLayout personSetLayout;
    private RelativeLayout aboutUsLayout;
    private TextView mobileText;
    private RelativeLayout exitButton;

    /**
     * Created in onCreate on the main thread, so messages posted from network callbacks are
     * handled where views may be updated.
     */
    private Handler uiHandler;
    private String sessionId;
    private String userUniqueId = "";
    private com.loopj.android.http.AsyncHttpClient accountHttpClient;
    private RelativeLayout helpCenterLayout;
    /**
     * Set by showUserInfo; until then, taps on personal settings, about and cancel_update are
     * ignored.
     */
    private boolean userInfoLoaded;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        setTitleText(R.string.account_manage_title);
        personSetLayout = (RelativeLayout) findViewById(R.id.btn_person_set);
        personSetLayout.setOnClickListener(this);
        avatarView = (SimpleDraweeView) findViewById(R.id.account_avatar);
        aboutUsLayout = (RelativeLayout) findViewById(R.id.btn_about_us);
        aboutUsLayout.setOnClickListener(this);
        exitButton = (RelativeLayout) findViewById(R.id.exit);
        mobileText = (TextView) findViewById(R.id.account_mobile);
        helpCenterLayout= (RelativeLayout) findViewById(R.id.help_center_ly);
        helpCenterLayout.setOnClickListener(this);

        exitButton.setOnClickListener(this);

        // Both ids come from preferences. sessionId goes with every user-info and logout request,
        // and userUniqueId names the cached account file.
        sessionId = PrefUtils.getString("user_session_id");
        userUniqueId = PrefUtils.getString("user_unique_id");
        // An empty session opens login and finishes this activity. The early return keeps the HTTP
        // client and handler from being set up.
        if (sessionId.equals("")) {
            ToastUtils.startLogin(this);
            finish();
            return;
        }
        accountHttpClient = new com.loopj.android.http.AsyncHttpClient();

        uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // User-info reply: code "0" fills the views, and any other code shows the
                    // server's msg text as a toast.
                    case 4122:
                        HashMap<String, String> userInfo = (HashMap<String, String>) msg.obj;
                        if ("0".equals(userInfo.get("code"))) {
                            showUserInfo(userInfo);
                        } else {
                            ToastUtils.showToast(userInfo.get("msg"));
                        }
                        break;
                    case 4123:
                        ToastUtils.showToast(getResources().getString(R.string.account_get_info_fail));
                        break;
                    case 4131:
                        // Sent for logout whether the request succeeded or failed, so the server's
                        // answer never blocks the exit.
                        TApplication.getInstance().finishAllActivities();
                        break;

                }

            }
        };

        // Account data handed over by the caller is shown at once, before the network fetch
        // replaces it.
        HashMap<String, String> defaultAccount = (HashMap<String, String>) getIntent().getSerializableExtra("account");
        if (defaultAccount != null) {
            showUserInfo(defaultAccount);
        }

        // Without a network, a toast reports the connection problem and the screen keeps whatever
        // the intent supplied.
        if (NetworkUtils.isNetworkAvailable()){
            updateLockStatus("cn.quaravio.silk.USER_INFO", ApiUrls.USER_INFO);
        }else{
            ToastUtils.showToast("网络连接异常");
        }

    }

    /**
     * Each field is applied only when its key is present, so a partial map leaves the other view
     * unchanged. The portrait URL loads into the avatar at 150 by 150. The loaded flag is set even
     * when neither key exists.
     */
    private void showUserInfo(HashMap<String, String> userInfo) {
        if (userInfo.containsKey("nickname")) {
            mobileText.setText(userInfo.get("nickname"));
        }
        if (userInfo.containsKey("portrait")) {
            ImageUtils.loadImage(Uri.parse(userInfo.get("portrait")), avatarView, 150, 150, this);

        }

        userInfoLoaded = true;
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    /**
     * Refetches user info each time the activity restarts after being stopped, such as on return
     * from a screen it opened.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (NetworkUtils.isNetworkAvailable()){
            updateLockStatus("cn.quaravio.silk.USER_INFO", ApiUrls.USER_INFO);
        }else{
            ToastUtils.showToast("网络连接异常");
        }



    }

    /**
     * Handles the screen's rows and the buttons inside the shared dialog, which register this
     * activity as their click listener.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_update:
                if (NetworkUtils.isNetworkAvailable()){
                    // Sends the update request and shows the dialog in its checking view; the
                    // request's result is posted to uiHandler as 4149 or 4150.
                    bindMessageHandler();
                    updateState = STATE_IDLE;
                    showUpdateDialog(updateState, null);
                }
                break;
            case R.id.btn_person_set:
                if (userInfoLoaded){
                    // Reads cached profile text from a file named after the stored unique id plus
                    // _personInfo.txt. A missing or empty file passes a null UserInfo to the
                    // settings screen.
                    String userInfo = FileUtils.readFile(this, PrefUtils.getString("user_unique_id")+ "_personInfo.txt");
                    UserInfo personInfo = null;
                    if (userInfo != null && !"".equals(userInfo))
                        personInfo = ResponseParser.parseUserInfo(userInfo);
                    ToastUtils.startPersonSet(this, personInfo);
                }
                break;
            case R.id.help_center_ly:
                ToastUtils.openLink(this, "http://www.company.example/manual.html", 0);
                break;
            case R.id.btn_about_us:
                if (userInfoLoaded){
                    ToastUtils.startAboutUs(this);
                }
                break;
            case R.id.exit:
                // 4 is STATE_EXIT, so the same dialog shows its exit confirmation view.
                showUpdateDialog(4, null);
                break;
            case R.id.cancel_update:
                if (userInfoLoaded){
                    onStoragePermissionGranted();
                }
                break;
            case R.id.cancel_exit:
                onStoragePermissionGranted();
                break;
            case R.id.confirm_exit:
                // Logout runs in this order. First the dialog closes, the Bluetooth service stops,
                // the login flag is cleared and push stops. Then the logout request is sent and
                // the remote-unlock task is marked closed and its service stopped. Last, the
                // activities finish and login opens. The request carries sessionId from the field,
                // and its 4131 reply arrives after the activities are already told to finish.
                onStoragePermissionGranted();
                BluetoothService.stop(this);
                PrefUtils.putBoolean("is_user_login", false);
                JPushInterface.stopPush(TApplication.getInstance().getApplicationContext());
                updateLockStatus("cn.quaravio.silk.USER_LOGIN_OUT", ApiUrls.USER_LOGIN_OUT);
                PrefUtils.putBoolean("remote_unlock_task_close", true);
                stopService(new Intent(this, RemoteUnlockService.class));
                TApplication.getInstance().finishAllActivities();
                ToastUtils.startLogin(this);
                break;


        }
    }

    /**
     * Shared GET for the user-info and logout actions, told apart by the action string; both send
     * sessionId, mobileType 0 and the Base64 version payload. A non-empty user-info reply is
     * parsed into a map. It is saved raw to userUniqueId plus _account.txt only when its code is
     * "0", and posted as 4122 whatever the code; failure posts 4123.
     */
    private void updateLockStatus(final String action, final String url) {
        RequestParams params = new RequestParams();
        params.put("sessionId", sessionId);
        params.put("mobileType", 0);
        params.put("data", Base64.encodeToString(onPhonePermissionGranted().getBytes(), Base64.DEFAULT));
        accountHttpClient.get(AccountActivity.this, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // A null body on success posts nothing, for either action.
                if (bytes == null) return;
                String result = new String(bytes);
                HashMap<String, String> resultMap;
                Message message = null;
                if ("cn.quaravio.silk.USER_INFO".equals(action)) {
                    if (result != null && !"".equals(result)) {
                        resultMap = ResponseParser.parseAccountInfo(result);
                        if (resultMap.get("code").equals("0")) {
                            FileUtils.writeFile(AccountActivity.this, userUniqueId + "_account.txt", result);
                        }
                        message = new Message();
                        message.what = 4122;
                        message.obj = resultMap;
                        uiHandler.sendMessage(message);
                    }
                } else if ("cn.quaravio.silk.USER_LOGIN_OUT".equals(action)) {
                    uiHandler.sendEmptyMessage(4131);
                }


            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if ("cn.quaravio.silk.USER_INFO".equals(action)) {
                    uiHandler.sendEmptyMessage(4123);
                } else if ("cn.quaravio.silk.USER_LOGIN_OUT".equals(action)) {
                    uiHandler.sendEmptyMessage(4131);
                }
            }

        });
    }


    /**
     * Update check: a GET to ApiUrls.CHECK_UPDATE with mobileType 0 and the version payload,
     * without a session id. A non-null reply is parsed, stamped with this app's version name as
     * its current version, stored in versionInfo and posted as 4149. A failure posts 4150, and a
     * null body posts nothing.
     */
    private void bindMessageHandler() {
        RequestParams params = new RequestParams();
        params.put("mobileType", 0);
        params.put("data", Base64.encodeToString(onPhonePermissionGranted().getBytes(), Base64.DEFAULT));
        accountHttpClient.get(AccountActivity.this, ApiUrls.CHECK_UPDATE, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (bytes !=null){
                    String resultData = new String(bytes);
                    versionInfo = ResponseParser.parseVersionInfo(resultData);
                    versionInfo.setCurrentVersion(AppInfo.getVersionName(AccountActivity.this));
                    Message message = new Message();
                    message.what = 4149;
                    message.obj = versionInfo;
                    uiHandler.sendMessage(message);

                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                uiHandler.sendEmptyMessage(4150);
            }

        });

    }
    /**
     * Builds the JSON request payload holding only the app's version code. Any exception yields an
     * empty string, which is then Base64-encoded and sent as is.
     */
    private String onPhonePermissionGranted() {
        String data = "";
        try {
            JSONObject arg = new JSONObject();
            arg.put("versionCode", AppInfo.getVersionCode(AccountActivity.this));
            data = arg.toString();
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * updateDialog and updateDialogView are created together in showUpdateDialog and cleared
     * together in onStoragePermissionGranted.
     */
    private Dialog updateDialog;
    private View updateDialogView;
    private TextView apkSizeText;
    private TextView versionText;
    private TextView updateContentText;
    private TextView newVersionNameText;
    private RelativeLayout checkLayout;
    private RelativeLayout noNewestLayout;
    private RelativeLayout newVersionLayout;
    private TextView confirmUpdateText;
    /**
     * Views chosen in showUpdateDialog: IDLE is checking, LATEST up to date, EXIT logout
     * confirmation. Any other value, STATE_UPDATE and STATE_ERROR included, shows the new-version
     * view.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_LATEST = 1;
    private final int STATE_UPDATE = 2;
    private final int STATE_ERROR = 3;
    private final int STATE_EXIT = 4;
    private int updateState = STATE_IDLE;
    /**
     * Non-null from the start and replaced by each parsed update reply.
     */
    private ApiResponse versionInfo = new ApiResponse();

    /**
     * Only a dialog that is still showing is dismissed and forgotten. If it was already closed
     * another way, such as with the back key, both references stay and the next showUpdateDialog
     * reuses it.
     */
    private void onStoragePermissionGranted() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            updateDialog = null;
            updateDialogView = null;
        }

    }

    /**
     * Inflates and configures the dialog only when updateDialogView is null, then looks up child
     * views and sets listeners on every call. Each branch sets all four layouts, so exactly one is
     * visible. Any state other than 0, 1 or 4 requires a non-null info.
     */
    private void showUpdateDialog(int state, ApiResponse info) {
        if (updateDialogView == null) {

            updateDialogView = LayoutInflater.from(AccountActivity.this).inflate(R.layout.update_info_dialog, null);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            updateDialog = new Dialog(AccountActivity.this, R.style.popup_dialog);
            Window dialogWindow = updateDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
            // Must precede setContentView; Android throws if a window feature is requested after
            // content is added.
            updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            updateDialog.setContentView(updateDialogView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        }
        if (updateDialogView != null) {
            checkLayout = (RelativeLayout) updateDialogView.findViewById(R.id.check_ly);
            noNewestLayout = (RelativeLayout) updateDialogView.findViewById(R.id.no_newest_ly);
            exitLayout = (LinearLayout) updateDialogView.findViewById(R.id.show_exit);
            newVersionLayout = (RelativeLayout) updateDialogView.findViewById(R.id.new_version_ly);
            updateContentText = (TextView) updateDialogView.findViewById(R.id.update_content);
            confirmUpdateText = (TextView) updateDialogView.findViewById(R.id.confirm_update);
            confirmUpdateText.setOnClickListener(this);
            newVersionNameText = (TextView) updateDialogView.findViewById(R.id.newVersionName);
            versionText = (TextView) updateDialogView.findViewById(R.id.current_version);
            apkSizeText = (TextView) updateDialogView.findViewById(R.id.apk_size);
            cancelExitText = (TextView) updateDialogView.findViewById(R.id.cancel_exit);
            cancelExitText.setOnClickListener(this);
            confirmExitText = (TextView) updateDialogView.findViewById(R.id.confirm_exit);
            confirmExitText.setOnClickListener(this);
        }
        if (state == STATE_IDLE) {
            checkLayout.setVisibility(View.VISIBLE);
            noNewestLayout.setVisibility(View.GONE);
            exitLayout.setVisibility(View.GONE);
            newVersionLayout.setVisibility(View.GONE);
        } else if (state == STATE_LATEST) {
            checkLayout.setVisibility(View.GONE);
            noNewestLayout.setVisibility(View.VISIBLE);
            newVersionLayout.setVisibility(View.GONE);
            exitLayout.setVisibility(View.GONE);
        } else if (state == STATE_EXIT) {
            checkLayout.setVisibility(View.GONE);
            noNewestLayout.setVisibility(View.GONE);
            newVersionLayout.setVisibility(View.GONE);
            exitLayout.setVisibility(View.VISIBLE);
        } else {
            exitLayout.setVisibility(View.GONE);
            checkLayout.setVisibility(View.GONE);
            noNewestLayout.setVisibility(View.GONE);
            newVersionLayout.setVisibility(View.VISIBLE);
            // info is dereferenced here; the exit and checking calls pass null and never reach
            // this branch.
            versionText.setText(info.getCurrentVersion());
            newVersionNameText.setText(info.getNewVersionName());
            updateContentText.setText(info.getUpdateContent());
            apkSizeText.setText("安装包大小："+info.getApkSize());
        }
        updateDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("onDestroy", AccountActivity.class.getSimpleName());

    }

}
