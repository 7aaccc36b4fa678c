/*
 * Drives MainActivity under Robolectric with deep-link intents and reads the MainViewModel state
 * after each one to see where the app landed. Each case starts from opened(), which launches on
 * DeepLink.home so that a link an earlier case left in DeepLink.pending is replaced. send()
 * delivers a new intent and settles the Compose tree before the state is read. stranger() builds
 * an intent by hand with the app's own action and "link" extra, but with no token or a fixed one.
 * Its refusal can then be set against the signed intents that DeepLink.intent makes.
 */
package com.lormevan.jemrec

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lormevan.jemrec.ui.HomeTab
import com.lormevan.jemrec.ui.MainViewModel
import com.lormevan.jemrec.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Links into the app: the notices' and the tile's signed ones open their place, a stranger's nothing. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The app opened on its home (a link, so one left pending by an earlier case goes). */
    private fun opened(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, DeepLink.home(app)).setup().also { ComposeTree.settle() }

    /**
     * newIntent only hands the intent to the running activity, so the tree is settled before any
     * assertion reads the result.
     */
    private fun ActivityController<MainActivity>.send(link: Intent) {
        newIntent(link)
        ComposeTree.settle()
    }

    /**
     * A ViewModelProvider on the live activity uses that activity's store, so it returns the same
     * MainViewModel the activity drives, and this reads its current state value.
     */
    private val ActivityController<MainActivity>.state get() = ViewModelProvider(get())[MainViewModel::class.java].state.value

    /**
     * This copies the extras of a real link except the token. A null token leaves "link_token" out
     * entirely rather than putting in an empty value.
     */
    private fun stranger(kind: DeepLink.Kind, token: String?) =
        Intent(app, MainActivity::class.java).setAction("com.lormevan.jemrec.OPEN").putExtra("link", kind.name)
            .apply { if (token != null) putExtra("link_token", token) }

    @Test
    fun aSignedLinkOpensItsPlaceAndAStrangersDoesNot() {
        val main = opened()
        assertEquals(Screen.HOME, main.state.screen)

        // Neither a missing token nor one the app did not draw moves the screen off HOME.
        main.send(stranger(DeepLink.Kind.SETTINGS, null))
        main.send(stranger(DeepLink.Kind.SETTINGS, "0123456789abcdef0123456789abcdef"))
        assertEquals(Screen.HOME, main.state.screen)

        // The same kind, signed by DeepLink.intent, does open settings.
        main.send(DeepLink.intent(app, DeepLink.Kind.SETTINGS, null))
        assertEquals(Screen.SETTINGS, main.state.screen)

        // CALLS has no screen of its own. It goes back to HOME and selects the calls tab.
        main.send(DeepLink.intent(app, DeepLink.Kind.CALLS, null))
        assertEquals(Screen.HOME, main.state.screen)
        assertEquals(HomeTab.CALLS, main.state.homeTab)
    }

    @Test
    fun aLinkIsTakenOnceNotAgainWhenTheActivityIsRecreated() {
        // commit writes synchronously, so the launch below already sees setup as finished and does
        // not open on setup.
        app.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit().putBoolean("setup_complete", true).commit()
        // The link is the activity's starting intent here, not a later newIntent.
        val main = Robolectric.buildActivity(MainActivity::class.java, DeepLink.intent(app, DeepLink.Kind.SETTINGS, null)).setup()
        ComposeTree.settle()
        assertEquals(Screen.SETTINGS, main.state.screen)
        main.get().onBackPressedDispatcher.onBackPressed()
        ComposeTree.settle()
        assertEquals(Screen.HOME, main.state.screen)
        // The recreated activity still carries the link as its intent. Staying on HOME shows the
        // link was taken on the first launch and not applied again.
        main.recreate()
        ComposeTree.settle()
        assertEquals(Screen.HOME, main.state.screen)
    }

    @Test
    fun offerTakesOnlyTheAppsOwnOpenWithAKnownKind() {
        val main = opened()
        val activity = main.get()
        val prefs = app.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        // With the stored token removed first, the next check can tell whether offer drew a new
        // one.
        prefs.edit().remove("link_token").commit()

        // A bare link with no token is refused before a token is ever drawn.
        DeepLink.offer(activity, stranger(DeepLink.Kind.HOME, ""))
        assertFalse(prefs.contains("link_token"))

        // A signed link becomes the pending link, keeping its kind and its second argument.
        DeepLink.offer(activity, DeepLink.intent(app, DeepLink.Kind.SELF_TEST, "x"))
        assertEquals(DeepLink.Link(DeepLink.Kind.SELF_TEST, "x"), DeepLink.pending.value)
        // Another action, or a kind the app does not know, leaves the pending link as it was.
        DeepLink.offer(activity, DeepLink.intent(app, DeepLink.Kind.HOME, null).setAction(Intent.ACTION_VIEW))
        // An unknown kind name in the "link" extra, like the VIEW action before it, is ignored.
        DeepLink.offer(activity, DeepLink.intent(app, DeepLink.Kind.HOME, null).putExtra("link", "NOWHERE"))
        assertEquals(DeepLink.Link(DeepLink.Kind.SELF_TEST, "x"), DeepLink.pending.value)
    }
}
