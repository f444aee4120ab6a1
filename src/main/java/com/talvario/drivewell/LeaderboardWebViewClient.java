/*
 * WebView client for the leaderboard page that takes over every link instead of loading it in
 * place. Links in the app's own URL scheme go to the main activity's deep-link handler. Any other
 * link is opened with an ACTION_VIEW intent.
 */
package com.talvario.drivewell;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import be.fleetanddrivercare.drivingapp.R;

    final class LeaderboardWebViewClient extends WebViewClient {

        final LeaderboardTabsFragment fragment;

        LeaderboardWebViewClient(final LeaderboardTabsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http://" + fragment.mainActivity.getString(R.string.drivewell_url_scheme).toLowerCase())) {
                url = url.replace("http://" + fragment.mainActivity.getString(R.string.drivewell_url_scheme).toLowerCase(), fragment.mainActivity.getString(R.string.drivewell_url_scheme).toLowerCase() + "://");
            }
            if (url.startsWith(fragment.mainActivity.getString(R.string.drivewell_url_scheme).toLowerCase())) {
                fragment.mainActivity.handleDeepLink(Uri.parse(url));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fragment.mainActivity.startActivity(intent);
            }

            // Returning true tells the WebView the link was handled, so it never navigates itself.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Colour 0 is fully transparent, so views behind the WebView show through once a page
            // finishes loading.
            view.setBackgroundColor(0);
        }

    }
