package com.lormevan.jemrec.answering;

import java.util.Arrays;

/**
 * A take worth keeping: the raw PCM bytes and their length in seconds.
 */
public final class Greeting$Take$Usable implements Greeting$Take {
    public final byte[] pcm;
    public final double seconds;

    public Greeting$Take$Usable(byte[] pcm, double seconds) {
        this.pcm = pcm;
        this.seconds = seconds;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Greeting$Take$Usable) {
                Greeting$Take$Usable other = (Greeting$Take$Usable) obj;
                if (this.pcm.equals(other.pcm) && Double.compare(this.seconds, other.seconds) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return Double.hashCode(this.seconds) + (Arrays.hashCode(this.pcm) * 31);
    }

    /**
     * Prints every sample byte, so the string grows with the recording.
     */
    public final String toString() {
        return "Usable(pcm=" + Arrays.toString(this.pcm) + ", seconds=" + this.seconds + ")";
    }
}
