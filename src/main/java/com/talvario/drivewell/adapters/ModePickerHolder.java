/*
 * Holds the mode picker's AlertDialog together with its grid, so the grid's item click listeners
 * can dismiss the dialog once a choice is made.
 */
package com.talvario.drivewell.adapters;

import android.app.AlertDialog;
import android.widget.GridView;

final class ModePickerHolder {
    final AlertDialog dialog;
    final TripAdapter adapter;
    final GridView gridView;

    public ModePickerHolder(TripAdapter adapter, AlertDialog dialog, GridView gridView) {
        this.adapter = adapter;
        this.dialog = dialog;
        this.gridView = gridView;
    }
}
