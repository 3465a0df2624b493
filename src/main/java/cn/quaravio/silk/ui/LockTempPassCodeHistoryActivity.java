/*
 * Lists the temporary passcodes stored locally for the current user and the lock passed as
 * "lockInfo", lets the user clear them, and shows a code again after the manage password is
 * re-entered. loadHistory fills tempPwds from TempPwdDao and hands the list to TempPwdAdapter;
 * later changes edit tempPwds and then call notifyDataSetChanged. An item action stores the
 * selection and opens verification with REQUEST_MANAGE_PWD, and onActivityResult passes the
 * returned password to verifyManagePwd, which regenerates the code with TOTPManager. On a mismatch
 * a dialog offers to verify again for the same item.
 */
package cn.quaravio.silk.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.TempPwdAdapter;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.TempPwdInfo;
import cn.quaravio.silk.db.dao.TempPwdDao;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.manage.TOTPManager;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import java.util.ArrayList;

/**
 * 临时密码管理
 */
public class LockTempPassCodeHistoryActivity extends BaseActivity implements OnClickListener, TempPwdAdapter.OnItemOptListener {
    private TextView showOptTv;
    private TextView emptyContentTv;
    private ListView historyList;

    /**
     * List shown by the adapter; loadHistory replaces it with the query result.
     */
    private ArrayList<TempPwdInfo> tempPwds = new ArrayList<TempPwdInfo>();
    private TempPwdAdapter adapter;

    /**
     * One slot shared by the clear and re-enter dialogs; dismissWarningDialog only clears it when
     * the dialog is showing.
     */
    private Dialog warningDialog;

    private LockInfo lockInfo;

    /**
     * Set in onItemOpt and read in verifyManagePwd once verification returns, since the password
     * arrives in a separate callback.
     */
    private int selectedPosition;
    private TempPwdInfo selectedInfo;

