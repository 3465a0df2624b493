/*
 * Shows a two-minute countdown screen while a lock is updated or reset, with title and warning
 * texts chosen from two intent flags. A Timer thread decrements secondsLeft each second and posts
 * message 101 to a main-thread Handler. The Handler redraws the countdown and, once the count
 * passes zero, cancels the timer and leaves through bindMessageHandler. The close button leaves
 * the same way, the back key is swallowed, and onDestroy also cancels the timer.
 */
package cn.quaravio.silk.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.view.datepicker.DateFormatUtils;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateLockActivity extends BaseActivity {
	private TextView closeButton;
	private TextView titleText;
	private TextView countdownText;
	private TextView warningText;
	private TextView keepNearWarningText;
	private TextView restartWarningText;

	/**
	 * 120 seconds, matching the "02:00" text set in onCreate.
	 */
	private long secondsLeft = 2 * 60;
	private Timer timer;
	private TimerTask timerTask;
	private boolean isLockUpdate;
	private boolean isUpdate;

	/**
	 * Created together with the activity on the main thread, so handleMessage may update
	 * countdownText.
	 */
	final Handler handler = new Handler() {
		// 定义处理消息的方法
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 101:
					// Trace: after 120 ticks secondsLeft is 0 and is still displayed; the 121st
					// tick makes it -1, so the timer is cancelled and the screen exits.
					if (secondsLeft >= 0) {
						countdownText.setText(DateFormatUtils.formatDuration(secondsLeft, 2));
					} else {
						onStoragePermissionGranted();
						bindMessageHandler();
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_lock);
		setLoadingState(findViewById(R.id.common_back), true);
		isLockUpdate = getIntent().getBooleanExtra("LockUpd", false);
		isUpdate = getIntent().getBooleanExtra("UpdFlag", false);
		closeButton = (TextView) this.findViewById(R.id.close_btn);
		titleText = (TextView) this.findViewById(R.id.update_title);
		warningText = (TextView) this.findViewById(R.id.update_warning);
		keepNearWarningText = (TextView) this.findViewById(R.id.update_warn_2);
		countdownText = (TextView) this.findViewById(R.id.tv_countdown);
		restartWarningText = (TextView) this.findViewById(R.id.update_warn_3);
		countdownText.setText("02:00");
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindMessageHandler();
			}
		});
		// LockUpd selects the update wording, and UpdFlag picks which of two operation names it
		// uses; otherwise the recovering title and reset wording apply. The same operation name
		// fills every warning template.
		if (isLockUpdate) {
			String opt;
			if (isUpdate) {
				opt = getString(R.string.p_lock_update_text1);
			} else {
				opt = getString(R.string.p_lock_update_text);
			}

			titleText.setText(String.format(getString(R.string.lock_update_title), opt));
			warningText.setText(String.format(getString(R.string.lock_update_warn), opt));
			keepNearWarningText.setText(String.format(getString(R.string.lock_update_warn_2), opt));
			restartWarningText.setText(String.format(getString(R.string.lock_update_warn_3), opt));
		} else {
			titleText.setText(R.string.p_manage_recovering);
			String opt = getString(R.string.p_lock_rest_text);
			warningText.setText(String.format(getString(R.string.lock_update_warn), opt));
			keepNearWarningText.setText(String.format(getString(R.string.lock_update_warn_2), opt));
			restartWarningText.setText(String.format(getString(R.string.lock_update_warn_3), opt));
		}
		onPhonePermissionGranted();
	}

	/**
	 * Shared exit for the close button and the end of the countdown.
	 */
	public void bindMessageHandler() {
		TApplication.getInstance().exitLockManage();
		unregisterAndFinish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back is consumed, so the screen can be left only through the close button or the
			// countdown; other keys return false without reaching super.
			case KeyEvent.KEYCODE_BACK:
				return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so the task no longer posts to the handler; a repeat call does nothing
		// because the fields were set to null.
		onStoragePermissionGranted();
	}

	private synchronized void onPhonePermissionGranted() {
		timer = new Timer();
		timerTask = new CountdownTask();
		// First tick after one second, then one every second.
		timer.schedule(timerTask, 1 * 1000, 1 * 1000);
	}

	private void onStoragePermissionGranted() {

		if (timer != null)
			timer.cancel();
		if (timerTask != null)
			timerTask.cancel();
		timer = null;
		timerTask = null;
	}
	@Override
	protected void handleCommonMessage(Message msg) {

	}
	class CountdownTask extends TimerTask {
		@Override
		public void run() {
			secondsLeft--;
			// Allows one message at -1 so the handler can run its exit branch; any tick after that
			// posts nothing.
			if (secondsLeft >= -1) {
				handler.sendEmptyMessage(101);
			}
		}
	}

}
