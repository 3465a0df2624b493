package com.galnevan.react.tcpsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** "TcpSockets": the module bound to TcpSocketClientService, against a TCP peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TcpSocketModuleBakTest {
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private Application app;
    private TcpSocketModuleBak module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's bindService hands over the binder registered here: the running service's.
        IBinder binder = Robolectric.buildService(TcpSocketClientService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TcpSocketClientService.class), binder);
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.addEventListener((name, data) -> events.add(new Object[] {name, data}));
        module = new TcpSocketModuleBak(context);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        module.invalidate();
    }

    @Test
    public void aSocketConnectsWritesReceivesAndCloses() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            module.connect(1, "127.0.0.1", peer.getLocalPort(), new JavaOnlyMap());
            Socket accepted = peer.accept();
            ReadableMap connect = next("connect");
            assertEquals(peer.getLocalPort(), connect.getMap("address").getInt("port"));

            BlockingQueue<Object[]> written = new LinkedBlockingQueue<>();
            module.write(1, Base64.encodeToString("open".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                    written::add);
            InputStream in = accepted.getInputStream();
            byte[] got = new byte[4];
            for (int n = 0; n < 4; ) {
                n += in.read(got, n, 4 - n);
            }
            assertEquals("open", new String(got, StandardCharsets.UTF_8));

            accepted.getOutputStream().write("ok".getBytes(StandardCharsets.UTF_8));
            ReadableMap data = next("data");
            assertEquals(1, data.getInt("id"));
            assertEquals("ok", new String(Base64.decode(data.getString("data"), Base64.NO_WRAP), StandardCharsets.UTF_8));
            assertEquals(0, written.poll(10, TimeUnit.SECONDS).length);

            module.end(1);
            assertFalse(next("close").getBoolean("hadError"));
            assertEquals(-1, in.read());
            accepted.close();
        }
    }

    @Test
    public void aRefusedConnectionIsAnErrorEvent() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        module.connect(2, "127.0.0.1", closedPort, new JavaOnlyMap());
        ReadableMap error = next("error");
        assertEquals(2, error.getInt("id"));
        assertTrue(error.getString("error"), error.getString("error").contains("ConnectException"));
    }

    /** The next event, which must be the one named. */
    private ReadableMap next(String name) throws InterruptedException {
        Object[] event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event, expected " + name, event);
        assertEquals(name + " " + event[1], name, event[0]);
        return (ReadableMap) event[1];
    }
}
