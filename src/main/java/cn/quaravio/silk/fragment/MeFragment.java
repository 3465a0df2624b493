/*
 * Account page: shows the user's nickname, avatar, masked phone number and the update and
 * unread-notice markers, and opens related screens on tap. onActivityCreated first binds values
 * cached in PrefUtils, then, if the network is available, fetches fresh data with sendRequest. The
 * HTTP callbacks never touch views directly; they post what codes 4122, 4123 or 4131 on handler.
 * Its dispatchMessage binds the parsed map, shows an error toast or finishes all activities.
 * Unread-notice changes are also pushed to an optional NoticeListener so the host can mirror them.
 */
package cn.quaravio.silk.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.bean.UserInfo;
import cn.quaravio.silk.utils.AppInfo;
import cn.quaravio.silk.utils.ImageUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class MeFragment extends Fragment implements View.OnClickListener {
    /**
     * Log tag; each lifecycle callback below logs its own name under it.
     */
    private final String tag = MeFragment.class.getSimpleName();
    private String argParam1;
    private String argParam2;
    private SimpleDraweeView avatarView;            //个人头像
    private TextView nameView,mobileView;         //昵称，手机号
    private TextView updateVersionView;             //版本更新
    private TextView newNoticeView;
    private String sessionId;                       //用户会话id
    /**
     * Created in onActivityCreated before the first request, so the HTTP callbacks always have a
     * target to post to.
     */
    private Handler handler;                        //消息处理器
    private String netAvatar;                       //用户头像
    /**
     * portraitUrl, nickname and mobile hold the last bound values, and onClick passes them on to
     * the personal-info screen.
     */
    private String nickname;                        //用户昵称
    private String mobile;                          //手机号
    private String portraitUrl;                     //用户头像地址
    /**
     * Created in onActivityCreated; sendRequest uses it, so refreshUserInfo must not be called
     * before that callback has run.
     */
    private AsyncHttpClient httpClient;               //网络操作工具

    //界面功能
    private RelativeLayout personSetLayout;             //个人资料
    private RelativeLayout aboutUsLayout;               //关于我们
    private RelativeLayout usNoticeLayout;              //用户通知
    private RelativeLayout settingsLayout;              //设置
    private LinearLayout helpCenterLayout;              //帮助中心

    /**
     * Optional; bindUserInfo checks it for null before each call.
     */
    private NoticeListener noticeListener;

    public void setNoticeListener(NoticeListener noticeListener) {
        this.noticeListener = noticeListener;
    }

    public interface NoticeListener{
        void onNoticeStateChanged(boolean hasNew);
    }

    /**
     * Stores both values under param1 and param2 in the arguments bundle, which onCreate reads
     * back.
     */
    public static MeFragment newInstance(String param1, String param2) {
        MeFragment fragment = new MeFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    //****************************************************** 生命周期方法 ************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argParam1 = getArguments().getString("param1");
            argParam2 = getArguments().getString("param2");
        }
        Log.i(tag,"onCreate 执行。");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(tag,"onActivityCreated 执行。");
        // The client must exist before sendRequest below. onCreateView has already run at this
        // point, so bindUserInfo can write to the views.
        httpClient = new AsyncHttpClient();
        //获取用户信息
        sessionId = PrefUtils.getString("user_session_id");
        netAvatar = PrefUtils.getString("user_net_avatar");            //用户头像
        // The cached map carries no newVersion key, so the update marker stays hidden until the
        // server answers.
        HashMap<String,String> userInfo = new HashMap<String,String>();
        userInfo.put("nickname",PrefUtils.getString("user_name"));
        userInfo.put("portrait",PrefUtils.getString("user_net_avatar"));
        userInfo.put("mobile",PrefUtils.getString("user_current_mobile"));
        //显示用户信息
        bindUserInfo(userInfo);


        //消息处理
        handler = new Handler(){
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what){
                    case 4122:
                        HashMap<String,String> userInfo = (HashMap<String, String>) msg.obj;
                        String code = userInfo.get("code");
                        // Only the code "0" counts as success; any other code, or a missing one,
                        // shows the server's msg value instead.
                        if("0".equals(code)){
                            bindUserInfo(userInfo);
                        }else{
                            ToastUtils.showToast(userInfo.get("msg"));
                        }
                        break;
                    case 4123:
                        ToastUtils.showToast(TApplication.getInstance().getString(R.string.account_get_info_fail));
                        break;
                    case 4131:
                        TApplication.getInstance().finishAllActivities();                   //结束全部Activity
                        break;

                }
            }
        };

        // Without a network only a toast is shown, and the cached values stay on screen.
        if(NetworkUtils.isAvailable()){
            sendRequest("cn.quaravio.silk.USER_INFO",ApiUrls.USER_INFO_URL);
        }else{
            ToastUtils.showToast("网络连接异常");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag,"onCreateView 执行。");
        View view = inflater.inflate(R.layout.fragment_me, container,false);
        //头像
        avatarView = (SimpleDraweeView)view.findViewById(R.id.account_avatar);
        //昵称
        nameView = (TextView) view.findViewById(R.id.account_name);
        //手机号
        mobileView = (TextView) view.findViewById(R.id.account_mobile);
        //版本更新
        updateVersionView = (TextView) view.findViewById(R.id.update_new_version);

        //新消息
        newNoticeView = (TextView)view.findViewById(R.id.newNotic);

        //个人资料
        personSetLayout = (RelativeLayout) view.findViewById(R.id.person_set_ly);
        personSetLayout.setOnClickListener(this);
        //关于我们
        aboutUsLayout = (RelativeLayout) view.findViewById(R.id.btn_about_us);
        aboutUsLayout.setOnClickListener(this);
        //帮助中心
        helpCenterLayout = (LinearLayout) view.findViewById(R.id.help_center_ly);
        helpCenterLayout.setOnClickListener(this);
        //用户通知
        usNoticeLayout = (RelativeLayout) view.findViewById(R.id.btn_us_notic);
        usNoticeLayout.setOnClickListener(this);
        //设置
        settingsLayout = (RelativeLayout) view.findViewById(R.id.btn_set);
        settingsLayout.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        Log.i(tag,"onAttach 执行。");
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(tag,"onStart 执行。");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(tag,"onResume 执行。");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(tag,"onPause 执行。");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(tag,"onStop 执行。");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(tag,"onDestroyView 执行。");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(tag,"onDestroy 执行。");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(tag,"onDetach 执行。");
    }
