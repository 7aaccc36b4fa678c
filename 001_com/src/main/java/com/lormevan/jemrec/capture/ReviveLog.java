package com.lormevan.jemrec.capture;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * A small, append-only text log in the app's files directory, so its lines
 * survive the process dying.
 * <p>
 * It is written only on debuggable builds. Once the file grows past 64 KiB it
 * is moved aside to {@code revive.log.1} and a new one is started.
 */
public final class ReviveLog {
    public static final ReviveLog INSTANCE = new ReviveLog();

    static final int MAX_BYTES = 64 * 1024; // one small rotation
    /**
     * The format is not thread-safe; here it is used only inside the synchronized note.
     */
    public static final java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US);

    // Synchronized so lines from different threads don't interleave.
    public final synchronized void note(Context context, String line) {
        // Non-debuggable builds return before touching the file.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        try {
            java.io.File file = new java.io.File(context.getFilesDir(), "revive.log");
            // The size is checked before writing, so the file can end a little past 64 KiB before
            // it is moved aside.
            if (file.length() > MAX_BYTES) {
                file.renameTo(new java.io.File(context.getFilesDir(), "revive.log.1"));
            }
            String stamp = time.format(new java.util.Date()) + " " + line + "\n";
            // Opened in append mode so earlier lines are kept.
            java.io.FileOutputStream out = new java.io.FileOutputStream(file, true);
            try {
                out.write(stamp.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Throwable ignored) {
            // Logging must never throw.
        }
    }
}
