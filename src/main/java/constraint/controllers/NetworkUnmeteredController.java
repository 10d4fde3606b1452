/*
 * Handles work that requires an unmetered network and, from API 30, work that asks for a
 * temporarily unmetered one; on earlier versions this controller does not claim that type. The
 * condition is unmet when the network is disconnected or metered, and that test has no version
 * check.
 */
package constraint.controllers;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.NetworkType;

import androidx.work.impl.constraints.trackers.Trackers;

import androidx.work.impl.constraints.NetworkState;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import androidx.work.impl.model.WorkSpec;

public class NetworkUnmeteredController extends ConstraintController<NetworkState> {

    public NetworkUnmeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean isConstrained(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                        workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED);
    }

    @Override
    boolean isConditionUnmet(@NonNull NetworkState state) {
        return checkUnmetered(state);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean checkUnmetered(@NonNull NetworkState state) {
        return !state.isConnected() || state.isMetered();
    }
}
