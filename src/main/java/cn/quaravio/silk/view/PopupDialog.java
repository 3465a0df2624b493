/*
 * A Dialog that only passes a theme resource id to its superclass.
 */
package cn.quaravio.silk.view;

import android.app.Dialog;
import android.content.Context;

/**
 * 页面上弹出的对话框（样式由主题给出，如 R.style.popup_dialog）
 */
public class PopupDialog extends Dialog {

    public PopupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
