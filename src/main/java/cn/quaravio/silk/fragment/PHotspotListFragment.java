/*
 * Fragment that shows the Wi-Fi hotspots reported for a lock, a switch that turns the lock's Wi-Fi
 * on or off, the currently configured hotspot row and a password or connecting dialog. Data comes
 * in through the newInstance arguments read in onCreate or later through updateData, and
 * updateWifiViews renders lockInfo and the hotspots list, with refreshList and syncHotspotEntry
 * keeping the list and the configured hotspot in step. User actions change lockInfo, send commands
 * with BluetoothService.sendCommand and report to the HotspotListener, which is dereferenced
 * without a null check, so setListener must be called before any click or toggle. onCreateView
 * must bind the views before onActivityCreated or updateData touches them.
 */
package cn.quaravio.silk.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.Hotspot;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.TimeXone;
import cn.quaravio.silk.enums.HotSpotOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.view.PopupDialog;
import cn.quaravio.silk.view.ToggleButton;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;

/**
 * One instance is the click, focus, item-click and toggle listener for every wired view, so
 * onClick and onFocusChange dispatch on the view id.
 */
public class PHotspotListFragment extends BasePFragment implements View.OnClickListener,View.OnFocusChangeListener,AdapterView.OnItemClickListener, ToggleButton.OnToggleChangedListener {
    private TextView loadingText;
    /**
     * Dialog mode for showDialog that shows the connecting animation, while mode 100 shows the
     * password entry.
     */
    private final int connectingCode = 200;
    private EditText passwordEdit;
    private TextView confirmButton;
    private LinearLayout normalLayout;
    private LinearLayout dialogLoadingLayout;
    private LottieAnimationView lottieView;
    private TextView cancelButton;
    private ImageView rssiIcon;
    private TextView retryButton;
    private TextView wifiLoadStatus;
    private View dialogView;
    private PopupDialog editHotspotDialog;
    /**
     * Read by the eye button branch in onClick to decide which way togglePasswordVisibility flips,
     * and updated only there.
     */
    private boolean passwordVisible;
    private HotspotAdapter adapter;
    private ListView hotspotListView;
    /**
     * HotspotAdapter reads this field on every call, so replacing it in onCreate or updateData is
     * picked up by the next notifyDataSetChanged.
     */
    private ArrayList<Hotspot> hotspots = new ArrayList<>();
    private ToggleButton wifiSwitch;
    private RelativeLayout wifiSetLayout;
    private RelativeLayout loadingLayout;
    private RelativeLayout eyeLayout;
    private ImageView showPwdIcon;
    private TextView wifiNameText;
    private ImageView backImage;
    private HotspotListener listener;
    /**
     * Default object so rendering works when no LockInfo argument was supplied.
     */
    private LockInfo lockInfo = new LockInfo();
    /**
     * Either the row the user tapped or, after each updateWifiViews, the hotspot stored in
     * lockInfo.
     */
    private Hotspot selectedHotspot;
    private ImageView loadingIcon;
    private AnimationDrawable rocketAnimation;
    private ImageView viewIcon;
    private TextView dialogWifiName;
    private LinearLayout emptyLayout;
    private LinearLayout forbiddenLayout;
    private LinearLayout normalWifiLayout;
    private LinearLayout addWifiLayout;
    /**
     * Set by onFocusChange and used by togglePasswordVisibility to decide whether to move the
     * cursor.
     */
    private boolean passwordFocused;
    private final String TAG = HotspotAdapter.class.getSimpleName();
    private TextView addWifiButton;

