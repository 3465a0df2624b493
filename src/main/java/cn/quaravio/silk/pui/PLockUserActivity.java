/*
 * Runs the screens for managing one lock's users and their keys: a user list, user details and
 * settings, key lists and key details, name editing, password set and modify, fingerprint editing,
 * and moving a key to another user. All these pages are fragments kept in one container, and the
 * current page is the opType field. Fragment listeners write shared fields (lockUser, keyInfo,
 * opType, reverseAnim, skipAnim) and post refreshMsg to messageHandler, which calls switchPage.
 * Bluetooth commands go out through BluetoothService, and their replies come back as byte arrays
 * in onManageMessage, which updates users, keys, the store and the current page. Tip and error
 * dialogs are built once from a single layout and set up again for each dialog code.
 */
package cn.quaravio.silk.pui;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.enums.GuideOpt;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.fragment.KeyAuthResultFragment;
import cn.quaravio.silk.fragment.PEditNameFragment;
import cn.quaravio.silk.fragment.PFingerEditFragment;
import cn.quaravio.silk.fragment.PKeyDetailFragment;
import cn.quaravio.silk.fragment.PKeyListFragment;
import cn.quaravio.silk.fragment.PPwdModifyFragment;
import cn.quaravio.silk.fragment.PPwdSetFragment;
import cn.quaravio.silk.fragment.PSwitchUserFragment;
import cn.quaravio.silk.fragment.PUserDetailFragment;
import cn.quaravio.silk.fragment.PUserListFragment;
import cn.quaravio.silk.fragment.PUserSetFragment;
import cn.quaravio.silk.frame.BaseManageActivity;
import cn.quaravio.silk.db.LockUserStore;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.BluetoothStateUtil;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.KeyStateUtils;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.LockInfoUtils;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.StatusBarTinter;
import cn.quaravio.silk.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launching intent must carry a serializable LockInfo under "LockInfo", because initData reads
 * its serial and name at once. Clicks on the header views and on the dialog's reset and cancel
 * buttons all arrive in onClick.
 */
public class PLockUserActivity extends BaseManageActivity implements View.OnClickListener {

    private static final String TAG = PLockUserActivity.class.getSimpleName();

    private ImageView addIcon;
    private ImageView backImage;
    private TextView exitText;
    private TextView finishText;
    private TextView titleText;
    private TextView lockNameText;
    private RelativeLayout backLayout;

    /**
     * Starts as the cached list from LockUserStore, is replaced whole by reply 82, grows on reply
     * 84 and shrinks when the settings page reports a deletion; the list and switch-user fragments
     * receive this same list object.
     */
    private ArrayList<LockUser> users = new ArrayList<>();

    /**
     * The page being shown; switchPage, updateTitle, the back handler and several reply cases all
     * branch on it, so set it before posting refreshMsg.
     */
    private LockUserOpt opType;
    /**
     * Listeners store the slide direction and the skip-animation flag here, because the actual
     * page switch happens later when messageHandler handles refreshMsg or userRefreshMsg.
     */
    private boolean reverseAnim;
    private boolean skipAnim;
    //用户列表界面
    private PUserListFragment userListFragment;
    //用户详情界面
    private PUserDetailFragment userDetailFragment;
    //正常的用户选项列表
    private LinearLayout normalUserOptLayout;
    //出错的用户选项列表
    private LinearLayout errorUserOptLayout;
    //退出
    private LinearLayout exitManagerLayout;
    //钥匙列表
    private PKeyListFragment keyListFragment;
    //钥匙详情
    private PKeyDetailFragment keyDetailFragment;
    private PUserSetFragment userSetFragment;
    private PEditNameFragment editNameFragment;
    private PPwdSetFragment pwdSetFragment;
    private PSwitchUserFragment switchUserFragment;
    private KeyAuthResultFragment authResultFragment;
    private PPwdModifyFragment pwdModifyFragment;
    //指纹编辑
    private PFingerEditFragment fingerEditFragment;
    /**
     * Latest text from the fingerprint edit page; it is trimmed and checked for emptiness only
     * when the confirm text is tapped.
     */
    private String keyName;
    /**
     * Created together with dialogView on the first showTipDialog call; dismissDialog nulls both,
     * so the next tip builds a fresh dialog.
     */
    private Dialog dialog;
    //蓝牙错误标志图片
    private ImageView bleErrorIcon;
    private View dialogView;
    private View lineView;
    private View line1View;
    private View line2View;
    private TextView authErrorText;
    private TextView cancelOptText;
    private TextView resetOptText;
    private TextView resetManageText;
    private TextView cancelManageText;
    private TextView continueOptText;
    private TextView exitManageText;
    private ImageView bleErrorIconAlt;


    /**
     * The user the current page is about; replaced by listeners, by refreshSelectedUser after a
     * list reload, by findUserByKey, and by createDefaultUser while a new user is being built.
     */
    private LockUser lockUser;
    /**
     * Read from the "user_unique_id" preference; used to tag users parsed, built or stored for
     * this phone.
     */
    private String mobileUserId;
    private String lockSn;
    private KeyInfo keyInfo;
    /**
     * Id of the user picked in the list, or of the target user while a key is moved;
     * refreshSelectedUser and the key-list back handling compare it with lockUser's id to tell
     * whether the selection changed.
     */
    private int lockUserId;
    /**
     * Name of the target user while a key is moved; sendKeySwitch writes it into the key as its
     * nickname.
     */
    private String userName;
    /**
     * Set when reply 84 adds a user during a key move; it forces a user-list reload on back
     * navigation and is cleared in refreshSelectedUser.
     */
    private boolean userSwitched;

    /**
     * Set by sendKeySwitch; leaving a card or phone key detail page while it is true refetches the
     * key list and clears it.
     */
    private boolean pendingKeyAuth;

    /**
     * Key list of the selected user, filled by reply 2; it stays null until the first such reply,
     * and the back handler treats null as a count of zero.
     */
    private ArrayList<KeyInfo> keys;
    private Handler messageHandler;
    /**
     * Holds the last parsed result code; reply 146 overwrites it with 3251 on success so the
     * success dialog is shown.
     */
    private int resultCode;
    private LockInfo lockInfo;
    private com.loopj.android.http.AsyncHttpClient httpClient;

    /**
     * Message codes understood by messageHandler; 24663 is also posted from several places to
     * leave management.
     */
    private final int refreshMsg = 1;
    private final int userRefreshMsg = 2;
    private final int syncMsg = 100;
    private final int timeoutMsg = 200;


