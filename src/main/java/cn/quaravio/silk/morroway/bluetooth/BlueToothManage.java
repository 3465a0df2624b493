/*
 * Wraps Android's Bluetooth LE stack behind IBle as a process-wide singleton that scans, holds one
 * GATT connection at a time, writes through per-characteristic send threads and reassembles
 * incoming notifications. Scan events, GATT callbacks and adapter broadcasts become numbered
 * messages on a main-looper Handler, which turns them into SearchCallback or BlueToothCallback
 * calls on the main thread. The curBluetoothGatt field is shared by the public calls, the
 * broadcast receiver and the GATT callbacks. It is set when a connection attempt starts and again
 * when service discovery succeeds, and cleared on disconnect, failure, adapter shutdown or
 * release. Notification bytes go to a CommonBLE assembler, and each completed packet is passed to
 * onReceiveData.
 */
package cn.quaravio.silk.morroway.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.morroway.manager.entity.BleDevice;
import cn.quaravio.silk.utils.GsonUtils;

import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class BlueToothManage implements IBle{
    /**
     * Single shared instance. releaseAll sets it back to null, so the next getInstance builds a
     * fresh object and registers the receiver again.
     */
    private static BlueToothManage instance;
    /**
     * Context passed to the getInstance call that built the instance; contexts passed on later
     * calls are ignored while the instance exists.
     */
    private Context context;

    private BluetoothAdapter mBluetoothAdapter;
    private SearchBlueTooth searchBlueTooth;

    /**
     * Devices stored during the current scan, checked by deviceExisted. It is cleared when a new
     * scan starts successfully and on release, and additions happen under a lock on the vector
     * itself.
     */
    private Vector<SearchResult> findDevices = new Vector<SearchResult>();
    private SearchCallback searchCallback;
    private BlueToothCallback blueToothCallback;


    /**
     * Lets releaseAll unregister mSearchReceiver at most once.
     */
    private boolean isRegister=false;
    /**
     * Send threads keyed by the characteristic UUID string given to sendData. Each thread is bound
     * to the GATT that was current when it was created, so the map is emptied whenever that
     * connection changes.
     */
    private HashMap<String,SendDataThread> threadHashMap =new HashMap<String,SendDataThread>();

    private BluetoothGatt curBluetoothGatt;

    private BlueToothManage(Context context) {
        AppLog.LOG_I("BlueToothManage ...");
        this.context=context;
        //TODO 调用过程中，需要检查该设备是不是支持BLUETOOTH LE.
        //该处默认该手机是支持的.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerDev();
    }

    /**
     * Synchronized so two first callers cannot build two instances, each registering its own
     * receiver.
     */
    public synchronized static BlueToothManage getInstance(Context context) {
        AppLog.LOG_I("getInstance ...");
        if (instance == null) {
            instance = new BlueToothManage(context);
        }
        return instance;
    }

    private void registerDev() {
        AppLog.LOG_I("registerDev ...");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered in the constructor, so the receiver stays active from the first getInstance
        // until releaseAll.
        context.registerReceiver(mSearchReceiver, intentFilter);
        isRegister=true;
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    public void setBlueToothCallback(BlueToothCallback  callback) {
        this.blueToothCallback = callback;
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Codes 0–2 are scan events; the handler is handed to SearchBlueTooth in
            // searchDevices, and this class posts none of them itself. Codes 3, 4 and 11 carry a
            // BleDevice as a JSON string, 5–8 carry a ResultData, and 12 and 13 carry nothing.
            // Code 10 never passes through here; it is given straight to the callback on the
            // caller's thread.
            if (msg.what == 0) {
                // 开始扫描
                if(searchCallback !=null) {
                    searchCallback.onStartSearch();
                }
            } else if (msg.what == 1) {
                // 搜到蓝牙设备
                SearchResult sr = (SearchResult) msg.obj;

                BluetoothDevice device=sr.getDevice();    // 搜索到的设备
                if(searchCallback !=null) {
                    // A new address is stored and then reported. A known address, or an unnamed
                    // device once the list is non-empty, is reported again without being stored,
                    // so onFindDev may see the same device several times.
                    if(!deviceExisted(device)){
                        AppLog.LOG_I("handler handleMessage device.address - > "+ device.getAddress());
                        synchronized (findDevices){
                            findDevices.add(sr);
                            searchCallback.onFindDev(sr);
                        }
                    }else{
                        searchCallback.onFindDev(sr);
                    }

                }
            } else if (msg.what == 2) {
                // 停止扫描
                if(searchCallback !=null) {
                    // The live vector is passed, so a later clear or a new scan changes what the
                    // callback holds.
                    searchCallback.onStopSearch(findDevices);
                }
            } else if (msg.what== 3 ) {
                // 连接成功
                if(blueToothCallback !=null) {
                    // The device was turned into JSON where the message was built and is parsed
                    // back here, on the main thread.
                    BleDevice bleDevice = GsonUtils.fromJson((String) msg.obj, BleDevice.class);
                    blueToothCallback.onBleConnectState(3, bleDevice);
                }
            }else if (msg.what== 4 ) {
                // 断开连接
                if(blueToothCallback !=null) {
                    BleDevice bleDevice = GsonUtils.fromJson((String) msg.obj, BleDevice.class);
                    blueToothCallback.onBleConnectState(4, bleDevice);
                }
            }else if (msg.what== 12 ) {
                // Code 12 means the adapter switched off and 13 that it switched on; neither
                // carries a device.
                if(blueToothCallback !=null) {
                    blueToothCallback.onBleConnectState(12, null);
                }
            }else if (msg.what== 13 ) {
                if(blueToothCallback !=null) {
                    blueToothCallback.onBleConnectState(13, null);
                }
            }else if (msg.what== 11) {
                // 连接出错
                if(blueToothCallback !=null) {
                    BleDevice bleDevice=GsonUtils.fromJson((String)msg.obj,BleDevice.class);
                    blueToothCallback.onBleConnectState(11, bleDevice);
                }
            }else if (msg.what== 5) {
                // 写入成功
                ResultData rdr=(ResultData)msg.obj;
                if(blueToothCallback!=null){
                    // Only the characteristic UUID is reported for writes; the MAC stored in the
                    // ResultData is not passed on.
                    blueToothCallback.onWriteData(5,rdr.bluetoothGattCharacteristic.getUuid().toString());
                }
            }else if (msg.what== 6) {
                // 写入失败
                ResultData rdr=(ResultData)msg.obj;
                if(blueToothCallback!=null){
                    blueToothCallback.onWriteData(6,rdr.bluetoothGattCharacteristic.getUuid().toString());
                }
            }else if (msg.what== 7) {
                // 读取成功
                ResultData rdr=(ResultData)msg.obj;
                if(blueToothCallback!=null){
                    // Reads also pass the raw value. On failure, that value is whatever the
                    // characteristic held when the callback ran.
                    blueToothCallback.onReadData(7,rdr.bluetoothGattCharacteristic.getUuid().toString(),rdr.value);
                }
            }else if (msg.what== 8) {
                // 读取失败
                ResultData rdr=(ResultData)msg.obj;
                if(blueToothCallback!=null){
                    blueToothCallback.onReadData(8,rdr.bluetoothGattCharacteristic.getUuid().toString(),rdr.value);
                }
            }else if (msg.what== 9) {
                ResultData rdr=(ResultData)msg.obj;
            }
        }
    };

    private BroadcastReceiver mSearchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                if (state == BluetoothAdapter.STATE_OFF) {
                    handler.sendEmptyMessage(12);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    handler.sendEmptyMessage(13);
                }else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    // Teardown happens at STATE_TURNING_OFF, before STATE_OFF arrives. Send
                    // threads are closed first so none keeps writing to the GATT being closed.
                    clearThreadHashMap();
                    if(curBluetoothGatt!=null){
                        curBluetoothGatt.disconnect();
                        curBluetoothGatt.close();
                        curBluetoothGatt =null;
                    }
                }
            }else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
                // The reference is dropped when the connected device's ACL link goes down. The GATT
                // is not closed here.
                BluetoothDevice btDevice=(BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // BluetoothDevice equality compares addresses, so only a drop of the current
                // device's link clears the field.
                if(curBluetoothGatt !=null && curBluetoothGatt.getDevice().equals(btDevice)){
                    curBluetoothGatt =null;
                }
            }
        }
    };



    @Override
    public boolean checkDev() {
        // Returns true only when the system reports the LE feature and a default adapter exists.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            //手机是支持BLUETOOTH LE, 当前手机是支持的,返回true
            if (mBluetoothAdapter != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isOpen() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    @Override
    public boolean open(boolean isOpen) {
        if (mBluetoothAdapter != null) {
            if (isOpen) {
                // Returns whether the request was accepted, not the final adapter state. The
                // change itself reaches callers later as code 12 or 13 through the receiver.
                return mBluetoothAdapter.enable();
            } else {
                return mBluetoothAdapter.disable();
            }
        }
        return false;
    }

    @Override
    public void searchDevices(int scanPeriod,String[] UUIDs) {
        searchDevices(scanPeriod,UUIDs,null);
    }

    public void searchDevices(int scanPeriod,String[] UUIDs,String deviceName) {
        // Created on first use with the shared handler and the adapter, then reused for every
        // later scan.
        if (searchBlueTooth == null) {
            searchBlueTooth = new SearchBlueTooth(handler,mBluetoothAdapter);
        }
        // The previous results are kept if the scan did not start.
        if(searchBlueTooth.startSearch(scanPeriod, UUIDs, deviceName)){
            findDevices.clear();
        }
    }

    @Override
    public void stopSearch() {
        if (searchBlueTooth != null) {
            searchBlueTooth.stopSearch();
        }
    }

    /**
     * 尝试连接指定蓝牙设备
     */
    @Override
    public boolean connectDevice(String address) {
        // Code 10 reports an attempt that could not start. It is delivered directly on the
        // caller's thread, unlike the codes posted through the handler.
        if (mBluetoothAdapter == null || TextUtils.isEmpty(address)) {
            AppLog.LOG_I("connectDev error: mBluetoothAdapter= " + mBluetoothAdapter + " and  address= " + address);
            if (blueToothCallback != null) {
                blueToothCallback.onBleConnectState(10, new BleDevice(address, ""));
            }

            return false;
        }

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        AppLog.LOG_I("connectDevice device.name : "+ device.getName());
        AppLog.LOG_I("开始连接: " + address);
        if (device == null) {
            AppLog.LOG_I("未找到指定设备: " + address);

            if(blueToothCallback!=null){
                Message msg=new Message();
                msg.what=11;
                msg.obj=GsonUtils.toJsonWtihNullField(new BleDevice(address,device.getName()));
                handler.sendMessage(msg);
            }
            return false;
        }
        if(curBluetoothGatt != null){
            // A live link to this same device is kept, with its notification registration.
            android.bluetooth.BluetoothManager bluetoothManager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if(curBluetoothGatt.getDevice().getAddress().equals(address)
                    && bluetoothManager.getConnectionState(device, android.bluetooth.BluetoothProfile.GATT) == android.bluetooth.BluetoothProfile.STATE_CONNECTED){
                return true;
            }
            // Any other GATT is torn down before a new one is opened, so at most one connection is
            // held.
            curBluetoothGatt.disconnect();
            curBluetoothGatt.close();
        }
        // autoConnect false makes a direct attempt, and TRANSPORT_LE forces LE on dual-mode
        // devices. The GATT is stored at once so cancelConnect can stop an attempt still in
        // progress; success is announced as code 3 only after services are discovered.
        curBluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        AppLog.LOG_I("正在创建一个新的连接" + curBluetoothGatt);
        if(curBluetoothGatt == null){
            if(blueToothCallback != null) {
                blueToothCallback.onBleConnectState(10, new BleDevice(address, ""));
            }
            return false;
        }
        // True means the attempt started, not that the link is up.
        return true;
    }

    @Override
    public void cancelConnect(String deviceid) {
        AppLog.LOG_I("cancelConnect deviceId ->"+deviceid);
        if(curBluetoothGatt!=null){
            AppLog.LOG_I("cancelConnect curBluetoothGatt not null! cur address -> "+ curBluetoothGatt.getDevice().getAddress());
            // Acts only on the current device. No disconnect message is posted here, and the send
            // threads stay in the map.
            if(curBluetoothGatt.getDevice().getAddress().equals(deviceid)){
                curBluetoothGatt.disconnect();
                curBluetoothGatt.close();
                curBluetoothGatt=null;
            }
        }
    }

    /**
     * 关闭该连接
     */
    @Override
    public void closeConnected(String macAddress) {
        AppLog.LOG_I("close= "+macAddress);
        // The address is not used to choose a GATT; whatever connection is current is closed.
        if(curBluetoothGatt !=null){
            curBluetoothGatt.disconnect();
            curBluetoothGatt.close();
            curBluetoothGatt =null;
        }

        clearThreadHashMap();

        Message msg=new Message();
        msg.what=4;
        msg.obj=GsonUtils.toJsonWtihNullField(new BleDevice(macAddress,""));
        // Code 4 is posted even when no GATT existed, so callers still get a disconnect event for
        // this address.
        handler.sendMessage(msg);
    }


    /**获取对应的BluetoothGatt*/
    private BluetoothGatt getBluetoothGatt(String macAddress) {
        // The argument is ignored; every caller gets the single current GATT, or null.
        return curBluetoothGatt;
    }

    @Override
    public synchronized boolean sendData(String key, String serviceUUID, String characteristicUUID, byte[] value) {
        BluetoothGatt bluetoothGatt = getBluetoothGatt(characteristicUUID);
        if (bluetoothGatt == null) {
            AppLog.LOG_I("发送失败");
            // todo 错误回调
            return false;
        }
        // One thread per characteristic UUID, whatever the key or service. A stopped thread is
        // replaced, not reused.
        SendDataThread sendDataThread = threadHashMap.get(characteristicUUID);
        if (sendDataThread == null || sendDataThread.isStop()) {
            sendDataThread = new SendDataThread(bluetoothGatt);
            threadHashMap.put(characteristicUUID, sendDataThread);
        }
        SendValue sendValue = new SendValue(key, serviceUUID, characteristicUUID, value);
        return  sendDataThread.sendData(sendValue);
    }

    @Override
    public boolean readData(String key, String serviceUUID, String characteristicUUID) {
        // Always returns false without touching the GATT.
        return false;
    }

    @Override
    public boolean setNotification(String macAddress, String servieUUID, String characteristicUUID, boolean ennotification) {
        BluetoothGatt bluetoothGatt = getBluetoothGatt(macAddress);
        if (bluetoothGatt == null) {
            AppLog.LOG_I("发送失败");
            // todo 错误回调
            return false;
        }
        try{
            // getServices holds the services found by discovery. If nothing matches, the loops
            // fall through and false is returned.
            for (BluetoothGattService bluetoothGattService:bluetoothGatt.getServices()){
                AppLog.LOG_I("setNotification bluetoothGattService.getUuid() -> " + bluetoothGattService.getUuid().toString());
                // Services and characteristics are matched on characters 4–7 of the lowercase UUID
                // string, the 16-bit part of a Bluetooth base UUID. For
                // 0000fff0-0000-1000-8000-00805f9b34fb the substring is fff0, so callers must pass
                // four lowercase hex digits; the first matching characteristic wins.
                if (bluetoothGattService.getUuid().toString().substring(4, 8).equals(servieUUID)) {
                    for (BluetoothGattCharacteristic gattCharacteristic : bluetoothGattService.getCharacteristics()) {
                        String stsr=gattCharacteristic.getUuid().toString();
                        if (stsr.substring(4, 8).equals(characteristicUUID)) {
                            boolean b=setCharacteristicNotification(bluetoothGatt, gattCharacteristic, ennotification);
                            AppLog.LOG_I("setNotification:" + b);
                            return b;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("setNotification e -> "+e.toString());
        }
        return false;
    }

    private boolean setCharacteristicNotification(BluetoothGatt bluetoothGatt,BluetoothGattCharacteristic gattCharacteristic,
                                                  boolean ennotification){
        // Writing the standard client characteristic configuration descriptor tells the peripheral
        // to start or stop sending notifications; setCharacteristicNotification only changes local
        // delivery. The writeDescriptor result is ignored, so the return value reflects only the
        // local registration.
        BluetoothGattDescriptor descriptor= gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
        if(descriptor != null){
            if(ennotification){
                descriptor.setValue(
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }else{

                descriptor.setValue(
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }

            bluetoothGatt.writeDescriptor(descriptor);
        }

        boolean b= bluetoothGatt.setCharacteristicNotification(gattCharacteristic, ennotification);
        return b;
    }

    /**
     * Counts attempts that retryConnect restarted. It is reset when a link comes up and after the
     * limit is reached.
     */
    int retryCount=0;
    private void retryConnect(String macaddress) {
        //失败，如果小于五次，就再次连接
        AppLog.LOG_I("retryConnect: "+retryCount+" - "+macaddress);
        // Example: the first retryable failure sees 0, sleeps, restarts and, if connectDevice
        // returns true, raises the count to 1. After five such restarts the next failure sees 5,
        // resets to 0 and reports code 10. A restart that returns false leaves the count
        // unchanged.
        if (retryCount < 5) {
            try {
                // Blocks the calling thread for one second before reconnecting.
                Thread.sleep(1000);
                boolean b=connectDevice(macaddress);
                if(b){
                    retryCount++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else{
            retryCount=0;
            if(blueToothCallback != null) {
                blueToothCallback.onBleConnectState(10, new BleDevice(macaddress, ""));
            }
        }
    }

    public void clearThreadHashMap() {
        // Each thread is closed before the map is emptied, so none keeps running against a GATT
        // being replaced.
        if(!threadHashMap.isEmpty()){
            Set<String> keys=threadHashMap.keySet();
            for(String macaddress:keys){
                SendDataThread sendDataThread=threadHashMap.get(macaddress);
                if(sendDataThread!=null){
                    sendDataThread.closeSendThread();
                }
            }
            threadHashMap.clear();
        }
    }

    @Override
    public void releaseAll() {
        // Releases in order: scan results, receiver, scanner, send threads, then the connection.
        // The receiver goes before the GATT is closed, so an adapter broadcast cannot touch the
        // field during teardown.
        findDevices.clear();
        if(isRegister){
            context.unregisterReceiver(mSearchReceiver);
            isRegister=false;
        }

        if(searchBlueTooth!=null){
            searchBlueTooth.stopSearch();
            searchBlueTooth=null;
        }

        clearThreadHashMap();

        if(curBluetoothGatt !=null){
            curBluetoothGatt.disconnect();
            curBluetoothGatt.close();
            curBluetoothGatt =null;
        }

        // After this the fields are null, so later calls on this object that reach the context or
        // adapter find nothing. getInstance builds a new instance instead.
        context=null;
        mBluetoothAdapter=null;
        instance=null;
    }

    private boolean deviceExisted(BluetoothDevice device){
        try{
            for(SearchResult sr:findDevices){
                String address= sr.getDevice().getAddress();
                // An unnamed device counts as existing once the list holds any entry, so unnamed
                // devices are not stored. When the list is empty the loop does not run, and the
                // first device is stored whatever its name.
                if(address.equals(device.getAddress())||TextUtils.isEmpty(device.getName())){
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("deviceExisted e->"+e.toString());
        }
        return false;
    }


    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        private boolean isDiscoverServices=false;
        @Override
        //当连接上设备或者失去连接时会回调该函数
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            AppLog.LOG_I("onConnectionStateChange status = "+ status  +" newState= "+newState);
            // Only a GATT_SUCCESS status is treated as a normal transition. Every other status
            // takes one of the failure branches below, whatever newState is.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    /*
                     * 连接成功之后去发现该设备下的service
                     */
                    try {
                        //为确保连接的稳定性，稍微延迟
                        Thread.sleep(500);
                        gatt.discoverServices();

                        // A completed link clears the retry count even before discovery finishes.
                        retryCount=0;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    /*
                     * 失去连接时走这里,关闭gatt释放资源,
                     * 将BluetoothGatt置空,然后通知断开连接
                     */
                    if(gatt != null){
                        gatt.disconnect();
                        gatt.close();
                    }
                    isDiscoverServices=false;
                    // Clearing the shared field lets the next connectDevice open a fresh GATT
                    // instead of checking this closed one.
                    curBluetoothGatt =null;
                    Message msg=new Message();
                    msg.what=4;
                    msg.obj=GsonUtils.toJsonWtihNullField(new BleDevice(gatt.getDevice().getAddress(),gatt.getDevice().getName()));
                    handler.sendMessage(msg);
                }
            } else if (status == 8) {
                // 连接超时
                if(gatt != null){
                    gatt.disconnect();
                    gatt.close();
                }
                // Here curBluetoothGatt is not cleared, and the result is reported as a disconnect
                // (4), not an error (11).
                isDiscoverServices=false;
                Message msg=new Message();
                msg.what=4;
                msg.obj=GsonUtils.toJsonWtihNullField(new BleDevice(gatt.getDevice().getAddress(),gatt.getDevice().getName()));
                handler.sendMessage(msg);
            }else if(status==133 ||status==257 ||status==62) {
                // 遇到这几种状态时重试连接
                try {
                    if(gatt != null){
                        gatt.disconnect();
                        gatt.close();
                    }
                    isDiscoverServices=false;
                    curBluetoothGatt =null;
                    retryConnect(gatt.getDevice().getAddress());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else {
                //连接失败
                if(gatt != null){
                    // Any other status ends the attempt with no retry and is reported as code 11.
                    gatt.disconnect();
                    gatt.close();
                }
                isDiscoverServices=false;
                curBluetoothGatt =null;

                Message msg=new Message();
                msg.what=11;
                msg.obj=GsonUtils.toJsonWtihNullField(new BleDevice(gatt.getDevice().getAddress(),gatt.getDevice().getName()));
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            AppLog.LOG_I("onServicesDiscovered= " + status + ":" + gatt.getDevice().getAddress());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                /*
                 * 发现该设备下的service成功之后,就可以讲该BluetoothGatt储存起来
                 * 在需要的地方取出来使用
                 */
                isDiscoverServices=true;
                // Drops every stored send thread so none can keep a previous GATT.
                clearThreadHashMap();
                // Stored again so sendData and setNotification use the GATT whose services are now
                // known.
                curBluetoothGatt=gatt;

                Message msg=new Message();
                msg.what=3;
                msg.obj=GsonUtils.toJsonWtihNullField(new BleDevice(gatt.getDevice().getAddress(),gatt.getDevice().getName()));
                handler.sendMessage(msg);

                // Resets the assembler so bytes left from an earlier link are not joined to
                // packets on this one.
                mCommBle.retCommBLe();
            } else {
                // 发现服务失败，将gatt清理空
                isDiscoverServices=false;
                curBluetoothGatt=null;
                gatt.disconnect();
                gatt.close();

                Message msg=new Message();
                msg.what=11;
                msg.obj=GsonUtils.toJsonWtihNullField(new BleDevice(gatt.getDevice().getAddress(),gatt.getDevice().getName()));
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification chunk goes to the assembler. If parsing throws, the assembler is
            // reset so one bad chunk does not spoil later packets.
            byte[] receiveData = characteristic.getValue();
            try {
                mCommBle.recvBlePkg(receiveData);
            }catch (Exception e){
                e.printStackTrace();
                mCommBle.retCommBLe();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            AppLog.LOG_I("read= "+status);
            byte[] receiveData = characteristic.getValue();
            // The value is copied into the ResultData before posting, and the status picks code 7
            // or 8.
            ResultData resultData = new ResultData(ResultData.READ, characteristic);
            resultData.value=receiveData;
            resultData.mac=gatt.getDevice().getAddress();
            if(status==BluetoothGatt.GATT_SUCCESS){
                Message.obtain(handler, 7, resultData).sendToTarget();
            }else{
                Message.obtain(handler, 8, resultData).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Writes post code 5 on GATT_SUCCESS and 6 otherwise; only the characteristic and the
            // MAC are kept.
            ResultData resultData = new ResultData(ResultData.WRITE, characteristic);
            resultData.mac=gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Message.obtain(handler, 5, resultData).sendToTarget();
            } else {
                Message.obtain(handler, 6,resultData).sendToTarget();
            }
        }



    };


    /**
     * Joins notification chunks into packets. After each completed or rejected packet it is reset,
     * so the next chunk starts a new packet.
     */
    final CommonBLE mCommBle = new CommonBLE(new CommonBLE.CommBLECallback() {
        @Override
        public void onRecvCompleted(int code, byte[] pkg) {
            //发送通知
            if (blueToothCallback != null) {
                // Received packets are not posted to the handler, so this callback runs on
                // whatever thread CommonBLE reports from.
                blueToothCallback.onReceiveData(code, pkg);
            }
            mCommBle.retCommBLe();
        }

        @Override
        public void onRecvError(byte[] rawPkg) {
            //缓存的蓝牙数据丢弃（当前蓝牙包不满足各种校验，则丢弃缓存，避免后面继续累计错误）
            mCommBle.retCommBLe();
        }
    });
}
