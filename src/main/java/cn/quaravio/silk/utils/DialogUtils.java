/*
 * Every public method forwards to show, which inflates R.layout.dialog_common, fills its title,
 * message and two buttons, and shows a non-cancelable dialog at once. The seven-argument
 * showConfirmDialog and showTitleDialog do exactly the same. The shorter forms pass null for the
 * missing title or cancel button.
 */
package cn.quaravio.silk.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.quaravio.silk.R;

/**
 * 通用的确认对话框：标题（可无）、内容、确定按钮和取消按钮（可无）
 */
public class DialogUtils {

    public static Dialog showConfirmDialog(Context context, String title, String message,
                                           String positiveText, View.OnClickListener positiveListener,
                                           String negativeText, View.OnClickListener negativeListener) {
        return show(context, title, message, positiveText, positiveListener, negativeText, negativeListener);
    }

    public static Dialog showConfirmDialog(Context context, String message, String positiveText,
                                           View.OnClickListener positiveListener) {
        return show(context, null, message, positiveText, positiveListener, null, null);
    }

    public static Dialog showTitleDialog(Context context, String title, String message,
                                         String positiveText, View.OnClickListener positiveListener,
                                         String negativeText, View.OnClickListener negativeListener) {
        return show(context, title, message, positiveText, positiveListener, negativeText, negativeListener);
    }

    public static Dialog showDialog(Context context, String message,
                                    String positiveText, View.OnClickListener positiveListener,
                                    String negativeText, View.OnClickListener negativeListener) {
        return show(context, null, message, positiveText, positiveListener, negativeText, negativeListener);
    }

    private static Dialog show(Context context, String title, String message,
                               String positiveText, View.OnClickListener positiveListener,
                               String negativeText, View.OnClickListener negativeListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
        TextView positiveView = (TextView) view.findViewById(R.id.dialog_positive);
        TextView negativeView = (TextView) view.findViewById(R.id.dialog_negative);
        // The title is hidden for null or empty text. The cancel button below is hidden only for
        // null, so an empty negativeText still shows an empty, clickable button.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        messageView.setText(message);
        positiveView.setText(positiveText);
        // Listeners are set as given, and a click never dismisses the dialog here. A listener must
        // call dismiss on the returned Dialog, and a null listener leaves that button doing
        // nothing.
        positiveView.setOnClickListener(positiveListener);
        if (negativeText == null) {
            negativeView.setVisibility(View.GONE);
        } else {
            negativeView.setText(negativeText);
            negativeView.setOnClickListener(negativeListener);
        }
        Dialog dialog = new Dialog(context, R.style.popup_dialog);
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Back presses and outside taps can't close it, so a button has to lead to dismiss.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
