/*
 * Shows one lock key's details and lets the user rename it, move it to another user, enable or
 * disable it, or delete it. Taps either go straight to a DetailListener or open a confirmation
 * dialog. Confirming the dialog sends a command through BluetoothService. refreshViews redraws the
 * screen from keyInfo and, when keyInfo reports a successful delete, passes that on to the
 * listener. setData must be called with updated state for the screen and dialog to change after a
 * command. The listener must be set before any tap or refresh, because it is called without a null
 * check.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.service.BluetoothService;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Holds the key, its owning user and the current LockUserOpt. Click handlers, the dialog builder
 * and refreshViews all read and change these fields.
 */
public class PKeyDetailFragment extends BasePFragment implements View.OnClickListener {
    /**
     * The key on display. The enable/disable confirm flips its forbidden flag in place before the
     * command is built, so the caller's instance sees that change too.
     */
    private KeyInfo keyInfo;
    /**
     * The user whose key page this is. It must not be null by the time refreshUserName runs.
     */
    private LockUser lockUser;
    // 密钥操作类型
    private LockUserOpt lockUserOpt;
    private TextView keyDetailText;
    private TextView keyOptText;
    private TextView keyUserText;
    private ImageView keyTypeIcon;
    private TextView keyStatusText;
    private TextView keyNameText;
    private TextView keySnText;
    private RelativeLayout editKeyNameLayout;
    private RelativeLayout userSwitchLayout;
    private LinearLayout loadingLayout;

    private TextView cancelDelText;
    private TextView submitDelText;
    private TextView cancelOptText;
    private TextView submitOptText;
    private TextView optTitleText;
    private TextView remindText;
    private LottieAnimationView loadingAnimation;
    private LinearLayout userDataLayout;
    private LinearLayout enableOrForbiddenLayout;
    private LinearLayout deleteLayout;
    /**
     * The dialog content view. It is created together with keyOptDialog and set back to null with
     * it.
     */
    private View dialogView;
    /**
     * Created lazily by showDialog and reused across taps until dismissKeyOptDialog discards it
     * while it is showing.
     */
    private Dialog keyOptDialog;
    private DetailListener listener; // 各种操作监听器

    /**
     * Dialog tag for the loading state. It is a final constant with an initializer, which lets it
     * serve as a case label in showDialog's switch.
     */
    private final int loadingState = 300;

    /**
     * Must be called before the view is shown. onClick and requestDelete call the listener with no
     * null check.
     */
    public void setListener(DetailListener listener) {
        this.listener = listener;
    }

    public interface DetailListener {
        void onKeyEdit(LockUserOpt lockUserOpt, KeyInfo keyInfo, boolean isEnable, boolean isRemote);

        void onUserSwitch(LockUser lockUser, KeyInfo keyInfo, LockUserOpt lockUserOpt, boolean isEnable, boolean isRemote);

        void onKeyOpt(LockUserOpt lockUserOpt, KeyInfo keyInfo, boolean isEnable, boolean isRemote);

        void onUserOpt(LockUser lockUser, KeyInfo keyInfo, LockUserOpt lockUserOpt, boolean isEnable, boolean isRemote);
    }

