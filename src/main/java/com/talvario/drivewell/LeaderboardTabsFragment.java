/*
 * Shows a leaderboard screen with three category tabs, a list of top users, an HTML description
 * and a bottom row that holds either the user's own rank or an invite-friends button.
 * onActivityCreated looks up the views and attaches click listeners. onResume asks the leaderboard
 * manager for data, and results arrive on onLeaderboardLoaded through the event bus. That method
 * keeps the state, labels the tabs and re-applies the selected tab. setTitleFromResource moves the
 * tab highlight and calls showCategory, which rebuilds the description, title, state column,
 * bottom row and list from the category at startTab. The options menu adds share and invite
 * actions whose texts come from server strings.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.LeaderboardStateCityFriends;
import com.talvario.drivewell.model.types.LeaderboardStateCityFriends.UserRank;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

/**
 * Fragment showing three leaderboard categories as tabs; startTab is the selected tab and is used
 * to index both tabViews and the loaded categories, so it must stay in 0..2.
 */
public final class LeaderboardTabsFragment extends DriveWellFragment {

   /**
    * Null until the first accepted load, and showCategory returns early while it is null; only
    * onLeaderboardLoaded replaces it, and only after checking there are three categories.
    */
   LeaderboardStateCityFriends leaderboardState;
   /**
    * Only onLeaderboardLoaded changes this list's visibility, and it always sets it to VISIBLE.
    */
   ListView leaderboardList;
   /**
    * Null until onActivityCreated, which fills all three slots through bindTab.
    */
   TextView[] tabViews;
   int startTab = 0;
   /**
    * Holds the topUsers of the category being shown; showCategory clears and refills it on every
    * call.
    */
   LeaderboardAdapter adapter;

   /**
    * Renders the selected category's description as an HTML string.
    */
   WebView descriptionView;

   /**
    * All four are set once in onCreate; both detail colours come from the same theme colour, so
    * only the text colour tells the user's own row apart.
    */
   int youTextColor;
   int notYouTextColor;
   int youDetailColor;
   int notYouDetailColor;

    /**
     * Always starts on the first tab; onCreate reads the same "Leaderboard_start_tab" key back.
     */
    public static LeaderboardTabsFragment newInstance() {
        final LeaderboardTabsFragment fragment = new LeaderboardTabsFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("Leaderboard_start_tab", 0);
        fragment.setArguments(bundle);

        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Without arguments startTab keeps its default of 0.
        if (getArguments() != null) {
            // The stored value is used as given to index tabViews and the categories.
            startTab = getArguments().getInt("Leaderboard_start_tab", 0);
        }

		// onCreate runs before onCreateView in the fragment lifecycle, so these base-class fields
		// are in place before the view is created.
		layoutId = R.layout.fragment_tabbed_leaderboard;
        titleResId = R.string.menu_leaderboard;
        analyticsScreenName = getString(R.string.analytics_leaderboard);
        // Row colours are read once here, and LeaderboardAdapter reads these fields for every row.
        notYouTextColor = getResources().getColor(R.color.leaderboard_row_text_color_not_you);
        youTextColor = getResources().getColor(R.color.leaderboard_row_text_color_you);
        notYouDetailColor = getResources().getColor(R.color.apptheme_color_dark);
        youDetailColor = getResources().getColor(R.color.apptheme_color_dark);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	   super.onActivityCreated(savedInstanceState);
       // Views are looked up here because onActivityCreated runs after onCreateView.
       leaderboardList = (ListView)fragmentView.findViewById(R.id.leaderboard);
       adapter = new LeaderboardAdapter(this, mainActivity);
       leaderboardList.setAdapter(adapter);

       // Exactly three tabs; onLeaderboardLoaded rejects any leaderboard that doesn't have three
       // categories, so tab index i always maps to category i.
       tabViews = new TextView[3];

       // Binding order fixes the mapping: leaderboardTab0 shows categories.get(0), leaderboardTab1
       // shows get(1), and leaderboardTab2 shows get(2).
       bindTab(0, R.id.leaderboardTab0);
       bindTab(1, R.id.leaderboardTab1);
       bindTab(2, R.id.leaderboardTab2);

       // add friends button shown in place of user rank where applicable
        ViewGroup inviteFriendsView = (ViewGroup) fragmentView.findViewById(R.id.leaderboardAddFriends);
        // The listener is attached only once here; showCategory later just toggles this view's
        // visibility.
        inviteFriendsView.setOnClickListener(new InviteFriendsClickListener(this));

        descriptionView = (WebView) fragmentView.findViewById(R.id.leaderboardDescription);
        // Navigation inside the description page is handled by a LeaderboardWebViewClient built
        // with this fragment.
        descriptionView.setWebViewClient(new LeaderboardWebViewClient(this));
      }

