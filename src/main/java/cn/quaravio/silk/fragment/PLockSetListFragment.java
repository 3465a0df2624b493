/*
 * The lock settings menu: each row tap is routed to the listener with a LockSetOpt. The LockInfo
 * comes from newInstance's arguments in onCreate, rows are bound in onCreateView, and refreshUi
 * runs in onActivityCreated or from setLockInfo. Locks whose serial starts with "32" get a reduced
 * menu. Their time row is hidden, and the config row is relabelled and opens the open-style screen
 * directly.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.utils.BluetoothStateUtil;

/**
 * 描述：菜单界面
 */

public class PLockSetListFragment extends BasePFragment implements View.OnClickListener {

	/**
	 * Every row calls this without a null check, so it must be set before the menu is shown.
	 */
	private SetListListener listener;

	public void setListener(SetListListener listener) {
		this.listener = listener;
	}

	private LockInfo lockInfo;
	private TextView updFlagText;
	private ImageView backImageView;
	private TextView lockSetText;
	private RelativeLayout timeRow;
	private RelativeLayout soundRow;
	private RelativeLayout configRow;
	private RelativeLayout safeRow;
	private RelativeLayout aboutRow;

	public static PLockSetListFragment newInstance(LockInfo lockInfo) {
		Bundle args = new Bundle();
		args.putSerializable("LockInfo", lockInfo);
		PLockSetListFragment fragment = new PLockSetListFragment();
		fragment.setArguments(args);
		return fragment;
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refreshUi();
	}

	/**
	 * Depends on bindViews having run. It sets the update badge first, then the rows that depend
	 * on the serial.
	 */
	private void refreshUi() {
		updateUpdFlag();
		if (lockInfo.getLockSn().startsWith("32")) {
			// GONE collapses the row, so the menu closes the gap instead of leaving blank space.
			timeRow.setVisibility(View.GONE);
			lockSetText.setText(R.string.p_lock_open_lock_style);
		} else {
			timeRow.setVisibility(View.VISIBLE);
			lockSetText.setText(R.string.p_lock_config_lock_config);
		}
	}

	/** 显示是否有待更新的固件的提示 */
	private void updateUpdFlag() {
		// The badge depends only on the update flag, whereas the hardware screen also compares the
		// current and newest versions.
		if (BluetoothStateUtil.isFlagSet(lockInfo.getUpdFlag())) {
			updFlagText.setVisibility(View.VISIBLE);
		} else {
			updFlagText.setVisibility(View.GONE);
		}
	}

	/**
	 * Must be called after the view exists, since the menu is fully redrawn from the new data.
	 */
	public void setLockInfo(LockInfo lockInfo) {
		this.lockInfo = lockInfo;
		refreshUi();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_plock_info, container, false);
		bindViews(root);
		return root;
	}

	private void bindViews(View root) {
		backImageView = root.findViewById(R.id.durian_back_image);
		backImageView.setOnClickListener(this);

		timeRow = (RelativeLayout) root.findViewById(R.id.time_ly);
		timeRow.setOnClickListener(this);

		soundRow = (RelativeLayout) root.findViewById(R.id.sound_ly);
		soundRow.setOnClickListener(this);

		configRow = (RelativeLayout) root.findViewById(R.id.config_ly);
		configRow.setOnClickListener(this);

		safeRow = (RelativeLayout) root.findViewById(R.id.safe_ly);
		safeRow.setOnClickListener(this);

		aboutRow = (RelativeLayout) root.findViewById(R.id.about_ly);
		aboutRow.setOnClickListener(this);
//		显示固件更新
		updFlagText = (TextView) root.findViewById(R.id.updFlag_ly);
		lockSetText = (TextView) root.findViewById(R.id.lock_set_ly);
	}

	/**
	 * Only the back arrow passes backwards as true, and no row asks for a lock-state reload.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.durian_back_image:
				this.listener.onSetItemSelected(LockSetOpt.BACK_TO_MAIN, true, false);
				break;
			case R.id.time_ly:
				this.listener.onSetItemSelected(LockSetOpt.LOCK_SET_TIME_ZONE, false, false);
				break;
			case R.id.sound_ly:
				this.listener.onSetItemSelected(LockSetOpt.LOCK_SET_SOUND_AND_SHOW, false, false);
				break;
			case R.id.config_ly:
				// This routing must match the open-style screen's back navigation, which returns
				// "32" locks here and other locks to the config screen.
				if (lockInfo.getLockSn().startsWith("32")) {
					this.listener.onSetItemSelected(LockSetOpt.LOCK_SET_LOCK_STYLE, false, false);
				} else {
					this.listener.onSetItemSelected(LockSetOpt.LOCK_SET_LOCK_CONFIG, false, false);
				}
				break;
			case R.id.safe_ly:
				this.listener.onSetItemSelected(LockSetOpt.LOCK_SET_PWD_AND_SAFE, false, false);
				break;
			case R.id.about_ly:
				this.listener.onSetItemSelected(LockSetOpt.LOCK_SET_ABOUT_US, false, false);
				break;
		}
	}

	public interface SetListListener {
		void onSetItemSelected(LockSetOpt option, boolean backwards, boolean lockStatusReloading);
	}
}
