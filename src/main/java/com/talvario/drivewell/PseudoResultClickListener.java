/*
 * Tapping the pseudo result row, which shows the typed search text when no contact matches, opens
 * the fragment's free-form invite dialog prefilled with that text.
 */
package com.talvario.drivewell;

import android.view.View;

final class PseudoResultClickListener implements View.OnClickListener {
    final InviteFriendsFromContactsFragment fragment;

    PseudoResultClickListener(InviteFriendsFromContactsFragment owner) {
        this.fragment = owner;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.showInviteDialog();
    }
}
