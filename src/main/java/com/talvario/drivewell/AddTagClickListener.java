/*
 * Handles the add-tag button on the vehicles screen by asking the owning fragment's activity to
 * commit the tag-enabling start screen in place of the current one.
 */
package com.talvario.drivewell;

import android.view.View;

final class AddTagClickListener implements View.OnClickListener {
    final VehiclesFragment fragment;

    AddTagClickListener(VehiclesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        fragment.mainActivity.commitFragment(EnableTagStartFragment.TAG, EnableTagStartFragment.newInstance(false));
    }
}