    /**
     * Stores the tab at index i and gives its listener the same index, so a click can report which
     * tab was pressed.
     */
    private void bindTab(int i, int resource) {
        TextView tab = (TextView) fragmentView.findViewById(resource);
        tabViews[i] = tab;
        tab.setOnClickListener(new LeaderboardTabClickListener(this, i));
    }

    /**
     * Switches the highlighted tab and redraws; the old tab is cleared before startTab changes, so
     * only one tab is ever highlighted.
     */
    void setTitleFromResource(final int tabIndex) {
        // When tabIndex equals startTab, the same tab is cleared and then set again, as happens
        // when onLeaderboardLoaded re-applies the current tab.
        tabViews[startTab].setBackgroundColor(getResources().getColor(R.color.tab_unselected));
        startTab = tabIndex;
        tabViews[startTab].setBackgroundColor(getResources().getColor(R.color.tab_selected));

        // Before the first load showCategory returns at once, so a tab click then only moves the
        // highlight.
        showCategory();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset before requesting, so each resume asks for a new leaderboard instead of keeping
        // the earlier state.
        appComponent.getLeaderboardManager().loadStateCityLeaderboardAsync();
        // Nothing is returned here; leaderboards reach this fragment only as events on
        // onLeaderboardLoaded.
        appComponent.getLeaderboardManager().fetchStateCityLeaderboard(Delay.OK, null);
    }

