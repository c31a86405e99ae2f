package com.me.mdm.agent.servlets.dep;

import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * The anchor certificates of the enrollment URL that Apple Configurator hands to a device of an Apple Configurator
 * template (action certificate): the CA certificates of the web server's SSL certificate (its root CA and, when
 * set, intermediate CA; SSLCertificateUtil), each Base64 DER, as a JSON array. A certificate file that is not
 * there is left out.
 */
public class IOSACCertificateServlet extends UserAuthenticatedRequestServlet {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    static List<X509Certificate> getAnchorCertificates() throws Exception {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        SSLCertificateUtil sslCertificateUtil = SSLCertificateUtil.getInstance();
        for (String path : new String[]{sslCertificateUtil.getServerCACertificateFilePath(), sslCertificateUtil.getIntermediateCertificateFilePath()}) {
            if (path != null && new File(path).isFile()) {
                certificates.add(SSLCertificateUtil.getCertificate(path));
            }
        }
        return certificates;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        try {
            JSONArray anchorCertificates = new JSONArray();
            for (X509Certificate certificate : getAnchorCertificates()) {
                anchorCertificates.put(Base64.getEncoder().encodeToString(certificate.getEncoded()));
            }
            response.setContentType("application/json");
            response.getWriter().write(anchorCertificates.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "The anchor certificates could not be read", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
