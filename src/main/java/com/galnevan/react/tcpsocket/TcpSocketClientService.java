/*
 * Runs TCP client and server sockets inside an Android Service whose bound LocalBinder is the
 * whole working interface: a caller binds, sets an event listener, then calls connect, listen,
 * write and end by integer id. Socket work is queued on a two-thread pool, and results come back
 * as named events ("connect", "data", "close", "error", "connection") built as React maps and
 * handed to the listener, or dropped when none is set. Each binder keeps its sockets in one map
 * keyed by id, and the server objects receive that same map. Before connecting, the binder can pin
 * a socket to a Wi-Fi, cellular or ethernet network obtained from ConnectivityManager, and it
 * caches that network per interface and local address. On Android 8.0 and later the service is
 * promoted to the foreground with a notification.
 */
package com.galnevan.react.tcpsocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 适应Android8.0
 * 将Socket实现在Service内
 */
public class TcpSocketClientService extends Service {
    private final String TAG = "TcpSocketClientService";
    // action NON-NLS
    private static final String ACTION_START = "com.galnevan.react.tcpsocket.client.service.action.START";
    private static final String ACTION_RESTART = "com.galnevan.react.tcpsocket.client.service.action.RESTART";
    private static final String ACTION_RESTORE = "com.galnevan.react.tcpsocket.client.service.action.RESTORE";
    private static final String ACTION_RE_ADVERT = "com.galnevan.react.tcpsocket.client.service.action.READVERT";
    private static final String ACTION_STOP = "com.galnevan.react.tcpsocket.client.service.action.STOP";

    /**
     * Assigned in onCreate; the looper belongs to a dedicated HandlerThread and is quit in
     * onDestroy.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    /**
     * Service PendingIntents that deliver this service again with the restart or restore action;
     * both are built once in onCreate.
     */
    private PendingIntent mRestartIntent;
    private PendingIntent mRestoreIntent;

    @Override
    public IBinder onBind(Intent intent) {
        // Each call returns a new LocalBinder, and each binder has its own socket map, network
        // cache and thread pool.
        return new LocalBinder();
    }

    /**
     * Holds all socket state and acts as the OnDataReceivedListener given to every client and
     * server, so socket callbacks are turned into events here.
     */
    public class LocalBinder extends Binder implements TcpReceiverTask.OnDataReceivedListener {
        /**
         * Clients and servers by their JS-side id; a server is stored under its own id and
         * receives this same map.
         */
        private final ConcurrentHashMap<Integer, TcpSocketClient> socketClients = new ConcurrentHashMap<>();
        /**
         * Networks found by selectNetwork, keyed by the interface name followed directly by the
         * local address with no separator, so "cellular" and a local address "x" give the key
         * "cellularx".
         */
        private final ConcurrentHashMap<String, Network> mNetworkMap = new ConcurrentHashMap<>();
        /**
         * Result slot for network selection, and also the lock connect holds so that selecting a
         * network and reading it back happen as one step per connection.
         */
        private final CurrentNetwork currentNetwork = new CurrentNetwork();
        private static final int N_THREADS = 2;
        /**
         * Runs connect, write, end and listen off the caller's thread; tasks start in submission
         * order, but two can run at the same time.
         */
        private final ExecutorService executorService = Executors.newFixedThreadPool(N_THREADS);
        private TcpReceiverTask.OnSendEventListener mOnSendEventListener;

        /**
         * Events are dropped until a listener is set; TcpSocketModuleBak sets itself here when its
         * binding completes.
         */
        public void setOnSentEvent(TcpReceiverTask.OnSendEventListener listener) {
            mOnSendEventListener = listener;
        }

