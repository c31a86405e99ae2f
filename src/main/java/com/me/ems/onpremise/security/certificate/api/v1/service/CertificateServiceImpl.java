/*
 * Serves the standalone server's SSL certificate. getCertificateDetails reads the installed
 * certificate file. importCertificate parses the upload as a PEM certificate and key or as a
 * PKCS#12 store, then builds the chain with CertificateUtils.getCertificateChain. It checks the
 * certificate's dates and asks every loaded ImportSSLCertificateListener before writing the files,
 * and calls certificateChanged on each listener only after a successful install. The queued
 * certificate lives in security parameters read through CertificateUtils, and
 * updateScheduledCertDetails installs or clears it. Rejections become CertificateAPIException with
 * status 400, an error code and a message key.
 */
package com.me.ems.onpremise.security.certificate.api.v1.service;

import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.ems.onpremise.security.certificate.api.Exception.CertificateAPIException;
import com.me.ems.onpremise.security.certificate.api.constants.CertificateConstants;
import com.me.ems.onpremise.security.certificate.api.core.events.ImportSSLCertificateChangeEvent;
import com.me.ems.onpremise.security.certificate.api.core.listeners.ImportSSLCertificateListener;
import com.me.ems.onpremise.security.certificate.api.core.utils.CertificateUtils;
import com.me.ems.onpremise.security.certificate.api.model.CertificateChainObject;
import com.me.ems.onpremise.security.certificate.api.model.CertificateFormBean;
import com.me.ems.onpremise.security.certificate.api.model.ImportCertificateResponse;
import com.me.ems.onpremise.security.certificate.factory.CertificateService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONObject;

/**
 * The server's SSL certificate on a standalone server: its details, the import of a third-party certificate with
 * its key (checked against the key, its validity and the products' ImportSSLCertificateListeners, named by
 * DM_IMPORT_SSL_CERTIFICATE_LISTENER_CLASS), and the certificate queued for distribution, which can be installed
 * now or cancelled.
 */
public class CertificateServiceImpl implements CertificateService {

    /**
     * This logger name matches the one CertificateUtils writes to, so import and install messages
     * share one log.
     */
    private static final Logger LOGGER = Logger.getLogger("ImportCertificateLogger");

