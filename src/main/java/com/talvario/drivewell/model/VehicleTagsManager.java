/*
 * Keeps the linked vehicles in the linked_vehicles table, syncs them from the server, and runs the
 * Bluetooth LE scan that reports nearby tags. Fetches, link state requests and vehicle upserts go
 * through the environment's remote task scheduler, and the deletes and upserts done here hold the
 * database lock. An AUTHENTICATED event refetches the vehicles and a DEREGISTERED event empties
 * the table. startTagScan sets the scanCallback, bluetoothAdapter, scanThread and scannedTags
 * fields that BluetoothDutyCycleRunnable and TagLinkStateCallback read. stopTagScan interrupts the
 * thread and clears the callback and the tag set, so later link state replies are dropped.
 */
package com.talvario.drivewell.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.ScannedTag;
import com.talvario.drivewell.model.types.ScannedTags;
import com.talvario.drivewell.model.types.TagsLinkStateRequest;
import com.talvario.drivewell.model.types.TagsLinkStateResponse;
import com.talvario.drivewell.model.types.UpsertVehicleRequest;
import com.talvario.drivewell.model.types.UpsertVehicleResponse;
import com.talvario.drivewell.model.types.Vehicle;
import com.talvario.drivewell.model.types.VehicleType;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * stores the linked vehicles and runs the bluetooth tag scan
 */
public final class VehicleTagsManager extends PreferenceCache
{

    /**
     * vehicleFromCursor reads these columns by index in this order, and mac is aliased to _id, so
     * both must change together.
     */
    static final String  vehicleColumns[] = {
            "mac as _id", "make", "model", "nickname",
            "registration", "vehicle_type", "icon_id"};
    /**
     * This service id is used only when isPartnerApp matches the app's package name; otherwise the
     * id comes from configuration.
     */
    private static final byte    defaultServiceUuid[] = new byte[]{51, 62, 21, -35, 53, 53, 64, 118, -97, -119, 37, -42, 34, 113, -83, -107};
    private static final String  TAG = "VehicleTagsManager";

    final SQLiteDatabase database;

    BleScanCallback      scanCallback;
    BluetoothAdapter     bluetoothAdapter;
    Thread               scanThread;
    /**
     * The field is static, so the service id picked by the first startTagScan is kept for every
     * later scan and every instance.
     */
    static byte[]               serviceUuid;
    /**
     * The tag set is null before the first scan and after stopTagScan; startTagScan creates a
     * fresh one for each scan.
     */
    ScannedTags          scannedTags;

    VehicleTagsManager( ModelHost model, SQLiteDatabase database )
    {
        super(model);
        this.database = database;
    }

    // Initialization
    // --------------------------------------------------------------------------------------------

    /**
     * lifecycle start
     */
    final void register()
    {
        super.register();
        // Vehicles are fetched at start only when the environment is ready. An AUTHENTICATED event
        // also fetches them, with no delay.
        if ( this.environment.isReady() )
        {
            this.refreshVehicles( Delay.OK );
        }
    }

    private void refreshVehicles( Delay delay )
    {
        this.fetchVehicles( delay, null );
    }

    /**
     * lifecycle end
     */
    final void unregister()
    {
        super.unregister();
    }

    // Events
    // --------------------------------------------------------------------------------------------

    @Subscribe
    public final void onAuthStateChange( AuthStateChange userState )
    {
        switch(userState)
        {
            case AUTHENTICATED:
                this.refreshVehicles(Delay.NONE);
                break;
            case DEREGISTERED:
                // Deregistration removes the stored vehicles locally only; no server request is
                // made here.
                this.clearVehicles();
                break;
            default:
                break;
        }
    }

    // Vehicles
    // --------------------------------------------------------------------------------------------

    /**
     * deletes all stored vehicles
     */
    private void clearVehicles()
    {
        // A failed delete is logged rather than thrown back to the event handler.
        String[] tables = {"linked_vehicles"};

        for ( String table : tables )
        {
            try
            {
                synchronized ( this.database )
                {
                    this.database.delete( table, null, null );
                }
            }
            catch ( Exception e )
            {
                CLog.w( TAG, e.getMessage() );
            }
        }
    }

    public final void syncVehicles()
    {
        // Each call starts a new thread running PostVehiclesRunnable, even if an earlier one is
        // still running.
        new Thread(new PostVehiclesRunnable(this)).start();
    }

    /**
     * Posts the stored vehicles to the dashboard's handler, which, with none linked, shows the
     * linking banner and opens the enable-tag wizard.
     */
    public final void promptEnableTag()
    {
        syncVehicles();
    }

