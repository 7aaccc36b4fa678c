/*
 * Wraps the error behind a failed operation; equality and hash defer to that Throwable, which does
 * not override equals, so two Failed values match only when they hold the same error object.
 */
package com.lormevan.jemrec.recordings;

public final class DeleteResult$Failed implements DeleteResult {
    public DeleteResult$Failed(Throwable error) {
        this.error = error;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeleteResult$Failed)) {
            return false;
        }
        DeleteResult$Failed failed = (DeleteResult$Failed) obj;
        return this.error.equals(failed.error);
    }

    @Override
    public final int hashCode() {
        return this.error.hashCode();
    }

    @Override
    public final String toString() {
        return "Failed(error=" + this.error + ")";
    }

    public final Throwable error;
}
