/*
 * Keeps one shared generator, made lazily by the synchronized getInstance, and no other state, so
 * calls do not affect each other. generateCARootCertificate makes a 2048-bit RSA key pair, builds
 * the subject name, and signs a certificate whose issuer is that same name with SHA256withRSA,
 * marking it as a CA. It then hands the private key and the certificate in turn to writePEM.
 */
package com.me.devicemanagement.framework.start.util;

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

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Self-signed root CA certificates (a customer's distribution-server root): a new RSA key and its certificate, both
 * written as PEM files.
 */
public class CertificateGenerator {

    private static final Logger LOGGER = Logger.getLogger(CertificateGenerator.class.getName());
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * About ten years, counted from the moment of creation.
     */
    private static final long ROOT_CA_VALIDITY_DAYS = 3650;

    private static CertificateGenerator generator;

    public static synchronized CertificateGenerator getInstance() {
        if (generator == null) {
            generator = new CertificateGenerator();
        }
        return generator;
    }

    /**
     * Writes a new root CA certificate to certPath and its private key to keyPath. The authority names are the
     * subject's common name and, where given, its organisation.
     */
    public void generateCARootCertificate(String certPath, String keyPath, String... authorityNames) throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048, new SecureRandom());
        KeyPair keyPair = keyGen.generateKeyPair();
        // At least one authority name is needed; with none, reading index 0 throws
        // ArrayIndexOutOfBoundsException before any file is written.
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, authorityNames[0]);
        if (authorityNames.length > 1) {
            nameBuilder.addRDN(BCStyle.O, authorityNames[1]);
        }
        X500Name subject = nameBuilder.build();
        long now = System.currentTimeMillis();
        // The serial is a random non-negative 64-bit number plus one, so it is never zero.
        // Validity starts one day back: made at noon on day D, it runs from noon on D-1 to noon on
        // D+3650, so a verifier whose clock is up to a day behind still accepts it.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()).add(BigInteger.ONE),
                new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(ROOT_CA_VALIDITY_DAYS)),
                subject, keyPair.getPublic());
        // Critical CA flag with no path length limit, so it may sign further CAs.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        // The key may only sign certificates and revocation lists.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
        X509Certificate rootCA = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        // The key is written first; if that write fails, no certificate file is written.
        // FileWriter replaces any existing file.
        writePEM(new File(keyPath), keyPair.getPrivate());
        writePEM(new File(certPath), rootCA);
        LOGGER.log(Level.INFO, "Root CA {0} generated at {1}, valid until {2}", new Object[]{subject, certPath, rootCA.getNotAfter()});
    }

    private static void writePEM(File file, Object object) throws Exception {
        // Resources close in reverse order, so the PEM writer flushes into the file writer before
        // that one closes.
        try (Writer writer = new FileWriter(file); JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
    }
}
