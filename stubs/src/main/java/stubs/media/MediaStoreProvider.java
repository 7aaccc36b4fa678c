// A stand-in for the phone's MediaStore (the "media" authority) where a host has none, as under
// Robolectric: rows of audio items, taken while the shared storage is mounted, with their display name, relative path and pending flag, each kept
// in a file of its own. A name already taken in the same relative path gets " (n)" before its
// extension, as MediaStore does.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaStoreProvider extends ContentProvider {
    /** One item: its columns and its file. */
    static final class Row {
        final ContentValues values = new ContentValues();
        File file;
    }

    private final Map<Long, Row> rows = new LinkedHashMap<>();
    private long next = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private File folder() {
        File dir = new File(getContext().getFilesDir(), "media-standin");
        dir.mkdirs();
        return dir;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The shared storage takes nothing while it is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        Row row = new Row();
        row.values.putAll(values);
        String path = values.getAsString("relative_path");
        String name = values.getAsString("_display_name");
        String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String ext = name.substring(stem.length());
        for (int n = 1; taken(path, name); n++) name = stem + " (" + n + ")" + ext;
        row.values.put("_display_name", name);
        long id = next++;
        row.file = new File(folder(), String.valueOf(id));
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    private boolean taken(String path, String name) {
        for (Row r : rows.values()) {
            if (name.equals(r.values.getAsString("_display_name")) && String.valueOf(path).equals(String.valueOf(r.values.getAsString("relative_path")))) return true;
        }
        return false;
    }

    private Row row(Uri uri) {
        try {
            return rows.get(ContentUris.parseId(uri));
        } catch (RuntimeException notAnItem) {
            return null;
        }
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Row row = row(uri);
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Row row = row(uri);
        // Selection is ignored and a URI with no item ID updates nothing, giving 0, unlike
        // MediaStore, which updates every row the selection matches under that URI.
        if (row == null) return 0;
        row.values.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // A URI with no item ID throws NumberFormatException here and selection is ignored,
        // whereas MediaStore deletes the rows that match.
        Row row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.file.delete();
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        Bundle a = args != null ? args : Bundle.EMPTY;
        return query(uri, projection, a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                a.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_EXCLUDE));
    }

    /**
     * The sort order is ignored here, so rows come back in insertion order; MediaStore sorts them
     * by it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, MediaStore.MATCH_EXCLUDE);
    }

    /** Whether [row] passes a selection of the form "column = ?" or "column LIKE ?" (with % at the end). */
    private static boolean selected(Row row, String selection, String[] args) {
        if (selection == null || selection.isEmpty()) return true;
        String[] parts = selection.trim().split("\\s+");
        if (parts.length != 3 || !parts[2].equals("?") || args == null || args.length != 1) {
            throw new IllegalArgumentException("the stand-in takes one \"column = ?\" or \"column LIKE ?\": " + selection);
        }
        String value = String.valueOf(row.values.get(parts[0]));
        if (parts[1].equals("=")) return value.equals(args[0]);
        // LIKE here is case-sensitive and takes % only at the end, unlike SQLite's LIKE in
        // MediaStore, which ignores ASCII case and takes % and _ anywhere.
        if (parts[1].equalsIgnoreCase("LIKE")) {
            String pattern = args[0];
            return pattern.endsWith("%") ? value.startsWith(pattern.substring(0, pattern.length() - 1)) : value.equals(pattern);
        }
        throw new IllegalArgumentException("the stand-in takes = or LIKE: " + selection);
    }

    private synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, int trashed) {
        // A null projection gives only these six columns, unlike MediaStore, which returns every
        // column.
        String[] columns = projection != null ? projection : new String[] {"_id", "_display_name", "relative_path", "is_pending", "mime_type", "_size"};
        MatrixCursor cursor = new MatrixCursor(columns);
        Row one = row(uri);
        for (Map.Entry<Long, Row> e : rows.entrySet()) {
            if (one != null && e.getValue() != one) continue;
            boolean inTrash = Integer.valueOf(1).equals(e.getValue().values.getAsInteger("is_trashed"));
            if (trashed == MediaStore.MATCH_EXCLUDE && inTrash || trashed == MediaStore.MATCH_ONLY && !inTrash) continue;
            if (!selected(e.getValue(), selection, selectionArgs)) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals("_id")) values[i] = e.getKey();
                else if (columns[i].equals("_size")) values[i] = e.getValue().file.length();
                else if (columns[i].equals("date_modified")) values[i] = e.getValue().file.lastModified() / 1000;
                else values[i] = e.getValue().values.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Row row = row(uri);
        return row == null ? null : row.values.getAsString("mime_type");
    }
}
