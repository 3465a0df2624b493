/*
 * Offers two buttons for where a Huawei Pay key goes, this phone or other phones. Each choice is
 * routed through the HuaweiTipsListener interface declared in PHuaweiTipsFragment. Both button
 * labels are built as spannable strings split at character 7.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.utils.LockInfoUtils;
import cn.quaravio.silk.utils.ToastUtils;

public class PSelectHuaweiTipFragment extends BasePFragment implements View.OnClickListener {

    private Button otherPhonesButton;
    private Button currentPhoneButton;
    private ImageView backImage;
    /**
     * Must be set through setListener before any click, because onClick uses it without a check.
     */
    private PHuaweiTipsFragment.HuaweiTipsListener listener;

    public void setListener(PHuaweiTipsFragment.HuaweiTipsListener listener) {
        this.listener = listener;
    }

    public static PSelectHuaweiTipFragment newInstance(LockInfo lockInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("LockInfo", lockInfo);
        PSelectHuaweiTipFragment pSelectCardTypeFragment = new PSelectHuaweiTipFragment();
        pSelectCardTypeFragment.setArguments(bundle);
        return pSelectCardTypeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_huawei_tips, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void bindViews(View view) {
        otherPhonesButton = (Button) view.findViewById(R.id.btn_other_phones);
        currentPhoneButton = (Button) view.findViewById(R.id.btn_current_phone);
        otherPhonesButton.setOnClickListener(this);
        currentPhoneButton.setOnClickListener(this);
        // Labels are set while binding; getString and getContext need the fragment attached, which
        // holds during onCreateView.
        setOtherPhonesText();
        setCurrentPhoneText();
        backImage = (ImageView) view.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
    }

    /**
     * Splits the label at index 7 and styles both parts with tv_style1. For a 12-character string,
     * the spans cover 0 to 7 and 7 to 12. The string needs at least 7 characters, or setSpan
     * throws IndexOutOfBoundsException.
     */
    private void setOtherPhonesText() {
        String text = getString(R.string.p_select_huawei_tip_other_phones_title);
        SpannableString span = new SpannableString(text);
        span.setSpan(new TextAppearanceSpan(getContext(), R.style.tv_style1), 0, 7, Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new TextAppearanceSpan(getContext(), R.style.tv_style1), 7, text.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        otherPhonesButton.setText(span, TextView.BufferType.SPANNABLE);
    }

    /**
     * Same split at index 7 and same style as setOtherPhonesText, applied to the current-phone
     * label, with the same seven-character minimum.
     */
    private void setCurrentPhoneText() {
        String text = getString(R.string.p_select_huawei_tip_current_phone_title);
        SpannableString span = new SpannableString(text);
        span.setSpan(new TextAppearanceSpan(getContext(), R.style.tv_style1), 0, 7, Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new TextAppearanceSpan(getContext(), R.style.tv_style1), 7, text.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        currentPhoneButton.setText(span, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onClick(View v) {
        // Back returns to SELECT_CARD_TYPE with no key info. Current phone opens SELECT_HUAWEI_PAY
        // and then shows a hint toast. Other phones opens HUAWEI_PAY_TIPS. Each of these two
        // passes key info created for its own target AuthOpt.
        switch (v.getId()) {
            case R.id.durian_back_image:
                listener.navigateTo(AuthOpt.SELECT_CARD_TYPE, null, true, false);
                break;
            case R.id.btn_current_phone:
                listener.navigateTo(AuthOpt.SELECT_HUAWEI_PAY, LockInfoUtils.createKeyInfo(AuthOpt
                                .SELECT_HUAWEI_PAY),
                        false,
                        false);
                ToastUtils.showHint(getActivity());
                break;
            case R.id.btn_other_phones:
                listener.navigateTo(AuthOpt.HUAWEI_PAY_TIPS, LockInfoUtils.createKeyInfo(AuthOpt
                        .HUAWEI_PAY_TIPS), false, false);
                break;
        }
    }
}
