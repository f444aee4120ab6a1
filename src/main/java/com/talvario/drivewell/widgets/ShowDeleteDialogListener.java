package com.talvario.drivewell.widgets;

import android.view.View;

/**
 * Set on the action view while a photo is shown: opens the delete confirmation dialog.
 */
final class ShowDeleteDialogListener implements View.OnClickListener
{
    final ProfilePhotoHandler owner;

    ShowDeleteDialogListener(ProfilePhotoHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        // Only shows the dialog the owner already built; what happens next depends on the button
        // chosen in it.
        this.owner.deleteDialog.show();
    }
}
