/*
 * Holds a text and a nothing flag. Two constructors take the same pair in either order, and the
 * text-only constructor sets nothing to false.
 */
package com.lormevan.jemrec.ui;

public final class RulesSummary {
    public final boolean nothing;
    public final String text;

    public RulesSummary(String text, boolean nothing) {
        this.text = text;
        this.nothing = nothing;
    }

    public RulesSummary(boolean nothing, String text) {
        this.nothing = nothing;
        this.text = text;
    }

    public RulesSummary(String text) {
        this.text = text;
        this.nothing = false;
    }
}
