package com.lormevan.jemrec.audio;

import android.media.MediaExtractor;

import androidx.lifecycle.WeakReference;
import androidx.media3.session.MediaSessionStub$$ExternalSyntheticLambda8;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.math.MathKt;

/* reads opus packets one by one and joins runs of single-frame packets of the same configuration
into one multi-frame packet, as long as it stays within 120 ms, 48 frames and the byte limit asked for. */
public final class Joining implements Input {

    public final WeakReference packets;

    /* packets at or after this time are not read. */
    public final long untilUs;

    /* sizes of the packets joined into the current chunk, each with its own TOC byte. */
    public final int[] sizes = new int[48];
    /* size of a packet read but not joined; it waits at the start of {@code read} for the next call. */
    public int held;
    /* the time of the held packet. */
    public long heldAtUs;
    /**
     * 64 KiB: the first packet sits at offset 0 and each joined one right after the previous; a
     * packet that would not fit there stays unread.
     */
    public final ByteBuffer read = ByteBuffer.allocate(1 << 16);
    public ByteBuffer into = ByteBuffer.allocate(0);

    public Joining(WeakReference packets, long untilUs) {
        this.packets = packets;
        this.untilUs = untilUs;
    }

    @Override
    public boolean next(Chunk into, int maxBytes) {
        MediaExtractor packets = (MediaExtractor) this.packets.delegate;
        long atUs;
        // A held packet was already moved to offset 0 of the read buffer at the end of the
        // previous call.
        if (held > 0) {
            sizes[0] = held;
            atUs = heldAtUs;
            held = 0;
        } else {
            atUs = packets.getSampleTime();
            int first = readAt(0);
            if (first < 0) {
                return false;
            }
            sizes[0] = first;
        }
        byte[] parts = read.array();
        byte toc = parts[0];
        int size = sizes[0];
        // The top five TOC bits; for example TOC 0x78 gives config 15, 20 ms frames, 8 units, and
        // 48 units make 120 ms.
        int config = (toc & 0xff) >> 3;
        // the length of one frame in 2.5 ms units, taken from the opus configuration
        int duration;
        if (config < 12) {
            duration = (new int[]{4, 8, 16, 24})[config & 3];
        } else if (config < 16) {
            duration = (new int[]{4, 8})[config & 1];
        } else {
            duration = (new int[]{1, 2, 4, 8})[config & 3];
        }
        // room the joined packet may need: two header bytes, the frames and up to two length bytes each
        int length = size + 3;
        int count = 1;
        // Only a one-frame packet (code 0) with at least its TOC and one data byte can start a
        // join; anything else goes out as read, with nothing held.
        if (size >= 2 && (toc & 3) == 0) {
            while (true) {
                // Taken before readAt advances, so a held packet keeps its own start time.
                long beforeUs = packets.getSampleTime();
                int frame = readAt(size);
                // End of input or no room in the read buffer; a packet too big to fit is not
                // consumed and is read at offset 0 on the next call.
                if (frame < 0) {
                    size = 0;
                    break;
                }
                byte next = parts[size];
                // Equal top six bits mean the same config and stereo flag; the limits keep to 48
                // frames, 120 ms and maxBytes.
                if (frame >= 2 && (next & 3) == 0
                        && (next & 252) == (toc & 252)
                        && count < sizes.length
                        && MathKt.frameUnits(next) + duration <= 48
                        && length + frame + 1 <= maxBytes) {
                    sizes[count++] = frame;
                    size += frame;
                    duration += MathKt.frameUnits(next);
                    length += frame + 1;
                    continue;
                }
                // This packet is already in the read buffer at offset size; it is moved to the
                // front below and starts the next chunk.
                held = frame;
                heldAtUs = beforeUs;
                break;
            }
        } else {
            size = 0;
        }
        // The chunk's array is grown only when too small, and rewrapped only when it changed.
        byte[] area = into.bytes;
        if (area.length < length) {
            area = new byte[length];
            into.bytes = area;
        }
        if (this.into.array() != area) {
            this.into = ByteBuffer.wrap(area);
        }
        ((Buffer) this.into).clear();
        ByteBuffer out = this.into;
        // Every path above leaves count at least 1.
        if (count <= 0) {
            MediaSessionStub$$ExternalSyntheticLambda8.m("Failed requirement.");
            return false;
        }
        // A lone packet is copied with its own TOC, whatever its frame code.
        if (count == 1) {
            out.put(parts, 0, sizes[0]);
        } else {
            boolean same = true;
            for (int i = 1; i < count; i++) {
                if (sizes[i] != sizes[0]) {
                    same = false;
                }
            }
            // code 3 header: the shared TOC, then the frame count with the VBR bit when sizes differ
            out.put((byte) (parts[0] & 252 | 3));
            // Up to 48 frames fit in the low six bits; bit 7 is the VBR flag.
            out.put((byte) (count | (same ? 0 : 128)));
            if (!same) {
                // Lengths of every frame but the last, without their TOC bytes; the last one is
                // implied. For example, 300 is written as 252 and then 12, since 252 + 4 × 12 =
                // 300.
                for (int i = 0; i < count - 1; i++) {
                    int frameLength = sizes[i] - 1;
                    if (frameLength < 252) {
                        out.put((byte) frameLength);
                    } else {
                        int low = 252 + (frameLength & 3);
                        out.put((byte) low);
                        out.put((byte) ((frameLength - low) / 4));
                    }
                }
            }
            // the frames follow without their own TOC bytes
            int at = 0;
            for (int i2 = 0; i2 < count; i2++) {
                out.put(parts, at + 1, sizes[i2] - 1);
                at += sizes[i2];
            }
        }
        into.size = this.into.position();
        into.atUs = atUs;
        // The held packet starts at size, after the joined ones.
        if (held > 0) {
            System.arraycopy(parts, size, parts, 0, held);
        }
        return true;
    }

    /* reads the next packet into {@code read} at {@code offset}; -1 when none is left before
    {@code untilUs} or it would not fit after {@code offset}. */
    public int readAt(int offset) {
        MediaExtractor packets = (MediaExtractor) this.packets.delegate;
        long at = packets.getSampleTime();
        if (at < 0 || at >= untilUs) {
            return -1;
        }
        ByteBuffer into = read;
        // The size is checked before reading, so a packet that will not fit after earlier ones is
        // left unread.
        if (offset > 0 && packets.getSampleSize() > into.capacity() - offset) {
            return -1;
        }
        int size = packets.readSampleData(into, offset);
        if (size < 0) {
            return -1;
        }
        packets.advance();
        return size;
    }
}
