// Replacement for the unserved io.github.muntashirakon:libadb-android, written from the app's
// callers (com.lormevan.jemrec.adb.AdbTransport): reading an adb stream.
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.io.InputStream;

public class AdbInputStream extends InputStream {
    private final AdbStream stream;

    public AdbInputStream(AdbStream stream) {
        this.stream = stream;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        return stream.read(b, off, len);
    }

    @Override
    public int available() {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
