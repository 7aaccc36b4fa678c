package com.lormevan.jemrec.ui

import android.content.Context

/** The installed build's version, in the form the settings list reads its values. */
val appVersionReader: suspend (Context) -> String = ::appVersion
