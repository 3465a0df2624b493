/*
 * Turns a File into a Uri that can be given to other apps. On Android 7.0 and later it tries the
 * app's FileProvider, and otherwise it falls back to a plain file URI.
 */
package cn.quaravio.silk.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 文件与Uri的转换
 */
public class RealPathUtil {

    /**
     * 文件的Uri：Android 7.0起经应用的FileProvider（xml/file_paths 中的目录）给出content://，
     * 不在其目录中的文件及更早的系统给出file://
     */
    public static Uri compatUriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        // This authority has to match the authority declared for the app's FileProvider.
        String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
        try {
            return FileProvider.getUriForFile(context, authority, file);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return Uri.fromFile(file);
        }
    }
}
