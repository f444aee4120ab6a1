/*
 * Terms button on the support screen. It logs analytics, then opens supportTermsUrl through a VIEW
 * intent. When that string resource is empty, it shows the in-app terms screen instead.
 */
package com.talvario.drivewell;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class TermsClickListener implements View.OnClickListener {

    final SupportFragment fragment;

    TermsClickListener(SupportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.trackButtonPress(fragment.getString(R.string.analytics_action_help_terms));
        String terms_url = fragment.getString(R.string.supportTermsUrl);
        // An empty value selects the in-app screen, so a build chooses between the two by resource
        // alone.
        if (terms_url.isEmpty()) {
            fragment.mainActivity.showFragment(TermsAndConditionsViewFragment.TAG);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(terms_url));
            fragment.startActivity(browserIntent);
        }
    }
}
