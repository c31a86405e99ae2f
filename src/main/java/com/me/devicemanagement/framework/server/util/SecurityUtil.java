package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.ems.framework.security.certificate.CertificateManagerAPI;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The server's security settings, kept as parameters in SecurityParams (PARAM_NAME, PARAM_VALUE), and helpers
 * for checking requests.
 */
public class SecurityUtil {

    private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());

    /** The parameter that holds whether agents and server talk only trusted (TLS, verified) connections. */
    public static final String TRUSTED_COMMUNICATION_PARAM = "isTCEnabled";

    private static Criteria nameCriteria(String paramName) {
        return new Criteria(Column.getColumn("SecurityParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
    }

    /** The parameter's value; null when it is not set or cannot be read. */
    public static String getSecurityParameter(String paramName) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("SecurityParams", nameCriteria(paramName));
            return dobj == null || dobj.isEmpty() ? null : (String) dobj.getFirstValue("SecurityParams", "PARAM_VALUE");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read security parameter " + paramName, ex);
            return null;
        }
    }

    public static String getSecurityParamUsingCachedPersistence(String paramName) {
        return getSecurityParameter(paramName);
    }

    /** Sets the parameter, adding it where it is not set yet. */
    public static void updateSecurityParameter(String paramName, String paramValue) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("SecurityParams", nameCriteria(paramName));
            if (dobj == null || dobj.isEmpty()) {
                Row row = new Row("SecurityParams");
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                DataObject added = DataAccess.constructDataObject();
                added.addRow(row);
                SyMUtil.getPersistence().add(added);
            } else {
                Row row = dobj.getFirstRow("SecurityParams");
                row.set("PARAM_VALUE", paramValue);
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to set security parameter " + paramName, ex);
        }
    }

    /** Sets the parameter only when it is not set yet; a value already there stays. */
    public static void addSecurityParamIfDoesNotExist(String paramName, String paramValue) {
        if (getSecurityParameter(paramName) == null) {
            updateSecurityParameter(paramName, paramValue);
        }
    }

    public static void deleteSecurityParameter(String paramName) {
        try {
            SyMUtil.getPersistence().delete(nameCriteria(paramName));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to delete security parameter " + paramName, ex);
        }
    }

    /** Forgets the certificate sync state of the computer (CertificateSyncDetails), as when it is no longer managed. */
    public static void deleteCertificateSyncDetails(long resourceID) {
        try {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CertificateSyncDetails", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to delete the certificate sync details of " + resourceID, ex);
        }
    }

    public static void deleteSecurityParameters(String[] paramNames) {
        for (String paramName : paramNames) {
            deleteSecurityParameter(paramName);
        }
    }

    /** Whether trusted communication is on; off until it is set. */
    public static boolean getTrustedCommunicationStatus() {
        return Boolean.parseBoolean(getSecurityParameter(TRUSTED_COMMUNICATION_PARAM));
    }

    public static void updateTrustedCommunicationStatus(boolean enabled) {
        updateSecurityParameter(TRUSTED_COMMUNICATION_PARAM, String.valueOf(enabled));
    }

    /**
     * The request's path within the server, normalized: the context path taken off, "." and ".." steps and
     * repeated slashes resolved, so that it can be compared with the paths rules are written for.
     */
    public static String getNormalizedRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI();
        if (uri == null) {
            return null;
        }
        String contextPath = request.getContextPath();
        if (contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        uri = uri.replaceAll("/{2,}", "/");
        String normalized = URI.create(uri.replace(" ", "%20")).normalize().getPath();
        return normalized == null || normalized.isEmpty() ? "/" : normalized;
    }

    /**
     * A mail address for log lines: its name part hidden but the first and last characters.
     */
    public static String getMaskedMailAddress(String mailAddress) {
        if (mailAddress == null) {
            return null;
        }
        int at = mailAddress.indexOf('@');
        String name = at < 0 ? mailAddress : mailAddress.substring(0, at);
        String domain = at < 0 ? "" : mailAddress.substring(at);
        if (name.length() <= 2) {
            return name + domain;
        }
        StringBuilder masked = new StringBuilder().append(name.charAt(0));
        for (int i = 1; i < name.length() - 1; i++) {
            masked.append('*');
        }
        return masked.append(name.charAt(name.length() - 1)).append(domain).toString();
    }

    /**
     * Writes the customer's secure communication details (its certificates and the server's addresses) to
     * SecureCommDetails.json in the customer's client-data/&lt;customer&gt;/server-certificates folder, which the
     * agents fetch, and marks them changed in the customer's meta data.
     */
    public static void createSecureCommJson(Long customerID) throws Exception {
        CertificateManagerAPI certificateManager = ApiFactoryProvider.getCertificateManagerAPI();
        Map<String, String> certificateJson = certificateManager.createCertificateJson(customerID);
        String folder = SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator
                + "client-data" + File.separator + customerID + File.separator + "server-certificates";
        FileAccessUtil.writeDataInFileInServer(folder + File.separator + "SecureCommDetails.json", new org.json.JSONObject(certificateJson).toString());
        certificateManager.updateCertChangeInMeta(customerID);
    }

    /**
     * Turns the emergency mitigation service (the silent quick fixes) on; true when it is on afterwards. It is
     * turned off only by support's passphrase on the host (WinAccessProvider), so it is on unless the host has it
     * off.
     */
    public static boolean enableEMM() {
        String serverHome = System.getProperty("server.home");
        boolean enabled = !com.me.devicemanagement.onpremise.winaccess.WinAccessProvider.getInstance().isSilentUpdateDisabled(serverHome);
        LOGGER.log(Level.INFO, "Emergency mitigation service enabled: {0}", enabled);
        return enabled;
    }
}
