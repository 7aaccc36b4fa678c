// Replacement for the unserved io.github.muntashirakon:libadb-android, written from the app's
// callers (com.lormevan.jemrec.adb.JemAdbConnectionManager).
package io.github.muntashirakon.adb;

/** adbd did not accept this client's key: it has to be paired (or allowed) first. */
public class AdbPairingRequiredException extends Exception {
    public AdbPairingRequiredException(String message) {
        super(message);
    }
}
