package cn.quaravio.silk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.R;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.ui.LockSuperPwdActivity;

/**
 * 提示与页面跳转
 */
public class ToastUtils {

    public static void showToast(String text) {
        Toast.makeText(MainApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 有待处理的远程开锁任务时打开远程开锁页面（页面按类名启动，核心部分不依赖页面）
     */
    public static void onRemoteTaskReady(Context context) {
        Intent intent = new Intent().setClassName(context, "cn.quaravio.silk.ui.RemoteTaskActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 显示一条短提示
     */
    public static void show(String text) {
        showToast(text);
    }

    /**
     * 网络不可用或请求失败的提示
     */
    public static void showNetworkError() {
        show(MainApplication.getInstance().getString(R.string.net_status));
    }

    public static void showNetworkErrorToast() {
        showNetworkError();
    }

    /**
     * 关闭页面上的等待窗体
     */
    public static void dismissLoading() {
        if (BaseActivity.popupWindow != null && BaseActivity.popupWindow.isShowing()) {
            BaseActivity.popupWindow.dismiss();
            BaseActivity.popupWindow = null;
        }
    }

    /**
     * 用系统的分享面板分享一段文字
     */
    public static void shareText(Context context, String content, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        Intent chooser = Intent.createChooser(intent, TextUtils.isEmpty(title) ? null : title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * 登录状态失效后回到登录页（登录页属账号页面，ui/LoginActivity）
     */
    public static void clearUserData(Context context) {
        Intent intent = new Intent().setClassName(context, "cn.quaravio.silk.ui.LoginActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * 输入门锁管理密码，结果（"mdPwd"）交回 onActivityResult
     */
    public static void openManagePwdVerify(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LockSuperPwdActivity.class), requestCode);
    }
}
