/*
 * Shows short toasts and starts the app's pages. Each method builds an explicit Intent for one
 * activity, fills named extras, and calls startActivity, or startActivityForResult with the
 * caller's request code where a page returns data. Many methods are plain aliases that forward to
 * another method here, sometimes through several hops (openLogin to clearUserData, startKeyState
 * to startAuth), so the real target is the last method in the chain. showToast and the methods
 * built on it use the application instance as context, so they work from any component. The only
 * shared state touched is BaseActivity's static popupWindow, in dismissLoading.
 */
package cn.quaravio.silk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.R;
import cn.quaravio.silk.bean.CurrentLock;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.bean.TempPwdInfo;
import cn.quaravio.silk.bean.UnlockRecord;
import cn.quaravio.silk.bean.UserInfo;
import cn.quaravio.silk.enums.GuideOpt;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.pui.AuthPhoneActivity;
import cn.quaravio.silk.pui.PAddLockManageActivity;
import cn.quaravio.silk.pui.PAuthActivity;
import cn.quaravio.silk.pui.PHotspotActivity;
import cn.quaravio.silk.pui.PInitAdminPwdActivity;
import cn.quaravio.silk.pui.PLockConfigActivity;
import cn.quaravio.silk.pui.PLockUserActivity;
import cn.quaravio.silk.pui.PMainActivity;
import cn.quaravio.silk.ui.AboutUsActivity;
import cn.quaravio.silk.ui.AccountActivity;
import cn.quaravio.silk.ui.BondGuideActivity;
import cn.quaravio.silk.ui.BondMobileActivity;
import cn.quaravio.silk.ui.CommWebActivity;
import cn.quaravio.silk.ui.ConfigActivity;
import cn.quaravio.silk.ui.ConfirmLockActivity;
import cn.quaravio.silk.ui.ConfirmMobileActivity;
import cn.quaravio.silk.ui.CreateTempPwdResultActivity;
import cn.quaravio.silk.ui.HelpCenterActivity;
import cn.quaravio.silk.ui.LockCreateTempPassCodeActivity;
import cn.quaravio.silk.ui.LockInfoActivity;
import cn.quaravio.silk.ui.LockSuperPwdActivity;
import cn.quaravio.silk.ui.LockTempPassCodeActivity;
import cn.quaravio.silk.ui.LockTempPassCodeHistoryActivity;
import cn.quaravio.silk.ui.LoginActivity;
import cn.quaravio.silk.ui.Main2Activity;
import cn.quaravio.silk.ui.MainActivity;
import cn.quaravio.silk.ui.ModifyKeyActivity;
import cn.quaravio.silk.ui.ModifyMobileActivity;
import cn.quaravio.silk.ui.ModifyNameActivity;
import cn.quaravio.silk.ui.ModifyPictureActivity;
import cn.quaravio.silk.ui.NotiListActivity;
import cn.quaravio.silk.ui.PersonSettingActivity;
import cn.quaravio.silk.ui.PersonalInfoActivity;
import cn.quaravio.silk.ui.RemoteGuideActivity;
import cn.quaravio.silk.ui.RemoteOptActivity;
import cn.quaravio.silk.ui.RemoteTaskActivity;
import cn.quaravio.silk.ui.ResetPwdActivity;
import cn.quaravio.silk.ui.SelectLockActivity;
import cn.quaravio.silk.ui.SetPwdActivity;
import cn.quaravio.silk.ui.SingleKeyActivity;
import cn.quaravio.silk.ui.UnlockRecordActivity;
import cn.quaravio.silk.ui.UserDetailActivity;
import cn.quaravio.silk.ui.UserListActivity;
import cn.quaravio.silk.ui.VerifyPwdActivity;

import java.util.ArrayList;

/**
 * 提示与页面跳转
 */
public class ToastUtils {

