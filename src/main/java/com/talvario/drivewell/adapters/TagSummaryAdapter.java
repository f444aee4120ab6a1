/*
 * Renders each TagSummary as a list row. getView inflates the item layout once per new row and
 * caches its text views in a TagViewHolder stored as the view's tag, then fills them from the
 * summary at that position. The MAC colour and which fields get text depend on whether the tag is
 * connected and on its connection count. The last-connection time is shown in the default locale's
 * short date-time format.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.api.TagSummary;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class TagSummaryAdapter extends ArrayAdapter<TagSummary> {

    final Context context;

    final LayoutInflater inflater;
    final DateFormat dateFormat;


    public TagSummaryAdapter(Context ctx) {
        super(ctx, R.layout.tag_diagnostic_item_layout);
        inflater = LayoutInflater.from(ctx);
        this.context = ctx;
        this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, Locale.getDefault());

    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final View v;
        final TagViewHolder holder;

        // A new row is inflated and its views looked up once. Recycled rows reuse the holder from
        // their tag, so every branch below must set each field it may have written before, or text
        // from another tag stays visible.
        if (convertView == null) {
            v = inflater.inflate(R.layout.tag_diagnostic_item_layout, null);

            holder = new TagViewHolder();
            holder.mac = (TextView) v.findViewById(R.id.tagMac);
            holder.version = (TextView) v.findViewById(R.id.tagVersion);
            holder.battery = (TextView) v.findViewById(R.id.tagBattery);
            holder.trips = (TextView) v.findViewById(R.id.tagTrips);
            holder.time = (TextView) v.findViewById(R.id.tagTime);
            holder.connections = (TextView) v.findViewById(R.id.tagConnections);
            holder.connectionsLabel = (TextView) v.findViewById(R.id.tagConnectionsKey);
            holder.batteryLabel = (TextView) v.findViewById(R.id.tagBatteryKey);
            holder.tripsLabel = (TextView) v.findViewById(R.id.tagTripsKey);

            v.setTag(holder);
        } else {
            v = convertView;
            holder = (TagViewHolder) v.getTag();
        }

        final TagSummary ts = getItem(position);

        // Colour precedence: connected wins, then a tag that never connected (count 0), otherwise
        // black.
        if (ts.isConnected) {
            holder.mac.setTextColor(context.getResources().getColor(R.color.tag_connected));
        } else if (ts.tagConnectionCount == 0) {
            holder.mac.setTextColor(context.getResources().getColor(R.color.tag_pre_activation));
        } else {
            holder.mac.setTextColor(Color.BLACK);
        }

        holder.mac.setText(ts.mac);

        // Version text joins hardware and firmware parts cast to int; e.g. hardware 2.1 and
        // firmware 3.4 with beta 5 gives "v 2.1 : 3.4b5", and beta 0 drops the suffix.
        if (ts.tagConnectionCount > 0) {
            String str = "v " + (int) ts.hardwareVersion.major + "." + (int) ts.hardwareVersion.minor + " : ";
            str += (int) ts.firmwareVersion.major + "." + (int) ts.firmwareVersion.minor;
            if (ts.firmwareVersion.beta != 0) {
                str += "b" + (int) ts.firmwareVersion.beta;
            }
            holder.version.setText(str);
            holder.battery.setText(String.valueOf(ts.batteryLevel));
            holder.connections.setText(String.valueOf(ts.tagConnectionCount));
            // Trips are shown only when positive; otherwise the field is cleared.
            if (ts.tripCount > 0) {
                holder.trips.setText(String.valueOf(ts.tripCount));
            } else {
                holder.trips.setText("");
            }
        } else {
            // Reached only when the count is not positive: 0 shows the activating text, a negative
            // count shows the activated text.
            if (ts.tagConnectionCount == 0) {
                holder.version.setText(R.string.tag_activation_activating);
            } else {
                holder.version.setText(R.string.tag_activation_activated);
            }
            holder.battery.setText("");
            holder.connections.setText("");
            holder.trips.setText("");
        }


        // lastConnectionTs is read as epoch milliseconds and is formatted even for a tag that has
        // never connected.
        holder.time.setText(dateFormat.format(new Date(ts.lastConnectionTs)));

        return v;
    }


}
