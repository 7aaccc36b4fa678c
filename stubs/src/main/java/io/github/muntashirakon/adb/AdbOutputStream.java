// Replacement for the unserved io.github.muntashirakon:libadb-android, written from the app's
// callers (com.lormevan.jemrec.adb.AdbTransport): writing an adb stream.
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.io.OutputStream;

/** Each write is sent at once (there is nothing to flush). */
public class AdbOutputStream extends OutputStream {
    private final AdbStream stream;

    public AdbOutputStream(AdbStream stream) {
        this.stream = stream;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        stream.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
