/*
 * Builds self-signed RSA certificates with Bouncy Castle, wraps them and a private key in PEM
 * text, and hands both to CertificateServiceImpl.importCertificate. Each case must be rejected
 * with HTTP 400. certificate produces the DER bytes, pem wraps any encoding, and importFailure
 * builds the form and returns the error code for the test to compare.
 */
package com.me.ems.onpremise.security.certificate.api.v1.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.ems.onpremise.security.certificate.api.Exception.CertificateAPIException;
import com.me.ems.onpremise.security.certificate.api.model.CertificateFormBean;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import javax.ws.rs.core.Response;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** The checks an uploaded server certificate passes before it is installed. */
class CertificateServiceImplTest {

    /**
     * The MIME encoder splits the Base64 body into 76-character lines. The type string becomes
     * both the BEGIN and END label, so one helper serves the certificate and the PKCS#8 private
     * key.
     */
    private static String pem(String type, byte[] encoded) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(encoded) + "\n-----END " + type + "-----\n";
    }

    private static byte[] certificate(KeyPair keyPair, long notBefore, long notAfter) throws Exception {
        X500Name name = new X500Name("CN=127.0.0.1");
        // Subject and issuer are the same name, and the certificate is signed with the pair's own
        // private key, so it is self-signed. The serial comes from nanoTime, so each call yields a
        // different certificate.
        return new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()), new Date(notBefore), new Date(notAfter), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
    }

    /**
     * Fails the test unless the import throws CertificateAPIException with BAD_REQUEST. Otherwise
     * it returns that exception's error code.
     */
    private static String importFailure(byte[] certificate, KeyPair key) {
        CertificateFormBean form = new CertificateFormBean();
        form.setCertificate(pem("CERTIFICATE", certificate).getBytes(StandardCharsets.US_ASCII));
        form.setPrivateKey(pem("PRIVATE KEY", key.getPrivate().getEncoded()).getBytes(StandardCharsets.US_ASCII));
        CertificateAPIException ex = assertThrows(CertificateAPIException.class, () -> new CertificateServiceImpl().importCertificate(form, null));
        assertEquals(Response.Status.BAD_REQUEST, ex.getHttpStatus());
        return ex.getErrorCode();
    }

    @Test
    void rejectsAKeyOfAnotherCertificateAndACertificateOutOfDate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair serverKey = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        // Valid from one day before now to one day after (86400000 ms is 24 hours), but paired
        // with a key from a fresh key pair, so only the key mismatch can fail: CERT004.
        assertEquals("CERT004", importFailure(certificate(serverKey, now - 86400000L, now + 86400000L), generator.generateKeyPair()));
        // The key matches, but the validity window ended one day ago (from now minus two days to
        // now minus one day), so only expiry can fail: CERT005.
        assertEquals("CERT005", importFailure(certificate(serverKey, now - 2 * 86400000L, now - 86400000L), serverKey));
    }
}
