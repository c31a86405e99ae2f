package com.me.devicemanagement.framework.server.certificate.verifier;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks that files the server downloads were signed by a trusted signer. The trusted signer
 * certificates are kept in FileSignerCertificate (one row per certificate, by SHA-256
 * fingerprint); a signature is accepted when it verifies (SHA256withRSA) with any stored
 * certificate that has not expired.
 */
public class FileIntegrityVerifier {

    private static final Logger LOGGER = Logger.getLogger(FileIntegrityVerifier.class.getName());
    private static final String TABLE = "FileSignerCertificate";
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Stores the certificate of the file (PEM or DER) as trusted, unless a certificate with the
     * same fingerprint is stored already. Returns whether a row was added.
     */
    public boolean storeCertificateToDB(Path certificateFile) throws Exception {
        X509Certificate certificate = CertificateUtils.loadX509CertificateFromFile(certificateFile.toFile());
        String fingerprint = CertificateUtils.getCertificateFingerPrint(certificate, "SHA-256");
        Criteria byFingerprint = new Criteria(Column.getColumn(TABLE, "FINGERPRINT"), fingerprint, QueryConstants.EQUAL, false);
        if (!SyMUtil.getPersistence().get(TABLE, byFingerprint).isEmpty()) {
            LOGGER.log(Level.INFO, "Signer certificate {0} is already stored", fingerprint);
            return false;
        }
        Row row = new Row(TABLE);
        row.set("FINGERPRINT", fingerprint);
        row.set("SUBJECT", certificate.getSubjectX500Principal().getName());
        row.set("NOT_AFTER", certificate.getNotAfter().getTime());
        row.set("CERTIFICATE", Base64.getEncoder().encodeToString(certificate.getEncoded()));
        row.set("ADDED_TIME", System.currentTimeMillis());
        DataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        SyMUtil.getPersistence().add(dobj);
        LOGGER.log(Level.INFO, "Signer certificate {0} ({1}) stored", new Object[]{fingerprint, certificate.getSubjectX500Principal().getName()});
        return true;
    }

    /** The stored certificates that have not expired. */
    public List<X509Certificate> getTrustedCertificates() throws Exception {
        List<X509Certificate> certificates = new ArrayList<>();
        DataObject dobj = SyMUtil.getPersistence().get(TABLE, (Criteria) null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        long now = System.currentTimeMillis();
        Iterator rows = dobj.getRows(TABLE);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object notAfter = row.get("NOT_AFTER");
            if (notAfter != null && ((Number) notAfter).longValue() < now) {
                continue;
            }
            try (InputStream in = new ByteArrayInputStream(Base64.getDecoder().decode((String) row.get("CERTIFICATE")))) {
                certificates.add((X509Certificate) factory.generateCertificate(in));
            }
        }
        return certificates;
    }

    /**
     * Whether the signature (raw bytes, or Base64 text) over the file's bytes verifies with one of
     * the trusted certificates. Unreadable input gives false (logged).
     */
    public boolean isFileSignatureValid(Path file, byte[] signature) {
        try {
            byte[] sig = signature;
            String text = new String(signature, java.nio.charset.StandardCharsets.US_ASCII).trim();
            if (text.matches("[A-Za-z0-9+/=\\r\\n]+")) {
                sig = Base64.getMimeDecoder().decode(text);
            }
            byte[] content = Files.readAllBytes(file);
            for (X509Certificate certificate : getTrustedCertificates()) {
                Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
                verifier.initVerify(certificate.getPublicKey());
                verifier.update(content);
                if (verifier.verify(sig)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot check the signature of " + file, ex);
        }
        return false;
    }
}
