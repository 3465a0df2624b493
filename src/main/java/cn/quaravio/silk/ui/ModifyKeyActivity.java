/*
 * Lets the user edit one lock key user's display name and avatar, and start or withdraw a pending
 * enable/disable operation on that key, then hands the edits back to the caller. onCreate reads
 * the KeyInfo, lock serial and ids from the Intent and preferences. onClick then starts
 * sub-activities or HTTP requests, whose outcomes arrive either in onActivityResult or as numbered
 * Messages on uiHandler. A new photo goes camera or gallery, then crop, then Base64 upload, then
 * updateUserInfo, and each server reply is applied through uiHandler. keyInfo's operating status
 * and operator id decide which operation button bindMessageHandler shows; the handler and the
 * super-password result change them. onPhonePermissionGranted builds the Intent that carries the
 * name, url and KeyInfo back to the caller.
 */
package cn.quaravio.silk.ui;

import android.Manifest;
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.ImageUtils;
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

public class ModifyKeyActivity extends BaseActivity implements View.OnClickListener {

    private TextView userNameView, optButton, optCancelButton;
    /**
     * newAvatarUrl is the avatar the finish button sends; avatarUrl is the one shown and returned
     * to the caller, and the two can differ while a pick or upload is in progress.
     */
    private String userName, displayName, newAvatarUrl;
    private RelativeLayout keyNameLayout, avatarLayout;
    private SimpleDraweeView avatarView;
    /**
     * uniqueId is the signed-in user's id; it is compared with keyInfo's operator id to decide who
     * may withdraw a pending operation.
     */
    private String lockSN, avatarUrl, sessionId, uniqueId;
    private Button finishButton;

    private Handler uiHandler;
    private AsyncHttpClient modifyKeyHttpClient;
    private KeyInfo keyInfo;
    private ImageView backImage;

