package com.lormevan.jemrec

import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Links into MainActivity. A link is only accepted when it carries this install's own token.
 */
object DeepLink {
    val OPENINGS = setOf(Kind.HOME, Kind.CALLS, Kind.SETTINGS, Kind.CHOOSE_FOLDER)

    data class Link(val kind: Kind, val name: String?)

    /** Every place a link can lead. */
    enum class Kind {
        PLAY, SHARE, SELF_TEST, PAIR_AGAIN, ALLOW_WIFI,
        BACKGROUND_SETTINGS, BATTERY_SETTINGS,
        HOME, CALLS, SETTINGS, CHOOSE_FOLDER, USB_DEFAULT_NONE,
    }

    /**
     * StateFlow keeps only the latest link, and a Link equal to the current one does not emit
     * again.
     */
    internal val _pending = MutableStateFlow<Link?>(null)
    val pending: StateFlow<Link?> = _pending.asStateFlow()

    /** Reads a link from an intent sent to MainActivity and publishes it as pending. */
    fun offer(activity: MainActivity, intent: Intent?) {
        if (intent?.action != "com.lormevan.jemrec.OPEN") return
        // Intents without this install's token are ignored.
        val given = intent.getStringExtra("link_token")
        // An absent or empty token is refused before token() runs, so a bare intent from elsewhere
        // never causes a token to be drawn.
        if (given.isNullOrEmpty() || given != token(activity)) return
        // A missing or unknown kind name makes valueOf throw, and the link is then dropped.
        val kind = runCatching { Kind.valueOf(intent.getStringExtra("link") ?: "") }.getOrNull() ?: return
        _pending.value = Link(kind, intent.getStringExtra("name"))
    }

    /**
     * Builds an intent that opens MainActivity on the given link, signed with this install's token.
     */
    fun intent(context: Context, kind: Kind, name: String?): Intent =
        // Reuse a running MainActivity instead of stacking a second one.
        Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            .setAction("com.lormevan.jemrec.OPEN")
            .putExtra("link", kind.name)
            .putExtra("name", name)
            .putExtra("link_token", token(context))

    /** The link to the home screen. */
    fun home(context: Context): Intent =
        // The identifier keeps this intent distinct from other links that differ only in extras.
        intent(context, Kind.HOME, null).setIdentifier("home")

    private val random = SecureRandom()

    /**
     * The secret that separates the app's own links from a stranger's: 16 random bytes, drawn once,
     * stored in preferences, and carried by every intent the app builds.
     */
    @Synchronized
    fun token(context: Context): String {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // Only the first call draws 16 bytes; later calls return the saved string. The lock keeps
        // two concurrent first callers from drawing and saving different tokens.
        return prefs.getString("link_token", null) ?: ByteArray(16).also { random.nextBytes(it) }.hex()
            .also { prefs.edit { putString("link_token", it) } }
    }
}
