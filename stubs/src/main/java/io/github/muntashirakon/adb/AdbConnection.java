// Replacement for the unserved io.github.muntashirakon:libadb-android, written from the app's
// callers (com.lormevan.jemrec.adb.JemAdbConnectionManager): one adb connection over TCP.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The caller builds it (which opens the socket), sends CNXN itself with {@link #sendPacket},
 * starts {@link #mConnectionThread} and waits with {@link #waitForConnection}. The thread answers
 * AUTH (signs the token; offers the public key when the signature is refused) and routes stream
 * messages; {@link #open} opens a service stream.
 */
public class AdbConnection implements Closeable {
    public final Socket mSocket;
    public final Thread mConnectionThread;
    public final int mApi;
    public volatile String mDeviceName = "libadb";
    public volatile boolean mConnectAttempted;
    public volatile boolean mConnectionEstablished;
    public volatile boolean mAuthorisationFailed;

    private final PrivateKey privateKey;
    private final Certificate certificate;
    private final InputStream in;
    private final OutputStream out;
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    private final Object state = new Object();
    private volatile int maxData = 4096;
    private volatile boolean closed;
    private int lastLocalId;
    private boolean signatureSent, publicKeySent;

    /** {@code keyHolder} is any object whose fields hold the app's {@link PrivateKey} and
     *  {@link Certificate} (the app passes its key pair holder). */
    public AdbConnection(String host, int port, Object keyHolder, int api) throws IOException {
        this(host, port, field(keyHolder, PrivateKey.class), field(keyHolder, Certificate.class), api);
    }

    private AdbConnection(String host, int port, PrivateKey privateKey, Certificate certificate, int api) throws IOException {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.mApi = api;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 10_000);
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        this.mSocket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
        this.mConnectionThread = new Thread(this::readLoop, "adb-connection-" + host + ":" + port);
        this.mConnectionThread.setDaemon(true);
    }

    public void sendPacket(byte[] packet) throws IOException {
        synchronized (out) {
            out.write(packet);
            out.flush();
        }
    }

    /** True once the device answered CNXN within the time; a failed handshake closes the socket. */
    public boolean waitForConnection(long timeout, TimeUnit unit) throws IOException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (state) {
            try {
                while (!mConnectionEstablished && !closed) {
                    long left = deadline - System.nanoTime();
                    if (left <= 0) break;
                    TimeUnit.NANOSECONDS.timedWait(state, left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while connecting");
            }
        }
        if (!mConnectionEstablished) close();
        return mConnectionEstablished;
    }

    /** Opens a service stream such as {@code shell:} or {@code shell:ls}. */
    public AdbStream open(String destination) throws IOException, InterruptedException, AdbPairingRequiredException {
        if (!mConnectionEstablished) {
            if (mAuthorisationFailed) throw new AdbPairingRequiredException("adbd did not accept this key; pair first");
            throw new IOException("not connected");
        }
        AdbStream stream;
        synchronized (state) {
            stream = new AdbStream(this, ++lastLocalId);
        }
        streams.put(stream.localId, stream);
        sendPacket(AdbProtocol.generateMessage(AdbProtocol.OPEN, stream.localId, 0,
                (destination + "\0").getBytes(StandardCharsets.UTF_8)));
        if (!stream.awaitOpen()) {
            streams.remove(stream.localId);
            throw new IOException("adbd refused to open " + destination);
        }
        return stream;
    }

    int maxData() {
        return maxData;
    }

    void forget(AdbStream stream) {
        streams.remove(stream.localId);
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        synchronized (state) {
            closed = true;
            state.notifyAll();
        }
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
        for (AdbStream s : streams.values()) s.onRemoteClose();
        streams.clear();
    }

    private void readLoop() {
        try {
            while (!closed) {
                AdbProtocol.Message m = AdbProtocol.read(in);
                switch (m.command) {
                    case AdbProtocol.AUTH -> onAuth(m);
                    case AdbProtocol.CNXN -> {
                        if (m.arg1 > 0) maxData = Math.min(m.arg1, 1 << 20);
                        synchronized (state) {
                            mConnectionEstablished = true;
                            mAuthorisationFailed = false;
                            state.notifyAll();
                        }
                    }
                    case AdbProtocol.OKAY -> {
                        AdbStream s = streams.get(m.arg1);
                        if (s != null) s.onOkay(m.arg0);
                    }
                    case AdbProtocol.WRTE -> {
                        AdbStream s = streams.get(m.arg1);
                        if (s != null) {
                            s.onData(m.data);
                            sendPacket(AdbProtocol.generateMessage(AdbProtocol.OKAY, m.arg1, m.arg0, null));
                        }
                    }
                    case AdbProtocol.CLSE -> {
                        AdbStream s = streams.remove(m.arg1);
                        if (s != null) s.onRemoteClose();
                    }
                    default -> { } // unknown commands are ignored
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // the device hung up (or refused our key), or the socket was closed here
        } finally {
            if (!mConnectionEstablished && publicKeySent) mAuthorisationFailed = true;
            close();
        }
    }

    private void onAuth(AdbProtocol.Message m) throws IOException, GeneralSecurityException {
        if (m.arg0 != AdbProtocol.AUTH_TOKEN) return;
        if (!signatureSent) {
            signatureSent = true;
            sendPacket(AdbProtocol.generateMessage(AdbProtocol.AUTH, AdbProtocol.AUTH_SIGNATURE, 0, sign(m.data)));
        } else if (!publicKeySent) {
            publicKeySent = true;
            byte[] key = AdbProtocol.publicKeyPayload((RSAPublicKey) certificate.getPublicKey(), mDeviceName);
            sendPacket(AdbProtocol.generateMessage(AdbProtocol.AUTH, AdbProtocol.AUTH_RSAPUBLICKEY, 0, key));
        } else {
            mAuthorisationFailed = true;
        }
    }

    /** adb's token signature: RSA PKCS#1 v1.5 over the token taken as a SHA-1 digest. */
    private byte[] sign(byte[] token) throws GeneralSecurityException {
        byte[] prefix = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
        byte[] digestInfo = new byte[prefix.length + token.length];
        System.arraycopy(prefix, 0, digestInfo, 0, prefix.length);
        System.arraycopy(token, 0, digestInfo, prefix.length, token.length);
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(privateKey);
        signature.update(digestInfo);
        return signature.sign();
    }

    /** The first field of {@code holder} whose value is a {@code type}. */
    static <T> T field(Object holder, Class<T> type) {
        for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(holder);
                    if (type.isInstance(value)) return type.cast(value);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        throw new IllegalArgumentException(holder.getClass().getName() + " holds no " + type.getSimpleName());
    }
}
