/*
 * Uses reflection to alter React Native's BlobModule in the given context. It looks up the
 * declared method getNameFromUri, fetches the static secureGetNameFromUri method of this class,
 * then goes through the module's declared fields, writing that Method object into the non-null
 * ones. Every failure is caught and printed, so callers never see an exception.
 * secureGetNameFromUri maps a Uri to a fixed or time-based name based on its scheme.
 */
package cn.quaravio.silk;

import android.net.Uri;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.blob.BlobModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SecureBlobModulePatch {

    /**
     * 尝试通过反射修补 BlobModule，任何异常都会被忽略
     */
    public static void patchBlobModule(ReactContext reactContext) {
        try {
            // 获取 BlobModule
            BlobModule blobModule = reactContext.getNativeModule(BlobModule.class);
            if (blobModule != null) {
                Class<?> blobClass = blobModule.getClass();
                
                // 方法不存在时抛出异常，修补直接结束
                Method getFileName = blobClass.getDeclaredMethod("getNameFromUri", Uri.class);
                getFileName.setAccessible(true);
                
                // 安全版本的方法
                Method safeMethod = SecureBlobModulePatch.class
                    .getDeclaredMethod("secureGetNameFromUri", Uri.class);
                safeMethod.setAccessible(true);
                
                // 对每个非空字段值，将其上的该字段设为安全方法
                Field[] fields = blobModule.getClass().getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    Object value = field.get(blobModule);
                    if (value != null) {
                        // If set rejects the value or the target, the exception leaves the loop,
                        // and later fields stay unchanged.
                        field.set(value, safeMethod);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 安全的文件名获取方法
    private static String secureGetNameFromUri(Uri uri) {
        // A null Uri gets a fixed name instead of an exception.
        if (uri == null) return "safe_default_name";
        
        // 只处理 content:// URI
        if ("content".equals(uri.getScheme())) {
            // Gives "safe_" plus the current milliseconds, so two calls in the same millisecond
            // return the same name.
            return "safe_" + System.currentTimeMillis();
        }
        
        // 拒绝其他 scheme
        return "invalid_uri_scheme";
    }
}
