/*
 * Screen-size classes that DeviceParameter.getDeviceType maps the configuration's size bits onto.
 */
package cn.quaravio.silk.ble.utils;

/**
 * デバイスのサイズ
 *
 */
public enum DeviceTypes {
    XLARGE,
    LARGE,
    NORMAL,
}
