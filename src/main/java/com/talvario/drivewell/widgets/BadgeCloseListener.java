/*
 * Dismisses the owning badge dialog fragment whenever the view it is attached to is clicked.
 */
package com.talvario.drivewell.widgets;

import android.view.View;

final class BadgeCloseListener implements View.OnClickListener
{
    final BadgeDialog owner;

    BadgeCloseListener(BadgeDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        owner.dismiss();
    }
}
