/*
 * Runnable that asks a BluetoothWarningTextView to recompute its visibility, but only on API 18
 * (JELLY_BEAN_MR2) and later; on older versions it does nothing.
 */
package com.talvario.drivewell.widgets;

import android.os.Build;

final class BluetoothWarningRefresher implements Runnable
{
    final BluetoothWarningTextView view;

    BluetoothWarningRefresher(BluetoothWarningTextView view)
    {
        this.view = view;
    }

    @Override
    public final void run()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            view.updateVisibility();
        }
    }
}
