/*
 * Lets the user choose a lock-setup type from three options, or close the menu. Each option starts
 * a guide through ToastUtils and then finishes this screen, so returning from the guide does not
 * come back here. The first two options call startLockTypeGuide with 0 and 1; the password option
 * calls startGuide with a fixed string and GuideOpt.P_GUIDE_BOND_LOCK.
 */
package cn.quaravio.silk.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import cn.quaravio.silk.R;
import cn.quaravio.silk.enums.GuideOpt;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.ToastUtils;

/**
 * 选择开锁方式
 */
public class SelectLockActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout closeLayout;
    private RelativeLayout slowLockLayout;
    private RelativeLayout fingerLockLayout;
    private RelativeLayout passwordLockLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lock);
        setLoadingState(findViewById(R.id.close_select_ly), true);
        // Each option's whole layout is the click target, and one onClick handles them all by view
        // id.
        closeLayout = (RelativeLayout) findViewById(R.id.close_select_ly);
        closeLayout.setOnClickListener(this);
        slowLockLayout = (RelativeLayout) findViewById(R.id.lock_type_s_ly);
        slowLockLayout.setOnClickListener(this);
        fingerLockLayout = (RelativeLayout) findViewById(R.id.lock_type_f_ly);
        fingerLockLayout.setOnClickListener(this);
        passwordLockLayout = (RelativeLayout) findViewById(R.id.lock_type_p_ly);
        passwordLockLayout.setOnClickListener(this);
    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_select_ly:
                finish();
                break;
            case R.id.lock_type_s_ly:
                // The type argument passed to startLockTypeGuide is 0 for this option and 1 for
                // the next.
                ToastUtils.startLockTypeGuide((Context) this, 0);
                finish();
                break;
            case R.id.lock_type_f_ly:
                ToastUtils.startLockTypeGuide((Context) this, 1);
                finish();
                break;
            case R.id.lock_type_p_ly:
                // Unlike the other two options, this one calls startGuide with its own guide
                // option.
                ToastUtils.startGuide(this, "0000000000000000", GuideOpt.P_GUIDE_BOND_LOCK);
                finish();
                break;
            default:
                break;
        }
    }
}
