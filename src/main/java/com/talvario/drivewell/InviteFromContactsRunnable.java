/*
 * Runnable that switches the owning fragment's main activity to InviteFriendsFromContactsFragment
 * each time it runs.
 */
package com.talvario.drivewell;

final class InviteFromContactsRunnable implements Runnable {
    final InviteFriendsFragment fragment;

    InviteFromContactsRunnable(InviteFriendsFragment owner) {
        this.fragment = owner;
    }

    @Override
    public final void run() {
        this.fragment.mainActivity.showFragment("InviteFriendsFromContactsFragment");
    }
}
