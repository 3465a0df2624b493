/*
 * Lets the user pick which lock user a key is assigned to, and passes each step of that assignment
 * to a SelectUserListener. onCreate copies the argument users, preselects the first one and
 * schedules an automatic authorization 500 ms later. onActivityCreated then shapes the layout by
 * key type and refreshes the list and finish button through updateState. List taps mark one user
 * and either authorize at once or, for key type "5", wait for the finish button, which picks an
 * AuthOpt by key type. showUsers lets the host replace the list and key later, and the listener
 * must be set before any of these run, since none of them check it for null.
 */
package cn.quaravio.silk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.adapter.LockUserAdapter;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.LockInfoUtils;
import cn.quaravio.silk.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class PSelectUserToAddFragment extends BasePFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private final String tag = PSelectUserToAddFragment.class.getSimpleName();
    private RelativeLayout addUserLayout;
    private ListView userListView;
    private LockUserAdapter userAdapter;
    private TextView finishButton;
    /**
     * Users shown in the list. The same list object is given to the adapter in initViews and
     * handed to it again through updateUsers after every change.
     */
    private ArrayList<LockUser> users = new ArrayList<>();
    /**
     * The user the key is being assigned to. It is set from the first argument user, a list tap or
     * a match in showUsers, and stays null until one of these happens.
     */
    private LockUser selectedUser;
    private SelectUserListener listener;
    /**
     * Key being assigned. It is replaced by the argument key or by showUsers, and its lockUserId
     * is rewritten whenever the selection changes.
     */
    private KeyInfo keyInfo = new KeyInfo();
    private Handler handler;
    private final int maxUsers = 200;
    /**
     * True when showUsers finds a user that already holds this key. updateState then enables the
     * finish button if the key is in neither special manage state.
     */
    private boolean keyToUserSelected = false;
    private ImageView backImage;
    private View placeholderView;
    private TextView keyTypeHintView;
    /**
     * Id passed to showUsers. updateState writes it into a type "2" key before resending the key
     * command after a successful assignment.
     */
    private int lockUserId;
    private View dialogView;
    private Dialog keyUserDialog;

    public PSelectUserToAddFragment() {
    }

    public interface SelectUserListener {
        public void onAddUserClicked(boolean sendBle, boolean sendWeixin);

        public void onAuthSelected(LockUser lockUser, KeyInfo keyInfo, boolean sendBle, boolean sendWeixin);

        public void onAuthRequested(LockUser lockUser, KeyInfo keyInfo, AuthOpt opt,
                                    boolean sendBle, boolean sendWeixin);
    }

    /**
     * Stores the key and list as Serializable under "Key" and "UserList", the names onCreate reads
     * back.
     */
    public static PSelectUserToAddFragment newInstance(ArrayList<LockUser> users, KeyInfo keyInfo) {
        PSelectUserToAddFragment fragment = new PSelectUserToAddFragment();
        Bundle args = new Bundle();
        args.putSerializable("Key", keyInfo);
        args.putSerializable("UserList", users);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(SelectUserListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Without them, keyInfo stays a fresh KeyInfo and users stays
        // empty.
        if (getArguments() != null) {
            KeyInfo info = (KeyInfo) getArguments().getSerializable("Key");
            ArrayList<LockUser> us = (ArrayList<LockUser>) getArguments().getSerializable("UserList");
            if (info != null) {
                keyInfo = info;
            }
            if (us != null) {
                // Preselects the first user and records its id on the key, so the delayed
                // authorization has a user to send. For example, argument users 5 and 9 select
                // user 5 and set the key's lockUserId to 5.
                if (us.size() > 0) {
                    selectedUser = us.get(0);
                    if (null != info) {
                        info.setLockUserId(selectedUser.getLockUserId());
                    } else {
                        LogUtils.error("onCreate keyInfo is Err!");
                    }
                }
                // Copies each user into this fragment's own list rather than keeping the argument
                // list.
                for (LockUser u : us) {
                    this.users.add(u);
                }
            }
        }

        // Message 1 runs authorizeSelectedUser through this handler; any other message code is
        // ignored.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        authorizeSelectedUser();
                        break;
                }
            }
        };

        // Authorizes the preselected user 500 ms after creation without any tap. If the argument
        // list was empty, selectedUser is null and authorizeSelectedUser does nothing.
        handler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateKeyTypeViews();
    }

    @Override
    public void onDestroy() {
        // Drops the pending delayed authorization so it cannot fire after the fragment is
        // destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Types "1" and "2" show the hint and hide the back arrow and placeholder. Type "3" shows the
     * placeholder but leaves the back arrow as it was. Any other type shows both the placeholder
     * and the back arrow. Every call ends with the updateState refresh.
     */
    private void updateKeyTypeViews() {
        if (keyInfo.getKeyType().equals("1") || keyInfo.getKeyType().equals("2")) {
            placeholderView.setVisibility(View.GONE);
            keyTypeHintView.setVisibility(View.VISIBLE);
            backImage.setVisibility(View.GONE);
        } else if (keyInfo.getKeyType().equals("3")) {
            placeholderView.setVisibility(View.VISIBLE);
            keyTypeHintView.setVisibility(View.GONE);
        } else {
            placeholderView.setVisibility(View.VISIBLE);
            keyTypeHintView.setVisibility(View.GONE);
            backImage.setVisibility(View.VISIBLE);
        }
        updateState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pselect_user_to_add, container, false);
        initViews(view);
        return view;
    }

    /**
     * Must run before updateKeyTypeViews or updateState, which use these views without checks. The
     * finish button starts disabled until a selection or manage state enables it.
     */
    private void initViews(View view) {
        addUserLayout = (RelativeLayout) view.findViewById(R.id.add_user_ly);
        addUserLayout.setOnClickListener(this);
        userListView = (ListView) view.findViewById(R.id.p_lock_user_list);
        userListView.setOnItemClickListener(this);
        userAdapter = new LockUserAdapter(getActivity(), users);
        userListView.setAdapter(userAdapter);
        finishButton = (TextView) view.findViewById(R.id.add_key_to_user_finish);
        backImage = (ImageView) view.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        finishButton.setEnabled(false);
        finishButton.setOnClickListener(this);
        placeholderView = view.findViewById(R.id.padding_1);
        keyTypeHintView = (TextView) view.findViewById(R.id.padding_2);
    }

    /**
     * 更新授权界面
     *
     * @param list          用户列表
     * @param info          钥匙信息
     * @param lockUserId    正在操作的管理员ID
     */
    public void showUsers(ArrayList<LockUser> list, KeyInfo info, int lockUserId) {
        // Clears the dialog, finish button and selection flag first, so state from an earlier list
        // does not carry into the new one.
        dismissKeyUserDialog();
        resetFinishButton();
        keyToUserSelected = false;
        this.lockUserId = lockUserId;

        // Refills the existing list object instead of replacing it, keeping the one the adapter
        // was built on.
        users.clear();
        for (LockUser u : list) {
            users.add(u);
        }

        keyInfo = info;
        // Flags the user whose id matches the key's lockUserId. With key lockUserId 7 and users 3
        // and 7, user 7 becomes selectedUser and keyToUserSelected turns true. With no match,
        // selectedUser keeps its previous value.
        for (LockUser r : users) {
            if (keyInfo.getLockUserId() == r.getLockUserId()) {
                keyToUserSelected = true;
                r.setKeyToUser(true);
                selectedUser = r;
            } else {
                r.setKeyToUser(false);
            }
        }
        updateKeyTypeViews();
    }

    /**
     * Hides and disables the finish button. Exceptions are caught and printed, so showUsers
     * carries on even if the button or resources are not available.
     */
    private void resetFinishButton() {
        try {
            finishButton.setVisibility(View.GONE);
            int color = getResources().getColor(R.color.color_157EFB);
            finishButton.setTextColor(color);
            finishButton.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Filters the list, reacts to the key's manage state, then gives the list to the adapter. The
     * finish button is shown only when at least one user remains.
     */
    private void updateState() {
        //如果是密码钥匙，不显示设置了密码的用户
        if (keyInfo.getKeyType().equals("5")) {
            for (Iterator<LockUser> it = users.iterator(); it.hasNext(); ) {
                LockUser r = it.next();
                if (r.isPwdEnable()) {
                    it.remove();
                }
            }
        }

        // After a successful assignment, the state is reset to MANAGE_NORMAL first so a later
        // refresh does not report the result again. A type "2" key gets the stored lockUserId and
        // its key command is resent before the listener hears AUTH_RESULT.
        if (keyInfo != null && keyInfo.getManageOpt() == ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS) {
            keyInfo.setManageOpt(ManageOpt.MANAGE_NORMAL);
            if (keyInfo.getKeyType().equals("2")) {
                keyInfo.setLockUserId(this.lockUserId);
                BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 11, CommandBuilder.buildKeyCommand(keyInfo));
            }
            listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.AUTH_RESULT, false, false);
        } else if (keyInfo != null && keyInfo.getManageOpt() == ManageOpt.MANAGE_NAME_VALID) {
            enableFinishButton();
        } else {
            if (keyToUserSelected) {
                enableFinishButton();
            }
        }

        userAdapter.updateUsers(users);

        // Visibility follows the filtered list. A type "5" key whose users all have passwords
        // therefore leaves the button hidden, even if it was enabled above.
        if (users != null && users.size() > 0) {
            finishButton.setVisibility(View.VISIBLE);
        } else {
            finishButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The back arrow asks the listener for the previous step by key type. Types "1", "2",
            // "3", "6" and "7" mark the key's manage state as failed after notifying. Types "4"
            // and "5" request AUTH_KEY_TYPE with sendBle true. Other types do nothing.
            case R.id.durian_back_image:
                if (keyInfo.getKeyType().equals("1") || keyInfo.getKeyType().equals("2")) {
                    listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.SELECT_AUTH_PHONE, false, false);
                    keyInfo.setManageOpt(ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL);
                } else if (keyInfo.getKeyType().equals("3") || keyInfo.getKeyType().equals("7") || keyInfo.getKeyType().equals("6")) {
                    listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.SELECT_CARD_TYPE, false, false);
                    keyInfo.setManageOpt(ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL);
                } else if (keyInfo.getKeyType().equals("5")) {
                    listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.AUTH_KEY_TYPE, true, false);
                } else if (keyInfo.getKeyType().equals("4")) {
                    listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.AUTH_KEY_TYPE, true, false);
                }
                break;
            case R.id.add_key_to_user_finish:
                // Stores the chosen user's id on the key, then picks the next AuthOpt from the key
                // type. Only type "2" sends the key command here and goes straight to AUTH_RESULT.
                // With no selection, the method only logs.
                if (selectedUser != null) {
                    keyInfo.setLockUserId(selectedUser.getLockUserId());
                    if (keyInfo.getKeyType().equals("1")) {
                        listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.SELECT_AUTH_SELF_PHONE, false, false);
                    } else if (keyInfo.getKeyType().equals("2")) {
                        BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 11, CommandBuilder.buildKeyCommand(keyInfo));
                        listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.AUTH_RESULT, false, false);
                    } else if (keyInfo.getKeyType().equals("3")) {
                        listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.SELECT_AUTH_CARD, false, false);
                    } else if (keyInfo.getKeyType().equals("5")) {
                        listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.SELECT_AUTH_PWD, false, false);
                    } else if (keyInfo.getKeyType().equals("4")) {
                        listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.SELECT_AUTH_FINGER, false, false);
                    } else if (keyInfo.getKeyType().equals("7")) {
                        listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.SELECT_IC_CARD, false, false);
                    } else if (keyInfo.getKeyType().equals("6")) {
                        listener.onAuthRequested(selectedUser, keyInfo, AuthOpt.HUAWEI_PAY_TIPS, false, false);
                    }
                } else {
                    LogUtils.error("onClick add_key_to_user_finish lockUser is err!");
                }
                break;
            case R.id.add_user_ly:
                listener.onAddUserClicked(false, false);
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
        users.get(i).setKeyToUser(true);

        keyInfo.setLockUserId(selectedUser.getLockUserId());

        // Type "5" keys wait for the finish button, so only the button and list are refreshed.
        // Every other type authorizes the tapped user right away.
        if (keyInfo.getKeyType().equals("5")) {
            enableFinishButton();
            userAdapter.updateUsers(users);
        } else {
            authorizeSelectedUser();
        }
    }


    /**
     * Sends a command built from the selected user's id and the lock info derived from keyInfo,
     * then notifies the listener with sendWeixin true. Reached from the delayed message and from
     * list taps; does nothing while no user is selected.
     */
    private void authorizeSelectedUser() {
        if (selectedUser != null) {
            BluetoothService.sendCommand(getActivity().getApplicationContext(), 3, 1, CommandBuilder.buildCommand(selectedUser.getLockUserId(), LockInfoUtils.fromKeyInfo(keyInfo)));

            listener.onAuthSelected(selectedUser, keyInfo, false, true);
        }
    }

    private void enableFinishButton() {
        finishButton.setVisibility(View.VISIBLE);
        int color = getResources().getColor(R.color.color_157EFB);
        finishButton.setTextColor(color);
        finishButton.setEnabled(true);
    }

    /**
     * 关闭展示选中钥匙对应用户对话框
     */
    private void dismissKeyUserDialog() {
        // Only a dialog that is still showing is dismissed and released; otherwise the references
        // are kept.
        if (keyUserDialog != null && keyUserDialog.isShowing()) {
            keyUserDialog.dismiss();
            keyUserDialog = null;
            dialogView = null;
        }
    }
}
