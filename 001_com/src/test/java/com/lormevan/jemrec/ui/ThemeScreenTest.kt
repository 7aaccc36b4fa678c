package com.lormevan.jemrec.ui

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.ComposeTree
import com.lormevan.jemrec.MainActivity
import com.lormevan.jemrec.ui.theme.LightDark
import com.lormevan.jemrec.ui.theme.Look
import com.lormevan.jemrec.ui.theme.LookChoice
import com.lormevan.jemrec.ui.theme.Looks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp-xxhdpi")
// The Android build of Conscrypt on the class path has no native library for this machine.
@ConscryptMode(ConscryptMode.Mode.OFF)
class ThemeScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aLookChosenOnTheThemeScreenIsKeptAndTheHomeHeaderRedrawsInIt() {
        // Looks keeps the choice it read for the life of the process; this test starts unread, on
        // a phone whose setup is done.
        Looks::class.java.getDeclaredField("flow").apply { isAccessible = true }.set(Looks, null)
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit().clear()
            .putBoolean("setup_complete", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[MainViewModel::class.java]
        // The memo header's tabs are in sentence case; the deck's keys are engraved in capitals.
        assertTrue(ComposeTree.texts().contains("Recordings"))
        assertFalse(ComposeTree.texts().contains("RECORDINGS"))

        model.showScreen(Screen.THEME)
        ComposeTree.tap("Deck")
        ComposeTree.tap("Dark")

        assertEquals(LookChoice(Look.DECK, LightDark.DARK), Looks.choice(context))
        // The screen shows the look it is drawn in, not only the one asked for.
        assertTrue(ComposeTree.shows("A pocket recorder, an LCD and a REC key"))
        model.showScreen(Screen.HOME)
        assertTrue(ComposeTree.texts().contains("RECORDINGS"))
        // Kept for the next start.
        Looks::class.java.getDeclaredField("flow").apply { isAccessible = true }.set(Looks, null)
        assertEquals(LookChoice(Look.DECK, LightDark.DARK), Looks.choice(context))
    }
}
