package com.lormevan.jemrec.audio;

/* one compressed packet: its bytes, how many of them are used, and when it starts. */
public final class Chunk {
    /**
     * May be longer than size; only the first size bytes belong to the packet, so the array can be
     * reused.
     */
    public byte[] bytes;
    public int size;
    /**
     * Start time in microseconds.
     */
    public long atUs;
}
