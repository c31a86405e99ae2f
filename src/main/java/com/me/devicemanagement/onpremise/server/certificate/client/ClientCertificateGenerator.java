/*
 * Creates and renews a self-signed RSA root CA for agent client authentication and signs agents'
 * certificate requests with it. The CA certificate and key are PEM files whose paths come from
 * ClientCertificateUtil. generateClientRootCACertificateAndKey writes them, and signClientCSR
 * reads them back, making the CA first when the certificate file is missing. getInstance hands out
 * one shared instance, and CA generation is synchronized on it.
 */
package com.me.devicemanagement.onpremise.server.certificate.client;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * The client root CA of agent authentication and the agent certificates it signs. The root CA's
 * certificate and key are kept as PEM files at ClientCertificateUtil.getClientRootCACertificatePath()
 * and the key file beside it.
 */
public class ClientCertificateGenerator {

    private static final Logger LOGGER = Logger.getLogger("AgentServerAuthLogger");
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Ten years for the root CA and one year for an agent certificate, though an agent certificate
     * never outlasts the CA that signs it.
     */
    private static final long ROOT_CA_VALIDITY_DAYS = 3650;
    private static final long CLIENT_CERT_VALIDITY_DAYS = 365;
    /** A root CA that expires within this many days is replaced by the monthly check. */
    static final long RENEW_BEFORE_DAYS = 30;

    private static ClientCertificateGenerator generator;

    /**
     * Made on the first call; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ClientCertificateGenerator getInstance() {
        if (generator == null) {
            generator = new ClientCertificateGenerator();
        }
        return generator;
    }

    /**
     * Creates a new root CA (key and certificate) where there is none, where it can't be read, or where
     * it expires within RENEW_BEFORE_DAYS. True when a new one was made: the agent certificates the old
     * one signed then have to be issued again.
     */
    public synchronized boolean generateClientRootCACertificateAndKey() throws Exception {
        // Any failure to read the certificate or its key, such as a missing or unreadable file,
        // lands in the catch and leads to a new CA.
        try {
            X509Certificate rootCA = ClientCertificateUtil.getInstance().getClientRootCACertificate();
            loadRootCAKey();
            // The CA is kept while more than RENEW_BEFORE_DAYS remain. With 30 days, a CA expiring
            // in 31 days stays, and one expiring in 30 days or less is replaced.
            if (rootCA.getNotAfter().getTime() - System.currentTimeMillis() > TimeUnit.DAYS.toMillis(RENEW_BEFORE_DAYS)) {
                return false;
            }
            LOGGER.log(Level.INFO, "Client root CA expires on {0}; a new one is made", rootCA.getNotAfter());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "No usable client root CA ({0}); a new one is made", ex.toString());
        }
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048, new SecureRandom());
        KeyPair keyPair = keyGen.generateKeyPair();
        // Issuer and subject are the same name, so the certificate is self-signed by the new key.
        X500Name subject = new X500Name("CN=Client Root CA");
        long now = System.currentTimeMillis();
        // Validity starts a day before now, so a host whose clock runs up to a day behind already
        // accepts it.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serialNumber(),
                new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(ROOT_CA_VALIDITY_DAYS)),
                subject, keyPair.getPublic());
        // Marked as a CA and allowed to sign certificates and revocation lists; both extensions
        // are critical.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
        X509Certificate rootCA = new JcaX509CertificateConverter().getCertificate(builder.build(signer));

        Path certPath = ClientCertificateUtil.getInstance().getClientRootCACertificatePath();
        Files.createDirectories(certPath.getParent());
        // The key is written before the certificate. signClientCSR decides by the certificate file
        // alone whether a CA exists, so a certificate on disk means its key was written first.
        writePEM(keyPath().toFile(), keyPair.getPrivate());
        writePEM(certPath.toFile(), rootCA);
        LOGGER.log(Level.INFO, "Client root CA generated, valid until {0}", rootCA.getNotAfter());
        return true;
    }

    /**
     * The agent certificate for the request, signed by the client root CA (made first where there is
     * none): the request's subject and public key, for client authentication. A request whose
     * signature does not match its key is refused with an exception.
     */
    public X509Certificate signClientCSR(PKCS10CertificationRequest csr, Long customerId) throws Exception {
        // Checks that the request is signed with the key it carries, so a certificate is issued
        // only for a key its requester holds.
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("The certificate request is not signed by its own key");
        }
        // Only a missing certificate file triggers generation here. A CA near expiry is still
        // used, and its renewal is left to generateClientRootCACertificateAndKey.
        if (!Files.exists(ClientCertificateUtil.getInstance().getClientRootCACertificatePath())) {
            generateClientRootCACertificateAndKey();
        }
        X509Certificate rootCA = ClientCertificateUtil.getInstance().getClientRootCACertificate();
        PrivateKey rootKey = loadRootCAKey();
        long now = System.currentTimeMillis();
        // The issuer is the root CA's subject. The end date is the earlier of a year from now and
        // the CA's own expiry, e.g. a CA with 100 days left gives the agent 100 days.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new JcaX509CertificateHolder(rootCA).getSubject(),
                serialNumber(), new Date(now - TimeUnit.DAYS.toMillis(1)),
                new Date(Math.min(now + TimeUnit.DAYS.toMillis(CLIENT_CERT_VALIDITY_DAYS), rootCA.getNotAfter().getTime())),
                csr.getSubject(), csr.getSubjectPublicKeyInfo());
        // Not a CA: the certificate is for signing and key encipherment, with client
        // authentication as its extended usage (not critical).
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(rootKey);
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        LOGGER.log(Level.INFO, "Client certificate {0} issued for {1} of customer {2}",
                new Object[]{certificate.getSerialNumber().toString(16), csr.getSubject(), customerId});
        return certificate;
    }

    /**
     * 64 random bits plus one give a positive serial from 1 to 2^64, never zero.
     */
    private static BigInteger serialNumber() {
        return new BigInteger(64, new SecureRandom()).add(BigInteger.ONE);
    }

    private static Path keyPath() {
        Path certPath = ClientCertificateUtil.getInstance().getClientRootCACertificatePath();
        // Drops a trailing .crt and adds .key, e.g. ClientRootCA.crt becomes ClientRootCA.key in
        // the same folder. A name without .crt just gets .key appended.
        return certPath.resolveSibling(certPath.getFileName().toString().replaceFirst("\\.crt$", "") + ".key");
    }

    private static PrivateKey loadRootCAKey() throws Exception {
        try (Reader reader = new FileReader(keyPath().toFile()); PEMParser parser = new PEMParser(reader)) {
            Object key = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            // Accepts a key written either as a key pair or as a bare private key info; any other
            // PEM content fails the cast.
            if (key instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) key).getPrivate();
            }
            return converter.getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) key);
        }
    }

    private static void writePEM(File file, Object object) throws Exception {
        // Creates or overwrites the file with the single PEM object.
        try (Writer writer = new FileWriter(file); JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
    }
}
