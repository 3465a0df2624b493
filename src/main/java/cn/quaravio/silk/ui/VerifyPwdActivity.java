/*
 * Asks the user to re-enter their password and checks it against the server. The field takes at
 * most 20 characters and rejects surrogates and a lone space or newline, and the finish button is
 * enabled only at 6 or more characters. Tapping finish trims the text, encodes it with
 * FileUtils.encodePassword and posts it with the session id. postPassword parses the reply into a
 * map and passes it as message 4112 to the Handler, or sends 4113 on network failure. The Handler
 * saves the password and closes the screen on code "0"; otherwise it shows dialogs, toasts and the
 * remaining attempts.
 */
package cn.quaravio.silk.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.KeyboardUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class VerifyPwdActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener {
	private ImageView backImageView;
	private ImageView showPwdView;
	private TextView forgetPwdLink;
	private EditText pwdEdit;
	private Button finishButton;

	private TextView remindText;
	private int inputAttempts = 0;
	private Handler handler;

	private String sessionId;

	private AsyncHttpClient asyncClient;

	/**
	 * Set in onClick before the request goes out and read by the Handler on success, so the saved
	 * value is the trimmed plain text, not the encoded one.
	 */
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_pwd);

		setLoadingState(findViewById(R.id.common_back), true);
		setTitleText(R.string.verify_pwd_title);

		showPwdView = (ImageView) findViewById(R.id.show_pwd);
		showPwdView.setOnClickListener(this);
		backImageView = (ImageView) findViewById(R.id.durian_back_image);
		backImageView.setOnClickListener(this);
		forgetPwdLink = (TextView) findViewById(R.id.forget_pwd_link);
		forgetPwdLink.setOnClickListener(this);
		pwdEdit = (EditText) findViewById(R.id.user_pwd_edit);
		// Filters run in array order: the length cap of 20 applies first, then whitespaceFilter
		// sees what is left.
		pwdEdit.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(20), whitespaceFilter });

		pwdEdit.addTextChangedListener(passwordWatcher);
		pwdEdit.setOnFocusChangeListener(this);

		finishButton = (Button) findViewById(R.id.set_pwd_finish);
		finishButton.setOnClickListener(this);

		remindText = (TextView) findViewById(R.id.remind_tx);

		sessionId = PrefUtils.getString("user_session_id");
		asyncClient = new AsyncHttpClient();
		handler = new Handler() {
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 4112:
					// msg.obj is the map built by ResponseParser.parseResponseMap in postPassword.
					HashMap<String, String> response = (HashMap<String, String>) msg.obj;
					String code = response.get("code");
					// "0" means the password was accepted; it is saved via ToastUtils.savePassword
					// and the screen closes without dismissing the wait popup.
					if ("0".equals(code)) {
						ToastUtils.savePassword(VerifyPwdActivity.this,
								password);
						VerifyPwdActivity.this.finish();
					} else {
						dismissWaitPopup();
						String errorMessage = response
								.get("msg");
						// Codes 1016 and 1033 each open a dialog with a title/message pair from
						// resources, using dialog ids 24628 and 24627 respectively.
						if (code.equals("1016")) {
							String[] values = {
									getResources()
											.getString(
													R.string.login_pwd_error_ip_lock_1_hours_title),
									getResources()
											.getString(
													R.string.login_pwd_error_ip_lock_1_hours), };
							showDefaultDialog(
									24628,
									values);
						}
						if (code.equals("1033")) {
							String[] values = {
									getResources()
											.getString(
													R.string.login_pwd_error_ip_lock_forever_title),
									getResources()
											.getString(
													R.string.login_pwd_error_ip_lock_forever), };
							showDefaultDialog(
									24627,
									values);
						}

						// Code 1010 shows a fixed toast and closes the screen. Every other
						// non-zero code, including 1016 and 1033, also toasts the server's msg, so
						// those two get both a dialog and a toast.
						if (code.equals("1010")) {
							ToastUtils.showToast("手机号码错误");
							VerifyPwdActivity.this.finish();
						} else {
							ToastUtils.showToast(errorMessage);
						}

						if (response
								.containsKey("leftPwdInputTimes")) {
							int leftPwdInputTimes;
							// For the lock codes the count is forced to 0 instead of parsed. For
							// example, code "1002" with leftPwdInputTimes "3" shows 3, while
							// "1033" with the same value shows 0.
							if (!code.equals("1016") && !code.equals("1033")) {
								leftPwdInputTimes = Integer
										.parseInt(response
												.get("leftPwdInputTimes"));
							} else {
								leftPwdInputTimes = 0;
							}
							remindText.setTextColor(getResources().getColor(
									R.color.color_f95757));
							remindText.setText("密码错误，您还有"
									+ leftPwdInputTimes + "次机会");

						}

						// Clearing the field fires passwordWatcher, which restores the empty hint
						// and disables the finish button until 6 characters are typed again.
						pwdEdit.setText("");

					}
					break;
				case 4113:
					// A network failure only dismisses the loading indicator, and the typed
					// password stays in the field.
					ToastUtils.dismissLoading();
					break;
				}
			}

			
		};
	}

	@Override
	protected void handleCommonMessage(Message msg) {
	}

	// Rejects surrogate characters (emoji) as well as a lone space or newline
	private InputFilter whitespaceFilter = new InputFilter() {

		// Returning "" drops the whole inserted chunk, and null accepts it unchanged. For example,
		// pasting "ab" followed by one emoji is rejected entirely, while pasting "a b" is kept
		// because only an exact " " is refused.
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			for (int i = start; i < end; i++) {
				if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
					return "";
				}
			}
			if (source.toString().equals(" ") || source.toString().contentEquals("\n")) {
				return "";
			}
			return null;
		}
	};
	private TextWatcher passwordWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Six characters is the minimum before the password can be submitted; the hint is
			// reset only when the field is completely empty.
			if (s.length() < 6) {
				if (s.toString().length() == 0) {
					pwdEdit.setHint(R.string.set_pwd_hint_words_2);
				}
				finishButton.setEnabled(false);
				finishButton.setBackground(getResources().getDrawable(
						R.drawable.light_blue_color_button_widget));
			} else {
				finishButton.setEnabled(true);
				finishButton.setBackground(getResources().getDrawable(
						R.drawable.blue_color_button_widget));

			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_pwd:
			setPasswordVisible(!passwordVisible);
			break;
		case R.id.forget_pwd_link:
			// 打开忘记密码页面
			ToastUtils.openForgetPassword(this);
			this.finish();
			break;
		case R.id.durian_back_image:
			this.finish();
			break;
		case R.id.set_pwd_finish:
			KeyboardUtils.hideKeyboard(this);
			// The trimmed text is both what gets encoded and sent and what the Handler saves on
			// success.
			password = pwdEdit.getText().toString().trim();
			RequestParams params = new RequestParams();
			params.put("sessionId", sessionId);
			params.put("password", FileUtils.encodePassword(password));
			postPassword(ApiUrls.VERIFY_PASSWORD,
					params);
			break;
		default:
			break;
		}

	}

	/**
	 * Kept up to date by onFocusChange and used so the cursor is repositioned only while the field
	 * has focus.
	 */
	private boolean pwdFocused;
	private final int defaultFlag = 0;
	private final int enabledFlag = 1;
	private boolean passwordVisible = false;

	private void setPasswordVisible(boolean visible) {
		// The length is read before the transformation method is swapped, so the cursor can be put
		// back at the end afterwards; nothing is moved when the field is empty or unfocused.
		int currentPosition = pwdEdit.getText().toString().length();

		if (visible) {
			pwdEdit.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			showPwdView.setImageResource(R.mipmap.open_eye_icon);
			passwordVisible = true;
		} else {
			pwdEdit.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			showPwdView.setImageResource(R.mipmap.close_eye_icon);
			passwordVisible = false;
		}
		if (pwdFocused && currentPosition != 0) {
			pwdEdit.setSelection(currentPosition);
		}
	}

	@Override
	public void onFocusChange(View view, boolean focused) {
		switch (view.getId()) {
		case R.id.user_pwd_edit:
			pwdFocused = focused;
			break;
		}
	}

	private void postPassword(String url, RequestParams params) {
		// Passing this as the context ties the request to the activity in AsyncHttpClient's
		// per-context request tracking.
		asyncClient.post(this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				HashMap<String, String> responseMap = ResponseParser
						.parseResponseMap(response);
				Message message = new Message();
				message.what = 4112;
				message.obj = responseMap;
				handler.sendMessage(message);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				handler.sendEmptyMessage(4113);
			}

		});

	}

}
