package com.ixdelin.scrcpy.audio;

import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaCodec;

import com.ixdelin.scrcpy.util.Ln;

import java.nio.ByteBuffer;

/**
 * Reads chunks from an already-prepared {@link AudioRecord}, stamped from the
 * recorder's {@link AudioTimestamp} (monotonic clock) when available, or from
 * the arrival time otherwise.
 */
public class AudioRecordReader {
    /**
     * 2 bytes x 2 channels x 48000 Hz = 192000 bytes per second, so a full 4096-byte read lasts
     * 21333 us.
     */
    private static final int BYTES_PER_SECOND = 2 * 2 * 48000; // PCM16 stereo

    private final AudioRecord recorder;
    private final AudioTimestamp timestamp = new AudioTimestamp();
    private final ChunkStamps stamps = new ChunkStamps(48000);
    private long framesRead;

    public AudioRecordReader(AudioRecord recorder) {
        this.recorder = recorder;
    }

    public int read(ByteBuffer outDirectBuffer, MediaCodec.BufferInfo outBufferInfo) {
        int read = recorder.read(outDirectBuffer, 4096);
        // Errors and empty reads return before the frame count or outBufferInfo change.
        if (read <= 0) {
            return read;
        }
        boolean hasHardwareStamp = recorder.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC)
                == AudioRecord.SUCCESS;
        // The hardware position is compared to the number of frames read so far
        // to compute the time of the first frame of this chunk
        long pts = stamps.next(hasHardwareStamp ? timestamp.nanoTime : Long.MIN_VALUE,
            hasHardwareStamp ? timestamp.framePosition : 0, framesRead, 48000, System.nanoTime() / 1000,
            ChunkStamps.durationUs(read, BYTES_PER_SECOND));
        // Counted only after stamping, because ChunkStamps expects the frames returned before this
        // chunk; 4096 bytes add 1024 frames.
        framesRead += read / 4; // 2 bytes * 2 interleaved channels
        if (stamps.tookFirstGuess()) {
            Ln.w("Could not get initial audio timestamp");
        }

        outBufferInfo.set(0, read, pts, 0);
        return read;
    }
}
