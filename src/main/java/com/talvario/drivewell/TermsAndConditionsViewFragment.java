/*
 * Read-only view of the terms. It loads the marketing material keyed by the task store's terms
 * handle into a WebView as HTML, with no agreement controls.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.webkit.WebView;

import be.fleetanddrivercare.drivingapp.R;

public final class TermsAndConditionsViewFragment
extends DriveWellFragment {
    public static String TAG = "TermsAndConditionsViewFragment";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutId = R.layout.fragment_terms_and_conditions_view;
        this.titleResId = R.string.menu_terms_and_conditions;
        this.analyticsScreenName = this.getString(R.string.analytics_terms_and_conditions_fragment);
    }

    public static TermsAndConditionsViewFragment newInstance() {
        return new TermsAndConditionsViewFragment();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handle is used as the key exactly as returned, without the "TERMS_" prefix that
        // TermsAndConditionsFragment adds.
        String termsKey = this.appComponent.getTaskStore().getTermsHandle();
        WebView webView = (WebView) this.fragmentView.findViewById(R.id.termsWebView);
        // loadDataWithBaseURL takes the content as-is, without URL or base64 decoding.
        webView.loadDataWithBaseURL(null, this.appComponent.getMarketingManager().getMaterial(termsKey).text, "text/html", "UTF-8", null);
    }
}
