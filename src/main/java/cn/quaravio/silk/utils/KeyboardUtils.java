/*
 * Shows and hides the soft keyboard through InputMethodManager and can turn it off for an input
 * fed by an on-screen number pad. Several public names are aliases: showSoftInput forwards to
 * showKeyboard, hide and the one-argument hideSoftInput forward to hideKeyboard, which in turn
 * uses the two-argument hideSoftInput, and disableSoftInput forwards to hideSystemKeyboard.
 */
package cn.quaravio.silk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 软键盘的显示与隐藏（KeyboardUtils/KeyBoardUtils 的调用者都指向这里，同义的方法共用一个实现）
 */
public class KeyboardUtils {

    /**
     * 让输入框获得焦点并弹出软键盘
     */
    public static void showKeyboard(EditText editText, Context context) {
        // The view needs focus before showSoftInput, or the input method has no target to attach
        // to.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showSoftInput(EditText editText, Context context) {
        showKeyboard(editText, context);
    }

    /**
     * 收起当前页面的软键盘
     */
    public static void hideKeyboard(Activity activity) {
        // Without a focused view, the decor view still supplies this window's token, which is all
        // hideSoftInputFromWindow needs.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideSoftInput(activity, view);
    }

    public static void hide(Activity activity) {
        hideKeyboard(activity);
    }

    public static void hideSoftInput(Activity activity) {
        hideKeyboard(activity);
    }

    /**
     * 收起某个输入框弹出的软键盘
     */
    public static void hideSoftInput(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hides the keyboard even when it was opened explicitly, not only implicit
            // shows.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 输入框不再弹出系统键盘（输入来自页面上的数字键盘），光标仍然显示
     */
    public static void hideSystemKeyboard(Activity activity, EditText editText) {
        // ALWAYS_HIDDEN keeps the keyboard down when the window gains focus;
        // setShowSoftInputOnFocus(false) stops a tap on the input from opening it, while cursor
        // and selection keep working.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        editText.setShowSoftInputOnFocus(false);
    }

    public static void disableSoftInput(Activity activity, EditText editText) {
        hideSystemKeyboard(activity, editText);
    }
}
