// A plain stand-in for the phone's own adbd (a device), for running JemRec on this machine. It
// speaks the adb wire protocol on a loopback port (CNXN, AUTH with RSA keys, OPEN/OKAY/WRTE/CLSE;
// shell:<cmd> and exec:<cmd> run <cmd> with sh -c here) and serves a PIN pairing exchange of this
// project's own (see io.github.muntashirakon.adb.PairingConnectionCtx) on a second loopback port.
package stubs.adbd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.github.muntashirakon.adb.PairingConnectionCtx;

/**
 * Start: {@code java -cp stubs/target/classes stubs.adbd.Adbd [--port 5555] [--pair-port 0]
 * [--pin 123456] [--keys FILE] [--path DIR] [--allow-new-keys]} (each also from the environment:
 * ADBD_PORT, ADBD_PAIR_PORT, ADBD_PIN, ADBD_KEYS, ADBD_PATH, ADBD_ALLOW_NEW_KEYS=1). Port 0 takes a
 * free port. DIR goes in front of the shells' PATH (for device command stand-ins such as
 * stubs/device). It prints one line with the ports and the pairing code once it listens.
 * <p>
 * Keys: lines "base64-key name" as adb keeps them, read from FILE; a key paired with the right
 * code is trusted and appended there. An unknown key is refused (the connection is closed), unless
 * --allow-new-keys plays the user tapping "Allow".
 */
public final class Adbd {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int TOKEN = 1, SIGNATURE = 2, RSAPUBLICKEY = 3;
    static final int VERSION = 0x01000001, MAX_DATA = 256 * 1024;
    /**
     * A fixed banner with made-up product names; the phone's adbd builds its banner from the
     * device's own properties.
     */
    static final byte[] BANNER = "device::ro.product.name=jemrec_standin;ro.product.model=adbd stand-in;ro.product.device=standin;\0"
            .getBytes(StandardCharsets.US_ASCII);
    static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, RSAPublicKey> trusted = new ConcurrentHashMap<>();
    final Path keysFile;
    final String pin;
    final boolean allowNewKeys;
    String pathFront;

