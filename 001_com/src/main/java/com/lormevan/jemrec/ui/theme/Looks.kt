/*
 * Keeps the app's look and light/dark choice in a lazily created state flow, seeded from private
 * shared preferences, and caches one monospace fallback typeface. choice and set both go through
 * state, whose first call also pushes the stored light/dark setting to the system night mode.
 * loadBlocking derives weighted typefaces from the cached chain.
 */
package com.lormevan.jemrec.ui.theme

import android.app.UiModeManager
import android.content.Context
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily

import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.edit

import com.lormevan.jemrec.R

import java.io.IOException

import kotlinx.coroutines.flow.MutableStateFlow

/** See [state] and [choice]. */
object Looks {

    /**
     * Volatile lets other threads see a flow published inside the synchronized block without
     * taking the lock.
     */
    @Volatile
    private var flow: MutableStateFlow<LookChoice>? = null

    /** Blocking load; null if the typeface can't be built. */
    fun loadBlocking(context: Context, font: EngravedFont): Typeface? = try {
        val base = chain(context)
        // Normal weight reuses the chain as it is. Other weights, for example Bold at 700, get a
        // derived non-italic Typeface.
        if (font.weight == FontWeight.Normal) base else Typeface.create(base, font.weight.weight, false)
    } catch (_: Throwable) {
        // Any failure gives null, including the IOException that building the chain can throw.
        null
    }

    @Volatile
    private var chain: Typeface? = null

    /** Share Tech Mono first, then JetBrains Mono at weight 400, then the system monospace. */
    @Throws(IOException::class)
    fun chain(context: Context): Typeface = chain ?: synchronized(this) {
        // The cache is checked again under the lock, so only one thread builds the chain and
        // stores it.
        chain ?: Typeface.CustomFallbackBuilder(
            FontFamily.Builder(Font.Builder(context.resources, R.font.share_tech_mono).build()).build(),
        ).addCustomFallback(
            FontFamily.Builder(
                Font.Builder(context.resources, R.font.jetbrains_mono)
                    .setWeight(400)
                    .setFontVariationSettings("'wght' 400")
                    .build(),
            ).build(),
        ).setSystemFallback("monospace").build().also { chain = it }
    }

    /** The current [LookChoice], with no Compose in sight. */
    fun choice(context: Context): LookChoice = state(context).value

    private fun read(context: Context): LookChoice {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // A missing or unknown name falls back to MEMO. The !! throws on null and valueOf throws
        // on an unknown name, and runCatching catches both.
        val look = runCatching { Look.valueOf(prefs.getString("look", null)!!) }.getOrDefault(Look.MEMO)
        val dark = runCatching { LightDark.valueOf(prefs.getString("light_dark", null)!!) }
            .getOrDefault(LightDark.PHONE)
        return LookChoice(look, dark)
    }

    /** Persists [choice], publishes it, and tells Android when light/dark changed. */
    fun set(context: Context, choice: LookChoice) {
        // The old value is read before publishing, so the light/dark comparison below sees what
        // was in effect before.
        val prev = state(context).value
        context.getSharedPreferences(
            "jemrec",
            Context.MODE_PRIVATE,
        ).edit { putString("look", choice.look.name); putString("light_dark", choice.lightDark.name) }
        state(context).value = choice
        if (choice.lightDark != prev.lightDark) tellAndroid(context, choice.lightDark)
    }

    /** Sets the app's night mode to match [lightDark]; failures are ignored. */
    private fun tellAndroid(context: Context, lightDark: LightDark) {
        val mode = when (lightDark) {
            LightDark.LIGHT -> UiModeManager.MODE_NIGHT_NO
            LightDark.DARK -> UiModeManager.MODE_NIGHT_YES
            LightDark.PHONE -> UiModeManager.MODE_NIGHT_AUTO
        }
        runCatching { context.getSystemService(UiModeManager::class.java)?.setApplicationNightMode(mode) }
    }

    /**
     * The first call reads preferences and applies their light/dark setting to the system. Later
     * calls return the cached flow and ignore context.
     */
    fun state(context: Context): MutableStateFlow<LookChoice> =
        flow ?: synchronized(this) { flow ?: MutableStateFlow(read(context)).also { flow = it; tellAndroid(context, it.value.lightDark) } }
}
