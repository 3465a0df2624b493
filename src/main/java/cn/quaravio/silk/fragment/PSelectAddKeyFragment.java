/*
 * Shows the menu of key types a lock user can be given and forwards the choice to the host. Each
 * row click gets a KeyInfo from LockInfoUtils.createKeyInfo for the matching AuthOpt. It passes
 * that to AddKeyListener.onAuthSelected along with the screen to open next. refreshView adjusts
 * the rows using the LockInfo taken from the arguments or from setLockInfo, so that value must be
 * non-null when it runs.
 */
package cn.quaravio.silk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.utils.LockInfoUtils;

public class PSelectAddKeyFragment extends BasePFragment implements View.OnClickListener {
    private final int maxCount = 200;
    private ImageView backImage;
    private RelativeLayout cardLayout;
    private RelativeLayout pwdLayout, selfPhoneLayout;
    private RelativeLayout fingerLayout;
    private RelativeLayout phoneLayout;
    private Dialog addKeyDialog;
    private View dialogView;
    private TextView cardText;
    private TextView warningText;
    /**
     * Must be set through setListener before any click, because onClick calls it without a check.
     */
    private AddKeyListener listener;
    private LockInfo lockInfo;

    public static PSelectAddKeyFragment newInstance(LockInfo lockInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("LockInfo", lockInfo);
        PSelectAddKeyFragment pSelectAddKeyFragment = new PSelectAddKeyFragment();
        pSelectAddKeyFragment.setArguments(bundle);
        return pSelectAddKeyFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lockInfo = (LockInfo) getArguments().getSerializable("LockInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pselect_add_key, container, false);
        bindViews(view);
        return view;
    }

    public void setListener(AddKeyListener authSelectListener) {
        listener = authSelectListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshView();
    }

    private void bindViews(View view) {
        backImage = (ImageView) view.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        cardLayout = (RelativeLayout) view.findViewById(R.id.auth_card_ly);
        cardLayout.setOnClickListener(this);
        phoneLayout = (RelativeLayout) view.findViewById(R.id.auth_phone_ly);
        phoneLayout.setOnClickListener(this);
        fingerLayout = (RelativeLayout) view.findViewById(R.id.auth_finger_ly);
        fingerLayout.setOnClickListener(this);
        pwdLayout = (RelativeLayout) view.findViewById(R.id.auth_pwd_ly);
        pwdLayout.setOnClickListener(this);
        selfPhoneLayout = (RelativeLayout) view.findViewById(R.id.auth_self_phone_ly);
        selfPhoneLayout.setOnClickListener(this);
        warningText = (TextView) view.findViewById(R.id.warning_tx);
        cardText = (TextView) view.findViewById(R.id.tv_card);
        // The Html markup shows the middle phrase of this fixed sentence in red; the text comes
        // from this line, not from resources.
        warningText.setText(Html.fromHtml
                ("添加成功后，请<font color='#F95757'> 退出管理模式 </font>进行验证，验证授权是否可用。"));
    }

    /**
     * Lock levels of 25 or less label the card row with user_card_menka, and higher levels use
     * user_card_key. For example, level 25 gets menka and level 26 gets key. Both phone rows end
     * up hidden.
     */
    private void refreshView() {
        phoneLayout.setVisibility(View.GONE);
        if (LockInfoUtils.getLevel(lockInfo) <= 25) {
            cardText.setText(R.string.user_card_menka);
        } else {
            cardText.setText(R.string.user_card_key);
        }
        if (lockInfo.getKeyExit() == 0) {
            selfPhoneLayout.setVisibility(View.GONE);
        } else {
            selfPhoneLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // Fingerprint and password both open SELECT_USER_TO_ADD with their key info. Phone, card
        // and self-phone each open the screen named by their own AuthOpt. Back passes no key info
        // and true for isHideBack, and ids without a case do nothing.
        switch (v.getId()) {
            case R.id.durian_back_image:
                listener.onAuthSelected(AuthOpt.BACK_TO_MAIN, null, true, false);
                break;
            case R.id.auth_finger_ly:
                listener.onAuthSelected(AuthOpt.SELECT_USER_TO_ADD, findKeyInfo(AuthOpt
                        .SELECT_AUTH_FINGER), false, false);
                break;
            case R.id.auth_pwd_ly:
                listener.onAuthSelected(AuthOpt.SELECT_USER_TO_ADD, findKeyInfo(AuthOpt
                        .SELECT_AUTH_PWD), false, false);
                break;
            case R.id.auth_phone_ly:
                listener.onAuthSelected(AuthOpt.SELECT_AUTH_PHONE, findKeyInfo(AuthOpt
                        .SELECT_AUTH_PHONE), false, false);
                break;
            case R.id.auth_card_ly:
                listener.onAuthSelected(AuthOpt.SELECT_CARD_TYPE, findKeyInfo(AuthOpt.SELECT_CARD_TYPE), 
                        false, false);
                break;
            case R.id.auth_self_phone_ly:
                listener.onAuthSelected(AuthOpt.SELECT_AUTH_SELF_PHONE, findKeyInfo(AuthOpt
                        .SELECT_AUTH_SELF_PHONE), false, false);
                break;
        }
    }

    /**
     * Delegates to LockInfoUtils with nothing cached here, so each click makes its own
     * createKeyInfo call.
     */
    private KeyInfo findKeyInfo(AuthOpt authOpt) {
        return LockInfoUtils.createKeyInfo(authOpt);
    }

    /**
     * Replacing the lock info also closes any add-key dialog that is showing before the rows are
     * refreshed.
     */
    public void setLockInfo(LockInfo lockInfo) {
        this.lockInfo = lockInfo;
        dismissAddKeyDialog();
        refreshView();
    }

    /**
     * Does nothing unless the dialog exists and is showing; in that case it dismisses it and drops
     * both references.
     */
    private void dismissAddKeyDialog() {
        if (addKeyDialog != null && addKeyDialog.isShowing()) {
            addKeyDialog.dismiss();
            addKeyDialog = null;
            dialogView = null;
        }
    }

    public interface AddKeyListener {
        void onAuthSelected(AuthOpt setAuthEnum, KeyInfo keyInfo, boolean isHideBack, boolean
                isTemporary);
    }
}
