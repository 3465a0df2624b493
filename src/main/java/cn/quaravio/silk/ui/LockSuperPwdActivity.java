/*
 * Collects a six-digit code on an in-app number pad and hands it back to the calling activity as
 * the "mdPwd" result extra. Key taps from NumberKeyboardView edit the PasswordInputView text at
 * its cursor, and the system keyboard is hidden in onCreate so that pad is the only input. The
 * view reports the entered length after each draw. When it reaches 6 and the launching intent
 * carried uiType 24665, the code is returned with RESULT_OK. Back and the close area also return
 * whatever has been typed, which may be partial or empty, so callers must check the length.
 */
package cn.quaravio.silk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.quaravio.silk.R;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.view.NumberKeyboardView;
import cn.quaravio.silk.ui.view.PasswordInputView;
import cn.quaravio.silk.utils.KeyboardUtils;

public class LockSuperPwdActivity extends Activity implements View.OnClickListener, NumberKeyboardView.OnNumberClickListener {
    private PasswordInputView passwordInputView;
    private NumberKeyboardView numberKeyboardView;
    private RelativeLayout mCloseLy;
    private Dialog dialog;
    private int uiType;
    /**
     * Called from PasswordInputView.onDraw, so it can fire more than once for the same length;
     * only a length of exactly 6 with the matching uiType returns the code.
     */
    private PasswordInputView.PasswordChangeCallback mPasswordChangeCB = new PasswordInputView.PasswordChangeCallback() {
        @Override
        public void onChangeLength(int i) {
            if (i == 6) {
                if (uiType == 24665) {
                    sendTempLockForResult(passwordInputView.getText().toString());
                }
            }
        }
    };

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_lock_super_pwd);
        passwordInputView = (PasswordInputView) findViewById(R.id.lock_pwd_input);
        KeyboardUtils.hideSystemKeyboard(LockSuperPwdActivity.this, passwordInputView);
        numberKeyboardView = (NumberKeyboardView) findViewById(R.id.silk_key_board_view);
        numberKeyboardView.setOnNumberClickListener(this);
        mCloseLy = (RelativeLayout) this.findViewById(R.id.close_ly);
        mCloseLy.setOnClickListener(this);
        // Defaults to 0 when the extra is absent, in which case a full six digits never completes
        // automatically.
        uiType = getIntent().getIntExtra("uiType", 0);
        passwordInputView.setPasswordChangeCB(mPasswordChangeCB);
    }

    /**
     * Type 1 removes the character just before the cursor; any other type inserts number at the
     * cursor. For example, with "123" and the cursor at 3, a delete removes range 2..3, leaving
     * "12".
     */
    private void drawNumberView(int type, String number) {
        Editable editable = passwordInputView.getText();
        int start = passwordInputView.getSelectionStart();
        if (type == 1) {
            // Nothing to delete when the text is empty or the cursor is at position 0.
            if (!TextUtils.isEmpty(editable) && start > 0) {
                editable.delete(start - 1, start);
            }
        } else {
            editable.insert(start, number);
        }
    }

    /**
     * Always reports RESULT_OK, even for a partial or empty pwd, then closes the screen.
     */
    private void sendTempLockForResult(String pwd) {
        Intent intent = new Intent();
        intent.putExtra("mdPwd", pwd);
        this.setResult(RESULT_OK, intent);
        AppLog.LOG_D("sendTempLockForResult");
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the current text as the result before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendTempLockForResult(passwordInputView.getText().toString());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.close_ly) {
            sendTempLockForResult(passwordInputView.getText().toString());
            this.finish();
        }
    }

    /**
     * Does nothing unless a dialog is set and currently showing; it clears the reference after
     * dismissing.
     */
    public void closeErrorDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onNumberClick(String number) {
        // Digit keys insert at the cursor; the resulting text change redraws the view, which
        // triggers the length callback.
        drawNumberView(0, number);
    }

    @Override
    public void onDeleteClick() {
        drawNumberView(1, null);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps any open dialog from outliving the destroyed activity.
        closeErrorDialog();
        super.onDestroy();
    }
}
