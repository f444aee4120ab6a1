/*
 * Answers the engine's duplicate-engine callback by logging an error and always returning true.
 */
package com.talvario.drivewell.service;

import android.util.Log;

import com.talvario.FilterEngine.DuplicateListener;

final class DuplicateEngineListener implements DuplicateListener {
    final TelematicsManager owner;

    DuplicateEngineListener(TelematicsManager owner_) {
        owner = owner_;
    }


    @Override
    public boolean onDuplicateEngineDetected() {
        Log.e("TelematicsManager","Duplicate engine thread detected.. aborting");
        return true;
    }

}
