/*
 * Renews an agent's or OSD (operating system deployment) resource's client certificate over an
 * HTTP POST. The body is decrypted into JSON, and a flag in it chooses the caller: the OSD path
 * takes its ID from the JSON, while the agent path takes ResourceID and isDS from the query
 * string. Each path first checks that a certificate was already issued. The PEM-encoded CSR from
 * the JSON is then signed for the resource's customer, stored with its serial number, and returned
 * as PEM inside encrypted JSON.
 */
package com.adventnet.sym.server.security.servlet;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateGenerator;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;

/**
 * Keeps no per-request state in fields, so one instance can serve concurrent requests; all request
 * data lives in locals of doPost.
 */
public class ClientCertRenewalServlet extends HttpServlet {

    private final Logger logger = Logger.getLogger("AgentServerAuthLogger");
    /**
     * Encryption mode passed to the crypto API when decrypting the request body; the response is
     * encrypted with a different, configured type.
     */
    private static final int ENC_POCO = 8;
    /**
     * Tag written into the ClientCertActionLogger lines so renewal outcomes can be told apart from
     * other certificate actions.
     */
    private static final String ACTION = "CLIENT_CERT_RENEWAL";

    /**
     * Answers with sendError for each rejected case and stops there. Any exception thrown along
     * the way, such as bad JSON, a non-numeric ID or a wrong PEM type, becomes a 500 in the final
     * catch block.
     */
    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

        final JSONObject responseJSON = new JSONObject();
        final JSONObject decryptedRequestBodyJSON;
        Long resourceID = null;
        X509Certificate clientCertificate = null;
        boolean isDS = false;
        boolean isRequestFromOSD = false;
        Long osdResourceID = null;
        Long osdBootResourceID = null;
        // The JSON key names for the OSD fields come from the OSD API. The same names are read
        // from the request and written back into the response, so both sides always agree on them.
        String isRequestFromOSDParam = DCApiFactoryProvider.getDCOSDApi().getClientCertificateConstants("IS_REQUEST_FROM_OSD");
        String osdResourceIDParam = DCApiFactoryProvider.getDCOSDApi().getClientCertificateConstants("OSD_RESOURCE_ID");
        String osdBootResourceIDParam = DCApiFactoryProvider.getDCOSDApi().getClientCertificateConstants("OSD_BOOT_RESOURCE_ID");
        try {
            String encryptedRequestBodyString = IOUtils.toString(request.getReader());

            if (encryptedRequestBodyString == null || encryptedRequestBodyString.equals("")) {
                logger.log(Level.INFO, "Request body is empty.");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request body is empty.");
                return;
            }

            // A decrypt result of "" counts as a failed decryption and is rejected as a bad
            // request.
            String decryptedRequestBodyString = ApiFactoryProvider.getCryptoAPI().decrypt(encryptedRequestBodyString, ENC_POCO);
            if (decryptedRequestBodyString.equals("")) {
                logger.log(Level.INFO, "Invalid request body, could not decrypt.");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "INVALID REQUEST");
                return;
            }

            decryptedRequestBodyJSON = new JSONObject(decryptedRequestBodyString);
            // Only a key that is present and true selects the OSD path. A missing key or false
            // falls through to the agent path, which reads its IDs from the query string instead.
            if ((decryptedRequestBodyJSON.has(isRequestFromOSDParam)) && (decryptedRequestBodyJSON.getBoolean(isRequestFromOSDParam))) {
                isRequestFromOSD = true;
                // The resource ID wins when both IDs are present; only one of the two is ever set,
                // and the other stays null.
                if (decryptedRequestBodyJSON.has(osdResourceIDParam)) {
                    osdResourceID = decryptedRequestBodyJSON.getLong(osdResourceIDParam);
                } else if (decryptedRequestBodyJSON.has(osdBootResourceIDParam)) {
                    osdBootResourceID = decryptedRequestBodyJSON.getLong(osdBootResourceIDParam);
                } else {
                    logger.log(Level.INFO, "Unable to retrieve OSD details due to missing details - osdResourceID, osdBootResourceID");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to retrieve osdResourceID/osdBootResourceID due to missing details.");
                    return;
                }
                boolean isCertificateAlreadyIssued = DCApiFactoryProvider.getDCOSDApi().isClientCertificateIssued(osdResourceID, osdBootResourceID);
                if (!isCertificateAlreadyIssued) {
                    // Picks which ID to name in the error: a null or -1 resource ID means the
                    // request was identified by its boot resource ID.
                    if ((osdResourceID == null) || (osdResourceID == -1L)) {
                        logger.info("Certificate not already issued for OSD Boot Resource ID" + osdBootResourceID);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Certificate not already issued for OSD Boot Resource ID" + osdBootResourceID);
                    } else {
                        logger.info("Certificate not already issued for OSD Resource ID" + osdResourceID);
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Certificate not already issued for OSD Resource ID" + osdResourceID);
                    }
                    return;
                }
            } else {
                // parseBoolean yields false for a missing or unrecognised value, so isDS defaults
                // to false.
                isDS = Boolean.parseBoolean(request.getParameter("isDS"));
                String resourceIDString = request.getParameter("ResourceID");
                if (resourceIDString == null || resourceIDString.equals("")) {
                    logger.log(Level.INFO, "Unable to renew due to missing Resource ID");
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to renew due to missing Resource ID");
                    return;
                }

                // A non-numeric ResourceID throws NumberFormatException here, which the catch
                // block reports as a 500.
                resourceID = Long.parseLong(resourceIDString);
                boolean isCertificateAlreadyIssued = ClientCertificateUtil.getInstance().isCertificateIssued(resourceID, isDS);
                if (!isCertificateAlreadyIssued) {
                    logger.log(Level.INFO, "Certificate not already issued for Resource ID" + resourceID);
                    Logger.getLogger("ClientCertActionLogger").info("Rid " + resourceID + " ACTION " + ACTION + " STATUS CERT_NOT_ALREADY_ISSUED");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Certificate not already issued for Resource ID" + resourceIDString);
                    return;
                }

                // Even with an issued certificate, renewal is refused unless the resource is still
                // present among managed computers.
                if (!SoMCoreUtil.getInstance().isAvailableInMgdComputer(resourceID)) {
                    logger.log(Level.INFO, "Agent mapped to the resourceId {0} is not managed by the server", resourceID);
                    Logger.getLogger("ClientCertActionLogger").log(Level.INFO, "Rid {0} ACTION {1} STATUS AGENT_NOT_MANAGED", new Object[]{resourceID, ACTION});
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Agent mapped to the resourceId " + resourceID + " is not managed by the server");
                    return;
                }
            }

