/*
 * A stateless singleton with no members of its own, reached through INSTANCE.
 */
package com.lormevan.jemrec.recordings;

public final class FolderAccess {
    public static final FolderAccess INSTANCE = new FolderAccess();
}
