package cn.quaravio.silk.morroway.manager.entity;

/**
 * A lock as BlueToothManage reports it: its address and advertised name. It travels through the
 * handler as JSON (GsonUtils), so it keeps plain fields.
 */
public class BleDevice {
    private String deviceMac;
    private String deviceName;

    public BleDevice(String deviceMac, String deviceName) {
        this.deviceMac = deviceMac;
        this.deviceName = deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return "BleDevice{deviceMac='" + deviceMac + "', deviceName='" + deviceName + "'}";
    }
}
