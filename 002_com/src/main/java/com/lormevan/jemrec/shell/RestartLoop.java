package com.lormevan.jemrec.shell;

import java.util.function.ToIntFunction;

/** Keeps a capture going, making it anew when it fails. The restarting comes with the issue "The
 *  daemon records a call"; until then the first capture is read as it is. */
final class RestartLoop<C> {
    interface Captures<C> {
        C make(C previous);

        void start(C capture) throws Exception;

        void stop(C capture);

        void sleep(long ms) throws InterruptedException;

        void log(String what, boolean error);

        void note(String why);

        long nowMs();

        void stopFailed(C capture);

        void restartOver();

        void stopped(long ms);

        void delivered(long elapsedMs);

        void back();
    }

    private final C first;
    private final Captures<C> captures;

    RestartLoop(C first, Captures<C> captures) {
        this.first = first;
        this.captures = captures;
    }

    C current() {
        return first;
    }

    void firstFailed() {
        captures.log("the capture failed and is not made anew in this build", true);
    }

    int read(ToIntFunction<C> reader) {
        return reader.applyAsInt(first);
    }

    void stop() {
        captures.stop(first);
    }

    long lastDeliveredAt() {
        return 0;
    }

    boolean slow() {
        return false;
    }
}
