/*
 * Opens and versions the local SQLite store used by TripManager, at schema version 5. onCreate
 * builds the geocode, drive_labels, trips and linked_vehicles tables, adds indexes on geocode and
 * drive_labels, and then asks TripManager to reset its sequences. onUpgrade brings an older
 * database up to version 5 through switch cases that fall through into each other. An old version
 * not listed there is dropped and rebuilt from scratch.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.drivewell.service.CLog;

final class TripDatabaseHelper extends SQLiteOpenHelper
{
    final TripManager model;

    TripDatabaseHelper( TripManager model, Context context )
    {
        // SQLiteOpenHelper compares version 5 with the stored version to choose between onCreate
        // and onUpgrade. onUpgrade accepts only 5 as the new version, so the two numbers must
        // change together.
        super( context, "trips.ui.talvario.db", ( SQLiteDatabase.CursorFactory ) null, 5 );
        this.model = model;
    }

    public final void onCreate( SQLiteDatabase db )
    {
        // Both coordinate pairs are required. locality, admin_area and country_code may be null,
        // and is_geocoded and the attempt count start at 0.
        db.execSQL( "CREATE TABLE geocode(" + "id INTEGER primary key AUTOINCREMENT, " + "is_geocoded INTEGER default 0, " + "geocode_attempt_count INTEGER default 0, " + "insert_ts INTEGER not null, " + "lat REAL not null, " + "lon REAL not null, " + "locality TEXT, " + "admin_area TEXT, " + "country_code TEXT, " + "lat_full REAL not null, " + "lon_full REAL not null)" );
        db.execSQL( "CREATE INDEX geocode_is_geocoded_idx on geocode(is_geocoded)" );
        db.execSQL( "CREATE INDEX geocode_lat_idx on geocode(lat)" );
        db.execSQL( "CREATE INDEX geocode_lon_idx on geocode(lon)" );
        db.execSQL( "CREATE INDEX geocode_attempt_count_idx on geocode(geocode_attempt_count)" );
        db.execSQL( "CREATE TABLE drive_labels(" + "_id INTEGER not null primary key, " + "drive_id TEXT not null, " + "mode INTEGER not null default 0," + "is_dirty INTEGER not null default 0," + "business_mode INTEGER default null," + "business_note TEXT default null)" );
        db.execSQL( "CREATE INDEX drive_labels_drive_id_idx on drive_labels(drive_id)" );
        // trips is keyed by drive_id. processing_sequence and trip_distance default to -1 rather
        // than 0, and start_ts and tz are the only other required columns.
        db.execSQL( "CREATE TABLE trips(" + "drive_id TEXT not null primary key, " + "state INTEGER default 0, " + "start_ts INTEGER not null, " + "start_lat REAL default 0, " + "start_lon REAL default 0, " + "end_ts INTEGER default 0, " + "end_lat REAL default 0," + "end_lon REAL default 0," + "star_rating real default 0," + "processing_sequence INTEGER default -1," + "trip_distance REAL default -1, " + "tz TEXT not null," + "hide INTEGER default 0," + "hash TEXT default null," + "star_rating_accel real default 0," + "star_rating_brake real default 0," + "star_rating_turn real default 0," + "star_rating_speeding real default 0," + "star_rating_motion real default 0," + "night INTEGER default 0," + "tag_mac_address TEXT default null," + "primary_driver INTEGER default 0," + "passenger_star_rating real default 0," + "tag_only INTEGER default 0," + "classification_label INTEGER default 0," + "star_rating_night real default 0," + "star_rating_smoothness real default 0," + "star_rating_awareness real default 0," + "drive_score REAL DEFAULT 0," + "stop_reason INTEGER default 1,"+ "star_rating_roads real default 0)");
        db.execSQL( "CREATE TABLE linked_vehicles(" + "mac TEXT not null primary key, " + "make TEXT, " + "model TEXT, " + "nickname TEXT, " + "registration TEXT, " + "vehicle_type INTEGER not null, " + "icon_id INTEGER not null)" );
        // This runs after every table exists, including when onUpgrade rebuilds the tables through
        // onCreate.
        this.model.resetSequences();
    }

    public final void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        if ( newVersion == 5 )
        {
            CLog.i( "TripManager", "Upgrading database" );

            // Cases fall through, so each old version also gets every later step. For example,
            // oldVersion 3 recreates linked_vehicles and then adds star_rating_roads to trips.
            // oldVersion 1 or 2 first adds the two business columns to drive_labels and then
            // continues the same way.
            switch(oldVersion)
            {
                case( 1 ):
                case( 2 ):
                    db.execSQL( "ALTER TABLE drive_labels ADD COLUMN business_mode INTEGER default null" );
                    db.execSQL( "ALTER TABLE drive_labels ADD COLUMN business_note TEXT default null" );
                    this.model.resetSequences();
                    // Fall through now that columns exist
                case( 3 ):
                    // linked_vehicles is dropped and recreated rather than altered, so any
                    // vehicles stored at version 3 are discarded here.
                    db.execSQL( "DROP TABLE IF EXISTS linked_vehicles");
                    db.execSQL( "CREATE TABLE linked_vehicles(" + "mac TEXT not null primary key, " + "make TEXT, " + "model TEXT, " + "nickname TEXT, " + "registration TEXT, " + "vehicle_type INTEGER not null, " + "icon_id INTEGER not null)" );
                    // Fall through now that columns exist
                case( 4 ):
                    db.execSQL( "ALTER TABLE trips ADD COLUMN star_rating_roads real default 0" );
                    break;
                // Any old version not listed above loses all four tables and their data before
                // onCreate rebuilds them.
                default:

                    CLog.i( "TripManager", "Upgrading database by dropping tables and recreating." );
                    db.execSQL( "DROP TABLE IF EXISTS drive_labels" );
                    db.execSQL( "DROP TABLE IF EXISTS trips" );
                    db.execSQL( "DROP TABLE IF EXISTS geocode" );
                    db.execSQL( "DROP TABLE IF EXISTS linked_vehicles" );
                    this.onCreate( db );
                    break;
            }
        }
        else
        {
            String msg = "someone updated the sqlite db version without updating OpenHelper";
            CLog.w( "TripManager", msg );
            throw new SQLiteException( msg );
        }
    }
}
