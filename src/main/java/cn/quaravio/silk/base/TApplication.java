/*
 * Application subclass that acts as a process-wide singleton. It sets up push, image loading, a
 * local broadcast manager, the SilkPush service, logging and crash reporting. It also tracks open
 * screens in two lists: activities holds home-side screens, used by finishAllActivities and the
 * refresh calls, and pendingActivities holds screens that exitLockManage closes.
 * finishAllActivities finishes both lists except LoginActivity, and exitLockManage closes only the
 * pending list before stopping the Bluetooth service.
 */
package cn.quaravio.silk.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.ble.utils.FileCache;
import cn.quaravio.silk.log.LogConfiguration;
import cn.quaravio.silk.log.LogLevel;
import cn.quaravio.silk.log.XLog;
import cn.quaravio.silk.log.flattener.ClassicFlattener;
import cn.quaravio.silk.log.interceptor.BlacklistTagsFilterInterceptor;
import cn.quaravio.silk.log.printer.AndroidPrinter;
import cn.quaravio.silk.log.printer.file.FilePrinter;
import cn.quaravio.silk.log.printer.file.backup.NeverBackupStrategy;
import cn.quaravio.silk.log.printer.file.naming.DateFileNameGenerator;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.service.SilkPush;
import cn.quaravio.silk.ui.Main2Activity;
import cn.quaravio.silk.ui.RemoteTaskActivity;
import cn.quaravio.silk.utils.PrefUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;

public class TApplication extends Application{

    /**
     * Assigned in both attachBaseContext and onCreate; getInstance substitutes a bare instance
     * when this is still null.
     */
    private static TApplication instance = null;
    /**
     * Read by BasePFragment.onCreate; onCreate sets it to false on every start.
     */
    public boolean debugMode = false;
    private Process process;

    private ArrayList<Activity> activities = new ArrayList<>();
    private ArrayList<Activity> pendingActivities = new ArrayList<>();   // 待管理的Activity
    /**
     * Static and null until onCreate has run.
     */
    public static LocalBroadcastManager localBroadcastManager;    // 本地广播

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here as well, so that what is created before onCreate (the manifest's receivers)
        // already gets the running application from getInstance.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        JPushInterface.setDebugMode(true);  // 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);          // 初始化 JPush
        instance = this;
        debugMode = false;   // 是否为 debug 模式
        Fresco.initialize(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);    // 创建本地广播
        // Starts the SilkPush service every time the process starts.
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
        // All log levels pass; entries with any of the three listed tags go through the blacklist
        // interceptor, and every entry is sent to both the Android printer and a file printer
        // rooted at the FileCache root plus /Log/.
        XLog.init(new LogConfiguration.Builder()
                        .logLevel(LogLevel.ALL)
                        .addInterceptor(new BlacklistTagsFilterInterceptor("blacklist1", "blacklist2", "blacklist3"))
                        .build(),
                new AndroidPrinter(),
                new FilePrinter.Builder(FileCache.getRootDirectory() + "/Log/")
                        .fileNameGenerator(new DateFileNameGenerator())
                        .backupStrategy(new NeverBackupStrategy())
                        .logFlattener(new ClassicFlattener())
                        .build());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if(process != null){
            process.destroy();
        }
    }

    /**
     * The fallback instance is built with new, so it has no base context; the check is not
     * synchronized.
     */
    public static TApplication getInstance() {
        if(instance == null){
            instance = new TApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity){
        // Registered screens are finished by exitLockManage and finishAllActivities.
        pendingActivities.add(activity);
    }

    /** Screens of the home side (BaseActivity): finishAllActivities and the refresh calls look here. */
    public void addMainActivity(Activity activity){
        activities.add(activity);
    }

    public void removeActivity(Activity activity){
        // Removes the activity from both lists; an activity found in neither list is ignored.
        activities.remove(activity);
        pendingActivities.remove(activity);
    }

    /**
     * Every LoginActivity is left running but is still dropped from the list; the class name match
     * ignores case.
     */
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
        // Storing an empty string in manage_lock_sn, rather than removing the key, marks that no
        // lock is being managed.
        PrefUtils.putString("manage_lock_sn","");
        BluetoothService.stop(getInstance());
    }

    public void refreshRemoteTask(){
        // Every matching screen gets bindMessageHandler; matching goes by simple class name, and
        // then the entry is cast.
        for(Activity activity : activities){
            if(activity.getClass().getSimpleName().equalsIgnoreCase("RemoteTaskActivity")){
                ((RemoteTaskActivity)activity).bindMessageHandler();
            }
        }
    }

    public void refreshMainActivity(){
        for(Activity activity : activities){
            // Only the first Main2Activity found is refreshed, because the method returns right
            // after it.
            if(activity.getClass().getSimpleName().equalsIgnoreCase("Main2Activity")){
                ((Main2Activity)activity).onRefresh();
                return;
            }
        }
    }
}
