/*
 * Shows the users/keys of one lock in a pull-to-refresh list. onCreate reads the session id from
 * preferences and the lock serial, name and type from the launching intent, then calls
 * bindMessageHandler to post them to LOCK_USER_LIST. The HTTP callback stores the parsed list in
 * userList and sends message 4182 on success or 4183 on failure to a Handler. The Handler stops
 * the spinner, clears the refreshing flag and, on success, fills the ListView. The same request
 * runs again on onRestart and on each accepted swipe, and tapping a row opens that KeyInfo's
 * detail screen.
 */
package cn.quaravio.silk.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.KeyListAdapter;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class UserListActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	private TextView lockNameView;
	private ListView listView;

	private String lockSn;
	private String lockName;

	private String sessionId;
	private ArrayList<KeyInfo> userList;
	private KeyListAdapter adapter;

	private AsyncHttpClient asyncClient;

	private Handler handler;

	private SwipeRefreshLayout refreshLayout;
	/**
	 * Only onRefresh sets this to true, and both handler cases clear it, so a second swipe during
	 * a pending request just shows a toast and stops the spinner.
	 */
	private boolean refreshing = false;
	private int lockType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list);

		sessionId = PrefUtils.getString("user_session_id");

		setLoadingState(findViewById(R.id.common_back), true);
		setTitleText(R.string.user_list_title);
		bindBackButton();
		lockType = getIntent().getIntExtra("lockType", 0);
		lockSn = getIntent().getStringExtra("lockSn");
		lockNameView = (TextView) findViewById(R.id.lock_name);
		lockName = getIntent().getStringExtra("lockName");
		lockNameView.setText(lockName);

		listView = (ListView) findViewById(R.id.user_list);
		listView.setOnItemClickListener(this);

		asyncClient = new AsyncHttpClient();

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_red_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		refreshLayout.setOnRefreshListener(this);

		// The Handler is created on the UI thread, so the network callbacks reach the views only
		// through these message codes.
		handler = new Handler() {
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				// By the time 4182 arrives, userList has already been replaced with the parsed
				// response.
				case 4182:
					refreshLayout.setRefreshing(false);
					refreshing = false;
					onPhonePermissionGranted();
					break;
				case 4183:
					refreshing = false;
					refreshLayout.setRefreshing(false);
					break;
				}
			};
		};
		bindMessageHandler();
	}

	@Override
	protected void handleCommonMessage(Message msg) {
	}

	/**
	 * Posts the session id and lock serial; it returns nothing, and the result arrives only as
	 * message 4182 or 4183.
	 */
	private void bindMessageHandler() {
		RequestParams params = new RequestParams();
		params.put("sessionId", sessionId);
		params.put("lockId", lockSn);
		asyncClient.post(ApiUrls.LOCK_USER_LIST,
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String response = new String(responseBody);
						// Each success replaces the whole list rather than merging into it.
						userList = ResponseParser.parseKeyInfoList(response);
						handler.sendEmptyMessage(4182);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						handler.sendEmptyMessage(4183);

					}
				});

	}

	/**
	 * The first successful load creates the adapter around userList; later loads pass the new list
	 * to the existing adapter through a(...).
	 */
	private void onPhonePermissionGranted() {
		if (adapter == null) {
			adapter = new KeyListAdapter(this, userList);
			listView.setAdapter(adapter);
		} else {
			adapter.a(userList);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position indexes userList directly, so the adapter rows must stay in the same
		// order as userList.
		KeyInfo keyInfo = userList.get(position);
		ToastUtils.openKeyDetail(UserListActivity.this, lockSn, lockName,
				lockType, keyInfo);
	}

	@Override
	protected void onRestart() {
		// Refetches every time the activity comes back from being stopped, for example after the
		// key detail screen closes; this path does not check or set refreshing.
		bindMessageHandler();
		super.onRestart();
	}

	@Override
	public void onRefresh() {

		if (refreshing) {
			ToastUtils.showToast("正在刷新");
			refreshLayout.setRefreshing(false);

		} else {
			refreshing = true;
			bindMessageHandler();
		}
	}
}
