package com.lormevan.jemrec.shell;

/** The bit rate recordings are encoded at, as the app chose it. */
final class Quality {
    private Quality() {}

    static volatile int bitRate = 64_000;

    /** The bit rate asked for, or {@code fallback} when the request is none the encoder takes. */
    static int from(String asked, int fallback) {
        try {
            int rate = Integer.parseInt(asked.trim());
            return rate >= 6_000 && rate <= 510_000 ? rate : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String words(int bitRate) {
        return bitRate / 1000 + " kbit/s";
    }
}
