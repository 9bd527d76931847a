package miveren.hlibs.java;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Bounded waits for work done on other threads. */
public final class Await {
    /** Starts a call that completes the future from any thread; its value, within 10 seconds. */
    public static <T> T result(Consumer<CompletableFuture<T>> call) throws Exception {
        // The call may complete the future on any thread. An exceptional completion comes out of
        // get as an ExecutionException.
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(result);
        // After 10 s this throws a TimeoutException rather than hanging the test.
        return result.get(10, TimeUnit.SECONDS);
    }

    /** Runs posted main-thread work until done holds, for at most 10 seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Idles before each check, so posted work runs at least once even if done already holds.
        // The 10 ms sleep lets other threads progress between rounds.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }
}
