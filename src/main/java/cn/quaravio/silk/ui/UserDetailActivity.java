/*
 * Shows one user's details for a lock, taken from the intent's KeyInfo, together with that user's
 * keys fetched from the server. onCreate first looks up views and intent data in
 * onStoragePermissionGranted. bindMessageHandler then fills the header and sends the key request
 * through buildVersionInfo. The reply replaces keys and posts 4168 to the handler, which marks the
 * phone's own key, shows or hides the edit option, counts and strips fingerprint keys and hands
 * the list to the adapter. Pull-to-refresh and onRestart repeat the request, and the edit screen's
 * result updates name, avatar and status.
 */
package cn.quaravio.silk.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.UserKeyAdapter;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.ImageUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class UserDetailActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView keyListView;
	private SimpleDraweeView avatarView;
	private UserKeyAdapter keyAdapter;
	/**
	 * Replaced by each successful reply; fingerprint entries are removed before the adapter gets
	 * it, so list row n maps to keys.get(n - 1).
	 */
	private ArrayList<KeyInfo> keys = new ArrayList<KeyInfo>();

	private RelativeLayout fingerLayout;
	private RelativeLayout pwdLayout;
	private TextView userNameText;
	private TextView remarkText;

	private TextView fingerCountText;
	private TextView statusText;

	private TextView optionText;
	private TextView pwdText;

	/**
	 * False while the edit option is shown, which happens when no key matches the phone's own key.
	 */
	private boolean canOperate = true;
	private LayoutInflater inflater;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Blocks a second onRefresh request while one is out; both HTTP callbacks clear it.
	 */
	private boolean refreshing;
	private String lockSn;
	private String lockName;
	private String displayName;
	private String uniqueId;
	private TextView lockNameText;

	private KeyInfo currentKey;
	private Handler handler;
	private AsyncHttpClient httpClient;
	private String sessionId;
	private String avatarUrl;
	private KeyInfo keyInfo;
	private String userName;

	private int lockStatus;
	private int operatorId;

	private int operatingStatus;
	private View headerView;

	/**
	 * Read from the intent with default 0; 0 hides the password row.
	 */
	private int lockType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		setLoadingState(findViewById(R.id.common_back), true);
		bindBackButton();
		setTitleText(R.string.user_detail_title);
		// Order matters: onStoragePermissionGranted assigns the views, userName and sessionId that
		// bindMessageHandler uses, and it adds the list header before the adapter is set.
		onStoragePermissionGranted();
		bindMessageHandler();
	}
	private void bindMessageHandler() {
		uniqueId = PrefUtils.getString("user_unique_id");
		// The key stored on this device for the logged-in user; if it is null, no key is marked
		// local.
		currentKey = KeyInfoStore.getLocalKey(uniqueId);
		if (httpClient == null)
			httpClient = new AsyncHttpClient();
		handler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
					case 4168:
						// The edit option appears only when no key matches the phone's key and the
						// user name is not "默认用户"; otherwise it is hidden.
						if (!markLocalKey(keys) && !"默认用户".equals(userName)) {
							showNextDialogTask();
						} else {
							onPhonePermissionGranted();
						}
						// Must run before setKeys so fingerprint entries are counted first and
						// then removed from the list the adapter shows.
						updateFingerCount(keys);
						keyAdapter.setKeys(keys);

						break;
					case 4169:
						ToastUtils.show("联网异常");
						break;
					default:
						break;
				}
			}
		};
		userNameText.setText("用户名：" + userName);

		// The literal "null" in any case counts as no display name: the remark then shows userName
		// and the username line is hidden.
		if (displayName != null
				&& !displayName.equalsIgnoreCase("null")) {
			userNameText.setVisibility(View.VISIBLE);
			remarkText.setText(displayName);
		} else {
			userNameText.setVisibility(View.GONE);
			remarkText.setText(userName);
		}
		if (avatarUrl == null) {
			// Without an avatar URL, a bundled resource URI is loaded instead.
			ImageUtils.loadImage(Uri.parse("res://cn.quaravio.silk/2130903080"), avatarView, 100, 100, this);
		} else {
			ImageUtils.loadImage(Uri.parse(avatarUrl), avatarView, 100, 100, this);
		}

		// Built once; later calls reuse it and it is updated through setKeys.
		if (keyAdapter == null) {
			keyAdapter = new UserKeyAdapter(this, keys, currentKey,lockSn);
		}
		keyListView.setAdapter(keyAdapter);
		buildVersionInfo();
	}

	private void updateFingerCount(ArrayList<KeyInfo> keysToCount) {
		int fingerCount = 0;
		// Counts over keysToCount but removes from the field keys. The handler passes the field, so both
		// refer to one list.
		for (int i = 0; i < keysToCount.size(); i++) {
			if (keysToCount.get(i).getKeyType().equals("指纹")) {
				fingerCount++;
			}
		}
		if (fingerCount != 0) {
			fingerLayout.setVisibility(View.VISIBLE);
			fingerCountText.setText("已录入" + fingerCount + "枚指纹");
		} else {
			fingerLayout.setVisibility(View.GONE);
		}

		// fingerprint keys are only shown as a count, not as list entries
		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i).getKeyType().equals("指纹")) {
				keys.remove(i);
				// Stepping back after a removal keeps the next element from being skipped: for
				// [指纹, 指纹, other], both fingerprints are removed and only the third entry stays.
				i--;
			}
		}
	}

	private void onPhonePermissionGranted() {
		canOperate = true;
		optionText.setVisibility(View.GONE);
	}

	/**
	 * Compares the converted serial of the phone's key with each key's serial, ignoring case; the
	 * first match is flagged local and ends the scan. A null currentKey or an empty list gives
	 * false.
	 */
	private boolean markLocalKey(ArrayList<KeyInfo> keys) {
		if (currentKey != null) {
			for (KeyInfo key : keys) {
				if (FileUtils.convertSn(currentKey.getSn())
						.equalsIgnoreCase(key.getSn())) {
					key.setLocal(true);
					return true;
				}
			}
		}
		return false;
	}

	private void onStoragePermissionGranted() {
		inflater = LayoutInflater.from(this);
		keyListView = (ListView) findViewById(R.id.user_key_list);
		optionText = (TextView) findViewById(R.id.show_opt);

		lockNameText = (TextView) findViewById(R.id.lock_name);
		optionText.setText(R.string.user_detail_opt_2);
		optionText.setTextColor(getResources().getColor(R.color.color_333333));
		optionText.setOnClickListener(this);
		optionText.setVisibility(View.GONE);

		// The header is inflated without a parent, so list layout params are set explicitly: full
		// width, with the height of its content.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		headerView = getLayoutInflater().inflate(R.layout.user_edit_header,
				null);
		headerView.setLayoutParams(layoutParams);
		// The header takes list position 0, which onItemClick skips.
		keyListView.addHeaderView(headerView);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.key_list_update);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_red_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		refreshLayout.setOnRefreshListener(this);

		avatarView = (SimpleDraweeView) headerView
				.findViewById(R.id.user_avatar);
		remarkText = (TextView) headerView.findViewById(R.id.remark_name);
		userNameText = (TextView) headerView.findViewById(R.id.user_name);

		fingerLayout = (RelativeLayout) headerView.findViewById(R.id.finger_ly);
		fingerCountText = (TextView) headerView
				.findViewById(R.id.finger_count);

		statusText = (TextView) headerView.findViewById(R.id.user_status);

		pwdLayout = (RelativeLayout) headerView.findViewById(R.id.lock_pwd_ly);
		pwdText = (TextView) headerView.findViewById(R.id.pwd_set);

		lockType = getIntent().getIntExtra("lockType",0);
		lockSn = getIntent().getStringExtra("lockSn");
		lockName = getIntent().getStringExtra("lockName");
		keyInfo = (KeyInfo) getIntent().getSerializableExtra("KeyInfo");

		// The intent must carry a KeyInfo; its avatar, name and display name fill the header.
		avatarUrl = keyInfo.getUser_avatar();
		userName = keyInfo.getUser_name();
		displayName = keyInfo.getDisplayName();

		lockNameText.setText(lockName);
		// passwordEnabled 0 shows "未设置" in color_B7B7B7; any other value shows "已设置" in
		// color_777777.
		if (keyInfo.getPasswordEnabled() == 0) {
			pwdText.setText("未设置");
			pwdText.setTextColor(getResources().getColor(R.color.color_B7B7B7));
		} else {
			pwdText.setTextColor(getResources().getColor(R.color.color_777777));
			pwdText.setText("已设置");
		}
		if(lockType == 0){
			pwdLayout.setVisibility(View.GONE);
		}else{
			pwdLayout.setVisibility(View.VISIBLE);
		}
		onBluetoothPermissionGranted();
		sessionId = PrefUtils.getString("user_session_id");
		// Key rows are clickable only for lock serials not starting with "32"; lockSn must be
		// non-null here.
		if (!lockSn.startsWith("32")) {
			keyListView.setOnItemClickListener(this);
		}

	}
	@Override
	protected void handleCommonMessage(Message msg) {

	}
	private void onBluetoothPermissionGranted() {
		lockStatus = keyInfo.getStatus();
		operatorId = keyInfo.getOperatorId();
		operatingStatus = keyInfo.getOperatingStatus();

		// Turns the literal "null" into a real null for later checks and for the edit screen.
		if ("null".equals(displayName)) {
			displayName = null;
		}
		// With no pending operation (operatingStatus 0), the status line appears only when
		// lockStatus is 1, showing the forbidden text. operatingStatus 2 shows waiting-to-forbid,
		// and any other non-zero value shows waiting-to-enable.
		if (operatingStatus == 0) {
			if (lockStatus == 1) {
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(R.string.user_forbidden_2);
			} else {
				statusText.setVisibility(View.GONE);
			}
		} else {
			statusText.setVisibility(View.VISIBLE);
			if (operatingStatus == 2) {
				statusText.setText(R.string.user_waite_forbidden);
			} else {
				statusText.setText(R.string.user_waite_enable);
			}
		}
	}

	private void showNextDialogTask() {
		canOperate= false;
		optionText.setVisibility(View.VISIBLE);
	}

	private void buildVersionInfo() {

		RequestParams params = new RequestParams();
		params.put("sessionId", sessionId);
		params.put("lockId", lockSn);
		params.put("name", userName);

		httpClient.get(this,
				ApiUrls.USER_KEY_LIST_URL, params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										   byte[] responseBody) {
						// Both callbacks stop the spinner and clear refreshing before posting to
						// the handler.
						refreshLayout.setRefreshing(false);
						refreshing = false;
						String jsonResponse = new String(responseBody);
						// Assigns a new list to keys; the handler then passes it to the adapter.
						keys = ResponseParser.parseUserKeys(jsonResponse);
						handler.sendEmptyMessage(4168);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						refreshLayout.setRefreshing(false);
						refreshing = false;
						handler.sendEmptyMessage(4169);
					}
				});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Position 0 is the header row and is ignored.
		if ((position == 0 && canOperate) || position == 0) {
			return;
		}

		// Because of the header, row n maps to keys.get(n - 1). Fingerprint and local keys do not
		// open the detail screen, and the phone's converted serial, or null, is passed along.
		if (keyAdapter != null && !keys.get(position - 1).getKeyType().equals("指纹")
				&& !keys.get(position - 1).isLocal()) {
			ToastUtils.openKeyDetail(this, keys.get(position - 1), lockSn,
					currentKey == null ? null : FileUtils.convertSn(currentKey.getSn()));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.show_opt:
				// Builds a fresh KeyInfo from the screen's current fields, so changes applied
				// earlier in onActivityResult are carried over; 24583 is the request code that
				// onActivityResult matches.
				KeyInfo info = new KeyInfo();
				info.setUser_name(userName);
				info.setDisplayName(displayName);
				info.setUser_avatar(avatarUrl);
				info.setStatus(lockStatus);
				info.setOperatorId(operatorId);
				info.setOperatingStatus(operatingStatus);
				ToastUtils.openUserEdit(this, info, lockSn,
						currentKey == null ? null : FileUtils.convertSn(currentKey.getSn()),
						24583);
				break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data changes nothing.
		if (data != null) {
			switch (requestCode) {
				case 24583:
					String name = data.getStringExtra("name");
					String url = data.getStringExtra("url");
					keyInfo = (KeyInfo) data.getSerializableExtra("ResultKey");

					// A null url shows the fallback avatar but leaves avatarUrl and keyInfo's
					// avatar unchanged.
					if (url == null) {

						ImageUtils.loadImage(
								Uri.parse("res://cn.quaravio.silk/2130903080"),
								avatarView, 100, 100, UserDetailActivity.this);
					} else {

						ImageUtils.loadImage(Uri.parse(url), avatarView, 100, 100,
								UserDetailActivity.this);
						avatarUrl = url;
						keyInfo.setUser_avatar(avatarUrl);
					}
					// A non-empty name becomes the display name; otherwise the header is redrawn
					// with the same "null" rule as in bindMessageHandler.
					if (name != null && !"".equals(name)) {
						displayName = name;
						userNameText.setText("用户名：" + userName);
						userNameText.setVisibility(View.VISIBLE);
						remarkText.setText(displayName);
						keyInfo.setDisplayName(displayName);
					} else {
						userNameText.setText("用户名：" + userName);
						if (displayName != null
								&& !displayName.equalsIgnoreCase("null")) {
							userNameText.setVisibility(View.VISIBLE);
							remarkText.setText(displayName);
						} else {
							userNameText.setVisibility(View.GONE);
							remarkText.setText(userName);
						}
					}
					// Refreshes the status fields and the status line from the returned KeyInfo.
					onBluetoothPermissionGranted();
					break;
				default:
					return;
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Each return to this screen reloads the key list.
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// When offline or with a request already out, only the spinner is stopped; otherwise
		// refreshing is set before the request so a second pull is turned away.
		if (!NetworkUtils.isConnected() || refreshing) {
			refreshing = false;
			refreshLayout.setRefreshing(false);
			return;
		}
		refreshing = true;
		buildVersionInfo();

	}
}
