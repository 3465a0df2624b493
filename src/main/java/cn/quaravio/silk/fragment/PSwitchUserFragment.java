/*
 * Lists lock users with the one tied to the current key marked, and reports the marked user's id
 * and name to a SwitchUserListener. onCreate keeps the argument list and key, onCreateView builds
 * the list and its adapter, and onActivityCreated marks the key's user and reports it once. Each
 * tap goes through switchUser, which hosts can also call directly with a new list and key.
 * lockUserId and userName hold the last matched user and are sent on every report, even when
 * nothing matched.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.quaravio.silk.R;
import cn.quaravio.silk.adapter.LockUserAdapter;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockUser;

import java.util.ArrayList;

public class PSwitchUserFragment extends BasePFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private RelativeLayout addUserLayout;
    private ListView userListView;
    private LockUserAdapter userAdapter;
    /**
     * Taken straight from the arguments rather than copied, so flag changes here alter that
     * deserialized list. switchUser can replace it.
     */
    private ArrayList<LockUser> users;
    /**
     * Starts as an empty LockUser, so it is non-null until switchUser is passed null.
     */
    private LockUser selectedUser = new LockUser();
    private KeyInfo keyInfo;
    private SwitchUserListener listener;
    private int lockUserId;
    /**
     * Name of the last matched user; null until a match happens.
     */
    private String userName;

    public interface SwitchUserListener {
        public void onAddUserRequested(boolean sendBle, boolean sendWeixin);

        public void onUserChanged(int lockUserId, String userName, boolean sendBle, boolean sendWeixin);
    }

    public PSwitchUserFragment() {
    }

    public void setListener(SwitchUserListener listener) {
        this.listener = listener;
    }

    public static PSwitchUserFragment newInstance(ArrayList<LockUser> users, KeyInfo keyInfo) {
        Bundle args = new Bundle();
        args.putSerializable("Key", keyInfo);
        args.putSerializable("UserList", users);
        PSwitchUserFragment fragment = new PSwitchUserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //默认选中的是当前使用的钥匙对应的用户
        updateSelection();
    }

    private void updateSelection() {
        // Starts from the key's id, so with no matching user the listener still gets that id while
        // userName stays null. With key id 4 and users 2 and 4, user 4 is flagged and its id and
        // name are reported.
        lockUserId = keyInfo.getLockUserId();
        for (LockUser r : users) {
            if (lockUserId == r.getLockUserId()) {
                r.setKeyToUser(true);
                selectedUser = r;
                lockUserId = r.getLockUserId();
                userName = r.getUserName();
            } else {
                r.setKeyToUser(false);
            }
        }
        userAdapter.updateUsers(users);
        // Reports with sendWeixin true on every screen setup, not only on taps.
        listener.onUserChanged(lockUserId, userName, false, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            KeyInfo info = (KeyInfo) getArguments().getSerializable("Key");
            ArrayList<LockUser> us = (ArrayList<LockUser>) getArguments().getSerializable("UserList");
            // A missing argument leaves that field null.
            if (info != null) {
                keyInfo = info;
            }
            if (us != null) {
                users = us;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pswitch_user, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        addUserLayout = (RelativeLayout) view.findViewById(R.id.add_user_ly);
        addUserLayout.setOnClickListener(this);
        userListView = (ListView) view.findViewById(R.id.p_lock_user_list);
        userListView.setOnItemClickListener(this);
        // The adapter is built on the users list from onCreate, so onCreate must have run first.
        userAdapter = new LockUserAdapter(getActivity(), users);
        userListView.setAdapter(userAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_user_ly:
                listener.onAddUserRequested(false, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        for (LockUser r : users) {
            r.setKeyToUser(false);
        }
        selectedUser = users.get(i);

        switchUser(users, selectedUser, keyInfo);
    }

    /**
     * Replaces the list and key, flags the user whose id equals lockUser's, and reports that user.
     * If lockUser is null or matches nothing, every user is unflagged and the previous lockUserId
     * and userName are reported again.
     */
    public void switchUser(ArrayList<LockUser> list, LockUser lockUser, KeyInfo info) {
        this.users = list;
        this.keyInfo = info;
        selectedUser = lockUser;
        for (LockUser r : list) {
            if (selectedUser != null && selectedUser.getLockUserId() == r.getLockUserId()) {
                r.setKeyToUser(true);
                lockUserId = r.getLockUserId();
                userName = r.getUserName();
            } else {
                r.setKeyToUser(false);
            }
        }
        userAdapter.updateUsers(list);
        listener.onUserChanged(lockUserId, userName, false, true);
    }

}
