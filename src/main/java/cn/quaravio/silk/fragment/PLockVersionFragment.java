/*
 * Shows the lock's current and newest software versions with the release notes, and lets the user
 * start an update through BluetoothService. refreshUi fills the screen from lockInfo, which comes
 * from the arguments or later from setLockInfo. On the first refresh after creation, or after a
 * back tap, refreshUi also sends a version query. Tapping the update text opens a reusable
 * confirmation dialog; confirming dismisses it, sends the update command and shows a toast. Both
 * the screen and the dialog choose between two wordings from
 * BluetoothStateUtil.isFlagTrue(lockInfo.getUpdFlag()).
 */
package cn.quaravio.silk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.BluetoothStateUtil;
import cn.quaravio.silk.utils.ToastUtils;

/**
 * 门锁软件版本界面
 */
public class PLockVersionFragment extends BasePFragment implements View.OnClickListener {

    private ImageView backImage;

    private TextView titleText,
            updateVersionText,// 更新文本
            currentVersionText,// 当前版本
            lastVersionText,// 最新版本
            noteText;// 版本备注

    /**
     * Source of every text on screen and of the update flag; it must be non-null whenever
     * refreshUi or showDialog runs.
     */
    private LockInfo lockInfo;// 门锁信息

    /**
     * Stays true until refreshUi has sent the version query once; the back button sets it true
     * again, so the query repeats on the next refresh.
     */
    private boolean firstLoad = true;

    private final int delayMs = 200;

    private Dialog updateDialog;// 提示更新的对话框
    private View dialogView;// popup视图
    private TextView dialogTitle, dialogRemind, cancelExit, confirmExit;
    // 页面操作的回调
    private OnVersionActionListener listener;

    public static PLockVersionFragment newInstance(LockInfo lockInfo) {
        Bundle args = new Bundle();
        args.putSerializable("LockInfo", lockInfo);
        PLockVersionFragment fragment = new PLockVersionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnVersionActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lockInfo = (LockInfo) getArguments().getSerializable("LockInfo");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are bound by now because onCreateView ran before this callback, which
        // refreshUi depends on.
        refreshUi();
    }

    private void refreshUi() {
        // The flag chooses the title and the label of the tappable update text as one pair, so the
        // two never mix wordings.
        if (BluetoothStateUtil.isFlagTrue(lockInfo.getUpdFlag())) {
            titleText.setText(R.string.p_lock_upd_version);
            updateVersionText.setText(R.string.p_lock_update_text1);
        } else {
            titleText.setText(R.string.p_lock_update_version);
            updateVersionText.setText(R.string.p_lock_update_text);
        }
        // The versions are joined with plain string concatenation, so a null version shows as the
        // text "null".
        currentVersionText.setText("当前版本："+lockInfo.getCurrentVersion());
        lastVersionText.setText("最新版本："+lockInfo.getNewVersion());
        // The query is sent with the fixed arguments 3 and 35 and no payload, only while firstLoad
        // is true; later refreshes from setLockInfo skip it.
        if (firstLoad) {
            // 查询一下当前的软件版本
            BluetoothService.sendCommand(getActivity().getApplicationContext(),
                    3, 35, null);
            firstLoad = false;
        }
        noteText.setText(formatNote(lockInfo.getDescript()));
    }

    /**
     * Replaces the two-character sequence backslash-r, not a real carriage return, with a newline;
     * for example a note "fix A\rfix B" written with a literal backslash shows as two lines.
     */
    private String formatNote(String input) {
        return input.replace("\\r", "\n");
    }

    /**
     * Replaces the data and redraws at once, so call it only after the views are bound.
     */
    public void setLockInfo(LockInfo lockInfo) {
        this.lockInfo = lockInfo;
        refreshUi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_plock_version, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dismisses the dialog before the view goes away, so it does not outlive the fragment's
        // view.
        dismissUpdateDialog();
        super.onDestroyView();
    }

