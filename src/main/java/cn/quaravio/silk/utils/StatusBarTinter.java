/*
 * Wraps one activity and sets its window's status-bar color. setColor, tint and setTintColor are
 * aliases, and setTint first replaces the color's alpha.
 */
package cn.quaravio.silk.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏着色（各个名字设置的都是当前页面状态栏的颜色）
 */
public class StatusBarTinter {

    private final Activity activity;

    public StatusBarTinter(Activity activity) {
        this.activity = activity;
    }

    /**
     * 状态栏设为该颜色
     */
    public void setStatusBarColor(int color) {
        Window window = activity.getWindow();
        // Window.setStatusBarColor only takes effect when the status bar is not translucent and
        // the window draws system bar backgrounds, so both flags are set first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public void setColor(int color) {
        setStatusBarColor(color);
    }

    public void tint(int color) {
        setStatusBarColor(color);
    }

    /**
     * 状态栏设为该颜色，alpha（0–255）为不透明度
     */
    public void setTint(int color, int alpha) {
        // The alpha inside color is dropped: 0xFF3366CC with alpha 128 becomes 0x803366CC.
        setStatusBarColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
    }

    public void setTintColor(int color, int alpha) {
        setTint(color, alpha);
    }
}
