package com.ixdelin.scrcpy.audio;

import java.util.ArrayDeque;

/**
 * Associates play times with capture times: given the timestamp a packet was
 * captured at, it finds the play time of the frame at that instant among the
 * buffered chunks.
 */
public final class CaptureTimes {
    /** {@link #captured} result with no capture time (yet). */
    public static final long UNKNOWN = Long.MIN_VALUE;

    // each buffered chunk's position in the input frame stream and its
    // presentation time, as {framePos, pts} pairs
    private final ArrayDeque<long[]> chunks = new ArrayDeque<>();
    private final int rate;
    private long framesQueued;
    // the first packet timestamp: the capture stamps are expressed relative to it
    private long firstPacketUs = ChunkStamps.NO_STAMP;

    public CaptureTimes(int rate) {
        this.rate = rate;
    }

    /** We are going to encode 'frames' more frames, to be presented at 'pts'. */
    public synchronized void queued(long frames, long pts) {
        if (frames <= 0) {
            // a chunk without any frame advances no stream position
            return;
        }
        // Each entry holds the chunk's first frame position, so entries stay sorted by position.
        chunks.addLast(new long[] {framesQueued, pts});
        framesQueued += frames;
    }

    /**
     * Returns the play time of the frame at the given packet timestamp, or
     * {@code defaultTime} if unknown. Also forgets all chunks treated before.
     */
    public synchronized long captured(long packetDisplayTimeUs, long defaultTime) {
        // The first packet defines frame 0, even when no chunk is queued yet.
        if (firstPacketUs == ChunkStamps.NO_STAMP) {
            firstPacketUs = packetDisplayTimeUs;
        }
        long[] chunk = chunks.pollFirst();
        if (chunk == null) {
            return defaultTime;
        }
        // the frame being presented now
        long frame = ((packetDisplayTimeUs - firstPacketUs) * rate) / 1_000_000L;
        // drop all chunks treated up to now
        for (long[] next; (next = chunks.peekFirst()) != null && next[0] <= frame;) {
            chunk = chunks.pollFirst();
        }
        // The last chunk starting at or before the frame is put back, since later packets may
        // still fall in it. At 48000 Hz, a packet 10000 us after the first maps to frame 480, and
        // a chunk starting at frame 0 gives its pts + 10000.
        chunks.addFirst(chunk);
        // a chunk without a presentation time has no play time to map to
        return chunk[1] != ChunkStamps.NO_STAMP ? chunk[1] + ((frame - chunk[0]) * 1_000_000L) / rate : defaultTime;
    }
}
