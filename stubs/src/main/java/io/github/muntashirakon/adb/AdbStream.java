// Replacement for the unserved io.github.muntashirakon:libadb-android, written from the app's
// callers (com.lormevan.jemrec.adb.AdbTransport): one service stream of an adb connection.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;

/** Read through {@link AdbInputStream}, write through {@link AdbOutputStream}. One WRTE is in
 *  flight at a time: the next waits for the device's OKAY. */
public class AdbStream implements Closeable {
    final int localId;
    private final AdbConnection connection;
    private final ArrayDeque<byte[]> received = new ArrayDeque<>();
    private byte[] current;
    private int position;
    private int remoteId;
    private boolean opened, writeReady, remoteClosed, closed;

    AdbStream(AdbConnection connection, int localId) {
        this.connection = connection;
        this.localId = localId;
    }

    /** Closed by either side (data already received can still be read). */
    public synchronized boolean isClosed() {
        return closed || remoteClosed;
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (closed) return;
            closed = true;
            notifyAll();
        }
        connection.forget(this);
        if (!remoteClosed && !connection.isClosed()) {
            connection.sendPacket(AdbProtocol.generateMessage(AdbProtocol.CLSE, localId, remoteId, null));
        }
    }

    synchronized boolean awaitOpen() throws InterruptedException {
        while (!opened && !remoteClosed && !closed) wait();
        return opened;
    }

    synchronized void onOkay(int remote) {
        remoteId = remote;
        opened = true;
        writeReady = true;
        notifyAll();
    }

    synchronized void onData(byte[] data) {
        if (data.length > 0) received.add(data);
        notifyAll();
    }

    synchronized void onRemoteClose() {
        remoteClosed = true;
        notifyAll();
    }

    /** Next received bytes into {@code b}; -1 once the stream is closed and drained. */
    synchronized int read(byte[] b, int off, int len) throws IOException {
        try {
            while ((current == null || position == current.length) && received.isEmpty()) {
                if (remoteClosed || closed) return -1;
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
        if (current == null || position == current.length) {
            current = received.poll();
            position = 0;
        }
        int n = Math.min(len, current.length - position);
        System.arraycopy(current, position, b, off, n);
        position += n;
        return n;
    }

    synchronized int available() {
        int n = current == null ? 0 : current.length - position;
        for (byte[] chunk : received) n += chunk.length;
        return n;
    }

    void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = Math.min(len, connection.maxData());
            byte[] chunk = new byte[n];
            System.arraycopy(b, off, chunk, 0, n);
            int remote;
            synchronized (this) {
                try {
                    while (!writeReady && !remoteClosed && !closed) wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
                if (remoteClosed || closed) throw new IOException("stream closed");
                writeReady = false;
                remote = remoteId;
            }
            connection.sendPacket(AdbProtocol.generateMessage(AdbProtocol.WRTE, localId, remote, chunk));
            off += n;
            len -= n;
        }
    }
}
