/*
 * Signs a PKCS#10 certificate request sent by a Solaris agent or an OSD client and returns the
 * resulting client certificate. The request body is encrypted with a per-resource token stored in
 * ResourceUNIXKeyMapping, and that row is selected by the ResourceID query parameter. The
 * decrypted JSON names the requester, either as an OSD resource or boot resource or as an agent or
 * distribution server, and carries the PEM CSR. A stored certificate is reused when it needs no
 * regeneration and holds the CSR's public key. Otherwise the CSR is signed and the certificate
 * details are added or updated. The reply JSON is encrypted the same way before it is written.
 */
package com.me.dc.solaris.server.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.WANUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.solaris.agent.crypto.UnixEnDecryptAES256Impl;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateGenerator;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;

/**
 * Handles POST only and keeps no per-request state in fields, so each request's values live in
 * locals of doPost.
 */
public class SolarisClientCSRSigningServlet extends HttpServlet {
    /**
     * Looked up by name, so log output goes to the shared logger named AgentServerAuthLogger.
     */
    private final Logger logger = Logger.getLogger("AgentServerAuthLogger");
    /**
     * Tag written into the ClientCertActionLogger audit line for every non-OSD request that
     * reaches the response.
     */
    private static final String ACTION = "CSR_SIGNING";

