/*
 * Runs the main lock screen for the signed-in user. It first paints from a cached lock-list file,
 * then refreshes from the server on start, on pull-to-refresh, on a custom broadcast and after
 * lock or mode requests succeed. Every lock list passes through filterRemovedLocks, then
 * restoreCurrentLock picks the selected lock and showLockAt renders one of four panels: blank,
 * special, normal or T5. Network callbacks never touch the lock list directly; they post numbered
 * messages to MainHandler, which applies the result and calls showLockAt again. Mode switching
 * runs through a popup, a confirmation dialog and a six-digit password that is signed and sent to
 * the server.
 */
package cn.quaravio.silk.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.CurrentLock;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.RemoveLockList;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.bean.UnlockRecord;
import cn.quaravio.silk.bean.event.RemoveLockEvent;
import cn.quaravio.silk.enums.GuideOpt;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.db.LockInfoStore;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.DateUtils2;
import cn.quaravio.silk.utils.DeviceUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.JsonParser;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ScreenUtil;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.view.NiceSpinner;
import cn.quaravio.silk.view.NumberKeyboardView;
import cn.quaravio.silk.view.PasswordInputView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The three interfaces send pull-to-refresh, every click (told apart by view id in onClick) and
 * custom keypad presses into this one class, so the popup, the dialog and the keypad all share the
 * fragment's state.
 */
public class MainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, NumberKeyboardView.OnNumberClickListener {
    private static final String TAG = MainFragment.class.getSimpleName();
    /**
     * Message code posted 3000 ms after the "last updated" banner appears; when MainHandler
     * handles it, it hides the banner and clears the "update_lock_connect_time" preference, so the
     * banner shows once per refresh.
     */
    private static final int DISSMISS_UPDATE_CONNECT_TIME = 101;

    /**
     * Argument values for updateConnectionState. showLockAt passes NORMAL for special locks, and
     * refreshConnectionStatus chooses among AP_OPENED, NOT_AVALIABLE and SHOW_lAST_CONNECT_TIME
     * from network and lock Wi-Fi state.
     */
    private static final int NETWORK_STATE_NORMAL = 0;
    private static final int NETWORK_STATE_AP_OPENED = 1;
    private static final int NETWORK_STATE_AP_CONNECT_MOBILE = 2;
    private static final int NETWORK_STATE_NOT_AVALIABLE = 3;
    private static final int NETWORK_STATE_SHOW_lAST_CONNECT_TIME = 4;

    /**
     * Filled from the fragment arguments in onCreate; newInstance stores them under "param1" and
     * "param2".
     */
    private String argParam1;
    private String argParam2;

    //负责网络操作交互
    private AsyncHttpClient httpClient;
    /**
     * Optional observer, set through setLockStateListener. Every callback site checks it for null,
     * so the fragment runs without one.
     */
    private LockStateListener lockStateListener;

    private SimpleDraweeView personAvatar;
    private LinearLayout moreRecordLayout;
    private LinearLayout userListLayout;

    private LinearLayout remoteOpenLayout;
    private LinearLayout tempPasscodeLayout;
    private LinearLayout defaultLockStatusLayout;
    private NiceSpinner lockSpinner;

    //加载界面Layout
    private LinearLayout blankLayout;   //请添加钥匙
    private RelativeLayout specialLayout;
    private RelativeLayout normalLayout;

    //普通界面
    private TextView mainBatteryValue;
    private TextView lockNetStatus;
    private ImageView mainBatteryIcon;
    private TextView electronLockText;
    private ImageView mainWifiIcon;
    private LinearLayout normalModeLayout;
    private LinearLayout deployableModeLayout;

    private LinearLayout mainPManageLayout;
    private TextView lookSpecialLockInfo;
    private TextView manageLockConfig;
    private TextView lookNotCurrentKeyLockInfo;
    private LinearLayout normalLockStatusLayout;
    private RelativeLayout selectModeLayout;
    private TextView lockLastConnect;
    private ImageView lockStatusBgIcon;

    //布局2
    private TextView lockStatusWords;
    private TextView specialLockMessageText;

    //模式切换
    private TextView switchModeText;
    private TextView remoteTipText;
    private TextView lockTempTipText;
    private ImageView switchModeIcon;
    private ImageView remoteIcon;
    private ImageView lockTempIcon;
    private ImageView commLockStatusIcon;

    //布局3
    private RelativeLayout notCurrentKeyLayout;
    private RelativeLayout specialLockOptLayout;
    private LinearLayout modeSwitchLayout;
    private TextView specialCurrentKeyText;
    private TextView emptyRecordTip;
    private RelativeLayout haveRecordLayout;
    private RelativeLayout mobileNetStatusLayout;
    private TextView netStatusContent;

    //下拉刷新布局
    private SwipeRefreshLayout refreshLayout;

    private ImageView warningIcon;
    private TextView recordUserName;
    /**
     * Serial of the lock being shown. restoreCurrentLock loads it from the per-user preference,
     * findCurrentLockIndex may clear it to "", and showLockAt overwrites it with the rendered
     * lock's serial. onRefresh saves it back.
     */
    public String lockSn;
    /**
     * Parsed lock-list response. Besides the list, its top-level id, serial, status, Wi-Fi,
     * firmware and name fields are overwritten by copyLockToCurrent with those of the selected
     * lock.
     */
    private CurrentLock currentLock;
    /**
     * Set true when a lock-list request starts and back to false only when MainHandler applies a
     * non-null result.
     */
    private boolean loadingLockList = false;
    /**
     * Serials of the list most recently rendered, rebuilt by showLockAt. findCurrentLockIndex
     * compares its first entry with the new list's first entry to decide whether the saved
     * selection still applies.
     */
    private ArrayList<String> prevLockSns = new ArrayList<>();
    private ArrayList<String> lockSnBuffer = new ArrayList<>();

    /**
     * Number of locks used to pick the empty layout. The cached-file path takes the list size; the
     * server path takes getTotal(), which filterRemovedLocks lowers for each removed lock.
     */
    private int lockCount;
    /**
     * Built at field initialisation so it exists before any request can post to it. It holds the
     * fragment only through a weak reference, so queued messages do not keep a destroyed fragment
     * alive.
     */
    private Handler mainHandler =  new MainHandler(this);
    private StatusReceiver statusReceiver;

    private RelativeLayout rootLayout;
    /**
     * Keeps pull-to-refresh from starting a second lock-list request. It is cleared when
     * MainHandler receives message 4145, when the request fails, or when the device is offline.
     */
    private boolean refreshing = false;
    /**
     * Starts as "" and is filled from preferences in onCreate. It prefixes the cache file name,
     * the saved-selection preference key and the store lookups, so it must be read before any of
     * those run.
     */
    private String userUniqueId = "";
    private LinearLayout switchModeMenuLayout;
    /**
     * The dialog and its inflated view are created together in showSwitchModeDialog and nulled
     * together in dismissSwitchDialog. A null view means the next show rebuilds the window,
     * including its gravity.
     */
    private Dialog switchDialog;
    private View switchDialogView;
    private View dialogDivider;
    private NumberKeyboardView numberKeyboard;
    private TextView switchDialogTitle;
    private TextView switchDialogContent;
    private TextView switchDialogRemark;
    private TextView dialogCancel;
    private TextView dialogConfirm;
    private PasswordInputView passwordInput;
    private RelativeLayout inputPwdLayout;
    private RelativeLayout closeLayout;
    private TextView addAuthKey;
    private RelativeLayout t5PanelLayout;
    private LinearLayout t5UserLayout;
    private LinearLayout t5SetLayout;
    private LinearLayout userOptLayout;
    private RelativeLayout lockNetLayout;
    private RelativeLayout lockStatusLayout;
    public String userSessionId;
    private KeyInfo keyInfo;
    /**
     * Created lazily in restoreCurrentLock. requestModeSwitch uses it without a check, so a lock
     * list must have been applied before a mode switch is sent.
     */
    private CryptoHelper signer;
    /**
     * The last signature produced in requestModeSwitch, as raw bytes and as the same Base64 text
     * that is sent.
     */
    private byte[] signBytes;
    private String signString;
    public String phoneDeviceId;

    /**
     * Set true in onCreateView and false in onStop. requestLockList, refreshConnectionStatus and
     * StatusReceiver all test it before doing work.
     */
    private boolean viewActive;
    /**
     * The lock entry currently rendered, assigned only in showLockAt. Click handling, mode
     * switching and the status helpers all read from it.
     */
    private LockInfo currentLockInfo;
    private ImageView deployableModeIcon;
    private ImageView commModeIcon;
    private TextView deployableModeText;
    private TextView normalModeText;
    /**
     * Copy of the password field's text, refreshed after every keypad press by updatePasswordInput
     * and read when the entry reaches six digits.
     */
    public String passwordText;

