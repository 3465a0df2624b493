/*
 * Collects a new password and hands it back to the calling screen as the "pwd" extra of a
 * RESULT_OK intent, then closes itself. Input passes a 20-character cap and spaceFilter on every
 * edit, while passwordWatcher enables the finish button only once the text reaches 6 characters.
 * The finish button, the back image and the hardware back key all end in bindMessageHandler. Only
 * the finish path returns the typed text, and only when its trimmed length is at least 6; every
 * other path returns an empty string.
 */
package cn.quaravio.silk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.frame.BaseActivity;

public class SetPwdActivity extends BaseActivity implements View.OnClickListener {

    // 设置密码输入框
    private EditText passwordEdit;
    // 完成
    private Button finishButton;
    //展开密码
    private ImageView showPwdImage;
    // 是否可见[true:可见、false:不可见]
    private boolean pwdVisible = false;
    //返回键
    private ImageView backImage;
    /**
     * Set only by the finish button; bindMessageHandler reads it to choose between the typed
     * password and an empty string.
     */
    private boolean finishClicked = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pwd);
        setTitleText(R.string.set_pwd_title);

        setLoadingState(findViewById(R.id.common_back), true);
        passwordEdit = (EditText) findViewById(R.id.user_pwd_edit);
        // The length cap runs before spaceFilter, so an input chunk already cut to fit 20
        // characters is then checked for surrogates, a lone space or a newline.
        passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), spaceFilter});

        finishButton = (Button) findViewById(R.id.set_pwd_finish);
        finishButton.setOnClickListener(this);
        showPwdImage = (ImageView) findViewById(R.id.show_pwd);
        showPwdImage.setOnClickListener(this);

        // From the first edit onward, the watcher keeps the finish button's enabled state and
        // background in step with the text length.
        passwordEdit.addTextChangedListener(passwordWatcher);
        backImage = findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_pwd://密码显示
                updatePwdVisibility(!pwdVisible);
                break;
            case R.id.durian_back_image:
                bindMessageHandler();
                break;
            case R.id.set_pwd_finish:
                finishClicked = true;
                bindMessageHandler();
                break;
        }
    }

    /**
     * Swaps the transformation method and the eye icon together, and records the new state in
     * pwdVisible so the next tap on show_pwd flips it back.
     */
    private void updatePwdVisibility(boolean isShow) {
        if (isShow) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPwdImage.setImageResource(R.mipmap.open_eye_icon);
            pwdVisible = true;
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPwdImage.setImageResource(R.mipmap.close_eye_icon);
            pwdVisible = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key also returns a result through bindMessageHandler, so the caller
                // receives RESULT_OK with an empty "pwd" rather than a cancelled result.
                bindMessageHandler();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the result from the trimmed text: "  abc12 " trims to "abc12", which has 5
     * characters, so it becomes "". The caller tells "no password" from a real one only by the
     * empty string, because the result code is always RESULT_OK.
     */
    private void bindMessageHandler() {
        String pwd = passwordEdit.getText().toString().trim();
        if (pwd == null || pwd.length() < 6) {
            pwd = "";
        }
        Intent intent = new Intent();
        if (finishClicked) {
            intent.putExtra("pwd", pwd);
        } else {
            intent.putExtra("pwd", "");
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returning "" drops the whole inserted chunk, and returning null keeps it unchanged.
     */
    private InputFilter spaceFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            int type;
            for (int i = start; i < end; i++) {
                type = Character.getType(source.charAt(i));
                // One surrogate anywhere in the chunk rejects all of it, so pasting "ab" followed
                // by an emoji inserts nothing.
                if (type == 19) {// 19 Surrogate
                    return "";
                }
            }
            // The whole chunk is compared, so only an insert of exactly one space or one newline
            // is dropped; pasting "a b" is accepted with its space.
            if (source.toString().equals(" ") || source.toString().contentEquals("\n"))
                return "";
            else
                return null;
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The minimum of 6 matches the check in bindMessageHandler, but here it counts the
            // untrimmed text.
            if (s.length() < 6) {
                finishButton.setEnabled(false);
                finishButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
            } else {
                finishButton.setEnabled(true);
                finishButton.setBackground(getResources().getDrawable(R.drawable.blue_color_button_widget));
            }
        }
    };
}
