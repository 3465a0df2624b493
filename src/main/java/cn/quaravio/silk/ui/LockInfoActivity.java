/*
 * Shows the details of one lock received as a serialized LockInfo under the "lockInfo" extra,
 * fills the views from it at once and, for show type 0, refreshes them from the server.
 * sendLockRequest issues GET requests on lockHttpClient, and its callbacks only post messages to
 * lockInfoHandler, which updates lockInfo and the views on the main thread. The remote-care toggle
 * sends its setting only once infoLoaded is true, which happens after the first successful load,
 * and the handler rolls the toggle back when that request fails. Removing the lock only records it
 * in a local JSON file and closes the screen.
 */
package cn.quaravio.silk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.RemoveLockList;
import cn.quaravio.silk.bean.RemoveLockList.RemoveLockItem;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.enums.GuideOpt;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.DialogUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.JsonParser;
import cn.quaravio.silk.utils.LockInfoUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.view.ToggleButton;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 展示锁的详细信息
 */
public class LockInfoActivity extends BaseActivity implements OnClickListener, ToggleButton.OnToggleChangedListener {
    private TextView lockNameTx;
    private TextView lockSnTx;
    private RelativeLayout remoteCareLy;
    private RelativeLayout modifyNameLy;
    private TextView newVersionTx;
    private RelativeLayout newLockVersionLy;
    private TextView lockTypeTx;
    private Button manageLockBtn;
    private Button removeLockBtn;
    private ToggleButton toggleBtn;

    /**
     * Serial number sent as lockId and used in the cache file name and the copy action;
     * onNewIntent can replace it.
     */
    private String lockSn;
    private String lockName;
    /**
     * Comes from the intent; the load handler copies the server's version fields into it so the
     * update dialog shows fresh values.
     */
    private LockInfo lockInfo;
    private AsyncHttpClient lockHttpClient;
    private String sessionId;
    private String uniqueId;
    private final String TAG = LoginActivity.class.getSimpleName();

    private final int modeCare = 0;
    private final int modeLoad = 1;

    /**
     * Mode of the latest request; sendLockRequest takes the mode as a parameter, so this field
     * only mirrors the last choice.
     */
    private int requestState = 0; // 1.加载数据，0.设置CARE

    /**
     * Value the user asked for on the toggle; it is sent as the care parameter and flipped back if
     * the request fails.
     */
    private boolean careRemote = false;

