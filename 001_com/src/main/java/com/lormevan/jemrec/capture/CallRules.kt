package com.lormevan.jemrec.capture

import android.net.Uri

/**
 * Holds the Chosen type; SortedByComparator orders picks by name, ignoring case.
 */
class CallRules {
    /** A pick for a rule: the key to match on, a name to show, and the avatar. */
    data class Chosen(val key: String, val name: String, val photo: Uri?)

    /** Whose calls are kept: all, all but the chosen contacts, only the chosen ones, or no contact's. */
    enum class Contacts { ALL, ALL_BUT, ONLY, NONE }
}
