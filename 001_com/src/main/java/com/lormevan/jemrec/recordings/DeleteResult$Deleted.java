/*
 * The data-free success outcome, which FolderDocument also returns after any successful rename;
 * every Deleted equals every other and shares one fixed hash.
 */
package com.lormevan.jemrec.recordings;

public final class DeleteResult$Deleted implements DeleteResult {
    public static final DeleteResult$Deleted INSTANCE = new DeleteResult$Deleted();

    @Override
    public final String toString() {
        return "Deleted";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeleteResult$Deleted)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 1680289309;
    }
}
