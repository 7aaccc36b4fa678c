package com.ixdelin.scrcpy.device;

import android.media.MediaCodec;

import com.ixdelin.scrcpy.audio.AudioCodec;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Where encoded packets are written, with or without codec and frame headers: the codec id as four
 * ASCII characters first, then each packet behind a 12-byte header, a big-endian 64-bit word (the
 * timestamp in its low 61 bits, bit 62 for codec config, bit 61 for a key frame) and a big-endian
 * 32-bit length.
 */
public final class Streamer {
    private static final long PACKET_FLAG_CONFIG = 1L << 62;
    private static final long PACKET_FLAG_KEY_FRAME = 1L << 61;

    private static final byte[] OPUS_HEAD = "OpusHead".getBytes(StandardCharsets.US_ASCII);
    /** Android's Opus encoder wraps its OpusHead in marked sections; this marks the head's. */
    private static final byte[] OPUS_HEADER_MARKER = "AOPUSHDR".getBytes(StandardCharsets.US_ASCII);

    private final FileDescriptor fd;
    private final AudioCodec codec;
    private final boolean sendCodecMeta;
    private final boolean sendFrameMeta;
    // Plain stream writes: an interrupted writer does not close the descriptor as a channel would.
    private final FileOutputStream out;
    private final ByteBuffer header = ByteBuffer.allocate(12);

    public Streamer(FileDescriptor fd, AudioCodec codec, boolean sendCodecMeta, boolean sendFrameMeta) {
        this.fd = fd;
        this.codec = codec;
        this.sendCodecMeta = sendCodecMeta;
        this.sendFrameMeta = sendFrameMeta;
        this.out = new FileOutputStream(fd);
    }

    public AudioCodec getCodec() {
        return codec;
    }

    /** The codec id, when codec meta is sent. */
    public void writeAudioHeader() throws IOException {
        if (sendCodecMeta) {
            byte[] id = Arrays.copyOf(codec.getId().getBytes(StandardCharsets.US_ASCII), 4);
            for (int i = codec.getId().length(); i < 4; i++) id[i] = ' ';
            out.write(id);
        }
    }

    public void writePacket(ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
        boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        writePacket(buffer, info.presentationTimeUs, config, keyFrame);
    }

    public void writePacket(ByteBuffer buffer, long pts, boolean config, boolean keyFrame) throws IOException {
        if (config && codec == AudioCodec.OPUS) {
            buffer = opusHead(buffer);
        }
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        if (sendFrameMeta) {
            header.clear();
            header.order(ByteOrder.BIG_ENDIAN);
            header.putLong((config ? PACKET_FLAG_CONFIG : pts) | (keyFrame ? PACKET_FLAG_KEY_FRAME : 0));
            header.putInt(data.length);
            out.write(header.array(), 0, 12);
        }
        out.write(data);
    }

    /** The OpusHead alone, out of the config packet the encoder gave. */
    private static ByteBuffer opusHead(ByteBuffer config) {
        if (startsWith(config, OPUS_HEAD)) {
            return config;
        }
        if (!startsWith(config, OPUS_HEADER_MARKER) || config.remaining() < 16) {
            throw new IllegalArgumentException("the Opus config packet holds no OpusHead");
        }
        // The marker is followed by the head's length, 64-bit little-endian, then the head.
        long length = config.duplicate().order(ByteOrder.LITTLE_ENDIAN).getLong(config.position() + 8);
        if (length < OPUS_HEAD.length || length > config.remaining() - 16) {
            throw new IllegalArgumentException("the Opus config packet's head has a bad length " + length);
        }
        ByteBuffer head = config.duplicate();
        head.position(config.position() + 16);
        head.limit(head.position() + (int) length);
        return head;
    }

    private static boolean startsWith(ByteBuffer buffer, byte[] prefix) {
        if (buffer.remaining() < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (buffer.get(buffer.position() + i) != prefix[i]) return false;
        }
        return true;
    }
}
