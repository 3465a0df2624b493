/*
 * Builds directory path strings under the app's internal files directory and cache directory. None
 * of these methods creates a directory.
 */
package cn.quaravio.silk.ble.utils;

import cn.quaravio.silk.MainApplication;

/**
 * ファイルキャッシュ
 *
 */
public class FileCache {

    /**
     * 根ディレクトリを取得
     */
    public static String getRootDirectory() {
        return MainApplication.getInstance().getFilesDir().toString();
    }

    /**
     * アプリケーションのディレクトリを取得
     */
    public static String getAppDirectory() {
        // The trailing slash here lets callers append names directly.
        return getRootDirectory() + "/silkapp/";
    }

    /**
     * アプリケーション用キャッシュディレクトリを取得
     */
    public static String getAppCacheDirectory() {
        return MainApplication.getInstance().getCacheDir().toString();
    }

    public static String getLoginCertDirectory() {
        // Relies on getAppDirectory's trailing slash, giving <filesDir>/silkapp/text/.
        return getAppDirectory() + "text/";
    }
}
