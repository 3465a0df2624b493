package cn.quaravio.silk;

import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;

import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The JavaScript side's part: calls a module's @ReactMethod by module and method name, as JS does
 * through the bridge, waits for the promise, and keeps the events the modules emit.
 */
public class JsSide implements ReactContext.EventListener {
    /** A promise: what it resolved to, or the code and message it was rejected with. */
    public static class Settled implements Promise {
        public final CountDownLatch done = new CountDownLatch(1);
        public volatile Object value;
        public volatile String code;
        public volatile String rejected;

        @Override public void resolve(Object v) { value = v; done.countDown(); }
        @Override public void reject(String code, String message) { settleRejected(code, message); }
        @Override public void reject(String code, Throwable t) { settleRejected(code, String.valueOf(t)); }
        @Override public void reject(String code, String message, Throwable t) { settleRejected(code, message); }
        @Override public void reject(Throwable t) { settleRejected("", String.valueOf(t)); }

        private void settleRejected(String code, String message) {
            this.code = code;
            rejected = code + ": " + message;
            done.countDown();
        }

        public boolean isSettled() {
            return done.getCount() == 0;
        }

        /** Waits up to 10 s for the promise and returns what it resolved to. */
        public Object await() throws InterruptedException {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the promise was not settled");
            }
            return value;
        }

        @Override
        public String toString() {
            return rejected != null ? "reject " + rejected : "resolve " + value;
        }
    }

    private final ReactContext context;
    public final List<String> events = new ArrayList<>();

    public JsSide(ReactContext context) {
        this.context = context;
        context.addEventListener(this);
    }

    @Override
    public synchronized void onEvent(String eventName, Object data) {
        events.add(eventName + " " + data);
    }

    /**
     * Calls moduleName.methodName(args); a promise is added when the method takes one, and waited
     * for (the main looper runs meanwhile). Returns the settled promise, or null for a method without.
     */
    public Settled call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = context.getNativeModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)
                    || types.length != args.length + (takesPromise ? 1 : 0)) {
                continue;
            }
            Settled promise = takesPromise ? new Settled() : null;
            Object[] all = Arrays.copyOf(args, types.length);
            if (takesPromise) {
                all[types.length - 1] = promise;
            }
            method.invoke(module, all);
            if (promise != null) {
                long end = System.currentTimeMillis() + 10_000;
                while (!promise.done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                }
            }
            return promise;
        }
        throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName + " for "
                + args.length + " arguments");
    }
}
