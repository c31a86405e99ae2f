/*
 * Handles the device's reply to the certificate list command sent before a SCEP profile, and
 * forwards the result to the sequence repository. On Acknowledged it extracts each identity
 * certificate as JSON with a decimal Serial, the IssuerDN string and Expiry in epoch milliseconds.
 * It flags them to be added to command scope as alreadyManagedCertificates, the list
 * ScepPostCertListResponseProcessor later reads. NotNow requests a retry, and any other status is
 * sent with action 2.
 */
package com.me.mdm.server.profiles.ios.response.scep;

import com.adventnet.sym.server.mdm.PlistWrapper;
import com.dd.plist.Base64;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.me.mdm.server.command.CommandResponseProcessor;
import com.me.mdm.server.seqcommands.SeqCmdRepository;
import com.me.mdm.server.seqcommands.ios.IOSSeqCmdUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScepPreCertListResponseProcessor implements CommandResponseProcessor.ImmediateSeqResponseProcessor {
    private static final Logger LOGGER = Logger.getLogger("MdmCertificateIntegLogger");
    @Override
    public JSONObject processImmediateSeqCommand(JSONObject params) {
        Long resourceID = params.optLong("resourceId");
        String commandUUID = params.optString("strCommandUuid");
        String status = params.getString("strStatus");

        LOGGER.log(Level.INFO,"SCEP Pre Cert List command response: Status - {0}, Command - {1} Resource - {2}", new Object[] {status, commandUUID, resourceID});
        // responseParams carries both the certificate list and isNeedToRemove, so both reach the
        // repository in one params object.
        JSONObject responseParams = new JSONObject();
        JSONObject seqResponse = new JSONObject();

        try {
            JSONObject response = new JSONObject();

            // An exception while building or sending the response is logged, and the resource's
            // sequence command is removed.
            if (status.equalsIgnoreCase("Acknowledged") ) {
                String strData = params.getString("strData");
                JSONArray managedCertificates = getManagedCertificates(strData);

                responseParams.put("isAddToCommandScopeParams", true);
                responseParams.put("alreadyManagedCertificates", managedCertificates);

                response.put("action",1);
            }
            
            else if (status.equalsIgnoreCase("NotNow") ) {

                response.put("action", 4);
                response.put("timeout", 10000);
                response.put("retryCount", 5);
            }

            else {
                response.put("action", 2);
            }

            response.put("resourceID", resourceID);
            response.put("commandUUID", commandUUID);
            responseParams.put("isNeedToRemove", true);
            response.put("params", responseParams);
            response.put("isNotify", false);

            SeqCmdRepository.processSeqCommand(response);
        }

        catch (Exception e){
            LOGGER.log(Level.SEVERE, e, () -> "Exception while processing the SCEP Pre Certificate list for resource:" + resourceID);
            IOSSeqCmdUtil.getInstance().removeSeqCommandForResource(resourceID, commandUUID);
        }

        // Always an empty object; unlike the post-list handler, it never sets isNeedToAddQueue.
        return seqResponse;
    }

    /**
     * Each plist entry is parsed in its own try, so a broken entry is logged and skipped while the
     * others still appear; an empty list gives an empty array.
     */
    private static JSONArray getManagedCertificates(String strData) {
        NSArray certificateList = PlistWrapper.getArrayForKey("CertificateList", strData);

        JSONArray managedCertificates = new JSONArray();

        for (int i = 0; i < certificateList.count(); ++i){
            try {
                NSDictionary certificateDict = (NSDictionary)certificateList.objectAtIndex(i);
                // Data is read before the IsIdentity check, so an entry lacking Data fails and is
                // logged even when it is not an identity certificate.
                String certificateData = ((NSData)certificateDict.objectForKey("Data")).getBase64EncodedData();
                boolean isIdentityCert = Boolean.parseBoolean(certificateDict.objectForKey("IsIdentity").toString());

                if (isIdentityCert) {
                    CertificateFactory x509Factory = CertificateFactory.getInstance("X.509");
                    X509Certificate certificate = (X509Certificate) x509Factory.generateCertificate(new ByteArrayInputStream(Base64.decode(certificateData)));

                    JSONObject certificateJson = new JSONObject();
                    // BigInteger.toString gives a decimal serial, the form the post-list step
                    // parses back with new BigInteger.
                    certificateJson.put("Serial", certificate.getSerialNumber().toString());
                    certificateJson.put("IssuerDN",certificate.getIssuerDN().getName());
                    // Expiry is the notAfter instant in epoch milliseconds.
                    certificateJson.put("Expiry", certificate.getNotAfter().getTime());

                    managedCertificates.put(certificateJson);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while parsing certificate: ", e);
            }
        }

        return managedCertificates;
    }
}
