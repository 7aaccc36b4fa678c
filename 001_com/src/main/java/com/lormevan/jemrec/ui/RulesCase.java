/*
 * Eight rule cases; declaration order fixes their ordinals.
 */
package com.lormevan.jemrec.ui;

public enum RulesCase {
    EVERY,
    CONTACTS,
    ALL_BUT,
    CONTACTS_BUT,
    STRANGERS,
    SOME_AND_STRANGERS,
    SOME,
    NOTHING
}