    /**
     * Stores the two strings in the arguments bundle rather than in fields, so onCreate can read
     * them back when the system recreates the fragment.
     */
    public static MainFragment newInstance(String param1, String param2) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            argParam1 = getArguments().getString("param1");
            argParam2 = getArguments().getString("param2");
        }
        // These three preference reads come before the key lookup and before any request, since
        // both are keyed on or send these values.
        userUniqueId =PrefUtils.getString("user_unique_id");
        phoneDeviceId = PrefUtils.getString("phone_device_id");
        userSessionId = PrefUtils.getString("user_session_id");
        httpClient = new AsyncHttpClient();
        // The receiver is registered on the hosting activity at most once per instance. The filter
        // lists four actions, but onReceive only acts on connectivity changes and the custom
        // "UPDATE_LOCK_STATUS" action. onDestroy unregisters it from the same activity.
        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction("cn.quaravio.silk.UPDATE_LOCK_STATUS");
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            getActivity().registerReceiver(statusReceiver, filter);
        }
        // May be null when the store has no key for this user. markKeyDisconnected checks for that
        // before writing.
        keyInfo = KeyInfoStore.findByUserId(userUniqueId);
    }

    /**
     * Writes status -1 to the user's stored key. MainHandler calls it when the server reports zero
     * locks for the user.
     */
    private void markKeyDisconnected() {
        if (keyInfo != null) {
            keyInfo.setStatus(-1);
            KeyInfoStore.update(keyInfo);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //更新锁信息
        String lockInfoJson = FileUtils.readFile(TApplication.getInstance(), PrefUtils.getString("user_unique_id") + ".txt");
        if (!TextUtils.isEmpty(lockInfoJson)) {
            currentLock = ResponseParser.parseCurrentLock(lockInfoJson);
            if (currentLock == null) {
                return;
            }
            // The cache holds the raw server body, so locks the user removed must be filtered out
            // again here.
            currentLock = filterRemovedLocks(currentLock);
            //更新默认锁
            lockCount = currentLock.getLockInfos() == null ? 0 : currentLock.getLockInfos().size();
            if (lockCount == 0) {
                showLockAt(0);
            } else {
                showLockAt(restoreCurrentLock());
            }
        }
    }

    /**
     * Resolves which lock to show and returns its index. The saved serial is loaded from "<user
     * id>user_current_lock_sn", findCurrentLockIndex turns it into an index, and lockSn is then
     * reset to the serial at that index, so a cleared selection becomes the first lock's serial.
     * For example, saved "ab12", list [X, AB12], no previous list: index 1 and lockSn "AB12". The
     * list must not be empty.
     */
    private int restoreCurrentLock() {
        if (signer == null) {
            signer = new CryptoHelper();
        }
        lockSn = PrefUtils.getString(userUniqueId + "user_current_lock_sn");
        int currentIndex = findCurrentLockIndex(currentLock);
        lockSn = currentLock.getLockInfos().get(currentIndex).getLockSn();
        // Copies the chosen lock's fields onto currentLock's top-level fields before showLockAt
        // renders.
        copyLockToCurrent(currentLock, currentIndex);
        return currentIndex;
    }

    /**
     * Enables the remote-unlock row when the serial starts with "12" or "22", or when the lock
     * type is 0; otherwise disables it. For example, serial "3205…" with type 1 is disabled, and
     * the same serial with type 0 is enabled. The prefix test reads the first two characters, so
     * the serial needs at least two.
     */
    private void updateRemoteControlState() {
        if (currentLockInfo == null) {
            LogUtils.error("checkRemote mLockInfo is err!");
            return;
        }
        String sn = currentLockInfo.getLockSn();
        if (TextUtils.isEmpty(sn)) {
            LogUtils.error("checkRemote sn is err!");
            return;
        }
        String pre = sn.substring(0, 2);
        // A disabled view does not fire its click listener, so onClick never receives
        // remote_open_ly while this row is off.
        if (!(TextUtils.equals(pre, "12") || TextUtils.equals(pre, "22")) && currentLockInfo.getLockType() != 0) {
            remoteOpenLayout.setEnabled(false);
            remoteIcon.setEnabled(false);
            remoteTipText.setEnabled(false);
        } else {
            remoteOpenLayout.setEnabled(true);
            remoteIcon.setEnabled(true);
            remoteTipText.setEnabled(true);
        }
    }

    /**
     * Same idea for the temporary-passcode row, but the decision rests only on the serial prefix
     * "12" or "22", with no lock-type exception. startsWith accepts serials of any length.
     */
    private void updateTempPasscodeState() {
        if (currentLockInfo == null) {
            LogUtils.error("checkRemote mLockInfo is err!");
            return;
        }
        String sn = currentLockInfo.getLockSn();
        if (TextUtils.isEmpty(sn)) {
            LogUtils.error("checkTempPwd sn is err!");
            return;
        }
        if (!(sn.startsWith("12") || sn.startsWith("22"))) {
            tempPasscodeLayout.setEnabled(false);
            lockTempIcon.setEnabled(false);
            lockTempTipText.setEnabled(false);
        } else {
            tempPasscodeLayout.setEnabled(true);
            lockTempIcon.setEnabled(true);
            lockTempTipText.setEnabled(true);
        }
    }

    /**
     * Renders the lock at the given index. The listener first gets availability and notice state.
     * With zero locks the blank panel shows; otherwise showType decides: 0 goes to bindLockInfo,
     * and 1–4 show the special panel with a matching message or the key-bound-elsewhere panel. The
     * index must lie within the list, since it is used directly with get().
     */
    private void showLockAt(int currentLockIndex) {
        notifyLockAvailability(currentLock);
        notifyNoticeState(currentLock);
        if (lockCount == 0) {
            specialLayout.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
            blankLayout.setVisibility(View.VISIBLE);
            selectModeLayout.setVisibility(View.INVISIBLE);
            notCurrentKeyLayout.setVisibility(View.GONE);
            specialLockOptLayout.setVisibility(View.GONE);
            t5PanelLayout.setVisibility(View.GONE);
            mainPManageLayout.setVisibility(View.GONE);
        } else {
            // Recorded on every render, so the next findCurrentLockIndex compares against the list
            // the user just saw.
            prevLockSns.clear();
            for (int i = 0; i < currentLock.getLockInfos().size(); i++) {
                prevLockSns.add(currentLock.getLockInfos().get(i).getLockSn());
            }
            // The spinner gets the list each time, so its positions match list indexes when
            // lockSelectedListener calls back.
            lockSpinner.setLockList(currentLock.getLockInfos());
            currentLockInfo = currentLock.getLockInfos().get(currentLockIndex);
            if (lockStateListener != null) {
                lockStateListener.onLockInfoChanged(currentLockInfo);
            }
            lockSn = currentLockInfo.getLockSn();
            selectModeLayout.setVisibility(View.VISIBLE);
            t5PanelLayout.setVisibility(View.GONE);
            // Only updates a preference flag; nothing is displayed by it here.
            showManageGuideIfNeeded();
            // Any non-zero showType uses the special panel. The network banner is hidden through
            // NETWORK_STATE_NORMAL, because last-update times only apply to showType 0 locks.
            if (currentLockInfo.getShowType() != 0) {
                updateConnectionState(NETWORK_STATE_NORMAL);
                normalLayout.setVisibility(View.GONE);
                specialLayout.setVisibility(View.VISIBLE);
                blankLayout.setVisibility(View.GONE);
                if (currentLockInfo.getLockType() == 2) {
                    mainPManageLayout.setVisibility(View.GONE);
                } else {
                    mainPManageLayout.setVisibility(View.GONE);
                }
                // Case 1 picks its message by serial: a serial starting with "32" gets
                // special_lock_not_connect_net_3, any other gets special_lock_not_connect_net.
                // Cases 2 and 3 show the forbidden-key and forbidden-user texts. Case 4 shows the
                // other-device panel with the bound device name. Any other non-zero value leaves
                // the panel children as they were.
                switch (currentLockInfo.getShowType()) {
                    case 1:
                        if (currentLockInfo.getLockSn().startsWith("32")) {
                            modeSwitchLayout.setVisibility(View.GONE);
                            specialLockMessageText.setText(R.string.special_lock_not_connect_net_3);
                            notCurrentKeyLayout.setVisibility(View.GONE);
                            specialLockOptLayout.setVisibility(View.VISIBLE);
                        } else {
                            modeSwitchLayout.setVisibility(View.GONE);
                            specialLockMessageText.setText(R.string.special_lock_not_connect_net);
                            notCurrentKeyLayout.setVisibility(View.GONE);
                            specialLockOptLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        modeSwitchLayout.setVisibility(View.GONE);
                        specialLockMessageText.setText(R.string.special_lock_forbidden_key);
                        notCurrentKeyLayout.setVisibility(View.GONE);
                        specialLockOptLayout.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        modeSwitchLayout.setVisibility(View.GONE);
                        specialLockMessageText.setText(R.string.special_lock_forbidden_user);
                        notCurrentKeyLayout.setVisibility(View.GONE);
                        specialLockOptLayout.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        mainPManageLayout.setVisibility(View.GONE);
                        notCurrentKeyLayout.setVisibility(View.VISIBLE);
                        modeSwitchLayout.setVisibility(View.GONE);
                        specialLockOptLayout.setVisibility(View.GONE);
                        specialCurrentKeyText.setText(currentLockInfo.getBindDevice());
                        break;
                }
            } else {
                bindLockInfo(currentLockInfo);
            }
        }
    }

    /**
     * Sets "manage_p_guide" to true the first time a type-2 lock with showType 0 or 1 is rendered;
     * once the flag is true this does nothing.
     */
    private void showManageGuideIfNeeded() {
        if (currentLockInfo.getLockType() == 2 && !PrefUtils.getBoolean("manage_p_guide")) {
            if (currentLockInfo.getShowType() == 1 || currentLockInfo.getShowType() == 0) {
                PrefUtils.putBoolean("manage_p_guide", true);
            }
        }
    }

    /**
     * Reports true when at least one lock has showType 0 or 1. For example, showTypes [2, 4, 1]
     * report true on reaching the third entry, and [2, 3] report false. A null response or null
     * list reports false.
     */
    private void notifyLockAvailability(CurrentLock currentLock) {
        if (currentLock == null || currentLock.getLockInfos() == null) {
            if (lockStateListener != null) {
                lockStateListener.onLockAvailabilityChanged(false);
            }
            return;
        }
        boolean isAvailable = false;
        for (int i = 0; i < currentLock.getLockInfos().size(); i++) {
            LockInfo lock = currentLock.getLockInfos().get(i);
            if (lock.getShowType() == 0 || lock.getShowType() == 1) {
                isAvailable = true;
                break;
            }
        }
        if (lockStateListener != null) {
            lockStateListener.onLockAvailabilityChanged(isAvailable);
        }
    }


    /**
     * Forwards the response's isHasNotic() flag to the listener, so it reflects the whole account
     * rather than the selected lock.
     */
    private void notifyNoticeState(CurrentLock currentLock) {
        if (currentLock == null && currentLock.getTotal() == 0) {
            if (lockStateListener != null) {
                lockStateListener.onNoticeChanged(false);
            }
        } else {
            if (currentLock.isHasNotic()) {
                if (lockStateListener != null) {
                    lockStateListener.onNoticeChanged(true);
                }
            } else {
                if (lockStateListener != null) {
                    lockStateListener.onNoticeChanged(false);
                }
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initViews(view);
        viewActive = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        viewActive = false;
        super.onStop();
    }

    /**
     * Looks up and wires every view of the main layout. Two one-shot layout listeners pass
     * measured heights to the spinner, and a lasting one re-applies the height-based margins. The
     * mode popup is built last; if it throws, the exception is only printed.
     */
    private void initViews(View view) {
        rootLayout = (RelativeLayout) view.findViewById(R.id.rl_root);
        blankLayout = (LinearLayout) view.findViewById(R.id.blank_ly);
        userListLayout = (LinearLayout) view.findViewById(R.id.user_list_ly);
        userListLayout.setOnClickListener(this);
        remoteOpenLayout = (LinearLayout) view.findViewById(R.id.remote_open_ly);
        remoteOpenLayout.setOnClickListener(this);
        tempPasscodeLayout = (LinearLayout) view.findViewById(R.id.ly_lock_temp_passcode);
        tempPasscodeLayout.setOnClickListener(this);
        lockSpinner = (NiceSpinner) view.findViewById(R.id.nice_spinner);
        lockSpinner.setTextColor(getResources().getColor(R.color.white));
        // Heights are zero before the first layout pass, so the spinner gets the root height only
        // once measured, and the listener removes itself to run a single time.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                lockSpinner.setRootHeight(rootLayout.getHeight());
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Same pattern for the spinner's own height, handed to setNavigationHeight once after the
        // first layout.
        lockSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = lockSpinner.getHeight();
                lockSpinner.setNavigationHeight(height);
                lockSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        defaultLockStatusLayout = (LinearLayout) view.findViewById(R.id.default_lock_status);
        defaultLockStatusLayout.setOnClickListener(this);
        commLockStatusIcon = (ImageView) view.findViewById(R.id.comm_lock_status);
        normalLockStatusLayout = (LinearLayout) view.findViewById(R.id.normal_lock_status);
        normalLockStatusLayout.setOnClickListener(this);
        lockStatusBgIcon = (ImageView) view.findViewById(R.id.lock_status_ly_bg);
        lockStatusBgIcon.setOnClickListener(this);
        userOptLayout = (LinearLayout) view.findViewById(R.id.user_opt_ly);
        lockNetLayout = (RelativeLayout) view.findViewById(R.id.lock_net_ly);
        lockStatusLayout = (RelativeLayout) view.findViewById(R.id.lock_status_ly);

        DeviceUtils.printDeviceInfo();

        mainBatteryIcon = (ImageView) view.findViewById(R.id.main_battery);
        electronLockText = (TextView) view.findViewById(R.id.electron_lock_ly);
        mainBatteryValue = (TextView) view.findViewById(R.id.main_battery_value);
        lockNetStatus = (TextView) view.findViewById(R.id.lock_net_status);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.special_lock_ui_ly);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this);

        warningIcon = (ImageView) view.findViewById(R.id.warning_icon);
        netStatusContent = (TextView) view.findViewById(R.id.net_status_content);
        moreRecordLayout = (LinearLayout) view.findViewById(R.id.more_record);
        moreRecordLayout.setOnClickListener(this);

        modeSwitchLayout = (LinearLayout) view.findViewById(R.id.mode_switch_ly);
        modeSwitchLayout.setOnClickListener(this);
        emptyRecordTip = (TextView) view.findViewById(R.id.empty_unlock_ly);
        haveRecordLayout = (RelativeLayout) view.findViewById(R.id.have_record_ly);
        mainWifiIcon = (ImageView) view.findViewById(R.id.main_wifi);
        mobileNetStatusLayout = (RelativeLayout) view.findViewById(R.id.mobile_net_status);
        selectModeLayout = (RelativeLayout) view.findViewById(R.id.select_mode_ly);

        specialLockOptLayout = (RelativeLayout) view.findViewById(R.id.special_lock_opt);
        notCurrentKeyLayout = (RelativeLayout) view.findViewById(R.id.not_current_key_ly);
        lockStatusWords = (TextView) view.findViewById(R.id.lock_status_words2);
        personAvatar = (SimpleDraweeView) view.findViewById(R.id.person_avatar_img);
        recordUserName = (TextView) view.findViewById(R.id.record_user_name);
        recordUserTime = (TextView) view.findViewById(R.id.record_user_time);
        specialCurrentKeyText = (TextView) view.findViewById(R.id.special_current_key_tx);
        lookSpecialLockInfo = (TextView) view.findViewById(R.id.look_lock_info_1);
        manageLockConfig = (TextView) view.findViewById(R.id.manage_lock_config);
        manageLockConfig.setOnClickListener(this);
        addAuthKey = (TextView) view.findViewById(R.id.add_auth_key);
        addAuthKey.setOnClickListener(this);

        lookSpecialLockInfo.setOnClickListener(this);
        lookNotCurrentKeyLockInfo = (TextView) view.findViewById(R.id.look_lock_info_2);
        lookNotCurrentKeyLockInfo.setOnClickListener(this);

        specialLockMessageText = (TextView) view.findViewById(R.id.special_text_4);
        specialLayout = (RelativeLayout) view.findViewById(R.id.special_ly);
        t5PanelLayout = (RelativeLayout) view.findViewById(R.id.p_t5_ly);
        t5UserLayout = (LinearLayout) view.findViewById(R.id.t5_user_ly);
        t5UserLayout.setOnClickListener(this);
        t5SetLayout = (LinearLayout) view.findViewById(R.id.t5_set_ly);
        t5SetLayout.setOnClickListener(this);

        normalLayout = (RelativeLayout) view.findViewById(R.id.normal_ly);
        mainPManageLayout = (LinearLayout) view.findViewById(R.id.main_p_manage);
        mainPManageLayout.setOnClickListener(this);

        // The height is read once here and margins applied immediately. It is then stored in the
        // field so the listener below only re-applies margins when the height actually changes.
        int screenHeight =  ScreenUtil.getScreenHeight(getActivity());
        Log.i(TAG,"屏幕高度："+ screenHeight);

        adjustLayoutMargins(screenHeight);
        this.screenHeight = screenHeight;

        // This listener is never removed and runs on every layout of the normal panel; the height
        // comparison keeps it from resetting layout params each pass.
        normalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int screenHeight =  ScreenUtil.getScreenHeight(getActivity());
                if(screenHeight!= MainFragment.this.screenHeight){
                    MainFragment.this.screenHeight = screenHeight;
                    adjustLayoutMargins(screenHeight);
                }
            }
        });

        lockLastConnect = (TextView) view.findViewById(R.id.lock_last_connect);

        // Spinner picks go straight to showLockAt with the chosen position.
        lockSpinner.setLockSelectedCallBack(lockSelectedListener);

        switchModeText = (TextView) view.findViewById(R.id.switch_mode_tx);
        switchModeIcon = (ImageView) view.findViewById(R.id.switch_mode_icon);

        remoteIcon = (ImageView) view.findViewById(R.id.img_remote);
        lockTempIcon = (ImageView) view.findViewById(R.id.img_lock_temp);

        remoteTipText = (TextView) view.findViewById(R.id.tv_remote_tip);
        lockTempTipText = (TextView) view.findViewById(R.id.tv_lock_temp_tip);

        try {
            initModePopup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Screen height the current margins were applied for; 0 until initViews runs.
     */
    private int screenHeight = 0;

    /**
     * Sets top margins, in pixels, on the user-options and lock-network blocks by screen-height
     * band. Above 1440 and below 1900 both get 60. Above 1900 and below 2056 they get 120 and 80.
     * From 2056 to below 2200 both get 120. From 2200 up they get 120 and 200, and the lock-status
     * block gets 200 too. A height of 2000 therefore yields 120 and 80; heights of 1440 or less,
     * and exactly 1900, change nothing.
     */
    private void adjustLayoutMargins(int screenHeight) {
        if(screenHeight>1440 && screenHeight<1900){
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) userOptLayout.getLayoutParams();
            if (leftParams == null) {
                leftParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            leftParams.setMargins(0, 60, 0, 0);
            userOptLayout.setLayoutParams(leftParams);

            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) lockNetLayout.getLayoutParams();
            if (leftParams == null) {
                rightParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            rightParams.setMargins(0, 60, 0, 0);
            lockNetLayout.setLayoutParams(rightParams);
        }else if(screenHeight>1900 && screenHeight<2056){
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) userOptLayout.getLayoutParams();
            if (leftParams == null) {
                leftParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            leftParams.setMargins(0, 120, 0, 0);
            userOptLayout.setLayoutParams(leftParams);

            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) lockNetLayout.getLayoutParams();
            if (leftParams == null) {
                rightParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            rightParams.setMargins(0, 80, 0, 0);
            lockNetLayout.setLayoutParams(rightParams);
        }else if(screenHeight>=2056 && screenHeight<2200){
            Log.i(TAG,"适配 -"+ screenHeight);
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) userOptLayout.getLayoutParams();
            if (leftParams == null) {
                leftParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            leftParams.setMargins(0, 120, 0, 0);
            userOptLayout.setLayoutParams(leftParams);

            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) lockNetLayout.getLayoutParams();
            if (leftParams == null) {
                rightParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            rightParams.setMargins(0, 120, 0, 0);
            lockNetLayout.setLayoutParams(rightParams);
        }else if(screenHeight>=2200){
            Log.i(TAG,"适配 -"+ screenHeight);
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) userOptLayout.getLayoutParams();
            if (leftParams == null) {
                leftParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            leftParams.setMargins(0, 120, 0, 0);
            userOptLayout.setLayoutParams(leftParams);

            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) lockNetLayout.getLayoutParams();
            if (leftParams == null) {
                rightParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            rightParams.setMargins(0, 200, 0, 0);
            lockNetLayout.setLayoutParams(rightParams);

            RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) lockStatusLayout.getLayoutParams();
            if (centerParams == null) {
                centerParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            centerParams.setMargins(0, 200, 0, 0);
            lockStatusLayout.setLayoutParams(centerParams);
        }
    }

    /**
     * Built once in initModePopup and shown from the mode-switch row. Focusable with outside
     * touches enabled, so a tap elsewhere dismisses it.
     */
    private PopupWindow modePopup;

    /**
     * Inflates the two-option mode popup. Both rows click back into onClick, and
     * updateModeSwitchUi recolours the icons and texts held in the fields set here.
     */
    private void initModePopup() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.main_mode_switch_popupwindow, null);
        modePopup = new PopupWindow(contentView,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        modePopup.setFocusable(true);
        modePopup.setTouchable(true);
        modePopup.setOutsideTouchable(true);

        deployableModeLayout = (LinearLayout) contentView.findViewById(R.id.deployable_mode_ly);
        deployableModeLayout.setOnClickListener(this);
        normalModeLayout = (LinearLayout) contentView.findViewById(R.id.normal_mode_ly);
        normalModeLayout.setOnClickListener(this);
        deployableModeIcon = (ImageView) contentView.findViewById(R.id.deployable_mode_icon);
        commModeIcon = (ImageView)contentView.findViewById(R.id.comm_mode_icon);
        deployableModeText = (TextView)contentView.findViewById(R.id.deployable_mode_tx);
        normalModeText = (TextView)contentView.findViewById(R.id.normal_mode_tx);
    }

    /**
     * Picks texts and icons from the lock mode and whether the operator id reads "0". The id is
     * compared as a string, so numeric and text ids behave alike. Mode 1 gets the leave-home text
     * and mode 0 the normal text. A non-"0" operator swaps in the "wait_" icon variant. For
     * example, mode 1 with operator 57 shows wait_leave_home_icon. The final else covers mode 0
     * with an operator and any mode other than 0 or 1.
     */
    private void updateModeSwitchUi() {
        if (currentLockInfo.getLockMode() == 1 && "0".equalsIgnoreCase("" + currentLockInfo.getOperatorId())) {
            switchModeText.setText(R.string.lock_switch_leave_home);
            switchModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.leave_home_icon));
            normalModeText.setTextColor(getActivity().getResources().getColor(R.color.color_474747));
            deployableModeText.setTextColor(getActivity().getResources().getColor(R.color.color_707EDB));

            deployableModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.deployable_icon));
            commModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.light_comm_mode_icon));
        } else if (currentLockInfo.getLockMode() == 1 && !"0".equalsIgnoreCase("" + currentLockInfo.getOperatorId())) {
            switchModeText.setText(R.string.lock_switch_leave_home);
            switchModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.wait_leave_home_icon));
            normalModeText.setTextColor(getActivity().getResources().getColor(R.color.color_474747));
            deployableModeText.setTextColor(getActivity().getResources().getColor(R.color.color_707EDB));

            deployableModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.deployable_icon));
            commModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.light_comm_mode_icon));
        } else if (currentLockInfo.getLockMode() == 0 && "0".equalsIgnoreCase("" + currentLockInfo.getOperatorId())) {
            switchModeText.setText(R.string.lock_switch_normal_home);
            switchModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.common_home_icon));
            normalModeText.setTextColor(getActivity().getResources().getColor(R.color.color_707EDB));
            deployableModeText.setTextColor(getActivity().getResources().getColor(R.color.color_474747));

            deployableModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.light_deployable_icon));
            commModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.comm_mode_icon));
        } else {
            switchModeText.setText(R.string.lock_switch_normal_home);
            switchModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.wait_common_home_icon));
            normalModeText.setTextColor(getActivity().getResources().getColor(R.color.color_707EDB));
            deployableModeText.setTextColor(getActivity().getResources().getColor(R.color.color_474747));

            deployableModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.light_deployable_icon));
            commModeIcon.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.comm_mode_icon));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_ly:
                dismissSwitchDialog();
                break;
            case R.id.user_list_ly:
            case R.id.t5_user_ly:
                ToastUtils.openUserList(getActivity(), lockSn, currentLockInfo.getName(), currentLockInfo.getLockType());
                break;
            case R.id.default_lock_status:
            case R.id.lock_status_ly_bg:
            case R.id.normal_lock_status:
                ToastUtils.openLockInfo(getActivity(), currentLockInfo);
                break;
            case R.id.more_record:
                ArrayList<UnlockRecord> records = null;
                // Unlock records are cached per user and lock as "<user id><serial>_record.txt". A
                // missing or empty file passes a null list on.
                String json = FileUtils.readFile(getActivity(), PrefUtils.getString("user_unique_id") + lockSn + "_record.txt");
                if (json != null && !"".equals(json)) {
                    records = ResponseParser.parseUnlockRecords(json);
                }
                ToastUtils.openUnlockRecords(getActivity(), lockSn, records);
                break;
            case R.id.mode_switch_ly:
                // With operator "0" the popup offers both modes. Otherwise a cancel dialog opens
                // instead: modeCancelNormal when the lock mode is 1, modeCancelDeployable for any
                // other mode.
                if ("0".equalsIgnoreCase("" + currentLockInfo.getOperatorId())) {
                    modePopup.showAsDropDown(modeSwitchLayout, 80, 0);
                } else {
                    if (currentLockInfo.getLockMode() == 1) {
                        showSwitchModeDialog(modeCancelNormal);
                    } else {
                        showSwitchModeDialog(modeCancelDeployable);
                    }
                }
                break;
            case R.id.main_p_manage:
                ToastUtils.openLockInfo(getActivity(),currentLockInfo);
                break;
            case R.id.remote_open_ly:
                // A remoteAuth value other than 1 shows the modeRemoteDisabled dialog and stops
                // before the remote-unlock screen opens.
                if(currentLockInfo.getRemoteAuth() != 1){
                    showSwitchModeDialog(modeRemoteDisabled);
                    break;
                }
                ToastUtils.openRemoteUnlock(getActivity(),currentLockInfo);
                break;
            case R.id.ly_lock_temp_passcode:
                ToastUtils.openLockSettings(getActivity(),currentLockInfo);
                break;
            case R.id.add_auth_key:
                ToastUtils.openAddKey(getActivity());
                break;
            case R.id.manage_lock_config:
                ToastUtils.openGuide(getActivity(),"0000000000000000", GuideOpt.P_GUIDE_BOND_LOCK);
                break;
            case R.id.look_lock_info_1:
                ToastUtils.openLockInfo(getActivity(), currentLockInfo);
                break;
            case R.id.look_lock_info_2:
                ToastUtils.openLockInfo(getActivity(), currentLockInfo);
                break;
            case R.id.t5_set_ly:
                ToastUtils.openLockSettings(getActivity(),currentLockInfo);
                break;
            case R.id.deployable_mode_ly:
                // Each popup row dismisses the popup first. With operator "0", choosing the mode
                // already active does nothing; choosing the other mode opens its confirmation. Any
                // other operator gets the matching cancel dialog.
                modePopup.dismiss();
                if ("0".equalsIgnoreCase("" + currentLockInfo.getOperatorId())) {
                    if (currentLockInfo.getLockMode() != 1) {
                        showSwitchModeDialog(modeDeployable);
                    }
                } else {
                    showSwitchModeDialog(modeCancelDeployable);
                }
                break;
            case R.id.normal_mode_ly:
                modePopup.dismiss();
                if ("0".equalsIgnoreCase("" + currentLockInfo.getOperatorId())) {
                    if (currentLockInfo.getLockMode() != 0) {
                        showSwitchModeDialog(modeNormal);
                    }
                } else {
                    showSwitchModeDialog(modeCancelNormal);
                }
                break;
            case R.id.dialog_cancel:
                dismissSwitchDialog();
                break;
            // The dialog is dismissed first, which nulls its view, so a following
            // showSwitchModeDialog rebuilds it with the right gravity. Operator "0" moves on to
            // the password dialog. An operator equal to this user, ignoring case, sends
            // requestLockOperation; for example "u42" against "U42" matches. Any other operator
            // gets the failure dialog.
            case R.id.dialog_confirm:
                dismissSwitchDialog();
                if ("0".equalsIgnoreCase("" + currentLockInfo.getOperatorId())){
                    showSwitchModeDialog(modePasswordInput);
                }else if (userUniqueId.equalsIgnoreCase("" + currentLockInfo.getOperatorId())){
                    requestLockOperation();
                }else{
                    showSwitchModeDialog(modeSwitchFailed);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        PrefUtils.putBoolean("update_lock_connect_time", true);
        if (NetworkUtils.isNetworkAvailable()) {
            if (!refreshing) {
                refreshing = true;
                mobileNetStatusLayout.setVisibility(View.GONE);
                requestLockList();
                PrefUtils.putString(userUniqueId + "user_current_lock_sn", lockSn);
            } else {
                refreshLayout.setRefreshing(false);
                refreshing = true;
            }
        } else {
            mobileNetStatusLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            refreshing = false;
        }
    }

    /**
     * Returns the index to show and flags that entry with setCurrentLock(true). If no list was
     * shown before, or the first serial is unchanged, the saved lockSn is searched ignoring case,
     * and when it is absent lockSn is cleared and index 0 is used. If the first serial differs,
     * index 0 is used. For example, previous [A, B], new [A, B, C], lockSn "c" gives 2; previous
     * [A, B], new [D, A] gives 0. The list must not be empty.
     */
    private int findCurrentLockIndex(CurrentLock currentLock) {
        int index = 0;
        if (prevLockSns.size() == 0 || prevLockSns.get(0).equalsIgnoreCase(currentLock.getLockInfos().get(0).getLockSn())) {
            boolean isFind = false;
            for (int i = 0; i < currentLock.getLockInfos().size(); i++) {
                if (currentLock.getLockInfos().get(i).getLockSn().equalsIgnoreCase(lockSn)) {
                    isFind = true;
                }
            }
            if (!isFind) {
                lockSn = "";
            }
            if ("".equalsIgnoreCase(lockSn)) {
                currentLock.getLockInfos().get(0).setCurrentLock(true);
            } else {
                for (int i = 0; i < currentLock.getLockInfos().size(); i++) {
                    if (currentLock.getLockInfos().get(i).getLockSn().equalsIgnoreCase(lockSn)) {
                        currentLock.getLockInfos().get(i).setCurrentLock(true);
                        return i;
                    }
                }
            }
        } else {
            currentLock.getLockInfos().get(0).setCurrentLock(true);
        }
        return index;
    }

    /**
     * Mirrors the chosen entry's id, serial, status, Wi-Fi value (converted to text), firmware
     * flag and name onto the response object's own fields.
     */
    private void copyLockToCurrent(CurrentLock currentLock, int index) {
        currentLock.setId(currentLock.getLockInfos().get(index).getId());
        currentLock.setLockSn(currentLock.getLockInfos().get(index).getLockSn());
        currentLock.setStatus(currentLock.getLockInfos().get(index).getStatus());
        currentLock.setWifi_rssi(currentLock.getLockInfos().get(index).getWifiRssi() + "");
        currentLock.setFirmware_update(currentLock.getLockInfos().get(index).isFirmware_update());
        currentLock.setName(currentLock.getLockInfos().get(index).getName());
    }


    /**
     * With the network up, a current lock whose Wi-Fi value is not 1 gets the offline banner with
     * its last update time. No lock, or a value of 1, goes to AP_OPENED. With no network, the
     * error banner shows. The guard returns only when the fragment is both detached and inactive.
     */
    private void refreshConnectionStatus() {
        if (!isAdded() && !viewActive) {
            return;
        }
        if (NetworkUtils.isNetworkAvailable()) {
            if (currentLockInfo != null && currentLockInfo.getWifiRssi() != 1) {
                updateConnectionState(NETWORK_STATE_SHOW_lAST_CONNECT_TIME);
            } else {
                updateConnectionState(NETWORK_STATE_AP_OPENED);
            }
        } else {
            updateConnectionState(NETWORK_STATE_NOT_AVALIABLE);
        }
    }

    /**
     * Fills the panel for a showType 0 lock. Type 3 shows only the T5 panel. Every other type
     * shows the normal panel with connection banner, safe-lock label, Wi-Fi, lock status, battery,
     * the remote and passcode row states, and the latest unlock record.
     */
    private void bindLockInfo(LockInfo lockInfo) {
        if (lockInfo.getLockType() == 3) {
            notCurrentKeyLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.GONE);
            modeSwitchLayout.setVisibility(View.GONE);
            specialLayout.setVisibility(View.VISIBLE);
            t5PanelLayout.setVisibility(View.VISIBLE);
            notCurrentKeyLayout.setVisibility(View.GONE);
            specialLockOptLayout.setVisibility(View.GONE);
        } else {
            normalLayout.setVisibility(View.VISIBLE);
            specialLayout.setVisibility(View.GONE);
            modeSwitchLayout.setVisibility(View.VISIBLE);
            refreshConnectionStatus();
            if (lockInfo.getLockType() == 0) {
                modeSwitchLayout.setVisibility(View.GONE);
            } else {
                modeSwitchLayout.setVisibility(View.GONE);
                // The catch also covers the popup views, which stay null if initModePopup failed
                // in initViews.
                try {
                    updateModeSwitchUi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mainPManageLayout.setVisibility(View.GONE);
            // A safe-lock value of 0 hides the electronic-lock label; any other value shows it.
            if (lockInfo.getSafeLock() == 0) {
                electronLockText.setVisibility(View.GONE);
            } else {
                electronLockText.setVisibility(View.VISIBLE);
            }

            // Wi-Fi value 1 means the online icon and text; any other value means offline. The
            // default-status branch below can still switch the icon to no-Wi-Fi.
            if (Integer.valueOf(lockInfo.getWifiRssi()) == 1) {
                mainWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_wifi_better));
                lockNetStatus.setText(R.string.main_lock_net_status_online);
            } else {
                mainWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_no_wifi));
                lockNetStatus.setText(R.string.main_lock_net_status_outline);
            }
            // Statuses 0 to 3 show the normal status block with its text. Any other status shows
            // the default block, hides the text and forces the no-Wi-Fi icon. For example, status
            // 5 with Wi-Fi 1 ends with the no-Wi-Fi icon. Both lock-type branches apply the same
            // mapping.
            int lockStatus = lockInfo.getStatus();

            lockStatusWords.setTextColor(getResources().getColor(R.color.color_474747));

            if (lockInfo.getLockType() == 0) {
                if (lockStatus == 0 || lockStatus == 1) {
                    normalLockStatusLayout.setVisibility(View.VISIBLE);
                    defaultLockStatusLayout.setVisibility(View.GONE);
                    commLockStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_lock_locked));
                    lockStatusWords.setText(R.string.lock_all_manage);
                    lockStatusWords.setTextColor(getResources().getColor(R.color.color_FF707EDB));
                    lockStatusWords.setVisibility(View.VISIBLE);
                } else if (lockStatus == 2) {
                    normalLockStatusLayout.setVisibility(View.VISIBLE);
                    defaultLockStatusLayout.setVisibility(View.GONE);
                    commLockStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_lock_locked));
                    lockStatusWords.setText(R.string.lock_all_manage);
                    lockStatusWords.setTextColor(getResources().getColor(R.color.color_FF707EDB));
                    lockStatusWords.setVisibility(View.VISIBLE);
                } else if (lockStatus == 3) {
                    normalLockStatusLayout.setVisibility(View.VISIBLE);
                    defaultLockStatusLayout.setVisibility(View.GONE);
                    commLockStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_lock_locked));
                    lockStatusWords.setText(R.string.lock_all_manage);
                    lockStatusWords.setTextColor(getResources().getColor(R.color.color_FF707EDB));
                    lockStatusWords.setVisibility(View.VISIBLE);
                } else {
                    normalLockStatusLayout.setVisibility(View.GONE);
                    defaultLockStatusLayout.setVisibility(View.VISIBLE);
                    commLockStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_lock_locked));
                    lockStatusWords.setText(R.string.lock_all_manage);
                    lockStatusWords.setTextColor(getResources().getColor(R.color.color_FF707EDB));
                    mainWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_no_wifi));
                    lockStatusWords.setVisibility(View.GONE);
                }
            } else {
                if (lockStatus == 0 || lockStatus == 1) {
                    normalLockStatusLayout.setVisibility(View.VISIBLE);
                    defaultLockStatusLayout.setVisibility(View.GONE);
                    commLockStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_lock_locked));
                    lockStatusWords.setText(R.string.lock_all_manage);
                    lockStatusWords.setTextColor(getResources().getColor(R.color.color_FF707EDB));
                    lockStatusWords.setVisibility(View.VISIBLE);
                } else if (lockStatus == 2) {
                    normalLockStatusLayout.setVisibility(View.VISIBLE);
                    defaultLockStatusLayout.setVisibility(View.GONE);
                    commLockStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_lock_locked));
                    lockStatusWords.setText(R.string.lock_all_manage);
                    lockStatusWords.setTextColor(getResources().getColor(R.color.color_FF707EDB));
                    lockStatusWords.setVisibility(View.VISIBLE);
                } else if (lockStatus == 3) {
                    normalLockStatusLayout.setVisibility(View.VISIBLE);
                    defaultLockStatusLayout.setVisibility(View.GONE);
                    commLockStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_lock_locked));
                    lockStatusWords.setText(R.string.lock_all_manage);
                    lockStatusWords.setTextColor(getResources().getColor(R.color.color_FF707EDB));
                    lockStatusWords.setVisibility(View.VISIBLE);
                } else {
                    normalLockStatusLayout.setVisibility(View.GONE);
                    defaultLockStatusLayout.setVisibility(View.VISIBLE);
                    commLockStatusIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_lock_locked));
                    lockStatusWords.setText(R.string.lock_all_manage);
                    lockStatusWords.setTextColor(getResources().getColor(R.color.color_FF707EDB));
                    mainWifiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_no_wifi));
                    lockStatusWords.setVisibility(View.GONE);
                }
            }
            // Buckets the battery percentage into icons: 0 exactly, 1–5, 6–15 as 10, and so on in
            // tens up to 96–100 as 100. Values above 100 also use the 100 icon. For example, 47
            // falls in 45–55 and shows the 50 icon. A negative value matches no branch and keeps
            // the previous icon.
            int batteryStatus = lockInfo.getBattery();
            if (batteryStatus == 0) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_0));
            } else if (batteryStatus > 0 && batteryStatus <= 5) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_5));
            } else if (5 < batteryStatus && batteryStatus <= 15) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_10));
            } else if (15 < batteryStatus && batteryStatus <= 25) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_20));
            } else if (25 < batteryStatus && batteryStatus <= 35) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_30));
            } else if (35 < batteryStatus && batteryStatus <= 45) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_40));
            } else if (45 < batteryStatus && batteryStatus <= 55) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_50));
            } else if (55 < batteryStatus && batteryStatus <= 65) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_60));
            } else if (65 < batteryStatus && batteryStatus <= 75) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_70));
            } else if (75 < batteryStatus && batteryStatus <= 85) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_80));
            } else if (85 < batteryStatus && batteryStatus <= 95) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_90));
            } else if (95 < batteryStatus && batteryStatus <= 100) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_100));
            } else if (batteryStatus > 100) {
                mainBatteryIcon.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_100));
            }

            // The text shows the raw percentage, such as "47%", unless the power is flagged
            // unknown, in which case it reads "未知".
            if (lockInfo.isPowerUnknown()) {
                mainBatteryValue.setText("未知");
            } else {
                mainBatteryValue.setText(batteryStatus + "%");
            }

            // These run last, after the panel is visible, and enable or disable the two action
            // rows from the serial and lock type.
            updateRemoteControlState();

            updateTempPasscodeState();
            bindUnlockRecord(lockInfo);
        }
    }

    /**
     * Builds "<tt> <tc><label>开锁" from the formatted timestamp's "tt" and "tc" entries and a
     * method label chosen by record type. Types 1 and 2 use the remote label for operation types 1
     * and 2 and the phone-Bluetooth label otherwise. Type 5 uses the temporary-password label when
     * the user id is "255". Unknown types get an empty label. Labels carry a leading space, so
     * type 4 gives "<tt> <tc> 指纹开锁".
     */
    private String formatUnlockRecord(UnlockRecord record) {
        HashMap<String, String> timeMap = DateUtils2.formatTimestamp(record.getTimestamp(), false);
        String time = timeMap.get("tt");
        String date = timeMap.get("tc");
        String name = record.getUser_name();
        String owner = "";
        if (record.getType() == 0) {
            owner = " 蓝牙钥匙";
        } else if (record.getType() == 1 || record.getType() == 2) {
            if (record.getOperationType() == 1 || record.getOperationType() == 2) {
                owner = " 手机远程";
            } else{
                owner = " 手机蓝牙";
            }
        } else if (record.getType() == 4) {
            owner = " 指纹";
        } else if (record.getType() == 3) {
            owner = " 卡扣钥匙";
        } else if (record.getType() == 6) {
            owner = " 华为智卡";
        }else if (record.getType() == 7) {
            owner = " 标准 IC 卡";
        } else if (record.getType() == 5) {
            owner = TextUtils.equals(record.getUserId(), "255") ? " 临时密码" : " 密码";
        }
        return time + " " + date + owner + "开锁";
    }

    /**
     * Shows only the first record of the lock's list, with name, formatted line and avatar URI. A
     * null or empty list shows the empty tip instead.
     */
    private void bindUnlockRecord(LockInfo lockInfo) {
        if (lockInfo.getUnlockRecords() == null || lockInfo.getUnlockRecords().size() == 0) {
            emptyRecordTip.setVisibility(View.VISIBLE);
            haveRecordLayout.setVisibility(View.GONE);
        } else {
            emptyRecordTip.setVisibility(View.GONE);
            haveRecordLayout.setVisibility(View.VISIBLE);
            UnlockRecord mUnlockRecord = lockInfo.getUnlockRecords().get(0);
            recordUserName.setText(mUnlockRecord.getUser_name());
            recordUserTime.setText(formatUnlockRecord(mUnlockRecord));
            personAvatar.setImageURI(Uri.parse(mUnlockRecord.getUser_avatar()));
        }
    }

    private TextView recordUserTime;

    @Override
    public void onStart() {
        super.onStart();
        if (NetworkUtils.isNetworkAvailable()) {
            requestLockList();
        }
    }

    @Override
    public void onNumberClick(String number) {
        updatePasswordInput(0, number);
    }

    @Override
    public void onDeleteClick() {
        updatePasswordInput(1, null);
    }

    //更新密码文本框内容（1 为删除，其余为输入）
    private void updatePasswordInput(int state, String number) {
        Editable editable = passwordInput.getText();
        int start = passwordInput.getSelectionStart();
        if (state == 1) {
            if (!TextUtils.isEmpty(editable)) {
                if (start > 0) {
                    editable.delete(start - 1, start);
                }
            }
        } else {
            editable.insert(start, number);
        }
        passwordText = editable.toString();
    }

    /**
     * Shows or hides the network banner. AP_OPENED shows the last-update time only while
     * "update_lock_connect_time" is set and the lock has showType 0, then schedules the dismiss
     * message 3000 ms later. SHOW_lAST_CONNECT_TIME shows the offline text on a tinted background
     * at alpha 204 of 255 (80%) and removes any pending dismiss so it stays up. The active time
     * must be numeric text, since it is parsed with Long.valueOf.
     */
    private void updateConnectionState(int state) {
        switch (state) {
            case NETWORK_STATE_NORMAL:
                mobileNetStatusLayout.setVisibility(View.GONE);
                break;
            case NETWORK_STATE_AP_OPENED:
                if (PrefUtils.getBoolean("update_lock_connect_time") && currentLockInfo != null) {
                    if (currentLockInfo.getShowType() == 0) {
                        mobileNetStatusLayout.setVisibility(View.VISIBLE);
                        mobileNetStatusLayout.setBackgroundResource(R.color.color_24ffffff);
                        mobileNetStatusLayout.getBackground().setAlpha(255);
                        warningIcon.setVisibility(View.VISIBLE);
                        netStatusContent.setVisibility(View.VISIBLE);
                        warningIcon.setVisibility(View.GONE);
                        netStatusContent.setVisibility(View.GONE);
                        lockLastConnect.setVisibility(View.VISIBLE);
                        lockLastConnect.setText("门锁状态最后更新于 " + DateUtils2.formatTime(Long.valueOf(currentLockInfo.getActiveTime())));
                        mainHandler.sendEmptyMessageDelayed(DISSMISS_UPDATE_CONNECT_TIME, 3000);
                    }
                } else {
                    mobileNetStatusLayout.setVisibility(View.GONE);
                }

                break;
            case NETWORK_STATE_AP_CONNECT_MOBILE:
                mobileNetStatusLayout.setVisibility(View.VISIBLE);
                mobileNetStatusLayout.setBackgroundResource(R.color.color_24ffffff);
                mobileNetStatusLayout.getBackground().setAlpha(255);

                warningIcon.setImageResource(R.mipmap.remote_mobile_icon);
                warningIcon.setVisibility(View.VISIBLE);
                netStatusContent.setVisibility(View.VISIBLE);
                lockLastConnect.setVisibility(View.GONE);
                netStatusContent.setText("远程开锁呼叫中...");
                break;
            case NETWORK_STATE_NOT_AVALIABLE:
                lockLastConnect.setVisibility(View.GONE);
                warningIcon.setImageResource(R.mipmap.warning_icon);
                netStatusContent.setText("网络连接异常，请检查网络连接设置");
                warningIcon.setVisibility(View.VISIBLE);
                netStatusContent.setVisibility(View.VISIBLE);
                mobileNetStatusLayout.setVisibility(View.VISIBLE);
                mobileNetStatusLayout.setBackgroundResource(R.color.color_24ffffff);
                mobileNetStatusLayout.getBackground().setAlpha(255);
                break;
            case NETWORK_STATE_SHOW_lAST_CONNECT_TIME:
                if (currentLockInfo != null) {
                    if (currentLockInfo.getShowType() == 0) {
                        mobileNetStatusLayout.setBackgroundResource(R.color.color_D4728D);
                        mobileNetStatusLayout.getBackground().setAlpha(204);
                        mobileNetStatusLayout.setVisibility(View.VISIBLE);
                        netStatusContent.setVisibility(View.VISIBLE);
                        warningIcon.setVisibility(View.GONE);
                        netStatusContent.setVisibility(View.GONE);
                        lockLastConnect.setVisibility(View.VISIBLE);
                        lockLastConnect.setText("门锁离线，状态最后更新于 " + DateUtils2.formatTime(Long.valueOf(currentLockInfo.getActiveTime())));
                        mainHandler.removeMessages(DISSMISS_UPDATE_CONNECT_TIME);
                    }
                } else {
                    mobileNetStatusLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
        }
        super.onDestroy();
    }

    /**
     * The spinner popup is hidden so the old list cannot be picked while the new one loads. An
     * empty or unparsable reply posts a message with no list. The response bytes are decoded with
     * the platform default charset.
     */
    private void requestLockList() {
        if (!isAdded() && !viewActive) {
            return;
        }
        lockSpinner.hidePopup();
        loadingLockList = true;
        RequestParams param = new RequestParams();
        param.put("sessionId", PrefUtils.getString("user_session_id"));
        httpClient.get(getActivity(), ApiUrls.LOCK_LIST, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String resultString = new String(bytes);
                Message message = new Message();
                message.what = 4145;
                if (resultString != null && !resultString.equals("")) {
                    CurrentLock result = ResponseParser.parseLockList(resultString);
                    FileUtils.writeFile(TApplication.getInstance(), userUniqueId + ".txt", resultString);
                    if (result != null) {
                        CurrentLock filterResult = filterRemovedLocks(result);
                        message.obj = filterResult;
                    }
                }
                mainHandler.sendMessage(message);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                refreshLayout.setRefreshing(false);
                refreshing = false;
                //请求失败
                mainHandler.sendEmptyMessage(4146);
            }
        });
    }

    /**
     * Drops every lock whose serial appears, ignoring case, in the local "removeLock.txt" list,
     * and lowers the total by one per removal without going below 0. The list is changed in place
     * on the object passed in. For example, total 3 with [A, B, C] and removed [b] becomes [A, C]
     * with total 2. An unreadable removal file returns the input untouched, and entries with empty
     * serials are skipped.
     */
    private CurrentLock filterRemovedLocks(CurrentLock result) {
        String removeLockJson = FileUtils.readFile(TApplication.getInstance(), "removeLock.txt");
        ArrayList<String> removeLockSns = new ArrayList<>();
        ArrayList<LockInfo> rawLockList = result.getLockInfos();
        int rawTotal = result.getTotal();
        if (!TextUtils.isEmpty(removeLockJson)) {
            ArrayList<RemoveLockList.RemoveLockItem> removeLockLists = null;
            try {
                removeLockLists = JsonParser.parse(removeLockJson, RemoveLockList.class).getLocks();
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
            for (int i = 0; i < removeLockLists.size(); i++) {
                for (int j = 0; j < rawLockList.size(); j++) {
                    if (TextUtils.isEmpty(rawLockList.get(j).getLockSn())) {
                        continue;
                    }
                    if (rawLockList.get(j).getLockSn().equalsIgnoreCase(removeLockLists.get(i).getLockSn())) {
                        rawLockList.remove(j);
                        if (rawTotal > 0) {
                            rawTotal -= 1;
                        } else {
                            rawTotal = 0;
                        }
                    }
                }
            }
            result.setTotal(rawTotal);
        }
        return result;
    }

    /**
     * Nulling both fields makes the next showSwitchModeDialog build a fresh window, so gravity
     * matches the new dialog type.
     */
    private void dismissSwitchDialog() {
        if (switchDialog != null) {
            switchDialog.dismiss();
            switchDialog = null;
            switchDialogView = null;
        }
    }

    /**
     * Shows the shared dialog in the layout for the given type constant. The window is built only
     * when no view exists, and gravity is fixed then: bottom for password entry, centre otherwise.
     * Views are looked up again on every call and their visibility set per type, because a reused
     * view keeps whatever the previous type left.
     */
    private void showSwitchModeDialog(final int type) {
        if (switchDialogView == null) {
            switchDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.switch_lock_mode_dialog, null);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;//屏幕宽度
            int height = dm.heightPixels;//屏幕高度

            switchDialog = new Dialog(getActivity(), R.style.popup_dialog);
            Window window = switchDialog.getWindow();
            WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
            p.width = LinearLayout.LayoutParams.MATCH_PARENT;  //宽度设置为屏幕
            p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            if (type == modePasswordInput) {
                window.setGravity(Gravity.BOTTOM);
            } else {
                window.setGravity(Gravity.CENTER);
            }
            window.setAttributes(p);     //设置生效
            switchDialog.setCanceledOnTouchOutside(true);//点击外部可取消
            switchDialog.setCancelable(false);
            switchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            switchDialog.setContentView(switchDialogView, new ViewGroup.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        //common menu
        switchModeMenuLayout = (LinearLayout) switchDialogView.findViewById(R.id.switch_mode_menu_ly);
        //输入密码
        inputPwdLayout = (RelativeLayout) switchDialogView.findViewById(R.id.switch_lock_mode_input_pwd_ly);


        switchDialogTitle = (TextView) switchDialogView.findViewById(R.id.switch_dialog_title);
        switchDialogContent = (TextView) switchDialogView.findViewById(R.id.switch_dialog_content);
        switchDialogRemark = (TextView) switchDialogView.findViewById(R.id.switch_dialog_remark);
        dialogCancel = (TextView) switchDialogView.findViewById(R.id.dialog_cancel);
        dialogConfirm = (TextView) switchDialogView.findViewById(R.id.dialog_confirm);
        numberKeyboard = (NumberKeyboardView) switchDialogView.findViewById(R.id.silk_key_board_view);
        passwordInput = (PasswordInputView) switchDialogView.findViewById(R.id.lock_pwd_input);
        // Digits come from the on-screen NumberKeyboardView, so the system keyboard is hidden for
        // the password field.
        KeyboardUtils.hideSoftInput(getActivity(), passwordInput);
        dialogDivider = switchDialogView.findViewById(R.id.view);
        closeLayout = (RelativeLayout) switchDialogView.findViewById(R.id.close_ly);
        closeLayout.setOnClickListener(this);
        dialogDivider = switchDialogView.findViewById(R.id.view);

        // Reaching six digits in this field triggers the mode request through
        // passwordChangeCallback.
        passwordInput.setPasswordChangeCB(passwordChangeCallback);

        numberKeyboard.setOnNumberClickListener(this);
        dialogCancel.setOnClickListener(this);
        dialogConfirm.setOnClickListener(this);

        // Password mode swaps the text menu for the input panel; every other type shows the menu
        // and then adjusts titles, texts and buttons per type.
        if (type == modePasswordInput) {
            switchModeMenuLayout.setVisibility(View.GONE);
            inputPwdLayout.setVisibility(View.VISIBLE);
        } else {
            switchModeMenuLayout.setVisibility(View.VISIBLE);
            inputPwdLayout.setVisibility(View.GONE);
            dialogDivider.setVisibility(View.VISIBLE);
            dialogConfirm.setVisibility(View.VISIBLE);
            switchDialogContent.setVisibility(View.VISIBLE);
            switchDialogRemark.setVisibility(View.VISIBLE);
            switchDialogTitle.setVisibility(View.VISIBLE);
            if (type == modeNormal) {
                switchDialogTitle.setText(R.string.lock_switch_dialog_normal_title);
                switchDialogContent.setText(R.string.lock_switch_dialog_normal_content);
            } else if (type == modeDeployable) {
                switchDialogContent.setText(R.string.lock_switch_dialog_desplayable_content);
                switchDialogTitle.setText(R.string.lock_switch_dialog_desplayable_title);
            }else if(type == modeCancelDeployable) {
                switchDialogTitle.setText(R.string.cancel_lock_switch_title);
                switchDialogContent.setText(R.string.cancel_lock_switch_deployable);
                dialogConfirm.setText(R.string.cancel_lock_switch_confirm);
                switchDialogRemark.setVisibility(View.GONE);
            }else if(type == modeCancelNormal){
                switchDialogTitle.setText(R.string.cancel_lock_switch_title);
                switchDialogContent.setText(R.string.cancel_lock_switch_normal);
                dialogConfirm.setText(R.string.cancel_lock_switch_confirm);
                switchDialogRemark.setVisibility(View.GONE);
            }else if(type == modeRemoteDisabled){
                switchDialogTitle.setText(R.string.remote_lock_disable);
                switchDialogContent.setVisibility(View.GONE);
                switchDialogRemark.setVisibility(View.GONE);
                dialogDivider.setVisibility(View.GONE);
                dialogConfirm.setVisibility(View.GONE);
                dialogCancel.setText(R.string.lock_switch_dialog_dismiss);
            }else if(type == modeSwitchFailed){
                switchDialogTitle.setVisibility(View.GONE);
                switchDialogContent.setVisibility(View.VISIBLE);
                switchDialogContent.setText(getResources().getText(R.string.remote_switch_lock_mode_fail));
                switchDialogRemark.setVisibility(View.GONE);
                dialogDivider.setVisibility(View.GONE);
                dialogConfirm.setVisibility(View.GONE);
                dialogCancel.setText(R.string.lock_switch_dialog_dismiss);
            }
        }
        switchDialog.show();
    }

    /**
     * Posts the session and lock serial to the admin-operation endpoint. On success the parsed
     * result goes through dispatchMessage, which runs MainHandler's handleMessage immediately on
     * the calling thread instead of queueing it; code 4186 reloads the lock list.
     */
    private void requestLockOperation() {
        RequestParams params = new RequestParams();
        params.put("sessionId", PrefUtils.getString("user_session_id"));
        params.put("lockId", currentLockInfo.getLockSn());
        httpClient.post(getActivity(), ApiUrls.ADMIN_LOCK_OPT,params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] body) {
                String result = new String(body);
                HashMap<String, String> resultMap = ResponseParser.parseResult(result);
                Message msg = new Message();
                msg.what = 4186;
                msg.obj = resultMap;
                mainHandler.dispatchMessage(msg);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] body, Throwable throwable) {
                mainHandler.sendEmptyMessage(4187);
            }
        });
    }

    /**
     * Builds the JSON payload, signs its bytes with a key name made of the device id followed by
     * the user id, and sends both signature and payload as Base64 with the same flag value 10, so
     * the two are encoded identically. Success posts 4184, which reloads the lock list. signer
     * must already exist; restoreCurrentLock creates it.
     */
    private void requestModeSwitch(final int currentMode, String key) {
        RequestParams params = new RequestParams();
        params.put("sessionId", PrefUtils.getString("user_session_id"));

        String json = buildSwitchPayload(key,currentMode);
        signBytes = signer.sign(phoneDeviceId + userUniqueId, json.getBytes());
        params.put("sign", Base64.encodeToString(signBytes, 10));
        signString = Base64.encodeToString(signBytes, 10);

        params.put("data", Base64.encodeToString(json.getBytes(), 10));

        httpClient.get(getActivity(), ApiUrls.SWITCH_LOCK_MODE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] body) {
                String result = new String(body);
                HashMap<String, String> resultMap = ResponseParser.parseResult(result);
                Message msg = new Message();
                msg.what = 4184;
                msg.obj = resultMap;
                mainHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] body, Throwable throwable) {
                mainHandler.sendEmptyMessage(4185);
            }
        });
    }

    /**
     * The password arrives already passed through FileUtils.encodePassword, and the handler field
     * carries the user key's serial through FileUtils.encodeSn. Any exception while building,
     * including one from reading the key, leaves the result as "".
     */
    private String buildSwitchPayload(String password, int currentMode) {
        String result = "";
        try {
            JSONObject json = new JSONObject();
            // 密码, 6位数字密码
            json.put("password", password);
            json.put("lockId", currentLockInfo.getLockSn());
            json.put("mode", currentMode);
            json.put("handler", FileUtils.encodeSn(keyInfo.getSn()));
            result = json.toString();
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * On the sixth digit the dialog closes and the opposite mode is requested: mode 1 sends 0 and
     * records pending 2, mode 0 sends 1 and records pending 3. Any other lock mode sends nothing.
     */
    private PasswordInputView.PasswordChangeCallback passwordChangeCallback = new PasswordInputView.PasswordChangeCallback() {
        @Override
        public void onLengthChanged(int length) {
            if (length == 6) {
                dismissSwitchDialog();
                /**
                 * 0回正常模式
                 * 1变成情形模式
                 */
                if (currentLockInfo.getLockMode() == 1) {
                    requestModeSwitch(0, FileUtils.encodePassword(passwordText));
                    pendingSwitchMode = 2;
                }else if(currentLockInfo.getLockMode() ==0){
                    requestModeSwitch(1, FileUtils.encodePassword(passwordText));
                    pendingSwitchMode = 3;
                }
            }
        }
    };

    /**
     * Dialog layout selectors for showSwitchModeDialog, compared with ==, so each needs a distinct
     * value.
     */
    private final int modePasswordInput = 0;
    private final int modeDeployable = 1;
    private final int modeNormal = 3;
    private final int modeCancelNormal = 4;
    private final int modeCancelDeployable = 5;
    private final int modeRemoteDisabled = 6;
    private final int modeSwitchFailed = 7;

    /**
     * Target recorded when a mode request is sent: 2 for a switch back to mode 0, 3 for a switch
     * to mode 1.
     */
    private int pendingSwitchMode = 0;

    /**
     * Turns system and app broadcasts into handler messages, ignoring everything while the
     * fragment is detached or inactive. A connected, available Wi-Fi or mobile network posts
     * 20482; any network that is not connected and available posts 20481; the custom update action
     * posts 24612. The Wi-Fi actions in the filter reach no case here.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isAdded() || !viewActive) {
                return;
            }
            Log.i(TAG, "MainFragment is loaded");
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                mainHandler.sendEmptyMessage(20482);
                            }
                        } else {
                            mainHandler.sendEmptyMessage(20481);
                        }
                    }
                    break;
                case "cn.quaravio.silk.UPDATE_LOCK_STATUS":
                    mainHandler.sendEmptyMessage(24612);
                    break;
            }
        }
    }

    /**
     * Spinner positions index the same list the spinner was given in showLockAt, so the position
     * passes through unchanged.
     */
    NiceSpinner.OnLockSelectedListener lockSelectedListener = new NiceSpinner.OnLockSelectedListener() {
        @Override
        public void onLockSelected(int position) {
            showLockAt(position);
        }
    };


    /**
     * Static so it holds no implicit fragment reference; the weak reference returns null once the
     * fragment is collected, and then every message is dropped. Each message code maps to one
     * step: apply a lock list, reload after a switch or operation, resume or stop push on network
     * change, or hide the banner.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<MainFragment> fragmentRef;

        public MainHandler(MainFragment mFragment) {
            this.fragmentRef = new WeakReference<>(mFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainFragment fragment = fragmentRef.get();
            super.handleMessage(msg);
            if (fragment != null) {
                switch (msg.what) {
                    // Always stops the refresh spinner first, even with a null result. The count
                    // comes from getTotal(). Zero locks shows the blank panel, marks the user's
                    // stored locks with state "1" and flags the key disconnected; otherwise the
                    // selection is restored, rendered and the list saved to the store.
                    case 4145:
                        //获取锁列表
                        fragment.refreshLayout.setRefreshing(false);
                        fragment.refreshing = false;
                        CurrentLock result = (CurrentLock) msg.obj;
                        if (result != null && fragment.isAdded()) {
                            fragment.currentLock = result;
                            //更新默认锁
                            fragment.loadingLockList = false;
                            fragment.lockCount = fragment.currentLock.getTotal();
                            if (fragment.lockCount == 0) {
                                fragment.showLockAt(0);
                                LockInfoStore.updateState(fragment.userUniqueId, "1");
                                fragment.markKeyDisconnected();
                            } else {
                                int currentLockIndex = fragment.restoreCurrentLock();
                                fragment.showLockAt(currentLockIndex);
                                LockInfoStore.saveLocks(fragment.userUniqueId, fragment.currentLock.getLockInfos());
                            }
                        }
                        break;
                    case 4184:
                        // 模式切换请求成功
                        fragment.requestLockList();
                        break;
                    case 20482:
                        // 网络已连接
                        JPushInterface.resumePush(TApplication.getInstance().getApplicationContext());
                        fragment.refreshConnectionStatus();
                        break;
                    case 24612:
                        //更新通知所有锁更新状态
                        if (NetworkUtils.isNetworkAvailable()) {
                            fragment.requestLockList();
                        }
                        break;
                    case 4186:
                        // 锁操作请求成功
                        fragment.requestLockList();
                        break;
                    case 20481:
                        // 网络已断开
                        JPushInterface.stopPush(TApplication.getInstance().getApplicationContext());
                        fragment.refreshConnectionStatus();
                        break;
                    // INVISIBLE rather than GONE keeps the banner's space in the layout. Clearing
                    // the flag keeps later AP_OPENED states from showing the banner until the next
                    // pull-to-refresh.
                    case DISSMISS_UPDATE_CONNECT_TIME:
                        fragment.mobileNetStatusLayout.setVisibility(View.INVISIBLE);
                        PrefUtils.putBoolean("update_lock_connect_time", false);
                        break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRemoveLock(RemoveLockEvent event) {
    }

    /**
     * Callbacks for the host: the lock now shown, whether any lock has showType 0 or 1, and the
     * account's notice flag.
     */
    public interface LockStateListener {
        void onLockInfoChanged(LockInfo mLockInfo);

        void onLockAvailabilityChanged(boolean isAvailable);

        void onNoticeChanged(boolean available);
    }

    /**
     * Set this before a lock list is rendered to receive the first callbacks; passing null stops
     * all of them.
     */
    public void setLockStateListener(LockStateListener lockStateListener) {
        this.lockStateListener = lockStateListener;
    }
}
