package com.lormevan.jemrec.system;

/**
 * The result of a shell grant; REFUSED and NOT_GRANTED are separate values.
 */
public enum ShellGrant$Outcome { GRANTED, REFUSED, NOT_GRANTED }
