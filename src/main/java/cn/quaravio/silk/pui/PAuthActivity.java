/*
 * Runs a step-by-step wizard that adds a phone, card, fingerprint or password key to a lock user
 * by swapping fragments inside one container. All fragments share the fields authOpt, lockUser,
 * keyInfo, keyInfos and lockUsers. Fragment callbacks write those fields and post a message to the
 * handler, which redraws the chosen step through showAuthStep. Parsed lock replies arrive in
 * onManageMessage and update the same fields, and errors are shown in one reusable dialog built by
 * showAuthKeyWindow. The flow ends by finishing the activity, either plainly or with the KeyInfo
 * set as the RESULT_OK result.
 */
package cn.quaravio.silk.pui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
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
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockNetTask;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.enums.GuideOpt;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.fragment.KeyAuthResultFragment;
import cn.quaravio.silk.fragment.PAuthKeyFragment;
import cn.quaravio.silk.fragment.PEditNameFragment;
import cn.quaravio.silk.fragment.PHuaweiTipsFragment;
import cn.quaravio.silk.fragment.PPwdSetFragment;
import cn.quaravio.silk.fragment.PSelectAddKeyFragment;
import cn.quaravio.silk.fragment.PSelectCardTypeFragment;
import cn.quaravio.silk.fragment.PSelectHuaweiTipFragment;
import cn.quaravio.silk.fragment.PSelectUserToAddFragment;
import cn.quaravio.silk.fragment.PUnsupportHuaweiPayTipFragment;
import cn.quaravio.silk.frame.BaseManageActivity;
import cn.quaravio.silk.db.LockUserStore;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.service.SilkPush;
import cn.quaravio.silk.utils.BluetoothStateUtil;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.LockInfoUtils;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.StatusBarTinter;
import cn.quaravio.silk.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户添加/授权界面
 */
public class PAuthActivity extends BaseManageActivity implements View.OnClickListener {

    /**
     * Users of this lock. The list is replaced from the local store (stopCountdown) or from reply
     * 82, and grows on reply 84 and in onOptSubmit. It feeds the user picker, the max-user check
     * and the default user names.
     */
    private ArrayList<LockUser> lockUsers = new ArrayList<LockUser>();
    /**
     * Keys already on the lock. The intent extra sets the list first and reply 2 replaces it. Its
     * size becomes the per-type key count in dismissCountdownDialog, and its display names block
     * reuse in assignDisplayName.
     */
    private ArrayList<KeyInfo> keyInfos = new ArrayList<KeyInfo>();
    /**
     * Last result code parsed from replies 28, 46, 114, 115 or 146.
     */
    private int resultCode;
    /**
     * The initial instances are replaced by the intent extras in refreshLockTimeout, so these
     * fields are null whenever the caller did not supply "LockUser" or "KeyInfo".
     */
    private LockUser lockUser = new LockUser();
    private KeyInfo keyInfo = new KeyInfo();
    private final String tag = PAuthActivity.class.getSimpleName();

    /**
     * Each step fragment is created and added on the first showAuthStep for its step, then reused
     * through show(). A null field means the step has never been shown, so hideAllFragments skips
     * it.
     */
    private PSelectAddKeyFragment selectAddKeyFragment;
    private PSelectCardTypeFragment selectCardTypeFragment;
    private PAuthKeyFragment authKeyFragment;
    private PEditNameFragment editNameFragment;
    private PHuaweiTipsFragment huaweiTipsFragment;
    private PSelectHuaweiTipFragment selectHuaweiTipFragment;
    private PPwdSetFragment pwdSetFragment;
    private PSelectUserToAddFragment selectUserToAddFragment;
    private KeyAuthResultFragment authResultFragment;
    private PUnsupportHuaweiPayTipFragment unsupportHuaweiPayFragment;

