package com.lormevan.jemrec.recordings;

import android.net.Uri;

import kotlin.Pair;

/**
 * Holds the record of one document in the chosen folder.
 */
public abstract class FolderRecordings {

/*
 * An immutable record of one folder entry; sizeBytes is a nullable Long, so an unknown size can
 * stay null, while modifiedMillis is always a plain long.
 */

/** One document of the folder tree. */
public static final class Document {
    public Document(String name, Uri uri, Long sizeBytes, long modifiedMillis, Pair<String, Long> trashed) {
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
    public final Pair<String, Long> trashed;
}
}
