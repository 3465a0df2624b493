/*
 * Presents two choices on the first lock-management page and reports the pick. Tapping
 * start_lock_manage repaints that button white on blue and tells the host through
 * LockListener.onLockChanged(false). Tapping mobile_bond repaints that button, opens page 2
 * through ToastUtils.openPage and then calls TApplication.exitLockManage. The host must call
 * setListener before any click, since onClick calls the listener without a null check.
 */
package cn.quaravio.silk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.utils.ToastUtils;

public class ManageConfigPage1Fragment extends BasePFragment implements View.OnClickListener{
    /**
     * Set by the host through setListener and used only by the start_lock_manage branch.
     */
    private LockListener lockListener;
    private TextView startLockView;
    private TextView mobileBondView;
    private TextView viewLockView;

    public void setListener(LockListener listener) {
        this.lockListener = listener;
    }

    /**
     * Callback to the host; this fragment always passes false for changeUser.
     */
    public interface LockListener{
        void onLockChanged(boolean changeUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_config_page1, container,false);
        initViews(view);
        return view;
    }

//================================================= 界面初始化 =============================================================
    private void initViews(View rootView){
        startLockView = (TextView)rootView.findViewById(R.id.start_lock_manage);
        startLockView.setOnClickListener(this);

        mobileBondView = (TextView)rootView.findViewById(R.id.mobile_bond);
        mobileBondView.setOnClickListener(this);

        viewLockView = (TextView)rootView.findViewById(R.id.view_lock);

    }
//================================================= 设置监听 ===============================================================
        @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.start_lock_manage:
                // The highlight is one-way: nothing in this class restores the original text
                // colour or background of either button.
                startLockView.setTextColor(getResources().getColor(R.color.white));
                startLockView.setBackground(getResources().getDrawable(R.drawable.blue_color_button_4_widget));
                lockListener.onLockChanged(false);
                break;
            case R.id.mobile_bond:
                mobileBondView.setTextColor(getResources().getColor(R.color.white));
                mobileBondView.setBackground(getResources().getDrawable(R.drawable.blue_color_button_4_widget));
                ToastUtils.openPage((Context) getActivity(),2);
                TApplication.getInstance().exitLockManage();
                break;


        }

    }
}
