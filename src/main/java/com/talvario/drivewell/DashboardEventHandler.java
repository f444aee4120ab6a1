/*
 * Otto bus subscriber that keeps the dashboard up to date: each @Subscribe method takes one event
 * type and updates the views, fields or dialogs of the DashboardFragment it holds. Several
 * handlers call findViewById on fragment.fragmentView, so that view has to exist whenever events
 * arrive. Handlers that get results separate cached results from fresh ones by checking isSuccess,
 * and one-time work such as the popup preference is done only on fresh data. The click listeners
 * created here are given this handler and reach the dashboard through its fragment field.
 */
package com.talvario.drivewell;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.GeocodeAdapter;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.model.types.BatteryState;
import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.model.types.CompetitionMode;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.FriendRequest;
import com.talvario.drivewell.model.types.FriendRequestsResponse;
import com.talvario.drivewell.model.types.LeaderboardFriends;
import com.talvario.drivewell.model.types.LeaderboardStateCityFriends;
import com.talvario.drivewell.model.types.LocationProviderChange;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.StandbyEndDate;
import com.talvario.drivewell.model.types.TagStateChange;
import com.talvario.drivewell.model.types.UserSummary;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.model.types.WiFiStateChange;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.DrivewellWebViewClient;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDate;

final class DashboardEventHandler {
    /**
     * Shared with every listener this class creates; they reach the dashboard and main activity
     * through handler.fragment.
     */
    final DashboardFragment fragment;

    DashboardEventHandler(DashboardFragment dashboardfragment) {
        fragment = dashboardfragment;
    }

    @Subscribe
    public final void onLinkedVehicles(Vehicles vehicles) {
        // Vehicle linking applies only when the tag drive detector is active, and for any other
        // detector the event is ignored.
        if (fragment.appComponent.getDriveDetectorConfig().getActiveDriveDetector() == DriveDetectorType.TAG) {
            if (vehicles.isCached()) {
                // A cached result with a null or empty list asks the vehicle manager to fetch from
                // the server with no delay. A cached non-empty list leaves the banner unchanged.
                if (vehicles.vehicles == null || vehicles.vehicles.size() == 0) {
                    CLog.i("DashboardFragment", "onLinkedVehicles: local DB has no vehicles, checking server");
                    fragment.appComponent.getVehicleManager().fetchVehicles(Delay.NONE, null);
                }
            } else if (vehicles.isSuccess) {
                TextView textview = (TextView)fragment.fragmentView.findViewById(R.id.dashLinkingRequiredTextView);
                // Fresh success only, since a failed fresh result changes nothing. A non-empty
                // list removes the linking banner (GONE) and clears its listener. A null or empty
                // list shows it (VISIBLE) with a listener that opens tag setup.
                if (vehicles.vehicles != null && vehicles.vehicles.size() != 0) {
                    textview.setVisibility(8);
                    textview.setOnClickListener(null);
                } else {
                    textview.setOnClickListener(new DashboardLinkVehiclesClickListener(this));
                    textview.setVisibility(0);
                    // For a starting tag user the banner's click fires at once, so tag setup opens
                    // without a tap.
                    if (fragment.appComponent.getUserConfig().isStartingTagUser())
                        textview.callOnClick();
                }
            }
        }
    }

    @Subscribe
    public final void onTagStateChanged(TagStateChange tagstatechange) {
        fragment.tagConnectionStateView.scheduleRefresh();
    }

    @Subscribe
    public final void onBluetoothStateChanged(BluetoothStateChange bluetoothstatechange) {
        fragment.bluetoothWarningView.scheduleRefresh();
    }

    @Subscribe
    public final void onLocationProviderChanged(LocationProviderChange locationproviderchange) {
        // Location provider changes run an asynchronous check, while the other warning views use
        // scheduleRefresh.
        fragment.gpsWarningView.checkLocationAsync();
    }

    @Subscribe
    public final void onWiFiStateChanged(WiFiStateChange wifistatechange) {
        fragment.wifiWarningView.scheduleRefresh();
    }

