package com.lormevan.jemrec.recorder

import android.content.Context
import com.lormevan.jemrec.system.GlobalSettings
import com.lormevan.jemrec.system.SystemProperty.read
import java.net.InetSocketAddress
import java.net.Socket

/** Decides whether adb's TCP port 5555 should be opened, closed or left alone
 *  for the "start without Wi-Fi" setting. */
object StartWithoutWifi {

    /** Whether something accepts a connection on `127.0.0.1:5555` within 200 ms. */
    fun answers(): Boolean = runCatching {
        // Refusal, timeout or any other exception makes this false; use closes the socket either
        // way.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 5555), 200) }
    }.isSuccess

    /** Whether the boot count stored under [name] is the current one. False
     *  when the boot count is unavailable. */
    fun inThisBoot(context: Context, name: String): Boolean {
        val boot = GlobalSettings.bootCount(context)
        // Without this, an unknown count of -1 would match the -1 default for a missing key.
        if (boot < 0) return false
        return context.getSharedPreferences("jemrec", Context.MODE_PRIVATE).getInt(name, -1) == boot
    }

    /** Whether `service.adb.tcp.port` is 5555; null when it can't be read or
     *  isn't a number. */
    fun portSet(): Boolean? =
        read("service.adb.tcp.port")?.trim()?.toIntOrNull()?.let { it == 5555 }

    /** Whether the port is usable now. The port property decides when it can
     *  be read; otherwise the port must have been opened in this boot and, if
     *  adb is enabled, must accept a connection. */
    fun readyForUser(context: Context): Boolean {
        val port = portSet()
        return when {
            port != null -> port
            inThisBoot(context, "port_opened_boot") ->
                if (GlobalSettings.isOn(context, "adb_enabled"))
                    // With adb disabled, the boot note alone counts as ready.
                    answers() else true
            else -> false
        }
    }

    /** What to do with the port. */
    internal enum class PortStep { OPEN, CLOSE, LEAVE }

    internal fun step(context: Context): PortStep {
        val prefs = context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean("start_without_wifi", false)
        val opened = inThisBoot(context, "port_opened_boot")
        // Nothing to do unless the setting is on or we opened the port in this boot.
        if (!(enabled || opened)) return PortStep.LEAVE
        val port = portSet()
        return when {
            // A failed open in this boot blocks retries; an unreadable property opens only if the
            // note doesn't say it's open.
            enabled && !inThisBoot(context, "port_failed_boot") &&
                (port == false || (port == null && !opened)) -> PortStep.OPEN
            // Close only a port opened in this boot whose close hasn't failed; an unreadable
            // property still allows closing.
            !enabled && opened && !inThisBoot(context, "port_close_failed_boot")
                && port != false -> PortStep.CLOSE
            else -> PortStep.LEAVE
        }
    }

}
