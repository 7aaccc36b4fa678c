package com.lormevan.jemrec.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** The short tap every button plays before it acts (the source-form buttons play LongPress). */
fun tap(feedback: HapticFeedback) = feedback.performHapticFeedback(HapticFeedbackType.LongPress)