    public void setListener(HotspotListener listener){
        this.listener = listener;
    }
    /**
     * This fragment passes needSync/needSave as (true,false) for back, (false,false) for adding a
     * network and (false,true) for lock and list changes.
     */
    public interface HotspotListener{
        void onHotspotOpt(HotSpotOpt optType,boolean needSync,boolean needSave);
         void onHotspotOptWithInfo(HotSpotOpt optType, LockInfo lock,boolean needSync,boolean needSave);
         void onLockInfoChanged(LockInfo lock, boolean needSync, boolean needSave);
         void onHotspotListChanged(LockInfo lock, ArrayList<Hotspot> hotspots, boolean needSync, boolean needSave);
    }
    /**
     * Both values travel as Serializable under the keys "HotSpots" and "LockInfo", which onCreate
     * reads back.
     */
    public static PHotspotListFragment newInstance(ArrayList<Hotspot> hotspotArrayList, LockInfo lockInfo){
        Bundle args = new Bundle();
        args.putSerializable("HotSpots",hotspotArrayList);
        args.putSerializable("LockInfo",lockInfo);
        PHotspotListFragment fragment = new PHotspotListFragment();
        fragment.setArguments(args);
        return  fragment;
    }
    public PHotspotListFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bundle or null entry keeps the empty list and fresh LockInfo from the field
        // initialisers.
        if(getArguments()!=null){
            ArrayList<Hotspot> tmp = (ArrayList<Hotspot>) getArguments().getSerializable("HotSpots");
            if(tmp!=null) hotspots = tmp;

            LockInfo tmpInfo = (LockInfo) getArguments().getSerializable("LockInfo");
            if(tmpInfo!=null) lockInfo = tmpInfo;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: updateWifiViews ends with hideLoading, and updateLoadingState then
        // restarts the spinner and disables the switch while Wi-Fi is enabled, so swapping the
        // last two calls would hide the spinner just started.
        super.onActivityCreated(savedInstanceState);
        enableWifiSwitch();
        updateWifiViews();
        updateLoadingState();
    }
    /**
     * Dismisses any open dialog and re-enables retry before rendering, then finishes by refreshing
     * the list and stopping the loading indicator. The visibility chosen from isSetAp is
     * overwritten by the hotspot-name check below, so the name check decides the final state of
     * wifiSetLayout.
     */
    private void updateWifiViews(){
        retryButton.setEnabled(true);
        dismissEditHotspotDialog();
        if(lockInfo.isWifiEnable()) {
            normalWifiLayout.setVisibility(View.VISIBLE);
            forbiddenLayout.setVisibility(View.GONE);
            wifiSwitch.toggleOn();
            if(lockInfo.isSetAp()) {
                wifiSetLayout.setVisibility(View.VISIBLE);
            }else {
                wifiSetLayout.setVisibility(View.GONE);
            }
            selectedHotspot = lockInfo.getHotspot();
            if(selectedHotspot!=null&&!TextUtils.isEmpty(selectedHotspot.getHotSpotName())) {
                wifiSetLayout.setVisibility(View.VISIBLE);
                wifiNameText.setText(selectedHotspot.getHotSpotName());
                // The eye icon shows only for status 0 or 1, the same statuses for which onClick
                // refuses to reopen the password dialog on the configured row.
                if(selectedHotspot.getStatus()==0||selectedHotspot.getStatus()==1){
                    viewIcon.setVisibility(View.VISIBLE);
                }else {
                    viewIcon.setVisibility(View.INVISIBLE);
                }
            }else{
                wifiSetLayout.setVisibility(View.GONE);
            }
        }else {
            wifiSwitch.toggleOff();
            wifiSetLayout.setVisibility(View.GONE);
            normalWifiLayout.setVisibility(View.GONE);
            forbiddenLayout.setVisibility(View.VISIBLE);
        }
        refreshList();
        hideLoading();
    }

    private void enableWifiSwitch() {
        wifiSwitch.setEnabled(true);
    }