    /**
     * Puts the key, user and operation into the arguments as Serializable under "Key", "LockUser"
     * and "LockOpt", which onCreate reads back.
     */
    public static PKeyDetailFragment newInstance(KeyInfo keyInfo, LockUser lockUser, LockUserOpt lockUserOpt) {
        PKeyDetailFragment fragment = new PKeyDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("Key", keyInfo);
        args.putSerializable("LockUser", lockUser);
        args.putSerializable("LockOpt", lockUserOpt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null key or user leaves the matching field as it was. The operation is assigned even
        // when null, but refreshViews overwrites it for every known key type.
        if (getArguments() != null) {
            KeyInfo keyInfo = (KeyInfo) getArguments().getSerializable("Key");
            if (keyInfo != null) {
                this.keyInfo = keyInfo;
            }
            LockUser lockUser = (LockUser) getArguments().getSerializable("LockUser");
            if (lockUser != null) {
                this.lockUser = lockUser;
            }
            lockUserOpt = (LockUserOpt) getArguments().getSerializable("LockOpt");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_pkey_detail, container, false);
        bindViews(fragment);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // Dismisses any open dialog first so it does not outlive the fragment's view.
        dismissKeyOptDialog();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refreshViews runs only once the views are bound and the arguments are loaded. keyInfo
        // and lockUser must be non-null at this point.
        refreshViews();
    }

    /**
     * Closes any open dialog, then redraws name, serial number, forbidden badge, icon and action
     * texts from keyInfo. Because it dismisses the dialog, a loading dialog left by a delete or
     * toggle stays up until the caller pushes fresh state through setData.
     */
    private void refreshViews() {
        dismissKeyOptDialog();
        keyNameText.setText(keyInfo.getDisplayName());
        // Upper-cases the serial number for display. A null serial number would throw here.
        keySnText.setText(keyInfo.getSn().toUpperCase());
        if (keyInfo.isForbidden()) {
            keyStatusText.setVisibility(View.VISIBLE);
        } else {
            keyStatusText.setVisibility(View.GONE);
        }
        keyOptText.setVisibility(View.VISIBLE);
        // Picks the list-level LockUserOpt, the icon and the texts by key type. Types "1" and "2"
        // share the phone branch. Types "3", "6" and "7" all map to USER_CARD_KEY_LIST but use
        // different icons and strings.
        switch (keyInfo.getKeyType()) {
            case "1":
            case "2":
                lockUserOpt = LockUserOpt.USER_PHONE_KEY_LIST;
                keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_add_phone_key_icon));
                keyDetailText.setText(R.string.p_key_phone_delete);
                if (keyInfo.isForbidden()) {
                    keyOptText.setText(R.string.p_key_phone_enable);
                } else {
                    keyOptText.setText(R.string.p_key_phone_forbidden);
                }
                break;
            case "3":
                lockUserOpt = LockUserOpt.USER_CARD_KEY_LIST;
                keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_add_card_key_icon));
                keyDetailText.setText(R.string.p_key_card_delete);
                if (keyInfo.isForbidden()) {
                    keyOptText.setText(R.string.p_key_card_enable);
                } else {
                    keyOptText.setText(R.string.p_key_card_forbidden);
                }
                break;
            case "7":
                lockUserOpt = LockUserOpt.USER_CARD_KEY_LIST;
                keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_add_ic_card_icon));
                keyDetailText.setText(R.string.p_key_ic_card_delete);
                if (keyInfo.isForbidden()) {
                    keyOptText.setText(R.string.p_key_ic_card_enable);
                } else {
                    keyOptText.setText(R.string.p_key_ic_card_forbidden);
                }
                break;
            case "4":
                lockUserOpt = LockUserOpt.USER_FINGER_KEY_LIST;
                keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_add_finger_key_icon));
                // Type "4" keys get no enable/disable action, so the option text is hidden.
                keyOptText.setVisibility(View.GONE);
                keyDetailText.setText(R.string.p_key_finger_delete);
                break;
            case "6":
                lockUserOpt = LockUserOpt.USER_CARD_KEY_LIST;
                keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.huaweipay_logo));
                keyDetailText.setText(R.string.p_key_huawei_delete);
                if (keyInfo.isForbidden()) {
                    keyOptText.setText(R.string.p_key_huawei_enable);
                } else {
                    keyOptText.setText(R.string.p_key_huawei_forbidden);
                }
                break;
            // An unlisted type leaves the icon, texts and lockUserOpt as the last refresh set
            // them.
            default:
                break;
        }
        // After keyInfo comes back marked MANAGE_DELETE_SUCCESS, the delete is reported to the
        // listener from inside the refresh.
        if (keyInfo.getManageOpt() == ManageOpt.MANAGE_DELETE_SUCCESS) {
            requestDelete();
        }
        refreshUserName();
    }

    private void refreshUserName() {
        // Shows the key's own nickname when its user id differs from the page's user. Otherwise it
        // shows the page user's name.
        if (keyInfo.getLockUserId() != lockUser.getLockUserId()) {
            keyUserText.setText(keyInfo.getUserNick());
        } else {
            keyUserText.setText(lockUser.getUserName());
        }
    }

    /**
     * Only the views and click targets on the main page are bound here. The dialog's views are
     * looked up in showDialog each time it runs.
     */
    public void bindViews(View contentView) {
        keyDetailText = (TextView) contentView.findViewById(R.id.key_det);
        keyOptText = (TextView) contentView.findViewById(R.id.key_opt);
        keyUserText = (TextView) contentView.findViewById(R.id.key_user);
        keyNameText = (TextView) contentView.findViewById(R.id.key_name);
        editKeyNameLayout = (RelativeLayout) contentView.findViewById(R.id.edit_key_name_ly);
        editKeyNameLayout.setOnClickListener(this);
        userSwitchLayout = (RelativeLayout) contentView.findViewById(R.id.user_switch_ly);
        userSwitchLayout.setOnClickListener(this);
        keySnText = (TextView) contentView.findViewById(R.id.key_sn);
        keyStatusText = (TextView) contentView.findViewById(R.id.key_status);
        keyTypeIcon = (ImageView) contentView.findViewById(R.id.key_type_icon);

        keyDetailText.setOnClickListener(this);
        keyOptText.setOnClickListener(this);
    }

    /**
     * Replaces all three state fields and redraws at once. It needs the views to be bound already.
     */
    public void setData(KeyInfo info, LockUser lockUser, LockUserOpt lockUserOpt) {
        this.keyInfo = info;
        this.lockUser = lockUser;
        this.lockUserOpt = lockUserOpt;
        refreshViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_del:
                dismissKeyOptDialog();
                break;
            // Swaps the dialog to the loading animation and sends the delete command built from
            // keyInfo, with the numbers 3 and 13 passed as they are. The dialog stays open until
            // refreshViews runs again.
            case R.id.submit_del:
                showDialog(loadingState);
                BluetoothService.sendCommand(getActivity().getApplicationContext()
                        , 3
                        , 13
                        , CommandBuilder.buildDeleteKey(keyInfo));
                break;
            case R.id.cancel_opt:
                dismissKeyOptDialog();
                break;
            case R.id.submit_opt:
                // Closes the dialog, then flips the forbidden flag before building the command, so
                // the command carries the new state. For example, a forbidden key becomes enabled
                // and the command is built with forbidden set to false.
                dismissKeyOptDialog();
                if (keyInfo.isForbidden()) {
                    // 之前是禁用，现在需要启用
                    keyInfo.setForbidden(false);
                } else {
                    keyInfo.setForbidden(true);
                }
                BluetoothService.sendCommand(getActivity().getApplicationContext()
                        , 3
                        , 11
                        , CommandBuilder.buildForbiddenKey(keyInfo));
                // Tells the listener about the toggle with isEnable false and isRemote true, right
                // after the command is sent.
                listener.onUserOpt(lockUser, keyInfo, lockUserOpt, false, true);
                break;
            case R.id.key_det:
                // Opens the delete confirmation panel.
                showDialog(13);
                break;
            case R.id.key_opt:
                // Switches to the detail-level operation for types "1" to "4". Types "6" and "7"
                // keep the list-level value that refreshViews set.
                switch (keyInfo.getKeyType()) {
                    case "1":
                    case "2":
                        lockUserOpt = LockUserOpt.USER_KEY_PHONE_DETAIL;
                        break;
                    case "3":
                        lockUserOpt = LockUserOpt.USER_KEY_CARD_DETAIL;
                        break;
                    case "4":
                        lockUserOpt = LockUserOpt.USER_KEY_FINGER_DETAIL;
                        break;
                }
                showDialog(11);
                break;
            // Renaming is handed to the listener as KEY_NAME_EDIT. No dialog is shown.
            case R.id.edit_key_name_ly:
                listener.onKeyEdit(LockUserOpt.KEY_NAME_EDIT, keyInfo, false, false);
                break;
            case R.id.user_switch_ly:
                // Only key types "1", "2", "3", "6" and "7" can move to another user. Taps on any
                // other type, for example "4", do nothing.
                if (keyInfo.getKeyType().equals("1") ||
                        keyInfo.getKeyType().equals("3") ||
                        keyInfo.getKeyType().equals("2") ||
                        keyInfo.getKeyType().equals("6") ||
                        keyInfo.getKeyType().equals("7")) {
                    listener.onUserSwitch(lockUser, keyInfo, LockUserOpt.KEY_SWITCH_USER, false, false);
                }
                break;
        }
    }

    /**
     * 取消 user_set 的弹窗
     */
    private void dismissKeyOptDialog() {
        // Clears the references only when the dialog is showing. A built but hidden dialog is kept
        // and reused by the next showDialog.
        if (keyOptDialog != null && keyOptDialog.isShowing()) {
            keyOptDialog.dismiss();
            keyOptDialog = null;
            dialogView = null;
        }
    }

    /**
     * 显示 user_set 的弹窗
     */
    private void showDialog(int tag) {
        // Builds the dialog once, sizing the content to the display's pixel width. It cannot be
        // cancelled by tapping outside or pressing back, so only the dialog's own buttons or a
        // refresh close it.
        if (keyOptDialog == null) {
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.item_user_set_dialog, null);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            //设定dialog
            keyOptDialog = new Dialog(getActivity(), R.style.popup_dialog);
            Window dialogWindow = keyOptDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
            keyOptDialog.setCanceledOnTouchOutside(false); // 点击dialog外部不关闭dialog
            keyOptDialog.setCancelable(false); // 不能通过系统的返回键将dialog关闭
            keyOptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉dialog的标题栏
            ViewGroup.LayoutParams dialogParams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            keyOptDialog.setContentView(dialogView, dialogParams);
        }

        // Each call re-finds the panels and resets the dialog to the data panel with loading
        // hidden, so a reused dialog never carries over the loading state.
        userDataLayout = (LinearLayout) dialogView.findViewById(R.id.user_data_ly);
        userDataLayout.setVisibility(View.VISIBLE);
        loadingLayout = (LinearLayout) dialogView.findViewById(R.id.loading_ly);
        loadingLayout.setVisibility(View.GONE);
        enableOrForbiddenLayout = (LinearLayout) dialogView.findViewById(R.id.user_enable_or_forbidden_ly);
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
        loadingAnimation = (LottieAnimationView) dialogView.findViewById(R.id.animation_view_2);
        // Tag 11 fills the enable/disable panel and tag 13 the delete panel, with texts chosen by
        // key type and current forbidden flag. For a tag 11 or 13 call, a key type with no branch
        // keeps the texts from the dialog's previous use.
        switch(tag) {
            case 11: // 启用或禁用钥匙
                enableOrForbiddenLayout.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.GONE);
                if (keyInfo.getKeyType().equals("1")
                        || keyInfo.getKeyType().equals("2")) { // 修改手机钥匙
                    if (keyInfo.isForbidden()) {
                        optTitleText.setText(R.string.p_key_phone_enable);
                        remindText.setText(R.string.p_key_phone_enable_content);
                        submitOptText.setText(R.string.p_key_to_enable);
                    } else {
                        optTitleText.setText(R.string.p_key_phone_forbidden);
                        remindText.setText(R.string.p_key_phone_forbidden_content);
                        submitOptText.setText(R.string.p_key_to_forbidden);
                    }
                } else if (keyInfo.getKeyType().equals("3")) {
                    if (keyInfo.isForbidden()) {
                        optTitleText.setText(R.string.p_key_card_enable);
                        remindText.setText(R.string.p_key_card_enable_content);
                        submitOptText.setText(R.string.p_key_to_enable);
                    } else {
                        optTitleText.setText(R.string.p_key_card_forbidden);
                        remindText.setText(R.string.p_key_card_forbidden_content);
                        submitOptText.setText(R.string.p_key_to_forbidden);
                    }
                } else if (keyInfo.getKeyType().equals("6")) {
                    if (keyInfo.isForbidden()) {
                        optTitleText.setText(R.string.p_key_huawei_enable);
                        remindText.setText(R.string.p_key_huawei_enable_content);
                        submitOptText.setText(R.string.p_key_to_enable);
                    } else {
                        optTitleText.setText(R.string.p_key_huawei_forbidden);
                        remindText.setText(R.string.p_key_huawei_forbidden_content);
                        submitOptText.setText(R.string.p_key_to_forbidden);
                    }
                }
                else if (keyInfo.getKeyType().equals("7")) {
                    if (keyInfo.isForbidden()) {
                        optTitleText.setText(R.string.p_key_ic_card_enable);
                        remindText.setText(R.string.p_key_ic_card_enable_content);
                        submitOptText.setText(R.string.p_key_to_enable);
                    } else {
                        optTitleText.setText(R.string.p_key_ic_card_forbidden);
                        remindText.setText(R.string.p_key_ic_card_forbidden_content);
                        submitOptText.setText(R.string.p_key_to_forbidden);
                    }
                }
                break;
            case 13: // 删除钥匙
                enableOrForbiddenLayout.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.VISIBLE);
                if (keyInfo.getKeyType().equals("1")
                        || keyInfo.getKeyType().equals("2")) { // 删除手机钥匙
                    optTitleText.setText(R.string.p_key_phone_delete);
                    remindText.setText(R.string.p_key_phone_delete_content);
                } else if (keyInfo.getKeyType().equals("3")) { // 删除卡
                    optTitleText.setText(R.string.p_key_card_delete);
                    remindText.setText(R.string.p_key_card_delete_content);
                } else if (keyInfo.getKeyType().equals("4")) { // 删除手指
                    optTitleText.setText(R.string.p_key_finger_delete);
                    remindText.setText(R.string.p_key_finger_delete_content);
                } else if (keyInfo.getKeyType().equals("6")) {
                    optTitleText.setText(R.string.p_key_huawei_delete);
                    remindText.setText(R.string.p_key_huawei_delete_content);
                }
                else if (keyInfo.getKeyType().equals("7")) {
                    optTitleText.setText(R.string.p_key_ic_card_delete);
                    remindText.setText(R.string.p_key_ic_card_delete_content);
                }
                break;
            // The loading tag hides the data panel, shows the loading panel and starts the
            // animation.
            case loadingState:
                loadingLayout.setVisibility(View.VISIBLE);
                userDataLayout.setVisibility(View.GONE);
                showLoadingAnimation();
                break;
        }
        // Shows the dialog for every tag, including when the dialog is being reused.
        keyOptDialog.show();
    }

    /**
     * 显示加载中的动画
     */
    private void showLoadingAnimation() {
        // Stops any running animation before loading the asset, then loops it until the dialog is
        // dismissed.
        if (loadingAnimation.isAnimating()) {
            loadingAnimation.cancelAnimation();
        }
        loadingAnimation.setAnimation("remote_task_loading.json");
        loadingAnimation.loop(true);
        loadingAnimation.playAnimation();
    }

    /**
     * Reports a finished delete to the listener as onKeyOpt with isEnable true and isRemote false,
     * using the list-level operation set in refreshViews.
     */
    public void requestDelete() {
        listener.onKeyOpt(lockUserOpt, keyInfo, true, false);
    }
}
