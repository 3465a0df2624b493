package cn.quaravio.silk.morroway.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The result of a read or write on a characteristic, handed from the GATT callback thread to
 * BlueToothManage's handler.
 */
public class ResultData {
    public static final int READ = 1;
    public static final int WRITE = 2;

    public final int type;
    public final BluetoothGattCharacteristic bluetoothGattCharacteristic;
    public byte[] value;
    public String mac;

    public ResultData(int type, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        this.type = type;
        this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
    }
}
