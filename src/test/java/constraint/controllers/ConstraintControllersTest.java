/*
 * Checks WorkManager's constraint controllers against tracker state. The four network controllers
 * are checked against NetworkState values set on the network-state tracker. The battery and
 * storage controllers are checked against system broadcasts. Each test gives its controllers the
 * specs through replace, changes the state, idles the main looper, then asks isWorkSpecConstrained
 * for each spec id.
 */
package constraint.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConstraintControllersTest {
    /**
     * The order is load-bearing: entry i is the type checked by controllers[i], a type's name is
     * its spec's id, and (i + 1) % 4 assumes exactly four entries.
     */
    private static final NetworkType[] NETWORK_TYPES = {
            NetworkType.CONNECTED, NetworkType.METERED, NetworkType.NOT_ROAMING, NetworkType.UNMETERED};
    private Context context;
    private TaskExecutor taskExecutor;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The executor runs each task inline on the calling thread, so tracker and controller work
        // happens before the test's next line.
        taskExecutor = new WorkManagerTaskExecutor(Runnable::run);
        // Clearing the shared Trackers lets the next getInstance build trackers on this test's
        // application context rather than reuse an earlier test's.
        Trackers.setInstance(null);
    }

    /**
     * The id passed here is the key that isWorkSpecConstrained is later asked about.
     */
    private static WorkSpec spec(String id, Constraints constraints) {
        WorkSpec spec = new WorkSpec(id, "worker");
        spec.constraints = constraints;
        return spec;
    }

    @Test
    public void networkControllersHoldBackWorkByTheNetworkState() {
        List<WorkSpec> specs = new ArrayList<>();
        for (NetworkType type : NETWORK_TYPES) {
            specs.add(spec(type.name(), new Constraints.Builder().setRequiredNetworkType(type).build()));
        }
        ConstraintController<?>[] controllers = {
                new NetworkConnectedController(context, taskExecutor),
                new NetworkMeteredController(context, taskExecutor),
                new NetworkNotRoamingController(context, taskExecutor),
                new NetworkUnmeteredController(context, taskExecutor)};
        // Every controller gets all four specs, so each one must pick out only the spec with its
        // own network type.
        for (ConstraintController<?> controller : controllers) {
            controller.replace(specs);
        }
        // NetworkState(connected, validated, metered, notRoaming)
        assertConstrained(controllers, new NetworkState(true, true, true, false), false, false, true, true);
        // For a connected, validated, unmetered network that is not roaming, only the METERED spec
        // is held back.
        assertConstrained(controllers, new NetworkState(true, true, false, true), false, true, false, false);
        // For a network that is connected but not validated, CONNECTED and METERED are held back,
        // while NOT_ROAMING and UNMETERED run.
        assertConstrained(controllers, new NetworkState(true, false, false, true), true, true, false, false);
        // With no connection, every network requirement is held back.
        assertConstrained(controllers, new NetworkState(false, false, false, true), true, true, true, true);
    }

    /**
     * The expected values follow NETWORK_TYPES order. For each controller, its own spec must match
     * its expected value, and the next type's spec (wrapping from the last to the first) must
     * never be held back.
     */
    private void assertConstrained(ConstraintController<?>[] controllers, NetworkState state, boolean... expected) {
        // The state is set on the tracker from Trackers.getInstance, and the checks only see it if
        // the controllers watch that same tracker.
        Trackers.getInstance(context, taskExecutor).getNetworkStateTracker().setState(state);
        // Idling lets any state change posted to the main looper reach the controllers before they
        // are asked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < controllers.length; i++) {
            // The message names the state and the type, so a failure shows which case broke.
            assertEquals(state + " " + NETWORK_TYPES[i], expected[i],
                    controllers[i].isWorkSpecConstrained(NETWORK_TYPES[i].name()));
            // A spec that asks for another network type is never held back by this controller.
            assertFalse(controllers[i].isWorkSpecConstrained(NETWORK_TYPES[(i + 1) % 4].name()));
        }
    }

    @Test
    public void batteryAndStorageControllersHoldBackWorkWhileLow() {
        // One spec per constraint, so each controller can also be shown to ignore the other's
        // spec.
        List<WorkSpec> specs = Arrays.asList(
                spec("battery", new Constraints.Builder().setRequiresBatteryNotLow(true).build()),
                spec("storage", new Constraints.Builder().setRequiresStorageNotLow(true).build()));
        BatteryNotLowController battery = new BatteryNotLowController(context, taskExecutor);
        StorageNotLowController storage = new StorageNotLowController(context, taskExecutor);
        battery.replace(specs);
        storage.replace(specs);

        // Battery low with storage fine: only the battery spec is held back.
        broadcast(Intent.ACTION_BATTERY_LOW, Intent.ACTION_DEVICE_STORAGE_OK);
        assertTrue(battery.isWorkSpecConstrained("battery"));
        assertFalse(battery.isWorkSpecConstrained("storage"));
        assertFalse(storage.isWorkSpecConstrained("storage"));

        // The reverse case: the battery recovers while storage goes low, so only the storage spec
        // is held back.
        broadcast(Intent.ACTION_BATTERY_OKAY, Intent.ACTION_DEVICE_STORAGE_LOW);
        assertFalse(battery.isWorkSpecConstrained("battery"));
        assertTrue(storage.isWorkSpecConstrained("storage"));
        assertFalse(storage.isWorkSpecConstrained("battery"));
    }

    /**
     * All actions are sent first and the looper is idled once, so each pair of state changes is
     * delivered together before the next assertions.
     */
    private void broadcast(String... actions) {
        for (String action : actions) {
            context.sendBroadcast(new Intent(action));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
