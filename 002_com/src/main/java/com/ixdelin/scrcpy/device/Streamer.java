package com.ixdelin.scrcpy.device;

import com.ixdelin.scrcpy.audio.AudioCodec;

import java.io.FileDescriptor;

/** Where encoded packets are written, with or without codec and frame headers. */
public final class Streamer {
    private final FileDescriptor fd;
    private final AudioCodec codec;
    private final boolean sendCodecMeta;
    private final boolean sendFrameMeta;

    public Streamer(FileDescriptor fd, AudioCodec codec, boolean sendCodecMeta, boolean sendFrameMeta) {
        this.fd = fd;
        this.codec = codec;
        this.sendCodecMeta = sendCodecMeta;
        this.sendFrameMeta = sendFrameMeta;
    }

    public AudioCodec getCodec() {
        return codec;
    }
}
