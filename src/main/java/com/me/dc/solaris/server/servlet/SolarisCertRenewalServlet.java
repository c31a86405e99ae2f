/*
 * Renews a Solaris agent's client certificate through an encrypted HTTP POST. The handler takes
 * ResourceID and isDS from the request parameters and reads that resource's stored keys from
 * ResourceUNIXKeyMapping. It unwraps a per-resource token and uses it to decrypt the request body
 * as JSON. After checking that a certificate was already issued, it signs the PEM CSR from the
 * body for the resource's customer and records the result. It returns the PEM certificate in a
 * JSON object encrypted with the same token, and any exception becomes a 500 response.
 */
package com.me.dc.solaris.server.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.solaris.agent.crypto.UnixEnDecryptAES256Impl;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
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

public class SolarisCertRenewalServlet extends HttpServlet {

    private final Logger logger = Logger.getLogger("AgentServerAuthLogger");
    private static final int ENC_POCO = 8;
    /**
     * Tag written into each ClientCertActionLogger entry so renewal outcomes can be told apart
     * from other certificate actions.
     */
    private static final String ACTION = "CLIENT_CERT_RENEWAL";

    /**
     * Every failure path calls sendError and returns, so at most one response is produced. Only a
     * successful signing writes a text/plain body, and that body is the encrypted JSON.
     */
    public void doPost(HttpServletRequest request,
            HttpServletResponse response)
            throws IOException {
        JSONObject responseJSON = new JSONObject();
        Long resourceID = null;
        X509Certificate clientCertificate = null;
        boolean isDS = false;
        boolean isRequestFromOSD = false;
        try {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
            // malformed isDS is treated as false.
            isDS = Boolean.parseBoolean(request.getParameter("isDS"));
            String resourceIDString = request.getParameter("ResourceID");

            // A missing resource id is answered with 500, while an empty body or a bad CSR gets
            // 400.
            if(resourceIDString == null || resourceIDString.equals("")){
                logger.log(Level.INFO,  "Unable to renew due to missing Resource ID");
                response.sendError(500, "Unable to renew due to missing Resource ID");
                return;
            }
            // A non-numeric id such as "12a" throws NumberFormatException, which the outer catch
            // turns into a 500.
            resourceID = Long.parseLong(resourceIDString);
            UnixEnDecryptAES256Impl unixEnDecrypt = new UnixEnDecryptAES256Impl();
            //Retrieving request body and its decryption flow
            String encryptedRequestBodyString = IOUtils.toString(request.getReader());
            if(encryptedRequestBodyString==null || encryptedRequestBodyString.equals(""))
            {
                logger.log(Level.INFO,  "Request body is empty.");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request body is empty.");
                return;
            }
            Criteria criteria = new Criteria(Column.getColumn("ResourceUNIXKeyMapping", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL, false);
            DataObject resourceKeyObj = DataAccess.get("ResourceUNIXKeyMapping", criteria);
            //Table is "ResourceUNIXKeyMapping"
            Row resourceKeyRow = resourceKeyObj.getRow("ResourceUNIXKeyMapping");
            // The key chain must be unwrapped in this order. DYNA_KEY is decrypted with the
            // one-argument decrypt, and the result is the key that decrypts UNIX_KEY into the
            // token. The token is then the key for both the request body and the response.
            String dynaKey = (String) resourceKeyRow.get("DYNA_KEY");
            String token = (String) resourceKeyRow.get("UNIX_KEY");
            dynaKey = unixEnDecrypt.decrypt(dynaKey);
            token = unixEnDecrypt.decrypt(token, dynaKey);

            String decryptedRequestBodyString = unixEnDecrypt.decrypt(encryptedRequestBodyString, token);
            logger.info(" SolarisCertRenewalServlet - Decrypted text "+decryptedRequestBodyString);
            // An empty result from decrypt is taken to mean the body was not encrypted with this
            // resource's token.
            if(decryptedRequestBodyString.equals("")){
                logger.log(Level.INFO,  "Invalid request body, could not decrypt.");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "INVALID REQUEST");
                return;
            }
            JSONObject decryptedRequestBodyJSON = new JSONObject(decryptedRequestBodyString);

            // Only renewals are served here: a resource with no previously issued certificate (for
            // the given isDS flag) is rejected with 400.
            boolean isCertificateAlreadyIssued = ClientCertificateUtil.getInstance().isCertificateIssued(resourceID, isDS);

            if(!isCertificateAlreadyIssued){
                logger.log(Level.INFO,"Certificate not already issued for Resource ID"+resourceID);
                Logger.getLogger("ClientCertActionLogger").info("Rid "+resourceID+" ACTION "+ACTION+" STATUS CERT_NOT_ALREADY_ISSUED");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Certificate not already issued for Resource ID"+resourceIDString);
                 return;
            }

            if (decryptedRequestBodyJSON.has("CSR")) {
                String decryptedCSR = decryptedRequestBodyJSON.getString("CSR");
                if (decryptedCSR != null && !decryptedCSR.equals("")) {
                    // The CSR text is turned into bytes with the platform default charset and
                    // parsed as PEM. If the first PEM object is not a certification request, the
                    // cast throws and the request ends with 500.
                    PEMParser pemParser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(decryptedCSR.getBytes())));
                    PKCS10CertificationRequest csr = (PKCS10CertificationRequest) pemParser.readObject();

                        // The signing call needs the owning customer, so a resource that maps to
                        // no customer is refused with 403 before any signing.
                        Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
                        if (customerId == null) {
                            logger.log(Level.WARNING, "Rejecting request due to resourceID not map to any customer in solaris renewal, RESOURCE_ID: {0}", new Object[]{resourceID});
                            response.sendError(403, "Request Refused. Unknown ResourceID");
                            return;
                        }

                    clientCertificate = ClientCertificateGenerator.getInstance().signClientCSR(csr, customerId);

                } else {
                    logger.log(Level.INFO, "Unable to renew due to empty CSR");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to renew due to empty CSR");
                    return;
                }
                // Only a non-null signed certificate leads to stored details and a response body.
                if (clientCertificate != null) {
                    StringWriter writer = new StringWriter();
                    // The writer is flushed and closed before toString so that the buffered PEM
                    // text is in the StringWriter.
                    JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
                    pemWriter.writeObject(clientCertificate);
                    pemWriter.flush();
                    pemWriter.close();
                    String clientCertificateString = writer.toString();

                    // Stores the CSR and the new PEM certificate for the resource first, then the
                    // certificate's serial number, both keyed by isDS.
                    if(!isRequestFromOSD){
                        ClientCertificateUtil.getInstance().updateAgentCertDetails(resourceID, decryptedCSR, clientCertificateString, isDS);
                        ClientCertificateUtil.getInstance().updateSerialNumberOfNewlyAddedAgent(String.valueOf(resourceID), clientCertificateString, isDS);
                    }

                    responseJSON.put("ClientCertificate", clientCertificateString);
                    if(!isRequestFromOSD){
                        responseJSON.put("ResourceID", resourceID);
                    }
                    Logger.getLogger("ClientCertActionLogger").info("Rid "+resourceID+" isDS "+isDS+" ACTION "+ACTION+" STATUS SUCCESS");
                    // The response is encrypted with the same token that decrypted the request, so
                    // the agent reads it with the key it already holds.
                    String encryptedResponseJSON = unixEnDecrypt.encrypt(responseJSON.toString(), token);
                    response.setContentType("text/plain");
                    PrintWriter output = response.getWriter();
                    output.print(encryptedResponseJSON);
                }
            } else {
                logger.log(Level.INFO, "Unable to renew due to missing CSR");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to renew due to missing CSR");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in Solaris certificate renewal", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Exception in Solaris certificate renewal " + ex.toString());
        }

    }
    /**
     * Reads the first SERVER_HASH_ID value from DCServerInfo and parses it as an int. An empty
     * table, a non-numeric value or a query error is logged and gives 0.
     */
    private int getDCServerInstallTimeFromDB() throws SyMException {
        int dcServerInstallTime = 0;
        try {
            DataObject dcServerInfoDO = SyMUtil.getPersistence().get("DCServerInfo", (Criteria) null);
            dcServerInstallTime = Integer.parseInt(dcServerInfoDO.getFirstValue("DCServerInfo","SERVER_HASH_ID").toString());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while retrieving DCServer Info  from DB.", ex);
        }
        return dcServerInstallTime;
    }
}
