/*
 * Shows and edits the signed-in user's profile: name, mobile number, avatar, and entry points to
 * the password and account screens. onCreate reads the session and unique ids from preferences and
 * leaves for the account screen when the session id is empty; otherwise it binds the views and
 * calls bindMessageHandler, which shows any passed-in UserInfo and requests fresh data. Network
 * callbacks never touch views; they post Messages with numeric what codes to one shared handler,
 * which updates the screen. An avatar change runs camera or gallery, then a crop activity, then an
 * upload, whose returned URL is sent in a second request; tempFile and fromCamera carry state
 * between these steps.
 */
package cn.quaravio.silk.ui;

import android.app.Dialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.UserInfo;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ImageUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.view.PassWordView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

/**
 * Acts as its own click listener for the profile rows and the camera, album and cancel buttons,
 * and receives every request code it starts in onActivityResult.
 */
public class PersonSettingActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout nameLayout;
    private RelativeLayout setPwdLayout;
    private RelativeLayout mobileLayout;
    private RelativeLayout avatarLayout;
    private SimpleDraweeView avatarImage;
    private TextView nameText, mobileText;
    private String userName;
    private String sessionId;
    private Dialog dialog;
    private Handler handler;
    private AsyncHttpClient httpClient;
    /**
     * Holds the camera output file while a capture runs; cropImage then replaces it with the crop
     * output file, which the 8197 result shows and uploads.
     */
    private File tempFile;
    /**
     * Set by the camera and album buttons; cropImage reads it to choose between tempFile and the
     * picked gallery uri as the crop input.
     */
    private boolean fromCamera;
    /**
     * Kept from the upload result so that, once the update request succeeds (4109), the same URL
     * is saved to preferences.
     */
    private String netAvatarUrl;
    private PassWordView passwordView;
    /**
     * Comes from the intent extra and is replaced by each 4107 message; the avatar row only opens
     * the picker when this object and its avatar are non-null.
     */
    private UserInfo userInfo;
    /**
     * Prefixes the name of the cache file written after a successful info fetch, e.g. "abc" gives
     * "abc_personInfo.txt".
     */
    private String uniqueId = "";


    /**
     * Views are bound before bindMessageHandler runs, because it writes into mobileText and,
     * through showUserInfo, into nameText and avatarImage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_setting);
        setLoadingState(findViewById(R.id.common_back), true);
        setTitleText(R.string.person_setting);
        bindBackButton();

        sessionId = PrefUtils.getString("user_session_id");
        uniqueId = PrefUtils.getString("user_unique_id");
        // finish() does not leave onCreate, so return here to keep the views below unbound and
        // the user info request from starting with the empty session id.
        if (sessionId.equals("")) {
            ToastUtils.startAccountActivity(this);
            finish();
            return;
        }

        setPwdLayout = (RelativeLayout) findViewById(R.id.btn_set_pwd);
        setPwdLayout.setOnClickListener(this);
        avatarLayout = (RelativeLayout) findViewById(R.id.person_set_avatar);
        avatarLayout.setOnClickListener(this);
        avatarImage = (SimpleDraweeView) findViewById(R.id.person_avatar_img);
        nameLayout = (RelativeLayout) findViewById(R.id.set_person_name_rl);
        nameLayout.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.person_name);

        mobileText = (TextView) findViewById(R.id.person_mobile);
        mobileLayout = (RelativeLayout) findViewById(R.id.set_person_mobile_rl);

        passwordView = (PassWordView) findViewById(R.id.person_manager_pwd);

        passwordView.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);
        // Runs only after every view above is bound, since it fills the mobile text, may show the
        // intent's user info, and starts the info request.
        bindMessageHandler();

        // Asks for one permission at a time: storage first (4353), camera here only if storage is
        // already granted; otherwise onRequestPermissionsResult asks for the camera once the
        // storage answer arrives.
        if (!hasPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            askPermissions(4353, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        } else if (!hasPermissions(this, new String[]{"android.permission.CAMERA"})) {
            askPermissions(4357, new String[]{"android.permission.CAMERA"});
        }
    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    /**
     * 显示传入的用户信息，初始化网络请求与消息处理，并拉取个人信息
     */
    private void bindMessageHandler() {
        // Shows the intent's UserInfo at once, so the screen is filled before the network reply,
        // then creates the HTTP client that every request here shares.
        userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
        if (userInfo != null) {
            showUserInfo(userInfo);
        }
        httpClient = new AsyncHttpClient();
        String currentMobile = PrefUtils.getString("user_current_mobile");
        mobileText.setText(currentMobile);

        // Created on the main thread during onCreate, so it runs on the main looper and all view
        // updates from network callbacks happen there.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    // Upload reply: the progress dialog is closed, and a code of "0" means the
                    // data field holds the new avatar URL, which is stored and sent on in the
                    // update request.
                    case 4101:
                        dismissDialog();
                        @SuppressWarnings("unchecked")
                        HashMap<String, String> avatarMap = (HashMap) msg.obj;
                        if (avatarMap.get("code").equals("0")) {
                            String avatarUrl = avatarMap.get("data");
                            netAvatarUrl = avatarUrl;
                            updateAvatarUrl(netAvatarUrl);
                        } else {
                            ToastUtils.showToast(avatarMap.get("msg"));
                        }
                        break;
                    // Update reply: only on code "0" is the uploaded URL saved as the cached
                    // network avatar; otherwise the server message is shown.
                    case 4109:
                        @SuppressWarnings("unchecked")
                        HashMap<String, String> avatarUrlStr = (HashMap<String, String>) msg.obj;
                        if ("0".equals(avatarUrlStr.get("code"))) {
                            PrefUtils.putString("user_net_avatar", netAvatarUrl);
                            ToastUtils.showToast(getResources().getString(R.string.person_setting_modify_success));
                        } else {
                            ToastUtils.showToast(avatarUrlStr.get("msg"));
                        }
                        break;
                    // Info reply: replaces the field even when the code is not "0", in which case
                    // only the server message is shown and the screen keeps its old values.
                    case 4107:
                        userInfo = (UserInfo) msg.obj;
                        if (userInfo != null) {
                            if (userInfo.getCode().equals("0")) {
                                showUserInfo(userInfo);
                            } else {
                                ToastUtils.showToast(userInfo.getMsg());
                            }
                        }
                        break;
                    case 4108:
                        ToastUtils.showToast(getString(R.string.person_info_get_fail));
                        break;
                    // Sent when the upload request fails or no upload request could be sent.
                    case 4102:
                        dismissDialog();
                        ToastUtils.showNetworkError();
                        break;
                    // Sent when the update request fails.
                    case 4110:
                        ToastUtils.showNetworkError();
                        break;
                    default:
                        break;
                }
            }
        };

        // The info request is sent only when a connection is present; otherwise a toast is shown
        // and the screen keeps the intent data and preference values.
        if (NetworkUtils.isConnected()) {
            fetchUserInfo(ApiUrls.USER_INFO);
        } else {
            ToastUtils.showToast("\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Rereads the mobile number from preferences on each return to this activity, so a value
     * stored while it was stopped, for example after the account screen, is shown.
     */
    @Override
    protected void onRestart() {
        String mobile = PrefUtils.getString("user_current_mobile");
        mobileText.setText(mobile);
        super.onRestart();
    }

    /**
     * Row clicks open other screens with fixed request codes (601 avatar picker, 24580 name
     * editor, 24579 password); the camera, album and cancel buttons first close the dialog through
     * onPhonePermissionGranted.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_set_avatar:
                if (userInfo != null && userInfo.getUserAvatar() != null) {
                    PrefUtils.putString("user_default_avatar", userInfo.getUserAvatar());
                    ToastUtils.startAvatarPicker(this, 1, userInfo.getUserAvatar(), 601, "", "");
                }
                break;
            case R.id.set_person_name_rl:
                ToastUtils.startNameEditor(this, nameText.getText().toString(), 24580, "");
                break;
            case R.id.set_person_mobile_rl:
                ToastUtils.startAccountActivity(this);
                break;
            case R.id.btn_set_pwd:
            case R.id.person_manager_pwd:
                ToastUtils.startPasswordSetting(this, 0L, 24579);
                break;
            case R.id.btn_cancel:
                onPhonePermissionGranted();
                break;
            case R.id.btn_camera:
                onPhonePermissionGranted();
                fromCamera = true;
                //通过相机获取图片，并进行裁剪，形成裁剪后的图片存在SDK卡中
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file is only passed on; startImageIntent copies it into the tempFile field
                // once the file exists and a camera app is found.
                File tempFile = ImageUtils.createImageFile();
                startImageIntent(tempFile, cameraIntent);
                break;
            case R.id.btn_photo_album:
                fromCamera = false;
                onPhonePermissionGranted();
                /*
                 * 通过文件浏览器查看图片，裁剪图片
                 */
                fromCamera = false;
                // Sets fromCamera to false before the gallery opens so cropImage later uses the
                // picked uri rather than tempFile.
                Intent picIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(picIntent, 8196);
                break;
            default:
                break;

        }
    }

    /**
     * Route by request code: 8196 gallery and 8195 camera lead to cropImage, 8197 crop leads to
     * upload, 24580 name editor and 601 avatar picker update the screen directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request code except the name editor result stops here while offline.
        if (requestCode != 24580 && !NetworkUtils.isConnected()) {
            ToastUtils.showNetworkError();
            return;
        }
        switch (requestCode) {
            // Only crops when the resolver returns a cursor for the picked uri; a null cursor ends
            // the flow with nothing shown.
            case 8196:
                if (data == null || data.getData() == null) {
                    break;
                }
                Uri uri = data.getData();
                Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (uri != null) {
                        cropImage(uri);
                    }
                    cursor.close();
                }
                break;
            // With EXTRA_OUTPUT set, the camera writes into tempFile and returns no data, so
            // cropImage gets null and uses tempFile because fromCamera is true.
            case 8195:
                if (data == null && resultCode == RESULT_OK) {
                    cropImage(null);
                }
                break;
            // tempFile now names the crop output; it is shown at once, decoded and uploaded, and
            // the dialog shown afterwards is closed by the 4101 or 4102 handler when the
            // asynchronous upload ends.
            case 8197:
                if (data != null && resultCode == RESULT_OK) {
                    showLocalAvatar(tempFile);
                    uploadAvatar(ImageUtils.decodeBitmap(this, tempFile.getAbsolutePath()));
                    showDefaultDialog(24617, null);
                }
                break;
            // Reached even offline, and without a result code check; any returned intent sets the
            // shown name from its displayName extra.
            case 24580:
                if (data != null) {
                    userName = data.getStringExtra("displayName");
                    nameText.setText(userName);
                }
                break;
            // The picker returns an image URL, which replaces the avatar in the stored user info
            // and is loaded into the image view at 100 by 100.
            case 601:
                if (data != null && resultCode == RESULT_OK) {
                    String photoUrl = data.getStringExtra("mImageUrl");
                    userInfo.setUserAvatar(photoUrl);
                    ImageUtils.loadImage(Uri.parse(photoUrl), avatarImage, 100, 100, PersonSettingActivity.this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each value is shown only when it is not empty; the avatar also needs to be non-null, and a
     * shown avatar is cached in preferences as user_net_avatar.
     */
    private void showUserInfo(UserInfo userInfo) {
        userName = userInfo.getUserName();
        String avatar = userInfo.getUserAvatar();
        String mobile = userInfo.getMobile();
        if (!"".equals(userName)) {
            nameText.setText(userName.toString().trim());
        }
        if (!"".equals(avatar) && avatar != null) {
            ImageUtils.loadImage(Uri.parse(avatar), avatarImage, 100, 100, PersonSettingActivity.this);
            PrefUtils.putString("user_net_avatar", avatar);
        }
        if (!"".equals(mobile)) {
            mobileText.setText(mobile);
        }
    }

    /**
     * 显示本地头像
     *
     * @param file 头像图片文件
     */
    private void showLocalAvatar(File file) {
        try {
            ImageUtils.loadImage(Uri.parse("file://" + file.getAbsolutePath()), avatarImage, 100, 100, PersonSettingActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户个人信息
     *
     * @param url 条用的API地址
     */
    private void fetchUserInfo(String url) {
        // Sends a GET with the session id. A non-empty body is parsed; on code "0" the raw JSON is
        // cached to a file, and a 4107 message is posted whatever the code, so the handler can
        // show the server message. An empty body posts nothing, and a failure posts 4108.
        RequestParams params = new RequestParams();
        params.put("sessionId", sessionId);
        httpClient.get(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String userJson = new String(responseBody);
                if (userJson != null && !"".equals(userJson)) {
                    UserInfo userInfo = ResponseParser.parseUserInfo(userJson);
                    if (userInfo.getCode().equals("0")) {
                        FileUtils.writeFile(PersonSettingActivity.this, uniqueId + "_personInfo.txt", userJson);
                    }
                    Message message = new Message();
                    message.what = 4107;
                    message.obj = userInfo;
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handler.sendEmptyMessage(4108);
            }
        });
    }

    /**
     * Closes the dialog and clears the field, so a later call with no dialog showing does nothing.
     */
    private void onPhonePermissionGranted() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /*
     * 启动相机拍照，照片存入指定文件
     */
    private void startImageIntent(File tempFile, Intent intent) {
        // Only starts when some app handles the intent and the target file exists; either failure
        // shows a toast and leaves tempFile unchanged.
        if (intent.resolveActivity(getPackageManager()) != null) {
            if (tempFile != null && tempFile.exists()) {
                this.tempFile = tempFile;

                if (Build.VERSION.SDK_INT < 24) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                    startActivityForResult(intent, 8195);
                } else {
                    //7.0及以上通过 content:// uri 传递输出位置
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "cn.quaravio.silk.fileprovider", tempFile));
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, 8195);
                }
            } else {
                ToastUtils.showToast(getResources().getString(R.string.picture_not_exist));
            }
        } else {
            ToastUtils.showToast(getResources().getString(R.string.picture_request_no_response));
        }
    }

    /*
     * 根据系统版本构造裁剪 Intent 并启动裁剪，裁剪结果写入新的图片文件
     */
    void cropImage(Uri uri) {
        // Two branches by API level: 23 or lower takes the first, 24 or higher the second. Both
        // ask for a 300 by 300 JPEG, write the result to a new file, replace tempFile with that
        // file, and return with 8197.
        if (Build.VERSION.SDK_INT <= 23) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            if (fromCamera) {
                intent.setDataAndType(Uri.fromFile(tempFile), "image/*");
            } else {
                intent.setDataAndType(uri, "image/*");
            }
            intent.putExtra("crop", true);
            intent.putExtra("scale", true);

            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);

            intent.putExtra("return-data", true);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);

            File cropFile = ImageUtils.createImageFile();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
            tempFile = cropFile;
            startActivityForResult(intent, 8197);
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);

            // On the newer branch the camera file is passed through FileProvider, and the read
            // grant below lets the crop app open either that uri or the gallery uri.
            Uri uritempFile = null;
            if (fromCamera) {
                uritempFile = FileProvider.getUriForFile(this, "cn.quaravio.silk.fileprovider", tempFile);
            } else {
                uritempFile = uri;
            }

            //授予裁剪程序读取该 Uri 的权限
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            intent.addFlags(flags);

            intent.setDataAndType(uritempFile, "image/*");

            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);

            File cropFile = ImageUtils.createImageFile();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
            tempFile = cropFile;
            startActivityForResult(intent, 8197);
        }
    }

    /**
     * 上传头像，成功后再发送修改头像地址的请求
     */
    private void uploadAvatar(Bitmap bitmap) {
        // Compresses the bitmap as JPEG at quality 100, Base64-encodes it with DEFAULT flags,
        // which insert line breaks, and posts it with the session id. A reply posts 4101 with the
        // parsed map, and a failure posts 4102.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] picByte = baos.toByteArray();
            String picStr = new String(Base64.encodeToString(picByte, Base64.DEFAULT));
            RequestParams params = new RequestParams();
            params.put("sessionId", sessionId);
            params.put("data", picStr);
            String url = ApiUrls.UPLOAD_AVATAR;
            httpClient.post(this, url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    HashMap<String, String> avatarMap = ResponseParser.parseUploadResult(responseBody);
                    Message message = new Message();
                    message.what = 4101;
                    message.obj = avatarMap;
                    handler.sendMessage(message);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    handler.sendEmptyMessage(4102);
                }
            });
        } catch (Exception e) {
            // Errors such as a null bitmap are logged. No request is sent, so the handler is told
            // the upload failed.
            e.printStackTrace();
            handler.sendEmptyMessage(4102);
        }
    }

    /**
     * 更新用户头像
     *
     * @param url 新头像的地址
     */
    private void updateAvatarUrl(String url) {
        // Second step after a successful upload: posts the session id and the new URL, then posts
        // 4109 with the parsed result or 4110 on failure.
        RequestParams params = new RequestParams();
        params.put("sessionId", sessionId);
        params.put("avatarUrl", url);
        String urlString = ApiUrls.UPDATE_AVATAR;
        httpClient.post(this, urlString, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String nameJson = new String(responseBody);
                HashMap<String, String> setSuccess = ResponseParser.parseResult(nameJson);
                Message message = new Message();
                message.what = 4109;
                message.obj = setSuccess;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handler.sendEmptyMessage(4110);
            }
        });
    }

    /**
     * After the storage answer (4353), granted or not, the camera is requested if still missing;
     * the camera answer itself is not handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 4353:
                if (!hasPermissions(this, new String[]{"android.permission.CAMERA"})) {
                    askPermissions(4357, new String[]{"android.permission.CAMERA"});
                }
                break;
            default:
                break;
        }
    }
}
