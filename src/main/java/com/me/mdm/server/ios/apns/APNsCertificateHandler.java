package com.me.mdm.server.ios.apns;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.mdm.api.error.APIHTTPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONObject;

/**
 * The server's Apple Push Notification service (APNs) certificate. The server makes an RSA key and a
 * certificate signing request (CSR) for it in the APNs folder (MDMUtil.getAPNsCertificateFolderPath:
 * APNsCSR.csr, PrivateKey.key; recorded in APNSCSRInfo); the administrator has the CSR signed and
 * uploads the certificate Apple issues, which is kept as APNsCertificate.pem (APNSCertificateInfo:
 * topic, validity; APNSCertificateDetails: the administrator's Apple ID and notification mails).
 * Having the CSR signed with an MDM vendor certificate is a service of the product's maker, which
 * this server can't reach: a vendor-signed CSR is only served when one is recorded in
 * VendorSignedInfo.
 */
public class APNsCertificateHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    public static final String CSR_FILE_NAME = "APNsCSR.csr";
    public static final String PRIVATE_KEY_FILE_NAME = "PrivateKey.key";
    public static final String CERTIFICATE_FILE_NAME = "APNsCertificate.pem";

    public static final String CSR_FILE_NAME_WITH_PATH = getAPNsCertificateFolderPath() + File.separator + CSR_FILE_NAME;
    public static final String PRIVATE_KEY_FILE_NAME_WITH_PATH = getAPNsCertificateFolderPath() + File.separator + PRIVATE_KEY_FILE_NAME;

    /** APNSCertificateInfo error code of an expired certificate. */
    public static final int CERTIFICATE_EXPIRED = 1001;

    public static String getAPNsCertificateFolderPath() {
        return MDMUtil.getAPNsCertificateFolderPath();
    }

    // ---- the CSR and its key -------------------------------------------------------------------

    /** The recorded CSR: CSR_LOCATION, PRIVATEKEY_LOCATION, CREATED_TIME; an exception when none is recorded. */
    public static JSONObject getCSRInfo() throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("APNSCSRInfo", (Criteria) null);
        if (dataObject.isEmpty()) {
            throw new Exception("No APNs certificate signing request is made yet");
        }
        Row row = dataObject.getFirstRow("APNSCSRInfo");
        JSONObject csrInfo = new JSONObject();
        csrInfo.put("CSR_LOCATION", row.get("CSR_LOCATION"));
        csrInfo.put("PRIVATEKEY_LOCATION", row.get("PRIVATEKEY_LOCATION"));
        csrInfo.put("CREATED_TIME", row.get("CREATED_TIME"));
        return csrInfo;
    }

    /**
     * Makes the CSR and its private key unless a valid pair is there, then has it vendor signed: true
     * when a vendor-signed CSR is available (see the class comment).
     */
    public static synchronized boolean SignCSR(Long customerId) throws Exception {
        if (!CertificateUtil.getInstance().isValidCSRAndPrivateKey(CSR_FILE_NAME_WITH_PATH, PRIVATE_KEY_FILE_NAME_WITH_PATH)) {
            createCSRAndPrivateKey(customerId);
        }
        String vendorSignedCsr = getVendorSignedInfo().optString("VENDOR_SIGNED_CSR", null);
        boolean available = vendorSignedCsr != null && new File(vendorSignedCsr).isFile();
        if (!available) {
            LOGGER.log(Level.INFO, "No vendor-signed APNs CSR is available for customer {0}", customerId);
        }
        return available;
    }

    private static void createCSRAndPrivateKey(Long customerId) throws Exception {
        File folder = new File(getAPNsCertificateFolderPath());
        folder.mkdirs();
        KeyPair keyPair = CertificateUtil.createRsaKeyPair(2048);
        String commonName = "MDM APNs " + (customerId == null ? "" : customerId.toString());
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=" + commonName.trim()), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        Files.write(new File(CSR_FILE_NAME_WITH_PATH).toPath(), toPem(csr).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(PRIVATE_KEY_FILE_NAME_WITH_PATH).toPath(), toPem(keyPair.getPrivate()).getBytes(StandardCharsets.UTF_8));
        DataObject dataObject = MDMUtil.getPersistence().get("APNSCSRInfo", (Criteria) null);
        Row row = dataObject.isEmpty() ? new Row("APNSCSRInfo") : dataObject.getFirstRow("APNSCSRInfo");
        row.set("CSR_LOCATION", CSR_FILE_NAME_WITH_PATH);
        row.set("PRIVATEKEY_LOCATION", PRIVATE_KEY_FILE_NAME_WITH_PATH);
        row.set("CREATED_TIME", System.currentTimeMillis());
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            dataObject.updateRow(row);
            MDMUtil.getPersistence().update(dataObject);
        }
        LOGGER.log(Level.INFO, "APNs certificate signing request and private key made");
    }

    private static String toPem(Object object) throws Exception {
        StringWriter writer = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString();
    }

    /** The recorded vendor signing of the CSR (VendorSignedInfo: VENDOR_SIGNED_CSR and the signing times); empty for none. */
    public static JSONObject getVendorSignedInfo() throws Exception {
        JSONObject info = new JSONObject();
        DataObject dataObject = MDMUtil.getPersistence().get("VendorSignedInfo", (Criteria) null);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("VendorSignedInfo");
            for (Object column : row.getColumns()) {
                Object value = row.get(String.valueOf(column));
                if (value != null) {
                    info.put(String.valueOf(column), value);
                }
            }
        }
        return info;
    }

    // ---- the certificate -----------------------------------------------------------------------

    /** The certificate (APNS_PEM_CERTIFICATE) and the private key (APNS_PRIVATE_KEY) of the files. */
    public static Map<String, Object> getAPNsCertificateAndPrivateKey(String certificatePath, String privateKeyPath) throws Exception {
        Map<String, Object> certAndKey = new HashMap<String, Object>();
        certAndKey.put("APNS_PEM_CERTIFICATE", readCertificate(new File(certificatePath)));
        certAndKey.put("APNS_PRIVATE_KEY", CertificateUtils.loadPrivateKeyFromFile(new File(privateKeyPath)));
        return certAndKey;
    }

    private static X509Certificate readCertificate(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** The push topic of the certificate: its subject's user id (UID). */
    static String getTopic(X509Certificate certificate) throws Exception {
        X500Name subject = new JcaX509CertificateHolder(certificate).getSubject();
        RDN[] uids = subject.getRDNs(BCStyle.UID);
        return uids.length == 0 ? null : IETFUtils.valueToString(uids[0].getFirst().getValue());
    }

    /**
     * Takes the uploaded certificate (CERTIFICATE_FILE_UPLOAD, a PEM or DER file; USER_NAME,
     * CUSTOMER_ID): it must belong to the server's private key (COM0014 otherwise). It is kept as
     * APNsCertificate.pem and recorded with its topic and validity.
     */
    public void uploadAPNsCertificate(JSONObject uploadDetails) throws Exception {
        File upload = (File) uploadDetails.get("CERTIFICATE_FILE_UPLOAD");
        X509Certificate certificate;
        PrivateKey privateKey;
        try {
            certificate = readCertificate(upload);
            privateKey = CertificateUtils.loadPrivateKeyFromFile(new File(PRIVATE_KEY_FILE_NAME_WITH_PATH));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "The uploaded APNs certificate can't be read", ex);
            throw new APIHTTPException("COM0014");
        }
        if (privateKey == null || !CertificateUtil.getInstance().isValidCertificateAndPrivateKey(certificate, privateKey)) {
            LOGGER.log(Level.WARNING, "The uploaded APNs certificate is not of the server's signing request");
            throw new APIHTTPException("COM0014");
        }
        File target = new File(getAPNsCertificateFolderPath(), CERTIFICATE_FILE_NAME);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), toPem(certificate).getBytes(StandardCharsets.UTF_8));

        DataObject dataObject = MDMUtil.getPersistence().get("APNSCertificateInfo", (Criteria) null);
        Row row = dataObject.isEmpty() ? new Row("APNSCertificateInfo") : dataObject.getFirstRow("APNSCertificateInfo");
        row.set("CERTIFICATE_FILE_NAME", CERTIFICATE_FILE_NAME);
        row.set("TOPIC", getTopic(certificate));
        row.set("CREATION_DATE", certificate.getNotBefore().getTime());
        row.set("EXPIRY_DATE", certificate.getNotAfter().getTime());
        row.set("UPLOADED_BY", uploadDetails.optString("USER_NAME", null));
        row.set("UPLOADED_TIME", System.currentTimeMillis());
        row.set("ERROR_CODE", null);
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            dataObject.updateRow(row);
            MDMUtil.getPersistence().update(dataObject);
        }
        LOGGER.log(Level.INFO, "APNs certificate of topic {0} uploaded, valid till {1}", new Object[]{row.get("TOPIC"), certificate.getNotAfter()});
    }

    /** The uploaded certificate's record: CERTIFICATE_ID, CERTIFICATE_FILE_NAME, TOPIC, CREATION_DATE, EXPIRY_DATE; empty for none. */
    public JSONObject getAPNSDetail() throws Exception {
        JSONObject detail = new JSONObject();
        DataObject dataObject = MDMUtil.getPersistence().get("APNSCertificateInfo", (Criteria) null);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("APNSCertificateInfo");
            for (String column : new String[]{"CERTIFICATE_ID", "CERTIFICATE_FILE_NAME", "TOPIC", "CREATION_DATE", "EXPIRY_DATE"}) {
                if (row.get(column) != null) {
                    detail.put(column, row.get(column));
                }
            }
        }
        return detail;
    }

    /**
     * The certificate as the APNs API shows it: CERTIFICATE_ID, TOPIC, CREATION_DATE, EXPIRY_DATE,
     * EMAIL_ADDRESS, APPLE_ID; empty when none is uploaded.
     */
    public Map<String, Object> getAPNSCertificateDetails() throws Exception {
        Map<String, Object> details = new HashMap<String, Object>();
        JSONObject detail = getAPNSDetail();
        if (!detail.has("CERTIFICATE_ID")) {
            return details;
        }
        for (String key : new String[]{"CERTIFICATE_ID", "TOPIC", "CREATION_DATE", "EXPIRY_DATE"}) {
            if (detail.has(key)) {
                details.put(key, detail.get(key));
            }
        }
        DataObject dataObject = MDMUtil.getPersistence().get("APNSCertificateDetails",
                new Criteria(Column.getColumn("APNSCertificateDetails", "CERTIFICATE_ID"), detail.get("CERTIFICATE_ID"), QueryConstants.EQUAL));
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("APNSCertificateDetails");
            details.put("EMAIL_ADDRESS", row.get("EMAIL_ADDRESS"));
            details.put("APPLE_ID", row.get("APPLE_ID"));
        }
        return details;
    }

    /** Keeps the administrator's details of the certificate (EMAIL_ADDRESS, APPLE_ID); keys not given keep their value. */
    public void addOrUpdateCertificateDetails(Map details, Long certificateId) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("APNSCertificateDetails",
                new Criteria(Column.getColumn("APNSCertificateDetails", "CERTIFICATE_ID"), certificateId, QueryConstants.EQUAL));
        Row row = dataObject.isEmpty() ? new Row("APNSCertificateDetails") : dataObject.getFirstRow("APNSCertificateDetails");
        row.set("CERTIFICATE_ID", certificateId);
        for (String column : new String[]{"EMAIL_ADDRESS", "APPLE_ID"}) {
            if (details.containsKey(column)) {
                row.set(column, details.get(column));
            }
        }
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);
        } else {
            dataObject.updateRow(row);
            MDMUtil.getPersistence().update(dataObject);
        }
    }

    /**
     * The error of the certificate: 1001 when it has expired, else the error APNs last answered
     * (ERROR_CODE); null when there is none.
     */
    public Integer getApnsCertErrorDetails(Long certificateId) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("APNSCertificateInfo",
                new Criteria(Column.getColumn("APNSCertificateInfo", "CERTIFICATE_ID"), certificateId, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            return null;
        }
        Row row = dataObject.getFirstRow("APNSCertificateInfo");
        Object expiry = row.get("EXPIRY_DATE");
        if (expiry != null && ((Number) expiry).longValue() < System.currentTimeMillis()) {
            return CERTIFICATE_EXPIRED;
        }
        Object errorCode = row.get("ERROR_CODE");
        return errorCode == null ? null : ((Number) errorCode).intValue();
    }

    /** Copies the APNs folder (certificate, CSR, key) to backup/<time> in it; false when that fails. */
    public boolean backupAPNsandCSRDetails() {
        File folder = new File(getAPNsCertificateFolderPath());
        File backup = new File(new File(folder, "backup"), String.valueOf(System.currentTimeMillis()));
        try {
            backup.mkdirs();
            File[] files = folder.listFiles(File::isFile);
            if (files != null) {
                for (File file : files) {
                    Files.copy(file.toPath(), new File(backup, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            LOGGER.log(Level.INFO, "APNs certificate, CSR and key backed up to {0}", backup);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "APNs backup failed", ex);
            return false;
        }
    }
}
