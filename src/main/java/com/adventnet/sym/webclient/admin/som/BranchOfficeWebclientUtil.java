package com.adventnet.sym.webclient.admin.som;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Branch offices and their distribution servers: the checksums of the components (apache.zip,
 * dsnginx.zip ...) that the distribution servers download, kept in ChecksumValues under the file's
 * path with forward slashes, as ChecksumUtil and NativeComponentsUpgradeUtil store them.
 */
public class BranchOfficeWebclientUtil {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    /** The answer of getCheckSumValueFromTable when no checksum of the file is stored. */
    private static final String NO_CHECKSUM = "--";

    /** Stores the SHA-256 of the file now on disk under its path. */
    public static void checkAndSetCheckSumValueTable(String filePath) {
        ChecksumUtil.getInstance().calculateChecksumForFiles(Collections.singletonList(filePath));
    }

    /** The stored checksum of the file, or "--" when there is none. */
    public static String getCheckSumValueFromTable(String filePath) {
        try {
            DataObject checksumDO = SyMUtil.getPersistence().get("ChecksumValues",
                    new Criteria(Column.getColumn("ChecksumValues", "DOWNLOAD_URL"), filePath.replace('\\', '/'), QueryConstants.EQUAL));
            if (!checksumDO.isEmpty()) {
                String checksum = (String) checksumDO.getFirstValue("ChecksumValues", "CHECKSUM_VAL");
                if (checksum != null) {
                    return checksum;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the checksum of " + filePath, ex);
        }
        return NO_CHECKSUM;
    }

    /** How long (days) a distribution server's certificate is valid, at most until its root expires. */
    private static final long DS_CERTIFICATE_VALIDITY_DAYS = 365;

    /**
     * Issues the remote office's distribution server a new certificate for TLS, signed by the
     * customer's root CA (DMRootCA.crt and DMRootCA.key in the customer's server certificates):
     * named after the server's DNS name (else its name, else its address), with the DNS name, the
     * name and the IP address as subject alternative names. The certificate and its new key are
     * written as PEM to the office's DS certificate folder (DSLeaf.crt and DSLeaf.key), replacing
     * earlier ones.
     */
    public static void createOrUpdateCertificateForDistributionServer(String ipAddress, String dnsName, String serverName, String customerId, String branchId) throws Exception {
        long customerID = Long.parseLong(customerId);
        long branchID = Long.parseLong(branchId);
        String rootDir = com.me.devicemanagement.framework.server.certificate.CertificateConstants.getCxRootCertServerDataPath(customerID, true);
        java.security.cert.X509Certificate rootCA = com.me.devicemanagement.framework.server.certificate.CertificateUtils.loadX509CertificateFromFile(new java.io.File(rootDir, "DMRootCA.crt"));
        java.security.PrivateKey rootKey = com.me.devicemanagement.framework.server.certificate.CertificateUtils.loadPrivateKeyFromFile(new java.io.File(rootDir, "DMRootCA.key"));

        java.util.List<org.bouncycastle.asn1.x509.GeneralName> altNames = new java.util.ArrayList<>();
        String commonName = null;
        for (String name : new String[]{dnsName, serverName}) {
            if (name != null && !name.trim().isEmpty()) {
                altNames.add(new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.dNSName, name.trim()));
                commonName = commonName == null ? name.trim() : commonName;
            }
        }
        if (ipAddress != null && !ipAddress.trim().isEmpty()) {
            altNames.add(new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.iPAddress, ipAddress.trim()));
            commonName = commonName == null ? ipAddress.trim() : commonName;
        }
        if (commonName == null) {
            throw new IllegalArgumentException("The distribution server of branch " + branchId + " has no name or address");
        }

        java.security.KeyPairGenerator keyGen = java.security.KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048, new java.security.SecureRandom());
        java.security.KeyPair keyPair = keyGen.generateKeyPair();
        long now = System.currentTimeMillis();
        org.bouncycastle.cert.X509v3CertificateBuilder builder = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(rootCA,
                new java.math.BigInteger(64, new java.security.SecureRandom()).add(java.math.BigInteger.ONE),
                new java.util.Date(now - java.util.concurrent.TimeUnit.DAYS.toMillis(1)),
                new java.util.Date(Math.min(now + java.util.concurrent.TimeUnit.DAYS.toMillis(DS_CERTIFICATE_VALIDITY_DAYS), rootCA.getNotAfter().getTime())),
                new org.bouncycastle.asn1.x500.X500Name("CN=" + commonName.replace(",", "\\,")), keyPair.getPublic());
        builder.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(false));
        builder.addExtension(org.bouncycastle.asn1.x509.Extension.keyUsage, true,
                new org.bouncycastle.asn1.x509.KeyUsage(org.bouncycastle.asn1.x509.KeyUsage.digitalSignature | org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment));
        builder.addExtension(org.bouncycastle.asn1.x509.Extension.extendedKeyUsage, false,
                new org.bouncycastle.asn1.x509.ExtendedKeyUsage(org.bouncycastle.asn1.x509.KeyPurposeId.id_kp_serverAuth));
        builder.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false,
                new org.bouncycastle.asn1.x509.GeneralNames(altNames.toArray(new org.bouncycastle.asn1.x509.GeneralName[0])));
        java.security.cert.X509Certificate certificate = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
                .getCertificate(builder.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(rootKey)));

        java.io.File certFile = new java.io.File(com.me.devicemanagement.framework.server.certificate.CertificateConstants.getDSLeafCertServerDataPath(customerID, branchID, false));
        certFile.getParentFile().mkdirs();
        writePEM(certFile, certificate);
        writePEM(new java.io.File(certFile.getParentFile(), "DSLeaf.key"), keyPair.getPrivate());
        LOGGER.log(Level.INFO, "Certificate of the distribution server of branch {0} (customer {1}) issued for {2}, valid until {3}",
                new Object[]{branchId, customerId, commonName, certificate.getNotAfter()});
    }

    private static void writePEM(java.io.File file, Object object) throws Exception {
        try (java.io.Writer writer = new java.io.FileWriter(file); org.bouncycastle.openssl.jcajce.JcaPEMWriter pemWriter = new org.bouncycastle.openssl.jcajce.JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
    }
}
