/*
 * Takes a six-character super password entered twice on an on-screen number pad and, when both
 * entries match, sends it to the lock through BluetoothService. Keypad taps edit the
 * PasswordInputView at its cursor. The view's length callback calls handleStep when the length
 * reaches 6, and handleStep moves a three-state stepIndex through prompt, capture and compare. The
 * flow starts in onActivityCreated, after onCreateView has bound the views; restart() and the back
 * button put stepIndex back to 0. When the entries differ, a reusable one-button dialog appears
 * and the flow starts again from step 0.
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
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.view.NumberKeyboardView;
import cn.quaravio.silk.view.PasswordInputView;

/**
 * 门锁的超级密码修改
 */
public class PLockSuperPwdFragment extends BasePFragment implements View.OnClickListener, NumberKeyboardView.OnNumberClickListener {

    private ImageView backImage;

    private TextView titleText;

    private PasswordInputView passwordInput;
    private NumberKeyboardView keyboardView;

    /**
     * Host callback used by the back button; set it through setListener before the view can be
     * tapped.
     */
    private OnLockSetListener listener;
    /**
     * 是否是初始化密码流程
     */
    private boolean initPwd;

    /**
     * Dialog type passed to showDialog for the two-entries-differ prompt, and the only case
     * showDialog's switch handles.
     */
    private final static int WINDOW_USER_OPT_DEL_PWD_ERROR = 3252;
    private Dialog mismatchDialog;// 密码不一致的提示
    private View dialogView;// popup视图
    /**
     * Child views of dialogView, looked up again each time showDialog runs.
     */
    private TextView userOptTitle, userRemind, submitDel, cancelDel, submitOpt, cancelOpt;
    private LinearLayout enableLayout, delLayout;
    private View line;// 线条

    /**
     * Step 0 clears the input and shows the first prompt, step 1 stores the first entry, and step
     * 2 compares the second entry with it; handleStep moves 0 to 1 to 2 and then back to 0.
     */
    private int stepIndex = 0;
    /**
     * Holds the first entry between steps 1 and 2, and is cleared once step 2 finishes, whatever
     * the outcome.
     */
    private String firstPwd = "";

    public void setListener(OnLockSetListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the flag in the arguments under "InitPwd" so that onCreate reads it back, including
     * after the framework re-creates the fragment.
     */
    public static PLockSuperPwdFragment newInstance(boolean initPwd) {
        Bundle args = new Bundle();
        args.putBoolean("InitPwd", initPwd);
        PLockSuperPwdFragment fragment = new PLockSuperPwdFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            initPwd = getArguments().getBoolean("InitPwd");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs step 0 only now, because handleStep needs titleText and passwordInput, which
        // onCreateView has already bound.
        startFlow();
    }

    private void startFlow() {
        handleStep();
    }

    /**
     * Drops any partial entry from outside: step 0 empties the field and shows the first prompt
     * again, and the old firstPwd is overwritten at step 1.
     */
    public void restart() {
        stepIndex = 0;
        handleStep();
    }

    private String getInputText() {
        return passwordInput.getText().toString();
    }

    private void handleStep() {
        switch (stepIndex) {
            case 0:
                passwordInput.setText("");
                titleText.setText(R.string.p_lock_input_super_pwd);
                // After this increment, the next time the field reaches length 6 runs step 1.
                stepIndex++;
                break;
            case 1:
                titleText.setText(R.string.p_lock_input_super_pwd_2);
                // Read before the field is cleared; an entry of 123456 leaves firstPwd as "123456"
                // and an empty field for the confirmation.
                firstPwd = getInputText();
                passwordInput.setText("");
                stepIndex++;
                break;
            case 2:
                // Example: entries 123456 and 123456 send the command built from "123456", while
                // 123456 followed by 123457 takes the else branch.
                if (firstPwd.equals(getInputText())) {
                    // Sends the payload from CommandBuilder.buildPwdData with the fixed arguments
                    // 3 and 67, using the application context rather than the activity.
                    BluetoothService.sendCommand(getActivity().getApplicationContext(), 3,
                            67, CommandBuilder.buildPwdData(firstPwd));
                    // Only stepIndex is reset and the field keeps its characters, so the next call
                    // to handleStep, from restart or from the field reaching length 6 again, runs
                    // step 0.
                    stepIndex = 0;
                } else {
                    showDialog(WINDOW_USER_OPT_DEL_PWD_ERROR); // 显示两次密码不一致的提示
                    stepIndex = 0;
                    passwordInput.setText("");
                    titleText.setText(R.string.p_user_set_pwd_title_1);
                    // The recursive call runs step 0, which clears the field again, replaces the
                    // title set just above with the first prompt and leaves stepIndex at 1, ready
                    // for a new first entry.
                    handleStep();

                }
                // Also runs after the recursive call on a mismatch; step 0 never reads firstPwd,
                // so clearing it last does not change that step.
                firstPwd = "";
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_plock_super_pwd, container, false);

        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dismisses the dialog before the view goes away, so it does not outlive the fragment's
        // view.
        dismissMismatchDialog();
        super.onDestroyView();
    }

    private void initViews(View rootView) {
        backImage = rootView.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        titleText = rootView.findViewById(R.id.set_pwd_title);
        passwordInput = (PasswordInputView) rootView.findViewById(R.id.lock_pwd_input);
        keyboardView = (NumberKeyboardView) rootView.findViewById(R.id.silk_key_board_view);

        // 隐藏系统键盘
        KeyboardUtils.hideSystemKeyboard(getActivity(), passwordInput);
        // The system keyboard was hidden just above, so the NumberKeyboardView feeds the field
        // through editInput, and this callback drives every step after the first.
        passwordInput.setPasswordChangeCB(passwordChangeListener);
        keyboardView.setOnNumberClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durian_back_image:
                // Resets the step so that the next run of handleStep starts at 0, then asks the
                // host to go back (isBack true) to the password-and-safety settings.
                stepIndex = 0;
                listener.onLockSetOpt(LockSetOpt.LOCK_SET_PWD_AND_SAFE, true, false);
                break;
            // Button in the mismatch dialog; showDialog registers this fragment as its click
            // listener.
            case R.id.cancel_del:
                // 点击确定
                dismissMismatchDialog();
                break;
        }
    }


