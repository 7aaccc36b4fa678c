/*
 * Bundles twenty-two packed Color longs, a list of hues and two floats, tint and edge, into one
 * value with equality over all twenty-five fields. The long fields, including unknown, are
 * compared bit for bit. The hues list is compared and hashed through its own equals and hashCode,
 * and the two floats through Float.compare and Float.hashCode. The constructor, equals, hashCode
 * and toString visit the fields in the same order as the declarations, so a new field must be
 * added to all four at the same position.
 */
package com.lormevan.jemrec.ui.theme;

import androidx.compose.ui.graphics.Color;

import java.util.List;

import kotlin.ULong;

public final class MultitrackColors {
    public final long panel;
    public final long line;
    public final long text;
    public final long soft;
    public final long muted;
    public final long faint;
    public final long ring;
    public final long disc;
    public final long recOn;
    public final long recOff;
    public final long armed;
    public final long off;
    public final long cannot;
    public final long ledOn;
    public final long ledOff;
    public final long marker;
    public final long lane;
    public final long lanePlaying;
    public final long key;
    public final long keyInk;
    public final long control;
    /**
     * The raw List is stored as passed, without copying. equals and hashCode call methods on it,
     * so it must not be null, and if the caller later changes the list, this object's hash and
     * equality change with it.
     */
    public final List hues;
    public final long unknown;
    /**
     * tint and edge are kept as given, with no range check, and take part in equality and hashing
     * like the colors.
     */
    public final float tint;
    public final float edge;

    /**
     * Unlike MemoColors, the parameter order here matches the field declaration order, so
     * positional callers can follow the fields top to bottom.
     */
    public MultitrackColors(long panel, long line, long text, long soft, long muted, long faint,
                            long ring, long disc, long recOn, long recOff, long armed, long off,
                            long cannot, long ledOn, long ledOff, long marker, long lane,
                            long lanePlaying, long key, long keyInk, long control, List hues,
                            long unknown, float tint, float edge) {
        this.panel = panel;
        this.line = line;
        this.text = text;
        this.soft = soft;
        this.muted = muted;
        this.faint = faint;
        this.ring = ring;
        this.disc = disc;
        this.recOn = recOn;
        this.recOff = recOff;
        this.armed = armed;
        this.off = off;
        this.cannot = cannot;
        this.ledOn = ledOn;
        this.ledOff = ledOff;
        this.marker = marker;
        this.lane = lane;
        this.lanePlaying = lanePlaying;
        this.key = key;
        this.keyInk = keyInk;
        this.control = control;
        this.hues = hues;
        this.unknown = unknown;
        this.tint = tint;
        this.edge = edge;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MultitrackColors)) return false;
        MultitrackColors that = (MultitrackColors) other;
        // The color longs are compared as raw bits. hues uses List.equals, which needs the same
        // elements in the same order. Float.compare treats NaN as equal to NaN and 0.0f as unequal
        // to -0.0f, which keeps equals consistent with Float.hashCode.
        return ULong.equals_impl0(panel, that.panel)
            && ULong.equals_impl0(line, that.line)
            && ULong.equals_impl0(text, that.text)
            && ULong.equals_impl0(soft, that.soft)
            && ULong.equals_impl0(muted, that.muted)
            && ULong.equals_impl0(faint, that.faint)
            && ULong.equals_impl0(ring, that.ring)
            && ULong.equals_impl0(disc, that.disc)
            && ULong.equals_impl0(recOn, that.recOn)
            && ULong.equals_impl0(recOff, that.recOff)
            && ULong.equals_impl0(armed, that.armed)
            && ULong.equals_impl0(off, that.off)
            && ULong.equals_impl0(cannot, that.cannot)
            && ULong.equals_impl0(ledOn, that.ledOn)
            && ULong.equals_impl0(ledOff, that.ledOff)
            && ULong.equals_impl0(marker, that.marker)
            && ULong.equals_impl0(lane, that.lane)
            && ULong.equals_impl0(lanePlaying, that.lanePlaying)
            && ULong.equals_impl0(key, that.key)
            && ULong.equals_impl0(keyInk, that.keyInk)
            && ULong.equals_impl0(control, that.control)
            && hues.equals(that.hues)
            && ULong.equals_impl0(unknown, that.unknown)
            && Float.compare(this.tint, that.tint) == 0
            && Float.compare(this.edge, that.edge) == 0;
    }

    @Override
    public final int hashCode() {
        // The hash is seeded with panel and then folded as result * 31 + next hash for each field
        // in declaration order; int overflow wraps without error.
        int result = Long.hashCode(panel);
        result = result * 31 + Long.hashCode(line);
        result = result * 31 + Long.hashCode(text);
        result = result * 31 + Long.hashCode(soft);
        result = result * 31 + Long.hashCode(muted);
        result = result * 31 + Long.hashCode(faint);
        result = result * 31 + Long.hashCode(ring);
        result = result * 31 + Long.hashCode(disc);
        result = result * 31 + Long.hashCode(recOn);
        result = result * 31 + Long.hashCode(recOff);
        result = result * 31 + Long.hashCode(armed);
        result = result * 31 + Long.hashCode(off);
        result = result * 31 + Long.hashCode(cannot);
        result = result * 31 + Long.hashCode(ledOn);
        result = result * 31 + Long.hashCode(ledOff);
        result = result * 31 + Long.hashCode(marker);
        result = result * 31 + Long.hashCode(lane);
        result = result * 31 + Long.hashCode(lanePlaying);
        result = result * 31 + Long.hashCode(key);
        result = result * 31 + Long.hashCode(keyInk);
        result = result * 31 + Long.hashCode(control);
        // List.hashCode depends on element order and on each element's hash, so reordering hues
        // changes the result; a null hues throws NullPointerException here.
        result = result * 31 + hues.hashCode();
        result = result * 31 + Long.hashCode(unknown);
        // Float.hashCode works from the float's bit pattern, matching the Float.compare test in
        // equals. For example, 0.0f and -0.0f hash differently, just as they compare unequal.
        result = result * 31 + Float.hashCode(this.tint);
        return result * 31 + Float.hashCode(this.edge);
    }

    @Override
    public final String toString() {
        // hues is printed through the list's own toString, and tint and edge as plain float text;
        // every other field goes through Color.toString_impl.
        return "MultitrackColors(panel=" + Color.toString_impl(panel) + ", line=" + Color.toString_impl(line) + ", text=" + Color.toString_impl(text) + ", soft=" + Color.toString_impl(soft) + ", muted=" + Color.toString_impl(muted) + ", faint=" + Color.toString_impl(faint) + ", ring=" + Color.toString_impl(ring) + ", disc=" + Color.toString_impl(disc) + ", recOn=" + Color.toString_impl(recOn) + ", recOff=" + Color.toString_impl(recOff) + ", armed=" + Color.toString_impl(armed) + ", off=" + Color.toString_impl(off) + ", cannot=" + Color.toString_impl(cannot) + ", ledOn=" + Color.toString_impl(ledOn) + ", ledOff=" + Color.toString_impl(ledOff) + ", marker=" + Color.toString_impl(marker) + ", lane=" + Color.toString_impl(lane) + ", lanePlaying=" + Color.toString_impl(lanePlaying) + ", key=" + Color.toString_impl(key) + ", keyInk=" + Color.toString_impl(keyInk) + ", control=" + Color.toString_impl(control) + ", hues=" + hues + ", unknown=" + Color.toString_impl(unknown) + ", tint=" + this.tint + ", edge=" + this.edge + ")";
    }
}
