/*
 * Shows the state of one lock handed in through newInstance, either as a special-status panel or
 * as the normal view with unlock records, a horizontal key grid, and wifi, bolt and battery
 * indicators. onCreateView reads the LockInfo argument and picks the panel from its show type. For
 * the normal view it builds both adapters, paints the status and restores the last chosen tab from
 * preferences. Pull-to-refresh on either panel asks the application to refresh the main activity,
 * and a Handler message clears the spinners later. The remote unlock banner is set by
 * updateLockStatus and by the public updateRemoteStatus, which share remoteMessage with the
 * banner's click handler.
 */
package cn.quaravio.silk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.KeyAdapter;
import cn.quaravio.silk.adapter.RecordAdapter;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.db.RemoteMessageStore;
import cn.quaravio.silk.utils.DateUtils2;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;

/**
 * 描述：当前门锁fragment
 */
public class CurrentLockFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Read from the "bundle_lock" argument in onCreateView; every other method dereferences it, so
     * they only work once the view has been created.
     */
    private LockInfo lockInfo;
    private RecordAdapter recordAdapter;
    private KeyAdapter keyAdapter;
    private ListView recordList;
    private View lockUserRecordLine;
    private View lockUserLine;
    private TextView emptyUnlockLayout;
    private TextView lockUserTab;
    private RelativeLayout keyListLayout;
    private RelativeLayout addKeyLayout;
    private TextView lockRecordTab;
    private RelativeLayout recordLayout;
    private LinearLayout moreRecordLayout;
    private ImageView mainWifi;
    private SwipeRefreshLayout swipeContainer;
    private GridView keyGrid;
    private TextView lockStatusWords;
    private ImageView commLockStatus;
    private TextView lockStatusWords2;
    private ImageView mainBattery;
    private TextView batteryValue;
    private RelativeLayout mobileNetStatus;
    private TextView lockNetStatus;
    private ImageView warningIcon;
    private TextView netStatusContent;
    private RelativeLayout specialNetStatus;
    private RelativeLayout normalLockUi;
    private SwipeRefreshLayout specialLockLayout;
    private ImageView defaultLockStatus;
    private ImageView specialLockIcon;
    private TextView specialLockTitleText;
    private TextView specialLockDetailText;
    /**
     * Pending remote unlock task for this lock and user, or null; set by updateLockStatus and
     * updateRemoteStatus, and only while it is non-null does a click on the banner open the remote
     * unlock screen.
     */
    private RemoteMessage remoteMessage;
    private ImageView unlockNormal;
    /**
     * Stays null until updateRemoteStatus stores the caller's context; setKeyGridColumns uses it
     * for the window service when set and falls back to getActivity() otherwise.
     */
    private Context context;
    //门锁编号
    public String lockSn;
    private AsyncHttpClient httpClient;
    /**
     * Bound to the thread that creates the view; its only job is to end a refresh by clearing
     * refreshing and both spinners.
     */
    private Handler refreshHandler;
    private final int refreshMessageWhat = 10;
    /**
     * True from the first accepted pull until the delayed refreshMessageWhat message arrives,
     * which blocks a second refresh request in between.
     */
    private boolean refreshing = false;
    // 显示类型  true --钥匙列表界面  false --开锁记录界面
    private boolean showLockUserList;
    /**
     * Empty until onCreateView reads the stored user id; together with the lock sn it selects
     * remote unlock tasks from RemoteMessageStore.
     */
    private String userUniqueId="";

    /**
     * Empty public constructor the fragment framework calls when it recreates the fragment; state
     * arrives only through the arguments set by newInstance.
     */
    public CurrentLockFragment() {
    }

    /**
     * Puts the LockInfo into the arguments bundle under "bundle_lock", the key onCreateView reads
     * back, so the lock survives the fragment being recreated.
     */
    public static CurrentLockFragment newInstance(LockInfo lockInfo) {
        Bundle args = new Bundle();
        args.putSerializable("bundle_lock", lockInfo);
        CurrentLockFragment fragment = new CurrentLockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_current_lock, container, false);
        normalLockUi = (RelativeLayout) view.findViewById(R.id.normal_lock_ui_ly);
        specialNetStatus = (RelativeLayout) view.findViewById(R.id.special_net_status);
        specialNetStatus.setVisibility(View.GONE);
        addKeyLayout = (RelativeLayout) view.findViewById(R.id.add_key_ly);
        addKeyLayout.setVisibility(View.GONE);
        addKeyLayout.setOnClickListener(this);
        specialLockIcon = (ImageView) view.findViewById(R.id.special_lock_icon);
        defaultLockStatus = (ImageView) view.findViewById(R.id.default_lock_status);
        commLockStatus = (ImageView) view.findViewById(R.id.comm_lock_status);
        mainBattery = (ImageView) view.findViewById(R.id.main_battery);
        unlockNormal = (ImageView) view.findViewById(R.id.unlock_normal);
        batteryValue = (TextView) view.findViewById(R.id.main_battery_value);
        lockNetStatus = (TextView) view.findViewById(R.id.lock_net_status);
        specialLockTitleText = (TextView) view.findViewById(R.id.special_text_1);
        specialLockDetailText = (TextView) view.findViewById(R.id.special_text_2);
         userUniqueId = PrefUtils.getString("user_unique_id");
        specialLockLayout = (SwipeRefreshLayout) view.findViewById(R.id.special_lock_ui_ly);
        specialLockLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        specialLockLayout.setOnRefreshListener(this);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setEnabled(true);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        recordList = (ListView) view.findViewById(R.id.list_pro_show_record);
        warningIcon= (ImageView) view.findViewById(R.id.warning_icon);
        netStatusContent = (TextView) view.findViewById(R.id.net_status_content);
        lockRecordTab = (TextView) view.findViewById(R.id.lock_record);
        recordLayout= (RelativeLayout) view.findViewById(R.id.record_ly);
        lockRecordTab.setOnClickListener(this);
        lockUserTab = (TextView) view.findViewById(R.id.lock_user);
        lockUserTab.setOnClickListener(this);
        emptyUnlockLayout = (TextView) view.findViewById(R.id.empty_unlock_ly);
        moreRecordLayout = (LinearLayout) view.findViewById(R.id.more_record);
        moreRecordLayout.setOnClickListener(this);
        lockUserRecordLine = view.findViewById(R.id.lock_user_record_show_line);
        lockUserLine = view.findViewById(R.id.lock_user_show_line);
        keyListLayout = (RelativeLayout) view.findViewById(R.id.key_list_ly);
        recordLayout.setVisibility(View.VISIBLE);
        keyListLayout.setVisibility(View.GONE);
        mainWifi = (ImageView) view.findViewById(R.id.main_wifi);
        keyGrid = (GridView) view.findViewById(R.id.key_grid);
        keyGrid.setOnItemClickListener(this);
        mobileNetStatus= (RelativeLayout) view.findViewById(R.id.mobile_net_status);
        mobileNetStatus.setOnClickListener(this);
        lockStatusWords = (TextView) view.findViewById(R.id.lock_status_words);
        lockStatusWords2 = (TextView) view.findViewById(R.id.lock_status_words2);
        // The top banner starts visible whenever the device has no network; for the normal panel,
        // updateLockStatus below sets it again.
        if (NetworkUtils.isNetworkConnected()) {
            mobileNetStatus.setVisibility(View.GONE);
        } else {
            mobileNetStatus.setVisibility(View.VISIBLE);
        }
        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance; plain construction fails with a NullPointerException on this line.
        lockInfo = (LockInfo) getArguments().getSerializable("bundle_lock");
        lockSn = lockInfo.getLockSn();
        httpClient = new AsyncHttpClient();
        // Overrides dispatchMessage, so the refreshMessageWhat case runs for that message whether
        // or not it carries a callback; other what values are ignored.
        refreshHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case refreshMessageWhat:
                        refreshing = false;
                        swipeContainer.setRefreshing(false);
                        specialLockLayout.setRefreshing(false);
                        break;
                }
            }
        };
        // A show type of 0 selects the normal panel; any other value selects the special panel,
        // and values outside 1 to 4 leave its icon and texts as the layout defines them.
        if (lockInfo.getShowType() != 0) {
            normalLockUi.setVisibility(View.GONE);
            specialLockLayout.setVisibility(View.VISIBLE);
            if (NetworkUtils.isNetworkConnected()) {
                specialNetStatus.setVisibility(View.GONE);
            } else {
                specialNetStatus.setVisibility(View.VISIBLE);
            }
            //门锁特殊状态
            switch (lockInfo.getShowType()) {
                //显示离线状态
                case 1:
                    specialLockIcon.setImageResource(R.mipmap.special_lock_status_2);
                    specialLockTitleText.setText(R.string.special_lock_not_connect_net);
                    specialLockDetailText.setText(R.string.special_lock_not_connect_net_2);
                    addKeyLayout.setVisibility(View.GONE);
                    break;
                //显示门锁钥匙禁用
                case 2:
                    specialLockIcon.setImageResource(R.mipmap.special_lock_status_1);
                    specialLockTitleText.setText(R.string.special_lock_forbidden);
                    specialLockDetailText.setText(R.string.special_lock_forbidden_key);
                    addKeyLayout.setVisibility(View.GONE);
                    break;
                //显示门锁用户禁用
                case 3:
                    specialLockIcon.setImageResource(R.mipmap.special_lock_status_1);
                    specialLockTitleText.setText(R.string.special_lock_forbidden);
                    specialLockDetailText.setText(R.string.special_lock_forbidden_user);
                    addKeyLayout.setVisibility(View.GONE);
                    break;
                //显示门锁未授权
                case 4:
                    specialLockIcon.setImageResource(R.mipmap.special_lock_status_1);
                    specialLockTitleText.setText(R.string.special_lock_forbidden);
                    specialLockDetailText.setText(R.string.special_lock_not_auth);
                    // Only the unauthorized case offers the add-key entry, whose click opens the
                    // authorization screen for this lock.
                    addKeyLayout.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            normalLockUi.setVisibility(View.VISIBLE);
            specialLockLayout.setVisibility(View.GONE);
            // Built once per created view.
            if (recordList.getAdapter() == null) {
                // The adapter is given the lock's record list; updateRecordVisibility then decides
                // whether the list, the empty text or the more link shows.
                recordAdapter = new RecordAdapter(getContext(), lockInfo.getUnlockRecords(), recordList);
                recordList.setAdapter(recordAdapter);
                updateRecordVisibility(lockInfo);
                moreRecordLayout.setEnabled(true);
            }
            // The grid and status are built only for the normal panel; the special panel never
            // calls refreshKeyGrid or updateLockStatus.
            refreshKeyGrid();
            updateLockStatus(lockInfo);
            //默认显示记录按钮
            String lastLockSn = PrefUtils.getString("user_current_lock_sn");
            // The key tab comes back only when the stored flag is true and the stored lock sn
            // equals this one; for example, a true flag saved for another lock still opens on the
            // record tab.
            showLockUserList = PrefUtils.getBoolean("unlock_record_or_lock_user_list");
            if (lockSn.equals(lastLockSn) && showLockUserList) {
                // 显示钥匙列表
                showLockUserTab();
            } else {
                // 显示记录
                showRecordTab();
            }
        }
        return view;
    }

    /**
     * Chooses what the record area shows from the record count: 0 shows only the empty text, 1 or
     * 2 show the list without the more link, and 3 or more, say 5, show the list plus the more
     * link.
     */
    private void updateRecordVisibility(LockInfo lockInfo) {
        //当外围数据的尺寸为0时 显示没有数据
        if (lockInfo.getUnlockRecords().size() == 0) {
            recordList.setVisibility(View.GONE);
            emptyUnlockLayout.setVisibility(View.VISIBLE);
            moreRecordLayout.setVisibility(View.GONE);
        } else if (lockInfo.getUnlockRecords().size() <= 2) {
            recordList.setVisibility(View.VISIBLE);
            moreRecordLayout.setVisibility(View.GONE);
            emptyUnlockLayout.setVisibility(View.GONE);
        } else {
            emptyUnlockLayout.setVisibility(View.GONE);
            recordList.setVisibility(View.VISIBLE);
            moreRecordLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public entry for the host to refresh the remote unlock banner; the warningIcon check skips
     * the call until onCreateView has run. A true isInit hides the special panel's network notice
     * and looks up a remote task, while false shows the network error in both panels. The context
     * passed in is kept for setKeyGridColumns.
     */
    public void updateRemoteStatus(boolean isInit, Context context) {
        if (warningIcon != null){
            this.context = context;
            //远程开锁任务提示判断 1 当前网络 2 读取当前门锁的编号 3 读取当前门锁的所有远程开锁任务 4.根据当前编号过滤任务

             if (isInit) {
                 specialNetStatus.setVisibility(View.GONE);
            // 读取配置 远程开锁任务关闭开关
                if (!PrefUtils.getBoolean("remote_unlock_task_close")) {
                    //获取当前门锁对应用户的远程开锁任务
                    remoteMessage = RemoteMessageStore.getRemoteMessage(lockInfo.getLockSn(),userUniqueId);
                    // Unlike updateLockStatus, this path checks the task's timestamp: an expired
                    // task is deleted from the store and hides the banner, while a live one shows
                    // the calling prompt.
                    if (remoteMessage != null) {
                        // 判断当前呼叫时间是否已过期
                        if (DateUtils2.isExpired(remoteMessage.getTimestampe())) {
                            RemoteMessageStore.deleteRemoteMessage(userUniqueId,remoteMessage.getTid());
                            mobileNetStatus.setVisibility(View.GONE);
                        } else {
                            mobileNetStatus.setVisibility(View.VISIBLE);
                            String message = "远程呼叫响应门锁：" + remoteMessage.getCaller()+" 本门锁编号："+lockInfo.getLockSn();
                            Log.i("RemoteUnlockService", message);
                            warningIcon.setImageResource(R.mipmap.remote_mobile_icon);
                            netStatusContent.setText("远程开锁呼叫中...");
                        }
                    } else {
                        mobileNetStatus.setVisibility(View.GONE);
                    }
                }else {
                    // With remote tasks switched off, the warning icon and network text are
                    // restored but the banner stays hidden.
                    warningIcon.setImageResource(R.mipmap.warning_icon);
                    netStatusContent.setText("网络连接异常，请检查网络连接设置");
                    mobileNetStatus.setVisibility(View.GONE);
                }
            } else {
                warningIcon.setImageResource(R.mipmap.warning_icon);
                //显示网络异常提示
                mobileNetStatus.setVisibility(View.VISIBLE);
                netStatusContent.setText("网络连接异常，请检查网络连接设置");
                specialNetStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Serves both SwipeRefreshLayouts. When online and idle it flags a refresh, asks the
     * application to refresh the main activity and posts refreshMessageWhat to arrive 1500 ms
     * later, which clears the flag and the spinners. A pull during that window stops the spinners
     * at once and shows a toast, leaving the pending message to clear the flag. When offline it
     * shows the banner and resets at once; a message still pending from an earlier pull arrives
     * later and only repeats the reset.
     */
    @Override
    public void onRefresh() {
        if (NetworkUtils.isNetworkConnected()) {
            mobileNetStatus.setVisibility(View.GONE);
             if (!refreshing) {
                refreshing = true;
                TApplication.getInstance().refreshMainActivity();
                refreshHandler.sendEmptyMessageDelayed(refreshMessageWhat, 1500);
            } else {
                refreshing = true;
                specialLockLayout.setRefreshing(false);
                swipeContainer.setRefreshing(false);
                ToastUtils.showToast("刷新中..");
            }
        } else {
            mobileNetStatus.setVisibility(View.VISIBLE);
            refreshing = false;
            specialLockLayout.setRefreshing(false);
            swipeContainer.setRefreshing(false);
        }

     }

    /**
     * Columns are sized before the new adapter is set, so the grid width matches the current key
     * count; the adapter is rebuilt on every call.
     */
    private void refreshKeyGrid() {
        setKeyGridColumns(lockInfo);
        keyAdapter = new KeyAdapter(lockInfo.getKeyInfos(), getContext());
        keyGrid.setAdapter(keyAdapter);
    }

    /**
     * Lays the grid out as one horizontal row: each key gets a 100 dp column and the grid is 104
     * dp wide per key, leaving 4 dp per key for spacing. With 3 keys at density 2.0 the grid is 3
     * × 104 × 2 = 624 px wide with 3 columns of 200 px. With no keys, the width and the column
     * count are both 0.
     */
    private void setKeyGridColumns(LockInfo lockInfo) {
        int size = lockInfo.getKeyInfos().size();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager;
        if (null == context) {
            windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        } else {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        int totalWidth = (int) (size * (100+4) * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                totalWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        keyGrid.setLayoutParams(params); // 设置GridView布局参数,横向布局的关键
        int columnWidth = (int) (100 * density); // 单item宽度
        keyGrid.setColumnWidth(columnWidth); // 设置列表项宽
        keyGrid.setStretchMode(GridView.NO_STRETCH);
        keyGrid.setNumColumns(size);
    }

    /**
     * Tab clicks store the choice under "unlock_record_or_lock_user_list" so the next onCreateView
     * for the same lock can restore it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_record:
                PrefUtils.putBoolean("unlock_record_or_lock_user_list", false);
                showRecordTab();
                break;
            case R.id.lock_user:
                PrefUtils.putBoolean("unlock_record_or_lock_user_list", true);
                showLockUserTab();
                break;
            case R.id.more_record:
                // Reads the full record history from a file named by user id, lock sn and
                // "_record.txt"; a null or empty file passes a null list to the record screen.
                String recordInfo = FileUtils.readFile(getActivity(), PrefUtils.getString("user_unique_id") + lockSn + "_record.txt");
                ArrayList unlockRecords = null;
                if (recordInfo != null && !"".equals(recordInfo)) {
                    unlockRecords = ResponseParser.parseUnlockRecords(recordInfo);
                }
                ToastUtils.startUnlockRecord(getActivity(), lockSn, unlockRecords);
                break;
            case R.id.mobile_net_status:
                // updateLockStatus clears remoteMessage in its offline branch, so a click on the
                // network error banner shown there does nothing.
                if (remoteMessage != null) {
                    ToastUtils.startRemoteUnlock((Context) getActivity());
                }
                break;
            case R.id.add_key_ly:
                ToastUtils.startAuth((Context) getActivity(), lockInfo, 0);
                break;
        }
    }

    /**
     * Underlines the record tab and shows the record area while hiding the key grid;
     * showLockUserTab does the exact opposite.
     */
    private void showRecordTab() {
        lockUserRecordLine.setVisibility(View.VISIBLE);
        lockUserLine.setVisibility(View.INVISIBLE);
        recordLayout.setVisibility(View.VISIBLE);
        keyListLayout.setVisibility(View.GONE);
    }

    private void showLockUserTab() {
        lockUserRecordLine.setVisibility(View.INVISIBLE);
        lockUserLine.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.GONE);
        keyListLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Paints the normal panel from the LockInfo: remote banner or network error, wifi, bolt state
     * and battery. The online branch shows any stored remote task without checking its timestamp,
     * and the offline branch clears remoteMessage.
     */
    private void updateLockStatus(LockInfo lockInfo) {
        if (mobileNetStatus != null) {
            if (NetworkUtils.isNetworkConnected()) {
                if (!PrefUtils.getBoolean("remote_unlock_task_close")) {
                    remoteMessage = RemoteMessageStore.getRemoteMessage(lockInfo.getLockSn(),userUniqueId);
                    if (remoteMessage != null) {
                        String message = "远程呼叫响应门锁：" + remoteMessage.getCaller()+" 本门锁编号："+lockInfo.getLockSn();
                        Log.i("RemoteUnlockService", message);
                        mobileNetStatus.setVisibility(View.VISIBLE);
                        warningIcon.setImageResource(R.mipmap.remote_mobile_icon);
                        netStatusContent.setText("远程开锁呼叫中...");
                    } else {
                        mobileNetStatus.setVisibility(View.GONE);
                    }
                }else {
                    mobileNetStatus.setVisibility(View.GONE);
                }
            } else {
                remoteMessage = null;
                warningIcon.setImageResource(R.mipmap.warning_icon);
                mobileNetStatus.setVisibility(View.VISIBLE);
                netStatusContent.setText("网络连接异常，请检查网络连接设置");
            }

            // Only a value of 1 counts as online; any other value shows the no-wifi icon and the
            // offline text.
            if (Integer.valueOf(lockInfo.getWifiRssi()) == 1) {
                mainWifi.setImageDrawable(getResources().getDrawable(R.mipmap.main_wifi_better));
                lockNetStatus.setText(R.string.main_lock_net_status_online);
            } else {
                mainWifi.setImageDrawable(getResources().getDrawable(R.mipmap.main_no_wifi));
                lockNetStatus.setText(R.string.main_lock_net_status_outline);
            }
            switch (lockInfo.getStatus()) {
                // Statuses 0 and 1 share one branch; any value outside 0 to 3 shows the default
                // lock image instead and replaces the wifi icon just set above with the no-wifi
                // icon.
                case 0:
                case 1://开
                    commLockStatus.setVisibility(View.VISIBLE);
                    defaultLockStatus.setVisibility(View.GONE);
                    commLockStatus.setImageDrawable(getResources().getDrawable(R.mipmap.main_lock_locked));
                    lockStatusWords.setText(R.string.lock_all_unlock);
                    lockStatusWords.setVisibility(View.GONE);
                    lockStatusWords2.setVisibility(View.GONE);
                    break;
                case 2://关
                    commLockStatus.setVisibility(View.VISIBLE);
                    defaultLockStatus.setVisibility(View.GONE);
                    commLockStatus.setImageDrawable(getResources().getDrawable(R.mipmap.main_lock_locked));
                    lockStatusWords.setText(R.string.lock_main_bolt_lock);
                    lockStatusWords.setVisibility(View.GONE);
                    lockStatusWords2.setVisibility(View.GONE);
                    break;
                case 3://半锁
                    commLockStatus.setVisibility(View.VISIBLE);
                    defaultLockStatus.setVisibility(View.GONE);
                    commLockStatus.setImageDrawable(getResources().getDrawable(R.mipmap.main_bolt_lock));
                    lockStatusWords.setText(R.string.lock_safe_lock);
                    lockStatusWords.setVisibility(View.GONE);
                    lockStatusWords2.setVisibility(View.GONE);
                    break;
                default:
                    unlockNormal.setImageDrawable(getResources().getDrawable(R.mipmap.outline_lock_circle));
                    commLockStatus.setVisibility(View.GONE);
                    defaultLockStatus.setVisibility(View.VISIBLE);
                    mainWifi.setImageDrawable(getResources().getDrawable(R.mipmap.main_no_wifi));
                    lockStatusWords.setVisibility(View.GONE);
                    lockStatusWords2.setVisibility(View.GONE);
                    break;
            }

            // Maps the level to a ten-step icon: 0 gets the empty icon, 1 to 5 the 5 icon, then
            // each band of ten, so 47 falls in the band over 45 up to 55 and shows the 50 icon.
            // Values over 100 show the full icon and the text "未知". A negative value matches no
            // branch, so it keeps the previous icon, and is printed as is, such as "-3%".
            int battery = lockInfo.getBattery();
            if (battery == 0) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_0));
            } else if (battery > 0 && battery <= 5) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_5));
            } else if (5 < battery && battery <= 15) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_10));
            } else if (15 < battery && battery <= 25) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_20));
            } else if (25 < battery && battery <= 35) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_30));
            } else if (35 < battery && battery <= 45) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_40));
            } else if (45 < battery && battery <= 55) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_50));
            } else if (55 < battery && battery <= 65) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_60));
            } else if (65 < battery && battery <= 75) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_70));
            } else if (75 < battery && battery <= 85) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_80));
            } else if (85 < battery && battery <= 95) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_90));
            } else if (95 < battery && battery <= 100) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_100));
            } else if (battery > 100) {
                mainBattery.setImageDrawable(getResources().getDrawable(R.mipmap.main_battery_white_100));
            }
            if (battery > 100) {
                batteryValue.setText("未知");
            } else {
                batteryValue.setText(battery + "%");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same key list the grid adapter was built from in
        // refreshKeyGrid.
        KeyInfo keyInfo = lockInfo.getKeyInfos().get(position);
        ToastUtils.startKeyDetail(getActivity(), lockInfo.getLockSn(), lockInfo.getCurrentVersion(), lockInfo.getLockType(), keyInfo);
    }
}
