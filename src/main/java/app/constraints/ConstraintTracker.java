/*
 * Keeps one shared constraint state for a set of listeners and tracks it only while at least one
 * listener is registered. The first listener added triggers readInitialState and startTracking,
 * and removing the last one triggers stopTracking. Subclasses push changes through setState, which
 * forwards them to listeners on the background executor. One lock guards all listener and state
 * changes.
 */
package app.constraints;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import androidx.work.Logger;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public abstract class ConstraintTracker {
    private static final String tag = Logger.tagWithPrefix("ConstraintTracker");
    protected final Context appContext;
    private final Object lock = new Object();
    private final Set<ConstraintListener> listeners = new LinkedHashSet<>();
    Object currentState;
    protected final TaskExecutor taskExecutor;

    ConstraintTracker(Context context, TaskExecutor taskExecutor) {
        this.appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    public abstract Object readInitialState();

    public abstract void startTracking();

    public abstract void stopTracking();

    public void addListener(ConstraintListener constraintListener) {
        synchronized (this.lock) {
            // Set.add returns false for a listener that is already present, so a duplicate is
            // neither counted nor notified again.
            if (this.listeners.add(constraintListener)) {
                // Only the first listener reads the initial state and starts tracking; later
                // listeners get the cached state at once.
                if (this.listeners.size() == 1) {
                    this.currentState = readInitialState();
                    Logger.get().debug(tag, String.format("%s: initial state = %s", getClass().getSimpleName(), this.currentState));
                    startTracking();
                }
                constraintListener.onConstraintChanged(this.currentState);
            }
        }
    }

    public void removeListener(ConstraintListener constraintListener) {
        synchronized (this.lock) {
            // Tracking stops only when a registered listener is removed and none remain; removing
            // an unknown listener does nothing.
            if (this.listeners.remove(constraintListener) && this.listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    public void setState(final Object newState) {
        synchronized (this.lock) {
            if (this.currentState != newState) {
                // Identical or equal values are skipped, so listeners hear only real changes; a
                // null newState after a non-null state still counts as a change.
                if (this.currentState == null || !this.currentState.equals(newState)) {
                    this.currentState = newState;
                    // Notify a snapshot of the listeners on the background executor.
                    final List<ConstraintListener> snapshot = new ArrayList<>(this.listeners);
                    this.taskExecutor.getBackgroundExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            for (ConstraintListener constraintListener : snapshot) {
                                // The task reads currentState when it runs, not newState, so a
                                // later setState that lands first delivers the newer value.
                                constraintListener.onConstraintChanged(ConstraintTracker.this.currentState);
                            }
                        }
                    });
                }
            }
        }
    }
}
