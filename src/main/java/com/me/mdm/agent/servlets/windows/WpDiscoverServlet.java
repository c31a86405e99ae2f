package com.me.mdm.agent.servlets.windows;

import com.me.mdm.agent.handlers.DeviceRequest;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.webclient.filter.UserAuthenticatedRequestServlet;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The discovery service of Windows enrollment (MS-MDE2) for a Windows Azure template (types 30 to 33, action
 * discover of the enrollment servlet). A GET only tells the device the service is there (an empty 200). A POST
 * carries the device's SOAP Discover message; the answer is its DiscoverResponse: Federated authentication (the
 * device brings the sign-in token of its directory), the enrollment version the device asked for (4.0 when it
 * names none), and this server's enrollment address for the template (action checkin, with the template's token and
 * key) as both the enrollment policy and the enrollment service. A body that is no Discover message is answered 400.
 */
public class WpDiscoverServlet extends UserAuthenticatedRequestServlet {

    private static final Logger LOGGER = Logger.getLogger("MDMEnrollment");

    static final String SOAP_NAMESPACE = "http://www.w3.org/2003/05/soap-envelope";
    static final String ADDRESSING_NAMESPACE = "http://www.w3.org/2005/08/addressing";
    private static final String ENROLLMENT_NAMESPACE = "http://schemas.microsoft.com/windows/management/2012/01/enrollment";
    private static final String DISCOVER_RESPONSE_ACTION = ENROLLMENT_NAMESPACE + "/IDiscoveryService/DiscoverResponse";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        response.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response, DeviceRequest deviceRequest) throws ServletException, IOException {
        Document message = parse(deviceRequest == null ? null : String.valueOf(deviceRequest.deviceRequestData));
        if (message == null || message.getElementsByTagNameNS(ENROLLMENT_NAMESPACE, "Discover").getLength() == 0) {
            LOGGER.log(Level.WARNING, "Windows discovery with no Discover message refused");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        String version = text(message, ENROLLMENT_NAMESPACE, "RequestVersion");
        String enrollmentUrl;
        try {
            enrollmentUrl = MDMApiFactoryProvider.getMDMUtilAPI().getHttpsServerBaseUrl() + "/mdm/client/v1/enroll?templateToken="
                    + encode(deviceRequest.templateToken) + "&encapiKey=" + encode(request.getParameter("encapiKey")) + "&action=checkin";
        } catch (Exception ex) {
            throw new ServletException("The server's address cannot be read", ex);
        }
        String body = "<DiscoverResponse xmlns=\"" + ENROLLMENT_NAMESPACE + "\"><DiscoverResult><AuthPolicy>Federated</AuthPolicy><EnrollmentVersion>"
                + escape(version == null ? "4.0" : version) + "</EnrollmentVersion><EnrollmentPolicyServiceUrl>" + escape(enrollmentUrl)
                + "</EnrollmentPolicyServiceUrl><EnrollmentServiceUrl>" + escape(enrollmentUrl) + "</EnrollmentServiceUrl></DiscoverResult></DiscoverResponse>";
        LOGGER.log(Level.INFO, "Windows discovery answered with enrollment version {0}", version);
        writeEnvelope(response, HttpServletResponse.SC_OK, DISCOVER_RESPONSE_ACTION, text(message, ADDRESSING_NAMESPACE, "MessageID"), body);
    }

    /** The SOAP message of the text (namespace aware, no document type allowed); null when it is none. */
    static Document parse(String soap) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(soap)));
        } catch (Exception ex) {
            return null;
        }
    }

    /** The trimmed text of the message's first element of the name; null when there is none. */
    static String text(Document message, String namespace, String name) {
        NodeList nodes = message.getElementsByTagNameNS(namespace, name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /** Answers the SOAP 1.2 envelope of the action, relating to the request's message id when it had one, with the body. */
    static void writeEnvelope(HttpServletResponse response, int status, String action, String relatesTo, String body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/soap+xml; charset=utf-8");
        response.getWriter().write("<s:Envelope xmlns:s=\"" + SOAP_NAMESPACE + "\" xmlns:a=\"" + ADDRESSING_NAMESPACE + "\"><s:Header><a:Action s:mustUnderstand=\"1\">"
                + action + "</a:Action>" + (relatesTo == null ? "" : "<a:RelatesTo>" + escape(relatesTo) + "</a:RelatesTo>") + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
