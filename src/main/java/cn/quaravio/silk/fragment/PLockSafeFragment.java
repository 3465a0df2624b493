/*
 * Shows the anti-pry toggle and links to the management-password screen. The LockInfo comes from
 * newInstance's arguments in onCreate, views are bound in onCreateView, and refreshUi sets the
 * toggle in onActivityCreated or on setLockInfo. A toggle change updates LockInfo and sends
 * command 21 with sub-task 15 data through BluetoothService. Unlike the open-style screen, it does
 * not notify the listener on a toggle.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.view.ToggleButton;

/**
 * 描述：密码与安全设置界面
 */

public class PLockSafeFragment extends BasePFragment implements View.OnClickListener, ToggleButton.OnToggleChangedListener {

	/**
	 * Both clicks use this without a null check, so setListener must be called first.
	 */
	private SafeOptionListener listener;

	public void setListener(SafeOptionListener listener) {
		this.listener = listener;
	}

	private LockInfo lockInfo;
	private ImageView backImageView;
	private RelativeLayout manageRow;
	private ToggleButton thiefPryToggle;

	public static PLockSafeFragment newInstance(LockInfo lockInfo) {
		Bundle args = new Bundle();
		args.putSerializable("LockInfo", lockInfo);
		PLockSafeFragment fragment = new PLockSafeFragment();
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
		View root = inflater.inflate(R.layout.fragment_plock_safe, container, false);
		bindViews(root);
		return root;
	}

	/**
	 * 显示防撬开关状态
	 */
	private void refreshUi() {
		// Needs bindViews to have run. It only mirrors LockInfo and sends nothing.
		if (lockInfo.isThiefPry()) {
			thiefPryToggle.setToggleOn();
		} else {
			thiefPryToggle.setToggleOff();
		}
	}

	/** 绑定View */
	private void bindViews(View root) {
		backImageView = root.findViewById(R.id.durian_back_image);
		backImageView.setOnClickListener(this);

		manageRow = (RelativeLayout) root.findViewById(R.id.set_manage_pwd);
		manageRow.setOnClickListener(this);

		thiefPryToggle = (ToggleButton) root.findViewById(R.id.btn_thief_pry_on_off);
		thiefPryToggle.setOnToggleChanged(this);
	}

	public void setLockInfo(LockInfo lockInfo) {
		this.lockInfo = lockInfo;
		refreshUi();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.durian_back_image:
				// backwards is true only for the back arrow, and no click asks for a lock-state
				// reload.
				this.listener.onSafeOptionSelected(lockInfo, LockSetOpt.LOCK_SET_LIST, true, false);
				break;
			case R.id.set_manage_pwd:
				this.listener.onSafeOptionSelected(lockInfo, LockSetOpt.LOCK_SET_MANAGE_PWD, false, false);
				break;
			default:
				break;
		}
	}

	@Override
	public void onToggleChanged(View view, boolean isOn) {
		switch (view.getId()) {
			case R.id.btn_thief_pry_on_off:
				// The flag is stored before the command data is built from the same LockInfo.
				lockInfo.setThiefPry(isOn);
				BluetoothService.sendCommand(this.getActivity().getApplicationContext(), 3, 21, CommandBuilder.buildSubTaskData(15, lockInfo));
				break;
		}
	}

	public interface SafeOptionListener {
		void onSafeOptionSelected(LockInfo lockInfo, LockSetOpt option, boolean backwards, boolean lockStatusReloading);
	}
}
