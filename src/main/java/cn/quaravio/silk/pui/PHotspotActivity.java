/*
 * Hosts the hotspot list and hotspot settings fragments for the lock passed in the intent under
 * "LockInfo", swapping them inside one container. Fragment callbacks write the shared fields
 * hotSpotOpt, hotspot, lockInfo, reverseAnim and silentRefresh, then post a message to
 * pageHandler, which redraws from those fields when the message runs; the fields must therefore be
 * set before the message is posted. Lock responses reaching onManageMessage are parsed with
 * CommandBuilder, persisted through PrefUtils and LockInfoStore, and reported in one reusable
 * status dialog whose layout is reconfigured for each status code. Exit confirmations send
 * Bluetooth command 31, then post message 24663 after a delay to leave lock management.
 */
package cn.quaravio.silk.pui;

import android.app.Dialog;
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
import cn.quaravio.silk.bean.Hotspot;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.HotSpotOpt;
import cn.quaravio.silk.fragment.PHotspotListFragment;
import cn.quaravio.silk.fragment.PHotspotSetFragment;
import cn.quaravio.silk.frame.BaseManageActivity;
import cn.quaravio.silk.db.LockInfoStore;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.BluetoothStateUtil;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.StatusBarTinter;

import java.util.ArrayList;

/**
 * <p>执行热点列表及热点设置的Activity容器，容纳两个容器，包括热点列表显示容器{@link PHotspotListFragment}
 * 和热点设置容器{@link PHotspotSetFragment}</p>
 */
public class PHotspotActivity extends BaseManageActivity implements View.OnClickListener {
    private final String tag = PHotspotActivity.class.getSimpleName();
    /**
     * Replaced as a whole by list responses (what 20) and by the list fragment's callback; handed
     * to the list fragment on creation and on every later redraw.
     */
    private ArrayList<Hotspot> hotspotList = new ArrayList<Hotspot>();

    /**
     * 对应当前锁信息的热点对象
     */
    private Hotspot hotspot = new Hotspot();

    /**
     * 热点操作指令：热点列表、热点设置
     */
    private HotSpotOpt hotSpotOpt = HotSpotOpt.HOTSPOT_LIST;

    /**
     * 热点列表容器
     */
    private PHotspotListFragment listFragment;

    /**
     * 热点设置容器
     */
    private PHotspotSetFragment setFragment;

    /**
     * Message codes handled by pageHandler; the handler also reacts to the literal 24663, which
     * the dialog exit buttons post.
     */
    private final int MSG_SHOW_LIST = 0;
    private final int MSG_SHOW_SET = 1;
    private final int MSG_DISMISS_DIALOG = 150;

    /**
     * 更新页面的处理消息器
     */
    private Handler pageHandler;

    private TextView lockNameView;
    private LockInfo lockInfo;

    /**
     * 更新界面的动画效果，翻转
     */
    private boolean reverseAnim;

    /**
     * 状态提示对话框
     */
    private Dialog statusDialog;

    /**
     * 正常流程的操作布局
     */
    private LinearLayout normalUserOptView;

    /**
     * When true, showPage skips the forward slide animation; redraws triggered by lock responses
     * pass true directly instead of this field.
     */
    private boolean silentRefresh;

    /**
     * 热点状态弹出框的布局
     */
    private View dialogView;

    /**
     * 出错时的操作布局
     */
    private LinearLayout errorUserOptView;

    /**
     * 具体的错误信息，用于接收不同的错误的参数到布局内容上
     */
    private TextView authErrorRemindView;

    /**
     * 操作重置
     */
    private TextView resetOptView;

    /**
     * 显示热点的名称
     */
    private TextView errorNameView;

    /**
     * 蓝牙错误图标
     */
    private ImageView bleErrorIconView;

    /**
     * Last parsed response code, shown in the status dialog; a successful connect response
     * rewrites it to 108 before the dialog is shown.
     */
    private int responseCode;

    /**
     * 操作取消
     */
    private TextView cancelOptView;

    /**
     * 退出当前的管理会话
     */
    private TextView exitView;

