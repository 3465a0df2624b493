/*
 * Shows a lock's serial, type and firmware state, and offers two device actions behind a
 * confirmation dialog. The LockInfo from newInstance's arguments is read in onCreate, views are
 * bound in onCreateView, and refreshUi first runs in onActivityCreated, so both must precede any
 * refresh. A white shade view stays visible until the check-version row is tapped five times
 * within three seconds; that hides the shade and sends command 41 through BluetoothService. Clicks
 * either go to the listener for navigation or to showDialog, which reuses one Dialog for the
 * confirm and loading states until dismissHardwareDialog releases it.
 */
package cn.quaravio.silk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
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
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.BluetoothStateUtil;
import cn.quaravio.silk.utils.LockInfoUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.airbnb.lottie.LottieAnimationView;

/**
 * 描述：硬件管理界面
 */

public class PLockHardwareFragment extends BasePFragment implements View.OnClickListener {

	/**
	 * Receives navigation requests. It must be set before any back or version-note click, since
	 * onClick calls it without a null check.
	 */
	private HardwareOptionListener listener;

	public void setListener(HardwareOptionListener listener) {
		this.listener = listener;
	}

	private LockInfo lockInfo;
	private TextView whiteShadeView;//白色遮罩阴影
	private ImageView backImageView;
	private Button delUserButton;
	private Button recoverButton;

	/**
	 * Holds the last five tap times on the check-version row, oldest first, and is set to null
	 * once the gesture fires.
	 */
	long[] clickTimes = new long[5];
	long[] cachedTimes = null;

	private RelativeLayout checkVersionLayout;
	private RelativeLayout checkedVersionLayout;
	private TextView lockTypeText;
	private TextView lockSnText;
	private TextView lockVersionText;

