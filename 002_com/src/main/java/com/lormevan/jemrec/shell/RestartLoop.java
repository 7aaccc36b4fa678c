package com.lormevan.jemrec.shell;

import java.util.function.ToIntFunction;

/**
 * Keeps a capture going: when it fails (its start, or a read that gives an error), it is stopped
 * and made anew, after a wait that doubles from {@link #FIRST_WAIT_MS} up to {@link #LONGEST_WAIT_MS}
 * with each try that fails, until one starts or the loop is stopped. Every step goes through
 * {@link Captures}.
 */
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

    static final long FIRST_WAIT_MS = 100;
    static final long LONGEST_WAIT_MS = 2_000;
    /** No samples for this long and the deliveries count as slow. */
    static final long SLOW_MS = 1_000;

    private final Captures<C> captures;
    private volatile C current;
    /** The current capture failed and is to be made anew. */
    private volatile boolean failed;
    private volatile boolean stopped;
    private volatile long lastDeliveredAt;

    RestartLoop(C first, Captures<C> captures) {
        this.current = first;
        this.captures = captures;
    }

    C current() {
        return current;
    }

    /** The first capture would not start: the next read makes it anew. */
    void firstFailed() {
        fail("the capture would not start");
    }

    /** Reads from the current capture; a failed one is made anew first. A read that fails gives 0
     *  once its capture is back, or -1 once the loop is stopped. */
    int read(ToIntFunction<C> reader) {
        if (failed && !restart()) return -1;
        if (stopped) return -1;
        int read = reader.applyAsInt(current);
        if (read > 0) {
            lastDeliveredAt = captures.nowMs();
            captures.delivered(lastDeliveredAt);
            return read;
        }
        if (read < 0 && !stopped) {
            fail("the capture failed (" + read + ")");
            return restart() ? 0 : -1;
        }
        return read;
    }

    private void fail(String what) {
        captures.log(what + "; making it anew", true);
        captures.note(what);
        failed = true;
        captures.stopped(captures.nowMs());
        captures.stopFailed(current);
    }

    /** Makes captures until one starts; false when the loop was stopped first. */
    private boolean restart() {
        long wait = FIRST_WAIT_MS;
        long from = captures.nowMs();
        try {
            while (!stopped) {
                try {
                    captures.sleep(wait);
                } catch (InterruptedException e) {
                    // A stop wakes the wait.
                    Thread.currentThread().interrupt();
                    return false;
                }
                if (stopped) return false;
                C fresh = captures.make(current);
                try {
                    captures.start(fresh);
                } catch (Exception e) {
                    captures.log("the capture would not start again: " + e.getMessage(), false);
                    captures.stop(fresh);
                    wait = Math.min(wait * 2, LONGEST_WAIT_MS);
                    continue;
                }
                current = fresh;
                if (stopped) {
                    // The stop came while it started, and did not see it.
                    captures.stop(fresh);
                    return false;
                }
                failed = false;
                long gone = captures.nowMs() - from;
                captures.log("the capture is back after " + gone + " ms", false);
                captures.note("the capture was made anew; " + gone + " ms missed");
                captures.back();
                return true;
            }
            return false;
        } finally {
            captures.restartOver();
        }
    }

    void stop() {
        stopped = true;
        captures.stop(current);
    }

    /** When samples were last delivered, in the loop's clock; 0 before any. */
    long lastDeliveredAt() {
        return lastDeliveredAt;
    }

    /** Whether samples have not come for {@link #SLOW_MS} while the loop runs. */
    boolean slow() {
        return !stopped && lastDeliveredAt > 0 && captures.nowMs() - lastDeliveredAt > SLOW_MS;
    }
}
