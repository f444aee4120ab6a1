/*
 * Runs the home dashboard screen. It places four summary panels (last trip, badges, leaderboard
 * rank, and either distraction-free streak or tickets) into fixed slots and fills them from the
 * user summary and leaderboard data. It also shows warning banners, a trial-expiry notice, badge
 * and score-breakdown dialogs, and an options menu. onCreate builds the event-bus handler, and
 * onActivityCreated inflates the panels and wires their click listeners. Each onResume registers
 * that handler and starts fetches whose results come back through it. onPause unregisters the
 * handler, so the register and unregister calls stay paired across the lifecycle.
 */
package com.talvario.drivewell;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.FriendsLeaderboardAdapter;
import com.talvario.drivewell.adapters.GeocodeAdapter;
import com.talvario.drivewell.adapters.LeaderboardAdapter;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.BatteryState;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.LeaderboardStateCityFriends;
import com.talvario.drivewell.model.types.LeaderboardType;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.TripMetrics;
import com.talvario.drivewell.model.types.UserSummary;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.drivewell.widgets.GpsWarningTextView;
import com.talvario.drivewell.widgets.TagConnectionStateTextView;
import com.talvario.drivewell.widgets.WiFiWarningTextView;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Also receives runtime-permission results so that a newly granted location permission can refresh
 * the GPS banner before the result is passed on to the activity.
 */
