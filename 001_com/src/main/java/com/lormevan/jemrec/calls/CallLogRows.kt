package com.lormevan.jemrec.calls

import android.Manifest

/** The call log's rows, and what reading them takes. */
object CallLogRows {

    /** The permission the call log's rows are read with. */
    const val PERMISSIONS = Manifest.permission.READ_CALL_LOG
}
