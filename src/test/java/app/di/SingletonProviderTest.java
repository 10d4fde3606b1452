/*
 * Tests SingletonProvider.of. Every caller on any thread must get the one instance made by a
 * single factory call. Wrapping an existing wrapper must return it unchanged. A factory that
 * re-enters its provider and yields a different object must be refused.
 */
package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

import org.junit.Test;

public class SingletonProviderTest {

    @Test
    public void givesOneInstanceToEveryCallerAndThread() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        Provider provider = SingletonProvider.of(() -> {
            calls.incrementAndGet();
            return new Object();
        });
        // Wrapping an already wrapped provider returns that same provider, with no second layer.
        assertSame(provider, SingletonProvider.of(provider));

        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Object>> results = new ArrayList<>();
        // 64 tasks on 8 threads race for the first get, so the factory may be entered
        // concurrently; calls must still end at 1.
        for (int i = 0; i < 64; i++) {
            results.add(pool.submit((Callable<Object>) provider::get));
        }
        Object first = provider.get();
        for (Future<Object> result : results) {
            assertSame(first, result.get());
        }
        pool.shutdown();
        // Read after every future is joined, so all the gets have finished.
        assertEquals(1, calls.get());
    }

    @Test
    public void refusesARecursiveDifferentResult() {
        AtomicReference<Provider> self = new AtomicReference<>();
        AtomicInteger depth = new AtomicInteger();
        self.set(SingletonProvider.of(() -> {
            // Only the outermost call recurses. The inner call returns one Object and the outer
            // then makes another, so two results compete and the provider throws instead of
            // keeping either.
            if (depth.getAndIncrement() == 0) {
                self.get().get();
            }
            return new Object();
        }));
        assertThrows(IllegalStateException.class, () -> self.get().get());
    }
}
