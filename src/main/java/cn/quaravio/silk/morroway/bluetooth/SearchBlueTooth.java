/*
 * Runs a timed BLE scan and reports through the supplied Handler: message 0 when a scan starts, 1
 * with a SearchResult for each scan result from a named device, and 2 when it stops. startSearch
 * schedules searchRunnable to call stop after the given time, and stopSearch cancels that timer
 * before stopping early. One ScanCallback is created in the constructor and reused for every scan,
 * so each start and stop call can name it.
 */
package cn.quaravio.silk.morroway.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.SilkUtil;
import cn.quaravio.silk.ble.utils.Stringutils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchBlueTooth {

	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning = false;
	private Handler handler;

	private BluetoothLeScanner scanner;
	private ScanCallback scanCallback;
	private String bleManufacturerId;


	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			stop();
		}
	};

	public SearchBlueTooth(Handler handler, BluetoothAdapter mBluetoothAdapter) {
		this.handler = handler;
		this.mBluetoothAdapter = mBluetoothAdapter;
		this.createScanCallback();
	}



	public boolean startSearch(int time, String[] filtersMac) {
		return startSearch( time,  filtersMac,null);
	}

	public boolean startSearch(int time, String[] filtersMac, String bleManufacturerId) {
		if (mBluetoothAdapter == null) {
			return false;
		}
		this.bleManufacturerId = bleManufacturerId;
		AppLog.LOG_D("scan: " + mScanning);
		// Removing the pending timeout first means a repeated call restarts the countdown instead
		// of leaving an earlier stop scheduled.
		handler.removeCallbacks(searchRunnable);
		handler.postDelayed(searchRunnable, time);
		mScanning = true;
		scanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner != null) {
			// Clears any scan already using this callback before starting with it again.
			scanner.stopScan(scanCallback);
			// A MAC list builds one address filter per non-empty entry with default settings;
			// without a list, every device is scanned in low-latency mode.
			if (filtersMac != null && filtersMac.length > 0) {
				ScanSettings settings = new ScanSettings.Builder().build();
				List<ScanFilter> filters = new ArrayList<>();
				for (int i = 0; i < filtersMac.length; i++) {
					if (!TextUtils.isEmpty(filtersMac[i])) {
						ScanFilter filter = new ScanFilter.Builder()
								.setDeviceAddress(filtersMac[i])
								.build();
						filters.add(filter);
					}
					AppLog.LOG_D("startSearch filtersMac[i] -> " + filtersMac[i]);
				}
				scanner.startScan(filters, settings, scanCallback);
			} else {
				ScanSettings settings = new ScanSettings.Builder()
						.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
				scanner.startScan(null, settings, scanCallback);
			}
		}

		// 0: 搜索开始
		Message.obtain(handler, 0).sendToTarget();
		// Also returns true when the adapter has no LE scanner; then only the start message and
		// the timeout happen.
		return true;
	}

	public void stopSearch() {
		handler.removeCallbacks(searchRunnable);
		stop();
	}

	/**
	 * Runs on timeout or from stopSearch; the stop message is sent before stopScan, and exceptions
	 * are logged and swallowed.
	 */
	private void stop() {
		try {
			mScanning = false;
			// 2: 搜索停止
			Message.obtain(handler, 2).sendToTarget();
			if (scanner != null) {
				scanner.stopScan(scanCallback);
			}
		} catch (Exception e) {
			AppLog.LOG_D("stop search Exception");
		}
	}

	private void createScanCallback() {

		scanCallback = new ScanCallback() {

			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);
				BluetoothDevice device = result.getDevice();

				// Devices that advertise no name are dropped before any message is sent.
				if(TextUtils.isEmpty(device.getName())){
					return;
				}

				SearchResult deviceAdv = null;
				// When bleManufacturerId is set, that hex string becomes the manufacturer id key
				// and its advertised data is attached; the data is null if the record lacks it or
				// there is no scan record.
				if(TextUtils.isEmpty(bleManufacturerId)){
					 deviceAdv = new SearchResult(device, result.getRssi());
				}else{
					byte[] manufacturerdata = null;
					if (result.getScanRecord() != null) {
						int manufacturerId = SilkUtil.Byte2Int(Stringutils.hexToBytes(bleManufacturerId));
						manufacturerdata = result.getScanRecord().getManufacturerSpecificData(manufacturerId);
					}
					AppLog.LOG_I("onScanResult manufacturerdata ->" + Arrays.toString(manufacturerdata));
					deviceAdv = new SearchResult(device, result.getRssi(),manufacturerdata);
				}
				// 1: 搜索到设备
				Message.obtain(handler, 1, deviceAdv).sendToTarget();
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				super.onBatchScanResults(results);
				AppLog.LOG_I("createScanCallback scanCallback results -> " + results.size());
			}

			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				AppLog.LOG_E("createScanCallback onScanFailed errorCode -> " + errorCode);
			}
		};


	}
}
