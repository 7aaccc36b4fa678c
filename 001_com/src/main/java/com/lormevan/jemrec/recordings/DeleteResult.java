package com.lormevan.jemrec.recordings;

import android.content.IntentSender;

/** The outcome of trashing, restoring or renaming a recording. */
public interface DeleteResult {

/*
 * The data-free success outcome, which FolderDocument also returns after any successful rename;
 * every Deleted equals every other and shares one fixed hash.
 */
public static final class Deleted implements DeleteResult {
    public static final Deleted INSTANCE = new Deleted();

    @Override
    public final String toString() {
        return "Deleted";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Deleted)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 1680289309;
    }
}

/*
 * Wraps the error behind a failed operation; equality and hash defer to that Throwable, which does
 * not override equals, so two Failed values match only when they hold the same error object.
 */
public static final class Failed implements DeleteResult {
    public Failed(Throwable error) {
        this.error = error;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Failed)) {
            return false;
        }
        Failed failed = (Failed) obj;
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

/*
 * Carries the IntentSender of a consent request; equality and hash defer to the IntentSender,
 * which treats two senders as equal when they represent the same operation from the same package,
 * so request must not be null.
 */
public static final class NeedsConsent implements DeleteResult {
    public NeedsConsent(IntentSender request) {
        this.request = request;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NeedsConsent)) {
            return false;
        }
        NeedsConsent consent = (NeedsConsent) obj;
        return this.request.equals(consent.request);
    }

    @Override
    public final int hashCode() {
        return this.request.hashCode();
    }

    @Override
    public final String toString() {
        return "NeedsConsent(request=" + this.request + ")";
    }

    public final IntentSender request;
}
}
