package com.lormevan.jemrec.ui

import com.lormevan.jemrec.Prefs
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

// A short stable key per caller: the first 6 bytes of the SHA-256 of the lower-cased text, cached.
object CallerColours {

    val keys = ConcurrentHashMap<String, String>()

    fun keyOf(number: String): String {
        keys[number]?.let { return it }
        val hash = MessageDigest.getInstance("SHA-256")
        // Case variants share a key.
        val bytes = number.lowercase().toByteArray(Charsets.UTF_8)
        val key = Prefs.hex(hash.digest(bytes).take(6))
        // A racing thread's cached key wins, so all callers get one key.
        return keys.putIfAbsent(number, key) ?: key
    }
}
