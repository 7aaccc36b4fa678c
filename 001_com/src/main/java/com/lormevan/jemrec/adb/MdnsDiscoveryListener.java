/*
 * Routes NsdManager discovery callbacks by kind. For kind 0, each found service is queued on the
 * MdnsLook under its lock, and the look is then asked to resolve the next one. For any other kind,
 * start and stop set the AdbMdns's mRegistered flag, and each found service is resolved at once
 * through its mNsdManager with a new ResolveListener. Stop failures are ignored for every kind.
 */
package com.lormevan.jemrec.adb;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import io.github.muntashirakon.adb.android.AdbMdns;

/* one discovery listener for two owners: kind 0 feeds a {@link MdnsLook}, any other kind an {@link AdbMdns}. */
public final class MdnsDiscoveryListener implements NsdManager.DiscoveryListener {

    /**
     * kind alone decides how owner is cast, so an owner that does not match its kind fails with a
     * ClassCastException on the first callback.
     */
    public final byte kind;
    public final Object owner;

    public MdnsDiscoveryListener(Object owner, byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final void onDiscoveryStarted(String serviceType) {
        switch (kind) {
            case 0 -> { }
            default -> ((AdbMdns) owner).mRegistered = true;
        }
    }

    @Override public final void onDiscoveryStopped(String serviceType) {
        switch (kind) {
            case 0 -> { }
            default -> ((AdbMdns) owner).mRegistered = false;
        }
    }

    @Override public final void onServiceFound(NsdServiceInfo serviceInfo) {
        switch (kind) {
            case 0 -> {
                MdnsLook look = (MdnsLook) owner;
                synchronized (look.lock) {
                    // once the look is closed, late finds are dropped, so nothing refills the
                    // queue that close cleared.
                    if (look.closed) {
                        return;
                    }
                    // resolveNext is called only after this lock is released, because it takes the
                    // same lock itself.
                    look.waiting.addLast(serviceInfo);
                }
                ((MdnsLook) owner).resolveNext();
            }
            default ->
                    ((NsdManager) ((AdbMdns) owner).mNsdManager)
                            .resolveService(serviceInfo, new AdbMdns.ResolveListener((AdbMdns) owner));
        }
    }

    @Override public final void onServiceLost(NsdServiceInfo serviceInfo) {
        switch (kind) {
            case 0 -> { }
            default -> {
                String name = (String) ((AdbMdns) owner).mServiceName;
                if (name != null && name.equals(serviceInfo.getServiceName()))
                    serviceInfo.getHost();
            }
        }
    }

    @Override public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        switch (kind) {
            // only kind 0 logs a failed start; for other kinds it is silent and mRegistered keeps
            // its value.
            case 0 -> Log.w("JemRec", "mdns: the look did not start (" + errorCode + ")");
        }
    }

    @Override public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }
}
