/*
 * Shows and edits which unlock methods a lock allows: password, fingerprint, card, phone and
 * background phone. The LockInfo from newInstance's arguments is read in onCreate, views are bound
 * in onCreateView, and refreshUi runs in onActivityCreated or whenever setLockInfo supplies new
 * data. Each toggle change writes its flag into that same LockInfo, sends the whole open-style
 * state as command 155 through BluetoothService, and then notifies the listener. refreshUi also
 * disables toggles so that at least one method stays on.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.LockSetOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.view.ToggleButton;

/**
 * 描述：功能配置界面
 */

public class PLockOpenStyleFragment extends BasePFragment implements ToggleButton.OnToggleChangedListener {

	/**
	 * Called without null checks from the toggles, the distance row and the back arrow, so it must
	 * be set before the view is used.
	 */
	private StyleOptionListener listener;

	public void setListener(StyleOptionListener listener) {
		this.listener = listener;
	}

	private LockInfo lockInfo;
	private final String TAG = PLockOpenStyleFragment.class.getSimpleName();
	private TextView distanceText;
	private RelativeLayout backPhoneLayout;
	private ToggleButton pwdToggle;
	private ToggleButton fingerToggle;
	private ToggleButton cardToggle;
	private ToggleButton bleToggle;
	private ToggleButton bleBackToggle;
	private RelativeLayout bleDistanceLayout;
	private ImageView backImageView;

	public static PLockOpenStyleFragment newInstance(LockInfo lockInfo) {
		Bundle args = new Bundle();
		args.putSerializable("LockInfo", lockInfo);
		PLockOpenStyleFragment fragment = new PLockOpenStyleFragment();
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
	 * Needs bindViews to have run, since every toggle and text view is dereferenced.
	 */
	private void refreshUi() {
		//安全距离
		if (lockInfo.isAuthSafeDistance()) {
			// Only the text is set here. The distance itself is changed on another screen, reached
			// through the distance row.
			distanceText.setText(R.string.p_lock_distance_near);
		} else {
			distanceText.setText(R.string.p_lock_distance_far);
		}
		//开锁模式
		if (lockInfo.isOpenUserPwd()) {
			pwdToggle.setToggleOn();
		} else {
			pwdToggle.setToggleOff();
		}
		if (lockInfo.isFingerEnable()) {
			fingerToggle.setToggleOn();
		} else {
			fingerToggle.setToggleOff();
		}
		if (lockInfo.isCardEnable()) {
			cardToggle.setToggleOn();
		} else {
			cardToggle.setToggleOff();
		}
		// The background-phone and distance rows are shown only while phone unlock is on. When it
		// is off they are hidden and the background toggle is left untouched.
		if (lockInfo.isPhoneEnable()) {
			backPhoneLayout.setVisibility(View.VISIBLE);
			bleDistanceLayout.setVisibility(View.VISIBLE);
			bleToggle.setToggleOn();
			if (lockInfo.isBackPhoneEnable()) {
				bleBackToggle.setToggleOn();
			} else {
				bleBackToggle.setToggleOff();
			}
		} else {
			backPhoneLayout.setVisibility(View.GONE);
			bleDistanceLayout.setVisibility(View.GONE);
			bleToggle.setToggleOff();
		}

		//若有三种以上开锁方式已关闭，则剩余开启的方式置为不可点击状态
		updateToggleStates();
	}

	/**
	 * Counts how many of the four main methods are off; background phone is not counted. With
	 * three or four off, each method still on is disabled so it cannot be turned off. Example:
	 * password on with fingerprint, card and phone off gives count 3, so only pwdToggle is
	 * disabled. In that branch, toggles that are off keep their current enabled state; with fewer
	 * than three off, all four are enabled again.
	 */
	private void updateToggleStates() {
		int count = 0;
		if (!lockInfo.isOpenUserPwd()) {
			count++;
		}
		if (!lockInfo.isFingerEnable()) {
			count++;
		}
		if (!lockInfo.isCardEnable()) {
			count++;
		}
		if (!lockInfo.isPhoneEnable()) {
			count++;
		}
		Log.i(TAG, "关闭个数：" + count);
		if (count >= 3) {
			if (lockInfo.isOpenUserPwd()) {
				pwdToggle.setEnabled(false);
			}
			if (lockInfo.isFingerEnable()) {
				fingerToggle.setEnabled(false);
			}
			if (lockInfo.isCardEnable()) {
				cardToggle.setEnabled(false);
			}
			if (lockInfo.isPhoneEnable()) {
				bleToggle.setEnabled(false);
			}
		} else {
			pwdToggle.setEnabled(true);
			fingerToggle.setEnabled(true);
			cardToggle.setEnabled(true);
			bleToggle.setEnabled(true);
		}
	}

	/**
	 * Replaces the lock data and reapplies every toggle and the lockout rule.
	 */
	public void setLockInfo(LockInfo lockInfo) {
		this.lockInfo = lockInfo;
		refreshUi();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_plock_open_style, container, false);
		bindViews(root);
		return root;
	}