    /**
     * Each early exit sends an HTTP error and returns. Any exception not handled inside, such as a
     * missing ResourceID parameter, a missing key row or malformed JSON, ends in the outer catch
     * as a 500.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try{
            JSONObject responseJSON = new JSONObject();
            Long customerId = 0L;
            Long resourceID = null;
            String clientCertificateString = null;
            String computer = "", domain = "";
            boolean isDS = false;
            boolean isRegenerationRequired = true;
            boolean isRequestFromOSD = false;
            Long osdResourceID = null, osdBootResourceID = null;
            // These JSON key names come from the OSD API rather than literals, and the same names
            // are reused as keys in the response for OSD requests.
            String isRequestFromOSDParam = DCApiFactoryProvider.getDCOSDApi().getClientCertificateConstants("IS_REQUEST_FROM_OSD");
            String osdResourceIDParam = DCApiFactoryProvider.getDCOSDApi().getClientCertificateConstants("OSD_RESOURCE_ID");
            String osdMacAddressParam = DCApiFactoryProvider.getDCOSDApi().getClientCertificateConstants("OSD_MAC_ADDRESS");
            String osdTimestampParam = DCApiFactoryProvider.getDCOSDApi().getClientCertificateConstants("OSD_TIMESTAMP");
            String osdBootResourceIDParam = DCApiFactoryProvider.getDCOSDApi().getClientCertificateConstants("OSD_BOOT_RESOURCE_ID");
            String encryptedRequestBodyString = IOUtils.toString(request.getReader());
            // An empty body is rejected with 400 before any database or decryption work.
            if(encryptedRequestBodyString == null || encryptedRequestBodyString.equals("")){
                this.logger.log(Level.INFO, "Request body is empty.");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request body is empty.");
                return;
            }
            resourceID =  Long.valueOf(request.getParameter("ResourceID").toString());
            // Keeps the query-parameter ID that chose the decryption key, because resourceID may
            // be reassigned from the request body below.
            final Long keyResourceID = resourceID;
            UnixEnDecryptAES256Impl unixEnDecrypt = new UnixEnDecryptAES256Impl();
            Criteria criteria = new Criteria(Column.getColumn("ResourceUNIXKeyMapping", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL, false);
            DataObject resourceKeyObj = DataAccess.get("ResourceUNIXKeyMapping", criteria);
            Row resourceKeyRow = resourceKeyObj.getRow("ResourceUNIXKeyMapping");
            // The stored per-resource token is itself encrypted with the dynamic key
            String dynaKey = (String)resourceKeyRow.get("DYNA_KEY");
            String token = (String)resourceKeyRow.get("UNIX_KEY");
            // Each step yields the key for the next, so the order is fixed: unwrap the dynamic
            // key, use it to decrypt the token, then use the token to decrypt the body.
            dynaKey = unixEnDecrypt.decrypt(dynaKey);
            token = unixEnDecrypt.decrypt(token, dynaKey);
            String decryptedRequestBodyString = unixEnDecrypt.decrypt(encryptedRequestBodyString, token);
            this.logger.info("SolarisClientCSRSigningServlet - Decrypted text " + decryptedRequestBodyString);
            // An empty decryption result is treated as a body that could not be decrypted and
            // answered with 400.
            if(decryptedRequestBodyString.equals("")){
                this.logger.log(Level.INFO, "Invalid request body, could not decrypt.");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "INVALID REQUEST");
                return;
            }
            JSONObject decryptedRequestBodyJSON = new JSONObject(decryptedRequestBodyString);
            // OSD identification is tried in a fixed order: a given OSD resource ID, then a given
            // boot resource ID, then lookup or creation by computer, domain and customer, then
            // creation of a boot resource from MAC address and timestamp.
            if(decryptedRequestBodyJSON.has(isRequestFromOSDParam) && decryptedRequestBodyJSON.getBoolean(isRequestFromOSDParam)){
                isRequestFromOSD = true;
                if (decryptedRequestBodyJSON.has(osdResourceIDParam)) {
                    osdResourceID = (decryptedRequestBodyJSON.getLong(osdResourceIDParam));
                } else if (decryptedRequestBodyJSON.has(osdBootResourceIDParam)) {
                    osdBootResourceID = decryptedRequestBodyJSON.getLong(osdBootResourceIDParam);
                } else if (decryptedRequestBodyJSON.has("ComputerName") && decryptedRequestBodyJSON.has("DomainName") && decryptedRequestBodyJSON.has("CustomerId")) {
                    computer = decryptedRequestBodyJSON.getString("ComputerName");
                    domain = decryptedRequestBodyJSON.getString("DomainName");
                    customerId = decryptedRequestBodyJSON.getLong("CustomerId");
                    // getLong throws if BranchId is absent, which reaches the outer catch as a
                    // 500.
                    Long branchId = decryptedRequestBodyJSON.getLong("BranchId");
                    osdResourceID =  DCApiFactoryProvider.getDCOSDApi().getOsdResourceID(computer, domain, customerId);
                    if(osdResourceID == null || osdResourceID == -1){
                        this.logger.log(Level.INFO, "OSD Resource ID is null... Adding OSD Resource");
                        osdResourceID = DCApiFactoryProvider.getDCOSDApi().addOSDResource(computer, domain, branchId, customerId);
                    }
                    // Checked again because addOSDResource may also fail to produce an ID. Null or
                    // -1 both mean failure.
                    if(osdResourceID == null || osdResourceID == -1){
                        this.logger.log(Level.INFO, "OSD Resource ID is null...");
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to retrieve OSDResourceID.");
                        return;
                    }
                } else if (decryptedRequestBodyJSON.has(osdMacAddressParam) && decryptedRequestBodyJSON.has(osdTimestampParam)) {
                    String macAddress = decryptedRequestBodyJSON.getString(osdMacAddressParam);
                    Long timestamp = decryptedRequestBodyJSON.getLong(osdTimestampParam);
                    customerId = decryptedRequestBodyJSON.getLong("CustomerId");
                    Long branchId = decryptedRequestBodyJSON.getLong("BranchId");
                    osdBootResourceID =  DCApiFactoryProvider.getDCOSDApi().addOSDBootResource(macAddress, timestamp, branchId, customerId);
                    if(osdBootResourceID == null || osdBootResourceID == -1){
                        logger.log(Level.INFO, "OSD Boot Resource ID is null...");
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to retrieve osdBootResourceID.");
                        return;
                    }
                } else{
                    logger.log(Level.INFO, "Unable to retrieve OSD details due to missing details - osdResourceID, osdBootResourceID");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to retrieve osdResourceID/osdBootResourceID due to missing details.");
                    return;
                }
            } else{
                if (decryptedRequestBodyJSON.has("isDS")){
                    isDS = decryptedRequestBodyJSON.getBoolean("isDS");
                }
                // A ResourceID in the body takes precedence over computer, domain and customer
                // details. Its customer must resolve, otherwise the request is refused with 403.
                if (decryptedRequestBodyJSON.has("ResourceID")) {
                    resourceID = decryptedRequestBodyJSON.getLong("ResourceID");
                    customerId =  CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
                    if(customerId==null){
                        logger.log(Level.WARNING, "Rejecting request due to resourceID not map to any customer in solaris signing, RESOURCE_ID: {0}", resourceID);
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused. Unknown ResourceID");
                        return;
                    }
                } else if (decryptedRequestBodyJSON.has("ComputerName") && decryptedRequestBodyJSON.has("DomainName") && decryptedRequestBodyJSON.has("CustomerId")) {
                    computer = decryptedRequestBodyJSON.getString("ComputerName");
                    domain = decryptedRequestBodyJSON.getString("DomainName");
                    customerId = decryptedRequestBodyJSON.getLong("CustomerId");
                    // The isDS flag chooses which lookup resolves the name, either the
                    // distribution server registry or the managed computer records.
                    if(isDS){
                        resourceID = WANUtil.getInstance().getDistributionServerResourceId(computer, domain, customerId);
                    } else{
                        Computer computerObj = new Computer(computer, domain, customerId, null, 5);
                        resourceID =  SoMComputerUtil.getInstance().getComputerResourceId(computerObj);
                    }
                    if(resourceID == null){
                        this.logger.log(Level.INFO, "Resource ID is null...");
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to retrieve ResourceIDs.");
                        return;
                    }
                } else{
                    logger.log(Level.INFO, "Unable to retrieve resource id due to missing details - computerName, domainName and customerID.");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to retrieve ResourceIDs due to missing details.");
                    return;
                }
                // For agent requests, the ID resolved from the body must equal the ID whose stored
                // token decrypted the body. For example, a body naming 205 decrypted with the key
                // of 101 is refused with 403.
                if (!keyResourceID.equals(resourceID)) {
                    logger.log(Level.WARNING, "Rejecting request as resource in request body does not match the requesting resource in solaris signing, RESOURCE_ID: {0}", keyResourceID);
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused. ResourceID mismatch");
                    return;
                }
            }
            PKCS10CertificationRequest certificationRequest = null;
            if(!decryptedRequestBodyJSON.has("CSR")){
                this.logger.log(Level.INFO, "NO CSR IN REQUEST");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "NO CSR IN REQUEST");
                return;
            }
            String decryptedCSR = decryptedRequestBodyJSON.getString("CSR");
            try {
                // An empty CSR string skips parsing and leaves certificationRequest null, which is
                // answered with 400 below.
                if(decryptedCSR != null && !decryptedCSR.equals("")){
                    PEMParser pemParser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(decryptedCSR.getBytes())));
                    // A PEM holding some other object type fails this cast. The exception is
                    // logged, and the null request then yields 400.
                    certificationRequest = (PKCS10CertificationRequest) pemParser.readObject();
                }
            } catch (Exception exception) {
                logger.info("CSR Content : " + decryptedCSR);
                logger.log(Level.SEVERE, "Exception while parsing CSR file. ", exception);
            }
            if(certificationRequest == null){
                this.logger.log(Level.INFO, "INVALID  CSR IN REQUEST");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "INVALID  CSR IN REQUEST");
                return;
            }
            // When no certificate is on record, isRegenerationRequired keeps its initial true and
            // a new certificate is signed.
            boolean isCertificateAlreadyIssued = isRequestFromOSD ? DCApiFactoryProvider.getDCOSDApi().isClientCertificateIssued(osdResourceID, osdBootResourceID) : ClientCertificateUtil.getInstance().isCertificateIssued(resourceID, isDS);
            if (isCertificateAlreadyIssued) {
                clientCertificateString = isRequestFromOSD ? DCApiFactoryProvider.getDCOSDApi().getIssuedClientCertificate(osdResourceID, osdBootResourceID) : ClientCertificateUtil.getInstance().getIssuedCertificate(resourceID, isDS);
                try {
                    isRegenerationRequired = ClientCertificateUtil.getInstance().isClientCertRegenerationRequired(clientCertificateString);
                    if (!isRegenerationRequired) {
                        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
                        PublicKey csrPublicKey = converter.getPublicKey(certificationRequest.getSubjectPublicKeyInfo());
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(clientCertificateString.getBytes()));
                        PublicKey clientCertificatePublicKey = cert.getPublicKey();
                        // Even a certificate that needs no regeneration is replaced if its public
                        // key differs from the CSR's, so a client that made a new key pair gets a
                        // new certificate.
                        isRegenerationRequired = !csrPublicKey.equals(clientCertificatePublicKey);
                    }
                } catch (CertificateException certException) {
                    this.logger.log(Level.SEVERE, "Certificate Exception while checking if Client Certification regeneration is required - note: check DB entry", certException);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Certificate Exception while checking if Client Certification regeneration is required "+certException.toString());
                    return;
                }
            }
            if (isRegenerationRequired) {
                this.logger.log(Level.SEVERE, "Regenerating Client Certificate because isRegenerationRequired: ", isRegenerationRequired);
                // For OSD requests that supplied an OSD or boot ID directly, customerId still
                // holds its initial 0 here.
                X509Certificate clientCertificate = ClientCertificateGenerator.getInstance().signClientCSR(certificationRequest, customerId);
                // If signing returns null, nothing is stored and clientCertificateString keeps its
                // earlier value, which is null for a first issue.
                if (clientCertificate != null) {
                    StringWriter writer = new StringWriter();
                    JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
                    pemWriter.writeObject(clientCertificate);
                    pemWriter.flush();
                    pemWriter.close();
                    clientCertificateString = writer.toString();
                    if(isRequestFromOSD){
                        DCApiFactoryProvider.getDCOSDApi().addOrUpdateClientCertificateDetails(osdResourceID, osdBootResourceID, decryptedCSR, clientCertificateString);
                        DCApiFactoryProvider.getDCOSDApi().updateClientCertificateSerialNumber(osdResourceID, osdBootResourceID, clientCertificateString);
                    } else{
                        // Update or insert is chosen by whether a certificate was already on
                        // record. The serial number is then refreshed from the PEM just produced.
                        if (isCertificateAlreadyIssued) {
                            ClientCertificateUtil.getInstance().updateAgentCertDetails(resourceID, decryptedCSR, clientCertificateString,isDS);
                        } else{
                            ClientCertificateUtil.getInstance().addAgentCertDetails(resourceID, decryptedCSR, clientCertificateString,isDS);
                        }
                        ClientCertificateUtil.getInstance().updateSerialNumberOfNewlyAddedAgent(String.valueOf(resourceID), clientCertificateString,isDS);
                    }
                }
            } else {
                this.logger.log(Level.SEVERE, "Certificate already installed for CSR incoming for resourceID", resourceID);
            }
            this.logger.info(clientCertificateString);
            if(!isRequestFromOSD){
                this.logger.info("Successfully issued client certificate for the ResourceID " + resourceID);
                Logger actionLogger = Logger.getLogger("ClientCertActionLogger");
                // Produces a line such as "Rid 101 CN host1 DN corp Cid 1 isDS false ACTION
                // CSR_SIGNING isCertificateAlreadyIssued true isCertRegenerated false". CN and DN
                // stay empty when the body identified the requester by ResourceID.
                actionLogger.info(new StringBuilder().append("Rid ").append(resourceID).append(" CN ").append(computer).append(" DN ").append(domain).append(" Cid ").append(customerId).append(" isDS ").append(isDS).append(" ACTION ").append(ACTION).append(" isCertificateAlreadyIssued ").append(isCertificateAlreadyIssued).append(" isCertRegenerated ").append(isRegenerationRequired).toString());
                responseJSON.put("ResourceID", resourceID);
            } else{
                // The response key mirrors how the OSD client was identified. The OSD resource ID
                // is used when it is set and not -1, and the boot resource ID otherwise.
                if(osdResourceID != null && osdResourceID != -1){
                    this.logger.info("Successfully issued client certificate for the OSDResourceID " + osdResourceID);
                    responseJSON.put(osdResourceIDParam, osdResourceID);
                } else{
                    this.logger.info("Successfully issued client certificate for the OsdBootResourceID " + osdBootResourceID);
                    responseJSON.put(osdBootResourceIDParam, osdBootResourceID);
                }
            }
            responseJSON.put("ClientCertificate", clientCertificateString);
            dynaKey = unixEnDecrypt.decrypt(dynaKey);
            token = unixEnDecrypt.decrypt(token, dynaKey);
            // The reply, holding the certificate and the identifying ID, is encrypted with the
            // token and sent as text/plain, so the client decrypts it with the same key it used
            // for the request.
            String encryptedResponseJSON = unixEnDecrypt.encrypt(responseJSON.toString(), token);
            response.setContentType("text/plain");
            PrintWriter output = response.getWriter();
            output.print(encryptedResponseJSON);
            output.close();
        }catch (Exception e){
            this.logger.log(Level.INFO, "Exception in signing PKCS10CertificationRequest" , e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Exception in signing PKCS10CertificationRequest "+e.toString());
        }
    }


}
