package com.lormevan.jemrec.ui

import android.util.Log
import java.util.function.Consumer

/** Receives the answer to the tile add request. */
class SettingsScreenLambda3(
    @JvmField val state: SetFileNamesReference,
) : Consumer<Int> {
    override fun accept(result: Int) {
        // Logs the raw result code, then passes it on unchanged.
        Log.i("JemRec", "tile: add request answered $result")
        state.invoke(result)
    }
}
