/*
 * Handles a click on one badge row. It reads the badge at its stored position from the adapter's
 * list and builds a BadgeDialog from that badge's fields. It shows the dialog through the
 * activity's support fragment manager, then posts the same dialog object on the event bus.
 */
package com.talvario.drivewell.adapters;

import android.view.View;

import com.talvario.drivewell.MainDrawerActivity;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.widgets.BadgeDialog;

final class BadgeClickListener implements View.OnClickListener {

    final int position;
    final BadgeListAdapter adapter;

    BadgeClickListener(BadgeListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }


    @Override
    public void onClick(View v) {

        android.support.v4.app.FragmentManager fragmentManager = adapter.activity.getSupportFragmentManager();
        // The cast needs the adapter's activity to be a MainDrawerActivity; any other
        // AbstractDrawerActivity throws ClassCastException here.
        BadgeDialog dialog = BadgeDialog.newInstance(
                adapter.badges.get(position).title,
                adapter.badges.get(position).text,
                adapter.badges.get(position).achievedUrl,
                adapter.badges.get(position).summary,
                adapter.badges.get(position).isAchieved(),
                adapter.activity.getApplicationContext(),
                ((MainDrawerActivity)adapter.activity).isShareEnabled());

        dialog.show(fragmentManager, BadgeListAdapter.TAG);
        BusProvider.getBus().post(dialog);
    }
}
