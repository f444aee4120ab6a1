/*
 * Runs the main drawer screen of the driving app. It builds the drawer entries and turns their ids
 * into fresh fragments, routes deep links either to web views or to fragments, and passes
 * lifecycle calls on to two map views, the Facebook helper and the event bus. onCreate builds the
 * shared helpers: Facebook, Picasso, the deep-link resolver, the bus handler, the trip adapter,
 * the web view client and both maps. The later callbacks call these without null checks. onStart
 * reads the authentication state, and handleDeepLink checks it when onResume handles the link
 * taken from the launching intent. createFragment records the fragment it builds as current, and
 * back handling and drawer analytics read it; events go through a Google Analytics tracker created
 * lazily.
 */
package com.talvario.drivewell;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.LeaderboardType;
import com.talvario.drivewell.model.types.MilesKmPreference;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.talvario.drivewell.model.types.PermissionGranted;
import com.talvario.drivewell.model.types.TelematicsServiceException;
import com.talvario.drivewell.model.util.StringUtils2;
import com.talvario.drivewell.model.util.UpdateChecker;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.ui.abstractdrawerapp.AbstractDrawerActivity;
import com.talvario.drivewell.ui.abstractdrawerapp.navigation.NavigationDrawerItem;
import com.talvario.drivewell.ui.abstractdrawerapp.navigation.NavigationItems;
import com.talvario.drivewell.ui.abstractdrawerapp.helpers.ToolbarStyler;
import com.talvario.drivewell.widgets.DefaultFacebookHelper;
import com.talvario.drivewell.widgets.FacebookHelper;
import com.talvario.drivewell.widgets.DrivewellWebViewClient;
import com.crashlytics.android.Crashlytics;
import com.mapbox.mapboxsdk.views.MapView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class MainDrawerActivity extends AbstractDrawerActivity {

    /**
     * Refreshed from the service lifecycle in onStart and checkAppState; handleDeepLink does
     * nothing while it is false.
     */
    protected boolean isAuthenticated = false;

    public final String profileUserFacebookKey = "PROFILE_USER_FACEBOOK";
    public final String tripMetricsPopupFloatKey = "TRIP_METRICS_POPUP_FLOAT";
    public final String userTicketsShownLastKey = "USER_TICKETS_SHOWN_LAST";

    TripAdapter tripAdapter;

    /**
     * Both maps are built in onCreate with the same token and style URL and get every lifecycle
     * callback together; only mapView is returned by getMapView.
     */
    private MapView secondaryMapView, mapView;

    /**
     * Filled by getDrawerItems from the same id array that builds the drawer entries, so a drawer
     * position indexes straight into it; onItemSelected ignores selections while it is still null.
     */
    private String[] drawerItemIds;
    private BusEventHandler busEventHandler;
    protected DeepLinkResolver deepLinkResolver;
    private com.google.android.gms.analytics.Tracker analyticsTracker;
    /**
     * Set only when initPicasso installs the singleton; stays null if a Picasso singleton already
     * existed, and then onTrimMemory has no cache to clear.
     */
    private com.squareup.picasso.LruCache picassoCache;
    private Toolbar toolbar;
    private FacebookHelper facebookWidget;
    private DrivewellWebViewClient webViewManager;
    /**
     * Data URI of the launching intent, kept from onCreate until onResume so the link is handled
     * after onStart has read the authentication state.
     */
    Uri pendingDeepLink;

    protected DriveWellFragment currentDriveWellFragment;

    /**
     * Monitor used by setCurrentFragment when it writes currentDriveWellFragment.
     */
    private final Object lock = new Object();
    public static float mapZoomDefault = 3f;

    /**
     * Star ratings at or below this are drawn with the low rating bar style.
     */
    public static float lowStarRatingThreshold = 2f;

    int activityRequestCode = 5604;

    /**
     * Builds the tracker on first use and returns the same instance afterwards; synchronized so
     * two threads calling at once cannot create two trackers. Dry run is off, so hits are really
     * sent, and exception reporting is turned on for the new tracker. If newTracker returns null,
     * this call returns null and the next call tries again.
     */
    public final synchronized com.google.android.gms.analytics.Tracker getAnalyticsTracker() {
        if (this.analyticsTracker == null) {
            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
            analytics.setDryRun(false);
            analytics.getLogger().setLogLevel(1);
            Log.i("DwApp", "Logging Release Analytics");

            this.analyticsTracker = analytics.newTracker(this.getString(R.string.google_analytics_id));
            if (this.analyticsTracker != null) {
                this.analyticsTracker.enableExceptionReporting(true);
            }
        }
        return this.analyticsTracker;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, so in a request for several permissions the
        // others do not change the outcome. Code 200 maps to fine location and 202 to external
        // storage; any other code, or a denial, leaves granted null and nothing is posted.
        PermissionGranted granted = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 200) {
                // Notify service we have permissions now
                Intent intent = new Intent(IntentResolver.qualifyAction(this, "action.GPS_PERMISSION_GRANTED"));
                sendBroadcast(intent);

                granted = PermissionGranted.FINE_LOCATION;

            } else if (requestCode == 202) {
                granted = PermissionGranted.EXTERNAL_STORAGE;
            }
        }

        if (granted != null) {
            // The follow-up runs one second later on the activity handler rather than inside this
            // callback.
            getHandler().postDelayed(new PermissionGrantedRunnable(this, granted), 1000);
        }
    }

    /**
     * Needs both the resource flag and the helper's own check; the flag is read first, so the
     * helper is not asked when Facebook is disabled.
     */
    public final boolean canShareOnFacebook() {
        return this.isFacebookEnabled() && this.facebookWidget.canShare();
    }

    public final boolean isFacebookEnabled() {
        return this.getResources().getBoolean(R.bool.isFacebookEnabled);
    }

    public final void openFacebookSession() {
        this.facebookWidget.openSession();
    }

    public final void closeFacebookSession() {
        this.facebookWidget.closeSession();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Every result, whatever its request code, reaches the Facebook helper after the base
        // class has handled it.
        this.facebookWidget.onActivityResult(requestCode, resultCode, data);
    }

    private void initPicasso() {
        try {
            // Memory cache of 3145728 bytes, that is 3 MiB; Picasso logging is on only outside
            // release mode.
            com.squareup.picasso.LruCache cache = new com.squareup.picasso.LruCache(3145728);
            boolean loggingEnabled = !getServiceLifecycle().getAppSettings().isReleaseMode();
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .memoryCache(cache)
                    .loggingEnabled(loggingEnabled)
                    .build());

            // Reached only when setSingletonInstance succeeded, so picassoCache always refers to
            // the cache of the installed singleton.
            picassoCache = cache;

        } catch (IllegalStateException e) {
            // singleton instance already set
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook helper is created first because onStart, onResume, onStop and
        // onActivityResult all call it without a null check.
        this.facebookWidget = new DefaultFacebookHelper(this);
        this.facebookWidget.initialize();

        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics.Builder()
                .core(new com.crashlytics.android.core.CrashlyticsCore.Builder().disabled(false).build())
                .build());

        initPicasso();

        deepLinkResolver = new DeepLinkResolver(this);

        busEventHandler = new BusEventHandler(this);

        tripAdapter = new TripAdapter(this);

        // Only stored here; onResume hands it to handleDeepLink.
        pendingDeepLink = getIntent().getData();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.setDefaultFont(getString(R.string.default_font));

        this.webViewManager = new DrivewellWebViewClient(this);
        // Called with a null key during setup, before interceptFragment asks for any keyed web
        // view.
        this.webViewManager.createWebView((String) null);

        String tokenToUse = getString(R.string.mapbox_access_token);
        String urlToUse;

        // Picks the map style URL from the three-letter ISO 639-2 language code. For example,
        // "fra" selects mapbox_url_fr, while "nld" matches no case and falls back to
        // mapbox_url_locale.
        String countryLang = Locale.getDefault().getISO3Language(); // e.g. "eng", "nld"

        // get the right url for the current locale
        int urlId;

        switch (countryLang) {
            // German language codes
            case "gem":
            case "ger":
            case "gsw":
            case "deu":
            case "nds":
                urlId = R.string.mapbox_url_de;
                break;
            case "eng":
                urlId = R.string.mapbox_url_en;
                break;
            case "fre":
            case "fra":
                urlId = R.string.mapbox_url_fr;
                break;
            case "spa":
                urlId = R.string.mapbox_url_es;
                break;
            case "chi":
            case "zhx":
            case "zho":
                urlId = R.string.mapbox_url_zh;
                break;
            default:
                urlId = R.string.mapbox_url_locale;
        }

        urlToUse = getString(urlId);

        // Each map gets onCreate with the saved state before its other lifecycle calls, and
        // onSaveInstanceState writes both maps into the same bundle.
        this.mapView = new MapView(this, tokenToUse, urlToUse);
        this.mapView.onCreate(savedInstanceState);

        this.mapView.setRotateEnabled(true);
        // The main map can be rotated but not tilted; the secondary map below has rotation off and
        // no tilt setting.
        this.mapView.setTiltEnabled(false);

        // create secondary map
        this.secondaryMapView = new MapView(this, tokenToUse, urlToUse);
        this.secondaryMapView.onCreate(savedInstanceState);
        this.secondaryMapView.setRotateEnabled(false);
    }

    private boolean isReleaseMode2() {
        // True only when the resource text is exactly "release"; any other value, including a
        // different case, counts as non-release.
        return getString(R.string.cmt_release_mode).equals("release");
    }

    @Override
    public final boolean interceptFragment(String key) {

        // get the viewID associated with the key
        String targetView = getServiceLifecycle().getTargetViews().getTargetViewContent(key);

        if (targetView != null) {
            this.showWebView(this.createWebView(targetView));

            return true;
        }

        CLog.e("DwApp", "No target view content for key " + key);

        return false;
    }

    /**
     * Splits the whole URI string on "=", so for a link ending in "?screen=Dashboard", parts[1] is
     * "Dashboard"; if the value itself holds another "=", parts[1] stops there. The authority
     * decides the action. If it occurs in the deep_link_open text, the value is tried first as a
     * target view key and then, lowercased, as a fragment target. If it occurs in the
     * deep_link_accept_invite text, the value is passed on as an email to accept a friend invite.
     */
    public final void handleDeepLink(Uri uri) {
        if (!isAuthenticated) {
            CLog.w("DwApp", "User is not authenticated, not handling deep link");
            return;
        }
        String[] parts;
        if (uri != null && uri.toString() != null) {
            parts = uri.toString().split("=");
        } else {
            CLog.e("DwApp", "Deep link is null or malformed");
            return;
        }

        if (getString(R.string.deep_link_open).contains(uri.getEncodedAuthority())) {
            // With fewer than two parts an open link is dropped without a log entry.
            if (parts.length >= 2) {
                if(deepLinkResolver.isTargetViewKey(parts[1])) {
                    interceptFragment(parts[1]);
                } else if (deepLinkResolver.hasDeepLinkTarget(parts[1].toLowerCase())) {
                    showFragment(deepLinkResolver.getDeepLinkTag(parts[1].toLowerCase()));
                } else {
                    CLog.e("DwApp", "Malformed deep link: " + uri.toString());
                }
            }
        } else if (getString(R.string.deep_link_accept_invite).contains(uri.getEncodedAuthority())) {
            // Exactly two parts are required here, so an invite value that contains a further "="
            // is logged as malformed.
            if (parts.length == 2) {
                if (getServiceLifecycle().getModelSettings().getLeaderboardType()
                        == LeaderboardType.STATE_CITY_FRIENDS) {
                    getServiceLifecycle().getFriendsManager().acceptFriendInviteByEmail(parts[1], null);
                    Bundle bundle = new Bundle();
                    // Start tab index 2 reaches the tabbed leaderboard through its arguments.
                    bundle.putInt("Leaderboard_start_tab", 2);
                    Fragment leaderboardFragment = new LeaderboardTabsFragment();
                    leaderboardFragment.setArguments(bundle);

                    commitFragment(
                            "LeaderboardStateCityFriendsFragment",
                            leaderboardFragment
                    );
                } else {
                    getServiceLifecycle().getFriendsManager().acceptFriendInviteByEmail(parts[1], null);
                    // With the friends-only leaderboard the invite is accepted the same way, and
                    // the screen is opened by its tag.
                    showFragment("LeaderboardFragment");
                }
            } else {
                CLog.e("DwApp", "Malformed deep link: " + uri.toString());
            }
        }
    }

    @Override
    protected final ModelConfiguration getModelConfiguration() {
        // Fills the configuration from resources. The setters are chained, so if one throws
        // TelematicsServiceException the remaining settings are skipped and the partly filled
        // object is still returned.
        com.talvario.drivewell.model.types.ModelConfiguration modelConfig = new ModelConfiguration();
        try {
            Resources resources = this.getResources();

            modelConfig
                    .setPushSenderId(getString(R.string.push_sender_id))
                    .setServiceClass(this.captureScreen())
                    .setSendUsersInitialLocation(resources.getBoolean(R.bool.sendUsersInitialLocation))
                    .setEnableAddFriends(resources.getBoolean(R.bool.enableAddFriends));

            // Outside release mode a no-op listener is attached; in release mode no listener is
            // set at all.
            if (!isReleaseMode2()) {
                modelConfig.setListener(new NoOpTelematicsServiceListener(this));
            }
            // Resource value 1 selects km and 2 selects miles; anything else, for example 0, keeps
            // the locale default.
            int mileOrKm = resources.getInteger(R.integer.localeKmMilesDefault);
            MilesKmPreference mkDefault = MilesKmPreference.LOCALE;
            if (mileOrKm == 1) {
                mkDefault = MilesKmPreference.KM;
            } else if (mileOrKm == 2) {
                mkDefault = MilesKmPreference.MILES;
            }
            modelConfig.setMilesKmDefault(mkDefault);

            LeaderboardType leaderboardType = LeaderboardType.FRIENDS;
            // Only the value 1 switches to the state/city/friends leaderboard; every other value
            // gives the friends-only one.
            if (resources.getInteger(R.integer.leaderboardType) == 1) {
                leaderboardType = LeaderboardType.STATE_CITY_FRIENDS;
            }

            modelConfig.setLeaderboardType(leaderboardType);
        } catch (TelematicsServiceException e) {
            CLog.e("DwApp", "Failed to set model config", e);
        }

        return modelConfig;
    }

    // subclasses may override this to supply another service class
    public Class captureScreen() {
        return DriveWellService.class;
    }

    @Override
    protected final ServiceConfiguration getServiceConfiguration() {
        // A new configuration object is created on every call.
        return new com.talvario.drivewell.AppServiceConfiguration(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register to subscribe for events
        BusProvider.getBus().register(this.busEventHandler);

        // Authentication is read again on every start, so handleDeepLink, called from onResume,
        // sees the current login state.
        this.isAuthenticated = getServiceLifecycle().isUserAuthenticated();
        if (this.isAuthenticated) {
            this.setCrashlyticsUser();
        }

        this.mapView.onStart();
        this.secondaryMapView.onStart();

        this.facebookWidget.onStart();
    }

    final void setCrashlyticsUser() {
        // No identifier is set when the user ID is null; otherwise the ID goes through
        // StringUtils2.truncate before reaching Crashlytics.
        String userId = getServiceLifecycle().getAppSettings().getUserID();
        if (userId != null) {
            Crashlytics.setUserIdentifier(StringUtils2.truncate(userId));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Calls cancelAll on the drawer component, the NotificationHelper built by
        // createDrawerComponent, on every resume.
        this.getDrawerComponent().cancelAll();

        this.facebookWidget.onResume();

        // update notification can be turned off through a resource flag
        if (getResources().getBoolean(R.bool.enableUpdateNotification)) {
            // The checker is created for its side effects and no reference to it is kept.
            new UpdateChecker(this, this.getHandler());
        }

        // The user's and the notification messages both come with the unread social messages.
        getServiceLifecycle().getMessageManager().fetchUnreadMessages(Delay.OK, null);

        // Handle deep link.
        if (pendingDeepLink != null) {
            // The link is cleared after one attempt whether or not it was acted on, so a link that
            // arrived while logged out is not tried again on a later resume.
            handleDeepLink(pendingDeepLink);
            pendingDeepLink = null;
        }

        this.mapView.onResume();
        this.secondaryMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mapView.onPause();
        this.secondaryMapView.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The bus unregister below pairs with the register in onStart, so the handler gets bus
        // events only between start and stop.
        this.facebookWidget.onStop();
        // Unregister to unsubscribe for events
        BusProvider.getBus().unregister(busEventHandler);

        this.mapView.onStop();
        this.secondaryMapView.onStop();

    }

    @Override
    public void onTrimMemory(final int level) {
        // Critical and complete levels run a collection and then fall through to the moderate
        // group. That group clears the Picasso cache, flushes the layout cache and collects again.
        // UI_HIDDEN only collects, and any other level is logged.
        switch (level) {
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_COMPLETE:
                System.gc();
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
                if (picassoCache != null) {
                    picassoCache.clear();
                }
                getResources().flushLayoutCache();
                System.gc();
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                System.gc();
                break;
            default: // unknown
                CLog.w("DwApp", "onTrimMemory unknown level=" + level);
                break;
        }
    }

    @Override
    public void onLowMemory() {
        // Passes the low-memory signal on to both maps.
        this.mapView.onLowMemory();
        this.secondaryMapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.mapView.onSaveInstanceState(outState);
        this.secondaryMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mapView.onDestroy();
        this.secondaryMapView.onDestroy();

    }

    @Override
    public final void onItemSelected(int drawerPosition) {
        Log.d("Item position", "" + drawerPosition);
        // drawerItemIds is indexed directly by position, so the position must fall within the
        // array that getDrawerItems stored.
        if (this.drawerItemIds != null) {
            String id = this.drawerItemIds[drawerPosition];

            // track the drawer item selection
            if ((currentDriveWellFragment != null) && (currentDriveWellFragment.analyticsScreenName != null)) {
                this.getAnalyticsTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                .setCategory(currentDriveWellFragment.analyticsScreenName)
                                .setAction(this.getString(R.string.analytics_action_draweritem_pressed))
                                .setLabel(id)
                                .build()
                );
            }
            this.showFragment(id);
        }
    }

    @Override
    public final List<NavigationDrawerItem> getDrawerItems() {
        List<NavigationDrawerItem> navigationItems;

        // A TAG drive detector selects the with_tag resource set and any other detector the no_tag
        // set. The id array stored in drawerItemIds is the one passed to createItems, so drawer
        // positions and ids line up.
        DriveDetectorType driveDetectorType = getServiceLifecycle().getAppSettings().getActiveDriveDetector();
        if (driveDetectorType == com.talvario.drivewell.api.DriveDetectorType.TAG) {
            this.drawerItemIds = getResources().getStringArray(R.array.main_drawer_navigation_id_with_tag);

            navigationItems = NavigationItems.createItems(this, R.array.main_drawer_navigation_with_tag_items, R.array.main_drawer_navigation_with_tag_icons, R.array.main_drawer_navigation_with_tag_backgrounds, R.array.main_drawer_navigation_id_with_tag);

        } else {
            this.drawerItemIds = getResources().getStringArray(R.array.main_drawer_navigation_id_no_tag);

            navigationItems = NavigationItems.createItems(this, R.array.main_drawer_navigation_items, R.array.main_drawer_navigation_icons, R.array.main_drawer_navigation_backgrounds, R.array.main_drawer_navigation_id_no_tag);
        }

        return navigationItems;
    }

    @Override
    public final int getDrawerPosition() {
        return R.menu.main;
    }

    private DriveWellFragment findCachedFragment(String tag) {
        // Always null, so createFragment always builds a new fragment.
        return null; // no cached fragments allowed
    }

    /**
     * Maps a tag to a new fragment instance; an unknown tag, or a leaderboard type other than
     * FRIENDS and STATE_CITY_FRIENDS, yields null. Some tags create a differently named class; for
     * example "HelpFragment" gives a SupportFragment and "RequestLocationPermissionFragment" a
     * GpsPermissionFragment.
     */
    private DriveWellFragment createFragmentForTag(String tag) {
        DriveWellFragment newFragment;

        if (tag.equals("DashboardFragment")) {
            newFragment = DashboardFragment.newInstance();
        } else if (tag.equals("SplashFragment")) {
            newFragment = SplashFragment.newInstance();
        } else if (tag.equals("WelcomeFragment")) {
            newFragment = WelcomeFragment.newInstance();
        } else if(tag.equals(TripListFragment.TAG)) {
            newFragment = TripListFragment.newInstance();
        } else if (tag.equals("LoginRequestPinFragment")) {
            newFragment = RequestPinFragment.newInstance();
        } else if (tag.equals(RegisterFragment.TAG)) {
            newFragment = RegisterFragment.newInstance();
        } else if (tag.equals("LeaderboardFragment")) {
            // The same "LeaderboardFragment" tag gives the single list or the tabbed view,
            // depending on the leaderboard type in the model settings.
            switch (this.getServiceLifecycle().getModelSettings().getLeaderboardType()) {
                case FRIENDS:
                    newFragment = LeaderboardFragment.newInstance();
                    break;
                case STATE_CITY_FRIENDS:
                    newFragment = LeaderboardTabsFragment.newInstance();
                    break;
                default:
                    newFragment = null;
            }
        } else if (tag.equals(TipsViewPagerFragment.TAG)) {
            newFragment = TipsViewPagerFragment.newInstance();
        } else if (tag.equals("ProfileFragment")) {
            newFragment = ProfileFragment.newInstance();
        } else if (tag.equals("RegisterAsPolicyholderFragment")) {
            newFragment = PolicyholderFragment.newInstance();
        } else if (tag.equals("CompleteProfileFragment")) {
            newFragment = CompleteProfileFragment.newInstance();
        } else if (tag.equals("BadgesFragment")) {
            newFragment = BadgesFragment.newInstance();
        } else if (tag.equals("HelpFragment")) {
            newFragment = SupportFragment.newInstance();
        } else if (tag.equals("ContactUsByEmailFragment")) {
            newFragment = ContactUsByEmailFragment.newInstance();
        } else if (tag.equals("SettingsFragment")) {
            newFragment = SettingsFragment.newInstance();
        } else if (tag.equals("ManualRecordFragment")) {
            newFragment = ManualRecordFragment.newInstance();
        } else if (tag.equals(TagDiagnosticsFragment.TAG)) {
            newFragment = TagDiagnosticsFragment.newInstance();
        } else if (tag.equals(VehicleTagsFragment.TAG)) {
            newFragment = VehicleTagsFragment.newInstance();
        } else if (tag.equals("ContestInfoFragment")) {
            newFragment = ContestInfoFragment.newInstance();
        } else if (tag.equals("FaqFragment")) {
            newFragment = FaqFragment.newInstance();
        } else if (tag.equals("InviteFriendsFragment")) {
            newFragment = InviteFriendsFragment.newInstance();
        } else if (tag.equals("InviteFriendsFromContactsFragment")) {
            newFragment = InviteFriendsFromContactsFragment.newInstance();
        } else if (tag.equals(TermsAndConditionsViewFragment.TAG)) {
            newFragment = TermsAndConditionsViewFragment.newInstance();
        } else if (tag.equals("TrialExpiredFragment")) {
            newFragment = TrialExpiredFragment.newInstance();
        } else if (tag.equals("RequestLocationPermissionFragment")) {
            newFragment = GpsPermissionFragment.newInstance();
        } else if (tag.equals(VehiclesFragment.TAG)) {
            newFragment = VehiclesFragment.newInstance();
        } else {
            CLog.e("DwApp", "getNewFragment Unknown tag " + tag);
            newFragment = null;
        }

        return newFragment;
    }

    @Override
    public final Fragment createFragment(String tag) {

        // If we have a cached fragment, use that

        currentDriveWellFragment = null;

        DriveWellFragment newFragment = this.findCachedFragment(tag);

        if (newFragment == null) {
            newFragment = this.createFragmentForTag(tag);
        }

        // The result becomes the current fragment that onBackPressed and onItemSelected read, and
        // it is returned as is; for an unknown tag that is null.
        this.setCurrentFragment(newFragment);

        return currentDriveWellFragment;
    }

    public final AbstractDrawerActivity getDrawerActivity() {
        return this;
    }

    @Override
    public NotificationHelper createDrawerComponent(Context context) {
        // The drawer component is a NotificationConfig for the given context; onResume calls
        // cancelAll on it.
        return new NotificationConfig(context);
    }

    public final void setCurrentFragment(DriveWellFragment fragment) {
        // Writes go through lock, but the other methods of this class read the field without it.
        synchronized (lock) {
            currentDriveWellFragment = fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // The current fragment first records the back press for analytics. When its
        // allowsBackNavigation returns true, the default back handling is skipped; otherwise, or
        // when there is no current fragment, the base class handles it.
        if (currentDriveWellFragment != null) {
            currentDriveWellFragment.trackButtonPress(getString(R.string.analytics_action_back));
            if (currentDriveWellFragment.allowsBackNavigation()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Title color, font and size come from resources and are applied again, together with the
        // toolbar background color, each time the options menu is created.
        ToolbarStyler.styleTitle(
                toolbar,
                getResources().getColor(R.color.app_white),
                this,
                getString(R.string.secondary_font_light),
                getResources().getInteger(R.integer.text_size_toolbar_title)
        );
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_color));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Centers the toolbar title.
     */
    public final void applyToolbarStyleLight() {
        ToolbarStyler.setTitleGravity(this.toolbar, Gravity.CENTER);
    }

    public final void applyToolbarStyleDark() {
        // Sets the gravity to CENTER_VERTICAL alone, replacing the CENTER that
        // applyToolbarStyleLight sets.
        ToolbarStyler.setTitleGravity(this.toolbar, Gravity.CENTER_VERTICAL);
    }

    public final TripAdapter getTripAdapter() {
        // Locks on the adapter itself, so the settings refresh and the return happen as one step
        // for any other code that synchronizes on the same adapter.
        synchronized (tripAdapter) {
            tripAdapter.refreshSettings();
            return tripAdapter;
        }
    }

    public final Toolbar getToolbar() {
        return toolbar;
    }

    public void showWebView(View rootFragmentView) {
        // Shows the given view in the web view client's dialog; interceptFragment passes a view
        // made by createWebView.
        webViewManager.showDialog(rootFragmentView);
    }

    public final View createWebView(String key) {
        return this.webViewManager.createWebView(key);
    }

    public final void addViewForKey(View webView, String key) {
        this.webViewManager.loadContent(webView, key);
    }

    final MapView getMapView() {
        return mapView;
    }

    public final boolean isShareEnabled() {
        return this.getResources().getBoolean(R.bool.share_enabled);
    }

    /**
     * Contacts may be invited when either invite channel, email or phone, is enabled.
     */
    public final boolean canInviteFromContacts() {
        return getResources().getBoolean(R.bool.inviteContactsEmail)
                || getResources().getBoolean(R.bool.inviteContactsPhone);
    }

    public final void showBackButton() {
        // getSupportActionBar depends on setSupportActionBar having run in onCreate.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void hideBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Re-reads the authentication state while the splash is shown; the first screen is chosen from
     * the model state when the splash timer fires.
     */
    public final void checkAppState() {
        this.isAuthenticated = getServiceLifecycle().isUserAuthenticated();
    }

    /**
     * The check is synchronous, so there is nothing left to cancel when the splash goes away.
     */
    public final void cancelAppCheck() {
    }

    public final FacebookHelper getFacebookWidget() {
        return this.facebookWidget;
    }

    public final void trackEvent(String category, String action, String label, int value) {
        // Both tracking methods go through getAnalyticsTracker, so the first event sent also
        // creates the tracker.
        this.getAnalyticsTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build()
        );
    }

    public final void trackTiming(String category, long value, String label) {
        this.getAnalyticsTracker().send(new com.google.android.gms.analytics.HitBuilders.TimingBuilder()
                        .setCategory(category)
                        .setValue(value)
                        .setLabel(label)
                        .build()
        );
    }
}
