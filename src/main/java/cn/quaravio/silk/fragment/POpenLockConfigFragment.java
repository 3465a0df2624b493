/*
 * Shows two switches for the lock's remote-open and log-upload settings and writes each change to
 * the lock through BluetoothService. refreshToggles sets both switches from lockInfo, once when
 * the activity is created and again whenever the host supplies new data through setLockInfo. A
 * switch change first updates the matching flag on lockInfo, then sends a feature command built
 * from the whole lockInfo. The lock-style row and the back button hand lockInfo to the host
 * through OnLockConfigListener.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.view.ToggleButton;

/**
 * 门锁配置信息
 */
public class POpenLockConfigFragment extends BasePFragment implements ToggleButton.OnToggleChangedListener {

    private ToggleButton remoteToggle, logToggle;
    private RelativeLayout lockStyleLayout;
    private ImageView backImage;

    /**
     * Must be non-null when refreshToggles or a switch change runs; switch changes update this
     * same object, and it is the object passed to the listener.
     */
    private LockInfo lockInfo;

    private OnLockConfigListener listener;

    public void setListener(OnLockConfigListener listener) {
        this.listener = listener;
    }

    public static POpenLockConfigFragment newInstance(LockInfo lockInfo) {
        Bundle args = new Bundle();
        args.putSerializable("LockInfo", lockInfo);
        POpenLockConfigFragment fragment = new POpenLockConfigFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lockInfo = (LockInfo) getArguments().getSerializable("LockInfo");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshToggles();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_popen_lock_config, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Replaces the data and redraws the switches immediately, so the views must already be bound.
     */
    public void setLockInfo(LockInfo lockInfo) {
        this.lockInfo = lockInfo;
        refreshToggles();
    }

    private void refreshToggles() {
        if (lockInfo.isOpenRemote()) {
            remoteToggle.setToggleOn();
        } else {
            remoteToggle.setToggleOff();
        }

        if (lockInfo.isUploadLogList()) {
            logToggle.setToggleOn();
        } else {
            logToggle.setToggleOff();
        }
    }

    private void initViews(View rootView) {
        remoteToggle = rootView.findViewById(R.id.btn_open_remote_on_off);
        remoteToggle.setOnToggleChanged(this);
        logToggle = rootView.findViewById(R.id.btn_log_on_off);
        logToggle.setOnToggleChanged(this);
        lockStyleLayout = rootView.findViewById(R.id.set_lock_style);
        lockStyleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forward navigation (isBack false) to the lock-style screen, carrying the current
                // lockInfo.
                listener.onConfigOpt(lockInfo, LockSetOpt.LOCK_SET_LOCK_STYLE, false, false);
            }
        });
        backImage = rootView.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation (isBack true) to the settings list.
                listener.onConfigOpt(lockInfo, LockSetOpt.LOCK_SET_LIST, true, false);
            }
        });
    }

    @Override
    public void onToggleChanged(View view, boolean on) {
        switch (view.getId()) {
            case R.id.btn_open_remote_on_off:
                // The flag is written before buildFeatureData reads lockInfo, so the command
                // carries the new state; the fixed arguments are 3 and 21, and the first argument
                // to buildFeatureData is 6 for this switch.
                lockInfo.setOpenRemote(on);
                BluetoothService.sendCommand(getActivity().getApplicationContext(),
                        3, 21,
                        CommandBuilder.buildFeatureData(6, lockInfo));
                break;
            case R.id.btn_log_on_off:
                lockInfo.setUploadLogList(on);
                // Same command shape as the remote switch, with 12 as the first argument to
                // buildFeatureData.
                BluetoothService.sendCommand(getActivity().getApplicationContext(),
                        3, 21,
                        CommandBuilder.buildFeatureData(12, lockInfo));
                break;
        }
    }


    /**
     * Host navigation callback; the calls in this class pass isExitAppOrBackLogin false.
     */
    public interface OnLockConfigListener {
        void onConfigOpt(LockInfo lockInfo, LockSetOpt opt, boolean isBack, boolean isExitAppOrBackLogin);
    }
}