        public void connect(final Integer cId, final String host, final Integer port, final ReadableMap options) {
            // The Thread object serves only as a Runnable: a pool thread calls its run method and
            // no separate thread is started.
            executorService.execute(new Thread(new Runnable() {
                @Override
                public void run() {
                    // create a new socket client and put it in socketClients map
                    if (socketClients.get(cId) != null) {
                        // A second connect with an id already in the map emits an error and leaves
                        // the existing socket untouched.
                        onError(cId, "TcpSocketClientServicecreateSocket called twice with the same id.");
                        return;
                    }
                    try {
                        // Both options may be absent; without "interface" the network is whatever
                        // Wi-Fi reports as current, which can be null.
                        String localAddress = options.hasKey("localAddress") ? options.getString("localAddress") : null;
                        String interfaceName = options.hasKey("interface") ? options.getString("interface") : null;
                        Network network;
                        synchronized (currentNetwork) {
                            selectNetwork(interfaceName, localAddress);
                            network = currentNetwork.getNetwork();
                        }
                        // The binder is passed as the listener, so this client's data and close
                        // callbacks reach onData and onClose.
                        TcpSocketClient client = new TcpSocketClient(TcpSocketClientService.LocalBinder.this, cId, null);
                        // The client is in the map before its connect call runs; if that call
                        // throws, the entry remains and a later connect with the same id is
                        // refused.
                        socketClients.put(cId, client);
                        client.connect(TcpSocketClientService.this, host, port, options, network);
                        // The "connect" event reports the requested host and port as given, not a
                        // resolved address.
                        onConnect(cId, host, port);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Every failure, including an unreachable interface from selectNetwork,
                        // becomes an "error" event carrying the exception's toString.
                        onError(cId, e.toString());
                    }
                }
            }));
        }

        public void write(final Integer cId, final String base64String, final Callback callback) {
            executorService.execute(new Thread(new Runnable() {
                @Override
                public void run() {
                    // get the socket client
                    TcpSocketClient client = socketClients.get(cId);
                    if (client == null) {
                        // 连接不存在时不给RN侧返回错误
                        return;
                    }
                    // write to socket
                    try {
                        client.write(Base64.decode(base64String, Base64.NO_WRAP));
                        // The callback gets no arguments on success; on an IOException it gets the
                        // error string and an "error" event is also sent.
                        if (callback != null) callback.invoke();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (callback != null) callback.invoke(e.toString());
                        onError(cId, e.toString());
                    }
                }
            }));
        }

        /**
         * Closes the socket and then removes it; an unknown id makes the task return without doing
         * anything, so repeated end or destroy calls do nothing further.
         */
        public void end(final Integer cId) {
            executorService.execute(new Thread(new Runnable() {
                @Override
                public void run() {
                    // get the client
                    TcpSocketClient client = socketClients.get(cId);
                    if (client == null) return;
                    // close socket
                    client.close();
                    // remove the client from clients array
                    socketClients.remove(cId);
                }
            }));
        }

        public void destroy(Integer clientId) {
            end(clientId);
        }

