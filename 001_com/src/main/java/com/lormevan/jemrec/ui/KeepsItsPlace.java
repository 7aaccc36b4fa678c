package com.lormevan.jemrec.ui;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.node.ModifierNodeElement;

/**
 The modifier element behind [KeepsItsPlaceNode]. It has no parameters, so
 all instances are equal. */
final class KeepsItsPlace extends ModifierNodeElement {

    public static final KeepsItsPlace INSTANCE = new KeepsItsPlace();

    /**
     * New instances equal INSTANCE, so Compose treats each one as unchanged and skips update.
     */
    public KeepsItsPlace() {}

    @Override
    public Modifier.Node create() {
        return new KeepsItsPlaceNode();
    }

    @Override
    public void update(Modifier.Node node) {
        // No parameters, so the node has nothing to update.
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KeepsItsPlace)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A fixed hash, which keeps hashCode consistent with every instance being equal.
        return -2058852299;
    }

    @Override
    public String toString() {
        return "KeepsItsPlace";
    }
}
