/*
 * Runs the screen flow that adds this phone as a key for one user of a lock. The phone either
 * picks an existing lock user or builds a new one, sends add-key commands through
 * BluetoothService, and shows the outcome in a result fragment. Fragment callbacks store the
 * chosen user, key, AuthOpt and animation flags in fields, then post a message to authFlowHandler,
 * whose dispatch calls showFragment for the stored step. Lock replies arrive in onManageMessage,
 * which parses the bytes with CommandBuilder, updates the same fields and the local stores, and
 * moves the flow on. Errors and the loading animation share one lazily built dialog. Leaving the
 * flow posts delayed messages that either exit lock management or return to MainActivity.
 */
package cn.quaravio.silk.pui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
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
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockNetTask;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.db.LockTaskSender;
import cn.quaravio.silk.db.LockUserStore;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.enums.GuideOpt;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.fragment.KeyAuthResultFragment;
import cn.quaravio.silk.fragment.PAuthKeyFragment;
import cn.quaravio.silk.fragment.PEditNameFragment;
import cn.quaravio.silk.fragment.PSelectUserToAddFragment;
import cn.quaravio.silk.frame.BaseManageActivity;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.ui.MainActivity;
import cn.quaravio.silk.utils.CodecUtils;
import cn.quaravio.silk.utils.LockUtils;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.StatusBarTinter;

import com.airbnb.lottie.LottieAnimationView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drives adding this phone as a key for a lock user: pick or create a user, add the key over
 * Bluetooth, then show the result. Lock replies arrive in onManageMessage; fragment changes go
 * through authFlowHandler or showFragment.
 */
public class AuthPhoneActivity extends BaseManageActivity implements View.OnClickListener {

    /**
     * Current step of the flow. showFragment reads the parameter it is given, but hideFragments
     * reads this field, so setting it to BACK_TO_MAIN switches the next showFragment call onto the
     * exit path.
     */
    private AuthOpt authOpt;
    private KeyInfo keyInfo;
    private LockUser lockUser;
    /**
     * flagOne and flagTwo hold the isBack and isNext pair reported by the last callback, so the
     * handler can replay them into showFragment and pick the matching slide animation.
     */
    private boolean flagOne;
    private boolean flagTwo;
    private LottieAnimationView animationView;
    /**
     * Posts the lock-info request in requestLockInfo.
     */
    private com.loopj.android.http.AsyncHttpClient httpClient;
    private com.loopj.android.http.AsyncHttpClient netClient;
    /**
     * Built in initData with the no-argument Handler constructor, so it binds to the Looper of the
     * thread running onCreate. Fragment callbacks, dialog buttons, lock replies and network
     * callbacks all post through it, so fragment changes run later on that thread.
     */
    private Handler authFlowHandler;
    private PAuthKeyFragment authKeyFragment;
    private PSelectUserToAddFragment selectUserFragment;
    private PEditNameFragment editNameFragment;
    private KeyAuthResultFragment authResultFragment;
    private LockUserOpt lockUserOpt;

    /**
     * Values of Message.what for authFlowHandler. msgBleStart is 1 and stops the Bluetooth
     * service. The literals 24663 and 24664 in the handler are further codes of the same kind.
     */
    private final int msgShowAuthKey = 10;
    private final int msgSelectUser = 11;
    private final int msgAuthStep = 13;
    private final int msgBindRelation = 12;
    private final int msgResetDevice = 14;
    private final int msgStartTimer = 15;
    private final int msgFinishAuth = 17;
    private final int msgSendBind = 16;
    private final int msgShowAnim = 18;
    private final int msgAnimStep = 19;
    private final int msgDelayedExit = 20;
    private final int msgDelayedStart = 21;
    private final int msgBleStart = 1;

    /**
     * Delays in milliseconds. delayMedium and delayLong set the wait before returning to
     * MainActivity in initMessageHandler, and delayOneSecond spaces out the stop, end and exit
     * steps.
     */
    private final int delayShort = 100;
    private final int delayMedium = 800;
    private final int delayLong = 1600;
    private final int delayOneSecond = 1000;

    /**
     * One dialog is reused for every error and for the loading animation. dismissDialog clears it
     * together with errorDialogView, so the next showErrorDialog call inflates and builds a fresh
     * one.
     */
    private Dialog dialog;
    private LockInfo lockInfo;
    private View errorDialogView;
    private LinearLayout authMainLayout;
    private RelativeLayout animLayout;
    private ImageView errorIcon;
    private View lineView;
    private View line1View;
    private View dividerView;
    private TextView errorRemindText;
    private TextView cancelOptText;
    private TextView resetOptText;
    private LinearLayout errorUserOpt;
    private LinearLayout normalUserOpt;
    private TextView cancelManageText;
    private TextView resetManageText;
    /**
     * Read from the "KeyStatus" intent extra, defaulting to 0. Any nonzero value skips user
     * selection and opens the result step directly, treating the key as already added.
     */
    private int keyStatus = 0;
    private int resultCode;

