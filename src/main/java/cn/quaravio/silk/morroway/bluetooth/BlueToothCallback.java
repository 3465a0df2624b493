package cn.quaravio.silk.morroway.bluetooth;

import cn.quaravio.silk.morroway.manager.entity.BleDevice;

/**
 * In every callback a status of 0 means success. Any other value means failure, or for connection
 * state an abnormal disconnect.
 */
public interface BlueToothCallback {
  /**
   * 蓝牙连接状态的回调
   * @param status 连接状态 !=0 则非正常断开连接
   * @param bleDevice 连接的锁信息
   */
  void onBleConnectState(int status, BleDevice bleDevice);

  /**
   * 发送数据流状态的回调
   * @param status 发送状态 !=0 则说明发送数据失败
   * @param data 发送的数据
   */
  void onWriteData(int status, String data);

  /**
   * 通知数据流状态的回调
   * @param status 发送状态 !=0 则说明读通知数据失败
   * @param bleDevice 连接的锁
   * @param data 通知的数据
   */
  void onReadData(int status, String bleDevice, byte[] data);

  /**
   * 蓝牙数据回调
   * @param status 数据回调状态
   * @param data 数据回调内容
   */
  void onReceiveData(int status, byte[] data);
}
