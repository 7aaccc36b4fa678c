/*
 * Handles the outcome of one resolve started by MdnsLook.resolveNext: it clears resolving under
 * the look's lock and moves on to the next queued service. A resolve refused as already active is
 * requeued and retried 200 ms later on the main thread; other failures drop the service.
 */
package com.lormevan.jemrec.adb;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

public final class MdnsResolveListener implements NsdManager.ResolveListener {
    public final MdnsLook look;
    public final NsdServiceInfo service;

    public MdnsResolveListener(MdnsLook look, NsdServiceInfo service) {
        this.look = look;
        this.service = service;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Object lock = look.lock;
        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
            // another resolve is still running; put this one back and try again shortly.
            synchronized (lock) {
                look.resolving = false;
                // put back at the front to keep the queue order, unless the look is closed.
                if (!look.closed) look.waiting.addFirst(service);
            }
            new Handler(Looper.getMainLooper()).postDelayed(look::resolveNext, 200L);
            return;
        }
        synchronized (lock) {
            look.resolving = false;
        }
        look.resolveNext();
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        // a port of 0 or below is not queued.
        if (serviceInfo.getPort() > 0) look.ports.offer(serviceInfo.getPort());
        synchronized (look.lock) {
            look.resolving = false;
        }
        look.resolveNext();
    }
}
