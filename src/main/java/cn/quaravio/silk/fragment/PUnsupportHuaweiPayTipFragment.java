/*
 * Shows a page telling that Huawei Pay cannot be used for the lock's card on this phone.
 * newInstance puts the LockInfo into the arguments under "LockInfo"; nothing in this class reads
 * it back. onCreateView wires the confirm button and the back image to onClick, and onClick sends
 * both to card-type selection through the listener given by setListener. setListener has to be
 * called before either view can be clicked, since onClick calls the listener directly.
 */
package cn.quaravio.silk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.base.BasePFragment;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.AuthOpt;

/**
 * Tells that this phone cannot hold the lock's card in Huawei Pay. Both the back arrow and the
 * confirm button return to card-type selection through the listener shared with the tips fragment.
 */
public class PUnsupportHuaweiPayTipFragment extends BasePFragment implements View.OnClickListener {

    private Button confirmButton;
    private ImageView backImage;
    private PHuaweiTipsFragment.HuaweiTipsListener listener;

    public void setListener(PHuaweiTipsFragment.HuaweiTipsListener listener) {
        this.listener = listener;
    }

    public static PUnsupportHuaweiPayTipFragment newInstance(LockInfo lockInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("LockInfo", lockInfo);
        PUnsupportHuaweiPayTipFragment fragment = new PUnsupportHuaweiPayTipFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unsupport_huawei_pay_tip, container, false);
        // The casts rely on the layout holding a Button with id btn_next and an ImageView with id
        // durian_back_image.
        confirmButton = (Button) view.findViewById(R.id.btn_next);
        confirmButton.setOnClickListener(this);
        backImage = (ImageView) view.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
            // btn_next has no break, so it falls through to this case, and both views make the
            // same navigateTo call.
            case R.id.durian_back_image:
                listener.navigateTo(AuthOpt.SELECT_CARD_TYPE, null, true, false);
                break;
        }
    }
}
