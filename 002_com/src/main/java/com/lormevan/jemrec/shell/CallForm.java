package com.lormevan.jemrec.shell;

/**
 * The form the call's audio is recorded in.
 *
 * <p>A client that asks for nothing is recorded in stereo.
 */
enum CallForm {
    STEREO("stereo"), MONO("mono");

    /** The form currently chosen. */
    static volatile CallForm current = CallForm.STEREO;
    final String wire;

    CallForm(String wire) {
        this.wire = wire;
    }

    /** The form a string asks for, or null for one nobody knows. */
    static CallForm parse(String asked) {
        if (asked == null) {
            return null;
        }
        // Trimmed but case-sensitive: " mono " gives MONO, while "Mono" gives null.
        String asking = asked.trim();
        for (CallForm form : values()) {
            if (form.wire.equals(asking)) {
                return form;
            }
        }
        return null;
    }

    /** The form a string asks for, or the fallback when it names none. */
    static CallForm from(String asked, CallForm deflt) {
        CallForm form = parse(asked);
        return form == null ? deflt : form;
    }
}
