/*
 * Feeds a grid with one row per label, pairing labels.get(i) with the drawable at index i of the
 * icons TypedArray. The modes list is read only through getMode by position, so the three
 * collections must line up by index. Rows are recycled through a TransportationModeViewHolder kept
 * as the view's tag. getItem returns null and getItemId returns 0, so a position is turned into a
 * mode through getMode.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.UserTransportationMode;

import java.util.List;

public final class TransportationModeAdapter extends BaseAdapter {
	Context context;
	List<String> labels;
	TypedArray icons;
	List<UserTransportationMode> modes;
	boolean disableSeparator;

	public TransportationModeAdapter(Context context, List<String> labels, TypedArray icons, List<UserTransportationMode> modes,
			boolean disableSeparator) {
		this.labels = labels;
		this.icons = icons;
		this.modes = modes;
		this.context = context;
		this.disableSeparator = disableSeparator;
	}

	@Override
	public final int getCount() {
		return labels.size();
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	final UserTransportationMode getMode(int position) {
		return modes.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final TransportationModeViewHolder holder;
		final View gridView;

		// Inflates and looks up the views only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridView = inflater.inflate(R.layout.transportation_mode_item, null);
			holder = new TransportationModeViewHolder();
			holder.icon = (ImageView) gridView.findViewById(R.id.trans_mode_image);
			holder.title = (TextView) gridView.findViewById(R.id.trans_mode_title);
			gridView.setTag(holder);
		} else {
			gridView = convertView;
			holder = (TransportationModeViewHolder) gridView.getTag();
		}

		// labels sets getCount, so icons and modes need at least as many entries as labels for
		// every position to resolve.
		holder.title.setText(labels.get(position).toString());
		holder.icon.setImageDrawable(icons.getDrawable(position));

		return gridView;
	}

	// When requested, the second to last row (the separator) is not selectable.
	@Override
	public final boolean isEnabled(int position) {
		if (disableSeparator) {
			// E.g. with 6 labels, position 4 is disabled; with a single label the check is against
			// -1, so every row stays enabled.
			return position != labels.size() - 2; // separator
		}
		return true;
	}

}
