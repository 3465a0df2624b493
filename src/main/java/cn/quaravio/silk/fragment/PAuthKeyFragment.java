/*
 * Adds a phone, card, IC-card, pay-card or fingerprint key to a lock user by stepping a small
 * state machine that sends Bluetooth commands and reports outcomes through AuthCallback.
 * onActivityCreated runs the first step after onCreateView has bound the views; each later step
 * comes from updateAuthData, which replaces user, key and mode and re-enters startAuth. Phone,
 * card-family and finger modes each keep a step counter that advances once per call and resets
 * after the last step. A back tap shows a wait dialog and starts a Timer whose ticks make the
 * main-thread Handler resend a cancel command until finishAuth or the tick limit ends the flow.
 */
package cn.quaravio.silk.fragment;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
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
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Timer;
import java.util.TimerTask;

/***
 * 增加密钥
 */
public class PAuthKeyFragment extends BasePFragment implements View.OnClickListener {
    /**
     * Log tag used by the timer task; it is the simple class name.
     */
    private final String tag = PAuthKeyFragment.class.getSimpleName();

    /**
     * User the key is being added to; it stays null when no user argument was given, so the
     * handlers and finishAuth check for null before reading its fields.
     */
    private LockUser lockUser;
    /**
     * Key under construction. Its edit code is read as the step result, and its manage option both
     * short-circuits the step machines and is rewritten on success and on reset.
     */
    private KeyInfo keyInfo;
    /**
     * Selected mode; startAuth branches on it, it is passed into the auth command, and finishAuth
     * uses it to choose where the host returns.
     */
    private AuthOpt authOpt;
    /**
     * Receiver of every outcome; it must be set through setCallback before any step reaches a
     * result or the flow finishes, since no call on it checks for null.
     */
    private AuthCallback callback;
    /**
     * Handles message 9, which the timer task posts once per tick while a back request is waiting.
     */
    private Handler handler;
    /**
     * True until the first phone-mode start has shown the confirmation dialog. The card handlers'
     * final step and resetState set it back to true, so the next phone start asks again.
     */
    private boolean pending = true;
    private boolean enabled = true;
    /**
     * resultLayout belongs to the fragment view and is bound once; userDataLayout belongs to the
     * dialog view and is looked up again on each showDialog call.
     */
    private LinearLayout resultLayout,userDataLayout;
    /**
     * phoneAuthLayout, fingerAuthLayout, fingerFinishLayout and findFingerLayout come from the
     * fragment layout; cancelAuthLayout and normalAuthLayout are dialog sections that showDialog
     * swaps so only one of them is visible.
     */
    private RelativeLayout phoneAuthLayout, fingerAuthLayout, fingerFinishLayout, findFingerLayout, cancelAuthLayout,normalAuthLayout;
    private TextView  fingerCheckText, finishButton, remarkText, statusRemarkText,fingerFinishButton,warningTitle;
    private TextView  titleText, resultText;
    /**
     * waitIcon carries the frame animation started by showPhoneLoading; phoneIcon and cardIcon are
     * toggled so only one shows inside the shared phone section.
     */
    private ImageView backImage, resultIcon, fingerStepIcon, phoneIcon, cardIcon, waitIcon;
    /**
     * Set by the back tap; when a step handler reaches its reset or the timeout fires, finishAuth
     * runs and clears it.
     */
    private boolean backRequested = false;
    /**
     * Created on demand by startTimer and discarded by stopTimer, because a cancelled Timer cannot
     * schedule new tasks.
     */
    private Timer timer;
    private TimeoutTask timeoutTask;
    /**
     * The one dialog shared by the phone confirmation (types 110 and 112) and the cancel wait
     * (type 9); it becomes null whenever dismissAuthDialog closes it.
     */
    private Dialog authDialog;
    /**
     * Frame animation taken from waitIcon's background, kept so hidePhoneLoading can stop it.
     */
    private AnimationDrawable waitAnimation;
    /**
     * Inflated content of authDialog; showDialog builds a new dialog only when this is null.
     */
    private View dialogView, divider;
    /**
     * 计时器周期，单位毫秒
     */
    private final int timerPeriod = 400;
    private final int pollDelay = 200;
    /**
     * 计时器已触发次数
     */
    private int elapsedTicks = 0;
    /**
     * Dialog buttons and message, rebound on every showDialog call because their listeners and
     * text depend on the dialog type.
     */
    private TextView submitButton, cancelButton,authErrorRemind;
    /**
     * Looping loading animation inside the dialog; dismissAuthDialog cancels it before closing.
     */
    private LottieAnimationView animationView;
    /**
     * 指纹步骤
     */
    private int fingerStep = -1;
    /**
     * 手机步骤
     */
    private int phoneStep = 0;
    /**
     * 卡片步骤
     */
    private int cardStep = -1;

