/*
 * A stateless singleton with no members of its own, reached through INSTANCE.
 */
package com.lormevan.jemrec.recordings;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

public final class FolderAccess {
    public static final FolderAccess INSTANCE = new FolderAccess();

    /** A folder was just chosen and reached: the "folder lost" flag and its notice (36) go. */
    public static void reached(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("folder_lost_told", false)) return;
        prefs.edit().remove("folder_lost_told").apply();
        context.getSystemService(NotificationManager.class).cancel(36);
    }
}
