/*
 * Numbers audio packets in 20 ms steps, one call to next per packet, with state carried from call
 * to call. When a time can be derived, either from a fixed offset and start or relative to the
 * first packet's timestamp, the number follows that time. A jump of more than 25 slots beyond the
 * usual lead is counted in gaps and lostMs. Without a time, each packet gets the previous number
 * plus one.
 */
package com.lormevan.jemrec.audio;

public final class PacketClock {
    public final Long offset;
    public final boolean fromFirst;
    public final long start;
    public long baseline = 0;
    public Long firstMs = null;
    public long last = -1;
    public int gaps = 0;
    public long lostMs = 0;
    public long firstPtsUs = -1;

    public PacketClock(long start, Long offset, boolean fromFirst) {
        this.start = start;
        this.offset = offset;
        this.fromFirst = fromFirst;
    }

    // Maps a packet timestamp to a 20 ms packet sequence number, bridging gaps of more than 25 packets
    public final long next(long ptsUs) {
        long seq = this.last + 1;
        Long ms;
        Long offset = this.offset;
        if (offset != null) {
            ms = offset + ptsUs / 1000 - this.start;
        } else if (this.fromFirst) {
            if (this.firstPtsUs < 0) {
                this.firstPtsUs = ptsUs;
            }
            ms = (ptsUs - this.firstPtsUs) / 1000;
        } else {
            ms = null;
        }
        // Only accept times within the first 12 hours
        if (ms != null && (0 > ms || ms >= 43200001L)) {
            ms = null;
        }
        if (ms != null) {
            long slot = ms / 20;
            if (this.last < 0) {
                this.firstMs = ms;
                // For the first timed packet seq is 0, so drift equals its slot. For example, 300
                // ms gives slot 15, which is kept as the baseline; 600 ms gives slot 30, which is
                // over 25, so counting restarts at 30 with baseline 0.
                long drift = slot - seq;
                if (drift > 25) {
                    this.baseline = 0;
                    seq = slot;
                } else {
                    this.baseline = drift;
                }
            } else {
                long drift = slot - seq;
                // Example: with baseline 15 and seq 100, a packet at 2900 ms has slot 145 and
                // drift 45, which is 30 over the baseline. So 30 packets (600 ms) count as lost
                // and seq becomes 130.
                if (drift - this.baseline > 25) {
                    long missing = drift - this.baseline;
                    this.gaps++;
                    this.lostMs += 20 * missing;
                    seq += missing;
                } else {
                    // The baseline only shrinks, following the smallest lead of clock slot over
                    // count.
                    this.baseline = Math.min(this.baseline, drift);
                }
            }
        }
        this.last = seq;
        return seq;
    }
}