        public void listen(final Integer cId, final ReadableMap options) {
            executorService.execute(new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The server receives the shared map so it can register the connections it
                        // accepts, and it is stored under the listen id like a client.
                        TcpSocketServer server = new TcpSocketServer(socketClients, TcpSocketClientService.LocalBinder.this, cId, options);
                        socketClients.put(cId, server);

                        // A missing port or host throws, which is reported as an "error" event
                        // with the exception message; otherwise the "connect" event echoes these
                        // two options.
                        int port = options.getInt("port");
                        String host = options.getString("host");
                        onConnect(cId, host, port);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError(cId, e.getMessage());
                    }
                }
            }));
        }

        /**
         * Unlike connect and write, this method and setKeepAlive run on the calling thread, so
         * they find only clients whose connect task has already put them in the map.
         */
        public void setNoDelay(Integer clientId, boolean noDelay) {
            TcpSocketClient client = socketClients.get(clientId);
            if (client == null) {
                onError(clientId, "TcpSocketClientServicesocket not found.");
                return;
            }
            try {
                client.setNoDelay(noDelay);
            } catch (IOException e) {
                e.printStackTrace();
                onError(clientId, e.getMessage());
            }
        }

        public void setKeepAlive(Integer clientId, boolean enable, int initialDelay) {
            TcpSocketClient client = socketClients.get(clientId);
            if (client == null) {
                onError(clientId, "TcpSocketClientServicesocket not found.");
                return;
            }
            try {
                client.setKeepAlive(enable, initialDelay);
            } catch (IOException e) {
                e.printStackTrace();
                onError(clientId, e.getMessage());
            }
        }

        // selects "wifi", "cellular", or "ethernet" network or future additions
        private void requestNetwork(int transportType) throws InterruptedException {
            // Cleared so a request that is not met does not leave an earlier network selected.
            currentNetwork.setNetwork(null);
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            request.addTransportType(transportType);
            // Released by whichever comes first: onAvailable, onUnavailable, or the five-second
            // timer; a later countDown has no effect because the count is already zero.
            final CountDownLatch awaitingNetwork = new CountDownLatch(1);
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) TcpSocketClientService.this.getSystemService(
                            Context.CONNECTIVITY_SERVICE);

            // The request stays registered, so the network stays up for the sockets bound to it.
            connectivityManager.requestNetwork(request.build(),
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            // Only this path sets a network, and only while the request is awaited;
                            // on unavailable or timeout currentNetwork stays null.
                            if (awaitingNetwork.getCount() > 0) {
                                currentNetwork.setNetwork(network);
                            }
                            awaitingNetwork.countDown();
                        }

                        @Override
                        public void onUnavailable() {
                            awaitingNetwork.countDown();
                        }
                    }
            );
            //5秒后超时释放锁
            ScheduledThreadPoolExecutor timeoutExecutor = new ScheduledThreadPoolExecutor(1);
            // Example: if onAvailable fires at 6 s, the timer has already released the latch at 5
            // s, so that network is ignored and selectNetwork throws "unreachable".
            timeoutExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    awaitingNetwork.countDown();
                }
            }, 5, TimeUnit.SECONDS);
            try {
                //保持当前线程，直到网络回调执行或超时
                awaitingNetwork.await();
            } finally {
                // Cancels the pending timer when a callback came first, and ends the executor's
                // thread.
                timeoutExecutor.shutdownNow();
            }
        }

        // network可保存，以确保找到后不再重复搜索
        private void selectNetwork(String interfaceName, String localAddress)
                throws InterruptedException, IOException {

            // The default is the network Wi-Fi reports as current, looked up by reflection; any
            // reflection failure leaves it null.
            Network network = null;
            try {
                WifiManager wiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // This local Method shadows the currentNetwork field only inside the try block;
                // the line after the block sets the field.
                Method currentNetwork = WifiManager.class.getMethod("getCurrentNetwork");
                currentNetwork.setAccessible(true);
                network = (Network) currentNetwork.invoke(wiMan);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
            currentNetwork.setNetwork(network);

            // Without an interface name the reflected default is used, even if it is null, and
            // nothing is cached.
            if (interfaceName == null) {
                return;
            }

            // 如果已经找过了，就没必要再搜索了
            if (localAddress != null) {
                // A cache hit skips the request entirely; with no local address the cache is never
                // consulted, so each such connect requests a network again.
                Network found = mNetworkMap.get(interfaceName + localAddress);
                if (found != null) {
                    currentNetwork.setNetwork(found);
                    return;
                }
            }

            // find the requested network
            switch (interfaceName) {
                // A name other than these three matches no case and keeps the reflected default;
                // if that default is null, the check below throws.
                case "wifi":
                    requestNetwork(NetworkCapabilities.TRANSPORT_WIFI);
                    break;
                case "cellular":
                    requestNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
                    break;
                case "ethernet":
                    requestNetwork(NetworkCapabilities.TRANSPORT_ETHERNET);
                    break;
            }
            // Throws if no network is selected, which connect turns into an error event.
            if (currentNetwork.getNetwork() == null) {
                throw new IOException("Interface " + interfaceName + " unreachable");
            }

            // save for further reference
            if (localAddress != null && !localAddress.equals("0.0.0.0")) {
                mNetworkMap.put(interfaceName + localAddress, currentNetwork.getNetwork());
            }
        }

        @Override
        public void onConnect(Integer clientId, String address, int port) {
            // Event shape: id plus an address map holding address and port.
            WritableMap eventParams = Arguments.createMap();
            eventParams.putInt("id", clientId);
            WritableMap addressMap = Arguments.createMap();
            addressMap.putString("address", address);
            addressMap.putInt("port", port);
            eventParams.putMap("address", addressMap);
            if (mOnSendEventListener != null)
                mOnSendEventListener.sendEvent("connect", eventParams);
        }

        @Override
        public void onData(Integer clientId, byte[] data) {
            // convert bytes to base64 string
            WritableMap eventParams = Arguments.createMap();
            eventParams.putInt("id", clientId);
            // The payload is Base64 without line breaks, the same form write expects from
            // JavaScript.
            eventParams.putString("data", Base64.encodeToString(data, Base64.NO_WRAP));
            if (mOnSendEventListener != null)
                mOnSendEventListener.sendEvent("data", eventParams);
        }

        @Override
        public void onClose(Integer clientId, String error) {
            // The error event goes out first, so listeners see "error" before the "close" event,
            // whose hadError is then true.
            if (error != null) onError(clientId, error);
            WritableMap eventParams = Arguments.createMap();
            eventParams.putInt("id", clientId);
            eventParams.putBoolean("hadError", error != null);
            if (mOnSendEventListener != null)
                mOnSendEventListener.sendEvent("close", eventParams);
        }

        @Override
        public void onError(Integer clientId, String error) {
            WritableMap eventParams = Arguments.createMap();
            eventParams.putInt("id", clientId);
            eventParams.putString("error", error);
            if (mOnSendEventListener != null)
                mOnSendEventListener.sendEvent("error", eventParams);
        }

        /**
         * The event's id is the server's; the accepted client's id, address, port and family are
         * nested under info, and family is "IPv6" only for an Inet6Address, otherwise "IPv4".
         */
        @Override
        public void onConnection(Integer serverId, Integer clientId, InetSocketAddress socketAddress) {
            WritableMap eventParams = Arguments.createMap();
            eventParams.putInt("id", serverId);
            WritableMap infoParam = Arguments.createMap();
            infoParam.putInt("id", clientId);
            InetAddress address = socketAddress.getAddress();
            WritableMap addressParam = Arguments.createMap();
            addressParam.putString("address", address.getHostAddress());
            addressParam.putInt("port", socketAddress.getPort());
            addressParam.putString("family", address instanceof Inet6Address ? "IPv6" : "IPv4");
            infoParam.putMap("address", addressParam);
            eventParams.putMap("info", infoParam);
            if (mOnSendEventListener != null)
                mOnSendEventListener.sendEvent("connection", eventParams);
        }

        TcpSocketClientService getService() {
            return TcpSocketClientService.this;
        }
    }


    /**
     * A mutable holder, so the binder's field can stay final while the network callback replaces
     * its content; a write made by the callback thread is seen by the waiting thread because it
     * happens before countDown, and await is ordered after that.
     */
    private static class CurrentNetwork {
        Network network = null;

        private Network getNetwork() {
            return network;
        }

        private void setNetwork(Network network) {
            this.network = network;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A dedicated looper thread for ServiceHandler; it is quit again in onDestroy.
        HandlerThread humControlThread = new HandlerThread("B6306AE1-8D8A-408D-910C-B75C3F333C81");
        humControlThread.start();
        mServiceLooper = humControlThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        final Intent intentRestart = new Intent(getApplicationContext(), TcpSocketClientService.class).setAction(ACTION_RESTART);
        // Both PendingIntents use request code 0 but differ in action, so the system keeps them as
        // two separate intents.
        mRestartIntent = PendingIntent.getService(getApplicationContext(), 0, intentRestart, PendingIntent.FLAG_IMMUTABLE);
        final Intent intentRestore = new Intent(getApplicationContext(), TcpSocketClientService.class).setAction(ACTION_RESTORE);
        mRestoreIntent = PendingIntent.getService(getApplicationContext(), 0, intentRestore, PendingIntent.FLAG_IMMUTABLE);
        Log.i(TAG, "Socket服务创建");
        // 创建通知并启动服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later the service is promoted to the foreground, with 888 as the
            // notification id.
            startForeground(888, getNotification());
        }
    }

    @Override
    public void onDestroy() {
        // Stops the HandlerThread's loop; messages still queued on it are discarded.
        mServiceLooper.quit();
        super.onDestroy();
    }

    /**
     * From API 26 a notification must name a channel to be shown, so that branch registers a
     * low-importance channel first.
     */
    private Notification getNotification() {
        Notification.Builder builder;
// 获取应用内显示的通知
        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ONE_ID = "noticeChannelId";
            String CHANNEL_ONE_NAME = "普通通知";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);//注：不同的channel渠道通道的重要性不同
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second channel, so each
            // onCreate can run this again.
            manager.createNotificationChannel(notificationChannel);
            // 创建 Notification，并设置 Channel ID
            builder = new Notification.Builder(getApplicationContext())
                    .setChannelId(CHANNEL_ONE_ID)
                    .setContentTitle("智慧云联正在运行11")
                    .setSmallIcon(R.mipmap.ic_launcher_isenselink);
        } else {
            builder = new Notification.Builder(getApplicationContext()).
                    setContentTitle("智慧云联正在运行11")
                    .setSmallIcon(R.mipmap.ic_launcher_isenselink);
        }
        return builder.build();
    }

    /**
     * 初始化消息处理器
     */
    private final class ServiceHandler extends Handler {
        /**
         * Processes messages on the service's HandlerThread, reading obj as an Intent and passing
         * arg1 and arg2 along.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleIntent((Intent) msg.obj, msg.arg1, msg.arg2);
        }
    }

    private void handleIntent(Intent msg, int arg1, int arg2) {
        if (msg == null) return;
        try {
            "".equals(msg.getAction());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
