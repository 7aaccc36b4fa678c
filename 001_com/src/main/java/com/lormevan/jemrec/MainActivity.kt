package com.lormevan.jemrec

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import com.lormevan.jemrec.ui.MainScreen
import com.lormevan.jemrec.ui.theme.JemRecTheme
import com.lormevan.jemrec.ui.theme.Looks

/** The app's one activity: the chosen look around [MainScreen], and the links it is sent. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated (turned, or back after being let go), its link was taken already.
        if (savedInstanceState == null) DeepLink.offer(this, intent)
        // The look is followed as it changes, so the whole app redraws in a new choice.
        setContent { JemRecTheme(Looks.state(this).collectAsState().value) { MainScreen() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        DeepLink.offer(this, intent)
    }
}
