package com.lormevan.jemrec.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * The automatic cleanup of recordings.
 * <p>
 * First, trashed recordings whose time in the trash has run out are removed for
 * good. Then every recording that is older than the chosen number of days, or
 * shorter than the chosen number of seconds, is moved to the trash. Kept
 * recordings are never picked.
 */
public abstract class Retention {
    /** The length in seconds under which a recording counts as short; 0 turns the rule off. */
    public static int minSeconds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE);
        return prefs.getInt("auto_delete_shorter_than", 0);
    }

    /**
     * Runs both passes and stores the time of the run. Returns what the move to
     * the trash did, or an empty result when nothing was due.
     */
    public static BulkDeleteResult run(Context context) {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The run time is stored before either pass, so it is recorded even if a pass below
        // throws.
        editor.putLong("auto_delete_last_run", now);
        editor.apply();

        // Trashed recordings past their expiry go for good.
        int trashedGone = 0;
        for (Object entry : AudioCheck.chosenFolderDocuments$app(context)) {
            Recordings$Document doc = (Recordings$Document) entry;
            Pair trash = doc.trashed;
            if (trash == null) {
                continue;
            }
            Long expires = (Long) trash.getSecond();
            // A trashed document with no expiry stays in the trash; an expiry equal to now counts
            // as due.
            if (expires == null || expires > now) {
                continue;
            }
            boolean gone;
            try {
                // A delete that throws counts as not removed, and the loop goes on with the next
                // document.
                gone = DocumentsContract.deleteDocument(context.getContentResolver(), doc.uri);
            } catch (Throwable e) {
                gone = false;
            }
            if (gone) {
                trashedGone++;
            }
        }
        for (File file : (List<File>) RecordingStore.listAppStorage(context)) {
            // Only files whose names parse as trashed are considered; the expiry comes from the
            // name itself.
            Pair trash = Trash.parse$app(file.getName());
            if (trash == null || ((Number) trash.getSecond()).longValue() > now) {
                continue;
            }
            if (file.delete()) {
                trashedGone++;
            }
        }
        if (trashedGone > 0) {
            Log.i("JemRec", "trash: removed " + trashedGone + " expired recording(s) for good");
        }

        // No rule set, no job.
        SharedPreferences prefs1 = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE);
        int maxDays = prefs1.getInt("auto_delete_after_days", 0);
        int minSeconds = minSeconds(context);
        // With both rules off, the trash is still emptied above, but nothing new is moved to it.
        if (maxDays == 0 && minSeconds == 0) {
            return new BulkDeleteResult(0, 0, null);
        }

        final List<Recording> recordings = AudioCheck.list(context, false);
        List<Recording> picked = new ArrayList<>();
        for (Recording r : recordings) {
            // Kept recordings and ones whose name does not parse are never picked.
            if (r.kept || r.getParsedName$app() == null) {
                continue;
            }
            boolean tooOld = false;
            if (maxDays > 0) {
                Number started = r.getStartedAtMillis();
                // The cast to long comes before the multiply: 365 days is 31,536,000,000 ms, which
                // is past the int range. A missing start time never counts as too old.
                if (started != null && now - started.longValue() > (long) maxDays * 86_400_000L) {
                    tooOld = true;
                }
            }
            boolean short1 = false;
            // Messages are exempt from the short rule.
            if (!r.message && minSeconds > 0) {
                long s = r.durationMillis;
                // A duration of 0 counts as unknown, not short. With minSeconds 5, lengths from 1
                // to 4,999 ms are picked.
                if (1 <= s && s < (long) minSeconds * 1000L) {
                    short1 = true;
                }
            }
            if (tooOld || short1) {
                picked.add(r);
            }
        }
        // Nothing due: nothing to move.
        if (picked.isEmpty()) {
            return new BulkDeleteResult(0, 0, null);
        }

        BulkDeleteResult result = Trash.inBulk(context, picked, true, uri -> {
            return null;
        });
        if (result.deleted > 0) {
            RecordingSaver saver = RecordingSaver.INSTANCE;
            // Only emitted when something was moved, so listeners refresh only on a real change.
            RecordingSaver._saved.tryEmit("retention");
        }
        int stillDue = picked.size();
        int done = result.deleted;
        int skipped = result.failed;
        String asked = result.needsConsent != null ? "some need the user's yes" : "none need asking";
        Log.i("JemRec", "retention: " + stillDue + " due (older than " + maxDays + " days / under "
                + minSeconds + "s): moved " + done + ", failed " + skipped + ", " + asked);
        return result;
    }

    /** Stores a setting and clears the last-run time so the job runs again. */
    public static void save(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // A last-run time of 0 makes the next check treat the job as due.
        editor.putLong("auto_delete_last_run", 0);
        editor.apply();
    }

    /** The ages offered, in days; 0 turns the rule off. */
    public static final List<Integer> AGE_CHOICES = kotlin.collections.CollectionsKt.listOf(0, 30, 90, 180, 365);

    /** The short lengths offered, in seconds; 0 turns the rule off. */
    public static final List<Integer> SHORT_CHOICES = kotlin.collections.CollectionsKt.listOf(0, 5, 10, 30);
}
