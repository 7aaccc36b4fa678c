package com.lormevan.jemrec.recordings;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.lormevan.jemrec.capture.Trash;
import com.lormevan.jemrec.capture.TrashAction;

import kotlin.collections.CollectionsKt;
import kotlin.Pair;

/**
 * Auto-delete. Each run first removes for good whatever has sat in the trash past its time, then
 * moves to the trash the recordings that the settings call too old or too short.
 *
 * Never touched: a kept recording, and anything whose name cannot be parsed. The length rule
 * also leaves messages and parts alone.
 */
public abstract class Retention {

    /** The ages on offer, in days. Zero is off. */
    public static final List<Integer> AGE_CHOICES;

    /** The lengths on offer, in seconds. Zero is off. */
    public static final List<Integer> SHORT_CHOICES;

    static {
        // Zero comes first in each list, so the first choice is always "off".
        AGE_CHOICES = CollectionsKt.listOf(new Integer[] {0, 30, 90, 180, 365});
        SHORT_CHOICES = CollectionsKt.listOf(new Integer[] {0, 5, 10, 30});
    }

    /** Recordings shorter than this many seconds are deleted. Zero is off. */
    public static int minSeconds(Context ctx) {
        // Mode 0 is Context.MODE_PRIVATE; the same "jemrec" file is read by run and written by
        // save.
        SharedPreferences p = ctx.getSharedPreferences("jemrec", 0);
        return p.getInt("auto_delete_shorter_than", 0);
    }

    /**
     * Empties the expired trash, then moves what the settings say is due to the trash and says
     * what it did.
     */
    public static BulkDeleteResult run(Context ctx) {
        long now = System.currentTimeMillis();
        SharedPreferences p = ctx.getSharedPreferences("jemrec", 0);
        SharedPreferences.Editor editor = p.edit();
        // Stamped before any work, so a run that throws partway through still counts as having
        // run.
        editor.putLong("auto_delete_last_run", now);
        editor.apply();

        RecordingLibrary.Scan scan = RecordingLibrary.INSTANCE.scan(ctx);

        // Trashed entries whose time is up go for good, whatever the settings.
        int purged = 0;
        for (FolderRecordings.Document document : scan.getDocuments()) {
            Pair trashed = document.trashed;
            if (trashed == null) continue;
            Long expires = (Long) trashed.getSecond();
            // An entry with no expiry is never purged, and one expiring exactly now is purged.
            if (expires == null || expires > now) continue;
            boolean deleted;
            try {
                // A failed or throwing delete leaves the entry for the next run and is not
                // counted.
                deleted = DocumentsContract.deleteDocument(ctx.getContentResolver(), document.uri);
            } catch (Throwable e) {
                deleted = false;
            }
            if (deleted) purged++;
        }
        for (File file : scan.getFiles()) {
            Pair parsed = TrashNames.INSTANCE.parse$jemrec_app(file.getName());
            // Names that do not parse are left alone, and delete() is only tried once a name has
            // parsed and expired.
            if (parsed != null && ((Number) parsed.getSecond()).longValue() <= now && file.delete()) purged++;
        }
        if (purged > 0) {
            Log.i("JemRec", "trash: removed " + purged + " expired recording(s) for good");
        }

        int days = p.getInt("auto_delete_after_days", 0);
        int seconds = minSeconds(ctx);
        // The purge count is only logged, never returned; with both settings off the result is
        // always (0, 0).
        if (days == 0 && seconds == 0) return new BulkDeleteResult(0, 0, null, CollectionsKt.emptyList());

        List<Recording> due = new ArrayList<>();
        for (Recording recording : RecordingLibrary.INSTANCE.list(ctx, scan, false)) {
            if (recording.getKept() || recording.getParsedName$jemrec_app() == null) continue;
            Number startedAt;
            // The multiply is done in long, so 365 days gives 31,536,000,000 ms without int
            // overflow; a recording with no start time is never too old.
            boolean tooOld = days > 0 && (startedAt = recording.getStartedAtMillis()) != null
                    && now - startedAt.longValue() > days * 86400000L;
            // An unknown length (zero) is never short.
            boolean tooShort = !recording.getMessage() && !recording.getPart() && seconds > 0
                    && recording.getDurationMillis() >= 1L && recording.getDurationMillis() < seconds * 1000L;
            // With seconds = 5, lengths from 1 to 4,999 ms are due.
            if (tooOld || tooShort) due.add(recording);
        }

        if (due.isEmpty()) return new BulkDeleteResult(0, 0, null, CollectionsKt.emptyList());

        BulkDeleteResult result = Trash.INSTANCE.inBulk(ctx, due, true,
                new TrashAction(ctx, true));
        // Watchers are told only when something actually moved.
        if (result.getDeleted() > 0) RecordingLibrary.INSTANCE.announce("retention");
        String consent = result.getNeedsConsent() != null ? "some need the user's yes" : "none need asking";
        Log.i("JemRec", "retention: " + due.size() + " due (older than " + days + " days / under " + seconds
                + "s): moved " + result.getDeleted() + ", failed " + result.getFailed() + ", " + consent);
        return result;
    }

    /** Stores one of the settings and clears the last run, so the next check runs at once. */
    public static void save(Context ctx, String key, int value) {
        SharedPreferences prefs = ctx.getSharedPreferences("jemrec", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // Zeroing the stamp works whatever the key, including keys that are not retention
        // settings.
        editor.putLong("auto_delete_last_run", 0L);
        editor.apply();
    }
}
