/*
 * Runs one APK download at a time on a background thread. onStartCommand checks the "url" extra
 * and sets the static isDownload flag, then starts a worker. The worker calls download, which
 * streams the response into a cache file and passes each new percentage to notifyProgress. It then
 * clears the flag, tells the listener the result and stops the service. The listener is static and
 * read afresh for each callback, so it outlives a service instance, and events sent while it is
 * null are dropped. Progress, completion and download failures arrive on the worker thread, not
 * the main thread.
 */
package cn.quaravio.silk.upgrade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.module.UpgradeModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK named by the "url" extra into the cache folder "upgrade" (shared with the
 * installer through FileProviderAdapter), reporting progress in percent to the listener and to JS
 * (UpgradeModule's LOAD_PROGRESS). One download runs at a time; isDownload tells whether one is
 * running.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private static final String APK_DIR = "upgrade";
    private static final String DEFAULT_APK_NAME = "upgrade.apk";

    public static volatile boolean isDownload = false;
    private static volatile ProgressListener progressListener;
    /**
     * Holds the newest start id so the worker's single stopSelf also covers starts that arrived
     * mid-download; stopSelf(id) only stops the service when id is the latest one.
     */
    private volatile int lastStartId;

    public interface ProgressListener {
        void updateProgress(int progress);

        void complete(File apkFile);

        void fail(String message);
    }

    /**
     * The listener that gets the progress of the running and later downloads (the last one set).
     */
    public static void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like a missing extra: the listener gets "url is empty".
        final String url = intent == null ? null : intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            notifyFail("url is empty");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A start during a running download is not queued. Recording its id keeps the worker's
        // stopSelf able to end the service.
        if (isDownload) {
            AppLog.LOG_I(TAG, "download already running");
            lastStartId = startId;
            return START_NOT_STICKY;
        }
        isDownload = true;
        lastStartId = startId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File apk = download(url);
                    // Cleared before complete, so a listener that starts another download from the
                    // callback is not turned away.
                    isDownload = false;
                    ProgressListener listener = progressListener;
                    if (listener != null) {
                        listener.complete(apk);
                    }
                } catch (Exception e) {
                    AppLog.LOG_E(TAG, "download " + url + " e -> " + e.toString());
                    isDownload = false;
                    notifyFail(e.toString());
                }
                stopSelf(lastStartId);
            }
        }, TAG).start();
        return START_NOT_STICKY;
    }

    private File download(String url) throws IOException {
        // The name is the last path segment without its query: ".../files/app.apk?t=1" gives
        // "app.apk". A url ending in "/" gives "" and so "upgrade.apk". An existing file of that
        // name is overwritten.
        String name = url.substring(url.lastIndexOf("/") + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (TextUtils.isEmpty(name)) {
            name = DEFAULT_APK_NAME;
        }
        File dir = new File(getCacheDir(), APK_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        File apk = new File(dir, name);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(60 * 1000);
            // Any status outside 2xx throws before the file is opened; for example, 404 / 100 = 4.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            // The length is -1 when the server sends none; then no percentage is sent until the
            // final 100.
            long total = connection.getContentLengthLong();
            long done = 0;
            int lastProgress = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    if (total > 0) {
                        // Multiplied before dividing to get whole percents: after 8192 of 20000
                        // bytes, 819200 / 20000 = 40. A value is sent only when it differs from
                        // the last one.
                        int progress = (int) (done * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            notifyProgress(progress);
                        }
                    }
                }
            }
            // A body shorter than the announced length counts as a failure, so a truncated APK
            // never reaches complete.
            if (total > 0 && done != total) {
                throw new IOException("download ended at " + done + " of " + total + " bytes");
            }
            // A successful download always ends with 100, even when the length was unknown.
            if (lastProgress != 100) {
                notifyProgress(100);
            }
            return apk;
        } catch (IOException e) {
            // The partial file is removed before rethrowing, and the finally still disconnects.
            apk.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    private static void notifyProgress(int progress) {
        ProgressListener listener = progressListener;
        if (listener != null) {
            listener.updateProgress(progress);
        }
        // A failure here is caught so the download loop carries on.
        try {
            UpgradeModule.sendProgress(progress);
        } catch (Exception e) {
            // No React context (the older screens' UpdateDialog): only the listener hears it.
            AppLog.LOG_W(TAG, "sendProgress e -> " + e.toString());
        }
    }

    private static void notifyFail(String message) {
        ProgressListener listener = progressListener;
        if (listener != null) {
            listener.fail(message);
        }
    }
}
