/*
 * Builds the encrypted credential properties handed out for agents and DS, and issues per-resource
 * auth tokens. getDSAuthProperties and getAgentAuthProperties both go through the private
 * getEncryptedAuthProperties. That method loads the server-wide auth_token and dynamic_key,
 * creating them through DCServiceHandler when neither exists, and adds a DS value from
 * generateDSAuthkey when one can be made. generateAuthToken reuses a token already mapped to a
 * resource, or creates an AuthToken row and its mapping row, then writes the Agent.key file and
 * the http_auth_token cache, in that order. Several interface methods return fixed values.
 */
package com.me.galderel.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCPurposeTokenAPIKey;
import com.adventnet.sym.server.authentication.DCPurposeTokenUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.AuthTokenAPI;
import com.me.galderel.server.service.DCServiceHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class DCAPIKeyImpl implements AuthTokenAPI {
    Logger logger = Logger.getLogger("AgentServerAuthLogger");

    /**
     * DS properties are keyed on the branch alone: customerID is not used, and Long.MIN_VALUE
     * tells the private builder to use branchID itself for the DS value. Any failure is logged and
     * yields null rather than partial properties.
     */
    @Override
    public Properties getDSAuthProperties(Long branchID, Long customerID) {
        try {
            return getEncryptedAuthProperties(branchID, 2, Long.MIN_VALUE);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getDSAuthProperties", e);
            return null;
        }
    }

    /**
     * Agent properties carry the resource ID, but the DS value is derived from the branchID passed
     * in. A failure is logged and gives null.
     */
    @Override
    public Properties getAgentAuthProperties(Long resourceId, Long customerID, String resourceType, Long branchID) {
        try {
            return getEncryptedAuthProperties(resourceId, 1, branchID);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getDSAuthProperties", e);
            return null;
        }
    }

    @Override
    public boolean validateDSAPIKey(Long branchIdFromrequest) {
        return false;
    }

    @Override
    public boolean validateAgentAPIKey(Long resourceIdFromrequest, String resourceType) {
        return false;
    }

    @Override
    public void generateCustomerAPIKey(Long customerID) throws Exception {
    }

    @Override
    public String getAPIKey(Long customerID) throws Exception {
        return null;
    }

    @Override
    public boolean validateAgentAPIKeyForResXML(String requestURI) {
        return false;
    }

    @Override
    public boolean isValidLicenseForRoamingUser() {
        return true;
    }

    @Override
    public String mergeTokens(String key, String token) {
        return null;
    }

    @Override
    public String getTokenFromRequest(String encapikey) {
        return null;
    }

    @Override
    public Boolean validateCustomerSpace() {
        return true;
    }

    /**
     * A dsOrAgent of 1 builds the agent set (mixed-case keys Value1, Value2, Value10, plus
     * resourceId); any other value builds the DS set (VALUE1, VALUE2, VALUE10, plus branchID).
     * Long.MIN_VALUE in branchID means resOrBranchId is the branch used for the DS value.
     */
    private Properties getEncryptedAuthProperties(Long resOrBranchId, int dsOrAgent, Long branchID) throws Exception {
        Properties encAuthProps = new Properties();

        String dsAuthValue;
        String encryptedAPIKey = SecurityUtil.getSecurityParameter("auth_token");
        String encryptedDynamicKey = SecurityUtil.getSecurityParameter("dynamic_key");
        // The parameters are created through DCServiceHandler and read again only when both are
        // absent. If either is still null, setProperty below throws NullPointerException, and the
        // public callers then return null.
        if (encryptedDynamicKey == null && encryptedAPIKey == null) {
            new DCServiceHandler().handleAgentAuthentication();
            encryptedAPIKey = SecurityUtil.getSecurityParameter("auth_token");
            encryptedDynamicKey = SecurityUtil.getSecurityParameter("dynamic_key");
        }
        dsAuthValue = generateDSAuthkey((branchID == Long.MIN_VALUE ? resOrBranchId : branchID), encryptedDynamicKey);

        if (dsOrAgent == 1) {
            encAuthProps.setProperty("Value1", encryptedAPIKey);
            encAuthProps.setProperty("Value2", encryptedDynamicKey);
            encAuthProps.setProperty("resourceId", Long.toString(resOrBranchId));

            if (dsAuthValue != null && !dsAuthValue.isEmpty()) {
                // DS auth counts as enabled when the product URL setting ds.auth.enable is true;
                // otherwise the SoM parameter ENABLE_DS_AUTH decides, and a missing parameter
                // means "false". For example, ds.auth.enable unset and ENABLE_DS_AUTH "true" gives
                // "true".
                String dsAuthEnabled =  String.valueOf(ProductUrlLoader.getInstance().getValue("ds.auth.enable", Boolean.FALSE.toString()));
                if (!Boolean.parseBoolean(dsAuthEnabled)) {
                    dsAuthEnabled = (SoMUtil.getSoMParameter("ENABLE_DS_AUTH") == null ? "false" : SoMUtil.getSoMParameter("ENABLE_DS_AUTH"));
                }
                encAuthProps.setProperty("Value10", dsAuthValue);
                encAuthProps.put("DsAuthEnabled", dsAuthEnabled);
            } else {
                // With no DS value, the stored purpose token is removed for the branchID argument
                // here, whereas the DS path below uses resOrBranchId.
                DCPurposeTokenUtil.deletePurposeTokenForRO(branchID);
            }
        }
        else {
            encAuthProps.setProperty("VALUE1", encryptedAPIKey);
            encAuthProps.setProperty("VALUE2", encryptedDynamicKey);
            encAuthProps.setProperty("branchID", Long.toString(resOrBranchId));

            if (dsAuthValue != null && !dsAuthValue.isEmpty()) {
                String dsAuthEnabled = String.valueOf(ProductUrlLoader.getInstance().getValue("ds.auth.enable", Boolean.FALSE.toString()));
                if (!Boolean.parseBoolean(dsAuthEnabled)) {
                    dsAuthEnabled = (SoMUtil.getSoMParameter("ENABLE_DS_AUTH") == null ? "false" : SoMUtil.getSoMParameter("ENABLE_DS_AUTH"));
                }
                encAuthProps.setProperty("VALUE10", dsAuthValue);
                encAuthProps.put("DsAuthEnabled",(dsAuthEnabled));
            } else {
                DCPurposeTokenUtil.deletePurposeTokenForRO(resOrBranchId);
            }
        }

        return encAuthProps;
    }

    /**
     * When the web server setting enable.single.auth.verify is "true", the supplied keys are
     * ignored and the server-wide auth_token and dynamic_key are returned. Otherwise the device
     * key is encrypted with the dynamic key, and the dynamic key is encrypted on its own. A
     * failure is logged, and the returned Properties may be empty or partial.
     */
    @Override
    public Properties getEncryptedAuthProperties(String deviceAPIKeyStr, String dynamicKey, int dsOrAgent) throws Exception {
        Properties encAuthProps = new Properties();
        try {
            Properties properties = WebServerUtil.getWebServerSettings();
            String encryptedAPIKey, encryptedDynamicKey;
            if (properties.containsKey("enable.single.auth.verify") && properties.getProperty("enable.single.auth.verify").equalsIgnoreCase("true")) {
                encryptedAPIKey = SecurityUtil.getSecurityParameter("auth_token");
                encryptedDynamicKey = SecurityUtil.getSecurityParameter("dynamic_key");
            }
            else {
                encryptedAPIKey = ApiFactoryProvider.getCryptoAPI().encrypt(deviceAPIKeyStr, dynamicKey, null);
                encryptedDynamicKey = ApiFactoryProvider.getCryptoAPI().encrypt(dynamicKey, null, null);
            }

            if (dsOrAgent == 1) {
                encAuthProps.setProperty("Value1", encryptedAPIKey);
                encAuthProps.setProperty("Value2", encryptedDynamicKey);
            }
            else {
                encAuthProps.setProperty("VALUE1", encryptedAPIKey);
                encAuthProps.setProperty("VALUE2", encryptedDynamicKey);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getEncryptedAuthProperties", e);
        }
        return encAuthProps;
    }

    /**
     * Joins the mapping table to AuthToken on AUTH_TOKEN_ID and filters the mapping column by
     * resourceId, selecting every column of both tables so the caller can read the AuthToken row.
     */
    private DataObject getAuthTokenDO(Long resourceId, String tableName, String columnName)
            throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addJoin(new Join(tableName, "AuthToken", new String[] { "AUTH_TOKEN_ID" }, new String[] { "AUTH_TOKEN_ID" }, 2));

        query.setCriteria(new Criteria(Column.getColumn(tableName, columnName), resourceId, 0));
        query.addSelectColumn(Column.getColumn("AuthToken", "*"));
        query.addSelectColumn(Column.getColumn(tableName, "*"));

        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return dataObject;
    }

    /**
     * Returns the token and dynamic key already mapped to the resource, or creates them. Creation
     * order matters: the AuthToken row is inserted first with a placeholder so it gets its
     * AUTH_TOKEN_ID, then its token is set, then the mapping row that references that ID is added,
     * and only after that are Agent.key and the cache written. Errors are logged and the JSON is
     * returned as filled so far, possibly empty.
     */
    @SuppressWarnings("rawtypes")
    public JSONObject generateAuthToken(Long resourceId, String tableName, String columnName,
    									Boolean isDSRequest) {
        JSONObject authTokenJSON = new JSONObject();
        logger.log(Level.INFO, "Generating Auth tokens");
        try {
            DataObject dataObject = getAuthTokenDO(resourceId, tableName, columnName);

            if (dataObject.isEmpty()) {
                
                DataObject tokenDO = SyMUtil.getPersistence().constructDataObject();
                Row authTokenRow=new Row("AuthToken");
                String dynamicKey = generateDynamicKey();
                getAuthTokenID(tokenDO, authTokenRow, dynamicKey);
                String uniqueID = String.valueOf(resourceId);
                updateAuthTokenRow(uniqueID, authTokenRow, tokenDO);
                updateAuthTokenMappingTable(resourceId, tableName, columnName, authTokenRow);
                authTokenJSON.put("authToken", (String)authTokenRow.get("TOKEN"));
                authTokenJSON.put("dynamicKey", dynamicKey);
                addAuthPropsInConf(resourceId, authTokenJSON, isDSRequest);
                
            } else {
                // An existing token is returned without rewriting Agent.key or the cache.
                Row row = dataObject.getRow("AuthToken");
                authTokenJSON.put("authToken", (String) row.get("TOKEN"));
                authTokenJSON.put("dynamicKey", (String) row.get("KEY"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in generateAuthToken", ex);
        }
        return authTokenJSON;
    }

	@SuppressWarnings("rawtypes")
	private void updateAuthTokenMappingTable(Long resourceId, String tableName, String columnName,
			Row authTokenRow) throws Exception {
		
		// Inserts one row that links the resource, in the given table and column, to the
		// AUTH_TOKEN_ID read from the row the earlier steps filled.
		DataObject tokenDO = SyMUtil.getPersistence().constructDataObject();
		Row authTokenMappingRow=new Row(tableName);
		authTokenMappingRow.set(columnName, resourceId);
		authTokenMappingRow.set("AUTH_TOKEN_ID", authTokenRow.get("AUTH_TOKEN_ID"));
		tokenDO.addRow(authTokenMappingRow);
		SyMUtil.getPersistence().add(tokenDO);
	}
	
	@SuppressWarnings({ "rawtypes", "unused" })
	private void updateAuthTokenRow(String uniqueID, Row authTokenRow, DataObject tokenDO) throws Exception, UnsupportedEncodingException {
		// The token encrypts a fresh random value, not the dynamic key stored in KEY, with the
		// resource ID string; the row is then written again as an update.
		String authToken = ApiFactoryProvider.getCryptoAPI().encrypt(generateDynamicKey(), uniqueID, null);
		authTokenRow.set("TOKEN", authToken);
		tokenDO.updateRow(authTokenRow);
		SyMUtil.getPersistence().update(tokenDO);
	}
	
	@SuppressWarnings({ "rawtypes" })
	private String getAuthTokenID(DataObject tokenDO, Row authTokenRow, String dynamicKey)
			throws Exception {
		// The placeholder "--" lets the row be inserted before the real token exists; that insert
		// gives the row the AUTH_TOKEN_ID the later steps read.
		authTokenRow.set("TOKEN", "--");
		authTokenRow.set("KEY", dynamicKey);
		
		tokenDO.addRow(authTokenRow);
		SyMUtil.getPersistence().add(tokenDO);
		authTokenRow=tokenDO.getFirstRow("AuthToken");
		String authTokenID = String.valueOf(authTokenRow.get("AUTH_TOKEN_ID"));
		return authTokenID;
	}

	@Override
    public String generateDynamicKey(){
        SecureRandom random = new SecureRandom();
        return new BigInteger(128,random).toString(16);
    }
    
    @SuppressWarnings("resource")
	private void addAuthPropsInConf(Long resourceId, JSONObject authTokenJSON, Boolean isDSRequest) throws Exception {
    	
        // The username is the resource ID, prefixed with "ds" for DS requests; for example,
        // resource 42 with token T becomes "ds42:T".
        String username = Long.toString(resourceId);  // agent
        if(isDSRequest) {
            username = "ds" + username;
        }
        String password = authTokenJSON.get("authToken").toString();
        String entryString = username +":"+password;
        writePassword(entryString);
        addTokenToCache(entryString);
    }

    public void addAuthProps(String token) throws IOException {
            // Uses the fixed username "1" for the given token, with the same file and cache writes
            // as for a resource.
            String entryString = "1"+":"+token;
            writePassword(entryString);
            addTokenToCache(entryString);
    }
    
    public void addTokenToCache(String authToken) throws UnsupportedEncodingException {
        Set<String> authTokenSet;
        // The cache holds complete Basic authorization header values: "1:abc" encodes to
        // "MTphYmM=", which is stored as "Basic MTphYmM=". Entries build up in the http_auth_token
        // set, and a missing cache starts a new set.
        String resultToken = Base64.encodeBase64String(authToken.getBytes("UTF-8"));
        String authCacheName = "http_auth_token"; // NO I18N
        resultToken = "Basic " + resultToken;
        CacheAccessAPI cacheApi = ApiFactoryProvider.getCacheAccessAPI();
        if(cacheApi.getCache(authCacheName) == null) {
            authTokenSet = new HashSet<>();
        } else {
            authTokenSet = (Set<String>) cacheApi.getCache(authCacheName);
        }
        authTokenSet.add(resultToken);
        cacheApi.putCache(authCacheName, authTokenSet);
    }


    private void writePassword(String token) throws IOException {
        String tomcatPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "Tomcat" + File.separator;
        // The file is opened without append, so each call replaces Agent.key under
        // server.home/conf/Tomcat with the single latest entry.
        BufferedWriter out = new BufferedWriter(new FileWriter(tomcatPath + "Agent.key", false));
        out.write(token + "\n");
        out.close();
    }
    
    /**
     * Returns null unless the BranchOfficeDetails row with this ID has HAS_MASTERAGENT true. In
     * that case the branch's purpose token of type 1003 is fetched, generated once if it is
     * missing or empty, and encrypted with the decrypted dynamic key. Any exception, including a
     * failed decrypt, is logged and also gives null.
     */
    public String generateDSAuthkey(Long branchorResID,String encryptedDynamicKey){
		String dsAuthValue = null;
    	Long branchID = branchorResID;
    	try {
    		String dynamicKey = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCryptoAPI().decrypt(encryptedDynamicKey, null, null);
    		Criteria branchOfficeCriteria=new Criteria(new Column("BranchOfficeDetails","BRANCH_OFFICE_ID"),branchorResID,0);
    		DataObject branchOfficeDO = BranchOfficeUtil.getBranchOfficeDO(branchOfficeCriteria);
    		if(branchOfficeDO != null && !branchOfficeDO.isEmpty()){
    			Row row = branchOfficeDO.getFirstRow("BranchOfficeDetails");
    			String hasDS = row.get("HAS_MASTERAGENT").toString();
    			if(Boolean.parseBoolean(hasDS)) {
    				String purposeToken = DCPurposeTokenUtil.getPurposeToken(1003,null,branchID);
    				if (purposeToken==null || purposeToken.isEmpty()) {
    					new DCPurposeTokenAPIKey().generatePurposeToken(1003,branchID);
    					purposeToken = DCPurposeTokenUtil.getPurposeToken(1003,null,branchID);
    				}
    				dsAuthValue=com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCryptoAPI().encrypt(purposeToken, dynamicKey, null);
    			}
    		}
    	} catch (Exception e) {             
    		logger.log(Level.SEVERE,"Exception while getting ds auth key \n{0}", new Object[]{e});
    	}
		return dsAuthValue; 
    }
    
}