    /**
     * 确认退出管理
     */
    private TextView resetManageView;

    /**
     * 确认或取消按钮
     */
    private TextView cancelManageView;
    private View lineView;
    private View line1View;
    /**
     * Lower-cased lock serial appended to every preference key, so each lock keeps its own wifi
     * name, password and flags; set before any response can arrive.
     */
    private String lockSnLower = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must exist before initMessageHandler looks up views, and
        // refreshLockTimeout writes into lockNameView, which initMessageHandler finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photspot);
        initMessageHandler();
        refreshLockTimeout();
    }

    private void initMessageHandler() {
        new StatusBarTinter(this).setColor(ContextCompat.getColor(this, R.color.statusvar_0));
        lockNameView = (TextView) findViewById(R.id.p_lock_name_tx);
        exitView = (TextView) findViewById(R.id.exit);
        // The exit button opens the exit confirmation dialog (code 3250) through onClick.
        exitView.setOnClickListener(this);

    }

    /**
     * 读取锁信息并初始化消息处理器
     */
    private void refreshLockTimeout() {
        // The intent must carry a LockInfo with a non-null serial; nothing here handles a missing
        // extra.
        lockInfo = (LockInfo) getIntent().getSerializableExtra("LockInfo");
        lockSnLower = lockInfo.getLockSn().toLowerCase();
        hotspot = lockInfo.getHotspot();
        // Needs lockInfo from the line above and lockNameView from initMessageHandler; it fills in
        // the lock name and closes any status dialog.
        stopCountdown();
        // Created on the UI thread, so every redraw and dialog change runs there; the handler
        // reads the shared fields when the message is dispatched, not when it is posted.
        pageHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_LIST:
                        showPage(hotSpotOpt, reverseAnim, silentRefresh);
                        break;
                    case MSG_SHOW_SET:
                        // Showing the settings page first re-sends the hotspot query command (3,
                        // 19), then redraws.
                        showCountdownDialog();
                        showPage(hotSpotOpt, reverseAnim, silentRefresh);
                        break;
                    case MSG_DISMISS_DIALOG:
                        // Closes the status dialog; posted 1500 ms after the wifi success dialog
                        // so that dialog closes by itself.
                        startCountdown();
                        break;
                    case 24663:
                        // Reached only through delayed posts from the dialog buttons, after
                        // command 31 has been sent.
                        TApplication.getInstance().exitLockManage();
                        break;
                    default:
                        break;
                }
            }
        };
        // If the lock already has wifi enabled, query its hotspots at once; the list page is shown
        // either way.
        if (lockInfo.isWifiEnable()) {
            showCountdownDialog();
        }
        // The first page is the list (the default hotSpotOpt), drawn with the forward animation.
        showPage(hotSpotOpt, false, false);
    }

    @Override
    protected void onManageMessage(Message msg) {
        // obj is cast to a byte array for every message kind, including kinds that never read it.
        final byte[] bytes = (byte[]) msg.obj;
        switch (msg.what) {
            case 20:
                // List response: take the code and the parsed hotspots, then redraw silently so an
                // existing list fragment receives the new data through updateData.
                responseCode = CommandBuilder.parseCode(bytes);
                Log.i(tag, "0x14 - 列表：" + responseCode);
                hotspotList = CommandBuilder.parseHotspots(bytes);
                showPage(hotSpotOpt, false, true);
                break;
            case 22:

                responseCode = CommandBuilder.parseCode(bytes);
                Log.i(tag, "0x16 - 响应结果：" + responseCode);
                // The status saved is the parsed code only when the updated lock carries a hotspot
                // with a non-empty name; otherwise status 1 is saved.
                lockInfo = CommandBuilder.applyResponse(lockInfo, bytes);
                if (lockInfo != null && lockInfo.getHotspot() != null && !TextUtils.isEmpty(lockInfo.getHotspot().getHotSpotName())) {
                    saveStatus(responseCode);
                } else {
                    saveStatus(1);
                }
                // Parameter 9 is the hotspot connect result. For example, code 1 first saves
                // status 1 above, then the success path saves 0, marks wifi enabled and set, and
                // turns the dialog code into 108.
                if (9 == lockInfo.getSysSetOptParamID()) {
                    if (responseCode == 0 || responseCode == 1) {
                        //这里表示连接成功
                        responseCode = 108;
                        if (hotspot == null) {
                            hotspot = new Hotspot();
                        }
                        hotspot.setStatus(0);
                        saveStatus(0);
                        lockInfo.setWifiEnable(true);
                        lockInfo.setSetAp(true);
                        lockInfo.setHotspot(hotspot);
                        // Stores the connected hotspot under the per-lock keys, so the name and
                        // password survive for this serial.
                        PrefUtils.putString("manage_p_wifi_name" + lockSnLower, hotspot.getHotSpotName());
                        PrefUtils.putString("manage_p_wifi_pwd" + lockSnLower, hotspot.getHotSpotPwd());
                        PrefUtils.putBoolean("manage_p_wifi_adv" + lockSnLower, true);
                        PrefUtils.putBoolean("manage_p_wifi_enable" + lockSnLower, true);
                        // Persists the updated lockInfo through LockInfoStore.
                        dismissCountdownDialog();
                        if (hotSpotOpt == HotSpotOpt.HOTSPOT_LIST) {
                            showPage(hotSpotOpt, false, true);
                        } else {
                            showPage(hotSpotOpt, false, true);
                            hotSpotOpt = HotSpotOpt.HOTSPOT_LIST;
                            showPage(hotSpotOpt, true, false);
                        }
                    } else {
                        showPage(hotSpotOpt, false, true);
                    }
                } else if (5 == lockInfo.getSysSetOptParamID()) {
                    if (lockInfo.isWifiEnable()) {
                        showCountdownDialog();
                    } else {
                        if (listFragment != null) {
                            listFragment.setWifiSwitchState(lockInfo.isWifiEnable());
                        }
                    }
                    PrefUtils.putBoolean("manage_p_wifi_enable" + lockSnLower, lockInfo.isWifiEnable());
                    LockInfoStore.save(lockInfo);
                }
                // Runs for every response of this kind; showStatusDialog ignores code 0, so a
                // plain success with another parameter shows nothing.
                showStatusDialog(responseCode);
                break;
            case 28:
                responseCode = CommandBuilder.parseCode(bytes);
                Log.i(tag, "0x1c - 响应结果：" + responseCode);
                saveStatus(responseCode);
                showPage(hotSpotOpt, false, true);
                // 没有 break，继续按蓝牙状态处理
            case 28688:
                // The same bytes are read as a Bluetooth state; only 12 and 13 lead to any action
                // in handleError.
                final int errorCode = BluetoothStateUtil.parseState(bytes);
                handleError(errorCode);
                break;
            case 114:
                responseCode = CommandBuilder.parseCode(bytes);
                showStatusDialog(responseCode);
                break;
            case 115:
                responseCode = CommandBuilder.parseCode(bytes);
                showStatusDialog(responseCode);
                break;
            case 133:
                // Kind 133 carries no code to parse and always shows the Bluetooth-off dialog with
                // the error icon.
                showStatusDialog(3248);
                break;
            case 3250:
                // Refreshes the lock name and closes the dialog.
                stopCountdown();
                break;
            default:
                // Any other message kind closes an open status dialog.
                startCountdown();
                break;
        }
    }

    /**
     * 保存当前的锁信息
     */
    private void dismissCountdownDialog() {
        LockInfoStore.save(lockInfo);
    }

    /**
     * Writes the status to preferences and, when there is a current hotspot, to that object, which
     * the fragments were given.
     */
    private void saveStatus(int status) {
        PrefUtils.putStatus(status);
        if (hotspot != null) {
            hotspot.setStatus(status);
        }
    }

    /**
     * 根据蓝牙状态进行处理
     *
     * @param errorCode 状态码
     */
    private void handleError(int errorCode) {
        // Other state values are ignored.
        switch (errorCode) {
            case 12:
                startCountdown();
                break;
            case 13:
                showStatusDialog(13);
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // The exit button opens the confirmation dialog; the dialog's cancel button closes it.
        switch (v.getId()) {
            case R.id.exit:
                showStatusDialog(3250);
                break;
            case R.id.cancel_opt:
                startCountdown();
                break;
        }
    }

    /**
     * 通过蓝牙服务发送指令
     */
    private void showCountdownDialog() {
        // Sends command 19 to the lock with no payload through the Bluetooth service; the answer
        // arrives later in onManageMessage.
        BluetoothService.sendCommand(this, 3, 19, null);
    }

    /**
     * 显示页面
     */
    private void showPage(HotSpotOpt hotSpotOpt, boolean isReverse, boolean isSilent) {

        // All fragments are hidden in their own transaction, then the requested one is shown in a
        // second transaction.
        hideFragments(isReverse, isSilent);
        if (hotSpotOpt == HotSpotOpt.BACK_TO_MAIN) {
            // BACK_TO_MAIN has no page and finishes the activity.
            finish();
        } else {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (!isSilent) {
                ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
            }
            // setCustomAnimations replaces earlier animations in the same transaction, so a
            // reverse request overrides the forward slide even when the redraw is not silent.
            if (isReverse) {
                ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out, R.anim.slide_right_in, R.anim.slide_left_out);
            }
            if (hotSpotOpt == HotSpotOpt.HOTSPOT_LIST) {
                // Created once with the data current at that moment and given the activity
                // callback; later calls only show it and push fresh data.
                if (listFragment == null) {
                    listFragment = PHotspotListFragment.newInstance(hotspotList, lockInfo);
                    ft.add(R.id.FrameAct_FragmentGroup, listFragment);
                    listFragment.setListener(listCallback);
                } else {
                    ft.show(listFragment);
                    listFragment.updateData(lockInfo, hotspotList);
                }
            } else if (hotSpotOpt == HotSpotOpt.HOTSPOT_SET) {
                if (setFragment == null) {
                    setFragment = PHotspotSetFragment.newInstance(hotspot, lockInfo);
                    ft.add(R.id.FrameAct_FragmentGroup, setFragment);
                    setFragment.setListener(setCallback);
                } else {
                    ft.show(setFragment);
                    setFragment.updateHotspot(hotspot);
                }
            }
            // Allows committing after the activity state is saved, for example from a late lock
            // response, at the cost of possibly losing this change on restore.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 隐藏所有片段
     */
    private void hideFragments(boolean isReverse, boolean isSilent) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (listFragment != null) {
            ft.hide(listFragment);
        }
        if (setFragment != null) {
            ft.hide(setFragment);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * 关闭状态对话框
     */
    private void startCountdown() {
        // Closes only a showing dialog; the dialog and its layout are then dropped so the next
        // status code builds a new dialog. A dialog that exists but is not showing is kept and
        // reused.
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.dismiss();
            statusDialog = null;
            dialogView = null;
        }
    }

    /**
     * 根据状态码显示提示对话框，状态码为0时不显示
     *
     * @param errorCode 状态码
     */
    private void showStatusDialog(int errorCode) {
        // Code 0 means nothing to report.
        if (errorCode != 0) {
            // The dialog is built only when no layout is held: full screen width, centered,
            // untitled, and closable only through its buttons.
            if (dialogView == null) {
                dialogView = LayoutInflater.from(this).inflate(R.layout.item_hot_spot_dialog, null);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int w = dm.widthPixels;
                int h = dm.heightPixels;
                statusDialog = new Dialog(this, R.style.popup_dialog);
                Window window = statusDialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setGravity(Gravity.CENTER);
                window.setAttributes(lp);
                statusDialog.setCanceledOnTouchOutside(false);
                statusDialog.setCancelable(false);
                // The title feature must be requested before setContentView on the next lines.
                statusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
                statusDialog.setContentView(dialogView, lp1);
            }
            // Views are looked up on every call, and the shared buttons and divider are made
            // visible again, so each case below only hides what it does not use; the icon and name
            // views keep whatever an earlier code left.
            normalUserOptView = (LinearLayout) dialogView.findViewById(R.id.normal_user_opt);
            errorUserOptView = (LinearLayout) dialogView.findViewById(R.id.error_user_opt);
            authErrorRemindView = (TextView) dialogView.findViewById(R.id.auth_error_remind);
            resetOptView = (TextView) dialogView.findViewById(R.id.reset_opt);

            errorNameView = (TextView) dialogView.findViewById(R.id.error_name);
            bleErrorIconView = (ImageView) dialogView.findViewById(R.id.ble_error_icon);
            resetOptView.setOnClickListener(this);
            resetOptView.setVisibility(View.VISIBLE);
            cancelOptView = (TextView) dialogView.findViewById(R.id.cancel_opt);
            cancelOptView.setOnClickListener(this);
            cancelOptView.setVisibility(View.VISIBLE);

            lineView = dialogView.findViewById(R.id.line);
            lineView.setVisibility(View.VISIBLE);

            resetManageView = (TextView) dialogView.findViewById(R.id.reset_manage);
            resetManageView.setVisibility(View.VISIBLE);
            cancelManageView = (TextView) dialogView.findViewById(R.id.cancel_manage);
            line1View = dialogView.findViewById(R.id.line1);
            cancelManageView.setVisibility(View.VISIBLE);
            switch (errorCode) {
                case 226:
                    // Only the message text changes; buttons keep the state reset above and any
                    // listeners set earlier.
                    authErrorRemindView.setText(R.string.p_add_error_user_pwd_conflict);
                    break;
                // Bluetooth turned off: the single confirm button closes the dialog, sends command
                // 31 and leaves lock management after 1000 ms.
                case 13:
                    prepareDialog();
                    normalUserOptView.setVisibility(View.GONE);
                    errorUserOptView.setVisibility(View.VISIBLE);
                    authErrorRemindView.setText(R.string.p_ble_turn_off);
                    line1View.setVisibility(View.GONE);
                    resetManageView.setVisibility(View.GONE);
                    cancelManageView.setText(R.string.window_confirm);
                    cancelManageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCountdown();
                            BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(), 3, 31, null);
                            pageHandler.sendEmptyMessageDelayed(24663, 1000);
                        }
                    });
                    break;
                // Same flow as code 13 with a different message and a 500 ms delay.
                case 3249:
                    prepareDialog();
                    normalUserOptView.setVisibility(View.GONE);
                    errorUserOptView.setVisibility(View.VISIBLE);
                    authErrorRemindView.setText(R.string.p_ble_error_disconnect);
                    line1View.setVisibility(View.GONE);
                    cancelManageView.setText(R.string.window_confirm);
                    resetManageView.setVisibility(View.GONE);
                    cancelManageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCountdown();
                            BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(), 3, 31, null);
                            pageHandler.sendEmptyMessageDelayed(24663, 500);
                        }
                    });
                    break;
                // Shows the error icon; confirm leaves lock management after 500 ms without
                // sending command 31.
                case 3248:
                    prepareDialog();
                    normalUserOptView.setVisibility(View.GONE);
                    errorUserOptView.setVisibility(View.VISIBLE);
                    bleErrorIconView.setVisibility(View.VISIBLE);
                    authErrorRemindView.setText(R.string.p_ble_turn_off);
                    line1View.setVisibility(View.GONE);
                    resetManageView.setVisibility(View.GONE);
                    cancelManageView.setText(R.string.window_confirm);
                    cancelManageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCountdown();
                            pageHandler.sendEmptyMessageDelayed(24663, 500);
                        }
                    });
                    break;
                // Exit confirmation with two buttons: cancel only closes, confirm sends command 31
                // and leaves after 1000 ms.
                case 3250:
                    normalUserOptView.setVisibility(View.GONE);
                    errorUserOptView.setVisibility(View.VISIBLE);
                    bleErrorIconView.setVisibility(View.GONE);
                    cancelManageView.setText(R.string.window_cancel);
                    resetManageView.setText(R.string.p_manage_exist_confirm);
                    cancelManageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCountdown();
                        }
                    });
                    authErrorRemindView.setText(R.string.p_ble_confirm_exit);
                    resetManageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCountdown();
                            BluetoothService.sendCommand(getAppContext(), 3, 31, null);
                            pageHandler.sendEmptyMessageDelayed(24663, 1000);
                        }
                    });
                    break;
                // No click listener is set here, so the confirm button keeps any listener from an
                // earlier code; the dialog closes itself 1500 ms later.
                case 108://WIFI连接成功
                    bleErrorIconView.setVisibility(View.GONE);
                    errorNameView.setVisibility(View.VISIBLE);
                    line1View.setVisibility(View.GONE);
                    normalUserOptView.setVisibility(View.GONE);
                    errorUserOptView.setVisibility(View.VISIBLE);
                    resetManageView.setVisibility(View.GONE);
                    // The hotspot name is shown under the message; a null hotspot leaves the name
                    // empty.
                    errorNameView.setText(hotspot != null ? hotspot.getHotSpotName() : null);
                    authErrorRemindView.setText(R.string.p_wifi_connect_success);
                    cancelManageView.setText(R.string.window_confirm);
                    pageHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 1500);
                    break;
                // Connect failure: shows the hotspot name and a confirm button that only closes
                // the dialog.
                case 100:
                    bleErrorIconView.setVisibility(View.GONE);
                    errorNameView.setVisibility(View.VISIBLE);
                    line1View.setVisibility(View.GONE);
                    normalUserOptView.setVisibility(View.GONE);
                    errorUserOptView.setVisibility(View.VISIBLE);
                    resetManageView.setVisibility(View.GONE);
                    errorNameView.setText(hotspot != null ? hotspot.getHotSpotName() : null);
                    authErrorRemindView.setText(R.string.p_wifi_connect_fail);
                    cancelManageView.setText(R.string.window_confirm);
                    cancelManageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCountdown();
                        }
                    });
                    break;
                // Same layout as code 100 with the hotspot-not-found message.
                case 101:
                    bleErrorIconView.setVisibility(View.GONE);
                    errorNameView.setVisibility(View.VISIBLE);
                    line1View.setVisibility(View.GONE);
                    normalUserOptView.setVisibility(View.GONE);
                    errorUserOptView.setVisibility(View.VISIBLE);
                    resetManageView.setVisibility(View.GONE);
                    errorNameView.setText(hotspot != null ? hotspot.getHotSpotName() : null);
                    authErrorRemindView.setText(R.string.p_wifi_not_found_hot_spot);
                    cancelManageView.setText(R.string.window_confirm);
                    cancelManageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCountdown();
                        }
                    });
                    break;
                default:
                    // Any other nonzero code shows the generic wifi message with a closing confirm
                    // button.
                    prepareDialog();
                    normalUserOptView.setVisibility(View.GONE);
                    errorUserOptView.setVisibility(View.VISIBLE);
                    authErrorRemindView.setText(R.string.p_ble_wifi_enable);
                    line1View.setVisibility(View.GONE);
                    resetManageView.setVisibility(View.GONE);
                    cancelManageView.setText(R.string.window_confirm);
                    cancelManageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCountdown();
                        }
                    });
                    break;
            }
            statusDialog.show();
        }
    }

    private void prepareDialog() {
    }

    /**
     * 显示锁名称并关闭状态对话框
     */
    private void stopCountdown() {
        // Requires lockInfo, since the name comes from it.
        lockNameView.setText(lockInfo.getName());
        startCountdown();
    }

    /**
     * 热点列表容器中的回调接口对象
     */
    PHotspotListFragment.HotspotListener listCallback = new PHotspotListFragment.HotspotListener() {

        @Override
        public void onHotspotOptWithInfo(HotSpotOpt hotSpotOpt, LockInfo lockInfo, boolean isReverse, boolean isSilent) {
            // The hotspot is read from the activity's current lockInfo before that field is
            // replaced with the argument below; a missing one becomes a new Hotspot marked as
            // build start.
            hotspot = PHotspotActivity.this.lockInfo.getHotspot();
            PHotspotActivity.this.reverseAnim = isReverse;
            PHotspotActivity.this.silentRefresh = isSilent;
            if (hotspot == null) {
                hotspot = new Hotspot();
            }
            hotspot.setHotSpotOpt(HotSpotOpt.HOT_SPOT_BULID_START);
            PHotspotActivity.this.hotSpotOpt = hotSpotOpt;
            PHotspotActivity.this.lockInfo = lockInfo;
            // Posting instead of calling showPage lets the fragment's callback return before the
            // page changes.
            pageHandler.sendEmptyMessage(MSG_SHOW_LIST);
        }

        @Override
        public void onLockInfoChanged(LockInfo lockInfo, boolean isReverse, boolean isSilent) {
            // Only stores state; nothing is redrawn until the next showPage.
            hotspot = lockInfo.getHotspot();
            PHotspotActivity.this.reverseAnim = isReverse;
            PHotspotActivity.this.silentRefresh = isSilent;
        }

        @Override
        public void onHotspotOpt(HotSpotOpt hotSpotOpt, boolean isReverse, boolean isSilent) {
            // The animation flags passed here are not stored, so the redraw uses the last values
            // set by another callback.
            PHotspotActivity.this.hotSpotOpt = hotSpotOpt;
            pageHandler.sendEmptyMessage(MSG_SHOW_LIST);
        }

        @Override
        public void onHotspotListChanged(LockInfo lockInfo, ArrayList<Hotspot> hotspotList, boolean isReverse, boolean isSilent) {
            // Stores the new list and lock without redrawing; the next showPage passes them to the
            // list fragment.
            PHotspotActivity.this.reverseAnim = isReverse;
            PHotspotActivity.this.silentRefresh = isSilent;
            PHotspotActivity.this.lockInfo = lockInfo;
            PHotspotActivity.this.hotspotList = hotspotList;
        }
    };

    /**
     * 热点设置容器中的回调接口对象
     */
    PHotspotSetFragment.HotspotSetListener setCallback = new PHotspotSetFragment.HotspotSetListener() {

        @Override
        public void navigateTo(Hotspot hotspot, HotSpotOpt hotSpotOpt, boolean isReverse, boolean isSilent) {
            PHotspotActivity.this.reverseAnim = isReverse;
            PHotspotActivity.this.silentRefresh = isSilent;
            PHotspotActivity.this.hotspot = hotspot;
            PHotspotActivity.this.hotSpotOpt = hotSpotOpt;
            // Also attaches the hotspot to lockInfo, so later responses and redraws see it; no
            // redraw is posted.
            PHotspotActivity.this.lockInfo.setHotspot(hotspot);
        }

        @Override
        public void navigateTo(HotSpotOpt hotSpotOpt, boolean isReverse, boolean isSilent) {
            PHotspotActivity.this.reverseAnim = isReverse;
            PHotspotActivity.this.silentRefresh = isSilent;
            PHotspotActivity.this.hotSpotOpt = hotSpotOpt;
            // Runs through MSG_SHOW_SET, which re-sends the hotspot query before redrawing.
            pageHandler.sendEmptyMessage(MSG_SHOW_SET);
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back steps between pages instead of finishing at once.
        navigateBack();
    }

    /**
     * 返回上一个页面
     */
    private void navigateBack() {
        // From the list, BACK_TO_MAIN makes showPage finish the activity; from settings, the list
        // returns with the reverse animation; any other state is simply redrawn.
        if (hotSpotOpt == HotSpotOpt.HOTSPOT_LIST) {
            hotSpotOpt = HotSpotOpt.BACK_TO_MAIN;
        } else if (hotSpotOpt == HotSpotOpt.HOTSPOT_SET) {
            hotSpotOpt = HotSpotOpt.HOTSPOT_LIST;
        }
        showPage(hotSpotOpt, true, false);
    }
}
