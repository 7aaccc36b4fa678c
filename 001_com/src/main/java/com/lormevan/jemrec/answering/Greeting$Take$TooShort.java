package com.lormevan.jemrec.answering;

/**
 * Singleton outcome; equals accepts any instance, so comparisons need not rely on identity.
 */
public final class Greeting$Take$TooShort implements Greeting$Take {
    public static final Greeting$Take$TooShort INSTANCE = new Greeting$Take$TooShort();

    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof Greeting$Take$TooShort);
    }

    public final int hashCode() {
        return -598820026;
    }

    public final String toString() {
        return "TooShort";
    }
}
