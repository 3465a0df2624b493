/*
 * Displays one lock user's details: the name, whether a password is set, the counts of
 * fingerprints, phones and cards, and a forbidden marker. Row taps become LockUserOpt requests
 * sent to a host listener. The user and lock info come from the arguments in onCreate.
 * refreshViews fills the views in onActivityCreated and again whenever setLockUser supplies a new
 * user. The card label depends on the lock version, and a user whose name is exactly "默认用户" gets
 * neither a visible settings section nor a response from its row.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.utils.LockInfoUtils;

public class PUserDetailFragment extends BasePFragment implements View.OnClickListener {
    /**
     * Assigned through setListener; onClick calls it directly, so it must be set before any row
     * can be tapped.
     */
    private OnUserActionListener listener;
    private RelativeLayout pwdLayout;
    private RelativeLayout fingerLayout;
    private RelativeLayout phoneLayout;
    private RelativeLayout cardLayout;
    private RelativeLayout userSetRow;
    private RelativeLayout userSetLayout;
    private TextView pwdStatusText;
    private TextView fingerCountText;
    private TextView phoneCountText;
    private TextView cardCountText;
    private TextView userNameText;
    private TextView userStatusText;
    /**
     * Starts as an empty user so the field is non-null; the arguments or setLockUser replace it.
     */
    private LockUser lockUser = new LockUser();
    private TextView cardTypeText;
    private LockInfo lockInfo;

    /**
     * Packs the user and the lock under the keys that onCreate reads back.
     */
    public static PUserDetailFragment newInstance(LockUser lockUser, LockInfo lockInfo) {
        PUserDetailFragment fragment = new PUserDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LockInfo",lockInfo);
        bundle.putSerializable("LockUser", lockUser);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListener(OnUserActionListener listener) {
        this.listener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lockUser = (LockUser) getArguments().getSerializable("LockUser");
            lockInfo = (LockInfo) getArguments().getSerializable("LockInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_puser_detail, container, false);
        bindViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * userSetRow receives the clicks, while userSetLayout is the part that refreshViews hides for
     * the default user.
     */
    private void bindViews(View view) {
        userSetRow = (RelativeLayout) view.findViewById(R.id.user_set_ly);
        userSetLayout = (RelativeLayout) view.findViewById(R.id.user_set);
        userSetRow.setOnClickListener(this);
        pwdLayout = (RelativeLayout) view.findViewById(R.id.pwd_ly);
        pwdLayout.setOnClickListener(this);
        fingerLayout = (RelativeLayout) view.findViewById(R.id.finger_ly);
        fingerLayout.setOnClickListener(this);
        phoneLayout = (RelativeLayout) view.findViewById(R.id.phone_ly);
        phoneLayout.setOnClickListener(this);
        cardLayout = (RelativeLayout) view.findViewById(R.id.card_ly);
        cardLayout.setOnClickListener(this);
        pwdStatusText = (TextView) view.findViewById(R.id.pwd_set_ly);
        fingerCountText = (TextView) view.findViewById(R.id.finger);
        phoneCountText = (TextView) view.findViewById(R.id.phone);
        cardCountText = (TextView) view.findViewById(R.id.card);
        userNameText = (TextView) view.findViewById(R.id.user_name);
        userStatusText = (TextView) view.findViewById(R.id.user_status);
        cardTypeText=(TextView)view.findViewById(R.id.tv_card);
    }

    /**
     * refreshViews writes to the views, so this must be called only after onCreateView has bound
     * them.
     */
    public void setLockUser(LockUser lockUser) {
        this.lockUser = lockUser;
        refreshViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshViews();
    }

    private void refreshViews() {
        // Counts are concatenated with an empty string because TextView.setText(int) would treat a
        // bare int as a string resource id.
        fingerCountText.setText(lockUser.getFingerCount() + "");
        phoneCountText.setText(lockUser.getPhoneCount() + "");
        cardCountText.setText(lockUser.getCardCount() + "");
        // The same name check appears in onClick, so the settings section is both hidden and inert
        // for this user.
        if ("默认用户".equals(lockUser.getUserName())) {
            userSetLayout.setVisibility(View.GONE);
        } else {
            userSetLayout.setVisibility(View.VISIBLE);
        }
        // Shows "已设置" when a password is enabled, otherwise "未设置".
        if (lockUser.isPwdEnable()) {
            pwdStatusText.setText("已设置");
        } else {
            pwdStatusText.setText("未设置");
        }
        userNameText.setText(lockUser.getUserName());
        // The status marker is visible only while the user is forbidden.
        if (lockUser.isForbidden()) {
            userStatusText.setVisibility(View.VISIBLE);
        } else {
            userStatusText.setVisibility(View.GONE);
        }
        // Lock versions 25 and below use the user_card_menka label and newer ones use
        // user_card_key; for example, version 25 gives menka and 26 gives key.
        if(LockInfoUtils.getLockVersion(lockInfo)<=25){
            cardTypeText.setText(R.string.user_card_menka);
        }else{
            cardTypeText.setText(R.string.user_card_key);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_set_ly:
                // Repeats the visibility rule so a tap on this row sends nothing for the default
                // user.
                if (!"默认用户".equals(lockUser.getUserName())) {
                    listener.onUserAction(lockUser, LockUserOpt.USER_SET_DETAIL, false, false);
                }
                break;
            case R.id.finger_ly:
                listener.onUserAction(lockUser, LockUserOpt.USER_FINGER_KEY_LIST, false, false);
                break;
            case R.id.pwd_ly:
                // The manage option is set on the user before either request, so the host receives
                // it inside the object whichever branch runs.
                lockUser.setManageOpt(ManageOpt.MANAGE_AUTH_USER_ADD_KEY_SUCCESS);
                // An enabled password leads to the modify request; otherwise the set request is
                // sent.
                if (lockUser.isPwdEnable()) {
                    listener.onUserAction(lockUser, LockUserOpt.USER_MODIFY_PWD, false, false);
                } else {
                    listener.onUserAction(lockUser, LockUserOpt.USER_SER_PWD, false, false);
                }
                break;
            case R.id.phone_ly:
                listener.onUserAction(lockUser, LockUserOpt.USER_PHONE_KEY_LIST, false, false);
                break;
            case R.id.card_ly:
                listener.onUserAction(lockUser, LockUserOpt.USER_CARD_KEY_LIST, false, false);
                break;
        }
    }

    /**
     * Every call in this class passes false for both flags.
     */
    public interface OnUserActionListener {
        void onUserAction(LockUser lockUser, LockUserOpt userOpt, boolean sendBroadcast, boolean logout);
    }
}
