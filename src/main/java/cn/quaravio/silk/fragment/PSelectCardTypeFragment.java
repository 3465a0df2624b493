/*
 * Lets the user pick a card kind (Huawei Pay, card or IC card) and routes the choice through
 * CardTypeListener. listener.isAddingKey() splits every option into two paths. While a key is
 * being added, the choice goes to SELECT_USER_TO_ADD with a fresh KeyInfo. Otherwise the host
 * PAuthActivity first gives the KeyInfo a display name, then the option's own screen opens. The
 * Huawei Pay row is shown only for lock levels above 25, and choosing it also depends on
 * HuaweiPayUtils.isSupported.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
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
import cn.quaravio.silk.pui.PAuthActivity;
import cn.quaravio.silk.utils.HuaweiPayUtils;
import cn.quaravio.silk.utils.LockInfoUtils;

public class PSelectCardTypeFragment extends BasePFragment implements View.OnClickListener {
    private TextView titleText;
    private ImageView backImage;
    private RelativeLayout huaweiPayLayout, cardLayout, icLayout;
    private CardTypeListener listener;
    /**
     * Read from the arguments in onCreate and used by refreshView, which runs in onCreateView, so
     * it must be present by then.
     */
    private LockInfo lockInfo;

    public void setListener(CardTypeListener listener) {
        this.listener = listener;
    }

    public static PSelectCardTypeFragment newInstance(LockInfo lockInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("LockInfo", lockInfo);
        PSelectCardTypeFragment pSelectCardTypeFragment = new PSelectCardTypeFragment();
        pSelectCardTypeFragment.setArguments(bundle);
        return pSelectCardTypeFragment;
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
        View view = inflater.inflate(R.layout.fragment_pselect_card_type, container, false);
        bindViews(view);
        // Runs right after binding because refreshView needs titleText and huaweiPayLayout. It
        // therefore sees only the LockInfo read in onCreate.
        refreshView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void bindViews(View view) {
        titleText = (TextView) view.findViewById(R.id.durian_title_text);
        backImage = (ImageView) view.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        huaweiPayLayout = (RelativeLayout) view.findViewById(R.id.rl_huawei_pay);
        huaweiPayLayout.setOnClickListener(this);
        cardLayout = (RelativeLayout) view.findViewById(R.id.rl_card);
        cardLayout.setOnClickListener(this);
        icLayout = (RelativeLayout) view.findViewById(R.id.rl_ic);
        icLayout.setOnClickListener(this);
    }

    private void refreshView() {
        // Example: level 25 shows user_card_menka with no Huawei Pay row, while level 26 shows
        // user_card_key and the row.
        if (LockInfoUtils.getLevel(lockInfo) <= 25) {
            titleText.setText(R.string.user_card_menka);
            huaweiPayLayout.setVisibility(View.GONE);
        } else {
            titleText.setText(R.string.user_card_key);

            huaweiPayLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durian_back_image:
                // Back returns to key type selection while a key is being added, and to the main
                // screen otherwise; both pass no key info.
                if (listener.isAddingKey()) {
                    listener.onAuthSelected(AuthOpt.AUTH_KEY_TYPE, null, true, false);
                } else {
                    listener.onAuthSelected(AuthOpt.BACK_TO_MAIN, null, true, false);
                }
                break;
            case R.id.rl_huawei_pay:
                // When Huawei Pay is unsupported, the adding path passes null key info, while the
                // other path still passes the named key info.
                if (listener.isAddingKey()) {
                    if (HuaweiPayUtils.isSupported()) {
                        listener.onAuthSelected(AuthOpt.SELECT_USER_TO_ADD, LockInfoUtils.createKeyInfo
                                (AuthOpt.SELECT_HUAWEI_PAY), false, false);
                    } else {
                        listener.onAuthSelected(AuthOpt.SELECT_UNSUPPORT_HUAWEI_PAY, null, false, false);
                    }
                } else {
                    KeyInfo keyInfo = LockInfoUtils.createKeyInfo(AuthOpt
                            .SELECT_HUAWEI_PAY);
                    ((PAuthActivity) getActivity()).assignDisplayName(keyInfo, keyInfo.getDisplayName());
                    if (HuaweiPayUtils.isSupported()) {
                        listener.onAuthSelected(AuthOpt.HUAWEI_PAY_TIPS, keyInfo, false, false);
                    } else {
                        listener.onAuthSelected(AuthOpt.SELECT_UNSUPPORT_HUAWEI_PAY, keyInfo, false, false);
                    }
                }
                break;
            case R.id.rl_card:
                if (listener.isAddingKey()) {
                    listener.onAuthSelected(AuthOpt.SELECT_USER_TO_ADD, LockInfoUtils.createKeyInfo
                            (AuthOpt.SELECT_AUTH_CARD), false, false);
                } else {
                    KeyInfo keyInfo = LockInfoUtils.createKeyInfo(AuthOpt
                            .SELECT_AUTH_CARD);
                    ((PAuthActivity) getActivity()).assignDisplayName(keyInfo, keyInfo.getDisplayName());
                    listener.onAuthSelected(AuthOpt
                            .SELECT_AUTH_CARD, keyInfo, false, false);
                }

                break;
            case R.id.rl_ic:
                if (listener.isAddingKey()) {
                    listener.onAuthSelected(AuthOpt.SELECT_USER_TO_ADD, LockInfoUtils.createKeyInfo
                            (AuthOpt.SELECT_IC_CARD), false, false);
                } else {
                    KeyInfo keyInfo = LockInfoUtils.createKeyInfo(AuthOpt
                            .SELECT_IC_CARD);
                    ((PAuthActivity) getActivity()).assignDisplayName(keyInfo, keyInfo.getDisplayName());
                    listener.onAuthSelected(AuthOpt
                            .SELECT_IC_CARD, keyInfo, false, false);
                }
        }
    }

    /**
     * Every call in this class passes false for the last argument of onAuthSelected.
     */
    public interface CardTypeListener {

        void onAuthSelected(AuthOpt setAuthEnum, KeyInfo keyInfo, boolean isHideBack,
                            boolean authOptEnum);

        /**
         * Queried on each click rather than cached, so the mode is read fresh every time.
         */
        boolean isAddingKey();
    }
}