    /**
     * Loops over every scan entry without breaking, so if several share the selected name the last
     * one sets the header signal icon. When none matches, the selected hotspot has status 0 or 1
     * and an AP is set, it is appended so it stays visible.
     */
    private void syncHotspotEntry(){
        if(selectedHotspot != null&&hotspots!=null&&hotspots.size()!=0) {
             boolean contain = false;
            for(Hotspot h:hotspots){
                if(h.getHotSpotName().equals(selectedHotspot.getHotSpotName())){
                    int value = h.getRssi();
                    int authMode = h.getAuthMode();
                    setRssiIcon(rssiIcon,value,authMode);
                    contain = true;
                }
            }
            // With authMode 2 and rssi -100, setRssiIcon fails both the >= -65 and > -80 tests and
            // shows p_wifi_1_1_icon, the weakest locked icon.
            if(!contain&&(selectedHotspot.getStatus()==0||selectedHotspot.getStatus()==1)&&lockInfo.isSetAp()) {
                selectedHotspot.setAuthMode(2);
                selectedHotspot.setRssi(-100);
                // The same object held by lockInfo is added, so later changes to it show in both
                // the list and lockInfo.
                hotspots.add(selectedHotspot);
                setRssiIcon(rssiIcon,selectedHotspot.getRssi(),selectedHotspot.getAuthMode());
                TimeXone timeXone = lockInfo.getTimeZone();
                // Sends the time-zone command built from lockInfo's time zone through the
                // Bluetooth service, with the numeric arguments passed through as given.
                BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(),3,27, CommandBuilder.buildTimeZoneCommand(timeXone.getTimeZone()));
            }
        }
    }
    /**
     * Empty or null lists show the empty layout and leave the adapter untouched.
     */
    private void refreshList(){
        if(hotspots==null||hotspots.size()==0){
            emptyLayout.setVisibility(View.VISIBLE);
            hotspotListView.setVisibility(View.GONE);
        }else{
            // Syncing must come before measuring because it may append an entry, and
            // measureListHeight sizes the list from its current length.
            syncHotspotEntry();
            measureListHeight(hotspotListView,hotspots);
            emptyLayout.setVisibility(View.GONE);
            hotspotListView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * rocketAnimation stays null until updateLoadingState has started it once.
     */
    private void hideLoading(){
        if(rocketAnimation !=null)
            rocketAnimation.stop();
        loadingIcon.setVisibility(View.GONE);
        wifiLoadStatus.setText(R.string.p_wifi_list_result);
    }
    /**
     * While Wi-Fi is enabled the switch is locked until updateData or setWifiSwitchState
     * re-enables it. When Wi-Fi is disabled, the indicator is reset only if an animation was ever
     * created.
     */
    private void updateLoadingState(){
        if(lockInfo.isWifiEnable()) {
            wifiLoadStatus.setText(R.string.p_wifi_list_loading);
            loadingIcon.setBackgroundResource(R.drawable.text_waite_remote_task);
            // getBackground returns the drawable just set, and the cast requires that resource to
            // be an animation drawable.
            rocketAnimation = (AnimationDrawable) loadingIcon.getBackground();
            rocketAnimation.start();
            loadingIcon.setVisibility(View.VISIBLE);
            wifiSwitch.setEnabled(false);
        }else {
            wifiSwitch.setEnabled(true);
            if(rocketAnimation !=null) {
                loadingIcon.setVisibility(View.GONE);
                rocketAnimation.stop();
                wifiLoadStatus.setText(R.string.p_wifi_list_result);
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_photspot_list,container,false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Closes the popup before the views it depends on are torn down.
        dismissEditHotspotDialog();
        super.onDestroyView();
    }

    /**
     * Keeps the given references rather than copies, then re-renders; it does not restart the
     * spinner, so the view ends in its loaded state.
     */
    public void updateData(LockInfo lock,ArrayList<Hotspot> hotspotList){
        lockInfo = lock;
        hotspots = hotspotList;
        enableWifiSwitch();
        updateWifiViews();
    }

    /**
     * Must run before any rendering method, since every view field and the adapter are created
     * here.
     */
    private void bindViews(View v){
        emptyLayout = (LinearLayout) v.findViewById(R.id.scan_wifi_empty_ly);
        forbiddenLayout = (LinearLayout) v.findViewById(R.id.forbidden_wifi_ly);
        normalWifiLayout = (LinearLayout) v.findViewById(R.id.normal_wifi_ly);
        wifiLoadStatus = (TextView) v.findViewById(R.id.wifi_load_status);
        addWifiLayout = (LinearLayout) v.findViewById(R.id.add_wifi_ly);
        addWifiButton = (TextView) v.findViewById(R.id.add_wifi_btn);
        retryButton = (TextView) v.findViewById(R.id.retry_scan);
        // Html.fromHtml colours the middle word of the retry prompt through the font tag.
        retryButton.setText(Html.fromHtml("请 <font color='#157EFB'>重试</font> 或添加网络"));
        retryButton.setOnClickListener(this);
        addWifiLayout.setOnClickListener(this);
        loadingIcon = (ImageView) v.findViewById(R.id.waite_index);
        viewIcon = (ImageView) v.findViewById(R.id.view_icon);
        rssiIcon = (ImageView) v.findViewById(R.id.wifi_rssi);
        loadingLayout = (RelativeLayout) v.findViewById(R.id.loading_ly);
        hotspotListView = (ListView) v.findViewById(R.id.list_ly);
        hotspotListView.setOnItemClickListener(this);
        adapter = new HotspotAdapter();
        hotspotListView.setAdapter(adapter);
        wifiSwitch = (ToggleButton) v.findViewById(R.id.btn_wifi_on_off);
        wifiSwitch.setOnToggleChanged(this);
        wifiSetLayout = (RelativeLayout) v.findViewById(R.id.wifi_set);
        wifiSetLayout.setOnClickListener(this);
        wifiNameText = (TextView) v.findViewById(R.id.wifi_name_tx);
        backImage = (ImageView) v.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes hotspots directly because the list has no header rows.
        selectedHotspot = hotspots.get(position);
        // authMode 2 needs a password, so the dialog opens in entry mode 100; other modes clear
        // any text left in a previous dialog so saveHotspot stores an empty password.
        if(selectedHotspot.getAuthMode() ==2){
            showDialog(100);
        }else { //无需密码直接进行保存并绑定
            if(passwordEdit != null)
                passwordEdit.setText("");
            saveHotspot();
        }
    }
    /**
     * References are cleared only when the dialog is showing; a dialog already cancelled by an
     * outside touch keeps its dialogView, and the next showDialog reuses it.
     */
    private void dismissEditHotspotDialog(){
        if (editHotspotDialog != null) {
            if (editHotspotDialog.isShowing()) {
                editHotspotDialog.dismiss();
                editHotspotDialog = null;
                dialogView = null;
            }
        }
    }
    /**
     * Builds the dialog once per dialogView and then switches between entry mode 100 and
     * connectingCode. Any other type shows the normal layout with no keyboard. selectedHotspot
     * must be non-null because its name labels the dialog.
     */
    private void showDialog(int type){
        if (dialogView == null) {
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.item_edit_hotspot_dialog, null);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            editHotspotDialog = new PopupDialog(getActivity(), R.style.popup_dialog);
            Window window = editHotspotDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            editHotspotDialog.setCanceledOnTouchOutside(true);
            editHotspotDialog.setCancelable(true);
            editHotspotDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The content is as wide as the screen in pixels, matching the MATCH_PARENT window
            // width set above.
            editHotspotDialog.setContentView(dialogView, new ViewGroup.LayoutParams((int) (screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the password field inside this dialog window
            // receive the soft keyboard.
            editHotspotDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // The inner views are looked up on every call because editHotspotDialog and dialogView may have been
        // rebuilt since the last call.
        normalLayout = (LinearLayout) dialogView.findViewById(R.id.normal_ly);
        normalLayout.setVisibility(View.VISIBLE);
        dialogLoadingLayout = (LinearLayout) dialogView.findViewById(R.id.loading_ly);
        dialogLoadingLayout.setVisibility(View.GONE);
        loadingText = (TextView) dialogView.findViewById(R.id.text_loading);
        eyeLayout = (RelativeLayout) dialogView.findViewById(R.id.eye_ly);
        eyeLayout.setOnClickListener(this);
        showPwdIcon = (ImageView) dialogView.findViewById(R.id.show_pwd);
        lottieView = (LottieAnimationView) dialogView.findViewById(R.id.animation_view_2);
        dialogWifiName = (TextView) dialogView.findViewById(R.id.wifi_name_ly);
        passwordEdit = (EditText)dialogView.findViewById(R.id.user_wifi_edit);
        cancelButton = (TextView) dialogView.findViewById(R.id.cancel_btn);
        confirmButton = (TextView) dialogView.findViewById(R.id.confirm_btn);
        passwordEdit.setOnFocusChangeListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        dialogWifiName.setText(selectedHotspot.getHotSpotName());
        switch (type){
            case 100:
                editHotspotDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                normalLayout.setVisibility(View.VISIBLE);
                dialogLoadingLayout.setVisibility(View.GONE);
                // A stored password is prefilled only when non-empty; otherwise the field keeps
                // whatever a reused dialogView already held.
                if(selectedHotspot.getHotSpotPwd()!=null&&!selectedHotspot.getHotSpotPwd().equals(""))
                    passwordEdit.setText(selectedHotspot.getHotSpotPwd());
                KeyboardUtils.showKeyboard(passwordEdit,getActivity());
                break;
            case connectingCode:
                normalLayout.setVisibility(View.GONE);
                dialogLoadingLayout.setVisibility(View.VISIBLE);
                loadingText.setText(R.string.p_user_wifi_connecting);
                startConnectingAnimation();
                break;
        }
        editHotspotDialog.show();
    }

    @Override
    public void onToggleChanged(View toggleButton, boolean value) {
        lockInfo.setWifiEnable(value);
        if(value){
            BluetoothService.sendCommand(getActivity().getApplicationContext(),3,21,CommandBuilder.buildLockInfoCommand(5,lockInfo));
            showWifiEnabledState();
            updateLoadingState();
        }else {
            // 清除之前的数据
            hotspots.clear();
            adapter.notifyDataSetChanged();
            BluetoothService.sendCommand(getActivity().getApplicationContext(),3,21,CommandBuilder.buildLockInfoCommand(5,lockInfo));
            Hotspot h = lockInfo.getHotspot();
            if(h!=null) {
                // 101 is neither 0 nor 1, so syncHotspotEntry will not re-append this entry and
                // tapping the configured row opens the password dialog.
                h.setStatus(101);
                updateWifiViews();
            }
            wifiSwitch.setEnabled(false);
        }
        listener.onHotspotListChanged(lockInfo,hotspots,false,true);
    }
    /**
     * Re-enables the switch that onToggleChanged or updateLoadingState locked, then shows the
     * given state.
     */
    public void setWifiSwitchState(boolean value){
        wifiSwitch.setEnabled(true);
        if(value)
            wifiSwitch.toggleOn();
        else
            wifiSwitch.toggleOff();
    }
    /**
     * Gives immediate feedback before scan data arrives, hiding the configured row until
     * updateWifiViews renders it again.
     */
    private void showWifiEnabledState(){
        normalWifiLayout.setVisibility(View.VISIBLE);
        forbiddenLayout.setVisibility(View.GONE);

        loadingLayout.setVisibility(View.VISIBLE);
        wifiSetLayout.setVisibility(View.GONE);
        viewIcon.setVisibility(View.INVISIBLE);
        wifiLoadStatus.setVisibility(View.VISIBLE);
        hotspotListView.setVisibility(View.VISIBLE);
    }

    private void startConnectingAnimation() {
        // Any running animation is cancelled before its source is replaced so the loop restarts
        // cleanly.
        if (lottieView.isAnimating())//如果动画正在播放，先停止
            lottieView.cancelAnimation();
        lottieView.setAnimation("remote_task_loading.json");
        lottieView.loop(true);
        lottieView.playAnimation();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.durian_back_image:
                listener.onHotspotOpt(HotSpotOpt.BACK_TO_MAIN,true,false);
                break;
            case R.id.confirm_btn:
                saveHotspot();
                break;
            case R.id.wifi_set:
                // The password dialog reopens only for hotspots whose status is not 0 or 1.
                if(selectedHotspot.getStatus()!=0&&selectedHotspot.getStatus()!=1)
                    showDialog(100);
                break;
            case R.id.add_wifi_ly:
                listener.onHotspotOptWithInfo(HotSpotOpt.HOTSPOT_SET,lockInfo,false,false);
                break;
            case R.id.retry_scan:
                // Requests a new scan with no payload; retry stays disabled until updateWifiViews
                // re-enables it when data arrives.
                BluetoothService.sendCommand(getActivity().getApplicationContext(),3,19,null);
                retryButton.setEnabled(false);
                break;
            case R.id.eye_ly:
                if(passwordVisible)
                    togglePasswordVisibility(false);
                else
                    togglePasswordVisibility(true);
                break;
            case R.id.cancel_btn:
                dismissEditHotspotDialog();
                break;
        }
    }
    /**
     * An absent or empty field stores "" as the password. The hotspot becomes lockInfo's AP and
     * setAp is forced true, so the cached flag written next is always true here. After sending the
     * lock info and notifying the listener with needSave true, the entry dialog gives way to the
     * connecting dialog.
     */
    private void saveHotspot() {
        if(passwordEdit != null&&!TextUtils.isEmpty(passwordEdit.getText().toString())){
            selectedHotspot.setHotSpotPwd(passwordEdit.getText().toString());
        }else{
            selectedHotspot.setHotSpotPwd("");
        }
        lockInfo.setHotspot(selectedHotspot);
        lockInfo.setSetAp(true);
        // 缓存开关值
        PrefUtils.putBoolean("manage_wifi_ap",lockInfo.isSetAp());
        BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 21, CommandBuilder.buildLockInfoCommand(9, lockInfo));
        listener.onLockInfoChanged(lockInfo,false,true);
        dismissEditHotspotDialog();
        // dismissEditHotspotDialog cleared dialogView, so showDialog builds a fresh dialog for the
        // connecting state instead of reusing the password layout.
        showDialog(connectingCode);
    }

    /**
     * Inflates every row fresh (null convertView), measures each with unspecified size specs and
     * sums the heights, then adds one divider per gap. For example, 3 rows of 120px with 2px
     * dividers give 360 + 2*2 = 364px. getCount equals list.size because the adapter reads the
     * same hotspots field.
     */
    private void measureListHeight(ListView listView, ArrayList<Hotspot> list) {
        HotspotAdapter adapter = (HotspotAdapter) listView.getAdapter();
        int totalHeight = 0;
        int count = list.size();
        for (int index = 0; index < count; index++) {
            View listItem = adapter.getView(index, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight+ (listView.getDividerHeight() * (listView.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Changing the transformation can move the cursor, so it is put back at the end of the text,
     * but only while the field has focus and holds text.
     */
    private void togglePasswordVisibility(boolean visible) {
        int length = passwordEdit.getText().toString().length();
        if(visible) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPwdIcon.setImageResource(R.mipmap.open_eye_icon);
            passwordVisible = true;
        }else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPwdIcon.setImageResource(R.mipmap.close_eye_icon);
            passwordVisible = false;
        }
        if(passwordFocused&&length!=0)
            passwordEdit.setSelection(length);
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()){
            case R.id.user_wifi_edit:
                passwordFocused = hasFocus;
                break;
        }
    }

    /**
     * Item ids are just positions, and every method reads the outer hotspots field directly.
     */
    class HotspotAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return hotspots.size();
        }

        @Override
        public Object getItem(int i) {
            return hotspots.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Recycled rows reuse the ViewHolder stored in their tag instead of repeating the
            // findViewById lookups.
            if(view==null){
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.p_hotspot_list_item,null);
                viewHolder.nameText = (TextView) view.findViewById(R.id.wifi_name_ly);
                viewHolder.rssiView = (ImageView) view.findViewById(R.id.wifi_rssi);
                view.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) view.getTag();
            }
            Hotspot hotspot = hotspots.get(i);
            viewHolder.nameText.setText(hotspot.getHotSpotName());
            Log.i(TAG,"wifi 信号 "+hotspot.getRssi());
            int value = hotspot.getRssi();
            int authMode = hotspot.getAuthMode();
            setRssiIcon(viewHolder.rssiView,value,authMode);
            return view;
        }
        private class ViewHolder{
            TextView nameText;
            ImageView rssiView;
        }
    }
    /**
     * authMode 2 selects the _1 icon set and any other mode the plain set. Signal levels map >=
     * -65 to three bars, -66 to -79 to two and -80 or lower to one. For example, -70 gives two
     * bars and -80 gives one, since it fails > -80.
     */
    private void setRssiIcon(ImageView rssiIcon,int rssi,int authMode){
        if(authMode == 2) {
            if (rssi >= -65) {
                rssiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_wifi_3_1_icon));
            } else if (rssi < -65 && rssi > -80) {
                rssiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_wifi_2_1_icon));
            } else{
                rssiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_wifi_1_1_icon));
            }
        }else {
            if (rssi >= -65) {
                rssiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_wifi_3_icon));
            } else if (rssi < -65 && rssi > -80) {
                rssiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_wifi_2_icon));
            } else{
                rssiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.p_wifi_1_icon));
            }
        }
    }
}
