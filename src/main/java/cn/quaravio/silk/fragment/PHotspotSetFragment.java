/*
 * Collects a hotspot name and an optional password and sends them to the lock over Bluetooth. The
 * Hotspot and LockInfo arrive as fragment arguments and are read in onCreate. Views are bound in
 * onCreateView, and onActivityCreated then applies the hotspot's current operation state. Confirm
 * writes the form into the Hotspot, attaches it to LockInfo, sends the command, navigates and
 * opens a connecting dialog. The host later calls updateHotspot with a new state, which closes the
 * dialog and applies that state again; all navigation goes through HotspotSetListener, so
 * setListener must be called before any click or state change reaches it.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.Hotspot;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.HotSpotOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.view.PopupDialog;

import com.airbnb.lottie.LottieAnimationView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles its own clicks (back arrow, confirm, eye icon) and tracks password focus, so one
 * instance serves as listener for several views.
 */
public class PHotspotSetFragment extends BasePFragment implements  View.OnClickListener, View.OnFocusChangeListener {
    private HotspotSetListener listener;

    public void setListener(HotspotSetListener listener) {
        this.listener = listener;
    }
    /**
     * The overload that takes a Hotspot is used after confirm with HOTSPOT_SET. The one without a
     * Hotspot returns to HOTSPOT_LIST with popStack true.
     */
    public interface HotspotSetListener{
        void navigateTo(Hotspot hotspot,HotSpotOpt opt,boolean replace,boolean addStack);
        void navigateTo(HotSpotOpt opt,boolean popStack,boolean addStack);
    }

    /**
     * A private final int with a constant initializer is a compile-time constant, which is why it
     * can serve as a case label in showConnectingDialog.
     */
    private final int connectingState = 200;
    private Hotspot hotspot;
    private LockInfo lockInfo;

    private PopupDialog connectingDialog;

    private ImageView backImage;
    private TextView titleText;

    private EditText nameEdit;
    private EditText passwordEdit;

    private Button confirmButton;

    private ImageView showPwdIcon;
    private boolean passwordVisible;
    private boolean passwordFocused;

    private View dialogView;
    private TextView dialogNameText;
    private TextView dialogCancelButton;
    private TextView dialogConfirmButton;
    private EditText dialogPasswordEdit;
    private LinearLayout normalLayout;
    private LinearLayout loadingLayout;
    private TextView loadingText;
    private LottieAnimationView loadingAnimation;

    /**
     * The keys "Hotspot" and "LockInfo" must match the ones read back in onCreate.
     */
    public static PHotspotSetFragment newInstance(Hotspot hotspot, LockInfo lockInfo){
        Bundle args = new Bundle();
        args.putSerializable("Hotspot",hotspot);
        args.putSerializable("LockInfo",lockInfo);
        PHotspotSetFragment fragment = new PHotspotSetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView because it writes to the edits and the button. It also needs a
        // non-null hotspot, so the Hotspot argument is required.
        updateForHotspotState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument simply leaves the matching field at its default null.
        if(getArguments()!=null){
            Hotspot b = (Hotspot)getArguments().getSerializable("Hotspot");
            if(b!=null){
                this.hotspot = b;
            }

            LockInfo l = (LockInfo)getArguments().getSerializable("LockInfo");
            if(l!=null){
                this.lockInfo = l;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hotspot_set, container, false);

        bindViews(view);//绑定
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops the looping dialog animation and closes the dialog so neither outlives the
        // fragment's view.
        if (loadingAnimation != null) {
            loadingAnimation.cancelAnimation();
        }
        dismissConnectingDialog();
        super.onDestroyView();
    }

    /**
     * Closes the dialog before applying the new state so a retry or a return to the list starts
     * without the loading overlay. It must only be called while the views are bound.
     */
    public void updateHotspot(Hotspot hotspot){
        this.hotspot = hotspot;
        dismissConnectingDialog();
        updateForHotspotState();
    }

    private void bindViews(View view){

        titleText = (TextView)view.findViewById(R.id.durian_title_text);
        titleText.setText(R.string.p_wifi_set_net);
        backImage = (ImageView)view.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);


        showPwdIcon = (ImageView)view.findViewById(R.id.show_pwd);
        showPwdIcon.setOnClickListener(this);

        nameEdit = (EditText) view.findViewById(R.id.wifi_name);
        // nameFilter drops a whole inserted chunk if it holds any disallowed character, and
        // LengthFilter caps the name at 16 characters.
        nameEdit.setFilters(new InputFilter[] { nameFilter,new InputFilter.LengthFilter(16) });

        passwordEdit = (EditText) view.findViewById(R.id.user_wifi_edit);
        passwordEdit.setOnFocusChangeListener(this);


        confirmButton = (Button) view.findViewById(R.id.btn_confirm_modify_name);
        confirmButton.setOnClickListener(this);
        // Starts disabled and is enabled by the watcher once the name field has text.
        confirmButton.setEnabled(false);

        // The button state follows the name field only. An empty password is allowed and later
        // yields auth mode 0.
        nameEdit.addTextChangedListener(passwordWatcher);

        passwordVisible = false;
    }

