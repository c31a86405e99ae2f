/*
 * Builds and serves a signed configuration profile that installs the web server's CA certificates
 * as trusted roots. doGet takes the anchor certificates from
 * IOSACCertificateServlet.getAnchorCertificates and wraps each DER encoding in a root certificate
 * payload built by payload. It nests those payloads in a Configuration payload, signs that
 * payload's XML property list with the enrollment signing and writes the signed bytes; any failure
 * is logged and answered 500.
 */
package com.me.mdm.agent.servlets.dep;

import com.adventnet.sym.server.mdm.ios.payload.PayloadSigningFactory;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The trust profile Apple Configurator installs on a device of an Apple Configurator template (action
 * trustprofile): a signed configuration profile with a root certificate payload for each anchor certificate of the
 * enrollment URL (IOSACCertificateServlet).
 */
public class IOSACMDMTrustProfileServlet extends UserAuthenticatedRequestServlet {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        try {
            List<NSDictionary> payloads = new ArrayList<NSDictionary>();
            for (X509Certificate certificate : IOSACCertificateServlet.getAnchorCertificates()) {
                // The suffix takes payloads.size() before the add, so identifiers run
                // trust.anchor.0, trust.anchor.1; with no certificate file present, PayloadContent
                // is an empty array.
                NSDictionary payload = payload("com.apple.security.root", "trust.anchor." + payloads.size());
                payload.put("PayloadDisplayName", certificate.getSubjectX500Principal().getName());
                payload.put("PayloadContent", new NSData(certificate.getEncoded()));
                payloads.add(payload);
            }
            NSDictionary profile = payload("Configuration", "trust");
            profile.put("PayloadDisplayName", "MDM Trust Profile");
            profile.put("PayloadContent", new NSArray(payloads.toArray(new NSDictionary[0])));
            // Signing covers the whole XML property list, so every payload must be in the profile
            // before this call.
            byte[] signedProfile = PayloadSigningFactory.getEnrollmentSigning().signPayload(profile.toXMLPropertyList());
            response.setContentType("application/x-apple-aspen-config");
            OutputStream outputStream = response.getOutputStream();
            outputStream.write(signedProfile);
            outputStream.close();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "The trust profile could not be made", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private static NSDictionary payload(String type, String identifierSuffix) {
        NSDictionary payload = new NSDictionary();
        payload.put("PayloadType", type);
        payload.put("PayloadVersion", 1);
        payload.put("PayloadIdentifier", "mdm.enrollment." + identifierSuffix);
        // A fresh random UUID on each call means every download gets new PayloadUUIDs, even for
        // the same certificates.
        payload.put("PayloadUUID", UUID.randomUUID().toString().toUpperCase());
        return payload;
    }
}
