package com.lormevan.jemrec.recorder

import android.content.Context
import com.lormevan.jemrec.adb.AdbTransport
import com.lormevan.jemrec.system.SystemProperty.read

class ReviveWorld {

    class Live(val context: Context) {

        suspend fun autoConnect(lifetimeAttempts: Long) = AdbTransport.autoConnect(context, lifetimeAttempts)

        /**
         * Connects over loopback only.
         */
        suspend fun connect(port: Int) = AdbTransport.connect(context, "127.0.0.1", port)

        suspend fun start() = DaemonLauncher.ensureRunningLocked(context)

        suspend fun restartAdbd(password: String) = AdbTransport.restartAdbd(password, 5000L)

        /** Forgets the note that the port was opened in this boot. */
        fun noteClosed() {
            // Same "jemrec" file StartWithoutWifi reads; dropping port_opened_boot makes its
            // inThisBoot false, so step stops asking to close the port.
            val p = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).edit()
            p.remove("port_opened_boot"); p.apply()
        }

        companion object {
            /** Whether `service.adb.tcp.port` is 5555; null when it can't be
             *  read or isn't a number. */
            fun portSet(): Boolean? =
                read("service.adb.tcp.port")?.trim()?.toIntOrNull()?.let { it == 5555 }
        }
    }
}