	public static PLockHardwareFragment newInstance(LockInfo lockInfo) {
		Bundle args = new Bundle();
		args.putSerializable("LockInfo", lockInfo);
		PLockHardwareFragment fragment = new PLockHardwareFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refreshUi();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			lockInfo = (LockInfo) args.getSerializable("LockInfo");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_plock_hardware, container, false);
		bindViews(root);
		return root;
	}

	@Override
	public void onDestroyView() {
		dismissHardwareDialog();
		super.onDestroyView();
	}

	/**
	 * Replaces the shown lock and redraws at once, so the view must already be bound. It also
	 * closes any open dialog, which is what ends the loading state started after a delete-user
	 * confirmation.
	 */
	public void setLockInfo(LockInfo lockInfo) {
		this.lockInfo = lockInfo;
		refreshUi();
	}

	/** 刷新界面 */
	private void refreshUi() {
		//关闭弹窗
		dismissHardwareDialog();
		// The shade is reset on each refresh, so the five-tap gesture is needed again after new
		// lock data arrives.
		showWhiteShade();

		lockSnText.setText(lockInfo.getLockSn().toUpperCase());
		//显示最新固件
		if (!lockInfo.getCurrentVersion().equals(lockInfo.getNewVersion()) &&
				BluetoothStateUtil.isFlagSet(lockInfo.getUpdFlag())) {
			// Reached only when the current and newest firmware differ and the update flag is set.
			// The row is enabled so a tap can open the version notes.
			lockVersionText.setText(R.string.p_lock_checked_version);
			lockVersionText.setTextColor(getResources().getColor(R.color.color_ff3333));
			//有固件更新，告知更新
			checkedVersionLayout.setEnabled(true);
		} else {
			// Otherwise the newest version number is shown in grey and the row is disabled, so
			// checked_version taps are ignored.
			lockVersionText.setText(lockInfo.getNewVersion());
			lockVersionText.setTextColor(getResources().getColor(R.color.color_666666));
			//没有固件更新，不可点击
			checkedVersionLayout.setEnabled(false);
		}
		// Falls back to the generic type string when LockInfoUtils returns an empty or null name.
		lockTypeText.setText(!TextUtils.isEmpty(LockInfoUtils.getLockTypeName(lockInfo)) ?
				LockInfoUtils.getLockTypeName(lockInfo) : getResources().getText(R.string.main_lock_type_p));
//		设置不同 recoverButton 的显示状态
		if (lockInfo.getLockSn().startsWith("32")) {
			// Serials starting with "32" hide the factory-reset button. INVISIBLE keeps its space
			// in the layout.
			recoverButton.setVisibility(View.INVISIBLE);
		}else {
			recoverButton.setVisibility(View.VISIBLE);
		}
	}

	private RelativeLayout userDataLayout;
	private LinearLayout loadingLayout;
	private Dialog hardwareDialog;
	private TextView warningTitle;
	private LottieAnimationView animationView;
	private TextView authErrorText;
	private TextView cancelDelText;
	private TextView submitDelText;
	private View dialogView;
	private final int loadingCode = 200;

	/** 绑定View */
	private void bindViews(View root) {
		// The version row starts disabled until refreshUi decides whether an update is offered.
		// The dialog's cancel text is wired later in showDialog, not here.
		whiteShadeView = root.findViewById(R.id.white_shade);

		checkVersionLayout = root.findViewById(R.id.check_version);
		checkedVersionLayout = root.findViewById(R.id.checked_version);
		lockTypeText = root.findViewById(R.id.lock_type);
		lockSnText = root.findViewById(R.id.lock_sn);
		lockVersionText = root.findViewById(R.id.lock_version);
		delUserButton = root.findViewById(R.id.btn_del_user_ly);
		delUserButton.setOnClickListener(this);
		recoverButton = root.findViewById(R.id.btn_recover_hardware_ly);
		recoverButton.setOnClickListener(this);
		backImageView = root.findViewById(R.id.durian_back_image);
		backImageView.setOnClickListener(this);

		checkVersionLayout.setOnClickListener(this);
		checkedVersionLayout.setOnClickListener(this);
		checkedVersionLayout.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The shade is restored before leaving, so returning does not show the area it covers.
			case R.id.durian_back_image:
				showWhiteShade();
				this.listener.onOptionSelected(LockSetOpt.LOCK_SET_LIST, true, false);
				break;
			case R.id.check_version:
				// Serials starting with "32" never count taps, so for them the shade stays on.
				if (!lockInfo.getLockSn().startsWith("32")) {
					onCheckVersionTapped();
				}
				break;
			case R.id.checked_version:
				//显示固件更新说明界面
				this.listener.onOptionSelected(LockSetOpt.LOCK_SET_VERSION_NOTE, false, true);
				break;
			//清除用户数据
			case R.id.btn_del_user_ly:
				showDialog(45);
				break;
			//锁具恢复出厂
			case R.id.btn_recover_hardware_ly:
				showDialog(43);
				break;
			//弹窗取消按钮
			case R.id.cancel_del:
				// Reached because showDialog registers this fragment as the listener of the
				// dialog's cancel text.
				dismissHardwareDialog();
				break;
			default:
				break;
		}
	}

	/** 3 秒内连续点击 5 次后去掉遮罩并发送同步指令 */
	private void onCheckVersionTapped() {
		// The array is recreated here when the view has been rebuilt after a successful gesture
		// left it null; bindViews re-adds the listener.
		if (clickTimes == null) {
			clickTimes = new long[5];
		}
		// Shifts the entries one step left, dropping the oldest, and stores the new tap at the
		// end. Example: taps at 1000, 1500, 2000, 2500 and 3200 ms leave clickTimes[0]=1000, and
		// 1000 ≥ 3200−3000=200, so the gesture fires. Had the first tap been at 100 ms, it would
		// not.
		System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
		clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
		if (clickTimes[0] >= (SystemClock.uptimeMillis() - 3000)) {
			clickTimes = null;
			hideShadeAndSync();
			// With the listener removed, later taps do nothing until the view is rebound.
			checkVersionLayout.setOnClickListener(null);
		}
	}

	/** 关闭弹窗 */
	private void dismissHardwareDialog() {
		// References are dropped only when the dialog is showing. A dialog that is not showing
		// stays cached and is reused by the next showDialog.
		if (hardwareDialog != null && (hardwareDialog.isShowing())) {
			hardwareDialog.dismiss();
			hardwareDialog = null;
			dialogView = null;
		}
	}

	private final int delayMillis = 300;

	/** 显示确认或加载中的对话框 */
	private void showDialog(int code) {
		// Code 0 does nothing. The dialog is created once and reused until dismissHardwareDialog drops
		// it.
		if (code != 0) {
			// The window is built only once, so the same Dialog carries over from confirm to
			// loading and the loading panel replaces the confirmation in place.
			if (dialogView == null) {
				dialogView = LayoutInflater.from(this.getActivity()).inflate(R.layout.item_hardware_dialog, null);
	
				DisplayMetrics metrics = new DisplayMetrics();
				this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int displayWidth = metrics.widthPixels;
				int displayHeight = metrics.heightPixels;
	
				hardwareDialog = new Dialog(this.getActivity(), R.style.popup_dialog);
				Window window = hardwareDialog.getWindow();
				WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and a height
				// fitted to the content.
				windowLayoutParams.width = -1;
				windowLayoutParams.height = -2;
				window.setGravity(Gravity.CENTER);
				window.setAttributes(windowLayoutParams);
				// Neither back nor an outside touch closes it; only dismissHardwareDialog does.
				hardwareDialog.setCanceledOnTouchOutside(false);
				hardwareDialog.setCancelable(false);
	
				// Android requires window features to be requested before setContentView, so this
				// call must stay above it.
				hardwareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	
				hardwareDialog.setContentView(dialogView, new ViewGroup.LayoutParams(displayWidth, -2));
			}


			// Child views are looked up on every call, and the panels are reset to the
			// confirmation view first. Only the loadingCode case switches to the loading panel.
			loadingLayout = (LinearLayout) dialogView.findViewById(R.id.loading_ly);
			loadingLayout.setVisibility(View.GONE);
			userDataLayout = (RelativeLayout) dialogView.findViewById(R.id.user_data_ly);
			userDataLayout.setVisibility(View.VISIBLE);
			warningTitle = (TextView) dialogView.findViewById(R.id.warning_title);
			animationView = (LottieAnimationView) dialogView.findViewById(R.id.animation_view_2);
			authErrorText = (TextView) dialogView.findViewById(R.id.auth_error_remind);
			cancelDelText = (TextView) dialogView.findViewById(R.id.cancel_del);
			cancelDelText.setOnClickListener(this);
			submitDelText = (TextView) dialogView.findViewById(R.id.submit_del);
	
			switch (code) {
				case 45:
					warningTitle.setText(R.string.p_lock_del_user_data);
					authErrorText.setText(R.string.p_lock_del_user_data_content);
					// Confirming a user-data clear keeps the dialog open in the loading state
					// while command 45 is sent. It stays open until dismissHardwareDialog runs.
					submitDelText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDialog(loadingCode);
							BluetoothService.sendCommand(PLockHardwareFragment.this.getActivity().getApplicationContext(),
									3, 45, null);
						}
					});
					break;
				case 43:
					warningTitle.setText(R.string.p_lock_recover_hardware);
					authErrorText.setText(R.string.p_lock_recover_hardware_content);
					submitDelText.setText(R.string.p_user_to_enable);
					// Factory reset closes the dialog, sends command 43 and then shows a toast, so
					// no loading state appears.
					submitDelText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissHardwareDialog();
							BluetoothService.sendCommand(PLockHardwareFragment.this.getActivity().getApplicationContext(),
									3, 43, null);
							ToastUtils.show(PLockHardwareFragment.this.getActivity(), false);
						}
					});
					break;
				case loadingCode:
					userDataLayout.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.VISIBLE);
					startLoadingAnimation();
					break;
			}

			hardwareDialog.show();
		}
	}

	/** 执行加载动画 */
	private void startLoadingAnimation() {
		// A running animation is cancelled before the asset is reloaded, so a repeat call starts
		// cleanly. The animation then loops until the dialog is dropped.
		if (animationView.isAnimating()) {
			animationView.cancelAnimation();
		}
		animationView.setAnimation("remote_task_loading.json");
		animationView.loop(true);
		animationView.playAnimation();
	}

	/**
	 * Any exception, such as getActivity returning null after the fragment is detached, is printed
	 * instead of thrown.
	 */
	private void hideShadeAndSync() {
		try {
			whiteShadeView.setVisibility(View.INVISIBLE);
			BluetoothService.sendCommand(this.getActivity().getApplicationContext(), 3, 41, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showWhiteShade() {
		try {
			whiteShadeView.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Callers in this fragment pass backwards as true only for the back arrow, and
	 * lockStatusReloading as true only for the version-notes row.
	 */
	public interface HardwareOptionListener {
		void onOptionSelected(LockSetOpt option, boolean backwards, boolean lockStatusReloading);
	}
}
