/*
 * Shows the lock users handed in through the fragment arguments or setUsers, and reports taps to
 * an OnUserListActionListener set by the host. Each refresh first takes a placeholder user off the
 * front of the shared users list, records that in hasDefaultUser, and then shows either the empty
 * layout or the list. The placeholder is removed before the adapter gets the list, so item clicks
 * add one back to the position. The listener then receives an index into the caller's full list.
 * setListener must be called before onActivityCreated, because updateView calls the listener
 * directly.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.UserListAdapter;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.LockUserOpt;

import java.util.ArrayList;
import java.util.Comparator;

/**********************************************************
 * 用户管理列表界面
 **********************************************************/
public class PUserListFragment extends BasePFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final String logTag = PUserListFragment.class.getSimpleName();

    /* 数据 */
    private ArrayList<LockUser> users = new ArrayList<>();
    /**
     * True when the last updateView removed the placeholder from the front of users; onItemClick
     * uses it to shift row positions by one.
     */
    private boolean hasDefaultUser;
    /**
     * Created in initViews from users, then refilled through setData on each non-empty updateView.
     */
    private UserListAdapter adapter;

    /* 控件 */
    private LinearLayout addUserLayout;
    private RelativeLayout emptyLayout;
    private ListView listView;


    /* 监听器 */
    private OnUserListActionListener listener;

    public interface OnUserListActionListener {
        void onAddUserClicked();

        void onUserOptionSelected(LockUserOpt opt, int index, boolean canAddManager, boolean canRestoreManager);

        /**
         * Called on every updateView, with true when no users remain once the placeholder has been
         * removed.
         */
        void onEmptyStateChanged(boolean isEmpty);
    }

    /**
     * 设置按钮监听器
     *
     * @param listener
     */
    public void setListener(OnUserListActionListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the list as a Serializable under "LockUsers"; onCreate copies its items one by one
     * into users.
     */
    public static PUserListFragment newInstance(ArrayList<LockUser> users) {
        PUserListFragment f = new PUserListFragment();
        Bundle b = new Bundle();
        b.putSerializable("LockUsers", users);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views and adapter built in initViews exist before
        // updateView touches them.
        updateView();
    }

    private void updateView() {
        //移除默认用户
        removeDefaultUser(users);
        // Checked after removal, so a list holding only the placeholder counts as empty: its size
        // goes from 1 to 0 and the empty layout shows.
        if (users.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            listener.onEmptyStateChanged(true);
        } else {
            adapter.setData(users);
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            listener.onEmptyStateChanged(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Unchecked cast; newInstance stores an ArrayList<LockUser> under this key, and a
            // missing key leaves users empty.
            ArrayList<LockUser> tt = (ArrayList<LockUser>) getArguments().getSerializable("LockUsers");
            if (tt != null) {
                for (LockUser u : tt) {
                    users.add(u);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(logTag, "onCreateView");
        View fragmentView = inflater.inflate(R.layout.fragment_puser_list, container, false);
        initViews(fragmentView);
        return fragmentView;
    }

    /**
     * 更新列表
     */
    public void setUsers(ArrayList<LockUser> list) {
        Log.i(logTag, "加载数据");
        // list must be non-null. Because updateView touches the views, this must only be called
        // after onCreateView.
        users.clear();
        for (LockUser user : list) {
            users.add(user);
        }
        updateView();
    }

    /**
     * 移除默认用户
     *
     * @param users
     */
    private void removeDefaultUser(ArrayList<LockUser> users) {
        // Reset first, so a true left over from an earlier call cannot shift indexes when no
        // placeholder is present now.
        hasDefaultUser = false;
        if (users != null && users.size() != 0) {
            LockUser user = users.get(0);
            // Only the first element is checked, and all five conditions must hold; a user with
            // this name and one card stays in the list.
            if (user.getUserName().equals("默认用户")
                    && user.getCardCount() == 0 && user.getFingerCount() == 0
                    && user.getPhoneCount() == 0 && !user.isPwdEnable()) {
                users.remove(0);
                hasDefaultUser = true;
            }
        }
    }

    /**
     * 初始化控件
     *
     * @param fragmentView
     */
    private void initViews(View fragmentView) {
        emptyLayout = (RelativeLayout) fragmentView.findViewById(R.id.empty_user_ly);
        addUserLayout = (LinearLayout) fragmentView.findViewById(R.id.add_user_ly);
        listView = (ListView) fragmentView.findViewById(R.id.user_list_ly);
        adapter = new UserListAdapter(getActivity(), users);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        addUserLayout.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LockUser user = users.get(position);
        int index = position;
        if (hasDefaultUser) {
            // Example: with the placeholder removed, tapping row 0 sends index 1, because the
            // placeholder held index 0 in the caller's list.
            index++;
        }
        listener.onUserOptionSelected(LockUserOpt.USER_DETAIL, index, false, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the add-user layout is registered with this click listener, in initViews.
            case R.id.add_user_ly:
                listener.onAddUserClicked();
                break;
        }
    }

    /**
     * 用户排序
     */
    private Comparator userComparator = new Comparator() {
        // Casts both arguments to LockUser and passes them to compareUsers.
        @Override
        public int compare(Object o1, Object o2) {
            return compareUsers((LockUser) o1, (LockUser) o2);
        }

        public int compareUsers(LockUser u1, LockUser u2) {
            //根据用户ID进行排序
            if (u1.getLockUserId() < u2.getLockUserId()) {
                // Returns -1 only when the first user's ID is smaller, and 1 in every other case,
                // equal IDs included.
                return -1;
            } else {
                return 1;
            }
        }
    };
}
