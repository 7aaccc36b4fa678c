package com.lormevan.jemrec.recordings;

import android.content.Context;
import android.util.Log;

import com.lormevan.jemrec.Prefs;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * The waveform levels of a recording, held in memory and kept on disk under a hash of the
 * recording's identity, one byte a level.
 */
public abstract class WaveformCache {

    /** Directories earlier versions kept waveforms in; swept by {@link #cacheFile}. */
    public static final List<String> OLD_DIRS = CollectionsKt.listOf("waveforms-v1");

    public static final ConcurrentHashMap.KeySetView<String, Boolean> writing = ConcurrentHashMap.newKeySet();

    /** The waveforms recently used, least recently used forgotten first. */
    public static final WaveformCache$inMemory$1 inMemory = new WaveformCache$inMemory$1(16, 0.75F, true);

    /** Counts completed writes, so that watchers know to look again. */
    public static final MutableStateFlow<Integer> _kept = StateFlowKt.MutableStateFlow(0);
    /**
     * Read-only view of _kept, so outside code can watch the count but not set it.
     */
    public static final StateFlow<Integer> kept = FlowKt.asStateFlow(_kept);

    /** Number of levels in a stored waveform. */
    private static final int LEVELS = 800;

    /** Sweeps the old directories and returns where the waveform of [identity] lives now. */
    public static File cacheFile(Context ctx, String identity) {
        // Runs on every lookup, and a failed delete is swallowed so the sweep never blocks the
        // path lookup.
        for (String dir : OLD_DIRS) {
            File stale = new File(ctx.getCacheDir(), dir);
            if (!stale.exists()) continue;
            try {
                Iterator<File> files = FilesKt.walkBottomUp(stale).iterator();
                while (files.hasNext()) files.next().delete();
            } catch (Throwable ignored) {
            }
        }
        return new File(new File(ctx.getCacheDir(), "waveforms-v2"), hashOf(identity) + ".lvl");
    }

    /** Hex of the first 12 bytes of the SHA-256 of [identity]. */
    public static String hashOf(String identity) {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(identity.getBytes(Charsets.UTF_8));
            return Prefs.hex(ArraysKt.take(hash, 12));
        } catch (NoSuchAlgorithmException e) {
            // Rethrows the checked exception as is; the return value is never reached.
            throw sneakyThrow(e);
        }
    }

    /** Holds the levels and writes them to disk; a failed write is logged and otherwise ignored. */
    public static void keep(Context ctx, String identity, List<Float> levels) {
        // Held in memory first, so the levels are available even if the disk write fails.
        remember(identity, levels);
        File file = cacheFile(ctx, identity);
        Throwable failure = null;
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            int size = levels.size();
            byte[] encoded = new byte[size];
            for (int i = 0; i < size; i++) {
                // Levels are clamped to 0..1 and scaled: 0.5 becomes round(127.5) = 128, and 1.3
                // becomes 255.
                encoded[i] = (byte) RangesKt.coerceIn(
                    MathKt.roundToInt(((Number) levels.get(i)).floatValue() * 255.0F), 0, 255);
            }
            // Any size is written, but read only accepts exactly LEVELS bytes, so other sizes are
            // never read back from disk.
            FilesKt.writeBytes(file, encoded);
        } catch (Throwable e) {
            failure = e;
        }
        if (failure == null) {
            Integer value;
            // Compare-and-set loop, so concurrent keeps never lose a count.
            do {
                value = _kept.getValue();
            } while (!_kept.compareAndSet(value, value + 1));
        } else {
            Log.w("JemRec", "waveform: could not keep it: " + failure);
        }
    }

    /** The stored levels, or {@code null} when there are none, they cannot be read or they are the wrong size. */
    public static List<Float> read(Context ctx, String identity) {
        try {
            byte[] bytes = FilesKt.readBytes(cacheFile(ctx, identity));
            if (bytes.length != LEVELS) return null;
            List<Float> levels = new ArrayList<>(bytes.length);
            // Unsigned byte back to 0..1: 128 gives about 0.502.
            for (byte b : bytes) levels.add((b & 0xFF) / 255f);
            return levels;
        } catch (Throwable e) {
            return null;
        }
    }

    public static void remember(String identity, List<Float> levels) {
        // The map is access-ordered, so even get reorders it; every access needs this lock.
        synchronized (inMemory) {
            inMemory.put(identity, levels);
        }
    }

    /** What is held in memory, without asking the disk. */
    public static List<Float> remembered(String identity) {
        synchronized (inMemory) {
            return inMemory.get(identity);
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