    /**
     * Set once the lock has answered the add-key command (reply 10), so that a later back press
     * also sends the stop command.
     */
    private boolean needStopBle = false;
    /**
     * Stored in preferences under a key suffixed with the user's unique id. It is decoded in
     * initData and copied into keyInfo as its serial when the key is added.
     */
    private String certId;
    private String sessionId;
    private String lockSn;
    private String mobileUserId;
    private String logTag = AuthPhoneActivity.class.getSimpleName();
    /**
     * Filled from the lock's key-list reply (code 2). Its size becomes the user's key count in
     * updateKeyCount.
     */
    private ArrayList<KeyInfo> keyInfoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout has to be set first, because initStatusBar looks up FrameAct_FragmentGroup
        // and initData adds fragments into that container.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_phone);
        initStatusBar();
        initData();
    }

    private void initStatusBar() {
        new StatusBarTinter(this).setColor(ContextCompat.getColor(this, R.color.statusvar_0));
        // Makes the fragment container full screen after the status bar has been tinted.
        setFullScreen(findViewById(R.id.FrameAct_FragmentGroup), true);

    }

    private void initData() {
        // Every value read here comes from preferences or the intent. The intent has to carry a
        // "LockInfo" extra, because its lock serial is read directly into lockSn.
        userUniqueId = PrefUtils.getString("user_unique_id");
        sessionId = PrefUtils.getString("user_session_id");
        httpClient = new com.loopj.android.http.AsyncHttpClient();
        certId = PrefUtils.getString("phone_unlock_cert_id_" + PrefUtils.getString("user_unique_id"));
        // The certificate id is kept encoded in preferences and is decoded once here, before being
        // used as the key serial.
        certId= CodecUtils.decode(certId);
        lockInfo = (LockInfo) getIntent().getSerializableExtra("LockInfo");
        keyStatus = getIntent().getIntExtra("KeyStatus", 0);
        lockSn = lockInfo.getLockSn();
        mobileUserId = PrefUtils.getString("user_unique_id");
        netClient = new com.loopj.android.http.AsyncHttpClient();
        // This user's stored key record. resetCachedKeyStatus sets its status back to 0 when the
        // add-key reply carries code 0.
        cachedKeyInfo = KeyInfoStore.queryKey(userUniqueId);

        // dispatchMessage is overridden with super called first, so the switch below runs for
        // every message sent to this handler. The switch maps each message code to a step of the
        // flow.
        authFlowHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    // Posted one second after the end command 31 in hideFragments, so the lock
                    // gets that command before the service stops.
                    case msgBleStart:
                        BluetoothService.stop(TApplication.getInstance());
                        break;

                    case msgShowAuthKey:
                        showFragment(authOpt, flagOne, flagTwo);
                        break;

                    // Asks the lock for its user list, whose reply is code 82. Meanwhile the
                    // cached users are loaded from the database, so the selection fragment has
                    // data before the reply arrives.
                    case msgSelectUser:
                        startUserQuery();
                        loadUserList();
                        showFragment(authOpt, flagOne, flagTwo);
                        break;

                    case msgAuthStep:
                        showFragment(authOpt, flagOne, flagTwo);
                        break;

                    case msgResetDevice:
                        dismissDialog();
                        backToPreviousPage();
                        break;

                    // Writes the key count to the user, then after one second runs msgAnimStep,
                    // which sends the stop command and in turn schedules msgDelayedExit.
                    case msgStartTimer: {
                        updateKeyCount();
                        authFlowHandler.sendEmptyMessageDelayed(msgAnimStep, delayOneSecond);
                        break;
                    }

                    case msgSendBind: {
                        sendAddKeyCommand();
                        break;
                    }

                    // Sends stop command 15. One second later msgDelayedExit closes the dialog,
                    // re-shows the current step with forward motion and sets animDone.
                    case msgAnimStep:
                        sendStopCommand();
                        authFlowHandler.sendEmptyMessageDelayed(msgDelayedExit, delayOneSecond);
                        break;

                    case msgDelayedExit:
                        dismissDialog();
                        showFragment(authOpt, false, true);
                        animDone = true;
                        break;

                    // Code 18 makes showErrorDialog show only the looping loading animation, not
                    // an error.
                    case msgDelayedStart:
                        showErrorDialog(18);
                        break;

                    // Posted one second after end command 31 by the result fragment's onBack and
                    // by several dialog buttons, so the lock gets the command before management
                    // exits.
                    case 24663:
                        //退出管理流程
                        TApplication.getInstance().exitLockManage();
                        break;

                    // Posted by initMessageHandler. It opens MainActivity with the lock serial and
                    // closes this screen.
                    case 24664: {
                        //返回主页
                        dismissDialog();
                        Intent intent = new Intent(AuthPhoneActivity.this, MainActivity.class);
                        intent.putExtra("lockSn", lockSn);
                        startActivity(intent);
                        finish();
                        break;
                    }
                }
            }

        };
        // The flow starts from a phone key, type "1". If keyStatus is nonzero, the key is marked
        // with add code 181 and its serial, and the flow jumps to the result. Otherwise it starts
        // at user selection and sends query command 81, whose reply is handled as code 82.
        keyInfo = createKeyInfo(AuthOpt.SELECT_AUTH_SELF_PHONE);
        if (keyStatus != 0) {
            keyInfo.setEditCode(181);
            keyInfo.setSn(certId);
            authOpt = AuthOpt.AUTH_RESULT;
        } else {
            authOpt = AuthOpt.SELECT_USER_TO_ADD;
            startUserQuery();
        }
        // isNext false with isBack false gives the slide-in-from-right animation set.
        showFragment(authOpt, false, false);
    }


    @Override
    protected void onManageMessage(Message msg) {
        // msg.what is the lock's reply code and msg.obj its raw payload. The cast runs for every
        // reply, including those whose case ignores the bytes.
        byte[] bytes = (byte[]) msg.obj;
        switch (msg.what) {

            // Key-list reply. When LockUtils.isKeyFull reports the selected user full, dialog 179
            // offers only a route to the manage screen; the current step is refreshed either way.
            case 2:
                keyInfoList = CommandBuilder.parseKeyList(bytes);
                if (LockUtils.isKeyFull(lockUser, keyInfoList)) {
                    showErrorDialog(179);
                }
                showFragment(authOpt, false, true);
                break;

            // Add-start reply. Its code goes to showErrorDialog, which shows nothing for 0 or 187,
            // so a normal start only refreshes the step.
            case 4:
                keyInfo = CommandBuilder.parseKeyAddStart(bytes, keyInfo);
                LogUtils.debug("BLE_P_CMD_KEY_ADD_START_RET--keyInfo-->" + keyInfo.toString());
                showErrorDialog(keyInfo.getEditCode());
                showFragment(authOpt, false, true);
                break;

            case 6:
                showFragment(authOpt, false, true);
                break;

            // Add-key reply. Code 181 copies the certificate id into the key and moves to the
            // result step. Any other code goes to showErrorDialog, so 0 shows nothing but also
            // clears the cached key's status. needStopBle is set whatever the code is.
            case 10: {
                keyInfo = CommandBuilder.parseKeyAdd(bytes, keyInfo);
                Log.i(logTag, "retCode:  " + keyInfo.getEditCode());
                if (keyInfo.getEditCode() == 181) {
                    keyInfo.setSn(certId);
                    authOpt = AuthOpt.AUTH_RESULT;
                } else {
                    showErrorDialog(keyInfo.getEditCode());
                }

                if (keyInfo.getEditCode() == 0) {
                   resetCachedKeyStatus();
                }

                setNeedStopBle(true);
                Log.d(logTag, "添加手机结束....");
                showFragment(authOpt, false, true);
            }
            break;

            // Bind reply. After parsing, command 95 is sent and msgAnimStep is scheduled one
            // second later; that step sends stop command 15 and then re-shows the current step.
            case 12: {
                keyInfo = CommandBuilder.parseBindResult(keyInfo, bytes);
                sendBindRelation();
                authFlowHandler.sendEmptyMessageDelayed(msgAnimStep, delayOneSecond);

                if (TApplication.getInstance().debugMode) {
                    Log.i(logTag, "绑定用户和手机关系...结果：" + keyInfo.getEditCode());
                }
                break;
            }

            // Code 28 is kept both in this field and in preferences through saveResultCode; code
            // 46 below only updates the field.
            case 28: {
                resultCode = CommandBuilder.parseResultCode(bytes);
                saveResultCode(resultCode);
                break;
            }

            case 46:
                resultCode = CommandBuilder.parseResultCode(bytes);
                break;

            // User-list reply. Users are parsed against the upper-case serial and saved with the
            // same 0 that loadUserList queries. The step is refreshed, then the lock info is
            // synced.
            case 82:
                lockUserList = CommandBuilder.parseUserList(bytes, mobileUserId, lockSn.toUpperCase());
                LockUserStore.saveUsers(lockUserList, lockSn, 0, mobileUserId);
                showFragment(authOpt, false, true);
                syncLockInfo();
                break;

            // New-user reply. The parsed user is appended only if the list does not already
            // contain it, is inserted into the store, and the flow moves on to choosing the phone
            // key.
            case 84: {
                lockUser = CommandBuilder.parseUser(bytes, lockUser);
                lockUser.setManageOpt(ManageOpt.MANAGE_NORMAL);
                lockUser.setLockSn(lockSn);
                lockUser.setMobileUserId(mobileUserId);
                if (!lockUserList.contains(lockUser)) {
                    lockUserList.add(lockUser);
                }
                LockUserStore.insertUser(lockUser);
                Log.i(logTag, "创建用户状态：" + lockUser.getUserEdit() + authOpt);
                authOpt = AuthOpt.SELECT_AUTH_PHONE;
                showFragment(authOpt, false, true);
                break;
            }

            // Codes 114 and 115 carry a result code that is shown directly; 0 and 187 produce no
            // dialog.
            case 114:
                resultCode = CommandBuilder.parseResultCode(bytes);
                showErrorDialog(resultCode);
                break;

            case 115:
                resultCode = CommandBuilder.parseResultCode(bytes);
                showErrorDialog(resultCode);
                break;

            // Reply 133 opens the Bluetooth-off dialog 3248, whose confirm button ends the
            // session.
            case 133: {
                showErrorDialog(3248);
                break;
            }

            // State report. Only the parsed states 12 and 13 are acted on in handleDialogCode; any
            // other value is ignored.
            case 28688:
                handleDialogCode(LockUtils.parseBleState(bytes));
                break;
        }
    }

    /**
     * Online, the lock info is requested over HTTP right away. Offline, a LockNetTask for the same
     * serial is handed to LockTaskSender instead.
     */
    private void syncLockInfo() {
        if (NetworkUtils.isConnected()) {
            requestLockInfo(lockSn);
        } else {
            uploadLockTask(lockSn);
        }
    }

    private void setNeedStopBle(boolean needStopBle) {
        this.needStopBle = needStopBle;
    }

    private KeyInfo cachedKeyInfo;

    private String userUniqueId;
    /**
     * The store update runs on a new thread, away from the UI thread. Nothing happens when no key
     * record was found for this user in initData.
     */
    private void resetCachedKeyStatus() {
        if (cachedKeyInfo != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    cachedKeyInfo.setStatus(0);
                    KeyInfoStore.updateKey(cachedKeyInfo);
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * The user id has to be copied into the key before CommandBuilder encodes it. Only phone types
     * "1" and "2" send command 11; any other key type sends nothing.
     */
    private void sendAddKeyCommand() {
        keyInfo.setLockUserId(lockUser.getLockUserId());
        if (keyInfo.getKeyType().equals("1") || keyInfo.getKeyType().equals("2")) {
            byte[] bytes = CommandBuilder.buildKeyAdd(keyInfo);
            BluetoothService.sendCommand(getApplicationContext(), 3, 11, bytes);
        }
    }

    /**
     * Uses the size of the last key-list reply as the count. For example, 3 keys with type "1" set
     * phoneCount to 3, type "3" sets the card count and type "4" the finger count. Other types
     * save the user unchanged, and a missing list or user returns before anything is saved.
     */
    private void updateKeyCount() {
        if (keyInfoList == null || lockUser == null) {
            return;
        }
        int count = keyInfoList.size();
        if (keyInfo.getKeyType().equals("1") || keyInfo.getKeyType().equals("2")) {
            lockUser.setPhoneCount(count);
        } else if (keyInfo.getKeyType().equals("3")) {
            lockUser.setCardCount(count);
        }else if (keyInfo.getKeyType().equals("4")) {
            lockUser.setFingerCount(count);
        }
        saveLockUser();
    }

    /**
     * Command 81 has no payload; its reply is handled as code 82 in onManageMessage.
     */
    private void startUserQuery() {
        BluetoothService.sendCommand(getAppContext(), 3, 81, null);
    }

    //从数据库读取用户列表
    private void loadUserList() {
        // Replaces the in-memory list with the stored users for this phone user and lock, using
        // the same 0 that reply 82 saves with.
        lockUserList = LockUserStore.queryUsers(mobileUserId, lockSn,
                0);
    }

    /**
     * The serial is set here as passed in, without the upper-casing used by createNewLockUser,
     * then the stored user is updated.
     */
    private void saveLockUser() {
        lockUser.setLockSn(lockSn);
        LockUserStore.updateUser(lockUser);
    }

    private void saveResultCode(int msgCode) {
        PrefUtils.saveCode(msgCode);
    }

    /**
     * Command 15 has no payload. It is sent from msgAnimStep and, after an add-key reply, from
     * onBackPressed.
     */
    private void sendStopCommand() {
        BluetoothService.sendCommand(getAppContext(), 3, 15, null);
    }

    /**
     * Command 95 has no payload and follows the bind reply, code 12.
     */
    private void sendBindRelation() {
        BluetoothService.sendCommand(getAppContext(), 3, 95, null);
    }

    /**
     * Hides the current fragments first. If authOpt is already BACK_TO_MAIN, hideFragments instead
     * starts the end sequence, and a BACK_TO_MAIN opt then just finishes. isNext false picks the
     * forward slide set and isBack true overrides it with the reverse set, so isNext true with
     * isBack false adds no custom animation. Each fragment is created once, then later shown and
     * refreshed with the current user, key and opt.
     */
    public void showFragment(AuthOpt opt, boolean isBack, boolean isNext) {

        hideFragments(isBack, isNext);
        if (opt == AuthOpt.BACK_TO_MAIN) {
            finish();
            return;
        }

        FragmentTransaction beginner = getSupportFragmentManager().beginTransaction();

        if (!isNext) {
            beginner.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
        }
        if (isBack) {
            beginner.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out, R.anim.slide_right_in, R.anim.slide_left_out);
        }

        if (opt == AuthOpt.SELECT_AUTH_CARD || opt == AuthOpt.SELECT_AUTH_PHONE || opt == AuthOpt.SELECT_AUTH_FINGER || opt == AuthOpt.SELECT_AUTH_SELF_PHONE) {

            if (authKeyFragment == null) {
                authKeyFragment = PAuthKeyFragment.newInstance(lockUser, keyInfo, opt);
                authKeyFragment.setCallback(authKeyListener);
                beginner.add(R.id.FrameAct_FragmentGroup, authKeyFragment);
            } else {
                beginner.show(authKeyFragment);
                authKeyFragment.updateAuthData(lockUser, keyInfo, opt);
            }

        } else if (opt == AuthOpt.SELECT_USER_TO_ADD) {
            if (selectUserFragment == null) {
                selectUserFragment = PSelectUserToAddFragment.newInstance(lockUserList, keyInfo);
                selectUserFragment.setListener(selectUserListener);
                beginner.add(R.id.FrameAct_FragmentGroup, selectUserFragment);
            } else {
                beginner.show(selectUserFragment);
                if (lockUser == null) {
                    selectUserFragment.showUsers(lockUserList, keyInfo,0);
                } else {
                    selectUserFragment.showUsers(lockUserList, keyInfo, lockUser.getLockUserId());
                }
            }

        } else if (opt == AuthOpt.AUTH_USER_BUILD) {
            lockUserOpt = LockUserOpt.USER_BUILD;
            if (editNameFragment == null) {
                editNameFragment = PEditNameFragment.newInstance(keyInfo, lockUser, lockUserOpt, true);
                editNameFragment.setListener(editNameListener);
                beginner.add(R.id.FrameAct_FragmentGroup, editNameFragment);
            } else {
                beginner.show(editNameFragment);
                editNameFragment.setData(lockUser, keyInfo, lockUserOpt);
            }
        } else if (opt == AuthOpt.AUTH_RESULT) {
            if (authResultFragment == null) {
                authResultFragment = KeyAuthResultFragment.newInstanceWithSn(lockUser, keyInfo, lockSn);
                authResultFragment.setListener(authResultListener);
                beginner.add(R.id.FrameAct_FragmentGroup, authResultFragment);
            } else {
                beginner.show(authResultFragment);
                authResultFragment.updateAuthInfoWithSn(lockUser, keyInfo, lockSn);
            }
        }
        // commitAllowingStateLoss lets this run from handler messages and lock replies even after
        // the activity state has been saved, without throwing.
        beginner.commitAllowingStateLoss();
    }

    /**
     * On the exit path this sends end command 31, stops the service one second later and schedules
     * the return to MainActivity; no fragments are hidden. On every other step it hides whichever
     * of the four fragments exist, in one transaction.
     */
    public void hideFragments(boolean isBack, boolean isNext) {
        if (authOpt == AuthOpt.BACK_TO_MAIN) {
            if (TApplication.getInstance().debugMode) {
                Log.i(logTag, "请求结束流程..." + authOpt);
            }
            BluetoothService.sendCommand(getAppContext(), 3, 31, null);
            authFlowHandler.sendEmptyMessageDelayed(msgBleStart, delayOneSecond);
            initMessageHandler();
        } else {
            FragmentTransaction beginner = getSupportFragmentManager().beginTransaction();
            if (authKeyFragment != null) beginner.hide(authKeyFragment);
            if (selectUserFragment != null) beginner.hide(selectUserFragment);
            if (editNameFragment != null) beginner.hide(editNameFragment);
            if (authResultFragment != null) beginner.hide(authResultFragment);
            beginner.commitAllowingStateLoss();
        }
    }

    /**
     * Every new key starts with user id 0 and all four flags off. Only the two phone opts set type
     * "1" and the phone display name; other opts leave the type unset.
     */
    private KeyInfo createKeyInfo(AuthOpt opt) {
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setLockUserId(0);
        keyInfo.setForbidden(false);
        keyInfo.setTimered(false);
        keyInfo.setAdmin(false);
        keyInfo.setLoss(false);
        if (opt == AuthOpt.SELECT_AUTH_PHONE || opt == AuthOpt.SELECT_AUTH_SELF_PHONE) {
            keyInfo.setKeyType("1");
            keyInfo.setDisplayName("手机");
        }
        return keyInfo;
    }

    /**
     * TO_MANAGE opens the manage screen and closes this one. Any other opt saves the animation
     * flags and posts a step message, and AUTH_TO_USER_KEY_LIST gets a separate message from all
     * the others.
     */
    KeyAuthResultFragment.AuthResultListener authResultListener = new KeyAuthResultFragment.AuthResultListener() {

        @Override
        public void onAuthOption(AuthOpt opt, boolean isBack, boolean isNext) {
            authOpt = opt;
            if (authOpt == AuthOpt.TO_MANAGE) {
                ToastUtils.toManage(AuthPhoneActivity.this, lockInfo);
                finish();
            } else {
                flagOne = isBack;
                flagTwo = isNext;
                if (authOpt == AuthOpt.AUTH_TO_USER_KEY_LIST) {
                    authFlowHandler.sendEmptyMessage(msgBindRelation);
                } else {
                    authFlowHandler.sendEmptyMessage(msgAuthStep);
                }

            }
        }

        // End command 31 is sent first, and management exits one second later through message
        // 24663.
        @Override
        public void onBack() {
            BluetoothService.sendCommand(getAppContext(), 3, 31, null);
            authFlowHandler.sendEmptyMessageDelayed(24663, delayOneSecond);
        }

        @Override
        public void onResultShown() {
        }

    };

    /**
     * Takes over the user, key and opt the fragment holds. Returning to SELECT_USER_TO_ADD also
     * re-queries the lock and reloads cached users before showing the step.
     */
    PAuthKeyFragment.AuthCallback authKeyListener = new PAuthKeyFragment.AuthCallback() {
        @Override
        public void onAuthResult(LockUser lockUser, KeyInfo keyInfo, AuthOpt opt, boolean isBack, boolean isNext) {
            flagOne = isBack;
            flagTwo = isNext;
            AuthPhoneActivity.this.lockUser = lockUser;
            AuthPhoneActivity.this.keyInfo = keyInfo;
            authOpt = opt;
            if (authOpt == AuthOpt.SELECT_USER_TO_ADD) {
                authFlowHandler.sendEmptyMessage(msgSelectUser);
            } else {
                authFlowHandler.sendEmptyMessage(msgShowAuthKey);
            }
        }
    };
    /**
     * Shared by the selection fragment, createNewLockUser and the user-limit check. It is replaced
     * by store loads and by reply 82, and appended to by reply 84 and onOptSubmit.
     */
    private ArrayList<LockUser> lockUserList = new ArrayList<>();
    /**
     * Builds a plain, non-admin user for the upper-case serial. It takes the first free slot from
     * 1 to 32, naming it with a two-digit number. For example, with existing names "用户01" and
     * "用户03", slot 1 is taken and slot 2 is free, so the user becomes "用户02" with lock user id 2.
     * If all 32 names are taken, it is returned without a name or id.
     */
    private LockUser createNewLockUser() {
        LockUser lockUser = new LockUser();
        lockUser.setUserRole(0);
        lockUser.setTimered(false);
        lockUser.setForbidden(false);
        lockUser.setLogDisable(true);
        lockUser.setPwdEnable(false);
        lockUser.setLockSn(lockSn.toUpperCase());
        lockUser.setManageOpt(ManageOpt.MANAGE_FROM_AUTH);
        HashMap<Integer, String> userNames = new HashMap<>();
        for (int i = 0; i < lockUserList.size(); i++) {
            userNames.put(i, lockUserList.get(i).getUserName());
        }
        for (int i = 1; i<=32; i++) {
            if (i < 10) {
                if (!userNames.containsValue("用户0" + i)) {
                    lockUser.setUserName("用户0" + i);
                    lockUser.setLockUserId(i);
                    return lockUser;
                }
            } else {
                if (!userNames.containsValue("用户"+i)) {
                    lockUser.setUserName("用户"+i);
                    lockUser.setLockUserId(i);
                    return lockUser;
                }
            }
        }
        return lockUser;
    }

    /**
     * onAuthRequested with AUTH_RESULT shows the loading animation through msgDelayedStart. Other
     * opts show the step. onAuthSelected only records the choice, and onAddUserClicked builds a
     * new user unless the list is full.
     */
    PSelectUserToAddFragment.SelectUserListener selectUserListener = new PSelectUserToAddFragment.SelectUserListener() {
        @Override
        public void onAuthRequested(LockUser lockUser, KeyInfo keyInfo, AuthOpt opt, boolean isBack, boolean isNext) {
            flagOne = isBack;
            flagTwo = isNext;
            AuthPhoneActivity.this.lockUser = lockUser;
            AuthPhoneActivity.this.keyInfo = keyInfo;
            authOpt = opt;
            if (opt == AuthOpt.AUTH_RESULT) {
                authFlowHandler.sendEmptyMessage(msgDelayedStart);
            } else {
                authFlowHandler.sendEmptyMessage(msgShowAuthKey);
            }
        }

        @Override
        public void onAuthSelected(LockUser lockUser, KeyInfo keyInfo, boolean isBack, boolean isNext) {
            flagOne = isBack;
            flagTwo = isNext;
            AuthPhoneActivity.this.lockUser = lockUser;
            AuthPhoneActivity.this.keyInfo = keyInfo;
        }

        @Override
        public void onAddUserClicked(boolean isBack, boolean isNext) {
            // When full, the flags are forced to no-back/next before dialog 176 is shown, whatever
            // the fragment reported.
            if (LockUtils.isUserFull(lockUserList)) {
                //超出用户数限制
                flagOne = false;
                flagTwo = true;
                showErrorDialog(176);
            } else {
                flagOne = isBack;
                flagTwo = isNext;
                lockUser = createNewLockUser();
                authOpt = AuthOpt.AUTH_USER_BUILD;
                authFlowHandler.sendEmptyMessage(msgShowAuthKey);
            }
        }

    };

    /**
     * Name and option results from the edit fragment. Only onNameSubmit with USER_BUILD writes the
     * entered name into the user, using the list to check it.
     */
    PEditNameFragment.NameEditListener editNameListener = new PEditNameFragment.NameEditListener() {

        @Override
        public void onNameSubmit(LockUser lockUser, KeyInfo keyInfo, String name, LockUserOpt opt, boolean isBack, boolean isNext) {
            AuthPhoneActivity.this.flagOne = isBack;
            AuthPhoneActivity.this.flagTwo = isNext;
            AuthPhoneActivity.this.lockUser = lockUser;
            AuthPhoneActivity.this.keyInfo = keyInfo;
            AuthPhoneActivity.this.lockUserOpt = opt;

            if (opt == LockUserOpt.USER_BUILD) {
                LockUtils.applyUserName(AuthPhoneActivity.this.lockUser, lockUserList, name, lockUserOpt);
            }
            authFlowHandler.sendEmptyMessage(msgShowAuthKey);
        }

        @Override
        public void onOptSubmit(LockUser lockUser, KeyInfo keyInfo, LockUserOpt opt, boolean isBack, boolean isNext) {
            AuthPhoneActivity.this.lockUser = lockUser;
            AuthPhoneActivity.this.keyInfo = keyInfo;
            AuthPhoneActivity.this.flagOne = isBack;
            AuthPhoneActivity.this.flagTwo = isNext;
            // SHOW_USER_LIST changes the step and appends the user to the list, but posts no
            // message, so the switch waits for the next showFragment call.
            if (opt == LockUserOpt.SHOW_USER_LIST) {
                authOpt = AuthOpt.SELECT_USER_TO_ADD;
                lockUserList.add(AuthPhoneActivity.this.lockUser);
            } else {
                authFlowHandler.sendEmptyMessage(msgShowAuthKey);
            }
        }

        @Override
        public void onNavigate(LockUserOpt lockUserOpt, AuthOpt authOpt, boolean isBack, boolean isNext) {
            AuthPhoneActivity.this.flagOne = isBack;
            AuthPhoneActivity.this.flagTwo = isNext;
            AuthPhoneActivity.this.authOpt = authOpt;
            authFlowHandler.sendEmptyMessage(msgShowAuthKey);
        }

    };

    /**
     * Acts only on phone keys. From the self-phone step it sets BACK_TO_MAIN, so showFragment runs
     * the end sequence and finishes. From any other step it goes back to the key-type choice with
     * the reverse animation. A null key or another type does nothing.
     */
    private void backToPreviousPage() {
        if (keyInfo != null && keyInfo.getKeyType().equals("1")) {
            if (authOpt == AuthOpt.SELECT_AUTH_SELF_PHONE) {
                authOpt = AuthOpt.BACK_TO_MAIN;
                Log.d(logTag, "backPreviosPage");
                showFragment(authOpt, true, false);
            } else {
                authOpt = AuthOpt.AUTH_KEY_TYPE;
                showFragment(authOpt, true, false);
            }
        }
    }

    /**
     * Set once msgDelayedExit has closed the dialog and re-shown the step.
     */
    private boolean animDone;

    /*** 关闭操作报错对话框**/
    private void dismissDialog() {

        // Acts only while the dialog is showing, and cancels the animation before dismissing. Both
        // references are cleared so the next dialog is rebuilt. Any exception from the dismiss is
        // printed and ignored.
        try {
            if (dialog != null && dialog.isShowing()) {
                if (animationView.isAnimating()) {
                    animationView.cancelAnimation();
                }
                dialog.dismiss();
                dialog = null;
                errorDialogView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showErrorDialog(int errorCode) {

        // Codes 0 and 187 mean there is nothing to report, so no dialog is built or shown.
        if (errorCode == 0 || errorCode == 187) {
            return;
        }

        // The dialog is built once per inflated view: full width (-1 is MATCH_PARENT),
        // wrap-content height (-2), centered (gravity 17), no title (feature 1), and closable only
        // by its buttons.
        if (errorDialogView == null) {
            errorDialogView = LayoutInflater.from(AuthPhoneActivity.this).inflate(R.layout.auth_phone_dialog, null);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int i = metrics.widthPixels;

            int screenWidth = (int) (i);

            int j = metrics.heightPixels;
            @SuppressWarnings("unused")
            int screenHeight = (int) (j);

            dialog = new Dialog(AuthPhoneActivity.this, R.style.popup_dialog);// 创建对话框

            Window window = dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = -1;// 设置宽度
            attributes.height = -2;
            window.setGravity(17);
            window.setAttributes(attributes);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.requestWindowFeature(1);
            dialog.setContentView(errorDialogView, new ViewGroup.LayoutParams(screenWidth, -2));
        }

        // The view is reused between calls, so each call first resets the shared views to their
        // default visible state and rewires both option buttons to onClick. The switch then
        // changes only what a given code needs. A code with no case shows the default layout with
        // both buttons.
        authMainLayout = (LinearLayout) errorDialogView.findViewById(R.id.auuth_main_ly);
        authMainLayout.setVisibility(View.VISIBLE);

        animLayout = (RelativeLayout) errorDialogView.findViewById(R.id.anim_ly);
        animLayout.setVisibility(View.GONE);

        animationView = (LottieAnimationView) errorDialogView.findViewById(R.id.animation_view_2);

        normalUserOpt = (LinearLayout) errorDialogView.findViewById(R.id.normal_user_opt);
        errorUserOpt = (LinearLayout) errorDialogView.findViewById(R.id.error_user_opt);
        errorRemindText = (TextView) errorDialogView.findViewById(R.id.auth_error_remind);
        errorIcon = (ImageView) errorDialogView.findViewById(R.id.ble_error_icon);
        resetOptText = (TextView) errorDialogView.findViewById(R.id.reset_opt);
        resetOptText.setOnClickListener(this);
        resetOptText.setVisibility(View.VISIBLE);
        cancelOptText = (TextView) errorDialogView.findViewById(R.id.cancel_opt);
        cancelOptText.setOnClickListener(this);
        cancelOptText.setVisibility(View.VISIBLE);
        lineView = errorDialogView.findViewById(R.id.line);
        lineView.setVisibility(View.VISIBLE);
        dividerView = errorDialogView.findViewById(R.id.view);
        dividerView.setVisibility(View.VISIBLE);
        resetManageText = (TextView) errorDialogView.findViewById(R.id.reset_manage);
        resetManageText.setVisibility(View.VISIBLE);
        cancelManageText = (TextView) errorDialogView.findViewById(R.id.cancel_manage);
        line1View = (View) errorDialogView.findViewById(R.id.line1);

        cancelManageText.setVisibility(View.VISIBLE);
        switch (errorCode) {
            // Bluetooth-off dialog with a single confirm button, which ends the session and exits
            // management one second later. The guide listener is attached to a button that is
            // hidden here.
            case 13:
                normalUserOpt.setVisibility(View.GONE);
                errorIcon.setVisibility(View.VISIBLE);
                errorUserOpt.setVisibility(View.VISIBLE);
                errorRemindText.setText(R.string.p_ble_turn_off);
                line1View.setVisibility(View.GONE);
                resetManageText.setVisibility(View.GONE);
                cancelManageText.setText(R.string.window_confirm);
                cancelManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        authFlowHandler.sendEmptyMessageDelayed(24663, delayOneSecond);
                    }
                });
                resetManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        ToastUtils.toGuide(AuthPhoneActivity.this, lockSn, GuideOpt.P_GUIDE_TO_MANAGE);
                        finish();
                    }
                });
                break;

            // Replaces the message area with the looping loading animation. Nothing here closes
            // it; dismissDialog does that later.
            case 18:
                authMainLayout.setVisibility(View.GONE);
                animLayout.setVisibility(View.VISIBLE);
                startLoadingAnimation();
                break;

            case 176:
                //用户数已满，无法添加
                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                errorIcon.setVisibility(View.GONE);
                errorRemindText.setText(R.string.p_user_max_warning_content);
                line1View.setVisibility(View.GONE);
                resetManageText.setVisibility(View.GONE);
                cancelManageText.setText(R.string.window_confirm);
                cancelManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                break;

            case 177:   //用户重名错误
                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                errorRemindText.setText(R.string.p_user_exist_warning_content);
                line1View.setVisibility(View.GONE);
                resetManageText.setVisibility(View.GONE);
                cancelManageText.setText(R.string.window_confirm);
                cancelManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                break;

            // Key-limit dialog. Confirm returns to the key-type choice unless the user's key was
            // already added successfully, or no user is set; in those cases it opens the manage
            // screen.
            case 178:
                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                line1View.setVisibility(View.GONE);
                errorIcon.setVisibility(View.GONE);
                setMaxWarningText();
                resetManageText.setVisibility(View.GONE);
                cancelManageText.setText(R.string.window_confirm);
                cancelManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        if (lockUser != null && lockUser.getManageOpt() != ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS) {
                            authOpt = AuthOpt.AUTH_KEY_TYPE;
                            showFragment(authOpt, true, false);
                        } else {
                            ToastUtils.toManage(AuthPhoneActivity.this, lockInfo);
                            finish();
                        }

                    }
                });
                break;
            // Key-limit dialog whose confirm goes straight to the manage screen. Reply 2 uses it
            // when the key list is full.
            case 179:
                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                line1View.setVisibility(View.GONE);
                errorIcon.setVisibility(View.GONE);
                setMaxWarningText();
                resetManageText.setVisibility(View.GONE);
                cancelManageText.setText(R.string.window_confirm);
                cancelManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        ToastUtils.toManage(AuthPhoneActivity.this, lockInfo);
                        finish();
                    }
                });
                break;

            // The not-found text depends on key type: "1" is phone, "4" is finger, and anything
            // else is card. keyInfo must not be null here.
            case 183:
                if (keyInfo.getKeyType().equals("1")) {
                    errorRemindText.setText(R.string.p_add_error_not_found_phone);
                } else if (keyInfo.getKeyType().equals("4")) {
                    errorRemindText.setText(R.string.p_add_error_not_found_finger);
                } else {
                    errorRemindText.setText(R.string.p_add_error_not_found_card);
                }
                break;

            // Shows only the reset button, relabelled as confirm, which re-shows the current step.
            case 226:
                errorRemindText.setText(R.string.p_add_error_user_pwd_conflict);
                lineView.setVisibility(View.GONE);
                resetOptText.setText(R.string.window_confirm);
                cancelOptText.setVisibility(View.GONE);
                break;

            // Shown for lock reply 133. Confirm ends the session like code 13, but keeps the error
            // icon as the last call left it.
            case 3248:

                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                errorRemindText.setText(R.string.p_ble_turn_off);
                line1View.setVisibility(View.GONE);
                cancelManageText.setText(R.string.window_confirm);
                resetManageText.setVisibility(View.GONE);
                cancelManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);

                        authFlowHandler.sendEmptyMessageDelayed(24663, delayOneSecond);
                    }
                });

                break;

            // Same ending as 3248, but the confirm label stays as the last call left it.
            case 3249:

                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                errorIcon.setVisibility(View.VISIBLE);
                resetManageText.setVisibility(View.GONE);
                errorRemindText.setText(R.string.p_ble_turn_off);
                cancelManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        authFlowHandler.sendEmptyMessageDelayed(24663, delayOneSecond);
                    }
                });

                break;

            // Cancel only closes the dialog. The other button sends end command 31 and exits
            // management one second later.
            case 3250:  //确认退出的提示弹框
                normalUserOpt.setVisibility(View.GONE);
                errorUserOpt.setVisibility(View.VISIBLE);
                errorIcon.setVisibility(View.GONE);
                cancelManageText.setText(R.string.window_cancel);
                resetManageText.setText(R.string.p_manage_exist_confirm);
                cancelManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                errorRemindText.setText(R.string.p_ble_confirm_exit);
                resetManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        authFlowHandler.sendEmptyMessageDelayed(24663, delayOneSecond);
                    }

                });
                break;
        }

        // Shown for every code that passed the early return, whether it is new or reused.
        dialog.show();
    }

    private void startLoadingAnimation() {
        // A running animation is cancelled before the loading asset is loaded and set to loop.
        if (animationView.isAnimating()) {
            animationView.cancelAnimation();
        }
        animationView.setAnimation("remote_task_loading.json");
        animationView.loop(true);
        animationView.playAnimation();
    }

    private void handleDialogCode(int bleResultCode) {
        // Parsed state 12 closes any open dialog, 13 opens the Bluetooth-off dialog, and other
        // values are ignored.
        switch (bleResultCode) {
            case 12:
                dismissDialog();
                break;
            case 13:
                showErrorDialog(13);
                break;
        }
    }

    //显示不足的提示内容
    private void setMaxWarningText() {
        // With either branch, the text depends only on the key type: "4" gets the finger text, and
        // every other type gets the general key-limit text.
        if (lockUser != null && lockUser.getUserName().equals("默认用户")) {
            if (keyInfo.getKeyType().equals("4")) {
                errorRemindText.setText(R.string.p_key_finger_max_comm_user_content);
            } else {
                errorRemindText.setText(R.string.p_key_max_warning_content);
            }
        } else {
            if (keyInfo.getKeyType().equals("4")) {
                errorRemindText.setText(R.string.p_key_finger_max_comm_user_content);
            } else {
                errorRemindText.setText(R.string.p_key_max_warning_content);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The exit button asks for confirmation with dialog 3250. cancel_opt closes the dialog and
        // steps back, and reset_opt closes it and re-shows the current step with forward motion.
        switch (v.getId()) {
            case R.id.exit:
                //点击返回按钮
                authFlowHandler.sendEmptyMessage(100);
                showErrorDialog(3250);
                break;

            case R.id.cancel_opt:
                dismissDialog();
                backToPreviousPage();
                break;

            case R.id.reset_opt:
                dismissDialog();
                showFragment(authOpt, false, true);
                break;
        }
    }

    /**
     * Runs the default back handling first, then schedules the return to MainActivity through
     * authFlowHandler. The stop command is sent only after an add-key reply.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // From here on, any showFragment call takes the exit path in hideFragments.
        authOpt = AuthOpt.BACK_TO_MAIN;
        Log.d(logTag, "onBackPressed...");
        if (needStopBle) {
            sendStopCommand();
        }
        initMessageHandler();
    }

    public void initMessageHandler() {
        // Waits 1600 ms when LockUtils.hasUsers is true for the list, otherwise 800 ms, before
        // message 24664 opens MainActivity.
        if (LockUtils.hasUsers(lockUserList)) {
            authFlowHandler.sendEmptyMessageDelayed(24664, delayLong);
        } else {
            authFlowHandler.sendEmptyMessageDelayed(24664, delayMedium);
        }
    }

    private void requestLockInfo(String lockSn) {
        RequestParams params = new RequestParams();
        // The saved session id and the lock serial are the only request parameters.
        params.put("sessionId", sessionId);
        params.put("lockId", lockSn);

        // The response body is parsed to a map and posted to authFlowHandler as 4179; the other callback
        // posts 4180.
        httpClient.post(this, ApiUrls.LOCK_INFO, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                HashMap<String, String> result = ResponseParser.parseMap(new String(responseBody));
                Message message = new Message();
                message.obj = result;
                message.what = 4179;
                authFlowHandler.sendMessage(message);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                authFlowHandler.sendEmptyMessage(4180);
            }
        });
    }

    private void uploadLockTask(String lockSn) {
        // Offline fallback for syncLockInfo: a task of type 8199 for this phone user and lock,
        // stamped with the current time and handed to LockTaskSender.
        LockNetTask task = new LockNetTask();
        task.setMobileId(PrefUtils.getString("user_unique_id"));
        task.setLockSn(lockSn);
        task.setCtime(System.currentTimeMillis());
        task.setType(8199);
        LockTaskSender.addTask(task);
    }
}
