package com.lormevan.jemrec.shell;

import java.util.concurrent.Executor;
import java.util.function.IntSupplier;

/**
 * Runs each job on the handler, with the id looked up when the job arrived available
 * through {@link #current()} while that job runs.
 */
final class Arrivals implements Executor {
    private final IntSupplier look;
    private final Executor handler;
    private int current = 0;

    Arrivals(IntSupplier look, Executor handler) {
        this.look = look;
        this.handler = handler;
    }

    @Override
    public void execute(Runnable job) {
        // The id is looked up on the submitting thread at arrival, not when the job runs.
        int uid = look.getAsInt();
        handler.execute(() -> {
            current = uid;
            try {
                job.run();
            } finally {
                // Reset even when the job throws, so current() reads 0 between jobs; it is meant
                // to be read from within a job on the handler.
                current = 0;
            }
        });
    }

    int current() {
        return current;
    }
}