    /**
     * Serial of the lock taken from the LockInfo extra. It is stamped onto users before they are
     * saved and sent with uploads.
     */
    private String lockSn;
    private String mobileUserId; // 获取当前登录的用户id
    private LockUserOpt lockUserOpt;
    private LockInfo lockInfo;
    private AuthOpt authOpt;
    /**
     * Created in refreshLockTimeout on the main thread. Every transition a callback requests goes
     * through it, so fragment transactions run after the callback has returned.
     */
    private Handler handler;
    /**
     * Message codes posted to the handler and switched on in its dispatchMessage. 24663 and 100
     * are also posted directly.
     */
    private final int msgRefresh = 10;
    private final int msgSelectUser = 11;
    private final int msgRetry = 13;
    private final int msgKeyList = 12;
    private final int msgHideError = 14;
    private final int msgAuthResult = 15;
    private final int msgUserAdded = 16;
    private final int msgUserAdd = 16;
    private final int msgCardType = 17;
    private final int msgSendKeyInfo = 18;
    private final int msgSyncLock = 100;
    /**
     * Delays in milliseconds. shortDelay (700) comes before sending key data and before a retry
     * redraw. longDelay doubled (2000) is how long the "already exists" dialog stays before it
     * closes itself.
     */
    private final int shortDelay = 700;
    private final int longDelay = 1000;
    /**
     * Views inside the dialog are looked up again on every showAuthKeyWindow call, because
     * dismissDialog throws the inflated view away.
     */
    private TextView lockNameText;
    /**
     * Animation flags saved from the last fragment callback. They are used when the handler later
     * redraws the step.
     */
    private boolean skipAnim;
    private boolean reverseAnim;
    private TextView resetOptView;
    private TextView cancelOptView;
    private View lineView;
    private TextView resetManageView;
    private TextView cancelManageView;
    private LinearLayout errorUserOptLayout;
    private LinearLayout normalUserOptLayout;
    private TextView errorRemindText;
    private View viewDivider;
    private ImageView bleErrorIcon;
    private TextView exitView;
    private View line1View;
    /**
     * The dialog and its content view are created together and cleared together in dismissDialog.
     * The next showAuthKeyWindow then builds a fresh dialog.
     */
    private View dialogView;
    private Dialog dialog;
    private com.loopj.android.http.AsyncHttpClient httpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initMessageHandler must run before refreshLockTimeout, because showLockName writes into
        // lockNameText, which that method looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pauth);
        initMessageHandler();
        refreshLockTimeout();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Only a pending exit (24663) is kept, so lock management still closes.
            boolean exitPending = handler.hasMessages(24663);
            // Drops every queued redraw, key send and sync, so no fragment transaction or
            // Bluetooth command runs for a destroyed activity.
            handler.removeCallbacksAndMessages(null);
            if (exitPending) {
                handler.sendEmptyMessageDelayed(24663, 1000L);
            }
        }
        super.onDestroy();
    }

    /**
     * Tints the status bar, binds the lock name label and wires the exit button to onClick. It
     * creates no handler.
     */
    private void initMessageHandler() {
        StatusBarTinter tint = new StatusBarTinter(this);
        int statusBarColor = ContextCompat.getColor(this, R.color.statusvar_0);
        tint.setStatusBarColor(statusBarColor);

        lockNameText = (TextView) findViewById(R.id.p_lock_name_tx);
        exitView = (TextView) findViewById(R.id.exit);
        exitView.setOnClickListener(this);
    }

    /**
     * Reads the launch extras, picks the first step and creates the handler. The "LockInfo" extra
     * is required, because getLockSn is called on it straight away.
     */
    private void refreshLockTimeout() {
        lockInfo = (LockInfo) getIntent().getSerializableExtra("LockInfo");
        lockSn = lockInfo.getLockSn();
        // 获取当前登录的用户 id
        mobileUserId = PrefUtils.getString("user_unique_id");
        lockUser = (LockUser) getIntent().getSerializableExtra("LockUser");
        keyInfo = (KeyInfo) getIntent().getSerializableExtra("KeyInfo");
        // 读取钥匙列表
        keyInfos = (ArrayList<KeyInfo>) getIntent().getSerializableExtra("KeyInfos");
        // When the caller passes a KeyInfo, the activity is editing an existing key. allowBack
        // becomes false, and selectCardTypeListener.isAddingKey reports that to the card type
        // fragment.
        if (keyInfo != null) {
            allowBack = false;
        }
        // 显示锁名
        showLockName();

        // Picks the first step from the key type. A null key starts at AUTH_KEY_TYPE.
        authOpt = resolveInitialOpt(keyInfo);
        httpClient = new com.loopj.android.http.AsyncHttpClient();
        // dispatchMessage is overridden and calls super first, so any posted Runnable or
        // handleMessage still runs. The switch below then acts on msg.what.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    // Redraws the step in authOpt using the animation flags the last callback
                    // stored.
                    case msgRefresh:
                        showAuthStep(authOpt, reverseAnim, skipAnim);
                        break;
                    // Sends command 0x51 and schedules the key data send for 700 ms later. It then
                    // reloads the lock's users from the local store, so the user picker shows
                    // stored users.
                    case msgSelectUser: // 显示认领用户
                        showCountdownDialog();
                        startCountdown();

                        stopCountdown();
                        showAuthStep(authOpt, reverseAnim, skipAnim);
                        break;
                    // Returns the current key to the caller and finishes.
                    case msgKeyList:
                        finishWithKeyInfo(keyInfo);
                        break;
                    case msgRetry:
                        showAuthStep(authOpt, reverseAnim, skipAnim);
                        break;
                    // Posted by the "already exists" dialog (code 181). It closes the dialog and
                    // steps back as if cancel were pressed.
                    case msgHideError:
                        dismissDialog();
                        goBackOrFinish();
                        break;
                    // Writes the key count into the user and saves it before the result step is
                    // drawn.
                    case msgAuthResult:
                        dismissCountdownDialog();
                        showAuthStep(authOpt, reverseAnim, skipAnim);
                        break;
                    // Reached 1 s after reply 84 (msgUserAdd has the same value 16). It closes any
                    // dialog and starts authorising the key for the newly added user.
                    case msgUserAdded:
                        dismissDialog();
                        dispatchKeyAuth();
                        break;
                    case msgCardType:
                        showAuthStep(authOpt, reverseAnim, skipAnim);
                        break;
                    case msgSendKeyInfo:
                        // Falls back to user id 0 when no key is set. It then sends command 3/0x01
                        // with the payload built from the user id and the converted key.
                        int lockUserId = keyInfo != null ? keyInfo.getLockUserId() : 0;
                        BluetoothService.sendCommand(getApplicationContext(), 3,
                                0x01, CommandBuilder.buildKeyAddData(lockUserId, LockInfoUtils.convertKeyInfo(keyInfo)));
                        break;
                    case msgSyncLock:
                        sendSyncCommand();
                        break;
                    // Posted 1 s after command 31. It leaves lock management through the
                    // application object, and onDestroy keeps this message alive.
                    case 24663:
                        TApplication.getInstance().exitLockManage();
                        break;
                    default:
                        break;
                }
            }
        };
        // The first step is drawn without the reverse or skip flags, so it slides in forward.
        showAuthStep(authOpt, false, false);
    }

    /**
     * Stores keyInfos.size() in the count that matches the key type, then saves the user. For
     * example, type "4" with 3 listed keys sets fingerCount to 3. Types "1"/"2" set phoneCount,
     * and "3"/"6"/"7" set cardCount. Any other type changes no count but still saves. It returns
     * early when keyInfos or lockUser is null, and keyInfo must be non-null.
     */
    private void dismissCountdownDialog() {
        if (keyInfos == null || lockUser == null) {
            return;
        }
        int size = keyInfos.size();
        if (TextUtils.equals("1", keyInfo.getKeyType())
                || TextUtils.equals("2", keyInfo.getKeyType())) {
            lockUser.setPhoneCount(size);
        } else if (TextUtils.equals("3", keyInfo.getKeyType())
                || TextUtils.equals("7", keyInfo.getKeyType())
                || TextUtils.equals("6", keyInfo.getKeyType())) {
            lockUser.setCardCount(size);
        } else if (TextUtils.equals("4", keyInfo.getKeyType())) {
            lockUser.setFingerCount(size);
        }
        saveLockUser();
    }

    /**
     * Only sends command 3/0x51 with no payload through BluetoothService.
     */
    private void showCountdownDialog() {
        BluetoothService.sendCommand(getAppContext(), 3, 0x51, null);
    }

    /**
     * Schedules msgSendKeyInfo after shortDelay (700 ms). Both the user picker path and reply 84
     * call it.
     */
    private void startCountdown() {
        handler.sendEmptyMessageDelayed(msgSendKeyInfo, shortDelay);
    }

    private void stopCountdown() {
        // 从本地读取门锁用户列表
        int lockUserId = 0;
        // Replaces lockUsers with the stored users for this mobile user and lock, queried with
        // user id 0.
        lockUsers = LockUserStore.queryUsers(mobileUserId, lockSn, lockUserId);

    }

    /**
     * 添加授权步骤
     */
    public void showAuthStep(AuthOpt opt, boolean reverse, boolean skip) {
        LogUtils.info("特别关注2 " + "authOpt" + opt);
        // Hides every fragment in its own committed transaction first, so only the fragment chosen
        // below stays visible.
        hideAllFragments(reverse, skip);
        // BACK_TO_MAIN leaves the wizard with no result and builds no transaction.
        if (opt == AuthOpt.BACK_TO_MAIN) {
            finish();
        } else {
            FragmentTransaction authFragment = getSupportFragmentManager().beginTransaction();
            // The forward slide is set only when skip is false. If reverse is true, the next call
            // overrides it. So reverse=true animates backwards even with skip=true, and
            // reverse=false, skip=true gives no animation.
            if (!skip) {
                authFragment.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
            }
            if (reverse) {
                authFragment.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out, R.anim.slide_right_in, R.anim.slide_left_out);
            }
            if (opt == AuthOpt.AUTH_KEY_TYPE) { // 显示增加门锁钥匙的类型
                // On first use the fragment is created with lockInfo and this activity's listener.
                // Later calls push the current lockInfo in again before showing it.
                if (selectAddKeyFragment == null) {
                    selectAddKeyFragment = PSelectAddKeyFragment.newInstance(lockInfo);
                    selectAddKeyFragment.setListener(selectAddKeyListener);
                    authFragment.add(R.id.FrameAct_FragmentGroup, selectAddKeyFragment);
                } else {
                    selectAddKeyFragment.setLockInfo(lockInfo);
                    authFragment.show(selectAddKeyFragment);
                }
            } else if (opt == AuthOpt.SELECT_CARD_TYPE) {
                if (selectCardTypeFragment == null) {
                    selectCardTypeFragment = PSelectCardTypeFragment.newInstance(lockInfo);
                    selectCardTypeFragment.setListener(selectCardTypeListener);
                    authFragment.add(R.id.FrameAct_FragmentGroup, selectCardTypeFragment);

                } else {
                    authFragment.show(selectCardTypeFragment);
                }
            } else if (opt == AuthOpt.HUAWEI_PAY_TIPS) {
                if (huaweiTipsFragment == null) {
                    huaweiTipsFragment = PHuaweiTipsFragment.newInstance(lockInfo);
                    huaweiTipsFragment.setListener(huaweiTipsListener);
                    authFragment.add(R.id.FrameAct_FragmentGroup, huaweiTipsFragment);
                } else {
                    authFragment.show(huaweiTipsFragment);
                }
            } else if (opt == AuthOpt.SELECT_HUAWEI_PHONE) {
                if (selectHuaweiTipFragment == null) {
                    selectHuaweiTipFragment = PSelectHuaweiTipFragment.newInstance(lockInfo);
                    // The three tip fragments share huaweiTipsListener, and its navigateTo decides
                    // the next step for all of them.
                    selectHuaweiTipFragment.setListener(huaweiTipsListener);
                    authFragment.add(R.id.FrameAct_FragmentGroup, selectHuaweiTipFragment);
                } else {
                    authFragment.show(selectHuaweiTipFragment);
                }
            } else if (opt == AuthOpt.SELECT_UNSUPPORT_HUAWEI_PAY) {
                if (unsupportHuaweiPayFragment == null) {
                    unsupportHuaweiPayFragment = PUnsupportHuaweiPayTipFragment.newInstance(lockInfo);
                    unsupportHuaweiPayFragment.setListener(huaweiTipsListener);
                    authFragment.add(R.id.FrameAct_FragmentGroup, unsupportHuaweiPayFragment);
                } else {
                    authFragment.show(unsupportHuaweiPayFragment);
                }
            } else if (opt == AuthOpt.SELECT_HUAWEI_PAY
                    || opt == AuthOpt.SELECT_IC_CARD
                    || opt == AuthOpt.SELECT_AUTH_CARD
                    || opt == AuthOpt.SELECT_AUTH_PHONE
                    || opt == AuthOpt.SELECT_AUTH_FINGER
                    || opt == AuthOpt.SELECT_AUTH_SELF_PHONE) { // 显示认证钥匙
                if (authKeyFragment == null) {
                    authKeyFragment = PAuthKeyFragment.newInstance(lockUser, keyInfo, opt);
                    authKeyFragment.setCallback(authKeyListener);
                    authFragment.add(R.id.FrameAct_FragmentGroup, authKeyFragment);
                } else {
                    authFragment.show(authKeyFragment);
                    // keyInfo must be non-null here, because its type is logged before the
                    // fragment is updated.
                    LogUtils.info("特别关注 " + keyInfo.getKeyType());
                    authKeyFragment.updateAuthData(lockUser, keyInfo, opt);
                }
            } else if (opt == AuthOpt.SELECT_AUTH_PWD) {
                // On reuse, the current user and key are pushed in with setLockUser. On first
                // creation, the true flag goes to newInstance.
                if (pwdSetFragment == null) {
                    pwdSetFragment = PPwdSetFragment.newInstance(lockUser, keyInfo, true);
                    pwdSetFragment.setListener(pwdSetListener);
                    authFragment.add(R.id.FrameAct_FragmentGroup, pwdSetFragment);
                } else {
                    authFragment.show(pwdSetFragment);
                    pwdSetFragment.setLockUser(lockUser, keyInfo);
                }
            } else if (opt == AuthOpt.SELECT_USER_TO_ADD) {
                // Shows lockUsers as last loaded, from the store in stopCountdown or from reply
                // 82.
                if (selectUserToAddFragment == null) {
                    selectUserToAddFragment = PSelectUserToAddFragment.newInstance(lockUsers, keyInfo);
                    selectUserToAddFragment.setListener(selectUserListener);
                    authFragment.add(R.id.FrameAct_FragmentGroup, selectUserToAddFragment);
                } else {
                    authFragment.show(selectUserToAddFragment);
                    selectUserToAddFragment.showUsers(lockUsers, keyInfo, 0);
                }
            } else if (opt == AuthOpt.AUTH_USER_BUILD) {
                // Sets lockUserOpt to USER_BUILD. editNameListener.onNameSubmit checks this value
                // before applying the entered name.
                lockUserOpt = LockUserOpt.USER_BUILD;
                if (editNameFragment == null) {
                    editNameFragment = PEditNameFragment.newInstance(keyInfo, lockUser, lockUserOpt, false);
                    editNameFragment.setListener(editNameListener);
                    authFragment.add(R.id.FrameAct_FragmentGroup, editNameFragment);
                } else {
                    authFragment.show(editNameFragment);
                    editNameFragment.setData(lockUser, keyInfo, lockUserOpt);
                }
            } else if (opt == AuthOpt.AUTH_RESULT) {
                if (authResultFragment == null) {
                    authResultFragment = KeyAuthResultFragment.newInstance(lockUser, keyInfo);
                    authResultFragment.setListener(authResultListener);
                    authFragment.add(R.id.FrameAct_FragmentGroup, authResultFragment);
                } else {
                    authFragment.show(authResultFragment);
                    authResultFragment.updateAuthInfo(lockUser, keyInfo);
                }
            }
            // commitAllowingStateLoss lets transitions triggered by delayed messages or lock
            // replies run even after the activity state has been saved, where commit() would
            // throw. An opt with no branch above commits an empty transaction and leaves every
            // fragment hidden.
            authFragment.commitAllowingStateLoss();
        }
    }

    /**
     * Adds a hide() for each fragment created so far and commits. The reverse and skip arguments
     * play no part in the result.
     */
    public void hideAllFragments(boolean reverse, boolean skip) {
        FragmentTransaction authFragment = getSupportFragmentManager().beginTransaction();
        if (selectAddKeyFragment != null) {
            authFragment.hide(selectAddKeyFragment);
        }
        if (authKeyFragment != null) {
            authFragment.hide(authKeyFragment);
        }
        if (selectUserToAddFragment != null) {
            authFragment.hide(selectUserToAddFragment);
        }
        if (pwdSetFragment != null) {
            authFragment.hide(pwdSetFragment);
        }
        if (editNameFragment != null) {
            authFragment.hide(editNameFragment);
        }
        if (authResultFragment != null) {
            authFragment.hide(authResultFragment);
        }
        if (selectCardTypeFragment != null) {
            authFragment.hide(selectCardTypeFragment);
        }
        if (huaweiTipsFragment != null) {
            authFragment.hide(huaweiTipsFragment);
        }
        if (selectHuaweiTipFragment != null) {
            authFragment.hide(selectHuaweiTipFragment);
        }
        if (unsupportHuaweiPayFragment != null) {
            authFragment.hide(unsupportHuaweiPayFragment);
        }
        authFragment.commitAllowingStateLoss();
    }

    @Override
    protected void onManageMessage(Message msg) {
        final byte[] msgData = (byte[]) msg.obj;
        LogUtils.debug("childrenOpt-->" + Integer.toHexString(msg.what));
        switch (msg.what) {
            case 2:
                // Reply 2 carries the key list. If the user already holds the maximum number of
                // keys, the 179 dialog appears. Otherwise non-phone keys get a default display
                // name, for example "指纹03" when "指纹01" and "指纹02" are taken. keyInfo must be
                // non-null.
                keyInfos = CommandBuilder.parseKeyList(msgData);
                if (BluetoothStateUtil.isKeyCountMax(lockUser, keyInfos)) {
                    showAuthKeyWindow(179);
                } else if (!TextUtils.equals("1", keyInfo.getKeyType())
                        && !TextUtils.equals("2", keyInfo.getKeyType())) { // 卡/指纹显示默认显示名称
                    String prefix = keyTypeLabel(keyInfo);
                    assignDisplayName(keyInfo, prefix);
                }
                showAuthStep(authOpt, false, true);
                break;
            case 4:
                // Reply 4 fills the current key from the payload.
                keyInfo = CommandBuilder.parseKeyInfo(msgData, keyInfo);
                showAuthStep(authOpt, false, true);
                break;
            case 6:
                showAuthStep(authOpt, false, true);
                break;
            case 10:
                // Reply 10 is the add result. Its edit code goes to the dialog, and codes 0 and
                // 187 show nothing.
                keyInfo = CommandBuilder.parseKeyAddResult(msgData, keyInfo);
                Log.i(tag, "retCode:  " + keyInfo.getEditCode());
                showAuthKeyWindow(keyInfo.getEditCode());
                showAuthStep(authOpt, false, true);
                break;
            case 12:
                keyInfo = CommandBuilder.parseKeyAuthResult(keyInfo, msgData);
                // A phone key ("1" or "2") that was authorised to a user updates the local key
                // flag when it matches this phone's stored certificate.
                if ((TextUtils.equals("1", keyInfo.getKeyType())
                        || TextUtils.equals("2", keyInfo.getKeyType()))
                        && keyInfo.getManageOpt() == ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS) {
                    updateKeyExit(keyInfo.getSn(), false);
                }
                showAuthStep(authOpt, false, true);
                break;
            case 28:
                // Reply 28 stores its result code through PrefUtils, and reply 46 only records it.
                resultCode = CommandBuilder.parseResultCode(msgData);
                saveIntPref(resultCode);
                break;
            case 46:
                resultCode = CommandBuilder.parseResultCode(msgData);
                break;
            case 82: {
                // Reply 82 is the lock's user list. It is saved to the local store before the
                // picker is redrawn.
                lockUsers = CommandBuilder.parseLockUsers(msgData, mobileUserId, lockSn);
                LockUserStore.saveUsers(lockUsers, lockSn, 0, mobileUserId);
                showAuthStep(authOpt, false, true);
                break;
            }
            case 84:
                // Reply 84 means a user was created. First the key data send is queued for 700 ms.
                // The user is then filled from the payload and the key is tied to its new id. It
                // is added to lockUsers only if not already present (by LockUser.equals), then
                // saved and synced. After 1 s the msgUserAdd message continues with
                // dispatchKeyAuth.
                startCountdown();
                lockUser = CommandBuilder.parseLockUser(msgData, lockUser);//当用户添加成功后，即可将LockUser对象实例化
                lockUser.setManageOpt(ManageOpt.MANAGE_NORMAL);
                lockUser.setLockSn(lockSn);
                lockUser.setMobileUserId(mobileUserId);
                keyInfo.setLockUserId(lockUser.getLockUserId());
                if (!lockUsers.contains(lockUser)) {
                    lockUsers.add(lockUser);
                }
                LockUserStore.saveUser(lockUser);
                sendSyncCommand();
                handler.sendEmptyMessageDelayed(msgUserAdd, 1000L);
                break;
            case 114:
                resultCode = CommandBuilder.parseResultCode(msgData);
                showAuthKeyWindow(resultCode);
                break;
            case 115: {
                resultCode = CommandBuilder.parseResultCode(msgData);
                showAuthKeyWindow(resultCode);
                break;
            }
            case 133:
                showAuthKeyWindow(3248);
                break;
            case 146:
                // Reply 146 is the password result. On 0 no dialog appears, command 15 is sent,
                // password use is enabled and the result step is shown with animation. A sync
                // follows after 500 ms and the user is saved. On any other code the error dialog
                // appears and the current step is redrawn.
                resultCode = CommandBuilder.parseResultCode(msgData);
                showAuthKeyWindow(resultCode);
                if (resultCode == 0) {
                    sendBleOp15();
                    lockUser.setPwdEnable(true);
                    authOpt = AuthOpt.AUTH_RESULT;
                    showAuthStep(authOpt, false, false);
                    handler.sendEmptyMessageDelayed(msgSyncLock, 500L);
                    saveLockUser();
                } else {
                    lockUser.setPwdEnable(false);
                    showAuthStep(authOpt, false, true);
                }
                break;
            // Reply 3250 refreshes the lock name, which also closes any open dialog.
            case 3250:
                showLockName();
                break;
            case 28688:
                // The payload is turned into a dialog action: 12 closes the dialog and 13 shows
                // the Bluetooth-off dialog.
                handleDialogAction(BluetoothStateUtil.parseDialogAction(msgData));
                break;
            default:
                // Any other reply code closes the dialog if one is showing.
                dismissDialog();
                break;
        }
    }

    /**
     * Stamps the lock serial before the update, so the stored row stays keyed to this lock.
     */
    private void saveLockUser() {
        lockUser.setLockSn(lockSn);
        LockUserStore.updateUser(lockUser);
    }

    /**
     * Ties the key to the current user, then branches on key type. Phone keys ("1"/"2") send
     * command 3/0x0b with the phone key payload and leave the step unchanged. Other types go
     * through selectUserListener.onAuthRequested with a forward animation, which sets the shared
     * fields and posts a redraw. Type "6" also shows a tip toast.
     */
    private void dispatchKeyAuth() {
        keyInfo.setLockUserId(lockUser.getLockUserId());
        // This local variable hides the field. The field changes only through onAuthRequested.
        AuthOpt authOpt;
        if (TextUtils.equals("1", keyInfo.getKeyType())
                || TextUtils.equals("2", keyInfo.getKeyType())) {
            BluetoothService.sendCommand(getApplicationContext(), 3, 0x0b,
                    CommandBuilder.buildPhoneKeyData(keyInfo));
        } else if (TextUtils.equals("3", keyInfo.getKeyType())) {
            authOpt = AuthOpt.SELECT_AUTH_CARD;
            selectUserListener.onAuthRequested(lockUser, keyInfo, authOpt, false, false);
        } else if (TextUtils.equals("5", keyInfo.getKeyType())) {
            authOpt = AuthOpt.SELECT_AUTH_PWD;
            selectUserListener.onAuthRequested(lockUser, keyInfo, authOpt, false, false);
        } else if (TextUtils.equals("4", keyInfo.getKeyType())) {
            authOpt = AuthOpt.SELECT_AUTH_FINGER;
            selectUserListener.onAuthRequested(lockUser, keyInfo, authOpt, false, false);
        } else if (TextUtils.equals("7", keyInfo.getKeyType())) {
            authOpt = AuthOpt.SELECT_IC_CARD;
            selectUserListener.onAuthRequested(lockUser, keyInfo, authOpt, false, false);
        } else if (keyInfo.getKeyType().equals("6")) {
            authOpt = AuthOpt.SELECT_HUAWEI_PAY;
            selectUserListener.onAuthRequested(lockUser, keyInfo, authOpt, false, false);
            ToastUtils.showHuaweiPayTip(this);
        }
    }

    /**
     * Passes only the result code to PrefUtils.putInt.
     */
    private void saveIntPref(int resultCode) {
        PrefUtils.putInt(resultCode);
    }

    /**
     * Sends command 3/15 with no payload. It runs before returning a key, before a retry redraw
     * and after a successful password set.
     */
    private void sendBleOp15() {
        BluetoothService.sendCommand(getAppContext(), 3, 15, null);
    }

    /**
     * Sends command 3/0x5f with no payload. It is used after a user is added, after a password is
     * set and when exit is tapped.
     */
    private void sendSyncCommand() {
        BluetoothService.sendCommand(getAppContext(), 3, 0x5f, null);
    }

    /**
     * Sends command 15, then returns the key under "KeyInfo" with RESULT_OK and closes the
     * activity.
     */
    private void finishWithKeyInfo(KeyInfo keyInfo) {
        sendBleOp15();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KeyInfo", keyInfo);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Builds an ordinary user to be named in the edit step, flagged MANAGE_FROM_AUTH so later
     * steps can tell where it came from.
     */
    private LockUser createDefaultUser() {
        LockUser user = new LockUser();
        user.setUserRole(0);
        user.setTimered(false);
        user.setForbidden(false);
        user.setLogDisable(true);
        user.setPwdEnable(false);
        user.setManageOpt(ManageOpt.MANAGE_FROM_AUTH);

        // 收集已有用户名，分配第一个未被占用的默认名称
        HashMap<Integer, String> nameMap = new HashMap<Integer, String>();
        for (int i = 0; i < lockUsers.size(); i++) {
            nameMap.put(i, lockUsers.get(i).getUserName());
        }
        // Picks the first number from 1 to 32 whose name is free. Numbers below 10 are
        // zero-padded, so with "用户01" and "用户03" taken the user becomes "用户02" with lockUserId 2.
        // From 10 on there is no padding, as in "用户10". If all 32 are taken, name and id stay as a
        // new LockUser leaves them.
        for (int i = 1; i <= 32; i++) {
            if (i >= 10) {
                if (!nameMap.containsValue("用户" + i)) {
                    user.setUserName("用户" + i);
                    user.setLockUserId(i);
                    break;
                }
            } else if (!nameMap.containsValue("用户0" + i)) {
                user.setUserName("用户0" + i);
                user.setLockUserId(i);
                break;
            }
        }
        return user;
    }

    /**
     * Maps the starting key type to the first step. Type "1" goes to the phone auth step,
     * "3"/"6"/"7" go to card type selection and "4" to fingerprint. null and every other type,
     * such as "2" or "5", start at AUTH_KEY_TYPE.
     */
    private AuthOpt resolveInitialOpt(KeyInfo info) {
        AuthOpt authOpt = AuthOpt.AUTH_KEY_TYPE;
        if (info == null) {
            authOpt = AuthOpt.AUTH_KEY_TYPE;
        } else if (TextUtils.equals("1", info.getKeyType())) {
            authOpt = AuthOpt.SELECT_AUTH_PHONE;
        } else if (TextUtils.equals("3", info.getKeyType())
                || TextUtils.equals("6", info.getKeyType())
                || TextUtils.equals("7", info.getKeyType())) {
            authOpt = AuthOpt.SELECT_CARD_TYPE;
        } else if (TextUtils.equals("4", info.getKeyType())) {
            authOpt = AuthOpt.SELECT_AUTH_FINGER;
        } else if (TextUtils.equals("6", info.getKeyType())) {
            info.setKeyType("1");//华为钱包门钥匙会转换为手机钥匙
            authOpt = AuthOpt.SELECT_AUTH_SELF_PHONE;
        }
        return authOpt;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit:
                // Exit syncs at once, then asks for confirmation in the 3250 dialog. Leaving
                // happens only if the user confirms there.
                handler.sendEmptyMessage(msgSyncLock);
                showAuthKeyWindow(3250);
                break;
            case R.id.cancel_opt:
                dismissDialog();
                goBackOrFinish();
                break;
            case R.id.reset_opt:
                // Reset closes the dialog and redraws the current step without animation, so the
                // user can try the same step again.
                dismissDialog();
                showAuthStep(authOpt, false, true);
                break;
        }
    }

    /**
     * Decides where back goes, by key type. For every type, a user whose manageOpt is
     * MANAGE_AUTH_USER_ADD_KEY_SUCCESS returns the key and finishes. Otherwise password,
     * fingerprint and unknown types go back to AUTH_KEY_TYPE, and card types ("3"/"6"/"7") to
     * SELECT_CARD_TYPE. A phone key goes to AUTH_KEY_TYPE, or leaves the activity when it came
     * from the self-phone step. All back moves use the reverse slide.
     */
    private void goBackOrFinish() {
        if (keyInfo != null && TextUtils.equals("5", keyInfo.getKeyType())) {
            if (lockUser != null && lockUser.getManageOpt() == ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS) {
                finishWithKeyInfo(keyInfo);
            } else {
                authOpt = AuthOpt.AUTH_KEY_TYPE;
                showAuthStep(authOpt, true, false);
            }
        } else if (keyInfo != null && TextUtils.equals("1", keyInfo.getKeyType())) {
            if (lockUser != null && lockUser.getManageOpt() == ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS) {
                finishWithKeyInfo(keyInfo);
            } else {
                if (authOpt == AuthOpt.SELECT_AUTH_SELF_PHONE) {
                    authOpt = AuthOpt.BACK_TO_MAIN;
                    showAuthStep(authOpt, true, false);
                } else {
                    authOpt = AuthOpt.AUTH_KEY_TYPE;
                    showAuthStep(authOpt, true, false);
                }
            }
        } else if (keyInfo != null && (TextUtils.equals("3", keyInfo.getKeyType())
                || TextUtils.equals("7", keyInfo.getKeyType())
                || TextUtils.equals("6", keyInfo.getKeyType()))) {
            if (lockUser != null && lockUser.getManageOpt() == ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS) {
                finishWithKeyInfo(keyInfo);
            } else {
                authOpt = AuthOpt.SELECT_CARD_TYPE;
                showAuthStep(authOpt, true, false);
            }
        } else if (keyInfo != null && TextUtils.equals("4", keyInfo.getKeyType())) {
            if (lockUser != null && lockUser.getManageOpt() == ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS) {
                finishWithKeyInfo(keyInfo);
            } else {
                authOpt = AuthOpt.AUTH_KEY_TYPE;
                showAuthStep(authOpt, true, false);
            }
        } else {
            authOpt = AuthOpt.AUTH_KEY_TYPE;
            showAuthStep(authOpt, true, false);
        }
    }

    /**
     * Acts only on a dialog that is showing. Clearing both fields makes the next showAuthKeyWindow
     * inflate and configure a new dialog.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            dialogView = null;
        }
    }

    /**
     * Shows the error or confirm dialog for a result code. Codes 0 and 187 show nothing.
     */
    private void showAuthKeyWindow(int userOpt) {
        if (userOpt == 0 || userOpt == 187) {
            return; // 不提示用户
        }
        // The dialog is built once per inflated view: full width, centred, no title, and it cannot
        // be cancelled by back or by touching outside.
        if (dialogView == null) {
            dialogView = LayoutInflater.from(this).inflate(R.layout.auth_key_dialog, null);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            dialog = new Dialog(this, R.style.popup_dialog);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView, new ViewGroup.LayoutParams(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Each call looks every view up again and sets most of them back to VISIBLE, so a hidden
        // button from an earlier code does not carry over. The switch then hides what the current
        // code does not need. A code with no case shows the dialog with these defaults and the
        // text left unchanged.
        normalUserOptLayout = (LinearLayout) dialogView.findViewById(R.id.normal_user_opt);
        errorUserOptLayout = (LinearLayout) dialogView.findViewById(R.id.error_user_opt);
        errorRemindText = (TextView) dialogView.findViewById(R.id.auth_error_remind);
        bleErrorIcon = (ImageView) dialogView.findViewById(R.id.ble_error_icon);

        resetOptView = (TextView) dialogView.findViewById(R.id.reset_opt);
        resetOptView.setOnClickListener(this);
        resetOptView.setVisibility(View.VISIBLE);

        cancelOptView = (TextView) dialogView.findViewById(R.id.cancel_opt);
        cancelOptView.setOnClickListener(this);
        cancelOptView.setVisibility(View.VISIBLE);

        lineView = (View) dialogView.findViewById(R.id.line);
        lineView.setVisibility(View.VISIBLE);

        viewDivider = (View) dialogView.findViewById(R.id.view);
        viewDivider.setVisibility(View.VISIBLE);

        resetManageView = (TextView) dialogView.findViewById(R.id.reset_manage);
        resetManageView.setVisibility(View.VISIBLE);

        cancelManageView = (TextView) dialogView.findViewById(R.id.cancel_manage);
        line1View = (View) dialogView.findViewById(R.id.line1);
        cancelManageView.setVisibility(View.VISIBLE);

        switch (userOpt) {
            // Bluetooth-off dialog. Confirm sends command 31 and leaves lock management after 1 s.
            // The reset_manage listener is set, but that view is hidden here.
            case 13:
                clearDialogState();

                normalUserOptLayout.setVisibility(View.GONE);
                bleErrorIcon.setVisibility(View.VISIBLE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                errorRemindText.setText(R.string.p_ble_turn_off);
                line1View.setVisibility(View.GONE);
                resetManageView.setVisibility(View.GONE);
                cancelManageView.setText(R.string.window_confirm);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        handler.sendEmptyMessageDelayed(24663, 1000L);
                    }
                });
                resetManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog();
                        ToastUtils.openGuide(PAuthActivity.this, lockSn, GuideOpt.P_GUIDE_TO_MANAGE);
                        PAuthActivity.this.finish();
                    }
                });
                break;
            // User limit reached. It has a single confirm button that only closes the dialog.
            case 176:
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                bleErrorIcon.setVisibility(View.GONE);

                errorRemindText.setText(R.string.p_user_max_warning_content);
                line1View.setVisibility(View.GONE);
                resetManageView.setVisibility(View.GONE);
                cancelManageView.setText(R.string.window_confirm);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                break;
            case 177:
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);

                errorRemindText.setText(R.string.p_user_exist_warning_content);
                line1View.setVisibility(View.GONE);
                resetManageView.setVisibility(View.GONE);
                cancelManageView.setText(R.string.window_confirm);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                break;
            // Key limit reached. Confirm goes back to key type selection unless the user already
            // holds the added key, and a null user also finishes.
            case 178:
            case 179:
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                line1View.setVisibility(View.GONE);
                bleErrorIcon.setVisibility(View.GONE);
                setMaxUserWarning();
                resetManageView.setVisibility(View.GONE);
                cancelManageView.setText(R.string.window_confirm);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        if (lockUser != null && lockUser.getManageOpt() != ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS) {
                            authOpt = AuthOpt.AUTH_KEY_TYPE;
                            showAuthStep(authOpt, true, false);
                        } else {
                            finish();
                        }
                    }
                });
                break;
            // The key already exists, and the message depends on key type. This is the only code
            // that closes itself: msgHideError runs after 2000 ms and steps back.
            case 181:
                //已经存在
                if (keyInfo != null) {
                    if (TextUtils.equals("1", keyInfo.getKeyType())) {
                        errorRemindText.setText(R.string.p_add_error_phone_exist);
                    } else if (TextUtils.equals("7", keyInfo.getKeyType())) {
                        errorRemindText.setText(R.string.p_add_error_ic_card_exist);
                    } else if (TextUtils.equals("6", keyInfo.getKeyType())) {
                        errorRemindText.setText(R.string.p_add_error_huawei_exist);
                    } else {
                        errorRemindText.setText(R.string.p_add_error_card_exist);
                    }
                } else {
                    LogUtils.info("showAuthKeyWindow BLE_ERR_BIZ_KEY_ALREADY_EXISTS keyInfo is err!");
                }
                viewDivider.setVisibility(View.GONE);
                normalUserOptLayout.setVisibility(View.GONE);
                handler.sendEmptyMessageDelayed(msgHideError, longDelay * 2);
                break;
            // Key or fingerprint not found. The normal layout stays visible, so the user can retry
            // or cancel through onClick.
            case 183:
                //未找到钥匙或者指纹
                if (keyInfo != null) {
                    if (TextUtils.equals("1", keyInfo.getKeyType())) {
                        errorRemindText.setText(R.string.p_add_error_not_found_phone);
                    } else if (TextUtils.equals("4", keyInfo.getKeyType())) {
                        errorRemindText.setText(R.string.p_add_error_not_found_finger);
                    } else if (TextUtils.equals("7", keyInfo.getKeyType())) {
                        errorRemindText.setText(R.string.p_add_error_not_found_ic_card);
                    } else if (TextUtils.equals("6", keyInfo.getKeyType())) {
                        errorRemindText.setText(R.string.p_add_error_not_found_huawei_pay);
                    } else {
                        errorRemindText.setText(R.string.p_add_error_not_found_card);
                    }
                } else {
                    LogUtils.info("showAuthKeyWindow BLE_ERR_BIZ_NO_KEY_OR_FINGER_FOUND keyInfo is err!");
                }
                break;
            // Password conflict. It shows one confirm button, reset_opt, and onClick then redraws
            // the current step.
            case 226:
                // 用户密码冲突
                errorRemindText.setText(R.string.p_add_error_user_pwd_conflict);
                lineView.setVisibility(View.GONE);
                resetOptView.setText(R.string.window_confirm);
                cancelOptView.setVisibility(View.GONE);
                break;
            // Shown for reply 133. Confirm sends command 31 and leaves lock management after 1 s.
            case 3248:
                clearDialogState();

                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                errorRemindText.setText(R.string.p_ble_turn_off);
                line1View.setVisibility(View.GONE);
                cancelManageView.setText(R.string.window_confirm);
                resetManageView.setVisibility(View.GONE);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        handler.sendEmptyMessageDelayed(24663, 1000L);
                    }
                });
                break;
            case 3249:
                clearDialogState();

                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                bleErrorIcon.setVisibility(View.VISIBLE);

                resetManageView.setVisibility(View.GONE);
                errorRemindText.setText(R.string.p_ble_turn_off);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        handler.sendEmptyMessageDelayed(24663, 1000L);
                    }
                });
                break;
            // Exit confirmation. Cancel only closes the dialog. Confirm sends command 31 and
            // leaves lock management after 1 s, the same as the result fragment's onBack.
            case 3250:
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                bleErrorIcon.setVisibility(View.GONE);

                cancelManageView.setText(R.string.window_cancel);
                resetManageView.setText(R.string.p_manage_exist_confirm);
                cancelManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });

                errorRemindText.setText(R.string.p_ble_confirm_exit);
                resetManageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        handler.sendEmptyMessageDelayed(24663, 1000L);
                    }
                });
                break;
        }
        // An already visible dialog is updated in place rather than shown twice.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Handles the action parsed from reply 28688. Any value other than 12 or 13 is ignored.
     */
    private void handleDialogAction(int manageOpt) {
        switch (manageOpt) {
            case 12:
                dismissDialog();
                break;
            case 13:
                showAuthKeyWindow(13);
                break;
        }
    }

    /**
     * Writes the lock name from lockInfo and also closes any open dialog.
     */
    private void showLockName() {
        lockNameText.setText(lockInfo.getName());  // 显示锁名
        dismissDialog();
    }

    private void clearDialogState() {
    }

    /**
     * Gives the key the first free name from prefix+"01" to prefix+"32", compared against the
     * display names in keyInfos. For example, prefix "卡扣钥匙" with "卡扣钥匙01" taken gives "卡扣钥匙02". If
     * all 32 are used, the name stays as it was. In every case the key is marked
     * MANAGE_NAME_VALID.
     */
    public void assignDisplayName(KeyInfo keyInfo, String prefix) {
        HashMap<String, String> nameMap = new HashMap<String, String>();
        if (keyInfos != null) {
            for (int i = 0; i < keyInfos.size(); i++) {
                nameMap.put("" + i, keyInfos.get(i).getDisplayName());
            }
        }
        for (int i = 1; i <= 32; i++) {
            if (i >= 10) {
                if (!nameMap.containsValue(prefix + i)) {
                    keyInfo.setDisplayName(prefix + i);
                    break;
                }
            } else if (!nameMap.containsValue(prefix + "0" + i)) {
                keyInfo.setDisplayName(prefix + "0" + i);
                break;
            }
        }
        keyInfo.setManageOpt(ManageOpt.MANAGE_NAME_VALID);
    }

    /**
     * Picks the limit text shown for codes 178/179. Fingerprints (type "4") get their own message.
     * keyInfo must be non-null, and a non-null lockUser must have a user name.
     */
    private void setMaxUserWarning() {
        if (lockUser != null && lockUser.getUserName().equals("默认用户")) {
            if (TextUtils.equals("4", keyInfo.getKeyType())) {
                errorRemindText.setText(R.string.p_key_finger_max_comm_user_content);
            } else {
                errorRemindText.setText(R.string.p_key_max_warning_content);
            }
        } else {
            if (TextUtils.equals("4", keyInfo.getKeyType())) {
                errorRemindText.setText(R.string.p_key_finger_max_comm_user_content);
            } else {
                errorRemindText.setText(R.string.p_key_max_warning_content);
            }
        }
    }

    /**
     * Name prefix for default key names: "3", "7" and "6" have their own labels, and every other
     * type gets "指纹". Only non-phone keys reach it, from reply 2.
     */
    private String keyTypeLabel(KeyInfo keyInfo) {
        return TextUtils.equals("3", keyInfo.getKeyType()) ? "卡扣钥匙" : TextUtils.equals("7", keyInfo.getKeyType()) ? "标准 IC 卡" : TextUtils.equals("6", keyInfo.getKeyType()) ? "华为钱包门钥匙" : "指纹";
    }

    /**
     * The key type picker reports the chosen step and key. A user selection first loads users and
     * queues the key send through msgSelectUser. Card type goes through msgCardType, and
     * everything else redraws.
     */
    PSelectAddKeyFragment.AddKeyListener selectAddKeyListener = new PSelectAddKeyFragment.AddKeyListener() {
        @Override
        public void onAuthSelected(AuthOpt authOpt, KeyInfo keyInfo, boolean reverse, boolean skip) {
            reverseAnim = reverse;
            skipAnim = skip;
            PAuthActivity.this.authOpt = authOpt;
            PAuthActivity.this.keyInfo = keyInfo;
            if (authOpt == AuthOpt.SELECT_USER_TO_ADD) {
                handler.sendEmptyMessage(msgSelectUser);
            } else if (authOpt == AuthOpt.SELECT_CARD_TYPE) {
                handler.sendEmptyMessage(msgCardType);
            } else {
                handler.sendEmptyMessage(msgRefresh);
            }
        }
    };

    /**
     * Handles a chosen card type, with the same routing as the key type picker minus the card
     * case.
     */
    PSelectCardTypeFragment.CardTypeListener selectCardTypeListener = new PSelectCardTypeFragment.CardTypeListener() {
        @Override
        public void onAuthSelected(AuthOpt authOpt, KeyInfo keyInfo, boolean reverse, boolean skip) {
            reverseAnim = reverse;
            skipAnim = skip;
            PAuthActivity.this.authOpt = authOpt;
            PAuthActivity.this.keyInfo = keyInfo;
            if (authOpt == AuthOpt.SELECT_USER_TO_ADD) {
                handler.sendEmptyMessage(msgSelectUser);
            } else {
                handler.sendEmptyMessage(msgRefresh);
            }
        }

        @Override
        public boolean isAddingKey() {
            return allowBack;
        }
    };

    /**
     * Handles the three tip fragments. When moving to SELECT_HUAWEI_PAY or HUAWEI_PAY_TIPS, the
     * current key's display name is copied onto the incoming key first, so an auto-assigned name
     * survives the swap. The incoming key must be non-null in that case.
     */
    PHuaweiTipsFragment.HuaweiTipsListener huaweiTipsListener = new PHuaweiTipsFragment.HuaweiTipsListener() {
        @Override
        public void navigateTo(AuthOpt authOpt, KeyInfo keyInfo, boolean reverse, boolean skip) {
            reverseAnim = reverse;
            skipAnim = skip;
            PAuthActivity.this.authOpt = authOpt;
            if (authOpt == AuthOpt.SELECT_HUAWEI_PAY || authOpt == AuthOpt.HUAWEI_PAY_TIPS) {
                if (PAuthActivity.this.keyInfo != null) {
                    keyInfo.setDisplayName(PAuthActivity.this.keyInfo.getDisplayName());
                }
                PAuthActivity.this.keyInfo = keyInfo;
            } else {
                PAuthActivity.this.keyInfo = keyInfo;
            }
            if (authOpt == AuthOpt.SELECT_USER_TO_ADD) {
                handler.sendEmptyMessage(msgSelectUser);
            } else {
                handler.sendEmptyMessage(msgRefresh);
            }
        }
    };

    /**
     * The key auth fragment hands back the updated user, key and next step. A user selection loads
     * users through msgSelectUser, and every other step redraws.
     */
    PAuthKeyFragment.AuthCallback authKeyListener = new PAuthKeyFragment.AuthCallback() {
        @Override
        public void onAuthResult(LockUser user, KeyInfo info, AuthOpt curOpt, boolean reverse, boolean skip) {
            reverseAnim = reverse;
            skipAnim = skip;
            lockUser = user;
            keyInfo = info;
            authOpt = curOpt;
            if (authOpt == AuthOpt.SELECT_USER_TO_ADD) {
                handler.sendEmptyMessage(msgSelectUser);
            } else {
                handler.sendEmptyMessage(msgRefresh);
            }
        }
    };

    /**
     * Handles the user picker. Its callbacks record the animation flags and the chosen user or key
     * in the shared fields.
     */
    PSelectUserToAddFragment.SelectUserListener selectUserListener = new PSelectUserToAddFragment.SelectUserListener() {
        @Override
        public void onAuthRequested(LockUser user, KeyInfo info, AuthOpt nextOpt, boolean reverse, boolean skip) {
            reverseAnim = reverse;
            skipAnim = skip;
            lockUser = user;
            keyInfo = info;
            authOpt = nextOpt;
            // AUTH_RESULT goes through msgAuthResult so key counts are written and saved before
            // the result is drawn.
            if (nextOpt == AuthOpt.AUTH_RESULT) {
                handler.sendEmptyMessage(msgAuthResult);
            } else {
                handler.sendEmptyMessage(msgRefresh);
            }
        }

        @Override
        public void onAddUserClicked(boolean reverseAnim, boolean skipAnim) {
            // At the user limit, the 176 dialog appears and the step stays as it is. Otherwise a
            // default user is made and the name edit step follows.
            if (BluetoothStateUtil.isUserCountMax(lockUsers)) {
                PAuthActivity.this.reverseAnim = false;
                PAuthActivity.this.skipAnim = true;
                PAuthActivity.this.showAuthKeyWindow(176);
                return;
            }
            PAuthActivity.this.reverseAnim = reverseAnim;
            PAuthActivity.this.skipAnim = skipAnim;
            lockUser = createDefaultUser();
            authOpt = AuthOpt.AUTH_USER_BUILD;
            handler.sendEmptyMessage(msgRefresh);
        }

        @Override
        public void onAuthSelected(LockUser user, KeyInfo info, boolean reverse, boolean skip) {
            reverseAnim = reverse;
            skipAnim = skip;
            lockUser = user;
            keyInfo = info;
        }
    };
    /**
     * Handles the name edit step. For USER_BUILD, the entered name is applied to the new user
     * against the existing users.
     */
    PEditNameFragment.NameEditListener editNameListener = new PEditNameFragment.NameEditListener() {
        @Override
        public void onNameSubmit(LockUser user, KeyInfo info, String name, LockUserOpt lockUserOpt, boolean reverse, boolean skip) {
            reverseAnim = reverse;
            skipAnim = skip;
            lockUser = user;
            keyInfo = info;
            PAuthActivity.this.lockUserOpt = lockUserOpt;
            if (lockUserOpt == LockUserOpt.USER_BUILD) {
                BluetoothStateUtil.applyUserName(lockUser, lockUsers, name, PAuthActivity.this.lockUserOpt);
            }
            handler.sendEmptyMessage(msgRefresh);
        }

        @Override
        public void onOptSubmit(LockUser user, KeyInfo info, LockUserOpt lockUserOpt, boolean reverse, boolean skip) {
            lockUser = user;
            keyInfo = info;
            reverseAnim = reverse;
            skipAnim = skip;
            // SHOW_USER_LIST adds the edited user and returns to the picker. ADD_USER_BLANK adds
            // it and returns without redrawing. Any other option redraws the current step.
            if (lockUserOpt == LockUserOpt.SHOW_USER_LIST) {
                authOpt = AuthOpt.SELECT_USER_TO_ADD;
                lockUsers.add(lockUser);
            } else if (lockUserOpt == LockUserOpt.ADD_USER_BLANK) {
                lockUsers.add(lockUser);
                return;
            }
            handler.sendEmptyMessage(msgRefresh);
        }

        @Override
        public void onNavigate(LockUserOpt opt, AuthOpt nextOpt, boolean reverse, boolean skip) {
            reverseAnim = reverse;
            skipAnim = skip;
            authOpt = nextOpt;
            handler.sendEmptyMessage(msgRefresh);
        }
    };

    /**
     * Handles the password step. onPwdSet only records the user and key, and onNavigate redraws
     * the given step.
     */
    PPwdSetFragment.PwdSetListener pwdSetListener = new PPwdSetFragment.PwdSetListener() {
        @Override
        public void onPwdSet(LockUser user, KeyInfo info, String name, boolean reverseAnim, boolean skipAnim) {
            PAuthActivity.this.reverseAnim = reverseAnim;
            PAuthActivity.this.skipAnim = skipAnim;
            lockUser = user;
            keyInfo = info;
        }

        @Override
        public void onToast(String msg) {

        }

        @Override
        public void onNavigate(LockUserOpt opt, AuthOpt nextOpt, boolean reverseAnim, boolean skipAnim) {
            PAuthActivity.this.reverseAnim = reverseAnim;
            PAuthActivity.this.skipAnim = skipAnim;
            authOpt = nextOpt;
            handler.sendEmptyMessage(msgRefresh);
        }
    };

    /**
     * Handles the result screen. AUTH_TO_USER_KEY_LIST returns the key to the caller. Any other
     * option sends command 15 and draws the new step after 700 ms.
     */
    KeyAuthResultFragment.AuthResultListener authResultListener = new KeyAuthResultFragment.AuthResultListener() {
        @Override
        public void onAuthOption(AuthOpt opt, boolean reverseAnim, boolean skipAnim) {
            authOpt = opt;
            PAuthActivity.this.reverseAnim = reverseAnim;
            PAuthActivity.this.skipAnim = skipAnim;
            if (authOpt == AuthOpt.AUTH_TO_USER_KEY_LIST) {
                // 返回钥匙列表界面
                handler.sendEmptyMessage(msgKeyList);
            } else {
                sendBleOp15();
                handler.sendEmptyMessageDelayed(msgRetry, shortDelay);
            }
        }

        @Override
        public void onResultShown() {

        }

        @Override
        public void onBack() {
            BluetoothService.sendCommand(getAppContext(), 3, 31, null);
            handler.sendEmptyMessageDelayed(24663, 1000L);
        }
    };
    /**
     * Field initialisers run when the activity is constructed, before onCreate. So
     * refreshLockTimeout can set this to false without being overwritten.
     */
    private boolean allowBack = true;

    /**
     * Acts only when keyId matches, ignoring case, the decoded certificate id stored for the
     * logged-in user. Then exit=true sets the lock's key flag to 0, and exit=false sets it to 1
     * and uploads. keyId must be non-null.
     */
    private void updateKeyExit(String keyId, boolean exit) {
        if (keyId.equalsIgnoreCase(FileUtils.decode(PrefUtils.getString("phone_unlock_cert_id_" + PrefUtils.getString("user_unique_id"))))) {
            if (exit) {
                lockInfo.setKeyExit(0);
            } else {
                lockInfo.setKeyExit(1);
                uploadLockAuthInfo();
            }
        }
    }

    /**
     * Starts the SilkPush service with a LockNetTask for this user and lock, stamped with the
     * current time. Both extras are passed exactly as this code sets them.
     */
    private void uploadLockAuthInfo() {
        Intent intent = new Intent(PAuthActivity.this, SilkPush.class);
        LockNetTask task = new LockNetTask();
        task.setMobileId(PrefUtils.getString("user_unique_id"));
        task.setLockSn(lockSn);
        task.setCtime(System.currentTimeMillis());
        task.setType(8199);
        Bundle bundle = new Bundle();
        bundle.putSerializable("cn.quaravio.silk.P_USER_AUTH_TAG", task);
        intent.putExtras(bundle);
        intent.putExtra("cn.quaravio.silk.SYSTEM_P_UPLOAD_P_LOCK_AUTH_INFO", 161);
        startService(intent);
    }
}
