/*
 * Shows the user's notices in a pull-to-refresh list that pages through a server endpoint, with a
 * local cache so earlier notices show before the network answers. onCreate fills the list from
 * PromptStore, then starts a refresh whose pull-down callback calls loadPromptPage; the HTTP
 * response is parsed and posted to messageHandler, which replaces the list (refresh) or appends to
 * it (load more) and updates the adapter. The paging fields page, loadState, isLoading and
 * noMoreData are shared between the pull callbacks and that handler, and each request's outcome
 * resets them there. When the user leaves by the back key, back press or back image, and the list
 * is not empty, markNoticesRead reports the notices as read and updates the cache.
 */
package cn.quaravio.silk.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.bean.Prompt;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.db.PromptStore;
import cn.quaravio.silk.frame.BaseActivity;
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

/**
 * 消息展示
 *
 */
public class NotiListActivity  extends BaseActivity implements View.OnClickListener ,
        PullToRefreshBase.OnRefreshListener2{

    private PullToRefreshListView refreshListView;
    private PromptAdapter promptAdapter;
    private ListView listView;
    ArrayList<Prompt> promptList = new ArrayList<Prompt>();
    private ImageView backImageView;
    private AlertDialog dialog25 = null;
    /**
     * Page number sent by the next request; a refresh resets it to 1, and each handled response
     * decides whether it advances.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * These three values record which kind of request is in flight so the handler knows whether to
     * replace or append the data it receives.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_REFRESH = 1;
    private final int STATE_LOAD_MORE = 2;
    private int loadState = STATE_IDLE;
    /**
     * isLoading is set only by a pull-down refresh and cleared when a response or failure is
     * handled; noMoreData is set when a response returns fewer than pageSize items.
     */
    private boolean isLoading,noMoreData;
    private LinearLayout emptyLayout;
    private String sessionId;
    /**
     * True after a response with zero items; it suppresses the no-more-data toast while the empty
     * layout is already showing.
     */
    private boolean isListEmpty;
    /**
     * An empty value means requests carry no lockId parameter; onNewIntent can replace it with a
     * non-empty extra.
     */
    private String lockSn ="";
    private String userId ="";
    /**
     * Stays true until the first refresh succeeds, so the cached list shown on open is not
     * reported as read by that first refresh.
     */
    private boolean isFirstLoad = true;
    private AsyncHttpClient requestClient;
    // 处理请求数据的Handler
    private Handler messageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti_list);
        setLoadingState(findViewById(R.id.common_back),true);
        setTitleText(R.string.noti_list);
        bindBackButton();
        requestClient = new AsyncHttpClient();

        // Both values come from preferences; userId keys the local cache and sessionId is sent
        // with every request.
        userId = PrefUtils.getString("user_unique_id");
        sessionId = PrefUtils.getString("user_session_id");
        /**
         * 初始化消息列表
         */
        ArrayList<Prompt> onPrompts = PromptStore.loadPrompts(userId);
        // The cache replaces the initial empty list only when it holds at least one item.
        if(onPrompts!= null && onPrompts.size()!=0){
            promptList = onPrompts;
        }
        refreshListView = (PullToRefreshListView)findViewById(R.id.list_noti);
        // BOTH lets the header trigger onPullDownToRefresh and the footer trigger
        // onPullUpToRefresh.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.setOnRefreshListener(this);
        setupRefreshLabels(refreshListView);
        backImageView = (ImageView)findViewById(R.id.durian_back_image);
        backImageView.setOnClickListener(this);
        promptAdapter = new PromptAdapter();
        listView = refreshListView.getRefreshableView();
        listView.setAdapter(promptAdapter);

        emptyLayout = (LinearLayout) findViewById(R.id.empty_notic_ly);
        emptyLayout.setVisibility(View.GONE);

        // Built with the no-argument constructor in onCreate, so it is bound to the main thread's
        // looper and can touch the views. Message 4140 carries a parsed list and 4141 marks a
        // failed request.
        messageHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what){
                    case 4140:
                        ArrayList<Prompt> temps = (ArrayList<Prompt>)msg.obj;
                        int tempSize = temps.size();
                        // Uses the size of this response alone, in both the refresh and the
                        // load-more branch.
                        updateEmptyView(tempSize);

                        if(loadState==STATE_REFRESH){
                            //刷新
                            if (tempSize < pageSize) {
                                noMoreData = true;
                            } else {
                                noMoreData = false;
                            }
                            // Always advances after a refresh, so the next pull-up asks for page 2
                            // whatever the size of page 1.
                            page ++;
                            completeRefreshDelayed(refreshListView);
                            loadState = STATE_IDLE;
                            isLoading = false;
                            promptList = temps;
                            promptAdapter.refresh();
                            isFirstLoad = false;
                            // Only refreshed first pages are written to the cache; pages appended
                            // by load more are not saved here.
                            PromptStore.savePrompts(userId,temps);
                        }else if(loadState == STATE_LOAD_MORE){
                            // Here page advances only for a full page: 20 items move page from 2
                            // to 3, while 7 items keep it at 2 and set noMoreData.
                            if(tempSize < pageSize){
                                noMoreData = true;
                            }else{
                                page ++;
                                noMoreData = false;
                            }
                            completeRefreshDelayed(refreshListView);
                            loadState = STATE_IDLE;
                            isLoading = false;
                            // When the last item already shown and the first new item have equal
                            // date labels, the new item gets position value 1 before being
                            // appended. The adapter chooses whether to show the date header by
                            // comparing this value with Prompt's position constants.
                            if(temps.size() != 0){
                                int pSize = promptList.size();
                                if(pSize != 0){
                                    String tt = promptList.get(pSize-1).getTimeTt();
                                    String ttTmp = temps.get(0).getTimeTt();
                                    if(tt.equals(ttTmp)){
                                        temps.get(0).setPosInui(1);
                                    }
                                }
                                promptList.addAll(temps);
                                promptAdapter.refresh();
                            }
                        }
                        break;
                    case 4141:
                        // Failure only ends the spinner and clears the loading state; the list and
                        // page number stay as they were.
                        completeRefreshDelayed(refreshListView);
                        loadState = STATE_IDLE;
                        isLoading = false;
                        ToastUtils.show("刷新失败..");
                        break;
                }
            }
        };
        if(NetworkUtils.isConnected()){
            // setRefreshing(true) starts the header refresh, which the library reports through
            // onPullDownToRefresh, so the first network load goes through the same path as a
            // manual pull after a 700 ms delay.
            refreshListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshListView.setRefreshing(true);
                }
            }, 700);
        }else{
            ToastUtils.show("网络连接异常");
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every return to the screen, not only at creation.
        checkMobileNetworkStatus();
    }

    @Override
    protected void handleCommonMessage(Message msg) {
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        if(!isLoading){
            // Before reloading, the current list is reported as read, except on the first load, as
            // isFirstLoad guards.
            if(promptList != null && promptList.size()!=0 ){
                if(!isFirstLoad){
                    markNoticesRead(promptList);
                }
            }
            // A refresh always restarts from page 1 with 20 items; loadState is set after the call
            // because the response arrives later through the handler.
            pageSize = 20;
            page = 1;
            isLoading = true;
            updateLastUpdatedTime(refreshListView);
            loadPromptPage(page, pageSize);
            loadState = STATE_REFRESH;
        }else{
            // A second pull while loading only shows a toast and closes the header again.
            ToastUtils.show("刷新中..");
            completeRefreshDelayed(refreshListView);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // With noMoreData set, the footer just closes; the toast is skipped when the empty layout
        // is already visible.
        if(noMoreData && !isLoading){
            //没有更多数据
            if(!isListEmpty){
                ToastUtils.show("暂无更多");
            }
            isLoading= false;
            completeRefreshDelayed(refreshListView);
        }else{
            if(isLoading){
                ToastUtils.show("刷新中..");
                completeRefreshDelayed(refreshListView);
            }else{
                // Requests the page number left by the last handled response, and isLoading is not
                // set on this path.
                loadState = STATE_LOAD_MORE;
                loadPromptPage(page, pageSize);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String lockId = intent.getStringExtra("lockSn");
        // Null or empty extras keep the previous lockSn value, so the filter persists across
        // intents until a new non-empty value arrives.
        if(lockId != null && !lockId.equals("")){
           lockSn = lockId;
        }
    }

    /**
     * 更新空页面
     */
    private void updateEmptyView(int tempSize) {
        // Zero items shows the empty layout and sets isListEmpty, which onPullUpToRefresh reads.
        if(tempSize == 0){
            //空页面
            isListEmpty = true;
            emptyLayout.setVisibility(View.VISIBLE);
        }else{
            isListEmpty = false;
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Waits one second before closing the header or footer, so the spinner stays visible at least
     * that long even when the result is immediate.
     */
    private void completeRefreshDelayed(final PullToRefreshListView refreshView) {
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.onRefreshComplete();
            }
        }, 1000);
    }

    private void setupRefreshLabels(PullToRefreshListView listView) {
        // The first proxy covers only the header (start) and the second only the footer (end), so
        // each gets its own pull and release labels.
        ILoadingLayout header = listView.getLoadingLayoutProxy(true, false);
        header.setPullLabel("下拉刷新...");
        header.setTextTypeface(Typeface.DEFAULT);
        header.setReleaseLabel("放开立即刷新...");
        header.setRefreshingLabel("正在刷新...");
        ILoadingLayout footer = listView.getLoadingLayoutProxy(false, true);
        footer.setPullLabel("上拉加载更多...");
        footer.setReleaseLabel("放开加载更多...");
        footer.setTextTypeface(Typeface.DEFAULT);
    }

    /**
     * Formats the current time with date, time and abbreviations, and sets it as the last-updated
     * label on the loading layouts.
     */
    private void updateLastUpdatedTime(PullToRefreshBase refreshView) {
        String label = DateUtils.formatDateTime(
                getApplicationContext(),
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    }

    /**
     * 加载消息列表
     */
    private void loadPromptPage(int page,int pageSize){
        // When offline, no request is sent; the loading flag and spinner are reset here because
        // the handler will get no message.
        if(NetworkUtils.isConnected()){
            RequestParams params = new RequestParams();
            params.put("sessionId",sessionId);
            params.put("page",page);
            params.put("pageSize",pageSize);
            // lockId is sent only when onNewIntent has stored a non-empty value.
            if(!"".equals(lockSn)){
                params.put("lockId",lockSn);
            }

            // Passing this as the request context lets onDestroy cancel it through cancelRequests.
            requestClient.get(this, ApiUrls.NOTICE_LIST_URL, params,new AsyncHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String info = new String(responseBody);
                    // A response with an empty body posts no message to the handler.
                    if(info!=null && !"".equals(info)){
                        // Parsing happens in this callback; only the resulting list crosses to the
                        // handler.
                        ArrayList<Prompt> temps = ResponseParser.parsePrompts(info,userId);
                        Message message = new Message();
                        message.obj = temps;
                        message.what = 4140;
                        messageHandler.sendMessage(message);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
                    messageHandler.sendEmptyMessage(4141);
                }
            });
        }else{
            ToastUtils.show("网络连接异常");
            isLoading = false;
            completeRefreshDelayed(refreshListView);
        }
    }

    /**
     * Needs a non-empty list, since it reads the first item; every caller checks that first. Only
     * that item's id is sent, and the response is not inspected.
     */
    private void markNoticesRead(ArrayList<Prompt> temps){
            int nid = temps.get(0).getId();
            RequestParams params = new RequestParams();
            params.put("sessionId",sessionId);
            params.put("nid",nid);
            requestClient.get(ApiUrls.NOTICE_READ_URL, params,new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    new String(responseBody);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
                }
            });
        // The local store is updated with the whole list right away, whatever the server later
        // answers.
        PromptStore.updatePrompts(temps);
    }

    /**
     * 消息列表adapter
     */
    class PromptAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return promptList.size();
        }

        @Override
        public Object getItem(int position) {
            return promptList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated once per row and their children are cached in a ViewHolder stored
            // as the tag; recycled rows reuse it.
            if(convertView == null){
                holder = new ViewHolder();

                convertView =  LayoutInflater.from(NotiListActivity.this).inflate(R.layout.item_noti_list,null);
                holder.timeLayout = (LinearLayout)convertView.findViewById(R.id.notic_time_ly);
                holder.paddingLayout = (LinearLayout)convertView.findViewById(R.id.notic_padding_ly);
                holder.typeView = (TextView)convertView.findViewById(R.id.noti_type);
                holder.digestView = (TextView)convertView.findViewById(R.id.noti_digest);
                holder.icon = (TextView)convertView.findViewById(R.id.notic_icon);
                holder.timeClockView = (TextView)convertView.findViewById(R.id.notic_tc);
                holder.dateView = (TextView)convertView.findViewById(R.id.notic_tt);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            Prompt prompt = promptList.get(position);

            // Only the first row shows the top padding; recycled rows must hide it again, so both
            // branches are set.
            if(position == 0){
                holder.paddingLayout.setVisibility(View.VISIBLE);
            }else{
                holder.paddingLayout.setVisibility(View.GONE);
            }

            // HEAD and SINGLE positions show the date header, BODY and END hide it; for any other
            // value the row keeps whatever visibility its recycled view had.
            if(prompt.getPosInui() == prompt.getPOSITION_HEAD()){
                holder.timeLayout.setVisibility(View.VISIBLE);
            }else if (prompt.getPosInui() == prompt.getPOSITION_BODY()) {
                holder.timeLayout.setVisibility(View.GONE);
            }else if(prompt.getPosInui() == prompt.getPOSITION_END()){
                holder.timeLayout.setVisibility(View.GONE);
            }else if(prompt.getPosInui() == prompt.getPOSITION_SINGLE()){
                holder.timeLayout.setVisibility(View.VISIBLE);
            }

            // Rows whose date label equals this fixed string get the blue dot and darker date
            // color; all other labels get the gray dot.
            if(prompt.getTimeTt().equals("今天")){
                holder.icon.setBackground(getResources().getDrawable(R.drawable.light_blue_color_circle_widget));
                holder.dateView.setTextColor(getResources().getColor(R.color.color_333333));
            }else{
                holder.icon.setBackground(getResources().getDrawable(R.drawable.btn_circle_gray_shape));
                holder.dateView.setTextColor(getResources().getColor(R.color.color_666666));
            }

            // Read rows are drawn in light gray and unread rows in dark text; each branch sets all
            // three colors because rows are reused.
            if(prompt.isRead()){
                holder.typeView.setTextColor(getResources().getColor(R.color.color_a8a8a8));
                holder.digestView.setTextColor(getResources().getColor(R.color.color_a8a8a8));
                holder.timeClockView.setTextColor(getResources().getColor(R.color.color_a8a8a8));
            }else{
                holder.timeClockView.setTextColor(getResources().getColor(R.color.color_333333));
                holder.typeView.setTextColor(getResources().getColor(R.color.color_333333));
                holder.digestView.setTextColor(getResources().getColor(R.color.color_333333));
            }
            holder.typeView.setText(prompt.getTitle());
            // Concatenating with an empty string turns a null content into the text null instead
            // of passing null to setText.
            holder.digestView.setText(""+prompt.getContent());
            holder.timeClockView.setText(prompt.getTimeTc());
            holder.dateView.setText(prompt.getTimeTt());
            return convertView;
        }

        /**
         * Called by the handler after promptList is replaced or extended, so the list view redraws
         * from the new data.
         */
        public void refresh(){
            notifyDataSetChanged();
        }

        class ViewHolder{
            LinearLayout timeLayout;
            LinearLayout paddingLayout;
            TextView typeView;
            TextView digestView;
            TextView icon;
            TextView timeClockView;
            TextView dateView;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reports a non-empty list as read before the activity finishes; an empty
        // list just finishes.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(promptList != null && promptList.size() != 0 ){
                markNoticesRead(promptList);
            }else{
                finish();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancels in-flight requests started with this context and drops pending handler messages
        // and callbacks, so no late response updates a destroyed screen.
        requestClient.cancelRequests(this, true);
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Same exit rule as the back key: report the list as read when it has items, then finish.
        if(promptList != null && promptList.size() != 0 ){
            markNoticesRead(promptList);
            finish();
            super.onBackPressed();
        }else{
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            // The back image follows the same rule; an empty list finishes without any request.
            case R.id.durian_back_image:
                if(promptList != null && promptList.size() != 0 ){
                    markNoticesRead(promptList);
                    finish();
                }else{
                    finish();
                }
                break;
        }
    }
}
