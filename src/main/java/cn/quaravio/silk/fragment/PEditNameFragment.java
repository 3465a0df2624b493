/*
 * Lets the user name a lock user or a key, checks the text as it is typed, and turns the lock's
 * manage result into a prompt, a command and a navigation step. Arguments from newInstance fill
 * the fields in onCreate, and onActivityCreated then fills the edit box through fillName. Pressing
 * confirm hands the trimmed name to the listener through onNameSubmit. The host answers by calling
 * setData, which refills the box and shows a dialog for results that need one. On a valid name,
 * setData sends the user or key command over BluetoothService and tells the listener which step
 * comes next.
 */
package cn.quaravio.silk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.ToastUtils;

import cz.msebera.android.httpclient.util.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PEditNameFragment extends BasePFragment implements View.OnClickListener {
    /**
     * Host callbacks. onClick and the submit paths call this without a null check, so it must be
     * set before the user taps confirm or back, or before setData is called.
     */
    private NameEditListener listener;
    /**
     * Built together by showOptDialog and dropped together by dismissOptDialog; while dialogView
     * is set, the same dialog is reused.
     */
    private View dialogView;
    private Dialog optDialog;
    /**
     * Chooses the texts, hints and submit path. saveKeyName overwrites it with a detail value that
     * the listener uses for the next step.
     */
    private LockUserOpt opType;
    private KeyInfo keyInfo;
    private LockUser lockUser;
    /**
     * Holds the last name submitted from onClick. On MANAGE_NAME_REPETITION, fillName puts it back
     * in the box, so the user sees the rejected name rather than the stored one.
     */
    private String name;
    private EditText nameEdit;
    private RelativeLayout backLayout;
    private ImageView backImage;
    private TextView titleText;
    private Button confirmButton;
    private TextView dialogConfirmButton;
    /**
     * True only when the LockUser arrives with MANAGE_FROM_AUTH. updateUi shows the back bar and
     * the build title only in that case.
     */
    private boolean isManageFromAuth;
    /**
     * Read from the ShowBack argument. After a user is built, it chooses between SHOW_USER_LIST
     * and ADD_USER_BLANK.
     */
    private boolean showBackButton;

    public PEditNameFragment() {
    }

    public void setListener(NameEditListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the four values in the arguments under the keys that onCreate reads back, so they are
     * available again when the system recreates the fragment.
     */
    public static PEditNameFragment newInstance(KeyInfo keyInfo, LockUser lockUser, LockUserOpt opType, boolean showBack) {
        Bundle args = new Bundle();
        PEditNameFragment fragment = new PEditNameFragment();
        args.putSerializable("KeyInfo", keyInfo);
        args.putSerializable("LockUser", lockUser);
        args.putSerializable("LockUserOpt", opType);
        args.putBoolean("ShowBack", showBack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null LockUser or KeyInfo argument leaves the field unchanged. The manage option below
        // is read from lockUser without a check, so a LockUser has to be present.
        if (getArguments() != null) {
            LockUser user = (LockUser) getArguments().getSerializable("LockUser");
            KeyInfo key = (KeyInfo) getArguments().getSerializable("KeyInfo");
            LockUserOpt opType = (LockUserOpt) getArguments().getSerializable("LockUserOpt");
            showBackButton = getArguments().getBoolean("ShowBack");
            if (user != null) {
                lockUser = user;
            }
            if (key != null) {
                keyInfo = key;
            }
            if (opType != null) {
                this.opType = opType;
            }
            if (lockUser.getManageOpt() == ManageOpt.MANAGE_FROM_AUTH) {
                isManageFromAuth = true;
            } else {
                isManageFromAuth = false;
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fillName();
    }

    /**
     * 在选择名字为锁主身份时填充锁主的默认名字
     */
    private void fillName() {
        // User operations take the name from LockUser, and key operations take it from KeyInfo's
        // display name. On MANAGE_NAME_REPETITION both keep the last submitted name instead. Each
        // setText passes through the input filters and nameWatcher, so the watcher's
        // afterTextChanged also runs here.
        if (opType == LockUserOpt.USER_BUILD ||
                opType == LockUserOpt.USER_NAME_EDIT || opType == LockUserOpt.USER_BULID_TO_ADD_KEY) {
            if (lockUser.getManageOpt() == ManageOpt.MANAGE_NAME_REPETITION) {
                nameEdit.setText(name);
            } else {
                name = lockUser.getUserName();
                nameEdit.setText(name);
            }
            // Puts the cursor at the end of the text the field kept after its filters.
            nameEdit.setSelection(nameEdit.getText().length());
        } else if (opType == LockUserOpt.KEY_BUILD || opType == LockUserOpt.KEY_NAME_EDIT) {
            if (keyInfo.getManageOpt() == ManageOpt.MANAGE_NAME_REPETITION) {
                nameEdit.setText(name);
            } else {
                nameEdit.setText(keyInfo.getDisplayName());
            }
        }
        // Re-enables confirm, which onClick disabled while the name was being checked.
        confirmButton.setEnabled(true);
        confirmButton.setBackground(getResources().getDrawable(R.drawable.blue_color_button_widget));
        updateUi();
    }

    private void updateUi() {
        // The confirm label follows the operation. An opType outside these four keeps whatever
        // label the button already had.
        if (opType == LockUserOpt.USER_BUILD || opType == LockUserOpt.USER_BULID_TO_ADD_KEY) {
            confirmButton.setText(R.string.p_user_bulid_finish);
        } else if (opType == LockUserOpt.USER_NAME_EDIT) {
            confirmButton.setText(R.string.modify_key_confirm);
        } else if (opType == LockUserOpt.KEY_BUILD) {
            confirmButton.setText(R.string.p_key_bulid_finish);
        } else if (opType == LockUserOpt.KEY_NAME_EDIT) {
            confirmButton.setText(R.string.modify_key_confirm);
        }
        if (isManageFromAuth) {
            backLayout.setVisibility(View.VISIBLE);
            titleText.setText(R.string.p_user_bulid_title);
        } else {
            backLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 将新的数据刷新到页面上，并根据管理结果作出相应的响应操作
     *
     * @param lockUser lockUser对象
     * @param keyInfo  keyInfo对象
     * @param opType   操作类型
     */
    public void setData(LockUser lockUser, KeyInfo keyInfo, LockUserOpt opType) {
        // The fields are replaced before fillName so the box shows the name from the new result.
        // The dialog is chosen before any command is sent.
        this.opType = opType;
        this.lockUser = lockUser;
        this.keyInfo = keyInfo;
        fillName();
        if (opType == LockUserOpt.USER_BUILD ||
                opType == LockUserOpt.USER_NAME_EDIT || opType == LockUserOpt.USER_BULID_TO_ADD_KEY) {
            showOptDialog(lockUser.getManageOpt());
            // Only MANAGE_NAME_VALID submits. Other results stop after the prompt and leave the
            // box editable for another try.
            if (lockUser.getManageOpt() == ManageOpt.MANAGE_NAME_VALID) {
                navigateAfterUser();
            }
        } else if (opType == LockUserOpt.KEY_BUILD || opType == LockUserOpt.KEY_NAME_EDIT) {
            showOptDialog(keyInfo.getManageOpt());
            if (keyInfo.getManageOpt() == ManageOpt.MANAGE_NAME_VALID) {
                saveKeyName();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pedit_name, container, false);
        // Views are bound right after inflation, because onActivityCreated uses them when it calls
        // fillName.
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Closes a showing prompt together with the fragment's view.
        dismissOptDialog();
        super.onDestroyView();
    }

    private void bindViews(View view) {
        confirmButton = view.findViewById(R.id.btn_confirm_modify_name);
        confirmButton.setOnClickListener(this);
        nameEdit = view.findViewById(R.id.modify_name);
        // nameFilter runs first and rejects any inserted text that holds a disallowed character.
        // LengthFilter then caps the box at 16 chars, and nameWatcher adds a second limit of 16
        // GBK bytes.
        nameEdit.setFilters(new InputFilter[]{nameFilter, new InputFilter.LengthFilter(16)});
        nameEdit.addTextChangedListener(nameWatcher);

        backLayout = view.findViewById(R.id.back_ly);
        backImage = view.findViewById(R.id.durian_back_image);
        titleText = view.findViewById(R.id.durian_title_text);
        backImage.setOnClickListener(this);
    }

    /**
     * 按钥匙类型更改opType便于下一步的导航，并提交指令保存名字
     */
    private void saveKeyName() {
        // Maps the key type to the opType passed on below. Types 1 and 2 give
        // USER_KEY_PHONE_DETAIL; 3, 6 and 7 give USER_KEY_CARD_DETAIL; 4 gives
        // USER_KEY_FINGER_DETAIL. Type 5 and any other value keep the current opType.
        switch (keyInfo.getKeyType()) {
            case "1":
            case "2":
                opType = LockUserOpt.USER_KEY_PHONE_DETAIL;
                break;
            case "3":
            case "6":
            case "7":
                opType = LockUserOpt.USER_KEY_CARD_DETAIL;
                break;
            case "4":
                opType = LockUserOpt.USER_KEY_FINGER_DETAIL;
                break;
            case "5":
                break;
            default:
                break;
        }
        //处理中英文混合的状况
        String s = keyInfo.getDisplayName().trim();
        // Trims the name, then limits it to 16 GBK bytes. In GBK a CJK character takes 2 bytes and
        // an ASCII character 1, so the 16-char box limit alone can still be too long. For example,
        // 10 CJK characters take 20 bytes.
        String limit = FileUtils.limitGbkBytes(s, 16);
        keyInfo.setDisplayName(limit);
        // The listener is told before the command goes out, and it receives the opType set by the
        // switch above.
        listener.onOptSubmit(lockUser, keyInfo, opType, true, false);
        BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 11, CommandBuilder.buildKeyCommand(keyInfo));
    }


    /**
     * 提交指令保存用户名，并导航至下一页面
     */
    private void navigateAfterUser() {
        // setData calls fillName before this method. For USER_BUILD, confirm is disabled again
        // after fillName re-enabled it, so the build screen stays inert while the next page is
        // chosen from showBackButton.
        if (opType == LockUserOpt.USER_BUILD) {
            confirmButton.setEnabled(false);
            confirmButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
            BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 83, CommandBuilder.buildUserCommand(lockUser));
            if (showBackButton) {
                listener.onOptSubmit(lockUser, keyInfo, LockUserOpt.SHOW_USER_LIST, true, false);
            } else {
                listener.onOptSubmit(lockUser, keyInfo, LockUserOpt.ADD_USER_BLANK, true, false);
            }
        } else if (opType == LockUserOpt.USER_BULID_TO_ADD_KEY) {
            BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 83, CommandBuilder.buildUserCommand(lockUser));
            listener.onOptSubmit(lockUser, keyInfo, LockUserOpt.KEY_SWITCH_USER, true, false);
        } else {
            listener.onOptSubmit(lockUser, keyInfo, LockUserOpt.USER_SET_DETAIL, true, false);
            BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 85, CommandBuilder.buildUserCommand(lockUser));
        }
    }


    /**
     * 不同的添加时有不同的提示语
     */
    private void updateHint() {
        // Runs when the box is emptied. Key types other than 1, 2 and 3 get an empty hint.
        if (opType == LockUserOpt.USER_BUILD || opType == LockUserOpt.USER_NAME_EDIT || opType == LockUserOpt.USER_BULID_TO_ADD_KEY) {
            String hint = getResources().getString(R.string.p_user_edit_hint_2);
            nameEdit.setHint(hint);
        } else if (opType == LockUserOpt.KEY_BUILD || opType == LockUserOpt.KEY_NAME_EDIT) {
            String hint = "";
            switch (keyInfo.getKeyType()) {
                case "1":
                case "2":
                    hint = "请输入手机名称";
                    break;
                case "3":
                    hint = "请输入卡扣钥匙名称";
                    break;
                default:
                    break;
            }
            nameEdit.setHint(hint);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm_modify_name:
                // Confirm is disabled at once. It comes back only when text is typed again or when
                // setData refills the box.
                confirmButton.setEnabled(false);
                confirmButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
                KeyboardUtils.hideKeyboard(getActivity());
                // The name is trimmed before the blank check, so a name made only of spaces counts
                // as empty.
                name = nameEdit.getText().toString().trim();
                if (TextUtils.isBlank(name)) {
                    ToastUtils.showToast("名称不能为空");
                    // Clearing the box runs nameWatcher with empty text, which restores the hint
                    // and keeps confirm disabled.
                    nameEdit.setText("");
                    return;
                }
                // Hands the name to the host. This fragment acts on the outcome only when setData
                // is called.
                listener.onNameSubmit(lockUser, keyInfo, name, opType, false, true);
                break;
            case R.id.durian_back_image:
                KeyboardUtils.hideKeyboard(getActivity());
                listener.onNavigate(LockUserOpt.SHOW_USER_LIST, AuthOpt.SELECT_USER_TO_ADD, true, false);
                break;
            case R.id.confirm_btn:
                dismissOptDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Rejects all of the inserted text if the source holds any character outside ASCII letters,
     * digits, the CJK range U+4E00 to U+9FA5, underscore or space. For example, pasting "ab-c"
     * inserts nothing because of the hyphen. The matcher scans the whole source, not only
     * start..end.
     */
    InputFilter nameFilter = new InputFilter() {
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9\u4E00-\u9FA5_ ]");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher matcher = pattern.matcher(source);
            if (matcher.find())//如果字符非法，过滤掉
            {
                ToastUtils.showToast("只能输入汉字,英文，数字");
                // Returning an empty string drops the insertion; returning null below keeps it as
                // typed.
                return "";
            }
            return null;
        }
    };


    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // GBK counts a CJK character as 2 bytes. Nine of them (18 bytes) trigger trimming,
                // while 16 ASCII characters (16 bytes) do not.
                int bytes = s.toString().getBytes("GBK").length;
                if (bytes > 16) {
                    String str = nameEdit.getText().toString().trim();
                    String limit = FileUtils.limitGbkBytes(str, 16);
                    // This setText re-enters the watcher with the shorter text.
                    nameEdit.setText(limit);
                    //光标移动到最后
                    Selection.setSelection(nameEdit.getText(), limit.length());
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text disables confirm and restores the hint. Any other text, even spaces,
            // enables confirm, because the blank check happens in onClick.
            String name = s.toString();
            if (!name.equals("")) {
                confirmButton.setEnabled(true);
                confirmButton.setBackground(getResources().getDrawable(R.drawable.blue_color_button_widget));
            } else {
                updateHint();
                confirmButton.setEnabled(false);
                confirmButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
            }
        }
    };

    /**
     * onNameSubmit hands over a typed name, onOptSubmit reports the step to show after a valid
     * result, and onNavigate leaves the screen through the back image.
     */
    public interface NameEditListener {
        void onOptSubmit(LockUser lockUser, KeyInfo keyInfo, LockUserOpt opType, boolean granted, boolean auth);

        void onNameSubmit(LockUser lockUser, KeyInfo keyInfo, String name, LockUserOpt opType, boolean granted, boolean auth);

        void onNavigate(LockUserOpt opType, AuthOpt authOpt, boolean granted, boolean auth);
    }


    /**
     * References are cleared only when the dialog was showing. Otherwise the built dialog stays
     * for reuse by showOptDialog.
     */
    private void dismissOptDialog() {
        if (optDialog != null && optDialog.isShowing()) {
            optDialog.dismiss();
            optDialog = null;
            dialogView = null;
        }
    }

    private void showOptDialog(ManageOpt opType) {
        //以下状态不需要弹出提示
        if (opType == null || opType == ManageOpt.MANAGE_NORMAL || opType == ManageOpt.MANAGE_NAME_VALID || opType == ManageOpt.MANAGE_FROM_USER
                || opType == ManageOpt.MANAGE_FROM_AUTH || opType == ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS) {
            return;
        }
        //不同的提示
        if (dialogView == null) {
            // Built once and reused while dialogView is set. The dialog cannot be cancelled by
            // back or by an outside touch, so it closes through its confirm button, which onClick
            // routes to dismissOptDialog, or when the view is destroyed.
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.item_edit_name_dialog, null);
            DisplayMetrics displayMetrics = new DisplayMetrics(); //得到屏幕分辨率相关
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int mDeviceWidth = displayMetrics.widthPixels;
            int mDeviceHeight = displayMetrics.heightPixels;

            optDialog = new Dialog(getActivity(), R.style.popup_dialog);
            Window window = optDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            optDialog.setCanceledOnTouchOutside(false);
            optDialog.setCancelable(false);
            optDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The content width is the full screen width in pixels, taken from the display
            // metrics.
            optDialog.setContentView(dialogView, new ViewGroup.LayoutParams(mDeviceWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The confirm listener is attached on every show, for both new and reused views.
        dialogConfirmButton = dialogView.findViewById(R.id.confirm_btn);
        dialogConfirmButton.setOnClickListener(this);
        optDialog.show();
    }

}
