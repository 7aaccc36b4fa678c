package com.lormevan.jemrec.ui;

import com.lormevan.jemrec.recordings.Waveforms;

import java.util.List;

import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

/**
 Remembers the loudest level under each bar, recomputed only when the
 number of bars changes. */
public final class BarLoudness {

    public final List levels;
    public float[] loudest;

    /**
     The bar count the last pass was made for; -1 before the first. */
    public int count;

    public BarLoudness(List levels) {
        this.levels = levels;
        this.count = -1;
        this.loudest = new float[0];
    }

    /** The loudest level under each of [bars] bars; the old array while [bars] is unchanged. */
    public float[] of(int bars) {
        // Recomputes only when the bar count changes. A change to [levels] with the same count
        // keeps returning the old array.
        if (bars != count) {
            float[] fresh = new float[bars];
            int b = 0;
            for (; b < bars; b++) {
                // Starting at 0 means a bar of only negative levels shows as 0.
                float top = 0f;
                int size = levels.size();
                // With no levels, every bar stays 0. Long maths keeps b * size from overflowing.
                // For example, 10 levels over 4 bars give the ranges 0-2, 2-5, 5-7 and 7-10.
                if (!levels.isEmpty()) {
                    Object[] decoding = Waveforms.INSTANCE.getDecoding();

                    // Each bar covers at least one level.
                    int start = (int) ((long) b * size / bars);
                    int end = (int) ((long) (b + 1) * size / bars);
                    // With more bars than levels, say 2 levels over 4 bars, bar 0 spans 0-0 and is
                    // widened to one level. The clamp keeps the last end at size.
                    if (end <= start) end = start + 1;
                    if (end > size) end = size;
                    IntProgression progression = RangesKt.until(start, end);
                    int k = progression.getFirst();
                    int letter = progression.getLast();
                    if (k <= letter) for (;;) {
                        float value = ((Number) levels.get(k)).floatValue();
                        top = Math.max(top, value);
                        if (k == letter) break;
                        k += 1;
                    }
                }
                fresh[b] = top;
            }
            loudest = fresh;
            count = bars;
        }
        return loudest;
    }


}
