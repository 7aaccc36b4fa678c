// Replacement for the unserved io.github.muntashirakon:libadb-android, written from the app's
// callers (com.lormevan.jemrec.adb.AdbTransport, MdnsDiscoveryListener): finding adbd over mDNS
// with the framework's NsdManager.
package io.github.muntashirakon.adb.android;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

/**
 * Looks for {@code _<serviceType>._tcp} (e.g. "adb-tls-connect") and reports every service it
 * resolves. Where the framework has no working NsdManager, it reports nothing.
 */
public class AdbMdns {
    public interface OnDiscoveredListener {
        void onDiscovered(InetAddress host, int port);
    }

    public final NsdManager mNsdManager;
    /** True while discovery runs. */
    public volatile boolean mRegistered;
    /** The name of the last service resolved. */
    public volatile String mServiceName;

    private final String serviceType;
    private final OnDiscoveredListener listener;
    private final NsdManager.DiscoveryListener discovery = new NsdManager.DiscoveryListener() {
        @Override public void onDiscoveryStarted(String type) { mRegistered = true; }
        @Override public void onDiscoveryStopped(String type) { mRegistered = false; }
        @Override public void onStartDiscoveryFailed(String type, int error) { mRegistered = false; }
        @Override public void onStopDiscoveryFailed(String type, int error) { }
        @Override public void onServiceLost(NsdServiceInfo info) { }
        @Override public void onServiceFound(NsdServiceInfo info) {
            try {
                mNsdManager.resolveService(info, new ResolveListener(AdbMdns.this));
            } catch (RuntimeException ignored) {
                // another resolve is running or the service went away
            }
        }
    };

    public AdbMdns(Context context, String serviceType, OnDiscoveredListener listener) {
        NsdManager nsd = null;
        try {
            nsd = context.getSystemService(NsdManager.class);
        } catch (RuntimeException ignored) {
        }
        this.mNsdManager = nsd;
        this.serviceType = "_" + serviceType + "._tcp";
        this.listener = listener;
    }

    public void start() {
        if (mNsdManager == null) return;
        try {
            mNsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discovery);
        } catch (RuntimeException ignored) {
            // no mDNS here: the caller's wait runs out and it falls back
        }
    }

    public void stop() {
        if (mNsdManager == null) return;
        try {
            mNsdManager.stopServiceDiscovery(discovery);
        } catch (RuntimeException ignored) {
            // discovery never started
        }
        mRegistered = false;
    }

    /** Hands a resolved service's address and port to the owner's listener. */
    public static class ResolveListener implements NsdManager.ResolveListener {
        private final AdbMdns owner;

        public ResolveListener(AdbMdns owner) {
            this.owner = owner;
        }

        @Override public void onResolveFailed(NsdServiceInfo info, int error) { }

        @Override public void onServiceResolved(NsdServiceInfo info) {
            owner.mServiceName = info.getServiceName();
            owner.listener.onDiscovered(info.getHost(), info.getPort());
        }
    }
}
