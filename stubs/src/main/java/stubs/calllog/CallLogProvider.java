// A stand-in for the phone's call log (the "call_log" authority) where a host has none, as under
// Robolectric: calls inserted with their columns (date, duration, type, cached name, number...),
// read back with the columns asked for, newest first, and deleted; each change is told to the
// call log's observers, as the phone's provider does.
package stubs.calllog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class CallLogProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put(CallLog.Calls._ID, id);
        rows.add(row);
        changed();
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    /** Every call, newest first (the only order the app asks for), with the [projection]'s columns. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection
            : new String[] {CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER};
        List<ContentValues> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparingLong((ContentValues row) -> date(row)).reversed());
        MatrixCursor cursor = new MatrixCursor(columns, sorted.size());
        for (ContentValues row : sorted) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Deletes every call: the call log's "clear call history". */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = rows.size();
        rows.clear();
        if (count > 0) changed();
        return count;
    }

    /** Logged calls are not changed afterwards. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return CallLog.Calls.CONTENT_TYPE;
    }

    private static long date(ContentValues row) {
        Long date = row.getAsLong(CallLog.Calls.DATE);
        return date == null ? 0 : date;
    }

    private void changed() {
        if (getContext() != null) getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
    }
}
