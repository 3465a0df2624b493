/*
 * Lets the user replace an avatar image, taken with the camera or picked from the gallery, then
 * cropped, uploaded and recorded on the server. A click starts the camera (request 8195) or the
 * gallery (8196); either result goes to cropImage, which starts a square crop (8197), and the crop
 * result is previewed and Base64-uploaded. The HTTP callbacks never touch the UI themselves: they
 * post codes to avatarHandler, which shows toasts and, after a successful upload, posts the
 * returned address to the user-avatar or lock-user endpoint chosen by optType. The field filePath
 * starts as the caller's image address and is returned to the caller on exit.
 */
package cn.quaravio.silk.ui;

import android.Manifest;
import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.FileUtil;
import cn.quaravio.silk.utils.ImageUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashMap;

/**
 * 个人信息、新建用户修改图像
 */
public class ModifyPictureActivity extends BaseActivity implements View.OnClickListener {
    /** 后退键图标 */
    private ImageView backImage;
    /** 显示的照片容器 */
    private SimpleDraweeView pictureView;
    /** 拍下或选择的/更改后的图片存储位置 */
    private File imageFile;
    /** 当前图片地址 */
    private String filePath;
    /** 更新用户/更新锁时需要 */
    private String lockSn, sessionId, userName;
    /** 本地更改头像/修改用户用户组头像 */
    private int optType;
    /** 相机/相册图片 */
    private TextView cameraLayout, photoAlbumLayout;
    /** 是否我来自相机  */
    private boolean fromCamera;
    /**
     * 修改图片状态回调
     */
    private Handler avatarHandler = new Handler() {
        // Message codes are matched here: 4101 and 4102 for the upload, 4109 and 4110 for the
        // follow-up update. The upload cases dismiss the dialog that onActivityResult opened
        // after starting the upload.
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 4110:// 更新头像失败
                    ToastUtils.showNetworkError();
                    break;
                case 4109:// 更新头像返回
                    // The server's "msg" text is shown for any reply from the update call; success
                    // and failure are not told apart here.
                    HashMap<String, String> updateResult = (HashMap<String, String>) msg.obj;
                    ToastUtils.show(updateResult.get("msg"));
                    break;
                case 4102:// 上传图片失败
                    dismissDialog();
                    ToastUtils.show(getString(R.string.picture_upload_fail));
                    break;
                case 4101:// 上传图片返回
                    dismissDialog();
                    HashMap<String, String> uploadResult = (HashMap<String, String>) msg.obj;
                    // A "code" of "0" means the upload succeeded, and "data" then holds the image
                    // address on the server, which replaces filePath so that returnResult hands
                    // back the new address.
                    if (uploadResult.get("code").equals("0")) {
                        filePath = uploadResult.get("data");
                        // OptType 1 also stores the address in preferences under
                        // "user_net_avatar"; OptType 2 updates a lock user; any other value
                        // uploads the image but sends no update.
                        if (optType == 1) {
                            PrefUtils.putString("user_net_avatar", filePath);
                            updateLockStatus(filePath, ApiUrls.MODIFY_USER_AVATAR);
                        } else if (optType == 2) {
                            updateLockStatus(filePath, ApiUrls.MODIFY_LOCK_USER);
                        }
                    } else {
                        ToastUtils.show(uploadResult.get("msg"));
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_picture);
        setLoadingState(findViewById(R.id.common_back), true);
        setTitleText(R.string.modify_avatar_2);
        /** 设置返回键 */
        backImage = (ImageView) findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        cameraLayout = (TextView) findViewById(R.id.camera_ly);
        cameraLayout.setOnClickListener(this);
        photoAlbumLayout = (TextView) findViewById(R.id.photo_album_ly);
        photoAlbumLayout.setOnClickListener(this);
        pictureView = (SimpleDraweeView) findViewById(R.id.picture_show);
        // OptType decides the rest of the flow: 1 edits the user's own avatar and 2 edits a lock
        // user's avatar, which also needs the lockSn and userName extras read below.
        optType = this.getIntent().getIntExtra("OptType", 0);
        sessionId = PrefUtils.getString("user_session_id");
        /** 显示原先图片 */
        filePath = getIntent().getStringExtra("filePath");
        pictureView.setImageURI(Uri.parse(filePath));
        /** 如果是修改用户信息 */
        if (optType == 2) {
            lockSn = this.getIntent().getStringExtra("lockSn");
            userName = this.getIntent().getStringExtra("userName");
        }
        // Storage is asked for first and camera only when storage is already held; otherwise the
        // camera request is made from onRequestPermissionsResult once the storage request returns.
        if (!hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            askPermissions(0x1101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else if (!hasPermissions(this, new String[]{Manifest.permission.CAMERA})) {
            askPermissions(0x1105, new String[]{Manifest.permission.CAMERA});
        }
    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }

    /**
     * 处理点击事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.durian_back_image:
                returnResult();
                break;
            case R.id.camera_ly:
                /** 设置启动来自相机 */
                fromCamera = true;
                /** 新建intent调用相机拍照 */
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // On API 24 and above, launchCamera replaces this file URI with a FileProvider
                // content URI.
                File file = ImageUtils.createImageFile();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                launchCamera(file, cameraIntent);
                break;
            case R.id.photo_album_ly:
                /** 设置启动来自来自相册 */
                fromCamera = false;
                Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Gallery picks come back under 8196 with the chosen image's URI in the result
                // intent.
                startActivityForResult(albumIntent, 8196);
                break;
            default:
                break;
        }
    }

