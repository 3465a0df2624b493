/*
 * Logout dialog. On creation it sends a logout request with the stored session id, shows an
 * optional message from the intent, deletes the cached user file, stops push, clears the login
 * flag and stops the Bluetooth and remote unlock services. The dialog can be left only through its
 * buttons. Every button closes all activities through TApplication, and the login row also opens
 * the login screen again.
 */
package cn.quaravio.silk.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.service.RemoteUnlockService;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class ExitActivity extends Activity implements View.OnClickListener {

    private Button knownButton, cancelButton;
    private RelativeLayout goLoginLayout;
    private TextView contentText;
    private String sessionId, content;
    private AsyncHttpClient httpClient;
    private LinearLayout exitLayout;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_dialog);

        knownButton = (Button) findViewById(R.id.exitBtn0);
        cancelButton = (Button) findViewById(R.id.exitBtn1);
        cancelButton.setOnClickListener(this);
        knownButton.setOnClickListener(this);
        goLoginLayout = (RelativeLayout) findViewById(R.id.goLogin);
        goLoginLayout.setOnClickListener(this);
        contentText = (TextView) findViewById(R.id.textView2);
        //退出后弹出：提示语
        content = (String) getIntent().getStringExtra("content");

        // A new client for each dialog; sessionId must be read before sendRequest, which puts it
        // in the request parameters.
        httpClient = new AsyncHttpClient();
        sessionId = PrefUtils.getString("user_session_id");
        // The request is asynchronous, so the local logout steps below run without waiting for its
        // reply, and neither its success nor its failure changes anything on this screen.
        sendRequest("cn.quaravio.silk.USER_LOGIN_OUT", ApiUrls.LOGOUT_URL);
        // With no content extra, or an empty one, the layout's own text stays.
        if (content != null && !content.equals("")) {
            contentText.setText(content);
        }

        // Removes the cache that CoverpageActivity reads (unique id plus .txt), so the next launch
        // cannot restore this user from it.
        FileUtils.deleteFile(this, PrefUtils.getString("user_unique_id") + ".txt");
        //停止推送
        JPushInterface.stopPush(this);

        // With this flag false, the next splash launch goes to the login screen.
        PrefUtils.putBoolean("is_user_login", false);
        BluetoothService.stop(this);
        stopService(new Intent(this, RemoteUnlockService.class));

        exitLayout = (LinearLayout) findViewById(R.id.exit_layout);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Closes every open activity first, then starts login so that it becomes the only
            // screen.
            case R.id.goLogin:
                TApplication.getInstance().finishAllActivities();
                ToastUtils.openLogin(this);
                finish();
                break;
            // Both dialog buttons act the same: they close all activities and open no new screen.
            case R.id.exitBtn0:
                TApplication.getInstance().finishAllActivities();
                finish();
                break;
            case R.id.exitBtn1:
                TApplication.getInstance().finishAllActivities();
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed with a toast, so the dialog can only be left through a button.
        Toast.makeText(this.getApplicationContext(), "提示：请点击按钮操作！", Toast.LENGTH_SHORT).show();
    }

    /**
     * 发送请求
     */
    private void sendRequest(final String action, String url) {
        RequestParams params = new RequestParams();
        params.put("sessionId", sessionId);
        // GET request with sessionId as its only parameter; both callbacks branch on the action
        // string passed in.
        httpClient.get(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset.
                String content = new String(responseBody);
                if ("cn.quaravio.silk.USER_INFO".equals(action)) {
                    // 查询账号信息
                    HashMap<String, String> map = ResponseParser.parseUserInfo(content);
                    Message msg = new Message();
                    msg.what = 4122;
                    msg.obj = map;
                } else if ("cn.quaravio.silk.USER_LOGIN_OUT".equals(action)) {
                    //退出

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if ("cn.quaravio.silk.USER_INFO".equals(action)) {
                    // 查询账号信息
                } else if ("cn.quaravio.silk.USER_LOGIN_OUT".equals(action)) {
                }
            }
        });
    }
}
