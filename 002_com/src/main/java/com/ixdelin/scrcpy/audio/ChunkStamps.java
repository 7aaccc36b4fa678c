package com.ixdelin.scrcpy.audio;

/**
 * Computes one presentation time per chunk from what the capture offers: a
 * hardware timestamp (frame position plus the time it was present at), or,
 * when there is none, the arrival time of the first chunk chained by each
 * chunk's duration.
 */
public final class ChunkStamps {
    /**
     * Equal to Long.MIN_VALUE, so callers passing that value directly also mean no stamp.
     */
    public static final long NO_STAMP = Long.MIN_VALUE;

    private final long oneSampleUs;

    // 0 means no presentation time computed yet
    private long previousPts = 0;
    private long nextPts = 0;
    // whether the first presentation time had to be guessed from the arrival time
    private boolean guessedFirst;

    public ChunkStamps(int sampleRate) {
        // Rounded up so the monotonic step is never zero: 48000 Hz gives 21 us.
        oneSampleUs = (1_000_000L + sampleRate - 1) / sampleRate;
    }

    public static long durationUs(int length, int bytesPerSecond) {
        // Long arithmetic keeps length * 1000000 from overflowing int; the result truncates, so
        // 4096 bytes at 192000 bytes/s give 21333 us.
        return (length * 1_000_000L) / bytesPerSecond;
    }

    /**
     * Returns the next presentation time.
     *
     * @param stampNanoTime   the hardware timestamp in nanoseconds, or
     *                        {@link #NO_STAMP} when the source provides none
     * @param stampFramePos   the stream position of the frame present at
     *                        stampNanoTime; ignored when stampNanoTime is
     *                        {@link #NO_STAMP}
     * @param totalFrames     the number of frames returned before this chunk
     * @param sampleRate      the capture frame rate
     * @param arrivalTimeUs   the arrival time in microseconds, for guesses
     * @param chunkDurationUs the chunk duration in microseconds
     */
    public long next(long stampNanoTime, long stampFramePos, long totalFrames, int sampleRate, long arrivalTimeUs,
            long chunkDurationUs) {
        long pts;
        // Example at 48000 Hz: frame 48000 present at 2 s with 47520 frames read before gives
        // 2000000 - 10000 = 1990000 us.
        if (stampNanoTime != NO_STAMP) {
            // the presentation time of the chunk's first frame, extrapolated
            // from the time at which the frame at stampFramePos was present
            pts = stampNanoTime / 1_000
                - ((stampFramePos - totalFrames) * 1_000_000L) / sampleRate;
        } else {
            if (nextPts == 0) {
                // no anchor at all: anchor at the arrival time
                guessedFirst = true;
                nextPts = arrivalTimeUs;
            }
            // Without a stamp, chunks chain from the previous chunk's end, which may itself come
            // from a hardware stamp.
            pts = nextPts;
        }

        // advance by the samples present in this chunk, for the next chunk
        nextPts = pts + chunkDurationUs;

        // strictly monotonic across chunks
        if (previousPts != 0 && pts < previousPts + oneSampleUs) {
            // Overlapping or out-of-order times are pushed to one sample (21 us at 48000 Hz) after
            // the previous one.
            pts = previousPts + oneSampleUs;
        }
        previousPts = pts;

        return pts;
    }

    /**
     * Whether the first presentation time had to be guessed. Consumes the flag.
     */
    public boolean tookFirstGuess() {
        boolean result = guessedFirst;
        guessedFirst = false;
        return result;
    }
}