    /**
     * Called for every leaderboard event; failed responses are ignored unless they carry cached
     * data, so a network failure still shows the cached board.
     */
    @Subscribe
    public void onLeaderboardLoaded(LeaderboardStateCityFriends leaderboard) {
        if (!leaderboard.isCached() && !leaderboard.isSuccess) {
            return;
        }

        // The tabs assume exactly three categories; any other count leaves the previous state and
        // screen as they were.
        if (leaderboard.categories.size() != 3) {
            CLog.w("LeaderboardStateCityFriendsFragment", "onLeaderboardLoaded: wrong number of categories");
            showToast("LeaderboardStateCityFriendsFragment", "Leaderboard has wrong number of categories", Toast.LENGTH_LONG);
            return;
        }

        // The state is replaced only after both checks pass, so showCategory never indexes a list
        // with fewer than three categories.
        this.leaderboardState = leaderboard;

        // Each tab's label is the navLabel of the category at its own index.
        tabViews[0].setText(leaderboardState.categories.get(0).navLabel);
        tabViews[1].setText(leaderboardState.categories.get(1).navLabel);
        tabViews[2].setText(leaderboardState.categories.get(2).navLabel);

        // Re-applies the current tab so its category is shown with the new data.
        setTitleFromResource(startTab);

        // only show leaderboard once we have loaded it at least once
        leaderboardList.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the screen from the category of the selected tab; does nothing before the first
     * successful load.
     */
    private void showCategory() {
        if (leaderboardState == null) {
            return;
        }
        // This category matches the highlighted tab because setTitleFromResource updates startTab
        // before it calls here.
        LeaderboardStateCityFriends.Category category = leaderboardState.categories.get(startTab);

        // The page is cleared first so the old description doesn't stay visible while the new one
        // loads.
        descriptionView.loadUrl("about:blank");
        // With a null base URL and the text/html type, description is rendered as an HTML string
        // rather than fetched as a page.
        descriptionView.loadDataWithBaseURL(null, category.description, "text/html", "UTF-8", null);

        TextView titleView = (TextView) fragmentView.findViewById(R.id.leaderboardTitle);
        titleView.setText(category.title);

        // show state column only where appropriate
        final View rankStateView = fragmentView.findViewById(R.id.leaderboardHeaderState);
        // This hides only the header column; each row's stateView is hidden separately by
        // bindRankRow, and only when rank.state is null.
        rankStateView.setVisibility(category.displayStateColumn ? View.VISIBLE : View.GONE);

        // one of the two things belonging at the bottom of the screen
        final ViewGroup addFriendsView = (ViewGroup) fragmentView.findViewById(R.id.leaderboardAddFriends);
        final ViewGroup userRankView = (ViewGroup) fragmentView.findViewById(R.id.leaderboardUserRank);

        // Invite friends takes priority over the user rank; if neither applies, both are hidden.
        if (category.displayInviteFriends) {
            addFriendsView.setVisibility(View.VISIBLE);
            userRankView.setVisibility(View.GONE);
        } else if (category.userRank != null) {
            // The row is filled before it is shown, so it never appears with stale values.
            bindUserRank(userRankView, category.userRank);
            userRankView.setVisibility(View.VISIBLE);
            addFriendsView.setVisibility(View.GONE);
        } else {
            userRankView.setVisibility(View.GONE);
            addFriendsView.setVisibility(View.GONE);
        }

        // The list is rebuilt from scratch on every tab change or load; a null topUsers gives an
        // empty list.
        adapter.clear();

        if (category.topUsers != null) {
            adapter.addAll(category.topUsers);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Looks up the six leaderboardItem views inside the bottom rank layout and passes them to
     * bindRankRow, so this row is formatted the same way as the list rows.
     */
    private void bindUserRank(ViewGroup userRankView, UserRank rank) {
        final TextView rankView = (TextView) userRankView.findViewById(R.id.leaderboardItemRank);
        final TextView nameView = (TextView) userRankView.findViewById(R.id.leaderboardItemName);
        final TextView scoreView = (TextView) userRankView.findViewById(R.id.leaderboardItemScore);
        final TextView stateView = (TextView) userRankView.findViewById(R.id.leaderboardItemState);
        // Inside this method, this local TextView hides the descriptionView WebView field.
        final TextView descriptionView = (TextView) userRankView.findViewById(R.id.leaderboardItemDescription);
        final TextView distanceView = (TextView) userRankView.findViewById(R.id.leaderboardItemDistance);

        bindRankRow(rank, rankView, nameView, scoreView, stateView, descriptionView, distanceView);
    }

    /**
     * Shared by the bottom user-rank row and the list rows in LeaderboardAdapter; missing rank,
     * name or score show "-".
     */
    void bindRankRow(final UserRank rank, final TextView rankView, final TextView nameView, final TextView scoreView, final TextView stateView, final TextView descriptionView, final TextView distanceView) {
        rankView.setText(rank.rank != null ? rank.rank : "-");
        nameView.setText(rank.name != null ? rank.name : "-");

        if (rank.distance != null) {
            // Distance is in kilometres: for example 10 km gives round(6.21371) = 6 miles. Zero or
            // negative distances show the low-mileage text instead of a number.
            if (rank.distance > 0) {
                // kilometres to miles
                int miles = Math.round(rank.distance * 0.621371f);
                // Rounding can give 0: for example 0.5 km gives round(0.31) = 0, so the miles text
                // shows 0 rather than the low-mileage text, which is used only when the distance
                // is zero or below.
                distanceView.setText(String.format(getString(R.string.leaderboard_item_miles), miles));
            } else {
                distanceView.setText(getString(R.string.leaderboard_item_low_miles));
            }
            distanceView.setVisibility(View.VISIBLE);
        } else {
            distanceView.setVisibility(View.GONE);
        }

        // Scores above 99.9 show as "100"; for example "99.95" would otherwise show as it is.
        // parseFloat throws on a non-numeric score.
        if (rank.score != null && Float.parseFloat(rank.score) > 99.9f) {
            // The check parses the string and compares numbers rather than text: "99.9" itself
            // stays as it is, while "150" becomes "100".
            scoreView.setText("100");
        } else {
            scoreView.setText(rank.score != null ? rank.score : "-");
        }

        if (rank.state != null) {
            stateView.setText(rank.state);
            stateView.setVisibility(View.VISIBLE);
        } else {
            stateView.setVisibility(View.GONE);
        }

        // A null description becomes empty text, unlike rank, name and score, which show "-".
        descriptionView.setText(rank.description != null ? rank.description : "");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menus are inflated on every call; onPrepareOptionsMenu then decides whether the
        // share item is visible.
        inflater.inflate(R.menu.menu_share, menu);
        inflater.inflate(R.menu.menu_invite_friends, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // share opt in
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        // The null check lets this run even when the menu holds no share item.
        if (shareItem != null) {
            shareItem.setVisible(mainActivity.isShareEnabled());
            // The title is fetched from server strings only when sharing is enabled, so a hidden
            // item keeps the title it was inflated with.
            if (mainActivity.isShareEnabled()) {
                shareItem.setTitle(appComponent.getServerStrings().getMaterial("SHARE_TITLE_LEADERBOARD").text);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Both branches still pass the item on to the superclass.
        if (itemId == R.id.menu_invite_friends) {
            // The screen is chosen by its tag string, not by a fragment instance.
            mainActivity.showFragment("InviteFriendsFragment");
        } else if (itemId == R.id.menu_share) {
            trackButtonPress(getString(R.string.analytics_action_leaderboard_share));
            // Title, URL and text are three separate server-string lookups made when the item is
            // tapped; the last argument is passed as null.
            mainActivity.shareContent(
                    appComponent.getServerStrings().getMaterial("SHARE_TITLE_LEADERBOARD").text, appComponent.getServerStrings().getMaterial("SHARE_URL").text,
                    appComponent.getServerStrings().getMaterial("SHARE_TEXT_LEADERBOARD").text, null);
        }
        return super.onOptionsItemSelected(item);
    }
}
