/*
 * Collects a nickname, avatar and password, registers the user with the server, then registers a
 * signing key for this device before opening the main screen. Clicks and activity results fill
 * avatarUrl, password and the name field, and each one calls bindMessageHandler, which checks all
 * three and enables the finish button. Finishing sends the registration request. Every HTTP
 * callback posts a Message to handler, whose switch moves the flow on: 4105 starts device
 * registration, and 4126 or 4128 open the main screen. An album pick (8196) is cropped (8197) and
 * uploaded, and result 4101 replaces avatarUrl with the server URL.
 */
package cn.quaravio.silk.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.DeviceUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.ImageUtils;
import cn.quaravio.silk.utils.InputLimitWatcher;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

/**
 * 个人信息
 */
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = PersonalInfoActivity.class.getSimpleName();

    /**
     * 加密相关
     */
    private CryptoHelper keyPairManager;
    /**
     * Filled by onBluetoothPermissionGranted and read by registerDevice; if either is null, the
     * device request is not sent.
     */
    private byte[] publicKey, signature;


    /**
     * 密码,昵称，头像
     */
    private EditText nameEdit;
    private RelativeLayout setPwdLayout;
    private TextView pwdText;
    private Button finishButton;
    private RelativeLayout avatarLayout;
    private RelativeLayout nameLayout;
    private SimpleDraweeView avatarImage;
    private String avatarUrl = "";
    /**
     * Plain password returned by the password screen (request 24577); it is passed through
     * FileUtils.encodePassword only when it is sent.
     */
    private String password = "";
    private String nickname = "";

    /**
     * Session read from preferences at start; registration and upload use it, while registerDevice
     * is given the new session id from the register response instead.
     */
    private String sessionId;
    private String registrationId;
    private String mobile;
    /**
     * Set only when the register response succeeds (4105); it becomes part of the key alias and of
     * a preference key, and result 4126 parses it as a long.
     */
    private String userId;


    private Handler handler;
    /**
     * Query string rebuilt by bindMessageHandler; it is non-empty only when nickname, avatar and
     * password are all present, and the finish click checks exactly that.
     */
    private StringBuilder paramBuilder;
    private AsyncHttpClient httpClient;
    private String deviceId;
    private Dialog dialog;
    /**
     * Chooses the crop source in cropImage: true takes tempImageFile, false takes the URI that was
     * passed in.
     */
    private boolean useCameraCapture;
    /**
     * Reassigned by cropImage to a fresh file before each crop starts; result 8197 reads the
     * cropped image back from it.
     */
    private File tempImageFile;
    private String deviceBrand;
    private String deviceModel;
    /**
     * Mirrors the "local_safe_trust_zone" preference; it is true once a key pair and signature
     * exist and the device request is about to be sent.
     */
    private boolean trustZoneEnabled;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        setTitleText(R.string.personal_info);
        //控件初始化
        setPwdLayout = (RelativeLayout) findViewById(R.id.btn_set_pwd);
        setPwdLayout.setOnClickListener(this);
        finishButton = (Button) findViewById(R.id.btn_person_set_finish);
        finishButton.setOnClickListener(this);
        // Stays disabled until bindMessageHandler sees all three values.
        finishButton.setEnabled(false);
        avatarLayout = (RelativeLayout) findViewById(R.id.person_set_avatar);
        avatarLayout.setOnClickListener(this);
        avatarImage = (SimpleDraweeView) findViewById(R.id.person_avatar_img);
        nameLayout = (RelativeLayout) findViewById(R.id.set_person_name_rl);
        nameLayout.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.person_name);
        nameEdit.setOnClickListener(this);
        pwdText = (TextView) findViewById(R.id.person_manager_pwd);
        pwdText.setOnClickListener(this);
        //昵称字数限制20
        InputLimitWatcher watcher = new InputLimitWatcher(this, nameEdit, 20, "字数超出限制了", finishButton, 3, pwdText);
        nameEdit.addTextChangedListener(watcher);
        httpClient = new AsyncHttpClient();
        sessionId = PrefUtils.getString("user_session_id");
        deviceId = PrefUtils.getString("phone_device_id");
        registrationId = PrefUtils.getString("jpush_register_id");
        mobile = getIntent().getStringExtra("mobile");
        deviceModel = DeviceUtils.getModel();
        // Spaces are stripped so that brand plus model forms one producer string, e.g. brand "Ab
        // Cd" and model "X 1" give "AbCdX1".
        deviceModel = deviceModel.replace(" ", "");
        deviceBrand = DeviceUtils.getBrand();
        deviceBrand = deviceBrand.replace(" ", "");
        if (keyPairManager == null) {
            keyPairManager = new CryptoHelper();
        }

        // Created on the UI thread in onCreate, so the HTTP callbacks' messages are handled on
        // that thread; super.dispatchMessage runs before the switch.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    // Avatar upload result: code "0" stores the server URL and re-checks the
                    // finish button; any other code shows the server's message. The dialog is
                    // dismissed in both cases.
                    case 4101:
                        //上传头像
                        dismissDialog();
                        HashMap<String, String> resultMap = (HashMap<String, String>) msg.obj;
                        String respCode = resultMap.get("code");
                        if (respCode.equals("0")) {
                            String avatarServerRUL = resultMap.get("data");
                            avatarUrl = avatarServerRUL;
                            bindMessageHandler();
                        } else {
                            String respMsg = resultMap.get("msg");
                            ToastUtils.showToast(respMsg);
                        }
                        break;
                    case 4102:
                        dismissDialog();
                        break;
                    // Register result: on success it stores the new session, the mobile number and
                    // the login flag, keeps userId for the key alias, then starts device
                    // registration with the new session.
                    case 4105:
                        //注册结果
                        HashMap<String, String> registerResultMap = (HashMap<String, String>) msg.obj;
                        if ("0".equals(registerResultMap.get("code"))) {
                            final String sessionIdNew = registerResultMap.get("sessionId");
                            PrefUtils.putString("user_session_id", sessionIdNew);
                            PrefUtils.putString("user_current_mobile", mobile);
                            ToastUtils.showToast(getResources().getString(R.string.register_success));
                            PrefUtils.putBoolean("is_user_login", true);
                            userId = registerResultMap.get("userId");
                            //发起注册设备的请求
                            registerDevice(sessionIdNew);

                        } else {
                            ToastUtils.showToast(registerResultMap.get("msg"));
                        }
                        break;
                    case 4106:
                        ToastUtils.showToast(getResources().getString(R.string.personal_set_info_fail));
                        break;
                    // Device result: on code "0" the returned uid becomes the key serial and is
                    // saved both as a preference and as a KeyInfo record. The main screen opens
                    // whatever the code is.
                    case 4126:
                        HashMap<String, String> deviceRegisterResultMap = (HashMap<String, String>) msg.obj;
                        if ("0".equals(deviceRegisterResultMap.get("code"))) {
                            String keyCert = deviceRegisterResultMap.get("cert");
                            String safeLockUid = deviceRegisterResultMap.get("uid");
                            // Base64 uid to hex, e.g. "AQI=" decodes to bytes 01 02, which gives
                            // "0102".
                            final String sn = FileUtils.bytesToHex(Base64.decode(safeLockUid, Base64.NO_WRAP));
                            PrefUtils.putString("phone_unlock_cert_id_" + userId, sn);
                            KeyInfo mKeyInfo = new KeyInfo();
                            mKeyInfo.setUserId(Long.parseLong(userId));
                            mKeyInfo.setSn(sn);
                            mKeyInfo.setKeyCert(keyCert);
                            mKeyInfo.setStatus(0);
                            mKeyInfo.setType(2);
                            mKeyInfo.setProducer(deviceBrand + deviceModel);
                            KeyInfoStore.save(mKeyInfo);
                            showNextDialogTask();
                        } else {
                            showNextDialogTask();
                        }
                        break;
                    // The device request failed at the HTTP level; the user is already registered,
                    // so the flow still moves on to the main screen.
                    case 4128:
                        showNextDialogTask();
                        break;
                }
            }
        };
        paramBuilder = new StringBuilder();
        //设置默认头像
        avatarUrl = "res://cn.quaravio.silk/2130903080";
        ImageUtils.loadImage(Uri.parse(avatarUrl), avatarImage, 100, 100, PersonalInfoActivity.this);


        // Asks for storage first. Camera is asked here only if storage is already granted;
        // otherwise onRequestPermissionsResult asks for it after request 4353 is answered.
        if (!hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            askPermissions(4353, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            if (!hasPermissions(this, new String[]{Manifest.permission.CAMERA})) {
                askPermissions(4357, new String[]{Manifest.permission.CAMERA});
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        checkMobileNetworkStatus();
    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    /**
     * 各按钮的事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_set_avatar: //设置头像
                nameEdit.setCursorVisible(false);
                // Opens the avatar screen with request code 600; its result is read in
                // onActivityResult.
                ToastUtils.startAvatarActivity(this, 0, avatarUrl, 600, "", "");
                break;
            case R.id.person_name:
            case R.id.set_person_name_rl://点击区域:输入框和linear及relative
                nameEdit.setCursorVisible(true);
                nameEdit.setFocusable(true);
                nameEdit.setFocusableInTouchMode(true);
                KeyboardUtils.showSoftInput(nameEdit, this);
                // Re-checks the button state each time the name area is tapped.
                bindMessageHandler();//设置按钮状态
                break;
            case R.id.btn_set_pwd:  //设置密码
            case R.id.person_manager_pwd:
                KeyboardUtils.hideSoftInput(this);
                nameEdit.setCursorVisible(false);
                ToastUtils.startSetPasswordActivity(this, 24577);
                break;
            case R.id.btn_person_set_finish://完成
                // Refreshes paramBuilder first, so the emptiness check reflects the current name,
                // avatar and password.
                bindMessageHandler();
                if (paramBuilder.toString().length() != 0) {
                    onPhonePermissionGranted();
                } else {
                    ToastUtils.showToast("请完善个人信息");
                }
                break;
            case R.id.btn_cancel:
                // The cancel button only closes the open dialog.
                onStoragePermissionGranted();
                break;
            // Album choice: closes the dialog, clears the camera flag so cropImage uses the picked
            // URI, and opens the image picker with request code 8196.
            case R.id.btn_photo_album:
                useCameraCapture = false;
                onStoragePermissionGranted();
                useCameraCapture = false;
                Intent localIntent = new Intent("android.intent.action.PICK",
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(localIntent, 8196);
                break;
            default:
                break;
        }
    }


    /**
     * 绑定事件，设置保存按钮的颜色
     */
    private void bindMessageHandler() {
        // Cleared first, so a value that has become empty can't leave an old query string behind
        // and keep the finish check passing.
        paramBuilder.delete(0, paramBuilder.length());
        boolean avaterStatus = !"".equals(avatarUrl) ? true : false;
        // The name is trimmed, so a name of only spaces counts as missing.
        boolean nickNameStatus = !"".equals(nameEdit.getText().toString().trim()) && nameEdit.getText().toString().trim() != null ? true : false;
        boolean pwdStatus = (password != null) && (!"".equals(password)) ? true : false;
        //状态为true,改颜色
        boolean status = false;
        if (avaterStatus && nickNameStatus && pwdStatus) {
            // Example: name "Ann" and avatar "a.png" give
            // "nickname=Ann&avatarUrl=a.png&password=<encoded>&sessionId=…&deviceType=0". In this
            // class the string is used only for its length check; the request builds its own
            // parameters.
            paramBuilder.append("nickname=" + nameEdit.getText().toString().trim() + "&");
            paramBuilder.append("avatarUrl=" + avatarUrl + "&");
            paramBuilder.append("password=" + FileUtils.encodePassword(password) + "&sessionId=" + sessionId
                    + "&registrationId=" + registrationId + "&deviceId=" + deviceId + "&deviceType=0");
            status = true;
        } else {
            status = false;
        }
        if (status) {
            finishButton.setEnabled(true);
            finishButton.setBackground(getResources().getDrawable(R.drawable.blue_color_button_widget));
        } else {
            finishButton.setEnabled(false);
            finishButton.setBackground(getResources().getDrawable(R.drawable.light_blue_color_button_widget));
        }
    }

    /**
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no network every result is dropped, including a returned password or crop, and the
        // button is not re-checked.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showNetworkError();
            return;
        }
        switch (requestCode) {
            case 24577:
                // A cancelled password screen keeps the previous password.
                if (data == null) {
                    break;
                }
                password = data.getStringExtra("pwd");
                if (password != null && !password.equals("")) {
                    pwdText.setText("******");
                    pwdText.setHint("");
                } else {
                    pwdText.setHint("请输入密码");
                    pwdText.setText("");
                }
                break;

            case 24590:
                if (data != null) {
                    nickname = data.getStringExtra("name");
                    nameEdit.setText(nickname);
                } else {
                    return;
                }
                break;

            // avatarUrl changes only on RESULT_OK with data, but the image is reloaded in every
            // case, so a cancel redisplays the current avatar.
            case 600:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        avatarUrl = data.getStringExtra("mImageUrl");
                    }
                }
                avatarImage.setImageURI(Uri.parse(avatarUrl));
                break;
            // Picked image: cropping starts only if the content query returns a cursor; a null
            // cursor returns early and skips the button re-check.
            case 8196:
                if (data != null && data.getData() != null) {
                    Uri originalUri = data.getData();
                    ContentResolver localContentResolver = this.getContentResolver();
                    Cursor localCursor = localContentResolver.query(originalUri, null, null, null, null);
                    if (localCursor != null) {
                        localCursor.moveToFirst();
                        if (originalUri != null) {
                            cropImage(originalUri);
                        }
                        if (localCursor != null) {
                            localCursor.close();
                        }
                    } else {
                        return;
                    }
                }
                break;
            // A camera result with no data and RESULT_OK starts cropping with a null URI, which
            // relies on useCameraCapture to pick tempImageFile as the source.
            case 8195:
                if (data == null) {
                    if (resultCode == RESULT_OK) {
                        cropImage(null);
                    }
                }
                break;
            // Cropped image: shows the local file at once, uploads it and opens dialog 24617,
            // which the 4101 and 4102 handlers close.
            case 8197:
                //获取裁剪成功的头像并上传
                if (data != null) {
                    if (resultCode == RESULT_OK) {
                        showAvatar(tempImageFile);
                        Bitmap b = ImageUtils.decodeBitmap(PersonalInfoActivity.this, tempImageFile.getAbsolutePath());
                        uploadAvatar(b);
                        showDefaultDialog(24617, null);
                    }
                }
                break;
        }
        // Every handled result ends with a fresh button check, since any of the three values may
        // have changed.
        bindMessageHandler();
    }

    /**
     * 注册用户的用户名和密码
     */
    private void onPhonePermissionGranted() {

        // Sends the same fields that bindMessageHandler checks, using the trimmed name and encoded
        // password. Success posts the parsed map as 4105, and failure posts 4106, which shows a
        // toast.
        RequestParams params = new RequestParams();
        params.put("nickname", nameEdit.getText().toString().trim());
        params.put("avatarUrl", avatarUrl);
        params.put("password", FileUtils.encodePassword(password));
        params.put("sessionId", sessionId);
        params.put("registrationId", registrationId);
        params.put("deviceId", deviceId);
        params.put("deviceType", "0");
        httpClient.get(this, ApiUrls.REGISTER_USER, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                HashMap<String, String> result = ResponseParser.parseRegisterResult(new String(bytes));
                Message message = new Message();
                message.what = 4105;
                message.obj = result;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                handler.sendEmptyMessage(4106);
            }

        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 关闭正在显示的对话框
     */
    private void onStoragePermissionGranted() {

        // The field is cleared only when the dialog was showing; a hidden dialog stays referenced.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * 启动图片裁切的 Activity
     **/
    void cropImage(Uri paramUri) {

        if (Build.VERSION.SDK_INT <= 23) {
            Intent localIntent = new Intent("com.android.camera.action.CROP");
            if (useCameraCapture) {
                localIntent.setDataAndType(Uri.fromFile(tempImageFile), "image/*");
            } else {
                localIntent.setDataAndType(paramUri, "image/*");
            }
            localIntent.putExtra("crop", true);
            localIntent.putExtra("scale", true);
            localIntent.putExtra("aspectX", 9998);
            localIntent.putExtra("aspectY", 9999);
            localIntent.putExtra("outputX", 300);
            localIntent.putExtra("outputY", 300);
            localIntent.putExtra("return-data", true);
            localIntent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());
            localIntent.putExtra("noFaceDetection", true);
            // The new output file is created after the source URI has been built, so a camera file
            // is used as input before the field points to the crop output.
            tempImageFile = ImageUtils.createImageFile();
            localIntent.putExtra("output", Uri.fromFile(tempImageFile));
            startActivityForResult(localIntent, 8197);
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
            Uri uri;
            // 特别处理，在启动相机拍摄后，需要兼容Android N 写法
            if (useCameraCapture) {
                uri = FileProvider.getUriForFile(this,
                        "cn.quaravio.silk.fileprovider", tempImageFile);
            } else {
                uri = paramUri;
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            tempImageFile = ImageUtils.createImageFile();
            intent.putExtra("output", Uri.fromFile(tempImageFile));
            startActivityForResult(intent, 8197);
        }
    }

    /**
     * 上传头像到服务器
     *
     * @param bitmap
     */
    private void uploadAvatar(Bitmap bitmap) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encoded as JPEG at quality 100, then Base64 with default flags, and posted as "data"
            // together with the session id.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            byte[] imageByte = out.toByteArray();//转换成byte类型
            String image = new String(Base64.encodeToString(imageByte, Base64.DEFAULT));//转换成string类型
            RequestParams params = new RequestParams();
            params.put("sessionId", sessionId);
            params.put("data", image);
            httpClient.post(this, ApiUrls.UPLOAD_AVATAR, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    HashMap<String, String> result = ResponseParser.parseUploadResult(bytes);
                    Message message = new Message();
                    message.what = 4101;
                    message.obj = result;
                    handler.sendMessage(message);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    handler.sendEmptyMessage(4102);
                }
            });
        } catch (Exception e) {
            // Any exception still posts 4102, so the upload dialog is dismissed.
            e.printStackTrace();
            handler.sendEmptyMessage(4102);
        }
    }

    /**
     * 显示图片
     *
     * @param imageFile
     */
    private void showAvatar(File imageFile) {
        try {
            ImageUtils.loadImage(Uri.parse("file://" + imageFile.getAbsolutePath()), avatarImage, 100, 100, PersonalInfoActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        switch (requestCode) {
            // Once the storage request is answered, granted or not, camera is asked if it is still
            // missing.
            case 4353:
                if (!hasPermissions(this, new String[]{Manifest.permission.CAMERA})) {
                    askPermissions(4357, new String[]{Manifest.permission.CAMERA});
                }
                break;
        }
    }

    private void onBluetoothPermissionGranted() {
        // The key alias is deviceId followed by userId, e.g. "d1" and "42" give "d142"; a key pair
        // is generated only when no "EC" key exists under that alias.
        byte[] addByte = deviceId.getBytes();
        if (!keyPairManager.containsKey(deviceId + userId, "EC")) {
            keyPairManager.generateKeyPair(deviceId + userId);
        }
        publicKey = keyPairManager.getPublicKey(deviceId + userId);
        if (publicKey != null) {
            // Signs deviceId bytes followed by the public key, e.g. a 3-byte id and a 65-byte key
            // give a 68-byte message with the key starting at offset 3.
            byte[] contactByte = new byte[addByte.length + publicKey.length];
            System.arraycopy(addByte, 0, contactByte, 0, addByte.length);
            System.arraycopy(publicKey, 0, contactByte, addByte.length, publicKey.length);
            signature = keyPairManager.sign(deviceId + userId, contactByte);
        }
    }

    /**
     * 上传设备信息到服务器
     *
     * @param sessionid
     */
    private void registerDevice(String sessionid) {
        // Keys are prepared first; without both a public key and a signature the request is
        // skipped, the flag is stored as false and the main screen opens.
        onBluetoothPermissionGranted();
        if (publicKey != null && signature != null) {
            RequestParams params = new RequestParams();
            params.put("sessionId", sessionid);
            params.put("deviceId", deviceId);
            params.put("deviceType", "0");
            String publicKeyEnc = Base64.encodeToString(publicKey, Base64.NO_WRAP);
            params.put("publicKey", publicKeyEnc);
            String signdataEnc = Base64.encodeToString(signature, Base64.NO_WRAP);
            params.put("sign", signdataEnc);
            PrefUtils.putString("phone_device_name", deviceBrand + deviceModel);
            params.put("producer", deviceBrand + deviceModel);
            params.put("algorithmType", 1);
            // The flag is stored as true before the request is sent, whatever the server replies.
            trustZoneEnabled = true;
            PrefUtils.putBoolean("local_safe_trust_zone", trustZoneEnabled);
            httpClient.post(this, ApiUrls.REGISTER_DEVICE, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    HashMap<String, String> result = ResponseParser.parseDeviceResult(new String(bytes));
                    Message message = new Message();
                    message.what = 4126;
                    message.obj = result;
                    handler.sendMessage(message);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    handler.sendEmptyMessage(4128);
                }
            });
        } else {
            trustZoneEnabled = false;
            PrefUtils.putBoolean("local_safe_trust_zone", trustZoneEnabled);
            showNextDialogTask();
        }
    }

    /**
     * Opens the main screen and finishes this one, so Back doesn't return to the registration
     * form.
     */
    private void showNextDialogTask() {
        ToastUtils.startMainActivity(this);
        finish();
    }
}
