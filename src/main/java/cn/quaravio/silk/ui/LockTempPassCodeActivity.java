/*
 * Menu for the temporary passcodes of one lock passed under the "lockInfo" extra. The create
 * button opens manage-password verification with REQUEST_CREATE_CODE, and the "mdPwd" it returns
 * goes to ToastUtils.createTempCode together with the lock; the history button opens the history
 * screen for the same lock.
 */
package cn.quaravio.silk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.ToastUtils;

/**
 * 临时密码管理
 */
public class LockTempPassCodeActivity extends BaseActivity implements OnClickListener {

    private LockInfo lockInfo;
    private Button createTempCodeBtn;
    private Button tempCodeHistoryBtn;

    /**
     * Links the verify request in onClick with its result in onActivityResult.
     */
    private final int REQUEST_CREATE_CODE = 251;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_temp_pass_code);
        setLoadingState(findViewById(R.id.common_back), true);

        bindBackButton();
        setTitleText(R.string.lock_temp_passcode_title);

        lockInfo = (LockInfo) getIntent().getSerializableExtra("lockInfo");
        // Without a lock the screen logs and finishes; finish does not return from onCreate, so
        // initViews still runs.
        if (lockInfo == null) {
            LogUtils.e("LockTempPassCodeActivity onCreate mLockInfo is err！");
            finish();
        }

        initViews();
    }

    private void initViews() {
        createTempCodeBtn = (Button) findViewById(R.id.btn_create_temp_code);
        tempCodeHistoryBtn = (Button) findViewById(R.id.btn_temp_code_history);

        createTempCodeBtn.setOnClickListener(this);
        tempCodeHistoryBtn.setOnClickListener(this);
    }


    @Override
    protected void handleCommonMessage(Message arg0) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_temp_code:
                ToastUtils.openManagePwdVerify(this, REQUEST_CREATE_CODE);
                break;

            case R.id.btn_temp_code_history:
                ToastUtils.openTempCodeHistory(this, lockInfo);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No data, e.g. verification left with back, means no code is created.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CREATE_CODE:
                String mdPwd = data.getStringExtra("mdPwd");
                // Logs only whether the password is empty, never its value.
                LogUtils.d("LockTempPassCodeActivity onActivityResult mdPwd is empty -> " + TextUtils.isEmpty(mdPwd));
                ToastUtils.createTempCode(this, lockInfo, mdPwd);
                break;
        }
    }
}
