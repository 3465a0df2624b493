/*
 * Offers two actions on one lock user's password: asking the host to open the modify operation, or
 * deleting the password after a confirmation dialog. A confirmed delete tells the host through
 * onKeyOpt, passing a KeyInfo that has only its key type set. It then sends a delete command
 * carrying the user's id through BluetoothService. The dialog is built on first use, kept while
 * hidden, and dropped when it is dismissed or when the view is destroyed. lockUser comes from the
 * arguments and can be replaced with setLockUser.
 */
package cn.quaravio.silk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.service.BluetoothService;

/**
 * 密码的修改和删除
 */

public class PPwdModifyFragment extends BasePFragment implements View.OnClickListener {

    /**
     * Host callbacks: onUserOpt for the modify row, onKeyOpt for a confirmed delete.
     */
    public interface OnPwdModifyListener {
        void onUserOpt(LockUser lockUser, LockUserOpt opt, boolean isBack, boolean isExitAppOrBackLogin);

        void onKeyOpt(LockUser lockUser, KeyInfo keyInfo, boolean isBack, boolean isExitAppOrBackLogin);
    }

    private RelativeLayout modifyPwdLayout;
    private TextView pwdDelText;

    /**
     * Used by both actions; the delete command reads its lock user id.
     */
    private LockUser lockUser;// 用户信息
    private KeyInfo keyInfo;// 钥匙信息--密码的删除操作用了删除钥匙的接口

    private Dialog pwdDelDialog;// 弹出的对话框
    private View dialogView;// popup视图
    private TextView userOptTitle, userRemind, submitDel, cancelDel, submitOpt, cancelOpt;
    private LinearLayout enableLayout, delLayout;
    private View line;// 线条

    private OnPwdModifyListener listener;

    public static PPwdModifyFragment newInstance(LockUser lockUser, KeyInfo keyInfo) {
        Bundle args = new Bundle();
        args.putSerializable("LockUser", lockUser);
        args.putSerializable("KeyInfo", keyInfo);
        PPwdModifyFragment fragment = new PPwdModifyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnPwdModifyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A null LockUser argument leaves lockUser as it was instead of clearing it.
            LockUser tmpUser = (LockUser) getArguments().getSerializable("LockUser");
            if (tmpUser != null) {
                this.lockUser = tmpUser;
            }
            // Built only when arguments are present; without them keyInfo stays null when the
            // delete handler passes it on.
            keyInfo = new KeyInfo();
            keyInfo.setKeyType("5");
        }
    }

    /**
     * Replaces the user that later clicks and the delete handler read.
     */
    public void setLockUser(LockUser lockUser) {
        this.lockUser = lockUser;
        refresh();
    }

    private void refresh() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ppwd_modify, container, false);

        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        dismissPwdDelDialog();
        super.onDestroyView();
    }

    private void initViews(View rootView) {
        modifyPwdLayout = rootView.findViewById(R.id.modify_pwd_ly);
        modifyPwdLayout.setOnClickListener(this);
        pwdDelText = rootView.findViewById(R.id.pwd_del);
        pwdDelText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_pwd_ly:
                // Forward navigation (isBack false) asking the host for the USER_SER_PWD operation
                // on this user.
                listener.onUserOpt(lockUser, LockUserOpt.USER_SER_PWD, false, false);
                break;
            case R.id.pwd_del:
                // 147 selects the delete-confirmation layout in showDialog.
                showDialog(147);
                break;
            // Dialog button; showDialog registers this fragment as its click listener.
            case R.id.cancel_del:
                // 点击确定
                dismissPwdDelDialog();
                break;
        }
    }

    private void dismissPwdDelDialog() {
        // The fields are cleared only if the dialog was showing, so a hidden dialog stays cached
        // for showDialog to reuse.
        if (pwdDelDialog != null && pwdDelDialog.isShowing()) {
            pwdDelDialog.dismiss();
            pwdDelDialog = null;
            dialogView = null;
        }
    }

    /**
     * 显示一个提示框
     *
     * @param type 提示框类型
     */
    private void showDialog(int type) {
        // The dialog is built once and reused until dismissPwdDelDialog nulls both fields. Child views
        // and listeners are set again on every call.
        if (pwdDelDialog == null) {
            dialogView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.item_user_set_dialog, null);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            pwdDelDialog = new Dialog(getActivity(), R.style.popup_dialog);
            Window dialogWindow = pwdDelDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;// 宽度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;// 高度
            dialogWindow.setGravity(Gravity.CENTER);// 中间
            dialogWindow.setAttributes(lp);

            pwdDelDialog.setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
            pwdDelDialog.setCancelable(false);// 总开关
            pwdDelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏dialog的title区域
            pwdDelDialog.setContentView(dialogView, new ViewGroup.LayoutParams(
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
        cancelDel.setOnClickListener(this);
        line = dialogView.findViewById(R.id.line1);
        // Reset on every call because the view is reused and the 3252 case hides the line.
        line.setVisibility(View.VISIBLE);
        switch (type) {
            case 147:
                enableLayout.setVisibility(View.GONE);
                delLayout.setVisibility(View.VISIBLE);
                // Unlike the mismatch layout, this one shows the title and keeps both buttons.
                userOptTitle.setVisibility(View.VISIBLE);
                userOptTitle.setText(R.string.p_user_del_pwd);
                userRemind.setText(R.string.p_user_del_pwd_remind);

                // 确定删除
                submitDel.setText(R.string.p_user_delete_btn);
                // The handler reads the lockUser field when clicked, so a setLockUser call made
                // after the dialog opened is seen.
                submitDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed first, then the host is told, then the command
                        // is sent.
                        dismissPwdDelDialog();
                        // 钥匙没有编号，只设置了钥匙类型
                        listener.onKeyOpt(lockUser, keyInfo, true, false);
                        // The delete command uses the fixed arguments 3 and 147 and the payload
                        // from buildDelPwdData with the user's id and 0.
                        BluetoothService.sendCommand(getActivity().getApplicationContext(),
                                3, 147,
                                CommandBuilder.buildDelPwdData(lockUser.getLockUserId(), 0));
                    }
                });
                break;
            // Mismatch prompt: a message and one button relabelled as confirm, handled by
            // onClick's cancel_del case.
            case 3252:
                // 显示密码不相同的提示
                enableLayout.setVisibility(View.GONE);
                delLayout.setVisibility(View.VISIBLE);
                userOptTitle.setVisibility(View.GONE);
                userRemind.setText(R.string.p_user_del_pwd_error);
                line.setVisibility(View.GONE);
                submitDel.setVisibility(View.GONE);
                cancelDel.setText(R.string.window_confirm);
                break;
        }
        pwdDelDialog.show();
    }
}
