package com.me.devicemanagement.framework.server.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The web server's SSL certificate. Its files are set in conf/websettings.conf under the server home
 * (paths relative to the server home): server.crt.loc (default conf/server.crt), the root CA
 * apache.ssl.root.ca.file (default conf/ServerCA.crt), the intermediate CA apache.ssl.intermediate.ca.file
 * (none by default), and a certificate imported and queued for installation, queued.server.crt.loc (none by
 * default). certificate.type is 1 for the server's own certificate; any other type is a third-party one.
 * A host name is valid with a certificate when it equals, case ignored, its subject's common name or one of
 * its subject alternative names (DNS names and IP addresses); a "*." name covers one label.
 */
public class SSLCertificateUtil {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");

    private static SSLCertificateUtil instance;

    public static synchronized SSLCertificateUtil getInstance() {
        if (instance == null) {
            instance = new SSLCertificateUtil();
        }
        return instance;
    }

    private static Properties webSettings() {
        Properties props = new Properties();
        File file = new File(serverHome(), "conf" + File.separator + "websettings.conf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        return props;
    }

    private static String serverHome() {
        return System.getProperty("server.home", "home");
    }

    private static String settingPath(String key, String defaultPath) {
        String path = webSettings().getProperty(key, defaultPath);
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        File file = new File(path.trim());
        return file.isAbsolute() ? file.getPath() : new File(serverHome(), path.trim()).getPath();
    }

    public static X509Certificate getCertificate(String certificatePath) throws Exception {
        return CertificateUtils.loadX509CertificateFromFile(new File(certificatePath));
    }

    public String getServerCertificateFilePath() {
        return settingPath("server.crt.loc", "conf/server.crt");
    }

    public String getServerCACertificateFilePath() {
        return settingPath("apache.ssl.root.ca.file", "conf/ServerCA.crt");
    }

    /** The intermediate CA certificate's path; null when the certificate has none. */
    public String getIntermediateCertificateFilePath() {
        return settingPath("apache.ssl.intermediate.ca.file", null);
    }

    public boolean isThirdPartySSLInstalled() {
        return !"1".equals(webSettings().getProperty("certificate.type", "1").trim());
    }

    /** The issuer's common name ("IssuerCertificateName") and organization ("IssuerOrganizationName"). */
    public Map<String, Object> getCertificateIssuerDetails(X509Certificate certificate) throws Exception {
        Map<String, Object> details = new HashMap<>();
        String issuer = certificate.getIssuerX500Principal().getName();
        String commonName = nameAttribute(issuer, "CN");
        String organization = nameAttribute(issuer, "O");
        if (commonName != null) {
            details.put("IssuerCertificateName", commonName);
        }
        if (organization != null) {
            details.put("IssuerOrganizationName", organization);
        }
        return details;
    }

    /** The organization of the server certificate's issuer; null when it names none or cannot be read. */
    public String getSSLCertificateOrganizationName() {
        try {
            return (String) getCertificateIssuerDetails(getCertificate(getServerCertificateFilePath())).get("IssuerOrganizationName");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the issuer of the server certificate", ex);
            return null;
        }
    }

    /** The host names the server certificate is valid for; empty when it cannot be read. */
    public List<String> getSSLCertificateHostNames() {
        try {
            return getHostNames(getCertificate(getServerCertificateFilePath()));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the server certificate", ex);
            return new ArrayList<>();
        }
    }

    public boolean checkHostNameValidWithSSL(String hostName) {
        return getSSLCertificateHostNames().stream().anyMatch(name -> matches(name, hostName));
    }

    /** Checks the host name with the certificate queued for installation, or with the installed one when none is queued. */
    public boolean checkHostNameValidWithQueuedCert(String hostName) {
        String queuedPath = settingPath("queued.server.crt.loc", null);
        if (queuedPath == null || !new File(queuedPath).isFile()) {
            return checkHostNameValidWithSSL(hostName);
        }
        try {
            return checkHostNameValidWithCertificate(hostName, getCertificate(queuedPath));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the queued certificate " + queuedPath, ex);
            return false;
        }
    }

    public boolean checkHostNameValidWithCertificate(String hostName, X509Certificate certificate) {
        try {
            return getHostNames(certificate).stream().anyMatch(name -> matches(name, hostName));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the host names of the certificate", ex);
            return false;
        }
    }

    private static List<String> getHostNames(X509Certificate certificate) throws Exception {
        List<String> names = new ArrayList<>();
        String commonName = nameAttribute(certificate.getSubjectX500Principal().getName(), "CN");
        if (commonName != null) {
            names.add(commonName);
        }
        Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
        if (alternativeNames != null) {
            for (List<?> entry : alternativeNames) {
                // 2 is a DNS name, 7 an IP address
                Integer type = (Integer) entry.get(0);
                if ((type == 2 || type == 7) && !names.contains(entry.get(1).toString())) {
                    names.add(entry.get(1).toString());
                }
            }
        }
        return names;
    }

    private static String nameAttribute(String distinguishedName, String attribute) throws Exception {
        for (Rdn rdn : new LdapName(distinguishedName).getRdns()) {
            if (rdn.getType().equalsIgnoreCase(attribute)) {
                return rdn.getValue().toString();
            }
        }
        return null;
    }

    private static boolean matches(String certificateName, String hostName) {
        if (hostName == null || certificateName == null) {
            return false;
        }
        String name = certificateName.toLowerCase(Locale.ROOT);
        String host = hostName.trim().toLowerCase(Locale.ROOT);
        if (name.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(name.substring(1));
        }
        return name.equals(host);
    }
}
