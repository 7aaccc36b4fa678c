package com.lormevan.jemrec.system

import android.os.Build
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads the state of the `adbd` service and detects the device's OEM skin.
 */
object AdbdState {

    /**
     * Guesses the OEM skin from the manufacturer and brand. Builds whose build
     * strings name a custom ROM from [DeviceSkin.CUSTOM_ROMS] count as stock.
     */
    @JvmStatic
    fun current(): DeviceSkin {
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        // The build strings are joined with spaces so that one search covers all four.
        val fingerprint = listOf(Build.DISPLAY, Build.PRODUCT, Build.ID, Build.FINGERPRINT)
            .joinToString(" ")

        // Manufacturer and brand are joined so that a match in either one picks the skin.
        val manufacturerLower = "$manufacturer $brand".lowercase()
        val fingerprintLower = fingerprint.lowercase()
        // Custom ROMs keep their base manufacturer, so check the build strings first
        if (DeviceSkin.CUSTOM_ROMS.any { fingerprintLower.contains(it) }) {
            return DeviceSkin.STOCK
        }

        when {
            manufacturerLower.contains("samsung") -> return DeviceSkin.SAMSUNG
            manufacturerLower.contains("xiaomi") || manufacturerLower.contains("redmi") || manufacturerLower.contains("poco") -> return DeviceSkin.XIAOMI
            manufacturerLower.contains("oppo") || manufacturerLower.contains("oneplus") || manufacturerLower.contains("realme") -> return DeviceSkin.OPLUS
            // Checked before "huawei" so that a string naming both, such as a HUAWEI manufacturer
            // with a HONOR brand, counts as HONOR.
            manufacturerLower.contains("honor") -> return DeviceSkin.HONOR
            manufacturerLower.contains("huawei") -> return DeviceSkin.HUAWEI
            manufacturerLower.contains("google") || manufacturerLower.contains("pixel") ||
            manufacturerLower.contains("sony") ||
            manufacturerLower.contains("motorola") ||
            manufacturerLower.contains("nothing") ||
            manufacturerLower.contains("vivo") || manufacturerLower.contains("iqoo") ||
            manufacturerLower.contains("lenovo") || manufacturerLower.contains("asus") ||
            manufacturerLower.contains("zte") || manufacturerLower.contains("nubia") ||
            manufacturerLower.contains("tecno") || manufacturerLower.contains("infinix") ||
            manufacturerLower.contains("itel") -> return DeviceSkin.STOCK
        }
        // Reached when no listed name matches.
        return DeviceSkin.UNKNOWN
    }

    enum class State {
        /** adbd process is up (`init.svc.adbd=running`). */
        RUNNING,
        /** adbd is not running. */
        STOPPED,
        /**
         * Also returned for any adbd value other than stopped, running or empty.
         */
        UNKNOWN,
    }

    /**
     * Current adbd state. [State.UNKNOWN] when nothing could be read.
     */
    @JvmStatic
    fun read(): State = when (SystemProperty.read("init.svc.adbd")) {
        "stopped" -> State.STOPPED
        "running" -> State.RUNNING
        // An empty adbd property only counts as stopped when other service
        // properties (zygote's) can be read at all.
        ""    -> if (!SystemProperty.read("init.svc.zygote").isNullOrEmpty()) State.STOPPED else State.UNKNOWN
        else  -> State.UNKNOWN
    }

    /**
     * Holds off a `STOPPED` reading: polls [read] every 250 ms until it reports
     * something other than `STOPPED`, for at most [timeoutMs]. Falls back to
     * [first] on timeout.
     */
    internal suspend fun settled(first: State, timeoutMs: Long, read: () -> State): State {
        if (first != State.STOPPED) return first
        // Only a STOPPED reading is held off, and the loop exits on any other state, UNKNOWN
        // included. The first read comes after one 250 ms delay, so a 1000 ms timeout allows about
        // four reads before falling back to STOPPED.
        return withTimeoutOrNull(timeoutMs) {
            var state = first
            while (state == State.STOPPED) {
                delay(250L)
                state = read()
            }
            state
        } ?: first
    }
}
