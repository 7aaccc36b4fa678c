/*
 * Acts on one recording document through the content resolver, choosing the mechanism by kind:
 * kind 0 uses DocumentsContract renames and deletes, other kinds use Trash.setTrashed and a
 * resolver delete. Trash, restore and rename report a DeleteResult, while deleteForGood returns a
 * Boolean.
 */
package com.lormevan.jemrec.recordings;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import android.os.ParcelFileDescriptor;

import com.lormevan.jemrec.capture.Trash;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * A recording document at a content Uri. Kind 0 trashes and restores by renaming and deletes
 * the document outright; any other kind uses the provider's trashed flag.
 */
public final class FolderDocument implements RecordingLocation {
    public FolderDocument(Uri uri, byte kind) {
        this.uri = uri;
        this.kind = kind;
    }

    @Override
    public final DeleteResult trash(long ms, Context context, String formattedTime) {
        // Kind 0 trashes by renaming to the name TrashNames.nameFor$app builds from ms and
        // formattedTime, so undoing it needs the old name passed to restore.
        return kind == 0
                ? rename(context, TrashNames.INSTANCE.nameFor(ms, formattedTime))
                : Trash.INSTANCE.setTrashed(context, Collections.singletonList(uri), true);
    }

    @Override
    public final DeleteResult restore(Context context, String name) {
        return kind == 0
                ? rename(context, name)
                : Trash.INSTANCE.setTrashed(context, Collections.singletonList(uri), false);
    }

    @Override
    public final Boolean deleteForGood(Context context) throws FileNotFoundException {
        if (kind == 0) {
            // On this path a SecurityException is not caught, and a FileNotFoundException passes
            // straight to the caller.
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            Bundle extras = new Bundle();
            // Match the row even while it is trashed.
            extras.putInt("android:query-arg-match-trashed", 1);
            // True when at least one row was removed and false when none was; a refused delete
            // yields null instead, so callers see three outcomes.
            return resolver.delete(uri, extras) > 0;
        } catch (final SecurityException noAccess) {
            return null;
        }
    }

    public final DeleteResult rename(Context context, String name) {
        try {
            Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, name);
            // Success is reported as Deleted; a null Uri from the provider becomes Failed, as does
            // any thrown error, so rename never throws.
            return renamed != null
                    ? DeleteResult.Deleted.INSTANCE
                    : new DeleteResult.Failed(new IOException("the folder would not rename " + uri));
        } catch (Throwable error) {
            return new DeleteResult.Failed(error);
        }
    }

    @Override
    public final ParcelFileDescriptor change(Context context) throws FileNotFoundException {
        return context.getContentResolver().openFileDescriptor(uri, "rw");
    }

    @Override
    public final InputStream read(Context context) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException("no stream for " + uri);
        return in;
    }

    public final Uri uri;
    public final byte kind;
}
