/*
 * Shows the result of a password change or reset, chosen by the "keyStatus" intent extra. Codes
 * 4153 and 4151 hide the key information block, show the password result block and set the title;
 * 4151 also replaces the result text. The network is checked on every resume, and the only click
 * it handles opens a web page for deleting keys.
 */
package cn.quaravio.silk.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.ToastUtils;

/**
 * 重置密码状态页
 */
public class ModifyResultActivity extends BaseActivity implements View.OnClickListener {
    /** 锁状态 */
    private int keyStatus = 0;
    private int extraStatus = 0;
    /** 状态提示文字 */
    private String msg;
    /** 状态图标 */
    private ImageView statusImage;
    /** 状态详细文字信息 */
    private TextView showInfo, showInfoDetail, webDeleteButton, pwdModifyResult;
    /** 信息布局 */
    private LinearLayout keyInfoLayout, remainInfoLayout, modifyPwdLayout;
    /** 返回按钮 */
    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_result);
        setLoadingState(findViewById(R.id.common_back), true);
        /** 设置返回键 */
        bindBackButton();
        statusImage = (ImageView) findViewById(R.id.add_key_status);
        showInfo = (TextView) findViewById(R.id.show_info);
        showInfoDetail = (TextView) findViewById(R.id.show_info_detail);
        keyInfoLayout = (LinearLayout) findViewById(R.id.key_info_ly);
        modifyPwdLayout = (LinearLayout) findViewById(R.id.modify_pwd_ly);
        pwdModifyResult = (TextView) findViewById(R.id.pwd_modify_result);
        remainInfoLayout = (LinearLayout) findViewById(R.id.ly_remain_info);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        webDeleteButton = (TextView) findViewById(R.id.btn_web_delete_key);
        webDeleteButton.setOnClickListener(this);
        // The back button is disabled here, and onClick has no case for it.
        backButton.setEnabled(false);
        // A missing extra gives 0, which matches neither code, so the layout keeps its default
        // visibility and no title is set.
        keyStatus = getIntent().getIntExtra("keyStatus", 0);
        msg = getIntent().getStringExtra("msg");
        /** 密码修改/重置结果 **/
        if (keyStatus == 4153) { // 修改密码成功
            setTitleText(R.string.modify_pwd_title);
            keyInfoLayout.setVisibility(View.GONE);
            modifyPwdLayout.setVisibility(View.VISIBLE);
        } else if (keyStatus == 4151) {
            setTitleText(R.string.personal_reset_manager_pwd);
            keyInfoLayout.setVisibility(View.GONE);
            modifyPwdLayout.setVisibility(View.VISIBLE);
            pwdModifyResult.setText("密码已重置完成");
        }
    }

    @Override
    protected void onResume() {
        // The network status is checked each time the screen comes back to the foreground, not
        // only on first open.
        super.onResume();
        /**
         * 判断网络状态
         */
        checkMobileNetworkStatus();
    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This opens the WEB_DELETE_KEY address through ToastUtils.startWebPage with the code
            // 24600.
            case R.id.btn_web_delete_key:
                String url = ApiUrls.WEB_DELETE_KEY;
                ToastUtils.startWebPage(this, url, 24600);
                break;
            default:
                break;
        }
    }
}
