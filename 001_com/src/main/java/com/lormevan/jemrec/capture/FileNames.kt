package com.lormevan.jemrec.capture

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * What a finished file is called. Every format starts with when the call started,
 * so files sort chronologically; the contact, when there is one, comes after.
 * [parse] reads a name written by [build] back into its parts.
 */
object FileNames {

    /**
     * Everything a format might want to say about the other side of a call. Both fields
     * are nullable and the formats fall back to the bare stamp: [Format.HONOR_FORMAT]
     * needs a number, [Format.DATE_PLUS_CONTACT] a name or a number.
     */
    data class Party(val number: String?, val name: String?)

    /**
     * These names are stored as strings in preferences and read back with `valueOf`, so renaming
     * one resets users to DATE.
     */
    enum class Format { DATE, DATE_PLUS_CONTACT, HONOR_FORMAT }

    /**
     * The HonorRecorder format: `<name>@<number>_yyyyMMddHHmmss.<ext>`. The name may be
     * empty; the number is an optional `+` followed by digits.
     */
    val HONOR_NAME: Regex =
        Regex("""^(.*)@(\+?\d+)_(\d{14})\.\w+$""")

    /** The final file name, extension included. */
    internal fun build(format: Format, startedAt: Long, incoming: Boolean, party: Party?): String {
        // The stamp is exactly 15 characters; [parse] relies on that with `take(15)`.
        val plain = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(startedAt)) +
            "_" + (if (incoming) "in" else "out") + ".ogg"
        return when (format) {
            Format.DATE -> plain
            Format.DATE_PLUS_CONTACT -> {
                val who = clean(party?.name) ?: digits(party?.number) ?: return plain
                plain.removeSuffix(".ogg") + "_" + who + ".ogg"
            }
            Format.HONOR_FORMAT -> {
                val number = digits(party?.number) ?: return plain
                val name = clean(party?.name) ?: number
                val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                    .apply { isLenient = false }
                    .format(Date(startedAt))
                "$name@${number}_$stamp.ogg"
            }
        }
    }

    /**
     * A contact name made safe for a file name: characters that are illegal in paths or
     * that the parsers use as separators become spaces, runs of whitespace collapse,
     * leading dots go, and the result is capped at 60 chars without splitting a
     * surrogate pair. Null when nothing is left.
     */
    internal fun clean(raw: String?): String? {
        if (raw == null) return null
        val spaced = raw.map { if (it in "/\\:*?\"<>|@%_" || it.isISOControl()) ' ' else it }
            .joinToString("")
        val trimmed = spaced.replace(Regex("\\s+"), " ").trim().trimStart('.').trim()
        val cut = if (trimmed.length > 60) {
            // Taking 59 when index 59 is a high surrogate keeps its low half from being cut off.
            trimmed.take(if (trimmed[59].isHighSurrogate()) 59 else 60)
        } else {
            trimmed
        }
        // The cut may leave a trailing space.
        return cut.trim().ifEmpty { null }
    }

    /** The digits of a number, keeping a leading `+`; null when there are none. */
    internal fun digits(raw: String?): String? {
        val trimmed = raw?.trim() ?: return null
        val digits = trimmed.filter { it.isDigit() }
        if (digits.isEmpty()) return null
        // For example, ` +44 20-7946 ` becomes `+44207946`.
        return if (trimmed.startsWith("+")) "+$digits" else digits
    }

    /** A recording's name for log lines: only its start stamp, never the contact. */
    internal fun forLog(fileName: String): String = parse(fileName)?.let {
        "%1\$tY%1\$tm%1\$td_%1\$tH%1\$tM%1\$tS".format(it.startedAt)
    } ?: "a recording"

    /** The naming format the user chose; [Format.DATE] when unset or unreadable. */
    fun format(context: Context): Format = runCatching {
        // A missing preference makes `!!` throw, and an unknown name makes `valueOf` throw; both
        // end up as DATE.
        Format.valueOf(context.getSharedPreferences("jemrec", 0).getString("file_names", null)!!)
    }.getOrDefault(Format.DATE)

    /**
     * HonorRecorder names are tried first. If one matches but its stamp is invalid under strict
     * parsing (month 13, say), the result is null and the date-first layout is not tried.
     */
    internal fun parse(fileName: String): Parsed? {
        HONOR_NAME.matchEntire(fileName)?.let { match ->
            val at = runCatching {
                SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                    .apply { isLenient = false }
                    .parse(match.groupValues[3])?.time
            }.getOrNull() ?: return null
            // These names carry no direction.
            return Parsed(
                startedAt = at,
                incoming = null,
                caller = match.groupValues[1].trim().ifEmpty { null },
                number = match.groupValues[2],
            )
        }
        val started = runCatching {
            // This parser is lenient, so out-of-range fields roll over instead of failing. Only a
            // name that doesn't start with a readable stamp gives null.
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(fileName.take(15))?.time
        }.getOrNull() ?: return null
        // For example, `_in_Ann.ogg` after the stamp becomes `in_Ann`.
        var suffix = fileName.drop(15).substringBeforeLast(".").removePrefix("_")
        val incoming = when {
            suffix == "in" || suffix.startsWith("in_") -> true
            suffix == "out" || suffix.startsWith("out_") -> false
            else -> null
        }
        if (incoming != null) suffix = suffix.removePrefix(if (incoming) "in" else "out").removePrefix("_")
        // With no `_`, the whole rest is the candidate tag.
        val tag = suffix.substringBefore('_', suffix).takeIf { it in VoipApps.TAGS }
        val caller = suffix.let { if (tag != null) it.removePrefix(tag).removePrefix("_") else it }
            .trim().ifEmpty { null }?.takeIf { incoming != null || tag != null }
        return Parsed(started, incoming, caller, app = tag)
    }

    /**
     * Remembers the caller for each recording, stored as `<key>\u0000<caller>`; an
     * existing entry for the same key is replaced. At most 2000 entries are kept.
     */
    @Synchronized
    fun noteCallers(context: Context, callers: Map<String, String>) {
        if (callers.isEmpty()) return
        val prefs = context.getSharedPreferences("jemrec", 0)
        // Copied because the set returned by SharedPreferences must not be modified.
        val entries = (prefs.getStringSet("name_callers", emptySet()) ?: emptySet()).toMutableSet()
        val iterator = entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // An entry without a NUL is compared as a whole.
            if (entry.substringBefore('\u0000', entry) in callers) iterator.remove()
        }
        for ((key, caller) in callers) entries.add(key + "\u0000" + caller)
        val capped = if (entries.size > 2000) {
            // Keeping the 2000 smallest keys drops those that sort last, which can include entries
            // just added.
            entries.sortedBy { it.substringBefore('\u0000', it) }.take(2000).toSet()
        } else {
            entries
        }
        prefs.edit().putStringSet("name_callers", capped).apply()
    }

    /**
     * Remembers the direction of recordings whose names don't say it, stored as
     * `i:<name>` or `o:<name>`. At most 2000 entries are kept.
     */
    @Synchronized
    fun noteDirections(context: Context, directions: Map<String, Boolean>) {
        // Names that already say in or out are not stored. Names that don't parse are stored.
        val unnamed = directions.filterKeys { parse(it)?.incoming == null }
        if (unnamed.isEmpty()) return
        val prefs = context.getSharedPreferences("jemrec", 0)
        val entries = (prefs.getStringSet("name_directions", emptySet()) ?: emptySet()).toMutableSet()
        val iterator = entries.iterator()
        while (iterator.hasNext()) {
            // `drop(2)` strips the `i:` or `o:` prefix.
            if (iterator.next().drop(2) in unnamed) iterator.remove()
        }
        for ((name, incoming) in unnamed) entries.add((if (incoming) "i" else "o") + ":" + name)
        val capped = if (entries.size > 2000) {
            entries.sortedBy { it.drop(2) }.take(2000).toSet()
        } else {
            entries
        }
        prefs.edit().putStringSet("name_directions", capped).apply()
    }

    /** What a file name says about its recording. */
    data class Parsed(
        val startedAt: Long,
        /** Which way the call went; null when the name doesn't say. */
        val incoming: Boolean?,
        /** The contact part of the name, when there is one. */
        val caller: String?,
        /** The number from a HonorRecorder-style name. */
        val number: String? = null,
        /** The VoIP app tag from the name, when it carries one of [VoipApps.TAGS]. */
        val app: String? = null,
    )
}
