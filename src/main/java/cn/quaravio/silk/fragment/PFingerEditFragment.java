/*
 * Edits the name of a key tied to a lock user, lets the user delete that key, and reports every
 * name change to a host listener. onCreate reads the LockUser and KeyInfo arguments,
 * onActivityCreated fills the box, and the host pushes each lock result back through
 * onDataChanged. A valid name resets the manage option and sends the key command. A delete tap
 * shows a confirmation, then a looping loading animation while the delete command runs, and
 * MANAGE_DELETE_SUCCESS leads to the USER_FINGER_KEY_LIST step. One cached dialog shows these
 * states.
 */
package cn.quaravio.silk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.ToastUtils;

import com.airbnb.lottie.LottieAnimationView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PFingerEditFragment extends BasePFragment implements View.OnClickListener {
    /**
     * updateView reports the name to this listener straight away, so it must be set before
     * onActivityCreated.
     */
    private FingerEditListener listener;
    private EditText nameEdit;
    private LockUserOpt opType;
    private LockUser lockUser;
    /**
     * Mirrors the box, because nameWatcher writes it on each edit. On MANAGE_NAME_REPETITION,
     * updateView therefore restores the text last typed.
     */
    private String name;
    private KeyInfo keyInfo;
    private TextView keyDetailView;

    //dialog
    private Dialog fingerDialog;
    private View dialogView;
    /**
     * Looked up again from dialogView on every showDialog call.
     */
    private LinearLayout userDataLayout, loadingLayout, nameInvalidLayout, enableOrForbiddenLayout, deleteLayout;
    private TextView optTitle, remindText;
    private TextView cancelOptView, submitOptView, cancelDelView, submitDelView, confirmBtnView;
    private LottieAnimationView animationView;

    /**
     * The dialog states that showDialog switches on.
     */
    private final int stateLoading = 300;
    private final int stateReserved = 301;
    private final int stateInvalidName = 302;

    public PFingerEditFragment() {
    }

    public static PFingerEditFragment newInstance(LockUser lockUser, KeyInfo keyInfo) {
        Bundle args = new Bundle();
        args.putSerializable("Key", keyInfo);
        args.putSerializable("LockUser", lockUser);
        PFingerEditFragment fragment = new PFingerEditFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public void setListener(FingerEditListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // updateView reads keyInfo without a null check, so both arguments need to be present.
            lockUser = (LockUser) getArguments().getSerializable("LockUser");
            keyInfo = (KeyInfo) getArguments().getSerializable("Key");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateView();
    }

    private void updateView() {
        // setText runs the filters and nameWatcher, and the watcher overwrites name with the text
        // actually kept. The selection below therefore uses the filtered length.
        if (keyInfo.getManageOpt() == ManageOpt.MANAGE_NAME_REPETITION) {
            nameEdit.setText(name);
        } else {
            name = keyInfo.getDisplayName();
            nameEdit.setText(name);
        }
        nameEdit.setSelection(name.length());
        // Tells the listener on every refresh whether the current name is valid.
        listener.onNameChanged(name, !TextUtils.isEmpty(name), false, true);
        // After a successful delete, the fragment moves on to the key list straight away.
        if (keyInfo.getManageOpt() == ManageOpt.MANAGE_DELETE_SUCCESS) {
            showKeyList();
        }
    }

    /**
     * 刷新数据，并根据管理结果提示或提交
     */
    public void onDataChanged(LockUser lockUser, KeyInfo keyInfo) {
        // Closes any loading or confirmation dialog before the new result is shown.
        dismissFingerDialog();
        this.lockUser = lockUser;
        this.keyInfo = keyInfo;
        updateView();

        // Any manage option outside the listed ones maps to the invalid-name dialog. For example,
        // MANAGE_NAME_REPETITION gives stateInvalidName and a box refilled with the typed name.
        ManageOpt optType = keyInfo.getManageOpt();
        int opInt = 0;
        //以下状态不需要弹出提示
        if (optType == null || optType == ManageOpt.MANAGE_NORMAL || optType == ManageOpt.MANAGE_NAME_VALID || optType == ManageOpt.MANAGE_FROM_USER
                || optType == ManageOpt.MANAGE_FROM_AUTH || optType == ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS
                || optType == ManageOpt.MANAGE_DELETE_SUCCESS) {
            opInt = 0;
        } else {
            //不同的提示
            opInt = stateInvalidName;
        }
        showDialog(opInt);
        // Reset to MANAGE_NORMAL before submitting, so the KeyInfo passed to the listener and to
        // the command no longer carries the valid flag.
        if (keyInfo.getManageOpt() == ManageOpt.MANAGE_NAME_VALID) {
            keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
            submitKeyOpt();
        }
    }

    /**
     * Public, and also called by updateView after a delete succeeds.
     */
    public void showKeyList() {
        opType = LockUserOpt.USER_FINGER_KEY_LIST;
        listener.onNavigate(opType, keyInfo, true, false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pfinger_edit, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        dismissFingerDialog();
        super.onDestroyView();
    }


    private void bindViews(View view) {
        nameEdit = view.findViewById(R.id.modify_name);
        // Rejects disallowed characters and caps the box at 16 chars; no byte limit is applied
        // here.
        nameEdit.setFilters(new InputFilter[]{nameFilter, new InputFilter.LengthFilter(16)});
        nameEdit.addTextChangedListener(nameWatcher);
        keyDetailView = view.findViewById(R.id.key_det);
        keyDetailView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.key_det:
                // 13 is the delete-confirmation state in showDialog.
                showDialog(13);
                break;
            case R.id.submit_del:
                // The loading dialog stays open until onDataChanged dismisses it on the next
                // result.
                showDialog(stateLoading);
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 13, CommandBuilder.buildKeyDeleteCommand(keyInfo));
                break;
            case R.id.confirm_btn:
                dismissFingerDialog();
                break;
            case R.id.cancel_del:
                dismissFingerDialog();
                break;
            default:
                break;
        }
    }

    private void submitKeyOpt() {
        opType = LockUserOpt.USER_FINGER_KEY_LIST;
        // The listener hears first, with USER_FINGER_KEY_LIST as the next step, and then the key
        // command is sent.
        listener.onOptSubmit(lockUser, keyInfo, opType, false, true);
        BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 11, CommandBuilder.buildKeyCommand(keyInfo));

    }

    /**
     * Rejects the whole insertion when the source holds any character outside ASCII letters,
     * digits, U+4E00 to U+9FA5, underscore and space. Returning null keeps the insertion.
     */
    InputFilter nameFilter = new InputFilter() {
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9\u4E00-\u9FA5_ ]");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher matcher = pattern.matcher(source);
            if (matcher.find())//如果字符非法，过滤掉
            {
                ToastUtils.showToast("只能输入汉字,英文，数字");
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
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Also runs on setText from updateView, so the listener hears about filled-in names
            // too. Empty text is reported as invalid and sets the hint.
            name = s.toString();
            if (!TextUtils.isEmpty(name)) {
                listener.onNameChanged(name, true, false, true);
            } else {

                String hint = getResources().getString(R.string.p_add_auth_key_finger_2);
                nameEdit.setHint(hint);
                listener.onNameChanged(name, false, false, true);
            }
        }
    };

    private void dismissFingerDialog() {
        // A dialog closed by back or an outside touch keeps fingerDialog set, and the next showDialog
        // reuses it.
        if (fingerDialog != null && fingerDialog.isShowing()) {
            fingerDialog.dismiss();
            fingerDialog = null;
            dialogView = null;
        }
    }

    private void showDialog(int state) {
        // State 0 shows nothing. Each other call first resets the data, loading and invalid-name
        // layouts, then the switch adjusts them. Only state 13 changes the delete and
        // enable/disable layouts; otherwise they keep the visibility from the layout or from an
        // earlier call on the same view.
        if (state == 0) {
            return;
        }
        //不同的提示
        if (fingerDialog == null) {
            // Built once and reused until dismissFingerDialog clears it. This dialog can be
            // cancelled by back or by an outside touch.
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.item_user_finger_dialog, null);
            DisplayMetrics displayMetrics = new DisplayMetrics(); //得到屏幕分辨率相关
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int mDeviceWidth = displayMetrics.widthPixels;
            int mDeviceHeight = displayMetrics.heightPixels;

            fingerDialog = new Dialog(getActivity(), R.style.popup_dialog);
            Window window = fingerDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            fingerDialog.setCanceledOnTouchOutside(true);
            fingerDialog.setCancelable(true);
            fingerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The content width is the full screen width in pixels, taken from the display
            // metrics.
            fingerDialog.setContentView(dialogView, new ViewGroup.LayoutParams(mDeviceWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        userDataLayout = dialogView.findViewById(R.id.user_data_ly);
        userDataLayout.setVisibility(View.VISIBLE);
        loadingLayout = dialogView.findViewById(R.id.loading_ly);
        loadingLayout.setVisibility(View.GONE);
        nameInvalidLayout = dialogView.findViewById(R.id.name_invalid_ly);
        nameInvalidLayout.setVisibility(View.GONE);

        confirmBtnView = dialogView.findViewById(R.id.confirm_btn);
        // Listeners are attached on every call, for new and reused views alike.
        confirmBtnView.setOnClickListener(this);

        enableOrForbiddenLayout = dialogView.findViewById(R.id.user_enable_or_forbidden_ly);
        deleteLayout = dialogView.findViewById(R.id.user_del_ly);
        optTitle = dialogView.findViewById(R.id.user_opt_title);
        remindText = dialogView.findViewById(R.id.user_remind);
        submitOptView = dialogView.findViewById(R.id.submit_opt);
        submitOptView.setOnClickListener(this);
        cancelOptView = dialogView.findViewById(R.id.cancel_opt);
        cancelOptView.setOnClickListener(this);
        submitDelView = dialogView.findViewById(R.id.submit_del);
        submitDelView.setOnClickListener(this);
        cancelDelView = dialogView.findViewById(R.id.cancel_del);
        cancelDelView.setOnClickListener(this);
        animationView = dialogView.findViewById(R.id.animation_view_2);
        switch (state) {
            case 13:
                //删除确认
                nameInvalidLayout.setVisibility(View.GONE);
                enableOrForbiddenLayout.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.VISIBLE);
                optTitle.setText(R.string.p_key_finger_delete);
                remindText.setText(R.string.p_key_finger_delete_content);
                break;
            case stateLoading:
                //展示loading
                nameInvalidLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                userDataLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                break;
            case stateInvalidName:
                //名称无效
                userDataLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                nameInvalidLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        fingerDialog.show();

    }

    private void startLoadingAnimation() {
        // A running animation is cancelled before the asset is loaded, so a repeated loading state
        // starts playback afresh. loop(true) keeps it running until it is cancelled.
        if (animationView.isAnimating()) {
            animationView.cancelAnimation();
        }
        animationView.setAnimation("remote_task_loading.json");
        animationView.loop(true);
        animationView.playAnimation();
    }

    /**
     * onNameChanged reports each name and whether it is non-empty, onOptSubmit reports a submitted
     * key with the next step, and onNavigate asks the host to move to another screen.
     */
    public interface FingerEditListener {
        void onOptSubmit(LockUser lockUser, KeyInfo keyInfo, LockUserOpt opType, boolean granted, boolean auth);

        void onNavigate(LockUserOpt opType, KeyInfo keyInfo, boolean granted, boolean auth);

        void onNameChanged(String name, boolean granted, boolean auth, boolean submit);
    }
}
