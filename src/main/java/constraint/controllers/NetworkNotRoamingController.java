/*
 * Handles work whose required network type is NOT_ROAMING, reading the shared network-state
 * tracker. From API 24, the condition is met only by a connected network that is not roaming.
 * Earlier versions check only the connection and log a debug message on every check.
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

public class NetworkNotRoamingController extends ConstraintController<NetworkState> {
    private static final String TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NetworkNotRoamingController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean isConstrained(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    boolean isConditionUnmet(@NonNull NetworkState state) {
        return checkNotRoaming(state);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean checkNotRoaming(@NonNull NetworkState state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return !(state.isConnected() && state.isNotRoaming());
        } else {
            Logger.get().debug(TAG,
                "Not-roaming network constraint is not supported before API 24, only checking for " +
                    "connected state.");
            return !state.isConnected();
        }
    }
}
