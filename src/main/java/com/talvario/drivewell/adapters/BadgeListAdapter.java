/*
 * Feeds a list of Badge items to an Android list. Each row shows the badge title, its progress and
 * its image; progress appears either as a ProgressBar or as a pin image drawn by
 * ProgressPinDrawer, and achieved images are loaded with Picasso. Rows are recycled through a
 * BadgeViewHolder kept as the view tag. Each badge is passed through the marketing manager's
 * fillBadge before binding. Every row gets a BadgeClickListener that opens the badge dialog for
 * its position.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.ModelHost;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.ui.abstractdrawerapp.AbstractDrawerActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public final class BadgeListAdapter extends BaseAdapter
{


    /**
     * Also used by BadgeClickListener as the fragment tag when it shows the badge dialog.
     */
    public static String TAG = "BadgeAdapter";

    final List<Badge> badges;
    final Context context;
    final AbstractDrawerActivity activity;
    final ModelHost dataModel;
    /**
     * Read once from a resource boolean and final, so every row uses the same progress style for
     * the adapter's lifetime.
     */
    final boolean showProgressAsBar;
    ProgressPinDrawer progressBarDrawer;

    public BadgeListAdapter(Context context, List<Badge> badges, AbstractDrawerActivity activity, ModelHost dataModel)
    {
        this.badges = badges;
        this.context = context;
        this.activity = activity;
        this.dataModel = dataModel;
        showProgressAsBar = context.getResources().getBoolean(R.bool.displayBadgeProgressAsBar);

        // The pin drawer exists only in pin mode and stays null in bar mode; getView touches it
        // only in the pin branch.
        if (!showProgressAsBar)
            progressBarDrawer = new ProgressPinDrawer(context,R.drawable.pin_above_rating_no_data);
    }

    @Override
    public int getCount() {
        return badges.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BadgeViewHolder holder;

        if (convertView == null) {

            // create a new view and initialize with badge item XML
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.badge_item, null);

            // create a new "Holder" with subviews
            holder = new BadgeViewHolder();
            holder.badgeImage = (ImageView) convertView.findViewById(R.id.badge_image);
            holder.titleView = (TextView) convertView.findViewById(R.id.badge_title);
            holder.progressImage = (ImageView) convertView.findViewById(R.id.badge_progressbar_image);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.badge_progressbar_bar);

            // hang onto this holder for future recyclage
            convertView.setTag(holder);

        } else {

            // skip all the expensive inflation steps, just get the holder
            holder = (BadgeViewHolder) convertView.getTag();
        }

        // get the badge for this view
        Badge badge = badges.get(position);

        // The filled badge is kept only in this local variable, while BadgeClickListener reads the
        // list entry at the same position directly.
        badge = dataModel.getMarketingManager().fillBadge(badge);

        // set the content from the badge
        if (badge.title == null) {
            holder.titleView.setText(R.string.badge_title_not_available);
        } else {
            holder.titleView.setText(badge.title);
        }

        if (showProgressAsBar) {
            holder.progressBar.setProgress(badge.progress);
            // With the default ProgressBar maximum of 100, this fills the whole track with the
            // secondary colour behind the primary progress.
            holder.progressBar.setSecondaryProgress(100);
            holder.progressBar.setVisibility(ProgressBar.VISIBLE);
            // Both views exist in the badge_item layout, so the unused one is hidden on every
            // bind.
            holder.progressImage.setVisibility(ImageView.GONE);
        } else {
            progressBarDrawer.draw(badge.progress, holder.progressImage);
            holder.progressImage.setVisibility(ImageView.VISIBLE);
            holder.progressBar.setVisibility(ProgressBar.GONE);
        }

        if (badge.isAchieved()) {
            Picasso.with(activity.getApplicationContext()).load(badge.achievedUrl).fit().into(holder.badgeImage);

            // When there is no URL, the placeholder set here replaces whatever the load call left
            // in the view.
            if (badge.achievedUrl == null)
                holder.badgeImage.setImageResource(R.drawable.achievement_no_data);

        } else {
            // A recycled view may still have a Picasso load pending for an earlier badge;
            // cancelling it stops that image from later overwriting the placeholder.
            Picasso.with(activity.getApplicationContext()).cancelRequest(holder.badgeImage);
            holder.badgeImage.setImageResource(R.drawable.achievement_no_data);
        }

        // A new listener is attached on each bind because a recycled view can now stand for a
        // different position.
        convertView.setOnClickListener(new BadgeClickListener(this, position));

        return convertView;
    }

}
