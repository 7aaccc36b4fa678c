/*
 * Holds four independent flags, setUp, switchOn, recorded and recorderGone, as one immutable
 * value; equality checks all four and toString prints each, so two Gates match only when every
 * flag agrees.
 */
package com.lormevan.jemrec.recorder;

public final class Gates {
    public Gates(boolean setUp, boolean switchOn, boolean recorded, boolean recorderGone) {
        this.setUp = setUp;
        this.switchOn = switchOn;
        this.recorded = recorded;
        this.recorderGone = recorderGone;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Gates)) {
            return false;
        }
        Gates gates = (Gates) obj;
        if (this.setUp != gates.setUp) {
            return false;
        }
        if (this.switchOn != gates.switchOn) {
            return false;
        }
        if (this.recorded != gates.recorded) {
            return false;
        }
        return this.recorderGone == gates.recorderGone;
    }

    @Override
    public final int hashCode() {
        // The hash draws on all four flags, seeded by setUp times 31 and ending with recorderGone
        // added; it must stay in step with equals, which compares the same four.
        return Boolean.hashCode(this.recorderGone) + ((((Boolean.hashCode(this.setUp) * 31) + Boolean.hashCode(this.switchOn)) * 31) + Boolean.hashCode(this.recorded)) * 31;
    }

    @Override
    public final String toString() {
        return "Gates(setUp=" + this.setUp + ", switchOn=" + this.switchOn + ", recorded=" + this.recorded + ", recorderGone=" + this.recorderGone + ")";
    }

    public final boolean setUp;
    public final boolean switchOn;
    public final boolean recorded;
    public final boolean recorderGone;
}
