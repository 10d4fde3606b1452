package constraint.controllers;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Logger;
import androidx.work.NetworkType;

import app.constraints.TrackerRegistry;

import app.network.NetworkState;

import app.tracking.ConstraintTrackers;

import app.work.WorkSpec;

public class NetworkMeteredController extends ConstraintController<NetworkState> {
    private static final String TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, ConstraintTrackers constraintTrackers) {
        super(TrackerRegistry.getInstance(context, constraintTrackers).getNetworkStateTracker());
    }

    @Override
    boolean isConstrained(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    boolean isConditionMet(@NonNull NetworkState state) {
        return checkNotMetered(state);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean checkNotMetered(@NonNull NetworkState state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // False only for a connected metered network. An unmetered connection or no connection
            // yields true.
            return !(state.isConnected() && state.isMetered());
        } else {
            // Below API 26 metering is not checked, so any connected network yields false here,
            // metered or not.
            Logger.get().a(TAG,
                "Metered network constraint is not supported before API 26, only checking for " +
                    "connected state.");
            return !state.isConnected();
        }
    }
}
