/*
 * Bluetooth LE helpers: the UUIDs of the lock's GATT service and characteristics, readable labels
 * for connection states and GATT status codes for log output, and an int-to-bytes encoder. All
 * members are static, and the UUID fields are not final.
 */
package cn.quaravio.silk.ble.profile;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class DeviceProfile {
    //下面是硅锁硬件的
    public static UUID SILK_KEY_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static UUID SILK_KEY_CHAR1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static UUID SILK_KEY_CHAR4 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    public static String getStateDescription(int state){
        switch(state){
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";
            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";
            default:
                // An unknown state keeps its raw number with no separator, so state 7 gives
                // "Unknown State7".
                return "Unknown State"+state;
        }
    }

    /**
     * Only GATT_SUCCESS and GATT_FAILURE get names. Every other status code, including specific
     * GATT error codes, falls to the default text, for example 133 gives "Unknown Status133".
     */
    public static String getStatusDescription(int status){
        String description =null;
        switch(status){
            case BluetoothGatt.GATT_SUCCESS:
                description ="SUCCESS";
                break;
            case BluetoothGatt.GATT_FAILURE:
                description ="FAILURE";
                break;
            default:
                description ="Unknown Status"+status;
                break;
        }
        return description;
    }

    public static byte[] bytesFromInt(int value){
        // Integer.SIZE/8 is 4, so the buffer holds exactly one int.
        ByteBuffer buff = ByteBuffer.allocate(Integer.SIZE/8);
        // Little-endian order puts the least significant byte first: 258 (0x102) becomes {0x02,
        // 0x01, 0x00, 0x00}.
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(value);
        return buff.array();
    }


}
