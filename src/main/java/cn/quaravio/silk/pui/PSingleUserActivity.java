/*
 * Shows one lock user passed in the launching intent and sends per-user requests to the lock over
 * Bluetooth. onCreate fills the text rows from the LockUser fields and registers taps. onClick
 * builds small byte payloads keyed on the user id and sends them with command 1 or 87.
 * onManageMessage handles the reply of type 88 by showing a toast built from the parsed status.
 */
package cn.quaravio.silk.pui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.quaravio.silk.R;
import cn.quaravio.silk.command.CommandBuilder;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.frame.BaseManageActivity;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.ToastUtils;

public class PSingleUserActivity extends BaseManageActivity implements View.OnClickListener {

    private TextView userNameText;//用户名
    private TextView forbiddenText;//是否禁用
    private TextView fingerCountText;//指纹个数
    private TextView phoneCountText;//手机个数
    private TextView cardCountText;//卡个数
    private TextView pwdStatusText;//是否启用密码
    private TextView pauseText;//暂停用户；
    private TextView deleteText;//删除用户
    private LockUser lockUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_psingle_user);

        userNameText = (TextView) findViewById(R.id.view_1);
        forbiddenText = (TextView) findViewById(R.id.view_2);
        fingerCountText = (TextView) findViewById(R.id.view_3);
        phoneCountText = (TextView) findViewById(R.id.view_4);
        cardCountText = (TextView) findViewById(R.id.view_5);
        pwdStatusText = (TextView) findViewById(R.id.view_6);
        pauseText = (TextView) findViewById(R.id.view_7);
        deleteText = (TextView) findViewById(R.id.view_8);

        Intent intent = getIntent();
        // The intent must carry a LockUser under lockUser; every text row below reads from it, and
        // onClick and onManageMessage use it later.
        lockUser = (LockUser) intent.getSerializableExtra("lockUser");
        userNameText.setText(lockUser.getUserName());
        if(lockUser.isForbidden()){
            forbiddenText.setText("暂停使用");
        }else{
            forbiddenText.setText("正常");
        }
        fingerCountText.setText("指纹个数："+lockUser.getFingerCount());
        // Each of the three count rows, when tapped, sends command 1 with a selector byte and the
        // user id.
        fingerCountText.setOnClickListener(this);
        phoneCountText.setText("手机个数："+lockUser.getPhoneCount());
        phoneCountText.setOnClickListener(this);
        cardCountText.setText("卡扣个数："+lockUser.getCardCount());
        cardCountText.setOnClickListener(this);
        if(lockUser.isPwdEnable()){
            pwdStatusText.setText("启用密码");
        }else{
            pwdStatusText.setText("禁用密码");
        }
        pauseText.setText("暂停用户");
        pauseText.setOnClickListener(this);
        deleteText.setText("删除用户");
        deleteText.setOnClickListener(this);



    }

    @Override
    protected void onManageMessage(Message msg) {
        // status stays -1 and data stays null for any reply type other than 88, and such replies
        // are ignored.
        int status = -1;
        byte[] data = null;
        switch (msg.what) {
            case 88:
                data = (byte[]) msg.obj;
                status = CommandBuilder.parseStatus(data);
                // A zero status reads as success and anything else as failure in the toast.
                String str = (status == 0)?"成功":"失败";
                ToastUtils.show(str+"删除"+lockUser.getUserName());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.view_3://指纹个数
                // The payload is a selector byte (3 here, 2 for the phone row, 1 for the card row)
                // followed by the user id. The cast keeps only the low 8 bits, so an id of 300 is
                // sent as 44.
                byte[] bytes = new byte[2];
                bytes[0] = 3;
                bytes[1] = (byte)lockUser.getLockUserId();
                BluetoothService.sendCommand(getAppContext(), 3, 1, bytes);
                break;
            case R.id.view_4://手机个数
                byte[] phoneCountPayload = new byte[2];
                phoneCountPayload[0] = 2;
                phoneCountPayload[1] = (byte)lockUser.getLockUserId();
                BluetoothService.sendCommand(getAppContext(), 3, 1, phoneCountPayload);
                break;
            case R.id.view_5://卡扣个数
                byte[] cardCountPayload = new byte[2];
                cardCountPayload[0] = 1;
                cardCountPayload[1] = (byte)lockUser.getLockUserId();
                BluetoothService.sendCommand(getAppContext(), 3, 1, cardCountPayload);
                break;

            case R.id.view_8:
                //删除用户
                byte[] deleteUserPayload = new byte[1];
                // Same low-8-bit cast as the count rows; the lock's answer arrives in
                // onManageMessage as type 88.
                deleteUserPayload[0] = (byte)lockUser.getLockUserId();
                BluetoothService.sendCommand(TApplication.getInstance().getApplicationContext(), 3, 87, deleteUserPayload);
                break;
        }
    }
}
