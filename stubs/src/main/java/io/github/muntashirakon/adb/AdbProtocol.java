// Replacement for the unserved io.github.muntashirakon:libadb-android, written from the app's
// callers (com.lormevan.jemrec.adb.JemAdbConnectionManager): the adb wire format.
package io.github.muntashirakon.adb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

/** adb messages: a 24-byte little-endian header (command, arg0, arg1, data length, data sum,
 *  command ^ 0xffffffff) and the data. */
public final class AdbProtocol {
    /** The CNXN payload a host sends. */
    public static final byte[] SYSTEM_IDENTITY_STRING_HOST = "host::\0".getBytes(StandardCharsets.US_ASCII);

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;

    private AdbProtocol() {}

    /** One whole message, header and data, ready for {@link AdbConnection#sendPacket}. */
    public static byte[] generateMessage(int command, int arg0, int arg1, byte[] data) {
        int length = data == null ? 0 : data.length;
        int sum = 0;
        for (int i = 0; i < length; i++) sum += data[i] & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~command);
        if (length > 0) b.put(data);
        return b.array();
    }

    /** A received message. */
    static final class Message {
        final int command, arg0, arg1;
        final byte[] data;

        Message(int command, int arg0, int arg1, byte[] data) {
            this.command = command; this.arg0 = arg0; this.arg1 = arg1; this.data = data;
        }
    }

    static Message read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] header = new byte[24];
        din.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt(), length = b.getInt();
        b.getInt(); // data sum: newer peers send 0, so it is not checked
        if (b.getInt() != ~command) throw new IOException("bad adb message magic");
        if (length < 0 || length > (1 << 20)) throw new IOException("bad adb message length " + length);
        byte[] data = new byte[length];
        din.readFully(data);
        return new Message(command, arg0, arg1, data);
    }

    /** An RSA public key in adb's form: base64 of {words, n0inv, n[], rr[], e} (little-endian
     *  32-bit words), a space, a name and a NUL. */
    static byte[] publicKeyPayload(RSAPublicKey key, String name) {
        BigInteger n = key.getModulus();
        int words = (n.bitLength() + 31) / 32;
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        int n0inv = n.mod(r32).modInverse(r32).negate().intValue();
        BigInteger rr = BigInteger.ONE.shiftLeft(words * 32 * 2).mod(n);
        ByteBuffer b = ByteBuffer.allocate(4 * (3 + 2 * words)).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(words).putInt(n0inv);
        putWords(b, n, words);
        putWords(b, rr, words);
        b.putInt(key.getPublicExponent().intValue());
        String text = Base64.getEncoder().encodeToString(b.array()) + " " + name + "\0";
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static void putWords(ByteBuffer b, BigInteger value, int words) {
        for (int i = 0; i < words; i++) b.putInt(value.shiftRight(32 * i).intValue());
    }
}