    Adbd(Path keysFile, String pin, boolean allowNewKeys) throws IOException {
        this.keysFile = keysFile;
        this.pin = pin;
        this.allowNewKeys = allowNewKeys;
        if (keysFile != null && Files.exists(keysFile)) {
            for (String line : Files.readAllLines(keysFile)) {
                if (!line.isBlank() && !line.startsWith("#")) trust(line, false);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting(args, "--port", "ADBD_PORT", "5555"));
        int pairPort = Integer.parseInt(setting(args, "--pair-port", "ADBD_PAIR_PORT", "0"));
        String pin = setting(args, "--pin", "ADBD_PIN", String.format("%06d", RANDOM.nextInt(1_000_000)));
        String keys = setting(args, "--keys", "ADBD_KEYS", null);
        boolean allowNew = java.util.Arrays.asList(args).contains("--allow-new-keys")
                || "1".equals(System.getenv("ADBD_ALLOW_NEW_KEYS"));
        Adbd adbd = new Adbd(keys == null ? null : Path.of(keys), pin, allowNew);
        adbd.pathFront = setting(args, "--path", "ADBD_PATH", null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Only loopback clients can connect here, unlike the phone's adbd, which takes adb over
        // TCP on every interface.
        ServerSocket adbServer = new ServerSocket(port, 50, loopback);
        ServerSocket pairServer = new ServerSocket(pairPort, 50, loopback);
        System.out.println("adbd stand-in: adb on 127.0.0.1:" + adbServer.getLocalPort()
                + ", pairing on 127.0.0.1:" + pairServer.getLocalPort() + ", pairing code " + pin);
        System.out.flush();
        Thread pairing = new Thread(() -> accept(pairServer, adbd::pair), "adbd-pairing");
        pairing.setDaemon(true);
        pairing.start();
        accept(adbServer, s -> new Session(adbd, s).run());
    }

    static String setting(String[] args, String flag, String env, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(flag)) return args[i + 1];
        String value = System.getenv(env);
        return value != null && !value.isEmpty() ? value : fallback;
    }

    interface Handler { void handle(Socket socket) throws Exception; }

    static void accept(ServerSocket server, Handler handler) {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(() -> {
                try (socket) {
                    handler.handle(socket);
                } catch (Exception e) {
                    // the peer hung up or broke the protocol
                }
            }, "adbd-" + socket.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    // ── keys ──────────────────────────────────────────────────────────

    /** Parses an adb key line ("base64 name") and trusts it; false if it is no RSA key. */
    boolean trust(String line, boolean save) {
        String b64 = line.trim().split("[\\s\\x00]", 2)[0];
        if (trusted.containsKey(b64)) return true;
        RSAPublicKey key = parseKey(b64);
        if (key == null) return false;
        trusted.put(b64, key);
        if (save && keysFile != null) {
            try {
                Files.writeString(keysFile, line.replace("\0", "").trim() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("adbd stand-in: could not save the key: " + e.getMessage());
            }
        }
        return true;
    }

    /** adb's key form: little-endian words {len, n0inv, n[len], rr[len], e}. */
    static RSAPublicKey parseKey(String b64) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(b64)).order(ByteOrder.LITTLE_ENDIAN);
            int words = b.getInt();
            // Any modulus from 1 to 512 words is accepted here, while the phone's adbd decodes
            // only 2048-bit keys (64 words) and refuses the rest.
            if (words <= 0 || words > 512 || b.remaining() != 4 * (2 * words + 2)) return null;
            b.getInt(); // n0inv
            BigInteger n = BigInteger.ZERO;
            for (int i = 0; i < words; i++) n = n.or(BigInteger.valueOf(b.getInt() & 0xffffffffL).shiftLeft(32 * i));
            b.position(b.position() + 4 * words); // rr
            BigInteger e = BigInteger.valueOf(b.getInt() & 0xffffffffL);
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
        } catch (RuntimeException | GeneralSecurityException e) {
            return null;
        }
    }

    /** Whether a trusted key signed the token (PKCS#1 v1.5 over the token as a SHA-1 digest). */
    boolean signedByTrusted(byte[] token, byte[] signature) {
        byte[] prefix = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
        byte[] digestInfo = new byte[prefix.length + token.length];
        System.arraycopy(prefix, 0, digestInfo, 0, prefix.length);
        System.arraycopy(token, 0, digestInfo, prefix.length, token.length);
        for (RSAPublicKey key : trusted.values()) {
            try {
                Signature v = Signature.getInstance("NONEwithRSA");
                v.initVerify(key);
                v.update(digestInfo);
                if (v.verify(signature)) return true;
            } catch (GeneralSecurityException ignored) {
            }
        }
        return false;
    }

    // ── pairing ───────────────────────────────────────────────────────

    void pair(Socket socket) throws IOException {
        socket.setSoTimeout(30_000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        if (!"jemrec-pair-1".equals(in.readUTF())) return;
        byte[] clientNonce = new byte[32], serverNonce = new byte[32], proof = new byte[32];
        in.readFully(clientNonce);
        RANDOM.nextBytes(serverNonce);
        out.write(serverNonce);
        out.flush();
        in.readFully(proof);
        String key = in.readUTF();
        byte[] code = pin.getBytes(StandardCharsets.UTF_8);
        boolean right = MessageDigest.isEqual(proof,
                PairingConnectionCtx.mac(code, "client", clientNonce, serverNonce, key.getBytes(StandardCharsets.US_ASCII)));
        if (!right || !trust(key, true)) {
            System.out.println("adbd stand-in: pairing refused (" + (right ? "no usable key" : "wrong code") + ")");
            out.write(0);
            out.flush();
            return;
        }
        out.write(1);
        out.write(PairingConnectionCtx.mac(code, "server", serverNonce, clientNonce, new byte[0]));
        out.flush();
        System.out.println("adbd stand-in: paired " + key.substring(key.indexOf(' ') + 1));
    }

    // ── one adb connection ────────────────────────────────────────────

    static final class Session {
        final Adbd adbd;
        final Socket socket;
        final Map<Integer, Shell> shells = new ConcurrentHashMap<>();
        OutputStream out;
        byte[] token;
        boolean authorised;
        int lastId;
        volatile int maxData = 4096;

        Session(Adbd adbd, Socket socket) {
            this.adbd = adbd;
            this.socket = socket;
        }

        void run() {
            try {
                DataInputStream din = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                while (true) {
                    ByteBuffer h = ByteBuffer.wrap(din.readNBytes(24)).order(ByteOrder.LITTLE_ENDIAN);
                    if (h.limit() < 24) return;
                    int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), length = h.getInt();
                    h.getInt();
                    if (h.getInt() != ~command || length < 0 || length > (1 << 20)) return;
                    byte[] data = din.readNBytes(length);
                    if (data.length < length) return;
                    if (!handle(command, arg0, arg1, data)) return;
                }
            } catch (IOException e) {
                // hung up
            } finally {
                for (Shell s : shells.values()) s.kill();
                try { socket.close(); } catch (IOException ignored) { }
            }
        }

        /** False to hang up. */
        boolean handle(int command, int arg0, int arg1, byte[] data) throws IOException {
            switch (command) {
                case CNXN -> {
                    if (arg1 > 0) maxData = Math.min(Math.min(arg1, MAX_DATA), 1 << 20);
                    if (authorised) send(CNXN, VERSION, MAX_DATA, BANNER);
                    else askToken();
                }
                case AUTH -> {
                    if (token == null) return false;
                    if (arg0 == SIGNATURE) {
                        if (adbd.signedByTrusted(token, data)) accepted();
                        else askToken();
                    } else if (arg0 == RSAPUBLICKEY) {
                        String line = new String(data, StandardCharsets.US_ASCII);
                        String b64 = line.trim().split("[\\s\\x00]", 2)[0];
                        if (adbd.trusted.containsKey(b64) || (adbd.allowNewKeys && adbd.trust(line, true))) {
                            accepted();
                        } else {
                            System.out.println("adbd stand-in: refused an unknown key (pair first)");
                            return false;
                        }
                    }
                }
                case OPEN -> {
                    if (!authorised) return false;
                    String destination = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    open(arg0, destination);
                }
                case OKAY -> {
                    Shell s = shells.get(arg1);
                    if (s != null) s.okay.release();
                }
                case WRTE -> {
                    Shell s = shells.get(arg1);
                    if (s != null) {
                        s.input(data);
                        send(OKAY, s.localId, s.remoteId, null);
                    }
                }
                case CLSE -> {
                    Shell s = shells.remove(arg1);
                    if (s != null) s.kill();
                }
                default -> { }
            }
            return true;
        }

        void askToken() throws IOException {
            token = new byte[20];
            RANDOM.nextBytes(token);
            send(AUTH, TOKEN, 0, token);
        }

        void accepted() throws IOException {
            authorised = true;
            send(CNXN, VERSION, MAX_DATA, BANNER);
        }

        void open(int remoteId, String destination) throws IOException {
            String command;
            // Only shell: and exec: are served; every other service the phone's adbd offers (file
            // sync, reboot, port forwarding and the rest) gets a CLSE here.
            if (destination.startsWith("shell:")) command = destination.substring(6);
            else if (destination.startsWith("exec:")) command = destination.substring(5);
            else {
                send(CLSE, 0, remoteId, null);
                return;
            }
            // Commands run on this machine's sh rather than the phone's, and an empty shell: gets
            // a plain sh on pipes with no terminal, where the phone's adbd gives an interactive
            // shell a pseudo-terminal.
            ProcessBuilder pb = command.isEmpty() ? new ProcessBuilder("sh") : new ProcessBuilder("sh", "-c", command);
            if (adbd.pathFront != null) {
                pb.environment().merge("PATH", adbd.pathFront, (old, front) -> front + ":" + old);
            }
            Process process;
            try {
                process = pb.redirectErrorStream(true).start();
            } catch (IOException e) {
                send(CLSE, 0, remoteId, null);
                return;
            }
            Shell shell = new Shell(this, ++lastId, remoteId, process);
            shells.put(shell.localId, shell);
            send(OKAY, shell.localId, remoteId, null);
            shell.start();
        }

        void send(int command, int arg0, int arg1, byte[] data) throws IOException {
            int length = data == null ? 0 : data.length;
            int sum = 0;
            for (int i = 0; i < length; i++) sum += data[i] & 0xff;
            ByteBuffer b = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~command);
            if (length > 0) b.put(data);
            synchronized (this) {
                out.write(b.array());
                out.flush();
            }
        }
    }

