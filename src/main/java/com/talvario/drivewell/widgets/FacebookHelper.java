package com.talvario.drivewell.widgets;

import android.content.Intent;

/**
 * The activity's Facebook session: it follows the activity lifecycle, reports whether a session
 * is open and whether sharing is possible, and opens or closes the session on request.
 */
public interface FacebookHelper {
    /**
     * In DefaultFacebookHelper, isRestricted reports true until this has run, because configured
     * starts false.
     */
    void initialize();

    void onStart();

    void onResume();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * In DefaultFacebookHelper this and isLoggedIn follow the same flag, so they always agree.
     */
    boolean canShare();

    boolean isLoggedIn();

    /**
     * True when Facebook may not be used from this app, so its entry points are hidden.
     */
    boolean isRestricted();

    void openSession();

    void closeSession();

    /**
     * Runs the pending Facebook action (the invite flow); without a session it starts one first.
     */
    void performAction();
}
