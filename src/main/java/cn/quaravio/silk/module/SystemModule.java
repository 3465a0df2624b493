/*
 * Exposes device, file, crypto and system-screen operations to JavaScript as a React Native native
 * module. Most methods settle their Promise before returning. Three launch an activity for a
 * result: the password screen, GPS settings and the QR scanner. Each of those stores its Promise
 * in a field, and the listener registered in the constructor settles it later by matching the
 * request code. The sound methods share one SoundPool and one loaded sound id, so loadSoundPlay
 * must run before playSound. File methods build paths under the app's "File/" directory and check
 * them with requireInside before touching disk; decryption runs on a new thread.
 */
package cn.quaravio.silk.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.R;
import cn.quaravio.silk.ble.chiper.CommEncryption;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.Config;
import cn.quaravio.silk.ble.utils.DeviceParameter;
import cn.quaravio.silk.ble.utils.FileCache;
import cn.quaravio.silk.ble.utils.Stringutils;
import cn.quaravio.silk.ble.utils.chiper.AESUtils;
import cn.quaravio.silk.log.LogUtils;
import cn.quaravio.silk.manage.PushManager;
import cn.quaravio.silk.ui.LockSuperPwdActivity;
import cn.quaravio.silk.utils.EncryptionConfig;
import cn.quaravio.silk.utils.FileOperator;
import cn.quaravio.silk.utils.GpsUtil;
import cn.quaravio.silk.utils.RealPathUtil;
import cn.quaravio.silk.utils.TimeUtils;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SystemModule extends ReactContextBaseJavaModule {

    /**
     * Name under which JavaScript finds this module; getName returns it.
     */
    public static final String MODULE_NAME = "SystemModule";
    private static final String LOG_TAG = "SystemModule";
    /**
     * Error codes passed as the first argument of promise.reject so JavaScript can tell failure
     * kinds apart. The cancelled code is used when the password screen returns without an intent,
     * and the missing-activity code when no activity is in front.
     */
    private static final String E_PICKER_CANCELLED = "E_PICKER_CANCELLED";
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String E_FAILED_TO_SHOW_PICKER = "E_FAILED_TO_SHOW_PICKER";
    private static final String E_NO_IMAGE_DATA_FOUND = "E_NO_IMAGE_DATA_FOUND";

    /**
     * Request codes handed to startActivityForResult, GpsUtil and ScanUtil, then compared in
     * onActivityResult. They must stay distinct from one another, or a result would settle the
     * wrong stored promise.
     */
    private final int CREATE_TEMP_PASS_CODE_REQUEST_USER_INPUT_PWD_CODE = 251;
    private final int REQUEST_OPEN_GPS_ACTIVITY_CODE = 252;
    private final int REQUEST_OPEN_HUAWEI_WALLET_ACTIVITY_CODE = 253;
    private final int REQUEST_OPEN_SCAN_QR_ACTIVITY_CODE = 254;

    /**
     * Kept so the module can register the activity listener, read system services and build
     * content URIs for files it returns.
     */
    private final ReactApplicationContext reactContext;
    /**
     * Promise held between launching the password screen and receiving its result. It is set to
     * null once settled so it cannot be settled twice.
     */
    private Promise mPwdViewPromise;
    /**
     * Promise from oenGpsView, resolved by the listener with the GPS state once the settings
     * screen returns.
     */
    private Promise mOpenGpsViewPromise;
    /**
     * Promise from startScanQrView, resolved by the listener with the scanned text or an empty
     * string.
     */
    private Promise mOpenScanQRViewPromise;

    /**
     * Created in the constructor with the React context.
     */
    private PushManager pushManager;

    /**
     * volatile makes the pool reference written by loadSoundPlay visible to whichever bridge
     * thread later runs playSound or releaseSound.
     */
    private volatile SoundPool mSoundPool;
    /**
     * Id returned by SoundPool.load. While it is 0, playSound does nothing, because nothing has
     * been loaded yet.
     */
    private volatile int mUnlockSoundId;

    /**
     * One listener serves every launched activity; it branches on requestCode and ignores codes it
     * does not know.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

            AppLog.LOG_I("SystemModule onActivityResult requestCode -> " + requestCode + ", resultCode -> " + resultCode);
            // Password branch: a result intent resolves the stored promise with its "mdPwd" extra.
            // A null intent, as on back-press, rejects it as cancelled. Either way the field is
            // cleared afterwards.
            if (requestCode == CREATE_TEMP_PASS_CODE_REQUEST_USER_INPUT_PWD_CODE) {
                if (intent != null && mPwdViewPromise != null) {
                    // getStringExtra yields null when the extra is absent, so the promise can
                    // resolve with null rather than reject.
                    String mdPwd = intent.getStringExtra("mdPwd");
                    AppLog.LOG_D("LockTempPassCodeActivity onActivityResult mdPwd received");
                    mPwdViewPromise.resolve(mdPwd);
                    mPwdViewPromise = null;
                } else if (mPwdViewPromise != null) {
                    mPwdViewPromise.reject(E_PICKER_CANCELLED, "Password input was cancelled");
                    mPwdViewPromise = null;
                }
            } else if (requestCode == REQUEST_OPEN_GPS_ACTIVITY_CODE) {
                // The GPS branch ignores resultCode and intent. It queries GpsUtil again, so the
                // promise reports whether GPS is on after the user leaves the settings screen.
                boolean isOpen = GpsUtil.isOPen(getCurrentActivity());
                AppLog.LOG_I("SystemModule onActivityResult REQUEST_OPEN_GPS_ACTIVITY_CODE isOpen -> " + isOpen);
                mOpenGpsViewPromise.resolve(isOpen);
            }  else if (requestCode == REQUEST_OPEN_HUAWEI_WALLET_ACTIVITY_CODE) {
                // the wallet result needs no handling
            } else if (requestCode == REQUEST_OPEN_SCAN_QR_ACTIVITY_CODE) {
                // Scan branch: it never rejects. A missing intent or missing result resolves with
                // "", which is how a cancelled scan reaches JavaScript.
                if (intent != null) {
                    // The scan kit returns its HmsScan parcel under the "SCAN_RESULT" extra key.
                    HmsScan scanResult = intent.getParcelableExtra("SCAN_RESULT");
                    if (scanResult != null) {
                        AppLog.LOG_I("SystemModule REQUEST_OPEN_SCAN_QR_ACTIVITY_CODE  getScanType -> " + scanResult.getScanType());
                        AppLog.LOG_I("SystemModule REQUEST_OPEN_SCAN_QR_ACTIVITY_CODE  getOriginalValue -> " + scanResult.getOriginalValue());
                        AppLog.LOG_I("SystemModule REQUEST_OPEN_SCAN_QR_ACTIVITY_CODE  getOriginalValue 2 -> " + scanResult.originalValue);
                        // Resolves with originalValue, the raw decoded text of the code, whichever
                        // of the two allowed code types was read.
                        mOpenScanQRViewPromise.resolve(scanResult.originalValue);
                    } else {
                        mOpenScanQRViewPromise.resolve("");
                    }
                } else {
                    mOpenScanQRViewPromise.resolve("");
                }
            }
        }
    };

    /**
     * Registering the listener here, once per module instance, is what lets the stored promises be
     * settled. Without it, results from launched activities never reach JavaScript.
     */
    public SystemModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(mActivityEventListener);
        pushManager = new PushManager(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Starts the logging backend through the application singleton. It resolves false on failure
     * rather than rejecting, so callers must check the value.
     */
    @ReactMethod
    public void initLogSDK(Promise promise) {
        try {
            MainApplication.getInstance().initXlog();
            promise.resolve(true);
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void getDeviceId(Promise promise) {
        try {
            // Resolves with whatever DeviceParameter returns for argument 1; any exception becomes
            // a rejection carrying its text.
            promise.resolve(DeviceParameter.getDeviceId(1));
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("getDeviceId", "getDeviceId is err [ " + e.toString() + " ]");
        }
    }

    @ReactMethod
    public void getProducer(Promise promise) {
        try {
            // Strips every space from manufacturer and model and joins them. For example, "Acme
            // Corp" and "X 10" give "AcmeCorpX10".
            promise.resolve(DeviceParameter.getManufacturer().replaceAll(" ", "") + DeviceParameter.getPhoneModel().replaceAll(" ", ""));
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("getProducer", "getProducer is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Opens LockSuperPwdActivity for a result and parks the promise in mPwdViewPromise. A second
     * call before the first result replaces the stored promise, so only the newest caller is
     * settled.
     */
    @ReactMethod
    public void openPwdView(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();

            if (currentActivity == null) {
                promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
                return;
            }
            Intent intent = new Intent(currentActivity, LockSuperPwdActivity.class);
            intent.putExtra("uiType", 24665);
            // The promise is stored only after startActivityForResult returns. If the launch
            // throws, the catch rejects at once and nothing is left pending.
            currentActivity.startActivityForResult(intent, CREATE_TEMP_PASS_CODE_REQUEST_USER_INPUT_PWD_CODE);
            mPwdViewPromise = promise;
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("openPwdView", "openPwdView is err [ " + e.toString() + " ]");
        }
    }

    @ReactMethod
    public void getLastAccount(Promise promise) {
        try {
            // Reads the stored "user_current_mobile" entry from Config and resolves with it as is,
            // which may be null if Config holds nothing.
            String lastAccount = Config.getUserInfoStringValue("user_current_mobile");
            promise.resolve(lastAccount);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("getLastAccount", "getLastAccount is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Builds a pool allowing at most two simultaneous streams on the music stream type. Any
     * earlier pool is released first, so repeated calls keep only one alive.
     */
    @ReactMethod
    public void loadSoundPlay() {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        SoundPool.Builder builder = new SoundPool.Builder();
        builder.setMaxStreams(2);
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setAudioAttributes(attrBuilder.build());
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        mSoundPool = builder.build();
        try {

            // SoundPool.load returns an id at once but decodes in the background, so a playSound
            // right after this may be silent until loading completes.
            AssetFileDescriptor unlockFd = currentActivity.getAssets().openFd("remote_get_task_sound.mp3");
            mUnlockSoundId = mSoundPool.load(unlockFd, 0);
            // The descriptor is closed once load has been called. A missing asset only prints the
            // IOException, and the method returns normally.
            unlockFd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays at full left and right volume, priority 0, no loop (0) and normal rate (1.0).
     */
    @ReactMethod
    public void playSound() {
        if (mSoundPool != null && mUnlockSoundId != 0) {
            mSoundPool.play(mUnlockSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * Frees the pool's native resources. loadSoundPlay must run again before sounds can play.
     */
    @ReactMethod
    public void releaseSound() {
        if (mSoundPool != null) {
            mSoundPool.release();
        }
    }

    /**
     * Opens the wallet app through its URL scheme with ACTION_VIEW. The listener's matching branch
     * does nothing with the result. If no app handles the scheme, the exception is only printed.
     */
    @ReactMethod
    public void openHuaweiWallet() {
        try {
            Activity currentActivity = getCurrentActivity();

            if (currentActivity == null) {
                return;
            }

            String urlScheme = "wallet://com.huawei.wallet/thirdopenwallet?action=com.huawei.wallet.action.addcard&passtype=hwpass.household.quaravio";
            AppLog.LOG_I("openHuaweiWallet urlScheme -> " + urlScheme);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
            currentActivity.startActivityForResult(intent, REQUEST_OPEN_HUAWEI_WALLET_ACTIVITY_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the SMS composer with content prefilled and no recipient, since "smsto:" has no
     * number. It resolves 0 as soon as the composer starts, not when a message is sent.
     */
    @ReactMethod
    public void openSms(String content, Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();

            if (currentActivity == null) {
                promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
                return;
            }

            Uri smsToUri = Uri.parse("smsto:");

            //创建短信的 intent
            Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);

            //传送的内容
            mIntent.putExtra("sms_body", content);
            // startActivity throws when no app handles ACTION_SENDTO. The catch logs it and
            // rejects with its text.
            currentActivity.startActivity(mIntent);
            promise.resolve(0);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("openSms e -> " + e.toString());
            promise.reject("openSms", "openSms is err [ " + e.toString() + " ]");
        }
    }

    /**
     * These three forward JavaScript log lines to AppLog with a level prefix. Log_W writes at
     * error level with a "LOG_E" prefix.
     */
    @ReactMethod
    public void Log_I(String content) {
        AppLog.LOG_I("LOG_I：" + content);
    }

    @ReactMethod
    public void Log_D(String content) {
        AppLog.LOG_D("LOG_D：" + content);
    }

    @ReactMethod
    public void Log_W(String content) {
        AppLog.LOG_E("LOG_E：" + content);
    }

    /**
     * Hashes the bytes of content and resolves with the hex string from CommEncryption. getBytes
     * uses the platform default charset, which on Android is UTF-8.
     */
    @ReactMethod
    public void SHA256(String content, Promise promise) {
        try {
            CommEncryption signEncryption = new CommEncryption();
            String result = signEncryption.sha256Hex(content.getBytes());
            promise.resolve(result);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("SHA256", "SHA256 is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Fills keyLength bytes from SecureRandom and Base64-encodes them without line breaks. For
     * example, 16 bytes give 24 characters, ending in "==" padding. A negative length throws
     * NegativeArraySizeException and is rejected.
     */
    @ReactMethod
    public void generateRandomKey(int keyLength, Promise promise) {
        try {
            // 创建一个新的SecureRandom对象，这个对象将用于生成随机数
            SecureRandom secureRandom = new SecureRandom();
            // 创建一个用于存放生成的随机字节的数组，长度为 keyLength 字节
            byte[] keyBytes = new byte[keyLength];
            // 用SecureRandom实例填充这个字节数组，以生成一个随机的密钥
            secureRandom.nextBytes(keyBytes);
            String keyBase64 = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
            promise.resolve(keyBase64);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("generateRandomKey e -> " + e.toString());
            promise.reject("generateRandomKey", "generateRandomKey is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Collects log files into a time-named folder under "Log/TEMP/", zips it, deletes the folder,
     * and resolves with the zip's name, content URI and absolute path.
     */
    @ReactMethod
    public void createErrorLogFile(Promise promise) {
        try {
            // 目标地址
            String time = TimeUtils.formatTime2(new Date().getTime());
            // The folder name comes from formatTime2 of the current time, so each call gets its
            // own folder unless two calls format to the same value.
            String destDir = FileCache.getAppDirectory() + "Log/TEMP/" + time;
            AppLog.LOG_I("createErrorLogFile destDir : " + destDir);
            FileOperator.createDir(destDir);

            // The current app log is located by a file name built from formatTime5. Its move is
            // wrapped on its own so that a failure is logged and the other log files are still
            // collected.
            String appLogName = TimeUtils.formatTime5(new Date().getTime());
            String appLogFilePath = FileCache.getAppDirectory() + "Log/" + appLogName;
            AppLog.LOG_I("createErrorLogFile appLogFilePath : " + appLogFilePath);
            try {
                boolean moveAppLog = FileOperator.moveFile(appLogFilePath, destDir, false);
                AppLog.LOG_I("createErrorLogFile moveAppLog : " + moveAppLog);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // formatTime6 of the current time is handed to filterFiles, and each name it returns
            // from the log folder is moved into the same temp folder.
            String doeLogFileName = TimeUtils.formatTime6(new Date().getTime());
            String doeLogFilePath = MainApplication.getInstance().getFilesDir().toString() + "/doe/DOE/log";
            AppLog.LOG_I("createErrorLogFile doeFilterLogFileName : " + doeLogFileName);
            String[] fileResults = FileOperator.filterFiles(doeLogFileName, doeLogFilePath);
            for (String fileResult : fileResults) {
                AppLog.LOG_I("createErrorLogFile doeLogFilePath + \"/\" + fileName : " + doeLogFilePath + "/" + fileResult);
                boolean moveDoeLog = FileOperator.moveFile(doeLogFilePath + "/" + fileResult, destDir, false);
                AppLog.LOG_I("createErrorLogFile moveDoeLog : " + moveDoeLog);
            }
            // Zipping must finish before the folder is deleted, because compress reads the
            // folder's files.
            File compressFile = LogUtils.compress(destDir, destDir + ".zip");
            FileOperator.deleteFile(new File(destDir));

            AppLog.LOG_I("createErrorLogFile path : " + compressFile.getPath());
            AppLog.LOG_I("createErrorLogFile getAbsolutePath : " + compressFile.getAbsolutePath());

            // filePath carries a content URI for handing the zip to other apps. deletePath carries
            // the absolute path, which deleteFile can later remove.
            Uri fileUri = RealPathUtil.compatUriFromFile(reactContext, new File(destDir + ".zip"));

            WritableMap result = Arguments.createMap();
            result.putString("fileName", compressFile.getName());
            result.putString("filePath", fileUri.toString());
            result.putString("deletePath", compressFile.getAbsolutePath());
            promise.resolve(result);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("createErrorLogFile e -> " + e.toString());
            promise.reject("createErrorLogFile", "createErrorLogFile is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Deletes whatever path JavaScript passes, for example deletePath from createErrorLogFile. It
     * resolves true once FileOperator.deleteFile returns.
     */
    @ReactMethod
    public void deleteFile(String filePath, Promise promise) {
        try {
            AppLog.LOG_I("deleteFile filePath : " + filePath);
            FileOperator.deleteFile(new File(filePath));
            promise.resolve(true);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("deleteFile e -> " + e.toString());
            promise.reject("deleteFile", "deleteFile is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Decrypts hex ciphertext with a hex AES key and resolves with the plaintext as hex. The
     * cipher transformation comes from entry "mode3" of the encryption_config XML.
     */
    @ReactMethod
    public void AESDecryptWithData(String encData, String aesKey, Promise promise) {
        try {
            // 获取加密配置
            EncryptionConfig encryptionConfig = new EncryptionConfig(getCurrentActivity(), R.xml.encryption_config);

            // 存储模式到变量
            String encryptionMode = encryptionConfig.getEncryptionModeByName("mode3");

            AppLog.LOG_D("AESDecryptWithData encData : " + encData);

            // The decoded key must be 16, 24 or 32 bytes, meaning 32, 48 or 64 hex characters, or
            // SecretKeySpec use fails and the promise is rejected.
            byte[] keyBytes = Stringutils.hex2Byte(aesKey);

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES"); // 创建密钥规范对象

            Cipher cipher = Cipher.getInstance(encryptionMode); // 创建 Cipher 实例
            // init receives no IV. A transformation that requires one makes init throw, and that
            // failure is reported as a rejection.
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec); // 初始化 Cipher 为解密模式

            byte[] encryptedData = Stringutils.hex2Byte(encData);
            byte[] decryptedBytes = cipher.doFinal(encryptedData); // 解密数据
            // The plaintext is returned hex-encoded. For example, 16 decrypted bytes give 32 hex
            // characters.
            String decryptedData = Stringutils.byte2Hex(decryptedBytes);

            promise.resolve(decryptedData);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("AESDecryptWithData e -> " + e.toString());
            promise.reject("AESDecryptWithData", "AESDecryptWithData is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it. Failures, such as no handler, are
     * only logged, since this method has no promise.
     */
    @ReactMethod
    public void openBrowser(String url) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                AppLog.LOG_E("openBrowser Activity doesn't exist");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(android.net.Uri.parse(url));
            currentActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("openBrowser e -> " + e.toString());
        }
    }

    /**
     * Produces a decrypted copy at File/<fileDir>/<fileName> from the source at filePath. The work
     * runs on a new thread so file reading and AES decryption stay off the bridge thread. An
     * existing copy is returned without reading the source.
     */
    @ReactMethod
    public void decryptFile(String filePath, String fileName, String fileDir, String magic, String aesKey, Promise promise) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String savePath = MainApplication.getInstance().getFilesDir().toString() + "/File/" + fileDir + "/";
                    // Throws, and thereby rejects, when fileDir or fileName contain segments such
                    // as "../" that resolve outside the app's "File/" directory.
                    requireInside(MainApplication.getInstance().getFilesDir().toString() + "/File/", fileDir + "/" + fileName);

                    boolean fileExist = new File(savePath + fileName).exists();
                    if (fileExist) {
                        File file = new File(savePath, fileName);
                        Uri fileUri = RealPathUtil.compatUriFromFile(reactContext, file);

                        WritableMap result = Arguments.createMap();
                        result.putString("fileName", file.getName());
                        result.putString("filePath", fileUri.toString());
                        result.putString("absolutePath", file.getAbsolutePath());
                        promise.resolve(result);
                        return;
                    }

                    byte[] fileBytes = FileOperator.getContent(filePath);

                    byte[] magicBytes = new byte[4];
                    // The first four bytes are read as the magic. A source shorter than four bytes
                    // makes arraycopy throw, which ends up as a rejection.
                    System.arraycopy(fileBytes, 0, magicBytes, 0, 4);

                    String magicValue = new String(magicBytes, StandardCharsets.UTF_8);

                    // encrypted files carry a 16-byte header that starts with the magic
                    if (magic.equalsIgnoreCase(magicValue)) {
                        // A matching file has a 16-byte header before the ciphertext. For example,
                        // a 1040-byte file yields a 1024-byte body for AESUtils.decrypt. If the
                        // magic does not match, the bytes are written out unchanged.
                        byte[] fileBytesBody = new byte[fileBytes.length - 16];
                        System.arraycopy(fileBytes, 16, fileBytesBody, 0, fileBytesBody.length);
                        fileBytes = AESUtils.decrypt(fileBytesBody, Stringutils.hexToBytes(aesKey), reactContext);
                    }

                    // The returned map has the same three keys as the cached branch, so callers
                    // handle both paths alike.
                    FileOperator.fileToBytes(fileBytes, savePath, fileName);

                    File file = new File(savePath, fileName);
                    Uri fileUri = RealPathUtil.compatUriFromFile(reactContext, file);

                    WritableMap result = Arguments.createMap();
                    result.putString("fileName", file.getName());
                    result.putString("filePath", fileUri.toString());
                    result.putString("absolutePath", file.getAbsolutePath());
                    promise.resolve(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.LOG_E("decryptFile e -> " + e.toString());
                    promise.reject("decryptFile", "decryptFile is err [ " + e.toString() + " ]");
                }

            }
        });

        thread.start();
    }

    /**
     * Fetches a remote file into "File/encFile/", decrypts it when it carries the "YLTP" magic,
     * and writes the result to "File/decFile/". It runs on its own thread like decryptFile.
     */
    @ReactMethod
    public void decryptImage(String filePath, Promise promise) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String encoderFilesPath = MainApplication.getInstance().getFilesDir().toString() + "/File/encFile/";
                    String saveDecoderFilesPath = MainApplication.getInstance().getFilesDir().toString() + "/File/decFile/";

                    // The cache key is the text after the last "/". For example, ".../img/a.png"
                    // gives "a.png"; with no slash, lastIndexOf returns -1 and the whole string is
                    // used.
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    requireInside(saveDecoderFilesPath, fileName);
                    boolean fileExist = new File(saveDecoderFilesPath + fileName).exists();
                    if (fileExist) {
                        File file = new File(saveDecoderFilesPath, fileName);
                        Uri fileUri = RealPathUtil.compatUriFromFile(reactContext, file);

                        WritableMap result = Arguments.createMap();
                        result.putString("fileName", file.getName());
                        result.putString("filePath", fileUri.toString());
                        result.putString("absolutePath", file.getAbsolutePath());
                        promise.resolve(result);
                        return;
                    }

                    // From here on, the name returned by downloadFile is used for the saved file.
                    // The cache check above looked only at the URL's last segment.
                    String downloadedFileName = FileOperator.downloadFile(filePath, encoderFilesPath);
                    // The downloaded name is joined to both directories, so it is checked against
                    // each before any read or write.
                    requireInside(encoderFilesPath, downloadedFileName);
                    requireInside(saveDecoderFilesPath, downloadedFileName);

                    byte[] fileBytes = FileOperator.getContent(encoderFilesPath + downloadedFileName);

                    byte[] magicBytes = new byte[4];
                    System.arraycopy(fileBytes, 0, magicBytes, 0, 4);
                    AppLog.LOG_I("decryptImage new String(magic,\"UTF-8\")) " + new String(magicBytes, "UTF-8"));

                    // The magic comparison ignores case. The same 16-byte header rule as
                    // decryptFile applies before decryption with the fixed key below.
                    if ("YLTP".equalsIgnoreCase(new String(magicBytes, "UTF-8"))) {
                        byte[] fileBytesBody = new byte[fileBytes.length - 16];
                        System.arraycopy(fileBytes, 16, fileBytesBody, 0, fileBytesBody.length);
                        String aesKey = "REPLACE_WITH_AES_KEY_HEX";
                        fileBytes = AESUtils.decrypt(fileBytesBody, Stringutils.hexToBytes(aesKey), reactContext);
                    }

                    FileOperator.fileToBytes(fileBytes, saveDecoderFilesPath, downloadedFileName);

                    File file = new File(saveDecoderFilesPath, downloadedFileName);
                    Uri fileUri = RealPathUtil.compatUriFromFile(reactContext, file);

                    WritableMap result = Arguments.createMap();
                    result.putString("fileName", file.getName());
                    result.putString("filePath", fileUri.toString());
                    result.putString("absolutePath", file.getAbsolutePath());
                    promise.resolve(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.LOG_E("decryptImage e -> " + e.toString());
                    promise.reject("decryptImage", "decryptImage is err [ " + e.toString() + " ]");
                }
            }
        });
        thread.start();
    }

    /**
     * Resolves with exists set to 1 or 0. fileName, filePath (content URI) and absolutePath are
     * added only when the file exists.
     */
    @ReactMethod
    public void checkFileExists(String fileDir, String fileName, Promise promise) {
        try {
            String savePath = MainApplication.getInstance().getFilesDir().toString() + "/File/" + fileDir + "/" + fileName;
            // The same containment check as the other "File/" methods; a path that escapes rejects
            // instead of reporting 0.
            requireInside(MainApplication.getInstance().getFilesDir().toString() + "/File/", fileDir + "/" + fileName);
            WritableMap result = Arguments.createMap();

            File file = new File(savePath);
            if (file.exists()) {
                result.putInt("exists", 1);
                Uri fileUri = RealPathUtil.compatUriFromFile(reactContext, file);
                result.putString("fileName", file.getName());
                result.putString("filePath", fileUri.toString());
                result.putString("absolutePath", file.getAbsolutePath());
            } else {
                result.putInt("exists", 0);
            }

            promise.resolve(result);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("checkFileExists e -> " + e.toString());
            promise.reject("checkFileExists", "checkFileExists is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Decodes hexData and writes it as File/<fileDir>/<fileName> after the containment check. It
     * resolves with the name, content URI and absolute path.
     */
    @ReactMethod
    public void saveFile(String hexData, String fileName, String fileDir, Promise promise) {
        try {
            String savePath = MainApplication.getInstance().getFilesDir().toString() + "/File/" + fileDir + "/";
            requireInside(MainApplication.getInstance().getFilesDir().toString() + "/File/", fileDir + "/" + fileName);
            FileOperator.createFile(savePath, fileName, Stringutils.hex2Byte(hexData));
            File file = new File(savePath + fileName);
            Uri fileUri = RealPathUtil.compatUriFromFile(reactContext, file);

            WritableMap result = Arguments.createMap();
            result.putString("fileName", file.getName());
            result.putString("filePath", fileUri.toString());
            result.putString("absolutePath", file.getAbsolutePath());
            promise.resolve(result);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("saveFile e -> " + e.toString());
            promise.reject("saveFile", "saveFile is err [ " + e.toString() + " ]");
        }
    }

    /**
     * fileDir is used as the full target directory, not a folder under the app's "File/"
     * directory. In this result, filePath holds the absolute path and the URI is under
     * filePathUri, unlike saveFile where filePath is the URI.
     */
    @ReactMethod
    public void saveFileV2(String hexData, String fileName, String fileDir, Promise promise) {
        try {
            String savePath = fileDir + "/";
            FileOperator.createFile(savePath, fileName, Stringutils.hex2Byte(hexData));
            File file = new File(savePath + fileName);
            Uri fileUri = RealPathUtil.compatUriFromFile(reactContext, file);

            WritableMap result = Arguments.createMap();
            result.putString("fileName", file.getName());
            result.putString("filePath", file.getAbsolutePath());
            result.putString("filePathUri", fileUri.toString());
            result.putString("absolutePath", file.getAbsolutePath());
            promise.resolve(result);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("saveFile e -> " + e.toString());
            promise.reject("saveFile", "saveFile is err [ " + e.toString() + " ]");
        }
    }

    /**
     * moveTaskToBack(true) sends the whole task behind other apps, like pressing Home, without
     * finishing any activity.
     */
    @ReactMethod
    public void startDesktopActivity() {
        AppLog.LOG_D("saveFile", "startDesktopActivity .........");

        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.moveTaskToBack(true);
        }
    }

    /**
     * recreate must run on the main thread, hence the UI-thread post. Catching Throwable also
     * covers the NullPointerException when no activity is current.
     */
    @ReactMethod
    public void reloadApp() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getCurrentActivity().recreate();
                } catch (Throwable throwable) {
                    AppLog.LOG_E("SystemModule reloadApp err：" + throwable.getMessage());
                }
            }
        });
    }


    /**
     * Resolves with GpsUtil's current view of whether GPS is on. Any exception becomes a
     * rejection.
     */
    @ReactMethod
    public void gpsIsOpen(Promise promise) {
        try {
            boolean result = GpsUtil.isOPen(getCurrentActivity());
            AppLog.LOG_I("gpsIsOpen isOpen -> " + result);
            promise.resolve(result);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("gpsIsOpen e -> " + e.toString());
            promise.reject("gpsIsOpen", "gpsIsOpen is err [ " + e.toString() + " ]");
        }
    }

    /**
     * GpsUtil opens the GPS settings screen under REQUEST_OPEN_GPS_ACTIVITY_CODE. The promise is
     * stored afterwards, so a launch failure rejects at once, while success is resolved later by
     * the listener.
     */
    @ReactMethod
    public void oenGpsView(Promise promise) {
        try {
            GpsUtil.openGPS(getCurrentActivity(), REQUEST_OPEN_GPS_ACTIVITY_CODE);
            mOpenGpsViewPromise = promise;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("oenGpsView e -> " + e.toString());
            promise.reject("oenGpsView", "oenGpsView is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Window flags must be changed on the UI thread, so the promise is settled inside the posted
     * runnable. The outer catch only covers posting it.
     */
    @ReactMethod
    public void setKeepScreenOn(final boolean enable, Promise promise) {
        try {
            AppLog.LOG_I("setKeepScreenOn enable -> " + enable);
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Activity currentActivity = getCurrentActivity();

                        if (currentActivity == null) {
                            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
                            return;
                        }

                        // FLAG_KEEP_SCREEN_ON lasts only while this window is visible. Clearing it
                        // returns the screen to the normal timeout.
                        if (enable) {
                            currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        promise.resolve(0);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        AppLog.LOG_E("SystemModule setKeepScreenOn err：" + throwable.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("setKeepScreenOn e -> " + e.toString());
            promise.reject("setKeepScreenOn", "setKeepScreenOn is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Opens the system "app details" screen for this package; the data URI takes the form
     * package:<name>.
     */
    @ReactMethod
    public void openAppSettingView() {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                AppLog.LOG_E("openAppSettingView Activity doesn't exist");
                return;
            }
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", currentActivity.getPackageName(), null));
            currentActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("openAppSettingView e -> " + e.toString());
        }
    }

    /**
     * Launches the scan kit for QR and DataMatrix codes only, with photo mode enabled. The promise
     * is stored only after startScan returns, and the listener resolves it later.
     */
    @ReactMethod
    public void startScanQrView(String type, final Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();

            if (currentActivity == null) {
                AppLog.LOG_E("startScanQrView Activity doesn't exist");
                promise.reject("startScanQrView", "startScanQrView Activity doesn't exist");
                return;
            }
            HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE, HmsScan.DATAMATRIX_SCAN_TYPE)
                    .setPhotoMode(true)
                    .setViewType(1)
                    .create();
            ScanUtil.startScan(currentActivity, REQUEST_OPEN_SCAN_QR_ACTIVITY_CODE, options);
            mOpenScanQRViewPromise = promise;

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("startScanQrView e -> " + e.toString());
            promise.reject("startScanQrView", "oenGpsView is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Finishes only the current activity. The process and any other activities in the task are
     * left running.
     */
    @ReactMethod
    public void exitApp() {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                AppLog.LOG_E("exitApp Activity doesn't exist");
                return;
            }

            currentActivity.finish();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("openAppSettingView e -> " + e.toString());
        }
    }

    /**
     * Shares one file through the system chooser. The MIME type comes from the file and the URI
     * from FileOperator.getUriForFile with the application context. Failures are only printed.
     */
    @ReactMethod
    public void shareFile(String filePath) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                AppLog.LOG_E("exitApp Activity doesn't exist");
                return;
            }

            String mimeType = FileOperator.getMIMEType(new File(filePath));

            Uri uri = FileOperator.getUriForFile(getReactApplicationContext().getApplicationContext(), new File(filePath));

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(mimeType);

            currentActivity.startActivity(Intent.createChooser(shareIntent, "Share"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so nothing is shared in either case.
     */
    @ReactMethod
    public void shareText(String content) {
        try {
            if (TextUtils.isEmpty(content)) {
                AppLog.LOG_E("SystemModule shareText content is null!");
                return;
            }
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                AppLog.LOG_E("exitApp Activity doesn't exist");
                return;
            }

            // Sends plain text through the system chooser, which lets the user pick the receiving
            // app each time.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);

            currentActivity.startActivity(Intent.createChooser(shareIntent, "Share"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Canonical paths resolve "." and ".." segments and symbolic links before comparing. The
     * target must equal the base or start with base plus a separator. For example, with base
     * /f/File, the target /f/FileX/a fails, whereas a plain startsWith would accept it. Callers
     * turn the IOException into a rejection.
     */
    private static void requireInside(String baseDir, String child) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(baseDir, child).getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(base + File.separator)) {
            throw new IOException("Path outside of " + baseDir + ": " + child);
        }
    }

    /**
     * When several apps match and none is set as default, resolveActivity returns the system's
     * chooser, whose package is "android", so this returns false. It returns true only when one
     * app would open directly. It is not exported to JavaScript.
     */
    public boolean hasPreferredApplication(Context context, Intent intent) {
        final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !"android".equals(resolveInfo.activityInfo.packageName);
    }

    /**
     * 开启安全标志，禁止截图或系统截屏
     */
    @ReactMethod
    public void enableSecureFlag() {
        // setFlags with FLAG_SECURE as both value and mask changes only that bit and leaves the
        // window's other flags alone. The change is posted to the activity's UI thread because
        // window flags must be changed there.
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                AppLog.LOG_E("exitApp Activity doesn't exist");
                return;
            }

            currentActivity.runOnUiThread(() ->
                    currentActivity.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE
                    ));
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("enableSecureFlag e -> " + e.toString());
        }
    }

    /**
     * 关闭安全标志，允许截图或系统截屏
     */
    @ReactMethod
    public void disableSecureFlag() {
        // clearFlags removes only FLAG_SECURE, posted to the UI thread for the same reason as
        // enableSecureFlag.
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                AppLog.LOG_E("exitApp Activity doesn't exist");
                return;
            }

            currentActivity.runOnUiThread(() ->
                    currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE));
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("disableSecureFlag e -> " + e.toString());
        }
    }

    /**
     * Passes the app's cache directory to FileOperator.deleteFile and resolves 0 once it returns.
     */
    @ReactMethod
    public void clearAppCache(Promise promise) {
        try {
            FileOperator.deleteFile(reactContext.getCacheDir());
            promise.resolve(0);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("clearAppCache e -> " + e.toString());
            promise.reject("clearAppCache", "clearAppCache is err [ " + e.toString() + " ]");

        }
    }

    /**
     * Resolves with a latitude and longitude map. It tries the last known fix from GPS, then from
     * the network, and otherwise waits for one fresh update. Everything runs on the main thread,
     * where the update callback is also delivered.
     */
    @ReactMethod
    public void getCurrentLocation(final Promise promise) {
        // 在主线程上运行
        UiThreadUtil.runOnUiThread(() -> {
            try {
                // 添加状态检查并返回异常
                Activity currentActivity = getCurrentActivity();
                if (currentActivity == null) {
                    promise.reject("E_ACTIVITY_DOES_NOT_EXIST", "Activity doesn't exist");
                    return;
                }
                // Check permissions (ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION)
                int fineLocationPermission = ActivityCompat.checkSelfPermission(currentActivity, android.Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermission = ActivityCompat.checkSelfPermission(currentActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                // Only a denial of both permissions rejects. Coarse permission alone is enough to
                // continue, though it restricts the fresh-update path to the network provider.
                if (fineLocationPermission != android.content.pm.PackageManager.PERMISSION_GRANTED && coarseLocationPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    promise.reject("PERMISSION_DENIED", "Location permission not granted");
                    return;
                }
                LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null) {
                    promise.reject("NO_SERVICE", "Location service not available");
                    return;
                }
                Location lastKnownLocation = null;
                // A provider is queried only when enabled. getLastKnownLocation can still return
                // null when that provider holds no cached fix.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    try {
                        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } catch (SecurityException ignored) {}
                }
                // The network provider is consulted only when GPS produced nothing.
                if (lastKnownLocation == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    try {
                        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (SecurityException ignored) {}
                }
                // A cached fix resolves immediately without registering any listener.
                if (lastKnownLocation != null) {
                    // 创建响应对象
                    WritableMap locationMap = Arguments.createMap();
                    locationMap.putDouble("latitude", lastKnownLocation.getLatitude());
                    locationMap.putDouble("longitude", lastKnownLocation.getLongitude());
                    promise.resolve(locationMap);
                } else {
                    // No last known location: request a single update instead.
                    LocationListener locationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // On the first fix, the listener unregisters itself before resolving,
                            // so it cannot settle the promise again or stay registered.
                            if (location != null) {
                                try {
                                    locationManager.removeUpdates(this);
                                } catch (SecurityException ignored) {}
                                WritableMap locationMap = Arguments.createMap();
                                locationMap.putDouble("latitude", location.getLatitude());
                                locationMap.putDouble("longitude", location.getLongitude());
                                promise.resolve(locationMap);
                            }
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    };
                    try {
                        // The GPS provider needs ACCESS_FINE_LOCATION, so it is requested only
                        // with that permission. Otherwise the network provider is used. If no fix
                        // ever arrives, the promise stays pending, because this code sets no
                        // timeout.
                        if (fineLocationPermission == android.content.pm.PackageManager.PERMISSION_GRANTED && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.getMainLooper());
                        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
                        } else {
                            // Reached when neither provider is enabled and no cached fix existed.
                            promise.reject("PROVIDER_DISABLED", "Location provider disabled");
                        }
                    } catch (SecurityException e) {
                        promise.reject("PERMISSION_DENIED", e.getMessage());
                    }

                }
            } catch (Exception e) {
                // Any other failure inside the posted block is logged and rejected, so the promise
                // is settled on these paths.
                AppLog.LOG_E("getCurrentLocation e -> " + e.toString());
                promise.reject("getCurrentLocation", "getCurrentLocation is err [ " + e.toString() + " ]");
            }
        });
    }
}
