/*
 * Shows a dialog-like screen that asks whether to record a call, and sends the answer to
 * CallMonitorService. onCreate reads the "incoming" and "app" extras of the launching intent to
 * build the text, and each button passes its own action string to answer. answer reads "incoming"
 * again from that same intent and forwards it with the "ticket" extra, then closes the activity.
 */
package com.lormevan.jemrec

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormevan.jemrec.calls.RecordPrompt
import com.lormevan.jemrec.capture.CallMonitorService
import com.lormevan.jemrec.ui.theme.JemRecTheme
import com.lormevan.jemrec.ui.theme.Looks

/** Asks whether to record the call and hands the answer to CallMonitorService. */
class RecordPromptActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets this screen appear on top of the lock screen, so the question can be answered
        // without unlocking first.
        setShowWhenLocked(true)

        // A missing intent or extra counts as not incoming; RecordPrompt.callText gets this flag
        // as given.
        val incoming = intent?.getBooleanExtra("incoming", false) ?: false
        // May be null; it goes to RecordPrompt.callText unchanged.
        val remote: String? = intent?.getStringExtra("app")

        setContent {
            JemRecTheme(choice = Looks.choice(this)) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Card {
                        Column(
                            Modifier.padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Text("Record this call?", style = MaterialTheme.typography.headlineSmall)
                            Text(
                                RecordPrompt.callText(remote, incoming),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Button(onClick = { answer("jemrec.YES") }) {
                                    Text("Record")
                                }
                                OutlinedButton(onClick = { answer("jemrec.NO") }) {
                                    Text("Don't record")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The action is "jemrec.YES" or "jemrec.NO", from the two buttons. Any exception from
     * startForegroundService is caught and dropped, so in that case the answer never reaches the
     * service. A missing ticket is forwarded as a null extra.
     */
    fun answer(action: String) {
        val incoming = intent?.getBooleanExtra("incoming", false) ?: false
        runCatching {
            startForegroundService(
                Intent(this, CallMonitorService::class.java)
                    .setAction(action)
                    .putExtra("incoming", incoming)
                    // The prompt's ticket goes back with the answer.
                    .putExtra("ticket", intent?.getStringExtra("ticket")),
            )
        }
        // Runs whether or not the service start succeeded, so either button always closes the
        // prompt.
        finish()
    }
}
