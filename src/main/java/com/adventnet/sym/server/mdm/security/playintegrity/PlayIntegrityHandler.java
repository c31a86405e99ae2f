/*
 * Decrypts and verifies a Play Integrity token sent by the Android agent, checks its package name
 * and nonce against the per-device key, and records either the verdicts or the agent's own error
 * in the PlayIntegrityStatus table. handlePlayIntegrityResponseFromAgent drives the flow:
 * parsePlayResponse, then isValidPlayIntegrityResponse, then storeIntegrityDetails, or
 * storeErrorResponseOnDB when the agent reports an error. After a successful pass through either
 * branch the device's agent secret is deleted. The returned PlayIntegrityDetails is what
 * handleComplianceActions expects, so callers run it afterwards to decide on a corporate wipe.
 */
package com.adventnet.sym.server.mdm.security.playintegrity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.security.AgentSecretHandler;
import com.adventnet.sym.server.mdm.security.safetynet.SafetyNetHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.core.security.MDMBaseSecurityUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.onelinelogger.MDMOneLineLogger;
import com.me.mdm.server.settings.MdComplianceRulesHandler;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwx.JsonWebStructure;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlayIntegrityHandler {

    Logger mdmLogger = Logger.getLogger("MDMLogger");

    public static final String INTEGRITY_API_NOT_AVAILABLE = "-1";
    public static final String PLAY_STORE_NOT_AVAILABLE = "-2";
    public static final String NETWORK_ERROR = "-3";
    public static final String PLAY_STORE_ACCOUNT_NOT_FOUND = "-4";
    public static final String PLAY_SERVICES_OLD = "-6";
    public static final String THROTTLING = "-8";
    public static final String SERVICE_BINDING_FAILED = "-9";
    public static final String PLAY_INTEGRITY_UNKNOWN_GOOGLE_ERROR = "-12";
    public static final String PLAY_STORE_OUTDATED = "-14";
    public static final String PLAY_SERVICES_OUTDATED = "-15";
    public static final String INTERNAL_ERROR = "-100";

    public static final String API_FAILED = "12261";
    public static final String SERVICE_VERSION_UPDATE_REQUIRED = "12127";
    public static final String SERVICE_DISABLED = "12125";
    public static final String NOT_AVAILABLE = "12120";
    public static final String ERROR = "12134";

    /**
     * This is used to parse the play store response
     * @param integrityToken encrypted and signed integrity token
     * @return decrypted and verified payload
     * @throws Exception
     */
    private String parsePlayResponse(String integrityToken) throws Exception {
        // Both keys are read from the secure key provider on every call and are Base64 text, so a
        // missing or malformed secret fails here before the token is touched.
        String base64OfEncodedDecryptionKey = MDMApiFactoryProvider.getSecureKeyProviderAPI().getSecret("Play_Integrity_Decrypt");
        String base64OfEncodedVerificationKey = MDMApiFactoryProvider.getSecureKeyProviderAPI().getSecret("Play_Integrity_Verify");
        byte[] decryptionKeyBytes = Base64.getDecoder().decode(base64OfEncodedDecryptionKey);
        // The whole decoded byte array becomes the AES key, so its length alone sets the AES key
        // size.
        SecretKey decryptionKey = new SecretKeySpec(decryptionKeyBytes,0,decryptionKeyBytes.length, "AES");
        byte[] encodedVerificationKey = Base64.getDecoder().decode(base64OfEncodedVerificationKey);
        // The verification key must be a DER SubjectPublicKeyInfo (X.509) encoding of an
        // elliptic-curve public key, or generatePublic throws.
        PublicKey verificationKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encodedVerificationKey));

        // deserialize compact JWE into JsonWebEncryption object
        JsonWebEncryption jwe = (JsonWebEncryption) JsonWebStructure.fromCompactSerialization(integrityToken);
        // The key has to be set before getPayload, because jose4j decrypts lazily inside
        // getPayload and throws if decryption or its integrity check fails.
        jwe.setKey(decryptionKey);

        // get the decrypted compact JWS payload
        String compactJws = jwe.getPayload();

        // deserialize compact JWS into JsonWebSignature object
        JsonWebSignature jws = (JsonWebSignature) JsonWebStructure.fromCompactSerialization(compactJws);
        // As with the JWE, jose4j checks the signature inside getPayload with this key and throws
        // when it does not match, so a returned payload has passed both decryption and
        // verification.
        jws.setKey(verificationKey);
        String payload = jws.getPayload();
        // The full decrypted verdict JSON is written to the log at INFO level.
        mdmLogger.log(Level.INFO,"Parsed data {0}",payload);
        return payload;
    }

    /**
     * This is used to validate the integrity response of the agent
     * @param responseData parsed play integrity response
     * @param playIntegrityKey unique key sent to the agent
     * @return true if the package name and nonce match
     */
    private boolean isValidPlayIntegrityResponse(JSONObject responseData, String playIntegrityKey){
        // Stays false when appIntegrity is absent, in which case requestDetails is never read.
        boolean validResponse = false;
        JSONObject requestObject = responseData.optJSONObject("appIntegrity");
        if(requestObject != null) {
            // getJSONObject throws a JSONException when requestDetails is missing; the exception
            // propagates to the catch in handlePlayIntegrityResponseFromAgent.
            String packageName = responseData.getJSONObject("requestDetails").optString("requestPackageName");
            String nonce = responseData.getJSONObject("requestDetails").optString("nonce");
            String checkSum = MDMBaseSecurityUtil.getInstance().getSHA512CheckSum(playIntegrityKey);
            // The expected nonce is the key followed by its SHA-512 checksum string; for a key
            // "k1" it is "k1" plus that checksum, and the agent must have sent exactly this text
            // Base64-encoded.
            String validNonce = playIntegrityKey.concat(checkSum);
            // A missing nonce gives an empty string, which decodes to empty text and fails the
            // comparison. Characters outside the basic Base64 alphabet make decode throw
            // IllegalArgumentException instead.
            String decodedResponseNonce = new String(Base64.getDecoder().decode(nonce), StandardCharsets.UTF_8);
            mdmLogger.log(Level.INFO, "Play integrity nonce - Equal ? {0}", validNonce.equalsIgnoreCase(decodedResponseNonce));
            // Both the package-name check and the nonce check ignore case, and both must pass.
            validResponse = "com.manageengine.mdm.android".equalsIgnoreCase(packageName) && decodedResponseNonce.equalsIgnoreCase(validNonce);
        }
        return validResponse;
    }


    /**
     * This is used to handle the play integrity response from device
     * @param deviceResponse Play Integrity response from device
     * @param resourceId device resource Id
     * @return returns the instance of PlayIntegrityDetails which has the play integrity details
     */
    public PlayIntegrityDetails handlePlayIntegrityResponseFromAgent(HashMap deviceResponse, Long resourceId) {
        // This fresh instance is what comes back when the token fails validation or any step
        // throws, because the catch below does not replace it.
        PlayIntegrityDetails playIntegritydetails = new PlayIntegrityDetails();
        try {
            // The presence of the ErrorMsg key alone selects the error path; its value is not
            // inspected.
            if(deviceResponse.containsKey("ErrorMsg")){
                mdmLogger.log(Level.WARNING, "Cannot validate play integrity on device {0}",deviceResponse.get("ErrorMsg"));
                playIntegritydetails = storeErrorResponseOnDB(deviceResponse,resourceId);
            }else {
                // Message is turned into a string and parsed as JSON, and must carry
                // PlayIntegrityUniqueKey and PlayIntegrityResponse.
                JSONObject message = new JSONObject(String.valueOf(deviceResponse.get("Message")));
                // get throws when the key is absent, and the cast throws when the value is not a
                // string; both end in the catch below.
                String playIntegrityKey = (String)message.get("PlayIntegrityUniqueKey");
                // A missing PlayIntegrityResponse yields an empty string, which
                // fromCompactSerialization rejects with an exception.
                JSONObject playIntegrityResponse = new JSONObject(parsePlayResponse(message.optString("PlayIntegrityResponse")));
                if(isValidPlayIntegrityResponse(playIntegrityResponse,playIntegrityKey)) {
                    playIntegritydetails = storeIntegrityDetails(playIntegrityResponse, resourceId);
                }else{
                    // Nothing is written on this path, so any earlier PlayIntegrityStatus row for
                    // the device stays as it was.
                    mdmLogger.log(Level.WARNING, "Invalid play integrity data");
                }
            }
            // The secret is deleted after both branches, but only when nothing above threw,
            // because this call sits inside the try.
            new AgentSecretHandler().deleteSecretDetails(resourceId);
        } catch (Exception e) {
            mdmLogger.log(Level.WARNING, "Cannot validate play integrity", e);
        }
        return playIntegritydetails;
    }

    /**
     * This is used to handle the error response from the agent
     * @param deviceResponse errorResponse from the agent
     * @param resourceId device resource Id
     */
    public void handleErrorResponseFromAgent(HashMap deviceResponse, Long resourceId) {
        // Applies the same error handling as handlePlayIntegrityResponseFromAgent but returns
        // nothing. Without ErrorMsg it only logs, yet it still deletes the agent secret.
        try {
            if(deviceResponse.containsKey("ErrorMsg")){
                mdmLogger.log(Level.WARNING, "Cannot validate play integrity on device {0}",deviceResponse.get("ErrorMsg"));
                storeErrorResponseOnDB(deviceResponse,resourceId);
            }else {
                mdmLogger.log(Level.INFO, "Play Integrity Check the data properly");
            }
            new AgentSecretHandler().deleteSecretDetails(resourceId);
        } catch (Exception e) {
            mdmLogger.log(Level.WARNING, "Cannot validate play integrity", e);
        }
    }

    /**
     * This is used to store the play integrity details from a valid play integrity response
     * @param playIntegrityResponse Play Integrity Response from a valid device
     * @param resourceId Resource Id
     * @return returns the instance of PlayIntegrityDetails which has the play integrity details
     */
    private PlayIntegrityDetails storeIntegrityDetails(JSONObject playIntegrityResponse, Long resourceId) {
        // getJSONObject throws when deviceIntegrity is absent. A missing deviceRecognitionVerdict
        // array is tolerated and yields null.
        JSONArray deviceVerdict = playIntegrityResponse.getJSONObject("deviceIntegrity").optJSONArray("deviceRecognitionVerdict");
        JSONObject requestDetails = playIntegrityResponse.getJSONObject("requestDetails");
        // The cast requires timestampMillis to be a JSON string; a numeric value throws
        // ClassCastException, which is not a DataAccessException and reaches the caller's catch.
        String validatedTime = (String) requestDetails.get("timestampMillis");
        JSONObject appIntegrity = playIntegrityResponse.getJSONObject("appIntegrity");
        // The cast requires appRecognitionVerdict to be present as a string, or this method throws
        // before anything is stored.
        String appRecognitionVerdict = (String) appIntegrity.get("appRecognitionVerdict");
        mdmLogger.log(Level.INFO, "Device integrity {0} at time {1}", new Object[]{deviceVerdict,validatedTime});
        PlayIntegrityDetails playIntegrityDetails = new PlayIntegrityDetails();
        // Each label sets valid, and stronger labels also set the weaker flags. For example,
        // ["MEETS_BASIC_INTEGRITY","MEETS_DEVICE_INTEGRITY"] ends with basic and device true while
        // strong is never set. Unrecognised labels match no case but still mark the result valid.
        if(deviceVerdict!=null && deviceVerdict.length() > 0) {
            for(int i=0;i<deviceVerdict.length();i++){
                playIntegrityDetails.setValid(true);
                String deviceValidationResult = (String)deviceVerdict.get(i);
                switch (deviceValidationResult) {
                    case "MEETS_BASIC_INTEGRITY":
                        playIntegrityDetails.setBasicIntegrity(true);
                        break;
                    case "MEETS_STRONG_INTEGRITY":
                        playIntegrityDetails.setStrongIntegrity(true);
                        playIntegrityDetails.setDeviceIntegrity(true);
                        playIntegrityDetails.setBasicIntegrity(true);
                        break;
                    case "MEETS_DEVICE_INTEGRITY":
                        playIntegrityDetails.setDeviceIntegrity(true);
                        playIntegrityDetails.setBasicIntegrity(true);
                        break;
                }
            }
        }else{
            // An absent or empty verdict list still counts as a valid response, recorded as
            // failing both basic and device integrity; the strong flag is not touched.
            playIntegrityDetails.setBasicIntegrity(false);
            playIntegrityDetails.setDeviceIntegrity(false);
            playIntegrityDetails.setValid(true);
        }
        try{
            // Upserts one row keyed by RESOURCE_ID. The existing row is fetched so it can be
            // updated, and a new row is built only when none exists.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PlayIntegrityStatus"));
            selectQuery.addSelectColumn(new Column("PlayIntegrityStatus", "RESOURCE_ID"));
            selectQuery.setCriteria(new Criteria(new Column("PlayIntegrityStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
            Row playIntegRow;
            if (!dataObject.isEmpty()) {
                playIntegRow = dataObject.getFirstRow("PlayIntegrityStatus");
            } else {
                playIntegRow = new Row("PlayIntegrityStatus");
                playIntegRow.set("RESOURCE_ID", resourceId);
            }
            playIntegRow.set("BASIC_INTEGRITY",playIntegrityDetails.getBasicIntegrity());
            playIntegRow.set("DEVICE_INTEGRITY",playIntegrityDetails.getDeviceIntegrity());
            playIntegRow.set("STRONG_INTEGRITY",playIntegrityDetails.getStrongIntegrity());
            // Long.valueOf parses the string timestamp taken from the token, and a non-numeric
            // value throws NumberFormatException, which this method does not catch.
            playIntegRow.set("VALIDATED_TIMESTAMP",Long.valueOf(validatedTime));
            playIntegRow.set("AVAILABILITY",playIntegrityDetails.isValid());
            // Clears any error recorded by an earlier storeErrorResponseOnDB, so the row reflects
            // only this successful check.
            playIntegRow.set("ERROR_CODE",null);
            playIntegRow.set("ERROR_REASON",null);
            // The same emptiness test as above decides between inserting the new row and updating
            // the fetched one.
            if (dataObject.isEmpty()) {
                dataObject.addRow(playIntegRow);
            } else {
                dataObject.updateRow(playIntegRow);
            }
            MDMUtil.getPersistence().update(dataObject);
        } catch (DataAccessException e) {
            mdmLogger.log(Level.SEVERE,"Cannot update the play Integrity status",e);
        }
        return  playIntegrityDetails;
    }

    /**
     * This is used to store the error response sent by the agent in database
     * @param deviceResponse - Error response sent by the agent
     * @param resourceId - Resource Id
     * @return - returns the instance of PlayIntegrityDetails which has the play integrity details
     */
    private PlayIntegrityDetails storeErrorResponseOnDB(HashMap deviceResponse, Long resourceId) {
        // Returned without any setter being called, so the caller gets whatever defaults
        // PlayIntegrityDetails has.
        PlayIntegrityDetails playIntegrityDetails = new PlayIntegrityDetails();
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PlayIntegrityStatus"));
            selectQuery.addSelectColumn(new Column("PlayIntegrityStatus", "RESOURCE_ID"));
            selectQuery.setCriteria(new Criteria(new Column("PlayIntegrityStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
            Row playIntegRow;
            if (!dataObject.isEmpty()) {
                playIntegRow = dataObject.getFirstRow("PlayIntegrityStatus");
            } else {
                playIntegRow = new Row("PlayIntegrityStatus");
                playIntegRow.set("RESOURCE_ID", resourceId);
            }
            // Verdict columns are nulled and the server clock is used for the timestamp, since an
            // error response has no token timestamp.
            playIntegRow.set("BASIC_INTEGRITY",null);
            playIntegRow.set("DEVICE_INTEGRITY",null);
            playIntegRow.set("STRONG_INTEGRITY",null);
            playIntegRow.set("VALIDATED_TIMESTAMP",System.currentTimeMillis());
            playIntegRow.set("AVAILABILITY",false);
            // ErrorCode and ErrorMsg are cast to String, so a non-string value throws
            // ClassCastException, which escapes this method's catch.
            playIntegRow.set("ERROR_CODE",(String)deviceResponse.get("ErrorCode"));
            playIntegRow.set("ERROR_REASON",(String)deviceResponse.get("ErrorMsg"));
            if (dataObject.isEmpty()) {
                dataObject.addRow(playIntegRow);
            } else {
                dataObject.updateRow(playIntegRow);
            }
            MDMUtil.getPersistence().update(dataObject);
        } catch (DataAccessException e) {
            mdmLogger.log(Level.SEVERE,"Cannot update the play Integrity status",e);
        }
        return  playIntegrityDetails;
    }
    /**
     * This is used to handle the compliance actions depending on the currently set CA (Compliance Actions) in the rule
     * @param resourceId resource Id of the device
     * @param playIntegrityDetails the PlayInegrityDetails object which has the play integrity details which we have received as response from the device
     */
    public void handleComplianceActions(Long resourceId,PlayIntegrityDetails playIntegrityDetails) {
        // Compliance rules are read per customer, so the customer owning the resource is resolved
        // first.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
        JSONObject complianceRules = MdComplianceRulesHandler.getAndroidComplianceRules(customerId);
        // Only a verdict marked valid can trigger a wipe; default or error results fall through
        // with no action.
        if(playIntegrityDetails.isValid()) {
            // Wipes happen only when WIPE_INTEGRITY_FAILED_DEVICES is on. When basic integrity is
            // true, a second wipe is possible only if WIPE_CTS_FAILED_DEVICES is also on and
            // device integrity is not true. For example, basic true, device false and both flags
            // on gives the CTS wipe.
            if (complianceRules.optBoolean("WIPE_INTEGRITY_FAILED_DEVICES", false)) {
                if (playIntegrityDetails.getBasicIntegrity() != null && playIntegrityDetails.getBasicIntegrity()) {
                    if (complianceRules.optBoolean("WIPE_CTS_FAILED_DEVICES", false)) {
                        if (playIntegrityDetails.getDeviceIntegrity() == null || !playIntegrityDetails.getDeviceIntegrity()) {
                            mdmLogger.log(Level.INFO, " Wiping device : {0} because it failed the CTS check", resourceId);
                            MDMOneLineLogger.log(Level.INFO, "Play Integrity Fail - Corporate wipe", "Initiated for device " + resourceId);
                            // The two wipe calls differ in the number, message key and reason text
                            // passed to handlePostResponseWipe.
                            new SafetyNetHandler().handlePostResponseWipe(resourceId, 2, "mdm.agent.wipe.cts_failed","The device failed the CTS(compatibility check) check and doesn't comply with the organization's requirements for management.");
                        }
                    }
                } else {
                    // Reached when basic integrity is false or null, regardless of the CTS flag.
                    mdmLogger.log(Level.INFO, " Wiping device : {0} because it failed the integrity check", resourceId);
                    MDMOneLineLogger.log(Level.INFO, "Play Integrity Fail - Corporate wipe", "Initiated for device " + resourceId);
                    new SafetyNetHandler().handlePostResponseWipe(resourceId, 1, "mdm.agent.wipe.integrity_failed","The device failed the basic integrity check and doesn't comply with the organization's requirements for management.");
                }
            }
        }
    }
}
