/*
 * Creates and migrates the SQLite database that holds cached friends in a single app_friends table
 * at schema version 2.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.drivewell.service.CLog;

final class FriendsDatabaseHelper extends SQLiteOpenHelper {
    final FriendManager owner;

    FriendsDatabaseHelper(FriendManager owner, Context appContext) {
        // This version must match the check in onUpgrade; raising it here alone makes every
        // upgrade throw.
        super(appContext, "social.ui.talvario.db", null, 2);
        this.owner = owner;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Reads name their columns in FRIEND_COLUMNS, so column order here is free; the four badge
        // pairs limit each friend to four badges.
        db.execSQL("CREATE TABLE app_friends" + "(id INTEGER not null primary key, " + "name TEXT," + "email TEXT," + "score REAL default 0," + "rank INTEGER default 0," + "photo_url TEXT," + "ehash TEXT," + "gender INT," + "badge_handle_0 TEXT," + "badge_text_0 TEXT," + "badge_handle_1 TEXT," + "badge_text_1 TEXT," + "badge_handle_2 TEXT," + "badge_text_2 TEXT," + "badge_handle_3 TEXT," + "badge_text_3 TEXT)");
        // Runs during getWritableDatabase in the FriendManager constructor.
        owner.onDatabaseCreated();
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any target version other than 2 is logged and throws, so a version bump needs matching
        // upgrade code.
        if (newVersion != 2) {
            String err = "someone updated the sqlite db version without updating OpenHelper";
            CLog.w("FriendManager", err);
            throw new SQLiteException(err);
        }
        CLog.i("FriendManager", "Upgrading database");
        // Both branches drop the table and lose the cached friends until the next successful
        // leaderboard fetch. From version 1 the table is recreated inline; any other old version
        // goes through onCreate, which also calls onDatabaseCreated.
        switch (oldVersion) {
            case 1:
                db.execSQL("DROP TABLE IF EXISTS app_friends");
                db.execSQL("CREATE TABLE app_friends(id INTEGER not null primary key, name TEXT,email TEXT,score REAL default 0,rank INTEGER default 0,photo_url TEXT,ehash TEXT,gender INT,badge_handle_0 TEXT,badge_text_0 TEXT,badge_handle_1 TEXT,badge_text_1 TEXT,badge_handle_2 TEXT,badge_text_2 TEXT,badge_handle_3 TEXT,badge_text_3 TEXT)");
                return;
            default:
                CLog.i("FriendManager", "Upgrading database by dropping tables and recreating.");
                db.execSQL("DROP TABLE IF EXISTS app_friends");
                onCreate(db);
                return;
        }
    }
}
