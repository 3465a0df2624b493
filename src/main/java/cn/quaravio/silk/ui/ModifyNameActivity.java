/*
 * Edits one name-like value and either sends it to the server or returns it to the caller,
 * depending on the integer "modifyType" extra. onCreate reads modifyType, sets the title through
 * setTitleForType (which also reads "keyId" for 24581 and 24583), prefills the field in
 * bindMessageHandler and builds a Handler for results. Input passes nameFilter and a 20-character
 * limit, and textWatcher enables confirm only for non-empty text. On confirm, onClick picks an
 * endpoint by modifyType, and sendModifyRequest posts 4109 or 4110 to the handler. Success, or
 * type 24590 directly, ends in onPhonePermissionGranted, which returns the text as "displayName"
 * with RESULT_OK.
 */
package cn.quaravio.silk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.ContainsEmojiEditText;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyNameActivity extends BaseActivity implements View.OnClickListener {


    private AsyncHttpClient httpClient;
    /**
     * The types handled are 24580, 24581, 24582, 24583, 24590 and 24646; any other value gets no
     * title, and confirm then sends nothing.
     */
    private int modifyType;
    private ContainsEmojiEditText nameInput;
    private Button confirmButton;
    /**
     * Set in onClick and onPhonePermissionGranted; the handler writes it to "user_name" only for
     * type 24580.
     */
    private String newName;
    private String sessionId = "";
    /**
     * Filled only for types 24581 and 24583 by setTitleForType; otherwise it stays an empty
     * string.
     */
    private String keyId = "";
    private String userName;
    private Handler handler;
    private String displayName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_name);
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        // Defaults to 0 when the extra is missing, which matches no handled type.
        modifyType = getIntent().getIntExtra("modifyType", 0);
        setTitleForType(modifyType);
        // Sets up the field and button before handler exists; requests start only from clicks,
        // after onCreate returns.
        bindMessageHandler();
        httpClient = new AsyncHttpClient();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                HashMap<String, String> hashMap;
                // Every reply re-enables confirm, which onClick disabled while the request was
                // out.
                confirmButton.setEnabled(true);
                switch (msg.what) {
                    case 4109:
                        hashMap = (HashMap<String, String>) msg.obj;
                        String code = hashMap.get("code");
                        if ("0".equals(code)) {
                            // Only the personal nickname type is mirrored into preferences.
                            if(modifyType==24580) {
                                PrefUtils.putString("user_name", newName);
                            }
                            ToastUtils.show(getResources().getString(R.string.modify_name_success));
                            // Success also closes the screen and hands the entered text back to
                            // the caller.
                            onPhonePermissionGranted();
                        } else {
                            ToastUtils.show(hashMap.get("msg"));
                        }
                        break;
                    case 4110:
                        ToastUtils.show(getString(R.string.person_setting_modify_fail));
                        break;
                }
            }
        };
    }

    /**
     * Prefills from extras: for 24646 it uses the display name, or a hint when that extra is
     * absent; every other type uses userName, whose length positions the cursor, so that extra
     * must be non-null.
     */
    private void bindMessageHandler() {
        userName = getIntent().getStringExtra("userName");
        displayName = getIntent().getStringExtra("displayName");
        nameInput = (ContainsEmojiEditText) findViewById(R.id.modify_name);
        if(modifyType==24646){
            if(displayName==null){
                 displayName = "请输入备注名";
                nameInput.setHint(displayName);
            }else
            {
                nameInput.setText(displayName);
                nameInput.setSelection(displayName.length());
            }
        }else
        {
            nameInput.setText(userName);
            nameInput.setSelection(userName.length());
        }


        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        nameInput.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        confirmButton = (Button) findViewById(R.id.btn_confirm_modify_name);
        confirmButton.setOnClickListener(this);
        // The prefill above happens before the watcher is attached, so confirm starts disabled
        // even with text present and enables only after an edit.
        confirmButton.setEnabled(false);
        // nameFilter runs first, and LengthFilter(20) then caps the total length.
        nameInput.setFilters(new InputFilter[]{nameFilter, new InputFilter.LengthFilter(20)});
        nameInput.addTextChangedListener(textWatcher);
        sessionId = PrefUtils.getString("user_session_id");
    }

    @Override
    protected void handleCommonMessage(Message msg) {
        checkMobileNetworkStatus();
    }

    /**
     * Rejects a whole inserted chunk if any character falls outside ASCII letters, digits, CJK
     * U+4E00–U+9FA5, underscore and space. Returning "" drops the chunk and null keeps it: pasting
     * "ab!" inserts nothing, while "ab" passes.
     */
    InputFilter nameFilter = new InputFilter() {
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9\u4E00-\u9FA5_ ]");

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            Matcher matcherI = pattern.matcher(source);
            if (!matcherI.find()) {
                return null;
            } else {
                ToastUtils.show("只能输入汉字,英文，数字");
                return "";
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            //s:变化前的字符串 ; start:起始位置 ; count:被改变的字符数量 ; after:变化后新增的字符数量
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            //s:完成输入后的字符串 ; start:起始位置 ; before:被替换的字符数量 ; count:新增的字符数量
        }

        // Any non-empty text, even spaces alone, enables confirm; onClick strips the spaces later.
        @Override
        public void afterTextChanged(Editable s) {
            //s:输入结束后的结果
            if (!s.toString().equals("")) {
                confirmButton.setEnabled(true);
                confirmButton.setBackground(getResources().getDrawable(R.drawable.blue_color_button_widget));
            } else {
                confirmButton.setEnabled(false);
                confirmButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        checkMobileNetworkStatus();
    }

    /**
     * Besides setting the title, reads "keyId" for key types 24581 and 24583; types 24582 and
     * 24646 read the same extra later in onClick as lockId.
     */
    private void setTitleForType(int type) {
        switch (type) {
            case 24580:
                setTitleText(R.string.modify_name_type_person);
                break;
            case 24582:
                setTitleText(R.string.modify_name_type_lock);
                break;
            case 24581:
                setTitleText(R.string.modify_name_type_key);
                keyId = getIntent().getStringExtra("keyId");
                break;
            case 24583:
                setTitleText(R.string.modify_name_type_agent);
                keyId = getIntent().getStringExtra("keyId");
                break;
            case 24590:
                setTitleText(R.string.personal_set_name);
                break;
            case 24646:
                setTitleText(R.string.set_user_remark_name);
                break;
        }
    }

    @Override
    protected void onPause() {

        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        nameInput.requestFocus();
        // Switches the keyboard mode to always hidden before pausing, reversing the always-visible
        // mode set in bindMessageHandler.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm_modify_name:
                // Disabled first so repeated taps send no duplicate requests; the handler
                // re-enables it when a reply arrives. An unhandled type leaves it disabled until
                // the text changes.
                confirmButton.setEnabled(false);
                if(modifyType==24590){
                    onPhonePermissionGranted();
                }else if (modifyType == 24580) {
                    // Each server type trims the text and then removes every ASCII space, e.g. "
                    // Tom Lee " becomes "TomLee".
                    newName = nameInput.getText().toString().trim();
                    newName = newName.replace(" ", "");
                    RequestParams params = new RequestParams();
                    params.put("sessionId", sessionId);
                    params.put("nickname", newName);
                    sendModifyRequest(ApiUrls.MODIFY_NICKNAME, params, "cn.quaravio.silk.USER_MODIFY_NAME");
                } else if (modifyType == 24581) {
                    newName = nameInput.getText().toString().trim();
                    newName = newName.replace(" ", "");
                    RequestParams params = new RequestParams();
                    params.put("sessionId", sessionId);
                    params.put("displayName", newName);
                    // The key-name endpoint tells the two key types apart by the agent flag: false
                    // here and true for 24583.
                    params.put("agent", false);
                    params.put("keyId", keyId);
                    sendModifyRequest(ApiUrls.MODIFY_KEY_NAME, params, "cn.quaravio.silk.USER_MODIFY_NAME");
                } else if (modifyType == 24583) {
                    newName = nameInput.getText().toString().trim();
                    newName = newName.replace(" ", "");
                    RequestParams params = new RequestParams();
                    params.put("sessionId", sessionId);
                    params.put("displayName", newName);
                    params.put("agent", true);
                    params.put("keyId", keyId);
                    sendModifyRequest(ApiUrls.MODIFY_KEY_NAME, params, "cn.quaravio.silk.USER_MODIFY_NAME");
                } else if (modifyType == 24582) {
                    newName = nameInput.getText().toString().trim();
                    newName = newName.replace(" ", "");
                    String lockId = getIntent().getStringExtra("keyId");
                    RequestParams params = new RequestParams();
                    params.put("sessionId", sessionId);
                    params.put("lockId", lockId);
                    params.put("displayName", newName);
                    sendModifyRequest(ApiUrls.MODIFY_LOCK_NAME, params, "cn.quaravio.silk.USER_MODIFY_NAME");
                } else if (modifyType == 24646 ) {
                    newName = nameInput.getText().toString().trim();
                    newName = newName.replace(" ", "");
                    // This local variable shadows the field and re-reads the extra to send it as
                    // "name".
                    String userName = getIntent().getStringExtra("userName");
                    String lockId = getIntent().getStringExtra("keyId");
                    RequestParams params = new RequestParams();
                    params.put("sessionId", sessionId);
                    params.put("lockId", lockId);
                    params.put("name", userName);
                    params.put("displayName", newName);
                    sendModifyRequest(ApiUrls.MODIFY_USER_REMARK, params, "cn.quaravio.silk.USER_MODIFY_NAME");
                }
                break;

        }
    }


    /**
     * Returns the entered text to the caller as "displayName" with RESULT_OK and finishes. Type
     * 24590 only trims it, while the other types also drop inner spaces, matching what onClick
     * sent.
     */
    private void onPhonePermissionGranted() {
        Intent data = new Intent();
        newName = nameInput.getText().toString().trim();
        if (modifyType != 24590) {
            newName = newName.replace(" ", "");
        }
        data.putExtra("displayName", newName);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
    /**
     * Issues a GET with the params. For the name action it posts 4109 with the parsed body on
     * success, or 4110 on failure; other actions produce no message.
     */
    private void sendModifyRequest(String url, RequestParams params, final String action) {
        httpClient.get(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String temp = new String(responseBody);
                if ("cn.quaravio.silk.USER_MODIFY_NAME".equals(action)) {
                    HashMap<String, String> hashMap = ResponseParser.parse(temp);
                    Message msgLock = new Message();
                    msgLock.what = 4109;
                    msgLock.obj = hashMap;
                    handler.sendMessage(msgLock);
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if ("cn.quaravio.silk.USER_MODIFY_NAME".equals(action))
                    handler.sendEmptyMessage(4110);
            }
        });
    }

}
