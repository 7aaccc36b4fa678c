/*
 * Bundles four flags and an optional source, compared field by field.
 */
package com.lormevan.jemrec.ui

data class ChipFacts(
    val favorite: Boolean,
    val kept: Boolean,
    val message: Boolean,
    val source: String?,
    val notRecorded: Boolean
)
