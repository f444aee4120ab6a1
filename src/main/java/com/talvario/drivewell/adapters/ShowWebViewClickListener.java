/*
 * Click handler that asks the adapter's context to open a web view, passing it the adapter's
 * recordingDescriptionView.
 */
package com.talvario.drivewell.adapters;

import android.view.View;

final class ShowWebViewClickListener implements View.OnClickListener {
    final TripAdapter adapter;
    ShowWebViewClickListener(TripAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        adapter.context.showWebView(adapter.recordingDescriptionView);
    }
}