    /**
     * Packs the three values as Serializable arguments under the keys onCreate reads back; the
     * host still has to call setCallback separately.
     */
    public static PAuthKeyFragment newInstance(LockUser lockUser, KeyInfo keyInfo, AuthOpt authOpt) {
        PAuthKeyFragment fragment = new PAuthKeyFragment();
        Bundle args = new Bundle();
        args.putSerializable("LockUser", lockUser);
        args.putSerializable("KeyInfo", keyInfo);
        args.putSerializable("AuthOpt", authOpt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each argument is copied only when present, so a missing one leaves its field null until
        // updateAuthData supplies it.
        if (getArguments() != null) {
            LockUser argLockUser = (LockUser) getArguments().getSerializable("LockUser");
            if (argLockUser != null) {
                this.lockUser = argLockUser;
            }
            KeyInfo argKeyInfo = (KeyInfo) getArguments().getSerializable("KeyInfo");
            if (argKeyInfo != null) {
                this.keyInfo = argKeyInfo;
            }
            AuthOpt argAuthOpt = (AuthOpt) getArguments().getSerializable("AuthOpt");
            if (argAuthOpt != null) {
                this.authOpt = argAuthOpt;
            }
        }

        // Created here, on the main thread, so the no-argument constructor binds it to the main
        // looper and messages from the Timer thread are handled where views may be touched.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    // Ticks 1 to 10 each resend the cancel command. The task increments
                    // elapsedTicks before posting, so the message for tick 11, about 4000 ms after
                    // the back tap at a 400 ms period starting at 0, takes the other branch,
                    // closes the dialog, stops the timer and leaves through finishAuth.
                    case 9:
                        if (elapsedTicks > 10) {
                            dismissAuthDialog();
                            stopTimer();
                            finishAuth();
                        } else {
                            // Any exception while sending, including a null activity once the
                            // fragment is detached, is caught and printed so the next tick can try
                            // again.
                            try {
                                BluetoothService.sendCommand(PAuthKeyFragment.this.getActivity().getApplicationContext(),
                                        3, 9,
                                        CommandBuilder.buildCancelCommand(keyInfo));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so every view bound in bindViews exists before the first step
        // touches it.
        startAuth();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_pauth_key, container, false);
        bindViews(layout);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog before the view goes away so it is not left attached to the activity
        // window.
        dismissAuthDialog();
        super.onDestroyView();
    }

    /**
     * 开始授权
     */
    private void startAuth() {
        // Each branch passes its mode's current step counter and the key's edit code as the
        // result, so every call advances that mode by one step. Phone mode first shows the
        // confirmation dialog and steps only once pending is false; self-phone mode steps straight
        // away; any other mode does nothing.
        if (authOpt == AuthOpt.SELECT_AUTH_PHONE) {
            showPhoneAuthView();
            if (pending) {
                pending = false;
                showDialog(110);
            } else {
                // Later phone-mode calls land here after the dialog's confirm button has already
                // run step 0.
                handlePhoneAuth(phoneStep, keyInfo.getEditCode(), keyInfo);
            }
        } else if (authOpt == AuthOpt.SELECT_AUTH_CARD) {
            handleCardAuth(cardStep, keyInfo.getEditCode(), keyInfo);
        } else if (authOpt==AuthOpt.SELECT_IC_CARD){
            handleIcCardAuth(cardStep, keyInfo.getEditCode(), keyInfo);
        } else if (authOpt==AuthOpt.SELECT_HUAWEI_PAY){
            handleHuaweiPayAuth(cardStep, keyInfo.getEditCode(), keyInfo);
        } else if (authOpt == AuthOpt.SELECT_AUTH_FINGER) {
            handleFingerAuth(fingerStep, keyInfo.getEditCode(), keyInfo);
        } else if (authOpt==AuthOpt.SELECT_AUTH_SELF_PHONE){
            showPhoneAuthView();
            handlePhoneAuth(phoneStep, keyInfo.getEditCode(), keyInfo);
        }
    }

    /**
     * Puts the screen into the phone layout, with the phone icon showing and the result, finger
     * and card views hidden, before any phone step runs.
     */
    private void showPhoneAuthView(){
        titleText.setText(R.string.p_add_lock_manage_guide_title_2);
        fingerFinishLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        fingerAuthLayout.setVisibility(View.GONE);
        phoneAuthLayout.setVisibility(View.VISIBLE);
        cardIcon.setVisibility(View.GONE);
        phoneIcon.setVisibility(View.VISIBLE);
        phoneIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.bind_phone_t5_2));
    }
    /**
     * 绑定视图
     * @param view
     */
    private void bindViews(View view) {
        titleText = (TextView) view.findViewById(R.id.durian_title_text);
        resultText = (TextView) view.findViewById(R.id.key_add_result_tx);
        backImage = (ImageView) view.findViewById(R.id.durian_back_image);
        phoneIcon = (ImageView) view.findViewById(R.id.add_phone_icon);
        cardIcon = (ImageView) view.findViewById(R.id.add_card_icon);
        // The back image and both finish buttons route to onClick, which tells them apart by view
        // id.
        backImage.setOnClickListener(this);

        remarkText = (TextView) view.findViewById(R.id.checked_remark);
        statusRemarkText = (TextView) view.findViewById(R.id.checked_remark_2);
        resultLayout = (LinearLayout) view.findViewById(R.id.auth_result_ly);
        phoneAuthLayout = (RelativeLayout) view.findViewById(R.id.add_phone_ly);
        fingerAuthLayout = (RelativeLayout) view.findViewById(R.id.auth_finger_ly);
        fingerCheckText = (TextView) view.findViewById(R.id.check_finger_view);
        finishButton = (TextView) view.findViewById(R.id.auth_finish_btn);
        finishButton.setOnClickListener(this);
        resultIcon = (ImageView) view.findViewById(R.id.add_auth_result_icon);
        fingerStepIcon = (ImageView) view.findViewById(R.id.finger_step_icon);
        fingerFinishLayout = (RelativeLayout) view.findViewById(R.id.auth_finger_finish_ly);
        findFingerLayout = (RelativeLayout) view.findViewById(R.id.find_finger_ly);
        fingerFinishButton = (TextView) view.findViewById(R.id.auth_finger_finish_btn);
        fingerFinishButton.setOnClickListener(this);
        waitIcon = (ImageView) view.findViewById(R.id.waite_index);
    }

