/*
 * Shows remote-unlock instructions for the lock passed in the intent, choosing the icon and text
 * by lock type. The start button opens the remote-unlock screen for the same lock and closes this
 * guide.
 */
package cn.quaravio.silk.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.view.DrawableSpan;

/**
 * Description:
 * 远程开锁的引导页面
 */

public class RemoteGuideActivity extends BaseActivity {

    private final String tag = RemoteGuideActivity.class.getSimpleName();
    private ImageView iconView;
    private TextView guideText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_guide);
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        setTitleText(R.string.remote_task_title);
        //控件初始化
        iconView = (ImageView) findViewById(R.id.guid_remote_icon);
        guideText = (TextView) findViewById(R.id.guide_text);
        Button startBtn = (Button) findViewById(R.id.start_btn);
        // Lock types 0 and 1 get fixed strings; any other type gets text with an inline icon.
        final LockInfo lockInfo = (LockInfo) getIntent().getSerializableExtra("LockInfo");

        if (lockInfo.getLockType() == 0) {
            iconView.setImageResource(R.mipmap.remote_guide_icon);
            guideText.setText(R.string.remote_guide_words);
        } else if (lockInfo.getLockType() == 1) {
            iconView.setImageResource(R.mipmap.remote_guide_f_icon);
            guideText.setText(R.string.remote_guide_words_2);
        } else {
            iconView.setImageResource(R.mipmap.remote_guide_e5_icon);
            SpannableString spanString = new SpannableString("请通知访客触摸唤醒门锁密码键盘，点击远程开锁按键“   ”，听到语音提示后再次点击确认。");
            Drawable drawable = getDrawable(R.mipmap.e5_remote_lock_small_phone_icon);
            // 按图片原始大小显示
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // 把图标放进引号之间的空白处
            spanString.setSpan(new DrawableSpan(drawable), 26, 27, 1);
            guideText.setText(spanString);
        }
        //开始远程开锁
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.startRemoteUnlockActivity(RemoteGuideActivity.this, lockInfo, "");
                unregisterAndFinish();
            }
        });
    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    /**
     * 按资源id加载图片，并设置固定的显示区域
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            int id = Integer.parseInt(source);
            Drawable drawable = getResources().getDrawable(id);
            drawable.setBounds(0, -30, 32, 5);
            return drawable;
        }
    };
}
