/*
 * Wraps the standard java.security and Bouncy Castle APIs for the MDM certificate authorities. It
 * reads certificates and keys from PKCS#12 files, PEM text, CSR and key files, and DER or PKCS#8
 * streams, and it supplies the parts of a new CA certificate: an RSA key pair, a random serial, an
 * end date, and key-usage and key-identifier extensions added to a builder the caller owns. The
 * readers are instance methods reached through the lazily created singleton, and the rest are
 * static. The key identifiers need the subject and issuer public keys, so the key pair is made
 * before they are added.
 */
package com.adventnet.sym.server.mdm.certificates;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Enumeration;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;

import com.me.devicemanagement.framework.server.certificate.CertificateUtils;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Certificate helpers of the MDM certificate authorities: parsing stored certificates and keys and
 * the pieces of building a CA certificate.
 */
public class CertificateUtil {

    /**
     * Shared by createRsaKeyPair and getRandomSerialNumber; a SecureRandom may be used from
     * several threads at once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static CertificateUtil certificateUtil = null;

    /**
     * Lazily creates the one instance; the method is synchronized so two concurrent first calls
     * cannot create two instances.
     */
    public static synchronized CertificateUtil getInstance() {
        if (certificateUtil == null) {
            certificateUtil = new CertificateUtil();
        }
        return certificateUtil;
    }

    /** Whether the private key belongs to the certificate. */
    public boolean isValidCertificateAndPrivateKey(X509Certificate certificate, PrivateKey privateKey) {
        return CertificateUtils.isValidCertificateAndPrivateKey(certificate, privateKey);
    }

    /** The first key entry (certificate and private key) of the PKCS#12 file. */
    public PkiCertAndKey getCertificateAndPrivateKeyFromPKCSFilePath(String filePath, String password) throws Exception {
        // A null password becomes an empty one, and the same characters unlock both the store and
        // the key entry, so a file whose key has a password of its own fails in getKey.
        char[] passwordChars = password == null ? new char[0] : password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(filePath)) {
            keyStore.load(in, passwordChars);
        }
        // Only the first alias that is a key entry is returned; certificate-only entries are
        // passed over, and the order is the keystore's enumeration order.
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, passwordChars);
                return new PkiCertAndKey((X509Certificate) keyStore.getCertificate(alias), privateKey);
            }
        }
        throw new KeyStoreException("No private key in " + filePath);
    }

    /** The certificate of the PEM text. */
    public X509Certificate getX509FromPemString(String pemCertificate) throws Exception {
        // generateCertificate reads a single certificate, so only the first of several PEM blocks
        // is returned.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pemCertificate.getBytes(StandardCharsets.UTF_8)));
    }

    /** Whether the PEM private key file holds the key of the PEM certificate signing request file. */
    public boolean isValidCSRAndPrivateKey(String csrFilePath, String privateKeyFilePath) {
        try (Reader reader = new FileReader(csrFilePath); PEMParser parser = new PEMParser(reader)) {
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parser.readObject();
            PublicKey csrPublicKey = new JcaPKCS10CertificationRequest(csr).getPublicKey();
            PrivateKey privateKey = CertificateUtils.loadPrivateKeyFromFile(new File(privateKeyFilePath));
            // The key matches only when both keys are RSA and share the modulus; a key of any
            // other algorithm gives false, as does any failure to read, parse or cast either file.
            return csrPublicKey instanceof RSAKey && privateKey instanceof RSAKey
                    && ((RSAKey) csrPublicKey).getModulus().equals(((RSAKey) privateKey).getModulus());
        } catch (Exception e) {
            return false;
        }
    }

    /** The X.509 certificates of the stream (DER or PEM, one or a chain), in order. */
    public static Certificate[] convertInputStreamToX509CertificateChain(InputStream inputStream) throws Exception {
        // The stream is read but not closed here, so the caller still owns it.
        return CertificateFactory.getInstance("X.509").generateCertificates(inputStream).toArray(new Certificate[0]);
    }

    /** The RSA private key of the stream's PKCS#8 bytes. */
    public static PrivateKey convertInputStreamToRsaPrivateKey(InputStream inputStream) throws Exception {
        // Reads to the end of the stream, which stays open; the bytes must be an unencrypted
        // PKCS#8 encoding.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(inputStream.readAllBytes()));
    }

    public static KeyPair createRsaKeyPair(int keySize) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // keySize is the modulus length in bits, for example 2048.
        generator.initialize(keySize, RANDOM);
        return generator.generateKeyPair();
    }

    /** Now plus the given number of years. */
    public static Date getCertificateValidityEndDate(int years) {
        Calendar calendar = Calendar.getInstance();
        // Counted from now in the default time zone; one year added to Feb 29 lands on Feb 28, and
        // a negative count moves the date back.
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }

    /** A positive random 64-bit serial number. */
    public static BigInteger getRandomSerialNumber() {
        // The draw lies between 0 and 2^64−1, so adding one keeps the serial from ever being zero.
        return new BigInteger(64, RANDOM).add(BigInteger.ONE);
    }

    /** Critical key usage of a CA: signing certificates and revocation lists, and digital signatures. */
    public static void addTypicalCAKeyUsages(X509v3CertificateBuilder builder) throws Exception {
        // Marked critical, so a verifier that does not understand key usage must reject the
        // certificate.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
    }

    public static void addAuthorityKeyIdentifier(X509v3CertificateBuilder builder, PublicKey issuerPublicKey) throws Exception {
        // Non-critical; it is derived from the issuer's public key, which for a self-signed CA is
        // the certificate's own key.
        builder.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuerPublicKey));
    }

    public static void addSubjectKeyIdentifier(X509v3CertificateBuilder builder, PublicKey subjectPublicKey) throws Exception {
        // Non-critical; it is derived from the subject's public key, so certificates later signed
        // with this key and given addAuthorityKeyIdentifier carry the same identifier.
        builder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(subjectPublicKey));
    }
}
