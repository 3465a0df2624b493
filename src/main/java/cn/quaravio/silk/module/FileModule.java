/*
 * Exposes file operations to React Native JavaScript as promise-based methods. These cover
 * downloading, hashing, unzipping and reading files under the app's internal files directory,
 * converting FLV video to MP4 and images to GIF through FFmpegConverter, and saving a video's
 * first frame as a JPEG. The download, hash, unzip and content methods take paths relative to the
 * files directory and prefix them with getFilesDir(). The conversion and frame methods take
 * absolute paths. Failures reject the promise with the method's own name as the error code, and
 * MP4 and frame outputs already on disk are returned without being produced again.
 */
package cn.quaravio.silk.module;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.ble.utils.FileCache;
import cn.quaravio.silk.morroway.utils.ArrayUtils;
import cn.quaravio.silk.utils.FFmpegConverter;
import cn.quaravio.silk.utils.FileOperator;
import cn.quaravio.silk.utils.RealPathUtil;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import javax.annotation.Nonnull;

import static cn.quaravio.silk.ble.utils.AppLog.LOG_D;
import static cn.quaravio.silk.ble.utils.AppLog.LOG_E;
import static cn.quaravio.silk.ble.utils.AppLog.LOG_I;
import static cn.quaravio.silk.ble.utils.AppLog.LOG_W;

public class FileModule  extends ReactContextBaseJavaModule {
    private static final String LOG_TAG = "FileModule";
    public static final String MODULE_NAME = "FileModule";
    /**
     * Kept so RealPathUtil.compatUriFromFile can turn written files into URIs for the JS side.
     */
    private final ReactApplicationContext reactContext;

