/*
 * Lists the time zones available for a lock, lets the user pick one, and sends the chosen offset
 * to the lock over Bluetooth. It then reports the result to a host listener. onCreate reads the
 * arguments that newInstance packed, onCreateView binds the views and builds the list adapter, and
 * onActivityCreated runs refreshZones, which needs both the arguments and the adapter in place.
 * Tapping a row makes it the only row flagged as current and stores its offset in timeZoneValue.
 * The confirm view writes that offset into lockInfo's zone, then sends either a zone-only command
 * with a loading dialog (automatic time) or a full date-time command (manual time). updateZones
 * lets the host push new data without recreating the fragment.
 */
package cn.quaravio.silk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.adapter.TimeZoneAdapter;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.TimeXone;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.service.BluetoothService;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;

public class PTimeXoneSetFragment extends BasePFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Set through setListener; onClick calls it directly, so it must be assigned before the user
     * can tap the back or confirm view.
     */
    private OnTimeXoneActionListener listener;
    private ListView zoneList;
    private ArrayList<TimeXone> timeXones;
    private ImageView backImage;
    private TextView checkVersionView;
    /**
     * Last row known to be current, either found by refreshZones or set by onItemClick; the back
     * button overwrites it with the lock's stored zone.
     */
    private TimeXone selectedZone;
    private TimeZoneAdapter zoneAdapter;
    private LockInfo lockInfo;
    private boolean autoAdjustTime;
    private LottieAnimationView loadingAnimation;
    private LinearLayout loadingLayout;
    /**
     * Compile-time constant so it can serve as a switch label in showLoadingDialog, where it is
     * the only code that reveals the loading layout.
     */
    private final int loadingCode = 200;
    /**
     * Created lazily together with dialogView and cleared together with it in
     * dismissLoadingDialog.
     */
    private Dialog loadingDialog;
    private View dialogView;
    /**
     * Date and time snapshot used only by the manual-time branch of onClick; its zone offset is
     * overwritten with timeZoneValue before its fields are sent.
     */
    private TimeXone zone;
    /**
     * Offset that the confirm view sends. It is 8 only until refreshZones replaces it with the
     * lock's stored offset, and row taps change it after that.
     */
    private int timeZoneValue = 8;

    /**
     * Packs the lock, the zone list, the current zone and the auto-adjust flag under the same keys
     * that onCreate reads back, so the objects must be Serializable.
     */
    public static PTimeXoneSetFragment newInstance(LockInfo lockInfo, ArrayList<TimeXone> timeXones, boolean isAutoAdjustTime, TimeXone zone) {
        Bundle args = new Bundle();
        args.putSerializable("LockInfo", lockInfo);
        args.putSerializable("TimeXones", timeXones);
        args.putSerializable("TimeXone", zone);
        args.putBoolean("isAutoAdjustTime", isAutoAdjustTime);
        PTimeXoneSetFragment fragment = new PTimeXoneSetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because both onCreate (data) and onCreateView (adapter) have completed by this
        // point in the lifecycle.
        refreshZones();
    }

    public void setListener(OnTimeXoneActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments these fields stay null, and refreshZones and onClick read them, so the
        // fragment depends on being created through newInstance.
        if (getArguments() != null){
            timeXones = (ArrayList<TimeXone>) getArguments().getSerializable("TimeXones");
            lockInfo = (LockInfo) getArguments().getSerializable("LockInfo");
            autoAdjustTime = getArguments().getBoolean("isAutoAdjustTime");
            zone = (TimeXone) getArguments().getSerializable("TimeXone");
        }
    }

    /**
     * zone is stored after refreshZones, which never reads it; it is only used later when the
     * confirm view is clicked in manual mode.
     */
    public void updateZones(ArrayList<TimeXone> timeXones, TimeXone zone, boolean isAutoAdjustTime) {
        this.timeXones = timeXones;
        autoAdjustTime = isAutoAdjustTime;
        refreshZones();
        this.zone= zone;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ptime_xone_set, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Closes any open loading dialog before the views go away, so the dialog is not left
        // showing over a destroyed view.
        dismissLoadingDialog();
        super.onDestroyView();
    }

    private void bindViews(View view) {
        zoneList = (ListView) view.findViewById(R.id.listview);
        checkVersionView = (TextView) view.findViewById(R.id.check_version);
        checkVersionView.setOnClickListener(this);
        backImage = (ImageView) view.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);

        // The adapter starts with the argument list; refreshZones and onItemClick later push
        // changes through updateData.
        zoneAdapter = new TimeZoneAdapter(getActivity(), timeXones);
        zoneList.setAdapter(zoneAdapter);
        zoneList.setOnItemClickListener(this);

    }

    /**
     * Closes the loading dialog, resets timeZoneValue to the lock's stored offset, and picks the
     * flagged row. If several rows are flagged, the last one wins; if none is, selectedZone keeps
     * its previous value.
     */
    private void refreshZones() {
        dismissLoadingDialog();
        timeZoneValue = lockInfo.getTimeZone().getTimeZone();
        for (TimeXone timeXone: timeXones){
            if (timeXone.isCurrentZone()){
                selectedZone = timeXone;
            }
        }
        zoneAdapter.updateData(timeXones);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.durian_back_image:
                // Back discards the row choice by reverting to the lock's stored zone before
                // notifying the host.
                selectedZone = lockInfo.getTimeZone();
                listener.onTimeZoneAction(selectedZone, LockSetOpt.LOCK_SET_TIME_ZONE, true, false);
                break;
            case R.id.check_version:
                // The chosen offset is written into the lock's zone object before either command,
                // so both listener callbacks below receive the updated zone.
                lockInfo.getTimeZone().setTimeZone(timeZoneValue);
                if (autoAdjustTime){
                    // Automatic mode sends only the offset and shows the loading dialog with code
                    // 200 (loadingCode). The dialog stays until refreshZones or onDestroyView
                    // dismisses it.
                    BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(),
                            3,
                            27,
                            CommandBuilder.buildTimeZoneCommand(timeZoneValue));
                    showLoadingDialog(200);
                    listener.onAutoTimeZoneSaved(lockInfo.getTimeZone(), false, true);
                } else {
                    // Manual mode sends a full date-time command from zone's fields, with the day
                    // passed as getDay() minus one; for example, a stored day of 15 goes out as
                    // 14.
                    zone.setTimeZone(timeZoneValue);
                    BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(),
                            3,
                            25,
                            CommandBuilder.buildDateTimeCommand(
                                    zone.getTimeZone(),
                                    zone.getYear(),
                                    zone.getMonth(),
                                    zone.getDay()-1,
                                    zone.getHour(),
                                    zone.getMinute(),
                                    zone.getSeconds()));
                    listener.onTimeZoneSaved(lockInfo.getTimeZone(),LockSetOpt.LOCK_SET_TIME_ZONE, true, false);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clearing every flag first leaves exactly one row marked current after the tap.
        for (TimeXone zone : timeXones){
            zone.setCurrentZone(false);
        }
        selectedZone = timeXones.get(position);
        selectedZone.setCurrentZone(true);
        // For example, tapping a row whose getTimeZone() is 9 sets timeZoneValue to 9; nothing
        // reaches the lock until the confirm view is clicked.
        timeZoneValue = selectedZone.getTimeZone();
        zoneAdapter.updateData(timeXones);

    }


    /**
     * Implemented by the host; the boolean flags are passed through as given, and their meaning is
     * decided by the host.
     */
    public interface OnTimeXoneActionListener{
        void onTimeZoneAction(TimeXone timeXone,  LockSetOpt lockSetOpt, boolean sendCmd, boolean warit);
        void onTimeZoneSaved(TimeXone timeXone, LockSetOpt lockSetOpt, boolean sendCmd, boolean warit);
        void onAutoTimeZoneSaved(TimeXone timeXone, boolean timeFresh, boolean refreshTimeZone);

    }

    private void dismissLoadingDialog() {
        // A dialog already closed another way, such as by an outside touch, fails isShowing, so it
        // and dialogView are kept and showLoadingDialog reuses them.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
            dialogView = null;
        }
    }

    private void showLoadingDialog(int stateCode) {
        // A state code of 0 shows nothing.
        if (stateCode == 0) return;
        int width;
        int hight;
        // The dialog is built only when dialogView is null; the screen width in pixels becomes the
        // content view's width.
        if (dialogView == null) {
            dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.item_auth_warit_resul_dialog, null);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay()
                    .getMetrics(dm);
            width = dm.widthPixels;
            hight = dm.heightPixels;
            loadingDialog = new Dialog(getActivity(), R.style.popup_dialog);
            Window window = loadingDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            //       将属性设置给窗体
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            loadingDialog.setCanceledOnTouchOutside(true); // 外部点击取消
            loadingDialog.setCancelable(true);
            // Android requires window features to be requested before setContentView, so this call
            // must stay above it.
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            loadingDialog.setContentView(dialogView, new ViewGroup.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // The loading layout is hidden on every show and revealed only for loadingCode; any other
        // non-zero code shows the dialog with it hidden.
        loadingLayout = (LinearLayout) dialogView.findViewById(R.id.loading_ly);
        loadingLayout.setVisibility(View.GONE);
        loadingAnimation = (LottieAnimationView) dialogView.findViewById(R.id.animation_view_2);
        switch (stateCode) {
            case loadingCode:
                loadingLayout.setVisibility(View.VISIBLE);
                startLoadingAnimation();
                break;
        }
        loadingDialog.show();
    }

    private void startLoadingAnimation() {
        // Cancelling first means a repeated show restarts the looped animation from the asset
        // rather than continuing the previous run.
        if(loadingAnimation.isAnimating()){
            loadingAnimation.cancelAnimation();
        }
        loadingAnimation.setAnimation("remote_task_loading.json");
        loadingAnimation.loop(true);
        loadingAnimation.playAnimation();
    }
}
