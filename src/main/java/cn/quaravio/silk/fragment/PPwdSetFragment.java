/*
 * Runs a two-entry password setup for one lock user. Digits come from an on-screen number keyboard
 * into a six-digit input. Key presses go through editInput into pwdInput. When the input reaches
 * six characters, pwdChangeCallback calls handleStep, which moves the shared step counter from
 * recording the first entry to comparing the second. A match reports the password to the listener,
 * updates the user's manage state and sends a Bluetooth command. A mismatch restarts at the first
 * entry and shows an error dialog. A listener and a LockUser must be in place before
 * onActivityCreated, because refreshUi uses both.
 */
package cn.quaravio.silk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.view.NumberKeyboardView;
import cn.quaravio.silk.view.PasswordInputView;

public class PPwdSetFragment extends BasePFragment implements View.OnClickListener,
        NumberKeyboardView.OnNumberClickListener {
    private TextView titleBarText;
    private TextView setPwdTitle;
    private PasswordInputView pwdInput;
    private NumberKeyboardView keyboard;
    private ImageView backImage;
    private RelativeLayout backLayout;
    private Dialog errorDialog;
    private View dialogView;
    private TextView cancelOptText;
    private TextView submitOptText;
    private TextView cancelDelText;
    private TextView submitDelText;
    private TextView userOptTitle;
    private TextView userRemind;
    private View dialogLine;
    private LinearLayout userEnableLayout, userDelLayout;
    private RelativeLayout inputLayout;
    /**
     * User being edited. It comes from the "LockUser" argument or from setLockUser, and handleStep
     * changes it in place when the two entries match.
     */
    private LockUser lockUser;
    /**
     * Host callback. Every flow here calls it without a null check, so setListener has to run
     * before the view is shown.
     */
    private PwdSetListener listener;
    // 正常的设置密码流程是：第一次输入新密码，第二次输入确认密码，第三次发蓝牙命令修改密码
    private int step = 0;
    /**
     * First six-digit entry. It is held between steps 1 and 2 and reset to empty after each
     * comparison.
     */
    private String firstPwd = "";
    /**
     * Password-type key info built in onCreate and handed to the listener together with the new
     * password.
     */
    private KeyInfo keyInfo;
    /**
     * Read from the "isAuth" argument; refreshUi uses it to decide whether the back bar and title
     * are shown.
     */
    private boolean authFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing argument leaves lockUser unchanged instead of overwriting it with null.
            LockUser undoActionUser = (LockUser) getArguments().getSerializable("LockUser");
            if (undoActionUser != null) {
                this.lockUser = undoActionUser;
            }
            authFlag = getArguments().getBoolean("isAuth");
            keyInfo = new KeyInfo();
            // 密码类型的钥匙
            keyInfo.setKeyType("5");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ppwd_set, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dismissing here, before the view is torn down, keeps the dialog from outliving the
        // fragment's view.
        dismissErrorDialog();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshUi();
    }

    /**
     * Starts the flow over. Step goes to 0 and the input is cleared, then handleStep moves
     * straight to step 1 with the first-entry title, so the first six digits typed become the new
     * password. The toast differs for users who already have a password.
     */
    private void refreshUi() {
        if (lockUser.isPwdEnable()) {
            listener.onToast(getResources().getString(R.string.p_user_modify_pwd));
        } else {
            listener.onToast(getResources().getString(R.string.p_user_set_pwd));
            setPwdTitle.setText(R.string.p_user_set_pwd_title_0);
        }
        step = 0;
        pwdInput.setText("");
        setPwdTitle.setText(R.string.p_user_set_pwd_title_0);
        inputLayout.setVisibility(View.VISIBLE);
        // Must come after step is zeroed. With step 0, this call clears the input and leaves step
        // at 1.
        handleStep();
        if (authFlag) {//判断是否显示title
            backLayout.setVisibility(View.VISIBLE);
            titleBarText.setText(R.string.p_user_set_pwd);
        } else {
            backLayout.setVisibility(View.GONE);
        }
    }

    private void bindViews(View view) {
        titleBarText = (TextView) view.findViewById(R.id.durian_title_text);
        setPwdTitle = (TextView) view.findViewById(R.id.set_pwd_title);
        inputLayout = (RelativeLayout) view.findViewById(R.id.input_set_pwd_ly);
        backLayout = (RelativeLayout) view.findViewById(R.id.back_ly);
        backImage = (ImageView) view.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        pwdInput = (PasswordInputView) view.findViewById(R.id.lock_pwd_input);
        keyboard = (NumberKeyboardView) view.findViewById(R.id.silk_key_board_view);

        KeyboardUtils.hideSoftInput(getActivity(), pwdInput);
        pwdInput.setPasswordChangeCB(pwdChangeCallback);
        keyboard.setOnNumberClickListener(this);
    }

    /**
     * Swaps in another user and restarts the two-entry flow from the beginning, discarding any
     * partial input.
     */
    public void setLockUser(final LockUser lockUser, final KeyInfo keyInfo) {
        this.lockUser = lockUser;
        refreshUi();
    }

    @Override
    public void onNumberClick(String number) {
        editInput(0, number);
    }

    @Override
    public void onDeleteClick() {
        editInput(1, null);
    }

    // action: 0 插入数字，1 删除
    private void editInput(int action, String number) {
        // Edits happen at the cursor of pwdInput. Delete removes the one character just before the
        // cursor and does nothing on empty text or with the cursor at 0. For example, "123" with
        // the cursor at 3 becomes "12".
        Editable editable = pwdInput.getText();
        int index = pwdInput.getSelectionStart();
        if (action == 1) {
            if (!TextUtils.isEmpty(editable) && index > 0) {
                editable.delete(index - 1, index);
            }
        } else {
            editable.insert(index, number);
        }
    }

    /**
     * Only a length of exactly six moves the flow on; any other length does nothing here.
     */
    private PasswordInputView.PasswordChangeCallback pwdChangeCallback = new
            PasswordInputView.PasswordChangeCallback() {
                @Override
                public void onLengthChanged(int lengthNow) {
                    if (lengthNow == 6) {
                        handleStep();// 数字够6个时，自动进入下一步
                    }
                }
            };

    // 设置密码的流程控制
    private void handleStep() {
        if (step == 0) {// 0 设置新密码，1 再次输入新密码，2 确认
            pwdInput.setText("");
            setPwdTitle.setText(R.string.p_user_set_pwd_title_1);
            ++step;
        } else if (step == 1) {
            setPwdTitle.setText(R.string.p_user_set_pwd_title_2);
            // Must be read before the next line clears the field; in the other order firstPwd
            // would be an empty string.
            firstPwd = getInputText();
            pwdInput.setText("");
            ++step;
        } else if (step == 2) {
            // The field still holds the second entry at this point, so every getInputText call in
            // this branch returns it.
            if (firstPwd.equals(getInputText())) {
                listener.onPwdSet(lockUser, keyInfo, getInputText(), false, true);
                // Must run before setPwdEnable(true). It picks MANAGE_PWD_EDIT if the user already
                // had a password and MANAGE_PWD_WAIT_BULID otherwise; run after the flag is set,
                // it would always pick edit.
                updateManageOpt();
                lockUser.setPwdEnable(true);
                // Sends the command through the application context, built from the entered
                // password, the user's id and 0.
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 145, CommandBuilder.build
                        (getInputText(), lockUser.getLockUserId(), 0));
                // Step returns to 0, but the entered digits stay in the field; firstPwd is cleared
                // just below.
                step = 0;
            } else {
                // On a mismatch, zeroing step and then recursing runs the step 0 branch. That
                // leaves step at 1 with the first-entry title, so the user starts again from the
                // new password.
                step = 0;
                pwdInput.setText("");
                setPwdTitle.setText(R.string.p_user_set_pwd_title_1);
                handleStep();
                // 两次输入的密码不一致
                showErrorDialog(3252);
            }
            // Runs on both match and mismatch, so an old first entry never carries into the next
            // comparison.
            firstPwd = "";
        }
    }

    private String getInputText() {
        return pwdInput.getText().toString();
    }

    @Override
    public void onClick(View v) {
        // Only the back image and the dialog's cancel_del do anything here; the other dialog
        // buttons registered in showErrorDialog fall to default.
        switch (v.getId()) {
            case R.id.durian_back_image://个人模式返回
                listener.onNavigate(LockUserOpt.USER_DETAIL, AuthOpt.AUTH_KEY_TYPE, true, false);
                break;
            case R.id.cancel_del://个人模式设定密码错误中的关闭
                dismissErrorDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the flag as it was before this round sets it; see the call order in handleStep.
     */
    private void updateManageOpt() {
        if (lockUser.isPwdEnable()) {
            lockUser.setManageOpt(ManageOpt.MANAGE_PWD_EDIT);
        } else {
            lockUser.setManageOpt(ManageOpt.MANAGE_PWD_WAIT_BULID);
        }
    }

    /**
     * These bundle keys must match the ones read in onCreate ("LockUser", "isAuth").
     */
    public static PPwdSetFragment newInstance(LockUser lockUser, KeyInfo keyInfo, boolean authFlag) {
        Bundle bundle = new Bundle();
        PPwdSetFragment pPwdSetFragment = new PPwdSetFragment();
        bundle.putSerializable("LockUser", lockUser);
        bundle.putSerializable("KeyInfo", keyInfo);
        bundle.putBoolean("isAuth", authFlag);
        pPwdSetFragment.setArguments(bundle);
        return pPwdSetFragment;
    }

    public void setListener(PwdSetListener pwdSetListener) {
        listener = pwdSetListener;
    }

    public interface PwdSetListener {
        void onToast(String toast);

        void onNavigate(LockUserOpt opt, AuthOpt authOpt, boolean isHideBack, boolean isTemporary);

        /**
         * handleStep calls this with the entered password, isNewPwd set to false and goNextStep
         * set to true.
         */
        void onPwdSet(LockUser lockUser, KeyInfo keyInfo, String oldPwd, boolean isNewPwd, boolean goNextStep);
    }

    /**
     * Clears the references only while the dialog is showing. A dialog that was built but is
     * hidden is kept for showErrorDialog to reuse.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            errorDialog = null;
            dialogView = null;
        }
    }

    /**
     * The dialog is built once and reused while errorDialog is non-null, but its inner views are
     * looked up and set up again on every call. It cannot be cancelled by back or an outside
     * touch, so cancel_del, which onClick handles, is the way to close it.
     */
    private void showErrorDialog(int type) {
        if (errorDialog == null) {
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.item_user_set_dialog, null);
            // The display width becomes the content view width; the height wraps its content.
            DisplayMetrics metric = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);

            int width = metric.widthPixels; // 宽度
            int height = metric.heightPixels; // 高度
            errorDialog = new Dialog(getActivity(), R.style.popup_dialog);
            Window updateWindow = errorDialog.getWindow();
            WindowManager.LayoutParams lp = updateWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            updateWindow.setGravity(Gravity.CENTER);
            updateWindow.setAttributes(lp);
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.setCancelable(false);
            // Android requires requestWindowFeature before setContentView, so these two calls
            // cannot swap places.
            errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            errorDialog.setContentView(dialogView, new ViewGroup.LayoutParams(width, WindowManager.LayoutParams
                    .WRAP_CONTENT));
        }
        // These lookups run on every call so that the fields point into the current dialogView.
        userEnableLayout = (LinearLayout) dialogView.findViewById(R.id.user_enable_or_forbidden_ly);
        userDelLayout = (LinearLayout) dialogView.findViewById(R.id.user_del_ly);

        userOptTitle = (TextView) dialogView.findViewById(R.id.user_opt_title);
        userOptTitle.setVisibility(View.GONE);
        userRemind = (TextView) dialogView.findViewById(R.id.user_remind);
        submitOptText = (TextView) dialogView.findViewById(R.id.submit_opt);
        submitOptText.setOnClickListener(this);
        cancelOptText = (TextView) dialogView.findViewById(R.id.cancel_opt);
        cancelOptText.setOnClickListener(this);
        submitDelText = (TextView) dialogView.findViewById(R.id.submit_del);
        cancelDelText = (TextView) dialogView.findViewById(R.id.cancel_del);
        cancelDelText.setOnClickListener(this);
        dialogLine = dialogView.findViewById(R.id.line1);
        dialogLine.setVisibility(View.VISIBLE);
        switch (type) {
            // 3252 is the mismatch case from handleStep. Only the delete-style row shows, the
            // submit button is hidden and cancel_del is relabeled as the confirm button that
            // closes the dialog.
            case 3252:
                userEnableLayout.setVisibility(View.GONE);
                userDelLayout.setVisibility(View.VISIBLE);
                userOptTitle.setVisibility(View.GONE);
                userRemind.setText(R.string.p_user_del_pwd_error_2);
                dialogLine.setVisibility(View.GONE);
                submitDelText.setVisibility(View.GONE);
                cancelDelText.setText(R.string.window_confirm);
                break;
            default:
                break;
        }
        errorDialog.show();
    }
}
