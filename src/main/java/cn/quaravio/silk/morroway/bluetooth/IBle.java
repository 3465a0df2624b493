/*
 * Abstracts a BLE client: devices are addressed by MAC string and GATT data by service and
 * characteristic UUID strings, and most calls return a boolean status.
 */
package cn.quaravio.silk.morroway.bluetooth;

public interface IBle {
	boolean checkDev();
	boolean open(boolean enable);
	boolean isOpen();
	boolean connectDevice(String address);//连接蓝牙
	
	boolean setNotification(String addr, String serviceUuid, String characterUuid, boolean enabled);
	boolean  sendData(String addr, String serviceUuid, String characterUuid, byte[] data); //发送数据
	boolean readData(String addr, String serviceUuid, String characterUuid);  //读取数据
	
	
	void cancelConnect(String addr);//主动断开
	void closeConnected(String addr);
	void releaseAll();
	void searchDevices(int timeout, String[] filtersMac); //搜索蓝牙
	void stopSearch(); //停止蓝牙搜索
	
}
