/*
 * Runs the screen where an administrator password is typed twice on an on-screen number keypad and
 * sent to the lock over Bluetooth. Keypad taps edit the input through updateInput. When the input
 * reaches six characters, the length callback calls startCountdown, which uses step to move from
 * the first entry to the confirmation and then compares the two and sends. Replies from the lock
 * reach onManageMessage, which saves a status, closes the screen, or opens either the shared
 * option dialog built by showTipDialog or the error dialog. Several dialog buttons end management
 * through exitLockManage, either directly or through a delayed 24663 message to handler.
 */
package cn.quaravio.silk.pui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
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
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.event.ExitEvent;
import cn.quaravio.silk.frame.BaseManageActivity;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.StatusBarTinter;
import cn.quaravio.silk.view.NumberKeyboardView;
import cn.quaravio.silk.view.PasswordInputView;

import org.greenrobot.eventbus.EventBus;

public class PInitAdminPwdActivity extends BaseManageActivity implements
        View.OnClickListener, NumberKeyboardView.OnNumberClickListener {

    private PasswordInputView passwordInput;
    private ImageView backImage;
    private TextView skipText;
    private TextView titleText;
    private TextView exitText;
    private NumberKeyboardView keyboard;
    private TextView lockNameText;
    /**
     * Position in the two-entry flow: 0 means clear the field and show the first prompt, 1 means
     * the next six digits are the first entry, and 2 means they are the confirmation compared
     * against firstPassword.
     */
    private int step = 0;
    /**
     * Set only by submit_opt and cleared at the start of each startCountdown call; a zero status
     * in reply 68 posts ExitEvent only while it is false.
     */
    private boolean submitting;
    /**
     * Holds the first entry from step 1 until the comparison at step 2, after which it is emptied
     * whether or not the entries matched.
     */
    private String firstPassword = "";
    /**
     * Last status parsed from a reply of type 28 or 68.
     */
    private int status;

    private LinearLayout userEnableLayout;
    private TextView userOptTitle, userRemind;
    private TextView submitOpt, cancelOpt;

    private LinearLayout userDelLayout;//删除用户
    private TextView submitDel, cancelDel;
    private View delDivider;

    private LinearLayout manageExistLayout;//退出管理模式
    private TextView cancelExit, submitExist;
    private View exitDivider;

    //弹窗
    private Dialog optionDialog;
    /**
     * optionDialog and this inflated view are built lazily by showTipDialog and set back to null
     * together by stopCountdown, so the next showTipDialog call after that inflates a fresh
     * layout.
     */
    private View optionDialogView;
    /**
     * Kept so that onDestroy can dismiss it if it is still showing.
     */
    private Dialog errorDialog;

    /**
     * Created in dismissCountdownDialog; its only handled message, 24663, calls exitLockManage,
     * and dialog buttons post it with a 500 or 800 ms delay.
     */
    private Handler handler;
    //锁的名称
    private String lockName = "";
    //跳过设置对应的弹窗类型
    private final int skipCode = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pinit_admin_pwd);
        // Must run before dismissCountdownDialog, because startCountdown and initLockName write to
        // passwordInput, titleText and lockNameText, which are looked up here.
        refreshLockTimeout();
        dismissCountdownDialog();
    }

    private void refreshLockTimeout() {

        StatusBarTinter tinter = new StatusBarTinter(this);
        tinter.setStatusBarColor(ContextCompat.getColor(this, R.color.statusvar_0));
        lockNameText = (TextView) findViewById(R.id.p_lock_name_tx);

        backImage = (ImageView) findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        // Hidden here, together with skipText below, so the screen starts with only the exit
        // control besides the keypad.
        backImage.setVisibility(View.GONE);
        titleText = (TextView) findViewById(R.id.set_pwd_title);
        passwordInput = (PasswordInputView) findViewById(R.id.lock_pwd_input);
        keyboard = (NumberKeyboardView) findViewById(R.id.silk_key_board_view);
        // Digits reach passwordInput through keyboard's onNumberClick and onDeleteClick, both of
        // which call updateInput.
        KeyboardUtils.disableSoftInput(this, passwordInput);
        // The length callback drives the whole flow, because reaching six characters advances
        // startCountdown.
        passwordInput.setPasswordChangeCB(passwordChangeListener);
        keyboard.setOnNumberClickListener(this);

        skipText = (TextView) findViewById(R.id.skip_set);
        skipText.setOnClickListener(this);
        skipText.setVisibility(View.GONE);
        exitText = (TextView) findViewById(R.id.exit);
        exitText.setOnClickListener(this);
    }

    /**
     * 初始化输入步骤、锁名和退出消息处理
     */
    private void dismissCountdownDialog() {
        // With step at 0, this clears the input, shows the first prompt and sets step to 1, ready
        // for the first entry.
        startCountdown();

        //接受锁名
        Intent intent = getIntent();
        lockName = intent.getStringExtra("lockName");
        // No option dialog exists yet at this point, so the stopCountdown inside initLockName has
        // nothing to close.
        initLockName();

        // Overrides dispatchMessage rather than handleMessage, so every message sent to this
        // handler comes here; what values other than 24663 are ignored.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case 24663:
                        TApplication.getInstance().exitLockManage();
                        break;
                }
            }
        };
    }

    @Override
    protected void onManageMessage(Message msg) {
        // msg.obj is cast to byte[] before the switch, for every message type, including 133 and
        // the default.
        byte[] data = (byte[]) msg.obj;
        switch (msg.what) {
            case 28:
                status = CommandBuilder.parseStatus(data);
                // Type 28 only records the parsed status through PrefUtils; the screen does not
                // change.
                reportStatus(status);
                break;
            case 68:
                status = CommandBuilder.parseStatus(data);
                // A zero status closes the screen, posting ExitEvent only when the password came
                // from the typed entries rather than from submit_opt. A non-zero status is passed
                // to showTipDialog as the dialog type, so only statuses equal to one of its case
                // values get their own text.
                if (status == 0 && !submitting) {
                    EventBus.getDefault().post(new ExitEvent());
                    finish();
                } else if (status == 0) {
                    finish();
                } else {
                    showTipDialog(status);
                }
                break;
            case 133:
                showErrorDialog();
                break;
            default:
                // Any other reply type closes the option dialog if it is showing.
                stopCountdown();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so this screen cannot be left with the Back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                // With step at 0, if the exit dialog is cancelled, the next six-digit entry makes
                // startCountdown clear the input and show the first prompt instead of using the
                // digits.
                step = 0;
                showTipDialog(3250);
                break;
            case R.id.durian_back_image:
                step = 0;
                finish();
                break;
            case R.id.skip_set:
                showTipDialog(skipCode);
                break;
            case R.id.cancel_opt:
                stopCountdown();
                break;
            case R.id.submit_opt:
                // submitting marks this send so that a zero status in reply 68 finishes without
                // posting ExitEvent; a fixed password is encoded and sent with the same command 67
                // used for a typed one.
                submitting = true;
                stopCountdown();
                firstPassword = "123456";
                BluetoothService.sendCommand(getApplicationContext(), 3, 67,
                        CommandBuilder.encodePassword(firstPassword));
                break;
        }
    }

    private PasswordInputView.PasswordChangeCallback passwordChangeListener = new PasswordInputView.PasswordChangeCallback() {
        @Override
        public void onLengthChanged(int passwordLength) {
            // Only a length of exactly 6 advances the flow; deleting back to five and typing again
            // triggers it anew.
            if (passwordLength == 6) {
                startCountdown();
            }
        }
    };

    @Override
    public void onNumberClick(String number) {
        updateInput(0, number);
    }

    @Override
    public void onDeleteClick() {
        updateInput(1, null);
    }

    /**
     * type 1 deletes the character before the cursor, and any other type inserts number at the
     * cursor. With text 123 and the cursor at 3, a delete removes the range 2 to 3 and leaves 12;
     * with the cursor at 0 or empty text, a delete does nothing.
     */
    private void updateInput(int type, String number) {
        Editable currStr = passwordInput.getText();
        int start = passwordInput.getSelectionStart();
        if (type == 1) {
            if (!TextUtils.isEmpty(currStr) && start > 0) {
                currStr.delete(start - 1, start);
            }
            return;
        }
        currStr.insert(start, number);
    }

    private String getInputText() {
        return passwordInput.getText().toString();
    }

    private void startCountdown() {
        // Each call clears submitting, so a typed round never inherits the flag from an earlier
        // skip.
        submitting = false;
        switch (step) {
            case 0:
                passwordInput.setText("");
                titleText.setText(R.string.p_lock_input_super_pwd);
                step++;
                break;
            case 1:
                titleText.setText(R.string.p_lock_input_super_pwd_2);
                // Saves the first six digits and clears the field for the confirmation; step
                // becomes 2.
                firstPassword = getInputText();
                passwordInput.setText("");
                step++;
                break;
            case 2:
                // Example: a first entry of 111111 confirmed with 111111 sends command 67 with the
                // encoded password, while 111111 followed by 111112 shows dialog 3252 instead.
                if (firstPassword.equals(getInputText())) {
                    BluetoothService.sendCommand(getApplicationContext(), 3, 67,
                            CommandBuilder.encodePassword(firstPassword));
                    // After a send, step is 1 and the first prompt shows again, so the next six
                    // digits start a new round instead of sending again.
                    step = 1;
                    passwordInput.setText("");
                    titleText.setText(R.string.p_lock_input_super_pwd);
                } else {
                    showTipDialog(3252);
                    step = 0;
                    passwordInput.setText("");
                    titleText.setText(R.string.p_user_set_pwd_title_0);
                    // The nested call runs with step 0, so it clears the input again, sets the
                    // first prompt title and leaves step at 1.
                    startCountdown();
                }
                // Runs after both branches, including after the nested call, so a finished
                // comparison never carries its first entry into the next round.
                firstPassword = "";
                break;
        }
    }


    private void stopCountdown() {
        // A dialog that exists but is not showing is kept and reused by the next showTipDialog
        // call; only a showing one is dismissed and dropped.
        if (optionDialog != null && optionDialog.isShowing()) {
            optionDialog.dismiss();
            optionDialog = null;
            optionDialogView = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-showing error dialog before the activity is destroyed; optionDialog is
        // not handled here.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Builds a new dialog on each call, closing any earlier one kept in errorDialog; stopCountdown
     * does not close it. It is not cancelable; its confirm button closes it and leads to
     * exitLockManage 500 ms later through handler.
     */
    private void showErrorDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.p_main_error_dialog, null);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        final Dialog dialog = new Dialog(this, R.style.popup_dialog);
        errorDialog = dialog;
        Window window = dialog.getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout initAdminPwdLayout = (LinearLayout) contentView.findViewById(R.id.init_admin_pwd);
        initAdminPwdLayout.setVisibility(View.GONE);
        TextView paddingView = (TextView) contentView.findViewById(R.id.padding_view);
        paddingView.setVisibility(View.GONE);

        // userEnableLayout and cancelOpt are reassigned here to views in the error layout;
        // showTipDialog looks both up again from its own view on every call.
        userEnableLayout = (LinearLayout) contentView.findViewById(R.id.normal_user_opt);
        LinearLayout exitManagerLayout = (LinearLayout) contentView.findViewById(R.id.exit_manager_mode);
        ImageView imageView = (ImageView) contentView.findViewById(R.id.ble_error_icon);
        LinearLayout errorUserOptLayout = (LinearLayout) contentView.findViewById(R.id.error_user_opt);
        TextView textView = (TextView) contentView.findViewById(R.id.auth_error_remind);


        TextView resetOpt = (TextView) contentView.findViewById(R.id.reset_opt);
        // resetOpt and cancelOpt use this activity as listener, so a cancel_opt tap runs onClick,
        // which dismisses only the option dialog.
        resetOpt.setOnClickListener(this);
        resetOpt.setVisibility(View.VISIBLE);
        cancelOpt = (TextView) contentView.findViewById(R.id.cancel_opt);
        cancelOpt.setOnClickListener(this);
        cancelOpt.setVisibility(View.VISIBLE);

        TextView resetExit = (TextView) contentView.findViewById(R.id.reset_manage);
        resetExit.setVisibility(View.VISIBLE);
        TextView resetCancel = (TextView) contentView.findViewById(R.id.cancel_manage);
        resetCancel.setVisibility(View.VISIBLE);
        TextView resetConfirm = (TextView) contentView.findViewById(R.id.continue_opt);
        resetConfirm.setVisibility(View.VISIBLE);
        TextView resetSubmit = (TextView) contentView.findViewById(R.id.exit_manage);
        resetSubmit.setVisibility(View.VISIBLE);

        View line0 = contentView.findViewById(R.id.line);
        line0.setVisibility(View.VISIBLE);
        View line1 = contentView.findViewById(R.id.line1);
        View line2 = contentView.findViewById(R.id.line2);


        // Only the error section is shown: the user, exit-manager and reset-exit parts are hidden,
        // and cancel_manage is relabelled as the confirm button.
        userEnableLayout.setVisibility(View.GONE);
        errorUserOptLayout.setVisibility(View.VISIBLE);
        textView.setText(R.string.p_ble_turn_off);
        imageView.setVisibility(View.VISIBLE);
        line1.setVisibility(View.GONE);
        exitManagerLayout.setVisibility(View.GONE);
        resetExit.setVisibility(View.GONE);
        resetCancel.setText(R.string.window_confirm);

        resetCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                handler.sendEmptyMessageDelayed(24663, 500);
            }
        });

        dialog.show();
    }
    /**
     * 展示窗口
     */
    private void showTipDialog(int type) {
        // Built only when optionDialog is null, that is, on first use or after stopCountdown
        // dropped it; otherwise the existing dialog and view are reused.
        if (optionDialog == null) {
            optionDialogView = LayoutInflater.from(this).inflate(R.layout.item_init_admin_pwd_dialog, null);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            optionDialog = new Dialog(this, R.style.popup_dialog);
            Window window = optionDialog.getWindow();

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);

            optionDialog.setCanceledOnTouchOutside(false);
            optionDialog.setCancelable(false);
            optionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            optionDialog.setContentView(optionDialogView, new ViewGroup.LayoutParams(screenWidth, WindowManager.LayoutParams.WRAP_CONTENT));
        }

        // Looked up on every call because the view may be reused. delDivider, exitDivider and userOptTitle
        // are reset for the same reason, since cases below hide them.
        userEnableLayout = (LinearLayout) optionDialogView.findViewById(R.id.user_enable_or_forbidden_ly);
        userDelLayout = (LinearLayout) optionDialogView.findViewById(R.id.user_del_ly);
        manageExistLayout = (LinearLayout) optionDialogView.findViewById(R.id.manage_exist_ly);
        userOptTitle = (TextView) optionDialogView.findViewById(R.id.user_opt_title);
        userOptTitle.setVisibility(View.GONE);
        userRemind = (TextView) optionDialogView.findViewById(R.id.user_remind);

        submitOpt = (TextView) optionDialogView.findViewById(R.id.submit_opt);
        submitOpt.setOnClickListener(this);
        cancelOpt = (TextView) optionDialogView.findViewById(R.id.cancel_opt);
        cancelOpt.setOnClickListener(this);

        submitDel = (TextView) optionDialogView.findViewById(R.id.submit_del);

        cancelDel = (TextView) optionDialogView.findViewById(R.id.cancel_del);

        delDivider = (View) optionDialogView.findViewById(R.id.line1);
        delDivider.setVisibility(View.VISIBLE);

        cancelExit = (TextView) optionDialogView.findViewById(R.id.cancel_exit);

        submitExist = (TextView) optionDialogView.findViewById(R.id.submit_exist);

        exitDivider = (View) optionDialogView.findViewById(R.id.line3);
        exitDivider.setVisibility(View.VISIBLE);

        // Each listed type shows one section: userEnableLayout for skipCode, manageExistLayout for
        // 3248, 3249, 3250 and 13, and userDelLayout for 3252 and 105. Any other type shows the
        // dialog with only the resets above applied.
        switch (type) {
            case skipCode:
                userEnableLayout.setVisibility(View.VISIBLE);
                userDelLayout.setVisibility(View.GONE);
                manageExistLayout.setVisibility(View.GONE);
                userOptTitle.setVisibility(View.GONE);

                userRemind.setText(R.string.p_init_admin_pwd_content);
                // This section's buttons are submit_opt and cancel_opt, handled in onClick: cancel
                // closes the dialog, and submit sends the fixed password.
                submitOpt.setText(R.string.p_manage_skip_set_pwd);
                cancelOpt.setText(R.string.window_cancel);
                break;
            case 3248:
                resetDialog();

                userEnableLayout.setVisibility(View.GONE);
                userOptTitle.setVisibility(View.GONE);
                userDelLayout.setVisibility(View.GONE);
                manageExistLayout.setVisibility(View.VISIBLE);

                userRemind.setText(R.string.p_ble_turn_off);

                exitDivider.setVisibility(View.GONE);
                submitExist.setVisibility(View.GONE);
                cancelExit.setText(R.string.window_confirm);

                // Unlike type 13, this confirm button calls exitLockManage at once, without
                // sending command 31.
                cancelExit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        stopCountdown();
                        TApplication.getInstance().exitLockManage();
                    }
                });
                break;
            case 3249:
                resetDialog();

                userEnableLayout.setVisibility(View.GONE);
                userOptTitle.setVisibility(View.GONE);
                userDelLayout.setVisibility(View.GONE);
                manageExistLayout.setVisibility(View.VISIBLE);

                userRemind.setText(R.string.p_ble_error_disconnect);
                // Sends command 31, then handler calls exitLockManage 800 ms later.
                cancelExit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        stopCountdown();
                        BluetoothService.sendCommand(getAppContext(), 3, 31,
                                null);
                        handler.sendEmptyMessageDelayed(24663, 800);
                    }
                });
                break;
            case 3250:
                userEnableLayout.setVisibility(View.GONE);
                userOptTitle.setVisibility(View.GONE);
                userDelLayout.setVisibility(View.GONE);
                manageExistLayout.setVisibility(View.VISIBLE);

                userRemind.setText(R.string.p_ble_confirm_exit);
                cancelExit.setText(R.string.window_cancel);
                submitExist.setText(R.string.p_manage_exist_confirm);

                cancelExit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        stopCountdown();
                    }
                });

                // Confirm sends command 31 and lets handler call exitLockManage 800 ms later;
                // cancel above only closes the dialog.
                submitExist.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        stopCountdown();
                        BluetoothService.sendCommand(getAppContext(), 3, 31,
                                null);
                        handler.sendEmptyMessageDelayed(24663, 800);
                    }
                });
                break;
            case 13:
                resetDialog();

                userEnableLayout.setVisibility(View.GONE);
                userOptTitle.setVisibility(View.GONE);
                userDelLayout.setVisibility(View.GONE);
                manageExistLayout.setVisibility(View.VISIBLE);

                userRemind.setText(R.string.p_ble_turn_off);

                exitDivider.setVisibility(View.GONE);
                submitExist.setVisibility(View.GONE);
                cancelExit.setText(R.string.window_confirm);

                cancelExit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        stopCountdown();
                        BluetoothService.sendCommand(getAppContext(), 3, 31,
                                null);
                        handler.sendEmptyMessageDelayed(24663, 800);
                    }
                });
                break;
            case 3252:
                userEnableLayout.setVisibility(View.GONE);
                userDelLayout.setVisibility(View.VISIBLE);
                manageExistLayout.setVisibility(View.GONE);
                userOptTitle.setVisibility(View.GONE);

                userRemind.setText(R.string.p_user_del_pwd_error);

                // Single-button form: the divider and submitDel are hidden, and cancelDel,
                // relabelled as confirm, just closes the dialog.
                delDivider.setVisibility(View.GONE);
                submitDel.setVisibility(View.GONE);
                cancelDel.setText(R.string.window_confirm);

                cancelDel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        stopCountdown();
                    }
                });
                break;
            case 105:
                userEnableLayout.setVisibility(View.GONE);
                userDelLayout.setVisibility(View.VISIBLE);
                manageExistLayout.setVisibility(View.GONE);
                userOptTitle.setVisibility(View.GONE);

                userRemind.setText(R.string.p_admin_modify_pwd_success);
                delDivider.setVisibility(View.GONE);
                submitDel.setVisibility(View.GONE);
                cancelDel.setText(R.string.window_confirm);

                // Type 105 is the only case whose button also finishes the activity.
                cancelDel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        stopCountdown();
                        finish();
                    }
                });
                break;
        }
        // Shown even when no case matched type.
        optionDialog.show();
    }

    /**
     * 关闭弹窗并显示锁名
     */
    private void initLockName() {
        // Closes a showing option dialog before writing lockName into lockNameText.
        stopCountdown();

        lockNameText.setText(lockName);
    }

    /**
     * Empty, so the calls in cases 3248, 3249 and 13 change nothing.
     */
    private void resetDialog() {
    }

    private void reportStatus(int status) {
        // Persists the status from reply 28 through PrefUtils.
        PrefUtils.saveStatus(status);
    }
}
