/*
 * Click listener that calls performAction on the widget returned by the main activity's
 * getFacebookWidget whenever its view is tapped.
 */
package com.talvario.drivewell;

import android.view.View;

final class ViewActionClickListener implements View.OnClickListener {
    final InviteFriendsFragment fragment;

    ViewActionClickListener(InviteFriendsFragment owner) {
        this.fragment = owner;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.mainActivity.getFacebookWidget().performAction();
    }
}
