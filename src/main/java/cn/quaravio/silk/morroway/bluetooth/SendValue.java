package cn.quaravio.silk.morroway.bluetooth;

/**
 * One value for SendDataThread to write: to the device key, on the characteristic
 * characteristicUUID of the service serviceUUID (both as the short ids of BleConstant, e.g.
 * "f000" / "f001").
 */
public class SendValue {
    public final String key;
    public final String serviceUUID;
    public final String characteristicUUID;
    public final byte[] value;

    public SendValue(String key, String serviceUUID, String characteristicUUID, byte[] value) {
        this.key = key;
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.value = value;
    }
}
