package com.lormevan.jemrec.recordings

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.telephony.PhoneNumberUtils
import com.lormevan.jemrec.calls.VoipApps
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Builds and reads call recordings' file names in the chosen [FileNames.Format].
 */
object FileNames {
    /**
     * How a recording's file name is written.
     */
    enum class Format {
        /** The timestamp alone: yyyyMMdd_HHmmss_in.ogg. */
        DATE,

        /** The timestamp plus the caller's cleaned name, or the digits of the dialled number. */
        DATE_CALLER,

        /** The timestamp plus the dialled number in E.164 form, or its digits. */
        DIALLED,

        /** Caller name, number, then the date: name@number_yyyyMMddHHmmss.ogg. */
        FOLDER,
    }

    /**
     * The chosen format, falling back to [Format.DATE] when none is stored or the stored
     * one is unknown.
     */
    fun format(context: Context): Format = try {
        // An unset value throws at !! and an unknown one in valueOf; both end in DATE.
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getString("file_names", null)!!.let(Format::valueOf)
    } catch (e: Throwable) {
        Format.DATE
    }

    /**
     * The file name for a recording that started at [startedAt], in [format].
     * Falls back to the DATE name when the party gives nothing to add.
     */
    internal fun build(format: Format, startedAt: Long, incoming: Boolean, party: Party?): String {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        val plain = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(startedAt)) +
            "_" + (if (incoming) "in" else "out") + ".ogg"
        return when (format) {
            Format.DATE -> plain
            Format.DATE_CALLER -> {
                // A cleaned name wins over the number; with neither, the DATE name is used
                // unchanged.
                val caller = clean(party?.name) ?: digits(dialled(party?.number)) ?: return plain
                plain.removeSuffix(".ogg") + "_" + caller + ".ogg"
            }
            Format.DIALLED -> {
                val dialledNumber = dialled(party?.number)
                val country = party?.country
                // E.164 is tried only for a non-blank number, with the country upper-cased; any
                // throw gives null and the digits are used instead.
                val e164 = if (dialledNumber != null && dialledNumber.isNotBlank()) {
                    runCatching {
                        PhoneNumberUtils.formatNumberToE164(dialledNumber, country?.uppercase(Locale.ROOT))
                    }.getOrNull()
                } else {
                    null
                }
                val tail = e164 ?: digits(dialledNumber) ?: return plain
                plain.removeSuffix(".ogg") + "_" + tail + ".ogg"
            }
            Format.FOLDER -> {
                // This format needs a number; with no digits the DATE name is used.
                val number = digits(party?.number) ?: return plain
                // Unlike the DATE name, this timestamp has no '_', so it is 14 digits.
                val date = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { isLenient = false }
                    .format(Date(startedAt))
                honorStem(party?.name, number, date) + ".ogg"
            }
        }
    }

    /**
     * How a recording is called in logs: only its start time, so no caller's name or
     * number is written there.
     */
    internal fun forLog(name: String): String = parse(name)?.let {
        "%1\$tY%1\$tm%1\$td_%1\$tH%1\$tM%1\$tS".format(it.startedAt)
    } ?: "a recording"

    /**
     * The name a file in the name@number_date format gets once its name part is rebuilt
     * by [honorStem], keeping any " (n)" suffix; null when it is not in that format, its
     * number is the one read from the file, or the name would not change.
     */
    internal fun honorRenamed(fileName: String): String? {
        val dot = fileName.lastIndexOf('.')
        val base = if (dot == -1) "" else fileName.substring(0, dot)
        val ext = if (dot == -1) "" else fileName.substring(dot + 1)
        if (base.isEmpty()) return null
        // The " (n)" suffix is matched apart from the name and added back to the result, so a
        // taken-name copy keeps its number.
        val suffix = TAKEN.find(base)?.value ?: ""
        val name = base.removeSuffix(suffix) + "." + ext
        val match = HonorNames.WITH_NAME.matchEntire(name)
        if (match != null) {
            val renamedName = match.groupValues[1]
            val renamedNumber = match.groupValues[2]
            val timestamp = match.groupValues[3]
            val numbered = try {
                read(fileName)
            } catch (e: Exception) {
                "common-number"
            } == renamedNumber
            if (!numbered) {
                val honored = honorStem(renamedName, renamedNumber, timestamp) + suffix + "." + ext
                // Null when nothing changes, so a file is never renamed to its own name.
                return if (honored == fileName) null else honored
            }
        }
        return null
    }

    /**
     * Whether recordings go to the Sounds/CallRecord folder on primary storage.
     */
    fun inHonorFolder(context: Context): Boolean {
        val uri = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getString("recordings_tree_uri", null)
            ?.let(Uri::parse) ?: return false
        val treeId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
        // The tree id is compared ignoring case; a URI that is not a tree gives false.
        return treeId?.equals("primary:Sounds/CallRecord", ignoreCase = true) ?: false
    }

    /** The " (n)" a file manager appends to a name that is already taken. */
    val TAKEN = Regex(""" \(\d+\)$""")

    /**
     * What a recording's file name tells: when the call started and, where the format
     * holds them, its direction, caller, number and app.
     */
    data class Parsed(
        val startedAt: Long,
        val incoming: Boolean?,
        val caller: String?,
        val number: String? = null,
        val app: String? = null,
    )

    data class Party(val number: String?, val name: String?, val country: String?)

    /**
     * The parts of a recording's file name, or null when it is in none of the known
     * formats or its date does not parse.
     */
    internal fun parse(fileName: String): Parsed? {
        val stem = fileName.substringBeforeLast('.')
        // The " (n)" suffix is removed from the stem only and the extension put back, so "x
        // (2).ogg" is matched as "x.ogg".
        val base = TAKEN.replace(stem, "") + fileName.removePrefix(stem)
        val named = HonorNames.WITH_NAME.matchEntire(base)
        if (named != null) {
            val startedAt = runCatching {
                SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { isLenient = false }
                    .parse(named.groupValues[3])?.time
            }.getOrNull() ?: return null
            return Parsed(
                startedAt, null, named.groupValues[1].trim().ifEmpty { null },
                named.groupValues[2], null,
            )
        }
        val numbered = HonorNames.NUMBER_ONLY.matchEntire(base)
        if (numbered != null) {
            val startedAt = runCatching {
                SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { isLenient = false }
                    .parse(numbered.groupValues[2])?.time
            }.getOrNull() ?: return null
            return Parsed(startedAt, null, null, numbered.groupValues[1], null)
        }
        // Otherwise a name starting with the DATE format's timestamp.
        val startedAt = runCatching {
            // "yyyyMMdd_HHmmss" is 15 characters, so the first 15 of the name are the timestamp.
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(fileName.take(15))?.time
        }.getOrNull() ?: return null
        var remainder = fileName.drop(15).substringBeforeLast('.').removePrefix("_")
        val bare = TAKEN.replace(remainder, "")
        val incoming = when {
            // bare == "in" also accepts "in (2)", while the "in_" prefix covers a name that goes
            // on after the direction.
            bare == "in" || remainder.startsWith("in_") -> true
            bare == "out" || remainder.startsWith("out_") -> false
            else -> null
        }
        if (incoming != null) {
            val direction = if (incoming) "in" else "out"
            remainder = remainder.removePrefix(direction).removePrefix("_")
        }
        // The app tag is read with any " (n)" removed and only up to the next '_', and must be one
        // of VoipApps.TAGS.
        val app = TAKEN.replace(remainder, "").substringBefore('_').takeIf(VoipApps.TAGS::contains)
        if (app != null) remainder = remainder.removePrefix(app).removePrefix("_")
        // A caller is only read after a direction or an app tag, and a bare " (n)" is none.
        val caller = remainder.takeUnless { TAKEN.matches(it) }
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { incoming != null || app != null }
        return Parsed(startedAt, incoming, caller, null, app)
    }

    /**
     * The number as dialled, without the ',' and ';' post-dial parts and the '#31#' or
     * '*31#' caller ID prefix; null when it still holds a '*' or '#'.
     */
    fun dialled(number: String?): String? {
        if (number == null) return null
        // "5551234,,99" gives "5551234" and "*31#5551234" gives "5551234"; any other '*' or '#'
        // code gives null.
        return number.substringBefore(',').substringBefore(';').trim()
            .removePrefix("#31#").removePrefix("*31#")
            .let { if ('*' in it || '#' in it) null else it }
    }

    /** The digits of a number, keeping a leading '+'; null when it has none. */
    internal fun digits(number: String?): String? {
        if (number == null) return null
        val n = number.trim()
        val digits = n.filter(Char::isDigit)
        if (digits.isEmpty()) return null
        // "+1 (555) 0100" gives "+15550100".
        return if (n.startsWith("+")) "+$digits" else digits
    }

    /**
     * name@number_date, or number_date when there is no name, the name is only the
     * number again, or nothing is left of it once cleaned and stripped of regex
     * metacharacters.
     */
    fun honorStem(caller: String?, number: String, date: String): String {
        // A name with no letters whose digits equal the number's digits only repeats the number,
        // so it is dropped: "+1 555-0100" beside number 15550100 gives number_date.
        val shown = if (caller != null && caller.none(Char::isLetter) &&
            caller.filter(Char::isDigit) == number.filter(Char::isDigit)
        ) null else caller
        val named = clean(shown)
        // Removing metacharacters can leave double spaces, so runs are collapsed again.
        val name = named?.filterNot { it in REGEX_META }
            ?.replace(RUN, " ")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        return if (name != null) "$name@$number" + "_$date" else "$number" + "_$date"
    }

    private const val REGEX_META = "\\^\$.|?*+()[]{}"
    private val RUN = Regex("\\s+")

    /**
     * A caller name made fit for a file name: reserved and control characters become
     * spaces, whitespace runs collapse, leading dots go, and it is cut to [MAX_LENGTH]
     * characters without splitting a surrogate pair; null when nothing is left.
     */
    internal fun clean(raw: String?): String? {
        if (raw == null) return null
        var cleaned = raw.map { char ->
            if (char in RESERVED || char.isISOControl()) ' ' else char
        }.joinToString("")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trimStart('.')
            .trim()
        if (cleaned.length > MAX_LENGTH) {
            // Cutting at index 60 would split a pair whose high half sits at index 59, so the cut
            // moves one earlier and the result is then 59 characters.
            cleaned = cleaned.take(
            if (cleaned[MAX_LENGTH - 1].isHighSurrogate()) MAX_LENGTH - 1 else MAX_LENGTH
            )
        }
        cleaned = cleaned.trim()
        return cleaned.takeIf(String::isNotEmpty)
    }

    /**
     * '@' and '_' separate the parts of built names, so they are turned into spaces here and never
     * come from a caller name.
     */
    private const val RESERVED = "/\\:*?\"<>|@%_"

    /** Takes the phone number out of a recording's file name, or "common-number" when there is none. */
    internal fun read(file: String): String {
        val dot = file.lastIndexOf(".")
        // A name without a dot, or one starting with its only dot, gives "common-number".
        if (dot > 0) {
            var fileName = file.substring(startIndex = 0, endIndex = dot)
            if (fileName.contains("@")) {
                // underscores up to the last '@' are not separators
                val prefix = fileName.substring(0, fileName.lastIndexOf("@") + 1)
                // Example: "a_b@+123_x.mp3" becomes "ab@+123_x", which splits into two parts and
                // yields "+123".
                fileName = fileName.replace(prefix, prefix.replace("_", ""))
            }
            val parts = Pattern.compile("_").split(fileName)
            // Only two-part or four-part names qualify. Example: "a_b_+123_c.amr" yields its third
            // part "+123". The character class also keeps '|'.
            if (parts.size == 2 || parts.size == 4) {
                if (parts.size == 4 && parts[2].length >= 3) {
                    return Pattern.compile("[^0-9|+]").matcher(parts[2]).replaceAll("")
                }
                if (parts.size == 2) {
                    val atParts = Pattern.compile("@").split(parts[0])
                    if (atParts.isNotEmpty()) {
                        if (atParts.last().length < 3) {
                            return "common-number"
                        }
                        return Pattern.compile("[^0-9|+]").matcher(atParts.last()).replaceAll("")
                    }
                }
            }
        }
        return "common-number"
    }

    private const val MAX_LENGTH = 60
}