    public static void showToast(String text) {
        // Toast.makeText needs a Looper on the calling thread, so call this from the main thread.
        // The short duration is fixed.
        Toast.makeText(MainApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 有待处理的远程开锁任务时打开远程开锁页面
     */
    public static void onRemoteTaskReady(Context context) {
        Intent intent = new Intent(context, RemoteTaskActivity.class);
        // setFlags replaces any existing flags rather than adding to them. NEW_TASK is needed when
        // context is not an Activity, such as a service or the application.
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
        // The message text comes from the net_status string resource, looked up through the
        // application instance.
        show(MainApplication.getInstance().getString(R.string.net_status));
    }

    public static void showNetworkErrorToast() {
        showNetworkError();
    }

    /**
     * 关闭页面上的等待窗体
     */
    public static void dismissLoading() {
        // popupWindow is a static field shared by every page. It is set to null only after a
        // showing window is dismissed, so a window that exists but isn't showing stays referenced,
        // and a second call does nothing.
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
        // An empty or null title passes null, which leaves the chooser with the system's default
        // heading.
        Intent chooser = Intent.createChooser(intent, TextUtils.isEmpty(title) ? null : title);
        // Starting an activity from a non-Activity context without NEW_TASK throws
        // AndroidRuntimeException, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * 登录状态失效后回到登录页（登录页属账号页面，ui/LoginActivity）
     */
    public static void clearUserData(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Only navigation happens here. CLEAR_TASK together with NEW_TASK finishes every activity
        // in the task before LoginActivity starts, so Back cannot return to earlier pages.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * 输入门锁管理密码，结果（"mdPwd"）交回 onActivityResult
     */
    public static void openManagePwdVerify(Activity activity, int requestCode) {
        // The extra key here is "uiType", but startPasswordSetting uses "UIType". Extra names are
        // case-sensitive, so the two must not be mixed up.
        activity.startActivityForResult(new Intent(activity, LockSuperPwdActivity.class).putExtra("uiType", 24665), requestCode);
    }

    /* ---------------- 账号、登录、设置与通知页面（ui/） ---------------- */

    /** 登录页 */
    public static void openLogin(Context context) {
        // openLogin and startLogin both end in clearUserData, so they also clear the back stack.
        clearUserData(context);
    }

    public static void startLogin(Context context) {
        openLogin(context);
    }

    /** 首页（没有本机缓存的门锁列表时） */
    public static void openDefaultPage(Context context) {
        // openDefaultPage and startMainActivity go to MainActivity with no extras. openMain and
        // openManageLock(Context) go to Main2Activity instead.
        context.startActivity(new Intent(context, MainActivity.class));
    }

    public static void startMainActivity(Context context) {
        openDefaultPage(context);
    }

    /** 首页，带本机缓存的门锁列表 */
    public static void openMain(Context context, CurrentLock currentLock) {
        context.startActivity(new Intent(context, Main2Activity.class).putExtra("currentLock", currentLock));
    }

    /** 新用户完善个人信息 */
    public static void openNewUserPage(Context context, String mobile, String uniqueId) {
        context.startActivity(new Intent(context, PersonalInfoActivity.class).putExtra("mobile", mobile).putExtra("uniqueId", uniqueId));
    }

    /** 网页（webType 决定标题与排版，也是请求码） */
    public static void openWebPage(Activity activity, String url, int webType) {
        // openLink, openUrl, startWebPage, startWeb and openPage(Activity, String, int) all
        // forward here unchanged. Because webType is also the request code, a negative webType
        // starts the page without any result coming back.
        activity.startActivityForResult(new Intent(activity, CommWebActivity.class).putExtra("url", url).putExtra("webType", webType), webType);
    }

    public static void openLink(Activity activity, String url, int webType) {
        openWebPage(activity, url, webType);
    }

    public static void openUrl(Activity activity, String url, int webType) {
        openWebPage(activity, url, webType);
    }

    public static void startWebPage(Activity activity, String url, int webType) {
        openWebPage(activity, url, webType);
    }

    /** 个人资料 */
    public static void startPersonSet(Context context, UserInfo userInfo) {
        // openPersonInfo forwards here, and the UserInfo travels under the "userInfo" key.
        context.startActivity(new Intent(context, PersonSettingActivity.class).putExtra("userInfo", userInfo));
    }

    /** 关于我们 */
    public static void startAboutUs(Context context) {
        context.startActivity(new Intent(context, AboutUsActivity.class));
    }

    /** 更换图片（optType 1 本人头像，2 门锁用户头像），结果 "mImageUrl" */
    public static void startAvatarActivity(Activity activity, int optType, String filePath, int requestCode, String lockSn, String userName) {
        // The extra key is "OptType", with a capital O. lockSn and userName are put exactly as
        // given, null included. startAvatarPicker and openAvatarSelector forward here.
        activity.startActivityForResult(new Intent(activity, ModifyPictureActivity.class).putExtra("OptType", optType)
                .putExtra("filePath", filePath).putExtra("lockSn", lockSn).putExtra("userName", userName), requestCode);
    }

    public static void startAvatarPicker(Activity activity, int optType, String filePath, int requestCode, String lockSn, String userName) {
        startAvatarActivity(activity, optType, filePath, requestCode, lockSn, userName);
    }

    /** 设置新密码，结果 "pwd" */
    public static void startSetPasswordActivity(Activity activity, int requestCode) {
        // No extras are sent, so only the request code ties the returned "pwd" to this call.
        activity.startActivityForResult(new Intent(activity, SetPwdActivity.class), requestCode);
    }

    /** 修改名称（modifyType 即请求码），结果 "displayName" */
    public static void startNameEditor(Activity activity, String userName, int modifyType, String keyId) {
        // Unlike openNameEditor, this sends no displayName extra. openModifyName forwards here.
        activity.startActivityForResult(new Intent(activity, ModifyNameActivity.class).putExtra("userName", userName)
                .putExtra("modifyType", modifyType).putExtra("keyId", keyId), modifyType);
    }

    /** 账号安全：先验证登录密码，通过后更换手机号 */
    public static void startAccountActivity(Context context) {
        context.startActivity(new Intent(context, VerifyPwdActivity.class));
    }

    /** 密码已验证：带着它去更换手机号 */
    public static void savePassword(Context context, String password) {
        // Nothing is stored here; the password only travels to ModifyMobileActivity as the "pwd"
        // extra.
        context.startActivity(new Intent(context, ModifyMobileActivity.class).putExtra("pwd", password));
    }

    /** 修改密码；UIType 24609 为忘记密码后直接设置新密码（currentTime 为验证时的服务器时间） */
    public static void startPasswordSetting(Context context, long currentTime, int uiType) {
        context.startActivity(new Intent(context, ResetPwdActivity.class).putExtra("UIType", uiType).putExtra("currentTime", currentTime));
    }

    public static void showResult(Context context, int uiType, long currentTime) {
        // The parameter order differs from startPasswordSetting: showResult takes (uiType,
        // currentTime) and swaps them when it forwards.
        startPasswordSetting(context, currentTime, uiType);
    }

    /** 忘记密码：短信验证手机号 */
    public static void openForgetPassword(Context context) {
        context.startActivity(new Intent(context, ConfirmMobileActivity.class));
    }

    public static void startForgetPwdActivity(Context context) {
        openForgetPassword(context);
    }

    /** 忘记密码且名下有门锁：开锁验证身份 */
    public static void showHaveLocksDialog(Context context) {
        context.startActivity(new Intent(context, ConfirmLockActivity.class));
    }

    /* ---------------- 首页、门锁与钥匙、远程开锁、临时密码页面（ui/） ---------------- */

    /** 门锁信息 */
    public static void openLockInfo(Context context, LockInfo lockInfo) {
        // The extra key here is "lockInfo" in lower case. RemoteGuideActivity, AuthPhoneActivity
        // and the pui pages use "LockInfo", and extra names are case-sensitive.
        context.startActivity(new Intent(context, LockInfoActivity.class).putExtra("lockInfo", lockInfo));
    }

    /** 门锁的用户列表 */
    public static void openUserList(Context context, String lockSn, String lockName, int lockType) {
        // lockType goes as an int extra, and lockName is put as given. The same three values recur
        // in the first openKeyDetail with a KeyInfo added.
        context.startActivity(new Intent(context, UserListActivity.class).putExtra("lockSn", lockSn)
                .putExtra("lockName", lockName).putExtra("lockType", lockType));
    }

    /** 用户详情：该用户在门锁上的钥匙 */
    public static void openKeyDetail(Context context, String lockSn, String lockName, int lockType, KeyInfo keyInfo) {
        // The two openKeyDetail overloads reach different pages: this one opens UserDetailActivity
        // and the next one opens SingleKeyActivity. They differ only in parameter order and count.
        context.startActivity(new Intent(context, UserDetailActivity.class).putExtra("lockSn", lockSn)
                .putExtra("lockName", lockName).putExtra("lockType", lockType).putExtra("KeyInfo", keyInfo));
    }

    /** 单把钥匙（localKeySn：本机钥匙编号，启用/禁用时交给门锁） */
    public static void openKeyDetail(Context context, KeyInfo keyInfo, String lockSn, String localKeySn) {
        // The serial goes under "lockId" and the local key number under "handler", not under their
        // parameter names.
        context.startActivity(new Intent(context, SingleKeyActivity.class).putExtra("KeyInfo", keyInfo)
                .putExtra("lockId", lockSn).putExtra("handler", localKeySn));
    }

    /** 修改钥匙的用户资料，结果交回 onActivityResult */
    public static void openUserEdit(Activity activity, KeyInfo keyInfo, String lockSn, String localKeySn, int requestCode) {
        // ModifyKeyActivity receives the KeyInfo under "userInfo". startKeyDetail opens the same
        // page without asking for a result; it adds lockVersion and lockType but no localKeySn.
        activity.startActivityForResult(new Intent(activity, ModifyKeyActivity.class).putExtra("userInfo", keyInfo)
                .putExtra("lockSn", lockSn).putExtra("localKeySn", localKeySn), requestCode);
    }

    /** 修改钥匙的用户资料（从首页门锁的钥匙列表进入，带门锁版本） */
    public static void startKeyDetail(Context context, String lockSn, String lockVersion, int lockType, KeyInfo keyInfo) {
        context.startActivity(new Intent(context, ModifyKeyActivity.class).putExtra("userInfo", keyInfo)
                .putExtra("lockSn", lockSn).putExtra("lockVersion", lockVersion).putExtra("lockType", lockType));
    }

    /** 开锁记录（records：本机缓存的记录，可为 null） */
    public static void openUnlockRecords(Context context, String lockSn, ArrayList<UnlockRecord> records) {
        // An ArrayList matches putExtra(String, Serializable), so the list is serialized into the
        // Intent. A very large list can exceed the Binder transaction size limit.
        context.startActivity(new Intent(context, UnlockRecordActivity.class).putExtra("lockId", lockSn).putExtra("record", records));
    }

    public static void startUnlockRecord(Context context, String lockSn, ArrayList<UnlockRecord> records) {
        openUnlockRecords(context, lockSn, records);
    }

    /** 远程开锁说明 */
    public static void openRemoteUnlock(Context context, LockInfo lockInfo) {
        // RemoteGuideActivity and RemoteOptActivity both take the lock under the "LockInfo" key.
        context.startActivity(new Intent(context, RemoteGuideActivity.class).putExtra("LockInfo", lockInfo));
    }

    /** 远程开锁：等待门锁的请求并输入管理密码（第三个参数页面不读） */
    public static void startRemoteUnlockActivity(Context context, LockInfo lockInfo, String unused) {
        context.startActivity(new Intent(context, RemoteOptActivity.class).putExtra("LockInfo", lockInfo));
    }

    /** 处理门锁发来的远程开锁请求 */
    public static void startRemoteUnlock(Context context) {
        // Opens the same page with the same NEW_TASK flag as onRemoteTaskReady.
        onRemoteTaskReady(context);
    }

    /** 远程开锁请求都已处理 */
    public static void handleRemoteTasksCleared(Context context) {
        // Shows a fixed toast through showToast's application context.
        show("远程开锁请求已全部处理");
    }

    /** 临时密码 */
    public static void openLockSettings(Context context, LockInfo lockInfo) {
        context.startActivity(new Intent(context, LockTempPassCodeActivity.class).putExtra("lockInfo", lockInfo));
    }

    /** 生成临时密码（managePwd：已验证的管理密码） */
    public static void createTempCode(Context context, LockInfo lockInfo, String managePwd) {
        // The lock is passed under the lower-case "lockInfo" key, as on the other
        // temporary-password pages.
        context.startActivity(new Intent(context, LockCreateTempPassCodeActivity.class).putExtra("lockInfo", lockInfo)
                .putExtra("managePwd", managePwd));
    }

    /** 临时密码记录 */
    public static void openTempCodeHistory(Context context, LockInfo lockInfo) {
        context.startActivity(new Intent(context, LockTempPassCodeHistoryActivity.class).putExtra("lockInfo", lockInfo));
    }

    /** 临时密码生成结果 */
    public static void showTempPwd(Context context, TempPwdInfo tempPwdInfo, String tempPwd, String lockName) {
        context.startActivity(new Intent(context, CreateTempPwdResultActivity.class).putExtra("tempPwdInfo", tempPwdInfo)
                .putExtra("tempPwd", tempPwd).putExtra("lockName", lockName));
    }

    /** 添加门锁：选择门锁类型 */
    public static void openAddKey(Context context) {
        context.startActivity(new Intent(context, SelectLockActivity.class));
    }

    public static void startLockTypeGuide(Context context, int lockType) {
        // startLockTypeGuide and openOwnKeys both go to BondGuideActivity through
        // openPage(Context, int).
        openPage(context, lockType);
    }

    public static void openOwnKeys(Context context, int lockType) {
        openPage(context, lockType);
    }

    /** 绑定本机为钥匙 */
    public static void startBond(Activity activity) {
        // startBond and handleRegisterInfo both forward to startBondLock, which starts
        // BondMobileActivity.
        startBondLock(activity);
    }

    public static void handleRegisterInfo(Activity activity) {
        startBondLock(activity);
    }

    /** 门锁管理：全部门锁 */
    public static void openManageLock(Context context) {
        // This shares its name with the three-argument openManageLock, but it opens Main2Activity
        // with no extras. The other overload opens PAddLockManageActivity through toGuide.
        context.startActivity(new Intent(context, Main2Activity.class));
    }

    /** 本机钥匙授权（keyStatus：钥匙状态） */
    public static void startAuth(Context context, LockInfo lockInfo, int keyStatus) {
        // startKeyState in the pui section forwards here, so both sections open this same ui page.
        context.startActivity(new Intent(context, AuthPhoneActivity.class)
                .putExtra("LockInfo", lockInfo).putExtra("KeyStatus", keyStatus));
    }

    public static void startWeb(Activity activity, String url, int webType) {
        openWebPage(activity, url, webType);
    }

    public static void openPage(Activity activity, String url, int webType) {
        openWebPage(activity, url, webType);
    }

    public static void openModifyName(Activity activity, String name, int modifyType, String keyId) {
        startNameEditor(activity, name, modifyType, keyId);
    }

    /** 修改钥匙名称（displayName：当前名称） */
    public static void openNameEditor(Activity activity, String userName, String displayName, int modifyType, String keyId) {
        // Follows the same page and request-code rule as startNameEditor, and also passes the
        // current displayName.
        activity.startActivityForResult(new Intent(activity, ModifyNameActivity.class).putExtra("userName", userName)
                .putExtra("displayName", displayName).putExtra("modifyType", modifyType).putExtra("keyId", keyId), modifyType);
    }

    public static void openAvatarSelector(Activity activity, int optType, String filePath, int requestCode, String lockSn, String userName) {
        startAvatarActivity(activity, optType, filePath, requestCode, lockSn, userName);
    }

    public static void openPersonInfo(Context context, UserInfo userInfo) {
        startPersonSet(context, userInfo);
    }

    public static void openAboutUs(Context context) {
        startAboutUs(context);
    }

    /** 帮助中心 */
    public static void openHelpCenter(Context context) {
        context.startActivity(new Intent(context, HelpCenterActivity.class));
    }

    /** 通知列表 */
    public static void openNotices(Context context) {
        context.startActivity(new Intent(context, NotiListActivity.class));
    }

    public static void openNotifications(Context context) {
        openNotices(context);
    }

    /** 设置 */
    public static void openSettings(Context context) {
        context.startActivity(new Intent(context, ConfigActivity.class));
    }

    /** 账号中心 */
    public static void openPersonCenter(Context context) {
        context.startActivity(new Intent(context, AccountActivity.class));
    }

    /* * * * * * * * * * * * * * * * 门锁管理（pui） * * * * * * * * * * * * * * * */

    /** 进入门锁管理：连接门锁、验证管理密码（lockSn 至少 12 位） */
    public static void toGuide(Activity activity, String lockSn, GuideOpt guideOpt) {
        // Nothing here checks the serial's length. GuideOpt is an enum, so it travels as a
        // Serializable extra under "GuideOpt". openGuide, startGuide and openManageLock(Activity,
        // String, GuideOpt) forward here.
        activity.startActivity(new Intent(activity, PAddLockManageActivity.class).putExtra("lockSn", lockSn).putExtra("GuideOpt", guideOpt));
    }

    public static void openGuide(Activity activity, String lockSn, GuideOpt guideOpt) {
        toGuide(activity, lockSn, guideOpt);
    }

    public static void startGuide(Activity activity, String lockSn, GuideOpt guideOpt) {
        toGuide(activity, lockSn, guideOpt);
    }

    public static void openManageLock(Activity activity, String lockSn, GuideOpt guideOpt) {
        toGuide(activity, lockSn, guideOpt);
    }

    /** 门锁管理首页 */
    public static void toManage(Activity activity, LockInfo lockInfo) {
        // startLockManage forwards here. The key is "LockInfo", as on the other pui pages.
        activity.startActivity(new Intent(activity, PMainActivity.class).putExtra("LockInfo", lockInfo));
    }

    public static void startLockManage(Activity activity, LockInfo lockInfo) {
        toManage(activity, lockInfo);
    }

    /** 本机钥匙状态（keyStatus：门锁报来的钥匙是否存在），绑定本机为钥匙 */
    public static void startKeyState(Activity activity, LockInfo lockInfo, int keyStatus) {
        startAuth(activity, lockInfo, keyStatus);
    }

    /** 门锁用户列表 */
    public static void toUserList(Activity activity, LockInfo lockInfo) {
        activity.startActivity(new Intent(activity, PLockUserActivity.class).putExtra("LockInfo", lockInfo));
    }

    /** 门锁 WiFi 与时间 */
    public static void toWifiSetting(Activity activity, LockInfo lockInfo) {
        activity.startActivity(new Intent(activity, PHotspotActivity.class).putExtra("LockInfo", lockInfo));
    }

    /** 门锁参数设置 */
    public static void toSetting(Activity activity, LockInfo lockInfo) {
        activity.startActivity(new Intent(activity, PLockConfigActivity.class).putExtra("LockInfo", lockInfo));
    }

    /** 初始化管理员密码 */
    public static void toInitAdminPwd(Activity activity, String lockName) {
        activity.startActivity(new Intent(activity, PInitAdminPwdActivity.class).putExtra("lockName", lockName));
    }

    /** 智能授权：添加钥匙，结果（"KeyInfo"）交回 onActivityResult */
    public static void toAuthList(Activity activity, LockInfo lockInfo, LockUser lockUser, KeyInfo keyInfo, int requestCode) {
        // startAddKey forwards here. startAddKeyWithList opens the same page and only adds the
        // "KeyInfos" list.
        activity.startActivityForResult(new Intent(activity, PAuthActivity.class).putExtra("LockInfo", lockInfo)
                .putExtra("LockUser", lockUser).putExtra("KeyInfo", keyInfo), requestCode);
    }

    public static void startAddKey(Activity activity, LockInfo lockInfo, LockUser lockUser, KeyInfo keyInfo, int requestCode) {
        toAuthList(activity, lockInfo, lockUser, keyInfo, requestCode);
    }

    /** 添加钥匙，带上该用户现有的钥匙（新钥匙的默认名称避开它们） */
    public static void startAddKeyWithList(Activity activity, LockInfo lockInfo, LockUser lockUser, KeyInfo keyInfo,
                                           ArrayList<KeyInfo> keys, int requestCode) {
        // keys is serialized into the Intent as an ArrayList, and a null list is passed through as
        // a null extra.
        activity.startActivityForResult(new Intent(activity, PAuthActivity.class).putExtra("LockInfo", lockInfo)
                .putExtra("LockUser", lockUser).putExtra("KeyInfo", keyInfo).putExtra("KeyInfos", keys), requestCode);
    }

    /** 绑定门锁的引导页（lockType 选择引导图） */
    public static void openPage(Context context, int lockType) {
        // This shares its name with openPage(Activity, String, int), which opens a web page
        // instead; only the argument list decides which page opens.
        context.startActivity(new Intent(context, BondGuideActivity.class).putExtra("lockType", lockType));
    }

    /** 绑定门锁 */
    public static void startBondLock(Activity activity) {
        activity.startActivity(new Intent(activity, BondMobileActivity.class));
    }

    /** 门锁指令已发出的提示（恢复出厂设置等） */
    public static void show(Context context, boolean longDuration) {
        // Unlike show(String), this uses the given context and a fixed message. longDuration picks
        // LENGTH_LONG over LENGTH_SHORT.
        Toast.makeText(context, "指令已发送，请等待门锁执行", longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** 门锁升级指令已发出：有新版本时提示门锁正在升级 */
    public static void showUpgradeTip(Context context, boolean sent, boolean hasUpdate) {
        // Nothing is shown when sent is false. With sent true and hasUpdate false, the up-to-date
        // message appears. Both messages go through show(String), not through the given context.
        if (sent) {
            show(hasUpdate ? "门锁开始升级，请勿操作门锁" : "门锁已是最新版本");
        }
    }

    /** 华为钱包：本机不支持时提示 */
    public static void showHint(Context context) {
        // A toast appears only when HuaweiPayUtils.isSupported() returns false; otherwise nothing
        // visible happens.
        if (!HuaweiPayUtils.isSupported()) {
            show("当前手机不支持华为钱包门钥匙");
        }
    }

    public static void showHuaweiPayTip(Context context) {
        showHint(context);
    }

    /** 打开华为钱包添加门钥匙（不支持时只提示） */
    public static void openHuaweiPay(Context context) {
        showHint(context);
    }
}
