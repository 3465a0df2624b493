/*
 * Third configuration page: collects a six-digit lock management password through a custom
 * on-screen number pad, with the system keyboard suppressed on the input field. Key presses from
 * NumberKeyboardView arrive in onNumberClick and onDeleteClick, which both go through applyInput
 * to edit the field at its cursor. The field's length callback hands the full text to
 * PasswordListener once it reaches six characters. The host fills the header with showLockName
 * after the views exist, and can reset the field with clearPassword.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.view.NumberKeyboardView;
import cn.quaravio.silk.view.PasswordInputView;

public class ManageConfigPage3Fragment extends BasePFragment implements NumberKeyboardView.OnNumberClickListener{

    private PasswordListener listener;
    private PasswordInputView passwordInput;
    private NumberKeyboardView keyboardView;
    private TextView titleView;
    private TextView mobileView;
    private String uniqueId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadUniqueId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_config_page3, container,false);
        initViews(view);
        return view;
    }

    private void initViews(View rootView){
        passwordInput = (PasswordInputView)rootView.findViewById(R.id.lock_pwd_input);
        keyboardView = (NumberKeyboardView)rootView.findViewById(R.id.silk_key_board_view);

        //设置输入控件点击时系统键盘不弹出
        KeyboardUtils.disableSoftInput(getActivity(), passwordInput);

        // Registered during view setup, before any key press, so every edit from the number pad
        // reaches the length check.
        passwordInput.setPasswordChangeCB(passwordCallback);
        keyboardView.setOnNumberClickListener(this);
        titleView = (TextView)rootView.findViewById(R.id.input_pwd_title);
        mobileView = (TextView)rootView.findViewById(R.id.current_mobile);
    }

    private void loadUniqueId(){
        uniqueId = PrefUtils.getString("user_unique_id");
    }

    public void showLockName(String lockName){
        // lockName must be at least 12 characters long or substring throws; characters 2 to 11 are
        // masked. For example, "AB0123456789XY" becomes "AB****XY". Because replace is used, any
        // other occurrence of those ten characters is masked too.
        String uniqueId = lockName.substring(2,12);
        String lockSubName = lockName.replace(uniqueId,"****");
        titleView.setText("已连接门锁"+lockSubName.toUpperCase()+"，请输入门锁管理密码");

        // The span starts at index 7, the space after the seven-character label, and ends at the
        // label length 8 plus 4, which is 12. It therefore covers that space and the four
        // characters appended below.
        int startIndex = 7;
        String mobile = "当前手机标识为 ";
        int endIndex = mobile.length()+4;

        // The encoded certificate id must be at least 16 characters long, since characters 12 to
        // 15 are taken from it.
        mobile += FileUtils.encode(PrefUtils.getString("phone_unlock_cert_id_"+PrefUtils.getString("user_unique_id"))).substring(12,16).toUpperCase();
        SpannableStringBuilder style = new SpannableStringBuilder(mobile);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_157EFB)),startIndex, endIndex, Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),startIndex, endIndex, Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        mobileView.setText(style);

    }


    //================================================= 实现密码输入回调接口 ====================================================
    private PasswordInputView.PasswordChangeCallback passwordCallback = new PasswordInputView.PasswordChangeCallback() {
        @Override
        public void onLengthChanged(int length) {
            // Fires only when the length becomes exactly 6; deleting a digit and typing it again
            // fires the listener a second time.
            if(length==6){
                listener.onPasswordEntered(getPasswordText());
            }
        }
    };

    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    public interface PasswordListener{
        void onPasswordEntered(String password);
    }

    //================================================= 实现数字小键盘回调接口 ====================================================
    private static final int ACTION_INPUT_CHAR = 0;         //输入动作
    private static final int ACTION_DELETE_CHAR = 1;        //删除动作

    /*小键盘数字点击事件处理*/
    @Override
    public void onNumberClick(String number) {
        applyInput(ACTION_INPUT_CHAR,number);
    }

    /*小键盘删除点击事件处理*/
    @Override
    public void onDeleteClick() {
        applyInput(ACTION_DELETE_CHAR,null);
    }

    /**
     * Edits happen at the field's current cursor. Delete removes the character before the cursor,
     * and does nothing on an empty field or with the cursor at 0. Input inserts the digit, so with
     * the cursor at 2 in "1234", typing 9 gives "12934".
     */
    private void applyInput(int operate,String number){
        Editable editable = passwordInput.getText();
        int index = passwordInput.getSelectionStart();
        if(operate==ACTION_DELETE_CHAR){                //删除一个字符
            if(!TextUtils.isEmpty(editable)&&index>0){
                editable.delete(index-1,index);
            }
        }else{                                          //输入一个数字
            editable.insert(index,number);
        }
    }

    private String getPasswordText(){
        return  passwordInput.getText().toString();
    }

    public void clearPassword() {
        passwordInput.setText("");
    }


}
