/*
 * Shows a horizontal progress dialog for an app upgrade, then starts DownloadService with the
 * download URL. show registers a DownloadService.ProgressListener whose updateProgress moves the
 * dialog's bar, then calls goToDownload. goToDownload sends the URL to the service under the extra
 * key "url". The listener is kept by DownloadService through a static setter, so the dialog is
 * shared through that state.
 */
package cn.quaravio.silk.upgrade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import cn.quaravio.silk.R;

import java.io.File;

public class UpdateDialog {

    public static void show(Context context, String url, boolean forceInstall) {

        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(context.getString(R.string.upgrade_title));
        dialog.setMessage(context.getString(R.string.upgrade_ing_txt));
        // Progress values from the listener are drawn against a maximum of 100.
        dialog.setMax(100);
        // With forceInstall true, the back key cannot dismiss the dialog; touches outside never
        // dismiss it.
        dialog.setCancelable(!forceInstall);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Set before goToDownload starts the service, so the listener is in place before the
        // download begins.
        DownloadService.setProgressListener(new DownloadService.ProgressListener() {
            @Override
            public void updateProgress(int progress) {
                dialog.setProgress(progress);
            }

            @Override
            public void complete(File apkFile) {
            }

            @Override
            public void fail(String message) {
            }
        });

        goToDownload(context, url);
    }

    private static boolean isContextValid(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    public static void goToDownload(Context context, String url) {
        // The service intent is built on the application context, while startService is called on
        // the given context.
        Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
        intent.putExtra("url", url);
        context.startService(intent);
    }

}
