package com.lormevan.jemrec.answering;

/**
 * Singleton outcome; equals accepts any instance, so comparisons need not rely on identity.
 */
public final class Greeting$Take$Silent implements Greeting$Take {
    public static final Greeting$Take$Silent INSTANCE = new Greeting$Take$Silent();

    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof Greeting$Take$Silent);
    }

    public final int hashCode() {
        return 961781651;
    }

    public final String toString() {
        return "Silent";
    }
}
