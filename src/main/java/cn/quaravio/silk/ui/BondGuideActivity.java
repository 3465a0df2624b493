/*
 * Shows a bonding guide whose slideshow, background and remark text are chosen by the "lockType"
 * intent extra, and lets the user start bonding or open a web page for adding a key. onCreate
 * reads the trust zone flag and the device and user ids from PrefUtils and lays out one of three
 * pagers. It then makes sure an EC key exists for that device and user through CryptoHelper, and
 * shows a default dialog if the key check fails. onClick handles the start button, the key page
 * button and the dialog buttons. Those buttons and onDestroy all close promptDialog through
 * onPhonePermissionGranted.
 */
package cn.quaravio.silk.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.LayoutUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.adapter.StaticPagerAdapter;

/**
 *引导界面
 */
public class BondGuideActivity extends BaseActivity implements View.OnClickListener {
    private RollPagerView pagerOne, pagerTwo, pagerThree;
    private ImageView addKeyView;
    private Button startButton;
    /**
     * Read once in onCreate from "local_safe_trust_zone". The start button starts bonding only
     * when it is true, and closes the page either way.
     */
    private boolean trustZoneSupported;
    /**
     * Read from preferences in onCreate and joined with no separator to form the key alias that
     * bindMessageHandler creates and checks.
     */
    private String phoneDeviceId, userUniqueId;
    private CryptoHelper keyStore;
    private Dialog promptDialog;
    private View dialogView;
    private TextView remarkText;
    private RelativeLayout backgroundLayout, t7BackgroundLayout;
    /**
     * The values 0, 1 and 2 each pick a pager, background and remark text in onCreate, and a
     * matching image set in GuidePagerAdapter. The extra defaults to 0 when it is absent.
     */
    private int lockType;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_bond_guide);
        setLoadingState(findViewById(R.id.common_back), true);
        bindBackButton();
        setTitleText(R.string.bond_guide_title);
        backgroundLayout = (RelativeLayout) findViewById(R.id.back_ground_ly);
        t7BackgroundLayout = (RelativeLayout) findViewById(R.id.back_ground_ly_2);
        t7BackgroundLayout.setVisibility(View.GONE);
        addKeyView = (ImageView) findViewById(R.id.btn_add_own_key);
        addKeyView.setVisibility(View.GONE);
        addKeyView.setOnClickListener(this);
        startButton = (Button) findViewById(R.id.start_btn);
        startButton.setOnClickListener(this);
        remarkText = (TextView) findViewById(R.id.remark_tv);
        trustZoneSupported = PrefUtils.getBoolean("local_safe_trust_zone");
        phoneDeviceId = PrefUtils.getString("phone_device_id");
        userUniqueId = PrefUtils.getString("user_unique_id");
        lockType = getIntent().getIntExtra("lockType", 0);

        pagerOne = (RollPagerView)findViewById(R.id.roll_view_pager);
        pagerTwo = (RollPagerView)findViewById(R.id.roll_view_pager_2);
        pagerThree = (RollPagerView)findViewById(R.id.roll_view_pager_3);
        // Any other lockType leaves every layout as inflated and sets no adapter on any pager.
        switch (lockType) {
            case 0:
                t7BackgroundLayout.setVisibility(View.GONE);
                backgroundLayout.setVisibility(View.VISIBLE);
                pagerOne.setVisibility(View.VISIBLE);
                pagerTwo.setVisibility(View.GONE);
                pagerThree.setVisibility(View.GONE);
                backgroundLayout.setBackground(getResources().getDrawable(R.drawable.bond_guide_out_ui));
                remarkText.setText(R.string.bond_guide_content_s);
                setupPager(pagerOne);
                break;
            case 1:
                t7BackgroundLayout.setVisibility(View.VISIBLE);
                backgroundLayout.setVisibility(View.GONE);
                pagerOne.setVisibility(View.GONE);
                pagerTwo.setVisibility(View.GONE);
                pagerThree.setVisibility(View.VISIBLE);
                t7BackgroundLayout.setBackground(getResources().getDrawable(R.drawable.bond_t7_guide_out_ui));
                remarkText.setText(R.string.bond_guide_content_f);
                setupPager(pagerThree);
                break;
            // Case 2 hides both background layouts, so no background drawable is set for it.
            case 2:
                t7BackgroundLayout.setVisibility(View.GONE);
                backgroundLayout.setVisibility(View.GONE);
                pagerThree.setVisibility(View.GONE);
                pagerOne.setVisibility(View.GONE);
                pagerTwo.setVisibility(View.VISIBLE);
                remarkText.setText(R.string.bond_guide_content_p);
                setupPager(pagerTwo);
                break;
            default:
                break;
        }
        // keyStore must exist before bindMessageHandler uses it below.
        if(keyStore == null){
            keyStore = new CryptoHelper();
        }
        LayoutUtils.init();
        // When checkKey reports false the guide stays open, and a default dialog with code 24638
        // is shown over it.
        if (!bindMessageHandler()) {
            showDefaultDialog(24638, null);
        }
    }
    /**
     * Gives whichever pager onCreate chose the same autoplay timing: a page change every 2000 ms
     * with a 500 ms slide, and no hint view. The adapter receives lockType so its images match the
     * pager that is shown.
     */
    private void setupPager(RollPagerView pager) {
        pager.setPlayDelay(2000);
        pager.setAnimationDurtion(500);
        pager.setAdapter(new GuidePagerAdapter(lockType));
        pager.setHintView(null);
    }
    // Creates the EC key for this device and user if it is missing, then checks it
    private boolean bindMessageHandler() {
        // The alias is phoneDeviceId followed directly by userUniqueId. Only hasKey is given the
        // "EC" type. The result always comes from checkKey, even right after createKey.
        if (!keyStore.hasKey(phoneDeviceId + userUniqueId, "EC")) {
            keyStore.createKey(phoneDeviceId + userUniqueId);
        }
        return keyStore.checkKey(phoneDeviceId + userUniqueId);
    }

    @Override
    protected void handleCommonMessage(Message message) {
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_btn:
                // Both branches finish the activity. Only a phone with trust zone support enters
                // the bonding flow; any other phone gets a toast saying the feature is not
                // supported.
                if (trustZoneSupported) {
                    ToastUtils.startBond(this);
                    finish();
                } else {
                    ToastUtils.showToast("该手机不支持此功能");
                    finish();
                }
                break;
            // confirm_btn dismisses promptDialog and closes the activity, cancel_open only dismisses
            // it, and open_ble dismisses it and then asks the system to turn Bluetooth on under
            // request code 28673.
            case R.id.confirm_btn:
                onPhonePermissionGranted();
                finish();
                break;
            case R.id.cancel_open:
                onPhonePermissionGranted();
                break;
            case R.id.open_ble:
                onPhonePermissionGranted();
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 28673);
                break;
            // Opens the add-key web page through ToastUtils.startWeb with code 24592.
            case R.id.btn_add_own_key:
                ToastUtils.startWeb(this, ApiUrls.ADD_KEY_URL, 24592);
                break;
            default:
                break;
        }
    }
    @Override
    protected void  onDestroy() {
        super.onDestroy();
        // promptDialog is dismissed here so it does not outlive the activity.
        onPhonePermissionGranted();
        dismissDialog();
    }

    /**
     * Does nothing when no dialog is showing. Otherwise it drops promptDialog and dialogView together.
     */
    private void onPhonePermissionGranted() {
        if (promptDialog != null && promptDialog.isShowing()) {
            promptDialog.dismiss();
            promptDialog = null;
            dialogView = null;
        }
    }

    /**
     * Serves two images for each lock type. getView picks the array from the lockType copied at
     * construction, so position must stay below getCount, which is fixed at 2 to match the length
     * of each array. For a lockType other than 0 to 2, the ImageView is returned with no image.
     */
    private class GuidePagerAdapter extends StaticPagerAdapter {
        private int[] normalImages = new int[] {
                R.drawable.bond_guide_image_1,
                R.drawable.bond_guide_image_2
        };
        private int[] singleImages = new int[] {
                R.drawable.bond_guide_image_1,
                R.drawable.bond_guide_image_f_2
        };
        private int[] altImages = new int[] {
                R.drawable.bond_guide_image_p_1,
                R.drawable.bond_guide_image_p_2
        };
        private int lockType;

        public GuidePagerAdapter(int lockType) {
            this.lockType = lockType;
        }
        @Override
        public View getView(ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            if (lockType == 0) {
                view.setImageResource(normalImages[position]);
            } else if (lockType == 1) {
                view.setImageResource(singleImages[position]);
            } else if (lockType == 2) {
                view.setImageResource(altImages[position]);
            }
            // FIT_XY stretches each image to the view bounds whatever its aspect ratio.
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return view;
        }

        @Override
        public int getCount() {
            // Must not exceed the length of any image array, or getView would index past its end.
            return 2;
        }
    }
}
