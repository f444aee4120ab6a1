/*
 * Bundles one trip row's binding inputs. TransportModeClickListener builds it on each click,
 * passes it to showModePicker, and ModeItemClickListener later reads it to rebind that same row
 * with the chosen mode.
 */
package com.talvario.drivewell.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.talvario.drivewell.model.types.ProcessedTripSummary;

final class TripClickContext {
    final TripAdapter adapter;
    final ProcessedTripSummary summary;
    final View view;
    final ViewGroup parent;
    final int position;

    public TripClickContext(TripAdapter adapter, ProcessedTripSummary summary, View view, ViewGroup parent, int position) {
        this.adapter = adapter;
        this.summary = summary;
        this.view = view;
        this.parent = parent;
        this.position = position;
    }
}