    private void initViews(View rootView) {
        updateVersionText = rootView.findViewById(R.id.update_version);
        titleText = rootView.findViewById(R.id.durian_title_text);
        // The update text acts as the button that opens the confirmation dialog.
        updateVersionText.setOnClickListener(this);

        currentVersionText = rootView.findViewById(R.id.current_version);
        lastVersionText = rootView.findViewById(R.id.last_version);
        noteText = rootView.findViewById(R.id.version_note);
        backImage = rootView.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durian_back_image:
                // Re-arms the version query for the next refresh, then hands lockInfo back to the
                // host with LOCK_SET_ABOUT_US and isBack true.
                firstLoad = true;
                listener.onVersionOpt(lockInfo, LockSetOpt.LOCK_SET_ABOUT_US, true, false);
                break;
            case R.id.update_version:
                showDialog(113); // 显示确定框
                break;
            // The dialog's cancel button; showDialog first points it at this fragment before any
            // type-specific listener is set.
            case R.id.cancel_exit:
                // 点击取消
                dismissUpdateDialog();
                break;
        }
    }

    /**
     * The fields are cleared only if the dialog was showing, so a hidden dialog stays cached for
     * reuse by showDialog.
     */
    private void dismissUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            updateDialog = null;
            dialogView = null;
        }
    }

    /**
     * 显示一个提示框
     *
     * @param type 提示框类型
     */
    private void showDialog(int type) {
        // Type 0 returns before anything is built or shown.
        if (type == 0) {
            return;
        }
        // The view and dialog are built once and reused until dismissUpdateDialog nulls both fields.
        // The child views are looked up again on every call.
        if (dialogView == null) {
            dialogView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.update_info_dialog, null);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            updateDialog = new Dialog(getActivity(), R.style.popup_dialog);
            Window dialogWindow = updateDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;// 宽度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;// 高度
            dialogWindow.setGravity(Gravity.CENTER);// 中间
            dialogWindow.setAttributes(lp);

            updateDialog.setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
            updateDialog.setCancelable(false);// 总开关
            updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏dialog的title区域
            updateDialog.setContentView(dialogView, new ViewGroup.LayoutParams(
                    screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // 获取自定义Dialog布局中的控件
        dialogTitle = (TextView) dialogView.findViewById(R.id.textView13);
        dialogRemind = (TextView) dialogView.findViewById(R.id.tex33);

        cancelExit = (TextView) dialogView.findViewById(R.id.cancel_exit);
        cancelExit.setOnClickListener(this);
        confirmExit = (TextView) dialogView.findViewById(R.id.confirm_exit);
        switch (type) {
            case 113:
                // 提示更新
                String word;
                // Uses the same flag check as refreshUi, so the dialog and the screen use the same
                // word.
                if (BluetoothStateUtil.isFlagTrue(lockInfo.getUpdFlag())) {
                    word = getString(R.string.p_lock_update_text1);
                } else {
                    word = getString(R.string.p_lock_update_text);
                }
                // The chosen word fills the placeholder in three format strings: the title, the
                // red reminder and the confirm label.
                dialogTitle.setText(String.format(getString(R.string.p_lock_new_version_parpare), word));
                dialogTitle.setVisibility(View.VISIBLE);
                dialogRemind.setText(String.format(getString(R.string.p_lock_upd_remind), word));
                dialogRemind.setTextColor(getActivity().getResources().getColor(R.color.color_f95757));
                confirmExit.setText(String.format(getString(R.string.p_lock_upd_confirm), word));
                confirmExit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing first clears updateDialog and dialogView; the command and
                        // toast below use only the activity and lockInfo.
                        dismissUpdateDialog();
                        // Update command with the fixed arguments 3 and 37 and no payload.
                        BluetoothService.sendCommand(getActivity().getApplicationContext(),
                                3, 37, null);
                        // The toast is given the same flag value that chose the dialog's wording.
                        ToastUtils.showUpgradeTip(getActivity(), true, BluetoothStateUtil.isFlagTrue(lockInfo.getUpdFlag()));
                    }
                });
                // Replaces the fragment-level listener set above; both paths only dismiss the
                // dialog.
                cancelExit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissUpdateDialog();
                    }
                });
                break;
        }
        updateDialog.show();
    }

    /**
     * Host navigation callback; the only call here passes LOCK_SET_ABOUT_US, isBack true and
     * isExitAppOrBackLogin false.
     */
    public interface OnVersionActionListener {
        void onVersionOpt(LockInfo lockInfo, LockSetOpt opt, boolean isBack, boolean isExitAppOrBackLogin);
    }
}
