/*
 * Renders the scanned tags on the tag scan screen, one text row per tag. Rows are recycled through
 * the TagViewHolder stored in each row's tag. The row text depends on the tag's link state:
 * unlinked, linked with no vehicle details, or linked with a nickname, a registration or both.
 */
package com.talvario.drivewell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.ScannedTag;

final class EnableTagScanAdapter extends ArrayAdapter<ScannedTag> {
	final EnableTagScanFragment fragment;
	final LayoutInflater inflater;
	final Context context;

	public EnableTagScanAdapter(EnableTagScanFragment fragment, Context context) {
		super(context, R.layout.enable_tag_scan_item);
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TagViewHolder holder;

		// A row is inflated and its holder attached with setTag only when there is no view to
		// recycle. Recycled views reuse the stored holder, so findViewById runs once per row view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.enable_tag_scan_item, null);
			holder = new TagViewHolder();
			holder.macView = (TextView) convertView.findViewById(R.id.tagMac);
			convertView.setTag(holder);
		}
		else {
			holder = (TagViewHolder) convertView.getTag();
		}

		ScannedTag device = getItem(position);

		// tagVehicleTagId is a format string whose placeholder receives the tag's MAC.
		String macString = String.format(context.getString(R.string.tagVehicleTagId), device.mac);

		if (!device.isLinked) {
			holder.macView.setText(macString + " - " + context.getString(R.string.tagVehicleTagIsUnlinked));
		} else if (device.nickname == null && device.registration == null) {
                holder.macView.setText(macString + " - " + context.getString(R.string.tagVehicleTagIsLinked));
		} else {
			// Example: nickname "Van" and registration "1|ABC|23" give "<id> - Van 1ABC23",
			// because every '|' is removed. A null nickname adds no leading space, and a null
			// registration leaves "Van " with its trailing space.
			String nicknamePlaceholder = device.nickname != null ? device.nickname + " ": "";
			String registrationString =
					device.registration != null ? device.registration.replace("|", "") : "";
			holder.macView.setText(macString + " - " + nicknamePlaceholder + registrationString);
		}
		return convertView;
	}

}