    @Subscribe
    public final void onMostRecentDriveChanged(ProcessedTripSummary summary) {
        TextView textview = (TextView)fragment.lastTripLayout.findViewById(R.id.recentTripTitle);
        textview.setVisibility(0);
        ViewGroup noTripLayout = (ViewGroup)fragment.lastTripLayout.findViewById(R.id.recentNoTripLayout);
        ViewGroup tripLayout = (ViewGroup)fragment.lastTripLayout.findViewById(R.id.recentTripLayout);
        // A summary counts as a trip only when it and its driveId are both non-null. Otherwise the
        // no-trip text is shown, the rating gets -1 and the card stops reacting to clicks.
        if (summary != null && summary.driveId != null) {
            CharSequence charsequence = fragment.geocodeAdapter.describeLocation(summary.start, summary.end, GeocodeAdapter.Length.SHORT);
            // When no short place description is available, the title becomes INVISIBLE and keeps
            // its space rather than going GONE.
            if (charsequence != null)
                textview.setText(charsequence);
            else
                textview.setVisibility(4);
            fragment.updateRating(summary.starRating);
            TextView dateTextView = (TextView)fragment.lastTripLayout.findViewById(R.id.dateTextView);
            TextView timeTextView = (TextView)fragment.lastTripLayout.findViewById(R.id.timeTextView);
            dateTextView.setText(fragment.setTitleFromResource(summary.daysAgo));
            timeTextView.setText(fragment.formatTime(summary.start.ts));
            // A new listener is created on every event, so the click always opens the summary that
            // is currently shown.
            fragment.lastTripLayout.setOnClickListener(new DashboardLastTripClickListener(this, summary));
            tripLayout.setVisibility(0);
            noTripLayout.setVisibility(8);
        } else {
            textview.setText(fragment.getString(R.string.dash_streak_body_no_trips));
            fragment.updateRating(-1F);
            tripLayout.setVisibility(8);
            noTripLayout.setVisibility(0);
            fragment.lastTripLayout.setOnClickListener(null);
        }
    }

    @Subscribe
    public final void onLeaderboardChanged(LeaderboardFriends leaderboardfriends) {
        fragment.updateRank(fragment.appComponent.getLeaderboardManager().getMyRank());
    }

    @Subscribe
    public final void onUserSummaryChanged(UserSummary usersummary) {
        boolean storeScore = true;
        boolean showMetrics = false;
        // The score explanation HTML goes to addViewForKey with the existing view if there is one.
        // Otherwise a web view is created from it and kept on the fragment for later events.
        if (fragment.scoreDescriptionView != null)
            fragment.mainActivity.addViewForKey(fragment.scoreDescriptionView, usersummary.scoreCalculationDescriptionHtml);
        else
            fragment.scoreDescriptionView = fragment.mainActivity.createWebView(usersummary.scoreCalculationDescriptionHtml);
        // Cached summaries and fresh successful ones both refresh the leaderboard adapter, badge,
        // userRank and streak quadrant. A failed fresh summary skips all of these.
        if (usersummary.isCached() || usersummary.isSuccess) {
            fragment.leaderboardAdapter.setUserSummary(usersummary);
            fragment.showBadge(usersummary.latestBadge);
            fragment.userRank = usersummary.score;
            fragment.updateStreakQuadrant(usersummary.tripMetrics);
        }
        // Only a fresh successful summary touches the popup preference and the dashboard note, so
        // cached replays never raise the popup.
        if (!usersummary.isCached() && usersummary.isSuccess) {
            SharedPreferences sharedpreferences = fragment.appComponent.getPreferences();
            // the trip metrics popup is shown once, when the first positive score arrives
            if (sharedpreferences.contains("TRIP_METRICS_POPUP_FLOAT")) {
                SharedPreferences sharedpreferences1 = fragment.appComponent.getPreferences();
                // Trace: stored 0.0 and new score 3.2 shows the popup and stores 3.2. The next
                // summary finds 3.2 > 0, so nothing is shown or stored. With no key yet, the score
                // is stored and no popup appears.
                if (sharedpreferences1.getFloat("TRIP_METRICS_POPUP_FLOAT", 0.0F) <= 0.0F && usersummary.score > 0.0F) {
                    showMetrics = true;
                } else {
                    storeScore = false;
                    showMetrics = false;
                }
            } else {
                showMetrics = false;
            }
            if (storeScore) {
                SharedPreferences.Editor editor = fragment.appComponent.getPreferences().edit();
                editor.putFloat("TRIP_METRICS_POPUP_FLOAT", usersummary.score);
                editor.apply();
            }
            WebView webview = (WebView)fragment.fragmentView.findViewById(R.id.dashNotification);
            webview.setWebViewClient(new DrivewellWebViewClient(fragment.mainActivity));
            if (usersummary.dashboardNote != null) {
                // JavaScript is enabled only when the javaScriptEnabled boolean resource is true.
                // The note HTML is loaded with no base URL.
                webview.getSettings().setJavaScriptEnabled(fragment.mainActivity.getResources().getBoolean(R.bool.javaScriptEnabled));
                webview.loadDataWithBaseURL(null, usersummary.dashboardNote.contents, "text/html", "UTF-8", null);
                webview.setVisibility(0);
            } else {
                // Without a note, the notification web view is taken out of the layout.
                webview.setVisibility(8);
            }
        }
        // While the competition is active, tickets are refreshed on every summary, including
        // cached and failed ones.
        if (fragment.appComponent.getUserConfig().isCompetitionActive())
            fragment.showTickets(usersummary.tickets, fragment.ticketsLayout);
        // The metrics popup comes last, after every dashboard view above has been updated.
        if (showMetrics) {
            CLog.i("DashboardFragment", "onUserSummaryChanged showTripMetrics");
            fragment.showTripMetrics(usersummary);
        }
    }

