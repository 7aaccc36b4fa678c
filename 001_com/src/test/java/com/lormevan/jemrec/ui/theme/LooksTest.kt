/*
 * Checks that Looks, which holds the chosen look and light or dark setting, drives JemRecTheme and
 * survives a restart. Before each test the private field flow on Looks is set to null by
 * reflection and the "jemrec" preferences are cleared, so the choice is read afresh from empty
 * storage. One test composes content that records the theme's scheme, look and body font, changes
 * the choice twice and idles the main looper after each change so recomposition runs. The other
 * stores an unknown look name and expects the default choice.
 */
package com.lormevan.jemrec.ui.theme

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontFamily
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class LooksTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun forgetTheLoadedChoice() {
        // Looks keeps the choice it read for the life of the process; each test starts unread.
        Looks::class.java.getDeclaredField("flow").apply { isAccessible = true }.set(Looks, null)
        // commit() writes at once, so no earlier test's choice is read.
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test
    fun aChosenLookRedrawsInItsSchemeAndType() {
        // Written from inside composition and read by the test only after the main looper has
        // idled.
        var scheme: ColorScheme? = null
        var look: Look? = null
        var body: FontFamily? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // collectAsState turns the flow into Compose state, so each Looks.set recomposes the
            // theme.
            val choice by Looks.state(activity).collectAsState()
            JemRecTheme(choice) {
                scheme = MaterialTheme.colorScheme
                look = LocalLook.current
                body = MaterialTheme.typography.bodySmall.fontFamily
            }
        }
        // Idling runs the first composition; with nothing stored the look reads as MEMO.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Look.MEMO, look)

        Looks.set(activity, LookChoice(Look.DECK, LightDark.DARK))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Look.DECK, look)
        // assertSame checks that the theme hands out this exact scheme object.
        assertSame(DeckDarkScheme, scheme)
        assertSame(LookFonts.engraved, body)

        Looks.set(activity, LookChoice(Look.MULTITRACK, LightDark.LIGHT))
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(MultitrackLightScheme, scheme)
        assertSame(LookFonts.mono, body)
        // Kept for the next start.
        Looks::class.java.getDeclaredField("flow").apply { isAccessible = true }.set(Looks, null)
        // With flow reset, choice reads from storage, so this shows that set saved the last
        // choice.
        assertEquals(LookChoice(Look.MULTITRACK, LightDark.LIGHT), Looks.choice(context))
    }

    @Test
    fun aMissingOrUnknownStoredChoiceReadsAsMemoFollowingThePhone() {
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            .putString("look", "RADIO").commit()
        // "RADIO" names no Look, so the look falls back to MEMO, and with no light or dark stored
        // it reads as PHONE.
        assertEquals(LookChoice(Look.MEMO, LightDark.PHONE), Looks.choice(context))
    }
}
