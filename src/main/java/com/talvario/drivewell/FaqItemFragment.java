/*
 * Displays one FAQ answer by loading the HTML string from the "content" argument into a WebView.
 * JavaScript is enabled, and a DrivewellWebViewClient is attached before loading.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.widgets.DrivewellWebViewClient;

public final class FaqItemFragment extends DriveWellFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layoutId = R.layout.faq_web_layout;
		titleResId = R.string.menu_faq;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		WebView webView = (WebView) mainActivity.findViewById(R.id.faqWebView);
		// Set before loadDataWithBaseURL so that the client is in place for the page's navigation.
		webView.setWebViewClient(new DrivewellWebViewClient(mainActivity));
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// The charset is given as the encoding so that non-ASCII text renders correctly.
		webView.loadDataWithBaseURL(null, getArguments().getString("content"), "text/html", "UTF-8", null);
	}
}
