/*
 * Reads this app's version from the package manager and hands a new APK download to the system
 * DownloadManager, saving the enqueued id in preferences under "downloadId".
 */
package cn.quaravio.silk.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

/**
 * 应用版本信息与安装包下载
 */
public class AppInfo {

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 here and "" below are the fallbacks when looking up the app's own package fails.
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 用系统下载管理器下载新版安装包；下载编号存为 "downloadId"，下载完成的广播按它找到文件安装
     *
     * @param handler 调用页面的消息处理器（下载结果经系统的下载完成广播送达，不经它）
     */
    public static void startDownload(String url, Context context, Handler handler) {
        // Without the download service nothing is enqueued and no id is stored, and the caller
        // gets no sign of it.
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to this app's own external files Downloads folder under the fixed name
        // silk.apk.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "silk.apk");
        long downloadId = manager.enqueue(request);
        // Replaces any earlier id, so only the latest enqueued download is remembered.
        PrefUtils.putLong("downloadId", downloadId);
    }
}
