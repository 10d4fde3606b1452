/*
 * Drives a ConstraintTracker subclass by hand to check when listeners are told of state and when
 * tracking starts and stops. The started and stopped counters record calls to the overridden
 * hooks. Each listener appends every value it receives to its own list, so the lists show exactly
 * which notifications arrived.
 */
package app.constraints;

import static org.junit.Assert.assertEquals;

import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConstraintTrackerTest {
    private int started;
    private int stopped;

    @Test
    public void notifiesOncePerRealChangeAndStopsWithTheLastListener() {
        ConstraintTracker tracker = new ConstraintTracker(RuntimeEnvironment.getApplication(),
                new WorkManagerTaskExecutor(Runnable::run)) {
            @Override
            public Object readInitialState() {
                return "first";
            }

            @Override
            public void startTracking() {
                started++;
            }

            @Override
            public void stopTracking() {
                stopped++;
            }
        };
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        ConstraintListener<Object> firstListener = first::add;
        ConstraintListener<Object> secondListener = second::add;

        tracker.addListener(firstListener);
        // An equal but distinct String must not notify, so equality, not identity, decides whether
        // the state changed.
        tracker.setState(new String("first"));
        tracker.setState("second");
        // Repeating "second" is not a change and adds nothing to either list.
        tracker.setState("second");
        // A listener added later gets the current value "second" at once. Adding it a second time
        // brings no extra value.
        tracker.addListener(secondListener);
        tracker.addListener(secondListener);
        tracker.removeListener(firstListener);
        // Tracking keeps running while any listener remains.
        assertEquals(0, stopped);
        tracker.setState("third");
        tracker.removeListener(secondListener);

        // first got the initial read and the one real change before it was removed, and nothing
        // afterwards.
        assertEquals(Arrays.asList("first", "second"), first);
        assertEquals(Arrays.asList("second", "third"), second);
        // Tracking started once, with the first listener, and stopped once, with the last.
        assertEquals(1, started);
        assertEquals(1, stopped);
    }
}
