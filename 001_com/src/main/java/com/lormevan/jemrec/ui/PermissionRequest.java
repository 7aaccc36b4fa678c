package com.lormevan.jemrec.ui;

/**
 * Holds the start callback and nothing else; the constructor accepts it unchecked.
 */
public final class PermissionRequest {
    public final Playback$$ExternalSyntheticLambda0 start;

    public PermissionRequest(Playback$$ExternalSyntheticLambda0 start) {
        this.start = start;
    }
}