    /** One shell: its output goes out as WRTEs, one at a time; CLSE once it exits. */
    static final class Shell {
        final Session session;
        final int localId, remoteId;
        final Process process;
        final Semaphore okay = new Semaphore(0);
        final AtomicBoolean done = new AtomicBoolean();
        volatile long progress;

        Shell(Session session, int localId, int remoteId, Process process) {
            this.session = session;
            this.localId = localId;
            this.remoteId = remoteId;
            this.process = process;
        }

        void start() {
            Thread pump = daemon(this::pump);
            // Background children may keep the output open: once sh has exited, the stream ends
            // when its output is drained or has stood still for half a second.
            daemon(() -> {
                try {
                    process.waitFor();
                    long seen;
                    do {
                        seen = progress;
                        pump.join(500);
                    } while (pump.isAlive() && progress != seen);
                } catch (InterruptedException ignored) {
                }
                finish(true);
            });
        }

        private Thread daemon(Runnable body) {
            Thread t = new Thread(body, "adbd-shell-" + localId);
            t.setDaemon(true);
            t.start();
            return t;
        }

        void pump() {
            byte[] buffer = new byte[session.maxData];
            try (InputStream output = process.getInputStream()) {
                int n;
                while (!done.get() && (n = output.read(buffer)) > 0) {
                    session.send(WRTE, localId, remoteId, java.util.Arrays.copyOf(buffer, n));
                    while (!done.get() && !okay.tryAcquire(200, TimeUnit.MILLISECONDS)) { }
                    progress++;
                }
            } catch (IOException | InterruptedException e) {
                // the process or the connection went away
            }
        }

        void input(byte[] data) {
            try {
                OutputStream stdin = process.getOutputStream();
                stdin.write(data);
                stdin.flush();
            } catch (IOException ignored) {
                // the process no longer reads
            }
        }

        void finish(boolean tell) {
            if (!done.compareAndSet(false, true)) return;
            session.shells.remove(localId);
            if (tell) {
                try {
                    session.send(CLSE, localId, remoteId, null);
                } catch (IOException ignored) {
                }
            }
        }

        void kill() {
            finish(false);
            process.destroy();
        }
    }
}
