/*
 * Builds what HTTPS requests from iOS SCEP enrollment to the local server need. getServerURL keeps
 * only the port of the configured HTTPS base URL and points it at the loopback address.
 * getSSLContext trusts the server's own certificate, or its CA certificate for SAN or enterprise
 * CA setups, read from disk. getSSLConnectionSocketFactory wraps that context, falling back to the
 * default SSL context, and accepts only the hostname 127.0.0.1. Both SSL methods log failures and
 * return null instead of throwing, so callers must check for null.
 */
package com.me.mdm.server.factory;

import com.adventnet.sym.server.mdm.MDMProxy;
import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.adventnet.sym.server.mdm.certificates.integrations.certificateauthority.ThirdPartyCAUtil;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.certificate.CertificateHandler;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;

/**
 * Fetches the SSL context using the server certificate for request to localhost
 */
public class MdmIosScepEnrollmentAPIOPImpl implements MdmIosScepEnrollmentAPI {
    private static final Logger LOGGER = Logger.getLogger("MDMIosEnrollmentClientCertificateLogger");

    @Override
    public String getServerURL() throws Exception {
        String httpsURL = MDMApiFactoryProvider.getMDMUtilAPI().getHttpsServerBaseUrl();

        URL httpsServerURL = new URL(httpsURL);

        // The host is dropped and only the port reused; a base URL on port 8383 yields the
        // loopback URL with port 8383. If the base URL has no explicit port, getPort returns -1
        // and the result ends in ":-1".
        return "https://127.0.0.1:" + httpsServerURL.getPort();
    }

    @Override
    public MDMProxy getProxy(String scepServerURL) throws Exception {
        return ThirdPartyCAUtil.getMdmProxy(scepServerURL);
    }

    @Override
    public SSLContext getSSLContext() {
        try {
            // certificate type 2: no local server certificate needs to be trusted
            if (ApiFactoryProvider.getServerSettingsAPI().getCertificateType() == 2) {
                return null;
            }
            String serverCertificateFilePath = SSLCertificateUtil.getInstance().getServerCertificateFilePath();

            // For SAN or enterprise CA certificates the issuing CA's certificate file replaces the
            // server certificate, so the CA becomes the trust anchor.
            if (CertificateHandler.getInstance().isSANOrEnterpriseCACertificate()) {
                serverCertificateFilePath = SSLCertificateUtil.getInstance().getServerCACertificateFilePath();
            }

            LOGGER.log(Level.INFO, "MdmIosEnrollmentScepHttpRequester: Getting the SSL context since third party ssl cert isnt set up: {0}", serverCertificateFilePath);

            byte[] bytes = ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(serverCertificateFilePath);

            ByteArrayInputStream ba = new ByteArrayInputStream(bytes);
            // Only the first certificate of the parsed chain is kept; if parsing fails or yields
            // nothing, the exception is caught below and null is returned.
            java.security.cert.X509Certificate serverCaCertificate = (java.security.cert.X509Certificate) CertificateUtil.convertInputStreamToX509CertificateChain(ba)[0];

            List<X509Certificate> caCertificateChain = new ArrayList<>();
            caCertificateChain.add(serverCaCertificate);

            // The one-certificate array is passed as the trusted chain for the custom SSL context.
            return ThirdPartyCAUtil.createCustomSslContext(caCertificateChain.toArray(new X509Certificate[0]), null, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "MdmIosEnrollmentScepHttpRequester: Exception while getting SSL context for Apple SCEP enrollment: ", e);
        }
        // Reached after any exception, so callers get null and must fall back, as
        // getSSLConnectionSocketFactory does.
        return null;
    }

    @Override
    public SSLConnectionSocketFactory getSSLConnectionSocketFactory() {
        try {
            SSLContext sslContext = getSSLContext();
            // A null context, from certificate type 2 or a failure, is replaced by the default SSL
            // context so a factory can still be built.
            if (sslContext == null) {
                sslContext = SSLContexts.createDefault();
            }

            // only connections to the local server are accepted
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, (hostname, session) ->
                    hostname.equals("127.0.0.1")
            );

            return sslsf;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "MdmIosEnrollmentScepHttpRequester: Exception while getting SSL context for Apple SCEP enrollment: ", e);
        }
        // Null is returned only when building the factory itself fails.
        return null;
    }
}
