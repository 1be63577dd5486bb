/*
 * Serves fixed contact rows for tests. A query on the path "/contacts" returns one row with id 1,
 * the static name and has_phone_number "1". A query on any other path returns a single "data1"
 * row. The write methods change nothing and getType returns null. Because the fields are static
 * and public, a test can change the name, email or phone before the app queries.
 */
package chat.theme.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The device's address book for tests: one person, with one e-mail address and one phone number,
 * served at the contacts provider's URIs.
 */
public class AddressBook extends ContentProvider {
    public static String name = "Dave Dee";
    public static String email = "dave@example.com";
    public static String phone = "555 0199";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if (path.equals("/contacts")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number", "photo_uri"});
            cursor.addRow(new Object[]{1L, name, "1", null});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"data1"});
        // A path ending in "emails" gets the e-mail address; every other path, whatever it is,
        // gets the phone number.
        cursor.addRow(new Object[]{path.endsWith("emails") ? email : phone});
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
