/*
 * Makes work that needs storage not to be low wait on the storage-not-low tracker taken from the
 * shared Trackers for this context. isConstrained selects WorkSpecs with that requirement, and
 * isConditionUnmet reports true when the tracked value is false.
 */
package constraint.controllers;

import android.content.Context;

import androidx.annotation.NonNull;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import androidx.work.impl.model.WorkSpec;

public class StorageNotLowController extends ConstraintController<Boolean> {

    public StorageNotLowController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getStorageNotLowTracker());
    }

    @Override
    boolean isConstrained(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.requiresStorageNotLow();
    }

    @Override
    boolean isConditionUnmet(@NonNull Boolean storageNotLow) {
        return invertValue(storageNotLow);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean invertValue(@NonNull Boolean storageNotLow) {
        return !storageNotLow;
    }
}
