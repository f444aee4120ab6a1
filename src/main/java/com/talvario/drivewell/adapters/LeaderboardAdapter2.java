package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.LeaderboardFragment;
import com.talvario.drivewell.MainDrawerActivity;
import com.talvario.drivewell.model.types.AppFriend;

/**
 * Friends leaderboard rows: rank, name and score of each friend. Rows are bound against the
 * median profile: friends scoring at or above the median's score are shown in the theme colour,
 * and the median's own row is bold. When adding friends is enabled, a footer row opens the invite
 * flow.
 */
public final class LeaderboardAdapter2 extends ArrayAdapter<AppFriend> {
    final MainDrawerActivity activity;
    final LeaderboardFragment fragment;
    final LayoutInflater inflater;
    final int evenRowColor;
    final int oddRowColor;
    final int aboveMedianColor;
    /**
     * While this is null, rows get neither the theme colour nor bold text.
     */
    AppFriend medianProfile;

    public LeaderboardAdapter2(MainDrawerActivity activity, LeaderboardFragment fragment, ListView list, boolean addFriendsEnabled) {
        super(activity, R.layout.leaderboard_tabbed_item);
        this.activity = activity;
        this.fragment = fragment;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.evenRowColor = activity.getResources().getColor(R.color.leaderboard_even);
        this.oddRowColor = activity.getResources().getColor(R.color.leaderboard_odd);
        this.aboveMedianColor = activity.getResources().getColor(R.color.apptheme_color);

        if (addFriendsEnabled) {
            // The footer is added before the list gets its adapter.
            TextView inviteRow = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, list, false);
            inviteRow.setText(R.string.menu_invite);
            inviteRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LeaderboardAdapter2.this.fragment.inviteFriends();
                }
            });
            // The footer carries no data and is not selectable. Only its own click listener acts
            // on it.
            list.addFooterView(inviteRow, null, false);
        }
    }

    /**
     * This does not notify the list: rows already shown keep their colours until the list binds
     * them again.
     */
    public final void setMedianProfile(AppFriend medianProfile) {
        this.medianProfile = medianProfile;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.leaderboard_tabbed_item, parent, false);
            // The layout's own text colour is kept, so a recycled row can be set back to it.
            convertView.setTag(Integer.valueOf(((TextView) convertView.findViewById(R.id.leaderboardItemName)).getCurrentTextColor()));
        }
        AppFriend friend = getItem(position);

        TextView rankView = (TextView) convertView.findViewById(R.id.leaderboardItemRank);
        TextView nameView = (TextView) convertView.findViewById(R.id.leaderboardItemName);
        TextView scoreView = (TextView) convertView.findViewById(R.id.leaderboardItemScore);
        // The state, detail and barrier parts of the shared row layout are not used for friends.
        convertView.findViewById(R.id.leaderboardItemState).setVisibility(View.GONE);
        convertView.findViewById(R.id.leaderboardItemDescription).setVisibility(View.GONE);
        convertView.findViewById(R.id.leaderboardItemDistance).setVisibility(View.GONE);
        convertView.findViewById(R.id.leaderboardMileageBarrier).setVisibility(View.GONE);

        // A rank of 0 or less shows "-".
        rankView.setText(friend.rank > 0 ? String.valueOf(friend.rank) : "-");
        nameView.setText(friend.name);
        // A negative score shows "-", and the rest are rounded: 72.5 shows 73.
        scoreView.setText(friend.score >= 0 ? String.valueOf(Math.round(friend.score)) : "-");

        // Each bind starts from the layout's own colour, so a recycled row loses an earlier theme
        // colour.
        int textColor = ((Integer) convertView.getTag()).intValue();
        int boldness = Typeface.NORMAL;
        if (medianProfile != null) {
            // The median's own row is also coloured, since its score equals itself.
            if (friend.score >= medianProfile.score) {
                textColor = aboveMedianColor;
            }
            if (friend.friendId == medianProfile.friendId) {
                boldness = Typeface.BOLD;
            }
        }
        // The typeface is set on every bind, NORMAL included, so a recycled bold row is reset.
        rankView.setTypeface(null, boldness);
        nameView.setTypeface(null, boldness);
        scoreView.setTypeface(null, boldness);
        rankView.setTextColor(textColor);
        nameView.setTextColor(textColor);
        scoreView.setTextColor(textColor);

        // Rows alternate by position: 0, 2, 4 take the even colour.
        convertView.setBackgroundColor(position % 2 == 0 ? evenRowColor : oddRowColor);
        return convertView;
    }
}
