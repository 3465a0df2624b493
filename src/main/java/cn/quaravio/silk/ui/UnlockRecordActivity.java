/*
 * Shows a lock's unlock history as a paged list that loads more on pull-up and reloads from page
 * one on pull-down. Both pulls call requestRecords. Its HTTP callbacks post code 4138 with the
 * parsed records, or 4139 on failure, to a Handler. The Handler updates page, noMore and the
 * adapter according to requestMode. While a request is out, the loading and requestMode fields
 * turn away new pulls, and finishRefresh closes the pull header after a delay. A record list
 * passed in the intent is shown first, and a successful non-empty refresh saves the raw response
 * to a file keyed by user and lock.
 */
package cn.quaravio.silk.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.UnlockRecordAdapter;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.bean.UnlockRecord;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.NetworkUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class UnlockRecordActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2 {

    private PullToRefreshListView listView;
    private UnlockRecordAdapter adapter;
    /**
     * Starts empty and is replaced by the intent's list only when that list is non-null and
     * non-empty; the adapter is built on this reference.
     */
    private ArrayList<UnlockRecord> records = new ArrayList<>();
    /**
     * Page size sent with each request; a reply shorter than this marks the end of the data.
     */
    private int pageSize = 20;
    /**
     * 1-based page number for the next request: a refresh resets it to 1, and the handler moves it
     * forward after each full page.
     */
    private int page = 1;
    private String lockId = "";
    /**
     * Set from the start of a pull-down until its reply or failure is handled; while set, further
     * pulls only show a toast and close the header.
     */
    private boolean loading;
    /**
     * Set when the last reply held fewer than pageSize records; pull-up then stops requesting.
     */
    private boolean noMore;
    private ImageView backImage;

    private RelativeLayout emptyLayout;
    /**
     * True while the empty-state layout is shown, which suppresses the "暂无更多" toast on pull-up.
     */
    private boolean noMoreShown;
    private String sessionId;
    private Handler handler;
    private AsyncHttpClient httpClient;

    /**
     * requestMode tells the handler whether a reply replaces the list (modeRefresh) or extends it
     * (modeLoadMore); each handled reply sets it back to modeIdle.
     */
    private final int modeIdle = 0;
    private final int modeRefresh = 1;
    private final int modeLoadMore = 2;
    private int requestMode = modeIdle;
    private String userId = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_record);
        setLoadingState(findViewById(R.id.common_back),true);
        bindBackButton();
        setTitleText(R.string.unlock_record);
        userId =  PrefUtils.getString("user_unique_id");
        backImage = (ImageView) findViewById(R.id.durian_back_image);
        listView = (PullToRefreshListView) findViewById(R.id.lv_unlock_record);

        // BOTH enables pull-down (onPullDownToRefresh) and pull-up (onPullUpToRefresh) on the same
        // list.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        httpClient = new AsyncHttpClient();
        lockId = getIntent().getStringExtra("lockId");
        sessionId =  PrefUtils.getString("user_session_id");

        emptyLayout = (RelativeLayout) findViewById(R.id.empty_unrecord_ly);
        emptyLayout.setVisibility(View.GONE);
        // Records handed over by the caller, shown before the first network reply arrives.
        @SuppressWarnings("unchecked")
        ArrayList<UnlockRecord> recordList = (ArrayList<UnlockRecord>) getIntent().getSerializableExtra("record");
        if (recordList != null && recordList.size() != 0)
            records = recordList;
        adapter = new UnlockRecordAdapter(this, records);
        listView.setAdapter(adapter);

        configLabels(listView);
        // Code 4138 with a non-null list updates the list. Code 4139 from onFailure only ends the
        // request. Every other code falls to default.
        handler = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                // Null for 4139, which is sent as an empty message, so a failure only runs the
                // reset block below.
                ArrayList<UnlockRecord> records = (ArrayList<UnlockRecord>) msg.obj;
                if (msg.what == 4139) {
                    finishRefresh(listView);
                    requestMode = modeIdle;
                    loading = false;
                }
                if (records != null) {
                    int count = records.size();
                    switch (msg.what) {
                        case 4138:
                            // Refresh: page was 1, so page++ makes the next pull-up ask for page
                            // 2. With pageSize 20, a reply of 20 records leaves noMore false; a
                            // reply of 7 sets it true, so later pull-ups stop.
                            if (requestMode == modeRefresh) {
                                updateEmptyState(count);
                                if (count < pageSize)
                                    noMore = true;
                                else
                                    noMore = false;
                                page++;
                                finishRefresh(listView);
                                requestMode = modeIdle;
                                loading = false;
                                adapter.setRecords(records);
                            } else if (requestMode == modeLoadMore) {
                                if (count < pageSize)
                                    noMore = true;
                                else {
                                    page++;
                                    noMore = false;
                                }
                                finishRefresh(listView);
                                requestMode = modeIdle;
                                loading = false;
                                adapter.addRecords(records);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // The delayed setRefreshing(true) opens the header and makes the library call
        // onPullDownToRefresh, so the first page loads through the same path as a manual pull;
        // offline, nothing is started.
        if (NetworkUtils.isConnected()) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setRefreshing(true);
                }
            }, 700);

        }

    }

    @Override
    protected void handleCommonMessage(Message msg) {

    }
    @Override
    protected void onResume() {
        super.onResume();
        checkMobileNetworkStatus();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Resets paging and marks loading before asking for page 1. requestMode is assigned after
        // requestRecords returns, which still comes before the reply because the HTTP callbacks
        // arrive later on the main thread.
        if (!loading) {
            pageSize = 20;
            page = 1;
            loading = true;
            updateLastUpdated(listView);
            requestRecords(page, pageSize);
            requestMode = modeRefresh;
        } else {
            ToastUtils.show("刷新中..");
            finishRefresh(listView);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Three cases: the end of the data has been reached and nothing is loading, a pull-down is
        // still in flight, or a normal load of the current page.
        if (noMore && !loading) {
            if (!noMoreShown) {
                ToastUtils.show("暂无更多");
            }
            loading = false;
            finishRefresh(listView);
        } else if (loading) {
            ToastUtils.show("刷新中..");
            finishRefresh(listView);
        } else {
            // Marks the reply as one to append rather than one that replaces the list.
            requestMode = modeLoadMore;
            requestRecords(page, pageSize);
        }
    }

    /**
     * Called only for refresh replies: zero records shows the empty layout and sets noMoreShown,
     * and any other count hides it.
     */
    private void updateEmptyState(int count) {
        if(count == 0){
            noMoreShown = true;
            emptyLayout.setVisibility(View.VISIBLE);
        }else{
            noMoreShown = false;
            emptyLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Offline, the pull ends here and no message reaches the handler, so loading is cleared
     * directly.
     */
    private void requestRecords(int page, int pageSize) {
        if (!NetworkUtils.isConnected()) {
            loading = false;
            ToastUtils.show("网络连接异常");
            finishRefresh(listView);
        } else {
            RequestParams params = new RequestParams();
            params.put("sessionId", sessionId);
            params.put("lockId", lockId);
            params.put("page", page);
            params.put("pageSize", pageSize);

            httpClient.get(this,
                    ApiUrls.UNLOCK_RECORD_URL, params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                               byte[] responseBody) {
                            String jsonResponse = new String(responseBody);
                            if (jsonResponse == null && jsonResponse.equals(""))
                                return;
                            // A refresh that returns records also writes the raw JSON to a file
                            // named from userId, lockId and "_record.txt"; user "u1" and lock "L9"
                            // give "u1L9_record.txt".
                            ArrayList<UnlockRecord> records = ResponseParser.parseUnlockRecords(jsonResponse);
                            if(requestMode == modeRefresh && records.size()!=0){
                                FileUtils.writeFile(UnlockRecordActivity.this,userId+lockId+"_record.txt",jsonResponse);
                            }
                            // The parsed list reaches the handler as msg.obj under code 4138.
                            Message msg = new Message();
                            msg.obj = records;
                            msg.what = 4138;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            // An empty 4139 makes the handler close the header and clear loading
                            // without touching the list.
                            handler.sendEmptyMessage(4139);
                        }
                    });
        }
    }

    /**
     * Completes the pull animation one second after the call; success, failure, offline and
     * rejected pulls all end here so the header closes.
     */
    private void finishRefresh(final PullToRefreshListView pullToRefreshListView) {
        pullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefreshListView.onRefreshComplete();
            }
        }, 1000);
    }

    /**
     * Sets the header (start) and footer (end) loading texts separately: refresh wording at the
     * top, load-more wording at the bottom.
     */
    private void configLabels(PullToRefreshListView listView) {
        ILoadingLayout pullDownLabel = listView.getLoadingLayoutProxy(true, false);
        pullDownLabel.setPullLabel("下拉刷新...");
        pullDownLabel.setTextTypeface(Typeface.DEFAULT);
        pullDownLabel.setReleaseLabel("放开立即刷新...");
        pullDownLabel.setRefreshingLabel("正在刷新...");

        ILoadingLayout pullUpLabel = listView.getLoadingLayoutProxy(false, true);
        pullUpLabel.setPullLabel("上拉加载更多...");
        pullUpLabel.setTextTypeface(Typeface.DEFAULT);
        pullUpLabel.setReleaseLabel("放开加载更多...");
        pullUpLabel.setRefreshingLabel("正在加载...");
    }

    private void updateLastUpdated(PullToRefreshBase refreshView) {
        // Update the LastUpdatedLabel
        String label = DateUtils.formatDateTime(this.getApplicationContext(),
                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        // The no-argument proxy applies the label to both the header and footer layouts.
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    }
}