    /**
     * 更新授权数据
     * @param lockUser
     * @param keyInfo
     * @param authOpt
     */
    public void updateAuthData(LockUser lockUser, KeyInfo keyInfo, AuthOpt authOpt){
        // Replaces all three values and re-enters startAuth, which is how each step after the
        // first is driven; keyInfo must be non-null because it is logged and read by every
        // handler.
        this.lockUser=lockUser;
        this.keyInfo=keyInfo;
        this.authOpt=authOpt;
        LogUtils.log("updateKeyAuthData keyInfo-->"+keyInfo.toString()+" authOpt-->"+authOpt);
        startAuth();
    }

    /**
     * 卡片授权
     * @param step
     * @param result
     * @param keyInfo
     */
    private void handleCardAuth(int step, int result, KeyInfo keyInfo) {
        titleText.setText(R.string.p_auth_card_key);
        // A key already marked success or failure skips to the final step. Failure then overrides
        // that with 100, which no case matches, so after the switch the counter becomes 101,
        // passes 2 and is reset to -1 with no result shown.
        if (keyInfo.getManageOpt() == ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS||keyInfo.getManageOpt()==ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL) {
            cardStep = 2;
            step = cardStep;
        }
        if (keyInfo.getManageOpt()==ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL){
            cardStep=100;
            step=cardStep;
        }
        // The card icon takes the phone icon's place inside the shared phone section.
        resultLayout.setVisibility(View.GONE);
        fingerFinishLayout.setVisibility(View.GONE);
        fingerAuthLayout.setVisibility(View.GONE);
        phoneAuthLayout.setVisibility(View.VISIBLE);
        phoneIcon.setVisibility(View.GONE);
        remarkText.setVisibility(View.VISIBLE);
        remarkText.setText(R.string.p_auth_card_checking);
        cardIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.auth_card_01));
        cardIcon.setVisibility(View.VISIBLE);

        // Normal progression takes four calls: -1 sends the auth command and falls through to case
        // 0 for its status text, 0 only updates text, 1 sends a heartbeat, 2 shows the outcome.
        // cardStep rises after the switch through -1, 0, 1, 2 to 3, which triggers the reset.
        switch (step) {
            /**
             * 首次发送请求授权
             */
            case -1:
                // The lock user id is attached to the key only when a user exists, so the auth
                // command carries it when known.
                if (lockUser!=null){
                    keyInfo.setLockUserId(lockUser.getLockUserId());
                }
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 3, CommandBuilder.buildAuthCommand(authOpt,keyInfo));
            case 0:
                titleText.setText(R.string.p_auth_card_key);
                statusRemarkText.setText(R.string.p_auth_card_checking_2);
                break;
            /**
             * 已经获取授权，发送心跳包
             */
            case 1:
                statusRemarkText.setText(R.string.p_auth_card_checked);
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 5, CommandBuilder.buildHeartbeatCommand(0));
                break;
            /**
             * 获取授权结束
             */
            case 2:
                // The add-key command goes out only when the user was just created with a key
                // added and the key is not yet marked success; arriving here through the success
                // shortcut therefore skips it.
                if (lockUser!=null&&lockUser.getManageOpt()==ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS
                        &&keyInfo.getManageOpt()!=ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS) {
                    keyInfo.setLockUserId(lockUser.getLockUserId());
                    BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 11, CommandBuilder.buildAddKeyCommand(keyInfo));
                }
                // The edit code is the result: 0 shows the key's display name and reports
                // AUTH_RESULT without finishing, 1 only shows a toast, and any other value changes
                // nothing on screen.
                if (result == 0) {
                    /**
                     * 添加成功
                     */
                    phoneAuthLayout.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);
                    resultIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.p_add_card_key_icon));
                    resultText.setText(keyInfo.getDisplayName());
                    this.keyInfo = keyInfo;
                    // Marked success before the callback, but the reset below sets it back to
                    // MANAGE_NORMAL within this same call, since cardStep always passes 2 after
                    // this case.
                    this.keyInfo.setManageOpt(ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS);
                    callback.onAuthResult(lockUser, this.keyInfo, AuthOpt.AUTH_RESULT, false,false);
                } else if (result == 1) {
                    /**
                     * 添加失败
                     */
                    ToastUtils.show("添加失败");
                }
                // Re-arms the phone confirmation dialog for a later phone-mode start.
                pending = true;
                break;
            default:
                break;
        }
        /**
         * 步骤结束后重置，退出认证
         */
        cardStep++;
        // Past the last step the counter returns to -1 for the next key, the dialog closes and a
        // waiting back request is completed.
        if (cardStep > 2) {
            cardStep = -1;
            keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
            dismissAuthDialog();
            if (backRequested) {
                finishAuth();
            }
        }
    }

    /**
     * IC卡授权
     * @param step
     * @param result
     * @param keyInfo
     */
    private void handleIcCardAuth(int step, int result, KeyInfo keyInfo) {
        // Same four-step machine as the card handler, with IC-card title, icon and status strings.
        titleText.setText(R.string.p_auth_ic_card_key);
        // Success or failure markers jump to the final step or to the no-match step 100, exactly
        // as in the card handler.
        if (keyInfo.getManageOpt() == ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS||keyInfo.getManageOpt()==ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL) {
            cardStep = 2;
            step = cardStep;
        }
        if (keyInfo.getManageOpt()==ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL){
            cardStep=100;
            step=cardStep;
        }
        resultLayout.setVisibility(View.GONE);
        fingerFinishLayout.setVisibility(View.GONE);
        fingerAuthLayout.setVisibility(View.GONE);
        phoneAuthLayout.setVisibility(View.VISIBLE);
        phoneIcon.setVisibility(View.GONE);
        remarkText.setVisibility(View.VISIBLE);
        remarkText.setText(R.string.p_auth_card_checking);
        cardIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.auth_ic_card_01));
        cardIcon.setVisibility(View.VISIBLE);

        // cardStep is shared by all three card-style handlers, so switching among those modes
        // mid-flow continues from the step the other mode reached.
        switch (step) {
            /**
             * 首次发送请求授权
             */
            case -1:
                if (lockUser!=null){
                    keyInfo.setLockUserId(lockUser.getLockUserId());
                }
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 3, CommandBuilder.buildAuthCommand(authOpt,keyInfo));
            case 0:
                titleText.setText(R.string.p_auth_ic_card_key);
                statusRemarkText.setText(R.string.p_auth_ic_card_checking_2);
                break;
            /**
             * 已经获取授权，发送心跳包
             */
            case 1:
                statusRemarkText.setText(R.string.p_auth_ic_card_checked);
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 5, CommandBuilder.buildHeartbeatCommand(0));
                break;
            /**
             * 获取授权结束
             */
            case 2:
                if (lockUser!=null&&lockUser.getManageOpt()==ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS
                        &&keyInfo.getManageOpt()!=ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS) {
                    keyInfo.setLockUserId(lockUser.getLockUserId());
                    BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 11, CommandBuilder.buildAddKeyCommand(keyInfo));
                }
                if (result == 0) {
                    /**
                     * 添加成功
                     */
                    phoneAuthLayout.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);
                    resultIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.p_add_card_key_icon));
                    resultText.setText(keyInfo.getDisplayName());
                    this.keyInfo = keyInfo;
                    this.keyInfo.setManageOpt(ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS);
                    callback.onAuthResult(lockUser, this.keyInfo, AuthOpt.AUTH_RESULT, false,false);
                } else if (result == 1) {
                    /**
                     * 添加失败
                     */
                    ToastUtils.show("添加失败");
                }
                pending = true;
                break;
            default:
                break;
        }
        /**
         * 步骤结束后重置，退出认证
         */
        cardStep++;
        if (cardStep > 2) {
            cardStep = -1;
            keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
            dismissAuthDialog();
            if (backRequested) {
                finishAuth();
            }
        }
    }

    /**
     * 华为pay卡授权
     */
    private void handleHuaweiPayAuth(int step, int result, KeyInfo keyInfo) {
        // Pay-card variant of the card machine, with its own title, icon and status strings and
        // the same shared cardStep.
        titleText.setText(R.string.p_auth_huawei_pay);
        if (keyInfo.getManageOpt() == ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS||keyInfo.getManageOpt()==ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL) {
            cardStep = 2;
            step = cardStep;
        }
        if (keyInfo.getManageOpt()==ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL){
            cardStep=100;
            step=cardStep;
        }
        resultLayout.setVisibility(View.GONE);
        fingerFinishLayout.setVisibility(View.GONE);
        fingerAuthLayout.setVisibility(View.GONE);
        phoneAuthLayout.setVisibility(View.VISIBLE);
        phoneIcon.setVisibility(View.GONE);
        remarkText.setVisibility(View.VISIBLE);
        remarkText.setText(R.string.p_auth_card_checking);
        cardIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.auth_huawei_pay_01));
        cardIcon.setVisibility(View.VISIBLE);

        // As in the other card handlers, case -1 sends the auth command and falls through to case
        // 0 for its status text.
        switch (step) {
            /**
             * 首次发送请求授权
             */
            case -1:
                if (lockUser!=null){
                    keyInfo.setLockUserId(lockUser.getLockUserId());
                }
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 3, CommandBuilder.buildAuthCommand(authOpt,keyInfo));
            case 0:
                titleText.setText(R.string.p_auth_huawei_pay);
                statusRemarkText.setText(R.string.p_auth_huawei_pay_checking_2);
                break;
            /**
             * 已经获取授权，发送心跳包
             */
            case 1:
                statusRemarkText.setText(R.string.p_auth_huawei_pay_checked);
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 5, CommandBuilder.buildHeartbeatCommand(0));
            /**
             * 获取授权结束
             */
            case 2:
                if (lockUser!=null&&lockUser.getManageOpt()==ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS
                        &&keyInfo.getManageOpt()!=ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS) {
                    keyInfo.setLockUserId(lockUser.getLockUserId());
                    BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 11, CommandBuilder.buildAddKeyCommand(keyInfo));
                }
                if (result == 0) {
                    /**
                     * 添加成功
                     */
                    phoneAuthLayout.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);
                    resultIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.p_add_card_key_icon));
                    resultText.setText(keyInfo.getDisplayName());
                    this.keyInfo = keyInfo;
                    this.keyInfo.setManageOpt(ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS);
                    callback.onAuthResult(lockUser, this.keyInfo, AuthOpt.AUTH_RESULT, false,false);
                } else if (result == 1) {
                    /**
                     * 添加失败
                     */
                    ToastUtils.show("添加失败");
                }
                pending = true;
                break;
            default:
                break;
        }
        /**
         * 步骤结束后重置，退出认证
         */
        cardStep++;
        // Here the counter resets once it passes 1: starting from -1, the first two calls leave it
        // at 0 and then 1, and the third raises it to 2 and resets it; the success shortcut sets
        // 2, which becomes 3 and also resets.
        if (cardStep > 1) {
            cardStep = -1;
            keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
            dismissAuthDialog();
            if (backRequested) {
                finishAuth();
            }
        }
    }
    /**
     * 指纹授权
     *
     * @param step
     * @param result
     * @param keyInfo
     */
    private void handleFingerAuth(int step, int result, KeyInfo keyInfo) {
        // Unlike the card handlers, only the success marker jumps to step 3. The failure marker
        // sets 100, which matches no case and is not incremented, so the check after the switch
        // resets it at once.
        titleText.setText(R.string.p_auth_card_key);
        if (keyInfo.getManageOpt() == ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS) {
            fingerStep = 3;
            step = fingerStep;
        }
        if (keyInfo.getManageOpt()==ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL){
            fingerStep=100;
            step=fingerStep;
        }

        resultLayout.setVisibility(View.GONE);
        fingerFinishLayout.setVisibility(View.GONE);
        fingerAuthLayout.setVisibility(View.VISIBLE);
        phoneAuthLayout.setVisibility(View.GONE);
        titleText.setText(R.string.p_auth_finger_key);
        // Each case increments fingerStep itself, so the default branch leaves it unchanged.
        // Normal order takes five calls: -1 sends the auth command, 0 to 2 advance the fingerprint
        // image, 1 and 2 also send heartbeats, and 3 shows the outcome and brings the counter to
        // 4.
        switch (step) {
            /**
             * 首次发送请求授权
             */
            case -1:
                fingerCheckText.setText(R.string.p_user_finger_find);
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 3, CommandBuilder.buildAuthCommand(authOpt,keyInfo));
                fingerStep++;
                break;
            case 0:
                fingerCheckText.setText(R.string.p_user_finger_find);
                findFingerLayout.setVisibility(View.VISIBLE);
                fingerStepIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.auth_fingerprint01));
                fingerStep++;
                break;
            case 1:
                fingerCheckText.setText(R.string.p_user_finger_find);
                findFingerLayout.setVisibility(View.VISIBLE);
                fingerStepIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.auth_fingerprint02));
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 5, CommandBuilder.buildHeartbeatCommand(0));
                fingerStep++;
                break;
            /**
             * 已获取授权
             */
            case 2:
                findFingerLayout.setVisibility(View.VISIBLE);
                fingerStepIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.auth_fingerprint03));
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 5, CommandBuilder.buildHeartbeatCommand(0));
                fingerStep++;
                break;
            case 3:
                findFingerLayout.setVisibility(View.GONE);
                fingerFinishLayout.setVisibility(View.VISIBLE);
                // Any non-zero edit code counts as failure here, whereas the card and phone
                // handlers act only on 0 and 1.
                if (result == 0) {
                    /**
                     * 添加成功
                     */
                    fingerStepIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.auth_fingerprint04));
                    resultIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.p_add_finger_key_icon));
                    // The serial is shown upper-cased and only when present; otherwise the result
                    // text keeps whatever it held before.
                    if (keyInfo.getSn() != null) {
                        resultText.setText(keyInfo.getSn().toUpperCase());
                    }
                    this.keyInfo = keyInfo;
                    this.keyInfo.setManageOpt(ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS);
                    callback.onAuthResult(lockUser, this.keyInfo, AuthOpt.AUTH_RESULT,false,false);
                } else if (result != 0) {
                    ToastUtils.show("添加失败");
                    keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
                    // On failure the key is reset and the host is sent back to key-type selection
                    // with finish set.
                    callback.onAuthResult(lockUser, keyInfo, AuthOpt.AUTH_KEY_TYPE, true,false);
                }
                fingerStep++;
                break;
            default:
                break;
        }
        // After step 3 the counter is 4, or 100 from the failure marker; either way it returns to
        // -1.
        if (fingerStep > 3) {
            fingerStep = -1;
            keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
            dismissAuthDialog();
            if (backRequested) {
                finishAuth();
            }
        }
    }

    /**
     * 手机授权
     *
     * @param step
     * @param result
     * @param keyInfo
     */
    private void handlePhoneAuth(int step, int result, KeyInfo keyInfo) {
        // Phone steps start at 0, matching the field's initial value and resetState; in phone mode
        // step 0 is the one run by the dialog's confirm button.
        LogUtils.log("step-->"+step+" result-->"+result+" keyInfo-->"+keyInfo.toString());
        // Success or failure markers jump to step 2 or to the no-match step 100, as in the card
        // handlers; 100 becomes 101 below and resets the counter to 0.
        if (keyInfo.getManageOpt() == ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS||keyInfo.getManageOpt()==ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL) {
            phoneStep=2;
            step=phoneStep;
        }
        if (keyInfo.getManageOpt()==ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL){
            phoneStep=100;
            step=phoneStep;
        }
        switch (step) {
            /**
             * 首次发送请求授权
             */
            case 0:
                // Starts the waiting frame animation that step 2 or the reset stops.
                showPhoneLoading();
                titleText.setText(R.string.p_add_lock_manage_guide_title_2);
                remarkText.setVisibility(View.VISIBLE);
                statusRemarkText.setText(R.string.p_auth_phone_checking_2);
                if (lockUser!=null){
                    keyInfo.setLockUserId(lockUser.getLockUserId());
                }
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 3, CommandBuilder.buildAuthCommand(authOpt,keyInfo));
                break;
            /**
             * 已经获取授权
             */
            case 1:
                statusRemarkText.setText(R.string.p_auth_phone_checking_2);
                break;
            /**
             * 获取授权结束
             */
            case 2:
                hidePhoneLoading();
                // Result 0 shows the upper-cased serial and reports AUTH_RESULT without finishing;
                // 1 only shows a toast; any other code changes nothing on screen.
                if (result == 0) {
                    /**
                     * 添加成功
                     */
                    phoneAuthLayout.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);
                    resultIcon.setImageDrawable(getActivity().getDrawable(R.mipmap.p_add_phone_key_icon));
                    if (keyInfo.getSn() != null) {
                        resultText.setText(keyInfo.getSn().toUpperCase());
                    }
                    this.keyInfo = keyInfo;
                    this.keyInfo.setManageOpt(ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS);
                    callback.onAuthResult(lockUser, this.keyInfo, AuthOpt.AUTH_RESULT,false,false);
                } else if (result == 1) {
                    /**
                     * 添加失败
                     */
                    ToastUtils.show("添加失败");
                }
                break;
            default:
                break;
        }
        phoneStep++;
        // This does not touch pending, so after a completed phone flow the next phone-mode start
        // skips the dialog unless resetState or a card handler's final step has set pending again.
        if (phoneStep > 2) {
            phoneStep=0;
            hidePhoneLoading();
            keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
            dismissAuthDialog();
            if (backRequested) {
                finishAuth();
            }
        }
    }

    /**
     * Must be called before any step reports a result, since the fragment never checks the
     * callback for null.
     */
    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // A back tap marks the request, shows the wait dialog and starts the timer; the flow then
        // ends when a step handler reaches its reset with backRequested set, or when the timer
        // runs out.
        switch (v.getId()) {
            case R.id.durian_back_image:
                backRequested=true;
                showDialog(9);
                startTimer();
                break;
            // The finger finish button always leaves to key-type selection with finish set,
            // whatever the outcome.
            case R.id.auth_finger_finish_btn:
                callback.onAuthResult(lockUser, keyInfo, AuthOpt.AUTH_KEY_TYPE, true,false);
                break;
            case R.id.auth_finish_btn:
                // The choice depends on the key's manage option at tap time: success finishes
                // toward key-type selection, any other value returns to user selection without
                // finishing.
                if (keyInfo.getManageOpt() == ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS) {
                    callback.onAuthResult(lockUser, keyInfo, AuthOpt.AUTH_KEY_TYPE, true,false);
                } else {
                    callback.onAuthResult(lockUser, keyInfo, AuthOpt.SELECT_USER_TO_ADD, false,false);
                }
                break;
            default:
                break;
        }
    }
    private void startTimer() {
        // Timer and task are created only when missing; stopTimer nulls both so a later back tap
        // gets fresh ones. Delay 0 makes the first tick, and so the first cancel command,
        // immediate.
        if (timer == null) {
            timer = new Timer();
        }
        if (timeoutTask == null) {
            timeoutTask = new TimeoutTask();
        }
        timer.schedule(timeoutTask, 0, timerPeriod);
    }
    private void stopTimer() {
        // Cancelling the task and the timer stops further ticks, though messages already posted to
        // the handler are still delivered.
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        timeoutTask = null;
    }

    /**
     * Runs on the Timer's own thread; it only counts and posts, leaving commands and view changes
     * to the main-thread handler.
     */
    class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.i(tag, "请求忽略本次操作...");
            elapsedTicks++;
            handler.sendEmptyMessage(9);
        }
    }

    private void finishAuth() {
        // Clears the back request and tick count, stops the timer and rewinds every step counter
        // before telling the host where to go, so a new flow starts from the first step.
        backRequested=false;
        elapsedTicks=0;
        stopTimer();
        resetState();
        // A user in the add-key-success state, or the self-phone mode, goes back to the main
        // screen; every other case returns to key-type selection, and finish is true in all three
        // calls.
        if (lockUser!=null&&lockUser.getManageOpt()==ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS){
            callback.onAuthResult(lockUser, keyInfo, AuthOpt.BACK_TO_MAIN, true,false);
        } else {
            if (authOpt==AuthOpt.SELECT_AUTH_SELF_PHONE){
                callback.onAuthResult(lockUser, keyInfo, AuthOpt.BACK_TO_MAIN, true,false);
            } else {
                callback.onAuthResult(lockUser, keyInfo, AuthOpt.AUTH_KEY_TYPE, true,false);
            }
        }
    }

    /**
     * 重置状态
     */
    private void resetState() {
        // Restores each counter to its field initializer: card and finger start at -1, phone at 0.
        pending = true;
        fingerStep = -1;
        phoneStep = 0;
        cardStep = -1;
    }
    /**
     * 关闭弹窗
     */
    private void dismissAuthDialog() {
        // Only a showing dialog is closed; its references are then nulled so the next showDialog
        // inflates a fresh view and dialog. Exceptions from dismiss are caught and printed.
        if (authDialog != null && authDialog.isShowing()) {
            if (animationView!=null){
                animationView.cancelAnimation();
            }
            try {
                authDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            authDialog = null;
            dialogView = null;
        }
    }
    /**
     * Stops the frame animation when one was started and hides the icon; it runs at phone step 2
     * and again on the phone reset.
     */
    private void hidePhoneLoading(){
        if (waitAnimation!=null){
            waitAnimation.stop();
        }
        waitIcon.setVisibility(View.GONE);
    }
    private void showPhoneLoading(){
        waitIcon.setVisibility(View.VISIBLE);
        // The background resource must be an animation-list drawable for the cast to
        // AnimationDrawable below to succeed.
        waitIcon.setBackgroundResource(R.drawable.text_waite_remote_task_3);
        waitAnimation = (AnimationDrawable) waitIcon.getBackground();
        waitAnimation.start();
        waitIcon.setVisibility(View.VISIBLE);
    }
    /**
     * 显示弹窗
     * @param type
     */
    private void showDialog(int type) {
        // Type 0 shows nothing. The dialog is built only when dialogView is null: full width,
        // centred, and closable only through its buttons because cancel and outside touch are
        // turned off.
        if (type != 0) {
            if (dialogView == null) {
                dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.selected_key_to_add_dialog, null);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int windowWidth = displayMetrics.widthPixels;
                int windowHeight = displayMetrics.heightPixels;

                authDialog = new Dialog(getActivity(), R.style.popup_dialog);
                Window dialogWindow = authDialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setAttributes(lp);
                authDialog.setCanceledOnTouchOutside(false);
                authDialog.setCancelable(false);
                // requestWindowFeature has to come before setContentView, as Dialog requires.
                authDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                authDialog.setContentView(dialogView, new ViewGroup.LayoutParams(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Views are looked up again on every call and reset to the default layout, with the
            // normal section visible and the cancel section hidden, before the type switch adjusts
            // them.
            userDataLayout = (LinearLayout) dialogView.findViewById(R.id.user_data_ly);
            userDataLayout.setVisibility(View.VISIBLE);
            warningTitle = (TextView) dialogView.findViewById(R.id.warning_title);
            animationView = (LottieAnimationView) dialogView.findViewById(R.id.animation_view_2);
            authErrorRemind = (TextView) dialogView.findViewById(R.id.auth_error_remind);
            cancelButton = (TextView) dialogView.findViewById(R.id.cancel_del);
            cancelButton.setOnClickListener(this);
            submitButton = (TextView) dialogView.findViewById(R.id.submit_del);
            divider = dialogView.findViewById(R.id.line1);
            divider.setVisibility(View.VISIBLE);

            normalAuthLayout=(RelativeLayout) dialogView.findViewById(R.id.normal_auth_ly);
            normalAuthLayout.setVisibility(View.VISIBLE);
            cancelAuthLayout=(RelativeLayout) dialogView.findViewById(R.id.cancel_auth_ly);
            cancelAuthLayout.setVisibility(View.GONE);
            animationView = (LottieAnimationView) dialogView.findViewById(R.id.animation_view_2);

            // Type 9 is the cancel wait with the looping animation and the normal section hidden;
            // 110 and 112 are the phone confirmation and differ only in their message text; any
            // other non-zero type shows the default layout.
            switch (type) {
                case 9:
                    normalAuthLayout.setVisibility(View.GONE);
                    cancelAuthLayout.setVisibility(View.VISIBLE);
                    playLoadingAnimation();
                    break;

                case 110:
                    warningTitle.setText(R.string.p_lock_del_user_data);
                    warningTitle.setVisibility(View.GONE);
                    authErrorRemind.setText(R.string.p_ble_auth_phone_tx);
                    cancelButton.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    submitButton.setText(R.string.window_confirm);
                    // Declining closes the dialog and ends the whole flow through finishAuth.
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAuthDialog();
                            finishAuth();
                        }
                    });
                    submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The phone step runs before the dismiss. The step may already have
                            // dismissed the dialog, which dismissAuthDialog tolerates because it
                            // checks for null and for showing.
                            handlePhoneAuth(phoneStep,keyInfo.getEditCode(),keyInfo);
                            dismissAuthDialog();
                        }
                    });
                    break;
                case 112:
                    warningTitle.setText(R.string.p_lock_del_user_data);
                    warningTitle.setVisibility(View.GONE);
                    authErrorRemind.setText(R.string.p_ble_auth_phone_tx_2);
                    cancelButton.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAuthDialog();
                            finishAuth();
                        }
                    });
                    submitButton.setText(R.string.window_confirm);
                    submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handlePhoneAuth(phoneStep,keyInfo.getEditCode(),keyInfo);
                            dismissAuthDialog();
                        }
                    });
                    break;
            }
            // Called even when the dialog was reused, so a second call while it is showing only
            // rebinds its content.
            authDialog.show();
        }
    }
    private void playLoadingAnimation(){
        // A running animation is cancelled first so the new load and play start fresh.
        if (animationView.isAnimating()){
            animationView.cancelAnimation();
        }
        animationView.setAnimation("remote_task_loading.json");
        animationView.loop(true);
        animationView.playAnimation();
    }
    /**
     * Single entry point for every outcome: authOpt tells the host which screen comes next
     * (AUTH_RESULT, AUTH_KEY_TYPE, SELECT_USER_TO_ADD or BACK_TO_MAIN), finish says whether the
     * flow is over, and every call in this fragment passes isLogin as false.
     */
    public interface AuthCallback {

        void onAuthResult(LockUser lockUser, KeyInfo keyInfo, AuthOpt authOpt, boolean finish,boolean isLogin);
    }


}
