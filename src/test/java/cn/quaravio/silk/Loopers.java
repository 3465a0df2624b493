package cn.quaravio.silk;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Waiting on a service's own thread in tests. */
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
}
