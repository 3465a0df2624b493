/*
 * Main screen that shows the user's door locks as swipeable pages, with a side drawer that lists
 * the same locks. onCreate checks the stored key record, builds the views and shows any cached or
 * passed-in lock list, then asks the server for a fresh list. The HTTP callbacks post codes to a
 * main-thread Handler, which switches between the empty and non-empty layouts and rebuilds the
 * pages through showLock. The selected lock's serial lives in currentLockSn and in the
 * "user_current_lock_sn" preference, and page swipes, drawer clicks and incoming intents keep the
 * two in step. A registered receiver turns lock-status, warning, connectivity and test broadcasts
 * into handler codes or dialogs.
 */
package cn.quaravio.silk.ui;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.GuideLockAdapter;
import cn.quaravio.silk.adapter.LockListAdapter;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.CurrentLock;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.fragment.CurrentLockFragment;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.DeviceUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.StatusBarTinter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

public class Main2Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * One client, reused for every lock-list request made by onPhonePermissionGranted.
     */
    private AsyncHttpClient httpClient;
    /**
     * Receives the codes posted by the HTTP callbacks and by MainReceiver; assigned in onCreate
     * after bindMessageHandler has registered the receiver.
     */
    private Handler handler;
    private String logTag = Main2Activity.class.getSimpleName();
    private DrawerLayout drawerLayout;
    private RelativeLayout netStatusLayout;
    private ViewPager lockViewPager;
    private TextView nameText;
    private TextView mobileText;
    private RelativeLayout notiLayout;
    /**
     * Written to preferences only when a usable local key record is found in onCreate.
     */
    private boolean trustZoneEnabled = true;
    private TextView titleText;
    private TextView ownKeyButton;
    private ImageView lockInfoButton;
    /**
     * Size of the last applied lock list; zero selects the empty layout and makes the lock
     * settings row show a toast.
     */
    private int lockCount;
    private TextView redNotiText;
    private LockListAdapter lockAdapter;
    private TextView noLockText;
    private FragmentManager fragmentManager;
    private GuideLockAdapter guideAdapter;
    /**
     * One page per lock, in list order; stays null until the first showLock, so the push
     * start/stop codes do nothing before pages exist.
     */
    private ArrayList<CurrentLockFragment> lockFragments;
    private RelativeLayout emptyLockLayout;
    /**
     * Pixel distance between two neighbouring dots, measured after layout; the slider's left
     * margin is a page index times this value.
     */
    private int pageWidth;
    private SwipeRefreshLayout refreshLayout;
    private String deviceId;
    /**
     * Blocks onRefresh from starting a second request while one is pending; the request callbacks
     * reset it.
     */
    private boolean refreshing = false;
    /**
     * Serial of the selected lock, or empty when none; it is sent as lockId with the list request.
     */
    private String currentLockSn = "";
    private ImageView pageIndicator;
    private ListView lockInfoList;
    private RelativeLayout accountCenterLayout;
    private TextView lockUpdateText;
    private String sessionId;
    /**
     * Serials shown by the previous showLock, in order; findCurrentLockIndex compares its last
     * entry with the new list's last lock to detect an added or removed lock.
     */
    private ArrayList<String> previousLockSns = new ArrayList<>();
    private ArrayList<String> lockSnList = new ArrayList<>();
    private LinearLayout dotContainer;
    private HashMap<Integer, ImageView> pageDots;
    /**
     * Set when a list request is sent and cleared by the 4145 and 4146 codes.
     */
    private boolean requestInProgress = false;
    private BluetoothAdapter bluetoothAdapter;
    private MainReceiver mainReceiver;
    private String uniqueId;
    private ImageView addOwnKeyButton;
    private RelativeLayout personCenterLayout;
    private SimpleDraweeView avatarView;
    private CurrentLock currentLock;
    private CryptoHelper keyStore;
    /**
     * True when the stored key record exists and its status is not -1; cleared again if the
     * keystore has no matching key.
     */
    private boolean hasLocalKey;
    private KeyInfo keyInfo;

    /**
     * Steps run in a fixed order: views are bound before anything touches them, the handler exists
     * before any request can answer, and cached data is shown before the network refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        uniqueId = PrefUtils.getString("user_unique_id");
        keyInfo = KeyInfoStore.getKeyInfo(uniqueId);
        PrefUtils.putInt("silk_app_adv_model_bond", 0);
        // A status of -1 is treated the same as having no key record.
        if (keyInfo == null || keyInfo.getStatus() == -1) {
            hasLocalKey = false;
        } else {
            // The key's serial is stored under a per-user preference name, so several users on one
            // device keep separate values.
            PrefUtils.putString("phone_unlock_cert_id_" + uniqueId, keyInfo.getSn());
            trustZoneEnabled = true;
            PrefUtils.putBoolean("local_safe_trust_zone", trustZoneEnabled);
            hasLocalKey = true;
        }

        // Finds every view and runs the permission chain; later steps and showLock rely on the
        // fields it fills.
        bindMessageHandler();
        sessionId = PrefUtils.getString("user_session_id");
        httpClient = new AsyncHttpClient();

        // This object is replaced below by the cached response only when an intent object was
        // given and the cache file is not empty.
        currentLock = (CurrentLock) getIntent().getSerializableExtra("currentLock");
        // The cache file is named after the user id plus ".txt"; onSuccess of the list request
        // writes the raw response to it.
        String cachedLocks = FileUtils.readFile(Main2Activity.this, PrefUtils.getString("user_unique_id") + ".txt");
        if (currentLock != null && cachedLocks != null && !"".equals(cachedLocks)) {
            currentLock = ResponseParser.parseCurrentLock(cachedLocks);
        }

        // dispatchMessage is replaced rather than handleMessage, so only the what codes below are
        // acted on, and Runnables posted here would not run.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {

                switch (msg.what) {
                    // Posted by MainReceiver when connectivity is lost; push stops and each page
                    // is told about it.
                    case 20481:
                        if (lockFragments != null) {
                            JPushInterface.stopPush(TApplication.getInstance().getApplicationContext());
                            updatePushState(false);
                        }

                        break;

                    // Posted by MainReceiver when a Wi-Fi or mobile connection becomes available.
                    case 20482:
                        if (lockFragments != null) {
                            JPushInterface.resumePush(TApplication.getInstance().getApplicationContext());
                            updatePushState(true);
                        }

                        break;

                    // The payload is a map with "code" and "msg"; codes "0" and "1027" share one
                    // path, and any other code shows the server's message.
                    case 4163:
                        HashMap<String, String> result = (HashMap<String, String>) msg.obj;
                        String code = result.get("code");
                        if ("0".equals(code)) {
                            ToastUtils.handleRegisterInfo(Main2Activity.this);
                        } else if ("1027".equals(code)) {
                            ToastUtils.handleRegisterInfo(Main2Activity.this);
                        } else {
                            ToastUtils.showToast(result.get("msg"));
                        }

                        break;

                    case 4164:
                        ToastUtils.showToast("联网失败");
                        break;

                    // Posted by onSuccess with the parsed lock list; the spinner stops first so it
                    // also stops when the parse yields null.
                    case 4145:
                        refreshLayout.setRefreshing(false);
                        refreshing = false;
                        CurrentLock lockResult = (CurrentLock) msg.obj;
                        if (lockResult == null) {
                            return;
                        }

                        currentLock = lockResult;
                        requestInProgress = false;
                        // The count picks the layout; showLock runs only for a non-empty list
                        // because it indexes into it.
                        lockCount = currentLock.getLockInfos().size();

                        updateLockCountView(lockCount);
                        if (lockCount != 0) {
                            showLock(currentLock);
                        }

                        break;

                    case 4146:
                        requestInProgress = false;
                        break;

                    // Posted by MainReceiver on a lock status broadcast and reloads the list the
                    // same way pull-to-refresh does.
                    case 0x6024:
                        onRefresh();
                        break;

                }
            }
        };

        // Shows the cached or passed-in list at once so the screen is filled before the network
        // answers; guideAdapter is still null on a fresh create.
        if (currentLock != null) {
            lockCount = currentLock.getLockInfos().size();
            updateLockCountView(lockCount);
            if (lockCount != 0) {
                if (guideAdapter == null) {
                    showLock(currentLock);
                }

            }
        }


        if (NetworkUtils.isConnected()) {
            fetchSessionInfo();
            // On a fresh create no request is pending yet, so the list request is sent here.
            if (!requestInProgress) {
                onPhonePermissionGranted();
            }

        }

    }

    /**
     * Binds views and listeners, shows the offline banner, starts the permission chain and
     * registers the broadcast receiver once.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void bindMessageHandler() {
        StatusBarTinter statusBarTinter = new StatusBarTinter(this);
        statusBarTinter.setStatusBarColor(ContextCompat.getColor(this, R.color.statusvar_0));
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_main);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_2);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.statusvar_0));

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(Main2Activity.this, drawerLayout, mToolbar, 0, 0);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // Draws the drawer icon in the state matching the drawer's current position.
        actionBarDrawerToggle.syncState();

        lockViewPager = (ViewPager) findViewById(R.id.lock_viewpager);
        lockViewPager.setVisibility(View.VISIBLE);
        // The listener field is set when the object is constructed, so it is already non-null
        // here.
        lockViewPager.addOnPageChangeListener(pageChangeListener);

        dotContainer = (LinearLayout) findViewById(R.id.llContainer);

        pageIndicator = (ImageView) findViewById(R.id.guide_white_point);
        lockInfoList = (ListView) findViewById(R.id.lock_info);
        noLockText = (TextView) findViewById(R.id.no_lock_show);

        titleText = (TextView) findViewById(R.id.durian_title_text);
        // Title, dots and slider stay hidden until showLock has data for them.
        titleText.setVisibility(View.INVISIBLE);
        dotContainer.setVisibility(View.INVISIBLE);
        pageIndicator.setVisibility(View.INVISIBLE);


        nameText = (TextView) findViewById(R.id.person_name);
        mobileText = (TextView) findViewById(R.id.person_mobile);
        avatarView = (SimpleDraweeView) findViewById(R.id.person_avatar_img);

        personCenterLayout = (RelativeLayout) findViewById(R.id.into_person_center);
        personCenterLayout.setOnClickListener(this);

        notiLayout = (RelativeLayout) findViewById(R.id.slipping_noti_ly);
        notiLayout.setOnClickListener(this);

        ownKeyButton = (TextView) findViewById(R.id.my_own_key_btn);
        ownKeyButton.setOnClickListener(this);

        lockInfoButton = (ImageView) findViewById(R.id.btn_lock_info);
        lockInfoButton.setOnClickListener(this);


        lockUpdateText = (TextView) findViewById(R.id.lock_update);
        lockUpdateText.setVisibility(View.INVISIBLE);


        redNotiText = (TextView) findViewById(R.id.redNoti);
        redNotiText.setVisibility(View.INVISIBLE);

        emptyLockLayout = (RelativeLayout) findViewById(R.id.empty_lock_need_add_ly);
        emptyLockLayout.setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.load_lock_sl);
        refreshLayout.setOnRefreshListener(this);

        accountCenterLayout = (RelativeLayout) findViewById(R.id.accout_center);
        accountCenterLayout.setOnClickListener(this);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        netStatusLayout = (RelativeLayout) findViewById(R.id.main_net_status);
        netStatusLayout.setOnClickListener(this);
        // The banner is shown only while offline; onRestart and onRefresh update it later.
        if (NetworkUtils.isConnected()) {
            netStatusLayout.setVisibility(View.GONE);
        } else {
            netStatusLayout.setVisibility(View.VISIBLE);
        }

        addOwnKeyButton = (ImageView) findViewById(R.id.add_own_key_btn);
        addOwnKeyButton.setOnClickListener(this);

        keyStore = new CryptoHelper();
        // The chain is phone state first (request 4355), then Bluetooth (request 4354), then the
        // local key check; onRequestPermissionsResult continues it after each prompt.
        boolean phonePermission = hasPermissions(Main2Activity.this, new String[]{"android.permission.READ_PHONE_STATE"});

        if (!phonePermission) {
            askPermissions(4355, new String[]{"android.permission.READ_PHONE_STATE"});
        } else {
            deviceId = DeviceUtils.getDeviceId();

            if (!hasPermissions(Main2Activity.this, new String[]{"android.permission.READ_PHONE_STATE"})) {
                askPermissions(4355, new String[]{"android.permission.READ_PHONE_STATE"});
            } else {
                if (!hasPermissions(Main2Activity.this, new String[]{"android.permission.BLUETOOTH_ADMIN"})) {
                    askPermissions(4354, new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"});
                } else {
                    onStoragePermissionGranted();
                }
            }

        }


        // Registered once and unregistered in onDestroy.
        if (mainReceiver == null) {
            mainReceiver = new MainReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.quaravio.silk.system.action.LOCAL_UNLOCK");
            filter.addAction("cn.quaravio.silk.UPDATE_LOCK_STATUS");
            filter.addAction("cn.quaravio.silk.WARNING_SHOW_ACTION");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("SYSTEM_LOCK_CLOSE_TEST");
            registerReceiver(mainReceiver, filter);
        }


    }


    /**
     * Rebuilds the screen for a lock list: picks the index, copies that lock's fields to the top
     * level, then refreshes the drawer header, list adapter, pages, dots, title and ViewPager; the
     * list must not be empty.
     */
    private void showLock(CurrentLock currentLock) {
        // The saved serial is loaded first so findCurrentLockIndex can match it against the new
        // list.
        currentLockSn = PrefUtils.getString("user_current_lock_sn");
        int pos = findCurrentLockIndex(currentLock);
        // Keeps the serial in step with the index actually chosen, which may differ from the saved
        // one.
        currentLockSn = currentLock.getLockInfos().get(pos).getLockSn();
        // Rewrites currentLock's own serial, name and status from the chosen entry; the title code
        // below reads them back.
        this.applySelectedLockInfo(currentLock, pos);
        String userName = PrefUtils.getString("user_name");
        nameText.setText(userName);
        String currentMobile = PrefUtils.getString("user_current_mobile");
        mobileText.setText(currentMobile);
        String netAvatar = PrefUtils.getString("user_net_avatar");
        avatarView.setImageURI(Uri.parse(netAvatar));

        if (currentLock.getFirmware_update()) {
            lockUpdateText.setVisibility(View.VISIBLE);
        } else {
            lockUpdateText.setVisibility(View.INVISIBLE);
        }

        // Only this entry is marked here; onPageSelected later clears the mark on the others.
        currentLock.getLockInfos().get(pos).setCurrentLock(true);
        // The adapter is created on the first call; later calls only swap its data.
        if (lockAdapter == null) {
            lockAdapter = new LockListAdapter(this, lockInfoList, currentLock.getLockInfos());
            lockInfoList.setAdapter(lockAdapter);
            lockInfoList.setOnItemClickListener(this);
            lockInfoList.setVisibility(View.VISIBLE);
            noLockText.setVisibility(View.GONE);
        } else {
            lockAdapter.setLockInfos(currentLock.getLockInfos());
        }

        // The list is reused and its old dots removed, so a rebuild does not add a second set of
        // dots.
        if (lockFragments != null) {
            lockFragments.clear();
            dotContainer.removeAllViews();
        } else {
            lockFragments = new ArrayList<>();
        }

        PrefUtils.putString("user_current_lock_sn", currentLockSn);
        lockSnList.clear();
        for (int i1 = 0; i1 < currentLock.getLockInfos().size(); i1++) {
            lockSnList.add(currentLock.getLockInfos().get(i1).getLockSn());
        }


        for (int i1 = 0; i1 < currentLock.getLockInfos().size(); i1++) {
            CurrentLockFragment fragment = CurrentLockFragment.newInstance(currentLock.getLockInfos().get(i1));
            lockFragments.add(fragment);
            pageDots = new HashMap<>();
            ImageView item = new ImageView(this);
            pageDots.put(i1, item);
            item.setBackgroundResource(R.drawable.guide_circle_shape_select);
            // -2 is WRAP_CONTENT; every dot except the first gets a 12 px gap on its left.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            if (i1 > 0) {
                params.leftMargin = 12;
            }

            item.setLayoutParams(params);
            dotContainer.addView(item);
        }


        if (lockFragments.size() != 1) {
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.GONE);
        }


        // A name that is null, empty or the literal text "null" falls back to the serial.
        if (currentLock.getName() != null && !currentLock.getName().equals("") && !currentLock.getName().equals("null")) {
            titleText.setText(currentLock.getName());
        } else {
            titleText.setText(currentLock.getLockSn());
        }

        titleText.setVisibility(View.VISIBLE);
        // Saved for the next call to findCurrentLockIndex.
        previousLockSns.clear();
        for (int i1 = 0; i1 < currentLock.getLockInfos().size(); i1++) {
            previousLockSns.add(currentLock.getLockInfos().get(i1).getLockSn());
        }

        // Dot positions exist only after layout, so the slider is placed in a one-shot layout
        // listener.
        pageIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed on its first layout pass. With one lock it hides the
                // dots; otherwise it positions the slider.
                pageIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (lockFragments.size() <= 1) {
                    pageIndicator.setVisibility(View.INVISIBLE);
                    dotContainer.setVisibility(View.INVISIBLE);
                } else {

                    titleText.setVisibility(View.VISIBLE);
                    dotContainer.setVisibility(View.VISIBLE);
                    pageIndicator.setVisibility(View.VISIBLE);
                    // Example: dots laid out at left 0 and 36 give pageWidth 36, and pos 2 puts
                    // the slider at margin 72.
                    pageWidth = dotContainer.getChildAt(1).getLeft() - dotContainer.getChildAt(0).getLeft();
                    int totalWidth = pageWidth * pos;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageIndicator.getLayoutParams();
                    params.leftMargin = totalWidth;
                    pageIndicator.setLayoutParams(params);
                }

            }
        });
        // A new adapter is built on every call and replaces the old one on the ViewPager.
        fragmentManager = getSupportFragmentManager();
        guideAdapter = new GuideLockAdapter(fragmentManager, lockFragments);
        lockViewPager.setAdapter(guideAdapter);
        lockViewPager.setCurrentItem(pos);
        // Keeps every page alive, so swiping does not recreate the fragments.
        lockViewPager.setOffscreenPageLimit(lockFragments.size());

        // The final visibility uses GONE, overriding the INVISIBLE set earlier in this method.
        if (currentLock.getFirmware_update()) {
            lockUpdateText.setVisibility(View.VISIBLE);
        } else {
            lockUpdateText.setVisibility(View.GONE);
        }
    }


    /**
     * Switches to the lock with the given serial; an empty list or an unknown serial changes
     * nothing.
     */
    private void selectLock(String lockSn) {
        if (currentLock == null || currentLock.getLockInfos().size() == 0) {
            return;
        }
        for (int i = 0; i < currentLock.getLockInfos().size(); i++) {
            String lockId = currentLock.getLockInfos().get(i).getLockSn();
            String lockName = currentLock.getLockInfos().get(i).getName();
            if (lockSn.equals(lockId)) {
                currentLock.setLockSn(lockSn);
                currentLock.setName(lockName);
                // showLock reads this preference back, and because the list is unchanged
                // findCurrentLockIndex then looks the serial up, giving that lock's index.
                PrefUtils.putString("user_current_lock_sn", lockSn);
                showLock(currentLock);
                return;
            }
        }


    }

    /**
     * Chooses the page to show. If the last lock differs from last time and the list did not
     * shrink, the new last lock is chosen; if it shrank, the selected serial is looked up,
     * defaulting to the last index; otherwise the selected serial is looked up, defaulting to 0.
     * Example: previous [A,B] with A selected and new [A,B,C] gives pos 2 and serial C.
     */
    private int findCurrentLockIndex(CurrentLock currentLock) {
        int pos = 0;
        boolean isIn = false;


        // Index of the last lock; the list must not be empty, or the lookup below fails.
        int size = currentLock.getLockInfos().size() - 1;
        int maxPos = 0;

        // 判断当前锁是否在列表存在
        for (int i = 0; i < currentLock.getLockInfos().size(); i++) {
            String lockSn = currentLock.getLockInfos().get(i).getLockSn();
            if (lockSn.equals(currentLockSn)) {
                isIn = true;
            }
        }

        //不在列表中时重置ID
        if (!isIn) {
            // With the serial cleared, the shrink branch keeps the last index and the final branch
            // keeps 0.
            currentLockSn = "";
        }

        // 取列表最后一把锁
        String lockId = currentLock.getLockInfos().get(size).getLockSn();

        // On the first call previousLockSns is empty, so the final branch runs.
        if (previousLockSns.size() != 0 && !previousLockSns.get(previousLockSns.size() - 1).equalsIgnoreCase(lockId)) {
            maxPos = 1;
        }
        if (maxPos != 0) {
            // 最后一把锁有变化：数量未减少时选最后一个
            if (previousLockSns.size() <= currentLock.getLockInfos().size()) {
                currentLockSn = lockId;
                pos = size;
            } else {
                pos = size;
                // The list shrank. The index of the selected serial is looked up in the new list.
                // Example: previous [A,B,C] with B selected, new [A,B] gives pos 1.
                for (int i = 0; i < currentLock.getLockInfos().size(); i++) {
                    if (currentLockSn.equals(currentLock.getLockInfos().get(i).getLockSn())) {
                        pos = i;
                        break;
                    }
                }
            }
        } else {
            // 最后一把锁未变，找当前锁
            for (int i = 0; i < currentLock.getLockInfos().size(); i++) {
                LockInfo lock = currentLock.getLockInfos().get(i);
                // The match ignores case, and the last matching entry wins.
                if (!"".equalsIgnoreCase(currentLockSn) && currentLockSn.equalsIgnoreCase(lock.getLockSn())) {
                    pos = i;
                }
            }
        }

        return pos;
    }

    /**
     * Left empty; this screen handles its codes in its own handler.
     */
    @Override
    protected void handleCommonMessage(Message msg) {

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Passes the push on/off state to every page; does nothing before pages exist or when there
     * are none.
     */
    public void updatePushState(boolean isStart) {
        if (lockFragments == null) {
            return;
        }

        if (lockFragments == null || lockFragments.size() == 0) {
            return;
        }

        for (CurrentLockFragment fragment : lockFragments) {
            fragment.updateRemoteStatus(isStart, Main2Activity.this);
        }

    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Moves the slider with the swipe. Example: pageWidth 36, position 1 and offset 0.5
            // give a margin of 54.
            int leftMargin = (int) (pageWidth * position + pageWidth * positionOffset);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageIndicator.getLayoutParams();
            params.leftMargin = leftMargin;
            pageIndicator.setLayoutParams(params);
        }

        @Override
        public void onPageSelected(int position) {
            // The position indexes the same list the pages were built from, so page and entry
            // always agree.
            LockInfo info = currentLock.getLockInfos().get(position);
            if (info.isFirmware_update()) {
                lockUpdateText.setVisibility(View.VISIBLE);
            } else {
                lockUpdateText.setVisibility(View.GONE);
            }


            currentLockSn = info.getLockSn();
            // Persisted so the choice survives a rebuild or restart.
            PrefUtils.putString("user_current_lock_sn", currentLockSn);

            if (info.getName() != null && !info.getName().equals("") && !info.getName().equals("null")) {
                titleText.setText(info.getName());
            } else {
                titleText.setText(info.getLockSn());
            }


            // Exactly one entry ends up marked as current.
            for (int i = 0; i < currentLock.getLockInfos().size(); i++) {
                if (position == i) {
                    currentLock.getLockInfos().get(i).setCurrentLock(true);
                } else {
                    currentLock.getLockInfos().get(i).setCurrentLock(false);
                }

            }

            lockAdapter.setLockInfos(currentLock.getLockInfos());
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Switches between the empty layout, where pull-to-refresh is on so the user can retry, and
     * the lock layout, where the swipe refresh is hidden and disabled; currentLock must be
     * non-null for the notice check at the end.
     */
    private void updateLockCountView(int lockCount) {
        if (lockCount == 0) {
            // Cleared so the next non-empty list is not compared with serials that were removed.
            previousLockSns.clear();
            String userName = PrefUtils.getString("user_name");
            nameText.setText(userName);
            String currentMobile = PrefUtils.getString("user_current_mobile");
            mobileText.setText(currentMobile);
            String netAvatar = PrefUtils.getString("user_net_avatar");
            avatarView.setImageURI(Uri.parse(netAvatar));

            refreshLayout.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(true);
            emptyLockLayout.setVisibility(View.VISIBLE);
            lockViewPager.setVisibility(View.GONE);
            lockInfoButton.setImageDrawable(getResources().getDrawable(R.mipmap.disable_lock_setting_2));


            lockUpdateText.setVisibility(View.INVISIBLE);
            dotContainer.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            // The list was only shown once an adapter exists, so it is hidden only in that case.
            if (lockAdapter != null) {
                lockInfoList.setVisibility(View.GONE);
                noLockText.setVisibility(View.VISIBLE);

            }

        } else {
            lockInfoList.setVisibility(View.VISIBLE);
            dotContainer.setVisibility(View.VISIBLE);
            noLockText.setVisibility(View.GONE);
            lockInfoButton.setVisibility(View.VISIBLE);
            lockInfoButton.setImageDrawable(getResources().getDrawable(R.mipmap.lock_setting_2));

            refreshLayout.setEnabled(false);
            refreshLayout.setVisibility(View.GONE);
            lockViewPager.setVisibility(View.VISIBLE);
            emptyLockLayout.setVisibility(View.GONE);

            lockInfoList.setVisibility(View.VISIBLE);
            noLockText.setVisibility(View.GONE);
        }

        // The red notice marker follows the list-level flag, whatever the lock count.
        if (currentLock.isHasNotic()) {
            redNotiText.setVisibility(View.VISIBLE);
        } else {
            redNotiText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Copies the chosen entry's fields onto the top-level object; the signal value is turned into
     * a string by concatenation.
     */
    private void applySelectedLockInfo(CurrentLock currentLock, int position) {
        currentLock.setId(currentLock.getLockInfos().get(position).getId());
        currentLock.setLockSn(currentLock.getLockInfos().get(position).getLockSn());
        currentLock.setStatus(currentLock.getLockInfos().get(position).getStatus());
        currentLock.setWifi_rssi("" + currentLock.getLockInfos().get(position).getWifiRssi());
        currentLock.setFirmware_update(currentLock.getLockInfos().get(position).isFirmware_update());
        currentLock.setName(currentLock.getLockInfos().get(position).getName());
    }

    /**
     * Sends the lock-list request with the session id, and with lockId only when a lock is
     * selected; success posts 4145, while an empty body or a failure posts 4146.
     */
    private void onPhonePermissionGranted() {
        requestInProgress = true;
        RequestParams requestParams = new RequestParams();
        requestParams.put("sessionId", sessionId);
        if (!currentLockSn.equals("")) {
            requestParams.put("lockId", currentLockSn);
        }

        httpClient.get(Main2Activity.this, ApiUrls.LOCK_LIST, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset. An empty body is
                // handled like a failure.
                String response = new String(responseBody);
                if (response == null || response.equals("")) {
                    refreshLayout.setRefreshing(false);
                    refreshing = false;
                    handler.sendEmptyMessage(4146);
                    return;
                }
                // Cached per user so the next onCreate can show this list before any network call.
                FileUtils.writeFile(Main2Activity.this, uniqueId + ".txt", response);
                Message message = new Message();
                message.what = 4145;
                // The parsed object is handed to the 4145 case, which applies it.
                message.obj = ResponseParser.parseCurrentLock(response);
                handler.sendMessage(message);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Stops the spinner and the refresh guard before posting 4146, which clears
                // requestInProgress.
                refreshLayout.setRefreshing(false);
                refreshing = false;
                handler.sendEmptyMessage(4146);
            }
        });


    }

    /**
     * Drawer rows and pages come from the same list, so the row position is also the page index;
     * the list is then reloaded with the new serial as lockId.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        lockViewPager.setCurrentItem(position);
        drawerLayout.closeDrawer(Gravity.LEFT);
        currentLockSn = currentLock.getLockInfos().get(position).getLockSn();

        onPhonePermissionGranted();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the task to the background rather than finishing, so the activity and its
            // state stay alive.
            moveTaskToBack(false);
            return flag;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_own_key_btn:
                ToastUtils.openOwnKeys(this, 0);
                break;

            case R.id.slipping_noti_ly:
                drawerLayout.closeDrawer(Gravity.LEFT);
                ToastUtils.openNotifications(Main2Activity.this);
                break;

            case R.id.into_person_center:
                drawerLayout.closeDrawer(Gravity.LEFT);
                ToastUtils.openPersonCenter(Main2Activity.this);
                break;

            case R.id.accout_center:
                drawerLayout.closeDrawer(Gravity.LEFT);
                ToastUtils.openPersonCenter(Main2Activity.this);
                break;

            case R.id.my_own_key_btn:
                drawerLayout.closeDrawer(Gravity.LEFT);
                ToastUtils.openOwnKeys(this, 0);
                break;

            case R.id.btn_lock_info:
                if (currentLock == null) {
                    break;
                }
                for (int i = 0; i < currentLock.getLockInfos().size(); i++) {
                    LockInfo info = currentLock.getLockInfos().get(i);
                    // Opens settings for the entry whose serial matches the selection, ignoring
                    // case; if none matches, nothing opens.
                    if (currentLockSn.equalsIgnoreCase(info.getLockSn())) {
                        ToastUtils.openLockSettings(this, info);
                        break;
                    }
                }

                break;

            case R.id.lock_set_ly:
                // With no locks a toast is shown instead of opening settings.
                if (lockCount == 0) {
                    ToastUtils.showToast("请先绑定门锁");
                } else {
                    for (int i = 0; i < currentLock.getLockInfos().size(); i++) {
                        LockInfo info = currentLock.getLockInfos().get(i);
                        if (currentLockSn.equalsIgnoreCase(info.getLockSn())) {
                            ToastUtils.openLockSettings(this, info);
                            break;
                        }
                    }
                }
                break;

            case R.id.link_android_support:

                // Offline, only a toast is shown and the page is not opened.
                if (!NetworkUtils.isConnected()) {
                    ToastUtils.showToast("网络连接异常");
                    return;
                }

                ToastUtils.openWebPage(this, ApiUrls.SUPPORT_PAGE, 0);
                break;
        }

    }

    /**
     * Coming back to the screen reloads the list when online, or shows the offline banner
     * otherwise.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (NetworkUtils.isConnected()) {
            netStatusLayout.setVisibility(View.GONE);
            onPhonePermissionGranted();
        } else {
            netStatusLayout.setVisibility(View.VISIBLE);
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // The chain goes on to Bluetooth whether or not phone state was granted; deviceId is
            // read only when it was.
            case 4355:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    deviceId = DeviceUtils.getDeviceId();
                }
                if (!hasPermissions(Main2Activity.this, new String[]{"android.permission.BLUETOOTH_ADMIN"})) {
                    askPermissions(4354, new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"});
                } else {
                    onStoragePermissionGranted();
                }
                break;

            case 4354:
                // A second Bluetooth prompt is made under code 4359, which has no case here, and
                // the key check runs without waiting for it.
                askPermissions(4359, new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"});
                onStoragePermissionGranted();
                break;
        }
    }

    /**
     * Runs only when a key record was found: it checks the keystore for the alias deviceId plus
     * uniqueId, and if the key is present it checks the Bluetooth adapter.
     */
    private void onStoragePermissionGranted() {
        if (hasLocalKey) {
            // If deviceId is still null, concatenation makes the alias start with the text "null".
            boolean hasUuid = keyStore.hasKey(deviceId + uniqueId);
            if (!hasUuid) {
                ToastUtils.showToast("未检测到本地钥匙");
                // Missing key: a toast is shown and later checks treat the user as having no local
                // key.
                hasLocalKey = false;
                return;
            } else {
                boolean continued = onBluetoothPermissionGranted();
                if (!continued) {

                }

                return;
            }
        }
    }

    /**
     * True only when the device has a Bluetooth adapter and it is switched on.
     */
    private boolean onBluetoothPermissionGranted() {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Called by pull-to-refresh and by the 0x6024 code; offline it only shows the banner and stops
     * the spinner.
     */
    @Override
    public void onRefresh() {
        if (NetworkUtils.isConnected()) {
            if (!refreshing) {
                refreshing = true;
                // The session id is read again in case it changed since onCreate.
                sessionId = PrefUtils.getString("user_session_id");
                netStatusLayout.setVisibility(View.GONE);
                onPhonePermissionGranted();

            } else {

                refreshLayout.setRefreshing(false);
                refreshing = true;
            }
        } else {
            netStatusLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            refreshing = false;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A type extra of 0x44 carrying a non-empty lockSn selects that lock without a network
        // request.
        int type = intent.getIntExtra("type", 0);
        if (type == 0x44) {
            String lockId = intent.getStringExtra("lockSn");
            if (lockId != null && !lockId.equals("")) {
                selectLock(lockId);
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in bindMessageHandler.
        if (mainReceiver != null) {
            unregisterReceiver(mainReceiver);
        }


    }

    /**
     * Maps each broadcast action either to a handler code or to a dialog on the activity.
     */
    class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.quaravio.silk.system.action.LOCAL_UNLOCK".equals(action)) {
                Message message = new Message();
                message.obj = intent.getStringExtra("cn.quaravio.silk.LOCAL_UNLOCK_RESULT_INFO");
                // The unlock result text is passed as the message object.
                message.what = 0x7008;
                handler.sendMessage(message);
            } else if ("cn.quaravio.silk.UPDATE_LOCK_STATUS".equals(action)) {
                handler.sendEmptyMessage(0x6024);
            } else if ("cn.quaravio.silk.WARNING_SHOW_ACTION".equals(action)) {
                // Any open dialog is dismissed before the remote message's title and content are
                // shown.
                Main2Activity.this.dismissDialog();
                RemoteMessage remoteMessage = (RemoteMessage) intent.getSerializableExtra("remote");
                String[] message = new String[]{remoteMessage.getTitle(), remoteMessage.getContent()};
                Main2Activity.this.showDefaultDialog(remoteMessage.getType(), message);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // "networkInfo" is the key the platform uses for the network info extra in
                // connectivity broadcasts.
                NetworkInfo info = intent.getParcelableExtra("networkInfo");
                if (info == null) {
                    return;
                }

                NetworkInfo.State state = info.getState();
                // A connected and available Wi-Fi or mobile network posts 20482; other connected
                // types post nothing, and any other state posts 20481.
                if (NetworkInfo.State.CONNECTED == state && info.isAvailable()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Main2Activity.this.handler.sendEmptyMessage(20482);
                    }
                } else {
                    Main2Activity.this.handler.sendEmptyMessage(20481);
                }

                return;
            } else if ("SYSTEM_LOCK_CLOSE_TEST".equals(action)) {
                // The content and lock extras are shown together in one dialog.
                String content = intent.getStringExtra("content");
                String lock = intent.getStringExtra("lock");
                String[] messages = new String[]{content, lock};
                Main2Activity.this.showDefaultDialog(24651, messages);
            }


        }
    }
}