    /**
     * Tells startCrop whether to crop photoFile (camera) or the Uri handed in (gallery).
     */
    private boolean fromCamera;
    /**
     * Holds the camera output file first, then is replaced by the crop output file, which request
     * 8197 decodes and uploads.
     */
    private File photoFile;
    /**
     * At most one dialog is kept here; every dismiss path also sets it to null.
     */
    private Dialog optDialog;
    private TextView warningTitle, warningContent, warningOnlineHint, btnConfirm, btnCancel, optCancelText;
    private LinearLayout optNormalLayout, optErrorLayout;
    /**
     * A compile-time constant, so it can serve as a case label in onActivityResult.
     */
    private final int superPwdRequestCode = 0x104;
    /**
     * localKeySn is forwarded to LockSuperPwdActivity as its "handler" extra.
     */
    private String lockVersion, localKeySn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_key);
        setTitleText(R.string.user_set_title_2);
        setLoadingState(findViewById(R.id.common_back), true);

        userNameView = (TextView) findViewById(R.id.user_name);

        optButton = (TextView) findViewById(R.id.btn_user_opt);
        optButton.setOnClickListener(this);

        optCancelButton = (TextView) findViewById(R.id.btn_user_opt_cancel);
        optCancelButton.setOnClickListener(this);

        keyNameLayout = (RelativeLayout) findViewById(R.id.ly_key_name);
        keyNameLayout.setOnClickListener(this);
        avatarLayout = (RelativeLayout) findViewById(R.id.ly_key_avatar);
        avatarLayout.setOnClickListener(this);
        avatarView = (SimpleDraweeView) findViewById(R.id.key_avatar);
        avatarView.setOnClickListener(this);
        finishButton = (Button) findViewById(R.id.person_set_finish);
        finishButton.setOnClickListener(this);
        finishButton.setEnabled(false);
        backImage = (ImageView) findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        modifyKeyHttpClient = new AsyncHttpClient();

        // The caller must supply a KeyInfo under "userInfo", since the following lines call
        // methods on it directly.
        Intent data = getIntent();
        keyInfo = (KeyInfo) data.getSerializableExtra("userInfo");
        uniqueId = PrefUtils.getString("user_unique_id");
        avatarUrl = keyInfo.getUser_avatar();
        userName = keyInfo.getUser_name();
        displayName = keyInfo.getDisplayName();

        // The "lockSn" extra is needed as non-null, because bindMessageHandler calls startsWith on
        // it.
        lockSN = getIntent().getStringExtra("lockSn");
        lockVersion = getIntent().getStringExtra("lockVersion");
        localKeySn = getIntent().getStringExtra("localKeySn");

        // Null, empty and the literal text "null" all count as no avatar. In that case a bundled
        // resource Uri is shown and also stored in avatarUrl, so it is what gets returned to the
        // caller.
        if (avatarUrl != null && (!"".equals(avatarUrl) && !"null".equals(avatarUrl))) {
            ImageUtils.loadImage(Uri.parse(avatarUrl), avatarView, 100, 100, this);
        } else {
            ImageUtils.loadImage(Uri.parse("res://cn.quaravio.silk/2130903080"), avatarView, 100, 100, this);
            avatarUrl = "res://cn.quaravio.silk/2130903080";
        }

        // Storage is requested first. Camera is requested here only when storage is already
        // granted; otherwise it is requested once the storage result arrives in
        // onRequestPermissionsResult.
        if (!hasPermissions(ModifyKeyActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            askPermissions(0x1101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else if (!hasPermissions(ModifyKeyActivity.this, new String[]{Manifest.permission.CAMERA})) {
            askPermissions(0x1105, new String[]{Manifest.permission.CAMERA});
        }
        // Starting newAvatarUrl equal to the shown avatar means the finish button re-sends the
        // current avatar even when no new one was picked.
        newAvatarUrl = avatarUrl;
        sessionId = PrefUtils.getString("user_session_id");

        // When displayName is null or empty, the view keeps its layout text, and that text is what
        // the finish button and the returned result read.
        if (displayName != null && !"".equals(displayName)) {
            userNameView.setText(displayName);
        }

        // Created on the main thread in onCreate, so HTTP callbacks post here and the switch below
        // runs on the UI thread. Codes: 4101/4102 avatar upload, 4109/4110 key user update,
        // 4177/4178 operation withdrawal, 4120 avatar preference.
        uiHandler = new Handler() {
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    // Upload reply. Code "0" puts the uploaded image address from "data" into
                    // avatarUrl, and updateUserInfo saves it, which later produces 4109.
                    case 4101: {
                        dismissDialog();
                        HashMap<String, String> data = (HashMap<String, String>) msg.obj;
                        String code = data.get("code");
                        if (code.equals("0")) {
                            String imgUrl = data.get("data");
                            avatarUrl = imgUrl;
                            updateUserInfo(avatarUrl);
                        } else {
                            ToastUtils.showToast(data.get("msg"));
                        }
                        break;
                    }
                    // Reply from both the finish button and updateUserInfo. On success the avatar
                    // is reloaded and the activity result is rebuilt, so leaving afterwards
                    // returns the saved values.
                    case 4109: {
                        HashMap<String, String> data = (HashMap<String, String>) msg.obj;
                        String code = data.get("code");
                        if ("0".equals(code)) {
                            ToastUtils.showToast(getResources().getString(R.string.person_setting_modify_success));
                            ImageUtils.loadImage(Uri.parse(avatarUrl), avatarView, 100, 100, ModifyKeyActivity.this);
                            onPhonePermissionGranted();
                        } else {
                            ToastUtils.showToast(data.get("msg"));
                        }
                        break;
                    }
                    case 4110:
                        ToastUtils.showToast(getResources().getString(R.string.person_setting_modify_fail));
                        break;
                    // Also closes the loading dialog that request 8197 opens with
                    // showDefaultDialog, so a failed upload does not leave it on screen.
                    case 4102:
                        dismissDialog();
                        ToastUtils.showNetworkError();
                        break;
                    // On success the current avatarUrl is stored under the "user_net_avatar"
                    // preference.
                    case 4120: {
                        HashMap<String, String> data = (HashMap<String, String>) msg.obj;
                        String code = data.get("code");
                        if("0".equals(code)) {
                            PrefUtils.putString("user_net_avatar", avatarUrl);
                            ToastUtils.showToast(getResources().getString(R.string.person_setting_modify_success));
                        } else {
                            ToastUtils.showToast(data.get("msg"));
                        }
                        break;
                    }
                    // Reply to the withdrawal request. The cancel button, disabled at confirm, is
                    // re-enabled either way. Code "0" resets the operating status to 0 so
                    // bindMessageHandler shows the enable/disable button again; otherwise the
                    // dialog opens with the other-user message.
                    case 4177: {
                        HashMap<String, String> data = (HashMap<String, String>) msg.obj;
                        String code = data.get("code");
                        optCancelButton.setEnabled(true);
                        if (code.equals("0")) {
                            keyInfo.setOperatingStatus(0);
                            bindMessageHandler();
                        } else {
                            showOptDialog(false);
                        }
                        break;
                    }
                    case 4178: {
                        ToastUtils.showNetworkError();
                        optCancelButton.setEnabled(true);
                        break;
                    }
                }
            }
        };
        // Sets the initial operation button state from the KeyInfo the caller passed in.
        bindMessageHandler();
    }

    @Override
    public void onBackPressed() {
        // The result is set after the superclass handling, so the caller gets the name and avatar
        // as currently shown.
        super.onBackPressed();
        onPhonePermissionGranted();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A released back key builds the result and finishes without waiting for onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onPhonePermissionGranted();
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Operating status 0 means nothing is pending: optButton shows user_enable when the key status
     * is 1 and user_forbidden otherwise. Status 1 and 2 show only the cancel button, labelled
     * user_cancel_enable or user_cancel_forbidden. Any other status, or a lock serial starting
     * with "32", hides both buttons.
     */
    private void bindMessageHandler() {
        if (lockSN.startsWith("32")) {
            optButton.setVisibility(View.GONE);
            optCancelButton.setVisibility(View.GONE);
        } else if (keyInfo.getOperatingStatus() == 0) {
            optButton.setVisibility(View.VISIBLE);
            optCancelButton.setVisibility(View.GONE);
            if (keyInfo.getStatus() == 1) {
                optButton.setText(R.string.user_enable);
            } else {
                optButton.setText(R.string.user_forbidden);
            }
        } else if (keyInfo.getOperatingStatus() == 2) {
            optButton.setVisibility(View.GONE);

            optCancelButton.setVisibility(View.VISIBLE);
            optCancelButton.setText(R.string.user_cancel_forbidden);
        } else if (keyInfo.getOperatingStatus() == 1) {
            optButton.setVisibility(View.GONE);

            optCancelButton.setVisibility(View.VISIBLE);
            optCancelButton.setText(R.string.user_cancel_enable);
        } else {
            optButton.setVisibility(View.GONE);
            optCancelButton.setVisibility(View.GONE);
        }
    }

    // Passes the edited name, avatar and key info back to the caller
    private void onPhonePermissionGranted() {
        // The name is read back from the view, trimmed, so it is whatever the name editor last
        // set. Each call replaces the previously set result.
        displayName = userNameView.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra("name", displayName);
        intent.putExtra("url", avatarUrl);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ResultKey", keyInfo);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
    }

    /**
     * Left empty; this screen handles its messages in uiHandler.
     */
    @Override
    protected void handleCommonMessage(Message msg) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        checkMobileNetworkStatus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_key_avatar:
            case R.id.key_avatar: {
                // Request code 0x262 comes back to onActivityResult, which reads "mImageUrl" and
                // enables the finish button.
                ToastUtils.openAvatarSelector(ModifyKeyActivity.this, 2, newAvatarUrl, 0x262, lockSN, userName);
                break;
            }
            case R.id.ly_key_name:
            case R.id.user_name: {
                // Request code 0x6046 comes back with a "displayName" extra, which replaces the
                // shown name.
                ToastUtils.openNameEditor(ModifyKeyActivity.this, userName, displayName, 0x6046, lockSN);
                break;
            }
            case R.id.person_set_finish: {
                // Values go in as request parameters, which the client URL-encodes. avatarUrl is
                // added only when newAvatarUrl is non-empty, and displayName only when the field is
                // non-blank. The check uses trimmed text, but the untrimmed text is what gets
                // sent.
                RequestParams params = new RequestParams();
                params.put("sessionId", sessionId);
                params.put("lockId", lockSN);
                params.put("name", String.valueOf(userName));
                if(newAvatarUrl != null && !newAvatarUrl.equals("")) {
                    params.put("avatarUrl", newAvatarUrl);
                    avatarUrl = newAvatarUrl;
                }

                if(!userNameView.getText().toString().trim().equals("")) {
                    params.put("displayName", userNameView.getText().toString());
                }
                // This action string is the only one updateLockStatus forwards; the reply arrives
                // as 4109 on a response and 4110 on failure.
                updateLockStatus(ApiUrls.MODIFY_KEY_USER, params, "cn.quaravio.silk.USER_MODIFY_NAME");
                break;
            }
            case R.id.btn_user_opt: {
                // A true flag shows the normal confirm layout for starting an enable or disable.
                showOptDialog(true);
                break;
            }
            case R.id.btn_user_opt_cancel: {
                // The numeric operator id is turned into text and compared without regard to case.
                // Only the user who submitted the pending operation gets the withdraw dialog;
                // anyone else gets the other-user message.
                String optId = keyInfo.getOperatorId() + "";
                if (uniqueId.equalsIgnoreCase(optId)) {
                    showOptDialog(true);
                } else {
                    showOptDialog(false);
                }
                break;
            }
            case R.id.durian_back_image: {
                onPhonePermissionGranted();
                finish();
                break;
            }
            case R.id.btn_confirm: {
                // The dialog is closed before either path, so a later reply cannot act on a stale
                // dialog.
                showNextDialogTask();
                // With nothing pending, the super password screen starts the operation; type 1
                // asks to allow the key when its status is 1, type 0 otherwise. With an operation
                // pending, confirm withdraws it through the server instead, and the cancel button
                // stays disabled until 4177 or 4178 arrives.
                if (keyInfo.getOperatingStatus() == 0) {
                    Intent intent = new Intent(this, LockSuperPwdActivity.class);
                    intent.putExtra("lockId", lockSN);
                    intent.putExtra("uiType", 0x6051);
                    intent.putExtra("handler", localKeySn);
                    intent.putExtra("user", keyInfo.getUser_name());
                    if (keyInfo.getStatus() == 1) {
                        intent.putExtra("type", 1); /*允许使用钥匙*/
                    } else {
                        intent.putExtra("type", 0); /*禁止使用钥匙*/
                    }
                    startActivityForResult(intent, superPwdRequestCode);
                } else {
                    optCancelButton.setEnabled(false);
                    onBluetoothPermissionGranted();
                }
                break;
            }
            case R.id.btn_cancel: {
                // Both btn_cancel and opt_cancel only close the dialog.
                onStoragePermissionGranted();
                break;
            }
            case R.id.opt_cancel: {
                showNextDialogTask();
                break;
            }
            case R.id.btn_camera: {
                onStoragePermissionGranted();
                // fromCamera makes startCrop crop photoFile instead of the Uri returned by the
                // gallery.
                fromCamera = true;
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = ImageUtils.createImageFile();
                // This file Uri stays in place below API 24; launchCamera replaces it with a
                // FileProvider Uri on newer versions.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                launchCamera(file, cameraIntent);
                break;
            }
            case R.id.btn_photo_album: {
                fromCamera = false;
                onStoragePermissionGranted();
                fromCamera = false;
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Gallery picks return as request 8196, which passes the chosen Uri to startCrop.
                startActivityForResult(intent, 8196);
                break;
            }
        }
    }

    /**
     * Sends a GET with the given params. Only the key user update action is forwarded: a parsed
     * reply becomes 4109 and any failure becomes 4110, while other actions produce no message.
     */
    private void updateLockStatus(String url, RequestParams params, final String action) {
        modifyKeyHttpClient.get(ModifyKeyActivity.this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String result = new String(responseBody);

                if ("cn.quaravio.silk.USER_MODIFY_NAME".equals(action)) {
                    HashMap<String, String> data = ResponseParser.parseString(result);
                    Message message = new Message();
                    message.what = 4109;
                    message.obj = data;
                    uiHandler.sendMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if ("cn.quaravio.silk.USER_MODIFY_NAME".equals(action)) {
                    uiHandler.sendEmptyMessage(4110);
                }
            }
        });
    }

    /**
     * Only closes the operation dialog and clears the field, the same as showNextDialogTask.
     */
    private void onStoragePermissionGranted() {

        if(optDialog!=null && optDialog.isShowing()) {
            optDialog.dismiss();
            optDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0x1101: {
                // The camera request follows the storage request whatever the storage answer was,
                // so the two prompts appear one after another.
                if (!hasPermissions(ModifyKeyActivity.this, new String[]{Manifest.permission.CAMERA})) {
                    askPermissions(0x1105, new String[]{Manifest.permission.CAMERA});
                }
                break;
            }
        }
    }

    /**
     * Starts the camera only when some app can handle the Intent and the target file exists, and
     * shows a toast otherwise. photoFile is set before the launch because the camera result (8195)
     * carries no data and startCrop reads photoFile.
     */
    private void launchCamera(File file, Intent intent) {
        if (intent.resolveActivity(getPackageManager()) != null) {
            if (file != null && file.exists()) {
                photoFile = file;
                if (Build.VERSION.SDK_INT < 24) {
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 8195);
                    startActivityForResult(intent, 8195);
                } else {
                    // From API 24 a file Uri cannot be shared with another app, so a FileProvider
                    // content Uri with write permission is used instead.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "cn.quaravio.silk.fileprovider", file));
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

    /**
     * Withdraws the pending operation: sends session, lock and key user to USER_OPERATE_LOCK. A
     * parsed reply becomes 4177 and a failure becomes 4178.
     */
    private void onBluetoothPermissionGranted() {
        RequestParams params = new RequestParams();
        params.put("sessionId", sessionId);
        params.put("lockId", lockSN);
        params.put("user", keyInfo.getUser_name());

        modifyKeyHttpClient.get(ModifyKeyActivity.this, ApiUrls.USER_OPERATE_LOCK, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                HashMap<String, String> data = ResponseParser.parseString(result);
                Message message = new Message();
                message.what = 4177;
                message.obj = data;
                uiHandler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                uiHandler.sendEmptyMessage(4178);
            }
        });
    }

    private void showNextDialogTask() {

        if(optDialog!=null && optDialog.isShowing()) {
            optDialog.dismiss();
            optDialog = null;
        }
    }

    /**
     * Closes any open dialog first, so only one exists at a time, then builds a new one each call
     * and rebinds the warning views and button listeners to it. A true flag shows the normal
     * layout with a confirm button; false shows the error layout, which states the operation was
     * submitted by another user.
     */
    private void showOptDialog(boolean isErrorOptUI) {
        showNextDialogTask();
        LayoutInflater inflater = LayoutInflater.from(this);
        View skyboxView = inflater.inflate(R.layout.show_key_opt_warning_dialog, null);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        optDialog = new Dialog(this, R.style.popup_dialog);
        Window window = optDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);

        optDialog.setCancelable(true);
        optDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content width is set to the screen width in pixels to match the MATCH_PARENT window
        // width set above.
        optDialog.setContentView(skyboxView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        optDialog.setCanceledOnTouchOutside(true);

        if (skyboxView != null) {
            warningTitle = (TextView) skyboxView.findViewById(R.id.warning_title);
            warningContent = (TextView) skyboxView.findViewById(R.id.warning_content);
            warningOnlineHint = (TextView) skyboxView.findViewById(R.id.warning_content_2);
            optNormalLayout = (LinearLayout) skyboxView.findViewById(R.id.opt_normal_ly);
            optErrorLayout = (LinearLayout) skyboxView.findViewById(R.id.opt_error_ly);
            btnCancel = (TextView) skyboxView.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(this);
            /*取消*/

            optCancelText = (TextView) skyboxView.findViewById(R.id.opt_cancel);
            optCancelText.setOnClickListener(this);

            btnConfirm = (TextView) skyboxView.findViewById(R.id.btn_confirm);
            btnConfirm.setOnClickListener(this);
            /*启用禁用操作*/
        }

        if(isErrorOptUI) {
            warningTitle.setVisibility(View.VISIBLE);
            // Status 0 means confirm starts a new operation. The title and text follow the key
            // status (1 gives user_enable, otherwise user_forbidden), and the online hint is
            // shown.
            if (keyInfo.getOperatingStatus() == 0) {
                btnConfirm.setText("确定");
                optNormalLayout.setVisibility(View.VISIBLE);
                optErrorLayout.setVisibility(View.GONE);

                if (keyInfo.getStatus() == 1) {
                    warningTitle.setText(R.string.user_enable);
                    warningContent.setText(getResources().getString(R.string.user_enable_dialog_content));

                    warningOnlineHint.setVisibility(View.VISIBLE);
                } else {
                    warningTitle.setText(R.string.user_forbidden);
                    warningContent.setText(getResources().getString(R.string.user_forbidden_dialog_content));

                    warningOnlineHint.setVisibility(View.VISIBLE);
                }
            } else {
                // A pending operation: confirm withdraws it, and the text follows the operating
                // status, where 1 gives user_cancel_enable and anything else gives
                // user_cancel_forbidden.
                btnConfirm.setText("立即撤销");
                optErrorLayout.setVisibility(View.GONE);
                optNormalLayout.setVisibility(View.VISIBLE);

                warningOnlineHint.setVisibility(View.GONE);
                if (keyInfo.getOperatingStatus() == 1) {
                    warningTitle.setText(R.string.user_cancel_enable);
                    warningContent.setText(getResources().getString(R.string.user_cancel_enable_dialog_content));
                } else {
                    warningTitle.setText(R.string.user_cancel_forbidden);
                    warningContent.setText(getResources().getString(R.string.user_cancel_forbidden_dialog_content));
                }
            }
        } else {
            warningTitle.setVisibility(View.GONE);
            optErrorLayout.setVisibility(View.VISIBLE);
            optNormalLayout.setVisibility(View.GONE);

            warningOnlineHint.setVisibility(View.GONE);
            String errorTxt;

            // Operating status 1 selects the first wording and every other status the second.
            if (keyInfo.getOperatingStatus() == 1) {
                errorTxt = "恢复使用";
            } else {
                errorTxt = "暂停使用";
            }

            warningContent.setText("此次" + errorTxt + "操作由其他用户提交，您无权进行撤销。");
        }

        optDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without a network every result is dropped after a toast, including picks, crops and the
        // super password outcome.
        if(!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showNetworkError();
        } else {
            Cursor cursor;
            switch (requestCode) {
                case 0x262: {
                    // Only an OK result with data is applied; it also enables the finish button so
                    // the new avatar can be sent.
                    if (data != null && resultCode == RESULT_OK) {
                        String imgUrl = data.getStringExtra("mImageUrl");
                        newAvatarUrl = imgUrl;
                        avatarView.setImageURI(Uri.parse(imgUrl));
                        avatarUrl = newAvatarUrl;
                        finishButton.setEnabled(true);
                    }
                    break;
                }

                case 0x6046: {
                    // The result code is not checked, so any returned Intent replaces the shown
                    // name and enables the finish button.
                    if (data != null) {
                        displayName = data.getStringExtra("displayName");
                        userNameView.setText(displayName);
                        finishButton.setEnabled(true);
                    }
                    break;
                }

                case 8196: {
                    if (data != null) {
                        if (data.getData() != null) {
                            Uri uri = data.getData();
                            // The query result only gates the crop step: with a null cursor no
                            // crop starts. The cursor is closed right after.
                            cursor = ModifyKeyActivity.this.getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null) {
                                cursor.moveToFirst();
                                if (uri != null) {
                                    startCrop(uri);
                                }

                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                    break;
                }
                case 8195: {
                    // The camera writes to EXTRA_OUTPUT and returns no data, so only a null Intent
                    // with an OK result starts the crop from photoFile.
                    if (data == null && resultCode == RESULT_OK) {
                        startCrop(null);
                    }
                    break;
                }
                case 8197: {
                    if (data != null) {
                        if (resultCode == RESULT_OK) {
                            // photoFile now points at the crop output chosen in startCrop. The
                            // loading dialog opened next is closed by the 4101 or 4102 message,
                            // which uiHandler only processes after this method returns.
                            Bitmap uploadBitmap = ImageUtils.decodeBitmap(ModifyKeyActivity.this, photoFile.getAbsolutePath());
                            uploadAvatar(uploadBitmap);
                            showDefaultDialog(0x6029, null);
                        }
                    }
                    break;
                }
                case 0x6012: {
                    if (data != null) {
                        // Replaces the avatar to send and shows it, but unlike 0x262 it leaves the
                        // finish button as it was.
                        newAvatarUrl = data.getStringExtra("imgUrl");
                        ImageUtils.loadImage(Uri.parse(newAvatarUrl), avatarView, 100, 100, this);
                    }
                    break;
                }
                case superPwdRequestCode: {
                    if (data != null) {
                        // A missing "result" counts as 0. Result 0 with key status 1 marks a
                        // pending enable (operating status 1); every other case marks a pending
                        // disable (2). Both record the current user as operator, which later lets
                        // them withdraw it.
                        int openKey = data.getIntExtra("result", 0);
                        if (openKey==0 && keyInfo.getStatus()==1) {
                            optCancelButton.setVisibility(View.VISIBLE);
                            optCancelButton.setText(R.string.user_cancel_enable);
                            optButton.setVisibility(View.GONE);

                            keyInfo.setOperatingStatus(1);
                            keyInfo.setOperatorId(Integer.parseInt(uniqueId));
                        } else {
                            optCancelButton.setVisibility(View.VISIBLE);
                            optCancelButton.setText(R.string.user_cancel_forbidden);
                            optButton.setVisibility(View.GONE);

                            keyInfo.setOperatorId(Integer.parseInt(uniqueId));
                            keyInfo.setOperatingStatus(2);
                        }
                    }
                    break;
                }
            }
        }
    }

    void startCrop(Uri uri) {
        // Up to API 23 the crop source is a file Uri, or the picked Uri when not from the camera;
        // newer versions need a FileProvider Uri with read permission. Both branches write the
        // crop to a fresh file that becomes photoFile, and return as 8197.
        if (Build.VERSION.SDK_INT <= 23) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            if (fromCamera) {
                Uri fileUri = Uri.fromFile(photoFile);
                intent.setDataAndType(fileUri, "image/*");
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

            File outPutfile = ImageUtils.createImageFile();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outPutfile));
            photoFile = outPutfile;
            startActivityForResult(intent, 8197);
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
            if (fromCamera) {
                uri = FileProvider.getUriForFile(this, "cn.quaravio.silk.fileprovider", photoFile);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");

            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            // photoFile is overwritten only here, after getUriForFile above has already taken the
            // camera photo's Uri; swapping the order would crop the empty new file.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile = ImageUtils.createImageFile()));
            startActivityForResult(intent, 8197);
        }
    }

    /**
     * The bitmap is sent as JPEG at quality 100, Base64 encoded with DEFAULT flags (which adds
     * line breaks), in the "data" form field. Any exception while encoding, including a null
     * bitmap, is logged, nothing is sent, and 4102 closes the loading dialog.
     */
    private void uploadAvatar(Bitmap bitmap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bytes = baos.toByteArray();
            String data = new String(Base64.encodeToString(bytes, Base64.DEFAULT));

            RequestParams params = new RequestParams();
            params.put("sessionId", sessionId);
            params.put("data", data);

            modifyKeyHttpClient.post(ModifyKeyActivity.this, ApiUrls.UPLOAD_AVATAR, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    HashMap<String, String> data = ResponseParser.parseBytes(responseBody);

                    Message message = new Message();
                    message.what = 4101;
                    message.obj = data;
                    uiHandler.sendMessage(message);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    uiHandler.sendEmptyMessage(4102);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            uiHandler.sendEmptyMessage(4102);
        }
    }

    /**
     * Saves the uploaded avatar address for this key user with a POST. It sends no displayName,
     * and the reply goes through the same 4109/4110 messages as the finish button.
     */
    private void updateUserInfo(String imgUrl) {
        RequestParams modifyParams = new RequestParams();
        modifyParams.put("sessionId", sessionId);
        modifyParams.put("lockId", lockSN);
        modifyParams.put("name", userName);
        modifyParams.put("avatarUrl", imgUrl);

        modifyKeyHttpClient.post(ModifyKeyActivity.this, ApiUrls.MODIFY_KEY_USER, modifyParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                HashMap<String, String> hashMap = ResponseParser.parseString(result);
                Message message = new Message();
                message.what = 4109;
                message.obj = hashMap;
                uiHandler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                uiHandler.sendEmptyMessage(4110);
            }
        });
    }

}
