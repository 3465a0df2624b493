package com.galnevan.react.tcpsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import cn.quaravio.silk.JsSide;
import cn.quaravio.silk.MainActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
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

/** "TcpSockets" from the app's start: the module bound to TcpSocketClientService, against a TCP peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TcpSocketModuleBakTest {
    /**
     * Filled by the context's event listener from whatever thread emits; each entry is {event
     * name, data}.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private JsSide js;
    private ReactContext context;

    @Before
    public void setUp() {
        // The host registers the module when the app starts, and it binds the service then.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Draining the main looper runs the start-up work that setup posted before the current
        // React context is read.
        shadowOf(Looper.getMainLooper()).idle();
        context = ((ReactApplication) app).getReactHost().getCurrentReactContext();
        context.addEventListener((name, data) -> events.add(new Object[] {name, data}));
        js = new JsSide(context);
    }

    @After
    public void tearDown() {
        context.getNativeModule("TcpSockets").invalidate();
    }

    @Test
    public void aSocketConnectsWritesReceivesAndCloses() throws Exception {
        // Port 0 gets a free port; a backlog of 1 is enough for the single connection.
        try (ServerSocket peer = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            js.call("TcpSockets", "connect", 1, "127.0.0.1", peer.getLocalPort(), new JavaOnlyMap());
            // accept blocks until the module's connect reaches the peer; only then is the connect
            // event awaited.
            Socket accepted = peer.accept();
            ReadableMap connect = next("connect");
            assertEquals(peer.getLocalPort(), connect.getMap("address").getInt("port"));

            BlockingQueue<Object[]> written = new LinkedBlockingQueue<>();
            // Data crosses the bridge as Base64 without line breaks; the write callback's
            // arguments are queued to be checked later.
            js.call("TcpSockets", "write", 1, Base64.encodeToString("open".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                    (Callback) written::add);
            InputStream in = accepted.getInputStream();
            byte[] got = new byte[4];
            // read may return fewer bytes than asked, so it repeats until all four bytes of "open"
            // have arrived.
            for (int n = 0; n < 4; ) {
                n += in.read(got, n, 4 - n);
            }
            assertEquals("open", new String(got, StandardCharsets.UTF_8));

            accepted.getOutputStream().write("ok".getBytes(StandardCharsets.UTF_8));
            // Bytes the peer sends come back as a data event for socket id 1, Base64 encoded.
            ReadableMap data = next("data");
            assertEquals(1, data.getInt("id"));
            assertEquals("ok", new String(Base64.decode(data.getString("data"), Base64.NO_WRAP), StandardCharsets.UTF_8));
            // The write callback is expected to have been called with no arguments.
            assertEquals(0, written.poll(10, TimeUnit.SECONDS).length);

            // end must close the socket cleanly: the close event has hadError false, and the peer
            // then reads end of stream (-1).
            js.call("TcpSockets", "end", 1);
            assertFalse(next("close").getBoolean("hadError"));
            assertEquals(-1, in.read());
            accepted.close();
        }
    }

    @Test
    public void aRefusedConnectionIsAnErrorEvent() throws Exception {
        // Binding a server socket and closing it again gives a port that is most likely free and
        // refuses connections.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        js.call("TcpSockets", "connect", 2, "127.0.0.1", closedPort, new JavaOnlyMap());
        ReadableMap error = next("error");
        assertEquals(2, error.getInt("id"));
        assertTrue(error.getString("error"), error.getString("error").contains("ConnectException"));
    }

    /** The next event, which must be the one named. */
    private ReadableMap next(String name) throws InterruptedException {
        // A null poll fails with the name that was expected; an event with another name fails with
        // its data in the message.
        Object[] event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event, expected " + name, event);
        assertEquals(name + " " + event[1], name, event[0]);
        return (ReadableMap) event[1];
    }
}
