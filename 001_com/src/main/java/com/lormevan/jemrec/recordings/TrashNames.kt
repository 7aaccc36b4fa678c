/*
 * Builds and parses trashed names; nameFor and parse are inverses, except that the time keeps only
 * whole seconds.
 */
package com.lormevan.jemrec.recordings

/** Names of trashed recordings: `.trashed-<seconds>-<name>`, with the name escaped where needed. */
object TrashNames {
    private const val ELEMENT = ".trashed-"

    val ESCAPED = Regex("%40|%5F|%25")

    fun nameFor(at: Long, name: String): String {
        // Percent is escaped first, so a literal %40 in a name becomes %2540 and parse gives back
        // %40, not @.
        val escaped = name.replace("%", "%25")
        // Whole seconds only: 1,700,000,123,456 ms is written as 1700000123.
        return ELEMENT + at / 1000 + "-" + when {
            '@' in name || HonorNames.NUMBER_FIRST.containsMatchIn(name) ->
                escaped.replace("@", "%40").replace("_", "%5F")
            else -> escaped
        }
    }

    /** The original name and the trashing time in milliseconds, or `null` if [name] is not a trashed name. */
    internal fun parse(name: String): Pair<String, Long>? {
        if (!name.startsWith(ELEMENT)) return null
        val rest = name.removePrefix(ELEMENT)
        // The time is whatever precedes the first dash, so dashes inside the name survive.
        val at = rest.substringBefore('-', "").toLongOrNull() ?: return null
        val written = rest.substringAfter('-', "").ifEmpty { return null }
        return ESCAPED.replace(written) {
            when (it.value) {
                "%40" -> "@"
                "%5F" -> "_"
                else -> "%"
            }
        } to at * 1000
    }
}
