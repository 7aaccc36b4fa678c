package com.ixdelin.scrcpy;

/** Work that runs on its own thread until stopped or ended. */
public interface AsyncProcessor {
    interface TerminationListener {
        /** The work ended; {@code fatalError} when it ended by failing. */
        void onTerminated(boolean fatalError);
    }

    void start(TerminationListener listener);

    void stop();

    void join() throws InterruptedException;
}
