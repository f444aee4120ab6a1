/*
 * Caches the child views of one vehicles list row so VehicleAdapter.getView can rebind a recycled
 * row without looking them up again.
 */
package com.talvario.drivewell;

import android.widget.ProgressBar;
import android.widget.TextView;

final class VehicleViewHolder
{
    TextView macText;
    TextView nicknameText;
    TextView registrationText;
    ProgressBar editProgress;
}
