package com.talvario.drivewell.ui.abstractdrawerapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.ui.abstractdrawerapp.navigation.NavigationDrawerAdapter;
import com.talvario.drivewell.ui.abstractdrawerapp.navigation.NavigationDrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    protected AbstractDrawerActivity activity;

    /**
     * It is created in setUp; onConfigurationChanged and onOptionsItemSelected assume setUp has
     * already run.
     */
    android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Whether the user has already learned about the drawer; tracked in a shared preference.
     */
    boolean userLearnedDrawer;

    /**
     * True when the fragment is restored from saved state; in that case the drawer is not
     * auto-opened in setUp.
     */
    private boolean fromSavedInstance;

    private int selectedPosition = 0;

    private NavigationCallbacks callbacks;

    private View drawerView;
    private DrawerLayout drawerLayout;

    private List<NavigationDrawerItem> items;

    int menuResource = 0;

    private ListView drawerList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedInstance = true;
        }

        // This runs before onCreateView and setUp, so only the callbacks receive this position;
        // the list and the drawer are not yet set.
        selectItem(selectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);

        this.activity = (AbstractDrawerActivity) getActivity();
    }

    final void setItems(List<NavigationDrawerItem> items) {
        this.items = items;
    }

    final void setMenuResource(int resource) {
        this.menuResource = resource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.w("NavDrawerFragment", "onCreateView");
        drawerList = (ListView) inflater.inflate(
                DrawerLayouts.fragment_navigation_drawer, container, false);
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this));
        CLog.i("NavDrawerFragment", "bar = " + getActionBar());

        if (items == null) {
            // This fallback of a single Dashboard item is used only if the activity has not called
            // setItems before the view is created.
            items = new ArrayList<NavigationDrawerItem>() { {add(new NavigationDrawerItem("Dashboard", 0, null, null, "DashboardFragment"));}  }; // set a default
        }

        updateAdapter();
        // Select either the default item (0) or the last selected item.
        drawerList.setItemChecked(selectedPosition, true);
        return drawerList;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    public final boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public final void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }


    public final void updateAdapter() {
        drawerList.setAdapter(new NavigationDrawerAdapter(getActivity(), items));
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public final void setUp(int fragmentId, DrawerLayout drawerLayout) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(DrawableIds.drawer_shadow, Gravity.START);

        // ActionBarDrawerToggle ties together the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new DrawerToggle(this, getActivity()
                , this.drawerLayout
                , DrawerStrings.navigation_drawer_open, DrawerStrings.navigation_drawer_close);

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!userLearnedDrawer && !fromSavedInstance) {
            // On a first run, before the user has learned the drawer, it is opened to show it to
            // them. The learned flag is only read here, not written.
            this.drawerLayout.openDrawer(drawerView);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new DrawerRefreshRunnable(this));

        this.drawerLayout.setDrawerListener(drawerToggle);
    }


    final void selectItem(int position) {
        selectedPosition = position;
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onItemSelected(position);
        }
    }

    /**
     * The match ignores case. If no item has the tag, nothing changes, and the previous check
     * stays.
     */
    public final void selectItemByFragmentTag(String fragmentTag){
        for (int index = 0; index < items.size(); ++index) {
            if (fragmentTag.equalsIgnoreCase(items.get(index).getFragmentTag())) {
                drawerList.setItemChecked(index, true);
                break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement NavigationCallbacks, or attaching throws.
            callbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(menuResource, menu);
            restoreTitle();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (drawerLayout != null && isDrawerOpen()) {
            // This clears every menu item while the drawer is open and shows only the global app
            // actions again.
            menu.clear();
            getActivity().getMenuInflater().inflate(menuResource, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the toolbar title to the activity's title.
     */
    private void restoreTitle() {
        activity.setToolbarTitle(activity.getTitleText());
    }

    public final void showNavigationIndicator() {
        if (Build.VERSION.SDK_INT < 16) {
        }
        this.getActionBar().show();
    }

    public final void hideNavigationIndicator() {
        if (Build.VERSION.SDK_INT < 16) {
        }
        this.getActionBar().hide();
    }

    private android.support.v7.app.ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public final void lockDrawer() {
        // 1 is LOCK_MODE_LOCKED_CLOSED and 0 is LOCK_MODE_UNLOCKED; the action bar navigation
        // toggles follow the same state.
        drawerLayout.setDrawerLockMode(1);

        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
    }

    public final void unlockDrawer() {
        drawerLayout.setDrawerLockMode(0);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }
}
