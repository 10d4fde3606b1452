/*
 * Makes work that needs the battery not to be low wait on the battery-not-low tracker taken from
 * the shared Trackers for this context. isConstrained selects WorkSpecs that carry that
 * requirement, and isConditionUnmet reports true when the tracked value is false.
 */
package constraint.controllers;

import android.content.Context;

import androidx.annotation.NonNull;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import androidx.work.impl.model.WorkSpec;

public class BatteryNotLowController extends ConstraintController<Boolean> {

    public BatteryNotLowController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getBatteryNotLowTracker());
    }

    @Override
    boolean isConstrained(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.requiresBatteryNotLow();
    }

    @Override
    boolean isConditionUnmet(@NonNull Boolean batteryNotLow) {
        return invertValue(batteryNotLow);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean invertValue(@NonNull Boolean batteryNotLow) {
        return !batteryNotLow;
    }
}
