/*
 * Second configuration page: shows a start button and can switch it to a waiting state. In that
 * state the button is disabled and pale blue, the remind text shows a waiting message, and a frame
 * animation runs in waitIndexView. The waiting state is entered as soon as onActivityCreated runs,
 * through startWaiting. It is also entered after a start click, which first notifies the host
 * through StartListener.onStartRequested. Views are bound in onCreateView, which runs before
 * onActivityCreated, so showWaitingUi can always reach them.
 */
package cn.quaravio.silk.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;

public class ManageConfigPage2Fragment extends BasePFragment implements View.OnClickListener {
    private StartListener listener;
    private RelativeLayout startButton;
    private TextView bindRemindView;
    private ImageView waitIndexView;
    /**
     * Keeps the running animation reachable after showWaitingUi starts it.
     */
    private AnimationDrawable waitAnimation;

    public void setListener(StartListener listener) {
        this.listener = listener;
    }

    //================================================= 接口回调 ===============================================================
    public interface StartListener{
        void onStartRequested();
    }
//****************************************************** 生命周期方法 ************************************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_config_page2, container,false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so initViews has already filled every view field that
        // showWaitingUi uses.
        startWaiting();
    }
//================================================= 界面初始化 =============================================================
    private void initViews(View rootView){
        startButton = (RelativeLayout)rootView.findViewById(R.id.start_btn);
        startButton.setOnClickListener(this);
        bindRemindView = (TextView)rootView.findViewById(R.id.bind_remind_tx);
        waitIndexView = (ImageView)rootView.findViewById(R.id.waite_index);
    }
//================================================= 加载数据 ===============================================================
    private void startWaiting() {
        showWaitingUi();
    }

//================================================= 设置监听 ===============================================================
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.start_btn:
                onStartClick();
                break;
        }
    }

    private void onStartClick()  {
        // The host is told first and then the UI switches; the listener must be set through
        // setListener or this call throws NullPointerException.
        listener.onStartRequested();
        showWaitingUi();                            //开始配置，切换到等待界面
    }

    private void showWaitingUi() {
        // Disabling the button blocks a second start click while the page is waiting.
        startButton.setEnabled(false);
        waitIndexView.setVisibility(View.VISIBLE);
        startButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
        bindRemindView.setText("等待门锁连接中");
        waitIndexView.setBackgroundResource(R.drawable.text_waite_remote_task_2);
        // The background is set first and then read back; the cast to AnimationDrawable only holds
        // if text_waite_remote_task_2 is an animation-list drawable, otherwise it throws
        // ClassCastException.
        waitAnimation = (AnimationDrawable)waitIndexView.getBackground();
        waitAnimation.start();
        waitIndexView.setVisibility(View.VISIBLE);
    }

}
