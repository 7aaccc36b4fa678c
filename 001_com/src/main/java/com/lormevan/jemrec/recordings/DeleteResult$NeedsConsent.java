/*
 * Carries the IntentSender of a consent request; equality and hash defer to the IntentSender,
 * which treats two senders as equal when they represent the same operation from the same package,
 * so request must not be null.
 */
package com.lormevan.jemrec.recordings;

import android.content.IntentSender;

public final class DeleteResult$NeedsConsent implements DeleteResult {
    public DeleteResult$NeedsConsent(IntentSender request) {
        this.request = request;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeleteResult$NeedsConsent)) {
            return false;
        }
        DeleteResult$NeedsConsent consent = (DeleteResult$NeedsConsent) obj;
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
