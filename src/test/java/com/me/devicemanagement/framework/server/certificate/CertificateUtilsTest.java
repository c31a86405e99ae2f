/*
 * Builds RSA key pairs and certificates in memory with Bouncy Castle, writes them as PEM files
 * into a temporary directory where needed, and checks CertificateUtils against them. The
 * certificate helper always uses CN=server.local as the subject. A certificate is therefore
 * self-signed only when its issuer name is that same name and it is signed with the subject's own
 * private key; the tests build one of each kind.
 */
package com.me.devicemanagement.framework.server.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's certificate checks: whether the key on disk belongs to the certificate, whether it signs itself,
 * and its thumbprint and details.
 */
class CertificateUtilsTest {

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA, and each call yields a new pair, so a second call gives a key that matches
        // no earlier certificate.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(KeyPair subject, X500Name issuer, PrivateKey signer) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds, and validity runs from one minute ago to
        // ten days ahead (10 × 86,400,000 ms). The signature is SHA256withRSA made with the
        // signer's key.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
                new Date(now - 60000), new Date(now + 10L * 86400000), new X500Name("CN=server.local"), subject.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    private static Path pem(Path dir, String name, Object object) throws Exception {
        Path file = dir.resolve(name);
        // JcaPEMWriter writes the object in PEM form, and closing it in try-with-resources flushes
        // the file before it is read back.
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file.toFile()))) {
            writer.writeObject(object);
        }
        return file;
    }

    @Test
    void keyAndCertificateFilesAreMatched(@TempDir Path dir) throws Exception {
        KeyPair server = keyPair();
        X509Certificate cert = certificate(server, new X500Name("CN=server.local"), server.getPrivate());
        X509Certificate loaded = CertificateUtils.loadX509CertificateFromFile(pem(dir, "server.crt", cert).toFile());
        PrivateKey key = CertificateUtils.loadPrivateKeyFromFile(pem(dir, "server.key", server.getPrivate()).toFile());

        assertTrue(CertificateUtils.isValidCertificateAndPrivateKey(loaded, key));
        assertFalse(CertificateUtils.isValidCertificateAndPrivateKey(loaded, keyPair().getPrivate()));
        assertTrue(CertificateUtils.isCertificateSelfSigned(loaded));
        // Expiry is about ten days off, minus the time since creation, so the whole days counted
        // come to 9 or 10. This read goes by path, through the file written above.
        assertTrue(CertificateUtils.getDaysToExpiryOfCertificate(dir.resolve("server.crt").toString()) >= 9);
    }

    @Test
    void issuedCertificatesAndFingerprints() throws Exception {
        KeyPair ca = keyPair();
        X509Certificate issued = certificate(keyPair(), new X500Name("CN=Root CA"), ca.getPrivate());

        assertFalse(CertificateUtils.isCertificateSelfSigned(issued));
        // With no algorithm given, the fingerprint is 40 uppercase hex digits, a 20-byte digest.
        // SHA-256 gives 64 digits, 32 bytes.
        assertTrue(CertificateUtils.getCertificateFingerPrint(issued).matches("[0-9A-F]{40}"));
        assertTrue(CertificateUtils.getCertificateFingerPrint(issued, "SHA-256").matches("[0-9A-F]{64}"));
        assertThrows(IllegalArgumentException.class, () -> CertificateUtils.getCertificateFingerPrint(issued, "SHA-999"));
        // parseX509Certificate takes base64 of the DER encoding, with no PEM header lines, and
        // reports the subject's common name and the issuer's full DN.
        assertEquals("server.local", CertificateUtils.parseX509Certificate(Base64.getEncoder().encodeToString(issued.getEncoded())).getString("CommonName"));
        assertEquals("CN=Root CA", CertificateUtils.parseX509Certificate(Base64.getEncoder().encodeToString(issued.getEncoded())).getString("CERTIFICATE_ISSUER_DN"));
    }
}
