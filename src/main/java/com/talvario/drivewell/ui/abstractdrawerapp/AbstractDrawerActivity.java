package com.talvario.drivewell.ui.abstractdrawerapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.ModelHost;
import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.ui.abstractdrawerapp.navigation.NavigationDrawerItem;
import com.talvario.drivewell.ui.abstractdrawerapp.types.KeyPress;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity for a drawer app: owns the model lifecycle, the fragment back stack, the Google
 * Play services connection and the navigation drawer, and it implements the connection callbacks
 * itself.
 */
public abstract class AbstractDrawerActivity
        extends AppCompatActivity
        implements NavigationCallbacks, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    final String tag = "AbstractDrawerActivity";

    NotificationHelper drawerComponent;

    NavigationDrawerFragment navigationDrawerFragment;

    private CharSequence title;
    private CharSequence pendingTitle;

    protected Fragment currentFragment;
    protected abstract ModelConfiguration getModelConfiguration();
    protected abstract ServiceConfiguration getServiceConfiguration();
    protected abstract NotificationHelper createDrawerComponent(Context context);
    public abstract int getDrawerPosition();
    public abstract List<NavigationDrawerItem> getDrawerItems();
    public abstract Fragment createFragment(String tag);


    ModelHost serviceLifecycle;

    Handler handler;

    /**
     * The pending splash delay, if any.
     */
    private Runnable splashTask;

    /**
     * Shared by all instances and never reset, so each created activity gets the next id: the
     * first is 0, a recreated one after rotation is 1.
     */
    static int instanceCount = 0;
    int instanceId = 0;

    GoogleApiClient googleApiClient;

    ErrorDialogFragment errorDialog;


    /**
     * Fragment tag taken from the launching intent; it is shown on top of the dashboard once the
     * model is ready, and then it is cleared.
     */
    String pendingFragmentAction = null;


    boolean backPressEnabled = true;
    boolean eventBusRegistered = false;
    boolean resumed = false;
    /**
     * Set once the first real screen has been chosen, so later resumes do not show the splash
     * again.
     */
    boolean initialFragmentShown = false;
    boolean launchedFromMain = false;

    /**
     * While true, further connection failures neither start a new resolution nor open a second
     * error dialog; it is cleared when the error dialog is dismissed, when the resolution returns,
     * or when the resolution cannot be sent.
     */
    boolean resolutionInProgress = false;


    GooglePlayServicesState playServicesState = GooglePlayServicesState.CONNECTING;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // Post-increment: the instance takes the old count, and the count moves on for the next
        // instance.
        instanceId = instanceCount++;

        setContentView(DrawerLayouts.activity_main);

        // set the Toolbar to act as the ActionBar
        Toolbar toolbar = (Toolbar) findViewById(IdIds.toolbar);
        setSupportActionBar(toolbar);


        // Initialize Members
        handler = new Handler();
        // Both start as the activity title; pendingTitle can later be changed separately with
        // setPendingTitle.
        title = pendingTitle = getTitle();

        // Restore Service
        serviceLifecycle = new AppModel(getApplicationContext(), getModelConfiguration(), getServiceConfiguration());
        // The model is restored from the saved bundle, which is null on a first launch.
        serviceLifecycle.restore(bundle);

        // Set up NavigationDrawerFragment
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(IdIds.navigation_drawer);
        navigationDrawerFragment.setMenuResource(getDrawerPosition());
        navigationDrawerFragment.setItems(getDrawerItems());
        // The drawer items and menu resource must be set before setUp, and setUp needs the layout
        // inflated by setContentView.
        navigationDrawerFragment.setUp(IdIds.navigation_drawer, (DrawerLayout) findViewById(IdIds.drawer_layout));

        // Use a session-caching SSL socket factory with a 60 second handshake timeout
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLCertificateSocketFactory.getDefault(60*1000, new SSLSessionCache(getApplicationContext())));

        // Handle Start up intent.
        Intent startupIntent = getIntent();
        if (startupIntent != null) {
            // On a first launch this only records flags; the screen choice is made in onResume.
            handleIntent(startupIntent);
        }

        navigationDrawerFragment.updateAdapter();

        // Initiate the drawer
        drawerComponent = createDrawerComponent(this);

        // Connect with Google Play services
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(com.google.android.gms.location.ActivityRecognition.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .build();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // The intent is not stored with setIntent, so getIntent still returns the original startup
        // intent.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        this.launchedFromMain = false;
        // launchedFromMain is reset on every intent, so only a MAIN launch leads to the splash
        // path in onResume.
        if (intent.getAction() != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            this.launchedFromMain = true;
        }
        if (intent.hasExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION")) {
            pendingFragmentAction = intent.getStringExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION");
        }
    }

    public final Handler getHandler() {
        return handler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        serviceLifecycle.start();
        resumed = true;

        // A MAIN launch shows the splash first with the drawer locked; any other launch with an
        // empty back stack goes straight to the first fragment.
        if (launchedFromMain) {
            if (!initialFragmentShown) {
                lockDrawer();
                showFragment("SplashFragment");

                // show the first fragment after a one second delay
                // If the activity has paused or is finishing when this runs, showFirstFragment
                // only logs, and the splash stays until the next resume.
                startSplashTimer();
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showFirstFragment();
        }


        // The Play services connect call is skipped on the Genymotion emulator product.
        if (!"Genymotion".equals(Build.PRODUCT)) {
            googleApiClient.reconnect();
        }
    }

    /**
     * (Re)starts the one second splash delay; a pending one is replaced, so the splash screen and
     * the activity share one timer and the first fragment is shown once.
     */
    public final void startSplashTimer() {
        stopSplashTimer();
        splashTask = new ShowFirstFragmentTask(this);
        handler.postDelayed(splashTask, 1000);
    }

    public final void stopSplashTimer() {
        if (splashTask != null) {
            handler.removeCallbacks(splashTask);
            splashTask = null;
        }
    }

    public final void showFirstFragment() {
        if (!resumed) {
            CLog.w(tag, "showFirstFragment but not foreground");
        } else if (isFinishing()) {
            CLog.w(tag, "showFirstFragment but isFinishing");
        } else {
            initialFragmentShown = true;
            // If the model is not ready, the user has no session, so the welcome screen is shown
            // and any pending action is kept.
            if (!serviceLifecycle.isReady()) {
                CLog.w(tag, "onResume userID is null");
                showFragment("WelcomeFragment");
            } else {
                showFragment("DashboardFragment");
                if (pendingFragmentAction != null) {
                    // The dashboard is committed first because it stays off the back stack, so
                    // Back from the pending fragment returns to the dashboard.
                    showFragment(pendingFragmentAction);
                    pendingFragmentAction = null;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        serviceLifecycle.stop();
        resumed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // super is not called, so the framework does not save view or fragment state here; only
        // the model state goes into the bundle.
        serviceLifecycle.save(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        googleApiClient = null;
        currentFragment = null;
        serviceLifecycle.destroy();
        serviceLifecycle = null;
    }

    @Override
    public void onTrimMemory(int nLevel) {
        super.onTrimMemory(nLevel);
        // The trim-memory level is passed on unchanged to the model.
        serviceLifecycle.setState(nLevel);
    }


    public final void lockDrawer() {
        navigationDrawerFragment.lockDrawer();
    }

    public final void unlockDrawer() {
        navigationDrawerFragment.unlockDrawer();
    }


    public final void showNavigationIndicator() {
        navigationDrawerFragment.showNavigationIndicator();
    }

    public final void hideNavigationIndicator() {
        navigationDrawerFragment.hideNavigationIndicator();
    }

    private boolean isRootFragment(final String tag) {
        return tag.equals("DashboardFragment")
                || tag.equals("SplashFragment")
                || tag.equals("WelcomeFragment");
    }

    public boolean interceptFragment(String tag) {
        return false;
    }

    /**
     * Root tags clear the whole back stack before being replaced. For any other tag, if it is
     * already on the stack, the stack is popped back to it and no new instance is created.
     */
    public final void showFragment(String tag) {
        if (isFinishing()) {
            CLog.w(this.tag, "showFragment but isFinishing");
            return;
        }

        if (interceptFragment(tag)) {
            return;
        }
        final android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        // The result of this back stack count is not used.
        fm.getBackStackEntryCount();
        if (isRootFragment(tag)) {
            // Flag 1 is POP_BACK_STACK_INCLUSIVE with a null name, which pops every entry.
            fm.popBackStack(null, 1);
        } else {
            if (fm.findFragmentByTag(tag) != null) {
                // Flag 0 pops down to the named entry and keeps it on top.
                fm.popBackStack(tag, 0); // jump to the fragment
                return;
            }
        }
        Fragment f = createFragment(tag);
        commitFragment(tag, f);
    }

    public final void commitFragment(String tag, Fragment f) {
        if (isFinishing()) {
            CLog.w(this.tag, "showFragment f but isFinishing");
            return;
        }
        // Commits are dropped while paused, because a commit after state is saved would throw; the
        // fragment is not queued for later.
        if (!resumed) {
            return;
        }

        if (f == null) {
            CLog.e(this.tag, "showFragment cannot show null fragment");
            return;
        }

        final android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (findViewById(IdIds.container) == null) {
            CLog.e(this.tag, "Container is null.");
        }

        ft.replace(IdIds.container, f, tag);

        // Root screens are never added to the back stack, so Back from a root screen falls through
        // to the default handling.
        if (!isRootFragment(tag)) { // do not let the splash/welcome/dashboard screen join the backstack.
            ft.addToBackStack(tag);
        }
        ft.commit();
        currentFragment = f;
    }

    public final void popFragmentBackStack(boolean popToRoot) {
        final android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        if (popToRoot) {
            fm.popBackStack(null, 1);
        } else {
            fm.popBackStack(); // pop 1 element off backstack
        }
    }

    public final void setBackPressEnabled(boolean enabled) {
        backPressEnabled = enabled;
    }

    @Override
    public void onBackPressed() {
        // When back is disabled, the press is published on the bus as KeyPress.BACK_BUTTON so the
        // current screen can handle it; nothing is popped.
        if (!backPressEnabled) {
            // post the back key press on the event bus
            BusProvider.getBus().post(KeyPress.BACK_BUTTON);
        } else if (navigationDrawerFragment.isDrawerOpen()) {
            navigationDrawerFragment.closeDrawer();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            }

            // Highlight the drawer item of the fragment now on top.
            if(fm.getBackStackEntryCount() > 1) {
                navigationDrawerFragment.selectItemByFragmentTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount()-2).getName());
            }
            else{
                showDashboard();
            }
        } else {
            super.onBackPressed();
        }
    }

    public final void showDashboard() {
        navigationDrawerFragment.selectItemByFragmentTag("DashboardFragment");
    }

    @Override
    protected void onStart() {
        super.onStart();


        serviceLifecycle.resume();
        googleApiClient.connect();
        // This flag keeps the bus registration and unregistration paired across start and stop.
        if (!eventBusRegistered) {
            BusProvider.getBus().register(this);
            eventBusRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        serviceLifecycle.pause();
        if (eventBusRegistered) {
            BusProvider.getBus().unregister(this);
            eventBusRegistered = false;
        }
        googleApiClient.disconnect();
    }

    public final ModelHost getServiceLifecycle() {
        return serviceLifecycle;
    }


    public final NotificationHelper getDrawerComponent() {
        return drawerComponent;
    }

    final void setPendingTitle(CharSequence pendingTitle) {
        this.pendingTitle = pendingTitle;
    }

    public final void setToolbarTitle(CharSequence title) {
        Toolbar actionBar = (Toolbar) this.findViewById(IdIds.toolbar);
        TextView tv = (TextView) actionBar.findViewById(IdIds.toolbar_title);
        tv.setText(title);
    }


    public final void showMessageDialog(int titleId, int contentId, boolean fadeIn) {
        showTitledDialog(getText(titleId), contentId, fadeIn, false);
    }

    private void showTitledDialog(CharSequence title, int contentId, boolean fadeIn, boolean dismiss) {
        showDialog(title, getText(contentId), fadeIn, dismiss);
    }

    public final void showResourceDialog(int titleId, int contentId, boolean fadeIn, boolean dismiss) {
        showTitledDialog(getText(titleId), contentId, fadeIn, dismiss);
    }

    public final void showDialog(CharSequence title, CharSequence contentText, boolean fadeIn, boolean dismiss) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title)
                .setMessage(contentText)
                .setPositiveButton(DrawerStrings.OK, new BackPressClickListener(this, dismiss));
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(fadeIn);
        alert.show();
    }

    public final void refreshDrawer() {
        navigationDrawerFragment.setItems(getDrawerItems());
        navigationDrawerFragment.updateAdapter();
    }

    public final boolean isInForeground() {
        return resumed;
    }

    /**
     * GooglePlayServices
     */

    @Override
    public final void onConnected(Bundle bundle) {
        // A successful connection dismisses any error dialog still on screen.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        playServicesState = GooglePlayServicesState.CONNECTED;
    }

    @Override
    public final void onConnectionSuspended(int i) {
        playServicesState = GooglePlayServicesState.SUSPENDED;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        CLog.i(tag, "GP onConnectionFailed result=" + result.toString());
        playServicesState = GooglePlayServicesState.FAILED;

        // Request code 1001 is the same one the error dialog uses, so the result of either path
        // comes back to the same code.
        if (!resolutionInProgress) {
            // Error can be resolved by the user.
            if (result.hasResolution()) {
                try {
                    resolutionInProgress = true;
                    // The flag is set before starting the resolution, so a failure reported
                    // meanwhile does not start another resolution.
                    result.startResolutionForResult(this, 1001);

                } catch (IntentSender.SendIntentException ex) {
                    // The intent was cancelled before it was sent.  Return to the default
                    // state and attempt to connect to get an updated ConnectionResult.
                    resolutionInProgress = false;
                    googleApiClient.connect();
                }

            } else {
                // If no resolution is available, display a dialog to the user with the error.
                showErrorDialog(result.getErrorCode());
                resolutionInProgress = true;
            }
        }
    }

    private void showErrorDialog(int errorCode) {
        errorDialog = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_error", errorCode);
        errorDialog.setArguments(args);
        errorDialog.show(getSupportFragmentManager(), "errordialog");
    }

    /**
     * Bus subscriber for the event posted from ErrorDialogFragment.onDismiss; it reopens failure
     * handling.
     */
    @com.squareup.otto.Subscribe
    public void onDialogDismissed(ErrorDialogFragment dialog) {
        resolutionInProgress = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            resolutionInProgress = false;
        }
    }

    public final void setDefaultFont(String defaultFontPath) {
        if (assetExists(defaultFontPath)) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                            .setDefaultFontPath(defaultFontPath)
                            .build()
            );
        } else {
            CLog.w(tag, "'" + defaultFontPath + "' not found in assets folder, using default font");
        }
    }

    /**
     * The path is split at the last slash. For example, "fonts/a.ttf" lists "fonts" and looks for
     * "a.ttf", while a name with no slash lists the asset root "". An IOException gives false.
     */
    public final boolean assetExists(String filePath) {
        boolean exists = false;
        try {
            String filename = "";
            String path = "";
            if (filePath.contains("/")) {
                int paramIndex = filePath.lastIndexOf("/");
                filename = filePath.substring(paramIndex + 1);
                path = filePath.substring(0, paramIndex);
            } else {
                filename = filePath;
            }
            List<String> assets = Arrays.asList(this.getResources().getAssets().list(path));
            exists = assets.contains(filename);
        } catch (IOException e) {
            CLog.e(tag, "Could not open assets folder");
        }
        return exists;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public final void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus()!= null){
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public final CharSequence getTitleText() {
        return title;
    }

    public final CharSequence getPendingTitle() {
        return pendingTitle;
    }


    /**
     * With no view given, the whole window is captured. The chooser is granted read access to the
     * FileProvider URI of the saved PNG.
     */
    public final void shareContent(String header, String contentText, String textHeader, View contentView){
        Uri bmpUri;
        if (contentView == null) {
            bmpUri = saveBitmapToCache(captureScreen());
        } else {
            bmpUri = saveBitmapToCache(renderView(contentView));
        }

        Intent shareIntent;
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textHeader+"\n"+contentText);
        shareIntent.setType(getContentResolver().getType(bmpUri));
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        startActivity(Intent.createChooser(shareIntent, header));
    }

    private Uri saveBitmapToCache(Bitmap bmp){
        File file;
        FileOutputStream out = null;
        try {
            File imagesDir = new File(this.getCacheDir(), "images");
            imagesDir.mkdirs();
            Calendar now = Calendar.getInstance();
            // The fields are joined without padding or separators, and HOUR is on a 12-hour clock,
            // so two different times can give the same name and overwrite the file.
            file = new File(imagesDir, "screenshot_"+now.get(Calendar.YEAR)+now.get(Calendar.DAY_OF_MONTH)+now.get(Calendar.HOUR)+now.get(Calendar.MINUTE)+now.get(Calendar.SECOND)+".png");
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e) {
            CLog.e(tag, e.toString());
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                CLog.e(tag, e.toString());
            }
        }
        // The authority must match the FileProvider declared as the package name plus
        // ".fileprovider", and the cache images directory must be one of its shared paths.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    }

    private Bitmap captureScreen(){
        View v1;
        try {
            v1 = findViewById(android.R.id.content).getRootView();
        } catch (NullPointerException e) {
            CLog.e("AbstractDrawerActivity", "Failed to capture screenshot: " + e.toString());
            return null;
        }
        return renderView(v1);
    }

    private Bitmap renderView(View v1){
        // The view must already be laid out; a width or height of 0 makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        v1.draw(c);
        return bmp;
    }

    enum GooglePlayServicesState {
        CONNECTING,
        CONNECTED,
        SUSPENDED,
        FAILED
    }
}
