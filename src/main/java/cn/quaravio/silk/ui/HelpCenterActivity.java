/*
 * Help center screen with three product rows; tapping a row opens that product's manual as a web
 * page through ToastUtils.openWebPage.
 */
package cn.quaravio.silk.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import cn.quaravio.silk.R;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.ToastUtils;

public class HelpCenterActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout s6Line, t7Line, t5Line;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        // Each row gets this activity as its click listener, and onClick tells the rows apart by
        // view id.
        setTitleText(R.string.help_center_title_1);

        s6Line = (RelativeLayout) findViewById(R.id.line_s6);
        s6Line.setOnClickListener(this);

        t7Line = (RelativeLayout) findViewById(R.id.line_t7);
        t7Line.setOnClickListener(this);

        t5Line = (RelativeLayout) findViewById(R.id.line_t5);
        t5Line.setOnClickListener(this);
    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {
        // Each row id maps to its own manual address, and all three pass 0 as the third argument.
        switch (v.getId()){
            case R.id.line_s6:
                ToastUtils.openWebPage(this, "http://www.manuals.example/s6-manual.html", 0);
                break;

            case R.id.line_t7:
                ToastUtils.openWebPage(this, "http://www.manuals.example/t7-manual.html", 0);
                break;

            case R.id.line_t5:
                ToastUtils.openWebPage(this, "http://www.manuals.example/t5-manual.html", 0);
                break;
        }
    }
}
