/*
 * Starts DNS-SD discovery in the constructor and lets resolveNext drain the waiting queue,
 * starting one resolve at a time. The resolving flag, the closed flag and waiting are shared with
 * the discovery and resolve listeners, always under lock. A consumer can block on ports until a
 * resolve delivers a port. close stops discovery only if the constructor managed to start it.
 */
package com.lormevan.jemrec.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import kotlin.collections.ArrayDeque;

/* looks for adb's wireless connect services over mDNS and queues the port of every one it resolves.
Built on android.net.nsd. */
public final class MdnsLook implements AutoCloseable {

    private static final String SERVICE_TYPE = "_adb-tls-connect._tcp";

    public final NsdManager nsd;
    public final boolean started;

    /**
     * unbounded, so offer always succeeds; a service resolved again adds its port again.
     */
    public final LinkedBlockingQueue<Integer> ports = new LinkedBlockingQueue<>();
    public final ArrayDeque<NsdServiceInfo> waiting = new ArrayDeque<>();
    public final Object lock = new Object();
    /**
     * true from the moment a resolve is taken until its listener reports back or starting it
     * throws.
     */
    public boolean resolving;
    public boolean closed;

    public final MdnsDiscoveryListener discovery = new MdnsDiscoveryListener(this, (byte) 0);

    public MdnsLook(Context context) {
        // with no NsdManager, discovery never starts and started stays false.
        this.nsd = context.getApplicationContext().getSystemService(NsdManager.class);
        boolean ok = false;
        if (nsd != null) {
            try {
                nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
                ok = true;
            } catch (Throwable error) {
                Log.w("JemRec", "mdns: could not look - " + error.getMessage());
            }
        }
        this.started = ok;
    }

    @Override public void close() {
        synchronized (lock) {
            // closed is set under the lock first, so found-service callbacks and resolveNext stop
            // acting before discovery is stopped.
            closed = true;
            waiting.clear();
        }
        if (started) {
            try {
                if (nsd != null) nsd.stopServiceDiscovery(discovery);
            } catch (Throwable ignored) {
                // a failed stop is ignored
            }
        }
    }

    /* resolve heard services one at a time; when a resolve cannot be started, move on to the next. */
    public void resolveNext() {
        NsdServiceInfo next;
        synchronized (lock) {
            // the flag check, the removal and setting resolving happen in one locked step, so two
            // callers cannot both start a resolve.
            if (closed || resolving) return;
            next = waiting.isEmpty() ? null : waiting.removeFirst();
            if (next == null) return;
            resolving = true;
        }
        boolean failed = false;
        try {
            if (nsd != null) nsd.resolveService(next, new MdnsResolveListener(this, next));
        } catch (Throwable error) {
            failed = true;
        }
        // a resolve that cannot start drops its service and recurses, e.g. three queued services
        // whose starts all throw are skipped one after another until waiting is empty.
        if (failed) {
            synchronized (lock) {
                resolving = false;
            }
            resolveNext();
        }
    }
}
