/*
 * Safe-distance option page for a lock: shows a near row and a far row, with a check icon on the
 * one matching LockInfo.isAuthSafeDistance. Choosing a row writes the flag into the shared
 * LockInfo and sends a Bluetooth command built from it. It then asks the host through
 * SettingListener to apply LOCK_AUTH_SAFE_DISTANCE with sendCmd true. The back image instead asks
 * for LOCK_SET_LOCK_STYLE with back true and no command. LockInfo comes from the arguments set by
 * newInstance and can be replaced later with setLockInfo.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.service.BluetoothService;

public class PAuthSafeDistanceFragment extends BasePFragment implements View.OnClickListener{
    private SettingListener listener;
    /**
     * Read from the arguments in onCreate and changed in place by onClick, so the host sees the
     * same object it receives in the callback.
     */
    private LockInfo lockInfo;
    private ImageView backView;

    /*开锁方式*/
    private RelativeLayout nearLayout;
    private RelativeLayout farLayout;
    private TextView nearIconView;
    private TextView farIconView;

    public void setListener(SettingListener listener) {
        this.listener = listener;
    }

    //================================================= 接口回调 ===============================================================
    public interface SettingListener{
        void onSettingRequested(LockInfo lockInfo,LockSetOpt opt,boolean back,boolean sendCmd);

    }


//****************************************************** 生命周期方法 ************************************************************

    public static PAuthSafeDistanceFragment newInstance(LockInfo lockInfo) {
        Bundle args = new Bundle();
        args.putSerializable("LockInfo", lockInfo);
        PAuthSafeDistanceFragment fragment = new PAuthSafeDistanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate and onCreateView, so both lockInfo and the icon views are set by
        // this point.
        refreshSelection();
    }


    /*刷新安全距离选择状态*/
    private void refreshSelection() {
        // true selects near and shows its icon, while false selects far. The other icon is made
        // INVISIBLE, so it keeps its space in the layout.
        if(lockInfo.isAuthSafeDistance()){
            nearIconView.setVisibility(View.VISIBLE);
            farIconView.setVisibility(View.INVISIBLE);
        }else {
            nearIconView.setVisibility(View.INVISIBLE);
            farIconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lockInfo = (LockInfo) getArguments().getSerializable("LockInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pauth_safe_distance, container,false);
        initViews(view);
        return view;
    }

//================================================= 界面初始化 =============================================================
    private void initViews(View rootView){
        backView=(ImageView) rootView.findViewById(R.id.durian_back_image);
        backView.setOnClickListener(this);


        farLayout= (RelativeLayout) rootView.findViewById(R.id.far_ly);
        nearLayout= (RelativeLayout) rootView.findViewById(R.id.near_ly);
        farLayout.setOnClickListener(this);
        nearIconView = (TextView)rootView.findViewById(R.id.selected_near_icon);
        nearLayout.setOnClickListener(this);
        farIconView = (TextView)rootView.findViewById(R.id.selected_far_icon);
        farIconView.setOnClickListener(this);
    }

//================================================= 设置监听 ===============================================================

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.durian_back_image:
                listener.onSettingRequested(lockInfo, LockSetOpt.LOCK_SET_LOCK_STYLE,true,false);
                break;
            case R.id.near_ly:
                lockInfo.setAuthSafeDistance(true);
                // The flag is set before the command is built, so CommandBuilder.build reads the
                // new choice; the listener is called last.
                BluetoothService.sendCommand(this.getActivity().getApplicationContext(), 3,0x15, CommandBuilder.build(0x0a,lockInfo));
                listener.onSettingRequested(lockInfo,LockSetOpt.LOCK_AUTH_SAFE_DISTANCE,false,true);
                break;
            case R.id.far_ly:
                // Same order as the near branch, with the flag cleared instead of set.
                lockInfo.setAuthSafeDistance(false);
                BluetoothService.sendCommand(this.getActivity().getApplicationContext(), 3,0x15, CommandBuilder.build(0x0a,lockInfo));
                listener.onSettingRequested(lockInfo,LockSetOpt.LOCK_AUTH_SAFE_DISTANCE,false,true);
                break;
        }
    }


    /**
     * Replaces the lock and redraws the icons at once, so it must only be called after
     * onCreateView has bound the icon views.
     */
    public void setLockInfo(LockInfo lockInfo) {
        this.lockInfo = lockInfo;
        refreshSelection();
    }
}
