/*
 * Handles work whose required network type is METERED, reading the shared network-state tracker.
 * From API 26, only a connected, metered network meets the condition. Earlier versions ignore the
 * metered flag, check only the connection and log a debug message on every check.
 */
package constraint.controllers;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Logger;
import androidx.work.NetworkType;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.constraints.NetworkState;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import androidx.work.impl.model.WorkSpec;

public class NetworkMeteredController extends ConstraintController<NetworkState> {
    private static final String TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean isConstrained(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    boolean isConditionUnmet(@NonNull NetworkState state) {
        return checkNotMetered(state);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean checkNotMetered(@NonNull NetworkState state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return !(state.isConnected() && state.isMetered());
        } else {
            Logger.get().debug(TAG,
                "Metered network constraint is not supported before API 26, only checking for " +
                    "connected state.");
            return !state.isConnected();
        }
    }
}
