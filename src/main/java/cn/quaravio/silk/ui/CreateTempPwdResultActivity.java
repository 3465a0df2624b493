/*
 * Shows a temporary lock password passed in the launch intent and lets the user copy or share it.
 * onCreate reads the TempPwdInfo, password and lock name extras and closes at once if the info is
 * missing. It then binds the views and click listeners in onPhonePermissionGranted, and only after
 * that fills them in bindMessageHandler, which also builds the text both buttons use.
 */
package cn.quaravio.silk.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.TempPwdInfo;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.DateUtils2;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.ToastUtils;

public class CreateTempPwdResultActivity extends BaseActivity implements View.OnClickListener {

    private TextView lockInfoView, tempPwdView, validDateView, limitView, typeView;
    private Button copyButton, shareButton;
    private String lockName, tempPwd, shareContent;
    private TempPwdInfo tempPwdInfo;
    private ClipboardManager clipboardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_pwd_result);
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        setTitleText(R.string.lock_temp_pwd_result_title);
        // Required extra; without it the screen finishes before any view is bound.
        tempPwdInfo = (TempPwdInfo) getIntent().getSerializableExtra("tempPwdInfo");
        tempPwd = getIntent().getStringExtra("tempPwd");
        lockName = getIntent().getStringExtra("lockName");

        if (tempPwdInfo == null) {
            LogUtils.error("onCreate mTempPwdInfo is err!");
            finish();
        } else {

            // Views must be bound before bindMessageHandler writes to them, or the setText calls
            // would hit null fields.
            onPhonePermissionGranted();

            bindMessageHandler();
        }
    }

    /**
     * 设置要显示的信息
     */
    private void bindMessageHandler() {
        // Splits the password into two groups of four separated by two spaces, so 12345678 becomes
        // "1234  5678". tempPwd must hold at least 8 characters or substring throws. This grouped
        // form is also what goes into the shared text.
        tempPwd = tempPwd.substring(0, 4) + "  " + tempPwd.substring(4, 8);
        lockInfoView.setText(String.format(getString(R.string.lock_temp_pwd_result_tip), lockName));
        tempPwdView.setText(tempPwd);
        validDateView.setText(DateUtils2.formatDate(tempPwdInfo.getEffectiveTime()));
        limitView.setText(tempPwdInfo.getTimeLimit());
        String type = "";
        // Type 1 shows the yes string; every other value shows the no string.
        if (tempPwdInfo.getTempPwdType() == 1) {
            type = String.format(getString(R.string.lock_temp_pwd_result_yes));
        } else {
            type = String.format(getString(R.string.lock_temp_pwd_result_no));
        }
        typeView.setText(type);

        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Built once here and reused by both copy and share, so both carry the same lock name,
        // grouped password, formatted effective time and time limit.
        shareContent = String.format(getString(R.string.lock_temp_pwd_content), lockName, tempPwd, DateUtils2.formatDate(tempPwdInfo.getEffectiveTime()), tempPwdInfo.getTimeLimit());
    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    /**
     * 绑定界面控件
     */
    private void onPhonePermissionGranted() {
        lockInfoView = (TextView) findViewById(R.id.tv_lock_info);
        tempPwdView = (TextView) findViewById(R.id.tv_lock_temp_pwd);
        validDateView = (TextView) findViewById(R.id.tv_lock_temp_pwd_valid_date);
        limitView = (TextView) findViewById(R.id.tv_lock_temp_pwd_limit);
        typeView = (TextView) findViewById(R.id.tv_temp_pwd_type);
        copyButton = (Button) findViewById(R.id.btn_copy);
        shareButton = (Button) findViewById(R.id.btn_share);

        copyButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_copy:
                copyToClipboard();
                break;
            case R.id.btn_share:
                shareTempPwd();
                break;
        }
    }

    private void copyToClipboard() {
        // Copies the whole share text, not only the password.
        ClipData clipData = ClipData.newPlainText("temp_pwd", shareContent);
        clipboardManager.setPrimaryClip(clipData);
        ToastUtils.showToast(getString(R.string.lock_temp_pwd_copy_success));
    }

    private void shareTempPwd() {
        ToastUtils.shareText(this, shareContent, "");
    }
}
