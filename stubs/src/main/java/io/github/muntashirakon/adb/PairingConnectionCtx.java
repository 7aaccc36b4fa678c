// Replacement for the unserved io.github.muntashirakon:libadb-android, written from the app's
// callers (com.lormevan.jemrec.adb.JemAdbConnectionManager): pairing with a PIN. The exchange is
// this project's own (it is not the phone's real pairing protocol); stubs.adbd.Adbd serves it.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The exchange, over one TCP connection:
 * <pre>
 * client: UTF "jemrec-pair-1", 32-byte nonce C
 * server: 32-byte nonce S
 * client: HMAC-SHA256(code, "client" C S key), UTF key   (key: adb's public key line)
 * server: byte 1 and HMAC-SHA256(code, "server" S C), then trusts the key; or byte 0 and hangs up
 * </pre>
 */
public class PairingConnectionCtx implements Closeable {
    static final String HELLO = "jemrec-pair-1";

    private final String host;
    private final int port;
    private final byte[] code;
    private final Certificate certificate;
    private Socket socket;

    /** {@code keyHolder}: any object whose fields hold the app's {@link Certificate}. */
    public PairingConnectionCtx(String host, int port, byte[] code, Object keyHolder) {
        this(host, port, code, AdbConnection.field(keyHolder, Certificate.class));
    }

    private PairingConnectionCtx(String host, int port, byte[] code, Certificate certificate) {
        this.host = host;
        this.port = port;
        this.code = code.clone();
        this.certificate = certificate;
    }

    /** Pairs, or throws: an IOException says the code was refused or the peer is not adbd. */
    public void start() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10_000);
        socket.setSoTimeout(30_000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        byte[] clientNonce = new byte[32], serverNonce = new byte[32];
        new SecureRandom().nextBytes(clientNonce);
        out.writeUTF(HELLO);
        out.write(clientNonce);
        out.flush();
        in.readFully(serverNonce);
        String key = new String(AdbProtocol.publicKeyPayload((RSAPublicKey) certificate.getPublicKey(), "JemRec"),
                StandardCharsets.US_ASCII).replace("\0", "");
        out.write(mac(code, "client", clientNonce, serverNonce, key.getBytes(StandardCharsets.US_ASCII)));
        out.writeUTF(key);
        out.flush();
        if (in.read() != 1) throw new IOException("pairing refused: wrong pairing code");
        byte[] proof = new byte[32];
        in.readFully(proof);
        if (!MessageDigest.isEqual(proof, mac(code, "server", serverNonce, clientNonce, new byte[0]))) {
            throw new IOException("pairing failed: the device does not know the pairing code");
        }
    }

    public static byte[] mac(byte[] code, String role, byte[] first, byte[] second, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(code.length == 0 ? new byte[1] : code, "HmacSHA256"));
            mac.update(role.getBytes(StandardCharsets.US_ASCII));
            mac.update(first);
            mac.update(second);
            return mac.doFinal(key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        java.util.Arrays.fill(code, (byte) 0);
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