    public FileModule(@Nonnull ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Emits a named event with a map payload through RCTDeviceEventEmitter; with a null context it
     * only logs a warning and nothing is sent.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } else {
            LOG_W("sendEvent reactContext is null！");
        }
    }

    @ReactMethod
    public void downloadFile(String url, String saveDir, Promise promise){
        try {
            // The download runs on a new background thread so it doesn't block the bridge call,
            // and the promise is settled from that thread; this outer catch only sees failures in
            // creating or starting the thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // saveDir is appended verbatim to the files directory, so it needs a leading
                    // separator: "/firmware" gives ".../files/firmware".
                    String saveUrl = MainApplication.getInstance().getFilesDir().toString() + saveDir;
                    String fileName = url.substring(url.lastIndexOf("/") + 1);
                    File file = new File(saveUrl, fileName);
                    // The result map describes this File, so it matches the download only if
                    // FileOperator.downloadFile stores it under the same name in saveUrl.
                    if (file.exists()) {
                        // 文件已存在，删除目标文件
                        FileOperator.deleteFile(file);
                    }

                    try {
                        FileOperator.downloadFile(url, saveUrl);
                    } catch (Exception e) {
                        // On this thread the catch below can't see it: a failed download is rejected here.
                        promise.reject("downloadFile", "saveFile is err [ " + e.toString() + " ]");
                        return;
                    }

                    // filePath carries the URI from RealPathUtil.compatUriFromFile while
                    // absolutePath carries the plain filesystem path of the same file.
                    Uri uri = RealPathUtil.compatUriFromFile(reactContext, file);

                    WritableMap map = Arguments.createMap();
                    map.putString("fileName", file.getName());
                    map.putString("filePath", uri.toString());
                    map.putString("absolutePath", file.getAbsolutePath());

                    promise.resolve(map);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            LOG_E("downloadFile e -> " + e.toString());
            promise.reject("downloadFile", "saveFile is err [ " + e.toString() + " ]");
        }
    }

    @ReactMethod
    public void getFileMd5Hash(String path, Promise promise){
        try {
            LOG_I("getFileMd5Hash filePath -> " + path);

            // path is joined straight onto the files directory and the promise resolves with
            // whatever FileOperator.getMd5FromFile returns for that file.
            String saveUrl = MainApplication.getInstance().getFilesDir().toString() + path;
            promise.resolve(FileOperator.getMd5FromFile(new File(saveUrl)));
        } catch (Exception e) {
            e.printStackTrace();
            LOG_E("getFileMd5Hash e -> " + e.toString());
            promise.reject("getFileMd5Hash", "getFileMd5Hash is err [ " + e.toString() + " ]");
        }
    }

    @ReactMethod
    public void unzipFile(String from, String to, Promise promise){
        try {
            String fromUrl = MainApplication.getInstance().getFilesDir().toString() + from;
            // Both paths are relative to the files directory; the destination is deleted before
            // extracting so nothing from an earlier extraction mixes with the new files, and
            // success resolves with 0.
            String toUrl = MainApplication.getInstance().getFilesDir().toString() + to;

            // 删除原存放文件夹
            FileOperator.deleteFile(new File(toUrl));
            FileOperator.unzipFile(fromUrl, toUrl);

            promise.resolve(0);
        } catch (Exception e) {
            e.printStackTrace();
            LOG_E("unzipFile e -> " + e.toString());
            promise.reject("unzipFile", "saveFile is err [ " + e.toString() + " ]");
        }
    }

    @ReactMethod
    public void getFileContent(String path, Promise promise){
        try {
            LOG_I("getFileContent filePath -> " + path);

            String filePath = MainApplication.getInstance().getFilesDir().toString() + path;
            // The bytes go back as a writable array built by ArrayUtils.bytesToWritableArray
            // rather than as text or Base64.
            promise.resolve(ArrayUtils.bytesToWritableArray(FileOperator.getContent(filePath)));
        } catch (Exception e) {
            e.printStackTrace();
            LOG_E("getFileContent e -> " + e.toString());
            promise.reject("getFileContent", "getFileContent is err [ " + e.toString() + " ]");
        }
    }

    @ReactMethod
    public void convertFLVToMP4(String filePath, Promise promise){
        try {
            LOG_I("convertFLVToMP4 filePath -> " + filePath);

            // The value is the file extension, e.g. "clip.flv" gives "flv"; an mp4 path is
            // resolved unchanged with no conversion.
            String mimeType = MimeTypeMap.getFileExtensionFromUrl(filePath);
            LOG_D("convertFLVToMP4 extension -> " + mimeType);
            if ("mp4".equalsIgnoreCase(mimeType)) {
                promise.resolve(filePath);
                return;
            }

            // 文件是否存在
            File file = new File(filePath);
            // Existence is checked only after the mp4 shortcut, so an mp4 path resolves even if no
            // such file exists.
            if (!file.exists()){
                LOG_E("convertFLVToMP4 is err file is null ! filePath - > " + filePath);
                promise.reject("convertFLVToMP4", "convertFLVToMP4 is err file is null!");
                return;
            }

            String fileOnlyName = FileOperator.getFileNameWithoutSuffix(file);
            LOG_D("convertFLVToMP4 filename -> " + fileOnlyName);

            String parentPath = file.getParent();
            LOG_D("convertFLVToMP4 parentDir -> " + parentPath);

            // Output goes to an "mp4" subfolder beside the source, e.g. "/x/rec/a.flv" becomes
            // "/x/rec/mp4/a.mp4".
            File mp4Dir = new File(parentPath + "/mp4/");
            if (!mp4Dir.exists()) {
                mp4Dir.mkdirs();
            }
            File mp4File = new File(parentPath + "/mp4/" + fileOnlyName + ".mp4");
            LOG_D("convertFLVToMP4 mp4File.exists -> " + mp4File.exists());
            // An existing output file counts as a finished conversion and is returned without
            // running FFmpeg again.
            if (mp4File.exists()) {
                promise.resolve(mp4File.getAbsolutePath());
                return;
            }

            LOG_D("convertFLVToMP4 filePath -> " + filePath);
            // Conversion runs synchronously on the calling thread; a false result rejects the
            // promise.
            boolean convert = FFmpegConverter.convertFlvToMp4(filePath, mp4File.getAbsolutePath());
             LOG_I("convertFLVToMP4 convert -> " + convert);
            if (convert) {
                promise.resolve(mp4File.getAbsolutePath());
            } else {
                LOG_E("convertFLVToMP4 convert err ");
                promise.reject("convertFLVToMP4", "convertFLVToMP4 convert err ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG_E("convertFLVToMP4 e -> " + e.toString());
            promise.reject("convertFLVToMP4", "convertFLVToMP4 is err [ " + e.toString() + " ]");
        }
    }

    @ReactMethod
    public void getImageFromVideo(String videoPath, Promise promise){
        try {
            LOG_I("getImageFromVideo videoPath -> " + videoPath);

            // 文件是否存在
            File file = new File(videoPath);
            if (!file.exists()){
                promise.reject("getImageFromVideo", "getImageFromVideo is err file is null !");
                return;
            }

            // Frames are kept under framePicture in the app cache directory, named by the video's
            // file name without its extension, so videos with the same base name in different
            // folders map to one image.
            String appCache = FileCache.getAppCacheDirectory();
            String bitmapDirPath = appCache + "/framePicture/";
            File bitmapDir = new File(bitmapDirPath);
            if (!bitmapDir.exists()) {
                bitmapDir.mkdirs();
            }

            String fileOnlyName = FileOperator.getFileNameWithoutSuffix(file);
            File bitmapFile = new File(bitmapDirPath, fileOnlyName + ".jpg");
            // A cached frame resolves as its URI string, the same form as a freshly written one.
            if (bitmapFile.exists()) {
                promise.resolve(RealPathUtil.compatUriFromFile(reactContext, bitmapFile).toString());
                return;
            }

            // The retriever is released in finally even when setDataSource or getFrameAtTime
            // throws; time 0 microseconds asks for a frame at the start of the video.
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            Bitmap frameAtTime;
            try {
                media.setDataSource(videoPath);
                frameAtTime = media.getFrameAtTime(0);
            } finally {
                media.release();
            }

            // A null bitmap means no frame could be extracted, which rejects instead of writing an
            // empty file.
            if (null != frameAtTime) {
                //将bitmap 存放jpg文件
                try {
                    FileOutputStream fos = new FileOutputStream(bitmapFile);
                    // JPEG quality 100 is the highest setting, and the promise resolves with the
                    // URI string, not the absolute path.
                    frameAtTime.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();

                    promise.resolve(RealPathUtil.compatUriFromFile(reactContext, bitmapFile).toString());
                }catch (Exception e){
                    e.printStackTrace();
                    promise.reject("getImageFromVideo", "getImageFromVideo is err [ " + e.toString() + " ]");
                }
            } else {
                promise.reject("getImageFromVideo", "getImageFromVideo is err bitmap is null !");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG_E("getImageFromVideo e -> " + e.toString());
            promise.reject("getImageFromVideo", "getImageFromVideo is err [ " + e.toString() + " ]");
        }
    }

    /**
     * 将图片转换为GIF
     *
     * @param imagePath 图片路径
     */
    @ReactMethod
    public void convertJPGToGIF(String imagePath, Promise promise) {
        try {
            File imageToCompress = new File(imagePath);
            if (!imageToCompress.exists()) {
                promise.reject("convertJPGToGIF", "convertJPGToGIF imagePath not found ,path => " + imagePath);
                return;
            }

            // Unlike convertFLVToMP4, existence is checked before the extension shortcut, so a
            // missing .gif path rejects rather than resolving.
            String mimeType = MimeTypeMap.getFileExtensionFromUrl(imagePath);
            LOG_D("convertJPGToGIF extension -> " + mimeType);
            if ("gif".equalsIgnoreCase(mimeType)) {
                promise.resolve(imagePath);
                return;
            }

            String appCache = FileCache.getAppCacheDirectory();
            String bitmapDirPath = appCache + "/cacheGif/";
            File bitmapDir = new File(bitmapDirPath);
            if (!bitmapDir.exists()) {
                bitmapDir.mkdirs();
            }

            String fileOnlyName = FileOperator.getFileNameWithoutSuffix(imageToCompress);
            // Each call gets a fresh random UUID name, so converting the same image twice produces
            // two files and nothing is reused.
            File bitmapFile = new File(bitmapDirPath + "/" + UUID.randomUUID().toString() + ".gif");

            String path = bitmapFile.getAbsolutePath();
            LOG_I("convertJPGToGIF gifFile.path => " + path);

            // Unlike the FLV converter, convertJpgToGif also receives the React context along with
            // the source and target paths.
            boolean convert = FFmpegConverter.convertJpgToGif(reactContext, imagePath, path);
            LOG_I("convertJPGToGIF convert -> " + convert);
            if (convert) {
                // On success the whole GIF is read back and sent as Base64 without line breaks;
                // here filePath and absolutePath both hold the absolute path, whereas downloadFile
                // puts a URI in filePath.
                byte[] buffer = FileOperator.getContent(bitmapFile.getPath());
                Uri uri = RealPathUtil.compatUriFromFile(reactContext, new File(path));

                WritableMap map = Arguments.createMap();
                map.putString("fileName", bitmapFile.getName());
                map.putString("filePath", bitmapFile.getAbsolutePath());
                map.putString("absolutePath", bitmapFile.getAbsolutePath());
                map.putString("fileData", Base64.encodeToString(buffer, Base64.NO_WRAP));

                promise.resolve(map);
            } else {
                LOG_E("convertJPGToGIF convert err ");
                promise.reject("convertJPGToGIF", "convertFLVToMP4 convert err ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG_E("convertJPGToGIF e -> " + e.toString());
            promise.reject("convertJPGToGIF", "convertJPGToGIF is err [ " + e.toString() + " ]");
        }
    }
}
