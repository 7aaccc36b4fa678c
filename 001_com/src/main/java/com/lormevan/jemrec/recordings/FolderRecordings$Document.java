/*
 * An immutable record of one folder entry; sizeBytes is a nullable Long, so an unknown size can
 * stay null, while modifiedMillis is always a plain long.
 */
package com.lormevan.jemrec.recordings;

import android.net.Uri;

import kotlin.Pair;

/** One document of the folder tree. */
public final class FolderRecordings$Document {
    public FolderRecordings$Document(String name, Uri uri, Long sizeBytes, long modifiedMillis, Pair trashed) {
        this.name = name;
        this.uri = uri;
        this.sizeBytes = sizeBytes;
        this.modifiedMillis = modifiedMillis;
        this.trashed = trashed;
    }

    public final String name;
    public final Uri uri;
    public final Long sizeBytes;
    public final long modifiedMillis;
    public final Pair trashed;
}
