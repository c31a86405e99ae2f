package com.me.devicemanagement.framework.server.certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.json.JSONObject;

/**
 * Reading X.509 certificates and their private keys (PEM or DER files), and the facts about a certificate that the
 * product shows and checks: fingerprint, issuer, expiry, whether it signs itself and whether a key belongs to it.
 */
public class CertificateUtils {

    /** The certificate in the file, PEM or DER. */
    public static X509Certificate loadX509CertificateFromFile(File certificateFile) throws Exception {
        try (InputStream in = new FileInputStream(certificateFile)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** The private key in the PEM file (PKCS#1 or PKCS#8). */
    public static PrivateKey loadPrivateKeyFromFile(File keyFile) throws Exception {
        try (Reader reader = new FileReader(keyFile); PEMParser parser = new PEMParser(reader)) {
            Object pem = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (pem instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) pem).getPrivate();
            }
            if (pem instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) pem);
            }
            throw new IllegalArgumentException("No private key in " + keyFile);
        }
    }

    /** Whether the private key belongs to the certificate: both RSA with the same modulus. */
    public static boolean isValidCertificateAndPrivateKey(X509Certificate certificate, PrivateKey privateKey) {
        if (certificate == null || privateKey == null) {
            return false;
        }
        if (certificate.getPublicKey() instanceof RSAKey && privateKey instanceof RSAKey) {
            BigInteger certModulus = ((RSAKey) certificate.getPublicKey()).getModulus();
            return certModulus.equals(((RSAKey) privateKey).getModulus());
        }
        return false;
    }

    /** The SHA-1 thumbprint of the certificate, as upper-case hex. */
    public static String getCertificateFingerPrint(X509Certificate certificate) throws Exception {
        return getCertificateFingerPrint(certificate, "SHA-1");
    }

    /** The certificate's fingerprint by that digest (SHA-1, SHA-256 ...), as upper-case hex; IllegalArgumentException for a digest there is none of. */
    public static String getCertificateFingerPrint(X509Certificate certificate, String algorithm) throws Exception {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException | NullPointerException ex) {
            throw new IllegalArgumentException("Unsupported digest " + algorithm, ex);
        }
        byte[] hash = digest.digest(certificate.getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Whether the certificate is issued by its own subject and signed by its own key. */
    public static Boolean isCertificateSelfSigned(X509Certificate certificate) {
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Whole days from now until the certificate in the file expires; negative once it has. */
    public static Long getDaysToExpiryOfCertificate(String certificatePath) throws Exception {
        X509Certificate certificate = loadX509CertificateFromFile(new File(certificatePath));
        return TimeUnit.MILLISECONDS.toDays(certificate.getNotAfter().getTime() - System.currentTimeMillis());
    }

    /** The certificate DER-encoded, in Base64. */
    public static String getBase64EncodedValueFromCert(X509Certificate certificate) throws Exception {
        return Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    /**
     * The details of a Base64 DER certificate: CERTIFICATE_SERIAL_NUMBER, CERTIFICATE_ISSUER_DN, CERTIFICATE_SUBJECT_DN,
     * CommonName (of the subject, where it has one) and CERTIFICATE_EXPIRE (milliseconds).
     */
    public static JSONObject parseX509Certificate(String base64Certificate) throws Exception {
        byte[] der = Base64.getMimeDecoder().decode(base64Certificate.trim());
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        JSONObject details = new JSONObject();
        details.put("CERTIFICATE_SERIAL_NUMBER", certificate.getSerialNumber().toString());
        details.put("CERTIFICATE_ISSUER_DN", certificate.getIssuerX500Principal().getName(X500Principal.RFC2253));
        details.put("CERTIFICATE_SUBJECT_DN", certificate.getSubjectX500Principal().getName(X500Principal.RFC2253));
        details.put("CERTIFICATE_EXPIRE", certificate.getNotAfter().getTime());
        RDN[] commonNames = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        if (commonNames.length > 0) {
            details.put("CommonName", IETFUtils.valueToString(commonNames[0].getFirst().getValue()));
        }
        return details;
    }
}
