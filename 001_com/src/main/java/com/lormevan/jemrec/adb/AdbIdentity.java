package com.lormevan.jemrec.adb;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import kotlin.time.Duration$Companion;

public final class AdbIdentity {
    public final PrivateKey privateKey;
    public final Certificate certificate;
    /**
     * Filled by JemAdbConnectionManager under the Companion monitor, only while it is still null.
     */
    public static volatile AdbIdentity cached;
    public static final Duration$Companion Companion = new Duration$Companion((byte) 14);

    /**
     * Holds the ADB key pair; one instance is cached and reused by every connection manager.
     */
    public AdbIdentity(PrivateKey privateKey, Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }
}
