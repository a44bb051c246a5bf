package za.co.lormevan.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: it serves the Phone rows that a test adds, DISPLAY_NAME and NUMBER, in the order
 * added. A test registers it with Robolectric.setupContentProvider.
 */
public class ContactsProviderStandIn extends ContentProvider {
    private final List<String[]> rows = new ArrayList<>();

    public ContactsProviderStandIn addPhone(String name, String number) {
        rows.add(new String[]{name, number});
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the device's contacts provider, the URI, selection, arguments and sort order are
        // ignored: every added row comes back, in insertion order.
        MatrixCursor c = new MatrixCursor(projection);
        for (String[] row : rows) {
            Object[] out = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (Phone.DISPLAY_NAME.equals(projection[i])) out[i] = row[0];
                if (Phone.NUMBER.equals(projection[i])) out[i] = row[1];
            }
            c.addRow(out);
        }
        return c;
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
