/*
 * Holds a single callback that takes a String, with nothing else.
 */
package com.lormevan.jemrec.ui;

public final class PermissionRequest {
    public final kotlin.jvm.functions.Function1<String, kotlin.Unit> start;

    public PermissionRequest(kotlin.jvm.functions.Function1<String, kotlin.Unit> start) {
        this.start = start;
    }
}
