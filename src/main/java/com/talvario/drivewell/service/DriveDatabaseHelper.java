/*
 * Creates and migrates the local SQLite store of pending drives, datasets and tags, opened as
 * talvario.db at schema version 27. SQLiteOpenHelper calls onCreate on a fresh database and
 * onUpgrade when the stored version is older, so both paths must end with the same three-table
 * schema. onUpgrade walks a fall-through chain from the stored version up to 27. Any start version
 * outside 20–26 is handled by dropping everything and calling onCreate again. Creating the schema
 * also reports an app-install fraud event through the owning DriveManager.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

final class DriveDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used in this class only to report the install event from onCreate.
     */
    final DriveManager owner;

    DriveDatabaseHelper(DriveManager drivemanager, Context context)
    {
        // Version 27 must match the value onUpgrade checks; raising it without adding a migration
        // case makes onUpgrade throw when the database is opened.
        super(context, "talvario.db", null, 27);
        owner = drivemanager;
    }

    @Override
    public final void onCreate(SQLiteDatabase sqlitedatabase)
    {
        // Unset numeric columns default to 0, except star_rating and trip_distance, which default
        // to -1, and is_hidden, which defaults to 1.
        sqlitedatabase.execSQL("CREATE TABLE pending_drives(drive_id TEXT not null primary key, is_manual_start INTEGER default 0, is_hidden INTEGER default 1, last_update_ts INTEGER not null, start_ts INTEGER not null, start_lat REAL default 0, start_lon REAL default 0, end_ts INTEGER default 0, end_lat REAL default 0,end_lon REAL default 0,star_rating REAL default -1,trip_distance REAL default -1, tz STRING not null,tag_mac_address TEXT default null)");
        // Rows are keyed by the dataset text itself, so inserting the same dataset twice violates
        // the primary key; drive_id may be null.
        sqlitedatabase.execSQL("CREATE TABLE datasets(dataset TEXT not null primary key, drive_id TEXT null, is_sent INTEGER default 0, ts INTEGER not null)");
        // Tags are keyed by MAC address; this exact statement is repeated in onUpgrade, so a
        // column change must be made in every copy.
        sqlitedatabase.execSQL("CREATE TABLE tags(mac TEXT not null primary key, is_connected INTEGER default 0, hardware_version_major INTEGER default 0, hardware_version_minor INTEGER default 0, firmware_version_major INTEGER default 0, firmware_version_minor INTEGER default 0, battery INTEGER default 0, last_connection_ts INTEGER not null, trip_count INTEGER default 0, phone_connection_count INTEGER default 0, firmware_version_beta INTEGER default 0, firmware_version_app_id INTEGER default 15677,lat REAL default 0,lon REAL default 0,epoch INTEGER default 0,tag_connection_count INTEGER default 0)");
        // Runs for every fresh schema, including the reset path of onUpgrade, so a wiped and
        // rebuilt database also reports an install.
        owner.pushFraudEvent(FraudTuple.FraudEvent.APP_INSTALLED);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j)
    {
        // j is the new version requested by the constructor; the chain below only leads to 27, so
        // any other target aborts the open with an exception.
        if(j != 27)
        {
            CLog.w("DriveManager", "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version in DriveManager without updating OpenHelper");
        }
        CLog.i("DriveManager", "Upgrading database");
        // Known versions fall through so every later migration step is applied as well.
        switch(i)
        {
        // A version-20 database has no tags table, so it is created before the later steps run.
        case 20: // '\024'
            sqlitedatabase.execSQL("CREATE TABLE tags(mac TEXT not null primary key, is_connected INTEGER default 0, hardware_version_major INTEGER default 0, hardware_version_minor INTEGER default 0, firmware_version_major INTEGER default 0, firmware_version_minor INTEGER default 0, battery INTEGER default 0, last_connection_ts INTEGER not null, trip_count INTEGER default 0, phone_connection_count INTEGER default 0, firmware_version_beta INTEGER default 0, firmware_version_app_id INTEGER default 15677,lat REAL default 0,lon REAL default 0,epoch INTEGER default 0,tag_connection_count INTEGER default 0)");

        case 21: // '\025'
            // From 21 the existing tags table is replaced, which discards any stored tag rows.
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS tags");
            sqlitedatabase.execSQL("CREATE TABLE tags(mac TEXT not null primary key, is_connected INTEGER default 0, hardware_version_major INTEGER default 0, hardware_version_minor INTEGER default 0, firmware_version_major INTEGER default 0, firmware_version_minor INTEGER default 0, battery INTEGER default 0, last_connection_ts INTEGER not null, trip_count INTEGER default 0, phone_connection_count INTEGER default 0, firmware_version_beta INTEGER default 0, firmware_version_app_id INTEGER default 15677,lat REAL default 0,lon REAL default 0,epoch INTEGER default 0,tag_connection_count INTEGER default 0)");

        case 22: // '\026'
            // Runs for every start version from 20 to 22; existing drives get null in the new
            // column.
            sqlitedatabase.execSQL("ALTER TABLE pending_drives ADD COLUMN tag_mac_address TEXT default null");

        case 23: // '\027'
            // Entered from 20 or 21, tags was just recreated with this column, and adding it again
            // would fail as a duplicate column; only starts at 22 or 23 run the ALTER.
            if(i > 21)
                sqlitedatabase.execSQL("ALTER TABLE tags ADD COLUMN firmware_version_app_id INTEGER default 15677");

        case 24: // '\030'
        case 25: // '\031'
            // Every start from 20 to 25 ends with a freshly rebuilt tags table, so stored tag rows
            // are lost on these upgrades.
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS tags");
            sqlitedatabase.execSQL("CREATE TABLE tags(mac TEXT not null primary key, is_connected INTEGER default 0, hardware_version_major INTEGER default 0, hardware_version_minor INTEGER default 0, firmware_version_major INTEGER default 0, firmware_version_minor INTEGER default 0, battery INTEGER default 0, last_connection_ts INTEGER not null, trip_count INTEGER default 0, phone_connection_count INTEGER default 0, firmware_version_beta INTEGER default 0, firmware_version_app_id INTEGER default 15677,lat REAL default 0,lon REAL default 0,epoch INTEGER default 0,tag_connection_count INTEGER default 0)");

        case 26: // '\032'
            // Runs for every start from 20 to 26; existing pending drives take the default 1.
            sqlitedatabase.execSQL("ALTER TABLE pending_drives ADD COLUMN is_hidden INTEGER default 1");
            break;

        default:
            // Reached for a stored version below 20 or any other unlisted value: all three tables
            // and their rows are dropped and onCreate rebuilds them.
            CLog.i("DriveManager", "Upgrading database by dropping tables and recreating.");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS pending_drives");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS datasets");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS tags");
            onCreate(sqlitedatabase);
            break;
        }
    }
}
