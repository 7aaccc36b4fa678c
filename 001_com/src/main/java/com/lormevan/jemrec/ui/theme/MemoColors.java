/*
 * Holds eighteen Compose colors, each kept as the raw packed long that a Color value wraps, and
 * gives the set value semantics. The constructor, equals, hashCode and toString all walk the
 * fields in one shared order, from head to lengthInk, which is not the alphabetical order of the
 * field declarations. Two instances are equal exactly when every packed value matches bit for bit,
 * and the hash is built from the same values, so equal sets hash alike. Adding a color means
 * changing all four methods in step, at the same position.
 */
package com.lormevan.jemrec.ui.theme;

import androidx.compose.ui.graphics.Color;

import kotlin.ULong;

public final class MemoColors {
    /**
     * Each field holds a packed Color bit pattern, not an ARGB int, so a plain ARGB number passed
     * in would be read as a different packed value.
     */
    public final long alarm;
    public final long badge;
    public final long badgeInk;
    public final long card;
    public final long cardEdge;
    public final long cardPlaying;
    public final long cardPlayingEdge;
    public final long disc;
    public final long discEdge;
    public final long head;
    public final long idle;
    public final long lengthInk;
    public final long lengthPill;
    public final long offRing;
    public final long ready;
    public final long segment;
    public final long strip;
    public final long track;

    /**
     * Callers passing arguments by position must follow this parameter order, with head first and
     * lengthInk last, not the declaration order above.
     */
    public MemoColors(long head, long disc, long discEdge, long ready, long alarm, long idle,
                      long offRing, long track, long segment, long badge, long badgeInk,
                      long card, long cardEdge, long cardPlaying, long cardPlayingEdge,
                      long strip, long lengthPill, long lengthInk) {
        this.head = head;
        this.disc = disc;
        this.discEdge = discEdge;
        this.ready = ready;
        this.alarm = alarm;
        this.idle = idle;
        this.offRing = offRing;
        this.track = track;
        this.segment = segment;
        this.badge = badge;
        this.badgeInk = badgeInk;
        this.card = card;
        this.cardEdge = cardEdge;
        this.cardPlaying = cardPlaying;
        this.cardPlayingEdge = cardPlayingEdge;
        this.strip = strip;
        this.lengthPill = lengthPill;
        this.lengthInk = lengthInk;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        // The instanceof test also returns false for null, so no separate null check is needed.
        if (!(other instanceof MemoColors)) return false;
        MemoColors that = (MemoColors) other;
        // ULong.equals_impl0 compares the two longs as raw bits, so colors match only when
        // channels and color space encode identically; the chain stops at the first mismatch.
        return ULong.equals_impl0(head, that.head)
            && ULong.equals_impl0(disc, that.disc)
            && ULong.equals_impl0(discEdge, that.discEdge)
            && ULong.equals_impl0(ready, that.ready)
            && ULong.equals_impl0(alarm, that.alarm)
            && ULong.equals_impl0(idle, that.idle)
            && ULong.equals_impl0(offRing, that.offRing)
            && ULong.equals_impl0(track, that.track)
            && ULong.equals_impl0(segment, that.segment)
            && ULong.equals_impl0(badge, that.badge)
            && ULong.equals_impl0(badgeInk, that.badgeInk)
            && ULong.equals_impl0(card, that.card)
            && ULong.equals_impl0(cardEdge, that.cardEdge)
            && ULong.equals_impl0(cardPlaying, that.cardPlaying)
            && ULong.equals_impl0(cardPlayingEdge, that.cardPlayingEdge)
            && ULong.equals_impl0(strip, that.strip)
            && ULong.equals_impl0(lengthPill, that.lengthPill)
            && ULong.equals_impl0(lengthInk, that.lengthInk);
    }

    @Override
    public final int hashCode() {
        // Each step computes result * 31 + next hash, in constructor order. Long.hashCode XORs the
        // high and low 32-bit halves, so a value with high half 0x1 and low half 0x3 gives 0x2.
        // Int overflow wraps silently.
        return ((((((((((((((((Long.hashCode(head) * 31 + Long.hashCode(disc)) * 31 + Long.hashCode(discEdge)) * 31 + Long.hashCode(ready)) * 31 + Long.hashCode(alarm)) * 31 + Long.hashCode(idle)) * 31 + Long.hashCode(offRing)) * 31 + Long.hashCode(track)) * 31 + Long.hashCode(segment)) * 31 + Long.hashCode(badge)) * 31 + Long.hashCode(badgeInk)) * 31 + Long.hashCode(card)) * 31 + Long.hashCode(cardEdge)) * 31 + Long.hashCode(cardPlaying)) * 31 + Long.hashCode(cardPlayingEdge)) * 31 + Long.hashCode(strip)) * 31 + Long.hashCode(lengthPill)) * 31 + Long.hashCode(lengthInk);
    }

    @Override
    public final String toString() {
        // Color.toString_impl formats each packed long as a Color description rather than the raw
        // number.
        return "MemoColors(head=" + Color.toString_impl(head) + ", disc=" + Color.toString_impl(disc) + ", discEdge=" + Color.toString_impl(discEdge) + ", ready=" + Color.toString_impl(ready) + ", alarm=" + Color.toString_impl(alarm) + ", idle=" + Color.toString_impl(idle) + ", offRing=" + Color.toString_impl(offRing) + ", track=" + Color.toString_impl(track) + ", segment=" + Color.toString_impl(segment) + ", badge=" + Color.toString_impl(badge) + ", badgeInk=" + Color.toString_impl(badgeInk) + ", card=" + Color.toString_impl(card) + ", cardEdge=" + Color.toString_impl(cardEdge) + ", cardPlaying=" + Color.toString_impl(cardPlaying) + ", cardPlayingEdge=" + Color.toString_impl(cardPlayingEdge) + ", strip=" + Color.toString_impl(strip) + ", lengthPill=" + Color.toString_impl(lengthPill) + ", lengthInk=" + Color.toString_impl(lengthInk) + ")";
    }

}
