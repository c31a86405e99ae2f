package com.me.mdm.server.adep;

import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The key pair of an Apple Business Manager server token: the administrator uploads the public key
 * (a self-signed certificate, DEPPublicKey.pem) to ABM, which encrypts the server token it gives
 * with it; the server decrypts the token with the private key (DEPPrivateKey.key). Both are kept in
 * the server's mdm/dep/<customer>/<token> folder and made on first use.
 */
public class AppleDEPCertificateHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    static final String PUBLIC_KEY_FILE = "DEPPublicKey.pem";
    static final String PRIVATE_KEY_FILE = "DEPPrivateKey.key";

    private static AppleDEPCertificateHandler handler = null;

    public static synchronized AppleDEPCertificateHandler getInstance() {
        if (handler == null) {
            handler = new AppleDEPCertificateHandler();
        }
        return handler;
    }

    File getTokenFolder(Long customerId, Long tokenId) {
        return new File(System.getProperty("server.home", ".") + File.separator + "mdm" + File.separator + "dep"
                + File.separator + customerId + File.separator + tokenId);
    }

    /** The path of the token's public key certificate, made with its private key when missing. */
    public synchronized String getDEPTokenPublicKeyPath(Long customerId, Long tokenId) throws Exception {
        File folder = getTokenFolder(customerId, tokenId);
        File publicKey = new File(folder, PUBLIC_KEY_FILE);
        File privateKey = new File(folder, PRIVATE_KEY_FILE);
        if (!publicKey.isFile() || !privateKey.isFile()) {
            folder.mkdirs();
            KeyPair keyPair = CertificateUtil.createRsaKeyPair(2048);
            X500Name subject = new X500Name("CN=MDM ABM server token " + tokenId);
            Date notBefore = new Date(System.currentTimeMillis() - 60000L);
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(System.currentTimeMillis()),
                    notBefore, CertificateUtil.getCertificateValidityEndDate(10), subject, keyPair.getPublic());
            X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
            Files.write(publicKey.toPath(), toPem(new JcaX509CertificateConverter().getCertificate(holder)).getBytes(StandardCharsets.UTF_8));
            Files.write(privateKey.toPath(), toPem(keyPair.getPrivate()).getBytes(StandardCharsets.UTF_8));
            LOGGER.log(Level.INFO, "ABM public key made for token {0} of customer {1}", new Object[]{tokenId, customerId});
        }
        return publicKey.getAbsolutePath();
    }

    /** The token's private key; null when its key pair was never made. */
    public PrivateKey getDEPTokenPrivateKey(Long customerId, Long tokenId) throws Exception {
        File privateKey = new File(getTokenFolder(customerId, tokenId), PRIVATE_KEY_FILE);
        return privateKey.isFile() ? CertificateUtils.loadPrivateKeyFromFile(privateKey) : null;
    }

    /** Removes the token's key pair. */
    public void deleteDEPTokenKeys(Long customerId, Long tokenId) {
        File folder = getTokenFolder(customerId, tokenId);
        new File(folder, PUBLIC_KEY_FILE).delete();
        new File(folder, PRIVATE_KEY_FILE).delete();
        folder.delete();
    }

    private static String toPem(Object object) throws Exception {
        StringWriter writer = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString();
    }
}