//================================================= 加载数据 ===============================================================
    /*刷新个人信息*/
    public void refreshUserInfo(){
        // Uses the same check and request as startup; the result arrives through handler just like
        // the first load.
        if(NetworkUtils.isAvailable()){
            sendRequest("cn.quaravio.silk.USER_INFO",ApiUrls.USER_INFO_URL);
        }else{
            ToastUtils.showToast("网络连接异常");
        }
    }

    /*设置通知是否可见*/
    public void setNewNoticeVisible(boolean newNotice){
        if(newNotice){
            newNoticeView.setVisibility(View.VISIBLE);
        }else{
            newNoticeView.setVisibility(View.GONE);
        }
    }

    /*发送请求*/
    private void sendRequest(final String action, final String url){
        RequestParams params = new RequestParams();
        // The session id is read from preferences on every call rather than from the sessionId
        // field.
        params.put("sessionId", PrefUtils.getString("user_session_id"));
        params.put("mobileType",0);
        // The JSON from buildRequestBody is Base64-encoded with flag 0, which is Base64.DEFAULT.
        params.put("data", Base64.encodeToString(buildRequestBody().getBytes(), 0));
        httpClient.get(getActivity(), url,params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseString) {
                // A null body on success is ignored, so no message is posted and the screen keeps
                // its current values.
                if(responseString != null){
                    String response = new String(responseString);
                    //获取数据成功
                    if("cn.quaravio.silk.USER_INFO".equals(action)&&response!=null&&!"".equals(response)){
                        //获取用户信息
                        HashMap<String,String> result = ResponseParser.parseToMap(response);
                        Message msg = new Message();
                        msg.what = 4122;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }else if("cn.quaravio.silk.USER_LOGIN_OUT".equals(action)){
                        //退出登录
                        handler.sendEmptyMessage(4131);
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Within this class sendRequest is only called with the user-info action, so only
                // the 4123 branch is reached from here.
                if("cn.quaravio.silk.USER_INFO".equals(action)){
                    //获取用户信息失败
                    handler.sendEmptyMessage(4123);

                }else if("cn.quaravio.silk.USER_LOGIN_OUT".equals(action)){
                    //退出登录
                    handler.sendEmptyMessage(4131);
                }
            }
        });

    }

    /*绑定用户信息*/
    private void bindUserInfo(HashMap<String,String> userInfo){
        //昵称
        if(userInfo.containsKey("nickname")){
            // A key missing from the map leaves its view untouched. The exception is mobile, which
            // is read without a check and leaves the field null when absent.
            nickname = userInfo.get("nickname");
            nameView.setText(nickname);
        }
        //头像
        if(userInfo.containsKey("portrait")){
            portraitUrl = userInfo.get("portrait");
            // The avatar is reloaded on every bind, including the first bind from the cached
            // preferences.
            ImageUtils.loadImage(Uri.parse(portraitUrl),avatarView,150,150,getActivity());
        }
        //手机号
        mobile = userInfo.get("mobile");
        // Shown only when at least 11 characters long. For example, "13812345678" is shown as
        // "138****5678".
        if (mobile != null && mobile.length() >= 11) {
            String mobilePrefix = mobile.substring(0,3);
            String mobileSuffix = mobile.substring(7,11);
            mobileView.setText(mobilePrefix+"****"+mobileSuffix);
        }
        //版本更新
        if(userInfo.containsKey("newVersion")&&"true".equals(userInfo.get("newVersion"))){
            updateVersionView.setVisibility(View.VISIBLE);
        }else{
            updateVersionView.setVisibility(View.GONE);
        }
        //新通知
        if(userInfo.containsKey("unreadNotice")){
            // Unlike newVersion, this match ignores case; the marker and the listener are updated
            // only when the key is present.
            if(userInfo.get("unreadNotice").equalsIgnoreCase("true")){      //有未读通知
                newNoticeView.setVisibility(View.VISIBLE);
                if(noticeListener != null)
                    noticeListener.onNoticeStateChanged(true);
            }else{
                newNoticeView.setVisibility(View.GONE);
                if(noticeListener != null)
                    noticeListener.onNoticeStateChanged(false);
            }

        }
    }


    /**
     * 构建请求体
     */
    private String buildRequestBody(){
        // Falls back to an empty string if building the JSON throws, so the request is still sent.
        String body = "";
        try {
            JSONObject data = new JSONObject();
            data.put("versionCode", AppInfo.getVersionCode(getActivity()));
            body = data.toString();
        } catch (Exception e) {
        }
        return body;
    }

//****************************************************** 设置监听 ******************************************************************
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.person_set_ly:                             //个人资料
                // Built from the last bound values, which are null for any field that no bind has
                // set yet.
                UserInfo userInfo = new UserInfo();
                userInfo.setUserAvatar(portraitUrl);
                userInfo.setMobile(mobile);
                userInfo.setUserName(nickname);
                ToastUtils.openPersonInfo(getActivity(), userInfo);
                break;
            // The remaining entries hand the host activity to the matching ToastUtils open method.
            case R.id.btn_about_us:
                ToastUtils.openAboutUs(getActivity());
                break;
            case R.id.help_center_ly:
                ToastUtils.openHelpCenter(getActivity());
                break;
            case R.id.btn_us_notic:
                ToastUtils.openNotices((Context) getActivity());
                break;
            case R.id.btn_set:
                ToastUtils.openSettings((Activity) getActivity());
                break;
        }
    }
}
