/*
 * Appends time-stamped lines to revive.log in the app's files directory, one synchronized call at
 * a time, so lines never interleave and the shared formatter is never used concurrently.
 */
package com.lormevan.jemrec.recorder;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lormevan.jemrec.R;

/**
 * A diary of the survival machinery, rotated to revive.log.1 once it passes 64 KiB.
 * Off unless the keeps_revive_log resource turns it on.
 */
public final class ReviveLog {
    public static final ReviveLog INSTANCE = new ReviveLog();

    public static synchronized void note(@NonNull Context context, @NonNull String line) {
        if (!context.getResources().getBoolean(R.bool.keeps_revive_log)) return;
        try {
            java.io.File file = new java.io.File(context.getFilesDir(), "revive.log");
            // Rotation runs before the write: once the file passes 65,536 bytes it moves to
            // revive.log.1, and the append below starts a new revive.log.
            if (file.length() > 64 * 1024) {
                file.renameTo(new java.io.File(context.getFilesDir(), "revive.log.1"));
            }
            String stamp = time.format(new java.util.Date());
            java.io.FileOutputStream out = new java.io.FileOutputStream(file, true);
            try {
                out.write((stamp + " " + line + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Throwable ignored) {
            // A failure to write the diary is ignored.
        }
    }

    /**
     * Time of day only, from hours down to milliseconds, with no date part.
     */
    public static final java.text.SimpleDateFormat time =
            new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US);
}
