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

    /** The certificate in the file, PEM or DER, read through the server's file access (ApiFactoryProvider.getFileAccessAPI). */
    public static X509Certificate loadX509CertificateFromApiFactory(File certificateFile) throws Exception {
        try (InputStream in = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getFileAccessAPI().getInputStream(certificateFile.getPath())) {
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

    /** Keys of the proxy certificate form: the certificate (PEM or Base64 DER) and its file name. */
    public static final String PROXY_CERT_CONTENT = "proxyCertificate";
    public static final String PROXY_CERT_FILE_NAME = "proxyCertFilename";
    /** Code of a successful proxy certificate import, as the console knows it. */
    public static final long PROXY_CERT_IMPORTED = 80048L;

    /**
     * Stores the certificate of the proxy that inspects the agents' HTTPS traffic for the current
     * customer, so agents can be told to trust it. The form gives the certificate under
     * "proxyCertificate" (PEM, or Base64 of the DER form; "certificate" is read too) and its file
     * name under "proxyCertFilename" ("fileName" is read too). The answer's entity is a HashMap:
     * on success (200) successCode and message; otherwise (400) errorCode and message, when the
     * certificate is missing, unreadable or expired. The import is logged with the login name.
     */
    public static javax.ws.rs.core.Response importProxyCertificate(java.util.Map form, String loginName) {
        java.util.HashMap<String, Object> answer = new java.util.HashMap<>();
        Object content = form == null ? null : (form.get(PROXY_CERT_CONTENT) != null ? form.get(PROXY_CERT_CONTENT) : form.get("certificate"));
        Object name = form == null ? null : (form.get(PROXY_CERT_FILE_NAME) != null ? form.get(PROXY_CERT_FILE_NAME) : form.get("fileName"));
        if (content == null || content.toString().trim().isEmpty()) {
            answer.put("errorCode", "CERT0001");
            answer.put("message", "No certificate was given");
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST).entity(answer).build();
        }
        try {
            String base64 = content.toString().replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(base64);
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            certificate.checkValidity();
            String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END CERTIFICATE-----\n";
            Long customerID = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
            com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(
                    com.adventnet.ds.query.Column.getColumn("CUSTOMERROOTCERTIFICATE", "CUSTOMER_ID"), customerID, com.adventnet.ds.query.QueryConstants.EQUAL);
            com.adventnet.persistence.DataObject dobj = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("CUSTOMERROOTCERTIFICATE", criteria);
            String fileName = name == null || name.toString().trim().isEmpty() ? "proxy.crt" : new File(name.toString().trim()).getName();
            if (dobj.isEmpty()) {
                com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("CUSTOMERROOTCERTIFICATE");
                row.set("CUSTOMER_ID", customerID);
                row.set("PROXY_CERTIFICATE", pem);
                row.set("PROXY_CERTIFICATE_NAME", fileName);
                dobj.addRow(row);
                com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().add(dobj);
            } else {
                com.adventnet.persistence.Row row = dobj.getFirstRow("CUSTOMERROOTCERTIFICATE");
                row.set("PROXY_CERTIFICATE", pem);
                row.set("PROXY_CERTIFICATE_NAME", fileName);
                dobj.updateRow(row);
                com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(dobj);
            }
            java.util.logging.Logger.getLogger("ImportCertificateLogger").log(java.util.logging.Level.INFO,
                    "Proxy certificate {0} ({1}) imported for customer {2} by {3}",
                    new Object[]{fileName, certificate.getSubjectX500Principal().getName(), customerID, loginName});
            answer.put("successCode", PROXY_CERT_IMPORTED);
            answer.put("message", "The proxy certificate was imported");
            return javax.ws.rs.core.Response.ok(answer).build();
        } catch (java.security.cert.CertificateExpiredException | java.security.cert.CertificateNotYetValidException ex) {
            answer.put("errorCode", "CERT0003");
            answer.put("message", "The certificate is not valid now");
        } catch (IllegalArgumentException | java.security.cert.CertificateException ex) {
            answer.put("errorCode", "CERT0002");
            answer.put("message", "The certificate could not be read");
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger("ImportCertificateLogger").log(java.util.logging.Level.WARNING, "Cannot import the proxy certificate", ex);
            answer.put("errorCode", "CERT0004");
            answer.put("message", "The certificate could not be stored");
            return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR).entity(answer).build();
        }
        return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST).entity(answer).build();
    }
}