    /**
     * Delay in milliseconds before the posted syncMsg after a user add, and before timeoutMsg
     * after reply 12.
     */
    private int timeoutDelay = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initData, because initData calls refreshLockName, which writes
        // into lockNameText.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plock_user_list);
        initViews();
        initData();
    }

    private void initViews() {
        // Tints the status bar with the app colour before the views are looked up.
        new StatusBarTinter(this).setColor(ContextCompat.getColor(this, R.color.statusvar_0));

        finishText = (TextView) findViewById(R.id.add_key_to_user_finish);
        titleText = (TextView) findViewById(R.id.durian_title_text);
        // The header confirm text starts hidden and disabled; only the switch-user and
        // fingerprint-edit pages show it, and it is enabled by onUserChanged or
        // updateConfirmButton.
        finishText.setVisibility(View.INVISIBLE);
        finishText.setOnClickListener(this);
        finishText.setEnabled(false);
        backImage = (ImageView) findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        addIcon = (ImageView) findViewById(R.id.add_user_or_key_icon);
        addIcon.setOnClickListener(this);
        exitText = (TextView) findViewById(R.id.exit);
        exitText.setOnClickListener(this);
        lockNameText = (TextView) findViewById(R.id.p_lock_name_tx);

        backLayout = (RelativeLayout) findViewById(R.id.back_ly);
    }


    private void initData() {
        // Read without a null check: a missing extra stops the activity here.
        lockInfo = (LockInfo) getIntent().getSerializableExtra("LockInfo");
        lockSn = lockInfo.getLockSn();
        mobileUserId = PrefUtils.getString("user_unique_id");
        httpClient = new com.loopj.android.http.AsyncHttpClient();
        refreshLockName();
        opType = LockUserOpt.SHOW_USER_LIST;
        // Loads the users cached for this phone and lock (passing 0 as the third argument) so the
        // list can appear before the lock answers; requestUserList below asks for the live list,
        // and reply 82 replaces this one.
        users = LockUserStore.getUsers(mobileUserId, lockSn, 0);
        //用于刷新界面的主线程
        messageHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case refreshMsg:
                        switchPage(opType, reverseAnim, skipAnim);
                        break;
                    case userRefreshMsg:
                        // Asks the lock for the selected user's keys and switches page at once;
                        // the key reply (code 2) later calls switchPage again with the parsed
                        // keys.
                        requestSelectedUserKeys();
                        switchPage(opType, reverseAnim, skipAnim);
                        break;
                    case syncMsg:
                        Log.i(TAG, "开始执行同步命令...");
                        // A delayed syncMsg sends command 95 through sendDeleteCommand, and
                        // timeoutMsg sends command 15 through sendSyncCommand; the method names do
                        // not match the message names.
                        sendDeleteCommand();
                        break;
                    case timeoutMsg:
                        sendSyncCommand();
                        break;
                    case 24663://退出管理
                        // Reached 800 ms after command 31 is sent, from the result page's back
                        // action or a dialog's exit button.
                        TApplication.getInstance().exitLockManage();
                        break;
                }
            }
        };

        // Shows the user list with the forward animation, then asks the lock for fresh data.
        switchPage(opType, false, false);
        requestUserList();
    }

    //统一消息处理
    @Override
    protected void onManageMessage(Message msg) {
        // Every reply is cast to a byte array before the switch, even for cases that never read
        // it.
        byte[] value = (byte[]) msg.obj;
        switch (msg.what) {
            case 2://钥匙列表返回
                // The key list is replaced and the current page shown again with no slide
                // animation, because switchPage's third argument true skips the forward animation.
                keys = CommandBuilder.parseKeys(value);
                switchPage(opType, false, true);
                break;
            // Handled only while a key is selected: the reply is merged into keyInfo, the page is
            // redrawn, and a single timeoutMsg is rescheduled 3000 ms ahead, so a burst of replies
            // sends command 15 once after the last one.
            case 12:
                if (keyInfo != null) {
                    keyInfo = CommandBuilder.applyKeyResult(keyInfo, value);
                    switchPage(opType, false, true);
                    messageHandler.removeMessages(timeoutMsg);
                    messageHandler.sendEmptyMessageDelayed(timeoutMsg, timeoutDelay);

                }
                break;
            case 14://删除钥匙结果
                if (keyInfo != null) {
                    keyInfo = CommandBuilder.applyKeyDelete(keyInfo, value);
                    // Only a successful delete of a key of type "1" or "2" touches the lock's
                    // key-exists state, and only when the key's serial matches the stored phone
                    // certificate id (see updateKeyExit).
                    if (keyInfo.getManageOpt() == ManageOpt.MANAGE_DELETE_SUCCESS
                            && (keyInfo.getKeyType().equals("1") || keyInfo.getKeyType().equals("2"))) {
                        updateKeyExit(keyInfo.getSn(), true);
                    }
                    switchPage(opType, false, true);
                    // Command 15 is sent right away here, unlike the delayed timeoutMsg used for
                    // reply 12.
                    sendSyncCommand();
                }
                break;
            // No break: after the parsed code is saved to preferences, control continues into the
            // 28688 case and the same bytes are parsed again as a dialog code.
            case 28:
                resultCode = CommandBuilder.parseInt(value);
                savePrefCode(resultCode);
            case 28688:
                int dialogType = BluetoothStateUtil.parseResultCode(value);
                // Dialog code 12 closes any tip dialog, 13 shows the Bluetooth-off error, and any
                // other code is ignored.
                handleDialogCode(dialogType);
                break;
            case 82://用户列表返回
                // The list is rebuilt from the reply, lockUser is pointed at the matching new
                // object, the page is redrawn without animation, and only then is the list written
                // to the store.
                users = CommandBuilder.parseUserList(value, mobileUserId, lockSn);
                refreshSelectedUser();
                switchPage(opType, false, true);
                LockUserStore.saveUsers(users, lockSn, 0, mobileUserId);
                break;
            case 84://用户添加结果
                // parseUser starts from the draft user built by createDefaultUser and returns the
                // merged user, which is appended to the list and tagged with this phone and lock.
                lockUser = CommandBuilder.parseUser(value, lockUser);
                users.add(lockUser);
                lockUser.setMobileUserId(mobileUserId);
                lockUser.setLockSn(lockSn);
                // From the user list, command 95 is sent 3000 ms later; a repeat reply within that
                // time restarts the delay. During a key move, the new user becomes the key's owner
                // at once through sendKeySwitch.
                if (opType == LockUserOpt.SHOW_USER_LIST) {
                    Log.i(TAG, "实现延时发送..");
                    messageHandler.removeMessages(syncMsg);
                    messageHandler.sendEmptyMessageDelayed(syncMsg, timeoutDelay);
                } else if (opType == LockUserOpt.KEY_SWITCH_USER) {
                    userSwitched = true;
                    sendKeySwitch();
                }
                // sendKeySwitch may have just changed opType to a key detail page, so this switch
                // shows that page rather than the build page.
                switchPage(opType, reverseAnim, skipAnim);
                LockUserStore.saveUser(lockUser);
                break;
            case 86://用户修改结果处理
                resultCode = CommandBuilder.parseInt(value);
                Log.i(TAG, "用户修改操作：" + resultCode);
                // Only result 0 is acted on; any other code leaves the user and page unchanged
                // with no message.
                if (resultCode == 0) {
                    lockUser.setManageOpt(ManageOpt.MANAGE_NORMAL);
                    sendSyncCommand();
                    // Command 15 is sent now and command 95 follows 500 ms later through syncMsg.
                    messageHandler.sendEmptyMessageDelayed(syncMsg, 500);
                    switchPage(opType, false, true);
                    lockUser.setAuthFlag(BluetoothStateUtil.getAuthFlag(lockUser));
                    updateUserStore();
                }
                break;
            case 88://删除用户
                // No result code is read: any reply 88 removes the user from the store, marks it
                // deleted, redraws, and sends command 95.
                LockUserStore.deleteUser(lockSn, lockUser.getLockUserId());
                lockUser.setManageOpt(ManageOpt.MANAGE_DELETE_SUCCESS);
                switchPage(opType, false, true);
                sendDeleteCommand();
                break;
            // Codes 114 and 115 show a tip for the parsed code; a code of 0 shows nothing, because
            // showTipDialog returns early on 0.
            case 114:
                resultCode = CommandBuilder.parseInt(value);
                showTipDialog(resultCode);
                break;
            case 115:
                resultCode = CommandBuilder.parseInt(value);
                showTipDialog(resultCode);
                break;
            case 131:
                switchPage(opType, false, true);
                break;
            case 133:
                // Shows the Bluetooth-off error dialog, whose confirm sends command 31 and then
                // leaves management.
                showTipDialog(3248);
                break;
            case 146://密码设置结果
                resultCode = CommandBuilder.parseInt(value);
                // The manage state is read before it is reset below, because it decides which page
                // follows. A user waiting for a first password goes forward to the result page; a
                // user changing a password goes back to the modify page and sees the 3251 success
                // dialog.
                if (resultCode == 0) {
                    sendDeleteCommand();
                    resultCode = 3251;
                    if (lockUser.getManageOpt() == ManageOpt.MANAGE_PWD_WAIT_BULID) {
                        opType = LockUserOpt.USER_PWD_BUILD_RESULT;
                        switchPage(opType, false, false);
                    } else {
                        opType = LockUserOpt.USER_MODIFY_PWD;
                        showTipDialog(resultCode);
                        switchPage(opType, true, false);
                    }
                    // After either success path the user returns to the normal state and its auth
                    // flag is recomputed and stored.
                    lockUser.setManageOpt(ManageOpt.MANAGE_NORMAL);
                    refreshAuthFlag();
                } else {
                    // A failed first-time password build turns the password flag off again; a
                    // failed change keeps it, and the error dialog shows the lock's code.
                    if (lockUser.getManageOpt() == ManageOpt.MANAGE_PWD_WAIT_BULID) {
                        lockUser.setPwdEnable(false);
                    }
                    lockUser.setManageOpt(ManageOpt.MANAGE_NORMAL);
                    switchPage(opType, false, false);
                    showTipDialog(resultCode);
                }
                break;
            case 148://密码删除结果
                // Whatever the result, the detail page returns with the backward slide; success
                // clears the password flag and sends command 95, and failure keeps the flag set.
                opType = LockUserOpt.USER_DETAIL;
                resultCode = CommandBuilder.parseInt(value);
                if (resultCode == 0) {
                    lockUser.setPwdEnable(false);
                    sendDeleteCommand();
                } else {
                    lockUser.setPwdEnable(true);
                }
                switchPage(opType, true, false);
                refreshAuthFlag();
                break;
            case 3250:
                // refreshLockName also dismisses any open dialog.
                refreshLockName();
                break;
            default:
                // Any reply code not listed closes the tip dialog and changes nothing else.
                dismissDialog();
                break;

        }
    }

    /**
     * Stores lockUser as it is, without recomputing the auth flag; refreshAuthFlag below
     * recomputes it first.
     */
    private void updateUserStore() {
        LockUserStore.updateUser(lockUser);
    }

    private void refreshAuthFlag() {
        lockUser.setAuthFlag(BluetoothStateUtil.getAuthFlag(lockUser));
        LockUserStore.updateUser(lockUser);
    }

    private void savePrefCode(int resultCode) {
        // Stores the raw result code of reply 28 in preferences.
        PrefUtils.saveCode(resultCode);
    }

    /**
     * 请求用户列表
     */
    private void requestUserList() {
        // The reply arrives as message 82. This call passes getApplicationContext, while the other
        // senders pass getAppContext.
        BluetoothService.sendCommand(getApplicationContext(), 3, 81, null);
    }

    /**
     * 请求所选用户的钥匙列表
     */
    private void requestUserKeys() {
        // Uses the lockUserId field, which after a key move names the target user, not necessarily
        // lockUser; the reply arrives as message 2.
        BluetoothService.sendCommand(getAppContext(), 3, 1,
                CommandBuilder.buildUserCommand(lockUserId, opType));
    }

    /**
     * 请求当前用户的钥匙列表以刷新界面
     */
    private void requestSelectedUserKeys() {
        // Uses the id of lockUser itself; called from userRefreshMsg after the detail page reports
        // an action.
        BluetoothService.sendCommand(getAppContext(), 3, 1,
                CommandBuilder.buildUserCommand(lockUser.getLockUserId(), opType));
    }

    /**
     * 跳转到相应界面，1：更新界面，2：处理头部UI
     * 动画由primtType控制，转向由reverse控制
     */
    private void switchPage(final LockUserOpt pageType, boolean reverse, boolean primtType) {
        // The hide step commits its own transaction before the show transaction below starts, so
        // exactly one fragment is visible afterwards. A page type with no branch here leaves every
        // page hidden. Its two flags are passed on but not read.
        hideAllFragments(reverse, primtType);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        updateTitle(pageType);
        if (!primtType) {
            // Animation choice, for example: (USER_DETAIL, true, false) first sets the forward
            // slide, then the reverse block replaces it with slide_left_in and slide_right_out;
            // (x, false, true) sets no animation, so the page swaps instantly.
            ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
        }
        if (reverse) {
            ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out, R.anim.slide_right_in, R.anim.slide_left_out);
        }
        // Each page fragment is created once, given its listener and added to the container. Later
        // visits only show it and push the current data through its setter, so new data must go
        // through these setters.
        if (pageType == LockUserOpt.SHOW_USER_LIST) {
            if (userListFragment == null) {
                userListFragment = PUserListFragment.newInstance(users);
                userListFragment.setListener(userListListener);
                ft.add(R.id.FrameAct_FragmentGroup, userListFragment);
            } else {
                ft.show(userListFragment);
                userListFragment.setUsers(users);
            }
        } else if (pageType == LockUserOpt.USER_DETAIL) {
            if (userDetailFragment == null) {
                userDetailFragment = PUserDetailFragment.newInstance(lockUser, lockInfo);
                userDetailFragment.setListener(userDetailListener);
                ft.add(R.id.FrameAct_FragmentGroup, userDetailFragment);
            } else {
                ft.show(userDetailFragment);
                userDetailFragment.setLockUser(lockUser);
            }
        } else if (pageType == LockUserOpt.USER_CARD_KEY_LIST || pageType == LockUserOpt.USER_FINGER_KEY_LIST ||
                pageType == LockUserOpt.USER_PHONE_KEY_LIST) {
            if (keyListFragment == null) {
                keyListFragment = PKeyListFragment.newInstance(keys, lockUser, pageType, lockInfo);
                keyListFragment.setListener(keyListListener);
                ft.add(R.id.FrameAct_FragmentGroup, keyListFragment);
            } else {
                ft.show(keyListFragment);
                keyListFragment.setKeys(keys, lockUser, pageType);
            }
        } else if (pageType == LockUserOpt.USER_KEY_FINGER_DETAIL ||
                pageType == LockUserOpt.USER_KEY_PHONE_DETAIL || pageType == LockUserOpt.USER_KEY_CARD_DETAIL) {
            if (keyDetailFragment == null) {
                keyDetailFragment = PKeyDetailFragment.newInstance(keyInfo, lockUser, pageType);
                keyDetailFragment.setListener(keyDetailListener);
                ft.add(R.id.FrameAct_FragmentGroup, keyDetailFragment);
            } else {
                ft.show(keyDetailFragment);
                keyDetailFragment.setData(keyInfo, lockUser, pageType);
            }
        } else if (pageType == LockUserOpt.USER_SET_DETAIL) {
            if (userSetFragment == null) {
                userSetFragment = PUserSetFragment.newInstance(lockUser);
                userSetFragment.setListener(userSetListener);
                ft.add(R.id.FrameAct_FragmentGroup, userSetFragment);
            } else {
                ft.show(userSetFragment);
                userSetFragment.setLockUser(lockUser);
            }
        } else if (pageType == LockUserOpt.USER_BUILD || pageType == LockUserOpt.USER_NAME_EDIT || pageType == LockUserOpt.KEY_BUILD
                || pageType == LockUserOpt.KEY_NAME_EDIT || pageType == LockUserOpt.USER_BULID_TO_ADD_KEY) {
            if (editNameFragment == null) {
                editNameFragment = PEditNameFragment.newInstance(keyInfo, lockUser, pageType, true);
                editNameFragment.setListener(editNameListener);
                ft.add(R.id.FrameAct_FragmentGroup, editNameFragment);
            } else {
                ft.show(editNameFragment);
                editNameFragment.setData(lockUser, keyInfo, pageType);
            }
        } else if (pageType == LockUserOpt.USER_SER_PWD) {
            if (pwdSetFragment == null) {
                pwdSetFragment = PPwdSetFragment.newInstance(lockUser, keyInfo, false);
                pwdSetFragment.setListener(pwdSetListener);
                ft.add(R.id.FrameAct_FragmentGroup, pwdSetFragment);
            } else {
                ft.show(pwdSetFragment);
                pwdSetFragment.setLockUser(lockUser, keyInfo);
            }
        } else if (pageType == LockUserOpt.KEY_SWITCH_USER) {
            if (switchUserFragment == null) {
                switchUserFragment = PSwitchUserFragment.newInstance(users, keyInfo);
                switchUserFragment.setListener(switchUserListener);
                ft.add(R.id.FrameAct_FragmentGroup, switchUserFragment);
            } else {
                ft.show(switchUserFragment);
                switchUserFragment.switchUser(users, lockUser, keyInfo);
            }
        } else if (pageType == LockUserOpt.USER_PWD_BUILD_RESULT) {
            if (authResultFragment == null) {
                authResultFragment = KeyAuthResultFragment.newInstance(lockUser, keyInfo);
                authResultFragment.setListener(authResultListener);
                ft.add(R.id.FrameAct_FragmentGroup, authResultFragment);
            } else {
                ft.show(authResultFragment);
                authResultFragment.updateAuthInfo(lockUser, keyInfo);
            }
        } else if (pageType == LockUserOpt.USER_MODIFY_PWD) {
            if (pwdModifyFragment == null) {
                pwdModifyFragment = PPwdModifyFragment.newInstance(lockUser, keyInfo);
                pwdModifyFragment.setListener(pwdModifyListener);
                ft.add(R.id.FrameAct_FragmentGroup, pwdModifyFragment);
            } else {
                ft.show(pwdModifyFragment);
                pwdModifyFragment.setLockUser(lockUser);
            }
        } else if (pageType == LockUserOpt.USER_EDIT_FINGER_KEY) {
            if (fingerEditFragment == null) {
                fingerEditFragment = PFingerEditFragment.newInstance(lockUser, keyInfo);
                fingerEditFragment.setListener(fingerEditListener);
                ft.add(R.id.FrameAct_FragmentGroup, fingerEditFragment);
            } else {
                ft.show(fingerEditFragment);
                fingerEditFragment.onDataChanged(lockUser, keyInfo);
            }
        }
        // commitAllowingStateLoss lets the switch go through even when it runs after the
        // activity's state has been saved, for example from a delayed Bluetooth reply.
        ft.commitAllowingStateLoss();

    }

    private void hideAllFragments(boolean reverse, boolean primtType) {
        // Hides every page fragment created so far; fields still null were never added, so they
        // are skipped.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (editNameFragment != null) {
            ft.hide(editNameFragment);
        }
        if (userListFragment != null) {
            ft.hide(userListFragment);
        }
        if (userDetailFragment != null) {
            ft.hide(userDetailFragment);
        }
        if (keyListFragment != null) {
            ft.hide(keyListFragment);
        }
        if (keyDetailFragment != null) {
            ft.hide(keyDetailFragment);
        }
        if (userSetFragment != null) {
            ft.hide(userSetFragment);
        }
        if (pwdSetFragment != null) {
            ft.hide(pwdSetFragment);
        }
        if (switchUserFragment != null) {
            ft.hide(switchUserFragment);
        }
        if (authResultFragment != null) {
            ft.hide(authResultFragment);
        }
        if (pwdModifyFragment != null) {
            ft.hide(pwdModifyFragment);
        }
        if (fingerEditFragment != null) {
            ft.hide(fingerEditFragment);
        }
        ft.commitAllowingStateLoss();
    }

    //根据页面类型设置标题与头部按钮
    private void updateTitle(LockUserOpt pageType) {
        // Sets the header title and the visibility of the add icon and confirm text for each page
        // type; types with no branch keep the previous header.
        if (pageType == LockUserOpt.SHOW_USER_LIST) {
            titleText.setText(R.string.p_user_list_title);
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.VISIBLE);
        } else if (pageType == LockUserOpt.USER_DETAIL) {
            // The detail page shows backLayout again, which the auth result page hides through
            // onResultShown.
            showBackLayout();
            titleText.setText(R.string.p_user_detail_title);
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_PHONE_KEY_LIST) {
            titleText.setText(R.string.p_add_auth_key_phone);
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_CARD_KEY_LIST) {
            // Locks whose LockInfoUtils version is 25 or lower get a different card-list title.
            if (LockInfoUtils.getLockVersion(lockInfo) <= 25) {
                titleText.setText(R.string.user_card_menka);
            } else {
                titleText.setText(R.string.p_add_auth_key_card);
            }
            addIcon.setVisibility(View.VISIBLE);
            finishText.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_FINGER_KEY_LIST) {
            titleText.setText(R.string.p_add_auth_key_finger);
            addIcon.setVisibility(View.VISIBLE);
            finishText.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_KEY_FINGER_DETAIL) {
            titleText.setText(R.string.p_add_auth_key_finger);
            addIcon.setVisibility(View.GONE);
            finishText.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_KEY_PHONE_DETAIL) {
            titleText.setText(R.string.p_add_auth_key_phone);
            addIcon.setVisibility(View.GONE);
            finishText.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_KEY_CARD_DETAIL) {
            // The card detail title depends on the key type: "3", "6" and "7" each get their own
            // title, and any other type, or no key, gets the generic card title.
            if (keyInfo != null) {
                if (TextUtils.equals("3", keyInfo.getKeyType())) {
                    titleText.setText(R.string.user_mobile_kakou);
                } else if (TextUtils.equals("6", keyInfo.getKeyType())) {
                    titleText.setText(R.string.e_select_card_type_huawei_pay);
                } else if (TextUtils.equals("7", keyInfo.getKeyType())) {
                    titleText.setText(R.string.e_select_card_type_ic);
                } else {
                    titleText.setText(R.string.p_add_auth_key_card);
                }
            } else {
                titleText.setText(R.string.p_add_auth_key_card);
            }
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_SET_DETAIL) {
            titleText.setText(R.string.p_user_set);
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_BUILD) {
            titleText.setText(R.string.p_user_bulid_title);
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_NAME_EDIT) {
            titleText.setText(R.string.p_user_edit);
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_NAME_EDIT) {
            titleText.setText(R.string.p_user_edit);
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_BULID_TO_ADD_KEY) {
            titleText.setText(R.string.p_user_bulid_title);
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.KEY_BUILD) {
            titleText.setText(R.string.p_user_edit);
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.KEY_NAME_EDIT) {
            titleText.setText(R.string.p_user_edit);
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_SER_PWD) {
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
            titleText.setText(R.string.p_user_set_pwd);
        } else if (pageType == LockUserOpt.KEY_SWITCH_USER) {
            // The key-move page shows the confirm text in blue, but it stays disabled until
            // onUserChanged reports a chosen user.
            finishText.setVisibility(View.VISIBLE);
            addIcon.setVisibility(View.GONE);
            finishText.setTextColor(getResources().getColor(R.color.color_157EFB));
            titleText.setText(R.string.p_key_switch_user_title);
            finishText.setText(R.string.p_user_bulid_2);
        } else if (pageType == LockUserOpt.USER_MODIFY_PWD) {
            titleText.setText(R.string.p_user_modify_pwd_2);
            finishText.setVisibility(View.GONE);
            addIcon.setVisibility(View.GONE);
        } else if (pageType == LockUserOpt.USER_EDIT_FINGER_KEY) {
            titleText.setText(R.string.user_fingerprint_key);
            // Only visibility is set here; the label, colour and enabled state come from
            // updateConfirmButton as the name is edited.
            finishText.setVisibility(View.VISIBLE);
            addIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Called with the code parsed from a 28 or 28688 reply; 12 dismisses, 13 opens the
     * Bluetooth-off error dialog, and other codes are ignored.
     */
    private void handleDialogCode(int code) {
        switch (code) {
            case 12:
                dismissDialog();
                break;
            case 13:
                showTipDialog(13);
                break;
            default:
                break;
        }
    }

    //用户列表刷新后，重新定位当前选中的用户
    private void refreshSelectedUser() {
        // && binds tighter than ||, so this runs when a user is selected whose id differs from
        // lockUserId, or when userSwitched is set. Example: a key was moved to user 5 while user 2
        // was selected, so lockUserId is 5; after reply 82, lockUser becomes the new list's user
        // 5. With no match, lockUser stays as it was.
        if (lockUser != null && lockUserId != lockUser.getLockUserId() || userSwitched) {
            userSwitched = false;
            for (int i = 0; i < users.size(); i++) {
                if (lockUserId == users.get(i).getLockUserId()) {
                    lockUser = users.get(i);
                    return;
                }
            }
        }
    }

    /**
     * The list reports positions: userId is an index into users, and the lock user id is read from
     * that element.
     */
    PUserListFragment.OnUserListActionListener userListListener = new PUserListFragment.OnUserListActionListener() {
        @Override
        public void onUserOptionSelected(LockUserOpt pageType, int userId, boolean reverseAnimation, boolean skipAnimation) {
            lockUser = users.get(userId);
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            lockUserId = lockUser.getLockUserId();
            opType = pageType;
            //发送消息到主线程，实现页面的跳转
            messageHandler.sendEmptyMessage(refreshMsg);
        }

        @Override
        public void onEmptyStateChanged(boolean emptyList) {
            // The add icon is hidden when the list is empty, so adding then goes through the
            // fragment's own add action.
            if (emptyList) {
                addIcon.setVisibility(View.GONE);
            } else {
                addIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAddUserClicked() {
            addUser();
        }
    };

    /**
     * Posts userRefreshMsg, so the next page appears together with a request for this user's keys.
     */
    PUserDetailFragment.OnUserActionListener userDetailListener = new PUserDetailFragment.OnUserActionListener() {
        @Override
        public void onUserAction(LockUser user, LockUserOpt pageType, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            opType = pageType;
            lockUser = user;
            messageHandler.sendEmptyMessage(userRefreshMsg);
        }
    };

    //钥匙列表处理
    PKeyListFragment.KeyListListener keyListListener = new PKeyListFragment.KeyListListener() {
        @Override
        public void onKeyClick(LockUser user, KeyInfo key, LockUserOpt pageType, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            lockUser = user;
            keyInfo = key;
            opType = pageType;
            //发送消息到主线程，实现页面的跳转
            messageHandler.sendEmptyMessage(refreshMsg);
        }

        @Override
        public void onEmptyChanged(boolean emptyList) {
            if (emptyList) {
                addIcon.setVisibility(View.GONE);
            } else {
                addIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAddKey() {
            addKey();
        }
    };

    //钥匙详情处理
    PKeyDetailFragment.DetailListener keyDetailListener = new PKeyDetailFragment.DetailListener() {

        @Override
        public void onKeyOpt(LockUserOpt pageType, KeyInfo key, boolean reverseAnimation, boolean skipAnimation) {
            opType = pageType;
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            // A key that is still in the list is removed from it and returned to the normal state
            // before the page switch.
            if (keys.contains(key)) {
                keys.remove(key);
                key.setManageOpt(ManageOpt.MANAGE_NORMAL);
            }
            messageHandler.sendEmptyMessage(refreshMsg);
        }

        @Override
        public void onKeyEdit(LockUserOpt pageType, KeyInfo key, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            opType = pageType;
            keyInfo = key;
            messageHandler.sendEmptyMessage(refreshMsg);
        }

        @Override
        public void onUserOpt(LockUser user, KeyInfo key, LockUserOpt pageType, boolean reverseAnimation, boolean skipAnimation) {
            // Only stores state; no refreshMsg is posted, so the screen changes only when a later
            // reply or listener calls switchPage.
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            lockUser = user;
            keyInfo = key;
            opType = pageType;
        }

        @Override
        public void onUserSwitch(LockUser user, KeyInfo key, LockUserOpt pageType, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            lockUser = user;
            keyInfo = key;
            opType = pageType;
            messageHandler.sendEmptyMessage(refreshMsg);
        }
    };

    //用户设置处理
    PUserSetFragment.OnUserSetActionListener userSetListener = new PUserSetFragment.OnUserSetActionListener() {
        @Override
        public void onUserOptionSelected(LockUser user, LockUserOpt pageType, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            lockUser = user;
            opType = pageType;
            messageHandler.sendEmptyMessage(refreshMsg);
        }

        @Override
        public void onUserDeleted(LockUser user, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            opType = LockUserOpt.SHOW_USER_LIST;
            if (users.contains(user)) {
                users.remove(user);
            }
            messageHandler.sendEmptyMessage(refreshMsg);
        }

        @Override
        public void onUserUpdated(LockUser user, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            lockUser = user;
        }
    };

    //用户或钥匙命名或编辑处理
    PEditNameFragment.NameEditListener editNameListener = new PEditNameFragment.NameEditListener() {
        @Override
        public void onNameSubmit(LockUser user, KeyInfo key, String name, LockUserOpt pageType, boolean reverseAnimation, boolean skipAnimation) {
            lockUser = user;
            keyInfo = key;
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            opType = pageType;
            // Key renames update keyInfo inside keys; every other page type renames lockUser
            // inside users. Both go through BluetoothStateUtil.
            if (pageType == LockUserOpt.KEY_NAME_EDIT) {
                BluetoothStateUtil.updateKeyName(keyInfo, keys, name, pageType);
            } else {
                BluetoothStateUtil.updateUserName(lockUser, users, name, opType);
            }
            messageHandler.sendEmptyMessage(refreshMsg);
        }

        @Override
        public void onOptSubmit(LockUser user, KeyInfo key, LockUserOpt pageType, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            keyInfo = key;
            opType = pageType;
            // Target name and id are always recorded. When the page is the key-move page, lockUser
            // keeps the key's current owner, so reply 84 can find opType equal to KEY_SWITCH_USER
            // and call sendKeySwitch with this target.
            userName = user.getUserName();
            lockUserId = user.getLockUserId();
            if (pageType != LockUserOpt.KEY_SWITCH_USER) {
                lockUser = user;
            } else {
                setSwitchUser(userName, lockUserId);
            }
        }

        @Override
        public void onNavigate(LockUserOpt pageType, AuthOpt authType, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
        }
    };

    //密码设置处理
    PPwdSetFragment.PwdSetListener pwdSetListener = new PPwdSetFragment.PwdSetListener() {
        @Override
        public void onPwdSet(LockUser user, KeyInfo key, String pwd, boolean reverseAnim, boolean skipAnim) {
            lockUser = user;
            keyInfo = key;
        }

        @Override
        public void onNavigate(LockUserOpt pageType, AuthOpt authType, boolean reverseAnimation, boolean skipAnimation) {
            // Changes the page type without posting refreshMsg, so the next switchPage call shows
            // the new page.
            opType = pageType;
        }

        @Override
        public void onToast(String title) {
            setTitleText(title);
        }
    };
    PSwitchUserFragment.SwitchUserListener switchUserListener = new PSwitchUserFragment.SwitchUserListener() {
        @Override
        public void onUserChanged(int userId, String userName, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            setSwitchUser(userName, userId);
            // lockUser becomes the list entry with the chosen id, the last one if several match,
            // and the header confirm is enabled so sendKeySwitch can be triggered.
            for (LockUser user : users) {
                if (user.getLockUserId() == userId) {
                    lockUser = user;
                }
            }
            finishText.setEnabled(true);
        }

        @Override
        public void onAddUserRequested(boolean reverseAnimation, boolean skipAnimation) {
            // When the user list is full, the 176 dialog is shown instead of the build page.
            // Otherwise a draft user is built and the name page for a user created while adding a
            // key is opened.
            if (BluetoothStateUtil.isUserFull(users)) {
                reverseAnim = false;
                skipAnim = true;
                showTipDialog(176);
            } else {
                reverseAnim = reverseAnimation;
                skipAnim = skipAnimation;
                lockUser = createDefaultUser();
                opType = LockUserOpt.USER_BULID_TO_ADD_KEY;
                messageHandler.sendEmptyMessage(refreshMsg);
            }
        }
    };

    //密码添加到用户结果处理
    KeyAuthResultFragment.AuthResultListener authResultListener = new KeyAuthResultFragment.AuthResultListener() {
        @Override
        public void onAuthOption(AuthOpt authType, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            opType = LockUserOpt.USER_DETAIL;
            messageHandler.sendEmptyMessage(refreshMsg);
        }

        @Override
        public void onResultShown() {
            hideBackLayout();
        }

        @Override
        public void onBack() {
            // Sends command 31, then leaves management 800 ms later through message 24663.
            BluetoothService.sendCommand(getAppContext(), 3, 31, null);
            messageHandler.sendEmptyMessageDelayed(24663, 800);
        }
    };

    //密码修改处理
    PPwdModifyFragment.OnPwdModifyListener pwdModifyListener = new PPwdModifyFragment.OnPwdModifyListener() {
        @Override
        public void onKeyOpt(LockUser user, KeyInfo key, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            lockUser = user;
            keyInfo = key;
        }

        @Override
        public void onUserOpt(LockUser user, LockUserOpt pageType, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            lockUser = user;
            opType = pageType;
            messageHandler.sendEmptyMessage(refreshMsg);
        }
    };

    //指纹编辑处理
    PFingerEditFragment.FingerEditListener fingerEditListener = new PFingerEditFragment.FingerEditListener() {
        @Override
        public void onNameChanged(String name, boolean b, boolean reverseAnimation, boolean skipAnimation) {
            keyName = name;
            updateConfirmButton(b);
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
        }

        @Override
        public void onNavigate(LockUserOpt pageType, KeyInfo key, boolean reverseAnimation, boolean skipAnimation) {
            opType = pageType;
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            // Removes the key held in the keyInfo field, not the key argument, before returning to
            // the chosen page.
            if (keys.contains(keyInfo)) {
                keys.remove(keyInfo);
                keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
            }
            messageHandler.sendEmptyMessage(refreshMsg);
        }

        @Override
        public void onOptSubmit(LockUser user, KeyInfo key, LockUserOpt pageType, boolean reverseAnimation, boolean skipAnimation) {
            reverseAnim = reverseAnimation;
            skipAnim = skipAnimation;
            keyInfo = key;
            opType = pageType;
            lockUser = user;
        }
    };

    @Override
    public void onBackPressed() {
        onClick(backImage);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Asks for confirmation with the 3250 dialog before leaving management.
            case R.id.exit://退出处理
                showTipDialog(3250);
                break;
            case R.id.durian_back_image:
                // Back walks one level up from the current page. The list closes the activity;
                // detail returns to the list; key lists return to detail; key details return to
                // their list; edit pages return to the page they came from.
                if (opType == LockUserOpt.SHOW_USER_LIST) {
                    finish();
                } else if (opType == LockUserOpt.USER_DETAIL) {
                    opType = LockUserOpt.SHOW_USER_LIST;
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.USER_CARD_KEY_LIST) {
                    opType = LockUserOpt.USER_DETAIL;
                    // If a key was moved to a new user, or the selected user no longer matches
                    // lockUserId, the user list is reloaded and reply 82 redraws. Otherwise the
                    // card count is set from the loaded keys (0 when none were loaded) and detail
                    // is shown.
                    if (userSwitched) {
                        requestUserList();
                    } else if (lockUserId == lockUser.getLockUserId()) {
                        if (keys == null) {
                            lockUser.setCardCount(0);
                        } else {
                            lockUser.setCardCount(keys.size());
                        }
                        switchPage(opType, true, false);
                    } else {
                        requestUserList();
                    }
                } else if (opType == LockUserOpt.USER_FINGER_KEY_LIST) {
                    opType = LockUserOpt.USER_DETAIL;
                    // Leaving the fingerprint list always copies the key count into lockUser, with
                    // no reload check.
                    if (keys == null) {
                        lockUser.setFingerCount(0);
                    } else {
                        lockUser.setFingerCount(keys.size());
                    }
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.USER_PHONE_KEY_LIST) {
                    opType = LockUserOpt.USER_DETAIL;
                    addIcon.setVisibility(View.GONE);
                    if (userSwitched) {
                        requestUserList();
                    } else if (lockUserId == lockUser.getLockUserId()) {
                        if (keys == null) {
                            lockUser.setPhoneCount(0);
                        } else {
                            lockUser.setPhoneCount(keys.size());
                        }
                        switchPage(opType, true, false);
                    } else {
                        requestUserList();
                    }
                } else if (opType == LockUserOpt.USER_KEY_CARD_DETAIL) {
                    opType = LockUserOpt.USER_CARD_KEY_LIST;
                    // After a key move, the key list is fetched again and reply 2 redraws the
                    // page; the pending flag is cleared so a second back does not fetch again.
                    if (userSwitched || pendingKeyAuth) {
                        pendingKeyAuth = false;
                        requestUserKeys();
                    } else {
                        switchPage(opType, true, false);
                    }
                } else if (opType == LockUserOpt.USER_KEY_FINGER_DETAIL) {
                    opType = LockUserOpt.USER_FINGER_KEY_LIST;
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.USER_KEY_PHONE_DETAIL) {
                    opType = LockUserOpt.USER_PHONE_KEY_LIST;
                    if (userSwitched || pendingKeyAuth) {
                        pendingKeyAuth = false;
                        requestUserKeys();
                    } else {
                        switchPage(opType, true, false);
                    }
                } else if (opType == LockUserOpt.KEY_BUILD) {
                    // A key being built returns to its list page: "1" and "2" to phone, "3" to
                    // card, "4" to fingerprint. Other types keep opType KEY_BUILD, so switchPage
                    // shows the name page again.
                    switch (keyInfo.getKeyType()) {
                        case "1":
                            opType = LockUserOpt.USER_PHONE_KEY_LIST;
                            break;
                        case "2":
                            opType = LockUserOpt.USER_PHONE_KEY_LIST;
                            break;
                        case "3":
                            opType = LockUserOpt.USER_CARD_KEY_LIST;
                            break;
                        case "4":
                            opType = LockUserOpt.USER_FINGER_KEY_LIST;
                            break;
                    }
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.KEY_NAME_EDIT) {
                    KeyboardUtils.hide(this);
                    // Renaming returns to the key's detail page; "6" and "7" share the card detail
                    // page, and types not listed keep the rename page.
                    switch (keyInfo.getKeyType()) {
                        case "1":
                            opType = LockUserOpt.USER_KEY_PHONE_DETAIL;
                            break;
                        case "2":
                            opType = LockUserOpt.USER_KEY_PHONE_DETAIL;
                            break;
                        case "3":
                            opType = LockUserOpt.USER_KEY_CARD_DETAIL;
                            break;
                        case "4":
                            opType = LockUserOpt.USER_KEY_FINGER_DETAIL;
                            break;
                        case "6":
                            opType = LockUserOpt.USER_KEY_CARD_DETAIL;
                            break;
                        case "7":
                            opType = LockUserOpt.USER_KEY_CARD_DETAIL;
                            break;
                    }
                    keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.USER_BUILD) {
                    KeyboardUtils.hide(this);
                    opType = LockUserOpt.SHOW_USER_LIST;
                    // Abandoning a new user resets the draft user's state; it was never added to
                    // users, so the list is unchanged.
                    lockUser.setManageOpt(ManageOpt.MANAGE_NORMAL);
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.USER_NAME_EDIT) {
                    KeyboardUtils.hide(this);
                    opType = LockUserOpt.USER_SET_DETAIL;
                    lockUser.setManageOpt(ManageOpt.MANAGE_NORMAL);
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.USER_SET_DETAIL) {
                    opType = LockUserOpt.USER_DETAIL;
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.USER_SER_PWD) {
                    // The password page returns to the modify page when the user already has a
                    // password, otherwise to detail.
                    if (lockUser.isPwdEnable()) {
                        opType = LockUserOpt.USER_MODIFY_PWD;
                    } else {
                        opType = LockUserOpt.USER_DETAIL;
                    }
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.KEY_SWITCH_USER) {
                    // Restores the key's real owner as lockUser before showing detail, because
                    // during the move lockUser may have been set to the chosen target.
                    lockUser = findUserByKey(keyInfo);
                    opType = LockUserOpt.USER_DETAIL;
                    lockUser.setManageOpt(ManageOpt.MANAGE_NORMAL);
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.USER_BULID_TO_ADD_KEY) {
                    KeyboardUtils.hide(this);
                    opType = LockUserOpt.KEY_SWITCH_USER;
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.USER_MODIFY_PWD) {
                    opType = LockUserOpt.USER_DETAIL;
                    switchPage(opType, true, false);
                } else if (opType == LockUserOpt.USER_EDIT_FINGER_KEY) {
                    KeyboardUtils.hide(this);
                    keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
                    opType = LockUserOpt.USER_FINGER_KEY_LIST;
                    switchPage(opType, true, false);
                }
                break;
            case R.id.add_user_or_key_icon:
                // The same add icon adds a user on the list page and a key on any other page.
                if (opType == LockUserOpt.SHOW_USER_LIST) {
                    addUser();
                } else {
                    addKey();
                }
                break;
            case R.id.reset_opt:
                dismissDialog();
                // Closes the dialog and shows the current page again without animation.
                switchPage(opType, false, true);
                break;
            case R.id.cancel_opt:
                dismissDialog();
                if (keyInfo != null) {
                    // Only keys of type "5" navigate here, to the modify page when a password is
                    // set and to detail otherwise; for other keys, or no key, the dialog just
                    // closes.
                    if (keyInfo.getKeyType().equals("5")) {
                        if (lockUser.isPwdEnable()) {
                            opType = LockUserOpt.USER_MODIFY_PWD;
                            switchPage(opType, false, true);
                        } else {
                            opType = LockUserOpt.USER_DETAIL;
                            switchPage(opType, true, false);
                        }
                    }
                }
                break;
            case R.id.add_key_to_user_finish://勾选方框
                if (opType == LockUserOpt.KEY_SWITCH_USER) {
                    sendKeySwitch();
                } else if (opType == LockUserOpt.USER_EDIT_FINGER_KEY) {
                    // The trimmed name is saved only when it is not empty; an empty name disables
                    // confirm and shows a toast. Either way the page is shown again with the
                    // stored animation flags.
                    keyName = keyName.trim();
                    if (TextUtils.isEmpty(keyName)) {
                        updateConfirmButton(false);
                        ToastUtils.showToast("名称不能为空");
                    } else {
                        BluetoothStateUtil.updateKeyName(keyInfo, keys, keyName, opType);
                        KeyboardUtils.hide(this);
                    }
                    switchPage(opType, reverseAnim, skipAnim);
                }
                break;
        }
    }

    //钥匙分配到所选用户，并跳转到钥匙详情
    private void sendKeySwitch() {
        // Only acts on the key-move page. The key takes the target id and name, and pendingKeyAuth
        // is set. The next page is chosen by type: "1" or "2" the phone detail page, "3", "6" or
        // "7" the card detail page; any other type keeps opType.
        if (opType == LockUserOpt.KEY_SWITCH_USER) {
            keyInfo.setLockUserId(lockUserId);
            keyInfo.setUserNick(userName);
            pendingKeyAuth = true;
            Log.i(TAG, "userId: " + lockUserId);
            Log.i(TAG, "userName: " + userName);
            if (keyInfo.getKeyType().equals("1") ||
                    keyInfo.getKeyType().equals("2")) {
                opType = LockUserOpt.USER_KEY_PHONE_DETAIL;
            } else if (keyInfo.getKeyType().equals("3") ||
                    TextUtils.equals("6", keyInfo.getKeyType()) || TextUtils.equals("7", keyInfo.getKeyType())) {
                opType = LockUserOpt.USER_KEY_CARD_DETAIL;
            }
            // The page does not switch here: reply 12 redraws with the updated opType, and on the
            // reply-84 path the caller switches right after.
            BluetoothService.sendCommand(getAppContext(), 3, 11,
                    CommandBuilder.buildKeyCommand(keyInfo));
        }
    }

    private void addUser() {

        // When BluetoothStateUtil reports the list is full, the 176 dialog is shown; otherwise a
        // draft user opens the build page with the forward slide.
        if (BluetoothStateUtil.isUserFull(users)) {
            showTipDialog(176);
        } else {
            opType = LockUserOpt.USER_BUILD;
            lockUser = createDefaultUser();
            switchPage(opType, false, false);
        }
    }

    private void addKey() {
        // When the user's key list is full, the 179 dialog is shown. Otherwise the user is marked
        // and the add-key screen opens with request code 100 and a draft key matching the current
        // list page; the result comes back in onActivityResult.
        if (BluetoothStateUtil.isKeyFull(lockUser, keys)) {
            showTipDialog(179);
        } else {
            lockUser.setManageOpt(ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS);
            ToastUtils.startAddKeyWithList(this, lockInfo, lockUser, buildKeyInfo(lockUser, opType), keys, 100);
        }
    }

    /**
     * 传入用户id与name绑定
     */
    private void setSwitchUser(String userName, int userId) {
        // Records the target of a key move; sendKeySwitch and refreshSelectedUser read these two
        // fields.
        lockUserId = userId;
        this.userName = userName;
    }

    private void updateConfirmButton(boolean b) {
        // The label becomes the confirm text; true enables it in blue, false disables it in grey.
        finishText.setText(R.string.window_confirm);
        if (b) {
            finishText.setEnabled(true);
            finishText.setTextColor(getResources().getColor(R.color.color_157EFB));
        } else {
            finishText.setEnabled(false);
            finishText.setTextColor(getResources().getColor(R.color.color_CECECE));
        }
    }

    private void hideBackLayout() {
        // Hides the back row while the auth result page is shown; showing the detail page brings
        // it back.
        backLayout.setVisibility(View.GONE);
    }

    private void showBackLayout() {
        backLayout.setVisibility(View.VISIBLE);
    }

    //接收添加钥匙界面返回的key
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // Only request 100 with RESULT_OK is handled, and data is read without a null
                // check. A key with edit code 0 that is not marked as failed is appended, the
                // count updated and the page redrawn; anything else gets a failure toast.
                if (resultCode == RESULT_OK) {
                    final KeyInfo key = (KeyInfo) data.getSerializableExtra("KeyInfo");
                    if (key.getEditCode() == 0 && key.getManageOpt() != ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL) {
                        keys.add(key);
                        updateKeyCount(key.getKeyType());
                        messageHandler.sendEmptyMessage(refreshMsg);
                    } else {
                        ToastUtils.showToast("添加失败");
                    }
                }
                break;
        }
    }

    private void updateKeyCount(String keyType) {
        // The count for the key's type becomes the size of keys, so keys must hold only that
        // type's keys; other types change no count but the user is still stored.
        switch (keyType) {
            case "1":
            case "2":
                lockUser.setPhoneCount(keys.size());
                break;
            case "3":
                lockUser.setCardCount(keys.size());
                break;
            case "4":
                lockUser.setFingerCount(keys.size());
                break;
        }
        updateUserStore();
    }

    private void dismissDialog() {
        // The references are cleared only when the dialog is showing; a dialog built but not shown
        // is reused by the next showTipDialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            dialogView = null;
        }
    }

    private void showTipDialog(int dialogCode) {
        // Code 0 means success or nothing to report, so no dialog appears.
        if (dialogCode == 0) {
            return;
        }
        // Built once: full screen width, centred, with no title, and not cancelable by back or by
        // touching outside, so only the dialog's own buttons close it.
        if (dialogView == null) {
            dialogView = LayoutInflater.from(this).inflate(R.layout.auth_key_dialog, null);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenW = metrics.widthPixels;
            int screenH = metrics.heightPixels;
            dialog = new Dialog(this, R.style.popup_dialog);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ViewGroup.LayoutParams dialogParam = new ViewGroup.LayoutParams(screenW, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setContentView(dialogView, dialogParam);
        }
        // Views are looked up again on every call and several are reset to visible, because the
        // same layout is reused across codes and a view hidden by one code would otherwise stay
        // hidden. The three layouts and line1 are not reset, so codes that do not set them keep
        // the previous state.
        normalUserOptLayout = (LinearLayout) dialogView.findViewById(R.id.normal_user_opt);
        errorUserOptLayout = (LinearLayout) dialogView.findViewById(R.id.error_user_opt);
        exitManagerLayout = (LinearLayout) dialogView.findViewById(R.id.exit_manager_mode);
        authErrorText = (TextView) dialogView.findViewById(R.id.auth_error_remind);
        // Both icon fields look up the same view id, so hiding either one hides the same icon.
        bleErrorIcon = (ImageView) dialogView.findViewById(R.id.ble_error_icon);
        bleErrorIconAlt = (ImageView) dialogView.findViewById(R.id.ble_error_icon);
        bleErrorIconAlt.setVisibility(View.VISIBLE);

        //正常的对话框
        resetOptText = (TextView) dialogView.findViewById(R.id.reset_opt);
        // Reset and cancel clicks go to onClick: reset redraws the current page, and cancel may
        // navigate for type "5" keys.
        resetOptText.setOnClickListener(this);
        resetOptText.setVisibility(View.VISIBLE);
        cancelOptText = (TextView) dialogView.findViewById(R.id.cancel_opt);
        cancelOptText.setOnClickListener(this);
        cancelOptText.setVisibility(View.VISIBLE);
        continueOptText = (TextView) dialogView.findViewById(R.id.continue_opt);
        continueOptText.setVisibility(View.VISIBLE);
        exitManageText = (TextView) dialogView.findViewById(R.id.exit_manage);
        exitManageText.setVisibility(View.VISIBLE);
        lineView = dialogView.findViewById(R.id.line);
        lineView.setVisibility(View.VISIBLE);

        //错误弹框
        resetManageText = (TextView) dialogView.findViewById(R.id.reset_manage);
        resetManageText.setVisibility(View.VISIBLE);
        cancelManageText = (TextView) dialogView.findViewById(R.id.cancel_manage);
        line1View = dialogView.findViewById(R.id.line1);
        line2View = dialogView.findViewById(R.id.line2);
        line2View.setVisibility(View.VISIBLE);
        switch (dialogCode) {
            // Bluetooth-off error: only the confirm button stays, and it sends command 31, then
            // leaves management 800 ms later.
            case 13:
                clearState();
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                authErrorText.setText(R.string.p_ble_turn_off);
                line1View.setVisibility(View.GONE);
                resetManageText.setVisibility(View.GONE);
                cancelManageText.setText(R.string.window_confirm);
                cancelManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        messageHandler.sendEmptyMessageDelayed(24663, 800);
                    }
                });
                resetManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        ToastUtils.startGuide(PLockUserActivity.this, lockSn, GuideOpt.P_GUIDE_TO_MANAGE);
                        finish();
                    }
                });
                break;
            case 110:
                // Uses the exit layout as a single confirm; tapping it opens the add-key screen
                // with request code 100, so the result is handled in onActivityResult like addKey.
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.GONE);
                bleErrorIcon.setVisibility(View.GONE);
                exitManagerLayout.setVisibility(View.VISIBLE);
                exitManageText.setVisibility(View.VISIBLE);
                continueOptText.setVisibility(View.GONE);
                line2View.setVisibility(View.GONE);
                exitManageText.setText(R.string.window_confirm);
                authErrorText.setText(R.string.p_ble_auth_phone_tx);
                exitManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        //确认添加钥匙
                        ToastUtils.startAddKey(PLockUserActivity.this, lockInfo, lockUser, buildKeyInfo(lockUser, opType), 100);
                    }
                });
                break;
            case 176:
                // Codes 176, 177, 179, 231 and 3251 use the normal layout with only the cancel
                // button, which closes the dialog; they differ in the message and button text.
                normalUserOptLayout.setVisibility(View.VISIBLE);
                errorUserOptLayout.setVisibility(View.GONE);
                bleErrorIconAlt.setVisibility(View.GONE);
                line1View.setVisibility(View.GONE);
                authErrorText.setText(R.string.p_user_max_warning_content);
                resetOptText.setVisibility(View.GONE);
                cancelOptText.setText(R.string.other_setting_confirm);
                break;
            case 177:
                normalUserOptLayout.setVisibility(View.VISIBLE);
                errorUserOptLayout.setVisibility(View.GONE);
                bleErrorIconAlt.setVisibility(View.GONE);
                line1View.setVisibility(View.GONE);
                authErrorText.setText(R.string.p_user_max_warning_content);
                resetOptText.setVisibility(View.GONE);
                cancelOptText.setText(R.string.p_user_exist_warning_content);
                break;
            case 179:
                normalUserOptLayout.setVisibility(View.VISIBLE);
                errorUserOptLayout.setVisibility(View.GONE);
                bleErrorIconAlt.setVisibility(View.GONE);
                line1View.setVisibility(View.GONE);
                updateMaxWarning();
                resetOptText.setVisibility(View.GONE);
                cancelOptText.setText(R.string.other_setting_confirm);
                break;
            case 181:
                // 181, 183 and 226 change only the message and buttons, and rely on the layout
                // visibility left by an earlier call.
                authErrorText.setText(R.string.p_add_error_phone_exist);
                lineView.setVisibility(View.GONE);
                resetOptText.setVisibility(View.GONE);
                break;
            case 183:
                // Reads keyInfo's type without a null check: "1" picks the phone message, "4" the
                // fingerprint message, and anything else the card message.
                if (keyInfo.getKeyType().equals("1")) {
                    authErrorText.setText(R.string.p_add_error_not_found_phone);
                } else if (keyInfo.getKeyType().equals("4")) {
                    authErrorText.setText(R.string.p_add_error_not_found_finger);
                } else {
                    authErrorText.setText(R.string.p_add_error_not_found_card);
                }
                break;
            case 226:
                authErrorText.setText(R.string.p_add_error_user_pwd_conflict);
                lineView.setVisibility(View.GONE);
                resetOptText.setText(R.string.window_confirm);
                cancelOptText.setVisibility(View.GONE);
                break;
            case 231:
                normalUserOptLayout.setVisibility(View.VISIBLE);
                errorUserOptLayout.setVisibility(View.GONE);
                bleErrorIconAlt.setVisibility(View.GONE);
                line1View.setVisibility(View.GONE);
                authErrorText.setText(R.string.p_user_max_warning_content);
                resetOptText.setVisibility(View.GONE);
                cancelOptText.setText(R.string.p_user_exist_warning_content);
                break;
            case 3248:
                clearState();
                normalUserOptLayout.setVisibility(View.GONE);
                bleErrorIcon.setVisibility(View.VISIBLE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                authErrorText.setText(R.string.p_ble_turn_off);
                line1View.setVisibility(View.GONE);
                resetManageText.setVisibility(View.GONE);
                cancelManageText.setText(R.string.window_confirm);
                cancelManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        messageHandler.sendEmptyMessageDelayed(24663, 800);
                    }
                });
                break;
            case 3249:
                // Disconnect error: cancel leaves management through command 31 and message 24663,
                // while reset only closes the dialog.
                clearState();
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.VISIBLE);
                authErrorText.setText(R.string.p_ble_error_disconnect);
                cancelManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        messageHandler.sendEmptyMessageDelayed(24663, 800);
                    }
                });
                resetManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                break;
            case 3250://退出管理确认
                // Exit confirmation: continue closes the dialog; exit sends command 31 and leaves
                // management 800 ms later.
                normalUserOptLayout.setVisibility(View.GONE);
                errorUserOptLayout.setVisibility(View.GONE);
                bleErrorIcon.setVisibility(View.GONE);
                exitManagerLayout.setVisibility(View.VISIBLE);
                exitManageText.setText(R.string.p_manage_exist_confirm);
                continueOptText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                authErrorText.setText(R.string.p_ble_confirm_exit);
                exitManageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                        messageHandler.sendEmptyMessageDelayed(24663, 800);
                    }
                });
                break;
            case 3251:
                normalUserOptLayout.setVisibility(View.VISIBLE);
                errorUserOptLayout.setVisibility(View.GONE);
                bleErrorIconAlt.setVisibility(View.GONE);
                line1View.setVisibility(View.GONE);
                authErrorText.setText(R.string.p_user_modify_pwd_success);
                resetOptText.setVisibility(View.GONE);
                cancelOptText.setText(R.string.other_setting_confirm);
                break;
        }
        dialog.show();
    }

    private void updateMaxWarning() {
        // Fingerprint list pages get the fingerprint-limit text and all other pages the general
        // key-limit text, whatever the user's name.
        if (lockUser.getUserName().equals("默认用户")) {
            if (opType == LockUserOpt.USER_FINGER_KEY_LIST) {
                authErrorText.setText(R.string.p_key_finger_max_comm_user_content);
            } else {
                authErrorText.setText(R.string.p_key_max_warning_content);
            }
        } else {
            if (opType == LockUserOpt.USER_FINGER_KEY_LIST) {
                authErrorText.setText(R.string.p_key_finger_max_comm_user_content);
            } else {
                authErrorText.setText(R.string.p_key_max_warning_content);
            }
        }
    }

    /**
     * 根据当前钥匙列表类型创建待添加的钥匙
     */
    private KeyInfo buildKeyInfo(LockUser user, LockUserOpt pageType) {
        // Draft key for the add-key screen: every flag is off and the owner is the given user. The
        // type comes from the list page: fingerprint "4", card "3", phone "1". Other pages leave
        // type and name unset.
        KeyInfo key = new KeyInfo();
        key.setForbidden(false);
        key.setTimered(false);
        key.setAdmin(false);
        key.setLoss(false);
        key.setLockUserId(user.getLockUserId());
        if (pageType == LockUserOpt.USER_FINGER_KEY_LIST) {
            key.setKeyType("4");
            assignKeyName(key, "指纹");
        } else if (pageType == LockUserOpt.USER_CARD_KEY_LIST) {
            key.setKeyType("3");
            assignKeyName(key, "卡扣钥匙");
        } else if (pageType == LockUserOpt.USER_PHONE_KEY_LIST) {
            key.setKeyType("1");
            assignKeyName(key, "手机");
        }
        return key;
    }

    private void assignKeyName(KeyInfo key, String prefix) {
        // Picks the first free display name from prefix01 to prefix09, then prefix10 to prefix32.
        // Example: with 指纹01 and 指纹02 taken, the key gets 指纹03. If all 32 are taken, no name is
        // set. The map keys are list positions and are never looked up.
        HashMap<String, String> nameMap = new HashMap<>();
        if (keys != null && keys.size() > 0) {
            for (int i = 0; i < keys.size(); i++) {
                nameMap.put(i + "", keys.get(i).getDisplayName());
            }
        } else {
            LogUtils.error("createKeyName keyInfos is err! ");
        }
        for (int i = 1; i <= 32; i++) {
            if (i < 10) {
                if (!nameMap.containsValue(prefix + "0" + i)) {
                    key.setDisplayName(prefix + "0" + i);
                    break;
                }
            } else {
                if (!nameMap.containsValue(prefix + i)) {
                    key.setDisplayName(prefix + i);
                    break;
                }
            }

        }
    }


    /**
     * Draft user: role 0, flags off, logging disabled, no password, tagged with this lock and
     * phone; the auth flag is computed from these values before the name is picked.
     */
    private LockUser createDefaultUser() {
        LockUser user = new LockUser();
        user.setUserRole(0);
        user.setTimered(false);
        user.setForbidden(false);
        user.setLogDisable(true);
        user.setPwdEnable(false);
        user.setLockSn(lockSn);
        user.setSubmitBy(0);
        user.setMobileUserId(mobileUserId);
        user.setAuthFlag(BluetoothStateUtil.getAuthFlag(user));
        user.setManageOpt(ManageOpt.MANAGE_FROM_USER); //默认
        // Takes the first free name from 用户01 to 用户32 and sets the lock user id to that same
        // number. Example: with 用户01 and 用户03 taken, it picks 用户02 with id 2. Ids already used
        // under other names are not checked, and if all 32 names exist, the name and id stay
        // unset.
        HashMap<Integer, String> nameMap = new HashMap<>();
        for (int i = 0; i < users.size(); i++) {
            nameMap.put(i, users.get(i).getUserName());
        }

        for (int i = 1; i <= 32; i++) {
            if (i < 10) {
                if (!nameMap.containsValue("用户0" + i)) {
                    user.setUserName("用户0" + i);
                    user.setLockUserId(i);
                    break;
                }
            } else {
                if (!nameMap.containsValue("用户" + i)) {
                    user.setUserName("用户" + i);
                    user.setLockUserId(i);
                    break;
                }
            }

        }
        return user;
    }


    /**
     * 同步命令
     */
    private void sendSyncCommand() {
        // Sends command 15; called after key results, key deletes and user changes, and from
        // timeoutMsg.
        BluetoothService.sendCommand(getAppContext(), 3, 15, null);
    }

    private void sendDeleteCommand() {
        // Sends command 95; called from syncMsg, after user and password changes, and after user
        // deletion.
        BluetoothService.sendCommand(getAppContext(), 3, 95, null);
    }


    private void refreshLockName() {
        // Also closes any tip dialog, so reply 3250 clears a pending dialog.
        lockNameText.setText(lockInfo.getName());
        dismissDialog();
    }

    private void setTitleText(String title) {
        titleText.setText(title);
    }

    private void clearState() {
    }

    /**
     * 根据钥匙变更lockUserId查找对应的user对象
     */
    private LockUser findUserByKey(KeyInfo key) {
        // When the key belongs to a different user than lockUser, that user is found in the list
        // and stored as lockUser; if no user matches, or the ids are equal, the current lockUser
        // is returned.
        if (key.getLockUserId() != lockUser.getLockUserId()) {
            for (LockUser user : users) {
                if (user.getLockUserId() == key.getLockUserId()) {
                    lockUser = user;
                    return lockUser;
                }
            }
        }
        return lockUser;
    }

    private void updateKeyExit(String sn, boolean exist) {
        // Reads this phone's stored certificate id, decrypts it with FileUtils and compares it to
        // the key serial ignoring case. Only a match changes lockInfo: true sets key-exit 0 and
        // saves it through KeyStateUtils, false sets 1 without saving.
        String key = "phone_unlock_cert_id_" + PrefUtils.getString("user_unique_id");
        String unlockCertId = PrefUtils.getString(key);
        unlockCertId = FileUtils.decrypt(unlockCertId);
        if (sn.equalsIgnoreCase(unlockCertId)) {
            if (exist) {
                lockInfo.setKeyExit(0);
                KeyStateUtils.updateLockInfo(lockInfo);
            } else {
                lockInfo.setKeyExit(1);
            }
        }
    }
}