    private final int REQUEST_MANAGE_PWD = 252;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_temp_pass_code_history);

        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        setTitleText(R.string.lock_temp_passcode_history_title);

        lockInfo = (LockInfo) getIntent().getSerializableExtra("lockInfo");
        initViews();
        loadHistory();
    }

    private void loadHistory() {
        // Queries by the user unique id and this lock's sn, so lockInfo must be present in the
        // intent.
        tempPwds = TempPwdDao.query(PrefUtils.getString("user_unique_id"), lockInfo.getLockSn());
        adapter = new TempPwdAdapter(this, tempPwds);
        adapter.setOnItemOptListener(this);
        historyList.setAdapter(adapter);
        // The DAO is closed as soon as the rows are read.
        TempPwdDao.close();

        updateEmptyView();
    }

    private void updateEmptyView() {
        // A null or empty list hides the clear option and shows the empty text instead.
        if (tempPwds != null && tempPwds.size() > 0) {
            showOptTv.setVisibility(View.VISIBLE);
            emptyContentTv.setVisibility(View.GONE);
        } else {
            showOptTv.setVisibility(View.GONE);
            emptyContentTv.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        showOptTv = (TextView) findViewById(R.id.show_opt);
        emptyContentTv = (TextView) findViewById(R.id.tv_null_content);
        showOptTv.setText(R.string.lock_temp_passcode_history_clear);
        showOptTv.setOnClickListener(this);
        // Visible at first; updateEmptyView settles it after the load.
        showOptTv.setVisibility(View.VISIBLE);

        historyList = (ListView) findViewById(R.id.temp_code_history_list);
    }

    @Override
    protected void handleCommonMessage(Message arg0) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_opt:
                showClearHistoryDialog();
                break;
            default:
                break;
        }
    }

    private void dismissWarningDialog() {
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
            warningDialog = null;
        }
    }

    private void showClearHistoryDialog() {
        final View dialogView = LayoutInflater.from(LockTempPassCodeHistoryActivity.this).inflate(R.layout.show_key_opt_warning_dialog, null);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Full-width, centred dialog without a title, closed by back or by a touch outside it.
        warningDialog = new Dialog(LockTempPassCodeHistoryActivity.this, R.style.popup_dialog);
        Window myWindow = warningDialog.getWindow();
        WindowManager.LayoutParams lp = myWindow.getAttributes();

        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        myWindow.setGravity(Gravity.CENTER);
        myWindow.setAttributes(lp);
        warningDialog.setCancelable(true);
        // Android needs window features requested before content is set, so this call precedes
        // setContentView.
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Content width is the screen width in pixels.
        warningDialog.setContentView(dialogView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        warningDialog.setCanceledOnTouchOutside(true);

        TextView warningTitle = (TextView) dialogView.findViewById(R.id.warning_title);
        TextView warningContent = (TextView) dialogView.findViewById(R.id.warning_content);
        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.btn_cancel);
        TextView confirmBtn = (TextView) dialogView.findViewById(R.id.btn_confirm);
        warningTitle.setText(R.string.lock_temp_pwd_clear_history_title);
        warningContent.setText(R.string.lock_temp_pwd_cler_history_content);

        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWarningDialog();
            }
        });

        confirmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWarningDialog();
                // Only this lock's records, the ones listed, go.
                TempPwdDao.deleteAll(PrefUtils.getString("user_unique_id"), lockInfo.getLockSn());
                // The in-memory list is emptied too and the empty state redrawn, so the screen
                // matches the database without a new query.
                tempPwds.clear();
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        });

        warningDialog.show();
    }

    /**
     * Same layout as the clear dialog, with the confirm label changed; confirming reopens
     * verification with the same request code while selectedPosition and selectedInfo stay set, so
     * the retry targets the same item.
     */
    private void showReinputManagePwdDialog() {
        final View dialogView = LayoutInflater.from(LockTempPassCodeHistoryActivity.this).inflate(R.layout.show_key_opt_warning_dialog, null);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        warningDialog = new Dialog(LockTempPassCodeHistoryActivity.this, R.style.popup_dialog);
        Window myWindow = warningDialog.getWindow();
        WindowManager.LayoutParams lp = myWindow.getAttributes();

        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        myWindow.setGravity(Gravity.CENTER);
        myWindow.setAttributes(lp);
        warningDialog.setCancelable(true);
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        warningDialog.setContentView(dialogView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        warningDialog.setCanceledOnTouchOutside(true);

        TextView warningTitle = (TextView) dialogView.findViewById(R.id.warning_title);
        TextView warningContent = (TextView) dialogView.findViewById(R.id.warning_content);
        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.btn_cancel);
        TextView confirmBtn = (TextView) dialogView.findViewById(R.id.btn_confirm);
        confirmBtn.setText(R.string.remote_task_reset);
        warningTitle.setText(R.string.lock_temp_pwd_reinput_manage_pwd_title);
        warningContent.setText(R.string.lock_temp_pwd_reinput_manage_pwd_content);

        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWarningDialog();
            }
        });

        confirmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWarningDialog();
                ToastUtils.openManagePwdVerify(LockTempPassCodeHistoryActivity.this, REQUEST_MANAGE_PWD);
            }
        });

        warningDialog.show();
    }

    @Override
    public void onItemOpt(int position, TempPwdInfo info) {
        // Kept because the manage password comes back later through onActivityResult.
        selectedPosition = position;
        selectedInfo = info;
        ToastUtils.openManagePwdVerify(LockTempPassCodeHistoryActivity.this, REQUEST_MANAGE_PWD);
    }

    private void verifyManagePwd(String mdPwd) {
        // Nothing happens without a selected item or a password; the log records only emptiness,
        // not the password.
        if (selectedInfo == null || TextUtils.isEmpty(mdPwd)) {
            LogUtils.e("openTempPwd managePwd is empty -> " + TextUtils.isEmpty(mdPwd) + ", openTempPwdInfo is -> " + selectedInfo);
            return;
        }
        // The wait popup covers the code generation and is dismissed at the end whether the code
        // matches, mismatches or comes back empty.
        showWaitPopup(historyList, 24613);
        // The seed comes from the item's sn and the entered password, the manage code from that
        // seed and the item's counter, and the temp code from the manage code plus the item's
        // random value, duration and extend.
        String seed = TOTPManager.getInstance().generateSeed(selectedInfo.getLockSn(), mdPwd);
        String managePwd = TOTPManager.generateCode(seed, selectedInfo.getCounter());

        LogUtils.i("openTempPwd managePwd generated");
        String tempPwd = TOTPManager.getInstance().generateTempPwd(managePwd, selectedInfo.getRandomB(), selectedInfo.getDuration(), selectedInfo.getExtend());
        if (!TextUtils.isEmpty(tempPwd)) {
            // The regenerated code must match the stored one at the fixed positions, otherwise the manage password was wrong
            if (TextUtils.equals(selectedInfo.getTempPwd().substring(0, 2), tempPwd.substring(0, 2)) && TextUtils.equals(selectedInfo.getTempPwd().substring(6, 8), tempPwd.substring(6, 8))) {
                selectedInfo.setTempPwd(tempPwd);
                // Replacing at the same position keeps the list order before the adapter
                // refreshes.
                tempPwds.remove(selectedPosition);
                tempPwds.add(selectedPosition, selectedInfo);
                adapter.notifyDataSetChanged();
            } else {
                showReinputManagePwdDialog();
            }
        } else {
            // An empty result only logs; the list stays as it was.
            LogUtils.e("openTempPwd managePwd tempPwd is err! tempPwd -> " + tempPwd);
        }
        dismissWaitPopup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without data the selection is kept and nothing is verified.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_MANAGE_PWD:
                String mdPwd = data.getStringExtra("mdPwd");
                LogUtils.d("LockTempPassCodeHistoryActivity onActivityResult mdPwd is empty -> " + TextUtils.isEmpty(mdPwd));
                // Also reached when verification was started from the re-enter dialog, since it
                // uses the same request code.
                verifyManagePwd(mdPwd);
                break;
        }
    }

}