    private Handler lockInfoHandler;
    /**
     * Gate for onToggleChanged: false until a load succeeds, and briefly false while the handler
     * restores the toggle, so those changes send nothing.
     */
    private boolean infoLoaded = false;
    private RelativeLayout lockSnLy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_info);
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        setTitleText(R.string.lock_info);

        removeLockBtn = (Button) findViewById(R.id.btn_remove_lock);
        removeLockBtn.setOnClickListener(this);
        manageLockBtn = (Button) findViewById(R.id.btn_manage_lock);
        manageLockBtn.setOnClickListener(this);

        newVersionTx = (TextView) findViewById(R.id.new_version);
        lockTypeTx = (TextView) findViewById(R.id.lock_type);
        lockSnTx = (TextView) findViewById(R.id.lockSnTx);
        lockHttpClient = new AsyncHttpClient();

        // The caller must supply the lock under "lockInfo"; its sn and name are read straight
        // away.
        lockInfo = (LockInfo) getIntent().getSerializableExtra("lockInfo");
        lockSn = lockInfo.getLockSn();

        sessionId = PrefUtils.getString("user_session_id");

        lockName = lockInfo.getName();
        lockNameTx = (TextView) findViewById(R.id.lock_name);
        toggleBtn = (ToggleButton) findViewById(R.id.btn_net_on_off);
        toggleBtn.setOnToggleChanged(this);
        lockSnLy = (RelativeLayout) findViewById(R.id.lock_sn);
        lockSnLy.setOnClickListener(this);
        remoteCareLy = (RelativeLayout) findViewById(R.id.remote_care);
        modifyNameLy = (RelativeLayout) findViewById(R.id.modify_name_ly);
        modifyNameLy.setOnClickListener(this);
        newLockVersionLy = (RelativeLayout) findViewById(R.id.new_lock_version);
        newLockVersionLy.setOnClickListener(this);
        // Kept disabled until showLockInfo finds a newer version.
        newLockVersionLy.setEnabled(false);

        // An empty name or the literal text "null" leaves the layout's own text in place and only
        // sets its colour, so "null" is never displayed.
        if ("".equals(lockName) || "null".equals(lockName)) {
            lockNameTx.setTextColor(getResources().getColor(R.color.viewfinder_laser));
        } else {
            lockNameTx.setText(lockName);
            lockNameTx.setTextColor(getResources().getColor(R.color.color_666666));
        }

        // Type 1 and the fallback branch only set a label; types 2 and 3 prefer the name from
        // LockInfoUtils, fall back to a string resource, and reveal the manage button.
        if (lockInfo.getLockType() == 1) {
            lockTypeTx.setText(getResources().getText(R.string.main_lock_type_f));
        } else if (lockInfo.getLockType() == 2 || lockInfo.getLockType() == 3) {
            lockTypeTx.setText(TextUtils.isEmpty(LockInfoUtils.getLockTypeName(lockInfo)) ? getResources().getText(R.string.main_lock_type_p) : LockInfoUtils.getLockTypeName(lockInfo));
            manageLockBtn.setVisibility(View.VISIBLE);
        } else {
            lockTypeTx.setText(getResources().getText(R.string.main_lock_type_s));
        }

        // Runs after the type check, so show types 1 to 4 hide the manage button even for lock
        // types 2 and 3; INVISIBLE keeps its space in the layout.
        if (lockInfo.getShowType() == 1 || lockInfo.getShowType() == 2 || lockInfo.getShowType() == 3 || lockInfo.getShowType() == 4) {
            manageLockBtn.setVisibility(View.INVISIBLE);
        }

        uniqueId = PrefUtils.getString("user_unique_id");

        // Created on the main thread, so messages posted from the HTTP callbacks are handled here;
        // it overrides dispatchMessage, calls super first, then acts on the codes sent by
        // sendLockRequest.
        lockInfoHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    case 4145:
                        // Successful load: only the three version fields are merged into lockInfo,
                        // while the view is drawn from the server object.
                        LockInfo _lockInfo = (LockInfo) msg.obj;
                        lockInfo.setCurrentVersion(_lockInfo.getCurrentVersion());
                        lockInfo.setNewVersion(_lockInfo.getNewVersion());
                        lockInfo.setDescript(_lockInfo.getDescript());

                        showLockInfo(_lockInfo);
                        // Set after showLockInfo so the toggle state taken from the server does
                        // not trigger a care request.
                        infoLoaded = true;
                        break;

                    case 4146:
                        ToastUtils.show("加载失败..");
                        break;

                    case 4147:
                        HashMap<String, Object> setCareRemote = (HashMap) msg.obj;
                        // Only code "0" gives a toast naming the new state; any other code is
                        // silent and the toggle keeps the user's choice.
                        String remoteCode = (String) setCareRemote.get("code");
                        if (remoteCode.equals("0")) {
                            if (careRemote) {
                                ToastUtils.show("开启远程开锁");
                            } else {
                                ToastUtils.show("取消远程开锁");
                            }
                        }
                        break;
                    case 4148:
                        ToastUtils.show("设置失败");
                        // Put the toggle back to the state the server still holds, without sending.
                        infoLoaded = false;
                        careRemote = !careRemote;
                        if (careRemote) {
                            toggleBtn.setOn();
                        } else {
                            toggleBtn.setOff();
                        }
                        infoLoaded = true;
                        break;
                    case 4173:
                        ToastUtils.show("获取任务失败");
                        break;
                }
            }
        };

        if (lockInfo != null) {
            // Draws the intent data first so the screen is filled before any reply arrives.
            showLockInfo(lockInfo);
        }

        requestState = modeLoad;
        // Only show type 0 locks are fetched; for the others infoLoaded stays false, so their
        // toggle never sends a request.
        if (lockInfo.getShowType() == 0) {
            sendLockRequest(requestState, ApiUrls.LOCK_INFO);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkMobileNetworkStatus();
    }

    @Override
    protected void handleCommonMessage(Message msg) {
        final int what = msg.what;
    }

    /**
     * Picks the layout by show type: 1 shows the raw sn, 2 to 4 the sn formatted by FileUtils, and
     * both hide the care and version rows; any other type sets the toggle from careRemote == 1,
     * shows the version row and the raw sn. The care row ends up hidden in every branch.
     */
    private void showLockInfo(LockInfo info) {
        if (info.getShowType() == 1) {
            lockSnTx.setText(info.getLockSn());
            remoteCareLy.setVisibility(View.GONE);
            newLockVersionLy.setVisibility(View.GONE);
        } else if (info.getShowType() == 2 || info.getShowType() == 3 || info.getShowType() == 4) {
            lockSnTx.setText(FileUtils.formatLockSn(info.getLockSn()));
            remoteCareLy.setVisibility(View.GONE);
            newLockVersionLy.setVisibility(View.GONE);
        } else {
            remoteCareLy.setVisibility(View.GONE);
            if (info.getCareRemote() == 1) {
                toggleBtn.setOn();
            } else {
                toggleBtn.setOff();
            }
            newLockVersionLy.setVisibility(View.VISIBLE);
            remoteCareLy.setVisibility(View.GONE);
            lockSnTx.setText(info.getLockSn());

            // For example new "1.2" and current "1.1" give the red new-version text and an enabled
            // row; equal values, or either one empty, show the current version (or nothing) and
            // disable the row.
            if (!TextUtils.isEmpty(info.getNewVersion()) && !TextUtils.isEmpty(info.getCurrentVersion()) && !TextUtils.equals(info.getNewVersion(), info.getCurrentVersion())) {
                newVersionTx.setText("发现新版本");
                newVersionTx.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                newVersionTx.setTextColor(getResources().getColor(R.color.color_f95757));
                newLockVersionLy.setEnabled(true);
            } else {
                newLockVersionLy.setEnabled(false);
                newVersionTx.setText(TextUtils.isEmpty(info.getCurrentVersion()) ? "" : info.getCurrentVersion());
                newVersionTx.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                newVersionTx.setTextColor(getResources().getColor(R.color.color_666666));
            }
        }
    }

    /**
     * Sends a GET to modeUrl; the callback captures requestType, so the reply is parsed and routed
     * by the mode that was in force when the request started.
     */
    private void sendLockRequest(final int requestType, String modeUrl) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.show("网络连接异常");
        }

        final String url = modeUrl;

        RequestParams param = new RequestParams();

        if (requestType == modeLoad) {
            param.put("sessionId", sessionId);
            param.put("lockId", lockSn);
        } else {
            param.put("sessionId", sessionId);
            param.put("lockId", lockSn);
            // careRemote is read now, so the server gets the toggle value stored just before this
            // call.
            param.put("care", Boolean.valueOf(careRemote));
        }

        // Tying the request to this activity lets onDestroy cancel it by context.
        lockHttpClient.get(LockInfoActivity.this, url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                final String responseText = new String(responseBody);
                Message msg = new Message();
                // A load reply whose code is not 0 posts nothing and writes no cache, so the
                // screen keeps its current data.
                if (requestType == modeLoad) {
                    LockInfo info = ResponseParser.parseLockInfo(responseText);

                    // A load result with code 0 always reaches the handler and is cached. Example:
                    // unique id "u1" and sn "AB12" give "u1_AB12_lockinfo.txt".
                    if (info.getCode() == 0) {
                        msg.obj = info;
                        msg.what = 4145;
                        lockInfoHandler.sendMessage(msg);
                        FileUtils.writeFileContent(LockInfoActivity.this, PrefUtils.getString("user_unique_id") + "_" + lockSn + "_lockinfo.txt", responseText);
                    }
                } else {
                    // The care reply is forwarded whatever its code; the handler checks the code
                    // field.
                    msg.obj = ResponseParser.parseMap(responseText);
                    msg.what = 4147;
                    lockInfoHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures post 4146 for a load and 4148 for a care request, and 4148 drives the
                // rollback in the handler.
                if (requestType == modeLoad) {
                    lockInfoHandler.sendEmptyMessage(4146);
                } else {
                    lockInfoHandler.sendEmptyMessage(4148);
                }
            }
        });

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.modify_name_ly:
                // Request code 24582 is matched in onActivityResult to read the new "displayName".
                ToastUtils.openModifyName(this, lockName, 24582, lockSn);
                break;
            case R.id.lock_sn:
                // The sn is copied for show type 1 and for any type outside 2 to 4; types 2 to 4
                // copy nothing.
                if (lockInfo.getShowType() == 1) {
                    FileUtils.copyLockSn(this, lockSn, 2);
                } else if (lockInfo.getShowType() != 2 && lockInfo.getShowType() != 3 && lockInfo.getShowType() != 4) {
                    FileUtils.copyLockSn(this, lockSn, 2);
                }
                break;
            case R.id.new_lock_version:
                // Passes current version, new version, description and lock type as strings; after
                // a load these hold the server values merged by the handler.
                showDefaultDialog(24622, new String[]{lockInfo.getCurrentVersion(), lockInfo.getNewVersion(), lockInfo.getDescript(), "" + lockInfo.getLockType()});
                break;
            case R.id.btn_manage_lock:
                ToastUtils.openManageLock(LockInfoActivity.this, lockSn, GuideOpt.P_GUIDE_TO_MANAGE);
                break;
            case R.id.btn_remove_lock:
                // Confirming dismisses the dialog, records the lock locally and finishes; no
                // server request is made here.
                dialog = DialogUtils.showConfirmDialog(LockInfoActivity.this, "提示", getString(R.string.remove_lock_tip), "确定", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        saveRemovedLock();
                        finish();
                    }
                }, "取消", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                break;
            default:
                break;
        }
    }

    // Records this lock in the local list of removed locks, replacing an older entry with the same sn
    private void saveRemovedLock() {
        // A missing or empty file starts an empty list.
        String removeLockStr = FileUtils.readFileContent(TApplication.getInstance(), "removeLock.txt");
        ArrayList<RemoveLockItem> removeLockItems = new ArrayList<RemoveLockItem>();
        if (TextUtils.isEmpty(removeLockStr)) {
            removeLockItems = new ArrayList<RemoveLockItem>();
        } else {
            RemoveLockList removeLockList = JsonParser.fromJson(removeLockStr, RemoveLockList.class);
            removeLockItems = removeLockList.getItems();
        }

        if (removeLockItems != null && removeLockItems.size() > 0) {
            for (int i = 0; i < removeLockItems.size(); i++) {
                // Matching ignores case, so "ab12" and "AB12" count as the same lock.
                if (!TextUtils.isEmpty(lockInfo.getLockSn()) && lockInfo.getLockSn().equalsIgnoreCase(removeLockItems.get(i).getSn())) {
                    removeLockItems.remove(i);
                }
            }
        }

        // Stored upper-cased with the name and relative time from lockInfo, e.g. sn "ab12" is
        // saved as "AB12", and the whole list is written back to the file.
        removeLockItems.add(new RemoveLockItem(lockInfo.getLockSn().toUpperCase(), lockInfo.getName(), lockInfo.getRelativeTime()));
        removeLockStr = JsonParser.toJson(new RemoveLockList(removeLockItems));
        FileUtils.writeFileContent(TApplication.getInstance(), "removeLock.txt", removeLockStr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data, such as when the rename screen is left with back, changes
        // nothing.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 24582:
                // Only lockName and its view change; lockInfo keeps its old name.
                lockName = data.getStringExtra("displayName");
                lockNameTx.setText(lockName);
                lockNameTx.setTextColor(getResources().getColor(R.color.color_666666));
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String str = intent.getStringExtra("lockSn");
        // A non-empty "lockSn" extra replaces the sn used by later requests, rename and copy, but
        // lockInfo and the views are not redrawn.
        if (str != null && !str.equals("")) {
            lockSn = str;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels requests tied to this context and drops queued messages so no callback touches
        // the views after destroy.
        lockHttpClient.cancelRequests(this, true);
        lockInfoHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onToggleChanged(View v, boolean on) {
        // Ignored until infoLoaded; otherwise the new state is stored in careRemote before
        // sending, since sendLockRequest reads it.
        if (infoLoaded) {
            requestState = modeCare;
            careRemote = on;
            sendLockRequest(requestState, ApiUrls.SET_CARE_REMOTE);
        }
    }
}
