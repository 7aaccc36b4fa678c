package com.lormevan.jemrec

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lormevan.jemrec.recorder.RecorderSwitch
import com.lormevan.jemrec.recorder.Revive
import com.lormevan.jemrec.ui.TurnOffAwayFromWifiDialog
import com.lormevan.jemrec.ui.theme.JemRecTheme
import com.lormevan.jemrec.ui.theme.Looks
import kotlinx.coroutines.launch

/**
 * Asks the user whether the recording switch should be turned off while away from Wi-Fi.
 * Confirming turns the switch off; declining just closes the screen and leaves the switch on.
 */
class TurnOffQuestionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            JemRecTheme(choice = Looks.choice(this)) {
                // Both answers close the screen, and only confirming writes the switch. It is set
                // to false before the test is launched.
                TurnOffAwayFromWifiDialog(
                    onConfirm = {
                        val context = applicationContext.applicationContext
                        RecorderSwitch.set(context, false)
                        RecorderSwitch.background.launch {
                            // This runs on RecorderSwitch.background rather than this screen's
                            // scope, so the finish() that follows does not cancel it.
                            Revive.onSwitch(context.applicationContext, false)
                        }
                        finish()
                    },
                    onCancel = { finish() }
                )
            }
        }
    }
}
