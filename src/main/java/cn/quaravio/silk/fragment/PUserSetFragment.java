/*
 * Shows one lock user's settings and lets the operator rename the user, enable or forbid it,
 * delete it and switch its logging. Forbid/enable and delete first pass through a confirmation
 * dialog that is built once in showDialog and reused. Its submit buttons send Bluetooth commands
 * through BluetoothService: code 85 with the full user info, or code 87 with the user ID. The
 * fragment learns that a delete succeeded only when the host passes back, through setLockUser, a
 * user whose manage option is MANAGE_DELETE_SUCCESS. updateView then calls the listener's
 * onUserDeleted. The lockUser field is shared by updateView, the click handlers and the toggle,
 * which change it in place before sending it.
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
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.view.ToggleButton;

/**********************************************************
 * 用户设置界面
 **********************************************************/
public class PUserSetFragment extends BasePFragment implements View.OnClickListener, ToggleButton.OnToggleChangedListener {

    /* 数据 */
    private LockUser lockUser;

    /* 控件 */
    private RelativeLayout editNameLayout;
    /**
     * On means the user's logging is disabled; updateView mirrors isLogDisable onto it, and
     * onToggleChanged writes it back unchanged.
     */
    private ToggleButton logToggle;
    private TextView nameText, optText, detText;
    private RelativeLayout logLayout;

    /* 弹框 */
    private Dialog userOptDialog;
    private View dialogView;
    /**
     * showDialog makes only one of these two visible, chosen by its opt argument.
     */
    private LinearLayout enableLayout, deleteLayout;
    private TextView optTitleText, remindText;
    private TextView submitOptText, cancelOptText;
    private TextView submitDelText, cancelDelText;

    /* 监听器 */
    private OnUserSetActionListener listener;

    public interface OnUserSetActionListener {
        void onUserOptionSelected(LockUser user, LockUserOpt opt, boolean canAddManager, boolean canRestoreManager);

        void onUserDeleted(LockUser user, boolean canAddManager, boolean canRestoreManager);

        void onUserUpdated(LockUser user, boolean canAddManager, boolean canRestoreManager);
    }

