package cn.quaravio.silk.morroway.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import cn.quaravio.silk.ble.utils.AppLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the queued values to one GATT connection, one at a time, pausing
 * CommonBLE.BLE_DELAY_TIME ms after each write so the previous one can complete. Services and
 * characteristics are matched by their short ids (characters 4 to 8 of the UUID), as
 * BlueToothManage.setNotification does.
 */
public class SendDataThread extends Thread {

    private final BluetoothGatt bluetoothGatt;
    private final LinkedBlockingQueue<SendValue> queue = new LinkedBlockingQueue<>();
    private volatile boolean stop = false;

    public SendDataThread(BluetoothGatt bluetoothGatt) {
        super("SendDataThread");
        this.bluetoothGatt = bluetoothGatt;
        start();
    }

    /** Queues a value; false once the thread is closed. */
    public boolean sendData(SendValue sendValue) {
        if (stop) {
            return false;
        }
        return queue.offer(sendValue);
    }

    public boolean isStop() {
        return stop;
    }

    /** Stops the thread; values still queued are dropped. */
    public void closeSendThread() {
        stop = true;
        queue.clear();
        interrupt();
    }

    @Override
    public void run() {
        while (!stop) {
            try {
                SendValue sendValue = queue.take();
                boolean ok = write(sendValue);
                AppLog.LOG_I("SendDataThread write " + sendValue.characteristicUUID + " -> " + ok);
                Thread.sleep(CommonBLE.BLE_DELAY_TIME);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                AppLog.LOG_E("SendDataThread e -> " + e.toString());
            }
        }
        stop = true;
    }

    private boolean write(SendValue sendValue) {
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            if (service.getUuid().toString().substring(4, 8).equalsIgnoreCase(sendValue.serviceUUID)) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (characteristic.getUuid().toString().substring(4, 8).equalsIgnoreCase(sendValue.characteristicUUID)) {
                        characteristic.setValue(sendValue.value);
                        return bluetoothGatt.writeCharacteristic(characteristic);
                    }
                }
            }
        }
        return false;
    }
}
