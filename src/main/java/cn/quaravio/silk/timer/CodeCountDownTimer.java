/*
 * Runs the SMS code countdown on android's CountDownTimer: after start(), onTick fires at each
 * interval, hiding the request button and showing the whole seconds left, and onFinish brings the
 * button back; the public counting flag tracks whether a countdown is showing.
 */
package cn.quaravio.silk.timer;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

/**
 * 获取短信验证码后的倒计时：获取按钮隐藏，另一个文本显示剩余秒数；结束后恢复获取按钮
 */
public class CodeCountDownTimer extends CountDownTimer {

    private final TextView codeButton;
    private final TextView secondText;
    /** 倒计时进行中（已开始、尚未结束） */
    public boolean counting;

    public CodeCountDownTimer(long millisInFuture, long countDownInterval, TextView codeButton, TextView secondText) {
        super(millisInFuture, countDownInterval);
        this.codeButton = codeButton;
        this.secondText = secondText;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // counting turns true on the first tick, not at construction or start(), so it stays false
        // until onTick has run once.
        counting = true;
        codeButton.setEnabled(false);
        codeButton.setVisibility(View.GONE);
        secondText.setVisibility(View.VISIBLE);
        // Integer division floors the value, e.g. 59,999 ms left shows "59s".
        secondText.setText((millisUntilFinished / 1000) + "s");
    }

    @Override
    public void onFinish() {
        counting = false;
        secondText.setVisibility(View.GONE);
        codeButton.setVisibility(View.VISIBLE);
        // The button is made visible before it is re-enabled, so the user can tap it again once
        // the countdown ends.
        codeButton.setEnabled(true);
    }
}
