package com.lormevan.jemrec.recorder

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.content.edit
import com.lormevan.jemrec.system.GlobalSettings

/**
 * Marks the Wi-Fi connection the phone is on under a key, and tells whether
 * the phone is still on that connection.
 */
object NetworkRevive {

    /**
     * The current Wi-Fi connection, as the boot count and the network handle,
     * or null when there is none. The boot count keeps a handle from an earlier
     * boot from matching. No permission is needed; the network name is not read.
     */
    fun connection(context: Context): String? {
        val handle = try {
            context.getSystemService(ConnectivityManager::class.java)
                ?.wifiNetwork()?.networkHandle
        } catch (t: Throwable) {
            // Any failure counts as no connection, so nothing is noted and nothing matches.
            null
        }
        // A handle of 0 counts as no network. Boot count 3 and handle 4321 give "3:4321".
        return if (handle == null || handle == 0L) null
        else "${GlobalSettings.bootCount(context)}:$handle"
    }

    /** Stores the current connection under [key]. */
    fun noteHere(context: Context, key: String) {
        // With no Wi-Fi, any connection stored earlier under the key is left as it was.
        val connection = connection(context) ?: return
        context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .edit { putString(key, connection) }
    }

    /** Whether the connection stored under [key] is the one the phone is on now. */
    fun notedHere(context: Context, key: String): Boolean {
        // With no Wi-Fi this is always false, whatever is stored under the key.
        val connection = connection(context) ?: return false
        return context.getSharedPreferences("jemrec", Context.MODE_PRIVATE)
            .getString(key, null) == connection
    }

    /** Whether the phone is on Wi-Fi; true when it cannot be told. */
    fun onWifi(context: Context): Boolean = try {
        context.getSystemService(ConnectivityManager::class.java)
            ?.let { it.wifiNetwork() != null } ?: true
    } catch (t: Throwable) {
        true
    }

    /** The first network that is a Wi-Fi and not a VPN, or null when there is none. */
    fun ConnectivityManager.wifiNetwork(): Network? =
        allNetworks.firstOrNull {
            // A network with no capabilities, for example one that has just gone, is skipped.
            val caps = getNetworkCapabilities(it) ?: return@firstOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
}
