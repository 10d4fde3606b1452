package constraint.controllers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.model.WorkSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the constraint controllers. Keeps the ids of the work specs that carry the controller's
 * constraint (isConstrained) and the tracker's latest value; isConditionUnmet answers true while
 * that value still holds such work back.
 */
public abstract class ConstraintController<T> implements ConstraintListener<T> {
    private final List<String> matchingWorkSpecIds = new ArrayList<>();
    private final ConstraintTracker<T> tracker;
    private T currentValue;

    ConstraintController(ConstraintTracker<T> tracker) {
        this.tracker = tracker;
    }

    abstract boolean isConstrained(@NonNull WorkSpec workSpec);

    abstract boolean isConditionUnmet(@NonNull T currentValue);

    /** Takes the specs that carry this constraint and listens to the tracker while there are any. */
    public void replace(@NonNull Iterable<WorkSpec> workSpecs) {
        matchingWorkSpecIds.clear();
        for (WorkSpec workSpec : workSpecs) {
            if (isConstrained(workSpec)) {
                matchingWorkSpecIds.add(workSpec.id);
            }
        }
        if (matchingWorkSpecIds.isEmpty()) {
            tracker.removeListener(this);
        } else {
            tracker.addListener(this);
        }
    }

    /** True when the spec carries this constraint and the tracker's current value holds it back. */
    public boolean isWorkSpecConstrained(@NonNull String workSpecId) {
        return currentValue != null && isConditionUnmet(currentValue)
                && matchingWorkSpecIds.contains(workSpecId);
    }

    @Override
    public void onConstraintChanged(@Nullable T newValue) {
        currentValue = newValue;
    }
}