    @Subscribe
    public final void onCompetitionModeChange(CompetitionMode competitionmode) {
        // All four quadrant containers are emptied before updateQuadrants runs for the new mode,
        // so quadrants must hold at least four entries.
        fragment.quadrants[0].removeAllViews();
        fragment.quadrants[1].removeAllViews();
        fragment.quadrants[2].removeAllViews();
        fragment.quadrants[3].removeAllViews();
        fragment.updateQuadrants(competitionmode == CompetitionMode.ACTIVE);
    }

    @Subscribe
    public final void onFriendRequestsResponse(FriendRequestsResponse friendrequestsresponse) {
        // A dialog appears only for a fresh success with at least one received request. The
        // ticketsLoaded flag, set here, stops later responses from showing another while it stays
        // true.
        if (friendrequestsresponse.isSuccess && friendrequestsresponse.requestsReceived != null && friendrequestsresponse.requestsReceived.size() != 0 && !fragment.ticketsLoaded) {
            fragment.ticketsLoaded = true;
            // Collections.shuffle reorders the event's own list in place, so the first entry is a
            // random request. Only that one is offered.
            Collections.shuffle(friendrequestsresponse.requestsReceived);
            FriendRequest friendRequest = friendrequestsresponse.requestsReceived.get(0);
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mainActivity);
            builder.setTitle(R.string.dashFriendRequestTitle);
            builder.setMessage(String.format(Locale.getDefault(), fragment.getString(R.string.dashFriendRequestBody),
                    friendRequest.fromName));
            // The accept and ignore listeners each receive this handler and the chosen request.
            builder.setPositiveButton(R.string.dashFriendRequestAccept, new AcceptFriendRequestListener(this, friendRequest));
            builder.setNegativeButton(R.string.dashFriendRequestIgnore, new DeclineFriendRequestListener(this, friendRequest));
            builder.show();
        }
    }

    @Subscribe
    public final void onSuspendEndDate(StandbyEndDate standbyenddate) {
        TextView textview = (TextView)fragment.fragmentView.findViewById(R.id.dashSuspendTextView);
        if (standbyenddate.endDate != null) {
            LocalDate localdate = new LocalDate();
            DateFormat dateformat;
            // show only the time when the suspension ends today
            if (Days.daysBetween(new LocalDate(standbyenddate.endDate), localdate).getDays() == 0)
                dateformat = DateFormat.getTimeInstance(3, Locale.getDefault());
            else
                dateformat = DateFormat.getDateInstance(3, Locale.getDefault());
            // Style 3 is DateFormat.SHORT. daysBetween(end, today) is zero only when the end date
            // is today, so an end date tomorrow gives -1 and shows the short date instead of the
            // time.
            textview.setText(String.format(fragment.getString(R.string.dashSuspendBanner), dateformat.format(standbyenddate.endDate)));
            textview.setVisibility(0);
            // The banner is shown with a SettingsClickListener bound to this handler.
            textview.setOnClickListener(new SettingsClickListener(this));
        } else {
            // A null end date removes the suspension banner from the layout.
            textview.setVisibility(8);
        }
    }

    @Subscribe
    public final void onBatteryStateChanged(BatteryState batterystate) {
        fragment.updateBatteryWarning(batterystate);
    }

    @Subscribe
    public final void onLeaderboardLoaded(LeaderboardStateCityFriends leaderboardstatecityfriends) {
        if (leaderboardstatecityfriends.isCached() || leaderboardstatecityfriends.isSuccess) {
            // Exactly three categories are expected, bound in order to the state, city and friends
            // rows. Any other count is only logged, and the rows keep their earlier content.
            if (leaderboardstatecityfriends.categories.size() != 3) {
                CLog.w("DashboardFragment", "EVQ onLeaderboardLoaded: unexpected size " + leaderboardstatecityfriends.categories.size());
            } else {
                boolean flag = fragment.bindLeaderboardCategory(fragment.fragmentView.findViewById(R.id.dashLeaderboardRow1), leaderboardstatecityfriends.categories.get(0),
                        R.drawable.dash_leaderboard_state, R.drawable.quadrant_leaderboard_top);
                boolean flag1 = fragment.bindLeaderboardCategory(fragment.fragmentView.findViewById(R.id.dashLeaderboardRow2), leaderboardstatecityfriends.categories.get(1),
                        R.drawable.dash_leaderboard_city, R.drawable.quadrant_leaderboard_middle);
                boolean flag2 = fragment.bindLeaderboardCategory(fragment.fragmentView.findViewById(R.id.dashLeaderboardRow3), leaderboardstatecityfriends.categories.get(2),
                        R.drawable.dash_leaderboard_friends, R.drawable.quadrant_leaderboard_bottom);
                // The title reads your_rank when at least one row's bind returned true, and
                // no_rank otherwise.
                if (flag || flag1 || flag2)
                    fragment.leaderboardTitleView.setText(fragment.getString(R.string.your_rank));
                else
                    fragment.leaderboardTitleView.setText(fragment.getString(R.string.no_rank));
            }
        }
    }
}
