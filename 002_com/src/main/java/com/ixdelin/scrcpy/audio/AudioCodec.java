package com.ixdelin.scrcpy.audio;

/** The codecs a recording can be encoded with. */
public enum AudioCodec {
    OPUS("opus", "audio/opus"),
    RAW("raw", "audio/raw");

    private final String id;
    private final String mimeType;

    AudioCodec(String id, String mimeType) {
        this.id = id;
        this.mimeType = mimeType;
    }

    /** The codec's name at the head of a stream: four ASCII characters, padded with spaces. */
    public String getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }
}