            if (decryptedRequestBodyJSON.has("CSR")) {
                String decryptedCSR = decryptedRequestBodyJSON.getString("CSR");
                if (decryptedCSR != null && !decryptedCSR.equals("")) {
                    // The CSR string is parsed as a PEM text stream, so the JSON must carry the
                    // full armoured block, headers included.
                    PEMParser pemParser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(decryptedCSR.getBytes())));
                    // If the first PEM object is not a PKCS#10 request, the cast throws
                    // ClassCastException, which the catch block reports as a 500.
                    PKCS10CertificationRequest csr = (PKCS10CertificationRequest) pemParser.readObject();
                    // resourceID is only assigned on the agent path, so on the OSD path this
                    // lookup receives null.
                    Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
                    if (customerId == null) {
                        logger.log(Level.WARNING, "Rejecting request due to resourceID not map to any customer in client cert renewal, RESOURCE_ID: {0}", new Object[]{resourceID});
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused. Unknown ResourceID");
                        return;
                    }
                    // The CSR is signed under the looked-up customer ID, which determines what
                    // signClientCSR issues the certificate for.
                    clientCertificate = ClientCertificateGenerator.getInstance().signClientCSR(csr, customerId);
                } else {
                    logger.log(Level.INFO, "Unable to renew due to empty CSR");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to renew due to empty CSR");
                    return;
                }
                if (clientCertificate != null) {
                    StringWriter writer = new StringWriter();
                    // The certificate is serialised as PEM into an in-memory writer. Flushing and
                    // closing before toString ensures the buffered output has fully reached the
                    // StringWriter.
                    JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
                    pemWriter.writeObject(clientCertificate);
                    pemWriter.flush();
                    pemWriter.close();
                    String clientCertificateString = writer.toString();

                    if (isRequestFromOSD) {
                        // The CSR and the new certificate are stored first, then the serial number
                        // is updated from the same PEM string; the agent path follows the same
                        // order.
                        DCApiFactoryProvider.getDCOSDApi().addOrUpdateClientCertificateDetails(osdResourceID, osdBootResourceID, decryptedCSR, clientCertificateString);
                        DCApiFactoryProvider.getDCOSDApi().updateClientCertificateSerialNumber(osdResourceID, osdBootResourceID, clientCertificateString);
                    } else {
                        ClientCertificateUtil.getInstance().updateAgentCertDetails(resourceID, decryptedCSR, clientCertificateString, isDS);
                        ClientCertificateUtil.getInstance().updateSerialNumberOfNewlyAddedAgent(String.valueOf(resourceID), clientCertificateString, isDS);
                    }

                    responseJSON.put("ClientCertificate", clientCertificateString);
                    // The response echoes the same ID that identified the request: the OSD
                    // resource ID when it is set and not -1, otherwise the boot ID. Agents get
                    // their ResourceID back.
                    if (isRequestFromOSD) {
                        if ((osdResourceID != null) && (osdResourceID != -1L)) {
                            responseJSON.put(osdResourceIDParam, osdResourceID);
                        } else {
                            responseJSON.put(osdBootResourceIDParam, osdBootResourceID);
                        }
                    } else {
                        responseJSON.put("ResourceID", resourceID);
                    }
                    // For OSD requests resourceID is still null, so this line logs "Rid null" and
                    // isDS false.
                    Logger.getLogger("ClientCertActionLogger").info("Rid " + resourceID + " isDS " + isDS + " ACTION " + ACTION + " STATUS SUCCESS");

                    // The JSON holding the PEM certificate is encrypted with the type SoMUtil
                    // reports, not with ENC_POCO, and sent as plain text.
                    String encryptedResponseJSON = ApiFactoryProvider.getCryptoAPI().encrypt(responseJSON.toString(), SoMUtil.getInstance().getEncType());
                    response.setContentType("text/plain");
                    PrintWriter output = response.getWriter();
                    output.print(encryptedResponseJSON);
                }
            } else {
                logger.log(Level.INFO, "Unable to renew due to missing CSR");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to renew due to missing CSR");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in certificate renewal", e);
            // The message sent to the client includes the exception's toString, that is, its class
            // name and message.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Exception in certificate renewal " + e.toString());
        }
    }
}