public final class DashboardFragment extends DriveWellFragment implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Bus subscriber built in onCreate and registered and unregistered in onResume and onPause; it
     * is handed this fragment so it can call the update methods below.
     */
    private DashboardEventHandler summaryListener;
    public LinearLayout ticketsLayout;
    TagConnectionStateTextView tagConnectionStateView;
    BluetoothWarningTextView bluetoothWarningView;
    public LinearLayout streakLayout;
    /**
     * Digit views for the ticket counter, with index 0 as the ones digit and index 4 as the
     * ten-thousands digit; it is filled lazily by updateTicketDigits and cleared in onPause.
     */
    TextView[] ticketDigitViews = null;
    /**
     * Plain factory with no arguments; all setup happens in the lifecycle callbacks.
     */
    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    /**
     * Sets the layout, title and analytics screen name that the base fragment reads, and creates
     * the bus handler before onResume needs it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.fragment_dashboard;
        int i = R.string.app_name;
        titleResId = i;
        analyticsScreenName = getString(R.string.analytics_dashboard);
        summaryListener = new DashboardEventHandler(this);
    }

    /**
     * Acts only on request code 200; any other request is handled by the superclass alone.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The loop body returns on its first pass, so it works as a guard: execution continues
        // only for code 200 with a non-empty result whose first entry is 0, which is
        // PackageManager.PERMISSION_GRANTED.
        while(requestCode!= 200 || grantResults.length <= 0 || grantResults[0] != 0)
            return;
        gpsWarningView.checkLocationAsync();
        mainActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Starts at -1, meaning no rank, and onResume resets it to -1 on each full refresh; updateRank
     * shows a rank only when this is zero or above.
     */
    float userRank = -1.0F;
    public LinearLayout achievementsLayout;
    public LinearLayout leaderboardLayout;
    public LinearLayout lastTripLayout;
    /**
     * Four slot containers from the fragment layout, filled by bindViews and populated by
     * updateQuadrants.
     */
    public LinearLayout quadrants[] = new LinearLayout[4];
    View scoreDescriptionView;
    /**
     * Order matters here: bindViews must inflate the panels before updateQuadrants places them and
     * before the click listeners are attached to them.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        title = mainActivity.getTitleText();
        bindViews();
        updateQuadrants(appComponent.getUserManager().isCompetitionActive());
        achievementsLayout.setOnClickListener(new DashboardBadgesClickListener(this));
        leaderboardLayout.setOnClickListener(new DashboardRankingsClickListener(this));
        streakLayout.setOnClickListener(new DashboardDistractionsClickListener(this));
        ticketsLayout.setOnClickListener(new DashboardTicketsClickListener(this));
        // The score area is looked up here rather than in bindViews; it is later passed to the
        // share action as the content to share.
        scoreLayout = fragmentView.findViewById(R.id.dashScoreLayout);
        scoreLayout.setOnClickListener(new DashboardSpeedoClickListener(this));
    }

    boolean ticketsLoaded = false;
    TextView trialEndingView;

    /**
     * Puts the panels into slots 0 to 3. With the flag false the streak panel takes the last slot;
     * with it true the tickets panel takes slot 1 and achievements move to slot 3. The panel views
     * must already exist, so bindViews must run first.
     */
    public final void updateQuadrants(boolean explores) {
        if(!explores) {
            quadrants[0].addView(lastTripLayout);
            quadrants[1].addView(achievementsLayout);
            quadrants[2].addView(leaderboardLayout);
            quadrants[3].addView(streakLayout);
        } else {
            quadrants[0].addView(lastTripLayout);
            quadrants[1].addView(ticketsLayout);
            quadrants[2].addView(leaderboardLayout);
            quadrants[3].addView(achievementsLayout);
        }
    }

    /**
     * Always returns the friends adapter, whatever the configured leaderboard type.
     */
    private LeaderboardAdapter createLeaderboardAdapter() {
        return new FriendsLeaderboardAdapter(mainActivity, fragmentView);
    }

    /**
     * Looks up the fragment's own views and inflates each quadrant panel separately so it can be
     * attached to whichever slot updateQuadrants picks.
     */
    private void bindViews() {
        quadrants[0] = (LinearLayout)fragmentView.findViewById(R.id.quadrant_1);
        quadrants[1] = (LinearLayout)fragmentView.findViewById(R.id.quadrant_2);
        quadrants[2] = (LinearLayout)fragmentView.findViewById(R.id.quadrant_3);
        quadrants[3] = (LinearLayout)fragmentView.findViewById(R.id.quadrant_4);
        geocodeAdapter = new GeocodeAdapter(mainActivity);
        leaderboardAdapter = createLeaderboardAdapter();
        LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
        // Inflated with a null root so the panel has no parent yet and can be added to a quadrant
        // container later.
        achievementsLayout = (LinearLayout)layoutInflater.inflate(R.layout.quadrant_achievements, null);
        achievementTitleView = (TextView)achievementsLayout.findViewById(R.id.achievementTitle);
        achievementImageView = (ImageView)achievementsLayout.findViewById(R.id.achievementImageView);
        achievementBodyView = (TextView)achievementsLayout.findViewById(R.id.achievementBodyText);
        // The leaderboard panel layout depends on the configured type: STATE_CITY_FRIENDS gets the
        // state/city/friends layout, and every other type gets the friends-only layout.
        leaderboardLayout = (LinearLayout)mainActivity.getLayoutInflater().inflate(appComponent.getAppConfig().getLeaderboardType() == LeaderboardType.STATE_CITY_FRIENDS?
                R.layout.quadrant_leaderboard_state_city_friends : R.layout.quadrant_leaderboard_friends, null);
        leaderboardTitleView = (TextView)leaderboardLayout.findViewById(R.id.leaderboardTitle);
        leaderboardRelativeLayout = (RelativeLayout)leaderboardLayout.findViewById(R.id.leaderboardRelativeLayout);
        leaderboardRankView = (TextView)leaderboardLayout.findViewById(R.id.leaderbordRankTextView);
        lastTripLayout = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.quadrant_last_trip, null);
        streakLayout = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.quadrant_streak, null);
        ticketsLayout = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.quadrant_tickets, null);
        tagConnectionStateView = (TagConnectionStateTextView)fragmentView.findViewById(R.id.dashTagConnectionStateTextView);
        bluetoothWarningView = (BluetoothWarningTextView)fragmentView.findViewById(R.id.dashBluetoothWarningTextView);
        gpsWarningView = (GpsWarningTextView)fragmentView.findViewById(R.id.dashGpsWarningTextView);
        wifiWarningView = (WiFiWarningTextView)fragmentView.findViewById(R.id.dashWiFiWarningTextView);
        trialEndingView = (TextView)fragmentView.findViewById(R.id.dashTrialEndingTextView);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // All work is skipped until the app component is ready; onPause checks the same flag, so
        // register and unregister stay balanced.
        if(this.appComponent.isReady()) {

            this.mainActivity.unlockDrawer();
            this.mainActivity.showDashboard();
            // Registered before any fetch starts, so results posted on the bus while the screen is
            // visible reach the handler.
            BusProvider.getBus().register(this.summaryListener);
            // Only one of three branches runs per resume. An incomplete profile redirects to
            // profile completion, and a first visit after that handles the location-permission
            // screen; in both cases no data is fetched on that resume.
            if(!this.appComponent.getUserManager().isProfileComplete()) {
                this.mainActivity.showFragment("CompleteProfileFragment");
            } else if(this.appComponent.getUserManager().isProfileComplete() && !this.appComponent.getPreferences().contains("PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT")) {
                // A result other than 0 (PERMISSION_GRANTED) for either coarse or fine location
                // opens the permission screen.
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(this.mainActivity, "android.permission.ACCESS_COARSE_LOCATION") != 0 || android.support.v4.app.ActivityCompat.checkSelfPermission(this.mainActivity, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                    this.mainActivity.showFragment("RequestLocationPermissionFragment");
                }
                // The flag is saved whether or not the screen was shown, so the permission check
                // runs at most once.
                this.saveBooleanPreference("PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT", true, "DashboardFragment");
            } else {
                // Full refresh: background sync plus fetches for summary, trips and leaderboard,
                // whose results come back asynchronously through the bus handler.
                this.appComponent.getTripManager().startSyncThread();
                this.appComponent.getUserManager().fetchUserSummary(Delay.OK, null);
                this.appComponent.getTripManager().fetchTripList(Delay.OK, null);
                // Only the two listed types trigger a fetch. STATE_CITY_FRIENDS loads stored data
                // first and then requests fresh data.
                switch (appComponent.getAppConfig().getLeaderboardType()) {
                    case FRIENDS: this.appComponent.getLeaderboardManager().fetchFriendLeaderboard(Delay.OK, null); break;
                    case STATE_CITY_FRIENDS: {
                        this.appComponent.getLeaderboardManager().loadStateCityLeaderboardAsync();
                        this.appComponent.getLeaderboardManager().fetchStateCityLeaderboard(Delay.OK, null);
                        break;
                    }
                }

                // Friend requests are fetched only when the add-friends feature is switched on in
                // resources, and with Delay.NONE instead of Delay.OK.
                if(this.getResources().getBoolean(R.bool.enableAddFriends)) {
                    this.appComponent.getLeaderboardManager().fetchFriendRequests(Delay.NONE, null);
                }

                // The cached summary is drawn at once so the panels are not blank while the
                // fetches run.
                UserSummary userSummary = this.appComponent.getUserManager().getUserSummary();
                // Reset before the summary is handled, so a rank from an earlier resume is not
                // shown unless the field is raised to zero or above before updateRank below.
                userRank = -1;
                if(userSummary != null) {
                    this.summaryListener.onUserSummaryChanged(userSummary);
                } else {
                    // With no summary, the achievements panel falls back to its no-data state and
                    // the leaderboard adapter is given null.
                    this.showBadge((Badge)null);
                    this.leaderboardAdapter.update(null);
                }
                updateRank(appComponent.getLeaderboardManager().getMyRank());
                this.tagConnectionStateView.scheduleRefresh();
                this.bluetoothWarningView.scheduleRefresh();
                this.gpsWarningView.checkLocationAsync();
                this.wifiWarningView.scheduleRefresh();
                // Trial banner rule: four or more days hides it; below zero shows the expired
                // screen; 1 and 0 get their own strings; 2 or 3 use the plural string with the
                // count, for example 3 formats it as "3".
                int daysRemaining = this.appComponent.getUserManager().getDaysUntilExpiration();
                if(daysRemaining < 4) {
                    if(daysRemaining < 0) {
                        // The back stack is popped before the expired screen is shown, so back
                        // navigation does not return to the dashboard. The pop runs later, so it is
                        // asked for only while the stack holds entries: a pop queued on an empty
                        // stack removed the expired screen that another dashboard had just added.
                        if (this.mainActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            this.mainActivity.popFragmentBackStack(true);
                        }
                        this.mainActivity.showFragment("TrialExpiredFragment");
                    } else {
                        if(daysRemaining == 1) {
                            this.trialEndingView.setText(this.getString(R.string.dashDaysRemainingInTrialSingular));
                        } else if(daysRemaining == 0) {
                            this.trialEndingView.setText(this.getString(R.string.dashDaysRemainingInTrialLastDay));
                        } else {
                            this.trialEndingView.setText(String.format(this.getString(R.string.dashDaysRemainingInTrialPlural), new Object[]{Integer.valueOf(daysRemaining)}));
                        }

                        this.trialEndingView.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.trialEndingView.setVisibility(View.GONE);
                }

                // The tag prompt appears only when the tag detector is active and the user has not
                // stored the skip flag.
                if(this.appComponent.getDriveSettings().getActiveDriveDetector() == DriveDetectorType.TAG && !this.appComponent.getPreferences().contains("ENABLE_TAG_SKIPPED")) {
                    this.appComponent.getTagManager().promptEnableTag();
                }

                // Shows the marketing intro text once. The shown flag is saved even when the
                // material is missing or empty, so the popup is not retried later.
                if(!this.appComponent.getPreferences().contains("DASH_INTRO_POPUP_SHOWN")) {
                    MarketingMaterial e = this.appComponent.getMarketingManager().getMaterial("DASH_INTRO_POPUP");
                    if(e != null && e.text != null && !e.text.isEmpty()) {
                        this.mainActivity.showDialog((String)null, e.text, false, false);
                    }

                    this.saveBooleanPreference("DASH_INTRO_POPUP_SHOWN", true, "DashboardFragment");
                }
            }
        }
    }

    // Fills a leaderboard category view; returns whether the user has a rank in that category.
    final boolean bindLeaderboardCategory(View view, LeaderboardStateCityFriends.Category category, int iconResId, int backgroundResId) {
        ((ImageView) view.findViewById(R.id.dashLeaderboardQuadrantIcon)).setImageResource(iconResId);
        ((TextView) view.findViewById(R.id.dashLeaderboardQuadrantWhat)).setText(category.navLabel != null ? category.navLabel : "-");
        String rank;
        boolean hasRank;
        // A rank counts only when both the category's user rank and its rank string are present;
        // otherwise "-" is shown and false is returned.
        if(category.userRank != null && category.userRank.rank != null) {
            rank = category.userRank.rank;
            hasRank = true;
        } else {
            rank = "-";
            hasRank = false;
        }
        ((TextView) view.findViewById(R.id.dashLeaderboardQuadrantRank)).setText(rank);
        view.setBackgroundResource(backgroundResId);
        return hasRank;
    }

    /**
     * The warning is visible only for BatteryState.LOW; any other state, including null, hides it.
     */
    final void updateBatteryWarning(BatteryState state) {
        ((TextView) this.fragmentView.findViewById(R.id.dashLowBatteryTextView)).setVisibility((state == BatteryState.LOW ? View.VISIBLE : View.GONE));
    }
    GeocodeAdapter geocodeAdapter; 
    LeaderboardAdapter leaderboardAdapter;

    /**
     * Has three display states: no data, a zero streak, and a running streak, which use different
     * strings, colors and bar drawables.
     */
    public final void updateStreakQuadrant(TripMetrics tripMetrics) {
        TextView streakTop = (TextView) streakLayout.findViewById(R.id.streakTop);
        TextView streakBottom = (TextView) streakLayout.findViewById(R.id.streakBottom);
        ImageView streakBar = (ImageView) streakLayout.findViewById(R.id.streakBar);
        TextView streakSubtitle = (TextView) streakLayout.findViewById(R.id.streak_subtitle);
        TextView streakContent = (TextView) streakLayout.findViewById(R.id.streak_content);

        int colorIfHasData = getResources().getColor(R.color.dash_streak_has_data);
        int colorIfNoData = getResources().getColor(R.color.dash_streak_no_data);

        // Missing metrics, a null streak or zero total trips all count as no data, so a zero
        // streak with no trips uses the no-data look.
        if (tripMetrics != null && tripMetrics.noDistractionCurrentStreak != null && tripMetrics.totalTrips != 0) {//has data
            // A streak of 0 with at least one trip shows "0" using the "bad" subtitle and content.
            if (tripMetrics.noDistractionCurrentStreak == 0) {
                streakTop.setText("0");
                streakTop.setTextColor(colorIfHasData);
                streakBottom.setText(getString(R.string.dash_streak_body_multiple_trips));
                streakBottom.setTextColor(colorIfHasData);
                streakBar.setBackgroundResource(R.drawable.dash_streak_line_has_data);
                streakSubtitle.setText(getString(R.string.dash_streak_subtitle_bad));
                streakContent.setText(getString(R.string.dash_streak_content_bad));
            } else {
                streakTop.setText("" + tripMetrics.noDistractionCurrentStreak);
                streakTop.setTextColor(colorIfHasData);
                // Singular body only for exactly one trip, so 1 reads as one trip and 5 uses the
                // multiple-trips string.
                streakBottom.setText(tripMetrics.noDistractionCurrentStreak == 1 ? getString(R.string.dash_streak_body_one_trip) : getString(R.string.dash_streak_body_multiple_trips));
                streakBottom.setTextColor(colorIfHasData);
                streakBar.setBackgroundResource(R.drawable.dash_streak_line_has_data);
                streakSubtitle.setText(getString(R.string.dash_streak_subtitle_current_streak));
                streakContent.setText(getString(R.string.dash_streak_content_current_streak));
            }

        } else {//no data
            streakTop.setText(getString(R.string.dash_streak_body_zero_trips));
            streakTop.setTextColor(colorIfNoData);
            streakBottom.setText(getString(R.string.dash_streak_body_multiple_trips));
            streakBottom.setTextColor(colorIfNoData);
            streakBar.setBackgroundResource(R.drawable.dash_streak_line_no_data);
            streakSubtitle.setText(getString(R.string.dash_streak_subtitle_no_data));
            streakContent.setText(getString(R.string.dash_streak_content_no_data));
        }
    }
    
    /**
     * Mirrors onResume: the bus handler is unregistered only when the component is ready, which is
     * the same condition used for registration.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if(this.appComponent.isReady()) {
            // Dropping the cached digit views makes updateTicketDigits look them up again from the
            // current fragment view after a resume.
            this.ticketDigitViews = null;
            BusProvider.getBus().unregister(this.summaryListener);
        }
    }
    GpsWarningTextView gpsWarningView;
    WiFiWarningTextView wifiWarningView;

    /**
     * Turns a day offset into a label: 0 gives the today string, 1 the yesterday string, and
     * anything else the date that many days before now.
     */
    final CharSequence setTitleFromResource(int daysAgo) {
        String label;
        if(daysAgo == 0) {
            label = getString(R.string.today);
        } else if(daysAgo == 1) {
            label = getString(R.string.yesterday);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Field 5 is Calendar.DATE, so this subtracts whole days; for example, 3 moves the
            // calendar back three days.
            calendar.add(5, -daysAgo);
            Date date = calendar.getTime();
            // Pattern "MMM d" with no explicit locale, so the month abbreviation follows the
            // default locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d");
            label = simpleDateFormat.format(date);
        }
        return label;
    }

    /**
     * Short time style in the default locale, so the format, such as 12- or 24-hour, follows the
     * device settings.
     */
    final CharSequence formatTime(java.util.Date date) {
        java.text.DateFormat fmt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        return fmt.format(date);
    }

    /**
     * Only one of the two rating bars is visible at a time. A value equal to the threshold counts
     * as low, and only the visible bar gets the rating.
     */
    public final void updateRating(float d) {
        RatingBar ratingBarHigh = (RatingBar)lastTripLayout.findViewById(R.id.ratingBarHigh);
	    RatingBar ratingBarLow = (RatingBar)lastTripLayout.findViewById(R.id.ratingBarLow);
        if (d <= MainDrawerActivity.lowStarRatingThreshold) {
            ratingBarHigh.setVisibility(View.GONE);
            ratingBarLow.setVisibility(View.VISIBLE);
            ratingBarLow.setRating(d);
        } else {
            ratingBarLow.setVisibility(View.GONE);
            ratingBarHigh.setVisibility(View.VISIBLE);
            ratingBarHigh.setRating(d);
        }
    }
    TextView leaderboardTitleView;

    RelativeLayout leaderboardRelativeLayout;
    TextView leaderboardRankView;
    /**
     * The parameter is the rank to show, while the field of the same name acts as a gate: the rank
     * appears only if the parameter is nonzero and the field is zero or above; otherwise the
     * no-rank texts, background and gray color are used.
     */
    final void updateRank(int userRank) {
        if(userRank != 0 && this.userRank >= 0) {
            leaderboardTitleView.setText(getString(R.string.your_rank));
            leaderboardRelativeLayout.setBackgroundResource(R.drawable.rank_dashboard);
            leaderboardRankView.setText("" + userRank);
            leaderboardRankView.setTextColor(getResources().getColor(R.color.apptheme_color));
        } else {
            leaderboardTitleView.setText(getString(R.string.no_rank));
            leaderboardRelativeLayout.setBackgroundResource(R.drawable.rank_dashboard_no_data);
            leaderboardRankView.setText(getString(R.string.dash_leaderboard_no_rank));
            leaderboardRankView.setTextColor(getResources().getColor(R.color.light_gray_1));
        }
    }

    /**
     * Animates only when the count differs from the last one shown. The new count is stored before
     * the animation starts, so it plays once per change; an unchanged count is set directly.
     */
    final void showTickets(int num, ViewGroup ticketsLayout) {
        if(num == this.appComponent.getPreferences().getInt("USER_TICKETS_SHOWN_LAST", 0)) {
            this.updateTicketDigits(num);
        } else {
            SharedPreferences.Editor editor = this.appComponent.getPreferences().edit();
            editor.putInt("USER_TICKETS_SHOWN_LAST", num);
            editor.apply();
            // The animation counts up from 0 to the new total on the shared thread pool rather
            // than the serial AsyncTask executor.
            ProgressAnimationTask task = new ProgressAnimationTask(this, 0, num);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Writes the count into five fixed digit boxes, zero-padding the leading positions. For
     * example, 42 sets boxes 4, 3 and 2 to "0" and then the loop writes "2" to box 0 and "4" to
     * box 1.
     */
    final void updateTicketDigits(int num) {
        // Views are looked up only on the first call after creation or after onPause cleared the
        // cache.
        if(this.ticketDigitViews == null) {
            this.ticketDigitViews = new TextView[5];
            this.ticketDigitViews[0] = (TextView) this.fragmentView.findViewById(R.id.tickets1);
            this.ticketDigitViews[1] = (TextView) this.fragmentView.findViewById(R.id.tickets10);
            this.ticketDigitViews[2] = (TextView) this.fragmentView.findViewById(R.id.tickets100);
            ticketDigitViews[3] = (TextView) fragmentView.findViewById(R.id.tickets1000);
            ticketDigitViews[4] = (TextView) fragmentView.findViewById(R.id.tickets10000);
        }

        if(num < 10000) {
            ticketDigitViews[4].setText("0");
        }

        if(num < 1000) {
            ticketDigitViews[3].setText("0");
        }

        if(num < 100) {
            ticketDigitViews[2].setText("0");
        }

        if(num < 10) {
            ticketDigitViews[1].setText("0");
        }

        // For 0 this matches what the loop writes: the do-while still runs once and puts "0" in
        // box 0.
        if(num == 0) {
            ticketDigitViews[0].setText("0");
        }

        // Peels digits from least significant upward. Past five digits the bounds check drops the
        // higher ones, so 123456 shows as 23456.
        int i = 0;
        do {
            int d = num % 10;
            if(i >= 0 && i < 5) {
                ticketDigitViews[i].setText("" + d);
            }
            i++;
            num /= 10;
        } while(num > 0);
    }
    ImageView achievementImageView;
    TextView achievementTitleView;
    TextView achievementBodyView;

    /**
     * Updates the achievements panel and shows a badge dialog when the badge is new to the user.
     * The last shown handle and date are kept in preferences so the dialog is not repeated.
     */
    final void showBadge(Badge badge) {
        String lastBadgeHandle = this.appComponent.getPreferences().getString("LATEST_BADGE_HANDLE", (String)null);
        long lastBadgeDate = this.appComponent.getPreferences().getLong("LATEST_BADGE_DATE", 0L);
        // The marketing manager supplies the display fields for the badge, and a null result is
        // handled as if no badge were given.
        if(badge != null) {
            badge = this.appComponent.getMarketingManager().fillBadge(badge);
        }

        if(badge != null) {
            long badgeDate = 0L;
            // A badge with no date is treated as date 0, so it never counts as newer by date and
            // shows only if its handle differs.
            if(badge.date != null) {
                badgeDate = badge.date.getTime();
            }

            // When nothing has been stored yet, the saved handle is null and equalsIgnoreCase
            // returns false, so the first badge always opens the dialog.
            if(!badge.handle.equalsIgnoreCase(lastBadgeHandle) || badgeDate > lastBadgeDate) {
                android.support.v4.app.FragmentManager fm = this.mainActivity.getSupportFragmentManager();
                BadgeDialog dialogFragment = BadgeDialog.newInstance(badge.title, badge.text, badge.achievedUrl, badge.summary, badge.isAchieved(), this.mainActivity.getApplicationContext(), this.mainActivity.isShareEnabled());
                dialogFragment.show(fm, "DashboardFragment");
                SharedPreferences.Editor ed = this.appComponent.getPreferences().edit();
                ed.putString("LATEST_BADGE_HANDLE", badge.handle);
                ed.putLong("LATEST_BADGE_DATE", badgeDate);
                ed.apply();
            }

            // The panel is refreshed from the badge whether or not the dialog was shown.
            this.achievementTitleView.setText(badge.title);
            this.achievementBodyView.setText(badge.summary);
            Picasso.with(this.mainActivity.getApplicationContext()).load(badge.achievedUrl).fit().into(this.achievementImageView);
        } else {
            // Any pending image load into this view is cancelled first, so a late download cannot
            // replace the no-data image set below.
            Picasso.with(this.mainActivity.getApplicationContext()).cancelRequest(this.achievementImageView);
            this.achievementTitleView.setText(this.getString(R.string.no_achievements));
            this.achievementBodyView.setText(this.getString(R.string.achievements_text_1_no_data));
            this.achievementImageView.setImageResource(R.drawable.achievement_no_data);
        }
    }

    View scoreLayout;

    /**
     * Explains how the score is made. A summary that carries description HTML shows the web view;
     * otherwise the method builds a dialog listing each sub-score.
     */
    final void showTripMetrics(UserSummary summary) {
        // A null argument falls back to the stored summary, and with none at all the method logs
        // and returns. The web view is created only on this path, and only once per fragment.
        if(summary == null) {
            summary = this.appComponent.getUserManager().getUserSummary();
            if(summary == null) {
                CLog.w("DashboardFragment", "showTripMetrics: no user summary");
                return;
            }

            if(this.scoreDescriptionView == null) {
                this.scoreDescriptionView = this.mainActivity.createWebView(summary.scoreCalculationDescriptionHtml);
            }
        }

        String tipsHtml;
        if(summary.scoreCalculationDescriptionHtml != null) {
            this.mainActivity.showWebView(this.scoreDescriptionView);
        } else {
            // Alternate scoring picks a different value template, intro and outro material keys,
            // intro text and key legend.
            boolean useAltScoring = this.appComponent.getUserManager().isTwScoring();
            String brakesStr = this.getString(R.string.dashTripMetricsNotAvailable);
            String accelStr = this.getString(R.string.dashTripMetricsNotAvailable);
            String turnStr = this.getString(R.string.dashTripMetricsNotAvailable);
            String speedingStr = this.getString(R.string.dashTripMetricsNotAvailable);
            String movementStr = this.getString(R.string.dashTripMetricsNotAvailable);
            String fatigueStr = this.getString(R.string.dashTripMetricsNotAvailable);
            String timeOfDayStr = this.getString(R.string.dashTripMetricsNotAvailable);
            String roadStr = this.getString(R.string.dashTripMetricsNotAvailable);
            String roughDrivingStr = this.getString(R.string.dashTripMetricsNotAvailable);
            String distractionsStr = this.getString(R.string.dashTripMetricsNotAvailable);
            // Every value defaults to the not-available string and keeps it when the summary has
            // no metrics.
            TripMetrics metrics = summary.tripMetrics;
            boolean tips = false;
            if(metrics != null) {
                tips = summary.tripMetrics.isUserScored();
                brakesStr = this.formatScore(summary.tripMetrics.userScoreBrake);
                accelStr = this.formatScore(summary.tripMetrics.userScoreAccel);
                turnStr = this.formatScore(summary.tripMetrics.userScoreTurn);
                speedingStr = this.formatScore(summary.tripMetrics.userScoreSpeeding);
                movementStr = this.formatScore(summary.tripMetrics.userScorePhoneMotion);
                fatigueStr = this.formatScore(summary.tripMetrics.userScoreNight);
                timeOfDayStr = this.formatScore(summary.tripMetrics.userScoreTimeofday);
                roadStr = this.formatScore(summary.tripMetrics.userScoreRoads);
                roughDrivingStr = this.formatScore(summary.tripMetrics.userScoreSmoothness);
                distractionsStr = this.formatScore(summary.tripMetrics.userScoreDistance);
            }

            // The alternate template takes four values in the order distraction, time of day,
            // smoothness and roads; the other takes five: brake, acceleration, turning, speeding
            // and phone motion.
            tipsHtml = useAltScoring?String.format(this.getString(R.string.dashTripMetricsValuesTw), new Object[]{distractionsStr, timeOfDayStr, roughDrivingStr, roadStr}):
                    String.format(this.getString(R.string.dashTripMetricsValuesDw), new Object[]{brakesStr, accelStr, turnStr, speedingStr, movementStr});
            LayoutInflater inflater = (LayoutInflater)this.mainActivity.getSystemService("layout_inflater");
            View alertDialogView = inflater.inflate(R.layout.trip_metrics_dialog, (ViewGroup)null, false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.mainActivity);
            alertDialogBuilder.setTitle(this.getText(R.string.dashTripMetricsTitle));
            alertDialogBuilder.setView(alertDialogView);
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.setCanceledOnTouchOutside(true);
            // Intro and outro come from marketing material and fall back to empty strings when the
            // material is missing.
            String intro = this.appComponent.getMarketingManager().getMaterial(useAltScoring?"SCORE_CALCULATION_INFO_POPUP_INTRO_TW":"SCORE_CALCULATION_INFO_POPUP_INTRO") != null?this.appComponent.getMarketingManager().getMaterial(useAltScoring?"SCORE_CALCULATION_INFO_POPUP_INTRO_TW":"SCORE_CALCULATION_INFO_POPUP_INTRO").text:"";
            String outro = this.appComponent.getMarketingManager().getMaterial(useAltScoring?"SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML_TW":"SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML") != null?this.appComponent.getMarketingManager().getMaterial(useAltScoring?"SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML_TW":"SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML").html:"";
            String finalIntro;
            // Under alternate scoring with no user score yet, the intro is replaced by a fixed
            // no-score message.
            if(useAltScoring && !tips) {
                finalIntro = this.getString(R.string.dashTripMetricsNoScoreYetTw);
            } else {
                finalIntro = intro;
            }

            ((TextView)alertDialogView.findViewById(R.id.dashTripMetricsIntro)).setText(finalIntro);
            TextView outroView = (TextView)alertDialogView.findViewById(R.id.dashTripMetricsOuttro);
            outroView.setText(Html.fromHtml(outro));
            ((TextView)alertDialogView.findViewById(R.id.dashTripMetricsValues)).setText(tipsHtml);
            TextView keysTextView = (TextView)alertDialogView.findViewById(R.id.dashTripMetricsKeys);
            // The key legend is replaced only for alternate scoring; otherwise the layout's own
            // text stays.
            if(this.appComponent.getUserManager().isTwScoring()) {
                keysTextView.setText(R.string.dashTripMetricsKeysTw);
            }

            // The outro listener is given the dialog so the tips action can work with the dialog
            // it was opened from.
            outroView.setOnClickListener(new DashboardSpeedoTipsClickListener(this, dialog));
            dialog.show();
        }
    }

    /**
     * Negative scores mean not available. Others are truncated, not rounded, so 87.9 shows as
     * "87".
     */
    private String formatScore(float score) {
        return score >= 0?String.format("%d", new Object[]{Integer.valueOf((int)score)}):this.getString(R.string.dashTripMetricsNotAvailable);
    }
    /**
     * The share menu is always added. Builds where the configuration is not in release mode also
     * get manual record and the fast-analytics toggle.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_share, menu);
        if(this.configuration != null && !this.configuration.isReleaseMode()) {
            inflater.inflate(R.menu.menu_manual_record, menu);
            SharedPreferences manualRecordItem = this.appComponent.getPreferences();
            boolean fastAnalyticsReportingItem = manualRecordItem.getBoolean("PREF_FAST_ANALYTIC_REPORTING", false);
            if(fastAnalyticsReportingItem) {
                // Marks the last menu item as checked, so the fast-reporting toggle has to stay
                // the last item in that menu resource.
                MenuItem item1 = menu.getItem(menu.size() - 1);
                item1.setChecked(true);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The share item is hidden when sharing is off, and only when it is on is its title taken from
     * marketing material.
     */
    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        if(shareItem != null) {
            shareItem.setVisible(this.mainActivity.isShareEnabled());
            if(this.mainActivity.isShareEnabled()) {
                shareItem.setTitle(this.appComponent.getMarketingManager().getMaterial("SHARE_TITLE_SCORE").text);
            }
        }

    }

    /**
     * Manual record is handled here and returns true. Every other item, including those handled
     * here, returns the superclass result.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if(itemId == R.id.menu_manual_record) {
            this.mainActivity.showFragment("ManualRecordFragment");
        } else {
            if(itemId == R.id.menu_realtime_analytics) {
                // The toggle flips its own checked state, saves it, and sets the analytics
                // dispatch period to 1 second when on or 30 seconds when off.
                item.setChecked(!item.isChecked());
                this.saveBooleanPreference("PREF_FAST_ANALYTIC_REPORTING", item.isChecked(), "DashboardFragment");
                if(item.isChecked()) {
                    com.google.android.gms.analytics.GoogleAnalytics.getInstance(this.mainActivity).setLocalDispatchPeriod(1);
                } else {
                    com.google.android.gms.analytics.GoogleAnalytics.getInstance(this.mainActivity).setLocalDispatchPeriod(30);
                }
            } else if(itemId == R.id.menu_share) {
                this.trackButtonPress(this.getString(R.string.analytics_action_dashboard_share));
                // Shares the score area with title, link and text from marketing material, after
                // logging the button press.
                this.mainActivity.shareContent(this.appComponent.getMarketingManager().getMaterial("SHARE_TITLE_SCORE").text, this.appComponent.getMarketingManager().getMaterial("SHARE_URL").text, this.appComponent.getMarketingManager().getMaterial("SHARE_TEXT_SCORE").text, this.scoreLayout);
            }
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
