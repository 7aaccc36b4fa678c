/*
 * Defers one MediaStore write on a stored resolver and Uri, picked by kind, and returns Unit
 * either way.
 */
package com.lormevan.jemrec.recordings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final /* synthetic */ class MediaStoreRecordings$$ExternalSyntheticLambda0 implements Function0 {
    public /* synthetic */ MediaStoreRecordings$$ExternalSyntheticLambda0(ContentResolver contentResolver, Uri uri, byte kind) {
        this.kind = kind;
        this.contentResolver = contentResolver;
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ContentResolver contentResolver = this.contentResolver;
                Uri uri = this.uri;
                ContentValues contentValues = new ContentValues();
                // Clearing is_pending publishes an item that was written while pending and lets
                // other apps see it; the updated row count is ignored.
                contentValues.put("is_pending", (Integer) 0);
                contentResolver.update(uri, contentValues, null, null);
                return Unit.INSTANCE;
            default:
                // Any other kind deletes the item outright; the deleted row count is ignored, so a
                // missing row goes unnoticed.
                this.contentResolver.delete(this.uri, null, null);
                return Unit.INSTANCE;
        }
    }

    public final byte kind;
    public final ContentResolver contentResolver;
    public final Uri uri;
}
