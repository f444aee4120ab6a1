/*
 * Renders processed trip summaries as list rows, or as a single "simple" card with navigation
 * arrows, for MainDrawerActivity. getView and bindTripView fill a cached TripViewHolder from a
 * ProcessedTripSummary. The label shown comes from storage, or from an override the caller passes
 * in. Settings such as units, diagnostics and the today/yesterday reference days are read once in
 * refreshSettings and reused by every bind. A selection mode keeps a set of chosen drive ids. Both
 * the single-trip mode picker and the bulk action-mode picker are built by createModeDialog, and
 * each records in shared preferences when it was last opened.
 */
package com.talvario.drivewell.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.MainDrawerActivity;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.model.ModelHost;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.model.util.DriveIdFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class TripAdapter extends ArrayAdapter<ProcessedTripSummary> {

    public static String TAG = "TripAdapter";

    /**
     * Shared-preferences key under which the epoch millis of the last label-dialog opening is
     * stored; read back by getLabelDialogTime.
     */
    public static String labelDialogTimePrefKey = "PREF_SHOWED_LABEL_DIALOG_TIME";
    final ModelHost appState;
    final MainDrawerActivity context;
    final GeocodeAdapter geocoder;
    /**
     * Web view built from marketing material during bindRecordingStatus; it stays null while no
     * such material exists.
     */
    View recordingDescriptionView;
    final DateFormat dateFormat;
    final DateFormat timeFormat;
    boolean useMiles = false;
    String distanceUnit;
    boolean showDriveIds = false;
    boolean uploadOnWifiOnly = false;
    int drivingColor;
    int notDrivingColor;
    /**
     * Fixed at construction from a boolean resource: when true, row background follows the
     * effective label; otherwise it follows the classifier's label.
     */
    final boolean colorByLabel;
    /**
     * Non-null exactly while selection mode is on. bindTripView uses the null check to decide
     * whether rows show checkboxes.
     */
    Set<String> selectedDriveIds;
    TransportationModeAdapter modeGridAdapter;
    LayoutInflater inflater;
    /**
     * Reference days captured by refreshSettings. formatStartTime and formatDayHeader compare
     * against these, so "today" means the day of the last refresh, not the moment of binding.
     */
    Calendar today;
    Calendar yesterday;
    boolean selectionMode = false;
    /**
     * Holds only the bulk-edit dialog, so that leaving selection mode can dismiss it; the
     * single-trip picker is not stored here.
     */
    Dialog modeDialog;
    DateFormat gmtTimeFormat;

    /**
     * Order matters: appState and geocoder must be assigned before refreshSettings, which reads
     * preferences and calls geocoder.loadStrings.
     */
    public TripAdapter(MainDrawerActivity context) {
        super(context, R.layout.trip_summary);
        // With auto-notify off, add/remove/clear on this ArrayAdapter no longer refresh the list,
        // so whoever changes the data must call notifyDataSetChanged itself.
        this.setNotifyOnChange(false);

        this.appState = context.getServiceLifecycle();
        this.context = context;
        geocoder = new GeocodeAdapter(this.context);

        Locale primaryLocale = Locale.getDefault();
        dateFormat = new SimpleDateFormat("MMM dd", primaryLocale);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, primaryLocale);

        drivingColor = this.context.getResources().getColor(R.color.tripIsDriving);
        notDrivingColor = this.context.getResources().getColor(R.color.tripIsNotDriving);
        colorByLabel = this.context.getResources().getBoolean(R.bool.tripListColorBackgroundByEffectiveLabel);

        refreshSettings();
    }

    /**
     * Switching on starts with an empty selection. Switching off drops the set and closes any open
     * bulk-edit dialog. Either way the list is invalidated so every row rebinds with or without
     * its checkbox.
     */
    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (selectionMode) {
            this.selectedDriveIds = new HashSet<>();
        } else {
            this.selectedDriveIds = null;

            if (modeDialog != null && modeDialog.isShowing()) {
                modeDialog.dismiss();
            }
        }
        this.notifyDataSetInvalidated();
    }

    /**
     * Re-reads every user-facing setting. Call it after preferences change or the date rolls over;
     * rows bound afterwards pick up the new values.
     */
    public final void refreshSettings() {
        today = Calendar.getInstance();
        yesterday = Calendar.getInstance();
        // Calendar.add handles month and year boundaries, so on 1 January "yesterday" falls on 31
        // December of the previous year.
        yesterday.add(Calendar.DATE, -1);

        useMiles = appState.getTaskStore().isShowMilesPreference();
        showDriveIds = appState.getTaskStore().isShowDiagnosticsPreference();

        uploadOnWifiOnly = appState.getConfiguration().isUploadOnWifiOnly();

        if (useMiles) {
            distanceUnit = context.getString(R.string.floatDistanceMiles);
        } else {
            distanceUnit = context.getString(R.string.floatDistanceKm);
        }

        // Tag-only trips show their time in GMT. The pattern follows the device's 12/24-hour
        // setting, e.g. "14:05 GMT" or "2:05 PM GMT".
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            this.gmtTimeFormat = new SimpleDateFormat("HH:mm 'GMT'", Locale.getDefault());
        } else {
            this.gmtTimeFormat = new SimpleDateFormat("h:mm a 'GMT'", Locale.getDefault());
        }
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        geocoder.loadStrings();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // List rows always use the full (non-simple) layout and let storage resolve the label.
        return bindTripView(getItem(position), convertView, parent, position, false);
    }

    /**
     * Public entry for callers that have no label override, such as a simple single-trip card.
     */
    public final View bindTripView(ProcessedTripSummary data, View existingTripView, ViewGroup parent, int position, boolean simpleView) {
        return bindTripView(data, existingTripView, parent, position, null, simpleView);
    }

    /**
     * Binds one trip into a recycled or freshly inflated row. preferredOverrideLabel, when
     * non-null, replaces the label stored for the trip. simpleView drops the day header and the
     * recording banner, puts the day into the start time, and shows navigation arrows. Every
     * visual property is set on each call, because a recycled view still carries the previous
     * trip's values.
     */
    final View bindTripView(ProcessedTripSummary pts, View existing, ViewGroup parent, int position, UserTransportationMode preferredOverrideLabel, boolean simpleView) {
        View result;
        TripViewHolder holder;

        if (existing == null) {
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = inflater.inflate(R.layout.trip_summary, parent, false);
        } else {
            result = existing;
        }

        // The tag marks a view that has already been wired. Lookups and the per-view listeners run
        // once per view, while the per-trip listeners further down are replaced on every bind.
        if (result.getTag() == null) {
            holder = new TripViewHolder();
            holder.lowBatteryIcon = (ImageView) result.findViewById(R.id.low_battery_icon);
            holder.lowBatteryIcon.setOnClickListener(new LowBatteryClickListener(this));
            holder.startTimeTextView = (TextView) result.findViewById(R.id.driveStartTimeTextView);
            holder.distanceForDurationTextView = (TextView) result.findViewById(R.id.driveDistanceForDurationTextView);
            holder.locationTextView = (TextView) result.findViewById(R.id.driveLocationTextView);
            holder.driveIdTextView = (TextView) result.findViewById(R.id.driveIDTextView);
            holder.classificationTextView = (TextView) result.findViewById(R.id.driveClassificationTextView);
            holder.notScoredView = (ImageView) result.findViewById(R.id.driveNotScoredView);
            holder.ratingBar = (RatingBar) result.findViewById(R.id.driveRatingBar);
            holder.statusTextView = (TextView) result.findViewById(R.id.driveStatusTextView);
            holder.labelImageView = (ImageView) result.findViewById(R.id.driveLabelImageView);
            holder.labelTextView = (TextView) result.findViewById(R.id.driveLabelTextView);
            holder.labelLayout = (ViewGroup) result.findViewById(R.id.driveLabelLayout);
            holder.recordingStatusLayout = (ViewGroup) result.findViewById(R.id.tripListRecordingStatusLayout);
            holder.recordingStatusLayout.setOnTouchListener(new TripAdapterTouchListener(this));
            holder.dateHeaderTextView = (TextView) result.findViewById(R.id.tripListDateHeaderTextView);
            holder.dateHeaderTextView.setOnTouchListener(new TripAdapterTouchConsumer(this));
            holder.selectedCheckBox = (CheckBox) result.findViewById(R.id.tripIsSelectedCheckBox);
            holder.leftLayout = (LinearLayout) result.findViewById(R.id.driveLeftLayout);
            holder.ratingBarLow = (RatingBar) result.findViewById(R.id.driveRatingBarLow);
            holder.container = (ViewGroup) result.findViewById(R.id.driveContainer);
            holder.vehicleNameTextView = (TextView) result.findViewById(R.id.driveVehicleName);
            holder.navigationLeft = (ImageView) result.findViewById(R.id.mapNavigationLeft);
            holder.navigationRight = (ImageView) result.findViewById(R.id.mapNavigationRight);
            holder.navigationContent = (ViewGroup) result.findViewById(R.id.mapNavigationContent);
            result.setTag(holder);
        } else {
            holder = (TripViewHolder) result.getTag();
        }

        // Example: with no override and a stored label of PASSENGER, labelOverride is PASSENGER,
        // so the row gets the passenger icon and no star rating.
        UserTransportationMode labelOverride = (preferredOverrideLabel == null) ? appState.getStorage().resolveTransportationMode(pts) : preferredOverrideLabel;

        if (pts.start != null && pts.start.ts != null) {
            // The full list shows only the clock time because a day header above the row carries
            // the date. Simple view has no header, so the day is folded into the start text.
            if (!simpleView) {
                holder.startTimeTextView.setText(formatTripTime(pts.start.ts, pts.tagOnly));
            } else {
                holder.startTimeTextView.setText(formatStartTime(pts.start.ts));
            }
        } else {
            holder.startTimeTextView.setText("");
        }

        // Tag-only trips have no phone location, so a fixed message in gray replaces the geocoded
        // route description.
        if (pts.tagOnly) {
            holder.locationTextView.setText(context.getString(R.string.trip_status_no_phone_present));
            holder.locationTextView.setTextColor(context.getResources().getColor(R.color.dark_gray_4));
        } else {
            CharSequence location = geocoder.describeLocation(pts.start, pts.end, GeocodeAdapter.Length.LONG);
            if (location != null) {
                holder.locationTextView.setText(location);
                holder.locationTextView.setVisibility(View.VISIBLE);
            } else if(simpleView) {
                holder.locationTextView.setText("");
                holder.locationTextView.setVisibility(View.VISIBLE);
            }else {
                holder.locationTextView.setVisibility(View.GONE);
            }
        }

        // Drive id and classifier label are diagnostic output, shown only when the diagnostics
        // preference is on.
        if (showDriveIds) {
            String value = DriveIdFormatter.format(pts.driveId);
            holder.driveIdTextView.setText("Id: " + value);
            holder.driveIdTextView.setVisibility(View.VISIBLE);
            holder.classificationTextView.setText(context.getString(R.string.Classification) + ": " + pts.classificationLabel);
            holder.classificationTextView.setVisibility(View.VISIBLE);
        } else {
            holder.driveIdTextView.setVisibility(View.GONE);
            holder.classificationTextView.setVisibility(View.GONE);
        }

        String duration = formatDuration(pts.getDurationMillis());

        if (!pts.tagOnly) {
            String distance = formatDistance(pts.distanceMapmatchedKm);
            holder.distanceForDurationTextView.setText(String.format(context.getString(R.string.tripItemDistanceForDuration), distance, duration));
        } else {
            holder.distanceForDurationTextView.setText(String.format(context.getString(R.string.tripItemDistanceForDurationTagOnly), duration));
        }

        // Zero means "show the score". Any other value is the string resource of a status message
        // that replaces the rating.
        int scoreOrStatus = 0;

        if (pts.tripState == TripState.COMPLETE) {
            // Only completed driver trips can lack a score for a reason, and the checks run in
            // priority order. Example: a completed, tag-only driver trip stopped by USER_LABEL
            // shows the "stopped manually" message, not the tag-only one. Completed non-driver
            // trips keep zero, and bindScoreOrStatus then shows the generic "no score" text.
            if (labelOverride == UserTransportationMode.DRIVER) {
                if (pts.stopReason == DriveStartStopMethod.USER_LABEL) {
                    scoreOrStatus = R.string.trip_status_no_score_stopped_manually;
                } else if (pts.tagOnly) {
                    scoreOrStatus = R.string.trip_status_no_score_tag_only;
                } else if (pts.starRating < 0) {
                    scoreOrStatus = R.string.trip_status_no_score_insufficient_data;
                }
            }
        } else {
            // Any non-complete state not listed here keeps zero and falls through to the score
            // branch.
            switch (pts.tripState) {
                case RECORDING:
                    scoreOrStatus = R.string.trip_status_recording;
                    break;
                case WAITING_FOR_RESULTS:
                    scoreOrStatus = R.string.trip_status_waiting_for_results;
                    break;
                case WAITING_FOR_UPLOAD:
                    // The waiting message names the network type the upload is held for, following
                    // the Wi-Fi-only setting read in refreshSettings.
                    scoreOrStatus = uploadOnWifiOnly ? R.string.trip_status_waiting_for_wifi_network : R.string.trip_status_waiting_for_network;
                    break;
                case ERROR:
                    scoreOrStatus = R.string.trip_status_error;
                    break;
            }
        }

        bindScoreOrStatus(scoreOrStatus, holder, labelOverride, pts);

        // The recording banner sits above the first row of the full list only.
        if (position == 0 && !simpleView) {
            bindRecordingStatus(pts, holder.recordingStatusLayout);
            holder.recordingStatusLayout.setVisibility(View.VISIBLE);
        } else {
            holder.recordingStatusLayout.setVisibility(View.GONE);
        }

        if (!simpleView) {
            // A header appears on the first row and wherever daysAgo differs from the row above.
            // Same-day trips share one header only when they are adjacent in the adapter. Example:
            // daysAgo values 0,0,1 give headers on rows 0 and 2.
            if (position == 0) {
                holder.dateHeaderTextView.setText(formatDayHeader(pts.start.ts));
                holder.dateHeaderTextView.setVisibility(View.VISIBLE);
            } else {
                ProcessedTripSummary previousPts = getItem(position - 1);
                if (previousPts.daysAgo != pts.daysAgo) {
                    holder.dateHeaderTextView.setText(formatDayHeader(pts.start.ts));
                    holder.dateHeaderTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.dateHeaderTextView.setVisibility(View.GONE);
                }
            }
        }

        if (selectedDriveIds != null) {
            // Recording and tag-only trips cannot be selected. INVISIBLE, not GONE, keeps the
            // checkbox column's width so these rows stay aligned with selectable ones.
            if (pts.tripState == TripState.RECORDING || pts.tagOnly) {
                holder.leftLayout.setVisibility(View.INVISIBLE);
                holder.selectedCheckBox.setOnClickListener(null);
            } else {
                holder.leftLayout.setVisibility(View.VISIBLE);

                // The check state is set explicitly both ways, since a recycled checkbox may still
                // show another trip's state.
                if (selectedDriveIds.contains(pts.driveId)) {
                    holder.selectedCheckBox.setChecked(true);
                } else {
                    holder.selectedCheckBox.setChecked(false);
                }
                holder.selectedCheckBox.setOnClickListener(new SelectionClickListener(this, pts));
            }
        } else {
            holder.selectedCheckBox.setOnClickListener(null);
            holder.leftLayout.setVisibility(View.GONE);
        }

        UserTransportationMode colorLabel = colorByLabel ? labelOverride : pts.classificationLabel;
        bindModeLabel(holder, labelOverride, colorLabel, pts.tagOnly);

        // The label can only be changed on complete trips that are not tag-only, and on the trip
        // that is recording (after a confirmation); the others show the label without a click
        // handler.
        if (pts.tripState != TripState.COMPLETE && pts.tripState != TripState.RECORDING) {
            holder.labelLayout.setVisibility(View.GONE);
            holder.labelLayout.setOnClickListener(null);
        } else if (pts.tagOnly) {
            holder.labelLayout.setVisibility(View.VISIBLE);
            holder.labelLayout.setOnClickListener(null);
        } else {
            holder.labelLayout.setVisibility(View.VISIBLE);
            final ProcessedTripSummary finalData = pts;
            final View finalResult = result;
            final ViewGroup finalParent = parent;
            final int finalPosition = position;
            final boolean simpleView1 = simpleView;
            final UserTransportationMode finalLabelOverride = labelOverride;
            holder.labelLayout.setOnClickListener(new TransportModeClickListener(this, finalData, finalResult, finalParent, finalPosition, simpleView1, finalLabelOverride));
        }

        // A vehicle line needs both a vehicle record and a tag MAC. The name is the nickname
        // first, then the registration with "|" characters removed, then a generic "unknown"
        // string.
        if (pts.vehicle != null && pts.tagMacAddress != null) {
            String vehicle;
            if (pts.vehicle.nickname != null) {
                vehicle = pts.vehicle.nickname;
            } else if (pts.vehicle.registration != null) {
                vehicle = pts.vehicle.registration.replace("|", "");
            } else {
                vehicle = context.getString(R.string.vehicle_nickname_unknown);
            }
            if (showDriveIds) {
                vehicle += " - " + pts.tagMacAddress;
            }

            holder.vehicleNameTextView.setText(vehicle);
            holder.vehicleNameTextView.setVisibility(View.VISIBLE);
        } else {
            holder.vehicleNameTextView.setVisibility(View.GONE);
        }

        // In simple view the left arrow hides on the first item and the right arrow on the last.
        // Example: with three trips, position 0 shows only the right arrow and position 2 only the
        // left.
        if (simpleView) {
            // Add back the navigation arrows
            holder.navigationLeft.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            holder.navigationRight.setVisibility(position < this.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);

            // Weight 80 leaves room for the visible arrows beside the content; the list layout
            // below gives the content the full weight of 100.
            holder.navigationContent.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 80));
        } else {
            // Remove navigation arrows
            holder.navigationLeft.setVisibility(View.GONE);
            holder.navigationRight.setVisibility(View.GONE);

            holder.navigationContent.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 100));
        }

        return result;
    }

    /**
     * Builds, but does not show, the transportation-mode grid dialog. The mode list depends on the
     * active drive detector: TAG offers only driver and passenger. The labels, icons and modes
     * arrays are paired by index, so the resource arrays must keep the same order as the modes
     * array here.
     */
    private ModePickerHolder createModeDialog() {
        String[] modeLabels;
        TypedArray modeIcons;
        UserTransportationMode[] modes;
        int listLayout;
        boolean showMoreLabel;

        if (appState.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG) {
            modeLabels = context.getResources().getStringArray(R.array.user_transportation_modes_tag_only);
            modeIcons = context.getResources().obtainTypedArray(R.array.user_transportation_color_icons_tag_only);
            modes = new UserTransportationMode[]{UserTransportationMode.DRIVER, UserTransportationMode.PASSENGER};
            listLayout = R.layout.transportation_mode_layout_tag;
            showMoreLabel = false;
        } else {
            modeLabels = context.getResources().getStringArray(R.array.user_transportation_modes);
            modeIcons = context.getResources().obtainTypedArray(R.array.user_transportation_color_icons);
            modes = new UserTransportationMode[]{
                    UserTransportationMode.DRIVER,
                    UserTransportationMode.PASSENGER,
                    UserTransportationMode.TRAIN,
                    UserTransportationMode.MOTORCYCLE,
                    UserTransportationMode.BIKE,
                    UserTransportationMode.BUS,
                    UserTransportationMode.BOAT,
                    UserTransportationMode.PLANE,
                    UserTransportationMode.FOOT,
                    UserTransportationMode.OTHER,
                    UserTransportationMode.OTHER};

            listLayout = R.layout.transportation_mode_layout;
            showMoreLabel = true;
        }

        List<String> modesList = Arrays.asList(modeLabels);
        List<UserTransportationMode> modeTags = Arrays.asList(modes);

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(listLayout, null);

        // The "multiple trips" wording applies only when more than one trip is selected in
        // selection mode. A single selection keeps the layout's default text.
        if (selectionMode && selectedDriveIds.size() > 1) {
            TextView modeText = (TextView) dialogView.findViewById(R.id.travelModeText);
            modeText.setText(context.getString(R.string.selectTransportationModeBodyMultiple));
        }

        GridView modeGrid = (GridView) dialogView.findViewById(R.id.trans_mode_grid);
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_trip_label);

        modeGridAdapter = new TransportationModeAdapter(context, modesList, modeIcons, modeTags, showMoreLabel);

        modeGrid.setAdapter(modeGridAdapter);
        AlertDialog modeDialog = new AlertDialog.Builder(context).create();
        // The cancel button gets the dialog instance before setView, since the listener only holds
        // a reference to it.
        cancelButton.setOnClickListener(new DismissDialogClickListener(this, modeDialog));

        modeDialog.setView(dialogView);
        modeDialog.setCanceledOnTouchOutside(true);

        // Recorded whenever a picker is built, whichever of the two pickers asked for it.
        saveLabelDialogTime();

        return new ModePickerHolder(this, modeDialog, modeGrid);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * getLabelDialogTime sees the new value immediately.
     */
    private void saveLabelDialogTime() {
        // Remember that the user has seen the label dialog
        long time = new Date().getTime();

        SharedPreferences prefs = appState.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(labelDialogTimePrefKey, time);
        editor.apply();
    }

    //Might be null if the label dialog has not yet been seen
    public final Date getLabelDialogTime() {
        // Zero is the sentinel for "never shown", since it is also the default for a missing key.
        long time = appState.getPreferences().getLong(labelDialogTimePrefKey, 0);
        if (time == 0) {
            return null;
        } else {
            return new Date(time);
        }
    }

    /**
     * Single-trip path. The item listener gets the click context and simpleView so the chosen
     * label can be applied to that one trip.
     */
    final void showModePicker(TripClickContext request, boolean simpleView) {
        ModePickerHolder dialogHolder = createModeDialog();
        ModeItemClickListener itemListener = new ModeItemClickListener(this, dialogHolder, request, simpleView);
        dialogHolder.gridView.setOnItemClickListener(itemListener);
        dialogHolder.dialog.show();
    }

    /**
     * Bulk path for the selection action mode. Keeping the dialog in modeDialog lets
     * setSelectionMode(false) dismiss it if selection ends while it is open.
     */
    private void showModeDialogForActionMode(ActionMode mode) {
        ModePickerHolder dialogHolder = createModeDialog();
        BulkEditItemClickListener itemListener = new BulkEditItemClickListener(this, mode, dialogHolder);
        dialogHolder.gridView.setOnItemClickListener(itemListener);
        modeDialog = dialogHolder.dialog;
        dialogHolder.dialog.show();
    }

    /**
     * Text and icon come from the effective label, while the background uses classificationLabel,
     * which the caller picks per colorByLabel. Tag-only trips always get the tag icon and the
     * not-driving background. Example: label PASSENGER with a DRIVER classification and
     * colorByLabel false still gives the driving color.
     */
    private void bindModeLabel(TripViewHolder holder, UserTransportationMode labelOverride, UserTransportationMode classificationLabel, boolean tagOnly) {
        if (!tagOnly) {
            holder.labelTextView.setText(getModeLabel(labelOverride));
            holder.labelImageView.setImageResource(getModeIconRes(labelOverride));
        } else {
            holder.labelTextView.setText(context.getString(R.string.label_tag_only));
            holder.labelImageView.setImageResource(R.drawable.tag_only_color);
        }

        int backgroundColor = classificationLabel == UserTransportationMode.DRIVER && !tagOnly ? drivingColor : notDrivingColor;
        holder.container.setBackgroundColor(backgroundColor);
    }

    /**
     * With nothing selected, no dialog opens and the action mode gets mode.finish() instead.
     */
    public final void startModeSelection(ActionMode mode) {
        // Must be called while selection mode is on, since selectedDriveIds is null otherwise.
        if (selectedDriveIds.size() > 0) {
            showModeDialogForActionMode(mode);
        } else {
            mode.finish();
        }
    }

    /**
     * Maps each mode to its display string; new enum values need a case here to get a string.
     */
    private String getModeLabel(UserTransportationMode label) {
        int stringToUse = 0;
        switch (label) {
            case DRIVER:
                stringToUse = R.string.label_driver;
                break;
            case PASSENGER:
                stringToUse = R.string.label_passenger;
                break;
            case NOTCAR:
                stringToUse = R.string.label_not_a_car;
                break;
            case FOOT:
                stringToUse = R.string.label_foot;
                break;
            case BIKE:
                stringToUse = R.string.label_bike;
                break;
            case TRAIN:
                stringToUse = R.string.label_train;
                break;
            case BOAT:
                stringToUse = R.string.label_boat;
                break;
            case BUS:
                stringToUse = R.string.label_bus;
                break;
            case MOTORCYCLE:
                stringToUse = R.string.label_motorcycle;
                break;
            case PLANE:
                stringToUse = R.string.label_plane;
                break;
            case OTHER:
                stringToUse = R.string.label_vehicle_other;
                break;
        }
        return context.getString(stringToUse);
    }

    /**
     * Produces "<day> <at-string> <time>". The day is "today", "yesterday" (both judged against
     * refreshSettings) or the "MMM dd" date. The color span covers the two characters after the
     * day text and its space. Example: a 5-character day text gives start 6 and end 8.
     */
    private CharSequence formatStartTime(Date date) {
        String formattedTime;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Both year and day-of-year must match, so the same calendar day a year earlier is not
        // reported as today.
        if ((cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
                (cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))) {
            formattedTime = context.getString(R.string.today);
        } else if ((cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) &&
                (cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))) {
            formattedTime = context.getString(R.string.yesterday);
        } else {
            formattedTime = dateFormat.format(date);
        }

        String finalString = formattedTime + " " + context.getString(R.string.at) + " " + timeFormat.format(date);

        Spannable timeSpannable = new SpannableString(finalString);
        int start = formattedTime.length() + 1;
        int end = formattedTime.length() + 3;

        timeSpannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.app_text)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return timeSpannable;
    }

    /**
     * Tag-only trips format in GMT, all others in the device's local short time. The whole string
     * takes the app text color.
     */
    private CharSequence formatTripTime(Date date, boolean tagOnly) {
        String finalString = timeFormat.format(date);
        if (tagOnly) {
            finalString = gmtTimeFormat.format(date);
        }

        Spannable timeSpannable = new SpannableString(finalString);
        int end = finalString.length();
        timeSpannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.app_text)), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return timeSpannable;
    }

    /**
     * Same today/yesterday/date choice as formatStartTime, without the time part, used for list
     * day headers.
     */
    private CharSequence formatDayHeader(Date date) {
        String finalString;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if ((cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
                (cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))) {
            finalString = context.getString(R.string.today);
        } else if ((cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) &&
                (cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))) {
            finalString = context.getString(R.string.yesterday);
        } else {
            finalString = dateFormat.format(date);
        }

        Spannable timeSpannable = new SpannableString(finalString);
        int end = finalString.length();
        timeSpannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.app_text)), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return timeSpannable;
    }

    /**
     * Integer division truncates. Examples: 45,000 ms gives "<1 min"; 754,000 ms gives 754 s, i.e.
     * "12 min"; 5,025 s gives 1 hour and 1,425 s left, i.e. "1:23 hr".
     */
    private String formatDuration(long durationMillis) {
        long durationSeconds = durationMillis / 1000;
        if (durationSeconds < 60) {
            return "<1 min";
        } else if (durationSeconds < 3600) {
            return durationSeconds / 60 + " min";
        } else {
            long hours = durationSeconds / 3600;
            long mins = ((durationSeconds) % 3600) / 60;
            return String.format("%d:%02d hr", hours, mins);
        }
    }

    /**
     * Input is kilometres, and a negative value means no GPS distance was available. distanceUnit
     * is a format string chosen in refreshSettings. Example: 1.5 km with miles on gives 0.932 mi,
     * shown as "< 1 mi", while with km it is formatted normally.
     */
    private String formatDistance(double distance) {
        String distanceString;
        if (distance < 0) {
            distanceString = context.getString(R.string.noGPSfound);
        } else if (useMiles) {
            // Converts kilometres to miles using 0.62137 miles per kilometre; 10 km becomes 6.2137
            // mi.
            double miles = distance * 0.62137;
            if (miles < 1) {
                distanceString = "< 1 mi";
            } else {
                distanceString = String.format(distanceUnit, miles);
            }
        } else {
            if (distance < 1) {
                distanceString = "< 1 km";
            } else {
                distanceString = String.format(distanceUnit, distance);
            }
        }
        return distanceString;
    }

    /**
     * Picks the banner state from the first trip: RECORDING gives HIGH, unless it was stopped by
     * USER_LABEL, which gives STOPPED; anything else gives LOW. Each branch sets every banner
     * property, because the banner view is recycled.
     */
    private void bindRecordingStatus(ProcessedTripSummary pts, View view) {
        RecordingState recordingStatus = RecordingState.LOW;
        if (pts != null && pts.tripState == TripState.RECORDING) {
            recordingStatus = RecordingState.HIGH;
            if (pts.stopReason == DriveStartStopMethod.USER_LABEL) {
                recordingStatus = RecordingState.STOPPED;
            }
        }

        RelativeLayout dsLayout = (RelativeLayout) view.findViewById(R.id.drivingStatusLayout);
        ImageView recordingIcon = (ImageView) view.findViewById(R.id.recordingIcon);
        TextView titleStatusTextView = (TextView) view.findViewById(R.id.titleStatusTextview);
        TextView currentStatusTextView = (TextView) view.findViewById(R.id.currentStatusTextView);
        RelativeLayout infoLayout = (RelativeLayout) view.findViewById(R.id.i_button_holder);
        ImageView infoIcon = (ImageView) view.findViewById(R.id.tripListInfoIcon);

        RelativeLayout.LayoutParams infoTextViewLayoutParams =
                (RelativeLayout.LayoutParams) titleStatusTextView.getLayoutParams();

        Resources res = context.getResources();
        switch (recordingStatus) {
            case HIGH:
                dsLayout.setBackgroundResource(R.color.black);
                infoLayout.setBackgroundResource(R.color.black);
                infoIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.trip_list_info_white));
                recordingIcon.setBackgroundResource(R.drawable.currently_recording_icon);
                titleStatusTextView.setTextColor(res.getColor(R.color.white));
                titleStatusTextView.setText(R.string.currently_recording);
                currentStatusTextView.setText("");
                // -1 is RelativeLayout.TRUE and turns centering on; the other branches pass 0 to
                // remove the rule. The layout params are reapplied so the change takes effect.
                infoTextViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                titleStatusTextView.setLayoutParams(infoTextViewLayoutParams);
                break;
            case LOW:
                dsLayout.setBackgroundResource(R.color.app_background);
                infoLayout.setBackgroundResource(R.color.app_background);
                infoIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.trip_list_info));
                recordingIcon.setBackgroundResource(R.drawable.not_recording_icon);
                titleStatusTextView.setTextColor(res.getColor(R.color.dark_gray_3));
                titleStatusTextView.setText(R.string.recording_title);
                infoTextViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                titleStatusTextView.setLayoutParams(infoTextViewLayoutParams);
                currentStatusTextView.setText(R.string.recording_status);
                break;
            case STOPPED:
                dsLayout.setBackgroundResource(R.color.app_background);
                infoLayout.setBackgroundResource(R.color.app_background);
                infoIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.trip_list_info));
                recordingIcon.setBackgroundResource(R.drawable.not_recording_icon);
                titleStatusTextView.setTextColor(res.getColor(R.color.dark_gray_3));
                titleStatusTextView.setText(R.string.recording_stopped_title);
                infoTextViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                titleStatusTextView.setLayoutParams(infoTextViewLayoutParams);
                currentStatusTextView.setText(R.string.recording_stopped_status);
                break;
        }

        // The info button gets a click handler only when marketing material exists. The web view
        // is rebuilt on every bind of the first row.
        if(appState.getMarketingManager().getMaterial("TRIP_RECORDING_DESCRIPTION") != null) {
            recordingDescriptionView = context.createWebView(appState.getMarketingManager().getMaterial("TRIP_RECORDING_DESCRIPTION").text);

            infoLayout.setOnClickListener(new ShowWebViewClickListener(this));
        }
    }

    /**
     * DRIVER and any mode without a case fall back to the driver icon set in the initializer.
     */
    private int getModeIconRes(UserTransportationMode label) {
        int resToUse = R.drawable.driver_color;
        switch (label) {
            case PASSENGER:
                resToUse = R.drawable.passenger_color;
                break;
            case NOTCAR:
                resToUse = R.drawable.no_driving_icon;
                break;
            case FOOT:
                resToUse = R.drawable.walking_color;
                break;
            case BIKE:
                resToUse = R.drawable.bike_color;
                break;
            case TRAIN:
                resToUse = R.drawable.train_color;
                break;
            case BOAT:
                resToUse = R.drawable.boat_color;
                break;
            case BUS:
                resToUse = R.drawable.bus_color;
                break;
            case MOTORCYCLE:
                resToUse = R.drawable.motorcycle_color;
                break;
            case PLANE:
                resToUse = R.drawable.plane_color;
                break;
            case OTHER:
                resToUse = R.drawable.other;
                break;
        }
        return resToUse;
    }

    /**
     * A nonzero scoreOrStatus shows that message and hides both rating bars. Zero shows a rating
     * only for driver trips: ratings at or below MainDrawerActivity.lowStarRatingThreshold use the
     * low-rating bar, higher ones the normal bar. Non-driver trips show the "no score" text
     * instead.
     */
    private void bindScoreOrStatus(int scoreOrStatus, TripViewHolder holder, UserTransportationMode labelOverride, ProcessedTripSummary pts) {
        if (scoreOrStatus != 0) {
            holder.ratingBar.setVisibility(View.GONE);
            holder.ratingBarLow.setVisibility(View.GONE);
            holder.statusTextView.setText(context.getString(scoreOrStatus));
            holder.statusTextView.setVisibility(View.VISIBLE);
        } else {
            holder.statusTextView.setVisibility(View.GONE);
            holder.notScoredView.setVisibility(View.INVISIBLE);

            if (labelOverride == UserTransportationMode.DRIVER) {
                if (pts.starRating <= MainDrawerActivity.lowStarRatingThreshold) {
                    holder.ratingBarLow.setVisibility(View.VISIBLE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarLow.setRating(pts.starRating);
                    holder.statusTextView.setVisibility(View.INVISIBLE);
                } else {
                    holder.ratingBar.setRating(pts.starRating);
                    holder.ratingBar.setVisibility(View.VISIBLE);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.statusTextView.setVisibility(View.GONE);
                }
            } else {
                holder.ratingBar.setVisibility(View.GONE);
                holder.ratingBarLow.setVisibility(View.GONE);
                holder.statusTextView.setText(context.getString(R.string.trip_status_no_score));
                holder.statusTextView.setVisibility(View.VISIBLE);
            }
            // In the score branch, the battery icon appears only when the trip stopped because of
            // low battery.
            if (pts.stopReason == DriveStartStopMethod.LOW_BATTERY) {
                holder.lowBatteryIcon.setVisibility(View.VISIBLE);
            } else {
                holder.lowBatteryIcon.setVisibility(View.GONE);
            }
        }
    }
}
