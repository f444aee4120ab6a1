/*
 * Runnable that asks the WiFi warning view to work out its visibility again.
 */
package com.talvario.drivewell.widgets;

/**
 * Refreshes the WiFi warning view's visibility.
 */
final class WiFiRefreshTask implements Runnable
{
    final WiFiWarningTextView view;

    WiFiRefreshTask(WiFiWarningTextView view)
    {
        this.view = view;
    }

    @Override
    public final void run()
    {
        view.updateVisibility();
    }
}
