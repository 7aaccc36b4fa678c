/*
 * Declares an empty interface that gives implementers no methods or constants.
 */
package com.lormevan.jemrec.calls;

public interface AskButton {}
