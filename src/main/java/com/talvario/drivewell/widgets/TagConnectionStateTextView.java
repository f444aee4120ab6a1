/*
 * Shows the tag-connected HTML text inside a MainDrawerActivity. Each scheduleRefresh call posts a
 * TagRefreshTask on the activity's handler half a second later.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.MainDrawerActivity;

public class TagConnectionStateTextView extends TextView {
    final MainDrawerActivity activity;

    public TagConnectionStateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (MainDrawerActivity) context;
        setText(Html.fromHtml(context.getString(R.string.dashInfoTagIsConnected)));
    }

    public void scheduleRefresh() {
        // Every call posts another task, so two calls before the first one runs queue two tasks.
        activity.getHandler().postDelayed(new TagRefreshTask(this), 500);
    }
}