    private void updateForHotspotState(){
        // Only three states change the form; any other operation leaves it as it is. A failed
        // connect refills the previous name and password and enables confirm so the user can
        // retry.
        if(hotspot.getHotSpotOpt() == HotSpotOpt.HOT_SPOT_BULID_START){
            passwordEdit.setText("");
            nameEdit.setText("");
            confirmButton.setEnabled(false);
            confirmButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
        }else if(hotspot.getHotSpotOpt() == HotSpotOpt.HOTSPOT_CONNECTED){
            listener.navigateTo(HotSpotOpt.HOTSPOT_LIST, true,false);
        }else if(hotspot.getHotSpotOpt() == HotSpotOpt.HOTSPOT_CONNECT_FAIL){
            nameEdit.setText(hotspot.getHotSpotName());
            passwordEdit.setText(hotspot.getHotSpotPwd());
            confirmButton.setEnabled(true);
            confirmButton.setBackground(getResources().getDrawable(R.drawable.blue_color_button_widget));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durian_back_image:
                KeyboardUtils.hideKeyboard(getActivity());
                listener.navigateTo(HotSpotOpt.HOTSPOT_LIST,true,false);
                break;
            case R.id.btn_confirm_modify_name:
                // The name is stored as typed. An empty password sets auth mode 0 with an empty
                // password, and any other value sets mode 2 with that text.
                hotspot.setHotSpotName(nameEdit.getText().toString());
                if(TextUtils.isEmpty(passwordEdit.getText().toString())){
                    hotspot.setAuthMode(0);
                    hotspot.setHotSpotPwd("");
                }else{
                    hotspot.setAuthMode(2);
                    hotspot.setHotSpotPwd(passwordEdit.getText().toString());
                }
                // The hotspot must be attached before the command is built, because
                // CommandBuilder.build receives the whole lockInfo.
                lockInfo.setHotspot(hotspot);
                lockInfo.setSetAp(true);
                // Always stores true, since setSetAp(true) was called just before.
                PrefUtils.putBoolean("manage_wifi_ap",lockInfo.isSetAp());
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 21, CommandBuilder.build(9, lockInfo));
                KeyboardUtils.hideKeyboard(getActivity());
                // Navigation happens before the dialog is shown. Passing connectingState makes the
                // dialog open directly in its loading layout.
                listener.navigateTo(hotspot,HotSpotOpt.HOTSPOT_SET,false,true);
                showConnectingDialog(connectingState);
                break;
            case R.id.show_pwd:
                if(passwordVisible){
                    setPasswordVisible(false);
                }else {
                    setPasswordVisible(true);
                }
                break;
        }
    }

    ///////////////////////////////////////////////////
    //////////密码显示及焦点监听
    ///////////////////////////////////////////////////

    private void setPasswordVisible(boolean visible) {
        // The length is taken before the transformation changes. The cursor is moved to the end
        // only when the field has focus and text, since with length 0 there is nothing to move
        // past.
        int length = passwordEdit.getText().toString().length();
        if (visible) {//如果可见
            //可以显示
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPwdIcon.setImageResource(R.mipmap.open_eye_icon);
            passwordVisible = true;
        } else {
            //不可见
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPwdIcon.setImageResource(R.mipmap.close_eye_icon);
            passwordVisible = false;
        }
        // 切换后将EditText光标置于末尾
        if (passwordFocused && length != 0) {//不为0，表示有数值
            passwordEdit.setSelection(length);
        }
    }

    /**
     * EditText的焦点监听
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // passwordEdit and the dialog's dialogPasswordEdit share the id user_wifi_edit and this
        // listener, so focus on either one updates passwordFocused.
        switch (v.getId()) {
            case R.id.user_wifi_edit:
                this.passwordFocused = hasFocus;
                break;
            default:
                break;
        }
    }

    ///////////////////////////////////////////////////
    //////////对话框操作
    ///////////////////////////////////////////////////
    private void dismissConnectingDialog() {
        // Both references are cleared only when the dialog was showing. A hidden but existing
        // dialog keeps its view, and the next show reuses it.
        if (connectingDialog != null) {
            if (connectingDialog.isShowing()) {
                connectingDialog.dismiss();
                connectingDialog = null;
                dialogView = null;
            }
        }
    }


    /**
     * The dialog and its view are built only when dialogView is null. Child views are looked up
     * again on every call, and the layouts are reset to normal before the switch picks the state;
     * any state other than connectingState shows the normal layout with the hotspot name.
     */
    private void showConnectingDialog(int state) {
        if(dialogView == null){
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.item_edit_hotspot_dialog, null);

            DisplayMetrics d_m = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(d_m);
            // The screen width becomes the content width, so the dialog spans the display; the
            // height is unused.
            int screenWidth = d_m.widthPixels;
            int screenHeight = d_m.heightPixels;

            connectingDialog = new PopupDialog(getActivity(), R.style.popup_dialog);
            Window window = connectingDialog.getWindow();
            WindowManager.LayoutParams lParams = window.getAttributes();
            lParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            window.setAttributes(lParams);

            connectingDialog.setCanceledOnTouchOutside(true);
            connectingDialog.setCancelable(true);
            connectingDialog.requestWindowFeature(1);
            connectingDialog.setContentView(dialogView, new ViewGroup.LayoutParams(screenWidth,ViewGroup.LayoutParams.WRAP_CONTENT));
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the edit field inside the dialog bring up the
            // soft keyboard.
            connectingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        normalLayout = (LinearLayout)dialogView.findViewById(R.id.normal_ly);
        normalLayout.setVisibility(View.VISIBLE);

        loadingLayout = (LinearLayout)dialogView.findViewById(R.id.loading_ly);
        loadingLayout.setVisibility(View.GONE);
        loadingText = (TextView)dialogView.findViewById(R.id.text_loading);
        loadingAnimation = (LottieAnimationView)dialogView.findViewById(R.id.animation_view_2);

        dialogNameText = (TextView) dialogView.findViewById(R.id.wifi_name_ly);
        dialogPasswordEdit = (EditText) dialogView.findViewById(R.id.user_wifi_edit);
        dialogCancelButton = (TextView) dialogView.findViewById(R.id.cancel_btn);
        dialogConfirmButton = (TextView)dialogView.findViewById(R.id.confirm_btn);

        dialogPasswordEdit.setOnFocusChangeListener(this);
        dialogCancelButton.setOnClickListener(this);
        dialogConfirmButton.setOnClickListener(this);

        dialogNameText.setText(hotspot.getHotSpotName());

        //连接中显示
        switch (state){
            case connectingState:
                normalLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText(R.string.p_user_wifi_connecting);
                startLoadingAnimation();
                break;
            default:
                break;
        }

        connectingDialog.show();
    }

    private void startLoadingAnimation() {
        // Cancelling first makes a repeated show restart the animation from the beginning. With
        // looping on, it runs until cancelled here or in onDestroyView.
        if(loadingAnimation.isAnimating()){
            loadingAnimation.cancelAnimation();
        }
        loadingAnimation.setAnimation("remote_task_loading.json");
        loadingAnimation.loop(true);
        loadingAnimation.playAnimation();
    }

    ///////////////////////////////////////////////////
    //////////密码输入监听
    ///////////////////////////////////////////////////
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Requires both the edited text and the name field to be non-empty before enabling
        // confirm.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().equals("") || nameEdit.getText().toString().equals("")) {
                confirmButton.setEnabled(false);
                confirmButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
            } else {
                confirmButton.setEnabled(true);
                confirmButton.setBackground(getResources().getDrawable(R.drawable.blue_color_button_widget));
            }
        }
    };
    /**
     * EditText监听器
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Enables confirm whenever the watched field is non-empty. For example, typing the first
        // character enables it and deleting the last one disables it.
        @Override
        public void afterTextChanged(Editable s) {
            if (!s.toString().equals("")) {
                confirmButton.setEnabled(true);
                confirmButton.setBackground(getResources().getDrawable(R.drawable.blue_color_button_widget));
            } else {
                confirmButton.setEnabled(false);
                confirmButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
            }
        }
    };

    InputFilter nameFilter = new InputFilter() {
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9\u4E00-\u9FA5_\\-,@.+/#()~!*%]");    //匹配汉字、英文、数字及部分符号以外的字符

        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // The regex runs over the inserted source only. Typing "a" finds no match and returns
            // null, so it is kept; typing a space matches, so an empty string replaces the
            // insertion and a toast is shown.
            Matcher matcher = pattern.matcher(source);
            if (!matcher.find()) {  //没有不允许的字符
                return null;    //不过滤
            } else {
                ToastUtils.showToast("只能输入汉字,英文，数字");
                return "";
            }
        }
    };
}
