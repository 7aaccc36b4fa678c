/*
 * Acts as a no-argument callback with two modes fixed by the constructor used. Mode 0 calls tap
 * with the haptic handle, then runs function unless flag is set; mode 1 unregisters the
 * saved-state provider under key, but only when flag is true.
 */
package com.lormevan.jemrec.ui

class SettingsListLambda2 : () -> Unit {
    private val classId: Byte
    private val feedback: androidx.compose.ui.hapticfeedback.HapticFeedback?
    private val flag: Boolean
    private val function: (() -> Unit)?
    private val registry: androidx.savedstate.SavedStateRegistry?
    private val key: String?

    constructor(
        feedback: androidx.compose.ui.hapticfeedback.HapticFeedback,
        flag: Boolean,
        function: () -> Unit,
    ) {
        classId = 0
        this.feedback = feedback
        this.flag = flag
        this.function = function
        registry = null
        key = null
    }

    constructor(
        flag: Boolean,
        registry: androidx.savedstate.SavedStateRegistry,
        key: String,
    ) {
        classId = 1
        feedback = null
        this.flag = flag
        function = null
        this.registry = registry
        this.key = key
    }

    /**
     * Fields the other constructor leaves null are only dereferenced in their own branch, so each
     * !! matches the constructor that set classId.
     */
    override fun invoke() {
        if (classId.toInt() == 0) {
            tap(feedback!!)
            if (!flag) {
                function!!.invoke()
            }
        } else {
            if (flag) {
                registry!!.unregisterSavedStateProvider(key!!)
            }
        }
    }
}
