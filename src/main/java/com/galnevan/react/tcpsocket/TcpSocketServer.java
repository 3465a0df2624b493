/*
 * Binds a listening socket to the host and port from the options and accepts connections in a loop
 * on its executor thread. Each accepted socket becomes a TcpSocketClient with its own id. It is
 * stored in the map shared with the caller, announced through onConnection and then read by its
 * own receiver task. A server cannot write; close stops the accept loop and closes the listening
 * socket.
 */
package com.galnevan.react.tcpsocket;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.facebook.react.bridge.ReadableMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public final class TcpSocketServer extends TcpSocketClient {
    private ServerSocket serverSocket;
    private TcpReceiverTask.OnDataReceivedListener mReceiverListener;
    private int clientSocketIds;
    private final ConcurrentHashMap<Integer, TcpSocketClient> socketClients;

    @SuppressLint("StaticFieldLeak")
    private final AsyncTask listening = new AsyncTask() {
        @Override
        protected Void doInBackground(Object[] objects) {
            try {
                // accept blocks; closing serverSocket in close makes it throw, which ends the
                // loop.
                while (!isCancelled() && !serverSocket.isClosed()) {
                    Socket socket = serverSocket.accept();
                    int clientId = getClientId();
                    TcpSocketClient socketClient = new TcpSocketClient(mReceiverListener, clientId, socket);
                    socketClients.put(clientId, socketClient);
                    // onConnection fires before startListening, so the owner knows the client id
                    // before any data for it arrives.
                    mReceiverListener.onConnection(getId(), clientId, new InetSocketAddress(socket.getInetAddress(), socket.getPort()));
                    socketClient.startListening();
                }
            } catch (IOException e) {
                // close() may null serverSocket from another thread, so it is read once; a
                // deliberate close reports no error.
                ServerSocket currentServerSocket = serverSocket;
                if (currentServerSocket != null && !currentServerSocket.isClosed()) {
                    mReceiverListener.onError(getId(), e.getMessage());
                }
            }
            return null;
        }
    };


    public TcpSocketServer(final ConcurrentHashMap<Integer, TcpSocketClient> socketClients, final TcpReceiverTask.OnDataReceivedListener receiverListener, final Integer id,
                           final ReadableMap options) throws IOException {
        super(id);
        // Get data from options
        int port = options.getInt("port");
        String address = options.getString("host");
        this.socketClients = socketClients;
        // Ids start at 1000 times one more than the server id: server 0 hands out 1000, 1001 and
        // on, server 2 starts at 3000.
        clientSocketIds = (1 + getId()) * 1000;
        // Get the addresses
        InetAddress localInetAddress = InetAddress.getByName(address);
        // Create the socket
        serverSocket = new ServerSocket();
        // setReuseAddress
        try {
            // getBoolean throws when reuseAddress is missing, and the catch then turns it on.
            boolean reuseAddress = options.getBoolean("reuseAddress");
            serverSocket.setReuseAddress(reuseAddress);
        } catch (Exception e) {
            // Default to true
            serverSocket.setReuseAddress(true);
        }
        // The backlog holds 50 pending connections; the listener is set before listen() starts the
        // loop that uses it.
        serverSocket.bind(new InetSocketAddress(localInetAddress, port), 50);
        mReceiverListener = receiverListener;
        listen();
    }

    /**
     * Next ID for a client socket
     *
     * @return The next ID for a client socket
     */
    private int getClientId() {
        return clientSocketIds++;
    }

    private void listen() {
        //noinspection unchecked
        listening.executeOnExecutor(getExecutorService());
    }

    @Override
    public void write(final byte[] data) {
        // Writing to a server is reported to the listener as an error, not thrown.
        mReceiverListener.onError(getId(), "SERVER CANNOT WRITE");
    }

    @Override
    public void close() {
        try {
            if (!listening.isCancelled()) {
                // stop the receiving task
                listening.cancel(true);
                getExecutorService().shutdown();
            }

            // close the socket
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
                mReceiverListener.onClose(getId(), null);
                serverSocket = null;
            }
        } catch (IOException e) {
            mReceiverListener.onClose(getId(), e.getMessage());
        }
    }
}
