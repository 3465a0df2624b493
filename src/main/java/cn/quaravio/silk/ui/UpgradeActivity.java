/*
 * Downloads an APK from the "apkUrl" extra and offers to install it, using a horizontal progress
 * dialog. The dialog's install and re-download buttons start out hidden. A static progress
 * listener on DownloadService drives the dialog: progress updates fill the bar, completion reveals
 * install and launches the installer at once, and failure reveals re-download. The download
 * service is started only if DownloadService.isDownload shows no download running; otherwise the
 * listener attaches to the existing one. Any dismissal of the dialog, including a button press,
 * finishes the activity.
 */
package cn.quaravio.silk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.FileProvider;

import cn.quaravio.silk.R;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.module.UpgradeModule;
import cn.quaravio.silk.upgrade.DownloadService;

import java.io.File;

public class UpgradeActivity extends Activity {
    private String mApkUrl;
    /**
     * Null until the download-complete callback stores the file, and cleared again when a
     * re-download is requested.
     */
    File apkFile = null;
    private ProgressDialog mDialog = null;
    private boolean isCancelable = true;
    /**
     * Holds the latest failure text from the service, so that re-download can pass it to
     * UpgradeModule.reDownload.
     */
    private String downloadErrorMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.LOG_I("onCreate ...");
        mApkUrl = getIntent().getStringExtra("apkUrl");
        isCancelable = getIntent().getBooleanExtra("cancelable", true);
        // With no URL extra, no dialog is shown and no download starts.
        if (mApkUrl != null) {
            showDialog();
        }


    }

    private void showDialog() {
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setTitle(getString(R.string.upgrade_title));
        mDialog.setMessage(getString(R.string.upgrade_ing_txt));
        // Progress values from the service are drawn against this maximum of 100.
        mDialog.setMax(100);
        // The "cancelable" extra defaults to true; when false, back cannot cancel the dialog.
        mDialog.setCancelable(isCancelable);
        mDialog.setCanceledOnTouchOutside(false);

        // Installs from the stored apkFile and passes true so the activity finishes once the
        // installer is started.
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.upgrade_install), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //start install apk
                installAPk(apkFile, true);
            }
        });
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.upgrade_re_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Drops the old file before re-downloading so a stale APK cannot be installed.
                apkFile = null;
                AppLog.LOG_I("reDownload ...");
                UpgradeModule.reDownload(downloadErrorMsg);
                UpgradeActivity.this.finish();
            }
        });
        // Dialog buttons also dismiss the dialog, so this runs after either button as well as
        // after a cancel.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppLog.LOG_I("onDismiss ...");
                UpgradeActivity.this.finish();
            }
        });
        // getButton only returns the buttons once the dialog has been shown, so hiding them has to
        // come after show().
        mDialog.show();
        //是否使更新按钮可见 如果下载未完成将无法更新
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        // Registered on the class rather than on an instance, so a download already in progress
        // reports to this dialog.
        DownloadService.setProgressListener(new DownloadService.ProgressListener() {
            @Override
            public void updateProgress(final int progress) {
                mDialog.setProgress(progress);
            }

            @Override
            public void complete(File apk) {
                // Stored before the button is revealed, so a later install tap uses this file.
                apkFile = apk;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        //是否使更新按钮可见 如果下载未完成将无法更新
                        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    }
                });
                // The first install attempt does not finish the activity, which leaves the dialog
                // with the install button available for a retry.
                installAPk(apkFile, false);

            }

            @Override
            public void fail(String downloadErrorMsg) {
                // Service callbacks may arrive off the UI thread, so only the field is set here
                // and the button change is posted with runOnUiThread.
                UpgradeActivity.this.downloadErrorMsg = downloadErrorMsg;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        //下载失败时显示重新下载按钮
                        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        //没有下载线程运行的情况下 自动开始下载
        if (!DownloadService.isDownload) {
            // Skipped when a download is already running, which avoids starting a second download
            // of the same file.
            goToDownload(mApkUrl);
        }
    }

    /**
     * Passes the URL to DownloadService under the "url" extra.
     */
    public void goToDownload(String url) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("url", url);
        startService(intent);
    }

    private void installAPk(File apk, boolean finish) {
        try {
            Intent intent = new Intent();
            // 执行动作
            intent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK lets the package installer start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //采用FileProvider访问文件 加入授权
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The authority must match a FileProvider declared as the package name plus
            // ".updateFileProvider". A null apk or a file outside that provider's paths throws,
            // and the catch below only logs it, so nothing installs.
            Uri contentUri = FileProvider.getUriForFile(UpgradeActivity.this, getPackageName() + ".updateFileProvider", apk);

            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            startActivity(intent);
            // True only from the install button; the automatic install on completion keeps the
            // activity open.
            if (finish) {
                finish();
            }
        } catch (Exception e) {
            AppLog.LOG_E("installAPk", "installAPk error" + e.toString());
        }
    }

}
