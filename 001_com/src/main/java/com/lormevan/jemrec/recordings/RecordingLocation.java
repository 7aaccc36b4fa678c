/*
 * Abstracts over where a recording rests: trash and restore return a DeleteResult, deleteForGood
 * returns a nullable Boolean, and change and read open the recording, either of which may throw
 * FileNotFoundException.
 */
package com.lormevan.jemrec.recordings;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Where one recording rests, and what may be done with it.
 */
public interface RecordingLocation {

  /** Moves the recording to the trash. */
  @NonNull DeleteResult trash(long now, @NonNull Context context,
      @NonNull String pending);

  /** Takes the recording back out of the trash. */
  @NonNull DeleteResult restore(@NonNull Context context, @NonNull String name);

  /** Deletes the recording outright. */
  @Nullable Boolean deleteForGood(@NonNull Context context) throws FileNotFoundException;

  /** Opens a descriptor to change the recording by. */
  @Nullable ParcelFileDescriptor change(@NonNull Context context)
      throws FileNotFoundException;

  /**
   * Opens a non-null stream over the recording's contents, with FileNotFoundException as the
   * declared failure.
   */
  @NonNull InputStream read(@NonNull Context context) throws FileNotFoundException;
}
