package com.lormevan.jemrec.audio;

/* a source of compressed packets. */
public interface Input {

    /* put the next packet into {@code into}, growing its bytes when it needs to;
    {@code maxBytes} bounds a packet joined from several. False when they are all out. */
    boolean next(Chunk into, int maxBytes);
}