    final int getVehicleCount()
    {
        int     vehicles = 0;
        Cursor  cursor  = null;
        try
        {
            // Counts the rows by loading every one of them. Any error is logged and leaves the
            // count at 0.
            cursor = database.rawQuery("SELECT " + " * FROM linked_vehicles", null);
            vehicles = cursor.getCount();
        }
        catch (Exception e )
        {
            CLog.e(TAG, "getVehicleCount " + e.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return vehicles;
    }

    /**
     * reads vehicle from cursor
     */
    private Vehicle vehicleFromCursor(Cursor cursor)
    {
        String mac          = cursor.getString( 0 );
        String make         = cursor.getString( 1 );
        String model        = cursor.getString( 2 );
        String nickname     = cursor.getString( 3 );
        String registration = cursor.getString( 4 );
        VehicleType vehicleType = VehicleType.getVehicleType( cursor.getInt( 5 ) );
        int iconId = cursor.getInt( 6 );
        return new Vehicle( mac, make, model, nickname, registration, vehicleType, iconId );
    }

    /**
     * returns all vehicles
     */
    private Cursor queryVehicles()
    {
        Cursor     cursor;
        SQLiteDatabase database = this.database;
        // Sorted by mac in descending order. getVehiclesList closes the returned cursor.
        cursor = database.query( "linked_vehicles", vehicleColumns, null, null, null, null, "mac desc", null );
        return cursor;
    }

    /**
     * returns vehicle corresponding to mac address
     */
    final Vehicle getVehicle(String macAddress)
    {
        Vehicle result;
        // A null mac returns null without a query. A mac with no row, or a failed query, also
        // returns null.
        if ( macAddress == null )
        {
            result = null;
        }
        else
        {
            result = null;
            Cursor cursor = null;
            try
            {
                // mac is the primary key, so at most one row can match, and the limit of 1 agrees
                // with that.
                cursor = this.database.query( "linked_vehicles", vehicleColumns, "mac=?", new String[]{macAddress}, null, null, null, "1" );
                if ( cursor.getCount() > 0 )
                {
                    cursor.moveToNext();
                    result = this.vehicleFromCursor( cursor );
                }
            }
            catch ( Exception e )
            {
                CLog.e( "VehicleTagsManager", "getVehicle " + e.getMessage() );
            }
            finally
            {
                if ( cursor != null )
                {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * records latest vehicles to database
     * removes stored vehicles that are not in the given list
     */
    final void recordVehicles(List<Vehicle> vehicles)
    {
        int inserted = 0;
        int updated = 0;
        // An empty or null list deletes every stored vehicle.
        if (vehicles == null || vehicles.size() == 0)
        {
            synchronized ( this.database )
            {
                this.database.delete("linked_vehicles", null, null);
            }
        }
        else
        {
            // The stored macs are read before the lock is taken. Each incoming mac is removed from
            // this set, and whatever remains is deleted after the writes. For example, with A and
            // B stored and B and C incoming, B is updated, C is inserted and A is deleted.
            Set<String> macsToRemove = getVehicleMacs();

            synchronized ( this.database )
            {
                for (Vehicle vehicle : vehicles)
                {
                    try
                    {
                        // The mac is removed before the write, so a vehicle whose write throws
                        // keeps its existing row instead of being deleted.
                        macsToRemove.remove(vehicle.tagMacAddress);
                        ContentValues values = new ContentValues();
                        values.put("make", vehicle.make);
                        values.put("model", vehicle.model);
                        values.put("registration", vehicle.registration);
                        values.put("vehicle_type", VehicleType.getVehicleTypeCode(vehicle.vehicleType));
                        values.put("icon_id", vehicle.iconId);
                        values.put("nickname", vehicle.nickname);

                        // The update runs first, and an insert follows only when no row had this
                        // mac, so each mac ends up with a single row.
                        int rowsUpdated = this.database.update("linked_vehicles", values, "mac = ?", new String[]{vehicle.tagMacAddress});

                        if (rowsUpdated == 0)
                        {
                            // mac is added only for the insert, because the update matches on it
                            // and must leave it unchanged.
                            values.put("mac", vehicle.tagMacAddress);
                            this.database.insert("linked_vehicles", null, values);
                            inserted++;
                        }
                        else
                        {
                            updated++;
                        }
                    }
                    catch (Exception e)
                    {
                        CLog.e("VehicleTagsManager", "recordVehicles " + e.getMessage());
                    }
                }
                for (String mac : macsToRemove)
                {
                    this.database.delete("linked_vehicles", "mac = ?", new String[]{"" + mac});
                }
            }
        }
    }

    /**
     * @return macs of all stored vehicles
     */
    private Set<String> getVehicleMacs()
    {
        Set<String> vehicleMacs = new HashSet<>();
        Cursor cursor = null;
        try
        {
            cursor = this.database.query("linked_vehicles", new String[] {"mac"}, null, null, null, null, null, null);
            while(cursor.moveToNext())
            {
                vehicleMacs.add(cursor.getString(0));
            }
        }
        catch ( Exception e )
        {
            CLog.e("VehicleTagsManager", "getVehicleMacs " + e.getMessage());
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close();
            }
        }

        return vehicleMacs;
    }

    final List<Vehicle> getVehiclesList()
    {
        // When the query or a row read fails, this returns an empty list or the rows read so far.
        List      vehicles = new ArrayList();
        Cursor     cursor  = null;

        try
        {
            cursor = this.queryVehicles();

            for (; cursor.moveToNext(); )
            {
                vehicles.add( this.vehicleFromCursor( cursor ) );
            }
        }
        catch ( Exception e )
        {
            CLog.e( "VehicleTagsManager", "getVehiclesList " + e.getMessage() );
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close();
            }
        }

        return vehicles;
    }

    public final void fetchVehicles(Delay delay, Callback<Vehicles> callback)
    {
        GetVehiclesTask getTask = new GetVehiclesTask(this, callback, environment);
        // The same callback goes to both the task and the scheduler; refreshVehicles passes null
        // here.
        environment.getRemoteTaskScheduler().enqueue(getTask, delay, callback);
    }

    /**
     * queues a request for the link state of a tag
     */
    private void requestTagsLinkState(TagsLinkStateRequest tagsLinkStateRequest, Callback<TagsLinkStateResponse> callback)
    {
        GetTagsLinkStateTask task = new GetTagsLinkStateTask(this, tagsLinkStateRequest, callback, environment);
        // Link state and upsert requests use enqueueForced and take no Delay, unlike
        // fetchVehicles, which passes the caller's delay.
        environment.getRemoteTaskScheduler().enqueueForced( task, callback );
    }

    public final void upsertVehicle(boolean insert, UpsertVehicleRequest upsertVehicleRequest, Callback<UpsertVehicleResponse> callback)
    {
        UpsertVehicleTask task = new UpsertVehicleTask(this, insert, upsertVehicleRequest, callback, environment);
        environment.getRemoteTaskScheduler().enqueueForced(task, callback);
    }

    /**
     * @return false when there is no bluetooth adapter
     */
    public final boolean startTagScan(boolean checkTagLinkState)
    {
        boolean willScan = true;
        CLog.i( TAG, "startTagScan" );
        // For example, a first call in the partner package stores defaultServiceUuid, and later
        // calls skip this branch even if the configuration changes.
        if ( VehicleTagsManager.serviceUuid == null )
        {
            if ( this.isPartnerApp( this.environment.getContext() ) )
            {
                VehicleTagsManager.serviceUuid = defaultServiceUuid;
            }
            else
            {
                VehicleTagsManager.serviceUuid = this.environment.getConfiguration().getServiceUUIDByte();
            }
        }
        // A fresh tag set for each scan lets onTagScanned request the link state again for tags
        // seen in an earlier scan.
        this.scannedTags = new ScannedTags();

        this.scanCallback = new BleScanCallback(this, checkTagLinkState);
        this.bluetoothAdapter = this.getBluetoothAdapter();

        // Without an adapter, no thread starts and false is returned, but scannedTags and
        // scanCallback are still set.
        if ( this.bluetoothAdapter == null )
        {
            willScan = false;
        }
        else
        {
            this.scanThread = new Thread( new BluetoothDutyCycleRunnable( this ) );
            this.scanThread.start();
            // Check if there is already a connection and report it as scanned

            String connectedTagHash = this.environment.getEventStore().getConnectedTagMac();
            // The tag that the event store reports as already connected is passed to onTagScanned
            // as scanned and trusted, without waiting for the radio.
            if ( connectedTagHash != null )
            {
                this.onTagScanned( connectedTagHash, true, checkTagLinkState );
            }
        }

        return willScan;
    }

    private boolean isPartnerApp(Context context)
    {
        return "com.example.partnerapp".equals(context.getPackageName());
    }

    /**
     * stops the tag scan
     */
    public final void stopTagScan()
    {
        CLog.i( TAG, "stopTagScan" );
        // The thread and adapter are only set when startTagScan found an adapter, so each may be
        // null here.
        if ( this.scanThread != null )
        {
            // The interrupt wakes the duty cycle thread from its sleep so that it exits;
            // scanThread itself stays set.
            this.scanThread.interrupt();
        }
        if ( this.bluetoothAdapter != null )
        {
            // The duty cycle thread exits without calling stopLeScan, so a scan it started is
            // stopped here.
            this.bluetoothAdapter.stopLeScan( this.scanCallback );
        }
        this.scanCallback = null;
        this.scannedTags = null;
    }

    /**
     * returns null when the bluetooth service is not available
     */
    private BluetoothAdapter getBluetoothAdapter()
    {
        // "bluetooth" is the value of Context.BLUETOOTH_SERVICE.
        BluetoothManager manager = ( BluetoothManager ) this.environment.getContext().getSystemService( "bluetooth" );
        BluetoothAdapter result  = manager == null ? null : manager.getAdapter();
        return result;
    }

    final void onTagScanned(String hash, boolean trustTag, boolean checkTagLinkState)
    {
        // Without link state checking, each sighting is posted at once as its own ScannedTag. Its
        // link state, nickname and registration are null, and repeated sightings are not filtered.
        if (!checkTagLinkState)
        {
            ScannedTag tag = new ScannedTag(hash, trustTag, null, null, null);
            BusProvider.getBus().post(tag);
        }
        else if (this.scannedTags != null && !this.scannedTags.contains(hash))
        {
            // With checking on, a mac already in scannedTags, or any mac after the scan has
            // stopped, sends no request. TagLinkStateCallback adds the tag when the reply arrives.
            TagsLinkStateRequest req = new TagsLinkStateRequest(hash);
            requestTagsLinkState(req, new TagLinkStateCallback(this, hash, trustTag));
        }
    }
}
