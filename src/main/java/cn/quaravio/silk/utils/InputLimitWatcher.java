/*
 * TextWatcher that cuts an input back to maxLength with a toast, and otherwise enables the button
 * only when this input, ignoring surrounding spaces, and relatedText both hold text.
 */
package cn.quaravio.silk.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 输入框字数限制：超过 maxLength 个字时截断并提示；按钮在输入框与关联的文本都已填写时可用
 */
public class InputLimitWatcher implements TextWatcher {

    private final EditText editText;
    private final int maxLength;
    private final String tip;
    private final Button button;
    private final TextView relatedText;

    /**
     * @param fieldCount 表单的必填项个数（头像、昵称、密码）；这里检查其中能看到的两项
     */
    public InputLimitWatcher(Context context, EditText editText, int maxLength, String tip, Button button,
                             int fieldCount, TextView relatedText) {
        this.editText = editText;
        this.maxLength = maxLength;
        this.tip = tip;
        this.button = button;
        this.relatedText = relatedText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The cut always removes characters from the end, wherever they were typed. Example:
        // maxLength 10 and a paste reaching 14 characters drops the last 4.
        if (s.length() > maxLength) {
            // 截断会再次触发本方法，那时已不超长
            s.delete(maxLength, s.length());
            ToastUtils.show(tip);
            // Puts the cursor after the last kept character.
            editText.setSelection(s.length());
            // The nested call triggered by the delete has already updated the button for the
            // shortened text, so nothing more is done here.
            return;
        }
        // relatedText is not trimmed, so a lone space there counts as filled.
        button.setEnabled(!TextUtils.isEmpty(s.toString().trim()) && !TextUtils.isEmpty(relatedText.getText()));
    }
}
