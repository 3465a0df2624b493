/*
 * Sets up the process-wide Android Application that serves both React Native and the older
 * TApplication code. onCreate runs a fixed sequence: it installs an OkHttp builder hook for React
 * Native networking, loads React Native, registers lifecycle callbacks, creates the notification
 * channel, initialises the push factory and configures XLog file logging. The ReactHost is built
 * lazily from the autolinked packages plus the app's own native module packages. A static instance
 * set in attachBaseContext lets other code reach this object. Push channel registration lives in
 * initAliPushSDK, which onCreate does not call.
 */
package cn.quaravio.silk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log

import androidx.multidex.MultiDex

import cn.quaravio.silk.base.TApplication
import cn.quaravio.silk.ble.utils.AppLog
import cn.quaravio.silk.ble.utils.FileCache
import cn.quaravio.silk.log.LogConfiguration
import cn.quaravio.silk.log.XLog
import cn.quaravio.silk.log.flattener.ClassicFlattener
import cn.quaravio.silk.log.interceptor.BlacklistTagsFilterInterceptor
import cn.quaravio.silk.log.printer.AndroidPrinter
import cn.quaravio.silk.log.printer.Printer
import cn.quaravio.silk.log.printer.file.FilePrinter
import cn.quaravio.silk.log.printer.file.backup.NeverBackupStrategy
import cn.quaravio.silk.log.printer.file.naming.DateFileNameGenerator
import cn.quaravio.silk.module.module_package.BluetoothPackage
import cn.quaravio.silk.module.module_package.DOEPackage
import cn.quaravio.silk.module.module_package.FilePackage
import cn.quaravio.silk.module.module_package.PushManagerPackage
import cn.quaravio.silk.module.module_package.SystemPackage
import cn.quaravio.silk.module.module_package.TOTPManagerPackage
import cn.quaravio.silk.module.module_package.UpgradePackage
import cn.quaravio.silk.module.module_package.WifiPackage
import cn.quaravio.silk.morroway.BleModulePackage
import cn.quaravio.silk.pay.PayPackage

import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.GcmRegister
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.alibaba.sdk.android.push.register.OppoRegister
import com.alibaba.sdk.android.push.register.VivoRegister
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.modules.network.NetworkingModule

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Protocol

// Extends the older app's TApplication, so the manifest's one Application also serves the older
// screens and services (TApplication.getInstance()).
class MainApplication : TApplication(), ReactApplication {
    private var instance: MainApplication? = null
    @JvmField
    var DEBUG = false

    /**
     * Built once, on the first read of reactHost, so the package list below is assembled only when
     * React Native first asks for its host.
     */
    private val reactHostDelegate: ReactHost by lazy {
        val context = applicationContext
        // PackageList supplies the autolinked packages, and the manual packages are appended in
        // this order to the same mutable list.
        val list = PackageList(this).packages.apply {
            // Packages that are not autolinked are added manually here
            add(TOTPManagerPackage())
            add(BluetoothPackage())
            add(SystemPackage())
            add(PushManagerPackage())
            add(UpgradePackage())
            add(DOEPackage())
            add(WifiPackage())
            add(BleModulePackage())
            add(FilePackage())
            add(PayPackage())
        }

        DefaultReactHost.getDefaultReactHost(
            context = context,
            packageList = list,
        )
    }

    /**
     * Every read returns the same lazily created host.
     */
    override val reactHost: ReactHost get() = reactHostDelegate

    override fun onCreate() {
        super.onCreate()
        instance = this
        MultiDex.install(this)
        // Installed before React Native loads, so the builder hook is in place before the
        // networking module builds its client.
        configOkHttpClient()
        ReactNativeApplicationEntryPoint.loadReactNative(this)
        registerActivityLifecycleCallbacks(ApplicationListener())
        createNotificationChannel()
        initCloudChannel()
        initXlog()
    }