    /**
     * 键盘监听-点击后退，将原先图像返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 返回用户原先选定图片
     */
    private void returnResult() {
        // RESULT_OK is sent whether or not anything changed: "mImageUrl" carries the server
        // address after a successful upload, and otherwise the filePath extra this screen was
        // opened with.
        Intent intent = new Intent();
        intent.putExtra("mImageUrl", filePath);
        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 启动相机
     */
    private void launchCamera(File file, Intent cameraIntent) {
        // Nothing happens if no app handles the capture intent or the target file is missing, and
        // imageFile keeps its old value in those cases.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            if (file == null || !file.exists()) {
                ToastUtils.show(getResources().getString(R.string.picture_not_exist));
                return;
            }
            imageFile = file;
            // Below API 24 the camera gets the plain file URI set in onClick; from API 24 a file
            // URI passed to another app raises FileUriExposedException, so a content URI with a
            // write grant is used instead.
            if (Build.VERSION.SDK_INT < 24) {
                cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 8195);
                this.startActivityForResult(cameraIntent, 8195);
            } else {
                // The app's FileProvider hands the camera the file itself; the media store takes
                // no path into the app's own storage.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "cn.quaravio.silk.fileprovider", file));
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.startActivityForResult(cameraIntent, 8195);
            }
        } else {
            ToastUtils.show(getResources().getString(R.string.picture_request_no_response));
        }
    }

    /**
     * 相机/相册回传图片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // With no network, every result is dropped before the switch, so no crop or upload starts
        // and the photo just taken is not used.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showNetworkError();
            return;
        }
        switch (requestCode) {
            case 8195:
                // The camera writes to imageFile through EXTRA_OUTPUT, so a successful capture is
                // accepted only when no result intent comes back, and cropImage then reads
                // imageFile itself instead of a URI.
                if (intent == null && resultCode == RESULT_OK) {
                    cropImage(null);
                }
                break;
            case 8196:
                /** 相册回传数据 */
                if (intent != null && intent.getData() != null) {
                    Uri originalUri = intent.getData();
                    Cursor cursor = getContentResolver()
                            .query(originalUri, null, null, null, null);
                    // The cursor is only opened and closed; cropping starts only when the query
                    // returns a cursor.
                    if (cursor != null) {
                        cursor.moveToFirst();
                        if (originalUri != null) {
                            /** 裁切图片 */
                            cropImage(originalUri);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                break;
            case 8197:
                /** 裁切回传数据 */
                if (intent != null && resultCode == RESULT_OK) {
                    // By now imageFile is the crop output file that cropImage created, not the
                    // camera photo.
                    showPreview(imageFile);
                    uploadPicture(imageFile);
                    // The dialog opens after the request is queued and is closed by avatarHandler on
                    // 4101 or 4102.
                    showDefaultDialog(24617, null);
                }
                break;
        }
    }

    /**
     * 裁剪图片
     */
    void cropImage(Uri originalUri) {
        // Both branches ask for a 1:1 crop scaled to 300 by 300 JPEG, written to a newly created
        // imageFile; up to API 23 the camera photo is passed as a file URI, and above that as a
        // FileProvider content URI with a read grant.
        if (Build.VERSION.SDK_INT <= 23) {
            int outputX = 300;
            int outputY = 300;
            boolean crop = true;
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            if (fromCamera) {
                cropIntent.setDataAndType(Uri.fromFile(imageFile), "image/*");
            } else {
                cropIntent.setDataAndType(originalUri, "image/*");
            }
            cropIntent.putExtra("crop", crop);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", outputX);
            cropIntent.putExtra("outputY", outputY);
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            cropIntent.putExtra("noFaceDetection", true);
            // This replacement must come after the source URI is set, because a camera source is
            // read from the old imageFile just above.
            imageFile = ImageUtils.createImageFile();
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            this.startActivityForResult(cropIntent, 8197);
        } else {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            Uri uri = originalUri;
            if (fromCamera) {
                // imageFile still points at the camera photo here; it is replaced by the new
                // output file only after this URI is built.
                uri = FileProvider.getUriForFile(this,
                        "cn.quaravio.silk.fileprovider",
                        imageFile);
            }
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.setDataAndType(uri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());
            cropIntent.putExtra("noFaceDetection", true);
            cropIntent.putExtra("outputX", 300);
            cropIntent.putExtra("outputY", 300);
            imageFile = ImageUtils.createImageFile();
            Uri uritempFile = Uri.fromFile(imageFile);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
            this.startActivityForResult(cropIntent, 8197);
        }
    }

    /** 裁切后重绘 */
    private void showPreview(File f) {
        try {
            // The cropped file is loaded at 900 by 900; a load failure is printed and the old
            // picture stays on screen.
            ImageUtils.loadImage(Uri.parse("file://" + f.getAbsolutePath()), pictureView, 900, 900, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取文件权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The camera request follows here whether storage was granted or refused.
            case 0x1101://读写存储卡权限回调，判断是否获得相机权限
                if (!hasPermissions(this, new String[]{Manifest.permission.CAMERA})) {
                    askPermissions(0x1105, new String[]{Manifest.permission.CAMERA});
                }
                break;
            default:
                break;
        }
    }

    /**
     * 更新服务端头像数据
     */
    private void updateLockStatus(String url, String op) {
        RequestParams params = new RequestParams();
        // OptType 1 sends only the session and the new address; any other value also sends lockId
        // and name from the intent extras, which onCreate reads only for OptType 2.
        if (optType == 1) {
            params.put("sessionId", sessionId);
            params.put("avatarUrl", url);
        } else {
            params.put("sessionId", sessionId);
            params.put("lockId", lockSn);
            params.put("name", userName);
            params.put("avatarUrl", url);
        }
        // op is the endpoint chosen by avatarHandler; the reply goes back to the handler as 4109
        // with the parsed map, or as 4110 on failure.
        httpClient.post(this, op, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String ziDingYi = new String(bytes);
                HashMap<String, String> updateResult = ResponseParser.parseString(ziDingYi);
                Message msg = new Message();
                msg.what = 4109;
                msg.obj = updateResult;
                avatarHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                avatarHandler.sendEmptyMessage(4110);
            }
        });
    }

    /**
     * 根据File文件进行上传图片
     */
    private void uploadPicture(File file) {
        try {
            // The whole cropped file is read into memory and Base64-encoded with DEFAULT flags,
            // which wrap the text into lines, then sent as the form field "data".
            byte[] buffer = FileUtil.readBytes(file.getPath());
            String send = new String(Base64.encodeToString(buffer, Base64.DEFAULT));
            RequestParams params = new RequestParams();
            params.put("sessionId", sessionId);
            params.put("data", send);
            // The client's timeout is set to 30000 ms before this post.
            httpClient.setTimeout(30000);
            httpClient.post(this, ApiUrls.UPLOAD_PICTURE, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    HashMap<String, String> uploadResult = ResponseParser.parseBytes(body);
                    Message msg = new Message();
                    msg.what = 4101;
                    msg.obj = uploadResult;
                    avatarHandler.sendMessage(msg);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable throwable) {
                    avatarHandler.sendEmptyMessage(4102);
                }
            });
        } catch (Exception ex) {
            // A read or encode failure is reported as 4102; the message is handled only after
            // onActivityResult returns, so the loading dialog it opens is already showing when the
            // handler dismisses it.
            ex.printStackTrace();
            avatarHandler.sendEmptyMessage(4102);
        }
    }
}