    /**
     * 设置回调监听器
     *
     * @param listener
     */
    public void setListener(OnUserSetActionListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the user under "LockUser". If the argument is absent, onCreate leaves lockUser null,
     * so a user must be supplied before updateView runs in onActivityCreated.
     */
    public static PUserSetFragment newInstance(LockUser user) {
        PUserSetFragment f = new PUserSetFragment();
        Bundle b = new Bundle();
        b.putSerializable("LockUser", user);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            LockUser user = (LockUser) getArguments().getSerializable("LockUser");
            if (user != null) {
                lockUser = user;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has bound the views that updateView writes to.
        updateView();
    }

    /**
     * 更新数据
     *
     * @param user
     */
    public void setLockUser(LockUser user) {
        // Refreshes the views at once, so it must only be called once the views exist.
        this.lockUser = user;
        updateView();
    }

    /**
     * 更新界面
     */
    private void updateView() {
        // Lock serials starting with "32" hide the log setting row; all other serials show it.
        if (lockUser.getLockSn().startsWith("32")) {
            logLayout.setVisibility(View.GONE);
        } else {
            logLayout.setVisibility(View.VISIBLE);
        }
        nameText.setText(lockUser.getUserName() + "");
        // The action label offers the opposite of the current state: a forbidden user is offered
        // enabling.
        if (lockUser.isForbidden()) {
            optText.setText(R.string.user_enable);
        } else {
            optText.setText(R.string.user_forbidden);
        }
        if (lockUser.isLogDisable()) {
            logToggle.setToggleOn();
        } else {
            logToggle.setToggleOff();
        }

        // Deletion is detected only from the user the host hands back, not from the delete click
        // itself.
        if (lockUser.getManageOpt() == ManageOpt.MANAGE_DELETE_SUCCESS) {
            notifyUserDeleted();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_puser_set, container, false);
        initViews(fragmentView);
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog before the fragment's views are torn down, so it is not left showing.
        dismissUserOptDialog();
        super.onDestroyView();
    }

    /**
     * 初始化控件
     * @param fragmentView
     */
    private void initViews(View fragmentView) {
        nameText = (TextView) fragmentView.findViewById(R.id.user_name);
        editNameLayout = (RelativeLayout) fragmentView.findViewById(R.id.user_edit_name_ly);
        editNameLayout.setOnClickListener(this);
        optText = (TextView) fragmentView.findViewById(R.id.user_opt);
        optText.setOnClickListener(this);
        detText = (TextView) fragmentView.findViewById(R.id.user_det);
        detText.setOnClickListener(this);
        logToggle = (ToggleButton) fragmentView.findViewById(R.id.btn_log_on_off);
        logToggle.setOnToggleChanged(this);
        logLayout = (RelativeLayout) fragmentView.findViewById(R.id.log_ly);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_edit_name_ly:
                listener.onUserOptionSelected(lockUser, LockUserOpt.USER_NAME_EDIT, false, false);
                break;
            case R.id.user_opt:
                // 85 and 87 serve as dialog modes here and as command codes on submit: 85 for
                // forbid/enable, 87 for delete.
                showDialog(85);
                break;
            case R.id.user_det:
                showDialog(87);
                break;
            case R.id.submit_opt:
                // The dialog is closed before the command is built, so its fields are cleared even
                // though the user object is sent afterwards.
                dismissUserOptDialog();
                if (lockUser.isForbidden()) {
                    // Flips the flag on the shared user before building the command, so the sent
                    // info carries the new state. Example: a forbidden user becomes enabled, and
                    // buildUserInfo then sees isForbidden() as false.
                    lockUser.setForbidden(false);
                } else {
                    lockUser.setForbidden(true);
                }
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 85, CommandBuilder.buildUserInfo(lockUser));
                break;
            case R.id.cancel_opt:
                dismissUserOptDialog();
                break;
            case R.id.submit_del:
                // Only the ID is sent, and lockUser itself is left unchanged; removal is reported
                // later through updateView.
                dismissUserOptDialog();
                // 删除蓝牙设备中的用户
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 87,
                        CommandBuilder.buildUserId(lockUser.getLockUserId()));
                // The local user stays as it was until the host passes back the delete result.
                break;
            case R.id.cancel_del:
                dismissUserOptDialog();
                break;
        }
    }

    @Override
    public void onToggleChanged(View v, boolean isOn) {
        // Stores the new state in the user and sends the whole user info with code 85. It then
        // reports the update with canAddManager false and canRestoreManager true.
        lockUser.setLogDisable(isOn);
        BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 85, CommandBuilder.buildUserInfo(lockUser));
        listener.onUserUpdated(lockUser, false, true);
    }

    /**
     * 关闭对话框
     */
    private void dismissUserOptDialog() {
        // The fields are nulled only when the dialog is showing; since the dialog cannot be
        // cancelled, it is normally showing until one of its buttons calls this.
        if (userOptDialog != null && userOptDialog.isShowing()) {
            userOptDialog.dismiss();
            userOptDialog = null;
            dialogView = null;
        }
    }

    /**
     * 根据不同的操作显示提示对话框
     *
     * @param opt
     */
    private void showDialog(int opt) {
        // Builds the dialog only once per show/dismiss cycle; the lookups and texts below are
        // redone on every call.
        if (userOptDialog == null) {
            // Inflated without a parent; its size comes from the layout params given to
            // setContentView below.
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.item_user_set_dialog, null);
            // 获取屏幕尺寸
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            userOptDialog = new Dialog(getActivity(), R.style.popup_dialog);
            Window window = userOptDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            // Neither an outside touch nor the back key can close it, so only the four buttons end
            // the dialog, and each of them goes through dismissUserOptDialog.
            userOptDialog.setCanceledOnTouchOutside(false);
            userOptDialog.setCancelable(false);
            // The platform requires this before setContentView on the same dialog.
            userOptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            userOptDialog.setContentView(dialogView, new ViewGroup.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Looked up again on every call so the fields point at views of the current dialogView,
        // which is rebuilt after each dismiss.
        enableLayout = (LinearLayout) dialogView.findViewById(R.id.user_enable_or_forbidden_ly);
        deleteLayout = (LinearLayout) dialogView.findViewById(R.id.user_del_ly);
        optTitleText = (TextView) dialogView.findViewById(R.id.user_opt_title);
        remindText = (TextView) dialogView.findViewById(R.id.user_remind);
        submitOptText = (TextView) dialogView.findViewById(R.id.submit_opt);
        submitOptText.setOnClickListener(this);
        cancelOptText = (TextView) dialogView.findViewById(R.id.cancel_opt);
        cancelOptText.setOnClickListener(this);
        submitDelText = (TextView) dialogView.findViewById(R.id.submit_del);
        submitDelText.setOnClickListener(this);
        cancelDelText = (TextView) dialogView.findViewById(R.id.cancel_del);
        cancelDelText.setOnClickListener(this);
        switch (opt) {
            case 85:
                enableLayout.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.GONE);
                // The texts follow the current state: a forbidden user is offered enabling, any
                // other user is offered forbidding.
                if (lockUser.isForbidden()) {
                    optTitleText.setText(R.string.user_enable);
                    remindText.setText(R.string.p_user_enable_remind);
                    submitOptText.setText(R.string.p_user_to_enable);
                } else {
                    optTitleText.setText(R.string.main_user_forbidden_2);
                    remindText.setText(R.string.p_user_forbidden_remind);
                    submitOptText.setText(R.string.p_user_to_forbidden);
                }
                break;
            case 87:
                enableLayout.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.VISIBLE);
                // Delete mode sets only the title and reminder texts; its submit and cancel
                // buttons keep the texts from the layout.
                optTitleText.setText(R.string.p_user_delete);
                remindText.setText(R.string.p_user_del_remind);
                break;
        }
        userOptDialog.show();
    }

    /**
     * 通知用户已删除
     */
    private void notifyUserDeleted() {
        // Reports the deletion with canAddManager true and canRestoreManager false.
        listener.onUserDeleted(lockUser, true, false);
    }
}