    /** The installed server certificate's details and whether it is a third-party one; only the latter when none can be read. */
    @Override
    public Map getCertificateDetails() {
        Map<String, Object> details = new HashMap<>();
        SSLCertificateUtil sslUtil = SSLCertificateUtil.getInstance();
        String path = sslUtil.getServerCertificateFilePath();
        // A missing or unreadable file leaves only isThirdPartySSLInstalled in the map. Read
        // errors are logged, not thrown.
        try {
            if (path != null && new File(path).isFile()) {
                details.putAll(CertificateUtils.getCertificateDetails(SSLCertificateUtil.getCertificate(path)));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the server certificate " + path, ex);
        }
        details.put("isThirdPartySSLInstalled", sslUtil.isThirdPartySSLInstalled());
        return details;
    }

    @Override
    public ImportCertificateResponse importCertificate(CertificateFormBean form, SecurityContext securityContext) throws CertificateAPIException {
        // An empty upload is refused with CERT001 before any parsing.
        if (form == null || form.getCertificate() == null || form.getCertificate().length == 0) {
            throw badRequest("CERT001", "ems.security.certificate.no_certificate");
        }
        List<X509Certificate> certificates;
        PrivateKey privateKey;
        try {
            // When a key file is sent, the certificate file is parsed as PEM or DER and the
            // password is ignored.
            if (form.getPrivateKey() != null && form.getPrivateKey().length > 0) {
                certificates = CertificateUtils.parseCertificates(form.getCertificate());
                privateKey = CertificateUtils.parsePrivateKey(form.getPrivateKey());
            } else if (form.getPassword() != null) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(form.getCertificate()), form.getPassword().toCharArray());
                certificates = new ArrayList<>();
                privateKey = null;
                // Only the first alias that holds a private key is used. Its certificate chain
                // becomes the candidate list, and other entries are ignored.
                for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements() && privateKey == null; ) {
                    String alias = aliases.nextElement();
                    Key key = keyStore.getKey(alias, form.getPassword().toCharArray());
                    if (key instanceof PrivateKey) {
                        privateKey = (PrivateKey) key;
                        for (Certificate certificate : keyStore.getCertificateChain(alias)) {
                            certificates.add((X509Certificate) certificate);
                        }
                    }
                }
                // A store that holds no private key gets the same CERT002 as an upload with
                // neither a key file nor a password.
                if (privateKey == null) {
                    throw badRequest("CERT002", "ems.security.certificate.no_private_key");
                }
            } else {
                throw badRequest("CERT002", "ems.security.certificate.no_private_key");
            }
        } catch (CertificateAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the uploaded certificate", ex);
            throw badRequest("CERT003", "ems.security.certificate.unreadable");
        }
        CertificateChainObject chain = CertificateUtils.getCertificateChain(certificates, privateKey);
        // getCertificateChain returns null when no certificate matches the key.
        if (chain == null) {
            throw badRequest("CERT004", "ems.security.certificate.key_mismatch");
        }
        try {
            // The validity period is checked against the current time, so both expired and
            // not-yet-valid certificates get CERT005.
            chain.getServerCertificate().checkValidity();
        } catch (Exception ex) {
            throw badRequest("CERT005", "ems.security.certificate.not_valid_now");
        }
        // The same listener instances handle the pre-install check and the later
        // certificateChanged call.
        List<ImportSSLCertificateListener> listeners = getListeners();
        for (ImportSSLCertificateListener listener : listeners) {
            JSONObject remark = listener.canUploadCertificate(new ImportSSLCertificateChangeEvent(chain));
            // A null answer or a missing status counts as consent. On refusal, the listener's
            // errorCode is used (CERT006 when absent), and errorKey, falling back to errorMsg,
            // serves as the message key.
            if (remark != null && !remark.optBoolean("status", true)) {
                throw badRequest(remark.optString("errorCode", "CERT006"), remark.optString("errorKey", remark.optString("errorMsg", null)));
            }
        }
        try {
            // No listener is told of a change if writing the files fails. The failure is logged at
            // SEVERE and wrapped.
            CertificateUtils.installServerCertificate(chain, privateKey);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to install the certificate", ex);
            throw new CertificateAPIException(ex);
        }
        for (ImportSSLCertificateListener listener : listeners) {
            listener.certificateChanged();
        }
        LOGGER.log(Level.INFO, "Server certificate imported by {0}", userName(securityContext));
        // restartRequired is true because the web server serves the new files only after a
        // restart. The details are re-read from the file just written.
        return new ImportCertificateResponse("ems.security.certificate.imported", true, getCertificateDetails());
    }

    /** The queued certificate's details, when it is to be put in place (ms) and what follows; isCertificateQueued says whether one is. */
    @Override
    public Map getScheduledCertDetails() {
        Map<String, Object> details = new HashMap<>();
        try {
            CertificateChainObject chain = CertificateUtils.getCertificateChainObjectFromDB();
            details.put("isCertificateQueued", chain != null);
            if (chain != null) {
                details.putAll(CertificateUtils.getCertificateDetails(chain.getServerCertificate()));
                String distributeTime = SecurityUtil.getSecurityParameter(CertificateConstants.SCHEDULED_CERTIFICATE_DISTRIBUTE_TIME);
                // A blank or absent time is reported as null rather than failing the parse.
                details.put("distributeTime", distributeTime == null || distributeTime.trim().isEmpty() ? null : Long.valueOf(distributeTime.trim()));
                details.put(CertificateConstants.POST_DISTRIBUTION_PROCESS, SecurityUtil.getSecurityParameter(CertificateConstants.POST_DISTRIBUTION_PROCESS));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the queued certificate", ex);
            // When a failure happens after the certificate details were added, those details stay
            // in the map but isCertificateQueued becomes false.
            details.put("isCertificateQueued", false);
        }
        return details;
    }

    /**
     * "import" installs the queued certificate now, "cancel" forgets it; either stops the distribution schedule.
     * Any other action, or "import" with nothing queued, is a bad request.
     */
    @Override
    public ImportCertificateResponse updateScheduledCertDetails(String action, SecurityContext sc) throws Exception {
        // Cancelling clears the queued certificate, its key and its follow-up action, then stops
        // the distribution schedule. The installed certificate is untouched, so no restart is
        // needed.
        if (CertificateConstants.CANCEL_IMPORT.equals(action)) {
            CertificateUtils.clearQueuedCertificate();
            CertificateUtils.disableCertificateDistributionScheduler();
            return new ImportCertificateResponse("ems.security.certificate.queue_cancelled", false, getCertificateDetails());
        }
        if (CertificateConstants.IMPORT_CERT.equals(action)) {
            // An empty queue gets CERT007 here. A missing or mismatched queued key still fails
            // inside importEnterpriseCert with IllegalStateException.
            if (CertificateUtils.getCertificateChainObjectFromDB() == null) {
                throw badRequest("CERT007", "ems.security.certificate.none_queued");
            }
            // importEnterpriseCert clears the queue itself after installing. The schedule is
            // stopped only once that succeeds.
            CertificateUtils.importEnterpriseCert(userName(sc));
            CertificateUtils.disableCertificateDistributionScheduler();
            return new ImportCertificateResponse("ems.security.certificate.imported", true, getCertificateDetails());
        }
        // Actions are matched exactly and case-sensitively. A null action also ends up here.
        throw badRequest("CERT008", "ems.security.certificate.unknown_action");
    }

    private static CertificateAPIException badRequest(String errorCode, String messageKey) {
        return new CertificateAPIException(Response.Status.BAD_REQUEST, errorCode, messageKey);
    }

    private static String userName(SecurityContext securityContext) {
        // Returns null when there is no security context or no principal. importEnterpriseCert
        // then logs "the distribution task" as the one who acted.
        return securityContext == null || securityContext.getUserPrincipal() == null ? null : securityContext.getUserPrincipal().getName();
    }

    private static List<ImportSSLCertificateListener> getListeners() {
        List<ImportSSLCertificateListener> listeners = new ArrayList<>();
        // The class names come from the product configuration key, and each call creates new
        // instances through the no-argument constructor. A class that fails to load is logged and
        // skipped, so the import goes on without it.
        String[] classNames = ProductClassLoader.getMultiImplProductClass("DM_IMPORT_SSL_CERTIFICATE_LISTENER_CLASS");
        if (classNames != null) {
            for (String className : classNames) {
                try {
                    listeners.add((ImportSSLCertificateListener) Class.forName(className.trim()).getDeclaredConstructor().newInstance());
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Unable to load the certificate listener " + className, ex);
                }
            }
        }
        return listeners;
    }
}
