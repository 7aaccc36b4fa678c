/*
 * Owns one adb connection to a host and port, signed with a shared identity. The constructor loads
 * that identity from the app's files dir, or generates it and stores it there, and caches it in
 * AdbIdentity under that class's lock. connect sends the connect handshake and waits with a
 * 10-second timeout, pair runs a pairing exchange with a code, and openStream opens a named
 * service on the live link. connect, pair, isConnected and openStream all run under mLock, so they
 * never overlap on one manager. close destroys the private key and closes the connection.
 */
package com.lormevan.jemrec.adb;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import io.github.muntashirakon.adb.AdbConnection;
import io.github.muntashirakon.adb.AdbPairingRequiredException;
import io.github.muntashirakon.adb.AdbProtocol;
import io.github.muntashirakon.adb.AdbStream;
import io.github.muntashirakon.adb.PairingConnectionCtx;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.security.auth.DestroyFailedException;

import kotlin.io.FilesKt;

import org.bouncycastle.operator.OperatorCreationException;

public final class JemAdbConnectionManager implements Closeable {
    public final AdbIdentity identity;
    public final Object mLock = new Object();
    public AdbConnection mAdbConnection = null;

    /**
     * Placeholder values; the constructor replaces them with the device's SDK level and a
     * 10-second timeout.
     */
    public int mApi = 1;
    public long mTimeout = Long.MAX_VALUE;
    public TimeUnit mTimeoutUnit = TimeUnit.MILLISECONDS;

    public JemAdbConnectionManager(Context context) throws IOException, NoSuchAlgorithmException, CertificateException, OperatorCreationException {
        AdbIdentity adbIdentity;
        // The identity is shared by all managers and persisted in the app's files dir
        synchronized (AdbIdentity.Companion) {
            adbIdentity = AdbIdentity.cached;
            // The files are read or written only while no pair is cached, for example for the
            // first manager in the process or after AdbIdentity.forget.
            if (adbIdentity == null) {
                File keyFile = new File(context.getFilesDir(), "adb_private_key.der");
                File certificateFile = new File(context.getFilesDir(), "adb_certificate.der");
                adbIdentity = AdbIdentity.tryLoad(keyFile, certificateFile);
                if (adbIdentity != null) {
                    Log.i("JemRec", "ADB identity: loaded existing keypair");
                } else {
                    Log.i("JemRec", "ADB identity: no stored keypair, generating a new one");
                    // If writing either file throws, the constructor fails before caching, so the
                    // cache stays empty and a later manager tries again.
                    adbIdentity = AdbIdentity.generate();
                    FilesKt.writeBytes(keyFile, adbIdentity.privateKey.getEncoded());
                    FilesKt.writeBytes(certificateFile, adbIdentity.certificate.getEncoded());
                }
                AdbIdentity.cached = adbIdentity;
            }
        }
        this.identity = adbIdentity;
        this.mApi = Build.VERSION.SDK_INT;
        this.mTimeout = 10L;
        this.mTimeoutUnit = TimeUnit.SECONDS;
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public void close() {
        try {
            // A failure to destroy the key, or a key class without destroy support, is only
            // printed, so the connection below is still closed.
            this.identity.privateKey.destroy();
        } catch (DestroyFailedException | NoSuchMethodError e) {
            e.printStackTrace();
        }
        AdbConnection adbConnection = this.mAdbConnection;
        if (adbConnection != null) {
            adbConnection.close();
            this.mAdbConnection = null;
        }
    }

    public boolean isConnected() {
        synchronized (this.mLock) {
            boolean socketOpen = false;
            AdbConnection adbConnection = this.mAdbConnection;
            if (adbConnection == null) {
                return false;
            }
            Socket socket = adbConnection.mSocket;
            if (!socket.isClosed() && socket.isConnected()) {
                socketOpen = true;
            }
            // Connected needs all three: a connection object, a socket that is open and connected,
            // and the connection's established flag.
            return socketOpen && this.mAdbConnection.mConnectionEstablished;
        }
    }

    public boolean connect(String host, int port) throws IOException {
        synchronized (this.mLock) {
            // mLock is a Java monitor and so reentrant, which lets this call run while the lock is
            // already held.
            if (isConnected()) {
                return false;
            }
            // A leftover connection that is no longer connected is closed before it is replaced.
            if (this.mAdbConnection != null) {
                this.mAdbConnection.close();
            }
            int api = this.mApi;
            AdbIdentity adbIdentity = this.identity;
            AdbConnection adbConnection = new AdbConnection(host, port, adbIdentity, api);
            adbConnection.mDeviceName = "JemRec";
            this.mAdbConnection = adbConnection;
            long timeout = this.mTimeout;
            TimeUnit timeUnit = this.mTimeoutUnit;
            if (adbConnection.mConnectionEstablished) {
                Log.w("JemRec", "Already connected");
                return false;
            }
            int connectionApi = adbConnection.mApi;
            // CNXN handshake; protocol version and maximum payload depend on the API level
            adbConnection.sendPacket(AdbProtocol.generateMessage(1314410051,
                    connectionApi >= 28 ? 16777217 : 16777216,
                    connectionApi >= 28 ? 1048576 : connectionApi >= 24 ? 262144 : 4096,
                    AdbProtocol.SYSTEM_IDENTITY_STRING_HOST));
            adbConnection.mConnectAttempted = true;
            adbConnection.mAuthorisationFailed = false;
            adbConnection.mConnectionThread.start();
            Objects.requireNonNull(timeUnit);
            // The lock stays held during the wait, so other callers on this manager block for up
            // to the 10-second timeout.
            return adbConnection.waitForConnection(timeout, timeUnit);
        }
    }

    public void pair(String host, int port, String pairingCode) throws IOException, InvalidKeyException {
        synchronized (this.mLock) {
            AdbIdentity adbIdentity = this.identity;
            Objects.requireNonNull(host);
            Objects.requireNonNull(pairingCode);
            // The code goes out as its UTF-8 bytes. Try-with-resources closes the pairing context
            // whether start succeeds or throws.
            byte[] codeBytes = pairingCode.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            try (PairingConnectionCtx pairingConnectionCtx = new PairingConnectionCtx(host, port, codeBytes, adbIdentity)) {
                pairingConnectionCtx.start();
            }
        }
    }

    public AdbStream openStream(String service) {
        try {
            synchronized (this.mLock) {
                AdbConnection adbConnection = this.mAdbConnection;
                if (adbConnection != null) {
                    Socket socket = adbConnection.mSocket;
                    // Unlike isConnected, this checks only the socket, not the established flag.
                    if (!socket.isClosed() && socket.isConnected()) {
                        try {
                            if (false) {
                                throw (AdbPairingRequiredException) null;
                            }
                            return this.mAdbConnection.open(service);
                        } catch (AdbPairingRequiredException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                // This IOException and any other failure are caught below and rethrown unchanged,
                // so callers see them even though the method declares no checked exception.
                throw new IOException("Not connected to ADB.");
            }
        } catch (Throwable th) {
            throw rethrow$(th);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates as it is. The
        // RuntimeException return type lets callers write throw rethrow$(...).
        throw (T) thrown;
    }
}
