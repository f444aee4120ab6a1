package be.fleetanddrivercare.drivingapp.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's address book (the contacts provider, "com.android.contacts"): rows of the contacts data
 * table, in display-name order, made from the contacts that the data file lists under "contacts"
 * (Phone) or a test gives.
 */
public final class AddressBook extends ContentProvider {
    /**
     * One row per email or phone entry, its columns in the order of `all` in query. The list is
     * static, so every provider instance Robolectric makes reads the same rows.
     */
    static final List<Object[]> ROWS = new ArrayList<>();

    /**
     * Registers the address book with these contacts ({"name":..,"phone":..,"email":..}, phone or email
     * or both): an email row (type 1, home) and a phone row (type 2, mobile) for each that a contact has.
     */
    public static void register(JsonArray contacts) {
        ROWS.clear();
        List<JsonObject> byName = new ArrayList<>();
        for (JsonElement e : contacts) {
            byName.add(e.getAsJsonObject());
        }
        // Sorting by name makes the ids follow display-name order. A contact without "name" throws
        // here.
        byName.sort((a, b) -> a.get("name").getAsString().compareTo(b.get("name").getAsString()));
        int id = 0;
        for (JsonObject c : byName) {
            // Ids start at 1. Both rows of one contact share the contact id and the lookup key.
            id++;
            String name = c.get("name").getAsString();
            if (c.has("email")) {
                ROWS.add(new Object[] {"vnd.android.cursor.item/email_v2", id, name, c.get("email").getAsString(), 1, null, String.valueOf(id)});
            }
            if (c.has("phone")) {
                ROWS.add(new Object[] {"vnd.android.cursor.item/phone_v2", id, name, c.get("phone").getAsString(), 2, null, String.valueOf(id)});
            }
        }
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] all = {"mimetype", "contact_id", "display_name", "data1", "data2", "data7", "lookup"};
        // Selection, arguments and sort order are ignored, so every row comes back in ROWS order.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : ROWS) {
            Object[] out = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Each projected column must be one of these seven. Any other gives index -1, and
                // the row lookup throws.
                out[i] = row[java.util.Arrays.asList(all).indexOf(projection[i])];
            }
            cursor.addRow(out);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
