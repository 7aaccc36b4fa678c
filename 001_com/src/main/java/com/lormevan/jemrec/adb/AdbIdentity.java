/*
 * Keeps the RSA private key and self-signed X.509 certificate that identify this app to adb, with
 * one pair cached process-wide in a volatile static. tryLoad reads both back from DER files, with
 * the key as PKCS#8, and generate makes a fresh pair. forget drops the cached pair and deletes the
 * files while holding Companion as a lock. The connection manager holds the same lock while it
 * loads or generates, so a forget cannot land in the middle of that.
 */
package com.lormevan.jemrec.adb;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AdbIdentity {
    public final PrivateKey privateKey;
    public final Certificate certificate;
    /**
     * Assigned only while Companion is locked in the shown code; volatile, so a read outside the
     * lock still sees the latest pair or null.
     */
    public static volatile AdbIdentity cached;
    public static final Object Companion = new Object();

    public AdbIdentity(PrivateKey privateKey, Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    /** The stored pair, or null when either file is missing or unreadable. */
    public static AdbIdentity tryLoad(File keyFile, File certificateFile) {
        // Both paths must be regular files; a directory at either path also gives null.
        if (!keyFile.isFile() || !certificateFile.isFile()) return null;
        try {
            // The bytes are parsed as a PKCS#8 RSA key. Content in any other format throws a
            // GeneralSecurityException, which also ends in null below.
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(Files.readAllBytes(certificateFile.toPath())));
            return new AdbIdentity(key, certificate);
        } catch (IOException | java.security.GeneralSecurityException e) {
            return null;
        }
    }

    /** Forgets the pair: the cached one and its files, so that the next connection makes a new one. */
    public static void forget(android.content.Context context) {
        synchronized (Companion) {
            cached = null;
            // These names must match the ones the connection manager writes. The results of delete
            // are ignored, so a file that is already gone is no error.
            new File(context.getFilesDir(), "adb_private_key.der").delete();
            new File(context.getFilesDir(), "adb_certificate.der").delete();
        }
    }

    /** A new 2048-bit RSA pair with a self-signed certificate, as adb keys are. */
    public static AdbIdentity generate() throws NoSuchAlgorithmException, CertificateException, OperatorCreationException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=JemRec");
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds. Validity runs from one day (86,400,000
        // ms) before now to now plus 30 × 365 days (946,080,000,000 ms), with issuer and subject
        // the same name.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 30L * 365 * 86_400_000L), name, pair.getPublic());
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        return new AdbIdentity(pair.getPrivate(), certificate);
    }
}
