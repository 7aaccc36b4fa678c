/*
 * Stand-in for the phone's MediaExtractor (a Robolectric shadow), for Ogg Opus files only: it reads
 * the file's pages and hands out its Opus packets one sample at a time, with their times, as the
 * platform's extractor does. Robolectric's own MediaExtractor shadow reads no container.
 */
package stubs.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class OggOpusExtractor {

    private final List<byte[]> packets = new ArrayList<>();
    private final List<Long> timesUs = new ArrayList<>();
    private MediaFormat format;
    private boolean selected;
    private int at;

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        byte[] file;
        try (InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            file = in.readAllBytes();
        }
        read(file);
    }

    /** Splits the pages into packets: OpusHead, OpusTags, then the audio, timed from their TOC bytes. */
    private void read(byte[] file) throws IOException {
        List<byte[]> all = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        long lastGranule = 0;
        int p = 0;
        while (p + 27 <= file.length) {
            if (file[p] != 'O' || file[p + 1] != 'g' || file[p + 2] != 'g' || file[p + 3] != 'S') throw new IOException("not an Ogg page at " + p);
            long granule = 0;
            for (int i = 7; i >= 0; i--) granule = (granule << 8) | (file[p + 6 + i] & 0xff);
            if (granule > 0) lastGranule = granule;
            int segments = file[p + 26] & 0xff;
            int body = p + 27 + segments;
            for (int s = 0; s < segments; s++) {
                int n = file[p + 27 + s] & 0xff;
                packet.write(file, body, n);
                body += n;
                if (n < 255) { all.add(packet.toByteArray()); packet.reset(); }
            }
            p = body;
        }
        if (all.size() < 2 || !new String(all.get(0), 0, 8).equals("OpusHead")) throw new IOException("not Ogg Opus");
        byte[] head = all.get(0);
        int channels = head[9] & 0xff;
        int preSkip = (head[10] & 0xff) | (head[11] & 0xff) << 8;
        long samples = 0;
        for (int i = 2; i < all.size(); i++) {
            byte[] audio = all.get(i);
            if (audio.length == 0) continue;
            packets.add(audio);
            timesUs.add(samples * 1_000_000L / 48_000L);
            samples += samplesOf(audio);
        }
        format = MediaFormat.createAudioFormat("audio/opus", 48_000, channels);
        format.setLong(MediaFormat.KEY_DURATION, Math.max(0, lastGranule - preSkip) * 1_000_000L / 48_000L);
        // Only csd-0 is set here, while MediaExtractor's Opus format also carries csd-1 and csd-2,
        // the codec delay and seek pre-roll in nanoseconds.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(head));
    }

    /** Samples at 48 kHz in one packet, from its TOC byte and frame count (RFC 6716, 3.1). */
    static int samplesOf(byte[] packet) {
        int config = (packet[0] & 0xff) >> 3;
        int units = config < 12 ? new int[] {4, 8, 16, 24}[config & 3]
                : config < 16 ? new int[] {4, 8}[config & 1] : new int[] {1, 2, 4, 8}[config & 3];
        int code = packet[0] & 3;
        int frames = code == 0 ? 1 : code < 3 ? 2 : packet.length > 1 ? packet[1] & 0x3f : 0;
        return frames * units * 120;
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (format == null || index != 0) throw new ArrayIndexOutOfBoundsException(index);
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = index == 0;
    }

    /**
     * The mode is ignored, so SEEK_TO_NEXT_SYNC also lands at or before the time, where
     * MediaExtractor would take the sample at or after it.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Every Opus packet can start decoding, so the packet at or before the time is taken.
        int i = 0;
        while (i + 1 < timesUs.size() && timesUs.get(i + 1) <= timeUs) i++;
        at = i;
    }

    @Implementation
    protected long getSampleTime() {
        return selected && at < packets.size() ? timesUs.get(at) : -1;
    }

    @Implementation
    protected long getSampleSize() {
        return selected && at < packets.size() ? packets.get(at).length : -1;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || at >= packets.size()) return -1;
        byte[] packet = packets.get(at);
        ByteBuffer into = buffer.duplicate();
        into.position(offset);
        into.put(packet);
        return packet.length;
    }

    @Implementation
    protected boolean advance() {
        if (!selected || at >= packets.size()) return false;
        at++;
        return at < packets.size();
    }

    @Implementation
    protected void release() {
        packets.clear();
        timesUs.clear();
        format = null;
    }
}
