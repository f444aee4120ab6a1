/*
 * Receives callbacks from the filter engine. Type 5 engine events are rebroadcast app-wide, and
 * impact alerts are forwarded to the drive monitor's tag detector when it exists.
 */
package com.talvario.drivewell.service;

import android.content.Intent;
import android.util.Log;

import com.talvario.FilterEngine.EngineEventListener;
import com.talvario.drivewell.api.IntentResolver;

final class EngineEventHandler implements EngineEventListener {
    final TelematicsManager owner;

    EngineEventHandler(TelematicsManager owner_) {
        owner = owner_;
    }


    /**
     Handle static message from the engine
     @return 0
     */
    @Override
    public int onEngineEvent(int type, int value) {
        // Every event is logged, but only type 5 goes further.
        Log.v("TelematicsManager","Engine event type: "+type+" value:"+value+" received.");

        if (type == 5) {
            // The action name is qualified through IntentResolver, so receivers must register for
            // the same qualified name. The event value travels as an int extra.
            final Intent BROADCAST_INTENT = new Intent(IntentResolver.qualifyAction(owner.context, "action.FILTER_ENGINE_EVENT"));
            BROADCAST_INTENT.putExtra("extra.FILTER_ENGINE_EVENT", value);
            owner.context.sendBroadcast(BROADCAST_INTENT);
        }

        return 0;
    }

    /**
     Handle the impact event from the FIL engine
     @return 0 on success and non-zero on failure
     */
    @Override
    public int onImpactEvent(String alertJson) {
        // Starts as failure, so the result is 0 only when the alert actually reached a tag
        // detector.
        int ret = -1;
        CLog.i("TelematicsManager","onImpactEvent");
        try {
            // Before onCreate starts the drive monitor or after onDestroy clears it, there is no
            // detector, and the method returns -1 without forwarding.
            if (owner.driveMonitor != null && owner.driveMonitor.tagDetector != null) {
                owner.driveMonitor.tagDetector.onImpactAlert(alertJson);
                ret = 0;
            }
        }
        catch (Exception e) {
            // A detector exception is logged and reported as -1 rather than passed back to the
            // engine.
            CLog.e("TelematicsManager", "Exception caught in onImpactEvent", e);
        }
        return ret;
    }
}
