/*
 * Marks Go, Skip and StandDown as one family of decision outcomes.
 */
package com.lormevan.jemrec.recorder;

public interface Admit {}
