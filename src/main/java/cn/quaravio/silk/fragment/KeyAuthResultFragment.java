/*
 * Shows the outcome of adding a key to a lock and hands the next step to an AuthResultListener.
 * The arguments hold a LockUser, a KeyInfo and optionally a lock serial; onActivityCreated calls
 * showResult, and updateAuthInfo and updateAuthInfoWithSn call it again with new data. For key
 * types "1" and "2", showResult either reports to the listener at once or shows a dialog whose
 * buttons choose the next step, with resultShown keeping that dialog from being shown twice. For
 * types "3" to "7" it shows an icon and text and starts a countdown. A Timer decrements countDown
 * each second and posts CODE_TIME_OUT to a Handler, which updates the text and calls onBack once
 * the count drops below zero.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.utils.DialogUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.KeyStateUtils;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class KeyAuthResultFragment extends BasePFragment implements View.OnClickListener {

    private static final int CODE_TIME_OUT = 666;                        // 超时
    /**
     * Set when a phone-key result dialog is built, so later showResult calls for types "1" and "2"
     * return early; the 181 success branch does not set it.
     */
    private boolean resultShown = false;
    /**
     * True between startCountDown and stopCountDown; it keeps a repeated showResult from starting
     * a second Timer.
     */
    private boolean countDownRunning = false;
    private ImageView keyTypeIcon;
    private ImageView huaweiKeyIcon;

    private LinearLayout phoneTitleLayout;

    private TextView countDownText;    // 倒计时
    private TextView finishButton;
    private TextView exitManageButton;
    private TextView resultText;

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Reset to 6 by startCountDown; the first tick makes it 5, matching the 5 shown before any
     * tick arrives.
     */
    private int countDown = 6;
    /**
     * Must be set before onActivityCreated, since showResult calls it without a null check.
     */
    private AuthResultListener listener;
    /**
     * certId is read in showResult and compared with the key serial when finish is clicked, so
     * that click relies on showResult having run.
     */
    private String certId, lockSn;
    private LockUser lockUser;
    private KeyInfo keyInfo;
    public void setListener(AuthResultListener listener) {
        this.listener = listener;
    }
    /**
     * Created in the field initializer, so it is bound to the looper of the thread that constructs
     * the fragment; CountDownTask posts to it so view updates happen there and not on the Timer
     * thread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_TIME_OUT:
                    // Example: ticks post countDown 5, 4, 3, 2, 1 and 0, each shown as text; the
                    // tick that makes it -1 stops the Timer and navigates back, about six seconds
                    // after start.
                    if (countDown >= 0) { // 等0秒后开始下一步操作
                        try {
                            // getString needs the fragment to be attached; the catch keeps a tick
                            // that arrives after detach from crashing.
                            String text = String.format(getString(R.string.auth_finished_result_count_down), String.valueOf(countDown));
                            countDownText.setText(Html.fromHtml(text));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        stopCountDown();
                        navigateBack();
                    }
                    break;

            }
            super.handleMessage(msg);
        }
    };


    /**
     * onResultShown follows every showResult that does not return early, onAuthOption names the
     * next screen, and onBack serves the countdown and the exit button.
     */
    public interface AuthResultListener {
        void onResultShown();

        void onAuthOption(AuthOpt opt, boolean selfBack, boolean result);

        void onBack();
    }

    public static KeyAuthResultFragment newInstance(LockUser lockUser, KeyInfo keyInfo) {
        Bundle args = new Bundle();
        args.putSerializable("LockUser", lockUser);
        args.putSerializable("KeyInfo", keyInfo);
        KeyAuthResultFragment fragment = new KeyAuthResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also stores the lock serial that showResult passes to KeyStateUtils.checkLock; the plain
     * newInstance leaves lockSn null.
     */
    public static KeyAuthResultFragment newInstanceWithSn(LockUser lockUser, KeyInfo keyInfo, String lockSn){
        Bundle args = new Bundle();
        args.putSerializable("LockUser", lockUser);
        args.putSerializable("KeyInfo", keyInfo);
        args.putString("LockSn",lockSn);
        KeyAuthResultFragment fragment = new KeyAuthResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only arguments set by the two factory methods are read; without them all three fields
        // stay null.
        if (getArguments() != null) {
            lockUser = (LockUser) getArguments().getSerializable("LockUser");
            keyInfo = (KeyInfo) getArguments().getSerializable("KeyInfo");
            lockSn = getArguments().getString("LockSn");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the views bound in bindViews exist when showResult uses
        // them.
        super.onActivityCreated(savedInstanceState);
        // 展示授权结果
        showResult(1);
    }

    private synchronized void showResult(int type) {
        // The preference key is the fixed prefix plus the current user id, e.g. user id u1 reads
        // phone_unlock_cert_id_u1.
        certId = PrefUtils.getString("phone_unlock_cert_id_" + PrefUtils.getString("user_unique_id"));
        certId = FileUtils.formatSn(certId);
        finishButton.setText(R.string.other_setting_finish);
        // The initial text always shows 5, the value countDown reaches on the first tick.
        String text = String.format(getString(R.string.auth_finished_result_count_down), String.valueOf(5));


        // keyType must not be null, since a switch on a null String throws NullPointerException;
        // "1" to "7" map to 0 to 6 and any other string leaves -1, which matches no case below and
        // runs only the lines after the switch.
        String keyType = keyInfo.getKeyType();
        int keyTypeIndex = -1;
        switch (keyType) {
            case "1":
                keyTypeIndex = 0;
                break;
            case "2":
                keyTypeIndex = 1;
                break;
            case "3":
                keyTypeIndex = 2;
                break;
            case "4":
                keyTypeIndex = 3;
                break;
            case "5":
                keyTypeIndex = 4;
                break;
            case "6":
                keyTypeIndex = 5;
                break;
            case "7":
                keyTypeIndex = 6;
                break;
        }

        // Indexes 0 and 1 (types "1" and "2") take the phone-key branch; indexes 2 to 6 each pick
        // an icon and text, show the countdown and start it if not already running.
        switch (keyTypeIndex) {
            case 0:
            case 1:
                countDownText.setVisibility(View.GONE);
                exitManageButton.setVisibility(View.GONE);

                keyTypeIcon.setVisibility(View.VISIBLE);
                huaweiKeyIcon.setVisibility(View.GONE);
                phoneTitleLayout.setVisibility(View.VISIBLE);

                finishButton.setText(R.string.auth_phone_finished_result_3);
                // For editCode 181 a passing checkLock reports TO_MANAGE at once with a toast and
                // no dialog, repeating on each call; a failing check shows the lock-exists dialog
                // once.
                if (keyInfo.getEditCode() == 181) {
                    if (KeyStateUtils.checkLock(lockSn)) {
                        keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.auth_lock_success_icon));
                        resultText.setText(R.string.auth_phone_finished_result_4);
                        ToastUtils.show(getString(R.string.auth_phone_finished_result_5));
                        listener.onAuthOption(AuthOpt.TO_MANAGE, true, false);
                    } else if (!resultShown) {
                        resultShown = true;
                        keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.auth_lock_fail_icon));
                        resultText.setText(R.string.auth_phone_finished_result_2);
                        // Confirm goes to management and cancel back to the main screen; both
                        // dismiss the dialog first.
                        dialog = DialogUtils.showTitleDialog(
                                getContext(),
                                "提示",
                                getString(R.string.lock_exist),
                                "确定",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dismissDialog();
                                        listener.onAuthOption(AuthOpt.TO_MANAGE, true, false);
                                    }
                                },
                                "取消",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dismissDialog();
                                        listener.onAuthOption(AuthOpt.BACK_TO_MAIN, true, false);
                                    }
                                }
                        );
                    } else {
                        // 结果已展示过，不再处理
                        return;
                    }
                } else if (!resultShown) {
                    resultShown = true;
                    boolean certIdEquals = KeyStateUtils.checkLock(lockSn);
                    if (certIdEquals) {
                        keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.auth_lock_success_icon));
                    } else {
                        keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.auth_lock_success_icon));
                    }

                    resultText.setText(R.string.auth_phone_finished_result_1);
                    dialog = DialogUtils.showDialog(
                            getContext(),
                            getString(R.string.auth_phone_success_dialog_contetnt),
                            "确定",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dismissDialog();
                                    listener.onAuthOption(AuthOpt.TO_MANAGE, true, false);
                                }
                            },
                            "取消",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dismissDialog();
                                    listener.onAuthOption(AuthOpt.BACK_TO_MAIN, true, false);
                                }
                            }
                    );
                } else {
                    // 结果已展示过，不再处理
                    return;
                }
                break;
            case 2:
                countDownText.setVisibility(View.VISIBLE);
                exitManageButton.setVisibility(View.VISIBLE);
                countDownText.setText(Html.fromHtml(text));
                // A running countdown is left alone, so an update does not reset it to 6.
                if (!countDownRunning) {
                    startCountDown();
                }
                keyTypeIcon.setVisibility(View.VISIBLE);
                huaweiKeyIcon.setVisibility(View.GONE);
                keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.card_icon));
                resultText.setText(
                        R.string.p_add_auth_key_card_result);
                break;
            case 3:
                countDownText.setVisibility(View.VISIBLE);
                exitManageButton.setVisibility(View.VISIBLE);
                countDownText.setText(Html.fromHtml(text));
                if (!countDownRunning) {
                    startCountDown();
                }
                keyTypeIcon.setVisibility(View.VISIBLE);
                huaweiKeyIcon.setVisibility(View.GONE);
                keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_add_finger_key_icon));
                resultText.setText(
                        R.string.p_add_auth_key_finger_result);
                break;
            case 4:
                countDownText.setVisibility(View.VISIBLE);
                exitManageButton.setVisibility(View.VISIBLE);
                countDownText.setText(Html.fromHtml(text));
                if (!countDownRunning) {
                    startCountDown();
                }
                keyTypeIcon.setVisibility(View.VISIBLE);
                huaweiKeyIcon.setVisibility(View.GONE);
                keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_add_pwd_key_icon));
                resultText.setText(
                        R.string.p_add_auth_key_pwd_result);
                break;
            case 5:
                countDownText.setVisibility(View.VISIBLE);
                exitManageButton.setVisibility(View.VISIBLE);
                countDownText.setText(Html.fromHtml(text));
                if (!countDownRunning) {
                    startCountDown();
                }
                keyTypeIcon.setVisibility(View.GONE);
                huaweiKeyIcon.setVisibility(View.VISIBLE);
                // This type alone shows huaweiKeyIcon and hides keyTypeIcon.
                huaweiKeyIcon.setImageDrawable(getResources().getDrawable(R.mipmap.huaweipay_logo1));
                resultText.setText(
                        R.string.p_add_auth_key_huawei_result);
                break;
            case 6:
                countDownText.setVisibility(View.VISIBLE);
                exitManageButton.setVisibility(View.VISIBLE);
                countDownText.setText(Html.fromHtml(text));
                if (!countDownRunning) {
                    startCountDown();
                }
                keyTypeIcon.setVisibility(View.VISIBLE);
                huaweiKeyIcon.setVisibility(View.GONE);
                keyTypeIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_card_icon));
                resultText.setText(
                        R.string.p_add_auth_key_ic_card_result);
                break;

        }
        // Placed after the switch, this hides the exit button for every type that reaches it,
        // including those whose case made it visible above.
        exitManageButton.setVisibility(View.GONE);
        listener.onResultShown();
    }

    /**
     * Replaces the shown data and reruns showResult; lockSn keeps its earlier value, a phone-key
     * dialog already shown is not rebuilt and a running countdown continues.
     */
    public void updateAuthInfo(LockUser lockUser, KeyInfo keyInfo) {
        this.lockUser = lockUser;
        this.keyInfo = keyInfo;
        showResult(2);//进行更新
    }

    /**
     * Same as updateAuthInfo but also replaces the lock serial that checkLock reads.
     */
    public void updateAuthInfoWithSn(LockUser lockUser, KeyInfo keyInfo,String lockSn) {
        this.lockUser = lockUser;
        this.keyInfo = keyInfo;
        this.lockSn=lockSn;
        showResult(2);//进行更新
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key_auth_result, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        phoneTitleLayout = (LinearLayout) view.findViewById(R.id.phone_title_ly);

        keyTypeIcon = (ImageView) view.findViewById(R.id.key_type);

        huaweiKeyIcon = (ImageView) view.findViewById(R.id.huawei_key);

        exitManageButton = view.findViewById(R.id.exit_manage);
        countDownText = view.findViewById(R.id.auth_result_count_down);
        resultText = view.findViewById(R.id.auth_result_tx);
        finishButton = view.findViewById(R.id.finish);
        // Both buttons share onClick below, which tells them apart by view id.
        finishButton.setOnClickListener(this);
        exitManageButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.exit_manage:
                // The Timer is stopped before leaving so no later tick calls onBack a second time.
                stopCountDown();
                navigateBack();
                break;
            case R.id.finish:
                stopCountDown();
                // A user-add success goes to the user's key list; otherwise a phone key whose
                // serial equals certId ignoring case, e.g. AB12 and ab12, goes to management, and
                // anything else resets both manage options to MANAGE_NORMAL and returns to
                // key-type selection.
                if (lockUser != null && lockUser.getManageOpt() == ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS) {
                    listener.onAuthOption(AuthOpt.AUTH_TO_USER_KEY_LIST, true, false);
                } else {
                    //管理手机钥匙时候跳转到管理界面
                    if ((keyInfo.getKeyType().equals("1") || keyInfo.getKeyType().equals("2"))&&certId.equalsIgnoreCase(keyInfo.getSn())) {
                        listener.onAuthOption(AuthOpt.TO_MANAGE, true, false);
                        return;
                    }

                    if(keyInfo!=null)
                        keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
                    if(lockUser!=null)
                        lockUser.setManageOpt(ManageOpt.MANAGE_NORMAL);
                    listener.onAuthOption(AuthOpt.AUTH_KEY_TYPE, true, false);
                }
                break;
        }
    }

    public void navigateBack() {
        // Both the countdown end and the exit button leave through this single call to the
        // listener.
        listener.onBack();
    }

    /*初始化自动返回主界面*/
    private synchronized void startCountDown() {
        // Schedules the first tick after 1 ms and then one every 1000 ms on the Timer's own
        // thread; a cancelled Timer cannot schedule again, so each start makes a new one.
        LogUtils.debug("initTimeOutTask ---------");
        countDown = 6;
        timer = new Timer();
        timerTask = new CountDownTask();
        timer.schedule(timerTask, 1, 1000);
        countDownRunning = true;
    }

    private void stopCountDown() {
        // Running it when nothing is scheduled only clears the flag and the fields.
        countDownRunning = false;
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer = null;
        timerTask = null;
    }

    @Override
    public void onDestroy() {
        // The Timer is stopped first so no new tick is posted, then ticks already queued on the
        // handler are dropped.
        super.onDestroy();
        stopCountDown();
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * An inner class so it can reach countDown and handler; it only decrements and posts, leaving
     * view work to the handler.
     */
    class CountDownTask extends TimerTask {

        @Override
        public void run() {
            countDown--;

            // The -1 bound lets exactly one message past zero through, which the handler treats as
            // the end; later ticks post nothing.
            if (countDown >= -1) {
                handler.sendEmptyMessage(CODE_TIME_OUT);
            }

        }
    }
}
