package com.me.devicemanagement.onpremise.server.certificate.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The certificates issued to agents (table ClientCertificateDetails, one row per resource and kind:
 * agent or distribution server) and the client root CA that signs them.
 */
public class ClientCertificateUtil {

    private static final Logger LOGGER = Logger.getLogger("AgentServerAuthLogger");
    private static final String TABLE = "ClientCertificateDetails";
    private static final String CLIENT_CERT_AUTH_ENABLED = "client.cert.auth.enabled";
    private static final String ENABLE_DISABLE_COUNT = "ClientCertAuthEnableDisableCount";

    private static ClientCertificateUtil util;

    public static synchronized ClientCertificateUtil getInstance() {
        if (util == null) {
            util = new ClientCertificateUtil();
        }
        return util;
    }

    /** conf/ClientCertificates/ClientRootCA.crt of the server home; the key is ClientRootCA.key beside it. */
    public Path getClientRootCACertificatePath() {
        return Paths.get(System.getProperty("server.home"), "conf", "ClientCertificates", "ClientRootCA.crt");
    }

    X509Certificate getClientRootCACertificate() throws Exception {
        try (InputStream in = Files.newInputStream(getClientRootCACertificatePath())) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * True where the issued certificate must be replaced: it is not signed by the current client root CA
     * (or there is none), or it expires within the renewal window. A text that is no certificate throws.
     */
    public boolean isClientCertRegenerationRequired(String clientCertificate) throws CertificateException {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(clientCertificate.getBytes(StandardCharsets.UTF_8)));
        if (certificate.getNotAfter().getTime() - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(ClientCertificateGenerator.RENEW_BEFORE_DAYS)) {
            return true;
        }
        try {
            certificate.verify(getClientRootCACertificate().getPublicKey());
            return false;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Issued certificate is not signed by the current client root CA: {0}", ex.toString());
            return true;
        }
    }

    private static Criteria criteria(Long resourceID, boolean isDS) {
        return new Criteria(new Column(TABLE, "RESOURCE_ID"), resourceID, QueryConstants.EQUAL).and(new Column(TABLE, "IS_DS"), isDS, 0);
    }

    private Row getRow(Long resourceID, boolean isDS) throws Exception {
        DataObject dobj = DataAccess.get(TABLE, criteria(resourceID, isDS));
        return dobj == null || dobj.isEmpty() ? null : dobj.getFirstRow(TABLE);
    }

    public boolean isCertificateIssued(Long resourceID, boolean isDS) throws Exception {
        Row row = getRow(resourceID, isDS);
        return row != null && row.get("CERTIFICATE") != null;
    }

    /** The PEM certificate issued to the resource; null where none is. */
    public String getIssuedCertificate(Long resourceID, boolean isDS) throws Exception {
        Row row = getRow(resourceID, isDS);
        return row == null ? null : (String) row.get("CERTIFICATE");
    }

    /** Records the first certificate issued to the resource, with the request it answers. */
    public void addAgentCertDetails(Long resourceID, String csr, String clientCertificate, boolean isDS) throws Exception {
        Row row = new Row(TABLE);
        row.set("RESOURCE_ID", resourceID);
        row.set("IS_DS", isDS);
        row.set("CSR", csr);
        row.set("CERTIFICATE", clientCertificate);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
    }

    /** Replaces the resource's certificate and request; records them where the resource has none yet. */
    public void updateAgentCertDetails(Long resourceID, String csr, String clientCertificate, boolean isDS) throws Exception {
        DataObject dobj = DataAccess.get(TABLE, criteria(resourceID, isDS));
        if (dobj == null || dobj.isEmpty()) {
            addAgentCertDetails(resourceID, csr, clientCertificate, isDS);
            return;
        }
        Row row = dobj.getFirstRow(TABLE);
        row.set("CSR", csr);
        row.set("CERTIFICATE", clientCertificate);
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }

    /** Stores the serial number (hexadecimal) of the certificate now issued to the resource. */
    public void updateSerialNumberOfNewlyAddedAgent(String resourceID, String clientCertificate, boolean isDS) throws Exception {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(clientCertificate.getBytes(StandardCharsets.UTF_8)));
        DataObject dobj = DataAccess.get(TABLE, criteria(Long.valueOf(resourceID), isDS));
        if (dobj == null || dobj.isEmpty()) {
            LOGGER.log(Level.WARNING, "No certificate is recorded for resource {0}", resourceID);
            return;
        }
        Row row = dobj.getFirstRow(TABLE);
        row.set("SERIAL_NUMBER", certificate.getSerialNumber().toString(16));
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }

    /** Whether agents must authenticate with their certificate: client.cert.auth.enabled of the web server settings. */
    public boolean isClientCertAuthEnabledFromWebSettings() {
        try {
            return "true".equalsIgnoreCase(WebServerUtil.getWebServerSettings().getProperty(CLIENT_CERT_AUTH_ENABLED));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading whether client certificate authentication is enabled", ex);
            return false;
        }
    }

    /** How often client certificate authentication was switched on or off (usage tracking). */
    public int getClientCertAuthEnableDisableCount() {
        String count = METrackerUtil.getMETrackParams(ENABLE_DISABLE_COUNT).getProperty(ENABLE_DISABLE_COUNT);
        return count == null ? 0 : Integer.parseInt(count);
    }

    public void updateClientCertAuthEnableDisableCount() {
        METrackerUtil.incrementMETrackParams(ENABLE_DISABLE_COUNT);
    }

    /** Renders the web server's conf files from the current settings and has the web server read them. */
    public void reloadWebServerSettings() {
        try {
            WebServerUtil.generateWebServerConfFiles();
            NginxServerUtils.reloadNginxServer();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reloading the web server settings", ex);
        }
    }

    /**
     * The server's install-time value handed to distribution servers as INSTALLTIME: kept in the server parameter
     * SERVER_HASH_TIME, which is set to the current time in milliseconds the first time it is asked for and stays
     * fixed after that (the plainest working form; the original derivation is not known).
     */
    public String getServerHashTimeValue() {
        String value = com.me.devicemanagement.framework.server.util.SyMUtil.getServerParameter("SERVER_HASH_TIME");
        if (value == null || value.isEmpty()) {
            value = String.valueOf(System.currentTimeMillis());
            com.me.devicemanagement.framework.server.util.SyMUtil.updateServerParameter("SERVER_HASH_TIME", value);
        }
        return value;
    }
}
