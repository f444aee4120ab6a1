/*
 * List adapter that draws leaderboard TopUser rows. Row views are reused, and a
 * LeaderboardRowHolder kept in each view's tag avoids repeated view lookups. Text binding is
 * delegated to the fragment's bindRankRow. The adapter then applies the current-user highlight
 * colours and bold type from the fragment's colour fields, alternating row backgrounds, and a
 * mileage barrier marker. That marker shows where unranked rows begin after ranked ones.
 */
package com.talvario.drivewell;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.LeaderboardStateCityFriends.TopUser;

final class LeaderboardAdapter extends ArrayAdapter<TopUser> {

    final LeaderboardTabsFragment fragment;
    final LayoutInflater inflater;
    final int oddRowColor;
    final int evenRowColor;

    /**
     * Row background colours are read once here, so the fragment must already be attached when the
     * adapter is built.
     */
    public LeaderboardAdapter(final LeaderboardTabsFragment fragment, final Context context) {
        super(context, R.layout.leaderboard_tabbed_item);
        this.fragment = fragment;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.evenRowColor = fragment.getResources().getColor(R.color.leaderboard_even);
        this.oddRowColor = fragment.getResources().getColor(R.color.leaderboard_odd);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TopUser rank = getItem(position);

        // Recycled rows keep their holder; only freshly inflated rows, attached with false so the
        // list adds them itself, need one.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.leaderboard_tabbed_item, parent, false);
        }

        LeaderboardRowHolder holder;
        // The tag is null only on a newly inflated row, which is when the seven views are looked
        // up once.
        if (convertView.getTag() != null) {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (LeaderboardRowHolder) convertView.getTag();
        } else {
            // Setup the ViewHolder and save it as a tag
            holder = new LeaderboardRowHolder();
            holder.rankView = (TextView) convertView.findViewById(R.id.leaderboardItemRank);
            holder.nameView = (TextView) convertView.findViewById(R.id.leaderboardItemName);
            holder.scoreView = (TextView) convertView.findViewById(R.id.leaderboardItemScore);
            holder.stateView = (TextView) convertView.findViewById(R.id.leaderboardItemState);
            holder.mileageBarrierView = (TextView) convertView.findViewById(R.id.leaderboardMileageBarrier);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.leaderboardItemDescription);
            holder.distanceView = (TextView) convertView.findViewById(R.id.leaderboardItemDistance);

            convertView.setTag(holder);
        }

        // Each of these calls sets the view's state outright rather than only in some cases,
        // because a recycled row would otherwise keep the previous row's colours, boldness or
        // barrier.
        fragment.bindRankRow(rank, holder.rankView, holder.nameView, holder.scoreView, holder.stateView, holder.descriptionView, holder.distanceView);

        // Only nullness of isYou is tested, so any non-null value marks the row as the current
        // user's.
        int textColor = rank.isYou != null ? fragment.youTextColor : fragment.notYouTextColor;

        holder.rankView.setTextColor(textColor);
        holder.nameView.setTextColor(textColor);
        holder.stateView.setTextColor(textColor);
        holder.scoreView.setTextColor(textColor);

        int detailColor = rank.isYou != null ? fragment.youDetailColor : fragment.notYouDetailColor;

        holder.descriptionView.setTextColor(detailColor);
        holder.distanceView.setTextColor(detailColor);

        int boldness = rank.isYou != null ? Typeface.BOLD : Typeface.NORMAL;

        holder.rankView.setTypeface(null, boldness);
        holder.nameView.setTypeface(null, boldness);
        holder.stateView.setTypeface(null, boldness);
        holder.scoreView.setTypeface(null, boldness);

        // alternate row colors
        convertView.setBackgroundColor(position % 2 == 0 ? evenRowColor : oddRowColor);

        // mileage barrier marks the first unranked row after ranked ones
        if (position > 0) {
            TopUser previousRank = getItem(position - 1);
            // The barrier appears only at the switch from ranked to unranked: previous rank 12 and
            // this rank null shows it, while both null or both set hides it.
            if (rank.rank == null && previousRank.rank != null) {
                holder.mileageBarrierView.setVisibility(View.VISIBLE);
            } else {
                holder.mileageBarrierView.setVisibility(View.GONE);
            }
        } else {
            // Row 0 has no previous row, so it never shows the barrier.
            holder.mileageBarrierView.setVisibility(View.GONE);
        }

        return convertView;
    }

}
