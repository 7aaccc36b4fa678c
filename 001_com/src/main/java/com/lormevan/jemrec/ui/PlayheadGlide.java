/*
 * Mutable holder with no methods; callers read and write its fields directly.
 */
package com.lormevan.jemrec.ui;

public final class PlayheadGlide {
    public long frameAt;
    public float head;
    public int lastReading;
    public int sought;
    public long soughtAt;
}
