/*
 * Renders HTML messages in a WebView inside an AlertDialog and routes link taps. createWebView
 * inflates the layout and loads the HTML, showDialog wraps that view in a dialog kept in a field,
 * and shouldOverrideUrlLoading closes that dialog before handling a tapped link. On API 19-22 the
 * app's scheme is written as an http link before loading and turned back when tapped.
 */
package com.talvario.drivewell.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.MainDrawerActivity;

// Web client that shows HTML content in dialogs, passes deep links to the activity and opens other links externally
public final class DrivewellWebViewClient extends WebViewClient
{
    /**
     * The last dialog built by showDialog; null until then, and overwritten by each later call.
     */
    AlertDialog dialog;
    MainDrawerActivity activity;
    String logTag = "DwWebViewClient";

    public DrivewellWebViewClient(MainDrawerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }

        if (url.startsWith("http://" + activity.getString(R.string.drivewell_url_scheme).toLowerCase()))
        {
            url = url.replace("http://" + activity.getString(R.string.drivewell_url_scheme).toLowerCase(), activity.getString(R.string.drivewell_url_scheme)
                    .toLowerCase() + "://");
        }

        // Links in the app's scheme go to the activity's deep-link handler; every other URL opens
        // through an ACTION_VIEW intent.
        if (url.startsWith(activity.getString(R.string.drivewell_url_scheme).toLowerCase()))
        {
            Uri uri = Uri.parse(url);
            activity.handleDeepLink(uri);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }

        // Returning true means the WebView itself never navigates; every link is handled here.
        return true;
    }

    public final View createWebView(String message)
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_dialog_web_view, null);
        loadContent(view, message);
        Button closeButton = (Button) view.findViewById(R.id.dialogCloseButton);
        closeButton.setOnClickListener(new DialogCloseListener(this));
        return view;
    }

    public final void showDialog(View view)
    {
        // A view that already has a parent cannot be added to another container, so a view reused
        // from an earlier dialog is detached first.
        if (view.getParent() != null)
        {
            ((ViewGroup)view.getParent()).removeView(view);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    public final void loadContent(View view, String messageHTML)
    {
        WebView webView = (WebView)view.findViewById(R.id.dialogWebView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(activity.getResources().getBoolean(R.bool.javaScriptEnabled));
        // Registering this client routes every link tap in the loaded HTML through
        // shouldOverrideUrlLoading.
        webView.setWebViewClient(this);

        if (messageHTML != null)
        {
            String html = messageHTML;

            // On API 19-22 the custom url scheme is rewritten as an http link
            if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 23)
            {
                if (messageHTML.contains(activity.getString(R.string.drivewell_url_scheme) + "://"))
                {
                    html = messageHTML.replace(activity.getString(R.string.drivewell_url_scheme) + "://", "http://" + activity.getString(R.string.drivewell_url_scheme));
                }
            }

            // Point image sources without a path at the assets folder
            if (html.contains("<img"))
            {
                // start moves past each processed src value so indexOf finds the next img tag; the
                // loop stops after the last tag, or at one with no src or no closing quote.
                int start = 0;
                int end = 0;
                int indexImg = 0;
                int indexSrc = 0;
                while ((indexImg = html.indexOf("<img", start)) != -1)
                {
                    indexSrc = html.indexOf("src=\"", indexImg);
                    if (indexSrc == -1)
                    {
                        break;
                    }
                    end = html.indexOf("\"", indexSrc + 6);
                    if (end == -1)
                    {
                        break;
                    }
                    start = end;
                    String passedUrl = html.substring(indexSrc, end);
                    // passedUrl still begins with src=", so only the file name is tested; for
                    // example <img src="logo.png"> gets the assets folder inserted before
                    // logo.png, while any value with a slash stays as is.
                    if (!passedUrl.contains("/"))
                    {
                        html = html.substring(0, indexSrc) + html.substring(indexSrc).replaceFirst("src=\"", "src=\""
                                + activity.getString(R.string.webview_assets_folder));
                    }
                }
            }

            // An empty base URL is passed; a null messageHTML loads nothing at all.
            webView.loadDataWithBaseURL("", html, "text/html; charset=utf-8", "UTF-8", "");
        }
    }
}
