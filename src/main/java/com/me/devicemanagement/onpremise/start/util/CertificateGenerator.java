/*
 * Builds a self-signed X.509 v3 certificate for one server name and saves it with its key. A new
 * 2048-bit RSA key pair signs the certificate itself, so subject and issuer are the same CN, the
 * given FQDN. getInstance hands out one shared generator, created on first use under the class
 * lock. One call to generateSelfSignedServerCACertificate does the whole job, and writePEM only
 * turns the key and certificate into PEM text.
 */
package com.me.devicemanagement.onpremise.start.util;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The on-premise server's certificates: besides the framework's root CA certificates, a
 * self-signed certificate for the server itself (its FQDN as subject and DNS name), which also may
 * sign; key and certificate are written as PEM files.
 */
public class CertificateGenerator extends com.me.devicemanagement.framework.start.util.CertificateGenerator {

    private static final Logger LOGGER = Logger.getLogger(CertificateGenerator.class.getName());
    /**
     * About ten years: the certificate stays valid for 3650 days from the time it is made.
     */
    private static final long SERVER_CA_VALIDITY_DAYS = 3650;
    private static CertificateGenerator generator;

    public static synchronized CertificateGenerator getInstance() {
        if (generator == null) {
            generator = new CertificateGenerator();
        }
        return generator;
    }

    public void generateSelfSignedServerCACertificate(String certPath, String keyPath, String serverFQDN, String signatureAlgorithm) throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048, new SecureRandom());
        KeyPair keyPair = keyGen.generateKeyPair();
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, serverFQDN).build();
        long now = System.currentTimeMillis();
        // The serial is a random non-negative 64-bit number plus one, so it is never zero. The
        // validity starts one day before now, so a clock that runs a little behind this machine's
        // still sees the certificate as valid.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()).add(BigInteger.ONE),
                new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(SERVER_CA_VALIDITY_DAYS)),
                subject, keyPair.getPublic());
        // The critical basic constraints mark the certificate as a CA, and keyCertSign in the key
        // usage matches that.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyCertSign));
        // The FQDN also goes in as a non-critical DNS subject alternative name.
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, serverFQDN)));
        // signatureAlgorithm must be a JCA name that works with an RSA key, such as SHA256withRSA.
        // Otherwise the build throws and no file is written.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate())));
        // The key is written first, so a failure while writing the certificate leaves the new key
        // file already on disk.
        writePEM(new File(keyPath), keyPair.getPrivate());
        writePEM(new File(certPath), certificate);
        LOGGER.log(Level.INFO, "Self-signed certificate for {0} generated at {1}, valid until {2}", new Object[]{serverFQDN, certPath, certificate.getNotAfter()});
    }

    /**
     * Existing files are overwritten, and the parent folder must already exist. PEM is ASCII, so
     * FileWriter's default charset does not change the output.
     */
    private static void writePEM(File file, Object object) throws Exception {
        try (Writer writer = new FileWriter(file); JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
    }
}
