/*
 * Opens the version 1 SQLite database for social messages. Creating it builds the social_messages
 * table with a friend_id index and resets the stored message sequence to 0, so the next fetch
 * starts over against the empty table. An upgrade to version 1 drops and recreates the table; any
 * other target version throws.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.drivewell.service.CLog;

final class MessagesDatabaseHelper extends SQLiteOpenHelper {
    final SocialMessagesManager manager;

    MessagesDatabaseHelper(SocialMessagesManager manager, Context context) {
        super(context, "soc_msg.ui.talvario.db", null, 1);
        this.manager = manager;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // is_unread defaults to 1 and storeUnreadMessages never sets it, so every inserted row
        // starts unread.
        db.execSQL("CREATE TABLE social_messages(_id INTEGER primary key AUTOINCREMENT, friend_id INTEGER not null, was_sent INTEGER not null, msg_date INTEGER not null, msg_type INTEGER not null, is_unread INTEGER not null default 1)");
        db.execSQL("CREATE INDEX social_messages_friend_id_idx on social_messages(friend_id)");
        this.manager.resetSequence();
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion != 1) {
            CLog.w("SocialMessagesManager", "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        } else {
            CLog.i("SocialMessagesManager", "Upgrading database");
            CLog.i("SocialMessagesManager", "Upgrading database by dropping tables and recreating.");
            db.execSQL("DROP TABLE IF EXISTS social_messages");
            this.onCreate(db);
        }
    }
}