    private fun configOkHttpClient() {
        NetworkingModule.setCustomClientBuilder {
            try {
                // Connect, read and write each time out after 120 seconds.
                it.connectTimeout(120, TimeUnit.SECONDS)
                it.readTimeout(120, TimeUnit.SECONDS)
                it.writeTimeout(120, TimeUnit.SECONDS)
                // A failed connection is not retried on another route, and only HTTP/1.1 is
                // negotiated.
                it.retryOnConnectionFailure(false)
                it.protocols(listOf(Protocol.HTTP_1_1))
                // Up to 20 idle connections are kept, each for at most 3 minutes.
                it.connectionPool(ConnectionPool(20, 3, TimeUnit.MINUTES))
                val dispatcher = Dispatcher()
                // At most 64 requests run at once across all hosts, and at most 20 against any one
                // host.
                dispatcher.maxRequests = 64
                dispatcher.maxRequestsPerHost = 20
                it.dispatcher(dispatcher)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun initCloudChannel() {
        // 初始化
        PushServiceFactory.init(this)
    }

    fun initAliPushSDK() {
        // Requires PushServiceFactory.init from initCloudChannel to have run first, and the
        // callbacks only log the outcome with the device id.
        val pushService = PushServiceFactory.getCloudPushService()
        pushService.register(applicationContext, object : CommonCallback {
            override fun onSuccess(response: String) {
                AppLog.LOG_I("init CloudPushService success, device id: ${pushService.deviceId}")
            }

            override fun onFailed(errorCode: String, errorMessage: String) {
                AppLog.LOG_E(
                    "init CloudPushService failed. errorcode: $errorCode, errorMessage: $errorMessage, deviceId:" +
                            pushService.deviceId
                )
            }
        })
        pushService.setDebug(false)
        pushService.setLogLevel(-1)
        val appId = "YOUR_MIPUSH_APP_ID"
        val appKey = "YOUR_MIPUSH_APP_KEY"
        // Each vendor channel is registered separately with its own credentials after the main
        // push service registration.
        MiPushRegister.register(applicationContext, appId, appKey)
        // 华为通道
        HuaWeiRegister.register(this)
        OppoRegister.register(
            applicationContext, "YOUR_OPPO_APP_KEY",
            "YOUR_OPPO_APP_SECRET"
        )
        VivoRegister.register(applicationContext)
        // GCM/FCM 通道
        GcmRegister.register(
            applicationContext, "YOUR_GCM_SENDER_ID", "YOUR_GCM_APPLICATION_ID"
            , "YOUR_GCM_PROJECT_ID", "YOUR_GCM_API_KEY"
        )
    }

    /**
     * 创建通知渠道
     */
    fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Removes any channel with id "msgChannelId" before the channel with id "1" is
            // created.
            notificationManager.deleteNotificationChannel("msgChannelId")
            val id = "1"
            val name = "远程开锁通知"
            val des = "使用场景：门锁远程开锁呼叫提醒"
            val importance = NotificationManager.IMPORTANCE_HIGH
            // IMPORTANCE_HIGH lets the alert make sound and show as a heads-up notification.
            val notificationChannel = NotificationChannel(id, name, importance)
            notificationChannel.description = des
            notificationChannel.enableLights(true) //开启通知指示灯
            notificationChannel.lightColor = 0xffff0000.toInt() //指示灯颜色
            notificationChannel.enableVibration(true)
            // Android reads the array as alternating off and on durations in milliseconds, so the
            // device waits 100, vibrates 200, waits 300, vibrates 400, and so on.
            notificationChannel.vibrationPattern =
                longArrayOf(
                    100,
                    200,
                    300,
                    400,
                    500,
                    400,
                    300,
                    200,
                    400
                ) //设置震动模式 等待 震动 等待 震动 ...
            // If channel "1" already exists, Android updates only its name and description and
            // keeps the importance and other settings the user may have changed.
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    fun initXlog() {
        // Messages below INFO are dropped, and messages tagged "blacklist1", "blacklist2" or
        // "blacklist3" are filtered out before printing.
        val configuration = LogConfiguration.Builder()
            .logLevel(Log.INFO) // 指定日志级别，低于该级别的日志将不会被打印
            .addInterceptor(
                BlacklistTagsFilterInterceptor(
                    "blacklist1",
                    "blacklist2",
                    "blacklist3"
                )
            )
            .build()

        // 初始化日志打印器
        val printer: Printer = AndroidPrinter()            // 通过 Android 自带的 android.util.Log 打印
        // Writes log files under the app directory's Log folder, names each file with
        // DateFileNameGenerator, uses ClassicFlattener for the line format and never makes
        // backups.
        val filePrinter = FilePrinter                             // 打印到文件的打印器
            .Builder(FileCache.getAppDirectory() + "/Log/")       // 指定保存日志文件的路径
            .fileNameGenerator(DateFileNameGenerator())
            .backupStrategy(NeverBackupStrategy())// 指定备份策略
            .logFlattener(ClassicFlattener())                  // 指定日志行格式
            .build()

        // 初始化 XLog
        XLog.init(configuration, null, filePrinter)
        // AppLog is marked initialised only after XLog.init has returned.
        AppLog.setInit(true)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Set here rather than in onCreate, so getInstance already works while content providers
        // are created before onCreate runs.
        sInstance = this
    }

    companion object {
        private var sInstance: MainApplication? = null

        @JvmStatic
        fun getInstance(): MainApplication {
            // Throws IllegalStateException if it is called before attachBaseContext has run.
            return checkNotNull(sInstance)
        }
    }

}
