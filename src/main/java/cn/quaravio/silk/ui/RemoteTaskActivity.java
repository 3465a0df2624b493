/*
 * Shows the stored user's pending remote unlock requests as swipeable pages, one fragment per
 * message, with a row of grey dots and a white dot that slides to mark the current page. onCreate
 * binds the views first, then loads messages from RemoteMessageStore by the saved user id, closing
 * at once if there are none, then builds fragments, dots and the pager. onNewIntent reloads the
 * store and rebuilds the pages and dots, showing a toast and closing if the list is now empty. The
 * white dot's offset comes from pageWidth, the measured gap between the first two grey dots, and
 * is updated on each scroll callback.
 */
package cn.quaravio.silk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.GuideRemoteTaskAdapter;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.fragment.CurrentRemoteTaskFragment;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.db.RemoteMessageStore;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;
import cn.quaravio.silk.utils.StatusBarTinter;

import java.util.ArrayList;

/**
 * 远程操作Activity
 */
public class RemoteTaskActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager remoteViewPager;
    private GuideRemoteTaskAdapter pagerAdapter;
    private ArrayList<CurrentRemoteTaskFragment> fragments;
    private FragmentManager fragmentManager;
    /**
     * Latest list read from RemoteMessageStore; it is replaced on each reload and decides how many
     * pages and dots exist.
     */
    private ArrayList<RemoteMessage> remoteMessages;
    private String userUniqueId;
    private String sessionId;
    private LinearLayout itemContainer;
    private ImageView guideDot;
    /**
     * Pixel distance between the left edges of two neighbouring grey dots; it stays 0 until a
     * layout pass has measured them.
     */
    private int pageWidth;
    private int messageCount = 0;
    private RelativeLayout remindLayout;
    private TextView remindText;
    private int unusedCounter = 0;
    private RelativeLayout ignoreLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three setup calls must run in this order, because the later two use the views bound
        // by the first.
        setContentView(R.layout.activity_remote_task);
        onPhonePermissionGranted();
        onStoragePermissionGranted();
    }

    @Override
    protected void handleCommonMessage(Message msg) {
        //nothing
    }

    private void onPhonePermissionGranted() {
        // 添加沉浸式标题的支持
        StatusBarTinter tinter = new StatusBarTinter(this);
        tinter.setStatusBarColor(ContextCompat.getColor(this,R.color.statusvar_0));
        remoteViewPager = (ViewPager) findViewById(R.id.remote_task_viewpager);
        remoteViewPager.setVisibility(View.VISIBLE);
        itemContainer = (LinearLayout) findViewById(R.id.llContainer);
        guideDot = (ImageView) findViewById(R.id.guide_white_point);
        remindLayout = (RelativeLayout) findViewById(R.id.remote_remind_ly);
        remindText = (TextView) findViewById(R.id.remote_remind_content);
        ignoreLayout = (RelativeLayout) findViewById(R.id.remote_ignore);
        ignoreLayout.setOnClickListener(this);
    }

    private void onStoragePermissionGranted() {
        // The saved user id is the key for reading this user's remote messages.
        userUniqueId = PrefUtils.getString("user_unique_id");
        sessionId = PrefUtils.getString("user_session_id");
        remoteMessages = RemoteMessageStore.getRemoteMessages(userUniqueId);
        if (remoteMessages == null || remoteMessages.size() == 0) {
            // finish() does not stop this method, so the return keeps page building from running
            // on an empty or null list.
            finish();
            return;
        }
        messageCount = remoteMessages.size();
        onBluetoothPermissionGranted();
    }

    private void onBluetoothPermissionGranted() {
        fragmentManager = getSupportFragmentManager();
        //清理数据,以防止内存中存活
        if (fragments != null) {
            // Reusing and clearing the list keeps stale fragments from staying referenced if the
            // pages are built again.
            fragments.clear();
        } else {
            fragments = new ArrayList<>();
        }
        //创建fragment数据和指示灯数据
        for (int i = 0; i < remoteMessages.size(); i++) {
            //创建fragment
            CurrentRemoteTaskFragment cf = CurrentRemoteTaskFragment.newInstance(remoteMessages.get(i));
            fragments.add(cf);
            //添加指示灯
            ImageView view = new ImageView(this);
            view.setBackgroundResource(R.drawable.guide_grey_2_circle_shape_select);
            // -2 is WRAP_CONTENT; the 12 margin is in raw pixels and puts that much space between
            // neighbouring dots.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) {
                params.leftMargin = 12;
            }
            view.setLayoutParams(params);
            itemContainer.addView(view);
        }
        if (remoteMessages.size() != 0) {
            if (fragments.size() == 1) {//如果数量是1, 则不需要出现指示灯
                guideDot.setVisibility(View.GONE);
            } else {
                guideDot.setVisibility(View.VISIBLE);
            }
            //动态绘制并配置指示灯
            guideDot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (remoteMessages != null && remoteMessages.size() > 1) {
                        remindLayout.setVisibility(View.VISIBLE);
                        remindText.setText(remoteMessages.size() + "个远程开锁请求，滑动切换");
                        itemContainer.setVisibility(View.VISIBLE);
                        guideDot.setVisibility(View.VISIBLE);
                        guideDot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Example: dots 20px wide with a 12px margin give 32 - 0 = 32 for
                        // pageWidth.
                        pageWidth = itemContainer.getChildAt(1).getLeft() - itemContainer.getChildAt(0).getLeft();
                        streamToThePosition(0, 0);
                    } else {
                        guideDot.setVisibility(View.INVISIBLE);
                        itemContainer.setVisibility(View.INVISIBLE);
                        remindLayout.setVisibility(View.INVISIBLE);
                        guideDot.setVisibility(View.INVISIBLE);
                    }
                }
            });
            //使用数据
            pagerAdapter = new GuideRemoteTaskAdapter(fragmentManager, fragments, remoteViewPager);
            remoteViewPager.setAdapter(pagerAdapter);
            remoteViewPager.addOnPageChangeListener(pageChangeListener);
            remoteViewPager.setCurrentItem(0);
            // A limit equal to the page count keeps every fragment alive while swiping instead of
            // recreating it.
            remoteViewPager.setOffscreenPageLimit(remoteMessages.size());
        }
    }

    /**
     * 执行新的请求执行
     */
    public void bindMessageHandler() {
        // Runs from onNewIntent, so a new request shown while the screen is already open rebuilds
        // the pages from the store.
        remoteMessages = RemoteMessageStore.getRemoteMessages(userUniqueId);
        if (remoteMessages == null || remoteMessages.size() == 0) {
            ToastUtils.handleRemoteTasksCleared(this);
            finish();
            return;
        }
        //清理数据,以防止内存中存活
        fragments.clear();
        // Old dots are removed before new ones are added, so the dot count matches the new message
        // count.
        itemContainer.removeAllViews();
        //创建fragment数据和指示灯数据
        for (int i = 0; i < remoteMessages.size(); i++) {
            //创建fragment
            CurrentRemoteTaskFragment cf = CurrentRemoteTaskFragment.newInstance(remoteMessages.get(i));
            fragments.add(cf);
            //添加指示灯
            ImageView view = new ImageView(this);
            view.setBackgroundResource(R.drawable.guide_grey_2_circle_shape_select);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) {
                params.leftMargin = 12;
            }
            view.setLayoutParams(params);
            itemContainer.addView(view);
        }

        if (remoteMessages.size() != 0) {
            RemoteMessage message = remoteMessages.get(0);
            // With one page the indicator and hint are hidden here directly; no layout listener is
            // added.
            if (fragments.size() == 1) { //如果数量是1, 则不需要出现指示灯
                guideDot.setVisibility(View.GONE);
                itemContainer.setVisibility(View.INVISIBLE);
                remindLayout.setVisibility(View.INVISIBLE);
            } else {
                guideDot.setVisibility(View.VISIBLE);
                remindLayout.setVisibility(View.VISIBLE);
                remindText.setText(remoteMessages.size() + "个远程开锁请求，滑动切换");
                itemContainer.setVisibility(View.VISIBLE);
                // This listener removes itself on its first call and measures only when at least
                // two dots exist, because getChildAt(1) needs a second child.
                itemContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        itemContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (itemContainer.getChildCount() > 1) {
                            pageWidth = itemContainer.getChildAt(1).getLeft() - itemContainer.getChildAt(0).getLeft();
                            streamToThePosition(0, 0);
                        }
                    }
                });
            }
            fragmentManager = getSupportFragmentManager();
            //使用数据
            pagerAdapter = new GuideRemoteTaskAdapter(fragmentManager, fragments, remoteViewPager);
            remoteViewPager.setAdapter(pagerAdapter);
            remoteViewPager.addOnPageChangeListener(pageChangeListener);
            remoteViewPager.setCurrentItem(0);
            remoteViewPager.setOffscreenPageLimit(remoteMessages.size());
        }
    }

    //     滑动到某一页数
    private void streamToThePosition(int position, float positionOffset) {
        // The offset grows linearly across pages. Example: with pageWidth 32, page 1 scrolled
        // halfway (0.5) gives 32 * 1 + 32 * 0.5 = 48 pixels.
        int leftMargin = (int) (pageWidth * position + pageWidth * positionOffset);
        // The cast requires the white dot's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) guideDot.getLayoutParams();
        params.leftMargin = leftMargin;
        guideDot.setLayoutParams(params);
    }

    /**
     * The only work is in onPageScrolled, which the pager calls again and again during a drag, so
     * the white dot follows the finger.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position,
                                   float positionOffset, int positionOffsetPixels) {
            //得到该页的位置 position 0对应着第一页
            // 当前页面，及你点击滑动的页面
            // 当前页面偏移的百分比
            streamToThePosition(position, positionOffset);
        }

        // 页面改变后的回调函数
        @Override
        public void onPageSelected(int currentPage) {
        }

        // 页面滑动状态的改变
        @Override
        public void onPageScrollStateChanged(int state) {

            //state ==1的时候表示正在滑动 state==2的时候表示滑动完毕了 state==0的时候表示什么都没做就是停在那
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remote_ignore:
                // Sends the app's cancel-effect action so any receiver registered for it can
                // react, then closes the screen.
                sendBroadcast(new Intent("cn.quaravio.silk.SYSTEM_CANCEL_REMOTE_TASK_SPECIAL_EFFECT"));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reloads messages and rebuilds pages rather than creating a second screen.
        bindMessageHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
