/*
 * Password-change screen with two flows that share one input box. In the normal flow the user
 * first enters the current password, which is posted to QUARAVIO_UPDATE_PWD; when the reply code
 * is "0" the screen switches to MODE_NEW, and the next submit posts the kept old password with the
 * new one to QUARAVIO_MODIFY_PWD. When started with UIType 24609 it opens directly in MODE_NEW,
 * and one submit posts the new password, plus currentTime when it is set, to
 * QUARAVIO_NEW_NOREMIND_PWD. postRequest turns every HTTP result into a Message for
 * passwordHandler, whose what code tells which request it was and whether it failed. onCreate
 * binds the views before creating the handler and rendering the mode.
 */
package cn.quaravio.silk.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.FileUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

/**
 * 重置密码
 */
public class ResetPwdActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Current step of the normal flow; it starts at MODE_OLD and the handler sets it to MODE_NEW
     * after the old password is verified.
     */
    private int mode = 0;
    private final int MODE_OLD = 0x00;
    private final int MODE_NEW = 0x01;
    private TextView remindText;
    private TextView forgetPwdLink;
    private EditText passwordEdit;
    /**
     * password keeps the step-one password, because step two sends it again as oldPassword.
     */
    private String password, sessionId;
    private ImageView backImage, showPwdIcon;
    private Button finishButton;
    
    private AsyncHttpClient passwordHttpClient;
    private Handler passwordHandler;
    /**
     * Updated by onFocusChange and read by togglePasswordVisibility to decide whether to move the
     * cursor back.
     */
    private boolean passwordFocused;
    private boolean passwordVisible = false;

    private int uiType;

    /**
     * Taken from the intent only for UIType 24609; 0 means absent, and then no time parameter is
     * sent.
     */
    private long currentTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        // Views must be bound first, because switchMode and the handler both write to them.
        bindMessageHandler();
        onPhonePermissionGranted();
        setLoadingState(findViewById(R.id.common_back), true);
        switchMode(mode);
    }

    @Override
    protected void handleCommonMessage(Message msg) {
        //no code
    }

    private void bindMessageHandler() {
        showPwdIcon = (ImageView) this.findViewById(R.id.show_pwd);
        showPwdIcon.setOnClickListener(this);
        backImage = (ImageView) this.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        forgetPwdLink = (TextView) this.findViewById(R.id.forget_pwd_link);
        forgetPwdLink.setOnClickListener(this);
        passwordEdit = (EditText) this.findViewById(R.id.user_pwd_edit);
        passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), lengthFilter});
        passwordEdit.addTextChangedListener(passwordWatcher);
        passwordEdit.setOnFocusChangeListener(this);
        finishButton = (Button) this.findViewById(R.id.set_pwd_finish);
        finishButton.setOnClickListener(this);
        remindText = (TextView) this.findViewById(R.id.remind_tx);
    }

    private void onPhonePermissionGranted() {
        // Any value other than 24609, including a missing extra, which reads as 0, starts the
        // verify-old-password step.
        uiType = this.getIntent().getIntExtra("UIType", 0);
        if (uiType == 24609) {
            currentTime = this.getIntent().getLongExtra("currentTime", 0);
            mode = MODE_NEW;
        } else {
            mode = MODE_OLD;
        }
        sessionId = PrefUtils.getString("user_session_id");
        passwordHttpClient = new AsyncHttpClient();
        // Created in onCreate, so it is tied to the main thread's looper and its code can update
        // views.
        passwordHandler = new Handler() {
            @Override
            public void dispatchMessage(Message m) {
                switch (m.what) {
                    case 4112:
                        HashMap<String, String> map = (HashMap<String, String>) m.obj;
                        String code = map.get("code");
                        int ecode;
                        // A verified old password in MODE_OLD moves to step two and breaks out
                        // before any toast, so password keeps the verified value.
                        if ("0".equals(code) && mode == MODE_OLD) {
                            mode = MODE_NEW;
                            switchMode(mode);
                            break;
                        }
                        // Any other reply comes here: a non-zero code, or "0" while already in
                        // MODE_NEW.
                        dismissWaitPopup();
                        String msg = map.get("msg");
                        //登录失败锁定 一小时
                        if (code.equals("1016")) {
                            String []codeParams = new String[2];
                            codeParams[0] = getResources().getString(R.string.login_pwd_error_ip_lock_1_hours_title);
                            codeParams[1] = getResources().getString(R.string.login_pwd_error_ip_lock_1_hours);
                            showDefaultDialog(24628, codeParams);
                        }
                        //登录失败锁定  永久
                        if (code.equals("1033")) {
                            String []codeParams = new String[2];
                            codeParams[0] = getResources().getString(R.string.login_pwd_error_ip_lock_forever_title);
                            codeParams[1] = getResources().getString(R.string.login_pwd_error_ip_lock_forever);
                            showDefaultDialog(24627, codeParams);
                        }
                        // Code 1010 shows its own text and closes the screen; every other code,
                        // including 1016 and 1033 after their dialogs, shows the server's msg.
                        if (code.equals("1010")) {
                            ToastUtils.showToast("手机号码错误");
                            finish();
                        } else {
                            ToastUtils.showToast(msg);
                        }
                        if (map.containsKey("leftPwdInputTimes")) {
                            // For 1016 and 1033 the count shown is forced to 0; otherwise the
                            // server value is parsed. Example: leftPwdInputTimes "3" with another
                            // code shows 3 chances left and clears the box.
                            ecode = code.equals("1016") || code.equals("1033") ? 0 : Integer.parseInt(map.get("leftPwdInputTimes"));
                            remindText.setTextColor(getResources().getColor(R.color.color_f95757));
                            remindText.setText("密码错误，您还有" + ecode + "次机会");
                            passwordEdit.setText("");
                        }
                        break;
                    case 4113:
                        // On a failed verification request, switching back to MODE_OLD clears the
                        // input so the user can retry.
                        switchMode(MODE_OLD);
                        ToastUtils.showNetworkErrorToast();
                        break;
                    case 4114:
                        HashMap<String, String> modifyResult = (HashMap<String, String>) m.obj;
                        String scode = modifyResult.get("code");
                        if ("0".equals(scode)) {
                            ToastUtils.showToast(getResources().getString(R.string.person_setting_modify_success));
                            finish();
                        } else if (scode.equals("1031")) {
                            ToastUtils.showToast("新密码不能与原密码一致");
                        } else {
                            switchMode(MODE_NEW);
                            ToastUtils.showToast(modifyResult.get("msg"));
                        }
                        break;
                    case 4115:
                        switchMode(MODE_NEW);
                        ToastUtils.showNetworkErrorToast();
                        break;
                    // Result of the UIType 24609 single-step reset: success closes the screen, a
                    // failure shows the server message and clears the box.
                    case 4151:
                    	HashMap<String, String> smap = (HashMap<String, String>) m.obj;
                    	String resetCode = smap.get("code");
                    	if("0".equals(resetCode)){
                    		ToastUtils.showToast("密码已重置完成");
                    		finish();
                    	}else{
                    		ToastUtils.showToast(smap.get("msg"));
                    		passwordEdit.setText("");
                    	}
                    	break;
                    case 4152:
                    	// A network failure on the single-step reset only shows a toast and leaves
                    	// the input as it was.
                    	ToastUtils.showToast("网络请求失败..");
                    	break;
                }
            }
        };
    }

    /**
     * Only the views change here; the mode field is not set, so callers that need a new step set
     * mode themselves.
     */
    private void switchMode(int newMode) {
        switch (newMode) {
            case MODE_OLD:
                KeyboardUtils.showKeyboard(passwordEdit, this);
                setTitleText(R.string.verify_pwd_title);
                passwordEdit.setText("");
                remindText.setText(R.string.reset_pwd_input_old_tag);
                finishButton.setText(R.string.reset_pwd_next_step);
                forgetPwdLink.setVisibility(View.VISIBLE);
                break;
            case MODE_NEW:
                // The title depends on the entry path, but the rest of the new-password layout is
                // the same for both flows.
                if (uiType == 24609) {
                    setTitleText(R.string.reset_pwd_next_step_input_new_pwd_title);
                } else {
                    setTitleText(R.string.reset_pwd_title);
                }
                passwordEdit.setText("");
                passwordEdit.setHint(R.string.set_pwd_hint_words);
                forgetPwdLink.setVisibility(View.GONE);
                finishButton.setText(R.string.other_setting_finish);
                // The text colour is reset because a wrong-password reply turns the hint red.
                remindText.setTextColor(getResources().getColor(R.color.color_666666));
                remindText.setText(R.string.reset_pwd_input_new_tag);
                KeyboardUtils.showKeyboard(passwordEdit, this);
                break;
            default:
                break;
        }
    }

    //防止字符带来空格或者是换行
    private InputFilter lengthFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
                    return "";
                }
            }
            if (source.toString().contentEquals(" ") || source.toString().contentEquals("\n"))
                return "";
            return null;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_pwd:
                // Flips the current visibility state.
                togglePasswordVisibility(this.passwordVisible ? false : true);
                break;
            case R.id.forget_pwd_link://忘记密码
                ToastUtils.startForgetPwdActivity(this);
                finish();
                break;
            case R.id.durian_back_image:
                finish();
                break;
            
            case R.id.set_pwd_finish:
            	// The single-step flow sends only the new password and ignores mode.
            	if(uiType == 24609) {
            		KeyboardUtils.hideKeyboard(this);
            		password = passwordEdit.getText().toString().trim();
            		RequestParams params = new RequestParams();
            		params.put("sessionId", sessionId);
            		params.put("password", FileUtils.encodePassword(password));
            		
            		// The time parameter is added only when the launching intent supplied a
            		// non-zero currentTime.
            		if(currentTime != 0 ) {
            			params.put("time", currentTime);
            		}
            		postRequest(ApiUrls.QUARAVIO_NEW_NOREMIND_PWD, params, 24609);
            	}else {
            	
            		if (mode == MODE_OLD) {
            			KeyboardUtils.hideKeyboard(this);
            			// Stored in the field so the second step can send it as oldPassword.
            			password = passwordEdit.getText().toString().trim();
            			RequestParams para = new RequestParams();
            			para.put("sessionId", sessionId);
            			para.put("password", FileUtils.encodePassword(password));
            			postRequest(ApiUrls.QUARAVIO_UPDATE_PWD, para, 0);
            		} else {
                        String newPwd = passwordEdit.getText().toString().trim();
            			RequestParams params = new RequestParams();
            			params.put("sessionId", sessionId);
            			// Reuses the password kept from the verified first step, so this branch
            			// depends on step one having succeeded.
            			params.put("oldPassword", FileUtils.encodePassword(password));
            			params.put("newPassword", FileUtils.encodePassword(newPwd));
                        postRequest(ApiUrls.QUARAVIO_MODIFY_PWD, params, 1);
            		}
            	}
                break;
            default:
                break;
        }
    }

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Submit is enabled at six or more characters. Example: five characters leave it
            // disabled with the light style, and a sixth enables it with the normal style.
            if (s.length() < 6) {
                finishButton.setEnabled(false);
                finishButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
            } else {
                finishButton.setEnabled(true);
                finishButton.setBackground(getResources().getDrawable(R.drawable.blue_color_button_widget));
            }
        }
    };

    private void togglePasswordVisibility(boolean open) {
        // The length is read before the transformation changes, so the cursor can then be placed
        // back at the end of the text.
        int length = passwordEdit.getText().toString().length();
        if (open) {
            this.passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPwdIcon.setImageResource(R.mipmap.open_eye_icon);
            passwordVisible = true;
        } else {
            this.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPwdIcon.setImageResource(R.mipmap.close_eye_icon);
            passwordVisible = false;
        }
        // The cursor is moved only when the box has focus and holds text.
        if (passwordFocused && length != 0)
            passwordEdit.setSelection(length);
    }

    private void postRequest(final String urlPath, final RequestParams params, final int requestType) {
        // Every result goes through passwordHandler so the screen is updated from the handler. Message
        // codes by requestType: 0 gives 4112/4113, 24609 gives 4151/4152, and anything else gives
        // 4114/4115.
        passwordHttpClient.post(this, urlPath, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	// The bytes are decoded with the platform's default charset before ResponseParser
            	// turns them into a key-to-value map.
            	String response = new String(responseBody);
                Message msg;
                HashMap<String, String> map;
                if (requestType == 0) {
                    map = ResponseParser.parseToMap(response);
                    msg = new Message();
                    msg.what = 4112;
                    msg.obj = map;
                    passwordHandler.sendMessage(msg);
                } else if(requestType == 24609) {
                	map = ResponseParser.parseToMap(response);
                	msg = new Message();
                	msg.what = 4151;
                	msg.obj = map;
                	passwordHandler.sendMessage(msg);
                } else {
                	map = ResponseParser.parseToMap(response);
                	msg = new Message();
                	msg.what = 4114;
                	msg.obj = map;
                	passwordHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures carry no map, so only the what code reaches the handler.
                if (requestType == 0) {
                    passwordHandler.sendEmptyMessage(4113);
                }else if(requestType == 24609) {
                	passwordHandler.sendEmptyMessage(4152);
                } else {
                    passwordHandler.sendEmptyMessage(4115);
                }
            }
        });
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.user_pwd_edit:
                // Only the password box's focus is tracked; other views are ignored.
                this.passwordFocused = hasFocus;
                break;
            default:
                break;
        }

    }
}
