package cn.quaravio.silk.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.service.SilkPush;
import cn.quaravio.silk.ui.Main2Activity;
import cn.quaravio.silk.ui.RemoteTaskActivity;
import cn.quaravio.silk.utils.PrefUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.sense.log.a_2;
import com.sense.log.b.b;
import com.sense.log.d.a.a.c;
import com.sense.log.e;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;

public class TApplication extends Application{

    private static TApplication instance = null;
    public boolean debugMode = false;
    private Process process;

    private ArrayList<Activity> activities = new ArrayList<>();
    private ArrayList<Activity> pendingActivities = new ArrayList<>();   // 待管理的Activity
    public static LocalBroadcastManager localBroadcastManager;    // 本地广播

    @Override
    public void onCreate() {
        super.onCreate();
        JPushInterface.setDebugMode(true);  // 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);          // 初始化 JPush
        instance = this;
        debugMode = false;   // 是否为 debug 模式
        Fresco.initialize(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);    // 创建本地广播
        startService(new Intent(this, SilkPush.class));
        initLog();  // 初始化Log
        initBugly();
        com.b.a.a.a(this);
    }

    private void initBugly(){
        // 初始化Bugly
        CrashReport.initCrashReport(getApplicationContext(), "", false);
    }

    /**
     * 初始化log
     */
    private void initLog(){
        e.a(new a_2.a()
                        .a(Integer.MIN_VALUE)
                        .a(new b("blacklist1", "blacklist2", "blacklist3"))
                        .f(),
                new com.sense.log.d.a_2(),
                new com.sense.log.d.a.a_2.a(AppDirectory.getRootPath() + "/Log/")
                        .a(new com.sense.log.d.a.b.b())
                        .a(new c())
                        .a(new com.sense.log.a.a())
                        .a());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if(process != null){
            process.destroy();
        }
    }

    public static TApplication getInstance() {
        if(instance == null){
            instance = new TApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity){
        pendingActivities.add(activity);
    }

    public void removeActivity(Activity activity){
        activities.remove(activity);
    }

    public void finishAllActivities(){
        for(Activity activity : activities){
            if(!activity.getClass().getSimpleName().equalsIgnoreCase("LoginActivity")){
                activity.finish();
            }
        }
        activities.clear();
        for (Activity activity : pendingActivities){
            activity.finish();
        }
        pendingActivities.clear();
    }

    public void exitLockManage(){
        for (Activity activity : pendingActivities){
            activity.finish();
        }
        pendingActivities.clear();
        PrefUtils.putString("manage_lock_sn","");
        BluetoothService.stop(getInstance());
    }

    public void refreshRemoteTask(){
        for(Activity activity : activities){
            if(activity.getClass().getSimpleName().equalsIgnoreCase("RemoteTaskActivity")){
                ((RemoteTaskActivity)activity).bindMessageHandler();
            }
        }
    }

    public void refreshMainActivity(){
        for(Activity activity : activities){
            if(activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")){
                ((Main2Activity)activity).onRefresh();
                return;
            }
        }
    }
}
