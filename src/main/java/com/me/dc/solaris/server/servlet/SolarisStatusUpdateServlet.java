/*
 * Handles a Solaris agent's POST by reading a JSON body with ComputerName, DomainName and
 * CustomerId and finding or registering the managed computer's resource id. It then creates a
 * fresh random token and dynamic key for that resource and stores their encrypted forms in its
 * ResourceUNIXKeyMapping row. Both encrypted values go back to the agent. When two web server
 * settings enable auth verification, it also reads or creates the server-wide auth_token and
 * dynamic_key security parameters and returns an authToken re-encrypted for the agent. Any
 * exception ends in an HTTP 500 carrying the exception text.
 */
package com.me.dc.solaris.server.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.me.dc.solaris.agent.crypto.UnixEnDecryptAES256Impl;
import com.me.dc.som.core.Computer;
import com.me.galderel.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Holds no request state apart from the logger, so one instance can serve concurrent requests;
 * each call builds its own keys and response object.
 */
public class SolarisStatusUpdateServlet extends HttpServlet {

    /**
     * Writes to the shared "AgentServerAuthLogger" logger rather than one named after this class.
     */
    private final Logger logger = Logger.getLogger("AgentServerAuthLogger");

    
    /**
     * On success the body is JSON sent as text/plain, with ResourceID, encryptDecryptToken,
     * encryptDecryptDynaKey and, in the cases below, authToken.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject responseJSON = new JSONObject();
        Long customerId = Long.valueOf(0);
        Long resourceID = null;
        try {
            
            UnixEnDecryptAES256Impl unixEnDecrypt = new UnixEnDecryptAES256Impl();
            String requestBody = IOUtils.toString(request.getReader());
            // The whole reader is read into one string; an empty body gets a 400 and returns
            // before any lookup or database write.
            if (requestBody == null || requestBody.equals("")) {
                logger.log(Level.INFO, "Request body is empty.");
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request body is empty.");
                return;
            }

            logger.info(" SolarisStatusUpdateServlet - Request Data " + requestBody);
            // getString and getLong throw if a key is missing or cannot be converted, and the
            // catch block then turns that into a 500.
            JSONObject requestBodyJSON = new JSONObject(requestBody);
            String computer = requestBodyJSON.getString("ComputerName");
            String domain = requestBodyJSON.getString("DomainName");
            customerId = requestBodyJSON.getLong("CustomerId");
            Computer computerObj = new Computer(computer, domain, customerId, null, Integer.valueOf(5));
            // The lookup runs first, and the resource and managed-computer records are created
            // only when it finds nothing.
            resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
            if (resourceID == null) {
                resourceID = SoMComputerUtil.getInstance().updateResAndMgdComputer(computerObj);
            }

            SecureRandom random = new SecureRandom();
            // Each BigInteger is uniform over 0 to 2^128-1 and printed in hex without leading
            // zeros, so the length varies, e.g. a value of 255 becomes "ff" rather than 32
            // characters.
            String dynamicKey = new BigInteger(128, random).toString(16);
            String randomToken = new BigInteger(128, random).toString(16);
            // The token is encrypted with the dynamic key, and the dynamic key itself goes through
            // the one-argument form with no caller key.
            String encryptedToken = unixEnDecrypt.encrypt(randomToken, dynamicKey);
            String encryptedDynamicKey = unixEnDecrypt.encrypt(dynamicKey);

            Criteria criteria = new Criteria(Column.getColumn("ResourceUNIXKeyMapping", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL, false);
            DataObject resKeyMapDO = DataAccess.get("ResourceUNIXKeyMapping", criteria);
            Row reasKeyMapRow = resKeyMapDO.getRow("ResourceUNIXKeyMapping");
            // With no row yet, one is inserted; otherwise both key columns are overwritten, so
            // every call replaces the resource's keys.
            if (reasKeyMapRow == null) {
                reasKeyMapRow = new Row("ResourceUNIXKeyMapping");
                reasKeyMapRow.set("RESOURCE_ID", resourceID);
                reasKeyMapRow.set("UNIX_KEY", encryptedToken);
                reasKeyMapRow.set("DYNA_KEY", encryptedDynamicKey);
                resKeyMapDO.addRow(reasKeyMapRow);
                logger.log(Level.INFO, "New Entry added in RESOURCEUNIXKEYMAPPING Table for Resource Id " + resourceID);
            } else {
                reasKeyMapRow.set("UNIX_KEY", encryptedToken);
                reasKeyMapRow.set("DYNA_KEY", encryptedDynamicKey);
                resKeyMapDO.updateRow(reasKeyMapRow);
                logger.log(Level.INFO, "Entry updated in RESOURCEUNIXKEYMAPPING Table for Resource Id " + resourceID);
            }
            // Writes the added or changed row; until then the change lives only in the DataObject.
            SyMUtil.getPersistence().update(resKeyMapDO);

            responseJSON.put("encryptDecryptToken", encryptedToken);
            responseJSON.put("encryptDecryptDynaKey", encryptedDynamicKey);
            Properties properties = WebServerUtil.getWebServerSettings();
            // Both properties must be present and equal "true" ignoring case; the containsKey
            // checks keep equalsIgnoreCase from running on a null value.
            if (properties.containsKey("enable.auth.verify") && properties.getProperty("enable.auth.verify").equalsIgnoreCase("true")
                && properties.containsKey("enable.single.auth.verify") && properties.getProperty("enable.single.auth.verify").equalsIgnoreCase("true")) {

                String authTokenFromDB = SecurityUtil.getSecurityParams("auth_token");
                String dynamicKeyFromDB = SecurityUtil.getSecurityParams("dynamic_key");
                // New values are generated only when both parameters are missing; in every other
                // case the stored values are used.
                if(authTokenFromDB == null && dynamicKeyFromDB == null) {
                    SecureRandom random2 = new SecureRandom();
                    String newdynamicKey = new BigInteger(128, random2).toString(16);
                    String token = new BigInteger(128, random).toString(16);
                    // The random token is encrypted once with a throwaway random key, and that
                    // result is encrypted again with the new dynamic key before being stored.
                    token = ApiFactoryProvider.getCryptoAPI().encrypt(token, new BigInteger(128, random).toString(16), null);
                    String encryptedAPIKey = ApiFactoryProvider.getCryptoAPI().encrypt(token, newdynamicKey, null);
                    String encryptedDynamicKeyfromdb = ApiFactoryProvider.getCryptoAPI().encrypt(newdynamicKey, null, null);
                    logger.log(Level.INFO, "Encrypted tokens generated and going to write in table.");
                    logger.log(Level.INFO, "encryptedAPIKey " + ((encryptedAPIKey != null) && (!encryptedAPIKey.isEmpty()) ? "present" : "null"));
                    logger.log(Level.INFO, "encryptedDynamicKey " + ((encryptedDynamicKeyfromdb != null) && (!encryptedDynamicKeyfromdb.isEmpty()) ? "present" : "null"));

                    Map<String, String> securityParamMap = new HashMap();
                    securityParamMap.put("auth_token", encryptedAPIKey);
                    securityParamMap.put("dynamic_key", encryptedDynamicKeyfromdb);
                    SecurityUtil.addSecurityParams(securityParamMap);

                    // Decrypts the pair just stored to get plain values, which are then
                    // re-encrypted with the agent's cipher before the token is returned.
                    dynamicKeyFromDB = ApiFactoryProvider.getCryptoAPI().decrypt(encryptedDynamicKeyfromdb, null, null);
                    authTokenFromDB = ApiFactoryProvider.getCryptoAPI().decrypt(encryptedAPIKey, dynamicKeyFromDB, null);
                    token = unixEnDecrypt.encrypt(authTokenFromDB, dynamicKeyFromDB);
                    dynamicKeyFromDB = unixEnDecrypt.encrypt(dynamicKeyFromDB);
                    logger.log(Level.INFO, "Tokens is not present in DB and newly generated");
                    responseJSON.put("authToken", token);
                } else {
                    // The stored dynamic key is decrypted first, because it is the key for
                    // decrypting the stored auth token.
                    dynamicKeyFromDB = ApiFactoryProvider.getCryptoAPI().decrypt(dynamicKeyFromDB, null, null);
                    String token = ApiFactoryProvider.getCryptoAPI().decrypt(authTokenFromDB, dynamicKeyFromDB, null);
                    // Keyed with this request's randomToken, the same value whose encrypted form
                    // is returned under encryptDecryptToken.
                    token = unixEnDecrypt.encrypt(token, randomToken);
                    logger.log(Level.INFO, "Tokens already present in DB and going to write in file and cache");
                    responseJSON.put("authToken", token);
                }
            }

            // Runs whatever the settings are, so authToken is still added when verification is off
            // but both parameters exist; the has() check stops it from replacing a value set
            // above.
            String authTokenFromDB = SecurityUtil.getSecurityParams("auth_token");
            String dynamicKeyFromDB = SecurityUtil.getSecurityParams("dynamic_key");
            if (authTokenFromDB != null && dynamicKeyFromDB != null && !responseJSON.has("authToken")) {
                String decryptedDynamicKey = ApiFactoryProvider.getCryptoAPI().decrypt(dynamicKeyFromDB,null,null);
                String token = ApiFactoryProvider.getCryptoAPI().decrypt(authTokenFromDB, decryptedDynamicKey,null);
                token = unixEnDecrypt.encrypt(token, randomToken);
                responseJSON.put("authToken", token);
            }

            response.setContentType("text/plain");
            PrintWriter output = response.getWriter();
            // ResourceID is added last, just before printing; closing the writer sends the
            // response.
            responseJSON.put("ResourceID", resourceID);
            output.print(responseJSON.toString());
            output.close();
        } catch (Exception e) {
            // Catches every failure, from JSON parsing to database and crypto calls, and reports
            // e.toString() in the 500 message.
            logger.log(Level.WARNING, "Exception while populate the solaris auth key with resourceId mapping : " + e);
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Exception in generating Encrypt/Decrypt Key "+e.toString());
        }
    }

    /**
     * Returns the first DCServerInfo row's SERVER_HASH_ID parsed as an int, e.g. "12345" gives
     * 12345; a missing row or value, or text such as "abc", raises an exception that is logged and
     * leaves the result 0.
     */
    private int getDCServerInstallTimeFromDB() throws SyMException {
        int dcServerInstallTime = 0;
        try {
            DataObject dcServerInfoDO = SyMUtil.getPersistence().get("DCServerInfo", (Criteria) null);
            dcServerInstallTime = Integer.parseInt(dcServerInfoDO.getFirstValue("DCServerInfo", "SERVER_HASH_ID").toString());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while retrieving DCServer Info  from DB.", ex);
        }
        return dcServerInstallTime;
    }
}
