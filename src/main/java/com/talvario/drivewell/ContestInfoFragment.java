/*
 * Shows the contest information as HTML: each time the fragment resumes, the text of the
 * DRIVE_WELL_AND_WIN material is taken from the content manager, wrapped in html tags and loaded
 * into the screen's WebView.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.webkit.WebView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.widgets.DrivewellWebViewClient;

public final class ContestInfoFragment extends DriveWellFragment {

    public ContestInfoFragment() {
    }

    public static ContestInfoFragment newInstance() {
        return new ContestInfoFragment();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // layoutId and titleResId are inherited fields, set after super.onCreate to this screen's
        // layout and menu title.
        layoutId = R.layout.fragment_contest_info;
        titleResId = R.string.menu_contest_info;
    }

    @Override
    public final void onResume() {
        super.onResume();
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("<html>");
        stringbuilder.append(appComponent.getContentManager().getMaterial("DRIVE_WELL_AND_WIN").text);
        stringbuilder.append("</html>");
        String s = stringbuilder.toString();
        WebView webview = (WebView)mainActivity.findViewById(R.id.contestInfoWebView);
        webview.setWebViewClient(new DrivewellWebViewClient(mainActivity));
        // The asset base URL makes relative links and images in the material resolve against the
        // app's bundled assets, and navigation goes through the DrivewellWebViewClient set just
        // above.
        webview.loadDataWithBaseURL("file:///android_asset/", s, "text/html", "utf-8", null);
    }
}
