package com.lormevan.jemrec.answering;

/**
 * Outcome of a greeting take: Silent, TooShort or Usable.
 */
public interface Greeting$Take {
}
