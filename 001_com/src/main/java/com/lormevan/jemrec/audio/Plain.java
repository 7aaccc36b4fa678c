package com.lormevan.jemrec.audio;

import android.media.MediaExtractor;

import androidx.compose.ui.input.pointer.util.VelocityTracker1D;
import androidx.lifecycle.WeakReference;
import androidx.media3.common.Timeline;
import androidx.media3.common.audio.AudioProcessor;
import androidx.tracing.Trace;

import java.nio.ByteBuffer;

/* reads one packet at a time, as it is. The same class also serves as a metadata builder
and as a tracker of two position axes. */
public final class Plain implements Input {

    /**
     * Typed as Object because the role depends on the constructor: an extractor reference for
     * reading, a Timeline for metadata, or a VelocityTracker1D per axis. Calling a method of
     * another role throws ClassCastException.
     */
    public Object packets;
    public Object into;
    public long untilUs;

    @Override
    public boolean next(Chunk into, int maxBytes) {
        MediaExtractor packets = (MediaExtractor) ((WeakReference) this.packets).delegate;
        long at = packets.getSampleTime();
        // A negative time means the extractor has no more samples.
        if (at < 0 || at >= untilUs) return false;
        // maxBytes is not used; each packet goes out alone, in an array grown to fit it.
        int size = (int) packets.getSampleSize();
        byte[] into2 = into.bytes;
        if (into2.length < size) {
            into2 = new byte[size];
            into.bytes = into2;
        }
        if (((ByteBuffer) this.into).array() != into2)
            this.into = ByteBuffer.wrap(into2);
        ByteBuffer target = (ByteBuffer) this.into;
        int n = packets.readSampleData(target, 0);
        // Returns false without advancing when nothing was read.
        if (n < 0) return false;
        packets.advance();
        into.size = n;
        into.atUs = at;
        return true;
    }

    /* kind 2 starts a metadata builder over an empty timeline; any other kind tracks positions. */
    public Plain(byte kind) {
        switch (kind) {
            case 2 -> {
                // With into null, build skips the period check.
                untilUs = 0L;
                packets = Timeline.EMPTY;
                into = null;
            }
            default -> {
                packets = new VelocityTracker1D();
                into = new VelocityTracker1D();
            }
        }
    }

    /* the position packs x as float bits in its high 32 bits and y in its low 32 bits. */
    public void addPosition_Uv8p0NA(long timeMs, long position) {
        ((VelocityTracker1D) this.packets).addDataPoint(Float.intBitsToFloat((int) (position >> 32)), timeMs);
        ((VelocityTracker1D) this.into).addDataPoint(Float.intBitsToFloat((int) (position & 0xFFFFFFFFL)), timeMs);
    }

    /* a period set in {@code into} must be in a non-empty timeline before the metadata is built. */
    public AudioProcessor.StreamMetadata build() {
        // The period is checked only when the timeline has periods and a period is set.
        if (!((Timeline) this.packets).isEmpty() && this.into != null) {
            Trace.checkArgument(((Timeline) this.packets).getIndexOfPeriod(this.into) != -1);
        }
        return new AudioProcessor.StreamMetadata(this);
    }

    public Plain(WeakReference packets, long untilUs) {
        this.packets = packets;
        this.untilUs = untilUs;
        // Empty, so the first packet always gets a freshly sized array; the no-argument
        // constructor leaves every field null.
        into = ByteBuffer.allocate(0);
    }

    public Plain() {
    }
}
