/*
 * Keeps received social messages in a local SQLite table and fetches new ones from the server.
 * Registering syncs only when the environment is ready, authentication triggers an immediate sync
 * and deregistration deletes all rows. GetUnreadMessagesTask hands each successful response to
 * storeUnreadMessages, which inserts the rows. The database is opened writable in the constructor
 * and shared by every method, with inserts and deletes synchronized on it.
 */
package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.SocialMessage;
import com.talvario.drivewell.model.types.SocialMessageType;
import com.talvario.drivewell.model.types.UnreadSocialMessagesResponse;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class SocialMessagesManager extends PreferenceCache {
    /**
     * Read once from the configuration; dumpMessages queries the table only when it is true.
     */
    private final boolean releaseMode;
    SQLiteDatabase database;
    /**
     * Order matters: readMessage reads these columns by index 0 to 4.
     */
    static final String[] SOCIAL_MESSAGE_COLUMNS = new String[]{"_id", "friend_id", "was_sent", "msg_date", "msg_type"};
    static final String[] ID_COLUMNS = new String[]{"_id"};

    SocialMessagesManager(ModelHost environment) {
        super(environment);
        // Opening the database here runs MessagesDatabaseHelper.onCreate on first use, which also
        // resets the message sequence.
        this.database = new MessagesDatabaseHelper(this, environment.getContext()).getWritableDatabase();
        this.releaseMode = this.environment.getConfiguration().isReleaseMode();
    }

    @Override
    final void register() {
        super.register();


        // Until the environment is ready no sync is queued here; a later AUTHENTICATED event
        // starts one.
        if (environment.isReady()){
            this.syncMessages(Delay.OK);
        }

        this.dumpMessages("SocialMessagesManager");
    }

    private void syncMessages(Delay delay) {
        this.fetchUnreadMessages(delay, null);
    }

    @Subscribe
    public final void onAuthStateChange(AuthStateChange change) {
        switch(change) {
            case AUTHENTICATED:
                syncMessages(Delay.NONE);
                break;
            case DEREGISTERED:
                clearMessages();
                break;
            default:

                break;
        }
    }

    private void clearMessages() {
        // Each delete is wrapped so a failure is logged and the loop goes on to the next table.
        for (String table : new String[]{"social_messages"}) {
            try {
                synchronized(this.database) {
                    this.database.delete(table, null, null);
                }
            } catch (Exception e) {
                CLog.w("SocialMessagesManager", e.getMessage());
            }
        }

    }

    public final void fetchUnreadMessages(Delay delay, Callback<UnreadSocialMessagesResponse> callback) {
        // callback may be null, as syncMessages passes it; it goes to both the task and the
        // scheduler.
        GetUnreadMessagesTask task = new GetUnreadMessagesTask(this, callback, this.environment);
        this.environment.getRemoteTaskScheduler().enqueue(task, delay, callback);
    }

    // Stores every received message and returns those from the given friend, or null if there are none.
    final List<SocialMessage> storeUnreadMessages(int friendId, UnreadSocialMessagesResponse response) {
        List<SocialMessage> messages = null;
        if(response.messages != null && response.messages.size() != 0) {
            messages = new ArrayList<>();

            for (SocialMessage message : response.messages) {
                ContentValues values = new ContentValues();
                values.put("friend_id", message.friendId);
                if(friendId == message.friendId) {
                    messages.add(message);
                }

                // 0 makes readMessage read the row back with was_sent false.
                values.put("was_sent", Integer.valueOf(0));
                // A missing date falls back to the current time, so msg_date always gets a value.
                values.put("msg_date", Long.valueOf(message.messageDate != null?message.messageDate.getTime():(new Date()).getTime()));
                values.put("msg_type", SocialMessageType.getSocialMessageCode(message.messageType));
                synchronized(this.database) {
                    this.database.insert("social_messages", null, values);
                }
            }

            // An empty match becomes null; for example, three messages all from friend 7 stored
            // with friendId 0 return null.
            if(messages.size() == 0) {
                messages = null;
            }
        }

        return messages;
    }

    private SocialMessage readMessage(Cursor cursor) {
        // Maps columns by position: was_sent 1 becomes true and the msg_date milliseconds become a
        // Date.
        return new SocialMessage(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2) == 1, new Date(cursor.getLong(3)), SocialMessageType.getSocialMessageType(cursor.getInt(4)));
    }

    // In release mode, reads every stored message ordered by date; the rows are not used further.
    void dumpMessages(String tag) {
        if(this.releaseMode) {
            Cursor cursor = null;

            try {
                // Sorted ascending by msg_date; the finally block closes the cursor even if
                // reading fails.
                cursor = this.database.query("social_messages", SOCIAL_MESSAGE_COLUMNS, null, null, null, null, "msg_date", null);
                int total = cursor.getCount();
                if(total != 0) {
                    while(cursor.moveToNext()) {
                        this.readMessage(cursor);
                    }
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }

            }
        }

    }

    /**
     * Run when the table is created, so the next fetch sends sequence 0; apply writes the
     * preference in the background.
     */
    final void resetSequence() {
        SharedPreferences.Editor editor = this.environment.getPreferences().edit();
        editor.putInt("com.talvario.drivewell.SOCIAL_MESSAGES_SEQUENCE", 0);
        editor.apply();
    }
}
