/*
 * Shows three lock settings as toggles and turns each toggle change into a Bluetooth command and a
 * listener notification. onCreate takes the LockInfo from the arguments, onCreateView builds the
 * toggles, and onActivityCreated sets them from that LockInfo. setLockInfo repeats that sync when
 * the host supplies fresh data. The back arrow asks the listener to return to the settings list,
 * and each toggle changes the shared lockInfo in place before the command is built from it.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.view.ToggleButton;

public class PSoundFragment extends BasePFragment implements View.OnClickListener, ToggleButton.OnToggleChangedListener {
    private ToggleButton closeCheckToggle;
    private ToggleButton achromatopsiaToggle;
    private ToggleButton soundToggle;
    private ImageView backImage;
    private SoundListener listener;
    /**
     * Lock settings being edited. updateToggles reads it and each toggle writes its own flag into
     * it.
     */
    private LockInfo lockInfo;

    public interface SoundListener {
        public void onSettingChanged(LockInfo lockInfo, LockSetOpt lockSetOpt, boolean popBack, boolean sendBle);
    }

    public void setListener(SoundListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the lock under "LockInfo", the name onCreate reads back.
     */
    public static PSoundFragment newInstance(LockInfo lockInfo) {
        Bundle args = new Bundle();
        args.putSerializable("LockInfo", lockInfo);
        PSoundFragment fragment = new PSoundFragment();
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
        updateToggles();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_psound, container, false);
        initViews(view);
        return view;
    }

    private void updateToggles() {
        if (lockInfo.isOpenSound()) {
            soundToggle.setToggleOn();
        } else {
            soundToggle.setToggleOff();
        }

        if (lockInfo.isCloseCheck()) {
            closeCheckToggle.setToggleOn();
        } else {
            closeCheckToggle.setToggleOff();
        }

        if (lockInfo.isAchromatopsiaOpen()) {
            achromatopsiaToggle.setToggleOn();
        } else {
            achromatopsiaToggle.setToggleOff();
        }
    }

    /**
     * Needs onCreateView to have run already, because updateToggles uses the toggle fields without
     * checks.
     */
    public void setLockInfo(LockInfo lockInfo) {
        this.lockInfo = lockInfo;
        updateToggles();
    }

    private void initViews(View view) {
        backImage = (ImageView) view.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        achromatopsiaToggle = (ToggleButton) view.findViewById(R.id.btn_semang_on_off);
        achromatopsiaToggle.setOnToggleChanged(this);
        soundToggle = (ToggleButton) view.findViewById(R.id.btn_open_lock_sound_on_off);
        soundToggle.setOnToggleChanged(this);
        closeCheckToggle = (ToggleButton) view.findViewById(R.id.btn_open_close_lock_on_off);
        closeCheckToggle.setOnToggleChanged(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.durian_back_image:
                // popBack true and sendBle false: returns to LOCK_SET_LIST without sending
                // anything to the lock.
                listener.onSettingChanged(lockInfo, LockSetOpt.LOCK_SET_LIST, true, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onToggleChanged(View view, boolean on) {
        switch (view.getId()) {
            case R.id.btn_open_lock_sound_on_off: {
                //send sound setting here
                lockInfo.setOpenSound(on);
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 21, CommandBuilder.buildCommand(4, lockInfo));
                listener.onSettingChanged(lockInfo, LockSetOpt.LOCK_SET_SOUND_AND_SHOW, false, true);
            }
            break;
            case R.id.btn_open_close_lock_on_off: {
                lockInfo.setCloseCheck(on);
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 21, CommandBuilder.buildCommand(7, lockInfo));
                listener.onSettingChanged(lockInfo, LockSetOpt.LOCK_SET_SOUND_AND_SHOW, false, true);
            }
            break;
            case R.id.btn_semang_on_off: {
                lockInfo.setAchromatopsiaOpen(on);
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 21, CommandBuilder.buildCommand(13, lockInfo));
                listener.onSettingChanged(lockInfo, LockSetOpt.LOCK_SET_SOUND_AND_SHOW, false, true);
            }
            break;
            default:
                break;
        }
    }
}
