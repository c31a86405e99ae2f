package com.adventnet.sym.server.mdm.certificates;

import java.io.InputStream;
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

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Certificate helpers of the MDM certificate authorities: parsing stored certificates and keys and
 * the pieces of building a CA certificate.
 */
public class CertificateUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The X.509 certificates of the stream (DER or PEM, one or a chain), in order. */
    public static Certificate[] convertInputStreamToX509CertificateChain(InputStream inputStream) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificates(inputStream).toArray(new Certificate[0]);
    }

    /** The RSA private key of the stream's PKCS#8 bytes. */
    public static PrivateKey convertInputStreamToRsaPrivateKey(InputStream inputStream) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(inputStream.readAllBytes()));
    }

    public static KeyPair createRsaKeyPair(int keySize) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keySize, RANDOM);
        return generator.generateKeyPair();
    }

    /** Now plus the given number of years. */
    public static Date getCertificateValidityEndDate(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }

    /** A positive random 64-bit serial number. */
    public static BigInteger getRandomSerialNumber() {
        return new BigInteger(64, RANDOM).add(BigInteger.ONE);
    }

    /** Critical key usage of a CA: signing certificates and revocation lists, and digital signatures. */
    public static void addTypicalCAKeyUsages(X509v3CertificateBuilder builder) throws Exception {
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
    }

    public static void addAuthorityKeyIdentifier(X509v3CertificateBuilder builder, PublicKey issuerPublicKey) throws Exception {
        builder.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuerPublicKey));
    }

    public static void addSubjectKeyIdentifier(X509v3CertificateBuilder builder, PublicKey subjectPublicKey) throws Exception {
        builder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(subjectPublicKey));
    }
}
