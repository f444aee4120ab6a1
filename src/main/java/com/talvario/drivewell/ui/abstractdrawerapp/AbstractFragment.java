/*
 * Base fragment for screens hosted by an AbstractDrawerActivity. It inflates the subclass's
 * layoutId, then in onActivityCreated it takes the ModelHost and Configuration from the host and
 * sets the toolbar title from titleResId. When the launch intent carries a marker extra, it asks
 * for fine-location permission and broadcasts a qualified action once that is granted. Between
 * onResume and onPause it is registered on the shared bus, and each resume hands its title to the
 * activity as the pending title that DrawerToggle restores when the drawer closes. Subclasses must
 * set layoutId before onCreateView and titleResId before onActivityCreated, and helpers that read
 * fragmentView, activity or appComponent work only after those callbacks.
 */
package com.talvario.drivewell.ui.abstractdrawerapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.model.ModelHost;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.service.CLog;

public abstract class AbstractFragment extends Fragment {
    public View fragmentView;
    public ModelHost appComponent;
    public Configuration configuration;

    protected AbstractDrawerActivity activity;

    /**
     * Must name a real string resource, because onActivityCreated passes it straight to getString
     * and the default of 0 is not a valid resource id.
     */
    protected int titleResId = 0;
    protected CharSequence title = "";

    protected int layoutId;
    boolean registered = false;

    String pendingKey = null;
    Boolean pendingFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(layoutId, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        activity = (AbstractDrawerActivity) getActivity();
        appComponent = activity.getServiceLifecycle();
        configuration = appComponent.getConfiguration();

        setTitleFromResource(titleResId);
        syncActivityTitle(title);

        Intent intent = activity.getIntent();

        // The extra's value must equal its own key, compared ignoring case. It is removed before
        // the request, so later reads of the same intent object, including by other fragments of
        // this activity, do not prompt again.
        if ("extra.REQUEST_GPS_PERMISSION".equalsIgnoreCase(intent.getStringExtra("extra.REQUEST_GPS_PERMISSION"))) {
            intent.removeExtra("extra.REQUEST_GPS_PERMISSION");
            // Request code 200 is the value that onRequestPermissionsResult matches.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    200);
        }
    }

    final public ModelHost getAppComponent() {
        return appComponent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 200) {
            // Only the first result is checked because one permission is requested. An empty
            // array, as when the request is interrupted, broadcasts nothing.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent gpsPermissionIntent = new Intent(IntentResolver.qualifyAction(activity, "action.GPS_PERMISSION_GRANTED"));
                activity.sendBroadcast(gpsPermissionIntent);
            }
        }
    }

    private void setTitleFromResource(int resId) {
        title = getString(resId);
    }

    private void syncActivityTitle(CharSequence title) {
        // getActivity is null once the fragment is detached, so the title update is skipped then.
        Object hostActivity = getActivity();

        if (hostActivity != null) {
            ((AbstractDrawerActivity) hostActivity).setToolbarTitle(title);
        }
    }

    protected final void setTextViewText(int viewId, String text) {
        // A null text or a missing view id leaves the screen unchanged, while a call before
        // onCreateView only logs a warning.
        if (text != null) {
            if (fragmentView == null) {
                CLog.w("AbstractFragment", "fragmentView is null");
            } else {
                TextView tv = (TextView) fragmentView.findViewById(viewId);

                if (tv != null) {
                    tv.setText(text);
                }
            }
        }
    }

    public final boolean isSwitchChecked(int viewId) {
        // Unlike setTextViewText, this does not check fragmentView, so it must run after
        // onCreateView. An id that is not found gives false, and an id of a view that is not a
        // Switch throws ClassCastException.
        Switch checkbox = (Switch)fragmentView.findViewById(viewId);

        if(null == checkbox) {
            return false;
        }

        return checkbox.isChecked();
    }

    protected final void showToastFromResource(String tag, int msgFormatId,
                                               int duration) {
        showToast(tag, getString(msgFormatId), duration);
    }

    protected final void showToast(String tag, String text, int duration) {
        // The text is logged even when no toast can be shown. isAdded is false while the fragment
        // has no activity to serve as the toast's context.
        CLog.i(tag, "toast: " + text);

        if (!isAdded()) {
            CLog.w("AbstractFragment", "toast: no activity");
        } else {
            Toast.makeText(getActivity(), text, duration).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!registered) {
            BusProvider.getBus().register(this);
            registered = true;
        }

        // Recording the title as pending lets DrawerToggle.onDrawerClosed restore it after an open
        // drawer has shown the activity's own title.
        activity.setPendingTitle(title);
        syncActivityTitle(title);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (registered) {
            BusProvider.getBus().unregister(this);
            registered = false;
        }
    }

    public final void syncDrawer() {
        activity.hideKeyboard();
    }

    public final Drawable createDoubledDrawable(int resId) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
        // Only the height is scaled. A 48x48 source gives a 48x96 bitmap with the source drawn at
        // the top, and the lower half stays transparent because a new ARGB_8888 bitmap starts
        // fully transparent.
        int scale = 2;
        Bitmap doubledBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight()*scale, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(doubledBmp);
        tempCanvas.drawBitmap(bmp, 0, 0, null);

        return new BitmapDrawable(getResources(), doubledBmp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the options-menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    public final void saveBooleanPreference(String name, boolean value, String success) {
        SharedPreferences.Editor edit = appComponent.getPreferences().edit();
        edit.putBoolean(name, value);
        // apply returns at once and writes to disk asynchronously, but readers of the same
        // preferences see the new value immediately.
        edit.apply();
    }

    protected final boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService (Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is reported as
        // not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public final String getMarketingText(String uniqueId, int defRes) {
        MarketingMaterial material = appComponent.getMarketingManager().getMaterial(uniqueId);

        // Falls back to the string resource defRes when the marketing manager has no material for
        // uniqueId.
        return material != null ? material.text : getString(defRes);
    }
}
