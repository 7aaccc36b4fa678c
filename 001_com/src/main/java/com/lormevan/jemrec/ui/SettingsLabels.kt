package com.lormevan.jemrec.ui

import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import com.lormevan.jemrec.calls.AfterCall
import com.lormevan.jemrec.capture.CallRules
import com.lormevan.jemrec.playback.PlayThrough
import com.lormevan.jemrec.recordings.FileNames
import com.lormevan.jemrec.recordings.RecordingQuality

/*
 * The words the settings rows and their dialogs show for each choice, and the contacts the rules
 * name.
 */

/** The quality's name in the quality row and its dialog. */
fun qualityLabel(quality: RecordingQuality): String =
    quality.name.lowercase().replaceFirstChar { it.uppercase() }

/** The line under each quality in its dialog. */
fun qualityDetail(quality: RecordingQuality): String {
    // E.g. a bit rate of 64000 and 28.8 MB per hour give "64 kbps, about 28 MB an hour"; both
    // parts truncate.
    val str = "${quality.bitRate / 1000} kbps, about ${quality.mbPerHour.toInt()} MB an hour"
    // Branches on ordinal, so reordering RecordingQuality changes which quality gets each note.
    return when (quality.ordinal) {
        0 -> "$str. The two sides of a call may blend into one."
        3 -> "$str, as every recording was before JemRec 1.2."
        else -> "$str."
    }
}

/** Where recordings play, as the play row and its dialog name it; raising only counts where the phone can tell. */
fun playThroughLabel(through: PlayThrough, raiseAvailable: Boolean): String =
    when (through) {
        PlayThrough.LOUDSPEAKER -> "Loudspeaker"
        PlayThrough.LOUDSPEAKER_AND_EAR -> if (raiseAvailable) "Loudspeaker, earpiece at your ear" else "Loudspeaker"
        PlayThrough.EARPIECE -> "Earpiece"
    }

/** Texts follow PlayThrough's declaration order. */
fun playThroughDetail(through: PlayThrough): String =
    when (through) {
        PlayThrough.LOUDSPEAKER -> "Holding the phone to your ear changes nothing"
        PlayThrough.LOUDSPEAKER_AND_EAR -> "Hold the phone to your ear for the earpiece, lower it for the loudspeaker"
        PlayThrough.EARPIECE -> "Never moves to the loudspeaker by itself"
    }

/** Zero shows "Never"; every other value, negatives included, is worded by ageWords. */
fun ageChoice(days: Int): String = if (days == 0) "Never" else ageWords(days)

/** An example file name in each format, as the file names dialog shows them. */
fun fileNamesLabel(format: FileNames.Format): String =
    when (format) {
        FileNames.Format.DATE -> "20261020_165705_out.ogg"
        FileNames.Format.DATE_CALLER -> "20261020_165705_out_Jordan Lee.ogg"
        FileNames.Format.DIALLED -> "20261020_165705_out_+447700900123.ogg"
        FileNames.Format.FOLDER -> "Jordan Lee@+447700900123_20261020165705.ogg"
    }

/** The label of each contacts rule on the rules screen's choices. */
fun contactsLabel(contacts: CallRules.Contacts): String =
    when (contacts) {
        CallRules.Contacts.ALL -> "All"
        CallRules.Contacts.ALL_BUT -> "All but"
        CallRules.Contacts.ONLY -> "Only"
        CallRules.Contacts.NONE -> "None"
    }

/**
 * Which of the summaries the rules add up to: the contacts rule together with the switch for
 * numbers not in the contacts. A rule naming nobody counts as the rule without names.
 */
fun rulesCase(state: UiState): RulesCase {
    val named = state.ruleChosen.isNotEmpty()
    val others = state.ruleOtherNumbers
    return when (state.ruleContacts) {
        CallRules.Contacts.ALL -> if (others) RulesCase.EVERY else RulesCase.CONTACTS
        CallRules.Contacts.ALL_BUT -> when {
            !named -> if (others) RulesCase.EVERY else RulesCase.CONTACTS
            others -> RulesCase.ALL_BUT
            else -> RulesCase.CONTACTS_BUT
        }
        CallRules.Contacts.ONLY -> when {
            !named -> if (others) RulesCase.STRANGERS else RulesCase.NOTHING
            others -> RulesCase.SOME_AND_STRANGERS
            else -> RulesCase.SOME
        }
        CallRules.Contacts.NONE -> if (others) RulesCase.STRANGERS else RulesCase.NOTHING
    }
}

/**
 * The chosen contacts of the contact rule, looked up only when the rule picks contacts and the
 * permission is there. Contacts that can't be found are skipped.
 */
internal fun chosenContacts(app: Application): List<CallRules.Chosen> {
    val contacts = AfterCall.contacts(app)
    val canRead =
        app.checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED
    return if (canRead && (contacts == CallRules.Contacts.ALL_BUT || contacts == CallRules.Contacts.ONLY)) {
        // Results are sorted by display name. Blank names sort as "Unnamed contact".
        AfterCall.chosenKeys(app).mapNotNull { key ->
            runCatching {
                // Keys that no longer resolve to a contact give null and are skipped.
                val uri = ContactsContract.Contacts.lookupContact(app.contentResolver, Uri.parse(key))
                    ?: return@runCatching null
                app.contentResolver
                    .query(uri, arrayOf("display_name", "photo_thumb_uri"), null, null, null)
                    ?.use { cursor ->
                        if (!cursor.moveToFirst()) {
                            null
                        } else {
                            CallRules.Chosen(
                                key,
                                cursor.getString(0)?.takeIf { it.isNotBlank() } ?: "Unnamed contact",
                                cursor.getString(1)?.takeIf { it.isNotBlank() }?.let(Uri::parse),
                            )
                        }
                    }
            }.getOrNull()
        }.sortedBy { it.name }
    } else {
        // Contacts are not read for other rules or without permission.
        emptyList()
    }
}
