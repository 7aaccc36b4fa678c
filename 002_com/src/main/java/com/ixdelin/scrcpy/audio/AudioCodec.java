package com.ixdelin.scrcpy.audio;

/** The codecs a recording can be encoded with. */
public enum AudioCodec {
    OPUS("audio/opus"),
    RAW("audio/raw");

    private final String mimeType;

    AudioCodec(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
