/*
 * Shows an animated GIF tip screen with a next button and a back arrow. The GIF is rebuilt each
 * time the fragment starts. The next button advances the auth flow through HuaweiTipsListener and
 * opens an external payment app, while the back arrow returns to card-type selection. setListener
 * must be called before any click.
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
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.utils.LockInfoUtils;
import cn.quaravio.silk.utils.ToastUtils;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PHuaweiTipsFragment extends BasePFragment implements View.OnClickListener {

    private GifImageView qrImageView;

    private GifDrawable qrDrawable;

    private Button nextButton;

    private ImageView backImage;

    public static PHuaweiTipsFragment newInstance(LockInfo lockInfo){
        Bundle args = new Bundle();
        args.putSerializable("LockInfo",lockInfo);
        PHuaweiTipsFragment fragment = new PHuaweiTipsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_huawei_tips, container, false);
        bindViews(view);//绑定
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run several times, so the previous drawable is recycled before a new one
        // replaces it. If loading throws IOException, the trace is printed and the view keeps
        // whatever it showed before.
        if (qrDrawable != null) {
            qrDrawable.recycle();
        }
        try {
            qrDrawable = new GifDrawable(getResources(), R.drawable.huawei_auth_background);
            qrImageView.setImageDrawable(qrDrawable);
            qrDrawable.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void bindViews(View view) {
        nextButton = (Button) view.findViewById(R.id.btn_next);
        qrImageView = (GifImageView) view.findViewById(R.id.iv_huawei_qr_code);
        nextButton.setOnClickListener(this);
        nextButton.setText(getString(R.string.p_add_auth_huawei_tip_open_huawei_pay));
        backImage = (ImageView)view.findViewById(R.id.durian_back_image);
        backImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Passes a fresh KeyInfo from LockInfoUtils with no pop and no push, then launches
                // the external app through ToastUtils.openHuaweiPay.
                listener.navigateTo(AuthOpt.SELECT_HUAWEI_PAY, LockInfoUtils.createKeyInfo(AuthOpt.SELECT_HUAWEI_PAY),false, false);
                ToastUtils.openHuaweiPay(getActivity());
                break;
            case R.id.durian_back_image:
                // Going back needs no KeyInfo, so null is passed, and popStack true leaves this
                // screen.
                listener.navigateTo(AuthOpt.SELECT_CARD_TYPE,null,true, false);
                break;
        }
    }

    private HuaweiTipsListener listener;

    public void setListener(HuaweiTipsListener listener) {
        this.listener = listener;
    }

    public interface HuaweiTipsListener{
        /**
         * The KeyInfo may be null, as it is for the back navigation.
         */
        void navigateTo(AuthOpt authOpt,KeyInfo i, boolean popStack, boolean addStack);
    }
}