	private void bindViews(View root) {
		distanceText = root.findViewById(R.id.distance);
		backPhoneLayout = root.findViewById(R.id.back_phone_ly);
		pwdToggle = (ToggleButton) root.findViewById(R.id.btn_open_pwd_on_off);
		pwdToggle.setOnToggleChanged(this);
		fingerToggle = (ToggleButton) root.findViewById(R.id.btn_open_finger_on_off);
		fingerToggle.setOnToggleChanged(this);
		cardToggle = (ToggleButton) root.findViewById(R.id.btn_open_card_on_off);
		cardToggle.setOnToggleChanged(this);
		bleToggle = (ToggleButton) root.findViewById(R.id.btn_ble_on_off);
		bleToggle.setOnToggleChanged(this);
		bleBackToggle = (ToggleButton) root.findViewById(R.id.btn_ble_2_on_off);
		bleBackToggle.setOnToggleChanged(this);
		bleDistanceLayout = (RelativeLayout) root.findViewById(R.id.ble_distance_ly);
		// Passes the current LockInfo, so the next screen edits the same object.
		bleDistanceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
//		进入开锁安全距离设置界面
				PLockOpenStyleFragment.this.listener
						.onStyleOptionSelected(lockInfo, LockSetOpt.LOCK_AUTH_SAFE_DISTANCE,
								false, false);
			}
		});
		backImageView = root.findViewById(R.id.durian_back_image);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Serials starting with "32" return straight to the menu, which routes such locks
				// directly to this screen. Other locks return to the lock-config screen.
				if (lockInfo.getLockSn().startsWith("32")) {
					PLockOpenStyleFragment.this.listener.onStyleOptionSelected(lockInfo,
							LockSetOpt.LOCK_SET_LIST, true, false);
				}else {
					PLockOpenStyleFragment.this.listener.onStyleOptionSelected(lockInfo,
							LockSetOpt.LOCK_SET_LOCK_CONFIG, true, false);
				}

			}
		});
	}

	/**
	 * The toggle has already flipped when this runs. The lockout rule is recounted only by a later
	 * refreshUi, such as through setLockInfo.
	 */
	@Override
	public void onToggleChanged(View view, boolean isOn) {
		switch (view.getId()) {
			case R.id.btn_open_pwd_on_off:
				//开启或关闭通过密码开锁
				lockInfo.setOpenUserPwd(isOn);
				// The flag is set before buildOpenStyleData is called, so the command carries the
				// new value. Every case sends the full state, not only the method that changed.
				BluetoothService.sendCommand(this.getActivity().getApplicationContext(),
						3, 155,
						CommandBuilder.buildOpenStyleData(lockInfo));
				// lockStatusReloading is true here, and the LockInfo just changed is handed over.
				listener.onStyleOptionSelected(lockInfo, LockSetOpt.LOCK_SET_LOCK_STYLE, false, true);

				break;
			case R.id.btn_open_finger_on_off:
				//开启或关闭通过指纹开锁
				lockInfo.setFingerEnable(isOn);
				BluetoothService.sendCommand(this.getActivity().getApplicationContext(),
						3, 155,
						CommandBuilder.buildOpenStyleData(lockInfo));
				listener.onStyleOptionSelected(lockInfo, LockSetOpt.LOCK_SET_LOCK_STYLE, false, true);

				break;
			case R.id.btn_open_card_on_off:
				//开启或关闭通过卡片开锁
				lockInfo.setCardEnable(isOn);
				BluetoothService.sendCommand(this.getActivity().getApplicationContext(),
						3, 155,
						CommandBuilder.buildOpenStyleData(lockInfo));
				listener.onStyleOptionSelected(lockInfo, LockSetOpt.LOCK_SET_LOCK_STYLE, false, true);

				break;
			case R.id.btn_ble_on_off:
				//开启或关闭蓝牙开锁
				lockInfo.setPhoneEnable(isOn);
				BluetoothService.sendCommand(this.getActivity().getApplicationContext(),
						3, 155,
						CommandBuilder.buildOpenStyleData(lockInfo));
				listener.onStyleOptionSelected(lockInfo, LockSetOpt.LOCK_SET_LOCK_STYLE, false, true);

				break;
			case R.id.btn_ble_2_on_off:
				//开启或关闭后台手机开锁
				lockInfo.setBackPhoneEnable(isOn);
				BluetoothService.sendCommand(this.getActivity().getApplicationContext(),
						3, 155,
						CommandBuilder.buildOpenStyleData(lockInfo));
				listener.onStyleOptionSelected(lockInfo, LockSetOpt.LOCK_SET_LOCK_STYLE, false, true);

				break;
		}
	}

	public interface StyleOptionListener {
		void onStyleOptionSelected(LockInfo lockInfo, LockSetOpt option, boolean backwards,
								   boolean lockStatusReloading);
	}
}
