package cn.quaravio.silk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import cn.quaravio.silk.ble.ble.CommBLE;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Waiting on the app's own threads in tests. */
public final class Loopers {
    private Loopers() {
    }

    /** Waits until the looper's thread has handled everything posted to it before. */
    public static void drain(Looper looper) {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(looper).post(done::countDown);
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the phone's BLE send timer has written a frame's last packet, as a lock hears it whole before it answers. */
    public static void awaitSent(CommBLE comm) {
        long end = System.currentTimeMillis() + 5000;
        try {
            while (comm.timerTask != null && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertNull("the frame was not sent whole", comm.timerTask);
    }

    /**
     * Waits until no android-async-http request is in flight. A request that outlives its test
     * finds the cloud stand-in stopped and retries through SystemClock.sleep, which moves the
     * clock of the tests that follow.
     */
    public static void awaitRequests() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                java.util.Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("com.loopj.android.http.AsyncHttpRequest")))) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
