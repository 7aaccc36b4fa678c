/*
 * Three-valued choice with no behavior: none, some or all.
 */
package com.lormevan.jemrec.ui;

public enum Picked {
    NONE,
    SOME,
    ALL
}
