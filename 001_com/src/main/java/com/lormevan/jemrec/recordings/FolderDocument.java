/*
 * Acts on one recording document through the content resolver, choosing the mechanism by kind:
 * kind 0 uses DocumentsContract renames and deletes, other kinds use SavePlan.setTrashed and a
 * resolver delete. Trash, restore and rename report a DeleteResult, while deleteForGood returns a
 * Boolean.
 */
package com.lormevan.jemrec.recordings;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.media3.common.BasePlayer;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A recording document at a content Uri. Kind 0 trashes and restores by renaming and deletes
 * the document outright; any other kind uses the provider's trashed flag.
 */
public final class FolderDocument extends BasePlayer {
    public FolderDocument(Uri uri, byte kind) {
        super(uri);
        this.kind = kind;
    }

    @Override
    public final DeleteResult trash(long ms, Context context, String formattedTime) {
        // Kind 0 trashes by renaming to the name TrashNames.nameFor$app builds from ms and
        // formattedTime, so undoing it needs the old name passed to restore.
        return kind == 0
                ? rename(context, TrashNames.nameFor$app(ms, formattedTime))
                : SavePlan.setTrashed(context, (Uri) window, true);
    }

    @Override
    public final DeleteResult restore(Context context, String name) {
        return kind == 0
                ? rename(context, name)
                : SavePlan.setTrashed(context, (Uri) window, false);
    }

    @Override
    public final Boolean deleteForGood(Context context) throws FileNotFoundException {
        Uri uri = (Uri) window;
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
        Uri uri = (Uri) window;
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

    public final byte kind;
}