    @Override
    public void onNumberClick(String num) {
        editInput(0, num);
    }

    @Override
    public void onDeleteClick() {
        editInput(1, null);
    }

    /**
     * Type 1 removes the character before the cursor and any other type inserts num. Example: text
     * "123" with the cursor at 3 deletes range 2..3 and leaves "12". With the cursor at 0 or an
     * empty field the delete does nothing.
     */
    private void editInput(int type, String num) {
        Editable editable = passwordInput.getText();
        int editStart = passwordInput.getSelectionStart();
        if (type == 1) {// 删除
            if (!TextUtils.isEmpty(editable) && editStart > 0) {
                editable.delete(editStart - 1, editStart);
            }
        } else {
            editable.insert(editStart, num);// 动态添加到光标位置
        }
    }

    private PasswordInputView.PasswordChangeCallback passwordChangeListener = new PasswordInputView.PasswordChangeCallback() {
        @Override
        public void onLengthChanged(int length) {
            // A sixth character runs the current step; shorter lengths are ignored.
            if (length == 6) {
                handleStep();
            }
        }
    };

    /**
     * The fields are cleared only if the dialog was showing, so a dialog that exists but is hidden
     * stays cached for showDialog to reuse.
     */
    private void dismissMismatchDialog() {
        if (mismatchDialog != null && mismatchDialog.isShowing()) {
            mismatchDialog.dismiss();
            mismatchDialog = null;
            dialogView = null;
        }
    }

    /**
     * 显示一个提示框
     *
     * @param type 提示框类型
     */
    private void showDialog(int type) {
        // The dialog is built once and reused until dismissMismatchDialog clears it. The child views
        // below are looked up again on every call.
        if (mismatchDialog == null) {
            dialogView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.item_user_set_dialog, null);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            mismatchDialog = new Dialog(getActivity(), R.style.popup_dialog);
            Window dialogWindow = mismatchDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;// 宽度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;// 高度
            dialogWindow.setGravity(Gravity.CENTER);// 中间
            dialogWindow.setAttributes(lp);

            mismatchDialog.setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
            mismatchDialog.setCancelable(false);// 总开关
            // Android requires requestWindowFeature to be called before setContentView and throws
            // otherwise, so this line must stay above the next one.
            mismatchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏dialog的title区域
            // The content width is the display width in pixels, read from the metrics above.
            mismatchDialog.setContentView(dialogView, new ViewGroup.LayoutParams(
                    screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // 获取自定义Dialog布局中的控件
        enableLayout = (LinearLayout) dialogView
                .findViewById(R.id.user_enable_or_forbidden_ly);
        delLayout = (LinearLayout) dialogView.findViewById(R.id.user_del_ly);
        userOptTitle = (TextView) dialogView.findViewById(R.id.user_opt_title);
        userOptTitle.setVisibility(View.GONE);
        userRemind = (TextView) dialogView.findViewById(R.id.user_remind);
        submitOpt = (TextView) dialogView.findViewById(R.id.submit_opt);
        submitOpt.setOnClickListener(this);
        cancelOpt = (TextView) dialogView.findViewById(R.id.cancel_opt);
        cancelOpt.setOnClickListener(this);
        submitDel = (TextView) dialogView.findViewById(R.id.submit_del);
        cancelDel = (TextView) dialogView.findViewById(R.id.cancel_del);
        // onClick's cancel_del case dismisses the dialog; this button is the way out, because back
        // presses and outside taps cannot cancel the dialog.
        cancelDel.setOnClickListener(this);
        line = dialogView.findViewById(R.id.line1);
        // Reset on every call because the view is reused and the mismatch case below hides the
        // line.
        line.setVisibility(View.VISIBLE);
        switch (type) {
            case WINDOW_USER_OPT_DEL_PWD_ERROR:
                // 显示密码不相同的提示
                enableLayout.setVisibility(View.GONE);
                delLayout.setVisibility(View.VISIBLE);
                userOptTitle.setVisibility(View.GONE);
                userRemind.setText(R.string.p_user_del_pwd_error_2);
                line.setVisibility(View.GONE);
                submitDel.setVisibility(View.GONE);
                // Leaves a message and a single button, relabelled as confirm, which is the
                // cancel_del view handled in onClick.
                cancelDel.setText(R.string.window_confirm);
                break;
        }
        mismatchDialog.show();
    }


    /**
     * Implemented by the host for navigation; the only call in this class passes
     * LOCK_SET_PWD_AND_SAFE, isBack true and isExitAppOrBackLogin false.
     */
    public interface OnLockSetListener {
        void onLockSetOpt(LockSetOpt opt, boolean isBack, boolean isExitAppOrBackLogin);
    }
}
