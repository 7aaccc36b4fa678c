package com.lormevan.jemrec.system;

/**
 * Holds the outcomes of a shell grant.
 */
public abstract class ShellGrant {

/**
 * The result of a shell grant; REFUSED and NOT_GRANTED are separate values.
 */
public enum Outcome { GRANTED, REFUSED, NOT_GRANTED }
}
